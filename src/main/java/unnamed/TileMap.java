package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMap {

    private static TiledLayer 		backgroundLayer; 
    public static TiledLayer 		treeLayer;
    public byte[][]				  	treeCells,				// all trees 
    								backgroundCells;	// background
    
    
    public  int tileWidth, tileHeight;
    public  int columns, rows;

    public static Image 		backgroundImage = null, treeImage = null;

    public  int 	viewHeight, viewWidth;
    public static int			scrollX, scrollY;

    public  String backgroundPath, treePath;


    // ****** ****** ****** ****** ******
    // ****** Constructor

    public TileMap(int width, int height) throws Exception {
	  
    
    // 1.2.3.4 - Tree wurzeln
    // 5.6.7.8 - Tree stamm
    // 9.10.11.12 - Tree krone links
    // 13.14.15.16 - Tree krone mitte
    // 17.18.19.20 - Tree krone rechts
    
	
    treeCells = new byte[][] {
    		{0, 0, 0, 0, 1,  2,  3,  4,  0,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},	// Zeile 1
    		{0, 0, 0, 0, 5,  6,  7,  8,  0,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},	// Zeile 2
    		{0, 0, 0, 0, 9, 10, 11, 12,  0,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},	// Zeile 3
    		{0, 0, 0, 0, 13,14,15, 16,  0,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},	// Zeile 4
    		{0, 0, 0, 0, 17,18,19, 20,  0,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},	// Zeile 5
    		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},		// Zeile 6
    };
    
    
    backgroundCells = new byte[][] {
    	{0,  0,  0,  0,  0,  0,  0,  0,  0,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},		// Zeile 1
		{0,  0,  0,  0,  0,  0,  0,  0,  0,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},		// Zeile 2
		{0,  0,  0,  0,  0,  0,  0,  0,  0,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},		// Zeile 3
		{0,  0,  0,  0,  0,  0,  0,  0,  0,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},		// Zeile 4
		{9,  9,  9,  3,  1,  2,  3,  1,  2,  1, 5, 1, 1, 2, 4, 1, 1, 9, 9, 9},		// Zeile 5
		{6,  6,  6,  6,  6,  6,  6,  6,  6,  6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6},		// Zeile 6
    };

    tileWidth = 32; 
    tileHeight = 32;

    columns = 20;		// number of tiles per line
    rows = 6;			// number of lines
    
    backgroundPath = "/background.png";
    treePath = "/baum_ganz.png";

    viewHeight = height;
    viewWidth = width;

    
    // images once created, are valid for the life of the midlet
    if (backgroundImage == null)
    	{
	    	try {
	    		backgroundImage = Image.createImage(backgroundPath);
	    		} catch (IOException e) { e.printStackTrace(); } 
    	}   
    
    if (treeImage == null)
    	{
    	try 
    		{ treeImage =  Image.createImage(treePath);
    		} catch (IOException e) { e.printStackTrace(); } 
    	}
    

  }


    public final void createLayers() throws Exception {

        // Create the two layers from the loaded images:
        //  columns, rows, image, tileWidth, tileHeight

    		treeLayer = new TiledLayer(columns, rows, treeImage, tileWidth, tileHeight);
    		backgroundLayer = new TiledLayer(columns, rows, backgroundImage, tileWidth, tileHeight);

    	    // copy the tile data for both layers:

    	    for (int i = 0; i < rows; i++)
            {

    	        for (int j = 0; j < columns; j++) 
    	            {
    	                treeLayer.setCell(j, i, treeCells[i][j]);
    	                backgroundLayer.setCell(j, i, backgroundCells[i][j]);
    	            } 

            } // for rows




    	    // compute the initial scroll position such that the MIDlet is horizontally
    	    // centered
            scrollX = -(230 - (viewWidth / 2));
            
    	    // keep the bottom of the layers always aligned with the bottom of the screen:
    	    scrollY = -(treeLayer.getHeight() - viewHeight);

    	    // Inform the layers about the scroll position:
    	    treeLayer.setPosition(scrollX, scrollY);
    	    backgroundLayer.setPosition(scrollX, scrollY);

    } // end createLayers()



	// *****************************************************************
	/**
	 * Scroll the screen by (dx , dy)
	 * 
	 */

	public static final void scroll(int dx, int dy) 
	  {
	    scrollX += dx;
	    scrollY += dy;
	    backgroundLayer.setPosition(scrollX, scrollY);
	    treeLayer.setPosition(scrollX, scrollY);
	 }


	// *****************************************************************
	/**
	 * Set upper left point of view port
	 * 
	 */
	public static final void setScrollPosition(int x, int y) 
	{
		scrollX = x;
		scrollY = y;
		backgroundLayer.setPosition(scrollX, scrollY);
		treeLayer.setPosition(scrollX, scrollY);
	}

	// *****************************************************************
	/**
	 * Return background layer of map
	 * 
	 */
  public static TiledLayer getBackgroundLayer() {
		return backgroundLayer;
	} // end getBackgroundLayer()


	// *****************************************************************
	/**
	 * Return tree layer of map
	 * 
	 */
  public static TiledLayer getTreeLayer() {
		return treeLayer;
	} // end getTreeLayer()


} // eoc
