/*
 * Static helpers shared by the screens. init must run first to build the wait form with its gauge,
 * the string table and the OK and back commands. Each record helper opens a named store, creating
 * it if absent, does one operation and closes it, swallowing any failure. formatCents and
 * parseCents convert between amounts in cents and decimal text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

public final class StoreHelper {
	public static Form waitForm;
	private static int progress;
	private static Gauge gauge;
	public static StringTable strings;
	public static Command okCommand;
	public static Command backCommand;
	
	public static void init(){
		waitForm=new Form("请稍候...");
		progress=0;
		gauge=new Gauge(null,false,9,0);
		strings=new StringTable();
		okCommand=new Command("确定",Command.OK,3);
		backCommand=new Command("返回",Command.BACK,2);
		showGauge();
	}
	
	public static void showGauge(){
		waitForm.append(gauge);
	}
	public static void resetGauge(){
		progress=0;
		gauge.setValue(progress);
	}
	public static void advanceGauge(){
		progress++;
		// The gauge range is 0 to 9, so the shown value cycles through 0 to 9 while progress keeps
		// counting.
		gauge.setValue(progress%10);
	}
	
	public static void deleteStore(String name){
		try{RecordStore.deleteRecordStore(name);}
		catch(Exception e){}
	}
	
	public static int addRecord(String store,byte[] data){
		RecordStore rs=null;
		// Stays 0 when opening or adding fails; the store numbers records from 1, so 0 means
		// nothing was added.
		int result=0;
		try{
			rs=RecordStore.openRecordStore(store,true);
			result=rs.addRecord(data,0,data.length);
			rs.closeRecordStore();
		}catch(Exception e){
		}finally{
			if(rs!=null){try{rs.closeRecordStore();}catch(Exception e){}}
		}
		return result;
	}
	
	public static void setRecord(String store,int id,byte[] data){
		RecordStore rs=null;
		try{
			rs=RecordStore.openRecordStore(store,true);
			rs.setRecord(id,data,0,data.length);
			rs.closeRecordStore();
		}catch(Exception e){
		}finally{
			if(rs!=null){try{rs.closeRecordStore();}catch(Exception e){}}
		}
	}
	
	public static void deleteRecord(String store,int id){
		RecordStore rs=null;
		try{
			rs=RecordStore.openRecordStore(store,true);
			rs.deleteRecord(id);
			rs.closeRecordStore();
		}catch(Exception e){
		}finally{
			if(rs!=null){try{rs.closeRecordStore();}catch(Exception e){}}
		}
	}
	
	public static String formatCents(long value){
		// The sign is written first, then the magnitude is formatted: 1234 gives "12.34" and -5
		// gives "-0.05".
		StringBuffer out=(value>=0)?new StringBuffer(""):new StringBuffer("-");
		value=(value>=0)?value:-value;
		out.append(value/100);
		out.append('.');
		// Pads a one-digit remainder with 0, so 305 becomes "3.05" rather than "3.5".
		if((value%100)>9){out.append(value%100);}
		else{out.append(0);out.append(value%100);}
		return out.toString();
	}
	
	/**
	 * "12.3" gives 1230, "12.34" gives 1234 and "-5" gives -500. With more than two decimals the
	 * fraction is dropped, so "12.345" gives 1200. An empty string or a non-digit throws
	 * NumberFormatException.
	 */
	public static long parseCents(String s){
		long result;
		boolean neg=false;
		if(s.equals("0")||s.equals("-0")){result=0;}
		else{
			if(s.startsWith("-")){
				s=s.substring(1,s.length());
				neg=true;
			}
			if(s.indexOf(".")!=-1){
				result=Long.parseLong(s.substring(0,s.indexOf(".")))*100;
				// A distance of 2 from the dot to the end means one decimal digit, worth tens of
				// cents; 3 means two digits.
				if((s.length()-s.indexOf("."))==2){
					result+=Long.parseLong(s.substring(s.indexOf(".")+1,s.length()))*10;
				}
				else if((s.length()-s.indexOf("."))==3){
					result+=Long.parseLong(s.substring(s.indexOf(".")+1,s.indexOf(".")+3));
				}
			}
			else{
				result=Long.parseLong(s)*100;
			}
			if(neg){result=-result;}
		}
		return result;
	}
	
	/**
	 * 12345 gives "5"; fewer than four digits make substring throw.
	 */
	public static String dropFirstFour(int id){
		String s=Integer.toString(id);
		return s.substring(4);
	}
}
