/*
 * This test registers no sms handler. Pressing Register leaves the MIDlet running and the same
 * register form showing one second past the WAITSECOND wait.
 */
package cn.renrotro.j2me.code;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class SmsTest {

	@Test
	public void unpaidSmsLeavesTheRegisterFormUp() throws Exception {
		MIDlet midlet = Phone.start();
		Displayable form = Phone.current(midlet);

		Phone.press(midlet, "Register");
		// The extra second gives a late screen change time to show before the check.
		Thread.sleep(Integer.parseInt(ResourceManager.getProperty("WAITSECOND")) * 1000 + 1000);

		assertFalse(Phone.destroyed(midlet));
		assertSame(form, Phone.current(midlet));
	}
}
