/*
 * Keeps a Vector of Anniversary objects that mirrors the "2012" record store, sorted with the
 * latest date first, and shows one page of their names in the shared RecordTable. Key presses, key
 * repeats and pointer events all end in handleKey. While the popup is open, the popup's result
 * chooses add, edit or delete; otherwise the keys open the popup, go back, turn the page or move
 * the selection. The form's OK and back commands arrive in commandAction, which writes through
 * StoreHelper, sorts again and refreshes the page. The selected record is located as (page - 1) *
 * pageSize + selectedRow, so page, selection and sort order must agree.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Lists Anniversary entries from the "2012" record store one page at a time, sorted by date, and
 * edits them through forms. Touch input is turned into the same key codes the keypad sends, so
 * handleKey holds every action.
 */
public final class AnniversaryCanvas extends Canvas
    implements CommandListener
{
    /**
     * Gives access to the midlet's display and to menuList, the screen that the right soft key
     * returns to.
     */
    private NotesMenu notesMenu;
    private ScreenView view;
    /**
     * Replaced in the constructor by settings.pageSize, the same value RecordTable uses for its
     * row count, so a full page never has more rows than the table holds.
     */
    private int pageSize = 10;
    /**
     * Holds Anniversary objects in descending date order; each entry's recordId ties it to its
     * record in the store.
     */
    private Vector records;
    /**
     * One-based; refreshPage keeps it between 1 and pageCount, and pageCount is at least 1.
     */
    private int page;
    private int pageCount;
    private Form addForm;
    private Form editForm;
    /**
     * The add form and the edit form both reuse these three fields, so only the most recently
     * built form can be read.
     */
    private TextField nameField;
    private TextField memoField;
    private TextField dateField;
    private AppContext context;

    /**
     * Full-screen mode is set before getWidth and getHeight, so the view is sized from the
     * dimensions reported after the switch. The three menu items are in the order that handleKey's
     * popup cases 0, 1 and 2 expect: add, edit, delete. The records are loaded and sorted before
     * refreshPage fills the first page.
     */
    AnniversaryCanvas(NotesMenu notesMenu, AppContext settings)
    {
        page = 1;
        pageCount = 1;
        setFullScreenMode(true);
        this.notesMenu = notesMenu;
        pageSize = settings.pageSize;
        context = settings;
        view = new ScreenView(settings, getWidth(), getHeight(), 3, 2);
        view.menu.items[0] = StoreHelper.strings.get("M01");
        view.menu.items[1] = StoreHelper.strings.get("M02");
        view.menu.items[2] = StoreHelper.strings.get("M05");
        view.menu.layout();
        // Two columns: the name, then an empty column that every row fills with "".
        view.table.setColumn(StoreHelper.strings.get("F07"), -1, 0);
        view.table.setColumn("", -1, 1);
        records = new Vector();
        loadRecords();
        setCommandListener(this);
        refreshPage();
    }

    /**
     * A press only selects; the action runs on the release, which pointerReleased compares with
     * this selection. The early return for a miss outside the tab bar skips only the final
     * repaint, since a row hit has already repainted.
     */
    protected final void pointerPressed(int x, int y)
    {
        if(!view.menu.popupOpen)
        {
            int row = view.table.rowAt(y);
            if(row >= 0)
            {
                view.table.selectedRow = row;
                repaint();
            }
            int tab = view.tabBar.hitTest(x, y);
            if(tab < 0)
                return;
            view.tabBar.selected = tab;
        } else
        {
            // While the popup is open, a press only highlights an item. A tap outside it closes
            // the popup on its release, so that tap reaches nothing beneath it.
            int item = view.menu.itemAt(x, y);
            if(item >= 0)
                view.menu.selected = item;
        }
        repaint();
    }

    /**
     * An action fires only when the finger lifts on the same item, row or tab that the press
     * selected. The popup takes the whole gesture, so nothing below it gets the release.
     */
    protected final void pointerReleased(int x, int y)
    {
        if(view.menu.popupOpen)
        {
            int item = view.menu.itemAt(x, y);
            if(item >= 0 && view.menu.selected == item)
            {
                handleKey(-5);
                repaint();
            } else
            if(item < 0)
            {
                view.menu.popupOpen = false;
                repaint();
            }
            return;
        }
        // The first tap on a row stores it in lastRow and a second tap on the same row opens it.
        // With lastRow 0, a tap on row 3 sets lastRow to 3, and a second tap on row 3 calls
        // handleKey(-5), which shows the edit form.
        int row = view.table.rowAt(y);
        if(row >= 0 && row == view.table.selectedRow)
            if(view.table.selectedRow == view.table.lastRow)
                handleKey(-5);
            else
                view.table.lastRow = view.table.selectedRow;
        // The left soft-key box spans from x 0 to the width of the "SM" string plus 8, across the
        // bottom strip, which is one font height plus 4 pixels tall, the same strip ScreenView
        // paints red.
        if(x >= 0 && x <= context.font.stringWidth(StoreHelper.strings.get("SM")) + 8 && y >= view.height - context.font.getHeight() - 4 && y <= view.height)
        {
            handleKey(-6);
            repaint();
            return;
        }
        // The right soft-key box is measured from the right edge using the width of the "SR"
        // string, and maps to -7, which returns to the menu list.
        if(x >= view.width - context.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && x <= view.width && y >= view.height - context.font.getHeight() - 4 && y <= view.height)
        {
            handleKey(-7);
            return;
        }
        int tab;
        // The tabs act as on-screen keys: 0 is the previous page, 1 moves up, 2 opens the edit
        // form, 3 moves down and 4 is the next page, using the same codes that handleKey reads
        // from the keypad.
        if((tab = view.tabBar.hitTest(x, y)) >= 0 && tab == view.tabBar.selected)
            switch(tab)
            {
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
                break;
            }
        // The tab highlight is cleared after every release, whether or not a tab fired.
        view.tabBar.selected = -1;
        repaint();
    }

    protected final void keyPressed(int keyCode)
    {
        handleKey(keyCode);
    }

    protected final void keyRepeated(int keyCode)
    {
        handleKey(keyCode);
    }

    /**
     * Reads -1 and -2 as up and down, -3 and -4 as previous and next page, -5 as open, and -6 and
     * -7 as the left and right soft keys; any other code only repaints. While the popup is open,
     * the code goes to the menu instead, and only results 0, 1 and 2 lead to an action here.
     */
    private void handleKey(int keyCode)
    {
        if(view.menu.popupOpen)
        {
            switch(view.menu.handleKey(keyCode))
            {
            case 0:
                addForm = new Form(StoreHelper.strings.get("M01"));
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so the date formula below adds 1 to it.
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // today's date as yyyymmdd
                int date = year * 10000 + (month + 1) * 100 + day;
                // Eight characters fit a yyyymmdd value.
                dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(date), 8, TextField.DECIMAL);
                addForm.append(dateField);
                // The name is limited to 22 characters and the memo to 128; the edit form uses the
                // same limits.
                nameField = new TextField(StoreHelper.strings.get("D01"), "", 22, TextField.ANY);
                addForm.append(nameField);
                memoField = new TextField(StoreHelper.strings.get("D61"), "", 128, TextField.ANY);
                addForm.append(memoField);
                addForm.addCommand(StoreHelper.backCommand);
                addForm.addCommand(StoreHelper.okCommand);
                addForm.setCommandListener(this);
                notesMenu.midlet.display.setCurrent(addForm);
                break;

            case 1:
                // An empty list has no record to edit, so the menu's edit entry does nothing.
                if(records.size() > 0)
                    notesMenu.midlet.display.setCurrent(buildEditForm());
                break;

            case 2:
                removeRecord();
                break;
            }
        } else
        {
            switch(keyCode)
            {
            default:
                break;

            case -7:
                notesMenu.midlet.display.setCurrent(notesMenu.menuList);
                break;

            case -6:
                view.menu.popupOpen = true;
                view.menu.selected = 0;
                // The popup's top edge is placed so that its bottom sits 5 pixels plus a font
                // height above the screen's bottom, on the separator line that ScreenView draws.
                view.menu.showAt(1, view.height - view.menu.backBuffer.getHeight() - view.context.font.getHeight() - 5);
                break;

            case -5:
                if(records.size() > 0)
                    notesMenu.midlet.display.setCurrent(buildEditForm());
                break;

            case -4:
                // Paging wraps around: past the last page is page 1, and before page 1 is the last
                // page. Every page change moves the selection to row 0.
                if(page == pageCount)
                    page = 1;
                else
                    page++;
                view.table.selectedRow = 0;
                view.table.lastRow = 0;
                refreshPage();
                break;

            case -3:
                if(page == 1)
                    page = pageCount;
                else
                    page--;
                view.table.selectedRow = 0;
                view.table.lastRow = 0;
                refreshPage();
                break;

            case -2:
                // selectNextRow wraps around within visibleRows; the table is repainted into its
                // buffer here, and the repaint below shows it.
                view.table.selectNextRow();
                view.table.paint();
                break;

            case -1:
                view.table.selectPrevRow();
                view.table.paint();
                break;
            }
        }
        repaint();
    }

    protected final void paint(Graphics g)
    {
        // The full-screen call runs again on every paint, so the canvas stays full screen after it
        // is shown again following a form. view.paint draws the whole screen into
        // RecordTable.buffer, and that single image is then copied to the display.
        setFullScreenMode(true);
        view.paint();
        g.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void loadRecords()
    {
        // The list is cleared first so that a reload does not add duplicates. The store is created
        // if it is missing, and record enumeration does not follow date order, so the list is
        // sorted at the end. A failure partway through keeps only the records read before it.
        records.removeAllElements();
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("2012", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            while(enumeration.hasNextElement())
            {
                int recordId = enumeration.nextRecordId();
                byte data[] = recordStore.getRecord(recordId);
                Anniversary anniversary = new Anniversary(data);
                anniversary.recordId = recordId;
                records.addElement(anniversary);
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception) { }
        sortRecords();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // A date field that holds no number keeps its form up, with nothing changed.
        try
        {
            // Back leaves either form without saving. On the add form, an empty name drops the
            // entry but still returns to the list.
            if(command == StoreHelper.backCommand)
                notesMenu.midlet.display.setCurrent(this);
            else
            if(displayable == addForm)
            {
                if(nameField.getString().length() > 0)
                {
                    String date = dateField.getString();
                    String name = nameField.getString();
                    String note = memoField.getString();
                    addRecord(date, name, note);
                }
                notesMenu.midlet.display.setCurrent(this);
            } else
            if(displayable == editForm)
            {
                // setRecord sorts the list before refreshPage rebuilds the rows, so the table
                // shows the record in its new position.
                String date = dateField.getString();
                String name = nameField.getString();
                String note = memoField.getString();
                setRecord(date, name, note);
                refreshPage();
                notesMenu.midlet.display.setCurrent(this);
            }
        }
        catch(NumberFormatException e) { }
        repaint();
    }

    private Form buildEditForm()
    {
        // The selected row is turned into a list index: on page 2 with pageSize 10, row 3 is index
        // 13.
        int index = (page - 1) * pageSize + view.table.selectedRow;
        Anniversary anniversary = (Anniversary)records.elementAt(index);
        editForm = new Form(StoreHelper.strings.get("M02"));
        // The date fills the same numeric field as in the add form. Both forms share the three
        // field members, so commandAction reads whichever form was built last.
        dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(anniversary.date), 8, TextField.DECIMAL);
        editForm.append(dateField);
        nameField = new TextField(StoreHelper.strings.get("D01"), anniversary.name, 22, TextField.ANY);
        editForm.append(nameField);
        memoField = new TextField(StoreHelper.strings.get("D61"), anniversary.remark, 128, TextField.ANY);
        editForm.append(memoField);
        editForm.addCommand(StoreHelper.backCommand);
        editForm.addCommand(StoreHelper.okCommand);
        editForm.setCommandListener(this);
        return editForm;
    }

    /**
     * The date is parsed before anything is stored, so a bad number throws before any write. The
     * id that StoreHelper returns is kept for later edits and deletes. The selection stays on its
     * row, so after sorting it can point to a different record.
     */
    private void addRecord(String dateText, String name, String note)
    {
        Anniversary anniversary = new Anniversary();
        // The number typed in the date field becomes date, which is the sort key.
        anniversary.date = Integer.valueOf(dateText).intValue();
        anniversary.name = name;
        anniversary.remark = note;
        anniversary.recordId = StoreHelper.addRecord("2012", anniversary.toBytes());
        records.addElement(anniversary);
        sortRecords();
        refreshPage();
    }

    private void setRecord(String dateText, String name, String note)
    {
        // Uses the same page and row as buildEditForm, so the page and selection must not change
        // while the form is open. If the date does not parse, the record is left as it was.
        int index = (page - 1) * pageSize + view.table.selectedRow;
        Anniversary anniversary = (Anniversary)records.elementAt(index);
        anniversary.date = Integer.valueOf(dateText).intValue();
        anniversary.name = name;
        anniversary.remark = note;
        StoreHelper.setRecord("2012", anniversary.recordId, anniversary.toBytes());
        // A new date number can move the record, so the list is sorted again.
        sortRecords();
    }

    /**
     * removeElement finds the entry by equals, and Anniversary does not override it, so the match
     * is by identity. refreshPage then clamps page if the last page has become empty.
     */
    private void removeRecord()
    {
        if(records.size() > 0)
        {
            int index = (page - 1) * pageSize + view.table.selectedRow;
            Anniversary anniversary = (Anniversary)records.elementAt(index);
            StoreHelper.deleteRecord("2012", anniversary.recordId);
            records.removeElement(anniversary);
            view.table.selectedRow = 0;
            refreshPage();
        }
    }

    /**
     * Example with dates [5, 9, 7]: pass 0 swaps 5 and 9, giving [9, 5, 7], then swaps 5 and 7,
     * giving [9, 7, 5]. Pass 1 finds nothing to swap and stops.
     */
    private void sortRecords()
    {
        // bubble sort, descending by date
        boolean swapped = true;
        // The sort stops after a pass with no swap. The strict < keeps equal dates in their
        // current order. Fewer than two records skip the loop.
        for(int pass = 0; swapped && pass < records.size() - 1; pass++)
        {
            swapped = false;
            for(int i = 0; i < records.size() - pass - 1; i++)
            {
                Anniversary current = (Anniversary)records.elementAt(i);
                Anniversary next = (Anniversary)records.elementAt(i + 1);
                if(current.date < next.date)
                {
                    Anniversary temp = (Anniversary)records.elementAt(i);
                    records.setElementAt(records.elementAt(i + 1), i);
                    records.setElementAt(temp, i + 1);
                    swapped = true;
                }
            }

        }

    }

    private void refreshPage()
    {
        // Rounds up, with at least one page: 23 records at pageSize 10 give 2 + 1 = 3 pages, 20
        // records give 2 pages, and 0 records give 1 page.
        pageCount = records.size() / pageSize;
        pageCount = records.size() % pageSize <= 0 ? pageCount : pageCount + 1;
        pageCount = pageCount != 0 ? pageCount : 1;
        // After a delete empties the last page, the list shows the page before it.
        page = page <= pageCount ? page : pageCount;
        // Full pages show pageSize rows and the last, partial page shows the remainder. With 23
        // records, page 3 is above 23 / 10 = 2, so it shows 23 % 10 = 3 rows. With 20 records,
        // page 2 shows 10 rows. An empty list shows 0 rows.
        int rows = page <= records.size() / pageSize ? pageSize : records.size() % pageSize;
        view.table.visibleRows = rows;
        view.table.clearRows();
        for(int i = 0; i < rows; i++)
        {
            int index = (page - 1) * pageSize + i;
            Anniversary anniversary = (Anniversary)records.elementAt(index);
            String row[] = {
                anniversary.name, ""
            };
            view.table.setRow(row, i);
        }

        // The footer shows the "SM32" string on the left and, for example, "2/3" on the right.
        String pageText = Integer.toString(page) + "/" + Integer.toString(pageCount);
        view.table.setFooterText(StoreHelper.strings.get("SM32"), pageText);
    }

    public final boolean saveToFile(String path)
    {
        try
        {
            // path must be a directory URL ending in a separator, since the file name is appended
            // directly.
            FileConnection connection = (FileConnection)Connector.open(path + "money.009", Connector.READ_WRITE);
            // An existing file is deleted and created again, so old contents never remain after a
            // shorter list.
            if(!connection.exists())
                connection.create();
            else
            {
                connection.delete();
                connection.create();
            }
            // Records are written in the list's current order, latest date first, and true is
            // returned only after the stream and the connection have been closed.
            DataOutputStream stream = connection.openDataOutputStream();
            for(int index = 0; index < records.size(); index++)
            {
                Anniversary anniversary = (Anniversary)records.elementAt(index);
                // Fields follow the same order as Anniversary.toBytes, and record ids are not
                // written. Any exception makes this return false.
                stream.writeInt(anniversary.date);
                stream.writeUTF(anniversary.name);
                stream.writeUTF(anniversary.remark);
            }

            stream.close();
            connection.close();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Appends the file's records to the "2012" store and keeps the existing ones, so importing the
     * same file twice duplicates them. No screen's list is updated; an AnniversaryCanvas sees the
     * records once its loadRecords runs.
     */
    public static void loadFromFile(String path)
    {
        FileConnection connection = null;
        DataInputStream stream = null;
        try
        {
            connection = (FileConnection)Connector.open(path + "money.009");
            stream = connection.openDataInputStream();
            // One object is reused for every record; each loop builds a new byte array with
            // toBytes before the record is stored. A record cut off partway is never stored,
            // because it is added only after all three fields have been read.
            Anniversary anniversary = new Anniversary();
            // reads until the end of the file ends the loop with an exception
            while(true)
            {
                anniversary.date = stream.readInt();
                anniversary.name = stream.readUTF();
                anniversary.remark = stream.readUTF();
                anniversary.recordId = StoreHelper.addRecord("2012", anniversary.toBytes());
            }
        }
        catch(Exception exception)
        {
            try
            {
                // A failed open leaves connection null and returns at once. Any error while
                // closing is ignored.
                if(connection == null)
                    return;
                stream.close();
                connection.close();
            }
            catch(Exception exception1) { }
        }
    }
}
