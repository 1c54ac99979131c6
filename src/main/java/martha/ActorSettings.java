/*
 * Holds an actor's start point and its speed, delay, frame and offset values, which the
 * constructor fills in from a numeric kind.
 */
package martha;

public final class ActorSettings {

    public int startX;

    public int startY;

    public int offsetY;

    public int offsetX;

    public byte speed;

    public byte delay;

    public byte frame;

    public byte frameLimit;

    public boolean pressed;

    public int kind;

    public ActorSettings(int startX, int startY, byte kind) {
        this.startX = startX;
        this.startY = startY;
        this.kind = kind;
        this.offsetX = 0;
        this.offsetY = 0;
        // Shared defaults: kinds 0 and 2 raise the speed to 20, while kind 1 keeps 3.
        this.delay = 3;
        this.speed = 3;

        // Settings specific to each kind.
        switch (this.kind) {
        case 0:
            this.speed = 20;
            this.frameLimit = 0;
            this.offsetX = -3;
            break;
        case 1:
            this.frame = 0;
            this.frameLimit = 16;
            break;
        case 2:
            this.speed = 20;
            this.frameLimit = 0;
            this.offsetX = 3;
            this.offsetY = -6;
            break;
        // Other kinds keep these defaults, with frame and frameLimit left at 0.
        default:
            break;
        }
        this.pressed = false;
    }
}
