/*
 * Shows a two-entry list that opens one of two canvases, building each on first use and reusing it
 * after that. Both canvases get this menu and the shared settings object, and Back on the list
 * returns to the midlet's main screen. The constructor also appends two values from
 * AppContext.lastDigit to settings.label, computed from entries 11, 12, 13 and 15 of
 * settings.buffer.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class NotesMenu implements CommandListener {
    Money midlet;
    /**
     * These two stay null until their entry is first chosen; after that the same canvas is shown
     * each time and keeps its state.
     */
    AnniversaryCanvas anniversaries = null;
    PasswordBookCanvas passwordBook = null;
    List menuList;

    public NotesMenu(Money midlet) {
        this.midlet = midlet;
        this.midlet.settings.label = String.valueOf(this.midlet.settings.label) + AppContext.lastDigit(this.midlet.settings.buffer[12] - this.midlet.settings.buffer[11]);
        this.menuList = new List(StoreHelper.strings.get("S20"), List.IMPLICIT);
        this.menuList.append(StoreHelper.strings.get("SM31"), null);
        this.menuList.append(StoreHelper.strings.get("SM32"), null);
        this.menuList.setCommandListener(this);
        this.menuList.addCommand(StoreHelper.backCommand);
        this.menuList.addCommand(StoreHelper.okCommand);
        this.midlet.settings.label = String.valueOf(this.midlet.settings.label) + AppContext.lastDigit(this.midlet.settings.buffer[13] * this.midlet.settings.buffer[15]);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == StoreHelper.backCommand) {
            this.midlet.showMainScreen();
            return;
        }
        // Choosing an entry in an IMPLICIT list delivers the list's select command, so any
        // non-Back command on the list is handled as OK.
        if (displayable == this.menuList) {
            command = StoreHelper.okCommand;
        }
        if (command == StoreHelper.okCommand) {
            // Index 0 is the first appended entry (SM31) and opens the password book; index 1
            // (SM32) opens the anniversaries.
            switch (this.menuList.getSelectedIndex()) {
                case 0: {
                    this.ensurePasswordBook();
                    this.midlet.display.setCurrent(this.passwordBook);
                    break;
                }
                case 1: {
                    this.ensureAnniversaries();
                    this.midlet.display.setCurrent(this.anniversaries);
                }
            }
        }
    }

    public final void ensureAnniversaries() {
        if (this.anniversaries == null) {
            this.anniversaries = new AnniversaryCanvas(this, this.midlet.settings);
        }
    }

    public final void ensurePasswordBook() {
        if (this.passwordBook == null) {
            this.passwordBook = new PasswordBookCanvas(this, this.midlet.settings);
        }
    }
}
