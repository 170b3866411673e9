import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.renrotro.j2me.code.Phone;

// The pause menu in level 1: Resume, Settings, Help, Main menu (back to the menu), Exit
public class PauseTest {

	@Test
	public void pauseMenuResumesSetsHelpsLeavesAndExits() throws Exception {
		Game.startToMenu();
		ActorController level = play();
		GameScreen settings = GameState.ui;

		// Resume
		Game.key(-7);
		assertTrue(settings.inMenu);
		assertFalse(level.active);
		float x = level.matrix[3];
		// With the menu open, holding left must leave her x unchanged.
		Game.key(-3, 3);
		assertEquals(x, level.matrix[3], 0);
		Game.fire();
		assertFalse(settings.inMenu);
		assertTrue(level.active);
		Game.key(-3, 3);
		assertTrue(level.matrix[3] < x);

		// Settings: vibration on, music (declined at the start) on and off, back
		Game.key(-7);
		Game.key(-2);
		Game.key(-7);
		assertTrue(settings.submenuOpen);
		Game.key(-2);
		Game.key(-7);
		assertTrue(MainMIDlet.vibrationOn);
		// vibrationState 1 is on; soundState 1 is on and 2 is off.
		assertEquals(1, settings.vibrationState);
		Game.key(-1);
		Game.key(-7);
		assertEquals(1, settings.soundState);
		assertTrue(MainCanvas.soundOn);
		Game.key(-7);
		assertEquals(2, settings.soundState);
		assertFalse(MainCanvas.soundOn);
		Game.key(-6);
		assertFalse(settings.submenuOpen);

		// Help: a topic's text, its next page, back to the topics, back to the menu
		Game.key(-2);
		Game.key(-7);
		Game.key(-7);
		assertTrue(settings.helpOpen);
		Game.key(-4);
		assertEquals(5, Game.field(settings, "sliderValue"));
		Game.key(-6);
		assertFalse(settings.helpOpen);
		Game.key(-6);
		assertFalse(settings.submenuOpen);
		assertTrue(settings.inMenu);

		// Main menu, confirmed: the loading screen, then the menu
		Game.key(-2);
		Game.key(-7);
		assertTrue(settings.submenuOpen);
		Game.key(-7);
		Game.await(() -> MainCanvas.scene instanceof MenuScreen);
		assertFalse(settings.inMenu);
		// This waits until the key is consumed, so it does not act on the menu too.
		Game.await(() -> MainCanvas.pressedKeys == 0); // the menu's first frame takes the confirming key

		// Options shows the vibration turned on in the level, and 5 turns it off
		Game.key(-4);
		Game.fire();
		Game.key(-2);
		// Text 7 becomes 8 when 5 toggles the vibration off.
		SettingsTest.shows(7, 147);
		Game.fire();
		SettingsTest.shows(8, 147);
		assertFalse(MainMIDlet.vibrationOn);
		Game.key(-6);
		Game.key(-3);

		// Exit, confirmed, from a level played again
		play();
		Game.key(-7);
		Game.key(-1);
		// Up from Resume wraps to the last item, Exit at index 4.
		assertEquals(4, settings.menuIndex);
		Game.key(-7);
		// The first press opens Exit and the second confirms it.
		Game.key(-7);
		Game.await(() -> Phone.destroyed(Game.midlet));
	}

	// Play from the menu: the Level 1 title, the loading, the controls overlay, the dialogue skipped
	static ActorController play() throws Exception {
		Game.fire();
		Game.key(-7);
		Game.await(() -> MainCanvas.scene instanceof PlayScreen && !MainCanvas.loading);
		ActorController level = PlayScreen.stage;
		Game.fire();
		Game.key(-7);
		Game.await(() -> level.active);
		return level;
	}
}
