import javax.microedition.lcdui.Display;

import cn.renrotro.j2me.code.AppMidlet;

public class MainMIDlet extends AppMidlet {

	// vibration setting
	public static boolean vibrationOn = false;
	// 1 while the loading screen draws: the canvas loop skips its frame
	public static int loadingState = 0;

	/**
	 * owner is set first because vibrate looks up the display through it. The frame loop runs on
	 * its own thread.
	 */
	protected void startMainApp() {
		MainCanvas.owner = this;
		MainCanvas canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	// one pulse when vibration is on
	public static void vibrate() {
		if (vibrationOn) {
			Display.getDisplay(MainCanvas.owner).vibrate(100);
		}
	}
}
