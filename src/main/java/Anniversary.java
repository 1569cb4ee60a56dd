import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One list entry. recordId is the record store id; it is not part of the bytes and is set by
 * callers.
 */
public final class Anniversary
{

    int recordId;
    int date;
    String name;
    String remark;

    public Anniversary()
    {
        date = 0;
        // Empty strings rather than null, because writeUTF throws on null and toBytes would then
        // return null.
        name = "";
        remark = "";
    }

    /**
     * Reads the layout that toBytes writes: int date, then name and remark as writeUTF strings.
     * On short data, fields read before the failure keep their values and the rest keep the
     * defaults of the empty record.
     */
    public Anniversary(byte data[])
    {
        this();
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(byteStream);
        try
        {
            date = input.readInt();
            name = input.readUTF();
            remark = input.readUTF();
            byteStream.close();
            input.close();
        }
        catch(Exception exception) { }
    }

    public final byte[] toBytes()
    {
        byte bytes[] = null;
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.writeInt(date);
            output.writeUTF(name);
            output.writeUTF(remark);
            bytes = byteStream.toByteArray();
            byteStream.close();
            output.close();
        }
        catch(Exception exception) { }
        return bytes;
    }
}
