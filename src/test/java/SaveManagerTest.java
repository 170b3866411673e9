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
		GameScreen2.level = 2;
		save.save();
		GameScreen2.level = 3;
		GameScreen2.playerHealth = 40;
		GameScreen2.power = 9;
		save.save();
		RecordStore store = RecordStore.openRecordStore("AlexiaTheGreat", false);
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(new byte[] {3, 40, 9, 0}, store.getRecord(1));
		store.closeRecordStore();

		GameScreen2.level = 1;
		GameScreen2.playerHealth = 59;
		GameScreen2.power = 59;
		save.load();
		assertEquals(3, GameScreen2.level);
		assertEquals(40, GameScreen2.playerHealth);
		assertEquals(9, GameScreen2.power);
	}
}
