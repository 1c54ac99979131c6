/*
 * Runs a MIDP game canvas whose own thread polls input, advances game logic and redraws about
 * every 60 ms, with one integer, hero.state, choosing which screen is shown and how keys are read.
 * Each frame, run calls handleInput, updateGame and render in that order; both handleInput and
 * render change hero.state, so moves between menus, instruction screens, rounds, score entry and
 * messages are spread over those three steps. Static fields hold the score, energy, popups, fonts
 * and sound, and static helpers such as addScore and addPopup reach them. Local high scores and
 * the saved name and game count go through two record stores opened in the constructor, while
 * online scores go through ScoreSender and ScoreApi by blocking polls. handleMenu relies on
 * menuOptions as counted by the most recent drawMainMenu call.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import martha.BitmapFont;
import martha.FrameConfig;
import martha.HighScoreTable;
import martha.MCMartha;
import martha.PlayerSprite;
import martha.ScoreApi;
import martha.ScoreSender;

/**
 * Main game canvas.
 * Handles all game logic, rendering, input, scoring, and state management.
 * Each screen (menu, gameplay, score entry, etc.) is rendered in the render() method.
 * Game flow is managed by the 'state' variable in PlayerSprite.
 */
public final class CowGameCanvas extends GameCanvas implements Runnable {
    /**
     * Set by updateLayout to 26 pixels above the bottom edge; the score text and the energy bar
     * are both drawn at this Y.
     */
    private int footerY; // Y position for footer/HUD
    private int hudX; // X position for the energy bar
    /**
     * Loaded from nameStore entry 0 in the constructor, raised and written back by startGame, and
     * appended to the extra data sent with an online score.
     */
    private int savedCount = 0; // Number of games started
    /**
     * Line count of the instruction text cached in menuItems; drawMenu sets it together with
     * menuWidths.
     */
    private int optionCount;
    private int labelWidth; // Cached label width for rendering
    private String lineName; // Temporary string for drawing
    private String lineText;
    private String lineValue;
    /**
     * Instruction lines cached by drawMenu; render sets this to null when a round starts, so the
     * next instruction screen picks its own text.
     */
    private String[] menuItems;
    private int[] menuWidths;

    // --- Instruction texts shown before each round ---
    private static final String[] catchMenu = {"PRESS", "lr", "TO CATCH", "THE BIRDS"};
    private static final String[] pickMenu = {"PRESS", "lr", "TO PICK UP", "THE APPLES"};
    private static final String[] passMenu = {"PRESS", "lr", "TO PASS", "THE GATES"};
    private static final String[] fastMenu = {"PRESS", "l", "AS FAST AS", "YOU CAN!"};
    private static final String[] leavesMenu = {"PRESS", "lr", "TO CATCH", "THE LEAVES!"};
    private static final String[] timeMenu = {"PRESS", "lrudc", "IN TIME!"};

    /**
     * Set to 3 by each tap in the tap round; while it counts down, updateGame advances the hero
     * animation one step per frame.
     */
    private byte animTicks = 0; // Animation timer for special effects

    // --- Sprite animation sequences ---
    private static final int[] flySeq = {7, 7, 8, 8};
    private static final int[] hopSeq = {5, 5, 6, 6};
    /**
     * Bird and apple tile frames; an apple that is not the front one in the array is held on frame
     * 3 instead.
     */
    private static final int[] birdFrames = {0, 1};
    private static final int[] appleFrames = {2, 3};

    /**
     * Floor for hero.speed: the FIRE press on an instruction screen and the start of the key round
     * both raise a lower speed to this value.
     */
    public static int minSpeed = 41; // Minimum allowed hero speed
    /**
     * Capped at 150 by drawEnergyBar and raised by 1 for each bird or active item hit; updateGame
     * ends the game when it drops below 0.
     */
    public static int energy = 150; // Player's current energy
    /**
     * Tiles of the current item round: sized 5 for birds, 6 for apples and 10 for gates, with null
     * in the slots of picked or unplaced items.
     */
    private Tile[] items = new Tile[10]; // Active collectible items

    // --- Spawn position tables for the three modes ---
    private static final int[] birdOffsets = {
        -40, 30, -25, 50, -10, 70, -25, 90, -40, 110,
        -90, 90, -70, 70, -50, 50, -30, 30, -10, 10,
        -90, 90, -70, 90, -50, 60, -30, 30, -10, 30,
        -10, 20, -25, 40, -40, 60, -25, 80, -10, 100
    };
    /**
     * Eleven rows of 12 values. Each row is 6 x/y pairs for one apple wave, and the row is chosen
     * by hero.moveSet.
     */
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
        20, 80, 40, 80, 60, 80, 80, 40, 100, 40, 120, 40
    };
    /**
     * Twelve rows of five triples, one row chosen by hero.moveSet. Each triple gives the x offsets
     * of a gate's two posts and their shared y offset, so the first triple 50, 84, 100 puts the
     * posts 34 pixels apart at offset 100.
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
        10, 44, 80, 30, 64, 60, 50, 84, 40, 70, 104, 20, 90, 124, 0
    };

    /**
     * Counts the live items of the current wave, a gate pair counting once; when it reaches 0 or
     * less, the next landing spawns a new wave.
     */
    private int remaining = 0; // Number of active items/collectibles
    /**
     * Kept in step with score by addScore and startGame, together with scoreWidth, so the HUD does
     * not rebuild the string each frame.
     */
    private static String scoreText = "0"; // Rendered score string
    private boolean backgroundOn = true; // Option: show background effects
    /**
     * State to return to when the message screen (state 15) closes; hideNotify stores the
     * interrupted state here, and connectOnline sets 18.
     */
    private int savedState = 8; // Saved state for pause/resume
    private String message = ""; // Current message to display
    /**
     * The order of this list is the scroll order used in name entry and the glyph order of the big
     * and medium fonts; the constructor's 40 width values follow it.
     */
    private static final char[] charset = {
        '1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
        '!', '?', '+', '_'
    };
    /**
     * While this is 0, the name finished in name entry becomes lastName, the name that is sent
     * online.
     */
    private int namePending = 0; // Whether name entry is pending
    /**
     * Loaded from nameStore entry 1 in the constructor; underscores mark empty places and become
     * spaces when the name is stored.
     */
    public StringBuffer nameBuffer = new StringBuffer("AAA"); // Current name for score entry
    public String lastName = ""; // Last entered name
    /**
     * Index into nameBuffer; handleNameEntry appends a character before moving the cursor past the
     * end, so the index stays inside the buffer.
     */
    public int cursorPos = 0; // Cursor position in name entry
    public int maxNameLength = 8; // Maximum length for player name
    /**
     * Value timer is set back to at each round start and after menus; render shows the instruction
     * text while timer is above 0.
     */
    private static int resetValue = 80; // Reset value for timer after menus
    private int timer = resetValue; // Menu timer/countdown
    private Graphics graphics; // Current graphics context
    public static int score = 0; // Player's current score

    // --- Sound management ---
    public static SoundPlayer soundPlayer; // Plays background music/sound effects
    public static boolean soundOn = false; // Music enabled flag

    // --- Popup effects (e.g., "+10" scores) ---
    public static FrameConfig[] particles = new FrameConfig[10]; // Active popup effects
    public static String[] particleTexts = new String[10]; // Text for each popup

    // --- Button input variables ---
    public int inputDelay = 0; // Debounce for button presses
    /**
     * Set by a tap in the tap round and cleared by keyReleased, so a key must be released before
     * the next tap counts.
     */
    public boolean buttonHeld = false; // True if a button is held down
    public LayerManager layers = new LayerManager(); // Manages all visual layers
    private TileMap background = null; // Background tile map
    /**
     * The constructor fills indices 3 to 302; drawBackground reads one r, g, b triplet for each
     * 32-pixel band.
     */
    public static int[] gradient; // Background gradient colours (r, g, b triplets)
    /**
     * scoreStore keeps the local high score table; nameStore keeps the games-started count at
     * entry 0 and the player's name at entry 1.
     */
    public HighScoreTable scoreStore = new HighScoreTable("martha3");
    public HighScores nameStore = new HighScores("martha4");
    private int[] savedScores;
    private String[] savedNames;
    /**
     * Each frame keyStates merges the polled key bits with the action of the last keyPressed;
     * gameAction is cleared after each merge so a tap counts once.
     */
    private int keyStates = -1;
    private int gameAction = -1;
    private MCMartha owner = null; // Reference to owner MIDlet

    public static BitmapFont smallFont = null,
            mediumFont = null,
            bigFont = null;
    public static int bigLineHeight,
            mediumLineHeight,
            smallLineHeight;
    /**
     * Top of the menu list: half the height less three big lines.
     */
    public static int menuY;
    public static int menuGap;
    /**
     * Entries 5 and 6 are rewritten when sound or background is toggled, so this shared array also
     * holds the current setting text.
     */
    public static final String[] menuLabels = {"JUMP", "SETTINGS", "HIGHSCORE", "ABOUT", "EXIT", "SOUND ON", "BACKGROUND ON", "YOURS", "WORLD"};
    // Menu label identifiers for navigation; two-digit ids belong to a sub menu
    public static final int[] menuIds = {1, 2, 3, 4, 5, 21, 22, 31, 32};

    // --- Menu pagination and navigation variables ---
    public int pageStart = 1; // Id where the current menu page starts
    public int menuOptions = 0; // Number of menu options on current page
    /**
     * Holds the id of the highlighted item minus one: 0 is JUMP at the top level, and 20 is id 21
     * in the settings sub menu.
     */
    public static int selected; // Currently selected menu item index
    public boolean running = false;
    private int width; // Canvas width
    private int centerX; // Center X coordinate
    private int height; // Canvas height
    private final Image marthaImage = Image.createImage("/martha.png"); // Main hero image
    private final Image font10Image = Image.createImage("/font_10.png"); // Small font image
    private final Image font12Image = Image.createImage("/font_12.png"); // Medium font image
    private final Image font14Image = Image.createImage("/font_14.png"); // Large font image
    private final Image logoImage = Image.createImage("/logo.png"); // Company logo image

    // --- Hero sprite object ---
    private static PlayerSprite hero = null;
    private Thread thread = null; // Game loop thread
    public static Image tiles = null; // Tile set image
    public static Sprite cursor = null; // Menu cursor sprite
    /**
     * Frame timing for run: elapsed is the time spent on input, update and render in one frame.
     */
    private long endTime;
    private long elapsed;
    private long startTime;

    /**
     * Replaced on every online request; if one already exists, ScoreSender is closed and stopped
     * first.
     */
    public ScoreSender connection;
    /**
     * Points for the next hit. It restarts at 5 on each round start and each landing and grows by
     * 5 for each active apple or gate hit or completed tap row, so a chain of hits scores more
     * each time.
     */
    private int bonus; // Current bonus for actions
    private static int scoreWidth; // Rendered width of score text

    /**
     * Main constructor for the game canvas.
     * Initializes all resources, fonts, images, and game state.
     * @param owner Reference to the MIDlet instance
     * @throws Exception if resource loading fails
     */
    public CowGameCanvas(MCMartha owner) throws Exception {
        super(false); // key events are not suppressed
        this.owner = owner;
        // Set up fonts for different text sizes
        int fontBigWidths[] = {
            6, 6, 7, 8, 7, 7, 8, 8, 8, 8, // 1-0
            9, 9, 8, 11, 8, 8, 10, 11, 5, 6, 10, 7, 11, 9, 10, 9, 10, 10, 8, 9, 10, 10, 14, 10, 9, 9, 6, 7, 8, 20 // A-_
        };
        // Create bitmap font objects for different sizes
        bigFont = new BitmapFont(font14Image, charset, fontBigWidths, 3);
        // All layout below depends on these line heights, so the fonts must be built before
        // menuGap and menuY are computed.
        bigLineHeight = bigFont.getHeight();
        int fontMediumWidths[] = {
            5, 6, 6, 7, 6, 6, 6, 7, 7, 8,
            7, 8, 7, 10, 7, 7, 8, 9, 5, 5, 9, 6, 11, 9, 9, 8, 9, 8, 7, 7, 9, 8, 12, 9, 9, 8, 5, 6, 7, 17
        };
        mediumFont = new BitmapFont(font12Image, charset, fontMediumWidths, 3);
        mediumLineHeight = mediumFont.getHeight();
        int fontSmallWidths[] = {
            4, 5, 5, 6, 5, 5, 5, 6, 6, 6, // 1-0
            6, 7, 6, 9, 6, 5, 7, 8, 4, 5, 7, 5, 9, 8, 8, 7, 8, 7, 6, 6, 8, 6, 10, // A-W
            7, 6, 6, 4, 5, 6, 12, 12, 12, 12, 13 // X-Z ! ? + r d l u c
        };

        // The small font has its own character list: it lacks '_' but adds r, d, l, u and c, whose
        // glyphs are 12 or 13 pixels wide; its 44 entries match the 44 widths above.
        char smallChars[] = {
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '!', '?', '+', 'r', 'd', 'l', 'u', 'c'
        };
        smallFont = new BitmapFont(font10Image, smallChars, fontSmallWidths, 3);
        smallLineHeight = smallFont.getHeight();
        tiles = Image.createImage("/tiles.png");
        menuGap = smallLineHeight / 3;
        this.width = getWidth();
        this.height = getHeight();
        // LayerManager draws the first appended layer closest to the viewer, so the layer from
        // getBackgroundLayer is painted in front of the tree layer.
        background = new TileMap(getWidth(), getHeight());
        background.createLayers();
        layers.append(TileMap.getBackgroundLayer());
        layers.append(TileMap.getTreeLayer());
        // The loop walks i from 100 down to 1: entry 100 holds 200, 200, 255, and each lower entry
        // is 3 darker in red and green and 1 darker in blue, clamped at 0, so entry 99 holds 197,
        // 197, 254. Indices 0 to 2 and from 303 upward are never written.
        gradient = new int[364];
        int rval = 200;
        int gval = 200;
        int bval = 255;
        for (int i = 100; i > 0; i--) {
            gradient[i * 3] = rval;
            gradient[i * 3 + 1] = gval;
            gradient[i * 3 + 2] = bval;
            if (bval > 3) {
                bval--;
            } else {
                bval = 0;
            }
            if (gval > 3) {
                gval -= 3;
            } else {
                gval = 0;
            }
            if (rval > 3) {
                rval -= 3;
            } else {
                rval = 0;
            }
        }
        selected = 0;
        // Same formula as in updateLayout; for example, height 320 and bigLineHeight 16 give 160 -
        // 48 = 112.
        menuY = this.height >> 1;
        menuY = menuY - (bigLineHeight * 3);
        // The menu cursor uses 32 by 32 frames of the TileMap background image and starts on frame
        // 7.
        cursor = new Sprite(TileMap.backgroundImage, 32, 32);
        cursor.setFrame(7);
        scoreStore.open();
        nameStore.refresh();
        // A missing or non-numeric entry 0 starts the game count at 0.
        try {
            savedCount = Integer.parseInt(nameStore.entries[0]);
        } catch (Exception exception) {
            savedCount = 0;
        }
        // The last saved name becomes the starting text for name entry.
        nameBuffer = new StringBuffer(nameStore.entries[1]);
        savedScores = scoreStore.getScores();
        savedNames = scoreStore.getNames();
    }

    /**
     * Remembers the game action of a pressed key; it is merged into the key states
     * on the next input pass.
     * @param key the key code that was pressed
     */
    public final void keyPressed(int key) {
        // Cleared first so that a key code rejected by getGameAction, which MIDP reports with
        // IllegalArgumentException, leaves no action from an earlier key.
        gameAction = -1;
        try {
            gameAction = getGameAction(key);
        } catch (Exception exception) {
        }
    }

    /**
     * Handles key release events. Resets the hold state.
     * @param key the key code that was released
     */
    public final void keyReleased(int key) {
        buttonHeld = false;
    }

    /**
     * Called when the canvas size changes (e.g., on rotate or resize).
     * Updates layout and recreates the hero sprite.
     * @param width new width of the canvas
     * @param height new height of the canvas
     */
    public final void sizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        updateLayout();
    }

    /**
     * Updates layout positions and recreates the hero sprite.
     * Called on size change and at startup.
     */
    public final void updateLayout() {
        // Label 5 follows soundOn so the settings menu shows the current setting after a layout
        // change.
        if (soundOn) {
            menuLabels[5] = "SOUND ON";
        } else {
            menuLabels[5] = "SOUND OFF";
        }
        try {
            graphics = getGraphics();
            centerX = width >> 1;
            if (background != null) {
                background.viewWidth = this.width;
                background.viewHeight = this.height;
                // Centers the view on world x 230; for example, width 240 gives scrollX = -(230 -
                // 120) = -110. scrollY aligns the bottom of the tree layer with the bottom of the
                // screen.
                TileMap.scrollX = -(230 - this.width / 2);
                TileMap.scrollY = -(TileMap.treeLayer.getHeight() - this.height);
                TileMap.scroll(0, 0);
            }
            menuY = height / 2;
            menuY = menuY - (bigLineHeight * 3);
            // Places the HUD: the score 26 pixels above the bottom, and the 39-pixel energy frame
            // starting 45 pixels from the right edge.
            footerY = this.height - 26;
            hudX = this.width - 44;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            if (marthaImage != null) {
                // A new hero replaces the old one in state 8, the main menu, so a size change
                // during a round ends that round and shows the menu.
                hero = new PlayerSprite(marthaImage, this.width / 2, width, height);
                hero.state = 8;
                hero.update();
                hero.setPosition(hero.screenX, hero.screenY);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Plays a sound resource if sound is enabled.
     * Waits until the player is prefetched before starting playback.
     * @param r1 resource name
     * @param volume volume level
     * @param loop number of loops
     */
    public static void playSound(String r1, byte volume, byte loop) {
        // Does nothing while sound is off; any failure in loading or playing is swallowed, and the
        // game carries on without sound.
        if (soundOn) {
            try {
                soundPlayer.load(r1, volume);
                // Spins until the player reports it is prefetched, and only then starts playback.
                while (!soundPlayer.isPrefetched()) {
                }
                soundPlayer.play(loop);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts the game loop thread.
     * Sets running flag to true and begins game.
     */
    public final void start() {
        running = true;
        // The thread is created only when none exists, so a second call just sets running again.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stops the game loop and releases resources.
     * Sets running flag to false and clears references.
     */
    public final void stop() {
        // Clearing running ends the loop in run after its current frame.
        layers = null;
        background = null;
        running = false;
        thread = null;
    }

    /**
     * Called when the canvas is hidden (e.g., app suspended).
     * Saves state, releases sound, and pauses gameplay as needed.
     */
    public final void hideNotify() {
        // showNotify is empty, so nothing recreates the released player when the canvas comes
        // back.
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        // Pauses only once: if the game is already paused, savedState keeps the state from before
        // the first pause. The hero stays on frame 16 until LEFT or FIRE resumes.
        if ((hero != null) && (hero.state != 15)) {
            savedState = hero.state;
            message = "PAUSE";
            hero.state = 15;
            hero.setFrame(16);
        }
    }

    /**
     * Called when the canvas is shown (e.g., app resumed).
     */
    public final void showNotify() {
    }

    /**
     * Main game loop. Handles timing, input, updates, and rendering.
     */
    public final void run() {
        graphics = getGraphics();
        this.width = getWidth();
        this.height = getHeight();
        // Frames are processed only while the canvas is shown.
        while (running) {
            if (isShown()) {
                try {
                    Thread.sleep(1L);
                    startTime = System.currentTimeMillis();
                    handleInput();
                    updateGame();
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    }
                    render();
                    Thread.sleep(1L);
                    endTime = System.currentTimeMillis();
                    elapsed = endTime - startTime;
                    synchronized (this) {
                        // Pads each frame to 60 ms: an elapsed time of 22 sleeps 38 ms, and a
                        // frame longer than 60 ms still sleeps 5 ms.
                        Thread.sleep(elapsed < 60L ? 60L - elapsed : 5L);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the next character in the custom alphabet.
     * Used for name entry (alphabet scrolling).
     * @param t the current character
     * @return the next character in the sequence
     */
    private static char nextChar(char t) {
        // Wraps from the last entry '_' back to '1'; a character not in charset, such as a space,
        // maps to '_'.
        for (int i = 0; i < charset.length; i++) {
            if (charset[i] == t) {
                return i < (charset.length - 1)
                        ? charset[i + 1] : charset[0];
            }
        }
        return '_';
    }

    /**
     * Returns the previous character in the custom alphabet.
     * Used for name entry (alphabet scrolling).
     * @param t the current character
     * @return the previous character in the sequence
     */
    private static char prevChar(char t) {
        // Wraps from '1' back to '_'; a character not in charset maps to '_'.
        for (int i = 0; i < charset.length; i++) {
            if (charset[i] == t) {
                return i > 0 ? charset[i - 1] : charset[charset.length - 1];
            }
        }
        return '_';
    }

    /**
     * Handles user input based on current game state.
     * Delegates to appropriate input handler for each screen.
     */
    private final void handleInput() {
        // Adds the action of the last keyPressed to the polled bits, so a press that is released
        // between two polls still registers once.
        keyStates = getKeyStates();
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
            default:
                break;
        }
        gameAction = -1;
        // Gameplay states use their own key handling and skip all the menu rules below.
        if ((hero.state == 4) || (hero.state == 2) || (hero.state == 17)) {
            handleGameKeys();
            return;
        }
        // instruction screens before a round
        if ((hero.state == 16) || (hero.state == 7) || (hero.state == 10)) {
            hero.cameraOffset = TileMap.scrollX - (hero.worldX - hero.cameraX);
            // FIRE ends the instruction screen. Timer 0 lets render start the round on its next
            // pass, remaining 0 makes the first landing spawn a wave, and bonus restarts at 5; the
            // current speed is saved before it is raised to minSpeed.
            if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                if (soundPlayer != null) {
                    soundPlayer.release();
                    soundPlayer = null;
                }
                timer = 0;
                remaining = 0;
                bonus = 5;
                hero.savedSpeed = hero.speed;
                if (hero.speed < minSpeed) {
                    hero.speed = minSpeed;
                }
            }
            return;
        }
        // State 12 asks whether to submit the score. Both answers first save the name to nameStore
        // entry 1; LEFT returns to the menu, while RIGHT sends the score and, through savedState
        // 8, returns to the menu once the result message closes.
        if ((inputDelay == 0) && (hero.state == 12)) {
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                try {
                    nameStore.setEntry(1, nameBuffer.toString());
                } catch (Exception exception) {
                }
                inputDelay = 5;
                hero.state = 8;
            }
            if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                try {
                    nameStore.setEntry(1, nameBuffer.toString());
                } catch (Exception exception) {
                }
                inputDelay = 5;
                submitScore();
                selected = 0;
                savedState = 8;
            }
            return;
        }
        // Each branch checks inputDelay 0, so a key still held from the previous screen does not
        // act again at once.
        if ((inputDelay == 0) && (hero.state == 11)) {
            handleNameEntry();
        } else if ((inputDelay == 0)
                && ((hero.state == 14)
                || (hero.state == 13)
                || (hero.state == 18))) {
            // The info screens (logo, local table and online table) close on LEFT or FIRE.
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0 || (keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                hero.state = 8;
                inputDelay = 5;
            }
        } else if ((inputDelay == 0) && (hero.state == 9)) {
            // On the final result screen, LEFT opens name entry only if rankOf places the score in
            // the local table (not negative); otherwise, or if the lookup throws, it goes to the
            // menu.
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                try {
                    if (scoreStore.rankOf(score) >= 0) {
                        hero.state = 11;
                    } else {
                        hero.state = 8;
                    }
                } catch (Exception exception0) {
                    hero.state = 8;
                    exception0.printStackTrace();
                }
                inputDelay = 5;
            }
        } else if ((inputDelay == 0) && (hero.state == 15)) {
            // Leaving the message screen resumes the saved state, or the menu if that value is 0
            // or less, then resets savedState to 8 for the next message.
            if (((keyStates & GameCanvas.LEFT_PRESSED) != 0) || ((keyStates & GameCanvas.FIRE_PRESSED) != 0)) {
                inputDelay = 5;
                hero.state = savedState > 0 ? savedState : 8;
                savedState = 8;
            }
        } else if (inputDelay == 0) {
            // Every other state, including the main menu and state 0, uses menu navigation.
            handleMenu();
        }
    }

    /**
     * Handles input during gameplay (states 2, 4 and 17).
     * Manages sequence progression and hero movement.
     */
    private final void handleGameKeys() {
        // Keys count only while a move sequence runs (sequenceDone false) and the debounce has run
        // out.
        if (!hero.sequenceDone && inputDelay == 0) {
            // Key round: currentMoves[0] lists the expected keys as codes 0 FIRE, 1 UP, 2 DOWN, 3
            // LEFT and 4 RIGHT. A right key advances at once; a key that matches hero.nextKey
            // after at least one step since the last key is queued as extraStep for updateGame.
            // Only the first pressed key, in the order LEFT, RIGHT, UP, DOWN, FIRE, is handled
            // each frame.
            if ((hero.state == 4)
                    && (hero.keyIndex < hero.currentMoves[0].length)) {
                if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                    if (hero.currentMoves[0][hero.keyIndex] == 3) {
                        advanceStep();
                    } else if ((hero.nextKey == 3) && (hero.stepsSinceKey > 0)) {
                        hero.extraStep = true;
                    }
                    // Any handled key, right or wrong, blocks further keys for three frames.
                    inputDelay = 3;
                    return;
                }
                if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                    if (hero.currentMoves[0][hero.keyIndex] == 4) {
                        advanceStep();
                    } else if ((hero.nextKey == 4) && (hero.stepsSinceKey > 0)) {
                        hero.extraStep = true;
                    }
                    inputDelay = 3;
                    return;
                }
                if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                    if (hero.currentMoves[0][hero.keyIndex] == 1) {
                        advanceStep();
                    } else if ((hero.nextKey == 1) && (hero.stepsSinceKey > 0)) {
                        hero.extraStep = true;
                    }
                    inputDelay = 3;
                    return;
                }
                if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                    if (hero.currentMoves[0][hero.keyIndex] == 2) {
                        advanceStep();
                    } else if ((hero.nextKey == 2) && (hero.stepsSinceKey > 0)) {
                        hero.extraStep = true;
                    }
                    inputDelay = 3;
                    return;
                }
                if ((keyStates & GameCanvas.FIRE_PRESSED) == 0) {
                    return;
                }
                if (hero.currentMoves[0][hero.keyIndex] == 0) {
                    advanceStep();
                } else if ((hero.nextKey == 0) && (hero.stepsSinceKey > 0)) {
                    hero.extraStep = true;
                }
                inputDelay = 3;
                return;
            }
            // Tap round: each new LEFT press moves two entries along the animation row, which
            // holds pairs of frame and transform codes.
            if (hero.state == 17) {
                if ((keyStates & GameCanvas.LEFT_PRESSED) != 0 && !buttonHeld) {
                    hero.rowPosition += 2;
                    // end of the sequence earns a growing bonus
                    if (hero.rowPosition >= (hero.currentMoves[hero.moveRow].length)) {
                        // Bonus starts at 5 from the instruction screen, so the first full row
                        // scores 10 and the next one 15.
                        bonus = bonus + 5;
                        hero.rowPosition = 0;
                        addPopup(hero.worldX, hero.screenY, "" + bonus, (byte) 2);
                        addScore(bonus);
                    }
                    setHeroFrame();
                    // Also lets updateGame play three more steps, and each of those can finish a
                    // row and score too.
                    animTicks = 3;
                    buttonHeld = true;
                }
                return;
            }
            if (hero.state != 2) {
                return;
            }
            // In the item round, LEFT and RIGHT shift hero.cameraX by 4 pixels, and scrollIntoView
            // follows the change.
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                if ((hero != null) && (inputDelay == 0)) {
                    hero.cameraX = hero.cameraX + 4;
                    hero.scrollIntoView();
                }
                return;
            }
            if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                if ((hero != null) && (inputDelay == 0)) {
                    hero.cameraX = hero.cameraX - 4;
                    hero.scrollIntoView();
                }
                return;
            }
            if ((keyStates & GameCanvas.FIRE_PRESSED) == 0) {
                return;
            }
            if ((inputDelay == 0) && (hero != null) && (hero.state == 0)) {
                hero.state = 10;
            }
            inputDelay = 5;
        }
    }

    /**
     * Advances the hero to the next step after a correct key press.
     */
    private void advanceStep() {
        // setHeroFrame must run before rowPosition moves two places, because it reads the pair at
        // the current position. keyIndex then points at the next expected key, onSequenceEnd may
        // switch rows and add points, and buildMoveString refreshes the label drawn under the
        // hero.
        setHeroFrame();
        hero.stepsSinceKey = 0;
        hero.keyIndex++;
        hero.rowPosition += 2;
        onSequenceEnd();
        hero.buildMoveString();
    }

    /**
     * Handles input during name input (high score entry).
     * Manages alphabet scrolling and cursor movement.
     */
    private final void handleNameEntry() {
        // LEFT stops at the first character.
        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            inputDelay = 5;
            if (cursorPos > 0) {
                cursorPos--;
            }
        }
        // RIGHT on the last character appends '_' while cursorPos is below maxNameLength; with the
        // limit of 8, the last append happens at cursorPos 7 and leaves 9 characters.
        if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            inputDelay = 5;
            if (cursorPos >= (nameBuffer.length() - 1)) {
                if (cursorPos < maxNameLength) {
                    nameBuffer.append("_");
                    cursorPos += 1;
                }
            } else {
                cursorPos += 1;
            }
        }
        // UP and DOWN scroll the character under the cursor through charset with wraparound; the
        // shorter delay of 3 frames makes a held key scroll faster than cursor moves.
        if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
            inputDelay = 3;
            char chr = nameBuffer.charAt(cursorPos);
            char t = nextChar(chr);
            nameBuffer.setCharAt(cursorPos, t);
        }
        if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            inputDelay = 3;
            char chr = nameBuffer.charAt(cursorPos);
            char t = prevChar(chr);
            nameBuffer.setCharAt(cursorPos, t);
        }
        // FIRE stores the name with underscores turned into spaces and the outer spaces trimmed,
        // so "AB_C__" becomes "AB C". It then moves to the submit question (state 12) even if
        // storing failed.
        if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
            inputDelay = 5;
            try {
                String str = nameBuffer.toString();
                str = str.replace('_', ' ').trim();
                scoreStore.addScore(score, str);
                if (namePending == 0) {
                    lastName = str;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            hero.state = 12;
        }
    }

    /**
     * Handles menu navigation and selection.
     * Supports multi-level menus and sub-options.
     */
    private final void handleMenu() {
        // Top level (pageStart 1) can move up to index 0. A sub menu stops at selected ==
        // pageStart, its first item.
        if ((keyStates & GameCanvas.UP_PRESSED) != 0 && (selected - 1 >= pageStart || selected == 1)) {
            inputDelay = 3;
            selected--;
        } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0 && (selected + 1 < pageStart + menuOptions && pageStart != 1 || pageStart == 1 && selected + 1 < menuOptions)) {
            inputDelay = 3;
            selected++;
        } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0 || ((keyStates & GameCanvas.FIRE_PRESSED) != 0)) {
            inputDelay = 5;
            boolean sub = false;
            // open the sub menu if the selected item has one
            for (int i = 0; i < menuIds.length; i++) {
                // An item opens a sub menu if any id lies strictly between (selected+1)*10 and
                // (selected+1)*10+9. For example, SETTINGS (id 2) finds 21, so pageStart and
                // selected become 20, which highlights id 21.
                if (menuIds[i] > (selected + 1) * 10
                        && menuIds[i] < (selected + 1) * 10 + 9) {
                    pageStart = (selected + 1) * 10;
                    selected = pageStart;
                    sub = true;
                    break;
                }
            }
            if (!sub) {
                // Items without a sub menu act by id: 1 starts a game, 4 shows the logo screen, 5
                // exits, 21 and 22 toggle sound and background, 31 shows the local scores and 32
                // fetches the online scores.
                switch (selected + 1) {
                    case 1:
                        startGame();
                        break;
                    case 2:
                        break;
                    case 4:
                        hero.state = 14;
                        inputDelay = 5;
                        break;
                    case 5:
                        running = false;
                        owner.exitApp();
                        break;
                    case 12:
                        hero.state = 0;
                        System.gc();
                        timer = resetValue;
                        break;
                    case 21:
                        soundOn = !soundOn;
                        if (soundOn) {
                            menuLabels[5] = "SOUND ON";
                            // A new player is made each time sound is switched on, and playSound
                            // starts the music file at once.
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
                    case 22:
                        backgroundOn = !backgroundOn;
                        if (backgroundOn) {
                            menuLabels[6] = "BACKGROUND ON";
                        } else {
                            menuLabels[6] = "BACKGROUND OFF";
                        }
                        break;
                    case 31:
                        hero.state = 13;
                        inputDelay = 5;
                        break;
                    case 32:
                        inputDelay = 5;
                        connectOnline();
                        break;
                    default:
                        break;
                }
            }
        } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            // LEFT goes back. For pageStart 20 or 30, dividing by 10 gives a value below 10, so
            // the top level returns with selected 0, the first item; at the top level 1 / 10 is 0
            // and gives the same result.
            inputDelay = 5;
            pageStart = pageStart / 10;
            if (pageStart < 10) {
                pageStart = 1;
                selected = 0;
            } else {
                pageStart = pageStart - 1;
                selected = pageStart;
            }
        }
    }

    /**
     * Fetches the online score list and shows it, or a failure message.
     */
    private void connectOnline() {
        // Set before any result, so that closing a failure message (state 15) leads to state 18.
        savedState = 18;
        try {
            // An earlier session is closed and stopped before a new ScoreSender is made.
            if (connection != null) {
                ScoreSender.closeConnections();
                ScoreSender.stop();
            }
            connection = new ScoreSender();
            ScoreSender.setChannelId(15);
            ScoreSender.setPassword("PASSWORD");
            ScoreSender.setGameId(0);
            new ScoreApi(connection);
            ScoreApi.resetView(0);
            // The reply is read later by drawOnlineScores from ScoreSender.message, which shows up
            // to five rows.
            ScoreApi.fetchScores(0, 5);
            // Blocks the game thread, with no rendering, until ScoreSender reports state 1 or 3 or
            // a nonzero status. A positive status counts as failure.
            while (ScoreSender.status != 1
                    && ScoreSender.status != 3 && ScoreSender.result == 0)
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException ie) {
                    message = "CONNECT FAILED!";
                    hero.state = 15;
                }
            // Once the wait ends, a positive result shows the failure message; anything else shows
            // the online table.
            if (ScoreSender.result > 0) {
                message = "CONNECT FAILED!";
                hero.state = 15;
            } else {
                hero.state = 18;
            }
            ScoreSender.closeConnections();
            ScoreSender.stop();
            return;
        } catch (SecurityException se) {
        } catch (Exception e) {
        }
        // Reached only when one of the catches above ran.
        message = "CONNECT FAILED!";
        hero.state = 15;
    }

    /**
     * Sends the current score online and shows the result message.
     */
    private final void submitScore() {
        try {
            if (connection != null) {
                ScoreSender.closeConnections();
                ScoreSender.stop();
            }
            connection = new ScoreSender();
            ScoreSender.setChannelId(15);
            ScoreSender.setPassword("PASSWORD");
            ScoreSender.setGameId(0);
            // Extra data sent with the score: the sound and background flags, then the
            // games-started count; sound on, background off and 7 games give "1 0 7".
            String dump = "";
            dump = soundOn ? (dump + "1 ") : (dump + "0 ");
            dump = backgroundOn ? (dump + "1 ") : (dump + "0 ");
            ScoreSender.setDump(dump + savedCount);
            new ScoreApi(connection);
            // When no name was entered in this session, the top name of the local table is sent.
            if (lastName.equals("")) {
                lastName = savedNames[0];
            }
            String nScore = "" + score;
            ScoreApi.submitScore(lastName, score, nScore);
            // Waits as connectOnline does, until status is 1 or 3 or result is nonzero.
            while (ScoreSender.status != 1
                    && ScoreSender.status != 3 && ScoreSender.result == 0)
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException ie) {
                    message = "SENDING FAILED!";
                    hero.state = 15;
                }
            // Either way the message screen follows; handleInput has set savedState to 8, so
            // closing the message returns to the menu.
            message = (ScoreSender.result > 0) ? "SENDING FAILED!"
                    : "SCORE ONLINE";
            hero.state = 15;
            ScoreSender.closeConnections();
            ScoreSender.stop();
            return;
        } catch (SecurityException se) {
        } catch (Exception e) {
        }
        message = "SENDING FAILED!";
        hero.state = 15;
    }

    /**
     * Initializes and starts a new game session.
     * Resets all game state variables and hero position.
     */
    private void startGame() {
        System.gc();
        try {
            // Stores the new games-started count first; a store failure is only printed.
            savedCount++;
            nameStore.setEntry(0, savedCount + "");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // State 10 is the first instruction screen; when its round starts, render raises setGroup
        // from -1 to 0.
        hero.state = 10;
        energy = 150;
        timer = resetValue;
        score = 0;
        scoreText = "0";
        scoreWidth = mediumFont.stringWidth(scoreText);
        hero.blinkFrames = null;
        hero.stepTimer = 0;
        hero.extraStep = false;
        hero.cameraX = 0;
        // Same starting scroll as in updateLayout.
        TileMap.scrollX = -(230 - this.width / 2);
        TileMap.setScrollPosition(TileMap.scrollX, TileMap.scrollY);
        // Clears popups left over from the previous game.
        for (int i = 0; i < particles.length; i++) {
            particles[i] = null;
        }
        hero.rowPosition = 0;
        // Row 0 of currentMoves holds key codes, so the animation starts at row 1, position 0;
        // sequenceDone true keeps the hero still until a round starts.
        hero.moveRow = 1;
        hero.moveSet = -1;
        hero.sequenceDone = true;
        hero.speed = PlayerSprite.startSpeed;
        hero.savedSpeed = PlayerSprite.startSpeed;
        hero.setGroup = -1;
        hero.level = 0;
        hero.itemRound = 0;
        hero.reset();
        // Shows the first frame of sequence 1.
        hero.setFrame(hero.currentMoves[hero.moveRow][hero.rowPosition]);
    }

    /**
     * Adds a new popup effect at the given position with the given text and type.
     * Used for score feedback, bonuses, etc.
     * @param x x position
     * @param y y position
     * @param text text to display
     * @param type popup type
     */
    public static void addPopup(int x, int y, String text, byte type) {
        // When all ten slots are busy, the popup is dropped.
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] == null) {
                particles[i] = new FrameConfig(x, y, type);
                particleTexts[i] = text;
                return;
            }
        }
    }

    /**
     * Updates and renders all active popup effects.
     * Removes expired popups.
     */
    private final void drawPopups() {
        // update advances the popup and returns true once it is finished, which frees the slot for
        // addPopup.
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null) {
                boolean done;
                done = particles[i].update();
                if (done) {
                    particles[i] = null;
                } else {
                    smallFont.drawString(graphics, particleTexts[i],
                            particles[i].positionX, particles[i].positionY,
                            smallFont.stringWidth(particleTexts[i]),
                            smallLineHeight, 8);
                }
            }
        }
    }

    /**
     * Renders the hero's key label below the sprite.
     */
    private final void drawHeroLabel() {
        // Centers hero.moveString horizontally, 34 pixels below the hero's screen y.
        labelWidth = smallFont.stringWidth(hero.moveString);
        smallFont.drawString(graphics, hero.moveString, (width - labelWidth) >> 1,
                hero.screenY + 34, labelWidth, smallLineHeight, 8);
    }

    /**
     * Draws the background gradient or a plain color.
     */
    private final void drawBackground() {
        if (backgroundOn) {
            // Bands are 32 pixels tall and drawn from the bottom row up, starting with gradient
            // entry 99 and stepping back 3 entries per band, so each band is darker than the one
            // below. For height 320, drawing runs from row 10 to row -7 and ends on entry 48.
            int grad = 99;
            int row = 0;
            int gradR, gradG, gradB;
            row = (height >> 5) + 1;
            // Bands continue to row -7, up to 224 pixels above the top, so a shifted
            // hero.cameraY still leaves the screen filled.
            while (--row >= -7) {
                gradR = gradient[grad * 3];
                gradG = gradient[grad * 3 + 1];
                gradB = gradient[grad * 3 + 2];
                graphics.setColor(gradR, gradG, gradB);
                // The bands move with hero.cameraY.
                graphics.fillRect(0, (row << 5) - hero.cameraY, width, 32);
                grad -= 3;
                if (grad < 0) {
                    grad = 0;
                }
            }
        } else {
            // With the background option off, one flat blue fill replaces the bands.
            graphics.setColor(110, 110, 255);
            graphics.fillRect(0, 0, width, height);
        }
    }

    /**
     * Main rendering method. Draws the current screen based on hero.state.
     */
    private final void render() {
        // The debounce counts down here, once per frame, in every state.
        if (inputDelay > 0) {
            inputDelay--;
        }
        // Besides drawing, several cases switch hero.state once their timer is 0, so rounds start
        // during render rather than during input.
        switch (hero.state) {
            case 0:
                drawScoreLine();
                break;
            case 2:
            case 4:
            case 17:
                drawBackground();
                layers.paint(graphics, 0, 0);
                hero.render(graphics);
                drawPopups();
                drawEnergyBar();
                // The key label appears only in the key round, and the item tiles only in the item
                // round.
                if (hero.state == 4) {
                    drawHeroLabel();
                }
                if ((hero.state == 2) && (items != null)) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] != null) {
                            items[i].paint(graphics);
                        }
                    }
                }
                break;
            // Item round instruction: itemRound 0, 1 and 2 show the bird, apple and gate texts.
            // These branches flush the screen themselves because they return before the flush at
            // the end.
            case 7:
                drawBackground();
                layers.paint(graphics, 0, 0);
                hero.render(graphics);
                drawPopups();
                drawEnergyBar();
                hero.sequenceDone = true;
                if (timer > 0) {
                    switch (hero.itemRound) {
                        case 0:
                            drawMenu(1);
                            flushGraphics();
                            return;
                        case 1:
                            drawMenu(2);
                            flushGraphics();
                            return;
                        case 2:
                            drawMenu(3);
                            flushGraphics();
                            return;
                        default:
                            flushGraphics();
                            return;
                    }
                }
                // Once the screen is closed, and only while hero.pointIndex is below 3, the item
                // round starts with 5 empty item slots and a speed of 55 less 3 per level, so
                // level 2 gives 49.
                if (hero.pointIndex < 3) {
                    items = new Tile[5];
                    hero.state = 2;
                    hero.speed = 55 - hero.level * 3;
                    timer = resetValue;
                    menuItems = null;
                    hero.moveSet = -1;
                    hero.reset();
                    // Music that played on the menu stops when a round starts.
                    if (soundPlayer != null) {
                        soundPlayer.release();
                        soundPlayer = null;
                    }
                }
                break;
            case 8:
                drawBackground();
                layers.paint(graphics, 0, 0);
                hero.render(graphics);
                drawMainMenu();
                break;
            case 9:
                drawBackground();
                layers.paint(graphics, 0, 0);
                hero.render(graphics);
                drawPopups();
                bigFont.drawString(graphics, "FINAL RESULT", (width - bigFont.stringWidth("FINAL RESULT")) / 2, 0, bigFont.stringWidth("FINAL RESULT"), bigLineHeight, 8);
                drawScoreLine();
                lineName = "lBACK";
                smallFont.drawString(graphics, lineName, (width - smallFont.stringWidth(lineName)) >> 1, height - smallLineHeight, smallFont.stringWidth(lineName), smallLineHeight, 8);
                break;
            // Key round instruction, shown with timeMenu until FIRE sets timer to 0.
            case 10:
                drawBackground();
                layers.paint(graphics, 0, 0);
                hero.render(graphics);
                drawPopups();
                hero.sequenceDone = true;
                drawEnergyBar();
                if (timer > 0) {
                    drawMenu(0);
                    break;
                }
                // Starting the key round: setGroup goes up by 1, and once it reaches 6 it restarts
                // at 2 with speed back at minSpeed; the speed never starts below minSpeed.
                // inputDelay 2 ignores keys for two frames, so the FIRE press that closed the
                // screen is not taken as a move.
                if (hero.pointIndex < 3) {
                    hero.state = 4;
                    hero.setGroup++;
                    timer = resetValue;
                    inputDelay = 2;
                    if (hero.setGroup >= 6) {
                        hero.setGroup = 2;
                        hero.speed = minSpeed;
                    }
                    if (hero.speed <= minSpeed) {
                        hero.speed = minSpeed;
                    }
                    menuItems = null;
                    hero.moveSet = -1;
                    hero.reset();
                    if (soundPlayer != null) {
                        soundPlayer.release();
                        soundPlayer = null;
                    }
                }
                break;
            case 11:
                drawScoreEntry();
                break;
            case 12:
                drawSubmitPrompt();
                break;
            case 13:
                drawFamousCows();
                break;
            case 14:
                drawBackground();
                layers.paint(graphics, 0, 0);
                hero.render(graphics);
                drawLogo();
                break;
            case 15:
                drawMessage();
                break;
            // Tap round instruction, shown with fastMenu.
            case 16:
                drawBackground();
                layers.paint(graphics, 0, 0);
                hero.render(graphics);
                drawPopups();
                hero.sequenceDone = true;
                drawEnergyBar();
                if (timer > 0) {
                    drawMenu(4);
                    break;
                }
                // The tap round's speed grows with setGroup, 60 plus 5 per group, so group 3 gives
                // 75. currentMoves becomes a single expected key {1} plus the hero's tapSequence
                // as the animation row, and the label becomes "l".
                if (hero.pointIndex < 3) {
                    hero.state = 17;
                    hero.speed = 60 + hero.setGroup * 5;
                    hero.reset();
                    timer = resetValue;
                    hero.currentMoves = new byte[][]{{1}, hero.tapSequence};
                    hero.moveString = "l";
                    menuItems = null;
                    if (soundPlayer != null) {
                        soundPlayer.release();
                        soundPlayer = null;
                    }
                }
                break;
            case 18:
                drawOnlineScores();
                break;
            default:
                break;
        }
        flushGraphics();
    }

    /**
     * Draws the online score list received from the server (";"-separated fields).
     */
    private void drawOnlineScores() {
        drawBackground();
        layers.paint(graphics, 0, 0);
        hero.render(graphics);
        lineName = "ONLINE COWS";
        bigFont.drawString(graphics, lineName, (width - bigFont.stringWidth(lineName)) >> 1, 0,
                bigFont.stringWidth(lineName), bigLineHeight, 8);
        lineName = "lBACK";
        smallFont.drawString(graphics, lineName,
                (width - smallFont.stringWidth(lineName)) >> 1,
                height - smallLineHeight,
                smallFont.stringWidth(lineName),
                smallLineHeight,
                8);
        // Rows are bigLineHeight apart, starting bigLineHeight + 20 pixels from the top.
        int startY = bigLineHeight + 20;
        try {
            int startIndex = 0;
            // Reads ScoreSender.message as fields separated by ';', two per row: the first is
            // drawn right-aligned and the second left-aligned. "500;ABC;400;XYZ;" gives the rows
            // ABC 500 and XYZ 400.
            int endIndex = ScoreSender.message.indexOf(";", 0);
            for (int n = 0; n < 5; n++) {
                lineValue = ScoreSender.message.substring(startIndex, endIndex);
                startIndex = ScoreSender.message.indexOf(";", endIndex + 1);
                lineText = ScoreSender.message.substring(endIndex + 1, startIndex);
                endIndex = ScoreSender.message.indexOf(";", startIndex + 1);
                startIndex++;
                mediumFont.drawString(graphics, lineText, 1, startY + n * bigLineHeight, mediumFont.stringWidth(lineText), mediumLineHeight, 8);
                mediumFont.drawString(graphics, lineValue, width - mediumFont.stringWidth(lineValue), startY + n * bigLineHeight, mediumFont.stringWidth(lineValue), mediumLineHeight, 8);
                // Stops after the row that has no further separator; a message with fewer fields
                // makes substring throw, and the catch ends the drawing.
                if (endIndex < 0) {
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the score and the energy bar at the bottom of the screen.
     */
    private void drawEnergyBar() {
        mediumFont.drawString(graphics, scoreText, 10, footerY, scoreWidth, mediumLineHeight, 8);
        graphics.setColor(0, 0, 0);
        // A 39 by 12 black frame holds the bar. The bar is energy / 4 pixels wide, so the cap of
        // 150 gives 37 pixels, and it turns red at 25 or less.
        graphics.fillRect(hudX - 1, footerY, 39, 12);
        if (energy > 150) {
            energy = 150;
        }
        if (energy > 25) {
            graphics.setColor(0, 255, 0);
        } else {
            graphics.setColor(255, 0, 0);
        }
        graphics.fillRect(hudX, footerY + 1, energy >> 2, 10);
    }

    /**
     * Draws the name entry screen with the scrolling alphabet around the cursor.
     */
    private void drawScoreEntry() {
        drawBackground();
        layers.paint(graphics, 0, 0);
        hero.render(graphics);
        lineName = "SCORE ";
        lineName = lineName + " " + score;
        mediumFont.drawString(graphics, lineName, 10, centerX - (bigLineHeight << 1),
                mediumFont.stringWidth(lineName), mediumLineHeight, 8);
        String str = nameBuffer.toString();
        char chars[] = str.toCharArray();
        // The character under the cursor is drawn in the big font at 15 pixels per place, with its
        // charset neighbours around it; the others are drawn in the medium font at 14 pixels per
        // place.
        for (int i = 0; i < chars.length; i++) {
            String st = String.valueOf(chars[i]);
            if (st.equals("_")) {
                st = " ";
            }
            if (i == cursorPos) {
                int centPos = height / 2;
                bigFont.drawString(graphics, st, 20 + i * 15, centPos, bigFont.stringWidth(st),
                        bigLineHeight, 8);
                // Four steps back and then one forward give the three characters before the
                // current one; after skipping the current one, the second loop gives the three
                // after it. At 'A' the left side shows 8, 9, 0 and the right B, C, D, the nearest
                // ones lowest and the farthest 3 pixels higher.
                char t = prevChar(prevChar(prevChar(prevChar(chars[i]))));
                for (int j = 0; j < 3; j++) {
                    st = String.valueOf(t = nextChar(t));
                    if (st.equals("_")) {
                        st = " ";
                    }
                    smallFont.drawString(graphics, st, -9 + i * 15 + j * 10, centPos - smallLineHeight - (3 - j * 3), smallFont.stringWidth(st), smallFont.getHeight(), 8);
                }
                t = nextChar(t);
                for (int j = 1; j < 4; j++) {
                    st = String.valueOf(t = nextChar(t));
                    if (st.equals("_")) {
                        st = " ";
                    }
                    smallFont.drawString(graphics, st, 20 + i * 15 + j * 10, centPos - smallLineHeight - (j - 2) * 3, smallFont.stringWidth(st), smallFont.getHeight(), 8);
                }
            } else {
                mediumFont.drawString(graphics, st, 20 + i * 14, height / 2,
                        bigFont.stringWidth(st), mediumLineHeight, 8);
            }
        }
        lineName = "cFINISH";
        smallFont.drawString(graphics, lineName, (width - smallFont.stringWidth(lineName)) >> 1, height - smallLineHeight, smallFont.stringWidth(lineName), smallLineHeight, 8);
    }

    /**
     * Asks whether the score should be submitted online.
     */
    private void drawSubmitPrompt() {
        drawBackground();
        layers.paint(graphics, 0, 0);
        hero.render(graphics);
        lineName = "SCORE ";
        lineName = lineName + " " + score;
        mediumFont.drawString(graphics, lineName, 10, centerX - (bigLineHeight << 1),
                mediumFont.stringWidth(lineName), mediumLineHeight, 8);
        lineName = "SUBMIT?";
        mediumFont.drawString(graphics, lineName, centerX - (mediumFont.stringWidth(lineName) >> 1), height >> 1,
                mediumFont.stringWidth(lineName), mediumLineHeight, 8);
        // The left and right sides of this hint match state 12 in handleInput, where LEFT declines
        // and RIGHT sends the score.
        lineName = "lNO  YESr";
        smallFont.drawString(graphics, lineName, (width - smallFont.stringWidth(lineName)) >> 1,
                height - smallLineHeight, smallFont.stringWidth(lineName), smallLineHeight, 8);
    }

    /**
     * Draws the instruction text for the given round type.
     * @param screen index of the instruction text
     */
    private void drawMenu(int screen) {
        // The text is chosen only while menuItems is null, so once it is cached the screen
        // argument is ignored until render clears menuItems at a round start; the widths are
        // cached with it.
        if (menuItems == null) {
            switch (screen) {
                case 0:
                    menuItems = timeMenu;
                    break;
                case 1:
                    menuItems = catchMenu;
                    break;
                case 2:
                    menuItems = pickMenu;
                    break;
                case 3:
                    menuItems = passMenu;
                    break;
                case 4:
                    menuItems = fastMenu;
                    break;
                case 5:
                    menuItems = leavesMenu;
                    break;
                default:
                    break;
            }
            optionCount = menuItems.length;
            menuWidths = new int[optionCount];
            for (int i = 0; i < optionCount; i++) {
                menuWidths[i] = smallFont.stringWidth(menuItems[i]);
            }
        }
        // Lines start 20 pixels down, one small line apart and centered on centerX; the START hint
        // sits two lines below the last one.
        for (int i = 0; i < optionCount; i++) {
            lineName = menuItems[i];
            smallFont.drawString(graphics, lineName, centerX - (menuWidths[i] >> 1),
                    smallLineHeight * i + 20, menuWidths[i], smallLineHeight, 8);
        }
        labelWidth = smallFont.stringWidth("cSTART");
        smallFont.drawString(graphics, "cSTART", ((width - labelWidth) >> 1), smallLineHeight * (menuItems.length + 2) + 20,
                labelWidth, smallLineHeight, 8);
    }

    /**
     * Updates all game logic for the current state.
     * Handles hero animation, item movement, collision, spawning, and scoring.
     */
    private final void updateGame() {
        // ====== UPDATE HERO SPRITE ANIMATION ======
        if (hero.state != 17 && !hero.sequenceDone && hero.stepTimer++ > hero.stepDelay) {
            // stepTimer is post-incremented only when the first two tests pass, so a step fires
            // once every stepDelay + 2 frames; with stepDelay 2, the hero steps on every fourth
            // frame.
            hero.stepTimer = 0;
            // Step limit reached: only a queued key press moves on
            if (hero.stepsSinceKey >= hero.stepsPerKey && hero.keyIndex != hero.currentMoves[0].length) {
                // A queued extraStep advances the animation one step without moving keyIndex and
                // keeps stepsSinceKey at the limit, so the hero still waits for the right key.
                if (hero.extraStep) {
                    hero.stepsSinceKey = hero.stepsPerKey;
                    hero.extraStep = false;
                    setHeroFrame();
                    hero.rowPosition += 2;
                    onSequenceEnd();
                    hero.buildMoveString();
                }
            } else {
                // Below the limit the animation runs on its own, counting the steps since the last
                // correct key.
                hero.stepsSinceKey++;
                setHeroFrame();
                hero.rowPosition += 2;
                onSequenceEnd();
            }
        } else if ((hero.state == 17) && (animTicks > 0)) {
            // Tap round: the same row advance and bonus as a tap in handleGameKeys, once per frame
            // while animTicks lasts.
            setHeroFrame();
            hero.rowPosition += 2;
            if (hero.rowPosition >= hero.currentMoves[hero.moveRow].length) {
                hero.rowPosition = 0;
                bonus += 5;
                addPopup(hero.worldX, hero.screenY, "" + bonus, (byte) 2);
                addScore(bonus);
            }
            animTicks--;
        }
        // hero.update runs once per frame in every state.
        hero.update();

        // ====== ITEM MOVEMENT & COLLISION ======
        if (hero.state == 2) {
            // spawnNext turns true after the first live item, which marks the front item of the
            // wave.
            boolean spawnNext = false, checkHit = true;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    boolean pixelLevel = false;
                    items[i].nextFrame();
                    if (hero.itemRound == 0) {
                        // Birds
                        pixelLevel = true;
                        // Birds move 2 plus 2 times the level world pixels per frame, 6 at level
                        // 2, and are placed relative to the tile scroll.
                        items[i].x = items[i].x - (2 + (hero.level << 1));
                        items[i].setPosition(TileMap.scrollX - items[i].x, TileMap.scrollY - items[i].y);

                        // Remove if off-screen
                        if (items[i].getX() > (width - hero.cameraX + 50)) {
                            items[i] = null;
                            remaining--;
                        }
                        spawnNext = true;
                    } else {
                        items[i].setPosition(TileMap.scrollX - items[i].x, TileMap.scrollY - items[i].y);
                        if (hero.itemRound == 1) {
                            // Apples
                            if (!spawnNext) {
                                // Only the front apple is animated and marked active; the apples
                                // behind it are held on frame 3, and once set, active stays set.
                                if (!items[i].active) {
                                    items[i].active = true;
                                    items[i].setFrameSequence(new int[]{2, 2, 3, 3});
                                }
                            } else {
                                items[i].setFrameSequence(new int[]{3});
                            }
                            spawnNext = true;
                        } else if (hero.itemRound == 2) {
                            // Gates
                            if (!spawnNext) {
                                // The front gate pair, meaning the first live even item and the
                                // odd item after it, is made active with flySeq; once an odd item
                                // has been seen, every later gate uses hopSeq.
                                if (!items[i].active) {
                                    items[i].active = true;
                                    items[i].setFrameSequence(flySeq);
                                }
                                if (i % 2 != 0) {
                                    spawnNext = true;
                                }
                            } else {
                                items[i].setFrameSequence(hopSeq);
                                spawnNext = true;
                            }
                        }
                    }
                    // ====== COLLISION DETECTION ======
                    if (checkHit && items[i] != null && hero.collidesWith(items[i], pixelLevel)) {
                        boolean hit = false;
                        switch (hero.itemRound) {
                            case 0:
                                // A bird adds energy but not bonus, so it scores the current
                                // bonus, which is 5 after a landing.
                                hit = true;
                                items[i] = null;
                                energy++;
                                break;
                            case 1:
                                hit = true;
                                // Only the active front apple raises bonus and energy; touching
                                // any other apple still removes it and scores the current bonus.
                                if (items[i].active) {
                                    bonus += 5;
                                    energy++;
                                }
                                items[i] = null;
                                break;
                            case 2:
                                // Gates come in pairs; both halves are removed
                                if (i % 2 == 0) {
                                    if ((items[i].getX() + 1) < hero.getX()) {
                                        hit = true;
                                        if (items[i].active) {
                                            bonus += 5;
                                            energy++;
                                        }
                                        items[i] = null;
                                        items[i + 1] = null;
                                    }
                                } else if ((items[i].getX() - 22) > hero.getX()) {
                                    hit = true;
                                    if (items[i].active) {
                                        bonus += 5;
                                        energy++;
                                    }
                                    items[i] = null;
                                    items[i - 1] = null;
                                }
                                break;
                            default:
                                break;
                        }
                        // Each hit scores the bonus after the item's raise, so three front apples
                        // taken in one jump score 10, 15 and 20.
                        if (hit) {
                            remaining--;
                            addPopup(hero.getX(), hero.getY(), "" + bonus, (byte) 2);
                            addScore(bonus);

                            // Only one hit per update
                            checkHit = false;
                        }
                    }
                }
            }
            // ====== ITEM SPAWNING (when all are gone) ======
            if (remaining <= 0 && PlayerSprite.justLanded) {
                // A new wave spawns only on the first landing after the last item is gone. spawnX
                // is scrollX - centerX + 80, so width 240 gives -110 - 120 + 80 = -150.
                int spawnX = TileMap.scrollX - centerX + 80;
                PlayerSprite.justLanded = false;
                remaining = 0;
                bonus = 5;
                switch (hero.itemRound) {
                    case 0: {
                        // Spawn up to 5 birds
                        int posIndex = Math.abs((new Random().nextInt()) % 4 * 10);
                        for (int i = 0; i < 5; ++i) {
                            try {
                                // An item is placed only if its height, peakY plus the table
                                // offset less 12 times (level mod 3), lies strictly between peakY
                                // and height - 70; at level 4, an offset of 10 becomes -2 and is
                                // skipped. Birds keep the existing items array and take their x
                                // from scrollX rather than spawnX.
                                if ((hero.peakY + (birdOffsets[1 + (i << 1) + posIndex] - (12 * (hero.level % 3)))) < (height - 70)
                                        && (hero.peakY + (birdOffsets[1 + (i << 1) + posIndex] - (12 * (hero.level % 3)))) > hero.peakY) {
                                    items[i] = new Tile(tiles, (TileMap.scrollX - birdOffsets[(i << 1) + posIndex]),
                                            (TileMap.scrollY - (hero.peakY + (birdOffsets[1 + (i << 1) + posIndex] - (12 * (hero.level % 3))))));
                                    items[i].setFrameSequence(birdFrames);
                                    remaining++;
                                }
                            } catch (IOException e) {
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Spawn up to 6 apples
                        items = new Tile[6];
                        // appleOffsets has 11 rows of 12 values (6 x/y pairs), so hero.moveSet
                        // must be 0..10 here.
                        int posIndex = hero.moveSet * 12;
                        // Same height test as for birds; each apple placed adds 1 to remaining.
                        for (int i = 0; i < 6; ++i) {
                            try {
                                if ((hero.peakY + (appleOffsets[1 + (i << 1) + posIndex] - (12 * (hero.level % 3)))) < (height - 70)
                                        && (hero.peakY + (appleOffsets[1 + (i << 1) + posIndex] - (12 * (hero.level % 3)))) > hero.peakY) {
                                    items[i] = new Tile(tiles, (spawnX - appleOffsets[(i << 1) + posIndex]),
                                            (TileMap.scrollY - (hero.peakY + (appleOffsets[1 + (i << 1) + posIndex] - (12 * (hero.level % 3))))));
                                    items[i].setFrameSequence(appleFrames);
                                    remaining++;
                                }
                            } catch (IOException e) {
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Spawn up to 5 gates, each made of two items
                        items = new Tile[10];
                        // gateOffsets has 12 rows of 15 values (5 triples: left x, right x, y),
                        // so hero.moveSet must be 0..11 here.
                        int posIndex = hero.moveSet * 15;
                        // Both posts of a gate share one height test and one y, and the pair adds
                        // only 1 to remaining, matching the single decrement when a pair is hit.
                        for (int i = 0; i < 5; ++i) {
                            try {
                                if ((hero.peakY + (gateOffsets[2 + (i * 3) + posIndex] - (12 * (hero.level % 3)))) < (height - 70)
                                        && (hero.peakY + (gateOffsets[2 + (i * 3) + posIndex] - (12 * (hero.level % 3)))) > hero.peakY) {
                                    items[i * 2] = new Tile(tiles, (spawnX - gateOffsets[(i * 3) + posIndex]),
                                            (TileMap.scrollY - (hero.peakY + (gateOffsets[2 + (i * 3) + posIndex] - (12 * (hero.level % 3))))));
                                    items[i * 2 + 1] = new Tile(tiles, (spawnX - gateOffsets[1 + (i * 3) + posIndex]),
                                            (TileMap.scrollY - (hero.peakY + (gateOffsets[2 + (i * 3) + posIndex] - (12 * (hero.level % 3))))));
                                    items[i * 2].setFrameSequence(hopSeq);
                                    items[i * 2 + 1].setFrameSequence(hopSeq);
                                    remaining++;
                                }
                            } catch (IOException e) {
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (PlayerSprite.justLanded) {
                // A landing with items still left only restarts the bonus chain at 5.
                PlayerSprite.justLanded = false;
                bonus = 5;
            }
        }

        // ====== GAME OVER CHECK ======
        if (energy < 0) {
            // Energy below 0 ends the game: it is shown as 0, and state 9 shows the final result.
            energy = 0;
            hero.pointIndex = 0;
            hero.state = 9;
        }
    }

    /**
     * Moves to the next sequence when the current one is finished and awards points.
     * A completed round is rated by the hero's hit count.
     */
    private static void onSequenceEnd() {
        // Runs after rowPosition has moved; finishing a row that is not the last scores 10 and
        // moves on to the next row.
        if (hero.rowPosition >= hero.currentMoves[hero.moveRow].length) {
            hero.moveRow++;
            hero.rowPosition = 0;
            int pts;
            // After the last row the hero goes back to row 1 on frame 8 with no transform and
            // stays still until the next round. The rating uses pointCount - pointIndex: above 20
            // gives PERFECT, 50 points and addSpeed(1); 11 to 20 gives GREAT and 30; 6 to 10 gives
            // GOOD and 20; 5 or less gives nothing. For example, 25 - 8 = 17 rates GREAT.
            if (hero.moveRow >= hero.currentMoves.length) {
                hero.moveRow = 1;
                hero.setFrame(8);
                hero.setTransform(Sprite.TRANS_NONE);
                hero.sequenceDone = true;
                if ((hero.pointCount - hero.pointIndex) > 20) {
                    addPopup(hero.worldX, hero.screenY, "PERFECT", (byte) 2);
                    addScore(50);
                    hero.addSpeed(1);
                    return;
                }
                if ((hero.pointCount - hero.pointIndex) > 10) {
                    addPopup(hero.worldX, hero.screenY, "GREAT", (byte) 2);
                    pts = 30;
                } else {
                    if ((hero.pointCount - hero.pointIndex) <= 5) {
                        return;
                    }
                    addPopup(hero.worldX, hero.screenY, "GOOD", (byte) 2);
                    pts = 20;
                }
            } else {
                pts = 10;
            }
            addScore(pts);
        }
    }

    /**
     * Adds points to the player's score and updates display.
     * @param points number of points to add
     */
    public static void addScore(int points) {
        score += points;
        // A negative total is floored at 0; the text and its width are cached for drawEnergyBar.
        if (score < 0) {
            score = 0;
        }
        scoreText = "" + score;
        scoreWidth = mediumFont.stringWidth(scoreText);
    }

    /**
     * Sets the hero's current animation frame and transform based on sequence.
     * Each code in the sequence selects one sprite transform.
     */
    private static void setHeroFrame() {
        // Reads a frame index at rowPosition and a transform code at rowPosition + 1, which is why
        // every caller steps rowPosition by 2; codes outside 0 to 7 leave the transform unchanged.
        hero.setFrame(hero.currentMoves[hero.moveRow][hero.rowPosition]);
        switch (hero.currentMoves[hero.moveRow][hero.rowPosition + 1]) {
            case 0:
                hero.setTransform(Sprite.TRANS_NONE);
                break;
            case 1:
                hero.setTransform(Sprite.TRANS_MIRROR_ROT90);
                break;
            case 2:
                hero.setTransform(Sprite.TRANS_ROT90);
                break;
            case 3:
                hero.setTransform(Sprite.TRANS_MIRROR_ROT180);
                break;
            case 4:
                hero.setTransform(Sprite.TRANS_ROT180);
                break;
            case 5:
                hero.setTransform(Sprite.TRANS_MIRROR_ROT270);
                break;
            case 6:
                hero.setTransform(Sprite.TRANS_ROT270);
                break;
            case 7:
                hero.setTransform(Sprite.TRANS_MIRROR);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the main menu page and highlights the selected item.
     */
    private final void drawMainMenu() {
        // menuOptions is recounted on each draw and read by the DOWN test in handleMenu, so the
        // menu must be drawn before its input is handled. The item with id selected + 1 is drawn
        // in the big font, and the other items of the page, ids pageStart to pageStart + 8, in the
        // small font; each takes the next slot, bigLineHeight apart from menuY + menuGap.
        menuOptions = 0;
        for (int i = 0; i < menuLabels.length; i++) {
            if (menuIds[i] == (selected + 1)) {
                bigFont.drawString(graphics, menuLabels[i], (width - bigFont.stringWidth(menuLabels[i])) >> 1,
                        menuY + menuOptions * bigLineHeight + menuGap, bigFont.stringWidth(menuLabels[i]),
                        bigLineHeight, 8);
            } else if ((menuIds[i] < (pageStart + 9)) && (menuIds[i] >= pageStart)) {
                smallFont.drawString(graphics, menuLabels[i], (width - smallFont.stringWidth(menuLabels[i])) / 2,
                        menuY + menuOptions * bigLineHeight + menuGap, smallFont.stringWidth(menuLabels[i]),
                        smallFont.getHeight(), 8);
            } else {
                continue;
            }
            menuOptions++;
        }
        // A pageStart of 9 or more means a sub menu is open.
        lineName = pageStart >= 9 ? "lBACK" : "cSELECT";
        smallFont.drawString(graphics, lineName, (width - smallFont.stringWidth(lineName)) >> 1,
                height - smallLineHeight, smallFont.stringWidth(lineName), smallLineHeight, 8);
    }

    /**
     * Draws the splash logo ("BY" with a picture, or a text fallback).
     */
    private final void drawLogo() {
        lineName = "BY";
        bigFont.drawString(graphics, lineName, centerX - (bigFont.stringWidth(lineName) >> 1),
                (height >> 1) - 18, bigFont.stringWidth(lineName), bigLineHeight, 8);
        try {
            // Draws the logo image below "BY", its left edge 62 pixels left of center; if drawing
            // throws, a line of text is shown instead.
            graphics.drawImage(logoImage, centerX - 62, height >> 1, 0);
        } catch (Exception e) {
            lineName = "PIXEL FARM";
            bigFont.drawString(graphics, lineName, (width - bigFont.stringWidth(lineName)) >> 1,
                    (height >> 1), bigFont.stringWidth(lineName), bigLineHeight, 8);
        }
    }

    /**
     * Draws the local high score table.
     */
    private void drawFamousCows() {
        drawBackground();
        layers.paint(graphics, 0, 0);
        hero.render(graphics);

        lineName = "FAMOUS COWS";
        bigFont.drawString(graphics, lineName, (width - bigFont.stringWidth(lineName)) >> 1, 0,
                bigFont.stringWidth(lineName), bigLineHeight, 8);

        // listHeight allows two big lines per entry of savedNames, and listTop centers that block
        // 15 pixels lower; 3 names, bigLineHeight 16, menuGap 4 and height 320 give a height of 96
        // + 16 = 112 and a top of 119.
        int nameCount = savedNames.length;
        int listHeight = bigLineHeight * nameCount * 2 + (nameCount * 2 - 2) * menuGap;
        int listTop = ((getHeight() - listHeight) / 2) + 15;

        // Only the first three entries are drawn, each name in the medium font with its score one
        // big line below, so savedNames and savedScores need at least three entries.
        for (int i = 0; i < 3; i++) {
            mediumFont.drawString(graphics, savedNames[i],
                    (width - mediumFont.stringWidth(savedNames[i])) / 2,
                    listTop + i * bigLineHeight * 2,
                    mediumFont.stringWidth(savedNames[i]), bigLineHeight, 8);

            lineName = savedScores[i] + "";
            smallFont.drawString(graphics, lineName,
                    (width - smallFont.stringWidth(lineName)) / 2,
                    listTop + i * bigLineHeight * 2 + bigLineHeight,
                    smallFont.stringWidth(lineName), smallLineHeight, 8);
        }

        lineName = "lBACK";
        smallFont.drawString(graphics, lineName, (width - smallFont.stringWidth(lineName)) >> 1,
                height - smallLineHeight, smallFont.stringWidth(lineName),
                smallLineHeight, 8);
    }

    /**
     * Draws the final score line on the result screen.
     */
    private final void drawScoreLine() {
        // Draws only on the final result screen (state 9).
        if (hero.state == 9) {
            lineName = "SCORE ";
            lineName = lineName + " " + score;
            mediumFont.drawString(graphics, lineName, 10, centerX - (bigLineHeight << 1),
                    mediumFont.stringWidth(lineName), mediumLineHeight, 8);
        }
    }

    /**
     * Draws a single message line centered on the screen.
     */
    private final void drawMessage() {
        drawBackground();
        layers.paint(graphics, 0, 0);
        hero.render(graphics);
        // The message set by hideNotify or by the online calls is drawn centered; LEFT or FIRE
        // closes this screen.
        if (message != null) {
            mediumFont.drawString(graphics, message,
                    centerX - (mediumFont.stringWidth(message) >> 1),
                    height >> 1, mediumFont.stringWidth(message),
                    mediumLineHeight, 8);
        }
        lineName = "lBACK";
        smallFont.drawString(graphics, lineName, (width - smallFont.stringWidth(lineName)) >> 1,
                height - smallLineHeight, smallFont.stringWidth(lineName),
                smallLineHeight, 8);
    }
}
