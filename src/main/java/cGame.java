/*
 * Runs a side-scrolling trick game on a full-screen canvas. One thread loops through update, key
 * settling and a blocking repaint, each frame lasting at least 75 ms. The shared static gameState
 * picks the screen, and runPhase picks the step within a run. Start-up loads images, sounds and
 * the save record, then loads data and sprites one step per frame before the main menu. A career
 * run goes through level loading (state 9), an intro, a message bar, the run itself (state 1) and
 * a result that updates stars and the record. Key events only latch presses into keyState and
 * pendingKeys, and update reads them once per frame.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static, so the single canvas instance and its game thread share it. This class
 * also reads and writes cPlayer's static fields directly, so the two classes move a run forward
 * together.
 */
public class cGame extends FullCanvas implements Runnable {

   // 图片索引常量
   private static final int IMG_LOGO = 0;
   /**
    * Digit strip used by drawNumber: cells are 12 by 13 pixels, digit d sits at column d, the
    * minus sign at column 10, and the caller picks the row.
    */
   private static final int IMG_DIGITS = 1;
   private static final int IMG_MENU = 2;
   private static final int IMG_V1 = 3;
   private static final int IMG_V2 = 4;
   private static final int IMG_V = 5;
   private static final int IMG_F = 6;
   private static final int IMG_O1 = 7;
   private static final int IMG_O2 = 8;

   /**
    * True for a free-tour run. It turns off the intro and result messages, and checkWin then never
    * reports a win, so only the best score is recorded.
    */
   static boolean freeTour = false;
   /**
    * Set each tick while curSection is a bonus stretch on level types 4 to 6. It raises the scroll
    * cap from 16 to 24, stops the speed decay in updateTick, and hides obstacles on types 5 and 6.
    */
   static boolean bonusMode = false;
   /**
    * Menu screens repaint only while this is set, and most of them clear it after drawing, so
    * update sets it whenever a shown value changes.
    */
   static boolean redraw = true;
   /**
    * While set, keyPressed drops every press. Leaving state 15 or 17 for level loading sets it,
    * and so does updateTick once a run starts finishing.
    */
   static boolean busy = false;
   /**
    * Set when a career run starts and again when the end message is left. finishRun reads it to
    * pick the result, and pickMessage clears it only after it builds the text.
    */
   static boolean resultPending = false;
   /**
    * Chooses what state 19 asks: the reset-data question reached from NEW GAME, or otherwise the
    * retry, continue or congratulation screen after a run.
    */
   static boolean resetPrompt = false;
   /**
    * True while a run is paused, so leaving the controls or exit screens returns to the pause menu
    * instead of the main menu.
    */
   static boolean canContinue = false;
   /**
    * Makes the first career intro after start-up show the full-screen image (state 25) even on the
    * sponsor side. After that, only contest runs show it.
    */
   static boolean firstRun = false;
   /**
    * Forces drawHeader to repaint the score strip on the next frame even when the cached trick,
    * trick level and score did not change.
    */
   static boolean dirty = false;
   /**
    * While hideNotify has set this, the run loop skips update and paint but keeps its frame timing
    * and sleeping.
    */
   static boolean hidden = false;
   /**
    * Intro choice filled by pickMessage for message kind 3: the sprite index, its frame, the frame
    * of sprites[14], and the introTable column.
    */
   static int[] introSprite = new int[4];
   /**
    * Three rows of 17 columns, one column for each intro message from 17 to 33.
    */
   static final byte[][] introTable = {
      {2, 8, 8, 4, 4, 4, 6, 6, 9, 9, 4, 5, 5, 5, 7, 7, 6},
      {2, 1, 1, 2, 2, 0, 3, 3, 0, 1, 0, 0, 4, 2, 2, 1, 1},
      {6, 8, 8, 0, 0, 1, 6, 6, 7, 7, 5, 4, 2, 3, 9, 10, 6}
   };
   /**
    * Message table read by pickMessage. setPlatform points it at altData for platform 2 and at
    * mainData for every other platform.
    */
   static byte[] activeData = null;
   static byte[] altData = null;
   /**
    * Entries 0 and 1 of /data.bin, read in start-up step 0. Until then both are null.
    */
   static byte[] mainData = null;
   /**
    * Per-action key state, indexed by action number: 1 just released, 2 idle, 3 pressed this
    * frame, 4 held. Screens test for >= 3 (pressed or held) and write 1 to use up a press.
    */
   static int[] keyState = new int[9];
   /**
    * Holds a second change of a key that arrives before update has seen the first. updateKeys
    * moves it into keyState on the next frame; 2 means nothing is waiting.
    */
   static int[] pendingKeys = new int[9];
   /**
    * Save record layout: 0 side of the next career run, 1 next career level index, 2..13 star
    * pairs per level, 14..61 two best scores per level at 4 bytes each, 62 sfx, 63 platform, 64
    * firstStart.
    */
   static byte[] saveData = new byte[65];
   static int finishSlide;
   /**
    * Screen selector for update and paint: 1 run, 2 pause, 3 quit, 4 start-up loading, 5 free-tour
    * score, 7 free-tour level choice, 8 exit prompt, 9 level loading, 12 free-tour confirm, 13
    * controls, 14 main menu, 15 and 17 loading screens, 16 start image, 18 intro, 19 post-run
    * choice, 23 about, 25 full-screen image, 26 phone choice.
    */
   static int gameState;
   /**
    * Only entries 2 (level index 0 to 5) and 3 (side: 0 contest, 1 sponsor) are read. Together
    * they pick the stars, best score and score target of the current run.
    */
   static int[] selection = {0, 0, 0, 0};
   /**
    * Index into tileTable of the stretch the player is on. On level types 1 to 3 it stays 0.
    */
   static int curSection = 0;
   /**
    * Step within a run: 0 start bar growing, 1 to 3 start message shown then waiting for a key, -2
    * running, -1 result animation then end bar, 6 to 8 end message then waiting, 10 after moving
    * to state 19.
    */
   static int runPhase = 0;
   /**
    * Level type whose obstacles and tile maps are already loaded. A match lets level loading skip
    * phases 2 to 4.
    */
   static int lastLevelType = -1;
   /**
    * Pause menu item 0 to 4, matching optionLabels. Navigation steps over item 2.
    */
   static int menuSel = 0;
   /**
    * Main menu item 0 to 7, matching menuLabels 0 to 7. resetMenu picks the starting item from
    * career progress.
    */
   static int menuItem = 0;
   /**
    * 10 means sound on and 9 off; labels index with it, e.g. sfx 9 gives menuLabels[8] and
    * optionLabels[5], both "OFF".
    */
   static int sfx = 10;
   /**
    * Start-up step 0 to 23 passed to loadStep. Reaching 23 also tells state 15 that start-up is
    * done, so later visits load a level instead.
    */
   static int initStep;
   /**
    * Level loading phase 0 to 7, one per frame. drawProgress shows it out of 7.
    */
   static int loadPhase = 0;
   /**
    * Level type of each career level: level n uses levelTypes[n - 1], so level 1 is type 4 and
    * level 2 is type 1.
    */
   static final int[] levelTypes = {4, 1, 2, 5, 3, 6};
   /**
    * 1-based level number. Every place that changes it also refreshes levelType from levelTypes.
    */
   static int level = 1;
   static int levelType = 4;
   /**
    * 1 after a won career run and 2 after a failed one. It picks the result animation in paint.
    */
   static int resultKind;
   /**
    * Current message for the intro screen and the message bar. Each '#' starts a new line in
    * drawLines.
    */
   static String meterText;
   static StringBuffer textBuf;
   static String label;
   static final String[] menuLabels = {"NEW GAME", "CONTINUE", "FREE TOUR", "CONTROLS", "SFX: ", "ABOUT", "EXIT", "PHONES", "OFF", "ON"};
   static final String[] optionLabels = {"RESUME", "MENU", "CONTROLS", "SFX: ", "EXIT", "OFF", "ON"};
   static final String[] levelNames = {"Skate Tribe", "Holly Grab", "Sam's Wears", "Brightside Games", "Slamer Shoes", "114 Video"};
   /**
    * Inserted in place of '%' in messages, so the '#' in them breaks the line. trickLabels holds
    * the same names for one-line use.
    */
   static final String[] trickNames = {"flip#", "grab#", "slide#", "ollie 360#", "wheeling#", "flip 360 & varial#flip "};
   static final String[] trickLabels = {"flip", "grab", "slide", "ollie 360", "wheeling", "flip 360 & varial flip"};
   static final String[] sideNames = {"CONTEST", "SPONSOR"};
   /**
    * Lines of the four about pages. drawAboutPage takes 7, 11, 9 and 8 of them in order, 35 in
    * all.
    */
   static final String[] creditLines = {
      "Info and support:",
      "www.brightside.example",
      "support@brightside.example",
      "",
      "Skate&Slam",
      "Version 1.0.8",
      "Copyright 2003 Brightside Games",
      "Credits",
      "",
      "Producer",
      "Nora Vale",
      "",
      "Executive Producer",
      "Lin Hao",
      "",
      "Design",
      "Pierre Lamont",
      "Lin Hao",
      "Artist",
      "Zhou Lan",
      "Marc Tessier",
      "Tom Berkel",
      "",
      "Programming",
      "Wu Jian Ming",
      "Sun Rui",
      "Luc Bernier",
      "Sound",
      "Eric Moreau",
      "",
      "Testing",
      "Paul Girard",
      "Liu Bin",
      "He Zhi Wei",
      "Ma Tao"
   };
   /**
    * Seven lines per set, drawn by drawControls. controlsByPlatform picks one set for each
    * platform slot.
    */
   static final String[] controlsDefault = {"Controls 6600", "", "2 or UP: trick", "4 or LEFT: brake or trick", "6 or RIGHT: forward or trick", "5,8 or DOWN: jump or trick", "Select: call menu"};
   static final String[] controlsA = {"Controls 3650", "", "0,1 or UP: trick", "2,# or LEFT: brake or trick", "9,* or RIGHT: forward or trick", "3,8 or DOWN: jump or trick", "Select: call menu"};
   static final String[] controlsB = {"Controls 7650", "", "2 or UP: trick", "4 or LEFT: brake or trick", "6 or RIGHT: forward or trick", "5,8 or DOWN: jump or trick", "Select: call menu"};
   static final String[] controlsC = {"Controls 3660", "", "2 or UP: trick", "4 or LEFT: brake or trick", "6 or RIGHT: forward or trick", "5,8 or DOWN: jump or trick", "Select: call menu"};
   static final String[] controlsD = {"Controls N-GAGE", "", "2 or UP: trick", "4 or LEFT: brake or trick", "6 or RIGHT: forward or trick", "5,7,8 or DOWN: jump or trick", "Select: call menu"};
   static String[] controlsSet = controlsDefault;
   static String[] controlsCur = controlsDefault;
   /**
    * Filled in init. Slot 5 starts as the default set and becomes an alias of the detected
    * platform's set on first start.
    */
   static String[][] controlsByPlatform = new String[6][];
   /**
    * Platform slot 0 to 5. It selects the key map, the controls text and the message table, and is
    * saved as record byte 63.
    */
   static int platform = 0;
   /**
    * Stays 1 until a phone model has been confirmed once. State 26 clears it and the save record
    * keeps it.
    */
   static int firstStart = 1;
   /**
    * Highlighted slot on the phone choice screen. Slot 5 stands for the detected platform.
    */
   static int menuIndex = 0;
   static int detectedPlatform = 0;
   /**
    * One map per platform from key code to action number, both as decimal strings. Codes 48 to 57
    * and 42 are the digit and star keys by character code. Actions: 2 up, 4 left, 5 right, 3 and
    * 11 jump or down, 10 quit. Actions 6 and 8 are the ones the screens label on the left and
    * right of the bottom line.
    */
   static Hashtable[] keyMaps = new Hashtable[6];
   /**
    * About page to draw next, and the frame counter that moves to the next page every 40 frames.
    */
   static int aboutPage;
   static int aboutTimer;
   /**
    * Indexed by the IMG_ constants. Column 4 of spriteBounds also indexes it.
    */
   public static Image[] images = new Image[9];
   /**
    * Tile sheet with 16 tiles of 16 by 16 per row. Loading phase 6 picks images[IMG_V] for types 1
    * to 3 and images[IMG_F] otherwise.
    */
   static Image tileSheet = null;
   static int scrollStep;
   /**
    * Speed and position of the result sprite, sprites[13], as it comes in, waits and leaves.
    */
   static int resultSpeed;
   static int resultOffset;
   /**
    * Width in pixels of the growing message bar: 8 more per frame, up to 168.
    */
   static int roll;
   static int logoFrame;
   /**
    * Progress along the current bonus stretch on types 4 to 6. On type 4 it wraps by 640 together
    * with the world loop.
    */
   static int distance;
   static int shownTrick = -2;
   static int shownTrickLevel = -2;
   static int shownScore = -2;
   /**
    * Free-tour side cursor: 100 for the contest row, 120 for the sponsor row.
    */
   static int cursorY = 100;
   /**
    * Cursor y on state 19: 80 for the first choice, 80 + fontHeight for the second.
    */
   static int menuY = 80;
   /**
    * Last time the trick labels were painted. finishRun waits 2 s after it.
    */
   static long trickShownTime;
   /**
    * Time the last landed score was added. sprites[12] shows for 2 s after it, and 0 hides it.
    */
   static long lastHitTime;
   /**
    * Start of the 53 s limit on level type 4. It follows now until running starts and moves
    * forward by the length of each pause.
    */
   static long levelStartTime;
   /**
    * Time the pause menu opened. Resume adds the paused span to the run timers.
    */
   static long pauseStartTime;
   /**
    * Time of the last message or result step. The 1 s key waits and the 2 s result holds count
    * from it.
    */
   static long lastScoreTime;
   static long now;
   static long prevTime;
   /**
    * Length of the last frame in ms, clamped to 75..225. It scales the scroll step.
    */
   static int frameDelay;
   static Random random;
   static cPlayer player;
   static cMIDlet midlet;
   static Graphics graphics = null;
   /**
    * Draws rounded rectangles on the current Graphics. paint hands it the frame's Graphics before
    * anything else.
    */
   static MyDirectGraphics directGraphics = new MyDirectGraphics();
   static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static final int fontHeight = smallFont.getHeight();
   static final Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static final int bigFontHeight = bigFont.getHeight();
   /**
    * Row 0 holds the start x of each stretch, and row 1 holds 1 for a bonus stretch or 0 for
    * ground. Only level types 4 to 6 fill and read it.
    */
   static int[][] tileTable = new int[2][8];
   /**
    * Number of stretches in tileTable. The last entry serves as the end bound of the lookup.
    */
   static int tileCount;
   /**
    * Ground profile: stretch i runs from sectionX[i] * 2 to sectionX[i + 1] * 2 in x units and
    * sets cPlayer.groundY to sectionTile[i] * 2. sectionX[sectionCount] must hold a closing entry
    * because the lookup reads one past the last stretch.
    */
   static int[] sectionX = new int[24];
   static int[] sectionTile = new int[24];
   static int sectionCount = 0;
   /**
    * Vertical scroll of the world. Screen y of the player and the items is measured from 196 minus
    * it, so ground height and bonus slopes move everything together.
    */
   static int scrollX;
   /**
    * Raw obstacle lists, one per level type, read from entries 2 to 7 of /data.bin.
    */
   static byte[][] dataBlocks = new byte[6][];
   /**
    * Rows 0 to obstacleCount - 1 hold world x, kind and height for the current level. Kind indexes
    * spriteBounds and itemOffsets.
    */
   static int[][] obstacles = new int[50][3];
   static int obstacleCount;
   /**
    * First obstacle not yet fully scrolled off the left edge. Both obstacle loops start from it.
    */
   static int nextObstacle;
   /**
    * Finish x of the current level type, copied from levelLimits in setupLevel.
    */
   static int finishX;
   /**
    * Last ground stretch found. The lookup resumes from it, so between resets the player's x only
    * moves forward through the profile.
    */
   static int sectionIndex;
   /**
    * Finish x per level type, indexed by levelType - 1; a non-looping run ends once x reaches
    * 50 more than this, so type 1 ends at 3288.
    */
   static final int[] levelLimits = {3238, 3400, 6438, 6438, 6112, 6208};
   static int bgOffsetY = 0;
   static int[] careerProgress = new int[2];
   /**
    * Stars per level and side, 0 to 3. Level 1's contest stars tell whether the career has begun,
    * and 3 sponsor stars on level 6 mark it complete.
    */
   static int[][] stars = new int[6][2];
   /**
    * Best total per level and side. Each is stored in 28 bits across four 7-bit record bytes.
    */
   static int[][] bestScores = new int[6][2];
   /**
    * One sprite per entry of /spts.bin. animateLogo paints 10 and 11, 13 is the result sprite, 14
    * and 15 show trick and trick level, 16 and 17 are effects, and 18 is the finish marker. The
    * lower ones are picked through cPlayer.animSet and the intro table.
    */
   static RleSpt[] sprites = new RleSpt[19];
   /**
    * Visibility and screen position of the sprites 0 to 9 that cPlayer.animSet can select.
    */
   static boolean[] spriteVisible = new boolean[10];
   static int[] spriteX = new int[10];
   static int[] spriteY = new int[10];
   /**
    * Per-frame drawing slots for obstacles: slot k draws spriteBounds[k]. update clears them every
    * tick and paint refills them from the obstacles on screen.
    */
   static boolean[] itemVisible = new boolean[24];
   static int[] itemX = new int[24];
   static int[] itemY = new int[24];
   /**
    * Per item slot: source x, source y, width and height inside images[column 4], which is IMG_O1
    * (7) or IMG_O2 (8).
    */
   static final short[][] spriteBounds = {
      {72, 96, 37, 27, 7}, // 0
      {113, 0, 59, 36, 7}, // 1
      {0, 0, 75, 48, 8}, // 2
      {142, 76, 28, 11, 7}, // 3
      {118, 82, 23, 26, 7}, // 4
      {36, 46, 44, 39, 7}, // 5
      {66, 0, 47, 46, 7}, // 6
      {80, 46, 30, 47, 7}, // 7
      {36, 85, 36, 38, 7}, // 8
      {0, 35, 36, 52, 7}, // 9
      {36, 85, 36, 38, 7}, // 10
      {0, 87, 36, 36, 7}, // 11
      {141, 87, 31, 34, 7}, // 12
      {142, 36, 30, 40, 7}, // 13
      {0, 87, 36, 36, 7}, // 14
      {0, 87, 36, 36, 7}, // 15
      {109, 108, 25, 15, 7}, // 16
      {109, 108, 25, 15, 7}, // 17
      {109, 108, 25, 15, 7}, // 18
      {109, 108, 25, 15, 7}, // 19
      {0, 0, 66, 35, 7}, // 20
      {0, 0, 66, 35, 7}, // 21
      {0, 0, 66, 35, 7}, // 22
      {105, 0, 32, 16, 7} // 23
   };
   /**
    * Per item kind, how far above its base line the top of the item is drawn.
    */
   static final int[] itemOffsets = {
      25, 34, 42, 8, 22, 35, 40, 42, 35, 42, 34, 32, 27, 35, 30, 30, 12, 12, 12, 12, 34, 34, 34, 16
   };
   public static boolean finished = false;
   /**
    * Holds both tile banks: bank 0 from index 0 and bank 1 from 7000 (sectionOffset). Each bank is
    * one byte per tile, row by row.
    */
   static byte[] tileData = new byte[9000];
   /**
    * Six tile maps. The first 4 bytes of each hold its width and height in tiles.
    */
   static byte[][] rawData = new byte[6][];
   static int[] rawWidth = new int[6];
   static int[] rawHeight = new int[6];
   /**
    * Width in tiles of each bank, used as the row length when indexing tileData.
    */
   static int[] sectionWidth = new int[2];
   static int[] sectionHeight = new int[2];
   static int[] sectionOffset = new int[2];
   /**
    * Which bank drawWorld shows. When both are set, bank 0 wins.
    */
   static boolean[] sideVisible = new boolean[2];
   /**
    * World position of the view in each bank.
    */
   static int[] sideX = new int[2];
   static int[] sideY = new int[2];
   static int sideIndex;
   /**
    * Offset of the bank view along the level. On types 5 and 6 it steps through the stretch starts
    * with bgY as the matching row offset; on type 4 both grow by 640 and 160 on each loop.
    */
   static int bgX;
   static int bgY;
   /**
    * Set by tileAtRight for one tile and cleared by drawTiles once it has drawn images[IMG_O1]
    * over that tile.
    */
   static boolean hasShadow = false;
   static int shadowX;
   static int shadowY;
   /**
    * 192 by 192 ring buffer of world tiles. It is one tile larger each way than the 176 by 176
    * view, so scrolling only needs its new edges drawn.
    */
   static Image buffer = null;
   /**
    * Tile-aligned bounds of what the ring buffer holds. A negative dirtyX makes the next call
    * refill the whole buffer.
    */
   static int dirtyX;
   static int dirtyY;
   static int dirtyRight;
   static int dirtyBottom;
   /**
    * Set at the end of paint. The game thread spins until it is set, so update never runs ahead of
    * a finished paint.
    */
   volatile boolean frameReady = false;
   public static String sampleA = "test1";
   public static String sampleB = "test2";
   private static int idleLimit = 10000;

   /**
    * Only stores the MIDlet and seeds the random source. All loading happens in init on the game
    * thread.
    */
   public cGame(cMIDlet midlet) {
      cGame.midlet = midlet;
      random = new Random();
   }

   /**
    * True until level 1 has a contest star, that is, before the first career win.
    */
   private static final boolean isFirstStage() {
      return stars[0][0] == 0;
   }

   /**
    * True once the sponsor side of level 6 has 3 stars.
    */
   private static final boolean careerDone() {
      return stars[5][1] == 3;
   }

   /**
    * The main menu starts on NEW GAME before any win, on FREE TOUR once the career is complete,
    * and on CONTINUE otherwise.
    */
   private static final void resetMenu() {
      if (isFirstStage()) {
         menuItem = 0;
      } else if (careerDone()) {
         menuItem = 2;
      } else {
         menuItem = 1;
      }
   }

   /**
    * Inclusive range: randRange(3, 6) returns 3 plus a value from 0 to 3.
    */
   private static final int randRange(int min, int max) {
      return min + Math.abs(random.nextInt()) % (max - min + 1);
   }

   /**
    * Picks a message from activeData into meterText and fills its placeholders. d 3 chooses a level
    * intro (indices 17 to 33) and also fills introSprite; d 0, 1 and 2 choose the start, win and
    * fail messages of a run. careerProgress[0] selects the contest or sponsor set. Any failure
    * leaves meterText unchanged and resultPending set.
    */
   private static final void pickMessage(int a, int spare1, int spare2, int d) {
      // Message numbers are 1-based places in the table. On the contest side, 1 or 2 starts a run
      // (2 once the level has a contest star), 3 to 6 are wins and 7 to 8 fails. The sponsor side
      // uses 12, 13 and 14 to 16.
      if (d != 3) {
         if (careerProgress[0] == 0) {
            if (d == 0) {
               if (stars[level - 1][0] >= 1) {
                  a = randRange(2, 2);
               } else {
                  a = randRange(1, 1);
               }
            } else if (d == 1) {
               a = randRange(3, 6);
            } else if (d == 2) {
               a = randRange(7, 8);
            }
         } else if (d == 0) {
            a = randRange(12, 12);
         } else if (d == 1) {
            a = randRange(13, 13);
         } else if (d == 2) {
            a = randRange(14, 16);
         }
      } else {
         // Intro messages: contest intros come from 17 to 33 (only 17 on level 1), and sponsor
         // intros from a fixed range for each level.
         if (careerProgress[0] == 0) {
            if (level == 1) {
               a = randRange(17, 17);
            } else {
               a = randRange(17, 33);
            }
         } else if (level == 1) {
            a = randRange(18, 19);
         } else if (level == 2) {
            a = randRange(25, 26);
         } else if (level == 3) {
            a = randRange(27, 30);
         } else if (level == 4) {
            a = randRange(23, 24);
         } else if (level == 5) {
            a = randRange(20, 22);
         } else {
            a = randRange(31, 32);
         }
         // Column a - 17 of introTable gives the sprite shown on the intro screen (row 0), its
         // frame (row 1) and the frame of sprites[14] (row 2). introSprite[3] keeps the column;
         // sprites[15] is added only when row 2 is 6 and the column is not 0.
         introSprite[0] = introTable[0][a - 17];
         introSprite[1] = introTable[1][a - 17];
         introSprite[2] = introTable[2][a - 17];
         introSprite[3] = a - 17;
      }
      try {
         // Table layout: byte 0 is the entry count n, bytes 1 to n are the entry lengths, and text
         // starts at byte n + 1. Entry a begins after the lengths of entries 1 to a - 1. Example:
         // a = 3 starts at n + 1 + len1 + len2 and is len3 bytes long.
         int pos = 0;
         try {
            byte len = activeData[pos++];
            int sum = 0;
            int start = pos + len;
            for (int i = 0; i < a - 1; i++) {
               sum += activeData[1 + i];
            }
            meterText = new String(activeData, start + sum, activeData[a]);
            textBuf = new StringBuffer(meterText);
            // '*' becomes the next score target, followed by a space where the '*' was.
            int star = meterText.indexOf("*");
            if (star != -1) {
               textBuf.setCharAt(star, ' ');
               textBuf.insert(star, cPlayer.scoreTargets[level - 1][3 * selection[3] + stars[selection[2]][selection[3]]]);
               meterText = textBuf.toString();
            }
            // '|' becomes the level name, again followed by a space.
            int bar = meterText.indexOf("|");
            if (bar != -1) {
               textBuf.setCharAt(bar, ' ');
               textBuf.insert(bar, levelNames[selection[2]]);
               meterText = textBuf.toString();
            }
            // '%' becomes a space followed by the trick name, because pct moves past the space
            // before the insert.
            int pct = meterText.indexOf("%");
            if (pct != -1) {
               textBuf.setCharAt(pct++, ' ');
               textBuf.insert(pct, trickNames[selection[2]]);
               meterText = textBuf.toString();
            }
            textBuf = null;
            resultPending = false;
         } catch (Exception ex) {
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Start-up step 1 reads the obstacle lists for level types 1 to 6 from entries 2 to 7.
    */
   private static final void loadSections() {
      for (int i = 0; i < 6; i++) {
         dataBlocks[i] = cMIDlet.readEntry(2 + i, null, 0);
      }
   }

   /**
    * Layout: a count, then three values per obstacle, each read with readInt over 2 bytes. x and
    * height are stored halved and kind is stored plus 10. Example: 100, 12, 30 gives x 200, kind
    * 2, height 60. A read failure sends the game to the free-tour level choice (state 7).
    */
   private static final void loadObstacles(int index) {
      try {
         int off = 0;
         obstacleCount = cMIDlet.readInt(dataBlocks[index], off, 2);
         off += 2;
         for (int i = 0; i < obstacleCount; i++) {
            obstacles[i][0] = cMIDlet.readInt(dataBlocks[index], off, 2) * 2;
            off += 2;
            obstacles[i][1] = cMIDlet.readInt(dataBlocks[index], off, 2) - 10;
            off += 2;
            obstacles[i][2] = cMIDlet.readInt(dataBlocks[index], off, 2) * 2;
            off += 2;
         }
      } catch (Exception ex) {
         gameState = 7;
      }
   }

   /**
    * Start-up step 2 reads entries 8 to 13 as tile maps, each starting with a 2-byte width and
    * height, and places bank 1 at tileData index 7000.
    */
   private static final void loadRawData() {
      try {
         for (int i = 0; i < 6; i++) {
            rawData[i] = cMIDlet.readEntry(8 + i, null, 0);
            rawWidth[i] = cMIDlet.readInt(rawData[i], 0, 2);
            rawHeight[i] = cMIDlet.readInt(rawData[i], 2, 2);
         }
         sectionOffset[0] = 0;
         sectionOffset[1] = 7000;
      } catch (Exception ex) {
      }
   }

   /**
    * Copies tile map src without its 4-byte header into bank dst, and takes over its size so later
    * lookups use the right row length.
    */
   private static final void copySection(int src, int dst) {
      try {
         sectionWidth[dst] = rawWidth[src];
         sectionHeight[dst] = rawHeight[src];
         System.arraycopy(rawData[src], 4, tileData, sectionOffset[dst], rawData[src].length - 4);
      } catch (Exception ex) {
      }
   }

   /**
    * Always draws six lines split at '#', each bigFontHeight below the last. Once the text runs
    * out, the rest are empty strings. Example: "a#b" draws "a", "b" and four empty lines.
    */
   private static final void drawLines(int x, int y, String text) {
      int start = 0;
      int end = 0;
      graphics.setFont(bigFont);
      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      for (int i = 0; i < 6; i++) {
         int next = text.indexOf('#', start);
         if (next == -1) {
            next = text.length();
         }
         String line = text.substring(start, next);
         graphics.drawString(line, x, y, 20);
         start = next + 1;
         if (start > text.length()) {
            start = text.length();
         }
         y += bigFontHeight;
      }
   }

   /**
    * Draws black copies one pixel left, right, up and down, then the text in color on top, giving
    * a one-pixel outline.
    */
   private static final void drawText(String s, int x, int y, int color) {
      graphics.setFont(smallFont);
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.drawString(s, x + 1, y, 20);
      graphics.drawString(s, x - 1, y, 20);
      graphics.drawString(s, x, y + 1, 20);
      graphics.drawString(s, x, y - 1, 20);
      graphics.setColor(color);
      graphics.drawString(s, x, y, 20);
   }

   /**
    * Right-aligned at x: digits are drawn right to left in 12-pixel cells. Example: 305 at x 170
    * puts 5 at 158, 0 at 146 and 3 at 134. Zero still draws one digit because of the do-while, and
    * a negative value adds the sign cell at source x 120.
    */
   private static final void drawNumber(int value, int x, int y, int row) {
      int neg = 0;
      if (value < 0) {
         neg = 1;
         value = -value;
      }
      do {
         x -= 12;
         int digit = value % 10;
         value /= 10;
         graphics.setClip(0, 0, 176, 208);
         graphics.clipRect(x, y, 12, 13);
         graphics.drawImage(images[IMG_DIGITS], x - digit * 12, y - row * 13, 20);
      } while (value > 0);
      if (neg != 0) {
         x -= 12;
         graphics.setClip(0, 0, 176, 208);
         graphics.clipRect(x, y, 12, 13);
         graphics.drawImage(images[IMG_DIGITS], x - 120, y - row * 13, 20);
      }
   }

   /**
    * Always raises the best score of the selected level and side. A win needs a career run, fewer
    * than 3 stars on that side and a total >= scoreTargets[level][3 * side + stars]: each side
    * has three targets and the star count picks the next, e.g. side 1 with 2 stars uses entry 5.
    */
   private static final boolean checkWin() {
      if (cPlayer.totalScore > bestScores[selection[2]][selection[3]]) {
         bestScores[selection[2]][selection[3]] = cPlayer.totalScore;
      }
      if (!freeTour && stars[selection[2]][selection[3]] < 3 && cPlayer.totalScore >= cPlayer.scoreTargets[selection[2]][3 * selection[3] + stars[selection[2]][selection[3]]]) {
         return true;
      }
      return false;
   }

   /**
    * 0 hides the tile banks and 1 shows the ones the level type uses: bank 0 for every type but 4,
    * bank 1 for types 4 to 6. This matches what loading copied into each bank.
    */
   private static final void setLevelFlags(int i) {
      if (levelType != 4) {
         if (i == 0) {
            sideVisible[0] = false;
         } else {
            sideVisible[0] = true;
         }
      }
      if (levelType > 3) {
         if (i == 0) {
            sideVisible[1] = false;
         } else {
            sideVisible[1] = true;
         }
      }
   }

   /**
    * White filled rounded box with a black rounded border one pixel inside it.
    */
   private static final void drawBar(int x, int y, int w, int h) {
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      graphics.setColor(16777215);
      directGraphics.fillRoundRect(x, y, w, h, 4, 4);
      graphics.setColor(0);
      directGraphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
   }

   /**
    * Clears career position and stars, then saves. Best scores are kept.
    */
   private static final void resetStats() {
      careerProgress[0] = 0;
      careerProgress[1] = 0;
      for (int i = 0; i < 6; i++) {
         stars[i][0] = 0;
         stars[i][1] = 0;
      }
      saveRecords();
   }

   /**
    * Values of 6 or more become 0 and negatives become 5, so saved and menu values stay in 0 to 5.
    * It also moves the phone screen cursor and switches the message table and controls text.
    */
   private static void setPlatform(int value) {
      try {
         cGame.platform = value;
         if (cGame.platform >= 6) {
            cGame.platform = 0;
         }
         if (cGame.platform < 0) {
            cGame.platform = 5;
         }
         menuIndex = cGame.platform;
         if (cGame.platform == 2) {
            activeData = altData;
         } else {
            activeData = mainData;
         }
         controlsCur = controlsByPlatform[cGame.platform];
      } catch (Exception ex) {
         cGame.platform = 0;
         activeData = mainData;
         controlsCur = controlsByPlatform[cGame.platform];
      }
   }

   /**
    * Runs once on the game thread before the loop. Key maps and controls tables must exist before
    * setPlatform reads them, and loadRecords runs near the end so a saved platform replaces the
    * default.
    */
   private final void init() {
      keyMaps[0] = new Hashtable();
      keyMaps[0].put("50", "2");
      keyMaps[0].put("-1", "2");
      keyMaps[0].put("52", "4");
      keyMaps[0].put("-3", "4");
      keyMaps[0].put("53", "3");
      keyMaps[0].put("-5", "3");
      keyMaps[0].put("54", "5");
      keyMaps[0].put("-4", "5");
      keyMaps[0].put("56", "11");
      keyMaps[0].put("-2", "11");
      keyMaps[0].put("-6", "6");
      keyMaps[0].put("-7", "8");
      keyMaps[0].put("-11", "10");
      keyMaps[1] = new Hashtable();
      keyMaps[1].put("50", "2");
      keyMaps[1].put("-1", "2");
      keyMaps[1].put("52", "4");
      keyMaps[1].put("-3", "4");
      keyMaps[1].put("53", "3");
      keyMaps[1].put("-5", "3");
      keyMaps[1].put("54", "5");
      keyMaps[1].put("-4", "5");
      keyMaps[1].put("56", "11");
      keyMaps[1].put("-2", "11");
      keyMaps[1].put("-6", "6");
      keyMaps[1].put("-7", "8");
      keyMaps[1].put("-11", "10");
      keyMaps[2] = new Hashtable();
      keyMaps[2].put("48", "2");
      keyMaps[2].put("49", "2");
      keyMaps[2].put("-1", "2");
      keyMaps[2].put("50", "4");
      keyMaps[2].put("-3", "4");
      keyMaps[2].put("51", "3");
      keyMaps[2].put("-5", "3");
      keyMaps[2].put("57", "5");
      keyMaps[2].put("42", "5");
      keyMaps[2].put("-4", "5");
      keyMaps[2].put("56", "11");
      keyMaps[2].put("-2", "11");
      keyMaps[2].put("-6", "6");
      keyMaps[2].put("-7", "8");
      keyMaps[2].put("-11", "10");
      keyMaps[4] = new Hashtable();
      keyMaps[4].put("50", "2");
      keyMaps[4].put("-1", "2");
      keyMaps[4].put("52", "4");
      keyMaps[4].put("-3", "4");
      keyMaps[4].put("53", "3");
      keyMaps[4].put("-5", "3");
      keyMaps[4].put("54", "5");
      keyMaps[4].put("-4", "5");
      keyMaps[4].put("55", "11");
      keyMaps[4].put("56", "11");
      keyMaps[4].put("-2", "11");
      keyMaps[4].put("-6", "6");
      keyMaps[4].put("-7", "8");
      keyMaps[4].put("-11", "10");
      // Slots 3 and 5 share the maps of slots 1 and 0. Slot 5 is pointed at the detected
      // platform's map on first start.
      keyMaps[3] = keyMaps[1];
      keyMaps[5] = keyMaps[0];
      controlsByPlatform[0] = controlsDefault;
      controlsByPlatform[1] = controlsB;
      controlsByPlatform[2] = controlsA;
      controlsByPlatform[4] = controlsD;
      controlsByPlatform[3] = controlsC;
      controlsByPlatform[5] = controlsDefault;
      // At this point mainData is still null, so activeData stays null until start-up step 0 calls
      // setPlatform again.
      setPlatform(0);
      resetKeys();
      // One tile larger each way than the 176 by 176 world view.
      buffer = Image.createImage(192, 192);
      loadImage(IMG_F, "/f.png");
      loadImage(IMG_V, "/v.png");
      loadImage(IMG_V1, "/v1.png");
      loadImage(IMG_V2, "/v2.png");
      loadImage(IMG_O1, "/o1.png");
      loadImage(IMG_O2, "/o2.png");
      loadImage(IMG_MENU, "/menu.png");
      loadImage(IMG_DIGITS, "/number.png");
      cMIDlet.loadSounds();
      player = new cPlayer();
      loadRecords();
      // State 15 with initStep 0 makes the next paint switch to state 4, which runs one loadStep
      // per frame.
      gameState = 15;
      initStep = 0;
      firstRun = true;
   }

   /**
    * A missing image leaves its slot null. State 18 checks IMG_V1 and IMG_V2 for null before
    * showing them.
    */
   private static final void loadImage(int index, String path) {
      try {
         images[index] = Image.createImage(path);
      } catch (Exception ex) {
      }
   }

   /**
    * Steps 0 to 3 read /data.bin, which step 0 opens and step 3 closes. Steps 4 to 22 read sprite
    * step - 4 from /spts.bin: palette 0 for sprites 0 to 9, palette 1 for 10, 11 and 18, palette 2
    * for 12 to 17.
    */
   private static final void loadStep(int step) {
      if (step == 0) {
         cMIDlet.openResource("/data.bin");
         mainData = cMIDlet.readEntry(0, null, 0);
         altData = cMIDlet.readEntry(1, null, 0);
         activeData = mainData;
         // Applied again now that mainData and altData exist, because the earlier calls in init
         // and loadRecords ran while both were null.
         setPlatform(platform);
      } else if (step == 1) {
         loadSections();
      } else if (step == 2) {
         loadRawData();
      } else if (step == 3) {
         RleSpt.loadPalette("/0.pal", 0);
         RleSpt.loadPalette("/1.pal", 1);
         RleSpt.loadPalette("/2.pal", 2);
         cMIDlet.closeResource();
      } else {
         step -= 4;
         if (step == 0) {
            cMIDlet.openResource("/spts.bin");
         }
         if (step < 10) {
            loadSprite(step, 0);
         } else if (step < 12) {
            loadSprite(step, 1);
         } else if (step < 18) {
            loadSprite(step, 2);
         } else if (step == 18) {
            loadSprite(step, 1);
            cMIDlet.closeResource();
         }
      }
   }

   /**
    * Sets the finished latch, then lets the player coast past the finish: each tick speed drops
    * by 10 down to 15 while within 40 of the finish line, or while finishSlide is under 30 on level
    * type 4. After that zone it returns true only once cPlayer.state is 1; other states have their
    * speed zeroed first.
    */
   public final boolean shouldEnd() {
      finished = true;
      if (levelType == 4) {
         if (finishSlide < 30) {
            if (cPlayer.state == 8 || cPlayer.state == 7) {
               cPlayer.state = 1;
            }
            if (cPlayer.speed > 15) {
               cPlayer.speed -= 10;
            }
            if (cPlayer.speed < 15 && cPlayer.state != 5) {
               cPlayer.speed = 15;
            }
            // finishSlide also places the finish sprite in drawWorld.
            finishSlide += scrollStep / 2;
            return false;
         }
      } else if (cPlayer.x < 50 + finishX + 40) {
         if (cPlayer.state == 8 || cPlayer.state == 7) {
            cPlayer.state = 1;
         }
         if (cPlayer.speed > 15) {
            cPlayer.speed -= 10;
         }
         if (cPlayer.speed < 15 && cPlayer.state != 5) {
            cPlayer.speed = 15;
         }
         return false;
      }
      // Past the coasting zone the player is held still, and the run ends only once cPlayer.state
      // is 1.
      if (cPlayer.state != 1) {
         if (cPlayer.speed > 0) {
            cPlayer.speed = 0;
         }
         return false;
      }
      return true;
   }

   /**
    * Waits until no landing score is pending and 2 s have passed since the trick labels were last
    * drawn, so the last score stays readable. resultPending makes the win or fail result run once
    * per career run.
    */
   public final void finishRun() {
      if (cPlayer.speed > 0) {
         cPlayer.speed = 0;
      }
      cPlayer.endCombo();
      if (!cPlayer.scoreShown && now - trickShownTime > 2000) {
         redraw = true;
         busy = false;
         if (!freeTour) {
            if (resultPending) {
               if (checkWin()) {
                  resultKind = 1;
                  pickMessage(4, 0, 0, 1);
                  resultPending = false;
                  sprites[10].setFrame(2);
                  cMIDlet.playSound(6);
               } else {
                  resultKind = 2;
                  pickMessage(7, 0, 0, 2);
                  resultPending = false;
                  sprites[10].setFrame(1);
                  cMIDlet.playSound(7);
               }
               resultSpeed = 0;
               // runPhase below 6 means the end bar has not started. -1 runs the result animation,
               // and paint then grows the end bar.
               if (runPhase < 6) {
                  resetKeys();
                  runPhase = -1;
               }
            }
         } else {
            // Free tour has no result animation: it records the best score and shows the score
            // screen (state 5).
            checkWin();
            gameState = 5;
         }
         itemVisible[2] = false;
      }
   }

   /**
    * finished is a latch: once shouldEnd has set it, this keeps returning true. Level type 4 ends
    * after 53 s since levelStartTime or on reaching the career target, but only past 300 of
    * distance and with state 1 or 8; other types end at the finish x.
    */
   public final boolean canFinish() {
      if (finished) {
         return true;
      }
      if (levelType == 4) {
         // Example on type 4: after 53 s with distance 350 and state 1 the run ends. With distance
         // still 300 it keeps going.
         if ((now - levelStartTime >= 53000 || !freeTour && cPlayer.totalScore >= cPlayer.scoreTargets[level - 1][3 * selection[3] + stars[selection[2]][selection[3]]]) && distance > 300
                 && (cPlayer.state == 1 || cPlayer.state == 8)) {
            return true;
         }
      } else if (!bonusMode && cPlayer.x >= 50 + finishX) {
         return true;
      }
      return false;
   }

   /**
    * On level types 4 to 6 speed rises by 4 per tick, up to 80, while on a bonus stretch with
    * groundY 0 and runPhase -2 and state neither 5 nor 7; else outside bonus mode it decays by 4
    * per tick while it is 68 or more.
    */
   public final void updateTick() {
      // busy blocks presses while the run winds down, and crashCooldown 0 stops the blinking in
      // paint.
      if (canFinish()) {
         busy = true;
         resetKeys();
         cPlayer.crashCooldown = 0;
         if (shouldEnd()) {
            finishRun();
         }
      } else if (levelType > 3) {
         if (tileTable[1][curSection] != 1 && !bonusMode || cPlayer.groundY != 0 || runPhase != -2 || cPlayer.state == 7 || cPlayer.state == 5) {
            // 能量随着时间消耗
            if (!bonusMode && cPlayer.speed >= 68) {
               cPlayer.speed -= 4;
            }
         } else if (cPlayer.speed <= 78) {
            cPlayer.speed += 4;
         } else {
            cPlayer.speed = 80;
         }
      }
   }

   /**
    * Runs once per frame after update. A press seen this frame (3) becomes held (4) for movement
    * actions, but becomes released (1) for actions 6 and 8 so each of those fires once. A release
    * (1) then settles to idle (2). Otherwise a waiting pending value moves in and its slot resets
    * to 2.
    */
   private synchronized void updateKeys() {
      for (int i = 0; i < 9; i++) {
         if (pendingKeys[i] == 2) {
            if (keyState[i] == 3) {
               if (i != 6 && i != 8) {
                  keyState[i] = 4;
               } else {
                  keyState[i] = 1;
               }
            } else if (keyState[i] == 1) {
               keyState[i] = 2;
            }
         } else {
            keyState[i] = pendingKeys[i];
            pendingKeys[i] = 2;
         }
      }
   }

   /**
    * Paints the start image (state 16) once before the slower init, then loops until gameState is
    * 3.
    */
   public final void run() {
      gameState = 16;
      repaint();
      serviceRepaints();
      init();
      // Each frame: update the screen state, settle the keys, then paint and wait until paint has
      // finished.
      while (gameState != 3) {
         prevTime = now;
         now = System.currentTimeMillis();
         if (!hidden) {
            update();
            updateKeys();
            frameReady = false;
            repaint();
            serviceRepaints();
            while (!frameReady) {
               Thread.yield();
            }
         }
         // Frames last at least 75 ms, and frameDelay is clamped to 75..225 so a stall cannot make
         // the scroll step jump. Example: 30 ms of work sleeps 45 ms; 300 ms counts as 225.
         frameDelay = (int) (System.currentTimeMillis() - now);
         if (frameDelay < 75) {
            try {
               Thread.sleep(75 - frameDelay);
            } catch (Exception ex) {
            }
         }
         frameDelay = (int) (System.currentTimeMillis() - now);
         if (frameDelay < 75) {
            frameDelay = 75;
         } else if (frameDelay > 225) {
            frameDelay = 225;
         }
      }
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }

   /**
    * Only during a run with runPhase 0 or below. pauseStartTime lets resume shift the run timers
    * by the paused time.
    */
   final void openPauseMenu() {
      if (gameState == 1 && runPhase <= 0) {
         gameState = 2;
         pauseStartTime = now;
         canContinue = true;
         redraw = true;
      }
   }

   /**
    * Drops every image reference and saves the record.
    */
   final void unloadImages() {
      for (int i = 0; i < images.length; i++) {
         images[i] = null;
      }
      saveRecords();
   }

   /**
    * Uses the same lock as paint, the key handlers and resetKeys, so key and screen state cannot
    * change in the middle of an update.
    */
   private final synchronized void update() {
      switch (gameState) {
         case 2:
            // Pause menu: action 8 chooses, and down or up moves.
            if (keyState[8] >= 3) {
               switch (menuSel) {
                  case 0:
                     // Resume shifts each time base by the length of the pause, so animations, the
                     // type 4 limit and message waits ignore it.
                     gameState = 1;
                     dirty = true;
                     cPlayer.animTime += now - pauseStartTime;
                     levelStartTime += now - pauseStartTime;
                     lastScoreTime += now - pauseStartTime;
                     canContinue = false;
                     // Using up action 8 stops the same press from reopening the pause menu in the
                     // run block below.
                     keyState[8] = 1;
                     break;
                  case 1:
                     gameState = 14;
                     menuSel = 0;
                     resetKeys();
                     canContinue = false;
                     resetMenu();
                     break;
                  case 3:
                     if (sfx == 9) {
                        sfx = 10;
                     } else {
                        sfx = 9;
                     }
                     break;
                  case 4:
                     resetKeys();
                     gameState = 8;
                     break;
               }
               midlet.playSound(2);
               redraw = true;
            } else {
               if (keyState[5] >= 3 || keyState[3] >= 3) {
                  keyState[5] = 1;
                  keyState[3] = 1;
                  // Moving down steps over item 2: 1 goes to 3.
                  menuSel = (menuSel + 1) % 5;
                  if (menuSel == 2) {
                     menuSel = 3;
                  }
                  midlet.playSound(1);
                  redraw = true;
                  break;
               }
               if (keyState[4] >= 3 || keyState[2] >= 3) {
                  keyState[4] = 1;
                  keyState[2] = 1;
                  // Moving up also steps over item 2: 3 goes to 1, and 0 wraps to 4.
                  menuSel--;
                  if (menuSel < 0) {
                     menuSel = 4;
                  } else if (menuSel == 2) {
                     menuSel = 1;
                  }
                  midlet.playSound(1);
                  redraw = true;
                  break;
               }
               break;
            }
            break;
         case 4:
            loadStep(initStep);
            initStep++;
            // 23 is 4 data steps plus 19 sprite steps. A firstStart other than 1 goes straight to
            // the menu; 1 first detects the phone and shows the model choice, whose exit clears
            // firstStart.
            if (initStep == 23) {
               if (firstStart != 1) {
                  gameState = 14;
                  redraw = true;
                  midlet.playSound(0);
                  resetMenu();
                  resetKeys();
                  break;
               }
               resetMenu();
               try {
                  // Slot 5 of the key and controls tables becomes an alias of the detected
                  // platform, so choosing slot 5 later applies detectedPlatform.
                  int platformId = detectPlatform();
                  detectedPlatform = platformId;
                  setPlatform(platformId);
                  keyMaps[5] = keyMaps[platformId];
                  controlsByPlatform[5] = controlsByPlatform[platformId];
               } catch (Exception ex) {
                  detectedPlatform = 0;
               }
               gameState = 26;
               redraw = true;
               resetKeys();
            }
            break;
         // Free-tour score screen: OK returns to the free-tour level choice.
         case 5:
            if (keyState[8] >= 3) {
               gameState = 7;
               redraw = true;
            }
            break;
         case 7:
            // Free-tour level choice: left and right change the level, up and down the side, and
            // GO starts only a level that already has a contest star.
            if (keyState[6] >= 3) {
               keyState[6] = 1;
               gameState = 14;
               midlet.playSound(3);
               redraw = true;
            } else {
               if (keyState[8] >= 3) {
                  midlet.playSound(2);
                  if (stars[level - 1][0] > 0) {
                     if (cursorY == 100) {
                        selection[3] = 0;
                     } else {
                        selection[3] = 1;
                     }
                     selection[2] = level - 1;
                     redraw = true;
                     gameState = 12;
                  }
                  break;
               }
               if (keyState[2] >= 3) {
                  keyState[2] = 1;
                  if (cursorY != 100) {
                     midlet.playSound(2);
                     cursorY = 100;
                     redraw = true;
                  }
                  break;
               }
               if (keyState[3] >= 3) {
                  keyState[3] = 1;
                  if (cursorY != 120) {
                     midlet.playSound(2);
                     cursorY = 120;
                     redraw = true;
                  }
                  break;
               }
               if (keyState[5] >= 3) {
                  keyState[5] = 1;
                  if (level < 6) {
                     midlet.playSound(1);
                     level++;
                     levelType = levelTypes[level - 1];
                     redraw = true;
                  }
                  break;
               }
               if (keyState[4] >= 3) {
                  keyState[4] = 1;
                  if (level > 1) {
                     midlet.playSound(1);
                     level--;
                     levelType = levelTypes[level - 1];
                     redraw = true;
                  }
               }
            }
            break;
         case 8:
            // Exit prompt: BACK returns to the pause menu during a run, otherwise to the main
            // menu.
            if (keyState[6] >= 3) {
               if (canContinue) {
                  gameState = 2;
               } else {
                  gameState = 14;
               }
               redraw = true;
               midlet.playSound(3);
            } else if (keyState[8] >= 3) {
               // gameState 3 ends the run loop, which then destroys the MIDlet.
               gameState = 3;
            }
            break;
         case 9:
            // Level loading runs one phase per frame so the progress bar can move.
            switch (loadPhase) {
               case 0:
                  // Phase 0 resets sprites and the bank view offsets, then sets the stretches,
                  // finish and ground profile of the level type.
                  resetSprites();
                  setupLevel();
                  loadPhase++;
                  break;
               case 1:
                  // When the previous level had the same type, its obstacles and tiles are still
                  // loaded, so phases 2 to 4 are skipped.
                  if (lastLevelType == levelType) {
                     itemVisible[2] = false;
                     loadPhase = 5;
                     break;
                  }
                  loadPhase++;
                  break;
               case 2:
                  loadObstacles(levelType - 1);
                  loadPhase++;
                  break;
               case 3:
                  // Bank 1 gets map 4 for type 4 and map 5 for types 5 and 6. Bank 0 gets map
                  // levelType - 1 for types 1 to 3 and map 3 for types 5 and 6.
                  if (levelType > 3) {
                     if (levelType != 5 && levelType != 6) {
                        copySection(4, 1);
                     } else {
                        copySection(5, 1);
                     }
                     sideVisible[1] = false;
                  }
                  loadPhase++;
                  break;
               case 4:
                  if (levelType != 4) {
                     if (levelType != 6 && levelType != 5) {
                        copySection(levelType - 1, 0);
                     } else {
                        copySection(3, 0);
                     }
                     sideVisible[0] = false;
                  }
                  lastLevelType = levelType;
                  loadPhase++;
                  break;
               case 5:
                  if (!freeTour) {
                     pickMessage(0, 0, 0, 3);
                  }
                  loadPhase++;
                  break;
               case 6:
                  if (levelType <= 3) {
                     tileSheet = images[IMG_V];
                  } else {
                     tileSheet = images[IMG_F];
                  }
                  loadPhase++;
                  break;
               case 7:
                  // introSprite is filled by pickMessage in phase 5, so it holds the current intro
                  // only on a career run.
                  gameState = -1;
                  // A career run shows the intro screen with the sprite chosen by pickMessage at
                  // the right edge and the banks hidden. A free tour goes straight to running
                  // (runPhase -2) with the banks shown.
                  if (!freeTour) {
                     gameState = 18;
                     busy = false;
                     setLevelFlags(0);
                     cPlayer.animSet = introSprite[0];
                     sprites[introSprite[0]].setFrame(introSprite[1]);
                     spriteX[introSprite[0]] = 171 - sprites[introSprite[0]].width;
                     spriteY[introSprite[0]] = 35;
                     spriteVisible[introSprite[0]] = true;
                     sprites[14].setFrame(introSprite[2]);
                     sprites[14].setOffset(8, 7);
                     if (introSprite[2] == 6 && introSprite[3] != 0) {
                        sprites[15].setFrame(0);
                        sprites[15].setOffset(58, 9);
                     }
                  } else {
                     runPhase = -2;
                     cPlayer.phase = 0;
                     cPlayer.update();
                     setLevelFlags(1);
                  }
                  resetKeys();
                  loadPhase = 0;
                  break;
            }
            break;
         case 12:
            // Free-tour confirmation: BACK returns to the level choice, and GO passes through the
            // loading screen (state 17) into loading.
            if (keyState[6] >= 3) {
               gameState = 7;
               redraw = true;
               midlet.playSound(3);
            } else if (keyState[8] >= 3) {
               gameState = 17;
            }
            break;
         case 13:
            // Controls screen: BACK returns to the pause menu during a run, otherwise to the main
            // menu.
            if (keyState[6] >= 3) {
               if (canContinue) {
                  gameState = 2;
               } else {
                  gameState = 14;
               }
               redraw = true;
            }
            break;
         case 14:
            // Main menu: action 8 chooses the item, down and up move.
            if (keyState[8] >= 3) {
               switch (menuItem) {
                  case 0:
                     // With progress saved, NEW GAME first asks whether to reset it (state 19 with
                     // resetPrompt set).
                     if (!isFirstStage()) {
                        gameState = 19;
                        resetPrompt = true;
                        freeTour = false;
                        break;
                     }
                  // Without progress, NEW GAME falls through to here and starts the career at the
                  // saved careerProgress, like CONTINUE.
                  case 1:
                     gameState = 15;
                     // level is 1-based, while careerProgress[1] and selection[2] are 0-based.
                     level = careerProgress[1] + 1;
                     selection[2] = careerProgress[1];
                     selection[3] = careerProgress[0];
                     levelType = levelTypes[level - 1];
                     freeTour = false;
                     break;
                  case 2:
                     gameState = 7;
                     level = 1;
                     levelType = levelTypes[level - 1];
                     freeTour = true;
                     cursorY = 100;
                     break;
                  case 3:
                     gameState = 13;
                     break;
                  // Turning sound on plays a confirmation sound; turning it off plays none.
                  case 4:
                     if (sfx == 9) {
                        sfx = 10;
                        midlet.playSound(0);
                     } else {
                        sfx = 9;
                     }
                     break;
                  case 5:
                     gameState = 23;
                     aboutPage = 0;
                     aboutTimer = 0;
                     break;
                  case 6:
                     gameState = 8;
                     break;
                  case 7:
                     gameState = 26;
                     redraw = true;
                     break;
               }
               // Keys are reset after any choice so the press does not carry into the next screen.
               resetKeys();
            } else if (keyState[5] >= 3 || keyState[3] >= 3) {
               keyState[5] = 1;
               keyState[3] = 1;
               // Moving down skips CONTINUE and FREE TOUR before level 1 has a contest star, and
               // skips CONTINUE alone once careerDone holds.
               menuItem = (menuItem + 1) % 8;
               if (menuItem == 1) {
                  if (isFirstStage()) {
                     menuItem = 3;
                  } else if (careerDone()) {
                     menuItem = 2;
                  }
               }
               midlet.playSound(1);
            } else if (keyState[4] >= 3 || keyState[2] >= 3) {
               keyState[4] = 1;
               keyState[2] = 1;
               // Moving up mirrors the skips: before the first contest star, item 2 goes to 0,
               // passing CONTINUE and FREE TOUR. Once the career is done, item 1 goes to 0.
               menuItem--;
               if (menuItem < 0) {
                  menuItem = 7;
               } else if (isFirstStage() && menuItem == 2 || careerDone() && menuItem == 1) {
                  menuItem = 0;
               }
               midlet.playSound(1);
            }
            // The main menu repaints every frame it is shown, which also lets the corner icon
            // blink.
            redraw = true;
            break;
         case 18:
            // Intro screen: BACK goes to the main menu. GO on the first run after start-up, or on
            // the contest side, first shows the full-screen image if it loaded.
            if (keyState[6] >= 3) {
               gameState = 14;
               midlet.playSound(3);
               redraw = true;
            } else if (keyState[8] >= 3) {
               if (firstRun || selection[3] == 0) {
                  firstRun = false;
                  if (images[IMG_V1] != null && images[IMG_V2] != null) {
                     gameState = 25;
                     redraw = true;
                     break;
                  }
               }
               // Otherwise the run starts: cPlayer is reset to phase 0, the start message is
               // picked, and runPhase 0 makes paint grow the message bar.
               cPlayer.phase = 0;
               cPlayer.update();
               pickMessage(1, 0, 0, 0);
               sprites[10].setFrame(0);
               sprites[11].setFrame(0);
               runPhase = 0;
               resultPending = true;
               redraw = true;
               setLevelFlags(1);
            }
            break;
         case 19:
            // Post-run choice: action 8 confirms, and up and down move between the two rows at 80
            // and 80 + fontHeight.
            if (keyState[8] >= 3) {
               if (resetPrompt) {
                  // On the reset question, row 80 is "no" and returns to the menu. The second row
                  // clears stars and starts the career again from level 1.
                  if (menuY == 80) {
                     gameState = 14;
                     resetPrompt = false;
                  } else {
                     resetPrompt = false;
                     resetStats();
                     gameState = 15;
                     level = careerProgress[1] + 1;
                     selection[2] = careerProgress[1];
                     selection[3] = careerProgress[0];
                     levelType = levelTypes[level - 1];
                  }
               } else if (careerDone()) {
                  gameState = 14;
                  menuItem = 2;
               } else if (menuY == 80) {
                  gameState = 15;
                  level = careerProgress[1] + 1;
                  selection[2] = careerProgress[1];
                  selection[3] = careerProgress[0];
                  levelType = levelTypes[level - 1];
               } else {
                  gameState = 14;
                  resetMenu();
               }
               menuY = 80;
               redraw = true;
            } else if (keyState[2] >= 3) {
               keyState[2] = 1;
               if (menuY != 80) {
                  menuY = 80;
                  redraw = true;
                  midlet.playSound(2);
               }
            } else if (keyState[3] >= 3) {
               keyState[3] = 1;
               if (menuY != 80 + fontHeight) {
                  menuY = 80 + fontHeight;
                  redraw = true;
                  midlet.playSound(2);
               }
            }
            break;
         case 23:
            // About pages advance by themselves in paint, and BACK leaves early.
            if (keyState[6] >= 3) {
               gameState = 14;
               redraw = true;
            }
            break;
         case 25:
            // Any of the six actions starts the run, the same start as in state 18.
            if (keyState[6] >= 3 || keyState[8] >= 3 || keyState[3] >= 3 || keyState[2] >= 3 || keyState[4] >= 3 || keyState[5] >= 3) {
               midlet.playSound(2);
               cPlayer.phase = 0;
               cPlayer.update();
               pickMessage(1, 0, 0, 0);
               sprites[10].setFrame(0);
               sprites[11].setFrame(0);
               runPhase = 0;
               resultPending = true;
               redraw = true;
               setLevelFlags(1);
               resetKeys();
            }
            break;
         case 26:
            // Phone choice: action 6 or 3 confirms, and action 8 (which action 11 also becomes
            // here) moves to the next slot. Only a fresh up press moves back. Confirming slot 5
            // applies detectedPlatform, and any confirm clears firstStart.
            if (keyState[6] >= 3 || keyState[3] >= 3) {
               gameState = 14;
               redraw = true;
               if (firstStart == 1) {
                  firstStart = 0;
               }
               if (menuIndex == 5) {
                  setPlatform(detectedPlatform);
               } else {
                  setPlatform(menuIndex);
               }
               resetKeys();
            }
            if (keyState[8] >= 3) {
               menuIndex++;
               if (menuIndex >= 6) {
                  menuIndex = 0;
               }
            }
            if (keyState[2] == 3) {
               menuIndex--;
               if (menuIndex < 0) {
                  menuIndex = 5;
               }
            }
            break;
      }
      // Run tick. It comes after the screen switch so a resume from the pause menu takes effect in
      // the same frame.
      if (gameState == 1) {
         // While running, action 8 opens the pause menu.
         if (keyState[8] >= 3 && runPhase < 0) {
            openPauseMenu();
         }
         // Distance per frame scales with speed and frame time: speed 80 at 75 ms gives 80 * 75
         // >> 8 = 23, cut to 16 on ground stretches or 24 on bonus stretches and level type 4.
         // x advances half of it.
         scrollStep = (cPlayer.speed * frameDelay) >> 8;
         if (!bonusMode && levelType != 4) {
            if (scrollStep > 16) {
               scrollStep = 16;
            }
         } else if (scrollStep > 24) {
            scrollStep = 24;
         }
         cPlayer.x += scrollStep / 2;
         // On bonus stretches, distance counts the same progress as x.
         if (levelType > 3 && tileTable[1][curSection] == 1) {
            distance += scrollStep / 2;
         }
         updateTick();
         // Example on type 2: x 1000 lies between sectionX[1] * 2 = 912 and sectionX[2] * 2 =
         // 1126, so groundY becomes 0 and sectionIndex 1. The loop stops at the first match, or as
         // soon as x lies outside the whole profile.
         for (int i = sectionIndex; i < sectionCount; i++) {
            if (cPlayer.x >= sectionX[i] * 2 && cPlayer.x <= sectionX[sectionCount] * 2) {
               if (cPlayer.x >= sectionX[i] * 2 && cPlayer.x <= sectionX[i + 1] * 2) {
                  cPlayer.groundY = sectionTile[i] * 2;
                  sectionIndex = i;
                  i = sectionCount;
               }
            } else {
               i = sectionCount;
            }
         }
         // The stretch lookup for types 4 to 6 works the same way over tileTable row 0.
         if (levelType > 3) {
            for (int cur = curSection; cur < tileCount; cur++) {
               if (cPlayer.x >= tileTable[0][cur] && cPlayer.x <= tileTable[0][tileCount - 1]) {
                  if (cPlayer.x >= tileTable[0][cur] && cPlayer.x <= tileTable[0][cur + 1]) {
                     // Type 4 loops its single stretch: every 640 of distance the player returns
                     // to x 50, and obstacles and ground restart from their first entries. The
                     // bank view moves 640 right and 160 down, which tileAtLeft wraps back.
                     if (levelType == 4) {
                        if (distance > 640) {
                           distance -= 640;
                           cPlayer.x = 50;
                           cPlayer.obstacleIndex = 0;
                           nextObstacle = 0;
                           sectionIndex = 0;
                           bgX += 640;
                           bgY += 160;
                        }
                     } else if (curSection != cur) {
                        // On types 5 and 6, entering a new stretch steps bgX through the stretch
                        // starts 416, 1184, 2848, 3616, 5280 and 6048, sets bgY to the matching
                        // row offset, and measures distance from the stretch start. Example: at x
                        // 500, bgX 416 gives distance 34.
                        curSection = cur;
                        if (bgX == 0) {
                           bgX = 416;
                           bgY = 0;
                        } else if (bgX == 1184) {
                           bgX = 2848;
                           bgY = 192;
                        } else if (bgX == 3616) {
                           bgX = 5280;
                           bgY = 384;
                        } else if (bgX == 416) {
                           bgX = 1184;
                           bgY = 192;
                        } else if (bgX == 2848) {
                           bgX = 3616;
                           bgY = 384;
                        } else if (bgX == 5280) {
                           bgX = 6048;
                           bgY = 576;
                        }
                        distance = cPlayer.x - bgX - 50;
                     }
                     cur = tileCount - 1;
                  }
               } else {
                  cur = tileCount - 1;
               }
            }
         }
         // Vertical scroll is minus the ground height, 16 more on bonus stretches, and past
         // distance 638 it follows the slope. Example: distance 700 subtracts (700 - 688 + 50) / 4
         // = 15.
         scrollX = -cPlayer.groundY;
         if (levelType > 3) {
            if (tileTable[1][curSection] == 1) {
               scrollX += 16;
               if (distance > 638) {
                  scrollX -= (distance - 688 + 50) / 4;
               }
               bonusMode = true;
            } else {
               bonusMode = false;
            }
         }
         // Checks the obstacles from nextObstacle up to the right edge of the screen at x - 50 +
         // 176. On bonus stretches only type 4 keeps them.
         int oi = nextObstacle;
         int limit = cPlayer.x - 50 + 176;
         for (; oi < obstacleCount && obstacles[oi][0] <= limit && (!bonusMode || levelType == 4); oi++) {
            int[] ob = obstacles[oi];
            if (limit >= ob[0]) {
               switch (ob[1]) {
                  case 0:
                  case 1:
                  case 2:
                  case 23:
                     // Ramp kinds lift the ground by half the distance into the ramp, up to the
                     // kind's width in cPlayer.obstacleWidths.
                     if (cPlayer.x >= ob[0] && cPlayer.x <= ob[0] + cPlayer.obstacleWidths[ob[1]]) {
                        cPlayer.groundY = ob[2] + (cPlayer.x - ob[0]) / 2;
                     }
                     break;
               }
               // Once an obstacle's right edge (its spriteBounds width) has passed the left edge
               // of the screen at x - 50, later ticks start after it.
               if (cPlayer.x - 50 > ob[0] + spriteBounds[ob[1]][2]) {
                  nextObstacle++;
               }
            }
         }
         // Item slots are cleared here, and paint refills them in the same frame.
         for (int i = 0; i <= 23; i++) {
            itemVisible[i] = false;
         }
         // cPlayer.update runs only while running. Otherwise levelStartTime follows now, so the 53
         // s limit of type 4 counts from when running starts.
         if (gameState != 5 && runPhase == -2) {
            cPlayer.update();
         } else {
            levelStartTime = now;
         }
      }
   }

   /**
    * Paints the menu backdrop: a right panel, a left panel that fades below y 120, and regions of
    * images[IMG_MENU]. The flags add a title at the top left, a figure area and a footer.
    */
   private static final void drawMenuBg(boolean drawTitle, boolean drawFigure, boolean drawFooter) {
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      graphics.setColor(85);
      graphics.fillRect(95, 0, 81, 208);
      int r = 218;
      int g = 36;
      int h = 120;
      int d = 40;
      graphics.setColor(r, g, 0);
      graphics.fillRect(0, 0, 95, h);
      // the left panel darkens gradually below the solid top block
      int dh = h - d;
      // Example: red is 218 * 80 / 80 = 218 at y 120 and 218 * 80 / 167 = 104 at y 207.
      for (int y = h; y < 208; y++) {
         graphics.setColor(r * dh / (y - d), g * dh / (y - d), 0);
         graphics.drawLine(0, y, 95, y);
      }
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(90, 0, 95, 104);
      graphics.drawImage(images[IMG_MENU], 0, 0, 20);
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(90, 104, 95, 208);
      graphics.drawImage(images[IMG_MENU], 0, 104, 20);
      if (drawTitle) {
         graphics.setClip(0, 0, 176, 208);
         graphics.clipRect(5, 10, 65, 108);
         graphics.drawImage(images[IMG_MENU], 5, 10, 20);
      }
      if (drawFigure) {
         graphics.setClip(0, 0, 176, 208);
         graphics.clipRect(80, 40, 96, 82);
         graphics.drawImage(images[IMG_MENU], 80, -69, 20);
      }
      if (drawFooter) {
         graphics.setClip(0, 0, 176, 208);
         graphics.clipRect(40, 190, 95, 14);
         graphics.drawImage(images[IMG_MENU], 40, -1, 20);
      }
   }

   /**
    * Each page index selects a run of creditLines: 0 to 6, 7 to 17, 18 to 26 and 27 to 34. Any
    * other index draws only the backdrop.
    */
   private static final void drawAboutPage(int index) {
      drawMenuBg(false, false, true);
      int x = 20;
      int y = 25;
      int start = 0;
      int count = 0;
      switch (index) {
         case 0:
            start = 0;
            count = 7;
            break;
         case 1:
            start = 7;
            count = 11;
            break;
         case 2:
            start = 18;
            count = 9;
            break;
         case 3:
            start = 27;
            count = 8;
            break;
      }
      for (int i = 0; i < count; i++) {
         drawText(creditLines[start + i], x, y + fontHeight * i, 16777215);
      }
   }

   /**
    * Draws the seven lines of controlsCur, the set chosen by setPlatform.
    */
   private static final void drawControls() {
      drawMenuBg(false, false, true);
      int x = 20;
      int y = 25;
      int count = 7;
      for (int i = 0; i < count; i++) {
         drawText(controlsCur[i], x, y + fontHeight * i, 16777215);
      }
      drawSoftKeys("BACK", null);
   }

   /**
    * Copies one icon from images[IMG_MENU]. Indices 0 to 3 come from x 67 at y index * 25, 19 by
    * 18 by default with 0 and 3 wider; 4 and 5 use fixed smaller rectangles. Example: index 2
    * reads (67, 50).
    */
   private static final void drawIcon(int index, int x, int y) {
      int srcX = 67;
      int srcY = index * 25;
      int w = 19;
      int h = 18;
      switch (index) {
         case 0:
            w = 20;
            h = 22;
            break;
         case 3:
            w = 23;
            break;
         case 4:
            srcX = 82;
            srcY = 95;
            w = 7;
            h = 6;
            break;
         case 5:
            srcX = 66;
            srcY = 101;
            w = 24;
            h = 8;
            break;
      }
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(x, y, w, h);
      graphics.drawImage(images[IMG_MENU], x - srcX, y - srcY, 20);
   }

   /**
    * The outline is 144 pixels wide and the fill is value / max of it. Example: 11 of 22 fills 72
    * pixels.
    */
   private static final void drawProgress(int value, int max) {
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      graphics.setColor(16777215);
      graphics.drawRect(16, 174, 144, 5);
      if (value > 0) {
         graphics.fillRect(16, 174, value * 144 / max, 5);
      }
   }

   /**
    * Bottom-line labels: the left one at x 4, the right one ending 4 pixels from the right edge.
    * null skips a side.
    */
   private static final void drawSoftKeys(String left, String right) {
      if (left != null) {
         drawText(left, 4, 208 - fontHeight, 16777215);
      }
      if (right != null) {
         drawText(right, 176 - smallFont.stringWidth(right) - 4, 208 - fontHeight, 16777215);
      }
   }

   /**
    * Sets tileTable for types 4 to 6, then the finish x and ground profile of the level type.
    * Types 1 to 3 leave tileTable as it was, since only types above 3 read it.
    */
   private static final void setupLevel() {
      if (levelType > 3) {
         switch (levelType) {
            case 4:
               // Type 4 is one bonus stretch from 0 to 16000.
               tileCount = 2;
               tileTable[0][0] = 0;
               tileTable[1][0] = 1;
               tileTable[0][1] = 16000;
               tileTable[1][1] = 1;
               break;
            case 5:
            case 6:
               // Types 5 and 6 alternate ground and bonus stretches. Each bonus stretch starts
               // where tileAtRight switches to bank 1.
               tileCount = 8;
               tileTable[0][0] = 0;
               tileTable[0][1] = 416;
               tileTable[0][2] = 1184;
               tileTable[0][3] = 2848;
               tileTable[0][4] = 3616;
               tileTable[0][5] = 5280;
               tileTable[0][6] = 6048;
               tileTable[0][7] = 14000;
               tileTable[1][0] = 0;
               tileTable[1][1] = 1;
               tileTable[1][2] = 0;
               tileTable[1][3] = 1;
               tileTable[1][4] = 0;
               tileTable[1][5] = 1;
               tileTable[1][6] = 0;
               tileTable[1][7] = 0;
               break;
         }
      }
      nextObstacle = 0;
      sectionIndex = 0;
      finishX = levelLimits[levelType - 1];
      curSection = 0;
      switch (levelType) {
         case 1:
         case 4:
         case 5:
         case 6:
            // Flat profile: two stretches at height 0 plus the closing entry.
            sectionCount = 2;
            sectionX[0] = 0;
            sectionTile[0] = 0;
            sectionX[1] = 250;
            sectionTile[1] = 0;
            sectionX[2] = 5400;
            sectionTile[2] = 0;
            break;
         case 2:
            // Type 2 has two rises. Each is four steps 4 x units apart, going up by 2 each time to
            // 8, that is groundY 16.
            sectionCount = 14;
            sectionX[0] = 0;
            sectionTile[0] = 8;
            sectionX[1] = 456;
            sectionTile[1] = 0;
            sectionX[2] = 563;
            sectionTile[2] = 0;
            sectionX[3] = 572;
            sectionTile[3] = 2;
            sectionX[4] = 576;
            sectionTile[4] = 4;
            sectionX[5] = 580;
            sectionTile[5] = 6;
            sectionX[6] = 584;
            sectionTile[6] = 8;
            sectionX[7] = 1104;
            sectionTile[7] = 0;
            sectionX[8] = 1199;
            sectionTile[8] = 0;
            sectionX[9] = 1212;
            sectionTile[9] = 2;
            sectionX[10] = 1216;
            sectionTile[10] = 4;
            sectionX[11] = 1220;
            sectionTile[11] = 6;
            sectionX[12] = 1224;
            sectionTile[12] = 8;
            sectionX[13] = 1672;
            sectionTile[13] = 0;
            sectionX[14] = 5700;
            sectionTile[14] = 0;
            break;
         case 3:
            // Type 3 climbs in small steps to 32 (groundY 64), then comes down in four wider steps
            // to 0.
            sectionCount = 23;
            sectionX[0] = 0;
            sectionTile[0] = 8;
            sectionX[1] = 560;
            sectionTile[1] = 0;
            sectionX[2] = 1148;
            sectionTile[2] = 2;
            sectionX[3] = 1152;
            sectionTile[3] = 4;
            sectionX[4] = 1156;
            sectionTile[4] = 6;
            sectionX[5] = 1160;
            sectionTile[5] = 8;
            sectionX[6] = 1404;
            sectionTile[6] = 10;
            sectionX[7] = 1408;
            sectionTile[7] = 12;
            sectionX[8] = 1412;
            sectionTile[8] = 14;
            sectionX[9] = 1416;
            sectionTile[9] = 16;
            sectionX[10] = 1476;
            sectionTile[10] = 18;
            sectionX[11] = 1480;
            sectionTile[11] = 20;
            sectionX[12] = 1484;
            sectionTile[12] = 22;
            sectionX[13] = 1488;
            sectionTile[13] = 24;
            sectionX[14] = 1494;
            sectionTile[14] = 24;
            sectionX[15] = 1540;
            sectionTile[15] = 26;
            sectionX[16] = 1544;
            sectionTile[16] = 28;
            sectionX[17] = 1548;
            sectionTile[17] = 30;
            sectionX[18] = 1552;
            sectionTile[18] = 32;
            sectionX[19] = 2240;
            sectionTile[19] = 24;
            sectionX[20] = 2320;
            sectionTile[20] = 16;
            sectionX[21] = 2720;
            sectionTile[21] = 8;
            sectionX[22] = 2800;
            sectionTile[22] = 0;
            sectionX[23] = 5700;
            sectionTile[23] = 0;
            break;
      }
   }

   /**
    * True on a bonus stretch of types 4 to 6, or while bonusMode from the last tick is still set.
    */
   static final boolean isBonusActive() {
      return levelType > 3 && (tileTable[1][curSection] == 1 || bonusMode);
   }

   /**
    * Reads record 1 of the store, and on first launch creates it from zeroed progress. Example
    * score decoding: bytes 104, 7, 0, 0 give 7 << 7 | 104 = 1000.
    */
   private static final void loadRecords() {
      try {
         RecordStore store = RecordStore.openRecordStore("SKATERECORD", true);
         if (store.getNumRecords() > 0) {
            store.getRecord(1, saveData, 0);
            careerProgress[0] = saveData[0];
            careerProgress[1] = saveData[1];
            for (int i = 0; i < 6; i++) {
               stars[i][0] = saveData[2 * i + 2];
               stars[i][1] = saveData[2 * i + 2 + 1];
               bestScores[i][0] = saveData[i * 8 + 17] << 21 | saveData[i * 8 + 16] << 14 | saveData[i * 8 + 15] << 7 | saveData[i * 8 + 14];
               bestScores[i][1] = saveData[i * 8 + 21] << 21 | saveData[i * 8 + 20] << 14 | saveData[i * 8 + 19] << 7 | saveData[i * 8 + 18];
            }
            sfx = saveData[62];
            setPlatform(saveData[63]);
            firstStart = saveData[64];
         } else {
            careerProgress[0] = 0;
            careerProgress[1] = 0;
            for (int i = 0; i < 6; i++) {
               bestScores[i][0] = 0;
               bestScores[i][1] = 0;
               stars[i][0] = 0;
               stars[i][1] = 0;
            }
            // packRecords fills every field except bytes 0 and 1, which keep the array's initial
            // 0.
            packRecords();
            store.addRecord(saveData, 0, 65);
         }
         store.closeRecordStore();
      } catch (Exception exception) {
      }
   }

   /**
    * Each best score is split into four 7-bit groups, lowest first, so every byte stays in 0..127
    * and loadRecords joins them with no sign handling. Scores must fit in 28 bits. Example: 1000
    * is stored as 104, 7, 0, 0.
    */
   private static final void packRecords() {
      for (int i = 0; i < 6; i++) {
         saveData[2 * i + 2] = (byte) stars[i][0];
         saveData[2 * i + 1 + 2] = (byte) stars[i][1];
         saveData[i * 8 + 14] = (byte) (bestScores[i][0] & 127);
         saveData[i * 8 + 1 + 14] = (byte) (bestScores[i][0] >> 7 & 127);
         saveData[i * 8 + 2 + 14] = (byte) (bestScores[i][0] >> 14 & 127);
         saveData[i * 8 + 3 + 14] = (byte) (bestScores[i][0] >> 21 & 127);
         saveData[i * 8 + 4 + 14] = (byte) (bestScores[i][1] & 127);
         saveData[i * 8 + 5 + 14] = (byte) (bestScores[i][1] >> 7 & 127);
         saveData[i * 8 + 6 + 14] = (byte) (bestScores[i][1] >> 14 & 127);
         saveData[i * 8 + 7 + 14] = (byte) (bestScores[i][1] >> 21 & 127);
      }
      saveData[62] = (byte) sfx;
      saveData[63] = (byte) platform;
      saveData[64] = (byte) firstStart;
   }

   /**
    * Updates record 1 only if the store already exists and holds a record. It never creates one.
    */
   private static final void saveRecords() {
      try {
         RecordStore store = RecordStore.openRecordStore("SKATERECORD", false);
         if (store.getNumRecords() > 0) {
            saveData[0] = (byte) careerProgress[0];
            saveData[1] = (byte) careerProgress[1];
            packRecords();
            store.setRecord(1, saveData, 0, 65);
         }
         store.closeRecordStore();
      } catch (Exception exception) {
      }
   }

   /**
    * Sprite index and entry index are the same. A failed read leaves the slot null.
    */
   private static final void loadSprite(int index, int palette) {
      try {
         byte[] bs = cMIDlet.readEntry(index, null, 0);
         sprites[index] = new RleSpt(index, palette, bs);
      } catch (Exception exception) {
      }
   }

   /**
    * Frame -1 hides sprites 16 and 17, since drawWorld draws them only with a frame of 0 or more.
    */
   private static final void resetSprites() {
      for (int i = 0; i <= 9; i++) {
         spriteVisible[i] = true;
      }
      for (int i = 0; i <= 23; i++) {
         itemVisible[i] = false;
      }
      sprites[10].setOffset(122, 139);
      sprites[11].setOffset(111, 105);
      sprites[12].setOffset(96, 38);
      sprites[16].setFrame(-1);
      sprites[17].setOffset(32, 190);
      sprites[17].setFrame(-1);
      bgX = 0;
      bgY = 0;
   }

   /**
    * logoFrame cycles 0 to 5, and logoFrame / 2 gives frames 0, 0, 1, 1, 2, 2, so each frame of
    * sprites[10] lasts two calls.
    */
   private static final void animateLogo(Graphics g) {
      logoFrame = (logoFrame + 1) % 6;
      sprites[10].setFrame(logoFrame / 2);
      sprites[10].paint(g);
      sprites[11].paint(g);
   }

   /**
    * Bank lookup for types 1 to 3: column x / 16 and row y / 16 in a map sectionWidth tiles wide,
    * with & 255 reading the byte unsigned. Example: width 100, x 40, y 20 gives index 102.
    */
   private static final int tileAt(int x, int y) {
      int idx = y / 16 * sectionWidth[sideIndex] + x / 16;
      return tileData[idx] & 255;
   }

   /**
    * Types 5 and 6 join alternating bank 0 and bank 1 stretches into one world. Coordinates are
    * halved, then each stretch is shifted back to its bank's origin. Bank 0 pieces overlap in bank
    * 0, and each later pair sits 96 half-units (192 pixels) lower. The bounds doubled are the
    * stretch starts in setupLevel.
    */
   private static final int tileAtRight(int x, int y) {
      int bank = 1;
      int off = 0;
      int tx = x / 2;
      int ty = y / 2;
      // Example: x 800 gives half x 400, which is in bank 1 at local 192, so tile column 192 * 2 /
      // 16 = 24.
      if (tx < 208) {
         bank = 0;
      } else if (tx < 592) {
         off = 7000;
         tx -= 208;
      } else if (tx < 1424) {
         bank = 0;
         tx -= 384;
         ty -= 96;
      } else if (tx < 1808) {
         off = 7000;
         tx -= 1424;
         ty -= 96;
      } else if (tx < 2640) {
         bank = 0;
         tx -= 1600;
         ty -= 192;
      } else if (tx < 3024) {
         off = 7000;
         tx -= 2640;
         ty -= 192;
      } else {
         bank = 0;
         tx -= 1984;
         ty -= 288;
      }
      int col = tx * 2 / 16;
      int row = ty * 2 / 16;
      // A bank 1 tile inside the band computed from its row and column flags the overlay for
      // drawTiles. Example: column 11, row 11 gives sy -1 and sx 0, so the offset is (-110, -37).
      if (off == 7000) {
         int sy = (row - 8) * 2 - (col + 3) / 2;
         int sx = (col + 1) % 2;
         if (sy >= -1 && sy <= 4 - sx * 2) {
            hasShadow = true;
            shadowX = -sx * 16 - 110;
            shadowY = -sy * 16 / 2 - 45;
         }
      }
      int idx = off + (row * sectionWidth[bank] + col);
      return tileData[idx] & 255;
   }

   /**
    * Type 4 lookup in bank 1. The world repeats every 640 in x and 160 in y, and the loop removes
    * whole repeats before indexing. Example: x 1300, y 400 becomes 20, 80.
    */
   private static final int tileAtLeft(int x, int y) {
      while (x >= 640) {
         x -= 640;
         y -= 160;
      }
      int idx = y / 16 * sectionWidth[sideIndex] + x / 16 + 7000;
      return tileData[idx] & 255;
   }

   /**
    * Draws the tiles from x0..x1 and y0..y1 in steps of 16 at positions wrapped modulo clipW and
    * clipH, so the buffer works as a ring. Tile t comes from column t % 16, row t / 16 of
    * tileSheet; tile 37 reads (80, 32). x0 and y0 must be multiples of 16.
    */
   private static final void drawTiles(Graphics g, int x0, int y0, int x1, int y1, int clipW, int clipH) {
      int cy = y0 % clipH;
      for (int ty = y0; ty <= y1; ty += 16) {
         int cx = x0 % clipW;
         for (int tx = x0; tx <= x1; tx += 16) {
            int tile;
            if (levelType < 4) {
               tile = tileAt(tx, ty);
            } else if (levelType > 4) {
               tile = tileAtRight(tx, ty);
            } else {
               tile = tileAtLeft(tx, ty);
            }
            g.setClip(0, 0, clipW, clipH);
            g.clipRect(cx, cy, 16, 16);
            g.drawImage(tileSheet, cx - tile % 16 * 16, cy - tile / 16 * 16, 4 | 16);
            if (hasShadow) {
               hasShadow = false;
               g.drawImage(images[IMG_O1], cx + shadowX, cy + shadowY, 20);
            }
            cx += 16;
            if (cx >= clipW) {
               cx = 0;
            }
         }
         cy += 16;
         if (cy >= clipH) {
            cy = 0;
         }
      }
   }

   /**
    * Copies a w by h region of the ring buffer at (sx, sy) to the screen at (dx, dy + 32), below
    * the 32-pixel score strip.
    */
   private static final void drawBuffer(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
      dy += 32;
      g.setClip(0, 0, 176, 208);
      g.clipRect(dx, dy, w, h);
      g.drawImage(buffer, dx - sx, dy - sy, 4 | 16);
   }

   /**
    * Keeps the ring buffer in step with the view at (x, y), then copies the view out. Only tiles
    * that came into view since the last call are drawn. Moving right draws columns from the old
    * right edge + 16 to the new one; moving left draws from the new left to the old left - 16.
    */
   private static final void drawBufferTiles(Graphics g, int x, int y, int w, int h) {
      Graphics bg = buffer.getGraphics();
      int bw = buffer.getWidth();
      int bh = buffer.getHeight();
      int x0 = x & -16;
      int y0 = y & -16;
      int x1 = x + bw - 16 & -16;
      int y1 = y + bh - 16 & -16;
      if (dirtyX < 0) {
         drawTiles(bg, x0, y0, x1, y1, bw, bh);
         dirtyX = x0;
         dirtyY = y0;
         dirtyRight = x1;
         dirtyBottom = y1;
      }
      if (dirtyX != x0) {
         int ya, yb;
         if (dirtyX < x0) {
            ya = dirtyRight + 16;
            yb = x1;
         } else {
            ya = x0;
            yb = dirtyX - 16;
         }
         drawTiles(bg, ya, y0, yb, y1, bw, bh);
         dirtyX = x0;
         dirtyRight = x1;
      }
      if (dirtyY != y0) {
         int ya, yb;
         if (dirtyY < y0) {
            ya = dirtyBottom + 16;
            yb = y1;
         } else {
            ya = y0;
            yb = dirtyY - 16;
         }
         drawTiles(bg, x0, ya, x1, yb, bw, bh);
         dirtyY = y0;
         dirtyBottom = y1;
      }
      // The view can wrap past the buffer's edges, so it is copied in one, two or four parts.
      // Example: x 180 and width 176 on a 192 buffer give sx 180 and ex 164, so 12 pixels come
      // from 180..191 and 164 from column 0, placed at 12.
      int sx = x % bw;
      int sy = y % bh;
      int ex = (x + w) % bw;
      int ey = (y + h) % bh;
      if (ex > sx) {
         if (ey > sy) {
            drawBuffer(g, sx, sy, w, h, 0, 0);
         } else {
            drawBuffer(g, sx, sy, w, h - ey, 0, 0);
            drawBuffer(g, sx, 0, w, ey, 0, h - ey);
         }
      } else if (ey > sy) {
         drawBuffer(g, sx, sy, w - ex, h, 0, 0);
         drawBuffer(g, 0, sy, ex, h, w - ex, 0);
      } else {
         drawBuffer(g, sx, sy, w - ex, h - ey, 0, 0);
         drawBuffer(g, sx, 0, w - ex, ey, 0, h - ey);
         drawBuffer(g, 0, sy, ex, h - ey, w - ex, 0);
         drawBuffer(g, 0, 0, ex, ey, w - ex, h - ey);
      }
   }

   /**
    * Draws the world view from the visible bank, then the item slots, the player, the effect
    * sprites and the finish marker. From the player on, drawing is clipped below the score strip.
    */
   private static final void drawWorld(Graphics g) {
      if (sideVisible[0] || sideVisible[1]) {
         int sx;
         int sy;
         if (sideVisible[0]) {
            sx = sideX[0];
            sy = sideY[0];
            sideIndex = 0;
            // On types 5 and 6, bank 0 positions shift by the current stretch's offset (bgX, bgY)
            // minus its world start.
            if (levelType == 5 || levelType == 6) {
               sx += bgX - tileTable[0][curSection];
               sy += bgY;
            }
         } else {
            sideIndex = 1;
            sx = sideX[1] + bgX;
            sy = sideY[1] + bgY;
         }
         drawBufferTiles(g, sx, sy + 32, 176, 176);
      }
      int n = 0;
      for (int i = 0; i <= 23; i++) {
         if (itemVisible[i]) {
            short[] ss = spriteBounds[i];
            int ix = itemX[i];
            int iy = itemY[i];
            int cropX;
            // An item partly off the left edge is clipped from x 0, and its height is cut at the
            // bottom of the screen.
            if (ix < 0) {
               cropX = -ix;
            } else {
               cropX = 0;
            }
            int maxY = 208 - iy;
            int ch = ss[3];
            if (ch > maxY) {
               ch = maxY;
            }
            g.setClip(0, 0, 176, 208);
            g.clipRect(ix + cropX, iy, ss[2] - cropX, ch);
            g.drawImage(images[ss[4]], ix - ss[0], iy - ss[1], 20);
         }
      }
      g.setClip(0, 0, 176, 208);
      g.clipRect(0, 32, 176, 176);
      if (spriteVisible[cPlayer.animSet]) {
         sprites[cPlayer.animSet].setOffset(spriteX[cPlayer.animSet], spriteY[cPlayer.animSet]);
         sprites[cPlayer.animSet].paint(g);
      }
      if (sprites[16].frame >= 0) {
         sprites[16].paint(g);
      }
      // sprites[17] plays once: it advances a frame per paint and hides itself when its frame
      // comes back to 0.
      if (sprites[17].frame >= 0) {
         int tx = 18;
         int ty;
         if (levelType != 4 && !bonusMode) {
            ty = 184;
         } else {
            ty = 160;
         }
         sprites[17].setOffset(tx, ty);
         sprites[17].paint(g);
         sprites[17].nextFrame();
         if (sprites[17].frame == 0) {
            sprites[17].frame = -1;
         }
      }
      // On non-looping types the finish sprite is fixed in the world relative to finishX; on
      // level type 4 it slides in as finishSlide grows.
      if (finished && !freeTour) {
         // Example: finishX 3238 with x 3300 puts the marker at 176 + 3238 + 20 - 3300 = 134.
         int tx = 176 + finishX + 20 - cPlayer.x;
         if (levelType != 4) {
            sprites[18].setOffset(tx, 126);
         } else {
            sprites[18].setOffset(176 - finishSlide, 140 - finishSlide / 4);
         }
         sprites[18].paint(g);
      }
   }

   /**
    * Returns false if lastTrick, trickLevel and totalScore are as cached and dirty is clear, so the
    * header is repainted only on change; the initial -2 cache values force the first draw. Trick
    * labels are dropped 1.5 s after cPlayer.lastScoreTime.
    */
   private static final boolean drawHeader(Graphics g) {
      if (cPlayer.lastTrick >= 0 && now - cPlayer.lastScoreTime > 1500) {
         sprites[14].setFrame(-1);
         sprites[15].setFrame(-1);
         cPlayer.lastTrick = -1;
         cPlayer.trickLevel = -1;
      }
      if (shownTrick == cPlayer.lastTrick && shownTrickLevel == cPlayer.trickLevel && shownScore == cPlayer.totalScore) {
         if (!dirty) {
            return false;
         }
      } else {
         shownTrick = cPlayer.lastTrick;
         shownTrickLevel = cPlayer.trickLevel;
         shownScore = cPlayer.totalScore;
         dirty = true;
      }
      g.setClip(0, 0, 176, 208);
      g.clipRect(0, 0, 176, 208);
      g.setColor(85);
      g.fillRect(0, 0, 176, 32);
      dirty = false;
      return true;
   }

   /**
    * Draws the current state's screen on the UI thread and sets frameReady at the end, which lets
    * the game thread continue. States 15, 17 and 23 also change gameState here.
    */
   protected final synchronized void paint(Graphics g) {
      for (int i = 0; i < 25; i++) {
         g.setColor(0, 0, 0);
      }
      graphics = g;
      directGraphics.setGraphics(g);
      switch (gameState) {
         case 1:
            // Run screen before and during running: places the player, positions the banks, fills
            // item slots from the obstacles, and draws the world and header. It then adds the
            // score, result and message-bar layers.
            if (runPhase <= 0) {
               // The player is centred at screen x 50, and its feet are placed from scrollX,
               // cPlayer.y and the sprite height. State 9 adds per-frame height tweaks and moves
               // sprites[16] along with the player.
               int half = sprites[cPlayer.animSet].width / 2;
               int ty = sprites[cPlayer.animSet].height;
               if (cPlayer.animSet != 0) {
                  if (cPlayer.state == 9) {
                     if (bonusMode) {
                        if (cPlayer.animSet == 4) {
                           ty += 2;
                        } else if (cPlayer.animFrame < 2) {
                           ty += 3;
                        } else if (cPlayer.animFrame > 3) {
                           ty += 5;
                        } else {
                           ty += 0;
                        }
                     } else if (cPlayer.animSet == 4) {
                        ty += 0;
                     } else if (cPlayer.animFrame < 2) {
                        ty -= 2;
                     } else if (cPlayer.animFrame > 3) {
                        ty -= 2;
                     } else {
                        ty -= 6;
                     }
                     sprites[16].nextFrame();
                     if (cPlayer.animSet == 4) {
                        sprites[16].setOffset(4, -scrollX + 196 - cPlayer.y - 36);
                     } else {
                        sprites[16].setOffset(0, -scrollX + 196 - cPlayer.y - 34);
                     }
                  } else {
                     sprites[16].setFrame(-1);
                  }
               }
               spriteX[cPlayer.animSet] = 50 - half;
               spriteY[cPlayer.animSet] = -scrollX + 196 + 2 - cPlayer.y - ty;
               sprites[cPlayer.animSet].setFrame(cPlayer.animFrame);
               // While crashCooldown counts up, the player blinks: two frames hidden, two shown.
               if (cPlayer.crashCooldown == 0) {
                  if (!spriteVisible[cPlayer.animSet]) {
                     spriteVisible[cPlayer.animSet] = true;
                  }
               } else {
                  cPlayer.crashCooldown++;
                  if (cPlayer.crashCooldown % 4 < 2) {
                     spriteVisible[cPlayer.animSet] = false;
                  } else {
                     spriteVisible[cPlayer.animSet] = true;
                  }
               }
               // Types 1 to 3 always view bank 0 at the player's x with a vertical offset for each
               // type. Types 4 to 6 switch to bank 0 on ground stretches and to bank 1 on bonus
               // stretches, where the view follows distance and slopes by distance / 4.
               if (levelType <= 3) {
                  sideX[0] = cPlayer.x - 50;
                  if (levelType == 1) {
                     sideY[0] = scrollX - 32;
                  } else if (levelType == 2) {
                     sideY[0] = scrollX - 16;
                  } else if (levelType == 3) {
                     sideY[0] = scrollX + 32;
                  }
               } else if (tileTable[1][curSection] == 0) {
                  if (sideVisible[1]) {
                     sideVisible[0] = true;
                     sideVisible[1] = false;
                  }
                  sideX[0] = cPlayer.x - 50;
                  sideY[0] = -scrollX - 16;
               } else {
                  if (sideVisible[0]) {
                     sideVisible[1] = true;
                     sideVisible[0] = false;
                  }
                  sideX[1] = distance;
                  sideY[1] = scrollX + distance / 4;
               }
               int ni = 20;
               int oi = nextObstacle;
               int limit = cPlayer.x - 50 + 176;
               for (; oi < obstacleCount; oi++) {
                  int[] ob = obstacles[oi];
                  if (limit < ob[0]) {
                     break;
                  }
                  int kind = ob[1];
                  int ix = ob[0] - cPlayer.x + 50;
                  int iy = 196 - itemOffsets[kind] - scrollX - ob[2];
                  // Kind 20 takes the next free slot from 20 up. Kind 15 uses slots 14 and 15
                  // stacked 28 apart, and kinds 16 to 19 fill slots 16 to kind, each 10 higher.
                  // Example: kind 18 shows slots 16, 17 and 18 at iy, iy - 10 and iy - 20.
                  if (kind >= 15 && kind != 23) {
                     if (kind == 20) {
                        itemX[ni] = ix;
                        itemY[ni] = iy;
                        itemVisible[ni] = true;
                        ni++;
                     } else if (kind == 15) {
                        itemX[14] = ix;
                        itemY[14] = iy + 28;
                        itemVisible[14] = true;
                        itemX[15] = ix;
                        itemY[15] = iy;
                        itemVisible[15] = true;
                     } else {
                        for (int i = 16; i <= kind; i++) {
                           itemX[i] = ix;
                           itemY[i] = iy - (i - 16) * 10;
                           itemVisible[i] = true;
                        }
                     }
                  } else {
                     itemX[kind] = ix;
                     // On bonus stretches the other items follow the slope, moving down by a
                     // quarter of their screen x.
                     if (bonusMode) {
                        iy += ix / 4;
                     }
                     itemY[kind] = iy;
                     itemVisible[kind] = true;
                  }
               }
               drawWorld(g);
               if (drawHeader(g)) {
                  if (cPlayer.lastTrick >= 0 && now - cPlayer.lastScoreTime < 1500) {
                     sprites[14].setFrame(cPlayer.lastTrick);
                     sprites[14].setOffset(8, 7);
                     sprites[14].paint(g);
                     if (cPlayer.trickLevel >= 0) {
                        sprites[15].setFrame(cPlayer.trickLevel);
                        sprites[15].setOffset(58, 9);
                        sprites[15].paint(g);
                     }
                     trickShownTime = now;
                  }
                  drawNumber(cPlayer.totalScore, 170, 9, 1);
               }
               g.setClip(0, 0, 176, 208);
               g.clipRect(0, 0, 176, 208);
               // A running combo hides sprites[12] by zeroing lastHitTime. Once a landed score is
               // added, sprites[12] shows for 2 s.
               if (cPlayer.comboScore > 0) {
                  drawNumber(cPlayer.comboScore, 170, 38, 0);
                  lastHitTime = 0L;
               } else if (cPlayer.scoreShown) {
                  // A landed score is shown while scoreFade counts down by 3 per frame from 38;
                  // once it is 9 or less the score is added to the total, ten frames after
                  // landing.
                  if (cPlayer.scoreFade > 9 && cPlayer.pendingScore != 0) {
                     cPlayer.scoreFade -= 3;
                     drawNumber(cPlayer.pendingScore, 170, 38, 0);
                     lastHitTime = 0L;
                  } else {
                     cPlayer.totalScore += cPlayer.pendingScore;
                     cPlayer.pendingScore = 0;
                     cPlayer.scoreFade = 38;
                     cPlayer.scoreShown = false;
                     lastHitTime = now;
                     if (cPlayer.totalScore < 0) {
                        cPlayer.totalScore = 0;
                     }
                  }
               } else if (now - lastHitTime < 2000) {
                  sprites[12].paint(g);
               }
               // While running, icon 5 blinks with a 2 s period.
               if (runPhase == -2) {
                  if (now % 2000 > 1000) {
                     drawIcon(5, 151, 199);
                  }
               } else {
                  cGame.graphics.setClip(0, 0, 176, 208);
                  cGame.graphics.clipRect(0, 0, 176, 208);
                  // Fail result: sprites[13] drops from the top, its speed growing by 2 each
                  // frame, holds for 2 s once past 66, then falls away until 248. Example: offsets
                  // 2, 6, 12, 20, 30, 42, 56, 72, so it holds at 72.
                  if (resultOffset < 248 && runPhase == -1 && resultKind == 2) {
                     if (resultOffset < 66) {
                        resultSpeed += 2;
                        resultOffset += resultSpeed;
                        lastScoreTime = now;
                        dirty = true;
                     } else if (now - lastScoreTime < 2000) {
                        resultSpeed = 20;
                     } else {
                        resultSpeed += 2;
                        resultOffset += resultSpeed;
                     }
                     sprites[13].setOffset(64, resultOffset);
                     sprites[13].setFrame(1);
                     sprites[13].paint(g);
                     if (now % 2000 > 1000) {
                        drawIcon(5, 151, 199);
                     }
                  } else if (resultOffset < 248 && runPhase == -1 && resultKind == 1) {
                     if (resultOffset < 58) {
                        resultSpeed += 2;
                        resultOffset += resultSpeed;
                        lastScoreTime = now;
                     } else if (now - lastScoreTime < 2000) {
                        resultSpeed = 20;
                        if (now - lastScoreTime < 1500) {
                           resultOffset = 64 + randRange(-6, 6);
                        }
                     } else {
                        resultSpeed += 2;
                        resultOffset += resultSpeed;
                     }
                     sprites[13].setOffset(resultOffset, 66);
                     sprites[13].setFrame(0);
                     sprites[13].paint(g);
                     if (now % 2000 > 1000) {
                        drawIcon(5, 151, 199);
                     }
                  } else {
                     // With no result showing, the message bar grows 8 pixels a frame from the
                     // right. After 21 frames it is full (168), the logo frame advances, and
                     // runPhase moves to 1 after the start bar or 6 after the end bar.
                     int barY = 208 - 6 * bigFontHeight - 8;
                     roll += 8;
                     drawBar(172 - roll, barY, roll, 6 * bigFontHeight * roll / 168);
                     if (roll >= 168) {
                        roll = 0;
                        animateLogo(g);
                        if (runPhase == 0) {
                           runPhase = 1;
                        } else {
                           runPhase = 6;
                        }
                     }
                  }
               }
            } else if (runPhase > 0) {
               // A key during the bar (runPhase 2 or 7) and a finished bar (1 or 6) both lead to
               // the waiting phases 3 and 8. lastScoreTime times keyPressed's 1 s delay from
               // there.
               if (runPhase != 2 && runPhase != 1) {
                  if (runPhase == 7 || runPhase == 6) {
                     lastScoreTime = now;
                     runPhase = 8;
                  }
               } else {
                  lastScoreTime = now;
                  runPhase = 3;
               }
               int barY = 208 - 6 * bigFontHeight - 8;
               // The full bar and its text are redrawn each frame at width 168.
               roll = 168;
               drawBar(172 - roll, barY, roll, 6 * bigFontHeight * roll / 168);
               roll = 0;
               animateLogo(g);
               drawLines(8, barY + 4, meterText);
            }
            break;
         case 2:
            if (redraw) {
               drawMenuBg(true, false, false);
               drawText("PAUSE", 68, 25, 16777215);
               g.setClip(0, 0, 176, 208);
               g.clipRect(0, 0, 176, 208);
               // The pause box restates the goal: the next score target and, on the sponsor side,
               // the trick to use.
               if (!freeTour) {
                  drawBar(2, 70, 172, fontHeight * 3 + 8);
                  String s = "Make " + cPlayer.scoreTargets[level - 1][3 * selection[3] + stars[selection[2]][selection[3]]] + " points";
                  if (selection[3] == 1) {
                     drawLines(8, 75, s + "#with " + trickLabels[selection[2]] + ".");
                  } else {
                     drawLines(8, 75, s + ".");
                  }
               } else {
                  drawBar(2, 70, 174, fontHeight * 3 + 8);
                  if (selection[3] == 1) {
                     drawLines(8, 75, "Do your best on this run#with " + trickLabels[selection[2]] + ".");
                  } else {
                     drawLines(8, 75, "Do your best on this run.");
                  }
                  if (bestScores[selection[2]][selection[3]] > 0) {
                     drawLines(8, 75 + fontHeight * 2, "Best score is " + bestScores[selection[2]][selection[3]] + " pts.");
                  }
               }
               label = optionLabels[menuSel];
               if (menuSel == 3) {
                  // sfx - 4 maps 9 and 10 onto "OFF" and "ON" at indices 5 and 6.
                  label = optionLabels[menuSel] + optionLabels[sfx - 4];
               }
               int textW = smallFont.stringWidth(label);
               drawText(label, (176 - textW) / 2, 208 - fontHeight - 22, 16777215);
               drawIcon(1, (176 - textW) / 2 - 27, 208 - fontHeight / 2 - 33);
               drawIcon(2, (176 + textW) / 2 + 8, 208 - fontHeight / 2 - 33);
               // The corner icon blinks with a 1 s period.
               if (now % 1000 > 500) {
                  drawIcon(4, 168, 200);
               }
            }
            break;
         case 4:
            drawMenuBg(true, true, true);
            // initStep 0 to 22 out of 22 fills the bar as start-up loads.
            drawProgress(initStep, 22);
            break;
         case 5:
            if (redraw) {
               drawMenuBg(true, false, false);
               label = "Run finished!";
               drawText(label, (176 - smallFont.stringWidth(label)) / 2, 80 - fontHeight * 3, 16777215);
               label = "Score hit:";
               drawText(label, (176 - smallFont.stringWidth(label)) / 2, 80 - fontHeight, 16777215);
               label = cPlayer.totalScore + " pts";
               drawText(label, (176 - smallFont.stringWidth(label)) / 2, 80, 16777215);
               drawSoftKeys(null, "OK");
               redraw = false;
            }
            break;
         case 7:
            if (redraw) {
               drawMenuBg(true, false, false);
               label = "FREE TOUR";
               drawText(label, (176 - smallFont.stringWidth(label)) / 2, 100 - fontHeight * 3, 16777215);
               label = "LEVEL " + level;
               drawText(label, (176 - smallFont.stringWidth(label)) / 2, 100 - fontHeight * 2, 16777215);
               if (level > 1) {
                  drawIcon(1, 33, 100 - fontHeight * 3 / 2 - 11);
               }
               if (level < 6) {
                  drawIcon(2, 124, 100 - fontHeight * 3 / 2 - 11);
               }
               drawText(sideNames[0], 25, 102, 16777215);
               drawText(sideNames[1], 25, 122, 16777215);
               int bx = 25 + smallFont.stringWidth(sideNames[0]) + 10;
               // A level without a contest star shows icon 0 instead of the star boxes and the
               // cursor.
               if (stars[level - 1][0] > 0) {
                  drawText(">", 8, cursorY + 1, 16777215);
                  g.setClip(0, 0, 176, 208);
                  g.clipRect(0, 0, 176, 208);
                  g.setColor(16777215);
                  for (int i = 0; i < 3; i++) {
                     g.drawRect(bx + i * 20, 100, 20, 20);
                     g.drawRect(bx + i * 20, 120, 20, 20);
                  }
                  g.setColor(0);
                  for (int i = 0; i < stars[level - 1][0]; i++) {
                     drawIcon(3, bx + i * 20, 101);
                  }
                  for (int i = 0; i < stars[level - 1][1]; i++) {
                     drawIcon(3, bx + i * 20, 121);
                  }
               } else {
                  drawIcon(0, bx + 20, 110);
               }
               drawSoftKeys("BACK", "GO");
               redraw = false;
            }
            break;
         case 8:
            if (redraw) {
               drawMenuBg(true, false, false);
               drawText("Do you want", (176 - smallFont.stringWidth("Do you want")) / 2, 80 - fontHeight * 2, 16777215);
               drawText("to quit", (176 - smallFont.stringWidth("to quit")) / 2, 80 - fontHeight, 16777215);
               drawText("the game?", (176 - smallFont.stringWidth("the game?")) / 2, 80, 16777215);
               drawSoftKeys("NO", "YES");
               redraw = false;
            }
            break;
         case 9:
            drawProgress(loadPhase, 7);
            drawText("Loading...", 72, 98, 16777215);
            break;
         case 12:
            if (redraw) {
               drawMenuBg(true, false, false);
               label = "FREE TOUR";
               drawText(label, (176 - smallFont.stringWidth(label)) / 2, 100 - fontHeight * 3, 16777215);
               label = "LEVEL " + level;
               drawText(label, (176 - smallFont.stringWidth(label)) / 2, 100 - fontHeight * 2, 16777215);
               drawBar(2, 100, 172, bigFontHeight * 3 + 8);
               if (selection[3] == 1) {
                  drawLines(8, 105, "Do your best on this run#with " + trickLabels[selection[2]] + ".");
               } else {
                  drawLines(8, 105, "Do your best on this run.");
               }
               if (bestScores[selection[2]][selection[3]] > 0) {
                  drawLines(8, 105 + bigFontHeight * 2, "Best score is " + bestScores[selection[2]][selection[3]] + " pts.");
               }
               drawSoftKeys("BACK", "GO");
               redraw = false;
            }
            break;
         case 13:
            if (redraw) {
               drawControls();
               redraw = false;
            }
            break;
         case 14:
            if (redraw) {
               drawMenuBg(true, true, true);
               label = menuLabels[menuItem];
               if (menuItem == 4) {
                  // sfx - 1 maps 9 and 10 onto "OFF" and "ON" at indices 8 and 9.
                  label = menuLabels[menuItem] + menuLabels[sfx - 1];
               }
               int textW = smallFont.stringWidth(label);
               drawText(label, (176 - textW) / 2, 208 - fontHeight - 22, 16777215);
               drawIcon(1, (176 - textW) / 2 - 27, 208 - fontHeight / 2 - 33);
               drawIcon(2, (176 + textW) / 2 + 8, 208 - fontHeight / 2 - 33);
               if (now % 1000 > 500) {
                  drawIcon(4, 168, 200);
               }
            }
            break;
         case 15:
            drawMenuBg(true, false, true);
            drawProgress(0, 7);
            // State 15 paints one loading frame and hands over: initStep 0 means start-up is still
            // pending (state 4), anything else starts level loading (state 9).
            if (initStep == 0) {
               gameState = 4;
            } else {
               gameState = 9;
               busy = true;
               drawText("Loading...", 72, 98, 16777215);
            }
            break;
         case 16:
            // The start image is loaded, drawn centred with anchor 3, and released at once.
            loadImage(IMG_LOGO, "/gameloft.png");
            if (images[IMG_LOGO] != null) {
               g.setClip(0, 0, 176, 208);
               g.clipRect(0, 0, 176, 208);
               g.drawImage(images[IMG_LOGO], 88, 104, 3);
               images[IMG_LOGO] = null;
            }
            break;
         case 17:
            drawMenuBg(true, false, true);
            drawProgress(0, 10);
            drawText("Loading...", 72, 98, 16777215);
            gameState = 9;
            busy = true;
            break;
         case 18:
            if (redraw) {
               g.setColor(85);
               g.fillRect(0, 0, 176, 208);
               g.setColor(16777215);
               directGraphics.fillRoundRect(2, 2, 172, 208 - fontHeight - 6, 4, 4);
               drawSoftKeys("BACK", "GO");
               drawLines(12, 40, meterText);
               g.setClip(0, 0, 176, 208);
               g.clipRect(0, 0, 176, 208);
               sprites[cPlayer.animSet].setOffset(spriteX[cPlayer.animSet], spriteY[cPlayer.animSet]);
               sprites[cPlayer.animSet].paint(g);
               sprites[14].paint(g);
               // sprites[15] appears only for the intro columns whose row 2 is 6, apart from
               // column 0.
               if (introSprite[2] == 6 && introSprite[3] != 0) {
                  sprites[15].paint(g);
               }
               redraw = false;
            }
            break;
         case 19:
            if (redraw) {
               redraw = false;
               drawMenuBg(true, false, false);
               if (resetPrompt) {
                  drawText(">", 63, menuY, 16777215);
                  drawText("Do you want to", (176 - smallFont.stringWidth("Do you want to")) / 2, 80 - fontHeight * 2, 16777215);
                  drawText("reset data ?", (176 - smallFont.stringWidth("reset data ?")) / 2, 80 - fontHeight, 16777215);
                  drawText("no", (176 - smallFont.stringWidth("no")) / 2, 80, 16777215);
                  drawText("yes", (176 - smallFont.stringWidth("yes")) / 2, 80 + fontHeight, 16777215);
                  drawSoftKeys(null, "SELECT");
               } else if (careerDone()) {
                  // Career complete: runPhase arrives as 10 and counts frames here. The title
                  // changes colour every 10 frames for about 40 frames, then stays white, and
                  // redraw stays set to keep it moving.
                  runPhase++;
                  int color = 16777215;
                  switch (runPhase / 10) {
                     case 1:
                        color = 15759480;
                        break;
                     case 2:
                        color = 7925880;
                        break;
                     case 3:
                        color = 15790080;
                        break;
                     case 4:
                        color = 15790320;
                        break;
                  }
                  label = "Congratulations!";
                  drawText(label, (176 - smallFont.stringWidth(label)) / 2, 70, color);
                  redraw = true;
                  drawSoftKeys(null, "MENU");
               } else if (selection[2] == careerProgress[1] && selection[3] == careerProgress[0]) {
                  drawText(">", 48, menuY, 16777215);
                  label = "level " + level;
                  drawText(label, (176 - smallFont.stringWidth(label)) / 2, 80 - fontHeight * 2, 16777215);
                  drawText("retry", (176 - smallFont.stringWidth("retry")) / 2, 80, 16777215);
                  drawText("menu", (176 - smallFont.stringWidth("menu")) / 2, 80 + fontHeight, 16777215);
                  drawSoftKeys(null, "SELECT");
               } else {
                  drawText(">", 48, menuY, 16777215);
                  label = "level " + (careerProgress[1] + 1);
                  drawText(label, (176 - smallFont.stringWidth(label)) / 2, 80 - fontHeight * 2, 16777215);
                  drawText("continue", (176 - smallFont.stringWidth("continue")) / 2, 80, 16777215);
                  drawText("menu", (176 - smallFont.stringWidth("menu")) / 2, 80 + fontHeight, 16777215);
                  drawSoftKeys(null, "SELECT");
               }
            }
            break;
         case 23:
            if (redraw) {
               // A page is drawn when aboutTimer is 0 and stays for 40 frames, at least 3 s at 75
               // ms a frame. After the fourth page the menu returns.
               if (aboutTimer == 0) {
                  if (aboutPage < 4) {
                     drawAboutPage(aboutPage);
                     drawSoftKeys("BACK", null);
                     aboutPage++;
                  } else {
                     gameState = 14;
                  }
               }
               aboutTimer++;
               if (aboutTimer % 40 == 0) {
                  aboutTimer = 0;
               }
            }
            break;
         case 25:
            if (redraw) {
               // Types 1 to 3 show images[IMG_V2], the others images[IMG_V1].
               if (levelType <= 3) {
                  g.drawImage(images[IMG_V2], 0, 0, 20);
               } else {
                  g.drawImage(images[IMG_V1], 0, 0, 20);
               }
            }
            break;
         case 26:
            if (redraw) {
               drawMenuBg(true, false, false);
               // Lists cDef.deviceNames one per row, fontHeight + 10 apart, with markers on both
               // sides of the highlighted slot.
               for (int i = 0; i < cDef.deviceNames.length; i++) {
                  String s = cDef.deviceNames[i];
                  int textW = smallFont.stringWidth(s);
                  drawText(s, (176 - textW) / 2, 50 + i * (fontHeight + 10), 16777215);
                  if (i == menuIndex) {
                     drawIcon(2, (176 - textW) / 2 - 27, 47 + i * (fontHeight + 10));
                     drawIcon(1, (176 + textW) / 2 + 8, 47 + i * (fontHeight + 10));
                  }
               }
               drawSoftKeys("SELECT", "NEXT");
            }
            break;
      }
      frameReady = true;
   }

   /**
    * Sets every action to idle with nothing pending, dropping any press still in flight.
    */
   private final synchronized void resetKeys() {
      for (int i = 0; i < 9; i++) {
         keyState[i] = 2;
         pendingKeys[i] = 2;
      }
   }

   /**
    * Translates the code through the platform's map; unknown codes become action 1, which is
    * ignored. Action 10 quits at once. Outside the run and the phone screen, action 3 acts as 8,
    * so the 5 key selects. Action 11 acts as 3 except on the phone screen, where it acts as 8.
    */
   protected final synchronized void keyPressed(int keyCode) {
      if (busy) {
         return;
      }
      int action = 1;
      if (keyMaps[platform].containsKey(String.valueOf(keyCode))) {
         action = Integer.parseInt((String) keyMaps[platform].get(String.valueOf(keyCode)));
      }
      if (action == 10) {
         gameState = 3;
         return;
      }
      if (action == 3 && gameState != 1 && gameState != 26) {
         action = 8;
      } else if (action == 11 && gameState == 26) {
         action = 8;
      } else if (action == 11) {
         action = 3;
      }
      // If the previous release has not been seen yet (state 1), the press waits in pendingKeys,
      // so a quick tap still shows as released, then pressed, on consecutive frames.
      if (action > 1) {
         if (keyState[action] == 1) {
            pendingKeys[action] = 3;
         } else {
            keyState[action] = 3;
            pendingKeys[action] = 2;
         }
      }
      // Any key also drives the message steps of a run. It leaves the start wait (3) after 1 s,
      // leaves the end wait (8) after 1 s into state 19, and finishes a growing bar early.
      if (gameState == 1 && runPhase != -2) {
         if (runPhase == 3 && now - lastScoreTime > 1000) {
            runPhase = -2;
            resetKeys();
         } else if (runPhase == 8 && now - lastScoreTime > 1000) {
            resultPending = true;
            runPhase = 10;
            gameState = 19;
            redraw = true;
            resetKeys();
            // checkWin here also raises the best score again before the stars change.
            if (checkWin()) {
               // A contest win adds a contest star and moves to the sponsor side of the same
               // level; a sponsor win adds a sponsor star and moves to the next level, wrapping
               // from the last level to the first unless careerDone holds.
               if (careerProgress[0] == 0) {
                  careerProgress[0] = 1;
                  stars[careerProgress[1]][0]++;
               } else {
                  careerProgress[0] = 0;
                  stars[careerProgress[1]][1]++;
                  if (careerProgress[1] < 5) {
                     careerProgress[1]++;
                  } else if (!careerDone()) {
                     careerProgress[1] = 0;
                  }
               }
               saveRecords();
            }
         } else if (runPhase == 1 || runPhase == 0 && roll > 0) {
            runPhase = 2;
         } else if (runPhase == 6 || runPhase == -1 && roll > 0) {
            runPhase = 7;
         }
      }
   }

   /**
    * Same translation as keyPressed but without the busy check, so releases are always recorded. A
    * release that comes before update has seen the press (state 3) waits in pendingKeys.
    */
   protected final synchronized void keyReleased(int keyCode) {
      int action = 1;
      if (keyMaps[platform].containsKey(String.valueOf(keyCode))) {
         action = Integer.parseInt((String) keyMaps[platform].get(String.valueOf(keyCode)));
      }
      if (action == 10) {
         return;
      }
      if (action == 3 && gameState != 1 && gameState != 26) {
         action = 8;
      } else if (action == 11 && gameState == 26) {
         action = 8;
      } else if (action == 11) {
         action = 3;
      }
      if (action > 1) {
         if (keyState[action] == 3) {
            pendingKeys[action] = 1;
         } else {
            keyState[action] = 1;
            pendingKeys[action] = 2;
         }
      }
   }

   /**
    * Stops the sound, stops the loop from updating and painting, and pauses the run if one is
    * active.
    */
   protected final void hideNotify() {
      hidden = true;
      cMIDlet.stopSound(true);
      openPauseMenu();
   }

   /**
    * Updates continue on the next loop pass; a paused run stays in the pause menu.
    */
   protected final void showNotify() {
      hidden = false;
   }

   /**
    * Maps the microedition.platform property to a slot by prefix. An unknown device is probed with
    * DeviceControl.startVibra: success gives 4, IllegalStateException 2 and any other exception 0.
    * A missing property gives 0.
    */
   private final int detectPlatform() {
      int id = 0;
      String property = System.getProperty("microedition.platform");
      if (property != null) {
         if (property.startsWith("Nokia7650")) {
            id = 1;
         } else if (property.startsWith("NokiaN-Gage")) {
            id = 4;
         } else if (property.startsWith("Nokia6600")) {
            id = 0;
         } else if (property.startsWith("Nokia3660")) {
            id = 3;
         } else {
            try {
               DeviceControl.startVibra(0, 0L);
               id = 4;
            } catch (IllegalStateException ex) {
               id = 2;
            } catch (Exception ex) {
               id = 0;
            }
         }
      }
      return id;
   }

}
