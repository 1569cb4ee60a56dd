/*
 * Shows stored money records as a paged table in two views: a top list of parent records and,
 * after one is opened, the child entries attached to it. Pointer taps and keys all end in
 * handleKey, which pages, moves the selection, opens the popup menu or switches views. Menu
 * choices build forms whose commands reach commandAction, which changes the in-memory Vectors,
 * writes the change through StoreHelper, re-sorts and calls updatePaging to rebuild the table.
 * Throughout, viewMode, pageIndex, parentPage and parentRow locate the current row, and one set of
 * form fields is reused by every form. saveRecords and importRecords copy records to and from a
 * file.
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
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Canvas listing money records and their child entries, with forms to add, edit and delete them.
public final class LoanCanvas extends Canvas implements CommandListener, ItemStateListener {
	/**
	 * Supplies the display, the account list, saveEntry, updateTotals and refreshView that this
	 * canvas works through.
	 */
	private AccountCanvas accounts;
	/**
	 * Holds the popup menu, the table and the tab bar; its paint draws into RecordTable.buffer,
	 * which paint then copies to the screen.
	 */
	private ScreenView list;
	/**
	 * Rows per page; the constructor replaces this default with settings.pageSize.
	 */
	private int pageSize = 10;
	/**
	 * Name of the record store that every load, add, update and delete here uses.
	 */
	String storeName = "1011";
	/**
	 * Type choice index last handled by itemStateChanged, so the add entry form is rebuilt only
	 * when the selection really changes.
	 */
	private int lastChoice = 0;
	private Form deleteForm;
	private Command deleteCommand;
	/**
	 * Parent records, kept sorted by sortRecords, each holding its own children in entries.
	 */
	Vector records;
	/**
	 * Accounts offered in the add entry form, in the same order as accountChoice, so a choice
	 * index is also an index here.
	 */
	private Vector cashAccounts;
	private Form addForm;
	private Form editForm;
	private Form addEntryForm;
	private Form editEntryForm;
	private ChoiceGroup accountChoice;
	private ChoiceGroup typeChoice;
	private TextField dateField;
	private TextField dueDateField;
	private TextField nameField;
	private TextField noteField;
	private TextField amountField;
	/**
	 * Row of the opened parent on its page, or -1 while the top view shows.
	 */
	private int parentRow = -1;
	/**
	 * 0 for the top view of parents, 1 for the child view of one parent's entries.
	 */
	private int viewMode = 0;
	/**
	 * Highest loanId seen, raised by loadRecords and addRecord.
	 */
	private int maxLoanId = 0;
	/**
	 * One-based page shown now, always between 1 and pageCount after updatePaging.
	 */
	private int pageIndex = 1;
	private int pageCount = 1;
	/**
	 * Top-view page the opened parent sits on, restored when the child view is left.
	 */
	private int parentPage = 1;
	private AppContext settings;

	/**
	 * The order matters: list must exist before setupMenu writes into its menu and table, and the
	 * Vectors must exist before loadRecords fills them and updatePaging reads them.
	 */
	public LoanCanvas(AccountCanvas accounts, AppContext settings) {
		this.setFullScreenMode(true);
		this.deleteCommand = new Command(StoreHelper.strings.get("M05"), Command.OK, 3);
		this.accounts = accounts;
		this.pageSize = settings.pageSize;
		this.settings = settings;
		this.list = new ScreenView(settings, this.getWidth(), this.getHeight(), 4, 4);
		this.setupMenu();
		this.records = new Vector();
		this.cashAccounts = new Vector();
		this.setCommandListener(this);
		this.loadRecords();
		this.updatePaging();
		String label = settings.label;
		// Changes the shared settings object, so each LoanCanvas built appends one more character
		// to settings.label.
		settings.label = label + AppContext.lastDigit(settings.buffer[4] * settings.buffer[5]);
	}

	/**
	 * A press only highlights a row, tab or menu item; pointerReleased acts only when the release
	 * lands on what the press highlighted.
	 */
	protected final void pointerPressed(int x, int y) {
		int index;
		if(!this.list.menu.popupOpen) {
			if((index = this.list.table.rowAt(y)) >= 0) {
				this.list.table.selectedRow = index;
				this.repaint();
			}

			// A press outside the tab bar returns here, without the final repaint.
			if((index = this.list.tabBar.hitTest(x, y)) < 0) {
				return;
			}

			this.list.tabBar.selected = index;
		} else if((index = this.list.menu.itemAt(x, y)) >= 0) {
			this.list.menu.selected = index;
		}

		this.repaint();
	}

	protected final void pointerReleased(int x, int y) {
		int row;
		int tab;
		if(!this.list.menu.popupOpen) {
			// A release on the highlighted row acts as an open only when that row was already
			// lastRow, so the first tap selects and a second tap on the same row opens it.
			if((row = this.list.table.rowAt(y)) >= 0 && row == this.list.table.selectedRow) {
				if(this.list.table.selectedRow == this.list.table.lastRow) {
					this.handleKey(-5);
				} else {
					this.list.table.lastRow = this.list.table.selectedRow;
				}
			}

			// The bottom-left area, as wide as the "SM" string plus 8 and one font height plus 4
			// high, acts as the key that opens the menu.
			if(x >= 0 && x <= this.settings.font.stringWidth(StoreHelper.strings.get("SM")) + 8 && y >= this.list.height - this.settings.font.getHeight() - 4 && y <= this.list.height) {
				this.handleKey(-6);
				this.repaint();
				return;
			}

			// The matching bottom-right area, sized from the "SR" string, acts as the key that
			// goes back.
			if(x >= this.list.width - this.settings.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && x <= this.list.width && y >= this.list.height - this.settings.font.getHeight() - 4 && y <= this.list.height) {
				this.handleKey(-7);
				this.repaint();
				return;
			}

			if((tab = this.list.tabBar.hitTest(x, y)) >= 0 && tab == this.list.tabBar.selected) {
				// Tabs 0 to 4 map to previous page, previous row, open or edit, next row and next
				// page.
				switch(tab) {
				case 0:
					this.handleKey(-3);
					break;
				case 1:
					this.handleKey(-1);
					break;
				case 2:
					this.handleKey(-5);
					break;
				case 3:
					this.handleKey(-2);
					break;
				case 4:
					this.handleKey(-4);
				}
			}

			// Clears the tab highlight after every release, whether or not a tab acted.
			this.list.tabBar.selected = -1;
			this.repaint();
		} else {
			int item;
			// A release on the same item that was pressed chooses it by passing -5 through
			// handleKey to the menu's own handleKey.
			if((item = this.list.menu.itemAt(x, y)) >= 0 && this.list.menu.selected == item) {
				this.handleKey(-5);
				this.repaint();
			} else if(item < 0) {
				// A tap outside the open menu closes it on its release, so that tap reaches nothing
				// beneath it.
				this.list.menu.popupOpen = false;
				this.repaint();
			}

		}
	}

	protected final void keyPressed(int keyCode) {
		this.handleKey(keyCode);
		this.repaint();
	}

	protected final void keyRepeated(int keyCode) {
		this.handleKey(keyCode);
		this.repaint();
	}

	private void handleKey(int keyCode) {
		// Computed before the action runs. In the child view the parent sits at (parentPage - 1) *
		// pageSize + parentRow; with pageSize 10, parentPage 2 and parentRow 3 that is
		// element 13.
		int count = this.viewMode == 0?this.records.size():((Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries.size();
		// While the menu is open every key goes to it; a result of 0 or more is the chosen item,
		// whose meaning depends on viewMode as setupMenu laid the items out.
		if(this.list.menu.popupOpen) {
			int item;
			if((item = this.list.menu.handleKey(keyCode)) >= 0) {
				if(this.viewMode == 0) {
					switch(item) {
					case 0: {
						this.addForm = new Form(StoreHelper.strings.get("M01"));
						// The two choices are appended in the order of types 0 and 1, the labels
						// typeLabel gives those types, so getSelectedIndex in commandAction is the
						// stored type.
						this.typeChoice = new ChoiceGroup(StoreHelper.strings.get("D14"), Choice.POPUP);
						this.typeChoice.append(StoreHelper.strings.get("D17"), null);
						this.typeChoice.append(StoreHelper.strings.get("D18"), null);
						this.addForm.append(this.typeChoice);
						this.nameField = new TextField(StoreHelper.strings.get("D01"), "", 12, TextField.ANY);
						this.addForm.append(this.nameField);
						// today's date as yyyymmdd
						Calendar calendar = Calendar.getInstance();
						int year = calendar.get(Calendar.YEAR);
						int month = calendar.get(Calendar.MONTH);
						int day = calendar.get(Calendar.DAY_OF_MONTH);
						// MONTH is zero-based, hence the + 1: month index 2 contributes 300 to the sum.
						int today = year * 10000 + (month + 1) * 100 + day;
						// Eight characters fit yyyymmdd.
						this.dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(today), 8, TextField.DECIMAL);
						this.addForm.append(this.dateField);
						this.noteField = new TextField(StoreHelper.strings.get("D04"), "", 32, TextField.ANY);
						this.addForm.append(this.noteField);
						this.addForm.addCommand(StoreHelper.backCommand);
						this.addForm.addCommand(StoreHelper.okCommand);
						this.addForm.setCommandListener(this);
						this.accounts.money.display.setCurrent(this.addForm);
						break;
					}
					case 1:
						if(count != 0) {
							// The record is element (pageIndex - 1) * pageSize + selectedRow; page
							// 3, row 4 with pageSize 10 gives element 24.
							Loan record = (Loan)this.records.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
							this.editForm = new Form(StoreHelper.strings.get("M02"));
							// The type appears only as text, so this form cannot change it.
							StringItem typeItem = new StringItem(StoreHelper.strings.get("D14"), typeLabel(record.type));
							this.editForm.append(typeItem);
							this.nameField = new TextField(StoreHelper.strings.get("D01"), record.title, 12, TextField.ANY);
							this.editForm.append(this.nameField);
							// The balance is editable here, and commandAction stores the parsed
							// amount in balance as it stands.
							this.amountField = new TextField(StoreHelper.strings.get("D02"), StoreHelper.formatCents(record.balance), 12, TextField.DECIMAL);
							this.editForm.append(this.amountField);
							this.dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(record.date), 8, TextField.DECIMAL);
							this.editForm.append(this.dateField);
							this.noteField = new TextField(StoreHelper.strings.get("D04"), record.description, 32, TextField.ANY);
							this.editForm.append(this.noteField);
							this.editForm.addCommand(StoreHelper.backCommand);
							this.editForm.addCommand(StoreHelper.okCommand);
							this.editForm.setCommandListener(this);
							this.accounts.money.display.setCurrent(this.editForm);
						}
						break;
					case 2:
						// Opens the child view the same way as the -5 key, but tests
						// records.size() rather than count.
						if(this.records.size() != 0) {
							this.parentRow = this.list.table.selectedRow;
							this.list.table.selectedRow = 0;
							this.list.table.lastRow = 0;
							this.viewMode = 1;
							// parentPage keeps the top page, so leaving the child view returns to
							// it; the child view itself starts at page 1.
							this.parentPage = this.pageIndex;
							this.pageIndex = 1;
							this.setupMenu();
						}
						break;
					case 3:
						if(count != 0) {
							// Only asks for confirmation; the record is deleted when deleteCommand
							// reaches commandAction.
							this.deleteForm = new Form(StoreHelper.strings.get("ST"));
							StringItem message = new StringItem("", StoreHelper.strings.get("T04"));
							this.deleteForm.append(message);
							this.deleteForm.addCommand(StoreHelper.backCommand);
							this.deleteForm.addCommand(this.deleteCommand);
							this.deleteForm.setCommandListener(this);
							this.accounts.money.display.setCurrent(this.deleteForm);
						}
						break;
					default:
						break;
					}
				} else {
					switch(item) {
					case 0:
						this.accounts.money.display.setCurrent(this.buildAddEntryForm());
						break;
					case 1:
						if(count != 0) {
							this.accounts.money.display.setCurrent(this.buildEditEntryForm());
						}
						break;
					case 2:
						if(count != 0) {
							// In the child view the entry is deleted at once, with no confirmation
							// form.
							this.deleteRecord();
						}
					}
				}
			}
		} else {
			switch(keyCode) {
			case -7:
				// In the top view this hands the display back to the accounts canvas after
				// refreshing it; in the child view it returns to the top view on parentPage.
				if(this.viewMode == 0) {
					this.accounts.refreshView();
					this.accounts.money.display.setCurrent(this.accounts);
				} else {
					this.list.table.selectedRow = 0;
					this.list.table.lastRow = 0;
					this.parentRow = -1;
					this.viewMode = 0;
					this.pageIndex = this.parentPage;
					this.setupMenu();
				}
				break;
			case -6:
				this.list.menu.popupOpen = true;
				this.list.menu.selected = 0;
				// Places the menu at the left edge, its bottom edge one font height plus 5 above
				// the bottom of the list.
				this.list.menu.showAt(1, this.list.height - this.list.menu.backBuffer.getHeight() - this.list.context.font.getHeight() - 5);
				break;
			case -5:
				if(this.viewMode == 0) {
					if(this.records.size() > 0) {
						this.parentRow = this.list.table.selectedRow;
						this.list.table.selectedRow = 0;
						this.list.table.lastRow = 0;
						this.viewMode = 1;
						this.parentPage = this.pageIndex;
						this.pageIndex = 1;
						this.setupMenu();
					}
				} else if(count != 0) {
					this.accounts.money.display.setCurrent(this.buildEditEntryForm());
				}
				break;
			case -4:
				// Paging wraps: next from the last page goes to page 1, and previous from page 1
				// goes to the last page.
				if(this.pageIndex == this.pageCount) {
					this.pageIndex = 1;
				} else {
					++this.pageIndex;
				}

				// The selection returns to the first row because the new page may have fewer rows
				// than the old one.
				this.list.table.selectedRow = 0;
				this.list.table.lastRow = 0;
				this.updatePaging();
				break;
			case -3:
				if(this.pageIndex == 1) {
					this.pageIndex = this.pageCount;
				} else {
					--this.pageIndex;
				}

				this.list.table.selectedRow = 0;
				this.list.table.lastRow = 0;
				this.updatePaging();
				break;
			case -2:
				// table.paint redraws the table buffer so the moved selection shows in the next
				// repaint.
				this.list.table.selectNextRow();
				this.list.table.paint();
				break;
			case -1:
				this.list.table.selectPrevRow();
				this.list.table.paint();
			}
		}

		// Runs after every key so the table matches any change of viewMode, page or data made
		// above.
		this.updatePaging();
		this.repaint();
	}

	protected final void paint(Graphics g) {
		this.setFullScreenMode(true);
		this.list.paint();
		// RecordTable.buffer is the image list.paint has just drawn, copied whole to the screen
		// origin.
		g.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Rebuilds records from the store. Parents are read first and children are attached to them by
	 * loanId, then every list is sorted.
	 */
	private void loadRecords() {
		// Cleared first so a reload does not duplicate parents.
		this.records.removeAllElements();

		// first pass: top-level records (topLevel == 1)
		try {
			// Opening with create set to true yields an empty store when none exists yet.
			RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

			while(enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				byte[] data = store.getRecord(recordId);
				Loan record = new Loan(data);
				// recordId holds the record store id that later setRecord and deleteRecord calls
				// use.
				record.recordId = recordId;
				if(record.topLevel == 1) {
					this.records.addElement(record);
				}

				// Tracks the highest loanId over both parents and children, so the next parent added
				// gets an unused loanId.
				this.maxLoanId = record.loanId > this.maxLoanId?record.loanId:this.maxLoanId;
			}

			// Parents are sorted before children are attached, and each entries list is sorted
			// after the second pass.
			sortRecords(this.records);
			store.closeRecordStore();
		} catch (Exception e) {
		}

		// second pass: child entries (topLevel == 0) attached to the parent with the same loanId
		try {
			// A second pass over the store lets every child find its parent, wherever each one
			// falls in the enumeration order.
			RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

			while(enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				byte[] data = store.getRecord(recordId);
				Loan child = new Loan(data);
				child.recordId = recordId;
				// A child whose loanId matches no parent is not kept in the list.
				if(child.topLevel == 0) {
					for(int i = 0; i < this.records.size(); ++i) {
						if(child.loanId == ((Loan)this.records.elementAt(i)).loanId) {
							((Loan)this.records.elementAt(i)).entries.addElement(child);
							break;
						}
					}
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

		// Only non-empty entries lists are sorted; a failed pass leaves whatever was read before
		// the failure.
		for(int i = 0; i < this.records.size(); ++i) {
			if(((Loan)this.records.elementAt(i)).entries.size() > 0) {
				sortRecords(((Loan)this.records.elementAt(i)).entries);
			}
		}

	}

	/**
	 * In the top view this adds a parent. In the child view it adds an entry to the selected
	 * parent, updates the parent's balance and the chosen cash account, and stores both.
	 */
	private void addRecord(int accountIndex, int topLevel, int type, int date, int dueDate, String title, long amount, String description) {
		Loan record = new Loan();
		if(this.viewMode == 0) {
			// A new parent takes a loanId one above the highest seen, so no two parents share a
			// loanId.
			++this.maxLoanId;
			record.loanId = this.maxLoanId;
			// For a new parent, topLevel comes from the caller; commandAction passes 1.
			record.topLevel = topLevel;
			record.type = type;
			record.date = date;
			record.dueDate = dueDate;
			record.title = title;
			record.balance = amount;
			record.description = description;
			this.records.addElement(record);
			// Sorting may move the new parent anywhere in the list, since its place depends on its
			// date and type.
			sortRecords(this.records);
		} else {
			Loan parent = (Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow);
			// Children share their parent's loanId, and loadRecords relies on that to reattach them.
			record.loanId = parent.loanId;
			record.topLevel = topLevel;
			record.type = type;
			record.date = date;
			record.dueDate = dueDate;
			record.title = title;
			record.balance = amount;
			record.description = description;
			parent.entries.addElement(record);
			// accountIndex is a position in cashAccounts as buildAddEntryForm filled it, matching
			// the account choice the user made.
			Account account = (Account)this.cashAccounts.elementAt(accountIndex);
			// Type 3 entries reduce the parent balance and other entries increase it. The account
			// total moves the same way when the parent's type is 1 and the opposite way
			// otherwise. With an amount of 500 and a parent of type 1, a type 3 entry takes
			// 500 from both.
			if(type == 3) {
				parent.balance -= record.balance;
				if(parent.type != 1) {
					account.balance += amount;
				} else {
					account.balance -= amount;
				}
			} else {
				parent.balance += record.balance;
				if(parent.type == 1) {
					account.balance += amount;
				} else {
					account.balance -= amount;
				}
			}

			// The account is counted and saved, and the parent's new balance is written over its
			// stored record before the child itself is added to the store below.
			++account.entryCount;
			this.accounts.saveEntry(account);
			StoreHelper.setRecord(this.storeName, parent.recordId, parent.toBytes());
			sortRecords(parent.entries);
		}

		// Runs for parents and children alike; the returned store id is kept in recordId for later
		// updates and deletes.
		record.recordId = StoreHelper.addRecord(this.storeName, record.toBytes());
		// Selection resets to row 0 because sorting may have moved the rows.
		this.list.table.selectedRow = 0;
		this.updatePaging();
		// Runs after every add so the account totals reflect the new balances.
		this.accounts.updateTotals();
	}

	/**
	 * In the top view this deletes the selected parent and each of its children from the store; in
	 * the child view it deletes one entry and reverses its effect on the parent balance.
	 */
	private void deleteRecord() {
		Loan record;
		if(this.viewMode == 0) {
			// The selected parent is element (pageIndex - 1) * pageSize + selectedRow of records.
			if((record = (Loan)this.records.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow)).entries.size() > 0) {
				for(int i = 0; i < record.entries.size(); ++i) {
					Loan child = (Loan)record.entries.elementAt(i);
					StoreHelper.deleteRecord(this.storeName, child.recordId);
				}

				record.entries.removeAllElements();
			}

			StoreHelper.deleteRecord(this.storeName, record.recordId);
			this.records.removeElement(record);
		} else {
			// The entry's index inside the parent's entries follows the same page arithmetic,
			// using the child view's pageIndex.
			Loan child = (Loan)((Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
			record = (Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow);
			// Reverses the change addRecord made to the parent: a type 3 entry is added back and
			// any other is subtracted, so an entry of 500 on a type 3 row raises the parent
			// balance by 500.
			if(child.type != 3) {
				record.balance -= child.balance;
			} else {
				record.balance += child.balance;
			}

			// The parent's new balance is stored before the entry's record is deleted.
			StoreHelper.setRecord(this.storeName, record.recordId, record.toBytes());
			StoreHelper.deleteRecord(this.storeName, child.recordId);
			record.entries.removeElement(child);
		}

		// The row resets to 0 and updatePaging clamps pageIndex, since the deleted row may have
		// been the last on its page.
		this.list.table.selectedRow = 0;
		this.updatePaging();
		this.accounts.updateTotals();
	}

	public final void commandAction(Command command, Displayable displayable) {
		// A number field that holds no number keeps its form up, with nothing changed.
		try {
			// Back returns to this canvas from any form with nothing saved.
			if(command == StoreHelper.backCommand) {
				this.accounts.money.display.setCurrent(this);
			} else if(command == this.deleteCommand) {
				this.accounts.money.display.setCurrent(this);
				this.deleteRecord();
			} else if(displayable == this.addForm) {
				// A new parent starts with topLevel 1 and balance 0; accountIndex is not read on this
				// path.
				this.addRecord(-100, 1, this.typeChoice.getSelectedIndex(), Integer.parseInt(this.dateField.getString()), 0, this.nameField.getString(), 0L, this.noteField.getString());
				this.accounts.money.display.setCurrent(this);
			} else if(displayable == this.editForm) {
				// Index arithmetic as in handleKey; parseInt and parseCents run before any field
				// is assigned.
				Loan record = (Loan)this.records.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
				int date = Integer.parseInt(this.dateField.getString());
				long balance = StoreHelper.parseCents(this.amountField.getString());
				record.title = this.nameField.getString();
				record.date = date;
				record.description = this.noteField.getString();
				record.balance = balance;
				StoreHelper.setRecord(this.storeName, record.recordId, record.toBytes());
				// Re-sorted because date, the sort key, may have changed. Only the parent's own
				// fields change; its entries are left as they are.
				sortRecords(this.records);
				this.list.table.selectedRow = 0;
				this.updatePaging();
				this.accounts.updateTotals();
				this.accounts.money.display.setCurrent(this);
			} else if(displayable == this.addEntryForm) {
				Loan parent = (Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow);
				// An empty amount adds nothing, but the display still returns to this canvas.
				if(this.amountField.getString().length() > 0) {
					// The first type choice copies the parent's type and the second always gives
					// type 3, matching the two labels built in buildAddEntryForm.
					if(this.typeChoice.getSelectedIndex() == 0) {
						// A child is added with topLevel 0 and an empty title.
						this.addRecord(this.accountChoice.getSelectedIndex(), 0, parent.type, Integer.parseInt(this.dateField.getString()), Integer.parseInt(this.dueDateField.getString()), "", StoreHelper.parseCents(this.amountField.getString()), this.noteField.getString());
					} else {
						// When type 3 is chosen the due date field is off the form but still holds
						// its text, so parseInt still reads the value it had.
						this.addRecord(this.accountChoice.getSelectedIndex(), 0, 3, Integer.parseInt(this.dateField.getString()), Integer.parseInt(this.dueDateField.getString()), "", StoreHelper.parseCents(this.amountField.getString()), this.noteField.getString());
					}
				}

				this.accounts.money.display.setCurrent(this);
			} else if(displayable == this.editEntryForm) {
				Loan child = (Loan)((Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
				int date = Integer.parseInt(this.dateField.getString());
				// Type 3 entries have no due date field on the edit form, so their dueDate is left
				// alone.
				if(child.type != 3) {
					child.dueDate = Integer.parseInt(this.dueDateField.getString());
				}
				child.date = date;

				child.description = this.noteField.getString();
				StoreHelper.setRecord(this.storeName, child.recordId, child.toBytes());
				// Re-sorted because the date may have changed; the amount is never edited for an
				// entry.
				sortRecords(((Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries);
				this.list.table.selectedRow = 0;
				this.updatePaging();
				this.accounts.money.display.setCurrent(this);
			}
		} catch(NumberFormatException e) {
		}

	}

	/**
	 * Only the type choice carries the label D14, and only in the child view does it belong to the
	 * add entry form.
	 */
	public final void itemStateChanged(Item item) {
		String label = item.getLabel();
		if(label.equals(StoreHelper.strings.get("D14")) && this.viewMode == 1 && this.lastChoice != this.typeChoice.getSelectedIndex()) {
			// the due date field is only shown for the first type
			if(this.typeChoice.getSelectedIndex() == 0) {
				// Items are 0 account, 1 type, 2 date, 3 amount, 4 due date, 5 note; choosing the
				// second type deletes index 4, the due date, so the note moves to 4. Choosing the
				// first type again deletes index 4, now the note, and appends the due date and
				// then the note, restoring the order.
				this.addEntryForm.delete(4);
				this.addEntryForm.append(this.dueDateField);
				this.addEntryForm.append(this.noteField);
			} else {
				this.addEntryForm.delete(4);
			}

			this.lastChoice = this.typeChoice.getSelectedIndex();
		}

	}

	private Form buildAddEntryForm() {
		Loan parent = (Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow);
		// Reset because the new form starts on the first type with the due date field shown.
		this.lastChoice = 0;
		this.addEntryForm = new Form(StoreHelper.strings.get("M01"));
		this.cashAccounts.removeAllElements();

		// The Vector is refilled each time so its indices match this form's accountChoice.
		for(int i = 0; i < this.accounts.entries.size(); ++i) {
			int type;
			// Only accounts of type 0, 1 or 2 are offered. Indices in accountChoice are
			// positions in cashAccounts, and addRecord uses them to find the account to update.
			if((type = ((Account)this.accounts.entries.elementAt(i)).type) == 0 || type == 1 || type == 2) {
				this.cashAccounts.addElement(this.accounts.entries.elementAt(i));
			}
		}

		this.accountChoice = new ChoiceGroup(StoreHelper.strings.get("D54"), Choice.POPUP);

		for(int i = 0; i < this.cashAccounts.size(); ++i) {
			this.accountChoice.append(((Account)this.cashAccounts.elementAt(i)).title, null);
		}

		this.addEntryForm.append(this.accountChoice);
		this.typeChoice = new ChoiceGroup(StoreHelper.strings.get("D14"), Choice.POPUP);
		// The first choice is labelled with the parent's own type and the second is typeLabel(3),
		// the two types commandAction stores.
		this.typeChoice.append(typeLabel(parent.type), null);
		this.typeChoice.append(StoreHelper.strings.get("D19"), null);
		this.addEntryForm.append(this.typeChoice);
		// today's date as yyyymmdd
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int today = year * 10000 + (month + 1) * 100 + day;
		this.dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(today), 8, TextField.DECIMAL);
		this.addEntryForm.append(this.dateField);
		// Amount constraints come from settings rather than a fixed TextField constant.
		this.amountField = new TextField(StoreHelper.strings.get("D02"), "", 12, this.settings.amountConstraints);
		this.addEntryForm.append(this.amountField);
		// Adding 10000 to a yyyymmdd number raises the year by one and keeps the month and day.
		this.dueDateField = new TextField(StoreHelper.strings.get("D23"), Integer.toString(today + 10000), 8, TextField.DECIMAL);
		this.addEntryForm.append(this.dueDateField);
		this.noteField = new TextField(StoreHelper.strings.get("D04"), "", 32, TextField.ANY);
		this.addEntryForm.append(this.noteField);
		this.addEntryForm.addCommand(StoreHelper.backCommand);
		this.addEntryForm.addCommand(StoreHelper.okCommand);
		this.addEntryForm.setCommandListener(this);
		// The item state listener is set only on this form, so itemStateChanged reacts only to it.
		this.addEntryForm.setItemStateListener(this);
		return this.addEntryForm;
	}

	/**
	 * The child's index is found as in deleteRecord; the amount shows as text only, and the due
	 * date field is added only for entries that are not type 3, matching commandAction.
	 */
	private Form buildEditEntryForm() {
		Loan child = (Loan)((Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries.elementAt((this.pageIndex - 1) * this.pageSize + this.list.table.selectedRow);
		this.editEntryForm = new Form(StoreHelper.strings.get("M02"));
		StringItem typeItem = new StringItem(StoreHelper.strings.get("D14"), typeLabel(child.type));
		this.editEntryForm.append(typeItem);
		this.dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(child.date), 8, TextField.DECIMAL);
		this.editEntryForm.append(this.dateField);
		StringItem amountItem = new StringItem(StoreHelper.strings.get("D02"), StoreHelper.formatCents(child.balance));
		this.editEntryForm.append(amountItem);
		if(child.type != 3) {
			this.dueDateField = new TextField(StoreHelper.strings.get("D23"), Integer.toString(child.dueDate), 8, TextField.DECIMAL);
			this.editEntryForm.append(this.dueDateField);
		}

		this.noteField = new TextField(StoreHelper.strings.get("D04"), child.description, 32, TextField.ANY);
		this.editEntryForm.append(this.noteField);
		this.editEntryForm.addCommand(StoreHelper.backCommand);
		this.editEntryForm.addCommand(StoreHelper.okCommand);
		this.editEntryForm.setCommandListener(this);
		return this.editEntryForm;
	}

	// Bubble sort, descending by date, then by type.
	private static void sortRecords(Vector records) {
		// The flag ends the passes as soon as one makes no swap; a Vector of 0 or 1 elements runs
		// no pass at all.
		int swapped = 1;
		for(int pass = 0; swapped == 1 && pass < records.size() - 1; ++pass) {
			swapped = 0;

			for(int i = 0; i < records.size() - pass - 1; ++i) {
				Loan current = (Loan)records.elementAt(i);
				Loan next = (Loan)records.elementAt(i + 1);
				// The later date comes first, and on equal dates the higher type comes first, so
				// dates 5 and 9 swap to 9 then 5, and a type 3 entry goes before a type 1 entry of
				// the same date.
				if(current.date < next.date || current.date == next.date && current.type < next.type) {
					Loan temp = (Loan)records.elementAt(i);
					records.setElementAt(records.elementAt(i + 1), i);
					records.setElementAt(temp, i + 1);
					swapped = 1;
				}
			}
		}

	}

	private void setupMenu() {
		if(this.viewMode == 0) {
			// The order of these items must match the switch cases in handleKey: four items in the
			// top view and three in the child view.
			this.list.menu.items[0] = StoreHelper.strings.get("M01");
			this.list.menu.items[1] = StoreHelper.strings.get("M02");
			this.list.menu.items[2] = StoreHelper.strings.get("M04");
			this.list.menu.items[3] = StoreHelper.strings.get("M06");
			this.list.menu.itemCount = 4;
			this.list.table.setColumn(StoreHelper.strings.get("F10"), -1, 0);
			this.list.table.setColumn(StoreHelper.strings.get("F11"), -1, 1);
			this.list.table.setColumn(StoreHelper.strings.get("F02"), 1, 2);
			this.list.table.setColumn(StoreHelper.strings.get("F06"), -1, 3);
		} else {
			this.list.menu.items[0] = StoreHelper.strings.get("M01");
			this.list.menu.items[1] = StoreHelper.strings.get("M02");
			this.list.menu.items[2] = StoreHelper.strings.get("M05");
			this.list.menu.itemCount = 3;
			this.list.table.setColumn(StoreHelper.strings.get("F05"), -1, 0);
			this.list.table.setColumn(StoreHelper.strings.get("F11"), -1, 1);
			this.list.table.setColumn(StoreHelper.strings.get("F02"), 1, 2);
			this.list.table.setColumn(StoreHelper.strings.get("F06"), -1, 3);
		}

		// Called after the items change so the menu is laid out for the new item count.
		this.list.menu.layout();
	}

	private static String typeLabel(int type) {
		switch(type) {
		case 0:
			return StoreHelper.strings.get("D17");
		case 1:
			return StoreHelper.strings.get("D18");
		case 3:
			return StoreHelper.strings.get("D19");
		default:
			// Type 2, or any type other than 0, 1 and 3, gets this label.
			return StoreHelper.strings.get("D22");
		}
	}

	private void updatePaging() {
		if(this.viewMode == 0) {
			// pageCount is size divided by pageSize, rounded up, and at least 1; 23 records with
			// pageSize 10 give 2, raised to 3 by the remainder of 3.
			this.pageCount = this.records.size() / this.pageSize;
			this.pageCount = this.records.size() % this.pageSize > 0?this.pageCount + 1:this.pageCount;
			this.pageCount = this.pageCount == 0?1:this.pageCount;
			// After a delete empties the last page, the list shows the page before it.
			this.pageIndex = this.pageIndex > this.pageCount?this.pageCount:this.pageIndex;
			// A page past size / pageSize is the last partial one: with 23 records page 3 shows 3
			// rows and page 2 shows 10; with no records page 1 shows 0 rows.
			int rows = this.pageIndex > this.records.size() / this.pageSize?this.records.size() % this.pageSize:this.pageSize;
			this.list.table.visibleRows = rows;
			this.list.table.clearRows();

			for(int row = 0; row < rows; ++row) {
				Loan record = (Loan)this.records.elementAt((this.pageIndex - 1) * this.pageSize + row);
				String[] cells = new String[4];
				cells[0] = record.title;
				cells[1] = typeLabel(record.type);
				cells[2] = StoreHelper.formatCents(record.balance);
				cells[3] = record.description;
				this.list.table.setRow(cells, row);
			}

			String pageText = Integer.toString(this.pageIndex) + "/" + Integer.toString(this.pageCount);
			this.list.table.setFooterText(StoreHelper.strings.get("F22"), pageText);
		} else {
			// The same paging is applied to the opened parent's entries.
			Vector children = ((Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow)).entries;
			Loan parent = (Loan)this.records.elementAt((this.parentPage - 1) * this.pageSize + this.parentRow);
			this.pageCount = children.size() / this.pageSize;
			this.pageCount = children.size() % this.pageSize > 0?this.pageCount + 1:this.pageCount;
			this.pageCount = this.pageCount == 0?1:this.pageCount;
			this.pageIndex = this.pageIndex > this.pageCount?this.pageCount:this.pageIndex;
			int rows = this.pageIndex > children.size() / this.pageSize?children.size() % this.pageSize:this.pageSize;
			this.list.table.visibleRows = rows;
			this.list.table.clearRows();

			for(int row = 0; row < rows; ++row) {
				Loan child = (Loan)children.elementAt((this.pageIndex - 1) * this.pageSize + row);
				String[] cells = new String[4];
				cells[0] = Integer.toString(child.date);
				cells[1] = typeLabel(child.type);
				cells[2] = StoreHelper.formatCents(child.balance);
				cells[3] = child.description;
				this.list.table.setRow(cells, row);
				// Type 3 rows are flagged through rowStates so the table can draw them apart.
				if(child.type == 3) {
					this.list.table.rowStates[row] = 1;
				}
			}

			String pageText = Integer.toString(this.pageIndex) + "/" + Integer.toString(this.pageCount);
			// The footer joins the F23 text with the parent's title and shows the page as
			// index/count.
			this.list.table.setFooterText(StoreHelper.strings.get("F23") + parent.title, pageText);
		}

	}

	/**
	 * Returns false on any exception, such as a failure to open or write the file, and true after
	 * both streams close.
	 */
	public final boolean saveRecords(String path) {
		// each record's child entries are written before the record itself
		try {
			FileConnection connection;
			// An existing file is deleted and recreated, so no bytes remain from a longer earlier
			// export.
			if(!(connection = (FileConnection)Connector.open(path + "money.005", Connector.READ_WRITE)).exists()) {
				connection.create();
			} else {
				connection.delete();
				connection.create();
			}

			DataOutputStream stream = connection.openDataOutputStream();

			// Parents are written in their sorted order, each after its children, with the same
			// eight fields each time and without recordId.
			for(int i = 0; i < this.records.size(); ++i) {
				Loan record;
				if((record = (Loan)this.records.elementAt(i)).entries.size() > 0) {
					for(int j = 0; j < record.entries.size(); ++j) {
						Loan child = (Loan)record.entries.elementAt(j);
						stream.writeInt(child.loanId);
						stream.writeInt(child.topLevel);
						stream.writeInt(child.type);
						stream.writeInt(child.date);
						stream.writeInt(child.dueDate);
						stream.writeUTF(child.title);
						stream.writeLong(child.balance);
						stream.writeUTF(child.description);
					}
				}

				stream.writeInt(record.loanId);
				stream.writeInt(record.topLevel);
				stream.writeInt(record.type);
				stream.writeInt(record.date);
				stream.writeInt(record.dueDate);
				stream.writeUTF(record.title);
				stream.writeLong(record.balance);
				stream.writeUTF(record.description);
			}

			stream.close();
			connection.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Adds each record read to the store as it goes; the in-memory lists are not reloaded here.
	 */
	public final void importRecords(String path, int version) {
		FileConnection connection = null;
		DataInputStream stream = null;

		try {
			connection = (FileConnection)Connector.open(path + "money.005");
			stream = connection.openDataInputStream();
			// One Loan object is reused because toBytes turns each filled record into bytes before
			// the next read.
			Loan record = new Loan();
			// reads until the end of the file ends the loop with an exception
			if(version >= 400) {
				// The field order must match the order saveRecords writes.
				while(true) {
					record.loanId = stream.readInt();
					record.topLevel = stream.readInt();
					record.type = stream.readInt();
					record.date = stream.readInt();
					record.dueDate = stream.readInt();
					record.title = stream.readUTF();
					record.balance = stream.readLong();
					record.description = stream.readUTF();
					record.recordId = StoreHelper.addRecord(this.storeName, record.toBytes());
				}
			}
			// An older backup is not read, and its file is closed here.
			stream.close();
			connection.close();
		} catch (Exception e) {
			try {
				// A null connection means the file never opened, so there is nothing to close.
				if(connection == null) {
					return;
				}

				if(stream != null) {
					stream.close();
				}
				connection.close();
			} catch (Exception closeError) {
			}
		}

	}
}
