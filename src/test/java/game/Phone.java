package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless phone and plays it by keys, as a player does. */
final class Phone
{
	/**
	 * Raw key codes the emulated device maps to game actions. They are not number keys, so setKey
	 * sends them to the Held flags.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static GameWorld world;

	static synchronized GameWorld start() throws Exception
	{
		// Starts an emulator only on first use or after the last midlet has ended, e.g. after the
		// exit test.
		if (world == null || MIDletBridge.getMIDletContext(GameCanvas.display.midlet) == null)
		{
			// Cleared so the wait below sees the new world, not the old one.
			GameWorld.instance = null;
			// Record stores live in memory, so nothing saved outlasts the test JVM.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "game.wwMain" });
			waitFor(() -> GameWorld.instance != null && GameCanvas.display.isShown());
			world = GameWorld.instance;
		}
		return world;
	}

	interface Check { boolean ok(); }

	static void waitFor(Check check) throws Exception
	{
		// Gives up after 10 s, polling every 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end) { throw new AssertionError("timed out"); }
			Thread.sleep(10);
		}
	}

	static DisplayAccess access() { return MIDletBridge.getMIDletAccess(GameCanvas.display.midlet).getDisplayAccess(); }

	/** Runs r on the phone's event thread, between two frames, and waits for it. */
	static void run(Runnable r) throws Exception
	{
		final boolean[] done = { false };
		// done is set in finally so a throwing r still ends the wait. Its exception is not passed
		// on here.
		Display.getDisplay(GameCanvas.display.midlet).callSerially(() -> { try { r.run(); } finally { done[0] = true; } });
		waitFor(() -> done[0]);
	}

	/** A key pressed and released, once the menus take input again. */
	static void press(int key) throws Exception
	{
		// Waits because the menus ignore keys until transitionTime has passed.
		waitFor(() -> GameWorld.transitionTime < System.currentTimeMillis());
		access().keyPressed(key);
		// The empty run lets the event thread handle the press before the release arrives.
		run(() -> { });
		access().keyReleased(key);
		run(() -> { });
	}

	static void hold(int key, int frames) throws Exception
	{
		access().keyPressed(key);
		frames(frames);
		access().keyReleased(key);
		run(() -> { });
	}

	static void frames(int n) throws Exception
	{
		// Counts n frames from now by frameCounter.
		int end = world.frameCounter + n;
		waitFor(() -> world.frameCounter >= end);
	}

	/** The main menu, through the start screens when this world has not shown them yet. */
	static void mainMenu() throws Exception
	{
		start();
		if (world.titleImage == null)
		{
			press(FIRE);
			press(FIRE);
			waitFor(() -> world.screenState == 0);
			press(FIRE);
		}
		// Forces the main menu with item 1 selected, whatever screen the last test left.
		run(() -> { world.setScreen(4); world.menuSelection = 1; });
	}

	/** New game, first vehicle, and the race of the given level index once its intro is over. */
	static void race(int level) throws Exception
	{
		mainMenu();
		press(FIRE);
		// Set after New game, which starts at level 0, so the chosen level survives into the level
		// info screen.
		GameWorld.levelIndex = level;
		press(FIRE);
		press(FIRE);
		waitFor(() -> world.introDone == 1);
	}

	/** The game closed and started again: the statics it saved are cleared, and the canvas gets a new world. */
	static GameWorld restart() throws Exception
	{
		run(() -> {
			GameWorld.continueLevel = GameWorld.levelIndex = 0;
			GameWorld.difficulty = 1;
			GameWorld.soundEnabled = 0;
			GameWorld.drawShadows = 1;
			GameWorld.autoSteer = 0;
			// The statics are reset first, so the new world shows only what it loads from the
			// store.
			GameCanvas.display.world = new GameWorld(GameCanvas.display);
		});
		world = GameCanvas.display.world;
		return world;
	}

	static Sprite player() { return world.actors[GameWorld.playerSlot]; }

	static boolean shows(String text)
	{
		// There are 120 effect slots.
		for (int i = 0; i < 120; i++)
		{
			if (world.effects[i].life != 0 && world.effects[i].text != null && world.effects[i].text.startsWith(text)) { return true; }
		}
		return false;
	}
}
