package martha;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator without a window, presses its keys and reads the game's state.
 */
final class Emulator {

    private Emulator() {
    }

    static MIDlet start(String midletClass) throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().getCurrent();
    }

    /** Waits for the splash to give way to the game's menu. */
    static CowGameCanvas awaitGame() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(current() instanceof CowGameCanvas) || state() != 8) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no game menu, current is " + current());
            }
            Thread.sleep(50);
        }
        return (CowGameCanvas) current();
    }

    /**
     * Waits for the game to take input again, then presses and releases the key of a game action
     * and gives the frames time to act on it.
     */
    static void press(int gameAction) throws Exception {
        awaitInput();
        Canvas canvas = (Canvas) current();
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int key = canvas.getKeyCode(gameAction);
        access.keyPressed(key);
        Thread.sleep(100);
        access.keyReleased(key);
        Thread.sleep(450);
    }

    /** Holds the key of a game action down, or lets it go. */
    static void hold(int gameAction, boolean down) throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int key = ((Canvas) current()).getKeyCode(gameAction);
        if (down) {
            access.keyPressed(key);
        } else {
            access.keyReleased(key);
        }
    }

    /** Waits until the game's input lock, the canvas's phase, has counted down to 0. */
    private static void awaitInput() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (current() instanceof CowGameCanvas && ((Integer) canvasField("inputDelay")).intValue() > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game takes no input, phase " + canvasField("inputDelay"));
            }
            Thread.sleep(10);
        }
    }

    static void press(int[] gameActions) throws Exception {
        for (int i = 0; i < gameActions.length; i++) {
            press(gameActions[i]);
        }
    }

    /** From the menu, starts a jump game, scores the points and lets the energy run out. */
    static void playToFinalResult(int points) throws Exception {
        press(new int[] {Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE});
        awaitState(4, 1000);
        CowGameCanvas.addScore(points);
        CowGameCanvas.energy = -1;
        awaitState(9, 1000);
    }

    static PlayerSprite sprite() throws Exception {
        return (PlayerSprite) get(CowGameCanvas.class, null, "cowSprite");
    }

    static int state() throws Exception {
        return sprite() == null ? -1 : sprite().state;
    }

    static void awaitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Reads a field the game keeps private; target null reads a static one. */
    static Object get(Class owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static Object canvasField(String name) throws Exception {
        return get(CowGameCanvas.class, current(), name);
    }
}
