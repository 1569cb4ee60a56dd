/*
 * Shared display settings: setFontSize turns a size index into a plain system font, which the
 * other screens read from font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

public final class AppContext {
	Font font;
	private int fontSize;
	int pageSize=10;
	int amountConstraints=TextField.DECIMAL;
	int[] buffer;
	String label;
	boolean enabled;
	
	public AppContext(){
		this.setFontSize(0);
		this.buffer=new int[16];
		this.label="";
		this.enabled=false;
	}
	
	/**
	 * 0, 1 and 2 pick small, medium and large; any other index falls back to medium.
	 */
	public final void setFontSize(int size){
		switch(size){
			case 0:
				this.fontSize=Font.SIZE_SMALL;
				break;
			case 1:
				this.fontSize=Font.SIZE_MEDIUM;
				break;
			case 2:
				this.fontSize=Font.SIZE_LARGE;
				break;
			default:
				this.fontSize=Font.SIZE_MEDIUM;
				break;
		}
		this.font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,this.fontSize);
	}
	
	/**
	 * The remainder is taken before abs, so -17 gives "7".
	 */
	public static String lastDigit(int value){
		return Integer.toString(Math.abs(value%10));
	}
}
