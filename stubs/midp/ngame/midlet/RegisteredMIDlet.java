/*
 * Stand-in for the maker's shared MIDlet base class (not served by any registry):
 * only what DragGame uses, a MIDlet whose startApp hands on to startRegisteredApp().
 */
package ngame.midlet;

import javax.microedition.midlet.MIDlet;

public abstract class RegisteredMIDlet extends MIDlet
{
	protected String appName;

	protected void startApp()
	{
		startRegisteredApp();
	}

	public abstract void startRegisteredApp();
}
