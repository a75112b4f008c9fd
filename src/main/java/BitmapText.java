/*
 * Draws text from a bitmap font image: setText or formatInt fills one static buffer shared by all
 * instances, and drawAligned or drawWrapped copy it into a char array once, map each character to
 * a glyph number and draw that glyph through a one-glyph clip on RaceGame.graphics. setGlyphs must
 * run first so width, height and rows describe the glyph grid. Wrapped drawing uses a static box
 * and cursor that setBox sets and newLine and drawWrapped move, so successive calls continue where
 * the last one stopped.
 */
import javax.microedition.lcdui.Image;

public class BitmapText
{
    public Image image;
    public int width;
    public int height;
    public int rows;
    /**
     * Vertical offsets for wavy text, picked per character by (tickCount + character position) &
     * 7, so neighbouring letters sit at different heights and the wave moves each tick.
     */
    public static final byte[] wobble = new byte[]
    {
        -2, -1, 0, 1, 2, 1, 0, -1
    };
    public boolean wavy;
    public static StringBuffer buffer;
    public static char[] chars;
    public static int charCount;
    public static int charSetIndex;
    public static final byte[] encodedChars = new byte[]
    {
        -57, -48, -35, -42, -34, -36,
        36, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 46, 44, 58, 59, 33,
        63, 40, 41, 60, 62, 47, 42, 45, 43, 92, 95, 34, 39
    };

    public BitmapText()
    {
        this.wavy = false;
    }

    public final StringBuffer setText(String text)
    {
        buffer.setLength(0);
        buffer.append(text);
        // Setting charCount to 0 makes the next prepareChars copy the new text into chars; without
        // it the previous text would be drawn again.
        charCount = 0;
        charSetIndex = 0;
        return buffer;
    }

    public final StringBuffer formatInt(int value, int minDigits)
    {
        buffer.setLength(0);
        buffer.append(value);

        // Pads with leading zeros up to minDigits, so formatInt(7, 3) gives "007"; longer numbers
        // are left as they are.
        while (buffer.length() < minDigits)
            buffer.insert(0, '0');

        charCount = 0;
        charSetIndex = 0;
        return buffer;
    }

    /**
     * columns is the number of glyph columns in the image, and the glyph count (64 or 26) is split
     * evenly among them. For example, 26 glyphs in 2 columns gives 13 rows, and each glyph is the
     * image height / 13 tall.
     */
    public final void setGlyphs(Image image, boolean useAlt, int columns)
    {
        this.image = image;
        this.width = image.getWidth() / columns;
        this.rows = (useAlt ? 64 : 26) / columns;
        this.height = image.getHeight() / this.rows;
    }

    private final void prepareChars()
    {
        // Copies only once per setText or formatInt; the text must be at most 255 characters so
        // the 0 terminator fits in the 256-char array, and drawWrapped stops its word scans at
        // that 0.
        if (charCount == 0)
        {
            charCount = buffer.length();
            buffer.getChars(0, charCount, chars, 0);
            chars[ charCount] = 0;
        }
    }

    // glyph 0 is blank; letters come first, then the symbols
    private final int charIndex(char ch)
    {
        if (ch <= 32)
            return 0;

        // Letters map to 1 to 26, for example 'C' gives 3.
        if (ch >= 'A' && ch <= 'Z')
            return 1 + ch - 65;

        if (charSetIndex == 0)
        {
            // A character missing from the set maps to the blank glyph 0, as in the alternative set.
            int index = "ÇĞİÖŞÜ$0123456789.,:;!?()<>/*-+\\_\"\'".indexOf(ch);
            return index < 0 ? 0 : 27 + index;
        }

        // The alternative set compares only the low byte of the character against encodedChars,
        // and a match gives 27 plus its position there.
        byte baseCh = (byte) ch;

        for (int i = 0; i < encodedChars.length; ++i)
        {
            if (baseCh == encodedChars[i])
                return 27 + i;
        }

        return 0;
    }

    public final void setTextBox(String text, int x, int y, int align)
    {
        this.setText(text);
        this.drawAligned(x, y, align);
    }

    private static int boxLeft;
    private static int boxTop;
    private static int boxRight;
    private static int boxBottom;
    private static int cursorX;
    private static int cursorY;
    private static int glyphAdvance;

    public final void setBox(int left, int top, int right, int bottom)
    {
        BitmapText.boxLeft = left;
        BitmapText.boxTop = top;
        BitmapText.boxRight = right;
        BitmapText.boxBottom = bottom;
        BitmapText.glyphAdvance = this.width;
        BitmapText.cursorX = left;
        BitmapText.cursorY = top;
    }

    public final void newLine()
    {
        BitmapText.cursorX = BitmapText.boxLeft;
        BitmapText.cursorY += this.height;
    }

    // returns true when the text no longer fits into the box
    public final boolean drawWrapped()
    {
        this.prepareChars();
        int count = charCount;
        int clipX = RaceGame.graphics.getClipX();
        int clipY = RaceGame.graphics.getClipY();
        int clipWidth = RaceGame.graphics.getClipWidth(), clipHeight = RaceGame.graphics.getClipHeight();

        for (int wordStart = 0; wordStart < count; )
        {
            int wordEnd;

            // Scans to the next space or to the terminator, so two spaces in a row give a
            // zero-length word that still moves the cursor one width.
            for (wordEnd = wordStart; chars[wordEnd] != 0 && chars[wordEnd] != 32; ++wordEnd)
                ;

            int wordLength = wordEnd - wordStart;

            // A word that would pass boxRight starts a new line at boxLeft; a word wider than the
            // whole box is still drawn from boxLeft.
            if (BitmapText.cursorX + wordLength * this.width > BitmapText.boxRight)
            {
                BitmapText.cursorX = BitmapText.boxLeft;
                BitmapText.cursorY += this.height;
            }

            // Stops before drawing any part of a word whose line would reach below boxBottom.
            if (BitmapText.cursorY + this.height > BitmapText.boxBottom)
                return true;

            int cx = BitmapText.cursorX;
            int cy = BitmapText.cursorY;

            for (int pass = 0; pass < wordLength; ++pass)
            {
                char ch = chars[wordStart + pass];
                int glyph = this.charIndex(ch);

                // Glyphs above the top of the caller's clip are skipped but still take up their
                // width.
                if (glyph > 0 && cy >= clipY)
                {
                    --glyph;
                    RaceGame.graphics.setClip(cx, cy, this.width, this.height);
                    // After the decrement the glyph's column is glyph / rows and its row glyph %
                    // rows; shifting the image by those cells puts that glyph at cx, cy. With 13
                    // rows, 'C' becomes 2, column 0, row 2, so the image is drawn 2 glyph heights
                    // up. Anchor 20 is TOP | LEFT.
                    RaceGame.graphics.drawImage(this.image, cx - glyph / this.rows * this.width, cy - glyph % this.rows * this.height, 20);
                }

                cx += this.width;
            }

            // Gives the caller's clip back after the one-glyph clips.
            RaceGame.graphics.setClip(clipX, clipY, clipWidth, clipHeight);

            wordStart += wordLength + 1;
            // One width past the word stands for the space that wordStart skips.
            BitmapText.cursorX = cx + this.width;
        }

        return false;
    }

    // align bits: 1 right, 4 horizontal centre, 2 bottom, 8 vertical centre
    public final void drawAligned(int x, int y, int align)
    {
        this.prepareChars();
        int count = charCount;
        int startX = x;
        int startY = y;

        // Right alignment moves the start left by the full text width and centring by half: 5
        // characters of width 8 centred at x 88 start at 68.
        if ((align & 1) != 0)
            startX -= count * this.width;
        else if ((align & 4) != 0)
            startX -= count * this.width >> 1;

        if ((align & 2) != 0)
            startY -= this.height;
        else if ((align & 8) != 0)
            startY -= this.height >> 1;

        int baseY = startY;

        for (int pass = 0; pass < count; ++pass)
        {
            if (this.wavy)
                startY = baseY + wobble[RaceGame.tickCount + pass & 7];

            char ch = chars[pass];
            int glyph = this.charIndex(ch);

            if (glyph > 0)
            {
                --glyph;
                RaceGame.graphics.setClip(startX, startY, this.width, this.height);
                RaceGame.graphics.drawImage(this.image, startX - glyph / this.rows * this.width, startY - glyph % this.rows * this.height, 20);
            }

            startX += this.width;
        }

        // Leaves a fixed 176 by 184 clip from the origin rather than the caller's clip.
        RaceGame.graphics.setClip(0, 0, 176, 184);
    }

    static
    {
        BitmapText.buffer = new StringBuffer(256);
        BitmapText.chars = new char[256];
    }
}
