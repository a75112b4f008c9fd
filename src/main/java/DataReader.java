/*
 * Reads little-endian values from a resource file, either from a whole file held in buffer with a
 * cursor in position, or straight from an open stream while buffer is null. loadBuffer fills
 * buffer through readAll, and seekEntry and entryLength then move around inside it using the
 * offset table at its start. All state is static, so one file is read at a time, and stream read
 * errors are ignored or turned into -1.
 */
import java.io.DataInputStream;

public class DataReader
{
    public static DataInputStream stream;
    public static byte[] buffer;
    public static int position;

    // the buffer starts with a table of 16-bit entry offsets counted in 16-bit words
    public static void seekEntry(int index)
    {
        // Entry 3 reads bytes 6 and 7; an offset of 0x0010 words puts position at byte 32.
        position = (buffer[index << 1] & 255 | (buffer[(index << 1) + 1] & 255) << 8) << 1;
    }

    public static int entryLength(int index)
    {
        DataReader.seekEntry(index);
        int start = position;
        DataReader.seekEntry(index + 1);
        int end = position;

        // When the next offset is 0, past the buffer or before start, as for a last entry, the
        // length runs to the buffer end.
        if (end <= 0 || end >= DataReader.buffer.length || end < start)
            end = DataReader.buffer.length;

        return end - start;
    }

    public static void open(String fileName)
    {
        // The file is looked up as a class resource relative to MainMidlet's class.
        stream = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream(fileName));
    }

    public static void close()
    {
        try
        {
            stream.close();
            stream = null;
            System.gc();
        }
        catch (Exception e)
        {
        }
    }

    public static void loadBuffer(String fileName)
    {
        System.gc();
        position = 0;
        buffer = DataReader.readAll(fileName);
    }

    public static void unloadBuffer()
    {
        buffer = null;
        System.gc();
    }

    public static void skip(int bytes)
    {
        if (buffer != null)
        {
            position += bytes;
        }
        else
        {
            try
            {
                stream.skip(bytes);
            }
            catch (Exception e)
            {
            }
        }
    }

    public static int readShort()
    {
        if (buffer != null)
        {
            // Values are unsigned, 0 to 65535.
            int value = buffer[position] & 255 | (buffer[position + 1] & 255) << 8;
            position += 2;
            return value;
        }
        else
        {
            try
            {
                return (stream.read() & 255 | (stream.read() & 255) << 8);
            }
            catch (Exception e)
            {
                return -1;
            }
        }
    }

    public static int readInt()
    {
        if (buffer != null)
        {
            // Only the top byte is not masked, so its sign gives the result's sign.
            int value = buffer[position] & 255 | (buffer[position + 1] & 255) << 8 | (buffer[position + 2] & 255) << 16 | buffer[position + 3] << 24;
            position += 4;
            return value;
        }
        else
        {
            try
            {
                return stream.read() | stream.read() << 8 | stream.read() << 16 | stream.read() << 24;
            }
            catch (Exception e)
            {
                return -1;
            }
        }
    }

    public static void readBytes(byte[] out)
    {
        DataReader.readBytes(out, 0, out.length);
    }

    public static void readBytes(byte[] out, int offset, int length)
    {
        if (buffer != null)
        {
            System.arraycopy(buffer, position, out, offset, length);
            position += length;
        }
        else
        {
            try
            {
                stream.readFully(out, offset, length);
            }
            catch (Exception e)
            {
            }
        }
    }

    // the file starts with its little-endian payload length
    public static byte[] readAll(String fileName)
    {
        DataReader.open(fileName);
        // Reads the length first so the array can be sized exactly.
        int length = DataReader.readInt();
        byte[] buf = new byte[length];
        DataReader.readBytes(buf, 0, length);
        DataReader.close();
        return buf;
    }
}
