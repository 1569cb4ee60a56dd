/*
 * Covers the home grid, the about form, the two note lists, the PIN, preferences, registration and
 * the file browser, each from a fresh Emulator.home. Tests that need a second launch start the
 * MIDlet again without clearing storage, so they see what was written to the record stores. Lists
 * are checked through the cells of the current page, so selection moves and page turns with keys
 * -2 and -4 decide which row an action hits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** S2, S3, L1, L2 and C2 to C5: the home grid, about, the two lists and the settings entries. */
public class HomeAndSettingsJobsTest {
    private static String title(Emulator app) {
        return app.current().getTitle();
    }


    @Test
    public void homeGridMovesOpensAndAsksBeforeExit() throws Exception {
        Emulator app = Emulator.home();
        HomeCanvas home = app.money.mainScreen;
        // From home, -4 then -5 opens the deposit list, and -1, -3, -3, -5 reach the 记一笔 form. The
        // digit key 4 goes straight to the portfolio.
        app.keys(-4, -5);
        assertSame(app.money.mainScreen.depositList, app.current());
        app.key(-7);
        app.keys(-1, -3, -3, -5);
        assertEquals("记一笔", title(app));
        app.command("返回");
        app.key('4');
        assertSame(app.money.mainScreen.portfolio, app.current());
        app.key(-7);

        // A tap near the bottom-left corner also opens the portfolio, and one near the
        // bottom-right corner shows message T02.
        app.tap(2, home.getHeight() - 2);
        assertSame(app.money.mainScreen.portfolio, app.current());
        app.key(-7);
        app.tap(home.getWidth() - 2, home.getHeight() - 2);
        assertEquals(StoreHelper.strings.get("T02"), app.message());
        app.command("返回");
        assertSame(home, app.current());
        // Key -7 on home asks first; only the 退出 command then ends the MIDlet.
        app.key(-7);
        app.command("退出");
        assertTrue(app.ended());
    }

    @Test
    public void aboutFormAndBack() throws Exception {
        Emulator app = Emulator.home();
        app.key('9');
        assertEquals("关于", title(app));
        app.command("返回");
        assertSame(app.money.mainScreen, app.current());
    }

    @Test
    public void theTwoListsAddEditAndDelete() throws Exception {
        Emulator app = Emulator.home();
        app.key('7');
        app.select(0);
        PasswordBookCanvas first = app.money.mainScreen.notesMenu.passwordBook;
        assertSame(first, app.current());
        app.menu(0);
        app.type("名称", "邮箱");
        app.type("用户名", "me");
        app.type("备注", "常用");
        app.command("确定");
        app.menu(0);
        app.type("名称", "网银");
        app.command("确定");
        assertEquals(2, Emulator.records("2011").size());
        // Key -5 edits the selected row 0, and its note shows in column 1.
        app.key(-5);
        app.type("备注", "工行");
        app.command("确定");
        assertEquals("工行", app.cell(0, 1));
        // Menu entry 2 deletes the selected row with no confirmation form.
        app.menu(2);
        assertEquals(1, Emulator.records("2011").size());
        app.key(-7);

        app.select(1);
        AnniversaryCanvas second = app.money.mainScreen.notesMenu.anniversaries;
        assertSame(second, app.current());
        String[][] days = {{"20240501", "劳动节"}, {"20241001", "国庆"}, {"20240214", "情人节"}};
        for (int i = 0; i < days.length; i++) {
            app.menu(0);
            app.type("日期", days[i][0]);
            app.type("名称", days[i][1]);
            app.command("确定");
        }
        // Anniversaries are listed newest date first: 国庆 is in row 0 and 情人节 in row 2. Key -2 then
        // selects 劳动节 in row 1, which is renamed 五一.
        assertEquals("国庆", app.cell(0, 0));
        assertEquals("情人节", app.cell(2, 0));
        app.key(-2);
        app.menu(1);
        app.type("名称", "五一");
        app.command("确定");
        assertEquals("五一", app.cell(1, 0));
        app.menu(2);
        assertEquals(2, Emulator.records("2012").size());

        app.menu(0);
        // An empty date is refused, so store 2012 stays at two records.
        app.type("日期", "");
        app.type("名称", "端午");
        app.command("确定");
        assertEquals(2, Emulator.records("2012").size());
    }

    @Test
    public void listsLeaveAnEmptiedLastPage() throws Exception {
        Emulator app = Emulator.home();
        app.key('7');
        app.select(1);
        // Dates added from 11 down to 1 are listed newest first, so the second page holds only 日1.
        // Deleting it returns to the first page, whose row 0 is 日11.
        for (int i = 11; i >= 1; i--) {
            app.menu(0);
            app.type("日期", Integer.toString(20240100 + i));
            app.type("名称", "日" + i);
            app.command("确定");
        }
        app.key(-4);
        app.menu(2);
        app.key(-5);
        assertEquals("日11", app.field("名称"));
        app.command("返回");
        app.key(-7);

        app.select(0);
        // The first list keeps the order of adding, so its second page holds only 项11. After that
        // entry is deleted, row 0 of the first page is 项1.
        for (int i = 1; i <= 11; i++) {
            app.menu(0);
            app.type("名称", "项" + i);
            app.command("确定");
        }
        app.key(-4);
        app.menu(2);
        app.key(-5);
        assertEquals("项1", app.field("名称"));
    }

    @Test
    public void thePinIsSetAndAskedForAtTheNextLaunch() throws Exception {
        Emulator app = Emulator.home();
        app.key('8');
        app.select(2);
        // Mismatched fields give T14 and change nothing; matching ones give T13.
        app.type("新密码", "8888");
        app.type("确认密码", "8889");
        app.command("确定");
        assertEquals(StoreHelper.strings.get("T14"), app.message());
        app.command("返回");
        app.select(2);
        app.type("新密码", "8888");
        app.type("确认密码", "8888");
        app.command("确定");
        assertEquals(StoreHelper.strings.get("T13"), app.message());

        // At the next launch the default PIN is refused and the login form titled SL stays; 8888
        // opens the home screen.
        Emulator next = Emulator.launch();
        next.type("密码", "123456");
        next.command("确定");
        assertEquals(StoreHelper.strings.get("SL"), title(next));
        next.type("密码", "8888");
        next.command("确定");
        assertSame(next.money.mainScreen, next.current());
    }

    @Test
    public void preferencesAreSavedAndInForceAtTheNextLaunch() throws Exception {
        Emulator app = Emulator.home();
        app.key('8');
        app.select(3);
        // An empty page size keeps the form up under its title SM14.
        app.type("每页行数", "");
        app.command("确定");
        assertEquals(StoreHelper.strings.get("SM14"), app.current().getTitle());
        app.type("每页行数", "5");
        app.choose("字体", 2);
        app.choose("金额输入", 1);
        app.tick("隐藏空项目");
        app.tick("启动时不要密码");
        app.command("确定");
        // Amount input choice 1 sets amountConstraints to 0. The settings are kept as the first
        // record of store 2000 and read back through Settings.
        assertEquals(0, app.money.settings.amountConstraints);
        Settings stored = new Settings((byte[]) Emulator.records("2000").elementAt(0));
        assertEquals(5, stored.getPageSize());
        assertEquals(2, stored.getFontSize());
        assertEquals(1, stored.getSkipPin());

        // With 启动时不要密码 ticked, the next launch goes straight to home, with page size 5 and font
        // choice 2 in force as Font.SIZE_LARGE.
        Emulator next = Emulator.launch();
        assertSame(next.money.mainScreen, next.current());
        assertEquals(5, next.money.settings.pageSize);
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, next.money.settings.font.getSize());
        next.key('8');
        next.select(3);
        assertEquals("5", next.field("每页行数"));
    }

    @Test
    public void registrationFormShowsTheMachineCodeAndRefusesAWrongCode() throws Exception {
        Emulator app = Emulator.home();
        app.key('8');
        app.select(5);
        // The machine code field shows the settings' user name. A wrong code gives T22 and leaves
        // the user email empty.
        assertEquals(app.money.mainScreen.records.settings.getUserName(), app.field("机器码"));
        app.type("注册码", "1");
        app.command("确定");
        assertEquals(StoreHelper.strings.get("T22"), app.message());
        assertEquals("", app.money.mainScreen.records.settings.getUserEmail());
    }

    @Test
    public void fileBrowserListsRootsAndFolders() throws Exception {
        new java.io.File(Emulator.root(), "备份").mkdirs();
        Emulator app = Emulator.home();
        app.key('8');
        app.select(4);
        FileBrowserCanvas browser = (FileBrowserCanvas) app.current();
        // At depth 0 the browser lists the roots. Inside a folder row 0 is .., and choosing it
        // goes up one level, so two presses of -5 from 备份/ reach depth 0.
        assertEquals("c/", app.cell(0, 0));
        app.key(-5);
        assertEquals(1, browser.depth);
        assertEquals("..", app.cell(0, 0));
        assertEquals("备份/", app.cell(1, 0));
        app.keys(-2, -5);
        assertEquals(2, browser.depth);
        app.key(-5);
        app.key(-5);
        assertEquals(0, browser.depth);
        assertEquals("c/", app.cell(0, 0));
        // Back leaves the browser for the settings menu list.
        app.key(-7);
        assertSame(app.money.mainScreen.records.menuList, app.current());
    }
}
