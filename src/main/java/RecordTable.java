import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a header, up to rowCount rows and a footer into a static image shared with ScreenView and
 * AnniversaryCanvas. buffer must be assigned before the first paint.
 */
public final class RecordTable
{

    private String columnTitles[];
    private int columnAligns[];
    private String cells[];
    int rowStates[];
    private int footerMode;
    private String footerCells[];
    private String leftText;
    private String rightText;
    private int rowCount;
    private int width;
    private int height;
    static Image buffer;
    private AppContext context;
    private int columnWidths[];
    int selectedRow;
    int lastRow;
    int visibleRows;

    public RecordTable(AppContext settings, int i, int j, int k)
    {
        footerMode = 0;
        selectedRow = 0;
        lastRow = 0;
        visibleRows = 0;
        context = settings;
        width = j;
        height = k;
        // Capacity is one page, and callers keep visibleRows at or below it.
        rowCount = settings.pageSize;
        columnTitles = new String[i];
        columnAligns = new int[i];
        // Cells are stored row by row: with 2 columns, row 3 column 1 sits at 3*2+1 = 7.
        cells = new String[i * rowCount];
        footerCells = new String[i];
        columnWidths = new int[i];
        rowStates = new int[rowCount];
    }

    public final void setRow(String row[], int i)
    {
        for(int j = 0; j < columnTitles.length; j++)
        {
            cells[i * columnTitles.length + j] = row[j];
            // Column widths only grow as rows are set; clearRows resets them to the title widths.
            columnWidths[j] = columnWidths[j] >= context.font.stringWidth(row[j]) ? columnWidths[j] : context.font.stringWidth(row[j]);
        }
    }

    public final void setFooterCells(String row[])
    {
        footerMode = 1;
        for(int i = 0; i < columnTitles.length; i++)
        {
            footerCells[i] = row[i];
            columnWidths[i] = columnWidths[i] >= context.font.stringWidth(footerCells[i]) ? columnWidths[i] : context.font.stringWidth(footerCells[i]);
        }
    }

    public final void setFooterText(String s, String s1)
    {
        // Footer modes: 0 draws nothing, 1 draws per-column cells, and -1 draws left and right
        // text.
        footerMode = -1;
        leftText = s;
        rightText = s1;
    }

    public final void clearRows()
    {
        for(int i = 0; i < columnTitles.length * rowCount; i++)
            cells[i] = null;

        for(int j = 0; j < rowCount; j++)
            rowStates[j] = 0;

        for(int k = 0; k < columnTitles.length; k++)
            columnWidths[k] = context.font.stringWidth(columnTitles[k]);

    }

    public final void paint()
    {
        Graphics graphics = buffer.getGraphics();
        graphics.setFont(context.font);
        int j1 = 0;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, width, height);
        int i = 2;
        int j = 0;
        for(int k = 0; k < columnTitles.length; k++)
            j += columnWidths[k];

        // spare width is spread between columns, the remainder one pixel at a time
        int l = ((width - 4) - j) / (columnTitles.length - 1);
        // At least two columns are needed, since the gap count is columns - 1. With width 177,
        // three columns totalling 100 pixels leave 73 spare: 73 / 2 = 36 remainder 1, so the first
        // gap is 37 and the second 36.
        int i2 = ((width - 4) - j) % (columnTitles.length - 1);
        // The remainder is saved so that rows and footer spread it over the same gaps as the
        // header.
        int j2 = i2;
        for(int k1 = 0; k1 < columnTitles.length; k1++)
        {
            if(columnAligns[k1] == -1)
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(columnTitles[k1], i, 2, 0);
                // Titles are drawn twice one pixel apart to look bold. Align -1 means left; any
                // other value right-aligns within the column.
                graphics.drawString(columnTitles[k1], i + 1, 2, 0);
            } else
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(columnTitles[k1], (i + columnWidths[k1]) - context.font.stringWidth(columnTitles[k1]), 2, 0);
                graphics.drawString(columnTitles[k1], ((i + columnWidths[k1]) - context.font.stringWidth(columnTitles[k1])) + 1, 2, 0);
            }
            if(i2 > 0)
            {
                i += columnWidths[k1] + l + 1;
                i2--;
            } else
            {
                i += columnWidths[k1] + l;
            }
        }

        int k2 = 2 + (context.font.getHeight() + 2);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, k2, width, k2);
        k2 += 3;
        // Rows start five pixels below the header line and are each font height + 4 tall; rowAt
        // uses the same row height.
        k2 += 2;
        for(int l1 = 0; l1 < visibleRows; l1++)
        {
            int i3 = j2;
            int j3 = 2;
            // A selected row gets a blue band for state 0 and grey for states 1 and 2, with white
            // text. Unselected text is blue, grey or red by state.
            if(selectedRow == l1)
            {
                switch(rowStates[l1])
                {
                case 0:
                    graphics.setColor(47, 99, 151);
                    break;

                case 1:
                    graphics.setColor(180, 180, 180);
                    break;

                case 2:
                    graphics.setColor(180, 180, 180);
                    break;
                }
                graphics.fillRect(0, k2 - 2, width, context.font.getHeight() + 4);
            }
            for(int k3 = 0; k3 < columnTitles.length; k3++)
            {
                if(selectedRow == l1)
                    graphics.setColor(255, 255, 255);
                else
                    switch(rowStates[l1])
                    {
                    case 0:
                        graphics.setColor(0, 0, 180);
                        break;

                    case 1:
                        graphics.setColor(180, 180, 180);
                        break;

                    case 2:
                        graphics.setColor(255, 0, 0);
                        break;
                    }
                if(columnAligns[k3] == -1)
                {
                    graphics.drawString(cells[l1 * columnTitles.length + k3], j3, k2, 0);
                } else
                {
                    graphics.drawString(cells[l1 * columnTitles.length + k3], (j3 + columnWidths[k3]) - context.font.stringWidth(cells[l1 * columnTitles.length + k3]), k2, 0);
                }
                if(i3 > 0)
                {
                    j3 += columnWidths[k3] + l + 1;
                    i3--;
                } else
                {
                    j3 += columnWidths[k3] + l;
                }
            }

            k2 += context.font.getHeight() + 4;
        }

        // The footer line sits below room for a full page, so it stays in place on short pages.
        k2 = (2 + (context.font.getHeight() + 4) * (rowCount + 1)) + 2;
        // j1 is 0, so the footer is black.
        graphics.setColor(j1, j1, j1);
        graphics.drawLine(0, k2, width, k2);
        k2 += 3;
        if(footerMode == 1)
        {
            int l2 = 2;
            int i4 = j2;
            for(int l3 = 0; l3 < columnTitles.length; l3++)
            {
                graphics.setColor(j1, j1, j1);
                if(columnAligns[l3] == -1)
                {
                    graphics.drawString(footerCells[l3], l2, k2, 0);
                } else
                {
                    graphics.drawString(footerCells[l3], (l2 + columnWidths[l3]) - context.font.stringWidth(footerCells[l3]), k2, 0);
                }
                if(i4 > 0)
                {
                    l2 += columnWidths[l3] + l + 1;
                    i4--;
                } else
                {
                    l2 += columnWidths[l3] + l;
                }
            }

        } else
        if(footerMode == -1)
        {
            graphics.setColor(j1, j1, j1);
            graphics.drawString(leftText, 2, k2, 0);
            graphics.drawString(rightText, (buffer.getWidth() - 2) - context.font.stringWidth(rightText), k2, 0);
        }
    }

    public final void selectPrevRow()
    {
        // Selection wraps around. lastRow follows it, so a tap on the row reached by keys opens
        // that row at once.
        selectedRow = selectedRow != 0 ? selectedRow - 1 : visibleRows - 1;
        lastRow = selectedRow;
    }

    public final void selectNextRow()
    {
        selectedRow = selectedRow != visibleRows - 1 ? selectedRow + 1 : 0;
        lastRow = selectedRow;
    }

    public final void setColumn(String s, int i, int j)
    {
        columnTitles[j] = s;
        columnAligns[j] = i;
        columnWidths[j] = context.font.stringWidth(s);
    }

    public final int rowAt(int i)
    {
        // Band l covers y in (k*(l+1), k*(l+2)], which skips the header band. A font height of 12
        // gives k = 16 and row 0 at y 17 to 32. Taps outside the visible rows return -1.
        int k = context.font.getHeight() + 4;
        for(int l = 0; l < visibleRows; l++)
            if(i > k + k * l && i <= k * 2 + k * l)
                return l;

        return -1;
    }

}
