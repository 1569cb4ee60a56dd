/*
 * Shows the stored accounts as a paged table of name, amount and share of the total, with two
 * extra rows for money lent and borrowed, and lets the user add, edit, delete, reorder and
 * transfer between accounts. Pointer and key events all go through handleKey: with the menu closed
 * it moves the selection or changes pages, and with it open it builds forms whose commands return
 * through commandAction. Changes are written to the record store through StoreHelper, and then
 * refreshView rebuilds the table from the shared entries vector. The page number, the selected row
 * and the text fields are shared by all of these paths. Accounts can also be exported to and
 * imported from a file.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;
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

public final class AccountCanvas extends Canvas
implements CommandListener
{
    /**
     * The MIDlet; used to switch screens and to return to the main screen.
     */
    Money          money;
    /**
     * Holds the menu, table and tab bar; paint draws it after every change.
     */
    private ScreenView     layout;
    /**
     * Record store that holds every account record and the type -100 base-value record.
     */
    private String         storeName = "1001";
    /**
     * Indexed by Account.type, so buildDetailForm only works for types 0 to 6.
     */
    private String[]       typeNames = {"现金", "信用卡", "活期存款", "定期存款", "债券", "股票", "基金"};
    /**
     * Accounts plus the lent and borrowed rows, kept in sortOrder order. A table row maps to
     * element (page - 1) * pageSize + selectedRow.
     */
    Vector         entries;
    /**
     * Page shown, counted from 1.
     */
    private int            page = 1;
    /**
     * Recomputed by refreshView and never below 1.
     */
    private int            pageCount = 1;
    /**
     * Replaced by context.pageSize in the constructor.
     */
    private int            pageSize = 10;
    TransferLogCanvas  transferLog;
    LoanCanvas  loans;
    /**
     * deleteEntry uses this, so it must be set before any account is deleted.
     */
    LedgerCanvas   ledger;
    /**
     * Taken from the balance of the type -100 record in loadEntries.
     */
    int            baseValue;
    AppContext          context;
    /**
     * Built in the constructor; updateTotals fills its balance from the loan records.
     */
    private Account     lentTotal;
    private Account     borrowedTotal;
    /**
     * Holds the largest accountId seen; addEntry increments it before use so a new account gets a
     * accountId above every loaded one.
     */
    int            nextId = 1;
    /**
     * The add, detail and transfer forms share nameField, amountField and noteField. commandAction
     * reads them for the form built last, so each form must be answered before another is built.
     */
    private Form           addForm;
    private Form           detailForm;
    private Form           transferForm;
    private TextField      nameField;
    private ChoiceGroup    typeChoice;
    private ChoiceGroup    fromChoice;
    private ChoiceGroup    toChoice;
    private TextField      amountField;
    private TextField      noteField;
    private TextField      dateField;
    /**
     * Used for the delete confirmation and for the message that refuses a delete.
     */
    private Form           infoForm;
    private Command deleteCommand;


    /**
     * The steps run in a fixed order. Loading comes first so that nextId is known before the total
     * rows take their sortOrder. Loans come next because updateTotals reads their records. The
     * table is filled last.
     */
    AccountCanvas(Money midlet, AppContext context)
    {
        // 初始化
        this.setFullScreenMode(true);
        // Confirms deletion; commandAction tells it apart from StoreHelper.backCommand by
        // identity.
        deleteCommand = new Command(StoreHelper.strings.get("M05"), Command.OK, 3);
        this.context = context;
        money = midlet;
        pageSize = context.pageSize;
        
        // 初始化数据
        entries = new Vector();
        loadEntries();

        // 初始化其他界面
        transferLog = new TransferLogCanvas(this, context);
        // Must exist before updateTotals, which reads loans.records.
        loans = new LoanCanvas(this, context);

        // 借贷统计
        lentTotal = new Account();
        // Negative types keep total rows out of the balance sum, editing, moving and export.
        // refreshView paints type -500 with row state 2.
        lentTotal.type = -500;
        // accountId values -1000 and -1001 keep the two total rows apart from real accounts, whose
        // ids come from nextId.
        lentTotal.accountId = -1000;
        // Borrowed is appended first, but the next sortEntries puts lent (+10) ahead of borrowed
        // (+11).
        lentTotal.sortOrder = nextId + 10;
        lentTotal.title = StoreHelper.strings.get("D17");
        borrowedTotal = new Account();
        borrowedTotal.type = -500;
        borrowedTotal.accountId = -1001;
        borrowedTotal.sortOrder = nextId + 11;
        borrowedTotal.title = StoreHelper.strings.get("D18");
        updateTotals();
        // With no accounts at all, the total rows are left out, so the table starts empty.
        if(entries.size() > 0)
        {
            entries.addElement(borrowedTotal);
            entries.addElement(lentTotal);
        }

        // 界面布局
        layout = new ScreenView(context, this.getWidth(), this.getHeight(), 10, 3);
        context.label += AppContext.lastDigit(context.buffer[5] * context.buffer[9]);
        layout.menu.items[0] = StoreHelper.strings.get("M01");
        layout.menu.items[1] = StoreHelper.strings.get("M02");
        layout.menu.items[2] = StoreHelper.strings.get("M06");
        // Items 3 and 6 are blank, and handleKey has no case for them, so choosing one does
        // nothing.
        layout.menu.items[3] = "";
        layout.menu.items[4] = StoreHelper.strings.get("M08");
        layout.menu.items[5] = StoreHelper.strings.get("M09");
        layout.menu.items[6] = "";
        layout.menu.items[7] = StoreHelper.strings.get("M10");
        layout.menu.items[8] = StoreHelper.strings.get("M11");
        layout.menu.items[9] = StoreHelper.strings.get("M12");
        layout.menu.layout();
        layout.table.setColumn(StoreHelper.strings.get("F01"), -1, 0);
        layout.table.setColumn(StoreHelper.strings.get("F02"), 1, 1);
        // The third column holds each row's share of the total, worked out in refreshView.
        layout.table.setColumn("％", 1, 2);
        context.label += AppContext.lastDigit(context.buffer[6] - context.buffer[7]);
        // Fills page 1 before the first paint.
        refreshView();
    }


    /**
     * With the menu closed, a row tap selects it and a tab tap highlights the tab. A tap outside
     * both returns without repainting again. With the menu open, a tap outside its items closes
     * it on its release.
     */
    protected final void pointerPressed(int x, int y)
    {
        // 根据所在区域更新状态
        int index;
        if(!layout.menu.popupOpen)
        {
            if((index = layout.table.rowAt(y)) >= 0)
            {
                layout.table.selectedRow = index;
                this.repaint();
            }
            if((index = layout.tabBar.hitTest(x, y)) >= 0)
                layout.tabBar.selected = index;
            else
                return;
        }
        else if((index = layout.menu.itemAt(x, y)) >= 0)
            layout.menu.selected = index;
        this.repaint();
    }


    /**
     * A row opens only on a second tap. On the first tap, pressed sets selectedRow to 2 and
     * release stores 2 in lastRow. On the second tap, release finds both equal to 2 and acts as
     * the select key.
     */
    protected final void pointerReleased(int x, int y)
    {
        // 根据所在区域执行功能
        int index;
        if(!layout.menu.popupOpen)
        {
            if((index = layout.table.rowAt(y)) >= 0)
            {
                // 更新选中行
                if(index == layout.table.selectedRow)
                {
                    // 如果点了两次，则弹出后续界面
                    if(layout.table.selectedRow == layout.table.lastRow)
                        handleKey(-5);
                    else
                        layout.table.lastRow = layout.table.selectedRow;
                }
            }
            // The left soft-key area is a bottom strip one font height plus 4 pixels tall, as wide
            // as the "SM" label plus 8 pixels. A release there opens the menu.
            if(x >= 0 && x <= context.font.stringWidth(StoreHelper.strings.get("SM")) + 8 && y >= layout.height - (context.font.getHeight() + 4) && y <= layout.height)
            {
                // 弹出自定义菜单
                handleKey(-6);
                this.repaint();
                return;
            }
            else if(x >= layout.width - context.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && x <= layout.width && y >= layout.height - (context.font.getHeight() + 4) && y <= layout.height)
            {
                // 右软键：返回主界面
                handleKey(-7);
                return;
            }
            // A tab fires only when released on the tab that was pressed. Tabs 0 to 4 act like
            // previous page, up, select, down and next page.
            if((index = layout.tabBar.hitTest(x, y)) >= 0)
            {
                // 判断是否激活选中的选项卡
                if(index == layout.tabBar.selected)
                    switch(index)
                    {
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
                            break;
                    }
            }
            // The tab highlight is cleared after every release, whether or not a tab fired.
            layout.tabBar.selected = -1;
            this.repaint();
            return;
        }
        // A menu item runs only if released on the item that was pressed. A tap outside the items
        // closes the menu on its release, so that tap reaches nothing beneath it.
        if((index = layout.menu.itemAt(x, y)) >= 0)
        {
            if(layout.menu.selected == index)
            {
                this.handleKey(-5);
                this.repaint();
            }
        }
        else
        {
            layout.menu.popupOpen = false;
            this.repaint();
        }
    }


    protected final void keyPressed(int keyCode)
    {
        handleKey(keyCode);
        this.repaint();
    }


    protected final void keyRepeated(int keyCode)
    {
        handleKey(keyCode);
        this.repaint();
    }


    /**
     * With the menu closed, -1 and -2 move the selection, -3 and -4 change page with wraparound,
     * -5 opens the selected row, -6 opens the menu and -7 goes back. Callers repaint after it
     * returns.
     */
    private void handleKey(int keyCode)
    {
        if(layout.menu.popupOpen)
        {
            // 菜单打开时由菜单处理按键
            int menuItem;
            // A non-negative result is the chosen item's index. Any other result leads to nothing
            // more here.
            if((menuItem = layout.menu.handleKey(keyCode)) >= 0)
            {
                switch(menuItem)
                {
                    case 0:
                        // 新增记录
                    {
                        addForm = new Form(StoreHelper.strings.get("M01"));
                        nameField = new TextField(StoreHelper.strings.get("D01"), "", 12, TextField.ANY);
                        addForm.append(nameField);
                        // The amount starts at "0", so an untouched field still parses in
                        // commandAction.
                        amountField = new TextField(StoreHelper.strings.get("D02"), "0", 12, context.amountConstraints);
                        addForm.append(amountField);
                        typeChoice = new ChoiceGroup(StoreHelper.strings.get("D03"), Choice.POPUP);
                        // Only the first three types can be chosen here, the same range
                        // transfer lists.
                        for(int i = 0; i < 3; i++)
                            typeChoice.append(typeNames[i], null);
                        addForm.append(typeChoice);
                        noteField = new TextField(StoreHelper.strings.get("D04"), "", 32, TextField.ANY);
                        addForm.append(noteField);
                        addForm.addCommand(StoreHelper.backCommand);
                        addForm.addCommand(StoreHelper.okCommand);
                        addForm.setCommandListener(this);
                        money.display.setCurrent(addForm);
                        return;
                    }

                    case 1:
                        // 编辑记录
                    {
                        if(entries.size() != 0)
                        {
                            // For example, page 2 with pageSize 10 and selectedRow 3 gives element
                            // 13.
                            Account entry = (Account)entries.elementAt((page - 1) * pageSize + layout.table.selectedRow);
                            // Total rows have negative types and cannot be edited.
                            if(entry.type >= 0)
                                money.display.setCurrent(buildDetailForm(entry));
                        }
                        return;
                    }

                    case 2:
                    {
                        // 删除确认
                        if(entries.size() != 0)
                        {
                            Account entry = (Account)entries.elementAt((page - 1) * pageSize + layout.table.selectedRow);
                            if(entry.type >= 0)
                            {
                                // commandAction reads the selected row again when the delete is
                                // confirmed, not the entry found here.
                                infoForm = new Form(StoreHelper.strings.get("M05"));
                                StringItem item = new StringItem("", StoreHelper.strings.get("T09"));
                                infoForm.append(item);
                                infoForm.addCommand(StoreHelper.backCommand);
                                infoForm.addCommand(deleteCommand);
                                infoForm.setCommandListener(this);
                                money.display.setCurrent(infoForm);
                            }
                        }
                        return;
                    }

                    case 4:
                        // 上移条目
                        if(layout.table.selectedRow != 0)
                        {
                            // Only rows after the first on a page can move up, so an entry never
                            // moves to the previous page here.
                            int offset = (page - 1) * pageSize + layout.table.selectedRow;
                            if(((Account)entries.elementAt(offset)).type >= 0)
                            {
                                int tempOrder = ((Account)entries.elementAt(offset)).sortOrder;
                                ((Account)entries.elementAt(offset)).sortOrder = ((Account)entries.elementAt(offset - 1)).sortOrder;
                                ((Account)entries.elementAt(offset - 1)).sortOrder = tempOrder;
                                // After the sort the two entries have traded positions, and both
                                // are saved, so the order of the two writes does not matter.
                                sortEntries();
                                layout.table.selectedRow--;
                                layout.table.lastRow = layout.table.selectedRow;
                                refreshView();
                                // The store is written after refreshView, so the table already
                                // shows the new order.
                                StoreHelper.setRecord(storeName, ((Account)entries.elementAt(offset)).id, ((Account)entries.elementAt(offset)).toBytes());
                                StoreHelper.setRecord(storeName, ((Account)entries.elementAt(offset - 1)).id, ((Account)entries.elementAt(offset - 1)).toBytes());
                            }
                        }
                        return;

                    case 5:
                        // 下移条目
                        int rowCount = page <= entries.size() / pageSize ? pageSize : entries.size() % pageSize;
                        // The last row on a page cannot move down, so an entry never moves to the
                        // next page here.
                        if(layout.table.selectedRow != rowCount - 1)
                        {
                            int offset = (page - 1) * pageSize + layout.table.selectedRow;
                            // Both entries must be accounts, so an account never swaps places with
                            // a total row.
                            if(((Account)entries.elementAt(offset)).type >= 0 && ((Account)entries.elementAt(offset + 1)).type >= 0)
                            {
                                int tempOrder = ((Account)entries.elementAt(offset)).sortOrder;
                                ((Account)entries.elementAt(offset)).sortOrder = ((Account)entries.elementAt(offset + 1)).sortOrder;
                                ((Account)entries.elementAt(offset + 1)).sortOrder = tempOrder;
                                sortEntries();
                                layout.table.selectedRow++;
                                layout.table.lastRow = layout.table.selectedRow;
                                refreshView();
                                StoreHelper.setRecord(storeName, ((Account)entries.elementAt(offset)).id, ((Account)entries.elementAt(offset)).toBytes());
                                StoreHelper.setRecord(storeName, ((Account)entries.elementAt(offset + 1)).id, ((Account)entries.elementAt(offset + 1)).toBytes());
                            }
                        }
                        return;

                    case 7:
                        // 转账
                    {
                        money.display.setCurrent(buildTransferForm());
                        return;
                    }

                    case 8:
                        // 转账记录
                    {
                        // The transfer log is loaded once, on first open.
                        if(!transferLog.loaded)
                        {
                            transferLog.loadRecords();
                            transferLog.loaded = true;
                            transferLog.refreshPage();
                        }
                        money.display.setCurrent(transferLog);
                        return;
                    }

                    case 9:
                        // 借贷
                    {
                        money.display.setCurrent(loans);
                        // Breaks to the shared return below, like the other cases.
                        break;
                    }
                }
                return;
            }
        }
        else
        {
            switch(keyCode)
            {
                case -2:
                    layout.table.selectNextRow();
                    // Only the table is redrawn here; keyPressed repaints the canvas afterwards.
                    layout.table.paint();
                    break;
    
                case -1:
                    layout.table.selectPrevRow();
                    layout.table.paint();
                    break;
    
                case -5:
                    if(entries.size() != 0)
                    {
                        // 查看条目详情
                        Account entry = (Account)entries.elementAt((page - 1) * pageSize + layout.table.selectedRow);
                        // Total rows have negative types, and selecting one opens the loan screen.
                        if(entry.type >= 0)
                            money.display.setCurrent(buildDetailForm(entry));
                        else
                            money.display.setCurrent(loans);
                    }
                    break;
    
                case -4:
                    // 切换到下一页
                    if(page == pageCount)
                        page = 1;
                    else
                        page++;
                    // Both the selection and lastRow reset, so the first tap on the new page does
                    // not count as a second tap.
                    layout.table.selectedRow = 0;
                    layout.table.lastRow = 0;
                    refreshView();
                    break;
    
                case -3:
                    // 切换到上一页
                    if(page == 1)
                        page = pageCount;
                    else
                        page--;
                    layout.table.selectedRow = 0;
                    layout.table.lastRow = 0;
                    refreshView();
                    break;
    
                case -6:
                    // 打开主菜单
                    layout.menu.popupOpen = true;
                    layout.menu.selected = 0;
                    // The menu sits at x 1, just above the soft-key bar: its top is the screen
                    // height minus the menu image height, minus 5, minus one font height.
                    layout.menu.showAt(1, (layout.height - layout.menu.backBuffer.getHeight() - 5) - layout.context.font.getHeight());
                    break;
    
                case -7:
                    // 返回主界面
                    money.showMainScreen();
                    break;
            }
        }
    }


    protected final void paint(Graphics graphics)
    {
        // Full-screen mode is set again on every paint, not only once in the constructor.
        this.setFullScreenMode(true);
        layout.paint();
        // The image held in RecordTable.buffer is copied to the canvas at the top-left after
        // layout.paint().
        graphics.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }


    private void loadEntries()
    {
        // 加载数据并排序
        entries.removeAllElements();
        RecordStore recordStore = null;
        Account record = null;
        try
        {
            // Passing true creates the store on the first run, so an empty store loads as an empty
            // list.
            recordStore = RecordStore.openRecordStore(storeName, true);
            // The enumeration's order is not used; sortEntries puts the list in order afterwards.
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            while(enumeration.hasNextElement())
            {
                int id = enumeration.nextRecordId();
                byte[] buffer = recordStore.getRecord(id);
                record = new Account(buffer);
                // A type -100 record only carries baseValue and is not listed.
                if(record.type == -100)
                {
                    baseValue = (int)record.balance;
                    continue;
                }
                // The record id is kept so that later setRecord and deleteRecord calls hit the
                // same record.
                record.id = id;
                entries.addElement(record);
                // nextId keeps the largest accountId loaded so far.
                nextId = record.accountId > nextId ? record.accountId : nextId;
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception) {}
        sortEntries();
        Random random = new Random();
        // With no usable accountId found, nextId starts at a random value from 0 to 99999.
        if(nextId == 1)
            nextId = Math.abs(random.nextInt() % 100000);
    }

    /**
     * 更新收支统计
     */
    public final void updateTotals()
    {
        // Both totals go back to zero first, so repeated calls do not add up.
        lentTotal.balance = borrowedTotal.balance = 0;
        for(int i = 0; i < loans.records.size(); i++)
            if(((Loan)(loans.records.elementAt(i))).type == 0)
                lentTotal.balance += ((Loan)(loans.records.elementAt(i))).balance;
            else
                borrowedTotal.balance += ((Loan)(loans.records.elementAt(i))).balance;
    }

    /**
     * accountId and sortOrder both take the new nextId. Type -100 is stored but kept out of the
     * list. Returns the new record id.
     */
    public final int addEntry(String name, int type, long balance, String comment)
    {
        // Incrementing first means a new account never reuses the largest loaded accountId.
        nextId++;
        Account newAccount = new Account();
        newAccount.accountId = nextId;
        newAccount.title = name;
        newAccount.type = type;
        newAccount.balance = balance;
        // Types 5 and above also start cash at the balance.
        if(type >= 5)
            newAccount.cash = balance;
        newAccount.note = comment;
        newAccount.sortOrder = nextId;
        // The id returned by the store is kept for later updates and deletes.
        newAccount.id = StoreHelper.addRecord(storeName, newAccount.toBytes());
        if(type != -100)
        {
            entries.addElement(newAccount);
            // The selection moves to the first row of the current page; the page itself does not
            // change.
            layout.table.selectedRow = 0;
        }
        sortEntries();
        refreshView();
        return newAccount.id;
    }

    /**
     * Writes the account's bytes over its record and redraws the table and the transfer log page.
     * Nothing is written while the list is empty.
     */
    public final void saveEntry(Account record)
    {
        if(entries.size() > 0)
        {
            StoreHelper.setRecord(storeName, record.id, record.toBytes());
            refreshView();
            transferLog.refreshPage();
        }
    }

    /**
     * Linked records are found by this account's accountId and deleted before the account itself.
     */
    public final void deleteEntry(Account record)
    {
        ledger.resetFilters();
        ledger.setType(0);
        ledger.setAccountFilter(record.accountId);
        // The ledger is filtered to this account's accountId before loading, so deleteListed
        // removes only that account's records.
        ledger.loadRecords(false);
        // The ledger's delete reads its check box; the account goes with its transactions, so the
        // box stays unticked. Deposit and fund accounts are deleted through here too.
        ledger.keepBalanceChoice = new ChoiceGroup("", Choice.MULTIPLE);
        ledger.keepBalanceChoice.append(StoreHelper.strings.get("T05"), null);
        ledger.deleteListed();
        // The account record is removed from the store and then from the list, and the selection
        // returns to the first row.
        StoreHelper.deleteRecord(storeName, record.id);
        entries.removeElement(record);
        layout.table.selectedRow = 0;
        refreshView();
    }

    /**
     * Indexes are positions in the transfer choice lists. accountList uses the same types 0 to 2
     * filter, in entries order, that buildTransferForm uses, so the positions line up. Both
     * filters must change together.
     */
    private void transfer(int fromIndex, int toIndex, long amount, int date)
    {
        // A transfer to the same account changes nothing and logs nothing.
        if(fromIndex == toIndex)
            return;
        Vector accountList = new Vector();
        int type;
        for(int i = 0; i < entries.size(); i++)
            if((type = ((Account)entries.elementAt(i)).type) == 0 || type == 1 || type == 2)
                accountList.addElement(entries.elementAt(i));
        Account fromAccount = (Account)accountList.elementAt(fromIndex);
        Account toAccount = (Account)accountList.elementAt(toIndex);
        // For example, with 2500 moved, a source balance of 10000 becomes 7500 and the target
        // gains 2500. Both records are saved and the move is logged.
        fromAccount.balance -= amount;
        toAccount.balance += amount;
        StoreHelper.setRecord(storeName, fromAccount.id, fromAccount.toBytes());
        StoreHelper.setRecord(storeName, toAccount.id, toAccount.toBytes());
        // noteField here belongs to the transfer form, which was the last form built.
        transferLog.addRecord(date, fromAccount.accountId, toAccount.accountId, amount, noteField.getString());
        refreshView();
    }

    /**
     * The form is rebuilt each time. The name and note are always editable, and the entry count is
     * shown read-only.
     */
    private Form buildDetailForm(Account entry)
    {
        detailForm = new Form(StoreHelper.strings.get("M02"));
        nameField = new TextField(StoreHelper.strings.get("D01"), entry.title, 12, TextField.ANY);
        detailForm.append(nameField);
        StringItem item;
        // Accounts of type above 2 show their amount read-only; commandAction writes amount
        // back only for types below 3.
        if(entry.type > 2)
        {
            item = new StringItem(StoreHelper.strings.get("D02"), StoreHelper.formatCents(entry.balance));
            detailForm.append(item);
        }
        else
        {
            amountField = new TextField(StoreHelper.strings.get("D02"), StoreHelper.formatCents(entry.balance), 12, TextField.DECIMAL);
            detailForm.append(amountField);
        }
        // typeNames is indexed by type, so this works only for types 0 to 6.
        item = new StringItem(StoreHelper.strings.get("D03"), typeNames[entry.type]);
        detailForm.append(item);
        item = new StringItem(StoreHelper.strings.get("D05"), Integer.toString(entry.entryCount));
        detailForm.append(item);
        noteField = new TextField(StoreHelper.strings.get("D04"), entry.note, 32, TextField.ANY);
        detailForm.append(noteField);
        detailForm.addCommand(StoreHelper.backCommand);
        detailForm.addCommand(StoreHelper.okCommand);
        detailForm.setCommandListener(this);
        return detailForm;
    }

    private Form buildTransferForm()
    {
        transferForm = new Form(StoreHelper.strings.get("M10"));
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from zero, hence the +1. The result packs year, month and day into
        // eight decimal digits, which fits the field's length of 8.
        int date = year * 10000 + (month + 1) * 100 + day;
        dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(date), 8, TextField.DECIMAL);
        transferForm.append(dateField);
        fromChoice = new ChoiceGroup(StoreHelper.strings.get("D07"), Choice.POPUP);
        toChoice = new ChoiceGroup(StoreHelper.strings.get("D08"), Choice.POPUP);
        Account entry;
        for(int i = 0; i < entries.size(); i++)
        {
            entry = (Account)entries.elementAt(i);
            // Only accounts of types 0 to 2 are listed, in entries order; transfer depends on the
            // same order.
            if(entry.type < 3 && entry.type >= 0)
            {
                fromChoice.append(entry.title, null);
                toChoice.append(entry.title, null);
            }
        }
        transferForm.append(fromChoice);
        transferForm.append(toChoice);
        // The amount starts empty, and commandAction skips the transfer when it stays empty.
        amountField = new TextField(StoreHelper.strings.get("D02"), "", 12, context.amountConstraints);
        transferForm.append(amountField);
        noteField = new TextField(StoreHelper.strings.get("D04"), "", 32, TextField.ANY);
        transferForm.append(noteField);
        transferForm.addCommand(StoreHelper.backCommand);
        transferForm.addCommand(StoreHelper.okCommand);
        transferForm.setCommandListener(this);
        return transferForm;
    }

    /**
     * Bubble sort by sortOrder that stops after a pass with no swap; the flag named sorted
     * actually means a swap happened. Equal values are never swapped. For example, [3,1,2] becomes
     * [1,3,2] and then [1,2,3]; the next pass makes no swap and the sort stops.
     */
    private void sortEntries()
    {
        // 按排序顺序排列
        boolean sorted = true;
        for(int pass = 0; sorted && pass < entries.size() - 1; pass++)
        {
            sorted = false;
            for(int i = 0; i < entries.size() - pass - 1; i++)
            {
                Account entryA = (Account)entries.elementAt(i);
                Account entryB = (Account)entries.elementAt(i + 1);
                if(entryA.sortOrder > entryB.sortOrder)
                {
                    Account temp = (Account)entries.elementAt(i);
                    entries.setElementAt(entries.elementAt(i + 1), i);
                    entries.setElementAt(temp, i + 1);
                    sorted = true;
                }
            }
        }
    }


    public final void commandAction(Command command, Displayable screen)
    {
        // A number field that holds no number keeps its form up, with nothing changed.
        try
        {
            // Back from any form returns to this screen and saves nothing.
            if(command == StoreHelper.backCommand){
                // 返回主界面
                money.display.setCurrent(this);
            }else if(command == deleteCommand){
                // 确认删除当前账户
                money.display.setCurrent(this);
                Account entry;
                if(this.entries.size() > 0)
                {
                    // The index is worked out again from the current page and selection at the
                    // moment of confirming.
                    entry = (Account)entries.elementAt((page - 1) * pageSize + layout.table.selectedRow);
                    // Accounts of type above 2 are not deleted; a message form shows instead.
                    if(entry.type > 2)
                    {
                        String message = StoreHelper.strings.get("T08");
                        infoForm = new Form(StoreHelper.strings.get("ST"));
                        StringItem item = new StringItem("", message);
                        infoForm.append(item);
                        infoForm.addCommand(StoreHelper.backCommand);
                        infoForm.setCommandListener(this);
                        money.display.setCurrent(infoForm);
                    }
                    else
                    {
                        deleteEntry(entry);
                    }
                }
                // The table is redrawn whether or not an account was deleted.
                refreshView();
            }
            else if(screen == addForm)
            {
                // 如果从添加记录界面退出，则执行保存
                if(nameField.getString().length() > 0)
                    addEntry(nameField.getString(), typeChoice.getSelectedIndex(), StoreHelper.parseCents(amountField.getString()), noteField.getString());
                money.display.setCurrent(this);
            }
            else if(screen == detailForm)
            {
                // 编辑条目后返回
                Account entry = (Account)entries.elementAt((page - 1) * pageSize + layout.table.selectedRow);
                // amountField belongs to this form only for types below 3, which is why the amount
                // is read only then.
                if(entry.type < 3)
                    entry.balance = StoreHelper.parseCents(amountField.getString());
                entry.title = nameField.getString();
                entry.note = noteField.getString();
                saveEntry(entry);
                refreshView();
                money.display.setCurrent(this);
            }
            else if(screen == transferForm)
            {
                // 添加转账记录后返回
                if(amountField.getString().length() > 0)
                {
                    // A date that is not a number throws NumberFormatException, so the transfer
                    // form stays up and nothing is moved.
                    transfer(fromChoice.getSelectedIndex(), toChoice.getSelectedIndex(), StoreHelper.parseCents(amountField.getString()), Integer.valueOf(dateField.getString()).intValue());
                    money.display.setCurrent(this);
                }
                else
                {
                    money.display.setCurrent(this);
                }
            }
        }
        catch(NumberFormatException e) { }
        
        // Repaints after every command, including when a number could not be parsed.
        this.repaint();
    }


    /**
     * Works out the page count, the rows on the current page and the total balance, then fills the
     * table and the footer.
     */
    public final void refreshView()
    {
        // 以表格形式在界面显示数据
        pageCount = entries.size() / pageSize;
        pageCount = entries.size() % pageSize <= 0 ? pageCount : pageCount + 1;
        pageCount = pageCount != 0 ? pageCount : 1;
        // With no entries, page 1 gets 0 % pageSize = 0 rows.
        int rowCount = page <= entries.size() / pageSize ? pageSize : entries.size() % pageSize;
        layout.table.visibleRows = rowCount;
        // The total covers accounts only; the lent and borrowed rows are left out.
        long overallBalance = 0;
        Account entry;
        for(int i = 0; i < entries.size(); i++)
        {
            entry = (Account)entries.elementAt(i);
            if(entry.type >= 0)
                overallBalance += entry.balance;
        }
        layout.table.clearRows();
        for(int i = 0; i < rowCount; i++)
        {
            entry = (Account)entries.elementAt((page - 1) * pageSize + i);
            String rowData[] = new String[3];
            rowData[0] = entry.title;
            rowData[1] = StoreHelper.formatCents(entry.balance);
            if(overallBalance != 0)
                rowData[2] = StoreHelper.formatCents(entry.balance * 10000 / overallBalance);
            else
                rowData[2] = "0.00";
            layout.table.setRow(rowData, i);
            // Row state 2 is set after setRow, so the table paints that row as a total row.
            if(entry.type == -500)
                layout.table.rowStates[i] = 2;
        }
        // The footer shows a label, the total balance and the page number, such as "2/3".
        String displayString = Integer.toString(page) + "/" + Integer.toString(pageCount);
        String footerData[] = new String[3];
        footerData[0] = StoreHelper.strings.get("D52");
        footerData[1] = StoreHelper.formatCents(overallBalance);
        footerData[2] = displayString;
        layout.table.setFooterCells(footerData);
    }

    /**
     * Removes the stored record of each listed entry. The entries vector is left as it is and the
     * table is not redrawn.
     */
    public final void deleteStoredEntries()
    {
        // 从记录库中删除全部条目
        int entrycount = entries.size();
        for(int i = 0; i < entrycount; i++)
        {
            Account entry = (Account)entries.elementAt(i);
            StoreHelper.deleteRecord(storeName, entry.id);
        }
    }

    public final boolean exportData(String path)
    {
        FileConnection fileConnection = null;
        DataOutputStream outputStream = null;
        try
        {
            // An existing file is deleted and recreated so no old bytes remain past the new end.
            fileConnection = (FileConnection)Connector.open(path + "money.001", Connector.READ_WRITE);
            if(!fileConnection.exists())
                fileConnection.create();
            else
            {
                fileConnection.delete();
                fileConnection.create();
            }
            outputStream = fileConnection.openDataOutputStream();
            Account entry;
            for(int i = 0; i < entries.size(); i++)
            {
                entry = (Account)entries.elementAt(i);
                // Total rows are not written.
                if(entry.type >= 0)
                {
                    // Each account is written as accountId, type, balance, cash, holding, title,
                    // entryCount, note and sortOrder, in the order importData reads them.
                    outputStream.writeInt(entry.accountId);
                    outputStream.writeInt(entry.type);
                    outputStream.writeLong(entry.balance);
                    outputStream.writeLong(entry.cash);
                    outputStream.writeLong(entry.holding);
                    outputStream.writeUTF(entry.title);
                    outputStream.writeInt(entry.entryCount);
                    outputStream.writeUTF(entry.note);
                    outputStream.writeInt(entry.sortOrder);
                }
            }
            outputStream.close();
            fileConnection.close();
            return true;
        }
        catch(Exception exception)
        {
        }
        // Any exception returns false, and a file that was already created may hold only part of
        // the data.
        return false;
    }

    public final void importData(String path)
    {
        FileConnection fileConnection = null;
        DataInputStream stream = null;
        try
        {
            // The connection is opened with Connector's default mode.
            fileConnection = (FileConnection)Connector.open(path + "money.001");
            stream = fileConnection.openDataInputStream();
            // One Account is reused for every record; its bytes are stored before the next record
            // overwrites its fields.
            Account entry = new Account();
            try
            {
                // 读到文件末尾为止
                while(true) 
                {
                    entry.accountId = stream.readInt();
                    entry.type = stream.readInt();
                    entry.balance = stream.readLong();
                    entry.cash = stream.readLong();
                    entry.holding = stream.readLong();
                    entry.title = stream.readUTF();
                    entry.entryCount = stream.readInt();
                    entry.note = stream.readUTF();
                    entry.sortOrder = stream.readInt();
                    // Imported records are added to the store next to the existing ones. The list,
                    // the table and nextId are not updated here.
                    entry.id = StoreHelper.addRecord(storeName, entry.toBytes());
                }
            }
            catch(Exception exception) {}
            stream.close();
            fileConnection.close();
        }
        catch(Exception exception)
        {
            // The file opened but its stream did not: the connection is closed here.
            try
            {
                fileConnection.close();
            }
            catch(Exception notOpen) { }
        }
    }
}
