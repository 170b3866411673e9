/*
 * Pressing Exit on the register form, the first screen, must destroy the MIDlet within five
 * seconds.
 */
package cn.renrotro.j2me.code;

import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitOnTheRegisterFormDestroysTheMidlet() throws Exception {
		MIDlet midlet = Phone.start();

		Phone.press(midlet, "Exit");

		assertTrue(Phone.await(() -> Phone.destroyed(midlet), 5000));
	}
}
