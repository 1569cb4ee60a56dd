/*
 * Stores the cells as a flat array of rowCount rows times the number of columns, with one state
 * per row and a footer made either of cells or of left and right text. Column widths start at the
 * title widths after clearRows and grow to the widest string set since then. paint spreads the
 * leftover width into the gaps between columns. The expected order of calls is clearRows, setRow
 * for each visible row with visibleRows set, a footer setter, and then paint.
 */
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
    /**
     * The per-row state picks the colours in paint: 0 is blue text, 1 is grey and 2 is red.
     * clearRows resets every state to 0.
     */
    int rowStates[];
    /**
     * 0 draws no footer, 1 draws footerCells in the columns, and -1 draws leftText and rightText.
     */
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
    /**
     * lastRow follows selectedRow on key moves; AnniversaryCanvas compares the two to recognise a
     * second tap on the same row.
     */
    int selectedRow;
    int lastRow;
    /**
     * Rows painted and hit-tested, from 0 up to rowCount; any rows beyond it keep their old cells
     * but are not drawn.
     */
    int visibleRows;

    public RecordTable(AppContext settings, int columns, int width, int height)
    {
        footerMode = 0;
        selectedRow = 0;
        lastRow = 0;
        visibleRows = 0;
        context = settings;
        this.width = width;
        this.height = height;
        rowCount = settings.pageSize;
        columnTitles = new String[columns];
        columnAligns = new int[columns];
        cells = new String[columns * rowCount];
        footerCells = new String[columns];
        columnWidths = new int[columns];
        rowStates = new int[rowCount];
    }

    public final void setRow(String row[], int index)
    {
        for(int column = 0; column < columnTitles.length; column++)
        {
            cells[index * columnTitles.length + column] = row[column];
            // Each column keeps the widest string it has seen, so a long name widens its column
            // until the next clearRows.
            columnWidths[column] = columnWidths[column] >= context.font.stringWidth(row[column]) ? columnWidths[column] : context.font.stringWidth(row[column]);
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

    public final void setFooterText(String left, String right)
    {
        footerMode = -1;
        leftText = left;
        rightText = right;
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
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, width, height);
        int x = 2;
        int contentWidth = 0;
        for(int column = 0; column < columnTitles.length; column++)
            contentWidth += columnWidths[column];

        // spare width is spread between columns, the remainder one pixel at a time
        int gap = ((width - 4) - contentWidth) / (columnTitles.length - 1);
        int extra = ((width - 4) - contentWidth) % (columnTitles.length - 1);
        int remainder = extra;
        for(int column = 0; column < columnTitles.length; column++)
        {
            if(columnAligns[column] == -1)
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(columnTitles[column], x, 2, 0);
                // Drawing each title twice, one pixel apart, makes it look bold. Align -1 draws
                // the text from the column's left edge; any other value aligns it to the right
                // edge of the column width.
                graphics.drawString(columnTitles[column], x + 1, 2, 0);
            } else
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(columnTitles[column], (x + columnWidths[column]) - context.font.stringWidth(columnTitles[column]), 2, 0);
                graphics.drawString(columnTitles[column], ((x + columnWidths[column]) - context.font.stringWidth(columnTitles[column])) + 1, 2, 0);
            }
            if(extra > 0)
            {
                x += columnWidths[column] + gap + 1;
                extra--;
            } else
            {
                x += columnWidths[column] + gap;
            }
        }

        // The header line sits below one font line. Rows then start 5 pixels lower and are spaced
        // at the font height plus 4, the same pitch rowAt uses.
        int y = 2 + (context.font.getHeight() + 2);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, y, width, y);
        y += 3;
        y += 2;
        for(int row = 0; row < visibleRows; row++)
        {
            int rowExtra = remainder;
            int cellX = 2;
            if(selectedRow == row)
            {
                switch(rowStates[row])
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
                // The highlight starts 2 pixels above the text and is the full row pitch tall.
                graphics.fillRect(0, y - 2, width, context.font.getHeight() + 4);
            }
            for(int column = 0; column < columnTitles.length; column++)
            {
                if(selectedRow == row)
                    graphics.setColor(255, 255, 255);
                else
                    switch(rowStates[row])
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
                if(columnAligns[column] == -1)
                {
                    graphics.drawString(cells[row * columnTitles.length + column], cellX, y, 0);
                } else
                {
                    graphics.drawString(cells[row * columnTitles.length + column], (cellX + columnWidths[column]) - context.font.stringWidth(cells[row * columnTitles.length + column]), y, 0);
                }
                if(rowExtra > 0)
                {
                    cellX += columnWidths[column] + gap + 1;
                    rowExtra--;
                } else
                {
                    cellX += columnWidths[column] + gap;
                }
            }

            y += context.font.getHeight() + 4;
        }

        // The footer line is placed from rowCount, not from visibleRows, so it stays in place on
        // short pages: with a 16-pixel font and 10 rows it sits at 2 + 20 * 11 + 2 = 224.
        y = (2 + (context.font.getHeight() + 4) * (rowCount + 1)) + 2;
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, y, width, y);
        y += 3;
        if(footerMode == 1)
        {
            int cellX = 2;
            int rowExtra = remainder;
            for(int column = 0; column < columnTitles.length; column++)
            {
                graphics.setColor(0, 0, 0);
                if(columnAligns[column] == -1)
                {
                    graphics.drawString(footerCells[column], cellX, y, 0);
                } else
                {
                    graphics.drawString(footerCells[column], (cellX + columnWidths[column]) - context.font.stringWidth(footerCells[column]), y, 0);
                }
                if(rowExtra > 0)
                {
                    cellX += columnWidths[column] + gap + 1;
                    rowExtra--;
                } else
                {
                    cellX += columnWidths[column] + gap;
                }
            }

        } else
        if(footerMode == -1)
        {
            graphics.setColor(0, 0, 0);
            graphics.drawString(leftText, 2, y, 0);
            // The right text is aligned to the buffer's width, not to this table's width field.
            graphics.drawString(rightText, (buffer.getWidth() - 2) - context.font.stringWidth(rightText), y, 0);
        }
    }

    public final void selectPrevRow()
    {
        // Moving up from row 0 wraps to the last visible row, and selectNextRow wraps from the
        // last row back to 0.
        selectedRow = selectedRow != 0 ? selectedRow - 1 : visibleRows - 1;
        lastRow = selectedRow;
    }

    public final void selectNextRow()
    {
        selectedRow = selectedRow != visibleRows - 1 ? selectedRow + 1 : 0;
        lastRow = selectedRow;
    }

    public final void setColumn(String title, int align, int column)
    {
        columnTitles[column] = title;
        columnAligns[column] = align;
        columnWidths[column] = context.font.stringWidth(title);
    }

    /**
     * Row r covers y values above h * (r + 1) and up to h * (r + 2), where h is the font height
     * plus 4. With h 16, y 20 gives row 0, while y 16 is in the header band and gives -1.
     */
    public final int rowAt(int y)
    {
        int rowHeight = context.font.getHeight() + 4;
        for(int row = 0; row < visibleRows; row++)
            if(y > rowHeight + rowHeight * row && y <= rowHeight * 2 + rowHeight * row)
                return row;

        return -1;
    }

}
