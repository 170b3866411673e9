/*
 * Declines music with a tap in the left soft zone, then checks that the menu carousel starts on
 * entry 0, steps forward with -4, key 54 or a right tap, steps back with -3, key 52 or a left tap,
 * wraps between 0 and 4, and opens with fire or a centre tap.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuTest {

	// The carousel's label: the entry's text in the middle of the bottom bar
	static void shows(int entry) throws Exception {
		// Passes once the entry is selected and the yellow run in the 160 by 16 strip at 80,217 is
		// one pixel narrower than that entry's text width.
		Game.await(() -> MenuScreen.subScreen == entry
				&& Game.width(Game.YELLOW, 80, 217, 160, 16) == GameState.font.measureColorLine(entry) - 1);
	}

	@Test
	public void noToMusicThenTheCarouselTurnsWithKeysAndSideTapsAndOpensWithFireOrACentreTap() throws Exception {
		Game.start();
		Game.tap(20, 225);
		Game.skipIntro();
		assertFalse(MainCanvas.soundOn);
		assertNull(Game.field(MainCanvas.music, "player"));
		shows(0);

		Game.key(-4);
		shows(1);
		Game.key(54);
		shows(2);
		Game.tap(290, 220);
		shows(3);
		Game.tap(30, 220);
		shows(2);
		Game.key(52);
		shows(1);
		Game.key(-3);
		shows(0);
		// Stepping back from 0 wraps to the last entry, 4.
		Game.key(-3);
		shows(4);
		Game.key(-4);
		shows(0);
		Game.key(54);
		shows(1);

		Game.fire();
		Game.await(() -> MenuScreen.phase == 1);
		// -6 leaves the opened entry and returns the carousel to phase 0.
		Game.key(-6);
		Game.await(() -> MenuScreen.phase == 0);
		Game.tap(160, 220);
		Game.await(() -> MenuScreen.phase == 1 && MenuScreen.subScreen == 1);
	}
}
