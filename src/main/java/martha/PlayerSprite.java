package martha;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Player sprite that jumps along a vertical arc built by reset. It steps a per-frame state
 * machine, scrolls the view to stay on screen, and draws the platform and caps around itself.
 */
public final class PlayerSprite extends Sprite {

   private int scrollStep;
   private boolean rising;
   private int capPause;
   public int cameraOffset;
   private String message;
   public int peakY;
   public byte itemRound;
   public byte level;
   public byte setGroup;
   private Sprite leftSprite;
   private Sprite rightSprite;
   private Sprite leftCapSprite;
   private Sprite rightCapSprite;
   public byte nextKey;
   public boolean extraStep;
   private byte[] MOVE_DEFAULT;
   private byte[] MOVE_JUMP;
   private byte[] MOVE_LEFT_RIGHT;
   private byte[] MOVE_LEFT;
   public byte[] tapSequence;
   private byte[] MOVE_RIGHT;
   private byte[] MOVE_TWIRL;
   private byte[] MOVE_DOWN_UP;
   private byte[][] MOVES_SET0;
   private byte[][] MOVES_SET1;
   private byte[][] MOVES_SET2;
   private byte[][] MOVES_SET3;
   private byte[][] MOVES_SET4;
   private byte[][] MOVES_SET5;
   private byte[][] MOVES_SET6;
   private byte[][] MOVES_SET7;
   private byte[][] MOVES_SET8;
   private byte[][] MOVES_SET9;
   private byte[][] MOVES_SET10;
   private byte[][] MOVES_SET11;
   private byte[][] MOVES_SET12;
   private byte[][] MOVES_SET13;
   private byte[][] MOVES_SET14;
   private byte[][] MOVES_SET15;
   private byte[][] MOVES_SET16;
   private byte[][] MOVES_SET17;
   private byte[][] MOVES_SET18;
   private byte[][] MOVES_SET19;
   private byte[][] MOVES_SET20;
   private byte[][] MOVES_SET21;
   private byte[][] MOVES_SET22;
   private byte[][] MOVES_SET23;
   private byte[][] MOVES_SET24;
   private byte[][] MOVES_SET25;
   private byte[][] MOVES_SET26;
   private byte[][] MOVES_SET27;
   private byte[][] MOVES_SET28;
   private byte[][] MOVES_SET29;
   private byte[][] MOVES_SET30;
   private byte[][] MOVES_SET31;
   private byte[][] MOVES_SET32;
   private byte[][] MOVES_SET33;
   private byte[][] MOVES_SET34;
   private byte[][] MOVES_SET35;
   private byte[][] MOVES_SET36;
   private byte[][] MOVES_SET37;
   private byte[][] MOVES_SET38;
   private byte[][] MOVES_SET39;
   private byte[][] MOVES_SET40;
   private byte[][] MOVES_SET41;
   private byte[][] MOVES_SET42;
   private byte[][] MOVES_SET43;
   private byte[][] MOVES_SET44;
   private byte[][] MOVES_SET45;
   private byte[][] MOVES_SET46;
   private byte[][] MOVES_SET47;
   private byte[][] MOVES_SET48;
   private byte[][] MOVES_SET49;
   private byte[][] MOVES_SET50;
   private byte[][] MOVES_SET51;
   private byte[][] MOVES_SET52;
   private byte[][] MOVES_SET53;
   private byte[][] MOVES_SET54;
   private byte[][] MOVES_SET55;
   private byte[][] MOVES_SET56;
   private byte[][] MOVES_SET57;
   private byte[][] MOVES_SET58;
   private byte[][] MOVES_SET59;
   public byte[][] currentMoves;
   private Object[] ALL_MOVES_SETS;
   public byte moveSet;
   public byte moveRow;
   public byte rowPosition;
   public int stepTimer;
   public boolean sequenceDone;
   public int stepDelay;
   public int pointCount;
   public int[] blinkFrames;
   private int animTimer;
   private int curAnimFrame;
   public static int startSpeed = 10;
   public int speed;
   public int savedSpeed;
   public int pointIndex;
   private int idleTimer;
   public int state;
   public int screenX;
   public int screenY;
   private int[] pathX;
   private int[] pathY;
   private int tick;
   private int tickLimit;
   public int worldX;
   public int cameraX;
   public int cameraY;
   private int screenW;
   private int screenH;
   public String moveString;
   public int stepsSinceKey;
   public int stepsPerKey;
   public int keyIndex;
   public static boolean justLanded;
   private Image sheet;


   public PlayerSprite(Image image,
                       int x,
                       int width,
                       int height) throws IOException {

      // Frames are 32 x 32, and the helper sprites below cut the same image the same way.
      super(image, 32, 32);
      scrollStep = 0;
      rising = true;
      capPause = 0;
      cameraOffset = 0;
      message = "";
      peakY = 0;
      itemRound = 0;
      level = 0;
      setGroup = 0;
      nextKey = 0;
      extraStep = false;
      // Each move is read as byte pairs, and stepsPerKey divides its length by 2.
      MOVE_DEFAULT = (new byte[] {
         17, 0, 18, 0, 18, 1, 17, 2, 
         18, 2, 18, 3, 17, 4, 18, 4, 
         18, 5, 17, 6, 18, 6, 17, 7
      });
      MOVE_JUMP = (new byte[] {
         18, 7, 17, 7, 18, 6, 17, 6, 18, 5, 
         18, 4, 17, 4, 18, 3, 18, 2, 17, 2, 
         18, 1, 18, 0, 17, 0
      });
      MOVE_LEFT_RIGHT = (new byte[] {
         23, 0, 24, 0, 23, 2, 24, 2, 23, 4, 
         24, 4, 23, 6, 24, 6, 23, 0
      });
      MOVE_LEFT = (new byte[] {
         23, 0, 24, 6, 23, 6, 24, 4, 23, 4, 
         24, 2, 23, 2, 24, 0, 23, 0
      });
      tapSequence = (new byte[] {
         19, 0, 20, 0, 21, 0, 19, 6, 20, 6, 
         21, 6, 19, 4, 20, 4, 21, 4, 19, 2, 
         20, 2, 21, 2, 19, 0
      });
      MOVE_RIGHT = (new byte[] {
         19, 0, 21, 2, 20, 2, 19, 2, 21, 4, 
         20, 4, 19, 4, 21, 6, 20, 6, 19, 6, 
         21, 0, 20, 0, 19, 0
      });
      MOVE_TWIRL = (new byte[] {
         12, 0, 13, 0, 14, 0, 13,
         0, 12, 0, 13, 0, 14, 0, 13, 0, 12, 0
      });
      MOVE_DOWN_UP = (new byte[] {
         8, 0, 7, 0, 22, 0, 22, 0, 22, 0, 7, 
         0, 8, 0
      });
      // row 0 holds the key directions, the following rows the animation data
      MOVES_SET0 = (new byte[][] {
         { 1 }, MOVE_DOWN_UP
      });
      MOVES_SET1 = (new byte[][] {
         { 3 }, MOVE_LEFT_RIGHT
      });
      MOVES_SET2 = (new byte[][] {
         { 3, 4 }, MOVE_TWIRL
      });
      MOVES_SET3 = (new byte[][] {
         { 1, 1 }, MOVE_LEFT_RIGHT, MOVE_LEFT
      });
      MOVES_SET4 = (new byte[][] {
         { 3, 4 }, tapSequence
      });
      MOVES_SET5 = (new byte[][] {
         { 1, 2 }, MOVE_JUMP, MOVE_LEFT
      });
      MOVES_SET6 = (new byte[][] {
         new byte[1], MOVE_DEFAULT
      });
      MOVES_SET7 = (new byte[][] {
         { 3, 1 }, tapSequence, MOVE_DOWN_UP
      });
      MOVES_SET8 = (new byte[][] {
         { 4, 3 }, MOVE_DEFAULT
      });
      MOVES_SET9 = (new byte[][] {
         { 4, 4 }, MOVE_RIGHT, MOVE_RIGHT
      });
      MOVES_SET10 = (new byte[][] {
         { 3, 3, 1 }, MOVE_DEFAULT, MOVE_LEFT_RIGHT
      });
      MOVES_SET11 = (new byte[][] {
         { 4, 0, 3 }, tapSequence, MOVE_DOWN_UP
      });
      MOVES_SET12 = (new byte[][] {{ 3, 2, 4, 1 }, MOVE_DEFAULT, MOVE_DEFAULT});
      MOVES_SET13 = (new byte[][] {{ 1, 2, 3 }, tapSequence, tapSequence});
      MOVES_SET14 = (new byte[][] {
         { 3, 4, 3, 4 }, MOVE_RIGHT, MOVE_RIGHT
      });
      MOVES_SET15 = (new byte[][] {
         new byte[3], MOVE_LEFT, MOVE_LEFT
      });
      MOVES_SET16 = (new byte[][] {
         { 3, 1, 4, 2 }, tapSequence, MOVE_JUMP
      });
      MOVES_SET17 = (new byte[][] {
         { 4, 3, 0 }, MOVE_DEFAULT, MOVE_DEFAULT
      });
      MOVES_SET18 = (new byte[][] {
         { 3, 4, 1, 2 }, tapSequence, tapSequence
      });
      MOVES_SET19 = (new byte[][] {
         { 1, 2, 1, 2 }, MOVE_RIGHT, MOVE_RIGHT
      });
      MOVES_SET20 = (new byte[][] {
         { 3, 0, 4, 0 }, MOVE_RIGHT,
         MOVE_RIGHT
      });
      MOVES_SET21 = (new byte[][] {
         { 2, 1, 0, 3 }, MOVE_JUMP,
         MOVE_LEFT
      });
      MOVES_SET22 = (new byte[][] {
         { 4, 3, 0, 2, 1 }, tapSequence,
         tapSequence, MOVE_DOWN_UP
      });
      MOVES_SET23 = (new byte[][] {
         { 0, 3, 4, 0 }, MOVE_LEFT_RIGHT, MOVE_LEFT_RIGHT
      });
      MOVES_SET24 = (new byte[][] {
         { 1, 1, 0, 2, 2 }, MOVE_RIGHT, MOVE_DEFAULT
      });
      MOVES_SET25 = (new byte[][] {
         { 4, 3, 0, 3, 4 }, tapSequence, MOVE_DOWN_UP, tapSequence
      });
      MOVES_SET26 = (new byte[][] {
         { 3, 1, 3, 2 }, MOVE_JUMP, tapSequence, MOVE_JUMP
      });
      MOVES_SET27 = (new byte[][] {
         { 0, 2, 0, 2 }, MOVE_DEFAULT, MOVE_RIGHT
      });
      MOVES_SET28 = (new byte[][] {
         { 4, 2, 4, 1, 0 }, MOVE_LEFT_RIGHT, MOVE_LEFT_RIGHT, MOVE_DOWN_UP
      });
      MOVES_SET29 = (new byte[][] {
         { 4, 3, 3, 4, 4, 3 }, MOVE_TWIRL,
         MOVE_TWIRL, MOVE_TWIRL
      });
      MOVES_SET30 = (new byte[][] {
         { 3, 0, 4, 0 }, tapSequence, MOVE_JUMP
      });
      MOVES_SET31 = (new byte[][] {
         { 1, 2, 1, 2 }, MOVE_LEFT_RIGHT,
         MOVE_LEFT_RIGHT
      });
      MOVES_SET32 = (new byte[][] {
         { 3, 3, 0, 0 }, tapSequence,
         MOVE_DOWN_UP
      });
      MOVES_SET33 = (new byte[][] {
         { 1, 0, 2, 0, 1 }, MOVE_RIGHT,
         MOVE_RIGHT
      });
      MOVES_SET34 = (new byte[][] {{ 3, 1, 0, 4, 2 }, MOVE_DOWN_UP,
                                   MOVE_DOWN_UP, MOVE_DOWN_UP});
      MOVES_SET35 = (new byte[][] {
         { 3, 4, 2, 2, 0 }, tapSequence, MOVE_JUMP
      });
      MOVES_SET36 = (new byte[][] {
         { 3, 3, 4, 4, 1, 2 }, MOVE_DEFAULT,
         MOVE_DEFAULT, MOVE_DEFAULT
      });
      MOVES_SET37 = (new byte[][] {
         { 1, 2, 4, 3, 0 }, tapSequence,
         tapSequence
      });
      MOVES_SET38 = (new byte[][] {
         { 4, 0, 3, 0, 4 }, MOVE_TWIRL,
         MOVE_TWIRL
      });
      MOVES_SET39 = (new byte[][] {
         { 3, 3, 3, 4, 4, 4 }, MOVE_LEFT_RIGHT, MOVE_LEFT_RIGHT, MOVE_LEFT_RIGHT
      });
      MOVES_SET40 = (new byte[][] {
         { 3, 3, 1, 1, 3, 3 }, tapSequence, MOVE_JUMP, tapSequence
      });
      MOVES_SET41 = (new byte[][] {
         { 3, 4, 1, 2, 3, 4 }, MOVE_LEFT_RIGHT,
         MOVE_LEFT_RIGHT, MOVE_DEFAULT
      });
      MOVES_SET42 = (new byte[][] {{ 0, 0, 1, 1, 2, 2, 3 }, tapSequence,
                                   tapSequence, tapSequence});
      MOVES_SET43 = (new byte[][] {
         { 1, 3, 1, 4, 1, 3, 1 }, tapSequence, tapSequence, MOVE_JUMP
      });
      MOVES_SET44 = (new byte[][] {
         { 3, 0, 4, 4, 0, 3, 0 }, MOVE_TWIRL,
         MOVE_TWIRL, MOVE_TWIRL
      });
      MOVES_SET45 = (new byte[][] {
         { 4, 1, 4, 1, 4, 1, 4 }, MOVE_RIGHT, MOVE_RIGHT, MOVE_RIGHT
      });
      MOVES_SET46 = (new byte[][] {
         { 3, 1, 4, 2, 3, 1, 4, 2 }, MOVE_DEFAULT, MOVE_DEFAULT, MOVE_DEFAULT
      });
      MOVES_SET47 = (new byte[][] {
         { 1, 2, 1, 2, 0, 0, 3 }, tapSequence,
         tapSequence, tapSequence
      });
      MOVES_SET48 = (new byte[][] {
         { 1, 2, 1, 2, 0, 1, 2 }, MOVE_DOWN_UP, MOVE_DOWN_UP, MOVE_DOWN_UP, MOVE_DOWN_UP
      });
      MOVES_SET49 = (new byte[][] {
         { 3, 4, 0, 0, 2, 1, 0 }, MOVE_RIGHT,
         MOVE_DOWN_UP, tapSequence, MOVE_DOWN_UP
      });
      MOVES_SET50 = (new byte[][] {
         { 4, 1, 4, 2, 4, 1, 4, 2 }, MOVE_RIGHT,
         MOVE_RIGHT, MOVE_RIGHT, MOVE_RIGHT
      });
      MOVES_SET51 = (new byte[][] {
         { 3, 1, 0, 2, 3, 1, 0, 2 }, MOVE_DEFAULT,
         MOVE_DEFAULT, MOVE_DEFAULT
      });
      MOVES_SET52 = (new byte[][] {
         { 1, 2, 0, 1, 2, 0, 3, 4 }, tapSequence, tapSequence, tapSequence, MOVE_DOWN_UP
      });
      MOVES_SET53 = (new byte[][] {
         { 1, 2, 3, 4, 0, 3, 4, 1, 2 }, MOVE_DOWN_UP,
         MOVE_RIGHT, MOVE_RIGHT, MOVE_DOWN_UP
      });
      MOVES_SET54 = (new byte[][] {
         { 3, 0, 2, 1, 2, 1, 4, 0 }, MOVE_LEFT_RIGHT,
         MOVE_DEFAULT, MOVE_RIGHT, MOVE_LEFT_RIGHT
      });
      MOVES_SET55 = (new byte[][] {
         { 3, 3, 1, 1, 3, 3, 2, 2, 0 }, tapSequence, MOVE_JUMP, tapSequence, MOVE_JUMP
      });
      MOVES_SET56 = (new byte[][] {
         { 3, 4, 1, 2, 4, 3, 2, 1 }, MOVE_LEFT_RIGHT, MOVE_LEFT_RIGHT,
         MOVE_DEFAULT, MOVE_DEFAULT
      });
      MOVES_SET57 = (new byte[][] {
         { 0, 0, 1, 1, 2, 2, 3, 3 }, tapSequence,
         tapSequence, tapSequence
      });
      MOVES_SET58 = (new byte[][] {
         { 1, 3, 1, 4, 1, 3, 1, 4, 0 }, MOVE_RIGHT,
         MOVE_RIGHT, MOVE_DEFAULT, MOVE_DOWN_UP
      });
      MOVES_SET59 = (new byte[][] {
         { 3, 0, 4, 0, 1, 0, 2, 0, 1 }, MOVE_TWIRL, MOVE_TWIRL, MOVE_TWIRL, MOVE_TWIRL
      });
      currentMoves = null;
      ALL_MOVES_SETS = (new Object[] {
         MOVES_SET0, MOVES_SET1, MOVES_SET2, MOVES_SET3, MOVES_SET4, MOVES_SET5, MOVES_SET6, MOVES_SET7, MOVES_SET8, MOVES_SET9,
         MOVES_SET10, MOVES_SET11, MOVES_SET12, MOVES_SET13, MOVES_SET14, MOVES_SET15, MOVES_SET16, MOVES_SET17, MOVES_SET18, MOVES_SET19,
         MOVES_SET20, MOVES_SET21, MOVES_SET22, MOVES_SET23, MOVES_SET24, MOVES_SET25, MOVES_SET26, MOVES_SET27, MOVES_SET28, MOVES_SET29,
         MOVES_SET30, MOVES_SET31, MOVES_SET32, MOVES_SET33, MOVES_SET34, MOVES_SET35, MOVES_SET36, MOVES_SET37, MOVES_SET38, MOVES_SET39,
         MOVES_SET40, MOVES_SET41, MOVES_SET42, MOVES_SET43, MOVES_SET44, MOVES_SET45, MOVES_SET46, MOVES_SET47, MOVES_SET48, MOVES_SET49,
         MOVES_SET50, MOVES_SET51, MOVES_SET52, MOVES_SET53, MOVES_SET54, MOVES_SET55, MOVES_SET56, MOVES_SET57, MOVES_SET58, MOVES_SET59 });
      moveSet = 0;
      moveRow = 0;
      rowPosition = 0;
      stepTimer = 0;
      sequenceDone = false;
      stepDelay = 0;
      blinkFrames = null;
      animTimer = 5;
      curAnimFrame = 0;
      speed = startSpeed;
      savedSpeed = -1;
      pointIndex = 1;
      idleTimer = 40;
      state = 0;
      // Room for 300 arc points; the number reset writes grows with speed.
      pathX = new int[300];
      pathY = new int[300];
      worldX = 0;
      moveString = "";
      stepsSinceKey = 0;
      stepsPerKey = 0;
      keyIndex = 0;
      sheet = image;
      tick = 0;
      tickLimit = 156;
      cameraX = 0;
      cameraY = 0;
      worldX = x;
      screenW = width;
      screenH = height;
      // State and moveSet are both 0 here, so reset advances to set 1. It writes pathX
      // and pathY, so they must be allocated first.
      reset();
      leftSprite = new Sprite(sheet, 32, 32);
      rightSprite = new Sprite(sheet, 32, 32);
      leftSprite.setFrame(3);
      rightSprite.setFrame(4);
      leftCapSprite = new Sprite(sheet, 32, 32);
      // Each image appears twice in the sequence, so nextFrame changes the picture every second
      // call.
      leftCapSprite.setFrameSequence(new int[] {29, 29, 30, 30});
      leftCapSprite.setFrame(0);
      rightCapSprite = new Sprite(sheet, 32, 32);
      rightCapSprite.setFrameSequence(new int[] {29, 29, 30, 30});
      rightCapSprite.setFrame(0);
      // The right cap is the left cap flipped.
      rightCapSprite.setTransform(Sprite.TRANS_MIRROR);
      // setGroup is still 0, so this is the same set reset just chose.
      currentMoves = (byte[][])ALL_MOVES_SETS[moveSet];
   }

   public final void update() {
      switch (state) {
         case 0:
         // Music starts only when sound is on and no player exists yet.
         if (CowGameCanvas.soundOn && CowGameCanvas.soundPlayer == null) {
            CowGameCanvas.soundPlayer = new SoundPlayer();
            CowGameCanvas.playSound("/martha.mid", (byte) 0, (byte) -1);
         }
         if (blinkFrames == null) {
            blinkFrames = new int[] {27, 28, 28, 27, 27};
            curAnimFrame = 0;
            setFrame(blinkFrames[curAnimFrame]);
            animTimer = 5;
         }
         // The timer starts at 5, so the first frame shows at once. After that it goes 0, 2, 4, 6,
         // so the frame changes every fourth call. When the five frames are used up the array is
         // dropped and rebuilt on the next call.
         if (animTimer < 5) {
            animTimer += 2;
         } else {
            animTimer = 0;
            if (curAnimFrame >= blinkFrames.length) {
               curAnimFrame = 0;
               blinkFrames = null;
            } else {
               setFrame(blinkFrames[curAnimFrame]);
               curAnimFrame++;
            }
         }
         screenX = pathX[pointIndex] - cameraX;
         screenY = pathY[pointIndex] - cameraY;
         if (idleTimer > 0) {
            idleTimer--;
            break;
         }
         idleTimer = 50;
         break;

         case 2:
         screenX = pathX[pointIndex] - cameraX;
         screenY = pathY[pointIndex] - cameraY;
         // The arc starts at exactly screenH - 70, so without pointIndex > 10 the launch point
         // itself would count as a landing.
         if (screenY >= screenH - 70 && pointIndex > 10) {
            pointIndex = 0;
            TileMap.setOffset(TileMap.offsetX, -(TileMap.treeLayer.getHeight() - screenH));
            cameraY = 0;
            screenX = pathX[pointIndex] - cameraX;
            screenY = pathY[pointIndex];
            justLanded = true;
            // A miss is when the player's screen x, worldX - cameraX, is more than 22 px from
            // TileMap.offsetX - cameraOffset, where render places the platform in this state.
            if (Math.abs(worldX - cameraX - (TileMap.offsetX - cameraOffset)) > 22) {
               // Set 9 makes reset wrap the index to 0 and, in state 2, switch to state 16
               // with speed = savedSpeed.
               moveSet = 9;
               speed = savedSpeed;
               CowGameCanvas.spawnText(worldX, screenY, "MISSED", (byte) 2);
               CowGameCanvas.energy -= 10;
               addSpeed(-1);
               // Chosen so that worldX - cameraX equals TileMap.offsetX - cameraOffset, which puts the
               // miss distance back to 0.
               cameraX = -(TileMap.offsetX - cameraOffset) + worldX;
            } else {
               // On a hit, render pauses the cap tracking for 10 draws per level,
               // e.g. 20 at level 2.
               capPause = 10 * level;
            }
            reset();
         }
         if (pointIndex < 4) {
            setFrame(26);
         } else if (pointIndex < 6) {
            setFrame(8);
         }
         pointIndex++;
         break;

         case 4:
         screenX = pathX[pointIndex] - cameraX;
         screenY = pathY[pointIndex] - cameraY;
         if (screenY >= screenH - 70 && pointIndex > 10) {
            pointIndex = 0;
            screenX = pathX[pointIndex] - cameraX;
            screenY = pathY[pointIndex];
            TileMap.setOffset(TileMap.offsetX, -(TileMap.treeLayer.getHeight() - screenH));
            cameraY = 0;
            blinkFrames = null;
            if (!sequenceDone) {
               if (rowPosition != 0) {
                  message = "OUCH";
                  int i = 0;
                  // i totals the bytes of every animation row not yet reached. For set 10 at
                  // moveRow 1 that is 24 + 18 = 42 points taken, plus a bonus of -5 for each of
                  // the 2 rows.
                  for (int index = moveRow; index < currentMoves.length; index++) {
                     i += currentMoves[index].length;
                  }
                  CowGameCanvas.addScore(-5 * (currentMoves.length - moveRow));
                  // Subtraction binds tighter than >>, so this is (screenW - text width) / 2,
                  // which centres the message.
                  CowGameCanvas.spawnText(screenW - CowGameCanvas.smallFont.stringWidth(message) >> 1, screenY, message, (byte) 0);
                  addSpeed(-2);
                  System.out.println("ouch decrease " + i);
                  CowGameCanvas.energy -= i;
               } else if (moveRow == 1) {
                  message = "PRESS KEYS";
                  CowGameCanvas.addScore(-3 * (currentMoves.length - moveRow));
                  CowGameCanvas.spawnText(screenW - CowGameCanvas.smallFont.stringWidth(message) >> 1, screenY, message, (byte) 0);
                  CowGameCanvas.energy -= 8;
                  // reset adds one to moveSet in this state, so this decrement brings
                  // the same set back. A set of 9 becomes 8 and returns as 9 without wrapping.
                  moveSet--;
               } else {
                  message = "QUICKER";
                  CowGameCanvas.addScore(-1 * (currentMoves.length - moveRow));
                  CowGameCanvas.spawnText(screenW - CowGameCanvas.smallFont.stringWidth(message) >> 1, screenY, message, (byte) 0);
                  addSpeed(-1);
                  CowGameCanvas.energy -= 16;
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

         case 6:
         // The state becomes 8 on the first pass, so this case runs once per entry. While
         // idleTimer is above 0 it leaves screenX and screenY as they were.
         state = 8;
         pointIndex = 0;
         if (idleTimer > 0) {
            idleTimer--;
            break;
         }
         blinkFrames = null;
         idleTimer = 40;
         screenX = pathX[pointIndex] - cameraX;
         screenY = pathY[pointIndex] - cameraY;
         break;

         case 7:
         case 10:
         case 16:
         screenX = pathX[pointIndex] - cameraX;
         screenY = pathY[pointIndex] - cameraY;
         if (screenY >= screenH - 70 && pointIndex > 10) {
            // Landing raises speed by 5 only below CowGameCanvas.baseDelay, and addSpeed applies its
            // own cap of 46 + 4 * setGroup.
            if (speed < CowGameCanvas.baseDelay) {
               addSpeed(5);
            }
            pointIndex = 0;
            screenX = pathX[pointIndex] - cameraX;
            screenY = pathY[pointIndex];
            reset();
            blinkFrames = null;
         }
         if (pointIndex < 4) {
            setFrame(26);
         } else if (pointIndex < 6) {
            setFrame(8);
         }
         pointIndex++;
         break;

         case 8:
         case 9:
         if (CowGameCanvas.soundOn && CowGameCanvas.soundPlayer == null) {
            CowGameCanvas.soundPlayer = new SoundPlayer();
            CowGameCanvas.playSound("/martha.mid", (byte) 0, (byte) -1);
         }
         if (blinkFrames == null) {
            blinkFrames = new int[] {27, 28, 28, 27, 27};
            curAnimFrame = 0;
            setFrame(blinkFrames[curAnimFrame]);
            animTimer = 5;
         }
         if (animTimer < 5) {
            animTimer += 2;
         } else {
            animTimer = 0;
            if (curAnimFrame >= blinkFrames.length) {
               curAnimFrame = 0;
               blinkFrames = null;
            } else {
               setFrame(blinkFrames[curAnimFrame]);
               curAnimFrame++;
            }
         }
         screenX = pathX[pointIndex] - cameraX;
         screenY = pathY[pointIndex] - cameraY;
         if (idleTimer > 0) {
            idleTimer--;
            break;
         }
         idleTimer = 50;
         break;

         case 17:
         screenX = pathX[pointIndex] - cameraX;
         screenY = pathY[pointIndex] - cameraY;
         if (screenY >= screenH - 70 && pointIndex > 10) {
            pointIndex = 0;
            screenX = pathX[pointIndex] - cameraX;
            screenY = pathY[pointIndex];
            TileMap.setOffset(TileMap.offsetX, -(TileMap.treeLayer.getHeight() - screenH));
            cameraY = 0;
            speed = savedSpeed;
            reset();
            blinkFrames = null;
            // These assignments must stay after reset. In state 17 reset sets moveRow to
            // 1 and clears sequenceDone, so placed earlier the 0 and the true would be lost.
            state = 10;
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

         default:
         break;
      }
      scrollIntoView();
   }

   // keeps the sprite on screen by scrolling the view along the path
   public final void scrollIntoView() {
      // If the next point would be less than 20 px from the top, the camera moves up by the
      // shortfall. A relative y of 12 gives scrollStep 8, which leaves the point at 20.
      if (rising && pathY[pointIndex + 1] - cameraY < 20) {
         scrollStep = 20 - (pathY[pointIndex + 1] - cameraY);
         cameraY -= scrollStep;
         TileMap.scroll(0, scrollStep);
      } else if (!rising && cameraY < 0 && pathY[pointIndex + 1] - 20 > peakY) {
         // While descending, the camera follows by one path step but never past cameraY 0: with
         // cameraY -5 and a step of 8 it moves only 5.
         scrollStep = pathY[pointIndex] - pathY[pointIndex - 1];
         if (scrollStep > -cameraY)
            scrollStep = -cameraY;
         cameraY += scrollStep;
         TileMap.scroll(0, -scrollStep);
      }
      // This flips once the next point is lower on screen than the current one, i.e. after the top
      // of the arc, and stays false until reset. The descent branch above runs only after this
      // flip.
      if (rising && pathY[pointIndex + 1] > pathY[pointIndex])
         rising = false;
      // At 0, scrollStep is 4. screenX is recomputed so this frame draws with the new cameraX, and the
      // return means only one edge is handled per call.
      if (screenX <= 4) {
         scrollStep = 20 - (screenX + 16);
         cameraX -= scrollStep;
         TileMap.scroll(scrollStep, 0);
         screenX = pathX[pointIndex] - cameraX;
         return;
      }
      // With screenW 176 the limit is 140. At 150, scrollStep is 10 and cameraX grows by 10.
      if (screenX >= screenW - 36) {
         scrollStep = -(screenW - 20 - (screenX + 16));
         cameraX += scrollStep;
         TileMap.scroll(-scrollStep, 0);
         screenX = pathX[pointIndex] - cameraX;
      }
   }

   /**
    * Starts a new jump. It rewinds the path, picks the next move set unless the state is 7, 10 or
    * 16, rebuilds the arc and the key string, and sets the caret values.
    */
   public final void reset() {
      pointIndex = 0;
      int i = 0;
      pointCount = 0;
      rowPosition = 0;
      moveRow = 1;
      keyIndex = 0;
      rising = true;
      extraStep = false;
      if (state != 10 && state != 7
            && state != 16) {
         sequenceDone = false;
         // After set 9 the index wraps to 0. In state 4 each wrap adds to itemRound, and every third
         // wrap raises level, up to 2.
         if (moveSet >= 9) {
            moveSet = -1;
            switch (state) {
               case 2:
               speed = savedSpeed;
               state = 16;
               break;

               case 4:
               itemRound++;
               if (itemRound >= 3) {
                  itemRound = 0;
                  if (level < 2)
                     level++;
               }
               state = 7;
               break;

               default:
               break;
            }
         }
         moveSet++;
         // moveSet is 0..9 here and there are 60 sets, so setGroup must stay within 0..5.
         currentMoves = (byte[][])ALL_MOVES_SETS[moveSet + 10 * setGroup];
      }
      // build the jump arc from the bottom of the screen upwards
      while (i < screenH - 60) {
         // Each point is y = screenH - 70 - speed*r/5 + r*r/5 in integer steps, so the top is near
         // r = speed/2 and the loop ends once y reaches screenH - 60. With screenH 208 and speed
         // 10: r 0 gives 138, r 5 gives 133, r 10 gives 138 again, and r 14 gives 149, which ends
         // the arc at 15 points.
         i = screenH - 70 - speed * pointCount * 1000 / 5000 + 5 * (pointCount * pointCount) / 25;
         // peakY is only updated after point 5 while the arc still rises, and ends as the y of the
         // point just before the top. On a shorter rise it keeps its old value, because reset
         // never clears it.
         if (pointCount > 5 && i < pathY[pointCount - 1])
            peakY = pathY[pointCount - 1];
         pathY[pointCount] = i;
         // Every point shares one x, worldX - 16, which centres the 32 px frame on worldX.
         pathX[pointCount] = worldX - 16;
         pointCount++;
      }

      buildMoveString();
      int k = 0;
      for (int l = 1; l < currentMoves.length; l++)
         k += currentMoves[l].length;
      
      // Animation rows are read as byte pairs, shared among the keys of row 0, less one. Set 1
      // (one key, 18 bytes) gives 18/2/1 - 1 = 8, and set 6 (one key, 24 bytes) gives 11. Row 0
      // must not be empty, or this divides by zero.
      stepsPerKey = k / 2 / currentMoves[0].length - 1;
      if (stepsPerKey <= 0) stepsPerKey = 1;
      stepsSinceKey = stepsPerKey;
      // This is 1 minus the number of animation rows: two rows give -1.
      stepDelay = 2 - currentMoves.length;
      stepTimer = 0;
   }

   /**
    * Key codes 0..4 become c, u, d, l, r, and other codes add nothing. nextKey ends as
    * the first nonzero key from keyIndex on, or 0 if all are 0: {0, 3, 4, 0} gives "clrc" and
    * 3.
    */
   public final void buildMoveString() {
      moveString = "";
      nextKey = 0;
         for (int j = 0; j < currentMoves[0].length; j++)
         if (j >= keyIndex) {
            switch (currentMoves[0][j]) {
               case 0:
               moveString += "c";
               if (nextKey == 0)
                  nextKey = 0;
               break;

               case 1:
               moveString += "u";
               if (nextKey == 0)
                  nextKey = 1;
               break;

               case 2:
               moveString += "d";
               if (nextKey == 0)
                  nextKey = 2;
               break;

               case 3:
               moveString += "l";
               if (nextKey == 0)
                  nextKey = 3;
               break;

               case 4:
               moveString += "r";
               if (nextKey == 0)
                  nextKey = 4;
               break;

               default:
               break;
            }
         } else {
            // Keys before keyIndex become two spaces each, so once keys are consumed the
            // string is longer than the key row.
            moveString += "  ";
         }
   }

   public final void render(Graphics graphics) {
      setPosition(screenX, screenY);
      switch (state) {
         case 0:
         case 8:
         leftSprite.setPosition(worldX - 32 - cameraX, screenH - 52 - cameraY);
         leftSprite.paint(graphics);
         rightSprite.setPosition(worldX - cameraX, screenH - 52 - cameraY);
         rightSprite.paint(graphics);
         paint(graphics);
         return;

         case 2:
         case 7:
         // capPause counts down one per draw, and the caps stay put until it reaches 0.
         if (capPause <= 0) {
            int i;
            // Short-circuit evaluation means i is only assigned when more than 5 path points
            // remain, and it is read only inside this block. The caps step 2 px toward the
            // player's screen x while it is 4 px or more away and both caps stay inside the
            // background margins. getX gives their positions from the previous draw.
            if (pointCount - pointIndex > 5 && Math.abs(i = worldX - cameraX - (TileMap.offsetX - cameraOffset)) >= 4
                  && leftCapSprite.getX() - TileMap.offsetX > 90
                  && rightCapSprite.getX() - TileMap.offsetX < TileMap.treeLayer.getWidth() - 122) {
               leftCapSprite.nextFrame();
               rightCapSprite.nextFrame();
               if (i > 0)
                  cameraOffset -= 2;
               else {
                  cameraOffset += 2;
               }
            }
         } else {
            capPause--;
         }
         // The two 32 px platform halves sit at -32 and 0 around the anchor and the caps at -54
         // and +22. The caps are drawn after the player, so they cover it.
         leftSprite.setPosition(TileMap.offsetX - cameraOffset - 32, screenH - 52 - cameraY);
         leftSprite.paint(graphics);
         rightSprite.setPosition(TileMap.offsetX - cameraOffset, screenH - 52 - cameraY);
         rightSprite.paint(graphics);
         paint(graphics);
         leftCapSprite.setPosition(TileMap.offsetX - cameraOffset - 54, screenH - 58 - cameraY);
         leftCapSprite.paint(graphics);
         rightCapSprite.setPosition(TileMap.offsetX - cameraOffset + 22, screenH - 58 - cameraY);
         rightCapSprite.paint(graphics);
         return;

         case 4:
         case 5:
         case 6:
         case 9:
         case 15:
         leftSprite.setPosition(worldX - 32 - cameraX, screenH - 52 - cameraY);
         leftSprite.paint(graphics);
         rightSprite.setPosition(worldX - cameraX, screenH - 52 - cameraY);
         rightSprite.paint(graphics);
         paint(graphics);
         return;

         default:
         leftSprite.setPosition(worldX - 32 - cameraX, screenH - 52 - cameraY);
         leftSprite.paint(graphics);
         rightSprite.setPosition(worldX - cameraX, screenH - 52 - cameraY);
         rightSprite.paint(graphics);
         paint(graphics);
         return;
      }
   }

   /**
    * Speed changes only while below 46 + 4 * setGroup, so a decrease is also blocked at the cap,
    * and one step can pass it: 49 + 5 gives 54 with setGroup 1.
    */
   public final void addSpeed(int delta) {
      if (speed < 46 + 4 * setGroup)
         speed += delta;
   }
}
