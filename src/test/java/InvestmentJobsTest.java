/*
 * Drives the deposit, stock and fund screens through an Emulator and checks balances, lot fields,
 * record counts in named stores and which screen is current. Amounts typed in whole units come
 * back in hundredths, so 1000 becomes 100000, while lot prices and quantities carry four decimals,
 * so 11 becomes 110000. Each test starts from Emulator.home() and opens a home cell by key. The
 * private helpers fill a form by its field labels and confirm it, so the matching screen must be
 * current and the wanted row selected before each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;


import org.junit.Test;

/** D1, D2 (home cell 6, DepositCanvas) and P1, P2 (home cell 4, PortfolioScreen). */
public class InvestmentJobsTest {
    
    /** Inside a deposit account: 0 deposit, 1 edit, 2 redeem, 3 delete. */
    private static void deposit(Emulator app, int cash, String amount, String date, String memo) throws Exception {
        // Picks the source account by its position in the 从 choice; the asserts below show
        // position 0 is 现金 and position 2 is 工资卡.
        app.menu(0);
        app.choose("从", cash);
        app.type("金额", amount);
        app.type("日期", date);
        app.type("备注", memo);
        app.command("确定");
    }

    /**
     * Interest is typed in whole units and booked apart from the principal, so redeeming 1000 with
     * 35 interest credits 1035 to the chosen account.
     */
    private static void redeem(Emulator app, int cash, String interest, String date) throws Exception {
        app.menu(2);
        app.choose("转入账户", cash);
        app.type("利息", interest);
        app.type("日期", date);
        app.command("确定");
    }

    @Test
    public void depositsAreAddedRedeemedAndDeleted() throws Exception {
        Emulator app = Emulator.home();
        app.key('6');
        DepositCanvas deposits = app.money.mainScreen.depositList;
        app.menu(0);
        app.type("名称", "国债");
        app.choose("类别", 1);
        app.command("确定");
        // Category position 1 in the new-account form is stored as type 4.
        assertEquals(4, app.account("国债").type);
        app.key(-2);
        app.menu(1);
        app.type("名称", "三年国债");
        app.command("确定");
        assertEquals("三年国债", app.cell(1, 0));

        app.key(-1);
        app.key(-5);
        // Each deposit lowers its source by the amount in hundredths and raises 定期存款 by the sum:
        // 100000 + 50000 = 150000.
        deposit(app, 2, "1000", "20240101", "一年期");
        deposit(app, 0, "500", "20240301", "活转定");
        assertEquals(-100000, app.account("工资卡").balance);
        assertEquals(-50000, app.account("现金").balance);
        assertEquals(150000, app.account("定期存款").balance);
        assertEquals(2, Emulator.records("1003").size());
        // Row 0 holds the 20240301 deposit, so the later date is listed first.
        assertEquals("20240301", app.cell(0, 0));

        app.menu(1);
        app.type("日期", "20240302");
        app.type("备注", "半年期");
        app.command("确定");
        // The edited memo shows in column 2 of row 0.
        assertEquals("半年期", app.cell(0, 2));
        // A deposit not yet redeemed cannot be deleted: message T11 appears and both records stay,
        // as the count of 1 after the later delete shows.
        app.menu(3);
        assertEquals(StoreHelper.strings.get("T11"), app.message());
        app.command("返回");

        app.key(-2);
        // The 1000 deposit goes into 现金: -50000 + 100000 principal + 3500 interest = 53500, and
        // 定期存款 falls from 150000 to 50000.
        redeem(app, 0, "35", "20241231");
        assertEquals(53500, app.account("现金").balance);
        assertEquals(50000, app.account("定期存款").balance);
        // The interest is a separate transaction: type 1, subgroup 9, amount 3500, dated on the
        // redeem day.
        Transaction interest = new Transaction((byte[]) Emulator.records("0001").elementAt(0));
        assertEquals(1, interest.type);
        assertEquals(9, interest.subgroupId);
        assertEquals(3500, interest.amount);
        assertEquals(20241231, interest.date);
        // A redeemed deposit cannot be redeemed again (message T10), and menu 3 then deletes it
        // with no confirm step.
        app.menu(2);
        assertEquals(StoreHelper.strings.get("T10"), app.message());
        app.command("返回");
        app.menu(3);
        assertEquals(1, Emulator.records("1003").size());

        // Deleting the account with 删除 also removes its remaining deposit and the interest
        // transaction, so both stores end empty and the deposit canvas stays current.
        app.key(-7);
        app.menu(3);
        app.command("删除");
        assertSame(deposits, app.current());
        assertEquals(null, app.account("定期存款"));
        assertEquals(0, Emulator.records("1003").size() + Emulator.records("0001").size());
    }

    @Test
    public void aRedeemedDepositDeletedFromTheLastPageLeavesThePageBefore() throws Exception {
        Emulator app = Emulator.home();
        app.key('6');
        app.key(-5);
        // Eleven deposits of 10 dated 20240101 to 20240111 run the list past one page.
        for (int day = 1; day <= 11; day++) {
            deposit(app, 0, "10", Integer.toString(20240100 + day), "");
        }
        app.key(-4);
        // Redeeming with 0 interest makes the last page's deposit deletable; after the delete the
        // view must fall back, so the row opened next is 20240111, first on the page before.
        redeem(app, 0, "0", "20240201");
        app.menu(3);
        app.key(-5);
        assertEquals("20240111", app.field("日期"));
        app.command("返回");

        app.key(-7);
        // Ten more accounts push the account list past one page; deleting from the last page must
        // land on the page before, whose first row is 定期存款.
        for (int i = 1; i <= 10; i++) {
            app.menu(0);
            app.type("名称", "国债" + i);
            app.command("确定");
        }
        app.key(-4);
        app.menu(3);
        app.command("删除");
        assertEquals("定期存款", app.cell(0, 0));
    }

    /** Stock and fund accounts: 0 add, 1 edit, 2 open, 3 delete, 4 cash in, 5 cash out. */
    private static void addFund(Emulator app, String name, int type, String cash) throws Exception {
        // The typed 金额 becomes the account's starting cash in hundredths; type position 0 is
        // stored as type 5.
        app.menu(0);
        app.type("名称", name);
        app.choose("类别", type);
        app.type("金额", cash);
        app.command("确定");
    }

    /** Inside an account: 0 buy a lot, 1 add to a lot, 2 sell, 3 edit. */
    private static void buy(Emulator app, int menu, String name, String date, String price, String quantity, String fee) throws Exception {
        // Menu 0 opens a new lot and needs a name; menu 1 adds to the selected lot, so name may
        // then be null.
        app.menu(menu);
        if (menu == 0) {
            app.type("名称", name);
        }
        app.type("日期", date);
        app.type("单价", price);
        app.type("数量", quantity);
        app.type("手续费", fee);
        app.command("确定");
    }

    private static void sell(Emulator app, String date, String price, String quantity, String fee) throws Exception {
        // Sells from the selected lot at a whole-unit price; the gain or loss against the lot's
        // average price is booked as a transaction, as the profit asserts show.
        app.menu(2);
        app.type("日期", date);
        app.type("卖出价", price);
        app.type("数量", quantity);
        app.type("手续费", fee);
        app.command("确定");
    }

    @Test
    public void stockAccountsMoveCashAndLotsAreBoughtAddedToSoldAndEdited() throws Exception {
        Emulator app = Emulator.home();
        app.key('4');
        PortfolioScreen portfolio = app.money.mainScreen.portfolio;
        addFund(app, "华夏基金", 1, "100");
        addFund(app, "股票账户", 0, "5000");
        Account stocks = app.account("股票账户");
        assertEquals(5, stocks.type);
        assertEquals(500000, stocks.cash);

        // The renamed row is then deleted, which removes the fund account and leaves 股票账户 in use.
        app.menu(1);
        app.type("名称", "华夏成长");
        app.command("确定");
        assertEquals("华夏成长", app.cell(0, 0));
        app.menu(3);
        app.command("删除");
        assertEquals(null, app.account("华夏成长"));

        // Cash out of 1000 moves 100000 to 现金 and leaves 400000; cash in of 400 brings it to
        // 440000 and 现金 to 60000, and each move is a record in store 1012.
        app.menu(5);
        app.choose("到", 0);
        app.type("金额", "1000");
        app.command("确定");
        assertEquals(100000, app.account("现金").balance);
        assertEquals(400000, stocks.cash);
        app.menu(4);
        app.choose("从", 0);
        app.type("金额", "400");
        app.command("确定");
        assertEquals(60000, app.account("现金").balance);
        assertEquals(440000, stocks.cash);
        assertEquals(2, Emulator.records("1012").size());

        app.key(-5);
        // 10 x 100 with fee 5: holding 100000 and cash 440000 - 100000 - 500 = 339500.
        buy(app, 0, "招商银行", "20240110", "10", "100", "5");
        assertEquals(100000, stocks.holding);
        assertEquals(339500, stocks.cash);
        assertEquals("20240110", app.cell(0, 1));
        // Adding 100 at 12 averages the lot to 11.00 (110000) over 200 units (2000000); cash drops
        // by 120000 + 500 to 219000.
        buy(app, 1, null, "20240120", "12", "100", "5");
        Lot lot = (Lot) stocks.entries.elementAt(0);
        assertEquals(110000, lot.price);
        assertEquals(2000000, lot.quantity);
        assertEquals(220000, stocks.holding);
        assertEquals(219000, stocks.cash);

        // Selling 50 at 13: cash 219000 + 65000 - 500 = 283500, holding 150 x 11 x 100 = 165000,
        // and profit (13 - 11) x 50 x 100 - 500 = 9500 under subgroup 6.
        sell(app, "20240201", "13", "50", "5");
        assertEquals(1500000, lot.quantity);
        assertEquals(165000, stocks.holding);
        assertEquals(283500, stocks.cash);
        Transaction profit = new Transaction((byte[]) Emulator.records("0001").elementAt(0));
        assertEquals(9500, profit.amount);
        assertEquals(6, profit.subgroupId);

        // Menu 3 edits the lot's name and date, and the new date is what store 1000 holds.
        app.menu(3);
        app.type("名称", "招行");
        app.type("日期", "20240111");
        app.command("确定");
        assertEquals("招行", app.cell(0, 0));
        assertEquals(20240111, new Lot((byte[]) Emulator.records("1000").elementAt(0)).date);

        // Selling the last 150 at 9 books a loss of (9 - 11) x 150 x 100 = -30000 and brings the
        // balance to 283500 + 135000 = 418500; the emptied lot leaves the account and store 1000.
        sell(app, "20240301", "9", "150", "0");
        assertEquals(0, stocks.entries.size());
        assertEquals(0, Emulator.records("1000").size());
        assertEquals(418500, stocks.balance);
        assertEquals(-30000, new Transaction((byte[]) Emulator.records("0001").elementAt(1)).amount);
        app.key(-7);
        assertSame(portfolio, app.current());
    }

    @Test
    public void aPurchaseMustBeCoveredWithItsFee() throws Exception {
        Emulator app = Emulator.home();
        app.key('4');
        addFund(app, "华夏基金", 1, "100");
        Account fund = app.account("华夏基金");
        app.key(-5);
        // 100 plus fee 5 needs 10500 of the 10000 cash, so no lot is made.
        buy(app, 0, "华夏成长", "20240110", "100", "1", "5");
        assertEquals(0, fund.entries.size());
        buy(app, 0, "华夏成长", "20240110", "50", "1", "0");
        // After a 50 lot leaves 5000, adding 50 with fee 5 needs 5500 and is refused.
        buy(app, 1, null, "20240120", "50", "1", "5");
        assertEquals(5000, fund.cash);
        // Without the fee the add spends cash to exactly 0 and the lot reaches 2 units, 20000.
        buy(app, 1, null, "20240120", "50", "1", "0");
        assertEquals(0, fund.cash);
        assertEquals(20000, ((Lot) fund.entries.elementAt(0)).quantity);
    }

    @Test
    public void aLotSoldToZeroOnTheLastPageLeavesThePageBefore() throws Exception {
        Emulator app = Emulator.home();
        app.key('4');
        addFund(app, "股票账户", 0, "5000");
        app.key(-5);
        for (int day = 1; day <= 11; day++) {
            // Eleven one-unit lots named 股1 to 股11; selling out the lot on the last page must
            // return to the page before, whose first row the edit form shows as 股11.
            buy(app, 0, "股" + day, Integer.toString(20240100 + day), "1", "1", "0");
        }
        app.key(-4);
        sell(app, "20240301", "1", "1", "0");
        app.menu(3);
        assertEquals("股11", app.field("名称"));
    }

    @Test
    public void aNumberThatIsNoNumberOrNoCashAccountMovesNothing() throws Exception {
        Emulator app = Emulator.home();
        app.key('6');
        app.key(-5);
        // An empty date stores no deposit and keeps the form open, hence the 返回.
        deposit(app, 0, "100", "", "");
        assertEquals(0, app.account("现金").balance);
        assertEquals(0, Emulator.records("1003").size());
        app.command("返回");
        app.keys(-7, -7);

        app.key('4');
        addFund(app, "股票账户", 0, "100");
        Account fund = app.account("股票账户");
        app.key(-5);
        // An empty date, then an empty price: each purchase is refused with its form left open, so
        // cash stays 10000 and no lot exists.
        buy(app, 0, "招商银行", "", "10", "1", "0");
        app.command("返回");
        buy(app, 0, "招商银行", "20240110", "", "1", "0");
        app.command("返回");
        assertEquals(10000, fund.cash);
        assertEquals(0, fund.entries.size());
        app.keys(-7, -7);

        app.key('5');
        // Three deletions from home cell 5's list; afterwards neither cash in nor a new deposit
        // moves anything.
        for (int i = 0; i < 3; i++) {
            app.menu(2);
            app.command("删除");
        }
        app.key(-7);
        app.key('4');
        // Cash in confirmed without picking 从 returns to the portfolio and leaves cash at 10000.
        app.menu(4);
        app.type("金额", "10");
        app.command("确定");
        assertSame(app.money.mainScreen.portfolio, app.current());
        assertEquals(10000, fund.cash);
        app.key(-7);
        app.key('6');
        app.key(-5);
        app.menu(0);
        app.type("金额", "10");
        app.command("确定");
        assertEquals(0, Emulator.records("1003").size());
    }
}
