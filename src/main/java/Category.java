import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * kind and entries are never serialized; only type through day are stored.
 */
public final class Category{
    //类型
    int kind;
    //账目类型
    int type;
    //账户分类
    int category;
    //账目名
    String title;
    //账户钱
    long amount;
    //余额
    long balance;
    //笔记
    String note;
    int day;
    Vector entries;

    public Category() {
        this.type = 0;
        this.category = 0;
        this.title = "";
        this.amount = 0;
        this.balance = 0;
        this.note = "";
        this.day = 0;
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
            type = datainputstream.readInt();
            category = datainputstream.readInt();
            title = datainputstream.readUTF();
            amount = datainputstream.readLong();
            balance = datainputstream.readLong();
            note = datainputstream.readUTF();
            day = datainputstream.readInt();

            bytearrayinputstream.close();
            datainputstream.close();
        }
        catch(Exception exception){}
        entries = new Vector(10, 10);
    }

    /**
     * Returns null if any write fails, for example a null title or note, or one over 65535 UTF-8
     * bytes. kind and entries are left out.
     */
    public final byte[] toBytes() {
        byte abyte0[] = null;

        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

            dataoutputstream.writeInt(type);
            dataoutputstream.writeInt(category);
            dataoutputstream.writeUTF(title);
            dataoutputstream.writeLong(amount);
            dataoutputstream.writeLong(balance);
            dataoutputstream.writeUTF(note);
            dataoutputstream.writeInt(day);
            abyte0 = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        } catch(Exception exception) {
        }
        return abyte0;
    }
}
