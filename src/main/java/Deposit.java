import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Only year, mode, total, label and enabled are stored; version is never written or read.
 */
public final class Deposit{
    int version;
    //年份
    int year;
    int mode;
    //钱
    long total;
    //标签
    String label;
    boolean enabled;
    
    //构造函数 初始化变量
    public Deposit() {
        this.year = 0;
        this.mode = 0;
         this.total = 0;
         this.label = "";
        this.enabled = false;
    }
    
    /**
     * Reads fields in the order toBytes writes them. If the array is short or malformed, reading
     * stops at the failing field with no error, and later fields keep Java defaults, so label can
     * be null.
     */
    public Deposit(byte abyte0[]) {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        
        try{
            year = datainputstream.readInt();
            mode = datainputstream.readInt();
            total = datainputstream.readLong();
            label = datainputstream.readUTF();
            enabled = datainputstream.readBoolean();

            bytearrayinputstream.close();
            datainputstream.close();
        }
        catch(Exception exception){}
    }

    /**
     * version is not written. Returns null if any write fails, for example a null label or one
     * over 65535 UTF-8 bytes.
     */
    public final byte[] toBytes() {
        byte abyte0[] = null;

        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

            dataoutputstream.writeInt(year);
            dataoutputstream.writeInt(mode);
            dataoutputstream.writeLong(total);
            dataoutputstream.writeUTF(label);
            dataoutputstream.writeBoolean(enabled);
            abyte0 = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        } catch(Exception exception) {
        }
        return abyte0;
    }
}
