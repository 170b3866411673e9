/*
 * Offers a single OK command that starts SMS or WAP registration depending on the METHOD setting,
 * or exits for any other value. As the registration callback, it lets the MIDlet proceed on
 * success. In waitAndProceed it either registers the record, waits and pauses, or waits and exits
 * when KEEPLOCK is true.
 */
package cn.renrotro.j2me.code;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class RegisterScreen extends InspectScreen implements RegCallback {

	protected Command singleCommand = null;
	
	protected void initScreen() {
		super.initScreen();
		this.singleCommand = new Command(
				this.localizeRaw("Base.Command.Single.Label"),
				Command.OK,
				Integer.parseInt(this.localizeRaw("Base.Command.Single.Priority")));
		this.getScreen().addCommand( this.singleCommand );
	}

	protected void onCommand( Command c, Displayable d ) {
		super.onCommand( c, d );
		if(c == this.singleCommand) {
			if(this.localize("METHOD").equals("sms")){
				new SmsRegister().start( this );
			} else if(this.localize("METHOD").equals("wap")){
				new WapRegister().start( this.getMidlet() );
			} else {
				this.exitApp();
			}
		}
	}
	
	public String getName() {
		return "Reg";
	}

	public void show() {
		// When render returns true, the screen is never shown and the MIDlet proceeds at once.
		if(! this.render() ) {
			super.show();
		} else {
			this.getMidlet().proceed();
		}
	}

	public void waitAndProceed( RegResult result ) {
		boolean skipRecord = this.localize("KEEPLOCK").toLowerCase().equals("true");
		if(! skipRecord) this.registerRecord();
		try {
			// WAITSECOND is given in seconds, so "3" sleeps 3000 ms; an interrupt just ends the
			// wait early.
			Thread.sleep( Integer.parseInt( this.localize("WAITSECOND") ) * 1000 );
		} catch (InterruptedException e) {
		}
		if(! skipRecord) this.pause();
		if( skipRecord ) {
			this.exitApp();
		}
	}

	public void onSuccess( RegResult result ) {
		this.getMidlet().proceed();
	}

	public void onFailure( RegResult result ) {
	}
}
