import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * recordId and entries are never serialized; only groupId through sortOrder are stored.
 */
public final class Category{
    //记录号
    int recordId;
    //类别
    int groupId;
    //子类
    int subgroupId;
    //名称
    String title;
    //月预算
    long monthBudget;
    //年预算
    long yearBudget;
    //备注
    String note;
    int sortOrder;
    Vector entries;

    public Category() {
        this.groupId = 0;
        this.subgroupId = 0;
        this.title = "";
        this.monthBudget = 0;
        this.yearBudget = 0;
        this.note = "";
        this.sortOrder = 0;
        entries = new Vector(10, 10);
    }

    /**
     * Reads in toBytes order. If the data is short or bad, reading stops at the failing field, and
     * later fields keep defaults, with title and note possibly null. entries is always a fresh
     * empty Vector growing by 10.
     */
    public Category(byte abyte0[]) {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        
        try{
            groupId = datainputstream.readInt();
            subgroupId = datainputstream.readInt();
            title = datainputstream.readUTF();
            monthBudget = datainputstream.readLong();
            yearBudget = datainputstream.readLong();
            note = datainputstream.readUTF();
            sortOrder = datainputstream.readInt();

            bytearrayinputstream.close();
            datainputstream.close();
        }
        catch(Exception exception){}
        entries = new Vector(10, 10);
    }

    /**
     * Returns null if any write fails, for example a null title or note, or one over 65535 UTF-8
     * bytes. recordId and entries are left out.
     */
    public final byte[] toBytes() {
        byte abyte0[] = null;

        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

            dataoutputstream.writeInt(groupId);
            dataoutputstream.writeInt(subgroupId);
            dataoutputstream.writeUTF(title);
            dataoutputstream.writeLong(monthBudget);
            dataoutputstream.writeLong(yearBudget);
            dataoutputstream.writeUTF(note);
            dataoutputstream.writeInt(sortOrder);
            abyte0 = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        } catch(Exception exception) {
        }
        return abyte0;
    }
}
