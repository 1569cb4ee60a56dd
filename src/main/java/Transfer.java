import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Fixed-layout header read from and written to a byte array with DataInput/DataOutput.
 */
public final class Transfer
{
    /**
     * Not part of the byte form, so it is never read or written.
     */
    int    version;
    int    index;
    int    count;
    int    kind;
    long   stamp;
    String title;


    public Transfer()
    {
        index = 0;
        count = 0;
        kind = 0;
        stamp = 0;
        title = "";
    }
    
    /**
     * A short or bad buffer leaves the fields read so far set and the rest at defaults; title
     * stays null if readUTF is not reached.
     */
    public Transfer(byte[] buffer)
    {
        ByteArrayInputStream byteArrInputStrm = new ByteArrayInputStream(buffer);
        DataInputStream dataInputStream = new DataInputStream(byteArrInputStrm);

        try
        {
            // Read order must match the write order in toBytes: three ints, a long, then a UTF
            // string.
            index = dataInputStream.readInt();
            count = dataInputStream.readInt();
            kind = dataInputStream.readInt();
            stamp = dataInputStream.readLong();
            title = dataInputStream.readUTF();
            byteArrInputStrm.close();
            dataInputStream.close();
        } 
        catch(final Exception ex)
        {
            
        }
    }


    /**
     * Returns null when any write fails, for example a null title.
     */
    public final byte[] toBytes()
    {
        ByteArrayOutputStream byteArrOutputStrm;
        DataOutputStream dataOutputStream;
        byte[] data = null;

        try
        {
            byteArrOutputStrm = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrOutputStrm);
            dataOutputStream.writeInt(index);
            dataOutputStream.writeInt(count);
            dataOutputStream.writeInt(kind);
            dataOutputStream.writeLong(stamp);
            dataOutputStream.writeUTF(title);
            data = byteArrOutputStrm.toByteArray();
            byteArrOutputStrm.close();
            dataOutputStream.close();
        }
        catch(final Exception ex)
        {
            
        }

        return data;
    }
}
