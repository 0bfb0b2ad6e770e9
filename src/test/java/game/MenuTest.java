/*
 * Drives the menus of the running MIDlet through Phone key presses and checks the screenState and
 * menuSelection that the world reaches after each press. Each test begins at the main menu with
 * item 1 selected. The options and high scores are checked again after Phone.restart, which clears
 * the saved statics, so the values must come from the record store.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	GameWorld world;

	@Before
	public void mainMenu() throws Exception
	{
		Phone.mainMenu();
		world = Phone.world;
	}

	@Test
	public void startGoesFromSplashThroughCreditsAndLoadingToTheMainMenu() throws Exception
	{
		Phone.run(() -> world.setScreen(13));
		Phone.press(Phone.FIRE);
		assertEquals(12, world.screenState);
		Phone.press(Phone.FIRE);
		// Loading ends on its own, so the test polls until screenState is 0 before pressing again;
		// by then the map tiles and title image are set.
		Phone.waitFor(() -> world.screenState == 0);
		assertNotNull(world.mapTiles);
		assertNotNull(world.titleImage);
		Phone.press(Phone.FIRE);
		assertEquals(4, world.screenState);
	}

	@Test
	public void mainMenuWrapsOverSixItemsAndFivePicks() throws Exception
	{
		// From item 1, UP wraps to 6, RIGHT wraps on to 1, LEFT goes back to 6, and three DOWNs
		// reach 3, which key 5 opens as screen 8.
		Phone.press(Phone.UP);
		assertEquals(6, world.menuSelection);
		Phone.press(Phone.RIGHT);
		assertEquals(1, world.menuSelection);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(3, world.menuSelection);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(8, world.screenState);
	}

	@Test
	public void helpShowsTwoPagesThenTheMainMenu() throws Exception
	{
		Phone.run(() -> world.menuSelection = 3);
		Phone.press(Phone.FIRE);
		assertEquals(8, world.screenState);
		Phone.press(Phone.FIRE);
		assertEquals(17, world.screenState);
		Phone.press(Phone.FIRE);
		assertEquals(4, world.screenState);
	}

	@Test
	public void optionsAreChangedAndBackKeepsThemAfterARestart() throws Exception
	{
		Phone.run(() -> { world.menuSelection = 4; GameWorld.difficulty = 3; GameWorld.levelIndex = 5;
			GameWorld.soundEnabled = 0; GameWorld.drawShadows = 1; GameWorld.autoSteer = 0; });
		Phone.press(Phone.FIRE);
		assertEquals(15, world.screenState);
		// The FIRE after these three UPs changes difficulty, from 3 round to 1, and also puts
		// levelIndex back to 0.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(1, GameWorld.difficulty);
		assertEquals(0, GameWorld.levelIndex);
		Phone.press(Phone.FIRE);
		assertEquals(2, GameWorld.difficulty);
		// Items 2 to 4 are toggled in turn: sound 0 to 1, shadows 1 to 0 and auto steer 0 to 1.
		// One more DOWN reaches the item that returns to the main menu.
		for (int item = 2; item <= 4; item++)
		{
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
		}
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(4, world.screenState);

		Phone.restart();
		assertEquals(2, GameWorld.difficulty);
		assertEquals(1, GameWorld.soundEnabled);
		assertEquals(0, GameWorld.drawShadows);
		assertEquals(1, GameWorld.autoSteer);
		// Sound goes back off in the shared statics, so later tests play no tones.
		GameWorld.soundEnabled = 0;
	}

	@Test
	public void highScoresShowTheBestOfEachDifficultyKeptBetweenRuns() throws Exception
	{
		Phone.run(() -> { world.bestScore1 = 100; world.bestScore2 = 200; world.bestScore3 = 300; world.flushState(); });
		world = Phone.restart();
		Phone.mainMenu();
		assertEquals(100, world.bestScore1);
		assertEquals(200, world.bestScore2);
		assertEquals(300, world.bestScore3);
		Phone.run(() -> world.menuSelection = 5);
		Phone.press(Phone.FIRE);
		assertEquals(9, world.screenState);
		Phone.press(Phone.FIRE);
		assertEquals(4, world.screenState);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		wwMain midlet = GameCanvas.display.midlet;
		// UP from item 1 wraps to 6, the exit item.
		Phone.press(Phone.UP);
		Phone.waitFor(() -> GameWorld.transitionTime < System.currentTimeMillis());
		// A bare key press is used, because Phone.press would go on to queue work on the display
		// of the MIDlet that this press ends. Once the MIDlet's context is gone, Phone.start
		// launches a new MIDlet for the next test.
		Phone.access().keyPressed(Phone.FIRE);
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void stateManagerLoadsWhatFlushAndResetWrote() throws Exception
	{
		Phone.run(() -> {
			world.bestScore1 = 11; world.bestScore2 = 22; world.bestScore3 = 33;
			GameWorld.difficulty = 3; GameWorld.soundEnabled = 1; GameWorld.drawShadows = 0; GameWorld.autoSteer = 1;
			GameWorld.levelIndex = 7;
			world.stateManager.reset();
			world.bestScore1 = world.bestScore2 = world.bestScore3 = 0;
			GameWorld.continueLevel = GameWorld.levelIndex = 0;
			GameWorld.difficulty = 1; GameWorld.soundEnabled = 0; GameWorld.drawShadows = 1; GameWorld.autoSteer = 0;
			world.stateManager.load();
			// reset saved 7 as continueLevel, load read it back, and start copied it into
			// levelIndex.
			world.stateManager.start();
		});
		assertEquals(11, world.bestScore1);
		assertEquals(22, world.bestScore2);
		assertEquals(33, world.bestScore3);
		assertEquals(7, GameWorld.continueLevel);
		assertEquals(7, GameWorld.levelIndex);
		assertEquals(3, GameWorld.difficulty);
		assertEquals(1, GameWorld.soundEnabled);
		assertEquals(0, GameWorld.drawShadows);
		assertEquals(1, GameWorld.autoSteer);
		// Stores sound off again, so no later restart loads it as on.
		Phone.run(() -> { GameWorld.soundEnabled = 0; world.flushState(); });
	}
}
