/*
 * Enters, searches, edits and deletes transactions through Money's own screens and checks account
 * balances and store 0001. Amounts are held in hundredths, so 12.50 becomes 1250. Search results
 * open a LedgerCanvas listed newest first, key -5 there opens the selected record's edit form, and
 * a date or amount that is no number keeps the current form without saving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** T1 to T3 and C1: transactions and categories through Money's own screens. */
public class TransactionJobsTest {

    /** Home cell 1: type (0 expense, 1 income), account position, category position, amount. */
    static void add(Emulator app, int type, int account, String date, int category, String amount, String memo) throws Exception {
        // Account positions: 0 is 现金, 1 is 信用卡 and 2 is 工资卡, as the balance asserts in this class
        // show.
        app.key('1');
        app.choose("类型", type);
        app.choose("账户", account);
        app.type("日期", date);
        app.choose("类别", category);
        app.type("金额", amount);
        app.type("备注", memo);
        app.command("确定");
    }

    @Test
    public void addStoresTheTransactionAndMovesTheBalance() throws Exception {
        Emulator app = Emulator.home();
        // 12.50 spent lowers 现金 by 1250; 3000 earned raises 工资卡 by 300000.
        add(app, 0, 0, "20240115", 1, "12.50", "午饭");
        add(app, 1, 2, "20240120", 0, "3000", "工资");
        assertEquals(2, Emulator.records("0001").size());
        assertEquals(-1250, app.account("现金").balance);
        assertEquals(300000, app.account("工资卡").balance);
        Transaction lunch = new Transaction((byte[]) Emulator.records("0001").elementAt(0));
        assertEquals(20240115, lunch.date);
        assertEquals("午饭", lunch.note);
        assertSame(app.money.mainScreen, app.current());

        // Confirming the untouched form opens the SERR form and stores nothing.
        app.key('1');
        app.command("确定");
        assertEquals(StoreHelper.strings.get("SERR"), ((Form) app.current()).getTitle());
        assertEquals(2, Emulator.records("0001").size());
    }

    /** The three records the search and list tests use, newest last. */
    private static Emulator withThreeRecords() throws Exception {
        Emulator app = Emulator.home();
        add(app, 0, 0, "20240115", 1, "12.50", "午饭");
        add(app, 1, 2, "20240120", 0, "3000", "工资");
        add(app, 0, 1, "20240210", 0, "5", "地铁");
        return app;
    }

    /** Home cell 3 with the search form's defaults: every record, newest first. */
    private static LedgerCanvas searchAll(Emulator app) throws Exception {
        app.key('3');
        app.command("确定");
        return (LedgerCanvas) app.current();
    }

    @Test
    public void searchListsTheMatchesInTheLedger() throws Exception {
        Emulator app = withThreeRecords();
        app.key('3');
        // Type position 1 with a January range keeps only the expense 午饭 and drops the income 工资.
        app.choose("类型", 1);
        app.tick("日期");
        app.type("从", "20240101");
        app.type("到", "20240131");
        app.command("确定");
        LedgerCanvas list = (LedgerCanvas) app.current();
        assertEquals(1, list.records.size());
        assertEquals("午饭", ((Transaction) list.records.elementAt(0)).note);
    }

    @Test
    public void listEditsDeletesAndOpensStatistics() throws Exception {
        Emulator app = withThreeRecords();
        LedgerCanvas list = searchAll(app);
        assertEquals("地铁", ((Transaction) list.records.elementAt(0)).note);

        // Editing 地铁 to 8 replaces its 500 effect on 信用卡 with 800.
        app.key(-5);
        app.type("金额", "8");
        app.command("确定");
        assertEquals(-800, app.account("信用卡").balance);
        assertEquals(800, new Transaction((byte[]) Emulator.records("0001").elementAt(2)).amount);

        app.menu(1);
        app.command("删除");
        assertEquals(0, app.account("信用卡").balance);
        assertEquals(2, list.records.size());

        app.key(-2);
        app.menu(1);
        // With 不回滚账户余额 ticked the deletion leaves 现金 at -1250.
        app.tick("不回滚账户余额");
        app.command("删除");
        assertEquals(-1250, app.account("现金").balance);
        assertEquals(1, Emulator.records("0001").size());

        app.menu(3);
        assertSame(app.money.mainScreen.stats, app.current());
        app.key(-7);
        assertSame(list, app.current());

        // Deleting the last record, 工资, takes its 300000 back out of 工资卡.
        app.menu(2);
        app.command("删除");
        assertEquals(0, Emulator.records("0001").size());
        assertEquals(0, app.account("工资卡").balance);
    }

    @Test
    public void listPagesThroughElevenRecords() throws Exception {
        Emulator app = Emulator.home();
        for (int day = 1; day <= 11; day++) {
            add(app, 0, 0, Integer.toString(20240100 + day), 0, "1", "第" + day + "笔");
        }
        searchAll(app);
        // The oldest of eleven records sits on the last page; after deleting it the view falls
        // back and opens 20240111, first on the page before.
        app.key(-4);
        app.key(-5);
        assertEquals("20240101", app.field("日期"));
        app.command("返回");
        app.menu(1);
        app.command("删除");
        app.key(-5);
        assertEquals("20240111", app.field("日期"));
    }

    private static int search(Emulator app, int type, int category, String keyword, String maxAmount) throws Exception {
        app.key('3');
        app.choose("类型", type);
        app.choose("类别", category);
        app.type("备注", keyword);
        // Null leaves the amount filter off; otherwise the second 到 field is the upper bound.
        if (maxAmount != null) {
            app.tick("金额");
            app.typeSecond("到", maxAmount);
        }
        app.command("确定");
        int found = ((LedgerCanvas) app.current()).records.size();
        app.key(-7);
        return found;
    }

    @Test
    public void searchFiltersByCategoryAmountAndKeyword() throws Exception {
        Emulator app = withThreeRecords();
        // Position 0 keeps all three; type 1 with category 1 keeps 午饭; a bound of 20 keeps 12.50
        // and 5; 工 matches 工资; type 2, category 1 and 午 match none.
        assertEquals(3, search(app, 0, 0, "", null));
        assertEquals(1, search(app, 1, 1, "", null));
        assertEquals(2, search(app, 0, 0, "", "20"));
        assertEquals(1, search(app, 0, 0, "工", null));
        assertEquals(0, search(app, 2, 1, "午", null));
    }

    @Test
    public void searchAndEditFindTheAccountTheChoiceShows() throws Exception {
        Emulator app = Emulator.home();
        app.key('5');
        for (int i = 1; i <= 11; i++) {
            app.menu(0);
            app.type("名称", "新" + i);
            app.command("确定");
        }
        app.key(-7);
        // Eleven added accounts put 新11 at position 13 in the transaction form.
        add(app, 0, 13, "20240301", 0, "7", "车费");
        assertEquals(-700, app.account("新11").balance);

        app.key('3');
        // The last search choice must map to 新11, and the edit form must preselect it.
        app.choose("账户", app.choice("账户").size() - 1);
        app.command("确定");
        LedgerCanvas list = (LedgerCanvas) app.current();
        assertEquals(1, list.records.size());

        app.key(-5);
        ChoiceGroup accounts = app.choice("账户");
        assertEquals("新11", accounts.getString(accounts.getSelectedIndex()));
        app.type("金额", "9");
        app.command("确定");
        assertEquals(-900, app.account("新11").balance);
    }

    @Test
    public void aDateOrAmountThatIsNoNumberChangesNothing() throws Exception {
        Emulator app = Emulator.home();
        app.key('1');
        // An empty date with a valid amount opens SERR and saves nothing; two 返回 leave it.
        app.type("日期", "");
        app.type("金额", "5");
        app.command("确定");
        assertEquals(StoreHelper.strings.get("SERR"), ((Form) app.current()).getTitle());
        assertEquals(0, Emulator.records("0001").size());
        app.command("返回");
        app.command("返回");

        add(app, 0, 0, "20240115", 1, "12.50", "午饭");
        LedgerCanvas list = searchAll(app);
        app.key(-5);
        Form edit = (Form) app.current();
        // An empty date in the edit form keeps it current and changes neither 现金 nor the listed
        // date.
        app.type("日期", "");
        app.type("金额", "20");
        app.command("确定");
        assertSame(edit, app.current());
        assertEquals(-1250, app.account("现金").balance);
        assertEquals(20240115, ((Transaction) list.records.elementAt(0)).date);
        app.command("返回");
        app.key(-7);

        app.key('3');
        Form search = (Form) app.current();
        // An empty 从 date stays on the search form, and so does an amount lower bound of .5.
        app.tick("日期");
        app.type("从", "");
        app.command("确定");
        assertSame(search, app.current());
        app.tick("金额");
        app.type("从", "20240101");
        app.typeSecond("从", ".5");
        app.command("确定");
        assertSame(search, app.current());
    }
}
