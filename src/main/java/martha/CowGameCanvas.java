/*
 * Runs a MIDP game canvas on one thread. Each pass of its loop polls keys, routes them through a
 * state machine kept in cowSprite.state, calls updateGame for movement, collisions and scoring,
 * and calls render to draw the screen of the current state, padding each frame to about 60 ms.
 * Menu choices lead to help screens whose timer hands over to play states, to a name editor that
 * writes the local score table, and to online fetch and submit calls through ScoreSender and
 * ScoreApi. Shared static fields such as cowSprite, score, particles and the fonts let static
 * helpers like addScore, spawnText and advanceSequence work without an instance. The loop
 * dereferences cowSprite, which only relayout creates, so relayout must run before run does.
 */
package martha;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so that start can pass the canvas itself to a new Thread. run then owns all
 * input handling, logic and drawing, while keyPressed and keyReleased only set fields that the
 * loop reads.
 */
public final class CowGameCanvas extends GameCanvas implements Runnable {

   // přihlašovací údaje ke skóre službě (doplnit)
   private static final String SCORE_PASSWORD = "YOUR_PASSWORD";
   /**
    * Both values are handed to ScoreSender, together with channel 15, before every online fetch
    * and every submission.
    */
   private static final int SCORE_GAME_ID = 0;

   /**
    * The five images load in the constructor, and any failed load ends construction through
    * rethrow, so a canvas exists only with all five loaded.
    */
   private final Image marthaImage;
   private final Image font10Image;
   private final Image font12Image;
   private final Image font14Image;
   private final Image logoImage;

   /**
    * Set only by start, and only while it is null. stop clears it without interrupting the thread,
    * which ends once it next reads running as false.
    */
   private Thread gameThread = null;

   /**
    * Holds the game's state machine in its state field and is shared with the static helpers. Only
    * relayout creates it, and each call replaces it with a fresh sprite in menu state 8, so a size
    * change returns any game in progress to the menu.
    */
   private static PlayerSprite cowSprite = null;

   /**
    * Opened under the record store names martha3 and martha4. Slot 0 of nameStore keeps the game
    * counter as text and slot 1 the last entered name, while scoreStore ranks and keeps local
    * scores.
    */
   private HighScoreTable scoreStore;
   private NameRecordStore nameStore;

   private MCMartha midlet;

   /**
    * Created only when sound is switched on in the settings menu, and released and set to null on
    * hide and whenever a help screen gives way to play, so the loop and render test it for null
    * before releasing it.
    */
   public static SoundPlayer soundPlayer;

   private static Sprite cursorSprite = null;
   private static Image tilesImage = null;
   private LayerManager layers;
   private TileMap scenery;

   private int width;
   private int height;
   private int centerX;
   /**
    * Top of the menu list: half the screen height less three large-font lines. Each menu row is
    * placed one large-font height below the previous one.
    */
   private static int menuTop;
   /**
    * HUD row, 26 px above the bottom edge, where drawHud puts both the score and the energy bar;
    * for a 320 px high screen it is 294.
    */
   private int statusY;
   /**
    * Left edge of the energy bar, 44 px in from the right. With a 240 px wide screen the 39 px
    * black frame spans x 195 to 233.
    */
   private int barX;

   /**
    * The score text and its width are cached and refreshed only by addScore and the new-game
    * branch of handleMenu, so drawHud does not measure the string each frame.
    */
   private static String scoreText = "0";
   private static int scoreWidth;
   public static boolean soundOn = false;
   /**
    * Chooses between the gradient sky and a flat fill in drawBackground, and is sent as the second
    * field of the submission dump.
    */
   private boolean backgroundOn;
   /**
    * State to return to when the pause screen is left. It stays 8 except when hideNotify saves a
    * running state or connectAndFetch sets 18. A saved 0 is not positive, so resuming from it goes
    * to the menu instead.
    */
   private int pausedState;
   private String pauseMessage;

   /**
    * Lower bound for speed: skipping a help screen with FIRE and entering state 4 both lift speed
    * to at least this value.
    */
   public static int baseDelay = 41;
   /**
    * Reset to 150 at each new game and raised by one per scoring hit. Dropping below 0 ends the
    * game in updateGame.
    */
   public static int energy = 150;
   /**
    * Frame sequences for item sprites. Each frame appears twice, so it stays up for two nextFrame
    * calls. In the gate round the first live pair shows downFrames and later posts show
    * sideFrames.
    */
   private static final int[] downFrames = {7, 7, 8, 8};
   private static final int[] sideFrames = {5, 5, 6, 6};
   private static final int[] birdFrames = {0, 1};
   private static final int[] appleFrames = {2, 3};

   /**
    * The x of each pair is subtracted from TileMap.offsetX, so -40 places a bird at offsetX + 40.
    * The y is added to peakY, less the level lift, before the placement test in updateGame.
    */
   private static final int[] birdOffsets = {-40, 30, -25, 50, -10, 70, -25, 90, -40, 110, -90, 90, -70, 70, -50,
           50, -30, 30, -10, 10, -90, 90, -70, 90, -50, 60, -30, 30, -10, 30, -10, 20, -25, 40, -40, 60, -25, 80,
           -10, 100};
   private static final int[] appleOffsets = {
           0, 0, 20, 20, 40, 40, 60, 60, 80, 80, 100, 100,
           20, 70, 30, 50, 40, 30, 100, 30, 110, 50, 120, 70,
           10, 90, 30, 90, 50, 60, 70, 60, 90, 30, 110, 30,
           120, 80, 100, 60, 80, 40, 60, 40, 40, 60, 20, 80,
           20, 80, 40, 80, 60, 80, 80, 40, 100, 40, 120, 40,
           0, 0, 20, 20, 40, 40, 60, 60, 80, 80, 100, 100,
           20, 70, 30, 50, 40, 30, 100, 30, 110, 50, 120, 70,
           10, 90, 30, 90, 50, 60, 70, 60, 90, 30, 110, 30,
           120, 80, 100, 60, 80, 40, 60, 40, 40, 60, 20, 80,
           20, 80, 40, 80, 60, 80, 80, 40, 100, 40, 120, 40,
           20, 80, 40, 80, 60, 80, 80, 40, 100, 40, 120, 40};
   /**
    * In every triple the right x is the left x plus 34, as in 50, 84, so each gate is two posts 34
    * px apart at a shared height.
    */
   private static final int[] gateOffsets = {
           50, 84, 100, 80, 114, 80, 50, 84, 60, 80, 114, 40, 50, 84, 20,
           120, 154, 0, 100, 134, 20, 80, 114, 40, 60, 94, 60, 40, 74, 80,
           130, 164, 70, 100, 134, 40, 70, 104, 10, 50, 84, 40, 30, 64, 70,
           130, 164, 70, 100, 134, 40, 70, 104, 10, 50, 84, 40, 30, 64, 70,
           110, 144, 60, 80, 114, 30, 30, 64, 30, 60, 94, 60, 90, 124, 90,
           120, 154, 0, 100, 134, 20, 80, 114, 40, 60, 94, 60, 40, 74, 80,
           30, 64, 70, 50, 84, 40, 70, 104, 10, 100, 134, 40, 130, 164, 70,
           10, 44, 80, 30, 64, 60, 50, 84, 40, 70, 104, 20, 90, 124, 0,
           50, 84, 120, 80, 114, 90, 50, 84, 60, 80, 114, 30, 50, 84, 0,
           110, 144, 60, 80, 114, 30, 30, 64, 30, 60, 94, 60, 90, 124, 90,
           30, 64, 70, 50, 84, 40, 70, 104, 10, 100, 134, 40, 130, 164, 70,
           10, 44, 80, 30, 64, 60, 50, 84, 40, 70, 104, 20, 90, 124, 0};

   /**
    * Rows drawn on the current menu page, recounted in render state 8. handleMenu bounds DOWN by
    * the count from the previous frame.
    */
   private int rowCount;
   /**
    * Points for the next hit or completed tap row. Enabled apples and gates and completed tap rows
    * add 5 before scoring, so a chain starting at 5 scores 10, 15, 20. Birds score the current
    * value without raising it. It returns to 5 on landing, when a new set is laid out and when a
    * help screen is skipped.
    */
   private int bonus;
   private static int score = 0;

   /**
    * Ten parallel slots: particles[i] moves a floating text and particleTexts[i] holds what it
    * shows. spawnText fills the first null slot and drops the text when all ten are busy.
    */
   private static String[] particleTexts = new String[10];
   private static FrameConfig[] particles = new FrameConfig[10];

   /**
    * Labels pair with menuIds by index. Entries 5 and 6 are overwritten in place when sound or
    * background is toggled.
    */
   private static String menuLabels[] = {"JUMP", "SETTINGS", "HIGHSCORE", "ABOUT", "EXIT", "SOUND ON",
           "BACKGROUND ON", "YOURS", "WORLD"};
   /**
    * Top-level entries have ids 1 to 5. Entries of the submenu under top-level id n use 10n + 1 to
    * 10n + 8, so SETTINGS (2) opens 21 and 22 and HIGHSCORE (3) opens 31 and 32. The highlighted
    * entry is the one whose id equals menuIndex + 1.
    */
   private static int menuIds[] = {1, 2, 3, 4, 5, 21, 22, 31, 32};
   private static int menuIndex;
   /**
    * First id of the visible page: 1 for the top level and 10n for submenu n. Ids from pageStart
    * up to pageStart + 8 are drawn.
    */
   private int pageStart;

   static BitmapFont smallFont = null;
   static BitmapFont largeFont = null;
   private static BitmapFont mediumFont = null;

   private Graphics graphics;
   private String text;

   /**
    * Cycle order for the name editor and glyph order for the large and medium fonts, 40
    * characters. '_' stands for a blank: it is drawn as a space and turned into one before saving.
    */
   private static final char[] charSet = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'A', 'B', 'C', 'D',
           'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y',
           'Z', '!', '?', '+', '_'};
   /**
    * Value that timer restarts from on each new game and on each switch from help to play. Help
    * screens stay up while timer is above 0.
    */
   private static int resetValue = 80;
   private static int[] gradient;
   private int timer;
   private boolean running;
   private int textWidth;
   private String rankName;
   private String rankScore;
   private String playerName;
   private int maxNameLength;
   private String[] menuItems;
   private int[] menuWidths;
   private static final String[] birdHelp = {"PRESS", "lr", "TO CATCH", "THE BIRDS"};
   private static final String[] appleHelp = {"PRESS", "lr", "TO PICK UP", "THE APPLES"};
   private int cursorPos;
   private static final String[] gateHelp = {"PRESS", "lr", "TO PASS", "THE GATES"};
   private static final String[] runHelp = {"PRESS", "l", "AS FAST AS", "YOU CAN!"};
   private static final String[] leafHelp = {"PRESS", "lr", "TO CATCH", "THE LEAVES!"};
   private static final String[] timeHelp = {"PRESS", "lrudc", "IN TIME!"};
   /**
    * Set by a LEFT tap in state 17 and cleared by any key release, so holding the key counts as a
    * single tap.
    */
   private boolean keyLock;
   private int optionCount;
   private int gameAction;
   private int keyStates;
   /**
    * Extra frames the tap round still plays after a tap. updateGame applies one pair and
    * decrements it each frame until it reaches 0.
    */
   private byte pendingHits = 0;
   private static int largeFontHeight;
   private static int mediumFontHeight;
   private static int smallFontHeight;
   private static int lineGap;
   private int inputDelay;
   /**
    * Number of games started. It is kept as text in slot 0 of nameStore, raised by one at each new
    * game and sent as the last field of the dump.
    */
   private int gameCount;
   private StringBuffer nameBuffer;
   private int[] famousScores;
   private String[] famousNames;
   /**
    * Items of the current set. In the gate round slot 2i holds the left post and slot 2i + 1 the
    * right post of gate i.
    */
   private ActorSprite[] items;
   /**
    * Count of live items, one per bird, apple or gate pair. A new set is laid out only after it
    * falls to 0 or below and the cow has just landed.
    */
   private int activeCount;
   /**
    * Non-null once any online call has run. The next call first closes the previous connections
    * before it creates a new sender.
    */
   private ScoreSender connection;
   /**
    * Start and end times of a frame from System.currentTimeMillis. Their difference sets how long
    * run sleeps.
    */
   private long frameStart;
   private long frameEnd;
   private long frameDelta;

   public CowGameCanvas(MCMartha parentMidlet) {
       // Passing false keeps key events flowing to keyPressed and keyReleased, which run merges
       // with the polled key states.
       super(false);
       try {
           this.backgroundOn = true;
           items = new ActorSprite[10];
           activeCount = 0;
           pausedState = 8;
           pauseMessage = "";
           nameBuffer = new StringBuffer("AAA");
           playerName = "";
           cursorPos = 0;
           maxNameLength = 8;
           timer = resetValue;

           inputDelay = 0;
           keyLock = false;

           layers = new LayerManager();
           scenery = null;

           scoreStore = new HighScoreTable("martha3");
           nameStore = new NameRecordStore("martha4");

           keyStates = -1;
           gameAction = -1;

           midlet = null;
           pageStart = 1;
           rowCount = 0;
           running = false;

           marthaImage = Image.createImage("/martha.png");
           font10Image = Image.createImage("/font_10.png");
           font12Image = Image.createImage("/font_12.png");
           font14Image = Image.createImage("/font_14.png");
           logoImage = Image.createImage("/logo.png");

           midlet = parentMidlet;

           // One advance width per charSet entry, 40 values in the same order.
           int[] largeWidths = {6, 6, 7, 8, 7, 7, 8, 8, 8, 8, 9, 9, 8, 11, 8, 8, 10, 11, 5, 6, 10, 7, 11, 9, 10, 9,
                   10, 10, 8, 9, 10, 10, 14, 10, 9, 9, 6, 7, 8, 20};
           largeFont = new BitmapFont(font14Image, charSet, largeWidths, 3);
           largeFontHeight = largeFont.getHeight();
           int[] mediumWidths = {5, 6, 6, 7, 6, 6, 6, 7, 7, 8, 7, 8, 7, 10, 7, 7, 8, 9, 5, 5, 9, 6, 11, 9, 9, 8, 9,
                   8, 7, 7, 9, 8, 12, 9, 9, 8, 5, 6, 7, 17};
           mediumFont = new BitmapFont(font12Image, charSet, mediumWidths, 3);
           mediumFontHeight = mediumFont.getHeight();
           // 44 widths: the 39 charSet characters before '_' followed by the five extra glyphs, in
           // smallChars order. Lowercase letters in labels such as "lBACK" and "lNO  YESr" draw
           // those glyphs.
           int[] smallWidths = {4, 5, 5, 6, 5, 5, 5, 6, 6, 6, 6, 7, 6, 9, 6, 5, 7, 8, 4, 5, 7, 5, 9, 8, 8, 7, 8, 7,
                   6, 6, 8, 6, 10, 7, 6, 6, 4, 5, 6, 12, 12, 12, 12, 13};
           // malé písmo obsahuje navíc symboly kláves
           char[] smallChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'A', 'B', 'C', 'D', 'E', 'F', 'G',
                   'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '!',
                   '?', '+', 'r', 'd', 'l', 'u', 'c'};
           smallFont = new BitmapFont(font10Image, smallChars, smallWidths, 3);
           smallFontHeight = smallFont.getHeight();

           tilesImage = Image.createImage("/tiles.png");
           // Extra vertical gap of a third of the small font height, added to every menu row and
           // used between entries in drawFamous.
           lineGap = smallFontHeight / 3;
           width = getWidth();
           height = getHeight();

           // The tile map builds its layers once here. Both are appended to layers, which render
           // paints at 0, 0 in every scenic state.
           scenery = new TileMap(getWidth(), getHeight());
           scenery.buildLayers();
           layers.append(TileMap.getBackgroundLayer());
           layers.append(TileMap.getTreeLayer());

           // barevný přechod oblohy (r, g, b na řádek)
           gradient = new int[364];
           int red = 200;
           int green = 200;
           int blue = 255;
           // Fills rows 100 down to 1 with (r, g, b), and row 0 stays black. Row 100 is (200, 200,
           // 255), and each lower row drops red and green by 3 and blue by 1, so row 99 is (197,
           // 197, 254) and row 48 is (44, 44, 203). Red and green reach 2 at row 34 and are 0 from
           // row 33 down.
           for (int i = 100; i > 0; i--) {
               gradient[i * 3] = red;
               gradient[i * 3 + 1] = green;
               gradient[i * 3 + 2] = blue;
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

           menuIndex = 0;
           // Set before relayout runs. relayout recomputes the same value for the current size.
           menuTop = height >> 1;
           menuTop -= largeFontHeight * 3;

           cursorSprite = new Sprite(TileMap.backgroundImage, 32, 32);
           cursorSprite.setFrame(7);

           // Each store is opened and, when a record store was obtained, closed again, which
           // checks that it can be opened at start. Either failure aborts construction with the
           // cause in the message.
           try {
               scoreStore.open();
               if (scoreStore.getStore() != null) {
                   scoreStore.close();
               }
           } catch (Exception e) {
               throw new Exception("Error loading Scores" + e);
           }

           try {
               nameStore.open();
               if (nameStore.getStore() != null) {
                   nameStore.close();
               }
           } catch (Exception e) {
               throw new Exception("Error loading Scores" + e);
           }

           try {
               // A missing or non-numeric counter, as on a first run, starts the count at 0.
               gameCount = Integer.parseInt(nameStore.getNames()[0]);
           } catch (Exception e) {
               gameCount = 0;
           }

           // The editor starts from the last saved name instead of AAA.
           nameBuffer = new StringBuffer(nameStore.getNames()[1]);

           // Read once here. drawFamous shows the first three entries, and submitScore falls back
           // to famousNames[0].
           famousScores = scoreStore.getScores();
           famousNames = scoreStore.getNames();
       } catch (Throwable t) {
           // The throw statement lets the compiler see the constructor end here, so the final
           // image fields are definitely assigned on every normal path.
           throw rethrow(t);
       }
   }

   protected final void keyPressed(int keyCode) {
       // Latches at most one game action for the loop. It is reset first, so a key with no game
       // action, or one where getGameAction throws, leaves -1. The loop merges and clears it each
       // frame, so a press shorter than a frame still counts once.
       gameAction = -1;
       try {
           gameAction = getGameAction(keyCode);
       } catch (Exception e) {
       }
   }

   protected final void keyReleased(int keyCode) {
       // Any key release unlocks the next tap in state 17.
       keyLock = false;
   }

   public final void sizeChanged(int w, int h) {
       width = w;
       height = h;
       // Stores the new size before relayout, so centring, the HUD positions and the new cowSprite
       // use it.
       relayout();
   }

   public final void relayout() {
       // Keeps the sound label in step with soundOn, since relayout can run after the flag has
       // changed.
       if (soundOn) {
           menuLabels[5] = "SOUND ON";
       } else {
           menuLabels[5] = "SOUND OFF";
       }
       try {
           graphics = getGraphics();
           centerX = width >> 1;

           if (scenery != null) {
               scenery.bgWidth = width;
               scenery.bgHeight = height;
               // Centres the map: with a 240 px wide screen offsetX is -(230 - 120) = -110.
               // offsetY shifts the tree layer up so its bottom meets the screen bottom; a 400 px
               // layer on a 320 px screen gives -80.
               TileMap.offsetX = -(230 - width / 2);
               TileMap.offsetY = -(TileMap.treeLayer.getHeight() - height);

               TileMap.scroll(0, 0);
           }

           menuTop = height / 2;
           menuTop -= largeFontHeight * 3;
           statusY = height - 26;
           barX = width - 44;
       } catch (Exception e) {
           e.printStackTrace();
       }

      try {
          if (marthaImage == null) return;
          // The sprite is rebuilt at the horizontal centre for the current size, set to menu state
          // and positioned from its computed screen coordinates. A failed load leaves the previous
          // sprite in place.
          cowSprite = new PlayerSprite(marthaImage, width / 2, width, height);
          cowSprite.state = 8; // nastavit menu stav
          cowSprite.update();
          cowSprite.setPosition(cowSprite.screenX, cowSprite.screenY);
      } catch (IOException e) {
          // ignorovat
      }
      
   }
    
    public static void playSound(String soundFile, byte duration, byte volume) {
        // Does nothing while soundOn is false. Otherwise it loads the file, spins until the player
        // reports ready and starts playback, and any exception is dropped.
        if (soundOn) {
            try {
                soundPlayer.load(soundFile, (byte) 0);
                while(!soundPlayer.isReady()) {
                    
                }
                
                soundPlayer.play(-1);
            } catch (Exception e) {
            }
        }

    }

    /**
     * A thread is created only when none exists; stop clears the reference, so a later start makes
     * a new one. The layers that stop dropped are put together again from TileMap's.
     */
    public final void start() {
        // running becomes true before the thread starts, so run enters its loop at once.
        running = true;
        if (layers == null) {
            layers = new LayerManager();
            scenery = new TileMap(getWidth(), getHeight());
            layers.append(TileMap.getBackgroundLayer());
            layers.append(TileMap.getTreeLayer());
        }
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public final void stop() {
        // Clears running so that run leaves its loop after the current frame, and drops the layers
        // and map so that start rebuilds them.
        layers = null;
        scenery = null;
        running = false;
        gameThread = null;
    }

    protected final void hideNotify() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }

        // Releases sound, then pauses only once: a sprite already in state 15 keeps the saved
        // state. The running state goes into pausedState so that leaving the pause resumes it, and
        // frame 16 shows under the PAUSE message.
        if (cowSprite != null && cowSprite.state != 15) {
            pausedState = cowSprite.state;
            pauseMessage = "PAUSE";
            cowSprite.state = 15;
            cowSprite.setFrame(16);
        }
    }

    /**
     * Becoming visible again does not resume play. The player leaves the pause screen with LEFT or
     * FIRE.
     */
    protected final void showNotify() {
        // nic
    }

    public final void run() {
        // Takes the off-screen graphics and the current size once before looping. sizeChanged and
        // relayout update them later.
        graphics = getGraphics();
        width = getWidth();
        height = getHeight();

        while (running) {
            // While the canvas is hidden, the loop skips input, logic and drawing for that pass.
            if (!isShown()) {
                continue;
            }

            //programová smyčka
            try {
                Thread.sleep(1L);
                frameStart = System.currentTimeMillis();
                keyStates = getKeyStates();
                // The game action caught by keyPressed is merged into the key-state bits, so a
                // press counts even when the polled state does not show it.
                switch (gameAction) {
                    case UP:
                        keyStates |= GameCanvas.UP_PRESSED;
                        break;

                    case LEFT:
                        keyStates |= GameCanvas.LEFT_PRESSED;
                        break;

                    case RIGHT:
                        keyStates |= GameCanvas.RIGHT_PRESSED;
                        break;

                    case DOWN:
                        keyStates |= GameCanvas.DOWN_PRESSED;
                        break;

                    case FIRE:
                        keyStates |= GameCanvas.FIRE_PRESSED;
                        break;
                }
                gameAction = -1;

                // STAVová LOGIKA 
                if (cowSprite.state == 4 || cowSprite.state == 2 || cowSprite.state == 17) {
                    if (!cowSprite.sequenceDone && inputDelay == 0) {

                        // In state 4, row 0 of currentMoves lists the expected keys, one code
                        // each: 3 LEFT, 4 RIGHT, 1 UP, 2 DOWN, 0 FIRE. Only one direction is
                        // handled per frame, tested in that order. Any of them, right or wrong,
                        // blocks input for 3 frames.
                        if (cowSprite.state == 4) {
                            if (cowSprite.keyIndex < cowSprite.currentMoves[0].length) {

                                if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                                    if (cowSprite.currentMoves[0][cowSprite.keyIndex] == 3) {
                                        advanceCow();
                                    } else if (cowSprite.nextKey == 3 && cowSprite.stepsSinceKey > 0) {
                                        cowSprite.extraStep = true;
                                    }
                                    inputDelay = 3;
                                } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                                    if (cowSprite.currentMoves[0][cowSprite.keyIndex] == 4) {
                                        advanceCow();
                                    } else if (cowSprite.nextKey == 4 && cowSprite.stepsSinceKey > 0) {
                                        cowSprite.extraStep = true;
                                    }
                                    inputDelay = 3;
                                } else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                                    if (cowSprite.currentMoves[0][cowSprite.keyIndex] == 1) {
                                        advanceCow();
                                    } else if (cowSprite.nextKey == 1 && cowSprite.stepsSinceKey > 0) {
                                        cowSprite.extraStep = true;
                                    }
                                    inputDelay = 3;
                                } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                                    if (cowSprite.currentMoves[0][cowSprite.keyIndex] == 2) {
                                        advanceCow();
                                    } else if (cowSprite.nextKey == 2 && cowSprite.stepsSinceKey > 0) {
                                        cowSprite.extraStep = true;
                                    }
                                    inputDelay = 3;
                                } else if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                                    if (cowSprite.currentMoves[0][cowSprite.keyIndex] == 0) {
                                        advanceCow();
                                    } else if (cowSprite.nextKey == 0 && cowSprite.stepsSinceKey > 0) {
                                        cowSprite.extraStep = true;
                                    }
                                    inputDelay = 3;
                                }
                            }

                        } else if (cowSprite.state == 17) {
                            // In the tap round each fresh LEFT press moves two values along the
                            // row and applies the frame, and pendingHits then plays three more
                            // pairs over the next frames, so one tap advances the row by 8 values.
                            // Wrapping the row adds 5 to bonus and scores it; with a 16-value row,
                            // every second tap wraps.
                            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                                if (!keyLock) {
                                    cowSprite.rowPosition += 2;
                                    if (cowSprite.rowPosition >= cowSprite.currentMoves[cowSprite.moveRow].length) {
                                        bonus += 5;
                                        cowSprite.rowPosition = 0;
                                        spawnText(cowSprite.worldX, cowSprite.screenY, "" + bonus, (byte) 2);
                                        addScore(bonus);
                                    }
                                    applyFrame();
                                    pendingHits = 3; // počet okamžitých hitů při držení tlačítka
                                    keyLock = true;
                                }
                            }

                        } else if (cowSprite.state == 2) {
                            // In the item round LEFT and RIGHT shift cameraX by 4 px per frame
                            // while held, with no input delay, and scrollIntoView follows each
                            // shift.
                            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                                if (cowSprite != null && inputDelay == 0) {
                                    cowSprite.cameraX += 4;
                                    cowSprite.scrollIntoView();
                                }
                            } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                                if (cowSprite != null && inputDelay == 0) {
                                    cowSprite.cameraX -= 4;
                                    cowSprite.scrollIntoView();
                                }
                            } else if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                                if (inputDelay == 0 && cowSprite != null && cowSprite.state == 0) {
                                    cowSprite.state = 10;
                                }
                                inputDelay = 5;
                            }
                        }
                    }

                } else if (cowSprite.state == 16 || cowSprite.state == 7 || cowSprite.state == 10) {
                    // Help screens keep cameraOffset in step with the map each frame. FIRE skips
                    // the wait: it stops the music, sets timer to 0 so render leaves the help in
                    // this frame when pointIndex is below 3, clears the item count, resets bonus
                    // to 5, and saves speed before lifting it to at least baseDelay.
                    cowSprite.cameraOffset = TileMap.offsetX - (cowSprite.worldX - cowSprite.cameraX);
                    if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                        if (soundPlayer != null) {
                            soundPlayer.release();
                            soundPlayer = null;
                        }
                        timer = 0;
                        activeCount = 0;
                        bonus = 5;
                        cowSprite.savedSpeed = cowSprite.speed;
                        if (cowSprite.speed < baseDelay) {
                            cowSprite.speed = baseDelay;
                        }
                    }
                } else {
                    if (inputDelay == 0 && cowSprite.state == 12) { // dialog odeslání skóre
                        // In the submit dialog both answers first store the edited name in slot 1
                        // of nameStore. LEFT then returns to the menu.
                        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                            try {
                                nameStore.setName(1, nameBuffer.toString());
                            } catch (Exception e) {
                            }
                            inputDelay = 5;
                            cowSprite.state = 8;
                        }
                        // RIGHT submits. submitScore always ends in pause state 15 with a result
                        // message, and pausedState 8 sends the player from there to the top menu.
                        if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                            try {
                                nameStore.setName(1, nameBuffer.toString());
                            } catch (Exception e) {
                            }
                            inputDelay = 5;
                            submitScore();

                            menuIndex = 0;
                            pausedState = 8;

                        }
                    } else if (inputDelay == 0 && cowSprite.state == 11) { // editor jména
                        editName();
                    } else if (inputDelay == 0 && (cowSprite.state == 14 || cowSprite.state == 13 || cowSprite.state == 18)) { // informační obrazovky
                        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0 || (keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                            cowSprite.state = 8;
                            inputDelay = 5;
                        }

                    } else if (inputDelay == 0 && cowSprite.state == 9) { // konec hry

                        // LEFT checks the final score against the local table. A rank of 0 or more
                        // opens the name editor, and a negative rank or an exception goes to the
                        // menu.
                        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                            try {
                                int rank = scoreStore.rankOf(score);
                                if (rank >= 0) {
                                    cowSprite.state = 11;
                                } else {
                                    cowSprite.state = 8;
                                }
                            } catch (Exception e) {
                                cowSprite.state = 8;
                                e.printStackTrace();
                            }
                            inputDelay = 5;
                        }
                    } else if (inputDelay == 0 && cowSprite.state == 15) { // pauza
                        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0 || (keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                            inputDelay = 5;
                            // Returns to the saved state; after a failed online fetch that is 18,
                            // the online list screen. pausedState is then reset to 8 for the next
                            // pause.
                            if (pausedState > 0) {
                                cowSprite.state = pausedState;
                            } else {
                                cowSprite.state = 8;
                            }
                            pausedState = 8;
                        }
                    } else if (inputDelay == 0) {
                        // Every other state, menu state 8 included, goes through handleMenu.
                        handleMenu();
                    }
                }

                // update herní logiky 
                updateGame();
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                }

                // vykreslení snímku
                render();
                Thread.sleep(1L);

                // časování FPS 
                frameEnd = System.currentTimeMillis();
                // Pads each frame to 60 ms, so a frame whose work took 20 ms sleeps 40 ms more. A
                // frame that ran 60 ms or longer still sleeps 5 ms. Any exception in a frame is
                // swallowed, and the loop goes on.
                frameDelta = frameEnd - frameStart;

                synchronized (this) {
                    if (frameDelta < 60L) {
                        Thread.sleep(60L - frameDelta);
                    } else {
                        Thread.sleep(5L);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Steps forward through charSet and wraps from '_' to '1'. A character outside the set becomes
     * '_'.
     */
    private static char nextChar(char ch) {
        for (int i = 0; i < charSet.length; i++) {
            if (charSet[i] == ch) {
                if (i < charSet.length - 1) {
                    return charSet[i + 1];
                }
                return charSet[0];
            }
        }
        return '_';
    }

    /**
     * Steps back through charSet and wraps from '1' to '_'. A character outside the set becomes
     * '_'.
     */
    private static char prevChar(char ch) {
        for (int i = 0; i < charSet.length; i++) {
            if (charSet[i] == ch) {
                if (i > 0) {
                    return charSet[i - 1];
                }
                return charSet[charSet.length - 1];
            }
        }
        return '_';
    }

    /**
     * Runs on a correct key in state 4. It applies the current pair, resets stepsSinceKey so that
     * updateGame may play up to stepsPerKey more steps on its own, and moves keyIndex to the next
     * expected key. It then advances two values, letting advanceSequence roll to the next row or
     * finish, and buildMoveString refreshes the prompt drawn under the cow.
     */
    private void advanceCow() {
        applyFrame();
        cowSprite.stepsSinceKey = 0;
        cowSprite.keyIndex++;
        cowSprite.rowPosition += 2;
        advanceSequence();
        cowSprite.buildMoveString();
    }

    private final void editName() {
        // Each key is tested on its own, so several can act in the same frame. LEFT stops at
        // position 0.
        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            inputDelay = 5;
            if (cursorPos > 0) {
                cursorPos--;
            }
        }
        // RIGHT past the last character appends a blank '_' while cursorPos is below
        // maxNameLength. Starting from "AAA" at position 2, the buffer grows to "AAA_" with the
        // cursor on 3, and it can reach maxNameLength + 1 characters, so 9.
        if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            inputDelay = 5;
            if (cursorPos < nameBuffer.length() - 1) {
                cursorPos++;
            } else if (cursorPos < maxNameLength) {
                nameBuffer.append("_");
                cursorPos++;
            }
        }
        // UP and DOWN cycle the character under the cursor through charSet: UP turns 'Z' into '!',
        // and DOWN turns '1' into '_'.
        if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
            inputDelay = 3;
            char nextChar = nextChar(nameBuffer.charAt(cursorPos));
            nameBuffer.setCharAt(cursorPos, nextChar);
        }
        if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            inputDelay = 3;
            char prevChar = prevChar(nameBuffer.charAt(cursorPos));
            nameBuffer.setCharAt(cursorPos, prevChar);
        }
        // FIRE saves the score under the trimmed name, keeps that name for an online submission
        // and opens the submit dialog even when saving throws.
        if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
            inputDelay = 5;
            try {
                String sub = nameBuffer.toString();
                // '_' marks a blank, so "AB_C__" is saved into the local table as "AB C", and
                // playerName keeps it so for a later online submission.
                sub = sub.replace('_', ' ').trim();
                scoreStore.addScore(score, sub);
                playerName = sub;
            } catch (Exception e) {
                e.printStackTrace();
            }
            cowSprite.state = 12;
        }
    }

    private final void handleMenu() {

        // UP moves while the entry above is still on this page. At the top level menuIndex 1 may
        // also go to 0, which the pageStart test alone would refuse.
        if ((keyStates & GameCanvas.UP_PRESSED) != 0 && (menuIndex - 1 >= pageStart || menuIndex == 1)) {
            inputDelay = 3;
            menuIndex--;
        } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0 && ((menuIndex + 1) < (pageStart + rowCount) && pageStart != 1 || pageStart == 1 && (menuIndex + 1) < rowCount)) {
            inputDelay = 3; 
            menuIndex++;
        } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0 || (keyStates & GameCanvas.FIRE_PRESSED) != 0) {
            inputDelay = 5;
            // A selection opens a submenu when some id lies strictly between 10(menuIndex + 1) and
            // that value plus 9. SETTINGS at menuIndex 1 finds 21, so pageStart and menuIndex
            // become 20 and id 21 is highlighted. JUMP at 0 finds nothing between 10 and 19 and
            // falls through to the switch as case 1.
            boolean titleMenu = false;
            for (int i = 0; i < menuIds.length; i++) {
                if (menuIds[i] > 10 * (menuIndex + 1) && menuIds[i] < 10 * (menuIndex + 1) + 9) { 
                    pageStart = (menuIndex + 1) * 10;
                    menuIndex = pageStart;
                    titleMenu = true;
                    break;
                }
            }

            if (titleMenu == false) { 
                // Cases are menu ids, menuIndex + 1. Ids that open a submenu never reach this
                // switch.
                switch (menuIndex + 1) {
                    case 1: // nová hra
                    {
                        System.gc();
                        try {
                            // The counter is stored before play starts. A storage error is
                            // printed, and the game still starts.
                            gameCount++;
                            nameStore.setName(0, "" + gameCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A new game opens with the time help screen (state 10) and resets energy,
                        // timer, the score and its cached text, the map offset as in relayout, and
                        // every floating text.
                        cowSprite.state = 10;
                        energy = 150;
                        timer = resetValue;
                        score = 0;
                        scoreText = "0";
                        scoreWidth = mediumFont.stringWidth(scoreText);
    
                        cowSprite.blinkFrames = null;
                        cowSprite.stepTimer = 0;
                        cowSprite.extraStep = false;
                        cowSprite.cameraX = 0;
                        TileMap.offsetX = -(230 - width / 2);
                        TileMap.setOffset(TileMap.offsetX, TileMap.offsetY);
                        for (int i = 0; i < particles.length; i++) {
                            particles[i] = null;
                        }
                        
                        cowSprite.rowPosition = 0;
                        cowSprite.moveRow = 1;
                        // moveSet and setGroup start at -1, and leaving the first help screen
                        // raises setGroup to 0. sequenceDone keeps updateGame from stepping while
                        // the help shows.
                        cowSprite.moveSet = -1;
                        cowSprite.sequenceDone = true;   // sprite už "už přistál"
                        cowSprite.speed = PlayerSprite.startSpeed;
                        cowSprite.savedSpeed = PlayerSprite.startSpeed;
                        cowSprite.setGroup = -1;
                        cowSprite.level = 0;
                        cowSprite.itemRound = 0;
                        
                        cowSprite.reset();

                        // After reset the sprite's frame is taken from the first value of the
                        // current pair.
                        cowSprite.setFrame(cowSprite.currentMoves[cowSprite.moveRow][cowSprite.rowPosition]);
                        return;
                    }
                    case 2:
                        
                        return;

                    case 4:
                        cowSprite.state = 14;
                        inputDelay = 5;
                        return;
                    case 5:
                    
                        // Ends the loop after this frame and asks the MIDlet to free its
                        // resources.
                        running = false;
                        midlet.releaseResources();
                        return;

                    case 12:
                        
                        cowSprite.state = 0;
                        System.gc();
                        timer = resetValue;

                        return;
                    case 21: // Zapnout/vypnout zvuk
                        // Turning sound on needs a new SoundPlayer before playSound, which uses
                        // the static field directly. Turning it off releases the player.
                        soundOn = !soundOn;
                        if (soundOn) {
                            menuLabels[5] = "SOUND ON";

                            soundPlayer = new SoundPlayer();
                            playSound("/martha.mid", (byte) 0, (byte) -1);
                        } else {
                            menuLabels[5] = "SOUND OFF";
                            if (soundPlayer != null) {
                                soundPlayer.release();
                                soundPlayer = null;
                            }
                        }

                        break;

                    case 22: // pozadi
                        backgroundOn = !backgroundOn;
                        if (backgroundOn) {
                            menuLabels[6] = "BACKGROUND ON";
                        } else {
                            menuLabels[6] = "BACKGROUND OFF";
                        }

                        break;

                    case 31: // famous
                        cowSprite.state = 13;
                        inputDelay = 5;
                        break;

                    case 32:

                        inputDelay = 5;
                        // The fetch runs on the game thread, so the loop and drawing wait until it
                        // ends.
                        connectAndFetch();
                        break;
                }
            }
        } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            // LEFT goes up one level. From page 20, 20 / 10 = 2 is below 10, so the top level
            // returns with the first entry highlighted, while a page of 210 would give 21 - 1 =
            // 20. At the top level 1 / 10 = 0 also resets to page 1 and entry 0.
            inputDelay = 5;
            pageStart /= 10;
           
            if (pageStart < 10) {

                pageStart = 1;
                menuIndex = 0;
            } else { 
                pageStart--;
                menuIndex = pageStart;
            }
        }
        return;
 
    }

    private void connectAndFetch() {
        // Set before connecting so that, if the fetch fails into the pause screen, leaving the
        // pause shows the online list.
        pausedState = 18;
        try {
            // Any earlier session is closed and stopped before a new sender is made and configured
            // through the static setters.
            if (connection != null) {
                ScoreSender.closeConnections();
                ScoreSender.stop();
            }

            connection = new ScoreSender();
            ScoreSender.setChannelId(15);
            ScoreSender.setPassword(SCORE_PASSWORD);
            ScoreSender.setGameId(SCORE_GAME_ID);
            new ScoreApi(connection);
            ScoreApi.resetView(0);
            ScoreApi.fetchScores(0, 5);
            // Polls every 5 ms until status becomes 1 or 3 or result leaves 0. An interrupt
            // records the failure, but the wait continues. Afterwards a positive result means
            // failure; otherwise the online list (state 18) is shown with the five entries
            // requested.
            while (ScoreSender.status != 1 && ScoreSender.status != 3 && ScoreSender.result == 0) {
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    pauseMessage = "CONNECT FAILED!";
                    cowSprite.state = 15;
                }
            }
            if (ScoreSender.result > 0) {
                pauseMessage = "CONNECT FAILED!";
                cowSprite.state = 15;
            } else {
                cowSprite.state = 18;
            }
            ScoreSender.closeConnections();
            ScoreSender.stop();
        } catch (SecurityException e) {
            pauseMessage = "CONNECT FAILED!";
            cowSprite.state = 15;

        } catch (Exception e) {
            pauseMessage = "CONNECT FAILED!";
            cowSprite.state = 15;
        }
    }

    /**
     * Configures a new ScoreSender as connectAndFetch does, attaches a dump of settings and game
     * count, submits name and score, and waits for the answer. Every path ends in pause state 15,
     * with SCORE ONLINE on success and SENDING FAILED! otherwise.
     */
    private final void submitScore() {

        try {
            if (connection != null) {
                ScoreSender.closeConnections();
                ScoreSender.stop();
            }

            connection = new ScoreSender();
            ScoreSender.setChannelId(15);
            ScoreSender.setPassword(SCORE_PASSWORD);
            ScoreSender.setGameId(SCORE_GAME_ID);

            String dump = "";

            // The dump is three space-separated fields: sound, background and games started. Sound
            // on, background off and 7 games give "1 0 7".
            if (soundOn) {
                dump += "1 ";
            } else {
                dump += "0 ";
            }

            if (backgroundOn) {
                dump += "1 ";
            } else {
                dump += "0 ";
            }
            dump += gameCount;

            ScoreSender.setDump(dump);

            new ScoreApi(connection);
            // With no name entered in this session, the first name of the local table is submitted
            // instead.
            if (playerName.equals("")) {
                playerName = famousNames[0];
            }
            String comment = "" + score;
    
            ScoreApi.submitScore(playerName, score, comment);
            while (ScoreSender.status != 1 && ScoreSender.status != 3 && ScoreSender.result == 0) {
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    pauseMessage = "SENDING FAILED!";
                    cowSprite.state = 15;
                }
            }
            // The same wait as in connectAndFetch comes before this test, and a positive result
            // means the submission failed.
            if (ScoreSender.result > 0) {
                pauseMessage = "SENDING FAILED!";
                cowSprite.state = 15;
            } else {
                pauseMessage = "SCORE ONLINE";
                cowSprite.state = 15;
            }
            ScoreSender.closeConnections();
            ScoreSender.stop();
        } catch (SecurityException e) {
            pauseMessage = "SENDING FAILED!";
            cowSprite.state = 15;

        } catch (Exception e) {
            pauseMessage = "SENDING FAILED!";
            cowSprite.state = 15;
        }
    }

    public static void spawnText(int startX, int startY, String text, byte kind) {
        // The kind value goes to FrameConfig unchanged.
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] == null) {
                particles[i] = new FrameConfig(startX, startY, kind);
                particleTexts[i] = text;
                break;
            }
        }
    }

    private final void updateParticles() {
        // Moves and draws in one pass, so texts advance only in states whose render calls this. A
        // slot is freed once its FrameConfig.update returns true.
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null) {
                if (particles[i].update()) {
                    particles[i] = null;
                } else {
                    smallFont.drawString(graphics, particleTexts[i], particles[i].positionX, particles[i].positionY, smallFont.stringWidth(particleTexts[i]), smallFontHeight, 8);
                }
            }
        }
    }

    private final void drawBackground() {
        if (backgroundOn) {
            int lineIndex = 99; 
            // Paints 32 px bands from the bottom band upward, starting at gradient row 99 and
            // going 3 rows darker per band, clamped at row 0. For a 320 px screen lineCount is 11,
            // so bands 10 down to -7 use rows 99 down to 48, all shifted by cameraY.
            int lineCount = (height >> 5) + 1; // 32px řádky
            int bandHeight = 32;
            for (int i = lineCount; --i >= -7;) {
                int r = gradient[lineIndex * 3];
                int g = gradient[lineIndex * 3 + 1];
                int b = gradient[lineIndex * 3 + 2];
                graphics.setColor(r, g, b);
                // Bands with negative i start above the top edge. They become visible only when
                // cameraY is negative, covering up to 224 px.
                graphics.fillRect(0, (i << 5) - cowSprite.cameraY, width, bandHeight);
                lineIndex -= 3;
                if (lineIndex < 0) {
                    lineIndex = 0;
                }
            }
        } else {
            // With the gradient off, a single flat colour fills the whole screen.
            graphics.setColor(110, 110, 255);
            graphics.fillRect(0, 0, width, height);
        }
    }

    private final void render() {
    // inputDelay is a frame countdown that blocks input: handlers act only at 0, and setting it to
    // 3 or 5 ignores keys for that many frames. This is the only place it counts down, so it
    // drains once per rendered frame.
    if (inputDelay > 0) {
        inputDelay--;
    }
        switch (cowSprite.state) {
            case 0:
                drawScoreLine();
                break;

            case 8: // menu
                drawBackground();
                layers.paint(graphics, 0, 0);
                cowSprite.render(graphics);
                // rowCount is rebuilt while drawing and counts the highlighted entry plus every
                // other entry whose id is on the current page. Rows are spaced by the large font
                // height, whichever font draws them.
                rowCount = 0;
                for (int i = 0; i < menuLabels.length; i++) {

                    if (menuIds[i] == menuIndex + 1) {
                        largeFont.drawString(graphics, menuLabels[i], (width - largeFont.stringWidth(menuLabels[i])) >> 1, menuTop + rowCount * largeFontHeight + lineGap, largeFont.stringWidth(menuLabels[i]), largeFontHeight, 8);
                        rowCount++;
                    } else {
                        if (menuIds[i] < pageStart + 9 && menuIds[i] >= pageStart) {

                            smallFont.drawString(graphics, menuLabels[i], (width - smallFont.stringWidth(menuLabels[i])) / 2, menuTop + rowCount * largeFontHeight + lineGap, smallFont.stringWidth(menuLabels[i]), smallFont.getHeight(), 8);
                            rowCount++;
                        }
                    }
                }
                
                // pageStart is 1 or a multiple of 10, so this test separates submenus, which get a
                // back hint, from the top level, which gets a select hint.
                if (pageStart >= 9) {
                    String menuBackLabel = "lBACK";
                    smallFont.drawString(graphics, menuBackLabel, (width - smallFont.stringWidth(menuBackLabel)) >> 1, height - smallFontHeight, smallFont.stringWidth(menuBackLabel), smallFontHeight, 8);
                } else {
                    String selectLabel = "cSELECT";
                    smallFont.drawString(graphics, selectLabel, (width - smallFont.stringWidth(selectLabel)) >> 1, height - smallFontHeight, smallFont.stringWidth(selectLabel), smallFontHeight, 8);
                }
                break;

            case 9:
                drawBackground();
                layers.paint(graphics, 0, 0);
                cowSprite.render(graphics);
                updateParticles();
                largeFont.drawString(graphics, "FINAL RESULT", (width - largeFont.stringWidth("FINAL RESULT")) / 2, 0, largeFont.stringWidth("FINAL RESULT"), largeFontHeight, 8);
                drawScoreLine();
                String backLabel = "lBACK";
                smallFont.drawString(graphics, backLabel, (width - smallFont.stringWidth(backLabel)) >> 1, height - smallFontHeight, smallFont.stringWidth(backLabel), smallFontHeight, 8);
                break;

            case 10:
                drawBackground();
                layers.paint(graphics, 0, 0);
                cowSprite.render(graphics);
                updateParticles();
                // Forcing sequenceDone keeps updateGame from stepping the cow while the help
                // shows.
                cowSprite.sequenceDone = true;

                drawHud();

                if (timer > 0) {
                    drawMenu(0);
                } else {
                    // Once timer is spent, play in state 4 starts only while pointIndex is below
                    // 3.
                    if (cowSprite.pointIndex < 3) {
                        cowSprite.state = 4;
                        cowSprite.setGroup++; 

                        timer = resetValue;
                        inputDelay = 2;

                        // setGroup cycles back to 2 after reaching 6, and speed is never left below
                        // baseDelay on entering state 4.
                        if (cowSprite.setGroup >= 6) {
                            cowSprite.setGroup = 2;
                            cowSprite.speed = baseDelay;
                        }
                        if (cowSprite.speed <= baseDelay) {
                            cowSprite.speed = baseDelay;
                        }

                        menuItems = null;
                        cowSprite.moveSet = -1;
                        cowSprite.reset();
                        if (soundPlayer != null) {
                            soundPlayer.release();
                            soundPlayer = null;
                        }
                    }
                }

                break;

            case 7:
                drawBackground();
                layers.paint(graphics, 0, 0);
                cowSprite.render(graphics);
                updateParticles();
                drawHud();
                cowSprite.sequenceDone = true;

                if (timer > 0) {
                    // itemRound picks the help text of the round: 0 birds, 1 apples, 2 gates.
                    switch (cowSprite.itemRound) {
                        case 0:
                            drawMenu(1);
                            break;
                        case 1:
                            drawMenu(2);
                            break;
                        case 2:
                            drawMenu(3);
                            break;
                    }
                } else {
                    if (cowSprite.pointIndex < 3) {
                        // The apple and gate layouts later reallocate this array with 6 and 10
                        // slots.
                        items = new ActorSprite[5];
                        cowSprite.state = 2;
                        // Each level shortens speed by 3, so level 3 gives 46.
                        cowSprite.speed = 55 - cowSprite.level * 3;
                        timer = resetValue;
                        menuItems = null;
                        cowSprite.moveSet = -1;
                        cowSprite.reset();
                        if (soundPlayer != null) {
                            soundPlayer.release();
                            soundPlayer = null;
                        }
                    }
                }

                break;

            case 2:
            case 4:
            case 17:
                drawBackground();
                layers.paint(graphics, 0, 0);
                cowSprite.render(graphics);
                updateParticles();
                drawHud();
                if (cowSprite.state == 4) {
                    // State 4 shows moveString centred 34 px below the cow's screen position.
                    textWidth = smallFont.stringWidth(cowSprite.moveString);
                    smallFont.drawString(graphics, cowSprite.moveString, (width - textWidth) >> 1, cowSprite.screenY + 34, textWidth, smallFontHeight, 8);
                }

                // Only the item round paints items. The null check covers slots left empty by
                // placement, hits and removal.
                if (cowSprite.state == 2 && items != null) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] != null) {
                            items[i].paint(graphics); 
                        }
                    }
                }
    
                break;

            case 11:
                drawBackground();
                layers.paint(graphics, 0, 0);
                cowSprite.render(graphics);
                text = "SCORE  " + score;
                mediumFont.drawString(graphics, text, 10, centerX - (largeFontHeight << 1), mediumFont.stringWidth(text), mediumFontHeight, 8);
                int topY = height / 2;
                // Draws each character with '_' as a space. Characters away from the cursor use
                // the medium font at 14 px steps; the one under the cursor uses the large font at
                // 15 px steps, with three charSet neighbours on each side drawn small above it.
                char[] nameChars = nameBuffer.toString().toCharArray();
                for (int i = 0; i < nameChars.length; i++) {
                    String charStr = String.valueOf(nameChars[i]);
                    if (charStr.equals("_")) {
                        charStr = " ";
                    }
                    if (i != cursorPos) {
                        mediumFont.drawString(graphics, charStr, 20 + i * 14, topY, largeFont.stringWidth(charStr), mediumFontHeight, 8);
                    } else {
                        largeFont.drawString(graphics, charStr, 20 + i * 15, topY, largeFont.stringWidth(charStr), largeFontHeight, 8);

                        // Going back four and then forward in the loop gives the three characters
                        // before the current one. For 'C' these are '0', 'A' and 'B', and for '1'
                        // they wrap to '?', '+' and '_', shown blank.
                        char currentChar = prevChar(prevChar(prevChar(prevChar(nameChars[i]))));
                        for (int j = 0; j < 3; j++) {
                            currentChar = nextChar(currentChar);
                            String altStr = String.valueOf(currentChar);
                            if (altStr.equals("_")) {
                                altStr = " ";
                            }
                            // Left neighbours sit 10 px apart from x = 15i - 9 at y offsets -3, 0
                            // and +3, farthest first. For i = 0 they land at x -9, 1 and 11.
                            smallFont.drawString(graphics, altStr, -9 + i * 15 + j * 10, topY - smallFontHeight - (3 - j * 3), smallFont.stringWidth(altStr), smallFont.getHeight(), 8);
                        }

                        // Skips the current character, so the right side shows the next three, at
                        // x 30, 40 and 50 for i = 0 and y offsets +3, 0 and -3. Together with the
                        // left side they form a V that dips next to the cursor.
                        currentChar = nextChar(currentChar); 
                        for (int k = 1; k < 4; k++) {
                            currentChar = nextChar(currentChar);
                            String altStr = String.valueOf(currentChar);
                            if (altStr.equals("_")) {
                                altStr = " ";
                            }
                            smallFont.drawString(graphics, altStr, 20 + i * 15 + k * 10, topY - smallFontHeight - (k - 2) * 3, smallFont.stringWidth(altStr), smallFont.getHeight(), 8);
                        }
                    }
                }
                String finishLabel = "cFINISH";
                smallFont.drawString(graphics, finishLabel, (width - smallFont.stringWidth(finishLabel)) >> 1, height - smallFontHeight, smallFont.stringWidth(finishLabel), smallFontHeight, 8);
                break;

            case 12:
                drawBackground();
                layers.paint(graphics, 0, 0);
                cowSprite.render(graphics);
                text = "SCORE  " + score;
                mediumFont.drawString(graphics, text, 10, centerX - (largeFontHeight << 1), mediumFont.stringWidth(text), mediumFontHeight, 8);
                text = "SUBMIT?";
                mediumFont.drawString(graphics, text, centerX - (mediumFont.stringWidth(text) >> 1), height >> 1, mediumFont.stringWidth(text), mediumFontHeight, 8);
                String submitLabel = "lNO  YESr";
                smallFont.drawString(graphics, submitLabel, (width - smallFont.stringWidth(submitLabel)) >> 1, height - smallFontHeight, smallFont.stringWidth(submitLabel), smallFontHeight, 8);
                break;

            case 13:
                drawFamous();
                break;

            case 14:
                drawBackground();
                layers.paint(graphics, 0, 0);
                cowSprite.render(graphics);
                text = "BY";
                largeFont.drawString(graphics, text, centerX - (largeFont.stringWidth(text) >> 1), (height >> 1) - 18, largeFont.stringWidth(text), largeFontHeight, 8);

                try {
                    // If drawing the logo throws, a text line is drawn in its place.
                    graphics.drawImage(logoImage, centerX - 62, height >> 1, 0);
                } catch (Exception e) {
                    text = "PIXEL FARM";
                    largeFont.drawString(graphics, text, (width - largeFont.stringWidth(text)) >> 1, height >> 1, largeFont.stringWidth(text), largeFontHeight, 8);
                }
                break;

            case 15:
                drawBackground();
                layers.paint(graphics, 0, 0);
                cowSprite.render(graphics);
                // Shows the message of the last source that paused: PAUSE from hideNotify, or the
                // result of a fetch or submission.
                if (pauseMessage != null) {
                    mediumFont.drawString(graphics, pauseMessage, centerX - (mediumFont.stringWidth(pauseMessage) >> 1), height >> 1, mediumFont.stringWidth(pauseMessage), mediumFontHeight, 8);
                }

                String pauseLabel = "lBACK";
                smallFont.drawString(graphics, pauseLabel, (width - smallFont.stringWidth(pauseLabel)) >> 1, height - smallFontHeight, smallFont.stringWidth(pauseLabel), smallFontHeight, 8);
                break;

            case 16:
                drawBackground();
                layers.paint(graphics, 0, 0);
                cowSprite.render(graphics);
                updateParticles();
                cowSprite.sequenceDone = true;
                drawHud();
                if (timer > 0) {
                    drawMenu(4);
                } else {
                    if (cowSprite.pointIndex < 3) {
                        cowSprite.state = 17;
                        // Each setGroup step adds 5, so setGroup 2 gives 70.
                        cowSprite.speed = 60 + cowSprite.setGroup * 5;
                        cowSprite.reset();
                        timer = resetValue;
                        // The tap round expects one key code in row 0 and plays tapSequence as row
                        // 1, with the prompt reduced to the single glyph l.
                        cowSprite.currentMoves = new byte[][]{{1}, cowSprite.tapSequence};
                        cowSprite.moveString = "l";
                        menuItems = null;
                        if (soundPlayer != null) {
                            soundPlayer.release();
                            soundPlayer = null;
                        }
                    }
                }

                break;

            case 18:

                drawOnlineScores();
            break;
        }
        // All drawing goes to the off-screen buffer and appears on screen once per frame here.
        flushGraphics();
    }

    private void drawOnlineScores() {
        drawBackground();
        layers.paint(graphics, 0, 0);
        cowSprite.render(graphics);
        text = "ONLINE COWS";
        largeFont.drawString(graphics, text, (width - largeFont.stringWidth(text)) >> 1, 0, largeFont.stringWidth(text), largeFontHeight, 8);
        String backText = "lBACK";
        smallFont.drawString(graphics, backText, (width - smallFont.stringWidth(backText)) >> 1, height - smallFontHeight, smallFont.stringWidth(backText), smallFontHeight, 8);
        int listTop = largeFontHeight + 20; 

        try {
            int startIndex = 0;
            // ScoreSender.message is read as name;score;name;score;... For "AAA;120;BBB;90;" the
            // first pass reads AAA and 120 and the second BBB and 90; then no further ';' is found
            // and drawing stops. At most five rows are drawn, scores at the left edge and names
            // right-aligned, and a missing or malformed message ends the list in the catch.
            int endIndex = ScoreSender.message.indexOf(";", startIndex);

            for (int i = 0; i < 5; i++) {
                rankName = ScoreSender.message.substring(startIndex, endIndex);

                startIndex = ScoreSender.message.indexOf(";", endIndex + 1);
                rankScore = ScoreSender.message.substring(endIndex + 1, startIndex);
                endIndex = ScoreSender.message.indexOf(";", startIndex + 1);
                startIndex++;
                mediumFont.drawString(graphics, rankScore, 1, listTop + i * largeFontHeight, mediumFont.stringWidth(rankScore), mediumFontHeight, 8);
                mediumFont.drawString(graphics, rankName, width - mediumFont.stringWidth(rankName), listTop + i * largeFontHeight, mediumFont.stringWidth(rankName), mediumFontHeight, 8);
                if (endIndex < 0) {
                    return;
                }
            }
        } catch (Exception e) {
        }
    }
    
    private void drawHud() {
        // Draws the cached score text, then the energy bar inside a black frame.
        mediumFont.drawString(graphics, scoreText, 10, statusY, scoreWidth, mediumFontHeight, 8);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(barX - 1, statusY, 39, 12);
        // The cap of 150 is applied here, so energy gained from hits can stand above it until the
        // next HUD draw.
        if (energy > 150) {
            energy = 150;
        }
        if (energy > 25) {
            graphics.setColor(0, 255, 0);
        } else {
            graphics.setColor(255, 0, 0);
        }
        // The width is energy >> 2, so 150 draws 37 px and leaves 1 px of frame on the right; 20
        // draws 5 px in red, since red is used at 25 or less.
        graphics.fillRect(barX, statusY + 1, energy >> 2, 10);
    }

    private void drawMenu(int hintType) {
        // The text and its widths are chosen once and cached in menuItems. Each switch from help
        // to play clears menuItems, so the next help screen chooses again.
        if (menuItems == null) {
            switch (hintType) {
                case 0: 
                    menuItems = timeHelp;
                    break;

                case 1: 
                    menuItems = birdHelp;
                    break;

                case 2:
                    menuItems = appleHelp;
                    break;

                case 3:
                    menuItems = gateHelp;
                    break;

                case 4:
                    menuItems = runHelp;
                    break;

                case 5: 
                    menuItems = leafHelp;
                    break;
            }
            optionCount = menuItems.length;
            menuWidths = new int[optionCount];
            for (int m = 0; m < optionCount; m++) {
                menuWidths[m] = smallFont.stringWidth(menuItems[m]);
            }
        }
        // Lines start 20 px down, one small-font height apart, and the start hint sits two lines
        // below the last one.
        for (int k = 0; k < optionCount; k++) {
            text = menuItems[k];
            smallFont.drawString(graphics, text, centerX - (menuWidths[k] >> 1), smallFontHeight * k + 20, menuWidths[k], smallFontHeight, 8);
        }
        textWidth = smallFont.stringWidth("cSTART");
        smallFont.drawString(graphics, "cSTART", (width - textWidth) >> 1, smallFontHeight * (menuItems.length + 2) + 20, textWidth, smallFontHeight, 8);

    }

    private final void updateGame() {
        // The post-increment makes a step happen every stepDelay + 2 frames. With stepDelay 2,
        // stepTimer is checked at 0, 1, 2, 3 and fires at 3, so every fourth frame. State 17 is
        // excluded because it advances only on taps.
        if (cowSprite.state != 17 && !cowSprite.sequenceDone && cowSprite.stepTimer++ > cowSprite.stepDelay) {
            cowSprite.stepTimer = 0;
            // Once all steps are used up while expected keys remain, the animation stalls. Only the
            // extraStep flag, set by pressing the previous direction again, pushes one more step.
            if (cowSprite.stepsSinceKey >= cowSprite.stepsPerKey && cowSprite.keyIndex != cowSprite.currentMoves[0].length) {
                if (cowSprite.extraStep) {
                    cowSprite.stepsSinceKey = cowSprite.stepsPerKey;
                    cowSprite.extraStep = false;
                    applyFrame();
                    cowSprite.rowPosition += 2;
                    advanceSequence();
                    cowSprite.buildMoveString();
                }
            } else {
                cowSprite.stepsSinceKey++;
                applyFrame();
                cowSprite.rowPosition += 2;
                advanceSequence();
            }
        } else if (cowSprite.state == 17 && pendingHits > 0) {
            // In state 17 each pending hit plays one pair and moves two values on. Wrapping the
            // row scores the raised bonus just as a tap does.
            applyFrame();
            cowSprite.rowPosition += 2;
            if (cowSprite.rowPosition >= cowSprite.currentMoves[cowSprite.moveRow].length) {
                cowSprite.rowPosition = 0;
                bonus += 5;
                spawnText(cowSprite.worldX, cowSprite.screenY, "" + bonus, (byte) 2);
                addScore(bonus);
            }
            pendingHits--;
        }

        // The sprite updates every frame in every state, after any stepping above.
        cowSprite.update();

        // The item round moves items, picks which ones are live, tests collisions and lays out the
        // next set.
        if (cowSprite.state == 2) {
            int j = 0;
            boolean checkHit = true;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    boolean pixelLevel = false;

                    items[i].nextFrame();
                    if (cowSprite.itemRound == 0) {
                        pixelLevel = true;
                        // Birds move 2 + 2 * level px per frame toward larger x, 6 px at level 2,
                        // and are dropped 50 px past the right edge, corrected by cameraX. Only
                        // birds use pixel-level collision.
                        items[i].posX -= 2 + (cowSprite.level << 1);
                        items[i].setPosition(TileMap.offsetX - items[i].posX, TileMap.offsetY - items[i].posY);
                        if (items[i].getX() > width - cowSprite.cameraX + 50) {
                            items[i] = null;
                            activeCount--;
                        }
                        j = 1;
                    } else {
                        items[i].setPosition(TileMap.offsetX - items[i].posX, TileMap.offsetY - items[i].posY);
                        if (cowSprite.itemRound == 1) {
                            // Apples are taken in order: the first live apple is enabled and
                            // flashes, and every later one shows frame 3 only. An apple that is
                            // not enabled still scores the current bonus, but only an enabled one
                            // raises bonus and energy.
                            if (j == 0) {
                                
                                if (!items[i].enabled) {
                                    items[i].enabled = true;
                                    items[i].setFrameSequence(new int[]{2, 2, 3, 3});
                                }
                            } else {
                                
                                items[i].setFrameSequence(new int[]{3});
                            }
                            j = 1;
                        } else if (cowSprite.itemRound == 2) {
                            // For gates j stays 0 through an even (left) slot, so the first live
                            // pair is enabled together and shown with downFrames. Every later post
                            // gets sideFrames.
                            if (j == 0) {
                                if (!items[i].enabled) {
                                    items[i].enabled = true;
                                    items[i].setFrameSequence(downFrames);
                                }
                                
                                if (i % 2 != 0) {
                                    j = 1;
                                }
                            } else {
                                items[i].setFrameSequence(sideFrames);
                                j = 1;
                            }
                        }
                    }
                    
                    // kolize
                    if (checkHit && items[i] != null && cowSprite.collidesWith(items[i], pixelLevel)) {
                        // At most one collision scores per frame, since checkHit is cleared after
                        // a hit.
                        boolean hit = false;
                        switch (cowSprite.itemRound) {
                            case 0:
                                hit = true;
                                items[i] = null;
                                energy++;
                                break;

                            case 1:
                                hit = true;
                                if (items[i].enabled) {
                                    bonus += 5;
                                    energy++;
                                }
                                items[i] = null;
                                break;

                            case 2:
                              
                                // Touching a post counts as passing only with the cow between the
                                // posts: a left post (even slot) must lie more than 1 px left of
                                // the cow, and a right post (odd slot) more than 22 px right of
                                // it. Both posts are then removed, and any other contact has no
                                // effect.
                                if (i % 2 == 0) {
                                    if (items[i].getX() + 1 < cowSprite.getX()) {
                                        hit = true;
                                        if (items[i].enabled) {
                                            bonus += 5;
                                            energy++;
                                        }
                                        items[i] = null;
                                        items[i + 1] = null;
                                    }
                                } else if (items[i].getX() - 22 > cowSprite.getX()) {
                                    hit = true;
                                    if (items[i].enabled) {
                                        bonus += 5;
                                        energy++;
                                    }
                                    items[i] = null;
                                    items[i - 1] = null;
                                }
                                break;
                        }
                        if (hit) {
                            activeCount--;
                            spawnText(cowSprite.getX(), cowSprite.getY(), "" + bonus, (byte) 2);
                            addScore(bonus);
                            checkHit = false;
                        }
                    }
                }
            }
            if (activeCount <= 0 && PlayerSprite.justLanded) {
                // The apple and gate sets are laid out from 80 px right of the screen centre. The
                // bird set uses TileMap.offsetX directly.
                int offsetX = TileMap.offsetX - centerX + 80;
                // justLanded is consumed here, so each landing lays out at most one set. A set
                // where every placement fails leaves activeCount at 0 and is tried again at the
                // next landing.
                PlayerSprite.justLanded = false;
                activeCount = 0;
                bonus = 5;
                switch (cowSprite.itemRound) {
                    case 0: {
                        // Java's % keeps the sign of nextInt, so abs is needed. The result is 0,
                        // 10, 20 or 30, one of the four 10-value sets (five x,y pairs) in
                        // birdOffsets.
                        int setIndex = Math.abs((new Random().nextInt() % 4) * 10);
                        // With peakY 100, height 320 and level 4, a y offset of 50 gives 100 + 50
                        // - 12 = 138, which lies between 100 and 250, so the bird is placed at
                        // TileMap.offsetY - 138. At level 1 a y offset of 10 gives 98, which is
                        // not above peakY, so that slot stays empty.
                        for (int i = 0; i < 5; i++) {
                            try {
                                // An item is placed only if its y offset lands between peakY and
                                // height - 70. Each level step lifts it 12 px, cycling every
                                // 3 levels; at level 4 the lift is 12.
                                if (cowSprite.peakY + (birdOffsets[setIndex + (i << 1) + 1] - 12 * (cowSprite.level % 3)) < height - 70 && cowSprite.peakY + (birdOffsets[setIndex + (i << 1) + 1] - 12 * (cowSprite.level % 3)) > cowSprite.peakY) {
                                    items[i] = new ActorSprite(tilesImage, TileMap.offsetX - birdOffsets[setIndex + (i << 1)],
                                                                 TileMap.offsetY - (cowSprite.peakY + (birdOffsets[setIndex + (i << 1) + 1] - 12 * (cowSprite.level % 3))));
                                    
                                    items[i].setFrameSequence(birdFrames);
                                    activeCount++;
                                }
                            } catch (IOException e) {
                            }
                        }
                        break;
                    }

                    case 1: {
                        items = new ActorSprite[6];
                        
                        // appleOffsets holds 11 sets of six x,y pairs, 12 values each, so moveSet
                        // must stay within 0..10 here.
                        int idx = cowSprite.moveSet * 12;
                        for (int i = 0; i < 6; i++) {
                            try {
                                // Apples use the same vertical test as birds, with x taken from
                                // the shifted origin offsetX instead of TileMap.offsetX.
                                if (cowSprite.peakY + (appleOffsets[idx + (i << 1) + 1] - 12 * (cowSprite.level % 3)) < height - 70 && cowSprite.peakY + (appleOffsets[idx + (i << 1) + 1] - 12 * (cowSprite.level % 3)) > cowSprite.peakY) {
                                    items[i] = new ActorSprite(tilesImage, offsetX - appleOffsets[idx + (i << 1)],
                                                                 TileMap.offsetY - (cowSprite.peakY + (appleOffsets[idx + (i << 1) + 1] - 12 * (cowSprite.level % 3))));
                                    
                                    items[i].setFrameSequence(appleFrames);
                                    activeCount++;
                                }
                            } catch (IOException e2) {
                            }
                        }
                        break;
                    }

                    case 2: {
                        items = new ActorSprite[10];
                        // gateOffsets holds 12 sets of five (left x, right x, y) triples, 15
                        // values each, so moveSet must stay within 0..11. One pair counts as one
                        // in activeCount, which matches the single decrement per pair hit.
                        int idx = cowSprite.moveSet * 15;
                        for (int i = 0; i < 5; i++) {
                            try {
                                if (cowSprite.peakY + (gateOffsets[idx + (i * 3) + 2] - 12 * (cowSprite.level % 3)) < height - 70 && cowSprite.peakY + (gateOffsets[idx + (i * 3) + 2] - 12 * (cowSprite.level % 3)) > cowSprite.peakY) {
                                    // Both posts share the triple's height, so a rejected height
                                    // leaves both slots of the pair null.
                                    items[i << 1] = new ActorSprite(tilesImage, offsetX - gateOffsets[idx + (i * 3)],
                                                                      TileMap.offsetY - (cowSprite.peakY + (gateOffsets[idx + (i * 3) + 2] - 12 * (cowSprite.level % 3))));
                                    
                                    items[(i << 1) + 1] = new ActorSprite(tilesImage, offsetX - gateOffsets[idx + (i * 3) + 1],
                                                                            TileMap.offsetY - (cowSprite.peakY + (gateOffsets[idx + (i * 3) + 2] - 12 * (cowSprite.level % 3))));
                                    
                                    items[i << 1].setFrameSequence(sideFrames);
                                    items[(i << 1) + 1].setFrameSequence(sideFrames);
                                    activeCount++;
                                }
                            } catch (IOException e3) {
                            }
                        }
                        break;
                    }
                }
            } else if (PlayerSprite.justLanded) {
                // Landing with items still live only resets bonus to 5, which ends the current
                // chain.
                PlayerSprite.justLanded = false;
                bonus = 5;
            }
        }

        // Falling below 0 ends the game: energy is clamped to 0, pointIndex is cleared and the
        // final result screen (state 9) is shown.
        if (energy < 0) {
            energy = 0;
            cowSprite.pointIndex = 0;
            cowSprite.state = 9;
        }
    }
    
    private static void advanceSequence() {
        // Row 0 of currentMoves holds the expected key codes, and rows 1 and up hold the
        // animation. When the last row ends, moveRow wraps to 1 rather than 0, so the key row
        // is never played as frames.
        if (cowSprite.rowPosition >= cowSprite.currentMoves[cowSprite.moveRow].length) {
            cowSprite.moveRow++;
            cowSprite.rowPosition = 0;
            
            if (cowSprite.moveRow >= cowSprite.currentMoves.length) {
                cowSprite.moveRow = 1;
                // After the last row the cow returns to frame 8 with no transform, and
                // sequenceDone stops further stepping until a new sequence is set.
                cowSprite.setFrame(8);
                cowSprite.setTransform(Sprite.TRANS_NONE);
                cowSprite.sequenceDone = true;
                
                // The margin pointCount - pointIndex grades the landing: above 20 gives +50 and
                // one addSpeed step, above 10 gives +30, above 5 gives +20, and 5 or less gives
                // nothing. Finishing any row before the last gives +10.
                if (cowSprite.pointCount - cowSprite.pointIndex > 20) {
                    // With pointCount 30 and pointIndex 8 the margin is 22, giving PERFECT, 50
                    // points and a speed step; pointIndex 22 would leave 8, giving GOOD and 20.
                    spawnText(cowSprite.worldX, cowSprite.screenY, "PERFECT", (byte) 2);
                    addScore(50);
                    cowSprite.addSpeed(1);
                } else if (cowSprite.pointCount - cowSprite.pointIndex > 10) {
                    spawnText(cowSprite.worldX, cowSprite.screenY, "GREAT", (byte) 2);
                    addScore(30);
                } else if (cowSprite.pointCount - cowSprite.pointIndex > 5) {
                    spawnText(cowSprite.worldX, cowSprite.screenY, "GOOD", (byte) 2);
                    addScore(20);
                }
            } else {
                addScore(10);
            }
        }
    }
    
    public static void addScore(int points) {
        // Negative points can lower the score but never below 0. The cached text and width are
        // refreshed for drawHud, so adding 30 to 95 makes scoreText "125".
        score += points;
        if (score < 0) {
            score = 0;
        }
        scoreText = "" + score;
        scoreWidth = mediumFont.stringWidth(scoreText);
    }
    
    private static void applyFrame() {
        // Codes 0 to 7 map to all eight Sprite transforms.
        cowSprite.setFrame(cowSprite.currentMoves[cowSprite.moveRow][cowSprite.rowPosition]);

        // Each row of currentMoves holds (frame, transform code) pairs: [rowPosition] is the
        // frame and [rowPosition + 1] the code, which is why rowPosition always advances by 2.
        // Rows must have even length or this read runs past the end.
        switch (cowSprite.currentMoves[cowSprite.moveRow][cowSprite.rowPosition + 1]) {
            // Any other code leaves the current transform in place.
            case 0:
                cowSprite.setTransform(Sprite.TRANS_NONE);
                return;
            case 1:
                cowSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
                return;
            case 2:
                cowSprite.setTransform(Sprite.TRANS_ROT90);
                return;
            case 3:
                cowSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
                return;
            case 4:
                cowSprite.setTransform(Sprite.TRANS_ROT180);
                return;
            case 5:
                cowSprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
                return;
            case 6:
                cowSprite.setTransform(Sprite.TRANS_ROT270);
                return;
            case 7:
                cowSprite.setTransform(Sprite.TRANS_MIRROR);
                return;
            default:
                return;
        }
    }
    
    private final void drawFamous() {
        drawBackground();
        layers.paint(graphics, 0, 0);
        cowSprite.render(graphics);
        text = "FAMOUS COWS";
        largeFont.drawString(graphics, text, (width - largeFont.stringWidth(text)) >> 1, 0, largeFont.stringWidth(text), largeFontHeight, 8);

        // Height of the list is two large-font lines per name plus the gaps. With 3 names,
        // largeFontHeight 14 and lineGap 3 it is 84 + 12 = 96, and on a 320 px screen startY is
        // (320 - 96) / 2 + 15 = 127.
        int totalHeight = (famousNames.length * largeFontHeight << 1) + ((famousNames.length << 1) - 2) * lineGap;
        int startY = (getHeight() - totalHeight) / 2 + 15;
        // Draws the first three entries: the name in the medium font, its score one large-font
        // line below, and entries two lines apart.
        for (int i = 0; i < 3; i++) {
            mediumFont.drawString(graphics, famousNames[i], (width - mediumFont.stringWidth(famousNames[i])) / 2, startY + (i * largeFontHeight << 1), mediumFont.stringWidth(famousNames[i]), largeFontHeight, 8);
            String score = "" + famousScores[i];
            smallFont.drawString(graphics, score, (width - smallFont.stringWidth(score)) / 2, startY + (i * largeFontHeight << 1) + largeFontHeight, smallFont.stringWidth(score), smallFontHeight, 8);
        }

        String backLabel = "lBACK";
        smallFont.drawString(graphics, backLabel, (width - smallFont.stringWidth(backLabel)) >> 1, height - smallFontHeight, smallFont.stringWidth(backLabel), smallFontHeight, 8);
    }
    
    private final void drawScoreLine() {
        // Draws only in state 9, so the call from state 0 adds nothing.
        if (cowSprite.state == 9) {
            text = "SCORE  " + score;
            mediumFont.drawString(graphics, text, 10, centerX - (largeFontHeight << 1), mediumFont.stringWidth(text), mediumFontHeight, 8);
        }
    }

    // propustí kontrolovanou výjimku bez deklarace throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, and at the call site T is inferred as
        // RuntimeException, so a checked exception passes out without a throws clause.
        throw (T) thrown;
    }
}
