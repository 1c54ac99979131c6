/*
 * Checks the MIDlet's start, pause, resume and exit in a headless emulator, once as MCMartha and
 * once behind the WRAPPER ad-service class. Every test begins in startAndAwaitMenu, which launches
 * the MIDlet while a second thread polls the current screen for the splash, then asserts that the
 * splash appeared and that the menu took at least about three seconds to come up. The tests then
 * drive the game with Emulator's key presses and read its private state through reflection.
 */
package martha;

import static martha.Emulator.awaitGame;
import static martha.Emulator.awaitState;
import static martha.Emulator.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Start, pause and exit of the MIDlet, with and without the ad-service wrapper.
 */
public class MidletLifecycleTest {

    /**
     * Written by the watcher thread once a SplashCanvas is current and read by the test thread
     * after the menu appears.
     */
    private static boolean splashSeen;

    /** Starts the MIDlet while another thread watches the screen for the splash. */
    private static MIDlet startAndAwaitMenu(String midletClass) throws Exception {
        // The flag is static, so it is reset here; otherwise a splash seen in an earlier test
        // would pass this one.
        splashSeen = false;
        Thread watcher = new Thread() {
            public void run() {
                // The watcher ends as soon as the splash is seen, or when it is interrupted once
                // the menu is up.
                while (!splashSeen && !isInterrupted()) {
                    try {
                        splashSeen = Emulator.current() instanceof SplashCanvas;
                        Thread.sleep(20);
                    } catch (Exception e) {
                        // no MIDlet yet
                    }
                }
            }
        };
        watcher.start();
        long started = System.currentTimeMillis();
        MIDlet midlet = Emulator.start(midletClass);
        awaitGame();
        watcher.interrupt();
        assertTrue(splashSeen);
        // Emulator.awaitGame allows up to 10 seconds, so this adds a lower bound: the splash must
        // hold the screen for about 2.9 seconds or more.
        assertTrue(System.currentTimeMillis() - started >= 2900);
        return midlet;
    }

    @Test
    public void wrapperShowsTheSplashThenTheMenu() throws Exception {
        assertTrue(startAndAwaitMenu("martha.WRAPPER") instanceof WRAPPER);
    }

    @Test
    public void mcmarthaShowsTheSplashThenTheMenu() throws Exception {
        assertEquals(MCMartha.class, startAndAwaitMenu("martha.MCMartha").getClass());
    }

    @Test
    public void pauseShowsPauseAndTheGameCarriesOnAfterResume() throws Exception {
        MIDlet midlet = startAndAwaitMenu("martha.WRAPPER");
        press(Canvas.RIGHT);
        assertEquals(10, Emulator.state());
        Object canvas = Emulator.current();
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        assertEquals(15, Emulator.state());
        assertEquals("PAUSE", Emulator.canvasField("pauseMessage"));

        // the canvas stopped and started again draws its layers once more
        CowGameCanvas game = (CowGameCanvas) canvas;
        // The thread is read before stop() so that join can wait for it to end, and no frame is
        // drawn while the buffer is being cleared.
        Thread thread = (Thread) Emulator.canvasField("gameThread");
        game.stop();
        thread.join(2000);
        Image screen = (Image) Emulator.get(GameCanvas.class, game, "offscreenBuffer");
        // A fresh Graphics draws in black, so the buffer is blanked; finding the tree colour
        // afterwards proves that start() drew the layers again.
        screen.getGraphics().fillRect(0, 0, screen.getWidth(), screen.getHeight());
        game.start();
        long end = System.currentTimeMillis() + 2000;
        while (!shows(screen, TREE) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(shows(screen, TREE));

        // Resuming has to keep the same canvas on screen, and the game then leaves the pause
        // screen and returns to state 10.
        access.startApp();
        assertSame(canvas, Emulator.current());
        press(Canvas.LEFT);
        awaitState(10, 1000);
    }

    /** The colour of the tree layer's placeholder image. */
    private static final int TREE = 0x286E28;

    /**
     * Scans every pixel of the image; the mask drops the alpha byte, so an opaque 0xFF286E28 pixel
     * matches TREE.
     */
    private static boolean shows(Image image, int colour) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void exitInTheMenuEndsTheMidlet() throws Exception {
        MIDlet midlet = startAndAwaitMenu("martha.MCMartha");
        press(new int[] {Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE});
        // the emulator's launcher takes over once the MIDlet has ended
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void checkThenExitEndsTheWrapperThroughTheAdService() throws Exception {
        MIDlet midlet = startAndAwaitMenu("martha.WRAPPER");
        WRAPPER.checkThenExit(midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
