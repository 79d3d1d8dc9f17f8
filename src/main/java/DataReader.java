/*
 * Wraps a DataInputStream so that no read throws: a failing read sets a flag and returns false, 0,
 * 0L or an empty string. A caller can therefore read a whole sequence of fields and check isFailed
 * once at the end. After close, reads hit the null stream, which is also caught and marks the
 * reader failed.
 */
import java.io.DataInputStream;

public final class DataReader
{

    /**
     * Sticky: set by any failing read and never cleared.
     */
    private boolean failed;
    private DataInputStream input;

    protected DataReader(DataInputStream o)
    {
        input = o;
    }

    public final void close()
    {
        try
        {
            input.close();
        }
        catch(Exception _ex) { }
        // Dropping the stream sends later reads into their catch blocks instead of onto a closed
        // stream.
        input = null;
    }

    public final boolean isFailed()
    {
        return failed;
    }

    public final boolean readBoolean()
    {
        try
        {
            return input.readBoolean();
        }
        catch(Exception _ex)
        {
            failed = true;
        }
        return false;
    }

    public final byte readByte()
    {
        try
        {
            return input.readByte();
        }
        catch(Exception _ex)
        {
            failed = true;
        }
        return 0;
    }

    public final int readUnsignedByte()
    {
        try
        {
            return input.readUnsignedByte();
        }
        catch(Exception _ex)
        {
            failed = true;
        }
        return 0;
    }

    public final short readShort()
    {
        try
        {
            return input.readShort();
        }
        catch(Exception _ex)
        {
            failed = true;
        }
        return 0;
    }

    public final int readUnsignedShort()
    {
        try
        {
            return input.readUnsignedShort();
        }
        catch(Exception _ex)
        {
            failed = true;
        }
        return 0;
    }

    public final int readInt()
    {
        try
        {
            return input.readInt();
        }
        catch(Exception _ex)
        {
            failed = true;
        }
        return 0;
    }

    public final long readLong()
    {
        try
        {
            return input.readLong();
        }
        catch(Exception _ex)
        {
            failed = true;
        }
        return 0L;
    }

    public final void readFully(byte abyte0[], int i, int j)
    {
        try
        {
            // If the stream ends before j bytes arrive, the buffer is left partly filled, and only
            // the flag shows it.
            input.readFully(abyte0, i, j);
        }
        catch(Exception _ex)
        {
            failed = true;
        }
    }

    public final void readFully(byte abyte0[])
    {
        readFully(abyte0, 0, abyte0.length);
    }

    public final String readUTF()
    {
        try
        {
            return input.readUTF();
        }
        catch(Exception _ex)
        {
            failed = true;
        }
        // Only isFailed tells this result apart from a real empty string.
        return "";
    }
}
