/*
 * Puts a WrapperSession screen in front of the game's start and exit. The first startApp shows the
 * start screen instead of the game. The static busy flag holds off later startApp calls until
 * exitApp or restartApp clears it.
 */
package martha;

import javax.microedition.midlet.MIDlet;

public class WRAPPER extends MCMartha {

  private boolean started;
  private static boolean busy;

  /**
   * Only a WRAPPER instance gets the session exit screen; any other MIDlet is destroyed at once.
   */
  public static void checkThenExit(MIDlet midlet) {
    if (midlet instanceof WRAPPER) {
      busy = true;
      WrapperSession handler = new WrapperSession(midlet);
      handler.setAppId("YOUR_APP_ID");
      handler.setMidlet((WRAPPER) midlet);
      handler.showExit();
    } else {
      midlet.notifyDestroyed();
    }
  }

  public final void exitApp() {
    busy = false;
    notifyDestroyed();
  }

  public void startApp() {
    if (started) {
      if (!busy) {
        try {
          super.startApp();
        } catch (Exception e) {
        }
      }
    } else {
      busy = true;
      started = true;
      WrapperSession handler = new WrapperSession(this);
      handler.setAppId("YOUR_APP_ID");
      handler.setMidlet(this);
      handler.showStart();
    }
  }

  /**
   * Because started is already true, the startApp call below goes straight to MCMartha.startApp;
   * failures from either step are rethrown as Error.
   */
  public final void restartApp() {
    busy = false;
    try {
      resetDisplay();
    } catch (Exception e) {
      throw new Error(e.toString());
    }
    try {
      startApp();
    } catch (Exception e) {
      throw new Error(e.getMessage());
    }
  }
}
