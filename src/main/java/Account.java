/*
 * Holds one account record and converts it to and from a byte array with DataInputStream and
 * DataOutputStream. The byte constructor reads fields in exactly the order toBytes writes them, so
 * a record written by toBytes reads back into the same values. The entries vector is never
 * serialized and starts empty on both paths.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Account
{
    int id;
        int accountId;
        int type;
        long balance;
        long cash;
        long holding;
        /**
         * If the buffer is short or malformed, reading stops at the failing field. Fields already
         * read keep their values, and later ones stay at Java defaults (null for title and note),
         * because the exception is discarded.
         */
        public Account(byte[] buffer)
       {
           
           ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
           DataInputStream dis = new DataInputStream(bais);
           try {
               accountId = dis.readInt();
               type = dis.readInt();
               balance  = dis.readLong();
               cash = dis.readLong();         
               holding=dis.readLong();
               title = dis.readUTF();  
               entryCount=dis.readInt();
               note = dis.readUTF();  
               sortOrder = dis.readInt();  
               bais.close();
               dis.close(); 
               
           } catch(Exception e) {}
           
           // Created outside the try, so the vector exists even when reading fails.
           entries = new Vector();
       }
        
    String title;
    int entryCount;
        String note;
        int sortOrder;
        Vector entries;
        
    public Account()
    {
        accountId = 0;
        type = 0;
        balance = 0L;
        cash = 0L;
        title = "";
        holding=0L;
        note = "";
        sortOrder = 0;
        entries = new Vector();
    }

    /**
     * Layout: accountId, type, balance, cash, holding, title, entryCount, note, sortOrder. Returns
     * null if writing fails, for example when title or note is null or too long for writeUTF.
     */
    public final byte[] toBytes()
    {
        byte[] bytes = null;
        try 
        {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
           
        dos.writeInt(accountId);
        dos.writeInt(type);
        dos.writeLong(balance);
        dos.writeLong(cash);
        dos.writeLong(holding);
        dos.writeUTF(title); 
        dos.writeInt(entryCount);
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
