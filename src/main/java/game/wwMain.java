/*
 * Makes the canvas only once, shows it on every start, and on destroy ends the canvas loop before
 * telling the platform that the MIDlet is done.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class wwMain extends MIDlet
{
	static final int MENU_SCREEN = 1, GAME_SCREEN = 2;
	/**
	 * GameCanvas matches this one instance by reference.
	 */
	static final Command MENU_COMMAND = new Command("Menu", Command.BACK, 1);
	GameCanvas canvas;

	protected void startApp()
	{
		if (canvas == null) { canvas = new GameCanvas(this); }
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() { }

	public void destroyApp(boolean unconditional)
	{
		if (canvas != null) { canvas.running = false; }
		notifyDestroyed();
	}
}
