package cn.renrotro.j2me.code;

import javax.microedition.rms.RecordStore;

public class RecordStores {

	// The store, made when missing; null when it cannot be opened
	static RecordStore openStore(String name) {
		try {
			return RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
