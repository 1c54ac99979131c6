/*
 * Shows a splash screen that fills the canvas with green and draws the logo at fixed offsets from
 * the centre. If drawing the logo throws, the title is drawn as text in CowGameCanvas's large
 * bitmap font instead.
 */
package martha;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    private final Image logo;

    public SplashCanvas() throws IOException {
        // Load the logo title image shown on the splash screen.
        logo = Image.createImage("/logo.png");
    }

    protected final void paint(Graphics g) {
        g.setColor(5, 96, 5);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        try {
            g.drawImage(this.logo, (this.getWidth() >> 1) - 62,
                    (this.getHeight() >> 1) - 20, 0);
        } catch (Exception e) {
            String s = "PIXEL FARM";

            // The left edge and the text width are passed, and BitmapFont.drawString adds them to
            // get the right edge it draws from; it also replaces the anchor argument.
            CowGameCanvas.largeFont.drawString(g, s, (this.getWidth() - CowGameCanvas.largeFont.stringWidth(s)) >> 1, this.getHeight() >> 1, CowGameCanvas.largeFont.stringWidth(s), CowGameCanvas.largeFont.getHeight(), 8);
        }

    }
}
