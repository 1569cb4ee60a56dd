/*
 * Handles the new-PIN form: OK stores the PIN only when both fields match, then shows a status
 * form. That form's back command, handled by this same listener, returns to the settings menu
 * list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PasswordSetupListener implements CommandListener {

    private SettingsScreen controller;

    Form form;

    private Form resultForm;

    /**
     * Both text fields are read on OK, so they must be assigned before the form can send that
     * command.
     */
    TextField newPasswordField;

    TextField confirmField;

    public PasswordSetupListener(SettingsScreen controller) {
        this.controller = controller;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(command == StoreHelper.backCommand) {
            this.controller.midlet.display.setCurrent(this.controller.menuList);
        } else {
            if(command == StoreHelper.okCommand) {
                // The two entries must be equal; two empty fields also match and store an empty
                // PIN.
                if(this.newPasswordField.getString().equals(this.confirmField.getString())) {
                    this.controller.settings.setPin(this.newPasswordField.getString());
                    this.controller.saveSettings();
                    this.controller.midlet.display
                            .setCurrent(buildResultForm(StoreHelper.strings.get("T13")));
                } else {
                    this.controller.midlet.display
                            .setCurrent(buildResultForm(StoreHelper.strings.get("T14")));
                }
            }
        }
    }

    private Form buildResultForm(String message) {
        // Status form with a back command.
        this.resultForm = new Form(StoreHelper.strings.get("ST"));
        StringItem item = new StringItem("", message);
        this.resultForm.append(item);
        this.resultForm.addCommand(StoreHelper.backCommand);
        this.resultForm.setCommandListener(this);
        return this.resultForm;
    }
}
