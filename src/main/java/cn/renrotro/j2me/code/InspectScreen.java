/*
 * Loads the record named by the INSPECT key on init, pauses if it has expired, and lets subclasses
 * pass it to Inspector.
 */
package cn.renrotro.j2me.code;

public abstract class InspectScreen extends MainScreen {

	private Record record = null;

	@Override
	protected void initScreen() {
		super.initScreen();
		this.record = Record.create(this.localize("INSPECT"), midlet);
		if( this.record.isExpired() ){
			this.pause();
		}
	}

	protected final void registerRecord() {
		Inspector.get(this.localize("INSPECT")).setRecord(this.record);
	}
}
