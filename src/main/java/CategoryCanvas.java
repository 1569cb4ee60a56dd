/*
 * Shows and edits a two-level category list for expenses and for income, each kept in its own
 * record store and mirrored in memory as top-level Category objects whose entries vector holds
 * their children. The constructor loads both stores, and initialize builds the ScreenView, which
 * must exist before painting, input or setMode. Keys and pointer taps become the same key codes
 * and run through handleAction, which either drives the popup menu (add, edit, open, delete,
 * reorder) or pages, moves the selection and switches levels, and then calls refreshList to copy
 * the current page into the table. Forms report back through commandAction, which writes changes
 * through StoreHelper and, for deletes, first clears matching ledger entries. saveData and
 * loadData copy records to or from backup files in a fixed field order.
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The selected record is never stored directly; it is rebuilt from currentPage, pageSize and
 * screen.table.selectedRow, and the open parent from parentPage and selectedParent, so every
 * method that indexes records or entries relies on these fields staying in step.
 */
public final class CategoryCanvas extends Canvas implements CommandListener {

    /**
     * mode is set before each loadRecords call because loadRecords picks which max counters to
     * raise from mode, so expense ids feed the expense counters and income ids the income ones.
     * The constructor ends with mode at INCOME while storeName and records point at the expense
     * side; setMode is what sets all three together.
     */
    public CategoryCanvas(SettingsScreen app, AppContext config) {
        setFullScreenMode(true);
        deleteCommand = new Command(StoreHelper.strings.get("M05"),Command.OK,3);
        config.label += AppContext.lastDigit(config.buffer[0]+config.buffer[10]);
        this.app = app;
        // config's page size replaces the field default of 10 and drives every page count, row
        // count and index calculation below.
        this.pageSize = config.pageSize;
        this.config = config;
        expenseList = new Vector();
        incomeList = new Vector();
        storeName="2001";
        records = expenseList;
        setCommandListener(this);
        mode=EXPENSE;
        loadRecords("2001", expenseList);
        mode=INCOME;
        loadRecords("2002", incomeList);
        config.label += AppContext.lastDigit(config.buffer[1]-config.buffer[4]);
    }

    /**
     * A press only selects: a row under the tap becomes selectedRow, a tab under it the selected
     * tab, and with the popup open a menu item becomes the menu's selected item. pointerReleased
     * compares the release position with these selections and performs the action.
     */
    protected final void pointerPressed(int x, int y) {
        int clicked;
        // While the popup is open, taps go only to the menu, and a tap outside every item closes
        // it on its release.
        if (!screen.menu.popupOpen) {
            if ((clicked = screen.table.rowAt(y)) >= 0) {
                screen.table.selectedRow = clicked;
                repaint();
            }
            // The row repaint above has already run, so returning here when no tab is hit still
            // shows the new row selection.
            if ((clicked = screen.tabBar.hitTest(x, y)) >= 0) {
                screen.tabBar.selected = clicked;
            } else {
                return;
            }
        } else {
            if ((clicked = screen.menu.itemAt(x, y)) >= 0) {
                screen.menu.selected = clicked;
            }
        }
        repaint();
    }

    /**
     * Turns a release into one of the key codes handleAction understands, so taps and keys share
     * one path. A release counts only when it lands on the same row, tab or menu item that the
     * press selected.
     */
    protected final void pointerReleased(int x, int y) {
        int clicked;
        if (!screen.menu.popupOpen) {
            // The first tap's release stores the row in lastRow; only a later release on that row,
            // with lastRow already equal, sends -5. Example: tapping row 2 twice, the first
            // release sets lastRow to 2 and the second finds selectedRow 2 equal to lastRow 2.
            if ((clicked = this.screen.table.rowAt(y)) >= 0) {
                if ((clicked == this.screen.table.selectedRow)) {
                    // a second tap on the same row opens it
                    if ((this.screen.table.selectedRow == this.screen.table.lastRow)) {
                        this.handleAction(-5);
                    } else {
                        this.screen.table.lastRow = this.screen.table.selectedRow;
                    }
                }
            }
            // Bottom-left area: as wide as the SM label plus 8 pixels and one font height plus 4
            // pixels tall, measured up from the screen's bottom edge. A release there sends -6,
            // which opens the popup.
            if ((((x >= 0) && (x <= (this.config.font.stringWidth(StoreHelper.strings.get("SM")) + 8)))
                    && ((y >= ((this.screen.height - this.config.font.getHeight()) - 4)) && (y <= this.screen.height)))) {
                this.handleAction(-6);
                this.repaint();
                return;
            } else {
                // Bottom-right area, sized the same way from the SR label's width, sends -7, which
                // goes back one level or leaves this canvas.
                if ((((x >= ((this.screen.width - this.config.font.stringWidth(StoreHelper.strings.get("SR"))) - 8)) && (x <= this.screen.width))
                        && ((y >= ((this.screen.height - this.config.font.getHeight()) - 4)) && (y <= this.screen.height)))) {
                    this.handleAction(-7);
                    this.repaint();
                    return;
                } else {
                    // Tabs 0 to 4 map to previous page, previous row, select, next row and next
                    // page. Whether or not a tab fired, the tab highlight is cleared afterwards.
                    if ((clicked = this.screen.tabBar.hitTest(x, y)) >= 0) {
                        if ((clicked == this.screen.tabBar.selected)) {
                            switch (clicked) {
                                case 0 :
                                    this.handleAction(-3);
                                    break;
                                case 1 :
                                    this.handleAction(-1);
                                    break;
                                case 2 :
                                    this.handleAction(-5);
                                    break;
                                case 3 :
                                    this.handleAction(-2);
                                    break;
                                case 4 :
                                    this.handleAction(-4);
                                    break;
                            }
                        }
                    }
                    this.screen.tabBar.selected = -1;
                    this.repaint();
                    return;
                }
            }
        } else {
            // With the popup open, handleAction passes -5 to menu.handleKey, so this runs the item
            // the press selected.
            if ((clicked = this.screen.menu.itemAt(x, y)) >= 0) {
                if ((this.screen.menu.selected == clicked)) {
                    this.handleAction(-5);
                    this.repaint();
                }
            } else {
                // A tap outside the menu closes it on its release, so that tap reaches nothing
                // beneath it.
                this.screen.menu.popupOpen = false;
                this.repaint();
            }
        }
    }

    /**
     * Key codes go straight to handleAction, so hardware keys and the codes built by
     * pointerReleased behave the same.
     */
    protected final void keyPressed(int keyCode) {
        this.handleAction(keyCode);
        this.repaint();
    }

    /**
     * Holding a key repeats its action, so a held paging or row key keeps stepping.
     */
    protected final void keyRepeated(int keyCode) {
        this.handleAction(keyCode);
        this.repaint();
    }

    /**
     * count and ent describe the list shown at the current level: the parent list at level 0, or
     * the open parent's entries at level 1. With the popup open the key goes to menu.handleKey and
     * the returned command picks an action; otherwise the key code itself pages, moves the
     * selection, opens or closes a level, or opens the popup. Both paths end in refreshList and
     * repaint.
     */
    private void handleAction(int keyCode) {
        int count = 0;
        Vector ent;
        int command;
        if (level == 0) {
            count = records.size();
            ent = records;
        } else {
            ent = ((Category) records.elementAt(((parentPage - 1) * pageSize)
                    + selectedParent)).entries;
            count = ent.size();
        }
        if (screen.menu.popupOpen) {
            command = screen.menu.handleKey(keyCode);
            int order;
            int rows;
            if (level == 0) {
                ent = records;
                // Level-0 commands: 0 add, 1 edit, 2 open the parent's children, 3 delete, 5 move
                // up, 6 move down. At level 1 the same actions use 0 add, 1 edit, 2 delete, 4 move
                // up and 5 move down.
                switch (command) {
                    // Moving a row works by swapping its sortOrder value with the row above, saving
                    // both records, and re-sorting. Order on screen comes only from sortOrder, so a
                    // move that is never saved is undone by the next load.
                    case 5 :
                        // Row 0 cannot move up, so a move never crosses a page: the first row of
                        // page 2 stays put rather than swapping with the last row of page 1. If
                        // both rows hold the same sortOrder, the swap changes nothing and the
                        // stable sort leaves them in place, while the selection still moves.
                        if(count==0)break;
                        if(screen.table.selectedRow!=0){
                            order = ((Category) ent.elementAt(((currentPage - 1) * pageSize)
                                    + screen.table.selectedRow)).sortOrder;
                            ((Category) ent.elementAt(((currentPage - 1) * pageSize)
                                    + screen.table.selectedRow)).sortOrder = ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow - 1)).sortOrder;
                            ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow - 1)).sortOrder = order;
                            // Both records are written back under their recordId in storeName, so
                            // the new order survives a reload.
                            StoreHelper
                                    .setRecord(
                                            storeName,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow)).recordId,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow)).toBytes());
                            StoreHelper
                                    .setRecord(
                                            storeName,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow - 1)).recordId,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow - 1)).toBytes());
                            // The sort puts the two records in each other's positions, and the
                            // selection then follows the moved record.
                            sortRecords(ent);
                            screen.table.selectedRow--;
                            screen.table.lastRow = screen.table.selectedRow;
                        }
                        refreshList();
                        break;
                    case 6:
                        if(count==0)break;
                        // rows is the row count of this page. Example with pageSize 10 and 23
                        // records: page 3 holds 23 % 10 = 3 rows, so only rows 0 and 1 can move
                        // down; the last row of any page cannot.
                        rows = (currentPage > (records.size() / pageSize)) ? (records.size() % pageSize)
                                : pageSize;
                        if(screen.table.selectedRow!=(rows-1)){
                            order = ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow)).sortOrder;
                            ((Category) ent.elementAt(((currentPage - 1) * pageSize)
                                    + screen.table.selectedRow)).sortOrder = ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow + 1)).sortOrder;
                            ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow + 1)).sortOrder = order;
                            StoreHelper
                                    .setRecord(
                                            storeName,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow)).recordId,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow)).toBytes());
                            StoreHelper
                                    .setRecord(
                                            storeName,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow + 1)).recordId,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow + 1)).toBytes());
                            sortRecords(ent);
                            screen.table.selectedRow++;
                            screen.table.lastRow = screen.table.selectedRow;
                        }
                        refreshList();
                        break;
                    case 0 :
                        app.midlet.display.setCurrent(buildAddForm());
                        break;
                    case 1 :
                        if(count==0)break;
                        app.midlet.display.setCurrent(buildEditForm());
                        break;
                    case 2 :
                        // Opening a parent keeps its row in selectedParent and the current page in
                        // parentPage, then starts the child list at page 1, row 0; setSubMenu
                        // swaps in the child-level menu.
                        if(this.records.size()==0)break;
                        selectedParent = screen.table.selectedRow;
                        screen.table.selectedRow = 0;
                        screen.table.lastRow = 0;
                        level = 1;
                        parentPage = currentPage;
                        currentPage = 1;
                        setSubMenu();
                        break;
                    case 3 :
                        if(count==0)break;
                        app.midlet.display.setCurrent(buildDeleteForm());
                        break;
                }
            } else {
                // ent is taken again from the open parent; the moves below work like the level-0
                // ones but on the child list.
                ent = ((Category) records.elementAt(((parentPage - 1) * pageSize)
                        + selectedParent)).entries;
                switch (command) {
                    case 5:
                        if(count==0)break;
                        rows = (currentPage > (ent.size() / pageSize)) ? (ent.size() % pageSize)
                                : pageSize;
                        if(screen.table.selectedRow!=(rows-1)){
                            order = ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow)).sortOrder;
                            ((Category) ent.elementAt(((currentPage - 1) * pageSize)
                                    + screen.table.selectedRow)).sortOrder = ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow + 1)).sortOrder;
                            ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow + 1)).sortOrder = order;
                            StoreHelper
                                    .setRecord(
                                            storeName,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow)).recordId,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow)).toBytes());
                            StoreHelper
                                    .setRecord(
                                            storeName,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow + 1)).recordId,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow + 1)).toBytes());
                            sortRecords(ent);
                            screen.table.selectedRow++;
                            screen.table.lastRow = screen.table.selectedRow;
                        }
                        refreshList();
                        break;
                    case 0 :
                        app.midlet.display.setCurrent(buildAddForm());
                        break;
                    case 1 :
                        if(count==0)break;
                        app.midlet.display.setCurrent(buildEditForm());
                        break;
                    case 4 :
                        if(count==0)break;
                        if(screen.table.selectedRow!=0){
                            order = ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow)).sortOrder;
                            ((Category) ent.elementAt(((currentPage - 1) * pageSize)
                                    + screen.table.selectedRow)).sortOrder = ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow - 1)).sortOrder;
                            ((Category) ent
                                    .elementAt(((currentPage - 1) * pageSize)
                                            + screen.table.selectedRow - 1)).sortOrder = order;
                            StoreHelper
                                    .setRecord(
                                            storeName,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow)).recordId,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow)).toBytes());
                            StoreHelper
                                    .setRecord(
                                            storeName,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow - 1)).recordId,
                                            ((Category) ent
                                                    .elementAt(((currentPage - 1) * pageSize)
                                                            + screen.table.selectedRow - 1)).toBytes());
                            sortRecords(ent);
                            screen.table.selectedRow--;
                            screen.table.lastRow = screen.table.selectedRow;
                        }
                        refreshList();
                        break;
                    // The confirming delete command from this form is handled in commandAction.
                    case 2 :
                        if(count==0)break;
                        app.midlet.display.setCurrent(buildDeleteForm());
                }
            }
        } else {
            // Without the popup, key codes act directly: -6 opens the popup, -7 goes back, -5
            // selects, -4 and -3 page forward and back, and -2 and -1 move the row selection.
            switch (keyCode) {
                case -6 :
                    screen.menu.popupOpen = true;
                    screen.menu.selected = 0;
                    // The popup's top edge is placed so that a strip one font height plus 5 pixels
                    // tall stays free below it, close to the height of the soft-key hit areas in
                    // pointerReleased.
                    screen.menu.showAt(
                            1,
                            screen.height
                                    - screen.menu.backBuffer.getHeight()
                                    - screen.context.font.getHeight() - 5);
                    break;
                case -7 :
                    if (level == 0) {
                        // At level 0, back leaves this canvas for the app's menu list.
                        app.midlet.display.setCurrent(app.menuList);
                    } else {
                        // At level 1, back clears the selection, marks no parent as open and
                        // restores the parent-level menu.
                        screen.table.selectedRow = 0;
                        screen.table.lastRow = 0;
                        selectedParent = -1;
                        level = 0;
                        // The parent list shows the page the parent was opened from.
                        currentPage = parentPage;
                        setExpenseMenu();
                    }
                    break;
                case -5 :
                    // Same steps as the open command in the popup; with an empty parent list
                    // nothing happens.
                    if(level==0){
                        if(this.records.size()>0){
                            selectedParent = screen.table.selectedRow;
                            screen.table.selectedRow = 0;
                            screen.table.lastRow = 0;
                            level = 1;
                            parentPage = currentPage;
                            currentPage = 1;
                            setSubMenu();
                        }
                    }else{
                        // At level 1, select edits the selected child instead of opening anything.
                        if(count==0)break;
                        app.midlet.display.setCurrent(buildEditForm());
                    }
                    break;
                case -4:
                    // Paging wraps: -4 on the last page goes to page 1, and -3 on page 1 goes to
                    // the last page. Example: with pageCount 3, -4 on page 3 gives page 1. Every
                    // page change puts the selection back on row 0.
                    if (currentPage == pageCount) {
                        currentPage = 1;
                    } else {
                        currentPage++;
                    }
                    screen.table.selectedRow = 0;
                    screen.table.lastRow = 0;
                    refreshList();
                    break;
                case -3 :
                    if (currentPage == 1) {
                        currentPage = pageCount;
                    } else {
                        currentPage--;
                    }
                    screen.table.selectedRow = 0;
                    screen.table.lastRow = 0;
                    refreshList();
                    break;
                case -2 :
                    // Row moves change only the table's selection; page, level and list stay as
                    // they are.
                    screen.table.selectNextRow();
                    screen.table.paint();
                    break;
                case -1 :
                    screen.table.selectPrevRow();
                    screen.table.paint();
                    break;
            }

        }
        // Every path, unknown key codes included, ends here, so any change made above reaches the
        // table.
        refreshList();
        repaint();
    }

    /**
     * screen.paint runs first and RecordTable.buffer is then drawn at the top-left corner, so the
     * buffer must hold the finished frame by then. Full-screen mode is set again on every paint.
     */
    protected final void paint(Graphics g) {
        setFullScreenMode(true);
        screen.paint();
        g.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the top-level records of a store into the list, then attaches
     * each child record to the top-level record of the same groupId.
     */
    private void loadRecords(String storeName, Vector list) {
        // Emptying the list first means loading twice does not duplicate records. The max counters
        // are never lowered here; they only grow from their current values, which start at 0 for
        // expense and 100 for income.
        list.removeAllElements();
        Category r = null;
        RecordStore s = null;
        // Any failure ends this pass quietly, and records read before it stay in the list.
        try {
            s = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration e = s.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                byte[] record = s.getRecord(id);
                r = new Category(record);
                // recordId holds the record store id, which setRecord and deleteRecord later use
                // to address this record.
                r.recordId = id;
                // Only top-level records raise the group counter. Children raise the subgroup
                // counter in the second pass.
                if (r.subgroupId == 0) {
                    list.addElement(r);
                    if(mode==EXPENSE){
                        maxExpenseId = (r.groupId > maxExpenseId) ? r.groupId : maxExpenseId;
                    }else{
                        maxIncomeId = (r.groupId > maxIncomeId) ? r.groupId : maxIncomeId;
                    }
                }
            }
            // Parents are sorted before the second pass, so when two parents share a groupId the
            // child goes to the one with the lower sortOrder.
            sortRecords(list);
            s.closeRecordStore();
        } catch (Exception e) {
        }

        // The second pass attaches each child, meaning a record with a nonzero subgroupId, to the
        // first top-level record with the same groupId. A child whose groupId matches no parent
        // stays in the store but is left out of every list, and its subgroupId is not counted in
        // the max.
        try {
            s = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration e = s.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                Category child;
                byte[] record = s.getRecord(id);
                child = new Category(record);
                child.recordId = id;
                if (child.subgroupId != 0) {
                    for (int i = 0; i < list.size(); i++) {
                        r = (Category) list.elementAt(i);
                        if ((child.groupId == r.groupId)) {
                            ((Category) list.elementAt(i)).entries.addElement(child);
                            if(mode==EXPENSE){
                                maxExpenseSubId = (child.subgroupId > maxExpenseSubId) ? child.subgroupId : maxExpenseSubId;
                            }else{
                                maxIncomeSubId = (child.subgroupId > maxIncomeSubId) ? child.subgroupId : maxIncomeSubId;
                            }
                            break;
                        }
                    }
                }
            }
            s.closeRecordStore();
        } catch (Exception e) {
        }
        // Each child list is sorted on its own by sortOrder; parents without children are skipped.
        for (int i = 0; i < list.size(); i++) {
            r = (Category) list.elementAt(i);
            if (r.entries.size() > 0) {
                sortRecords(r.entries);
            }
        }
    }

    /**
     * Builds a record from form text and adds it both to the in-memory list and to storeName.
     * Level 0 makes a new parent; level 1 makes a child of the parent found through parentPage and
     * selectedParent. Both budget strings go through StoreHelper.parseCents.
     */
    private void addRecord(String title, String monthBudget, String yearBudget, String note) {
        Category rec = new Category();
        // A new top-level record takes the next group id. Its sortOrder is set to the same number,
        // so with ids above the existing sortOrder values it sorts last.
        if (level == 0) {
            if (mode == EXPENSE) {
                // Example: with maxExpenseId 6, the new parent gets groupId 7 and sortOrder 7.
                maxExpenseId++;
                newGroupId = maxExpenseId;
            } else {
                maxIncomeId++;
                newGroupId = maxIncomeId;
            }
            rec.groupId = newGroupId;
            rec.subgroupId = 0;
            rec.title = title;
            rec.monthBudget = StoreHelper.parseCents(monthBudget);
            rec.yearBudget= StoreHelper.parseCents(yearBudget);
            rec.note = note;
            rec.sortOrder = newGroupId;
            // The record is appended without sorting, so it shows at the end of the list until a
            // reload or a move sorts it.
            records.addElement(rec);
        } else {
            // Child ids come from one counter per mode shared by every parent, so a subgroupId is
            // unique within the mode, not just within its parent. Example: with maxExpenseSubId
            // 11, the next child of any expense parent gets 12.
            if (mode == EXPENSE) {
                maxExpenseSubId++;
                newSubId = maxExpenseSubId;
            } else {
                maxIncomeSubId++;
                newSubId = maxIncomeSubId;
            }
            Category parent = (Category) records.elementAt(((parentPage - 1) * pageSize)
                    + selectedParent);
            // The child takes the parent's groupId, which is how loadRecords attaches it again on
            // the next load.
            rec.groupId = parent.groupId;
            rec.subgroupId = newSubId;
            rec.title = title;
            rec.monthBudget = StoreHelper.parseCents(monthBudget);
            rec.yearBudget= StoreHelper.parseCents(yearBudget);
            rec.note = note;
            rec.sortOrder = newSubId;
            parent.entries.addElement(rec);
        }
        // The store returns the record's id, and it is kept in recordId for later updates and
        // deletes.
        rec.recordId = StoreHelper.addRecord(storeName, rec.toBytes());
        // The selection goes back to row 0 while currentPage stays as it was.
        screen.table.selectedRow = 0;
        refreshList();
    }

    /**
     * Handles the commands of every form built here. Back returns to the canvas with no change.
     * Delete works on the selected row at the current level. For the add and edit forms any other
     * command saves; only back and OK are added to those forms.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == StoreHelper.backCommand) {
            this.app.midlet.display.setCurrent(this);
        } else if (c == this.deleteCommand){
            // The canvas is shown first, so the message form set below replaces it when the record
            // is protected.
            this.app.midlet.display.setCurrent(this);
            Category r;
            if(level==0){
                r = (Category)records.elementAt(((currentPage - 1) * pageSize)
                        + screen.table.selectedRow);
                // An income category with a groupId under 20 is a built-in default. A message is
                // shown instead of deleting it.
                if((mode!=EXPENSE)&&(r.groupId<20)){
                    this.app.midlet.display.setCurrent(this.buildMessageForm(StoreHelper.strings.get("T12")));
                    return;
                }
                // The ledger filter calls use type 1 for expense and 2 for income, and they run
                // before the records themselves are deleted.
                this.ledger.resetFilters();
                if(mode==EXPENSE){
                    this.ledger.setType(1);
                }else{
                    this.ledger.setType(2);
                }
                // The ledger is narrowed to entries of this group, and deleteListed removes what
                // loadRecords listed. ledger is never assigned in this class, so it must be set
                // before a delete runs.
                this.ledger.setCategoryFilter(r.groupId);
                this.ledger.loadRecords(false);
                this.ledger.deleteListed();
                // Children are deleted from the store one by one before the parent record, so none
                // is left in the store without its parent.
                if(r.entries.size()>0){
                    for(int i=0;i<r.entries.size();i++){
                        Category child = (Category) r.entries.elementAt(i);
                        StoreHelper.deleteRecord(storeName, child.recordId);
                    }
                    r.entries.removeAllElements();
                }
                StoreHelper.deleteRecord(storeName, r.recordId);
                records.removeElement(r);
            }else{
                r = (Category)((Category)records.elementAt(((parentPage - 1) * pageSize)
                        + selectedParent)).entries.elementAt(((currentPage - 1) * pageSize)
                                + screen.table.selectedRow);
                // At level 0 the guard checks groupId; here it checks subgroupId, because a child's
                // groupId is copied from its parent.
                if((mode!=EXPENSE)&&(r.subgroupId<20)){
                    this.app.midlet.display.setCurrent(this.buildMessageForm(StoreHelper.strings.get("T12")));
                    return;
                }
                this.ledger.resetFilters();
                if(mode==EXPENSE){
                    this.ledger.setType(1);
                }else{
                    this.ledger.setType(2);
                }
                // Both group and subgroup filters are set, so only ledger entries for this one
                // child are removed.
                this.ledger.setCategoryFilter(r.groupId);
                this.ledger.setSubcategoryFilter(r.subgroupId);
                this.ledger.loadRecords(false);
                this.ledger.deleteListed();
                StoreHelper.deleteRecord(storeName, r.recordId);
                ((Category)records.elementAt(((parentPage - 1) * pageSize)
                        + selectedParent)).entries.removeElement(r);
            }
            // After either delete the selection returns to row 0; currentPage is kept.
            screen.table.selectedRow = 0;
            refreshList();
        } else if (d == addForm) {
            // nameField and the other three fields belong to whichever form was built last; add
            // and edit each build their own, and only one form is shown at a time.
            addRecord(nameField.getString(),
                    monthBudgetField.getString(),
                    yearBudgetField.getString(), noteField
                            .getString());
            this.app.midlet.display.setCurrent(this);
        } else if (d == editForm) {
            String nameString = nameField.getString();
            String amountString = monthBudgetField.getString();
            String balanceString = yearBudgetField.getString();
            String noteString = noteField.getString();
            Category r;
            // These are the same selection fields buildEditForm used, and they cannot change while
            // the form covers the canvas.
            if(level==0){
                r = (Category)records.elementAt(((currentPage - 1) * pageSize)
                        + screen.table.selectedRow);
            }else{
                r = (Category)((Category)records.elementAt(((parentPage - 1) * pageSize)
                        + selectedParent)).entries.elementAt(((currentPage - 1) * pageSize)
                                + screen.table.selectedRow);
            }
            r.title = nameString;
            r.monthBudget = StoreHelper.parseCents(amountString);
            r.yearBudget = StoreHelper.parseCents(balanceString);
            r.note = noteString;
            // Only this record is written back; its recordId, groupId, subgroupId and sortOrder
            // stay as they were.
            StoreHelper.setRecord(storeName, r.recordId, r.toBytes());
            refreshList();
            this.app.midlet.display.setCurrent(this);
        }
    }

    /**
     * Fills a form from the selected record at the current level, with the title limited to 12
     * characters and the note to 32. Budgets are shown through StoreHelper.formatCents and use
     * config's amount constraints. The fields are kept in the shared TextField members so
     * commandAction can read them back.
     */
    private Form buildEditForm() {
        Vector ent;
        if (level == 0) {
            ent = records;
        } else {
            ent = ((Category) records.elementAt(((parentPage - 1) * pageSize)
                    + selectedParent)).entries;
        }
        editForm = new Form(StoreHelper.strings.get("M02"));
        nameField= new TextField(StoreHelper.strings.get("D01"), 
                ((Category) ent.elementAt(((currentPage - 1) * pageSize)
                        + screen.table.selectedRow)).title, 12, TextField.ANY);
        editForm.append(nameField);
        monthBudgetField= new TextField(StoreHelper.strings.get("D12"), 
                StoreHelper.formatCents((((Category) ent.elementAt(((currentPage - 1) * pageSize)
                        + screen.table.selectedRow)).monthBudget)), 12, config.amountConstraints);
        editForm.append(monthBudgetField);
        yearBudgetField= new TextField(StoreHelper.strings.get("D13"), 
                StoreHelper.formatCents((((Category) ent.elementAt(((currentPage - 1) * pageSize)
                        + screen.table.selectedRow)).yearBudget)), 12, config.amountConstraints);
        editForm.append(yearBudgetField);
        noteField= new TextField(StoreHelper.strings.get("D04"), 
                ((Category) ent.elementAt(((currentPage - 1) * pageSize)
                        + screen.table.selectedRow)).note, 32, TextField.ANY);
        editForm.append(noteField);
        editForm.addCommand(StoreHelper.backCommand);
        editForm.addCommand(StoreHelper.okCommand);
        editForm.setCommandListener(this);
        return editForm;
    }

    /**
     * Same four fields as the edit form, with empty text and budgets of "0". commandAction
     * recognises it by comparing against addForm.
     */
    private Form buildAddForm() {
        addForm = new Form(StoreHelper.strings.get("M01"));
        nameField= new TextField(StoreHelper.strings.get("D01"), 
                "", 12, TextField.ANY);
        addForm.append(nameField);
        monthBudgetField= new TextField(StoreHelper.strings.get("D12"), 
                "0", 12, config.amountConstraints);
        addForm.append(monthBudgetField);
        yearBudgetField= new TextField(StoreHelper.strings.get("D13"), 
                "0", 12, config.amountConstraints);
        addForm.append(yearBudgetField);
        noteField= new TextField(StoreHelper.strings.get("D04"), 
                "", 32, TextField.ANY);
        addForm.append(noteField);
        addForm.addCommand(StoreHelper.backCommand);
        addForm.addCommand(StoreHelper.okCommand);
        addForm.setCommandListener(this);
        return addForm;
    }

    /**
     * Bubble sort by the sortOrder field; stops once a pass makes no swap.
     */
    private static void sortRecords(Vector list) {
        // Example: sortOrder values 3, 1, 2 become 1, 3, 2 after the first swap and 1, 2, 3 after
        // the second; the next pass makes no swap and the loop ends. Empty and one-element lists
        // are left as they are.
        boolean swapped = true;
        for (int i = 0; swapped && (i < (list.size() - 1)); i++) {
            swapped = false;
            for (int j = 0; j < ((list.size() - i) - 1); j++) {
                // The comparison is strictly greater, so records with equal sortOrder values keep
                // their current order.
                if ((((Category) list.elementAt(j)).sortOrder > ((Category) list
                        .elementAt(j + 1)).sortOrder)) {
                    Category r = (Category) list.elementAt(j);
                    list.setElementAt(list.elementAt(j + 1), j);
                    list.setElementAt(r, j + 1);
                    swapped = true;
                }
            }
        }
    }

    /**
     * A confirmation form with one unchecked choice. The ChoiceGroup is stored on the ledger
     * rather than here, and this class never reads its state. The confirming delete command is
     * handled in commandAction.
     */
    private Form buildDeleteForm() {
        form = new Form(StoreHelper.strings.get("ST"));
        StringItem item  = new StringItem("", StoreHelper.strings.get("T09"));
        form.append(item);
        ledger.keepBalanceChoice = new ChoiceGroup("", Choice.MULTIPLE);
        ledger.keepBalanceChoice.append(StoreHelper.strings.get("T05"), null);
        boolean[] bools = {false};
        ledger.keepBalanceChoice.setSelectedFlags(bools);
        form.append(ledger.keepBalanceChoice);
        item = new StringItem(StoreHelper.strings.get("D28"), StoreHelper.strings.get("T06"));
        form.append(item);
        form.addCommand(StoreHelper.backCommand);
        form.addCommand(deleteCommand);
        form.setCommandListener(this);
        return form;
    }

    /**
     * Shows a message with only a back command, which returns to the canvas. It reuses the same
     * form field as the delete form.
     */
    private Form buildMessageForm(String message) {
        form = new Form(StoreHelper.strings.get("ST"));
        StringItem item  = new StringItem("", message);
        form.append(item);
        form.addCommand(StoreHelper.backCommand);
        form.setCommandListener(this);
        return form;
    }

    /**
     * Creates the default expense categories, then the income defaults.
     */
    public final void createDefaultCategories() {
        // This relies on an empty expense list and parentPage 1: addRecord at level 1 finds the
        // parent at (parentPage - 1) * pageSize + selectedParent, so selectedParent 0 to 3 must
        // land on the four parents just added, in order. With counters at 0, the six parents get
        // groupIds 1 to 6 and the eleven children subgroupIds 1 to 11.
        setMode(EXPENSE);
        level = 0;
        addRecord("交通","0","0","");
        level = 1;
        selectedParent=0;
        addRecord("公交车","0","0","");
        addRecord("地铁","0","0","");
        level = 0;
        addRecord("饮食","0","0","");
        level = 1;
        selectedParent=1;
        addRecord("早餐","0","0","");
        addRecord("午餐","0","0","");
        addRecord("晚餐","0","0","");
        level = 0;
        addRecord("通信","0","0","");
        level = 1;
        selectedParent=2;
        addRecord("固话","0","0","");
        addRecord("手机","0","0","");
        addRecord("上网","0","0","");
        level = 0;
        addRecord("娱乐","0","0","");
        level = 1;
        selectedParent=3;
        addRecord("运动","0","0","");
        addRecord("旅游","0","0","");
        addRecord("游戏","0","0","");
        level = 0;
        addRecord("购物","0","0","");
        level = 0;
        addRecord("其他","0","0","");
        // loadIncomeDefaults leaves the canvas in income mode, so the final refresh shows the
        // income list.
        loadIncomeDefaults();
        refreshList();
    }

    /**
     * Builds the ScreenView, sets the parent-level menu and adds four columns, one for each value
     * refreshList puts in a row: title, month budget, year budget and note. It must run before
     * paint, input or setMode, since all of them use screen.
     */
    public final void initialize(AppContext config) {
        screen = new ScreenView(config,getWidth(),getHeight(),9,4);
        setExpenseMenu();
        screen.table.setColumn(StoreHelper.strings.get("F10"), -1, 0);
        screen.table.setColumn(StoreHelper.strings.get("F08"), 1, 1);
        screen.table.setColumn(StoreHelper.strings.get("F09"), 1, 2);
        screen.table.setColumn(StoreHelper.strings.get("F06"), -1, 3);
        refreshList();
    }

    /**
     * storeName and records always change together, so reads and writes go to the same store. The
     * other kind of list opens at its first page and level 0.
     */
    public final void setMode(int modeIn) {
        if (mode != modeIn) {
            level = 0;
            selectedParent = -1;
            currentPage = 1;
        }
        mode = modeIn;
        if (mode==EXPENSE) {
            storeName = "2001";
            records = expenseList;
        } else {
            storeName = "2002";
            records = incomeList;
        }
        // The row selection resets even when the mode does not change.
        screen.table.selectedRow = 0;
        refreshList();
    }
    
    /**
     * Writes only the current mode's list, to money.006 for expense or money.007 for income, so it
     * must run once in each mode to save both. path is joined to the file name as given. Deleting
     * and creating the file again means no old bytes remain past the new end.
     */
    public final boolean saveData(String path){
        try{
            FileConnection fconn;
            if(mode==CategoryCanvas.EXPENSE){
                fconn = (FileConnection)Connector.open(path+"money.006", Connector.READ_WRITE);
            }else{
                fconn = (FileConnection)Connector.open(path+"money.007", Connector.READ_WRITE);
            }
            if (!fconn.exists()){
                fconn.create();
            }else{ 
                fconn.delete();
                fconn.create();
            }
            DataOutputStream out = fconn.openDataOutputStream();
            // Each parent's children are written before the parent, in the order groupId,
            // subgroupId, title, month budget, year budget, note, sortOrder. recordId is not
            // written; loadData gets a new one from the store. Children that are in no list are
            // not saved.
            for(int i=0;i<records.size();i++){
                Category r = (Category) records.elementAt(i);
                if(r.entries.size()>0){
                    for(int j=0;j<r.entries.size();j++){
                        Category c = (Category) r.entries.elementAt(j);
                        out.writeInt(c.groupId);
                        out.writeInt(c.subgroupId);
                        out.writeUTF(c.title);
                        out.writeLong(c.monthBudget);
                        out.writeLong(c.yearBudget);
                        out.writeUTF(c.note);
                        out.writeInt(c.sortOrder);
                    }
                }
                out.writeInt(r.groupId);
                out.writeInt(r.subgroupId);
                out.writeUTF(r.title);
                out.writeLong(r.monthBudget);
                out.writeLong(r.yearBudget);
                out.writeUTF(r.note);
                out.writeInt(r.sortOrder);
            }
            out.close();
            fconn.close();
        }catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * Imports both backup files; each read loop ends when the stream runs out.
     * Files older than version 400 carry no budgets.
     */
    public final void loadData(String path, int version){
        // Adds the records from both backup files to stores 2001 and 2002 without clearing them
        // and without touching the in-memory lists or the max counters, so the lists show the
        // imported records only after loadRecords runs again.
        FileConnection fconn = null;
        DataInputStream in = null;
        try{
            fconn = (FileConnection)Connector.open(path+"money.006");
            in = fconn.openDataInputStream();
            Category r = new Category();
            // Files from version 400 on use the same field order that saveData writes. Older files
            // have no budgets.
            if(version>=400){
                // The loop has no exit condition: a read throws at end of file, and that exception
                // is the normal way out. One Category object is reused for every record, which
                // works because only its bytes are stored.
                for(;;){
                    r.groupId = in.readInt();
                    r.subgroupId = in.readInt();
                    r.title = in.readUTF();
                    r.monthBudget = in.readLong();
                    r.yearBudget = in.readLong();
                    r.note = in.readUTF();
                    r.sortOrder = in.readInt();
                    r.recordId = StoreHelper.addRecord("2001", r.toBytes());
                }
            }else{
                for(;;){
                    r.groupId = in.readInt();
                    r.subgroupId = in.readInt();
                    r.title = in.readUTF();
                    r.note = in.readUTF();
                    r.sortOrder = in.readInt();
                    r.monthBudget=0;
                    r.yearBudget=0;
                    r.recordId = StoreHelper.addRecord("2001", r.toBytes());
                }
            }
        }catch(Exception e){
            // The income file is read inside this catch, so it is imported whether the expense
            // file ended normally or failed to open.
            try{
                if(fconn!=null){
                    in.close();
                    fconn.close();
                }
            }catch(Exception e1){}
            try{
                fconn = (FileConnection)Connector.open(path+"money.007");
                in = fconn.openDataInputStream();
                Category r;
                // For version 400 and above the layout matches what saveData writes.
                if(version>=400){
                    r = new Category();
                    for(;;){
                       r.groupId = in.readInt();
                       r.subgroupId = in.readInt();
                       r.title = in.readUTF();
                       r.monthBudget = in.readLong();
                       r.yearBudget = in.readLong();
                       r.note = in.readUTF();
                       r.sortOrder = in.readInt();
                       r.recordId = StoreHelper.addRecord("2002", r.toBytes());
                    }                    
                }else{
                    // The old income format also has no subgroupId field.
                    loadIncomeDefaults();
                    r = new Category();
                    for(;;){
                        r.groupId = in.readInt();
                        r.title = in.readUTF();
                        r.note = in.readUTF();
                        r.sortOrder = in.readInt();
                        r.monthBudget = 0;
                        r.yearBudget = 0;
                        // Group 20 itself is skipped as well.
                        if(r.groupId>20){
                            // For old income files, groups of 20 or below are skipped because
                            // loadIncomeDefaults has just recreated them. sortOrder values under 20
                            // gain 50, so imported records sort after the defaults, whose sortOrder
                            // values run from 1 to 9.
                            if(r.sortOrder<20) r.sortOrder += 50;
                            r.recordId = StoreHelper.addRecord("2002", r.toBytes());
                        }
                    }                    
                }
            }catch(Exception e2){
                try{
                    if(fconn==null)return;
                    in.close();
                    fconn.close();
                }catch(Exception e3){}
            }
        }
    }
    /**
     * Adds the built-in income categories in income mode. Like createDefaultCategories, it relies
     * on an empty list and parentPage 1, so that selectedParent 0 and 1 are the two parents just
     * added. With both counters reset to 0, the first parent gets groupId 1 and its five children
     * subgroupIds 1 to 5.
     */
    private void loadIncomeDefaults(){
        setMode(INCOME);
        level = 0;
        maxIncomeId=0;
        maxIncomeSubId=0;
        addRecord("工薪","0","0","");
        level = 1;
        selectedParent=0;
        addRecord("工资","0","0","");
        addRecord("奖金","0","0","");
        addRecord("津贴","0","0","");
        addRecord("加班","0","0","");
        addRecord("其他","0","0","");
        level = 0;
        // After the first parent, maxIncomeId is already 1. Pinning it here makes the second
        // default group 2 in every case. maxIncomeSubId is not reset, so the second parent's
        // children continue at 6 to 9.
        maxIncomeId=1;
        addRecord("理财","0","0","");
        level = 1;
        selectedParent=1;
        addRecord("股票","0","0","");
        addRecord("基金","0","0","");
        addRecord("债券","0","0","");
        addRecord("利息","0","0","");
        // Afterwards both counters are set to 100, so categories added later get ids from 101 up,
        // far above the under-20 range that commandAction refuses to delete.
        maxIncomeId=100;
        maxIncomeSubId=100;
        level = 0;
        selectedParent=0;
    }

    /**
     * Fills the seven slots of the parent-level popup, with slot 4 left blank; the level-0 cases
     * in handleAction skip 4 as well.
     */
    private void setExpenseMenu() {
        screen.menu.items[0] = StoreHelper.strings.get("M01");
        screen.menu.items[1] = StoreHelper.strings.get("M02");
        screen.menu.items[2] = StoreHelper.strings.get("M03");
        screen.menu.items[3] = StoreHelper.strings.get("M06");
        screen.menu.items[4] = "";
        screen.menu.items[5] = StoreHelper.strings.get("M08");
        screen.menu.items[6] = StoreHelper.strings.get("M09");
        screen.menu.itemCount = 7;
        screen.menu.layout();
    }

    /**
     * Child-level popup with six slots. The open entry is left out, so the blank slot becomes 3,
     * and the level-1 cases in handleAction skip 3.
     */
    private void setSubMenu() {
        screen.menu.items[0] = StoreHelper.strings.get("M01");
        screen.menu.items[1] = StoreHelper.strings.get("M02");
        screen.menu.items[2] = StoreHelper.strings.get("M06");
        screen.menu.items[3] = "";
        screen.menu.items[4] = StoreHelper.strings.get("M08");
        screen.menu.items[5] = StoreHelper.strings.get("M09");
        screen.menu.itemCount = 6;
        screen.menu.layout();

    }

    /**
     * Copies the current page of the shown list into the table and sets the footer. pageCount
     * rounds up and is at least 1: 23 records with pageSize 10 give 2 full pages plus one for the
     * remaining 3, so 3, and 0 records give 1.
     */
    private void refreshList() {
        if (level == 0) {
            pageCount = records.size() / pageSize;
            pageCount = (records.size() % pageSize) > 0 ? pageCount + 1
                    : pageCount;
            pageCount = (pageCount == 0) ? 1 : pageCount;
            // The row count is pageSize, or the remainder on a last, partial page. With 23 records
            // page 3 shows 3 rows; with 20 records page 2 shows all 10, because 2 is not greater
            // than 20 / 10.
            int count = (currentPage > (records.size() / pageSize)) ? (records
                    .size() % pageSize)
                    : pageSize;
            screen.table.visibleRows=count;
            screen.table.clearRows();
            for (int i = 0; i < count; i++) {
                Category r = (Category) records
                        .elementAt(((currentPage - 1) * pageSize) + i);
                screen.table.setRow(new String[]{
                        r.title,
                        StoreHelper.formatCents(r.monthBudget),
                        StoreHelper.formatCents(r.yearBudget),
                        r.note
                }, i);
            }
            // The footer shows the position as current/total, for example 3/3, and F25 or F26
            // picks its label by mode.
            String pages = Integer.toString(currentPage);
            pages = pages + "/" + Integer.toString(pageCount);
            if (mode == EXPENSE) {
                screen.table.setFooterText(StoreHelper.strings.get("F25"), pages);
            } else {
                screen.table.setFooterText(StoreHelper.strings.get("F26"), pages);
            }
        } else {
            // At level 1 the footer label is F27 followed by the open parent's title.
            Vector ent = ((Category) records.elementAt((((parentPage - 1) * pageSize) + selectedParent)))
                .entries;
            Category pr = (Category) records.elementAt((((parentPage - 1) * pageSize) + selectedParent));
            pageCount = ent.size() / pageSize;
            pageCount = (ent.size() % pageSize) > 0 ? pageCount + 1
                    : pageCount;
            pageCount = (pageCount == 0) ? 1 : pageCount;
            int count = (currentPage > (ent.size() / pageSize)) ? (ent.size() % pageSize)
                    : pageSize;

            screen.table.visibleRows=count;
            screen.table.clearRows();
            for (int i = 0; i < count; i++) {
                Category r = (Category) ent
                        .elementAt(((currentPage - 1) * pageSize) + i);
                screen.table.setRow(new String[]{
                        r.title,
                        StoreHelper.formatCents(r.monthBudget),
                        StoreHelper.formatCents(r.yearBudget),
                        r.note
                }, i);
            }
            String pages = Integer.toString(currentPage);
            pages = pages + "/" + Integer.toString(pageCount);
            screen.table.setFooterText(StoreHelper.strings.get("F27")+pr.title, pages);
        }
    }
    private SettingsScreen app;
    /**
     * Picks the max counters, store and list used; setMode keeps storeName and records matched to
     * it.
     */
    private int mode = EXPENSE;
    /**
     * The same numbers, 1 and 2, are passed as literals to ledger.setType for expense and income.
     */
    private static final int EXPENSE = 1;
    private static final int INCOME = 2;
    private ScreenView screen;
    /**
     * Replaced by config's page size in the constructor.
     */
    int pageSize = 10;
    private String storeName;
    /**
     * addForm and editForm let commandAction tell which form sent a command; form holds the delete
     * or message form.
     */
    private Form addForm;
    private Form editForm;
    private Form form;
    private Command deleteCommand;
    /**
     * Points at expenseList or incomeList and holds top-level records only; children live in each
     * record's entries.
     */
    Vector records;
    private Vector expenseList;
    private Vector incomeList;
    /**
     * Shared by the add and edit forms and replaced each time one of them is built.
     */
    private TextField nameField;
    private TextField monthBudgetField;
    private TextField yearBudgetField;
    private TextField noteField;
    /**
     * Row of the open parent within parentPage; -1 when no parent is open.
     */
    private int selectedParent = -1;
    /**
     * 0 shows top-level records; 1 shows the children of one parent.
     */
    private int level = 0;
    /**
     * Last ids handed out by addRecord.
     */
    private int newSubId;
    private int newGroupId;
    /**
     * Highest ids seen or issued in each mode; a new record takes the next one. The income
     * counters start at 100.
     */
    private int maxExpenseSubId = 0;
    private int maxExpenseId = 0;
    private int maxIncomeSubId = 100;
    private int maxIncomeId = 100;
    /**
     * Ledger whose entries are removed when a category is deleted; never assigned in this class.
     */
    LedgerCanvas ledger;
    /**
     * 1-based page of the list now shown.
     */
    private int currentPage = 1;
    private int pageCount = 1;
    /**
     * Page of the parent list when the children were opened; going back restores it.
     */
    private int parentPage = 1;
    private AppContext config;

}
