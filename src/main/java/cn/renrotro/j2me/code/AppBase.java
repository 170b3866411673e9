/*
 * Base for a screen of the app. start binds it to the MIDlet, loads configuration, builds the
 * screen through the subclass and pushes it onto Navigator, while pause and resume toggle the flag
 * that render reports. getDisplay and getAppProperty2 read through the stored MIDlet, so start
 * must run before them.
 */
package cn.renrotro.j2me.code;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class AppBase implements Localizable, Exitable, Lifecycle {

	private Display display = null;
	private AppMidlet game = null;
	private boolean running = true;
	Navigator handler = null;

	protected abstract void onCommand( Command c, Displayable d );
	protected abstract void initScreen();
	public abstract void show();
	
	private void loadConfig() {
		// A hard code supplied by the MIDlet wins; otherwise the cn_renrotro_data application
		// property is decoded.
		String hardCode = (game.getHardCode() == null) ? this.getAppProperty2("cn_renrotro_data") : game.getHardCode();
		ResourceManager.getInstance().loadSettings( ConfigDecoder.decode(hardCode) );
		ResourceManager.setOverride("MIDlet-Name", this.getAppProperty2("MIDlet-Name"));
	}
	
	public final void start( AppMidlet handler ) {
		game = handler;
		try {
			loadConfig();
			initScreen();
		} catch (Exception e) { this.exitApp(); return; }
		Navigator.push(this);
	}

	public abstract Displayable getScreen();

	public final Display getDisplay() {
		if (display == null)
			display = Display.getDisplay((MIDlet) getMidlet());
		return display;
	}
	
	public final String getAppProperty2( String key ) {
		return ((MIDlet)getMidlet()).getAppProperty( key );
	} 

	protected AppMidlet getMidlet() {
		return game;
	}
	
	protected final void exitApp() {
		Navigator.clearHistory();
		getMidlet().exitMIDlet();
	}

	public final boolean render() {
		return running;
	}

	public final void resume() {
		running = true;
	}

	public final void pause() {
		running = false;
	}

	protected final void setListener( Displayable d ) {
		d.setCommandListener( new CommandAdapter(this, null) );
	}

	public final String localize( String key ) {
		return Localizer.localize( this, key );
	}
	
	public final String localizeRaw( String key ) {
		return Localizer.localize( this, key );
	}

}
