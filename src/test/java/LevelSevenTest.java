import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.renrotro.j2me.code.Phone;

// Level 7, Ringba's tower, continued from a save: his guards and then Ringba fought by keys; the
// ending, and the game, marked complete and saved, goes back to the menu
public class LevelSevenTest {

	/**
	 * The menu is started once; the second test builds its LevelScreen directly and needs no menu.
	 */
	@BeforeClass
	public static void startToMenu() throws Exception {
		Game.startToMenu();
	}

	@Test
	public void ringbaIsBeatenAndTheGameIsComplete() throws Exception {
		Game.continueAt(7);
		LevelScreen level = (LevelScreen) PlayScreen.stage;

		// A guard walks up to her while the briefing shows; then she fights him with the sword
		await(() -> ActorController.cameraState == 0 && level.active && ActorController.controlsEnabled);
		for (long end = System.currentTimeMillis() + 60000; level.defeatedCount < 1 && System.currentTimeMillis() < end;)
			Game.fire();
		assertTrue(level.defeatedCount >= 1);

		// The two guards then left fought as the thirteenth and fourteenth (the fallen between counted),
		// each left with one blow: Ringba comes down, his words read with the left soft key
		level.defeatedCount = 12;
		fight(level, 14);
		// The third fighter is the slot Ringba takes.
		Fighter ringba = ActorController.enemies[2];
		await(() -> ActorController.cameraState == 22);
		// Each left soft key press reads one line; up to ten presses are allowed for his words.
		for (int i = 0; i < 10 && ActorController.cameraState != 0; i++)
			Game.key(-6);
		assertEquals(0, ActorController.cameraState);
		assertTrue(level.active && ActorController.controlsEnabled);

		// Ringba fought: his bar at full, her blows shorten it, left alone he heals, beaten he falls
		assertEquals(100, ringba.health);
		// She strikes until his bar first drops below 100, within 30 seconds.
		for (long end = System.currentTimeMillis() + 30000; ringba.health == 100; Game.fire())
			assertTrue(System.currentTimeMillis() < end);
		byte hurt = ringba.health;
		// No keys are pressed here, so a rising bar shows he heals when left alone.
		await(() -> ringba.health > hurt);
		for (long end = System.currentTimeMillis() + 60000; level.defeatedCount < 15; Game.fire())
			assertTrue("Ringba at " + ringba.health, System.currentTimeMillis() < end);

		// Her victory, her last words read, the ending; the right soft key leaves it: the game is marked
		// complete and saved, and the menu shows
		await(() -> ActorController.cameraState == 30);
		// Up to ten presses read her last words until the level reports finished.
		for (int i = 0; i < 10 && !(Boolean) Game.field(level, "finished"); i++)
			Game.key(-6);
		// These are read just before leaving, because the saved record must hold exactly these
		// values.
		byte health = PlayScreen.playerHealth, power = PlayScreen.power;
		Game.key(-7);
		Game.await(() -> MainCanvas.scene instanceof MenuScreen);
		assertEquals(1, GameState.ui.gameCompleted);
		RecordStore save = RecordStore.openRecordStore("AlexiaTheGreat", false);
		assertArrayEquals(new byte[] {7, health, power, 1}, save.getRecord(1));
		save.closeRecordStore();
	}

	// The third fighter, parked high above the tower until Ringba takes his place, walks the tower's
	// route meanwhile: some six minutes of frames bring him to its point, where he turns back
	@Test
	public void theGuardAboveTheTowerTurnsBackAtHisRoutesPoint() {
		NodeCache.loadStage(1);
		NodeCache.loadStage(2);
		// Building the screen fills ActorController.enemies, which the guard is taken from.
		new LevelScreen(new PlayerCharacter(NodeCache.getNode(1)), (byte) 3);
		Fighter guard = ActorController.enemies[2];
		// This parks him far above and away from the tower, as he waits until Ringba takes his
		// place.
		guard.setPosition(5000, 5000, 5000);
		for (int frame = 0; frame < 20000; frame++)
			guard.updateMovement();
		// After 20000 movement steps he must be within half a unit of x 0 and z 0.
		assertEquals(0, guard.matrix[3], 0.5f);
		assertEquals(0, guard.matrix[11], 0.5f);
	}

	// The guards fought with the sword, each left with one blow, until that many have fallen
	static void fight(ActorController level, int fallen) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; level.defeatedCount < fallen; Game.fire()) {
			assertTrue("fallen " + level.defeatedCount, System.currentTimeMillis() < end);
			for (int i = 0; i < 2; i++)
				if (ActorController.enemies[i].matrix[7] == 0 && ActorController.enemies[i].health > 10)
					ActorController.enemies[i].health = 10;
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Phone.await returns false on timeout, so a condition never met fails the test.
		assertTrue(Phone.await(condition, 60000));
	}
}
