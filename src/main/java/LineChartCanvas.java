/*
 * Draws one year of monthly incomes, expenses and balances as three line series on an off-screen
 * image, and lets the user step through months, series and years. loadYear sums ledger.records
 * into three 12-slot arrays and finds the min and max used for scaling. render draws from those
 * arrays into buffer, and paint copies buffer to the screen. Keys and taps go through handleKey,
 * which moves month or series or acts on the popup menu. A drill-down starts run on a new thread,
 * which filters ledger to the selected month and switches the display. Until loadYear runs, year
 * is 0 and every total is 0.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the drill-down in run executes off the event thread while
 * StoreHelper.waitForm is shown.
 */
public final class LineChartCanvas extends Canvas implements Runnable {

    private Money money;
    private int canvasWidth;
    private int canvasHeight;
    private int lineHeight;
    private Image buffer;
    private ListMenu popupMenu;
    private AppContext theme;
    private TabBar tabBar;
    /**
     * Appended to the year in the title; it is read from the string table key D55.
     */
    private String unitSuffix;
    LedgerCanvas ledger;
    private int month;
    /**
     * Selected series: 0 incomes, 1 expenses, 2 balances. It starts on balances and decides both
     * the ringed point and the drill-down target in run.
     */
    private int series = 2;
    /**
     * Indexed by month 0..11 and filled by loadYear; balances[i] is incomes[i] minus expenses[i].
     */
    private long[] incomes;
    private long[] expenses;
    private long[] balances;
    /**
     * Largest income or expense of the year; render raises it to at least the size of minValue.
     */
    private long maxValue = 0L;
    /**
     * Lowest balance of the year. It starts at 0, so it is never above 0; its magnitude shifts
     * every plotted value up so that negative balances stay on the plot.
     */
    private long minValue = 0L;
    private int year;
    /**
     * Clamp limits for the year steps in handleKey; this class never assigns them.
     */
    int maxYear;
    int minYear;
    
    public LineChartCanvas(Money money, LedgerCanvas ledger, AppContext theme) {
        setFullScreenMode(true);
        unitSuffix = StoreHelper.strings.get("D55");
        this.theme = theme;
        this.money = money;
        this.ledger = ledger;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        lineHeight = theme.font.getHeight();
        // The buffer is sized once from the full-screen size read above, so setFullScreenMode must
        // come before getWidth and getHeight.
        buffer = Image.createImage(canvasWidth, canvasHeight);
        // Item 0 drills down, items 2 and 3 step the year back and forward, and item 1 is blank;
        // handleKey ignores choosing it.
        popupMenu = new ListMenu(theme, 4);
        popupMenu.items[0] = StoreHelper.strings.get("M14");
        popupMenu.items[1] = "";
        popupMenu.items[2] = StoreHelper.strings.get("M15");
        popupMenu.items[3] = StoreHelper.strings.get("M16");
        popupMenu.layout();
        incomes = new long[12];
        expenses = new long[12];
        balances = new long[12];
        // Calendar.MONTH is 0-based, which matches the array index that month holds.
        month = Calendar.getInstance().get(Calendar.MONTH);
        tabBar = new TabBar(canvasWidth, canvasHeight, theme);
    }

    /**
     * Runs on its own thread behind the wait form. series picks which list opens for the selected
     * month, and each branch switches the display itself.
     */
    public final void run() {
        // For year 2023 and month 4, base is 20230000 and the range is 20230500..20230531,
        // matching yyyymmdd dates.
        int base = year * 10000;
        switch(series) {
            default:
                break;

            case 2:
                ledger.resetFilters();
                // selected month: yyyymm00 .. yyyymm31
                ledger.setDateRange(true, base + (this.month + 1) * 100, base + (this.month + 1) * 100 + 31);
                ledger.loadRecords(false);
                // Balances drill into the stats screen instead of the ledger list, and ledger is
                // loaded through loadRecords(false) rather than true.
                money.mainScreen.stats.rangeMode = 2;
                money.mainScreen.stats.showAssets = false;
                money.mainScreen.stats.returnTarget = 2;
                money.mainScreen.stats.refreshTotals();
                money.display.setCurrent(money.mainScreen.stats);
                return;

            // Expenses series; case 0 below is the incomes series and uses type 2.
            case 1:
                ledger.resetFilters();
                ledger.returnTarget = 1;
                ledger.setType(1);
                // selected month: yyyymm00 .. yyyymm31
                ledger.setDateRange(true, base + (this.month + 1) * 100, base + (this.month + 1) * 100 + 31);
                ledger.loadRecords(true);
                money.display.setCurrent(ledger);
                return;
            
            case 0:
                ledger.resetFilters();
                ledger.returnTarget = 1;
                ledger.setType(2);
                // selected month: yyyymm00 .. yyyymm31
                ledger.setDateRange(true, base + (this.month + 1) * 100, base + (this.month + 1) * 100 + 31);
                ledger.loadRecords(true);
                money.display.setCurrent(ledger);
                return;
        }
    }

    /**
     * With the popup closed, a press only highlights a menu cell; the action fires on release.
     * With it open, a press outside the list leaves it to the release, which closes it.
     */
    protected final void pointerPressed(int x, int y) {
        if(!popupMenu.popupOpen) {
            int index;
            // A miss returns without repaint, so nothing changes on screen.
            if((index = tabBar.hitTest(x, y)) < 0) {
                return;
            }

            // The pressed cell is remembered so that pointerReleased acts only when the release
            // lands on the same cell.
            tabBar.selected = index;
        } else {
            int index;
            if((index = popupMenu.itemAt(x, y)) >= 0) {
                popupMenu.selected = index;
            }
        }
        repaint();
    }
    
    protected final void pointerReleased(int x, int y) {
        if(!popupMenu.popupOpen) {
            // Left soft-key zone, from x 0 to the SM label width plus 8, over the bottom bar; it
            // acts like key -6 and opens the popup.
            if(x >= 0 && x <= theme.font.stringWidth(StoreHelper.strings.get("SM")) + 8 && y >= canvasHeight - theme.font.getHeight() - 4 && y <= canvasHeight) {
                handleKey(-6);
                repaint();
                return;
            } else
            if(x >= canvasWidth - theme.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && x <= canvasWidth && y >= canvasHeight - theme.font.getHeight() - 4 && y <= canvasHeight) {
                handleKey(-7);
                return;
            }
            int index;
            // A tab acts only if it is released on the cell that was pressed. Cells 0..4 map to
            // keys -3, -1, -5, -2 and -4: month back, series back, drill-down, series forward and
            // month forward.
            if((index = tabBar.hitTest(x, y)) >= 0 && index == tabBar.selected)
                switch(index) {
                case 0:
                    handleKey(-3);
                    break;

                case 2:
                    handleKey(-5);
                    break;

                case 1:
                    handleKey(-1);
                    break;

                case 3:
                    handleKey(-2);
                    break;
                case 4:
                    handleKey(-4);
                    break;
            }
            // The highlight is cleared on every release, hit or miss.
            tabBar.selected = -1;
            repaint();
            return;
        }
       int index;
        // A release on the item highlighted by the press is forwarded as key -5 to
        // popupMenu.handleKey through handleKey. A release on a different item does nothing.
        if((index = popupMenu.itemAt(x, y)) >= 0 && popupMenu.selected == index) {
            handleKey(-5);
            repaint();
        } else if(index < 0) {
            // A tap outside the list closes it on its release, so that tap reaches nothing
            // beneath it, such as the soft key labelled cancel.
            popupMenu.popupOpen = false;
            repaint();
        }
    }

    protected final void keyPressed(int key) {
        handleKey(key);
        repaint();
    }
    
    /**
     * A held key keeps stepping month or series, with one handleKey call per repeat.
     */
    protected final void keyRepeated(int key) {
        handleKey(key);
        repaint();
    }

    /**
     * With the popup open, the key goes to popupMenu, and the index it returns (negative for none)
     * picks the action. Otherwise the key itself moves month or series, opens the popup, exits or
     * drills down. It renders into buffer at the end, and callers then repaint.
     */
    private void handleKey(int key) {
        if(popupMenu.popupOpen) {
            int choice;
            if((choice = popupMenu.handleKey(key)) >= 0) {
                switch(choice) {
                case 0:
                    // The wait form is shown before the thread starts; run then replaces it with
                    // the drill-down screen.
                    money.display.setCurrent(StoreHelper.waitForm);
                    (new Thread(this)).start();
                    break;

                case 2:
                    // Steps back one year, held at minYear. At the bound, the same year is summed
                    // again.
                    year--;
                    year = year < minYear ? minYear : year;
                    // A drill-down leaves ledger filtered to one month, so all records are
                    // loaded again before the year is totalled.
                    ledger.resetFilters(); ledger.loadRecords(true);
                    loadYear(year);
                    break;

                case 3:
                    year++;
                    year = year > maxYear ? maxYear : year;
                    ledger.resetFilters(); ledger.loadRecords(true);
                    loadYear(year);
                    break;

                case 1:
                default:
                    break;
                }
            }
        } else {
            switch(key) {
                case -7: 
                    // Leaves the chart for the menu built by the stats screen.
                    money.display.setCurrent(money.mainScreen.stats.buildMainMenu());
                    break;

                case -6: 
                    // Opening the popup always starts the highlight on the first item.
                    popupMenu.selected = 0;
                    popupMenu.popupOpen = true;
                    break;

                case -5: 
                    money.display.setCurrent(StoreHelper.waitForm);
                    (new Thread(this)).start();
                    break;
                
                case -4: 
                    // Month wraps 11 -> 0 and 0 -> 11; series likewise cycles through 0..2.
                    month = month < 11 ? month + 1 : 0;
                    break;
        
                case -3: 
                    month = month <= 0 ? 11 : month - 1;
                    break;

                    
                case -2: 
                    series = series < 2 ? series + 1 : 0;
                    break;

                case -1: 
                    series = series <= 0 ? 2 : series - 1;
                    break;

                default:
                    break;
            }
        }
        render();
    }
    protected final void paint(Graphics g) {
        // The frame is rebuilt into the off-screen buffer on each paint.
        setFullScreenMode(true);
        render();
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Later drawing covers earlier drawing, so the bottom bar is filled after the plot and the
     * popup is painted last, over everything else.
     */
    private void render() {
        Graphics g = buffer.getGraphics();
        g.setFont(theme.font);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        g.setColor(0, 0, 0);

        g.drawString(Integer.toString(year) + unitSuffix,
                     canvasWidth / 2 - theme.font.stringWidth(Integer.toString(year) + unitSuffix) / 2,
                     3, 0);
        // Drawn a second time, one pixel to the right, to thicken the title.
        g.drawString(Integer.toString(year) + unitSuffix, (canvasWidth / 2 - theme.font.stringWidth(Integer.toString(year) + unitSuffix) / 2) + 1, 3, 0);
        int top = 3 + (lineHeight + 3);
        int topBarOffset = top;
        // Room is kept under the plot for the tick marks, the caption line and the soft-key bar.
        // For example, height 320 and lineHeight 16 give top 22 and plotHeight 320-22-16-3-8-16-5
        // = 250, so lineStep is 25.
        int plotHeight = ((canvasHeight - top) - lineHeight) - 3 - 8 - lineHeight - 5;
        int plotWidth = canvasWidth - 5 - 5;
        int lineStep = plotHeight / 10;
        
        // Draws ten grid lines, from the top of the plot (idx 10) down to one step above its base;
        // the base line itself is drawn later in black.
        for(int idx = 10; idx > 0; idx--) {
            g.setColor(220, 220, 220);
            g.drawLine(5, top + plotHeight - idx * lineStep, canvasWidth - 5, top + plotHeight - idx * lineStep);
        }

        // Twelve month columns sit at x = 8 + idx*stepX. A width of 240 gives plotWidth 230 and
        // stepX 20, so the columns fall at 8..228.
        int stepX = plotWidth / 11;
        for(int idx = 0; idx < 12; idx++) {
            g.setColor(220, 220, 220);
            g.drawLine(8 + idx * stepX, top, 8 + idx * stepX, plotHeight + top);
            g.setColor(0, 0, 0);
            g.drawLine(8 + idx * stepX, plotHeight + top, 8 + idx * stepX, plotHeight + top + 3);
        }

        // Every value is shifted up by |minValue| so that the lowest balance sits on the base
        // line, and maxValue/30 leaves headroom at the top. For example, maxValue 3000 and
        // minValue -1500 give scale 4600; value 3000 maps to 4500*1000/4600 = 978 per mille, which
        // is 250*978/1000 = 244 pixels above the base.
        maxValue = maxValue > Math.abs(minValue) ? maxValue : Math.abs(minValue);
        long scaleRaw = maxValue + maxValue / 30L + Math.abs(minValue);
        // The scale is floored at plotHeight so that an all-zero year never divides by zero and
        // small totals are not stretched.
        long scale = scaleRaw < plotHeight ? plotHeight : scaleRaw;

        // Each point's y is the base minus plotHeight times the value's per-mille share of scale.
        // A month gets markers only if it has income or expense. The segment to the next month is
        // drawn whenever that next month has data, and it starts from this month's value even when
        // that value is 0.
        for(int idx = 0; idx < 11; idx++){
            if(incomes[idx] != 0L || expenses[idx] != 0L) {
                g.setColor(0, 250, 0);
                g.drawArc(8 + idx * stepX - 2, topBarOffset + plotHeight - plotHeight * (int)((incomes[idx] + Math.abs(minValue)) * 1000L / scale) / 1000 - 2, 4, 4, 0, 360);
                g.setColor(255, 0, 0);
                g.drawArc(8 + idx * stepX - 2,topBarOffset + plotHeight - plotHeight * (int)((expenses[idx] + Math.abs(minValue)) * 1000L / scale) / 1000 - 2, 4, 4, 0, 360);
                g.setColor(255, 0, 255);
                g.drawArc(8 + idx * stepX - 2, topBarOffset + plotHeight - plotHeight * (int)((balances[idx] + Math.abs(minValue)) * 1000L / scale) / 1000 - 2, 4, 4, 0, 360);
            }
            if(incomes[idx + 1] != 0L || expenses[idx + 1] != 0L) {
                g.setColor(0, 250, 0);
                g.drawLine(8 + idx * stepX, topBarOffset + plotHeight - plotHeight * (int)((incomes[idx] + Math.abs(minValue)) * 1000L / scale) / 1000, 8 + (idx + 1) * stepX, topBarOffset + plotHeight - plotHeight * (int)((incomes[idx + 1] + Math.abs(minValue)) * 1000L / scale) / 1000);
                g.setColor(255, 0, 0);
                g.drawLine(8 + idx * stepX, topBarOffset + plotHeight - plotHeight * (int)((expenses[idx] + Math.abs(minValue)) * 1000L / scale) / 1000, 8 + (idx + 1) * stepX, topBarOffset + plotHeight - plotHeight * (int)((expenses[idx + 1] + Math.abs(minValue)) * 1000L / scale) / 1000);
                 g.setColor(255, 0, 255);
                 g.drawLine(8 + idx * stepX, topBarOffset + plotHeight - plotHeight * (int)((balances[idx] + Math.abs(minValue)) * 1000L / scale) / 1000, 8 + (idx + 1) * stepX, topBarOffset + plotHeight - plotHeight * (int)((balances[idx + 1] + Math.abs(minValue)) * 1000L / scale) / 1000);
            }
        }

        // Index 11 is marked here because the loop stops at 10 to keep idx + 1 in range.
        if(incomes[11] != 0L || expenses[11] != 0L) {
            g.setColor(0, 250, 0);
            g.drawArc(8 + stepX * 11 - 2, topBarOffset + plotHeight - plotHeight * (int)((incomes[11] + Math.abs(minValue)) * 1000L / scale) / 1000 - 2, 4, 4, 0, 360);
            g.setColor(255, 0, 0);
            g.drawArc(8 + stepX * 11 - 2, topBarOffset + plotHeight - plotHeight * (int)((expenses[11] + Math.abs(minValue)) * 1000L / scale) / 1000 - 2, 4, 4, 0, 360);
             g.setColor(255, 0, 255);
             g.drawArc(8 + stepX * 11 - 2, topBarOffset + plotHeight - plotHeight * (int)((balances[11] + Math.abs(minValue)) * 1000L / scale) / 1000 - 2, 4, 4, 0, 360);
        }
        String label = "";

        // The ring is drawn as two circles, 8 and 6 pixels wide, whether or not the selected month
        // has data.
        g.setColor(0, 128, 255);
        // Rings the selected month on the series selected (0 incomes, 1 expenses, 2
        // balances) and builds the caption with the 1-based month.
        switch(series) {
            case 0:
            g.drawArc(8 + month * stepX - 4, topBarOffset + plotHeight - plotHeight * (int)((incomes[month] + Math.abs(minValue)) * 1000L / scale) / 1000 - 4, 8, 8, 0, 360);
            g.drawArc(8 + month * stepX - 3, topBarOffset + plotHeight - plotHeight * (int)((incomes[month] + Math.abs(minValue)) * 1000L / scale) / 1000 - 3, 6, 6, 0, 360);
                label = Integer.toString(month + 1) + StoreHelper.strings.get("D57") + StoreHelper.formatCents(incomes[month]) + StoreHelper.strings.get("D60");
                break;

            case 1:
                g.drawArc(8 + month * stepX - 4, topBarOffset + plotHeight - plotHeight * (int)((expenses[month] + Math.abs(minValue)) * 1000L / scale) / 1000 - 4, 8, 8, 0, 360);
                g.drawArc(8 + month * stepX - 3, topBarOffset + plotHeight - plotHeight * (int)((expenses[month] + Math.abs(minValue)) * 1000L / scale) / 1000 - 3, 6, 6, 0, 360);
                label = Integer.toString(month + 1) + StoreHelper.strings.get("D58") + StoreHelper.formatCents(expenses[month]) + StoreHelper.strings.get("D60");
                break;
            
            case 2:
                g.drawArc(8 + month * stepX - 4, topBarOffset + plotHeight - plotHeight * (int)((balances[month] + Math.abs(minValue)) * 1000L / scale) / 1000 - 4, 8, 8, 0, 360);
                g.drawArc(8 + month * stepX - 3, topBarOffset + plotHeight - plotHeight * (int)((balances[month] + Math.abs(minValue)) * 1000L / scale) / 1000 - 3, 6, 6, 0, 360);
                label = Integer.toString(month + 1) + StoreHelper.strings.get("D59") + StoreHelper.formatCents(balances[month]) + StoreHelper.strings.get("D60");
                break;
        }
        g.setColor(0, 0, 0);
        // The caption is centred between the tick marks and the soft-key bar.
        g.drawString(label, canvasWidth / 2 - theme.font.stringWidth(label) / 2, (canvasHeight - lineHeight - 2 - lineHeight) - 5, 0);
        g.drawLine(5, plotHeight + top, canvasWidth - 5, plotHeight + top);
        g.drawLine(0, canvasHeight - lineHeight - 5, canvasWidth, canvasHeight - lineHeight - 5);
        g.setColor(212, 20, 41);
        // This fills the red soft-key band across the bottom lineHeight + 4 pixels, the same band
        // that pointerReleased tests taps against.
        g.fillRect(0, canvasHeight - lineHeight - 4, canvasWidth, canvasHeight);
        g.setColor(255, 255, 255);
        // With the popup open, the right label is SC and the tab bar is not drawn; meanwhile
        // pointerPressed sends taps to the menu.
        if(popupMenu.popupOpen){
            g.drawString(StoreHelper.strings.get("SM"), 4, (canvasHeight - lineHeight) - 2, 0);
            g.drawString(StoreHelper.strings.get("SC"), (canvasWidth - 2) - theme.font.stringWidth(StoreHelper.strings.get("SC")), (canvasHeight - lineHeight) - 2, 0);
        } else {
            g.drawString(StoreHelper.strings.get("SM"), 4, (canvasHeight - lineHeight) - 2, 0);
            g.drawString(StoreHelper.strings.get("SR"), (canvasWidth - 2) - theme.font.stringWidth(StoreHelper.strings.get("SR")), (canvasHeight - lineHeight) - 2, 0);
            tabBar.draw(g);
        }
        if(popupMenu.popupOpen) {
            // Places the popup at x 1, just above the bar, using the height of its backBuffer.
            popupMenu.showAt(1, canvasHeight - popupMenu.backBuffer.getHeight() - lineHeight - 5);
            popupMenu.paint(g);
        }
    }

    /**
     * Clears all totals, then sums ledger.records into the target year. With no records,
     * every month stays 0.
     */
    public final void loadYear(int targetYear) {
        year = targetYear;
        maxValue = 0L;
        minValue = 0L;

        for(int idx = 0; idx < 12; idx++) {
            incomes[idx] = 0L;
            expenses[idx] = 0L;
            balances[idx] = 0L;
        }

        if(ledger.records.size() > 0) {
            for(int idx = 0; idx < ledger.records.size(); idx++) {
                // 迭代一张表
                Transaction tx = (Transaction)ledger.records.elementAt(idx);
                // 月
                for(int i = 1; i < 13; i++) {
                    // For date 20230517 in year 2023, key is 517-17 = 500, so month 5 at index
                    // 4. Records from other years give keys outside 100..1200 and are skipped.
                    int key = tx.date - year * 10000 - tx.date % 100;
                    if(key == i * 100) {
                        // 如果几类是支出
                        if(tx.type == 0) {
                            //支出就加这
                            expenses[i - 1] += tx.amount;
                        } else {
                            incomes[i - 1] += tx.amount;
                        }
                    }
                }
            }

            // This second pass runs after all sums are in. minValue only goes below 0 for a
            // negative balance, and maxValue takes the largest income or expense, so both stay 0
            // for an empty year.
            for(int idx = 0; idx < 12; idx++) {
                balances[idx] = incomes[idx] - expenses[idx];
                minValue = minValue > balances[idx] ? balances[idx] : minValue;
                maxValue = maxValue > incomes[idx] ? maxValue : incomes[idx];
                maxValue = maxValue > expenses[idx] ? maxValue : expenses[idx];
            }
        }
    }
}
