/*
 * Applies the preferences form when OK is pressed. Page size and font size are saved; then the
 * amount input constraints, hide-empty flag and skip-PIN flag are passed to the controller, and
 * the menu list is shown again. Back leaves without applying anything.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Applies the values of the preferences form.
 */
public final class SettingsFormListener implements CommandListener {

    SettingsScreen controller;

    Form form;

    TextField pageSizeField;

    ChoiceGroup fontChoice, amountInputChoice, hideEmptyChoice, skipPinChoice;

    public SettingsFormListener(SettingsScreen controller) {
        this.controller = controller;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == StoreHelper.backCommand) {
            this.controller.midlet.display.setCurrent(this.controller.menuList);
            return;
        }
        if (command != StoreHelper.okCommand) {
            return;
        }

        // A page size that is no integer keeps the form up, with nothing saved.
        int pageSize;
        try {
            pageSize = Integer.parseInt(this.pageSizeField.getString());
        } catch (NumberFormatException e) {
            return;
        }
        // The page size is saved before the font size is read, so a failed parse above leaves both
        // unchanged.
        this.controller.settings.setPageSize(pageSize);
        this.controller.saveSettings();
        this.controller.settings.setFontSize(this.fontChoice.getSelectedIndex());
        this.controller.saveSettings();
        // Amount input choice 0 sets DECIMAL constraints; any other choice sets ANY. The same value
        // also goes to setAmountConstraints.
        if (this.amountInputChoice.getSelectedIndex() == 0) {
            this.controller.state.amountConstraints = TextField.DECIMAL;
            this.controller.setAmountConstraints(TextField.DECIMAL);
        } else {
            this.controller.state.amountConstraints = TextField.ANY;
            this.controller.setAmountConstraints(TextField.ANY);
        }

        // One array serves both checkboxes: each getSelectedFlags call overwrites it, and only the
        // first flag is read.
        boolean[] selections = new boolean[1];
        this.hideEmptyChoice.getSelectedFlags(selections);
        if (selections[0]) {
            // The controller takes these flags as 1 for checked and 0 for unchecked.
            this.controller.setHideEmpty(1);
        } else {
            this.controller.setHideEmpty(0);
        }

        this.skipPinChoice.getSelectedFlags(selections);
        if (selections[0]) {
            this.controller.setSkipPin(1);
        } else {
            this.controller.setSkipPin(0);
        }

        this.controller.midlet.display.setCurrent(this.controller.menuList);
    }
}
