/*
 * Drives the category panel reached from the settings list and checks the Category objects it
 * holds and the record stores behind them. Settings entry 0 opens the expense categories and entry
 * 1 the income ones. Both use the one CategoryCanvas at mainScreen.records.categories, which is
 * why a test checks that switching lists resets the page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** C1: expense and income categories (settings entries 0 and 1, CategoryCanvas). */
public class CategoryJobsTest {
    private static String title(CategoryCanvas panel, int index) {
        return ((Category) panel.records.elementAt(index)).title;
    }

    @Test
    public void categoriesAreAddedEditedOpenedMovedAndDeletedWithTheirTransactions() throws Exception {
        Emulator app = Emulator.home();
        // The 50.00 transaction is booked against category row 3 and account 0. Deleting that
        // category below must remove it and bring the account back to zero.
        TransactionJobsTest.add(app, 0, 0, "20240301", 3, "50", "电影");
        app.key('8');
        app.select(0);
        CategoryCanvas panel = app.money.mainScreen.records.categories;
        assertSame(panel, app.current());
        assertEquals(6, panel.records.size());

        app.menu(0);
        app.type("名称", "医疗");
        // Budgets are held in hundredths, so the 200 typed below becomes a monthBudget of 20000.
        app.type("月预算", "100");
        app.type("年预算", "1000");
        app.command("确定");
        assertEquals("医疗", title(panel, 6));
        assertEquals(7, Emulator.records("2001").size() - 11);

        // Six presses of -2 bring the selection to row 6, the new 医疗 category.
        app.keys(-2, -2, -2, -2, -2, -2);
        app.menu(1);
        app.type("月预算", "200");
        app.command("确定");
        assertEquals(20000, ((Category) panel.records.elementAt(6)).monthBudget);

        // The selection goes back up to row 0, whose subcategories -5 opens. Menu entry 4 moves
        // the selected subcategory down, so 地铁 takes index 0.
        app.keys(-1, -1, -1, -1, -1, -1);
        app.key(-5);
        Category traffic = (Category) panel.records.elementAt(0);
        assertEquals("公交车", ((Category) traffic.entries.elementAt(0)).title);
        app.menu(4);
        assertEquals("地铁", ((Category) traffic.entries.elementAt(0)).title);
        app.key(-7);

        app.keys(-2, -2, -2);
        // Deleting category row 3 after 删除 also deletes its transaction: store 0001 empties and
        // account 0 returns to 0.
        app.menu(3);
        app.command("删除");
        assertEquals(6, panel.records.size());
        assertEquals(0, Emulator.records("0001").size());
        assertEquals(0, ((Account) app.money.mainScreen.accounts.entries.elementAt(0)).balance);

        app.key(-7);
        app.select(1);
        // In the income list the delete is refused with message T12, and both categories stay.
        app.menu(3);
        app.command("删除");
        assertEquals(StoreHelper.strings.get("T12"), app.message());
        app.command("返回");
        assertEquals(2, panel.records.size());
    }

    @Test
    public void theOtherKindOfListOpensAtItsFirstPage() throws Exception {
        Emulator app = Emulator.home();
        app.key('8');
        app.select(0);
        for (int i = 0; i < 5; i++) {
            app.menu(0);
            app.type("名称", "新类" + i);
            app.command("确定");
        }
        // Five new categories push the expense list onto a second page, whose first row is 新类4.
        // Opening it and going back keeps that page.
        app.key(-4);
        app.keys(-5, -7);
        assertEquals("新类4", app.cell(0, 0));
        app.key(-7);
        app.select(1);
        CategoryCanvas panel = app.money.mainScreen.records.categories;
        assertSame(panel, app.current());
        // The income list then opens at its first page, since what row 0 opens shows 工资 in its
        // edit form.
        app.key(-5);
        app.menu(1);
        assertEquals("工资", ((javax.microedition.lcdui.TextField) ((Form) app.current()).get(0)).getString());
    }

    @Test
    public void theSubcategoriesFollowTheCategoryAfterTheTypeChanges() throws Exception {
        Emulator app = Emulator.home();
        app.key('1');
        // Choosing a 类型 refills 类别, and choosing a 类别 then refills 子类 with that category's
        // subcategories.
        app.choose("类别", 1);
        app.choose("类型", 1);
        app.choose("类别", 1);
        assertEquals("股票", app.choice("子类").getString(0));
        app.command("返回");

        app.key('3');
        app.choose("类型", 1);
        app.choose("类别", 2);
        app.choose("类型", 2);
        app.choose("类别", 2);
        assertEquals("股票", app.choice("子类").getString(1));
    }
}
