/*
 * Opens Options from the menu and checks the sound row at y 114 and the vibration row at y 147.
 * Fire or a row tap toggles each row between text 7 and text 8, and sets state 1 for on and 2 for
 * off. Sound on starts the music player and sound off drops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {

	// The value (text 7 on, 8 off) the settings page shows highlighted in the row at y
	static void shows(int value, int y) throws Exception {
		// The value column starts half the width of text 6 right of the screen centre. For
		// example, if text 6 measures 60, x is 190 and the strip searched is 130 wide.
		int x = 160 + (GameState.font.measureColorLine(6) >> 1);
		Game.await(() -> Game.width(Game.YELLOW, x, y, 320 - x, 16) == GameState.font.measureColorLine(value) - 1);
	}

	@Test
	public void soundStartsAndStopsTheMusicAndVibrationTurnsOnAndOff() throws Exception {
		Game.startToMenu();
		Game.key(-4);
		Game.fire();
		shows(8, 114);

		Game.fire();
		shows(7, 114);
		assertTrue(MainCanvas.soundOn);
		assertEquals(1, GameState.ui.soundState);
		// The player is read by reflection and may start after the toggle, so the test polls until
		// it is STARTED.
		Game.await(() -> ((Player) Game.field(MainCanvas.music, "player")).getState() == Player.STARTED);
		Game.tap(150, 115);
		shows(8, 114);
		assertFalse(MainCanvas.soundOn);
		assertEquals(2, GameState.ui.soundState);
		assertNull(Game.field(MainCanvas.music, "player"));

		Game.key(-2);
		shows(8, 147);
		Game.fire();
		shows(7, 147);
		assertTrue(MainMIDlet.vibrationOn);
		assertEquals(1, GameState.ui.vibrationState);
		Game.tap(150, 150);
		shows(8, 147);
		assertFalse(MainMIDlet.vibrationOn);
		assertEquals(2, GameState.ui.vibrationState);

		// after a row tap, the left soft zone still goes back
		Game.tap(20, 225);
		Game.await(() -> MenuScreen.phase == 0);
	}
}
