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
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            date = datainputstream.readInt();
            name = datainputstream.readUTF();
            remark = datainputstream.readUTF();
            bytearrayinputstream.close();
            datainputstream.close();
        }
        catch(Exception exception) { }
    }

    public final byte[] toBytes()
    {
        byte data[] = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(date);
            dataoutputstream.writeUTF(name);
            dataoutputstream.writeUTF(remark);
            data = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(Exception exception) { }
        return data;
    }
}
