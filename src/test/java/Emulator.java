import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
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
        // main starts the MIDlet and runs startApp; a first launch can end in its first paint
        // before main returns, and then MicroEmulator's launcher is current instead.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator emulator = new Emulator(midlet instanceof Money ? (Money) midlet : null);
        emulator.settle();
        return emulator;
    }

    /**
     * On empty storage: the first launch (it writes the machine code and exits), a second one and
     * the default PIN.
     */
    static Emulator home() throws Exception {
        delete(new File(HOME, ".microemulator/suite-null"));
        launch();
        Emulator emulator = launch();
        emulator.type("密码", "123456");
        emulator.command("确定");
        return emulator;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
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

    /** Whether the MIDlet has ended (destroyApp and notifyDestroyed). */
    boolean ended() {
        return money == null || MIDletBridge.getMIDletContext(money) == null;
    }

    /** The display of the running MIDlet, or null once it has ended. */
    private DisplayAccess access() {
        MIDletContext context = ended() ? null : MIDletBridge.getMIDletContext(money);
        return context == null ? null : context.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Waits until the event thread has run all that is queued, the screen has been painted as the
     * device shows it, and no worker holds the wait form.
     */
    void settle() throws InterruptedException {
        for (int round = 0; round < 400; round++) {
            for (int pass = 0; pass < 2; pass++) {
                DisplayAccess access = access();
                if (access == null) {
                    return;
                }
                access.serviceRepaints();
                final CountDownLatch done = new CountDownLatch(1);
                money.display.callSerially(new Runnable() {
                    public void run() {
                        done.countDown();
                    }
                });
                for (int wait = 0; !done.await(50, TimeUnit.MILLISECONDS); wait++) {
                    if (ended()) {
                        return;
                    }
                    if (wait == 200) {
                        throw new IllegalStateException("the event thread stopped");
                    }
                }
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

    /** Opens the popup menu (left soft key), moves down that many times and chooses the item. */
    void menu(int downs) throws InterruptedException {
        key(-6);
        for (int i = 0; i < downs; i++) {
            key(-2);
        }
        key(-5);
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

    /** Selects entry index of the current list and chooses OK, as a user picks a menu entry. */
    void select(int index) throws Exception {
        ((List) current()).setSelectedIndex(index, true);
        command("确定");
    }

    /**
     * Chooses a command that one of the program's forms carries, held in a field of the listener
     * that handles it, as the form's soft key does.
     */
    void send(final CommandListener listener, String field) throws Exception {
        final Command command = (Command) get(listener, field);
        final Displayable screen = current();
        money.display.callSerially(new Runnable() {
            public void run() {
                listener.commandAction(command, screen);
            }
        });
        settle();
    }

    /** The account with this title as the accounts screen holds it, or null. */
    Account account(String title) {
        for (int i = 0; i < money.mainScreen.accounts.entries.size(); i++) {
            Account entry = (Account) money.mainScreen.accounts.entries.elementAt(i);
            if (entry.title.equals(title)) {
                return entry;
            }
        }
        return null;
    }

    /** The text of the first item on the current form, where message forms put their message. */
    String message() {
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    /** The nth item (from 0) with this label on the current form. */
    private Item item(String label, int nth) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel()) && nth-- == 0) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on " + form.getTitle());
    }

    private Item item(String label) {
        return item(label, 0);
    }

    /** Types text into the field with this label on the current form. */
    void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    /** The text in the field with this label on the current form. */
    String field(String label) {
        return ((TextField) item(label)).getString();
    }

    /** Types text into the second field with this label (forms reuse 从 and 到). */
    void typeSecond(String label, String text) {
        ((TextField) item(label, 1)).setString(text);
    }

    /** Ticks the check box that shows this text on the current form. */
    void tick(String text) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ChoiceGroup choice = (ChoiceGroup) form.get(i);
                for (int j = 0; j < choice.size(); j++) {
                    if (choice.getString(j).equals(text)) {
                        choice.setSelectedIndex(j, true);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no check box " + text + " on " + form.getTitle());
    }

    ChoiceGroup choice(String label) {
        return (ChoiceGroup) item(label);
    }

    /** Picks entry index of the choice with this label on the current form. */
    void choose(String label, int index) throws InterruptedException {
        ChoiceGroup choice = (ChoiceGroup) item(label);
        choice.setSelectedIndex(index, true);
        choice.notifyStateChanged();
        settle();
    }

    /** The text the current list canvas shows in a cell of its table, row counted on the page. */
    String cell(int row, int column) throws Exception {
        RecordTable table = null;
        java.lang.reflect.Field[] fields = current().getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getType() == ScreenView.class) {
                fields[i].setAccessible(true);
                table = ((ScreenView) fields[i].get(current())).table;
            }
        }
        java.lang.reflect.Field titles = RecordTable.class.getDeclaredField("columnTitles");
        java.lang.reflect.Field cells = RecordTable.class.getDeclaredField("cells");
        titles.setAccessible(true);
        cells.setAccessible(true);
        int columns = ((String[]) titles.get(table)).length;
        return ((String[]) cells.get(table))[row * columns + column];
    }

    /** A field of one of the program's objects that no accessor shows, such as a computed total. */
    static Object get(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** How many pixels of the current screen, painted as the device paints it, have this colour. */
    int pixels(int rgb) throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(
            current().getWidth(), current().getHeight());
        access().paint(image.getGraphics());
        int[] data = new int[image.getWidth() * image.getHeight()];
        image.getRGB(data, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFFFFFF) == rgb) {
                count++;
            }
        }
        return count;
    }

    /** The records of a store as their bytes, in the order of their record ids. */
    static Vector records(String store) throws Exception {
        Vector result = new Vector();
        RecordStore rs = RecordStore.openRecordStore(store, true);
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
                result.addElement(rs.getRecord(id));
            } catch (InvalidRecordIDException deleted) {
                // a deleted record
            }
        }
        rs.closeRecordStore();
        return result;
    }
}
