/*
 * Sprite cut into 24x24 pixel frames from one image and placed at the given pixel position; x and
 * y keep that start position and do not follow later moves.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Tile extends Sprite {

	    // ****** ****** ****** ****** ******
	    
	    // ****** Constructor
	    	    
	    public Tile(Image image, int _x, int _y) throws IOException {

	    		super(image, 24, 24);	    		// 24x24 pixel frames
	    		x = _x;
	    		y = _y;
	    		this.setPosition(x, y);
	    }
	    
	    
	    // ****** ****** ****** ****** ******
	    
	    
	    public int 	x,y; 				// Pixel coordinates 
	    public boolean active = false;

	    
	    
} // eoc
