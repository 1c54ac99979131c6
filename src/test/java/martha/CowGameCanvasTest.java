/*
 * Drives one running game through the emulator: MCMartha is started once for the class, keys are
 * pressed, and the canvas's private fields are read by reflection to check the result. All tests
 * share that game, so each must leave it where backToMenu can bring it back to state 8 with the
 * cursor at index 0. The helpers poll fields against deadlines, so each check waits on the game
 * thread instead of a callback.
 */
package martha;

import static martha.Emulator.awaitState;
import static martha.Emulator.canvasField;
import static martha.Emulator.press;
import static martha.Emulator.sprite;
import static martha.Emulator.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's jobs, played with their keys on the canvas that MCMartha builds.
 */
public class CowGameCanvasTest {

    /**
     * Canvas game-action constants under short names; keyFor in the jump test maps move codes 0 to
     * 4 onto them in the order FIRE, UP, DOWN, LEFT, RIGHT.
     */
    private static final int UP = Canvas.UP;
    private static final int DOWN = Canvas.DOWN;
    private static final int LEFT = Canvas.LEFT;
    private static final int RIGHT = Canvas.RIGHT;
    private static final int FIRE = Canvas.FIRE;

    /**
     * Kept static so the restart test can rebuild the game on the same MIDlet with resetDisplay
     * and startGame.
     */
    private static MCMartha midlet;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Started once for the whole class, so names and scores saved by one test are still there
        // for later ones.
        midlet = (MCMartha) Emulator.start("martha.MCMartha");
        Emulator.awaitGame();
    }

    /** Every test starts on the top page of the menu with JUMP selected. */
    @Before
    public void backToMenu() throws Exception {
        // Waits up to 2000 ms for state 8. LEFT then leaves any submenu page, giving index 0 as
        // the assertion checks.
        awaitState(8, 2000);
        press(LEFT);
        assertEquals(0, menuIndex());
    }

    /**
     * menuIndex and score are static fields, so they are read with a null instance, while
     * pageStart is read from the current canvas through canvasField.
     */
    private static int menuIndex() throws Exception {
        return ((Integer) Emulator.get(CowGameCanvas.class, null, "menuIndex")).intValue();
    }

    private static int pageStart() throws Exception {
        return ((Integer) canvasField("pageStart")).intValue();
    }

    private static int score() throws Exception {
        return ((Integer) Emulator.get(CowGameCanvas.class, null, "score")).intValue();
    }

    @Test
    public void menuMovesOpensAndGoesBack() throws Exception {
        press(DOWN);
        assertEquals(1, menuIndex());
        press(UP);
        assertEquals(0, menuIndex());
        press(new int[] {DOWN, RIGHT});
        // SETTINGS opens its page with SOUND selected
        assertEquals(20, pageStart());
        assertEquals(20, menuIndex());
        // Going back gives pageStart 1 with the cursor at 0, the values backToMenu relies on.
        press(LEFT);
        assertEquals(1, pageStart());
        assertEquals(0, menuIndex());
    }

    @Test
    public void aboutShowsItsScreen() throws Exception {
        // Three DOWNs reach index 3 and FIRE opens state 14; LEFT returns to state 8.
        press(new int[] {DOWN, DOWN, DOWN, FIRE});
        assertEquals(14, state());
        press(LEFT);
        assertEquals(8, state());
    }

    @Test
    public void submenuPagingKeepsTheCursorOnItsPage() throws Exception {
        // UP on the page's first entry keeps index 30 and two DOWNs stop at 31, so the cursor is
        // held within the page; on the top page five DOWNs stop at index 4.
        press(new int[] {DOWN, DOWN, FIRE});
        assertEquals(30, pageStart());
        press(UP);
        assertEquals(30, menuIndex());
        press(new int[] {DOWN, DOWN});
        assertEquals(31, menuIndex());
        press(LEFT);
        assertEquals(1, pageStart());
        press(new int[] {DOWN, DOWN, DOWN, DOWN, DOWN});
        assertEquals(4, menuIndex());
    }

    @Test
    public void jumpGameRunsThroughItsRoundsToTheFinalResult() throws Exception {
        press(RIGHT);
        assertEquals(10, state());
        assertEquals("IN TIME!", hintLine(2));
        // a floating text drifts from where it starts and stays on the screen
        CowGameCanvas.spawnText(88, 100, "GOOD", (byte) 2);
        FrameConfig text = ((FrameConfig[]) Emulator.get(CowGameCanvas.class, null, "particles"))[0];
        Thread.sleep(300);
        assertTrue("x " + text.positionX, text.positionX < 88 && text.positionX > 60);
        assertTrue("y " + text.positionY, text.positionY > 100 && text.positionY < 160);
        press(FIRE);
        awaitState(4, 1000);
        PlayerSprite cow = sprite();
        assertTrue(cow.moveString.length() > 0);
        // the key sequence shown under the cow, played with the arrow and fire keys
        int[] keyFor = {FIRE, UP, DOWN, LEFT, RIGHT};
        // Presses the key for each move of the first set until the cow reports the sequence done
        // or keyIndex runs past the set.
        while (!cow.sequenceDone && cow.keyIndex < cow.currentMoves[0].length) {
            press(keyFor[cow.currentMoves[0][cow.keyIndex]]);
        }
        // Score must be above 0 after the first landing; energy must have dropped by the next one.
        awaitLanding();
        assertTrue("score " + score(), score() > 0);
        int energy = CowGameCanvas.energy;
        awaitLanding();
        assertTrue("energy " + CowGameCanvas.energy, CowGameCanvas.energy < energy);

        // the last key set of the round ends it with the hint of the next one
        cow.moveSet = 9;
        cow.sequenceDone = true;
        awaitState(7, 6000);
        assertEquals("THE APPLES", hintLine(3));
        press(FIRE);
        awaitState(2, 1000);
        // steered left, the cow reaches the screen's edge before the view scrolls after her
        int offset = TileMap.offsetX;
        Emulator.hold(LEFT, true);
        long end = System.currentTimeMillis() + 3000;
        // Waits first for offsetX to change, meaning the view scrolls, then after LEFT is released
        // for screenX to settle at 4; both waits share the same 3000 ms deadline.
        while (TileMap.offsetX == offset && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Emulator.hold(LEFT, false);
        while (sprite().screenX != 4 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(4, sprite().screenX);
        sprite().moveSet = 9;
        awaitState(16, 6000);
        assertEquals("YOU CAN!", hintLine(3));
        press(FIRE);
        awaitState(17, 1000);
        // In state 17 four LEFT presses must raise the score, and the game then reaches state 10
        // again within 8000 ms.
        int before = score();
        for (int i = 0; i < 4; i++) {
            press(LEFT);
        }
        assertTrue(score() > before);
        awaitState(10, 8000);

        // Energy below zero ends the game in state 9. LEFT leaves it; if state 11, the name entry
        // seen in the ranking test, comes up, FIRE and LEFT leave that too.
        CowGameCanvas.energy = -1;
        awaitState(9, 1000);
        press(LEFT);
        if (state() == 11) {
            press(FIRE);
            press(LEFT);
        }
        assertEquals(8, state());
    }

    @Test
    public void rankingScoreIsNamedAndKeptInTheTableAfterARestart() throws Exception {
        // getNames()[0] holds the game count as text; after the restart gameCount must be one
        // higher.
        String[] counter = ((NameRecordStore) canvasField("nameStore")).getNames();
        int games = Integer.parseInt(counter[0]);
        // Plays to the final result with a score of 2000, which the restarted canvas must show as
        // famousScores[1].
        Emulator.playToFinalResult(2000);
        press(LEFT);
        assertEquals(11, state());
        // B at the first letter, 0 before A at the second, and a fourth letter after _
        press(new int[] {UP, RIGHT, DOWN, RIGHT, RIGHT, UP});
        assertEquals("B0A1", canvasField("nameBuffer").toString());
        press(FIRE);
        assertEquals(12, state());
        press(LEFT);
        assertEquals(8, state());

        // DOWN, DOWN, RIGHT, FIRE opens state 13, the table, where the new name must sit at index
        // 1.
        press(new int[] {DOWN, DOWN, RIGHT, FIRE});
        assertEquals(13, state());
        String[] names = (String[]) canvasField("famousNames");
        assertEquals("B0A1", names[1]);
        press(LEFT);

        // the first game is stopped, or its thread spins while hidden and starves the new one
        ((CowGameCanvas) Emulator.current()).stop();
        // resetDisplay clears display so startGame builds a new canvas and reads the stores again;
        // startGame also blocks this thread for its 3000 ms splash.
        midlet.resetDisplay();
        midlet.startGame();
        CowGameCanvas restarted = Emulator.awaitGame();
        assertEquals("B0A1", ((String[]) Emulator.get(CowGameCanvas.class, restarted, "famousNames"))[1]);
        assertEquals(2000, ((int[]) Emulator.get(CowGameCanvas.class, restarted, "famousScores"))[1]);
        assertEquals("B0A1", Emulator.get(CowGameCanvas.class, restarted, "nameBuffer").toString());
        assertEquals(games + 1, ((Integer) Emulator.get(CowGameCanvas.class, restarted, "gameCount")).intValue());
    }

    @Test
    public void nameCharactersCycleThroughTheSetBothWays() throws Exception {
        // Both methods are private and static, so they are called by reflection with a null
        // receiver. '_' is followed by '1', '0' by 'A', and 'a', outside the set, gives '_'.
        Method next = CowGameCanvas.class.getDeclaredMethod("nextChar", new Class[] {char.class});
        Method prev = CowGameCanvas.class.getDeclaredMethod("prevChar", new Class[] {char.class});
        next.setAccessible(true);
        prev.setAccessible(true);
        assertEquals(Character.valueOf('1'), next.invoke(null, new Object[] {Character.valueOf('_')}));
        assertEquals(Character.valueOf('_'), prev.invoke(null, new Object[] {Character.valueOf('1')}));
        assertEquals(Character.valueOf('A'), next.invoke(null, new Object[] {Character.valueOf('0')}));
        assertEquals(Character.valueOf('_'), next.invoke(null, new Object[] {Character.valueOf('a')}));
    }

    @Test
    public void soundAndBackgroundSwitchInTheSettings() throws Exception {
        // DOWN, RIGHT opens settings and FIRE switches sound on, shown in menuLabels[5]; the
        // second FIRE switches it off and nulls the player.
        press(new int[] {DOWN, RIGHT, FIRE});
        assertTrue(CowGameCanvas.soundOn);
        assertEquals("SOUND ON", ((String[]) Emulator.get(CowGameCanvas.class, null, "menuLabels"))[5]);
        // a machine without an audio line cannot start the MIDI player, but the player is made
        assertNotNull(CowGameCanvas.soundPlayer);
        press(FIRE);
        assertFalse(CowGameCanvas.soundOn);
        assertNull(CowGameCanvas.soundPlayer);

        // The background switch is reached by DOWN then FIRE; while it is off the top right pixel
        // must equal FLAT_SKY, and FIRE again brings the picture back.
        assertFalse(skyPixel() == FLAT_SKY);
        press(new int[] {DOWN, FIRE});
        assertEquals("BACKGROUND OFF", ((String[]) Emulator.get(CowGameCanvas.class, null, "menuLabels"))[6]);
        assertEquals(FLAT_SKY, skyPixel());
        press(FIRE);
        assertFalse(skyPixel() == FLAT_SKY);
    }

    /**
     * Colour without alpha of the top right pixel when the background picture is off.
     */
    private static final int FLAT_SKY = 0x6E6EFF;

    private static int skyPixel() throws Exception {
        // Reads the current canvas's GameCanvas offscreen buffer, which holds the last frame
        // drawn.
        javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image) Emulator.get(
                javax.microedition.lcdui.game.GameCanvas.class, Emulator.current(), "offscreenBuffer");
        int[] pixel = new int[1];
        // the top right corner, right of the tree
        screen.getRGB(pixel, 0, 1, screen.getWidth() - 1, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void sizeChangeLaysTheScreenOutAgain() throws Exception {
        CowGameCanvas canvas = (CowGameCanvas) Emulator.current();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // For width 240 TileMap gives offsetX -110, the cow sits at worldX 120, and menuTop is 160
        // - 42 = 118; finally puts back the old size so later tests keep their layout.
        canvas.sizeChanged(240, 320);
        try {
            assertEquals(-110, TileMap.offsetX);
            assertEquals(120, sprite().worldX);
            assertEquals(320 / 2 - 3 * 14, ((Integer) Emulator.get(CowGameCanvas.class, null, "menuTop")).intValue());
            assertEquals(8, state());
        } finally {
            canvas.sizeChanged(width, height);
        }
    }

    private static String hintLine(int line) throws Exception {
        // menuItems can still be null just after a state change, so this polls every 20 ms for up
        // to 1000 ms before reading the line.
        long end = System.currentTimeMillis() + 1000;
        while (canvasField("menuItems") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return ((String[]) canvasField("menuItems"))[line];
    }

    /** Waits for the arc to start again from its first point. */
    private static void awaitLanding() throws Exception {
        // pointIndex rises along the arc, so a value below the last one seen marks a new arc;
        // after 8000 ms it fails with an AssertionError.
        long end = System.currentTimeMillis() + 8000;
        int last = sprite().pointIndex;
        while (sprite().pointIndex >= last) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no landing");
            }
            last = sprite().pointIndex;
            Thread.sleep(5);
        }
    }
}
