import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Play with a save: Continue (the map, the briefing, the saved level), then New game (the save deleted)
public class ContinueTest {

	@Test
	public void continueEntersTheSavedLevelAndNewGameDeletesTheSave() throws Exception {
		Game.startToMenu();
		// a game saved on reaching level 2, with 40 health and 30 power
		RecordStore store = RecordStore.openRecordStore("AlexiaTheGreat", true);
		// The record is [level, health, power, completed].
		store.addRecord(new byte[] {2, 40, 30, 0}, 0, 4);
		store.closeRecordStore();

		// Continue: the map to level 2, its briefing, level 2 as saved
		Game.fire();
		// Continue leaves the menu for the map of the saved level.
		assertEquals(1, MenuScreen.subState);
		assertEquals(2, PlayScreen.level);
		Game.key(-7);
		assertEquals(2, MenuScreen.subState);
		Game.await(() -> GameState.ui.animDone);
		assertEquals(0, GameState.ui.mapLevel);
		Game.key(-7);
		assertEquals(5, MenuScreen.subState);
		Game.key(-7);
		Game.await(() -> MainCanvas.scene instanceof PlayScreen && !MainCanvas.loading);
		assertTrue(PlayScreen.stage instanceof LevelTwoScene);
		assertEquals(40, PlayScreen.playerHealth);
		assertEquals(30, PlayScreen.power);

		// back to the menu by the pause menu (right soft skips the dialogue, then pauses)
		for (int i = 0; i < 5 && !GameState.ui.inMenu; i++)
			Game.key(-7);
		Game.key(-2, 3);
		Game.key(-7);
		Game.key(-7);
		Game.await(() -> MainCanvas.scene instanceof MenuScreen && MainCanvas.pressedKeys == 0);

		// New game, confirmed: the save deleted, level 1
		Game.fire();
		assertEquals(1, MenuScreen.subState);
		Game.key(-2);
		Game.key(-7);
		assertEquals(3, MenuScreen.subState);
		Game.key(-7);
		assertEquals(1, PlayScreen.level);
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores gives null when no store exists. Either way, the save must be gone.
		assertFalse(stores != null && Arrays.asList(stores).contains("AlexiaTheGreat"));
		Game.key(-7);
		Game.await(() -> MainCanvas.scene instanceof PlayScreen && !MainCanvas.loading);
		assertTrue(PlayScreen.stage instanceof MazeScene);
		// A new game starts at full health, 59, not the saved 40.
		assertEquals(59, PlayScreen.playerHealth);
	}
}
