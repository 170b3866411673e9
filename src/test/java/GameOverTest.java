import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 1 lost: the health runs out under the enemies' blows, the game-over banner, Retry
public class GameOverTest {

	@Test
	public void retryAfterGameOverRestartsTheLevel() throws Exception {
		Game.startToMenu();
		ActorController level = PauseTest.play();

		// the fight shortened: one blow left in her; she walks to the first enemy and takes it
		PlayScreen.playerHealth = 3;
		// She walks up, the -1 key, while no enemy is engaged, and waits while one is. This goes
		// on for 30 s at most.
		for (long end = System.currentTimeMillis() + 30000; PlayScreen.playerHealth > 0 && System.currentTimeMillis() < end;)
			if (level.rig.targetIndex == -1)
				Game.key(-1);
			else
				Game.frames(3);
		// the banner's image loads on the game's thread after the menu flag
		Game.await(() -> GameState.ui.gameOverImage != null);
		assertTrue(PlayScreen.gameOver);
		assertFalse(level.active);
		// The banner slides in until it stands 83 left of the screen's centre.
		Game.await(() -> GameState.ui.bannerX >= (MainCanvas.width >> 1) - 83);

		Game.key(-7);
		assertTrue(level.active);
		assertFalse(PlayScreen.gameOver);
		assertNull(GameState.ui.gameOverImage);
		assertEquals(59, PlayScreen.playerHealth);
		// Retry clears the break and gives each enemy back his 120 health.
		assertEquals(0, level.breakFlag);
		for (Fighter f : ActorController.enemies)
			assertEquals(120, f.health);
		// she stands at the start again and walks
		assertEquals(48, level.matrix[11], 5);
		float z = level.matrix[11];
		Game.key(-1, 5);
		assertTrue(level.matrix[11] < z);
	}
}
