package martha;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Lightweight sprite wrapper tracking the position and state of a drawn actor.
 */
public final class ActorSprite extends Sprite {

	public int posX;
	public int posY;
	public boolean enabled = false;

	public ActorSprite(Image image, int x, int y) throws IOException {
		// The image is cut into frames of 24 x 24 pixels.
		super(image, 24, 24);
		posX = x;
		posY = y;
		setPosition(posX, posY);
	}
}
