import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// Settings class.
public final class Settings {

    // Settings version.
    public int version;

    // Settings.
    private int    profileId; // Current profile id.
    private String pin;       // PIN.
    private int    backlight; // Backlight.
    private int    timeout;   // Timeout.
    private int    lastSync;  // Last synchronization.
    private int    interval;  // Interval.
    private int    enabled;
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
        backlight = 0;
        timeout   = 10;
        lastSync  = 0;
        interval  = 5;
        enabled   = 1;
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
        // UTF strings. profileId is not stored and stays 0. On short or malformed bytes reading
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
            backlight = in.readInt();
            timeout   = in.readInt();
            lastSync  = in.readInt();
            interval  = in.readInt();
            enabled   = in.readInt();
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
            out.writeInt(backlight);
            out.writeInt(timeout);
            out.writeInt(lastSync);
            out.writeInt(interval);
            out.writeInt(enabled);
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

    public final int getProfileId() {
        return profileId;
    }

    public final String getPin() {
        return pin;
    }

    public final int getBacklight() {
        return backlight;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final int getLastSync() {
        return lastSync;
    }

    public final int getInterval() {
        return interval;
    }

    public final int getEnabled() {
        return enabled;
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
    
    public final void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public final void setPin(String pin) {
        this.pin = pin;
    }

    public final void setBacklight(int backlight) {
        this.backlight = backlight;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final void setLastSync(int lastSync) {
        this.lastSync = lastSync;
    }

    public final void setInterval(int interval) {
        this.interval = interval;
    }

    public final void setEnabled(int enabled) {
        this.enabled = enabled;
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
