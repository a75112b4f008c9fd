/*
 * Queues asset commands, runs them as one batch behind a progress bar, and decodes packed indexed
 * sprite data into Images. enqueue stores a command type and index and adds that type's weight to
 * queuedCost. The game thread's flushQueue then runs each command through execute, and each loader
 * first drops the previous images of its kind before reading a packed resource through DataReader.
 * Each decode call, and each menu image, calls advanceLoading, which bumps loadProgress and forces
 * a repaint so drawLoadingBar can draw loadProgress against queuedCost. selectPalette and
 * resetPalette must bracket any decodes that should borrow another entry's palette.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class AssetLoader extends RaceGame {

    // Loader state...
    public static boolean queued;
    public static int queuedCost;
    public static int loadProgress;
    public static int queueSize;
    /**
     * Holds at most 8 [type, idx] pairs per batch; a ninth enqueue before a flush throws
     * ArrayIndexOutOfBoundsException, and idx must fit in a byte.
     */
    public static byte[][] queue = new byte[8][2];
    /**
     * Estimated image memory for the current batch at 2 bytes per pixel; it is zeroed when a new
     * batch starts and printed when the batch is flushed.
     */
    public static int memoryBytes;
    public static int[] scratchInts = new int[8];
    /**
     * Weights indexed by command type 0..4, matching the cases in execute; their sum over a batch
     * is the full length of the loading bar.
     */
    public static final byte[] commandCosts = {2, 52, 4, 3, 8};

    /**
     * Add command to queue
     */
    public static void enqueue(int type, int idx) {
        // The first enqueue after a flush starts a new batch by zeroing the size, cost and memory
        // tally; later calls append until flushQueue clears queued.
        if (!queued) {
            queueSize = 0;
            queuedCost = 0;
            memoryBytes = 0;
            queued = true;
        }
        queue[queueSize][0] = (byte) type;
        queue[queueSize][1] = (byte) idx;
        queueSize++;
        // Enqueuing type 0 and then type 1 gives queuedCost 2 + 52 = 54.
        queuedCost += commandCosts[type];
    }

    /**
     * Flush queue by loading all assets
     */
    public static void flushQueue() {
        GameCanvas.stopSound();
        // Progress restarts at zero so the bar fills from empty for this batch.
        loadProgress = 0;
        for (int i = 0; i < queueSize; i++) {
            // Commands run in the order they were enqueued, which matters because loadTheme sets
            // variant and loadHud reads it.
            execute(queue[i][0], queue[i][1], false);
        }
        queued = false;
        System.out.println(memoryBytes);
    }

    public static void execute(int type, int idx, boolean unload) {
        // Only loadTheme uses idx; a type outside 0..4 does nothing.
        switch (type) {
            case 0:
                loadMenu(unload);
                break;
            case 1:
                loadTheme(idx, unload);
                break;
            case 2:
                loadSprites(unload);
                break;
            case 3:
                loadHud(unload);
                break;
            case 4:
                loadShip(unload);
                break;
        }
    }

    /**
     * Load/Unload asset immediately
     */
    public static void executeNow(int type) {
        // With unload true, each loader returns right after freeing its images, so this only
        // releases assets; for type 1 it also sets variant to 0.
        execute(type, 0, true);
    }

    /**
     * Advances the loading progress and repaints the loading screen.
     */
    private static void advanceLoading() {

        // Advance to next loading stage...
        loadProgress++;

        // Process the repaint...
        Canvas canvas = MainMidlet.game;
        // serviceRepaints blocks until paint has run, so the bar advances while this thread is
        // busy loading.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void drawLoadingBar() {
        // With loadProgress 26 of queuedCost 54, width is 26*108/54 = 52 pixels; a full bar spans
        // x 10..117, inside the outline at 8..120.
        int width = (loadProgress * 108) / queuedCost;
        graphics.setClip(0, 0, 128, 128);
        // The screen is cleared and the outline and label drawn only while progress is 0 or 1;
        // later calls only widen the fill over what is already on screen.
        if (loadProgress < 2) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(8, 60, 112, 8);
            normalText.setTextBox("LOADING", 64, 50, 12);
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(10, 62, width, 5);
    }

    // Image stats...
    public static int imageCount = 0;
    /**
     * -1 makes each decoded image read its own palette; selectPalette sets a buffer offset to
     * borrow a palette from instead.
     */
    public static int paletteIndex = -1;

    // Loader methods...
    private static void loadMenu(boolean unload) {
        // Each loader drops its references and collects garbage before loading, so the old and new
        // images are not held at the same time.
        backgroundImage = overlayImage = null;
        titleText.image = null;
        System.gc();
        if (unload) {
            return;
        }

        // Load resources...
        titleText.setGlyphs(loadImage("/fonts3.png"), true, 4);
        // Menu images come from createImage rather than the decoders, so progress is advanced by
        // hand, twice per menu command.
        advanceLoading();

        // Load resources...
        backgroundImage = loadImage("/menu.png");
        advanceLoading();
    }

    private static void loadHud(boolean unload) {
        // Variants 0 and 3 use slot 1 and all others use slot 0. Both slots are cleared, but only
        // the chosen one is loaded.
        hudSlot = (variant == 0 || variant == 3) ? 1 : 0;
        for (int i = 0; i < 2; i++) {
            hudBackgrounds[i] = spareHudImages[i] = hudBottoms[i] = null;
        }
        System.gc();
        if (unload) {
            return;
        }

        // Load resources...

        DataReader.loadBuffer("/hud");
        if (hudSlot == 1) {
            // Slot 1 frames take their palette from entry 0 of the /hud buffer; resetPalette
            // afterwards stops later decodes from reusing it.
            selectPalette(0);
        }
        hudBackgrounds[hudSlot] = loadFrame(1, 0);
        spareHudImages[hudSlot] = loadFrame(2, 0);
        hudBottoms[hudSlot] = loadFrame(3, 0);
        resetPalette();

        // The buffer is released only after all decodes, since decodeImageGrid can read pixels
        // straight out of it.
        DataReader.unloadBuffer();
    }

    private static void loadSprites(boolean unload) {

        // Release resources...
        RaceGame.releaseImages(frameImages);
        frameImages = null;
        RaceGame.releaseImages(pickupFrames);
        pickupFrames = null;
        speedBarImage = pickupImage = null;
        System.gc();
        if (unload) {
            return;
        }

        // Load resources...
        DataReader.loadBuffer("/sp");
        // Record 1 is cut into a 5-column, 1-row grid, giving five frames.
        pickupFrames = loadImageArray(1, 5, 1, 0);
        speedBarImage = loadFrame(2, 0);
        pickupImage = loadFrame(3, 0);
        DataReader.unloadBuffer();
    }

    private static void loadShip(boolean unload) {

        // Release resources...
        RaceGame.releaseImages(playerSprites[0][0]);
        playerSprites[0][0] = null;
        RaceGame.releaseImages(playerSprites[0][1]);
        playerSprites[0][1] = null;
        RaceGame.releaseImages(playerSprites[0][2]);
        playerSprites[0][2] = null;
        // Only the first array of each of the 5×4 car sprite sets is released and reloaded here.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                RaceGame.releaseImages(carSpriteSets[j][i][0]);
                carSpriteSets[j][i][0] = null;
            }
        }
        System.gc();
        if (unload) {
            return;
        }

        // Load resources...
        DataReader.loadBuffer("/ship");
        playerSprites[0][0] = loadImageArray(6, 3, 1, 1);
        playerSprites[0][1] = loadImageArray(5, 3, 1, 0);
        playerSprites[0][2] = loadImageArray(6, 3, 1, 0);
        // Records 0..4 are decoded with the palette of record 9 until resetPalette.
        selectPalette(9);
        for (int i = 0; i < 5; i++) {
            Image[] frames = loadImageArray(i, 1, 1, 0);
            for (int j = 0; j < 4; j++) {
                // The same array is stored in all four j entries, so the four sets share one set
                // of frames.
                carSpriteSets[j][i][0] = frames;
            }
        }
        resetPalette();
        DataReader.unloadBuffer();
    }

    private static void loadTheme(int index, boolean unload) {
        // variant is set even when only unloading.
        variant = index;
        // All four theme slots are cleared, not just index, but only index is loaded below;
        // spareCarSprites and spareSprites stay null after this method.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                RaceGame.releaseImages(smokeSprites[i][j]);
                smokeSprites[i][j] = null;

                RaceGame.releaseImages(exhaustSprites[i][j]);
                exhaustSprites[i][j] = null;

                RaceGame.releaseImages(spareCarSprites[i][j]);
                spareCarSprites[i][j] = null;

                RaceGame.releaseImages(spareSprites[i][j]);
                spareSprites[i][j] = null;
            }
            for (int j = 0; j < 5; j++) {
                for (int k = 0; k < 8; k++) {
                    // Only the elements are cleared. The inner arrays must survive, because
                    // loading writes into roadSprites[index][i].
                    roadSprites[i][j][k] = null;
                }
            }
        }
        System.gc();
        if (unload) {
            return;
        }

        // Load resources...
        DataReader.loadBuffer("/t" + index);
        smokeSprites[index][0] = loadImageArray(6, 3, 1, 0);
        smokeSprites[index][1] = loadImageArray(5, 3, 1, 0);
        // Decoration 1 mirrors horizontally and 2 mirrors vertically, so 3 does both.
        smokeSprites[index][2] = loadImageArray(6, 3, 1, 2);

        exhaustSprites[index][0] = loadImageArray(6, 3, 1, 1);
        exhaustSprites[index][1] = loadImageArray(5, 3, 1, 1);
        exhaustSprites[index][2] = loadImageArray(6, 3, 1, 3);
        for (int i = 0; i < 5; i++) {
            // roadSprites[index][i] must already be an 8-slot array, because the frames are
            // written into it.
            Image[] frame = roadSprites[index][i];
            // In the decoration value, bit 4 transposes, 1 mirrors horizontally and 2 vertically.
            // Slot 0 is plain, 7 is mirrored horizontally, 3 vertically and 4 both ways; slots 1,
            // 2, 5 and 6 are transposed, with 7, 5, 4 and 6.
            frame[0] = loadFrame(i, 0);
            frame[1] = loadFrame(i, 7);
            frame[2] = loadFrame(i, 5);
            frame[3] = loadFrame(i, 2);
            frame[4] = loadFrame(i, 3);
            frame[5] = loadFrame(i, 4);
            frame[6] = loadFrame(i, 6);
            frame[7] = loadFrame(i, 1);
            // spriteOffsets[i] is not per theme, so each theme load overwrites it.
            int offsets[][] = spriteOffsets[i];
            int w1, w2, h1, h2;
            w1 = frame[0].getWidth();
            w2 = frame[1].getWidth();
            h1 = frame[0].getHeight();
            // w2 and h2 come from transposed slot 1 and are used for slots 2, 5 and 6.
            h2 = frame[1].getHeight();
            int x = sizeOffsets[i][0];
            int y = sizeOffsets[i][1];
            // The anchor from sizeOffsets is re-expressed for each orientation, with rotated slots
            // using the rotated frame's size. With w1=20, h1=30, x=5, y=8, slot 0 is (5,8), slot 3
            // is (5,22), slot 4 is (15,22) and slot 7 is (15,8).
            int y2 = h1 - y;
            int x2 = w1 - x;
            offsets[0][0] = x;
            offsets[0][1] = y;
            offsets[1][0] = y2;
            offsets[1][1] = x2;
            offsets[2][0] = y2;
            offsets[2][1] = h2 - x2;
            offsets[3][0] = x;
            offsets[3][1] = h1 - y;
            offsets[4][0] = w1 - x;
            offsets[4][1] = h1 - y;
            offsets[5][0] = w2 - y2;
            offsets[5][1] = h2 - x2;
            offsets[6][0] = w2 - y2;
            offsets[6][1] = x2;
            offsets[7][0] = w1 - x;
            offsets[7][1] = y;
        }
        DataReader.unloadBuffer();
    }

    /**
     * Load image from a resource
     */
    // Loading methods...
    public static Image loadImage(String name) {
        Image img = null;
        try {
            // Returns null if createImage throws, for example on a missing resource.
            img = Image.createImage(name);
        } catch (Exception e) {
        }
        return img;
    }

    public static void selectPalette(int record) {
        DataReader.seekEntry(record);
        // Stores the buffer offset where that entry starts; the decoders copy the palette from
        // there while this value is positive.
        paletteIndex = DataReader.position;
    }

    public static void resetPalette() {
        paletteIndex = -1;
    }

    public static Image[] loadImageArray(int record, int columns, int rows, int decorations) {
        DataReader.seekEntry(record);
        Image[] ret = decodeImageGrid(columns, rows, decorations);
        // Three 20×30 frames add 3 to imageCount and 3*20*30*2 = 3600 to memoryBytes.
        imageCount += ret.length;
        for (int i = 0; i < ret.length; i++) {
            memoryBytes += (ret[i].getWidth() * ret[i].getHeight()) * 2;
        }
        return ret;
    }

    public static Image loadFrame(int record, int decorations) {
        DataReader.seekEntry(record);
        Image frame = decodeImage(decorations);
        imageCount++;
        memoryBytes += (frame.getWidth() * frame.getHeight()) * 2;
        return frame;
    }

    // Decode a list of animation frames...
    public static Image[] decodeImageGrid(int columns, int rows, int decorations) {

        // Gather image data...
        Image[] images = new Image[rows * columns];
        // The entry header is four ints: width, height, palette size and one ignored value.
        int width = DataReader.readInt();
        int height = DataReader.readInt();
        int paletteSize = DataReader.readInt();
        DataReader.readInt(); // Unused.

        // Start sprite builder...
        int subWidth = width / columns;
        int subHeight = height / rows;
        PngEncoder.begin(subWidth, subHeight, paletteSize);
        // With a borrowed palette, the entry's own palette (3 bytes per colour) is skipped so the
        // reader stays aligned to the pixel data.
        if (paletteIndex > 0) {
            PngEncoder.loadPalette(DataReader.buffer, paletteIndex);
            DataReader.skip(paletteSize * 3);
        } else {
            PngEncoder.readPalette();
        }

        // Get animation data pointer...
        int pixelOffset = 0;
        byte[] pixels;
        // When a buffer is loaded, pixels are read in place from the current position; otherwise
        // width*height bytes are read into a new array.
        if (DataReader.buffer != null) {
            pixels = DataReader.buffer;
            pixelOffset = DataReader.position;
        } else {
            pixels = new byte[width * height];
            DataReader.readBytes(pixels);
        }

        // Build output sprites...
        int imageIndex = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {

                // Decode sprite...
                int offset = pixelOffset + row * subHeight * width + col * subWidth;
                int i = subHeight;
                while (i-- > 0) {
                    // i counts down, so the destination row subHeight - i - 1 runs from 0 to
                    // subHeight - 1.
                    PngEncoder.setRowData(pixels, offset, subHeight - i - 1);
                    offset += width;
                }
                // Grids honour only bits 1 and 2; bit 4 (transpose) is ignored here.
                if ((decorations & 1) != 0) {
                    PngEncoder.flipHorizontal();
                }
                if ((decorations & 2) != 0) {
                    PngEncoder.flipVertical();
                }
                images[imageIndex++] = PngEncoder.toImage();
            }
        }

        // Done...
        pixels = null;
        System.gc();
        // Progress advances once per grid, not once per frame.
        advanceLoading();
        return images;
    }

    // Decode a single sprite
    public static Image decodeImage(int decorations) {

        // Gather image data...
        int width = DataReader.readInt();
        int height = DataReader.readInt();
        int paletteSize = DataReader.readInt();
        DataReader.readInt(); // Unused.

        // Start sprite builder...
        PngEncoder.begin(width, height, paletteSize);
        if (paletteIndex > 0) {
            PngEncoder.loadPalette(DataReader.buffer, paletteIndex);
            DataReader.skip(paletteSize * 3);
        } else {
            PngEncoder.readPalette();
        }

        // Build image...
        for (int y = 0; y < height; y++) {
            PngEncoder.copyRow(y);
        }
        // The transpose happens before the mirrors, so decoration 5 transposes and then mirrors
        // horizontally.
        if ((decorations & 4) != 0) {
            PngEncoder.transpose();
        }
        if ((decorations & 1) != 0) {
            PngEncoder.flipHorizontal();
        }
        if ((decorations & 2) != 0) {
            PngEncoder.flipVertical();
        }
        Image image = PngEncoder.toImage();
        advanceLoading();
        return image;
    }
}
