/*
 * A plain lcdui Form whose constructor only passes the title to Form.
 */
package cn.renrotro.j2me.code;

import javax.microedition.lcdui.Form;

public class MainForm extends Form {

	public MainForm(String title) {
		super(title);
	}
}
