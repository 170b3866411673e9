/*
 * Forwards every command event, with its source displayable, to the AppBase given at construction.
 */
package cn.renrotro.j2me.code;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// Hands a screen's commands to its onCommand
public class CommandAdapter implements CommandListener {

	private AppBase screen;

	CommandAdapter(AppBase screen, CommandListener next) {
		this.screen = screen;
	}

	/**
	 * Called by the platform; c and d are passed on unchanged.
	 */
	public void commandAction(Command c, Displayable d) {
		screen.onCommand(c, d);
	}
}
