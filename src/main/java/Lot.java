import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Lot {
  int id;
  int type; 

  String title;

  int kind; 

  long amount;


  long balance;

  String note;

  public Lot() {
    type = 0;
    title = "";
    kind = 0;
    amount = 0;
    balance = 0;
    note = "";
  }

  /**
   * The read order must match toBytes. On short or bad data the exception is swallowed, and unread
   * fields keep their defaults, with strings left null.
   */
  public Lot(byte[] data) {
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    DataInputStream stream = new DataInputStream(in);

    try {
      type = stream.readInt();
      title = stream.readUTF();
      kind = stream.readInt();
      amount = stream.readLong();
      balance = stream.readLong();
      note = stream.readUTF();
      in.close();
      stream.close();

    } catch (Exception e) {
    }
  }

  /**
   * Returns null if writing fails, for example when writeUTF gets a string too long to encode.
   */
  public final byte[] toBytes() {
    byte[] data = null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(out);
      stream.writeInt(type);
      stream.writeUTF(title);
      stream.writeInt(kind);
      stream.writeLong(amount);
      stream.writeLong(balance);
      stream.writeUTF(note);
      data = out.toByteArray();
      out.close();
      stream.close();

    } catch (Exception e) {
    }
    return data;
  }

  }
