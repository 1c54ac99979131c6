/*
 * Drives a jumping runner sprite through repeated vertical arcs and the key routes that go with
 * each jump. The constructor builds byte paths and sixty two-dimensional routes whose first row
 * lists key codes. It then calls reset(), which picks the next route and fills pathX/pathY with an
 * arc computed from speed. Each tick, update() advances one arc point, detects the landing,
 * applies penalties and state changes through CowCanvas statics, and finishes with adjustCamera(),
 * which scrolls cameraX/cameraY and TileMap to keep the runner on screen. paint2() then draws the
 * base sprites, the runner and the markers at screenX/screenY, and buildPattern() turns the
 * pending keys into patternText.
 */
package martha;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The runner sprite. It keeps the jump arc in pathX/pathY, follows it one point per update,
 * scrolls TileMap to keep it in view, and tracks the key route for the current jump. startSpeed
 * and justLanded are static, so all instances share them.
 */
public final class RunnerSprite extends Sprite {
    
    public static int startSpeed = 10;
    /**
     * Set to true only on a landing in STATE_ITEM_ROUND; nothing in this class sets it back to
     * false.
     */
    public static boolean justLanded = false;
    
    /**
     * Row 0 holds the key codes read by buildPattern(). Rows 1 onward are byte paths whose lengths
     * feed maxSteps and the OUCH energy penalty. reset() loads it from routes[moveSet +
     * 10*setGroup].
     */
    public byte [][] currentRoute;
    /**
     * Horizontal anchor of the jump. Every arc point gets x = originX - 16, and outside the item
     * states the base sprites are drawn relative to it.
     */
    public int originX;
    public int cameraX;   // horizontal scroll offset
    public int cameraY;   // vertical scroll offset
    /**
     * Sets the arc height in reset(): each unit lifts point n by about n/5 pixels, so larger
     * values give taller and longer arcs. It changes through addSpeed() or is restored from
     * savedSpeed.
     */
    public int speed;
    
    // on-screen position
    public int screenX;
    /**
     * update() recomputes these each tick as the current path point minus the camera.
     * adjustCamera() may shift screenX, and paint2() uses both to place the sprite.
     */
    public int screenY;
    
    // step pattern info
    public int maxSteps;
    /**
     * Number of keys already done; buildPattern() blanks that many keys, and reset() sets it to 0.
     */
    public int stepCount;
    public int skipCount;
    /**
     * Built by buildPattern(): one letter per pending key and two spaces per finished key, so
     * finished keys keep their width.
     */
    public String patternText;
    
    
    private Image sheet;
    
    /**
     * Drawn under the runner in paint2(), one 32 pixels left of the other, fixed to frames 3 and 4
     * of the shared sheet.
     */
    private Sprite backLayer;
    private Sprite midLayer;
    // marker sprites
    private Sprite leftMarker;
    /**
     * Drawn over the runner in the item states only. They animate through nextFrame() while
     * paint2() slides the base.
     */
    private Sprite rightMarker;
    
    public boolean extraStep = false;
    /**
     * Values of state. update(), reset() and paint2() branch on them, and reset() itself moves
     * ITEM_ROUND to TAP_HELP and KEY_ROUND to ITEM_HELP when a block of ten routes ends.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_ITEM_ROUND = 2;
    public static final int STATE_KEY_ROUND = 4;
    public static final int STATE_HIT = 6;
    public static final int STATE_ITEM_HELP = 7;
    public static final int STATE_MENU = 8;
    public static final int STATE_GAME_OVER = 9;
    public static final int STATE_KEY_HELP = 10;
    public static final int STATE_PAUSE = 15;
    public static final int STATE_TAP_HELP = 16;
    public static final int STATE_TAP_ROUND = 17;
    
    /**
     * Screen size passed to the constructor. The landing line viewHeight - 70, the arc's end at
     * viewHeight - 60 and the edge-scroll limits are all derived from these.
     */
    private int viewWidth;
    private int viewHeight;
    
    /**
     * Last scroll amount computed by adjustCamera(). The vertical and horizontal branches share
     * it, so it only holds meaning within one call.
     */
    private int scrollStep = 0;
    private int pendingDrop;
    /**
     * True while the arc is still climbing. adjustCamera() scrolls up only while it is true and
     * back down only after it turns false.
     */
    private boolean rising = true;
    /**
     * Countdown reloaded to 50 by the idle states and to 40 by STATE_HIT; in STATE_HIT it gates
     * the screen-position recompute.
     */
    private int waitTimer;
    /**
     * Number of paint2() calls during which the base and markers stay still after a good
     * item-round landing.
     */
    private int capPause = 0;
    public int state;
    /**
     * Idle animation frames. Null means the next idle update starts a new five-frame cycle, and
     * several landings set it to null.
     */
    public int[] frameSequence;
    /**
     * Steps 0, 2, 4, 6 between frame changes, so each idle frame is held for four updates.
     */
    private int frameTimer;
    private int frameIndex;
    
    /**
     * Index into currentRoute of the row being worked on. reset() sets it to 1, the first path
     * row, and the key-round penalties count the rows from here to the end.
     */
    public byte moveRow;
    /**
     * At a key-round landing, any nonzero value turns the penalty into OUCH; reset() sets it to 0.
     */
    public byte rowPosition;
    /**
     * Route index within the current block of ten, 0 to 9. Reaching 9 makes reset() end the block.
     */
    public byte moveSet;
    
    // path points for the current jump
    private int[] pathX, pathY;
    /**
     * Index of the arc point shown this tick. update() increments it once per tick and a landing
     * sets it back to 0. adjustCamera() also reads pointIndex+1 and, while falling, pointIndex-1.
     */
    public int pointIndex;
    /**
     * Number of points reset() wrote into pathX/pathY. paint2() compares it with pointIndex to
     * stop marker movement during the last five points.
     */
    public int pointCount;

    public byte[] pathFlat;
    /**
     * When true, a key-round landing brings no penalty. reset() clears it in every state except
     * the help states, and a tap-round landing sets it.
     */
    public boolean sequenceDone;
    
    /**
     * Y recorded by reset() near the top of the arc. adjustCamera() scrolls back down only once
     * the next point is more than 20 pixels below it.
     */
    public int peakY = 0;
    
    /**
     * reset() sets it to 2 minus the number of rows in the route.
     */
    public int stepDelay;
    public int stepTimer;
    
    private String message = "";
    public byte itemRound = 0;
    public byte level = 0;
    /**
     * Pixels by which the item-state base is shifted against TileMap.offsetX. paint2() moves it 2
     * at a time, and the STATE_ITEM_ROUND landing check uses the same difference.
     */
    public int scrollOffset = 0;
    /**
     * Selects one of six blocks of ten routes.
     */
    public byte setGroup = 0;
    /**
     * Set by buildPattern() to the first pending nonzero key code, or to 0.
     */
    public byte nextKey = 0;
    
    
    //  step paths
    private byte[] pathStraight, pathRise, pathDrop, pathDropAlt;
    private byte[] pathMixed, pathBump, pathRest;
    
    // step routes: the first row holds the key directions, the rest are paths
    private byte[][] route01;
    private byte[][] route02;
    private byte[][] route03;
    private byte[][] route04;
    private byte[][] route05;
    private byte[][] route06;
    private byte[][] route07;
    private byte[][] route08;
    private byte[][] route09;
    private byte[][] route10;
    private byte[][] route11;
    private byte[][] route12;
    private byte[][] route13;
    private byte[][] route14;
    private byte[][] route15;
    private byte[][] route16;
    private byte[][] route17;
    private byte[][] route18;
    private byte[][] route19;
    private byte[][] route20;
    private byte[][] route21;
    private byte[][] route22;
    private byte[][] route23;
    private byte[][] route24;
    private byte[][] route25;
    private byte[][] route26;
    private byte[][] route27;
    private byte[][] route28;
    private byte[][] route29;
    private byte[][] route30;
    private byte[][] route31;
    private byte[][] route32;
    private byte[][] route33;
    private byte[][] route34;
    private byte[][] route35;
    private byte[][] route36;
    private byte[][] route37;
    private byte[][] route38;
    private byte[][] route39;
    private byte[][] route40;
    private byte[][] route41;
    private byte[][] route42;
    private byte[][] route43;
    private byte[][] route44;
    private byte[][] route45;
    private byte[][] route46;
    private byte[][] route47;
    private byte[][] route48;
    private byte[][] route49;
    private byte[][] route50;
    private byte[][] route51;
    private byte[][] route52;
    private byte[][] route53;
    private byte[][] route54;
    private byte[][] route55;
    private byte[][] route56;
    private byte[][] route57;
    private byte[][] route58;
    private byte[][] route59;
    private byte[][] route60;
    
    /**
     * All sixty routes in order. They are stored as Object, so each entry must be cast back to
     * byte[][].
     */
    private Object[] routes;


    /**
     * Speed restored when a round ends or is missed. This class only reads it after setting the
     * initial -1.
     */
    public int savedSpeed = -1;
    
    /**
     * Builds the paths and routes, sets the fixed fields, builds the first arc through reset() and
     * creates the base and marker sprites. Every sprite is cut as 32x32 frames from the same
     * image.
     */
    public RunnerSprite(Image img, int startX, int viewW, int viewH) throws IOException {
        // create sprite for player on-screen
        super(img, 32, 32); 
        
        // build animation paths for different step patterns
        pathStraight = new byte[] {17, 0, 18, 0, 18, 1, 17, 2, 18, 2, 18, 3, 17, 4, 18, 4, 18, 5, 17, 6, 18, 6, 17, 7};
        // Each path is a run of byte pairs. reset() counts a path's length in pairs when computing
        // maxSteps, while the OUCH penalty subtracts raw byte lengths.
        pathRise = new byte[] {18, 7, 17, 7, 18, 6, 17, 6, 18, 5, 18, 4, 17, 4, 18, 3, 18, 2, 17, 2, 18, 1, 18, 0, 17, 0};
        pathDrop = new byte[] {23, 0, 24, 0, 23, 2, 24, 2, 23, 4, 24, 4, 23, 6, 24, 6, 23, 0};
        pathDropAlt = new byte[] {23, 0, 24, 6, 23, 6, 24, 4, 23, 4, 24, 2, 23, 2, 24, 0, 23, 0};
        pathFlat = new byte[] {19, 0, 20, 0, 21, 0, 19, 6, 20, 6, 21, 6, 19, 4, 20, 4, 21, 4, 19, 2, 20, 2, 21, 2, 19, 0};
        pathMixed = new byte[] {19, 0, 21, 2, 20, 2, 19, 2, 21, 4, 20, 4, 19, 4, 21, 6, 20, 6, 19, 6, 21, 0, 20, 0, 19, 0};
        pathBump = new byte[] {12, 0, 13, 0, 14, 0, 13, 0, 12, 0, 13, 0, 14, 0, 13, 0, 12, 0};
        pathRest = new byte[] {8, 0, 7, 0, 22, 0, 22, 0, 22, 0, 7, 0, 8, 0};
        
        // Row 0 holds one to nine keys, and one to four path rows follow it. Paths are shared
        // between routes, not copied.
        route01 = new byte[][]{
            {1}, pathRest,
        };
        route02 = new byte[][]{
            {3}, pathDrop,
        };
        route03 = new byte[][]{
            {3, 4}, pathBump,
        };
        route04 = new byte[][]{
            {1, 1}, pathDrop, pathDropAlt,
        };
        route05 = new byte[][]{
            {3, 4}, pathFlat,
        };
        route06 = new byte[][]{
            {1, 2}, pathRise, pathDropAlt,
        };
        route07 = new byte[][]{
            {0}, pathStraight,
        };
        route08 = new byte[][]{
            {3, 1}, pathFlat, pathRest,
        };
        route09 = new byte[][]{
            {4, 3}, pathStraight,
        };
        route10 = new byte[][]{
            {4, 4}, pathMixed, pathMixed,
        };
        route11 = new byte[][]{
            {3, 3, 1}, pathStraight, pathDrop,
        };
        route12 = new byte[][]{
            {4,0, 3}, pathFlat, pathRest,
        };
        route13 = new byte[][]{
            {3, 2, 4, 1}, pathStraight, pathStraight,
        };
        route14 = new byte[][]{
            {1, 2, 3}, pathFlat, pathFlat,
        };
        route15 = new byte[][]{
            {3, 4, 3, 4}, pathMixed, pathMixed,
        };
        route16 = new byte[][]{
            {0, 0, 0}, pathDropAlt, pathDropAlt,
        };
        route17 = new byte[][]{
            {3, 1, 4, 2}, pathFlat, pathRise,        
        };
        route18 = new byte[][]{
            {4, 3, 0}, pathStraight, pathStraight,        
        };
        route19 = new byte[][]{
            {3, 4, 1, 2}, pathFlat, pathFlat,        
        };
        route20 = new byte[][]{
            {1, 2, 1, 2}, pathMixed, pathMixed,
        };
        route21 = new byte[][]{
            {3, 0, 4, 0}, pathMixed, pathMixed,        
        };
        route22 = new byte[][]{
            {2, 1, 0, 3}, pathRise, pathDropAlt,        
        };
        route23 = new byte[][]{
            {4, 3, 0, 2, 1}, pathFlat, pathFlat, pathRest, 
        };
        route24 = new byte[][]{
            {0, 3, 4, 0}, pathDrop, pathDrop,
        };
        route25 = new byte[][]{
            {1, 1, 0, 2, 2}, pathMixed, pathStraight,        
        };
        route26 = new byte[][]{
            {4, 3, 0, 3, 4}, pathFlat, pathRest, pathFlat,        
        };
        route27 = new byte[][]{
            {3, 1, 3, 2}, pathRise, pathFlat, pathRise,        
        };
        route28 = new byte[][]{
            {0, 2, 0, 2}, pathStraight, pathMixed,        
        };
        route29 = new byte[][]{
            {4, 2, 4, 1, 0}, pathDrop, pathDrop, pathRest,        
        };
        route30 = new byte[][]{
            {4,  3,  3,  4,  4,  3}, 
               pathBump,  pathBump, pathBump,
        };    
        
        route31 = new byte[][]{
            {3, 0, 4, 0}, pathFlat, pathRise,        
        };
        route32 = new byte[][]{
            {1, 2, 1, 2}, pathDrop, pathDrop,        
        };
        route33 = new byte[][]{
            {3, 3, 0, 0}, pathFlat, pathRest,        
        };
        route34 = new byte[][]{
            {1, 0, 2, 0, 1}, pathMixed, pathMixed,        
        };
        route35 = new byte[][]{
            {3, 1, 0, 4, 2}, pathRest, pathRest, pathRest,        
        };
        route36 = new byte[][]{
            {3, 4, 2, 2, 0}, pathFlat, pathRise,        
        };
        route37 = new byte[][]{
            {3, 3, 4, 4, 1, 2}, 
                pathStraight, pathStraight, pathStraight,        
        };
        route38 = new byte[][]{
            {1, 2, 4, 3, 0}, pathFlat, pathFlat,        
        };
        route39 = new byte[][]{
            {4, 0, 3, 0, 4}, 
                pathBump, pathBump,        
        };
        route40 = new byte[][]{
            {3,  3,  3,  4,  4,  4}, 
                pathDrop, pathDrop, pathDrop,        
        };
        route41 = new byte[][]{
            {3, 3, 1, 1, 3, 3}, pathFlat, pathRise, pathFlat,        
        };
        route42 = new byte[][]{
            {3, 4, 1, 2, 3, 4}, pathDrop, pathDrop, pathStraight,
        };
        route43 = new byte[][]{
            {0, 0, 1, 1, 2, 2, 3}, pathFlat, pathFlat, pathFlat,
        };
        route44 = new byte[][]{
            {1, 3, 1, 4, 1, 3, 1}, pathFlat, pathFlat, pathRise,
        };
        route45 = new byte[][]{
            {3,  0,  4,  4,  0,  3,  0}, 
                pathBump, pathBump, pathBump,        
        };
        route46 = new byte[][]{
            {4, 1, 4, 1, 4, 1, 4}, pathMixed, pathMixed, pathMixed, 
        };
        route47 = new byte[][]{
            {3, 1, 4, 2, 3, 1, 4, 2}, pathStraight, pathStraight, pathStraight
        };
        route48 = new byte[][]{
            { 1, 2, 1, 2, 0, 0, 3 }, pathFlat, pathFlat, pathFlat,
        };
        route49 = new byte[][]{
            { 1, 2, 1, 2, 0, 1, 2 }, pathRest, pathRest, pathRest, pathRest,
        };
        route50 = new byte[][]{
            { 3, 4, 0, 0, 2, 1, 0 }, pathMixed, pathRest, pathFlat, pathRest,
        };
        route51 = new byte[][]{
            { 4, 1, 4, 2, 4, 1, 4, 2, },
                   pathMixed, pathMixed, pathMixed, pathMixed,
        };
        route52 = new byte[][]{
            { 3, 1, 0, 2, 3, 1, 0, 2 },
                   pathStraight, pathStraight, pathStraight, 
        };
        route53 = new byte[][]{
            { 1, 2, 0, 1, 2, 0, 3, 4 }, pathFlat, pathFlat, pathFlat, pathRest,
        };
        route54 = new byte[][]{
            { 1, 2, 3, 4, 0, 3, 4, 1, 2 }, 
                pathRest, pathMixed, pathMixed, pathRest,
        };
        route55 = new byte[][]{
            { 3, 0, 2, 1, 2, 1, 4, 0 }, pathDrop, pathStraight, pathMixed, pathDrop
        };
        route56 = new byte[][]{
            { 3, 3, 1, 1, 3, 3, 2, 2, 0}, 
                pathFlat, pathRise, pathFlat, pathRise,
        };

        route57 = new byte[][]{
            { 3, 4, 1, 2, 4, 3, 2, 1}, 
                pathDrop, pathDrop, pathStraight, pathStraight,
        };
        route58 = new byte[][]{
            { 0, 0, 1, 1, 2, 2, 3, 3 }, pathFlat, pathFlat, pathFlat, 
        };
        route59 = new byte[][]{
            { 1, 3, 1, 4, 1, 3, 1, 4, 0}, 
                pathMixed, pathMixed, pathStraight, pathRest,
        };
        route60 = new byte[][]{
            { 3, 0, 4, 0, 1, 0, 2, 0, 1, }, 
                pathBump, pathBump, pathBump, pathBump,
        };
        
        currentRoute = null;
        
        // The index is moveSet + 10*setGroup, so routes 01 to 10 form block 0, routes 11 to 20
        // form block 1, and so on.
        routes = new Object[]{ route01, route02, route03, route04, route05,
                               route06, route07, route08, route09, route10,
                               route11, route12, route13, route14, route15,
                               route16, route17, route18, route19, route20,
                               route21, route22, route23, route24, route25,
                               route26, route27, route28, route29, route30,
                               route31, route32, route33, route34, route35,
                               route36, route37, route38, route39, route40,
                               route41, route42, route43, route44, route45,
                               route46, route47, route48, route49, route50,
                               route51, route52, route53, route54, route55,
                               route56, route57, route58, route59, route60, };
        
        // moveSet starts at 0, but reset() below advances it to 1, so the first jump uses routes[1
        // + 10*setGroup]. The constructor's final line then reloads routes[moveSet] without the
        // setGroup term.
        moveSet = 0;
        moveRow = 0;
        rowPosition = 0;
        stepTimer = 0;
        sequenceDone = false;
        stepDelay = 0;
        frameSequence = null;
        frameTimer = 5;
        frameIndex = 0;
        speed = startSpeed;
        // reset() below sets this back to 0 before any update runs.
        pointIndex = 1;
        waitTimer = 40;
        state = STATE_INIT;
        
        // The arc grows roughly as speed + 50/speed points, so it must stay below this
        // 300-point capacity at the highest speed addSpeed allows.
        pathX = new int[300];
        pathY = new int[300];
        originX = 0;
        
        patternText = "";
        skipCount = 0;
        maxSteps = 0;
        stepCount = 0;
        
        sheet = img;
        pendingDrop = 0;
        // scene scrolling--start with no offset for camera
        cameraX = 0;
        cameraY = 0;
        // originX, viewWidth and viewHeight must be assigned before reset() runs, because the arc
        // takes its x from originX and every y from viewHeight.
        originX = startX;
        viewWidth = viewW;
        viewHeight = viewH;
        // initialize with first jump
        reset();
        // create secondary sprites
        backLayer = new Sprite(sheet, 32, 32);
        // The two base pieces keep fixed frames and are only repositioned in paint2().
        midLayer = new Sprite(sheet, 32, 32);
        
        backLayer.setFrame(3);
        midLayer.setFrame(4);
        
        // load marker sprites
        leftMarker = new Sprite(sheet, 32, 32);
        // Both markers share the sequence 29, 29, 30, 30, so each nextFrame() call in paint2()
        // changes the picture every second call. The right marker is mirrored.
        int[] f = {29, 29, 30, 30};
        leftMarker.setFrameSequence(f);
        leftMarker.setFrame(0);
        rightMarker = new Sprite(sheet, 32, 32);
        rightMarker.setFrameSequence(f);
        rightMarker.setFrame(0);
        rightMarker.setTransform(Sprite.TRANS_MIRROR);
        
        // setup route
        currentRoute = (byte[][]) routes[moveSet];
        
    }
    
    /**
     * Call once per game tick. Each jumping state moves one point along the arc, and on landing it
     * applies scores, energy and speed changes, then calls reset(). adjustCamera() always runs
     * last.
     */
    public final void update() {
        // plot next point on route
        switch(state) {
            // The idle states start the music when sound is on and no player exists, cycle the
            // idle animation and keep screenX/screenY on the current point, without advancing
            // pointIndex.
            case STATE_INIT:
                if (CowCanvas.soundOn && CowCanvas.soundPlayer == null) {
                    CowCanvas.soundPlayer = new SoundPlayer();
                    CowCanvas.playMusic("/martha.mid", (byte) 0, (byte) -1);
                }
                
                // A new cycle starts with frameTimer 5, so the check below immediately shows frame
                // 27 at index 0 and moves to index 1.
                if (frameSequence == null) {
                    frameSequence = new int[]{27,28,28,27,27};
                    frameIndex = 0;
                    int frame = frameSequence[frameIndex];
                    this.setFrame(frame);
                    frameTimer = 5;
                }
                if (frameTimer < 5) {
                    frameTimer += 2;
                } else {
                    frameTimer = 0;
                    // After index 4 the sequence is dropped and rebuilt on the following update,
                    // so the cycle 27, 28, 28, 27, 27 repeats indefinitely.
                    if (frameIndex >= frameSequence.length) {
                        frameIndex = 0;
                        frameSequence = null;
                    } else {
                        int frame = frameSequence[frameIndex];
                        this.setFrame(frame);
                        frameIndex++;
                    }
                }
                
                screenX = pathX[pointIndex] - cameraX;
                screenY = pathY[pointIndex] - cameraY;
                // initial loop
                if (waitTimer > 0) {
                    waitTimer--;
                } else {
                    waitTimer = 50;
                }
                break;
            // This body repeats the STATE_INIT branch line for line.
            case STATE_MENU:
            case STATE_GAME_OVER:
                if (CowCanvas.soundOn && CowCanvas.soundPlayer == null) {
                    CowCanvas.soundPlayer = new SoundPlayer();
                    CowCanvas.playMusic("/martha.mid", (byte) 0, (byte) -1);
                }
                
                if (frameSequence == null) {
                    frameSequence = new int[]{27,28,28,27,27};
                    frameIndex = 0;
                    int frame = frameSequence[frameIndex];
                    this.setFrame(frame);
                    frameTimer = 5;
                }
                if (frameTimer < 5) {
                    frameTimer += 2;
                } else {
                    frameTimer = 0;
                    if (frameIndex >= frameSequence.length) {
                        frameIndex = 0;
                        frameSequence = null;
                    } else {
                        int frame = frameSequence[frameIndex];
                        this.setFrame(frame);
                        frameIndex++;
                    }
                }
                screenX = pathX[pointIndex] - cameraX;
                screenY = pathY[pointIndex] - cameraY;
                if (waitTimer > 0) {
                    waitTimer--;
                } else {
                    waitTimer = 50;
                }
                break;
            // Moves one point per tick. A landing is the first point past index 10 whose screen y
            // reaches viewHeight - 70.
            case STATE_ITEM_ROUND:
                // reset at bottom
                screenX = pathX[pointIndex] - cameraX;
                screenY = pathY[pointIndex] - cameraY;
                // Point 0 already sits at viewHeight - 70, so the pointIndex > 10 guard keeps the
                // first frames of a jump from counting as a landing.
                if (screenY >= (viewHeight - 70) && (pointIndex > 10)) {
                    // bottom
                    pointIndex = 0;
                    // Puts the map's vertical offset back to the same bottom position on every
                    // landing, cancelling whatever adjustCamera() scrolled during the arc; cameraY
                    // is then zeroed to match.
                    TileMap.setOffset(TileMap.offsetX, -(TileMap.treeLayer.getHeight() - viewHeight));
                    // reset player
                    cameraY = 0;
                    screenX = pathX[pointIndex] - cameraX; 
                    screenY = pathY[pointIndex];
                    justLanded = true;
                    // see if we missed
                    int misalign = originX - cameraX - (TileMap.offsetX - scrollOffset);
                    // misalign is the runner's anchor on screen minus the base position paint2()
                    // uses. With an anchor at 80 and the base at 100 it is -20, still inside the
                    // 22-pixel allowance.
                    if (Math.abs(misalign) > 22) {
                        // moveSet 9 makes the reset() below end the round: it restores savedSpeed,
                        // switches to STATE_TAP_HELP and restarts the block at moveSet 0.
                        moveSet = 9;
                        speed = savedSpeed;
                        CowCanvas.addFloatingText(originX, screenY, "MISSED", (byte) 2);
                        CowCanvas.energy -= 10;
                        addSpeed(-1);
                        // Sets cameraX so that misalign becomes exactly 0, snapping the view onto
                        // the base.
                        cameraX = -(TileMap.offsetX - scrollOffset) + originX;
                    } else {
                        // A good landing holds the markers still for 10 paint calls per
                        // level.
                        capPause = 10 * level;
                        
                    }
                    reset();
                }
                // Frame 26 shows for the first four points and frame 8 for the next two; after
                // that the frame is left as it is.
                if (pointIndex < 4) {
                    setFrame(26);
                } else if (pointIndex < 6) {
                    setFrame(8);
                }
                pointIndex++;
                break;
            // Landings in the key round are judged by how far the player got through the route's
            // rows.
            case STATE_KEY_ROUND:
                screenX = pathX[pointIndex] - cameraX;
                screenY = pathY[pointIndex] - cameraY;
                if (screenY >= (viewHeight - 70) && (pointIndex > 10)) {
                    pointIndex = 0;
                    screenX = pathX[pointIndex] - cameraX; 
                    screenY = pathY[pointIndex];
                    // bottom
                    TileMap.setOffset(TileMap.offsetX, -(TileMap.treeLayer.getHeight() - viewHeight));
                    cameraY = 0;
                    frameSequence = null;
                    // Three penalties are checked in order: a nonzero rowPosition, no progress at
                    // all (moveRow still 1), or some rows done but not all.
                    if (!sequenceDone) {
                        if (rowPosition != 0) {
                            message = "OUCH"; 
                            // count the remaining rows of the route
                            int frameBytes = 0;
                            // The energy penalty is the total byte length of every row from moveRow
                            // onward. With moveRow 1 on route01 that is 14.
                            for (int r = moveRow; r < currentRoute.length; r++) {
                                frameBytes += currentRoute[r].length;
                            }
                            // With a three-row route such as route04 and moveRow 2, the score loss
                            // is 5. The remaining-row count scales each of the three score
                            // penalties.
                            CowCanvas.addScore(-5*(currentRoute.length - moveRow));
                            // Centres the text horizontally: (viewWidth - text width) >> 1.
                            CowCanvas.addFloatingText((viewWidth - CowCanvas.smallFont.stringWidth(message)) >> 1, screenY, message, (byte) 0);
                            
                            addSpeed(-2);
                            
                            System.out.println("ouch decrease "+frameBytes);
                            CowCanvas.energy -= frameBytes;
                        } else if (moveRow == 1) {
                            message = "PRESS KEYS";
                            CowCanvas.addScore(-3*(currentRoute.length - moveRow));
                            CowCanvas.addFloatingText((viewWidth - CowCanvas.smallFont.stringWidth(message)) >> 1, screenY, message, (byte) 0);
                            CowCanvas.energy -= 8;
                            // Cancels the moveSet++ in reset(), so the same route is played again.
                            moveSet--;
                        } else {
                            message = "QUICKER";
                            CowCanvas.addScore(-1*(currentRoute.length - moveRow));
                            CowCanvas.addFloatingText((viewWidth - CowCanvas.smallFont.stringWidth(message)) >> 1, screenY, message, (byte) 0);
                            addSpeed(-1);
                            CowCanvas.energy -= 16;
                        }
                    }
                    reset();
                }
                if (pointIndex < 4) {
                    setFrame(26);
                    setTransform(Sprite.TRANS_NONE);
                } else if (pointIndex < 6) {
                    setFrame(8);
                    setTransform(Sprite.TRANS_NONE);
                }
                pointIndex++;
                break;
            case STATE_HIT:
                // Switches to STATE_MENU at once with pointIndex 0, so this case runs for a single
                // update.
                state = STATE_MENU;
                pointIndex = 0;
                if (waitTimer > 0) {
                    waitTimer--;
                } else {
                    frameSequence = null;
                    waitTimer = 40;
                    screenX = pathX[pointIndex] - cameraX;
                    screenY = pathY[pointIndex] - cameraY;
                }
                break;
            // Help states jump in place. A landing only raises speed and rebuilds the arc, because
            // reset() leaves the route alone in these states.
            case STATE_ITEM_HELP:
            case STATE_KEY_HELP:
            case STATE_TAP_HELP:
                screenX = pathX[pointIndex] - cameraX;
                screenY = pathY[pointIndex] - cameraY;
                if (screenY >= (viewHeight - 70) && (pointIndex > 10)) {
                    // Each landing in these states raises speed by 5 while it is below
                    // CowCanvas.baseTimer, so following arcs get taller up to that target.
                    if (speed < CowCanvas.baseTimer) {
                        addSpeed(5);
                    }
                    pointIndex = 0;
                    screenX = pathX[pointIndex] - cameraX; 
                    screenY = pathY[pointIndex];
                    reset();
                    frameSequence = null;
                }
                if (pointIndex < 4) {
                    setFrame(26);
                } else if (pointIndex < 6) {
                    setFrame(8);
                }
                pointIndex++;
                break;
            // The tap round ends after a single jump and hands over to STATE_KEY_HELP.
            case STATE_TAP_ROUND:
                screenX = pathX[pointIndex] - cameraX;
                screenY = pathY[pointIndex] - cameraY;
                if (screenY >= (viewHeight - 70) && (pointIndex > 10)) {
                    pointIndex = 0;
                    screenX = pathX[pointIndex] - cameraX; 
                    screenY = pathY[pointIndex];
                    // bottom
                    TileMap.setOffset(TileMap.offsetX, -(TileMap.treeLayer.getHeight() - viewHeight));
                    cameraY = 0;
                    
                    // reset() runs while the state is still STATE_TAP_ROUND, so it moves to the
                    // next route and clears sequenceDone. Setting STATE_KEY_HELP and sequenceDone
                    // afterwards keeps them from being undone.
                    speed = savedSpeed;
                    reset();
                    frameSequence = null;
                    
                    state = STATE_KEY_HELP;
                    // reset() set moveRow to 1; this forces it back to 0 for the help state.
                    moveRow = 0;
                    setFrame(8);
                    setTransform(Sprite.TRANS_NONE);
                    sequenceDone = true;
                    
                    
                }
                if (pointIndex < 4) {
                    setFrame(26);
                } else if (pointIndex < 6) {
                    setFrame(8);
                }
                pointIndex++;
                break;
        }
        // Runs in every state, idle ones included, after screenX/screenY have been recomputed.
        adjustCamera();
    }
    
    /**
     * Keeps the runner inside the screen. Vertically it follows the arc up and back down;
     * horizontally it moves the camera when the runner nears either edge. Every change to
     * cameraX/cameraY is mirrored in TileMap.scroll().
     */
    public final void adjustCamera() {
        int shift;
        // vertical scrolling
        if (rising && (pathY[pointIndex+1] - cameraY) < 20) {
            // Lifts the camera so the next point lands exactly at screen y 20. With a next y of
            // -30 and cameraY -40, the point would be at 10, so cameraY moves by 10 to -50.
            scrollStep = 20 - (pathY[pointIndex+1] - cameraY);
            cameraY -= scrollStep;
            TileMap.scroll(0, scrollStep);
        } else if (!rising) {
            if (cameraY < 0 && (pathY[pointIndex+1] - 20) > peakY) {
                // Drops the camera by the current point's fall from the previous one, clamped so
                // cameraY never passes 0. A fall of 9 with cameraY -6 moves it by only 6.
                scrollStep = (pathY[pointIndex] - pathY[pointIndex-1]);
                if (scrollStep > -cameraY) {
                    scrollStep = -cameraY;
                }
                cameraY += scrollStep;
                TileMap.scroll(0, -scrollStep);
            }
        }
        // rising stays true while the arc is rising on screen (y shrinking) and turns false
        // for good on the first point whose successor is lower. reset() sets it back to true.
        if (rising && (pathY[pointIndex+1] > pathY[pointIndex])) {
            rising = false;
        }
        // horizontal movement
        if (screenX <= 4) {
            // At the left margin, scrollStep = 4 - screenX. A screenX of 0 moves cameraX by -4,
            // which brings the runner back to 4.
            scrollStep = 20 - (screenX + 16);
            cameraX -= scrollStep;
            shift = scrollStep;
            TileMap.scroll(shift, 0);
        } else if (screenX < (viewWidth - 36)) {
            // Between the margins nothing scrolls, and screenX is left as update() computed it.
            return;
        } else {
            // At the right margin, scrollStep = screenX - (viewWidth - 36). With viewWidth 176 and
            // screenX 150, cameraX grows by 10 and the runner sits at 140.
            scrollStep = -(viewWidth - 20 - (screenX + 16));
            cameraX += scrollStep;
            shift = -scrollStep;
            TileMap.scroll(shift, 0);
        }
        
        // Recomputed because cameraX changed in either edge branch.
        screenX = pathX[pointIndex] - cameraX;
    }
    /**
     * Starts a new jump at moveRow 1 and pointIndex 0. Depending on the state it may advance the route,
     * then rebuilds the arc from the current speed and recomputes the pattern text and step
     * counts.
     */
    public final void reset() {
        // Every call restarts the jump from point 0 with no progress on the route, whatever the
        // state.
        moveRow   = 1;
        pointIndex = 0;
        pointCount = 0;
        rowPosition = 0;
        stepCount = 0;
        // destinationY starts at 0, so the arc loop below runs at least once whenever viewHeight
        // is over 60.
        int destinationY = 0;
        rising = true;
        extraStep = false;
        // In these three states a landing only rebuilds the arc. The route, moveSet and the
        // sequenceDone flag are left as they are.
        if (state != STATE_KEY_HELP && state != STATE_ITEM_HELP && state != STATE_TAP_HELP) {
            // In every state except the help states, a new route starts unfinished.
            sequenceDone = false;
            // next pattern
            if (moveSet >= 9) {
                // With moveSet at 9 the block is done; -1 becomes 0 after the increment below.
                moveSet = -1; 
                // Only the two round states change state here. In any other state the route simply
                // wraps to the block's first entry.
                switch (state) {
                    case STATE_ITEM_ROUND:
                        speed = savedSpeed;
                        state = STATE_TAP_HELP;
                        break;
                    case STATE_KEY_ROUND:
                        // Every third full pass in STATE_KEY_ROUND raises level by one, up to
                        // 2, so capPause after a landing is at most 20.
                        itemRound++;
                        // Counts full passes through a block while in the key round.
                        if (itemRound >= 3) {
                            itemRound = 0;
                            if (level < 2) {
                                level++;                                
                            }
                        }
                        
                        state = STATE_ITEM_HELP;
                        break;
                }
                
            }
            moveSet++;
            // The 60 routes form six blocks of ten, one block per setGroup, so setGroup must stay within
            // 0..5.
            currentRoute = (byte[][]) routes[moveSet+10*setGroup];
        }
        // build the jump arc
        while (destinationY < (viewHeight - 60)) {
            // Point y = (viewHeight - 70) - speed*n/5 + n*n/5, with each term truncated. With
            // viewHeight 200 and speed 10, points 0 and 10 are at 130 and point 14 at 141, which
            // ends the loop with pointCount 15.
            destinationY = (viewHeight - 70) - ((speed * pointCount * 1000)/5000);
            destinationY += ((5*pointCount)*(pointCount))/25;
            
                    
            // From the seventh point on, whenever a point is higher than the one before it, peakY
            // takes that earlier point's y.
            if (pointCount > 5 && destinationY < pathY[pointCount-1]) {
                peakY = pathY[pointCount-1];
            }
            pathY[pointCount]   = destinationY;
            // Every point shares x = originX - 16, so the arc is purely vertical and only the
            // camera moves sideways.
            pathX[pointCount]   = originX - 16;
            pointCount++;
        }
        
        this.buildPattern();
        // count the frames in the route's paths
        int frameBytes = 0;
        // Sums the byte lengths of every path row, skipping row 0.
        for (int r = 1; r < currentRoute.length; r++) {
            frameBytes += currentRoute[r].length;
        }
        // For route04, two 18-byte paths give 36 bytes, which is 18 pairs. Divided over 2 keys
        // that is 9, minus 1, so maxSteps is 8; any result below 1 is raised to 1.
        maxSteps = (frameBytes/2) / currentRoute[0].length - 1;
        if (maxSteps <= 0) {
            maxSteps = 1;
        }
        skipCount = maxSteps;
        // A two-row route such as route01 gives 0; a route with four paths (five rows) gives -3.
        stepDelay = 2 - currentRoute.length;
        stepTimer = 0;
    }
    
    /**
     * Rebuilds patternText and nextKey from row 0 of currentRoute and stepCount; call it again
     * whenever stepCount changes.
     */
    public final void buildPattern() {
        patternText = "";
        nextKey = 0;
        // Key codes are 1 u, 2 d, 3 l, 4 r and 0 c. Other codes add nothing. Keys before stepCount
        // show as two spaces each. nextKey ends as the first nonzero pending key, or 0 if
        // there is none, because case 0 leaves it unset.
        for (int p = 0; p < currentRoute[0].length; p++) {
            // For route03 {3, 4} with stepCount 1, the text is two spaces followed by r, and
            // nextKey is 4.
            if (p >= stepCount) {
                switch (currentRoute[0][p]) {
                    case 1:
                        patternText += "u";
                        if (nextKey == 0) {
                            nextKey = 1;
                        }
                        break;
                    case 2:
                        patternText += "d";
                        if (nextKey == 0) {
                            nextKey = 2;
                        }
                        break;
                    case 3:
                        patternText += "l";
                        if (nextKey == 0) {
                            nextKey = 3;
                        }
                        break;
                    case 4:
                        patternText += "r";
                        if (nextKey == 0) {
                            nextKey = 4;
                        }
                        break;
                    case 0:
                        patternText += "c";
                        if (nextKey == 0) {
                            nextKey = 0;
                        }
                        break;
                }
            } else {
                patternText += "  ";
            }
        }
    }
    
    /**
     * Positions the runner at screenX/screenY. In STATE_ITEM_ROUND and STATE_ITEM_HELP the base
     * sprites and markers follow the tile map offset less scrollOffset. In every other state they
     * stay at originX relative to the camera.
     */
    public final void paint2( Graphics g ) {
        // move sprites to new onscreen positions
        setPosition(screenX, screenY);
        // Signed distance between the runner's anchor on screen and the sliding base.
        int tileX;
        switch(state) {
            case STATE_ITEM_ROUND:
            case STATE_ITEM_HELP:
                // capPause first counts down, one per call, before the base may move again.
                if (capPause <= 0) {
                    // move the markers with the scroll
                    if ((pointCount - pointIndex) > 5) {
                        // tileX equals the misalign value checked at an item-round landing. Each
                        // move of scrollOffset by 2 brings it 2 closer to 0, for example 10 to 8.
                        // Movement stops below 4 or when a marker reaches one of the limits in the
                        // condition.
                        tileX = (originX - cameraX) - (TileMap.offsetX - scrollOffset);
                        if ((Math.abs(tileX) >= 4) 
                        && (leftMarker.getX()-TileMap.offsetX) > 90 
                        && (rightMarker.getX()-TileMap.offsetX) < (TileMap.treeLayer.getWidth() - (183-61)) ) {
                            leftMarker.nextFrame();
                            rightMarker.nextFrame();
                            if (tileX > 0) {
                                // shift left
                                scrollOffset -= 2;
                            } else {
                                // shift right
                                scrollOffset += 2;
                            }
                        }
                    }
                } else {
                    capPause--;
                }
                // paint underneath
                backLayer.setPosition(TileMap.offsetX-scrollOffset - 32, (viewHeight-52)-cameraY);
                // The base pieces sit at the base position and 32 pixels left of it. The runner is
                // painted over them, and the markers are painted last, at 54 pixels left and 22
                // pixels right of the base.
                backLayer.paint( g );
                midLayer.setPosition(TileMap.offsetX-scrollOffset, (viewHeight-52)-cameraY);
                midLayer.paint( g );
                paint( g );
                // paint AFTER sprites
                leftMarker.setPosition(TileMap.offsetX-scrollOffset - 54, (viewHeight-58)-cameraY);
                leftMarker.paint(g);
                rightMarker.setPosition(TileMap.offsetX-scrollOffset + 22,  (viewHeight-58)-cameraY);
                rightMarker.paint(g);
                break;
            default:
                // paint underneath
                backLayer.setPosition(originX - 32 - cameraX, (viewHeight-52)-cameraY);
                // Outside the item states the base stays under originX, so it scrolls with cameraX
                // and never slides.
                backLayer.paint( g );
                midLayer.setPosition(originX-cameraX, (viewHeight-52)-cameraY);
                midLayer.paint( g );
                paint( g );
                break;
        }
    }
    
    public final void addSpeed(int i) {
        // The cap is 46 + 4*setGroup. A change is applied only while speed is below it, so one
        // last raise can overshoot, for example 45 + 5 = 50 at setGroup 0. Once at or over the cap,
        // negative changes are ignored too.
        if (speed < (46+(4*setGroup))) {
            speed += i;
        }
    }
}
