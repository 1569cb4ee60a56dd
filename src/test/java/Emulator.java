import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts Money in MicroEmulator's headless launcher on the large device, with the
 * JSR-75 file system and the file record store under a fresh temporary user.home, and drives it
 * as a user does: keys, taps, the soft-key commands of a form and the text typed into its fields.
 * MicroEmulator reads user.home once per JVM, so each test class runs in a JVM of its own (pom).
 */
final class Emulator {
    static final File HOME;
    static {
        try {
            HOME = Files.createTempDirectory("money").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("user.home", HOME.getPath());
    }

    final Money money;

    private Emulator(Money money) {
        this.money = money;
    }

    /** Starts Money once more, as a user starts it from the phone's menu. */
    static Emulator launch() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "--device", "org/microemu/device/large/device.xml",
            "--impl", "org.microemu.cldc.file.FileSystem", "Money"});
        Emulator emulator = new Emulator((Money) MIDletBridge.getCurrentMIDlet());
        emulator.settle();
        return emulator;
    }

    /** First launch (it writes the machine code and exits), a second one and the default PIN. */
    static Emulator home() throws Exception {
        launch();
        Emulator emulator = launch();
        emulator.type("密码", "123456");
        emulator.command("确定");
        return emulator;
    }

    /** The folder of the JSR-75 root c/ that MicroEmulator serves as file:///c/. */
    static File root() {
        File root = new File(HOME, ".microemulator/filesystem/c");
        root.mkdirs();
        return root;
    }

    Displayable current() {
        return money.display.getCurrent();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(money).getDisplayAccess();
    }

    /** Waits until the event thread has run all that is queued and no worker holds the wait form. */
    void settle() throws InterruptedException {
        for (int round = 0; round < 400; round++) {
            for (int pass = 0; pass < 2; pass++) {
                final CountDownLatch done = new CountDownLatch(1);
                money.display.callSerially(new Runnable() {
                    public void run() {
                        done.countDown();
                    }
                });
                done.await(10, TimeUnit.SECONDS);
            }
            if (current() != StoreHelper.waitForm) {
                return;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the wait form stays");
    }

    void key(int code) throws InterruptedException {
        access().keyPressed(code);
        access().keyReleased(code);
        settle();
    }

    void keys(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    void tap(int x, int y) throws InterruptedException {
        access().pointerPressed(x, y);
        access().pointerReleased(x, y);
        settle();
    }

    /** Chooses the soft-key command with this label on the current screen. */
    void command(String label) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getLabel().equals(label)) {
                access().commandAction(command, screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    private Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on " + form.getTitle());
    }

    /** Types text into the field with this label on the current form. */
    void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    /** Picks entry index of the choice with this label on the current form. */
    void choose(String label, int index) throws InterruptedException {
        ChoiceGroup choice = (ChoiceGroup) item(label);
        choice.setSelectedIndex(index, true);
        choice.notifyStateChanged();
        settle();
    }

    /** The text shown by the string item with this label on the current form. */
    String text(String label) {
        return ((StringItem) item(label)).getText();
    }

    /** The records of a store as their bytes, by record id. */
    static Vector records(String store) throws Exception {
        Vector result = new Vector();
        RecordStore rs = RecordStore.openRecordStore(store, true);
        RecordEnumeration all = rs.enumerateRecords(null, null, false);
        while (all.hasNextElement()) {
            result.addElement(all.nextRecord());
        }
        rs.closeRecordStore();
        return result;
    }
}
