/*
 * Only the screen's moreCommand acts: it asks the platform to open the screen's currentUrl, then
 * exits the MIDlet.
 */
package cn.renrotro.j2me.code;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

// Opens a link of the main text, then leaves, as LinkItem does
public class LinkListener implements ItemCommandListener {

	private MainScreen screen;

	LinkListener(MainScreen screen) {
		this.screen = screen;
	}

	public void commandAction(Command c, Item item) {
		if (c != screen.moreCommand) return;
		AppMidlet midlet = MainScreen.midletOf(screen);
		try {
			midlet.platformRequest(screen.currentUrl);
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
		// Exits whether or not the request succeeded; a failure is only printed.
		midlet.exitMIDlet();
	}
}
