/*
 * Launches the midlet twice: the first run ends after writing a settings record with a
 * 16-character user name and five records in store 1001, and the second shows the PIN form titled
 * SL. PIN 123456 opens the main screen with at least four accounts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** S1: the first launch seeds the stores and exits; the next asks for the PIN, then shows home. */
public class StartTest {
    @Test
    public void firstLaunchSeedsAndExitsThenThePinOpensTheHomeGrid() throws Exception {
        Emulator first = Emulator.launch();
        assertTrue(first.ended());
        assertEquals(16, new Settings((byte[]) Emulator.records("2000").elementAt(0)).getUserName().length());
        assertEquals(5, Emulator.records("1001").size());

        Emulator next = Emulator.launch();
        assertEquals(StoreHelper.strings.get("SL"), ((Form) next.current()).getTitle());
        next.type("密码", "123456");
        next.command("确定");
        assertSame(next.money.mainScreen, next.current());
        assertTrue(next.money.mainScreen.accounts.entries.size() >= 4);
    }

    @Test
    public void threeWrongPinsOrCancelEndTheMidlet() throws Exception {
        // Runs a first launch beforehand, so the launch below asks for the PIN; two wrong PINs
        // keep the form, the third ends the midlet.
        Emulator.home();
        Emulator app = Emulator.launch();
        for (int i = 0; i < 2; i++) {
            app.type("密码", "1");
            app.command("确定");
            assertEquals(StoreHelper.strings.get("SL"), ((Form) app.current()).getTitle());
        }
        app.type("密码", "1");
        app.command("确定");
        assertTrue(app.ended());

        app = Emulator.launch();
        app.command("退出");
        assertTrue(app.ended());
    }
}
