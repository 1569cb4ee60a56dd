/*
 * Drives the accounts screen (home key 5) through the Emulator harness as a user would. It then
 * checks balances on the Account objects that screen holds and counts records read straight from
 * the record stores. Each test begins from Emulator.home on emptied storage, so every account
 * starts at zero. The balance assertions show the stock choice order used here: index 0 is 现金, 1
 * is 信用卡 and 2 is 工资卡. The static helpers each open one menu entry, fill one form and confirm it,
 * and the backup tests reuse them to build data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A1 to A4: accounts, transfers, the transfer log and loans (home cell 5, AccountCanvas). */
public class AccountJobsTest {

    /** Accounts menu: 0 add, 1 edit, 2 delete, 3 up, 4 down, 5 transfer, 6 log, 7 loans. */
    static void addAccount(Emulator app, String name, String amount) throws Exception {
        app.menu(0);
        app.type("名称", name);
        app.type("金额", amount);
        // Amounts are typed in currency units but held in hundredths, so 100 becomes a balance of
        // 10000.
        app.command("确定");
    }

    /**
     * from and to are indices into the form's account choices. When the input is refused the form
     * stays current, which is why callers that pass bad input send 返回 afterwards.
     */
    static void transfer(Emulator app, int from, int to, String date, String amount, String note) throws Exception {
        app.menu(5);
        app.type("日期", date);
        app.choose("从", from);
        app.choose("到", to);
        app.type("金额", amount);
        app.type("备注", note);
        app.command("确定");
    }

    @Test
    public void accountsAreAddedEditedMovedAndDeletedWithTheirTransactions() throws Exception {
        Emulator app = Emulator.home();
        app.key('5');
        AccountCanvas accounts = app.money.mainScreen.accounts;
        addAccount(app, "储蓄卡", "100");
        // The new account is the fifth row (row 4) of the page, after the four rows that the
        // emptied storage starts with.
        assertEquals(10000, app.account("储蓄卡").balance);
        assertEquals("储蓄卡", app.cell(4, 0));

        // Four presses of -2 move the selection from row 0 down to the new account, so the edit
        // below renames that account and sets its amount to 80.
        app.keys(-2, -2, -2, -2);
        app.menu(1);
        app.type("名称", "零钱");
        app.type("金额", "80");
        app.command("确定");
        assertEquals(8000, app.account("零钱").balance);

        // Moving up (menu entry 3) puts the account at row 3, and moving down (entry 4) puts it
        // back at row 4.
        app.menu(3);
        assertEquals("零钱", app.cell(3, 0));
        app.menu(4);
        assertEquals("零钱", app.cell(4, 0));
        app.key(-7);

        // The 30.00 transaction lands on 零钱, whose balance drops from 8000 to 5000.
        TransactionJobsTest.add(app, 0, 3, "20240301", 0, "30", "车费");
        assertEquals(5000, app.account("零钱").balance);
        app.key('5');
        // Delete goes through the 删除 confirmation. Afterwards store 0001 is empty, so the
        // transaction went with its account.
        app.menu(2);
        app.command("删除");
        assertEquals(null, app.account("零钱"));
        assertEquals(0, Emulator.records("0001").size());
        assertEquals(4, Emulator.records("1001").size() - 1);
    }

    @Test
    public void transfersMoveBothBalancesAndTheLogEditsAndDeletes() throws Exception {
        Emulator app = Emulator.home();
        app.key('5');
        // 200.00 goes from 工资卡 to 现金, then 50.00 from 现金 to 信用卡. 现金 ends at 20000 - 5000 = 15000,
        // 信用卡 at 5000 and 工资卡 at -20000, and store 1012 gains one record per transfer.
        transfer(app, 2, 0, "20240105", "200", "取现");
        transfer(app, 0, 1, "20240110", "50", "还卡");
        assertEquals(15000, app.account("现金").balance);
        assertEquals(5000, app.account("信用卡").balance);
        assertEquals(-20000, app.account("工资卡").balance);
        assertEquals(2, Emulator.records("1012").size());

        app.menu(6);
        TransferLogCanvas log = app.money.mainScreen.accounts.transferLog;
        assertSame(log, app.current());
        // The log shows the later transfer in row 0, with the from account, the to account and the
        // amount as columns.
        assertEquals("现金", app.cell(0, 0));
        assertEquals("信用卡", app.cell(0, 1));
        assertEquals("50.00", app.cell(0, 2));

        // Key -5 edits the selected row. That is the second transfer, which is the second record
        // by id and so element 1 of records("1012").
        app.key(-5);
        app.type("日期", "20240111");
        app.type("备注", "还信用卡");
        app.command("确定");
        Transfer edited = new Transfer((byte[]) Emulator.records("1012").elementAt(1));
        assertEquals(20240111, edited.date);
        assertEquals("还信用卡", edited.note);

        // Log menu entry 1 deletes the selected row with no confirmation form. The remaining row
        // is the transfer from 工资卡.
        app.menu(1);
        assertEquals(1, Emulator.records("1012").size());
        assertEquals("工资卡", app.cell(0, 0));
        app.key(-7);
        assertSame(app.money.mainScreen.accounts, app.current());
    }

    /** Loans: 0 add, 1 edit, 2 open, 3 delete; inside a loan: 0 add, 1 edit, 2 delete. */
    static void addLoan(Emulator app, int type, String name) throws Exception {
        app.menu(0);
        app.choose("类型", type);
        app.type("名称", name);
        app.type("日期", "20240101");
        app.command("确定");
    }

    /**
     * cash picks the account the money moves through. Entry type 0 raises the loan balance and
     * type 1 lowers it, as the traces in the test below show.
     */
    static void addLoanEntry(Emulator app, int cash, int type, String date, String amount) throws Exception {
        app.menu(0);
        app.choose("现金账户", cash);
        app.choose("类型", type);
        app.type("日期", date);
        app.type("金额", amount);
        app.command("确定");
    }

    @Test
    public void loansAndTheirEntriesMoveTheCashAccountAndTheLoanBalance() throws Exception {
        Emulator app = Emulator.home();
        app.key('5');
        app.menu(7);
        LoanCanvas loans = app.money.mainScreen.accounts.loans;
        addLoan(app, 0, "小王");
        addLoan(app, 1, "老李");
        assertEquals(2, loans.records.size());

        // The first loan in records is 老李, which was added second, so key -5 on row 0 opens that
        // type-1 loan.
        app.key(-5);
        Loan borrowed = (Loan) loans.records.elementAt(0);
        assertEquals("老李", borrowed.title);
        // A 500 entry and a 200 entry against 现金 leave the loan at 50000 - 20000 = 30000, and 现金
        // moves with it to 30000. The later-dated entry is listed first.
        addLoanEntry(app, 0, 0, "20240105", "500");
        addLoanEntry(app, 0, 1, "20240120", "200");
        assertEquals(30000, borrowed.balance);
        assertEquals(30000, app.account("现金").balance);
        assertEquals("20240120", app.cell(0, 0));

        // Menu entries 1 and 2 act on row 0, the 200 entry of 20240120. Deleting it adds the 20000
        // back, so the balance returns to 50000 with one entry left.
        app.menu(1);
        app.type("备注", "还了一部分");
        app.command("确定");
        assertEquals("还了一部分", ((Loan) borrowed.entries.elementAt(0)).description);
        app.menu(2);
        assertEquals(50000, borrowed.balance);
        assertEquals(1, borrowed.entries.size());
        app.key(-7);

        // Down one row, key -5 opens 小王, the type-0 loan. Its entries go through 信用卡, which moves
        // against the loan: 1000 - 400 leaves the loan at 60000 and the card at -60000.
        app.key(-2);
        app.key(-5);
        Loan lent = (Loan) loans.records.elementAt(1);
        addLoanEntry(app, 1, 0, "20240110", "1000");
        addLoanEntry(app, 1, 1, "20240201", "400");
        assertEquals(60000, lent.balance);
        assertEquals(-60000, app.account("信用卡").balance);
        app.keys(-7, -7);
        assertSame(app.money.mainScreen.accounts, app.current());
        // Back on the accounts screen, 借出 and 借入 carry the balances of the two loans, 60000 for 小王
        // and 50000 for 老李.
        assertEquals(60000, app.account("借出").balance);
        assertEquals(50000, app.account("借入").balance);

        app.menu(7);
        app.menu(1);
        app.type("名称", "老李借款");
        app.command("确定");
        // Loans menu entry 3 deletes the selected loan after the 删除 confirmation, leaving one
        // loan.
        app.menu(3);
        app.command("删除");
        assertEquals(1, loans.records.size());
        assertEquals(3, Emulator.records("1011").size());
    }

    @Test
    public void backFromALoanShowsThePageItWasOpenedFrom() throws Exception {
        Emulator app = Emulator.home();
        app.key('5');
        app.menu(7);
        // Eleven loans need more than one page, so key -4 turns to a page whose first row is 借款11.
        for (int i = 1; i <= 11; i++) {
            addLoan(app, 0, "借款" + i);
        }
        app.key(-4);
        // Opening that loan and going back must return to the page it was opened from, not the
        // first page.
        app.key(-5);
        app.key(-7);
        assertEquals("借款11", app.cell(0, 0));

        // Deleting 借款11 empties that page, so the list shows the first page again, whose row 0 is
        // 借款1.
        app.menu(3);
        app.command("删除");
        assertEquals("借款1", app.cell(0, 0));
        app.key(-5);
        assertEquals(10, app.money.mainScreen.accounts.loans.records.size());
    }

    @Test
    public void theTransferLogLeavesAnEmptiedLastPage() throws Exception {
        Emulator app = Emulator.home();
        app.key('5');
        // Eleven transfers of 1.00 are made, one per day. The log lists them newest first, so the
        // second page holds only the 20240101 transfer.
        for (int day = 1; day <= 11; day++) {
            transfer(app, 2, 0, Integer.toString(20240100 + day), "1", "");
        }
        app.menu(6);
        // Deleting that transfer leaves the log on the first page. Its row 0 is the 20240111
        // transfer, as the date in its edit form shows.
        app.key(-4);
        app.menu(1);
        assertEquals("现金", app.cell(0, 1));
        app.key(-5);
        assertEquals("20240111", app.field("日期"));
    }

    @Test
    public void aDateOrAmountThatIsNoNumberChangesNothing() throws Exception {
        Emulator app = Emulator.home();
        app.key('5');
        // With an empty date the transfer is not stored, so the two balances still sum to zero.
        // The form stays up, which is why 返回 is sent next.
        transfer(app, 2, 0, "", "200", "取现");
        assertEquals(0, app.account("现金").balance + app.account("工资卡").balance);
        app.command("返回");
        transfer(app, 2, 0, "20240105", "200", "取现");

        app.menu(6);
        app.key(-5);
        // A date that is no number leaves the stored date at 20240105.
        app.type("日期", "明天");
        app.command("确定");
        assertEquals(20240105, new Transfer((byte[]) Emulator.records("1012").elementAt(0)).date);
        app.command("返回");
        app.key(-7);

        app.menu(7);
        app.menu(0);
        app.type("名称", "小王");
        // An empty date keeps the loan out of records.
        app.type("日期", "");
        app.command("确定");
        assertEquals(0, app.money.mainScreen.accounts.loans.records.size());
    }
}
