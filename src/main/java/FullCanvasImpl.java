/*
 * Forwards painting, command changes and key presses from a full-screen Nokia canvas to the
 * current UICanvas, and does nothing while none is assigned.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class FullCanvasImpl extends FullCanvas
{

	UICanvas currUI=null;
	public void paint(Graphics g){
		if (currUI!=null) currUI.paint(g);
	}
	/**
	 * Commands are never passed to the superclass; they go only to currUI and are dropped if it is
	 * null.
	 */
	public void addCommand(Command cmd){
		if (currUI!=null) currUI.addCommand(cmd);
	}
	public void removeCommand(Command cmd){
		if (currUI!=null) currUI.removeCommand(cmd);
	}
	public void setCommandListener(CommandListener l){
		if (currUI!=null) currUI.setCommandListener(l);
	}
	
	protected void keyPressed(int keyCode){
		if (currUI!=null) currUI.keyPressed(keyCode);
	}
	
}
