import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Account
{
    /**
     * id is neither read nor written by the byte form below.
     */
    int id;
        int format;
        int flags;
        long createdTime;
        long updatedTime;
        long balance;
        /**
         * Reads the same field order toBytes writes; any change to one must be made in both. If
         * the buffer is short or bad, reading stops at the first failure and the later fields keep
         * Java defaults, so title or note can stay null.
         */
        public Account(byte[] buffer)
       {
           
           ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
           DataInputStream dis = new DataInputStream(bais);
           try {
               format = dis.readInt();
               flags = dis.readInt();
               createdTime  = dis.readLong();
               updatedTime = dis.readLong();         
               balance=dis.readLong();
               title = dis.readUTF();  
               currency=dis.readInt();
               note = dis.readUTF();  
               sortOrder = dis.readInt();  
               bais.close();
               dis.close(); 
               
           } catch(Exception e) {}
           
           // entries is never part of the byte form and always starts empty.
           entries = new Vector();
       }
        
    String title;
    int currency;
        String note;
        int sortOrder;
        Vector entries;
        
    public Account()
    {
        format = 0;
        flags = 0;
        createdTime = 0L;
        updatedTime = 0L;
        title = "";
        balance=0L;
        note = "";
        sortOrder = 0;
        entries = new Vector();
    }

    /**
     * Layout: format, flags, created, updated, balance, title, currency, note, sortOrder. Returns
     * null if writing fails, for example when title or note is null or too long for writeUTF.
     */
    public final byte[] toBytes()
    {
        byte[] bytes = null;
        try 
        {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
           
        dos.writeInt(format);
        dos.writeInt(flags);
        dos.writeLong(createdTime);
        dos.writeLong(updatedTime);
        dos.writeLong(balance);
        dos.writeUTF(title); 
        dos.writeInt(currency);
        dos.writeUTF(note);
        dos.writeInt(sortOrder);
        
        bytes = baos.toByteArray();
        baos.close();
        dos.close();
    }
    catch (Exception e) {
    }
    return bytes;
    }

       
    
}
