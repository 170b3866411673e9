/*
 * Asks the device to open the WAP.URL property through the MIDlet's platformRequest; a
 * ConnectionNotFoundException is only printed.
 */
package cn.renrotro.j2me.code;

import javax.microedition.io.ConnectionNotFoundException;

// Registers on the WAP billing page
public class WapRegister {

	public void start(AppMidlet midlet) {
		try {
			midlet.platformRequest(ResourceManager.getProperty("WAP.URL"));
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
}
