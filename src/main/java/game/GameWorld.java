/*
 * Runs a tile-based top-down racing game on the MIDP Graphics API: it loads a course map, spawns
 * vehicles, cones and waypoints from marker tiles, simulates them each frame and paints both the
 * race and the menus. paintFrame bumps frameCounter and either runs paintGame (timer, updateActors
 * → updateInput and moveActor → updatePhysics plus checkTileCollision, cones and waypoints, then
 * updateEffects and the draw layers) or paintMenus. tick is a menu state machine on screenState,
 * throttled by transitionTime, that leads to setupLevel and then startLevel before nextScreen
 * switches to the game. Level data comes from levelTable, eight ints per level, indexed by the
 * static levelIndex. Static key flags are read here, and the one-shot ones are cleared after each
 * frame.
 */
package game;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single game model and renderer; the constructor publishes itself through the static instance
 * field before building its StateManager and SoundPlayer.
 */
final class GameWorld
{
	/**
	 * Colours are packed as 0xRRGGBB by shifting each channel into place; the menu, panel and HUD
	 * drawing pass them to setColor or drawText.
	 */
	int shadowColor = (0x00 << 16) | (0x00 << 8) | 0x00 ;
	int panelColor = (0x66 << 16) | (0x08 << 8) | 0x00;
	int redColor = (0x88 << 16) | (0x10 << 8) | 0x00;
	int barLowColor = (0xcc << 16) | (0x00 << 8) | 0x00;
	int barMidColor = (0xd0 << 16) | (0xd0 << 8) | 0x00 ;
	int barHighColor = (0x00 << 16) | (0xc0 << 8) | 0x00 ;
	int goldColor = (0xc0 << 16) | (0x80 << 8) | 0x00 ;
	int highlightColor = (0xd0 << 16) | (0xd0 << 8) | 0xd0 ;
	int grayColor = (0x60 << 16) | (0x60 << 8) | 0xf0 ;
	int borderColor = (0xe0 << 16) | (0x80 << 8) | 0x30 ;;
	int shadowGray = (0x44 << 16) | (0x44 << 8) | 0x44 ;;
	int textColor = (221<<16) | (221<<8) | 221;
	int whiteColor = (255<<16) | (255<<8) | 255;
	
	/**
	 * Map size in tiles, replaced by loadMap from the map header; tileSize is the pixel edge of
	 * one square tile, so the world is mapWidth*tileSize pixels wide.
	 */
	static int mapHeight = 120, mapWidth = 120;
	static byte tileSize = 10;
	/**
	 * Indexed [x][y]. Entries are signed bytes, so every reader adds 256 to negative values to get
	 * a tile number 0..255; spawnEntities consumes the negative marker codes -1..-10 before that
	 * matters.
	 */
	private byte[][] tileMap;
	/**
	 * Menu background markers: 120 rows of x, y and kind 0..5, advanced and drawn by
	 * drawParticles.
	 */
	private int[][] particleData;
	/**
	 * Cone gates: 20 rows of x, y, orientation (0 horizontal, 1 vertical) and a lap mark that is
	 * -1 when fresh, -2 once knocked over, otherwise the lap in which the gate was passed.
	 */
	private int[][] cones;
	/**
	 * Waypoint gates: 5 rows of x, y, orientation, an unread slot and, in column 4, the order
	 * number 0..2 that checkWaypoint uses for lap counting.
	 */
	private int[][] waypoints;
	/**
	 * Per-actor trail of 6 points (x, y, mirror flag) read by drawTrails, and a 3-point history
	 * per effect that only resetTrails fills.
	 */
	public int[][][] actorHistory;  public int[][][] effectHistory;
	
	public Image mapTiles;
	public Image[] vehicleStrips;
	public Image tree1Image;
	public Image tree2Image;
	public Image treeShadowImage;
	public Image shadowStrip;
	public Image particlesImage;
	public Image hudImage;
	public Image flamesImage;
	public Image titleImage;
	public Image hrtImage;
	public Image fprImage;
	public Image catImage;
	public Image scaImage;
	
	public GameCanvas canvas;
	public static GameWorld instance;
	
	/**
	 * Fixed pools: a slot is free while its life is 0, and spawnActor and spawnParticle scan for
	 * the first free one.
	 */
	Sprite[] actors = new Sprite[20];
	Sprite[] effects = new Sprite[120];
	SoundPlayer sound;
	StateManager stateManager;
	
	/**
	 * Incremented once per paintFrame; updatePhysics uses its parity for half-rate diagonal
	 * acceleration and applies friction only when it is a multiple of 4.
	 */
	int frameCounter;
	/**
	 * Shared scratch index for setup loops and spawn results; spawnActor resets it to 0 before
	 * returning.
	 */
	static int scratchIndex;
	static int screenWidth, screenHeight, centerX, centerY;
	int cameraX, cameraY;
	/**
	 * Slot of the player chosen in spawnEntities; the camera and the AI target follow spawnSlot,
	 * while input, cones and waypoints use the playerSlot copy.
	 */
	static byte spawnSlot;
	/**
	 * Permutation of actor slots that drawActors keeps sorted by depth, starting as the identity.
	 */
	byte[] drawOrder;
	
	/**
	 * menuSelection is 1-based; screenState picks both the menu page painted and the branch tick
	 * takes, starting at 13.
	 */
	public int menuSelection = 1, screenState = 13;
	int bestScore1, bestScore2, bestScore3;
	
	byte livingCount = 0;
	static byte playerSlot = 0;

	/**
	 * levelIndex walks levelTable 0..21; lastLevel is captured by finishLevel for the results
	 * screen after levelIndex has advanced, and continueLevel is where Continue resumes.
	 */
	static int lastLevel, continueLevel, levelIndex, speedBar;
	static int displayedScore, scoreTarget1, scoreTarget2, scoreTarget3;
	/**
	 * levelTimer counts down one per game frame; levelTimeStart keeps the starting value for the
	 * level info screen.
	 */
	static int totalScore, levelScore, levelTimeStart, levelTimer;
	static int weather = 0;
	/**
	 * facingChanged is 1 in a frame where the player's facing changed; comboScore accumulates
	 * speed while sliding; surfaceFrames counts frames driven on the scoring surface;
	 * raceDirection is 1 or -1 from the level table.
	 */
	int facingChanged, comboScore, surfaceFrames, raceDirection;
	
	/**
	 * Held, pressed and released key states read by updateInput and navigateMenu; startLevel
	 * clears them all so keys used in the menus do not carry into a race.
	 */
	static boolean upHeld, downHeld, leftHeld, rightHeld;
	static boolean upPressed, leftPressed, rightPressed, downPressed;
	static boolean fireHeld, firePressed, selectQueued, menuKeyPressed;
	static boolean upReleased, downReleased, leftReleased, rightReleased;
	static boolean resetPending, turnPending, turnLeft, turnRight;
	static boolean brakeHeld, brakePressed, brakeQueued, steerQueued;

	/**
	 * Option toggles shown in the options and pause menus; difficulty cycles 1..3 and blinkTicks
	 * cycles 0..40 for the blinking prompt.
	 */
	public static int soundEnabled = 0, difficulty = 1, blinkTicks = 0;
	/**
	 * Wall-clock millisecond time before which tick ignores input, giving a debounce between menu
	 * steps.
	 */
	public static long transitionTime = 0;
	public static int showTrails = 1 , drawShadows = 1 ;
	public static byte autoSteer = 0;
	int continuing = 0, loadingStep = 0;
	String labelText;  int scrollOffset = 0; int introDone = 0;
	/**
	 * nextScreen is compared against wwMain.GAME_SCREEN to choose between race and menus;
	 * pulseCounter ping-pongs between 0 and 13 in drawTiles.
	 */
	public int nextScreen =  1, levelReady =0; static int pulseCounter = 0, pulseDirection = 0;
	/**
	 * 25 weather slots shared by drawRain and drawSnow with different column meanings; a y of -30
	 * marks an idle snow slot, which the constructor sets for all of them.
	 */
	int[][] snowData;
	public int lastCameraX, lastCameraY, titleIconLeft = 0,  titleIconRight = 1;
	public byte selectedVehicle = 0;
	/**
	 * Left edge of each facing's frame in a vehicle strip; frame f is
	 * frameOffsets[f+1]-frameOffsets[f] pixels wide, e.g. facing 2 spans 33..60, so 27 pixels. The
	 * 17 entries cover facings 0..15 plus the end.
	 */
	int[] frameOffsets = {0,12,33,60,93,125,158,186,206,220,240,268,300,332,364,392,412};
	String[] vehicleNames = { "poho rt", "witch rt" , "dog rt" ,"fast rt" };
	/**
	 * Four stat values per vehicle, read as vehicleStats[stat + vehicle*4] by drawVehicleSelect to
	 * draw bar segments.
	 */
	int[] vehicleStats = { 3,2,6,4,
						   4,3,5,2,
					       2,6,5,6,
						   1,4,5,6 };
	/**
	 * currentLap starts at 1 and the race ends when checkWaypoint pushes it past lapsNeeded.
	 */
	int currentLap, lapsNeeded;	
	
	/**
	 * Eight ints per level, 22 levels. The line breaks do not follow the records: level 0 is
	 * 2,1,0,250,300,350,400,1, so type 2, one lap, weather 0, targets 250/300/350, time 400 and
	 * direction 1, and the first number of each later group is the previous level's direction.
	 */
	int[] levelTable = { 2,1,0,250,300,350,400 , 1,2,2,0,250,300,350,400,
			   1,1,1,2,350,425,550,630 , 1,1,1,1,350,425,550,630 ,
			   1,1,3,0,350,425,550,630 , 1,0,1,0,450,550,700,600 ,
				   
			   1,2,2,0,250,300,350,400 , -1,1,3,2,350,425,550,630 ,
			   -1,0,1,0,450,550,700,600 , 1,0,2,3,450,550,700,600 ,
			   1,0,3,0,450,550,700,600 , -1,2,6,2,250,300,350,400 ,
				   
			   -1,2,4,1,250,300,350,400 , 1,1,4,1,350,425,550,630 ,
			   -1,0,6,0,450,550,700,600 , 1,2,8,2,250,300,350,400 ,
			   1,1,1,1,350,425,550,630 , -1,2,2,1,350,425,550,400 , 
				   
			   -1,0,1,1,350,425,550,600 , -1,1,8,3,350,425,550,630 ,
			   -1,0,4,1,450,550,700,600, -1,0,14,0,450,550,700,600, 
			   1};
	/**
	 * Gate size: both are set to 2*tileSize (20 px) in the constructor; cone and waypoint boxes
	 * are built from multiples of them.
	 */
	int coneOffsetX, coneOffsetY;
	/**
	 * waypointIndex is the order number of the last waypoint reached; lastConeHit is -1 until a
	 * gate is passed.
	 */
	int waypointIndex, lastConeHit;
	Random random;
	
	/**
	 * The constructor allocates every pool so later code never meets null slots, then loads title
	 * art, reads the canvas size and calls loadState before startState. Image failures are
	 * swallowed, leaving those fields null.
	 */
	GameWorld(GameCanvas _canvas)
	{
		int i = 0;
		random = new Random();
		coneOffsetX = 2 * tileSize;
		coneOffsetY = 2 * tileSize;
		instance = this;
		canvas = _canvas;
		stateManager = new StateManager(this);
		sound = new SoundPlayer(this);
		vehicleStrips = new Image[10];
		drawOrder = new byte[20];
		actorHistory    = new int[20][6][3];
		effectHistory   = new int[120][3][3];
		cones = new int[20][4];
		waypoints = new int[5][5];
		particleData = new int[120][3];
		snowData = new int[25][4];
		// Puts every weather slot in the snow idle state (-30) so drawSnow starts with nothing on
		// screen.
		for ( i=0; i<25; i++ ) { snowData[i][1] = -30; }
		scratchIndex = 0;
		while (scratchIndex < 20) 
		{
			actors[scratchIndex] = new Sprite((byte) 0);
			// Draw order starts as the identity; drawActors reorders it in place every frame.
			drawOrder[scratchIndex] = (byte) scratchIndex;
			scratchIndex++;
		}
		scratchIndex = 0;
		while (scratchIndex < 120) 
		{
			effects[scratchIndex] = new Sprite((byte) 0);
			scratchIndex++;
		}
		try {
		
			flamesImage = Image.createImage("/legal.png");
			hrtImage = Image.createImage("/hrt.png");
			fprImage = Image.createImage("/fpr.png");
			catImage = Image.createImage("/cat.png");
			scaImage = Image.createImage("/sca.png");
			// Each title-screen icon picks 0 or 1 at random; drawTitleIcons chooses between two
			// portraits per side.
			titleIconLeft = nextRandom() % 2;
			titleIconRight = nextRandom() % 2;
			
		} catch (Exception e) { }
		
        // Screen size and centre are read after the images and cached in statics used throughout
        // camera, culling and layout code.
        screenWidth = canvas.viewWidth();
        screenHeight = canvas.viewHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        loadState();
		startState();
	}
	/**
	 * Returns the absolute value of a random int; callers reduce it with % to small ranges such as
	 * 0..3 or 0..24.
	 */
	public final int nextRandom()
	{
		int rand = Math.abs(random.nextInt() );
		return rand;
	}
	/**
	 * Loads the gameplay art; vehicleStrips indices 0..3 match actor kinds, so the kind chosen in
	 * spawnActor picks the strip. An exception stops loading, keeping the images read so far, and
	 * the tile atlas is returned.
	 */
	public final Image loadMapImages() 
	{
		try 
		{
			mapTiles = Image.createImage("/maptiles.png");
			vehicleStrips[0] = Image.createImage("/fprstrip.png");
			vehicleStrips[1] = Image.createImage("/hrtstrip.png");
			vehicleStrips[2] = Image.createImage("/catstrip.png");
			vehicleStrips[3] = Image.createImage("/scastrip.png");
			tree1Image = Image.createImage("/tree1.png");
			tree2Image = Image.createImage("/tree2.png");
			shadowStrip = Image.createImage("/shadowstrip.png");
			treeShadowImage = Image.createImage("/treeshadow.png");
			particlesImage = Image.createImage("/particles.png");
			hudImage = Image.createImage("/hud.png");
			
		} catch (Exception localException) { }
		return mapTiles;
	}
	/**
	 * Collapses every trail so it starts with zero length: all six actor points get the current
	 * position offset by (16, 32) and all effect points the plain position; the camera is then
	 * snapped with no easing.
	 */
	final void resetTrails() 
	{
		byte sprite = 0;
		byte frame = 0;
		for (sprite = 0; sprite < 20; sprite++) 
		{
			for (frame = 5; frame >= 0; frame--) 
			{
				actorHistory[sprite][frame][0] = actors[sprite].posX + 16;
				actorHistory[sprite][frame][1] = actors[sprite].posY + 32;
			}
		}
		for (sprite = 0; sprite < 120; sprite++) 
		{
			for (frame = 2; frame >= 0; frame--) 
			{
				effectHistory[sprite][frame][0] = effects[sprite].posX;
				effectHistory[sprite][frame][1] = effects[sprite].posY;
			}
		}
		updateCamera(1);
	}
	
	public final void resetScore() 
	{
		levelScore = 0;
		totalScore = 0;
		displayedScore = 0;
	}
	/**
	 * Reads a map resource: the second header byte is the width and the fourth the height (each
	 * signed byte lifted to 0..255, so -56 gives 200), then width*height tile bytes in rows. Any
	 * exception returns silently, leaving whatever tileMap holds at that point.
	 */
	public final void loadMap(String mapFile) 
	{
        System.out.println("Start of loadmap");
		try 
		{
			byte[] buf = new byte[4];
			
			DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(mapFile));
			// The first read is overwritten by the second, so only the second header byte becomes
			// the width; the same holds for the height.
			dataStream.read(buf, 0, 1);
			dataStream.read(buf, 0, 1);
            mapWidth = buf[0];
			if (mapWidth < 0) { mapWidth = 256+mapWidth; }
			dataStream.read(buf, 0, 1);
			dataStream.read(buf, 0, 1);
            mapHeight = buf[0];
			if (mapHeight < 0) { mapHeight = 256+mapHeight; }
   		    System.out.println("map size " + mapWidth + " " + mapHeight);
			tileMap = new byte[mapWidth][mapHeight];
           
            int y;
			int x;
			for (y = 0; y < mapHeight; y++) 
			{
				for (x = 0; x < mapWidth; x++) { tileMap[x][y] = 0; }
			}
			for (y = 0; y < mapHeight; y++) {
				for (x = 0; x < mapWidth; x++) {
					dataStream.read(buf, 0, 1);
					// Tiles are stored as raw signed bytes; marker codes stay negative until
					// spawnEntities replaces them.
					tileMap[x][y] = buf[0];
				}
			}
			dataStream.close();
			System.out.println("Load Map in closed");
		}
		catch (Exception localException) 
		{
            return;
        }
	}
	
	/**
	 * Each level has 8 table entries: type (map file number minus 1), laps, weather, three score
	 * targets per lap, time per lap, raceDirection.
	 */
	public final void setupLevel() 
	{
		// Returns at the end of the 22-entry table, so levelTable is never read past its last
		// level.
		if ( levelIndex >= 22 ) { return; }
		
		// Clears per-race scoring and progress; lapsNeeded and the score targets are recomputed
		// below from the table.
		comboScore = 0; surfaceFrames = 0; levelScore = 0; displayedScore = 0;
		waypointIndex = 0; lastConeHit = -1; currentLap = 1;
		
		lapsNeeded = levelTable[levelIndex * 8 + 1];
		
		levelTimer = levelTable[levelIndex * 8 + 6];
		// Weather 1 adds 60 and weather 3 adds 30 to the per-lap time; each higher difficulty
		// removes 60 for types 0..2, and the result is multiplied by laps, e.g. 400 with weather 1
		// on course 2 and 3 laps gives (400+60-60)*3 = 1200.
		if ( levelTable[levelIndex * 8 + 2] == 1 ) { levelTimer+=60; }
		if ( levelTable[levelIndex * 8 + 2] == 3 ) { levelTimer+=30; }
		
        if ( levelTable[levelIndex * 8 + 0] == 2 ) { levelTimer -= (difficulty-1) * 60; }
		if ( levelTable[levelIndex * 8 + 0] == 1 ) { levelTimer -= (difficulty-1) * 60; }
		if ( levelTable[levelIndex * 8 + 0] == 0 ) { levelTimer -= (difficulty-1) * 60; }
		
        // Per-lap time is scaled by laps after the weather and difficulty changes, and
        // levelTimeStart keeps it for the info screen.
        levelTimer *= lapsNeeded; 
		levelTimeStart = levelTimer;
        // Score targets also scale with laps, e.g. level 1 with two laps needs 500, 600 and 700.
        scoreTarget1 = levelTable[levelIndex * 8 + 3] * lapsNeeded;
        scoreTarget2 = levelTable[levelIndex * 8 + 4] * lapsNeeded;
        scoreTarget3 = levelTable[levelIndex * 8 + 5] * lapsNeeded;
        raceDirection = levelTable[levelIndex * 8 + 7];
        speedBar = 0;
        weather = levelTable[levelIndex * 8 + 2];
    }
	public final void startLevel() 
	{
		// Past the last level it just marks the level ready; otherwise levelReady is 0 while the
		// map and entities are rebuilt.
		if ( levelIndex >= 22 ) { levelReady = 1; return; }
		levelReady = 0;
		    frameCounter = 0;
			selectQueued = false;
			firePressed = false;
			fireHeld = false;
			downPressed = false;
			rightPressed = false;
			leftPressed = false;
			upPressed = false;
			rightHeld = false;
			leftHeld = false;
			downHeld = false;
			upHeld = false;
			steerQueued = false;
			brakeQueued = false;
			brakePressed = false;
			brakeHeld = false;
			turnRight = false;
			turnLeft = false;
			rightReleased = false;
			leftReleased = false;
			downReleased = false;
			upReleased = false;
            System.out.println("Level " + levelIndex );
			// The map file number is the level type plus 1, e.g. type 2 loads /maps/level3.MAP.
			loadMap("/maps/level" + (levelTable[levelIndex * 8 + 0 ]+1) + ".MAP");
			// All pools and gates are emptied before spawning, so leftover sprites, cones and
			// waypoints from the previous race do not survive.
			for ( int i=0; i<120; i++ ) { effects[i].life = 0; }
			for ( int i=0; i<20; i++ ) { actors[i].life = 0; }
			for ( int i=0; i<20; i++ ) { cones[i][0] = 0; cones[i][1] = 0; cones[i][2] = 0; cones[i][3] = 0; }
			for ( int i=0; i<5; i++ ) { waypoints[i][0] = 0; waypoints[i][1] = 0; waypoints[i][2] = 0; waypoints[i][3] = 0; waypoints[i][4] = 0; }
			// Order matters: entities must exist before resetTrails, which reads their positions
			// and snaps the camera to spawnSlot, and saveTrails then rewrites the actor points
			// without the offset.
			spawnEntities();
			resetTrails();
			saveTrails();
			levelReady = 1;
	}
	
	/**
	 * Spawns the player, then scans the whole map for negative marker tiles, turning each into an
	 * AI car, the player's start, a cone gate or a waypoint and replacing the marker with tile 1.
	 */
	final void spawnEntities() 
	{
		byte actor = 0;
		int cone = 0;
		int waypoint = 0;
		int i;
		
		for ( i=0; i<20; i++ ) { actors[i].life = 0;  }
		
		// All actor slots were just cleared, so the player always gets slot 0.
		spawnSlot = spawnActor(selectedVehicle, 0);
		playerSlot = spawnSlot;
		// Default start 20 tiles in on each axis, used only if the map has no -1 marker.
		actors[spawnSlot].posX = 20*tileSize;
		actors[spawnSlot].posY = 20*tileSize;
		// Level types 0..2 face the player right when raceDirection is 1 and left otherwise; any other
		// type keeps the random facing from spawnActor.
		if ( levelTable[levelIndex * 8 + 0 ] == 2 || levelTable[levelIndex * 8 + 0 ] == 1 
			 ||  levelTable[levelIndex * 8 + 0 ] == 0 )
		{
			if ( levelTable[levelIndex * 8 + 7] == 1 ) { actors[spawnSlot].facing = 4; }
		    else { actors[spawnSlot].facing = 12; }
		}
		for (int y = 0; y < mapHeight; y++) 
		{
			for (int x = 0; x < mapWidth; x++) 
					{
				switch (tileMap[x][y]) 
				{
				case -2://AI
					// AI cars get a random kind 0..3 and group 0; their y is the bottom edge of
					// the marker's tile.
					actor = spawnActor((byte) (nextRandom() % 4), 0);
					actors[actor].posX = x * tileSize;
					actors[actor].posY = y * tileSize + tileSize;
					tileMap[x][y] = 1;
					System.out.println("ai spawned at " + x + " " + y);
					break;
				case -1: actors[spawnSlot].posX = x * tileSize;
				         actors[spawnSlot].posY = y * tileSize + tileSize;
					     tileMap[x][y] = 1;
					System.out.println("player spawned at " + x + " " + y);
					break;
			   case -3://horizontal cone
					// A horizontal cone gate starts 14 px left of its tile, e.g. tile x 30 gives
					// 300 - 20 + 6 = 286, and two posts 40 px apart mark its ends.
					cones[cone][0] = x * tileSize - coneOffsetX + 6;
					cones[cone][1] = y * tileSize + 12; 
					cones[cone][2] = 0;
					cones[cone][3] = -1;
					tileMap[x][y] = 1;
                    System.out.println("cone spawned at " + x + " " + y + " " + coneOffsetX + " " + cones[cone][0] + " " + cones[cone][1] );
					//objects left/right
                    scratchIndex = spawnEffect(3, cones[cone][0]                      , cones[cone][1] , 0, 0, 1, -1, 0, 9, 4, 1);
					effects[scratchIndex].friction = 1;
					// Posts are permanent effects (life -1) of kind 3, linked to their cone index
					// so checkActorCollision can mark the gate knocked over.
					effects[scratchIndex].link = (byte) cone;   
					scratchIndex = spawnEffect(3, cones[cone][0] + coneOffsetX*2, cones[cone][1] , 0, 0, 1, -1, 0, 9, 4, 1);
					effects[scratchIndex].friction = 1;
					effects[scratchIndex].link = (byte) cone;   
					cone++;
					break;
			   case -4:
                   //vertical cone
					cones[cone][0] = x * tileSize + 6;
					cones[cone][1] = y * tileSize - coneOffsetX + 12; 
					cones[cone][2] = 1;
					cones[cone][3] = -1;
					tileMap[x][y] = 1;
                    System.out.println("cone spawned at " + x + " " + y + " " + coneOffsetX + " " + cones[cone][0] + " " + cones[cone][1] );
					//objects above/below
                    scratchIndex = spawnEffect(3,  cones[cone][0],  cones[cone][1] , 0, 0, 1, -1, 0, 9, 4, 1);
					effects[scratchIndex].friction = 1;
					effects[scratchIndex].link = (byte) cone;  
					scratchIndex = spawnEffect(3, cones[cone][0] , cones[cone][1]  +coneOffsetX*2 , 0, 0, 1, -1, 0, 9, 4, 1);
					effects[scratchIndex].friction = 1;
					effects[scratchIndex].link = (byte) cone;   
					cone++;
					break;
               case -5:
             	  //horizontal waypoint
            	   case -7:
            	   case -9: 
            		   // Markers -5, -7, -9 give order numbers 0, 1, 2 through (|t|-5)/2, e.g. -7
            		   // → 1; the gate starts 34 px left of the tile.
            		   waypoints[waypoint][0] = x * tileSize - coneOffsetX * 2 + 6;
            		   waypoints[waypoint][1] = y * tileSize + 12;
            		   waypoints[waypoint][2] = 0;
            		   waypoints[waypoint][4] = (Math.abs(tileMap[x][y] ) - 5)/2;
            		   tileMap[x][y] = 1;
            		   System.out.println("waypoint spawned at " + x + " " + y);
            		   waypoint++;
            		   break;
            	   case -6:
             	  //vertical waypoint
                   case -8:
            	   case -10:
                    // Vertical waypoints use -6, -8, -10, mapped by (|t|-6)/2 to 0, 1, 2, with the
                    // gate starting 28 px above the tile.
                    waypoints[waypoint][0] = x * tileSize + 6;
            		waypoints[waypoint][1] = y * tileSize - coneOffsetX * 2 + 12;
            		waypoints[waypoint][2] = 1;
            	    waypoints[waypoint][4] = (Math.abs(tileMap[x][y] ) - 6)/2;
            	    tileMap[x][y] = 1;
            	    System.out.println("waypoint spawned at " + x + " " + y);
            	    waypoint++;
            	    break;
				}
			}
		}
		System.out.println("" + cone + " cones detected");
		System.out.println("" + waypoint + " waypoints detected");
		System.out.println("restarted creatures");
	}
	
	/**
	 * Finds the first free actor slot and fills it with defaults; when all 20 are used it returns
	 * 20 without touching any slot.
	 */
	final byte spawnActor(byte kind, int group) 
	{
		
		byte slot;
		for (slot = 0; slot < 20 && actors[slot].life != 0; slot++) { }
		if (slot == 20) { return slot; }
		// Default position 10*16 = 160 on each axis; callers overwrite it with the map position.
		actors[slot].posX = 10;
        actors[slot].posY = 10;
		actors[slot].posX *= 16;
		actors[slot].posY *= 16; 
		
		actors[slot].altitude = 0;
		actors[slot].velX = 0;
		actors[slot].velY = 0;
		actors[slot].verticalVel = 0;
		actors[slot].turnSpeed = 0;
		actors[slot].gravity = 1;  
		actors[slot].stepDir = 0;
		actors[slot].animFrame = 0;
		
		actors[slot].kind = kind;
		actors[slot].group = (byte) group;
		// facingDivisor is written twice, and the later value 2 is the one that stays.
		actors[slot].facingDivisor = 1;
        actors[slot].animSpeed = 4;
		actors[slot].animRepeat = 2;
		actors[slot].life = 100;
		
		actors[slot].friction = 2;
		actors[slot].accel = 1;     
		actors[slot].maxSpeed = 10;  
		actors[slot].facingDivisor = 2;
		actors[slot].width = 20;
        actors[slot].height = 16;
		// link gets 4..11, which updateAI uses as the chance out of 25 of steering toward the
		// player.
		actors[slot].link = (byte) (4 + (nextRandom() % 8));  
		// Random starting facing 0..14; spawnEntities overrides the player's on some level types.
		actors[slot].facing = (byte) (nextRandom() % 15);
		
        scratchIndex = 0;
		return slot;
	}
	/**
	 * World-to-screen conversion by subtracting the camera.
	 */
	final int toScreenX(int posX) { return posX - cameraX; }
	final int toScreenY(int posY) { return posY - cameraY; }
	/**
	 * With reset 0 the camera moves half the remaining distance each frame, e.g. from 100 toward a
	 * target of 140 it goes to 120; reset 1 snaps it. Both are then clamped so the view stays
	 * inside the map.
	 */
	final void updateCamera(int reset) 
	{
		if (reset == 0)
		{
			cameraX = (cameraX + actors[spawnSlot].posX - centerX) / 2;
			cameraY = (cameraY + actors[spawnSlot].posY - centerY) / 2;
		} 
		else 
		{
			cameraX = actors[spawnSlot].posX - centerX;
			cameraY = actors[spawnSlot].posY - centerY;
		}
		if (cameraX < 0) { cameraX = 0; }
		if (cameraX > mapWidth * tileSize - screenWidth) { cameraX = mapWidth * tileSize - screenWidth; }
		if (cameraY < 0) { cameraY = 0; }
		if (cameraY > mapHeight * tileSize - screenHeight + 0*tileSize) 
		{
			cameraY = mapHeight * tileSize - screenHeight + 0*tileSize;
		}
	}

	/**
	 * Draws one of two tile layers: decorate 0 draws tiles below 210 (ground), decorate 1 draws
	 * tiles 210 and up plus trees for tiles 185 and 235, and paintGame draws it after the actors
	 * so these cover them.
	 */
	final void drawTiles(Graphics g, int decorate) 
	{
		if (pulseDirection == 0) 
		{
			pulseCounter += 1;
			if (pulseCounter > 12) { pulseDirection = 1; }
		} 
		else 
		{
			pulseCounter -= 1;
			if (pulseCounter < 1) {  pulseDirection = 0; }
		}
		// The visible tile range is widened by a tile, and by one more when the screen is not a
		// whole number of tiles, so partly visible edge tiles are drawn.
		int startX = cameraX / tileSize;
		int startY = cameraY / tileSize;
		int endX = startX + screenWidth / tileSize + 1;
		int endY = startY + screenHeight / tileSize + 1;
		if (screenWidth % tileSize != 0) { endX++; }
		if (screenHeight % tileSize != 0) { endY++; }
		int offsetX = cameraX - startX * tileSize;
		int offsetY = cameraY - startY * tileSize;
		if (startX < 0) { startX = 0; }
		if (startY < 0) { startY = 0; }

		// Up to four extra columns and rows to the left and above are walked; their screen
		// positions come out negative and the visibility test culls them.
		int tileScreenX = 4;
		int tileScreenY = 4;
		if (startX - 4 < 0) { tileScreenX = startX; }
		if (startY - 4 < 0) { tileScreenY = startY; }
		int xMapStart = startX - tileScreenX;
		int yMapStart = startY - tileScreenY;
		endX += 1; endY += 2;
		if (endX > mapWidth) { endX = mapWidth; }
		if (endY > mapHeight) { endY = mapHeight; }
		for (int tileY = yMapStart; tileY < endY; tileY++) 
		{
			for (int tileX = xMapStart; tileX < endX; tileX++) 
			{
				int tile;
				if ((tile = tileMap[tileX][tileY]) < 0)
				{
					tile = 256 + tile;
				}
				if ((decorate == 0 && tile < 210) || (decorate == 1 && tile > 209)) 
				{
					// Tiles 229..234 reuse atlas cells 160..165 and tiles 227 and 228 reuse cells
					// 174 and 175.
					if (tile > 228 && tile < 235) { tile -= 69; }
					if (tile == 227 || tile == 228) { tile -= 53; }

					int screenPosX = (tileX - xMapStart - tileScreenX) * tileSize - offsetX;
					int screenPosY = (tileY - yMapStart - tileScreenY) * tileSize - offsetY;
					// The atlas is 20 cells wide: tile t sits at row t/20, column t%20, and the
					// whole image is shifted so that cell lands in the clipped square, e.g. tile
					// 185 shifts by (50, 90) pixels.
					int tileKey = tile / 20;
					int tileY2 = tile - tileKey * 20;
					int tilePosX = (screenPosX - tileY2 * tileSize);
					int tilePosY = (screenPosY - tileKey * tileSize);
					if (screenPosX < screenWidth && screenPosY < screenHeight && screenPosX > -tileSize && screenPosY > -tileSize) 
					{
						g.setClip(screenPosX, screenPosY, tileSize, tileSize);
						g.drawImage(mapTiles, tilePosX, tilePosY, Graphics.TOP|Graphics.LEFT);
					}
				}
				// Tree tile 185 is not drawn in the overlay pass by the range test; when shadows
				// are on a tree image and its shadow are drawn from it, unclipped so they may
				// extend past the tile.
				if (drawShadows == 1 && decorate == 1 && tile == 185) 
				{
					int screenPosX = (tileX - xMapStart - tileScreenX) * tileSize - offsetX;
					int screenPosY = (tileY - yMapStart - tileScreenY) * tileSize - offsetY;
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(tree1Image, screenPosX - 10, screenPosY, Graphics.BOTTOM|Graphics.LEFT);
					g.drawImage(treeShadowImage, screenPosX + 4, screenPosY + 10, Graphics.TOP|Graphics.LEFT);
				}
				// Tile 235 is drawn from atlas cell row 9, column 5 (the tile 185 cell), plus a
				// second tree image and shadow when shadows are on.
				if (decorate == 1 && tile == 235) 
				{
					int screenPosX = (tileX - xMapStart - tileScreenX) * tileSize - offsetX;
					int screenPosY = (tileY - yMapStart - tileScreenY) * tileSize - offsetY;
					g.setClip(screenPosX, screenPosY, tileSize, tileSize);
					g.drawImage(mapTiles, screenPosX - 5 * tileSize, screenPosY - 9 * tileSize, Graphics.TOP|Graphics.LEFT);
					if (drawShadows == 1) {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.drawImage(tree2Image, screenPosX - 10, screenPosY, Graphics.BOTTOM|Graphics.LEFT);
						g.drawImage(treeShadowImage, screenPosX + 4, screenPosY + 10, Graphics.TOP|Graphics.LEFT);
					}
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	
	/**
	 * Steering for the player in 16 facings (0 up, 4 right, 8 down, 12 left, matching
	 * updatePhysics). The menu key opens the pause screen, and no steering happens while turnSpeed
	 * is nonzero, i.e. while spinning from a collision.
	 */
	protected final void updateInput(Object graphics) 
	{
			actors[playerSlot].stepDir = 0;
			byte prevFacing = actors[playerSlot].facing;
				
			if (menuKeyPressed) 
			{
				setScreen(1);
				menuSelection = 1;
				menuKeyPressed = false;
			}
			if (resetPending) { resetPending = false; }
			if ( turnPending ) { turnPending = false; }
			
			int walked = 0;

		if (actors[playerSlot].turnSpeed == 0) 
		{
					// With autoSteer each key turns the car one step toward the key's direction
					// and drives forward; if the car faces exactly away it drives in reverse, e.g.
					// up at facing 8 gives stepDir -1, which accelerates upward. Without it, up
					// drives forward and down reverses.
					if (upHeld || upPressed || upReleased || turnLeft || fireHeld || brakeQueued || firePressed || steerQueued ) 
					{
						if (autoSteer == 1) 
						{
							if ( actors[playerSlot].facing == 8 ) { actors[playerSlot].stepDir = -1; }
							else { actors[playerSlot].stepDir = 1; }
							if ( actors[playerSlot].facing > 0  && actors[playerSlot].facing < 8 ) { actors[playerSlot].facing--; }
							if ( actors[playerSlot].facing > 8  && actors[playerSlot].facing < 16 ) { actors[playerSlot].facing++; }
						}
						else { actors[playerSlot].stepDir = 1; }
					}
					// Without autoSteer right and left rotate by one step and drive; with it they
					// steer toward 4 or 12, e.g. right at facing 15 goes to 16 and wraps to 0.
					if (rightHeld || rightPressed || rightReleased || brakeHeld ) 
					{
						if (autoSteer == 1) 
						{
							if ( actors[playerSlot].facing == 12 ) { actors[playerSlot].stepDir = -1; }
							else { actors[playerSlot].stepDir = 1; }
							if ( actors[playerSlot].facing > 4  && actors[playerSlot].facing < 12 ) { actors[playerSlot].facing--; }
						    if ( actors[playerSlot].facing > 12 || actors[playerSlot].facing < 4  ) { actors[playerSlot].facing++; }
						}
						else { actors[playerSlot].facing++; actors[playerSlot].stepDir = 1; }
					}
					if (downHeld || downPressed || downReleased || brakePressed ) 
					{
						if (autoSteer == 1) 
						{
							if ( actors[playerSlot].facing == 0 ) { actors[playerSlot].stepDir = -1; }
							else { actors[playerSlot].stepDir = 1; }
							if ( actors[playerSlot].facing > 0  && actors[playerSlot].facing < 8 ) { actors[playerSlot].facing++; }
							if ( actors[playerSlot].facing > 8  && actors[playerSlot].facing < 16 ) { actors[playerSlot].facing--; }
						}
						else { actors[playerSlot].stepDir = -1; }
					}
					if (leftHeld || leftPressed || leftReleased || turnRight) 
					{
						if (autoSteer == 1)
						{
							if ( actors[playerSlot].facing == 4 ) { actors[playerSlot].stepDir = -1; }
							else { actors[playerSlot].stepDir = 1; }
							if ( actors[playerSlot].facing > 4  && actors[playerSlot].facing < 12 ) { actors[playerSlot].facing++; }
							if ( actors[playerSlot].facing < 4  || actors[playerSlot].facing > 12  ) { actors[playerSlot].facing--; }
						} 
						else { actors[playerSlot].facing--; actors[playerSlot].stepDir = 1; }
					}
					// Facing changes by at most one step per key here, so a single wrap check
					// keeps it in 0..15.
					if (actors[playerSlot].facing < 0) { actors[playerSlot].facing = 15; }
					if (actors[playerSlot].facing > 15){ actors[playerSlot].facing = 0; }
					
					// facingChanged marks a frame in which facing changed, which drives the slide
					// combo in updateActors.
					if (actors[playerSlot].facing != prevFacing) { facingChanged = 1; } else { facingChanged = 0; }
		}
				
				// One-shot flags are cleared every frame, including frames in which steering was
				// skipped.
				steerQueued = false;
				brakeQueued = false; brakePressed = false; brakeHeld = false;
				turnRight = false; turnLeft = false; 
				rightReleased = false; leftReleased =false; downReleased = false; upReleased = false;
              
			
	}
	
	/**
	 * Advances one sprite by one frame. While stepDir is nonzero it animates and accelerates along
	 * its facing, with xMoveOk or yMoveOk of 0 blocking that axis. Friction, movement, spin,
	 * altitude and bounce then apply to every sprite, effects included.
	 */
	protected final void updatePhysics(Sprite sprite, byte xMoveOk, byte yMoveOk, int slotIndex) 
	{
		if (sprite.stepDir != 0) 
		{
			sprite.animFrame += 1;
			if (sprite.animFrame >= sprite.animSpeed * sprite.animRepeat) { sprite.animFrame = 0; }
			
			switch (sprite.facing) 
			{
			    // Odd facings are diagonals between the main directions; their minor axis
			    // accelerates only on even frames, e.g. facing 1 with accel 1 adds -1 to velY
			    // every frame but +1 to velX every other frame.
			    case 0 : { if (yMoveOk == 1) { sprite.velY -= sprite.accel * sprite.stepDir; } break; }
			    case 1 : { if (xMoveOk == 1 &&  frameCounter%2 == 0) { sprite.velX += sprite.accel * sprite.stepDir; }
			    		   if (yMoveOk == 1) { sprite.velY -= sprite.accel * sprite.stepDir; } break; }
				case 2 : { if (xMoveOk == 1) { sprite.velX += sprite.accel * sprite.stepDir; }
						   if (yMoveOk == 1) { sprite.velY -= sprite.accel * sprite.stepDir; } break; }
                case 3 : { if (xMoveOk == 1) { sprite.velX += sprite.accel * sprite.stepDir; }
				           if (yMoveOk == 1 &&  frameCounter%2 == 0) { sprite.velY -= sprite.accel * sprite.stepDir; } break; }
				case 4 : { if (xMoveOk == 1) { sprite.velX += sprite.accel * sprite.stepDir; } break; }
					
				case 5 : { if (xMoveOk == 1) { sprite.velX += sprite.accel * sprite.stepDir; }
				           if (yMoveOk == 1 &&  frameCounter%2 == 0) { sprite.velY += sprite.accel * sprite.stepDir; } break; }
			    case 6 : { if (xMoveOk == 1) { sprite.velX += sprite.accel * sprite.stepDir; } 
			               if (yMoveOk == 1) { sprite.velY += sprite.accel * sprite.stepDir; } break; }
				case 7 : { if (xMoveOk == 1 &&  frameCounter%2 == 0) { sprite.velX += sprite.accel * sprite.stepDir; } 
				           if (yMoveOk == 1) { sprite.velY += sprite.accel * sprite.stepDir; } break; }
				case 8 : { if (yMoveOk == 1) { sprite.velY += sprite.accel * sprite.stepDir; } break; }
					
				case 9 : { if (xMoveOk == 1 &&  frameCounter%2 == 0) { sprite.velX -= sprite.accel * sprite.stepDir; } 
						   if (yMoveOk == 1) { sprite.velY += sprite.accel * sprite.stepDir; } break; }
				case 10 : { if (xMoveOk == 1) { sprite.velX -= sprite.accel * sprite.stepDir; } 
				            if (yMoveOk == 1) { sprite.velY += sprite.accel * sprite.stepDir; } break; }
			    case 11 : { if (xMoveOk == 1) { sprite.velX -= sprite.accel * sprite.stepDir; } 
					        if (yMoveOk == 1 &&  frameCounter%2 == 0) { sprite.velY += sprite.accel * sprite.stepDir; } break; }
				
				case 12 : { if (xMoveOk == 1) { sprite.velX -= sprite.accel * sprite.stepDir; } break; }

				case 13 : { if (xMoveOk == 1) { sprite.velX -= sprite.accel * sprite.stepDir; }
						 	if (yMoveOk == 1 &&  frameCounter%2 == 0) { sprite.velY -= sprite.accel * sprite.stepDir; } break; }
				case 14 : { if (xMoveOk == 1) { sprite.velX -= sprite.accel * sprite.stepDir; } 
				       		if (yMoveOk == 1) { sprite.velY -= sprite.accel * sprite.stepDir; } break; }
                case 15 : { if (xMoveOk == 1 &&  frameCounter%2 == 0) { sprite.velX -= sprite.accel * sprite.stepDir; } 
		 		        	if (yMoveOk == 1) { sprite.velY -= sprite.accel * sprite.stepDir; } break; }
			}
			// Each axis is clamped independently to ±maxSpeed, so a diagonal can reach maxSpeed on
			// both axes.
			byte maxspeedLimit = sprite.maxSpeed;
			if (sprite.velX > maxspeedLimit) { sprite.velX = maxspeedLimit; }
			if (sprite.velY > maxspeedLimit) { sprite.velY = maxspeedLimit; }
			if (sprite.velX < -maxspeedLimit) { sprite.velX = (byte) -maxspeedLimit; }
			if (sprite.velY < -maxspeedLimit) { sprite.velY = (byte) -maxspeedLimit; }
		}
		// Friction pulls each velocity and turnSpeed toward zero every fourth frame and stops at
		// zero rather than overshooting.
		if (frameCounter%4 == 0)
		{
			if (sprite.velX > 0) 
			{
				sprite.velX -= sprite.friction;
				if (sprite.velX < 0) { sprite.velX = 0; }
			}
			if (sprite.velX < 0) 
			{
				sprite.velX += sprite.friction;
				if (sprite.velX > 0) { sprite.velX = 0; }
			}
			if (sprite.velY > 0) 
			{
				sprite.velY -= sprite.friction;
				if (sprite.velY < 0) { sprite.velY = 0; }
			}
			if (sprite.velY < 0) 
			{
				sprite.velY += sprite.friction;
				if (sprite.velY > 0) { sprite.velY = 0; }
			}
			if (sprite.turnSpeed > 0) 
			{
				sprite.turnSpeed -= sprite.friction;
				if (sprite.turnSpeed < 0) { sprite.turnSpeed = 0; }
			}
			if (sprite.turnSpeed < 0) 
			{
				sprite.turnSpeed += sprite.friction;
				if (sprite.turnSpeed > 0) { sprite.turnSpeed = 0; }
			}
		}
		sprite.posX += sprite.velX;
		sprite.posY += sprite.velY;
		sprite.altitude += sprite.verticalVel;
		// Integer division means a turnSpeed below 5 in size does not rotate the sprite; any
		// result above 15 becomes 0 rather than wrapping by 16.
		sprite.facing += sprite.turnSpeed / 5;
		
		if (sprite.facing < 0) { sprite.facing = 15; }
		if (sprite.facing > 15) { sprite.facing = 0; }
		// On landing, kind-3 sprites bounce: a downward speed of -5 becomes max(5-2, 0) = 3, while
		// other kinds simply stop; while airborne gravity is subtracted each frame.
		if (sprite.altitude < 1) {
          if ( sprite.kind == 3 && sprite.verticalVel < 0 )
          { sprite.verticalVel = (byte) Math.max(-sprite.verticalVel - 2, 0); }
		  else { sprite.verticalVel = 0;  }
		  sprite.altitude = 0;
		} 
		else { sprite.verticalVel -= sprite.gravity; }
		// A resting kind-3 sprite runs its animation backward down to frame 0, and a stopped
		// player shows frame 0.
		if (sprite.kind == 3 && sprite.velX == 0 && sprite.velY == 0 && sprite.verticalVel == 0) 
		{
			sprite.animFrame -= 1;
			if (sprite.animFrame < 0) { sprite.animFrame = 0; }
		}
		if ( sprite.velX == 0 && sprite.velY == 0 && slotIndex == playerSlot ) { sprite.animFrame = 0; }
	}
	
	/**
	 * AI steering for one car, skipped once its life is below 5. Each call may aim at a point
	 * beside the player, pick a random direction or stop, and the later random checks override the
	 * earlier ones in the same call.
	 */
	final void updateAI(byte slot) 
	{
			if ( actors[slot].life < 5 ) { return; }
			int px = 0;
			int py = 0;
			
			// Chance link/25 (4..11 out of 25) to aim at a point past the player by its height
			// plus 4 vertically and its width plus 4 toward the side it faces, e.g. to the right
			// when the player's facing is below 8.
			if (nextRandom() % 25 < actors[slot].link) 
			{
				actors[slot].facing = 0;
				px = actors[spawnSlot].posX;  
				py = actors[spawnSlot].posY;
				if ( actors[spawnSlot].posY > actors[slot].posY ) { py += (actors[spawnSlot].height + 4); }
				else { py -= (actors[spawnSlot].height+4); }
				if ( actors[spawnSlot].facing < 8 ) { px += (actors[spawnSlot].width + 4); }
				else { px -= (actors[spawnSlot].width+4); }
				
				
			  	// The target's quadrant picks one of 8 compass headings 0..7: target right and
			  	// below gives 3, left and below 5, right and above 1, left and above 7.
			  	if (actors[slot].posX < px && actors[slot].posY < py) { actors[slot].facing = 3; }
				if (actors[slot].posX > px && actors[slot].posY < py) { actors[slot].facing = 5; }
				if (actors[slot].posX < px && actors[slot].posY > py) { actors[slot].facing = 1; }
				if (actors[slot].posX > px && actors[slot].posY > py) { actors[slot].facing = 7; }
				// If no quadrant matched because one axis is level, a straight heading is used;
				// the y tests come last and win when both axes differ, and a car exactly on the
				// target keeps heading 0.
				if (actors[slot].facing == 0) 
				{
					if (actors[slot].posX < px) { actors[slot].facing = 2; }
					if (actors[slot].posX > px) { actors[slot].facing = 6; }
					if (actors[slot].posY < py) { actors[slot].facing = 4; }
					if (actors[slot].posY > py) { actors[slot].facing = 0; }
				}
				
				// Compass heading times 2 becomes a facing on the 16-step scale, e.g. heading 3
				// gives facing 6 (down-right).
				actors[slot].facing = (byte) (actors[slot].facing * 2);
				if (actors[slot].facing > 15) { actors[slot].facing = 15; }
				if (actors[slot].facing < 0) { actors[slot].facing = 0; }
				actors[slot].stepDir = 1;
			}
			if ((nextRandom() % 20) == 1)
			{
				actors[slot].facing = (byte) (2 * (nextRandom() % 8));
				actors[slot].stepDir = 1;
			}
			// A kind-0 car sometimes pauses when the player is idle and no grouped actor was drawn
			// last frame; any car stops with a 1 in 40 chance.
			if ( actors[slot].kind == 0 && actors[playerSlot].stepDir == 0 && livingCount == 0 && nextRandom() % 5 == 1 )
			{
				actors[slot].stepDir = 0;
			}
		  if ( (nextRandom() % 40) == 1 ) { actors[slot].stepDir = 0; }
	}
	
	/**
	 * Wraps spawnParticle and then overwrites fields, and the parameters land in differently named
	 * fields: altitude → gravity, facing → accel, animSpeed → maxSpeed, maxFrames → animSpeed,
	 * tile → animRepeat. A life of -1 makes the effect permanent; returns 120 when the pool is
	 * full.
	 */
	final int spawnEffect(int id, int spawnX, int spawnY, int velX, int velY, int altitude, int life, int facing, int animSpeed, int maxFrames, int tile) 
	{ 
		int slot;
		slot = spawnParticle(spawnX, spawnY, 0, (byte) id, (byte) facing);
		if (slot < 120)
		{
			effects[slot].kind = (byte) id;
			effects[slot].velX = (byte) velX; 
			effects[slot].velY = (byte) velY;
			effects[slot].verticalVel = 0;
			effects[slot].gravity = (byte) altitude;
			effects[slot].life = (byte) life;  
			effects[slot].accel = (byte) facing;
			effects[slot].maxSpeed = (byte) animSpeed;
			effects[slot].animSpeed = (byte) maxFrames;
			effects[slot].animRepeat = (byte) tile;
		}
		return slot;
	}
	
	/**
	 * Claims the first free effect slot with life 20, an 8x8 box and zeroed motion; if none is
	 * free the loop ends with i at 120, which is returned and must be checked by callers.
	 */
	final int spawnParticle(int posX, int posY, int velX, byte attrib, byte flag) 
	{
		int i;
		for (i = 0; i < 120; i ++) 
		{
			if (effects[i].life == 0) 
			{
				effects[i].life = 20;
				effects[i].width = 8;
				effects[i].height = 8;
				effects[i].posX = posX;
				effects[i].posY = posY;
				effects[i].animFrame = 0;
				effects[i].velX = 0;
				effects[i].velY = 0;
				effects[i].kind = attrib;
				effects[i].facing = (byte) velX;
				effects[i].facingDivisor = 1;
				effects[i].stepDir = 1;
				effects[i].friction = 0;
				effects[i].animSpeed = 0;
				effects[i].animRepeat = 1;
				return i;
			}
		}
		return i;
	}
	/**
	 * Moves one actor with wall response by trying the step, testing tiles and retrying with an
	 * axis frozen to learn which axis hit. Everything is then restored and the real step is taken
	 * with the blocked axis bounced. Each checkTileCollision call also runs surface effects, so
	 * dust and surfaceFrames can advance up to three times per frame.
	 */
	final void moveActor(byte slot) 
	{
		Bounds bounds = new Bounds();
		int oldX = actors[slot].posX;
		int oldY = actors[slot].posY;
		byte oldVelX = actors[slot].velX;
		byte oldVelY = actors[slot].velY;
		int oldFrame = actors[slot].animFrame;
		int oldAltitude = actors[slot].altitude;
		byte oldVerticalVel = actors[slot].verticalVel, oldTurnSpeed = actors[slot].turnSpeed, oldFacing = actors[slot].facing;
		
		actors[slot].xMoveOk = 1;
		actors[slot].yMoveOk = 1;
		int wallKey = 0;
		
		updatePhysics(actors[slot], (byte) 1, (byte) 1, slot);
		
		// The post-acceleration speeds of the trial step are kept for the hop height below.
		byte velX = actors[slot].velX;
		byte velY = actors[slot].velY;
		bounds.width = actors[slot].width;
		bounds.height = actors[slot].height;
		bounds.left = actors[slot].posX;
		bounds.top = actors[slot].posY;
		
		wallKey = checkTileCollision(bounds, slot, 0, 0);
		// First retry: with X frozen and velX zeroed; if that clears, X was the blocked axis.
		if (wallKey != -1) 
		{
			actors[slot].posX = oldX;
			actors[slot].posY = oldY;
			actors[slot].velX = 0;
			actors[slot].velY = oldVelY;
			actors[slot].animFrame = oldFrame;
			actors[slot].altitude = oldAltitude; actors[slot].verticalVel = oldVerticalVel; actors[slot].turnSpeed = oldTurnSpeed; actors[slot].facing = oldFacing;
			
			updatePhysics(actors[slot], (byte) 0, (byte) 1, slot);
			bounds.width = actors[slot].width;
			bounds.height = actors[slot].height;
			bounds.left = actors[slot].posX;
			bounds.top = actors[slot].posY;
			
			wallKey = checkTileCollision(bounds, slot, 0, 0);
			// Second retry with Y frozen and velY zeroed; if that still hits, both axes are marked
			// blocked.
			if (wallKey != -1) 
			{
				actors[slot].yMoveOk = 0;
				
				actors[slot].posX = oldX;
				actors[slot].posY = oldY;
				actors[slot].velX = oldVelX;
				actors[slot].velY = 0;
				actors[slot].animFrame = oldFrame;
				actors[slot].altitude = oldAltitude; actors[slot].verticalVel = oldVerticalVel; actors[slot].turnSpeed = oldTurnSpeed; actors[slot].facing = oldFacing;
				
				updatePhysics(actors[slot], (byte) 1, (byte) 0, slot);
				bounds.width = actors[slot].width;
				bounds.height = actors[slot].height;
				bounds.left = actors[slot].posX;
				bounds.top = actors[slot].posY;
				wallKey = checkTileCollision(bounds, slot, 0, 0);
				if (wallKey != -1) { actors[slot].xMoveOk = 0; }
			} 
			else { actors[slot].xMoveOk = 0; }
		}
		// Trial moves are undone completely, so only the final updatePhysics below changes the
		// actor.
		actors[slot].posX = oldX;
		actors[slot].posY = oldY;
		actors[slot].velX = oldVelX;
		actors[slot].velY = oldVelY;
		actors[slot].animFrame = oldFrame;
		actors[slot].altitude = oldAltitude; actors[slot].verticalVel = oldVerticalVel; actors[slot].turnSpeed = oldTurnSpeed; actors[slot].facing = oldFacing;
		// A blocked axis bounces at half speed reversed, e.g. velX 7 → 3 → -3, and the other
		// axis's speed is fed into turnSpeed to spin the car, signed by the old direction.
		if (actors[slot].xMoveOk == 0)
		{
			actors[slot].velX = (byte) (actors[slot].velX / 2);
			actors[slot].velX = (byte) -actors[slot].velX;
			if (oldVelX < 0) { actors[slot].turnSpeed -= actors[slot].velY; } else { actors[slot].turnSpeed += actors[slot].velY; }
			// A grounded car also hops, sized from the faster trial axis: (2+|v|)>>2 for an X hit,
			// e.g. 10 → 3.
			if (actors[slot].altitude == 0)
			{ 
				if ( Math.abs(oldVelX) > Math.abs(oldVelY) ) { actors[slot].verticalVel = (byte) ((2 + Math.abs(velX)) >> 2); }
				else { actors[slot].verticalVel = (byte) ((2 + Math.abs(velY)) >> 2);  }
			}
			sound.play(12);
		}
		if (actors[slot].yMoveOk == 0) 
		{
			actors[slot].velY = (byte) (actors[slot].velY / 2);
			actors[slot].velY = (byte) -actors[slot].velY;
			if (oldVelY < 0) { actors[slot].turnSpeed += actors[slot].velX; } else { actors[slot].turnSpeed -= actors[slot].velX; }
			if (actors[slot].altitude == 0) 
			{ 
		    	// A Y hit hops higher, (1+|v|)>>1, e.g. 10 → 5; in the second form + binds tighter
		    	// than >>, so it computes the same value.
		    	if ( Math.abs(oldVelX) > Math.abs(oldVelY) ) { actors[slot].verticalVel = (byte) ((1 + Math.abs(velX)) >> 1); }
				else { actors[slot].verticalVel = (byte) (1 + Math.abs(velY) >> 1); }
			}
			sound.play(12);
		}
		// xMoveOk and yMoveOk are passed as the X and Y permissions, so a blocked move stops X
		// acceleration and a blocked X-frozen retry stops Y acceleration.
		updatePhysics(actors[slot], actors[slot].xMoveOk, actors[slot].yMoveOk, slot);
		
		bounds.width = actors[slot].width;
		bounds.height = actors[slot].height;
		bounds.left = actors[slot].posX;
		bounds.top = actors[slot].posY;
		if ( slot == playerSlot) {  checkConeCollision(bounds,slot); }
		if ( slot == playerSlot ) { checkWaypoint(bounds,slot); }
    }
	
	/**
	 * Updates only actors within half a screen plus two tiles of the player, so distant cars
	 * freeze until approached.
	 */
	final void updateActors(Object graphics) 
	{
			updateInput(graphics);

			for (byte slot = 0; slot < 20; slot++) 
			{
					if (actors[slot].posX > actors[playerSlot].posX - centerX - tileSize * 2 && actors[slot].posX < actors[playerSlot].posX + centerX + tileSize * 2 && 
							actors[slot].posY > actors[playerSlot].posY - centerY - tileSize * 2 && actors[slot].posY < actors[playerSlot].posY + centerY + tileSize * 2 && 
							 actors[slot].life > 0) 
					{
						if (actors[slot].hitTimer > 0) { actors[slot].hitTimer -= 1; }
						moveActor(slot);
						// The combo check runs inside the actor loop, so in one frame the player's
						// speed is added once per updated actor. Turning adds the faster axis
						// speed; a frame without a turn pays out comboScore/10 if it exceeds 40
						// (e.g. 57 → 5) and discards smaller combos.
						if (facingChanged!= 0) 
						{   
							if ( Math.abs(actors[playerSlot].velX) > Math.abs(actors[playerSlot].velY)) { comboScore += Math.abs(actors[playerSlot].velX); }
							else { comboScore += Math.abs(actors[playerSlot].velY); }
						}
						else
						{
							if ( comboScore > 0 )
							{
								if ( comboScore > 40 )
								{
									comboScore /=10;
									levelScore += comboScore;
									int texteffect=0;
									if ((texteffect = spawnEffect(10, actors[playerSlot].posX, actors[playerSlot].posY - 12, actors[playerSlot].velX, actors[playerSlot].velY-1,  -1, 15, 1, 2, 0, 0)) < 120) 
									{  effects[texteffect].text = "slide" + " +" + comboScore;
									   System.out.println("score " + effects[texteffect].text  );  }
							    }
								comboScore = 0;
							}
						}
						if (slot != playerSlot) {  updateAI(slot); }
					}
			}

	}
	
	/**
	 * Ages and moves every live effect; life -1 never counts down, so cone posts stay until the
	 * level restarts.
	 */
	final void updateEffects(Object graphics) 
	{
		Bounds boundsHit = new Bounds();
		for (byte slot = 0; slot < 120; slot++) 
		{
				if (effects[slot].life != 0) 
				{
					if (effects[slot].life != -1) { effects[slot].life -= 1; }
					int oldX = effects[slot].posX;
					int oldY = effects[slot].posY;
					
					updatePhysics(effects[slot], (byte) 1, (byte) 1, slot);
					if (effects[slot].animFrame >= effects[slot].animSpeed * effects[slot].animRepeat) 
					{   effects[slot].animFrame = 0; }
					// Cone posts test against cars at their pre-move position; a hit on a solid
					// tile undoes the post's move and zeroes its speed.
					if (effects[slot].kind == 3) 
					{
						boundsHit.width = effects[slot].width;
						boundsHit.height = effects[slot].height;
						boundsHit.left = oldX - (effects[slot].width / 2);
						boundsHit.top = oldY - effects[slot].height;
						if (checkActorCollision(boundsHit, slot, 0) != 0 || effects[slot].life == 0) 
						{
							effects[slot].velX = 0;
							effects[slot].velY = 0;
							effects[slot].posX = oldX;
							effects[slot].posY = oldY;
						}
					}
				}
		}
	}
	
	/**
	 * Bubble-sorts drawOrder by ground position minus altitude, so cars lower on screen are drawn
	 * later and overlap those behind; each pass resumes one place before the first swap of the
	 * previous pass.
	 */
	final void drawActors(Graphics g) 
	{

			int swapped = 1;
			byte startIndex = 0;
			livingCount = 0;

				while (swapped == 1) 
				{
					swapped = 0;
					int index = 0;
					for (index = startIndex; index < 19; index++) 
					{
						if (actors[drawOrder[index]].posY - actors[drawOrder[index]].altitude > actors[drawOrder[index + 1]].posY - actors[drawOrder[index + 1]].altitude) 
						{
							byte temp = drawOrder[index];
							drawOrder[index] = drawOrder[index + 1];
							drawOrder[index + 1] = temp;
							if (swapped == 0) { startIndex = (byte) Math.max(index - 1, 0); }
							swapped = 1;
						}
					}
				}

			for (byte i = 0; i < 20; i++) 
			{
					if (actors[drawOrder[i]].life > 0) 
					{
						Sprite actor = actors[drawOrder[i]];
						int spriteX = toScreenX(actor.posX);
						int spriteY = toScreenY(actor.posY);
						if (spriteX > -(actor.width / 2 + 32) && spriteY > -actor.height - 32 && 
							spriteX < screenWidth + actor.width / 2 + 32 && spriteY < screenHeight + actor.height + 32) {
							// The sprite is anchored 16 px left and 25 px above its position;
							// facings 0 and 8 have narrower frames (12 and 14 px) and are nudged
							// right by 10.
							int facing = actor.facing;
                            spriteX -= 16;
                            spriteY -= 25;
							
							if ( facing == 0 || facing == 8 ) { spriteX +=10;  }
							
							// The shadow comes from shadowStrip using the frame of facing%8,
							// clipped to the current frame's width, then the vehicle strip frame
							// is drawn raised by altitude.
							g.setClip(spriteX + 2, spriteY + 3 - actor.altitude, frameOffsets[facing + 1] - frameOffsets[facing], 28);
							g.drawImage(shadowStrip, spriteX + 2 - frameOffsets[facing % 8], spriteY + 3, Graphics.TOP|Graphics.LEFT);
							g.setClip(spriteX, spriteY - actor.altitude, frameOffsets[facing + 1] - frameOffsets[facing], 28);
							g.drawImage(vehicleStrips[actor.kind], spriteX - frameOffsets[facing], spriteY - actor.altitude, Graphics.TOP|Graphics.LEFT);
							g.setClip(0, 0, screenWidth, screenHeight);
							// livingCount counts drawn cars with a nonzero group, read by updateAI
							// in the next frame.
							if ( actor.group != 0 ) { livingCount++; }
						}
					}
			}
		
	}
	
	/**
	 * Draws live on-screen effects: kind 10 as text, other kinds from particlesImage in 12-px
	 * cells with row = kind and column = animFrame.
	 */
	final void drawEffects(Graphics g, int layer) 
	{
		for (byte slot = 0; slot < 120; slot++) 
		{
				if (effects[slot].life != 0) 
				{
					int ex = toScreenX(effects[slot].posX);
					int ey = toScreenY(effects[slot].posY);
					if (ex > -(effects[slot].width / 2) && ey > -effects[slot].height && 
						ex < screenWidth + effects[slot].width / 2 && ey < screenHeight + effects[slot].height) {
						int frame = effects[slot].animFrame;
					
						ex -= 6;
						ey -= 12;
						if (effects[slot].kind == 10) {
							GameCanvas.drawText(effects[slot].text, ex, ey - effects[slot].altitude, textColor, shadowColor, Graphics.HCENTER | Graphics.TOP);
						} else {
							// Cone posts first draw a ground shadow from column 4 of their row at
							// altitude 0, then the raised post.
							if (effects[slot].kind == 3) {
								g.setClip(ex + 1, ey + 3, 12, 12);
								g.drawImage(particlesImage, ex + 1 - 4 * 12, ey - effects[slot].kind * 12 + 3, Graphics.TOP|Graphics.LEFT);
							}
							g.setClip(ex, ey - effects[slot].altitude, 12, 12);
							g.drawImage(particlesImage, ex - frame * 12, ey - effects[slot].kind * 12 - effects[slot].altitude, Graphics.TOP|Graphics.LEFT);
							g.setClip(0, 0, screenWidth, screenHeight);
						}
					}
				}
		}
	}

	/**
	 * Sets all six trail points of every actor to its current position; called when shadows are
	 * switched back on so trails do not streak from old points.
	 */
	final void saveTrails() 
	{
		scratchIndex = 0;
		while (scratchIndex < 20) 
		{  
			for (int i = 5; i >= 0; i--) 
			{
				int ax = actors[scratchIndex].posX;
				int ay = actors[scratchIndex].posY;
				actorHistory[scratchIndex][i][0] = ax;
				actorHistory[scratchIndex][i][1] = ay;
			}
			scratchIndex++;
		}
	}
	
	/**
	 * Draws tyre tracks from each car's six history points, then shifts the history; it returns
	 * early when shadows are off.
	 */
	final void drawTrails(Graphics g) 
	{
		if ( drawShadows == 0 ) { return; }
		int color = 526344;
		int facing = 0;
		for (int slot = 0; slot < 20; slot++) 
		{
			if (actors[slot].life > 0) 
			{
				int b2 = 5789784;
				// Each of the six segments links point i to point i-1 (or to the live position for
				// i=0), and the colour value is reduced by a fixed step before each one, so each
				// segment gets a different shade.
				for (int i = 5; i >= 0; i--) 
				{
					facing = actors[slot].facing / (actors[slot].facingDivisor * 2);
					int fromX = toScreenX(actorHistory[slot][i][0]);
					int fromY = toScreenY(actorHistory[slot][i][1]);
					int toX = fromX;
					int toY = fromY;
					int lastX = 0;
					int lastY = 0;
					if (i == 0) { lastX = actors[slot].posX; lastY = actors[slot].posY; } 
					else { lastX = actorHistory[slot][i - 1][0]; lastY = actorHistory[slot][i - 1][1];  }
					toX = toScreenX(lastX);
					toY = toScreenY(lastY);
					b2 -= color;
					g.setColor(b2);
					if (toX > -20 && toX < screenWidth + 20 && toY > -20 && toY < screenHeight + 20) 
					{
						// one track per side of the vehicle
						g.drawLine(11+toX-7, 6+toY-13, 11+fromX-7, 6+fromY-13);
						g.drawLine(11+toX-7+1, 6+toY-13, 11+fromX-7+1, 6+fromY-13);
						g.drawLine(11+toX-7, 6+toY-13+1, 11+fromX-7, 6+fromY-13+1);
						g.drawLine(11+toX-16, 6+toY-13, 11+fromX-16, 6+fromY-13);
						g.drawLine(11+toX-16+1, 6+toY-13, 11+fromX-16+1, 6+fromY-13);
						g.drawLine(11+toX-16, 6+toY-13+1, 11+fromX-16, 6+fromY-13+1);
					}
				}
				// History shifts only while the car moves faster than 1 on some axis, so a stopped
				// car keeps its trail; points move down one index and point 0 takes the position,
				// with a mirror flag for facings 1 and 3 after division.
				for (int i = 5; i >= 0; i--) 
				{
					if (Math.abs(actors[slot].velX) > 1 || Math.abs(actors[slot].velY) > 1)
					{
						if (i == 0) 
						{
							int mirror = 0;
							int fromX = actors[slot].posX;
							int fromY = actors[slot].posY;
							facing = 0;
							if ((facing = actors[slot].facing / (actors[slot].facingDivisor * 2)) == 1 || facing == 3) { mirror = 1; } 
							actorHistory[slot][i][0] = fromX;
							actorHistory[slot][i][1] = fromY;
							actorHistory[slot][i][2] = mirror;
						} 
						else 
						{
							actorHistory[slot][i][0] = actorHistory[slot][i - 1][0];
							actorHistory[slot][i][1] = actorHistory[slot][i - 1][1];
							actorHistory[slot][i][2] = actorHistory[slot][i - 1][2];
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adds the remaining time to the score; the level is passed only with the first target reached
	 * and time left, e.g. 260 points and 140 left gives 400 ≥ 250. A pass banks the score and
	 * advances levelIndex, and lastLevel keeps the old index for the results screen.
	 */
	public final void finishLevel() 
	{
			lastLevel = levelIndex;
			levelScore += levelTimer;
			if (levelScore >= scoreTarget1 && levelTimer > 0) { totalScore += levelScore;  levelIndex += 1;  sound.play(6); } 
			else { sound.play(7); }
            System.out.println("end of level!");
		    setScreen(11);
	}
	
	/**
	 * Tiles 138..185 block movement; the slot and velocity arguments are ignored.
	 */
	final boolean isSolidTile(int tile, int slot, int srcVelX) 
	{
		if (tile >= 138 && tile <= 185) { return true; }
		return false;
	}
	
	/**
	 * Probes up to nine tiles around an actor and returns -1 if none is solid, else the tile byte
	 * at the last solid probe. It also sets friction and runs surface effects and scoring. For a
	 * 20x16 car at (105, 95): centre tile (10, 9), sides x 9 and 11, top row 8, and bottomY row 7,
	 * which lies above.
	 */
	final byte checkTileCollision(Bounds bounds, byte slot, int srcVelX, int srcVelY) 
	{
		int padding = 0;
		//centre
		int tileX = bounds.left / tileSize;
		int tileY = bounds.top / tileSize;
		
		int leftX = (bounds.left - (bounds.width / 2 - padding)) / tileSize;
        int topY = (bounds.top - (bounds.height / 2 - padding)) / tileSize;
        
		int rightX = (bounds.left + (bounds.width / 2 - padding)) / tileSize;
		int bottomY = (bounds.top - (bounds.height - padding)) / tileSize;
		// Probes outside the map return 40, which callers treat as a wall, so cars cannot leave
		// the map.
		if ( tileX < 0 || tileY < 0 || leftX < 0 || bottomY < 0 || bottomY > mapHeight -1 ||
		     rightX > mapWidth - 1 || tileY > mapHeight - 1 || tileX > mapWidth - 1 || topY > mapHeight - 1 || leftX > mapWidth - 1 )
		{ return 40; }
		int tile = 0;
		int collisionX = 0;
		int collisionY = 0;
		
		if ( (tile = tileMap[tileX][tileY]) < 0 ) { tile = 256 + tile; }
        // Friction is reset to 2 every check and then overridden by the weather type and by the
        // tile under the centre, so the last matching tile band wins; with weather 3 it cycles
        // 1,2,3 by frame, with weather 1 it cycles 1,2.
        actors[slot].friction = 2; 
		if ( weather == 3  ) { actors[slot].friction = (byte) (1 + frameCounter%3);  }
		else if ( weather == 1  ) { actors[slot].friction = (byte) (1 + frameCounter%2); }
		// Tiles below 79 are the scoring surface: a moving actor leaves dust, and 80 frames of
		// holding a direction here award 30 points; leaving the surface clears both surfaceFrames
		// and comboScore.
		if ( tile < 79 )
		{
		   if ( actors[slot].velX != 0 || actors[slot].velY != 0 )
		   { spawnEffect(0, actors[slot].posX - 2 + nextRandom() % 4, actors[slot].posY + 2 - nextRandom() % 4, 0, 0, 0, 5, 1, 2, 5, 1); }
		   if ( actors[slot].stepDir != 0 ) { surfaceFrames++; }
		   if ( surfaceFrames > 80 )
		   { levelScore += 30;  int texteffect = spawnEffect(10, actors[slot].posX, actors[slot].posY - 12, actors[slot].velX, actors[slot].velY - 1, -1, 15, 1, 2,  0, 0);
           if (texteffect < 120) { effects[texteffect].text = TextTable.get(92) + " +" + 30; }   
		   surfaceFrames = 0;  sound.play(11); }
		}
		else 
		{    surfaceFrames = 0;  comboScore = 0; }

		// Tiles 79..103 set friction 1; a fast, barely spinning car on them gains spin of its
		// faster speed/5, e.g. velX 8 adds 1, with a skid sound and dust.
		if (tile >= 79 && tile <= 103)
		{
			if ( actors[slot].velX != 0 || actors[slot].velY!= 0 )  
			{ if ( Math.abs(actors[slot].turnSpeed) < 5 && ( Math.abs(actors[slot].velX) > 5 || Math.abs(actors[slot].velY)>4  ) )
			 { if ( Math.abs(actors[slot].velX) > Math.abs(actors[slot].velY)  )
				 { actors[slot].turnSpeed += (byte) (Math.abs(actors[slot].velX) / 5); }
				 else { actors[slot].turnSpeed += (byte) (Math.abs(actors[slot].velY) / 5); }
			   sound.play(2); }	
			   
			   spawnEffect(1, actors[slot].posX - 2 + nextRandom() % 4, actors[slot].posY + 2 - nextRandom() % 4, 0, 0, 0, 5, 1, 2, 5, 1);
			} 
			actors[slot].friction = 1;
		}
		// Tiles 104..114 cycle friction through 4..6 and throw short-lived kind-2 effects that
		// drift upward.
		if (tile >= 104 && tile <= 114)
		{
			actors[slot].friction = (byte) (4 + frameCounter%3);
			if ( actors[slot].velX != 0 || actors[slot].velY!= 0 )
			   { spawnEffect(2, actors[slot].posX - 2 + nextRandom() % 4, actors[slot].posY + 2 - nextRandom() % 4, 0, -1, -1, 5, 1, 2, 5, 1); }
		}
		if (tile >= 115 && tile <= 137)
		{
			if ( actors[slot].velX != 0 || actors[slot].velY!= 0 )
			{ spawnEffect(0, actors[slot].posX - 2 + nextRandom() % 4, actors[slot].posY + 2 - nextRandom() % 4, 0, 0, 0, 5, 1, 2, 5, 1); }
			actors[slot].friction = 2;
		} 
		
		// Nine probes: centre, centre-top, middle left and right, both upper corners and three on
		// the bottomY row; each solid one overwrites the recorded hit point.
		if (isSolidTile(tile, slot, srcVelX)) { collisionX = bounds.left; collisionY = bounds.top; }
		if ((tile = tileMap[tileX][topY]) < 0) { tile = 256 + tile; }
		if (isSolidTile(tile, slot, srcVelX)) { collisionX = tileX * tileSize; collisionY = topY * tileSize; } 
		//middle side tiles
		if ((tile = tileMap[leftX][tileY]) < 0) { tile = 256 + tile; }
		if (isSolidTile(tile, slot, srcVelX)) { collisionX = leftX * tileSize; collisionY = tileY * tileSize; }
		if ((tile = tileMap[rightX][tileY]) < 0) { tile = 256 + tile; }
		if (isSolidTile(tile, slot, srcVelX)) { collisionX = rightX * tileSize; collisionY = tileY * tileSize; }
		if ((tile = tileMap[rightX][topY]) < 0) { tile = 256 + tile; }
		if (isSolidTile(tile, slot, srcVelX)) { collisionX = rightX * tileSize; collisionY = topY * tileSize; }
		
		if ((tile = tileMap[leftX][topY]) < 0) { tile = 256 + tile; }
		if (isSolidTile(tile, slot, srcVelX)) { collisionX = rightX * tileSize; collisionY = topY * tileSize; }
		//front and back
		if ((tile = tileMap[tileX][bottomY]) < 0) { tile = 256 + tile; }
		if (isSolidTile(tile, slot, srcVelX)) { collisionX = tileX * tileSize; collisionY = bottomY * tileSize; }
		if ((tile = tileMap[leftX][bottomY]) < 0) { tile = 256 + tile; }
		if (isSolidTile(tile, slot, srcVelX)) { collisionX = leftX * tileSize; collisionY = bottomY * tileSize; }
		if ((tile = tileMap[rightX][bottomY]) < 0) { tile = 256 + tile; }	
		if (isSolidTile(tile, slot, srcVelX)) { collisionX = rightX * tileSize; collisionY = bottomY * tileSize; }
		
		if (collisionX == 0 && collisionY == 0) { return -1; } 
		else 
		{
			// The tile under the recorded point is returned; moveActor only compares the result
			// with -1.
			int wallKey = tileMap[collisionX / tileSize][collisionY / tileSize];
			
			return (byte) wallKey;
		}
	}
	
	/**
	 * Checks one effect (a cone post) against every live car using a box shrunk by 8 px per side.
	 * A hit kicks the post with 1.5 times the car's velocity (6 → 9) plus -3..3, adds a hop on the
	 * ground, and marks the linked gate knocked over. Returns 1 when the post's tile is solid.
	 */
	final byte checkActorCollision(Bounds lifeFrame, byte srcSlot, int arg) 
	{
		for (int slot = 0; slot < 20; slot++) 
		{
			if (actors[slot].life > 0 && effects[srcSlot].life != 0 && lifeFrame.left <= actors[slot].posX + actors[slot].width / 2 - 8 && 
					lifeFrame.left + lifeFrame.width >= actors[slot].posX - actors[slot].width / 2 + 8 && lifeFrame.top <= actors[slot].posY - 8 && 
					lifeFrame.top + lifeFrame.height >= actors[slot].posY - actors[slot].height + 8) 
			{
				effects[srcSlot].velX = (byte) (actors[slot].velX + actors[slot].velX / 2);
				effects[srcSlot].velY = (byte) (actors[slot].velY + actors[slot].velY / 2);
				if (effects[srcSlot].altitude == 0) 
				{
					// Hop height is 2 plus a random value below 1 + (|velX|+|velY|)/2, e.g. speeds
					// 6 and 4 give 2..7.
					effects[srcSlot].verticalVel = (byte) (2 + nextRandom() % (1 + (Math.abs(actors[slot].velX) + Math.abs(actors[slot].velY)) / 2));
				}
				effects[srcSlot].velX += (byte) (nextRandom() % 7) - 3;
				effects[srcSlot].velY += (byte) (nextRandom() % 7) - 3;
				
				if ( effects[srcSlot].link > 0 && effects[srcSlot].link < 20 ) 
				{ cones[effects[srcSlot].link][3] = -2; surfaceFrames =0; }
				
			} 
		}
		
		int tile = tileMap[lifeFrame.left / tileSize][lifeFrame.top / tileSize];
		if (tile < 0) { tile = 256 + tile; }
		if (tile >= 138 && tile <= 185) { return 1; }
		return 0;
	}
	
	final byte checkConeCollision(Bounds bounds, byte attribute) 
	{
		for (int slot = 0; slot < 20; slot++) 
		{
			// A cone scores once per lap: its lap mark is set to currentLap when passed, it is
			// skipped while the mark equals the current lap or it was knocked over (-2), and the
			// last cone hit is skipped until another is hit.
			if ( lastConeHit != slot && cones[slot][3] != currentLap && cones[slot][3] != -2
			){  
				// A horizontal gate is 40 px wide and 20 px tall from its stored corner;
				// overlapping the player's box awards 20 points, a floating label and a sound.
				if ( cones[slot][2] == 0 )
				{
				if ( cones[slot][0] + coneOffsetX * 2 >= bounds.left &&  cones[slot][0]   <= bounds.left + bounds.width &&
					 cones[slot][1] + coneOffsetY >= bounds.top &&   cones[slot][1]   <= bounds.top + bounds.height ) 
				{
					System.out.println( "cone " + slot + " horiz"  ); 
					levelScore += 20;
					lastConeHit = slot;
                    cones[slot][3] = currentLap;
					int texteffect=0;
					if ((texteffect = spawnEffect(10, actors[playerSlot].posX, actors[playerSlot].posY - 12, actors[playerSlot].velX, actors[playerSlot].velY-1,  -1, 15, 1, 2, 0, 0)) < 120) 
					{  effects[texteffect].text = TextTable.get(93) + " +" + 20;  }  
					sound.play(7);
				}
				} else 	
				{
					// A vertical gate is 20 px wide and 40 px tall; scoring is the same as for
					// horizontal gates.
					if ( cones[slot][0] +  coneOffsetY  >= bounds.left &&   cones[slot][0]   <= bounds.left + bounds.width &&
						 cones[slot][1] + coneOffsetX * 2 >= bounds.top &&  cones[slot][1]   <= bounds.top + bounds.height ) 
					{
						System.out.println( "cone " + slot + " vert"  ); 
						levelScore += 20;
						lastConeHit = slot;
						cones[slot][3] = currentLap;
						int texteffect=0;
						if ((texteffect = spawnEffect(10, actors[playerSlot].posX, actors[playerSlot].posY - 12, actors[playerSlot].velX, actors[playerSlot].velY-1,  -1, 15, 1, 2, 0, 0)) < 120) 
						{  effects[texteffect].text = TextTable.get(93) + " +" + 20;  }  
					sound.play(7);
					}
				}
			}
		}
	return (byte) lastConeHit;
	}
	
	/**
	 * Finds the first of the five waypoints whose gate overlaps the player (80x20 horizontal,
	 * 20x80 vertical) and updates lap progress; no overlap, or the same order number as the
	 * current one, changes nothing.
	 */
	final byte checkWaypoint(Bounds bounds, byte slot) 
	{
		int waypoint = 0;
 	    for ( waypoint=0; waypoint<5; waypoint++ )
 	    {
 	    if ( waypoints[waypoint][2] == 0 )
 	    {
 	    	if (  waypoints[waypoint][0] + coneOffsetX * 4 < bounds.left ||   waypoints[waypoint][0]   >  bounds.left + bounds.width
 	    	  ||  waypoints[waypoint][1] + coneOffsetY     < bounds.top  ||   waypoints[waypoint][1]   >  bounds.top + bounds.height ) 
 	    	{  continue; }
 	    	    else { break; }
 	    }
 	    if ( waypoints[waypoint][0] + coneOffsetY < bounds.left || waypoints[waypoint][0] > bounds.left + bounds.width
 	      || waypoints[waypoint][1] + coneOffsetX * 4 < bounds.top || waypoints[waypoint][1] > bounds.top + bounds.height) 
 	       {  continue; } else { break; }
 	    }
 	    
 	   if ( waypoint == 5 ) { return (byte) waypointIndex; }
       	if ( waypointIndex == waypoints[waypoint][4] ) { return (byte) waypointIndex; }
      	
       	boolean wrongWay = false;
      	
      	// Waypoint order is 0,1,2 for raceDirection 1 and 0,2,1 for -1; reaching a waypoint out of
      	// this order shows "wrong way" but still becomes the current waypoint.
      	if ( (raceDirection == 1 && waypoints[waypoint][4] == 1 && waypointIndex != 0 ) ||
                (raceDirection ==1 && waypoints[waypoint][4] == 2 && waypointIndex != 1 ) ||
                (raceDirection ==1 && waypoints[waypoint][4] == 0 && waypointIndex != 2 ) ||
                
                (raceDirection == -1 && waypoints[waypoint][4] == 0 && waypointIndex != 1 ) ||
                (raceDirection == -1 && waypoints[waypoint][4] == 1 && waypointIndex != 2 ) ||
                (raceDirection ==-1 && waypoints[waypoint][4] == 2 && waypointIndex != 0 ) )
             {
                 int texteffect=0;
      		     if ((texteffect = spawnEffect(10, actors[slot].posX, actors[slot].posY - 12, actors[slot].velX, actors[slot].velY-1,  -1, 15, 1, 2, 0, 0)) < 120) 
      		     {  effects[texteffect].text = "wrong way";  }  
      		     wrongWay = true;
             }
      		
              // A lap counts only when order 0 is reached in the correct order, e.g. direction 1
              // coming from waypoint 2; the lap after the last one needed calls finishLevel.
              if ( wrongWay == false )
              {
                  if ( waypoints[waypoint][4] == 0 ) // only the start/finish waypoint counts laps
                    { currentLap ++; sound.play(10); if ( currentLap > lapsNeeded ) { finishLevel(); } }
              }
      		
          waypointIndex = waypoints[waypoint][4];
          System.out.println( "waypoint " + waypointIndex + " horiz"  ); 
	return (byte) waypointIndex;     
	}

/**
 * Returns true when a select key is active; otherwise held up or left moves the selection up and
 * down or right moves it down, wrapping between 1 and maxItems, once per call since tick is
 * throttled.
 */
public final boolean navigateMenu(int maxItems) 
{
	if ( fireHeld || firePressed || menuKeyPressed || selectQueued )
	{	return true; }
			
	if (upHeld || leftHeld) { menuSelection--; if (menuSelection < 1) { menuSelection = maxItems; }  }
	else if (downHeld || rightHeld) { menuSelection++; if (menuSelection > maxItems) { menuSelection = 1; } }
	return false;
}
	
	/**
	 * Thin delegates to StateManager.
	 */
	public final void flushState() { stateManager.flush(); }
	public final void resetState() { stateManager.reset(); }
	public final void loadState() { stateManager.load(); }
	public final void startState() { stateManager.start(); }
	
	/**
	 * Updates the best score for the current difficulty only, then flushes and reloads state
	 * through StateManager.
	 */
	public final void saveScores() 
	{
		if ( totalScore > bestScore1 && difficulty == 1 ) { bestScore1 = totalScore; }
		if ( totalScore > bestScore2 && difficulty == 2 ) { bestScore2 = totalScore; }
		if ( totalScore > bestScore3 && difficulty == 3 ) { bestScore3 = totalScore; }
		stateManager.flush();
		stateManager.load();
	}
	
	/**
	 * Menu state machine run only outside the race and after transitionTime. Flow: splash 13 → 12
	 * (starts loading) → title 0 → main menu 4; new game or continue → vehicle select 16 → level
	 * info 5 → race; results 11 → 5, or course complete 2 after the last level. Each handled tick
	 * blocks input for 300 ms.
	 */
	public final void tick() 
	{
			if ( nextScreen != wwMain.GAME_SCREEN && transitionTime < System.currentTimeMillis() )
			{
				switch (screenState) {
				case 0: screenState = 4; break;
				case 1: 
					if (navigateMenu(5)) 
						switch (menuSelection) 
						{
						case 1:              
							flushState();
							// Resuming re-adds the menu command and switches to the race without
							// any level setup, continuing where the pause began.
							if (!GameCanvas.commandAdded) { GameCanvas.display.addCommand(wwMain.MENU_COMMAND); }
							sound.play(9);
							nextScreen = wwMain.GAME_SCREEN;
							break;
						case 2:  
							if ( soundEnabled == 0 ) { soundEnabled = 1; sound.play(9); }
                            else { soundEnabled = 0; } break; 
						case 3: 
							sound.play(9); 
							// Turning shadows back on resets trails first, so tracks do not jump
							// from stale points.
							if ( drawShadows == 0 ) { saveTrails();  drawShadows = 1; } 
							else { drawShadows = 0; } 
							break; 
						case 4: 
							sound.play(9); 
							if ( autoSteer == 0 ) { autoSteer = 1; } 
							else { autoSteer = 0; }
							break; 
						  case 5: 
							sound.play(9);
							flushState(); screenState = 4; menuSelection = 1; break;
						}
					break;
				case 2: 
						saveScores();
						screenState = 4; break;
				case 4:  if (navigateMenu(6)) 
								 switch (menuSelection) {
								 // New game starts at level 0 and Continue at continueLevel; both
								 // clear the score and go to vehicle select.
								 case 1:   sound.play(9);  continuing = 0;  levelIndex=0; resetScore(); screenState = 16; break;
								 
								 case 2:   sound.play(9);  continuing = 1;  levelIndex=continueLevel; resetScore(); screenState = 16; break;
								 case 3:   sound.play(9);  screenState = 8; break;
								 case 4:   sound.play(9);  screenState = 15; break;
								 case 5:   sound.play(9);  screenState = 9; break;
								 case 6:   canvas.midlet.destroyApp(false); break;
								 } 
						           break;
				// Level info screen: after the last level it goes to course complete with its own
				// delay and returns early; otherwise the level is built and the race starts, with
				// introDone 0 so the intro text plays first.
				case 5: 
					saveScores();
					if ( levelIndex >= 22 ) 
					{
						saveScores(); System.out.println("UpdatedScore");
						screenState = 2; transitionTime = System.currentTimeMillis() + 300L;  return;
					}
					sound.play(1);
					if ( continuing == 1 ) { startState(); } continuing = 0;
				    introDone = 0; 
				    if (!GameCanvas.commandAdded) { GameCanvas.display.addCommand(wwMain.MENU_COMMAND); }
				    setupLevel();  startLevel(); 
					nextScreen = wwMain.GAME_SCREEN;
				
					break;
				case 8: screenState = 17; break;
				case 9: screenState = 4;  break;
				// continueLevel takes levelIndex, already advanced by finishLevel on a pass, so
				// Continue resumes at the next unplayed level.
				case 11:  //end of level 
					int fullReset = 0;
					resetState();
					continueLevel = levelIndex;
					if ( levelIndex >= 22 )
					{
						saveScores(); levelIndex = 0; resetState(); System.out.println("UpdatedScore");
						screenState = 2; break;
					}
					setupLevel();  
                      screenState = 5; break;
				// Sets loadingStep to 2, which makes paintMenus show the loading message and load
				// the game images a few frames later.
				case 12: loadingStep = 2; sound.play(6); break;
				case 13: screenState = 12;  break;
				case 15:   if (navigateMenu(5)) 
				switch (menuSelection) {
				case 1:  
						// Changing the difficulty restarts at level 0; it cycles 1..3.
						difficulty++; if ( difficulty > 3 ) { difficulty = 1; }
						levelIndex=0; resetState(); sound.play(9); break;
			    case 2:  
					   	if ( soundEnabled == 0 ) { soundEnabled = 1; sound.play(9); }
	                    else { soundEnabled = 0; } break;  
				case 3: 
					sound.play(9); 
					if ( drawShadows == 0 ) { drawShadows = 1; saveTrails(); } else { drawShadows = 0; } break;
				case 4: 
					sound.play(9); 
					if ( autoSteer== 0 ) { autoSteer = 1; } else { autoSteer = 0; } break;
				case 5: 
					sound.play(9); 
					flushState();
					screenState = 4; break;
				}
				break;
				// Selection 1..4 becomes vehicle 0..3, and the level is set up so the info screen
				// can show its targets.
				case 16:   if (navigateMenu(4)) 
				{
				  selectedVehicle = (byte) (menuSelection - 1);
				  sound.play(10);
				  setupLevel();  screenState = 5;
				}
				break; 
				case 17: screenState = 4; break;
				}           
				// Common debounce stamp for every branch that did not return early.
				transitionTime = System.currentTimeMillis() + 300L;
			}
			return;
	}
	
	/**
	 * blinkTicks cycles 0..40 and blinks the prompt text during its upper half; leaving the
	 * display while in game returns to the pause menu.
	 */
	public final void updateTransition() 
	{
		if (nextScreen != wwMain.GAME_SCREEN) 
		{
			blinkTicks += 1;
			if (blinkTicks > 40) { blinkTicks = 0; }
		} 
		else if (!GameCanvas.display.isShown()) 
		{
			nextScreen = wwMain.MENU_SCREEN;
			screenState = 1;
		}
	}
	
	public final void paintFrame(Graphics g) 
	{
		// frameCounter also advances in menus, where the second help page animates from it.
		frameCounter++;
		if ( nextScreen == wwMain.GAME_SCREEN ) { paintGame(g); return; }
		paintMenus( g );
	}

	/**
	 * Simulation runs only after the intro text has scrolled; the timer drops one per frame, and
	 * at zero finishLevel ends the race, which fails because no time is left.
	 */
	public final void paintGame(Graphics g) 
	{
		if ( introDone == 1 )
		{
			if ( levelTimer > 0 )
			{
				levelTimer--;
			}
			else { finishLevel(); } //time up
			updateActors(g);
			updateEffects(g);
		}
		// Layer order: ground tiles, trails, effects, cars, overlay tiles and trees above the
		// cars, weather when shadows are on, HUD, then intro text.
		updateCamera(0);
		drawTiles(g,0);
		if ( showTrails == 1 ) { drawTrails(g); }
		drawEffects(g,0);
		drawActors(g);
		drawTiles(g,1);
		if ( drawShadows == 1 )
		{
		if ( weather == 1 ) { drawSnow(g); }
		else if ( weather == 3 ) { drawRain(g); }
		}
		drawHud(g);
		if ( introDone != 1 ) { drawScrollingText(g); }
	}
	
	
	
	 /**
	  * Draws one menu marker from flamesImage, 31 px tall with its base at y: hues 0..2 show a
	  * 24-px strip starting 19 px into the image, hues 3..5 the first 17 px. The field holds that
	  * image once loading has finished.
	  */
	 public final void drawMarker(Graphics g, int x, int y, int hue) 
	 {
		 switch (hue) 
		 {
		 case 0:
		    case 1:
		    case 2:
		      g.setClip(x - 12 + 2, y - 31, 24, 31);
		      g.drawImage(flamesImage, x - 12 - 17, y - 31, Graphics.TOP|Graphics.LEFT);
		      break;
		    case 3:
		    case 4:
		    case 5:
		      g.setClip(x - 8, y - 31, 17, 31);
		      g.drawImage(flamesImage, x - 8, y - 31, Graphics.TOP|Graphics.LEFT);
              break;
		      
		      }
		      	g.setClip(0, 0, screenWidth, screenHeight);
		  }
	 
	 /**
	  * Sizes above 3 draw a five-pixel X (even size) or plus (odd size) in the colour; smaller
	  * sizes draw one pixel.
	  */
	 final void drawDot(Graphics g, int x, int y, int color, int size) 
	 {
	  if ( size > 3 )
	  {
	  g.setColor(color);
	  if ( size % 2 == 0) 
	  {
      g.fillRect(x-1, y-1, 1, 1);
      g.fillRect(x+1, y+1, 1, 1);
      g.fillRect(x-1, y+1, 1, 1);
      g.fillRect(x+1, y-1, 1, 1);	
      g.fillRect(x, y, 1, 1);
	  }
	  else
	  {
	      g.fillRect(x-1, y, 1, 1);
	      g.fillRect(x+1, y, 1, 1);
	      g.fillRect(x, y+1, 1, 1);
	      g.fillRect(x, y-1, 1, 1);
		  g.fillRect(x, y, 1, 1);
	  }
	  }
	  else
	  {
	  g.setColor(color); g.fillRect(x, y, 1, 1);
	  }
	 }
	 
	 /**
	  * Rain drops use snowData as x, y and speed 1..6; a slot is idle while y < 1 and starts in
	  * the top third of the screen with a 1 in 10 chance per frame.
	  */
	 final void drawRain(Graphics g) 
	 { int i;
	 int test;
       for ( i=0; i<25; i++ )
       {
    	   if ( (test = Math.abs(random.nextInt()%10)) == 2 && snowData[i][1] < 1 ) 
    	   { snowData[i][0] = Math.abs(random.nextInt()%screenWidth);
           snowData[i][1] = Math.abs(random.nextInt()%(screenHeight/3));
           snowData[i][2] = 1+ Math.abs(random.nextInt()%6);
           
           }
    	   if ( snowData[i][1] > 0 )
    	   {  
        	   snowData[i][1] += snowData[i][2];
        	   // Adding the camera's movement since the last frame keeps drops fixed to the world
        	   // while the view scrolls.
        	   snowData[i][0] += (lastCameraX-cameraX);
        	   snowData[i][1] += (lastCameraY-cameraY);
        	   // Fast drops jitter left or right by one pixel, slow ones drift left now and then;
        	   // drops near the bottom return to idle.
        	   if ( snowData[i][2] > 3 ) { snowData[i][0] += Math.abs(random.nextInt()%3) - 1; }
        	   else
        	   if ( Math.abs(random.nextInt()%4) == 1 ) { snowData[i][0]--; }
        	   
        	   if ( snowData[i][1] > screenHeight - 8 ) { snowData[i][1] = 0; }
        	   else 
        	   { 
        	   drawDot(g,snowData[i][0], snowData[i][1], whiteColor, snowData[i][2]);   }
    	   }
       }
       lastCameraX = cameraX;
       lastCameraY = cameraY;
	 }
	 /**
	  * Direction 0 draws two 5-px streaks above the point and direction 2 two below it; other
	  * directions draw nothing.
	  */
	 final void drawSnowflake(Graphics g, int x, int y, int cycle, int direction) 
	 {
	  if ( direction == 0 )
	  {
	   GameCanvas.fillRect(x,y-4, 1, 5, (64<<16) | (64<<8) | 255);
	   GameCanvas.fillRect(x,y-8, 1, 5, (128<<16) | (128<<8) | 255);
	  }
	  if ( direction == 2 )
	  {
	   GameCanvas.fillRect(x,y+4, 1, 5, (64<<16) | (64<<8) | 255);
	   GameCanvas.fillRect(x,y+8, 1, 5, (128<<16) | (128<<8) | 255);
	  }
	 }
	 /**
	  * Snow flakes use snowData as x, y, direction and speed; a slot is idle at y -30 and spawns
	  * with a 1 in 10 chance per frame.
	  */
	 final void drawSnow(Graphics g) 
	 { int i;
	   int test;
       int [] colors= { (255<<16) | (136<<8) | 136, (136<<16) | (255<<8) | 136, (170<<16) | (255<<8) | 255, (255<<16) | (255<<8) | 255,
                        (136<<16) | (255<<8) | 255, (255<<16) | (136<<8) | 255, (255<<16) | (255<<8) | 136, (136<<16) | (136<<8) | 136 };
       
       for ( i=0; i<25; i++ )
       {
    	  if ( (test = Math.abs(random.nextInt()%10)) == 2 && snowData[i][1] == -30 ) 
    	   {  snowData[i][2] = 2;
    		  snowData[i][0] = Math.abs(random.nextInt()%screenWidth);
              snowData[i][1] = Math.abs(random.nextInt()%screenHeight);
    	      snowData[i][3] = 2;
    	     if ( snowData[i][2] == 0 ) { snowData[i][1] = screenHeight + 20;  }
    	     if ( snowData[i][2] == 1 ) { snowData[i][0] = -25;  }
         	 if ( snowData[i][2] == 2 ) { snowData[i][1] = -25;  }
         	 if ( snowData[i][2] == 3 ) { snowData[i][0] = screenWidth + 20;  }
    	  }
    	  if ( snowData[i][1] != -30 )
    	  { if ( snowData[i][2] == 0 ) { snowData[i][1] += -3 * snowData[i][3]; }
    	    if ( snowData[i][2] == 1 ) { snowData[i][0] +=  3 * snowData[i][3]; }
    	    if ( snowData[i][2] == 2 ) { snowData[i][1] +=  4 * snowData[i][3]; }
    	    if ( snowData[i][2] == 3 ) { snowData[i][0] += -3 * snowData[i][3]; }
    	    
    	    snowData[i][0] += (lastCameraX-cameraX);
     	    snowData[i][1] += (lastCameraY-cameraY);
    	    // A flake also vanishes at random (1 in 20 per frame) or once it leaves the screen by
    	    // more than about 20 px.
    	    if ( Math.abs(random.nextInt()%20) == 1 ) { snowData[i][1] = -30; }
    	  }
    	  
    	  if ( snowData[i][1] < -30 || snowData[i][0] > screenWidth +20 || snowData[i][1] > screenHeight + 20 || snowData[i][0] < -30 )
    	  { snowData[i][1] = -30; }
    	  else
    	  {
              drawSnowflake(g,snowData[i][0], snowData[i][1],snowData[i][3],snowData[i][2]);
    	  } 
       }
       lastCameraX = cameraX;
       lastCameraY = cameraY;
	 }
	 
	 /**
	  * Menu background: idle slots (y ≤ 0) spawn with a 1 in 20 chance, 34 px below the screen at
	  * x from -44 to screenWidth+43 with kind 0..5. Each rises 1+2*kind px per frame (kind 5: 11
	  * px) and drifts -1..1.
	  */
	 public final void drawParticles(Graphics g) 
	 { int i=0;
		     for ( i=0; i<120; i++ )
		     {
		       if ( particleData[i][1] <= 0 ) { if ( nextRandom() % 20 == 0 ) {  particleData[i][0] = nextRandom()%(screenWidth+88) - 44; particleData[i][1] = screenHeight + 34; particleData[i][2] = nextRandom()%6; } }
		       else {
		       particleData[i][1] += -1 - particleData[i][2]*2;
		       particleData[i][0] += 1 - nextRandom() % 3;
		       }
		     }
		     
		     //particles
		     for ( i=0; i<120; i++ )
		     { if ( particleData[i][2] == 0 ) { drawMarker(g,particleData[i][0],particleData[i][1], particleData[i][2]); } }
		     // Markers are drawn in six passes by kind, so higher kinds appear on top.
		     for ( i=0; i<120; i++ )
		     { if ( particleData[i][2] == 1 ) { drawMarker(g,particleData[i][0],particleData[i][1], particleData[i][2]); } }
		     for ( i=0; i<120; i++ )
		     { if ( particleData[i][2] == 2 ) { drawMarker(g,particleData[i][0],particleData[i][1], particleData[i][2]); } }
		     for ( i=0; i<120; i++ )
		     { if ( particleData[i][2] == 3 ) { drawMarker(g,particleData[i][0],particleData[i][1], particleData[i][2]); } }
		     for ( i=0; i<120; i++ )
		     { if ( particleData[i][2] == 4 ) { drawMarker(g,particleData[i][0],particleData[i][1], particleData[i][2]); } }
		     for ( i=0; i<120; i++ )
		     { if ( particleData[i][2] == 5 ) { drawMarker(g,particleData[i][0],particleData[i][1], particleData[i][2]); } }
		     
		
	 }

	 
	 
	/**
	 * Clears the screen, draws background markers and the title except on some states, paints the
	 * page for screenState, then blinks a prompt at the bottom. During loading it overlays a
	 * message.
	 */
	public final void paintMenus(Graphics g) 
	{	
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight+16);
			if ( screenState != 12 &&  screenState != 13 ) 	drawParticles(g);
			if ( screenState != 12 && screenState != 13 && screenState != 5 && screenState != 11 && screenState != 16 )
			    g.drawImage(titleImage, screenWidth/2, 2, Graphics.TOP|Graphics.HCENTER);
			switch (screenState) 
				{
				case 13:
					drawSplash(g);
					break;
				case 12:
					drawCredits(g);
					break;
				case 11:
					 drawLevelComplete(g);
					 break;
				case 5:
					drawLevelInfo(g);
					break;
				case 4:
					drawMainMenu(g);
					break;
				case 15: 
					drawOptionsScreen(g);
					break;
				case 9: 
					drawHighScores(g);
					break;
				case 8: 
					drawHelpScreen(g);
					break;
				case 1: 
					drawPauseMenu(g);
					break;
				case 17: 
					drawSecondHelpPage(g); 
					break;
				case 16:
					drawVehicleSelect(g); 
					break;
				case 0: 
					drawTitleIcons(g);
					break;
				case 2: 
					drawCourseComplete(g);
					break;
				}
			// The blinking prompt shows during the upper half of blinkTicks; the main and pause
			// menus use a different text entry.
			if ( screenState != 4 && screenState != 1 )
			{ if ( blinkTicks > 20 ) { labelText = TextTable.get(7); GameCanvas.drawText(labelText, centerX, screenHeight - GameCanvas.lineHeight*1, textColor, shadowColor, Graphics.HCENTER | Graphics.TOP); } }
			else { if ( blinkTicks > 20 ) { labelText = TextTable.get(8); GameCanvas.drawText(labelText, centerX, screenHeight - GameCanvas.lineHeight*1, textColor, shadowColor, Graphics.HCENTER | Graphics.TOP); } }
			
			// Loading shows its message for about nine frames so it is painted before the slow
			// image loads, then swaps in the title art, loads the game images and goes to the
			// title state 0.
			if (loadingStep > 1) 
			{
				g.setColor(shadowColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
				loadingStep += 1;
				labelText = TextTable.get(9);
				GameCanvas.drawText(labelText, centerX, centerY - (GameCanvas.lineHeight * 2), textColor, shadowColor, Graphics.HCENTER | Graphics.TOP);
				if (loadingStep > 10) {
					try {
						flamesImage = Image.createImage("/flames.png");
						titleImage = Image.createImage("/titleheading.png");
					} catch (Exception e) { }
					loadMapImages();
					sound.play(6);
					screenState = 0;
					loadingStep = 1;
				}
			}
	}

	final void drawSplash(Graphics g) { g.drawImage(flamesImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER|Graphics.HCENTER); }
	
	/**
	 * Centres the list vertically: lineHeight 12, centerY 100 and 6 items give startY 12 + 100 -
	 * 36 + 10 = 86. The title is drawn only if it clears the title image, and the selected item
	 * gets a 12-px cursor from particlesImage.
	 */
	final void drawMenuList(Graphics g, String title, String[] items, int count, int selected) 
	{
		int startY = GameCanvas.lineHeight + ( centerY - ((count * GameCanvas.lineHeight) >> 1) + 10);
		int itemX = centerX - 25;
		if (startY - GameCanvas.lineHeight * 2 > titleImage.getHeight() / 2 + 20 + 4) 
		{ GameCanvas.drawText(title, startY - GameCanvas.lineHeight * 2, textColor, shadowGray); }
		for (int i = 0; i < count; i++) 
		{
			labelText = items[i];
			if (selected == i + 1) 
			{
				GameCanvas.drawText(labelText, itemX, startY, textColor, shadowGray);
				int iconX = itemX - 12;
				int iconY = startY + GameCanvas.lineHeight / 2 - 4;
				g.setClip(iconX, iconY, 12, 12);
				g.drawImage(particlesImage, iconX - 12, iconY - 36, Graphics.TOP|Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
			} 
			else { GameCanvas.drawText(labelText, itemX, startY, whiteColor, shadowGray); }
			startY += GameCanvas.lineHeight;
		}
	}
	/**
	 * Draws the HUD: score with a medal icon, time, laps and a speed readout with a bar. Each
	 * number is drawn twice, dark and offset by a pixel, as a drop shadow.
	 */
	final void drawHud(Graphics g) 
	{	
		// Medal 0..3 picks a 16-px cell of hudImage from the highest target reached.
		int medal = 0;
        if ( levelScore >= scoreTarget3 ) { medal = 3; }
        else if ( levelScore >= scoreTarget2 ) { medal = 2; }
        else if ( levelScore >= scoreTarget1 ) { medal = 1; }
        
		int iconX = screenWidth - 25 - 16;
		int iconY = 0;
		//points
		g.setClip(iconX, 2, 16, 19);
		g.drawImage(hudImage, iconX - medal*16 , 2, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);			
	    g.drawString(""+displayedScore+"", iconX + 16 + 1, 7, Graphics.TOP|Graphics.LEFT);
		// The shown score counts up one per frame toward levelScore and is yellow while catching
		// up.
		if ( displayedScore < levelScore ) 
		{ g.setColor(255,255,0); displayedScore++; } 
		else { g.setColor(255,255,255); }	
		g.drawString("" + displayedScore + "", iconX + 16, 6, Graphics.TOP|Graphics.LEFT);
		//timer
		g.setClip(2, 2, 16, 19);
		g.drawImage(hudImage, -78 , 2, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
        // The timer is shown as value/60 and value%60 with a padded second field, e.g. 400 → 6:40.
        int min = (levelTimer / 60);
        int sec = levelTimer - min*60;
        g.setColor(0);
		if ( sec < 10 ) { g.drawString(""+min+":0"+sec+"", 21, 7, Graphics.TOP|Graphics.LEFT); g.setColor(255,255,255); g.drawString("" + min + ":0" + sec + "", 20, 6, Graphics.TOP|Graphics.LEFT); }	
		else { g.drawString(""+min+":"+sec+"", 21, 7, Graphics.TOP|Graphics.LEFT); g.setColor(255,255,255); g.drawString("" + min + ":" + sec + "", 20, 6, Graphics.TOP|Graphics.LEFT); }	
		//laps
		g.setClip(2, 20, 16, 19);
		g.drawImage(hudImage, -94 , 20, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
        g.drawString("" + currentLap + "/" + lapsNeeded + "", 21, 25, Graphics.TOP|Graphics.LEFT); 
        // The lap counter turns yellow on the final lap.
        if ( currentLap < lapsNeeded ) { g.setColor(255,255,255); } else { g.setColor(255,255,0); }
        g.drawString(""+currentLap+"/" + lapsNeeded + "", 20, 24, Graphics.TOP|Graphics.LEFT);	
		//speed
		int speed = 10;
		iconY = screenHeight - 20;
		g.setClip(2, iconY, 16, 19);
		g.drawImage(hudImage, -62 , iconY, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		iconY += 4;
		
		speed = Math.abs(actors[playerSlot].velX);  if (Math.abs(actors[playerSlot].velY) > speed) { speed = Math.abs(actors[playerSlot].velY); }
		// The bar target is the faster axis speed times 28 and the bar eases one fifth of the gap
		// per frame, e.g. speed 10 aims at 280 and starts at 56. Colour steps up above 150, 200
		// and 250.
		int color = 0xff << 8;  int targetBar = speed*28;
		if ( speedBar < targetBar ) { speedBar += (targetBar-speedBar)/5; }
		if ( speedBar > targetBar ) { speedBar -= (speedBar-targetBar)/5; }
        if ( speedBar > 150 ) { color = 0xff << 16 | 0xcc << 8; }
        if ( speedBar > 200 ) { color = 0xff << 16 | 0x66 << 8; }
        if ( speedBar > 250 ) { color = 0xff << 16 | 0x20 << 8 | 0x20; }
        
        g.setColor(0);
        g.drawString(""+speedBar+"", 21, iconY+1, Graphics.TOP|Graphics.LEFT); 
		g.setColor(color);			
	    g.drawString(""+speedBar+"", 20, iconY, Graphics.TOP|Graphics.LEFT);
        
	    iconY += 3;
	    int barMax = 285;
		GameCanvas.drawBar(45, iconY+1, screenWidth-48, 4, speedBar, barMax, shadowColor);
	    GameCanvas.drawBar(44, iconY, screenWidth-48, 4, speedBar, barMax, color);
	}

	
	/**
	 * Switches to the menu screen given and blocks tick for 900 ms, so a key still held from the
	 * race does not select a menu item.
	 */
	final void setScreen(int newState) 
	{
		if (!GameCanvas.commandAdded) { GameCanvas.display.removeCommand(wwMain.MENU_COMMAND); }
		nextScreen = wwMain.MENU_SCREEN;
		screenState = newState;
		transitionTime = System.currentTimeMillis() + 900L;
	}
	final void drawCredits(Graphics g) 
	{
		labelText = TextTable.get(0); GameCanvas.drawText(labelText, centerY - GameCanvas.lineHeight * 5 - 5, whiteColor, shadowColor);
		labelText = TextTable.get(1); GameCanvas.drawText(labelText, centerY - GameCanvas.lineHeight * 4 - 5, whiteColor, shadowColor);
		labelText = TextTable.get(2); GameCanvas.drawText(labelText, centerY - GameCanvas.lineHeight * 3 - 5, whiteColor, shadowColor);
		labelText = TextTable.get(3); GameCanvas.drawText(labelText, centerY - GameCanvas.lineHeight * 1, whiteColor, shadowColor);
		labelText = TextTable.get(4); GameCanvas.drawText(labelText, centerY - GameCanvas.lineHeight * 0, whiteColor, shadowColor);
		labelText = TextTable.get(5); GameCanvas.drawText(labelText, centerY + GameCanvas.lineHeight * 1, whiteColor, shadowColor);
		labelText = TextTable.get(6); GameCanvas.drawText(labelText, centerY + GameCanvas.lineHeight * 3, whiteColor, shadowColor);
	}
	
	/**
	 * Five option rows: difficulty name, sound, shadows, steering aid and back. The cursor sits at
	 * the selected row's top plus lineHeight/2 - 4.
	 */
	final void drawOptionsScreen(Graphics g)	
    {
    	int valX = centerX - 25;
    	String difficultyName = "";
    	if ( difficulty == 1 ) { difficultyName = TextTable.get(39);  } else if ( difficulty == 2 ) { difficultyName = TextTable.get(40); } else { difficultyName = TextTable.get(41); } 
    	labelText = TextTable.get(28) + " " + difficultyName; 
    	GameCanvas.drawMenuItem(labelText, valX, centerY -  GameCanvas.lineHeight * 1, shadowColor, textColor, whiteColor, menuSelection == 1);
    	String sound = "";
    	if ( soundEnabled == 1 ) { sound = TextTable.get(42); } else { sound = TextTable.get(43); }
    	labelText = TextTable.get(29) + " " + sound; 
    	GameCanvas.drawMenuItem(labelText, valX, centerY -  GameCanvas.lineHeight * 0, shadowColor, textColor, whiteColor, menuSelection == 2);
    	String shadows = "";
    	if ( drawShadows == 1 ) { shadows = TextTable.get(42); } else { shadows = TextTable.get(43); }
		labelText = TextTable.get(30) + " " + shadows; 
    	GameCanvas.drawMenuItem(labelText, valX, centerY +  GameCanvas.lineHeight * 1, shadowColor, textColor, whiteColor, menuSelection == 3);
    	String steer = "";
    	if ( autoSteer == 1 ) { steer = TextTable.get(42); } else { steer = TextTable.get(43); }
    	labelText = TextTable.get(31) + " " + steer;
    	GameCanvas.drawMenuItem(labelText, valX, centerY +  GameCanvas.lineHeight * 2, shadowColor, textColor, whiteColor, menuSelection == 4);
    	labelText = TextTable.get(44);
    	GameCanvas.drawMenuItem(labelText, valX, centerY +  GameCanvas.lineHeight * 3, shadowColor, textColor, whiteColor, menuSelection == 5);
    	int cursorX = valX - 12;
    	int cursorY = centerY - GameCanvas.lineHeight * 1  + (menuSelection * GameCanvas.lineHeight) - GameCanvas.lineHeight/2 - 4;
    	g.setClip(cursorX, cursorY, 12, 12);
    	g.drawImage(particlesImage, cursorX - 12 , cursorY - 36, Graphics.TOP|Graphics.LEFT);
    	g.setClip(0, 0, screenWidth, screenHeight);
    }
	
	final void drawSecondHelpPage(Graphics g) 
	{
		int y = 0; int labelSpace = 7; int labelRight = screenWidth - 5;
		labelText = TextTable.get(23); GameCanvas.drawText(labelText, centerX, centerY - GameCanvas.lineHeight * 3, whiteColor, shadowColor, Graphics.HCENTER | Graphics.TOP);
		labelText = TextTable.get(24); GameCanvas.drawText(labelText, labelSpace, centerY - GameCanvas.lineHeight * 2, textColor, shadowColor);
		labelText = TextTable.get(25); GameCanvas.drawText(labelText, labelSpace, centerY - GameCanvas.lineHeight * 1, textColor, shadowColor);
        labelText = TextTable.get(26); GameCanvas.drawText(labelText, labelSpace, centerY + GameCanvas.lineHeight * 0, textColor, shadowColor);
        labelText = TextTable.get(27); GameCanvas.drawText(labelText, labelSpace, centerY + GameCanvas.lineHeight * 1, textColor, shadowColor);
        
        // The third icon animates through hudImage cells 0..3, changing every 4 frames.
        int cycle = 4;  int creatureFrame =0;
        creatureFrame = (frameCounter/cycle)%4;
        
        int iconX = centerX+screenWidth/4;
        int iconY = centerY - GameCanvas.lineHeight * 2 - 5;
        g.setClip(iconX, iconY, 16, 19);
        g.drawImage(hudImage, iconX - 80 , iconY, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        
        iconX = centerX+screenWidth/4;
        iconY = centerY - GameCanvas.lineHeight * 1 - 5;
        g.setClip(iconX, iconY, 16, 19);
        g.drawImage(hudImage, iconX - 96 , iconY, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
  
        iconX = centerX+screenWidth/4;
        iconY = centerY + GameCanvas.lineHeight * 0 - 5;
        g.setClip(iconX, iconY, 16, 19);
        g.drawImage(hudImage, iconX - 16 * creatureFrame , iconY, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        
        iconX = centerX+screenWidth/4 -1;
        iconY = centerY + GameCanvas.lineHeight * 1 - 5;
        g.setClip(iconX, iconY, 16, 19);
        g.drawImage(hudImage, iconX - 64 , iconY, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    
	}
	final void drawCourseComplete(Graphics g) 
	{
			// Clearing continueLevel here means Continue after finishing every level starts again
			// at level 0.
			continueLevel = 0;
			labelText = TextTable.get(54); GameCanvas.drawText(labelText, centerY - GameCanvas.lineHeight * 2, whiteColor, shadowColor);
			labelText = TextTable.get(55); GameCanvas.drawText(labelText, centerY + GameCanvas.lineHeight * 0, textColor, shadowColor);
			labelText = TextTable.get(56); GameCanvas.drawText(labelText, centerY + GameCanvas.lineHeight * 2, textColor, shadowColor);
			return;
	}
	/**
	 * Same layout and cursor math as the options screen; the five rows are resume, sound, shadows,
	 * steering aid and quit.
	 */
	final void drawPauseMenu(Graphics g) 
	{	
		int valX = centerX - 25;
		labelText = TextTable.get(50);  
		GameCanvas.drawMenuItem(labelText, valX, centerY -  GameCanvas.lineHeight * 1, shadowColor, textColor, whiteColor, menuSelection == 1);
	    String sound = "";
	    if ( soundEnabled == 1 ) { sound = TextTable.get(42); } else { sound = TextTable.get(43); }
	    labelText = TextTable.get(51) + " " + sound; 
	    GameCanvas.drawMenuItem(labelText, valX, centerY -  GameCanvas.lineHeight * 0, shadowColor, textColor, whiteColor, menuSelection == 2);
	    String shadows = "";
		if ( drawShadows == 1 ) { shadows = TextTable.get(42); } else { shadows = TextTable.get(43); }
		labelText = TextTable.get(52) + " " + shadows; 
		GameCanvas.drawMenuItem(labelText, valX, centerY +  GameCanvas.lineHeight * 1, shadowColor, textColor, whiteColor, menuSelection == 3);
		String steer = "";
	    if ( autoSteer == 1 ) { steer = TextTable.get(42); } else { steer = TextTable.get(43); }
		labelText = TextTable.get(31) + " " + steer;
		GameCanvas.drawMenuItem(labelText, valX, centerY +  GameCanvas.lineHeight * 2, shadowColor, textColor, whiteColor, menuSelection == 4);
		labelText = TextTable.get(53);
		GameCanvas.drawMenuItem(labelText, valX, centerY +  GameCanvas.lineHeight * 3, shadowColor, textColor, whiteColor, menuSelection == 5);
		int cursorX = valX - 12;
		int cursorY = centerY - GameCanvas.lineHeight * 1  + (menuSelection * GameCanvas.lineHeight) - GameCanvas.lineHeight/2 - 4;
		g.setClip(cursorX, cursorY, 12, 12);
		g.drawImage(particlesImage, cursorX - 12 , cursorY - 36, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
			  return;
	}
	/**
	 * Best score per difficulty, each beside hudImage cell 1, 2 or 3.
	 */
	final void drawHighScores(Graphics g) 
	{
		labelText = TextTable.get(45); GameCanvas.drawText(labelText, centerY - GameCanvas.lineHeight * 2, whiteColor, shadowColor);
		labelText = TextTable.get(46)+ " " + bestScore1; GameCanvas.drawText(labelText, centerY + GameCanvas.lineHeight * 0, whiteColor, shadowColor);
		labelText = TextTable.get(47)+ " " + bestScore2; GameCanvas.drawText(labelText, centerY + GameCanvas.lineHeight * 2, whiteColor, shadowColor);
		labelText = TextTable.get(48)+ " " + bestScore3; GameCanvas.drawText(labelText, centerY + GameCanvas.lineHeight * 4, whiteColor, shadowColor);
        
		int iconY = 0;
		int creatureFrame=0;
		//points
		int iconX = centerX-screenWidth/3;
		iconY = centerY + GameCanvas.lineHeight * 0 - 5;
		g.setClip(iconX , iconY, 16, 19);
		g.drawImage(hudImage, iconX  - 16 * (creatureFrame+1), iconY, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		
		iconX = centerX-screenWidth/3;
		iconY = centerY + GameCanvas.lineHeight * 2 - 5;
		g.setClip(iconX , iconY, 16, 19);
		g.drawImage(hudImage, iconX  - 16 * (creatureFrame+2), iconY, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		
		iconX = centerX-screenWidth/3;
		iconY = centerY + GameCanvas.lineHeight * 4 - 5;
		g.setClip(iconX , iconY, 16, 19);
		g.drawImage(hudImage, iconX - 16 * (creatureFrame+3), iconY, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	final void drawTitleIcons(Graphics g) 
	{
		int iconY = centerY + 35;
		if ( titleIconLeft == 0 ) { g.drawImage(hrtImage, centerX - 40, iconY, Graphics.HCENTER | Graphics.VCENTER); }
		else { g.drawImage(scaImage, centerX - 40, iconY, Graphics.HCENTER | Graphics.VCENTER); }
		if ( titleIconRight == 0 ) { g.drawImage(fprImage, centerX + 40, iconY, Graphics.HCENTER | Graphics.VCENTER); return; }
		g.drawImage(catImage, centerX + 40, iconY, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	/**
	 * Vehicle select: menuSelection 1..4 picks the name, portrait and four stat bars. Segments 0-1
	 * use the low colour, 2-3 the mid colour and 4 and up the high colour, so a stat of 6 draws
	 * two of each, each segment screenWidth/32 wide.
	 */
	final void drawVehicleSelect(Graphics g) 
	{
		int iconY = centerY + 25; int vOffset = 5;
		int medX = screenWidth/2;
		int medalX = ( screenWidth/2 + screenWidth/4 );
		int medalFrame = 0;
		int medalWidth = screenWidth/32;
		drawPanel(g);
		GameCanvas.drawText(TextTable.get(86), centerY - GameCanvas.lineHeight * 4 + 2, whiteColor, shadowColor);
		
		int course = menuSelection-1;
		GameCanvas.drawText(vehicleNames[course], medX+6, centerY - GameCanvas.lineHeight * 2, whiteColor, shadowColor);
		GameCanvas.drawText(TextTable.get(87), medX+6, centerY - GameCanvas.lineHeight * 0, whiteColor, shadowColor);
		// vehicleStats holds four stat bars per vehicle, indexed by selection times four.
		for ( medalFrame=0; medalFrame<vehicleStats[course*4]; medalFrame++ )
		{
			g.setColor(barLowColor); if ( medalFrame > 1 ) { g.setColor(barMidColor); } if ( medalFrame > 3 ) { g.setColor(barHighColor); }  
		    g.fillRect(medalX + medalFrame*medalWidth, centerY + GameCanvas.lineHeight * 0 + 3, medalWidth-1, GameCanvas.lineHeight - 4);
		}
		GameCanvas.drawText(TextTable.get(88), medX+6, centerY + GameCanvas.lineHeight * 1, whiteColor, shadowColor);
		for ( medalFrame=0; medalFrame<vehicleStats[1+course*4]; medalFrame++ )
		{
			g.setColor(barLowColor); if ( medalFrame > 1 ) { g.setColor(barMidColor); } if ( medalFrame > 3 ) { g.setColor(barHighColor); }  
		    g.fillRect(medalX + medalFrame*medalWidth, centerY + GameCanvas.lineHeight * 1 + 3, medalWidth-1, GameCanvas.lineHeight - 4);
		}
		GameCanvas.drawText(TextTable.get(89), medX+6, centerY + GameCanvas.lineHeight * 2, whiteColor, shadowColor);
		for ( medalFrame=0; medalFrame<vehicleStats[2+course*4]; medalFrame++ )
		{
			g.setColor(barLowColor); if ( medalFrame > 1 ) { g.setColor(barMidColor); } if ( medalFrame > 3 ) { g.setColor(barHighColor); }  
		    g.fillRect(medalX + medalFrame*medalWidth, centerY + GameCanvas.lineHeight * 2 + 3, medalWidth-1, GameCanvas.lineHeight - 4);
		}
		GameCanvas.drawText(TextTable.get(90), medX+6, centerY + GameCanvas.lineHeight * 3, whiteColor, shadowColor);
		for ( medalFrame=0; medalFrame<vehicleStats[3+course*4]; medalFrame++ )
		{
			g.setColor(barLowColor); if ( medalFrame > 1 ) { g.setColor(barMidColor); } if ( medalFrame > 3 ) { g.setColor(barHighColor); }  
		    g.fillRect(medalX + medalFrame*medalWidth, centerY + GameCanvas.lineHeight * 3 + 3, medalWidth-1, GameCanvas.lineHeight - 4);
		}

	
		if ( menuSelection == 1) { g.drawImage(fprImage, 0 + 45, iconY , Graphics.HCENTER | Graphics.VCENTER); }
		if ( menuSelection == 2) { g.drawImage(hrtImage, 0 + 45, iconY , Graphics.HCENTER | Graphics.VCENTER); }
		if ( menuSelection == 3) { g.drawImage(catImage, 0 + 45, iconY , Graphics.HCENTER | Graphics.VCENTER); }
		if ( menuSelection == 4) { g.drawImage(scaImage, 0 + 45, iconY , Graphics.HCENTER | Graphics.VCENTER); }
	}
	/**
	 * Results screen. It reads lastLevel because a pass already advanced levelIndex; levelScore
	 * and lapsNeeded still hold the finished race until tick runs setupLevel.
	 */
	final void drawLevelComplete(Graphics g) 
	{
		int iconY = centerY + 25; int vOffset = 5;
		int medX = screenWidth/2;
		int medalX = ( screenWidth/2 - screenWidth/5 ); int medalY = 0;
		int medalFrame = 0;
		int medalWidth = 0;
		drawPanel(g);
		
		if ( levelScore >= scoreTarget1  && levelTimer > 0 ) { GameCanvas.drawText(TextTable.get(60), centerY - GameCanvas.lineHeight * 4 + 2, whiteColor, shadowColor); }
		else { GameCanvas.drawText(TextTable.get(61), centerY - GameCanvas.lineHeight * 4 + 2, whiteColor, shadowColor); }
		if ( levelTimer <= 0 ) { GameCanvas.drawText(TextTable.get(66), 6, centerY - GameCanvas.lineHeight * 2, whiteColor, shadowColor); }
		else if ( levelScore >= levelTable[lastLevel * 8 + 5] * lapsNeeded ) { GameCanvas.drawText(TextTable.get(73), 6, centerY - GameCanvas.lineHeight * 2, barMidColor, shadowColor); }
		else if ( levelScore >= levelTable[lastLevel * 8 + 4] * lapsNeeded ) { GameCanvas.drawText(TextTable.get(72), 6, centerY - GameCanvas.lineHeight * 2, highlightColor, shadowColor); }
		else if ( levelScore >= levelTable[lastLevel * 8 + 3] * lapsNeeded ) { GameCanvas.drawText(TextTable.get(71), 6, centerY - GameCanvas.lineHeight * 2, goldColor, shadowColor); }
		else { GameCanvas.drawText(TextTable.get(67), 6, centerY - GameCanvas.lineHeight * 2, whiteColor, shadowColor); }
	
	    labelText = TextTable.get(69); GameCanvas.drawText(labelText, 6, centerY - GameCanvas.lineHeight * 0, whiteColor, shadowColor);
	    labelText = "" + (lastLevel+1); GameCanvas.drawText(labelText, medalX + 0, centerY - GameCanvas.lineHeight * 0, highlightColor, shadowColor);
	    
		labelText = TextTable.get(62); GameCanvas.drawText(labelText, 6, centerY + GameCanvas.lineHeight * 1, whiteColor, shadowColor);
		// levelScore already includes the time bonus, so the race points are shown as levelScore
		// minus the remaining time.
		labelText = "" + ( levelScore - levelTimer ); GameCanvas.drawText(labelText, medalX + 0, centerY + GameCanvas.lineHeight * 1, highlightColor, shadowColor);
		
		labelText = TextTable.get(63); GameCanvas.drawText(labelText, 6, centerY + GameCanvas.lineHeight * 2, whiteColor, shadowColor);
		labelText = "" + levelTimer; GameCanvas.drawText(labelText, medalX + 0, centerY + GameCanvas.lineHeight * 2, highlightColor, shadowColor);
		
		labelText = TextTable.get(64); GameCanvas.drawText(labelText, 6, centerY + GameCanvas.lineHeight * 3, whiteColor, shadowColor);
		labelText = "" + levelScore; 
		if ( levelScore >= levelTable[lastLevel * 8 + 5] * lapsNeeded ) { GameCanvas.drawText(labelText, medalX + 0, centerY + GameCanvas.lineHeight * 3, barMidColor, shadowColor); }
		else if ( levelScore >= levelTable[lastLevel * 8 + 4] * lapsNeeded ) { GameCanvas.drawText(labelText, medalX + 0, centerY + GameCanvas.lineHeight * 3, highlightColor, shadowColor); }
		else if ( levelScore >= levelTable[lastLevel * 8 + 3] * lapsNeeded ) { GameCanvas.drawText(labelText, medalX + 0, centerY + GameCanvas.lineHeight * 3, goldColor, shadowColor); }
		else { GameCanvas.drawText(labelText, medalX + 0, centerY + GameCanvas.lineHeight * 3, whiteColor, shadowColor); }
		
		labelText = "" + totalScore; GameCanvas.drawText(labelText, medalX + 0, centerY + GameCanvas.lineHeight * 4, whiteColor, shadowColor);
        
        // The medal icon is drawn only on screens taller than 120 px and only when time remained.
        if ( screenHeight > 120 && levelTimer > 0 ) 
		{
			medalFrame = 0;  vOffset = 5; medalY = centerY + GameCanvas.lineHeight * 4;
            if ( levelScore >= levelTable[lastLevel * 8 + 5] * lapsNeeded ) { medalFrame = 3; }
            else if ( levelScore >= levelTable[lastLevel * 8 + 4] * lapsNeeded ) { medalFrame = 2; }
            else if ( levelScore >= levelTable[lastLevel * 8 + 3] * lapsNeeded ) { medalFrame = 1; }
            
            vOffset =0; medalY += vOffset;  medalWidth = 16;
			g.setClip(16, medalY, medalWidth, 19);
			g.drawImage(hudImage, 16 - medalFrame*medalWidth, medalY, Graphics.TOP|Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		
		if ( selectedVehicle == 0) { g.drawImage(fprImage, medX + 45, iconY , Graphics.HCENTER | Graphics.VCENTER); }
		if ( selectedVehicle == 1) { g.drawImage(hrtImage, medX + 45, iconY , Graphics.HCENTER | Graphics.VCENTER); }
		if ( selectedVehicle == 2) { g.drawImage(catImage, medX + 45, iconY , Graphics.HCENTER | Graphics.VCENTER); }
		if ( selectedVehicle == 3) { g.drawImage(scaImage, medX + 45, iconY , Graphics.HCENTER | Graphics.VCENTER); }
	}
	final void drawMainMenu(Graphics g) 
	{
		drawMenuList(g, "", new String[] { TextTable.get(33),TextTable.get(34),TextTable.get(35),TextTable.get(36),TextTable.get(37),TextTable.get(38)}, 6, menuSelection);
	}
	
	/**
	 * Two header boxes and two taller body boxes, one on each half of the screen; each is a border
	 * rectangle with a fill inset by one pixel.
	 */
	final void drawPanel(Graphics g)
	{
		int medX = screenWidth/2;
		g.setColor(borderColor);
		g.fillRect(1 + medX, centerY - GameCanvas.lineHeight * 2 - 4, screenWidth - medX - 6, GameCanvas.lineHeight * 1 + 7);
		g.setColor(panelColor);
		g.fillRect(2 + medX, centerY - GameCanvas.lineHeight * 2 - 3, screenWidth - medX - 8, GameCanvas.lineHeight * 1 + 5);
		g.setColor(borderColor);
		g.fillRect(3, centerY - GameCanvas.lineHeight * 2 - 4, screenWidth - medX - 6, GameCanvas.lineHeight * 1 + 7);
		g.setColor(panelColor);
		g.fillRect(4, centerY - GameCanvas.lineHeight * 2 - 3, screenWidth - medX - 8, GameCanvas.lineHeight * 1 + 5);
		
		g.setColor(borderColor);
		g.fillRect(1 + medX, centerY - GameCanvas.lineHeight * 1 + 4, screenWidth - medX - 6, GameCanvas.lineHeight * 6 );
		g.setColor(redColor);
		g.fillRect(2 + medX, centerY - GameCanvas.lineHeight * 1 + 5, screenWidth - medX - 8, GameCanvas.lineHeight * 6 -2);
		g.setColor(borderColor);
		g.fillRect(3, centerY - GameCanvas.lineHeight * 1 + 4, screenWidth - medX - 6, GameCanvas.lineHeight * 6 );
		g.setColor(redColor);
		g.fillRect(4, centerY - GameCanvas.lineHeight * 1 + 5, screenWidth - medX - 8, GameCanvas.lineHeight * 6 -2);
	}
	
	/**
	 * Level info before a race: targets scaled by laps, start time, course name (with " rev" for
	 * direction -1), lap count, type text and a weather line whose colour depends on the weather
	 * value.
	 */
	final void drawLevelInfo(Graphics g) 
	{
		int medX = screenWidth/2;
		int medalX = ( screenWidth/2 + screenWidth/4 )  + screenWidth/20;
		drawPanel(g);
		
		GameCanvas.drawText(TextTable.get(68), centerY - GameCanvas.lineHeight * 4 + 2, whiteColor, shadowColor);
		labelText = TextTable.get(70); GameCanvas.drawText(labelText, medX + 6, centerY - GameCanvas.lineHeight * 2, whiteColor, shadowColor);
		labelText = TextTable.get(69) + " " + (levelIndex+1); GameCanvas.drawText(labelText, 6, centerY - GameCanvas.lineHeight * 2, whiteColor, shadowColor);
		labelText = TextTable.get(71); GameCanvas.drawText(labelText, medX + 6, centerY - GameCanvas.lineHeight * 0, whiteColor, shadowColor);
		labelText = "" + (levelTable[levelIndex * 8 + 3] * lapsNeeded); GameCanvas.drawText(labelText, medalX + 0, centerY - GameCanvas.lineHeight * 0, goldColor, shadowColor);
		labelText = TextTable.get(72); GameCanvas.drawText(labelText, medX + 6, centerY + GameCanvas.lineHeight * 1, whiteColor, shadowColor);
		labelText = "" + (levelTable[levelIndex * 8 + 4] * lapsNeeded); GameCanvas.drawText(labelText, medalX + 0, centerY + GameCanvas.lineHeight * 1, highlightColor, shadowColor);
		labelText = TextTable.get(73); GameCanvas.drawText(labelText, medX + 6, centerY + GameCanvas.lineHeight * 2, whiteColor, shadowColor);
		labelText = "" + (levelTable[levelIndex * 8 + 5] * lapsNeeded); GameCanvas.drawText(labelText, medalX + 0, centerY + GameCanvas.lineHeight * 2, barMidColor, shadowColor);
		labelText = TextTable.get(74); GameCanvas.drawText(labelText, medX + 6, centerY + GameCanvas.lineHeight * 3, whiteColor, shadowColor);
		labelText = "" + levelTimeStart; GameCanvas.drawText(labelText, medalX + 0, centerY + GameCanvas.lineHeight * 3, whiteColor, shadowColor);
		
		labelText = TextTable.get( 75 + levelTable[levelIndex * 8 + 0 ] );
		if ( levelTable[levelIndex * 8 + 7] == -1 ) { labelText += " rev";  }
		GameCanvas.drawText(labelText, 6, centerY - GameCanvas.lineHeight * 0, whiteColor, shadowColor);
		labelText = TextTable.get(81) + " " + levelTable[levelIndex * 8 + 1]; GameCanvas.drawText(labelText, 6, centerY + GameCanvas.lineHeight * 1, whiteColor, shadowColor);
		GameCanvas.drawText(TextTable.get(78 + levelTable[levelIndex * 8 + 0 ]), 6, centerY + GameCanvas.lineHeight * 2, whiteColor, shadowColor);
		
	    if (levelTable[levelIndex * 8 + 2] == 0) { GameCanvas.drawText(TextTable.get(82 + levelTable[levelIndex * 8 + 2] ), 6,
		centerY + GameCanvas.lineHeight * 3, barMidColor, shadowColor); }
	    if (levelTable[levelIndex * 8 + 2] == 1) { GameCanvas.drawText(TextTable.get(82 + levelTable[levelIndex * 8 + 2] ), 6,
		centerY + GameCanvas.lineHeight * 3, grayColor, shadowColor); }
	    if (levelTable[levelIndex * 8 + 2] == 2) { GameCanvas.drawText(TextTable.get(82 + levelTable[levelIndex * 8 + 2] ), 6,
		centerY + GameCanvas.lineHeight * 3, highlightColor, shadowColor); }
	    if (levelTable[levelIndex * 8 + 2] == 3) { GameCanvas.drawText(TextTable.get(82 + levelTable[levelIndex * 8 + 2] ), 6,
		centerY +  GameCanvas.lineHeight * 3, whiteColor, shadowColor); }
	}
	final void drawHelpScreen(Graphics g) 
	{
		int y = 0; int labelSpace = 7; int labelRight = screenWidth - 5;
		
		labelText = TextTable.get(11); GameCanvas.drawText(labelText, centerX, centerY - GameCanvas.lineHeight * 3, whiteColor, shadowColor, Graphics.HCENTER | Graphics.TOP);
		labelText = TextTable.get(12); GameCanvas.drawText(labelText, labelSpace, centerY - GameCanvas.lineHeight * 2, textColor, shadowColor);
		labelText = TextTable.get(13); GameCanvas.drawText(labelText, labelRight, centerY - GameCanvas.lineHeight * 2, textColor, shadowColor, Graphics.RIGHT | Graphics.TOP);
		labelText = TextTable.get(14); GameCanvas.drawText(labelText, labelSpace, centerY - GameCanvas.lineHeight * 1, textColor, shadowColor);
		labelText = TextTable.get(15); GameCanvas.drawText(labelText, labelRight, centerY - GameCanvas.lineHeight * 1, textColor, shadowColor, Graphics.RIGHT | Graphics.TOP);
		labelText = TextTable.get(16); GameCanvas.drawText(labelText, labelSpace, centerY + GameCanvas.lineHeight * 0, textColor, shadowColor);
		labelText = TextTable.get(17); GameCanvas.drawText(labelText, labelRight, centerY + GameCanvas.lineHeight * 0, textColor, shadowColor, Graphics.RIGHT | Graphics.TOP);
		labelText = TextTable.get(18); GameCanvas.drawText(labelText, labelSpace, centerY + GameCanvas.lineHeight * 1, textColor, shadowColor);
		labelText = TextTable.get(19); GameCanvas.drawText(labelText, labelRight, centerY + GameCanvas.lineHeight * 1, textColor, shadowColor, Graphics.RIGHT | Graphics.TOP);
		labelText = TextTable.get(20); GameCanvas.drawText(labelText, centerX, centerY + GameCanvas.lineHeight * 2, whiteColor, shadowColor, Graphics.HCENTER | Graphics.TOP);
		labelText = TextTable.get(12); GameCanvas.drawText(labelText, labelSpace, centerY + GameCanvas.lineHeight * 3, textColor, shadowColor);
		labelText = TextTable.get(21); GameCanvas.drawText(labelText, labelRight, centerY + GameCanvas.lineHeight * 3, textColor, shadowColor, Graphics.RIGHT | Graphics.TOP);
		labelText = TextTable.get(22); GameCanvas.drawText(labelText, labelSpace, centerY + GameCanvas.lineHeight * 4, textColor, shadowColor);
		labelText = TextTable.get(21); GameCanvas.drawText(labelText, labelRight, centerY + GameCanvas.lineHeight * 4, textColor, shadowColor, Graphics.RIGHT | Graphics.TOP);
		return;
	}
	/**
	 * Scrolls the intro text up 2 px per frame; after it passes 30, which takes 16 frames,
	 * introDone lets paintGame start simulating.
	 */
	final void drawScrollingText(Graphics g) 
	{
			scrollOffset += 2;
			labelText = TextTable.get(10);
			GameCanvas.drawText(labelText, centerY - scrollOffset, whiteColor, shadowColor);
			if (scrollOffset > 30) { introDone = 1; scrollOffset = 0; }
	    return;
	 }
}
