package cn.renrotro.j2me.code;

import java.util.Vector;

// The history of the wrapper's screens
public class Navigator {

	static long remaining = 0; // trial time left
	private static Vector history = new Vector();

	static void push(AppBase screen) {
		history.addElement(screen);
		screen.show();
	}

	static void clearHistory() {
		history.removeAllElements();
	}
}
