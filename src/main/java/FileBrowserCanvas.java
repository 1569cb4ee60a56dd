/*
 * Full-screen folder browser that lists file system roots, then subfolders, and from a folder runs
 * backup, restore or text export of the app's stores into that folder. Pointer and key events all
 * funnel into handleKey. Plain keys move the row, page or menu, while popup menu actions open a
 * folder or build a confirmation Form whose OK command commandAction then handles. Navigation
 * state is depth plus pathSegments: openSelected changes them, loadEntries reads them to fill
 * entries, and redrawPage pages entries into the table by pageIndex and pageSize. At a folder
 * level, file actions go ahead only when controller.state.label equals the stored user email
 * setting.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

/**
 * Folder picker used for backup, restore and text export.
 */
public final class FileBrowserCanvas extends Canvas implements CommandListener {

    private SettingsScreen controller;

    private ScreenView view;

    /**
     * Rows per table page, copied from settings once at construction.
     */
    private int pageSize;

    /**
     * 1-based index of the shown page; the page keys wrap it within 1..pageCount.
     */
    private int pageIndex = 1;

    private int pageCount = 1;

    /**
     * Number of pathSegments in use; 0 means the roots are listed, and the popup menu then offers
     * only the open action.
     */
    int depth = 0;

    private AppContext settings;

    /**
     * Encodings offered for text export; the index chosen in encodingChoice selects one of these
     * in commandAction.
     */
    private String[] encodings = {"GB2312","GBK","UTF-8"};
    private ChoiceGroup encodingChoice;
    /**
     * The three OK commands share label, type and priority, so commandAction tells them apart only
     * by object identity, and each form must add its own one.
     */
    private Command backupCommand = new Command(StoreHelper.strings.get("SOK"),Command.OK,3);
    private Command exportCommand = new Command(StoreHelper.strings.get("SOK"),Command.OK,3);
    private Command restoreCommand = new Command(StoreHelper.strings.get("SOK"),Command.OK,3);
    
    private Vector entries;

    private String[] pathSegments;

    /**
     * Folder URL built just before a backup, restore or export form is shown, then used by
     * commandAction.
     */
    String currentPath;

    public FileBrowserCanvas(SettingsScreen controller, AppContext settings) {
        // Build the canvas, its menu and the table headers.
        this.setFullScreenMode(true);
       
        this.controller = controller;
        this.settings=settings;
        this.pageSize = settings.pageSize;
        this.entries = new Vector();
        this.pathSegments=new String[10];
        this.view = new ScreenView(settings, this.getWidth(), this.getHeight(), 6, 2);
        // refreshMenu needs the view, so it runs after the view is built; with depth 0 the menu
        // holds only the open item.
        refreshMenu();
        this.view.table.setColumn(StoreHelper.strings.get("F10"), -1, 0);
        this.view.table.setColumn("", 1, 1);
        // With entries still empty, this draws page 1/1 with no rows.
        redrawPage();
    }



    protected final void pointerPressed(int x, int y) {
        // Select the touched row, tab or popup menu item.
        ListMenu menu = this.view.menu;
        // While the popup is open only its items react; a press outside any item leaves the
        // selection as it is.
        if(menu.popupOpen){
            int index = menu.itemAt(x, y);
            if (index >= 0){
                menu.selected = index;
            }
        }else{
            int row = this.view.table.rowAt(y);
            if(row >= 0) {
               this.view.table.selectedRow = row;
                repaint();
            }

            // A press that hits no tab returns before the final repaint; a row hit has already
            // repainted by then.
            int tab = this.view.tabBar.hitTest(x, y);
            if (tab >= 0) {
                this.view.tabBar.selected = tab;
            } else {
                return;
            }
        }

        repaint();
    }

     protected final void pointerReleased(int x, int y) {
        // Pointer releases are mapped onto the same key codes handled by handleKey.
        ListMenu menu = this.view.menu;
        if(menu.popupOpen){
            int index = menu.itemAt(x, y);
            if (index >= 0){
                // An item is activated only when press and release land on the same item.
                if(menu.selected == index) {
                    handleKey(-5);
                    repaint();
                }
            }else{
                // A tap outside the menu closes it on its release, so that tap reaches nothing
                // beneath it.
                menu.popupOpen =false;
                repaint();
            }
        }else{
            int row = this.view.table.rowAt(y);
            // The first release on the row chosen at press time records it in lastRow; a second
            // release on that same row opens it.
            if(row >= 0 && row == this.view.table.selectedRow) {
                if (this.view.table.selectedRow == this.view.table.lastRow)
                    handleKey(-5);
                else
                 this.view.table.lastRow = this.view.table.selectedRow;
            }

            // The bottom-left area, as wide as the SM label plus 8 pixels, acts as the left soft
            // key and opens the popup menu.
            if ((x >= 0) && (x <= this.settings.font.stringWidth(StoreHelper.strings.get("SM")) + 8) && (y >= (this.view.height - this.settings.font.getHeight() - 4)) && (y <= this.view.height)) {
                 handleKey(-6);
                repaint();
                return;
            }

            // The bottom-right area, sized by the SR label, acts as the right soft key, which
            // leaves the browser.
            if ((x >= (this.view.width - this.settings.font.stringWidth(StoreHelper.strings.get("SR")) - 8)) && (x <= this.view.width) && (y >= (this.view.height - this.settings.font.getHeight() - 4)) && (y <= this.view.height)) {
                 handleKey(-7);
                return;
            }


            // A tab acts only if the release hits the tab the press selected. Tabs 0 to 4 map to
            // previous page, row up, open, row down and next page.
            int tab = this.view.tabBar.hitTest(x, y);
            if (tab >= 0){
                if(this.view.tabBar.selected == tab) {
                    switch(tab){
                        case 0: handleKey(-3); break;
                        case 1: handleKey(-1); break;
                        case 2: handleKey(-5); break;
                        case 3: handleKey(-2); break;
                        case 4: handleKey(-4); break;
                        default: break;
                    }
                }

            }

            // Clearing the tab selection means a later release acts only after a new press on a
            // tab.
            this.view.tabBar.selected = -1;
            repaint();
        }

     }

    protected final void keyPressed(int keyCode) {
        handleKey(keyCode);
        repaint();
    }

    /**
     * Held keys repeat the same action, so rows and pages scroll while a key is held.
     */
    protected final void keyRepeated(int keyCode) {
        handleKey(keyCode);
        repaint();
    }

    private void handleKey(int keyCode) {
        // Handles soft keys, navigation keys (-1 .. -7) and popup menu choices.
        if(this.view.menu.popupOpen) {
            // Only a non-negative result from the menu is treated as a chosen item index.
            int action = this.view.menu.handleKey(keyCode);
            if (action >= 0) {

            // At the roots the menu has only the open item, so every other index is ignored.
            if(depth == 0){
                switch (action) {
                    case 0:
                        openSelected();
                        break;
                    
                    default:
                        break;
                }
            }else {

            // Action numbers are the menu item indexes set in refreshMenu; 1 and 4 are blank
            // items and do nothing.
            switch(action) {
                case 0:
                    openSelected();
                    break;
                case 2:
                    // File actions run only when the state label matches the stored user email,
                    // which is the same value RegistrationListener saves after checking it;
                    // otherwise the notice form is shown.
                    if (this.controller.state.label.equals(this.controller.settings.getUserEmail())) {
                    currentPath = "file:///";
                    for(int i=0;i<depth;i++)
                        {
                        currentPath =  currentPath+pathSegments[i];    
                        }           
                    Form form = new Form(StoreHelper.strings.get("M18"));
                    StringItem item5 = new StringItem(StoreHelper.strings.get("D29"),currentPath);
                    form.append(item5);
                    StringItem item = new StringItem(StoreHelper.strings.get("D28"),StoreHelper.strings.get("T15"));
                    form.append(item);
                    form.addCommand(backupCommand);
                    form.addCommand(StoreHelper.backCommand);
                    form.setCommandListener(this);

                    this.controller.midlet.display.setCurrent(form);
                    } else {this.controller.midlet.display
                    .setCurrent(buildNoticeForm());
                            }
                    break;
                case 3:
                         if (this.controller.state.label.equals(this.controller.settings.getUserEmail())) {
                     currentPath = "file:///";
                    for(int i=0;i<depth;i++)
                        {
                        currentPath =  currentPath+pathSegments[i];    
                        }
                        // The restore confirmation shows the folder and two text items before
                        // restoreCommand is offered.
                        Form form = new Form(StoreHelper.strings.get("M19"));
                    StringItem item5 = new StringItem(StoreHelper.strings.get("D30"),currentPath);
                    form.append(item5);
                    StringItem item1 = new StringItem(StoreHelper.strings.get("D28"),StoreHelper.strings.get("T17"));
                    form.append(item1);
                    StringItem item2 = new StringItem(StoreHelper.strings.get("D28"),StoreHelper.strings.get("T18"));
                    form.append(item2);
                    form.addCommand(restoreCommand);
                    form.addCommand(StoreHelper.backCommand);
                    form.setCommandListener(this);

                    this.controller.midlet.display.setCurrent(form);    
                    } else {this.controller.midlet.display
                    .setCurrent(buildNoticeForm());
                                }
                    break;       
                case 5:
                    if (this.controller.state.label.equals(this.controller.settings.getUserEmail())) {
                    this.currentPath = "file:///";
                    for(int i=0;i<this.depth;i++)
                        {
                        currentPath =  currentPath+pathSegments[i];    
                        }  
                    // The encoding form creates encodingChoice, which the export branch of
                    // commandAction reads later.
                    this.controller.midlet.display.setCurrent(buildEncodingForm());
                    } else {this.controller.midlet.display
                    .setCurrent(buildNoticeForm());}
                    break;

                default:
                    break;
            }
            }  
            }
        } else {
        switch (keyCode) {
            case -5:
                openSelected();
                break;
            case -1:
                this.view.table.selectPrevRow();
                this.view.table.paint();
                break;
            case -2:
                this.view.table.selectNextRow();
                this.view.table.paint();
                break;
            case -3:
                // Page keys wrap around: with 3 pages, previous on page 1 goes to page 3 and next
                // on page 3 goes to page 1. The row cursor resets to the top.
                if (pageIndex == 1) {
                    pageIndex = pageCount;
                } else {
                    pageIndex--;
                }
                this.view.table.selectedRow = 0;
                this.view.table.lastRow = 0;
                redrawPage();
                break;
            case -4:
                if (pageIndex == pageCount) {
                    pageIndex = 1;
                } else {
                    pageIndex++;
                }
                this.view.table.selectedRow = 0;
                this.view.table.lastRow = 0;
                redrawPage();
                break;
            case -7:
                // Leaving resets depth and the menu to the roots level before the menu list is
                // shown.
                this.depth=0;
                refreshMenu();
                this.view.table.selectedRow = 0;
                this.controller.midlet.display.setCurrent(this.controller.menuList);
                break;
            case -6:
                this.view.menu.popupOpen = true;
                this.view.menu.selected = 0;
                // Places the popup at the left edge, just above the bottom soft-key bar: view
                // height minus the menu image height, one font line and 5 pixels.
                this.view.menu.showAt(1, this.view.height - this.view.menu.backBuffer.getHeight() - this.view.context.font.getHeight() - 5);

                break;    
            default:
                break;
        }
        }

        repaint();
    }

    protected final void paint(Graphics g) {
        this.setFullScreenMode(true);
        // The view draws into the shared RecordTable.buffer image, which is then copied to the
        // screen in one call.
        this.view.paint();
        g.drawImage(RecordTable.buffer,0,0,Graphics.TOP|Graphics.LEFT);
    }

    public final void commandAction(Command command, Displayable displayable){
        // Back from any form this canvas built returns to the browser.
        if(command == StoreHelper.backCommand) {
            this.controller.midlet.display.setCurrent(this);
        } else if(command == this.backupCommand) {

            try {
                // money.ver is deleted and recreated so that it holds exactly one int, 400, which
                // the restore branch reads back as the version.
                FileConnection fc = (FileConnection) Connector.open(currentPath+"money.ver",Connector.READ_WRITE);
                if (!fc.exists())
                    fc.create(); //create the file if it doesn't exist
                 else {
    fc.delete();                    //clears the file
                fc.create();}
                DataOutputStream stream=fc.openDataOutputStream();
                stream.writeInt(400);
                stream.close();
                fc.close();
            } catch (Exception e) {
            }
            
            // Result indexes follow the backup order here; buildBackupResultForm lists them in a
            // different order.
            boolean[] result = {false, false, false, false, false, false, false, false, false, false};
    
        // Each store writes its own files into currentPath and reports success as a boolean,
        // collected here for the result form.
        result[0]= this.controller.midlet.mainScreen.accounts.exportData(this.currentPath);
        
        result[1]= this.controller.midlet.mainScreen.accounts.transferLog.saveRecords(this.currentPath);
        result[2]= this.controller.midlet.mainScreen.accounts.loans.saveRecords(this.currentPath);
        result[3]= this.controller.midlet.mainScreen.depositList.saveToFile(this.currentPath);
        result[4]= this.controller.midlet.mainScreen.portfolio.saveRecords(this.currentPath);
        // Both note lists are created before they are written.
        this.controller.midlet.mainScreen.notesMenu.ensureAnniversaries();
        this.controller.midlet.mainScreen.notesMenu.ensurePasswordBook();
        result[5]= this.controller.midlet.mainScreen.notesMenu.anniversaries.saveToFile(this.currentPath);
        result[6]= this.controller.midlet.mainScreen.notesMenu.passwordBook.saveFile(this.currentPath);
        
        // The category list is backed up twice; each setMode must come before its saveData so each
        // view is written.
        this.controller.categories.setMode(1);
        
        result[7]= this.controller.categories.saveData(this.currentPath);
        this.controller.categories.setMode(2);
        result[8]= this.controller.categories.saveData(this.currentPath);
        
        result[9]= this.controller.midlet.mainScreen.search.ledger.backupToFile(this.currentPath);

            this.controller.midlet.display.setCurrent(buildBackupResultForm(result));
        }  else if(command == this.restoreCommand) {

            FileConnection connection=null; 
        DataInputStream stream=null;    
        // Stays 200 when money.ver cannot be read, and is passed to the readers that take a
        // version.
        int version=200;
        try {
           FileConnection fc = (FileConnection) Connector.open(currentPath+"money.ver");  
            connection=fc;
            stream=fc.openDataInputStream();
    
        // Read until the end of the file; the last value is the backup version.
        while(true){
            version = stream.readInt();
        }
       
    } catch (Exception e) {
		// The loop above exits only through an exception, normally end of file, so the whole
		// restore runs in this catch block. It also runs when money.ver cannot be opened, with
		// version still 200.
		try{
        if (connection!=null){
            if (stream!=null) stream.close();
            connection.close();}
        }catch (Exception ex) {}

        // Clear the existing stores, then restore them from the backup folder.
        this.controller.midlet.mainScreen.accounts.deleteStoredEntries();

        StoreHelper.deleteStore("1012");

        LoanCanvas loans= this.controller.midlet.mainScreen.accounts.loans;
        StoreHelper.deleteStore(loans.storeName);

        DepositCanvas deposits= this.controller.midlet.mainScreen.depositList;
        StoreHelper.deleteStore(deposits.storeName);

        PortfolioScreen portfolio= this.controller.midlet.mainScreen.portfolio;
        StoreHelper.deleteStore(portfolio.storeName);
        
        // Both note lists are made to exist before their stores are deleted and the static loaders
        // below refill them.
        this.controller.midlet.mainScreen.notesMenu.ensureAnniversaries();
        this.controller.midlet.mainScreen.notesMenu.ensurePasswordBook();
        
        StoreHelper.deleteStore("2012");
        StoreHelper.deleteStore("2011");
        StoreHelper.deleteStore("2001");
        StoreHelper.deleteStore("2002");
        StoreHelper.deleteStore("0001");

        // Loading follows the backup order; the readers that take version receive the value read
        // from money.ver.
        this.controller.midlet.mainScreen.accounts.importData(currentPath);
        TransferLogCanvas.readRecords(currentPath,version);
        this.controller.midlet.mainScreen.accounts.loans.importRecords(currentPath,version);
        this.controller.midlet.mainScreen.depositList.loadFromFile(currentPath);
        this.controller.midlet.mainScreen.portfolio.readRecords(currentPath,version);
        AnniversaryCanvas.loadFromFile(currentPath);
        PasswordBookCanvas.loadFile(currentPath);
        this.controller.categories.loadData(currentPath,version);
        LedgerCanvas.restoreFromFile(currentPath,version);
        // The MIDlet then ends through destroyApp, which calls notifyDestroyed.
        this.controller.midlet.destroyApp(true);   
    }    
            
        }  else if(command == this.exportCommand){
        // encodingChoice exists only after buildEncodingForm has run, and that form is the only
        // one carrying exportCommand.
        boolean exported = this.controller.midlet.mainScreen.search.ledger.exportCsv(currentPath,encodings[encodingChoice.getSelectedIndex()]);
        
            this.controller.midlet.display.setCurrent(buildExportResultForm(exported));
        }                          
    }

    private void openSelected() {
        // Update the logical cursor based on whether we are browsing roots or folders.
        if(depth==0){
            depth=1;
            // Absolute index into entries is (pageIndex - 1) * pageSize + selectedRow; for example
            // page 2, row 3 and page size 10 give 13.
            pathSegments[0]=(String) this.entries.elementAt((this.pageIndex - 1) * this.pageSize
                    + this.view.table.selectedRow);            
        }else {
        String selected = (String) this.entries.elementAt((this.pageIndex - 1) * this.pageSize
        + this.view.table.selectedRow);
        // The ".." row, added first by loadEntries at folder levels, steps up one level; from
        // depth 1 it returns to the root list.
        if(selected.equals("..")){
            depth--;
        }else{
        // A folder deeper than the path holds so far makes the path longer.
        if(depth==pathSegments.length){
            // Doubling keeps room for deeper paths: at depth 10 the array grows from 10 to 20
            // slots.
            String[] longer=new String[depth*2];
            System.arraycopy(pathSegments,0,longer,0,depth);
            pathSegments=longer;
        }
        pathSegments[depth]=selected;
        depth++;
        }
        }
        refreshMenu();
        this.view.table.selectedRow = 0;

        // If the new level cannot be listed, the browser hands back to the menu list, and depth
        // keeps its new value.
        if(!loadEntries()){
            this.controller.midlet.display.setCurrent(this.controller.menuList);
        }else {
            redrawPage();
        }      
    }

    public final boolean loadEntries() {
        // List the file system roots, or the subfolders of the current path.
        this.entries.removeAllElements();
        // Each listing starts again on page 1.
        this.pageIndex = 1;
        this.pageCount = 1;
        if (depth == 0) {
            try {
                Enumeration  e=FileSystemRegistry.listRoots();
                
                
                while(e.hasMoreElements()){
                    this.entries.addElement(e.nextElement());                   
                }                                 
 
                } catch (Exception e) {
                return false;
            }
            
            
        } else{
            String path ="file:///";
            for(int i=0;i<depth;i++)
                {
                path =  path+pathSegments[i];    
                }  
           

            try{

            FileConnection fc;
            fc=(FileConnection)Connector.open(path);
            Enumeration  e=fc.list();
            // ".." goes in first, so it is row 0 of page 1 at every folder level.
            this.entries.addElement("..");
            
            while(e.hasMoreElements()){
                String name= (String) e.nextElement();
                // Only names ending in "/" are kept. Files are therefore hidden, and each kept
                // name can be appended to the path as it is.
                String lastChar = name.substring(name.length()-1, name.length());
                if(lastChar.equals("/")){
                this.entries.addElement(name);                   
            }
            }  
            fc.close();
            
            } catch (SecurityException e){
                // Any failure, including a denied file permission, reports false and leaves
                // entries holding whatever was added so far.
                return false;
            }catch (Exception e) {
                
                return false;
            }
        
        }
       return true; 
    }

    private void refreshMenu() {

        // At the roots only item 0, open, exists; the handleKey actions 2, 3 and 5 need a folder.
        if (depth==0){
        this.view.menu.items[0] = StoreHelper.strings.get("M17");
        this.view.menu.itemCount = 1;  
        }else{
        /*
         * Reconfigure the menu entries for a folder level.
         */
            this.view.menu.items[0] = StoreHelper.strings.get("M17");
            this.view.menu.items[1] = "";
            this.view.menu.items[2] = StoreHelper.strings.get("M18");
            this.view.menu.items[3] = StoreHelper.strings.get("M19");
            this.view.menu.items[4] = "";
            this.view.menu.items[5] = StoreHelper.strings.get("M20");
            this.view.menu.itemCount = 6;
        }
        this.view.menu.layout();
        
    }

    public final void redrawPage() {
        // Repopulate the table with the current page of file/folder entries.
        this.pageCount = this.entries.size() / this.pageSize;
        this.pageCount = (this.entries.size() % this.pageSize) > 0 ? (this.pageCount + 1)
                : this.pageCount;
        this.pageCount = this.pageCount == 0 ? 1 : this.pageCount;
        // Pages beyond the full ones show only the remainder. With 23 entries, page 3 shows 3
        // rows; with 20 entries, page 2 is full, because 2 is not more than 20 / 10.
        int rows = (this.pageIndex > (this.entries.size() / this.pageSize)) ? (this.entries.size() % this.pageSize)
                : this.pageSize;
        this.view.table.visibleRows = rows;
        this.view.table.clearRows();
        for (int i = 0; i < rows; i++) {
            String entry = (String) this.entries.elementAt((this.pageIndex - 1) * this.pageSize
                    + i);
            String empty = "";
            String[] cells = new String[2];
            cells[0] = entry;
            cells[1] = empty;
            
            this.view.table.setRow(cells, i);
        }

        // The footer shows the path starting from "/" and the page as index/count, for example
        // "2/3".
        String path = "/";

        for(int i=0;i<depth;i++)
        {
        path =  path+pathSegments[i];    
        }  
        
        String pageInfo = Integer.toString(this.pageIndex) + "/" + Integer.toString(this.pageCount);
        this.view.table.setFooterText(path,pageInfo);
    }




    private Form buildEncodingForm() {
        Form form = new Form(StoreHelper.strings.get("M20"));
        StringItem pathItem = new StringItem(StoreHelper.strings.get("D29"),currentPath);
        form.append(pathItem);
        // Each call builds a new choice group, replacing the one the export branch reads.
        this.encodingChoice=new ChoiceGroup(StoreHelper.strings.get("D67"),ChoiceGroup.POPUP);
        for (int j=0;j<encodings.length;j++){
            encodingChoice.append(this.encodings[j], null);  
        }
        form.append(encodingChoice);

        StringItem item = new StringItem(StoreHelper.strings.get("D28"),StoreHelper.strings.get("T16"));
        form.append(item);


        form.addCommand(exportCommand);        
        form.addCommand(StoreHelper.backCommand);

        form.setCommandListener(this);
        return form;
    }

    /**
     * Shown instead of a file action when the label check fails; its back command returns to the
     * browser.
     */
    private Form buildNoticeForm() {
        Form form = new Form(StoreHelper.strings.get("ST"));
       
        StringItem item = new StringItem("",StoreHelper.strings.get("T19"));
        form.append(item);
        
        form.addCommand(StoreHelper.backCommand);

        form.setCommandListener(this);
        return form;
    }

    private Form buildBackupResultForm(boolean[] result) {
        // One line per backed-up store, in display order.
        Form form = new Form(StoreHelper.strings.get("ST"));
        form.append(new StringItem(StoreHelper.strings.get("D68"), describeResult(result[0])));
        form.append(new StringItem(StoreHelper.strings.get("D69"), describeResult(result[1])));
        form.append(new StringItem(StoreHelper.strings.get("D70"), describeResult(result[2])));
        form.append(new StringItem(StoreHelper.strings.get("D71"), describeResult(result[3])));
        form.append(new StringItem(StoreHelper.strings.get("D72"), describeResult(result[4])));
        form.append(new StringItem(StoreHelper.strings.get("D73"), describeResult(result[7])));
        form.append(new StringItem(StoreHelper.strings.get("D74"), describeResult(result[8])));
        form.append(new StringItem(StoreHelper.strings.get("D75"), describeResult(result[9])));
        form.append(new StringItem(StoreHelper.strings.get("D76"), describeResult(result[6])));
        form.append(new StringItem(StoreHelper.strings.get("D77"), describeResult(result[5])));
        form.addCommand(StoreHelper.backCommand);
        form.setCommandListener(this);
        return form;
    }

    private Form buildExportResultForm(boolean exported) {
        Form form = new Form(StoreHelper.strings.get("ST"));
        form.append(new StringItem(StoreHelper.strings.get("D78"), describeResult(exported)));
        form.addCommand(StoreHelper.backCommand);
        form.setCommandListener(this);
        return form;
    }

    /**
     * Maps a success flag to one of two localized strings.
     */
    private static String describeResult(boolean success) {
        return success ? StoreHelper.strings.get("D48") : StoreHelper.strings.get("D49");
    }
}
