/*
 * Lays out five equal cells along the bottom of the screen, between margins on each side as wide
 * as a fixed label plus 8. It draws the arrow labels with the selected cell shaded, and maps a tap
 * to its cell. draw and hitTest compute the same geometry, so they must change together; selected
 * is -1 when no cell is shaded.
 */
import javax.microedition.lcdui.Graphics;

public final class TabBar
{

    TabBar(int width, int height, AppContext theme)
    {
        labels = (new String[] {
            "←", "↑", "●", "↓", "→"
        });
        selected = -1;
        this.width = width;
        this.height = height;
        this.theme = theme;
    }

    public final void draw(Graphics g)
    {
        int x = theme.font.stringWidth("菜单") + 8,
            y = height - theme.font.getHeight() - 2;
        // For example, width 240 and a 32-pixel label give a 40-pixel margin and cells of
        // (240-80)/5 = 32 pixels.
        int itemWidth = (width - (x << 1)) / 5;

        for(int i = 0; i < 5; i++){
            if(selected == i) {
                g.setColor(47, 99, 151);
                g.fillRect(x, y, itemWidth, theme.font.getHeight());
            }
            g.setColor(255, 255, 255);
            g.drawString(labels[i], x + (itemWidth - theme.font.stringWidth(labels[i])) / 2, y, 0);
            x += itemWidth;
        }
    }

    public final int hitTest(int x, int y)
    {
        int hit = -1;
        int left = theme.font.stringWidth("菜单") + 8;
        int itemWidth = (width - (left << 1)) / 5;

        for(int i = 0; i < 5; i++)
            if(x >= left + itemWidth * i && x <= left + itemWidth * i + itemWidth && y >= (height - theme.font.getHeight()) - 2 && y <= height - 2)
                return i;

        return hit;
    }

    private String labels[];
    private int width;
    private int height;
    int selected;
    private AppContext theme;
}
