/*
 * Tests Record, the trial store, built from a "test:" config string so each case picks its own
 * store name and settings. The first create on a store name writes the settings, and later creates
 * on that name load what is stored. Every trial type given these settings must report expired.
 */
package cn.renrotro.j2me.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrialTest {

	@BeforeClass
	public static void startThePhone() throws Exception {
		Phone.start(); // for RMS
	}

	/**
	 * The settings are loaded first because Record.create reads them, with RMS naming the store.
	 */
	private static Record create(String type, String settings) {
		ResourceManager.getInstance().loadSettings("test:" + settings);
		return Record.create(type, null);
	}

	@Test
	public void theFirstCreateStoresTheSettingsAndLaterOnesLoadTheStore() {
		long before = System.currentTimeMillis();
		// With CREATETIME set to 0, the stored time is no earlier than the moment before create.
		assertTrue(create("DATETIME", "RMS=T.Now,CREATETIME=0").getCreateTime() >= before);

		Record record = create("DATETIME", "RMS=T.Saved,CREATETIME=1000,STARTPOINT=3");
		assertEquals(3, record.getStartPoint());
		record.setStartPoint(5);
		record.saveRecord();
		// This create reuses T.Saved, so it ignores its own CREATETIME and STARTPOINT and returns
		// the stored 1000 and the saved 5.
		record = create("DATETIME", "RMS=T.Saved,CREATETIME=2000,STARTPOINT=0");
		assertEquals(1000, record.getCreateTime());
		assertEquals(5, record.getStartPoint());
	}

	@Test
	public void noTrialSettingPassesTheCheck() {
		long now = System.currentTimeMillis();
		// The cases are a creation a minute ago with a very large expiration, a creation a minute
		// ahead, POINT at 100, and a verification code of 0.
		assertTrue(create("DATETIME", "RMS=T.Past,CREATETIME=" + (now - 60000) + ",DATETIME.EXPIRATION=999999999").isExpired());
		assertTrue(create("DATETIME", "RMS=T.Future,CREATETIME=" + (now + 60000)).isExpired());
		assertTrue(create("POINT", "RMS=T.Point,STARTPOINT=100").isExpired());
		assertTrue(create("VERIFICATIONCODE", "RMS=T.Code,VERIFICATIONCODE=0").isExpired());
	}
}
