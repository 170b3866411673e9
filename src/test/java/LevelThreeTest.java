import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import cn.renrotro.j2me.code.Phone;

// Level 3, the horse run, continued from a save: riders fought by keys, the last gate leapt, the walls level loads
public class LevelThreeTest {

	@Test
	public void theHorseRunIsWonAndTheWallsLevelLoads() throws Exception {
		Game.startAt(3);
		RunScene level = (RunScene) PlayScreen.stage;
		PlayerVehicle alexia = level.vehicle;
		Hero[] riders = (Hero[]) Game.field(level, "riders");
		RiderController tracker = (RiderController) Game.field(level, "enemyTracker");

		// The first rider comes up beside her, level with her: her sword is free; three swings unhorse him
		await(() -> tracker.targetIndex != -1);
		Hero first = riders[tracker.targetIndex];
		// A z within 3 units means the rider is level with her.
		assertEquals(alexia.matrix[11], first.matrix[11], 3);
		// respawnReady means her sword is free to swing.
		await(() -> alexia.respawnReady);
		swing(first);
		assertEquals(5, first.sequenceIndex);
		await(() -> level.defeatedCount == 1);
		// Ten more frames with the count still 1 show the fall is counted once.
		Game.frames(10);
		assertEquals(1, level.defeatedCount);

		// Past the fourth fence the other riders come: the next one fought as the eighth (the
		// fallen between counted), the last as the twelfth; the second gate is put away at eight
		fight(level, alexia, riders, tracker, 7);
		fight(level, alexia, riders, tracker, 11);

		// The last gate: its three buttons shown, 5 pressed three times, she leaps it unhurt
		await(() -> alexia.controlsVisible);
		byte health = PlayScreen.playerHealth;
		Game.fire();
		Game.fire();
		Game.fire();
		await(() -> alexia.active);
		assertEquals(8, alexia.sequenceIndex);
		MatrixNode gate = ((MatrixNode[]) Game.field(level, "gates"))[1];
		// Being 10 units past the gate's z means the leap is done.
		await(() -> alexia.matrix[11] < gate.matrix[11] - 10);
		// Health unchanged shows she leapt unhurt.
		assertEquals(health, PlayScreen.playerHealth);

		// Won: the outro dialogue, the map, the next level's briefing
		await(() -> GameState.ui.levelWon);
		assertEquals(97, GameState.ui.dialogueText);
		Game.winTo(4, LevelScene.class);
	}

	// The next rider to come beside her fought by the sword as the one after the count of fallen
	static void fight(RunScene level, PlayerVehicle alexia, Hero[] riders, RiderController tracker, int fallen) throws Exception {
		await(() -> tracker.targetIndex != -1);
		// The count is set before the swing, so his fall makes it fallen + 1; 7 and 11 give the
		// eighth and twelfth.
		level.defeatedCount = (byte) fallen;
		Hero rider = riders[tracker.targetIndex];
		await(() -> alexia.respawnReady);
		swing(rider);
		await(() -> level.defeatedCount == fallen + 1);
	}

	// 5 pressed until the rider beside her falls from his horse
	static void swing(Hero rider) throws Exception {
		// The 20-second limit ends a swing that never lands, and the assert reports it.
		for (long end = System.currentTimeMillis() + 20000; rider.health > 0 && System.currentTimeMillis() < end;)
			Game.fire();
		assertEquals(0, rider.health);
	}

	// The run goes at the horse's pace: the riders and gates come within a minute
	static void await(BooleanSupplier condition) throws InterruptedException {
		assertTrue(Phone.await(condition, 60000));
	}
}
