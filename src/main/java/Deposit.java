import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Only accountId, date, amount, note and redeemed are stored; recordId is never written or read.
 */
public final class Deposit{
    int recordId;
    //账户
    int accountId;
    int date;
    //金额
    long amount;
    //备注
    String note;
    boolean redeemed;
    
    //构造函数 初始化变量
    public Deposit() {
        this.accountId = 0;
        this.date = 0;
         this.amount = 0;
         this.note = "";
        this.redeemed = false;
    }
    
    /**
     * Reads fields in the order toBytes writes them. If the array is short or malformed, reading
     * stops at the failing field with no error, and later fields keep Java defaults, so note can
     * be null.
     */
    public Deposit(byte data[]) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(byteStream);
        
        try{
            accountId = input.readInt();
            date = input.readInt();
            amount = input.readLong();
            note = input.readUTF();
            redeemed = input.readBoolean();

            byteStream.close();
            input.close();
        }
        catch(Exception exception){}
    }

    /**
     * recordId is not written. Returns null if any write fails, for example a null note or one
     * over 65535 UTF-8 bytes.
     */
    public final byte[] toBytes() {
        byte bytes[] = null;

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);

            output.writeInt(accountId);
            output.writeInt(date);
            output.writeLong(amount);
            output.writeUTF(note);
            output.writeBoolean(redeemed);
            bytes = byteStream.toByteArray();
            byteStream.close();
            output.close();
        } catch(Exception exception) {
        }
        return bytes;
    }
}
