import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Stored layout: kind, flags, sequence, balanceType, recordCount, title, balance, description.
 * index and records are never stored.
 */
public final class Loan {
   int index;
   int kind;
   int flags;
   int sequence;
   int balanceType;
   int recordCount;
   String title;
   long balance;
   String description;
   Vector records;

   public Loan() {
      this.index = 0;
      this.kind = 0;
      this.flags = 0;
      this.sequence = 0;
      this.balanceType = 0;
      this.recordCount = 0;
      this.title = "";
      this.balance = 0L;
      this.description = "";
      this.records = new Vector(10, 10);
   }

   /**
    * records is created after the try block, so it is non-null even when parsing fails part way.
    */
   public Loan(byte[] data) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         this.kind = input.readInt();
         this.flags = input.readInt();
         this.sequence = input.readInt();
         this.balanceType = input.readInt();
         this.recordCount = input.readInt();
         this.title = input.readUTF();
         this.balance = input.readLong();
         this.description = input.readUTF();
         byteStream.close();
         input.close();
      } catch (Exception e) {
      }

      this.records = new Vector(10, 10);
   }

   /**
    * Returns null if any write fails.
    */
   public final byte[] toBytes() {
      byte[] bytes = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(byteStream);
         output.writeInt(this.kind);
         output.writeInt(this.flags);
         output.writeInt(this.sequence);
         output.writeInt(this.balanceType);
         output.writeInt(this.recordCount);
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
