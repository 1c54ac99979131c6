package martha;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from one image strip that holds every glyph side by side; each glyph is cut out of
 * the strip by clipping to its own cell.
 */
public final class BitmapFont {

    private int mode;
    private int height; // unit: pixel
    private int spacing; // unit: pixel

    private int spaceWidth; // unit: pixel

    private char[] chars;

    private Image image;
    private int[] widths; // unit: pixel
    private int[] offsets; // unit: pixel

    // CRC-32 lookup table
    private static final int[] crcTable;

    private static final byte[] nibbles;

    public BitmapFont(Image theImage, char[] theCharSet,
            int[] theCharWidths, int theHeight) {

        // Spacing between glyphs is always 3 pixels for fonts built here.
        init(theImage, theCharWidths, theCharSet, 3);
    }

    public int getImageHeight() {
        return height;
    }

    static {
        // Standard reflected CRC-32 table (polynomial 0xEDB88320), one entry per byte value.
        crcTable = new int[256];
        int i, j, c;
        for (i = 0; i < 256; ++i) {
            c = i;
            for (j = 8; --j >= 0; ) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1): c >>> 1;
            }
            crcTable[i] = c;
        }
        // Each entry moves the low nibble of its index into the high nibble, for example index
        // 0x2B gives 0xB0.
        nibbles = new byte[256];
        for (i = 0; i < 256; i++) {
            nibbles[i] = (byte)((i % 16) << 4);
        }
    }

    /**
     * charWidths must have at least as many entries as charSet, since the sort below swaps widths
     * and offsets by character index.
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

        // Integer division, so a 15 pixel high image gives a 7 pixel space.
        spaceWidth = height / 2;
        spacing = charSpacing;

        // Offsets are sums of widths in strip order, for example widths {4,6,5} give {0,4,10};
        // they are built before sorting so each glyph keeps its strip position.
        offsets = new int[charWidths.length];
        for (int i = 1; i < charWidths.length; i++) {
            offsets[i] = offsets[i - 1] + charWidths[i - 1];
        }

        mode = 2;

        // sort characters (with their widths and offsets) for binary search
        for (int i = 0; i < chars.length; i++)
            for (int j = i + 1; j < chars.length; j++)
                if (chars[j] < chars[i]) {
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
        return Font.getFont(0, 0, height).getHeight();
    }

    /**
     * Each glyph adds its width plus spacing, and the last spacing is taken off; "AB" with widths
     * 4 and 6 and spacing 3 gives 4+3+6+3-3 = 13. An empty string gives 0.
     */
    public final int stringWidth(String s) {
        if (isReady()) {
            String str = s;
            BitmapFont font = this;
            if (str.length() == 0) {
                return 0;
            }
            int width = 0;
            for (int i = 0; i < str.length(); i++) {
                int prevWidth = width;
                char c = str.charAt(i);
                BitmapFont charFont = font;
                // A character the font lacks takes the room of a blank.
                if (c == ' ' || charFont.indexOfChar(c) < 0)
                    width = charFont.spaceWidth;
                else {
                    switch (charFont.mode) {
                        case 1:
                            width = ((Image) null).getWidth();
                            break;
                        case 2:
                            width = charFont.widths[charFont.indexOfChar(c)];
                            break;
                        default:
                            width = 0;
                    }
                }
                width = prevWidth + (width + font.spacing);
            }

            if (str.length() > 0) {
                width -= font.spacing;
            }

            return width;
        }
        return Font.getFont(0, 0, height).stringWidth(s);
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int dx, int anchor, int unused) {
        x += dx;
        // Anchor is replaced with 8 (RIGHT), so x is the right edge of the text whatever the
        // caller passes.
        anchor = 8;

        String str = text;
        int top = y;
        int penX = x;
        Graphics gfx = graphics;

        BitmapFont font = this;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;

        if (font.isReady())
        {
            int k;
            if (font.mode == 2) {
                // The caller's clip is saved because each glyph narrows it to its cell; it is
                // restored after every glyph so later drawing is not cut.
                clipX = gfx.getClipX();
                clipY = gfx.getClipY();
                clipWidth = gfx.getClipWidth();
                clipHeight = gfx.getClipHeight();
            }

            if ((anchor & 0x8) != 0)
            {
                // Right-aligned text is laid out from the last character backwards, so the final
                // glyph ends exactly at x.
                for (k = str.length() - 1; k >= 0; k--) {
                    if (str.charAt(k) == ' ' || font.indexOfChar(str.charAt(k)) < 0) {
                        penX -= font.spaceWidth + font.spacing;
                    }
                    else {
                        int charIndex = font.indexOfChar(str.charAt(k));
                        if (font.mode == 1) {
                            penX -= ((Image) null).getWidth();
                            gfx.drawImage(null, penX, top, 0);
                        }
                        else {
                            penX -= font.widths[charIndex];
                            gfx.setClip(penX, top, font.widths[charIndex], font.height);
                            // The whole strip is shifted left by the glyph's offset so only that
                            // glyph falls inside the clip.
                            gfx.drawImage(font.image, penX - font.offsets[charIndex], top, 0);
                            gfx.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                        penX -= font.spacing;
                    }
                }
            }
            else if ((anchor & 0x1) != 0) {
                // The pen is shifted left by half the string width, for example 13 gives 6.
                int halfWidth = font.stringWidth(str) / 2;
                for (k = 0; k < str.length(); k++)
                {
                    if (str.charAt(k) == ' ' || font.indexOfChar(str.charAt(k)) < 0) {
                        penX += font.spaceWidth + font.spacing;
                    }
                    else
                    {
                        int charIndex = font.indexOfChar(str.charAt(k));

                        if (font.mode == 1) {
                            gfx.drawImage(null, penX - halfWidth, top, 0);
                            penX += ((Image) null).getWidth();
                            penX += font.spacing;
                        }
                        else
                        {
                            gfx.setClip(penX - halfWidth, top, font.widths[charIndex], font.height);
                            gfx.drawImage(font.image, penX - font.offsets[charIndex] - halfWidth, top, 0);
                            penX += font.widths[charIndex];
                            penX += font.spacing;
                            gfx.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                }
            }
            else if (((anchor & 0x4) != 0) || (anchor == 0)) {
                for (k = 0; k < str.length(); k++)
                    if (str.charAt(k) == ' ' || font.indexOfChar(str.charAt(k)) < 0) {
                        penX += font.spaceWidth + font.spacing;
                    }
                    else
                    {
                        int charIndex = font.indexOfChar(str.charAt(k));
                        if (font.mode == 1) {
                            gfx.drawImage(null, penX, top, 0);
                            penX += ((Image) null).getWidth();
                            penX += font.spacing;
                        }
                        else
                        {
                            gfx.setClip(penX, top, font.widths[charIndex], font.height);
                            gfx.drawImage(font.image, penX - font.offsets[charIndex], top, 0);
                            penX += font.widths[charIndex];
                            penX += font.spacing;
                            gfx.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
            }
            else {
                throw new IllegalArgumentException();
            }
        }
        else {
            // Fallback draws with the system font, in black.
            graphics.setFont(Font.getFont(0, 0, font.height));
            graphics.setColor(0);
            graphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * Binary search over the sorted chars, keeping chars[i] < c <= chars[j] with -1 and length as
     * bounds. Returns the first match, or -1 if c is absent.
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
