/*
 * Checks the statistics canvas, the line and bar charts and the transfer totals reached from home
 * cell 2, reading private totals and arrays by field name through Emulator.get. Amounts are in
 * hundredths and chart months are indexed from 0, so December is index 11. Drill-downs from a
 * chart open the ledger or statistics for one month, and key -7 must return to the chart that
 * opened them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** R1 to R4: statistics, the line and bar charts and the transfer totals (home cell 2). */
public class StatsJobsTest {
    /** Expenses in December 2023, January and February 2024, an income in January 2024. */
    private static Emulator withRecords() throws Exception {
        Emulator app = Emulator.home();
        TransactionJobsTest.add(app, 0, 0, "20231215", 0, "20", "公交");
        TransactionJobsTest.add(app, 0, 0, "20240110", 0, "50", "地铁");
        TransactionJobsTest.add(app, 1, 2, "20240125", 0, "1000", "工资");
        TransactionJobsTest.add(app, 0, 1, "20240205", 1, "30", "午饭");
        return app;
    }

    private static long total(Emulator app, String name) throws Exception {
        // The named field's value is cast to Long, so it must be a long.
        return ((Long) Emulator.get(app.money.mainScreen.stats, name)).longValue();
    }

    /**
     * A negative month skips the 月份 choice, giving a whole-year range.
     */
    private static void range(Emulator app, int item, String year, int month) throws Exception {
        app.menu(item);
        app.type("年份", year);
        if (month >= 0) {
            app.choose("月份", month);
        }
        app.command("确定");
    }

    @Test
    public void overallStatisticsAndItsRanges() throws Exception {
        Emulator app = withRecords();
        app.key('2');
        app.select(0);
        StatsCanvas stats = app.money.mainScreen.stats;
        assertSame(stats, app.current());
        // All records: income 100000, expenses 2000 + 5000 + 3000 = 10000, and assets and net
        // assets both 90000.
        assertEquals(100000, total(app, "incomeTotal"));
        assertEquals(10000, total(app, "expenseTotal"));
        assertEquals(90000, ((Integer) Emulator.get(stats, "assetTotal")).intValue());
        assertEquals(90000, ((Integer) Emulator.get(stats, "netAssets")).intValue());

        // Year 2024 drops December's 2000, leaving 8000; January 2024 keeps 5000 and the income;
        // 20231201 to 20240131 sums 2000 + 5000 = 7000.
        range(app, 1, "2024", -1);
        assertSame(stats, app.current());
        assertEquals(8000, total(app, "expenseTotal"));
        range(app, 2, "2024", 0);
        assertEquals(5000, total(app, "expenseTotal"));
        assertEquals(100000, total(app, "incomeTotal"));
        app.menu(3);
        app.type("从", "20231201");
        app.type("到", "20240131");
        app.command("确定");
        assertEquals(7000, total(app, "expenseTotal"));

        app.menu(4);
        assertEquals(1, ((Integer) Emulator.get(stats, "columnMode")).intValue());
        app.key(-7);
        app.command("返回");
        assertSame(app.money.mainScreen, app.current());
    }

    @Test
    public void rowsOverTheirBudgetAreRed() throws Exception {
        Emulator app = withRecords();
        // Sets a monthly budget of 40 on row 0 of home cell 8's list.
        app.key('8');
        app.select(0);
        app.menu(1);
        app.type("月预算", "40");
        app.command("确定");
        app.key(-7);
        app.command("返回");
        app.key('2');
        app.select(0);
        // January's 50 draws red pixels, while February's 30 in the other category and the
        // whole-year view draw none.
        range(app, 2, "2024", 1);
        assertEquals(0, app.pixels(0xFF0000));
        range(app, 2, "2024", 0);
        assertTrue(app.pixels(0xFF0000) > 0);
        range(app, 1, "2024", -1);
        assertEquals(0, app.pixels(0xFF0000));
    }

    /** Steps the chart's popup to the previous year (item 2) until it shows that year. */
    private static void showYear(Emulator app, Object chart, int year) throws Exception {
        // Stops after nine steps, so the assert fails rather than looping if the year never
        // matches.
        for (int tries = 0; ((Integer) Emulator.get(chart, "year")).intValue() != year && tries < 9; tries++) {
            app.menu(1);
        }
        assertEquals(year, ((Integer) Emulator.get(chart, "year")).intValue());
    }

    @Test
    public void lineChartTotalsMonthsAndDrillsDown() throws Exception {
        Emulator app = withRecords();
        app.key('2');
        app.select(1);
        LineChartCanvas chart = app.money.mainScreen.stats.lineChart;
        assertSame(chart, app.current());
        // The range spans the earliest and latest record years.
        assertEquals(2023, chart.minYear);
        assertEquals(2024, chart.maxYear);
        showYear(app, chart, 2023);
        // Stepping back from the minimum 2023 keeps 2023, whose December holds 2000.
        app.menu(1);
        assertEquals(2023, ((Integer) Emulator.get(chart, "year")).intValue());
        assertEquals(2000, ((long[]) Emulator.get(chart, "expenses"))[11]);
        // Forward to 2024: February expense 3000, January income 100000 and January balance 100000
        // - 5000 = 95000.
        app.menu(2);
        assertEquals(2024, ((Integer) Emulator.get(chart, "year")).intValue());
        assertEquals(3000, ((long[]) Emulator.get(chart, "expenses"))[1]);
        assertEquals(100000, ((long[]) Emulator.get(chart, "incomes"))[0]);
        assertEquals(95000, ((long[]) Emulator.get(chart, "balances"))[0]);

        // With the cursor on January the drill-down lists only January's expense, 地铁.
        while (((Integer) Emulator.get(chart, "month")).intValue() != 0) {
            app.key(-3);
        }
        app.key(-1);
        app.key(-5);
        LedgerCanvas list = app.money.mainScreen.search.ledger;
        assertSame(list, app.current());
        assertEquals(1, list.records.size());
        assertEquals("地铁", ((Transaction) list.records.elementAt(0)).note);
        app.key(-7);
        assertSame(chart, app.current());

        // This drill-down opens statistics for January alone, netting the same 95000.
        app.key(-2);
        app.key(-5);
        assertSame(app.money.mainScreen.stats, app.current());
        assertEquals(95000, total(app, "incomeTotal") - total(app, "expenseTotal"));
        app.key(-7);
        assertSame(chart, app.current());
    }

    @Test
    public void barChartTotalsMonthsAndDrillsDown() throws Exception {
        Emulator app = withRecords();
        app.key('2');
        app.select(2);
        BarChartCanvas report = app.money.mainScreen.stats.barChart;
        assertSame(report, app.current());
        assertEquals(2023, report.minYear);
        showYear(app, report, 2024);
        assertEquals(3000, ((long[]) Emulator.get(report, "expense"))[1]);
        assertEquals(100000, ((long[]) Emulator.get(report, "income"))[0]);

        // At phase 0 the drill-down lists 工资 first; after two -4 keys it opens statistics netting
        // 95000.
        while (((Integer) Emulator.get(report, "phase")).intValue() != 0) {
            app.key(-3);
        }
        app.key(-5);
        LedgerCanvas list = app.money.mainScreen.search.ledger;
        assertSame(list, app.current());
        assertEquals("工资", ((Transaction) list.records.elementAt(0)).note);
        app.key(-7);
        assertSame(report, app.current());
        app.keys(-4, -4);
        app.key(-5);
        assertEquals(95000, total(app, "incomeTotal") - total(app, "expenseTotal"));
        app.key(-7);
        assertSame(report, app.current());
    }

    @Test
    public void aYearChangeAfterADrillDownTotalsAllRecords() throws Exception {
        Emulator app = withRecords();
        app.key('2');
        app.select(1);
        LineChartCanvas chart = app.money.mainScreen.stats.lineChart;
        showYear(app, chart, 2024);
        // A drill-down and return must not keep the month filter: after stepping to 2023, December
        // still totals 2000.
        app.keys(-5, -7);
        app.menu(1);
        assertEquals(2000, ((long[]) Emulator.get(chart, "expenses"))[11]);
        app.key(-7);
        app.select(2);
        BarChartCanvas report = app.money.mainScreen.stats.barChart;
        showYear(app, report, 2024);
        app.keys(-5, -7);
        app.menu(1);
        assertEquals(2000, ((long[]) Emulator.get(report, "expense"))[11]);
    }

    @Test
    public void transferTotalsPerAccount() throws Exception {
        Emulator app = Emulator.home();
        app.key('5');
        // Two transfers, 200 between positions 2 and 0 and 50 between positions 0 and 1; row order
        // is not fixed, so the rows are joined and searched as text.
        AccountJobsTest.transfer(app, 2, 0, "20240105", "200", "");
        AccountJobsTest.transfer(app, 0, 1, "20240310", "50", "");
        app.key(-7);
        app.key('2');
        app.select(3);
        assertTrue(app.current() instanceof TransferTotalsCanvas);
        StringBuffer shown = new StringBuffer();
        for (int row = 0; row < 3; row++) {
            shown.append(app.cell(row, 0)).append(' ').append(app.cell(row, 1)).append(' ').append(app.cell(row, 2)).append(';');
        }
        assertTrue(shown.toString(), shown.toString().indexOf("现金 200.00 50.00;") >= 0);
        assertTrue(shown.toString(), shown.toString().indexOf("工资卡 0.00 200.00;") >= 0);

        // Limited to March only the 50 counts: row 0 shows 50.00 in one of its columns and no
        // third row exists.
        app.menu(1);
        app.type("从", "20240301");
        app.type("到", "20240331");
        app.command("确定");
        assertEquals("50.00", app.cell(0, 1).equals("0.00") ? app.cell(0, 2) : app.cell(0, 1));
        assertEquals(null, app.cell(2, 0));
    }

    @Test
    public void aRangeThatIsNoNumberBringsItsFormBack() throws Exception {
        Emulator app = withRecords();
        app.key('2');
        app.select(0);
        StatsCanvas stats = app.money.mainScreen.stats;
        // An empty year brings back the SM22 form and an empty 从 the SM24 form; after 返回 the
        // totals are unchanged at 10000.
        range(app, 1, "", -1);
        assertEquals(StoreHelper.strings.get("SM22"), app.current().getTitle());
        app.command("返回");
        app.menu(3);
        app.type("从", "");
        app.command("确定");
        assertEquals(StoreHelper.strings.get("SM24"), app.current().getTitle());
        app.command("返回");
        assertSame(stats, app.current());
        assertEquals(10000, total(app, "expenseTotal"));

        app.key(-7);
        app.select(3);
        app.menu(1);
        app.type("到", "");
        app.command("确定");
        // Transfer totals answer an empty 到 with the M24 form.
        assertEquals(StoreHelper.strings.get("M24"), app.current().getTitle());
    }

    @Test
    public void aFilterFromTheSecondPageOfTransferTotalsShowsItsFirstPage() throws Exception {
        Emulator app = Emulator.home();
        app.key('5');
        // Eight new accounts each receive 1 from position 0, dated 20240102 for odd i and 20240101
        // for even i, which runs the totals past one page.
        for (int i = 1; i <= 8; i++) {
            AccountJobsTest.addAccount(app, "卡" + i, "0");
            AccountJobsTest.transfer(app, 0, 2 + i, "2024010" + (i % 2 + 1), "1", "");
        }
        AccountJobsTest.transfer(app, 1, 2, "20240101", "1", "");
        app.key(-7);
        app.key('2');
        app.select(3);
        // Filtering to 20240102 from the later page must show the first page, whose row 0 is 现金.
        app.key(-4);
        app.menu(1);
        app.type("从", "20240102");
        app.type("到", "20240102");
        app.command("确定");
        assertTrue(app.current() instanceof TransferTotalsCanvas);
        assertEquals("现金", app.cell(0, 0));
    }

    @Test
    public void cancelTappedOnTheChartsPopupKeepsTheChart() throws Exception {
        Emulator app = withRecords();
        app.key('2');
        app.select(1);
        LineChartCanvas chart = app.money.mainScreen.stats.lineChart;
        app.key(-6);
        // A tap three pixels in from the bottom-right corner after key -6 must close the popup and
        // keep the chart current.
        app.tap(chart.getWidth() - 3, chart.getHeight() - 3);
        assertSame(chart, app.current());
        assertEquals(false, ((ListMenu) Emulator.get(chart, "popupMenu")).popupOpen);
    }
}
