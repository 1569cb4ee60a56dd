/*
 * Entries are read from the record store, decoded, ordered by sortByDate, and refreshPage copies
 * one page of them into the table of the shared ScreenView. Keys and pointer taps both end in
 * handleKey, which either drives the popup menu or pages, moves and edits rows. The add and edit
 * Forms share the same TextField members, and commandAction tells them apart by the Displayable it
 * gets before writing changes to both the store and the list. saveFile and loadFile copy entries
 * to and from a file in the field order of PasswordEntry.serialize.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen paged list of PasswordEntry records from store "2011", sorted newest date first, with
 * a popup menu to add, edit and delete entries.
 */
public final class PasswordBookCanvas extends Canvas implements CommandListener {
	private NotesMenu notesMenu;
	private ScreenView layout;
	private int pageSize=10;
	/**
	 * Entries in display order; the index (page-1)*pageSize+selectedRow maps a table row back to
	 * its entry.
	 */
	private Vector records;
	private int page=1;
	private int pageCount=1;
	private Form addForm;
	private Form editForm;
	/**
	 * These fields hold the inputs of whichever of addForm or editForm was built last.
	 */
	private TextField nameField;
	private TextField userNameField;
	private TextField passwordField;
	private TextField urlField;
	private TextField noteField;
	private AppContext settings;
	
	PasswordBookCanvas(NotesMenu notesMenu,AppContext settings){
		super.setFullScreenMode(true);
		this.notesMenu=notesMenu;
		this.pageSize=settings.pageSize;
		this.settings=settings;
		this.layout=new ScreenView(settings,super.getWidth(),super.getHeight(),3,2);
		this.layout.menu.items[0]=StoreHelper.strings.get("M01");
		this.layout.menu.items[1]=StoreHelper.strings.get("M02");
		this.layout.menu.items[2]=StoreHelper.strings.get("M05");
		// The menu's item texts must be set before this call, since it sizes the menu and makes
		// the image that handleKey needs to place it.
		this.layout.menu.layout();
		this.layout.table.setColumn(StoreHelper.strings.get("F10"),-1,0);
		this.layout.table.setColumn(StoreHelper.strings.get("F06"),-1,1);
		this.records=new Vector();
		// Records load before the first refreshPage, so the first page already has rows.
		this.loadRecords();
		super.setCommandListener(this);
		this.refreshPage();
	}
	
	protected final void pointerPressed(int x,int y){
		int item;
		int cell;
		// While the menu is closed, a press selects a table row and a tab cell. While it is open,
		// a tap outside the menu closes it on its release.
		if(!this.layout.menu.popupOpen){
			if((item=this.layout.table.rowAt(y))>=0){
				this.layout.table.selectedRow=item;
				super.repaint();
			}
			if((cell=this.layout.tabBar.hitTest(x,y))<0){return;}
			this.layout.tabBar.selected=cell;
		}
		else{
			if((item=this.layout.menu.itemAt(x,y))>=0){
				this.layout.menu.selected=item;
			}
		}
		super.repaint();
	}
	
	protected final void pointerReleased(int x,int y){
		if(!this.layout.menu.popupOpen){
			int row;
			// A release on the row the press chose that is also lastRow opens the edit form, so a
			// second tap on a row edits it; otherwise that row becomes lastRow.
			if((row=this.layout.table.rowAt(y))>=0){
				if(row==this.layout.table.selectedRow){
					if(this.layout.table.selectedRow==this.layout.table.lastRow){handleKey(-5);}
					else{this.layout.table.lastRow=this.layout.table.selectedRow;}
				}
			}
			// The bottom-left area, as wide as the SM label plus 8 and as tall as the font plus 4,
			// acts as the menu soft key.
			if(x>=0&&x<=this.settings.font.stringWidth(StoreHelper.strings.get("SM"))+8&&y>=(this.layout.height-this.settings.font.getHeight()-4)&&y<=this.layout.height){
				handleKey(-6);
				super.repaint();
				return;
			}
			// The matching bottom-right area under the SR label goes back.
			if(x>=(this.layout.width-this.settings.font.stringWidth(StoreHelper.strings.get("SR"))-8)&&x<=this.layout.width&&y>=(this.layout.height-this.settings.font.getHeight()-4)&&y<=this.layout.height){
				handleKey(-7);return;
			}
			int cell;
			// A tab acts only if it is released on the cell the press selected. Cells 0 to 4 turn
			// back a page, move up, edit, move down and turn forward a page.
			if((cell=this.layout.tabBar.hitTest(x,y))>=0){
				if(cell==this.layout.tabBar.selected){
					switch(cell){
						case 0:
							handleKey(-3);
							break;
						case 1:
							handleKey(-1);
							break;
						case 2:
							handleKey(-5);
							break;
						case 3:
							handleKey(-2);
							break;
						case 4:
							handleKey(-4);
							break;
					}
				}
			}
			// Clearing the tab selection ends the press highlight whatever the outcome.
			this.layout.tabBar.selected=-1;
			super.repaint();
			return;
		}
		int item;
		if((item=this.layout.menu.itemAt(x,y))>=0){
			// A menu item fires only when the release lands on the item the press selected.
			if(this.layout.menu.selected==item){
				handleKey(-5);
				super.repaint();
			}
		}
		else{
			// A tap outside the menu closes it on its release, so that tap reaches nothing
			// beneath it.
			this.layout.menu.popupOpen=false;
			super.repaint();
		}
	}
	
	protected final void keyPressed(int keycode){
		handleKey(keycode);
		super.repaint();
	}
	
	protected final void keyRepeated(int keycode){
		handleKey(keycode);
		super.repaint();
	}
	
	// key codes: -1/-2 move the row, -3/-4 turn the page, -5 edits, -6 opens the menu, -7 goes back
	private void handleKey(int keycode){
		int action;
		PasswordEntry row;
		// While the popup is open, every key goes to the menu. A result of 0, 1 or 2 adds, edits
		// or deletes, and -1 means the key only moved or closed the menu.
		if(this.layout.menu.popupOpen){
			if((action=this.layout.menu.handleKey(keycode))>=0){
				switch(action){
					case 0:
						this.addForm=new Form(StoreHelper.strings.get("M01"));
						this.nameField=new TextField(StoreHelper.strings.get("D01"),"",20,TextField.ANY);
						this.addForm.append(this.nameField);
						this.userNameField=new TextField(StoreHelper.strings.get("D24"),"",32,TextField.ANY);
						this.addForm.append(this.userNameField);
						this.passwordField=new TextField(StoreHelper.strings.get("D25"),"",32,TextField.ANY);
						this.addForm.append(this.passwordField);
						this.urlField=new TextField(StoreHelper.strings.get("D26"),"",32,TextField.ANY);
						this.addForm.append(this.urlField);
						this.noteField=new TextField(StoreHelper.strings.get("D04"),"",32,TextField.ANY);
						this.addForm.append(this.noteField);
						this.addForm.addCommand(StoreHelper.backCommand);
						this.addForm.addCommand(StoreHelper.okCommand);
						this.addForm.setCommandListener(this);
						this.notesMenu.midlet.display.setCurrent(this.addForm);
						break;
					case 1:
						if(this.records.size()>0){
							this.notesMenu.midlet.display.setCurrent(buildEditForm());
						}
						break;
					case 2:
						if(this.records.size()>0){
							// Delete removes the record from the store first, then from the list,
							// and the selection goes back to the first row before the page is
							// rebuilt.
							row=(PasswordEntry)this.records.elementAt((this.page-1)*this.pageSize+this.layout.table.selectedRow);
							StoreHelper.deleteRecord("2011",row.id);
							this.records.removeElement(row);
							this.layout.table.selectedRow=0;
							this.refreshPage();
						}
						break;
				}
			}
		}
		else{
			switch(keycode){
				case -7:
					this.notesMenu.midlet.display.setCurrent(this.notesMenu.menuList);
					break;
				case -6:
					this.layout.menu.popupOpen=true;
					this.layout.menu.selected=0;
					// The menu's bottom sits just above the soft key bar: screen height minus menu
					// height minus font height minus 5.
					this.layout.menu.showAt(1,this.layout.height-this.layout.menu.backBuffer.getHeight()-this.layout.context.font.getHeight()-5);
					break;
				case -5:
					if(this.records.size()>0){
						this.notesMenu.midlet.display.setCurrent(buildEditForm());
					}
					break;
				case -4:
					// Paging wraps both ways and resets both selection fields, so a first tap on
					// the new page doesn't count as a second tap.
					if(this.page==this.pageCount){this.page=1;}
					else{this.page++;}
					this.layout.table.selectedRow=0;
					this.layout.table.lastRow=0;
					this.refreshPage();
					break;
				case -3:
					if(this.page==1){this.page=this.pageCount;}
					else{this.page--;}
					this.layout.table.selectedRow=0;
					this.layout.table.lastRow=0;
					this.refreshPage();
					break;
				case -2:
					this.layout.table.selectNextRow();
					this.layout.table.paint();
					break;
				case -1:
					this.layout.table.selectPrevRow();
					this.layout.table.paint();
					break;
			}
		}
		super.repaint();
	}
	
	protected final void paint(Graphics display){
		super.setFullScreenMode(true);
		this.layout.paint();
		// The whole screen is copied from the static RecordTable.buffer image after layout.paint.
		display.drawImage(RecordTable.buffer,0,0,Graphics.TOP|Graphics.LEFT);
	}
	
	private void loadRecords(){
		this.records.removeAllElements();
		PasswordEntry entry=null;
		RecordStore rs=null;
		RecordEnumeration re;
		int id;
		byte[] data;
		try{
			// The store is created if absent, and records come in no set order, hence the sort
			// below. An exception ends reading quietly and keeps the entries already read.
			rs=RecordStore.openRecordStore("2011",true);
			re=rs.enumerateRecords(null,null,false);
			while(re.hasNextElement()){
				id=re.nextRecordId();
				data=rs.getRecord(id);
				entry=new PasswordEntry(data);
				// The record id is kept so later edits and deletes address the same record.
				entry.id=id;
				this.records.addElement(entry);
			}
			rs.closeRecordStore();
		}catch(Exception e){}
		this.sortByDate();
	}
	
	public final void commandAction(Command c,Displayable s){
		PasswordEntry entry;
		if(c==StoreHelper.backCommand){
			this.notesMenu.midlet.display.setCurrent(this);
		}
		else if(s==this.addForm){
			// An entry with an empty name is not saved, yet the form still closes.
			if(this.nameField.getString().length()>0){
				String title=this.nameField.getString();
				String userName=this.userNameField.getString();
				String password=this.passwordField.getString();
				String url=this.urlField.getString();
				String note=this.noteField.getString();
				Calendar now=Calendar.getInstance();
				int year=now.get(Calendar.YEAR);
				int month=now.get(Calendar.MONTH);
				int date=now.get(Calendar.DATE);
				// Packs the date as a sortable yyyymmdd number. Calendar months count from 0, so
				// month index 2, day 5 of year Y gives Y*10000+305.
				int entryDate=(year*(10000))+((month+1)*100)+date;
				entry=new PasswordEntry();
				entry.date=entryDate;
				entry.title=title;
				entry.userName=userName;
				entry.password=password;
				entry.url=url;
				entry.note=note;
				// The id from the store is kept for later set and delete calls; it is 0 if adding
				// failed.
				entry.id=StoreHelper.addRecord("2011",entry.serialize());
				this.records.addElement(entry);
				this.sortByDate();
				this.refreshPage();
			}
			this.notesMenu.midlet.display.setCurrent(this);
		}
		else if(s==this.editForm){
			String title=this.nameField.getString();
			String userName=this.userNameField.getString();
			String password=this.passwordField.getString();
			String url=this.urlField.getString();
			String note=this.noteField.getString();
			// The date is left as it was, so the entry keeps its place and no re-sort is needed.
			entry=(PasswordEntry)this.records.elementAt((this.page-1)*this.pageSize+this.layout.table.selectedRow);
			entry.title=title;
			entry.userName=userName;
			entry.password=password;
			entry.url=url;
			entry.note=note;
			StoreHelper.setRecord("2011",entry.id,entry.serialize());
			this.refreshPage();
			this.notesMenu.midlet.display.setCurrent(this);
		}
		super.repaint();
	}
	
	private Form buildEditForm(){
		this.editForm=new Form(StoreHelper.strings.get("M02"));
		// Fields are prefilled from the entry under the selected row of the current page.
		PasswordEntry entry=(PasswordEntry)this.records.elementAt((this.page-1)*this.pageSize+this.layout.table.selectedRow);
		this.nameField=new TextField(StoreHelper.strings.get("D01"),entry.title,20,TextField.ANY);
		this.editForm.append(this.nameField);
		this.userNameField=new TextField(StoreHelper.strings.get("D24"),entry.userName,32,TextField.ANY);
		this.editForm.append(this.userNameField);
		this.passwordField=new TextField(StoreHelper.strings.get("D25"),entry.password,32,TextField.ANY);
		this.editForm.append(this.passwordField);
		this.urlField=new TextField(StoreHelper.strings.get("D26"),entry.url,32,TextField.ANY);
		this.editForm.append(this.urlField);
		this.noteField=new TextField(StoreHelper.strings.get("D04"),entry.note,32,TextField.ANY);
		this.editForm.append(this.noteField);
		this.editForm.addCommand(StoreHelper.backCommand);
		this.editForm.addCommand(StoreHelper.okCommand);
		this.editForm.setCommandListener(this);
		return this.editForm;
	}
	
	private void sortByDate(){
		// sorted is true while the last pass swapped something; a pass with no swap ends the outer
		// loop.
		boolean sorted=true;
		PasswordEntry cur;
		PasswordEntry next;
		// A bubble sort by date, highest first; equal dates are never swapped, so their order is
		// kept.
		for(int i=0;sorted&&i<(this.records.size()-1);i++){
			sorted=false;
			for(int j=0;j<(records.size()-i-1);j++){
				cur=(PasswordEntry)this.records.elementAt(j);
				next=(PasswordEntry)this.records.elementAt(j+1);
				if(cur.date<next.date){
					PasswordEntry temp=(PasswordEntry)this.records.elementAt(j);
					this.records.setElementAt(this.records.elementAt(j+1),j);
					this.records.setElementAt(temp,j+1);
					sorted=true;
				}
			}
		}
	}
	
	private void refreshPage(){
		// Ceiling division with a floor of one page: 23 entries at 10 a page give 2, then 3, and
		// no entries give 1.
		this.pageCount=this.records.size()/this.pageSize;
		this.pageCount=((this.records.size()%this.pageSize)>0)?this.pageCount+1:this.pageCount;
		this.pageCount=(this.pageCount==0)?1:this.pageCount;
		// After a delete empties the last page, the list shows the page before it.
		this.page=(this.page>this.pageCount)?this.pageCount:this.page;
		// Only a page past the full pages holds the remainder: with 23 entries, page 3 shows 3
		// rows and pages 1 and 2 show 10.
		int displayed=(this.page>(this.records.size()/this.pageSize))?this.records.size()%this.pageSize:this.pageSize;
		this.layout.table.visibleRows=displayed;
		this.layout.table.clearRows();
		PasswordEntry entry;
		for(int i=0;i<displayed;i++){
			entry=(PasswordEntry)this.records.elementAt((this.page-1)*this.pageSize+i);
			String[] row={entry.title,entry.note};
			this.layout.table.setRow(row,i);
		}
		this.layout.table.setFooterText(StoreHelper.strings.get("SM31"),Integer.toString(page)+"/"+Integer.toString(this.pageCount));
	}
	
	public final boolean saveFile(String directory){
		boolean success=false;
		FileConnection fc;
		DataOutputStream out;
		PasswordEntry entry;
		try{
			// An existing file is deleted and created again, so no bytes from a longer old file
			// remain.
			if(!(fc=(FileConnection)Connector.open(directory+"money.008",Connector.READ_WRITE)).exists()){
				fc.create();
			}
			else{
				fc.delete();
				fc.create();
			}
			out=fc.openDataOutputStream();
			// No count is written; loadFile reads entries until the stream ends. The field order
			// must match PasswordEntry.serialize.
			for(int i=0;i<this.records.size();i++){
				entry=(PasswordEntry)this.records.elementAt(i);
				out.writeInt(entry.date);
				out.writeUTF(entry.title);
				out.writeUTF(entry.userName);
				out.writeUTF(entry.password);
				out.writeUTF(entry.url);
				out.writeUTF(entry.note);
			}
			out.close();
			fc.close();
			// Reached only when every entry was written and both streams were closed; any
			// exception leaves false.
			success=true;
		}catch(Exception e){}
		return success;
	}
	
	/**
	 * Appends each entry of the file to store "2011" without touching any canvas list; a canvas
	 * built afterwards picks them up through loadRecords.
	 */
	public static void loadFile(String filename){
		FileConnection fc=null;
		DataInputStream in=null;
		try{
			in=(fc=(FileConnection)Connector.open(filename+"money.008")).openDataInputStream();
			// One object serves for all entries, since each is turned into bytes before the next
			// read.
			PasswordEntry entry=new PasswordEntry();
			// The loop ends only through an exception, normally end of file; a partly read last
			// entry is not stored.
			while(true){
				entry.date=in.readInt();
				entry.title=in.readUTF();
				entry.userName=in.readUTF();
				entry.password=in.readUTF();
				entry.url=in.readUTF();
				entry.note=in.readUTF();
				entry.id=StoreHelper.addRecord("2011",entry.serialize());
			}
		}catch(Exception e){
			try{
				// Closing happens here because the catch is the loop's only way out.
				if(fc!=null){if(in!=null){in.close();}fc.close();}
			}catch(Exception x){}
		}
	}
}
