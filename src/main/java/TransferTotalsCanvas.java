/*
 * Full-screen canvas that lists, for each account, the summed amounts of stored transfers into and
 * out of it, either over all transfers or only those within a date range. reloadRecords rebuilds
 * rows from record store "1012", with one TransferTotal per account created through addAccount,
 * and sorts them by the accounts' sortOrder. refreshList then fills the table with the current
 * page, and updatePageLabel writes the footer. Touch and key events funnel into handleKey, which
 * drives either the popup menu (show all, or open the date form) or selection and paging. The
 * form's OK in commandAction stores the bounds and rebuilds. reloadRecords must run before
 * refreshList, since paging reads rows.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class TransferTotalsCanvas extends Canvas implements CommandListener {
  private Money midlet;

  private AccountCanvas accounts;

  private ScreenView screen;

  private AppContext theme;
  
  /**
   * TransferTotal entries ordered by ascending sortKey. page is 1-based, and pageCount is always
   * at least 1.
   */
  private Vector rows;
  private int page = 1;
  private int pageCount = 1; 
  private int pageSize = 10; 
  /**
   * When true, reloadRecords counts only transfers whose date lies between fromDate and toDate,
   * both ends included.
   */
  boolean filtering = false;
  /**
   * yyyymmdd values compared as plain ints. They are set only by the OK command of the date form.
   */
  private int fromDate;
  private int toDate;
  private Form dateForm;
  private TextField fromField;
  private TextField toField;
  TransferTotalsCanvas(final Money midlet, AccountCanvas accounts, AppContext theme) {
    setFullScreenMode(true);
    this.accounts = accounts;
    this.midlet = midlet;
    pageSize = theme.pageSize;
    this.theme = theme;
    screen = new ScreenView(theme, getWidth(), getHeight(), 2, 3);
    
  
    screen.menu.items[0] = StoreHelper.strings.get("M21");
    screen.menu.items[1] = StoreHelper.strings.get("M24");
    // Runs after both item labels are set, so the layout sees them.
    screen.menu.layout();
    
    

    screen.table.setColumn(StoreHelper.strings.get("F01"),-1,0); // account
    screen.table.setColumn(StoreHelper.strings.get("F12"),1,1); // transferred in
    screen.table.setColumn(StoreHelper.strings.get("F13"),1,2); // transferred out
    rows = new Vector();    
    // Rows must exist before refreshList slices them into a page.
    reloadRecords();
    refreshList();
  }

  // Select the touched row, tab segment or popup menu item.
  protected final void pointerPressed(int x,int y){
	  
	  // With the popup closed, a press only highlights the touched row and tab segment. The action
	  // waits for the release on the same target.
	  if (!screen.menu.popupOpen) {
		    int row = screen.table.rowAt(y);
		    if (row >= 0) {
		    	screen.table.selectedRow = row;
			    repaint();
		    }
		    int seg = screen.tabBar.hitTest(x, y);
		    if (seg < 0) {
		     
		      // Skips the repaint below; a touched row was already repainted above.
		      return;
		    }
		    screen.tabBar.selected = seg;
		    
		  } else {
		    int item = screen.menu.itemAt(x, y);
		    if (item >= 0) {
		      screen.menu.selected = item;
		    }
		    
		  }
		  repaint();
	  
	  
  }

  protected final void pointerReleased(int x, int y) {

	  if (!screen.menu.popupOpen) {
	    int row = screen.table.rowAt(y);
	    // A release acts as Select only on a row that was already lastRow, so the first tap marks
	    // a row and a second tap on it selects.
	    if (row >= 0 && row == screen.table.selectedRow) {
	      if (screen.table.selectedRow == screen.table.lastRow) {
	      
	        handleKey(-5);
	      } else {
	        screen.table.lastRow = screen.table.selectedRow;
	      }
	      
	    updatePageLabel();
	    }
	    // Left soft-key area: from x 0 to 8 pixels past the width of the "SM" label, in the bottom
	    // strip one font height plus 4 pixels tall. For example, with font height 16 and screen
	    // height 320, y runs from 300 to 320.
	    if (x >=0 && x <= (8 + (theme.font.stringWidth(StoreHelper.strings.get("SM"))))) {
		      if (y >= (screen.height - theme.font.getHeight() - 4) && y <= screen.height) {
		    	  handleKey(-6);
		       
		        repaint();
		        return;
		      }
	  }
		    // Right soft-key area, measured the same way from the right edge with the "SR" label,
		    // maps to Back.
		    if (x >= (screen.width - (8 +theme.font.stringWidth(StoreHelper.strings.get("SR")))) && x <= screen.width) {
		      if (y >= (screen.height - theme.font.getHeight() - 4) && y <= screen.height) {
		    	  
			    handleKey(-7);
			    return;
			    }
		    }
		      
		    int seg = screen.tabBar.hitTest(x, y);
		    // A segment acts only if the release lands on the segment highlighted at press. The
		    // highlight is cleared afterwards either way.
		    if (seg >= 0 && seg == screen.tabBar.selected) {
		    	switch (seg) {
				     
				      case 0: // Previous page
				        handleKey(-3);
				        break;
				      case 1: // Up
				        handleKey(-1);
				        break;
				      case 2: // Enter
				        handleKey(-5);
				        break;
				
				      case 3: // Down
				        handleKey(-2);
				        break;
				      case 4: // Next page
				        handleKey(-4);
				        break;
			    }
			    
			  }
		    screen.tabBar.selected = -1;
		  repaint();
		    
			} else { // popup menu open
				
	  int item = screen.menu.itemAt(x, y);
	  // A release on the item chosen at press confirms it by feeding Select to the menu's key
	  // handling.
	  if (item >= 0 && screen.menu.selected == item) {
		handleKey(-5);
	    repaint();
	  } else if (item < 0) {
	    // A tap outside closes the menu on its release, so that tap reaches nothing beneath it.
	    screen.menu.popupOpen = false;
	    repaint();
	  }
	}
}
  
  protected final void keyPressed(int keycode) {
    handleKey(keycode);
    repaint();
  }

  /**
   * Held keys repeat moves and paging the same as single presses.
   */
  protected final void keyRepeated(int keycode) {
    handleKey(keycode);
    repaint();
  }

  private void handleKey(int keycode) {
    // While the popup is open, every key goes to the menu. A negative action leaves the menu
    // navigating, and the table never sees the key.
    if (screen.menu.popupOpen) {
      int action = screen.menu.handleKey(keycode);
      if (action >= 0) {
        switch (action) {
          case 0: // Show all
            filtering = false;
            // reloadRecords also resets to page 1 and the first row.
            reloadRecords();
            refreshList();
            return;
          case 1: // Filter by date range
            filtering = true;
            dateForm = new Form(StoreHelper.strings.get("M24"));
            
            
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            // Calendar.MONTH is zero-based, hence month + 1. The default range runs from the same
            // day one year back to today, packed as year*10000 + month*100 + day; for example,
            // month index 2 and day 5 give year*10000 + 305.
            int defaultFrom = ((year - 1) * 10000) + ((month + 1) * 100) + day;
            int defaultTo = ((year) * 10000) + ((month + 1) * 100) + day;
            
            
            // Eight digits fit a yyyymmdd value.
            fromField = new TextField(StoreHelper.strings.get("D07"),Integer.toString(defaultFrom),8, TextField.DECIMAL);
            dateForm.append(fromField);
            toField = new TextField(StoreHelper.strings.get("D08"),Integer.toString(defaultTo),8, TextField.DECIMAL);
            dateForm.append(toField);
            dateForm.addCommand(StoreHelper.backCommand);
            dateForm.addCommand(StoreHelper.okCommand);
            dateForm.setCommandListener(this);
            
            // filtering is already true, but the bounds change only when commandAction handles OK.
            midlet.display.setCurrent(dateForm);
           
            
            
            break;
         
        }
        
        return;
      }
      
      return;
    }
    switch (keycode) {
    case -7: // Back
    	
      midlet.display.setCurrent(midlet.mainScreen.stats.buildMainMenu());
      break;
      case -6: // Menu
        screen.menu.popupOpen = true;
        screen.menu.selected = 0;
        int menuHeight = screen.menu.backBuffer.getHeight();
        // Opens at x 1 with its lower edge above the bottom soft-key strip, which is one font
        // height plus 5 pixels tall.
        screen.menu.showAt(1, screen.height - menuHeight - (screen.context.font.getHeight() + 5));
        break;
      case -1: // Up
    	  screen.table.selectPrevRow();
    	  // Refreshes the footer for the newly selected row.
    	  updatePageLabel();
          screen.table.paint();
        break;
      
      case -2: // Down
    	  screen.table.selectNextRow();
    	  updatePageLabel();
          screen.table.paint();
        break;
      case -3: // Previous page
    	  
        // Page 1 wraps to the last page. The selection goes back to row 0 because the new page may
        // have fewer rows.
        if (page == 1) {
        	page = pageCount;
          
        } else {
        	page--;
        }
        screen.table.selectedRow = 0;
        refreshList();
        break;
        
      case -4: // Next page
    	  
        if (page == pageCount) {
          page = 1; // wrap to the first page
        } else {
        	page++;
        }
        screen.table.selectedRow = 0;
        refreshList();
        break;
      case -5: // Select
    	  break;
    }
  }

  public final void reloadRecords() {
	  // The rebuilt rows open at their first page.
	  page = 1;
	  screen.table.selectedRow = 0;
     RecordStore store = null;
     RecordEnumeration en = null;
     rows.removeAllElements();
     TransferTotal total;   
    try {
      // true creates the store if it does not exist yet.
      store = RecordStore.openRecordStore("1012", true);

      en = store.enumerateRecords(null, null, true);
      int i = 0;
     
    

       while (en.hasNextElement()) {
         int id = en.nextRecordId();
         byte[] buf = store.getRecord(id);
         Transfer transfer = new Transfer(buf);
         
         // Keeps the enumeration's record id on the transfer.
         transfer.recordId = id;
         // The gauge advances on records 0, 10, 20 and so on, once per ten records read.
         if (i % 10 == 0) {
        	 StoreHelper.advanceGauge();
         }
         i++;
         
         if (filtering) {
        	 if (transfer.date >= fromDate && transfer.date <= toDate) {
        		 // Both accounts are added first, so the loop always finds their totals.
        		 // transfer.fromAccountId receives the amount as out and transfer.toAccountId as in. If
        		 // the two are equal, one row gets both.
        		 addAccount(transfer.fromAccountId);	 
        	 
                 addAccount(transfer.toAccountId);
                 for (int j = 0; j < rows.size(); j++) {
                    total = (TransferTotal) rows.elementAt(j);
             
                   if (total.accountId == transfer.fromAccountId) {
                      
                	   total.transferOut += transfer.amount;
                     }
                   if (total.accountId == transfer.toAccountId) {
                     
                	   total.transferIn += transfer.amount;
                      }
                 }
             }
        	
         }
        	 else {
         
	         // Unfiltered, every transfer counts, with the same in/out rule as above.
	         addAccount(transfer.fromAccountId);
	         addAccount(transfer.toAccountId);
	         for (int h = 0; h < rows.size(); h++) {  
	        	 total = (TransferTotal) rows.elementAt(h);
	        
	
	         
	        	 
	            if (total.accountId == transfer.fromAccountId) {
	                
	            	total.transferOut += transfer.amount;
	              }
	            if (total.accountId == transfer.toAccountId) {
	              
	            	total.transferIn += transfer.amount;
	
	               }
	         }
        	 }
        
       }
     
       
      

    } catch (Exception e) {
    } finally {
      // Any failure while reading ends the loop. The rows gathered so far are kept and still
      // sorted, and the finally block releases the enumeration and store.
      if (en != null) {
        try {
          en.destroy();
        } catch (Exception ignore) {
          
        }
      }
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception ignore) {
          
        }
      }
    }
   // sort the account totals by their sort key
  TransferTotal total1;
   TransferTotal total2;
   
   
   // Bubble sort that stops after a pass with no swap. Equal keys never swap, so their order stays
   // as read. For example, keys 3,1,2 become 1,3,2 and then 1,2,3 in pass one, and pass two makes
   // no swap and ends the sort.
   boolean swapped = true;
   for (int x = 0; swapped == true && x < rows.size()-1; x++) {
     swapped = false;
     for (int i = 0; i < rows.size() - x - 1; i++) {
      total1 = (TransferTotal) rows.elementAt(i);
      total2 = (TransferTotal) rows.elementAt(i+1);
       if (total1.sortKey > total2.sortKey) {
         TransferTotal temp = (TransferTotal) rows.elementAt(i);
         rows.setElementAt(rows.elementAt(i+1), i);
         rows.setElementAt(temp, i + 1);
         swapped = true;
       }
     }
   }
  }
  
  public final void commandAction(Command c, Displayable d) {
	    if (c == StoreHelper.backCommand) {
	      // Back leaves the rows, the bounds and the filtering flag as they are.
	      midlet.display.setCurrent(this);
	    }
	    if (c == StoreHelper.okCommand){
	    	// Replaces the filter bounds, then rebuilds the rows and returns to this canvas. A date
	    	// that is no number keeps the form up, and the rows as they were.
	    	try {
	    	  fromDate = Integer.valueOf(fromField.getString()).intValue();
	    	  toDate = Integer.valueOf(toField.getString()).intValue();
	    	} catch (NumberFormatException e) {
	    	  return;
	    	}
	        // Runs with the new bounds because filtering was set when the form was opened.
	        reloadRecords(); 
	        refreshList();
	        midlet.display.setCurrent(this);

	    }
	  }
  /**
   * Adds at most one total per account id and returns false for a duplicate. sortKey comes from
   * the last matching entry, or is 0 if none matches.
   */
  private boolean addAccount(int accountId) {
    TransferTotal total = new TransferTotal(this);
    // Linear search over rows, so each call costs one pass over the accounts already added.
    for (int i = 0; i < rows.size(); i++) {
             TransferTotal existing = (TransferTotal) rows.elementAt(i);
             if (existing.accountId == accountId) {
                 return false;
             }
     }
             total.accountId = accountId;
             int top = 0;
             // Also a linear pass over accounts.entries, without an early exit, so a later match
             // overrides an earlier one.
             for (int j = 0; j < accounts.entries.size(); j++) {
                 Account entry = (Account) accounts.entries.elementAt(j);
                 
                 if (entry.accountId == accountId) {
                	 
                     top = entry.sortOrder;
                 }

            }
             total.sortKey = top;
             rows.addElement(total);
  return true;
  }
  // Draw the screen into the back buffer and show it.

  protected final void paint(Graphics g) {
    // Full screen is requested again on each paint before the screen renders and its buffer is
    // drawn at the origin.
    setFullScreenMode(true);
    screen.paint();
    g.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT); // Blit backbuffer in one call
  }
  
  private void updatePageLabel() {
	  // pageCount is rows.size() divided by pageSize, rounded up, with a minimum of 1. For
	  // example, 23 rows with pageSize 10 give 2 + 1 = 3 pages.
	  pageCount = rows.size()/pageSize;
      pageCount = (rows.size()%pageSize > 0) ? (pageCount + 1) : pageCount;
      pageCount = (pageCount == 0) ? 1 : pageCount;
      // Full pages show pageSize rows, and the last partial page shows the remainder. With 23
      // rows, pages 1 and 2 show 10 and page 3 shows 3. With no rows, pageCount is 1 and
      // visibleRows is 0.
      int visibleRows = (page <= rows.size()/pageSize) ? pageSize : (rows.size()%pageSize);
      
	  for (int i = 0; i < visibleRows; i++) {
	      // The footer is set only when the selected row lies within the visible rows. Otherwise
	      // it stays as refreshList cleared it.
	      if (i == screen.table.selectedRow) {
	    	  TransferTotal total = (TransferTotal) rows.elementAt(((page - 1) * pageSize) + i);
	    	  String pageNo = Integer.toString(page) + "/" + Integer.toString(pageCount); 
	    	  // The footer shows the selected row's transfers in minus out and "page/pageCount".
	    	  screen.table.setFooterText(StoreHelper.strings.get("F24") + StoreHelper.formatCents(total.transferIn - total.transferOut),pageNo); 
	      }
	      
	  } 
  }
  
// Rebuild the table rows of the current page.
  public final void refreshList() {
	    
	    pageCount = rows.size()/pageSize;
        pageCount = (rows.size()%pageSize > 0) ? (pageCount + 1) : pageCount;
        pageCount = (pageCount == 0) ? 1 : pageCount;
        int visibleRows = (page <= rows.size()/pageSize) ? pageSize : (rows.size()%pageSize);
       
	  
	 // The table is told how many rows this page holds before the rows are filled.
	 screen.table.visibleRows = visibleRows;
	 
	  screen.table.clearRows();
      // Cleared first, so an empty page ends with an empty footer.
      screen.table.setFooterText("","");	  
	  for (int i = 0; i < visibleRows; i++) {
		  // Global index is (page - 1) * pageSize + i. For example, page 3 with pageSize 10 starts
		  // at row 20.
		  TransferTotal total = (TransferTotal) rows.elementAt(((page - 1) * pageSize) + i);
		  String[] cells = new String[3];
			  
			  int accountId = total.accountId;
			  String name = "";
			  
			  // The first entry whose accountId matches supplies the title. If none matches, the
			  // title is empty.
			  for (int j=0; j<accounts.entries.size(); j++) {

			    Account	s = (Account)accounts.entries.elementAt(j);
			     
			    if (s.accountId == accountId) { 
				 name = s.title;
			  		break;
			    }
			  }
			  cells[0] = name;
			  cells[1] = StoreHelper.formatCents(total.transferIn);
			  cells[2] = StoreHelper.formatCents(total.transferOut);
			  
			  screen.table.setRow(cells, i);
				   
		}  
	 // Runs after the rows are set, so the footer matches the rebuilt page.
	 updatePageLabel();
  }
  
}
