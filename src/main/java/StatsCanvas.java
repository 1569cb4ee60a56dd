/*
 * Builds and draws a scrolling report of income and expense totals per category, with account and
 * loan totals when no date filter is set, and sends the user on to the charts and transfer totals.
 * Key presses, tab-bar taps and popup choices all end in handleInput, which scrolls, opens the
 * popup, or builds a range form and sets a task number. A confirmed form or main-menu choice shows
 * the wait form and starts a thread on run. That thread filters and loads the ledger, calls
 * refreshTotals to rebuild the rows, column widths and content height, and then shows the finished
 * screen. paint only reads what refreshTotals leaves, and the task, rangeMode, scrollY and
 * columnMode fields are shared between the UI callbacks and the loading thread.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Statistics screen showing income and expense totals per category for the chosen date range, plus
 * account and loan totals in the all-records view. Its menu list also opens the line chart, bar
 * chart and transfer totals. Loading runs in run() on a separate thread while the wait form is
 * shown.
 */
public final class StatsCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Canvas size is read once in the constructor, after full-screen mode is set, and every layout
     * step uses these values.
     */
    private int                width;
    private int                height;
    private Font               font;
    private int                lineHeight;
    private Money              money;
    private AccountCanvas      accounts;
    private CategoryCanvas        categories;
    /**
     * Last y seen while pressing or dragging; drag scrolling measures against it and moves it only
     * when a scroll step is taken.
     */
    private int                lastPointerY;
    private LedgerCanvas       ledger;
    /**
     * Rows for the expense and income sections: each top-level category followed by its
     * sub-categories, rebuilt by refreshTotals.
     */
    private Vector             incomeItems;
    private Vector             expenseItems;
    /**
     * Sums of the loaded ledger amounts by transaction type; paint divides row totals by them to
     * get percentages.
     */
    private long               incomeTotal;
    private long               expenseTotal;
    LineChartCanvas                lineChart;
    BarChartCanvas               barChart;
    /**
     * Created on the first transfer-totals choice in commandAction and kept afterwards.
     */
    private TransferTotalsCanvas         transferTotals = null;
    private List               menuList;
    /**
     * The range form currently open, replaced each time a range is chosen; commandAction tells it
     * apart from the menu list by identity.
     */
    private Form               rangeForm;
    private TextField          yearField;
    private ChoiceGroup        monthChoice;
    private TextField          fromField;
    private TextField          toField;
    /**
     * Selects the report range and the title taken from rangeTitles: 0 no date filter, 1 one year,
     * 2 one month, 3 a typed range.
     */
    int                        rangeMode = 0;
    /**
     * Vertical offset added to every row in paint; kept between -(contentHeight - height) and 0.
     */
    private int                scrollY = 0;
    /**
     * 0 shows a percentage in the last column, 1 shows the entry count.
     */
    private int                columnMode = 0;
    /**
     * Screen the right soft key returns to: 0 main menu list, 1 ledger, 2 line chart, 3 bar
     * chart.
     */
    int                        returnTarget = 0;
    /**
     * True only for the report with no date filter; it shows the asset block and every row.
     */
    boolean                    showAssets = true;
    /**
     * Height of the whole report in pixels; once refreshTotals has run it is never less than the
     * canvas height.
     */
    private int                contentHeight = 0;
    /**
     * Column widths that refreshTotals measures from the widest header or row text.
     */
    private int                nameWidth;
    private int                amountWidth;
    private int                percentWidth;
    /**
     * Widths for the totals block: the widest label and the widest of the seven totals.
     */
    private int                labelWidth;
    private int                valueWidth;
    /**
     * Sums taken from accounts and loans, narrowed to int.
     */
    private int                lentTotal;
    private int                borrowedTotal;
    private int                assetTotal;
    private int                netAssets;
    private int                columnGap;
    private String[]           rangeTitles;
    private AppContext          settings;
    private ListMenu           popupMenu;
    private TabBar            tabBar;
    /**
     * Selects the branch in run: 0 to 3 for report ranges, 1001 to 1003 for the menu screens. It
     * must be set before the thread starts.
     */
    private int                task = 0;
    /**
     * Added only to the main menu list; commandAction leaves for the main screen when it fires.
     */
    private Command            returnCommand;

    /**
     * Wires in the shared screens, creates both charts up front and fills the six popup entries
     * before calling layout. handleInput later swaps entry 5 without calling layout again.
     */
    public StatsCanvas(Money money, AccountCanvas accounts, CategoryCanvas categories, LedgerCanvas ledger, AppContext settings) {
        // Set before width and height are read, so those values describe the full-screen area.
        this.setFullScreenMode(true);
        this.returnCommand = new Command(StoreHelper.strings.get("SR"), Command.BACK, 2);
        this.rangeTitles = new String[4];
        this.rangeTitles[0] = StoreHelper.strings.get("SM21");
        this.rangeTitles[1] = StoreHelper.strings.get("SM22");
        this.rangeTitles[2] = StoreHelper.strings.get("SM23");
        this.rangeTitles[3] = StoreHelper.strings.get("SM24");
        this.money = money;
        this.accounts = accounts;
        this.categories = categories;
        this.ledger = ledger;
        this.settings = settings;
        this.lineChart = new LineChartCanvas(money, ledger, settings);
        this.barChart = new BarChartCanvas(money, ledger, settings);
        this.incomeItems = new Vector();
        this.expenseItems = new Vector();
        this.incomeTotal = 0L;
        this.expenseTotal = 0L;
        this.font = settings.font;
        this.lineHeight = this.font.getHeight();
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.popupMenu = new ListMenu(settings, 6);
        this.popupMenu.items[0] = StoreHelper.strings.get("M21");
        this.popupMenu.items[1] = StoreHelper.strings.get("M22");
        this.popupMenu.items[2] = StoreHelper.strings.get("M23");
        this.popupMenu.items[3] = StoreHelper.strings.get("M24");
        this.popupMenu.items[4] = "";
        this.popupMenu.items[5] = StoreHelper.strings.get("M25");
        this.popupMenu.layout();
        this.tabBar = new TabBar(this.width, this.height, settings);
    }

    /**
     * Runs on the thread that handleInput or commandAction starts while the wait form is up. Each
     * branch loads its data and makes its own screen current; a branch that cannot parse its form
     * goes back to that form.
     */
    public final void run() {
        Calendar now = Calendar.getInstance();
        switch(this.task) {
            case 0:
                this.showAssets = true;
                this.rangeMode = 0;
                // Clearing the filters with no date range loads every record, which is why this
                // branch turns the asset block on.
                this.ledger.resetFilters();
                this.ledger.loadRecords(false);
                this.refreshTotals();
                this.money.display.setCurrent(this);
                return;
            case 1: {
                // dates are encoded as yyyymmdd
                int from;
                int to;
                // A year that is no number brings its form back, with the report as it was.
                try {
                    // A whole calendar year: year Y gives Y*10000 + 101 through Y*10000 + 1231,
                    // the first and last values of that year.
                    from = Integer.valueOf(this.yearField.getString()).intValue() * 10000 + 101;
                    to = Integer.valueOf(this.yearField.getString()).intValue() * 10000 + 1231;
                } catch(NumberFormatException e) {
                    this.money.display.setCurrent(this.rangeForm);
                    return;
                }
                // rangeMode and showAssets change only after parsing succeeds.
                this.rangeMode = 1;
                this.showAssets = false;
                this.ledger.resetFilters();
                this.ledger.setDateRange(true, from, to);
                this.ledger.loadRecords(false);
                this.refreshTotals();
                this.money.display.setCurrent(this);
                return;
            }
            case 2: {
                int yearPart;
                try {
                    yearPart = Integer.valueOf(this.yearField.getString()).intValue() * 10000;
                } catch(NumberFormatException e) {
                    this.money.display.setCurrent(this.rangeForm);
                    return;
                }
                this.rangeMode = 2;
                this.showAssets = false;
                // getSelectedIndex is 0-based, so index 2 gives 300; from becomes Y*10000 + 301
                // and to becomes Y*10000 + 331.
                int monthPart = (this.monthChoice.getSelectedIndex() + 1) * 100;
                int from = yearPart + monthPart + 1;
                // Day 31 is the upper bound for every month; shorter months have no dates between
                // their last day and 31, so the numeric range still covers just that month.
                int to = yearPart + monthPart + 31;
                this.ledger.resetFilters();
                this.ledger.setDateRange(true, from, to);
                this.ledger.loadRecords(false);
                this.refreshTotals();
                this.money.display.setCurrent(this);
                return;
            }
            case 3: {
                int from;
                int to;
                try {
                    // Both fields are taken as typed yyyymmdd numbers; only non-numeric text is
                    // rejected.
                    from = Integer.valueOf(this.fromField.getString()).intValue();
                    to = Integer.valueOf(this.toField.getString()).intValue();
                } catch(NumberFormatException e) {
                    this.money.display.setCurrent(this.rangeForm);
                    return;
                }
                this.rangeMode = 3;
                this.showAssets = false;
                this.ledger.resetFilters();
                this.ledger.setDateRange(true, from, to);
                this.ledger.loadRecords(false);
                this.refreshTotals();
                this.money.display.setCurrent(this);
                return;
            }
            case 1001:
                // Filters on the chart's ledger are cleared so the year span is taken over all
                // records.
                this.lineChart.ledger.resetFilters();
                this.lineChart.ledger.loadRecords(true);
                // year range spanned by the loaded records, newest first
                if(this.lineChart.ledger.records.size() > 0) {
                    if(this.lineChart.ledger.records.size() > 1) {
                        this.lineChart.minYear = ((Transaction)this.lineChart.ledger.records.elementAt(this.lineChart.ledger.records.size() - 1)).date;
                        // Strips month and day: 20000415 minus 415, divided by 10000, gives 2000.
                        // The records are sorted newest first, so the last one gives the first year.
                        this.lineChart.minYear = (this.lineChart.minYear - this.lineChart.minYear % 10000) / 10000;
                        this.lineChart.maxYear = ((Transaction)this.lineChart.ledger.records.elementAt(0)).date;
                        this.lineChart.maxYear = (this.lineChart.maxYear - this.lineChart.maxYear % 10000) / 10000;
                    } else {
                        this.lineChart.minYear = ((Transaction)this.lineChart.ledger.records.elementAt(0)).date;
                        this.lineChart.minYear = (this.lineChart.minYear - this.lineChart.minYear % 10000) / 10000;
                        this.lineChart.maxYear = this.lineChart.minYear;
                    }
                } else {
                    // With no records the span covers only the current year.
                    this.lineChart.minYear = Calendar.getInstance().get(Calendar.YEAR);
                    this.lineChart.maxYear = this.lineChart.minYear;
                }
                // The chart opens on the current year, read from the Calendar taken at the start
                // of run.
                this.lineChart.loadYear(now.get(Calendar.YEAR));
                this.money.display.setCurrent(this.lineChart);
                return;
            case 1002:
                // Same year-span steps as task 1001, applied to the bar chart, which then opens on
                // the current year through setYear.
                this.barChart.ledger.resetFilters();
                this.barChart.ledger.loadRecords(true);
                if(this.barChart.ledger.records.size() > 0) {
                    if(this.barChart.ledger.records.size() > 1) {
                        this.barChart.minYear = ((Transaction)this.barChart.ledger.records.elementAt(this.barChart.ledger.records.size() - 1)).date;
                        this.barChart.minYear = (this.barChart.minYear - this.barChart.minYear % 10000) / 10000;
                        this.barChart.maxYear = ((Transaction)this.barChart.ledger.records.elementAt(0)).date;
                        this.barChart.maxYear = (this.barChart.maxYear - this.barChart.maxYear % 10000) / 10000;
                    } else {
                        this.barChart.minYear = ((Transaction)this.barChart.ledger.records.elementAt(0)).date;
                        this.barChart.minYear = (this.barChart.minYear - this.barChart.minYear % 10000) / 10000;
                        this.barChart.maxYear = this.barChart.minYear;
                    }
                } else {
                    this.barChart.minYear = Calendar.getInstance().get(Calendar.YEAR);
                    this.barChart.maxYear = this.barChart.minYear;
                }
                this.barChart.setYear(now.get(Calendar.YEAR));
                this.money.display.setCurrent(this.barChart);
                return;
            case 1003:
                // transferTotals is not null here because commandAction creates it before it sets
                // task 1003.
                this.transferTotals.filtering = false;
                this.transferTotals.reloadRecords();
                this.transferTotals.refreshList();
                this.money.display.setCurrent(this.transferTotals);
                break;
            default:
                break;
        }
    }

    /**
     * Records where a press starts and which tab-bar button or popup item lies under it;
     * pointerReleased acts only if the release lands on the same one.
     */
    protected final void pointerPressed(int x, int y) {
        int index;
        if(!this.popupMenu.popupOpen) {
            this.lastPointerY = y;
            if((index = this.tabBar.hitTest(x, y)) < 0) {
                // A press off the tab bar only stores lastPointerY for pointerDragged and skips
                // the repaint.
                return;
            }

            this.tabBar.selected = index;
        } else {
            // While the popup is open, a press moves its highlight; a press outside the items
            // leaves the highlight unchanged.
            if((index = this.popupMenu.itemAt(x, y)) >= 0) {
                this.popupMenu.selected = index;
            }
        }

        this.repaint();
    }

    protected final void pointerReleased(int x, int y) {
        int index;
        if(!this.popupMenu.popupOpen) {
            // Left soft-key area: x from 0 to the left label's width plus 8, inside the bottom bar
            // that paint fills from height - fontHeight - 4. It acts like key -6 and opens the
            // popup.
            if(x >= 0 && x <= this.settings.font.stringWidth(StoreHelper.strings.get("SM")) + 8 && y >= this.height - this.settings.font.getHeight() - 4 && y <= this.height) {
                this.handleInput(-6);
                this.repaint();
                return;
            }

            // Right soft-key area, measured from the right edge by the right label's width plus 8;
            // it acts like key -7.
            if(x >= this.width - this.settings.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && x <= this.width && y >= this.height - this.settings.font.getHeight() - 4 && y <= this.height) {
                this.handleInput(-7);
                return;
            }

            // A button fires only when press and release land on the same one; tabBar.selected
            // holds the index set in pointerPressed. The buttons map onto key codes that
            // handleInput reads.
            if((index = this.tabBar.hitTest(x, y)) >= 0 && index == this.tabBar.selected) {
                // Buttons 0 and 4 page up and down by 183 pixels, 1 and 3 step by 31, and 2 sends
                // -5, which handleInput ignores while the popup is closed.
                switch(index) {
                    case 0:
                        this.handleInput(-3);
                        break;
                    case 1:
                        this.handleInput(-1);
                        break;
                    case 2:
                        this.handleInput(-5);
                        break;
                    case 3:
                        this.handleInput(-2);
                        break;
                    case 4:
                        this.handleInput(-4);
                        break;
                    default:
                        break;
                }
            }

            // Cleared on every release, so a later release without a fresh press matches no
            // button.
            this.tabBar.selected = -1;
            this.repaint();
        } else {
            // Releasing on the highlighted item sends -5 to handleInput, which passes it on to
            // popupMenu.handleKey.
            if((index = this.popupMenu.itemAt(x, y)) >= 0 && this.popupMenu.selected == index) {
                this.handleInput(-5);
                this.repaint();
            } else if(index < 0) {
                // A tap outside the popup closes it on its release, without making a choice and
                // without reaching what lies beneath it.
                this.popupMenu.popupOpen = false;
                this.repaint();
            }

        }
    }

    /**
     * Scrolls by three times the finger's travel once it has moved more than 3 pixels from
     * lastPointerY, with the same clamps the keys use. Example: dragging up from y 120 to 110
     * subtracts 30 from scrollY; if contentHeight - height is 20, the clamp stops at -20.
     */
    protected final void pointerDragged(int x, int y) {
        if(!this.popupMenu.popupOpen) {
            // scrollY is never positive and contentHeight is never below height, so this test
            // fails only when both are 0, which happens when the report fits on the screen.
            if(this.lastPointerY - 3 > y && this.scrollY < this.contentHeight - this.height) {
                this.scrollY -= 3 * (this.lastPointerY - y);
                this.scrollY = -this.scrollY > this.contentHeight - this.height?-(this.contentHeight - this.height):this.scrollY;
                this.lastPointerY = y;
                this.repaint();
            } else {
                // Dragging down is allowed only while the report is scrolled away from its top.
                if(this.lastPointerY < y - 3 && this.scrollY < 0) {
                    this.scrollY += 3 * (y - this.lastPointerY);
                    this.scrollY = this.scrollY > 0?0:this.scrollY;
                    this.lastPointerY = y;
                    this.repaint();
                }

            }
        }
    }

    /**
     * Every key goes through handleInput and is followed by a repaint, even when nothing changed.
     */
    protected final void keyPressed(int keyCode) {
        this.handleInput(keyCode);
        this.repaint();
    }

    /**
     * A held key repeats the same step, so holding a scroll key keeps scrolling.
     */
    protected final void keyRepeated(int keyCode) {
        this.handleInput(keyCode);
        this.repaint();
    }

    /**
     * Shared handler for keys and for the taps that pointerReleased turns into key codes. With the
     * popup open, the code goes to the popup and only a chosen item acts; otherwise the code
     * scrolls, opens the popup or leaves by the right soft key.
     */
    private void handleInput(int keyCode) {
        int choice;
        if(this.popupMenu.popupOpen) {
            // A non-negative result is taken as the chosen item's index; a negative one changes
            // nothing in this method.
            if((choice = this.popupMenu.handleKey(keyCode)) >= 0) {
                switch(choice) {
                    case 0:
                        this.rangeMode = 0;
                        // task is copied from rangeMode, so it is 0 when the thread starts; run
                        // reads only task.
                        this.task = this.rangeMode;
                        this.money.display.setCurrent(StoreHelper.waitForm);
                        (new Thread(this)).start();
                        return;
                    case 1: {
                        // The range's task runs once its form is confirmed; run sets rangeMode
                        // then, so a form left with back keeps the report as it was.
                        this.task = 1;
                        // A new form is built on each choice, so the year field shows the current
                        // year again rather than the last one typed.
                        this.rangeForm = new Form(StoreHelper.strings.get("SM22"));
                        Calendar now = Calendar.getInstance();
                        int year = now.get(Calendar.YEAR);
                        // maxSize 4 limits the field to a four-digit year.
                        this.yearField = new TextField(StoreHelper.strings.get("D40"), Integer.toString(year), 4, TextField.DECIMAL);
                        this.rangeForm.append(this.yearField);
                        // backCommand returns to this canvas and okCommand starts the load;
                        // commandAction handles both.
                        this.rangeForm.addCommand(StoreHelper.backCommand);
                        this.rangeForm.addCommand(StoreHelper.okCommand);
                        this.rangeForm.setCommandListener(this);
                        this.money.display.setCurrent(this.rangeForm);
                        return;
                    }
                    case 2:
                        this.task = 2;
                        // buildMonthForm sets rangeForm, yearField and monthChoice, which run
                        // reads in task 2.
                        this.money.display.setCurrent(this.buildMonthForm());
                        return;
                    case 3: {
                        this.task = 3;
                        this.rangeForm = new Form(StoreHelper.strings.get("SM24"));
                        Calendar now = Calendar.getInstance();
                        int year = now.get(Calendar.YEAR);
                        int month = now.get(Calendar.MONTH);
                        int day = now.get(Calendar.DAY_OF_MONTH);
                        // default range: the last twelve months up to today
                        int from = (year - 1) * 10000 + (month + 1) * 100 + day;
                        int to = year * 10000 + (month + 1) * 100 + day;
                        // maxSize 8 holds exactly one yyyymmdd value.
                        this.fromField = new TextField(StoreHelper.strings.get("D07"), Integer.toString(from), 8, TextField.DECIMAL);
                        this.rangeForm.append(this.fromField);
                        this.toField = new TextField(StoreHelper.strings.get("D08"), Integer.toString(to), 8, TextField.DECIMAL);
                        this.rangeForm.append(this.toField);
                        this.rangeForm.addCommand(StoreHelper.backCommand);
                        this.rangeForm.addCommand(StoreHelper.okCommand);
                        this.rangeForm.setCommandListener(this);
                        this.money.display.setCurrent(this.rangeForm);
                        return;
                    }
                    case 5:
                        // toggles the last column between percentage and entry count
                        if(this.columnMode == 1) {
                            // Label M25 goes with mode 0 and M26 with mode 1, matching the
                            // constructor's starting label for mode 0.
                            this.popupMenu.items[5] = StoreHelper.strings.get("M25");
                            this.columnMode = 0;
                            return;
                        }
                        this.popupMenu.items[5] = StoreHelper.strings.get("M26");
                        this.columnMode = 1;
                        break;
                    // Item 4 has an empty label and no case here, so choosing it has no effect in
                    // this method.
                    default:
                        break;
                }
                return;
            }
        } else {
            switch(keyCode) {
                case -7:
                    // Right soft key: goes to the screen that returnTarget names and resets it to
                    // 0, so the next use goes to the main menu list unless returnTarget is set
                    // again.
                    switch(this.returnTarget) {
                        case 0:
                            this.returnTarget = 0;
                            // buildMainMenu makes a new List each time and stores it in menuList
                            // for the identity check in commandAction.
                            this.money.display.setCurrent(this.buildMainMenu());
                            return;
                        case 1:
                            this.returnTarget = 0;
                            this.money.display.setCurrent(this.ledger);
                            return;
                        case 2:
                            this.returnTarget = 0;
                            this.money.display.setCurrent(this.lineChart);
                            return;
                        case 3:
                            this.returnTarget = 0;
                            this.money.display.setCurrent(this.barChart);
                            break;
                        default:
                            break;
                    }
                    return;
                case -6:
                    // The highlight starts at the first item each time the popup opens.
                    this.popupMenu.popupOpen = true;
                    this.popupMenu.selected = 0;
                    // Placed at x 1 with its bottom just above the top line of the soft-key bar,
                    // which paint draws at height - fontHeight - 5.
                    this.popupMenu.showAt(1, this.height - this.popupMenu.backBuffer.getHeight() - this.font.getHeight() - 5);
                    return;
                case -4:
                    // Page down by 183 pixels, clamped so the end of the report stays at the
                    // bottom of the screen. With contentHeight 500, height 320 and scrollY -100,
                    // the value -283 becomes -180.
                    this.scrollY -= 183;
                    this.scrollY = -this.scrollY > this.contentHeight - this.height?-(this.contentHeight - this.height):this.scrollY;
                    return;
                case -3:
                    // Page up, clamped at 0, the top of the report.
                    this.scrollY += 183;
                    this.scrollY = this.scrollY > 0?0:this.scrollY;
                    return;
                case -2:
                    // Line steps of 31 pixels use the same clamps as paging.
                    this.scrollY -= 31;
                    this.scrollY = -this.scrollY > this.contentHeight - this.height?-(this.contentHeight - this.height):this.scrollY;
                    break;
                case -1:
                    this.scrollY += 31;
                    this.scrollY = this.scrollY > 0?0:this.scrollY;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the report from y = scrollY so all rows scroll together; the soft-key bar, tab bar and
     * popup are drawn last at fixed positions and cover any rows beneath them. Every x position
     * comes from widths that refreshTotals measured.
     */
    protected final void paint(Graphics graphics) {
        this.setFullScreenMode(true);
        graphics.setFont(this.font);
        graphics.setFont(this.font);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.width, this.height);
        int y = this.scrollY;
        graphics.setColor(0, 0, 0);
        y += 8;
        // Drawn twice, one pixel apart, to thicken the text; the section headings are drawn the
        // same way.
        graphics.drawString("\u7edf\u8ba1\u7ed3\u679c\u62a5\u544a\uff1a" + this.rangeTitles[this.rangeMode], 2, y, 0);
        graphics.drawString("\u7edf\u8ba1\u7ed3\u679c\u62a5\u544a\uff1a" + this.rangeTitles[this.rangeMode], 3, y, 0);
        y += this.lineHeight + 8;
        graphics.drawLine(0, y, this.width, y);
        if(this.showAssets) {
            y += 10;
            graphics.drawString("\u8d44\u4ea7\uff1a", 2, y, 0);
            // Values are right-aligned on x = labelWidth + valueWidth + 40, so every total ends at
            // the same column.
            graphics.drawString(StoreHelper.formatCents(this.assetTotal), this.labelWidth + this.valueWidth - this.font.stringWidth(StoreHelper.formatCents(this.assetTotal)) + 40, y, 0);
            y += this.lineHeight + 3;
            graphics.drawString("\u501f\u51fa\uff1a", 2, y, 0);
            graphics.drawString(StoreHelper.formatCents(this.lentTotal), this.labelWidth + this.valueWidth - this.font.stringWidth(StoreHelper.formatCents(this.lentTotal)) + 40, y, 0);
            y += this.lineHeight + 3;
            graphics.drawString("\u501f\u5165\uff1a", 2, y, 0);
            graphics.drawString(StoreHelper.formatCents(this.borrowedTotal), this.labelWidth + this.valueWidth - this.font.stringWidth(StoreHelper.formatCents(this.borrowedTotal)) + 40, y, 0);
            y += this.lineHeight + 3;
            graphics.drawString("\u5b9e\u9645\u8d44\u4ea7\uff1a", 2, y, 0);
            graphics.drawString(StoreHelper.formatCents(this.netAssets), this.labelWidth + this.valueWidth - this.font.stringWidth(StoreHelper.formatCents(this.netAssets)) + 40, y, 0);
            y += this.lineHeight + 8;
            graphics.drawLine(0, y, this.width, y);
        }

        y += 10;
        graphics.drawString("\u6536\u5165\uff1a", 2, y, 0);
        graphics.drawString(StoreHelper.formatCents(this.incomeTotal), this.labelWidth + this.valueWidth - this.font.stringWidth(StoreHelper.formatCents(this.incomeTotal)) + 40, y, 0);
        y += this.lineHeight + 3;
        graphics.drawString("\u652f\u51fa\uff1a", 2, y, 0);
        graphics.drawString(StoreHelper.formatCents(this.expenseTotal), this.labelWidth + this.valueWidth - this.font.stringWidth(StoreHelper.formatCents(this.expenseTotal)) + 40, y, 0);
        y += this.lineHeight + 3;
        graphics.drawString("\u7ed3\u4f59\uff1a", 2, y, 0);
        // The balance row shows incomeTotal minus expenseTotal, which is negative when spending is
        // larger.
        graphics.drawString(StoreHelper.formatCents(this.incomeTotal - this.expenseTotal), this.labelWidth + this.valueWidth - this.font.stringWidth(StoreHelper.formatCents(this.incomeTotal - this.expenseTotal)) + 40, y, 0);
        y += this.lineHeight + 8;
        graphics.drawLine(0, y, this.width, y);
        y += 7;
        graphics.drawString("\u652f\u51fa\u7edf\u8ba1", 2, y, 0);
        graphics.drawString("\u652f\u51fa\u7edf\u8ba1", 3, y, 0);
        y += this.lineHeight + 8;
        graphics.drawLine(0, y, this.width, y);
        y += 7;
        graphics.drawString("\u7c7b\u578b", 2, y, 0);
        // The amount header is right-aligned at 2 + nameWidth + columnGap + amountWidth, the same
        // edge as the amounts below it; the last column is right-aligned at width - 2.
        graphics.drawString("\u91d1\u989d", 2 + this.nameWidth + this.columnGap + this.amountWidth - this.font.stringWidth("\u91d1\u989d"), y, 0);
        if(this.columnMode == 0) {
            graphics.drawString("\uff05", this.width - 2 - this.font.stringWidth("\uff05"), y, 0);
        } else {
            graphics.drawString("\u7b14\u6570", this.width - 2 - this.font.stringWidth("\u7b14\u6570"), y, 0);
        }

        // Holds whether the last top-level row was over budget, so its sub-category rows, which
        // follow it in the vector, are tinted too.
        boolean overBudget = false;

        Summary item;
        long percent;
        int index;
        for(index = 0; index < this.expenseItems.size(); ++index) {
            item = (Summary)this.expenseItems.elementAt(index);
            // share of the total in hundredths of a percent
            percent = item.total == 0L?0L:item.total * 10000L / this.expenseTotal;
            // A row is skipped only when its total is 0, the report is date-limited and the
            // hide-empty setting is on; refreshTotals counts rows by the same test for
            // contentHeight.
            if(item.total != 0L || this.showAssets || this.money.mainScreen.records.settings.getHideEmpty() == 0) {
                y += this.lineHeight + 3;
                if(item.subgroupId == 0) {
                    // A year budget is checked only in a year report and a month budget only in a
                    // month report, and a budget of 0 is ignored. Example: a month budget of 5000
                    // with a total of 6000 in mode 2 turns the row red.
                    if(this.rangeMode == 1 && item.yearBudget < item.total && item.yearBudget > 0L || this.rangeMode == 2 && item.monthBudget < item.total && item.monthBudget > 0L) {
                        graphics.setColor(255, 0, 0);
                        overBudget = true;
                    } else {
                        graphics.setColor(0, 0, 0);
                        overBudget = false;
                    }

                    graphics.drawString(item.name, 2, y, 0);
                } else {
                    // Sub-category rows use a lighter red when they or their parent row exceed the
                    // budget, and grey otherwise.
                    if(this.rangeMode == 1 && item.yearBudget < item.total && item.yearBudget > 0L || this.rangeMode == 2 && item.monthBudget < item.total && item.monthBudget > 0L || overBudget) {
                        graphics.setColor(255, 100, 100);
                    } else {
                        graphics.setColor(158, 158, 158);
                    }

                    graphics.drawString(" |- " + item.name, 2, y, 0);
                }

                graphics.drawString(StoreHelper.formatCents(item.total), 2 + this.nameWidth + this.columnGap + this.amountWidth - this.font.stringWidth(StoreHelper.formatCents(item.total)), y, 0);
                if(this.columnMode == 0) {
                    graphics.drawString(StoreHelper.formatCents(percent), this.width - 2 - this.font.stringWidth(StoreHelper.formatCents(percent)), y, 0);
                } else {
                    graphics.drawString(Integer.toString(item.count), this.width - 2 - this.font.stringWidth(Integer.toString(item.count)), y, 0);
                }
            }
        }

        graphics.setColor(0, 0, 0);
        y += this.lineHeight + 8;
        graphics.drawLine(0, y, this.width, y);
        y += 7;
        graphics.drawString("\u6536\u5165\u7edf\u8ba1", 2, y, 0);
        graphics.drawString("\u6536\u5165\u7edf\u8ba1", 3, y, 0);
        y += this.lineHeight + 8;
        graphics.drawLine(0, y, this.width, y);
        y += 7;
        graphics.drawString("\u7c7b\u578b", 2, y, 0);
        graphics.drawString("\u91d1\u989d", 2 + this.nameWidth + this.columnGap + this.amountWidth - this.font.stringWidth("\u91d1\u989d"), y, 0);
        if(this.columnMode == 0) {
            graphics.drawString("\uff05", this.width - 2 - this.font.stringWidth("\uff05"), y, 0);
        } else {
            graphics.drawString("\u7b14\u6570", this.width - 2 - this.font.stringWidth("\u7b14\u6570"), y, 0);
        }

        overBudget = false;

        for(index = 0; index < this.incomeItems.size(); ++index) {
            item = (Summary)this.incomeItems.elementAt(index);
            percent = item.total == 0L?0L:item.total * 10000L / this.incomeTotal;
            // Income rows are also kept when they carry a budget for the current range type, even
            // with a zero total, which matches the income count in refreshTotals.
            if(item.total != 0L || this.showAssets || this.money.mainScreen.records.settings.getHideEmpty() == 0 || item.monthBudget != 0L && this.rangeMode == 2 || item.yearBudget != 0L && this.rangeMode == 1) {
                y += this.lineHeight + 3;
                if(item.subgroupId == 0) {
                    // The comparison is reversed from the expense section: an income row turns red
                    // when its positive budget is larger than its total, meaning the target has
                    // not been reached.
                    if(this.rangeMode == 1 && item.yearBudget > item.total && item.yearBudget > 0L || this.rangeMode == 2 && item.monthBudget > item.total && item.monthBudget > 0L) {
                        graphics.setColor(255, 0, 0);
                        overBudget = true;
                    } else {
                        graphics.setColor(0, 0, 0);
                        overBudget = false;
                    }

                    graphics.drawString(item.name, 2, y, 0);
                } else {
                    if(this.rangeMode == 1 && item.yearBudget > item.total && item.yearBudget > 0L || this.rangeMode == 2 && item.monthBudget > item.total && item.monthBudget > 0L || overBudget) {
                        graphics.setColor(255, 100, 100);
                    } else {
                        graphics.setColor(158, 158, 158);
                    }

                    graphics.drawString(" |- " + item.name, 2, y, 0);
                }

                graphics.drawString(StoreHelper.formatCents(item.total), 2 + this.nameWidth + this.columnGap + this.amountWidth - this.font.stringWidth(StoreHelper.formatCents(item.total)), y, 0);
                if(this.columnMode == 0) {
                    graphics.drawString(StoreHelper.formatCents(percent), this.width - 2 - this.font.stringWidth(StoreHelper.formatCents(percent)), y, 0);
                } else {
                    graphics.drawString(Integer.toString(item.count), this.width - 2 - this.font.stringWidth(Integer.toString(item.count)), y, 0);
                }
            }
        }

        graphics.setColor(0, 0, 0);
        // Bottom bar: a line at height - fontHeight - 5, then a filled band from one pixel below
        // that line down to the bottom edge.
        graphics.drawLine(0, this.height - this.font.getHeight() - 5, this.width, this.height - this.font.getHeight() - 5);
        graphics.setColor(212, 20, 41);
        graphics.fillRect(0, this.height - this.font.getHeight() - 4, this.width, this.height);
        graphics.setColor(255, 255, 255);
        // The soft-key labels change while the popup is open, and the tab bar is hidden then.
        if(this.popupMenu.popupOpen) {
            graphics.drawString(StoreHelper.strings.get("SS"), 4, this.height - this.font.getHeight() - 2, 0);
            graphics.drawString(StoreHelper.strings.get("SC"), this.width - 2 - this.font.stringWidth(StoreHelper.strings.get("SC")), this.height - this.font.getHeight() - 2, 0);
        } else {
            graphics.drawString(StoreHelper.strings.get("SM"), 4, this.height - this.font.getHeight() - 2, 0);
            graphics.drawString(StoreHelper.strings.get("SR"), this.width - 2 - this.font.stringWidth(StoreHelper.strings.get("SR")), this.height - this.font.getHeight() - 2, 0);
            this.tabBar.draw(graphics);
        }

        // The popup is painted last so it sits over the report and the bar.
        if(this.popupMenu.popupOpen) {
            this.popupMenu.paint(graphics);
        }

    }

    /**
     * Handles commands from the main menu list and the range forms. returnCommand leaves for the
     * main screen and backCommand returns here without loading. Any other command on the list,
     * such as okCommand or the implicit select, or on the range form starts run on a new thread.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(command == this.returnCommand) {
            this.money.showMainScreen();
        } else if(command == StoreHelper.backCommand) {
            this.money.display.setCurrent(this);
        } else {
            // The implicit List also sends its select command here; it is neither returnCommand
            // nor backCommand, so it reaches this branch.
            if(displayable == this.menuList) {
                switch(this.menuList.getSelectedIndex()) {
                    case 0:
                        this.task = 0;
                        break;
                    case 1:
                        this.task = 1001;
                        break;
                    case 2:
                        this.task = 1002;
                        break;
                    case 3:
                        this.task = 1003;
                        // TransferTotalsCanvas is created on first use and reused afterwards.
                        if(this.transferTotals == null) {
                            this.transferTotals = new TransferTotalsCanvas(this.money, this.accounts, this.settings);
                        }
                        break;
                    default:
                        break;
                }

                // An index outside 0 to 3 leaves task unchanged, so the thread repeats the
                // previous task.
                this.money.display.setCurrent(StoreHelper.waitForm);
                (new Thread(this)).start();
            } else if(displayable == this.rangeForm) {
                // The task was set when the form opened. Tasks 0 to 3 are the range reports in
                // run, and 1001 to 1003 are main-menu entries, so the two sets must not overlap.
                this.money.display.setCurrent(StoreHelper.waitForm);
                (new Thread(this)).start();
            }

        }
    }

    /**
     * Rebuilds everything paint reads, in this order: the expense and income row lists from the
     * category screen, the two totals from the loaded ledger, per-row totals and counts, column
     * widths, asset and loan totals, and contentHeight. It expects the ledger to be loaded
     * already, which is why run calls it after loadRecords.
     */
    public final void refreshTotals() {
        // Scroll is reset because the new report may be shorter than the old offset.
        this.scrollY = 0;
        this.expenseTotal = 0L;
        this.incomeTotal = 0L;
        // The list read after mode 1 feeds the expense rows, which are matched below with type 0;
        // the list read after mode 2 feeds the income rows, matched with type 1. records is read
        // right after each setMode call.
        this.categories.setMode(1);
        this.expenseItems.removeAllElements();

        Summary item;
        Category record;
        int index;
        for(index = 0; index < this.categories.records.size(); ++index) {
            // A top-level row leaves subgroupId unset and is followed by one row per child entry,
            // so children always come right after their parent.
            item = new Summary();
            record = (Category)this.categories.records.elementAt(index);
            item.groupId = record.groupId;
            item.name = record.title;
            item.monthBudget = record.monthBudget;
            item.yearBudget = record.yearBudget;
            this.expenseItems.addElement(item);
            Vector children = ((Category)this.categories.records.elementAt(index)).entries;

            for(int child = 0; child < children.size(); ++child) {
                item = new Summary();
                record = (Category)children.elementAt(child);
                item.groupId = record.groupId;
                item.subgroupId = record.subgroupId;
                item.name = record.title;
                item.monthBudget = record.monthBudget;
                item.yearBudget = record.yearBudget;
                this.expenseItems.addElement(item);
            }
        }

        // advanceGauge is called five times in all, once after each stage.
        StoreHelper.advanceGauge();
        this.categories.setMode(2);
        this.incomeItems.removeAllElements();

        for(index = 0; index < this.categories.records.size(); ++index) {
            item = new Summary();
            record = (Category)this.categories.records.elementAt(index);
            item.groupId = record.groupId;
            item.name = record.title;
            item.monthBudget = record.monthBudget;
            item.yearBudget = record.yearBudget;
            this.incomeItems.addElement(item);
            Vector children = ((Category)this.categories.records.elementAt(index)).entries;

            for(int child = 0; child < children.size(); ++child) {
                item = new Summary();
                record = (Category)children.elementAt(child);
                item.groupId = record.groupId;
                item.subgroupId = record.subgroupId;
                item.name = record.title;
                item.monthBudget = record.monthBudget;
                item.yearBudget = record.yearBudget;
                this.incomeItems.addElement(item);
            }
        }

        StoreHelper.advanceGauge();

        for(index = 0; index < this.ledger.records.size(); ++index) {
            Transaction transaction = (Transaction)this.ledger.records.elementAt(index);
            // Type 0 counts as expense and any other type adds to income here, while the per-row
            // loops below match only types 0 and 1.
            if(transaction.type == 0) {
                this.expenseTotal += transaction.amount;
            } else {
                this.incomeTotal += transaction.amount;
            }
        }

        // Counts the rows that paint shows when empty rows are hidden; contentHeight uses it.
        int shownCount = 0;

        for(index = 0; index < this.expenseItems.size(); ++index) {
            item = (Summary)this.expenseItems.elementAt(index);
            item.total = 0L;
            int entry;
            // Top-level rows sum every transaction in their group, and sub-category rows sum only
            // those in their subgroup. Example: group 3 with 1000 in subgroup 31 and 500 in
            // subgroup 32 gives 1500 on the group row and 1000 and 500 on the two child rows.
            if(item.subgroupId == 0) {
                for(entry = 0; entry < this.ledger.records.size(); ++entry) {
                    Transaction transaction = (Transaction)this.ledger.records.elementAt(entry);
                    if(item.groupId == transaction.groupId && transaction.type == 0) {
                        item.total += transaction.amount;
                        // count starts from each Summary's initial value, because the rows are
                        // created afresh above.
                        ++item.count;
                    }
                }
            } else {
                for(entry = 0; entry < this.ledger.records.size(); ++entry) {
                    Transaction transaction = (Transaction)this.ledger.records.elementAt(entry);
                    if(item.subgroupId == transaction.subgroupId && transaction.type == 0) {
                        item.total += transaction.amount;
                        ++item.count;
                    }
                }
            }

            if(item.total != 0L) {
                ++shownCount;
            }
        }

        StoreHelper.advanceGauge();

        for(index = 0; index < this.incomeItems.size(); ++index) {
            item = (Summary)this.incomeItems.elementAt(index);
            item.total = 0L;
            int entry;
            if(item.subgroupId == 0) {
                for(entry = 0; entry < this.ledger.records.size(); ++entry) {
                    Transaction transaction = (Transaction)this.ledger.records.elementAt(entry);
                    if(item.groupId == transaction.groupId && transaction.type == 1) {
                        item.total += transaction.amount;
                        ++item.count;
                    }
                }
            } else {
                for(entry = 0; entry < this.ledger.records.size(); ++entry) {
                    Transaction transaction = (Transaction)this.ledger.records.elementAt(entry);
                    if(item.subgroupId == transaction.subgroupId && transaction.type == 1) {
                        item.total += transaction.amount;
                        ++item.count;
                    }
                }
            }

            // An income row with no total still counts when it has a budget for the current year
            // or month report, because paint shows it too.
            if(item.total != 0L) {
                ++shownCount;
            } else if(this.rangeMode == 1 && item.yearBudget != 0L) {
                ++shownCount;
            } else if(this.rangeMode == 2 && item.monthBudget != 0L) {
                ++shownCount;
            }
        }

        StoreHelper.advanceGauge();
        // Widths start from the header texts, with the name header plus 15, and grow to the widest
        // row; every name is measured with the " |- " prefix, even on top-level rows.
        this.nameWidth = this.font.stringWidth("\u7c7b\u578b") + 15;
        this.amountWidth = this.font.stringWidth("\u91d1\u989d");
        this.percentWidth = this.font.stringWidth("\uff05");

        long percent;
        for(index = 0; index < this.expenseItems.size(); ++index) {
            item = (Summary)this.expenseItems.elementAt(index);
            percent = item.total == 0L?0L:item.total * 10000L / this.expenseTotal;
            this.nameWidth = this.nameWidth < this.font.stringWidth(" |- " + item.name)?this.font.stringWidth(" |- " + item.name):this.nameWidth;
            this.amountWidth = this.amountWidth < this.font.stringWidth(StoreHelper.formatCents(item.total))?this.font.stringWidth(StoreHelper.formatCents(item.total)):this.amountWidth;
            this.percentWidth = this.percentWidth < this.font.stringWidth(StoreHelper.formatCents(percent))?this.font.stringWidth(StoreHelper.formatCents(percent)):this.percentWidth;
        }

        for(index = 0; index < this.incomeItems.size(); ++index) {
            item = (Summary)this.incomeItems.elementAt(index);
            percent = item.total == 0L?0L:item.total * 10000L / this.incomeTotal;
            this.nameWidth = this.nameWidth < this.font.stringWidth(" |- " + item.name)?this.font.stringWidth(" |- " + item.name):this.nameWidth;
            this.amountWidth = this.amountWidth < this.font.stringWidth(StoreHelper.formatCents(item.total))?this.font.stringWidth(StoreHelper.formatCents(item.total)):this.amountWidth;
            this.percentWidth = this.percentWidth < this.font.stringWidth(StoreHelper.formatCents(percent))?this.font.stringWidth(StoreHelper.formatCents(percent)):this.percentWidth;
        }

        // The space left over is split into two equal gaps, and the first gap sits between names
        // and amounts. Example: width 240 with columns of 100, 60 and 40 gives a gap of 20.
        this.columnGap = (this.width - this.nameWidth - this.amountWidth - this.percentWidth) / 2;
        this.netAssets = 0;
        this.assetTotal = 0;
        this.borrowedTotal = 0;
        this.lentTotal = 0;

        for(index = 0; index < this.accounts.entries.size(); ++index) {
            Account account = (Account)this.accounts.entries.elementAt(index);
            // Only accounts with a non-negative type add to assets. The (int) casts narrow each
            // running sum to 32 bits.
            if(account.type >= 0) {
                this.assetTotal = (int)(this.assetTotal + account.balance);
            }
        }

        // Loans come from the account screen's loan list.
        for(index = 0; index < this.accounts.loans.records.size(); ++index) {
            Loan loan = (Loan)this.accounts.loans.records.elementAt(index);
            // type 0 counts as money lent out; any other value counts as borrowed.
            if(loan.type == 0) {
                this.lentTotal = (int)(this.lentTotal + loan.balance);
            } else {
                this.borrowedTotal = (int)(this.borrowedTotal + loan.balance);
            }
        }

        // Net assets are assets plus money lent minus money borrowed. Example: 10000 + 2000 - 3000
        // = 9000.
        this.netAssets = this.assetTotal + this.lentTotal - this.borrowedTotal;
        this.labelWidth = this.font.stringWidth("\u5b9e\u9645\u8d44\u4ea7\uff1a");
        // valueWidth ends as the widest of the seven totals the summary block can show, even when
        // the asset rows are hidden.
        this.valueWidth = this.font.stringWidth(StoreHelper.formatCents(this.incomeTotal));
        this.valueWidth = this.valueWidth < this.font.stringWidth(StoreHelper.formatCents(this.expenseTotal))?this.font.stringWidth(StoreHelper.formatCents(this.expenseTotal)):this.valueWidth;
        this.valueWidth = this.valueWidth < this.font.stringWidth(StoreHelper.formatCents(this.incomeTotal - this.expenseTotal))?this.font.stringWidth(StoreHelper.formatCents(this.incomeTotal - this.expenseTotal)):this.valueWidth;
        this.valueWidth = this.valueWidth < this.font.stringWidth(StoreHelper.formatCents(this.assetTotal))?this.font.stringWidth(StoreHelper.formatCents(this.assetTotal)):this.valueWidth;
        this.valueWidth = this.valueWidth < this.font.stringWidth(StoreHelper.formatCents(this.lentTotal))?this.font.stringWidth(StoreHelper.formatCents(this.lentTotal)):this.valueWidth;
        this.valueWidth = this.valueWidth < this.font.stringWidth(StoreHelper.formatCents(this.borrowedTotal))?this.font.stringWidth(StoreHelper.formatCents(this.borrowedTotal)):this.valueWidth;
        this.valueWidth = this.valueWidth < this.font.stringWidth(StoreHelper.formatCents(this.netAssets))?this.font.stringWidth(StoreHelper.formatCents(this.netAssets)):this.valueWidth;
        // When empty rows are hidden in a date-limited report, only the counted rows add height;
        // otherwise every row does. 105 and twelve line heights are fixed parts of the sum.
        if(!this.showAssets && this.money.mainScreen.records.settings.getHideEmpty() != 0) {
            this.contentHeight = 105 + (this.lineHeight + 3) * 12 + (this.lineHeight + 3) * shownCount + this.lineHeight - 5;
        } else {
            this.contentHeight = 105 + (this.lineHeight + 3) * 12 + (this.lineHeight + 3) * this.expenseItems.size() + (this.lineHeight + 3) * this.incomeItems.size() + this.lineHeight - 5;
        }

        // the asset block is not drawn for date-limited reports
        if(!this.showAssets) {
            // The shift binds after the addition, so this subtracts 4 * (lineHeight + 3) + 18;
            // with lineHeight 16 that is 94.
            this.contentHeight -= (this.lineHeight + 3 << 2) + 18;
        }

        // Keeps contentHeight at least the screen height, so contentHeight - height is never
        // negative and the scroll clamps never allow a positive offset.
        this.contentHeight = this.contentHeight > this.height?this.contentHeight:this.height;
        StoreHelper.advanceGauge();
    }

    /**
     * Entries 0 to 3 map to tasks 0, 1001, 1002 and 1003 in commandAction.
     */
    final List buildMainMenu() {
        this.menuList = new List(StoreHelper.strings.get("S01"), List.IMPLICIT);
        this.menuList.append(StoreHelper.strings.get("SM01"), null);
        this.menuList.append(StoreHelper.strings.get("SM02"), null);
        this.menuList.append(StoreHelper.strings.get("SM03"), null);
        this.menuList.append(StoreHelper.strings.get("SM04"), null);
        // This canvas is the listener, so choosing an entry reaches commandAction.
        this.menuList.setCommandListener(this);
        this.menuList.addCommand(this.returnCommand);
        this.menuList.addCommand(StoreHelper.okCommand);
        return this.menuList;
    }

    /**
     * Builds the month form with the current year and month as defaults; run reads the fields it
     * stores in task 2 once OK is chosen.
     */
    private Form buildMonthForm() {
        this.rangeForm = new Form(StoreHelper.strings.get("SM23"));
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        this.yearField = new TextField(StoreHelper.strings.get("D40"), Integer.toString(year), 4, TextField.DECIMAL);
        this.rangeForm.append(this.yearField);
        // The twelve months are indices 0 to 11.
        this.monthChoice = new ChoiceGroup(StoreHelper.strings.get("D41"), Choice.POPUP);

        for(int month = 0; month < 12; ++month) {
            this.monthChoice.append(Integer.toString(month + 1) + StoreHelper.strings.get("D42"), null);
        }

        // Calendar.MONTH is 0-based like the choice indices, so it selects the current month
        // directly.
        this.monthChoice.setSelectedIndex(now.get(Calendar.MONTH), true);
        this.rangeForm.append(this.monthChoice);
        this.rangeForm.addCommand(StoreHelper.backCommand);
        this.rangeForm.addCommand(StoreHelper.okCommand);
        this.rangeForm.setCommandListener(this);
        return this.rangeForm;
    }
}
