/*
 * Keeps two filtered views of the shared account list held by AccountCanvas: accounts of type 3 or
 * 4 fill the table, and accounts of type 0 to 2 are offered as places to take money from or pay it
 * back to. Each deposit account carries its Deposit records, read from the record store named by
 * storeName. Pointer and key input both end in handleAction, which either drives the popup menu or
 * pages, moves, opens and closes an account, and then calls refreshPage to rebuild rows and footer
 * from viewLevel, pageIndex, parentPage and parentRow. Forms opened from the menu return through
 * commandAction, which changes balances through AccountCanvas, writes records with StoreHelper and
 * shows this canvas again. saveToFile and loadFromFile copy the records to and from a file.
 */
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

/**
 * Shows the deposit and bond accounts and, one level down, the records of one account. It adds
 * paging, a popup menu and forms for changing them.
 */
public final class DepositCanvas extends Canvas implements CommandListener {
    /**
     * Supplies the display used to switch between this canvas and its forms, and the main screen
     * that back leaves to.
     */
    private Money app;
    /**
     * Holds the table, the popup menu and the tab bar; every hit test and every drawing step goes
     * through it.
     */
    private ScreenView list;
    /**
     * Rows per page. The constructor replaces it with theme.pageSize, and it is used both to cut
     * pages and to turn a page and row pair into a list index.
     */
    private int pageSize = 10;
    /**
     * Name of the record store holding the Deposit records; loading, adding, rewriting and
     * deleting records all use it.
     */
    String storeName = "1003";
    /**
     * Labels for the two deposit types: index 0 stands for type 3 and index 1 for type 4, so the
     * add form adds 3 to the choice and the edit form subtracts 3.
     */
    private String[] typeNames = new String[] {"\u5b9a\u671f\u5b58\u6b3e", "\u503a\u5238"};
    /**
     * Shared account list whose entries, addEntry, saveEntry, deleteEntry and nextId are used
     * here; balance changes are saved through it.
     */
    private AccountCanvas accounts;
    private AppContext theme;
    /**
     * Added only to the delete confirmation form. commandAction treats it as the go-ahead to
     * delete the selected account together with all its records.
     */
    private Command deleteCommand;
    /**
     * Accounts of type 3 or 4 in the order of accounts.entries. The entries vector of each one
     * holds its Deposit records, newest date first.
     */
    private Vector depositAccounts;
    /**
     * Accounts of type 0 to 2. The deposit and redeem forms rebuild it before filling their
     * choice, so a choice index is also an index into this vector.
     */
    private Vector cashAccounts;
    /**
     * Every form is built anew each time it opens, and commandAction tells them apart by comparing
     * the sending Displayable with these fields.
     */
    private Form addForm;
    private Form editForm;
    /**
     * nameField and noteField are shared by the add and edit account forms and hold whichever of
     * the two was built last.
     */
    private TextField nameField;
    private ChoiceGroup typeChoice;
    private TextField noteField;
    private Form depositForm;
    private Form editDepositForm;
    private Form redeemForm;
    /**
     * sourceChoice belongs to the deposit form and redeemChoice to the redeem form; both list
     * cashAccounts in order.
     */
    private ChoiceGroup sourceChoice;
    private ChoiceGroup redeemChoice;
    /**
     * dateField, amountField and memoField are shared by the deposit, edit record and redeem
     * forms, so they always refer to the form built last.
     */
    private TextField dateField;
    private TextField amountField;
    private TextField memoField;
    private Form infoForm;
    /**
     * Row, on parentPage, of the account opened at level 1. It is -1 at level 0.
     */
    private int parentRow = -1;
    /**
     * 0 lists the deposit accounts; 1 lists the records of one account.
     */
    private int viewLevel = 0;
    /**
     * One-based page shown at the current level. It is set back to 1 whenever the level changes.
     */
    private int pageIndex = 1;
    /**
     * Set by refreshPage to the number of pages at the current level, and never below 1, so paging
     * always has a page to land on.
     */
    private int pageCount = 1;
    /**
     * Page of the account list from which the open account was chosen; with parentRow it locates
     * that account at level 1.
     */
    private int parentPage = 1;

    /**
     * Full-screen mode is set first so that getWidth and getHeight, read for the ScreenView,
     * report the full-screen size. The menu and columns are set up for level 0 before the account
     * lists are filled.
     */
    public DepositCanvas(Money app, AccountCanvas accounts, AppContext theme) {
        this.setFullScreenMode(true);
        this.deleteCommand = new Command(StoreHelper.strings.get("M05"), Command.OK, 3);
        this.app = app;
        this.theme = theme;
        this.accounts = accounts;
        this.pageSize = theme.pageSize;
        this.list = new ScreenView(theme, this.getWidth(), this.getHeight(), 4, 3);
        // viewLevel is still 0 here, so the account-level menu labels and column headers are
        // installed.
        this.updateMenu();
        this.depositAccounts = new Vector();
        this.cashAccounts = new Vector();
		theme.label = theme.label + AppContext.lastDigit(theme.buffer[7] - theme.buffer[14]);

        int index;
        // Each account is checked once. Because the two type sets do not overlap, an account lands
        // in at most one of the two lists.
        for(index = 0; index < accounts.entries.size(); ++index) {
        	int type;
            // Types 0 to 2 go to the cash list and types 3 or 4 to depositAccounts; other values
            // belong to neither.
            if ((type = ((Account)accounts.entries.elementAt(index)).type) == 0 || type == 1 || type == 2) {
                this.cashAccounts.addElement(accounts.entries.elementAt(index));
            }

            if (type == 3 || type == 4) {
                this.depositAccounts.addElement(accounts.entries.elementAt(index));
            }
        }
		theme.label = theme.label + AppContext.lastDigit(theme.buffer[8] * theme.buffer[1]);

        // loadRecords needs depositAccounts filled first, since it attaches records to those
        // accounts. refreshPage needs both.
        this.loadRecords();
        this.refreshPage();
    }

    /**
     * A press only records what was hit and highlights it; the action itself fires in
     * pointerReleased, and only if the release lands on the same row, tab or menu item.
     */
    protected final void pointerPressed(int x, int y) {
        // While the popup is open, taps go only to the menu; a tap outside it closes it on its
        // release without choosing.
        if (!this.list.menu.popupOpen) {
            int row;
            // A negative result means no row was hit, and the current selection is left as it is.
            if ((row = this.list.table.rowAt(y)) >= 0) {
                this.list.table.selectedRow = row;
                this.repaint();
            }

            int tab;
            // A tap that misses the tab bar returns here, after the row repaint above if a row was
            // hit.
            if ((tab = this.list.tabBar.hitTest(x, y)) < 0) {
                return;
            }

            this.list.tabBar.selected = tab;
        } else {
            int menuItem;
            if ((menuItem = this.list.menu.itemAt(x, y)) >= 0) {
                this.list.menu.selected = menuItem;
            }
        }

        this.repaint();
    }

    /**
     * Turns a release into the same codes keyPressed passes on, so touch and keys share
     * handleAction: -5 select, -6 open the menu, -7 back, -1 and -2 move the row, -3 and -4 change
     * the page.
     */
    protected final void pointerReleased(int x, int y) {
        if (!this.list.menu.popupOpen) {
            int row;
            // A release on the pressed row only highlights it the first time. A second tap on the
            // same row finds it equal to lastRow and acts as select. For example, tapping row 2
            // sets lastRow to 2, and tapping row 2 again calls handleAction(-5).
            if ((row = this.list.table.rowAt(y)) >= 0 && row == this.list.table.selectedRow) {
                if (this.list.table.selectedRow == this.list.table.lastRow) {
                    this.handleAction(-5);
                } else {
                    this.list.table.lastRow = this.list.table.selectedRow;
                }
            }

            // The bottom-left corner, as wide as the SM label plus 8 pixels and as tall as one
            // font line plus 4, works as the left soft key and opens the menu.
            if (x >= 0 && x <= this.theme.font.stringWidth(StoreHelper.strings.get("SM")) + 8 && y >= this.list.height - this.theme.font.getHeight() - 4 && y <= this.list.height) {
                this.handleAction(-6);
                this.repaint();
            } else if (x >= this.list.width - this.theme.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && x <= this.list.width && y >= this.list.height - this.theme.font.getHeight() - 4 && y <= this.list.height) {
                this.handleAction(-7);
                this.repaint();
            } else {
                int tab;
                // The tabs map in order to previous page, row up, select, row down and next page.
                // Each fires only when released on the tab that was pressed.
                if ((tab = this.list.tabBar.hitTest(x, y)) >= 0 && tab == this.list.tabBar.selected) {
                    switch(tab) {
                        case 0:
                            this.handleAction(-3);
                            break;
                        case 1:
                            this.handleAction(-1);
                            break;
                        case 2:
                            this.handleAction(-5);
                            break;
                        case 3:
                            this.handleAction(-2);
                            break;
                        case 4:
                            this.handleAction(-4);
                    }
                }

                // The tab selection is cleared after every release, so the pressed highlight goes
                // away even when the release misses.
                this.list.tabBar.selected = -1;
                this.repaint();
            }
        } else {
            int menuItem;
            // A menu item fires only when released on the item that was pressed. It passes -5 to
            // handleAction, which gives it to the menu's handleKey while popupOpen is set.
            if ((menuItem = this.list.menu.itemAt(x, y)) >= 0 && this.list.menu.selected == menuItem) {
                this.handleAction(-5);
                this.repaint();
            } else if (menuItem < 0) {
                // A tap outside the menu closes it on its release, so that tap reaches nothing
                // beneath it.
                this.list.menu.popupOpen = false;
                this.repaint();
            }

        }
    }

    /**
     * Every key is passed to handleAction, and the canvas is repainted after each one.
     */
    protected final void keyPressed(int keyCode) {
        this.handleAction(keyCode);
        this.repaint();
    }

    /**
     * Holding a key repeats its action, so paging or moving rows continues while the key is down.
     */
    protected final void keyRepeated(int keyCode) {
        this.handleAction(keyCode);
        this.repaint();
    }

    /**
     * With the popup open, the key goes to the menu, and a non-negative result is the chosen item,
     * whose meaning depends on viewLevel. Otherwise the key pages, moves the row, opens or leaves
     * an account, or opens the menu. There is no early return, so refreshPage runs at the end of
     * every path.
     */
    private void handleAction(int key) {
        // Computed before any branch. At level 1 it indexes the open account, so parentRow and
        // parentPage must point at a valid account whenever viewLevel is 1. The count is the
        // number of accounts at level 0 and the number of that account's records at level 1.
        // Actions that need a selected row check that it is nonzero.
        int count = this.viewLevel == 0 ? this.depositAccounts.size() : ((Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries.size();
        if (this.list.menu.popupOpen) {
            int menuItem = this.list.menu.handleKey(key);
            if (this.viewLevel == 0) {
                if (menuItem >= 0) {
                    switch(menuItem) {
                        case 0: {
                            // New account form: the name holds at most 12 characters and the note
                            // at most 32. OK reaches commandAction, which calls addAccount.
                            this.addForm = new Form(StoreHelper.strings.get("M01"));
                            this.nameField = new TextField(StoreHelper.strings.get("D01"), "", 12, TextField.ANY);
                            this.addForm.append(this.nameField);
                            this.typeChoice = new ChoiceGroup(StoreHelper.strings.get("D03"), Choice.POPUP);

                            // One choice per typeNames entry, in order, so the selected index plus
                            // 3 gives the account type.
                            for(int type = 0; type < 2; ++type) {
                                this.typeChoice.append(this.typeNames[type], null);
                            }

                            this.addForm.append(this.typeChoice);
                            this.noteField = new TextField(StoreHelper.strings.get("D04"), "", 32, TextField.ANY);
                            this.addForm.append(this.noteField);
                            this.addForm.addCommand(StoreHelper.backCommand);
                            this.addForm.addCommand(StoreHelper.okCommand);
                            this.addForm.setCommandListener(this);
                            this.app.display.setCurrent(this.addForm);
                            break;
                        }
                        case 1:
                            if (count != 0) {
                                // The account is found from the current page and row. With
                                // pageSize 10, page 3 and row 4, it is element 24.
                                Account account = (Account)this.depositAccounts.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
                                this.editForm = new Form(StoreHelper.strings.get("M02"));
                                this.nameField = new TextField(StoreHelper.strings.get("D01"), account.title, 12, TextField.ANY);
                                this.editForm.append(this.nameField);
                                // The balance is shown but cannot be edited; this form only
                                // changes the title and the note.
                                StringItem amountItem = new StringItem(StoreHelper.strings.get("D02"), StoreHelper.formatCents(account.balance));
                                this.editForm.append(amountItem);
                                // Valid only for types 3 or 4, which is all the depositAccounts
                                // list holds.
                                StringItem typeItem = new StringItem(StoreHelper.strings.get("D03"), this.typeNames[account.type - 3]);
                                this.editForm.append(typeItem);
                                this.noteField = new TextField(StoreHelper.strings.get("D04"), account.note, 32, TextField.ANY);
                                this.editForm.append(this.noteField);
                                this.editForm.addCommand(StoreHelper.backCommand);
                                this.editForm.addCommand(StoreHelper.okCommand);
                                this.editForm.setCommandListener(this);
                                this.app.display.setCurrent(this.editForm);
                            }
                            break;
                        case 2:
                            if (count != 0) {
                                // Does the same as select at level 0: it records where the account
                                // sits and opens its records at page 1, row 0.
                                this.parentRow = this.list.table.selectedRow;
                                this.parentPage = this.pageIndex;
                                this.pageIndex = 1;
                                this.list.table.selectedRow = 0;
                                this.list.table.lastRow = 0;
                                this.viewLevel = 1;
                                this.updateMenu();
                            }
                            break;
                        case 3: {
                            // Only a confirmation is shown here. Deletion happens when
                            // deleteCommand comes back to commandAction, which removes the account
                            // selected at that moment.
                            this.infoForm = new Form(StoreHelper.strings.get("ST"));
                            StringItem messageItem = new StringItem("", StoreHelper.strings.get("T04"));
                            this.infoForm.append(messageItem);
                            this.infoForm.addCommand(StoreHelper.backCommand);
                            this.infoForm.addCommand(this.deleteCommand);
                            this.infoForm.setCommandListener(this);
                            this.app.display.setCurrent(this.infoForm);
                            break;
                        }
                    }
                }
            } else if (menuItem >= 0) {
                switch(menuItem) {
                    case 0:
                        // A deposit may be added even to an account with no records yet, so count
                        // is not checked.
                        this.app.display.setCurrent(this.buildDepositForm());
                        break;
                    case 1:
                        if (count != 0) {
                            // Editing needs an existing record, so an empty account ignores this
                            // item.
                            this.app.display.setCurrent(this.buildEditForm());
                        }
                        break;
                    case 2: {
                        Vector entries;
                        // Item 2 opens the redeem form only for a record that is not yet redeemed.
                        // An empty account or a redeemed record gets the T10 message instead.
                        if ((entries = ((Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries).size() > 0 && !((Deposit)entries.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow)).redeemed) {
                            this.app.display.setCurrent(this.buildRedeemForm());
                            break;
                        }

                        this.app.display.setCurrent(this.buildMessageForm(StoreHelper.strings.get("T10")));
                        break;
                    }
                    case 3: {
                        Vector entries;
                        // Deletion is allowed only for redeemed records. The record is removed from
                        // the record store first, then from memory, and the selection returns to
                        // row 0.
                        if ((entries = ((Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries).size() > 0 && ((Deposit)entries.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow)).redeemed) {
                            Deposit record = (Deposit)entries.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
                            StoreHelper.deleteRecord(this.storeName, record.recordId);
                            entries.removeElement(record);
                            this.list.table.selectedRow = 0;
                            this.refreshPage();
                            break;
                        }

                        this.app.display.setCurrent(this.buildMessageForm(StoreHelper.strings.get("T11")));
                        break;
                    }
                }
            }
        } else {
            switch(key) {
                case -7:
                    // At level 0, back leaves the canvas. At level 1 it returns to page 1 of the
                    // account list, not to parentPage.
                    if (this.viewLevel == 0) {
                        this.app.showMainScreen();
                    } else {
                        this.parentRow = -1;
                        this.viewLevel = 0;
                        this.list.table.selectedRow = 0;
                        this.list.table.lastRow = 0;
                        this.pageIndex = 1;
                        this.updateMenu();
                    }
                    break;
                case -6:
                    // Opening the menu selects item 0 and places it at x 1, just above the bottom
                    // bar: y is the list height minus the menu image height, one font line and 5
                    // pixels.
                    this.list.menu.popupOpen = true;
                    this.list.menu.selected = 0;
                    this.list.menu.showAt(1, this.list.height - this.list.menu.backBuffer.getHeight() - this.list.context.font.getHeight() - 5);
                    break;
                case -5:
                    // With nothing listed, select does nothing. At level 1 it opens the edit form
                    // for the selected record.
                    if (count != 0) {
                        if (this.viewLevel == 0) {
                            this.parentRow = this.list.table.selectedRow;
                            this.parentPage = this.pageIndex;
                            this.pageIndex = 1;
                            this.list.table.selectedRow = 0;
                            this.list.table.lastRow = 0;
                            this.viewLevel = 1;
                            this.updateMenu();
                        } else {
                            this.app.display.setCurrent(this.buildEditForm());
                        }
                    }
                    break;
                case -4:
                    // Next page wraps around: with pageCount 3, page 3 goes to page 1.
                    if (this.pageIndex == this.pageCount) {
                        this.pageIndex = 1;
                    } else {
                        ++this.pageIndex;
                    }

                    // The selection returns to the top row so it cannot point past the rows of a
                    // shorter page.
                    this.list.table.selectedRow = 0;
                    this.list.table.lastRow = 0;
                    this.refreshPage();
                    break;
                case -3:
                    // Previous page wraps from page 1 to pageCount.
                    if (this.pageIndex == 1) {
                        this.pageIndex = this.pageCount;
                    } else {
                        --this.pageIndex;
                    }

                    this.list.table.selectedRow = 0;
                    this.list.table.lastRow = 0;
                    this.refreshPage();
                    break;
                case -2:
                    // Row moves repaint the table into its buffer at once; the final refreshPage
                    // then rebuilds the rows.
                    this.list.table.selectNextRow();
                    this.list.table.paint();
                    break;
                case -1:
                    this.list.table.selectPrevRow();
                    this.list.table.paint();
                    break;
                default:
                    break;
            }
        }

        // Rebuilds the rows after any level change, deletion or page change above, and clamps
        // pageIndex to the new page count.
        this.refreshPage();
    }

    /**
     * Full-screen mode is requested again on every paint before the list draws itself.
     */
    protected final void paint(Graphics graphics) {
        this.setFullScreenMode(true);
        this.list.paint();
        // The list draws into the shared RecordTable.buffer, which is copied at 0,0.
        graphics.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Called once, from the constructor, and after depositAccounts has been filled. Records are
     * sorted after loading, so each account's entries are newest first whatever order the store
     * returns them in.
     */
    private void loadRecords() {
        try {
            // Passing true creates the store when it is missing. Each record is attached to the
            // first account whose accountId equals the record's. Records with no matching account
            // stay in the store but are not shown. Any exception ends loading silently, so the
            // lists can be partial.
            RecordStore recordStore = RecordStore.openRecordStore(this.storeName, true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] data = recordStore.getRecord(recordId);
                // The store id is copied into recordId so that later setRecord and deleteRecord
                // calls reach this same stored record.
                Deposit record = new Deposit(data);
                record.recordId = recordId;

                for(int index = 0; index < this.depositAccounts.size(); ++index) {
                    Account account;
                    if (record.accountId == (account = (Account)this.depositAccounts.elementAt(index)).accountId) {
                        account.entries.addElement(record);
                        break;
                    }
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        // Sorting runs even when loading stopped early, over whatever records were attached by
        // then.
        for(int index = 0; index < this.depositAccounts.size(); ++index) {
            sortByDate(((Account)this.depositAccounts.elementAt(index)).entries);
        }

    }

    /**
     * Handles back and OK from every form, and the delete command from the confirmation. Back
     * shows the canvas with nothing changed. Apart from those two commands, the form that sent the
     * command decides the action, so any other command from a form counts as OK.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == StoreHelper.backCommand) {
            this.app.display.setCurrent(this);
        } else if (command == this.deleteCommand) {
            // The canvas is shown again before the deletion, so the deletion's refreshPage updates
            // the visible list.
            this.app.display.setCurrent(this);
            if (this.depositAccounts.size() > 0) {
                // Uses the same page and row the confirmation was opened from, because the menu at
                // level 0 does not change them.
                Account account = (Account)this.depositAccounts.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);

                for(int index = 0; index < this.accounts.entries.size(); ++index) {
                    Account stored = (Account)this.accounts.entries.elementAt(index);
                    // Accounts are matched by accountId, which is also the value a record carries in
                    // accountId; loadRecords uses the same link.
                    if (account.accountId == stored.accountId) {
                        // All the account's records are removed from the store before the account
                        // is deleted through AccountCanvas, so the store loses the records along
                        // with the account.
                        for(int entry = 0; entry < account.entries.size(); ++entry) {
                            Deposit record = (Deposit)account.entries.elementAt(entry);
                            StoreHelper.deleteRecord(this.storeName, record.recordId);
                        }

                        account.entries.removeAllElements();
                        this.accounts.deleteEntry(account);
                        break;
                    }
                }

                // The local list is changed directly instead of being filtered again from
                // accounts.entries.
                this.depositAccounts.removeElement(account);
                this.list.table.selectedRow = 0;
                this.refreshPage();
            }
        } else if (displayable == this.addForm) {
            // Choice index 0 or 1 becomes type 3 or 4, matching typeNames[type - 3] in the edit
            // form.
            this.addAccount(this.nameField.getString(), this.typeChoice.getSelectedIndex() + 3, this.noteField.getString());
            this.app.display.setCurrent(this);
        } else if (displayable == this.editForm) {
            // The form values are read first, then written both to the shared entry, which is
            // saved, and to the depositAccounts element.
            String title = this.nameField.getString();
            String note = this.noteField.getString();
            if (this.depositAccounts.size() > 0) {
                Account account = (Account)this.depositAccounts.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);

                for(int index = 0; index < this.accounts.entries.size(); ++index) {
                    Account stored = (Account)this.accounts.entries.elementAt(index);
                    if (account.accountId == stored.accountId) {
                        stored.title = title;
                        stored.note = note;
                        this.accounts.saveEntry(stored);
                        break;
                    }
                }

                account.title = title;
                account.note = note;
                this.refreshPage();
            }

            this.app.display.setCurrent(this);
        } else if (displayable == this.depositForm) {
            // A deposit moves the amount out of the chosen cash account and into the open
            // account. It bumps the counter shown in the third column on both and saves both
            // before the new record is written.
            int sourceIndex = this.sourceChoice.getSelectedIndex();
            int date;
            long amount;
            // A date or amount that is no number, or no cash account to take it from, keeps the
            // form up and moves nothing.
            try {
                date = Integer.parseInt(this.dateField.getString());
                amount = StoreHelper.parseCents(this.amountField.getString());
            } catch (NumberFormatException e) {
                return;
            }
            if (sourceIndex < 0) {
                return;
            }
            String memo = this.memoField.getString();
            Vector entries = ((Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries;
            Deposit record = new Deposit();
            Account source = (Account)this.cashAccounts.elementAt(sourceIndex);
            Account target = (Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow);
            // For example, with the source at 800 and an amount of 500, the source drops to 300
            // and the open account rises by 500. Both sides also count one more entry.
            source.balance -= amount;
            ++source.entryCount;
            this.accounts.saveEntry(source);
            target.balance += amount;
            ++target.entryCount;
            this.accounts.saveEntry(target);
            record.accountId = ((Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).accountId;
            // The date is kept as a yyyymmdd integer.
            record.date = date;
            record.amount = amount;
            record.note = memo;
            // A new record starts out not redeemed; only the redeem form sets redeemed.
            record.redeemed = false;
            // The store's record id is kept in recordId so that later edits and deletes reach the
            // same stored record.
            record.recordId = StoreHelper.addRecord(this.storeName, record.toBytes());
            // The new record is put in date order. The selection goes back to row 0 of the current
            // page, which may not be the row holding the new record.
            entries.addElement(record);
            sortByDate(entries);
            this.list.table.selectedRow = 0;
            this.refreshPage();
            this.app.display.setCurrent(this);
        } else if (displayable == this.editDepositForm) {
            // Only the date and the memo change. The amount stays fixed, so no balance needs
            // changing.
            String date = this.dateField.getString();
            String memo = this.memoField.getString();
            Vector entries = ((Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries;
            Deposit record = (Deposit)entries.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
            try {
                // A date that is not a number leaves the record unchanged and the form on screen.
                record.date = Integer.valueOf(date);
            } catch (NumberFormatException e) {
                return;
            }
            record.note = memo;
            // The record is rewritten in place under its recordId.
            StoreHelper.setRecord(this.storeName, record.recordId, record.toBytes());
            this.refreshPage();
            this.app.display.setCurrent(this);
        } else if (displayable == this.redeemForm) {
            // -1 means there is no cash account to pay into, and the form then stays up.
            int targetIndex = this.redeemChoice.getSelectedIndex();
            long interest;
            int date;
            try {
                interest = StoreHelper.parseCents(this.amountField.getString());
                date = Integer.valueOf(this.dateField.getString());
            } catch (NumberFormatException e) {
                return;
            }
            if (targetIndex < 0) {
                return;
            }
            Vector entries = ((Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries;
            Deposit record = (Deposit)entries.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
            Account target = (Account)this.cashAccounts.elementAt(targetIndex);
            Account account = (Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow);
            // The principal and the interest go to the chosen cash account, but only the principal
            // leaves the deposit account. For example, principal 1000 and interest 35 add 1035 to
            // the cash account and take 1000 from the deposit account.
            target.balance = target.balance + record.amount + interest;
            this.accounts.saveEntry(target);
            account.balance -= record.amount;
            this.accounts.saveEntry(account);
            // Marking the record redeemed keeps it out of the footer total and lets menu item 3 at
            // level 1 delete it.
            record.redeemed = true;
            StoreHelper.setRecord(this.storeName, record.recordId, record.toBytes());
            this.refreshPage();
            // book the interest earned into the main ledger
            Transaction transaction = new Transaction();
            transaction.type = 1;
            transaction.date = date;
            transaction.groupId = 2;
            // The category follows the account's type: 9 for type 3 and 8 for type 4. Any other
            // value leaves it unset. The memo carries the principal.
            if (account.type == 3) {
                transaction.subgroupId = 9;
            } else if (account.type == 4) {
                transaction.subgroupId = 8;
            }
            transaction.amount = interest;
            transaction.accountId = account.accountId;
            transaction.note = StoreHelper.formatCents(record.amount);
            // The transaction is written to the store "0001", not to storeName, and its store id
            // is kept in recordId.
            transaction.recordId = StoreHelper.addRecord("0001", transaction.toBytes());
            this.app.display.setCurrent(this);
        }

    }

    /**
     * cashAccounts is rebuilt from the current accounts.entries every time, so accounts added
     * elsewhere show up, and choice index i always means cashAccounts element i. The amount field
     * takes its input constraints from accounts.context.
     */
    private Form buildDepositForm() {
        this.depositForm = new Form(StoreHelper.strings.get("M01"));
        this.cashAccounts.removeAllElements();

        int index;
        for(index = 0; index < this.accounts.entries.size(); ++index) {
            int type;
            if ((type = ((Account)this.accounts.entries.elementAt(index)).type) == 0 || type == 1 || type == 2) {
                this.cashAccounts.addElement(this.accounts.entries.elementAt(index));
            }
        }

        this.sourceChoice = new ChoiceGroup(StoreHelper.strings.get("D07"), Choice.POPUP);

        for(index = 0; index < this.cashAccounts.size(); ++index) {
            this.sourceChoice.append(((Account)this.cashAccounts.elementAt(index)).title, null);
        }

        this.depositForm.append(this.sourceChoice);
        this.amountField = new TextField(StoreHelper.strings.get("D02"), "", 12, this.accounts.context.amountConstraints);
        this.depositForm.append(this.amountField);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, hence the +1. For year Y, month index 4 and day 7, the
        // result is Y*10000 + 507.
        int today = year * 10000 + (month + 1) * 100 + day;
        // 8 characters fit yyyymmdd.
        this.dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(today), 8, TextField.DECIMAL);
        this.depositForm.append(this.dateField);
        this.memoField = new TextField(StoreHelper.strings.get("D04"), "", 32, TextField.ANY);
        this.depositForm.append(this.memoField);
        this.depositForm.addCommand(StoreHelper.backCommand);
        this.depositForm.addCommand(StoreHelper.okCommand);
        this.depositForm.setCommandListener(this);
        return this.depositForm;
    }

    /**
     * The record is found from the open account (parentPage and parentRow) and the selected row on
     * the current record page (pageIndex and selectedRow). Its amount is shown as fixed text.
     */
    private Form buildEditForm() {
        Account account = (Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow);
        Deposit record = (Deposit)account.entries.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
        this.editDepositForm = new Form(StoreHelper.strings.get("M02"));
        StringItem amountItem = new StringItem(StoreHelper.strings.get("D02"), StoreHelper.formatCents(record.amount));
        this.editDepositForm.append(amountItem);
        this.dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(record.date), 8, TextField.DECIMAL);
        this.editDepositForm.append(this.dateField);
        this.memoField = new TextField(StoreHelper.strings.get("D04"), record.note, 32, TextField.ANY);
        this.editDepositForm.append(this.memoField);
        this.editDepositForm.addCommand(StoreHelper.backCommand);
        this.editDepositForm.addCommand(StoreHelper.okCommand);
        this.editDepositForm.setCommandListener(this);
        return this.editDepositForm;
    }

    /**
     * Shows the record's date, amount and memo as fixed text, and asks for the cash account to pay
     * into, the interest (at most 9 characters) and the redemption date, which starts as today.
     */
    private Form buildRedeemForm() {
        Account account = (Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow);
        Deposit record = (Deposit)account.entries.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
        this.redeemForm = new Form(StoreHelper.strings.get("M13"));
        StringItem dateItem = new StringItem(StoreHelper.strings.get("D09"), Integer.toString(record.date));
        this.redeemForm.append(dateItem);
        StringItem amountItem = new StringItem(StoreHelper.strings.get("D02"), StoreHelper.formatCents(record.amount));
        this.redeemForm.append(amountItem);
        this.cashAccounts.removeAllElements();

        int index;
        for(index = 0; index < this.accounts.entries.size(); ++index) {
            int type;
            if ((type = ((Account)this.accounts.entries.elementAt(index)).type) == 0 || type == 1 || type == 2) {
                this.cashAccounts.addElement(this.accounts.entries.elementAt(index));
            }
        }

        this.redeemChoice = new ChoiceGroup(StoreHelper.strings.get("D10"), Choice.POPUP);

        for(index = 0; index < this.cashAccounts.size(); ++index) {
            this.redeemChoice.append(((Account)this.cashAccounts.elementAt(index)).title, null);
        }

        this.redeemForm.append(this.redeemChoice);
        this.amountField = new TextField(StoreHelper.strings.get("D11"), "", 9, this.accounts.context.amountConstraints);
        this.redeemForm.append(this.amountField);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int today = year * 10000 + (month + 1) * 100 + day;
        this.dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(today), 8, TextField.DECIMAL);
        this.redeemForm.append(this.dateField);
        StringItem memoItem = new StringItem(StoreHelper.strings.get("D04"), record.note);
        this.redeemForm.append(memoItem);
        this.redeemForm.addCommand(StoreHelper.backCommand);
        this.redeemForm.addCommand(StoreHelper.okCommand);
        this.redeemForm.setCommandListener(this);
        return this.redeemForm;
    }

    /**
     * The message form has only the back command, so commandAction just shows the canvas again.
     */
    private Form buildMessageForm(String message) {
        this.infoForm = new Form(StoreHelper.strings.get("ST"));
        StringItem messageItem = new StringItem("", message);
        this.infoForm.append(messageItem);
        this.infoForm.addCommand(StoreHelper.backCommand);
        this.infoForm.setCommandListener(this);
        return this.infoForm;
    }

    /**
     * The account is created through AccountCanvas.addEntry. accountId and sortOrder both take
     * nextId as read before that call, and id takes the value addEntry returns. depositAccounts is
     * then rebuilt from accounts.entries in their order.
     */
    public final void addAccount(String title, int accountType, String note) {
        Account account = new Account();
        account.accountId = this.accounts.nextId;
        account.title = title;
        account.type = accountType;
        account.note = note;
        account.sortOrder = this.accounts.nextId;
        account.id = this.accounts.addEntry(title, accountType, 0L, note);
        this.depositAccounts.removeAllElements();

        for(int index = 0; index < this.accounts.entries.size(); ++index) {
            int type;
            if ((type = ((Account)this.accounts.entries.elementAt(index)).type) == 3 || type == 4) {
                this.depositAccounts.addElement(this.accounts.entries.elementAt(index));
            }
        }

        // The selection returns to row 0. pageIndex is kept, and refreshPage clamps it.
        this.list.table.selectedRow = 0;
        this.refreshPage();
    }

    // bubble sort, newest date first
    private static void sortByDate(Vector records) {
        // swapped starts true so the first pass runs. For dates 5, 9, 7: pass 0 swaps 5 and 9,
        // giving 9, 5, 7, then swaps 5 and 7, giving 9, 7, 5. Pass 1 makes no swap, so the sort
        // stops.
        boolean swapped = true;

        // The sort stops after any pass with no swap. The strict less-than keeps equal dates in
        // their current order. Because date holds yyyymmdd, a larger number is a later date.
        for(int pass = 0; swapped && pass < records.size() - 1; ++pass) {
            swapped = false;

            // Each pass moves the smallest remaining date to the end of the unsorted part, so the
            // inner bound shrinks by one each time.
            for(int index = 0; index < records.size() - pass - 1; ++index) {
                Deposit current = (Deposit)records.elementAt(index);
                Deposit next = (Deposit)records.elementAt(index + 1);
                if (current.date < next.date) {
                    Deposit swap = (Deposit)records.elementAt(index);
                    records.setElementAt(records.elementAt(index + 1), index);
                    records.setElementAt(swap, index + 1);
                    swapped = true;
                }
            }
        }

    }

    /**
     * Sets four menu labels and three column headers for the current level, then lays the menu out
     * again so its size follows the new labels.
     */
    private void updateMenu() {
        if (this.viewLevel == 0) {
            // handleAction relies on these positions. At level 0, item 0 is the add form, 1 the
            // edit form, 2 opens the account and 3 the delete confirmation. At level 1, item 0 is
            // deposit, 1 edit record, 2 the redeem form and 3 delete.
            this.list.menu.items[0] = StoreHelper.strings.get("M01");
            this.list.menu.items[1] = StoreHelper.strings.get("M02");
            this.list.menu.items[2] = StoreHelper.strings.get("M04");
            this.list.menu.items[3] = StoreHelper.strings.get("M06");
            this.list.table.setColumn(StoreHelper.strings.get("F01"), -1, 0);
            this.list.table.setColumn(StoreHelper.strings.get("F02"), 1, 1);
            this.list.table.setColumn(StoreHelper.strings.get("F04"), 1, 2);
        } else {
            this.list.menu.items[0] = StoreHelper.strings.get("M01");
            this.list.menu.items[1] = StoreHelper.strings.get("M02");
            this.list.menu.items[2] = StoreHelper.strings.get("M13");
            this.list.menu.items[3] = StoreHelper.strings.get("M05");
            this.list.table.setColumn(StoreHelper.strings.get("F05"), -1, 0);
            this.list.table.setColumn(StoreHelper.strings.get("F02"), 1, 1);
            this.list.table.setColumn(StoreHelper.strings.get("F06"), 1, 2);
        }

        this.list.menu.layout();
    }

    /**
     * Rebuilds the visible rows, the footer total and the page label for the current level.
     * pageCount is the number of items divided by pageSize, rounded up, and at least 1. For 23
     * items and pageSize 10, that is 2 plus 1, so 3 pages.
     */
    private void refreshPage() {
        int total = 0;
        int rows;
        if (this.viewLevel == 0) {
            this.pageCount = this.depositAccounts.size() / this.pageSize;
            // A remainder adds one partial page; 20 items make 2 pages and 21 items make 3.
            this.pageCount = this.depositAccounts.size() % this.pageSize > 0 ? this.pageCount + 1 : this.pageCount;
            this.pageCount = this.pageCount == 0 ? 1 : this.pageCount;
            // After a delete empties the last page, the list shows the page before it.
            this.pageIndex = this.pageIndex > this.pageCount ? this.pageCount : this.pageIndex;
            // Only the page past the full pages shows the remainder. With 23 items, page 3 is
            // greater than 2 and shows 3 rows, while pages 1 and 2 show 10. With 0 items, page 1
            // is greater than 0 and shows 0 rows.
            rows = this.pageIndex > this.depositAccounts.size() / this.pageSize ? this.depositAccounts.size() % this.pageSize : this.pageSize;
            this.list.table.visibleRows = rows;
            this.list.table.clearRows();

            for(int row = 0; row < rows; ++row) {
                Account account = (Account)this.depositAccounts.elementAt((this.pageIndex - 1) * this.pageSize + row);
                String[] cells = new String[]{account.title, StoreHelper.formatCents(account.balance), Integer.toString(account.entryCount)};
                this.list.table.setRow(cells, row);
                // At level 0 the total covers only the accounts on this page, summed from their
                // balances and cast to int.
                total = (int)(total + account.balance);
            }

            String footer = StoreHelper.strings.get("D52") + StoreHelper.formatCents(total);
            // The page label reads like "2/3", the current page over pageCount.
            String page = Integer.toString(this.pageIndex) + "/" + Integer.toString(this.pageCount);
            this.list.table.setFooterText(footer, page);
        } else {
            // The open account is found from the page it was chosen on and its row there. With
            // pageSize 10, parentPage 2 and parentRow 3 it is depositAccounts element 13.
            Vector entries = ((Account)this.depositAccounts.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries;
            // The same page arithmetic as level 0, applied to the open account's records.
            this.pageCount = entries.size() / this.pageSize;
            this.pageCount = entries.size() % this.pageSize > 0 ? this.pageCount + 1 : this.pageCount;
            this.pageCount = this.pageCount == 0 ? 1 : this.pageCount;
            this.pageIndex = this.pageIndex > this.pageCount ? this.pageCount : this.pageIndex;
            rows = this.pageIndex > entries.size() / this.pageSize ? entries.size() % this.pageSize : this.pageSize;
            this.list.table.visibleRows = rows;
            this.list.table.clearRows();

            for(int row = 0; row < rows; ++row) {
                Deposit record = (Deposit)entries.elementAt((this.pageIndex - 1) * this.pageSize + row);
                String[] cells = new String[]{Integer.toString(record.date), StoreHelper.formatCents(record.amount), record.note};
                this.list.table.setRow(cells, row);
                // Redeemed rows get state 1 in rowStates, which the table can draw differently.
                if (record.redeemed) {
                    this.list.table.rowStates[row] = 1;
                }
            }

            // The footer total covers every record of the account across all pages. It skips
            // redeemed records, which the redeem form has already paid out.
            for(int index = 0; index < entries.size(); ++index) {
                Deposit record;
                if (!(record = (Deposit)entries.elementAt(index)).redeemed) {
                    total = (int)(total + record.amount);
                }
            }

            String footer = StoreHelper.strings.get("D52") + StoreHelper.formatCents(total);
            String page = Integer.toString(this.pageIndex) + "/" + Integer.toString(this.pageCount);
            this.list.table.setFooterText(footer, page);
        }
    }

    /**
     * Writes every record of every deposit account, in list order, as int accountId, int date,
     * long amount, UTF note and boolean redeemed. recordId is not written. Any exception makes the
     * result false.
     */
    public final boolean saveToFile(String path) {
        try {
            FileConnection connection;
            // An existing file is deleted and created again, so no bytes from a longer old file
            // remain.
            if (!(connection = (FileConnection)Connector.open(path + "money.002", Connector.READ_WRITE)).exists()) {
                connection.create();
            } else {
                connection.delete();
                connection.create();
            }

            // Records follow one another with no count or header; the reader stops at the end of
            // the file.
            DataOutputStream stream = connection.openDataOutputStream();

            for(int index = 0; index < this.depositAccounts.size(); ++index) {
                Account account = (Account)this.depositAccounts.elementAt(index);

                for(int entry = 0; entry < account.entries.size(); ++entry) {
                    Deposit record = (Deposit)account.entries.elementAt(entry);
                    stream.writeInt(record.accountId);
                    stream.writeInt(record.date);
                    stream.writeLong(record.amount);
                    stream.writeUTF(record.note);
                    stream.writeBoolean(record.redeemed);
                }
            }

            stream.close();
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the layout that saveToFile writes and stores each record as a new entry with a new
     * store id. The in-memory lists change only when loadRecords runs, which the constructor
     * calls.
     */
    public final void loadFromFile(String path) {
        FileConnection connection = null;
        DataInputStream stream = null;

        try {
            connection = (FileConnection)Connector.open(path + "money.002");
            stream = connection.openDataInputStream();
            // One Deposit is reused for every record; this works because its bytes are taken by
            // toBytes before the next read overwrites it.
            Deposit record = new Deposit();

            // reads until the end of the file ends the loop with an exception
            while(true) {
                record.accountId = stream.readInt();
                record.date = stream.readInt();
                record.amount = stream.readLong();
                record.note = stream.readUTF();
                record.redeemed = stream.readBoolean();
                // Existing records are not removed first, so loading the same file twice stores
                // each record twice.
                record.recordId = StoreHelper.addRecord(this.storeName, record.toBytes());
            }
        } catch (Exception e) {
            // Reaching the end of the file lands here too, so this is the normal exit, and the
            // streams are closed only on this path.
            try {
                if (connection != null) {
                    if (stream != null) {
                        stream.close();
                    }
                    connection.close();
                }
            } catch (Exception closeError) {
            }
        }
    }
}
