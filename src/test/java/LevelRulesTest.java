import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A rule the walls level rests on: a door held shut until the hall's guards are down
public class LevelRulesTest {

	@Test
	public void theHallsDoorHoldsHerUntilItsThreeGuardsAreDown() throws Exception {
		Game.startAt(4);
		ActorController level = PlayScreen.stage;
		Game.await(() -> GameState.director.cameraLocked);
		Game.key(-6);
		Game.await(() -> level.active);
		// two of the hall's guards down (the one who came at her first), she stands in the corridor past its blades
		LevelFourTest.defeat(level, 1);
		LevelFourTest.defeat(level, 2);
		// This puts her at z 69, in the corridor past the blades, with the door north of her.
		level.rig.setPosition(-33, 0, 69);
		// The condition is never true, so she walks north until she stops; the shut door must hold
		// her between z 66 and 70.
		LevelTwoTest.walk(-1, () -> false);
		assertTrue(level.matrix[11] >= 66 && level.matrix[11] < 70);
		// the third one down: the door lets her through to the next hall
		LevelFourTest.defeat(level, 3);
		LevelTwoTest.walk(-1, () -> level.matrix[11] < 54);
		assertTrue(level.matrix[11] < 54);
	}
}
