package martha;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Player sprite that jumps along a vertical arc built by resetProp. It steps a per-frame state
 * machine, scrolls the view to stay on screen, and draws the platform and caps around itself.
 */
public final class PlayerSprite extends Sprite {

   private int savedDx;
   private boolean savedGoingUp;
   private int position;
   public int cameraOffset;
   private String clockStr;
   public int peakY;
   public byte combo;
   public byte difficultyLevel;
   public byte pathSet;
   private Sprite leftSprite;
   private Sprite rightSprite;
   private Sprite leftCapSprite;
   private Sprite rightCapSprite;
   public byte currentDirection;
   public boolean removeLastPoint;
   private byte[] MOVE_DEFAULT;
   private byte[] MOVE_JUMP;
   private byte[] MOVE_MOVE_LEFT_RIGHT;
   private byte[] MOVE_MOVE_LEFT;
   public byte[] MOVE_MOVE_UP;
   private byte[] MOVE_MOVE_RIGHT;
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
   public byte currentMoveSet;
   public byte moveIndex;
   public byte additionalInfo;
   public int turnNo;
   public boolean removePoint;
   public int currentPoint;
   public int currentPointRecord;
   int[] animFrames;
   private int animTimer;
   private int curAnimFrame;
   public static int gameSpeed = 10;
   public int speed;
   public int savedSpeed;
   public int pathStep;
   private int idleTimer;
   public int state;
   public int drawX;
   public int drawY;
   private int[] pathX;
   private int[] pathY;
   private int tick;
   private int tickLimit;
   public int posX;
   public int scrollX;
   public int cameraY;
   private int screenW;
   private int screenH;
   public String moveString;
   public int caretPos;
   public int caretLength;
   public int smCaretPoint;
   public static boolean animationsEnabled;
   private Image autoquest;


   public PlayerSprite(Image image,
                       int x,
                       int width,
                       int height) {

      // Frames are 32 x 32, and the helper sprites below cut the same image the same way.
      super(image, 32, 32);
      savedDx = 0;
      savedGoingUp = true;
      position = 0;
      cameraOffset = 0;
      clockStr = "";
      peakY = 0;
      combo = 0;
      difficultyLevel = 0;
      pathSet = 0;
      currentDirection = 0;
      removeLastPoint = false;
      // Each move is read as byte pairs, and caretLength divides its length by 2.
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
      MOVE_MOVE_LEFT_RIGHT = (new byte[] {
         23, 0, 24, 0, 23, 2, 24, 2, 23, 4, 
         24, 4, 23, 6, 24, 6, 23, 0
      });
      MOVE_MOVE_LEFT = (new byte[] {
         23, 0, 24, 6, 23, 6, 24, 4, 23, 4, 
         24, 2, 23, 2, 24, 0, 23, 0
      });
      MOVE_MOVE_UP = (new byte[] {
         19, 0, 20, 0, 21, 0, 19, 6, 20, 6, 
         21, 6, 19, 4, 20, 4, 21, 4, 19, 2, 
         20, 2, 21, 2, 19, 0
      });
      MOVE_MOVE_RIGHT = (new byte[] {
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
         { 3 }, MOVE_MOVE_LEFT_RIGHT
      });
      MOVES_SET2 = (new byte[][] {
         { 3, 4 }, MOVE_TWIRL
      });
      MOVES_SET3 = (new byte[][] {
         { 1, 1 }, MOVE_MOVE_LEFT_RIGHT, MOVE_MOVE_LEFT
      });
      MOVES_SET4 = (new byte[][] {
         { 3, 4 }, MOVE_MOVE_UP
      });
      MOVES_SET5 = (new byte[][] {
         { 1, 2 }, MOVE_JUMP, MOVE_MOVE_LEFT
      });
      MOVES_SET6 = (new byte[][] {
         new byte[1], MOVE_DEFAULT
      });
      MOVES_SET7 = (new byte[][] {
         { 3, 1 }, MOVE_MOVE_UP, MOVE_DOWN_UP
      });
      MOVES_SET8 = (new byte[][] {
         { 4, 3 }, MOVE_DEFAULT
      });
      MOVES_SET9 = (new byte[][] {
         { 4, 4 }, MOVE_MOVE_RIGHT, MOVE_MOVE_RIGHT
      });
      MOVES_SET10 = (new byte[][] {
         { 3, 3, 1 }, MOVE_DEFAULT, MOVE_MOVE_LEFT_RIGHT
      });
      MOVES_SET11 = (new byte[][] {
         { 4, 0, 3 }, MOVE_MOVE_UP, MOVE_DOWN_UP
      });
      MOVES_SET12 = (new byte[][] {{ 3, 2, 4, 1 }, MOVE_DEFAULT, MOVE_DEFAULT});
      MOVES_SET13 = (new byte[][] {{ 1, 2, 3 }, MOVE_MOVE_UP, MOVE_MOVE_UP});
      MOVES_SET14 = (new byte[][] {
         { 3, 4, 3, 4 }, MOVE_MOVE_RIGHT, MOVE_MOVE_RIGHT
      });
      MOVES_SET15 = (new byte[][] {
         new byte[3], MOVE_MOVE_LEFT, MOVE_MOVE_LEFT
      });
      MOVES_SET16 = (new byte[][] {
         { 3, 1, 4, 2 }, MOVE_MOVE_UP, MOVE_JUMP
      });
      MOVES_SET17 = (new byte[][] {
         { 4, 3, 0 }, MOVE_DEFAULT, MOVE_DEFAULT
      });
      MOVES_SET18 = (new byte[][] {
         { 3, 4, 1, 2 }, MOVE_MOVE_UP, MOVE_MOVE_UP
      });
      MOVES_SET19 = (new byte[][] {
         { 1, 2, 1, 2 }, MOVE_MOVE_RIGHT, MOVE_MOVE_RIGHT
      });
      MOVES_SET20 = (new byte[][] {
         { 3, 0, 4, 0 }, MOVE_MOVE_RIGHT,
         MOVE_MOVE_RIGHT
      });
      MOVES_SET21 = (new byte[][] {
         { 2, 1, 0, 3 }, MOVE_JUMP,
         MOVE_MOVE_LEFT
      });
      MOVES_SET22 = (new byte[][] {
         { 4, 3, 0, 2, 1 }, MOVE_MOVE_UP,
         MOVE_MOVE_UP, MOVE_DOWN_UP
      });
      MOVES_SET23 = (new byte[][] {
         { 0, 3, 4, 0 }, MOVE_MOVE_LEFT_RIGHT, MOVE_MOVE_LEFT_RIGHT
      });
      MOVES_SET24 = (new byte[][] {
         { 1, 1, 0, 2, 2 }, MOVE_MOVE_RIGHT, MOVE_DEFAULT
      });
      MOVES_SET25 = (new byte[][] {
         { 4, 3, 0, 3, 4 }, MOVE_MOVE_UP, MOVE_DOWN_UP, MOVE_MOVE_UP
      });
      MOVES_SET26 = (new byte[][] {
         { 3, 1, 3, 2 }, MOVE_JUMP, MOVE_MOVE_UP, MOVE_JUMP
      });
      MOVES_SET27 = (new byte[][] {
         { 0, 2, 0, 2 }, MOVE_DEFAULT, MOVE_MOVE_RIGHT
      });
      MOVES_SET28 = (new byte[][] {
         { 4, 2, 4, 1, 0 }, MOVE_MOVE_LEFT_RIGHT, MOVE_MOVE_LEFT_RIGHT, MOVE_DOWN_UP
      });
      MOVES_SET29 = (new byte[][] {
         { 4, 3, 3, 4, 4, 3 }, MOVE_TWIRL,
         MOVE_TWIRL, MOVE_TWIRL
      });
      MOVES_SET30 = (new byte[][] {
         { 3, 0, 4, 0 }, MOVE_MOVE_UP, MOVE_JUMP
      });
      MOVES_SET31 = (new byte[][] {
         { 1, 2, 1, 2 }, MOVE_MOVE_LEFT_RIGHT,
         MOVE_MOVE_LEFT_RIGHT
      });
      MOVES_SET32 = (new byte[][] {
         { 3, 3, 0, 0 }, MOVE_MOVE_UP,
         MOVE_DOWN_UP
      });
      MOVES_SET33 = (new byte[][] {
         { 1, 0, 2, 0, 1 }, MOVE_MOVE_RIGHT,
         MOVE_MOVE_RIGHT
      });
      MOVES_SET34 = (new byte[][] {{ 3, 1, 0, 4, 2 }, MOVE_DOWN_UP,
                                   MOVE_DOWN_UP, MOVE_DOWN_UP});
      MOVES_SET35 = (new byte[][] {
         { 3, 4, 2, 2, 0 }, MOVE_MOVE_UP, MOVE_JUMP
      });
      MOVES_SET36 = (new byte[][] {
         { 3, 3, 4, 4, 1, 2 }, MOVE_DEFAULT,
         MOVE_DEFAULT, MOVE_DEFAULT
      });
      MOVES_SET37 = (new byte[][] {
         { 1, 2, 4, 3, 0 }, MOVE_MOVE_UP,
         MOVE_MOVE_UP
      });
      MOVES_SET38 = (new byte[][] {
         { 4, 0, 3, 0, 4 }, MOVE_TWIRL,
         MOVE_TWIRL
      });
      MOVES_SET39 = (new byte[][] {
         { 3, 3, 3, 4, 4, 4 }, MOVE_MOVE_LEFT_RIGHT, MOVE_MOVE_LEFT_RIGHT, MOVE_MOVE_LEFT_RIGHT
      });
      MOVES_SET40 = (new byte[][] {
         { 3, 3, 1, 1, 3, 3 }, MOVE_MOVE_UP, MOVE_JUMP, MOVE_MOVE_UP
      });
      MOVES_SET41 = (new byte[][] {
         { 3, 4, 1, 2, 3, 4 }, MOVE_MOVE_LEFT_RIGHT,
         MOVE_MOVE_LEFT_RIGHT, MOVE_DEFAULT
      });
      MOVES_SET42 = (new byte[][] {{ 0, 0, 1, 1, 2, 2, 3 }, MOVE_MOVE_UP,
                                   MOVE_MOVE_UP, MOVE_MOVE_UP});
      MOVES_SET43 = (new byte[][] {
         { 1, 3, 1, 4, 1, 3, 1 }, MOVE_MOVE_UP, MOVE_MOVE_UP, MOVE_JUMP
      });
      MOVES_SET44 = (new byte[][] {
         { 3, 0, 4, 4, 0, 3, 0 }, MOVE_TWIRL,
         MOVE_TWIRL, MOVE_TWIRL
      });
      MOVES_SET45 = (new byte[][] {
         { 4, 1, 4, 1, 4, 1, 4 }, MOVE_MOVE_RIGHT, MOVE_MOVE_RIGHT, MOVE_MOVE_RIGHT
      });
      MOVES_SET46 = (new byte[][] {
         { 3, 1, 4, 2, 3, 1, 4, 2 }, MOVE_DEFAULT, MOVE_DEFAULT, MOVE_DEFAULT
      });
      MOVES_SET47 = (new byte[][] {
         { 1, 2, 1, 2, 0, 0, 3 }, MOVE_MOVE_UP,
         MOVE_MOVE_UP, MOVE_MOVE_UP
      });
      MOVES_SET48 = (new byte[][] {
         { 1, 2, 1, 2, 0, 1, 2 }, MOVE_DOWN_UP, MOVE_DOWN_UP, MOVE_DOWN_UP, MOVE_DOWN_UP
      });
      MOVES_SET49 = (new byte[][] {
         { 3, 4, 0, 0, 2, 1, 0 }, MOVE_MOVE_RIGHT,
         MOVE_DOWN_UP, MOVE_MOVE_UP, MOVE_DOWN_UP
      });
      MOVES_SET50 = (new byte[][] {
         { 4, 1, 4, 2, 4, 1, 4, 2 }, MOVE_MOVE_RIGHT,
         MOVE_MOVE_RIGHT, MOVE_MOVE_RIGHT, MOVE_MOVE_RIGHT
      });
      MOVES_SET51 = (new byte[][] {
         { 3, 1, 0, 2, 3, 1, 0, 2 }, MOVE_DEFAULT,
         MOVE_DEFAULT, MOVE_DEFAULT
      });
      MOVES_SET52 = (new byte[][] {
         { 1, 2, 0, 1, 2, 0, 3, 4 }, MOVE_MOVE_UP, MOVE_MOVE_UP, MOVE_MOVE_UP, MOVE_DOWN_UP
      });
      MOVES_SET53 = (new byte[][] {
         { 1, 2, 3, 4, 0, 3, 4, 1, 2 }, MOVE_DOWN_UP,
         MOVE_MOVE_RIGHT, MOVE_MOVE_RIGHT, MOVE_DOWN_UP
      });
      MOVES_SET54 = (new byte[][] {
         { 3, 0, 2, 1, 2, 1, 4, 0 }, MOVE_MOVE_LEFT_RIGHT,
         MOVE_DEFAULT, MOVE_MOVE_RIGHT, MOVE_MOVE_LEFT_RIGHT
      });
      MOVES_SET55 = (new byte[][] {
         { 3, 3, 1, 1, 3, 3, 2, 2, 0 }, MOVE_MOVE_UP, MOVE_JUMP, MOVE_MOVE_UP, MOVE_JUMP
      });
      MOVES_SET56 = (new byte[][] {
         { 3, 4, 1, 2, 4, 3, 2, 1 }, MOVE_MOVE_LEFT_RIGHT, MOVE_MOVE_LEFT_RIGHT,
         MOVE_DEFAULT, MOVE_DEFAULT
      });
      MOVES_SET57 = (new byte[][] {
         { 0, 0, 1, 1, 2, 2, 3, 3 }, MOVE_MOVE_UP,
         MOVE_MOVE_UP, MOVE_MOVE_UP
      });
      MOVES_SET58 = (new byte[][] {
         { 1, 3, 1, 4, 1, 3, 1, 4, 0 }, MOVE_MOVE_RIGHT,
         MOVE_MOVE_RIGHT, MOVE_DEFAULT, MOVE_DOWN_UP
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
      currentMoveSet = 0;
      moveIndex = 0;
      additionalInfo = 0;
      turnNo = 0;
      removePoint = false;
      currentPoint = 0;
      animFrames = null;
      animTimer = 5;
      curAnimFrame = 0;
      speed = gameSpeed;
      savedSpeed = -1;
      pathStep = 1;
      idleTimer = 40;
      state = 0;
      // Room for 300 arc points; the number resetProp writes grows with speed.
      pathX = new int[300];
      pathY = new int[300];
      posX = 0;
      moveString = "";
      caretPos = 0;
      caretLength = 0;
      smCaretPoint = 0;
      autoquest = image;
      tick = 0;
      tickLimit = 156;
      scrollX = 0;
      cameraY = 0;
      posX = x;
      screenW = width;
      screenH = height;
      // State and currentMoveSet are both 0 here, so resetProp advances to set 1. It writes pathX
      // and pathY, so they must be allocated first.
      resetProp();
      leftSprite = new Sprite(autoquest, 32, 32);
      rightSprite = new Sprite(autoquest, 32, 32);
      leftSprite.setFrame(3);
      rightSprite.setFrame(4);
      leftCapSprite = new Sprite(autoquest, 32, 32);
      // Each image appears twice in the sequence, so nextFrame changes the picture every second
      // call.
      leftCapSprite.setFrameSequence(new int[] {29, 29, 30, 30});
      leftCapSprite.setFrame(0);
      rightCapSprite = new Sprite(autoquest, 32, 32);
      rightCapSprite.setFrameSequence(new int[] {29, 29, 30, 30});
      rightCapSprite.setFrame(0);
      // Transform 2 is Sprite.TRANS_MIRROR, so the right cap is the left cap flipped.
      rightCapSprite.setTransform(2);
      // pathSet is still 0, so this is the same set resetProp just chose.
      currentMoves = (byte[][])ALL_MOVES_SETS[currentMoveSet];
   }

   public final void updateMovement() {
      switch (state) {
         case 0:
         // Music starts only when sound is on and no player exists yet.
         if (Game.soundOn && Game.music == null) {
            Game.music = new MusicPlayer();
            Game.playMusic("/martha.mid", (byte) 0, (byte) -1);
         }
         if (animFrames == null) {
            animFrames = new int[] {27, 28, 28, 27, 27};
            curAnimFrame = 0;
            setFrame(animFrames[curAnimFrame]);
            animTimer = 5;
         }
         // The timer starts at 5, so the first frame shows at once. After that it goes 0, 2, 4, 6,
         // so the frame changes every fourth call. When the five frames are used up the array is
         // dropped and rebuilt on the next call.
         if (animTimer < 5) {
            animTimer += 2;
         } else {
            animTimer = 0;
            if (curAnimFrame >= animFrames.length) {
               curAnimFrame = 0;
               animFrames = null;
            } else {
               setFrame(animFrames[curAnimFrame]);
               curAnimFrame++;
            }
         }
         drawX = pathX[pathStep] - scrollX;
         drawY = pathY[pathStep] - cameraY;
         if (idleTimer > 0) {
            idleTimer--;
            break;
         }
         idleTimer = 50;
         break;

         case 2:
         drawX = pathX[pathStep] - scrollX;
         drawY = pathY[pathStep] - cameraY;
         // The arc starts at exactly screenH - 70, so without pathStep > 10 the launch point
         // itself would count as a landing.
         if (drawY >= screenH - 70 && pathStep > 10) {
            pathStep = 0;
            Scene.setViewPosition(Scene.viewX, -(Scene.background.getHeight() - screenH));
            cameraY = 0;
            drawX = pathX[pathStep] - scrollX;
            drawY = pathY[pathStep];
            animationsEnabled = true;
            // A miss is when the player's screen x, posX - scrollX, is more than 22 px from
            // Scene.viewX - cameraOffset, where initAnimation places the platform in this state.
            if (Math.abs(posX - scrollX - (Scene.viewX - cameraOffset)) > 22) {
               // Set 9 makes resetProp wrap the index to 0 and, in state 2, switch to state 16
               // with speed = savedSpeed.
               currentMoveSet = 9;
               speed = savedSpeed;
               Game.showMessage(posX, drawY, "MISSED", (byte) 2);
               Game.points -= 10;
               resetCurAnim(-1);
               // Chosen so that posX - scrollX equals Scene.viewX - cameraOffset, which puts the
               // miss distance back to 0.
               scrollX = -(Scene.viewX - cameraOffset) + posX;
            } else {
               // On a hit, initAnimation pauses the cap tracking for 10 draws per difficultyLevel,
               // e.g. 20 at level 2.
               position = 10 * difficultyLevel;
            }
            resetProp();
         }
         if (pathStep < 4) {
            setFrame(26);
         } else if (pathStep < 6) {
            setFrame(8);
         }
         pathStep++;
         break;

         case 4:
         drawX = pathX[pathStep] - scrollX;
         drawY = pathY[pathStep] - cameraY;
         if (drawY >= screenH - 70 && pathStep > 10) {
            pathStep = 0;
            drawX = pathX[pathStep] - scrollX;
            drawY = pathY[pathStep];
            Scene.setViewPosition(Scene.viewX, -(Scene.background.getHeight() - screenH));
            cameraY = 0;
            animFrames = null;
            if (!removePoint) {
               if (additionalInfo != 0) {
                  clockStr = "OUCH";
                  int i = 0;
                  // i totals the bytes of every animation row not yet reached. For set 10 at
                  // moveIndex 1 that is 24 + 18 = 42 points taken, plus a bonus of -5 for each of
                  // the 2 rows.
                  for (int index = moveIndex; index < currentMoves.length; index++) {
                     i += currentMoves[index].length;
                  }
                  Game.addBonus(-5 * (currentMoves.length - moveIndex));
                  // Subtraction binds tighter than >>, so this is (screenW - text width) / 2,
                  // which centres the message.
                  Game.showMessage(screenW - Game.font.stringWidth(clockStr) >> 1, drawY, clockStr, (byte) 0);
                  resetCurAnim(-2);
                  System.out.println("ouch decrease " + i);
                  Game.points -= i;
               } else if (moveIndex == 1) {
                  clockStr = "PRESS KEYS";
                  Game.addBonus(-3 * (currentMoves.length - moveIndex));
                  Game.showMessage(screenW - Game.font.stringWidth(clockStr) >> 1, drawY, clockStr, (byte) 0);
                  Game.points -= 8;
                  // resetProp adds one to currentMoveSet in this state, so this decrement brings
                  // the same set back. A set of 9 becomes 8 and returns as 9 without wrapping.
                  currentMoveSet--;
               } else {
                  clockStr = "QUICKER";
                  Game.addBonus(-1 * (currentMoves.length - moveIndex));
                  Game.showMessage(screenW - Game.font.stringWidth(clockStr) >> 1, drawY, clockStr, (byte) 0);
                  resetCurAnim(-1);
                  Game.points -= 16;
               }
            }
            resetProp();
         }
         if (pathStep < 4) {
            setFrame(26);
            setTransform(0);
         } else if (pathStep < 6) {
            setFrame(8);
            setTransform(0);
         }
         pathStep++;
         break;

         case 6:
         // The state becomes 8 on the first pass, so this case runs once per entry. While
         // idleTimer is above 0 it leaves drawX and drawY as they were.
         state = 8;
         pathStep = 0;
         if (idleTimer > 0) {
            idleTimer--;
            break;
         }
         animFrames = null;
         idleTimer = 40;
         drawX = pathX[pathStep] - scrollX;
         drawY = pathY[pathStep] - cameraY;
         break;

         case 7:
         case 10:
         case 16:
         drawX = pathX[pathStep] - scrollX;
         drawY = pathY[pathStep] - cameraY;
         if (drawY >= screenH - 70 && pathStep > 10) {
            // Landing raises speed by 5 only below Game.speedLimit, and resetCurAnim applies its
            // own cap of 46 + 4 * pathSet.
            if (speed < Game.speedLimit) {
               resetCurAnim(5);
            }
            pathStep = 0;
            drawX = pathX[pathStep] - scrollX;
            drawY = pathY[pathStep];
            resetProp();
            animFrames = null;
         }
         if (pathStep < 4) {
            setFrame(26);
         } else if (pathStep < 6) {
            setFrame(8);
         }
         pathStep++;
         break;

         case 8:
         case 9:
         if (Game.soundOn && Game.music == null) {
            Game.music = new MusicPlayer();
            Game.playMusic("/martha.mid", (byte) 0, (byte) -1);
         }
         if (animFrames == null) {
            animFrames = new int[] {27, 28, 28, 27, 27};
            curAnimFrame = 0;
            setFrame(animFrames[curAnimFrame]);
            animTimer = 5;
         }
         if (animTimer < 5) {
            animTimer += 2;
         } else {
            animTimer = 0;
            if (curAnimFrame >= animFrames.length) {
               curAnimFrame = 0;
               animFrames = null;
            } else {
               setFrame(animFrames[curAnimFrame]);
               curAnimFrame++;
            }
         }
         drawX = pathX[pathStep] - scrollX;
         drawY = pathY[pathStep] - cameraY;
         if (idleTimer > 0) {
            idleTimer--;
            break;
         }
         idleTimer = 50;
         break;

         case 17:
         drawX = pathX[pathStep] - scrollX;
         drawY = pathY[pathStep] - cameraY;
         if (drawY >= screenH - 70 && pathStep > 10) {
            pathStep = 0;
            drawX = pathX[pathStep] - scrollX;
            drawY = pathY[pathStep];
            Scene.setViewPosition(Scene.viewX, -(Scene.background.getHeight() - screenH));
            cameraY = 0;
            speed = savedSpeed;
            resetProp();
            animFrames = null;
            // These assignments must stay after resetProp. In state 17 resetProp sets moveIndex to
            // 1 and clears removePoint, so placed earlier the 0 and the true would be lost.
            state = 10;
            moveIndex = 0;
            setFrame(8);
            setTransform(0);
            removePoint = true;
         }
         if (pathStep < 4) {
            setFrame(26);
         } else if (pathStep < 6) {
            setFrame(8);
         }
         pathStep++;
         break;

         default:
         break;
      }
      updateScroll();
   }

   // keeps the sprite on screen by scrolling the view along the path
   public final void updateScroll() {
      // If the next point would be less than 20 px from the top, the camera moves up by the
      // shortfall. A relative y of 12 gives savedDx 8, which leaves the point at 20.
      if (savedGoingUp && pathY[pathStep + 1] - cameraY < 20) {
         savedDx = 20 - (pathY[pathStep + 1] - cameraY);
         cameraY -= savedDx;
         Scene.scrollView(0, savedDx);
      } else if (!savedGoingUp && cameraY < 0 && pathY[pathStep + 1] - 20 > peakY) {
         // While descending, the camera follows by one path step but never past cameraY 0: with
         // cameraY -5 and a step of 8 it moves only 5.
         savedDx = pathY[pathStep] - pathY[pathStep - 1];
         if (savedDx > -cameraY)
            savedDx = -cameraY;
         cameraY += savedDx;
         Scene.scrollView(0, -savedDx);
      }
      // This flips once the next point is lower on screen than the current one, i.e. after the top
      // of the arc, and stays false until resetProp. The descent branch above runs only after this
      // flip.
      if (savedGoingUp && pathY[pathStep + 1] > pathY[pathStep])
         savedGoingUp = false;
      // At 0, savedDx is 4. drawX is recomputed so this frame draws with the new scrollX, and the
      // return means only one edge is handled per call.
      if (drawX - scrollX <= 4) {
         savedDx = 20 - (drawX - scrollX + 16);
         scrollX -= savedDx;
         Scene.scrollView(savedDx, 0);
         drawX = pathX[pathStep] - scrollX;
         return;
      }
      // With screenW 176 the limit is 140. At 150, savedDx is 10 and scrollX grows by 10.
      if (drawX - scrollX >= screenW - 36) {
         savedDx = -(screenW - 20 - (drawX - scrollX + 16));
         scrollX += savedDx;
         Scene.scrollView(-savedDx, 0);
         drawX = pathX[pathStep] - scrollX;
      }
   }

   /**
    * Starts a new jump. It rewinds the path, picks the next move set unless the state is 7, 10 or
    * 16, rebuilds the arc and the key string, and sets the caret values.
    */
   public final void resetProp() {
      pathStep = 0;
      int i = 0;
      currentPointRecord = 0;
      additionalInfo = 0;
      moveIndex = 1;
      smCaretPoint = 0;
      savedGoingUp = true;
      removeLastPoint = false;
      if (state != 10 && state != 7
            && state != 16) {
         removePoint = false;
         // After set 9 the index wraps to 0. In state 4 each wrap adds to combo, and every third
         // wrap raises difficultyLevel, up to 2.
         if (currentMoveSet >= 9) {
            currentMoveSet = -1;
            switch (state) {
               case 2:
               speed = savedSpeed;
               state = 16;
               break;

               case 4:
               combo++;
               if (combo >= 3) {
                  combo = 0;
                  if (difficultyLevel < 2)
                     difficultyLevel++;
               }
               state = 7;
               break;

               default:
               break;
            }
         }
         currentMoveSet++;
         // currentMoveSet is 0..9 here and there are 60 sets, so pathSet must stay within 0..5.
         currentMoves = (byte[][])ALL_MOVES_SETS[currentMoveSet + 10 * pathSet];
      }
      // build the jump arc from the bottom of the screen upwards
      while (i < screenH - 60) {
         // Each point is y = screenH - 70 - speed*r/5 + r*r/5 in integer steps, so the top is near
         // r = speed/2 and the loop ends once y reaches screenH - 60. With screenH 208 and speed
         // 10: r 0 gives 138, r 5 gives 133, r 10 gives 138 again, and r 14 gives 149, which ends
         // the arc at 15 points.
         i = screenH - 70 - speed * currentPointRecord * 1000 / 5000 + 5 * (currentPointRecord * currentPointRecord) / 25;
         // peakY is only updated after point 5 while the arc still rises, and ends as the y of the
         // point just before the top. On a shorter rise it keeps its old value, because resetProp
         // never clears it.
         if (currentPointRecord > 5 && i < pathY[currentPointRecord - 1])
            peakY = pathY[currentPointRecord - 1];
         pathY[currentPointRecord] = i;
         // Every point shares one x, posX - 16, which centres the 32 px frame on posX.
         pathX[currentPointRecord] = posX - 16;
         currentPointRecord++;
      }

      buildMoveString();
      int k = 0;
      for (int l = 1; l < currentMoves.length; l++)
         k += currentMoves[l].length;
      
      // Animation rows are read as byte pairs, shared among the keys of row 0, less one. Set 1
      // (one key, 18 bytes) gives 18/2/1 - 1 = 8, and set 6 (one key, 24 bytes) gives 11. Row 0
      // must not be empty, or this divides by zero.
      caretLength = k / 2 / currentMoves[0].length - 1;
      if (caretLength <= 0) caretLength = 1;
      caretPos = caretLength;
      // This is 1 minus the number of animation rows: two rows give -1.
      currentPoint = 2 - currentMoves.length;
      turnNo = 0;
   }

   /**
    * Key codes 0..4 become c, u, d, l, r, and other codes add nothing. currentDirection ends as
    * the first nonzero key from smCaretPoint on, or 0 if all are 0: {0, 3, 4, 0} gives "clrc" and
    * 3.
    */
   public final void buildMoveString() {
      moveString = "";
      currentDirection = 0;
         for (int j = 0; j < currentMoves[0].length; j++)
         if (j >= smCaretPoint) {
            switch (currentMoves[0][j]) {
               case 0:
               moveString += "c";
               if (currentDirection == 0)
                  currentDirection = 0;
               break;

               case 1:
               moveString += "u";
               if (currentDirection == 0)
                  currentDirection = 1;
               break;

               case 2:
               moveString += "d";
               if (currentDirection == 0)
                  currentDirection = 2;
               break;

               case 3:
               moveString += "l";
               if (currentDirection == 0)
                  currentDirection = 3;
               break;

               case 4:
               moveString += "r";
               if (currentDirection == 0)
                  currentDirection = 4;
               break;

               default:
               break;
            }
         } else {
            // Keys before smCaretPoint become two spaces each, so once keys are consumed the
            // string is longer than the key row.
            moveString += "  ";
         }
   }

   public final void initAnimation(Graphics graphics) {
      setPosition(drawX, drawY);
      switch (state) {
         case 0:
         case 8:
         leftSprite.setPosition(posX - 32 - scrollX, screenH - 52 - cameraY);
         leftSprite.paint(graphics);
         rightSprite.setPosition(posX - scrollX, screenH - 52 - cameraY);
         rightSprite.paint(graphics);
         paint(graphics);
         return;

         case 2:
         case 7:
         // position counts down one per draw, and the caps stay put until it reaches 0.
         if (position <= 0) {
            int i;
            // Short-circuit evaluation means i is only assigned when more than 5 path points
            // remain, and it is read only inside this block. The caps step 2 px toward the
            // player's screen x while it is 4 px or more away and both caps stay inside the
            // background margins. getX gives their positions from the previous draw.
            if (currentPointRecord - pathStep > 5 && Math.abs(i = posX - scrollX - (Scene.viewX - cameraOffset)) >= 4
                  && leftCapSprite.getX() - Scene.viewX > 90
                  && rightCapSprite.getX() - Scene.viewX < Scene.background.getWidth() - 122) {
               leftCapSprite.nextFrame();
               rightCapSprite.nextFrame();
               if (i > 0)
                  cameraOffset -= 2;
               else {
                  cameraOffset += 2;
               }
            }
         } else {
            position--;
         }
         // The two 32 px platform halves sit at -32 and 0 around the anchor and the caps at -54
         // and +22. The caps are drawn after the player, so they cover it.
         leftSprite.setPosition(Scene.viewX - cameraOffset - 32, screenH - 52 - cameraY);
         leftSprite.paint(graphics);
         rightSprite.setPosition(Scene.viewX - cameraOffset, screenH - 52 - cameraY);
         rightSprite.paint(graphics);
         paint(graphics);
         leftCapSprite.setPosition(Scene.viewX - cameraOffset - 54, screenH - 58 - cameraY);
         leftCapSprite.paint(graphics);
         rightCapSprite.setPosition(Scene.viewX - cameraOffset + 22, screenH - 58 - cameraY);
         rightCapSprite.paint(graphics);
         return;

         case 4:
         case 5:
         case 6:
         case 9:
         case 15:
         leftSprite.setPosition(posX - 32 - scrollX, screenH - 52 - cameraY);
         leftSprite.paint(graphics);
         rightSprite.setPosition(posX - scrollX, screenH - 52 - cameraY);
         rightSprite.paint(graphics);
         paint(graphics);
         return;

         default:
         leftSprite.setPosition(posX - 32 - scrollX, screenH - 52 - cameraY);
         leftSprite.paint(graphics);
         rightSprite.setPosition(posX - scrollX, screenH - 52 - cameraY);
         rightSprite.paint(graphics);
         paint(graphics);
         return;
      }
   }

   /**
    * Speed changes only while below 46 + 4 * pathSet, so a decrease is also blocked at the cap,
    * and one step can pass it: 49 + 5 gives 54 with pathSet 1.
    */
   public final void resetCurAnim(int delta) {
      if (speed < 46 + 4 * pathSet)
         speed += delta;
   }
}
