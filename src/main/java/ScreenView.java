/*
 * Holds the table, popup menu and tab bar for one screen, with a shared size, and draws them into
 * RecordTable.buffer in layers. The table comes first, then the red soft-key strip and its two
 * labels, then the tab bar or the popup. The labels and the bottom layer change with
 * menu.popupOpen, which AnniversaryCanvas sets.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenView
{

    int width;
    int height;
    RecordTable table;
    ListMenu menu;
    AppContext context;
    TabBar tabBar;

    public ScreenView(AppContext settings, int width, int height, int menuItems, int columns)
    {
        context = settings;
        this.width = width;
        this.height = height;
        menu = new ListMenu(context, menuItems);
        table = new RecordTable(context, columns, width, height);
        tabBar = new TabBar(width, height, context);
    }

    public final void paint()
    {
        Graphics graphics = RecordTable.buffer.getGraphics();
        graphics.setFont(context.font);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, width, height);
        table.paint();
        graphics.drawImage(RecordTable.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 0, 0);
        // The separator and red bar sit a font height plus a few pixels above the bottom.
        // AnniversaryCanvas's soft-key hit boxes and popup position use the same offsets.
        graphics.drawLine(0, (height - context.font.getHeight()) - 5, width, (height - context.font.getHeight()) - 5);
        graphics.setColor(212, 20, 41);
        graphics.fillRect(0, height - context.font.getHeight() - 4, width, height);
        graphics.setColor(255, 255, 255);
        // With the popup open, a different pair of labels is shown and the tab bar is hidden. The
        // popup is painted last so that it covers everything else.
        if(menu.popupOpen)
        {
            graphics.drawString("选择", 4, (height - context.font.getHeight()) - 2, 0);
            graphics.drawString("取消", (width - 2) - context.font.stringWidth("取消"), (height - context.font.getHeight()) - 2, 0);
        } else
        {
            graphics.drawString("菜单", 4, (height - context.font.getHeight()) - 2, 0);
            graphics.drawString("返回", (width - 2) - context.font.stringWidth("返回"), (height - context.font.getHeight()) - 2, 0);
            tabBar.draw(graphics);
        }
        if(menu.popupOpen)
            menu.paint(graphics);
    }
}
