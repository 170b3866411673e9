import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import cn.renrotro.j2me.code.Phone;

// Level 6, the bridge, continued from a save: the guards fought by keys, the spears survived, won, Ringba's tower loads
public class LevelSixTest {

	@Test
	public void theBridgeIsWonAndTheTowerLoads() throws Exception {
		Game.startAt(6);
		BridgeLevel level = (BridgeLevel) PlayScreen.stage;

		// The camera's flight over the bridge, then the briefing read with the left soft key
		await(() -> GameState.director.cameraLocked);
		// 109 is the bridge's briefing text.
		assertEquals(109, GameState.ui.dialogueText);
		for (int i = 0; i < 10 && !level.active; i++)
			Game.key(-6);
		assertTrue(level.active);

		// The first guard fought with the sword until he falls
		for (long end = System.currentTimeMillis() + 60000; level.defeatedCount < 1 && System.currentTimeMillis() < end;)
			Game.fire();
		assertTrue(level.defeatedCount >= 1);

		// The next five fought, each left with one blow: the sixth fallen brings the thrower onto the
		// tower and the camera follows his spear down to the bridge beside her; then she is free again
		// and the spears rain, one landing after another
		fight(level, 6);
		MatrixNode spear = ((MatrixNode[]) Game.field(level, "spears"))[0];
		// cameraState 2 is the flight that follows the spear; she has no control while it is still
		// high above.
		await(() -> ActorController.cameraState == 2);
		assertTrue(!ActorController.controlsEnabled && spear.matrix[7] > 80);
		// Her position is taken while the spear falls; it must land within 8 units of it.
		float[] at = {level.matrix[3], level.matrix[11]};
		await(() -> spear.matrix[7] == 0);
		assertTrue(Math.hypot(spear.matrix[3] - at[0], spear.matrix[11] - at[1]) < 8);
		await(() -> ActorController.cameraState == 0 && ActorController.controlsEnabled);
		byte health = PlayScreen.playerHealth;
		// Pacing the bridge while two waves pass must cost her less than 10 health.
		walk(() -> (Integer) Game.field(level, "waveCount") > 2);
		assertTrue(PlayScreen.playerHealth > health - 10);

		// The rain shortened to its last spear: the bridge rises and a guard comes over it, fought as
		// the sixteenth (the fallen between counted): her victory, the map, the next level's briefing;
		// the save holds level 7
		Game.field(level, "waveCount", 49);
		Fighter last = ActorController.enemies[0];
		// The first fighter standing north of z -60 is the guard who has come over the bridge.
		walk(() -> last.matrix[7] == 0 && last.matrix[11] < -60);
		// A count of 15 makes this guard the sixteenth.
		level.defeatedCount = 15;
		fight(level, 16);
		await(() -> GameState.ui.levelWon);
		assertTrue(PlayScreen.playerHealth > 0);
		Game.winTo(7, LevelScreen.class);
	}

	// The guards on the bridge fought with the sword, each left with one blow, until that many have fallen
	static void fight(ActorController level, int fallen) throws Exception {
		// The limit is two minutes because guards arrive one after another.
		for (long end = System.currentTimeMillis() + 120000; level.defeatedCount < fallen; Game.fire()) {
			assertTrue("fallen " + level.defeatedCount, System.currentTimeMillis() < end);
			for (Fighter guard : ActorController.enemies)
				if (guard.matrix[7] == 0 && guard.health > 10) guard.health = 10;
		}
	}

	// Up and down the bridge, a second each way, so no spear comes down on her, until the condition holds
	static void walk(BooleanSupplier until) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !until.getAsBoolean(); ) {
			assertTrue(System.currentTimeMillis() < end);
			// The key follows the wall clock: up on even seconds and down on odd ones.
			int key = System.currentTimeMillis() / 1000 % 2 == 0 ? -1 : -2;
			Game.canvas.keyPressed(key);
			Game.frames(5);
			Game.canvas.keyReleased(key);
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		assertTrue(Phone.await(condition, 60000));
	}
}
