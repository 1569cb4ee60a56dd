/*
 * Holds one lot and converts it to and from a byte array. toBytes writes accountId, title, date,
 * price, quantity and note in the same order the byte-array constructor reads them back, so id is
 * not part of the byte form.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Lot {
  int id;
  int accountId; 

  String title;

  int date; 

  long price;


  long quantity;

  String note;

  public Lot() {
    accountId = 0;
    title = "";
    date = 0;
    price = 0;
    quantity = 0;
    note = "";
  }

  /**
   * If reading stops early, the fields not yet read keep Java defaults (0 or null), because the
   * empty constructor does not run here.
   */
  public Lot(byte[] data) {
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    DataInputStream stream = new DataInputStream(in);

    try {
      accountId = stream.readInt();
      title = stream.readUTF();
      date = stream.readInt();
      price = stream.readLong();
      quantity = stream.readLong();
      note = stream.readUTF();
      in.close();
      stream.close();

    } catch (Exception e) {
    }
  }

  public final byte[] toBytes() {
    byte[] data = null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(out);
      stream.writeInt(accountId);
      stream.writeUTF(title);
      stream.writeInt(date);
      stream.writeLong(price);
      stream.writeLong(quantity);
      stream.writeUTF(note);
      data = out.toByteArray();
      out.close();
      stream.close();

    } catch (Exception e) {
    }
    // Stays null if any write throws.
    return data;
  }

  }
