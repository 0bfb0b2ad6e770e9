/*
 * Plays races through the running MIDlet. Each test reaches a race with Phone, sets sprite and
 * GameWorld fields on the event thread with Phone.run, and then either holds keys for some frames
 * or calls the world's collision, waypoint and level methods itself. at gives the box those
 * methods take, and drive runs one waypoint sequence. All tests share one emulator and GameWorld's
 * statics, so several tests set difficulty, auto steer, shadows or sound back when they end.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Races on level3.MAP (level 1): start (180,70) facing right, waypoints 0 (196,22) upright, 1 (276,162) and 2 (16,162) flat. */
public class RaceTest
{
	GameWorld world;

	/**
	 * The box has its top-left at (x,y) and is 20 wide and 16 high: at(180,70) covers x 180 to 199
	 * and y 70 to 85.
	 */
	static Bounds at(int x, int y)
	{
		Bounds bounds = new Bounds();
		bounds.left = x;
		bounds.top = y;
		bounds.width = 20;
		bounds.height = 16;
		return bounds;
	}

	void race(int level) throws Exception
	{
		// Cleared before the race so the arrow keys steer directly; some tests switch it on
		// themselves.
		GameWorld.autoSteer = 0;
		Phone.race(level);
		world = Phone.world;
	}

	@Test
	public void newGamePicksAVehicleShowsLevelInfoAndStartsLevelOne() throws Exception
	{
		Phone.mainMenu();
		world = Phone.world;
		// With New game selected, FIRE opens vehicle select (16). DOWN and FIRE take vehicle 1 to
		// level info (5), and one more FIRE starts level 0 on a 38-wide map with a player of kind
		// 1.
		Phone.press(Phone.FIRE);
		assertEquals(16, world.screenState);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(5, world.screenState);
		assertEquals(1, world.selectedVehicle);
		Phone.press(Phone.FIRE);
		assertEquals(wwMain.GAME_SCREEN, world.nextScreen);
		assertEquals(0, GameWorld.levelIndex);
		assertEquals(38, GameWorld.mapWidth);
		assertEquals(1, Phone.player().kind);
		assertEquals(180, Phone.player().posX);
		assertEquals(70, Phone.player().posY);
		assertEquals(4, Phone.player().facing);
	}

	@Test
	public void keysDriveForwardReverseAndTurnAndWallsBlock() throws Exception
	{
		race(0);
		Sprite player = Phone.player();
		// Both key paths of setKey are covered: UP and RIGHT arrive as game actions, and keys 8
		// and 4 as number keys.
		Phone.hold(Phone.UP, 6);
		assertTrue(player.posX > 190);
		Phone.hold(Canvas.KEY_NUM8, 12);
		assertTrue(player.velX < 0);
		int facing = player.facing;
		Phone.hold(Phone.RIGHT, 2);
		assertTrue(player.facing > facing);
		facing = player.facing;
		Phone.hold(Canvas.KEY_NUM4, 2);
		assertTrue(player.facing < facing);

		Phone.run(() -> { GameWorld.autoSteer = 1; player.facing = 4; player.velX = player.velY = 0; player.turnSpeed = 0; });
		Phone.hold(Phone.DOWN, 6);
		// With auto steer on, holding DOWN for 6 frames turns the car from facing 4 and leaves it
		// at 8.
		assertEquals(8, player.facing);

		Phone.run(() -> { GameWorld.autoSteer = 0; player.posY = 40; player.facing = 0; player.velX = 0; player.velY = -8; player.turnSpeed = 0; });
		// The car starts at y 40 moving up at 8 a frame. After four frames it must be at y 36 or
		// below, and it must have lost its upward speed or started to spin.
		Phone.hold(Phone.UP, 4);
		assertTrue(player.posY >= 36);
		assertTrue(player.velY >= 0 || player.turnSpeed != 0);

		int[] moved = new int[2];
		Phone.run(() -> {
			player.posX = 180; player.posY = 70; player.velX = player.velY = 0; player.facing = 4; player.turnSpeed = 14; player.altitude = 0; player.verticalVel = 4;
			// One direct moveActor call with turnSpeed 14 and verticalVel 4 moves facing from 4 to
			// 6 and altitude from 0 to 4.
			world.moveActor(GameWorld.playerSlot);
			moved[0] = player.facing; moved[1] = player.altitude;
		});
		assertEquals("spin turns once a frame", 6, moved[0]);
		assertEquals("a hop rises once a frame", 4, moved[1]);

		Image screen = Image.createImage(176, 208);
		int[] pixels = new int[30 * 30];
		Phone.run(() -> {
			for (Sprite other : world.actors) { if (other != player) { other.posY = player.posY + 150; } }
			// The other actors go 150 pixels below the player, and the camera puts the player 10
			// pixels from the left and 100 from the top.
			world.cameraX = player.posX - 10; world.cameraY = player.posY - 100; world.drawActors(screen.getGraphics());
		});
		// A new mutable image is all white (-1), so any other pixel in the 30 by 30 square at
		// (0,75) means part of the car was drawn there.
		screen.getRGB(pixels, 0, 30, 0, 75, 30, 30);
		assertTrue("a car by the left edge is drawn", java.util.Arrays.stream(pixels).anyMatch(p -> p != -1));
	}

	@Test
	public void autoSteerTurnsACarFacingNineRoundToZeroOnForward() throws Exception
	{
		race(0);
		Sprite player = Phone.player();
		Phone.run(() -> { GameWorld.autoSteer = 1; player.facing = 9; player.velX = player.velY = 0; player.turnSpeed = 0; });
		Phone.hold(Phone.UP, 10);
		GameWorld.autoSteer = 0;
		assertEquals(0, player.facing);
	}

	/** Passes the waypoints at the given spots from waypoint 0 on; gives the waypoint reached, the lap and whether "wrong way" showed. */
	String drive(int raceDirection, int... spots) throws Exception
	{
		String[] result = new String[1];
		Phone.run(() -> {
			Phone.player().posX = 150;
			world.lapsNeeded = 9;
			world.raceDirection = raceDirection;
			world.waypointIndex = 0;
			int lap = world.currentLap;
			// Clearing all 120 effects lets Phone.shows see only the messages this drive raises.
			for (int i = 0; i < 120; i++) { world.effects[i].life = 0; }
			for (int i = 0; i < spots.length; i += 2) { world.checkWaypoint(at(spots[i], spots[i + 1]), GameWorld.playerSlot); }
			result[0] = world.waypointIndex + " " + (world.currentLap - lap) + " " + Phone.shows("wrong way");
		});
		return result[0];
	}

	@Test
	public void waypointsCountALapOnlyInTheOrderOfTheRaceDirection() throws Exception
	{
		race(0);
		// Forward from waypoint 0, a spot near waypoint 2 moves the index to 2 with "wrong way"
		// shown and no lap counted. Spots near 1, 2 and 0 in turn end at index 0 with one lap.
		// Backward, reaching waypoint 1 first is the wrong way, and 2, 1, 0 count the lap.
		assertEquals("2 0 true", drive(1, 60, 165));
		assertEquals("0 1 false", drive(1, 320, 165, 60, 165, 190, 60));
		assertEquals("1 0 true", drive(-1, 320, 165));
		assertEquals("0 1 false", drive(-1, 60, 165, 320, 165, 190, 60));
	}

	@Test
	public void aConeGateScoresOnceALapUntilAPostIsKnockedOver() throws Exception
	{
		race(0);
		int[] score = new int[5];
		Phone.run(() -> {
			world.currentLap = 1;
			world.lastConeHit = 0;
			GameWorld.levelScore = 0;
			// at(270,60) lies in a cone gate: the first check adds 20 and shows "gate +20".
			world.checkConeCollision(at(270, 60), GameWorld.playerSlot);
			score[0] = GameWorld.levelScore;
			world.checkConeCollision(at(320, 205), GameWorld.playerSlot);
			world.checkConeCollision(at(270, 60), GameWorld.playerSlot);
			score[1] = GameWorld.levelScore;
			// The three checks on lap 1 total 40, and the same gate on lap 2 brings the score to
			// 60.
			world.currentLap = 2;
			world.checkConeCollision(at(270, 60), GameWorld.playerSlot);
			score[2] = GameWorld.levelScore;
		});
		assertEquals(20, score[0]);
		assertTrue(Phone.shows(TextTable.get(93) + " +20"));
		assertEquals("once a lap", 40, score[1]);
		assertEquals("again the next lap", 60, score[2]);

		Sprite post = null;
		for (int i = 0; i < 120; i++)
		{
			// The last live effect of kind 3 with link 1 is taken as the post to knock.
			if (world.effects[i].kind == 3 && world.effects[i].link == 1 && world.effects[i].life != 0) { post = world.effects[i]; }
		}
		Sprite knocked = post;
		int postY = post.posY;
		Phone.run(() -> { Sprite player = Phone.player(); player.posX = knocked.posX; player.posY = knocked.posY + 4; });
		Phone.frames(4);
		Phone.run(() -> {
			world.currentLap = 3;
			world.lastConeHit = 0;
			score[3] = GameWorld.levelScore;
			world.checkConeCollision(at(270, 60), GameWorld.playerSlot);
			score[4] = GameWorld.levelScore;
		});
		// The post counts as knocked if it rose, moved or gained speed; after that, the gate adds
		// nothing on lap 3.
		assertTrue(knocked.altitude > 0 || knocked.posY != postY || knocked.velX != 0 || knocked.velY != 0);
		assertEquals("a knocked gate scores no more", score[3], score[4]);
	}

	@Test
	public void turningAtSpeedScoresASlide() throws Exception
	{
		race(0);
		Sprite player = Phone.player();
		// Moving right at 10 a frame and turning right for 5 frames is enough to raise a "slide +"
		// message.
		Phone.run(() -> { player.posX = 120; player.posY = 70; player.facing = 4; player.velX = 10; player.velY = 0; player.turnSpeed = 0; });
		Phone.hold(Phone.RIGHT, 5);
		Phone.frames(2);
		assertTrue(Phone.shows("slide +"));
	}

	@Test
	public void surfacesSetGripScoreDustAndWallsAndTheMapEdgeBlock() throws Exception
	{
		race(0);
		Sprite player = Phone.player();
		int[] grip = new int[12];
		Phone.run(() -> {
			GameWorld.weather = 3;
			player.velX = player.velY = 0;
			player.turnSpeed = 0;
			grip[0] = world.checkTileCollision(at(180, 70), GameWorld.playerSlot, 0, 0);
			// In weather 3, friction on this spot and at (225,205) rises with frameCounter % 3, so
			// subtracting that leaves 1 and 4. The other two spots give 1 and 2 outright.
			grip[1] = player.friction - world.frameCounter % 3;
			world.checkTileCollision(at(125, 205), GameWorld.playerSlot, 0, 0);
			grip[2] = player.friction;
			world.checkTileCollision(at(225, 205), GameWorld.playerSlot, 0, 0);
			grip[3] = player.friction - world.frameCounter % 3;
			world.checkTileCollision(at(295, 145), GameWorld.playerSlot, 0, 0);
			grip[4] = player.friction;
			// A solid spot returns something other than -1, and boxes starting at x -5 or x 385
			// both return 40.
			grip[5] = world.checkTileCollision(at(150, 150), GameWorld.playerSlot, 0, 0);
			grip[6] = world.checkTileCollision(at(-5, 70), GameWorld.playerSlot, 0, 0);
			grip[7] = world.checkTileCollision(at(385, 70), GameWorld.playerSlot, 0, 0);
			GameWorld.weather = 0;

			player.stepDir = 1;
			world.surfaceFrames = 0;
			GameWorld.levelScore = 0;
			// With stepDir 1, 81 checks on the road raise levelScore to 30 and show "dust +30"; a
			// check on the plain spot then puts surfaceFrames back to 0.
			for (int i = 0; i < 81; i++) { world.checkTileCollision(at(180, 70), GameWorld.playerSlot, 0, 0); }
			grip[8] = GameWorld.levelScore;
			world.checkTileCollision(at(295, 145), GameWorld.playerSlot, 0, 0);
			grip[9] = world.surfaceFrames;
		});
		assertEquals("road is open", -1, grip[0]);
		assertEquals("scoring surface keeps the weather's grip", 1, grip[1]);
		assertEquals("slippery", 1, grip[2]);
		assertEquals("heavy", 4, grip[3]);
		assertEquals("plain", 2, grip[4]);
		assertNotEquals("solid", -1, grip[5]);
		assertEquals("map edge", 40, grip[6]);
		assertEquals("map edge", 40, grip[7]);
		assertEquals("surface bonus", 30, grip[8]);
		assertTrue(Phone.shows(TextTable.get(92) + " +30"));
		assertEquals("leaving the surface", 0, grip[9]);
	}

	@Test
	public void theLastLapWonShowsTheNextLevelAndALostLevelIsRacedAgain() throws Exception
	{
		race(0);
		// Starting at waypoint 2 with 400 points, reaching waypoint 0 ends the level on screen 11
		// with levelIndex 1.
		Phone.run(() -> { world.waypointIndex = 2; GameWorld.levelScore = 400; world.checkWaypoint(at(190, 60), GameWorld.playerSlot); });
		assertEquals(11, world.screenState);
		assertEquals(1, GameWorld.levelIndex);
		Phone.press(Phone.FIRE);
		// FIRE leads to level info (5) and saves 1 as continueLevel; the next FIRE starts level 1,
		// which needs 2 laps.
		assertEquals(5, world.screenState);
		assertEquals(1, GameWorld.continueLevel);
		Phone.press(Phone.FIRE);
		assertEquals(wwMain.GAME_SCREEN, world.nextScreen);
		assertEquals(2, world.lapsNeeded);
		Phone.waitFor(() -> world.introDone == 1);

		// With levelTimer at 1 and no score, time runs out: levelIndex stays 1, and two FIREs race
		// level 1 again.
		Phone.run(() -> { GameWorld.levelTimer = 1; GameWorld.levelScore = 0; });
		Phone.waitFor(() -> world.screenState == 11);
		assertEquals(1, GameWorld.levelIndex);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(wwMain.GAME_SCREEN, world.nextScreen);
		assertEquals(1, GameWorld.levelIndex);
	}

	@Test
	public void finishLevelAdvancesOnlyWithTheFirstTargetAndTimeLeft() throws Exception
	{
		race(0);
		int[] level = new int[3];
		Phone.run(() -> {
			GameWorld.scoreTarget1 = 250;
			// With a target of 250 and levelTimer 50, a score of 200 advances and 199 doesn't, so
			// the time bonus here is exactly 50. With no time left, even 900 stays on level 0.
			GameWorld.levelIndex = 0; GameWorld.levelScore = 200; GameWorld.levelTimer = 50;
			world.finishLevel();
			level[0] = GameWorld.levelIndex;
			GameWorld.levelIndex = 0; GameWorld.levelScore = 199; GameWorld.levelTimer = 50;
			world.finishLevel();
			level[1] = GameWorld.levelIndex;
			GameWorld.levelIndex = 0; GameWorld.levelScore = 900; GameWorld.levelTimer = 0;
			world.finishLevel();
			level[2] = GameWorld.levelIndex;
		});
		assertEquals("score and time bonus reach the target", 1, level[0]);
		assertEquals("short of the target", 0, level[1]);
		assertEquals("time up", 0, level[2]);
	}

	@Test
	public void setupLevelGivesTimePerDifficultyAndWeather() throws Exception
	{
		Phone.mainMenu();
		world = Phone.world;
		int[] got = new int[6];
		Phone.run(() -> {
			// levelIndex 3 gets 690 on easy with weather 1, and 120 less on hard. levelIndex 9 on
			// normal gets 1140, weather 3 and a first target of 900.
			GameWorld.levelIndex = 3; GameWorld.difficulty = 1;
			world.setupLevel();
			got[0] = GameWorld.levelTimer; got[1] = GameWorld.weather;
			GameWorld.difficulty = 3;
			world.setupLevel();
			got[2] = GameWorld.levelTimer;
			GameWorld.levelIndex = 9; GameWorld.difficulty = 2;
			world.setupLevel();
			got[3] = GameWorld.levelTimer; got[4] = GameWorld.weather; got[5] = GameWorld.scoreTarget1;
			GameWorld.difficulty = 1;
		});
		assertEquals("630 a lap, snow +60", 690, got[0]);
		assertEquals(1, got[1]);
		assertEquals("hard: -120", 570, got[2]);
		assertEquals("2 laps of 600, rain +30, normal -60", 1140, got[3]);
		assertEquals(3, got[4]);
		assertEquals(900, got[5]);
	}

	@Test
	public void afterTheLastLevelTheBestScoreIsKeptAndTheMainMenuShown() throws Exception
	{
		race(21);
		// On difficulty 2 the score goes to bestScore2. Finishing index 21 moves to 22, and two
		// FIREs pass screen 2 to the main menu, with continueLevel back at 0.
		Phone.run(() -> { GameWorld.difficulty = 2; world.bestScore2 = 0; GameWorld.totalScore = 0; GameWorld.levelScore = 5000; world.finishLevel(); });
		assertEquals(22, GameWorld.levelIndex);
		Phone.press(Phone.FIRE);
		assertEquals(2, world.screenState);
		Phone.press(Phone.FIRE);
		assertEquals(4, world.screenState);
		assertTrue(world.bestScore2 >= 5000);
		assertEquals(0, GameWorld.continueLevel);
		GameWorld.difficulty = 1;
	}

	@Test
	public void theMenuKeyPausesAndThePauseMenuResumesTogglesAndQuits() throws Exception
	{
		race(0);
		// The command only sets GameWorld.menuKeyPressed through GameCanvas.commandAction; the
		// world then opens screen 1 with nextScreen set to MENU_SCREEN.
		Phone.access().commandAction(wwMain.MENU_COMMAND, GameCanvas.display);
		Phone.waitFor(() -> world.screenState == 1);
		assertEquals(wwMain.MENU_SCREEN, world.nextScreen);
		Phone.press(Phone.FIRE);
		assertEquals(wwMain.GAME_SCREEN, world.nextScreen);
		Phone.access().commandAction(wwMain.MENU_COMMAND, GameCanvas.display);
		Phone.waitFor(() -> world.screenState == 1);
		int shadows = GameWorld.drawShadows;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// From the first item, two DOWNs reach the shadows toggle; the next item toggles auto
		// steer, and the one after quits to the main menu.
		Phone.press(Phone.FIRE);
		assertEquals(1 - shadows, GameWorld.drawShadows);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, GameWorld.autoSteer);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(4, world.screenState);
		assertEquals(wwMain.MENU_SCREEN, world.nextScreen);
		GameWorld.drawShadows = shadows;
		GameWorld.autoSteer = 0;
	}

	@Test
	public void continueResumesAtTheSavedLevelAfterARestart() throws Exception
	{
		race(4);
		Phone.run(() -> { GameWorld.levelScore = 5000; world.finishLevel(); });
		Phone.press(Phone.FIRE);
		// restart sets levelIndex to 0, yet the new world has it at 5, read back from the saved
		// continueLevel.
		world = Phone.restart();
		assertEquals(5, GameWorld.levelIndex);
		Phone.mainMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// levelIndex is forced to 0 after Continue is picked, and the race that starts is still
		// level 5.
		GameWorld.levelIndex = 0;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(wwMain.GAME_SCREEN, world.nextScreen);
		assertEquals(5, GameWorld.levelIndex);
	}

	@Test
	public void eachSoundIdIsItsOwnToneOnlyWhileSoundIsOn() throws Exception
	{
		java.util.List<Double> tones = Tones.record();
		Phone.mainMenu();
		world = Phone.world;
		int[] ids = { 1, 2, 6, 7, 9, 10, 11, 12 };
		GameWorld.soundEnabled = 0;
		// With sound off, nothing reaches the recorder. With sound on, ids 1 and 12 give 62 and
		// 84, and the eight ids give eight different notes.
		for (int id : ids) { world.sound.play(id); }
		assertEquals(0, tones.size());
		GameWorld.soundEnabled = 1;
		for (int id : ids) { world.sound.play(id); }
		GameWorld.soundEnabled = 0;
		assertEquals(ids.length, new java.util.HashSet<Double>(tones).size());
	}

	@Test
	public void snowAndRainFallOnlyWhileShadowsAreOn() throws Exception
	{
		race(3);
		// Level 3 has weather 1. Holding each snowData entry's second value at -30 shows whether
		// the entries move.
		Phone.run(() -> { GameWorld.drawShadows = 0; for (int i = 0; i < 25; i++) { world.snowData[i][1] = -30; } });
		Phone.frames(20);
		for (int i = 0; i < 25; i++) { assertEquals(-30, world.snowData[i][1]); }
		GameWorld.drawShadows = 1;
		Phone.waitFor(() -> { for (int i = 0; i < 25; i++) { if (world.snowData[i][1] != -30) { return true; } } return false; });

		race(9);
		assertEquals(3, GameWorld.weather);
		Phone.run(() -> { for (int i = 0; i < 25; i++) { world.snowData[i][1] = 0; } });
		Phone.waitFor(() -> { for (int i = 0; i < 25; i++) { if (world.snowData[i][1] > 0) { return true; } } return false; });
	}

	@Test
	public void theComputerCarMarkerStartsACar() throws Exception
	{
		race(0);
		Sprite car = world.actors[1];
		assertTrue(car.life > 0);
		assertEquals(0, car.group);
		assertTrue(car.kind >= 0 && car.kind < 4);
		assertTrue(Math.abs(car.posX - 140) < 40 && Math.abs(car.posY - 70) < 40);
	}

	@Test
	public void theComputerCarChasesThePlayer() throws Exception
	{
		race(0);
		Sprite car = world.actors[1];
		// The car starts 80 pixels left of the player with link 25, and must pass x 120 within 40
		// frames.
		Phone.run(() -> { car.posX = 100; car.posY = 70; car.velX = car.velY = 0; car.link = 25; Phone.player().posX = 180; });
		Phone.frames(40);
		assertTrue(car.posX > 120);
	}
}
