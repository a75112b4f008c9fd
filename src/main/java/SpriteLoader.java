import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * <p>Handles buffering sprite commands and loading asset data.</p>
 */
public class SpriteLoader
extends RaceGame
{
    // True if commands are queued.
    public static boolean hasQueued;
    
    public static int totalCost;
    public static int loadProgress;
    public static int queueSize;
    public static int estimatedBytes;
    public static byte[][] queue = new byte[8][2];

    public static int[] slotValues = new int[8];
    
    public static final byte costTable[] = { 3, 52, 4, 3, 55 };
    
    public static int imageCount = 0;
    
    // Offset into the DataReader buffer for palette data.
    public static int paletteIndex = -1;
    
    /**
     * The queue has eight slots, so at most eight commands fit between flushes. command indexes
     * costTable and must be 0 to 4. Both values are stored as signed bytes, so a parameter above
     * 127 wraps. The first call after a flush resets the counters, so totalCost covers only the
     * current batch.
     */
    public static void enqueue(int command, int parameter)
    {
        if (!hasQueued)
        {
            queueSize = 0;
            totalCost = 0;
            estimatedBytes = 0;
            hasQueued = true;
        }
        queue[queueSize][0] = (byte) command;
        queue[queueSize][1] = (byte) parameter;
        queueSize++;
        totalCost += costTable[command];
    }
    
    /**
     * Runs the queued commands in order and only then clears hasQueued. loadProgress restarts at 0
     * so the bar starts empty.
     */
    public static void flushQueue()
    {
        clearState();
        loadProgress = 0;
        for (int i = 0; i < queueSize; i++)
        {
            runCommand(queue[i][0], queue[i][1], false);
        }
        hasQueued = false;

        System.out.println(estimatedBytes);
    }
    
    /**
     * With unloadOnly set, each loader releases its images and returns before loading anything.
     * Other command numbers are ignored.
     */
    public static void runCommand(int command, int parameter, boolean unloadOnly)
    {
        switch (command)
        {
        case 0:
            loadCoreImages(unloadOnly);
            break;
        case 1:
            loadStageImages(parameter, unloadOnly);
            break;
        case 3:
            loadHudImages(unloadOnly);
            break;
        case 2:
            loadSpriteImages(unloadOnly);
            break;
        case 4:
            loadShipImages(unloadOnly);
            break;
        }
    }
    
    /**
     * This passes parameter 0, so silently unloading command 1 also sets trackIndex to 0.
     */
    public static void runCommandSilently(int command)
    {
        runCommand(command, 0, true);
    }
    
    /**
     * Forces an immediate paint from the loading thread, so the bar advances while decoding is
     * still in progress.
     */
    private static void notifyProgress()
    {
        loadProgress++;
        Canvas canvas = MainMidlet.game;
        canvas.repaint();
        canvas.serviceRepaints();
    }
    
    /**
     * <p>
     * Loading animation.
     * </p>
     */
    public static void drawLoadingBar()
    {
        // The bar scales to 150 pixels: with totalCost 10 and loadProgress 4 it is 4 * 150 / 10 =
        // 60. totalCost must be non-zero, which holds only after an enqueue. Filled from x 13, a
        // full bar ends at 163, inside the frame drawn from 11 to 165.
        int progress = loadProgress * 150 / totalCost;
        graphics.setClip(0, 0, 176, 184);
        
        // The background, frame and label are drawn only during the first two steps; later calls
        // add only the fill.
        if (loadProgress < 2)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 184);
            graphics.setColor(0xffffff);
            graphics.drawRect(11, 86, 154, 11);
            fontLight.setTextBox("LOADING", 88, 71, 12);
        }
        graphics.setColor(0xffffff);
        graphics.fillRect(13, 88, progress, 8);
    }
    
    private static void loadCoreImages(boolean unloadOnly)
    {
        // Each loader drops its old references and collects garbage before loading, so old and new
        // images are never held together.
        menuBackground = null;
        menuButton = null;
        fontTitle.glyphImage = null;
        System.gc();
        if (unloadOnly)
            return;
        menuButton = loadResourceImage("/buttons.png");
        fontTitle.setGlyphs(loadResourceImage("/bfonts.png"), false, 2);
        menuBackground = loadResourceImage("/menu.png");
        notifyProgress();
    }
    
    private static void loadHudImages(boolean unloadOnly)
    {
        int hudType;
        // The HUD variant depends on trackIndex, which loadStageImages sets. A stage command must
        // therefore run before the HUD command for the same track. Both variants are released, but
        // only the current one is loaded.
        if (trackIndex == 0 || trackIndex == 3)
        {
            hudType = 1;
        }
        else
        {
            hudType = 0;
        }
        hudMode = hudType;
        hudBackgrounds[0] = null;
        hudBackgrounds[1] = null;
        hudRightImages[0] = null;
        hudRightImages[1] = null;
        hudLeftImages[0] = null;
        hudLeftImages[1] = null;
        System.gc();
        if (unloadOnly)
            return;
        DataReader.loadBuffer("/hud");
        if (hudType == 1)
        {
            selectPalette(0);
        }
        hudBackgrounds[hudType] = loadFrameImage(1, 0);
        hudRightImages[hudType] = loadFrameImage(2, 0);
        hudLeftImages[hudType] = loadFrameImage(3, 0);
        // The palette is reset before the buffer is unloaded, so paletteIndex never refers to a
        // released buffer.
        resetPalette();
        DataReader.unloadBuffer();
    }
    
    private static void loadSpriteImages(boolean unloadOnly)
    {
        releaseImages(positionMarkers);
        positionMarkers = null;
        releaseImages(shadowImages);
        shadowImages = null;
        speedBar = null;
        pickupImage = null;
        System.gc();
        if (unloadOnly)
            return;
        DataReader.loadBuffer("/sp");
        positionMarkers = loadImageStrip(0, 6, 1, 0);
        shadowImages = loadImageStrip(1, 5, 1, 0);
        speedBar = loadFrameImage(2, 0);
        pickupImage = loadFrameImage(3, 0);
        DataReader.unloadBuffer();
    }
    
    private static void loadShipImages(boolean unloadOnly)
    {
        releaseImages(playerSprite[0][0]);
        playerSprite[0][0] = null;
        releaseImages(playerSprite[0][1]);
        playerSprite[0][1] = null;
        releaseImages(playerSprite[0][2]);
        playerSprite[0][2] = null;
        for (int i = 0; i < 5; i++)
        {
            for (int k = 0; k < 4; k++)
            {
                // In slots 0 to 3, positions 1 and 2 hold images of their own; slot 4 shares one
                // array in all three, and releasing it again does no harm.
                for (int j = 0; j < 3; j++)
                {
                    releaseImages(carSpriteSets[k][i][j]);
                    carSpriteSets[k][i][j] = null;
                }
            }
        }
        System.gc();
        if (unloadOnly)
            return;
        DataReader.loadBuffer("/ship");
        playerSprite[0][0] = loadImageStrip(4, 3, 1, 1);
        playerSprite[0][1] = loadImageStrip(0, 3, 1, 0);
        playerSprite[0][2] = loadImageStrip(4, 3, 1, 0);
        for (int i = 0; i < 4; i++)
        {
            Image[][][] sprites = carSpriteSets[i];
            // Each of the four sets decodes the same entries with its own palette. The player
            // strips above are decoded while no palette is selected, so they use each entry's own
            // palette.
            selectPalette(10 + i);
            for (int k = 0; k < 4; k++)
            {
                sprites[k][0] = loadImageStrip(4 + k, 3, 1, 1);
                sprites[k][1] = loadImageStrip(0 + k, 3, 1, 0);
                sprites[k][2] = loadImageStrip(4 + k, 3, 1, 0);
            }
            // Slot 4 holds one shared array in all three positions, so releasing any of them
            // releases the same images.
            sprites[4][0] = loadImageStrip(8, 3, 1, 0);
            sprites[4][1] = sprites[4][0];
            sprites[4][2] = sprites[4][0];
        }
        resetPalette();
        DataReader.unloadBuffer();
    }
    
    private static void loadStageImages(int trackIndexArg, boolean unloadOnly)
    {
        trackIndex = trackIndexArg;
        // All four tracks are released, so at most one track's images are held at a time.
        // trackIndexArg must be 0 to 3 to index these arrays.
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                releaseImages(skidLeftImages[i][j]);
                skidLeftImages[i][j] = null;
                releaseImages(skidRightImages[i][j]);
                skidRightImages[i][j] = null;
                releaseImages(skidUpImages[i][j]);
                skidUpImages[i][j] = null;
                releaseImages(skidDownImages[i][j]);
                skidDownImages[i][j] = null;
            }
            
            for (int j = 0; j < 5; j++)
            {
                for (int k = 0; k < 8; k++)
                {
                    carImages[i][j][k] = null;
                }
            }
        }
        
        System.gc();
        if (unloadOnly)
        {
            return;
        }
        
        DataReader.loadBuffer("/t" + trackIndexArg);
        skidLeftImages[trackIndexArg][0] = loadImageStrip(6, 4, 1, 0);
        skidLeftImages[trackIndexArg][1] = loadImageStrip(5, 4, 1, 0);
        skidLeftImages[trackIndexArg][2] = loadImageStrip(6, 4, 1, 2);
        skidRightImages[trackIndexArg][0] = loadImageStrip(6, 4, 1, 1);
        skidRightImages[trackIndexArg][1] = loadImageStrip(5, 4, 1, 1);
        skidRightImages[trackIndexArg][2] = loadImageStrip(6, 4, 1, 3);
        skidUpImages[trackIndexArg][0] = loadImageStrip(7, 4, 1, 2);
        skidUpImages[trackIndexArg][1] = loadImageStrip(8, 4, 1, 2);
        skidUpImages[trackIndexArg][2] = loadImageStrip(9, 4, 1, 2);
        skidDownImages[trackIndexArg][0] = loadImageStrip(7, 4, 1, 0);
        skidDownImages[trackIndexArg][1] = loadImageStrip(8, 4, 1, 0);
        skidDownImages[trackIndexArg][2] = loadImageStrip(9, 4, 1, 0);
        
        for (int index = 0; index < 5; index++)
        {
            Image[] images = carImages[trackIndexArg][index];
            // The eight frames are the same entry decoded with flag values 0 to 7. Because flag 4
            // transposes, images[1] (flags 7) has the width and height of images[0] swapped.
            images[0] = loadFrameImage(index, 0);
            images[1] = loadFrameImage(index, 7);
            images[2] = loadFrameImage(index, 5);
            images[3] = loadFrameImage(index, 2);
            images[4] = loadFrameImage(index, 3);
            images[5] = loadFrameImage(index, 4);
            images[6] = loadFrameImage(index, 6);
            images[7] = loadFrameImage(index, 1);
            
            int[][] offsets = spriteOffsets[index];
            int imageWidth0 = images[0].getWidth();
            int imageWidth1 = images[1].getWidth();
            int imageHeight0 = images[0].getHeight();
            int imageHeight1 = images[1].getHeight();
            
            int offsetX = gridOffsets[index][0];
            int offsetY = gridOffsets[index][1];
            
            // Example: a 24x16 images[0] with grid offset (10, 6) gives remainingHeight 10 and
            // remainingWidth 14. With images[1] at 16x24, offsets[2] = (10, 24 - 14) = (10, 10)
            // and offsets[5] = (16 - 10, 10) = (6, 10).
            int remainingHeight = imageHeight0 - offsetY;
            int remainingWidth = imageWidth0 - offsetX;
            
            offsets[0][0] = offsetX;
            offsets[0][1] = offsetY;
            offsets[1][0] = remainingHeight;
            offsets[1][1] = remainingWidth;
            offsets[2][0] = remainingHeight;
            offsets[2][1] = imageHeight1 - remainingWidth;
            offsets[3][0] = offsetX;
            offsets[3][1] = imageHeight0 - offsetY;
            offsets[4][0] = imageWidth0 - offsetX;
            offsets[4][1] = imageHeight0 - offsetY;
            offsets[5][0] = imageWidth1 - remainingHeight;
            offsets[5][1] = imageHeight1 - remainingWidth;
            offsets[6][0] = imageWidth1 - remainingHeight;
            offsets[6][1] = remainingWidth;
            offsets[7][0] = imageWidth0 - offsetX;
            offsets[7][1] = offsetY;
        }
        
        DataReader.unloadBuffer();
    }
    
    public static Image loadResourceImage(String path)
    {
        Image result = null;
        try
        {
            // Any load failure returns null instead of throwing, so callers may receive a null
            // image.
            result = Image.createImage(path);
        }
        catch (Exception ex)
        {
        }
        return result;
    }
    
    /**
     * <p>
     * Marks the provided index of the loaded asset file as the palette which
     * will be used when loading the next image. Can be reverted by calling
     * {@link #resetPalette()}
     * </p>
     * 
     * @param position index in asset file with the palette.
     */
    public static void selectPalette(int position)
    {
        DataReader.seekEntry(position);
        // Records the entry's position in the buffer, and the decoders copy the palette from
        // there. The buffer must therefore stay loaded until resetPalette is called.
        paletteIndex = DataReader.position;
    }
    
    /**
     * <p>Loading images will no longer use a selected palette.</p>
     */
    public static void resetPalette()
    {
        paletteIndex = -1;
    }
    
    public static Image[] loadImageStrip(int unitIndex, int cols, int rows, int flags)
    {
        Image[] result;
        DataReader.seekEntry(unitIndex);
        result = decodeImageStrip(cols, rows, flags);
        imageCount += result.length;
        for (int i = 0; i < result.length; i++)
        {
            Image img = result[i];
            // The size is estimated at two bytes per pixel, so a 20x16 frame adds 640. The total
            // is printed when the queue is flushed.
            estimatedBytes += img.getWidth() * img.getHeight() * 2;
        }
        return result;
    }
    
    public static Image loadFrameImage(int index, int flags)
    {
        Image result;
        DataReader.seekEntry(index);
        result = decodeSingleImage(flags);
        imageCount++;
        estimatedBytes += result.getWidth() * result.getHeight() * 2;
        return result;
    }
    
    /**
     * <p>
     * Decodes a grid of images from the entry at {@link DataReader#position}.
     * 
     * <p>
     * Each grid image entry starts with four 16-bit values.
     * <ul>
     * <li>The value of the first field is the width of the entry, used to
     * determine where the next frame starts when tiling the image.
     * <li>The value of the second field is the height of the entry.
     * <li>The value of the third field is the length of the palette.
     * <li>The value of the fourth field is not used.
     * </ul>
     * 
     * @param cols number of frames per row
     * @param rows number of frame rows
     * @param flags 1 flips each frame horizontally, 2 vertically
     * @return the decoded frames
     */
    public static Image[] decodeImageStrip(int cols, int rows, int flags)
    {
        Image[] images = new Image[cols * rows];
        
        int dataWidth = DataReader.readShort();
        int dataHeight = DataReader.readShort();
        int paletteSize = DataReader.readShort();
        DataReader.readShort(); // unused
        
        // Integer division: leftover columns or rows are never decoded when the grid size does not
        // divide evenly.
        int cellWidth = dataWidth / cols;
        int cellHeight = dataHeight / rows;
        
        PngEncoder.begin(cellWidth, cellHeight, paletteSize);
        
        byte[] data;
        int offset = 0;

        // Using the selected palette.
        if (paletteIndex > 0)
        {
            // Only a positive paletteIndex counts as selected, and -1 means none. With a selected
            // palette, the entry's own palette bytes (three per color) are skipped so the reader
            // lands on the pixel data.
            PngEncoder.loadPalette(DataReader.buffer, paletteIndex);
            DataReader.skip(paletteSize * 3);
        }
        // Using the entry's own palette.
        else
        {
            // Reading the entry's own palette advances the reader to the pixel data.
            PngEncoder.readPalette();
        }
        
        // Image grid is already in the loaded buffer.
        if (DataReader.buffer != null)
        {
            // With a loaded buffer the pixels are read in place from the current position.
            // Otherwise the whole dataWidth x dataHeight grid is read into a new array.
            data = DataReader.buffer;
            offset = DataReader.position;
        }
        
        // Image grid is read into a new array.
        else
        {
            data = new byte[dataWidth * dataHeight];
            DataReader.readBytes(data);
        }
        
        int imageIndex = 0;
        for (int rowIndex = 0; rowIndex < rows; rowIndex++)
        {
            for (int colIndex = 0; colIndex < cols; colIndex++)
            {
                // Find the starting byte for the current frame in the current
                // row.
                int position = offset + rowIndex * cellHeight * dataWidth;
                // Example: dataWidth 60 with 3 cols gives cellWidth 20. With 16-pixel cells, the
                // frame in row 1, col 2 starts at offset + 1 * 16 * 60 + 40 = offset + 1000, and
                // each following pixel row is dataWidth further on.
                position += colIndex * cellWidth;
                
                // Concatenate each pixel row into the result image.
                int rowCount = cellHeight;
                while (rowCount-- > 0)
                {
                    // rowCount has already been decremented, so the first pass writes row 0 and
                    // the last pass writes row cellHeight - 1.
                    PngEncoder.setRowData(data, position, cellHeight - rowCount - 1);
                    position += dataWidth;
                }
                
                if ((flags & 1) != 0)
                {
                    PngEncoder.flipHorizontal();
                }
                
                if ((flags & 2) != 0)
                {
                    PngEncoder.flipVertical();
                }
                
                // The encoder buffer is reused for every frame, so each frame must become an Image
                // before the next frame's rows are written.
                images[imageIndex++] = PngEncoder.toImage();
            }
        }
        
        data = null;
        System.gc();
        
        notifyProgress();
        return images;
    }
    
    /**
     * <p>
     * Decodes a single image from the entry at
     * {@link DataReader#position}.
     * 
     * <p>
     * Each image entry starts with four 16-bit values.
     * <ul>
     * <li>The value of the first field is the width of the image.
     * <li>The value of the second field is the height of the image.
     * <li>The value of the third field is the length of the palette.
     * <li>The value of the fourth field is not used.
     * </ul>
     * 
     * @param flags 4 transposes the image, 1 flips it horizontally, 2 vertically
     * @return the decoded image
     */
    public static Image decodeSingleImage(int flags)
    {
        Image result;
        
        int width = DataReader.readShort();
        int height = DataReader.readShort();
        int paletteLength = DataReader.readShort();
        DataReader.readShort();

        PngEncoder.begin(width, height, paletteLength);
        
        // Using the selected palette.
        if (paletteIndex > 0)
        {
            PngEncoder.loadPalette(DataReader.buffer, paletteIndex);
            DataReader.skip(paletteLength * 3);
        }
        
        // Using the entry's own palette.
        else
        {
            PngEncoder.readPalette();
        }
        
        for (int i = 0; i < height; i++)
        {
            PngEncoder.copyRow(i);
        }
        
        // Transposing happens before the flips, so flags 1 and 2 act on the transposed image.
        if ((flags & 4) != 0)
        {
            PngEncoder.transpose();
        }
        
        if ((flags & 1) != 0)
        {
            PngEncoder.flipHorizontal();
        }
        
        if ((flags & 2) != 0)
        {
            PngEncoder.flipVertical();
        }
        
        result = PngEncoder.toImage();
        
        notifyProgress();
        return result;
    }
}
