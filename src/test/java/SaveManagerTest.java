/*
 * Saves twice, then checks that the AlexiaTheGreat store holds one record with the second save's
 * level, health and power and a zero last byte. It then checks that load restores those values
 * over changed ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import cn.renrotro.j2me.code.Phone;

// The save record: one record [level, health, power, game completed], written over at each level
public class SaveManagerTest {

	@Test
	public void eachSaveWritesOverTheLastAndLoadRestoresIt() throws Exception {
		Phone.start();
		SaveManager save = new SaveManager();
		PlayScreen.level = 2;
		save.save();
		PlayScreen.level = 3;
		PlayScreen.playerHealth = 40;
		PlayScreen.power = 9;
		save.save();
		// Opened with create set to false, so the store must already exist from the saves.
		RecordStore store = RecordStore.openRecordStore("AlexiaTheGreat", false);
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(new byte[] {3, 40, 9, 0}, store.getRecord(1));
		store.closeRecordStore();

		// Values different from the saved ones, so the assertions can only pass if load replaced
		// them.
		PlayScreen.level = 1;
		PlayScreen.playerHealth = 59;
		PlayScreen.power = 59;
		save.load();
		assertEquals(3, PlayScreen.level);
		assertEquals(40, PlayScreen.playerHealth);
		assertEquals(9, PlayScreen.power);
	}
}
