import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One transfer between two accounts, read from and written to a byte array with
 * DataInput/DataOutput.
 */
public final class Transfer
{
    /**
     * Not part of the byte form, so it is never read or written.
     */
    int    recordId;
    int    date;
    int    fromAccountId;
    int    toAccountId;
    long   amount;
    String note;


    public Transfer()
    {
        date = 0;
        fromAccountId = 0;
        toAccountId = 0;
        amount = 0;
        note = "";
    }
    
    /**
     * A short or bad buffer leaves the fields read so far set and the rest at defaults; note
     * stays null if readUTF is not reached.
     */
    public Transfer(byte[] data)
    {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(byteStream);

        try
        {
            // Read order must match the write order in toBytes: three ints, a long, then a UTF
            // string.
            date = input.readInt();
            fromAccountId = input.readInt();
            toAccountId = input.readInt();
            amount = input.readLong();
            note = input.readUTF();
            byteStream.close();
            input.close();
        } 
        catch(final Exception ex)
        {
            
        }
    }


    /**
     * Returns null when any write fails, for example a null note.
     */
    public final byte[] toBytes()
    {
        ByteArrayOutputStream byteStream;
        DataOutputStream output;
        byte[] data = null;

        try
        {
            byteStream = new ByteArrayOutputStream();
            output = new DataOutputStream(byteStream);
            output.writeInt(date);
            output.writeInt(fromAccountId);
            output.writeInt(toAccountId);
            output.writeLong(amount);
            output.writeUTF(note);
            data = byteStream.toByteArray();
            byteStream.close();
            output.close();
        }
        catch(final Exception ex)
        {
            
        }

        return data;
    }
}
