import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Two-entry menu. Each target screen is created on first use and then reused, so it keeps its
 * state between visits.
 */
public final class NotesMenu implements CommandListener {
    Money midlet;
    AnniversaryCanvas listScreen = null;
    PasswordBookCanvas reportScreen = null;
    List homeList;

    public NotesMenu(Money settings) {
        this.midlet = settings;
        // Adds further digits to the same label, one before the list is built and one after. Their
        // order fixes the digit positions.
        this.midlet.settings.label = String.valueOf(this.midlet.settings.label) + AppContext.lastDigit(this.midlet.settings.buffer[12] - this.midlet.settings.buffer[11]);
        this.homeList = new List(StoreHelper.strings.get("S20"), 3);
        this.homeList.append(StoreHelper.strings.get("SM31"), null);
        this.homeList.append(StoreHelper.strings.get("SM32"), null);
        this.homeList.setCommandListener(this);
        this.homeList.addCommand(StoreHelper.backCommand);
        this.homeList.addCommand(StoreHelper.okCommand);
        this.midlet.settings.label = String.valueOf(this.midlet.settings.label) + AppContext.lastDigit(this.midlet.settings.buffer[13] * this.midlet.settings.buffer[15]);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == StoreHelper.backCommand) {
            this.midlet.showMainScreen();
            return;
        }
        // As in the settings menu, any non-Back command on this IMPLICIT list opens the selected
        // entry.
        if (displayable == this.homeList) {
            command = StoreHelper.okCommand;
        }
        if (command == StoreHelper.okCommand) {
            switch (this.homeList.getSelectedIndex()) {
                case 0: {
                    this.ensureReportScreen();
                    this.midlet.display.setCurrent(this.reportScreen);
                    break;
                }
                case 1: {
                    this.ensureListScreen();
                    this.midlet.display.setCurrent(this.listScreen);
                }
            }
        }
    }

    public final void ensureListScreen() {
        if (this.listScreen == null) {
            this.listScreen = new AnniversaryCanvas(this, this.midlet.settings);
        }
    }

    public final void ensureReportScreen() {
        if (this.reportScreen == null) {
            this.reportScreen = new PasswordBookCanvas(this, this.midlet.settings);
        }
    }
}
