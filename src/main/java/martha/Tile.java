/*
 * A sprite cut into 24-by-24-pixel frames that stores its start coordinates in posX and posY and
 * moves itself there when built.
 */
package martha;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Tile extends Sprite {

    public int posX;
    public int posY;
    public boolean marked = false;

    public Tile(Image img, int x, int y) throws IOException {
        super(img, 24, 24);
        
        this.posX = x;
        this.posY = y;
        setPosition(this.posX, this.posY);
    }
}
