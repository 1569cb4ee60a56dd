/*
 * Draws the home screen of a phone account-keeping app and opens the screen behind each of its
 * nine cells. The cells sit in a 3x3 grid of icons and labels between a 35-pixel header bar and a
 * bottom soft-key bar. The constructor slices the icon and title sheets, builds the child screens
 * in dependency order, links them to the shared ledger, and seeds default categories and accounts
 * on first run. Key and pointer input both go through handleKey: number keys pick a cell, arrows
 * move the selection with wrap-around, select or the left soft key opens the cell's screen, and
 * the right soft key shows an exit form answered in commandAction. Before drawing, paint checks a
 * stored value and the PIN screen's state. The grid geometry is computed in paint and repeated in
 * both pointer handlers, so all three must change together.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * CommandListener is implemented for the exit confirmation form built in handleKey; the canvas
 * itself adds no commands.
 */
final class HomeCanvas extends Canvas implements CommandListener {
    private Money midlet;
    private int screenWidth, screenHeight;
    private AppContext resources;
    private Image logoImage, titleImage, labelImage, subtitleImage;
    /**
     * selectedColumn and selectedRow stay within 0..2 and start at the centre cell; cellWidth and
     * cellHeight are written only by paint, so the pointer handlers use whatever the last paint
     * computed.
     */
    private int selectedColumn, selectedRow, cellWidth, cellHeight;
    /**
     * Both iconImages and labels are indexed [row][column], which paint reads as [j][i] with j the
     * row.
     */
    private Image[][] iconImages;
    private String[][] labels;
    private Command exitCommand;
    /**
     * Created on first use; its form is replaced with a new one on every visit.
     */
    private MessageScreen aboutScreen = null;
    AccountCanvas accounts;
    SettingsScreen records;
    DepositCanvas depositList;
    private RecordEditor addRecordScreen;
    TransactionSearch search;
    NotesMenu notesMenu;
    StatsCanvas stats;
    PortfolioScreen portfolio;
    private RegisterScreen lockScreen;
    private PinScreen pinScreen;  
    
    HomeCanvas(Money midlet, AppContext resources) {
        super();
        // paint dereferences pinScreen, so it must be built before the first paint, which the
        // constructor does after the other screens.
        pinScreen = null;
        // Full-screen mode is set before reading the width and height so that they cover the whole
        // display, soft-key area included.
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // A screen-sized off-screen image is handed to RecordTable for its own drawing.
        RecordTable.buffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.midlet = midlet;
        this.resources = resources;
        selectedColumn = selectedRow = 1;
        labels = new String[3][3];
        labels[0][0] = StoreHelper.strings.get("S00");
        labels[0][1] = StoreHelper.strings.get("S01");
        labels[0][2] = StoreHelper.strings.get("S02");
        labels[1][0] = StoreHelper.strings.get("S10");
        labels[1][1] = StoreHelper.strings.get("S11");
        labels[1][2] = StoreHelper.strings.get("S12");
        labels[2][0] = StoreHelper.strings.get("S20");
        labels[2][1] = StoreHelper.strings.get("S21");
        labels[2][2] = StoreHelper.strings.get("S22");
        // commandAction recognises this command by reference, so the same instance must be the one
        // added to the exit form.
        exitCommand = new Command(StoreHelper.strings.get("SE"), Command.OK, 3);
        iconImages = new Image[3][3];
        Image icons;
        int i, j;
       // If either image file fails to load, the IOException is ignored and every image not yet
       // sliced stays null.
       try {
            icons = Image.createImage("/icons.png");
            // Each 32x32 icon is cut from the sheet by drawing it at a negative offset; for
            // example, [1][2] draws the sheet at (-64, -32), taking the tile in the third column
            // of the second row.
            for (i = 0; i < 3; i++) for (j = 0; j < 3; j++) {
                iconImages[i][j] = Image.createImage(32, 32);
                iconImages[i][j].getGraphics().drawImage(icons, -(j << 5), -(i << 5), Graphics.TOP | Graphics.LEFT);
            }
            // The title sheet holds four regions: a 43x35 logo at (0,0), a 93x24 title at x 43, a
            // 43x12 label at (109,35) and a 109x12 subtitle at (0,35).
            icons = Image.createImage("/titles.png");
            logoImage = Image.createImage(43, 35);
            logoImage.getGraphics().drawImage(icons, 0, 0, Graphics.TOP | Graphics.LEFT);
            titleImage = Image.createImage(93, 24);
            titleImage.getGraphics().drawImage(icons, -43, 0, Graphics.TOP | Graphics.LEFT);
            labelImage = Image.createImage(43, 12);
            labelImage.getGraphics().drawImage(icons, -109, -35, Graphics.TOP | Graphics.LEFT);
            subtitleImage = Image.createImage(109, 12);
            subtitleImage.getGraphics().drawImage(icons, 0, -35, Graphics.TOP | Graphics.LEFT);
        } catch (IOException e) {}
        // records is created first because the later screens take records.categories.
        records = new SettingsScreen(midlet, resources); 
        accounts = new AccountCanvas(midlet, resources);
        depositList = new DepositCanvas(midlet, accounts, resources);
        addRecordScreen = new RecordEditor(midlet, accounts, records.categories);
        search = new TransactionSearch(midlet, accounts, records.categories, resources);
        notesMenu = new NotesMenu(midlet);        
        pinScreen = new PinScreen(midlet, records);        
        stats = new StatsCanvas(midlet, accounts, records.categories, search.ledger, resources);
        portfolio = new PortfolioScreen(midlet, accounts, resources);
        // These links are set after construction because search.ledger exists only once
        // TransactionSearch is built.
        records.categories.ledger = search.ledger;
        accounts.ledger = search.ledger;
        if (records.settings.version == 1) { // first run: seed default data and accounts
        	records.categories.createDefaultCategories();
            // The value lies in 0..999999, since the remainder of nextInt by 1000000 lies in
            // -999999..999999 before Math.abs; paint later compares it with the stored last
            // amount.
            accounts.baseValue = Math.abs((new Random()).nextInt() % 1000000);
            // The first entry carries baseValue and uses type -100, which keeps it out of the
            // account list built for new records.
            accounts.addEntry("", -100, accounts.baseValue, "");
            accounts.addEntry("现金", 0, 0, "");
            accounts.addEntry("信用卡", 1, 0, "");
            accounts.addEntry("工资卡", 2, 0, "");
            depositList.addAccount("定期存款", 3, "");
        }
    }
    
    protected final void pointerPressed(int x, int y) {
        // Geometry example: with a 240-pixel-wide screen and cellWidth 50, cellPaddingX is
        // (240-150)/4 = 22 and gridOriginX is 120-(150+44)/2 = 23, so the columns start at x 23,
        // 95 and 167.
        int cellPaddingX = ((this.screenWidth - this.cellWidth * 3) / 4),
            cellPaddingY = ((this.screenHeight - this.cellHeight * 3 - 35 - (resources.font.getHeight() + 4)) / 4),
            gridOriginX = (this.screenWidth / 2) - ((this.cellWidth * 3 + (cellPaddingX << 1)) / 2),
            i, j;
        // Here i is the column and j the row; the first cell containing the point becomes
        // selected, and a press outside every cell changes nothing.
        for (i = 0; i < 3; i++)
            for (j = 0; j < 3; j++)
                if (x >= gridOriginX + this.cellWidth * i + i * cellPaddingX &&
                    x <= gridOriginX + this.cellWidth * i + i * cellPaddingX + this.cellWidth &&
                    y >= 35 + j * this.cellHeight + j * cellPaddingY + cellPaddingY &&
                    y <= 35 + j * this.cellHeight + j * cellPaddingY + this.cellHeight + cellPaddingY) {
                    selectedColumn = i;
                    selectedRow = j;
                    repaint();
                    return;
                }
    }
    
    protected final void pointerReleased(int x, int y) {
        int cellPaddingX = ((this.screenWidth - this.cellWidth * 3) / 4),
            cellPaddingY = ((this.screenHeight - this.cellHeight * 3 - 35 - (resources.font.getHeight() + 4)) / 4),
            gridOriginX = (this.screenWidth / 2) - ((this.cellWidth * 3 + (cellPaddingX << 1)) / 2),
            i, j;
        // The release opens a cell only if it lands on the cell already selected, which
        // pointerPressed normally set, so a tap that starts on one cell and ends on another opens
        // nothing.
        for (i = 0; i < 3; i++)
            for (j = 0; j < 3; j++)
                if (x >= gridOriginX + this.cellWidth * i + i * cellPaddingX &&
                    x <= gridOriginX + this.cellWidth * i + i * cellPaddingX + this.cellWidth &&
                    y >= 35 + j * this.cellHeight + j * cellPaddingY + cellPaddingY &&
                    y <= 35 + j * this.cellHeight + j * cellPaddingY + this.cellHeight + cellPaddingY)
                    if (selectedColumn == i && selectedRow == j) {
                        handleKey(-5);
                        return;
                    }
        // The left soft-key area spans the label "SS" plus 8 pixels across the bottom bar and acts
        // like select.
        if (x >= 0 && x <= 8 + resources.font.stringWidth(StoreHelper.strings.get("SS")) &&
            y >= screenHeight - resources.font.getHeight() - 4 && y <= screenHeight) {
            handleKey(-5);
            return;
        }
        // The right soft-key area mirrors the left one at the right edge and opens the exit
        // confirmation.
        if (x >= screenWidth - resources.font.stringWidth(StoreHelper.strings.get("SE")) - 8 &&
            x <= screenWidth && y >= screenHeight - resources.font.getHeight() - 4 && y <= screenHeight) {
            handleKey(-7);
            return;
        }
    }
    
    /**
     * After every key the canvas is repainted, even when handleKey has already switched the
     * display to another screen.
     */
    protected final void keyPressed(int keyCode) {
        handleKey(keyCode);
        repaint();
    }
    
    /**
     * Held keys repeat the same handling, so holding an arrow keeps moving the selection.
     */
    protected final void keyRepeated(int keyCode) {
        handleKey(keyCode);
        repaint();
    }
    
    private void handleKey(int keyCode) {
        // Each key is checked first: when the settings version is above 150 and even, and the
        // context's label differs from the stored user email and the context is not enabled, the
        // key is swallowed and the register form is shown instead.
        if (records.settings.version > 150) {
            if (!resources.label.equals(records.settings.getUserEmail()) && !resources.enabled && records.settings.version % 2 == 0) {
                if (lockScreen == null) {
                    lockScreen = new RegisterScreen(midlet);
                }
                midlet.display.setCurrent(lockScreen.buildRegisterForm());
                return;
            }
        }
        switch (keyCode) {
            // Number keys 1 to 9 map to the grid in reading order, then re-enter handleKey with -5
            // to open that cell, passing the version check again.
            case Canvas.KEY_NUM1:
                selectedRow = selectedColumn = 0;
                handleKey(-5);
                return;
            case Canvas.KEY_NUM2:
                selectedRow = 0;
                selectedColumn = 1;
                handleKey(-5);
                return;
            case Canvas.KEY_NUM3:
                selectedRow = 0;
                selectedColumn = 2;
                handleKey(-5);
                return;
            case Canvas.KEY_NUM4:
                selectedRow = 1;
                selectedColumn = 0;
                handleKey(-5);
                return;
            case Canvas.KEY_NUM5:
                selectedRow = selectedColumn = 1;
                handleKey(-5);
                return;
            case Canvas.KEY_NUM6:
                selectedRow = 1;
                selectedColumn = 2;
                handleKey(-5);
                return;
            case Canvas.KEY_NUM7:
                selectedRow = 2;
                selectedColumn = 0;
                handleKey(-5);
                return;
            case Canvas.KEY_NUM8:
                selectedRow = 2;
                selectedColumn = 1;
                handleKey(-5);
                return;
            case Canvas.KEY_NUM9:
                selectedRow = selectedColumn = 2;
                handleKey(-5);
                return;
            // Adding ~1 (that is -2) on the last row wraps it: row 2 becomes 0, while rows 0 and 1
            // step down by one; the >2 test only catches values already out of range.
            case -2: // down
                if ((selectedRow += selectedRow == 2 ? ~1 : 1) > 2) selectedRow = 0;
                return;
            case -1: // up
                // Subtracting ~1 on row 0 adds 2, wrapping it to row 2; the same pattern handles
                // columns below.
                if ((selectedRow -= selectedRow == 0 ? ~1 : 1) < 0) selectedRow = 2;
                return;
            case -4: // right
                if ((selectedColumn += selectedColumn == 2 ? ~1 : 1) > 2) selectedColumn = 0;
                return;
            case -3: // left
                if ((selectedColumn -= selectedColumn == 0 ? ~1 : 1) < 0) selectedColumn = 2;
                return;
            case -7: // right soft key: exit confirmation
                // The exit form is built fresh on each request; both its commands are delivered to
                // commandAction on this canvas.
                StringItem exitText = new StringItem("", StoreHelper.strings.get("T02"));
                Form exitForm = new Form(StoreHelper.strings.get("ST"));
                exitForm.append(exitText);
                exitForm.addCommand(exitCommand);
                exitForm.addCommand(StoreHelper.backCommand);
                exitForm.setCommandListener(this);
                midlet.display.setCurrent(exitForm);
                return;
            // The left soft key falls through to select and opens the highlighted cell.
            case -6: // left soft key
            case -5: // select: switch to the screen of the selected cell
                int accountType;
                Vector entries;
                int i;
                switch (selectedRow) {
                    case 0:
                        switch (selectedColumn) {
                            case 0:
                                // Every visit builds a new record form with new controls and reset
                                // indexes, so values typed earlier are not carried over.
                                addRecordScreen.form = new Form(StoreHelper.strings.get("S00"));
                                addRecordScreen.lastTypeIndex = 0;
                                addRecordScreen.typeChoice = new ChoiceGroup(StoreHelper.strings.get("D14"), Choice.POPUP);
                                addRecordScreen.typeChoice.append(StoreHelper.strings.get("D15"), null);
                                addRecordScreen.typeChoice.append(StoreHelper.strings.get("D16"), null);
                                addRecordScreen.form.append(addRecordScreen.typeChoice);                               
                                entries = new Vector();
                                for (i = 0; i < addRecordScreen.accounts.entries.size(); i++) {
                                    // Only entries of type 0, 1 or 2 are offered as accounts
                                    // here. This excludes the -100 entry and the flag-3 deposit
                                    // seeded on first run.
                                    accountType = ((Account)addRecordScreen.accounts.entries.elementAt(i)).type;
                                    if (accountType == 0 || accountType == 1 || accountType == 2) {
                                        entries.addElement(addRecordScreen.accounts.entries.elementAt(i));
                                    }
                                }                                
                                addRecordScreen.accountChoice = new ChoiceGroup(StoreHelper.strings.get("D20"), Choice.POPUP);
                                for (i = 0; i < entries.size(); i++) {
                                    addRecordScreen.accountChoice.append(((Account)entries.elementAt(i)).title, null);
                                }
                                addRecordScreen.form.append(addRecordScreen.accountChoice);                
                                // The date field is prefilled with today's date packed as
                                // yyyymmdd: Calendar.MONTH counts from 0, hence month + 1, so a
                                // day 5 in month index 0 gives year*10000 + 100 + 5.
                                Calendar calendar = Calendar.getInstance();
                                int year = calendar.get(Calendar.YEAR),
                                    month = calendar.get(Calendar.MONTH),
                                    day = calendar.get(Calendar.DAY_OF_MONTH);
                                int date = (year * 10000) + ((month + 1) * 100) + day;
                                addRecordScreen.dateField = new TextField(StoreHelper.strings.get("D06"), Integer.toString(date), 8, TextField.DECIMAL);
                                addRecordScreen.form.append(addRecordScreen.dateField);          
                                // setMode(1) runs before categories.records is read, because the
                                // group list below is built from that vector.
                                addRecordScreen.categories.setMode(1);
                                addRecordScreen.lastGroupIndex = 0;
                                addRecordScreen.groupChoice = new ChoiceGroup(StoreHelper.strings.get("D03"), Choice.POPUP);
                                for (i = 0; i < addRecordScreen.categories.records.size(); i++) {
                                    Category category = (Category)addRecordScreen.categories.records.elementAt(i);
                                    addRecordScreen.groupChoice.append(category.title, null);
                                }
                                addRecordScreen.form.append(addRecordScreen.groupChoice);                      
                                addRecordScreen.subgroupChoice = new ChoiceGroup(StoreHelper.strings.get("D21"), Choice.POPUP);
                                // The subgroup list starts with the first category's entries to
                                // match lastGroupIndex 0; this needs at least one category, since
                                // elementAt(0) throws on an empty vector.
                                entries = ((Category)(addRecordScreen.categories.records.elementAt(0))).entries;
                                for (i = 0; i < entries.size(); i++) {
                                    Category category = (Category)(entries.elementAt(i));
                                    addRecordScreen.subgroupChoice.append(category.title, null);
                                }
                                // One extra option from the string table is always appended after
                                // the real subgroups, so its index equals the entry count.
                                addRecordScreen.subgroupChoice.append(StoreHelper.strings.get("D22"), null);
                                addRecordScreen.form.append(addRecordScreen.subgroupChoice);                    
                                // The amount field's input constraints come from the accounts
                                // context rather than being fixed here.
                                addRecordScreen.amountField = new TextField(StoreHelper.strings.get("D02"), "", 12, addRecordScreen.accounts.context.amountConstraints);
                                addRecordScreen.form.append(addRecordScreen.amountField);
                                addRecordScreen.memoField = new TextField(StoreHelper.strings.get("D04"), "", 256, TextField.ANY);
                                addRecordScreen.form.append(addRecordScreen.memoField);
                                addRecordScreen.form.addCommand(StoreHelper.backCommand);
                                addRecordScreen.form.addCommand(StoreHelper.okCommand);
                                // The editor handles both the form's commands and its item
                                // changes.
                                addRecordScreen.form.setCommandListener(addRecordScreen);
                                addRecordScreen.form.setItemStateListener(addRecordScreen);                                
                                midlet.display.setCurrent(addRecordScreen.form);             
                                return;
                            case 1:
                                // Garbage collection is requested before the statistics menu is
                                // built.
                                System.gc();
                                midlet.display.setCurrent(stats.buildMainMenu());
                                return;
                            case 2:
                                midlet.display.setCurrent(search.buildForm());
                                return;
                        }
                        return;                    
                    case 1:
                        switch (selectedColumn) {
                            case 0:
                                midlet.display.setCurrent(portfolio);
                                return;
                            case 1:
                                midlet.display.setCurrent(accounts);
                                return;
                            case 2:
                                midlet.display.setCurrent(depositList);
                                return;
                        }
                        return;                    
                    case 2:
                        switch(selectedColumn) {
                            case 0:
                                midlet.display.setCurrent(notesMenu.menuList);
                                return;
                            case 1:
                                midlet.display.setCurrent(records.menuList);
                                return;
                            case 2:
                                // The about screen is built lazily, and its text is rebuilt on
                                // every visit.
                                if (aboutScreen == null) aboutScreen = new MessageScreen(midlet);
                                aboutScreen.form = new Form("关于");                                
                                StringItem introText = new StringItem("", "“掌上理财”是一款运行在手机的个人理财记账软件。你可以任意复制、在手机中安装、在手机中运行本软件。未经许可，任何个人或组织不得对本软件的程序以及文字、图片等资源进行修改。由于本软件可能存在的任何问题而导致的直接或间接损失，概不承担任何责任。若你在使用过程中遇到问题，或有任何意见建议，可通过 QQ 与我联系。");
                                aboutScreen.form.append(introText);
                                StringItem versionText = new StringItem("版本：", "4.0.1 touch");
                                aboutScreen.form.append(versionText);
                                StringItem emailText = new StringItem("QQ：", "123456789");
                                aboutScreen.form.append(emailText);
                                StringItem authorText = new StringItem("主页：", "http://homepage.example/123456789");
                                aboutScreen.form.append(authorText);
                                StringItem siteText = new StringItem("合作网站：", "示例软件站 http://partner.example");
                                aboutScreen.form.append(siteText);
                                aboutScreen.form.addCommand(StoreHelper.backCommand);
                                aboutScreen.form.setCommandListener(aboutScreen);
                                midlet.display.setCurrent(aboutScreen.form);
                                return;
                        }
                        return;
                }
                return;
        }
    }
    
    public final void commandAction(Command c, Displayable d) {
        // Exit destroys the midlet; any other command, which here is the back command, returns to
        // this canvas.
        if (c == exitCommand) {
            midlet.destroyApp(true);
        } else {
            midlet.display.setCurrent(this);
        }
    }  

    
    protected final void paint(Graphics g) {
      // When baseValue's decimal text differs from the stored last amount, the user name is
      // replaced by 16 random digits, both settings stores are saved with the current baseValue,
      // and the midlet is destroyed.
      if (!Integer.toString(accounts.baseValue).equals(records.settings.getLastAmount())) {
            Random numbers = new Random();
            int i;
            String engravedName = new String();
            for (i = 0; i < 16; i++) {
                // Each slot of the shared context buffer gets a digit from 0 to 9, and the digit
                // is passed through AppContext.lastDigit before being appended to the name.
                resources.buffer[i] = Math.abs(numbers.nextInt() % 10);
                engravedName += AppContext.lastDigit(resources.buffer[i]);
            }
            records.settings.setUserName(engravedName);
            records.saveSettings();
            // The second settings store is reached through the midlet's mainScreen rather than
            // through this object's own field.
            SettingsScreen homeRecords = midlet.mainScreen.records;
            homeRecords.settings.setLastAmount(Integer.toString(accounts.baseValue));
            homeRecords.saveSettings();
            midlet.destroyApp(true);
        }
        // Until the PIN screen reports unlocked, painting hands the display to the PIN form and
        // draws nothing.
        if (!pinScreen.unlocked) {
            midlet.display.setCurrent(pinScreen.buildForm());
            return;
        }
        this.setFullScreenMode(true);
        g.setFont(resources.font);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The header bar is 35 pixels tall, the same constant the grid and pointer tests add to
        // every y coordinate; the footer bar is one font height plus 4.
        g.setColor(222, 28, 33);
        g.fillRect(0, 0, screenWidth, 35);
        g.fillRect(0, screenHeight - resources.font.getHeight() - 4, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.drawString(StoreHelper.strings.get("SS"), 4, screenHeight - resources.font.getHeight() - 2, 0);
        g.drawString(StoreHelper.strings.get("SE"), screenWidth - 2 - resources.font.stringWidth(StoreHelper.strings.get("SE")), screenHeight - resources.font.getHeight() - 2, 0);
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, (35 - titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(labelImage, screenWidth - labelImage.getWidth() - 3, 35 - labelImage.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
        g.drawImage(subtitleImage, (screenWidth - subtitleImage.getWidth()) / 2, screenHeight - (resources.font.getHeight() + 4) + ((resources.font.getHeight() + 4 - subtitleImage.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
        // cellWidth is four widths of a wide glyph plus 2, so with 12-pixel glyphs it is 50;
        // cellHeight leaves 32 for the icon, a text line and 10 spare, so with a 16-pixel font it
        // is 58.
        this.cellWidth = (resources.font.stringWidth("囗") << 2) + 2;
        this.cellHeight = 32 + resources.font.getHeight() + 10;
        // Example: on a 320-pixel-high screen with those sizes, cellPaddingY is (320-174-35-20)/4
        // = 22, integer division dropping the remainder.
        int cellPaddingX = ((this.screenWidth - this.cellWidth * 3) / 4),
            cellPaddingY = ((this.screenHeight - this.cellHeight * 3 - 35 - (resources.font.getHeight() + 4)) / 4),
            gridOriginX = (this.screenWidth / 2) - ((this.cellWidth * 3 + (cellPaddingX << 1)) / 2),
            i, j;
        for (j = 0; j < 3; j++)
            for (i = 0; i < 3; i++) {
                // The highlight fills only the label strip, starting 42 pixels below the cell top,
                // so the icon area above it is never coloured.
                if (selectedColumn == i && selectedRow == j) {
                    g.setColor(47, 99, 151);
                    g.fillRect(gridOriginX + this.cellWidth * i + i * cellPaddingX,
                               35 + j * this.cellHeight + j * cellPaddingY + cellPaddingY + 42,
                               this.cellWidth,
                               this.cellHeight - 42);
                    g.setColor(255, 255, 255);
                    g.drawString(labels[j][i],
                       gridOriginX + this.cellWidth * i + i * cellPaddingX + 1,
                       35 + j * this.cellHeight + 42 + j * cellPaddingY + cellPaddingY,
                       0);
                } else {
                    g.setColor(0, 0, 0);
                    g.drawString(labels[j][i],
                       gridOriginX + this.cellWidth * i + i * cellPaddingX + 1,
                       35 + j * this.cellHeight + 42 + j * cellPaddingY + cellPaddingY,
                       0);
                }
                // Each icon is centred horizontally by offsetting half the cell width minus half
                // the 32-pixel icon, and sits 2 pixels below the cell top.
                g.drawImage(iconImages[j][i],
                       gridOriginX + this.cellWidth * i + i * cellPaddingX + (this.cellWidth / 2 - 16),
                       35 + j * this.cellHeight + 2 + j * cellPaddingY + cellPaddingY,
                       Graphics.TOP | Graphics.LEFT);
            }
    }
}
