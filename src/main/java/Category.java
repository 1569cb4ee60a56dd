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
    public Category(byte data[]) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(byteStream);
        
        try{
            groupId = input.readInt();
            subgroupId = input.readInt();
            title = input.readUTF();
            monthBudget = input.readLong();
            yearBudget = input.readLong();
            note = input.readUTF();
            sortOrder = input.readInt();

            byteStream.close();
            input.close();
        }
        catch(Exception exception){}
        entries = new Vector(10, 10);
    }

    /**
     * Returns null if any write fails, for example a null title or note, or one over 65535 UTF-8
     * bytes. recordId and entries are left out.
     */
    public final byte[] toBytes() {
        byte bytes[] = null;

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);

            output.writeInt(groupId);
            output.writeInt(subgroupId);
            output.writeUTF(title);
            output.writeLong(monthBudget);
            output.writeLong(yearBudget);
            output.writeUTF(note);
            output.writeInt(sortOrder);
            bytes = byteStream.toByteArray();
            byteStream.close();
            output.close();
        } catch(Exception exception) {
        }
        return bytes;
    }
}
