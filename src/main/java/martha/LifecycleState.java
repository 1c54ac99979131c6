package martha;

import javax.microedition.midlet.MIDlet;

/**
 * Where the MIDlet stands in its life: started for the first time, carrying on after a pause, or
 * ended. A new MIDlet instance starts afresh.
 */
final class LifecycleState {

    private static MIDlet current;

    private static boolean done;

    /**
     * 0 on the first start of this MIDlet, which builds the game; 2 on a start after pauseApp,
     * which carries on with the game already built; 1 once the MIDlet has ended.
     */
    static int launchState(MIDlet midlet) {
        if (midlet != current) {
            current = midlet;
            done = false;
            return 0;
        }
        return done ? 1 : 2;
    }

    /**
     * False makes destroyApp refuse. An unconditional destroy is never refused, and neither is one
     * after the MIDlet has ended.
     */
    static boolean canDestroy(boolean unconditional) {
        return unconditional || done;
    }

    /**
     * False only on the first call, which marks the MIDlet as ended, so notifyDestroyed runs once.
     */
    static boolean isDone() {
        boolean wasDone = done;
        done = true;
        return wasDone;
    }
}
