/*
 * Handles the registration form. OK accepts the entered text only if it is a positive number equal
 * to controller.state.label; it then stores the text as the user email setting and reports
 * success, while a mismatch reports failure. FileBrowserCanvas compares the same two values before
 * any backup, restore or export.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Checks the entered numeric code against the stored label before saving it.
 */
public final class RegistrationListener implements CommandListener {

    SettingsScreen controller;

    Form form;

    TextField passwordField;

    public RegistrationListener(SettingsScreen controller) {
        this.controller = controller;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(command == StoreHelper.backCommand) {
            this.controller.midlet.display.setCurrent(this.controller.menuList);
        } else {
            if(command == StoreHelper.okCommand) {

                // Empty text or a value of 0 or below ends here, with no form change.
                if( (this.passwordField.getString().length()>0) && (Long.parseLong(this.passwordField.getString())>0))
                {    
                if (this.controller.state.label.equals(this.passwordField.getString()))
                { 
                this.controller.settings.setUserEmail(this.passwordField.getString());
                this.controller.saveSettings();
                // Both outcomes show a status form whose back command, handled here, returns to
                // the menu list.
                this.controller.midlet.display.setCurrent(buildResultForm("",(StoreHelper.strings.get("T21"))));
                } else
                {
                    this.controller.midlet.display.setCurrent(buildResultForm("",(StoreHelper.strings.get("T22"))));
                }
                }
            }
        }
    }

    private Form buildResultForm(String title, String message) {
        // Show the status page with a back button.
        form = new Form(StoreHelper.strings.get("ST"));
        StringItem item = new StringItem(title, message);
        
        form.append(item);
        
        form.addCommand(StoreHelper.backCommand);
        form.setCommandListener(this);
        return form;
    }
}
