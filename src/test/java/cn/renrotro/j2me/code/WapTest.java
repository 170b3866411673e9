/*
 * Passes a cn_renrotro_data JAD property that sets METHOD to wap. It then checks that Register
 * makes the emulator report a message ending in the WAP.URL value within five seconds.
 */
package cn.renrotro.j2me.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class WapTest {

	@Test
	public void registerOpensTheBillingPageWhenTheAppPropertySetsWap() throws Exception {
		MIDlet midlet = Phone.start("cn_renrotro_data: reg:METHOD=wap");
		assertEquals("wap", ResourceManager.getProperty("METHOD"));

		Phone.press(midlet, "Register");

		String url = ResourceManager.getProperty("WAP.URL");
		// Matching a space followed by the URL at the end ignores whatever text comes before it in
		// the message.
		assertTrue(Phone.await(() -> Phone.messages.stream().anyMatch(m -> m.endsWith(" " + url)), 5000));
	}
}
