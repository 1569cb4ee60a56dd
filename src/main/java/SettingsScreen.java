/*
 * Runs the settings menu, whose six list entries lead to the category canvas in two modes, a PIN
 * form, a preferences form, a file browser and a registration form. The constructor first loads
 * the stored Settings record from store "2000". It then copies font size, page size and amount
 * constraints into the midlet's shared AppContext, and the category canvas initializes from that.
 * The form listeners and the file browser are created once and reused, but each visit builds a
 * fresh Form so its fields show current values. The setters change the Settings object and write
 * it back at once through saveSettings.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsScreen implements CommandListener {
    /**
     * Each helper below stays null until its menu entry is first chosen.
     */
    private PasswordSetupListener pinForm = null;
    private SettingsFormListener preferencesForm = null;
    private RegistrationListener registrationForm = null;
    private FileBrowserCanvas fileBrowser = null;
    /**
     * Stored profile read from record store "2000"; it keeps its own record id so saveSettings can
     * overwrite that record.
     */
    Settings settings;
    AppContext state;
    Money midlet;
    List menuList;
    CategoryCanvas categories;

    public SettingsScreen(Money midlet, AppContext settings2) {
        // loadSettings runs first because it fills this.settings, which the lines below read. It
        // may also write digits into settings2.buffer before the label lines use that buffer.
        this.loadSettings(settings2);
        this.midlet = midlet;
        this.state = settings2;
        this.menuList = new List(StoreHelper.strings.get("S21"), List.IMPLICIT);
        this.menuList.append(StoreHelper.strings.get("SM11"), null);
        this.menuList.append(StoreHelper.strings.get("SM12"), null);
        this.menuList.append(StoreHelper.strings.get("SM13"), null);
        this.menuList.append(StoreHelper.strings.get("SM14"), null);
        this.menuList.append(StoreHelper.strings.get("SM15"), null);
        this.menuList.append(StoreHelper.strings.get("SM16"), null);
        this.menuList.setCommandListener(this);
        this.menuList.addCommand(StoreHelper.backCommand);
        this.menuList.addCommand(StoreHelper.okCommand);
        this.categories = new CategoryCanvas(this, settings2);
        // Copies the stored profile into the shared display state before categories.initialize
        // reads it.
        midlet.settings.setFontSize(this.settings.getFontSize());
        midlet.settings.pageSize = this.settings.getPageSize();
        midlet.settings.amountConstraints = this.settings.getAmountConstraints();
        // the registration label is extended with digits derived from the stored user name
        settings2.label = String.valueOf(settings2.label) + AppContext.lastDigit(settings2.buffer[2] * settings2.buffer[6]);
        // The category canvas keeps its own copy of the page size, which must be set before
        // initialize runs on the last line.
        this.categories.pageSize = this.settings.getPageSize();
        midlet.settings.pageSize = this.settings.getPageSize();
        settings2.label = String.valueOf(settings2.label) + AppContext.lastDigit(settings2.buffer[3] - settings2.buffer[0]);
        this.categories.initialize(midlet.settings);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == StoreHelper.backCommand) {
            this.midlet.showMainScreen();
            return;
        }
        // The list is IMPLICIT, so picking an entry arrives as the list's select command. Any
        // command on the list other than Back is treated as OK.
        if (displayable == this.menuList) {
            command = StoreHelper.okCommand;
        }
        if (command == StoreHelper.okCommand) {
            // Indexes follow the order of the appended entries SM11 to SM16; case 4 is written
            // after case 5, but the switch dispatches by value.
            switch (this.menuList.getSelectedIndex()) {
                case 0: {
                    // Entries 0 and 1 share one CategoryCanvas and differ only in the mode passed
                    // to setMode, which is set before the canvas is shown.
                    this.categories.setMode(1);
                    this.midlet.display.setCurrent(this.categories);
                    break;
                }
                case 1: {
                    this.categories.setMode(2);
                    this.midlet.display.setCurrent(this.categories);
                    break;
                }
                case 2: {
                    if (this.pinForm == null) {
                        this.pinForm = new PasswordSetupListener(this);
                    }
                    PasswordSetupListener listener = this.pinForm;
                    // A new Form and new fields are built on every visit, so no earlier input is
                    // left in them; the listener works with the fields it is handed here.
                    listener.form = new Form(StoreHelper.strings.get("SM13"));
                    // Masked input of at most 12 characters.
                    listener.newPasswordField = new TextField(StoreHelper.strings.get("D38"), "", 12, TextField.PASSWORD | TextField.DECIMAL);
                    listener.form.append(listener.newPasswordField);
                    listener.confirmField = new TextField(StoreHelper.strings.get("D39"), "", 12, TextField.PASSWORD | TextField.DECIMAL);
                    listener.form.append(listener.confirmField);
                    listener.form.addCommand(StoreHelper.backCommand);
                    listener.form.addCommand(StoreHelper.okCommand);
                    listener.form.setCommandListener(listener);
                    this.midlet.display.setCurrent(listener.form);
                    break;
                }
                case 3: {
                    if (this.preferencesForm == null) {
                        this.preferencesForm = new SettingsFormListener(this);
                    }
                    SettingsFormListener listener = this.preferencesForm;
                    listener.form = new Form(StoreHelper.strings.get("SM14"));
                    // The size limit is 2, so at most two characters can be entered.
                    listener.pageSizeField = new TextField(StoreHelper.strings.get("D32"), Integer.toString(listener.controller.settings.getPageSize()), 2, TextField.DECIMAL);
                    listener.form.append(listener.pageSizeField);
                    listener.fontChoice = new ChoiceGroup(StoreHelper.strings.get("D33"), Choice.POPUP);
                    listener.fontChoice.append(StoreHelper.strings.get("D62"), null);
                    listener.fontChoice.append(StoreHelper.strings.get("D63"), null);
                    listener.fontChoice.append(StoreHelper.strings.get("D64"), null);
                    // The index is the stored font size, so it must be 0, 1 or 2, the positions of
                    // the three entries just appended.
                    listener.fontChoice.setSelectedIndex(listener.controller.settings.getFontSize(), true);
                    listener.form.append(listener.fontChoice);
                    listener.amountInputChoice = new ChoiceGroup(StoreHelper.strings.get("D34"), Choice.POPUP);
                    listener.amountInputChoice.append(StoreHelper.strings.get("D65"), null);
                    listener.amountInputChoice.append(StoreHelper.strings.get("D66"), null);
                    // Only DECIMAL constraints select the first entry; every other value
                    // shows the second.
                    if (listener.controller.settings.getAmountConstraints() == TextField.DECIMAL) {
                        listener.amountInputChoice.setSelectedIndex(0, true);
                    } else {
                        listener.amountInputChoice.setSelectedIndex(1, true);
                    }
                    listener.form.append(listener.amountInputChoice);
                    // Each MULTIPLE group holds one entry. It is checked only when the stored flag
                    // is exactly 1, and new boolean[1] gives {false} for every other value.
                    listener.hideEmptyChoice = new ChoiceGroup("", Choice.MULTIPLE);
                    listener.hideEmptyChoice.append(StoreHelper.strings.get("D35"), null);
                    if (listener.controller.settings.getHideEmpty() == 1) {
                        listener.hideEmptyChoice.setSelectedFlags(new boolean[]{true});
                    } else {
                        listener.hideEmptyChoice.setSelectedFlags(new boolean[1]);
                    }
                    listener.form.append(listener.hideEmptyChoice);
                    listener.skipPinChoice = new ChoiceGroup("", Choice.MULTIPLE);
                    listener.skipPinChoice.append(StoreHelper.strings.get("D36"), null);
                    if (listener.controller.settings.getSkipPin() == 1) {
                        listener.skipPinChoice.setSelectedFlags(new boolean[]{true});
                    } else {
                        listener.skipPinChoice.setSelectedFlags(new boolean[1]);
                    }
                    listener.form.append(listener.skipPinChoice);
                    // Shows the free heap in bytes, as the runtime reports it at the moment the
                    // form is built.
                    StringItem stringItem = new StringItem(StoreHelper.strings.get("D37"), Long.toString(Runtime.getRuntime().freeMemory()));
                    listener.form.append(stringItem);
                    listener.form.addCommand(StoreHelper.backCommand);
                    listener.form.addCommand(StoreHelper.okCommand);
                    listener.form.setCommandListener(listener);
                    this.midlet.display.setCurrent(listener.form);
                    break;
                }
                case 5: {
                    if (this.registrationForm == null) {
                        this.registrationForm = new RegistrationListener(this);
                    }
                    Display display = this.midlet.display;
                    RegistrationListener listener = this.registrationForm;
                    listener.form = new Form(StoreHelper.strings.get("SREG"));
                    // When the label built in the constructor equals the stored user email, the
                    // form shows only the T20 text and Back. Otherwise it offers the two
                    // 16-character fields and OK.
                    if (listener.controller.state.label.equals(listener.controller.settings.getUserEmail())) {
                        StringItem stringItem = new StringItem("", StoreHelper.strings.get("T20"));
                        listener.form.append(stringItem);
                        listener.form.addCommand(StoreHelper.backCommand);
                    } else {
                        // Prefilled with the stored user name; constraint 0 is TextField.ANY.
                        TextField textField = new TextField(StoreHelper.strings.get("D79"), listener.controller.settings.getUserName(), 16, 0);
                        listener.form.append(textField);
                        listener.passwordField = new TextField(StoreHelper.strings.get("D80"), "", 16, 0);
                        listener.form.append(listener.passwordField);
                        StringItem stringItem = new StringItem(StoreHelper.strings.get("D28"), StoreHelper.strings.get("T23"));
                        listener.form.append(stringItem);
                        StringItem stringItem2 = new StringItem(StoreHelper.strings.get("D81"), StoreHelper.strings.get("T24"));
                        listener.form.append(stringItem2);
                        listener.form.addCommand(StoreHelper.backCommand);
                        listener.form.addCommand(StoreHelper.okCommand);
                    }
                    listener.form.setCommandListener(listener);
                    display.setCurrent(listener.form);
                    break;
                }
                case 4: {
                    if (this.fileBrowser == null) {
                        this.fileBrowser = new FileBrowserCanvas(this, this.state);
                    }
                    // The browser is reset to the empty path at depth 0 on every visit, so it
                    // starts from the top each time.
                    this.fileBrowser.currentPath = "";
                    this.fileBrowser.depth = 0;
                    // When loadEntries returns false, the browser is not shown and the menu list
                    // is made current again.
                    if (this.fileBrowser.loadEntries()) {
                        this.fileBrowser.redrawPage();
                        this.midlet.display.setCurrent(this.fileBrowser);
                        break;
                    }
                    this.midlet.display.setCurrent(this.menuList);
                }
            }
        }
    }

    /**
     * The parameter is the AppContext whose buffer receives the digits, not the Settings field of
     * the same name.
     */
    private void loadSettings(AppContext settings) {
        try {
            int n = 0;
            // Opens the store and creates it when absent. When it holds several records, each one
            // read replaces this.settings, so the last one enumerated wins.
            RecordStore recordStore = RecordStore.openRecordStore("2000", true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, true);
            while (recordEnumeration.hasNextElement()) {
                int n2 = recordEnumeration.nextRecordId();
                byte[] byArray = recordStore.getRecord(n2);
                this.settings = new Settings(byArray);
                this.settings.setRecordId(n2);
                ++n;
            }
            // An empty store gets a default Settings record, and the id returned by addRecord is
            // kept for later saves.
            if (n == 0) {
                this.settings = new Settings();
                int n3 = recordStore.addRecord(this.settings.toBytes(), 0, this.settings.toBytes().length);
                this.settings.setRecordId(n3);
            }
        } catch (Exception exception) {
        }
        // A user name of 16 or more characters is read one character at a time as a decimal digit
        // into buffer[0] to buffer[15]. For "1234567890123456", buffer[0] is 1 and buffer[15] is
        // 6. Shorter names leave the buffer as it was.
        if (this.settings.getUserName().length() > 15) {
            int n = 0;
            while (n < 16) {
                settings.buffer[n] = Integer.parseInt(this.settings.getUserName().substring(n, n + 1));
                ++n;
            }
        }
    }

    /**
     * Each setter changes the stored profile and writes it back at once, so callers have no
     * separate save step.
     */
    public final void setSkipPin(int n) {
        this.settings.setSkipPin(n);
        this.saveSettings();
    }

    public final void setAmountConstraints(int n) {
        this.settings.setAmountConstraints(n);
        this.saveSettings();
    }

    public final void setHideEmpty(int n) {
        this.settings.setHideEmpty(n);
        this.saveSettings();
    }

    /**
     * Overwrites the record whose id loadSettings kept.
     */
    public final void saveSettings() {
        StoreHelper.setRecord("2000", this.settings.getRecordId(), this.settings.toBytes());
    }
}
