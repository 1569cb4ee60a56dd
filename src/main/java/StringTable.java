import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public final class StringTable {
	private Hashtable table;
	
	/**
	 * Each line is a key, then a space or tab, then the value. One character before each newline
	 * is dropped from the value; the last line keeps its full value when it has no newline.
	 */
	public final void load(String filename){
		if(this.table==null){this.table=new Hashtable();}
		else{this.table.clear();}
		InputStream in=this.getClass().getResourceAsStream(filename);
		StringBuffer sb=new StringBuffer();
		String item=null;
		String line;
		String value;
		int next;
		// The file is decoded as one stream and read in blocks of characters, so neither a
		// character nor a key or value is cut where one block ends and the next begins.
		char[] data=new char[8192];
		try{
			Reader reader=new InputStreamReader(in,"UTF-8");
			next=reader.read(data);
			boolean readingKey=true;
			while(next>0){
				line=new String(data,0,next);
				for(int i=0;i<line.length();i++){
					char c=line.charAt(i);
					if(readingKey&&(c==' '||c=='\t')){
						item=sb.toString();
						sb.delete(0,sb.length());
						readingKey=false;
					}
					else if(!readingKey&&c=='\n'){
						// Lines with an empty key are skipped.
						if(item!=null&&item.length()>0){
							value=sb.toString();
							this.table.put(item,value.substring(0,value.length()-1));
						}
						item=null;
						sb.delete(0,sb.length());
						readingKey=true;
					}
					else{sb.append(c);}
				}
				next=reader.read(data);
			}
			if(item!=null&&item.length()>0){
				this.table.put(item,sb.toString());
			}
			in.close();
		}catch(Exception ex){}
	}
	
	/**
	 * load must run first, because the table is null until then. A missing key returns the key
	 * itself, so the screen shows the key code.
	 */
	public final String get(String key){
		Object value;
		if((value=this.table.get(key))==null){return key;}
		else{return (String)value;}
	}
}
