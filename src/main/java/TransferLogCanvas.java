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
    private AccountCanvas owner;
    private ScreenView layout;
    private Vector records;
    /**
     * pageIndex starts at 1; pageCount never drops below 1, even with no records.
     */
    private int pageIndex = 1;
    private int pageCount = 1;
    private int pageSize = 10;
    private AppContext settings;
    private Form editForm;
    private TextField amountField;
    private TextField noteField;
    boolean loaded = false;

    TransferLogCanvas(AccountCanvas accountCanvas, AppContext settings3) {
        this.setFullScreenMode(true);
        this.owner = accountCanvas;
        // pageSize must be positive; zero makes the divisions in refreshPage throw
        // ArithmeticException.
        this.pageSize = settings3.pageSize;
        this.settings = settings3;
        this.layout = new ScreenView(settings3, this.getWidth(), this.getHeight(), 2, 3);
        this.layout.menu.items[0] = StoreHelper.strings.get("M02");
        this.layout.menu.items[1] = StoreHelper.strings.get("M05");
        this.layout.menu.layout();
        this.layout.table.setColumn(StoreHelper.strings.get("F20"), -1, 0);
        this.layout.table.setColumn(StoreHelper.strings.get("F21"), -1, 1);
        this.layout.table.setColumn(StoreHelper.strings.get("F02"), 1, 2);
        this.records = new Vector();
        // At this point the vector is empty, so the first page has no rows until records are
        // loaded or added.
        this.refreshPage();
    }

    /**
     * With the popup closed, a press selects a row or highlights a tab; tab actions wait for the
     * release. With the popup open, a tap outside its items closes it on its release.
     */
    protected final void pointerPressed(int n, int n2) {
        if (!this.layout.menu.popupOpen) {
            int n3 = this.layout.table.rowAt(n2);
            if (n3 >= 0) {
                this.layout.table.selectedRow = n3;
                this.updatePageInfo();
                this.repaint();
            }
            if ((n3 = this.layout.tabBar.hitTest(n, n2)) < 0) return;
            this.layout.tabBar.selected = n3;
        } else {
            int n4 = this.layout.menu.itemAt(n, n2);
            if (n4 >= 0) {
                this.layout.menu.selected = n4;
            }
        }
        this.repaint();
    }

    protected final void pointerReleased(int n, int n2) {
        if (!this.layout.menu.popupOpen) {
            int n3 = this.layout.table.rowAt(n2);
            // A release on the row already confirmed by an earlier release acts like key -5 and
            // opens the edit form. The first release only records lastRow.
            if (n3 >= 0 && n3 == this.layout.table.selectedRow) {
                if (this.layout.table.selectedRow == this.layout.table.lastRow) {
                    this.handleKey(-5);
                } else {
                    this.layout.table.lastRow = this.layout.table.selectedRow;
                }
            }
            // The bottom-left strip, as wide as the "SM" label plus 8 and one font height plus 4
            // tall, acts as key -6 and opens the menu.
            if (n >= 0 && n <= this.settings.font.stringWidth(StoreHelper.strings.get("SM")) + 8 && n2 >= this.layout.height - this.settings.font.getHeight() - 4 && n2 <= this.layout.height) {
                this.handleKey(-6);
                this.repaint();
                return;
            }
            // The matching bottom-right strip acts as key -7 and returns to the owner screen.
            if (n >= this.layout.width - this.settings.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && n <= this.layout.width && n2 >= this.layout.height - this.settings.font.getHeight() - 4 && n2 <= this.layout.height) {
                this.handleKey(-7);
                return;
            }
            // A tab acts only if press and release hit the same tab. Tab 0 goes to the previous
            // page, 1 to the previous row, 2 edits, 3 to the next row, 4 to the next page.
            if ((n3 = this.layout.tabBar.hitTest(n, n2)) >= 0 && n3 == this.layout.tabBar.selected) {
                switch (n3) {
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
            // The tab highlight is cleared after every release.
            this.layout.tabBar.selected = -1;
            this.repaint();
            return;
        }
        int n5 = this.layout.menu.itemAt(n, n2);
        if (n5 < 0) {
            // A tap outside the menu closes it on its release, so that tap reaches nothing beneath
            // it.
            this.layout.menu.popupOpen = false;
            this.repaint();
            return;
        }
        if (this.layout.menu.selected != n5) return;
        this.handleKey(-5);
        this.repaint();
    }

    protected final void keyPressed(int n) {
        this.handleKey(n);
        this.repaint();
    }

    protected final void keyRepeated(int n) {
        this.handleKey(n);
        this.repaint();
    }

    private void handleKey(int n) {
        // While the popup is open it gets the keys first. Its result 0 edits the selected record
        // and 1 deletes it.
        if (this.layout.menu.popupOpen) {
            int n2 = this.layout.menu.handleKey(n);
            if (n2 < 0) return;
            switch (n2) {
                case 0: {
                    if (this.records.size() > 0) {
                        this.owner.money.display.setCurrent(this.buildEditForm());
                    }
                    return;
                }
                case 1: {
                    TransferLogCanvas recordListCanvas = this;
                    if (recordListCanvas.records.size() <= 0) return;
                    // Deletes from the store by record id and from the vector, then selects row 0
                    // and redraws the page.
                    Transfer storeHeader = (Transfer)recordListCanvas.records.elementAt((recordListCanvas.pageIndex - 1) * recordListCanvas.pageSize + recordListCanvas.layout.table.selectedRow);
                    StoreHelper.deleteRecord2("1012", storeHeader.recordId);
                    recordListCanvas.records.removeElement(storeHeader);
                    recordListCanvas.layout.table.selectedRow = 0;
                    recordListCanvas.refreshPage();
                    return;
                }
                default: {
                    return;
                }
            }
        }
        switch (n) {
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
                this.layout.menu.showAt(1, this.layout.height - this.layout.menu.backBuffer.getHeight() - this.layout.context.font.getHeight() - 5);
                return;
            }
            case -4: {
                // Page keys wrap around: next on the last page goes to page 1, previous on page 1
                // goes to the last page.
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
        // Back returns from the edit form to this canvas. Only OK on the edit form stores changes.
        if (command == StoreHelper.backCommand) {
            this.owner.money.display.setCurrent(this);
            return;
        }
        if (displayable != this.editForm) return;
        String string = this.amountField.getString();
        String string2 = this.noteField.getString();
        String string3 = string;
        TransferLogCanvas recordListCanvas = this;
        Transfer storeHeader = (Transfer)recordListCanvas.records.elementAt((recordListCanvas.pageIndex - 1) * recordListCanvas.pageSize + recordListCanvas.layout.table.selectedRow);
        // An empty or non-numeric date keeps the form up, with nothing written.
        try {
            storeHeader.date = Integer.valueOf(string3);
        } catch (NumberFormatException e) {
            return;
        }
        storeHeader.note = string2;
        StoreHelper.setRecord2("1012", storeHeader.recordId, storeHeader.toBytes());
        // A new date can move the record, so the list is sorted again.
        recordListCanvas.sortRecords();
        recordListCanvas.refreshPage();
        this.owner.money.display.setCurrent(this);
    }

    protected final void paint(Graphics graphics) {
        // The layout draws into the shared RecordTable.buffer. Anchor 20 is TOP|LEFT, so the
        // buffer fills the canvas from the corner.
        this.setFullScreenMode(true);
        this.layout.paint();
        graphics.drawImage(RecordTable.buffer, 0, 0, 20);
    }

    /**
     * Replaces the vector with every record in the store. Each record id goes into recordId for
     * later updates and deletes. Errors are swallowed and keep whatever was read so far.
     */
    public final void loadRecords() {
        this.records.removeAllElements();
        try {
            RecordStore recordStore = RecordStore.openRecordStore("1012", true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                int n = recordEnumeration.nextRecordId();
                byte[] byArray = recordStore.getRecord(n);
                Transfer storeHeader = new Transfer(byArray);
                storeHeader.recordId = n;
                this.records.addElement(storeHeader);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        this.sortRecords();
    }

    public final void addRecord(int n, int n2, int n3, long l, String string) {
        Transfer storeHeader = new Transfer();
        storeHeader.date = n;
        storeHeader.fromAccountId = n2;
        storeHeader.toAccountId = n3;
        storeHeader.amount = l;
        storeHeader.note = string;
        // The record is stored first so that recordId holds its new id; re-sorting then puts it in
        // place.
        storeHeader.recordId = StoreHelper.addRecord2("1012", storeHeader.toBytes());
        this.records.addElement(storeHeader);
        this.sortRecords();
        this.refreshPage();
    }

    /**
     * Linear search of the owner's entries by accountId. Returns an empty string when nothing
     * matches.
     */
    private String findName(int n) {
        int n2 = 0;
        while (n2 < this.owner.entries.size()) {
            Account accountRecord;
            if ((accountRecord = (Account)this.owner.entries.elementAt(n2)).accountId == n) return accountRecord.title;
            ++n2;
        }
        return "";
    }

    private Form buildEditForm() {
        Transfer storeHeader = (Transfer)this.records.elementAt((this.pageIndex - 1) * this.pageSize + this.layout.table.selectedRow);
        this.editForm = new Form(StoreHelper.strings.get("M02"));
        this.amountField = new TextField(StoreHelper.strings.get("D53"), Integer.toString(storeHeader.date), 8, 0);
        this.editForm.append(this.amountField);
        StringItem stringItem = new StringItem(StoreHelper.strings.get("D07"), this.findName(storeHeader.fromAccountId));
        this.editForm.append(stringItem);
        stringItem = new StringItem(StoreHelper.strings.get("D08"), this.findName(storeHeader.toAccountId));
        this.editForm.append(stringItem);
        stringItem = new StringItem(StoreHelper.strings.get("D02"), StoreHelper.formatCents(storeHeader.amount));
        this.editForm.append(stringItem);
        this.noteField = new TextField(StoreHelper.strings.get("D04"), storeHeader.note, 32, 0);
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
        int n = 1;
        int n2 = 0;
        while (n == 1 && n2 < this.records.size() - 1) {
            n = 0;
            int n3 = 0;
            while (n3 < this.records.size() - n2 - 1) {
                Transfer storeHeader = (Transfer)this.records.elementAt(n3);
                Transfer storeHeader2 = (Transfer)this.records.elementAt(n3 + 1);
                if (storeHeader.date < storeHeader2.date) {
                    Transfer storeHeader3 = (Transfer)this.records.elementAt(n3);
                    this.records.setElementAt(this.records.elementAt(n3 + 1), n3);
                    this.records.setElementAt(storeHeader3, n3 + 1);
                    n = 1;
                }
                ++n3;
            }
            ++n2;
        }
    }

    private void updatePageInfo() {
        int n2;
        int n3;
        // Example: 23 records with pageSize 10 give 3 pages. Page 3 shows 23 % 10 = 3 rows,
        // because 3 > 23 / 10. With 20 records, page 2 shows a full 10.
        this.pageCount = this.records.size() / this.pageSize;
        this.pageCount = this.records.size() % this.pageSize > 0 ? this.pageCount + 1 : this.pageCount;
        this.pageCount = this.pageCount == 0 ? 1 : this.pageCount;
        n3 = this.pageIndex > this.records.size() / this.pageSize ? this.records.size() % this.pageSize : this.pageSize;
        n2 = 0;
        while (n2 < n3) {
            if (n2 == this.layout.table.selectedRow) {
                Transfer storeHeader = (Transfer)this.records.elementAt((this.pageIndex - 1) * this.pageSize + n2);
                String string = String.valueOf(Integer.toString(this.pageIndex)) + "/" + Integer.toString(this.pageCount);
                // The footer shows the selected record's date, its note, and
                // "page/pages".
                this.layout.table.setFooterText(String.valueOf(StoreHelper.strings.get("D06")) + Integer.toString(storeHeader.date) + "，" + StoreHelper.strings.get("D04") + storeHeader.note, string);
            }
            ++n2;
        }
    }

    public final void refreshPage() {
        this.pageCount = this.records.size() / this.pageSize;
        this.pageCount = this.records.size() % this.pageSize > 0 ? this.pageCount + 1 : this.pageCount;
        this.pageCount = this.pageCount == 0 ? 1 : this.pageCount;
        // After a delete empties the last page, the list shows the page before it.
        this.pageIndex = this.pageIndex > this.pageCount ? this.pageCount : this.pageIndex;
        // Same row count as in updatePageInfo. With no records, page 1 gets 0 rows.
        int n = this.pageIndex > this.records.size() / this.pageSize ? this.records.size() % this.pageSize : this.pageSize;
        this.layout.table.visibleRows = n;
        this.layout.table.clearRows();
        int n2 = 0;
        while (n2 < n) {
            Transfer storeHeader = (Transfer)this.records.elementAt((this.pageIndex - 1) * this.pageSize + n2);
            String[] stringArray = new String[]{this.findName(storeHeader.fromAccountId), this.findName(storeHeader.toAccountId), StoreHelper.formatCents(storeHeader.amount)};
            this.layout.table.setRow(stringArray, n2);
            ++n2;
        }
        this.updatePageInfo();
    }

    public final boolean saveRecords(String string) {
        // Loads the store on the first export only; later exports write the vector as it stands.
        if (!this.loaded) {
            this.loadRecords();
            this.loaded = true;
            this.refreshPage();
        }
        try {
            // Mode 3 is READ_WRITE. An existing money.004 in the given directory is deleted and
            // recreated, so the export replaces it.
            FileConnection fileConnection = (FileConnection)Connector.open(String.valueOf(string) + "money.004", 3);
            if (!fileConnection.exists()) {
                fileConnection.create();
            } else {
                fileConnection.delete();
                fileConnection.create();
            }
            DataOutputStream dataOutputStream = fileConnection.openDataOutputStream();
            int n = 0;
            // Layout of each record: three ints, a long, then a UTF string. readRecords reads the
            // same order.
            while (n < this.records.size()) {
                Transfer storeHeader = (Transfer)this.records.elementAt(n);
                dataOutputStream.writeInt(storeHeader.date);
                dataOutputStream.writeInt(storeHeader.fromAccountId);
                dataOutputStream.writeInt(storeHeader.toAccountId);
                dataOutputStream.writeLong(storeHeader.amount);
                dataOutputStream.writeUTF(storeHeader.note);
                ++n;
            }
            dataOutputStream.close();
            fileConnection.close();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Appends every record in the file to store "1012" without touching any loaded vector. Below
     * 300, n means the file has no note field, and the note is left as the Transfer holds it.
     */
    public static void readRecords(String string, int n) {
        FileConnection fileConnection = null;
        DataInputStream dataInputStream = null;
        try {
            fileConnection = (FileConnection)Connector.open(String.valueOf(string) + "money.004");
            dataInputStream = fileConnection.openDataInputStream();
            Transfer storeHeader = new Transfer();
            // reads until the end of the file stops the loop with an exception
            while (true) {
                storeHeader.date = dataInputStream.readInt();
                storeHeader.fromAccountId = dataInputStream.readInt();
                storeHeader.toAccountId = dataInputStream.readInt();
                storeHeader.amount = dataInputStream.readLong();
                if (n >= 300) {
                    storeHeader.note = dataInputStream.readUTF();
                }
                storeHeader.recordId = StoreHelper.addRecord2("1012", storeHeader.toBytes());
            }
        } catch (Exception exception) {
            // Ends on the end-of-file exception or on any other error. If opening failed, there is
            // nothing to close.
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
