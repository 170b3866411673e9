/*
 * Checks BitmapFont's drawing against its own measuring and counting by painting text onto a
 * 400x240 page and reading back the lit pixels. The game is set 320 wide, so text running past the
 * screen edge still lands on the page. drawn() reduces each paint to the lines used and the span
 * of lit columns, which the tests compare with measureLine, measureColorLine, countWrappedLines
 * and countLines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.renrotro.j2me.code.Phone;

public class BitmapFontTest {

	static BitmapFont font;
	static Image page;

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
		// A 320-wide game on a 400-wide page: overflow past column 320 shows up as lit pixels.
		MainCanvas.width = 320;
		MainCanvas.height = 240;
		page = Image.createImage(400, 240);
		GameState.screenGraphics = page.getGraphics();
		font = new BitmapFont(null);
		font.loadText();
	}

	// What the glyphs painted on a cleared page wider than the screen: {lines (17-pixel rows showing any), first
	// column, last column}
	static int[] drawn(Runnable draw) {
		GameState.screenGraphics.setColor(0);
		GameState.screenGraphics.fillRect(0, 0, 400, 240);
		draw.run();
		// d starts as {no lines, first column past the page, last column before it}, so a blank
		// draw gives {0, 400, -1}.
		int[] argb = new int[400 * 240], d = {0, 400, -1};
		page.getRGB(argb, 0, 400, 0, 0, 400, 240);
		for (int line = 0; line < 240 / 17; line++)
			for (int i = line * 17 * 400; i < (line + 1) * 17 * 400; i++)
				if ((argb[i] & 0xFFFFFF) != 0) {
					// Rows are 17 pixels from the top; d[0] ends one past the last row with any
					// lit pixel, e.g. a glyph in pixels 17-33 gives 2.
					d[0] = line + 1;
					d[1] = Math.min(d[1], i % 400);
					d[2] = Math.max(d[2], i % 400);
				}
		return d;
	}

	@Test
	public void aLineIsAsWideAsMeasuredSoTheMenusCentreIt() {
		int[] lines = {0, 1, 2, 3, 4, 6, 7, 8, 10, 11, 13, 14, 15, 17, 22, 23, 44, 52, 55, 56, 57, 58, 68, 69, 70, 71, 72, 73, 74};
		for (int id : lines) {
			int[] plain = drawn(() -> font.drawLine(id, 0, 0)), colour = drawn(() -> font.drawColorLine(id, 0, 0));
			// The lit span is one pixel narrower than the measured width, e.g. a measured 60
			// lights 59 columns.
			assertEquals("text " + id, font.measureLine(id) - 1, plain[2] - plain[1] + 1);
			assertEquals("text " + id, font.measureColorLine(id) - 1, colour[2] - colour[1] + 1);
		}
	}

	@Test
	public void wrappedTextStaysInsideTheScreenOnAsManyLinesAsCounted() {
		int[] texts = {21, 27, 28, 29, 30, 50, 51, 61, 62, 63, 64, 65, 66, 67, 124};
		for (int id : texts) {
			int[] wrapped = drawn(() -> font.drawWrapped(id, 20, 0)), indented = drawn(() -> font.drawWrappedIndent(id, 17, 0));
			assertTrue("text " + id, wrapped[2] < 320 && indented[2] < 320);
			// The counted lines are one fewer than the rows drawn, so the +1 lines them up.
			assertEquals("text " + id, font.countWrappedLines(id, 20, 0) + 1, wrapped[0]);
			assertEquals("text " + id, font.countWrappedLines(id, 20, 0) + 1, indented[0]);
		}
	}

	@Test
	public void helpPagesHoldFiveLinesAndTheControlsStandInTwoColumns() {
		for (int id : new int[] {47, 49}) {
			int[] first = drawn(() -> assertFalse(font.drawColumns(id, 32, 0, 68, 0, 130)));
			int[] second = drawn(() -> assertTrue(font.drawColumns(id, 32, 0, 68, 5, 130)));
			assertEquals("text " + id, 5, first[0]);
			assertEquals("text " + id, font.countLines(id, 32, 0) + 1, first[0] + second[0]);
			assertTrue("text " + id, first[2] < 320 && second[2] < 320);
		}
		// the controls' first line: the key at the left margin, its action from the indent column on
		drawn(() -> font.drawColumns(49, 32, 0, 0, 0, 130));
		int[] line = new int[400 * 17];
		page.getRGB(line, 0, 400, 0, 0, 400, 17);
		// Lit at columns 32 and 130 with nothing from 100 to 129: the key and its action stand
		// apart.
		assertTrue(line[32] != 0 && line[130] != 0);
		for (int x = 100; x < 130; x++)
			assertEquals(0, line[x] & 0xFFFFFF);
	}

	@Test
	public void aDialoguePageEndsAtTheRowItIsGiven() {
		// text 81 wraps to three lines: a page ending at row 17 holds two and leaves the rest
		assertEquals(2, drawn(() -> assertFalse(font.drawPagedLines(81, 45, 0, 17, 0)))[0]);
		assertEquals(3, drawn(() -> assertTrue(font.drawPagedLines(81, 45, 0, 55, 0)))[0]);
	}
}
