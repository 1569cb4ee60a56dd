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
    public Transfer(byte[] buffer)
    {
        ByteArrayInputStream byteArrInputStrm = new ByteArrayInputStream(buffer);
        DataInputStream dataInputStream = new DataInputStream(byteArrInputStrm);

        try
        {
            // Read order must match the write order in toBytes: three ints, a long, then a UTF
            // string.
            date = dataInputStream.readInt();
            fromAccountId = dataInputStream.readInt();
            toAccountId = dataInputStream.readInt();
            amount = dataInputStream.readLong();
            note = dataInputStream.readUTF();
            byteArrInputStrm.close();
            dataInputStream.close();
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
        ByteArrayOutputStream byteArrOutputStrm;
        DataOutputStream dataOutputStream;
        byte[] data = null;

        try
        {
            byteArrOutputStrm = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrOutputStrm);
            dataOutputStream.writeInt(date);
            dataOutputStream.writeInt(fromAccountId);
            dataOutputStream.writeInt(toAccountId);
            dataOutputStream.writeLong(amount);
            dataOutputStream.writeUTF(note);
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
