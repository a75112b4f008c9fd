import javax.microedition.lcdui.Image;

/**
 * <p>
 * Handles encoding assets as PNG images at runtime. The header and chunk data
 * structures are pre-allocated.
 * 
 * <p>
 * Usage:
 * <ol>
 * <li>Call {@code begin} to prepare the internal buffers for an image of the
 * specified dimensions.
 * <li>Call {@code setRowData} or {@code copyRow} for each row of the image.
 * <li>Call {@code toImage} to create the image.
 * </ol>
 */
public class PngEncoder {
    
    // Buffer holding the PNG header, IHDR, PLTE, and IDAT.
    private static byte[] pngBuffer = new byte[9216];
    
    // Position to continue in the PNG buffer while encoding.
    private static int writePos;
    
    // Position where IDAT data begins in the PNG buffer.
    private static int dataStart;
    
    // Size of the PLTE entry.
    private static int paletteSize;

    // Dimensions of the image being encoded.
    private static int imageWidth, imageHeight;

    // Total length of the PNG data and length of the raw IDAT data.
    private static int totalLength, rawLength;

    // Updated depending on whether the IEND entry is written.
    private static boolean trailerWritten;

	// When set, 'toImage' writes the palette CRC.
	private static boolean pendingPalette;
    
    // Static PNG file data to store in pre-allocated constants.
    private static final byte pngSignature[] = { -119, 80, 78, 71, 13, 10, 26, 10 };

    private static final byte ihdrFields[] = { 8, 3, 0, 0, 0 };
    
    private static final byte idatHeader[] = { 73, 68, 65, 84, 120, -38, 1 };
	
	private static final byte trnsChunk[] = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };

    private static final byte iendChunk[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    
    // Lookup table for CRC values.
	public static int crcTable[];

    /**
     * Both sums are reduced on every byte, so any length is safe. Example: bytes {1, 2} give sum1
     * 4 and sum2 6, so the result is 0x00060004.
     */
    public static final int adler32(byte data[], int index, int length) {
		int sum1 = 1;
		int sum2 = 0;
		for(int endIndex = index + length; index < endIndex; index++ )
				{
	   			 sum1 = ( sum1 + (data[index] & 0xff) ) % 65521;
	   			 sum2 = ( sum2 + sum1 ) % 65521;
				}
		return (sum2 << 16) | sum1;
    }
    
    static private void writeBytes(byte data[]) {
        for (int i = 0; i < data.length; i++)
            pngBuffer[writePos++] = data[i];
    }
    
    /**
     * Big-endian, as PNG requires for chunk lengths, sizes and CRCs.
     */
    static private void writeInt(int x) {
        pngBuffer[writePos + 3] = (byte)(x >>> 0);
        pngBuffer[writePos + 2] = (byte)(x >>> 8);
        pngBuffer[writePos + 1] = (byte)(x >>> 16);
        pngBuffer[writePos + 0] = (byte)(x >>> 24);
        writePos += 4;
    }
    
    /**
     * Low byte first, unlike writeInt.
     */
    static private void writeShort(int x) {
        pngBuffer[writePos + 0] = (byte)(x >>> 0);
        pngBuffer[writePos + 1] = (byte)(x >>> 8);
        writePos += 2;
    }
    
    static private void writeAscii(String data) {
        for (int i = 0, length = data.length(); i < length;)
            pngBuffer[writePos++] = (byte)data.charAt(i++);
    }
    
    public static final void begin(int imgWidth, int imgHeight, int palSize) {
        imageWidth = imgWidth;
        imageHeight = imgHeight;
		
        paletteSize = 3 * palSize;
        // One filter byte precedes each row, so a 20x16 image needs 21 * 16 = 336 raw bytes. Only
        // the low 16 bits of rawLength are written below.
        rawLength = (imgWidth + 1) * imgHeight;
        
        trailerWritten = false;
		pendingPalette = true;
        // The fixed 93 bytes are: signature 8, IHDR 25, PLTE length, type and CRC 12, tRNS 13,
        // IDAT length plus idatHeader 11, the two shorts 4, Adler-32 4, IDAT CRC 4 and IEND 12.
        // The whole image must fit in the 9216-byte buffer.
        totalLength = 93 + paletteSize + rawLength;
        
        writePos = 0;
        writeBytes(pngSignature);
        
        writeInt(13);
        writeAscii("IHDR");
        writeInt(imgWidth);
        writeInt(imgHeight);
        writeBytes(ihdrFields);
        
        // The CRC covers the IHDR type and its 13 data bytes, starting at offset 12, after the
        // signature and the length field.
        writeInt(crc32(pngBuffer, 12, 17));
        
        writeInt(paletteSize);
        writeAscii("PLTE");
        // Reserves room for the palette bytes at offset 41 and for their CRC. readPalette or
        // loadPalette fills them in later.
        writePos += paletteSize + 4;
        
		writeBytes(trnsChunk);
        // The IDAT length counts the three idatHeader bytes after the type, the two shorts and the
        // trailing Adler-32: rawLength + 3 + 4 + 4.
        writeInt(rawLength + 11);
        
        writeBytes(idatHeader);
        
        writeShort(rawLength);
        // The length is followed by its one's complement.
        writeShort(~rawLength);
        
        dataStart = writePos;
    }
    
    /**
     * Reads the palette from the loaded DataReader entry and writes its CRC.
     */
    public static final void readPalette() {
        // This must be called right after the entry's header shorts are read, while the reader
        // sits on the palette.
        DataReader.readBytes(pngBuffer, 41, paletteSize);
        writePos = 41 + paletteSize;
        writeInt(crc32(pngBuffer, 37, 4 + paletteSize));
    }
    
    /**
     * Writes a palette from the provided data source starting at the specified
     * offset.
     * 
     * @param data Source with encoded palette data.
     * @param offset Offset of the palette in the source.
     */
    public static final void loadPalette(byte data[], int offset) {
        System.arraycopy(data, offset, pngBuffer, 41, paletteSize);
        pendingPalette = true;
    }
    
    /**
     * <p>Writes a row of palette indexes to the given row of the
     * PNG memory buffer.  Note that pixels with the first palette color index
     * will be rendered as transparent.
     * 
     * @param data Source of pixel indexes in the palette.
     * 
     * @param offset Offset in the provided source data.
     * 
     * @param rowIndex Location of the new row to write in the PNG memory
     * buffer.
     */
    public static final void setRowData(byte data[], int offset, int rowIndex) {
        int destOffset = dataStart + rowIndex * imageWidth + rowIndex;
        // Each row starts with a zero filter byte, so row r begins at dataStart + r * (imageWidth
        // + 1).
        pngBuffer[destOffset] = 0;
        System.arraycopy(data, offset, pngBuffer, destOffset + 1, imageWidth);
    }
    
    /**
     * Writes rows of palette data to the PNG memory buffer by reading from the
     * loaded DataReader buffer.
     * 
     * @param rowIndex Location of the new row to write in the PNG memory
     * buffer.
     */
    public static final void copyRow(int rowIndex) {
        int destinationIndex = dataStart + rowIndex * imageWidth + rowIndex;
		pngBuffer[destinationIndex] = 0;
        DataReader.readBytes(pngBuffer, destinationIndex + 1, imageWidth);
    }
    
    /**
     * Flips the image data in the PNG memory buffer about the Y axis.
     */
    public static final void flipHorizontal() {
        int index = dataStart;
        // Index 0 of each row is the filter byte. Swapping runs inward from column 1 and from the
        // last pixel at imageWidth; for width 4 it swaps 1 with 4 and 2 with 3.
        for(int y = 0; y < imageHeight; index += imageWidth + 1, y++ )
			for(int offset = 1, width = imageWidth; offset < width; offset++, width--)
				{
      			  byte swap1 = pngBuffer[index + offset];
        			pngBuffer[index + offset] = pngBuffer[index + width];
        			pngBuffer[index + width] = swap1;
    			}
    }
    
    public static final void flipVertical() {
        int rowSize = imageWidth + 1;
        int index1 = dataStart;
		// index2 starts on the last row. Only bytes from 1 onward are swapped, so filter bytes
		// stay in place.
		int index2 = dataStart + rowSize * imageHeight - rowSize;
        for (; index1 < index2; index1 += rowSize, index2 -= rowSize)
		{
			for(int i = 1; i < rowSize; i++ )
				{
        			byte swap1 = pngBuffer[index1 + i];
        			pngBuffer[index1 + i] = pngBuffer[index2 + i];
        			pngBuffer[index2 + i] = swap1;
    			}
		}
    }
    
    /**
     * Pivots the PNG memory buffer about the y=x axis. The image is not 
     * restored to its original orientation.
     */
    public static final void transpose() {
        // The transposed image has imageWidth rows of imageHeight + 1 bytes. temp starts zeroed,
        // so every new filter byte is 0. Pixel x of source row r lands at temp[(r + 1) + x *
        // (imageHeight + 1)].
        rawLength = imageHeight * imageWidth + imageWidth;
        byte temp[] = new byte[rawLength];
        
        int srcIndex = dataStart;
        for (int y = imageHeight; y-- > 0;) {
            srcIndex++;
            int destIndex = imageHeight - y;
            
            for (int x = imageWidth; x-- > 0;) {
                temp[destIndex] = pngBuffer[srcIndex++];
                destIndex += imageHeight + 1;
            }
        }
        
        System.arraycopy(temp, 0, pngBuffer, dataStart, rawLength);
        
		// Steps back over the two shorts, idatHeader and the length field to rewrite them for the
		// new rawLength. Offset 16 is the IHDR width field.
		writePos = dataStart - 4 - idatHeader.length - 4;
        writeInt(rawLength + 11);
        writeBytes(idatHeader);
        
        writeShort(rawLength);
        writeShort(~rawLength);
        
        writePos = 16;
        writeInt(imageHeight);
        writeInt(imageWidth);
        writeBytes(ihdrFields);
        
        writeInt(crc32(pngBuffer, 12, 17));
        
        int temp2 = imageHeight;
        imageHeight = imageWidth;
        imageWidth = temp2;
        
        totalLength = 93 + paletteSize + rawLength;
        
		temp = null;
        System.gc();
    }
    
    public static final Image toImage() {
        // begin always sets pendingPalette, so the PLTE CRC is recomputed here even after readPalette
        // wrote it. This also covers a palette copied in by loadPalette.
        if (pendingPalette)
		{
			writePos = 41 + paletteSize;
			writeInt(crc32(pngBuffer, 37, 4 + paletteSize));
		}
        
        if (!trailerWritten) {
            // Adler-32 goes right after the pixel data. The IDAT CRC then covers the type, the
            // idatHeader bytes, the shorts, the data and the Adler-32.
            writePos = dataStart + rawLength;
            writeInt(adler32(pngBuffer, dataStart, rawLength));
            
			writeInt(crc32(pngBuffer, dataStart - 4 - idatHeader.length, 4 + idatHeader.length + rawLength + 4));
            writeBytes(iendChunk);
        }
        
        // totalLength bounds the read, so bytes left past IEND by a larger earlier image are
        // ignored.
        return Image.createImage(pngBuffer, 0, totalLength);
    }
    
    private static final int crcTableEntry(int x) {
        int entry = x & 0xff;
        for (int i = 8; i-- > 0;)
            if ((entry & 1) != 0)
                entry = (entry >>> 1) ^ 0xedb88320;
            else
                entry >>>= 1;
        return entry;
    }
    
    public static final int crc32(byte data[], int offset, int size) {
        int crc = ~0;
        
        // The table is built on the first call. This is the reflected CRC-32 used by PNG, with the
        // start value and the result both inverted.
        if (crcTable == null)
		{
			crcTable = new int[256];
			for(int n = 256; n-- > 0; crcTable[n] = crcTableEntry(n))
				{
				}
		}
        
        for (int end = size + offset, i = offset; i < end; i++)
            crc = (crc >>> 8) ^ crcTable[(crc & 0xff) ^ (data[i] & 0xff)];
        
        return ~crc;
    }
}
