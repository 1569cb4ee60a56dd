/*
 * Shows transfers from record store "1012" as a paged table of from-account, to-account and
 * amount, with the selected row's date and note in the footer. Records arrive through loadRecords,
 * addRecord or saveRecords, which loads them once. Every change re-sorts the vector and calls
 * refreshPage, which rebuilds the visible rows and the page counters. Keys and pointer taps both
 * end in handleKey, which moves rows and pages, opens the edit form or the popup, or goes back.
 * The popup offers edit and delete, and saveRecords and the static readRecords move the same
 * records to and from a money.004 file.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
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
 * Paged list of the records in store "1012", kept sorted by date in descending order. Row r of
 * page p is vector element (p - 1) * pageSize + r.
 */
public final class TransferLogCanvas
extends Canvas
implements CommandListener {
    /**
     * The account canvas that opened this one; its entries give account names and its money midlet
     * gives the display.
     */
    private AccountCanvas owner;
    private ScreenView layout;
    private Vector records;
    /**
     * 1-based page number, which refreshPage keeps between 1 and pageCount.
     */
    private int pageIndex = 1;
    private int pageCount = 1;
    /**
     * Rows per page, taken from settings.pageSize at construction.
     */
    private int pageSize = 10;
    private AppContext settings;
    private Form editForm;
    private TextField dateField;
    private TextField noteField;
    /**
     * saveRecords loads the store only while this is false, and then sets it.
     */
    boolean loaded = false;

    TransferLogCanvas(AccountCanvas owner, AppContext settings) {
        this.setFullScreenMode(true);
        this.owner = owner;
        this.pageSize = settings.pageSize;
        this.settings = settings;
        this.layout = new ScreenView(settings, this.getWidth(), this.getHeight(), 2, 3);
        // handleKey treats popup action 0 as edit and 1 as delete, matching the order of these two
        // entries.
        this.layout.menu.items[0] = StoreHelper.strings.get("M02");
        this.layout.menu.items[1] = StoreHelper.strings.get("M05");
        this.layout.menu.layout();
        // Three columns, in the order the cell arrays in refreshPage fill them: from account, to
        // account and amount.
        this.layout.table.setColumn(StoreHelper.strings.get("F20"), -1, 0);
        this.layout.table.setColumn(StoreHelper.strings.get("F21"), -1, 1);
        this.layout.table.setColumn(StoreHelper.strings.get("F02"), 1, 2);
        this.records = new Vector();
        // With the vector still empty, this gives one page with no rows.
        this.refreshPage();
    }

    /**
     * With the popup closed, a press selects a row or highlights a tab; tab actions wait for the
     * release. With the popup open, a tap outside its items closes it on its release.
     */
    protected final void pointerPressed(int x, int y) {
        if (!this.layout.menu.popupOpen) {
            // rowAt gives a negative value when the tap is off the table rows.
            int row = this.layout.table.rowAt(y);
            if (row >= 0) {
                this.layout.table.selectedRow = row;
                this.updatePageInfo();
                this.repaint();
            }
            if ((row = this.layout.tabBar.hitTest(x, y)) < 0) return;
            this.layout.tabBar.selected = row;
        } else {
            int item = this.layout.menu.itemAt(x, y);
            if (item >= 0) {
                this.layout.menu.selected = item;
            }
        }
        this.repaint();
    }

    protected final void pointerReleased(int x, int y) {
        if (!this.layout.menu.popupOpen) {
            int row = this.layout.table.rowAt(y);
            // A row acts only when the release lands on the row selected at press. The first tap
            // on a row records it in lastRow, and a second release on that same row opens the edit
            // form through key -5.
            if (row >= 0 && row == this.layout.table.selectedRow) {
                if (this.layout.table.selectedRow == this.layout.table.lastRow) {
                    this.handleKey(-5);
                } else {
                    this.layout.table.lastRow = this.layout.table.selectedRow;
                }
            }
            // The bottom-left area acts like key -6 and opens the popup menu. It is as wide as the
            // SM label plus 8 pixels and as tall as one font line plus 4 pixels.
            if (x >= 0 && x <= this.settings.font.stringWidth(StoreHelper.strings.get("SM")) + 8 && y >= this.layout.height - this.settings.font.getHeight() - 4 && y <= this.layout.height) {
                this.handleKey(-6);
                this.repaint();
                return;
            }
            // The matching bottom-right area, sized by the SR label, acts like key -7 and returns
            // to the owner.
            if (x >= this.layout.width - this.settings.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && x <= this.layout.width && y >= this.layout.height - this.settings.font.getHeight() - 4 && y <= this.layout.height) {
                this.handleKey(-7);
                return;
            }
            // A tab acts only when released on the tab highlighted at press. Tabs 0 to 4 map to
            // previous page, previous row, edit, next row and next page.
            if ((row = this.layout.tabBar.hitTest(x, y)) >= 0 && row == this.layout.tabBar.selected) {
                switch (row) {
                    case 1: {
                        this.handleKey(-1);
                        break;
                    }
                    case 2: {
                        this.handleKey(-5);
                        break;
                    }
                    case 3: {
                        this.handleKey(-2);
                        break;
                    }
                    case 4: {
                        this.handleKey(-4);
                        break;
                    }
                    case 0: {
                        this.handleKey(-3);
                    }
                }
            }
            // The highlight is cleared after every release, whether or not a tab fired.
            this.layout.tabBar.selected = -1;
            this.repaint();
            return;
        }
        int item = this.layout.menu.itemAt(x, y);
        if (item < 0) {
            // A tap outside the menu closes it on its release, so that tap reaches nothing beneath
            // it.
            this.layout.menu.popupOpen = false;
            this.repaint();
            return;
        }
        // A menu item fires only when released on the item highlighted at press.
        if (this.layout.menu.selected != item) return;
        this.handleKey(-5);
        this.repaint();
    }

    protected final void keyPressed(int keyCode) {
        this.handleKey(keyCode);
        this.repaint();
    }

    protected final void keyRepeated(int keyCode) {
        this.handleKey(keyCode);
        this.repaint();
    }

    /**
     * While the popup is open, every code goes to the menu and only its result is acted on.
     * Otherwise codes -1 to -7 move the row, turn pages, open the edit form or the popup, or go
     * back.
     */
    private void handleKey(int keyCode) {
        if (this.layout.menu.popupOpen) {
            int action = this.layout.menu.handleKey(keyCode);
            if (action < 0) return;
            switch (action) {
                case 0: {
                    // Edit opens only when there is a record, since buildEditForm reads the
                    // selected one.
                    if (this.records.size() > 0) {
                        this.owner.money.display.setCurrent(this.buildEditForm());
                    }
                    return;
                }
                case 1: {
                    if (this.records.size() <= 0) return;
                    // The selected record's vector index is (pageIndex - 1) * pageSize +
                    // selectedRow; with pageSize 10, row 2 of page 3 is element 22.
                    Transfer transfer = (Transfer)this.records.elementAt((this.pageIndex - 1) * this.pageSize + this.layout.table.selectedRow);
                    StoreHelper.deleteRecord("1012", transfer.recordId);
                    this.records.removeElement(transfer);
                    // Selection returns to the first row, and refreshPage pulls pageIndex back if
                    // the delete emptied the last page.
                    this.layout.table.selectedRow = 0;
                    this.refreshPage();
                    return;
                }
                default: {
                    return;
                }
            }
        }
        switch (keyCode) {
            case -5: {
                if (this.records.size() <= 0) return;
                this.owner.money.display.setCurrent(this.buildEditForm());
                return;
            }
            case -7: {
                this.owner.money.display.setCurrent(this.owner);
                return;
            }
            case -6: {
                this.layout.menu.popupOpen = true;
                this.layout.menu.selected = 0;
                // The popup sits 1 pixel from the left edge, with its bottom 5 pixels plus one
                // font line above the canvas bottom.
                this.layout.menu.showAt(1, this.layout.height - this.layout.menu.backBuffer.getHeight() - this.layout.context.font.getHeight() - 5);
                return;
            }
            case -4: {
                // Page turns wrap: next from the last page goes to page 1, and previous from page
                // 1 goes to the last. Both reset the row selection and the double-tap memory.
                if (this.pageIndex == this.pageCount) {
                    this.pageIndex = 1;
                } else {
                    ++this.pageIndex;
                }
                this.layout.table.selectedRow = 0;
                this.layout.table.lastRow = 0;
                this.refreshPage();
                return;
            }
            case -3: {
                if (this.pageIndex == 1) {
                    this.pageIndex = this.pageCount;
                } else {
                    --this.pageIndex;
                }
                this.layout.table.selectedRow = 0;
                this.layout.table.lastRow = 0;
                this.refreshPage();
                return;
            }
            case -2: {
                // Row moves repaint only the table and footer, and the rows on the page stay as
                // they are.
                this.layout.table.selectNextRow();
                this.updatePageInfo();
                this.layout.table.paint();
                return;
            }
            case -1: {
                this.layout.table.selectPrevRow();
                this.updatePageInfo();
                this.layout.table.paint();
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back on the edit form returns to this canvas without saving.
        if (command == StoreHelper.backCommand) {
            this.owner.money.display.setCurrent(this);
            return;
        }
        // Any other command counts only when it comes from the current edit form, and it is
        // handled as a save.
        if (displayable != this.editForm) return;
        String date = this.dateField.getString();
        String note = this.noteField.getString();
        // The record is looked up from the page and row as they stand now, the same ones
        // buildEditForm used.
        Transfer transfer = (Transfer)this.records.elementAt((this.pageIndex - 1) * this.pageSize + this.layout.table.selectedRow);
        // An empty or non-numeric date keeps the form up, with nothing written.
        try {
            transfer.date = Integer.valueOf(date);
        } catch (NumberFormatException e) {
            return;
        }
        // The note is set only after the date parses, so a bad date leaves the record untouched.
        transfer.note = note;
        // The store is written before sorting, and recordId ties the object to its record wherever
        // it ends up in the vector.
        StoreHelper.setRecord("1012", transfer.recordId, transfer.toBytes());
        // A new date can move the record, so the list is sorted again.
        this.sortRecords();
        this.refreshPage();
        this.owner.money.display.setCurrent(this);
    }

    protected final void paint(Graphics graphics) {
        // The layout draws into the shared RecordTable.buffer, which fills the canvas from the
        // corner.
        this.setFullScreenMode(true);
        this.layout.paint();
        graphics.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Replaces the vector with every record in the store. Each record id goes into recordId for
     * later updates and deletes. Errors are swallowed and keep whatever was read so far.
     */
    public final void loadRecords() {
        this.records.removeAllElements();
        try {
            RecordStore recordStore = RecordStore.openRecordStore("1012", true);
            // No comparator is given, so the order is not by date; sortRecords at the end puts the
            // records newest first.
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                int recordId = recordEnumeration.nextRecordId();
                byte[] data = recordStore.getRecord(recordId);
                Transfer transfer = new Transfer(data);
                transfer.recordId = recordId;
                this.records.addElement(transfer);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        this.sortRecords();
    }

    public final void addRecord(int date, int fromAccountId, int toAccountId, long amount, String note) {
        Transfer transfer = new Transfer();
        transfer.date = date;
        transfer.fromAccountId = fromAccountId;
        transfer.toAccountId = toAccountId;
        transfer.amount = amount;
        transfer.note = note;
        // The record is stored first so that recordId holds its new id; re-sorting then puts it in
        // place.
        transfer.recordId = StoreHelper.addRecord("1012", transfer.toBytes());
        this.records.addElement(transfer);
        this.sortRecords();
        this.refreshPage();
    }

    /**
     * Linear search of the owner's entries by accountId. Returns an empty string when nothing
     * matches.
     */
    private String accountName(int accountId) {
        int index = 0;
        while (index < this.owner.entries.size()) {
            Account account;
            if ((account = (Account)this.owner.entries.elementAt(index)).accountId == accountId) return account.title;
            ++index;
        }
        return "";
    }

    private Form buildEditForm() {
        // Only the date and note can be edited; the accounts and amount are shown as fixed text.
        Transfer transfer = (Transfer)this.records.elementAt((this.pageIndex - 1) * this.pageSize + this.layout.table.selectedRow);
        this.editForm = new Form(StoreHelper.strings.get("M02"));
        // The date field takes up to 8 characters of any text; commandAction rejects what
        // Integer.valueOf cannot parse.
        this.dateField = new TextField(StoreHelper.strings.get("D53"), Integer.toString(transfer.date), 8, TextField.ANY);
        this.editForm.append(this.dateField);
        StringItem stringItem = new StringItem(StoreHelper.strings.get("D07"), this.accountName(transfer.fromAccountId));
        this.editForm.append(stringItem);
        stringItem = new StringItem(StoreHelper.strings.get("D08"), this.accountName(transfer.toAccountId));
        this.editForm.append(stringItem);
        stringItem = new StringItem(StoreHelper.strings.get("D02"), StoreHelper.formatCents(transfer.amount));
        this.editForm.append(stringItem);
        this.noteField = new TextField(StoreHelper.strings.get("D04"), transfer.note, 32, TextField.ANY);
        this.editForm.append(this.noteField);
        this.editForm.addCommand(StoreHelper.backCommand);
        this.editForm.addCommand(StoreHelper.okCommand);
        this.editForm.setCommandListener(this);
        return this.editForm;
    }

    /**
     * Bubble sort by date, newest first, stopping after a pass with no swap. Equal dates keep
     * their order. Example: 3, 7, 5 becomes 7, 5, 3 in one pass, and the second pass ends the
     * sort.
     */
    private void sortRecords() {
        int swapped = 1;
        int pass = 0;
        // With fewer than two records the loop never runs, since size - 1 is then 0 or less.
        while (swapped == 1 && pass < this.records.size() - 1) {
            swapped = 0;
            int i = 0;
            // Each pass carries the oldest remaining record to the end, so the last pass positions
            // are already final and are skipped.
            while (i < this.records.size() - pass - 1) {
                Transfer transfer = (Transfer)this.records.elementAt(i);
                Transfer next = (Transfer)this.records.elementAt(i + 1);
                if (transfer.date < next.date) {
                    Transfer temp = (Transfer)this.records.elementAt(i);
                    this.records.setElementAt(this.records.elementAt(i + 1), i);
                    this.records.setElementAt(temp, i + 1);
                    swapped = 1;
                }
                ++i;
            }
            ++pass;
        }
    }

    private void updatePageInfo() {
        int i;
        int rows;
        // Pages are the record count divided by pageSize, rounded up, with at least one: 23
        // records at 10 per page give 3 pages, and 0 records give 1.
        this.pageCount = this.records.size() / this.pageSize;
        this.pageCount = this.records.size() % this.pageSize > 0 ? this.pageCount + 1 : this.pageCount;
        this.pageCount = this.pageCount == 0 ? 1 : this.pageCount;
        // Only the last, partial page has fewer rows. With 23 records, page 3 has 23 % 10 = 3 rows
        // and pages 1 and 2 have 10; with 20 records, page 2 still gets 10, and with none, page 1
        // gets 0.
        rows = this.pageIndex > this.records.size() / this.pageSize ? this.records.size() % this.pageSize : this.pageSize;
        i = 0;
        while (i < rows) {
            // The footer is set only when the selected row lies on this page, so an empty page
            // leaves the old footer text in place.
            if (i == this.layout.table.selectedRow) {
                Transfer transfer = (Transfer)this.records.elementAt((this.pageIndex - 1) * this.pageSize + i);
                String pageText = Integer.toString(this.pageIndex) + "/" + Integer.toString(this.pageCount);
                // The footer shows the selected record's date, its note, and
                // "page/pages".
                this.layout.table.setFooterText(StoreHelper.strings.get("D06") + Integer.toString(transfer.date) + "，" + StoreHelper.strings.get("D04") + transfer.note, pageText);
            }
            ++i;
        }
    }

    public final void refreshPage() {
        this.pageCount = this.records.size() / this.pageSize;
        this.pageCount = this.records.size() % this.pageSize > 0 ? this.pageCount + 1 : this.pageCount;
        this.pageCount = this.pageCount == 0 ? 1 : this.pageCount;
        // After a delete empties the last page, the list shows the page before it.
        this.pageIndex = this.pageIndex > this.pageCount ? this.pageCount : this.pageIndex;
        int rows = this.pageIndex > this.records.size() / this.pageSize ? this.records.size() % this.pageSize : this.pageSize;
        // The table is told how many rows are filled, then cleared and refilled from this page's
        // slice of the vector.
        this.layout.table.visibleRows = rows;
        this.layout.table.clearRows();
        int i = 0;
        while (i < rows) {
            Transfer transfer = (Transfer)this.records.elementAt((this.pageIndex - 1) * this.pageSize + i);
            // Cells follow the column order set in the constructor, and account names are looked
            // up again on every refresh.
            String[] cells = new String[]{this.accountName(transfer.fromAccountId), this.accountName(transfer.toAccountId), StoreHelper.formatCents(transfer.amount)};
            this.layout.table.setRow(cells, i);
            ++i;
        }
        // Footer and page text are updated last, once the rows are in place.
        this.updatePageInfo();
    }

    public final boolean saveRecords(String path) {
        // The vector may not have been read yet, so it is loaded, marked and shown first; later
        // calls export whatever the vector holds.
        if (!this.loaded) {
            this.loadRecords();
            this.loaded = true;
            this.refreshPage();
        }
        try {
            // An existing money.004 in the given directory is deleted and recreated, so the export
            // replaces it.
            FileConnection fileConnection = (FileConnection)Connector.open(path + "money.004", Connector.READ_WRITE);
            if (!fileConnection.exists()) {
                fileConnection.create();
            } else {
                fileConnection.delete();
                fileConnection.create();
            }
            // Each record is written as date, from id and to id (ints), amount (long) and note
            // (modified UTF-8); readRecords reads them back in the same order.
            DataOutputStream dataOutputStream = fileConnection.openDataOutputStream();
            int i = 0;
            while (i < this.records.size()) {
                Transfer transfer = (Transfer)this.records.elementAt(i);
                dataOutputStream.writeInt(transfer.date);
                dataOutputStream.writeInt(transfer.fromAccountId);
                dataOutputStream.writeInt(transfer.toAccountId);
                dataOutputStream.writeLong(transfer.amount);
                dataOutputStream.writeUTF(transfer.note);
                ++i;
            }
            dataOutputStream.close();
            fileConnection.close();
            return true;
        } catch (Exception exception) {
            // Any failure to open, create or write the file gives false.
            return false;
        }
    }

    /**
     * Appends every record in the file to store "1012" without touching any loaded vector. Below
     * 300, version means the file has no note field, and the note is left as the Transfer holds it.
     */
    public static void readRecords(String path, int version) {
        FileConnection fileConnection = null;
        DataInputStream dataInputStream = null;
        try {
            fileConnection = (FileConnection)Connector.open(path + "money.004");
            dataInputStream = fileConnection.openDataInputStream();
            // One Transfer is reused for every record, and each is written to the store before the
            // next read overwrites its fields.
            Transfer transfer = new Transfer();
            // reads until the end of the file stops the loop with an exception
            while (true) {
                transfer.date = dataInputStream.readInt();
                transfer.fromAccountId = dataInputStream.readInt();
                transfer.toAccountId = dataInputStream.readInt();
                transfer.amount = dataInputStream.readLong();
                if (version >= 300) {
                    transfer.note = dataInputStream.readUTF();
                }
                // A record is added only after all its fields are read, so a file cut off partway
                // through a record stores nothing for that record.
                transfer.recordId = StoreHelper.addRecord("1012", transfer.toBytes());
            }
        } catch (Exception exception) {
            // The end of the file lands here too. The stream and connection are closed when they
            // were opened, and a failure while closing is ignored.
            if (fileConnection == null) return;
            try {
                if (dataInputStream != null) dataInputStream.close();
                fileConnection.close();
                return;
            } catch (Exception exception2) {
            }
        }
    }
}
