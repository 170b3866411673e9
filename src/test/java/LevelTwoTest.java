import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

// Level 2, the village, continued from a save: walked and fought by keys, won, the horse run loads
public class LevelTwoTest {

	@Test
	public void theVillageIsWonAndTheHorseRunLoads() throws Exception {
		Game.startAt(2);
		ActorController level = PlayScreen.stage;
		assertTrue(level instanceof LevelTwoScene);

		// The intro dialogue read, then the camera's flight over the village
		Game.await(() -> GameState.director.cameraLocked && GameState.ui.dialogueText == 90);
		Game.key(-6);
		Game.await(() -> level.active);

		// North from the start the huts' row stops her; back, east to its gap, through it, west to an enemy
		walk(-1, () -> false);
		assertTrue(level.matrix[11] > 35 && level.matrix[11] < 40);
		walk(-2, () -> level.matrix[11] > 80);
		walk(-4, () -> level.matrix[3] > -72);
		walk(-1, () -> level.matrix[11] < 10);
		walk(-3, () -> level.matrix[3] < -85);
		// Her stop west of -75 allows for the enemy stopping her before -85.
		assertTrue(level.matrix[3] < -75 && level.matrix[11] < 10); // beside him, or stopped by him as he comes

		// The first enemy fought with the sword until he falls
		long end = System.currentTimeMillis() + 30000;
		while (level.defeatedCount < 1 && System.currentTimeMillis() < end)
			Game.fire();
		assertEquals(1, level.defeatedCount);

		// The other eleven shortened: each falls, the level takes him and brings the next
		for (int kill = 2; kill <= 12; kill++)
			LevelFourTest.defeat(level, kill);

		// Won: the ending, the outro dialogue, the map, the next level's briefing
		Game.await(() -> GameState.ui.levelWon);
		assertEquals(92, GameState.ui.dialogueText);
		Game.winTo(3, RunScene.class);
	}

	// Holds a direction key until the condition holds or she stands still for a second and a half
	static void walk(int code, BooleanSupplier until) throws Exception {
		// The rig's array is read every frame, and she counts as still while x and z keep their
		// last values.
		float[] at = PlayScreen.stage.rig.matrix;
		float x = at[3], z = at[11];
		Game.canvas.keyPressed(code);
		// The timer restarts whenever she moves, so after 1.5 seconds against a wall the walk ends
		// without the condition.
		for (long still = System.currentTimeMillis(); !until.getAsBoolean() && System.currentTimeMillis() - still < 1500; Game.frames(1))
			if (at[3] != x || at[11] != z) {
				x = at[3];
				z = at[11];
				still = System.currentTimeMillis();
			}
		// The key is always released, or it would still be held in the next walk.
		Game.canvas.keyReleased(code);
	}
}
