/*
 * Builds data across the app, then runs backup, restore and CSV export through FileBrowserCanvas
 * and checks the files written and the record stores. The browser's menu entries for these jobs
 * only show message T19. So each test sets currentPath itself and hands the job's Command field to
 * the browser with Emulator.send, as the form's soft key would. Restore ends the MIDlet, so the
 * test launches it again and enters the default PIN. It then compares the record count of every
 * store in STORES with the counts taken before the backup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * C6 to C8: backup, restore and CSV export from the file browser. They stay behind the
 * registration check; the tests begin behind it by sending the forms' own commands to
 * FileBrowserCanvas with the folder chosen.
 */
public class BackupJobsTest {
    private static final File FOLDER = new File(Emulator.root(), "备份");

    /** Settings entry 4, root c/, folder 备份/: the browser with that folder open. */
    private static FileBrowserCanvas openFolder(Emulator app) throws Exception {
        // The folder is made before the browser opens, so it is listed under c/. Key -5 enters c/
        // (depth 1), then -2 and -5 move past the .. row into 备份/ (depth 2).
        FOLDER.mkdirs();
        app.key('8');
        app.select(4);
        app.key(-5);
        app.keys(-2, -5);
        FileBrowserCanvas browser = (FileBrowserCanvas) app.current();
        assertEquals(2, browser.depth);
        return browser;
    }


    /**
     * Enters items on the accounts, loans, portfolio, categories and notes screens and ends on the
     * home screen. The restore test later checks values set here, such as 储蓄卡 at 100.00, the
     * 300.00 loan entry, 招商银行 and 医疗.
     */
    private static Emulator withData() throws Exception {
        Emulator app = Emulator.home();
        TransactionJobsTest.add(app, 0, 0, "20240115", 1, "12.50", "午饭");
        app.key('5');
        AccountJobsTest.addAccount(app, "储蓄卡", "100");
        AccountJobsTest.transfer(app, 2, 0, "20240105", "200", "取现");
        app.menu(7);
        AccountJobsTest.addLoan(app, 0, "小王");
        app.key(-5);
        AccountJobsTest.addLoanEntry(app, 1, 0, "20240110", "300");
        // The three backs leave the loan, the loan list and the accounts screen.
        app.keys(-7, -7, -7);
        app.key('6');
        app.key(-5);
        app.menu(0);
        app.type("金额", "1000");
        app.command("确定");
        app.keys(-7, -7);
        app.key('4');
        app.menu(0);
        app.type("名称", "股票账户");
        app.type("金额", "5000");
        app.command("确定");
        app.key(-5);
        app.menu(0);
        app.type("名称", "招商银行");
        app.type("单价", "10");
        app.type("数量", "100");
        app.command("确定");
        app.keys(-7, -7);
        app.key('8');
        app.select(0);
        app.menu(0);
        app.type("名称", "医疗");
        app.command("确定");
        app.keys(-7);
        app.command("返回");
        app.key('7');
        app.select(0);
        app.menu(0);
        app.type("名称", "邮箱");
        app.command("确定");
        app.key(-7);
        app.select(1);
        app.menu(0);
        app.type("日期", "20241001");
        app.type("名称", "国庆");
        app.command("确定");
        app.key(-7);
        app.command("返回");
        return app;
    }

    /**
     * These stores must keep their record counts through a backup and restore; sizes reads them in
     * this order.
     */
    private static String[] STORES = {"0001", "1001", "1011", "1012", "1003", "1000", "2001", "2002", "2011", "2012"};

    private static int[] sizes() throws Exception {
        int[] sizes = new int[STORES.length];
        for (int i = 0; i < STORES.length; i++) {
            sizes[i] = Emulator.records(STORES[i]).size();
        }
        return sizes;
    }

    @Test
    public void backupThenRestoreBringsEveryStoreBack() throws Exception {
        Emulator app = withData();
        int[] before = sizes();
        long cash = app.account("现金").balance;
        FileBrowserCanvas browser = openFolder(app);
        // Browser menu entry 1 only shows T19, so the backup is sent straight to the browser
        // below.
        app.menu(1);
        assertEquals(StoreHelper.strings.get("T19"), app.message());
        app.command("返回");

        browser.currentPath = "file:///c/备份/";
        // The result form holds one StringItem per job, and all ten must read 成功.
        app.send(browser, "backupCommand");
        Form result = (Form) app.current();
        assertEquals(10, result.size());
        for (int i = 0; i < result.size(); i++) {
            assertEquals(result.get(i).getLabel(), "成功", ((StringItem) result.get(i)).getText());
        }
        // money.ver begins with the int 400, and the ten files money.000 to money.009 sit beside
        // it.
        assertEquals(400, new DataInputStream(new FileInputStream(new File(FOLDER, "money.ver"))).readInt());
        for (int part = 0; part <= 9; part++) {
            assertTrue("money.00" + part, new File(FOLDER, "money.00" + part).exists());
        }

        app.command("返回");
        app.key(-7);
        app.command("返回");
        // This transaction is added after the backup, so it must be gone once the restore has run,
        // since every store size must match the earlier counts.
        TransactionJobsTest.add(app, 1, 0, "20240201", 0, "99", "之后");
        browser = openFolder(app);
        browser.currentPath = "file:///c/备份/";
        app.send(browser, "restoreCommand");
        // Restore ends the MIDlet, so the checks below run on a fresh launch that reads the
        // restored stores.
        assertTrue(app.ended());

        Emulator next = Emulator.launch();
        next.type("密码", "123456");
        next.command("确定");
        assertSame(next.money.mainScreen, next.current());
        int[] after = sizes();
        for (int i = 0; i < STORES.length; i++) {
            assertEquals(STORES[i], before[i], after[i]);
        }
        // Values come back as well as counts: 现金 as before the backup, 储蓄卡 at 10000 and the loan
        // at 30000.
        assertEquals(cash, next.account("现金").balance);
        assertEquals(10000, next.account("储蓄卡").balance);
        assertEquals(30000, ((Loan) next.money.mainScreen.accounts.loans.records.elementAt(0)).balance);
        next.key('4');
        next.key(-5);
        assertEquals("招商银行", next.cell(0, 0));
        next.key(-7);
        next.key(-7);
        next.key('8');
        next.select(0);
        assertEquals("医疗", next.cell(6, 0));
    }

    @Test
    public void exportWritesTheTransactionsInTheChosenEncoding() throws Exception {
        Emulator app = Emulator.home();
        TransactionJobsTest.add(app, 0, 0, "20240115", 1, "12.50", "午饭\"便当\"");
        TransactionJobsTest.add(app, 1, 2, "20240120", 0, "3000", "工资");
        FileBrowserCanvas browser = openFolder(app);
        // Menu entries 3 and 2 both show T19 as well, so the encoding form is built by reflection
        // and made current directly.
        app.menu(3);
        assertEquals(StoreHelper.strings.get("T19"), app.message());
        app.menu(2);
        assertEquals(StoreHelper.strings.get("T19"), app.message());
        app.command("返回");

        browser.currentPath = "file:///c/备份/";
        Method build = FileBrowserCanvas.class.getDeclaredMethod("buildEncodingForm");
        build.setAccessible(true);
        app.money.display.setCurrent((Form) build.invoke(browser));
        app.settle();
        // Encoding choice 1 writes GBK, as the file is read back with that charset.
        app.choose("编码", 1);
        app.send(browser, "exportCommand");
        assertEquals("成功", app.message());
        String csv = new String(Files.readAllBytes(new File(FOLDER, "money.csv").toPath()), "GBK");
        // Each transaction is one CRLF-ended line after the header. Dates have no zero padding,
        // amounts have two decimals, and the note is quoted with its inner quotes doubled.
        assertEquals(StoreHelper.strings.get("SCSV") + "\r\n"
            + "2024-1-15,支出,饮食,早餐,12.50,现金,\"午饭\"\"便当\"\"\"\r\n"
            + "2024-1-20,收入,工薪,工资,3000.00,工资卡,\"工资\"\r\n", csv);
    }
}
