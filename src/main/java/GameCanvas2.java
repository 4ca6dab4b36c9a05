/*
 * Runs the in-level side of the game as a numbered screen state machine. setState runs a begin
 * step, and updateState and paintState dispatch each frame to the loading, play, result, pause
 * menu, save stone, story, game-over, stage-end, unlock and fade-out handlers, with the shop
 * handed to ShopScreen. A level is read from a packed file into the player, an optional boss,
 * enemies, nineteen prop groups and markers; its images are loaded over ten of the loading frames
 * and then attached to those actors. Contract objects carry HP, guard and spawn point from one
 * level to the next, while SaveData level records feed the world score, grade and result screen.
 * Boss stages and the two video levels layer phase chains and TurnList move scripts over normal
 * play. A second constructor drives a launch splash that checks and decrypts a bundled resource
 * with SHA-1 and RC4, shows its image for 32 frames and then starts the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas2 extends Canvas implements Runnable {
   /**
    * Starts at 5 from the static initializer. readGameState overwrites it together with
    * knockbackPower, the hit offsets and the three bonus bytes, all of which are shared by every
    * instance.
    */
   public static byte gravity;
   public static byte knockbackPower;
   /**
    * Read from each level file by loadLevelData. cameraX puts a followed actor at screen x
    * mapOffsetX or viewWidth depending on its facing, and cameraY puts it at screen y viewHeight.
    */
   public static short mapOffsetX;
   public static short mapOffsetY;
   /**
    * Always screenWidth minus mapOffsetX, just as viewHeight is screenHeight minus mapOffsetY.
    * Both are recomputed whenever level data is read, so they hold no level's values until the
    * first loadLevelData.
    */
   public static short viewWidth;
   public static short viewHeight;
   public static byte hitOffsetX;
   public static byte hitOffsetY;
   public static byte healthBonus;
   public static byte guardBonus;
   public static byte powerBonus;
   /**
    * Set only by getInstance through the private constructor; objects made by the MIDlet
    * constructor are not stored here.
    */
   private static GameCanvas2 instance;
   public TileMap2 tileMap;
   private TileScroller scroller;
   private Positionable viewport;
   public Fighter player;
   public StageScene boss;
   public TileMapRenderer bossSprite;
   /**
    * Monster actors read from the level file. countTargets takes the level's kill and HP maxima
    * from this list at startLevel, so the list must be filled before that call.
    */
   public Vector enemies;
   /**
    * Holds Creature markers read by readMarkers or added by addMarker and addMapMarker. sumCoins
    * totals the type 4 ones to get the level's coin maximum.
    */
   public Vector effects;
   /**
    * Projectile actors created by addShot; updateObjects advances them only while the player is
    * alive.
    */
   public Vector shots;
   /**
    * readAllProps fills groupD through groupV in alphabetical order from the level file. groupW
    * holds CharacterSprite effects and groupX holds Effect score popups, and neither of these
    * comes from the file.
    */
   public Vector groupD;
   public Vector groupE;
   public Vector groupF;
   public Vector groupG;
   public Vector groupH;
   public Vector groupI;
   public Vector groupJ;
   public Vector groupK;
   public Vector groupL;
   public Vector groupM;
   public Vector groupN;
   public Vector groupO;
   public Vector groupP;
   public Vector groupQ;
   public Vector groupR;
   public Vector groupS;
   public Vector groupT;
   public Vector groupU;
   public Vector groupV;
   public Vector groupW;
   public Vector groupX;
   // Roles of prop groups: walls and doors block, lifts carry, platforms hold, stones are used.
   public Vector blockers;
   public Vector ridingObjects;
   public Vector standingObjects;
   public Vector stageObjects;
   /**
    * Screen shake created on demand by startQuake. It is null until the first quake, which is why
    * updateCamera and stopQuake test it.
    */
   private Oscillator quake;
   /**
    * Story picture for the current world, loaded by enterLevel on non-video levels and drawn
    * behind the loading, story and menu screens; null hides it.
    */
   public Image backgroundImage;
   private TileSheet levelSheet;
   /**
    * Tile grid from the first layer that MapDataReader returns. restartScene reuses it without
    * reloading, and releaseLevel drops it.
    */
   private FrameInfo[][] levelTiles;
   /**
    * First byte of the level file. loadMap picks the tile sheet m<index>.png with it, so levels
    * with the same index use the same sheet image.
    */
   private byte levelBgIndex;
   private Image spriteImageA;
   private SpriteDataReader spriteReaderA;
   private Image spriteImageB;
   private SpriteDataReader spriteReaderB;
   private Image spriteImageC;
   private SpriteDataReader spriteReaderC;
   /**
    * Enemy sprite slots indexed by enemy kind minus one. With six slots, the enemy ids that bytesA
    * lists must lie in 1 to 6.
    */
   private Image[] imagesA;
   private SpriteDataReader[] readersA;
   private byte[] bytesA;
   /**
    * Prop sprite slots indexed by sprite id minus one; the ids in bytesB must lie in 1 to 50.
    */
   private Image[] imagesB;
   private SpriteDataReader[] readersB;
   private byte[] bytesB;
   /**
    * Shot sprite slots. loadShotSprites always asks for id 1, so only index 0 is filled.
    */
   private Image[] imagesC;
   private SpriteDataReader[] readersC;
   private byte[] bytesC;
   /**
    * Marker sprite slots indexed by sprite id minus one. In this class only index 2 is filled, by
    * loadMarkerSprites on boss stages, and only releaseMarkerAssets clears it.
    */
   public static Image[] extraImages;
   public static SpriteDataReader[] extraSprites;
   /**
    * Current screen for updateState and paintState: 1 loading, 2 play, 3 world result, 4 pause
    * menu, 5 shop, 6 save stone, 7 story, 8 game over, 9 stage end, 10 unlock, 11 fade out.
    */
   private byte state;
   public byte worldId;
   public byte levelId;
   /**
    * Values the next level starts from. applyPlayerSprites hands it to the player and startLevel
    * reads its checkpoint, so setContract must run before a level is entered.
    */
   private Contract currentContract;
   /**
    * Loading percentage. updateLoading adds 5 per frame and does work at each multiple of 10, then
    * holds at 100 until a key press starts the level.
    */
   private byte loadProgress;
   /**
    * Index of the type 16 prop used as the current save point. startLevel takes it from the
    * contract, and clearCheckpoint resets it to 0.
    */
   private byte checkpointIndex;
   /**
    * Copy kept by setLevelRecord; continueFromCheckpoint starts a new contract from it and
    * refreshes only maxHp.
    */
   private Contract bonusContract;
   /**
    * Index of the type 14 exit prop being used. Any value above 0 makes isExiting true until
    * startLevel resets it.
    */
   private byte exitIndex;
   private TileMapRenderer uiFrame;
   private TileMapRenderer hpFull;
   private TileMapRenderer hpEmpty;
   private TileMapRenderer hpGain;
   private TileMapRenderer hpLoss;
   private TileMapRenderer hpFlash;
   private TileMapRenderer spBar;
   private TileSheet spDigits;
   private TileMapRenderer maxHpIcon;
   private TileSheet scoreDigitSheet;
   private TileMapRenderer comboDigits;
   private TileMapRenderer gradeUnderline;
   // The combo's own underline animation, on the same art as gradeUnderline.
   private TileMapRenderer comboUnderline;
   private TileMapRenderer gradeSprite;
   private TileSheet iconSheet;
   private TileMapRenderer bloodPanel;
   private Image menuArrow;
   private Image buyImage;
   private TileMapRenderer bossIcon;
   private TileMapRenderer bossUi;
   /**
    * 1 shows the guard digit still; 2 and 3 roll from the previous to the current guard value, and
    * updateSpMode returns to 1 when the roll finishes.
    */
   private byte spMode;
   private Mover2 spAnim;
   private byte hpMode;
   /**
    * Eight-step palette built by initFlash. paintFlash uses it for the four edge bands, which
    * assumes initFlash has run.
    */
   private GradientPalette flashPaletteGradient;
   private byte flashStep;
   /**
    * 0 means no flash. startFlash sets 1 and paintFlash counts up once per paint until flashStep,
    * so a flash lasts seven painted frames.
    */
   private short flashTimer;
   private byte maxHpMode;
   /**
    * 1 draws the money digits still; 2 rolls the changed digits one at a time from index 0 upward.
    */
   private byte scoreMode;
   private byte scoreDigitIndex;
   /**
    * Digits of getPrevMoney and getMoney as set by startScoreRoll and resetScoreDigits; index 0 is
    * drawn rightmost.
    */
   private byte[] oldScoreDigits;
   private byte[] scoreDigits;
   /**
    * One entry per score digit, true where the new digit differs from the old one.
    * nextChangedDigit walks it to choose the next digit to roll.
    */
   private boolean[] hudFlags;
   /**
    * One slide animation per score digit, so each digit keeps its own offset between rolls.
    */
   private Mover2[] digitAnims;
   /**
    * 1 shows queued combo numbers as they arrive, 2 holds the last one briefly, and 3 plays the
    * underline before going back to 1.
    */
   private byte comboMode;
   private int comboValue;
   private byte comboTimer;
   private BarAnimation titleBar;
   /**
    * Label ids handed to drawMenuList. selectMenuItem acts on the selected position 0 to 4, not on
    * these values.
    */
   public static final byte[] menuItems = new byte[]{8, 3, 4, 5, 9};
   private ListCursor menuSelector;
   /**
    * Layout for the final grade screen, set in the private constructor. The ending paint methods
    * read them as x,y pairs from cutsceneX1 onward, with cutsceneX11 on its own as the prompt's y.
    */
   private static short cutsceneX1;
   private static short cutsceneX2;
   private static short cutsceneX3;
   private static short cutsceneX4;
   private static short cutsceneX5;
   private static short cutsceneX6;
   private static short cutsceneX7;
   private static short cutsceneX8;
   private static short cutsceneX9;
   private static short cutsceneX10;
   private static short cutsceneX11;
   private byte endingStep;
   /**
    * Per-world scores for the ending. setEndingStep writes indices 0 to 3 directly, so
    * getWorldCount must be at least 4.
    */
   private short[] cutsceneScores;
   private byte[] cutsceneGrades;
   /**
    * Integer mean of cutsceneScores, which gradeOf turns into the final grade.
    */
   private short cutsceneAvg;
   private byte cutsceneGrade;
   /**
    * Boss-stage fade amount from 0 to 100, raised by 10 per frame in phase 8 and passed to
    * fillOverlay.
    */
   private byte fadeLevel;
   /**
    * Boss-stage phase: 1 walk-in script, 2 dialog, 3 chair animation, 4 play with the boss HUD, 5
    * ending grades, 6 camera on the boss while a map marker settles, 7 play without bars, 8 white
    * fade.
    */
   private byte bossPhase;
   /**
    * Layout for the world result screen, set in the private constructor and read as x,y pairs from
    * scoreX1 onward; scoreX11 is the prompt's y.
    */
   private static short scoreX1;
   private static short scoreX2;
   private static short scoreX3;
   private static short scoreX4;
   private static short scoreX5;
   private static short scoreX6;
   private static short scoreX7;
   private static short scoreX8;
   private static short scoreX9;
   private static short scoreX10;
   private static short scoreX11;
   /**
    * Row labels for the world result screen, in the same order as the score, hit and kill
    * counters, which are drawn 32 pixels apart.
    */
   private static final String[] cutsceneLabels = new String[]{"Очки", "Кол-во попыток", "Кол-во убитых"};
   /**
    * Indexed by the value gradeOf returns: 0 'A', 1 'S', 2 'B', 3 'C'.
    */
   private static final char[] gradeChars = new char[]{'A', 'S', 'B', 'C'};
   /**
    * Reveal step of the world result screen, 1 to 6; each step adds one more element to
    * paintResult.
    */
   private byte resultStep;
   /**
    * Counters shown on the result screen; updateResult raises them by 1 per frame toward the world
    * totals.
    */
   private int killCount;
   private int hitCount;
   private int scoreCount;
   private byte resultGrade;
   /**
    * Level maxima captured by countTargets at startLevel: the enemy count, the summed enemy max HP
    * and the summed coin markers. saveLevelRecord stores them as the record's maxima.
    */
   private int enemyCount;
   private int enemyHp;
   private int coinTotal;
   /**
    * World-wide sums from computeWorldScore; the three max totals are forced to at least 1 there.
    */
   private int totalKills;
   private int totalHits;
   private int totalScore;
   private int totalMaxKills;
   private int totalMaxHits;
   private int totalMaxScore;
   /**
    * Mean of the three world percentages. finishWorld stores it, and the result screen grades it.
    */
   private short scoreFinal;
   /**
    * Save-stone sub-state: 1 question, 2 failure note, 3 contract screen, 4 waiting for the
    * network reply.
    */
   private byte saveMode;
   /**
    * Stage-end sub-state with the same numbering: 1 question, 2 failure note, 3 contract screen, 4
    * waiting.
    */
   private byte stageEndMode;
   /**
    * 1 slides the blood panel down; 2 and 3 play its following animations.
    */
   private byte panelMode;
   /**
    * Set by beginGameOver each time the game-over screen opens.
    */
   private static short gameOverTitleY;
   private static short gameOverTextY;
   /**
    * 1 player control, 2 scripted moves from turnList, 3 dialog. previousActionMode holds the mode
    * that restoreActionMode returns to.
    */
   private byte actionMode;
   private byte previousActionMode;
   /**
    * Dialog ids read by readGameState, parallel to menuModel's entries, so that findDialogIndex
    * can turn an id into an entry index.
    */
   private static byte[] dialogIds;
   /**
    * Dialog pages built by readGameState. showDialog opens an entry and updateDialog pages through
    * it.
    */
   private static MenuModel menuModel;
   /**
    * Current move script. null means no script, which updateAction treats as already finished.
    */
   private TurnList turnList;
   /**
    * Height in pixels of the black bars drawn at the top and bottom; 0 hides them.
    */
   private byte letterbox;
   /**
    * 1 choice, 2 waiting for the revival purchase, 3 purchase done, 4 failure note, 5 abandon
    * prompt.
    */
   private byte gameOverMode;
   private byte unlockMode;
   /**
    * On video levels, true lets the back key quit and shows the soft keys. false makes enterLevel
    * start a ScriptTask thread instead of choosing the next screen itself.
    */
   private boolean videoMode;
   /**
    * Colours that colorCycler steps through for the label on video levels.
    */
   private static final int[] titleColors = new int[]{16772737, 13804378, 12025667, 9725234, 7162403};
   public Oscillator2 colorCycler;
   /**
    * Built once by beginFadeOut and restarted on each later fade.
    */
   private TiledRect fadeSequencer;
   /**
    * Twenty strings. loadAssets fills them with decimal renderings of the first twenty ints of the
    * decrypted data, and paint decodes one per call before launch.
    */
   private static String[] encodedStrings = new String[20];
   /**
    * Raw packed resource. The static initializer reads it, loadAssets replaces it with its
    * decrypted form and then drops it.
    */
   private static byte[] data = new byte[3409];
   /**
    * How many encodedStrings entries paint has decoded so far; it stops at 20.
    */
   private int paintCount = 0;
   /**
    * Minimum milliseconds per splash frame; each counted frame adds this amount to elapsed.
    */
   private int frameLimit;
   /**
    * Splash length in elapsed units: 2048 / 64 gives 32 frames.
    */
   private long totalTime;
   /**
    * Splash time counted in frameLimit steps rather than from the clock. The isTampered checks
    * subtract it, so it must hold run's final value when they are called.
    */
   private static long elapsed;
   /**
    * Owner passed to the MIDlet constructor; getCurrentDisplayable, loadAssets and initializeApp
    * all need it set.
    */
   private static MIDlet midlet;
   /**
    * Image decoded from the resource and shown centred while launchState is 0.
    */
   private Image splashImage;
   /**
    * Expected first byte of the packed resource; decryptData rejects any other value.
    */
   private byte dataVersion = 2;
   /**
    * RC4 state table. initRc4 sets it together with the two indices rcI and rcJ, and rc4Process
    * advances them.
    */
   private final byte[] rcSubstitution = new byte[256];
   private int rcI;
   private int rcJ;
   /**
    * SHA-1 chaining values, followed by the bit count, buffered byte count and block buffers.
    * initSha must run before each new hash.
    */
   private int shaH0;
   private int shaH1;
   private int shaH2;
   private int shaH3;
   private int shaH4;
   private long shaCount;
   private int shaPending;
   private byte[] shaBuffer;
   private int[] shaWords;
   /**
    * 0 during the splash and 1 after run finishes. Several static helpers return null or 0 until
    * it reaches 1.
    */
   private static int launchState;
   /**
    * Reference values for the isTampered methods, which compare checkKey1, checkKey10 and
    * checkKey18 with hashes of decoded strings.
    */
   private static int checkKey0 = 19526;
   private static long checkKey1 = 285017570;
   private static int checkKey2 = -1867857405;
   private static long checkKey3 = 19526;
   private static int checkKey4 = 19526;
   private static long checkKey5 = -1484669029;
   private static int checkKey6 = -1757983097;
   private static long checkKey7 = -598366446;
   private static int checkKey8 = -118880052;
   private static long checkKey9 = 987902690;
   private static int checkKey10 = 2094005527;
   private static long checkKey11 = 987902690;
   private static int checkKey12 = -270746416;
   private static long checkKey13 = 466586879;
   private static int checkKey14 = -336003919;
   private static long checkKey15 = 987902690;
   private static int checkKey16 = -1938690742;
   private static long checkKey17 = -1484669029;
   private static int checkKey18 = -1814324598;
   private static long checkKey19 = 19546;

   // Loads the packed splash resource before anything else runs.
   static {
      // A failed read here is swallowed. loadAssets ends the MIDlet later when the data cannot be
      // decrypted.
      launchState = 0;
      gravity = 5;
      knockbackPower = 2;
      extraImages = new Image[3];
      extraSprites = new SpriteDataReader[3];
      Object placeholder = null;
      byte[] buffer = new byte[3409];

      try {
         InputStream in = "".getClass().getResourceAsStream("/_bb");
         in.read(data);
         in.close();
      } catch (Exception e) {
      }

   }

   /**
    * Creates the shared object on the first call and returns the same one afterwards.
    */
   public static GameCanvas2 getInstance() {
      if (instance == null) {
         instance = new GameCanvas2();
      }

      return instance;
   }

   /**
    * Sets up 16x16 tiles and a full-screen viewport. Actor.map is static, so every actor
    * shares this map and a second instance would take it over.
    */
   private GameCanvas2() {
      // Every actor list is created empty here, and this class later only clears these lists, so
      // references held by other code keep pointing at the live lists.
      this.enemies = new Vector();
      this.effects = new Vector();
      this.shots = new Vector();
      this.groupD = new Vector();
      this.groupE = new Vector();
      this.groupF = new Vector();
      this.groupG = new Vector();
      this.groupH = new Vector();
      this.groupI = new Vector();
      this.groupJ = new Vector();
      this.groupK = new Vector();
      this.groupL = new Vector();
      this.groupM = new Vector();
      this.groupN = new Vector();
      this.groupO = new Vector();
      this.groupP = new Vector();
      this.groupQ = new Vector();
      this.groupR = new Vector();
      this.groupS = new Vector();
      this.groupT = new Vector();
      this.groupU = new Vector();
      this.groupV = new Vector();
      this.groupW = new Vector();
      this.groupX = new Vector();
      // These are aliases, not copies: blockers is the groupD Vector itself, so clearing or
      // filling groupD changes blockers too. The same holds for ridingObjects, standingObjects and
      // stageObjects with groupE, groupF and groupN.
      this.blockers = this.groupD;
      this.ridingObjects = this.groupE;
      this.standingObjects = this.groupF;
      this.stageObjects = this.groupN;
      // The slot counts fix the largest usable sprite id for each family: 6 for enemies, 50 for
      // props and 2 for shots.
      this.imagesA = new Image[6];
      this.readersA = new SpriteDataReader[6];
      this.imagesB = new Image[50];
      this.readersB = new SpriteDataReader[50];
      this.imagesC = new Image[2];
      this.readersC = new SpriteDataReader[2];
      this.bonusContract = new Contract();
      this.colorCycler = new Oscillator2(titleColors);
      this.scroller = new TileScroller(GameScreen.screenWidth, GameScreen.screenHeight, 16, 16);
      this.viewport = new Positionable(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      this.tileMap = new TileMap2(16, 16);
      this.tileMap.setViewport(this.viewport);
      this.tileMap.setScroller(this.scroller);
      // readPlayer replaces this Fighter each time level data is read.
      this.player = new Fighter();
      Actor.map = this.tileMap;
      // The static layout coordinates are assigned only here, so they stay 0 until getInstance has
      // built the object.
      scoreX1 = 32;
      scoreX2 = 48;
      scoreX3 = 102;
      scoreX4 = 53;
      scoreX5 = 144;
      scoreX6 = 53;
      scoreX7 = 137;
      scoreX8 = 162;
      scoreX9 = 137;
      scoreX10 = 163;
      scoreX11 = 179;
      cutsceneX1 = 46;
      cutsceneX2 = 50;
      cutsceneX3 = 66;
      cutsceneX4 = 48;
      cutsceneX5 = 127;
      cutsceneX6 = 48;
      cutsceneX7 = 136;
      cutsceneX8 = 183;
      cutsceneX9 = 136;
      cutsceneX10 = 187;
      cutsceneX11 = 177;
   }

   /**
    * Reads global tuning values and the dialog table from one stream in a fixed order: seven
    * bytes, then a count n and n entries, each an id byte, an option count m and m UTF strings.
    * menuModel is rebuilt on each call, so a second call replaces every dialog entry. Any error,
    * checked or not, is rethrown unchanged.
    */
   public static void readGameState(DataInputStream in) {
      try {
         gravity = in.readByte();
         knockbackPower = in.readByte();
         hitOffsetX = in.readByte();
         hitOffsetY = in.readByte();
         healthBonus = in.readByte();
         guardBonus = in.readByte();
         powerBonus = in.readByte();
         int n = in.readByte();
         dialogIds = new byte[n];
         menuModel = new MenuModel();
         menuModel.setup(GameCanvas.getInstance().spriteListC, GameScreen.screenWidth - 16, 52);

         for(int i = 0; i < n; ++i) {
            dialogIds[i] = in.readByte();
            int m = in.readByte();
            String[] options = new String[m];

            for(int j = 0; j < m; ++j) {
               options[j] = in.readUTF();
            }

            menuModel.addEntry(options);
         }

      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Runs the begin step for the new state and stores the state afterwards, so code inside a begin
    * step still reads the previous state. States 2 and any unlisted value have no begin step.
    */
   public void setState(byte newState) {
      switch(newState) {
      case 1:
         this.beginLoading();
         break;
      case 3:
         this.beginResult();
         break;
      case 4:
         this.beginMenu();
         break;
      case 5:
         ShopScreen.getInstance().enterShop();
         break;
      case 6:
         this.beginSaveStone();
         break;
      case 7:
         this.beginStory();
         break;
      case 8:
         this.beginGameOver();
         break;
      case 9:
         this.beginStageEnd();
         break;
      case 10:
         this.beginUnlock();
         break;
      case 11:
         this.beginFadeOut();
      }

      this.state = newState;
   }

   public byte getState() {
      return this.state;
   }

   /**
    * Advances the current screen state; 5 delegates to ShopScreen, and an unknown state does
    * nothing.
    */
   public void updateState() {
      switch(this.state) {
      case 1:
         this.updateLoading();
         break;
      case 2:
         this.updatePlaying();
         break;
      case 3:
         this.updateResult();
         break;
      case 4:
         this.updateMenu();
         break;
      case 5:
         ShopScreen.getInstance().updateShop();
         break;
      case 6:
         this.updateSaveStone();
         break;
      case 7:
         this.updateStory();
         break;
      case 8:
         this.updateGameOver();
         break;
      case 9:
         this.updateStageEnd();
         break;
      case 10:
         this.updateUnlock();
         break;
      case 11:
         this.updateFadeOut();
      }

   }

   /**
    * Draws the current state and must use the same numbering as updateState and setState.
    */
   public void paintState(Graphics g) {
      switch(this.state) {
      case 1:
         this.paintLoading(g);
         break;
      case 2:
         this.paintPlaying(g);
         break;
      case 3:
         this.paintResult(g);
         break;
      case 4:
         this.paintMenu(g);
         break;
      case 5:
         ShopScreen.getInstance().drawShop(g);
         break;
      case 6:
         this.paintSaveStone(g);
         break;
      case 7:
         this.paintStory(g);
         break;
      case 8:
         this.paintGameOver(g);
         break;
      case 9:
         this.paintStageEnd(g);
         break;
      case 10:
         this.paintUnlock(g);
         break;
      case 11:
         this.paintFadeOut(g);
      }

   }

   /**
    * World ids are 1-based here: world 1 reads worldNames[0].
    */
   public static String getLevelName(int worldId) {
      return GameText.worldNames[worldId - 1];
   }

   /**
    * Both ids are 1-based; world 2 level 4 reads levelNames[1][3].
    */
   public static String getLevelNameAt(int worldId, int levelId) {
      return GameText.levelNames[worldId - 1][levelId - 1];
   }

   /**
    * levelTable maps a flat level index to a {world, level} pair; this method resolves that pair
    * to its display name.
    */
   public static String getLevelTitle(int index) {
      return getLevelNameAt(GameText.levelTable[index][0], GameText.levelTable[index][1]);
   }

   public static byte getWorldIdOf(int index) {
      return GameText.levelTable[index][0];
   }

   public static byte getLevelIdOf(int index) {
      return GameText.levelTable[index][1];
   }

   /**
    * Linear scan of levelTable for the pair, returning -1 when it is absent. The returned index is
    * the key that SaveData uses for level records.
    */
   public static int findLevelIndex(int worldId, int levelId) {
      int count = GameText.levelTable.length;

      for(int i = 0; i < count; ++i) {
         if (worldId == getWorldIdOf(i) && levelId == getLevelIdOf(i)) {
            return i;
         }
      }

      return -1;
   }

   public static int getLastLevelIndex() {
      return GameText.levelTable.length - 1;
   }

   public static int getMaxWorldIndex() {
      return GameText.worldNames.length - 1;
   }

   public static int getWorldCount() {
      return GameText.worldNames.length;
   }

   /**
    * Number of levels listed for a 1-based world id.
    */
   public static int getLevelCount(int worldId) {
      return GameText.levelNames[worldId - 1].length;
   }

   public boolean isCurrentLevel(byte w, byte l) {
      return this.worldId == w && this.levelId == l;
   }

   /**
    * Levels 4-1 and 4-2 are boss levels. 4-2 is also a video level, so it takes the video branches
    * as well.
    */
   public boolean isBossLevel(byte w, byte l) {
      if (w == 4 && l == 1) {
         return true;
      } else {
         return w == 4 && l == 2;
      }
   }

   public boolean isBossStage() {
      return this.isBossLevel(this.worldId, this.levelId);
   }

   /**
    * Re-entering the current level restarts it in place and keeps its loaded images. Otherwise
    * everything is released first, and the next screen depends on the level: level 1 opens the
    * world story, index 1 of levelTable opens the unlock screen until the first group is open, and
    * the rest go straight to loading. Callers set the contract before calling.
    */
   public void enterLevel(byte newWorld, byte newLevel) {
      if (this.worldId == newWorld && this.levelId == newLevel) {
         this.restartScene();
      } else {
         this.releaseLevel();
         this.worldId = newWorld;
         this.levelId = newLevel;
         // On a video level without videoMode, a ScriptTask thread takes over, and this method
         // returns without changing state.
         if (this.isBonusWorld()) {
            if (!this.videoMode) {
               ScriptTask task = new ScriptTask(this);
               (new Thread(task)).start();
               return;
            }

            GameCanvas.getInstance().setShowHint();
         } else {
            // Non-video levels load the world's story picture from archive /r3, for example
            // story2.png for world 2.
            XdfResourceReader reader = new XdfResourceReader("/r3", false);
            MediaResource rc = reader.get("story" + this.worldId + ".png");
            this.backgroundImage = rc.createImage();
         }

         if (this.levelId == 1) {
            this.setState((byte)7);
         } else if (this.getLevelOrdinal() == 1 && !SaveData.getInstance().isFirstGroupOpen()) {
            this.setState((byte)10);
         } else {
            this.setState((byte)1);
         }
      }

   }

   /**
    * Restarts the current level without reloading images. The actor lists are cleared, the level
    * file is read again to rebuild the actors, and the images still held from the first load are
    * reattached. The map tiles and HUD art are reused, so this works only while a level is loaded.
    */
   private void restartScene() {
      this.releasePlayerAssets(false, true);
      this.releaseBossAssets(false, true);
      this.releaseEnemyAssets(false, true);
      this.releasePropAssets(false, true);
      this.releaseShotAssets(false, true);
      this.releaseMarkerAssets(false, true);
      this.releaseSpriteEffects(false, true);
      GameCanvas.getInstance().hookX();
      this.loadLevelData();
      this.applyMap();
      this.applyPlayerSprites();
      if (this.isBossStage()) {
         this.applyBossSprites();
      }

      this.applyEnemySprites();
      this.applyAllPropSprites();
      this.applyMarkerSprites();
      this.startLevel();
   }

   /**
    * Saves the finished level's record, then builds the next contract from the exit prop: HP and
    * guard carry over, the counters reset and the spawn comes from the exit. An exit into the same
    * world enters the target level. An exit into another world closes this world and shows the
    * result screen instead.
    */
   private void finishLevel() {
      this.saveLevelRecord();
      SpriteActor exit = this.getExit();
      byte w = exit.getTargetWorld();
      byte l = exit.getTargetLevel();
      Contract next = new Contract();
      next.maxHp = SaveData.getInstance().playerData;
      next.hp = this.player.getValue();
      next.sp = this.player.getGuard();
      next.kills = 0;
      next.hits = 0;
      next.score = 0;
      next.spawnX = exit.getSpawnX();
      next.spawnY = exit.getSpawnY();
      next.spawnDirection = exit.getSpawnDirection();
      next.checkpoint = 0;
      this.setContract(next);
      if (this.worldId == w) {
         this.enterLevel(w, l);
      } else {
         this.finishWorld();
         this.setState((byte)3);
      }

   }

   public void startLevel() {
      // Counting happens before any play, so the maxima reflect the full starting set of enemies
      // and coin markers.
      this.countTargets();
      this.initSpAnim();
      this.initHpMode();
      this.initMaxHpMode();
      this.initScoreDigits();
      this.comboMode = 1;
      this.stopFlash();
      this.initTitleBar();
      GameCanvas.getInstance().stopMusic();
      // On 4-2, a video level, the boss skips its walk-in. Phase 4 starts at once, with the map
      // bounded to tiles 4 to 23 across and 0 to 16 down.
      if (this.isBossStage()) {
         if (this.isBonusWorld()) {
            this.setBossPhase((byte)4);
            this.setTileBounds(4, 0, 23, 16);
            this.boss.applyDamageRate();
            this.bossUi.setAnimation(2);
         } else {
            this.showBossUi();
            this.setBossPhase((byte)1);
         }
      }

      this.turnList = null;
      this.letterbox = 0;
      // The checkpoint index comes from the contract, so a restart from a saved stone activates
      // that stone again.
      this.checkpointIndex = this.currentContract.checkpoint;
      SpriteActor checkpoint = this.getCheckpoint();
      if (checkpoint != null) {
         checkpoint.activate();
      }

      this.exitIndex = 0;
      this.stopQuake();
      // The camera jumps to the player before the first scroll update, so the level does not open
      // with a pan.
      this.centerOnActor(this.player);
      this.tileMap.updateScroll();
      this.tileMap.refresh();
      if (!this.isBonusWorld()) {
         GameCanvas.getInstance().playSound(GameCanvas.soundLevelStart, 1);
      }

      // Scripted mode 2 with the previous mode set to 1. The videos run their scripts and boss 4-1
      // its walk-in. With no script, updateAction hands control to the player on the first frame.
      this.setState((byte)2);
      this.previousActionMode = 1;
      this.actionMode = 2;
      // Level 2-4 runs the jump script and 4-2 the attack script; on 4-1 the boss intro walks the
      // player to the centre of tile (8, 13).
      if (this.isCurrentLevel((byte)2, (byte)4)) {
         this.buildJumpScript();
      } else if (this.isCurrentLevel((byte)4, (byte)2)) {
         this.buildAttackScript();
      } else if (this.isBossStage()) {
         Point p = this.tileCenter(8, 13);
         this.startBossIntro(p.x, p.y, Fighter.dashSpeed);
      }
   }

   /**
    * Places the player on tile (tx, ty) and sets its vertical direction from the given byte.
    */
   public void setPlayerStart(int tx, int ty, byte direction) {
      this.player.snapToTile(tx, ty);
      this.player.setDirectionY(direction);
   }

   public void setContract(Contract level) {
      this.currentContract = level;
   }

   /**
    * Reads m<world>_<level>.gdf from /r5 in a fixed order: background index byte, two map-offset
    * shorts, then player, boss, enemy ids, enemies, prop ids, the nineteen prop groups and the
    * markers. Each reader starts where the previous one stopped, so reordering one breaks all
    * later ones. IOExceptions, including those the helper readers rethrow, are printed, and
    * loading continues with whatever was read.
    */
   private void loadLevelData() {
      try {
         XdfResourceReader reader = new XdfResourceReader("/r5", true);
         MediaResource rc = reader.get(this.levelFileName(this.worldId, this.levelId));
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(rc.getData()));
         this.levelBgIndex = in.readByte();
         mapOffsetX = in.readShort();
         mapOffsetY = in.readShort();
         // Example: with mapOffsetX 80 on a 240-pixel-wide screen, viewWidth is 160.
         viewWidth = (short)(GameScreen.screenWidth - mapOffsetX);
         viewHeight = (short)(GameScreen.screenHeight - mapOffsetY);
         this.readPlayer(in);
         this.readBoss(in);
         this.readEnemyIds(in);
         this.readEnemies(in);
         this.readPropIds(in);
         this.readAllProps(in);
         this.readMarkers(in);
         in.close();
         rc = null;
      } catch (IOException e) {
         GameUtil.printError(e);
      }

   }

   /**
    * Builds keys such as "2_4" for world 2 level 4.
    */
   public static String levelKey(byte worldId, byte levelId) {
      StringBuffer buf = new StringBuffer();
      buf.append(worldId);
      buf.append('_');
      buf.append(levelId);
      return buf.toString();
   }

   /**
    * For world 2 level 4 this gives m2_4.gdf.
    */
   private String levelFileName(byte worldId, byte levelId) {
      String key = levelKey(worldId, levelId);
      StringBuffer buf = new StringBuffer();
      buf.append('m');
      buf.append(key);
      buf.append(".gdf");
      return buf.toString();
   }

   /**
    * Video levels reuse level 1's map, so world 4 level 2 loads m4_1.map while its actors come
    * from m4_2.gdf.
    */
   private String mapFileName(byte worldId, byte levelId) {
      StringBuffer buf = new StringBuffer();
      buf.append('m');
      String key;
      if (this.isVideoLevel(worldId, levelId)) {
         key = levelKey(worldId, (byte)1);
      } else {
         key = levelKey(worldId, levelId);
      }

      buf.append(key);
      buf.append(".map");
      return buf.toString();
   }

   /**
    * Resets the percentage; the stepped work happens later in updateLoading.
    */
   private void beginLoading() {
      this.loadProgress = 0;
      GameCanvas.getInstance().startLevel();
   }

   /**
    * Spreads loading over frames. Work runs only when the percentage is a multiple of 10, and the
    * frames in between let the progress bar repaint. Starting from 0, that makes ten work steps
    * over twenty frames before 100 is reached. Step 40 does nothing outside boss stages.
    */
   private void updateLoading() {
      if (this.loadProgress == 100) {
         if (GameScreen.anyKeyPressed()) {
            this.startLevel();
         }

      } else {
         switch(this.loadProgress) {
         case 0:
            this.loadHud();
            break;
         case 10:
            this.loadLevelData();
            break;
         case 20:
            this.loadMap(true, true);
            this.applyMap();
            break;
         case 30:
            this.loadPlayerSprites();
            this.applyPlayerSprites();
            break;
         case 40:
            if (this.isBossStage()) {
               this.loadBossSprites();
               this.applyBossSprites();
            }
            break;
         case 50:
            this.loadEnemySprites();
            this.applyEnemySprites();
            break;
         case 60:
            this.loadPropSprites();
            this.applyAllPropSprites();
            break;
         case 70:
            this.loadShotSprites();
            break;
         case 80:
            this.loadMarkerSprites();
            this.applyMarkerSprites();
            break;
         case 90:
            this.loadSpriteEffects();
         }

         // Adding 5 after the switch means each multiple of 10 is seen exactly once.
         this.loadProgress += 5;
      }
   }

   /**
    * Video levels show the system image instead of the story background.
    */
   private void paintLoading(Graphics g) {
      GameUtil.clearScreen(g);
      if (this.isBonusWorld()) {
         GameCanvas.getInstance().drawSystemImage(g);
      } else {
         this.paintBackground(g);
      }

      GameCanvas.getInstance().drawParticles(g);
      GameCanvas.getInstance().drawProgress(g, this.loadProgress);
      GameCanvas.getInstance().drawProgressText(g, this.loadProgress);
   }

   /**
    * Remembers which stone was touched and opens the save question.
    */
   public void openSaveStone(byte index) {
      this.checkpointIndex = index;
      this.setState((byte)6);
   }

   public byte getCheckpointIndex() {
      return this.checkpointIndex;
   }

   /**
    * Save points are type 16 props, found in groupN; returns null when no such prop carries the
    * current index.
    */
   public SpriteActor getCheckpoint() {
      return this.findProp((byte)16, this.checkpointIndex);
   }

   public void setLevelRecord(Contract contract) {
      this.bonusContract.copyFrom(contract);
   }

   /**
    * Runs the whole level transition at once, from inside whatever update called it. isExiting
    * then stops the rest of that frame's updates.
    */
   public void exitLevel(byte index) {
      this.exitIndex = index;
      this.finishLevel();
   }

   public SpriteActor getExit() {
      return this.findProp((byte)14, this.exitIndex);
   }

   /**
    * True when the exit leads into a boss level (4-1 or 4-2). This changes the stage-end prompt
    * and what the back key does there.
    */
   public boolean isStageComplete() {
      SpriteActor puppet = this.getExit();
      byte w = puppet.getTargetWorld();
      byte l = puppet.getTargetLevel();
      return this.isBossLevel(w, l);
   }

   public void enterSelectedLevel() {
      SpriteActor puppet = this.getExit();
      byte w = puppet.getTargetWorld();
      byte l = puppet.getTargetLevel();
      this.enterLevel(w, l);
   }

   /**
    * Drops every level-owned image and actor, clears the HUD and requests garbage collection.
    * Zeroing worldId and levelId means a following enterLevel never takes its restart branch, even
    * for the same level.
    */
   private void releaseLevel() {
      this.backgroundImage = null;
      this.levelSheet = null;
      this.levelTiles = null;
      this.releasePlayerAssets(true, true);
      this.releaseBossAssets(true, true);
      this.releaseEnemyAssets(true, true);
      this.releasePropAssets(true, true);
      this.releaseShotAssets(true, true);
      this.releaseMarkerAssets(true, true);
      this.releaseSpriteEffects(true, true);
      this.releaseHud();
      GameCanvas.getInstance().hookX();
      System.gc();
      this.worldId = 0;
      this.levelId = 0;
   }

   /**
    * Loads the HUD art from /r12 in one request. The rcs indices follow the name list pairwise, so
    * adding a file shifts every later index.
    */
   private void loadHud() {
      XdfResourceReader reader = new XdfResourceReader("/r12", false);
      Image image = null;
      SpriteDataReader reader2 = null;
      MediaResource[] rcs = reader.getAll(new String[]{"uiFrame.png", "uiFrame.sprite", "uiHp.png", "uiHp.sprite", "uiSp.png", "uiSp.sprite", "uiSpNums.png", "uiMaxHp.png", "uiMaxHp.sprite", "uiScoreNums.png", "score.png", "combo.png", "combo.sprite", "underline.png", "underline.sprite", "grade.png", "grade.sprite", "ico.png", "blood.png", "blood.sprite", "menuArrow.png", "buy.png"});
      image = rcs[0].createImage();
      reader2 = new SpriteDataReader(rcs[1]);
      this.uiFrame = new TileMapRenderer(image, reader2);
      image = rcs[2].createImage();
      reader2 = new SpriteDataReader(rcs[3]);
      // hpFull to hpFlash share one image and reader but keep separate animation state, which lets
      // each HP unit style animate on its own.
      this.hpFull = new TileMapRenderer(image, reader2);
      this.hpEmpty = new TileMapRenderer(image, reader2);
      this.hpGain = new TileMapRenderer(image, reader2);
      this.hpLoss = new TileMapRenderer(image, reader2);
      this.hpFlash = new TileMapRenderer(image, reader2);
      image = rcs[4].createImage();
      reader2 = new SpriteDataReader(rcs[5]);
      this.spBar = new TileMapRenderer(image, reader2);
      // Sheets made with fromGridSize split one image into equal cells; the cell numbers are then
      // guard values for spDigits and digit values for scoreDigitSheet.
      this.spDigits = TileSheet.fromGridSize(rcs[6].createImage(), 1, 4);
      image = rcs[7].createImage();
      reader2 = new SpriteDataReader(rcs[8]);
      this.maxHpIcon = new TileMapRenderer(image, reader2);
      this.scoreDigitSheet = TileSheet.fromGridSize(rcs[9].createImage(), 1, 10);
      Effect.setImage(rcs[10].createImage());
      image = rcs[11].createImage();
      reader2 = new SpriteDataReader(rcs[12]);
      this.comboDigits = new TileMapRenderer(image, reader2);
      image = rcs[13].createImage();
      reader2 = new SpriteDataReader(rcs[14]);
      this.gradeUnderline = new TileMapRenderer(image, reader2);
      this.comboUnderline = new TileMapRenderer(image, reader2);
      image = rcs[15].createImage();
      reader2 = new SpriteDataReader(rcs[16]);
      this.gradeSprite = new TileMapRenderer(image, reader2);
      this.iconSheet = TileSheet.fromGridSize(rcs[17].createImage(), 1, 3);
      image = rcs[18].createImage();
      reader2 = new SpriteDataReader(rcs[19]);
      this.bloodPanel = new TileMapRenderer(image, reader2);
      this.menuArrow = rcs[20].createImage();
      this.buyImage = rcs[21].createImage();
      // Boss icon and boss bar are loaded only for boss stages. Elsewhere bossIcon and bossUi stay
      // null.
      if (this.isBossStage()) {
         rcs = reader.getAll(new String[]{"bossIcon.png", "bossIcon.sprite", "bossUI.png", "bossUI.sprite"});
         image = rcs[0].createImage();
         reader2 = new SpriteDataReader(rcs[1]);
         this.bossIcon = new TileMapRenderer(image, reader2);
         image = rcs[2].createImage();
         reader2 = new SpriteDataReader(rcs[3]);
         this.bossUi = new TileMapRenderer(image, reader2);
      }

   }

   /**
    * Effect's shared image is released here too, so pending score popups in groupX are cleared
    * along with it.
    */
   private void releaseHud() {
      this.menuArrow = null;
      this.buyImage = null;
      this.uiFrame = null;
      this.hpFull = null;
      this.hpEmpty = null;
      this.hpGain = null;
      this.hpLoss = null;
      this.hpFlash = null;
      this.spBar = null;
      this.spDigits = null;
      this.maxHpIcon = null;
      this.scoreDigitSheet = null;
      Effect.releaseImage();
      this.groupX.removeAllElements();
      this.comboDigits = null;
      this.gradeUnderline = null;
      this.comboUnderline = null;
      this.gradeSprite = null;
      this.iconSheet = null;
      this.bloodPanel = null;
      this.bossIcon = null;
      this.bossUi = null;
   }

   private void updateHud() {
      this.updateHudParts();
      this.updateTitleBar();
   }

   /**
    * Draw order matters: the title, letterbox, status panel and combo go first, and the edge flash
    * goes last so it covers them.
    */
   private void paintHud(Graphics g) {
      this.paintLevelTitle(g);
      this.paintLetterbox(g);
      this.paintStatusPanel(g, 36, 38);
      this.paintCombo(g, 152, 32);
      this.paintTitleBar(g);
      if (SaveData.getInstance().soundOn && !this.isBossStage() && this.isInputActive()) {
         GameCanvas.getInstance().hookY();
         GameCanvas.getInstance().hookD(g);
      }

      this.paintFlash(g);
   }

   public void updateHudParts() {
      this.updateSpMode();
      this.updateHpMode();
      this.updateMaxHpMode();
      this.updateScoreDigits();
   }

   /**
    * All parts are offset from the frame's position; with the default (36, 38), the score sits at
    * (57, 5).
    */
   public void paintStatusPanel(Graphics g, int x, int y) {
      this.paintFrame(g, x, y);
      this.paintSpIcon(g, x - 17, y - 5);
      this.paintSpNumber(g, x - 32, y - 18);
      this.paintHpBar(g, x + 5, y - 4);
      this.paintMaxHp(g, x + 83, y - 10);
      this.paintScore(g, x + 21, y - 33);
   }

   private void paintFrame(Graphics g, int x, int y) {
      this.uiFrame.drawTile(g, 0, 0, x, y);
   }

   /**
    * Outside video levels, the menu arrow and buy image sit 8 pixels in from the bottom corners.
    * Video levels draw soft keys only in videoMode.
    */
   private void paintSoftKeys(Graphics g) {
      if (this.isBonusWorld()) {
         if (this.videoMode) {
            GameCanvas.getInstance().drawButtons(g, (byte)2, (byte)4);
         }
      } else {
         g.drawImage(this.menuArrow, 8, GameScreen.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
         g.drawImage(this.buyImage, GameScreen.screenWidth - 8, GameScreen.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   /**
    * Mode 2 uses pattern 2 and mode 3 uses pattern 1, each restarting the slide from its
    * beginning; mode 1 only stores the value.
    */
   private void setSpMode(byte mode) {
      switch(mode) {
      case 2:
         this.spAnim.setPattern((byte)2);
         this.spAnim.restart();
         break;
      case 3:
         this.spAnim.setPattern((byte)1);
         this.spAnim.restart();
      }

      this.spMode = mode;
   }

   /**
    * The slide range is one digit cell width plus 2 pixels.
    */
   private void initSpAnim() {
      int segWidth = this.spDigits.getCellWidth();
      int sHalf = segWidth + 2;
      this.spAnim = new Mover2();
      this.spAnim.setPosition(6, 9);
      this.spAnim.setLimits(1, 1);
      this.spAnim.setRange(sHalf);
      this.spAnim.setSpeed(1);
      this.setSpMode((byte)1);
   }

   /**
    * The SP icon animates every frame, and the roll advances only in modes 2 and 3. The mode falls
    * back to 1 as soon as the Mover2 reports finished.
    */
   private void updateSpMode() {
      this.spBar.advanceCursor();
      switch(this.spMode) {
      case 2:
      case 3:
         this.spAnim.advance();
         if (this.spAnim.isFinished()) {
            this.setSpMode((byte)1);
         }
      }

   }

   /**
    * While rolling, drawing is clipped to a window whose width and height come from the Mover2.
    * The previous and the current guard digits are both drawn at their own moving offsets inside
    * that window.
    */
   private void paintSpNumber(Graphics g, int x, int y) {
      int anchor = Graphics.TOP | Graphics.LEFT;
      int transform = 0;
      if (this.spMode == 1) {
         byte level = this.player.getGuard();
         int dx = x + this.spAnim.getLimitX();
         int dy = y + this.spAnim.getLimitY();
         this.spDigits.drawCell(g, level, transform, dx, dy, anchor);
      } else if (this.spMode == 2 || this.spMode == 3) {
         GameUtil.pushClip(g);
         g.setClip(x, y, this.spAnim.getX(), this.spAnim.getY());
         byte previousLevel = this.player.getPrevGuard();
         byte level = this.player.getGuard();
         int dx1 = x + this.spAnim.getBaseX();
         int dy1 = y + this.spAnim.getBaseY();
         int dx2 = x + this.spAnim.getCurX();
         int dy2 = y + this.spAnim.getCurY();
         this.spDigits.drawCell(g, previousLevel, transform, dx1, dy1, anchor);
         this.spDigits.drawCell(g, level, transform, dx2, dy2, anchor);
         GameUtil.popClip(g);
      }

   }

   public void animateSpUp() {
      this.setSpMode((byte)2);
   }

   public void animateSpDown() {
      this.setSpMode((byte)3);
   }

   /**
    * The icon is hidden when guard is zero.
    */
   private void paintSpIcon(Graphics g, int x, int y) {
      if (this.player.getGuard() > 0) {
         this.spBar.drawCell(g, x, y);
      }

   }

   private void initHpMode() {
      this.setHpMode((byte)1);
   }

   /**
    * 1 idle, 2 flash of all units, 3 gain, 4 loss. Each non-idle animation returns to 1 once its
    * renderer reports done.
    */
   private void setHpMode(byte mode) {
      switch(mode) {
      case 1:
         this.hpFull.setAnimation(3);
         this.hpEmpty.setAnimation(4);
         break;
      case 2:
         this.hpFlash.setAnimation(0);
         break;
      case 3:
         this.hpGain.setAnimation(1);
         break;
      case 4:
         this.hpLoss.setAnimation(2);
      }

      this.hpMode = mode;
   }

   /**
    * Each non-idle mode switches back to 1 by setting the field directly rather than through
    * setHpMode, so the full and empty units keep their running animations instead of being
    * restarted.
    */
   private void updateHpMode() {
      switch(this.hpMode) {
      case 1:
         this.hpFull.advanceCursor();
         this.hpEmpty.advanceCursor();
         break;
      case 2:
         if (this.hpFlash.isFinished()) {
            this.hpMode = 1;
         }

         this.hpFlash.advanceCursor();
         break;
      case 3:
         if (this.hpGain.isFinished()) {
            this.hpMode = 1;
         }

         this.hpFull.advanceCursor();
         this.hpGain.advanceCursor();
         this.hpEmpty.advanceCursor();
         break;
      case 4:
         if (this.hpLoss.isFinished()) {
            this.hpMode = 1;
         }

         this.hpFull.advanceCursor();
         this.hpLoss.advanceCursor();
         this.hpEmpty.advanceCursor();
      }

   }

   /**
    * Units are 12 pixels apart. Idle draws getValue full units and then empty ones up to
    * getMaxValue. Gain draws the old value as full, the gained units animated, then empty ones.
    * Loss draws the current value as full, the lost units animated, then empty ones. Example: a
    * loss from 5 to 3 with 6 maximum draws three full, two loss and one empty.
    */
   private void paintHpBar(Graphics g, int x, int y) {
      byte maxNum = this.player.getPrevValue();
      byte curNum = this.player.getValue();
      byte itemCount = this.player.getMaxValue();
      int x2 = x;
      int unitWidth = 12;
      int i;
      if (this.hpMode == 1) {
         for(i = 1; i <= curNum; ++i) {
            this.hpFull.drawCell(g, x2, y);
            x2 += unitWidth;
         }

         for(i = curNum + 1; i <= itemCount; ++i) {
            this.hpEmpty.drawCell(g, x2, y);
            x2 += unitWidth;
         }
      } else if (this.hpMode == 3) {
         for(i = 1; i <= maxNum; ++i) {
            this.hpFull.drawCell(g, x2, y);
            x2 += unitWidth;
         }

         for(i = maxNum + 1; i <= curNum; ++i) {
            this.hpGain.drawCell(g, x2, y);
            x2 += unitWidth;
         }

         for(i = curNum + 1; i <= itemCount; ++i) {
            this.hpEmpty.drawCell(g, x2, y);
            x2 += unitWidth;
         }
      } else if (this.hpMode == 4) {
         for(i = 1; i <= curNum; ++i) {
            this.hpFull.drawCell(g, x2, y);
            x2 += unitWidth;
         }

         for(i = curNum + 1; i <= maxNum; ++i) {
            this.hpLoss.drawCell(g, x2, y);
            x2 += unitWidth;
         }

         for(i = maxNum + 1; i <= itemCount; ++i) {
            this.hpEmpty.drawCell(g, x2, y);
            x2 += unitWidth;
         }
      } else if (this.hpMode == 2) {
         for(i = 1; i <= itemCount; ++i) {
            this.hpFlash.drawCell(g, x2, y);
            x2 += unitWidth;
         }
      }

   }

   /**
    * The gain span drawn is getPrevValue()+1 to getValue(), so both values must already reflect
    * the change.
    */
   public void onHealed() {
      this.setHpMode((byte)3);
   }

   public void onDamaged() {
      this.setHpMode((byte)4);
   }

   public void showHpFlash() {
      this.setHpMode((byte)2);
   }

   /**
    * Needs initFlash to have run, since paintFlash uses its palette.
    */
   public void startFlash() {
      this.flashTimer = 1;
   }

   /**
    * Eight-step gradient between the two colours. flashStep also serves paintFlash as the band
    * size and the frame count.
    */
   public void initFlash() {
      this.flashStep = (byte)8;
      int color1 = 5111808;
      int color2 = 15728640;
      this.flashPaletteGradient = new GradientPalette(this.flashStep, false);
      this.flashPaletteGradient.gradientAll(color1, color2);
   }

   public void stopFlash() {
      this.flashTimer = 0;
   }

   /**
    * The bands at each edge move outward by one pixel per paint: on the first frame the top band
    * starts at y -1 and the bottom one at screenHeight-7. The flash advances in paint, so its
    * speed follows paint calls.
    */
   private void paintFlash(Graphics g) {
      if (this.flashTimer > 0) {
         byte h = this.flashStep;
         int y1 = -this.flashTimer;
         int y2 = GameScreen.screenHeight - h + this.flashTimer;
         int x1 = -this.flashTimer;
         int x2 = GameScreen.screenWidth - h + this.flashTimer;
         this.flashPaletteGradient.paintHorizontal(g, 0, y1, GameScreen.screenWidth, true);
         this.flashPaletteGradient.paintHorizontal(g, 0, y2, GameScreen.screenWidth, false);
         this.flashPaletteGradient.paintVertical(g, x1, 0, GameScreen.screenHeight, true);
         this.flashPaletteGradient.paintVertical(g, x2, 0, GameScreen.screenHeight, false);
         ++this.flashTimer;
         if (this.flashTimer >= h) {
            this.flashTimer = 0;
         }
      }

   }

   /**
    * Idle uses animation maxValue-1 and the gain effect uses one 8 higher; with a maximum of 3
    * units these are 2 and 10.
    */
   private void setMaxHpMode(byte mode) {
      byte itemCount = this.player.getMaxValue();
      if (mode == 1) {
         this.maxHpIcon.setAnimation(itemCount - 1);
      } else if (mode == 2) {
         this.maxHpIcon.setAnimation(8 + itemCount - 1);
      }

      this.maxHpMode = mode;
   }

   private void initMaxHpMode() {
      this.setMaxHpMode((byte)1);
   }

   /**
    * Returns to idle once the gain animation reports finished, selecting the idle animation again
    * for the current maximum.
    */
   private void updateMaxHpMode() {
      if (this.maxHpMode == 2 && this.maxHpIcon.isFinished()) {
         this.setMaxHpMode((byte)1);
      }

      this.maxHpIcon.advanceCursor();
   }

   private void paintMaxHp(Graphics g, int x, int y) {
      this.maxHpIcon.drawCell(g, x, y);
   }

   public void showMaxHpUp() {
      this.setMaxHpMode((byte)2);
   }

   /**
    * Four digits, each with its own slide of one cell height plus 2 pixels at speed 2.
    * setScoreMode(1) then takes the current money.
    */
   private void initScoreDigits() {
      int segWidth = this.scoreDigitSheet.getCellHeight();
      int sHalf = segWidth + 2;
      this.hudFlags = new boolean[4];
      this.digitAnims = new Mover2[4];

      for(int i = this.digitAnims.length - 1; i >= 0; --i) {
         this.digitAnims[i] = new Mover2();
         this.digitAnims[i].setPosition(6, 9);
         this.digitAnims[i].setPattern((byte)3);
         this.digitAnims[i].setLimits(1, 1);
         this.digitAnims[i].setRange(sHalf);
         this.digitAnims[i].setSpeed(2);
      }

      this.setScoreMode((byte)1);
   }

   /**
    * When the current digit's slide ends, the next changed digit at a higher index starts. When
    * none is left, the mode returns to 1, which reads the money again.
    */
   private void updateScoreDigits() {
      if (this.scoreMode == 2) {
         Mover2 anim = this.digitAnims[this.scoreDigitIndex];
         anim.advance();
         if (anim.isFinished()) {
            this.scoreDigitIndex = (byte)this.nextChangedDigit(this.scoreDigitIndex + 1);
            if (this.scoreDigitIndex != -1) {
               this.digitAnims[this.scoreDigitIndex].restart();
            } else {
               this.setScoreMode((byte)1);
            }
         }
      }

   }

   /**
    * Digit i is drawn at x + (3 - i) * 7, so index 0 is rightmost and index 3 sits at x. During a
    * roll, digits below the rolling one have already rolled and show new values, while those above
    * still show old values.
    */
   private void paintScore(Graphics g, int x, int y) {
      int anchor = Graphics.TOP | Graphics.LEFT;
      int transform = 0;
      int segSkew = 7;
      int maxDots = 3;
      if (this.scoreMode == 1) {
         for(int i = 3; i >= 0; --i) {
            int dx = x + (maxDots - i) * segSkew + this.digitAnims[i].getLimitX();
            int dy = y + this.digitAnims[i].getLimitY();
            byte dotId = this.scoreDigits[i];
            this.scoreDigitSheet.drawCell(g, dotId, transform, dx, dy, anchor);
         }
      } else if (this.scoreMode == 2) {
         GameUtil.pushClip(g);
         Mover2 anim = this.digitAnims[this.scoreDigitIndex];
         int clipX = x + (maxDots - this.scoreDigitIndex) * segSkew;
         g.setClip(clipX, y, anim.getX(), anim.getY());
         byte fromId = this.oldScoreDigits[this.scoreDigitIndex];
         int dx1 = clipX + anim.getBaseX();
         int dy1 = y + anim.getBaseY();
         byte toId = this.scoreDigits[this.scoreDigitIndex];
         int dx2 = clipX + anim.getCurX();
         int dy2 = y + anim.getCurY();
         this.scoreDigitSheet.drawCell(g, fromId, transform, dx1, dy1, anchor);
         this.scoreDigitSheet.drawCell(g, toId, transform, dx2, dy2, anchor);
         GameUtil.popClip(g);

         for(int i = this.scoreDigitIndex - 1; i >= 0; --i) {
            int dx = x + (maxDots - i) * segSkew + this.digitAnims[i].getLimitX();
            int dy = y + this.digitAnims[i].getLimitY();
            byte dotId = this.scoreDigits[i];
            this.scoreDigitSheet.drawCell(g, dotId, transform, dx, dy, anchor);
         }

         for(int i = this.scoreDigitIndex + 1; i < 4; ++i) {
            int dx = x + (maxDots - i) * segSkew + this.digitAnims[i].getLimitX();
            int dy = y + this.digitAnims[i].getLimitY();
            byte dotId = this.oldScoreDigits[i];
            this.scoreDigitSheet.drawCell(g, dotId, transform, dx, dy, anchor);
         }
      }

   }

   private void setScoreMode(byte mode) {
      switch(mode) {
      case 1:
         this.resetScoreDigits();
         break;
      case 2:
         this.startScoreRoll();
      }

      this.scoreMode = mode;
   }

   private void resetScoreDigits() {
      this.scoreDigits = this.toFourDigits(this.player.getMoney());
   }

   /**
    * Marks the digits that differ between getPrevMoney and getMoney and starts the first of them.
    * It expects at least one digit to differ, since the first changed index is used directly.
    */
   private void startScoreRoll() {
      this.oldScoreDigits = this.toFourDigits(this.player.getPrevMoney());
      this.scoreDigits = this.toFourDigits(this.player.getMoney());
      GameUtil.fillBools(this.hudFlags, false);

      for(int i = 0; i < 4; ++i) {
         if (this.scoreDigits[i] != this.oldScoreDigits[i]) {
            this.hudFlags[i] = true;
         }
      }

      this.scoreDigitIndex = (byte)this.nextChangedDigit(0);
      this.digitAnims[this.scoreDigitIndex].restart();
   }

   /**
    * Returns -1 when no flagged digit remains at or after start.
    */
   private int nextChangedDigit(int start) {
      for(int i = start; i < 4; ++i) {
         if (this.hudFlags[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Keeps the first four entries of GameUtil.digits(value) and pads with 0 when it returns fewer,
    * so the result is always four long.
    */
   private byte[] toFourDigits(int value) {
      byte size = 4;
      byte[] result = new byte[size];
      int[] temp = GameUtil.digits(value);

      for(int i = 0; i < size; ++i) {
         if (i < temp.length) {
            result[i] = (byte)temp[i];
         } else {
            result[i] = 0;
         }
      }

      return result;
   }

   public void rollScore() {
      this.setScoreMode((byte)2);
   }

   /**
    * Runs in paint, not update. Mode 1 takes one queued combo value per paint and draws it, and
    * holds the last value once the queue empties. Mode 2 keeps that value up for seven paints
    * (timer 0 to 6) unless new values arrive. Mode 3 plays the underline and then returns to 1. In
    * mode 1 with an empty queue nothing is drawn.
    */
   private void paintCombo(Graphics g, int x, int y) {
      if (this.comboMode == 1) {
         if (this.player.getComboQueueSize() > 0) {
            int value = this.player.pollCombo();
            int[] temp = GameUtil.digits(value);
            this.comboDigits.drawTileRow(g, temp, x, y, 0, 33);
            if (this.player.getComboQueueSize() == 0) {
               this.comboValue = value;
               this.comboMode = 2;
               this.comboTimer = 0;
            }
         }
      } else if (this.comboMode == 2) {
         if (this.player.getComboQueueSize() > 0) {
            this.comboMode = 1;
         } else if (this.comboTimer >= 6) {
            this.comboMode = 3;
            this.comboUnderline.setAnimation(0);
         }

         ++this.comboTimer;
         int[] temp = GameUtil.digits(this.comboValue);
         this.comboDigits.drawTileRow(g, temp, x, y, 0, 33);
      } else if (this.comboMode == 3) {
         int[] temp = GameUtil.digits(this.comboValue);
         this.comboDigits.drawTileRow(g, temp, x, y, 0, 33);
         this.comboUnderline.drawCell(g, x, y);
         if (this.comboUnderline.isFinished()) {
            this.comboMode = 1;
         }

         this.comboUnderline.advanceCursor();
      }

   }

   /**
    * change drops the loaded images and reader; force has no list to clear for the player, and
    * readPlayer replaces the Fighter anyway.
    */
   private void releasePlayerAssets(boolean change, boolean force) {
      if (change) {
         this.spriteImageA = null;
         this.spriteReaderA = null;
      }

   }

   /**
    * force also drops the boss and its chair renderer, so a level without a boss record leaves
    * both null.
    */
   private void releaseBossAssets(boolean change, boolean force) {
      if (change) {
         this.spriteImageB = null;
         this.spriteReaderB = null;
         this.spriteImageC = null;
         this.spriteReaderC = null;
      }

      if (force) {
         this.boss = null;
         this.bossSprite = null;
      }

   }

   private void releaseEnemyAssets(boolean change, boolean force) {
      if (change) {
         GameUtil.fillObjects(this.imagesA, null);
         GameUtil.fillObjects(this.readersA, null);
         this.bytesA = null;
      }

      if (force) {
         this.enemies.removeAllElements();
      }

   }

   /**
    * Slot 2 is freed only on boss stages, matching where loadMarkerSprites fills it. This must run
    * before worldId changes, since isBossStage reads it.
    */
   private void releaseMarkerAssets(boolean change, boolean force) {
      if (change && this.isBossStage()) {
         extraImages[2] = null;
         extraSprites[2] = null;
      }

      if (force) {
         this.effects.removeAllElements();
      }

   }

   private void releaseShotAssets(boolean change, boolean force) {
      if (change) {
         GameUtil.fillObjects(this.imagesC, null);
         GameUtil.fillObjects(this.readersC, null);
         this.bytesC = null;
      }

      if (force) {
         this.shots.removeAllElements();
      }

   }

   /**
    * Clears groupD to groupV, which also empties the blockers, ridingObjects, standingObjects and
    * stageObjects aliases.
    */
   private void releasePropAssets(boolean change, boolean force) {
      if (change) {
         GameUtil.fillObjects(this.imagesB, null);
         GameUtil.fillObjects(this.readersB, null);
         this.bytesB = null;
      }

      if (force) {
         this.groupD.removeAllElements();
         this.groupE.removeAllElements();
         this.groupF.removeAllElements();
         this.groupG.removeAllElements();
         this.groupH.removeAllElements();
         this.groupI.removeAllElements();
         this.groupJ.removeAllElements();
         this.groupK.removeAllElements();
         this.groupL.removeAllElements();
         this.groupM.removeAllElements();
         this.groupN.removeAllElements();
         this.groupO.removeAllElements();
         this.groupP.removeAllElements();
         this.groupQ.removeAllElements();
         this.groupR.removeAllElements();
         this.groupS.removeAllElements();
         this.groupT.removeAllElements();
         this.groupU.removeAllElements();
         this.groupV.removeAllElements();
      }

   }

   /**
    * change releases CharacterSprite's shared images; force removes the live effect instances in
    * groupW.
    */
   private void releaseSpriteEffects(boolean change, boolean force) {
      if (change) {
         CharacterSprite.releaseAll();
      }

      if (force) {
         this.groupW.removeAllElements();
      }

   }

   /**
    * Video levels configure the bar but never start it, so paintTitleBar draws nothing there.
    */
   private void initTitleBar() {
      this.titleBar = new BarAnimation();
      this.titleBar.configure(GameScreen.halfWidth, 95, 140);
      if (!this.isBonusWorld()) {
         this.titleBar.start();
      }

   }

   private void updateTitleBar() {
      this.titleBar.update();
   }

   /**
    * States 1 and 5 draw the line alone, and 2 to 4 add the clipped titles; any other state draws
    * nothing.
    */
   private void paintTitleBar(Graphics g) {
      if (!this.titleBar.isRunning()) {
         return;
      }

      switch(this.titleBar.state) {
      case 1:
         this.paintTitleLine(g);
         break;
      case 2:
      case 3:
      case 4:
         this.paintTitleLine(g);
         this.paintTitleText(g);
         break;
      case 5:
         this.paintTitleLine(g);
      }

   }

   /**
    * Each title is clipped to a rectangle taken from the bar. The world name hangs from the text's
    * top-left point (anchor 20, TOP|LEFT) and the level name from its bottom-right point (anchor
    * 40, BOTTOM|RIGHT).
    */
   private void paintTitleText(Graphics g) {
      String title = getLevelName(this.worldId);
      String subtitle = getLevelNameAt(this.worldId, this.levelId);
      int colorA = 16766038;
      int colorB = 5913891;
      GameUtil.pushClip(g);
      Rect titleClip = this.titleBar.textRectLeft(g, title);
      g.setClip(titleClip.x, titleClip.y, titleClip.width, titleClip.height);
      GameUtil.drawOutlinedString(g, title, this.titleBar.getTextLeft(), this.titleBar.getTextTop(), colorA, colorB, 20);
      GameUtil.popClip(g);
      GameUtil.pushClip(g);
      Rect subtitleClip = this.titleBar.textRectRight(g, subtitle);
      g.setClip(subtitleClip.x, subtitleClip.y, subtitleClip.width, subtitleClip.height);
      GameUtil.drawOutlinedString(g, subtitle, this.titleBar.getTextRight(), this.titleBar.getTextBottom(), colorA, colorB, 40);
      GameUtil.popClip(g);
   }

   private void paintTitleLine(Graphics g) {
      g.setColor(63231);
      int left = this.titleBar.getBarLeft();
      int right = this.titleBar.getBarRight();
      int y = this.titleBar.getCenterY();
      g.drawLine(left, y, right, y);
   }

   /**
    * Draws only when the boss is off screen. The icon goes 16 pixels in from the right edge when
    * the boss lies at or beyond the viewport's right world edge, otherwise 16 pixels in from the
    * left, and 16 pixels above the boss's screen y.
    */
   private void paintBossMarker(Graphics g) {
      if (!this.boss.isInView()) {
         boolean leftSide = true;
         if (this.boss.getX() >= this.viewport.getWorldX() + this.viewport.getWidth()) {
            leftSide = false;
         }

         int x = leftSide ? 16 : GameScreen.screenWidth - 16;
         int y = this.viewport.toScreenY(this.boss.getY()) - 16;
         this.bossIcon.drawCell(g, x, y);
         this.bossIcon.advanceCursor();
      }

   }

   public void showBossHit() {
      this.bossUi.setAnimation(3);
   }

   private void showBossUi() {
      this.bossUi.setAnimation(0);
   }

   /**
    * Animation 0 from showBossUi and animation 3 from showBossHit both fall back to 2 once they
    * finish.
    */
   private void updateBossUi() {
      switch(this.bossUi.getCursorCol()) {
      case 0:
         if (this.bossUi.isFinished()) {
            this.bossUi.setAnimation(2);
         }
         break;
      case 3:
         if (this.bossUi.isFinished()) {
            this.bossUi.setAnimation(2);
         }
      }

      this.bossUi.advanceCursor();
   }

   /**
    * The bar is drawn only in animations 2 and 3, 24 pixels right of and 10 below the panel, and
    * at most 90 pixels long.
    */
   private void paintBossUi(Graphics g, int x, int y) {
      this.bossUi.drawCell(g, x, y);
      int state = this.bossUi.getCursorCol();
      if (state == 2 || state == 3) {
         x += 24;
         y += 10;
         int maxLength = 90;
         boolean isHealth = this.boss.canFlip();
         this.paintBossBar(g, x, y, maxLength, isHealth);
      }

   }

   /**
    * Bar length scales value to width with integer division: a value of 30 out of 120 in 90 pixels
    * gives 2700 / 120 = 22 pixels. Four one-pixel lines form the bar, with one colour set when
    * canFlip is true and another otherwise.
    */
   private void paintBossBar(Graphics g, int x, int y, int width, boolean isHealth) {
      int length = this.boss.getValue() * width / this.boss.getMaxValue();
      int left = x;
      int right = x + length - 1;
      int brighterA;
      int darkerA;
      int brighterB;
      int darkerB;
      if (isHealth) {
         brighterA = 16769933;
         darkerA = 15643392;
         brighterB = 16760832;
         darkerB = 9988365;
      } else {
         brighterA = 9476504;
         darkerA = 5268065;
         brighterB = 5663080;
         darkerB = 3687233;
      }

      g.setColor(brighterA);
      g.drawLine(left, y, right, y);
      g.setColor(darkerA);
      g.drawLine(left, y + 1, right, y + 1);
      g.setColor(brighterB);
      g.drawLine(left, y + 2, right, y + 2);
      g.setColor(darkerB);
      g.drawLine(left, y + 3, right, y + 3);
   }

   private void beginStory() {
      GameCanvas.getInstance().showScrollText(GameText.storyTexts[this.worldId]);
   }

   /**
    * The scroll step is -2 per frame, -4 with the 8200 keys held and +2 with the 16896 keys held.
    * The confirm mask 393280 is checked only when neither scroll key is held, and it starts
    * loading.
    */
   private void updateStory() {
      int dy = -2;
      if (GameScreen.isKeyDown(8200)) {
         dy -= 2;
      } else if (GameScreen.isKeyDown(16896)) {
         dy += 4;
      } else if (GameScreen.isPressed(393280)) {
         this.setState((byte)1);
      }

      GameCanvas.getInstance().scrollTowerList(dy);
   }

   private void paintStory(Graphics g) {
      GameUtil.clearScreen(g);
      this.paintBackground(g);
      GameCanvas.getInstance().drawTextPanel(g);
      GameCanvas.getInstance().drawHudBottom(g);
      GameCanvas.getInstance().drawButtons(g, (byte)1, (byte)3);
   }

   /**
    * Centred horizontally at the top; does nothing when no picture is loaded.
    */
   public void paintBackground(Graphics g) {
      if (this.backgroundImage != null) {
         g.drawImage(this.backgroundImage, GameScreen.halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Must run before play keys are handled, since opening the pause menu resets this cursor.
    */
   public void createMenu() {
      this.menuSelector = new ListCursor(menuItems.length, 5);
   }

   private void beginMenu() {
   }

   /**
    * Uses the same key masks as the rest of the class: 16896 next, 8200 previous, 393280 choose,
    * and 1572864 back to play.
    */
   private void updateMenu() {
      if (GameScreen.isPressed(16896)) {
         this.menuSelector.next(1);
      } else if (GameScreen.isPressed(8200)) {
         this.menuSelector.previous(1);
      } else if (GameScreen.isPressed(393280)) {
         this.selectMenuItem();
      } else if (GameScreen.isPressed(1572864)) {
         this.resumeGame();
      }

   }

   /**
    * Positions 0 to 4 are restart, shop, volume, level select and quit to the main menu.
    */
   private void selectMenuItem() {
      switch(this.menuSelector.getSelected()) {
      case 0:
         this.restartLevel();
         break;
      case 1:
         this.openShop((byte)1);
         break;
      case 2:
         GameCanvas.getInstance().openVolume(true);
         break;
      case 3:
         GameCanvas.getInstance().openLevelSelect(true);
         break;
      case 4:
         this.quitToMenu();
      }

   }

   /**
    * Index of the level before this one, or -1 for the first level or an unknown one (-1 would
    * give -2 and is clamped).
    */
   private int previousIndex(int levelIndex) {
      int nextIndex = levelIndex - 1;
      if (nextIndex < 0) {
         nextIndex = -1;
      }

      return nextIndex;
   }

   /**
    * Returns null when there is no previous level, otherwise the saved record of the level one
    * index earlier.
    */
   private Contract getPreviousRecord(int levelIndex) {
      Contract contract = null;
      int nextIndex = this.previousIndex(levelIndex);
      if (nextIndex >= 0) {
         contract = SaveData.getInstance().getLevelRecord(nextIndex);
      }

      return contract;
   }

   /**
    * Starting SP comes from the previous level's saved record. The first level uses
    * Fighter.guardCapacity.
    */
   public byte getLevelRank(int levelIndex) {
      Contract contract = this.getPreviousRecord(levelIndex);
      byte rank;
      if (contract != null) {
         rank = contract.sp;
      } else {
         rank = Fighter.guardCapacity;
      }

      return rank;
   }

   /**
    * Starting HP for a restart: the previous level's saved HP, or Fighter.maxComboHits for the
    * first level. A previous record with hp 0 also starts at maxComboHits.
    */
   public byte getLevelStars(int levelIndex) {
      Contract contract = this.getPreviousRecord(levelIndex);
      byte stars = contract != null ? contract.hp : Fighter.maxComboHits;
      if (stars == 0) {
         stars = Fighter.maxComboHits;
      }

      return stars;
   }

   public void onContractSaved() {
      this.setStageEndMode((byte)3);
      ShopScreen.getInstance().startContract((byte)3);
   }

   public void onContractSaveFailed() {
      this.setStageEndMode((byte)2);
      GameCanvas.getInstance().setTextNote("Игра не будет сохранена, пожалуйста, проверьте телефон и повторите попытку.");
   }

   /**
    * Starts the current level over from its entry values: HP and guard from the previous level's
    * record, counters at 0, spawn fields -1 and no checkpoint. Calling enterLevel with the same
    * ids takes its in-place restart branch.
    */
   private void restartLevel() {
      Contract contract = new Contract();
      contract.maxHp = SaveData.getInstance().playerData;
      int levelIndex = findLevelIndex(this.worldId, this.levelId);
      contract.hp = this.getLevelStars(levelIndex);
      contract.sp = this.getLevelRank(levelIndex);
      contract.kills = 0;
      contract.hits = 0;
      contract.score = 0;
      contract.spawnX = -1;
      contract.spawnY = -1;
      contract.spawnDirection = -1;
      contract.checkpoint = 0;
      this.setContract(contract);
      this.enterLevel(this.worldId, this.levelId);
   }

   /**
    * Restarts from the contract copied by setLevelRecord, refreshing maxHp from SaveData.
    */
   private void continueFromCheckpoint() {
      Contract contract = new Contract(this.bonusContract);
      contract.maxHp = SaveData.getInstance().playerData;
      this.setContract(contract);
      this.enterLevel(this.worldId, this.levelId);
   }

   private void openShop(byte source) {
      ShopScreen.getInstance().setShopAction(source);
      this.setState((byte)5);
   }

   public void resumeGame() {
      this.setState((byte)2);
   }

   public void openMenu() {
      this.setState((byte)4);
   }

   /**
    * Releases everything the level held and hands control back through goNext.
    */
   private void quitToMenu() {
      this.releaseLevel();
      GameCanvas.getInstance().goNext();
   }

   private void quitToEnding() {
      this.releaseLevel();
      GameCanvas.getInstance().setState((byte)20);
   }

   private void paintMenu(Graphics g) {
      GameUtil.clearScreen(g);
      this.paintBackground(g);
      GameCanvas.getInstance().drawParticles(g);
      GameCanvas.getInstance().drawMenuList(g, this.menuSelector, 86, menuItems);
      GameCanvas.getInstance().drawButtons(g, (byte)1, (byte)1);
      GameCanvas.getInstance().drawButtons(g, (byte)2, (byte)2);
   }

   /**
    * groupJ updates on every playing frame before anything else, even during dialogs or scripts.
    * Keys and the game-over check apply only while input is active.
    */
   private void updatePlaying() {
      this.updateActors(this.groupJ);
      if (!this.isBossStage()) {
         this.updateNormalStage();
      } else {
         this.updateBossStage();
      }

      if (this.isInputActive()) {
         this.handlePlayKeys();
         this.checkGameOver();
      }

      this.updateExtra();
   }

   /**
    * In dialog mode (3) enemies are frozen and the dialog is stepped instead; when the dialog
    * closes, the previous action mode is restored. Camera follow and scrolling stop once an exit
    * has started.
    */
   private void updateNormalStage() {
      byte state = this.updateAction();
      this.updateObjects();
      if (!this.isExiting()) {
         if (state == 3) {
            if (this.updateDialog()) {
               this.restoreActionMode();
            }
         } else {
            this.updateActors(this.enemies);
         }

         if (!this.player.isFrozen() && this.player.isAlive()) {
            this.followActor(this.player);
         }

         this.updateCamera();
      }
   }

   /**
    * Several groups update only while the player is alive. Updates after groupL stop at once if an
    * exit started there, since the transition may already have released or rebuilt the lists.
    * groupT, groupU and groupV are not updated here.
    */
   private void updateObjects() {
      this.updateActors(this.groupO);
      this.updateActors(this.groupP);
      this.updateActors(this.groupQ);
      this.updateActors(this.groupR);
      if (this.player.isAlive()) {
         this.updateActors(this.groupD);
         this.updateActors(this.groupE);
         this.updateActors(this.groupF);
         this.updateActors(this.groupG);
         this.updateActors(this.groupH);
         this.updateActors(this.groupK);
         this.updateActors(this.groupL);
         if (this.isExiting()) {
            return;
         }

         this.updateActors(this.groupM);
         this.updateActors(this.groupN);
         this.updateActors(this.groupS);
      }

      this.updateActors(this.groupI);
      this.player.followTarget();
      if (this.player.isAlive()) {
         this.updateActors(this.shots);
      }

      this.updateActors(this.effects);
      this.updateActors(this.groupW);
      this.updateScorePopups();
      this.updateHud();
   }

   private boolean isExiting() {
      return this.exitIndex > 0;
   }

   private void updateExtra() {
   }

   /**
    * Video levels accept only the back mask, and only in videoMode. Elsewhere, while the player is
    * not frozen, 1576960 opens the shop and 262144 the pause menu.
    */
   private void handlePlayKeys() {
      if (this.isBonusWorld()) {
         if (this.videoMode && GameScreen.isPressed(1572864)) {
            this.quitToMenu();
         }

      } else {
         if (!this.player.isFrozen()) {
            if (GameScreen.isPressed(1576960)) {
               this.openShop((byte)2);
            } else if (GameScreen.isPressed(262144)) {
               this.setState((byte)4);
               this.menuSelector.reset();
            }
         }

      }
   }

   /**
    * Player action 27 switches to the game-over screen.
    */
   private void checkGameOver() {
      byte stateFlags = this.player.getAction();
      if (stateFlags == 27) {
         this.setState((byte)8);
      }

   }

   /**
    * The scroll is refreshed both before and after the quake step, so any change the quake makes
    * takes effect in the same frame.
    */
   private void updateCamera() {
      this.tileMap.updateScroll();
      if (this.quake != null) {
         this.quake.update();
      }

      this.tileMap.updateScroll();
   }

   public void paintPlaying(Graphics g) {
      if (!this.isBossStage()) {
         this.paintNormalStage(g);
      } else {
         this.paintBossStage(g);
      }

      if (this.isInputActive()) {
         this.paintSoftKeys(g);
      }

      this.paintExtra(g);
   }

   /**
    * Video levels depend only on videoMode. Normal stages need state 2 and player control (action
    * mode 1), and boss stages need phase 4.
    */
   private boolean isInputActive() {
      if (this.isBonusWorld()) {
         return this.videoMode;
      } else if (!this.isBossStage()) {
         if (this.state == 2 && this.actionMode == 1) {
            return true;
         }
      } else if (this.bossPhase == 4) {
         return true;
      }

      return false;
   }

   /**
    * The order sets the layering: map, back prop layers, markers, enemies, player, shots, effects,
    * front prop layers and popups, then the HUD outside the viewport clip.
    */
   private void paintNormalStage(Graphics g) {
      GameUtil.pushClip(g);
      g.setClip(this.viewport.getX(), this.viewport.getY(), this.viewport.getWidth(), this.viewport.getHeight());
      this.tileMap.paint(g);
      this.paintBackLayers(g);
      this.paintVisibleActors(g, this.effects);
      this.paintVisibleActors(g, this.enemies);
      this.player.draw(g);
      this.paintVisibleActors(g, this.shots);
      this.paintVisibleActors(g, this.groupW);
      this.paintFrontLayers(g);
      this.paintScorePopups(g);
      GameUtil.popClip(g);
      this.paintHud(g);
      if (this.getActionMode() == 3) {
         this.paintDialog(g);
      }

   }

   private void paintExtra(Graphics g) {
   }

   /**
    * The font is restored afterwards so later text uses the normal font.
    */
   private void paintLevelTitle(Graphics g) {
      if (this.isBonusWorld()) {
         this.paintVideoLabel(g);
      } else {
         g.setFont(GameScreen.smallFont);
         String levelName = getLevelNameAt(this.worldId, this.levelId);
         g.setColor(16777215);
         g.drawString(levelName, GameScreen.screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
         g.setFont(GameScreen.getFont());
      }

   }

   /**
    * Draws bars letterbox pixels tall at the top and bottom; the letterbox moves in the scripts
    * drive the value.
    */
   private void paintLetterbox(Graphics g) {
      if (this.letterbox > 0) {
         g.setColor(0);
         g.fillRect(0, 0, GameScreen.screenWidth, this.letterbox);
         g.fillRect(0, GameScreen.screenHeight - this.letterbox, GameScreen.screenWidth, this.letterbox);
      }

   }

   private void updateBossChair() {
      this.bossSprite.advanceCursor();
   }

   /**
    * During phases 1 to 3 the boss is drawn as its chair sprite at tile (14, 11).
    */
   private void paintBossChair(Graphics g) {
      int px = this.tileMap.screenX(14);
      int py = this.tileMap.screenY(11);
      this.bossSprite.drawCell(g, px, py);
   }

   /**
    * Step 1 gathers scores and grades, step 2 averages them and picks the grade animation, step 3
    * starts the underline, and step 4 resets the prompt scroll. Example: scores 85, 70, 95 and 90
    * average 340 / 4 = 85, which is grade 0 and shows as 'A'.
    */
   private void setEndingStep(byte state) {
      switch(state) {
      case 1:
         int length = getWorldCount();
         this.cutsceneScores = new short[length];
         this.cutsceneGrades = new byte[length];
         this.cutsceneScores[0] = SaveData.getInstance().getStageOver(1);
         this.cutsceneScores[1] = SaveData.getInstance().getStageOver(2);
         this.cutsceneScores[2] = SaveData.getInstance().getStageOver(3);
         // The fourth world's score is a fixed 90 instead of a saved value.
         this.cutsceneScores[3] = 90;

         for(int i = 0; i < length; ++i) {
            this.cutsceneGrades[i] = this.gradeOf(this.cutsceneScores[i]);
         }

         TileMapRenderer[] hudArray = ShopScreen.getInstance().unlockIcons;

         for(int i = 0; i < hudArray.length; ++i) {
            hudArray[i].setAnimation(ShopScreen.SLOT_FRAMES[i]);
         }
         break;
      case 2:
         this.cutsceneAvg = 0;

         for(int i = 0; i < this.cutsceneScores.length; ++i) {
            this.cutsceneAvg += this.cutsceneScores[i];
         }

         this.cutsceneAvg /= this.cutsceneScores.length;
         this.cutsceneGrade = this.gradeOf(this.cutsceneAvg);
         this.gradeSprite.setAnimation(this.cutsceneGrade);
         break;
      case 3:
         this.gradeUnderline.setAnimation(0);
         break;
      case 4:
         GameCanvas.getInstance().resetScroll();
      }

      this.endingStep = state;
   }

   /**
    * Step 1 passes to step 2 on the next frame. Steps 2 and 3 wait for their animations, and step
    * 4 waits for any key before starting boss phase 6.
    */
   private void updateEnding() {
      switch(this.endingStep) {
      case 1:
         this.setEndingStep((byte)2);
         break;
      case 2:
         this.gradeSprite.advanceCursor();
         if (this.gradeSprite.isFinished()) {
            this.setEndingStep((byte)3);
         }
         break;
      case 3:
         this.gradeUnderline.advanceCursor();
         if (this.gradeUnderline.isFinished()) {
            this.setEndingStep((byte)4);
         }
         break;
      case 4:
         if (GameScreen.anyKeyPressed()) {
            this.setBossPhase((byte)6);
         }
      }

   }

   private void paintEnding(Graphics g) {
      switch(this.endingStep) {
      case 1:
         this.paintEndingGrades(g);
         break;
      case 2:
         this.paintEndingGrades(g);
         this.paintEndingGrade(g);
         break;
      case 3:
         this.paintEndingGrades(g);
         this.paintEndingGrade(g);
         this.paintEndingUnderline(g);
         break;
      case 4:
         this.paintEndingGrades(g);
         this.paintEndingGrade(g);
         this.paintEndingUnderline(g);
         this.paintEndingPrompt(g);
      }

   }

   /**
    * Dims the scene with fillOverlay level 40, then draws three world icons 32 pixels apart, a
    * tile from bossUi, and in matching rows the world names and each world's grade letter.
    */
   private void paintEndingGrades(Graphics g) {
      fillOverlay(g, 40, 0);
      TileMapRenderer[] hudArray = ShopScreen.getInstance().unlockIcons;
      int x = cutsceneX1;
      int y = cutsceneX2;
      int yD = 32;
      hudArray[1].drawCell(g, x, y);
      hudArray[1].advanceCursor();
      y += yD;
      hudArray[2].drawCell(g, x, y);
      hudArray[2].advanceCursor();
      y += yD;
      hudArray[3].drawCell(g, x, y);
      hudArray[3].advanceCursor();
      y += 13;
      this.bossUi.drawTile(g, 15, 0, x, y);
      int count = getWorldCount();
      x = cutsceneX3;
      y = cutsceneX4;
      yD = 32;
      g.setColor(15781500);

      int i;
      for(i = 0; i < count; ++i) {
         g.drawString(GameText.worldNames[i], x, y + yD * i, Graphics.BOTTOM | Graphics.LEFT);
      }

      x = cutsceneX5;
      y = cutsceneX6;
      yD = 32;
      g.setColor(16711734);

      for(i = 0; i < count; ++i) {
         byte grade = this.cutsceneGrades[i];
         g.drawChar(gradeChars[grade], x, y + yD * i, Graphics.BOTTOM | Graphics.LEFT);
      }

   }

   private void paintEndingGrade(Graphics g) {
      int x = cutsceneX7;
      int y = cutsceneX8;
      this.gradeSprite.drawCell(g, x, y);
   }

   private void paintEndingUnderline(Graphics g) {
      int x = cutsceneX9;
      int y = cutsceneX10;
      this.gradeUnderline.drawCell(g, x, y);
   }

   /**
    * The prompt shows while the scroll is active, as GameCanvas decides.
    */
   private void paintEndingPrompt(Graphics g) {
      GameCanvas.getInstance().tickScroll();
      if (GameCanvas.getInstance().isScrollActive()) {
         int x = GameScreen.halfWidth;
         int y = cutsceneX11;
         g.setColor(15781500);
         g.drawString("Нажмите любую клавишу...", x, y, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Phase 1 bounds the map and starts the chair's first animation; 2 opens dialog 1; 3 starts the
    * chair's second animation; 5 starts the ending; 6 adds letterbox bars and a map marker at the
    * boss; 7 removes the bars; 8 resets the fade. Phase 4 only stores the value.
    */
   public void setBossPhase(byte flag) {
      switch(flag) {
      case 1:
         this.setTileBounds(4, 0, 23, 16);
         this.bossSprite.setAnimation(0);
         break;
      case 2:
         this.showDialog(1);
         break;
      case 3:
         this.bossSprite.setAnimation(1);
         break;
      case 5:
         this.setEndingStep((byte)1);
         break;
      case 6:
         this.letterbox = 32;
         this.addMapMarker(this.boss.getX(), this.boss.getY(), 48, 2);
         break;
      case 7:
         this.letterbox = 0;
         break;
      case 8:
         this.fadeLevel = 0;
      }

      this.bossPhase = flag;
   }

   /**
    * Runs the chain 1 walk-in script, 2 dialog, 3 chair animation, then 4 play, and later 5
    * ending, 6 marker, 7 play, 8 fade. Phase 6 expects the marker that setBossPhase(6) added to
    * exist. The fade adds 10 per frame, so it reaches 100 after ten frames and leaves for the
    * ending screen.
    */
   private void updateBossStage() {
      switch(this.bossPhase) {
      case 1:
         boolean ready = false;
         if (this.turnList != null) {
            ready = this.updateTurns();
         }

         if (ready) {
            this.setBossPhase((byte)2);
         }
         break;
      case 2:
         if (this.updateDialog()) {
            this.setBossPhase((byte)3);
         }
         break;
      case 3:
         if (this.bossSprite.isFinished()) {
            this.setBossPhase((byte)4);
         }
         break;
      case 5:
         this.updateEnding();
         break;
      case 6:
         if (this.findMapMarker().isSettled()) {
            this.setBossPhase((byte)7);
         }
         break;
      case 8:
         this.fadeLevel += 10;
         if (this.fadeLevel >= 100) {
            this.fadeLevel = 100;
            this.quitToEnding();
            return;
         }
      }

      // The player moves only in phases 4 and 7. On 4-2 this goes through updateAction, so the
      // script drives the player.
      if (this.bossPhase == 4 || this.bossPhase == 7) {
         if (this.isBonusWorld()) {
            this.updateAction();
         } else {
            this.player.update();
         }
      }

      this.updateObjects();
      if (!this.isExiting()) {
         // In phases 1 to 3 the chair sprite stands in for the boss, which is neither updated nor
         // drawn.
         if (this.bossPhase == 1 || this.bossPhase == 2 || this.bossPhase == 3) {
            this.updateBossChair();
         }

         if (this.bossPhase != 1 && this.bossPhase != 2 && this.bossPhase != 3) {
            this.boss.update();
         }

         if (this.bossPhase == 4 || this.bossPhase == 5) {
            this.updateBossUi();
         }

         // During phase 6 the camera tracks the boss instead of the player.
         if (this.bossPhase == 6) {
            this.followActor(this.boss);
         } else if (this.player.isAlive()) {
            this.followActor(this.player);
         }

         this.updateCamera();
      }
   }

   private void paintBossStage(Graphics g) {
      GameUtil.pushClip(g);
      g.setClip(this.viewport.getX(), this.viewport.getY(), this.viewport.getWidth(), this.viewport.getHeight());
      this.tileMap.paint(g);
      this.paintBackLayers(g);
      this.paintVisibleActors(g, this.effects);
      this.paintVisibleActors(g, this.enemies);
      if (this.bossPhase == 1 || this.bossPhase == 2 || this.bossPhase == 3) {
         this.paintBossChair(g);
      }

      if (this.bossPhase != 1 && this.bossPhase != 2 && this.bossPhase != 3) {
         this.boss.draw(g);
      }

      this.player.draw(g);
      this.paintVisibleActors(g, this.shots);
      this.paintVisibleActors(g, this.groupW);
      this.paintFrontLayers(g);
      this.paintScorePopups(g);
      GameUtil.popClip(g);
      this.paintHud(g);
      if (this.bossPhase == 4 || this.bossPhase == 5) {
         this.paintBossMarker(g);
         this.paintBossUi(g, 26, 174);
      }

      if (this.bossPhase == 2) {
         this.paintDialog(g);
      }

      if (this.bossPhase == 5) {
         this.paintEnding(g);
      }

      if (this.bossPhase == 8) {
         fillOverlay(g, this.fadeLevel, 16777215);
      }

   }

   /**
    * Right and bottom are taken from the tile after the last one, so tRight and tBottom are
    * inclusive: tiles 4 to 23 end where tile 24 begins.
    */
   private void setTileBounds(int tx, int ty, int tRight, int tBottom) {
      int left = this.tileMap.tileLeft(tx);
      int top = this.tileMap.tileTop(ty);
      int right = this.tileMap.tileLeft(tRight + 1);
      int bottom = this.tileMap.tileTop(tBottom + 1);
      this.tileMap.setBounds(left, top, right, bottom);
   }

   /**
    * change loads the tile sheet m<levelBgIndex>.png cut into 16-pixel cells, and force loads the
    * tile grid. Both need loadLevelData first, for levelBgIndex and the ids.
    */
   private void loadMap(boolean change, boolean force) {
      XdfResourceReader reader = new XdfResourceReader("/r5", true);
      MediaResource rc = null;
      if (change) {
         rc = reader.get("m" + this.levelBgIndex + ".png");
         this.levelSheet = TileSheet.fromCellSize(rc.createImage(), 16, 16);
      }

      if (force) {
         rc = reader.get(this.mapFileName(this.worldId, this.levelId));
         this.levelTiles = MapDataReader.read(rc)[0];
      }

   }

   private void applyMap() {
      this.tileMap.setTiles(this.levelSheet, this.levelTiles);
   }

   /**
    * A fresh Fighter is made per read; applyPlayerSprites later gives it images and the contract
    * values.
    */
   private void readPlayer(DataInputStream in) {
      this.player = new Fighter();
      this.player.readState(in);
   }

   private void loadPlayerSprites() {
      XdfResourceReader reader = new XdfResourceReader("/r6", true);
      this.spriteImageA = reader.get("player.png").createImage();
      this.spriteReaderA = new SpriteDataReader(reader.get("player.sprite"));
      this.player.setSprite(this.spriteImageA, this.spriteReaderA);
   }

   /**
    * The images are set again here because restartScene skips loadPlayerSprites; initFromSpawn
    * then applies the current contract.
    */
   private void applyPlayerSprites() {
      this.player.setSprite(this.spriteImageA, this.spriteReaderA);
      this.player.initFromSpawn(this.currentContract);
   }

   /**
    * A leading boolean says whether a boss record follows. Without one, the boss field keeps
    * whatever it held.
    */
   private void readBoss(DataInputStream in) {
      try {
         boolean hasBoss = in.readBoolean();
         if (hasBoss) {
            this.boss = new StageScene();
            this.boss.readState(in);
         }

      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Loads the boss and chair art from /r8 in one request; applyBossSprites attaches them.
    */
   private void loadBossSprites() {
      String[] fileNames = new String[]{"boss.png", "boss.sprite", "bossInChair.png", "bossInChair.sprite"};
      XdfResourceReader reader = new XdfResourceReader("/r8", true);
      MediaResource[] rcs = reader.getAll(fileNames);
      this.spriteImageB = rcs[0].createImage();
      this.spriteReaderB = new SpriteDataReader(rcs[1]);
      this.spriteImageC = rcs[2].createImage();
      this.spriteReaderC = new SpriteDataReader(rcs[3]);
   }

   /**
    * The chair renderer is rebuilt on each call, so its animation starts over together with the
    * boss.
    */
   private void applyBossSprites() {
      this.boss.setSprite(this.spriteImageB, this.spriteReaderB);
      this.boss.resetStage();
      this.bossSprite = new TileMapRenderer(this.spriteImageC, this.spriteReaderC);
   }

   /**
    * Reads a count byte and then that many enemy sprite ids. readByte is signed, so counts above
    * 127 come out negative.
    */
   private void readEnemyIds(DataInputStream in) {
      try {
         byte count = in.readByte();
         this.bytesA = new byte[count];

         for(int i = 0; i < count; ++i) {
            this.bytesA[i] = in.readByte();
         }

      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Each enemy reads its own record from the stream, so the count byte and the records must match
    * exactly.
    */
   private void readEnemies(DataInputStream in) {
      try {
         byte count = in.readByte();

         for(int i = 0; i < count; ++i) {
            Monster enemy = new Monster();
            enemy.readState(in);
            this.enemies.addElement(enemy);
         }

      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Loads enemy<id>.png and enemy<id>.sprite for each id that readEnemyIds listed, into slot
    * id-1.
    */
   private void loadEnemySprites() {
      this.loadSprites("/r7", "enemy", this.bytesA, this.imagesA, this.readersA);
   }

   /**
    * Kind 0 or below gets no sprite; every enemy then runs updateByMode.
    */
   private void applyEnemySprites() {
      int count = this.enemies.size();

      for(int i = 0; i < count; ++i) {
         Monster m = (Monster)this.enemies.elementAt(i);
         int id = m.getKind();
         int index = id - 1;
         if (index >= 0) {
            m.setSprite(this.imagesA[index], this.readersA[index]);
         }

         m.updateByMode();
      }

   }

   /**
    * Shots always use id 1, that is shot1.png and shot1.sprite from /r11.
    */
   private void loadShotSprites() {
      byte[] ids = new byte[]{1};
      this.bytesC = ids;
      this.loadSprites("/r11", "shot", this.bytesC, this.imagesC, this.readersC);
   }

   /**
    * A projectile whose sprite id is 0 or below launches without images.
    */
   public void addShot(byte id, int ox, int oy, byte dir, byte speed, short dmg, short distance) {
      Projectile shot = new Projectile(id);
      int index = shot.getSpriteId() - 1;
      if (index >= 0) {
         shot.setSprite(this.imagesC[index], this.readersC[index]);
      }

      shot.launch(ox, oy, dir, speed, dmg, distance);
      this.shots.addElement(shot);
   }

   /**
    * Slots 0 to 2 are always filled. Slot 3 is filled only on normal stages and slots 4 to 6 only
    * on boss stages, so the others stay null for that stage type.
    */
   private void loadSpriteEffects() {
      XdfResourceReader reader = new XdfResourceReader("/r10", true);
      Image image = null;
      SpriteDataReader reader2 = null;
      Image[] images = new Image[7];
      SpriteDataReader[] readers = new SpriteDataReader[images.length];
      MediaResource[] rcs = reader.getAll(new String[]{"eatProp.png", "eatProp.sprite", "eatCoin.png", "eatCoin.sprite", "explode.png", "explode.sprite"});
      images[0] = rcs[0].createImage();
      readers[0] = new SpriteDataReader(rcs[1]);
      images[1] = rcs[2].createImage();
      readers[1] = new SpriteDataReader(rcs[3]);
      images[2] = rcs[4].createImage();
      readers[2] = new SpriteDataReader(rcs[5]);
      if (!this.isBossStage()) {
         rcs = reader.getAll(new String[]{"smoke.png", "smoke.sprite"});
         images[3] = rcs[0].createImage();
         readers[3] = new SpriteDataReader(rcs[1]);
      } else {
         rcs = reader.getAll(new String[]{"lightning.png", "lightning.sprite", "hint.png", "hint.sprite", "bossAttack.png", "bossAttack.sprite"});
         images[4] = rcs[0].createImage();
         readers[4] = new SpriteDataReader(rcs[1]);
         images[5] = rcs[2].createImage();
         readers[5] = new SpriteDataReader(rcs[3]);
         images[6] = rcs[4].createImage();
         readers[6] = new SpriteDataReader(rcs[5]);
      }

      CharacterSprite.setSprites(images, readers);
   }

   public CharacterSprite addSpriteEffect(byte type, byte duration, int x, int y) {
      CharacterSprite s = CharacterSprite.create(type, duration, x, y);
      this.groupW.addElement(s);
      return s;
   }

   public CharacterSprite addAttachedEffect(byte type, byte duration, Actor parent) {
      CharacterSprite s = CharacterSprite.createAttached(type, duration, parent);
      this.groupW.addElement(s);
      return s;
   }

   /**
    * Walks backwards so that removing an element does not skip the next one; every effect of the
    * given type is removed.
    */
   public void removeSpriteEffects(byte type) {
      for(int i = this.groupW.size() - 1; i >= 0; --i) {
         CharacterSprite s = (CharacterSprite)this.groupW.elementAt(i);
         if (s.getType() == type) {
            this.groupW.removeElementAt(i);
         }
      }

   }

   public void addScorePopup(int stringId, int x, int y) {
      Effect effect = new Effect(stringId, x, y);
      this.groupX.addElement(effect);
   }

   /**
    * Walks backwards so finished popups can be removed in place.
    */
   private void updateScorePopups() {
      for(int i = this.groupX.size() - 1; i >= 0; --i) {
         Effect effect = (Effect)this.groupX.elementAt(i);
         effect.update();
         if (effect.isFinished()) {
            this.groupX.removeElementAt(i);
         }
      }

   }

   private void paintScorePopups(Graphics g) {
      for(int i = this.groupX.size() - 1; i >= 0; --i) {
         Effect effect = (Effect)this.groupX.elementAt(i);
         effect.paint(g);
      }

   }

   /**
    * Non-boss stages load nothing here; on boss stages the marker images come from /r11.
    */
   private void loadMarkerSprites() {
      String[] fileNames = new String[]{"map.png", "map.sprite"};
      Image image = null;
      SpriteDataReader reader = null;
      MediaResource[] rcs = null;
      if (this.isBossStage()) {
         XdfResourceReader reader2 = new XdfResourceReader("/r11", true);
         rcs = reader2.getAll(fileNames);
         extraImages[2] = rcs[0].createImage();
         extraSprites[2] = new SpriteDataReader(rcs[1]);
      }

   }

   /**
    * Flat levelTable index of the current level, or -1 if the pair is not listed.
    */
   public int getLevelOrdinal() {
      return findLevelIndex(this.worldId, this.levelId);
   }

   /**
    * Markers are Creature objects, and each one reads its own record.
    */
   private void readMarkers(DataInputStream in) {
      try {
         byte count = in.readByte();

         for(int i = 0; i < count; ++i) {
            Creature em = new Creature();
            em.readFromStream(in);
            this.effects.addElement(em);
         }

      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Sprite id 0 or below gives no image; every marker is then placed at its spawn.
    */
   private void applyMarkerSprites() {
      int count = this.effects.size();

      for(int i = 0; i < count; ++i) {
         Creature em = (Creature)this.effects.elementAt(i);
         int id = em.getSpriteId();
         int index = id - 1;
         if (index >= 0) {
            em.setSprite(extraImages[index], extraSprites[index]);
         }

         em.placeAtSpawn();
      }

   }

   /**
    * Sprite id minus one picks the slot in extraImages, which must already be loaded.
    */
   public Creature addMarker(byte id, int amount, int x, int y, byte dir) {
      Creature em = new Creature(id);
      int index = em.getSpriteId() - 1;
      if (index >= 0) {
         em.setSprite(extraImages[index], extraSprites[index]);
      }

      em.launch(amount, x, y, dir);
      this.effects.addElement(em);
      return em;
   }

   /**
    * Type 5 is the marker that findMapMarker looks for. It is always given a sprite, so its slot
    * must be loaded.
    */
   private void addMapMarker(int x, int y, int amount, int speed) {
      byte id = 5;
      Creature em = new Creature(id);
      int index = em.getSpriteId() - 1;
      em.setSprite(extraImages[index], extraSprites[index]);
      em.placeAt(x, y, amount, speed);
      this.effects.addElement(em);
   }

   /**
    * Returns the first type 5 marker in the effects list, or null.
    */
   private Creature findMapMarker() {
      int count = this.effects.size();

      for(int i = 0; i < count; ++i) {
         Creature em = (Creature)this.effects.elementAt(i);
         int id = em.getType();
         if (id == 5) {
            return em;
         }
      }

      return null;
   }

   private void readPropIds(DataInputStream in) {
      try {
         byte count = in.readByte();
         this.bytesB = new byte[count];

         for(int i = 0; i < count; ++i) {
            this.bytesB[i] = in.readByte();
         }

      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Reads a count byte and then that many SpriteActor records into the given group.
    */
   private void readProps(DataInputStream in, Vector vector) {
      try {
         byte count = in.readByte();

         for(int i = 0; i < count; ++i) {
            SpriteActor prop = new SpriteActor();
            prop.readFrom(in);
            vector.addElement(prop);
         }

      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   private void loadPropSprites() {
      this.loadSprites("/r9", "t", this.bytesB, this.imagesB, this.readersB);
   }

   /**
    * The group order here must match the file: D, E, F and so on through V.
    */
   private void readAllProps(DataInputStream in) {
      this.readProps(in, this.groupD);
      this.readProps(in, this.groupE);
      this.readProps(in, this.groupF);
      this.readProps(in, this.groupG);
      this.readProps(in, this.groupH);
      this.readProps(in, this.groupI);
      this.readProps(in, this.groupJ);
      this.readProps(in, this.groupK);
      this.readProps(in, this.groupL);
      this.readProps(in, this.groupM);
      this.readProps(in, this.groupN);
      this.readProps(in, this.groupO);
      this.readProps(in, this.groupP);
      this.readProps(in, this.groupQ);
      this.readProps(in, this.groupR);
      this.readProps(in, this.groupS);
      this.readProps(in, this.groupT);
      this.readProps(in, this.groupU);
      this.readProps(in, this.groupV);
   }

   private void applyAllPropSprites() {
      this.applyPropSprites(this.groupD);
      this.applyPropSprites(this.groupE);
      this.applyPropSprites(this.groupF);
      this.applyPropSprites(this.groupG);
      this.applyPropSprites(this.groupH);
      this.applyPropSprites(this.groupI);
      this.applyPropSprites(this.groupJ);
      this.applyPropSprites(this.groupK);
      this.applyPropSprites(this.groupL);
      this.applyPropSprites(this.groupM);
      this.applyPropSprites(this.groupN);
      this.applyPropSprites(this.groupO);
      this.applyPropSprites(this.groupP);
      this.applyPropSprites(this.groupQ);
      this.applyPropSprites(this.groupR);
      this.applyPropSprites(this.groupS);
      this.applyPropSprites(this.groupT);
      this.applyPropSprites(this.groupU);
      this.applyPropSprites(this.groupV);
   }

   /**
    * Sprite id 0 or below gives no image; every prop still runs prepare.
    */
   private void applyPropSprites(Vector v) {
      int count = v.size();

      for(int i = 0; i < count; ++i) {
         SpriteActor prop = (SpriteActor)v.elementAt(i);
         int id = prop.getSpriteId();
         int index = id - 1;
         if (index >= 0) {
            prop.setSprite(this.imagesB[index], this.readersB[index]);
         }

         prop.prepare();
      }

   }

   /**
    * The back layers draw before the actors in this order. groupF is drawn in full, without the
    * in-view test the others use.
    */
   private void paintBackLayers(Graphics g) {
      this.paintVisibleActors(g, this.groupM);
      this.paintVisibleActors(g, this.groupQ);
      this.paintVisibleActors(g, this.groupO);
      this.paintVisibleActors(g, this.groupS);
      this.paintVisibleActors(g, this.groupD);
      this.paintActors(g, this.groupF);
      this.paintVisibleActors(g, this.groupG);
      this.paintVisibleActors(g, this.groupH);
      this.paintVisibleActors(g, this.groupK);
      this.paintVisibleActors(g, this.groupL);
      this.paintVisibleActors(g, this.groupN);
      this.paintVisibleActors(g, this.groupE);
   }

   /**
    * These three layers draw above the player and the enemies.
    */
   private void paintFrontLayers(Graphics g) {
      this.paintVisibleActors(g, this.groupR);
      this.paintVisibleActors(g, this.groupP);
      this.paintVisibleActors(g, this.groupI);
   }

   /**
    * Maps a prop type to the group that holds it: 1-3 groupD; 4, 5 and 18 groupE; 6-8 groupF; 9-16
    * groupG to groupN, one each; 21-23 groupT to groupV. Types without a case, such as 17, 19 and
    * 20, give null.
    */
   public SpriteActor findProp(byte type, int index) {
      SpriteActor result = null;
      switch(type) {
      case 1:
      case 2:
      case 3:
         result = this.findPropIn(this.groupD, type, index);
         break;
      case 4:
      case 5:
      case 18:
         result = this.findPropIn(this.groupE, type, index);
         break;
      case 6:
      case 7:
      case 8:
         result = this.findPropIn(this.groupF, type, index);
         break;
      case 9:
         result = this.findPropIn(this.groupG, type, index);
         break;
      case 10:
         result = this.findPropIn(this.groupH, type, index);
         break;
      case 11:
         result = this.findPropIn(this.groupI, type, index);
         break;
      case 12:
         result = this.findPropIn(this.groupJ, type, index);
         break;
      case 13:
         result = this.findPropIn(this.groupK, type, index);
         break;
      case 14:
         result = this.findPropIn(this.groupL, type, index);
         break;
      case 15:
         result = this.findPropIn(this.groupM, type, index);
         break;
      case 16:
         result = this.findPropIn(this.groupN, type, index);
         break;
      case 21:
         result = this.findPropIn(this.groupT, type, index);
         break;
      case 22:
         result = this.findPropIn(this.groupU, type, index);
         break;
      case 23:
         result = this.findPropIn(this.groupV, type, index);
      }

      return result;
   }

   /**
    * Scans from the end, so when two props share a type and index the later one wins; returns null
    * when none matches.
    */
   private SpriteActor findPropIn(Vector v, byte type, int level) {
      for(int i = v.size() - 1; i >= 0; --i) {
         SpriteActor prop = (SpriteActor)v.elementAt(i);
         if (prop.getKind() == type && prop.getIndex() == level) {
            return prop;
         }
      }

      return null;
   }

   /**
    * Returns a new Vector on each call: the enemies in view, followed by the boss when it exists
    * and is in view.
    */
   public Vector getVisibleTargets() {
      Vector result = new Vector();

      for(int i = 0; i < this.enemies.size(); ++i) {
         Actor enemy = (Monster)this.enemies.elementAt(i);
         if (enemy.isInView()) {
            result.addElement(enemy);
         }
      }

      if (this.boss != null && this.boss.isInView()) {
         result.addElement(this.boss);
      }

      return result;
   }

   /**
    * Replaces any earlier quake with a new one on the viewport and vibrates for 100 times
    * Oscillator's duration value.
    */
   public void startQuake() {
      this.quake = Oscillator.create(this.viewport);
      this.quake.start();
      int tick = Oscillator.getDuration() * 100;
      this.vibrate(tick);
   }

   public void stopQuake() {
      if (this.quake != null) {
         this.quake.stop();
      }

   }

   /**
    * Vibration depends on SaveData's musicOn flag, not soundOn.
    */
   public void vibrate(int duration) {
      if (SaveData.getInstance().musicOn) {
         MainMidlet.getInstance().vibrate(duration);
      }

   }

   /**
    * Aims at the same target as centerOnActor. follow is used during play, while jumpTo places the
    * camera at level start.
    */
   private void followActor(Actor actor) {
      int sx = this.cameraX(actor);
      int sy = this.cameraY(actor);
      this.tileMap.getCamera().follow(sx, sy);
   }

   private void centerOnActor(Actor actor) {
      int sx = this.cameraX(actor);
      int sy = this.cameraY(actor);
      this.tileMap.getCamera().jumpTo(sx, sy);
   }

   /**
    * Facing 1 leaves the actor viewWidth pixels from the view's left edge; any other facing leaves
    * it mapOffsetX pixels from that edge. Example: an actor at x 1000 facing 1 with viewWidth 160
    * gives a camera x of 840.
    */
   private int cameraX(Actor actor) {
      short sx = actor.getFacing() == 1 ? viewWidth : mapOffsetX;
      int result = actor.getX() - sx;
      return result;
   }

   /**
    * The actor always sits viewHeight pixels below the camera's top.
    */
   private int cameraY(Actor actor) {
      short sy = viewHeight;
      int result = actor.getY() - sy;
      return result;
   }

   /**
    * Each id becomes a .png and .sprite pair fetched in one request and stored at slot id-1.
    * Example: name enemy with ids {3, 7} loads enemy3 and enemy7 into slots 2 and 6. An empty id
    * list opens nothing.
    */
   private void loadSprites(String res, String name, byte[] ids, Image[] images, SpriteDataReader[] readers) {
      int count = ids.length;
      if (count > 0) {
         XdfResourceReader reader = new XdfResourceReader(res, true);
         String[] fileNames = new String[count * 2];

         int i;
         for(i = 0; i < count; ++i) {
            fileNames[i * 2] = name + ids[i] + ".png";
            fileNames[i * 2 + 1] = name + ids[i] + ".sprite";
         }

         MediaResource[] rcs = reader.getAll(fileNames);

         for(i = 0; i < count; ++i) {
            int index = ids[i] - 1;
            images[index] = rcs[i * 2].createImage();
            readers[index] = new SpriteDataReader(rcs[i * 2 + 1]);
         }
      }

   }

   /**
    * Updates from the end so hidden actors can be removed in place without skipping any.
    */
   private void updateActors(Vector v) {
      for(int i = v.size() - 1; i >= 0; --i) {
         Actor sprite = (Actor)v.elementAt(i);
         sprite.update();
         if (sprite.isHidden()) {
            v.removeElementAt(i);
         }
      }

   }

   private void paintVisibleActors(Graphics g, Vector v) {
      for(int i = v.size() - 1; i >= 0; --i) {
         Actor sprite = (Actor)v.elementAt(i);
         if (sprite.isInView()) {
            sprite.draw(g);
         }
      }

   }

   private void paintActors(Graphics g, Vector v) {
      for(int i = v.size() - 1; i >= 0; --i) {
         Actor sprite = (Actor)v.elementAt(i);
         sprite.draw(g);
      }

   }

   /**
    * Captures the level maxima that saveLevelRecord later stores.
    */
   private void countTargets() {
      this.enemyCount = this.countEnemies();
      this.enemyHp = this.sumEnemyHp();
      this.coinTotal = this.sumCoins();
   }

   private int countEnemies() {
      return this.enemies.size();
   }

   private int sumEnemyHp() {
      int result = 0;
      int count = this.enemies.size();

      for(int i = 0; i < count; ++i) {
         Monster enemy = (Monster)this.enemies.elementAt(i);
         result += enemy.getMaxValue();
      }

      return result;
   }

   /**
    * Sums the amounts of markers whose effect type is 4.
    */
   private int sumCoins() {
      int result = 0;
      int count = this.effects.size();

      for(int i = 0; i < count; ++i) {
         Creature effect = (Creature)this.effects.elementAt(i);
         int type = effect.getEffectType();
         if (type == 4) {
            result += effect.getAmount();
         }
      }

      return result;
   }

   /**
    * Sums every level record of the current world, then averages three percentages. A maximum of 0
    * becomes 1 to avoid dividing by zero. Example: kills 8 of 10, hits 30 of 40 and score 45 of 50
    * give (80 + 75 + 90) / 3 = 81.
    */
   private void computeWorldScore() {
      int count = getLevelCount(this.worldId);
      // The totals are this world's alone.
      this.totalKills = 0;
      this.totalHits = 0;
      this.totalScore = 0;
      this.totalMaxKills = 0;
      this.totalMaxHits = 0;
      this.totalMaxScore = 0;

      for(int level = 1; level <= count; ++level) {
         int levelIndex = findLevelIndex(this.worldId, level);
         Contract record = SaveData.getInstance().getLevelRecord(levelIndex);
         this.totalKills += record.kills;
         this.totalHits += record.hits;
         this.totalScore += record.score;
         this.totalMaxKills += record.maxKills;
         this.totalMaxHits += record.maxHits;
         this.totalMaxScore += record.maxScore;
      }

      if (this.totalMaxKills == 0) {
         this.totalMaxKills = 1;
      }

      if (this.totalMaxHits == 0) {
         this.totalMaxHits = 1;
      }

      if (this.totalMaxScore == 0) {
         this.totalMaxScore = 1;
      }

      int score1 = this.totalKills * 100 / this.totalMaxKills;
      int score2 = this.totalHits * 100 / this.totalMaxHits;
      int score3 = this.totalScore * 100 / this.totalMaxScore;
      this.scoreFinal = (short)((score1 + score2 + score3) / 3);
   }

   /**
    * Changes the level's SaveData record in place before saveLevelOver. hits holds the best combo
    * and maxHits the summed enemy HP from countTargets, so the world's hit percentage compares
    * those two.
    */
   private void saveLevelRecord() {
      int levelIndex = findLevelIndex(this.worldId, this.levelId);
      Contract contract = SaveData.getInstance().getLevelRecord(levelIndex);
      contract.maxHp = this.player.getMaxValue();
      contract.hp = this.player.getValue();
      contract.sp = this.player.getGuard();
      contract.kills = this.player.getHitCount();
      contract.hits = this.player.getMaxCombo();
      contract.score = this.player.getMoney();
      contract.maxKills = this.enemyCount;
      contract.maxHits = this.enemyHp;
      contract.maxScore = this.coinTotal;
      SaveData.getInstance().saveLevelOver();
   }

   private void finishWorld() {
      this.computeWorldScore();
      SaveData.getInstance().setStageOver(this.worldId, this.scoreFinal);
      SaveData.getInstance().saveStageOver();
   }

   /**
    * Below 60 gives 3, 60-79 gives 2, 80-89 gives 0, and 90 or more gives 1; gradeChars turns
    * these into C, B, A and S. Example: 81 gives 0, shown as 'A'.
    */
   private byte gradeOf(int score) {
      byte grade;
      if (score < 60) {
         grade = 3;
      } else if (score < 80) {
         grade = 2;
      } else if (score < 90) {
         grade = 0;
      } else {
         grade = 1;
      }

      return grade;
   }

   private void setResultStep(byte n) {
      switch(n) {
      case 1:
         this.scoreCount = 0;
         break;
      case 2:
         this.hitCount = 0;
         break;
      case 3:
         this.killCount = 0;
         break;
      case 4:
         this.resultGrade = this.gradeOf(this.scoreFinal);
         this.gradeSprite.setAnimation(this.resultGrade);
         break;
      case 5:
         this.gradeUnderline.setAnimation(0);
         break;
      case 6:
         GameCanvas.getInstance().resetScroll();
      }

      this.resultStep = n;
   }

   private void beginResult() {
      this.setResultStep((byte)1);
   }

   /**
    * Steps 1 to 3 count one unit per frame toward the world totals, and any key jumps straight to
    * the total. Without a key, a score of 900 takes 900 frames to count.
    */
   private void updateResult() {
      int step;
      switch(this.resultStep) {
      case 1:
         step = 1;
         this.scoreCount += step;
         if (this.scoreCount >= this.totalScore || GameScreen.anyKeyPressed()) {
            this.scoreCount = this.totalScore;
            this.setResultStep((byte)2);
         }
         break;
      case 2:
         step = 1;
         this.hitCount += step;
         if (this.hitCount >= this.totalHits || GameScreen.anyKeyPressed()) {
            this.hitCount = this.totalHits;
            this.setResultStep((byte)3);
         }
         break;
      case 3:
         step = 1;
         this.killCount += step;
         if (this.killCount >= this.totalKills || GameScreen.anyKeyPressed()) {
            this.killCount = this.totalKills;
            this.setResultStep((byte)4);
         }
         break;
      case 4:
         this.gradeSprite.advanceCursor();
         if (this.gradeSprite.isFinished()) {
            this.setResultStep((byte)5);
         }
         break;
      case 5:
         this.gradeUnderline.advanceCursor();
         if (this.gradeUnderline.isFinished()) {
            this.setResultStep((byte)6);
         }
         break;
      case 6:
         if (GameScreen.anyKeyPressed()) {
            this.setState((byte)9);
         }
      }

   }

   /**
    * Each step draws everything from the earlier steps again and adds its own part.
    */
   private void paintResult(Graphics g) {
      switch(this.resultStep) {
      case 1:
         this.paintResultFrame(g);
         this.paintScoreCount(g);
         break;
      case 2:
         this.paintResultFrame(g);
         this.paintScoreCount(g);
         this.paintHitCount(g);
         break;
      case 3:
         this.paintResultFrame(g);
         this.paintScoreCount(g);
         this.paintHitCount(g);
         this.paintKillCount(g);
         break;
      case 4:
         this.paintResultFrame(g);
         this.paintScoreCount(g);
         this.paintHitCount(g);
         this.paintKillCount(g);
         this.paintResultGrade(g);
         break;
      case 5:
         this.paintResultFrame(g);
         this.paintScoreCount(g);
         this.paintHitCount(g);
         this.paintKillCount(g);
         this.paintResultGrade(g);
         this.paintResultUnderline(g);
         break;
      case 6:
         this.paintResultFrame(g);
         this.paintScoreCount(g);
         this.paintHitCount(g);
         this.paintKillCount(g);
         this.paintResultGrade(g);
         this.paintResultUnderline(g);
         this.paintResultPrompt(g);
      }

   }

   /**
    * The result screen draws over the live play scene, dimmed with fillOverlay level 40; the icons
    * and labels sit in three rows 32 pixels apart.
    */
   private void paintResultFrame(Graphics g) {
      this.paintPlaying(g);
      fillOverlay(g, 40, 0);
      int titleRadius = 12;
      String levelTitle = getLevelName(this.worldId);
      g.setColor(16749472);
      int x = GameScreen.halfWidth;
      int y = titleRadius;
      g.drawString(levelTitle, x, y, Graphics.TOP | Graphics.HCENTER);
      int count = cutsceneLabels.length;
      x = scoreX1;
      y = scoreX2;
      int yD = 32;

      int i;
      for(i = 0; i < count; ++i) {
         this.iconSheet.drawCell(g, i, 0, x, y + yD * i, 20);
      }

      g.setColor(15781500);
      x = scoreX3;
      y = scoreX4;
      yD = 32;

      for(i = 0; i < count; ++i) {
         g.drawString(cutsceneLabels[i], x, y + yD * i, Graphics.TOP | Graphics.RIGHT);
      }

   }

   /**
    * The three counters share x scoreX5 and sit at scoreX6, +32 and +64, beside their labels.
    */
   private void paintScoreCount(Graphics g) {
      int x = scoreX5;
      int y = scoreX6;
      g.setColor(16749472);
      g.drawString("" + this.scoreCount, x, y, Graphics.TOP | Graphics.RIGHT);
   }

   private void paintHitCount(Graphics g) {
      int x = scoreX5;
      int y = scoreX6 + 32;
      g.setColor(16749472);
      g.drawString("" + this.hitCount, x, y, Graphics.TOP | Graphics.RIGHT);
   }

   private void paintKillCount(Graphics g) {
      int x = scoreX5;
      int y = scoreX6 + 64;
      g.setColor(16749472);
      g.drawString("" + this.killCount, x, y, Graphics.TOP | Graphics.RIGHT);
   }

   private void paintResultGrade(Graphics g) {
      int x = scoreX7;
      int y = scoreX8;
      this.gradeSprite.drawCell(g, x, y);
   }

   private void paintResultUnderline(Graphics g) {
      int x = scoreX9;
      int y = scoreX10;
      this.gradeUnderline.drawCell(g, x, y);
   }

   private void paintResultPrompt(Graphics g) {
      GameCanvas.getInstance().tickScroll();
      if (GameCanvas.getInstance().isScrollActive()) {
         int x = GameScreen.halfWidth;
         int y = scoreX11;
         g.setColor(15781500);
         g.drawString("Нажмите любую клавишу...", x, y, Graphics.TOP | Graphics.HCENTER);
      }

   }

   private void setSaveMode(byte state) {
      this.saveMode = state;
   }

   private void beginSaveStone() {
      String question = "Священный камень! На нем можна записать вашы данные! Сохранить игру?";
      GameCanvas.getInstance().setTextNote(question);
      this.setSaveMode((byte)1);
   }

   /**
    * Confirm sends save request 8 and waits in mode 4 for onStoneSaveDone or onStoneSaveFailed,
    * while back drops the checkpoint and resumes play. After a failure, confirm resumes play.
    */
   private void updateSaveStone() {
      switch(this.saveMode) {
      case 1:
         if (GameScreen.isPressed(393280)) {
            GameCanvas.getInstance().setTextNote("Подождите……");
            this.setSaveMode((byte)4);
            GameCanvas.getInstance().network.applyLevel(8, 2);
         } else if (GameScreen.isPressed(1572864)) {
            this.clearCheckpoint();
            this.resumeGame();
         }
         break;
      case 2:
         if (GameScreen.isPressed(393280)) {
            this.resumeGame();
         }
         break;
      case 3:
         ShopScreen.getInstance().updateContract();
      }

   }

   public void clearCheckpoint() {
      this.checkpointIndex = 0;
   }

   private void paintSaveStone(Graphics g) {
      switch(this.saveMode) {
      case 1:
         this.paintPlaying(g);
         GameCanvas.getInstance().drawTextBox(g, true);
         GameCanvas.getInstance().drawButtons(g, (byte)1, (byte)1);
         GameCanvas.getInstance().drawButtons(g, (byte)2, (byte)2);
         break;
      case 2:
         this.paintPlaying(g);
         GameCanvas.getInstance().drawTextBox(g, true);
         GameCanvas.getInstance().drawButtons(g, (byte)1, (byte)1);
         break;
      case 3:
         ShopScreen.getInstance().drawContract(g);
         break;
      case 4:
         this.paintPlaying(g);
         GameCanvas.getInstance().drawTextBox(g, true);
      }

   }

   public void onStoneSaveDone() {
      this.setSaveMode((byte)3);
      ShopScreen.getInstance().startContract((byte)2);
   }

   /**
    * A failed save also resets checkpointIndex to 0.
    */
   public void onStoneSaveFailed() {
      this.setSaveMode((byte)2);
      GameCanvas.getInstance().setTextNote("Игра не будет сохранена, пожалуйста, проверьте телефон и повторите попытку.");
      this.clearCheckpoint();
   }

   private void setStageEndMode(byte n) {
      this.stageEndMode = n;
   }

   /**
    * The question shown depends on whether the exit leads into a boss level.
    */
   private void beginStageEnd() {
      this.setStageEndMode((byte)1);
      String title;
      if (this.isStageComplete()) {
         title = "здесь указывает на силу договора, с тем чтобы защитить главного персонажа";
         GameCanvas.getInstance().setTextNote(title);
      } else {
         title = "Новое приключение вот-вот начнется, вы готовы?  Хочешь сохранить игру?";
         GameCanvas.getInstance().setTextNote(title);
      }

   }

   /**
    * Confirm sends one of two save requests, 11 when the exit leads to a boss level and 9
    * otherwise, and waits in mode 4. Back either quits to the menu or enters the next level
    * without saving. After a failure, confirm shows the question again.
    */
   private void updateStageEnd() {
      switch(this.stageEndMode) {
      case 1:
         if (GameScreen.isPressed(393280)) {
            byte state;
            if (this.isStageComplete()) {
               state = 4;
               this.setStageEndMode(state);
               GameCanvas.getInstance().setTextNote("Подождите……");
               GameCanvas.getInstance().network.applyLevel(11, 2);
            } else {
               state = 4;
               this.setStageEndMode(state);
               GameCanvas.getInstance().setTextNote("Подождите……");
               GameCanvas.getInstance().network.applyLevel(9, 2);
            }
         } else if (GameScreen.isPressed(1572864)) {
            if (this.isStageComplete()) {
               this.quitToMenu();
            } else {
               this.enterSelectedLevel();
            }
         }
         break;
      case 2:
         if (GameScreen.isPressed(393280)) {
            this.setStageEndMode((byte)1);
            if (this.isStageComplete()) {
               GameCanvas.getInstance().setTextNote("здесь указывает на силу договора, с тем чтобы защитить главного персонажа");
            } else {
               GameCanvas.getInstance().setTextNote("Новое приключение вот-вот начнется, вы готовы?  Хочешь сохранить игру?");
            }
         }
         break;
      case 3:
         ShopScreen.getInstance().updateContract();
      }

   }

   private void paintStageEnd(Graphics g) {
      switch(this.stageEndMode) {
      case 1:
         GameUtil.clearScreen(g);
         Rect r = GameCanvas.getInstance().fullRect();
         GameCanvas.getInstance().drawTextLine(g, r.x, r.y, r.width, r.height);
         GameCanvas.getInstance().drawButtons(g, (byte)1, (byte)1);
         GameCanvas.getInstance().drawButtons(g, (byte)2, (byte)2);
         break;
      case 2:
         GameUtil.clearScreen(g);
         g.setColor(16776960);
         GameCanvas.getInstance().drawTextBox(g, true);
         GameCanvas.getInstance().drawButtons(g, (byte)1, (byte)1);
         break;
      case 3:
         ShopScreen.getInstance().drawContract(g);
         break;
      case 4:
         GameUtil.clearScreen(g);
         g.setColor(16776960);
         GameCanvas.getInstance().drawTextBox(g, true);
      }

   }

   public void onStageEndSaved() {
      this.setStageEndMode((byte)3);
      ShopScreen.getInstance().startContract((byte)3);
   }

   public void onStageEndSaveFailed() {
      this.setStageEndMode((byte)2);
      GameCanvas.getInstance().setTextNote("К сожалению, записи не удалось, пожалуйста, проверьте телефон и повторите...");
   }

   /**
    * Mode 1 centres the panel horizontally and starts its origin at minus its height, just above
    * the screen top.
    */
   private void setPanelMode(byte n) {
      switch(n) {
      case 1:
         this.bloodPanel.setOrigin(GameScreen.halfWidth, -this.bloodPanel.tileMap.getHeight(0));
         this.bloodPanel.setAnimation(0);
         break;
      case 2:
         this.bloodPanel.setAnimation(1);
         break;
      case 3:
         this.bloodPanel.setAnimation(2);
      }

      this.panelMode = n;
   }

   private void beginGameOver() {
      gameOverTitleY = 38;
      gameOverTextY = 82;
      this.setGameOverMode((byte)1);
      this.setPanelMode((byte)1);
   }

   /**
    * The panel animates in every mode. Mode 4 waits for confirm after a failed purchase; mode 5 is
    * the abandon prompt, where confirm restarts the level and back returns to the choice.
    */
   private void updateGameOver() {
      this.updatePanel();
      switch(this.gameOverMode) {
      case 1:
         this.handleGameOverKeys();
         break;
      case 4:
         if (GameScreen.isPressed(393280)) {
            this.setGameOverMode((byte)1);
         }
         break;
      case 5:
         if (GameScreen.isPressed(393280)) {
            this.restartLevel();
         } else if (GameScreen.isPressed(1572864)) {
            this.setGameOverMode((byte)1);
         }
      }

   }

   /**
    * Normal stages keep the scene running behind the panel. There, confirm continues from the save
    * stone if one is found and restarts otherwise, and back quits. Boss stages instead send
    * revival request 10 on confirm, or ask before abandoning on back.
    */
   private void handleGameOverKeys() {
      if (!this.isBossStage()) {
         this.updateNormalStage();
         if (GameScreen.isPressed(393280)) {
            if (this.getCheckpoint() == null) {
               this.restartLevel();
            } else {
               this.continueFromCheckpoint();
            }
         } else if (GameScreen.isPressed(1572864)) {
            this.quitToMenu();
         }
      } else if (GameScreen.isPressed(393280)) {
         this.setGameOverMode((byte)2);
         GameCanvas.getInstance().setTextNote("Подождите……");
         GameCanvas.getInstance().network.applyLevel(10, 2);
      } else if (GameScreen.isPressed(1572864)) {
         String notice = "Отказаться от места воскресения?";
         GameCanvas.getInstance().setTextNote(notice);
         this.setGameOverMode((byte)5);
      }

   }

   /**
    * Slides the panel 4 pixels per frame until its origin reaches 41, then plays the next
    * animation. Example: a 60-pixel panel starts at -60 and needs 26 frames (-60 + 104 = 44,
    * clamped to 41).
    */
   private void updatePanel() {
      switch(this.panelMode) {
      case 1:
         int panelTop = this.bloodPanel.getOriginY();
         int panelMargin = 4;
         int endTop = 41;
         panelTop += panelMargin;
         if (panelTop >= endTop) {
            panelTop = endTop;
         }

         this.bloodPanel.setOriginY(panelTop);
         if (panelTop >= endTop) {
            this.setPanelMode((byte)2);
         }
         break;
      case 2:
         if (this.bloodPanel.isFinished()) {
            this.setPanelMode((byte)3);
         }
      }

      this.bloodPanel.advanceCursor();
   }

   private void paintGameOver(Graphics g) {
      switch(this.gameOverMode) {
      case 1:
         this.paintPanel(g);
         this.paintGameOverText(g);
         GameCanvas.getInstance().drawButtons(g, (byte)1, (byte)1);
         GameCanvas.getInstance().drawButtons(g, (byte)2, (byte)2);
         break;
      case 2:
         this.paintPanel(g);
         GameCanvas.getInstance().drawTextBox(g, true);
         break;
      case 4:
         this.paintPanel(g);
         GameCanvas.getInstance().drawTextBox(g, true);
         GameCanvas.getInstance().drawButtons(g, (byte)1, (byte)1);
         break;
      case 5:
         this.paintPanel(g);
         GameCanvas.getInstance().drawFullBox(g, true);
         GameCanvas.getInstance().drawButtons(g, (byte)1, (byte)1);
         GameCanvas.getInstance().drawButtons(g, (byte)2, (byte)2);
      }

   }

   private void paintGameOverText(Graphics g) {
      g.setFont(GameScreen.defaultFont);
      String notice = "Конец Игры";
      int backColor = 1651513;
      int strokeColor = 10616832;
      int x = GameScreen.halfWidth;
      int y = gameOverTitleY;
      GameUtil.drawShadowString(g, notice, x, y, backColor, strokeColor, 17);
      g.setFont(GameScreen.getFont());
      g.setColor(14277047);
      x = GameScreen.halfWidth;
      y = gameOverTextY;
      if (this.isBossStage()) {
         g.drawString("Будь на месте жизни?", x, y, Graphics.TOP | Graphics.HCENTER);
      } else {
         g.drawString("Следует ли продолжать игру?", x, y, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Fills the area above the panel's origin with the panel colour, so the slide leaves no gap.
    */
   private void paintPanel(Graphics g) {
      this.paintDimmedScene(g);
      int panelHeight = this.bloodPanel.getOriginY();
      if (panelHeight > 0) {
         g.setColor(5111808);
         g.fillRect(0, 0, GameScreen.screenWidth, panelHeight);
      }

      this.bloodPanel.draw(g);
   }

   private void paintDimmedScene(Graphics g) {
      this.paintPlaying(g);
      byte opacity = 36;
      int overlayColor = 7012352;
      fillOverlay(g, opacity, overlayColor);
   }

   /**
    * ColorUtil turns level into an alpha, which is blended with color over the whole screen; the
    * boss fade passes values from 0 to 100.
    */
   public static void fillOverlay(Graphics g, int level, int color) {
      int overlayColor = ColorUtil.alphaOf(level);
      overlayColor = ColorUtil.blend(overlayColor, color);
      TileMapRenderer.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, overlayColor);
   }

   /**
    * The old mode is saved for restoreActionMode. Setting 3 from 1 and then restoring gives 1
    * again, with 3 saved as the previous mode.
    */
   public void setActionMode(byte state) {
      this.previousActionMode = this.actionMode;
      this.actionMode = state;
   }

   public void restoreActionMode() {
      this.setActionMode(this.getPreviousActionMode());
   }

   public byte getActionMode() {
      return this.actionMode;
   }

   public byte getPreviousActionMode() {
      return this.previousActionMode;
   }

   /**
    * Returns -1 when the id is not in the table that readGameState read.
    */
   private int findDialogIndex(int dialogId) {
      for(int i = 0; i < dialogIds.length; ++i) {
         if (dialogIds[i] == dialogId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Needs readGameState to have built the table and the model first.
    */
   public void showDialog(int dialogId) {
      int state = this.findDialogIndex(dialogId);
      menuModel.open(state);
      GameCanvas.getInstance().setTextStyle(14277047, 3750201, (byte)0);
   }

   /**
    * Confirm pages forward and reports done after the last page; back skips the rest. Each handled
    * key is released, so the same press does not also act elsewhere this frame. Returns true only
    * when the dialog has ended.
    */
   private boolean updateDialog() {
      if (GameScreen.isPressed(393280)) {
         GameScreen.releaseKey(393280);
         if (!menuModel.hasMorePages()) {
            menuModel.finish();
            return true;
         }

         menuModel.nextPage();
      } else if (GameScreen.isPressed(1572864)) {
         GameScreen.releaseKey(1572864);
         menuModel.skip();
         return true;
      }

      return false;
   }

   private void paintDialog(Graphics g) {
      GameCanvas canvas = GameCanvas.getInstance();
      canvas.drawFrame(g, 0, 48, GameScreen.screenWidth, 64, true);
      TextLayout layout = menuModel.currentLayout();
      canvas.textPanel.draw(g, layout, 8, 54, 20);
      canvas.drawButtons(g, (byte)1, (byte)3);
      canvas.drawButtons(g, (byte)2, (byte)2);
   }

   /**
    * Three steps: letterbox in to 32 at 4 per frame; a walk built from the first two arguments
    * with the third as its speed; letterbox out to 0 at 4 per frame. startLevel passes the centre
    * of tile (8, 13) and Fighter.dashSpeed.
    */
   public void startBossIntro(int weaponId, int damage, int delay) {
      byte steps = 10;
      this.turnList = new TurnList(steps);
      MoveEntry law = this.createLetterboxIn(32, 4);
      this.turnList.set(0, law);
      law.next = 1;
      law = this.player.createWalkMove(weaponId, damage, delay);
      this.turnList.set(1, law);
      law.next = 2;
      law = this.createLetterboxOut(0, 4);
      this.turnList.set(2, law);
      law.next = -1;
   }

   public void startPlayerMove(int weaponId, int damage, int delay) {
      byte steps = 1;
      this.turnList = new TurnList(steps);
      MoveEntry law = this.player.createWalkMove(weaponId, damage, delay);
      this.turnList.set(0, law);
      law.next = -1;
   }

   /**
    * Runs one script step per call. The state is read once at the top, so a step's start and its
    * updates fall on different frames, and letterbox steps 3 and 4 have no start action. When a
    * step reports done, its next field selects the following slot; -1 or any index out of range
    * ends the script and returns true.
    */
   private boolean updateTurns() {
      byte status = this.turnList.getState();
      MoveEntry law = this.turnList.currentSlot();
      boolean done = false;
      if (status == 0) {
         switch(law.type) {
         case 2:
            this.player.startWalkMove(law);
            break;
         case 5:
            this.player.startJumpMove(law);
            break;
         case 6:
            this.player.startRollMove(law);
            break;
         case 7:
            this.player.startKnockbackMove(law);
            break;
         case 8:
            this.player.startActionMove(law);
            break;
         case 9:
            this.player.startFinisherMove(law);
            break;
         case 10:
            this.player.startItemMove(law);
            break;
         case 11:
            this.player.startWaitMove(law);
         }

         this.turnList.markFinished();
      }

      if (status == 1) {
         switch(law.type) {
         case 2:
            done = this.player.updateWalkMove(law);
            break;
         case 3:
            done = this.updateLetterboxIn(law);
            break;
         case 4:
            done = this.updateLetterboxOut(law);
            break;
         case 5:
            done = this.player.updateJumpMove(law);
            break;
         case 6:
            done = this.player.updateRollMove(law);
            break;
         case 7:
            done = this.player.updateKnockbackMove(law);
            break;
         case 8:
            done = this.player.updateActionMove(law);
            break;
         case 9:
            done = this.player.updateFinisherMove(law);
            break;
         case 10:
            done = this.player.updateItemMove(law);
            break;
         case 11:
            done = this.player.updateWaitMove(law);
         }
      }

      if (done) {
         this.turnList.markCancelled();
         byte nextStep = law.next;
         if (nextStep >= 0 && nextStep < this.turnList.size()) {
            this.turnList.select(nextStep);
         } else {
            return true;
         }
      }

      return false;
   }

   public MoveEntry createLetterboxIn(int maxRange, int speed) {
      MoveEntry law = new MoveEntry();
      law.type = 3;
      law.params = new int[2];
      law.params[0] = maxRange;
      law.params[1] = speed;
      return law;
   }

   /**
    * Grows the bars by speed each frame and clamps at maxRange; with 32 and 4 this takes eight
    * frames.
    */
   public boolean updateLetterboxIn(MoveEntry law) {
      int maxRange = law.params[0];
      int speed = law.params[1];
      this.letterbox += speed;
      if (this.letterbox >= maxRange) {
         this.letterbox = (byte)maxRange;
         return true;
      } else {
         return false;
      }
   }

   public MoveEntry createLetterboxOut(int minRange, int speed) {
      MoveEntry law = new MoveEntry();
      law.type = 4;
      law.params = new int[2];
      law.params[0] = minRange;
      law.params[1] = speed;
      return law;
   }

   public boolean updateLetterboxOut(MoveEntry law) {
      int minRange = law.params[0];
      int speed = law.params[1];
      this.letterbox -= speed;
      if (this.letterbox <= minRange) {
         this.letterbox = (byte)minRange;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns to play first, then starts the player's action 1 and revives it.
    */
   public void revivePlayer() {
      this.setState((byte)2);
      this.player.startAction((byte)1);
      this.player.revive();
   }

   /**
    * Shows a failure note in mode 4 and clears pending input.
    */
   public void onPurchaseFailed() {
      this.setGameOverMode((byte)4);
      GameCanvas.getInstance().setTextNote("К сожалению, покупка не была успешной. Пожалуйста, проверьте телефон и повторите");
      GameScreen.clearInput();
   }

   public void onPurchaseDone() {
      this.setGameOverMode((byte)3);
      this.revivePlayer();
   }

   private void setGameOverMode(byte n) {
      this.gameOverMode = n;
   }

   private void setUnlockMode(byte n) {
      this.unlockMode = n;
   }

   public void onUnlocked() {
      SaveData.getInstance().openFirstGroup();
      this.setState((byte)1);
   }

   public void askUnlockAgain() {
      this.setUnlockMode((byte)2);
      GameCanvas.getInstance().setTextNote("Вы хотите, вновь открыть подлинную игру?");
   }

   /**
    * Sends unlock request 12 and waits in mode 1 for onUnlocked or askUnlockAgain.
    */
   private void beginUnlock() {
      this.setUnlockMode((byte)1);
      GameCanvas.getInstance().setTextNote("Подождите……");
      GameCanvas.getInstance().network.applyLevel(12, 2);
   }

   /**
    * Only mode 2 takes keys: confirm retries the request and back quits.
    */
   private void updateUnlock() {
      switch(this.unlockMode) {
      case 2:
         if (GameScreen.isPressed(393280)) {
            this.beginUnlock();
         } else if (GameScreen.isPressed(1572864)) {
            this.quitToMenu();
         }
      }

   }

   private void paintUnlock(Graphics g) {
      switch(this.unlockMode) {
      case 1:
         GameUtil.clearScreen(g);
         GameCanvas.getInstance().drawTextBox(g, true);
         break;
      case 2:
         GameUtil.clearScreen(g);
         GameCanvas.getInstance().drawTextBox(g, true);
         GameCanvas.getInstance().drawButtons(g, (byte)1, (byte)1);
         GameCanvas.getInstance().drawButtons(g, (byte)2, (byte)2);
      }

   }

   public void setVideoMode(boolean bonus) {
      this.videoMode = bonus;
   }

   public boolean isVideoLevel(int worldId, int levelId) {
      if (worldId == 2 && levelId == 4) {
         return true;
      } else {
         return worldId == 4 && levelId == 2;
      }
   }

   private boolean isBonusWorld() {
      return this.isVideoLevel(this.worldId, this.levelId);
   }

   private void paintVideoLabel(Graphics g) {
      g.setColor(this.colorCycler.next());
      g.drawString("видео", GameScreen.halfWidth, GameScreen.screenHeight, Graphics.BASELINE | Graphics.HCENTER);
   }

   /**
    * World 1 maps to level 2-4 and any other id to 4-2. demoMode becomes videoMode, and its
    * opposite decides how GameCanvas is reset before entering.
    */
   public void startVideo(int worldId, boolean demoMode) {
      this.setVideoMode(demoMode);
      if (worldId == 1) {
         this.enterVideoLevel(2, 4, !demoMode);
      } else {
         this.enterVideoLevel(4, 2, !demoMode);
      }

   }

   /**
    * Video levels start with Fighter.maxComboHits HP and Fighter.guardCapacity guard, zeroed
    * counters and spawn fields of -1.
    */
   private void enterVideoLevel(int worldId, int levelId, boolean demoMode) {
      if (demoMode) {
         GameCanvas.getInstance().resetAndMenu();
      } else {
         GameCanvas.getInstance().clearHud();
      }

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
      this.setContract(contract);
      this.enterLevel((byte)worldId, (byte)levelId);
   }

   public byte getLoadProgress() {
      return this.loadProgress;
   }

   /**
    * x is the tile's horizontal centre and y the top of the row below, that is the tile's bottom
    * edge. With 16-pixel tiles where tileLeft and tileTop are plain multiples, tile (8, 13) gives
    * x = 128 + 8 = 136 and y = 14 * 16 = 224.
    */
   private Point tileCenter(int tx, int ty) {
      int halfTile = this.tileMap.getTileWidth() >> 1;
      int cx = this.tileMap.tileLeft(tx);
      cx += halfTile;
      int cy = this.tileMap.tileTop(ty + 1);
      Point center = new Point(cx, cy);
      return center;
   }

   /**
    * Mode 1 updates the player. Mode 2 steps the script, and when the script ends or there is
    * none, video levels fade out to the menu while the others hand control back. Returns the mode
    * as it was at the start of the frame.
    */
   private byte updateAction() {
      byte cycle = this.getActionMode();
      if (cycle == 1) {
         this.player.update();
      } else if (cycle == 2) {
         boolean done = false;
         if (this.turnList != null) {
            done = this.updateTurns();
         }

         if (this.turnList == null || done) {
            if (this.isBonusWorld()) {
               this.setState((byte)11);
            } else {
               this.setActionMode((byte)1);
            }
         }
      }

      return cycle;
   }

   /**
    * Script for 2-4: walk to 4 pixels left of the centre of tile (49, 10), jump, roll to 8 pixels
    * left of tile (56, 13), knockback, actions 3, 4 and 5, another jump, then the finisher. Nine
    * of the twenty slots are used.
    */
   public void buildJumpScript() {
      int steps = 20;
      this.turnList = new TurnList(steps);
      Point p = this.tileCenter(49, 10);
      int tx = p.x;
      int ty = p.y;
      MoveEntry law = this.player.createWalkMove(tx - 4, ty, Fighter.dashSpeed);
      this.turnList.set(0, law);
      law.next = 1;
      law = this.player.createJumpMove((byte)2, 21);
      this.turnList.set(1, law);
      law.next = 2;
      p = this.tileCenter(56, 13);
      tx = p.x;
      ty = p.y;
      law = this.player.createRollMove(tx - 8, ty);
      this.turnList.set(2, law);
      law.next = 3;
      law = this.player.createKnockbackMove();
      this.turnList.set(3, law);
      law.next = 4;
      law = this.player.createActionMove((byte)3);
      this.turnList.set(4, law);
      law.next = 5;
      law = this.player.createActionMove((byte)4);
      this.turnList.set(5, law);
      law.next = 6;
      law = this.player.createActionMove((byte)5);
      this.turnList.set(6, law);
      law.next = 7;
      law = this.player.createJumpMove((byte)2, 0);
      this.turnList.set(7, law);
      law.next = 8;
      law = this.player.createFinisherMove();
      this.turnList.set(8, law);
      law.next = -1;
   }

   /**
    * Script for 4-2: wait 10, walk to tile (10, 13), two jumps, walk to (13, 13), use an item,
    * wait 20, walk back to (10, 13), wait 25.
    */
   public void buildAttackScript() {
      int steps = 20;
      this.turnList = new TurnList(steps);
      MoveEntry law = this.player.createWaitMove(10);
      this.turnList.set(0, law);
      law.next = 1;
      Point p = this.tileCenter(10, 13);
      int tx = p.x;
      int ty = p.y;
      law = this.player.createWalkMove(tx, ty, Fighter.dashSpeed);
      this.turnList.set(1, law);
      law.next = 2;
      law = this.player.createJumpMove((byte)2, 0);
      this.turnList.set(2, law);
      law.next = 3;
      law = this.player.createJumpMove((byte)2, 21);
      this.turnList.set(3, law);
      law.next = 4;
      p = this.tileCenter(13, 13);
      tx = p.x;
      ty = p.y;
      law = this.player.createWalkMove(tx, ty, Fighter.dashSpeed);
      this.turnList.set(4, law);
      law.next = 5;
      law = this.player.createItemMove();
      this.turnList.set(5, law);
      law.next = 6;
      law = this.player.createWaitMove(20);
      this.turnList.set(6, law);
      law.next = 7;
      p = this.tileCenter(10, 13);
      tx = p.x;
      ty = p.y;
      law = this.player.createWalkMove(tx, ty, Fighter.dashSpeed);
      this.turnList.set(7, law);
      law.next = 8;
      law = this.player.createWaitMove(25);
      this.turnList.set(8, law);
      law.next = -1;
   }

   /**
    * The sequencer is built once and restarted with 15 on each fade.
    */
   private void beginFadeOut() {
      if (this.fadeSequencer == null) {
         this.fadeSequencer = new TiledRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 1, 10);
         this.fadeSequencer.setFillMode((byte)0);
         this.fadeSequencer.setIndex(0);
      }

      this.fadeSequencer.start(15);
   }

   /**
    * Leaves for the main menu as soon as the sequencer reports active.
    */
   private void updateFadeOut() {
      if (this.fadeSequencer.isActive()) {
         this.quitToMenu();
      }

   }

   private void paintFadeOut(Graphics g) {
      this.fadeSequencer.draw(g);
   }

   /**
    * Static hooks that let other classes in the package run the private load steps on a given
    * object, for example in the same order updateLoading uses.
    */
   static byte setLoadProgress(GameCanvas2 obj, byte value) {
      obj.loadProgress = value;
      return value;
   }

   static void runLoadHud(GameCanvas2 obj) {
      obj.loadHud();
   }

   static void runLoadLevelData(GameCanvas2 obj) {
      obj.loadLevelData();
   }

   static void runLoadMap(GameCanvas2 obj, boolean flag, boolean flag1) {
      obj.loadMap(flag, flag1);
   }

   static void runApplyMap(GameCanvas2 obj) {
      obj.applyMap();
   }

   static void runLoadPlayerSprites(GameCanvas2 obj) {
      obj.loadPlayerSprites();
   }

   static void runApplyPlayerSprites(GameCanvas2 obj) {
      obj.applyPlayerSprites();
   }

   static void runLoadBossSprites(GameCanvas2 obj) {
      obj.loadBossSprites();
   }

   static void runApplyBossSprites(GameCanvas2 obj) {
      obj.applyBossSprites();
   }

   static void runLoadEnemySprites(GameCanvas2 obj) {
      obj.loadEnemySprites();
   }

   static void runApplyEnemySprites(GameCanvas2 obj) {
      obj.applyEnemySprites();
   }

   static void runLoadPropSprites(GameCanvas2 obj) {
      obj.loadPropSprites();
   }

   static void runApplyAllPropSprites(GameCanvas2 obj) {
      obj.applyAllPropSprites();
   }

   static void runLoadShotSprites(GameCanvas2 obj) {
      obj.loadShotSprites();
   }

   static void runLoadMarkerSprites(GameCanvas2 obj) {
      obj.loadMarkerSprites();
   }

   static void runApplyMarkerSprites(GameCanvas2 obj) {
      obj.applyMarkerSprites();
   }

   static void runLoadSpriteEffects(GameCanvas2 obj) {
      obj.loadSpriteEffects();
   }

   /**
    * RC4 key setup: the table starts as 0 to 255 and is shuffled with the key bytes, repeating the
    * key as needed. Java bytes are signed, so the whole sum is masked with & 255 to stay a valid
    * index.
    */
   private void initRc4(byte[] rcBytes) {
      for(int i = 0; i < 256; ++i) {
         this.rcSubstitution[i] = (byte)i;
      }

      int rcX = 0;

      for(int rcK = 0; rcK < 256; ++rcK) {
         rcX = rcX + this.rcSubstitution[rcK] + rcBytes[rcK % rcBytes.length] & 255;
         byte temp = this.rcSubstitution[rcK];
         this.rcSubstitution[rcK] = this.rcSubstitution[rcX];
         this.rcSubstitution[rcX] = temp;
      }

      this.rcI = 0;
      this.rcJ = 0;
   }

   /**
    * Hashes the default-encoded bytes from last to first, starting at 147, with hash = hash * 147
    * XOR byte. Example: "A" (byte 65) gives 147 * 147 = 21609, then 21609 XOR 65 = 21544.
    */
   private static final int hashName(String name) {
      byte[] array = name.getBytes();
      final int HASH_MULT = 147;
      int hash = HASH_MULT;

      try {
         int i = array.length;

         while(i > 0) {
            --i;
            hash = hash * HASH_MULT ^ array[i];
         }
      } catch (Exception e) {
      }

      return hash;
   }

   /**
    * Reports 0 until launch has finished, then the real clock.
    */
   public static long getTimeMillis() {
      return launchState >= 1 ? System.currentTimeMillis() : 0L;
   }

   /**
    * Returns null before launch. With no loader, a path without a leading slash gets one, so
    * "a.png" is looked up as "/a.png" from the classpath root.
    */
   public static InputStream openResource(Class loader, String path) {
      if (launchState < 1) {
         return null;
      } else if (loader != null) {
         return loader.getResourceAsStream(path);
      } else {
         if (!path.startsWith("/")) {
            path = "/" + path;
         }

         return "".getClass().getResourceAsStream(path);
      }
   }

   /**
    * Each char becomes (c - 1) XOR its position, kept to 16 bits; for example, a char 100 at
    * position 3 becomes 99 XOR 3 = 96.
    */
   private String decodeString(String encodedValue) {
      char[] inChars = new char[encodedValue.length()];
      encodedValue.getChars(0, encodedValue.length(), inChars, 0);
      char key = 0;

      for(int i = 0; i < inChars.length; ++i) {
         inChars[i] = (char)((inChars[i] - 1 ^ key++) & '\uffff');
      }

      return new String(inChars);
   }

   /**
    * Generates the RC4 keystream: each step advances i and j, swaps the two entries and XORs a
    * source byte with the entry at (S[i] + S[j]) & 255. The indices are saved, so consecutive
    * calls continue one stream.
    */
   private void rc4Process(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
      int i = this.rcI;
      int j = this.rcJ;

      for(int n = 0; n < length; ++n) {
         i = i + 1 & 255;
         j = j + this.rcSubstitution[i] & 255;
         byte temp = this.rcSubstitution[i];
         this.rcSubstitution[i] = this.rcSubstitution[j];
         this.rcSubstitution[j] = temp;
         dst[dstOffset + n] = (byte)(src[srcOffset + n] ^ this.rcSubstitution[this.rcSubstitution[i] + this.rcSubstitution[j] & 255]);
      }

      this.rcI = i;
      this.rcJ = j;
   }

   /**
    * Sets the five SHA-1 starting words and fresh buffers. It must precede every new hash, since
    * sha1Finish frees the buffers.
    */
   private final void initSha() {
      this.shaH0 = 1732584193;
      this.shaH1 = -271733879;
      this.shaH2 = -1732584194;
      this.shaH3 = 271733878;
      this.shaH4 = 0;
      this.shaCount = 0L;
      this.shaPending = 0;
      this.shaH4 = -1009589776;
      this.shaBuffer = new byte[64];
      this.shaWords = new int[80];
   }

   /**
    * Stores value big-endian, high byte first.
    */
   private static void writeInt(byte[] dst, int index, int value) {
      dst[index] = (byte)(value >>> 24);
      dst[index + 1] = (byte)(value >>> 16);
      dst[index + 2] = (byte)(value >>> 8);
      dst[index + 3] = (byte)value;
   }

   /**
    * One SHA-1 compression of the 64-byte block at index. The first byte needs no mask, since
    * shifting it left by 24 drops its sign bits. Words 16 to 79 are XORs of earlier words rotated
    * left by 1, then four 20-round stages use the standard functions and constants, and 512 bits
    * are added to the count.
    */
   private void sha1Block(byte[] block, int index) {
      int[] w = this.shaWords;

      int a;
      int b;
      int c;
      int d;
      int e;
      for(a = 0; a < 16; ++a) {
         w[a] = block[index] << 24 | (block[index + 1] & 255) << 16 | (block[index + 2] & 255) << 8 | block[index + 3] & 255;
         index += 4;
      }

      for(a = 16; a < 80; ++a) {
         b = w[a - 3] ^ w[a - 8] ^ w[a - 14] ^ w[a - 16];
         w[a] = b << 1 | b >>> 31;
      }

      a = this.shaH0;
      b = this.shaH1;
      c = this.shaH2;
      d = this.shaH3;
      e = this.shaH4;

      int i;
      int t;
      for(i = 0; i < 20; ++i) {
         t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = t;
      }

      while(i < 40) {
         t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = t;
         ++i;
      }

      while(i < 60) {
         t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = t;
         ++i;
      }

      while(i < 80) {
         t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = t;
         ++i;
      }

      this.shaH0 += a;
      this.shaH1 += b;
      this.shaH2 += c;
      this.shaH3 += d;
      this.shaH4 += e;
      this.shaCount += 512L;
   }

   /**
    * Pads with 0x80 (-128 as a byte), then zeros up to byte 56, then the message length in bits,
    * big-endian, in the last eight bytes. If the 0x80 leaves more than 56 bytes filled, an extra
    * block is processed first. Example: 7 pending bytes from an empty hash give a count of 56 bits
    * and a single final block.
    */
   private final void sha1Finish(byte[] digest, int index) {
      byte[] buffer = this.shaBuffer;
      if (buffer != null) {
         int pending = this.shaPending;
         long count = this.shaCount + (pending << 3);
         buffer[pending++] = -128;
         if (pending > 56) {
            while(pending < 64) {
               buffer[pending++] = 0;
            }

            this.sha1Block(buffer, 0);
            pending = 0;
         }

         while(pending < 56) {
            buffer[pending++] = 0;
         }

         writeInt(buffer, 56, (int)(count >> 32));
         writeInt(buffer, 60, (int)count);
         this.sha1Block(buffer, 0);
         this.shaBuffer = null;
         this.shaWords = null;
      }

      writeInt(digest, index, this.shaH0);
      writeInt(digest, index + 4, this.shaH1);
      writeInt(digest, index + 8, this.shaH2);
      writeInt(digest, index + 12, this.shaH3);
      writeInt(digest, index + 16, this.shaH4);
   }

   private final byte[] sha1Digest() {
      byte[] result = new byte[20];
      this.sha1Finish(result, 0);
      return result;
   }

   /**
    * Tops up a partly filled buffer first, hashes whole 64-byte blocks straight from the input,
    * and buffers the rest. Example: 7 bytes into an empty buffer are only buffered, and 16 more
    * then fill 23 of the 64.
    */
   private final void sha1Update(byte[] input, int offset, int length) {
      if (this.shaPending > 0) {
         int needed = 64 - this.shaPending;
         if (length >= needed) {
            System.arraycopy(input, offset, this.shaBuffer, this.shaPending, needed);
            this.sha1Block(this.shaBuffer, 0);
            this.shaPending = 0;
            offset += needed;
            length -= needed;
         }
      }

      while(length >= 64) {
         this.sha1Block(input, offset);
         offset += 64;
         length -= 64;
      }

      System.arraycopy(input, offset, this.shaBuffer, this.shaPending, length);
      this.shaPending += length;
   }

   /**
    * Returns null before launch, or when nothing is current on the display.
    */
   public static Displayable getCurrentDisplayable() {
      return Display.getDisplay(midlet).getCurrent() == null ? null : (launchState < 1 ? null : Display.getDisplay(midlet).getCurrent());
   }

   private void incrementRun() {
      ++launchState;
   }

   /**
    * Reads four bytes big-endian, masking each one so its sign does not spread.
    */
   private static int readInt(byte[] src, int index) {
      return (src[index] & 255) << 24 | (src[index + 1] & 255) << 16 | (src[index + 2] & 255) << 8 | src[index + 3] & 255;
   }

   // Checks the SHA-1 sum of the packed resource and decrypts it with RC4.
   private byte[] decryptData(byte[] key, byte[] input) {
      int inputLength = input.length;
      // Input layout: byte 0 is the version, bytes 1 to 7 are hashed with the key to derive the
      // RC4 key, and everything from byte 8 on is encrypted. 36 is the smallest accepted input: 8
      // header bytes, 8 body header bytes and a 20-byte digest.
      if (inputLength >= 36 && input[0] == this.dataVersion) {
         this.initSha();
         this.sha1Update(input, 1, 7);
         this.sha1Update(key, 0, key.length);
         this.initRc4(this.sha1Digest());
         // The decrypted body holds a length int, a marker int, the payload, and a 20-byte SHA-1
         // of the header plus everything before the digest.
         byte[] body = new byte[inputLength - 8];
         this.rc4Process(input, 8, body, 0, inputLength - 8);
         this.initSha();
         this.sha1Update(input, 0, 8);
         this.sha1Update(body, 0, inputLength - 28);
         byte[] hash = this.sha1Digest();

         // A mismatch in any of the 20 digest bytes rejects the input.
         for(int n = 0; n < 20; ++n) {
            if (hash[n] != body[inputLength - 28 + n]) {
               throw new IllegalArgumentException();
            }
         }

         // The marker must be -1, and the payload copied is inputLength - 36 bytes. Example: a
         // 3409-byte input gives a 3401-byte body and 3373 payload bytes.
         int plainLength = readInt(body, 0);
         int checkValue = readInt(body, 4);
         byte[] plain = new byte[plainLength];
         if (checkValue == -1) {
            System.arraycopy(body, 8, plain, 0, inputLength - 36);
            return plain;
         } else {
            throw new IllegalArgumentException();
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Builds a 16-byte key from two decoded 8-character strings; any failure returns null.
    */
   private byte[] loadEncrypted() {
      try {
         byte[] key = new byte[16];
         String part1 = "";
         part1 = this.decodeString("9:5;f4ed");
         System.arraycopy(part1.getBytes(), 0, key, 0, 8);
         String part2 = "";
         part2 = this.decodeString("b4544bf@");
         System.arraycopy(part2.getBytes(), 0, key, 8, 8);
         return this.decryptData(key, data);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * The first 80 bytes are twenty big-endian ints turned into decimal strings, and the rest is
    * the splash image. Any failure drops the data and ends the MIDlet.
    */
   private void loadAssets() {
      try {
         data = this.loadEncrypted();
         int offset = 0;

         for(int i = 0; i < encodedStrings.length; ++i) {
            encodedStrings[i] = "" + ((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
            offset += 4;
         }

         this.splashImage = Image.createImage(data, 80, data.length - 80);
         data = null;
         if (this.splashImage == null) {
            midlet.notifyDestroyed();
         }
      } catch (Exception e) {
         data = null;
         midlet.notifyDestroyed();
      }

   }

   /**
    * Draws the text in black at the four one-pixel neighbours and then in white on top, which
    * gives an outline; 20 is TOP|LEFT.
    */
   private static final void DrawEffect(Graphics g, String txt, int x, int y) {
      g.setColor(0);
      g.drawString(txt, x, y - 1, 20);
      g.drawString(txt, x - 1, y, 20);
      g.drawString(txt, x + 1, y, 20);
      g.drawString(txt, x, y + 1, 20);
      g.setColor(16777215);
      g.drawString(txt, x, y, 20);
   }

   /**
    * Initialises the MIDlet and starts its first scene; exceptions reach run, which ignores them.
    */
   public void initializeApp() throws Exception {
      ((MainMidlet)midlet).initialize();
      ((MainMidlet)midlet).restartScene();
   }

   private void updateFrame() {
   }

   /**
    * Launch-only object: sets the splash timing, decrypts the bundled resource and shows this
    * canvas. It sets up neither the tile map nor the singleton that gameplay uses.
    */
   public GameCanvas2(MIDlet owner) {
      this.frameLimit = 64;
      this.totalTime = 2048L;
      elapsed = 0L;
      midlet = owner;
      this.loadAssets();
      Display.getDisplay(midlet).setCurrent(this);
   }

   /**
    * Loops while elapsed is below totalTime, adding 64 per shown frame, so the splash lasts 32
    * frames of at least 64 ms each. Frames count only while the canvas is shown.
    */
   public void run() {
      while(elapsed < this.totalTime) {
         if (this.isShown()) {
            long start = System.currentTimeMillis();
            this.updateFrame();
            this.repaint();
            this.serviceRepaints();
            int took = (int)(System.currentTimeMillis() - start);
            if (took < this.frameLimit) {
               try {
                  Thread.sleep((long)(this.frameLimit - took));
               } catch (Exception e) {
               }

               elapsed += (long)this.frameLimit;
            } else {
               elapsed += (long)this.frameLimit;
            }
         }
      }

      // launchState turns 1 here. That switches getTimeMillis, openResource,
      // getCurrentDisplayable and paint to their launched behaviour.
      this.incrementRun();

      try {
         this.initializeApp();
      } catch (Exception e) {
      }

   }

   /**
    * Starts run on a new thread.
    */
   public void start() {
      Thread gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Before launch, each paint decodes one more of the twenty strings, clears the screen to black
    * and centres the splash image (anchor 3 is HCENTER|VCENTER). run requests and services 32
    * repaints, more than the twenty needed. After launch this method draws nothing.
    */
   public void paint(Graphics g) {
      if (launchState < 1) {
         if (this.paintCount < 20) {
            encodedStrings[this.paintCount] = this.decodeString(encodedStrings[this.paintCount]);
            ++this.paintCount;
         }

         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(16777215);
         if (this.splashImage != null) {
            g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         }

      }
   }

   /**
    * True when checkKey1 differs from the hash of encodedStrings[1] minus elapsed. The result
    * depends on paint having decoded that entry and on elapsed holding run's final value of 2048.
    */
   public static boolean isTampered0() {
      return checkKey1 != hashName(encodedStrings[1]) - elapsed;
   }

   /**
    * The same comparison for checkKey10 and encodedStrings[10].
    */
   public static boolean isTampered1() {
      return checkKey10 != hashName(encodedStrings[10]) - elapsed;
   }

   /**
    * The same comparison for checkKey18 and encodedStrings[18].
    */
   public static boolean isTampered2() {
      return checkKey18 != hashName(encodedStrings[18]) - elapsed;
   }

   /**
    * Throws the given Throwable unchanged. The cast to T is unchecked after erasure, so checked
    * exceptions pass through without wrapping, and the RuntimeException return type lets callers
    * write throw rethrow(e) to end a method.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
      throw (T) error;
   }
}
