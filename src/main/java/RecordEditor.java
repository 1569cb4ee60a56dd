/*
 * Turns the filled-in entry form into a saved transaction and keeps its linked pickers consistent.
 * itemStateChanged refills the group and subgroup lists from categories whenever the type or group
 * selection moves, and ends each subgroup list with a D22 entry. On save, commandAction checks the
 * date and amount and builds a Transaction from the selections. It then changes the chosen
 * account's balance and entry count, saves the account, and appends the encoded transaction to the
 * record store. Selections map by position onto categories.records and onto a filtered account
 * list, so those lists must match what the pickers show.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RecordEditor implements CommandListener, ItemStateListener {
   private Money app;
   AccountCanvas accounts;
   CategoryCanvas categories;
   /**
    * Name of the record store that saved transactions are appended to.
    */
   private String storeName = "0001";
   /**
    * Returns from the error form to the entry form, unlike the shared StoreHelper.backCommand,
    * which leaves the editor.
    */
   private Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 2);
   Form form;
   ChoiceGroup typeChoice;
   TextField dateField;
   ChoiceGroup groupChoice;
   ChoiceGroup subgroupChoice;
   TextField amountField;
   ChoiceGroup accountChoice;
   TextField memoField;
   /**
    * Positions at the last refill, so itemStateChanged rebuilds lists only when a choice really
    * moves.
    */
   int lastTypeIndex = 0;
   int lastGroupIndex = 0;

   public RecordEditor(Money app, AccountCanvas accounts, CategoryCanvas categories) {
      this.app = app;
      this.accounts = accounts;
      this.categories = categories;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == StoreHelper.backCommand) {
         this.app.showMainScreen();
      } else if(command == this.backCommand) {
         this.app.display.setCurrent(this.form);
      } else if(displayable == this.form) {
         Transaction transaction = new Transaction();
         // An empty amount shows an error form and saves nothing, and so does a date or an amount
         // that is no number.
         boolean numbers = true;
         try {
            Integer.parseInt(this.dateField.getString());
            StoreHelper.parseCents(this.amountField.getString());
         } catch(NumberFormatException e) {
            numbers = false;
         }
         if(numbers && this.amountField.getString().length() > 0) {
            transaction.type = this.typeChoice.getSelectedIndex();
            transaction.date = Integer.valueOf(this.dateField.getString()).intValue();
            // The category mode is the type position plus one, and it must be set before records
            // is read so that group positions line up with groupChoice.
            this.categories.setMode(this.typeChoice.getSelectedIndex() + 1);
            Vector subgroups = ((Category)this.categories.records.elementAt(this.groupChoice.getSelectedIndex())).entries;
            transaction.groupId = ((Category)this.categories.records.elementAt(this.groupChoice.getSelectedIndex())).groupId;
            // the last subgroup entry means "no subgroup"
            if(subgroups.size() != 0 && this.subgroupChoice.getSelectedIndex() != subgroups.size()) {
               transaction.subgroupId = ((Category)subgroups.elementAt(this.subgroupChoice.getSelectedIndex())).subgroupId;
            } else {
               // Example: three subgroups give a four-entry list, and picking position 3 equals
               // size and lands here, as does an empty subgroup list.
               transaction.subgroupId = 0;
            }

            transaction.amount = StoreHelper.parseCents(this.amountField.getString());
            Vector cashAccounts = new Vector();

            // accountChoice positions index this list of entries of type 0, 1 or 2, not
            // accounts.entries itself.
            for(int index = 0; index < this.accounts.entries.size(); ++index) {
               int type;
               if((type = ((Account)this.accounts.entries.elementAt(index)).type) == 0 || type == 1 || type == 2) {
                  cashAccounts.addElement(this.accounts.entries.elementAt(index));
               }
            }

            transaction.accountId = ((Account)cashAccounts.elementAt(this.accountChoice.getSelectedIndex())).accountId;
            transaction.note = this.memoField.getString();
            Account account = (Account)cashAccounts.elementAt(this.accountChoice.getSelectedIndex());
            // Type 0 takes the amount off the balance and any other type adds it, so a balance of
            // 10000 with an amount of 2550 becomes 7450 for type 0 and 12550 otherwise.
            if(transaction.type == 0) {
               account.balance -= transaction.amount;
            } else {
               account.balance += transaction.amount;
            }

            ++account.entryCount;
            // The account change is written and the view refreshed before the transaction record
            // is stored.
            this.accounts.saveEntry(account);
            this.accounts.refreshView();
            // addRecord's result is kept as recordId, which toBytes does not write.
            transaction.recordId = StoreHelper.addRecord(this.storeName, transaction.toBytes());
            this.app.showMainScreen();
         } else {
            Form errorForm = new Form(StoreHelper.strings.get("SERR"));
            errorForm.append(new StringItem("", StoreHelper.strings.get("T03")));
            errorForm.addCommand(this.backCommand);
            errorForm.setCommandListener(this);
            this.app.display.setCurrent(errorForm);
         }
      }

   }

   public final void itemStateChanged(Item item) {
      String label = item.getLabel();
      // Items are told apart only by label, so the type and group pickers must carry the D14 and
      // D03 labels.
      if(label.equals(StoreHelper.strings.get("D14"))) {
         if(this.lastTypeIndex != this.typeChoice.getSelectedIndex()) {
            this.categories.setMode(this.typeChoice.getSelectedIndex() + 1);
            this.groupChoice.deleteAll();

            for(int index = 0; index < this.categories.records.size(); ++index) {
               Category group = (Category)this.categories.records.elementAt(index);
               this.groupChoice.append(group.title, null);
            }

            // After a type change the first group's subgroups are listed, which needs the new mode
            // to have at least one group, since elementAt(0) throws on an empty vector.
            Vector subgroups = ((Category)this.categories.records.elementAt(0)).entries;
            this.subgroupChoice.deleteAll();
            int index;

            for(index = 0; index < subgroups.size(); ++index) {
               Category subgroup = (Category)subgroups.elementAt(index);
               this.subgroupChoice.append(subgroup.title, null);
            }

            // This trailing D22 entry is the position commandAction reads as no subgroup.
            this.subgroupChoice.append(StoreHelper.strings.get("D22"), null);
            this.lastTypeIndex = this.typeChoice.getSelectedIndex();
            this.lastGroupIndex = 0;
            return;
         }
      } else if(label.equals(StoreHelper.strings.get("D03"))) {
         if(this.lastGroupIndex != this.groupChoice.getSelectedIndex()) {
            // The mode is set again before records is read so that the group position refers to
            // the current type's list.
            this.categories.setMode(this.typeChoice.getSelectedIndex() + 1);
            Vector subgroups = ((Category)this.categories.records.elementAt(this.groupChoice.getSelectedIndex())).entries;
            this.subgroupChoice.deleteAll();

            for(int index = 0; index < subgroups.size(); ++index) {
               Category subgroup = (Category)subgroups.elementAt(index);
               this.subgroupChoice.append(subgroup.title, null);
            }

            this.subgroupChoice.append(StoreHelper.strings.get("D22"), null);
            this.lastGroupIndex = this.groupChoice.getSelectedIndex();
         }
      }

   }
}
