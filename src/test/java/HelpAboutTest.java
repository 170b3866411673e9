/*
 * Drives the menu's Help and About screens by keys and taps and checks them by pixels: Game.width
 * and Game.pixels read the phone screen in game coordinates and compare lit spans with the font's
 * measures of given text ids. The slider, read from the current scene's sliderValue, shows paging
 * stopping at its ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

	/**
	 * Fails with an AssertionError when the current scene has no sliderValue.
	 */
	static int slider() {
		return (Integer) Game.field(MainCanvas.scene, "sliderValue");
	}

	@Test
	public void helpShowsThreeTopicsPagedTextAndIconsAndAboutTwoPages() throws Exception {
		BitmapFont font;
		Game.startToMenu();
		font = GameState.font;
		Game.key(-4, 2);
		Game.fire();
		Game.await(() -> Game.width(Game.YELLOW, 0, 98, 320, 16) == font.measureColorLine(22) - 1
				&& Game.width(Game.WHITE, 0, 131, 320, 17) == font.measureLine(23) - 1
				&& Game.width(Game.WHITE, 0, 163, 320, 17) == font.measureLine(52) - 1);

		Game.fire();
		Game.await(() -> Game.width(Game.YELLOW, 160, 172, 20, 16) == font.measureColorLine(26) - 1);
		int first = Game.pixels(Game.WHITE, 0, 81, 320, 85);
		Game.key(-4);
		Game.await(() -> slider() == 5 && Game.pixels(Game.WHITE, 0, 81, 320, 85) != first);
		Game.key(-4);
		// Another press at the last page leaves the slider at 5.
		assertEquals(5, slider());

		Game.key(-6);
		Game.key(-2);
		Game.fire();
		// 576 is 24x24: each of the three icon squares is filled wholly with its colour.
		Game.await(() -> Game.pixels(0x30C030, 10, 81, 24, 24) == 576 && Game.pixels(0x3080F0, 10, 112, 24, 24) == 576
				&& Game.pixels(0x607050, 10, 142, 24, 24) == 576 && Game.pixels(Game.WHITE, 35, 83, 285, 17) > 0);
		Game.key(-6);
		Game.key(-2);
		Game.fire();
		Game.await(() -> Game.pixels(Game.WHITE, 100, 81, 30, 17) == 0 && Game.pixels(Game.WHITE, 130, 81, 10, 17) > 0);

		Game.key(-6, 2);
		Game.key(-4);
		Game.fire();
		Game.await(() -> Game.width(Game.WHITE, 0, 88, 320, 17) == font.measureLine(68) - 1);
		int left = Game.width(Game.YELLOW, 0, 12, 160, 16), right = Game.width(Game.YELLOW, 160, 12, 160, 16);
		// The yellow title is centred: its parts on either side of column 160 differ by at most
		// two pixels.
		assertTrue(left + " " + right, Math.abs(left - right) <= 2);
		Game.key(-4);
		Game.await(() -> Game.width(Game.WHITE, 0, 96, 320, 17) == font.measureLine(72) - 1);
		Game.key(-4);
		assertEquals(1, slider());
		Game.key(-3);
		Game.await(() -> Game.width(Game.WHITE, 0, 88, 320, 17) == font.measureLine(68) - 1);

		// a tap on a topic row other than the highlighted one opens it; the left soft zone still goes back
		Game.key(-6);
		Game.key(-3);
		Game.fire();
		Game.tap(160, 139);
		Game.await(() -> MenuScreen.selectionMade && Game.pixels(0x30C030, 10, 81, 24, 24) == 576);
		Game.tap(20, 225);
		Game.await(() -> !MenuScreen.selectionMade);
		Game.tap(20, 225);
		Game.await(() -> MenuScreen.phase == 0);
	}
}
