/*
 * Shows the stored transaction records as a paged table sorted by date on a full-screen canvas. It
 * lets the user edit, delete, filter, back up, restore and export them as CSV. loadRecords reads
 * record store "0001" and keeps the records that pass the filter fields set by the setters,
 * sorting them newest first if asked. refreshList then turns the current page of the records
 * vector into table rows. Pointer and key events all go through handleKey, whose menu actions open
 * edit and delete forms that report back to commandAction, where account balances are adjusted and
 * stored records rewritten or removed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

public final class LedgerCanvas extends Canvas
	implements CommandListener,
			   ItemStateListener {
	private Money midlet;
	private AccountCanvas accounts;
	private CategoryCanvas categories;
	private AppContext theme;
	/**
	 * Other code sets this before showing the list; the back branch of handleKey reads it to pick
	 * the previous screen.
	 */
	int returnTarget = 0;
	private ScreenView screen;
	/**
	 * Rows per page, replaced by theme.pageSize in the constructor; all page arithmetic divides by
	 * it.
	 */
	private int pageSize = 10;
	/**
	 * Records that passed the filters in the last load, in display order. Row r of page p is
	 * element (p - 1) * pageSize + r, so row 3 of page 2 with 10 rows per page is element 13.
	 */
	Vector records;
	/**
	 * 1-based current page, pulled back into 1..pageCount by refreshList.
	 */
	private int pageIndex = 1;
	private int pageCount = 1;
	/**
	 * 0 keeps every type; any other value n keeps only records of type n - 1, and only then are
	 * the category and subcategory filters applied.
	 */
	private int typeFilter = 0;
	private boolean dateFilterOn = false;
	private int minDate;
	private int maxDate;
	/**
	 * -100 here and in the subcategory and account filters means no filter.
	 */
	private int categoryFilter = -100;
	private int subcategoryFilter = -100;
	private boolean amountFilterOn = false;
	private long minAmount;
	private long maxAmount;
	private int accountFilter = -100;
	/**
	 * Substring each kept note must contain; resetFilters sets it to the empty string, which every
	 * note contains.
	 */
	private String keyword;
	private Form dialogForm;
	/**
	 * Both delete commands carry the same label; commandAction tells them apart by object
	 * identity.
	 */
	private Command deleteOneCommand = new Command(StoreHelper.strings.get("M05"), Command.OK, 3);
	private Command deleteAllCommand = new Command(StoreHelper.strings.get("M05"), Command.OK, 3);
	private Form editForm;
	private TextField dateField;
	private ChoiceGroup categoryChoice;
	private ChoiceGroup subcategoryChoice;
	private ChoiceGroup accountChoice;
	private TextField amountField;
	private TextField noteField;
	/**
	 * Checkbox on the edit and delete forms: when ticked, account balances are left as they are.
	 * Each form creates a fresh, unticked one.
	 */
	ChoiceGroup keepBalanceChoice;
	/**
	 * Account id the record had when the edit form was built, used on save to see whether the user
	 * moved it to another account.
	 */
	private int editAccountId;

	/**
	 * Builds the six-item popup menu, with items 1 and 4 blank, and the five table columns, then
	 * calls refreshList on the still empty list, which shows page 1 of 1 with no rows.
	 */
	LedgerCanvas(Money midlet, AccountCanvas accounts, CategoryCanvas categories, AppContext theme) {
		setFullScreenMode(true);
		this.midlet = midlet;
		this.accounts = accounts;
		this.categories = categories;
		this.theme = theme;
		this.pageSize = theme.pageSize;
		theme.label += AppContext.lastDigit(theme.buffer[9] + theme.buffer[13]);
		this.screen = new ScreenView(theme, getWidth(), getHeight(), 6, 5);
		this.screen.menu.items[0] = StoreHelper.strings.get("M02");
		this.screen.menu.items[1] = "";
		this.screen.menu.items[2] = StoreHelper.strings.get("M06");
		this.screen.menu.items[3] = StoreHelper.strings.get("M07");
		this.screen.menu.items[4] = "";
		this.screen.menu.items[5] = StoreHelper.strings.get("M31");
		this.screen.menu.layout();
		theme.label += AppContext.lastDigit(theme.buffer[10] - theme.buffer[2]);
		this.screen.table.setColumn("◎", -1, 0);
		this.screen.table.setColumn(StoreHelper.strings.get("F05"), -1, 1);
		this.screen.table.setColumn(StoreHelper.strings.get("F18"), -1, 2);
		this.screen.table.setColumn(StoreHelper.strings.get("F19"), -1, 3);
		this.screen.table.setColumn(StoreHelper.strings.get("F02"), 1, 4);
		this.records = new Vector();
		theme.label += AppContext.lastDigit(theme.buffer[11] * theme.buffer[8]);
		refreshList();
	}

	/**
	 * A press only highlights the table row or tab under the pointer, or the menu item while the
	 * popup is open; the action happens on release in pointerReleased.
	 */
	protected final void pointerPressed(int x, int y) {
		if (this.screen.menu.popupOpen == false) {
			int row = this.screen.table.rowAt(y);
			if (row >= 0) {
				this.screen.table.selectedRow = row;
				updatePageInfo();
				repaint();
			}
			// A press that hits no tab returns here without the final repaint; the row branch
			// above has already repainted.
			int tab = this.screen.tabBar.hitTest(x, y);
			if (tab < 0) {
				return;
			}
			this.screen.tabBar.selected = tab;
		} else {
			int item = this.screen.menu.itemAt(x, y);
			if (item >= 0) {
				this.screen.menu.selected = item;
			}
		}
		repaint();
	}

	/**
	 * Turns taps into the same key codes keyPressed receives, so touch and keys share handleKey.
	 */
	protected final void pointerReleased(int x, int y) {
		if (this.screen.menu.popupOpen == false) {
			int row = this.screen.table.rowAt(y);
			// A row acts only when pressed and released on the same row. The first tap stores it
			// in lastRow, and a second tap on that row opens the edit form.
			if ((row >= 0) && (row == this.screen.table.selectedRow)) {
				if (this.screen.table.selectedRow == this.screen.table.lastRow) {
					handleKey(-5);
				} else {
					this.screen.table.lastRow = this.screen.table.selectedRow;
				}
			}
			// Bottom-left area, as wide as the left soft label plus 8 pixels and one font height
			// plus 4 tall, opens the popup menu.
			if ((x >= 0) && (x <= this.theme.font.stringWidth(StoreHelper.strings.get("SM")) + 8) && (y >= this.screen.height - this.theme.font.getHeight() - 4) && (y <= this.screen.height)) {
				handleKey(-6);
				repaint();
				return;
			}
			// The matching bottom-right area takes the back action.
			if ((x >= this.screen.width - this.theme.font.stringWidth(StoreHelper.strings.get("SR")) - 8) && (x <= this.screen.width) && (y >= this.screen.height - this.theme.font.getHeight() - 4) && (y <= this.screen.height)) {
				handleKey(-7);
				return;
			}
			int tab = this.screen.tabBar.hitTest(x, y);
			// A tab fires only when released on the tab that was pressed; tabs 0 to 4 map to
			// previous page, row up, edit, row down and next page.
			if ((tab >= 0) && (tab == this.screen.tabBar.selected)) {
				switch (tab) {
				case 0:
					handleKey(-3);
					break;
				case 1:
					handleKey(-1);
					break;
				case 2:
					handleKey(-5);
					break;
				case 3:
					handleKey(-2);
					break;
				case 4:
					handleKey(-4);
				}
			}
			// The tab highlight is cleared after every release, whether or not a tab fired.
			this.screen.tabBar.selected = -1;
			repaint();
		} else {
			int item = this.screen.menu.itemAt(x, y);
			// With the popup open, releasing on the item that was pressed runs it through the edit
			// key code.
			if ((item >= 0) && (this.screen.menu.selected == item)) {
				handleKey(-5);
				repaint();
			} else if (item < 0) {
				// A tap outside the menu closes it on its release, so that tap reaches nothing
				// beneath it.
				this.screen.menu.popupOpen = false;
				repaint();
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		handleKey(keyCode);
		repaint();
	}

	protected final void keyRepeated(int keyCode) {
		handleKey(keyCode);
		repaint();
	}

	/**
	 * With the popup open, the menu interprets the key and only a returned index of 0 or more runs
	 * an item. With it closed, -1 and -2 move the row, -3 and -4 page backward and forward, -5
	 * edits, -6 opens the menu and -7 goes back.
	 */
	private void handleKey(int key) {
		if (this.screen.menu.popupOpen == true) {
			int action = this.screen.menu.handleKey(key);
			if (action >= 0) {
				switch (action) {
				case 0:
					// Editing needs at least one record, since buildEditForm indexes into records.
					if (this.records.size() > 0) {
						this.midlet.display.setCurrent(buildEditForm());
					}
					break;
				case 2:
					// Delete-one confirmation; commandAction deletes the selected record when its
					// command is chosen.
					this.dialogForm = new Form(StoreHelper.strings.get("M06"));
					this.dialogForm.append(new StringItem("", StoreHelper.strings.get("T04")));
					this.keepBalanceChoice = new ChoiceGroup("", Choice.MULTIPLE);
					this.keepBalanceChoice.append(StoreHelper.strings.get("T05"), null);
					this.keepBalanceChoice.setSelectedFlags(new boolean[1]);
					this.dialogForm.append(this.keepBalanceChoice);
					this.dialogForm.append(new StringItem(StoreHelper.strings.get("D28"), StoreHelper.strings.get("T06")));
					this.dialogForm.addCommand(StoreHelper.backCommand);
					this.dialogForm.addCommand(this.deleteOneCommand);
					this.dialogForm.setCommandListener(this);
					this.midlet.display.setCurrent(this.dialogForm);
					break;
				case 3:
					// Delete-all confirmation; deleteListed removes every record now in the list,
					// that is, all that pass the current filters.
					this.dialogForm = new Form(StoreHelper.strings.get("M07"));
					this.dialogForm.append(new StringItem("", StoreHelper.strings.get("T07")));
					this.keepBalanceChoice = new ChoiceGroup("", Choice.MULTIPLE);
					this.keepBalanceChoice.append(StoreHelper.strings.get("T05"), null);
					this.keepBalanceChoice.setSelectedFlags(new boolean[1]);
					this.dialogForm.append(this.keepBalanceChoice);
					this.dialogForm.append(new StringItem(StoreHelper.strings.get("D28"), StoreHelper.strings.get("T06")));
					this.dialogForm.addCommand(StoreHelper.backCommand);
					this.dialogForm.addCommand(this.deleteAllCommand);
					this.dialogForm.setCommandListener(this);
					this.midlet.display.setCurrent(this.dialogForm);
					break;
				case 5:
					// rangeMode, showAssets and returnTarget are set on the statistics screen
					// before refreshTotals, so its totals are computed with these settings.
					this.midlet.mainScreen.stats.rangeMode = 3;
					this.midlet.mainScreen.stats.showAssets = false;
					this.midlet.mainScreen.stats.returnTarget = 1;
					this.midlet.mainScreen.stats.refreshTotals();
					this.midlet.display.setCurrent(this.midlet.mainScreen.stats);
					break;
				}
			}
		} else {
			switch (key) {
			case -5:
				if (this.records.size() > 0) {
					this.midlet.display.setCurrent(buildEditForm());
				}
				break;
			case -4:
				// Paging wraps: next from the last page goes to page 1, and previous from page 1
				// goes to the last. Both reset the selection to the first row and rebuild the
				// rows.
				if (this.pageIndex == this.pageCount) {
					this.pageIndex = 1;
				} else {
					this.pageIndex += 1;
				}
				this.screen.table.selectedRow = 0;
				this.screen.table.lastRow = 0;
				refreshList();
				break;
			case -3:
				if (this.pageIndex == 1) {
					this.pageIndex = this.pageCount;
				} else {
					this.pageIndex -= 1;
				}
				this.screen.table.selectedRow = 0;
				this.screen.table.lastRow = 0;
				refreshList();
				break;
			case -2:
				// Moving the row only updates the footer and repaints the table; no rows are
				// rebuilt.
				this.screen.table.selectNextRow();
				updatePageInfo();
				this.screen.table.paint();
				break;
			case -1:
				this.screen.table.selectPrevRow();
				updatePageInfo();
				this.screen.table.paint();
				break;
			case -7:
				// returnTarget chooses where back returns: 0 to the main screen, 1 to the line
				// chart, 2 to the bar chart. It is always reset to 0.
				switch (this.returnTarget) {
				case 0:
					this.returnTarget = 0;
					this.midlet.showMainScreen();
					break;
				case 1:
					this.returnTarget = 0;
					this.midlet.display.setCurrent(this.midlet.mainScreen.stats.lineChart);
					break;
				case 2:
					this.returnTarget = 0;
					this.midlet.display.setCurrent(this.midlet.mainScreen.stats.barChart);
				}
				break;
			case -6:
				// Opens the popup with its first item selected, placed at x 1 so its bottom sits
				// just above the soft-key bar.
				this.screen.menu.popupOpen = true;
				this.screen.menu.selected = 0;
				this.screen.menu.showAt(1, this.screen.height - this.screen.menu.backBuffer.getHeight() - this.screen.context.font.getHeight() - 5);
			}
		}
		repaint();
	}

	protected final void paint(Graphics graphics) {
		setFullScreenMode(true);
		this.screen.paint();
		// The screen draws into the shared RecordTable.buffer, which is then copied to the canvas.
		graphics.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Only the category choice of the edit form, found by its label, is handled. Its subcategory
	 * choice is rebuilt from the newly chosen category's entries plus one extra final item, which
	 * commandAction saves as subgroupId 0.
	 */
	public final void itemStateChanged(Item item) {
		String label;
		if ((label = item.getLabel()).equals(StoreHelper.strings.get("D03"))) {
			this.subcategoryChoice.deleteAll();
			Vector subcategories = ((Category) this.categories.records.elementAt(this.categoryChoice.getSelectedIndex())).entries;
			for (int index = 0; index < subcategories.size(); index++) {
				Category entry = (Category) subcategories.elementAt(index);
				this.subcategoryChoice.append(entry.title, null);
			}
			this.subcategoryChoice.append(StoreHelper.strings.get("D22"), null);
			return;
		}
	}

	/**
	 * Returns false when the store could not be read to its end, so the list holds only part of
	 * the records that pass the filters.
	 */
	public final boolean loadRecords(boolean refresh) {
		// The vector is cleared before reading, so it holds only this load's matches. refresh true
		// sorts them newest first; false keeps enumeration order. The page is rebuilt either way.
		StoreHelper.resetGauge();
		this.records.removeAllElements();
		RecordStore store = null;
		RecordEnumeration enumerator = null;
		boolean complete = true;
		try {
			store = RecordStore.openRecordStore("0001", true);
			enumerator = store.enumerateRecords(null, null, false);
			int count = 0;
			while (enumerator.hasNextElement()) {
				int recordId = enumerator.nextRecordId();
				byte[] recordData = store.getRecord(recordId);
				Transaction ledgerRecord = new Transaction(recordData);
				ledgerRecord.recordId = recordId;
				// The progress gauge advances on records 0, 25, 50 and so on, counting every
				// record read, including those later filtered out.
				if (count++ % 25 == 0) {
					StoreHelper.advanceGauge();
				}
				// With no type filter, the category and subcategory filters are not applied.
				if (this.typeFilter == 0) {
					if ((this.dateFilterOn == true) && (ledgerRecord.date < this.minDate || ledgerRecord.date > this.maxDate)) {
						continue;
					}
					if ((this.amountFilterOn == true) && (ledgerRecord.amount < this.minAmount || ledgerRecord.amount > this.maxAmount)) {
						continue;
					}
					if ((this.accountFilter != -100) && (ledgerRecord.accountId != this.accountFilter)) {
						continue;
					}
					// An empty keyword keeps every note, since indexOf of an empty string returns
					// 0.
					if (ledgerRecord.note.indexOf(this.keyword) == -1) {
						continue;
					}
				} else {
					// typeFilter is the record type plus one: 1 keeps type 0 and 2 keeps type 1.
					if (this.typeFilter - 1 != ledgerRecord.type) {
						continue;
					}
					if ((this.dateFilterOn == true) && (ledgerRecord.date < this.minDate || ledgerRecord.date > this.maxDate)) {
						continue;
					}
					if ((this.categoryFilter != -100) && (ledgerRecord.groupId != this.categoryFilter)) {
						continue;
					}
					if ((this.subcategoryFilter != -100) && (ledgerRecord.subgroupId != this.subcategoryFilter)) {
						continue;
					}
					if ((this.amountFilterOn == true) && (ledgerRecord.amount < this.minAmount || ledgerRecord.amount > this.maxAmount)) {
						continue;
					}
					if ((this.accountFilter != -100) && (ledgerRecord.accountId != this.accountFilter)) {
						continue;
					}
					if (ledgerRecord.note.indexOf(this.keyword) == -1) {
						continue;
					}
				}
				this.records.addElement(ledgerRecord);
			}
			store.closeRecordStore();
		} catch (Exception failed) {
			complete = false;
			try {
				store.closeRecordStore();
				enumerator.destroy();
			} catch (Exception ignored) {
			}
		}
		 System.gc();
		if (refresh == true) {
			// On an empty list this is sortRecords(0, -1), which does nothing because its loop
			// needs start < end.
			sortRecords(0, this.records.size() - 1);
		}
		refreshList();
		return complete;
	}

	/**
	 * The account choice lists the entries of type 0 or above, so position p is the p-th of
	 * those.
	 */
	private Account chosenAccount() {
		// Counts position down at each account of type 0 or above and returns the one where it
		// reaches 0. With types -1, 0, 2 and position 1, it returns the third account.
		int position = this.accountChoice.getSelectedIndex();
		for (int index = 0; ; index++) {
			Account entry = (Account) this.accounts.entries.elementAt(index);
			if (entry.type >= 0 && position-- == 0) {
				return entry;
			}
		}
	}

	/**
	 * Linear search by id; returns null when no account has that id.
	 */
	private Account findAccount(int accountId) {
		for (int index = 0; index < this.accounts.entries.size(); index++) {
			Account entry;
			if ((entry = (Account) this.accounts.entries.elementAt(index)).accountId == accountId) {
				return entry;
			}
		}
		return null;
	}

	private static String typeLabel(int type) {
		if (type == 0) {
			return StoreHelper.strings.get("D15");
		}
		return StoreHelper.strings.get("D16");
	}

	/**
	 * Switches the category canvas to mode type + 1 so its records list holds that type's
	 * categories, then searches it by groupId, falling back to the D51 label. The mode change
	 * remains in effect afterwards.
	 */
	private String categoryName(int type, int groupId) {
		this.categories.setMode(type + 1);
		for (int index = 0; index < this.categories.records.size(); index++) {
			Category entry;
			if ((entry = (Category) this.categories.records.elementAt(index)).groupId == groupId) {
				return entry.title;
			}
		}
		return StoreHelper.strings.get("D51");
	}

	/**
	 * Searches the subcategory lists of every category of that type. A subcategory is matched by
	 * subgroupId alone, not within the record's group, and the first match wins.
	 */
	private String subcategoryName(int type, int subgroupId) {
		this.categories.setMode(type + 1);
		for (int index = 0; index < this.categories.records.size(); index++) {
			Vector subcategories = ((Category) this.categories.records.elementAt(index)).entries;
			for (int otherIndex = 0; otherIndex < subcategories.size(); otherIndex++) {
				Category entry;
				if (subgroupId == (entry = (Category) subcategories.elementAt(otherIndex)).subgroupId) {
					return entry.title;
				}
			}
		}
		return StoreHelper.strings.get("D51");
	}

	/**
	 * Same search as findAccount, but returns the title, or the D51 label for an unknown id.
	 */
	private String accountName(int accountId) {
		for (int index = 0; index < this.accounts.entries.size(); index++) {
			Account entry;
			if ((entry = (Account) this.accounts.entries.elementAt(index)).accountId == accountId) {
				return entry.title;
			}
		}
		return StoreHelper.strings.get("D51");
	}

	/**
	 * The filter setters only store values; they take effect on the next loadRecords.
	 */
	public final void setDateRange(boolean enabled, int min, int max) {
		this.dateFilterOn = enabled;
		this.minDate = min;
		this.maxDate = max;
	}

	public final void setType(int type) {
		this.typeFilter = type;
	}

	public final void setCategoryFilter(int categoryId) {
		this.categoryFilter = categoryId;
	}

	public final void setSubcategoryFilter(int subcategoryId) {
		this.subcategoryFilter = subcategoryId;
	}

	public final void setAmountRange(boolean enabled, long min, long max) {
		this.amountFilterOn = enabled;
		this.minAmount = min;
		this.maxAmount = max;
	}

	public final void setAccountFilter(int accountId) {
		this.accountFilter = accountId;
	}

	public final void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * Returns every filter to its no-filter value and goes back to page 1, row 0; the list itself
	 * changes only on the next load.
	 */
	public final void resetFilters() {
		this.typeFilter = 0;
		this.dateFilterOn = false;
		this.categoryFilter = -100;
		this.subcategoryFilter = -100;
		this.amountFilterOn = false;
		this.accountFilter = -100;
		this.keyword = "";
		this.screen.table.selectedRow = 0;
		this.pageIndex = 1;
		this.pageCount = 1;
	}

	/**
	 * Deletes every listed record, always taking element 0 until the vector is empty. A balance
	 * revert undoes the record's effect: a type 0 amount is added back and any other type's amount
	 * taken away. Accounts of type 3 or above are not changed.
	 */
	public final void deleteListed() {
		while (this.records.size() > 0) {
			Transaction ledgerRecord = (Transaction) this.records.elementAt(0);
			boolean[] selection = new boolean[1];
			this.keepBalanceChoice.getSelectedFlags(selection);
			Account account;
			// unless the checkbox is set, the account balance is rolled back
			if (!selection[0] && (account = this.findAccount(ledgerRecord.accountId)).type < 3) {
				if (ledgerRecord.type == 0) {
					account.balance += ledgerRecord.amount;
				} else {
					account.balance -= ledgerRecord.amount;
				}
				this.accounts.saveEntry(account);
			}
			// The store record is removed by its id and the list entry separately, which is what
			// moves the loop forward.
			StoreHelper.deleteRecord("0001", ledgerRecord.recordId);
			this.records.removeElement(ledgerRecord);
		}
		this.screen.table.selectedRow = 0;
		refreshList();
	}

	/**
	 * Handles the back command of every form, the two delete confirmations and the edit form's OK
	 * command. Back returns to the list with nothing changed.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == StoreHelper.backCommand) {
			this.midlet.display.setCurrent(this);
			return;
		}
		if (command == this.deleteOneCommand) {
			if (this.records.size() > 0) {
				// Deletes the selected record of the current page, with the same balance revert as
				// deleteListed, then selects the first row.
				Transaction ledgerRecord = (Transaction) this.records.elementAt((this.pageIndex - 1) * this.pageSize + this.screen.table.selectedRow);
				boolean[] selection = new boolean[1];
				this.keepBalanceChoice.getSelectedFlags(selection);
				Account account;
				if (!selection[0] && (account = this.findAccount(ledgerRecord.accountId)).type < 3) {
					if (ledgerRecord.type == 0) {
						account.balance += ledgerRecord.amount;
					} else {
						account.balance -= ledgerRecord.amount;
					}
					this.accounts.saveEntry(account);
				}
				StoreHelper.deleteRecord("0001", ledgerRecord.recordId);
				this.records.removeElement(ledgerRecord);
				this.screen.table.selectedRow = 0;
				refreshList();
			}
			this.midlet.display.setCurrent(this);
			return;
		}
		if (command == this.deleteAllCommand) {
			deleteListed();
			this.midlet.display.setCurrent(this);
			return;
		}
		// Any other command from the edit form saves it; the record is found again from the
		// current page and selected row.
		if (displayable == this.editForm) {
			Transaction ledgerRecord = (Transaction) this.records.elementAt((this.pageIndex - 1) * this.pageSize + this.screen.table.selectedRow);
			// Date and amount are read before any balance moves. One that is no number keeps the
			// form up, with the record and the balances as they were.
			int date;
			long amount;
			try {
				date = Integer.parseInt(this.dateField.getString());
				amount = StoreHelper.parseCents(this.amountField.getString());
			} catch (NumberFormatException e) {
				return;
			}
			boolean[] selection = new boolean[1];
			this.keepBalanceChoice.getSelectedFlags(selection);
			if (!(selection[0] == true)) {
				Account account;
				// If the account is unchanged, only the difference is applied. For a type 0 record
				// going from 500 to 800, balance drops by 300.
				if ((account = chosenAccount()).accountId == this.editAccountId) {
					// Accounts of type 3 or above keep their balance, but the entry is saved
					// either way.
					if (account.type < 3) {
						if (ledgerRecord.type == 0) {
							account.balance -= amount - ledgerRecord.amount;
						} else {
							account.balance += amount - ledgerRecord.amount;
						}
					}
					this.accounts.saveEntry(account);
				} else {
					// Moved to another account: the new account takes the full new amount and the
					// old account has the old amount reverted. A type 0 record of 500 moved and
					// changed to 800 takes 800 from the new account and gives 500 back to the old
					// one.
					Account account1 = account;
					Account account2 = this.findAccount(this.editAccountId);
					if (account1.type < 3) {
						if (ledgerRecord.type == 0) {
							account1.balance -= amount;
						} else {
							account1.balance += amount;
						}
					}
					this.accounts.saveEntry(account1);
					if (account2.type < 3) {
						if (ledgerRecord.type == 0) {
							account2.balance += ledgerRecord.amount;
						} else {
							account2.balance -= ledgerRecord.amount;
						}
					}
					this.accounts.saveEntry(account2);
				}
			}
			ledgerRecord.date = date;
			// The category canvas is switched to the record's type so the choice indices line up
			// with the list buildEditForm filled the choice from.
			this.categories.setMode(ledgerRecord.type + 1);
			Vector subcategories;
			// No subcategories, or the extra last item selected, saves subgroupId 0. With three
			// subcategories, index 3 is that extra item.
			if (( subcategories = ((Category) this.categories.records.elementAt(this.categoryChoice.getSelectedIndex())).entries).size() == 0 || this.subcategoryChoice.getSelectedIndex() == subcategories.size()) {
				ledgerRecord.subgroupId = 0;
			} else {
				ledgerRecord.subgroupId = ((Category) subcategories.elementAt(this.subcategoryChoice.getSelectedIndex())).subgroupId;
			}
			ledgerRecord.groupId = ((Category) this.categories.records.elementAt(this.categoryChoice.getSelectedIndex())).groupId;
			ledgerRecord.amount = amount;
			// Every field is written back into the same Transaction object, then the stored record
			// is overwritten under its existing id.
			ledgerRecord.accountId = chosenAccount().accountId;
			ledgerRecord.note = this.noteField.getString();
			StoreHelper.setRecord("0001", ledgerRecord.recordId, ledgerRecord.toBytes());
			refreshList();
			this.midlet.display.setCurrent(this);
		}
	}

	/**
	 * Builds the edit form for the selected record, with each field and choice preset to the
	 * record's current value. It is called only when records is not empty.
	 */
	private Form buildEditForm() {
		this.editForm = new Form(StoreHelper.strings.get("M02"));
		Transaction ledgerRecord = (Transaction) this.records.elementAt((this.pageIndex - 1) * this.pageSize + this.screen.table.selectedRow);
		this.editForm.append(new StringItem(StoreHelper.strings.get("D14"), typeLabel(ledgerRecord.type)));
		this.editForm.append(this.dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(ledgerRecord.date), 8, TextField.DECIMAL));
		this.categories.setMode(ledgerRecord.type + 1);
		int selectedIndex = 0;
		int subIndex = 0;
		this.categoryChoice = new ChoiceGroup(StoreHelper.strings.get("D03"), Choice.POPUP);
		for (int outerIndex = 0; outerIndex < this.categories.records.size(); outerIndex++) {
			Category entry;
			this.categoryChoice.append((entry = (Category) this.categories.records.elementAt(outerIndex)).title, null);
			// The last matching category wins; with no match, the first category stays selected.
			if (ledgerRecord.groupId == entry.groupId) {
				selectedIndex = outerIndex;
			}
		}
		this.categoryChoice.setSelectedIndex(selectedIndex, true);
		this.editForm.append(this.categoryChoice);
		this.subcategoryChoice = new ChoiceGroup(StoreHelper.strings.get("D21"), Choice.POPUP);
		Vector subcategories = ((Category) this.categories.records.elementAt(selectedIndex)).entries;
		for (int outerIndex = 0; outerIndex < subcategories.size(); outerIndex++) {
			Category subcategory;
			this.subcategoryChoice.append((subcategory = (Category) subcategories.elementAt(outerIndex)).title, null);
			if (ledgerRecord.subgroupId == subcategory.subgroupId) {
				subIndex = outerIndex;
			}
		}
		// subgroupId 0 selects the extra item appended after the real subcategories, at index
		// subcategories.size().
		if (ledgerRecord.subgroupId == 0) {
			subIndex = subcategories.size();
		}
		this.subcategoryChoice.append(StoreHelper.strings.get("D22"), null);
		this.subcategoryChoice.setSelectedIndex(subIndex, true);
		this.editForm.append(this.subcategoryChoice);
		this.editForm.append(this.amountField = new TextField(StoreHelper.strings.get("D02"), StoreHelper.formatCents(ledgerRecord.amount), 12, this.accounts.context.amountConstraints));
		selectedIndex = 0;
		this.accountChoice = new ChoiceGroup(StoreHelper.strings.get("D20"), Choice.POPUP);
		// Only accounts of type 0 or above are listed, which is the same counting chosenAccount
		// uses to map the choice back.
		for (int outerIndex = 0; outerIndex < this.accounts.entries.size(); outerIndex++) {
			if (((Account) this.accounts.entries.elementAt(outerIndex)).type >= 0) {
				this.accountChoice.append(((Account) this.accounts.entries.elementAt(outerIndex)).title, null);
			}
			// The preset index is the position of the last listed item at the moment the record's
			// account id is met.
			if (ledgerRecord.accountId == ((Account) this.accounts.entries.elementAt(outerIndex)).accountId) {
				selectedIndex = this.accountChoice.size() - 1;
				this.editAccountId = ledgerRecord.accountId;
			}
		}
		this.accountChoice.setSelectedIndex(selectedIndex, true);
		this.editForm.append(this.accountChoice);
		this.editForm.append(this.noteField = new TextField(StoreHelper.strings.get("D04"), ledgerRecord.note, 256, TextField.ANY));
		this.keepBalanceChoice = new ChoiceGroup("", Choice.MULTIPLE);
		this.keepBalanceChoice.append(StoreHelper.strings.get("T05"), null);
		this.keepBalanceChoice.setSelectedFlags(new boolean[1]);
		this.editForm.append(this.keepBalanceChoice);
		this.editForm.append(new StringItem(StoreHelper.strings.get("D28"), StoreHelper.strings.get("T06")));
		this.editForm.addCommand(StoreHelper.backCommand);
		this.editForm.addCommand(StoreHelper.okCommand);
		this.editForm.setCommandListener(this);
		this.editForm.setItemStateListener(this);
		return this.editForm;
	}

	// sorts by date, newest first: quicksort with insertion sort for short ranges
	private void sortRecords(int start, int end) {
		// Sorts records[start..end] in place by descending date. Larger ranges are partitioned
		// around the middle element's date; the left part is sorted by recursion and the right
		// part by the next pass of this loop.
		Transaction temp;
		while (start < end) {
			// end - start < 20 means at most 20 elements, for example 0..19.
			if (end - start < 20) {
				int innerIndex;
				for (int outerIndex = start + 1; outerIndex <= end; outerIndex++) {
					temp = (Transaction) this.records.elementAt(outerIndex);
					// Uses > so records with equal dates stay in their relative order within the
					// insertion pass.
					for (innerIndex = outerIndex; innerIndex > 0 && temp.date > ((Transaction) this.records.elementAt(innerIndex - 1)).date; innerIndex--) {
						this.records.setElementAt(this.records.elementAt(innerIndex - 1), innerIndex);
					}
					this.records.setElementAt(temp, innerIndex);
				}
				return;
			} else {
				int pivot = (temp = (Transaction) this.records.elementAt((start + end) / 2)).date;
				int rightIndex = start;
				int leftIndex = end;
				while (true) {
					// Scans right past dates newer than the pivot and left past dates older, then
					// swaps the pair found, so newer dates gather on the left; the bounds checks
					// stop each scan at the range ends.
					if (((Transaction) this.records.elementAt(rightIndex)).date > pivot && rightIndex < end) {
						rightIndex++;
						continue;
					}
					while (((Transaction) this.records.elementAt(leftIndex)).date < pivot && leftIndex > start) {
						leftIndex--;
					}
					if (rightIndex <= leftIndex) {
						Transaction tempRecord = (Transaction) this.records.elementAt(rightIndex);
						this.records.setElementAt(this.records.elementAt(leftIndex), rightIndex);
						this.records.setElementAt(tempRecord, leftIndex);
						rightIndex++;
						leftIndex--;
					}
					if (rightIndex > leftIndex) {
						break;
					}
				}
				// After partitioning, start..leftIndex holds dates no older than the pivot and
				// rightIndex..end dates no newer.
				if (start < leftIndex) {
					sortRecords(start, leftIndex);
				}
				// Sorting ends when the right part has at most one element.
				if (end <= rightIndex) {
					break;
				}
				start = rightIndex;
			}
		}
	}

	/**
	 * Recomputes pageCount, then sets the table footer to the selected record's note and
	 * "page/pages" if that row is on the current page. For example, 23 records at 10 per page give
	 * 3 pages.
	 */
	private void updatePageInfo() {
		int count;
		this.pageCount = this.records.size() / this.pageSize;
		this.pageCount = this.records.size() % this.pageSize > 0 ? this.pageCount + 1 : this.pageCount;
		this.pageCount = this.pageCount == 0 ? 1 : this.pageCount;
		// A full page unless the current page is past the last full one, then the remainder: page
		// 3 of 23 records has 3 rows, and page 2 of 20 has 10.
		count = this.pageIndex > this.records.size() / this.pageSize ? this.records.size() % this.pageSize : this.pageSize;
		for (int index = 0; index < count; index++) {
			if (index == this.screen.table.selectedRow) {
				Transaction ledgerRecord = (Transaction) this.records.elementAt((this.pageIndex - 1) * this.pageSize + index);
				String pageInfo = Integer.toString(this.pageIndex) + "/" + Integer.toString(this.pageCount);
				this.screen.table.setFooterText(StoreHelper.strings.get("D04") + ledgerRecord.note, pageInfo);
			}
		}
	}

	private void refreshList() {
		// pageCount is records / pageSize rounded up, with a minimum of 1, so an empty list shows
		// page 1 of 1 with no rows.
		this.pageCount = this.records.size() / this.pageSize;
		this.pageCount = this.records.size() % this.pageSize > 0 ? this.pageCount + 1 : this.pageCount;
		this.pageCount = this.pageCount == 0 ? 1 : this.pageCount;
		// After a delete empties the last page, the list shows the page before it.
		this.pageIndex = this.pageIndex > this.pageCount ? this.pageCount : this.pageIndex;
		int rowCount = this.pageIndex > this.records.size() / this.pageSize ? this.records.size() % this.pageSize : this.pageSize;
		this.screen.table.visibleRows = rowCount;
		this.screen.table.clearRows();
		// Each row shows a minus sign for type 0 and a plus otherwise, then the date through
		// dropFirstFour, the category and subcategory names and the formatted amount.
		for (int index = 0; index < rowCount; index++) {
			Transaction ledgerRecord = (Transaction) this.records.elementAt((this.pageIndex - 1) * this.pageSize + index);
			this.screen.table.setRow(new String[] { 
				ledgerRecord.type == 0 ? "－" : "＋",
				StoreHelper.dropFirstFour(ledgerRecord.date), 
				categoryName(ledgerRecord.type, ledgerRecord.groupId),
				subcategoryName(ledgerRecord.type, ledgerRecord.subgroupId),
				StoreHelper.formatCents(ledgerRecord.amount)
			}, index);
		}
		updatePageInfo();
	}

	/**
	 * Writes every stored record to money.000 under the given path prefix. Filters are reset and
	 * the records reloaded and sorted first, so afterwards the list shows the full, unfiltered
	 * set. Any exception returns false.
	 */
	public final boolean backupToFile(String fileName) {
		try {
			FileConnection file;
			// An existing file is deleted and recreated so no bytes from a longer earlier backup
			// remain after the new data.
			if ((file = (FileConnection) Connector.open(fileName + "money.000", Connector.READ_WRITE)).exists() == false) {
				file.create();
			} else {
				file.delete();
				file.create();
			}
			DataOutputStream stream = file.openDataOutputStream();
			resetFilters();
			// A store read only in part still writes what was read, but the backup reports failure.
			boolean complete = loadRecords(true);
			// The list is sorted newest first and written from the end, so the file runs oldest
			// first. Each record is: int type, int date, int groupId, int subgroupId, long
			// amount, int accountId, UTF note. restoreFromFile reads the same order.
			for (int index = this.records.size() - 1; index >= 0; index--) {
				Transaction ledgerRecord = (Transaction) this.records.elementAt(index);
				stream.writeInt(ledgerRecord.type);
				stream.writeInt(ledgerRecord.date);
				stream.writeInt(ledgerRecord.groupId);
				stream.writeInt(ledgerRecord.subgroupId);
				stream.writeLong(ledgerRecord.amount);
				stream.writeInt(ledgerRecord.accountId);
				stream.writeUTF(ledgerRecord.note);
			}
			stream.close();
			file.close();
			return complete;
		} catch (Exception ignored) {
			return false;
		}
	}

	// reads records until the end of the file ends the loop with an exception
	public static void restoreFromFile(String fileName, int backupVersion) {
		// Adds the file's records to store "0001" without removing existing ones, reusing one
		// Transaction object. Both loops end only on an exception, such as end of file, so the
		// catch block is where the file and store are closed. A backupVersion of 400 or more reads
		// records unchanged; a lower one uses the second loop.
		FileConnection file = null;
		DataInputStream stream = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("0001", true);
			file = (FileConnection) Connector.open(fileName + "money.000");
			stream = file.openDataInputStream();
			Transaction ledgerRecord = new Transaction();
			if (backupVersion >= 400) {
				while (true) {
					ledgerRecord.type = stream.readInt();
					ledgerRecord.date = stream.readInt();
					ledgerRecord.groupId = stream.readInt();
					ledgerRecord.subgroupId = stream.readInt();
					ledgerRecord.amount = stream.readLong();
					ledgerRecord.accountId = stream.readInt();
					ledgerRecord.note = stream.readUTF();
					ledgerRecord.recordId = store.addRecord(ledgerRecord.toBytes(), 0, ledgerRecord.toBytes().length);
				}
			}
			// older backups: map the old income categories onto the current ones
			while (true) {
				ledgerRecord.type = stream.readInt();
				ledgerRecord.date = stream.readInt();
				ledgerRecord.groupId = stream.readInt();
				ledgerRecord.subgroupId = stream.readInt();
				ledgerRecord.amount = stream.readLong();
				ledgerRecord.accountId = stream.readInt();
				ledgerRecord.note = stream.readUTF();
				// The checks run in order on the updated groupId: a type 1 record in group 2
				// becomes group 1 subgroup 2, and the group 1 check above it does not see it
				// again. A record in group 3 becomes group 2 subgroup 9.
				if (ledgerRecord.type == 1 && ledgerRecord.groupId == 1) {
					ledgerRecord.groupId = 1;
					ledgerRecord.subgroupId = 1;
				}
				if (ledgerRecord.type == 1 && ledgerRecord.groupId == 2) {
					ledgerRecord.groupId = 1;
					ledgerRecord.subgroupId = 2;
				}
				if (ledgerRecord.type == 1 && ledgerRecord.groupId == 3) {
					ledgerRecord.groupId = 2;
					ledgerRecord.subgroupId = 9;
				}
				if (ledgerRecord.type == 1 && ledgerRecord.groupId == 4) {
					ledgerRecord.groupId = 2;
					ledgerRecord.subgroupId = 6;
				}
				if (ledgerRecord.type == 1 && ledgerRecord.groupId == 5) {
					ledgerRecord.groupId = 2;
					ledgerRecord.subgroupId = 7;
				}
				ledgerRecord.recordId = store.addRecord(ledgerRecord.toBytes(), 0, ledgerRecord.toBytes().length);
			}
		} catch (Exception ignored) {
			// stream is closed only when file was opened; errors while closing are ignored.
			try {
				if (file != null) {
					stream.close();
					file.close();
				}
			} catch (Exception ignored2) {
			}
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored2) {
			}
		}
	}

	/**
	 * Writes all records oldest first as CSV to money.csv in the given charset. The file holds a
	 * header line from the SCSV string, then one CR LF line per record with date, type label,
	 * category, subcategory, amount, account name and quoted note. Like backupToFile, it clears
	 * the filters and reloads, and returns false if the store was read only in part or anything
	 * threw.
	 */
	public final boolean exportCsv(String fileName, String charset) {
		try {
			FileConnection file;
			if ((file = (FileConnection) Connector.open(fileName + "money.csv", Connector.READ_WRITE)).exists() == false) {
				file.create();
			} else {
				file.delete();
				file.create();
			}
			DataOutputStream stream = file.openDataOutputStream();
			resetFilters();
			boolean complete = loadRecords(true);
			stream.write(StoreHelper.strings.get("SCSV").getBytes(charset));
			stream.write("\r\n".getBytes(charset));
			StringBuffer buffer;
			for (int index = this.records.size() - 1; index >= 0; index--) {
				Transaction ledgerRecord = (Transaction) this.records.elementAt(index);
				// date is split as date / 10000, then the middle two digits, then the last
				// two, without zero padding: 12340506 gives 1234-5-6.
				buffer = new StringBuffer(Integer.toString(ledgerRecord.date / 10000));
				buffer.append('-');
				buffer.append(Integer.toString(ledgerRecord.date % 10000 / 100));
				buffer.append('-');
				buffer.append(Integer.toString(ledgerRecord.date % 100));
				buffer.append(',');
				buffer.append(typeLabel(ledgerRecord.type));
				buffer.append(',');
				buffer.append(categoryName(ledgerRecord.type, ledgerRecord.groupId));
				buffer.append(',');
				buffer.append(subcategoryName(ledgerRecord.type, ledgerRecord.subgroupId));
				buffer.append(',');
				buffer.append(StoreHelper.formatCents(ledgerRecord.amount));
				buffer.append(',');
				buffer.append(accountName(ledgerRecord.accountId));
				buffer.append(",\"");
				// quotes inside the quoted note are doubled
				for (int charIndex = 0; charIndex < ledgerRecord.note.length(); charIndex++) {
					char ch = ledgerRecord.note.charAt(charIndex);
					if (ch == '"') {
						buffer.append('"');
					}
					buffer.append(ch);
				}
				buffer.append("\"\r\n");
				stream.write(buffer.toString().getBytes(charset));
			}
			stream.close();
			file.close();
			return complete;
		} catch (Exception ignored) {
			return false;
		}
	}
}
