/*
 * Opens the entry one step back from the first, and waits for text 17 in yellow across the screen
 * at y 113. -6 backs out with the MIDlet still alive, and a tap at the lower right then ends it.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import cn.renrotro.j2me.code.Phone;

public class QuitTest {

	@Test
	public void exitAsksFirstThenYesEndsTheMidlet() throws Exception {
		Game.startToMenu();
		Game.key(-3);
		Game.fire();
		Game.await(() -> Game.width(Game.YELLOW, 0, 113, 320, 16) == GameState.font.measureColorLine(17) - 1);

		Game.key(-6);
		Game.await(() -> MenuScreen.phase == 0);
		assertFalse(Phone.destroyed(Game.midlet));
		Game.fire();
		Game.await(() -> MenuScreen.phase == 1);
		Game.tap(300, 225);
		Game.await(() -> Phone.destroyed(Game.midlet));
	}
}
