/*
 * Runs the game's top-level screens as a state machine keyed by a byte code. setState runs a
 * one-time entry action for a code, and each frame renderScene calls updateState and then
 * drawState, which both switch on that same code. The screens are a timed logo splash, a sound
 * prompt, a stepwise scene loader, the main menu, a tower-door scene for choosing a level, story
 * and ending scrolls, volume options, a guide, tips, and quit and buy prompts. Codes 8, 12, 15 and
 * 16 hand their update and drawing to GameCanvas2 or ShopScreen. Scroll panels, text layouts,
 * soft-key drawing and one SoundManager are shared by all the screens.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends GameScreen {
	/**
	 * Assigned in the constructor, so getInstance returns the most recently built canvas.
	 */
	private static GameCanvas instance;
	/**
	 * Current screen code, read every frame by updateState and drawState. Only setState should
	 * assign it, because setState also runs the entry action for the new code.
	 */
	private byte state;
	/**
	 * Created by initNetwork. update() refreshes it only when it is non-null.
	 */
	public LabelledItem network;
	/**
	 * Set when pauseMusic stopped the menu background track, so that resumeMusic restarts only
	 * that track.
	 */
	private boolean musicPaused;
	/**
	 * Scroll panel shared by the story, tips and ending screens. showTowerList and setEndStep swap
	 * its bounds and the layout it owns.
	 */
	public Scroller menuPanel;
	/**
	 * Bottom strip that scrolls loading tips while the scene loads. startLevel sets its bounds.
	 */
	private Scroller dialogPanel;
	public TextRenderer2 textPanel;
	private TextRenderer2 dialogTextPanel;
	/**
	 * Each EscapeParser holds the color and icon tags that its TextWrapper recognizes, and each
	 * TextLayout is laid-out text for one screen. This group formats the tip messages shown in
	 * state 11.
	 */
	private EscapeParser textColorsA;
	private TextWrapper towerListA;
	private TextLayout towerViewA;
	/**
	 * Base color, three accent colors and the four inline icons. enemyView holds the guide section
	 * picked by levelIndex.
	 */
	private EscapeParser enemySprites;
	private TextWrapper enemyList;
	private TextLayout enemyView;
	/**
	 * Formats story text and ending text into spriteViewB.
	 */
	public EscapeParser spriteSetB;
	public TextWrapper spriteListB;
	public TextLayout spriteViewB;
	/**
	 * Null parser, so quit and buy notes in textView are plain text with no tags.
	 */
	private EscapeParser emptySpriteSet;
	private TextWrapper emptyList;
	private TextLayout textView;
	private EscapeParser spriteSetC;
	public TextWrapper spriteListC;
	/**
	 * Eight colors plus the icons. Used for the loading tips that scroll in dialogPanel.
	 */
	private EscapeParser spriteSetD;
	private TextWrapper spriteListD;
	private TextLayout spriteViewD;
	/** Gradient strips drawn along the edges of text panels. */
	private GradientPalette tileLayerA;
	private GradientPalette tileLayerB;

	private Image logoImage;
	/**
	 * Index into logoDurations of the splash on screen. It starts at -1 so that the first nextLogo
	 * call moves it to 0.
	 */
	private byte logoIndex;
	/**
	 * Start time and length of a timed state: each logo, and the fixed 2000 ms of state 3.
	 */
	private long stateStartTime;
	private short stateDuration;
	private short[] logoDurations = { 2000, 2000 };
	private final int sceneCount = 54;
	/**
	 * Row on the volume screen: 0 is volume, 1 is sound, 2 is vibrate. It wraps at both ends.
	 */
	private byte menuCursor;
	/**
	 * Volume in steps from 0 to 5. Each step is 20 units of SaveData.optionValue, so level 3 is
	 * stored as 60.
	 */
	private byte volumeLevel;
	/**
	 * 0 means on and 1 means off, matching the argument of setSoundOption and setVibrateOption.
	 */
	private byte soundOptionOn;
	private byte vibrateOptionOn;
	/**
	 * Per-frame flags for the left and right volume arrows. updateVolume sets them and drawVolume
	 * highlights and then clears them, so a highlight lasts one frame.
	 */
	private boolean[] volumeChanged = new boolean[2];
	/**
	 * Guide section index. It wraps over GameText.guideSections.
	 */
	private byte levelIndex;
	/**
	 * Counter from 0 to 5 driving the blinking "press any key" prompt.
	 */
	private byte mainIndex;
	/**
	 * World coordinates of the tower scene, set in initLevelHud. The water band spans screenPosY
	 * (91) to screenLimit (224), which is 134 rows. screenPosX also serves as the cloud's y
	 * origin.
	 */
	private static short screenPosX;
	private static short screenPosY;
	private static short screenLimit;
	private static int skyColor;
	/**
	 * Sprites of the tower-door scene. updateSceneLoading builds them and clearSprites drops them.
	 */
	private TileMapRenderer cloudSprite;
	private TileMapRenderer towerTopSprite;
	private TileMapRenderer towerBottomSprite;
	private TileMapRenderer doorSprite;

	private TileMapRenderer doorTextSprite;

	private TileMapRenderer stairSprite;
	private TileMapRenderer fireSpriteLeft;
	private TileMapRenderer fireSpriteRight;
	private TileMapRenderer girlSprite;
	private GradientPalette waterBand;
	/**
	 * Camera viewport that maps world coordinates to screen coordinates. moveCamera repositions
	 * it.
	 */
	private Positionable scrollView;
	/**
	 * Phase of the door scene, from 1 to 5, set only through setGameStep.
	 */
	private byte sceneStep;
	/**
	 * Counts frames while the cloud is idle. Every tenth frame a random cloud animation starts.
	 */
	private byte sceneTimer;
	private Image buttonBg;
	private Image okIcon;
	private Image cancelIcon;
	private Image nextIcon;
	private Image returnIcon;
	private Image progressBar;
	private TileMapRenderer loadButton;
	private Image volumeBar;
	private TileSheet volumeArrow;
	private TileMapRenderer soundOnButton;
	private TileMapRenderer soundOffButton;
	private TileMapRenderer vibrateOnButton;
	private TileMapRenderer vibrateOffButton;
	private TileSheet digitFont;
	private TileMapRenderer arrowLeftButton;
	private TileMapRenderer arrowRightButton;
	private TileMapRenderer cloudArrowButton;
	private TileMapRenderer hintButton;
	private TileMapRenderer hintButtonB;
	public AlphaSprite menuSprites;
	public AlphaSprite bubbleSprites;
	public AlphaSprite bubbleSpritesB;
	private Image soundQuestionImage;
	private TileMapRenderer hpIconButton;
	private TileMapRenderer spIconButton;
	private TileMapRenderer mhIconButton;
	private TileMapRenderer coinIconButton;
	/**
	 * Sound slot indexes, -1 until loadMusic stores the index SoundManager returns. playSound
	 * accepts only the four slots loadMusic fills.
	 */
	public static byte soundMenuBg = -1;
	public static byte soundLevelStart = -1;
	public static byte soundSlot5 = -1;
	public static byte soundSlot6 = -1;
	public static byte soundSlot7 = -1;
	public static byte soundSlot8 = -1;
	public static byte soundEnemyDie = -1;
	public static byte soundPlayerDie = -1;
	public static byte soundSlot9 = -1;
	private boolean musicLoaded;
	private SoundManager soundPlayer = new SoundManager();
	/**
	 * Loading progress from 0 to 100, rising 5 per frame in state 4. Scene parts load at multiples
	 * of 10.
	 */
	private byte sceneIndex;
	/**
	 * Main menu entries. Each byte is the digitFont cell drawn as that row's label, while
	 * selectMenuItem acts on the row position, not on the byte.
	 */
	private static byte[] sceneSteps;

	private Image systemImage;
	/**
	 * Cursor over the main menu rows. drawMenuList draws only the rows from getFirst to getLast.
	 */
	private ListCursor scrollA;
	/**
	 * Cursor over the levels offered at the door. loadLevelLocks enables each level from SaveData.
	 */
	private ListCursor scrollB;
	/**
	 * Particle field drawn behind the menus. initSoundPool leaves it null when
	 * GameCanvas2.isTampered0() is true.
	 */
	private ParticleField particleLayer;
	/**
	 * True when the door scene is entered from the story. The girl then walks straight through the
	 * door and level 0 starts, with no level choice.
	 */
	private boolean isPlayerWon;
	/**
	 * True when the volume, guide or tips screen was opened from the running game. drawBackdrop
	 * then paints the game behind it, and goWinOrRetry returns to the game.
	 */
	private boolean isFromGame;
	/**
	 * Ending phase: 1 scrolls the text, 2 fades, 3 scrolls the logo.
	 */
	private byte endSceneStep;
	/**
	 * Overlay strength for the ending. It starts at 60 and drops 5 per frame during the fade.
	 */
	private short endTimer;
	private Image endImage;
	private Image endLogoImage;
	private short endScrollY;
	/**
	 * Starts at -1 so that the first nextText call returns tip 0.
	 */
	private byte textIndex = -1;
	private boolean introShown;

	public GameCanvas() {
		instance = this;
		XdfResourceReader.setForceArchive(true);
		FixedMath.setPrecision(16);
		// initAssets must run before initSprites, because initSprites copies the hp, sp, mh and
		// coin icon renderers that initAssets creates into the inline-icon frames. In the other
		// order those frames would be null.
		initAssets();
		initSprites();
		initHud();
		// configure.cfg is one stream read by several readers in turn, so the order of calls in
		// loadConfig is the file layout.
		loadConfig();
		Fighter.initFlagMasks();
		GameCanvas2.getInstance();
		initGameData();
		initGameState();
		loadMusic();
		initSoundPool();
		initNetwork();
		// State 1 starts the logo sequence. Every later screen is reached from there.
		setState((byte) 1);
	}

	/**
	 * Creates the 20-particle field drawn behind menus. It returns without creating it when
	 * GameCanvas2.isTampered0() is true.
	 */
	private void initSoundPool() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		particleLayer = new ParticleField(20);
	}

	/**
	 * Creates the network item that update() refreshes.
	 */
	private void initNetwork() {
		network = new LabelledItem("YOUR_SHORT_CODE", "YOUR_APP_ID", 2, false);
	}

	public void update() {
		if (network != null)
			network.refresh();
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	/**
	 * The platform calls this when the canvas is hidden. It stops sound through pauseMusic.
	 */
	protected void hideNotify() {
		pauseMusic();
	}

	/**
	 * Clears input so that keys held while hidden are not acted on later. Only the menu background
	 * track is flagged for resuming, so a stopped level or effect sound stays stopped.
	 */
	private void pauseMusic() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		clearInput();
		if (!soundPlayer.isStopped()) {
			soundPlayer.stop();
			if (soundPlayer.getCurrentIndex() == soundMenuBg) {
				musicPaused = true;
			}
		}
		// While the game proper runs (state 8) and GameCanvas2 is in its state 2, hiding the
		// canvas switches GameCanvas2 to its state 4.
		if (getState() == 8 && GameCanvas2.getInstance().getState() == 2) {
			GameCanvas2.getInstance().setState((byte) 4);
		}
	}

	/**
	 * Restarts the menu track with level -1, but only if pauseMusic flagged it, then clears the
	 * flag.
	 */
	private void resumeMusic() {
		clearInput();
		if (musicPaused) {
			playSound(soundMenuBg, -1);
			musicPaused = false;
		}
	}

	protected void showNotify() {
		resumeMusic();
	}

	public void start() {
		super.start();
	}

	/**
	 * Both this and disposeResources clear the inherited tickThread reference.
	 */
	public void initResources() {
		super.tickThread = null;
	}

	public void disposeResources() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		super.tickThread = null;
	}

	/**
	 * Stores the code first, then runs that code's entry action, so the action can read the new
	 * state. Codes 2, 17 and 21 run empty entries, and codes not listed, such as 8, only change
	 * the state.
	 */
	public void setState(byte newState) {
		state = newState;
		switch (state) {
		case 1:
			startLogo();
			break;
		case 2:
			noopState();
			break;
		case 3:
			startLoading();
			break;
		case 4:
			initLevelHud();
			break;
		case 5:
			startMainMenu();
			break;
		case 6:
			startGame();
			break;
		case 7:
			startStory();
			break;
		case 9:
			startVolume();
			break;
		case 10:
			startLevelSelect();
			break;
		case 11:
			startLevelStart();
			break;
		case 12:
			ShopScreen.getInstance().start();
			break;
		case 13:
			showQuitMessage();
			break;
		case 14:
			showBuyMessage();
			break;
		case 15:
			ShopScreen.getInstance().startContract((byte) 1);
			break;
		case 16:
			ShopScreen.getInstance().resetInfo();
			break;
		case 17:
			noopB();
			break;
		case 20:
			startEnd();
			break;
		case 21:
			noopC();
			break;
		default:
			break;
		}
	}

	public byte getState() {
		return state;
	}

	/**
	 * Per-frame logic for the current state. Unknown codes do nothing.
	 */
	protected void updateState() {
		switch (state) {
		case 1:
			updateLogo();
			break;
		case 2:
			updateSoundChoice();
			break;
		case 3:
			updateLoading();
			break;
		case 4:
			updateSceneLoading();
			break;
		case 5:
			updateMainMenu();
			break;
		case 6:
			updateGame();
			break;
		case 7:
			updateStory();
			break;
		case 8:
			GameCanvas2.getInstance().updateState();
			break;
		case 9:
			updateVolume();
			break;
		case 10:
			updateLevelSelect();
			break;
		case 11:
			updateLevelStart();
			break;
		case 12:
			ShopScreen.getInstance().update();
			break;
		case 13:
			updateQuitChoice();
			break;
		case 14:
			updateBuyChoice();
			break;
		case 15:
			ShopScreen.getInstance().updateContract();
			break;
		case 16:
			ShopScreen.getInstance().updateInfo();
			break;
		case 17:
			checkEndReady();
			break;
		case 20:
			updateEnd();
			break;
		case 21:
			noopD();
			break;
		default:
			break;
		}
	}

	/**
	 * Update runs before draw in the same frame, so a setState made during update is drawn
	 * immediately under its new code. The timing values are measured around both calls.
	 */
	protected void renderScene(Graphics g) {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered1()) {
			return;
		}

		long t1 = 0;
		long t2 = 0;
		t1 = GameCanvas2.getTimeMillis();

		updateState();

		t2 = GameCanvas2.getTimeMillis() - t1;

		t1 = GameCanvas2.getTimeMillis();
		drawState(g);

		t2 = GameCanvas2.getTimeMillis() - t1;
	}

	/**
	 * Draw dispatcher matching updateState case for case.
	 */
	private void drawState(Graphics g) {
		switch (state) {
		case 1:
			drawLogo(g);
			break;
		case 2:
			drawSoundChoice(g);
			break;
		case 3:
			drawLoading(g);
			break;
		case 4:
			drawSceneLoading(g);
			break;
		case 5:
			drawMainMenu(g);
			break;
		case 6:
			drawGame(g);
			break;
		case 7:
			drawStory(g);
			break;
		case 8:
			GameCanvas2.getInstance().paintState(g);
			break;
		case 9:
			drawVolume(g);
			break;
		case 10:
			drawLevelSelect(g);
			break;
		case 11:
			drawLevelStart(g);
			break;
		case 12:
			ShopScreen.getInstance().draw(g);
			break;
		case 13:
			drawQuitMessage(g);
			break;
		case 14:
			drawBuyMessage(g);
			break;
		case 15:
			ShopScreen.getInstance().drawContract(g);
			break;
		case 16:
			ShopScreen.getInstance().drawInfo(g);
			break;
		case 17:
			drawWait(g);
			break;
		case 20:
			drawEnd(g);
			break;
		case 21:
			drawFinal(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads configure.cfg from archive "/r5": first the double-tap interval, then game state,
	 * fighter, monster, stage, map and creature tables. On an IOException the error is printed and
	 * the rest of the stream is not read.
	 */
	private void loadConfig() {
		try {
			XdfResourceReader reader = new XdfResourceReader("/r5", true);
			MediaResource mr = reader.load("configure.cfg");
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					mr.getData()));
			GameScreen.doubleTapMillis = dis.readShort();
			GameCanvas2.readGameState(dis);
			Fighter.loadConfig(dis);
			Monster.readTable(dis);
			StageScene.loadStageData(dis);
			MapData.load(dis);
			Creature.loadTypeTable(dis);
			dis.close();
			dis = null;
		} catch (IOException e) {
			GameUtil.printError(e);
		}
	}

	/**
	 * Loads each saved section in turn. resetPlayerData runs before loadPlayerData, so the load
	 * starts from reset values.
	 */
	public void initGameData() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		SaveData.getInstance().loadOptions();
		SaveData.getInstance().loadLevelOpen();
		SaveData.getInstance().loadGameRecords();
		SaveData.getInstance().loadLevelOver();
		SaveData.getInstance().loadStageOver();
		SaveData.getInstance().resetPlayerData();
		SaveData.getInstance().loadPlayerData();
	}

	/**
	 * Saves only the options section. It returns early when GameCanvas2.isTampered0() is true.
	 */
	public void saveGameData() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		SaveData.getInstance().saveOptions();
	}

	private void initSprites() {
		// Icons that text renderers can embed inline
		TileMapRenderer[] frames = new TileMapRenderer[4];
		// The position in this array is the frame index given as the second ImageTag argument, so
		// "hp" uses 0 (hpIconButton) and "c" uses 3 (coinIconButton).
		frames[0] = hpIconButton;
		frames[1] = spIconButton;
		frames[2] = mhIconButton;
		frames[3] = coinIconButton;
		// ImageTag("id", frameIndex, offX, offY, w, h)
		ImageTag img1 = new ImageTag("hp", 0, -8, -21, 16, 21);
		ImageTag img2 = new ImageTag("sp", 1, -8, -23, 16, 23);
		ImageTag img3 = new ImageTag("mh", 2, -8, -25, 16, 25);
		ImageTag img4 = new ImageTag("c", 3, -6, -16, 12, 13);

		// Tag ids such as "c1" repeat with different colors. Each EscapeParser gets its own set,
		// so the same id maps to a different color per text style: c1 is orange in textColorsA and
		// green in enemySprites.
		ColorTag colBase = new ColorTag("c4", 0xD9D9B7, (byte) 0);
		ColorTag colOrange = new ColorTag("c1", 0xFF9900, (byte) 0);
		ColorTag colBlue = new ColorTag("c2", 0x3399FF, (byte) 0);
		ColorTag colPeach = new ColorTag("c3", 0xFFCC99, (byte) 0);
		ColorTag colGreen = new ColorTag("c1", 0x5AA161, (byte) 0);
		ColorTag colGray = new ColorTag("c2", 0x807E9F, (byte) 0);
		ColorTag colTeal = new ColorTag("c3", 0x0973A0, (byte) 0);
		ColorTag colPink = new ColorTag("c1", 0xF08AD4, (byte) 0);
		ColorTag colLime = new ColorTag("c2", 0x68D346, (byte) 0);
		ColorTag colCyan = new ColorTag("c3", 0x44CEDC, (byte) 0);
		ColorTag colBaseC = new ColorTag("c1", 0xD9D9B7, (byte) 0);
		ColorTag colRed = new ColorTag("c2", 0xFF0000, (byte) 0);
		ColorTag colSky = new ColorTag("c3", 0x00CCFF, (byte) 0);
		ColorTag colBaseD = new ColorTag("c1", 0xD9D9B7, (byte) 0);
		ColorTag colYellow = new ColorTag("c2", 0xFFF200, (byte) 0);
		ColorTag colAzure = new ColorTag("c3", 0x00BFF3, (byte) 0);
		ColorTag colPurple = new ColorTag("c4", 0xAC43CF, (byte) 0);
		ColorTag colCrimson = new ColorTag("c5", 0xD92231, (byte) 0);
		ColorTag colMint = new ColorTag("c6", 0xA8EDD6, (byte) 0);
		ColorTag colAmber = new ColorTag("c7", 0xF7901E, (byte) 0);
		ColorTag colEmerald = new ColorTag("c8", 0x39B54A, (byte) 0);

		menuPanel = new Scroller();
		dialogPanel = new Scroller();
		textPanel = new TextRenderer2();
		// Both renderers share one frames array, so inline icons look the same in the main and
		// dialog text.
		textPanel.frames = frames;
		dialogTextPanel = new TextRenderer2();
		dialogTextPanel.frames = frames;

		textColorsA = new EscapeParser();
		textColorsA.add(colOrange);
		textColorsA.add(colBlue);
		textColorsA.add(colPeach);
		towerListA = new TextWrapper(textColorsA, GameScreen.getFont(), 0, 2);
		towerViewA = new TextLayout(towerListA);

		enemySprites = new EscapeParser();
		enemySprites.add(colBase);
		enemySprites.add(colGreen);
		enemySprites.add(colGray);
		enemySprites.add(colTeal);
		enemySprites.add(img1);
		enemySprites.add(img2);
		enemySprites.add(img3);
		enemySprites.add(img4);
		enemyList = new TextWrapper(enemySprites, GameScreen.getFont(), 0, 2);
		enemyView = new TextLayout(enemyList);

		spriteSetB = new EscapeParser();
		spriteSetB.add(colBase);
		spriteSetB.add(colPink);
		spriteSetB.add(colLime);
		spriteSetB.add(colCyan);
		spriteListB = new TextWrapper(spriteSetB, GameScreen.getFont(), 0, 2);
		spriteViewB = new TextLayout(spriteListB);

		// Plain text without escapes
		emptySpriteSet = null;
		// A TextWrapper built with the null parser lays text out with no tag handling.
		emptyList = new TextWrapper(emptySpriteSet, GameScreen.getFont(), 0, 2);
		textView = new TextLayout(emptyList);

		spriteSetC = new EscapeParser();
		spriteSetC.add(colBaseC);
		spriteSetC.add(colRed);
		spriteSetC.add(colSky);
		spriteSetC.add(img1);
		spriteSetC.add(img2);
		spriteSetC.add(img3);
		spriteSetC.add(img4);
		// spriteListC gets no TextLayout here. It is public for callers that build their own
		// layouts.
		spriteListC = new TextWrapper(spriteSetC, GameScreen.getFont(), 0, 2);

		spriteSetD = new EscapeParser();
		spriteSetD.add(colBaseD);
		spriteSetD.add(colYellow);
		spriteSetD.add(colAzure);
		spriteSetD.add(colPurple);
		spriteSetD.add(colCrimson);
		spriteSetD.add(colMint);
		spriteSetD.add(colAmber);
		spriteSetD.add(colEmerald);
		spriteSetD.add(img1);
		spriteSetD.add(img2);
		spriteSetD.add(img3);
		spriteSetD.add(img4);
		spriteListD = new TextWrapper(spriteSetD, GameScreen.getFont(), 0, 2);
		spriteViewD = new TextLayout(spriteListD);
	}

	private void initHud() {
		initTileLayerA();
		initTileLayerB();
		GameCanvas2.getInstance().initFlash();
		ShopScreen.getInstance().initPanels();
		ShopScreen.getInstance().initContractPanels();
	}

	/**
	 * Builds a 32-row strip. gradientAll(0, 0) fills every row, then rows 0 to 15 shade from
	 * alphaOf(100) to alphaOf(60) and rows 16 to 31 from alphaOf(60) to alphaOf(0). drawHudBottom
	 * paints it at the top of hudRect and flipped at the bottom.
	 */
	private void initTileLayerA() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		int height = 32;
		int topColor = ColorUtil.alphaOf(100);
		int midColor = ColorUtil.alphaOf(60);
		int bottomColor = ColorUtil.alphaOf(0);
		tileLayerA = new GradientPalette(height, true);
		tileLayerA.gradientAll(0, 0);
		tileLayerA.shadeRange(0, 15, topColor, midColor);
		tileLayerA.shadeRange(16, height - 1, midColor, bottomColor);
	}

	/**
	 * 16-row strip shading from alphaOf(40) to alphaOf(0), painted at both edges of the
	 * loading-tip panel by drawHudPanel.
	 */
	private void initTileLayerB() {
		int height = 16;
		int topColor = ColorUtil.alphaOf(40);
		int bottomColor = ColorUtil.alphaOf(0);
		tileLayerB = new GradientPalette(height, true);
		tileLayerB.gradientAll(0, 0);
		tileLayerB.shadeAll(topColor, bottomColor);
	}

	/**
	 * Sets up the nine main-menu labels and the level cursor, sized to
	 * GameCanvas2.getLastLevelIndex(). It then has GameCanvas2 and ShopScreen build their menus
	 * and cursors.
	 */
	private void initGameState() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		sceneSteps = new byte[] { 14, 0, 1, 2, 3, 4, 5, 6, 7 };
		scrollA = new ListCursor(sceneSteps.length, 5);
		int lastLvl = GameCanvas2.getLastLevelIndex();
		scrollB = new ListCursor(lastLvl, 1);
		GameCanvas2.getInstance().createMenu();
		ShopScreen.getInstance().initMenuCursor();
		ShopScreen.getInstance().initShopCursor();
		ShopScreen.getInstance().initContractCursor();
	}

	/**
	 * With logoIndex at -1, nextLogo moves to index 0 and loads /logo_1.png.
	 */
	private void startLogo() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered1()) {
			return;
		}
		logoIndex = -1;
		nextLogo();
		clearInput();
	}

	/**
	 * When the current logo's time is up, either the next logo starts or the sequence ends after
	 * the last one. With two entries of 2000 ms, the splash lasts about 4 seconds.
	 */
	private void updateLogo() {
		long currentTime = 0;
		currentTime = GameCanvas2.getTimeMillis();
		if (currentTime - stateStartTime >= stateDuration) {
			if (logoIndex >= logoDurations.length - 1) {
				endLogo();
			} else {
				nextLogo();
			}
		}
	}

	/**
	 * The last logo is drawn top-anchored at y 54, the same spot where the ending logo stops
	 * scrolling. Earlier logos are centered.
	 */
	private void drawLogo(Graphics g) {
		GameUtil.fillScreen(g, 0xFFFFFF);
		if (logoImage != null) {
			if (logoIndex == logoDurations.length - 1) {
				g.drawImage(logoImage, halfWidth, 54, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawImage(logoImage, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		// The intro video starts on the first logo frame drawn, and only once per run.
		if (!introShown) {
			introShown = true;
			playIntroSound();
		}
	}

	/**
	 * The file name uses index + 1, so index 0 loads /logo_1.png. It returns early when
	 * GameCanvas2.isTampered0() is true.
	 */
	private void nextLogo() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		logoIndex++;
		logoImage = GameUtil.loadImage("/logo_" + (logoIndex + 1) + ".png");
		stateStartTime = GameCanvas2.getTimeMillis();
		stateDuration = logoDurations[logoIndex];
	}

	/**
	 * Drops the logo image and requests garbage collection. If GameCanvas2 has finished loading
	 * (progress 100 or more) the sound prompt opens; otherwise state 17 waits and polls in
	 * checkEndReady.
	 */
	private void endLogo() {
		logoImage = null;
		System.gc();
		if (GameCanvas2.getInstance().getLoadProgress() >= 100) {
			setState((byte) 2);
		} else {
			setState((byte) 17);
		}
	}

	private void noopState() {
	}

	/**
	 * Mask 393280 answers yes: a stored volume of 0 becomes 60 (level 3 on the 20-per-step scale)
	 * so the sound is audible. Mask 1572864 answers no and stores 0. Both apply the volume and
	 * move on.
	 */
	private void updateSoundChoice() {
		if (isPressed(393280)) {
			if (SaveData.getInstance().optionValue == 0) {
				SaveData.getInstance().optionValue = 60;
			}
			setVolume(SaveData.getInstance().optionValue);
			finishSoundChoice();
		} else if (isPressed(1572864)) {
			SaveData.getInstance().optionValue = 0;
			setVolume(SaveData.getInstance().optionValue);
			finishSoundChoice();
		}
	}

	/**
	 * The prompt image is needed only by state 2, so it is released here. The game proper (state
	 * 8) then starts through GameCanvas2.startLevel.
	 */
	private void finishSoundChoice() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		soundQuestionImage = null;
		setState((byte) 8);
		GameCanvas2.getInstance().startLevel();
	}

	private void drawSoundChoice(Graphics g) {
		GameUtil.clearScreen(g);
		g.drawImage(this.soundQuestionImage, halfWidth, 107, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xD9D9B7);
		g.drawString("Звук?", halfWidth, 116, Graphics.TOP | Graphics.HCENTER);
		drawButtons(g, (byte) 1, (byte) 1);
		drawButtons(g, (byte) 2, (byte) 2);
	}

	/**
	 * Converts stored volume to steps using integer division, so 60 gives 3 and 50 gives 2. The
	 * vibrate row is read from SaveData.musicOn. When vibrate is on, opening the screen vibrates
	 * for 500 ms through setVibrateOption.
	 */
	private void loadVolumeOptions() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered1()) {
			return;
		}
		volumeLevel = (byte) (SaveData.getInstance().optionValue / 20);
		GameUtil.fillBools(volumeChanged, false);
		setSoundOption(SaveData.getInstance().soundOn ? 0 : 1);
		setVibrateOption(SaveData.getInstance().musicOn ? 0 : 1);
	}

	/**
	 * Writes the screen values back, for example level 3 becomes 60. A value of 0 in soundOptionOn
	 * or vibrateOptionOn stores true.
	 */
	private void saveVolumeOptions() {
		SaveData.getInstance().optionValue = (byte) (volumeLevel * 20);
		SaveData.getInstance().soundOn = soundOptionOn == 0;
		SaveData.getInstance().musicOn = vibrateOptionOn == 0;
	}

	private void startVolume() {
		loadVolumeOptions();
	}

	/**
	 * Masks 8200 and 16896 move the cursor with wraparound. Mask 32800 lowers the volume one step
	 * (not below 0) and plays it as a preview, or picks "on" for the sound and vibrate rows. Mask
	 * 65664 raises the volume (not above 5) or picks "off".
	 */
	private void updateVolume() {
		if (isPressed(8200)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = 2;
			}
		} else if (isPressed(16896)) {
			menuCursor++;
			if (menuCursor > 2) {
				menuCursor = 0;
			}
		} else if (isPressed(32800)) {
			switch (menuCursor) {
			case 0:
				volumeChanged[0] = true;
				if (volumeLevel > 0) {
					volumeLevel--;
					setVolume(volumeLevel * 20);
				}
				break;
			case 1:
				setSoundOption(0);
				break;
			case 2:
				setVibrateOption(0);
				break;
			}
		} else if (isPressed(65664)) {
			switch (menuCursor) {
			case 0:
				volumeChanged[1] = true;
				if (volumeLevel < 5) {
					volumeLevel++;
					setVolume(volumeLevel * 20);
				}
				break;
			case 1:
				setSoundOption(1);
				break;
			case 2:
				setVibrateOption(1);
				break;
			}
		} else if (isPressed(393280)) {
			// Accept saves the choices. Back leaves SaveData untouched and re-applies the stored
			// volume, undoing any preview.
			saveVolumeOptions();
			setVolume(SaveData.getInstance().optionValue);
			goWinOrRetry();
		} else if (isPressed(1572864)) {
			setVolume(SaveData.getInstance().optionValue);
			goWinOrRetry();
		}
		// Chains finished animations into their next ones, judged by getCursorCol: soundOnButton 1
		// to 3, soundOffButton 2 to 4, vibrateOnButton 0 to 4.
		if (soundOnButton.getCursorCol() == 1 && soundOnButton.isFinished())
			soundOnButton.setAnimation(3);
		if (soundOffButton.getCursorCol() == 2 && soundOffButton.isFinished())
			soundOffButton.setAnimation(4);
		soundOnButton.advanceCursor();
		soundOffButton.advanceCursor();
		if (vibrateOnButton.getCursorCol() == 0 && vibrateOnButton.isFinished())
			vibrateOnButton.setAnimation(4);
		vibrateOnButton.advanceCursor();
		vibrateOffButton.advanceCursor();
	}

	/**
	 * Value 0 shows sound as on and 1 as off. Any other value changes only soundOptionOn.
	 */
	private void setSoundOption(int val) {
		switch (val) {
		case 0:
			soundOnButton.setAnimation(1);
			soundOffButton.setAnimation(0);
			break;
		case 1:
			soundOnButton.setAnimation(0);
			soundOffButton.setAnimation(2);
			break;
		}
		soundOptionOn = (byte) val;
	}

	/**
	 * Choosing on (0) vibrates for 500 ms as feedback.
	 */
	private void setVibrateOption(int val) {
		switch (val) {
		case 0:
			vibrateOnButton.setAnimation(0);
			vibrateOffButton.setAnimation(3);
			MainMidlet.getInstance().vibrate(500);
			break;
		case 1:
			vibrateOnButton.setAnimation(1);
			vibrateOffButton.setAnimation(2);
			break;
		}
		vibrateOptionOn = (byte) val;
	}

	private void drawVolume(Graphics g) {
		int volumeY = 85;
		int soundY = 116;
		int vibrateY = 155;
		int barY = 104;
		int arrowOffsetX = 26;
		int arrowY = 107;
		int soundButtonOffsetX = 21;
		int soundButtonY = 133;
		int vibrateButtonOffsetX = 24;
		int vibrateButtonY = 196;
		int barColor = 0x8FFFF3;
		GameUtil.clearScreen(g);
		drawBackdrop(g);
		drawParticles(g);
		short centerX = halfWidth;
		int anchor = Graphics.TOP | Graphics.HCENTER;
		int arrowLeft = centerX - 29;
		int arrowRight = centerX + 29;
		int cursorY = 0;
		// The two cursor arrows sit 29 px either side of center, 11 px below the top of the
		// selected row.
		switch (menuCursor) {
		case 0:
			cursorY = volumeY;
			break;
		case 1:
			cursorY = soundY;
			break;
		case 2:
			cursorY = vibrateY;
			break;
		}
		cursorY += 11;
		arrowLeftButton.drawCell(g, arrowLeft, cursorY);
		arrowLeftButton.advanceCursor();
		arrowRightButton.drawCell(g, arrowRight, cursorY);
		arrowRightButton.advanceCursor();
		digitFont.drawCell(g, 10, 0, halfWidth, volumeY, anchor);
		int barStartX = (screenWidth - volumeBar.getWidth()) / 2;
		TileMapRenderer.drawImage2(g, volumeBar, barStartX, barY, Graphics.TOP | Graphics.LEFT, 0);
		// 3px margin on each side of the bar
		int margin = 3;
		int maxFillWidth = volumeBar.getWidth() - 6;
		// Fill width scales with the level over a bar inset 3 px per side. With a 56 px bar, the
		// maximum fill is 50 px and level 3 fills 30 px, drawn from barStartX + 3 to barStartX +
		// 32.
		int fillWidth = volumeLevel * maxFillWidth / 5;
		int startX = barStartX + 3;
		int endX = startX + fillWidth - 1;
		int y = barY + 3;
		// At level 0, endX would fall before startX, so no line is drawn.
		if (volumeLevel > 0) {
			g.setColor(barColor);
			g.drawLine(startX, y, endX, y);
		}
		digitFont.drawCell(g, 12, 0, halfWidth, soundY, anchor);
		soundOnButton.drawCell(g, halfWidth - soundButtonOffsetX, soundButtonY);
		soundOffButton.drawCell(g, halfWidth + soundButtonOffsetX, soundButtonY);
		digitFont.drawCell(g, 11, 0, halfWidth, vibrateY, anchor);
		vibrateOnButton.drawCell(g, halfWidth - vibrateButtonOffsetX, vibrateButtonY);
		vibrateOffButton.drawCell(g, halfWidth + vibrateButtonOffsetX, vibrateButtonY);
		// Frame 0 highlights an arrow pressed this frame and frame 1 is its normal look. The flags
		// are cleared here, so the highlight lasts a single frame.
		int length = volumeChanged.length;
		int[] selectedFrame = new int[length];
		for (int i = 0; i < length; i++) {
			selectedFrame[i] = volumeChanged[i] ? 0 : 1;
			volumeChanged[i] = false;
		}
		int arrowX0 = halfWidth - arrowOffsetX, arrowX1 = halfWidth + arrowOffsetX;
		volumeArrow.drawCell(g, selectedFrame[0], 0, arrowX0, arrowY, Graphics.VCENTER | Graphics.RIGHT);
		volumeArrow.drawCell(g, selectedFrame[1], 2, arrowX1, arrowY, Graphics.VCENTER | Graphics.LEFT);
		drawButtons(g, (byte) 1, (byte) 1); // ok
		drawButtons(g, (byte) 2, (byte) 4); // return
	}

	private void startLevelSelect() {
		refreshLevelName();
		setTextStyle(0xD9D9B7, 0x393939, (byte) 0);
	}

	/**
	 * Lays out the guide section at levelIndex into enemyView. It returns early when
	 * GameCanvas2.isTampered0() is true.
	 */
	private void refreshLevelName() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		String[] lines = GameText.guideSections[levelIndex];
		enemyView.layout(lines);
	}

	/**
	 * Mask 41000 steps back and mask 475840 steps forward, each wrapping over the guide sections.
	 * The back mask 1572864 is checked in a separate if, so one frame can both change the section
	 * and leave.
	 */
	private void updateLevelSelect() {
		if (isPressed(41000)) {
			levelIndex--;
			if (levelIndex < 0) {
				levelIndex = (byte) (GameText.guideSections.length - 1);
			}
			refreshLevelName();
		} else if (isPressed(475840)) {
			levelIndex++;
			if (levelIndex > GameText.guideSections.length - 1) {
				levelIndex = 0;
			}
			refreshLevelName();
		}
		if (isPressed(1572864)) {
			goWinOrRetry();
		}
	}

	private void drawLevelSelect(Graphics g) {
		GameUtil.clearScreen(g);
		drawBackdrop(g);
		drawParticles(g);
		Rect rect = hudRect();
		int centerX = rect.centerX();
		int centerY = rect.centerY();
		textPanel.draw(g, enemyView, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		int total = GameText.guideSections.length;
		// The counter is 1-based, for example "2/5" when levelIndex is 1.
		int current = levelIndex + 1;
		g.setColor(0xD9D9B7);
		g.drawString(current + "/" + total, halfWidth, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		drawButtons(g, (byte) 1, (byte) 3);
		drawButtons(g, (byte) 2, (byte) 4);
	}

	/**
	 * Lays out the tip messages, styles the text and centers the panel in hudRect.
	 */
	private void startLevelStart() {
		towerViewA.layout(GameText.tipMessages);
		setTextStyle(0xD9D9B7, 0x393939, (byte) 0);
		showTowerList(towerViewA);
	}

	/**
	 * Text drifts up 2 px per frame. Holding 8200 makes it 4 px up, holding 16896 makes it 2 px
	 * down, and scrollTowerList wraps it to the top once it leaves. Back is checked only when
	 * neither scroll key is held.
	 */
	private void updateLevelStart() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered1()) {
			return;
		}
		int dy = -2;
		if (isActive(8200)) {
			dy -= 2;
		} else if (isActive(16896)) {
			dy += 4;
		} else if (isPressed(1572864)) {
			goWinOrRetry();
		}
		scrollTowerList(dy);
	}

	private void drawLevelStart(Graphics g) {
		GameUtil.clearScreen(g);
		drawTextPanel(g);
		drawHudBottom(g);
		drawBackdrop(g);
		drawButtons(g, (byte) 2, (byte) 4);
	}

	private void showBuyMessage() {
		setTextNote("Вы не приобрели, пожалуйста купите.");
	}

	private void updateBuyChoice() {
		if (isPressed(393280)) {
			openShop();
		} else if (isPressed(1572864)) {
			goStart();
		}
	}

	private void drawBuyMessage(Graphics g) {
		drawMenuBackground(g);
		drawFullBox(g, true);
		drawButtons(g, (byte) 1, (byte) 1);
		drawButtons(g, (byte) 2, (byte) 2);
	}

	/**
	 * mainIndex cycles 0 to 5, one step per tickScroll call. isScrollActive is true for 5 of every
	 * 6 calls, so the prompt blinks off one frame in six.
	 */
	public void resetScroll() {
		mainIndex = 0;
	}

	public void tickScroll() {
		mainIndex++;
		if (mainIndex >= 6) {
			mainIndex = 0;
		}
	}

	public boolean isScrollActive() {
		boolean b = false;
		if (mainIndex > 0) {
			b = true;
		}
		return b;
	}

	/**
	 * Entry for state 6: stops music and resets the level cursor before setGameStep(1) runs.
	 */
	private void startGame() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		stopMusic();
		scrollB.reset();
	}

	/**
	 * Drops the tower-scene sprites. A return to the scene goes through state 4, which rebuilds
	 * them.
	 */
	public void clearSprites() {
		cloudSprite = null;
		towerTopSprite = null;
		towerBottomSprite = null;
		doorSprite = null;
		doorTextSprite = null;
		stairSprite = null;
		fireSpriteLeft = null;
		girlSprite = null;
		waterBand = null;
		scrollView = null;
	}

	private void updateGame() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		switch (sceneStep) {
		case 1:
			// Step 1: moveCamera also moves the girl, so she climbs 2 px per frame from y 273. At
			// y 204 she reaches the door; in the story entry it opens at once, otherwise the level
			// title appears. Any key skips the climb.
			moveCamera(girlSprite.getOriginX(), girlSprite.getOriginY() - 2);
			if (isPlayerWon) {
				if (girlSprite.getOriginY() <= 204) {
					setGameStep((byte) 4);
				}
			} else if (girlSprite.getOriginY() <= 204 || anyKeyPressed()) {
				setGameStep((byte) 2);
			}
			break;
		// Step 2 plays the title animation once, then step 3 waits for a choice.
		case 2:
			if (doorTextSprite.isFinished()) {
				setGameStep((byte) 3);
			} else {
				doorTextSprite.advanceCursor();
			}
			break;
		case 3:
			// Mask 82560 selects the next level and 41000 the previous one; each replays the title
			// through step 2. Accept opens the door and back returns to the main menu.
			if (isPressed(82560)) {
				scrollB.next(1);
				setGameStep((byte) 2);
			} else if (isPressed(41000)) {
				scrollB.previous(1);
				setGameStep((byte) 2);
			} else if (isPressed(393280)) {
				setGameStep((byte) 4);
			} else if (isPressed(1572864)) {
				goStart();
			}
			break;
		case 4:
			if (doorSprite.isFinished()) {
				setGameStep((byte) 5);
			} else {
				doorSprite.advanceCursor();
			}
			break;
		case 5:
			// The tower top plays animation 1 once and then returns to idle 0. The girl climbs
			// from 204 to 180, which takes 12 frames, and then the chosen level starts, or level 0
			// in the story entry.
			if (towerTopSprite.getCursorCol() == 1) {
				if (towerTopSprite.isFinished()) {
					towerTopSprite.setAnimation(0);
				} else {
					towerTopSprite.advanceCursor();
				}
			}
			moveCamera(girlSprite.getOriginX(), girlSprite.getOriginY() - 2);
			if (girlSprite.getOriginY() <= 180) {
				int result = scrollB.getSelected();
				finishLevel(isPlayerWon ? 0 : result);
				return;
			}
			break;
		}
		// In the story entry, accept skips straight to level 0 from any step.
		if (isPlayerWon) {
			if (isPressed(393280)) {
				finishLevel(0);
				return;
			}
		}
		// The cloud idles on animation 0. Every 10 idle frames it starts a random animation from
		// GameUtil.randomRange(1, 4), and returns to 0 when that animation finishes.
		if (cloudSprite.getCursorCol() == 0) {
			sceneTimer++;
			if (sceneTimer >= 10) {
				sceneTimer = 0;
				int col = GameUtil.randomRange(1, 4);
				cloudSprite.setAnimation(col);
			}
		} else if (cloudSprite.isFinished()) {
			cloudSprite.setAnimation(0);
		}
		cloudSprite.advanceCursor();
		fireSpriteLeft.advanceCursor();
		fireSpriteRight.advanceCursor();
		girlSprite.advanceCursor();
	}

	private void drawGame(Graphics g) {
		GameUtil.clearScreen(g);
		drawState2(g, cloudSprite);
		// The water gradient sits at world y screenPosY and spans the full screen width. It is
		// drawn after the cloud and before the tower.
		int waterY = scrollView.toScreenY(screenPosY);
		waterBand.paintHorizontal(g, 0, waterY, screenWidth, true);
		drawState2(g, towerTopSprite);
		drawState2(g, towerBottomSprite);
		if (sceneStep != 5) {
			GameUtil.pushClip(g);
			// The door is clipped to a 61 by 34 window centered on the door at world y 147, so its
			// animation stays inside the door frame. It is hidden in step 5.
			g.setClip(scrollView.toScreenX(halfWidth) - 30, scrollView.toScreenY(147), 61, 34);
			drawState2(g, doorSprite);
			GameUtil.popClip(g);
		}
		if (sceneStep == 2)
			drawState2(g, doorTextSprite);
		if (sceneStep == 3) {
			g.setColor(0xFFFF00);
			int result = scrollB.getSelected();
			GameCanvas2.getInstance();
			String levelTitle = GameCanvas2.getLevelTitle(result);
			String text = (result + 1) + " " + levelTitle;
			int anchor = Graphics.BOTTOM | Graphics.HCENTER;
			int fontHeight = g.getFont().getHeight();
			// Title baseline is half the 34 px window plus its top plus half the font height.
			// Bottom-anchored, this centers the text in the window.
			int ty = (34 >> 1) + scrollView.toScreenY(147) + (fontHeight >> 1);
			GameUtil.drawShadowString(g, text, scrollView.toScreenX(halfWidth), ty, 0x4AEFF9, 0x43B7BB, anchor);
		}
		drawState2(g, stairSprite);
		drawState2(g, fireSpriteLeft);
		drawState2(g, fireSpriteRight);
		drawState2(g, girlSprite);
		// The story entry shows only the next button. Level choice shows ok and return while
		// choosing.
		if (isPlayerWon) {
			drawButtons(g, (byte) 1, (byte) 3);
		} else if (sceneStep == 3 || sceneStep == 2) {
			drawButtons(g, (byte) 1, (byte) 1);
			drawButtons(g, (byte) 2, (byte) 4);
		}
	}

	/**
	 * Each step sets the girl's animation and puts the camera at the door (y 204), except step 1,
	 * which starts at y 273. Step 2 restarts the title, step 4 opens the door, and step 5 closes
	 * it and starts the tower top. An early return leaves sceneStep unchanged.
	 */
	private void setGameStep(byte step) {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered1()) {
			return;
		}
		switch (step) {
		case 1:
			girlSprite.setAnimation(0);
			moveCamera(halfWidth, 273);
			break;
		case 2:
			girlSprite.setAnimation(1);
			moveCamera(halfWidth, 204);
			doorTextSprite.setAnimation(0);
			break;
		case 3:
			girlSprite.setAnimation(1);
			moveCamera(halfWidth, 204);
			break;
		case 4:
			girlSprite.setAnimation(1);
			moveCamera(halfWidth, 204);
			doorSprite.setAnimation(1);
			break;
		case 5:
			girlSprite.setAnimation(0);
			moveCamera(halfWidth, 204);
			doorSprite.setAnimation(0);
			towerTopSprite.setAnimation(1);
			break;
		}
		sceneStep = step;
	}

	/**
	 * Converts a sprite's world origin through scrollView before drawing, so every scene sprite
	 * follows the camera.
	 */
	private void drawState2(Graphics g, TileMapRenderer spr) {
		int x = scrollView.toScreenX(spr.getOriginX());
		int y = scrollView.toScreenY(spr.getOriginY());
		spr.drawCell(g, x, y);
	}

	/**
	 * Places the girl at (x, y) and scrolls so that she is centered horizontally and 16 px above
	 * the bottom of the view. Offsets are clamped only at 0. For example, y 204 in a 208 px view
	 * gives cy = 204 - 192 = 12.
	 */
	private void moveCamera(int x, int y) {
		girlSprite.setOrigin(x, y);
		int cx = girlSprite.getOriginX() - (scrollView.getWidth() >> 1);
		if (cx < 0)
			cx = 0;
		int cy = girlSprite.getOriginY() - (scrollView.getHeight() - 16);
		if (cy < 0)
			cy = 0;
		scrollView.setPosition(cx, cy);
	}

	/**
	 * Leaves the scene first (clearHud switches to state 8). It then hands GameCanvas2 a contract
	 * filled from saved player data and Fighter values, with counters zeroed and spawn fields set
	 * to -1.
	 */
	private void finishLevel(int levelIdx) {
		clearHud();
		Contract contract = new Contract();
		contract.maxHp = SaveData.getInstance().playerData;
		contract.hp = Fighter.maxComboHits;
		contract.sp = Fighter.guardCapacity;
		contract.kills = 0;
		contract.hits = 0;
		contract.score = 0;
		contract.spawnX = -1;
		contract.spawnY = -1;
		contract.spawnDirection = -1;
		contract.checkpoint = 0;
		GameCanvas2.getInstance().setContract(contract);
		// One combined level index is split into world and level ids. A video entered at a door
		// loads and plays as one chosen from the menu, not as the start-up demo.
		byte worldId = GameCanvas2.getWorldIdOf(levelIdx);
		byte levelId = GameCanvas2.getLevelIdOf(levelIdx);
		GameCanvas2.getInstance().setVideoMode(true);
		GameCanvas2.getInstance().enterLevel(worldId, levelId);
	}

	/**
	 * Frees the header image and the scene sprites, then switches to the game proper (state 8).
	 */
	public void clearHud() {
		releaseSystemImage();
		clearSprites();
		setState((byte) 8);
	}

	/**
	 * loadAll returns resources in the order of the names array, so each index below must match
	 * its name's position. Adding or removing a name shifts every later index.
	 */
	private void initAssets() {
		MediaResource[] resources = null;
		Image image = null;
		SpriteDataReader sprite = null;
		XdfResourceReader reader = new XdfResourceReader("/r1", false);
		String[] names = { "btnBg.png", "ok.png", "cancel.png", "next.png", "return.png", "boota.png", "load.png",
				"load.sprite", "volumeBar.png", "volumeArrow.png", "hint.png", "hint.sprite", "vibrate.png",
				"vibrate.sprite", "menu.png", "cloudArrow.png", "cloudArrow.sprite", "border.png", "border.sprite",
				"record.png", "thanks.png", "thanks.sprite", "arrow.png", "arrow.sprite", "bubbleSmall.png",
				"bubbleMedium.png", "bubbleLarge.png", "sound.png" };
		resources = reader.loadAll(names);
		buttonBg = resources[0].createImage();
		okIcon = resources[1].createImage();
		cancelIcon = resources[2].createImage();
		nextIcon = resources[3].createImage();
		returnIcon = resources[4].createImage();
		progressBar = resources[5].createImage();
		image = resources[6].createImage();
		sprite = new SpriteDataReader(resources[7]);
		loadButton = new TileMapRenderer(image, sprite);
		loadButton.setOrigin(halfWidth, 120);
		volumeBar = resources[8].createImage();
		volumeArrow = TileSheet.fromGridSize(resources[9].createImage(), 1, 2);
		image = resources[10].createImage();
		sprite = new SpriteDataReader(resources[11]);
		// The on and off buttons share one image and one sprite data set but get separate
		// renderers, so each keeps its own animation.
		soundOnButton = new TileMapRenderer(image, sprite);
		soundOffButton = new TileMapRenderer(image, sprite);
		image = resources[12].createImage();
		sprite = new SpriteDataReader(resources[13]);
		vibrateOnButton = new TileMapRenderer(image, sprite);
		vibrateOffButton = new TileMapRenderer(image, sprite);
		digitFont = TileSheet.fromGridSize(resources[14].createImage(), 15, 1);
		image = resources[15].createImage();
		sprite = new SpriteDataReader(resources[16]);
		arrowLeftButton = new TileMapRenderer(image, sprite);
		arrowRightButton = new TileMapRenderer(image, sprite);
		// The right arrow reuses the left arrow's data, mirrored by setTileFlip(2).
		arrowRightButton.setTileFlip(2);
		image = resources[17].createImage();
		sprite = new SpriteDataReader(resources[18]);
		ShopScreen.getInstance().initButtons(image, sprite);
		image = resources[19].createImage();
		ShopScreen.getInstance().setPortrait(image);
		image = resources[20].createImage();
		sprite = new SpriteDataReader(resources[21]);
		cloudArrowButton = new TileMapRenderer(image, sprite);
		image = resources[22].createImage();
		sprite = new SpriteDataReader(resources[23]);
		hintButton = new TileMapRenderer(image, sprite);
		hintButton.setAnimation(0);
		hintButtonB = new TileMapRenderer(image, sprite);
		hintButtonB.setAnimation(1);
		menuSprites = resources[24].loadData();
		bubbleSprites = resources[25].loadData();
		bubbleSpritesB = resources[26].loadData();
		soundQuestionImage = resources[27].createImage();
		// The HUD icons from archive "/r11" are shared with ShopScreen and stored in
		// GameCanvas2.extraImages and extraSprites.
		names = new String[] { "hpSpMp.png", "hpSpMp.sprite", "coin.png", "coin.sprite", "stage.png", "stage.sprite" };
		resources = new XdfResourceReader("/r11", true).loadAll(names);
		Image hudImg = resources[0].createImage();
		SpriteDataReader hudSpr = new SpriteDataReader(resources[1]);
		Image coinImg = resources[2].createImage();
		SpriteDataReader coinSpr = new SpriteDataReader(resources[3]);
		Image stageImg = resources[4].createImage();
		SpriteDataReader stageSpr = new SpriteDataReader(resources[5]);
		ShopScreen.getInstance().initShopSlots(hudImg, hudSpr);
		ShopScreen.getInstance().initSlots(stageImg, stageSpr);
		GameCanvas2.extraImages[0] = hudImg;
		GameCanvas2.extraSprites[0] = hudSpr;
		GameCanvas2.extraImages[1] = coinImg;
		GameCanvas2.extraSprites[1] = coinSpr;
		// These four renderers become the inline-icon frames in initSprites, each set to its
		// ShopScreen.SHOP_FRAMES_SELECTED animation.
		hpIconButton = new TileMapRenderer(hudImg, hudSpr);
		hpIconButton.setAnimation(ShopScreen.SHOP_FRAMES_SELECTED[0]);
		spIconButton = new TileMapRenderer(hudImg, hudSpr);
		spIconButton.setAnimation(ShopScreen.SHOP_FRAMES_SELECTED[1]);
		mhIconButton = new TileMapRenderer(hudImg, hudSpr);
		mhIconButton.setAnimation(ShopScreen.SHOP_FRAMES_SELECTED[2]);
		coinIconButton = new TileMapRenderer(coinImg, coinSpr);
		coinIconButton.setAnimation(ShopScreen.SHOP_FRAMES_SELECTED[3]);
	}

	/**
	 * State 3 shows the header image for 2000 ms. updateLoading then moves to state 4.
	 */
	private void startLoading() {
		loadSystemImage();
		long currentTime = 0;
		currentTime = GameCanvas2.getTimeMillis();
		stateStartTime = currentTime;
		stateDuration = 2000;
	}

	private void updateLoading() {
		long currentTime = 0;
		currentTime = GameCanvas2.getTimeMillis();
		if (currentTime - stateStartTime >= stateDuration) {
			goNextB();
		}
	}

	private void drawLoading(Graphics g) {
		GameUtil.clearScreen(g);
		g.drawImage(systemImage, halfWidth, halfHeight - 16, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Loads the four tracks once. Each slot field keeps the index addPlayer returned, cast to
	 * byte. releaseMusic clears musicLoaded so that a later call reloads them.
	 */
	public void loadMusic() {
		if (!musicLoaded) {
			XdfResourceReader reader = new XdfResourceReader("/r4", true);
			MediaResource mr = null;
			Player player = null;
			String[] resNames = { "menuBg.mid", "levelStart.mid", "enemyDie.wav", "playerDie.mid" };
			MediaResource[] results = reader.loadAll(resNames);
			Player p1 = results[0].createMidiPlayer();
			Player p2 = results[1].createMidiPlayer();
			Player p3 = results[2].createWavPlayer();
			Player p4 = results[3].createMidiPlayer();
			soundMenuBg = (byte) soundPlayer.addPlayer(p1, 1);
			soundLevelStart = (byte) soundPlayer.addPlayer(p2, 2);
			soundEnemyDie = (byte) soundPlayer.addPlayer(p3, 1);
			soundPlayerDie = (byte) soundPlayer.addPlayer(p4, 3);
			musicLoaded = true;
		}
	}

	/**
	 * Ignores any slot other than the four loaded ones. The enemy death effect is played with
	 * replace set to false; every other slot uses true.
	 */
	public void playSound(int slot, int sndLevel) {
		boolean ok = slot == soundMenuBg || slot == soundLevelStart || slot == soundEnemyDie || slot == soundPlayerDie;
		boolean replace = slot != soundEnemyDie;
		if (ok) {
			soundPlayer.play(slot, sndLevel, replace);
		}
	}

	public void stopMusic() {
		soundPlayer.stop();
	}

	public boolean isSoundStopped() {
		return soundPlayer.isStopped();
	}

	public void releaseMusic() {
		soundPlayer.closeAll();
		musicLoaded = false;
	}

	/**
	 * Returns early when GameCanvas2.isTampered0() is true.
	 */
	public void setVolume(int vol) {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		soundPlayer.setVolume(vol);
	}

	/**
	 * Styles the tip text and places a full-width, 48 px tip strip at the screen bottom (y 160 on
	 * a 208 px screen). It then lays out the first tip.
	 */
	public void startLevel() {
		dialogTextPanel.setColor(0xD9D9B7);
		dialogTextPanel.setEffectColor(0x393939);
		dialogTextPanel.setEffectMode((byte) 0);
		short width = screenWidth;
		int panelHeight = 48;
		int x = 0;
		int y = screenHeight - panelHeight;
		dialogPanel.setBounds(x, y, width, panelHeight);
		showNextTip();
	}

	/**
	 * Lays the next tip out at textWidth() and scrolls it from the top of dialogPanel.
	 */
	private void showNextTip() {
		String text = nextText();
		int w = textWidth();
		spriteViewD = spriteListD.createLayout(text, w);
		dialogPanel.setOwner(spriteViewD);
		dialogPanel.resetToTop();
	}

	/**
	 * Moves the tip up 3 px per frame. Once it scrolls out, the same tip restarts from the top;
	 * the next tip is not fetched.
	 */
	private void scrollTip() {
		dialogPanel.shift(-3);
		if (dialogPanel.isOutside()) {
			dialogPanel.resetToTop();
		}
	}

	private void drawHudPanel(Graphics g) {
		drawTextWithPanel(g, dialogTextPanel, dialogPanel);
		Rect rect = dialogPanel.getBounds();
		int startX = rect.x;
		int width = rect.width;
		int topY = rect.y;
		// The bottom strip starts one strip height above the panel's lower edge, so the flipped
		// copy ends exactly at that edge.
		int bottomY = rect.y + rect.height - tileLayerB.getSize();
		tileLayerB.paintHorizontal(g, startX, topY, width, true);
		tileLayerB.paintHorizontal(g, startX, bottomY, width, false);
	}

	/**
	 * Entry for state 4: sets the scene coordinates, makes sure the header is loaded and resets
	 * progress to 0 before the tips start.
	 */
	public void initLevelHud() {
		screenPosX = 0;
		screenPosY = 91;
		screenLimit = 224;
		skyColor = 0x2C0727;
		loadSystemImage();
		sceneIndex = 0;
		startLevel();
	}

	// Loads one scene part every 10 steps while the progress runs to 100
	private void updateSceneLoading() {
		// Progress rises 5 per frame, so a part loads every other frame and a full load takes 20
		// frames. The door scene in state 6 relies on every part, including the camera made at 90.
		// At 100, any key opens the main menu with its cursor reset.
		if (sceneIndex != 100) {
			XdfResourceReader reader = new XdfResourceReader("/r2", true);
			switch (sceneIndex) {
			case 10: {
				MediaResource[] resources = reader.loadAll(new String[] { "cloud.png", "cloud.sprite" });
				Image image = resources[0].createImage();
				SpriteDataReader sprite = new SpriteDataReader(resources[1]);
				cloudSprite = new TileMapRenderer(image, sprite);
				cloudSprite.setAnimation(0);
				// The cloud's y comes from screenPosX, which initLevelHud sets to 0.
				cloudSprite.setOrigin(halfWidth, screenPosX);
				break;
			}
			case 20: {
				MediaResource[] resources = reader.loadAll(new String[] { "towerTop.png", "towerTop.sprite" });
				Image image = resources[0].createImage();
				SpriteDataReader sprite = new SpriteDataReader(resources[1]);
				towerTopSprite = new TileMapRenderer(image, sprite);
				towerTopSprite.setAnimation(0);
				towerTopSprite.setOrigin(halfWidth, 37);
				break;
			}
			case 30: {
				MediaResource[] resources = reader.loadAll(new String[] { "towerBottom.png", "towerBottom.sprite" });
				Image image = resources[0].createImage();
				SpriteDataReader sprite = new SpriteDataReader(resources[1]);
				towerBottomSprite = new TileMapRenderer(image, sprite);
				towerBottomSprite.setAnimation(0);
				towerBottomSprite.setOrigin(halfWidth, 117);
				break;
			}
			case 40: {
				MediaResource[] resources = reader.loadAll(new String[] { "door.png", "door.sprite" });
				Image image = resources[0].createImage();
				SpriteDataReader sprite = new SpriteDataReader(resources[1]);
				doorSprite = new TileMapRenderer(image, sprite);
				doorSprite.setAnimation(0);
				doorSprite.setOrigin(halfWidth, 147);
				break;
			}
			case 50: {
				MediaResource[] resources = reader.loadAll(new String[] { "doorText.png", "doorText.sprite" });
				Image image = resources[0].createImage();
				SpriteDataReader sprite = new SpriteDataReader(resources[1]);
				doorTextSprite = new TileMapRenderer(image, sprite);
				doorTextSprite.setAnimation(0);
				doorTextSprite.setOrigin(halfWidth, 147);
				break;
			}
			case 60: {
				MediaResource[] resources = reader.loadAll(new String[] { "stair.png", "stair.sprite" });
				Image image = resources[0].createImage();
				SpriteDataReader sprite = new SpriteDataReader(resources[1]);
				stairSprite = new TileMapRenderer(image, sprite);
				stairSprite.setAnimation(0);
				stairSprite.setOrigin(halfWidth, 204);
				break;
			}
			case 70: {
				MediaResource[] resources = reader.loadAll(new String[] { "fire.png", "fire.sprite" });
				Image image = resources[0].createImage();
				SpriteDataReader sprite = new SpriteDataReader(resources[1]);
				fireSpriteLeft = new TileMapRenderer(image, sprite);
				fireSpriteLeft.setAnimation(0);
				fireSpriteLeft.setOrigin(halfWidth - 36, 186);
				fireSpriteRight = new TileMapRenderer(image, sprite);
				fireSpriteRight.setAnimation(0);
				fireSpriteRight.setTileFlip(2);
				fireSpriteRight.setOrigin(halfWidth + 36, 186);
				break;
			}
			case 80: {
				MediaResource[] resources = reader.loadAll(new String[] { "girl.png", "girl.sprite" });
				Image image = resources[0].createImage();
				SpriteDataReader sprite = new SpriteDataReader(resources[1]);
				// The girl gets no animation or origin here. setGameStep and moveCamera set both
				// when the scene starts.
				girlSprite = new TileMapRenderer(image, sprite);
				break;
			}
			case 90:
				// One gradient row per world row from screenPosY to screenLimit inclusive (134
				// rows), shading from 0x182461 to skyColor.
				waterBand = new GradientPalette(screenLimit - screenPosY + 1, false);
				waterBand.gradientAll(0x182461, skyColor);
				scrollView = new Positionable(0, 0, screenWidth, screenHeight);
				break;
			default:
				break;
			}
			sceneIndex += 5;
		} else if (anyKeyPressed()) {
			setState((byte) 5);
			scrollA.reset();
		}
	}

	public void drawSceneLoading(Graphics g) {
		GameUtil.clearScreen(g);
		drawSystemImage(g);
		drawParticles(g);
		drawProgress(g, sceneIndex);
		drawProgressText(g, sceneIndex);
	}

	/**
	 * The fill is proportional and drawn behind the bar image. For example, an 80 px bar at 45%
	 * fills 36 px from the bar's left edge. The percentage text sits 2 px below the bar.
	 */
	public void drawProgress(Graphics g, int percent) {
		int x = loadButton.getOriginX();
		int y = loadButton.getOriginY();
		loadButton.draw(g);
		loadButton.advanceCursor();
		int barX = x;
		int barY = y + 1;
		int fillWidth = progressBar.getWidth() * percent / 100;
		int height = progressBar.getHeight();
		int fillX = barX - progressBar.getWidth() / 2;
		int fillY = barY;
		g.setColor(0xFF9600);
		g.fillRect(fillX, fillY, fillWidth, height);
		g.drawImage(progressBar, barX, barY, Graphics.TOP | Graphics.HCENTER);
		int textX = x;
		int textY = barY + progressBar.getHeight() + 2;
		g.setColor(0x3DBDD0);
		g.drawString(percent + "%", textX, textY, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Below 100% the tip strip scrolls. At 100% the prompt blinks through tickScroll and
	 * isScrollActive.
	 */
	public void drawProgressText(Graphics g, int percent) {
		if (percent != 100) {
			scrollTip();
			drawHudPanel(g);
		} else {
			tickScroll();
			if (isScrollActive()) {
				g.setColor(0xD9D9B7);
				g.drawString("Нажмите любую клавишу...", halfWidth, 169, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Starts the menu track only when nothing is playing, so returning from a submenu does not
	 * restart it.
	 */
	private void startMainMenu() {
		if (isSoundStopped()) {
			playSound(soundMenuBg, -1);
		}
	}

	/**
	 * Mask 16896 moves down and 8200 moves up; accept acts on the selected row.
	 */
	private void updateMainMenu() {
		if (isPressed(16896)) {
			scrollA.next(1);
		} else if (isPressed(8200)) {
			scrollA.previous(1);
		} else if (isPressed(393280)) {
			selectMenuItem();
		}
	}

	private void drawMainMenu(Graphics g) {
		drawMenuBackground(g);
		drawButtons(g, (byte) 1, (byte) 1);
	}

	private void drawMenuBackground(Graphics g) {
		GameUtil.fillScreen(g, 0x754388);
		drawSystemFull(g);
		drawParticles(g);
		drawMenuList(g, scrollA, 86, sceneSteps);
	}

	public void drawParticles(Graphics g) {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered1()) {
			return;
		}
		particleLayer.update();
		particleLayer.draw(g);
	}

	/**
	 * Rows are 21 px apart from top, and each label is the digitFont cell numbered by items[i].
	 * The arrows mark the middle of the selected row: with first at 2 and selected at 4, arrowY =
	 * 86 + 11 + 42 = 139.
	 */
	public void drawMenuList(Graphics g, ListCursor model, int top, byte[] items) {
		int first = model.getFirst();
		int last = model.getLast();
		int selected = model.getSelected();
		short centerX = halfWidth;
		short x = centerX;
		int anchor = Graphics.TOP | Graphics.HCENTER;
		for (int i = first; i <= last; i++) {
			byte item = items[i];
			digitFont.drawCell(g, item, 0, x, top + (i - first) * 21, anchor);
		}
		int arrowLeft = centerX - 29;
		int arrowRight = centerX + 29;
		int arrowY = top + 11 + (selected - first) * 21;
		arrowLeftButton.drawCell(g, arrowLeft, arrowY);
		arrowLeftButton.advanceCursor();
		arrowRightButton.drawCell(g, arrowRight, arrowY);
		arrowRightButton.advanceCursor();
	}

	/**
	 * Acts on the row position. Row 0 opens state 16, row 2 state 15 and row 3 the door scene, or
	 * the buy prompt (state 14) when SaveData.isAnyGroupOpen() is false. Rows 5 to 7 open the
	 * volume, guide and tips screens as menu screens, not in-game ones.
	 */
	private void selectMenuItem() {
		switch (scrollA.getSelected()) {
		case 0:
			setState((byte) 16);
			break;
		case 1:
			openStory();
			break;
		case 2:
			goBack();
			break;
		case 3:
			if (SaveData.getInstance().isAnyGroupOpen()) {
				loadLevelLocks();
				enterGame(false);
				break;
			}
			setState((byte) 14);
			break;
		case 4:
			openShop();
			break;
		case 5:
			openVolume(false);
			break;
		case 6:
			openLevelSelect(false);
			break;
		case 7:
			openLevelStart(false);
			break;
		case 8:
			openQuitPrompt();
			break;
		case 9:
			openQuitPrompt();
			break;
		default:
			break;
		}
	}

	private void openStory() {
		setState((byte) 7);
	}

	public void goBack() {
		setState((byte) 15);
	}

	/**
	 * Enables each level in the door cursor from SaveData.isLevelOpen.
	 */
	private void loadLevelLocks() {
		SaveData saveData = SaveData.getInstance();
		int count = GameCanvas2.getLastLevelIndex();
		for (int i = 0; i < count; i++) {
			boolean open = saveData.isLevelOpen(i);
			scrollB.setEnabled(i, open);
		}
	}

	/**
	 * setState(6) resets the level cursor before step 1 starts. isPlayerWon is assigned last,
	 * which is safe because setGameStep does not read it.
	 */
	private void enterGame(boolean won) {
		setState((byte) 6);
		setGameStep((byte) 1);
		this.isPlayerWon = won;
	}

	private void openShop() {
		setState((byte) 12);
	}

	/**
	 * isFromGame is assigned after the entry action and is read only by later updates and draws.
	 */
	public void openVolume(boolean fromGame) {
		setState((byte) 9);
		this.isFromGame = fromGame;
	}

	public void openLevelSelect(boolean fromGame) {
		setState((byte) 10);
		this.isFromGame = fromGame;
	}

	public void openLevelStart(boolean fromGame) {
		setState((byte) 11);
		this.isFromGame = fromGame;
	}

	private void openQuitPrompt() {
		setState((byte) 13);
	}

	/**
	 * Saves options and closes all players before handing off to the launcher, then quits the
	 * MIDlet.
	 */
	private void openWebsite() {
		saveGameData();
		releaseMusic();
		UrlLauncher.getInstance().launch(MainMidlet.getInstance(), "http://wap.example");
		MainMidlet.getInstance().quit();
	}

	public void goNext() {
		setState((byte) 4);
	}

	public void goNextB() {
		setState((byte) 4);
	}

	public void goStart() {
		setState((byte) 5);
	}

	/**
	 * Returns to the game proper and reopens GameCanvas2's menu when the screen was opened
	 * in-game; otherwise returns to the main menu.
	 */
	public void goWinOrRetry() {
		if (isFromGame) {
			setState((byte) 8);
			GameCanvas2.getInstance().openMenu();
		} else {
			goStart();
		}
	}

	/**
	 * Lays out story text at textWidth() into spriteViewB and centers it in the hudRect panel.
	 */
	public void showScrollText(String text) {
		int w = textWidth();
		spriteViewB = spriteListB.createLayout(text, w);
		setTextStyle(0xD9D9B7, 0x393939, (byte) 0);
		showTowerList(spriteViewB);
	}

	private void startStory() {
		showScrollText(GameText.storyTexts[0]);
	}

	/**
	 * Same scrolling as the tips screen. Accept enters the door scene with isPlayerWon set, so the
	 * first level starts straight away.
	 */
	private void updateStory() {
		int dy = -2;
		if (isActive(8200)) {
			dy -= 2;
		} else if (isActive(16896)) {
			dy += 4;
		} else if (isPressed(393280)) {
			enterGame(true);
		} else if (isPressed(1572864)) {
			goStart();
		}
		scrollTowerList(dy);
	}

	private void drawStory(Graphics g) {
		GameUtil.clearScreen(g);
		drawTextPanel(g);
		drawHudBottom(g);
		drawSystemImage(g);
		drawButtons(g, (byte) 1, (byte) 3);
		drawButtons(g, (byte) 2, (byte) 4);
	}

	/**
	 * Step 1 lays out the last story text in a full-screen panel under an overlay of 60. Step 3
	 * starts the logo just below the screen. endSceneStep is updated for every step.
	 */
	private void setEndStep(byte step) {
		switch (step) {
		case 1: {
			String text = GameText.storyTexts[GameText.storyTexts.length - 1];
			int w = textWidth();
			spriteViewB = spriteListB.createLayout(text, w);
			setTextStyle(0xD9D9B7, 0x393939, (byte) 0);
			menuPanel.setBounds(0, 0, screenWidth, screenHeight);
			menuPanel.setOwner(spriteViewB);
			menuPanel.resetToTop();
			endTimer = 60;
			break;
		}
		case 3:
			endScrollY = screenHeight;
			break;
		default:
			break;
		}
		this.endSceneStep = step;
	}

	/**
	 * end.png comes from archive "/r3". The logo file is /logo_ plus logoDurations.length, which
	 * is the last splash logo.
	 */
	private void startEnd() {
		endImage = new XdfResourceReader("/r3", true).load("end.png").createImage();
		endLogoImage = GameUtil.loadImage("/logo_" + logoDurations.length + ".png");
		setEndStep((byte) 1);
	}

	private void updateEnd() {
		switch (endSceneStep) {
		case 1:
			updateEndText();
			break;
		case 2:
			updateEndFade();
			break;
		case 3:
			updateEndScroll();
			break;
		default:
			break;
		}
	}

	/**
	 * The fade overlay is drawn while endTimer is above 0, so it covers the text step and the fade
	 * step.
	 */
	private void drawEnd(Graphics g) {
		GameUtil.clearScreen(g);
		g.drawImage(endImage, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
		if (endTimer > 0) {
			GameCanvas2.fillOverlay(g, endTimer, 0);
		}
		switch (endSceneStep) {
		case 1:
			drawTextPanel(g);
			break;
		case 3:
			g.drawImage(endLogoImage, halfWidth, endScrollY, Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			break;
		}
	}

	/**
	 * Scrolls like the story screen but gives no way out. The fade begins once the text has left
	 * the panel.
	 */
	private void updateEndText() {
		int dy = -2;
		if (isActive(8200)) {
			dy -= 2;
		} else if (isActive(16896)) {
			dy += 4;
		}
		menuPanel.shift(dy);
		if (menuPanel.isOutside()) {
			setEndStep((byte) 2);
		}
	}

	/**
	 * Dropping 5 per frame from 60, the fade takes 12 frames before the logo step.
	 */
	private void updateEndFade() {
		endTimer -= 5;
		if (endTimer < 0)
			endTimer = 0;
		if (endTimer == 0) {
			setEndStep((byte) 3);
		}
	}

	/**
	 * The logo rises 2 px per frame by default until it stops at y 54, matching the last splash
	 * position. Then any key frees both images and state 4 reloads the scene, which leads back to
	 * the main menu.
	 */
	private void updateEndScroll() {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered1()) {
			return;
		}
		if (endScrollY > 54) {
			int dy = -2;
			if (isActive(8200)) {
				dy -= 2;
			} else if (isActive(16896)) {
				dy += 4;
			}
			endScrollY += dy;
			if (endScrollY <= 54) {
				endScrollY = 54;
			}
		} else if (anyKeyPressed()) {
			endImage = null;
			endLogoImage = null;
			setState((byte) 4);
		}
	}

	private void showQuitMessage() {
		setTextNote("Выйти из игры?");
	}

	/**
	 * Accept goes to openWebsite, which saves and quits. Back returns to the main menu.
	 */
	private void updateQuitChoice() {
		if (isPressed(393280)) {
			openWebsite();
		} else if (isPressed(1572864)) {
			goStart();
		}
	}

	/**
	 * Returns early when GameCanvas2.isTampered0() is true.
	 */
	private void drawQuitMessage(Graphics g) {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		drawMenuBackground(g);
		drawFullBox(g, true);
		drawButtons(g, (byte) 1, (byte) 1);
		drawButtons(g, (byte) 2, (byte) 2);
	}

	/**
	 * Cycles through GameText.loadingTips, wrapping to 0 after the last tip.
	 */
	private String nextText() {
		textIndex++;
		if (textIndex >= GameText.loadingTips.length) {
			textIndex = 0;
		}
		return GameText.loadingTips[textIndex];
	}

	public void hookX() {
	}

	public void hookY() {
	}

	public void hookD(Graphics g) {
	}

	/**
	 * Position 1 is bottom-left and 2 is bottom-right, each inset 4 px. Kind 1 to 4 picks the ok,
	 * cancel, next or return icon. Any other position or kind draws nothing.
	 */
	public void drawButtons(Graphics g, byte pos, byte kind) {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered1()) {
			return;
		}
		int margin = 4;
		int bottomMargin = 0;
		int x;
		int anchor;
		int y;
		switch (pos) {
		case 1:
			x = 4;
			anchor = Graphics.BOTTOM | Graphics.LEFT;
			y = screenHeight - 0;
			break;
		case 2:
			x = screenWidth - 4;
			anchor = Graphics.BOTTOM | Graphics.RIGHT;
			y = screenHeight - 0;
			break;
		default:
			return;
		}
		Image img;
		switch (kind) {
		case 1:
			img = okIcon;
			break;
		case 2:
			img = cancelIcon;
			break;
		case 3:
			img = nextIcon;
			break;
		case 4:
			img = returnIcon;
			break;
		default:
			return;
		}
		drawImageBox(g, img, x, y, anchor);
	}

	/**
	 * Draws the button background at the anchor, then resolves the background's top-left from the
	 * anchor and centers the icon inside it.
	 */
	public void drawImageBox(Graphics g, Image boxImg, int x, int y, int anchor) {
		g.drawImage(buttonBg, x, y, anchor);
		int width = buttonBg.getWidth();
		int height = buttonBg.getHeight();
		g.drawImage(boxImg, GameUtil.alignX(x, width, anchor) + (width >> 1),
				GameUtil.alignXFont(y, height, anchor, GameScreen.getFont()) + (height >> 1),
				Graphics.VCENTER | Graphics.HCENTER);
	}

	public void drawSystemImage(Graphics g) {
		if (systemImage != null) {
			g.drawImage(systemImage, halfWidth, 12, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Loads the header image only when none is held. After releaseSystemImage, the next call loads
	 * it again.
	 */
	public void loadSystemImage() {
		if (systemImage == null) {
			XdfResourceReader reader = null;
			reader = new XdfResourceReader("/r1", false);
			systemImage = reader.load("system.png").createImage();
		}
	}

	public void releaseSystemImage() {
		systemImage = null;
	}

	private void drawSystemFull(Graphics g) {
		g.drawImage(systemImage, halfWidth, 12, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * In-game screens show the running game behind them; menu screens show the header image.
	 */
	private void drawBackdrop(Graphics g) {
		if (isFromGame) {
			GameCanvas2.getInstance().paintBackground(g);
		} else {
			drawSystemImage(g);
		}
	}

	/**
	 * Paints tileLayerA at the top of hudRect and flipped at its bottom. With a 120 px rect and a
	 * 32 px strip, the lower strip starts at y 68 + 88 = 156.
	 */
	public void drawHudBottom(Graphics g) {
		Rect rect = hudRect();
		int topY = rect.y;
		int bottomY = rect.y + rect.height - tileLayerA.getSize();
		tileLayerA.paintHorizontal(g, 0, topY, screenWidth, true);
		tileLayerA.paintHorizontal(g, 0, bottomY, screenWidth, false);
	}

	// Area between the header and the soft-key buttons
	private Rect hudRect() {
		// Returns null when GameCanvas2.isTampered0() is true.
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return null;
		}
		int startX = 0;
		int startY = 68;
		// Spans from y 68 down to the top of the soft-key background; with screenHeight 208 and a
		// 20 px button it is 120 px tall. It returns null while GameCanvas2.isTampered0().
		int height = screenHeight - startY - buttonBg.getHeight();
		short width = screenWidth;
		return new Rect(startX, startY, width, height);
	}

	/**
	 * Chains finished hint animations back to idle: hintButton goes from 2 to 0 and hintButtonB
	 * from 3 to 1. showHintA and showHintB start animations 2 and 3.
	 */
	public void drawHintButtons(Graphics g, int x, int y1, int y2) {
		if (hintButton.getCursorCol() == 2 && hintButton.isFinished()) {
			hintButton.setAnimation(0);
		}
		if (hintButtonB.getCursorCol() == 3 && hintButtonB.isFinished()) {
			hintButtonB.setAnimation(1);
		}
		hintButton.drawCell(g, x, y1);
		hintButtonB.drawCell(g, x, y2);
		hintButton.advanceCursor();
		hintButtonB.advanceCursor();
	}

	public void showHintA() {
		hintButton.setAnimation(2);
	}

	public void showHintB() {
		hintButtonB.setAnimation(3);
	}

	/**
	 * Leaves 8 px on each side, so a 176 px screen gives 160.
	 */
	public static int textWidth() {
		int size = screenWidth;
		return size - 16;
	}

	public Rect fullRect() {
		return new Rect(0, 48, screenWidth, 64);
	}

	/**
	 * Lays the note out as plain text. drawTextBox, drawFullBox and drawCloudBox draw it.
	 */
	public void setTextNote(String text) {
		int w = textWidth();
		textView = emptyList.createLayout(text, w);
	}

	/**
	 * Box height is the text height plus 14, centered in the space above the soft keys. For a 30
	 * px text on a 208 px screen with a 20 px button, h = 44 and y = (208 - 44 - 20) / 2 = 72.
	 */
	public void drawTextBox(Graphics g, boolean fill) {
		int h = textView.getTotalHeight() + 14;
		int y = (screenHeight - h - (buttonBg.getHeight())) / 2;
		Rect rect = new Rect(0, y, screenWidth, h);
		drawFrame(g, rect.x, rect.y, rect.width, rect.height, fill);
		drawTextLine(g, rect.x, rect.y, rect.width, rect.height);
	}

	public void drawFullBox(Graphics g, boolean fill) {
		Rect rect = fullRect();
		drawFrame(g, rect.x, rect.y, rect.width, rect.height, fill);
		drawTextLine(g, rect.x, rect.y, rect.width, rect.height);
	}

	public void drawCloudBox(Graphics g, boolean fill) {
		Rect rect = new Rect(0, 48, screenWidth, 80);
		drawFrame(g, rect.x, rect.y, rect.width, rect.height, fill);
		// The text is centered in the upper part of the 80 px box, leaving 41 px (4 + 37) at the
		// bottom for the animated arrow.
		drawTextLine(g, rect.x, rect.y, rect.width, rect.height - 4 - 37);
		cloudArrowButton.drawCell(g, rect.x + rect.width / 2, rect.y + rect.height - 4);
		cloudArrowButton.advanceCursor();
	}

	/**
	 * An optional translucent fill, then lines in 0xD7D7B5 at the top and bottom edges and lines
	 * in 0x565648 2 px inside them.
	 */
	public void drawFrame(Graphics g, int x, int y, int width, int height, boolean full) {
		int baseColor = 0xD7D7B5;
		int brightColor = 0x565648;
		if (full) {
			TileMapRenderer.fillRect(g, x, y, width, height,
					ColorUtil.blend(ColorUtil.alphaOf(60), 0));
		}
		int left = x, right = x + width - 1, top = y, bottom = y + height - 1;
		int innerTop = top + 2, innerBottom = bottom - 2;
		g.setColor(baseColor);
		g.drawLine(left, top, right, top);
		g.drawLine(left, bottom, right, bottom);
		g.setColor(brightColor);
		g.drawLine(left, innerTop, right, innerTop);
		g.drawLine(left, innerBottom, right, innerBottom);
	}

	/**
	 * Centers the note vertically with a top anchor: in fullRect (h 64) a 30 px note starts at y
	 * 48 + 17 = 65. It resets textPanel's style, overriding any earlier setTextStyle.
	 */
	public void drawTextLine(Graphics g, int x, int y, int w, int h) {
		Point size = textView.getSize();
		int centerX = x + w / 2;
		int centerY = y + (h - size.y) / 2;
		textPanel.setColor(0xD9D9B7);
		textPanel.setEffectColor(0x393939);
		textPanel.setEffectMode((byte) 0);
		textPanel.draw(g, textView, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Fits menuPanel to hudRect, gives it the layout and starts scrolling from the middle.
	 */
	public void showTowerList(TextLayout layout) {
		Rect rect = hudRect();
		menuPanel.setBounds(rect.x, rect.y, rect.width, rect.height);
		menuPanel.setOwner(layout);
		menuPanel.resetToMiddle();
	}

	/**
	 * Shifts the panel text by dy and restarts from the top once the text leaves the panel, so the
	 * scroll loops.
	 */
	public void scrollTowerList(int dy) {
		menuPanel.shift(dy);
		if (menuPanel.isOutside()) {
			menuPanel.resetToTop();
		}
	}

	public void setTextStyle(int color, int ec, byte mode) {
		textPanel.setColor(color);
		textPanel.setEffectColor(ec);
		textPanel.setEffectMode(mode);
	}

	public void drawTextPanel(Graphics g) {
		drawTextWithPanel(g, textPanel, menuPanel);
	}

	/**
	 * Clips to the panel, draws its owned layout at the panel's current offset and restores the
	 * previous clip. It returns early when GameCanvas2.isTampered0() is true.
	 */
	private void drawTextWithPanel(Graphics g, TextRenderer2 text, Scroller panel) {
		GameCanvas2 aExodo = null;
		if (GameCanvas2.isTampered0()) {
			return;
		}
		Rect rect = panel.getBounds();
		short cx = halfWidth;
		int cy = panel.getOffset();
		GameUtil.pushClip(g);
		g.setClip(rect.x, rect.y, rect.width, rect.height);
		text.draw(g, panel.getOwner(), cx, cy, Graphics.TOP | Graphics.HCENTER);
		GameUtil.popClip(g);
	}

	/**
	 * Picks video 1 or 2 at random with equal odds.
	 */
	private void playIntroSound() {
		if (GameUtil.randomBelow(2) == 0) {
			GameCanvas2.getInstance().startVideo(1, false);
		} else {
			GameCanvas2.getInstance().startVideo(2, false);
		}
	}

	private void noopB() {
	}

	/**
	 * Polled each frame in state 17. The sound prompt opens once GameCanvas2 reports load progress
	 * of 100 or more.
	 */
	private void checkEndReady() {
		if (GameCanvas2.getInstance().getLoadProgress() >= 100) {
			setState((byte) 2);
		}
	}

	/**
	 * The color changes every frame through GameCanvas2's colorCycler.
	 */
	private void drawWait(Graphics g) {
		GameUtil.clearScreen(g);
		g.setColor(GameCanvas2.getInstance().colorCycler.next());
		g.drawString("Подождите...", halfWidth, halfHeight, Graphics.BASELINE | Graphics.HCENTER);
	}

	/**
	 * Drops the scene and switches to the game proper, keeping the header image loaded.
	 */
	public void setShowHint() {
		clearSprites();
		setState((byte) 8);
	}

	public void resetAndMenu() {
		clearSprites();
	}

	private void noopC() {
	}

	private void noopD() {
	}

	/**
	 * Draws a yellow crosshair and two red strings at mid-height: one baseline-anchored at the
	 * left edge and one bottom-anchored at the right edge.
	 */
	private void drawFinal(Graphics g) {
		GameUtil.clearScreen(g);
		GameUtil.drawCrosshair(g, halfWidth, halfHeight, screenWidth, screenHeight, 0xFFFF00);
		String left = "Базовая линия，you";
		String right = "Конец，you";
		g.setColor(0xFF0000);
		g.drawString(left, 0, halfHeight, Graphics.BASELINE | Graphics.LEFT);
		g.drawString(right, screenWidth, halfHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
