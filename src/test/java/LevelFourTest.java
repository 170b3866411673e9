import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 4, walls and doors, continued from a save: fought and walked by keys, won, the horse chase loads
public class LevelFourTest {

	@Test
	public void theWallsLevelIsWonAndTheChaseLoads() throws Exception {
		Game.startAt(4);
		ActorController level = PlayScreen.stage;
		assertTrue(level instanceof LevelScene);

		// The camera's flight over the hall, then the intro dialogue read
		Game.await(() -> GameState.director.cameraLocked);
		assertEquals(99, GameState.ui.dialogueText);
		Game.key(-6);
		Game.await(() -> level.active);

		// The hall's three guards fought with the sword: each comes at her and is struck down
		long end = System.currentTimeMillis() + 60000;
		while (level.defeatedCount < 3 && System.currentTimeMillis() < end)
			fight(level);
		assertEquals(3, level.defeatedCount);

		// North to the hall's end, east to the corridor's line if the fight left her west of it, west to
		// the corridor, north past the three blades sweeping across it (each crossed as it sweeps away
		// from her) and through the opened door
		LevelTwoTest.walk(-1, () -> level.matrix[11] < 116);
		LevelTwoTest.walk(-4, () -> level.matrix[3] > -34);
		LevelTwoTest.walk(-3, () -> level.matrix[3] < -33);
		// The blades and their sweep offsets are private, so they are read by reflection; the sign
		// of an offset gives the blade's direction.
		MatrixNode[] blades = (MatrixNode[]) Game.field(level, "wheels");
		float[] sweep = (float[]) Game.field(level, "wheelOffsets");
		for (int i = 0; i < 3; i++) {
			MatrixNode blade = blades[i];
			int k = i;
			// She stops 7 units short of the blade's line.
			LevelTwoTest.walk(-1, () -> level.matrix[11] < blade.getZ() + 7);
			// This waits for the blade to be 6 to 10 units to her side with its offset's sign
			// matching that side, so it is sweeping away from her.
			Game.await(() -> Math.abs(blade.getX() - level.matrix[3]) > 6 && Math.abs(blade.getX() - level.matrix[3]) < 10
					&& (sweep[k] < 0) == (blade.getX() < level.matrix[3]));
			// She crosses to 2 units past the blade before the next one.
			LevelTwoTest.walk(-1, () -> level.matrix[11] < blade.getZ() - 2);
		}
		LevelTwoTest.walk(-1, () -> level.matrix[11] < 54);
		assertTrue(level.matrix[11] < 54);

		// The other eleven guards shortened the same way
		for (int count = 4; count <= 14; count++)
			defeat(level, count);

		// Won: the ending, the outro dialogue, the map, the next level's briefing
		Game.await(() -> GameState.ui.levelWon);
		assertEquals(101, GameState.ui.dialogueText);
		Game.winTo(5, ChaseLevel.class);
	}

	// Strikes the guard engaged with her, else walks towards the nearest one
	static void fight(ActorController level) throws Exception {
		int t = level.rig.targetIndex;
		// targetIndex -1 means no guard is engaged; an engaged one beyond 8 units is walked to
		// instead.
		if (t != -1 && ActorController.enemies[t].distance < 8) {
			Game.fire();
			return;
		}
		Fighter near = null;
		for (Fighter f : ActorController.enemies)
			if (f.matrix[7] == level.matrix[7] && (near == null || f.distance < near.distance))
				near = f;
		float dx = near.matrix[3] - level.matrix[3], dz = near.matrix[11] - level.matrix[11];
		// She walks along the longer axis and stops within 7 units or when the gap on that axis is
		// under 3, so the next call takes the other axis.
		int axis = Math.abs(dx) > Math.abs(dz) ? 3 : 11;
		Fighter guard = near;
		LevelTwoTest.walk(axis == 3 ? (dx > 0 ? -4 : -3) : (dz > 0 ? -2 : -1),
				() -> guard.distance < 7 || Math.abs(guard.matrix[axis] - level.matrix[axis]) < 3);
	}

	// An enemy falls (the state his last strike leaves; one standing in the level first), the level
	// counts him and brings the next
	static void defeat(ActorController level, int count) throws Exception {
		Fighter fallen = null;
		for (Fighter f : ActorController.enemies)
			if (f.enabled && (fallen == null || f.matrix[7] < 500 && fallen.matrix[7] >= 500))
				fallen = f;
		// Disabling him is what the level counts as a defeat.
		fallen.enabled = false;
		Game.await(() -> level.defeatedCount == count);
	}
}
