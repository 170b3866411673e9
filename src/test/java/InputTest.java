import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputTest {

	@Test
	public void aPressOnTheTurnedScreenActsInTheGameZoneUnderItAndEachKeyGivesItsMask() throws Exception {
		Game.start();
		// the phone's bottom-left corner is the game's bottom-right: the right soft key, yes to music
		Game.canvas.pointerPressed(5, 315);
		assertEquals(315, MainCanvas.dragX);
		assertEquals(234, MainCanvas.dragY);
		Game.await(() -> MainCanvas.hoverTarget == 2);
		Game.canvas.pointerDragged(25, 315);
		// A drag of 20 along the phone's x gives direction 1; dragging back gives 2.
		assertEquals(1, MainCanvas.dragDirection);
		Game.canvas.pointerDragged(5, 315);
		assertEquals(2, MainCanvas.dragDirection);
		Game.canvas.pointerReleased(5, 315);
		Game.await(() -> IntroScreen.state == 1 && MainCanvas.hoverTarget == 0);
		assertTrue(MainCanvas.soundOn);

		// arrows, 2/8/4/6, select, 5, left and right soft keys (two codes each), star; '#' is no game key
		int[][] keys = {{-1, 1}, {-2, 2}, {-3, 4}, {-4, 8}, {50, 1}, {56, 2}, {52, 4}, {54, 8}, {-5, 16}, {53, 16},
				{-6, 32}, {-21, 32}, {-7, 64}, {-22, 64}, {42, 0x100}, {35, 0}};
		for (int[] key : keys) {
			Game.canvas.keyPressed(key[0]);
			assertEquals("key " + key[0], key[1], MainCanvas.heldKeys);
			Game.canvas.keyReleased(key[0]);
			assertEquals(0, MainCanvas.heldKeys);
		}
	}
}
