/*
 * Builds two 20-by-6 TiledLayers of 32-pixel tiles from fixed cell tables, a ground layer and a
 * tree layer, and keeps them in static fields with one shared scroll offset. The constructor loads
 * both images, also static, only while they are still null. buildLayers must then run before
 * scroll, setOffset or the getters are used, since they work on the layers it creates. scroll and
 * setOffset always move both layers together, so the trees stay on their ground.
 */
package martha;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMap {

    // background
    private static TiledLayer backgroundLayer;

    // trees
    public static TiledLayer treeLayer;

    // ... tree layer data
    private byte treeCells[][] = { { 0, 0, 0, 0, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 9, 10, 11, 12, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 13, 14, 15, 16, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 17, 18, 19, 20, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0 } };

    // ... background layer data
    private byte backgroundCells[][] = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 }, { 9, 9, 9, 3, 1, 2, 3, 1, 2, 1, 5, 1, 1, 2, 4, 1,
            1, 9, 9, 9 }, { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
            6, 6, 6 } };

    // tile properties
    private int tileWidth = 32;
    private int tileHeight = 32;
    /**
     * cols and rows must match the cell tables, which are 6 rows of 20 entries.
     */
    private int cols = 20;
    private int rows = 6;

    private String backgroundPath = "/background.png";
    private String treePath = "/baum_ganz.png";

    // Offset of scroll
    public static int offsetX;
    public static int offsetY;

    // graphics
    static Image backgroundImage = null;
    private static Image treeImage = null;

    public int bgHeight, bgWidth;

    public TileMap(int width, int height) {

        // save canvas dimensions
        this.bgHeight = height;
        this.bgWidth = width;

        // Once loaded, an image is reused by later TileMaps. A failed load leaves it null and is
        // tried again by the next constructor, but a layer cannot be built from a null image.
        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage(this.backgroundPath);
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (treeImage == null) {
            try {
                treeImage = Image.createImage(this.treePath);
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public final void buildLayers() {

        // create the layers and set the data
        treeLayer = new TiledLayer(this.cols, this.rows, treeImage,
                this.tileWidth, this.tileHeight);
        backgroundLayer = new TiledLayer(this.cols, this.rows, backgroundImage,
                this.tileWidth, this.tileHeight);

        for (int y = 0; y < this.rows; y++) {
            for (int x = 0; x < this.cols; x++) {
                // The tables are indexed [row][column], the reverse of setCell's (column, row). A
                // cell of 0 stays empty, and n picks the n-th tile of the image, counting from 1.
                treeLayer.setCell(x, y, treeCells[y][x]);
                backgroundLayer.setCell(x, y, backgroundCells[y][x]);
            }
        }

        // A 240-pixel-wide canvas gives offsetX = -(230 - 120) = -110. offsetY lines the layer's
        // bottom up with the canvas bottom: the layer is 6 × 32 = 192 high, so a 320-high canvas
        // gives -(192 - 320) = 128.
        offsetX = -(230 - this.bgWidth / 2);
        offsetY = -(treeLayer.getHeight() - this.bgHeight);

        treeLayer.setPosition(offsetX, offsetY);
        backgroundLayer.setPosition(offsetX, offsetY);

    }

    /**
     * Shifts the shared offset by a delta, while setOffset below replaces it.
     */
    public static final void scroll(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
        backgroundLayer.setPosition(offsetX, offsetY);
        treeLayer.setPosition(offsetX, offsetY);
    }

    public static final void setOffset(int ox, int oy) {
        offsetX = ox;
        offsetY = oy;
        backgroundLayer.setPosition(offsetX, offsetY);
        treeLayer.setPosition(offsetX, offsetY);
    }

    public static TiledLayer getBackgroundLayer() {
        return backgroundLayer;
    }

    public static TiledLayer getTreeLayer() {
        return treeLayer;
    }

}
