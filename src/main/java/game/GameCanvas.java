/*
 * Runs the game's frame loop on its own thread and turns key and command events into GameWorld's
 * static input flags. The constructor registers itself as the static display, builds the world and
 * only then starts the thread. Each loop calls updateTransition, then repaints and waits for
 * paint. paint keeps its Graphics in a static field, so the static draw helpers work while
 * world.paintFrame runs.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	static GameCanvas display;
	static boolean commandAdded = false;
	/**
	 * Read once, when the class loads, from the default font.
	 */
	static int lineHeight = Font.getDefaultFont().getHeight();
	/**
	 * Holds the Graphics most recently passed to paint; it is null before the first paint.
	 */
	static Graphics graphics;

	wwMain midlet;
	GameWorld world;
	boolean running = true;

	GameCanvas(wwMain _midlet)
	{
		midlet = _midlet;
		display = this;
		setCommandListener(this);
		world = new GameWorld(this);
		// The thread starts last, so run always finds world set.
		new Thread(this).start();
	}

	final int viewWidth() { return getWidth(); }
	final int viewHeight() { return getHeight(); }

	public void run()
	{
		while (running)
		{
			world.updateTransition();
			repaint();
			// serviceRepaints blocks until paint returns, so each loop draws one frame before the
			// 50 ms sleep; the loop runs at most about 20 times a second.
			serviceRepaints();
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
	}

	public void paint(Graphics g)
	{
		graphics = g;
		world.paintFrame(g);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == wwMain.MENU_COMMAND) { GameWorld.menuKeyPressed = true; }
	}

	/**
	 * tick runs right after the flag is set, so the world sees the new key before the next frame.
	 */
	protected void keyPressed(int keyCode) { setKey(keyCode, true); world.tick(); }

	protected void keyReleased(int keyCode) { setKey(keyCode, false); }

	// Number keys come first, since most phones also give them a game action.
	final void setKey(int keyCode, boolean down)
	{
		switch (keyCode)
		{
		case KEY_NUM2: GameWorld.upPressed = down; return;
		case KEY_NUM4: GameWorld.leftPressed = down; return;
		case KEY_NUM6: GameWorld.rightPressed = down; return;
		case KEY_NUM8: GameWorld.downPressed = down; return;
		case KEY_NUM5: GameWorld.firePressed = down; return;
		}
		// Game actions set a held flag and the opposite released flag: pressing UP gives upHeld
		// true and upReleased false, and releasing it gives the reverse. FIRE has no released
		// flag.
		switch (getGameAction(keyCode))
		{
		case UP: GameWorld.upHeld = down; GameWorld.upReleased = !down; break;
		case DOWN: GameWorld.downHeld = down; GameWorld.downReleased = !down; break;
		case LEFT: GameWorld.leftHeld = down; GameWorld.leftReleased = !down; break;
		case RIGHT: GameWorld.rightHeld = down; GameWorld.rightReleased = !down; break;
		case FIRE: GameWorld.fireHeld = down; break;
		}
	}

	static void drawText(String text, int x, int y, int color, int shadowColor, int anchor)
	{
		// The shadow is drawn first, one pixel right and down, so the text covers it.
		graphics.setColor(shadowColor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	static void drawText(String text, int x, int y, int color, int shadowColor)
	{
		drawText(text, x, y, color, shadowColor, Graphics.TOP | Graphics.LEFT);
	}

	static void drawText(String text, int y, int color, int shadowColor)
	{
		drawText(text, GameWorld.centerX, y, color, shadowColor, Graphics.TOP | Graphics.HCENTER);
	}

	static void fillRect(int x, int y, int w, int h, int color)
	{
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	static void drawBar(int x, int y, int w, int h, int value, int max, int color)
	{
		// The width is scaled by value over max: 40 wide with 3 of 4 fills 30.
		fillRect(x, y, w * value / max, h, color);
	}

	static void drawMenuItem(String text, int x, int y, int shadowColor, int selectedColor, int color, boolean selected)
	{
		drawText(text, x, y, selected ? selectedColor : color, shadowColor);
	}
}
