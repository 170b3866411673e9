package cn.renrotro.j2me.code;

import javax.microedition.midlet.MIDlet;

// The MIDlet: the register wrapper runs first, then the game's own start where the wrapper lets the user through
public abstract class AppMidlet extends MIDlet {

	private boolean started = false;
	private boolean exited = false;

	protected void startApp() {
		if (started) return;
		started = true;
		new RegisterScreen().start(this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// A built-in config string; null reads the JAD/manifest value cn_renrotro_data
	public String getHardCode() {
		return null;
	}

	public void exitMIDlet() {
		exited = true;
		destroyApp(true);
		notifyDestroyed();
	}

	// The hand-over: the game starts unless the wrapper has exited
	final void proceed() {
		if (!exited) startMainApp();
	}

	protected abstract void startMainApp();
}
