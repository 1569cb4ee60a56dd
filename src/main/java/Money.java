/*
 * MIDlet entry point. The constructor loads strings and shows a splash, startApp builds settings
 * and the home canvas once, and pauseApp records the current screen so that the next startApp
 * returns to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Money extends MIDlet {

    HomeCanvas mainScreen = null;
    private Displayable lastScreen = null;
    Display display;
    AppContext settings;

    public Money() {
        // Load the localized strings and show the splash screen while starting.
        StoreHelper.init();
        StoreHelper.strings.load("/lang.rc");
        display = Display.getDisplay(this);
        SplashCanvas splash = new SplashCanvas();
        display.setCurrent(splash);
    }

    protected void startApp(){
        // Only the first start builds settings, with font size 0 and 10 rows per page; later
        // starts reuse them.
        if (this.mainScreen == null) {
            this.settings=new AppContext();
            this.settings.setFontSize(0);
            this.settings.pageSize=10;
            mainScreen = new HomeCanvas(this,this.settings);
            lastScreen = this.mainScreen;
        }                
        display.setCurrent(lastScreen);       
    }

    protected void destroyApp(boolean unconditional){
        System.gc();
        notifyDestroyed();
    }

    protected void pauseApp(){
        lastScreen = display.getCurrent();
    }

    protected final void showMainScreen(){
        display.setCurrent(mainScreen);
    }


}
