/*
 * Shows a form that asks the user to type the code printed on it. A matching entry sets
 * settings.enabled and returns to the main screen, a wrong one rebuilds the form with a fresh
 * code, and Exit destroys the midlet. buildRegisterForm must run before any command arrives, since
 * commandAction reads the codeField and code it sets.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RegisterScreen implements CommandListener {
    private Money midlet;
    /**
     * Type 2 is Command.BACK, with priority 2.
     */
    private Command exitCommand = new Command("退出", 2, 2);
    private String code;
    private TextField codeField;
    private Form form;

    public RegisterScreen(Money master) {
        this.midlet = master;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            this.midlet.destroyApp(true);
        } else if (command == StoreHelper.okCommand) {
            String string = this.codeField.getString();
            if (string.equals(this.code)) {
                this.midlet.settings.enabled = true;
                this.midlet.showMainScreen();
            } else {
                this.midlet.display.setCurrent(this.buildRegisterForm());
            }
        }
    }

    public final Form buildRegisterForm() {
        this.form = new Form("注册提示");
        StringItem stringItem = new StringItem("", "你使用本软件已有一段时间了，如果觉得还不错，建议你注册一下。注册方法请查看“系统设置”中的“注册”选项。");
        this.form.append(stringItem);
        // Constraint 5 is TextField.DECIMAL, and the limit of 8 matches the length of the
        // generated code.
        this.codeField = new TextField("验证码：", "", 8, 5);
        this.form.append(this.codeField);
        this.generateCode();
        stringItem = new StringItem("输入验证码后继续使用：", this.code);
        this.form.append(stringItem);
        this.form.addCommand(this.exitCommand);
        this.form.addCommand(StoreHelper.okCommand);
        this.form.setCommandListener(this);
        return this.form;
    }

    private void generateCode() {
        // nextInt() % 100000000 lies in -99999999..99999999, so abs gives 0..99999999; draws below
        // 10000000 are rejected, which leaves 10000000..99999999.
        Random random = new Random();
        int n;
        // draws until the code has eight digits
        while ((n = Math.abs(random.nextInt() % 100000000)) < 10000000) {
        }
        this.code = String.valueOf(n);
    }
}
