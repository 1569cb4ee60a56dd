/*
 * Collects report filters from a form and applies them to the ledger it owns. buildForm must run
 * first, because it creates every item that run and itemStateChanged read. While the form is
 * edited, itemStateChanged keeps the group and subgroup pickers in step with the type picker. OK
 * swaps in the wait form and starts a thread whose run clears the ledger filters, sets each chosen
 * filter, loads matching records and shows the ledger. Every picker starts with a D50 entry at
 * position 0, which run reads as no filter, so picker positions are one ahead of the list
 * positions they stand for.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Filter form for the transaction report. OK applies the chosen filters to ledger on a worker
 * thread while StoreHelper.waitForm is shown, then displays the ledger.
 */
public final class TransactionSearch implements Runnable, CommandListener, ItemStateListener {
   private Money app;
   private AccountCanvas accounts;
   private CategoryCanvas categories;
   /**
    * Leaves for the main screen, and every other command on the form starts a search.
    */
   private Command backCommand;
   private Command okCommand;
   private Form form;
   private ChoiceGroup typeChoice;
   private ChoiceGroup dateRangeToggle;
   private TextField startDate;
   private TextField endDate;
   private ChoiceGroup groupChoice;
   private ChoiceGroup subgroupChoice;
   private ChoiceGroup amountRangeToggle;
   private TextField minAmount;
   private TextField maxAmount;
   private ChoiceGroup accountChoice;
   private TextField searchText;
   /**
    * Picker positions at the last refill, so lists rebuild only on a real change, and buildForm
    * resets both to 0 to match its fresh lists.
    */
   private int lastTypeIndex;
   private int lastGroupIndex;
   /**
    * Created once per search object, so its filters persist between searches until run clears
    * them.
    */
   LedgerCanvas ledger;

   public TransactionSearch(Money app, AccountCanvas accounts, CategoryCanvas categories, AppContext settings) {
      this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 2);
      this.okCommand = new Command("\u786e\u5b9a", Command.OK, 3);
      this.lastTypeIndex = 0;
      this.lastGroupIndex = 0;
      this.app = app;
      this.accounts = accounts;
      this.categories = categories;
      this.ledger = new LedgerCanvas(app, accounts, categories, settings);
   }

   public final void run() {
      // Clearing first drops any filter from an earlier search that this run does not set.
      this.ledger.resetFilters();
      // The type position goes to the ledger unchanged, with D50 at 0 included.
      this.ledger.setType(this.typeChoice.getSelectedIndex());
      boolean[] dateFlags = new boolean[1];
      this.dateRangeToggle.getSelectedFlags(dateFlags);
      // A ticked date or amount that is no number brings the form back instead of a report.
      try {
         // Dates are whole yyyymmdd numbers as buildForm fills them in, and an empty or
         // non-numeric field throws here.
         if(dateFlags[0]) {
            this.ledger.setDateRange(true, Integer.valueOf(this.startDate.getString()).intValue(), Integer.valueOf(this.endDate.getString()).intValue());
         }

         boolean[] amountFlags = new boolean[1];
         this.amountRangeToggle.getSelectedFlags(amountFlags);
         if(amountFlags[0]) {
            this.ledger.setAmountRange(true, StoreHelper.parseCents(this.minAmount.getString()), StoreHelper.parseCents(this.maxAmount.getString()));
         }
      } catch(NumberFormatException e) {
         // Filters set before the throw stay on the ledger, but the next run starts by clearing
         // them.
         this.app.display.setCurrent(this.form);
         return;
      }

      int index;
      // Entry 0 is the D50 entry, so list position p refers to the p-th entry of type 0 or
      // above, the entries buildForm offers.
      if(this.accountChoice.getSelectedIndex() > 0) {
         int position = 0;
         for(index = 0; index < this.accounts.entries.size(); ++index) {
            Account account = (Account)this.accounts.entries.elementAt(index);
            // position grows only for entries of type 0 or above, because && skips the increment
            // otherwise. With types -1, 0 and 2 and picker position 2, the first entry is skipped,
            // the second counts as 1, and the third counts as 2 and is chosen.
            if(account.type >= 0 && ++position == this.accountChoice.getSelectedIndex()) {
               this.ledger.setAccountFilter(account.accountId);
               break;
            }
         }
      }

      this.ledger.setKeyword(this.searchText.getString());
      // Group and subgroup filters apply only when a type is chosen, since only then do the
      // pickers list groups.
      if(this.typeChoice.getSelectedIndex() > 0) {
         // Unlike the entry editor, the type position goes to setMode directly, because the D50
         // entry already shifts positions by one.
         this.categories.setMode(this.typeChoice.getSelectedIndex());
         if(this.groupChoice.getSelectedIndex() > 0) {
            for(index = 0; index < this.categories.records.size(); ++index) {
               Category group = (Category)this.categories.records.elementAt(index);
               // Picks the group one below its picker position, so position 3 selects records
               // element 2.
               if(index == this.groupChoice.getSelectedIndex() - 1) {
                  this.ledger.setCategoryFilter(group.groupId);
                  break;
               }
            }
         }

         Vector subgroups;
         // With no group chosen, any subgroup position is ignored, since the subgroup picker then
         // holds only D50.
         if(this.groupChoice.getSelectedIndex() > 0) {
            subgroups = ((Category)this.categories.records.elementAt(this.groupChoice.getSelectedIndex() - 1)).entries;

            for(index = 0; index < subgroups.size(); ++index) {
               Category subgroup = (Category)subgroups.elementAt(index);
               // Subgroup picker position 0 matches no index here, so no subcategory filter is
               // set.
               if(index == this.subgroupChoice.getSelectedIndex() - 1) {
                  this.ledger.setSubcategoryFilter(subgroup.subgroupId);
                  break;
               }
            }
         }
      }

      // Records load on this worker thread, and the ledger is shown only once they are in.
      this.ledger.loadRecords(true);
      this.app.display.setCurrent(this.ledger);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.backCommand) {
         this.app.showMainScreen();
      } else if(displayable == this.form) {
         // The wait form is shown before the thread starts, so it stays up for the whole load.
         this.app.display.setCurrent(StoreHelper.waitForm);
         (new Thread(this)).start();
      }

   }

   public final void itemStateChanged(Item item) {
      String label = item.getLabel();
      int selectedIndex;
      if(label.equals(StoreHelper.strings.get("D14"))) {
         selectedIndex = this.typeChoice.getSelectedIndex();
         // Going back to D50 cuts both pickers down to their D50 entry alone, since no type means
         // no groups to list.
         if(selectedIndex == 0 && this.lastTypeIndex != selectedIndex) {
            this.groupChoice.deleteAll();
            this.groupChoice.append(StoreHelper.strings.get("D50"), null);
            this.subgroupChoice.deleteAll();
            this.subgroupChoice.append(StoreHelper.strings.get("D50"), null);
            this.lastTypeIndex = selectedIndex;
            this.lastGroupIndex = 0;
            return;
         }

         if(this.lastTypeIndex != selectedIndex) {
            // Type positions 1 and 2 are passed as the category mode, and the subgroup list is cut
            // back to D50 because no group is chosen yet.
            this.categories.setMode(selectedIndex);
            this.groupChoice.deleteAll();
            this.groupChoice.append(StoreHelper.strings.get("D50"), null);

            for(int index = 0; index < this.categories.records.size(); ++index) {
               Category group = (Category)this.categories.records.elementAt(index);
               this.groupChoice.append(group.title, null);
            }

            this.subgroupChoice.deleteAll();
            this.subgroupChoice.append(StoreHelper.strings.get("D50"), null);
            this.lastTypeIndex = selectedIndex;
            this.lastGroupIndex = 0;
            return;
         }
      } else if(label.equals(StoreHelper.strings.get("D03"))) {
         selectedIndex = this.groupChoice.getSelectedIndex();
         if(this.lastGroupIndex != selectedIndex) {
            // A real group sits one below its picker position, hence selectedIndex - 1.
            if(selectedIndex > 0) {
               this.categories.setMode(this.typeChoice.getSelectedIndex());
               Vector subgroups = ((Category)this.categories.records.elementAt(selectedIndex - 1)).entries;
               this.subgroupChoice.deleteAll();
               this.subgroupChoice.append(StoreHelper.strings.get("D50"), null);

               for(int index = 0; index < subgroups.size(); ++index) {
                  Category subgroup = (Category)subgroups.elementAt(index);
                  this.subgroupChoice.append(subgroup.title, null);
               }
            } else {
               this.subgroupChoice.deleteAll();
               this.subgroupChoice.append(StoreHelper.strings.get("D50"), null);
            }

            this.lastGroupIndex = selectedIndex;
            return;
         }
      }

   }

   final Form buildForm() {
      this.form = new Form(StoreHelper.strings.get("S02"));
      this.lastTypeIndex = 0;
      this.typeChoice = new ChoiceGroup(StoreHelper.strings.get("D14"), Choice.POPUP);
      this.typeChoice.append(StoreHelper.strings.get("D50"), null);
      this.typeChoice.append(StoreHelper.strings.get("D15"), null);
      this.typeChoice.append(StoreHelper.strings.get("D16"), null);
      this.form.append(this.typeChoice);
      Calendar calendar = Calendar.getInstance();
      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH);
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      // dates as yyyymmdd: first day of the current month and today
      int firstOfMonth = year * 10000 + (month + 1) * 100 + 1;
      // Calendar months count from 0, so month field 2 adds 300 and the first of that month ends
      // in 0301, and on day 7 today ends in 0307.
      int today = year * 10000 + (month + 1) * 100 + day;
      this.dateRangeToggle = new ChoiceGroup("", Choice.MULTIPLE);
      this.dateRangeToggle.append(StoreHelper.strings.get("F05"), null);
      this.form.append(this.dateRangeToggle);
      // Eight characters fit yyyymmdd.
      this.startDate = new TextField(StoreHelper.strings.get("D07"), Integer.toString(firstOfMonth), 8, TextField.DECIMAL);
      this.form.append(this.startDate);
      this.endDate = new TextField(StoreHelper.strings.get("D08"), Integer.toString(today), 8, TextField.DECIMAL);
      this.form.append(this.endDate);
      this.lastGroupIndex = 0;
      this.groupChoice = new ChoiceGroup(StoreHelper.strings.get("D03"), Choice.POPUP);
      this.groupChoice.append(StoreHelper.strings.get("D50"), null);
      this.form.append(this.groupChoice);
      this.subgroupChoice = new ChoiceGroup(StoreHelper.strings.get("D21"), Choice.POPUP);
      this.subgroupChoice.append(StoreHelper.strings.get("D50"), null);
      this.form.append(this.subgroupChoice);
      this.amountRangeToggle = new ChoiceGroup("", Choice.MULTIPLE);
      this.amountRangeToggle.append(StoreHelper.strings.get("F02"), null);
      this.form.append(this.amountRangeToggle);
      // Both amount bounds are parsed with StoreHelper.parseCents in run, and each field takes up
      // to nine characters.
      this.minAmount = new TextField(StoreHelper.strings.get("D07"), "0", 9, TextField.DECIMAL);
      this.form.append(this.minAmount);
      this.maxAmount = new TextField(StoreHelper.strings.get("D08"), "2000", 9, TextField.DECIMAL);
      this.form.append(this.maxAmount);
      this.accountChoice = new ChoiceGroup(StoreHelper.strings.get("D20"), Choice.POPUP);
      this.accountChoice.append(StoreHelper.strings.get("D50"), null);

      // Only entries whose type is 0 or above are offered.
      for(int index = 0; index < this.accounts.entries.size(); ++index) {
         // This test must stay in step with the position count in run, which uses the same type
         // check.
         if(((Account)this.accounts.entries.elementAt(index)).type >= 0) {
            this.accountChoice.append(((Account)this.accounts.entries.elementAt(index)).title, null);
         }
      }

      this.form.append(this.accountChoice);
      // Free text passed to setKeyword, up to nine characters of any kind.
      this.searchText = new TextField(StoreHelper.strings.get("D04"), "", 9, TextField.ANY);
      this.form.append(this.searchText);
      this.form.addCommand(this.backCommand);
      this.form.addCommand(this.okCommand);
      this.form.setCommandListener(this);
      this.form.setItemStateListener(this);
      return this.form;
   }
}
