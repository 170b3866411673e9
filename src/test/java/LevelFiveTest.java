import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import cn.renrotro.j2me.code.Phone;

// Level 5, the horse chase, continued from a save: the trebuchet's fire dodged, the gates leapt and
// the riders fought by keys, won, the bridge level loads
public class LevelFiveTest {

	static ChaseLevel level;
	static PlayerVehicle alexia;
	static int held;

	@Test
	public void theChaseIsWonAndTheBridgeLevelLoads() throws Exception {
		Game.startAt(5);
		level = (ChaseLevel) PlayScreen.stage;
		alexia = level.vehicle;
		Hero[] riders = (Hero[]) Game.field(level, "riders");
		RiderController tracker = (RiderController) Game.field(level, "enemyController");

		// The fire dodged with left and right up to the gate: its three buttons shown, 5 pressed three
		// times, she leaps it without crashing into it
		ride(() -> alexia.controlsVisible);
		Game.fire();
		Game.fire();
		Game.fire();
		await(() -> alexia.active);
		assertEquals(8, alexia.sequenceIndex);
		await(() -> !alexia.active);
		assertFalse((Boolean) Game.field(level, "gateHit"));

		// Past the gate the first rider comes up beside her, level with her: her sword is free; the
		// swings unhorse him and he is counted
		ride(() -> tracker.targetIndex != -1);
		Hero first = riders[tracker.targetIndex];
		// Delta 0: an engaged rider is set exactly to her z.
		assertEquals(alexia.matrix[11], first.matrix[11], 0);
		await(() -> alexia.respawnReady);
		LevelThreeTest.swing(first);
		assertEquals(5, first.sequenceIndex);
		await(() -> level.defeatedCount == 1);

		// The next rider fought as the thirteenth (the fallen between counted, their fences passed): the
		// last rider comes up, and when he falls the last gate stands ahead
		await(() -> tracker.targetIndex != -1);
		// The counters are moved ahead past the riders between. orbCount is a byte, so a Byte is
		// set.
		level.defeatedCount = 12;
		Game.field(level, "orbCount", (byte) 20);
		fight(riders[tracker.targetIndex], 13);
		ride(() -> tracker.targetIndex != -1);
		fight(riders[tracker.targetIndex], 14);
		MatrixNode gate = ((MatrixNode[]) Game.field(level, "gates"))[0];
		assertTrue(gate.matrix[11] < alexia.matrix[11]);
		ride(() -> alexia.controlsVisible);
		Game.fire();
		Game.fire();
		Game.fire();
		await(() -> alexia.active);

		// Won: the outro dialogue, the map, the next level's briefing; the save holds level 6
		await(() -> GameState.ui.levelWon);
		assertTrue(PlayScreen.playerHealth > 0);
		assertEquals(107, GameState.ui.dialogueText);
		Game.winTo(6, BridgeLevel.class);
	}

	// Rides on until the condition holds, steering off the spot the fire is falling on: left or right
	// held until she is six to the side of it, on the side away from the last fire's flames ahead
	static void ride(BooleanSupplier until) throws Exception {
		Vector3 mark = (Vector3) Game.field(level, "flareTarget");
		MatrixNode flames = (MatrixNode) Game.field(level, "flames");
		for (long end = System.currentTimeMillis() + 60000; !until.getAsBoolean(); Game.frames(1)) {
			assertTrue("health " + PlayScreen.playerHealth + " at " + alexia.matrix[11], System.currentTimeMillis() < end);
			float x = alexia.matrix[3], z = alexia.matrix[11];
			int key = 0;
			// She dodges only in play, and only when the fire's mark is ahead of her and within 5
			// of her x.
			if ((Boolean) Game.field(level, "inPlay") && mark.z < z && Math.abs(mark.x - x) < 5) {
				boolean burning = flames.matrix[11] < z + 4 && Math.abs(flames.matrix[3] - mark.x - 6) < 5;
				// She goes to mark - 6 when mark + 6 would pass 9, or when mark - 6 stays within
				// -9 and flames burn at mark + 6. Otherwise she goes to mark + 6. A mark at 5
				// sends her to -1.
				float to = mark.x + 6 > 9 || mark.x - 6 >= -9 && burning ? mark.x - 6 : mark.x + 6;
				// -3 is left, -4 right.
				key = to < x ? -3 : -4;
			}
			hold(key);
		}
		hold(0);
	}

	static void hold(int key) {
		// One key is held at a time: a new key releases the old one, and the same key is not
		// pressed again.
		if (key == held) return;
		if (held != 0) Game.canvas.keyReleased(held);
		if (key != 0) Game.canvas.keyPressed(key);
		held = key;
	}

	// The rider beside her fought until he falls and is counted
	static void fight(Hero rider, int fallen) throws Exception {
		await(() -> alexia.respawnReady);
		LevelThreeTest.swing(rider);
		await(() -> level.defeatedCount == fallen);
	}

	// The chase goes at the horse's pace: the gates and riders come within a minute
	static void await(BooleanSupplier condition) throws InterruptedException {
		// A minute, at the horse's pace.
		assertTrue(Phone.await(condition, 60000));
	}
}
