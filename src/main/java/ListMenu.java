/*
 * A popup list drawn into its own off-screen image. layout sizes the box from the item texts and
 * creates that image, and showAt places it. paint draws it onto the caller's Graphics, while
 * handleKey and itemAt move and pick the selection. Empty strings in items are drawn as separator
 * lines, not rows. layout must run after items are filled and before paint, which uses the image
 * it creates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {
	private int lineHeight = 0;
	private int padding = 0;
	private int width = 0;
	private int height = 0;
	private int originX = 0;
	private int originY = 0;
	int selected = 0;
	Image backBuffer;
	String[] items;
	private AppContext settings;
	boolean popupOpen = false;
	int itemCount;
	
	/**
	 * The font must already be set in settings; padding is half the width of one wide character.
	 */
	public ListMenu(AppContext settings,int count){
		this.settings=settings;
		this.items=new String[count];
		this.itemCount=count;
		this.lineHeight=this.settings.font.getHeight();
		this.padding=this.settings.font.stringWidth("国")/2;
	}
	
	// -1/-2 move the selection, -5/-6 choose it, -7 closes the menu
	public final int handleKey(int keycode){
		String label;
		switch(keycode){
		case -1:
			// Up wraps from the first item to the last; landing on a separator steps one item
			// further.
			this.selected=(this.selected==0)?(this.itemCount-1):(this.selected-1);
			label=this.items[this.selected];
			if(label.equals("")){this.selected--;}
			return -1;
		case -2:
			this.selected=(this.selected==(this.itemCount-1))?0:(this.selected+1);
			label=this.items[this.selected];
			if(label.equals("")){this.selected++;}
			return -1;
		case -5:
		case -6:
			this.popupOpen=false;
			return selected;
		case -7:
			this.popupOpen=false;
			return -1;
		default:
			return -1;
		}
	}
	
	public final void paint(Graphics g){
		Graphics ctx=this.backBuffer.getGraphics();
		ctx.setFont(this.settings.font);
		String label;
		ctx.setColor(255,255,255);
		ctx.fillRect(0,0,this.width,this.height);
		ctx.setColor(0,0,0);
		ctx.drawRect(0,0,this.width-1,this.height-1);
		ctx.drawRect(1,1,this.width-3,this.height-3);
		// Rows start 3 pixels down, inside the double border. A separator takes 5 pixels and a row
		// lineHeight+4, matching the height layout computes.
		int y=3;
		int textX=3+this.padding;
		for(int i=0;i<itemCount;i++){
			label=this.items[i];
			if(label.equals("")){
				ctx.setColor(0,0,0);
				ctx.drawLine(0,y+2,this.width,y+2);
				y+=5;
			}
			else{
				if(this.selected==i){
					ctx.setColor(47,99,151);
					ctx.fillRect(3,y,this.width-6,this.lineHeight+4);
					ctx.setColor(255,255,255);
					ctx.drawString(label,textX,y+2,0);
				}
				else{
					ctx.setColor(0,0,0);
					ctx.drawString(label,textX,y+2,0);
				}
				y+=this.lineHeight+4;
			}
		}
		g.drawImage(this.backBuffer,this.originX,this.originY,Graphics.TOP|Graphics.LEFT);
	}
	
	public final void layout(){
		int maxWidth=0;
		for(int i=0;i<itemCount;i++){
			maxWidth=(maxWidth<this.settings.font.stringWidth(this.items[i]))?this.settings.font.stringWidth(this.items[i]):maxWidth;
		}
		// Text width plus one padding on the left and three on the right.
		this.width=this.padding+maxWidth+(this.padding*3);
		int rows=0;
		int breaks=0;
		for(int i=0;i<itemCount;i++){
			if(this.items[i].equals("")){breaks++;}
			else{rows++;}
		}
		// 6 covers the top and bottom margins; with a font 12 high, three rows and one separator
		// give 6+3*16+5=59.
		this.height=6+(rows*(this.lineHeight+4))+(breaks*5);
		this.backBuffer=Image.createImage(this.width,this.height);
	}
	
	public final void showAt(int x,int y){
		this.originX=1;
		this.originY=y;
	}
	
	/**
	 * Rows are measured from originY with the same row and separator heights as paint. Returns -1
	 * for a separator, for a point outside the width, or for one past the last row.
	 */
	public final int itemAt(int px,int py){
		int breaks=0;
		for(int i=0;i<itemCount;i++){
			if(this.items[i].equals("")){breaks++;continue;}
			if(py>this.originY+(this.lineHeight+4)*(i-breaks)+5*breaks
				&&py<=this.originY+(this.lineHeight+4)*(i-breaks+1)+5*breaks
				&&px>=this.originX&&px<=this.originX+this.width){
				return i;
			}
		}
		return -1;
	}
}
