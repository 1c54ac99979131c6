/*
 * Draws text from one image strip that holds every glyph side by side, cutting each glyph out by
 * clipping. The constructor copies the character set and widths, computes each glyph's offset in
 * the strip as a running sum of widths, then sorts all three arrays together so indexOfChar can
 * binary-search them. stringWidth and drawString both count a blank, or any character the set
 * lacks, as spaceWidth, and add spacing after every glyph. drawString lays text out leftwards from
 * a right edge. When mode is 0, getHeight, stringWidth and drawString use a system font of the
 * same height instead.
 */
package martha;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Set to 2 by init. isReady treats any non-zero value as ready, so only 0 sends the public
     * methods to the system font.
     */
    private int mode;
    /**
     * Taken from the image height in init, so every glyph is as tall as the whole strip.
     */
    private int height; // unit: pixel
    private int spacing; // unit: pixel

    /**
     * Width of a blank and of any character not in the set. init sets it to half the strip height,
     * rounded down: a 15-pixel strip gives 7.
     */
    private int spaceWidth; // unit: pixel

    /**
     * Ascending after init, with widths and offsets at the same index describing the same
     * character.
     */
    private char[] chars;

    private Image image;
    private int[] widths; // unit: pixel
    /**
     * Left edge of each glyph inside the strip, in pixels.
     */
    private int[] offsets; // unit: pixel

    // CRC-32 lookup table
    private static final int[] crcTable;

    private static final byte[] nibbles;

    /**
     * Width i belongs to character i. The sort in init indexes widths and offsets by the character
     * count, so the widths array must be at least as long as the character set. Glyphs are always
     * spaced 3 pixels apart.
     */
    public BitmapFont(Image theImage, char[] theCharSet,
            int[] theCharWidths, int theHeight) {

        init(theImage, theCharWidths, theCharSet, 3);
    }

    /**
     * Unlike getHeight, gives the strip height even when mode is 0.
     */
    public int getImageHeight() {
        return height;
    }

    static {
        crcTable = new int[256];
        int i, j, c;
        for (i = 0; i < 256; ++i) {
            c = i;
            for (j = 8; --j >= 0; ) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1): c >>> 1;
            }
            crcTable[i] = c;
        }
        nibbles = new byte[256];
        for (i = 0; i < 256; i++) {
            nibbles[i] = (byte)((i % 16) << 4);
        }
    }

    /**
     * Both arrays are copied element by element, so later changes to the caller's arrays do not
     * reach the font.
     */
    private final void init(Image fontImage,
                            int[] charWidths, char[] charSet,
                            int charSpacing) {
        image = fontImage;
        height = fontImage.getHeight();

        widths = new int[charWidths.length];
        for (int i = 0; i < charWidths.length; i++) {
            widths[i] = charWidths[i];
        }

        chars = new char[charSet.length];
        for (int i = 0; i < charSet.length; i++) {
            chars[i] = charSet[i];
        }

        spaceWidth = height / 2;
        spacing = charSpacing;

        // Offsets follow the caller's order and must be built before the sort, which moves them
        // along with their characters: widths {5, 7, 4} give offsets {0, 5, 12}.
        offsets = new int[charWidths.length];
        for (int i = 1; i < charWidths.length; i++) {
            offsets[i] = offsets[i - 1] + charWidths[i - 1];
        }

        mode = 2;

        // sort characters (with their widths and offsets) for binary search
        for (int i = 0; i < chars.length; i++)
            for (int j = i + 1; j < chars.length; j++)
                if (chars[j] < chars[i]) {
                    // Exchange sort, quadratic in the character count. Each swap moves the
                    // character, its width and its offset together, which keeps the three arrays
                    // aligned. With a duplicate character, indexOfChar finds the lowest index
                    // holding it.
                    char c = chars[i];
                    chars[i] = chars[j];
                    chars[j] = c;
                    int k = widths[i];
                    widths[i] = widths[j];
                    widths[j] = k;
                    int m = offsets[i];
                    offsets[i] = offsets[j];
                    offsets[j] = m;
                }
    }

    private boolean isReady() {
        return mode != 0;
    }

    public final int getHeight() {
        if (isReady()) {
            return height;
        }
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, height).getHeight();
    }

    /**
     * Adds each glyph's width plus spacing, then takes off the spacing after the last glyph. With
     * spacing 3, 'A' 5 wide and spaceWidth 7, "A A" gives (5+3)+(7+3)+(5+3)-3 = 23.
     */
    public final int stringWidth(String s) {
        if (isReady()) {
            if (s.length() == 0) {
                return 0;
            }
            int width = 0;
            for (int i = 0; i < s.length(); i++) {
                int prevWidth = width;
                char c = s.charAt(i);
                // A character the font lacks takes the room of a blank.
                if (c == ' ' || indexOfChar(c) < 0)
                    width = spaceWidth;
                else {
                    // Mode 2 uses the glyph's own width. A mode other than 1 or 2 counts the glyph
                    // as 0 wide, though spacing is still added.
                    switch (mode) {
                        case 1:
                            width = ((Image) null).getWidth();
                            break;
                        case 2:
                            width = widths[indexOfChar(c)];
                            break;
                        default:
                            width = 0;
                    }
                }
                width = prevWidth + (width + spacing);
            }

            if (s.length() > 0) {
                width -= spacing;
            }

            return width;
        }
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, height).stringWidth(s);
    }

    /**
     * Callers pass x as the left edge and width as the text width, as SplashCanvas does with
     * stringWidth, so x + width is the right edge that drawing starts from.
     */
    public final void drawString(Graphics graphics, String text, int x, int y, int width, int lineHeight, int anchor) {
        x += width;
        // Anchor is replaced with RIGHT, so x is the right edge of the text whatever the caller
        // passes.
        anchor = Graphics.RIGHT;

        // The pen starts at the right edge and moves left as each glyph is placed.
        int penX = x;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;

        if (isReady())
        {
            int k;
            // The caller's clip is saved only in mode 2, the only mode that narrows the clip for
            // each glyph.
            if (mode == 2) {
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipWidth = graphics.getClipWidth();
                clipHeight = graphics.getClipHeight();
            }

            if ((anchor & Graphics.RIGHT) != 0)
            {
                // Walks the text from last to first. For each glyph the pen moves left by its
                // width, the glyph is drawn, then the pen moves left by spacing. A blank or
                // unknown character moves the pen by spaceWidth + spacing and draws nothing.
                for (k = text.length() - 1; k >= 0; k--) {
                    if (text.charAt(k) == ' ' || indexOfChar(text.charAt(k)) < 0) {
                        penX -= spaceWidth + spacing;
                    }
                    else {
                        int charIndex = indexOfChar(text.charAt(k));
                        if (mode == 1) {
                            penX -= ((Image) null).getWidth();
                            graphics.drawImage(null, penX, y, 0);
                        }
                        else {
                            penX -= widths[charIndex];
                            // Clipping to one glyph's box and drawing the whole strip shifted left
                            // by that glyph's offset shows only that glyph. With pen 50, offset 12
                            // and width 4, the strip is drawn at x 38 and strip columns 12 to 15
                            // show in 50 to 53.
                            graphics.setClip(penX, y, widths[charIndex], height);
                            graphics.drawImage(image, penX - offsets[charIndex], y, 0);
                            // Restoring the saved clip matters: otherwise the next glyph, and
                            // whatever the caller draws later, would still be clipped by this
                            // glyph's box.
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                        penX -= spacing;
                    }
                }
            }
            else if ((anchor & Graphics.HCENTER) != 0) {
                int halfWidth = stringWidth(text) / 2;
                for (k = 0; k < text.length(); k++)
                {
                    if (text.charAt(k) == ' ' || indexOfChar(text.charAt(k)) < 0) {
                        penX += spaceWidth + spacing;
                    }
                    else
                    {
                        int charIndex = indexOfChar(text.charAt(k));

                        if (mode == 1) {
                            graphics.drawImage(null, penX - halfWidth, y, 0);
                            penX += ((Image) null).getWidth();
                            penX += spacing;
                        }
                        else
                        {
                            graphics.setClip(penX - halfWidth, y, widths[charIndex], height);
                            graphics.drawImage(image, penX - offsets[charIndex] - halfWidth, y, 0);
                            penX += widths[charIndex];
                            penX += spacing;
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                }
            }
            else if (((anchor & Graphics.LEFT) != 0) || (anchor == 0)) {
                for (k = 0; k < text.length(); k++)
                    if (text.charAt(k) == ' ' || indexOfChar(text.charAt(k)) < 0) {
                        penX += spaceWidth + spacing;
                    }
                    else
                    {
                        int charIndex = indexOfChar(text.charAt(k));
                        if (mode == 1) {
                            graphics.drawImage(null, penX, y, 0);
                            penX += ((Image) null).getWidth();
                            penX += spacing;
                        }
                        else
                        {
                            graphics.setClip(penX, y, widths[charIndex], height);
                            graphics.drawImage(image, penX - offsets[charIndex], y, 0);
                            penX += widths[charIndex];
                            penX += spacing;
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
            }
            else {
                throw new IllegalArgumentException();
            }
        }
        else {
            // The colour is set to black, which replaces the caller's colour.
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, height));
            graphics.setColor(0);
            graphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * Binary search that keeps chars[i] < c <= chars[j], with -1 and length as sentinels, and ends
     * with j at the first entry not below c. For {'A','C','E'} and 'D': k=1 gives i=1, k=2 gives
     * j=2, and chars[2] is not 'D', so the result is -1. An empty set gives -1 at once.
     */
    private final int indexOfChar(char c) {
        int i = -1; int j = this.chars.length; 
        while (j - i > 1) {
            int k = (i + j) / 2;
            if (this.chars[k] < c) {
                i = k;
            } else {
                j = k;
            }
        }

        if ((j == this.chars.length) || (this.chars[j] != c)) {
            return -1;
        }
        return j;
    }

}
