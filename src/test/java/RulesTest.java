/*
 * These tests check the low-level helpers directly by setting their static state by hand:
 * DataReader.buffer or stream, RaceGame.graphics and RaceGame.frameDuration. Drawing tests point
 * RaceGame.graphics at a fresh black 128x128 image. Glyph colours encode glyph indices, so glyphAt
 * reads back which glyph landed on a pixel. Sprite tests rebuild the same 3x2 sprite before each
 * transform, because each encoding is consumed by toImage.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules under the jobs: pack reading, sprite encoding, glyph drawing, speeds and the math. */
public class RulesTest {

    /**
     * Runs once, before any test in the class.
     */
    @BeforeClass
    public static void device() {
        Phone.wipe();
    }

    @Test
    public void dataReaderSeeksEntriesByWordOffsetsAndReadsLittleEndian() {
        // table of two entries: entry 0 at word 2 (byte 4), entry 1 at word 4 (byte 8)
        DataReader.buffer = new byte[] {2, 0, 4, 0, (byte) 0xFE, (byte) 0xFF, 1, 2, 1, 0, 0, (byte) 0x80, 9};
        // Offsets are counted in 2-byte words, so entry 1's word 4 lands on byte 8.
        DataReader.seekEntry(1);
        assertEquals(8, DataReader.position);
        assertEquals("entry 0 ends where entry 1 starts", 4, DataReader.entryLength(0));
        assertEquals("the last entry runs to the end", 5, DataReader.entryLength(1));
        DataReader.seekEntry(0);
        // Bytes 4 and 5 are FE then FF, low byte first, giving 0xFFFE rather than a sign-extended
        // -2.
        assertEquals("unsigned little-endian short", 0xFFFE, DataReader.readShort());
        // Skipping bytes 6 and 7 leaves readInt at byte 8: 01 00 00 80 gives 0x80000001, a
        // negative int.
        DataReader.skip(2);
        assertEquals("signed little-endian int", 0x80000001, DataReader.readInt());
        DataReader.unloadBuffer();

        // This stream yields at most two bytes per read call, so readBytes must keep reading until
        // all three bytes are in.
        DataReader.stream = new DataInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 2));
            }
        });
        byte[] out = new byte[3];
        DataReader.readBytes(out);
        assertArrayEquals("a stream handing out two bytes a call is read to the end", new byte[] {1, 2, 3}, out);
    }

    /**
     * Alpha is masked off so that only RGB values are compared.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /** Starts a 3x2 sprite: blue, red, red over blue, blue, red. */
    static void encode() {
        PngEncoder.begin(3, 2, 3);
        // Palette entries are three bytes each: index 0 is black, 1 is blue and 2 is red; the row
        // data holds these indices.
        PngEncoder.loadPalette(new byte[] {0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, 0, 0}, 0);
        PngEncoder.setRowData(new byte[] {1, 2, 2}, 0, 0);
        PngEncoder.setRowData(new byte[] {1, 1, 2}, 0, 1);
    }

    @Test
    public void pngEncoderBuildsTransposesAndMirrorsSprites() {
        int b = 0x0000FF, r = 0xFF0000;
        encode();
        assertArrayEquals(new int[] {b, r, r, b, b, r}, pixels(PngEncoder.toImage()));

        encode();
        // The 3x2 sprite becomes 2x3, and each new row is an old column: b,b then r,b then r,r.
        PngEncoder.transpose();
        Image turned = PngEncoder.toImage();
        assertEquals(2, turned.getWidth());
        assertArrayEquals(new int[] {b, b, r, b, r, r}, pixels(turned));

        encode();
        // Mirroring each row gives r,r,b over r,b,b, and swapping the rows then gives r,b,b over
        // r,r,b.
        PngEncoder.flipHorizontal();
        PngEncoder.flipVertical();
        assertArrayEquals(new int[] {r, b, b, r, r, b}, pixels(PngEncoder.toImage()));
    }

    /** A glyph sheet of 4 columns of 16 glyphs, 6x8 each, every glyph its own colour. */
    static BitmapText font() {
        Image sheet = Image.createImage(24, 128);
        Graphics g = sheet.getGraphics();
        for (int glyph = 0; glyph < 64; glyph++) {
            // The colour is index + 1, so the black background reads as -1 in glyphAt and glyph i
            // reads as i.
            g.setColor(glyph + 1);
            // Glyph i sits in column i/16 and row i%16; for example, glyph 42 is at x 12, y 80.
            g.fillRect(glyph / 16 * 6, glyph % 16 * 8, 6, 8);
        }
        BitmapText font = new BitmapText();
        font.setGlyphs(sheet, true, 4);
        return font;
    }

    static Image screen() {
        Image screen = Image.createImage(128, 128);
        RaceGame.graphics = screen.getGraphics();
        RaceGame.graphics.setColor(0);
        RaceGame.graphics.fillRect(0, 0, 128, 128);
        return screen;
    }

    static int glyphAt(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xFFFFFF) - 1;
    }

    @Test
    public void bitmapTextPicksGlyphsAndAligns() {
        Image screen = screen();
        BitmapText font = font();
        // Four 6-pixel glyphs make a box 24 wide and 8 tall, centred on (64,20) by 4|8: x 52..75,
        // y 16..23. That puts Z at 52, 9 at 58, the space at 64 and ? at 70.
        font.setTextBox("Z9 ?", 64, 20, 4 | 8);
        assertEquals("Z, the last letter", 25, glyphAt(screen, 52, 16));
        assertEquals("9 after the six accented letters and $", 42, glyphAt(screen, 58, 23));
        assertEquals("a space draws nothing", -1, glyphAt(screen, 64, 20));
        assertEquals("?", 48, glyphAt(screen, 70, 20));
        font.setTextBox("a", 0, 0, 0);
        assertEquals("a character missing from the set draws nothing", -1, glyphAt(screen, 0, 0));
        font.formatInt(7, 3);
        // "007" is 18 wide, so right and bottom alignment to (128,128) spans x 110..127 and y
        // 120..127. The 0 is glyph 33 and the 7 is glyph 40.
        font.drawAligned(128, 128, 1 | 2);
        assertEquals("zero padding, right and bottom aligned", 33, glyphAt(screen, 110, 120));
        assertEquals(40, glyphAt(screen, 127, 127));
    }

    @Test
    public void bitmapTextWrapsWordsAndReportsOverflow() {
        Image screen = screen();
        BitmapText font = font();
        // A 24x16 box holds four glyphs per line and two lines.
        font.setBox(0, 0, 24, 16);
        font.setText("AB CD");
        // "AB CD" is 30 pixels wide, so it breaks at the space; false means all of the text fit.
        assertFalse(font.drawWrapped());
        assertEquals("the caller's clip comes back", 128, RaceGame.graphics.getClipWidth());
        assertEquals("C wraps to the second line", 2, glyphAt(screen, 0, 8));
        font.newLine();
        font.setText("E");
        assertTrue("a third line does not fit", font.drawWrapped());
    }

    @Test
    public void carSpeedsStayInTheirBoundsAndDistanceFollowsSpeed() {
        Car car = new Car();
        car.setSpeed(66);
        assertEquals("a new car tops out at 50", 50, car.speed);
        car.setMaxSpeed(200);
        assertEquals(100, car.maxSpeed);
        car.setMaxSpeed(10);
        assertEquals("the top speed is never under 25", 25, car.maxSpeed);
        assertEquals("lowering the top speed lowers the speed", 25, car.speed);

        car.setMaxSpeed(100);
        car.setSpeed(50);
        assertEquals("50 for 20 ms is 10 steps", 10, car.accelerate(20));
        assertEquals(10, car.distance);
        RaceGame.frameDuration = 170;
        // 170 ms holds two whole 80 ms steps, so the speed goes from 50 to 50 + 2*3 = 56.
        car.speedUp(3);
        assertEquals("3 for each 80 ms", 56, car.speed);
        car.slowDown(60);
        assertEquals("never under 1", 1, car.speed);
        car.stop();
        assertEquals("a stopped car does not move", 0, car.accelerate(1000));
    }

    @Test
    public void mathHelpers() {
        // The root of 100 is 10, and scaled by 16 that gives 160.
        assertEquals("sqrt with four fractional bits", 160, RaceGame.sqrt(100));
        assertEquals(0, RaceGame.sqrt(0));
        // The result is the step taken, not the new value: from 10 toward 3, capped at 4, it is
        // -4.
        assertEquals(-4, RaceGame.moveToward(10, 3, 4));
        assertEquals("lands on the target", -2, RaceGame.moveToward(5, 3, 4));
        assertEquals(0, RaceGame.moveToward(5, 9, 0));
        // Index 64 is a quarter turn, so 256 entries make a full circle with amplitude 1024.
        assertEquals(1024, RaceGame.sineTable[64]);
        assertEquals("cosine by index + 64", RaceGame.sineTable[0], RaceGame.sineTable[256]);
    }
}
