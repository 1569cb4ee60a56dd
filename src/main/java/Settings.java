import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.TextField;

// Settings class.
public final class Settings {

    // Settings version.
    public int version;

    // Settings.
    private int    recordId;          // Record id in store "2000".
    private String pin;               // PIN.
    private int    skipPin;           // 1: no PIN at start.
    private int    pageSize;          // Rows per page.
    private int    fontSize;          // Font size choice, 0 to 2.
    private int    amountConstraints; // TextField constraints of amount fields.
    private int    hideEmpty;         // 1: empty statistics rows are hidden.
    private String userName;  // User name.
    private String userEmail; // User e-mail.
    private String lastAmount; // Last amount.
    /**
     * The reserved strings are only written and read to keep the byte layout; nothing else reads
     * or sets them.
     */
    private String reserved1; // Reserved parameter 1.
    private String reserved2; // Reserved parameter 2.
    private String reserved3; // Reserved parameter 3.

    // Constructor.
    public Settings() {

        // Current settings version.
        version   = 0;

        // Default settings.
        pin       = "123456";
        skipPin   = 0;
        pageSize  = 10;
        fontSize  = 0;
        amountConstraints = TextField.DECIMAL;
        hideEmpty = 1;
        userName  = "";
        userEmail = "";
        lastAmount = "0";
        reserved1 = "";
        reserved2 = "";
        reserved3 = "";
    }

    // Restore from bytes.
    public Settings(byte[] bytes) {
        // The read order must match toBytes exactly: int version, UTF pin, five ints, then five
        // UTF strings. recordId is not stored and stays 0. On short or malformed bytes reading
        // stops at the failing field, and the rest keep Java defaults (0 or null), not the
        // defaults of the no-argument constructor.
        ByteArrayInputStream input;
        DataInputStream      in;

        // Prepare the streams.
        input = new ByteArrayInputStream(bytes);
        in    = new DataInputStream(input);

        // Catching exceptions, which are possible to occur.
        try {
            // Read settings version.
            version = in.readInt();

            // Read the settings.
            pin       = in.readUTF();
            skipPin   = in.readInt();
            pageSize  = in.readInt();
            fontSize  = in.readInt();
            amountConstraints = in.readInt();
            hideEmpty = in.readInt();
            userName  = in.readUTF();
            userEmail = in.readUTF();
            lastAmount = in.readUTF();
            reserved1 = in.readUTF();
            reserved2 = in.readUTF();
            reserved3 = in.readUTF();

            // Close the streams.
            input.close();
            in.close();
        } catch(Exception e) {}
    }

    // Convert to bytes.
    public final byte[] toBytes() {
        ByteArrayOutputStream output;
        DataOutputStream      out;
        // Stays null if any write throws. writeUTF throws on a null string or an encoding longer
        // than 65535 bytes, so a Settings restored from short bytes yields null here.
        byte[]                bytes = null;

        // Catching exceptions, which are possible to occur.
        try {
            // Prepare the streams.
            output = new ByteArrayOutputStream();
            out    = new DataOutputStream(output);

            // Write settings version.
            out.writeInt(version);

            // Write the settings.
            out.writeUTF(pin);
            out.writeInt(skipPin);
            out.writeInt(pageSize);
            out.writeInt(fontSize);
            out.writeInt(amountConstraints);
            out.writeInt(hideEmpty);
            out.writeUTF(userName);
            out.writeUTF(userEmail);
            out.writeUTF(lastAmount);
            out.writeUTF(reserved1);
            out.writeUTF(reserved2);
            out.writeUTF(reserved3);

            // Convert the settings to bytes.
            bytes = output.toByteArray();

            // Close the streams.
            output.close();
            out.close();
        } catch(Exception e) {}

        return bytes;
    }

    public final int getRecordId() {
        return recordId;
    }

    public final String getPin() {
        return pin;
    }

    public final int getSkipPin() {
        return skipPin;
    }

    public final int getPageSize() {
        return pageSize;
    }

    public final int getFontSize() {
        return fontSize;
    }

    public final int getAmountConstraints() {
        return amountConstraints;
    }

    public final int getHideEmpty() {
        return hideEmpty;
    }

    public final String getUserName() {
        return userName;
    }

    public final String getUserEmail() {
        return userEmail;
    }

    public final String getLastAmount() {
        return lastAmount;
    }
    
    public final void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public final void setPin(String pin) {
        this.pin = pin;
    }

    public final void setSkipPin(int skipPin) {
        this.skipPin = skipPin;
    }

    public final void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public final void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public final void setAmountConstraints(int amountConstraints) {
        this.amountConstraints = amountConstraints;
    }

    public final void setHideEmpty(int hideEmpty) {
        this.hideEmpty = hideEmpty;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public final void setLastAmount(String lastAmount) {
        this.lastAmount = lastAmount;
    }
}
