/*
 * Main screen that shows one form with an exit command, built from the localized
 * Base.Form.Main.Context text. Link markup in the text becomes hyperlink string items whose
 * default command is handled by a LinkListener, and the exit command closes the app through the
 * base class.
 */
package cn.renrotro.j2me.code;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class MainScreen extends AppBase {

	private Command exitCommand = new Command( localize("Base.Command.Exit.Label"), Command.EXIT, 0 );
	Command moreCommand = null;
	private MainForm mainForm = null;
	String currentUrl = null;
	StringItem linkItem = null;
	protected MIDlet midlet;

	protected void onCommand( Command c, Displayable d ) {
		if( c == this.exitCommand )	this.exitApp();
	}

	public String getName() {
		return "Main";
	}
	
	protected void initScreen() {
		this.mainForm = new MainForm( localize("Base.Form.Main.Title") );
		this.mainForm.addCommand( this.exitCommand );
		if( this.isSkipped() ){
			this.midlet = (MIDlet) this.getMidlet();
		}
		this.setListener( this.mainForm );
		this.buildForm();
	}

	// Appends the main text, turning each {link src:...}...{/link} into a link item
	private void buildForm() {
		// Example: for A{link src:u}B{/link}C the form gets the string A, a hyperlink item reading
		// Waplink:u, then the string C; the text between the opening tag and {/link} is not
		// appended.
		final String text= this.localize("Base.Form.Main.Context");
		int main_location= text.indexOf(LinkItem.linkOpenTag);
		if(main_location > -1){
			int last_link_src = -1;
	        int last_intro_src = -1;
	        int last_close_location = -1;

			int location=0;
			boolean first = true;

			// The condition always holds; the loop ends only through the return once no further
			// opening tag follows location.
			while ( main_location>= -1) {
	                main_location= text.indexOf(LinkItem.linkOpenTag, location);
	                if(main_location==-1)return;
	                if (first ) {
	                	this.mainForm.append(text.substring(0, main_location));
	                	first = false;
	                }

	                int location2;

	                // Each of the three search positions advances from its own previous match, so
	                // the nth opening tag is paired with the nth src tag and the nth closing tag.
	                last_link_src = text.indexOf(LinkItem.linkSrcOpenTag, last_link_src+ 1);
	                location2 = text.indexOf("}", last_link_src+ 1);
	                currentUrl = text.substring(last_link_src+ LinkItem.linkSrcOpenTag.length(), location2);
	                last_intro_src = text.indexOf(
	                		StrUtil.replace(LinkItem.linkSrcTemplate, "{0}", currentUrl),
	                		last_intro_src+ 1);
	                last_close_location = text.indexOf(LinkItem.linkCloseTag, last_close_location+ 1);

	                // A fresh command and item are made for each link; the fields keep only the
	                // last ones.
	                moreCommand = new Command("More Games",Command.OK, 2);
					linkItem = new StringItem("", "Waplink:"+currentUrl, StringItem.HYPERLINK);

					linkItem.setItemCommandListener(new LinkListener(this));
					linkItem.setDefaultCommand(moreCommand);
	                this.mainForm.append(linkItem);
	                // Moving one past the current tag makes the next search find the following
	                // link.
	                location= main_location+ 1;

	                if(text.indexOf(LinkItem.linkOpenTag, location) != -1)
					     this.mainForm.append(text.substring(last_close_location+ LinkItem.linkCloseTag.length(),
		                            text.indexOf(LinkItem.linkOpenTag, location)));
	                else this.mainForm.append(text.substring(last_close_location+ LinkItem.linkCloseTag.length()));
			}
		} else {
			this.mainForm.append(text);
		}
	}

	public void show() {
		this.resume();
		this.getDisplay().setCurrent( this.getScreen() );
	}

	public Displayable getScreen() {
		return this.mainForm;
	}

	public boolean isSkipped() {
		return false;
	}

	static AppMidlet midletOf( MainScreen base ){
		return base.getMidlet();
	}
}
