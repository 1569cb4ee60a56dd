/*
 * An entry travels as bytes: serialize writes the date as an int and then five strings with
 * writeUTF, and the byte constructor reads them back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One entry of the account password list. serialize, the byte constructor, saveFile and loadFile must all use the same
 * field order.
 */
public final class PasswordEntry {
	/**
	 * The record store id, set by the caller after reading or adding; it is not part of the bytes.
	 */
	int id;
	int date;
	String title;
	String userName;
	String password;
	String url;
	String note;
	
	public PasswordEntry(){
		this.date=0;
		this.title="";
		this.userName="";
		this.password="";
		this.url="";
		this.note="";
	}
	
	public PasswordEntry(byte[] data){
		ByteArrayInputStream inArray=new ByteArrayInputStream(data);
		DataInputStream in=new DataInputStream(inArray);
		// A short or damaged array stops decoding quietly, leaving the later fields null.
		try{
			this.date=in.readInt();
			this.title=in.readUTF();
			this.userName=in.readUTF();
			this.password=in.readUTF();
			this.url=in.readUTF();
			this.note=in.readUTF();
			inArray.close();
			in.close();
		}catch(Exception e){}
	}
	
	public final byte[] serialize(){
		byte[] data=null;
		try{
			ByteArrayOutputStream outArray=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(outArray);
			out.writeInt(this.date);
			out.writeUTF(this.title);
			out.writeUTF(this.userName);
			out.writeUTF(this.password);
			out.writeUTF(this.url);
			out.writeUTF(this.note);
			data=outArray.toByteArray();
			outArray.close();
			out.close();
		}catch(Exception e){}
		// null if writing failed.
		return data;
	}
}
