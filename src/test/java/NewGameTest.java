import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// A new game from the menu: level 1 played by keys from its controls overlay to level 2 loading
public class NewGameTest {

	static int vibrations;

	@Test
	public void levelOneIsWonByKeysAndLevelTwoLoads() throws Exception {
		Game.start();
		Device phone = DeviceFactory.getDevice();
		// The proxy counts vibrate calls and passes every call on to the real device.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
				(p, m, args) -> {
					if (m.getName().equals("vibrate")) vibrations++;
					return m.invoke(phone, args);
				}));
		Game.key(-6);
		Game.skipIntro();
		// Options: vibration on
		Game.key(-4);
		Game.await(() -> MenuScreen.subScreen == 1);
		Game.fire();
		Game.key(-2);
		Game.fire();
		Game.key(-6);
		Game.key(-3);
		Game.await(() -> MenuScreen.subScreen == 0);
		assertTrue(MainMIDlet.vibrationOn);

		// Play with no save: the Level 1 title, then the loading screen
		Game.fire();
		// With no save, subState 0 is the Level 1 title.
		assertEquals(0, MenuScreen.subState);
		Game.key(-7);
		Game.await(() -> MainCanvas.loading);
		Game.await(() -> MainCanvas.scene instanceof PlayScreen && !MainCanvas.loading);
		ActorController level = PlayScreen.stage;
		assertTrue(level instanceof MazeScene);
		assertTrue(GameState.ui.controlsShown);

		// The controls overlay, then the intro dialogue read to its end
		Game.fire();
		Game.await(() -> GameState.director.cameraLocked);
		assertEquals(77, GameState.ui.dialogueText);
		for (int i = 0; i < 20 && !level.active; i++)
			Game.key(-6);
		assertTrue(level.active);

		// The fight: walk to the nearest enemy, strike it; the enemies strike back
		vibrations = 0;
		float z = level.matrix[11];
		long end = System.currentTimeMillis() + 90000;
		// This fights until the first enemy breaks and she has been hit, so health is below full.
		while ((level.breakFlag < 1 || PlayScreen.playerHealth == 59) && System.currentTimeMillis() < end)
			fight(level);
		assertTrue(level.matrix[11] < z);
		assertTrue(vibrations > 0);
		// the rest shortened: each enemy left falls to its next strike
		for (Fighter f : ActorController.enemies)
			f.health = (byte) Math.min(f.health, 20);
		while (level.breakFlag < 3 && System.currentTimeMillis() < end)
			fight(level);
		assertEquals(3, level.breakFlag);
		assertTrue(PlayScreen.power < 59); // the special took the power bar

		// Won: the outro dialogue, the map, the next level's briefing
		Game.await(() -> GameState.ui.levelWon);
		assertEquals(84, GameState.ui.dialogueText);
		Game.winTo(2, LevelTwoScene.class);
	}

	// Strikes the engaged enemy (once struck back, '*' while the power bar is full), else walks
	// towards the nearest one
	static void fight(ActorController level) throws Exception {
		int t = level.rig.targetIndex;
		if (t != -1 && ActorController.enemies[t].distance < 8) {
			// The key is 42 ('*') when she is hurt and power is full at 59, else 53 ('5').
			Game.key(PlayScreen.playerHealth < 59 && PlayScreen.power == 59 ? 42 : 53);
			return;
		}
		float dx = 0, dz = 0, near = Float.MAX_VALUE;
		for (Fighter f : ActorController.enemies) {
			float x = f.matrix[3] - level.matrix[3], z = f.matrix[11] - level.matrix[11];
			// Only enemies on the ground count, compared by squared distance.
			if (f.matrix[7] == 0 && x * x + z * z < near) {
				near = x * x + z * z;
				dx = x;
				dz = z;
			}
		}
		// When none is standing, a few frames pass so the next one can come.
		if (near == Float.MAX_VALUE)
			Game.frames(3);
		else
			Game.key(Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? -4 : -3) : (dz > 0 ? -2 : -1));
	}
}
