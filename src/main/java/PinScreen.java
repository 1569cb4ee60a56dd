/*
 * Guards entry to the application with the PIN held in the settings. The constructor decides from
 * getSkipPin whether the screen starts unlocked, then saves the settings with a new version.
 * buildForm must run before commandAction, because it creates the field that OK reads. A matching
 * PIN unlocks and shows the main screen and a wrong one rebuilds the form, while cancel or a third
 * failure destroys the application.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PinScreen implements CommandListener {
   private Money app;
   private SettingsScreen settingsScreen;
   /**
    * Static, so wrong entries count across every PinScreen instance, and nothing in this class
    * sets it back to zero.
    */
   private static int failedAttempts = 0;
   boolean unlocked = false;
   private Command cancelCommand;
   private Command okCommand;
   private Form form;
   private TextField pinField;

   public PinScreen(Money app, SettingsScreen settingsScreen) {
      this.cancelCommand = new Command(StoreHelper.strings.get("SE"), Command.BACK, 2);
      this.okCommand = new Command(StoreHelper.strings.get("SOK"), Command.OK, 3);
      this.app = app;
      this.settingsScreen = settingsScreen;
      // When getSkipPin() returns 1, the screen counts as unlocked without a PIN.
      if(settingsScreen.settings.getSkipPin() == 1) {
         this.unlocked = true;
      } else {
         this.unlocked = false;
      }

      SettingsScreen screen = settingsScreen;
      Settings settings = settingsScreen.settings;
      // Each construction, not each unlock, raises the version by one before saveSettings writes
      // it.
      settings.version += 1;
      screen.saveSettings();
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Cancel skips both checks and falls through to destroyApp below.
      if(command != this.cancelCommand) {
         if(command != this.okCommand) {
            return;
         }

         if(this.pinField.getString().equals(this.settingsScreen.settings.getPin())) {
            this.unlocked = true;
            this.app.showMainScreen();
            return;
         }

         // after three wrong entries the application exits
         if(++failedAttempts < 3) {
            this.app.display.setCurrent(this.buildForm());
            return;
         }
      }

      this.app.destroyApp(true);
   }

   final Form buildForm() {
      this.form = new Form(StoreHelper.strings.get("SL"));
      this.pinField = new TextField(StoreHelper.strings.get("D27"), "", 12, TextField.PASSWORD | TextField.DECIMAL);
      this.form.append(this.pinField);
      // The hint item is appended only while the stored PIN equals this literal.
      if(this.settingsScreen.settings.getPin().equals("123456")) {
         StringItem hint = new StringItem(StoreHelper.strings.get("D28"), StoreHelper.strings.get("T01"));
         this.form.append(hint);
      }

      this.form.addCommand(this.cancelCommand);
      this.form.addCommand(this.okCommand);
      this.form.setCommandListener(this);
      return this.form;
   }
}
