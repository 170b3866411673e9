import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// After the game is complete (the save's last byte 1), Play offers the level select: left and right
// choose among levels 2 to 7, the chosen one is played at full health
public class LevelSelectTest {

	@Test
	public void aCompletedGameOffersLevelsTwoToSeven() throws Exception {
		Game.startToMenu();
		// The record's layout matches what LevelSevenTest checks: level, health, power, then the
		// completed flag.
		RecordStore save = RecordStore.openRecordStore("AlexiaTheGreat", true);
		save.addRecord(new byte[] {7, 20, 30, 1}, 0, 4);
		save.closeRecordStore();

		// Play: SELECT LEVEL (text 44) highlighted above NEW GAME; the right soft key opens the map
		Game.fire();
		assertTrue(GameState.ui.levelSelect);
		assertEquals(0, Game.field(MainCanvas.scene, "levelSelectState"));
		assertEquals(0, Game.field(MainCanvas.scene, "selectedItem"));
		Game.key(-7);
		assertEquals(1, Game.field(MainCanvas.scene, "levelSelectState"));

		// Left and right move between levels 2 and 7 and stop at either end
		assertEquals(2, PlayScreen.level);
		Game.key(-3);
		assertEquals(2, PlayScreen.level);
		for (int mode = 3; mode <= 7; mode++) {
			Game.key(-4);
			assertEquals(mode, PlayScreen.level);
		}
		Game.key(-4);
		assertEquals(7, PlayScreen.level);
		Game.key(-3);
		Game.key(-3);
		// Two lefts from 7 land on 5, the chase.
		assertEquals(5, PlayScreen.level);

		// The level's briefing, then the chase itself, at full health, its opening ride skipped
		Game.key(-7);
		assertEquals(3, Game.field(MainCanvas.scene, "levelSelectState"));
		Game.key(-7);
		Game.await(() -> MainCanvas.loading);
		Game.await(() -> PlayScreen.stage instanceof ChaseLevel && !MainCanvas.loading);
		// 59 is full health, the same full bar NewGameTest checks.
		assertEquals(59, PlayScreen.playerHealth);
		// rideStarted already true means the opening ride was skipped.
		assertTrue((Boolean) Game.field(PlayScreen.stage, "rideStarted"));
	}
}
