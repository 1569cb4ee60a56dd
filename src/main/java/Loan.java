/*
 * Holds one money record and converts it to and from bytes; the byte constructor reads fields in
 * exactly the order toBytes writes them, so both must change together. The canvas fills in
 * recordId and entries after construction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Stored layout: loanId, topLevel, type, date, dueDate, title, balance, description.
 * recordId and entries are never stored.
 */
public final class Loan {
   int recordId;
   int loanId;
   int topLevel;
   int type;
   int date;
   int dueDate;
   String title;
   long balance;
   String description;
   /**
    * Child entries kept only in memory, created with capacity 10 and growing by 10.
    */
   Vector entries;

   public Loan() {
      this.recordId = 0;
      this.loanId = 0;
      this.topLevel = 0;
      this.type = 0;
      this.date = 0;
      this.dueDate = 0;
      this.title = "";
      this.balance = 0L;
      this.description = "";
      this.entries = new Vector(10, 10);
   }

   /**
    * entries is created after the try block, so it is non-null even when parsing fails part way.
    */
   public Loan(byte[] data) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         // If the array ends early, parsing stops at that field: earlier fields keep their parsed
         // values, and later ones keep Java defaults (0, or null for strings).
         this.loanId = input.readInt();
         this.topLevel = input.readInt();
         this.type = input.readInt();
         this.date = input.readInt();
         this.dueDate = input.readInt();
         this.title = input.readUTF();
         this.balance = input.readLong();
         this.description = input.readUTF();
         byteStream.close();
         input.close();
      } catch (Exception e) {
      }

      this.entries = new Vector(10, 10);
   }

   /**
    * Returns null if any write fails.
    */
   public final byte[] toBytes() {
      byte[] bytes = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(byteStream);
         output.writeInt(this.loanId);
         output.writeInt(this.topLevel);
         output.writeInt(this.type);
         output.writeInt(this.date);
         output.writeInt(this.dueDate);
         // writeUTF throws on a null string or on text longer than 65535 encoded bytes, and
         // toBytes then returns null.
         output.writeUTF(this.title);
         output.writeLong(this.balance);
         output.writeUTF(this.description);
         bytes = byteStream.toByteArray();
         byteStream.close();
         output.close();
      } catch (Exception e) {
      }

      return bytes;
   }
}
