import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Yearly chart with three bars per month (income, expense, balance); confirming a bar opens that
 * month's matching records.
 */
public final class BarChartCanvas extends Canvas implements Runnable {

    private Money app;
    private int width;
    private int height;
    private int fontHeight;
    private Image buffer;
    private ListMenu popupMenu;
    private AppContext theme;
    private TabBar tabBar;
    private String unit;
    LedgerCanvas ledger;
    /**
     * Encodes the selection: phase / 3 is the month index 0..11 and phase % 3 the bar (0 income, 1
     * expense, 2 balance), so the range is 0..35.
     */
    private int phase;
    private long[] income;
    private long[] expense;
    private long[] balance;
    /**
     * Largest monthly income or expense of the shown year; stays 0 when the ledger has no records.
     */
    private long maxValue = 0;
    private int year;
    int maxYear;
    int minYear;

    public BarChartCanvas(Money app, LedgerCanvas ledger, AppContext theme) {
        // Make this Canvas occupy the entire screen.
        setFullScreenMode(true);

        unit = StoreHelper.strings.get("D56");

        // Remember the theme.
        this.theme = theme;

        // Remember the parent application.
        this.app = app;

        // Remember a reference to the ledger canvas.
        // We need that to adjust its filter.
        this.ledger = ledger;

        // Get the canvas dimension.
        width = getWidth();
        height = getHeight();

        // Get the font height.
        fontHeight = this.theme.font.getHeight();

        // Prepare the buffer image.
        buffer = Image.createImage(width, height);

        // Prepare the popup menu.
        popupMenu = new ListMenu(this.theme, 4);
        popupMenu.items[0] = StoreHelper.strings.get("M14");
        popupMenu.items[1] = "";
        popupMenu.items[2] = StoreHelper.strings.get("M15");
        popupMenu.items[3] = StoreHelper.strings.get("M16");
        popupMenu.layout();

        income = new long[12];
        expense = new long[12];
        balance = new long[12];

        // Starts on the balance bar of the current month; Calendar.MONTH is 0-based, so month
        // index 4 gives phase 14.
        phase = Calendar.getInstance().get(Calendar.MONTH) * 3 + 2;

        // Prepare the tab bar.
        tabBar = new TabBar(width, height, this.theme);
    }

    /**
     * Runs on its own thread while the wait form is shown, so loading records does not block the
     * event thread.
     */
    public final void run() {
        // Each case filters the ledger to the whole selected month. With phase 7 (month index 2)
        // the range is year*10000 + 300 up to year*10000 + 331, the same year*10000 + month*100 +
        // day layout that setYear groups by.
        switch((phase % 3)) {
            case 0:
                ledger.resetFilters();

                ledger.returnTarget = 2;
                // The income bar lists type 2 records.
                ledger.setType(2);

                // Adjust date range.
                ledger.setDateRange(true, (year * 10000) + ((phase / 3) + 1) * 100, (year * 10000) + ((phase / 3) + 1) * 100 + 31);

                // Reload records.
                ledger.loadRecords(true);

                // Go to ledger.
                app.display.setCurrent(ledger);
                break;

            case 1:
                ledger.resetFilters();

                ledger.returnTarget = 2;
                // The expense bar lists type 1 records.
                ledger.setType(1);

                // Adjust date range.
                ledger.setDateRange(true, (year * 10000) + ((phase / 3) + 1) * 100, (year * 10000) + ((phase / 3) + 1) * 100 + 31);

                // Reload records.
                ledger.loadRecords(true);

                // Go to ledger.
                app.display.setCurrent(ledger);
                break;

            // The balance bar shows the month's statistics instead of the ledger; back from them
            // returns here.
            case 2:
                ledger.resetFilters();

                // Adjust date range.
                ledger.setDateRange(true, (year * 10000) + ((phase / 3) + 1) * 100, (year * 10000) + ((phase / 3) + 1) * 100 + 31);

                // Reload records.
                ledger.loadRecords(false);

                // Month statistics without the asset block.
                app.mainScreen.stats.rangeMode = 2;
                app.mainScreen.stats.showAssets = false;

                app.mainScreen.stats.returnTarget = 3;
                app.mainScreen.stats.refreshTotals();

                // Go to the statistics.
                app.display.setCurrent(app.mainScreen.stats);
                break;
        }
    }

    /**
     * A press only highlights an item; the action fires on release over the same item. A miss on
     * the tab bar returns without a repaint. While the popup is open, a tap outside its
     * items closes it on its release.
     */
    protected final void pointerPressed(int x, int y) {
        if(!popupMenu.popupOpen) {
            int id;

            // Activate a corresponding menu item.
            id = tabBar.hitTest(x, y);
            if(id >= 0) {
                tabBar.selected = id;
            } else {
                return;
            }
        } else {
            int id;

            // Activate a corresponding menu item.
            id = popupMenu.itemAt(x, y);
            if(id >= 0) {
                popupMenu.selected = id;
            }
        }

        // Redraw.
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        if(!popupMenu.popupOpen) {
            // Check if the left soft key was tapped or clicked.
            if(x >= 0 && x <= 8 + theme.font.stringWidth(StoreHelper.strings.get("SM")) && y >= height - theme.font.getHeight() - 4 && y <= height) {
                handleKey(-6);

                // Redraw.
                repaint();
                return;
            }

            // Check if the right soft key was tapped or clicked.
            if(x >= width - theme.font.stringWidth(StoreHelper.strings.get("SR")) - 8 && x <= width && y >= height - theme.font.getHeight() - 4 && y <= height) {
                handleKey(-7);
                return;
            }

            int id;

            // Activate a corresponding menu item.
            id = tabBar.hitTest(x, y);
            // Acts only if the release lands on the item the press selected, so sliding off
            // cancels. Items 0..4 map to key codes -3, -1, -5, -2, -4; item 2 behaves like FIRE.
            if(id >= 0 && id == tabBar.selected) {
                switch(id) {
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
            }

            // Reset selection.
            tabBar.selected = -1;

            // Redraw.
            repaint();
            return;
        }
        
        int id;

        // Activate a corresponding menu item.
        id = popupMenu.itemAt(x, y);
        // Releasing on the pressed popup item sends FIRE to the popup, which confirms that item.
        if(id >= 0 && popupMenu.selected == id) {
            handleKey(-5);

            // Redraw.
            repaint();
        } else if(id < 0) {
            // A tap outside the popup closes it on its release, so that tap reaches nothing
            // beneath it.
            popupMenu.popupOpen = false;
            repaint();
        }
    }

    protected final void keyPressed(int keyCode) {
        // Handle the key.
        handleKey(keyCode);

        // Redraw.
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        // Handle the key.
        handleKey(keyCode);

        // Redraw.
        repaint();
    }

    /**
     * While the popup is open all keys go to it; otherwise they move the selection or switch
     * screens.
     */
    private void handleKey(int keyCode) {
        int  action;

        // Check if the popup menu is open.
        if(popupMenu.popupOpen) {
            // Check which action was initiated.
            action = popupMenu.handleKey(keyCode);
            if(action >= 0) {
                switch(action) {
                    case 0:
                        app.display.setCurrent(StoreHelper.waitForm);
                        new Thread(this).start();
                        break;

                    // Year changes are clamped to [minYear, maxYear], then the totals are
                    // recomputed from all records, since a drill-down leaves the ledger filtered
                    // to one month. The pre-decrement changes year before the comparison. Action 1
                    // is the blank item and does nothing.
                    case 2:
                        year = (--year < minYear) ? minYear : year;
                        ledger.resetFilters(); ledger.loadRecords(true);
                        setYear(year);
                        break;

                    case 3:
                        year = (++year > maxYear) ? maxYear : year;
                        ledger.resetFilters(); ledger.loadRecords(true);
                        setYear(year);
                        break;
                }

            }
        } else {
            // Check which key has been pressed.
            switch(keyCode) {
                case -7: // Soft key 2.
                    app.display.setCurrent(app.mainScreen.stats.buildMainMenu());
                    break;

                case -6: // Soft key 1.
                    // Open the popup menu.
                    popupMenu.selected = 0;
                    popupMenu.popupOpen = true;
                    break;

                case -5: // FIRE.
                    app.display.setCurrent(StoreHelper.waitForm);
                    new Thread(this).start();
                    break;

                case -1:
                case -3:
                    // Steps back through income, expense and balance of each month; 0 wraps to 35,
                    // the balance of the last month.
                    phase = (phase <= 0) ? 35 : phase - 1;
                    break;

                case -4:
                case -2:
                    // Steps forward; 35 wraps to 0.
                    phase = (phase < 35) ? phase + 1 : 0;
                    break;
            }
        }

        // Redraw.
        repaint();
    }

    /**
     * Local width and height below shadow the fields: they describe the chart area, while
     * this.width and this.height are the screen.
     */
    protected final void paint(Graphics graphics) {
        // Make this Canvas occupy the entire screen.
        setFullScreenMode(true);
        
        // Clear the screen.
        graphics.setFont(theme.font);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

        // Draw the title.
        graphics.setColor(0, 0, 0);
        // Drawn twice 1 px apart to make the title look bold.
        graphics.drawString(Integer.toString(year) + unit, (width / 2) - (theme.font.stringWidth(Integer.toString(year) + unit) / 2), 3, 0);
        graphics.drawString(Integer.toString(year) + unit, (width / 2) - (theme.font.stringWidth(Integer.toString(year) + unit) / 2) + 1, 3, 0);

        // Chart vars.
        int offset = 3 + (fontHeight + 3);
        // The chart starts below the title. Its height leaves room for the tick marks, the caption
        // line and the menu bar.
        int height = this.height - offset - fontHeight - 3 - 8 - fontHeight - 5;
        // Example: a 240 px screen gives 240 % 36 = 24 >= 13, so the chart is 216 + 13 = 229 px
        // wide. That makes 12 columns of 19 px, each holding three bars of (19 - 2) / 3 + 1 = 6
        // px. With a remainder below 13 the full width is used.
        int  width  = (this.width % 36 >= 13) ? ((this.width / 36) * 36) + 13 : this.width;
        int  totalItems;
        long maxValue;

        // Draw the y axis steps.
        totalItems = 1 + 9;
        // Ten grid lines spaced height / 10 apart.
        for(int i = totalItems; i > 0; i--) {
          graphics.setColor(220, 220, 220);
          graphics.drawLine((this.width - width) / 2, offset + height - i * (height / 10), this.width - (this.width - width) / 2, offset + height - i * (height / 10));
        }

        // Draw the x axis steps.
        totalItems = 1 + 12;
        for(int i = 0; i < totalItems; i++) {
          graphics.setColor(220, 220, 220);
          graphics.drawLine((this.width - width) / 2 + i * (width / 12), offset, (this.width - width) / 2 + i * (width / 12), height + offset);
          
          graphics.setColor(0, 0, 0);
          graphics.drawLine((this.width - width) / 2 + i * (width / 12), height + offset, (this.width - width) / 2 + i * (width / 12), height + offset + 3);
        }

        // Draw the bars.
        maxValue = (this.maxValue < height) ? height : this.maxValue;
        for(int i = 0; i < 12; i++) {
            graphics.setColor(0, 250, 0);
            graphics.fillRect((this.width - width) / 2 + i * (width / 12) + 1, offset + height - (height / 10) * 10 + ((height / 10) * 10 - (((height / 10) * 10 * (int)((income[i] * 1000) / maxValue)) / 1000)), ((width / 12) - 2) / 3 + 1, ((height / 10) * 10 * (int)((income[i] * 1000) / maxValue)) / 1000);

            graphics.setColor(255, 0, 0);
            graphics.fillRect((this.width - width) / 2 + i * (width / 12) + 1 + (((width / 12) - 2) / 3 + 1), offset + height - (height / 10) * 10 + ((height / 10) * 10 - (((height / 10) * 10 * (int)((expense[i] * 1000) / maxValue)) / 1000)), ((width / 12) - 2) / 3 + 1, ((height / 10) * 10 * (int)((expense[i] * 1000) / maxValue)) / 1000);

            // The balance bar is drawn with its absolute value: grey when zero or negative,
            // magenta when positive.
            if(balance[i] <= 0) {
                graphics.setColor(128, 128, 128);
            } else {
                graphics.setColor(255, 0, 255);
            }

            // Shifting by << 1 moves the third bar two bar widths to the right.
            graphics.fillRect((this.width - width) / 2 + i * (width / 12) + 1 + (((width / 12) - 2) / 3 + 1 << 1), offset + height - (height / 10) * 10 + ((height / 10) * 10 - (((height / 10) * 10 * (int)((Math.abs(balance[i]) * 1000) / maxValue)) / 1000)), ((width / 12) - 2) / 3 + 1, ((height / 10) * 10 * (int)((Math.abs(balance[i]) * 1000) / maxValue)) / 1000);
        }

        // Draw the current highlight.
        String highlight = "";
        graphics.setColor(0, 128, 255);
        // Redraws the selected bar in blue, 1 px taller, and builds the caption from the 1-based
        // month number, a label and formatCents of the amount.
        switch(phase % 3) {
            case 0:
                graphics.fillRect((this.width - width) / 2 + (phase / 3) * (width / 12) + 1, offset + height - (height / 10) * 10 + ((height / 10) * 10 - (((height / 10) * 10 * (int)((income[phase / 3] * 1000) / maxValue)) / 1000)) - 1, ((width / 12) - 2) / 3 + 1, ((height / 10) * 10 * (int)((income[phase / 3] * 1000) / maxValue)) / 1000 + 1);
                highlight = Integer.toString((phase / 3) + 1) + StoreHelper.strings.get("D57") + StoreHelper.formatCents(income[phase / 3]) + StoreHelper.strings.get("D60");
                break;

            case 1:
                graphics.fillRect((this.width - width) / 2 + (phase / 3) * (width / 12) + 1 + (((width / 12) - 2) / 3 + 1), offset + height - (height / 10) * 10 + ((height / 10) * 10 - (((height / 10) * 10 * (int)((expense[phase / 3] * 1000) / maxValue)) / 1000)) - 1, ((width / 12) - 2) / 3 + 1, ((height / 10) * 10 * (int)((expense[phase / 3] * 1000) / maxValue)) / 1000 + 1);
                highlight = Integer.toString((phase / 3) + 1) + StoreHelper.strings.get("D58") + StoreHelper.formatCents(expense[phase / 3]) + StoreHelper.strings.get("D60");
                break;

            case 2:
                graphics.fillRect((this.width - width) / 2 + (phase / 3) * (width / 12) + 1 + (((width / 12) - 2) / 3 + 1 << 1), offset + height - (height / 10) * 10 + ((height / 10) * 10 - (((height / 10) * 10 * (int)((Math.abs(balance[phase / 3]) * 1000) / maxValue)) / 1000)) - 1, ((width / 12) - 2) / 3 + 1, ((height / 10) * 10 * (int)((Math.abs(balance[phase / 3]) * 1000) / maxValue)) / 1000 + 1);
                highlight = Integer.toString((phase / 3) + 1) + StoreHelper.strings.get("D59") + StoreHelper.formatCents(balance[phase / 3]) + StoreHelper.strings.get("D60");
                break;
        }
        graphics.setColor(0, 0, 0);
        // The caption sits between the axis ticks and the menu bar.
        graphics.drawString(highlight, this.width / 2 - (theme.font.stringWidth(highlight) / 2), this.height - fontHeight - 2 - fontHeight - 5, 0);

        // Draw the axes.
        graphics.drawLine((this.width - width) / 2, height + offset, this.width - (this.width - width) / 2, height + offset);

        // Draw a line above the menu bar.
        graphics.drawLine(0, this.height - fontHeight - 5, this.width, this.height - fontHeight - 5);

        // Draw the menu bar background.
        graphics.setColor(212, 20, 41);
        graphics.fillRect(0, this.height - fontHeight - 4, this.width, this.height);
        graphics.setColor(255, 255, 255);

        // While the popup is open the right soft key shows "SC" and the tab bar is hidden.
        if(popupMenu.popupOpen) {
            // Draw the soft key 1.
            graphics.drawString(StoreHelper.strings.get("SM"), 4, this.height - fontHeight - 2, 0);

            // Draw the soft key 2.
            graphics.drawString(StoreHelper.strings.get("SC"), this.width - 2 - theme.font.stringWidth(StoreHelper.strings.get("SC")), this.height - fontHeight - 2, 0);
            
        } else {
            // Draw the soft key 1.
            graphics.drawString(StoreHelper.strings.get("SM"), 4, this.height - fontHeight - 2, 0);

            // Draw the soft key 2.
            graphics.drawString(StoreHelper.strings.get("SR"), this.width - 2 - theme.font.stringWidth(StoreHelper.strings.get("SR")), this.height - fontHeight - 2, 0);

            // Draw the tab bar.
            tabBar.draw(graphics);
        }

        if(popupMenu.popupOpen) {
            // Display the popup menu.
            popupMenu.showAt(1, this.height - popupMenu.backBuffer.getHeight() - fontHeight - 5);
            popupMenu.paint(graphics);
        }
    }
    
    /**
     * Recomputes the totals only from the records already in the ledger; it neither reloads nor
     * repaints.
     */
    public final void setYear(int year) {
        this.year = year;

        this.maxValue = 0;
        for(int i = 0; i < 12; i++) {
            income[i] = 0;
            expense[i] = 0;
            balance[i] = 0;
        }

        // With no records all totals stay 0 and maxValue stays 0.
        if(ledger.records.size() > 0) {
            for(int i = 0; i < ledger.records.size(); i++) {
                Transaction record = (Transaction)ledger.records.elementAt(i);
                
                for(int j = 1; j < 12 + 1; j++) {
                    // Example: a date of year*10000 + 315 gives 315 - 15 = 300 after removing
                    // the year, so it counts for month 3 (index 2). Numbers from other years fall
                    // outside 100..1200 and match no month.
                    if((record.date - (this.year * 10000) - record.date % 100) == j * 100) {
                        // Type 0 counts as expense; any other type counts as income.
                        if(record.type == 0) {
                            expense[j - 1] += record.amount;
                        } else {
                            income[j - 1] += record.amount;
                        }
                    }
                }
            }

            // maxValue considers only income and expense; for non-negative amounts |balance| never
            // exceeds the larger of the two.
            for(int i = 0; i < 12; i++) {
                balance[i] = income[i] - expense[i];
                this.maxValue = (maxValue > income[i]) ? maxValue : income[i];
                this.maxValue = (maxValue > expense[i]) ? maxValue : expense[i];
            }
        }
    }
}
