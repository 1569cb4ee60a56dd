/*
 * Handles commands for a message form: the shared StoreHelper.backCommand returns to the main
 * screen, and any other command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class MessageScreen implements CommandListener {
   private Money app;
   Form form;

   public MessageScreen(Money app) {
      this.app = app;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == StoreHelper.backCommand) {
         this.app.showMainScreen();
      }

   }
}
