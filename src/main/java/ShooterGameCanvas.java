/*
 * Runs a side-scrolling shooter on a 176x208 full-screen canvas. One game thread, run, advances a
 * screen-state machine and paces each pass to at least 80 ms, while paint draws whatever
 * screenState and subState select. Both work on this object's fields: run changes the state and
 * then calls repaint and serviceRepaints so paint draws it, and some paint cases move the state on
 * themselves, such as splash counters and end-of-round timers. Images come from packed resources
 * (sprites from /data1, and tiles from /data3 composed into ten background columns as /data2
 * lists), level layout comes from LevelData, and the player name and high scores live in a
 * two-record record store. The map wraps every 880 pixels, and drawDelta measures every horizontal
 * distance across that seam.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ShooterGameCanvas extends FullCanvas implements Runnable {

	private String statusText;

	/**
	 * Written with a different small number as run, updateVisibility, updateEntities,
	 * chooseBehavior, tryFire and fireAt begin, so it holds the most recent step the game thread
	 * reached.
	 */
	private int phaseId;

	/**
	 * Set in paint to the index of the sprite about to be drawn in the game view, so after a
	 * failed draw it names the last sprite tried; 1000 marks the start of a game-view frame.
	 */
	private int spriteId;

	/**
	 * Told to quit once run leaves its loop, whether through the stopped flag or through an
	 * exception.
	 */
	Qcs owner;

	/**
	 * Opened by loadRecords and saveProgress and, on their normal path, closed and set back to
	 * null before they return; saveProgress writes its record only when it finds this field null
	 * on entry.
	 */
	RecordStore recordStore;

	/**
	 * Ten 88x208 background columns built by loadImages; side by side they span the 880-pixel map,
	 * so column i covers map x from 88 * i.
	 */
	Image[] sceneImages;
	/**
	 * The 58 images cut from /data1 by loadSpriteSheet; the int fields ending in Sprite, and the
	 * literal indexes in paint, point into this array.
	 */
	Image[] spriteImages;

	Thread gameThread;

	/**
	 * Fetched again from the Graphics of each paint call, because mirrored entity sprites need its
	 * drawImage with a flip flag.
	 */
	DirectGraphics directGraphics;

	static Random random = new Random();

	/**
	 * Built from resource bytes by loadSound and played through playSound; it stays null if
	 * loading fails.
	 */
	Sound sound;

	/**
	 * Font.getFont(0, 0, 8) asks for the system face, plain style and small size; fontHeight, read
	 * from it in initArrays, sets the spacing of every menu row.
	 */
	Font font = Font.getFont(0, 0, 8);

	int fontHeight;

	/**
	 * Drives the splash screens: paint case 0 counts it up once per repaint, run starts loading
	 * when it reads 1, and cases 1 and 50 set it to 1 after their single full draw so later
	 * repaints draw nothing.
	 */
	int frameCounter = 0;

	Image logoImage;
	Image sloganImage;
	/**
	 * Top-level state read by both run and paint: 0, 1 and 50 are splash screens, 17 is the menu
	 * system, 19 starts a match, 2 and 35 set up a round, 3 is play, 7 and 8 are the in-game shop,
	 * 20 shows results, and 100, 101 and 102 are the 30-frame end-of-round messages.
	 */
	private int screenState;
	/**
	 * Step inside state 17. In the pairs 1/2, 6/7, 26/27, 30/31 and 46/47, paint draws the whole
	 * screen in the first value and moves to the second, whose later paints redraw only what
	 * changed while run reads the keys for it.
	 */
	private int subState;
	/**
	 * Highlighted item of the current menu, shop or name grid. paint compares it with
	 * prevMenuIndex, redraws only those two items and then copies it across; setting prevMenuIndex
	 * to 100, which no drawMenuItem case handles, makes paint redraw the current item alone.
	 */
	private int menuIndex;
	private int prevMenuIndex;
	/**
	 * Width in pixels of the fill that paint draws inside the 103-pixel bar frame in state 19.
	 */
	private int loadProgress;
	private boolean soundOn = true;
	private int flashTimer;
	/**
	 * Ends run's loop when true; set by the exit menu items and by any exception caught in paint.
	 */
	private boolean stopped = false;
	/**
	 * Match length in minutes, kept in 5..20 by the settings screen; state 19 turns it into
	 * timeLimitMs, so 10 minutes gives 600000 ms.
	 */
	private int durationMinutes = 10;
	/**
	 * 0, 1 or 2. It picks the row of enemyDamage, multiplies kills in the score, and picks which
	 * 110-byte block of the high-score record is read and written.
	 */
	private int difficulty;
	private int mapIndex;
	/**
	 * lastFrameTime and roundTime measure the current round, which times the marker event;
	 * lastTick and elapsedTime measure the whole match against timeLimitMs. Leaving the shop
	 * resets both last-time values, so time spent in the shop counts toward neither total.
	 */
	private long lastFrameTime;
	private long elapsedTime;
	private long lastTick;
	private long roundTime;
	private int killCount;
	private int winCount;
	private int lossCount;
	private int deathCount;
	private long hitTimeNow;
	private int score;
	private final long idleTimeoutMs = 180000L;
	private long timeLimitMs;
	/**
	 * Map x of the screen's left edge, kept in 0..879. The aim point sits at screen x 88, so its
	 * map x (playerStats[5]) is mapScroll + 88 wrapped at 880.
	 */
	private int mapScroll;
	/**
	 * Character codes of the player name: 0..25 are letter glyphs and 26..35 digit glyphs, the
	 * same numbers as the cells of the name-entry grid. At most six are used, and nameLength
	 * counts them.
	 */
	int[] nameBuffer;
	int nameLength;
	/**
	 * highScores and highScoreNames exist only while paint builds the high-score table in subState
	 * 41, which allocates them, fills them through loadRecords(2) and sets them back to null.
	 */
	int[] highScores;
	int[][] highScoreNames;
	/**
	 * Map x of the marker, picked at random when a round passes 90 seconds.
	 */
	private int eventX;
	private final int markerY = 170;
	/**
	 * 0 means no event. paint counts 1 up to 20 while blinking the top-right marker icon on odd
	 * values, then toggles 20 and 21 on each frame the marker is on screen, adding two dots on 21.
	 */
	private int eventState;
	/**
	 * Time at which the fire key began holding over the marker, or 0. run turns the time since
	 * then into lockProgress at one pixel per 50 ms, and keyReleased clears it, so letting go
	 * restarts the count.
	 */
	private long lockStart;
	private int lockProgress;
	/**
	 * Frames left on an end-of-round message; paint sets the next state when its decrement reaches
	 * 0.
	 */
	private int endTimer;
	private boolean keyHeld;
	private int keyCode;
	/**
	 * keyPressed sets it to 1 and each run pass that sees a held key adds 1, so keyRepeat == 1
	 * marks the first pass of a press and keyRepeat % n == 1 acts once every n passes while held
	 * (passes 1, n + 1, 2n + 1, ...).
	 */
	private int keyRepeat;
	private int skyColor;
	/**
	 * Top of the sky strip in the shifted coordinates of the game view; paint fills 76 pixels up
	 * from y 0 when the view is shifted down to follow an aim above y 104.
	 */
	private int skyTop;
	/**
	 * [width, height] per prop kind; only the width is read, to cull and clip props.
	 */
	private int[][] spriteSizes;
	private final int[] offsetTable = { 0, 122, 108 };
	/**
	 * props and farProps hold [kind, map x, top y]; loadLevel fills them along with propCount and
	 * farPropCount. Kind k is drawn with spriteImages[propSprite + k].
	 */
	private int[][] props;
	private int[][] farProps;

	final int maxProps;

	final int maxFarProps;
	int propCount = 5;

	private int farPropCount;

	/**
	 * barriers and farBarriers hold [centre x, top y, half width, height]. In tryFire, a shot
	 * whose aim falls inside one is recorded as stopped there: near barriers shield layers 3 to 5,
	 * and far barriers shield layer 5.
	 */
	private int[][] barriers;

	private int[][] farBarriers;
	final int maxBarriers = 5;
	final int maxFarBarriers = 2;
	private int barrierCount;
	private int farBarrierCount;

	/**
	 * lowerZones and upperZones hold [left x, right x] map spans. Layers 3 and 4 are seen and shot
	 * only through a lower zone, and layer 5 only through an upper zone; entities[.][15] records
	 * which zone.
	 */
	private int[][] lowerZones;
	private int[][] upperZones;
	final int maxLowerZones = 4;
	final int maxUpperZones = 4;
	int lowerZoneCount = 4;
	int upperZoneCount;
	public int[][] platformRange;
	public int[] platformY;
	/**
	 * [width, height] indexed by entities[.][13]. The width becomes the entity's half width [12],
	 * and the height sets the vertical bands that fireAt uses to scale damage.
	 */
	private int[][] hitboxSizes;
	/**
	 * Indexed [difficulty][column]. fireAtPlayer uses column kind - 1, the area attack of action 6
	 * uses column 4, and the close attack of action 8 uses column 5; going down the rows, no value
	 * ever drops.
	 */
	private int[][] enemyDamage;
	/**
	 * Base damage per weapon, indexed by playerStats[2] - 1; fireAt deals it shifted right by 3, 2
	 * or 1 according to where the shot lands. Example: weapon 2 has 400, giving 50, 100 or 200.
	 */
	private int[] weaponPower;
	/**
	 * Looked up with randomInt(10): a shift of 1 on one roll in ten, 2 on six and 3 on three, so
	 * most hits deal a quarter of the base damage.
	 */
	private final int[] damageShift = { 1, 2, 2, 2, 2, 2, 2, 3, 3, 3 };
	private int[] fireAmounts;
	/**
	 * Results of one shot, built by tryFire and cleared by handleFireKey: [0] counts the results,
	 * and [1..3] hold 10 + slot for an entity hit, 100 when a near barrier or the ground stops the
	 * shot, and 200 for a far barrier or the background. tryFire stops once [0] reaches
	 * playerStats[13].
	 */
	private int[] fireTargets;
	/**
	 * Muzzle effect read by paint: 1 or 2 shows sprite 37 or 38 for one frame, 3 starts the blast
	 * sprites 40 to 42 over three frames, and paint resets it to 0 afterwards.
	 */
	private int muzzleFrames;
	private int spareCounter;
	/**
	 * Up to three ground flashes from action 6, each [map x, frames left]; paint draws sprite 43 -
	 * frames left and counts the frames down, and a slot with 0 frames is free.
	 */
	private int[][] flashes;
	/**
	 * Set by tryFire when a shot goes off and cleared by paint after it draws the recoil frame, so
	 * each shot shows one recoil frame and lifts the crosshair by 2 pixels for it.
	 */
	private boolean firing;
	// Per entity: [2] kind, [4] layer, [5] visibility, [6] sprite, [7] x, [8] y, [9] health,
	// [10] action, [11] action timer, [12] half width, [13] hitbox, [14] base sprite,
	// [15] zone, [16] in line of fire, [17]/[18] visible range, [19] mirrored
	private int[][] entities;
	/**
	 * Player state: [0] money capped at 16000, [1] bought gun (0 for none, or 1 or 2), [2] weapon
	 * in hand (1, 2, 3 or 6), [3] armour, [4] fire cooldown in passes, [5] aim map x, [6] aim
	 * screen y in 28..173, [7] health, [8] ammo for weapon 3, [9] ammo for the bought gun, and
	 * [13] how many results one shot may collect.
	 */
	private int[] playerStats;
	/**
	 * Next-action table used after an attack. The row is entities[.][0] (0..2) and the column is
	 * randomInt(10): 1 makes the entity stand and record the aim x for action 18, 3 starts the
	 * kind's attack, and 9 makes it walk. Row 1 walks on 8 rolls out of 10.
	 */
	private final int[][] behaviorTableA = {
		{ 1, 1, 1, 3, 3, 3, 3, 3, 3, 9 },
		{ 1, 9, 9, 9, 9, 9, 9, 9, 9, 3 },
		{ 1, 1, 1, 9, 9, 9, 9, 1, 3, 3 } };
	/**
	 * Same lookup after a walk, except that a 3 goes through chooseBehavior. Row 1 mostly stands
	 * and aims, with 6 rolls out of 10 giving 1.
	 */
	private final int[][] behaviorTableB = {
		{ 1, 1, 1, 1, 3, 3, 3, 3, 3, 9 },
		{ 3, 3, 3, 1, 1, 1, 1, 1, 1, 9 },
		{ 1, 1, 1, 1, 9, 9, 3, 3, 3, 1 } };
	/**
	 * Slots in use, 9 of the 10 rows of entities; every entity loop runs up to this bound.
	 */
	private int entityTotal;
	private int enemiesLeft;
	/**
	 * Slot groups by layer, set again by resetRound: slots 0-1 are layer 5 (farthest), 2-3 layer
	 * 4, 4-5 layer 3, 6 layer 2, 7 the platform (layer 1) and 8 the target (layer 0). paint and
	 * tryFire walk the slots in this order, so this order is what makes far layers draw first and
	 * near layers take shots first.
	 */
	private int layer5Start;
	private int layer5SpawnCount;
	private int layer4Start;
	private int layer4SpawnCount;
	private int layer3Start;
	private int layer3SpawnCount;
	private int layer2Start;
	private int layer2SpawnCount;
	private int platformStart;
	private int platformSpawnCount;
	private int targetStart;
	private int targetSpawnCount;

	/**
	 * The map is 880 pixels wide and wraps, so 440 is the largest distance drawDelta returns
	 * either way. At aim y 104 or lower on screen the game view is not shifted.
	 */
	final int mapWidth = 880;
	final int groundY = 104;
	final int halfMapWidth = 440;
	/**
	 * Character codes of the digit keys '1' to '9' as keyPressed reports them; run pairs each with
	 * an arrow or soft-key code.
	 */
	private final int keyNum1 = 49;
	private final int keyNum4 = 52;
	private final int keyNum5 = 53;
	private final int keyNum7 = 55;
	private final int keyNum9 = 57;
	private final int keyNum2 = 50;
	private final int keyNum3 = 51;
	private final int colorPanelDark;
	private final int colorPanel;
	private final int colorSelected;
	private final int colorHighlight;
	private final int colorShadow = 8888425;
	private final int colorFill = 1317666;
	private final int colorBorder = 5390604;
	private final int colorDim;
	private final int colorAccent;
	private final int weaponCount = 7;
	private final int menuCount = 5;
	private final int menuItemCount = 8;
	private final int maxLives = 12;
	private final int spriteLimit = 6;
	private static final int maxAmmoSlots = 6;
	private static final int lowAmmoLimit = 3;
	private static final int minPlayerState = 1;
	private static final int maxPlayerState = 5;
	private static final int mediumPlayerState = 2;
	private static final int highPlayerState = 4;
	private final int[][] orderTable = { { 2, 4, 1, 3 }, { 1, 4, 3, 5 } };
	private static final int shotDelay = 20;
	private static final int enemyDelay = 20;
	private static final int zoneDelay = 20;
	private static final int burstCount = 6;
	private static final int burstLimit = 6;
	private static final int voidSlot = 6;
	private static final int cooldownSteps = 4;
	private final int frameIdle = 0;
	private final int frameOne = 1;
	private final int frameTwo = 2;
	private final int frameThree = 3;
	private final int frameFour = 4;
	private final int frameFive = 5;
	private final int frameSix = 6;
	private final int frameSeven = 7;
	private final int frameEight = 8;
	private final int frameNine = 9;
	private final int spriteBase = 55;
	private final int spriteZero = 0;
	private final int spriteOne = 1;
	private final int spriteSeventeen = 17;
	private final int spriteNineteen = 19;
	private final int spriteThirtyFive = 35;
	private final int twoConst = 2;
	private final int threeConst = 3;
	private final int spriteThirty = 30;
	private final int fourConst = 4;
	private final int twentyConst = 20;
	private final int sevenConst = 7;
	private final int twentyFive = 25;
	private final int hundred = 100;
	private final int hundredOne = 101;
	private final int hundredTwo = 102;
	private final int nines = 999;
	private final int oneConst = 1;
	private final int sixConst = 6;
	private final int eleven = 11;
	private final int sixteen = 16;
	private final int twentyOne = 21;
	private final int twentySix = 26;
	private final int thirtyOne = 31;
	private final int thirtySix = 36;
	private final int fortyOne = 41;
	private final int fortySix = 46;
	private final int fifty = 50;
	final int zero = 0;
	final int fourSlots = 4;
	final int eightConst = 8;
	final int hundredSprite = 100;
	final int twelve = 12;
	final int sixteenHud = 16;
	final int hundredAlt = 100;
	final int twentyHud = 20;
	final int twentyFiveHud = 25;
	final int twentySixHud = 26;
	final int twentySeven = 27;
	final int twentyEight = 28;
	final int twentyNine = 29;
	/**
	 * Sprite indexes into spriteImages; paint, drawMenuItem and drawWeaponLabel draw clipped
	 * windows of several of these strips.
	 */
	int menuBannerSprite = 30;
	int menuPictureSprite = 31;
	int markerSprite = 32;
	final int thirtyThree = 33;
	final int thirtySeven = 37;
	final int thirtyEight = 38;
	final int thirtyNine = 39;
	int blastSprite = 40;
	int fortyOneAlt = 41;
	int fortyTwo = 42;
	int hudIconSprite = 43;
	final int fortyFour = 44;
	int digitSprite = 45;
	int captionSprite = 46;
	int barEndSprite = 47;
	int shopItemSprite = 48;
	int fortyNine = 49;
	int fiftySprite = 50;
	int crosshairSprite = 51;
	int fiftyTwo = 52;
	int fiftyThree = 53;
	int fiftyFour = 54;
	int fiftyFive = 55;
	int fiftySix = 56;
	int fiftySeven = 57;
	int fortyThreeAlt = 43;
	/**
	 * Base index for props: a prop of kind k uses spriteImages[52 + k].
	 */
	int propSprite = 52;
	/**
	 * Values of DirectGraphics.FLIP_HORIZONTAL and FLIP_VERTICAL; paint passes flipHorizontal for
	 * entities whose [19] is set.
	 */
	public final int flipHorizontal = 8192;
	public final int flipVertical = 16384;
	private final int screenWidth = 176;
	private final int screenHeight = 208;

	/**
	 * Sets only tables and starting counts. The arrays that hold game state are allocated later by
	 * initArrays, which run calls during the first splash, so no game code can touch them before
	 * that.
	 */
	public ShooterGameCanvas(Qcs owner) {
		this.skyColor = 8103898;
		this.spriteSizes = new int[][] {
			{ 44, 14 },
			{ 46, 36 },
			{ 32, 36 },
			{ 23, 26 },
			{ 28, 9 },
			{ 28, 22 }
		};
		this.maxProps = 7;
		this.maxFarProps = 2;
		this.farPropCount = 0;
		this.barrierCount = 5;
		this.farBarrierCount = 0;
		this.upperZoneCount = 4;
		// One entry per platform slot: the x range and, in platformY, the y.
		this.platformRange = new int[][] { { 410, 598 } };
		this.platformY = new int[] { 87 };
		this.hitboxSizes = new int[][] {
			{ 12, 19 },
			{ 22, 20 },
			{ 19, 29 },
			{ 32, 31 },
			{ 14, 19 },
			{ 22, 20 },
			{ 19, 26 },
			{ 32, 30 },
			{ 11, 19 },
			{ 19, 20 },
			{ 17, 28 },
			{ 28, 30 },
			{ 14, 20 },
			{ 18, 19 },
			{ 18, 29 },
			{ 27, 29 },
			{ 15, 19 },
			{ 17, 20 },
			{ 23, 29 },
			{ 26, 31 },
			{ 49, 43 },
			{ 32, 43 }
		};
		this.enemyDamage = new int[][] { { 60, 80, 40, 60, 40, 60 }, { 80, 100, 60, 80, 60, 80 }, { 120, 120, 80, 100, 80, 100 }
		};
		this.weaponPower = new int[] { 120, 400, 100, 200, 80, 160 };
		this.layer5Start = 0;
		this.layer5SpawnCount = 2;
		this.layer4Start = 2;
		this.layer4SpawnCount = 2;
		this.layer3Start = 4;
		this.layer3SpawnCount = 2;
		this.layer2Start = 6;
		this.layer2SpawnCount = 1;

		this.platformStart = 7;
		this.platformSpawnCount = 1;

		this.targetStart = 8;
		this.targetSpawnCount = 1;

		this.colorPanelDark = 16511762;
		this.colorPanel = 5333055;
		this.colorSelected = 8032353;
		this.colorHighlight = 13101981;

		this.colorDim = 1317666;
		this.colorAccent = 12118;

		this.owner = owner;
	}

	/**
	 * Drops the image, sound and thread references and asks for a garbage collection; run calls it
	 * just before owner.quit().
	 */
	public final void releaseResources() {
		sceneImages = null;
		spriteImages = null;
		sound = null;
		gameThread = null;
		System.gc();
	}

	/**
	 * Starts run on a new thread. paint is called on the system's event thread, so the two share
	 * every field without locks and rely on repaint plus serviceRepaints to draw each state change
	 * in order.
	 */
	public final void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	private final int absoluteValue(int value) {
		return value > 0 ? value : -value;
	}

	/**
	 * Allocates the per-game arrays, then loads the sound and the saved name. nameBuffer must
	 * exist before loadRecords(1) fills it, and fontHeight is read here because the menu layouts
	 * depend on it.
	 */
	private final void initArrays() {
		entities = new int[10][25];
		playerStats = new int[14];
		fireAmounts = new int[10];
		fireTargets = new int[4];
		flashes = new int[3][2];
		props = new int[maxProps][3];
		farProps = new int[maxFarProps][3];
		barriers = new int[maxBarriers][4];
		farBarriers = new int[maxFarBarriers][4];
		lowerZones = new int[maxLowerZones][2];
		upperZones = new int[maxUpperZones][2];
		fontHeight = font.getHeight();
		loadSound("image");
		nameBuffer = new int[10];
		loadRecords(1);
	}

	/**
	 * Reads the resource into a fixed 936-byte buffer and builds the Sound at full gain (255); any
	 * failure is swallowed and leaves sound null.
	 */
	private final void loadSound(String resourcePath) {
		try {
			InputStream in = getClass().getResourceAsStream("/image");
			byte[] data = new byte[936];
			in.read(data);
			in.close();
			sound = new Sound(data, 5);
			sound.setGain(255);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the screen chosen by screenState. Most cases return. Cases 7 and 8 fall through to the
	 * shop highlight code after the switch, and subStates 1 and 2 of case 17 reach the main-menu
	 * highlight code after the inner switch. Any exception while drawing sets stopped, which ends
	 * the game loop.
	 */
	protected final void paint(Graphics g) {
		System.out.println("hello paint");
		try {
			g.setFont(font);
			directGraphics = DirectUtils.getDirectGraphics(g);
			switch (screenState) {
			// Splash: frame 0 clears to white and loads both images, frames 1 to 14 reveal the
			// slogan from the left 10 pixels wider each frame (frame 6 shows 60 pixels), and
			// frames 15 to 29 add the logo. Nothing is drawn after frame 29.
			case 0:
				if (frameCounter == 0) {
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, screenHeight);
					logoImage = loadImage("/monternet.png");
					sloganImage = loadImage("/slogan.png");
					g.setClip(28, 105, frameCounter * 5, 20);
					g.drawImage(sloganImage, 28, 105, 20);
				} else if (frameCounter < 30) {
					if (frameCounter >= 15) {
						g.drawImage(logoImage, 27, 30, 20);
						g.drawImage(sloganImage, 28, 105, 20);
					} else {
						g.setClip(28, 105, frameCounter * 10, 20);
						g.drawImage(sloganImage, 28, 105, 20);
					}
				}
				frameCounter++;
				return;
			// Drawn once: after the full draw frameCounter is 1, and run state 1 then moves on to
			// state 50 with the counter reset.
			case 1:
				if (frameCounter == 0) {
					logoImage = loadImage("/sinalogo.png");
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(logoImage, 28, 25, 20);
					logoImage = null;
					frameCounter = 1;
				}
				return;
			case 3: {
				spriteId = 1000;
				// The view follows an aim above y 104 by shifting the world down, so aim y 60
				// gives shiftY 44. While firing, every weapon except 3 adds one pixel of kick.
				int shiftY = playerStats[6] <= 104 ? -playerStats[6] + 104 : 0;
				if (firing && playerStats[2] != 3) {
					g.translate(0, shiftY + 1);
				} else {
					g.translate(0, shiftY);
				}
				// With the shift in place, filling 76 pixels up from y 0 covers the strip above
				// the background columns that the shift exposes.
				if (playerStats[6] < 104) {
					g.setColor(skyColor);
					g.fillRect(0, skyTop, screenWidth, -skyTop);
				}
				// Draws the three 88-pixel columns that cover the 176-pixel view. mapScroll 300
				// gives columns 3, 4 and 5 at x -36, 52 and 140. From 704 on, the later columns
				// wrap to 0: mapScroll 800 draws columns 9, 0 and 1 at -8, 80 and 168.
				if (mapScroll >= 704 && mapScroll < 792) {
					g.drawImage(sceneImages[8], 704 - mapScroll, 0, 20);
					g.drawImage(sceneImages[9], 792 - mapScroll, 0, 20);
					g.drawImage(sceneImages[0], mapWidth - mapScroll, 0, 20);
				} else if (mapScroll >= 792 && mapScroll < mapWidth) {
					g.drawImage(sceneImages[9], 792 - mapScroll, 0, 20);
					g.drawImage(sceneImages[0], mapWidth - mapScroll, 0, 20);
					g.drawImage(sceneImages[1], 968 - mapScroll, 0, 20);
				} else {
					int tile = mapScroll / 88;
					g.drawImage(sceneImages[tile], tile * 88 - mapScroll, 0, 20);
					g.drawImage(sceneImages[tile + 1], (tile + 1) * 88 - mapScroll, 0, 20);
					g.drawImage(sceneImages[tile + 2], (tile + 2) * 88 - mapScroll, 0, 20);
				}
				// index carries across the loops below, which draw back to front. First come slots
				// in upper zones (layer 5), then far props, then layers 4 and 3 clipped to lower
				// zones, then level props, then layers 2 and 1. Last come the remaining slots,
				// drawn over the crosshair. Changing the order changes what covers what.
				int index;
				for (index = layer5Start; index < layer5Start + layer5SpawnCount; index++) {
					spriteId = entities[index][6];
					if (entities[index][5] > 0) {
						// Clipping to the entity's upper zone lets it show only through that
						// opening. Anchor 33 is HCENTER|BOTTOM, so entity x and y give the bottom
						// centre.
						g.setClip(drawDelta(mapScroll, upperZones[entities[index][15]][0]), 0,
								upperZones[entities[index][15]][1] - upperZones[entities[index][15]][0], screenWidth);
						if (entities[index][19] == 0) {
							g.drawImage(spriteImages[entities[index][6]], drawDelta(mapScroll, entities[index][7]), entities[index][8], 33);
						} else {
							directGraphics.drawImage(spriteImages[entities[index][6]], drawDelta(mapScroll, entities[index][7]), entities[index][8], 33, flipHorizontal);
						}
					}
				}
				// Props are skipped when wholly off screen and clipped to their width and 60
				// pixels.
				for (int farProp = 0; farProp < farPropCount; farProp++) {
					spriteId = farProps[farProp][0];
					int width = spriteSizes[farProps[farProp][0]][0];
					int screenX = drawDelta(mapScroll, farProps[farProp][1]);
					if (screenX >= -width && screenX < screenWidth) {
						g.setClip(screenX, farProps[farProp][2], width, 60);
						g.drawImage(spriteImages[propSprite + farProps[farProp][0]], screenX, farProps[farProp][2], 20);
					}
				}
				// Continues from the layer-5 slots through layers 4 and 3 and stops at the first
				// slot whose layer is 2 or less; each is clipped to its lower zone.
				for (; index < entityTotal && entities[index][4] > 2; index++) {
					spriteId = entities[index][6];
					if (entities[index][5] > 0) {
						g.setClip(drawDelta(mapScroll, lowerZones[entities[index][15]][0]), 0,
								lowerZones[entities[index][15]][1] - lowerZones[entities[index][15]][0], screenWidth);
						if (entities[index][19] == 0) {
							g.drawImage(spriteImages[entities[index][6]], drawDelta(mapScroll, entities[index][7]), entities[index][8], 33);
						} else {
							directGraphics.drawImage(spriteImages[entities[index][6]], drawDelta(mapScroll, entities[index][7]), entities[index][8], 33, flipHorizontal);
						}
					}
				}
				for (int prop = 0; prop < propCount; prop++) {
					spriteId = props[prop][0];
					int width = spriteSizes[props[prop][0]][0];
					int screenX = drawDelta(mapScroll, props[prop][1]);
					if (screenX >= -width && screenX < screenWidth) {
						g.setClip(screenX, props[prop][2], width, 60);
						g.drawImage(spriteImages[propSprite + props[prop][0]], screenX, props[prop][2], 20);
					}
				}
				// Clearing the clip matters here: layer 2 and the platform are drawn unclipped,
				// over the props.
				g.setClip(0, 0, screenWidth, screenHeight);
				// The bound 6 + 1 + 1 = 8 ends after the platform slot and leaves the target, slot
				// 8, for the loop after the crosshair.
				for (; index < layer2Start + layer2SpawnCount + platformSpawnCount; index++) {
					spriteId = entities[index][6];
					if (entities[index][5] > 0) {
						if (entities[index][19] == 0) {
							g.drawImage(spriteImages[entities[index][6]], drawDelta(mapScroll, entities[index][7]), entities[index][8], 33);
						} else {
							directGraphics.drawImage(spriteImages[entities[index][6]], drawDelta(mapScroll, entities[index][7]), entities[index][8], 33, flipHorizontal);
						}
					}
				}
				// The blink counts eventState up once per paint, so it lasts 19 frames, and the
				// marker icon shows on the odd ones.
				if (eventState > 0) {
					if (eventState < 20) {
						if (eventState % 2 == 1) {
							spriteId = markerSprite;
							g.drawImage(spriteImages[markerSprite], 140, 30, 20);
						}
						eventState++;
					}
					// The marker is anchored TOP|LEFT at eventX and y 170; handleFireKey accepts
					// the same area, an aim 0 to 20 pixels right of eventX at screen y 170 to 184.
					int markerX = drawDelta(mapScroll, eventX);
					if (markerX > -20 && markerX < screenWidth) {
						spriteId = markerSprite;
						g.drawImage(spriteImages[markerSprite], markerX, markerY, 20);
						if (eventState == 20) {
							eventState++;
						} else if (eventState == 21) {
							g.setColor(0, 0, 255);
							g.fillRect(markerX + 6, 177, 3, 3);
							g.fillRect(markerX + 12, 177, 3, 3);
							eventState--;
						}
					}
				}
				// Blast frames 3, 4 and 5 draw sprites 40, 41 and 42 at the aim point and advance,
				// and reaching 6 ends the run. Values 1 and 2 show sprite 37 or 38 for a single
				// frame.
				if (muzzleFrames > 2) {
					spriteId = blastSprite - 3 + muzzleFrames;
					g.drawImage(spriteImages[blastSprite - 3 + muzzleFrames], 88, playerStats[6], 3);
					muzzleFrames++;
					if (muzzleFrames == 6) {
						muzzleFrames = 0;
					}
				} else if (muzzleFrames > 0) {
					spriteId = 36 + muzzleFrames;
					g.drawImage(spriteImages[36 + muzzleFrames], 88, playerStats[6], 3);
					muzzleFrames = 0;
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				spriteId = crosshairSprite;
				if (firing) {
					g.drawImage(spriteImages[crosshairSprite], 88, playerStats[6] - 2, 3);
				} else {
					g.drawImage(spriteImages[crosshairSprite], 88, playerStats[6], 3);
				}
				// Each active flash shows sprite 43 - frames left, so 3, 2 and 1 give 40, 41 and
				// 42, anchored HCENTER|TOP at y 185. It loses a frame on every paint, whether it
				// is on screen or not.
				for (int flash = 0; flash < 3; flash++) {
					int flashX = drawDelta(mapScroll, flashes[flash][0]);
					if (flashes[flash][1] > 0) {
						spriteId = 43 - flashes[flash][1];
						if (flashX > -5 && flashX < screenWidth) {
							g.drawImage(spriteImages[43 - flashes[flash][1]], flashX, 185, 1 | 0x10);
						}
						flashes[flash][1]--;
					}
				}
				// The remaining slot, the target at slot 8, is drawn last and unclipped, over the
				// crosshair.
				for (; index < entityTotal; index++) {
					spriteId = entities[index][6];
					if (entities[index][5] > 0) {
						g.drawImage(spriteImages[entities[index][6]], drawDelta(mapScroll, entities[index][7]), entities[index][8], 33);
					}
				}
				// Undoes the world shift so the weapon and HUD stay fixed on screen.
				g.translate(0, -shiftY);
				g.setClip(0, 0, screenWidth, screenHeight);
				int weaponY;
				// Aiming below 104 lowers the weapon by a quarter of the distance, so aim y 144
				// gives weaponY 10.
				if (playerStats[6] > 104) {
					weaponY = playerStats[6] - 104 >> 2;
				} else {
					weaponY = 0;
				}
				spriteId = 27;
				// Weapon sprites 27, 28 and 29 for weapons 1 to 3 are anchored RIGHT|BOTTOM (8 |
				// 0x20) at the screen corner. A recoil frame moves the sprite and adds flash
				// sprite 26, then clears firing so the next frame is back at rest.
				switch (playerStats[2]) {
				case 1:
					if (firing) {
						g.drawImage(spriteImages[27], 178, 210 + weaponY, 8 | 0x20);
						g.drawImage(spriteImages[26], 122, 161 + weaponY, 20);
						firing = false;
						break;
					}
					g.drawImage(spriteImages[27], screenWidth, screenHeight + weaponY, 8 | 0x20);
					break;
				case 2:
					if (firing) {
						g.drawImage(spriteImages[28], 178, 210 + weaponY, 8 | 0x20);
						g.drawImage(spriteImages[26], 94, 157 + weaponY, 20);
						firing = false;
						break;
					}
					g.drawImage(spriteImages[28], screenWidth, screenHeight + weaponY, 8 | 0x20);
					break;
				case 3:
					if (firing) {
						g.drawImage(spriteImages[29], screenWidth, 210 + weaponY, 8 | 0x20);
						g.drawImage(spriteImages[26], 134, 164 + weaponY, 20);
						firing = false;
						break;
					}
					g.drawImage(spriteImages[29], screenWidth, screenHeight + weaponY, 8 | 0x20);
					break;
				// Weapon 6 draws from its cooldown playerStats[4]: 4 and 3 put the sprite in two
				// raised positions, and any other value at rest.
				case 6:
					if (playerStats[4] == 4) {
						g.drawImage(spriteImages[25], 62, 150 + weaponY, 20);
						break;
					}
					if (playerStats[4] == 3) {
						g.drawImage(spriteImages[25], 67, 155 + weaponY, 20);
						break;
					}
					g.drawImage(spriteImages[25], 112, 166 + weaponY, 20);
					break;
				default:
					break;
				}
				// The HUD icons are windows of one strip, each clip showing a different part of
				// hudIconSprite. Health [7], armour [3] and the ammo of the weapon in hand follow
				// them, and weapon 6 shows no count.
				spriteId = hudIconSprite;
				g.setClip(5, 187, 12, 12);
				g.drawImage(spriteImages[hudIconSprite], -13, 184, 20);
				drawSmallNumber(g, playerStats[7], 40, 193);
				g.setClip(45, 187, 12, 12);
				g.drawImage(spriteImages[hudIconSprite], 15, 184, 20);
				drawSmallNumber(g, playerStats[3], 76, 193);
				g.setClip(85, 187, 5, 12);
				g.drawImage(spriteImages[hudIconSprite], 43, 184, 20);
				if (playerStats[2] == 3) {
					drawSmallNumber(g, playerStats[8], 113, 193);
				} else if (playerStats[2] > 0 && playerStats[2] < 6) {
					drawSmallNumber(g, playerStats[9], 113, 193);
				}
				g.setClip(136, 6, 18, 18);
				g.drawImage(spriteImages[hudIconSprite], 136, 6, 20);
				drawSmallNumber(g, enemiesLeft, 170, 12);
				// The lock bar shows only while fire is held over the marker; lockProgress is its
				// fill width.
				if (lockStart > 0) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(16703338);
					g.drawRect(10, 10, 103, 6);
					g.fillRect(12, 12, lockProgress, 3);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				return;
			}
			// Shop screen, drawn in full once; screenState 8 then keeps later repaints to the
			// highlight and money updates after the switch. Item 1 is drawn highlighted to match
			// run, which opens the shop with menuIndex 1 and prevMenuIndex 0.
			case 7:
				g.setColor(20, 27, 34);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(colorPanel);
				drawMenuItem(g, 21, false);
				drawMenuItem(g, 22, false);
				drawMenuItem(g, 0, false);
				drawMenuItem(g, 1, true);
				drawMenuItem(g, 2, false);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.drawLine(0, 36, 0, 155);
				g.drawLine(175, 36, 175, 155);
				g.drawLine(7, 168, 40, 168);
				g.drawLine(46, 168, 129, 168);
				g.drawLine(135, 168, 168, 168);
				g.drawLine(7, 169, 7, 193);
				g.drawLine(46, 169, 46, 193);
				g.drawLine(135, 169, 135, 193);
				for (int row = 0; row < 3; row++) {
					g.setColor(0);
					g.drawLine(1, 95 + 30 * row, 174, 95 + 30 * row);
					g.setColor(41, 57, 73);
					g.drawLine(1, 66 + 30 * row, 174, 66 + 30 * row);
					g.drawLine(1, 66 + 30 * row, 1, 94 + 30 * row);
				}
				g.setColor(41, 57, 73);
				g.drawLine(8, 193, 40, 193);
				g.drawLine(47, 193, 129, 193);
				g.drawLine(136, 193, 168, 193);
				g.drawLine(40, 169, 40, 193);
				g.drawLine(129, 169, 129, 193);
				g.drawLine(168, 169, 168, 193);
				for (int label = 0; label < 7; label++) {
					drawWeaponLabel(g, label);
				}
				// Bottom boxes: ammo of weapon 3, then the bought gun's label and ammo if there is
				// one, then the armour icon while armour remains.
				drawSmallNumber(g, playerStats[8], 28, 188);
				if (playerStats[1] != 0) {
					switch (playerStats[1]) {
					case 1:
						drawWeaponLabel(g, 8);
						break;
					case 2:
						drawWeaponLabel(g, 7);
						break;
					default:
						break;
					}
					drawSmallNumber(g, playerStats[9], 70, 188);
				}
				if (playerStats[3] > 0) {
					drawWeaponLabel(g, 9);
				}
				drawLetters(g, "CWA", 148, 2, 5);
				drawSmallNumber(g, playerStats[0], 168, 31);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16763174);
				g.drawString("\u041d\u043e\u0432\u044b\u0435 \u0438\u0433\u0440\u044b", 12, 9, 20);
				g.drawString("\u041d\u0430\u0437\u0430\u0434", 12, 9 + fontHeight + 1, 20);
				g.drawString("\u0412\u044b\u0445\u043e\u0434", 12, 9 + (fontHeight + 1) * 2, 20);
				screenState = 8;
				break;
			case 8:
				break;
			case 17:
				switch (subState) {
				// Main menu, drawn in full; subState 2 then limits repaints to the highlight code
				// after this switch.
				case 1:
					g.setColor(20, 27, 34);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setClip(0, 0, screenWidth, screenHeight);
					drawMenuItem(g, 21, false);
					drawMenuItem(g, 22, false);
					drawMenuItem(g, 0, true);
					drawMenuItem(g, 1, false);
					drawMenuItem(g, 2, false);
					for (int item = 26; item < 31; item++) {
						drawMenuItem(g, item, false);
					}
					g.setClip(147, 2, 25, 5);
					g.drawImage(spriteImages[captionSprite], 147, 2, 20);
					g.setClip(63, 59, 48, 48);
					g.drawImage(spriteImages[menuPictureSprite], 63, 59, 20);
					g.setClip(30, 112, 113, 23);
					g.drawImage(spriteImages[menuBannerSprite], 30, 112, 20);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setFont(font);
					g.setColor(16763174);
					g.drawString("\u0418\u0433\u0440\u0430", 12, 9, 20);
					g.drawString("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", 12, 9 + fontHeight + 1, 20);
					g.drawString("\u0412\u044b\u0445\u043e\u0434", 12, 9 + (fontHeight + 1) * 2, 20);
					subState = 2;
					break;
				case 2:
					break;
				// Settings screen, drawn in full. It resets the highlight to row 0 and falls
				// through into case 7 to draw that highlight.
				case 6:
					drawFrame(g);
					g.drawRect(100, 57, 20, fontHeight + 2);
					g.setColor(4420773);
					g.fillRect(101, 58, 19, fontHeight + 1);
					g.setColor(16763174);
					g.drawString("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0438\u0433\u0440\u044b", 64, 30, 20);
					g.drawString("\u0412\u0440\u0435\u043c\u044f", 30, 60, 20);
					g.setColor(16763174);
					g.drawString("\u0422\u0440\u0443\u0434\u043d\u043e\u0441\u0442\u044c", 30, 90, 20);
					if (difficulty == 0) {
						g.drawString("\u041b\u0435\u0433\u043a\u043e", 100, 90, 20);
					} else if (difficulty == 1) {
						g.drawString("\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e", 100, 90, 20);
					} else {
						g.drawString("\u0422\u0440\u0443\u0434\u043d\u043e", 100, 90, 20);
					}
					g.drawString("\u041a\u0430\u0440\u0442\u0430", 30, 120, 20);
					if (mapIndex == 0) {
						g.drawString("Shacheng", 100, 120, 20);
					} else if (mapIndex == 1) {
						g.drawString("\u0420\u0443\u0438\u043d\u044b", 100, 120, 20);
					}
					g.drawString("\u041e\u041a", 14, 184, 0);
					g.drawString("\u041d\u0430\u0437\u0430\u0434", 140, 184, 0);
					drawDigits(g, durationMinutes, 120, 63);
					subState = 7;
					menuIndex = 0;
					prevMenuIndex = 0;
				// Un-highlights the row in prevMenuIndex by refilling its value box with the
				// background and redrawing its value, then highlights the row in menuIndex.
				case 7:
					if (prevMenuIndex == 0) {
						g.setColor(colorFill);
						g.fillRect(101, 58, 19, fontHeight + 1);
						drawDigits(g, durationMinutes, 120, 63);
					} else if (prevMenuIndex == 1) {
						g.setColor(colorFill);
						g.fillRect(99, 88, 25, fontHeight + 1);
						g.setColor(16763174);
						if (difficulty == 0) {
							g.drawString("\u041b\u0435\u0433\u043a\u043e", 100, 90, 20);
						} else if (difficulty == 1) {
							g.drawString("\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e", 100, 90, 20);
						} else {
							g.drawString("\u0422\u0440\u0443\u0434\u043d\u043e", 100, 90, 20);
						}
					} else {
						g.setColor(colorFill);
						g.fillRect(99, 118, 25, fontHeight + 1);
						g.setColor(16763174);
						if (mapIndex == 0) {
							g.drawString("Shacheng", 100, 120, 20);
						} else if (mapIndex == 1) {
							g.drawString("\u0420\u0443\u0438\u043d\u044b", 100, 120, 20);
						}
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					if (menuIndex == 0) {
						g.setColor(4420773);
						g.fillRect(101, 58, 19, fontHeight + 1);
						g.setColor(16763174);
						// Each loop draws five vertical lines of length 1, 3, 5, 7 and 9. The left
						// set widens to the right from x 91, so it points left; the right set
						// widens to the left from x 132, so it points right.
						for (int step = 0; step < 5; step++) {
							g.drawLine(91 + step, 60 + fontHeight / 2 - step, 91 + step, 60 + fontHeight / 2 + step);
						}
						for (int step = 0; step < 5; step++) {
							g.drawLine(132 - step, 60 + fontHeight / 2 - step, 132 - step, 60 + fontHeight / 2 + step);
						}
						drawDigits(g, durationMinutes, 120, 63);
						return;
					}
					if (menuIndex == 1) {
						g.setColor(4420773);
						g.fillRect(99, 88, 25, fontHeight + 1);
						g.setColor(16763174);
						for (int step = 0; step < 5; step++) {
							g.drawLine(91 + step, 90 + fontHeight / 2 - step, 91 + step, 90 + fontHeight / 2 + step);
						}
						for (int step = 0; step < 5; step++) {
							g.drawLine(132 - step, 90 + fontHeight / 2 - step, 132 - step, 90 + fontHeight / 2 + step);
						}
						if (difficulty == 0) {
							g.drawString("\u041b\u0435\u0433\u043a\u043e", 100, 90, 20);
							return;
						}
						if (difficulty == 1) {
							g.drawString("\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e", 100, 90, 20);
							return;
						}
						g.drawString("\u0422\u0440\u0443\u0434\u043d\u043e", 100, 90, 20);
						return;
					}
					g.setColor(4420773);
					g.fillRect(99, 118, 25, fontHeight + 1);
					g.setColor(16763174);
					if (mapIndex == 0) {
						g.drawString("Shacheng", 100, 120, 20);
						return;
					}
					if (mapIndex == 1) {
						g.drawString("\u0420\u0443\u0438\u043d\u044b", 100, 120, 20);
					}
					return;
				// Sound toggle: the chosen answer is drawn in the highlight colour and the other
				// in white.
				case 16:
					g.setColor(20, 27, 34);
					g.fillRect(0, 80, 150, 40);
					g.setColor(16777215);
					g.drawString("\u0417\u0432\u0443\u043a", 20, 100, 20);
					if (soundOn) {
						g.setColor(16763174);
						g.drawString("\u0414\u0430", 80, 100, 20);
						g.setColor(16777215);
						g.drawString("\u041d\u0435\u0442", 130, 100, 20);
						return;
					}
					g.setColor(16777215);
					g.drawString("\u0414\u0430", 80, 100, 20);
					g.setColor(16763174);
					g.drawString("\u041d\u0435\u0442", 130, 100, 20);
					return;
				// Options screen, drawn in full, then falling through into case 27 to draw the
				// highlight and labels.
				case 26:
					g.setColor(20, 27, 34);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawMenuItem(g, 0, true);
					drawMenuItem(g, 1, false);
					drawMenuItem(g, 2, false);
					drawMenuItem(g, 21, false);
					drawMenuItem(g, 22, false);
					drawMenuItem(g, 29, false);
					drawMenuItem(g, 30, false);
					g.setColor(16763174);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawString("\u0417\u0432\u0443\u043a", 12, 9, 20);
					g.drawString("\u0418\u043c\u044f", 12, 10 + fontHeight, 20);
					g.drawString("\u0421\u043f\u0440\u0430\u0432\u043a\u0430", 12, 9 + (1 + fontHeight) * 2, 20);
					g.drawString("\u041e\u041a", 14, 184, 20);
					g.drawString("\u041d\u0430\u0437\u0430\u0434", 140, 184, 20);
					subState = 27;
				case 27:
					if (prevMenuIndex != menuIndex) {
						drawMenuItem(g, prevMenuIndex, false);
						drawMenuItem(g, menuIndex, true);
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(16763174);
					g.drawString("\u0417\u0432\u0443\u043a", 12, 9, 20);
					g.drawString("\u0418\u043c\u044f", 12, 10 + fontHeight, 20);
					g.drawString("\u0421\u043f\u0440\u0430\u0432\u043a\u0430", 12, 9 + (1 + fontHeight) * 2, 20);
					return;
				// Name-entry grid, 8 cells per row, 14 pixels apart, with rows 10 pixels apart.
				// Letters take codes 0 to 25 from y 55. Digit glyphs are placed by d from 2 to 11
				// starting at y 85, which puts glyph d - 2 in grid cell 24 + d, that is codes 26
				// to 35. Cell 36 is the delete box at x 132.
				case 30:
					drawFrame(g);
					g.drawLine(20, 110, 153, 110);
					g.setColor(16763174);
					g.drawString("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f", 64, 25, 20);
					for (int letter = 0; letter < 26; letter++) {
						// Glyph strips stack 5-pixel glyphs vertically, so drawing a strip at
						// cellY - 5 * index under a 7x5 clip shows glyph index. Letter 8 is narrow
						// and moved 3 pixels right to centre it.
						int glyphOffset = letter * 5;
						int cellX;
						int cellY;
						if (letter != 8) {
							cellX = 35 + 14 * (letter % 8);
							cellY = 55 + 10 * (letter / 8);
						} else {
							cellX = 35 + 14 * (letter % 8) + 3;
							cellY = 55 + 10 * (letter / 8);
						}
						g.setClip(cellX, cellY, 7, 5);
						g.drawImage(spriteImages[44], cellX, cellY - glyphOffset, 4 | 0x10);
					}
					for (int digit = 2; digit < 12; digit++) {
						int glyphOffset = (digit - 2) * 5;
						int cellX;
						int cellY;
						// Digit d = 3, glyph 1, is the narrow digit and is centred the same way.
						if (digit != 3) {
							cellX = 35 + 14 * (digit % 8);
							cellY = 85 + 10 * (digit / 8);
						} else {
							cellX = 35 + 14 * (digit % 8) + 3;
							cellY = 85 + 10 * (digit / 8);
						}
						g.setClip(cellX, cellY, 7, 5);
						g.drawImage(spriteImages[digitSprite], cellX, cellY - glyphOffset, 4 | 0x10);
					}
					g.setClip(132, 125, 7, 7);
					g.drawImage(spriteImages[44], 132, -16, 4 | 0x10);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawRect(80, 123, 52, 10);
					g.setColor(16777215);
					g.drawRect(33, 53, 10, 8);
					drawNameInput(g, 82, 126);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(16763174);
					g.drawString("\u041e\u041a", 14, 184, 20);
					g.drawString("\u041d\u0430\u0437\u0430\u0434", 140, 184, 20);
					subState = 31;
					return;
				// Moves the white selection box: it redraws the old cell's border in the
				// background colour, then draws the new one, with codes below 36 mapped to cells
				// by % 8 and / 8. The name box is then cleared and the name drawn again.
				case 31:
					if (prevMenuIndex < 36) {
						g.setColor(colorFill);
						g.drawRect(33 + 14 * (prevMenuIndex % 8), 53 + 10 * (prevMenuIndex / 8), 10, 8);
					} else {
						g.setColor(colorFill);
						g.drawRect(131, 124, 8, 8);
					}
					if (menuIndex < 36) {
						g.setColor(255, 255, 255);
						g.drawRect(33 + 14 * (menuIndex % 8), 53 + 10 * (menuIndex / 8), 10, 8);
					} else {
						g.setColor(255, 255, 255);
						g.drawRect(131, 124, 8, 8);
					}
					g.setColor(colorFill);
					g.fillRect(82, 124, 48, 9);
					if (nameLength > 0) {
						drawNameInput(g, 82, 126);
					}
					return;
				// Inserts this match's score into the table for the current difficulty and then
				// shows the table. The player's name is saved first, because nameBuffer and
				// nameLength are borrowed to draw each entry, and it is restored at the end.
				case 41: {
					highScores = new int[10];
					highScoreNames = new int[10][7];
					int[] savedName = new int[6];
					System.arraycopy(nameBuffer, 0, savedName, 0, 6);
					int savedLength = nameLength;
					loadRecords(2);
					// The score goes into the first rank it beats. rank = 11 ends the loop. A score
					// below every rank is not saved; one that ties the last rank takes it.
					for (int rank = 0; rank < 10; rank++) {
						if (score > highScores[rank]) {
							highScoreNames[rank][0] = nameLength;
							for (int pos = 1; pos <= nameLength; pos++) {
								highScoreNames[rank][pos] = nameBuffer[pos - 1];
							}
							highScores[rank] = score;
							// Each entry is 11 bytes and each difficulty holds 10 entries, so the
							// offset is 110 * difficulty + 11 * rank; difficulty 2 and rank 3 give
							// 253.
							saveProgress(2, difficulty * 110 + 11 * rank);
							rank = 11;
						}
					}
					if (score == highScores[9]) {
						highScoreNames[9][0] = nameLength;
						for (int pos = 1; pos <= nameLength; pos++) {
							highScoreNames[9][pos] = nameBuffer[pos - 1];
						}
						highScores[9] = score;
						saveProgress(2, difficulty * 110 + 99);
					}
					drawFrame(g);
					g.setColor(16763174);
					g.drawString("\u041b\u0443\u0447\u0448\u0438\u0435 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b", 70, 25, 20);
					for (int rank = 0; rank < 10; rank++) {
						nameLength = highScoreNames[rank][0];
						for (int pos = 1; pos <= nameLength; pos++) {
							nameBuffer[pos - 1] = highScoreNames[rank][pos];
						}
						drawNameInput(g, 25, 45 + 15 * rank);
						drawDigits(g, highScores[rank], 153, 45 + 15 * rank);
					}
					System.arraycopy(savedName, 0, nameBuffer, 0, 6);
					nameLength = savedLength;
					highScores = null;
					highScoreNames = null;
					return;
				}
				// Help page menuIndex (0 to 2) is loaded from /help<n>.png each time and drawn
				// full screen; subState 47 then waits for keys.
				case 46:
					g.drawImage(loadImage("/help" + menuIndex + ".png"), 0, 0, 20);
					subState = 47;
					return;
				default:
					return;
				}
				// Main-menu highlight: restores the old row and its label, then draws the new row
				// highlighted with its label.
				if (menuIndex != prevMenuIndex) {
					drawMenuItem(g, prevMenuIndex, false);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(16763174);
					switch (prevMenuIndex) {
					case 0:
						g.drawString("\u0418\u0433\u0440\u0430", 12, 9, 20);
						break;
					case 1:
						g.drawString("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", 12, 9 + fontHeight + 1, 20);
						break;
					case 2:
						g.drawString("\u0412\u044b\u0445\u043e\u0434", 12, 9 + (fontHeight + 1) * 2, 20);
						break;
					default:
						break;
					}
					drawMenuItem(g, menuIndex, true);
					g.setColor(16763174);
					g.setClip(0, 0, screenWidth, screenHeight);
					switch (menuIndex) {
					case 0:
						g.drawString("\u0418\u0433\u0440\u0430", 12, 9, 20);
						break;
					case 1:
						g.drawString("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", 12, 9 + fontHeight + 1, 20);
						break;
					case 2:
						g.drawString("\u0412\u044b\u0445\u043e\u0434", 12, 9 + (fontHeight + 1) * 2, 20);
						break;
					default:
						break;
					}
					prevMenuIndex = menuIndex;
				}
				return;
			// Loading bar, shown while run handles state 19.
			case 19:
				g.setColor(16703338);
				g.drawRect(30, 150, 103, 6);
				g.fillRect(32, 152, loadProgress, 3);
				return;
			// Results after time runs out. Every value except the minutes is right-aligned at x
			// 153, and the name is right-aligned by allowing 8 pixels per character.
			case 20:
				drawFrame(g);
				g.setColor(16763174);
				if (difficulty == 0) {
					g.drawString("\u041b\u0435\u0433\u043a\u043e", 25, 25, 20);
				} else if (difficulty == 1) {
					g.drawString("\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e", 25, 25, 20);
				} else {
					g.drawString("\u0422\u0440\u0443\u0434\u043d\u043e", 25, 25, 20);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawString("\u0422\u043e\u0447\u043a\u0438", 135, 25, 20);
				g.drawString("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", 25, 55, 20);
				g.drawString("\u0412\u044b\u0438\u0433\u0440\u0430\u0442\u044c", 25, 75, 20);
				g.drawString("\u041f\u0440\u043e\u0438\u0433\u0440\u0430\u0442\u044c", 25, 95, 20);
				g.drawString("\u0421\u0440\u0430\u0436\u0430\u0442\u044c\u0441\u044f \u0441 \u0432\u0440\u0430\u0433\u0430\u043c\u0438", 25, 115, 20);
				g.drawString("\u0421\u043c\u0435\u0440\u0442\u044c", 25, 135, 20);
				g.drawString("\u041e\u041a", 14, 184, 20);
				g.drawString("\u0421\u0447\u0451\u0442", 25, 155, 20);
				drawDigits(g, durationMinutes, 130, 30);
				drawDigits(g, winCount, 153, 75);
				drawDigits(g, lossCount, 153, 95);
				drawDigits(g, killCount, 153, 115);
				drawDigits(g, deathCount, 153, 135);
				drawNameInput(g, 153 - (nameLength << 3), 55);
				drawDigits(g, score, 153, 155);
				return;
			case 50:
				if (frameCounter == 0) {
					logoImage = loadImage("/sina.png");
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(logoImage, 20, 40, 20);
					logoImage = null;
					frameCounter = 1;
				}
				return;
			// The message is drawn once, on the first frame (endTimer 30), twice one pixel apart
			// for a bolder look; later frames leave it and count down. run repaints every pass in
			// these states, so the 30 frames last about 2.4 seconds before state 2 starts a new
			// round.
			case 100:
				if (endTimer == 30) {
					g.setColor(15290191);
					g.setFont(Font.getFont(0, 1, 8));
					g.drawString("\u041c\u0438\u0441\u0438\u044f \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u0430 !", 88, 100, 0x10 | 1);
					g.drawString("\u041c\u0438\u0441\u0438\u044f \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u0430 !", 89, 100, 0x10 | 1);
				}
				endTimer--;
				if (endTimer == 0) {
					screenState = 2;
				}
				return;
			// Same for a win, after which state 35 starts the next round and keeps the weapons,
			// ammo and armour.
			case 101:
				if (endTimer == 30) {
					g.setColor(2325188);
					g.setFont(Font.getFont(0, 1, 8));
					g.drawString("\u041c\u0438\u0441\u0438\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430 !", 88, 100, 0x10 | 1);
					g.drawString("\u041c\u0438\u0441\u0438\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430 !", 89, 100, 0x10 | 1);
				}
				endTimer--;
				if (endTimer == 0) {
					screenState = 35;
				}
				return;
			// While the marker is on screen, every frame flashes the screen white and draws the
			// blast at a random spot; the message is drawn again on each frame.
			case 102: {
				int markerX = drawDelta(mapScroll, eventX);
				if (markerX > -16 && markerX < screenWidth) {
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, screenHeight);
					int jitterX = randomInt(130);
					int jitterY = randomInt(140);
					g.drawImage(spriteImages[blastSprite], 20 + jitterX, 30 + jitterY, 20);
				}
				g.setColor(15290191);
				g.setFont(Font.getFont(0, 1, 8));
				g.drawString("\u041c\u0438\u0441\u0438\u044f \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u0430 !", 88, 100, 0x10 | 1);
				g.drawString("\u041c\u0438\u0441\u0438\u044f \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u0430 !", 89, 100, 0x10 | 1);
				endTimer--;
				if (endTimer == 0) {
					// A death counts only if the marker is on screen when the timer ends.
					if (markerX > -16 && markerX < screenWidth) {
						deathCount++;
					}
					screenState = 2;
				}
				return;
			}
			default:
				return;
			}
			// Shop highlight: redraws the previous item plain and the new one highlighted. Rows 3
			// to 5 redraw their labels over the fill, and boxes 6 and 7 refill the ammo digits'
			// background first so the number stays readable.
			if (menuIndex != prevMenuIndex) {
				drawMenuItem(g, prevMenuIndex, false);
				switch (prevMenuIndex) {
				case 0:
					g.setColor(16763174);
					g.drawString("\u041d\u043e\u0432\u044b\u0435 \u0438\u0433\u0440\u044b", 12, 9, 20);
					break;
				case 1:
					g.setColor(16763174);
					g.drawString("\u041d\u0430\u0437\u0430\u0434", 12, 9 + fontHeight + 1, 20);
					break;
				case 2:
					g.setColor(16763174);
					g.drawString("\u0412\u044b\u0445\u043e\u0434", 12, 9 + (fontHeight + 1) * 2, 20);
					break;
				case 3:
				case 4:
				case 5:
					drawWeaponLabel(g, prevMenuIndex);
					break;
				case 6:
					g.setColor(colorDim);
					g.fillRect(8, 188, 19, 5);
					drawWeaponLabel(g, 6);
					drawSmallNumber(g, playerStats[8], 28, 188);
					break;
				case 7:
					g.setColor(colorDim);
					g.fillRect(47, 188, 23, 5);
					drawSmallNumber(g, playerStats[9], 70, 188);
					if (playerStats[1] == 1) {
						drawWeaponLabel(g, 8);
						break;
					}
					if (playerStats[1] == 2) {
						drawWeaponLabel(g, 7);
					}
					break;
				case 8:
					drawWeaponLabel(g, 9);
					break;
				default:
					break;
				}
				drawMenuItem(g, menuIndex, true);
				switch (menuIndex) {
				case 0:
					g.setColor(16763174);
					g.drawString("\u041d\u043e\u0432\u044b\u0435 \u0438\u0433\u0440\u044b", 12, 9, 20);
					break;
				case 1:
					g.setColor(16763174);
					g.drawString("\u041d\u0430\u0437\u0430\u0434", 12, 9 + fontHeight + 1, 20);
					break;
				case 2:
					g.setColor(16763174);
					g.drawString("\u0412\u044b\u0445\u043e\u0434", 12, 9 + (fontHeight + 1) * 2, 20);
					break;
				case 3:
				case 4:
				case 5:
					drawWeaponLabel(g, menuIndex);
					break;
				case 6:
					g.setColor(colorAccent);
					g.fillRect(8, 188, 19, 5);
					drawSmallNumber(g, playerStats[8], 28, 188);
					drawWeaponLabel(g, 6);
					break;
				case 7:
					g.setColor(colorAccent);
					g.fillRect(47, 188, 23, 5);
					drawSmallNumber(g, playerStats[9], 70, 188);
					if (playerStats[1] == 1) {
						drawWeaponLabel(g, 8);
						break;
					}
					if (playerStats[1] == 2) {
						drawWeaponLabel(g, 7);
					}
					break;
				case 8:
					drawWeaponLabel(g, 9);
					break;
				default:
					break;
				}
				prevMenuIndex = menuIndex;
			}
			// Money is redrawn on every shop repaint after its 40x5 box is cleared, since
			// purchases change it.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(20, 27, 34);
			g.fillRect(128, 31, 40, 5);
			drawSmallNumber(g, playerStats[0], 168, 31);
		} catch (Exception exception) {
			stopped = true;
		}
	}

	/**
	 * Shifting left and then unsigned right clears the sign bit, so the remainder lies in 0..range
	 * - 1; range must be positive. Example: nextInt -5 becomes 2147483643, and % 10 gives 3.
	 */
	private static int randomInt(int range) {
		return (random.nextInt() << 1 >>> 1) % range;
	}

	/**
	 * Game loop. Each pass first advances the state in screenState, then applies the held key to
	 * the state that may have just changed, then paces itself. Leaving the loop, normally or by
	 * exception, releases resources and quits through owner.
	 */
	public void run() {
		try {
			while (!stopped) {
				long startTime = System.currentTimeMillis();
				phaseId = 1;
				switch (screenState) {
				// Loading happens here on the game thread once paint has shown the first splash
				// frame; loadSpriteSheet switches to state 1 part way through.
				case 0:
					System.out.println("\u0421\u0442\u0430\u0440\u0442");
					if (frameCounter == 1) {
						loadImages(0L, 0);
						initArrays();
						loadSpriteSheet(2);
					}
					break;
				case 1:
					frameCounter = 0;
					screenState = 50;
					repaint();
					serviceRepaints();
					break;
				// Round setup at match start or after a loss: +1500 money capped at 16000, weapon
				// 3 with 30 ammo, full health, and the bought gun, its ammo and armour removed.
				case 2:
					playerStats[0] += 1500;
					if (playerStats[0] > 16000) {
						playerStats[0] = 16000;
					}
					playerStats[1] = 0;
					playerStats[2] = 3;
					playerStats[3] = 0;
					playerStats[4] = 0;
					playerStats[5] = 88;
					playerStats[6] = 104;
					playerStats[7] = 100;
					playerStats[8] = 30;
					playerStats[9] = 0;
					playerStats[10] = 0;
					enemiesLeft = 0;
					resetRound();
					mapScroll = 0;
					roundTime = 0L;
					eventState = 0;
					lockStart = 0L;
					lockProgress = 0;
					screenState = 3;
					lastFrameTime = System.currentTimeMillis();
					break;
				case 3:
					// Both clocks advance by the wall time since the last pass.
					roundTime += startTime - lastFrameTime;
					elapsedTime += startTime - lastTick;
					lastFrameTime = startTime;
					lastTick = startTime;
					if (elapsedTime > timeLimitMs) {
						// Example: 5 kills at difficulty 1 with winCount 3 and lossCount 1 gives
						// (5 * 2 + 2 * 2) * 100 = 1400. Negative results become 0.
						score = (killCount * (difficulty + 1) + (winCount - lossCount) * 2) * 100;
						if (score < 0) {
							score = 0;
						}
						screenState = 20;
						repaint();
						serviceRepaints();
						break;
					}
					// Visibility must run first, because updateEntities reads [5] and fireAt reads
					// the spans [17] and [18] that it sets.
					updateVisibility();
					updateEntities();
					// The fire cooldown drops by one per pass, and tryFire fires only at 0.
					if (playerStats[4] > 0) {
						playerStats[4]--;
					}
					if (playerStats[7] == 0) {
						deathCount++;
						lossCount++;
						repaint();
						serviceRepaints();
						screenState = 100;
						endTimer = 30;
						break;
					}
					// An event starts 90 seconds into a round and fails at 115 seconds, leaving 25
					// seconds to reach the marker and hold fire for the lock.
					if (eventState == 0 && roundTime > 90000) {
						eventState = 1;
						eventX = randomInt(mapWidth);
					}
					// Killing all nine slots wins the round only while no event is pending.
					if (enemiesLeft == 0 && eventState == 0) {
						screenState = 101;
						endTimer = 30;
						winCount++;
						repaint();
						serviceRepaints();
						break;
					}
					if (eventState > 0 && roundTime > 115000) {
						roundTime = 0L;
						screenState = 102;
						lossCount++;
						endTimer = 30;
						repaint();
						serviceRepaints();
						break;
					}
					// The cast comes before the division: holding for 2600 ms gives 52 + 1 = 53.
					// Going over 100 takes about 5 seconds of holding and wins the round.
					if (lockStart > 0) {
						hitTimeNow = System.currentTimeMillis();
						lockProgress = (int) (hitTimeNow - lockStart) / 50 + 1;
						if (lockProgress > 100) {
							winCount++;
							roundTime = 0L;
							endTimer = 30;
							screenState = 101;
						}
					}
					repaint();
					serviceRepaints();
					break;
				case 19:
					loadLevel(0);
					elapsedTime = 0L;
					playerStats[0] = 0;
					timeLimitMs = durationMinutes * 60000;
					lastTick = System.currentTimeMillis();
					killCount = 0;
					winCount = 0;
					lossCount = 0;
					deathCount = 0;
					score = 0;
					entityTotal = targetStart + targetSpawnCount;
					screenState = 2;
					break;
				case 35:
					mapScroll = 0;
					roundTime = 0L;
					eventState = 0;
					lockStart = 0L;
					lockProgress = 0;
					playerStats[0] += 2500;
					if (playerStats[0] > 16000) {
						playerStats[0] = 16000;
					}
					playerStats[5] = 88;
					playerStats[6] = 104;
					playerStats[7] = 100;
					enemiesLeft = 0;
					resetRound();
					lastFrameTime = System.currentTimeMillis();
					screenState = 3;
					break;
				case 100:
				case 101:
				case 102:
					repaint();
					serviceRepaints();
					break;
				default:
					break;
				}
				// keyHeld and keyCode are set by keyPressed and keyReleased on the event thread;
				// this switch sees the state as the first switch left it.
				if (keyHeld) {
					phaseId = 2;
					switch (screenState) {
					case 3:
						switch (keyCode) {
						// -7 and -6 are the FullCanvas codes KEY_SOFTKEY2 and KEY_SOFTKEY1, -5 is
						// KEY_SOFTKEY3, and -1 to -4 are the up, down, left and right arrows. The
						// right soft key or 3 opens the shop, acting on the first of every 10
						// passes while held.
						case -7:
						case keyNum3:
							if (keyRepeat % 10 == 1) {
								screenState = 7;
								prevMenuIndex = 0;
								menuIndex = 1;
								repaint();
								serviceRepaints();
							}
							break;
						case -6:
							if (keyRepeat % 10 == 1) {
								screenState = 17;
								subState = 1;
								menuIndex = 0;
								repaint();
								serviceRepaints();
							}
							break;
						// The first pass moves one pixel for fine aiming, and held passes move 12.
						// The aim x follows mapScroll + 88, and both wrap at 880.
						case -5:
						case keyNum9:
							handleFireKey();
							break;
						case -4:
						case keyNum5:
							if (keyRepeat == 1) {
								mapScroll++;
							} else {
								mapScroll += 12;
							}
							playerStats[5] = mapScroll + 88;
							if (playerStats[5] >= mapWidth) {
								playerStats[5] -= mapWidth;
							}
							if (mapScroll >= mapWidth) {
								mapScroll -= mapWidth;
							}
							break;
						case -3:
						case keyNum4:
							if (keyRepeat == 1) {
								mapScroll--;
							} else {
								mapScroll -= 12;
							}
							playerStats[5] = mapScroll + 88;
							if (playerStats[5] >= mapWidth) {
								playerStats[5] -= mapWidth;
							}
							if (mapScroll < 0) {
								mapScroll += mapWidth;
							}
							break;
						// Aim y runs from 28 to 173, and down increases it.
						case -2:
						case keyNum7:
							if (keyRepeat == 1) {
								playerStats[6]++;
							} else {
								playerStats[6] += 12;
							}
							if (playerStats[6] > 173) {
								playerStats[6] = 173;
							}
							break;
						case -1:
						case keyNum1:
							if (keyRepeat == 1) {
								playerStats[6]--;
							} else {
								playerStats[6] -= 12;
							}
							if (playerStats[6] < 28) {
								playerStats[6] = 28;
							}
							break;
						// Cycles the weapon: 3 goes to 6, 6 goes to the bought gun or back to 3,
						// and anything else goes to 3. Held, it repeats every 4 passes.
						case keyNum2:
							if (keyRepeat % 4 == 1) {
								if (playerStats[2] == 3) {
									playerStats[2] = 6;
								} else if (playerStats[2] == 6) {
									if (playerStats[1] != 0) {
										playerStats[2] = playerStats[1];
									} else {
										playerStats[2] = 3;
									}
								} else {
									playerStats[2] = 3;
								}
							}
							break;
						default:
							break;
						}
						break;
					// Shop keys act every 4 passes while held; the right soft key resumes play and
					// resets the clocks' last times.
					case 8:
						if (keyRepeat % 4 == 1) {
							switch (keyCode) {
							case -7:
								lastFrameTime = System.currentTimeMillis();
								lastTick = System.currentTimeMillis();
								screenState = 3;
								break;
							case -6:
							case -5:
							case keyNum9:
								switch (menuIndex) {
								case 0:
									screenState = 17;
									subState = 1;
									menuIndex = 0;
									System.gc();
									Thread.sleep(50L);
									repaint();
									serviceRepaints();
									break;
								case 1:
									screenState = 3;
									lastFrameTime = System.currentTimeMillis();
									lastTick = System.currentTimeMillis();
									break;
								case 2:
									stopped = true;
									break;
								// A gun costs 3000 or 4000, comes with 30 or 10 rounds, is put in
								// hand, and moves the highlight to its ammo box (7); armour costs
								// 1000 and moves the highlight to box 8. Without enough money
								// nothing changes.
								case 3:
									if (playerStats[0] >= 3000) {
										playerStats[0] -= 3000;
										playerStats[1] = 1;
										playerStats[9] = 30;
										playerStats[2] = 1;
										prevMenuIndex = menuIndex;
										menuIndex = 7;
										repaint();
										serviceRepaints();
									}
									break;
								case 4:
									if (playerStats[0] >= 4000) {
										playerStats[0] -= 4000;
										playerStats[1] = 2;
										playerStats[9] = 10;
										playerStats[2] = 2;
										prevMenuIndex = menuIndex;
										menuIndex = 7;
										repaint();
										serviceRepaints();
									}
									break;
								case 5:
									if (playerStats[0] >= 1000) {
										playerStats[0] -= 1000;
										playerStats[3] = 100;
										prevMenuIndex = menuIndex;
										menuIndex = 8;
										repaint();
										serviceRepaints();
									}
									break;
								// Ammo top-up: 30 rounds for 60, capped at 120, so 100 rounds
								// become 120. prevMenuIndex 100 makes paint redraw only this box
								// with its new number.
								case 6:
									if (playerStats[8] < 120 && playerStats[0] >= 60) {
										playerStats[8] += 30;
										playerStats[0] -= 60;
										if (playerStats[8] > 120) {
											playerStats[8] = 120;
										}
										prevMenuIndex = 100;
										menuIndex = 6;
									}
									repaint();
									serviceRepaints();
									break;
								// Gun 1 takes 30 rounds for 60 up to 120; gun 2 takes 10 for 80 up
								// to 40.
								case 7:
									if (playerStats[1] == 1) {
										if (playerStats[9] < 120 && playerStats[0] >= 60) {
											playerStats[9] += 30;
											playerStats[0] -= 60;
											if (playerStats[9] > 120) {
												playerStats[9] = 120;
											}
											prevMenuIndex = 100;
											menuIndex = 7;
										}
									} else if (playerStats[1] == 2 && playerStats[9] < 40 && playerStats[0] >= 80) {
										playerStats[9] += 10;
										playerStats[0] -= 80;
										if (playerStats[9] > 40) {
											playerStats[9] = 40;
										}
										prevMenuIndex = 100;
										menuIndex = 7;
									}
									repaint();
									serviceRepaints();
									break;
								default:
									break;
								}
								break;
							// Right and left move among the bottom boxes 6, 7 and 8, with right
							// skipping 7 when no gun is bought and 8 when there is no armour.
							case -4:
							case keyNum5:
								if (menuIndex == 6) {
									if (playerStats[1] > 0) {
										prevMenuIndex = menuIndex;
										menuIndex = 7;
										repaint();
										serviceRepaints();
										break;
									}
									if (playerStats[3] > 0) {
										prevMenuIndex = menuIndex;
										menuIndex = 8;
										repaint();
										serviceRepaints();
									}
									break;
								}
								if (menuIndex == 7 && playerStats[3] > 0) {
									prevMenuIndex = menuIndex;
									menuIndex = 8;
									repaint();
									serviceRepaints();
								}
								break;
							case -3:
							case keyNum4:
								if (menuIndex == 8) {
									if (playerStats[1] > 0) {
										prevMenuIndex = menuIndex;
										menuIndex = 7;
										repaint();
										serviceRepaints();
										break;
									}
									prevMenuIndex = menuIndex;
									menuIndex = 6;
									repaint();
									serviceRepaints();
									break;
								}
								if (menuIndex == 7) {
									prevMenuIndex = menuIndex;
									menuIndex = 6;
									repaint();
									serviceRepaints();
								}
								break;
							// Down steps through items 0 to 6, and up from the bottom boxes 7 and
							// 8 jumps to row 5.
							case -2:
							case keyNum7:
								if (menuIndex < 6) {
									prevMenuIndex = menuIndex;
									menuIndex++;
									repaint();
									serviceRepaints();
								}
								break;
							case -1:
							case keyNum1:
								if (menuIndex > 0 && menuIndex < 7) {
									prevMenuIndex = menuIndex;
									menuIndex--;
									repaint();
									serviceRepaints();
									break;
								}
								if (menuIndex > 6) {
									prevMenuIndex = menuIndex;
									menuIndex = 5;
									repaint();
									serviceRepaints();
								}
								break;
							default:
								break;
							}
						}
						break;
					case 17:
						// Menus act on the first of every 6 passes while held.
						if (keyRepeat % 6 != 1) {
							break;
						}
						switch (subState) {
						case 2:
							// Up and down move the highlight over rows 0 to 2, and the select keys
							// open settings (6), options (26) or exit.
							if (keyCode != -6 && keyCode != -5 && keyCode != keyNum9) {
								if ((keyCode == -1 || keyCode == keyNum1) && menuIndex > 0) {
									prevMenuIndex = menuIndex;
									menuIndex--;
									repaint();
									serviceRepaints();
								}
								if (keyCode != -2 && keyCode != keyNum7 || menuIndex >= 2) {
									break;
								}
								prevMenuIndex = menuIndex;
								menuIndex++;
								repaint();
								serviceRepaints();
								break;
							}
							if (menuIndex == 0) {
								subState = 6;
								repaint();
								serviceRepaints();
								break;
							}
							if (menuIndex == 1) {
								subState = 26;
								menuIndex = 0;
								prevMenuIndex = 0;
								repaint();
								serviceRepaints();
								break;
							}
							if (menuIndex == 2) {
								stopped = true;
							}
							break;
						case 7:
							// Settings: the left soft key starts the match through state 19, and
							// the right soft key returns to the main menu. Left lowers and right
							// raises the minutes (5 to 20) and difficulty (0 to 2); left also
							// lowers the map index.
							if (keyCode == -6) {
								screenState = 19;
								break;
							}
							if (keyCode == -7) {
								subState = 1;
							}
							if (keyCode == -1 || keyCode == keyNum1) {
								if (menuIndex > 0) {
									prevMenuIndex = menuIndex;
									menuIndex--;
								}
							} else if (keyCode == -2 || keyCode == keyNum7) {
								if (menuIndex < 2) {
									prevMenuIndex = menuIndex;
									menuIndex++;
								}
							} else if (keyCode == -3 || keyCode == keyNum4) {
								if (menuIndex == 0 && durationMinutes > 5) {
									durationMinutes--;
								}
								if (menuIndex == 1 && difficulty > 0) {
									difficulty--;
								}
								if (menuIndex == 2 && mapIndex > 0) {
									mapIndex--;
								}
							} else if (keyCode == -4 || keyCode == keyNum5) {
								if (menuIndex == 0 && durationMinutes < 20) {
									durationMinutes++;
								}
								if (menuIndex == 1 && difficulty < 2) {
									difficulty++;
								}
							}
							repaint();
							serviceRepaints();
							break;
						case 16:
							if (keyCode == -7 || keyCode == -6 || keyCode == -5 || keyCode == keyNum9) {
								subState = 26;
								prevMenuIndex = 100;
								menuIndex = 0;
								repaint();
								serviceRepaints();
							} else if (keyCode == -3 || keyCode == keyNum4) {
								soundOn = true;
								repaint();
								serviceRepaints();
							} else if (keyCode == -4 || keyCode == keyNum5) {
								soundOn = false;
								repaint();
								serviceRepaints();
							}
							break;
						case 27:
							// Options: select opens sound (16), name entry (30) or help (46), and
							// the right soft key goes back to the main menu.
							if (keyCode == -5 || keyCode == -6 || keyCode == keyNum9) {
								if (menuIndex == 0) {
									subState = 16;
									menuIndex = 0;
									prevMenuIndex = 0;
								} else if (menuIndex == 1) {
									subState = 30;
									menuIndex = 0;
									prevMenuIndex = 0;
								} else {
									menuIndex = 0;
									prevMenuIndex = 0;
									subState = 46;
								}
								repaint();
								serviceRepaints();
							} else if ((keyCode == -1 || keyCode == keyNum1) && menuIndex > 0) {
								prevMenuIndex = menuIndex;
								menuIndex--;
								repaint();
								serviceRepaints();
							} else if ((keyCode == -2 || keyCode == keyNum7) && menuIndex < 2) {
								prevMenuIndex = menuIndex;
								menuIndex++;
								repaint();
								serviceRepaints();
							} else if (keyCode == -7) {
								menuIndex = 0;
								prevMenuIndex = 0;
								subState = 1;
								repaint();
								serviceRepaints();
							}
							break;
						case 31:
							// Select on a grid cell appends its code; when six characters are
							// already stored, it overwrites the last one. Cell 36 deletes the last
							// character.
							if (keyCode == -5 || keyCode == keyNum9) {
								if (menuIndex < 36) {
									if (nameLength < 6) {
										nameLength++;
									}
									nameBuffer[nameLength - 1] = menuIndex;
								} else if (menuIndex == 36 && nameLength > 0) {
									nameBuffer[nameLength] = 0;
									nameLength--;
								}
							} else if (keyCode == -3 || keyCode == keyNum4) {
								if (menuIndex > 0) {
									prevMenuIndex = menuIndex;
									menuIndex--;
								}
							} else if (keyCode == -4 || keyCode == keyNum5) {
								if (menuIndex < 36) {
									prevMenuIndex = menuIndex;
									menuIndex++;
								}
							} else if (keyCode == -1 || keyCode == keyNum1) {
								if (menuIndex > 7 && menuIndex < 36) {
									prevMenuIndex = menuIndex;
									menuIndex -= 8;
								} else if (menuIndex == 36) {
									prevMenuIndex = menuIndex;
									menuIndex--;
								}
							} else if (keyCode == -2 || keyCode == keyNum7) {
								if (menuIndex >= 0 && menuIndex < 28) {
									prevMenuIndex = menuIndex;
									menuIndex += 8;
								} else if (menuIndex == 35) {
									prevMenuIndex = menuIndex;
									menuIndex++;
								}
							} else if (keyCode == -6) {
								if (nameLength > 0) {
									saveProgress(1, 0);
								}
								subState = 26;
								prevMenuIndex = 0;
								menuIndex = 1;
							} else if (keyCode == -7) {
								subState = 26;
								loadRecords(1);
								prevMenuIndex = 0;
								menuIndex = 1;
							}
							repaint();
							serviceRepaints();
							break;
						case 41:
							subState = 1;
							menuIndex = 0;
							repaint();
							serviceRepaints();
							break;
						// Help pages 0 to 2: right or down goes forward, left or up goes back, and
						// any soft or select key returns to the options menu with help
						// highlighted.
						case 47:
							if (menuIndex < 2 && (keyCode == -4 || keyCode == keyNum5 || keyCode == -2 || keyCode == keyNum7)) {
								menuIndex++;
								subState = 46;
								repaint();
								serviceRepaints();
							}
							if (menuIndex > 0 && (keyCode == -3 || keyCode == keyNum4 || keyCode == -1 || keyCode == keyNum1)) {
								menuIndex--;
								subState = 46;
								repaint();
								serviceRepaints();
							}
							if (keyCode != -6 && keyCode != -7 && keyCode != -5 && keyCode != keyNum9) {
								break;
							}
							prevMenuIndex = 0;
							menuIndex = 2;
							subState = 26;
							repaint();
							serviceRepaints();
							break;
						default:
							break;
						}
						break;
					// Results: the left soft key moves on to the high-score table.
					case 20:
						if (keyCode == -6) {
							screenState = 17;
							subState = 41;
							repaint();
							serviceRepaints();
						}
						break;
					// Any key skips the last splash and goes to the main menu.
					case 50:
						screenState = 17;
						subState = 1;
						repaint();
						serviceRepaints();
						break;
					default:
						break;
					}
					keyRepeat++;
				}
				if (flashTimer > 0) {
					flashTimer--;
				}
				// Each pass takes at least 80 ms: 30 ms of work is followed by 50 ms of sleep.
				System.gc();
				long spent = System.currentTimeMillis() - startTime;
				if (spent < 80) {
					Thread.sleep(80 - spent);
				}
			}
			stopped = true;
			releaseResources();
			owner.quit();
		} catch (Exception ex) {
			stopped = true;
			releaseResources();
			owner.quit();
		}
	}

	/**
	 * Releasing any key clears the held state and the lock start, so the lock bar disappears and
	 * the hold must start over.
	 */
	protected final void keyReleased(int keyCode) {
		keyHeld = false;
		this.keyCode = 0;
		keyRepeat = 0;
		lockStart = 0L;
	}

	/**
	 * Fire key: over the marker it starts the lock instead of firing, and no shot fires while the
	 * lock is held. Otherwise tryFire runs. When the first result is an entity hit (10 + slot,
	 * below 100), muzzleFrames becomes 2 (3 for weapon 4), replacing the 1 tryFire set, so hits
	 * and misses show different muzzle sprites. The results are then cleared for the next shot.
	 */
	private void handleFireKey() {
		int markerDelta = drawDelta(eventX, playerStats[5]);
		if (eventState > 0 && markerDelta >= 0 && markerDelta < 21 && playerStats[6] >= markerY && playerStats[6] < 185
				&& lockStart == 0) {
			lockStart = System.currentTimeMillis();
		}
		if (lockStart > 0) {
			return;
		}
		tryFire();
		if (fireTargets[0] > 0 && fireTargets[1] < 100) {
			if (playerStats[2] == 4) {
				muzzleFrames = 3;
			} else {
				muzzleFrames = 2;
			}
		}
		for (int slot = 0; slot < 4; slot++) {
			fireTargets[slot] = 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		keyHeld = true;
		this.keyCode = keyCode;
		keyRepeat = 1;
	}

	// Signed horizontal distance from one point to another on the wrapping map.
	private int drawDelta(int from, int to) {
		// Example: from 850 to 10 is 10 - 850 + 880 = 40, not -840.
		if (from - to > halfMapWidth) {
			return to - from + mapWidth;
		}
		if (from - to < -halfMapWidth) {
			return to - from - mapWidth;
		}
		return to - from;
	}

	/**
	 * Rebuilds all nine slots for a new round in the fixed group layout, deals the entity kinds at
	 * random, spawns each slot in its layer and sets enemiesLeft to 9.
	 */
	private void resetRound() {
		layer5Start = 0;
		layer5SpawnCount = 2;
		layer4Start = 2;
		layer4SpawnCount = 2;
		layer3Start = 4;
		layer3SpawnCount = 2;
		layer2Start = 6;
		layer2SpawnCount = 1;
		platformStart = 7;
		platformSpawnCount = 1;
		targetStart = 8;
		targetSpawnCount = 1;
		entityTotal = targetStart + targetSpawnCount;

		// Shuffle the entity kinds among the slots of each group.
		int[] kinds = new int[5];
		kinds[0] = 2;
		kinds[1] = 1;
		kinds[2] = 2;
		kinds[3] = 3;
		// Deals kinds without replacement by picking one of those remaining and closing the gap.
		// Slots 0 to 3 get kinds 2, 1, 2 and 3 in some order, and slots 4 to 7 get 1, 5, 3 and 1.
		// Example: if the first pick is index 1, slot 0 gets kind 1 and the rest shift to 2, 2, 3.
		int farSlotCount = layer5SpawnCount + layer4SpawnCount;
		for (int slot = 0; slot < farSlotCount; slot++) {
			int pick = randomInt(farSlotCount - slot);
			entities[slot][2] = kinds[pick];
			for (int k = pick; k < farSlotCount - slot - 1; k++) {
				kinds[k] = kinds[k + 1];
			}
		}
		kinds[0] = 1;
		kinds[1] = 5;
		kinds[2] = 3;
		kinds[3] = 1;
		int nearSlotCount = layer3SpawnCount + layer2SpawnCount + platformSpawnCount;
		for (int slot = 0; slot < nearSlotCount; slot++) {
			int pick = randomInt(nearSlotCount - slot);
			entities[slot + layer3Start][2] = kinds[pick];
			for (int k = pick; k < nearSlotCount - slot - 1; k++) {
				kinds[k] = kinds[k + 1];
			}
		}
		// The target slot is always kind 6, which approaches the aim and attacks up close (actions
		// 28 and 8).
		entities[targetStart][2] = 6;
		enemiesLeft = 0;
		int slot;
		for (slot = 0; slot < layer5SpawnCount; slot++) {
			spawnEntity(slot, 5);
		}
		for (; slot < layer4Start + layer4SpawnCount; slot++) {
			spawnEntity(slot, 4);
		}
		for (; slot < layer3Start + layer3SpawnCount; slot++) {
			spawnEntity(slot, 3);
		}
		for (; slot < layer2Start + layer2SpawnCount; slot++) {
			spawnEntity(slot, 2);
		}
		for (; slot < platformStart + platformSpawnCount; slot++) {
			spawnEntity(slot, 1);
		}
		for (; slot < targetStart + targetSpawnCount; slot++) {
			spawnEntity(slot, 0);
		}
		enemiesLeft = 9;
	}

	/**
	 * Resets one slot: [0] is a random behaviour row 0..2 (always row 1 for kind 5), [1] marks it
	 * alive and [4] is its layer. The sprite [6] and hitbox [13] follow the layer and kind, and
	 * [14] keeps the base sprite, since actions show frames at fixed offsets from it.
	 */
	private void spawnEntity(int slotIndex, int type) {
		entities[slotIndex][0] = randomInt(3);
		entities[slotIndex][1] = 1;
		if (entities[slotIndex][2] == 5) {
			entities[slotIndex][0] = 1;
		}
		entities[slotIndex][3] = 0;
		entities[slotIndex][4] = type;
		entities[slotIndex][5] = 0;
		switch (type) {
		case 0:
			entities[slotIndex][6] = 33;
			entities[slotIndex][13] = 20;
			break;
		case 1:
			if (entities[slotIndex][2] == 5) {
				entities[slotIndex][6] = 20;
				entities[slotIndex][13] = 14;
				break;
			}
			if (entities[slotIndex][2] == 1) {
				entities[slotIndex][6] = 4;
				entities[slotIndex][13] = 2;
				break;
			}
			if (entities[slotIndex][2] == 3) {
				entities[slotIndex][6] = 16;
				entities[slotIndex][13] = 10;
			}
			break;
		case 2:
		case 3:
			if (entities[slotIndex][2] == 5) {
				entities[slotIndex][6] = 20;
				entities[slotIndex][13] = 14;
				break;
			}
			if (entities[slotIndex][2] == 1) {
				entities[slotIndex][6] = 4;
				entities[slotIndex][13] = 2;
				break;
			}
			if (entities[slotIndex][2] == 3) {
				entities[slotIndex][6] = 16;
				entities[slotIndex][13] = 10;
			}
			break;
		case 4:
		case 5:
			if (entities[slotIndex][2] == 2) {
				entities[slotIndex][6] = 8;
				entities[slotIndex][13] = 4;
				break;
			}
			if (entities[slotIndex][2] == 1) {
				entities[slotIndex][6] = 0;
				entities[slotIndex][13] = 0;
				break;
			}
			entities[slotIndex][6] = 12;
			entities[slotIndex][13] = 8;
			break;
		default:
			break;
		}
		// The half width comes from the hitbox row's width, so hitbox 10 gives 17.
		entities[slotIndex][12] = hitboxSizes[entities[slotIndex][13]][0];
		// The target spawns at x 440 to 615 with its bottom at 210. Layers 2 to 5 spawn at x 352
		// to 527 with bottoms at 177, 163, 145 and 138, higher on screen the farther the layer.
		switch (type) {
		case 0:
			entities[slotIndex][7] = 440 + randomInt(176);
			entities[slotIndex][8] = 210;
			break;
		case 1:
			// The platform x is strictly inside its platform range, for example 411..597.
			// platformRange and platformY are indexed by slot - platformStart.
			entities[slotIndex][7] = platformRange[slotIndex - platformStart][0] + 1
					+ randomInt(platformRange[slotIndex - platformStart][1] - platformRange[slotIndex - platformStart][0] - 1);
			entities[slotIndex][8] = platformY[slotIndex - platformStart];
			break;
		case 2:
			entities[slotIndex][7] = 352 + randomInt(176);
			entities[slotIndex][8] = 177;
			break;
		case 3:
			entities[slotIndex][7] = 352 + randomInt(176);
			entities[slotIndex][8] = 163;
			break;
		case 4:
			entities[slotIndex][7] = 352 + randomInt(176);
			entities[slotIndex][8] = 145;
			break;
		case 5:
			entities[slotIndex][7] = 352 + randomInt(176);
			entities[slotIndex][8] = 138;
			break;
		default:
			break;
		}
		entities[slotIndex][9] = 100;
		entities[slotIndex][10] = 0;
		entities[slotIndex][11] = 0;
		entities[slotIndex][14] = entities[slotIndex][6];
		entities[slotIndex][15] = 0;
		entities[slotIndex][16] = 0;
		entities[slotIndex][17] = 0;
		entities[slotIndex][18] = 0;
	}

	/**
	 * Cuts 35 tile images out of /data3 by the lengths in tileSizes. It then composes the ten
	 * background columns from /data2, which holds ten per-column counts followed by (tile, x, y)
	 * byte triples, each tile drawn at y + 120. Repaints during the work let the splash animate.
	 */
	private final void loadImages(long timeoutMillis, int levelMode) {
		int offset = 0;
		loadProgress = 0;
		sceneImages = new Image[10];
		int[] tileEntry = new int[3];
		int[] tileCounts = new int[10];
		repaint();
		serviceRepaints();
		// Byte length of each tile image packed in /data3.
		int[] tileSizes = {
			0, 1698, 3451, 183, 190, 191, 207, 245, 257, 261,
			273, 283, 294, 334, 252, 434, 226, 227, 376, 510,
			458, 514, 2841, 3451, 251, 230, 190, 321, 236, 501,
			191, 186, 304, 660, 851, 277
		};
		Image[] tiles = new Image[35];
		loadProgress = 10;

		try {
			InputStream in = getClass().getResourceAsStream("/data3");
			int sinceRepaint = 0;
			byte[] data = new byte[21354];
			in.read(data);
			repaint();
			serviceRepaints();
			in.close();
			// tileSizes[0] is a leading 0, so tile t uses tileSizes[t + 1].
			for (int tile = 0; tile < 35; tile++) {
				tiles[tile] = Image.createImage(data, offset, tileSizes[tile + 1]);
				offset += tileSizes[tile + 1];
				sinceRepaint += tileSizes[tile + 1];
				// Repaints about every 1000 bytes decoded; the remainder carries over so the pace
				// stays even.
				if (sinceRepaint >= 1000) {
					sinceRepaint %= 1000;
					repaint();
					serviceRepaints();
				}
			}
			System.gc();
		} catch (IOException e) {
		}

		try {
			InputStream in = getClass().getResourceAsStream("/data2");
			DataInputStream stream = new DataInputStream(in);
			for (int column = 0; column < 10; column++) {
				tileCounts[column] = stream.read();
			}
			loadProgress = 65;
			repaint();
			serviceRepaints();
			int drawCount = 0;
			for (int column = 0; column < 10; column++) {
				// DirectUtils.createImage with ARGB 0 gives a transparent 88x208 image to draw the
				// tiles into.
				sceneImages[column] = DirectUtils.createImage(88, 208, 0);
				Graphics canvas = sceneImages[column].getGraphics();
				canvas.setClip(0, 0, 88, 208);
				for (int entry = 0; entry < tileCounts[column]; entry++) {
					tileEntry[0] = stream.readByte();
					tileEntry[1] = stream.readByte();
					tileEntry[2] = stream.readByte();
					canvas.drawImage(tiles[tileEntry[0]], tileEntry[1], tileEntry[2] + 120, 20);
					if (++drawCount == 150) {
						drawCount = 0;
						repaint();
						serviceRepaints();
					}
				}
				System.gc();
			}
			System.out.println("drawImg_c =" + drawCount);
			loadProgress = 70;
			stream.close();
		} catch (IOException e) {
		}
		System.gc();
	}

	/**
	 * Draws one menu element by index: 0 to 2 are the left menu rows, 3 to 5 the shop rows 30
	 * pixels apart, 6 to 8 the shop boxes, 21 and 22 the top bar pieces, 26 to 28 the lower-right
	 * rows, and 29 and 30 the bottom bar pieces. Any other index draws nothing, which paint relies
	 * on when prevMenuIndex is 100.
	 */
	private void drawMenuItem(Graphics g, int index, boolean highlight) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int width = 65;
		int rowHeight = fontHeight;
		switch (index) {
		case 0:
			g.setColor(highlight ? colorSelected : colorPanel);
			g.fillRect(0, 9, width + 1, rowHeight);
			g.setColor(0);
			g.drawLine(0, 9 + rowHeight, width, 9 + rowHeight);
			g.setColor(highlight ? colorHighlight : colorShadow);
			g.drawLine(0, 9, width, 9);
			break;
		case 1:
			g.setColor(highlight ? colorSelected : colorPanel);
			g.fillRect(0, 9 + rowHeight + 1, width + 1, rowHeight);
			g.setColor(0);
			g.drawLine(0, 9 + rowHeight + 1 + rowHeight, width, 9 + rowHeight + 1 + rowHeight);
			g.setColor(highlight ? colorHighlight : colorShadow);
			g.drawLine(0, 9 + rowHeight + 1, width, 9 + rowHeight + 1);
			break;
		case 2:
			g.setColor(highlight ? colorSelected : colorPanel);
			g.fillRect(0, 9 + (rowHeight + 1) * 2, width + 1, rowHeight);
			g.setColor(0);
			g.drawLine(0, 9 + (rowHeight + 1) * 2 + rowHeight, width, 9 + (rowHeight + 1) * 2 + rowHeight);
			g.setColor(highlight ? colorHighlight : colorShadow);
			g.drawLine(0, 9 + (rowHeight + 1) * 2, width, 9 + (rowHeight + 1) * 2);
			break;
		case 3:
			g.setColor(highlight ? colorAccent : colorDim);
			g.fillRect(2, 67, 174, 28);
			break;
		case 4:
			g.setColor(highlight ? colorAccent : colorDim);
			g.fillRect(2, 97, 174, 28);
			break;
		case 5:
			g.setColor(highlight ? colorAccent : colorDim);
			g.fillRect(2, 127, 174, 28);
			break;
		case 6:
			g.setColor(highlight ? colorAccent : colorDim);
			g.fillRect(8, 169, 32, 24);
			break;
		case 7:
			g.setColor(highlight ? colorAccent : colorDim);
			g.fillRect(47, 169, 82, 24);
			break;
		case 8:
			g.setColor(highlight ? colorAccent : colorDim);
			g.fillRect(136, 169, 32, 24);
			break;
		case 21:
			g.setColor(colorPanel);
			g.fillRect(0, 0, 42, 9);
			g.setColor(0);
			g.drawLine(0, 8, 41, 8);
			g.setColor(colorShadow);
			g.drawLine(0, 0, 41, 0);
			g.setClip(42, 0, 9, 9);
			g.drawImage(spriteImages[barEndSprite], 33, 0, 20);
			break;
		case 22:
			g.setColor(colorPanel);
			g.fillRect(60, 0, 116, 9);
			g.setColor(0);
			g.drawLine(60, 8, 175, 8);
			g.setColor(colorShadow);
			g.drawLine(60, 0, 175, 0);
			g.setClip(51, 0, 9, 9);
			g.drawImage(spriteImages[barEndSprite], 24, 0, 20);
			break;
		case 26:
			g.setColor(colorPanel);
			g.fillRect(screenWidth - width, 198 - (rowHeight + 1) * 2 - rowHeight, width, rowHeight);
			g.setColor(0);
			g.drawLine(screenWidth - width, 198 - (rowHeight + 1) * 2 - rowHeight, screenWidth, 198 - (rowHeight + 1) * 2 - rowHeight);
			g.setColor(colorShadow);
			g.drawLine(screenWidth - width, 198 - (rowHeight + 1) * 2, screenWidth, 198 - (rowHeight + 1) * 2);
			break;
		case 27:
			g.setColor(colorPanel);
			g.fillRect(screenWidth - width, 198 - rowHeight - 1 - rowHeight, width, rowHeight);
			g.setColor(0);
			g.drawLine(screenWidth - width, 198 - rowHeight - 1 - rowHeight, screenWidth, 198 - rowHeight - 1 - rowHeight);
			g.setColor(colorShadow);
			g.drawLine(screenWidth - width, 198 - rowHeight - 1, screenWidth, 198 - rowHeight - 1);
			break;
		case 28:
			g.setColor(colorPanel);
			g.fillRect(screenWidth - width, 198 - rowHeight, width, rowHeight);
			g.setColor(0);
			g.drawLine(screenWidth - width, 198 - rowHeight, screenWidth, 198 - rowHeight);
			g.setColor(colorShadow);
			g.drawLine(screenWidth - width, 198, screenWidth, 198);
			break;
		case 29:
			g.setColor(colorPanel);
			g.fillRect(0, 199, 116, 9);
			g.setColor(0);
			g.drawLine(0, 199, 115, 199);
			g.setColor(colorShadow);
			g.drawLine(0, 207, 115, 207);
			g.setClip(115, 199, 9, 9);
			g.drawImage(spriteImages[barEndSprite], 115, 199, 20);
			break;
		case 30:
			g.setColor(colorPanel);
			g.fillRect(134, 199, 42, 9);
			g.setColor(0);
			g.drawLine(134, 199, 175, 199);
			g.setColor(colorShadow);
			g.drawLine(134, 207, 175, 207);
			g.setClip(125, 199, 9, 9);
			g.drawImage(spriteImages[barEndSprite], 89, 199, 20);
			break;
		default:
			break;
		}
	}

	// Draws a number right-aligned at x using the digit strip.
	private final void drawDigits(Graphics g, int value, int x, int y) {
		// The clip allows 8 pixels per character. Glyphs go right to left, with '1' taking 4
		// pixels and the others 8, so 120 puts '0' at x - 8, '2' at x - 16 and '1' at x - 20. Each
		// glyph is picked by shifting the strip up 5 pixels per digit value.
		int drawX = x;
		char[] cs = Integer.toString(value).toCharArray();
		g.setClip(x - (cs.length << 3), y, cs.length << 3, 5);
		for (int pos = cs.length - 1; pos >= 0; pos--) {
			if (cs[pos] == '1') {
				drawX -= 4;
				g.drawImage(spriteImages[digitSprite], drawX, y - (cs[pos] - 48) * 5, 20);
			} else {
				drawX -= 8;
				g.drawImage(spriteImages[digitSprite], drawX, y - (cs[pos] - 48) * 5, 20);
			}
		}
	}

	/**
	 * Draws the name in nameBuffer from x, advancing per glyph: letter code 8 and digit code 27
	 * are narrow, and the rest advance 8.
	 */
	private final void drawNameInput(Graphics g, int x, int y) {
		for (int pos = 0; pos < nameLength; pos++) {
			if (nameBuffer[pos] < 26) {
				if (nameBuffer[pos] == 8) {
					g.setClip(x, y, 4, 5);
					g.drawImage(spriteImages[44], x, y - nameBuffer[pos] * 5, 20);
					x += 2;
				} else {
					g.setClip(x, y, 7, 5);
					g.drawImage(spriteImages[44], x, y - nameBuffer[pos] * 5, 20);
					x += 8;
				}
			} else if (nameBuffer[pos] == 27) {
				g.setClip(x, y, 4, 5);
				g.drawImage(spriteImages[digitSprite], x, y - (nameBuffer[pos] - 26) * 5, 20);
				x += 4;
			} else {
				g.setClip(x, y, 7, 5);
				g.drawImage(spriteImages[digitSprite], x, y - (nameBuffer[pos] - 26) * 5, 20);
				x += 8;
			}
		}
	}

	/**
	 * Common panel: fills the screen, draws the rounded frame and twelve rules 16 pixels apart,
	 * then fills the inside so only one pixel of each rule remains at each side, and draws the
	 * heading line at y 40.
	 */
	private void drawFrame(Graphics g) {
		g.setColor(colorFill);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(colorBorder);
		g.drawRoundRect(13, 12, 148, 188, 3, 3);
		for (int line = 0; line < 12; line++) {
			g.drawLine(18, 18 + (line << 4), 155, 18 + (line << 4));
		}
		g.setColor(colorFill);
		g.fillRect(19, 13, 136, 186);
		g.setColor(colorBorder);
		g.drawLine(20, 40, 156, 40);
	}

	/**
	 * Same as drawDigits but with the smaller digit strip, sprite 39.
	 */
	private final void drawSmallNumber(Graphics g, int value, int x, int y) {
		int drawX = x;
		char[] cs = Integer.toString(value).toCharArray();
		g.setClip(x - (cs.length << 3), y, cs.length << 3, 5);
		for (int pos = cs.length - 1; pos >= 0; pos--) {
			if (cs[pos] == '1') {
				drawX -= 4;
				g.drawImage(spriteImages[39], drawX, y - (cs[pos] - 48) * 5, 20);
			} else {
				drawX -= 8;
				g.drawImage(spriteImages[39], drawX, y - (cs[pos] - 48) * 5, 20);
			}
		}
	}

	/**
	 * Draws capital letters from strip 44 + offset, glyph c - 'A' at 5 pixels each; 'I' is narrow
	 * and advances 2. Callers pass offset 5, which is strip 49.
	 */
	private final void drawLetters(Graphics g, String string, int x, int y, int offset) {
		int drawX = x;
		char[] cs = string.toCharArray();
		g.setClip(x, y, cs.length << 3, 5);
		for (int pos = 0; pos < cs.length; pos++) {
			if (cs[pos] == 'I') {
				g.drawImage(spriteImages[44 + offset], drawX, y - 40, 20);
				drawX += 2;
			} else {
				g.drawImage(spriteImages[44 + offset], drawX, y - (cs[pos] - 65) * 5, 20);
				drawX += 8;
			}
		}
	}

	/**
	 * For every live slot in view, within 88 + half width of the aim x at screen centre, this
	 * recomputes [5] (2 wholly visible, 1 partly hidden by a zone edge), [17]/[18] the visible x
	 * span, [15] the zone and [16] whether the aim x lies inside the span. Slots that fail stay
	 * hidden and out of the line of fire.
	 */
	private void updateVisibility() {
		phaseId = 8;
		for (int slot = 0; slot < entityTotal; slot++) {
			entities[slot][5] = 0;
			entities[slot][16] = 0;
			if (entities[slot][9] > 0) {
				int delta = drawDelta(playerStats[5], entities[slot][7]);
				if (delta >= -(88 + entities[slot][12]) && delta < 88 + entities[slot][12]) {
					// The left edge wraps below 0 but the right edge is not wrapped, so the later
					// comparisons go through drawDelta.
					int left = entities[slot][7] - entities[slot][12];
					if (left < 0) {
						left += mapWidth;
					}
					int right = entities[slot][7] + entities[slot][12];
					if (left > mapWidth) {
						left -= mapWidth;
					}
					switch (entities[slot][4]) {
					case 0:
					case 1:
						entities[slot][17] = left;
						entities[slot][18] = right;
						entities[slot][5] = 2;
						break;
					case 2:
						entities[slot][17] = left;
						entities[slot][18] = right;
						entities[slot][5] = 2;
						// Layer 2 is in the line of fire only when the aim is within its half
						// width.
						if (delta > -entities[slot][12] && delta < entities[slot][12]) {
							entities[slot][16] = 1;
						}
						break;
					case 3:
					case 4:
						// The first lower zone that overlaps the entity wins, and zone = 100 ends
						// the search. A span crossing a zone edge is cut at that edge, and [5]
						// becomes 2 only when both margin tests of half of [12] pass, otherwise 1.
						for (int zone = 0; zone < lowerZoneCount; zone++) {
							if (entities[slot][7] + entities[slot][12] >= lowerZones[zone][0]
									&& entities[slot][7] - entities[slot][12] < lowerZones[zone][1]) {
								entities[slot][17] = left;
								entities[slot][18] = right;
								if (drawDelta(lowerZones[zone][0], left) < 0 && drawDelta(lowerZones[zone][0], right) > 0) {
									entities[slot][17] = lowerZones[zone][0];
								} else if (drawDelta(lowerZones[zone][1], left) < 0 && drawDelta(lowerZones[zone][1], right) > 0) {
									entities[slot][18] = lowerZones[zone][1];
								}
								entities[slot][5] = 1;
								if (drawDelta(entities[slot][17], entities[slot][7]) > entities[slot][12] >> 1
										&& drawDelta(entities[slot][18], entities[slot][7]) < entities[slot][12] >> 1) {
									entities[slot][5] = 2;
								}
								if (drawDelta(entities[slot][17], playerStats[5]) > 0 && drawDelta(entities[slot][18], playerStats[5]) < 0) {
									entities[slot][16] = 1;
								} else {
									entities[slot][16] = 0;
								}
								entities[slot][15] = zone;
								zone = 100;
							}
						}
						break;
					case 5:
						for (int zone = 0; zone < upperZoneCount; zone++) {
							if (entities[slot][7] + entities[slot][12] >= upperZones[zone][0]
									&& entities[slot][7] - entities[slot][12] < upperZones[zone][1]) {
								entities[slot][17] = left;
								entities[slot][18] = right;
								if (drawDelta(upperZones[zone][0], left) < 0 && drawDelta(upperZones[zone][0], right) > 0) {
									entities[slot][17] = upperZones[zone][0];
								}
								if (drawDelta(upperZones[zone][1], left) < 0 && drawDelta(upperZones[zone][1], right) > 0) {
									entities[slot][18] = upperZones[zone][1];
								}
								entities[slot][5] = 1;
								if (drawDelta(entities[slot][17], entities[slot][7]) > entities[slot][12] >> 1
										&& drawDelta(entities[slot][18], entities[slot][7]) < entities[slot][12] >> 1) {
									entities[slot][5] = 2;
								}
								entities[slot][15] = zone;
								if (drawDelta(entities[slot][17], playerStats[5]) > 0 && drawDelta(entities[slot][18], playerStats[5]) < 0) {
									entities[slot][16] = 1;
								} else {
									entities[slot][16] = 0;
								}
								zone = 100;
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
		phaseId = 16;
	}

	/**
	 * Advances each slot with [1] set by one tick. A live entity whose timer [11] is 0 picks a new
	 * action [10] and timer; otherwise it runs its current action and the timer drops by one. A
	 * dead entity blinks for the ticks left in [11] (fireAt sets 6), and then [1] is cleared,
	 * which removes it from updates.
	 */
	private final void updateEntities() {
		phaseId = 3;
		for (int slot = 0; slot < entityTotal; slot++) {
			if (entities[slot][1] > 0) {
				if (entities[slot][9] > 0) {
					if (entities[slot][11] == 0) {
						// Pick the next action once the current one has run out.
						entities[slot][19] = 0;
						// Visible: the next action depends on the one just finished.
						if (entities[slot][5] > 0) {
							entities[slot][6] = entities[slot][14];
							switch (entities[slot][10]) {
							case 0:
								// Action 0 is the spawn state: ordinary kinds walk for 2 to 12
								// ticks, even only, and kind 6 starts approaching.
								if (entities[slot][2] != 6) {
									entities[slot][10] = 13 + randomInt(2);
									entities[slot][11] = 2 + randomInt(6) * 2;
									break;
								}
								entities[slot][10] = 28;
								entities[slot][11] = 28;
								break;
							case 1:
							case 2:
							case 18:
								// After standing or aiming, a fully visible entity attacks, and a
								// partly hidden one walks for 12 to 19 ticks.
								if (entities[slot][5] == 2) {
									chooseBehavior(slot);
									break;
								}
								entities[slot][10] = 13 + randomInt(2);
								entities[slot][11] = 12 + randomInt(8);
								break;
							case 3:
							case 4:
							case 5:
							case 6: {
								int roll = randomInt(10);
								int behavior = behaviorTableA[entities[slot][0]][roll];
								if (behavior == 1) {
									entities[slot][10] = 18;
									// Addition binds before the shift: (8 + randomInt(4)) << 1
									// gives 16 to 22, for example 18 on a roll of 1.
									entities[slot][11] = 8 + randomInt(4) << 1;
									entities[slot][3] = playerStats[5];
									break;
								}
								if (behavior == 3) {
									switch (entities[slot][2]) {
									case 1:
										entities[slot][10] = 3;
										entities[slot][11] = randomInt(5) << 1;
										// continue ends this slot's update; nothing else is left
										// for a slot whose timer was 0, so it has the same effect
										// as break.
										continue;
									case 2:
										entities[slot][10] = 4;
										entities[slot][11] = 20;
										continue;
									case 3:
										entities[slot][10] = 5;
										entities[slot][11] = randomInt(5) * 3;
										continue;
									case 5:
										entities[slot][10] = 6;
										entities[slot][11] = 20;
										continue;
									case 6:
										entities[slot][10] = 28;
										entities[slot][11] = 28;
										continue;
									default:
										continue;
									}
								}
								// The platform slot patrols (20 or 21) instead of walking.
								if (slot >= platformStart && slot < platformStart + platformSpawnCount) {
									entities[slot][10] = 20 + randomInt(2);
									entities[slot][11] = 6 + randomInt(8) * 2;
									break;
								}
								entities[slot][10] = 13 + randomInt(2);
								entities[slot][11] = 6 + randomInt(8) * 2;
								break;
							}
							case 8:
								entities[slot][10] = 28;
								entities[slot][11] = 28;
								break;
							case 13:
							case 14:
							case 20:
							case 21: {
								int roll = randomInt(10);
								int behavior = behaviorTableB[entities[slot][0]][roll];
								if (behavior == 1) {
									entities[slot][10] = 18;
									entities[slot][11] = 8;
									entities[slot][3] = playerStats[5];
									break;
								}
								if (behavior == 3) {
									chooseBehavior(slot);
									break;
								}
								if (slot >= platformStart && slot < platformStart + platformSpawnCount) {
									entities[slot][10] = 20 + randomInt(2);
									entities[slot][11] = 6 + randomInt(3);
									break;
								}
								entities[slot][10] = 13 + randomInt(2);
								entities[slot][11] = 12 + randomInt(3);
								break;
							}
							default:
								break;
							}
						} else if (entities[slot][2] != 6) {
							int roll = randomInt(3);
							if (roll == 0 && (slot < platformStart || slot >= targetStart)) {
								if (drawDelta(playerStats[5], entities[slot][7]) > 0) {
									entities[slot][10] = 13;
								} else {
									entities[slot][10] = 14;
								}
								entities[slot][11] = 4 + randomInt(4);
							} else if (roll == 1) {
								entities[slot][10] = 18;
								entities[slot][11] = 16 + randomInt(4);
								entities[slot][3] = playerStats[5];
							} else if (slot >= platformStart && slot < platformStart + platformSpawnCount) {
								entities[slot][10] = 20 + randomInt(2);
								entities[slot][11] = 6 + randomInt(5) * 2;
							} else {
								entities[slot][10] = 13 + randomInt(2);
								entities[slot][11] = 6 + randomInt(5) * 2;
							}
						} else if (entities[slot][10] == 0) {
							entities[slot][10] = 28;
							entities[slot][11] = 28;
						}
					} else {
						if (entities[slot][5] != 0) {
							switch (entities[slot][10]) {
							// Action 3 fires on odd ticks, showing base + 1 and jittering by -1, 0
							// or 1 pixel from random.nextInt() % 2.
							case 3:
								entities[slot][19] = 0;
								if (entities[slot][11] % 2 == 1) {
									entities[slot][6] = entities[slot][14] + 1;
									entities[slot][7] += random.nextInt() % 2;
									fireAtPlayer(slot);
									break;
								}
								entities[slot][6] = entities[slot][14];
								break;
							case 4:
								entities[slot][19] = 0;
								// Fires when the timer modulo 20 is 1, so a timer of 21 fires on
								// its first and last ticks and a timer of 1 fires once.
								if (entities[slot][11] % 20 == 1) {
									entities[slot][6] = entities[slot][14] + 1;
									fireAtPlayer(slot);
									break;
								}
								entities[slot][6] = entities[slot][14];
								break;
							case 5:
								entities[slot][19] = 0;
								if (entities[slot][11] % 3 == 1) {
									entities[slot][6] = entities[slot][14] + 1;
									fireAtPlayer(slot);
									break;
								}
								entities[slot][6] = entities[slot][14];
								break;
							// Area attack: ticks whose timer mod 20 is 4 or 3 show the wind-up. On
							// 2 and 1 it shows base + 4, starts a flash at the x stored in [3] in
							// the first free flash slot, and hurts the player if the aim is within
							// 60 pixels; the shift is by distance / 10 + 1, so 25 pixels at
							// difficulty 0 gives 40 >> 3 = 5. Armour quarters the damage and loses
							// the quartered amount.
							case 6: {
								entities[slot][19] = 0;
								int phase = entities[slot][11] % 20;
								if (phase != 4 && phase != 3) {
									if (phase != 1 && phase != 2) {
										entities[slot][6] = entities[slot][14];
										break;
									}
									entities[slot][6] = entities[slot][14] + 4;
									int distance = absoluteValue(drawDelta(playerStats[5], entities[slot][3]));
									for (int flash = 0; flash < 3; flash++) {
										if (flashes[flash][1] == 0) {
											flashes[flash][1] = 3;
											flashes[flash][0] = entities[slot][3];
											flash = 4;
										}
									}
									if (distance < 60) {
										int damage = enemyDamage[difficulty][4] >> distance / 10 + 1;
										if (playerStats[3] > 0) {
											damage >>= 2;
											playerStats[3] -= damage;
										}
										if (playerStats[3] < 0) {
											playerStats[3] = 0;
										}
										playerStats[7] -= damage;
									}
									if (playerStats[7] < 0) {
										playerStats[7] = 0;
										playerStats[3] = 0;
									}
									break;
								}
								entities[slot][6] = entities[slot][14] + 1;
								break;
							}
							case 7: {
								entities[slot][19] = 0;
								int phase = entities[slot][11] % 20;
								if (phase != 2 && phase != 1) {
									entities[slot][6] = entities[slot][14];
									break;
								}
								entities[slot][6] = entities[slot][14] + 1;
								break;
							}
							// Close attack every sixth tick: difficulty 1 and a shift of 2 give 80
							// >> 2 = 20, and armour does not reduce it.
							case 8:
								entities[slot][19] = 0;
								if (entities[slot][11] % 6 == 1) {
									entities[slot][6] = entities[slot][14] + 1;
									int roll = randomInt(10);
									playerStats[7] -= enemyDamage[difficulty][5] >> damageShift[roll];
									if (playerStats[7] < 0) {
										playerStats[7] = 0;
										playerStats[3] = 0;
									}
									break;
								}
								entities[slot][6] = entities[slot][14];
								break;
							// Walking alternates frames base + 2 and base + 3 by timer parity, and
							// action 13 mirrors the sprite. Layers 4 and 5 move 4 pixels a tick,
							// nearer layers 6.
							case 13:
								entities[slot][6] = entities[slot][14] + 2 + entities[slot][11] % 2;
								entities[slot][19] = 1;
								if (entities[slot][4] > 3) {
									entities[slot][7] -= 4;
									break;
								}
								entities[slot][7] -= 6;
								break;
							case 14:
								entities[slot][6] = entities[slot][14] + 2 + entities[slot][11] % 2;
								entities[slot][19] = 0;
								if (entities[slot][4] > 3) {
									entities[slot][7] += 4;
									break;
								}
								entities[slot][7] += 6;
								break;
							case 18:
								entities[slot][6] = entities[slot][14];
								break;
							case 20:
								entities[slot][6] = entities[slot][14] + 2 + entities[slot][11] % 2;
								entities[slot][19] = 1;
								entities[slot][7] -= 6;
								// The patrol reverses when it passes its platform range.
								if (entities[slot][7] < platformRange[slot - platformStart][0]) {
									entities[slot][10] = 21;
								}
								break;
							case 21:
								entities[slot][6] = entities[slot][14] + 2 + entities[slot][11] % 2;
								entities[slot][19] = 0;
								entities[slot][7] += 6;
								if (entities[slot][7] > platformRange[slot - platformStart][1]) {
									entities[slot][10] = 20;
								}
								break;
							// Approach: within 10 pixels of the aim it switches to the close
							// attack with a timer of 2 or 6. Otherwise it steps 6 pixels toward
							// the aim, and the increment cancels the decrement below, so the
							// approach never times out.
							case 28: {
								int delta = drawDelta(playerStats[5], entities[slot][7]);
								entities[slot][19] = 0;
								if (delta > -10 && delta < 10) {
									entities[slot][6] = entities[slot][14];
									entities[slot][10] = 8;
									entities[slot][11] = 2 + (randomInt(2) << 2);
									break;
								}
								if (delta < 0) {
									entities[slot][7] += 6;
									entities[slot][11]++;
									entities[slot][6] = entities[slot][14] + 2;
									break;
								}
								entities[slot][7] -= 6;
								entities[slot][11]++;
								entities[slot][6] = entities[slot][14] + 3;
								break;
							}
							default:
								break;
							}
							// Timer decrement shared by every visible action.
							entities[slot][11]--;
						} else if (entities[slot][9] > 0) {
							switch (entities[slot][10]) {
							case 13:
								if (entities[slot][4] > 3) {
									entities[slot][7] -= 4;
									break;
								}
								entities[slot][7] -= 6;
								break;
							case 14:
								if (entities[slot][4] > 3) {
									entities[slot][7] += 4;
									break;
								}
								entities[slot][7] += 6;
								break;
							case 20:
								entities[slot][7] -= 6;
								if (entities[slot][7] < platformRange[slot - platformStart][0]) {
									entities[slot][10] = 21;
								}
								break;
							case 21:
								entities[slot][7] += 6;
								if (entities[slot][7] > platformRange[slot - platformStart][1]) {
									entities[slot][10] = 20;
								}
								break;
							case 28: {
								int delta = drawDelta(playerStats[5], entities[slot][7]);
								if (delta > -10 && delta < 10) {
									entities[slot][10] = 8;
									entities[slot][11] = 5 + (randomInt(2) >> 2);
									break;
								}
								if (delta < 0) {
									entities[slot][7] += 6;
									entities[slot][11]++;
									break;
								}
								entities[slot][7] -= 6;
								entities[slot][11]++;
								break;
							}
							default:
								break;
							}
							entities[slot][11]--;
						}
						// Keeps x within 0..880 after movement.
						if (entities[slot][7] > mapWidth) {
							entities[slot][7] -= mapWidth;
						}
						if (entities[slot][7] < 0) {
							entities[slot][7] += mapWidth;
						}
					}
				} else if (entities[slot][11] > 0) {
					// Blink while dying.
					if (entities[slot][11] % 2 == 1) {
						entities[slot][5] = 1;
					} else {
						entities[slot][5] = 0;
					}
					entities[slot][11]--;
				} else {
					// Removed: updates skip it, and with its health at 0 updateVisibility keeps it
					// hidden until resetRound spawns it again.
					entities[slot][1] = 0;
				}
			}
		}
	}

	/**
	 * Plays once, and only when the Sound reports state 1, so a sound already playing is not
	 * restarted; nothing plays while soundOn is false.
	 */
	private final void playSound() {
		if (soundOn && sound.getState() == 1) {
			sound.play(1);
		}
	}

	/**
	 * Starts the attack that belongs to the entity's kind, with a timer that sets how many shots
	 * fall in it. Addition comes before the shift: kind 1 with a roll of 2 gets (1 + 2) << 1 = 6
	 * ticks, three of them odd and firing. Kinds 2, 4 and 5 get 20 more ticks only on a roll of 3
	 * out of 4.
	 */
	private final void chooseBehavior(int entityIndex) {
		phaseId = 5;
		switch (entities[entityIndex][2]) {
		case 1:
			entities[entityIndex][10] = 3;
			entities[entityIndex][11] = 1 + randomInt(5) << 1;
			break;
		case 2:
			entities[entityIndex][10] = 4;
			entities[entityIndex][11] = 1 + randomInt(4) / 3 * 20;
			break;
		case 3:
			entities[entityIndex][10] = 5;
			entities[entityIndex][11] = 1 + randomInt(5) * 3;
			break;
		case 4:
			entities[entityIndex][10] = 7;
			entities[entityIndex][11] = 2 + randomInt(4) / 3 * 20;
			break;
		case 5:
			entities[entityIndex][10] = 6;
			entities[entityIndex][11] = 4 + randomInt(4) / 3 * 20;
			break;
		case 6:
			entities[entityIndex][10] = 28;
			entities[entityIndex][11] = 28;
			break;
		default:
			break;
		}
	}

	/**
	 * Fires the weapon in hand if the cooldown is 0 and it has ammo: weapon 1 has cooldown 2 and
	 * up to 2 results, weapons 2 and 4 cooldown 20 and 3 results, weapon 3 cooldown 3 and 1
	 * result. Weapon 6 strikes only the target slot within 43 pixels, for 50 or 70, and returns.
	 * Any other shot traces from near to far: layers 1 and 2, near barriers, the ground unless the
	 * aim is inside a lower zone, layers 3 and 4, far barriers, the background unless inside an
	 * upper zone, then layer 5.
	 */
	private final void tryFire() {
		phaseId = 4;
		if (playerStats[4] == 0) {
			switch (playerStats[2]) {
			case 1:
				if (playerStats[9] > 0) {
					playerStats[9]--;
					playerStats[4] = 2;
					playerStats[13] = 2;
					firing = true;
					muzzleFrames = 1;
				}
				break;
			case 2:
				if (playerStats[9] > 0) {
					playerStats[9]--;
					playerStats[4] = 20;
					firing = true;
					muzzleFrames = 1;
					playerStats[13] = 3;
				}
				break;
			case 3:
				if (playerStats[8] > 0) {
					playerStats[8]--;
					playerStats[4] = 3;
					playerStats[13] = 1;
					muzzleFrames = 1;
					firing = true;
				}
				break;
			case 4:
				if (playerStats[9] > 0) {
					playerStats[9]--;
					playerStats[4] = 20;
					playerStats[13] = 3;
					muzzleFrames = 3;
					firing = true;
				}
				break;
			case 6:
				playerStats[4] = 4;
				for (int target = targetStart; target < targetStart + targetSpawnCount; target++) {
					if (entities[target][9] > 0 && absoluteValue(drawDelta(playerStats[5], entities[target][7])) < 43) {
						entities[target][9] -= 50 + 20 * randomInt(2);
						if (entities[target][9] <= 0) {
							entities[target][11] = 6;
							entities[target][9] = 0;
							killCount++;
							enemiesLeft--;
							playerStats[0] += 300;
							if (playerStats[0] > 16000) {
								playerStats[0] = 16000;
							}
						}
					}
				}
				return;
			default:
				break;
			}
		}
		if (firing) {
			playSound();
			int target;
			// Starts at the platform slot and walks down while the layer is below 3, which covers
			// slots 7 and 6; target keeps its value for the loops that follow.
			for (target = platformStart + platformSpawnCount - 1; entities[target][4] < 3; target--) {
				if (entities[target][5] > 0 && fireTargets[0] < playerStats[13]) {
					fireAt(target);
				}
				if (fireTargets[0] == playerStats[13]) {
					return;
				}
			}
			for (int barrier = 0; barrier < barrierCount; barrier++) {
				int delta = drawDelta(barriers[barrier][0], playerStats[5]);
				if (delta > -barriers[barrier][2] && delta < barriers[barrier][2] && playerStats[6] - barriers[barrier][1] > 0
						&& playerStats[6] - barriers[barrier][1] < barriers[barrier][3]) {
					fireTargets[0]++;
					fireTargets[fireTargets[0]] = 100;
					return;
				}
			}
			// Records the ground as the stopping point, then takes it back if the aim x is inside
			// any lower zone; if it stays, the shot ends here.
			fireTargets[0]++;
			fireTargets[fireTargets[0]] = 100;
			for (int zone = 0; zone < lowerZoneCount; zone++) {
				if (playerStats[5] > lowerZones[zone][0] && playerStats[5] < lowerZones[zone][1]) {
					fireTargets[fireTargets[0]] = 0;
					fireTargets[0]--;
					zone = 100;
				}
			}
			if (fireTargets[fireTargets[0]] == 100) {
				return;
			}
			// Slots 5 down to 2, layers 3 and 4, stopping at the first layer-5 slot.
			for (; target >= 0 && entities[target][4] < 5; target--) {
				if (entities[target][5] > 0 && fireTargets[0] < playerStats[13]) {
					fireAt(target);
				}
				if (fireTargets[0] == playerStats[13]) {
					return;
				}
			}
			for (int farBarrier = 0; farBarrier < farBarrierCount; farBarrier++) {
				int delta = drawDelta(farBarriers[farBarrier][0], playerStats[5]);
				if (delta > -farBarriers[farBarrier][2] && delta < farBarriers[farBarrier][2] && playerStats[6] - farBarriers[farBarrier][1] > 0
						&& playerStats[6] - farBarriers[farBarrier][1] < farBarriers[farBarrier][3]) {
					fireTargets[0]++;
					fireTargets[fireTargets[0]] = 200;
					return;
				}
			}
			fireTargets[0]++;
			fireTargets[fireTargets[0]] = 200;
			for (int zone = 0; zone < upperZoneCount; zone++) {
				if (playerStats[5] > upperZones[zone][0] && playerStats[5] < upperZones[zone][1]) {
					fireTargets[fireTargets[0]] = 0;
					fireTargets[0]--;
					zone = 100;
				}
			}
			if (fireTargets[fireTargets[0]] == 200) {
				return;
			}
			// The remaining slots, layer 5.
			for (; target >= 0; target--) {
				if (entities[target][5] > 0 && fireTargets[0] < playerStats[13]) {
					fireAt(target);
				}
				if (fireTargets[0] == playerStats[13]) {
					return;
				}
			}
		}
	}

	/**
	 * Hits a visible entity when the aim x lies inside its visible span and the aim y is 0 to 2h +
	 * 1 pixels above its bottom, h being the hitbox height. Low hits (within h/2) deal power >> 3
	 * and middle ones (within h + h/4) power >> 2; high ones deal power >> 1, but only inside a
	 * narrower x window that depends on the facing. Example: weapon 3 (power 100) on h = 20 deals
	 * 12 at 8 pixels up and 50 at 30 pixels up.
	 */
	private void fireAt(int entityIndex) {
		phaseId = 7;
		if (entities[entityIndex][9] > 0 && drawDelta(entities[entityIndex][17], playerStats[5]) > 0
				&& drawDelta(entities[entityIndex][18], playerStats[5]) < 0 && entities[entityIndex][8] - playerStats[6] >= 0
				&& entities[entityIndex][8] - playerStats[6] - (hitboxSizes[entities[entityIndex][13]][1] << 1) - 2 < 0) {
			int delta = drawDelta(entities[entityIndex][7], playerStats[5]);
			if (entities[entityIndex][8] - playerStats[6] - (hitboxSizes[entities[entityIndex][13]][1] >> 1) < 0) {
				fireAmounts[entityIndex] = weaponPower[playerStats[2] - 1] >> 3;
				fireTargets[0]++;
				fireTargets[fireTargets[0]] = 10 + entityIndex;
				entities[entityIndex][9] -= weaponPower[playerStats[2] - 1] >> 3;
			} else if (entities[entityIndex][8] - playerStats[6] - hitboxSizes[entities[entityIndex][13]][1]
					- (hitboxSizes[entities[entityIndex][13]][1] >> 2) < 0) {
				fireAmounts[entityIndex] = weaponPower[playerStats[2] - 1] >> 2;
				fireTargets[0]++;
				fireTargets[fireTargets[0]] = 10 + entityIndex;
				entities[entityIndex][9] -= weaponPower[playerStats[2] - 1] >> 2;
			} else if (entities[entityIndex][8] - playerStats[6] - (hitboxSizes[entities[entityIndex][13]][1] << 1) - 2 < 0) {
				if (entities[entityIndex][10] == 13) {
					if (delta > -(entities[entityIndex][12] - 1) && delta < entities[entityIndex][12] >> 2) {
						fireAmounts[entityIndex] = weaponPower[playerStats[2] - 1] >> 1;
						fireTargets[0]++;
						fireTargets[fireTargets[0]] = 10 + entityIndex;
						entities[entityIndex][9] -= weaponPower[playerStats[2] - 1] >> 1;
					}
				} else if (entities[entityIndex][10] == 14) {
					if (delta > -(entities[entityIndex][12] >> 2) && delta < entities[entityIndex][12] - 1) {
						fireTargets[0]++;
						fireTargets[fireTargets[0]] = 10 + entityIndex;
						fireAmounts[entityIndex] = weaponPower[playerStats[2] - 1] >> 1;
						entities[entityIndex][9] -= weaponPower[playerStats[2] - 1] >> 1;
					}
				} else if (delta > -(entities[entityIndex][12] >> 1) && delta < entities[entityIndex][12] >> 1) {
					fireTargets[0]++;
					fireTargets[fireTargets[0]] = 10 + entityIndex;
					fireAmounts[entityIndex] = weaponPower[playerStats[2] - 1] >> 1;
					entities[entityIndex][9] -= weaponPower[playerStats[2] - 1] >> 1;
				}
			}
			// The hit that takes health to 0 or below counts as a kill: six blink ticks, the
			// counters, and 300 money capped at 16000.
			if (entities[entityIndex][9] <= 0) {
				entities[entityIndex][11] = 6;
				killCount++;
				enemiesLeft--;
				playerStats[0] += 300;
				if (playerStats[0] > 16000) {
					playerStats[0] = 16000;
				}
			}
		}
	}

	private void fireAtPlayer(int entityIndex) {
		playSound();
		// This is an entity firing at the player. If the aim is within 10 px of the x captured in
		// [3], the shot hits half the time (the multiplier is 0 or 1); otherwise it hits 1 time in
		// 10. Damage is enemyDamage[difficulty][kind - 1] shifted by damageShift. Example:
		// difficulty 1, kind 2 gives 100 >> 2 = 25, or 6 with armour.
		if (absoluteValue(drawDelta(playerStats[5], entities[entityIndex][3])) < 10) {
			randomInt(10);
			int roll = randomInt(10);
			int damage = (enemyDamage[difficulty][entities[entityIndex][2] - 1] >> damageShift[roll]) * randomInt(2);
			if (playerStats[3] > 0) {
				damage >>= 2;
				playerStats[3] -= damage;
			}
			if (playerStats[3] < 0) {
				playerStats[3] = 0;
			}
			playerStats[7] -= damage;
		} else if (randomInt(10) == 1) {
			int roll = randomInt(10);
			int damage = enemyDamage[difficulty][entities[entityIndex][2] - 1] >> damageShift[roll];
			if (playerStats[3] > 0) {
				damage >>= 2;
				playerStats[3] -= damage;
			}
			if (playerStats[3] < 0) {
				playerStats[3] = 0;
			}
			playerStats[7] -= damage;
		}
		// Health cannot go below 0, and armour is lost with it; run sees 0 and ends the round.
		if (playerStats[7] < 0) {
			playerStats[7] = 0;
			playerStats[3] = 0;
		}
	}

	/**
	 * Shop labels, each a clipped window of the shop sprite sheet. Rows 3 to 5 also print a name
	 * and the price run charges (3000, 4000 and 1000), and 6 to 9 are icons for the bottom boxes.
	 */
	private void drawWeaponLabel(Graphics g, int index) {
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (index) {
		case 0:
			g.setClip(81, 14, 75, 15);
			g.drawImage(spriteImages[captionSprite], 81, -34, 20);
			break;
		case 3:
			drawLetters(g, "AK", 3, 80, 5);
			drawSmallNumber(g, 3000, 93, 80);
			g.setClip(97, 73, 75, 17);
			g.drawImage(spriteImages[shopItemSprite], 97, 36, 20);
			break;
		case 4:
			drawLetters(g, "AWP", 3, 110, 5);
			drawSmallNumber(g, 4000, 93, 110);
			g.setClip(97, 104, 75, 13);
			g.drawImage(spriteImages[shopItemSprite], 97, 81, 20);
			break;
		case 5:
			drawLetters(g, "KEVLAR", 3, 140, 5);
			drawSmallNumber(g, 1000, 93, 140);
			g.setClip(115, 134, 22, 21);
			g.drawImage(spriteImages[shopItemSprite], 64, 80, 20);
			break;
		case 6:
			g.setClip(9, 174, 30, 17);
			g.drawImage(spriteImages[shopItemSprite], 2, 120, 20);
			break;
		case 7:
			g.setClip(52, 175, 73, 13);
			g.drawImage(spriteImages[shopItemSprite], 52, 152, 20);
			break;
		case 8:
			g.setClip(52, 175, 73, 17);
			g.drawImage(spriteImages[shopItemSprite], 52, 138, 20);
			break;
		case 9:
			g.setClip(141, 170, 33, 22);
			g.drawImage(spriteImages[shopItemSprite], 90, 117, 20);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns null instead of throwing when the image cannot be read.
	 */
	private Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Cuts the 58 sprites out of /data1, in order, by the byte lengths in the table. After the
	 * seventh sprite it switches the display to the second splash (state 1), so the rest loads
	 * behind it.
	 */
	private final void loadSpriteSheet(int sheetWidth) {
		// Byte length of each sprite image packed in /data1.
		int[] spriteLengths = {
			711, 702, 770, 783, 1074, 1095, 1171, 1245,
			754, 749, 747, 771, 695, 728, 787, 822,
			1020, 1006, 1082, 1156, 1102, 1167, 1212, 1229,
			1138, 719, 242, 812, 1200, 641, 299, 1382,
			309, 1569, 1506, 1242, 1245, 278, 273, 385,
			664, 403, 337, 383, 806, 385, 683, 326,
			1158, 722, 206, 206, 283, 569, 378, 438,
			245, 506
		};

		int pos = 0;
		spriteImages = new Image[58];
		try {
			InputStream in = getClass().getResourceAsStream("/data1");
			byte[] data = new byte[44516];
			in.read(data);
			in.close();
			loadProgress = 0;
			for (int i = 0; i < spriteLengths.length; i++) {
				spriteImages[i] = Image.createImage(data, pos, spriteLengths[i]);
				pos += spriteLengths[i];
				if (i == 6) {
					screenState = 1;
					frameCounter = 1;
					logoImage = null;
					sloganImage = null;
					frameCounter = 0;
					repaint();
					serviceRepaints();
				}
			}
			System.gc();
		} catch (IOException exception) {
		}
		System.gc();
	}

	/**
	 * Writes the name to record 1 (a length byte, then the codes) or one 11-byte high-score entry
	 * into record 2 at offset: the length, six name bytes padded with 0, then the score as four
	 * big-endian bytes that loadRecords reads back with readInt.
	 */
	private void saveProgress(int recordId, int offset) {
		try {
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore("QCS", true);
				if (recordId == 1) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					out.writeByte(nameLength);
					for (int pos = 0; pos < nameLength; pos++) {
						out.writeByte(nameBuffer[pos]);
					}
					byte[] data = bytes.toByteArray();
					out.close();
					recordStore.setRecord(1, data, 0, data.length);
				} else {
					byte[] record = recordStore.getRecord(2);
					// Entry layout: name length, six name characters, four score bytes.
					for (int pos = 0; pos < 7; pos++) {
						if (pos == 0) {
							record[offset] = (byte) nameLength;
						} else if (pos <= nameLength) {
							record[offset + pos] = (byte) nameBuffer[pos - 1];
						} else {
							record[offset + pos] = 0;
						}
					}
					record[offset + 7] = (byte) (0xff & score >> 24);
					record[offset + 8] = (byte) (0xff & score >> 16);
					record[offset + 9] = (byte) (0xff & score >> 8);
					record[offset + 10] = (byte) (0xff & score);
					recordStore.setRecord(2, record, 0, record.length);
				}
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the layout of the given level, its props, barriers and zones, into the preallocated
	 * arrays. The counts in LevelData must fit those arrays: at most 7 props, 2 far props, 5
	 * barriers, 2 far barriers and 4 zones of each kind.
	 */
	private void loadLevel(int level) {
		LevelData levelData = new LevelData();
		skyTop = -76;
		this.propCount = levelData.propCount[level];
		for (int prop = 0; prop < this.propCount; prop++)
			for (int field = 0; field < 3; field++)
				this.props[prop][field] = levelData.props[level][prop][field];

		this.farPropCount = levelData.farPropCount[level];
		for (int farProp = 0; farProp < this.farPropCount; farProp++)
			for (int field = 0; field < 3; field++)
				this.farProps[farProp][field] = levelData.farProps[level][farProp][field];

		this.barrierCount = levelData.barrierCount[level];
		for (int barrier = 0; barrier < this.barrierCount; barrier++)
			for (int field = 0; field < 4; field++)
				this.barriers[barrier][field] = levelData.barriers[level][barrier][field];

		this.farBarrierCount = levelData.farBarrierCount[level];
		for (int farBarrier = 0; farBarrier < this.farBarrierCount; farBarrier++)
			for (int field = 0; field < 4; field++)
				this.farBarriers[farBarrier][field] = levelData.farBarriers[level][farBarrier][field];

		this.lowerZoneCount = levelData.lowerZoneCount[level];
		for (int zone = 0; zone < this.lowerZoneCount; zone++)
			for (int field = 0; field < 2; field++)
				this.lowerZones[zone][field] = levelData.lowerZones[level][zone][field];

		this.upperZoneCount = levelData.upperZoneCount[level];
		for (int zone = 0; zone < this.upperZoneCount; zone++)
			for (int field = 0; field < 2; field++)
				this.upperZones[zone][field] = levelData.upperZones[level][zone][field];
	}

	/**
	 * Opens the store and creates the default records if it is empty. It then reads record 1 into
	 * the name, or the current difficulty's block of record 2 into highScores and highScoreNames,
	 * which must already be allocated. On any exception the store reference is dropped.
	 */
	private void loadRecords(int recordId) {
		try {
			recordStore = RecordStore.openRecordStore("QCS", true);
			if (recordStore.getNumRecords() == 0) {
				createDefaultRecords();
			}
			byte[] record = recordStore.getRecord(recordId);
			ByteArrayInputStream bytes = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(bytes);
			if (recordId == 1) {
				nameLength = 0;
				nameLength = in.readByte();
				for (int pos = 0; pos < nameLength; pos++) {
					nameBuffer[pos] = in.readByte();
				}
			} else {
				// Skips 110 bytes for each lower difficulty: 10 entries of 7 name bytes and a
				// 4-byte score.
				in.skip(110 * difficulty);
				for (int rank = 0; rank < 10; rank++) {
					for (int pos = 0; pos < 7; pos++) {
						highScoreNames[rank][pos] = in.readByte();
					}
					highScores[rank] = in.readInt();
				}
				in.close();
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			recordStore = null;
		}
	}

	/**
	 * Adds record 1, the default name with its length byte, then record 2: three difficulties of
	 * ten entries, each the default name and a score of rank * 100 * (level + 1), so difficulty 1
	 * runs from 2000 down to 200. In a new store these become records 1 and 2.
	 */
	private void createDefaultRecords() {
		byte[] defaultName = {
			6, 15, 11, 0, 24, 4, 17
		};
		try {
			recordStore.addRecord(defaultName, 0, defaultName.length);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int level = 0; level < 3; level++) {
				for (int rank = 10; rank > 0; rank--) {
					out.write(defaultName);
					out.writeInt(rank * 100 * (level + 1));
				}
			}
			byte[] data = bytes.toByteArray();
			out.close();
			recordStore.addRecord(data, 0, data.length);
		} catch (Exception e) {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception closeError) {
				}
				recordStore = null;
			}
		}
	}
}
