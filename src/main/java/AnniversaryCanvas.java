import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connection;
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
    private NotesMenu app;
    private ScreenView view;
    private int pageSize = 10;
    private Vector records;
    private int page;
    private int pageCount;
    private Form addForm;
    private Form editForm;
    private TextField nameField;
    private TextField memoField;
    private TextField dateField;
    private AppContext context;

    AnniversaryCanvas(NotesMenu screen, AppContext settings)
    {
        page = 1;
        pageCount = 1;
        setFullScreenMode(true);
        app = screen;
        pageSize = settings.pageSize;
        context = settings;
        // Three popup menu entries and two table columns. The menu order below matches cases 0, 1
        // and 2 in handleKey.
        view = new ScreenView(settings, getWidth(), getHeight(), 3, 2);
        view.menu.items[0] = StoreHelper.strings.get("M01");
        view.menu.items[1] = StoreHelper.strings.get("M02");
        view.menu.items[2] = StoreHelper.strings.get("M05");
        view.menu.layout();
        view.table.setColumn(StoreHelper.strings.get("F07"), -1, 0);
        // The second column is always given an empty string, so only names show.
        view.table.setColumn("", -1, 1);
        records = new Vector();
        loadRecords();
        setCommandListener(this);
        refreshPage();
    }

    protected final void pointerPressed(int i, int j)
    {
        if(!view.menu.popupOpen)
        {
            int row = view.table.rowAt(j);
            if(row >= 0)
            {
                view.table.selectedRow = row;
                repaint();
            }
            int tab = view.tabBar.hitTest(i, j);
            if(tab < 0)
                return;
            view.tabBar.selected = tab;
        } else
        {
            // While the popup is open, a press only highlights an item. A tap outside it closes
            // the popup on its release, so that tap reaches nothing beneath it.
            j = view.menu.itemAt(i, j);
            if(j >= 0)
                view.menu.selected = j;
        }
        repaint();
    }

    protected final void pointerReleased(int i, int j)
    {
        if(view.menu.popupOpen)
        {
            j = view.menu.itemAt(i, j);
            // An item fires only when the pointer is released on the same item it was pressed on.
            if(j >= 0 && view.menu.selected == j)
            {
                handleKey(-5);
                repaint();
            } else
            if(j < 0)
            {
                view.menu.popupOpen = false;
                repaint();
            }
            return;
        }
        int row = view.table.rowAt(j);
        // The first tap on a row selects it and marks it in lastRow. A second tap on the same row
        // opens the edit form.
        if(row >= 0 && row == view.table.selectedRow)
            if(view.table.selectedRow == view.table.lastRow)
                handleKey(-5);
            else
                view.table.lastRow = view.table.selectedRow;
        // These hit boxes match the bottom bar ScreenView draws. The left soft key opens the menu
        // and the right one goes back to the home list.
        if(i >= 0 && i <= context.font.stringWidth(StoreHelper.strings.get("SM")) + 8 && j >= view.height - context.font.getHeight() - 4 && j <= view.height)
        {
            handleKey(-6);
            repaint();
            return;
        }
        if(i >= view.width - context.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && i <= view.width && j >= view.height - context.font.getHeight() - 4 && j <= view.height)
        {
            handleKey(-7);
            return;
        }
        int tab;
        // As with menu items, a tab acts only when released on the tab that was pressed. Tabs 0 to
        // 4 map to previous page, up, select, down and next page.
        if((tab = view.tabBar.hitTest(i, j)) >= 0 && tab == view.tabBar.selected)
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
        view.tabBar.selected = -1;
        repaint();
    }

    protected final void keyPressed(int i)
    {
        handleKey(i);
    }

    protected final void keyRepeated(int i)
    {
        handleKey(i);
    }

    private void handleKey(int i)
    {
        if(view.menu.popupOpen)
        {
            // The returned index picks the menu entry, and any other value does nothing.
            switch(view.menu.handleKey(i))
            {
            case 0:
                addForm = new Form(StoreHelper.strings.get("M01"));
                Calendar calendar = Calendar.getInstance();
                int j = calendar.get(Calendar.YEAR);
                int k = calendar.get(Calendar.MONTH);
                int l = calendar.get(Calendar.DAY_OF_MONTH);
                // today's date as yyyymmdd
                i = k + 1;
                k = j * 10000 + i * 100;
                i = k + l;
                // Eight characters fit a yyyymmdd value.
                dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(i), 8, TextField.DECIMAL);
                addForm.append(dateField);
                nameField = new TextField(StoreHelper.strings.get("D01"), "", 22, TextField.ANY);
                addForm.append(nameField);
                memoField = new TextField(StoreHelper.strings.get("D61"), "", 128, TextField.ANY);
                addForm.append(memoField);
                addForm.addCommand(StoreHelper.backCommand);
                addForm.addCommand(StoreHelper.okCommand);
                addForm.setCommandListener(this);
                app.midlet.display.setCurrent(addForm);
                break;

            case 1:
                // Keeps buildEditForm from calling elementAt on an empty list.
                if(records.size() > 0)
                    app.midlet.display.setCurrent(buildEditForm());
                break;

            case 2:
                removeRecord();
                break;
            }
        } else
        {
            switch(i)
            {
            default:
                break;

            case -7:
                app.midlet.display.setCurrent(app.menuList);
                break;

            case -6:
                view.menu.popupOpen = true;
                view.menu.selected = 0;
                // Places the popup just above the separator line that ScreenView draws at height -
                // fontHeight - 5.
                view.menu.showAt(1, view.height - view.menu.backBuffer.getHeight() - view.context.font.getHeight() - 5);
                break;

            case -5:
                if(records.size() > 0)
                    app.midlet.display.setCurrent(buildEditForm());
                break;

            case -4:
                // Page moves wrap around. Selection and lastRow go back to row 0 because the new
                // page may have fewer rows, so a tap on row 0 right after opens it at once.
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
        setFullScreenMode(true);
        view.paint();
        g.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void loadRecords()
    {
        // The list is cleared first so a reload does not duplicate entries.
        records.removeAllElements();
        Object obj = null;
        Object obj1 = null;
        try
        {
            // The store is created if absent. Any exception ends loading quietly and keeps the
            // records read so far.
            RecordStore recordstore = RecordStore.openRecordStore("2012", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            do
            {
                if(!recordenumeration.hasNextElement())
                    break;
                int i = recordenumeration.nextRecordId();
                byte data[] = recordstore.getRecord(i);
                Anniversary moneyrecord = new Anniversary(data);
                // The store id is kept so that edits and deletes reach the same stored record.
                moneyrecord.recordId = i;
                records.addElement(moneyrecord);
            } while(true);
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
        sortRecords();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // A date field that holds no number keeps its form up, with nothing changed.
        try
        {
            if(command == StoreHelper.backCommand)
                app.midlet.display.setCurrent(this);
            else
            if(displayable == addForm)
            {
                // An add with an empty name is dropped without notice. The edit branch below saves
                // whatever was typed.
                if(nameField.getString().length() > 0)
                {
                    String s = dateField.getString();
                    String s1 = nameField.getString();
                    String s2 = memoField.getString();
                    addRecord(s, s1, s2);
                }
                app.midlet.display.setCurrent(this);
            } else
            if(displayable == editForm)
            {
                String s3 = dateField.getString();
                String s4 = nameField.getString();
                String s5 = memoField.getString();
                setRecord(s3, s4, s5);
                refreshPage();
                app.midlet.display.setCurrent(this);
            }
        }
        catch(NumberFormatException e) { }
        repaint();
    }

    private Form buildEditForm()
    {
        // This is the absolute index in the sorted list: page 2 with pageSize 10 and row 3 gives
        // 13.
        int i = (page - 1) * pageSize + view.table.selectedRow;
        Anniversary moneyrecord = (Anniversary)records.elementAt(i);
        editForm = new Form(StoreHelper.strings.get("M02"));
        // The date fills the same numeric field as in the add form. Both forms share the three
        // field members, so commandAction reads whichever form was built last.
        dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(moneyrecord.date), 8, TextField.DECIMAL);
        editForm.append(dateField);
        nameField = new TextField(StoreHelper.strings.get("D01"), moneyrecord.name, 22, TextField.ANY);
        editForm.append(nameField);
        memoField = new TextField(StoreHelper.strings.get("D61"), moneyrecord.remark, 128, TextField.ANY);
        editForm.append(memoField);
        editForm.addCommand(StoreHelper.backCommand);
        editForm.addCommand(StoreHelper.okCommand);
        editForm.setCommandListener(this);
        return editForm;
    }

    private void addRecord(String dateText, String name, String remark)
    {
        Anniversary moneyrecord = new Anniversary();
        // The number typed in the date field becomes date, which is the sort key.
        moneyrecord.date = Integer.valueOf(dateText).intValue();
        moneyrecord.name = name;
        moneyrecord.remark = remark;
        moneyrecord.recordId = StoreHelper.addRecord2("2012", moneyrecord.toBytes());
        records.addElement(moneyrecord);
        sortRecords();
        refreshPage();
    }

    private void setRecord(String dateText, String name, String remark)
    {
        int i = (page - 1) * pageSize + view.table.selectedRow;
        Anniversary moneyrecord = (Anniversary)records.elementAt(i);
        moneyrecord.date = Integer.valueOf(dateText).intValue();
        moneyrecord.name = name;
        moneyrecord.remark = remark;
        StoreHelper.setRecord2("2012", moneyrecord.recordId, moneyrecord.toBytes());
        // A new date number can move the record, so the list is sorted again.
        sortRecords();
    }

    private void removeRecord()
    {
        if(records.size() > 0)
        {
            int i = (page - 1) * pageSize + view.table.selectedRow;
            Anniversary moneyrecord = (Anniversary)records.elementAt(i);
            StoreHelper.deleteRecord2("2012", moneyrecord.recordId);
            // Selection returns to row 0 because the removed row may have been the last one on its
            // page.
            records.removeElement(moneyrecord);
            view.table.selectedRow = 0;
            refreshPage();
        }
    }

    private void sortRecords()
    {
        // bubble sort, descending by date
        boolean flag = true;
        // The sort stops after a pass with no swap. The strict < keeps equal dates in their
        // current order. Fewer than two records skip the loop.
        for(int i = 0; flag && i < records.size() - 1; i++)
        {
            flag = false;
            for(int j = 0; j < records.size() - i - 1; j++)
            {
                Anniversary moneyrecord = (Anniversary)records.elementAt(j);
                Anniversary moneyrecord2 = (Anniversary)records.elementAt(j + 1);
                if(moneyrecord.date < moneyrecord2.date)
                {
                    Anniversary moneyrecord1 = (Anniversary)records.elementAt(j);
                    records.setElementAt(records.elementAt(j + 1), j);
                    records.setElementAt(moneyrecord1, j + 1);
                    flag = true;
                }
            }

        }

    }

    private void refreshPage()
    {
        // Ceiling division with a floor of one: 23 records at 10 per page give 3 pages, and no
        // records still give 1.
        pageCount = records.size() / pageSize;
        pageCount = records.size() % pageSize <= 0 ? pageCount : pageCount + 1;
        pageCount = pageCount != 0 ? pageCount : 1;
        // After a delete empties the last page, the list shows the page before it.
        page = page <= pageCount ? page : pageCount;
        // Full pages show pageSize rows and the last partial page shows the remainder: page 3 of
        // 23 records shows 3 rows, while 20 records end on a full second page. The count never
        // exceeds pageSize, which is all RecordTable holds.
        int i = page <= records.size() / pageSize ? pageSize : records.size() % pageSize;
        view.table.visibleRows = i;
        view.table.clearRows();
        for(int j = 0; j < i; j++)
        {
            int k = (page - 1) * pageSize + j;
            Anniversary moneyrecord = (Anniversary)records.elementAt(k);
            String row[] = {
                moneyrecord.name, ""
            };
            view.table.setRow(row, j);
        }

        // Page counter for the footer, for example "2/3".
        String s = (new StringBuffer()).append(Integer.toString(page)).append("/").append(Integer.toString(pageCount)).toString();
        view.table.setFooterText(StoreHelper.strings.get("SM32"), s);
    }

    public final boolean saveToFile(String s)
    {
        try
        {
            // s must be a directory URL ending in a separator, since the file name is appended
            // directly.
            FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append(s).append("money.009").toString(), Connector.READ_WRITE);
            if(!fileconnection.exists())
                fileconnection.create();
            else
            {
                // An existing file is replaced so that no bytes from a longer earlier export
                // remain.
                fileconnection.delete();
                fileconnection.create();
            }
            DataOutputStream dataoutputstream = fileconnection.openDataOutputStream();
            for(int i = 0; i < records.size(); i++)
            {
                Anniversary moneyrecord = (Anniversary)records.elementAt(i);
                // Fields follow the same order as Anniversary.toBytes, and record ids are not
                // written. Any exception makes this return false.
                dataoutputstream.writeInt(moneyrecord.date);
                dataoutputstream.writeUTF(moneyrecord.name);
                dataoutputstream.writeUTF(moneyrecord.remark);
            }

            dataoutputstream.close();
            fileconnection.close();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Appends the file's records to the "2012" store and keeps the existing ones, so importing the
     * same file twice duplicates them. No screen's list is updated; a AnniversaryCanvas sees the records
     * once its loadRecords runs.
     */
    public static void loadFromFile(String s)
    {
        Connection connection = null;
        DataInputStream datainputstream = null;
        try
        {
            FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append(s).append("money.009").toString());
            connection = fileconnection;
            datainputstream = fileconnection.openDataInputStream();
            Anniversary moneyrecord = new Anniversary();
            // reads until the end of the file ends the loop with an exception
            do
            {
                moneyrecord.date = datainputstream.readInt();
                moneyrecord.name = datainputstream.readUTF();
                moneyrecord.remark = datainputstream.readUTF();
                // A record is stored only after all three fields were read, so a truncated last
                // entry is dropped. One object is reused because toBytes builds a new array each
                // time.
                moneyrecord.recordId = StoreHelper.addRecord2("2012", moneyrecord.toBytes());
            } while(true);
        }
        catch(Exception exception)
        {
            try
            {
                if(connection == null)
                    return;
                datainputstream.close();
                connection.close();
            }
            catch(Exception exception1) { }
        }
    }
}
