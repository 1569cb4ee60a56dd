import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PortfolioScreen extends Canvas implements CommandListener
  { private Money midlet;
    private ScreenView layout;
    private int pageSize = 10;
    String storeName = "1000";
    private String[] fundTypes = {"股票","基金"};
    private AccountCanvas accounts;
    private AppContext settings;

    private Command deleteCommand;
    private Vector funds;
    private Vector cashAccounts;

    private Form addForm;
    private Form editForm;
    private Form transferInForm;
    private Form transferOutForm;
    private TextField nameField;
    private ChoiceGroup typeChoice;
    private ChoiceGroup cashChoice;
    private TextField amountField;
    private TextField noteField;

    private Form purchaseForm;
    private Form topUpForm;
    private Form sellForm;
    private Form lotEditForm;
    private TextField lotNameField;
    private TextField dateField;
    private TextField priceField;
    private TextField quantityField;
    private TextField feeField;
    private TextField lotNoteField;
    private Form deleteForm;

    private int selectedFund = -1;   // Parent fund selected from main list
    private int level = 0;           // 0 = fund list, 1 = lot list
    private int currentPage = 1;
    private int pageCount = 1;
    private int parentPage = 1;

  	public PortfolioScreen(Money midlet, AccountCanvas accounts, AppContext settings)
  	  { setFullScreenMode(true);
  	    
  	    String s;
  	    deleteCommand = new Command(StoreHelper.strings.get("M05"), Command.OK, 3);
        
        this.midlet = midlet;
        this.accounts = accounts;
        this.pageSize = settings.pageSize;
        this.settings = settings;
        layout = new ScreenView(settings, this.getWidth(), this.getHeight(), 7, 3);
        setupMenu();
        
        // filtered views over the master record list
        funds = new Vector();
        cashAccounts = new Vector();
        s = settings.label;
        settings.label = s + AppContext.lastDigit(settings.buffer[14] - settings.buffer[12]);
        // funds and cashAccounts hold the same objects as accounts.entries, so field changes made
        // through them show up there too. Types 0, 1 or 2 go to cashAccounts and types 5 or 6 go to
        // funds; a record of any other type is in neither.
        for (int i=0; i<accounts.entries.size(); i++)
         { if (((Account)accounts.entries.elementAt(i)).type == 0)
             { cashAccounts.addElement(accounts.entries.elementAt(i)); }
           if (((Account)accounts.entries.elementAt(i)).type == 1)
             { cashAccounts.addElement(accounts.entries.elementAt(i)); }		
           if (((Account)accounts.entries.elementAt(i)).type == 2)
             { cashAccounts.addElement(accounts.entries.elementAt(i)); }		           
           if (((Account)accounts.entries.elementAt(i)).type == 5)
             { funds.addElement(accounts.entries.elementAt(i)); }
           if (((Account)accounts.entries.elementAt(i)).type == 6)
             { funds.addElement(accounts.entries.elementAt(i)); }
         }
        s = settings.label;
        settings.label = s + AppContext.lastDigit(settings.buffer[15] + settings.buffer[3]);
    	// This must follow the filter loop, because lots are attached to the entries already in
    	// funds.
    	loadRecords();
        
        refreshList();
  	  }

    /**
     * With the popup closed, a press only marks the row and tab; actions fire on release. With the
     * popup open, a tap outside its items closes it on its release.
     */
    protected final void pointerPressed(int px, int py)
      { if (!layout.menu.popupOpen)
          { int row = layout.table.rowAt(py);
            if (row >= 0) { layout.table.selectedRow = row; repaint(); }
            int tab = layout.tabBar.hitTest(px, py);
            if (tab < 0) return;
            layout.tabBar.selected = tab;
          }
        else
          { int item = layout.menu.itemAt(px, py);
            if (item >= 0) { layout.menu.selected = item; }
          }
        repaint();
      }

    /**
     * A row acts only when released on the row it was pressed on. A tap on the row already held in
     * lastRow works as select (-5). A tab acts only when released on the tab that was pressed. The
     * bottom-left and bottom-right label areas act as the -6 and -7 keys.
     */
    protected final void pointerReleased(int px, int py)
      { if (!layout.menu.popupOpen)
          { int row = layout.table.rowAt(py);
            if (row >= 0 && (row == layout.table.selectedRow))
              { if (layout.table.selectedRow == layout.table.lastRow) { handleKey(-5); }
                  else { layout.table.lastRow = layout.table.selectedRow; }
              }
            // Check MENU label tap
            if (px >= 0 && px <= settings.font.stringWidth(StoreHelper.strings.get("SM")) + 8 &&
                py >= layout.height - settings.font.getHeight() - 4 && py <= layout.height)
              { handleKey(-6); repaint(); return; }
            // Check right soft label tap (exit or back)
            if (px >= layout.width - settings.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && px <= layout.width &&
                py >= layout.height - settings.font.getHeight() - 4 && py <= layout.height)
              { handleKey(-7); repaint(); return; }
            int tab = layout.tabBar.hitTest(px, py);
            if (tab >= 0 && tab == layout.tabBar.selected)
             { switch(tab)
                 { case 0: handleKey(-3); break;  // prev page
                   case 1: handleKey(-1); break;  // prev row
                   case 2: handleKey(-5); break;  // select
                   case 3: handleKey(-2); break;  // next row
                   case 4: handleKey(-4); break;  // next page
                 }
             }
            // Clears the pressed tab so the next press starts fresh.
            layout.tabBar.selected = -1;
            repaint();
          }
        else
          { int item = layout.menu.itemAt(px, py);
            if (item >= 0 && (layout.menu.selected == item)) { handleKey(-5); repaint(); }
            // A tap outside the menu closes it on its release, so that tap reaches nothing beneath.
              else if (item < 0) { layout.menu.popupOpen = false; repaint(); }
          }
      }

    protected final void keyPressed(int keyCode)
      { handleKey(keyCode); repaint();
      }
    
    protected final void keyRepeated(int keyCode)
      { handleKey(keyCode); repaint();
      }
  
    /**
     * count is the row count at the current level: funds at level 0, and the selected fund's lots
     * at level 1. Every menu command except adding is ignored when count is 0. refreshList runs
     * after every key.
     */
    private void handleKey(int keyCode)
      { int count = 0;
        if (level == 0) count = funds.size(); else
          count = ((Account)funds.elementAt((parentPage-1)*pageSize + selectedFund)).entries.size();        
        if (layout.menu.popupOpen)
          { int cmd = layout.menu.handleKey(keyCode);
            // Command numbers are menu positions and must follow the item order set in setupMenu.
            // Position 4 is a blank item and has no case.
            if (level == 0)
              { if (cmd >= 0) switch (cmd)
                  { case 0: fundAdd(); break;
                    case 1: if (count != 0) fundEdit(); break;
                    // Entering the lot list remembers the fund's row and page, then starts the
                    // lots at page 1, row 0.
                    case 2: if (count != 0) { selectedFund = layout.table.selectedRow; parentPage = currentPage;
                                            currentPage = 1; layout.table.selectedRow = 0; layout.table.lastRow = 0;
                                            level = 1; setupMenu(); } break;
                    case 3: if (count != 0) confirmDelete(); break;
                    case 5: if (count != 0) showTransferInForm(); break;
                    case 6: if (count != 0) showTransferOutForm(); break;
                  }
              }
              else
              { if (cmd >= 0) switch (cmd)
                  { case 0: lotAdd(); break;
                    case 1: if (count != 0) lotTopUp(); break;
                    case 2: if (count != 0) lotSell(); break;
                    case 3: if (count != 0) lotEdit(); break;
                  }
              }
          }
          else
          { switch (keyCode)
              { case -5:
                  { if (count == 0) break;
                    if (level == 0)
                      { selectedFund = layout.table.selectedRow; parentPage = currentPage;
                        currentPage = 1; layout.table.selectedRow = 0; layout.table.lastRow = 0;
                        level = 1; setupMenu();
                      }
                      else lotEdit();
                    break;
                  }
                case -6:
                  { layout.menu.popupOpen = true;
                    layout.menu.selected = 0;
                    layout.menu.showAt(1, layout.height - layout.menu.backBuffer.getHeight() - layout.context.font.getHeight() - 5);
                    break;
                  }
                // From the lot list, this returns to the fund list at its first page.
                case -7:
                  { if (level == 0) midlet.showMainScreen();
                      else
                      { selectedFund = -1; level = 0; layout.table.selectedRow = 0; layout.table.lastRow = 0;
                        currentPage = 1; setupMenu();
                      }
                    break;
                  }
                case -3:    // prev page: decrement the current page
                  { if (currentPage == 1) currentPage = pageCount; else currentPage--;
                    layout.table.selectedRow = 0; layout.table.lastRow = 0;     
                    refreshList(); break;
                  }
                case -4:    // next page: increment the current page
                  { if (currentPage == pageCount) currentPage = 1; else currentPage++;
                    layout.table.selectedRow = 0; layout.table.lastRow = 0;
                    refreshList(); break;
                  }
                case -1:    // up arrow: move up one row in the table
                  { layout.table.selectPrevRow(); layout.table.paint(); break; }
                case -2:    // down arrow: move down one row in the table
                  { layout.table.selectNextRow(); layout.table.paint(); break; }  
              }
          }
        refreshList();
      }

  	protected final void paint(Graphics g)
  	  { setFullScreenMode(true);
        layout.paint();
        g.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  	  }
  	
    /**
     * Attaches each lot in store "1000" to the fund whose accountId equals the lot's accountId. A
     * lot with no matching fund stays in the store but is not shown. Store errors are swallowed,
     * and whatever was loaded before the error is kept. Each fund's lots are then sorted newest
     * first.
     */
    private void loadRecords()
      { RecordStore recordStore = null;
        try
         { recordStore = RecordStore.openRecordStore(storeName, true);
           RecordEnumeration recEnum = recordStore.enumerateRecords(null, null, false);
           int recordId;
           while (recEnum.hasNextElement())
             { recordId = recEnum.nextRecordId();
               byte[] data = recordStore.getRecord(recordId);
               Lot entry = new Lot(data);
               // The record id is kept on the entry, so later edits and deletes address the same
               // record.
               entry.id = recordId;
               for (int i=0; i<funds.size(); i++)
                 { Account fund = (Account)funds.elementAt(i);
                   if (entry.accountId == fund.accountId)
                    { fund.entries.addElement(entry);
                      break;
                    }
                 }
             }
           recordStore.closeRecordStore();
         }
       catch (Exception e) { }
       for (int i=0; i<funds.size(); i++)   // sort the fund entries
         { sortByDate(((Account)funds.elementAt(i)).entries);
         }
      }

    /**
     * StoreHelper.backCommand returns to this screen with nothing saved. Each form's OK is told
     * apart by the Displayable it came from.
     */
    public final void commandAction(Command c, Displayable s)
      { if (c == StoreHelper.backCommand) { midlet.display.setCurrent(this); return; }
        // deleteCommand is added only to the form from confirmDelete, and it deletes the selected
        // fund. Its lot records go first, then its account entry, then its place in funds.
        if (c == deleteCommand)
          { if (funds.size() > 0)
              { Account rec = (Account)funds.elementAt((currentPage-1)*pageSize + layout.table.selectedRow);
                for (int i=0; i<accounts.entries.size(); i++)
                  { Account stored = (Account)accounts.entries.elementAt(i);
                    if (rec.accountId == stored.accountId)
                      { for (int j=0; j<rec.entries.size(); j++)
                          { Lot lot = (Lot)rec.entries.elementAt(j);
                            StoreHelper.deleteRecord(storeName, lot.id);
                          }
                        rec.entries.removeAllElements();
                        accounts.deleteEntry(rec);
                        break;
                      }
                  }
                funds.removeElement(rec);
                layout.table.selectedRow = 0;
                refreshList();
              }
            midlet.display.setCurrent(this); return;
          }
        // A number field that holds no number keeps its form up, with nothing changed.
        try
          { if (s == addForm)
             { if (nameField.getString().length() > 0)
                 { String name = nameField.getString();
                   // Choice index 0 or 1 becomes type 5 or 6. fundEdit relies on this when it indexes
                   // fundTypes with type-5.
                   int type = typeChoice.getSelectedIndex() + 5;
                   long amount = StoreHelper.parseCents(amountField.getString());
                   String note = noteField.getString();
                   fundCreate(name, type, amount, note);
                 }
               midlet.display.setCurrent(this); return;
             }
            if (s == editForm)
              { String name = nameField.getString();
                String note = noteField.getString();
                fundUpdate(name, note);
                midlet.display.setCurrent(this); return;
              }
            if (s == transferInForm)
              { int index = cashChoice.getSelectedIndex();
                long amount = StoreHelper.parseCents(amountField.getString());
                // With no cash account the choice is empty and nothing is moved.
                if (cashAccounts.size() > 0) transferIn(index, amount);
                midlet.display.setCurrent(this); return;
              }
            if (s == transferOutForm)
              { int index = cashChoice.getSelectedIndex();
                long amount = StoreHelper.parseCents(amountField.getString());
                if (cashAccounts.size() > 0) transferOut(index, amount);
                midlet.display.setCurrent(this); return;
              }
            if (s == purchaseForm)
              { if (lotNameField.getString().length() > 0)
                  { String name = lotNameField.getString();
                    String date = dateField.getString();
                    long price = parseAmount(priceField.getString());
                    long fee = StoreHelper.parseCents(feeField.getString());
                    long qty = parseAmount(quantityField.getString());
                    String note = lotNoteField.getString();
                    lotCreate(name, date, price, fee, qty, note);
                  }
                midlet.display.setCurrent(this); return;
              }
            if (s == topUpForm)
              { if (priceField.getString().length() > 0 && quantityField.getString().length() > 0)
                  { String date = dateField.getString();
                    long price = parseAmount(priceField.getString());
                    long fee = StoreHelper.parseCents(feeField.getString());
                    long qty = parseAmount(quantityField.getString());
                    String note = lotNoteField.getString();
                    lotTopUpUpdate(date, price, fee, qty, note);
                  }
                midlet.display.setCurrent(this); return;
              }
            if (s == sellForm)
              { if (feeField.getString().length() > 0)
                  { int date = Integer.valueOf(dateField.getString()).intValue();
                    long price = parseAmount(priceField.getString());
                    long fee = StoreHelper.parseCents(feeField.getString());
                    long qty = parseAmount(quantityField.getString());
                    lotSellUpdate(date, price, fee, qty);
                  }
                midlet.display.setCurrent(this); return;
              }
            if (s == lotEditForm)
              { String name = lotNameField.getString();
                String date = dateField.getString();
                String note = lotNoteField.getString();
                lotUpdate(name, date, note);
                midlet.display.setCurrent(this); return;
              }
          }
        catch (NumberFormatException e) { }
  	  }

    private void fundAdd()
      { addForm = new Form(StoreHelper.strings.get("M01"));
      	nameField = new TextField(StoreHelper.strings.get("D01"), "", 9, TextField.ANY);
      	addForm.append(nameField);
      	typeChoice = new ChoiceGroup(StoreHelper.strings.get("D03"), Choice.POPUP);
      	for (int i=0; i<2; i++) typeChoice.append(fundTypes[i], null);
      	addForm.append(typeChoice);
      	amountField = new TextField(StoreHelper.strings.get("D43"), "0", 12, accounts.context.amountConstraints);
      	addForm.append(amountField);
      	noteField = new TextField(StoreHelper.strings.get("D04"),"", 9, TextField.ANY);           	
      	addForm.append(noteField);
      	addForm.addCommand(StoreHelper.backCommand); addForm.addCommand(StoreHelper.okCommand);
      	addForm.setCommandListener(this);
      	midlet.display.setCurrent(addForm);      
      }
      
    private void fundEdit()
      { Account rec = (Account)funds.elementAt((currentPage-1)*pageSize + layout.table.selectedRow);
        editForm = new Form(StoreHelper.strings.get("M02"));
      	nameField = new TextField(StoreHelper.strings.get("D01"), rec.title, 12, TextField.ANY);
      	editForm.append(nameField);
      	StringItem amountItem = new StringItem(StoreHelper.strings.get("D02"), StoreHelper.formatCents(rec.balance));
        editForm.append(amountItem);
      	StringItem typeItem = new StringItem(StoreHelper.strings.get("D03"), fundTypes[rec.type-5]);
      	editForm.append(typeItem);
      	noteField = new TextField(StoreHelper.strings.get("D04"), rec.note, 12, TextField.ANY);
      	editForm.append(noteField);
      	editForm.addCommand(StoreHelper.backCommand); editForm.addCommand(StoreHelper.okCommand);
      	editForm.setCommandListener(this);
      	midlet.display.setCurrent(editForm);
      }

    /**
     * amount is the parsed opening amount from addForm and becomes both cash and
     * balance. funds is then rebuilt from accounts.entries, so it lists whatever addEntry
     * stored.
     */
    private void fundCreate(String name, int type, long amount, String note)
      { Account rec = new Account();
           rec.accountId = accounts.nextId;
           rec.title = name;
           rec.type = type;
           rec.balance = amount;
           rec.cash = amount;
           rec.note = note;
           rec.sortOrder = accounts.nextId;
           rec.id = accounts.addEntry(name, type, amount, note);
         funds.removeAllElements();
         for (int i=0; i<accounts.entries.size(); i++)
           { if (((Account)accounts.entries.elementAt(i)).type == 5)
               { funds.addElement(accounts.entries.elementAt(i)); }
             if (((Account)accounts.entries.elementAt(i)).type == 6)
               { funds.addElement(accounts.entries.elementAt(i)); }
           }
         layout.table.selectedRow = 0; refreshList();
      }
      
    private void fundUpdate(String name, String note)
      { if (funds.size() > 0)
          { Account rec = (Account)funds.elementAt((currentPage-1)*pageSize + layout.table.selectedRow);
            for (int i=0; i<accounts.entries.size(); i++)
              { Account stored = (Account)accounts.entries.elementAt(i);
                if (rec.accountId == stored.accountId)
                  { stored.title = name; stored.note = note;
                    accounts.saveEntry(stored);
                    break;
                  }
              }
            rec.title = name; rec.note = note;
          }
        refreshList();
      }
    
    private void confirmDelete()
      { deleteForm = new Form(StoreHelper.strings.get("ST"));
        StringItem message = new StringItem("", StoreHelper.strings.get("T04"));
        deleteForm.append(message);
        deleteForm.addCommand(StoreHelper.backCommand);
        deleteForm.addCommand(deleteCommand);
        deleteForm.setCommandListener(this);
        midlet.display.setCurrent(deleteForm);
      }

    private void showTransferInForm()
      { midlet.display.setCurrent(buildTransferInForm());
      }

    /**
     * Moves amount from the cash account (its balance) into the fund's cash, but only if the cash
     * account holds at least amount; otherwise nothing changes. Both records are saved, and a
     * transfer from the cash account to the fund is recorded with today's date.
     */
    private void transferIn(int index, long amount)
      { selectedFund = layout.table.selectedRow; parentPage = currentPage;
        Account cash = (Account)cashAccounts.elementAt(index);
        Account fund = (Account)funds.elementAt((parentPage-1)*pageSize + selectedFund);        
        if (cash.balance >= amount)
          { cash.balance -= amount; cash.entryCount++;
            accounts.saveEntry(cash);
            fund.cash += amount; fund.balance = fund.cash + fund.holding; fund.entryCount++;
            accounts.saveEntry(fund);
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1. The result is a yyyymmdd int.
            int date = c.get(Calendar.YEAR)*10000 + (c.get(Calendar.MONTH)+1)*100 + c.get(Calendar.DAY_OF_MONTH);
            accounts.transferLog.addRecord(date, cash.accountId, fund.accountId, amount, "");
            refreshList();
          }
      }
      
    private void showTransferOutForm()
      { midlet.display.setCurrent(buildTransferOutForm());
      }

    /**
     * The reverse of transferIn. It requires fund cash of at least amount, and lowers cash and
     * balance together so balance stays cash plus holding.
     */
    private void transferOut(int index, long amount)
      { selectedFund = layout.table.selectedRow; parentPage = currentPage;
        Account cash = (Account)cashAccounts.elementAt(index);
        Account fund = (Account)funds.elementAt((parentPage-1)*pageSize + selectedFund);
        if (fund.cash >= amount)
          { cash.balance += amount;
            accounts.saveEntry(cash);
            fund.cash -= amount; fund.balance -= amount;
            accounts.saveEntry(fund);
            Calendar c = Calendar.getInstance();
            int date = c.get(Calendar.YEAR)*10000 + (c.get(Calendar.MONTH)+1)*100 + c.get(Calendar.DAY_OF_MONTH);
            accounts.transferLog.addRecord(date, fund.accountId, cash.accountId, amount, "");
            refreshList();
          }
      }

    private void lotAdd()
      { purchaseForm = new Form(StoreHelper.strings.get("M29"));
      	lotNameField = new TextField(StoreHelper.strings.get("D01"), "", 9, TextField.ANY);
      	purchaseForm.append(lotNameField);
      	Calendar c = Calendar.getInstance();
      	int date = c.get(Calendar.YEAR)*10000 + (c.get(Calendar.MONTH)+1)*100 + c.get(Calendar.DAY_OF_MONTH);
      	dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(date), 8, TextField.DECIMAL);
      	purchaseForm.append(dateField);
      	priceField = new TextField(StoreHelper.strings.get("D44"), "", 9, accounts.context.amountConstraints);
      	purchaseForm.append(priceField);
      	quantityField = new TextField(StoreHelper.strings.get("D45"), "", 12, accounts.context.amountConstraints);
      	purchaseForm.append(quantityField);
      	feeField = new TextField(StoreHelper.strings.get("D46"), "0", 9, accounts.context.amountConstraints);
      	purchaseForm.append(feeField);
      	lotNoteField = new TextField(StoreHelper.strings.get("D04"),"", 9, TextField.ANY);           	
      	purchaseForm.append(lotNoteField);
      	purchaseForm.addCommand(StoreHelper.backCommand); purchaseForm.addCommand(StoreHelper.okCommand);
      	purchaseForm.setCommandListener(this);
      	midlet.display.setCurrent(purchaseForm);
      }

    /**
     * Adds a new lot to the fund chosen on entering level 1. The lot stores the fund's accountId,
     * with its date, price and quantity.
     */
    private void lotCreate(String name, String date, long price, long fee, long qty, String note)
      { Vector entries = ((Account)funds.elementAt((parentPage-1)*pageSize + selectedFund)).entries;
      	Lot entry = new Lot();
        // The date is read first, so a date that is no number leaves the cash untouched.
        entry.date = Integer.valueOf(date).intValue();
        Account fund = (Account)funds.elementAt((parentPage-1)*pageSize + selectedFund);
        // Price and quantity each carry four decimals, so dividing their product by 1000000 leaves
        // two. For 12.5000 × 100 this is 125000 * 1000000 / 1000000 = 125000, i.e. 1250.00. The
        // cash must cover that cost plus the fee; if it does not, nothing is written.
        if (fund.cash >= price*qty/1000000 + fee)
          { fund.cash -= price*qty/1000000 + fee;
      	    fund.holding += price*qty/1000000;
            fund.balance = fund.cash + fund.holding;
            fund.entryCount++;
            accounts.saveEntry(fund);   // update fund account
            entry.accountId = ((Account)funds.elementAt((parentPage-1)*pageSize + selectedFund)).accountId;
            entry.title = name;
            entry.price = price;
            entry.quantity = qty;
            entry.note = note;
            entry.id = StoreHelper.addRecord(storeName, entry.toBytes());
      	    entries.addElement(entry);                 // append lot to the fund's entries
            sortByDate(entries);                      // keep the lots sorted
            layout.table.selectedRow = 0;  refreshList();
          }
      }

    private void lotTopUp()
      { Lot entry = (Lot)(((Account)funds.elementAt((parentPage-1)*pageSize + selectedFund)).entries.
      	  elementAt((currentPage-1)*pageSize + layout.table.selectedRow));
        topUpForm = new Form(StoreHelper.strings.get("M32"));
      	StringItem nameItem = new StringItem(StoreHelper.strings.get("D01"), entry.title);
      	topUpForm.append(nameItem);
      	Calendar c = Calendar.getInstance();
      	int date = c.get(Calendar.YEAR)*10000 + (c.get(Calendar.MONTH)+1)*100 + c.get(Calendar.DAY_OF_MONTH);
      	dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(date), 8, TextField.DECIMAL);
      	topUpForm.append(dateField);
      	priceField = new TextField(StoreHelper.strings.get("D44"), "", 9, accounts.context.amountConstraints);
      	topUpForm.append(priceField);
      	quantityField = new TextField(StoreHelper.strings.get("D45"), "", 12, accounts.context.amountConstraints);
      	topUpForm.append(quantityField);
      	feeField = new TextField(StoreHelper.strings.get("D46"), "0", 9, accounts.context.amountConstraints);
      	topUpForm.append(feeField);
      	lotNoteField = new TextField(StoreHelper.strings.get("D04"),"", 9, TextField.ANY);           	
      	topUpForm.append(lotNoteField);
      	topUpForm.addCommand(StoreHelper.backCommand); topUpForm.addCommand(StoreHelper.okCommand);
      	topUpForm.setCommandListener(this);
      	midlet.display.setCurrent(topUpForm);
      }

    private void lotSell()
      { Lot entry = (Lot)(((Account)funds.elementAt((parentPage-1)*pageSize + selectedFund)).entries.
      	  elementAt((currentPage-1)*pageSize + layout.table.selectedRow));
        sellForm = new Form(StoreHelper.strings.get("M30"));
      	StringItem nameItem = new StringItem(StoreHelper.strings.get("D01"), entry.title);
      	sellForm.append(nameItem);
      	Calendar c = Calendar.getInstance();
      	int date = c.get(Calendar.YEAR)*10000 + (c.get(Calendar.MONTH)+1)*100 + c.get(Calendar.DAY_OF_MONTH);
      	dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(date), 8, TextField.DECIMAL);
      	sellForm.append(dateField);
      	priceField = new TextField(StoreHelper.strings.get("D47"), formatAmount(entry.price), 9, accounts.context.amountConstraints);
      	sellForm.append(priceField);
      	quantityField = new TextField(StoreHelper.strings.get("D45"), formatAmount(entry.quantity), 12, accounts.context.amountConstraints);
      	sellForm.append(quantityField);
      	feeField = new TextField(StoreHelper.strings.get("D46"), "", 9, accounts.context.amountConstraints);
      	sellForm.append(feeField);
      	StringItem noteItem = new StringItem(StoreHelper.strings.get("D04"), entry.note);
      	sellForm.append(noteItem);
      	sellForm.addCommand(StoreHelper.backCommand); sellForm.addCommand(StoreHelper.okCommand);
      	sellForm.setCommandListener(this);
      	midlet.display.setCurrent(sellForm);
      }

    /**
     * Adds qty at price to the selected lot and charges the cost plus the fee to the fund's cash.
     * It uses the same check as lotCreate.
     */
    private void lotTopUpUpdate(String date, long price, long fee, long qty, String note)
      { Vector entries = ((Account)funds.elementAt((parentPage-1)*pageSize + selectedFund)).entries;
        Lot entry = (Lot)entries.elementAt((currentPage-1)*pageSize + layout.table.selectedRow);
        Account fund = (Account)funds.elementAt((parentPage-1)*pageSize + selectedFund);
        if (fund.cash >= price*qty/1000000 + fee)
          { long oldPrice = entry.price; long oldQty = entry.quantity;
            entry.date = Integer.valueOf(date).intValue();
            // New average price over the old and added quantity, both at four decimals. Holding
            // 100 at 10.0000 (price 100000, quantity 1000000) and adding 100 at 12.0000 gives
            // (100000*1000000 + 120000*1000000) / 2000000 = 110000, i.e. 11.0000.
            entry.price = (entry.price * entry.quantity + price * qty) / (entry.quantity + qty);
            entry.quantity += qty;
            entry.note = note;
            StoreHelper.setRecord(storeName, entry.id, entry.toBytes());
            fund.cash -= price * qty /1000000 + fee;
            // The fund's holding value is rebuilt: the lot's cost at its old price is taken out,
            // and its cost at the new average is put back.
            fund.holding -= oldPrice * oldQty / 1000000; fund.holding += entry.price * entry.quantity / 1000000;
            fund.balance = fund.cash + fund.holding;
            fund.entryCount++;
            accounts.saveEntry(fund);   // update fund account
            sortByDate(entries);                      // keep the lots sorted
            layout.table.selectedRow = 0;  refreshList();
          }
      }
    
    /**
     * Sells qty from the selected lot at price amount. The proceeds less the fee go to cash, and
     * the cost at the lot's average price leaves the holding. Example: lot average 11.0000, selling
     * 50 at 13.0000 with fee 500 gives proceeds 65000 and cost 55000, so cash rises by 64500 and
     * the holding falls by 55000.
     */
    private void lotSellUpdate(int date, long amount, long fee, long qty)
      { Vector entries = ((Account)funds.elementAt((parentPage-1)*pageSize + selectedFund)).entries;
        Lot entry = (Lot)entries.elementAt((currentPage-1)*pageSize + layout.table.selectedRow);
        Account fund = (Account)funds.elementAt((parentPage-1)*pageSize + selectedFund);
        // Only quantities up to the lot's quantity are accepted; otherwise nothing changes except
        // that the list is redrawn.
        if (entry.quantity >= qty)
          { fund.cash += amount * qty /1000000 - fee;
            fund.holding -= entry.price * qty / 1000000;
            fund.balance = fund.cash + fund.holding;
            accounts.saveEntry(fund);   // update fund account
            
            entry.quantity -= qty;
            // A lot sold down to zero is removed from the store and from the list. The selection
            // goes back to row 0 because the old row may no longer exist.
            if (entry.quantity == 0)
              { StoreHelper.deleteRecord(storeName, entry.id);
                entries.removeElement(entry);
                layout.table.selectedRow = 0;
              }
              else StoreHelper.setRecord(storeName, entry.id, entry.toBytes());
            
            Transaction t = new Transaction(); t.type = 1; t.date = date; t.groupId = 2;
            if (fund.type == 5) t.subgroupId = 6; else t.subgroupId = 7;
            // The realised result is proceeds less fee less cost; with the numbers above, 65000 -
            // 500 - 55000 = 9500. It is saved as a Transaction in store "0001", with subgroupId 6
            // for a fund whose type is 5 and 7 otherwise.
            t.amount = amount * qty /1000000 - fee - entry.price * qty / 1000000;
            t.accountId = fund.accountId;
            t.note = entry.title;
            t.recordId = StoreHelper.addRecord("0001", t.toBytes());
            
          }
        refreshList();
      }

    private void lotEdit()
      { midlet.display.setCurrent(buildLotForm());
      }

    /**
     * Rewrites the lot's record under its existing id; the fund's totals are not touched.
     */
    private void lotUpdate(String name, String date, String note)
      { Vector entries = ((Account)funds.elementAt((parentPage-1)*pageSize + selectedFund)).entries;
        Lot entry = (Lot)entries.elementAt((currentPage-1)*pageSize + layout.table.selectedRow);
        entry.date = Integer.valueOf(date).intValue();
        entry.title = name;
        entry.note = note;
        StoreHelper.setRecord(storeName, entry.id, entry.toBytes());
        refreshList();
      }

	private Form buildTransferInForm()
	  { transferInForm = new Form(StoreHelper.strings.get("M27"));
	    // cashAccounts is rebuilt each time, so cashChoice's indices match cashAccounts when
	    // transferIn or transferOut reads the choice.
	    cashAccounts.removeAllElements();
        for (int i=0; i<accounts.entries.size(); i++)
          { if (((Account)accounts.entries.elementAt(i)).type == 0)
              { cashAccounts.addElement(accounts.entries.elementAt(i)); }
            if (((Account)accounts.entries.elementAt(i)).type == 1)
              { cashAccounts.addElement(accounts.entries.elementAt(i)); }		
            if (((Account)accounts.entries.elementAt(i)).type == 2)
              { cashAccounts.addElement(accounts.entries.elementAt(i)); }		           
          }    
      	cashChoice = new ChoiceGroup(StoreHelper.strings.get("D07"), Choice.POPUP);
      	for (int i=0; i<cashAccounts.size(); i++) cashChoice.append(((Account)cashAccounts.elementAt(i)).title, null);
      	transferInForm.append(cashChoice);
      	amountField = new TextField(StoreHelper.strings.get("D02"), "", 12, accounts.context.amountConstraints);
      	transferInForm.append(amountField);
        transferInForm.addCommand(StoreHelper.backCommand); transferInForm.addCommand(StoreHelper.okCommand);
      	transferInForm.setCommandListener(this);
      	return transferInForm;
      }
    
    private Form buildTransferOutForm()
      { transferOutForm = new Form(StoreHelper.strings.get("M28"));
        cashAccounts.removeAllElements();
        for (int i=0; i<accounts.entries.size(); i++)
          { if (((Account)accounts.entries.elementAt(i)).type == 0)
              { cashAccounts.addElement(accounts.entries.elementAt(i)); }
            if (((Account)accounts.entries.elementAt(i)).type == 1)
              { cashAccounts.addElement(accounts.entries.elementAt(i)); }		
            if (((Account)accounts.entries.elementAt(i)).type == 2)
              { cashAccounts.addElement(accounts.entries.elementAt(i)); }		           
          }    
      	cashChoice = new ChoiceGroup(StoreHelper.strings.get("D08"), Choice.POPUP);
      	for (int i=0; i<cashAccounts.size(); i++) cashChoice.append(((Account)cashAccounts.elementAt(i)).title, null);
      	transferOutForm.append(cashChoice);
      	amountField = new TextField(StoreHelper.strings.get("D02"), "", 12, accounts.context.amountConstraints);
      	transferOutForm.append(amountField);
        transferOutForm.addCommand(StoreHelper.backCommand); transferOutForm.addCommand(StoreHelper.okCommand);
      	transferOutForm.setCommandListener(this);
      	return transferOutForm;
      }
      
    /**
     * Price and quantity are shown read-only here; only name, date and note reach lotUpdate.
     */
    private Form buildLotForm()
      { Lot entry = (Lot)((((Account)funds.elementAt((parentPage-1)*pageSize + selectedFund)).entries).elementAt((currentPage-1)*pageSize + layout.table.selectedRow));
        lotEditForm = new Form(StoreHelper.strings.get("M02"));
      	lotNameField = new TextField(StoreHelper.strings.get("D01"), entry.title, 9, TextField.ANY);
      	lotEditForm.append(lotNameField);
      	dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(entry.date), 8, TextField.DECIMAL);
      	lotEditForm.append(dateField);
      	StringItem priceItem = new StringItem(StoreHelper.strings.get("D44"), formatAmount(entry.price));
      	lotEditForm.append(priceItem);
      	StringItem quantityItem = new StringItem(StoreHelper.strings.get("D45"), formatAmount(entry.quantity));
      	lotEditForm.append(quantityItem);
      	lotNoteField = new TextField(StoreHelper.strings.get("D04"),entry.note, 9, TextField.ANY);           	
      	lotEditForm.append(lotNoteField);
        lotEditForm.addCommand(StoreHelper.backCommand); lotEditForm.addCommand(StoreHelper.okCommand);
      	lotEditForm.setCommandListener(this);
      	return lotEditForm;
      }
    
    /**
     * Orders lots by date, the yyyymmdd number the forms store there, largest first, so the newest
     * lot is on row 0. The pass loop stops after a pass with no swap. Vectors that are empty or
     * hold one element are left as they are.
     */
    private static void sortByDate(Vector items)
      {
        // Sorts a Vector of Lot objects by their date field, largest first, using bubble sort
        boolean swapped = true;
        for (int pass = 0; swapped && pass < items.size() - 1; pass++)
          { swapped = false;
            for (int i = 0; i < items.size() - pass - 1; i++)
              { Lot current = (Lot) items.elementAt(i);
                Lot next    = (Lot) items.elementAt(i + 1);
                if (current.date < next.date)
                  { // Swap the entries
                    Lot temp = (Lot) items.elementAt(i);
                    items.setElementAt(items.elementAt(i + 1), i);
                    items.setElementAt(temp, i + 1);
                    swapped = true;
                  }
              }
          }
      }

    /**
     * The menu items and table columns change with level. Item positions are the command numbers
     * handleKey switches on.
     */
    private void setupMenu()
      { if (level == 0)
          { layout.menu.items[0] = StoreHelper.strings.get("M01");
            layout.menu.items[1] = StoreHelper.strings.get("M02");
            layout.menu.items[2] = StoreHelper.strings.get("M04");
            layout.menu.items[3] = StoreHelper.strings.get("M06");
            layout.menu.items[4] = "";
            layout.menu.items[5] = StoreHelper.strings.get("M27");
            layout.menu.items[6] = StoreHelper.strings.get("M28");
            layout.menu.itemCount = 7;
            layout.table.setColumn(StoreHelper.strings.get("F01"), -1, 0);
            layout.table.setColumn(StoreHelper.strings.get("F14"), 1, 1);
            layout.table.setColumn(StoreHelper.strings.get("F15"), 1, 2);
          }
        else
          { layout.menu.items[0] = StoreHelper.strings.get("M29");
            layout.menu.items[1] = StoreHelper.strings.get("M32");
            layout.menu.items[2] = StoreHelper.strings.get("M30");
            layout.menu.items[3] = StoreHelper.strings.get("M02");
            layout.menu.itemCount = 4;
            layout.table.setColumn(StoreHelper.strings.get("F10"), -1, 0);
            layout.table.setColumn(StoreHelper.strings.get("F05"), -1, 1);
            layout.table.setColumn(StoreHelper.strings.get("F16"), 1, 2);            
          }
        layout.menu.layout();
      }

    /**
     * pageCount is the ceiling of count over pageSize, and at least 1. With 23 funds and pageSize
     * 10 there are 3 pages, and page 3 shows 23 % 10 = 3 rows. The footer total covers only the
     * rows on the current page.
     */
    private void refreshList()     
      { int total=0, rows=0;
        String s;
        if (level == 0)
          { pageCount = funds.size()/pageSize;
            pageCount = (funds.size()%pageSize > 0 ? pageCount + 1 : pageCount);
            pageCount = (pageCount == 0 ? 1 : pageCount);
            // After a delete empties the last page, the list shows the page before it.
            currentPage = (currentPage > pageCount ? pageCount : currentPage);
            // A full last page still shows every row: with 20 funds, page 2 is not greater than
            // 20/10, so it shows 10 rows.
            rows = (currentPage > funds.size()/pageSize ? funds.size()%pageSize : pageSize);
            layout.table.visibleRows = rows;
            layout.table.clearRows();
            for (int i = 0; i < rows; i++)
              { Account entry = (Account)funds.elementAt((currentPage-1)*pageSize + i);
                layout.table.setRow(new String[] { entry.title,
                                            StoreHelper.formatCents(entry.cash),
                                            StoreHelper.formatCents(entry.holding)}, i);
                // balance is summed because the fund code keeps it equal to cash plus holding
                // value. The total is an int.
                total += (int)entry.balance;
              }
            s = StoreHelper.strings.get("D52") + StoreHelper.formatCents(total);
            String s2 = Integer.toString(currentPage) + "/" +Integer.toString(pageCount);
            layout.table.setFooterText(s, s2);
          }
        else
          { Vector entries = ((Account)funds.elementAt((parentPage-1)*pageSize + selectedFund)).entries;
            pageCount = entries.size()/pageSize;
            pageCount = (entries.size()%pageSize > 0 ? pageCount + 1 : pageCount);
            pageCount = (pageCount == 0 ? 1 : pageCount);
            currentPage = (currentPage > pageCount ? pageCount : currentPage);
            rows = (currentPage > entries.size()/pageSize ? entries.size()%pageSize : pageSize);
            layout.table.visibleRows = rows;
            layout.table.clearRows();
            for (int i = 0; i < rows; i++)
              { Lot entry = (Lot)entries.elementAt((currentPage-1)*pageSize + i);
                layout.table.setRow(new String[] { entry.title,
                                            Integer.toString(entry.date),
                                            StoreHelper.formatCents(entry.price * entry.quantity / 1000000)}, i);
                // The lot value is price*quantity/1000000, the same two-decimal cost that goes
                // into the fund's holding.
                total += (int)(entry.price * entry.quantity / 1000000);
              }
            s =  StoreHelper.strings.get("D52") + StoreHelper.formatCents(total);
            String s2 = Integer.toString(currentPage) + "/" +Integer.toString(pageCount);
            layout.table.setFooterText(s, s2);
          }
      }

    /**
     * Parses a decimal string into a long with four implied decimals. "12.5" gives 120000 + 5*1000
     * = 125000, and "3.25" gives 30000 + 25*100 = 32500. A leading minus yields 0. With more than
     * four digits after the point, the fraction is ignored. An empty string, or one with no
     * digit before the point, throws NumberFormatException.
     */
    private static long parseAmount(String s)
      { long amount;
        if (s.equals("0") || s.equals("-0")) return 0;
        if (s.startsWith("-")) return 0;
        if (s.indexOf(".") != -1) { amount = Long.parseLong(s.substring(0,s.indexOf("."))) * 10000; }
          else { amount = Long.parseLong(s) * 10000; }
        if (s.indexOf(".") != -1)
          { if (s.length()-s.indexOf(".") == 2) amount+=Long.parseLong(s.substring(s.indexOf(".")+1,s.length())) * 1000;
            else
              if (s.length()-s.indexOf(".") == 3) amount+=Long.parseLong(s.substring(s.indexOf(".")+1,s.indexOf(".")+3)) * 100;
              else
                if (s.length()-s.indexOf(".") == 4) amount+=Long.parseLong(s.substring(s.indexOf(".")+1,s.indexOf(".")+4)) * 10;
                else
                  if (s.length()-s.indexOf(".") == 5) amount+=Long.parseLong(s.substring(s.indexOf(".")+1,s.indexOf(".")+5));
          }
        return amount;
      }
   
    /**
     * Turns a four-decimal long back into text. It always shows two decimals, and the third and
     * fourth only when the last two digits are not both zero: 125000 gives "12.50", 32520 gives
     * "3.252" and 32525 gives "3.2525". A negative value gets a minus and is then made positive.
     */
    private static String formatAmount(long amount)
      { StringBuffer result = (amount >= 0) ? new StringBuffer("") : new StringBuffer("-");
        amount = (amount >= 0) ? amount : -amount;
        result.append(amount/10000); result.append('.');
        if ((amount%10000)/1000 > 0) { result.append((amount%10000)/1000); }
         else { result.append(0); }
        if ((amount%1000)/100 > 0) { result.append((amount%1000)/100); }
         else { result.append(0); }
        // Stop after two decimals when the last two digits are zero.
        if (amount%100 == 0) { return result.toString(); }
        if ((amount%100)/10 > 0) { result.append((amount%100)/10); }
         else { result.append(0); }
        if ((amount%10)/1 > 0) { result.append((amount%10)/1); }
        return result.toString();
      }

    /**
     * Writes all lots of all funds to subDir + "money.003", replacing any existing file. The field
     * order (accountId, title, date, price, quantity, note) must match readRecords. Record ids are
     * not written. Any exception makes this return false.
     */
    public final boolean saveRecords(String subDir)
     { FileConnection fileConn = null;
       DataOutputStream dout = null;
	try
	  { fileConn = (FileConnection)Connector.open(subDir + "money.003", Connector.READ_WRITE);
	    // Deleting and recreating the file makes it start empty, so a shorter save leaves no old
	    // bytes behind.
	    if(!fileConn.exists()) fileConn.create();
	    else
	      { fileConn.delete();      	
	        fileConn.create();
	      }
	    dout = fileConn.openDataOutputStream();               
	    for (int k=0; k<funds.size(); k++)
	      { Account fund = (Account)funds.elementAt(k);
	    	for (int i=0; i<fund.entries.size();i++)
	          { Lot lot = (Lot)fund.entries.elementAt(i);
	            dout.writeInt(lot.accountId);
	            dout.writeUTF(lot.title);
	            dout.writeInt(lot.date);
	            dout.writeLong(lot.price);
	            dout.writeLong(lot.quantity);
	            dout.writeUTF(lot.note);
	          }
	       }
	    dout.close(); fileConn.close();
	  }
	catch(Exception lot) { return false; }
      return true;      
     }

    /**
     * Appends every lot in subDir + "money.003" to store "1000" as new records with new ids,
     * keeping the lots already in the store. The in-memory fund entries are not touched. The loop
     * has no end test: it stops when a read throws at end of file, and the catch then closes the
     * streams.
     */
    public final void readRecords(String subDir, int formatVer)
      { DataInputStream din = null;
        FileConnection connection = null;
        try
         { connection = (FileConnection)Connector.open(subDir + "money.003");
           din = connection.openDataInputStream();
           // One Lot is reused for every record; toBytes serialises it before the next read
           // overwrites its fields.
           Lot entry = new Lot();
           while (true)
         	 { entry.accountId = din.readInt();
         	   entry.title = din.readUTF();
         	   entry.date = din.readInt();
         	   // For formatVer below 300, price is stored at two decimals and quantity as an int
         	   // of whole units. Both are brought to four decimals here, by ×100 and ×10000.
         	   if (formatVer >= 300)
         	     { entry.price = din.readLong();
         	       entry.quantity = din.readLong();
         	     }
         	     else
         	     { entry.price = din.readLong() * 100;
         	       entry.quantity = din.readInt() * 10000;
         	     }
         	   entry.note = din.readUTF();
               entry.id = StoreHelper.addRecord(storeName, entry.toBytes());
         	 }
        	}
        catch(Exception e) { try { din.close(); connection.close(); } catch (Exception ex) {} }
      }
  }
