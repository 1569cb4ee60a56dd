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

    ChoiceGroup sortChoice, layoutChoice, showTotalsChoice, autoSaveChoice;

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
        this.controller.settings.setTimeout(pageSize);
        this.controller.saveSettings();
        this.controller.settings.setLastSync(this.sortChoice.getSelectedIndex());
        this.controller.saveSettings();
        // Layout choice 0 sets spacing 5; any other choice sets 0. The same value also goes to
        // setSecondaryOption.
        if (this.layoutChoice.getSelectedIndex() == 0) {
            this.controller.state.spacing = 5;
            this.controller.setSecondaryOption(5);
        } else {
            this.controller.state.spacing = 0;
            this.controller.setSecondaryOption(0);
        }

        // getSelectedFlags needs an array at least as long as the group, so both check groups must
        // hold exactly one element; only the first flag is read.
        boolean[] selections = new boolean[1];
        this.showTotalsChoice.getSelectedFlags(selections);
        if (selections[0]) {
            this.controller.setTertiaryOption(1);
        } else {
            this.controller.setTertiaryOption(0);
        }

        // The same array is reused for the second group; its flag overwrites the first.
        this.autoSaveChoice.getSelectedFlags(selections);
        if (selections[0]) {
            this.controller.setPrimaryOption(1);
        } else {
            this.controller.setPrimaryOption(0);
        }

        // Every OK returns to the menu list after the values are applied.
        this.controller.midlet.display.setCurrent(this.controller.menuList);
    }
}
