package martha;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service's session, which cannot be had here. No ad is fetched or shown:
 * showStart hands on to WRAPPER.restartApp() and showExit to WRAPPER.exitApp().
 */
public final class WrapperSession {

    private WRAPPER midlet;

    private String appId;

    public WrapperSession(MIDlet owner) {
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMidlet(WRAPPER midlet) {
        this.midlet = midlet;
    }

    public void showStart() {
        midlet.restartApp();
    }

    public void showExit() {
        midlet.exitApp();
    }

    /**
     * Nothing to fetch without an ad.
     */
    public void prepare() {
    }

    /**
     * Nothing to free without an ad.
     */
    public void release() {
    }

    public void handleError(Exception error) {
        System.out.println(appId + ": " + error);
    }
}
