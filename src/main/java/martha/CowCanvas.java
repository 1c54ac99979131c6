/*
 * Runs the whole game on one thread. Each tick of run polls the keys and handles input according
 * to cow.state, then advances the cow's route and the targets in updateGame, draws the screen for
 * that state in render and flushes it. The static RunnerSprite cow carries the state number, the
 * route being played and the camera. Static fields such as score, energy, the fonts and the
 * floating texts are shared with the static helpers. Menu entries are numeric codes, and a
 * submenu's entries are code * 10 + n. Scores and settings are kept in HighScoreTable and
 * NameStore, and online scores go through ScoreSender and ScoreApi. cow is created only in
 * relayout, so relayout has to have run before the loop starts.
 */
package martha;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class CowCanvas extends GameCanvas implements Runnable {

   /**
    * Y of the HUD row, height - 26. The score text and the energy bar both use it, and relayout
    * sets it.
    */
   private int statusY;
   /**
    * Left edge of the energy bar, width - 44. The 39-px bar frame drawn from barX - 1 therefore
    * ends 6 px before the right edge.
    */
   private int barX;
   /**
    * Count of games started from the menu. It is stored as decimal text in settingsStore slot 0
    * and sent with each online submission.
    */
   private int gameCount = 0;
   /**
    * Number of lines in menuItems, cached together with menuItemWidths by drawMenu.
    */
   private int menuCount;
   private int textWidth;
   private String tempText;
   /**
    * Name and score of the online row being drawn, cut out of ScoreSender.message by
    * drawOnlineScores.
    */
   private String rankName;
   private String rankScore;
   /**
    * Lines of the current hint screen. A null value makes the next drawMenu call pick a set and
    * measure it, so each place that starts a round sets it back to null.
    */
   private String[] menuItems;
   private int[] menuItemWidths;
   /**
    * Hint lines for drawMenu. smallFont draws the lower-case letters as key symbols, since its
    * charset ends with r, d, l, u and c. The other two fonts have no glyphs for them.
    */
   private static final String[] hintsCatch = new String[]{"PRESS", "lr", "TO CATCH", "THE BIRDS"};
   private static final String[] hintsPickUp = new String[]{"PRESS", "lr", "TO PICK UP", "THE APPLES"};
   private static final String[] hintsPass = new String[]{"PRESS", "lr", "TO PASS", "THE GATES"};
   private static final String[] hintsFast = new String[]{"PRESS", "l", "AS FAST AS", "YOU CAN!"};
   private static final String[] hintsLeaves = new String[]{"PRESS", "lr", "TO CATCH", "THE LEAVES!"};
   private static final String[] hintsInTime = new String[]{"PRESS", "lrudc", "IN TIME!"};
   /**
    * Extra route steps owed in state 17. Each accepted LEFT press sets 3, and updateGame spends
    * one per tick.
    */
   private byte pendingSteps = 0;
   /**
    * Frame sequences for target Tiles: anim_bird for birds, anim_fall for apples, anim_fly1 for
    * the marked gate pair and anim_fly2 for the other gates.
    */
   private static final int[] anim_fly1 = new int[]{7, 7, 8, 8};
   private static final int[] anim_fly2 = new int[]{5, 5, 6, 6};
   private static final int[] anim_bird = new int[]{0, 1};
   private static final int[] anim_fall = new int[]{2, 3};
   /**
    * Lowest cow.speed allowed when a round is started from a hint screen or when the stage count
    * wraps.
    */
   public static int baseTimer = 41;
   /**
    * Energy runs from 0 to 150. drawHud clamps it at 150 and draws energy >> 2 pixels of bar, and
    * updateGame ends the game when it falls below 0.
    */
   public static int energy = 150;
   /**
    * Targets of the catch round (state 2), with null for an empty slot. The array is replaced by
    * one of 5, 6 or 10 slots as rounds and waves start.
    */
   private Tile[] sprites = new Tile[10];
   /**
    * Four bird patterns of five (x, y) pairs, ten ints each. updateGame picks a start of 0, 10, 20
    * or 30 at random.
    */
   private static final int[] birdData = new int[]{-40, 30, -25, 50, -10, 70, -25, 90, -40, 110, -90, 90, -70, 70, -50, 50, -30, 30, -10, 10, -90, 90, -70, 90, -50, 60, -30, 30, -10, 30, -10, 20, -25, 40, -40, 60, -25, 80, -10, 100};
   /**
    * Apple layouts of six (x, y) pairs, read from index cow.moveSet * 12.
    */
   private static final int[] appleData = new int[]{
      0, 0, 20, 20, 40, 40, 60, 60, 80, 80, 100, 100, 20, 70, 30, 50, 40, 30, 100, 30, 110, 50, 120, 70, 10, 90, 30, 90, 50, 60, 70, 60, 90, 30, 110, 30, 120, 80, 100, 60, 80, 40, 60, 40, 40, 60, 20, 80, 20,
      80, 40, 80, 60, 80, 80, 40, 100, 40, 120, 40, 0, 0, 20, 20, 40, 40, 60, 60, 80, 80, 100, 100, 20, 70, 30, 50, 40, 30, 100, 30, 110, 50, 120, 70, 10, 90, 30, 90, 50, 60, 70, 60, 90, 30, 110, 30, 120, 80,
      100, 60, 80, 40, 60, 40, 40, 60, 20, 80, 20, 80, 40, 80, 60, 80, 80, 40, 100, 40, 120, 40, 20, 80, 40, 80, 60, 80, 80, 40, 100, 40, 120, 40
   };
   /**
    * Gate layouts of five (left x, right x, y) triples, read from index cow.moveSet * 15.
    */
   private static final int[] gateData = new int[]{
      50,
      84,
      100,
      80,
      114,
      80,
      50,
      84,
      60,
      80,
      114,
      40,
      50,
      84,
      20,
      120,
      154,
      0,
      100,
      134,
      20,
      80,
      114,
      40,
      60,
      94,
      60,
      40,
      74,
      80,
      130,
      164,
      70,
      100,
      134,
      40,
      70,
      104,
      10,
      50,
      84,
      40,
      30,
      64,
      70,
      130,
      164,
      70,
      100,
      134,
      40,
      70,
      104,
      10,
      50,
      84,
      40,
      30,
      64,
      70,
      110,
      144,
      60,
      80,
      114,
      30,
      30,
      64,
      30,
      60,
      94,
      60,
      90,
      124,
      90,
      120,
      154,
      0,
      100,
      134,
      20,
      80,
      114,
      40,
      60,
      94,
      60,
      40,
      74,
      80,
      30,
      64,
      70,
      50,
      84,
      40,
      70,
      104,
      10,
      100,
      134,
      40,
      130,
      164,
      70,
      10,
      44,
      80,
      30,
      64,
      60,
      50,
      84,
      40,
      70,
      104,
      20,
      90,
      124,
      0,
      50,
      84,
      120,
      80,
      114,
      90,
      50,
      84,
      60,
      80,
      114,
      30,
      50,
      84,
      0,
      110,
      144,
      60,
      80,
      114,
      30,
      30,
      64,
      30,
      60,
      94,
      60,
      90,
      124,
      90,
      30,
      64,
      70,
      50,
      84,
      40,
      70,
      104,
      10,
      100,
      134,
      40,
      130,
      164,
      70,
      10,
      44,
      80,
      30,
      64,
      60,
      50,
      84,
      40,
      70,
      104,
      20,
      90,
      124,
      0
   };
   /**
    * Live targets in the current wave, where a gate pair counts once. A new wave can spawn only
    * when this is 0 or below.
    */
   private int spriteCount = 0;
   /**
    * score as text, kept together with scoreWidth so the HUD does not format and measure the
    * number every frame. addScore refreshes both.
    */
   private static String scoreText = "0";
   /**
    * Chooses between the gradient sky and a flat fill in drawBackground. Menu code 22 toggles it,
    * and it is reported in the submission dump.
    */
   private boolean backgroundOn = true;
   /**
    * State that LEFT or FIRE on the pause or status screen (state 15) returns to; 8 is the menu.
    */
   private int previousState = 8;
   /**
    * Message drawn on the state 15 screen, such as PAUSE or the result of a connection.
    */
   private String statusText = "";
   /**
    * Glyph order of the large and medium fonts, with one width per entry. It is also the cycle
    * that name entry steps through. '_' is the last entry and stands for a blank in names.
    */
   private static final char[] charset = new char[]{
      '1',
      '2',
      '3',
      '4',
      '5',
      '6',
      '7',
      '8',
      '9',
      '0',
      'A',
      'B',
      'C',
      'D',
      'E',
      'F',
      'G',
      'H',
      'I',
      'J',
      'K',
      'L',
      'M',
      'N',
      'O',
      'P',
      'Q',
      'R',
      'S',
      'T',
      'U',
      'V',
      'W',
      'X',
      'Y',
      'Z',
      '!',
      '?',
      '+',
      '_'
   };
   private int unusedCounter = 0;
   /**
    * Name being edited. The constructor replaces it with the name saved in settingsStore slot 1.
    */
   private StringBuffer nameBuffer = new StringBuffer("AAA");
   /**
    * Name of the last score saved locally. submitScore sends it, or the top local name when it is
    * empty.
    */
   private String lastName = "";
   /**
    * Index in nameBuffer of the letter being edited.
    */
   private int nameCursor = 0;
   /**
    * Highest index the cursor can reach, so a name can grow to nine characters.
    */
   private int maxNameLength = 8;
   /**
    * Countdown value restored whenever a round or a game starts. A hint screen ends only when FIRE
    * sets timer to 0.
    */
   private static int defaultTimer = 80;
   private int timer = defaultTimer;
   /**
    * Back-buffer Graphics of this GameCanvas, fetched again in relayout and at the start of run.
    */
   private Graphics graphics;
   /**
    * Running total for the game. addScore keeps it at 0 or above.
    */
   private static int score = 0;
   /**
    * Null whenever sound is off. It is released when a round starts and when the canvas is hidden.
    */
   public static SoundPlayer soundPlayer;
   public static boolean soundOn = false;
   /**
    * Ten slots for rising labels, where null marks a free slot. addFloatingText drops a label when
    * all slots are taken.
    */
   private static ActorSettings[] floatingTexts = new ActorSettings[10];
   /**
    * Text for the label in the same slot of floatingTexts.
    */
   private static String[] floatingTextLabels = new String[10];
   /**
    * Frames during which input is ignored; render lowers it by one each frame. Steps set 3 and
    * screen changes set 5.
    */
   private int inputDelay = 0;
   /**
    * Set by a LEFT press in state 17 and cleared by any key release, so holding the key counts as
    * one press.
    */
   private boolean actionLock = false;
   /**
    * Paints the background and tree layers of the scene. stopGame sets it to null.
    */
   private LayerManager layers = new LayerManager();
   private TileMap scene = null;
   /**
    * RGB triples for the sky, filled for rows 1 to 100 in the constructor.
    */
   private static int[] gradientColors;
   private HighScoreTable scoreStore = new HighScoreTable("martha3");
   private NameStore settingsStore = new NameStore("martha4");
   /**
    * Local score table as read at construction. drawFamousCows shows these arrays, and submitScore
    * reads the top name.
    */
   private int[] scoreValues;
   private String[] scoreNames;
   /**
    * Polled key bits for this tick, with the bit for the last keyPressed action added.
    */
   private int keyStates = -1;
   /**
    * Game action of the last keyPressed, or -1. run adds it to keyStates and clears it, so only
    * the last press between two ticks counts.
    */
   private int gameAction = -1;
   private MCMartha midlet = null;
   public static BitmapFont smallFont = null;
   public static BitmapFont mediumFont = null;
   public static BitmapFont largeFont = null;
   private static int largeFontHeight;
   private static int mediumFontHeight;
   private static int smallFontHeight;
   /**
    * Y of the first menu line: half the height minus three large-font lines.
    */
   private static int menuTop;
   /**
    * A third of the small font height, added below menuTop and used between score rows.
    */
   private static int lineSpacing;
   /**
    * Parallel to menuCodes. Codes 1 to 5 form the top page, 21 and 22 sit under code 2, and 31 and
    * 32 sit under code 3. Entries 5 and 6 are rewritten when the toggles change.
    */
   private static String[] menuLabels = new String[]{"JUMP", "SETTINGS", "HIGHSCORE", "ABOUT", "EXIT", "SOUND ON", "BACKGROUND ON", "YOURS", "WORLD"};
   private static int[] menuCodes = new int[]{1, 2, 3, 4, 5, 21, 22, 31, 32};
   /**
    * First code of the page shown: 1 for the top page, or the parent code times 10 for a submenu.
    */
   private int pageStart = 1;
   /**
    * Lines drawn on the last menu frame. handleMenu uses it as the limit for DOWN.
    */
   private int drawnItemCount = 0;
   /**
    * The highlighted menu entry is the one whose code equals selectedIndex + 1, on the top page
    * and in submenus alike.
    */
   private static int selectedIndex;
   /**
    * Keeps run looping. stopGame and the EXIT entry clear it.
    */
   private boolean running = false;
   private int width;
   private int centerX;
   private int height;
   /**
    * Field initialisers run before the constructor body, so these images are loaded before the
    * fonts are built from them.
    */
   private final Image marthaImage = Image.createImage("/martha.png");
   private final Image smallFontImage = Image.createImage("/font_10.png");
   private final Image mediumFontImage = Image.createImage("/font_12.png");
   private final Image largeFontImage = Image.createImage("/font_14.png");
   private final Image logoImage = Image.createImage("/logo.png");
   /**
    * The player sprite, rebuilt by every relayout. Its state field selects what run handles and
    * what render draws.
    */
   private static RunnerSprite cow = null;
   /**
    * Thread running this Runnable. startGame starts one only when this is null.
    */
   private Thread gameThread = null;
   private static Image tilesImage = null;
   private static Sprite cursorSprite = null;
   /**
    * Timestamps for the frame pacing in run.
    */
   private long frameStart;
   private long frameDuration;
   private long lastFrameStart;
   /**
    * Last ScoreSender made. While it is set, the static connections are closed before a new one is
    * made.
    */
   private ScoreSender connection;
   /**
    * Points for the next catch or lap. Each wave and each landing restarts it at 5, and each
    * scoring catch raises it by 5 first.
    */
   private int roundScore;
   /**
    * Pixel width of scoreText in the medium font.
    */
   private static int scoreWidth;

   /**
    * Builds the three fonts, the scene layers, the sky table and the menu position, then loads the
    * stored scores and settings. A failure to open either store is rethrown, so the canvas is not
    * created.
    */
   public CowCanvas(MCMartha midlet) throws Exception {
      // GameCanvas(false) leaves key events on, so keyPressed and keyReleased are called as well
      // as getKeyStates being polled.
      super(false);
      this.midlet = midlet;
      // One width per charset entry, 40 in all, in the same order.
      int[] largeWidths = new int[]{
         6, 6, 7, 8, 7, 7, 8, 8, 8, 8, 9, 9, 8, 11, 8, 8, 10, 11, 5, 6, 10, 7, 11, 9, 10, 9, 10, 10, 8, 9, 10, 10, 14, 10, 9, 9, 6, 7, 8, 20
      };
      largeFont = new BitmapFont(this.largeFontImage, charset, largeWidths, 3);
      largeFontHeight = largeFont.getHeight();
      int[] mediumWidths = new int[]{
         5, 6, 6, 7, 6, 6, 6, 7, 7, 8, 7, 8, 7, 10, 7, 7, 8, 9, 5, 5, 9, 6, 11, 9, 9, 8, 9, 8, 7, 7, 9, 8, 12, 9, 9, 8, 5, 6, 7, 17
      };
      mediumFont = new BitmapFont(this.mediumFontImage, charset, mediumWidths, 3);
      mediumFontHeight = mediumFont.getHeight();
      // 44 widths, one per entry of smallCharset below. That charset is charset without '_',
      // followed by the five key symbols.
      int[] smallWidths = new int[]{
         4, 5, 5, 6, 5, 5, 5, 6, 6, 6, 6, 7, 6, 9, 6, 5, 7, 8, 4, 5, 7, 5, 9, 8, 8, 7, 8, 7, 6, 6, 8, 6, 10, 7, 6, 6, 4, 5, 6, 12, 12, 12, 12, 13
      };
      // the small font also carries the key symbols: r, d, l, u, c
      char[] smallCharset = new char[]{
         '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '!', '?', '+', 'r', 'd', 'l', 'u', 'c'
      };
      smallFont = new BitmapFont(this.smallFontImage, smallCharset, smallWidths, 3);
      smallFontHeight = smallFont.getHeight();
      tilesImage = Image.createImage("/tiles.png");
      lineSpacing = smallFontHeight / 3;
      this.width = this.getWidth();
      this.height = this.getHeight();
      // The TileMap is built for the current size before its layers are appended.
      this.scene = new TileMap(this.getWidth(), this.getHeight());
      this.scene.buildLayers();
      // append adds each layer at the end, and LayerManager draws lower indexes over higher ones.
      // The background layer appended first is therefore drawn over the tree layer.
      this.layers.append(TileMap.getBackgroundLayer());
      this.layers.append(TileMap.getTreeLayer());
      // sky gradient, one RGB triple per row
      gradientColors = new int[364];
      int red = 200;
      int green = 200;
      int blue = 255;

      // Rows are filled from 100 down to 1, dimming as they go. Blue falls by 1 per row and red
      // and green by 3, until a value is 3 or less; then it becomes 0 and stays there. Row 100 is
      // (200, 200, 255) and row 90 is (170, 170, 245). Slot 0 is never written and keeps the array
      // default of 0.
      for (int row = 100; row > 0; --row) {
         gradientColors[row * 3] = red;
         gradientColors[row * 3 + 1] = green;
         gradientColors[row * 3 + 2] = blue;
         if (blue > 3) {
            blue--;
         } else {
            blue = 0;
         }

         if (green > 3) {
            green -= 3;
         } else {
            green = 0;
         }

         if (red > 3) {
            red -= 3;
         } else {
            red = 0;
         }
      }

      selectedIndex = 0;
      menuTop = this.height >> 1;
      menuTop -= largeFontHeight * 3;
      cursorSprite = new Sprite(TileMap.backgroundImage, 32, 32);
      cursorSprite.setFrame(7);

      // Each store is opened to load its data and closed again when getStore returns a handle. A
      // failure aborts construction.
      try {
         this.scoreStore.open();
         if (this.scoreStore.getStore() != null) {
            this.scoreStore.close();
         }
      } catch (Exception e) {
         throw new Exception("Error loading Scores" + e);
      }

      try {
         this.settingsStore.open();
         if (this.settingsStore.getStore() != null) {
            this.settingsStore.close();
         }
      } catch (Exception e) {
         throw new Exception("Error loading Scores" + e);
      }

      // Any failure to read the count, such as text that is not a number, starts it at 0.
      try {
         this.gameCount = Integer.parseInt(this.settingsStore.names[0]);
      } catch (Exception e) {
         this.gameCount = 0;
      }

      // settingsStore slot 1 holds the player name saved by the submit prompt.
      this.nameBuffer = new StringBuffer(this.settingsStore.names[1]);
      this.scoreValues = this.scoreStore.getScores();
      this.scoreNames = this.scoreStore.getNames();
   }

   /**
    * Only the game action is kept. It is cleared first, so a key that getGameAction rejects leaves
    * -1.
    */
   public final void keyPressed(int keyCode) {
      this.gameAction = -1;

      try {
         this.gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }
   }

   /**
    * Any released key unlocks the state 17 press.
    */
   public final void keyReleased(int keyCode) {
      this.actionLock = false;
   }

   /**
    * relayout rebuilds cow, so a size change returns to the menu.
    */
   public final void sizeChanged(int newWidth, int newHeight) {
      this.width = newWidth;
      this.height = newHeight;
      this.relayout();
   }

   /**
    * Recomputes every size-dependent value and rebuilds cow in state 8, the menu, which drops any
    * game in progress. Exceptions in either part are ignored.
    */
   public final void relayout() {
      // The sound label is restored from soundOn because menuLabels is static and outlives any one
      // layout.
      if (soundOn) {
         menuLabels[5] = "SOUND ON";
      } else {
         menuLabels[5] = "SOUND OFF";
      }

      try {
         this.graphics = this.getGraphics();
         this.centerX = this.width >> 1;
         if (this.scene != null) {
            this.scene.bgWidth = this.width;
            this.scene.bgHeight = this.height;
            // Places world x 230 at the screen centre and the bottom of the tree layer at the
            // bottom of the screen. For a 240 x 320 screen, offsetX is -110.
            TileMap.offsetX = -(230 - this.width / 2);
            TileMap.offsetY = -(TileMap.treeLayer.getHeight() - this.height);
            TileMap.scroll(0, 0);
         }

         menuTop = this.height / 2;
         menuTop -= largeFontHeight * 3;
         // The HUD row sits 26 px above the bottom edge.
         this.statusY = this.height - 26;
         this.barX = this.width - 44;
      } catch (Exception e) {
      }

      try {
         if (this.marthaImage != null) {
            // update followed by setPosition puts the sprite at the screenX and screenY its own
            // update computed.
            cow = new RunnerSprite(this.marthaImage, this.width / 2, this.width, this.height);
            cow.state = 8;
            cow.update();
            cow.setPosition(cow.screenX, cow.screenY);
         }
      } catch (IOException e) {
      }
   }

   /**
    * Plays the tune only while soundOn. It spins until soundPlayer reports ready, holding the
    * caller's thread, and any failure leaves the game silent.
    */
   public static void playMusic(String path, byte format, byte loopCount) {
      if (soundOn) {
         try {
            soundPlayer.load(path, (byte)0);

            while (!soundPlayer.isReady()) {
            }

            soundPlayer.play(-1);
         } catch (Exception e) {
         }
      }
   }

   /**
    * The thread is made once. A later call while it exists only sets running again.
    */
   public final void startGame() {
      this.running = true;
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }
   }

   /**
    * Ends the loop after the current tick and drops the layers and the scene.
    */
   public final void stopGame() {
      this.layers = null;
      this.scene = null;
      this.running = false;
      this.gameThread = null;
   }

   /**
    * Stops the sound and pauses. The check for state 15 keeps a second pause from overwriting the
    * saved state with 15 itself.
    */
   public final void hideNotify() {
      if (soundPlayer != null) {
         soundPlayer.release();
         soundPlayer = null;
      }

      if (cow != null && cow.state != 15) {
         this.previousState = cow.state;
         this.statusText = "PAUSE";
         cow.state = 15;
         cow.setFrame(16);
      }
   }

   public final void showNotify() {
   }

   /**
    * Each tick reads the keys, handles input for cow.state, runs updateGame and render, then
    * sleeps so ticks are about 60 ms apart. Exceptions inside a tick are swallowed so the loop
    * keeps going.
    */
   public final void run() {
      this.graphics = this.getGraphics();
      this.width = this.getWidth();
      this.height = this.getHeight();

      // Ticks run only while the canvas is shown. When it is hidden, the loop keeps checking
      // isShown.
      while (this.running) {
         if (this.isShown()) {
            try {
               Thread.sleep(1L);
               this.lastFrameStart = System.currentTimeMillis();
               this.keyStates = this.getKeyStates();
               // Game actions from getGameAction are mapped to GameCanvas key-state bits. This lets
               // a key event and a polled key be handled the same way. The action is cleared after
               // it has been used once.
               switch (this.gameAction) {
                  case UP:
                     this.keyStates |= GameCanvas.UP_PRESSED;
                     break;
                  case LEFT:
                     this.keyStates |= GameCanvas.LEFT_PRESSED;
                     break;
                  case RIGHT:
                     this.keyStates |= GameCanvas.RIGHT_PRESSED;
                     break;
                  case DOWN:
                     this.keyStates |= GameCanvas.DOWN_PRESSED;
                     break;
                  case FIRE:
                     this.keyStates |= GameCanvas.FIRE_PRESSED;
               }

               this.gameAction = -1;

               // Route input is taken only while the cow's route is not finished and no input
               // delay is pending.
               if (cow.state == 4 || cow.state == 2 || cow.state == 17) {
                  if (!cow.sequenceDone && this.inputDelay == 0) {
                     // Row 0 of currentRoute is the expected input sequence: 0 is FIRE, 1 is UP, 2
                     // is DOWN, 3 is LEFT and 4 is RIGHT. A matching key advances the route.
                     // Repeating the previous direction after at least one step sets extraStep
                     // instead.
                     if (cow.state == 4 && cow.skipCount < cow.currentRoute[0].length) {
                        // Every direction press sets a 3-frame delay, whether it matched, set
                        // extraStep or did nothing.
                        if ((this.keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                           if (cow.currentRoute[0][cow.skipCount] == 3) {
                              advanceCow();
                           } else if (cow.nextKey == 3 && cow.maxSteps > 0) {
                              cow.extraStep = true;
                           }

                           this.inputDelay = 3;
                        } else if ((this.keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                           if (cow.currentRoute[0][cow.skipCount] == 4) {
                              advanceCow();
                           } else if (cow.nextKey == 4 && cow.maxSteps > 0) {
                              cow.extraStep = true;
                           }

                           this.inputDelay = 3;
                        } else if ((this.keyStates & GameCanvas.UP_PRESSED) != 0) {
                           if (cow.currentRoute[0][cow.skipCount] == 1) {
                              advanceCow();
                           } else if (cow.nextKey == 1 && cow.maxSteps > 0) {
                              cow.extraStep = true;
                           }

                           this.inputDelay = 3;
                        } else if ((this.keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                           if (cow.currentRoute[0][cow.skipCount] == 2) {
                              advanceCow();
                           } else if (cow.nextKey == 2 && cow.maxSteps > 0) {
                              cow.extraStep = true;
                           }

                           this.inputDelay = 3;
                        } else if ((this.keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                           if (cow.currentRoute[0][cow.skipCount] == 0) {
                              advanceCow();
                           } else if (cow.nextKey == 0 && cow.maxSteps > 0) {
                              cow.extraStep = true;
                           }

                           this.inputDelay = 3;
                        }
                     } else if (cow.state == 17) {
                        // LEFT advances one pair now and queues three more in pendingSteps, so
                        // each press moves up to four pairs. Passing the end of the row adds 5 to
                        // roundScore and awards it. The first lap after a round starts at 5 is
                        // worth 10.
                        if ((this.keyStates & GameCanvas.LEFT_PRESSED) != 0 && !this.actionLock) {
                           cow.rowPosition += 2;
                           if (cow.rowPosition >= cow.currentRoute[cow.moveRow].length) {
                              this.roundScore += 5;
                              cow.rowPosition = 0;
                              addFloatingText(cow.originX, cow.screenY, "" + this.roundScore, (byte)2);
                              addScore(this.roundScore);
                           }

                           // Shows the pair at the new position, which is the first pair again
                           // after a wrap.
                           applyCowFrame();
                           this.pendingSteps = 3;
                           this.actionLock = true;
                        }
                     } else if (cow.state == 2) {
                        // LEFT and RIGHT move the cow's camera by 4 px each tick while held, and
                        // adjustCamera is called after each move.
                        if ((this.keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                           if (cow != null && this.inputDelay == 0) {
                              cow.cameraX += 4;
                              cow.adjustCamera();
                           }
                        } else if ((this.keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                           if (cow != null && this.inputDelay == 0) {
                              cow.cameraX -= 4;
                              cow.adjustCamera();
                           }
                        } else if ((this.keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                           if (this.inputDelay == 0 && cow != null && cow.state == 0) {
                              cow.state = 10;
                           }

                           this.inputDelay = 5;
                        }
                     }
                  }
               } else if (cow.state == 16 || cow.state == 7 || cow.state == 10) {
                  // Kept current on hint screens from TileMap.offsetX and the cow's originX and
                  // cameraX.
                  cow.scrollOffset = TileMap.offsetX - (cow.originX - cow.cameraX);
                  // timer is private and is set to 0 only here, so a hint screen stays up until
                  // FIRE. The next render then starts the round, and the round's speed is at
                  // least baseTimer.
                  if ((this.keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                     if (soundPlayer != null) {
                        soundPlayer.release();
                        soundPlayer = null;
                     }

                     this.timer = 0;
                     this.spriteCount = 0;
                     this.roundScore = 5;
                     // savedSpeed keeps the speed from before the floor is applied.
                     cow.savedSpeed = cow.speed;
                     if (cow.speed < baseTimer) {
                        cow.speed = baseTimer;
                     }
                  }
               } else if (this.inputDelay == 0 && cow.state == 12) {
                  // LEFT answers no: the name is saved and the menu returns.
                  if ((this.keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                     try {
                        this.settingsStore.setName(1, this.nameBuffer.toString());
                     } catch (Exception e) {
                     }

                     this.inputDelay = 5;
                     cow.state = 8;
                  }

                  // RIGHT answers yes: the name is saved and the score sent. submitScore always
                  // ends in state 15, and previousState 8 makes its BACK lead to the menu.
                  if ((this.keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                     try {
                        this.settingsStore.setName(1, this.nameBuffer.toString());
                     } catch (Exception e) {
                     }

                     this.inputDelay = 5;
                     this.submitScore();
                     selectedIndex = 0;
                     this.previousState = 8;
                  }
               } else if (this.inputDelay == 0 && cow.state == 11) {
                  this.handleNameEntry();
               } else if (this.inputDelay == 0 && (cow.state == 14 || cow.state == 13 || cow.state == 18)) {
                  // On these information screens, LEFT or FIRE returns to the menu.
                  if ((this.keyStates & GameCanvas.LEFT_PRESSED) != 0 || (this.keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                     cow.state = 8;
                     this.inputDelay = 5;
                  }
               } else if (this.inputDelay == 0 && cow.state == 9) {
                  // Only the first three stored scores are compared, and beating any of them opens
                  // name entry. For stored scores 300, 200 and 100 and a score of 150, the third
                  // test passes and state 11 follows. A read failure returns to the menu.
                  if ((this.keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                     try {
                        int result;
                        if (score > this.scoreStore.getScores()[0]) {
                           result = 0;
                        } else if (score > this.scoreStore.getScores()[1]) {
                           result = 1;
                        } else if (score > this.scoreStore.getScores()[2]) {
                           result = 2;
                        } else {
                           result = -1;
                        }

                        if (result >= 0) {
                           cow.state = 11;
                        } else {
                           cow.state = 8;
                        }
                     } catch (Exception e) {
                        cow.state = 8;
                     }

                     this.inputDelay = 5;
                  }
               } else if (this.inputDelay == 0 && cow.state == 15) {
                  // Resumes previousState, or the menu when it is 0 or below, and resets it to 8
                  // for the next pause.
                  if ((this.keyStates & GameCanvas.LEFT_PRESSED) != 0 || (this.keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                     this.inputDelay = 5;
                     if (this.previousState > 0) {
                        cow.state = this.previousState;
                     } else {
                        cow.state = 8;
                     }

                     this.previousState = 8;
                  }
               } else if (this.inputDelay == 0) {
                  // Any other state, the menu (8) included, goes to handleMenu.
                  this.handleMenu();
               }

               // updateGame runs every tick, whatever the state.
               this.updateGame();

               try {
                  Thread.sleep(1L);
               } catch (InterruptedException e) {
               }

               this.render();
               Thread.sleep(1L);
               // frameDuration is measured from lastFrameStart, taken before input handling, so it
               // covers the whole tick. A tick that took 22 ms sleeps 38 ms more; one that took 60
               // ms or longer sleeps 5 ms.
               this.frameStart = System.currentTimeMillis();
               this.frameDuration = this.frameStart - this.lastFrameStart;
               synchronized (this) {
                  Thread.sleep(this.frameDuration < 60L ? 60L - this.frameDuration : 5L);
               }
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Returns the successor of current in charset, wrapping from '_' back to '1'. A char not in
    * charset gives '_'. For example, 'Z' gives '!'.
    */
   private static char nextChar(char current) {
      for (int i = 0; i < charset.length; i++) {
         if (charset[i] == current) {
            if (i < charset.length - 1) {
               return charset[i + 1];
            }

            return charset[0];
         }
      }

      return '_';
   }

   /**
    * Returns the predecessor in charset, wrapping from '1' to '_'. A char not in charset gives
    * '_'. For example, 'A' gives '0'.
    */
   private static char prevChar(char current) {
      for (int i = 0; i < charset.length; i++) {
         if (charset[i] == current) {
            if (i > 0) {
               return charset[i - 1];
            }

            return charset[charset.length - 1];
         }
      }

      return '_';
   }

   /**
    * Called when the expected key is pressed. It shows the current pair, clears maxSteps, and
    * moves to the next expected key in row 0 and one pair along the route. It then handles a row
    * end and asks the cow to rebuild its pattern.
    */
   private static void advanceCow() {
      applyCowFrame();
      cow.maxSteps = 0;
      cow.skipCount++;
      cow.rowPosition += 2;
      advanceAnimation();
      cow.buildPattern();
   }

   /**
    * Each key is checked separately, so keys held together all act in one tick.
    */
   private void handleNameEntry() {
      if ((this.keyStates & GameCanvas.LEFT_PRESSED) != 0) {
         this.inputDelay = 5;
         if (this.nameCursor > 0) {
            this.nameCursor--;
         }
      }

      // At the last letter, RIGHT appends a blank '_' until the cursor reaches maxNameLength.
      // Starting from AAA, the cursor can go to 8, giving a nine-character name.
      if ((this.keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
         this.inputDelay = 5;
         if (this.nameCursor >= this.nameBuffer.length() - 1) {
            if (this.nameCursor < this.maxNameLength) {
               this.nameBuffer.append("_");
               this.nameCursor++;
            }
         } else {
            this.nameCursor++;
         }
      }

      // UP and DOWN step the letter through charset with a shorter 3-frame delay, so holding the
      // key scrolls faster.
      if ((this.keyStates & GameCanvas.UP_PRESSED) != 0) {
         this.inputDelay = 3;
         char letter = this.nameBuffer.charAt(this.nameCursor);
         letter = nextChar(letter);
         this.nameBuffer.setCharAt(this.nameCursor, letter);
      }

      if ((this.keyStates & GameCanvas.DOWN_PRESSED) != 0) {
         this.inputDelay = 3;
         char letter = this.nameBuffer.charAt(this.nameCursor);
         letter = prevChar(letter);
         this.nameBuffer.setCharAt(this.nameCursor, letter);
      }

      // FIRE saves the score with blanks turned to spaces and outer spaces trimmed, so AB_C__ is
      // stored as "AB C". It then shows the submit prompt. lastName changes only when the save
      // succeeds.
      if ((this.keyStates & GameCanvas.FIRE_PRESSED) != 0) {
         this.inputDelay = 5;

         try {
            this.scoreStore.addScore(score, this.nameBuffer.toString().replace('_', ' ').trim());
            this.lastName = this.nameBuffer.toString().replace('_', ' ').trim();
         } catch (Exception e) {
         }

         cow.state = 12;
      }
   }

   /**
    * Handles one key per tick, in the order UP, DOWN, RIGHT or FIRE, then LEFT.
    */
   private void handleMenu() {
      // Up stops at the first entry of the current page. On the top page (pageStart 1), it can
      // go down to 0. In a submenu of page 20, it stops at 20.
      if ((this.keyStates & GameCanvas.UP_PRESSED) != 0 && (selectedIndex - 1 >= this.pageStart || selectedIndex == 1)) {
         this.inputDelay = 3;
         selectedIndex--;
      } else if ((this.keyStates & GameCanvas.DOWN_PRESSED) != 0
         && (
            selectedIndex + 1 < this.pageStart + this.drawnItemCount && this.pageStart != 1
               || this.pageStart == 1 && selectedIndex + 1 < this.drawnItemCount
         )) {
         // DOWN stops at the last drawn line. In a submenu the limit is pageStart +
         // drawnItemCount, so on page 20 with two lines the index stops at 21, highlighting code
         // 22. On the top page it stops at drawnItemCount - 1.
         this.inputDelay = 3;
         selectedIndex++;
      } else if ((this.keyStates & GameCanvas.RIGHT_PRESSED) != 0 || (this.keyStates & GameCanvas.FIRE_PRESSED) != 0) {
         this.inputDelay = 5;
         boolean openedSubmenu = false;

         // an item whose code has sub-items (code * 10 + n) opens that submenu
         for (int i = 0; i < menuCodes.length; i++) {
            // With SETTINGS highlighted, selectedIndex is 1, so codes strictly between 20 and 29
            // qualify. Code 21 matches, pageStart becomes 20 and selectedIndex becomes 20, which
            // highlights code 21.
            if (menuCodes[i] > 10 * (selectedIndex + 1) && menuCodes[i] < 10 * (selectedIndex + 1) + 9) {
               this.pageStart = (selectedIndex + 1) * 10;
               selectedIndex = this.pageStart;
               openedSubmenu = true;
               break;
            }
         }

         // Otherwise the highlighted code, selectedIndex + 1, picks the action.
         if (!openedSubmenu) {
            switch (selectedIndex + 1) {
               case 1:
                  // JUMP starts a new game. It counts and saves the game, resets score, energy,
                  // camera, labels and the cow's route fields, then enters the first hint screen,
                  // state 10.
                  System.gc();

                  try {
                     this.gameCount++;
                     this.settingsStore.setName(0, "" + this.gameCount);
                  } catch (Exception e) {
                  }

                  cow.state = 10;
                  energy = 150;
                  this.timer = defaultTimer;
                  score = 0;
                  scoreText = "0";
                  scoreWidth = mediumFont.stringWidth(scoreText);
                  cow.frameSequence = null;
                  cow.stepTimer = 0;
                  cow.extraStep = false;
                  cow.cameraX = 0;
                  TileMap.offsetX = -(230 - this.width / 2);
                  TileMap.setOffset(TileMap.offsetX, TileMap.offsetY);

                  for (int i = 0; i < floatingTexts.length; i++) {
                     floatingTexts[i] = null;
                  }

                  cow.rowPosition = 0;
                  cow.moveRow = 1;
                  cow.moveSet = -1;
                  cow.sequenceDone = true;
                  cow.speed = RunnerSprite.startSpeed;
                  cow.savedSpeed = RunnerSprite.startSpeed;
                  cow.setGroup = -1;
                  cow.level = 0;
                  cow.itemRound = 0;
                  cow.reset();
                  // Shows the first frame of route row 1, since row 0 holds input keys.
                  cow.setFrame(cow.currentRoute[cow.moveRow][cow.rowPosition]);
                  break;
               case 2:
                  break;
               // The ABOUT entry opens state 14.
               case 4:
                  cow.state = 14;
                  this.inputDelay = 5;
                  break;
               // EXIT ends the loop and lets the midlet free its resources.
               case 5:
                  this.running = false;
                  this.midlet.releaseResources();
                  break;
               case 12:
                  cow.state = 0;
                  System.gc();
                  this.timer = defaultTimer;
                  break;
               case 21:
                  // Turning sound on creates a new player and starts the tune; turning it off
                  // releases the player.
                  soundOn = !soundOn;
                  if (soundOn) {
                     menuLabels[5] = "SOUND ON";
                     soundPlayer = new SoundPlayer();
                     playMusic("/martha.mid", (byte)0, (byte)-1);
                  } else {
                     menuLabels[5] = "SOUND OFF";
                     if (soundPlayer != null) {
                        soundPlayer.release();
                        soundPlayer = null;
                     }
                  }
                  break;
               case 22:
                  // The label follows the flag so the menu shows the current setting.
                  this.backgroundOn = !this.backgroundOn;
                  if (this.backgroundOn) {
                     menuLabels[6] = "BACKGROUND ON";
                  } else {
                     menuLabels[6] = "BACKGROUND OFF";
                  }
                  break;
               // YOURS shows the local score table, state 13.
               case 31:
                  cow.state = 13;
                  this.inputDelay = 5;
                  break;
               // WORLD fetches the online table, which blocks this thread until ScoreSender
               // reports back.
               case 32:
                  this.inputDelay = 5;
                  this.connectOnline();
                  break;
               default:
                  break;
            }
         }
      } else if ((this.keyStates & GameCanvas.LEFT_PRESSED) != 0) {
         // LEFT goes up one level. A submenu page such as 20 becomes 2, which is below 10, so the
         // top page returns with its first entry highlighted.
         this.inputDelay = 5;
         this.pageStart /= 10;
         if (this.pageStart < 10) {
            this.pageStart = 1;
            selectedIndex = 0;
         } else {
            selectedIndex = --this.pageStart;
         }
      }
   }

   /**
    * Fetches the online table and shows it in state 18, or a failure message in state 15.
    * previousState 18 makes BACK on the failure screen open the online list anyway.
    */
   private void connectOnline() {
      this.previousState = 18;

      try {
         // The connections of a previous ScoreSender are closed before a new one is made.
         if (this.connection != null) {
            ScoreSender.closeConnections();
            ScoreSender.stop();
         }

         this.connection = new ScoreSender();
         ScoreSender.setChannelId(15);
         ScoreSender.setPassword("YOUR_PASSWORD");
         ScoreSender.setGameId(67);
         new ScoreApi(this.connection);
         ScoreApi.resetView(0);
         ScoreApi.fetchScores(0, 5);

         // Polls every 5 ms until status is 1 or 3 or result becomes non-zero. Rendering stops
         // meanwhile, since this runs on the game thread. A result above 0 counts as failure.
         while (ScoreSender.status != 1 && ScoreSender.status != 3 && ScoreSender.result == 0) {
            try {
               Thread.sleep(5L);
            } catch (InterruptedException e) {
               this.statusText = "CONNECT FAILED!";
               cow.state = 15;
            }
         }

         if (ScoreSender.result > 0) {
            this.statusText = "CONNECT FAILED!";
            cow.state = 15;
         } else {
            cow.state = 18;
         }

         // Connections are closed in both outcomes, and drawOnlineScores then reads
         // ScoreSender.message.
         ScoreSender.closeConnections();
         ScoreSender.stop();
      } catch (SecurityException e) {
         this.statusText = "CONNECT FAILED!";
         cow.state = 15;
      } catch (Exception e) {
         this.statusText = "CONNECT FAILED!";
         cow.state = 15;
      }
   }

   /**
    * Sends lastName and score with a dump of the sound flag, the background flag and the game
    * count. It always ends in state 15, with SCORE ONLINE or SENDING FAILED.
    */
   private void submitScore() {
      try {
         if (this.connection != null) {
            ScoreSender.closeConnections();
            ScoreSender.stop();
         }

         this.connection = new ScoreSender();
         ScoreSender.setChannelId(15);
         ScoreSender.setPassword("YOUR_PASSWORD");
         ScoreSender.setGameId(67);
         // The dump is built as "sound background count". For example, sound on, background off
         // and 12 games give "1 0 12".
         String dump = "";
         if (soundOn) {
            dump = dump + "1 ";
         } else {
            dump = dump + "0 ";
         }

         if (this.backgroundOn) {
            dump = dump + "1 ";
         } else {
            dump = dump + "0 ";
         }

         ScoreSender.setDump(dump + this.gameCount);
         new ScoreApi(this.connection);
         // Without a name saved this session, the top local name is sent.
         if (this.lastName.equals("")) {
            this.lastName = this.scoreNames[0];
         }

         // The score is sent both as a number and as text.
         String scoreString = "" + score;
         ScoreApi.submitScore(this.lastName, score, scoreString);

         while (ScoreSender.status != 1 && ScoreSender.status != 3 && ScoreSender.result == 0) {
            try {
               Thread.sleep(5L);
            } catch (InterruptedException e) {
               this.statusText = "SENDING FAILED!";
               cow.state = 15;
            }
         }

         // Same polling rule as connectOnline: a result above 0 means the send failed.
         if (ScoreSender.result > 0) {
            this.statusText = "SENDING FAILED!";
         } else {
            this.statusText = "SCORE ONLINE";
         }

         cow.state = 15;
         ScoreSender.closeConnections();
         ScoreSender.stop();
      } catch (SecurityException e) {
         this.statusText = "SENDING FAILED!";
         cow.state = 15;
      } catch (Exception e) {
         this.statusText = "SENDING FAILED!";
         cow.state = 15;
      }
   }

   /**
    * Fills the first free slot. When all ten are in use, the label is dropped.
    */
   public static void addFloatingText(int posX, int posY, String text, byte kind) {
      for (int i = 0; i < floatingTexts.length; i++) {
         if (floatingTexts[i] == null) {
            floatingTexts[i] = new ActorSettings(posX, posY, kind);
            floatingTextLabels[i] = text;
            return;
         }
      }
   }

   /**
    * Moves, ages and draws the labels in one pass, so labels advance only in states whose render
    * calls this.
    */
   private void updateFloatingTexts() {
      for (int i = 0; i < floatingTexts.length; i++) {
         if (floatingTexts[i] != null) {
            ActorSettings text = floatingTexts[i];
            // speed counts frames down. When it reaches 0 it is reloaded from delay and frame
            // advances by frameLimit. Kinds 0 and 2 end at that first reload, and kind 1 ends once
            // frame passes 32.
            text.speed--;
            if (text.speed == 0) {
               text.speed = text.delay;
               text.frame += text.frameLimit;
               switch (text.kind) {
                  case 0:
                     text.pressed = true;
                     break;
                  case 1:
                     if (text.frame > 32) {
                        text.pressed = true;
                     }
                     break;
                  case 2:
                     text.pressed = true;
               }
            }

            // The horizontal step offsetY shrinks by 1 toward 0 each frame, so an offsetY of 3
            // moves the label 3, 2 and 1 px, then stops. The vertical step offsetX stays constant.
            text.startX += text.offsetY;
            if (text.offsetY > 0) {
               text.offsetY--;
            } else if (text.offsetY < 0) {
               text.offsetY++;
            }

            text.startY = text.startY + text.offsetX;
            // An expired label frees its slot without being drawn this frame.
            if (text.pressed) {
               floatingTexts[i] = null;
            } else {
               smallFont.drawString(
                  this.graphics,
                  floatingTextLabels[i],
                  floatingTexts[i].startX,
                  floatingTexts[i].startY,
                  smallFont.stringWidth(floatingTextLabels[i]),
                  smallFontHeight,
                  8
               );
            }
         }
      }
   }

   /**
    * Paints 32-px bands from the bottom band (height >> 5) upward to band -7, taking every third
    * colour of the table, starting at 99. A 320-px screen gets 18 bands, from colour 99 to colour
    * 48. The bands above the top edge matter when cow.cameraY moves the picture.
    */
   private void drawBackground() {
      if (this.backgroundOn) {
         int colorIndex = 99;

         for (int row = this.height >> 5; row >= -7; row--) {
            int red = gradientColors[colorIndex * 3];
            int green = gradientColors[colorIndex * 3 + 1];
            int blue = gradientColors[colorIndex * 3 + 2];
            this.graphics.setColor(red, green, blue);
            this.graphics.fillRect(0, (row << 5) - cow.cameraY, this.width, 32);
            colorIndex -= 3;
            // Clamping keeps a tall screen on the last colour instead of reading before the start
            // of the table.
            if (colorIndex < 0) {
               colorIndex = 0;
            }
         }
      } else {
         // A flat sky is used when the gradient is off.
         this.graphics.setColor(110, 110, 255);
         this.graphics.fillRect(0, 0, this.width, this.height);
      }
   }

   /**
    * Draws the frame for cow.state and may start a round once a hint screen's timer is 0. It
    * always ends with flushGraphics. inputDelay is lowered here, so the delay counts frames.
    */
   private void render() {
      if (this.inputDelay > 0) {
         this.inputDelay--;
      }

      switch (cow.state) {
         case 0:
            this.drawFinalScore();
            break;
         // The route and catch states share one draw order: sky, layers, cow, labels, then HUD.
         // The key pattern and the targets go on top.
         case 2:
         case 4:
         case 17:
            this.drawBackground();
            this.layers.paint(this.graphics, 0, 0);
            cow.paint2(this.graphics);
            this.updateFloatingTexts();
            this.drawHud();
            if (cow.state == 4) {
               // width - textWidth >> 1 is (width - textWidth) / 2, because - binds tighter than
               // >>. A width of 240 and a text of 40 give x 100.
               this.textWidth = smallFont.stringWidth(cow.patternText);
               smallFont.drawString(
                  this.graphics, cow.patternText, this.width - this.textWidth >> 1, cow.screenY + 34, this.textWidth, smallFontHeight, 8
               );
            }

            if (cow.state == 2 && this.sprites != null) {
               for (int i = 0; i < this.sprites.length; i++) {
                  if (this.sprites[i] != null) {
                     this.sprites[i].paint(this.graphics);
                  }
               }
            }
            break;
         // Hint screen before a catch round, where cow.itemRound picks birds, apples or gates.
         // sequenceDone is forced true so updateGame does not step the route meanwhile.
         case 7:
            this.drawBackground();
            this.layers.paint(this.graphics, 0, 0);
            cow.paint2(this.graphics);
            this.updateFloatingTexts();
            this.drawHud();
            cow.sequenceDone = true;
            if (this.timer > 0) {
               switch (cow.itemRound) {
                  case 0:
                     this.drawMenu(1);
                     break;
                  case 1:
                     this.drawMenu(2);
                     break;
                  case 2:
                     this.drawMenu(3);
               }
            } else if (cow.pointIndex < 3) {
               this.sprites = new Tile[5];
               cow.state = 2;
               // For example, level 2 gives a speed of 49.
               cow.speed = 55 - cow.level * 3;
               this.timer = defaultTimer;
               this.menuItems = null;
               cow.moveSet = -1;
               cow.reset();
               if (soundPlayer != null) {
                  soundPlayer.release();
                  soundPlayer = null;
               }
            }
            break;
         case 8:
            // The menu is drawn over the live scene.
            this.drawBackground();
            this.layers.paint(this.graphics, 0, 0);
            cow.paint2(this.graphics);
            this.drawnItemCount = 0;

            // A code is drawn when it is the selected one, in the large font, or when it lies
            // within the current page, from pageStart to pageStart + 8, in the small font.
            // Every line advances by largeFontHeight, so both sizes share one row pitch.
            for (int i = 0; i < menuLabels.length; i++) {
               if (menuCodes[i] == selectedIndex + 1) {
                  largeFont.drawString(
                     this.graphics,
                     menuLabels[i],
                     this.width - largeFont.stringWidth(menuLabels[i]) >> 1,
                     menuTop + this.drawnItemCount * largeFontHeight + lineSpacing,
                     largeFont.stringWidth(menuLabels[i]),
                     largeFontHeight,
                     8
                  );
                  this.drawnItemCount++;
               } else if (menuCodes[i] < this.pageStart + 9 && menuCodes[i] >= this.pageStart) {
                  smallFont.drawString(
                     this.graphics,
                     menuLabels[i],
                     (this.width - smallFont.stringWidth(menuLabels[i])) / 2,
                     menuTop + this.drawnItemCount * largeFontHeight + lineSpacing,
                     smallFont.stringWidth(menuLabels[i]),
                     smallFont.getHeight(),
                     8
                  );
                  this.drawnItemCount++;
               }
            }

            // Inside a submenu the hint reads BACK; on the top page it reads SELECT.
            String menuHint = this.pageStart >= 9 ? "lBACK" : "cSELECT";
            smallFont.drawString(
               this.graphics, menuHint, this.width - smallFont.stringWidth(menuHint) >> 1, this.height - smallFontHeight, smallFont.stringWidth(menuHint), smallFontHeight, 8
            );
            break;
         case 9:
            // Final result screen. LEFT here leads to name entry or to the menu.
            this.drawBackground();
            this.layers.paint(this.graphics, 0, 0);
            cow.paint2(this.graphics);
            this.updateFloatingTexts();
            largeFont.drawString(
               this.graphics,
               "FINAL RESULT",
               (this.width - largeFont.stringWidth("FINAL RESULT")) / 2,
               0,
               largeFont.stringWidth("FINAL RESULT"),
               largeFontHeight,
               8
            );
            this.drawFinalScore();
            String resultHint = "lBACK";
            smallFont.drawString(
               this.graphics, resultHint, this.width - smallFont.stringWidth(resultHint) >> 1, this.height - smallFontHeight, smallFont.stringWidth(resultHint), smallFontHeight, 8
            );
            break;
         case 10:
            // First hint screen. When it ends, state 4 starts the next stage with setGroup raised
            // by one.
            this.drawBackground();
            this.layers.paint(this.graphics, 0, 0);
            cow.paint2(this.graphics);
            this.updateFloatingTexts();
            cow.sequenceDone = true;
            this.drawHud();
            if (this.timer > 0) {
               this.drawMenu(0);
            } else if (cow.pointIndex < 3) {
               cow.state = 4;
               cow.setGroup++;
               this.timer = defaultTimer;
               this.inputDelay = 2;
               // Stages run from 0 to 5, then wrap back to 2, which also resets the speed.
               if (cow.setGroup >= 6) {
                  cow.setGroup = 2;
                  cow.speed = baseTimer;
               }

               // The speed floor applies on every start, not only after a wrap.
               if (cow.speed <= baseTimer) {
                  cow.speed = baseTimer;
               }

               this.menuItems = null;
               cow.moveSet = -1;
               cow.reset();
               if (soundPlayer != null) {
                  soundPlayer.release();
                  soundPlayer = null;
               }
            }
            break;
         case 11:
            // Name entry screen: the score, then each letter, with the current one drawn large and
            // three charset neighbours on each side.
            this.drawBackground();
            this.layers.paint(this.graphics, 0, 0);
            cow.paint2(this.graphics);
            this.tempText = "SCORE ";
            this.tempText = this.tempText + " " + score;
            mediumFont.drawString(this.graphics, this.tempText, 10, this.centerX - (largeFontHeight << 1), mediumFont.stringWidth(this.tempText), mediumFontHeight, 8);
            char[] nameChars = this.nameBuffer.toString().toCharArray();

            for (int i = 0; i < nameChars.length; i++) {
               String letter = String.valueOf(nameChars[i]);
               // A blank '_' shows as a space on screen.
               if (letter.equals("_")) {
                  letter = " ";
               }

               if (i == this.nameCursor) {
                  largeFont.drawString(this.graphics, letter, 20 + i * 15, this.height / 2, largeFont.stringWidth(letter), largeFontHeight, 8);
                  // neighbouring characters of the charset shown around the cursor
                  char previous = prevChar(nameChars[i]);
                  // shown starts four places back, so the first loop prints the three predecessors
                  // with the nearest last. For 'B', the left side reads 9, 0, A and the right side
                  // C, D, E.
                  char shown = prevChar(prevChar(prevChar(previous)));

                  // Left neighbours start 9 px before the letter's slot at 10-px steps. They sit 3
                  // px above, level with and 3 px below the base line.
                  for (int j = 0; j < 3; j++) {
                     shown = nextChar(shown);
                     String neighbour = String.valueOf(shown);
                     if (neighbour.equals("_")) {
                        neighbour = " ";
                     }

                     smallFont.drawString(
                        this.graphics,
                        neighbour,
                        -9 + i * 15 + j * 10,
                        this.height / 2 - smallFontHeight - (3 - j * 3),
                        smallFont.stringWidth(neighbour),
                        smallFont.getHeight(),
                        8
                     );
                  }

                  // following starts at the current letter, so the second loop prints the three
                  // successors. Their y offsets are +3, 0 and -3.
                  char following = nextChar(shown);

                  for (int j = 1; j < 4; j++) {
                     following = nextChar(following);
                     String neighbour = String.valueOf(following);
                     if (neighbour.equals("_")) {
                        neighbour = " ";
                     }

                     smallFont.drawString(
                        this.graphics,
                        neighbour,
                        20 + i * 15 + j * 10,
                        this.height / 2 - smallFontHeight - (j - 2) * 3,
                        smallFont.stringWidth(neighbour),
                        smallFont.getHeight(),
                        8
                     );
                  }
               } else {
                  mediumFont.drawString(this.graphics, letter, 20 + i * 14, this.height / 2, largeFont.stringWidth(letter), mediumFontHeight, 8);
               }
            }

            String finishHint = "cFINISH";
            smallFont.drawString(
               this.graphics,
               finishHint,
               this.width - smallFont.stringWidth(finishHint) >> 1,
               this.height - smallFontHeight,
               smallFont.stringWidth(finishHint),
               smallFontHeight,
               8
            );
            break;
         case 12:
            // Submit prompt: LEFT for no and RIGHT for yes, as the hint shows.
            this.drawBackground();
            this.layers.paint(this.graphics, 0, 0);
            cow.paint2(this.graphics);
            this.tempText = "SCORE ";
            this.tempText = this.tempText + " " + score;
            mediumFont.drawString(this.graphics, this.tempText, 10, this.centerX - (largeFontHeight << 1), mediumFont.stringWidth(this.tempText), mediumFontHeight, 8);
            this.tempText = "SUBMIT?";
            mediumFont.drawString(
               this.graphics, this.tempText, this.centerX - (mediumFont.stringWidth(this.tempText) >> 1), this.height >> 1, mediumFont.stringWidth(this.tempText), mediumFontHeight, 8
            );
            String submitHint = "lNO  YESr";
            smallFont.drawString(
               this.graphics, submitHint, this.width - smallFont.stringWidth(submitHint) >> 1, this.height - smallFontHeight, smallFont.stringWidth(submitHint), smallFontHeight, 8
            );
            break;
         case 13:
            // Local score table.
            this.drawFamousCows();
            break;
         case 14:
            // About screen. If drawing the logo throws, the name is drawn as text instead.
            this.drawBackground();
            this.layers.paint(this.graphics, 0, 0);
            cow.paint2(this.graphics);
            this.tempText = "BY";
            largeFont.drawString(
               this.graphics,
               this.tempText,
               this.centerX - (largeFont.stringWidth(this.tempText) >> 1),
               (this.height >> 1) - 18,
               largeFont.stringWidth(this.tempText),
               largeFontHeight,
               8
            );

            try {
               this.graphics.drawImage(this.logoImage, this.centerX - 62, this.height >> 1, 0);
            } catch (Exception e) {
               this.tempText = "MOO STUDIO";
               largeFont.drawString(
                  this.graphics,
                  this.tempText,
                  this.width - largeFont.stringWidth(this.tempText) >> 1,
                  this.height >> 1,
                  largeFont.stringWidth(this.tempText),
                  largeFontHeight,
                  8
               );
            }
            break;
         case 15:
            // Pause or status message with a BACK hint.
            this.drawBackground();
            this.layers.paint(this.graphics, 0, 0);
            cow.paint2(this.graphics);
            if (this.statusText != null) {
               mediumFont.drawString(
                  this.graphics,
                  this.statusText,
                  this.centerX - (mediumFont.stringWidth(this.statusText) >> 1),
                  this.height >> 1,
                  mediumFont.stringWidth(this.statusText),
                  mediumFontHeight,
                  8
               );
            }

            String statusHint = "lBACK";
            smallFont.drawString(
               this.graphics, statusHint, this.width - smallFont.stringWidth(statusHint) >> 1, this.height - smallFontHeight, smallFont.stringWidth(statusHint), smallFontHeight, 8
            );
            break;
         case 16:
            // Hint screen before the tapping round. On start, state 17 gets speed 60 + setGroup *
            // 5, so setGroup 3 gives 75. Its route has a single key in row 0 and pathFlat in row
            // 1, and the pattern text shows LEFT.
            this.drawBackground();
            this.layers.paint(this.graphics, 0, 0);
            cow.paint2(this.graphics);
            this.updateFloatingTexts();
            cow.sequenceDone = true;
            this.drawHud();
            if (this.timer > 0) {
               this.drawMenu(4);
            } else if (cow.pointIndex < 3) {
               cow.state = 17;
               cow.speed = 60 + cow.setGroup * 5;
               cow.reset();
               this.timer = defaultTimer;
               cow.currentRoute = new byte[][]{{1}, cow.pathFlat};
               cow.patternText = "l";
               this.menuItems = null;
               if (soundPlayer != null) {
                  soundPlayer.release();
                  soundPlayer = null;
               }
            }
            break;
         case 18:
            // Online table.
            this.drawOnlineScores();
            break;
         default:
            break;
      }

      // Every state, whether anything was drawn or not, ends with flushGraphics pushing the buffer
      // to the screen.
      this.flushGraphics();
   }

   /**
    * Parses ScoreSender.message on every frame and draws up to five rows, with the name at the
    * left and the score right-aligned.
    */
   private void drawOnlineScores() {
      this.drawBackground();
      this.layers.paint(this.graphics, 0, 0);
      cow.paint2(this.graphics);
      this.tempText = "ONLINE COWS";
      largeFont.drawString(this.graphics, this.tempText, this.width - largeFont.stringWidth(this.tempText) >> 1, 0, largeFont.stringWidth(this.tempText), largeFontHeight, 8);
      String backHint = "lBACK";
      smallFont.drawString(this.graphics, backHint, this.width - smallFont.stringWidth(backHint) >> 1, this.height - smallFontHeight, smallFont.stringWidth(backHint), smallFontHeight, 8);
      int top = largeFontHeight + 20;

      // reply holds "score;name;" pairs
      try {
         int start = 0;
         int separator = ScoreSender.message.indexOf(";", 0);

         // For "120;ANN;90;BOB;", the first row is 120 and ANN and the second is 90 and BOB. The
         // next separator search then gives -1 and drawing stops. A malformed reply throws in
         // substring, and the catch ends drawing.
         for (int i = 0; i < 5; i++) {
            this.rankScore = ScoreSender.message.substring(start, separator);
            start = ScoreSender.message.indexOf(";", separator + 1);
            this.rankName = ScoreSender.message.substring(separator + 1, start);
            separator = ScoreSender.message.indexOf(";", start + 1);
            start++;
            mediumFont.drawString(this.graphics, this.rankName, 1, top + i * largeFontHeight, mediumFont.stringWidth(this.rankName), mediumFontHeight, 8);
            mediumFont.drawString(this.graphics, this.rankScore, this.width - mediumFont.stringWidth(this.rankScore), top + i * largeFontHeight, mediumFont.stringWidth(this.rankScore), mediumFontHeight, 8);
            if (separator < 0) {
               return;
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Draws the score at the left and the energy bar at the right of the HUD row. The frame is 39
    * px and a full bar is 150 >> 2 = 37 px, leaving 1 px of frame on each side. Energy 100 gives
    * 25 px; the bar is green above 25 and red at 25 or below.
    */
   private void drawHud() {
      mediumFont.drawString(this.graphics, scoreText, 10, this.statusY, scoreWidth, mediumFontHeight, 8);
      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(this.barX - 1, this.statusY, 39, 12);
      // Clamping here also caps energy gained from catches.
      if (energy > 150) {
         energy = 150;
      }

      if (energy > 25) {
         this.graphics.setColor(0, 255, 0);
      } else {
         this.graphics.setColor(255, 0, 0);
      }

      this.graphics.fillRect(this.barX, this.statusY + 1, energy >> 2, 10);
   }

   /**
    * Draws the hint lines centred from y 20, one small line apart, and cSTART two lines below the
    * last, so four lines put it at line index 6. The set is chosen and measured only while
    * menuItems is null, so hintSet is ignored after the first call for a screen.
    */
   private void drawMenu(int hintSet) {
      if (this.menuItems == null) {
         switch (hintSet) {
            case 0:
               this.menuItems = hintsInTime;
               break;
            case 1:
               this.menuItems = hintsCatch;
               break;
            case 2:
               this.menuItems = hintsPickUp;
               break;
            case 3:
               this.menuItems = hintsPass;
               break;
            case 4:
               this.menuItems = hintsFast;
               break;
            case 5:
               this.menuItems = hintsLeaves;
         }

         this.menuCount = this.menuItems.length;
         this.menuItemWidths = new int[this.menuCount];

         for (int i = 0; i < this.menuCount; i++) {
            this.menuItemWidths[i] = smallFont.stringWidth(this.menuItems[i]);
         }
      }

      for (int i = 0; i < this.menuCount; i++) {
         this.tempText = this.menuItems[i];
         smallFont.drawString(this.graphics, this.tempText, this.centerX - (this.menuItemWidths[i] >> 1), smallFontHeight * i + 20, this.menuItemWidths[i], smallFontHeight, 8);
      }

      this.textWidth = smallFont.stringWidth("cSTART");
      smallFont.drawString(this.graphics, "cSTART", this.width - this.textWidth >> 1, smallFontHeight * (this.menuItems.length + 2) + 20, this.textWidth, smallFontHeight, 8);
   }

   /**
    * Once per tick, advances the route, the cow, the catch-round targets and the energy check.
    * render follows in the same tick to draw the results.
    */
   private void updateGame() {
      // Outside state 17, the route advances once every stepDelay + 1 ticks. Frames keep advancing
      // while maxSteps is below stepCount, or always once every input in row 0 is done. Otherwise
      // the route waits until extraStep is set by a repeated direction.
      if (cow.state != 17 && !cow.sequenceDone && cow.stepTimer++ > cow.stepDelay) {
         cow.stepTimer = 0;
         // For example, with stepCount 2, two frames advance on their own after each correct key,
         // and the third waits for extraStep or the next key.
         if (cow.maxSteps < cow.stepCount || cow.skipCount == cow.currentRoute[0].length) {
            cow.maxSteps++;
            applyCowFrame();
            cow.rowPosition += 2;
            advanceAnimation();
         } else if (cow.extraStep) {
            cow.maxSteps = cow.stepCount;
            cow.extraStep = false;
            applyCowFrame();
            cow.rowPosition += 2;
            advanceAnimation();
            cow.buildPattern();
         }
      } else if (cow.state == 17 && this.pendingSteps > 0) {
         applyCowFrame();
         cow.rowPosition += 2;
         if (cow.rowPosition >= cow.currentRoute[cow.moveRow].length) {
            cow.rowPosition = 0;
            this.roundScore += 5;
            addFloatingText(cow.originX, cow.screenY, "" + this.roundScore, (byte)2);
            addScore(this.roundScore);
         }

         --this.pendingSteps;
      }

      // cow.update runs in every state, after the route step.
      cow.update();
      if (cow.state == 2) {
         boolean leaderSeen = false;
         boolean canCollide = true;

         // The first live sprite in the array is treated as the leader. For itemRound 1, the leader
         // is marked and animated, and the others show the static frame. For itemRound 2, the first
         // pair is marked, and leaderSeen is set only once the odd member has been seen. Only
         // marked sprites add to roundScore when caught.
         for (int i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i] != null) {
               // The flag passed to collidesWith is true only for birds, so only birds get
               // pixel-level tests.
               boolean pixelLevel = false;
               this.sprites[i].nextFrame();
               if (cow.itemRound == 0) {
                  pixelLevel = true;
                  // posX falls by 2 + 2 * level each tick, and screen x is offsetX - posX, so at
                  // level 1 a bird moves 4 px right per tick. Once it is past width - cameraX +
                  // 50, it is dropped and no longer counted.
                  this.sprites[i].posX -= 2 + (cow.level << 1);
                  this.sprites[i].setPosition(TileMap.offsetX - this.sprites[i].posX, TileMap.offsetY - this.sprites[i].posY);
                  if (this.sprites[i].getX() > this.width - cow.cameraX + 50) {
                     this.sprites[i] = null;
                     this.spriteCount--;
                  }

                  leaderSeen = true;
               } else {
                  this.sprites[i].setPosition(TileMap.offsetX - this.sprites[i].posX, TileMap.offsetY - this.sprites[i].posY);
                  if (cow.itemRound == 1) {
                     if (!leaderSeen) {
                        if (!this.sprites[i].marked) {
                           this.sprites[i].marked = true;
                           this.sprites[i].setFrameSequence(new int[]{2, 2, 3, 3});
                        }
                     } else {
                        this.sprites[i].setFrameSequence(new int[]{3});
                     }

                     leaderSeen = true;
                  } else if (cow.itemRound == 2) {
                     if (!leaderSeen) {
                        if (!this.sprites[i].marked) {
                           this.sprites[i].marked = true;
                           this.sprites[i].setFrameSequence(anim_fly1);
                        }

                        if (i % 2 != 0) {
                           leaderSeen = true;
                        }
                     } else {
                        this.sprites[i].setFrameSequence(anim_fly2);
                        leaderSeen = true;
                     }
                  }
               }

               // The null test covers a bird dropped just above. canCollide limits each tick to
               // one catch.
               if (canCollide && this.sprites[i] != null && cow.collidesWith(this.sprites[i], pixelLevel)) {
                  boolean hit = false;
                  switch (cow.itemRound) {
                     // Each bird gives 1 energy and scores the unchanged roundScore.
                     case 0:
                        hit = true;
                        this.sprites[i] = null;
                        energy++;
                        break;
                     // Every apple caught scores roundScore, but only the marked one raises it
                     // first. A marked apple followed by an unmarked one scores 10 and 10.
                     case 1:
                        hit = true;
                        if (this.sprites[i].marked) {
                           this.roundScore += 5;
                           energy++;
                        }

                        this.sprites[i] = null;
                        break;
                     case 2:
                        // gates come in pairs; passing either post removes both
                        if (i % 2 == 0) {
                           // A left post (even slot) counts once its x is more than 1 px left of
                           // the cow. A right post counts once its x is more than 22 px right of
                           // the cow. Both slots are cleared either way.
                           if (this.sprites[i].getX() + 1 < cow.getX()) {
                              hit = true;
                              if (this.sprites[i].marked) {
                                 this.roundScore += 5;
                                 energy++;
                              }

                              this.sprites[i] = null;
                              this.sprites[i + 1] = null;
                           }
                        } else if (this.sprites[i].getX() - 22 > cow.getX()) {
                           hit = true;
                           if (this.sprites[i].marked) {
                              this.roundScore += 5;
                              energy++;
                           }

                           this.sprites[i] = null;
                           this.sprites[i - 1] = null;
                        }
                  }

                  // A catch shows the current roundScore at the cow and adds it to score.
                  if (hit) {
                     this.spriteCount--;
                     addFloatingText(cow.getX(), cow.getY(), "" + this.roundScore, (byte)2);
                     addScore(this.roundScore);
                     canCollide = false;
                  }
               }
            }
         }

         // New targets spawn only after every sprite of the wave is gone and RunnerSprite.justLanded
         // has been raised. roundScore restarts at 5 for each wave.
         if (this.spriteCount <= 0 && RunnerSprite.justLanded) {
            // Apples and gates are placed relative to spawnX = offsetX - centerX + 80, while birds
            // use offsetX itself.
            int spawnX = TileMap.offsetX - this.centerX + 80;
            RunnerSprite.justLanded = false;
            this.spriteCount = 0;
            this.roundScore = 5;
            switch (cow.itemRound) {
               case 0: {
                  // nextInt() % 4 lies in -3..3, and multiplying by 10 and taking abs gives 0, 10,
                  // 20 or 30.
                  int pattern = Math.abs(new Random().nextInt() % 4 * 10);

                  for (int i = 0; i < 5; i++) {
                     try {
                        // A target is kept only if its height falls between peakY and height - 70.
                        // Each level step (mod 3) lifts it by 12 px. For example, with peakY
                        // 40, an entry of 30 and level 1, the target lands at y 58.
                        if (cow.peakY + (birdData[(i << 1) + 1 + pattern] - 12 * (cow.level % 3)) < this.height - 70
                           && cow.peakY + (birdData[(i << 1) + 1 + pattern] - 12 * (cow.level % 3)) > cow.peakY) {
                           this.sprites[i] = new Tile(
                              tilesImage, TileMap.offsetX - birdData[(i << 1) + pattern], TileMap.offsetY - (cow.peakY + (birdData[(i << 1) + 1 + pattern] - 12 * (cow.level % 3)))
                           );
                           this.sprites[i].setFrameSequence(anim_bird);
                           this.spriteCount++;
                        }
                     } catch (IOException e) {
                     }
                  }
                  break;
               }
               case 1: {
                  // Six slots, one per apple of the layout.
                  this.sprites = new Tile[6];
                  // appleData holds six (x, y) pairs, 12 ints, per moveSet.
                  int offset = cow.moveSet * 12;

                  for (int i = 0; i < 6; i++) {
                     try {
                        if (cow.peakY + (appleData[(i << 1) + 1 + offset] - 12 * (cow.level % 3)) < this.height - 70
                           && cow.peakY + (appleData[(i << 1) + 1 + offset] - 12 * (cow.level % 3)) > cow.peakY) {
                           this.sprites[i] = new Tile(
                              tilesImage, spawnX - appleData[(i << 1) + offset], TileMap.offsetY - (cow.peakY + (appleData[(i << 1) + 1 + offset] - 12 * (cow.level % 3)))
                           );
                           this.sprites[i].setFrameSequence(anim_fall);
                           this.spriteCount++;
                        }
                     } catch (IOException e) {
                     }
                  }
                  break;
               }
               case 2: {
                  this.sprites = new Tile[10];
                  // gateData holds five triples (left x, right x, shared y), 15 ints, per
                  // moveSet. Each triple fills a pair of slots and counts once in spriteCount.
                  int offset = cow.moveSet * 15;

                  for (int i = 0; i < 5; i++) {
                     try {
                        if (cow.peakY
                              + (gateData[i * 3 + 2 + offset] - 12 * (cow.level % 3)) < this.height - 70
                           && cow.peakY + (gateData[i * 3 + 2 + offset] - 12 * (cow.level % 3)) > cow.peakY) {
                           this.sprites[i << 1] = new Tile(
                              tilesImage, spawnX - gateData[i * 3 + offset], TileMap.offsetY - (cow.peakY + (gateData[i * 3 + 2 + offset] - 12 * (cow.level % 3)))
                           );
                           this.sprites[(i << 1) + 1] = new Tile(
                              tilesImage, spawnX - gateData[i * 3 + 1 + offset], TileMap.offsetY - (cow.peakY + (gateData[i * 3 + 2 + offset] - 12 * (cow.level % 3)))
                           );
                           this.sprites[i << 1].setFrameSequence(anim_fly2);
                           this.sprites[(i << 1) + 1].setFrameSequence(anim_fly2);
                           this.spriteCount++;
                        }
                     } catch (IOException e) {
                     }
                  }
                  break;
               }
               default:
                  break;
            }
         } else if (RunnerSprite.justLanded) {
            RunnerSprite.justLanded = false;
            this.roundScore = 5;
         }
      }

      // Energy below 0 ends the game. Energy and pointIndex are set to 0 and the final result
      // screen, state 9, follows.
      if (energy < 0) {
         energy = 0;
         cow.pointIndex = 0;
         cow.state = 9;
      }
   }

   /**
    * Route rows after row 0 hold (frame, orientation) pairs, so rowPosition moves in steps of 2.
    * Running past the end of a row moves to the next moveRow and awards 10. Running past the last
    * row wraps back to moveRow 1, never 0, because row 0 holds the input directions. The finish
    * bonus depends on pointCount - pointIndex: above 20 gives PERFECT, 50 points and a speed
    * raise; above 10 gives GREAT and 30; above 5 gives GOOD and 20; anything else gives nothing.
    */
   private static void advanceAnimation() {
      if (cow.rowPosition >= cow.currentRoute[cow.moveRow].length) {
         cow.moveRow++;
         cow.rowPosition = 0;
         if (cow.moveRow >= cow.currentRoute.length) {
            cow.moveRow = 1;
            // At the route's end, frame 8 is shown untransformed. sequenceDone stops updateGame
            // from stepping and run from taking route keys.
            cow.setFrame(8);
            cow.setTransform(Sprite.TRANS_NONE);
            cow.sequenceDone = true;
            // For example, pointCount 30 and pointIndex 5 leave 25, which is above 20, so PERFECT.
            if (cow.pointCount - cow.pointIndex > 20) {
               addFloatingText(cow.originX, cow.screenY, "PERFECT", (byte)2);
               addScore(50);
               cow.addSpeed(1);
            } else if (cow.pointCount - cow.pointIndex > 10) {
               addFloatingText(cow.originX, cow.screenY, "GREAT", (byte)2);
               addScore(30);
            } else if (cow.pointCount - cow.pointIndex > 5) {
               addFloatingText(cow.originX, cow.screenY, "GOOD", (byte)2);
               addScore(20);
            }
         } else {
            addScore(10);
         }
      }
   }

   /**
    * Accepts negative points, but the total never drops below 0. The cached text and width are
    * refreshed on each call.
    */
   public static void addScore(int points) {
      score += points;
      if (score < 0) {
         score = 0;
      }

      scoreText = "" + score;
      scoreWidth = mediumFont.stringWidth(scoreText);
   }

   /**
    * Reads the pair at rowPosition, so rowPosition + 1 must still be inside the row. The second value, 0
    * to 7, picks a Sprite transform. Any other value leaves the current transform unchanged.
    */
   private static void applyCowFrame() {
      cow.setFrame(cow.currentRoute[cow.moveRow][cow.rowPosition]);
      switch (cow.currentRoute[cow.moveRow][cow.rowPosition + 1]) {
         case 0:
            cow.setTransform(Sprite.TRANS_NONE);
            return;
         case 1:
            cow.setTransform(Sprite.TRANS_MIRROR_ROT90);
            return;
         case 2:
            cow.setTransform(Sprite.TRANS_ROT90);
            return;
         case 3:
            cow.setTransform(Sprite.TRANS_MIRROR_ROT180);
            return;
         case 4:
            cow.setTransform(Sprite.TRANS_ROT180);
            return;
         case 5:
            cow.setTransform(Sprite.TRANS_MIRROR_ROT270);
            return;
         case 6:
            cow.setTransform(Sprite.TRANS_ROT270);
            return;
         case 7:
            cow.setTransform(Sprite.TRANS_MIRROR);
            return;
         default:
      }
   }

   /**
    * Draws the stored names and scores, two large-font lines per entry, as a centred block. With
    * three names, a 14-px large font and 3-px spacing, the block is 84 + 12 = 96 px. On a 320-px
    * screen it starts at y 127.
    */
   private void drawFamousCows() {
      this.drawBackground();
      this.layers.paint(this.graphics, 0, 0);
      cow.paint2(this.graphics);
      this.tempText = "FAMOUS COWS";
      largeFont.drawString(
         this.graphics,
         this.tempText,
         this.width - largeFont.stringWidth(this.tempText) >> 1,
         0,
         largeFont.stringWidth(this.tempText),
         largeFontHeight,
         8
      );
      String[] names = this.scoreNames;
      int blockHeight = (largeFontHeight * names.length << 1) + ((names.length << 1) - 2) * lineSpacing;
      int top = (this.getHeight() - blockHeight) / 2 + 15;

      // Only three entries are drawn, and each score sits one large line under its name.
      for (int i = 0; i < 3; i++) {
         mediumFont.drawString(
            this.graphics, names[i], (this.width - mediumFont.stringWidth(names[i])) / 2, top + (i * largeFontHeight << 1), mediumFont.stringWidth(names[i]), largeFontHeight, 8
         );
         String value = "" + this.scoreValues[i];
         smallFont.drawString(
            this.graphics, value, (this.width - smallFont.stringWidth(value)) / 2, top + (i * largeFontHeight << 1) + largeFontHeight, smallFont.stringWidth(value), smallFontHeight, 8
         );
      }

      String backHint = "lBACK";
      smallFont.drawString(
         this.graphics, backHint, this.width - smallFont.stringWidth(backHint) >> 1, this.height - smallFontHeight, smallFont.stringWidth(backHint), smallFontHeight, 8
      );
   }

   /**
    * Draws the score line only in state 9; called from any other state, it draws nothing.
    */
   private void drawFinalScore() {
      if (cow.state == 9) {
         this.tempText = "SCORE ";
         this.tempText = this.tempText + " " + score;
         mediumFont.drawString(this.graphics, this.tempText, 10, this.centerX - (largeFontHeight << 1), mediumFont.stringWidth(this.tempText), mediumFontHeight, 8);
      }
   }
}
