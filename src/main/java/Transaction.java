/*
 * Holds one ledger entry and converts it to and from the byte form kept as a record, writing with
 * DataOutputStream and reading with DataInputStream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stored record layout: int type, date, groupId, subgroupId, then long amount, int accountId and
 * UTF note. The constructor and toBytes must keep this order. recordId is not stored.
 */
public final class Transaction {
   /**
    * Set by RecordEditor from addRecord's result, and neither constructor fills it.
    */
   int recordId;
   int type;
   int date;
   int groupId;
   int subgroupId;
   long amount;
   int accountId;
   String note;

   public Transaction() {
      this.type = 0;
      this.date = 0;
      this.groupId = 0;
      this.subgroupId = 0;
      this.amount = 0L;
      this.accountId = 0;
      // An empty note keeps toBytes from passing null to writeUTF, and such a record is 30 bytes:
      // five 4-byte ints, an 8-byte long and a 2-byte UTF length.
      this.note = "";
   }

   public Transaction(byte[] data) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      // A short or malformed array stops reading at the failing field: fields read so far keep
      // their values, the rest stay 0, note stays null, and no error reaches the caller.
      try {
         this.type = input.readInt();
         this.date = input.readInt();
         this.groupId = input.readInt();
         this.subgroupId = input.readInt();
         this.amount = input.readLong();
         this.accountId = input.readInt();
         this.note = input.readUTF();
         byteStream.close();
         input.close();
      } catch (Exception e) {
      }

   }

   public final byte[] toBytes() {
      byte[] bytes = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(byteStream);
         output.writeInt(this.type);
         output.writeInt(this.date);
         output.writeInt(this.groupId);
         output.writeInt(this.subgroupId);
         output.writeLong(this.amount);
         output.writeInt(this.accountId);
         output.writeUTF(this.note);
         bytes = byteStream.toByteArray();
         byteStream.close();
         output.close();
      } catch (Exception e) {
      }

      // Null if any write throws, for example writeUTF on a note whose encoding exceeds 65535
      // bytes.
      return bytes;
   }
}
