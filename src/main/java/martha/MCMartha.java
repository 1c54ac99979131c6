/*
 * Runs the game as a MIDlet. startApp asks LifecycleState which launch this is. A first start
 * clears display so that startGame shows the splash, waits, and then shows the game canvas. A
 * start after a pause also calls startGame, which returns at once unless an earlier start failed
 * and left display null. Destroying goes through handleDestroy and releaseResources, which stop
 * the canvas and call exitApp; LifecycleState.isDone lets notifyDestroyed run only once.
 */
package martha;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MCMartha extends MIDlet {

    private Display display;
    private CowGameCanvas gameScreen;

    protected void startApp() throws MIDletStateChangeException {
        switch (LifecycleState.launchState(this)) {
            case 2:
                startGame();
                break;
            case 0:
                resetDisplay();
                startGame();
                break;
            // State 1 means the MIDlet has ended, so nothing is started.
            default:
                break;
        }
    }

    public void pauseApp() {
        gameScreen.hideNotify();
    }

    /**
     * Resources are released before the check, so the game is already stopped even when the
     * destroy is then refused.
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        handleDestroy(unconditional);
        if (!LifecycleState.canDestroy(unconditional)) {
            throw new MIDletStateChangeException();
        }
    }

    public final void destroyQuietly(boolean unconditional) {
        try {
            handleDestroy(unconditional);
        } catch (MIDletStateChangeException e) {
            // Ignored.
        }
    }

    public void handleDestroy(boolean unconditional) throws MIDletStateChangeException {
        releaseResources();
    }

    public void exitApp() {
        if (!LifecycleState.isDone()) {
            notifyDestroyed();
        }
    }

    public final void releaseResources() {
        try {
            if (gameScreen != null) {
                gameScreen.stop();
                gameScreen = null;
            }
            System.gc();
            exitApp();
        } catch (Exception e) {
            // Ignore cleanup errors while shutting down.
        }
    }

    public void resetDisplay() {
        display = null;
    }

    public void startGame() {
        try {
            if (display != null) {
                return;
            }
            display = Display.getDisplay(this);
            gameScreen = new CowGameCanvas(this);
            SplashCanvas splashScreen = new SplashCanvas();
            splashScreen.setFullScreenMode(true);
            display.setCurrent(splashScreen);
            // Holds the thread that called startApp for 3 seconds while the splash shows.
            Thread.sleep(3000);
            gameScreen.setFullScreenMode(true);
            gameScreen.start();
            gameScreen.relayout();
            display.setCurrent(gameScreen);
        } catch (Exception e) {
            System.out.println(e);
            // The game did not start, so a later start tries again.
            display = null;
        }
    }

}
