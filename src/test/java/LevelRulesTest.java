import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Rules the horse run and the walls level rest on: a rider's strike and a door held shut
public class LevelRulesTest {

	// The level continued from a save, from the menu (the game started, or left by the pause menu)
	static ActorController enter(int mode) throws Exception {
		if (Game.canvas == null) {
			Game.start();
			Game.key(-6);
			Game.skipIntro();
		} else {
			Game.key(-7);
			Game.key(-2, 3);
			Game.key(-7);
			Game.key(-7);
			Game.await(() -> Display2.scene instanceof MenuScreen);
		}
		Game.continueAt(mode);
		return GameScreen2.stage;
	}

	@Test
	public void theEngagedRiderStrikesOnceInsideHisHitWindow() throws Exception {
		RunScene level = (RunScene) enter(3);
		Hero[] riders = (Hero[]) Game.field(level, "enemies");
		RiderController tracker = (RiderController) Game.field(level, "enemyTracker");
		LevelThreeTest.await(() -> tracker.targetIndex != -1);
		Hero rider = riders[tracker.targetIndex];
		byte health = GameScreen2.playerHealth;
		Game.await(() -> rider.sequenceIndex >= 1 && rider.sequenceIndex <= 3);
		byte strike = rider.sequenceIndex;
		int[] window = rider.sequences[strike];
		for (;; Game.frames(1)) {
			byte now = GameScreen2.playerHealth;
			int frame = rider.frame;
			if (rider.sequenceIndex != strike || frame > window[3])
				break;
			if (frame < window[2])
				assertEquals(health, now);
		}
		Game.await(() -> rider.sequenceIndex != strike);
		assertEquals(health - 3, GameScreen2.playerHealth);
	}

	@Test
	public void theHallsDoorHoldsHerUntilItsThreeGuardsAreDown() throws Exception {
		ActorController level = enter(4);
		Game.await(() -> GameState.inputHandler.cameraLocked);
		Game.key(-6);
		Game.await(() -> level.active);
		// two of the hall's guards down (the one who came at her first), she stands in the corridor past its blades
		LevelFourTest.defeat(level, 1);
		LevelFourTest.defeat(level, 2);
		level.rig.setPosition(-33, 0, 69);
		LevelTwoTest.walk(-1, () -> false);
		assertTrue(level.matrix[11] >= 66 && level.matrix[11] < 70);
		// the third one down: the door lets her through to the next hall
		LevelFourTest.defeat(level, 3);
		LevelTwoTest.walk(-1, () -> level.matrix[11] < 54);
		assertTrue(level.matrix[11] < 54);
	}
}
