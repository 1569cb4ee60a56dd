/*
 * Full-screen splash that fills the screen black and draws a fixed startup message in white, using
 * the medium system font.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Canvas {

    protected final void paint(Graphics g) {
        this.setFullScreenMode(true);
        int w = this.getWidth();
        int h = this.getHeight();

        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        


        
        String s = "正在启动……";
        g.setFont(f);
        g.setColor(255, 255, 255);
        // Centered horizontally, with the top one font height above the middle; for example, width
        // 240 and text width 100 give x 70.
        g.drawString(s, w / 2 - f.stringWidth(s) / 2, h / 2 - f.getHeight(), 0);
    }
}
