import java.io.DataInputStream;

/**
 * Reads the state tables. An index is a ushort row count, then per row a ubyte length and that
 * many shorts. Triggers and data are a ushort state count, then per state a ubyte item count and
 * per item a ubyte length and that many shorts.
 */
public final class DataFile {

    public static final short[][] readIndex(String path)
    {
        try
        {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            short[][] rows = new short[stream.readUnsignedShort()][];
            for (int i = 0; i < rows.length; i++)
                rows[i] = readRow(stream);
            stream.close();
            return rows;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static final short[][][] readTriggers(String path)
    {
        return readData(path);
    }

    public static final short[][][] readData(String path)
    {
        try
        {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            short[][][] states = new short[stream.readUnsignedShort()][][];
            for (int i = 0; i < states.length; i++)
            {
                states[i] = new short[stream.readUnsignedByte()][];
                for (int k = 0; k < states[i].length; k++)
                    states[i][k] = readRow(stream);
            }
            stream.close();
            return states;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static short[] readRow(DataInputStream stream) throws Exception
    {
        short[] row = new short[stream.readUnsignedByte()];
        for (int i = 0; i < row.length; i++)
            row[i] = stream.readShort();
        return row;
    }
}
