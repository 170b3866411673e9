/*
 * Registers an sms handler in the emulator that records each opened connection and lets every send
 * go through, then presses Register. It checks that the game canvas replaces the form no earlier
 * than WAITSECOND seconds after the press, and that exactly one connection was opened, to the
 * configured SMS number.
 */
package cn.renrotro.j2me.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class HandOverTest {

	@Test
	public void paidSmsHandsOverToTheGameAfterTheWait() throws Exception {
		MIDlet midlet = Phone.start();
		// A paid SMS gateway: every message is sent
		List<String> sent = new Vector<String>();
		ImplFactory.registerGCF("sms", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) {
				sent.add(name);
				// One proxy serves as both the connection and the message: newMessage returns the
				// proxy itself, and every other call returns null.
				return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] {MessageConnection.class, TextMessage.class},
						(message, method, args) -> method.getName().equals("newMessage") ? message : null);
			}
		});
		// Taken before the press, so the measured time can only be longer than the game's wait.
		long pressed = System.currentTimeMillis();

		Phone.press(midlet, "Register");

		assertTrue(Phone.await(() -> Phone.current(midlet) instanceof GameCanvas, 10000));
		// For example, a WAITSECOND of 3 means at least 3000 ms must have passed.
		assertTrue(System.currentTimeMillis() - pressed >= Integer.parseInt(ResourceManager.getProperty("WAITSECOND")) * 1000);
		assertEquals(Arrays.asList("sms://" + ResourceManager.getProperty("SMS.NUMBER")), sent);
	}
}
