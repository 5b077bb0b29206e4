import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Scrollable list of rows built from text and image parts. Rows are kept in
 * a ring buffer of maxRows entries, from firstRow to lastRowIndex.
 */
class ScrollingRowList
        extends ControlBase
        implements AdjustmentListener
{

    public static final boolean FLAG_FALSE = false;
    public static final boolean FLAG_TRUE = true;
    protected Vector[] rowItems;
    private int[] rowBaselines;
    private int[] rowHeights;
    private int[] rowIds;
    private int[] scratchPosition = new int[2];
    private boolean[] rowSelected;
    private int nextRowId;
    protected Font plainFont;
    protected Font boldFont;
    protected Font italicFont;
    protected int textOffsetX = 4;
    private int textOffsetY;
    protected int rowCount;
    private ControlBase parentControl;
    protected String controlName;
    private Scrollbar verticalBar;
    private Scrollbar horizontalBar;
    private boolean verticalBarShown = false;
    private boolean horizontalBarShown = false;
    private int maxRows;
    private int overflowPixels;
    private int usedHeight = 4;
    private int maxCharWidth;
    private int lineHeight;
    private int scrollSteps;
    private int pageRows;
    private int scrollPixels;
    private int lastRowIndex = -1;
    private int firstRow;
    private int wrapCount;
    private boolean scrollingByPixel = false;
    private boolean needsRepaint = false;
    private int clipWidth;
    private static boolean isNetscape;
    private static boolean isJava11Plus;

    protected ScrollingRowList(ListParent listparent, BXApplet bxapplet, boolean flag, String s, int i, String s1, String s2, String s3, String s4)
    {
        super(listparent, bxapplet, flag, s1, s2, s4);
        parentControl = listparent.getLinkedControl();
        horizontalBar = createScrollbar(0);
        verticalBar = createScrollbar(1);
        setFontSize(bxapplet.readInt(s3, 10));
        maxRows = bxapplet.readIntInRange(s, i, 0, 0x7fffffff);
        rowIds = new int[maxRows];
        rowHeights = new int[maxRows];
        rowBaselines = new int[maxRows];
        rowSelected = new boolean[maxRows];
        rowItems = new Vector[maxRows];
        String s5 = System.getProperty("browser");
        if (s5 != null && s5.indexOf("Netscape") >= 0)
        {
            isNetscape = true;
        }
        s5 = System.getProperty("java.version");
        // A lexical string comparison: "1.1.8" sorts after "1.1", "1.1" does not. These static
        // flags are only ever set, never cleared, and are shared by all instances.
        if (s5 != null && !isNetscape && s5.compareTo("1.1") > 0)
        {
            isJava11Plus = true;
        }
    }

    protected ScrollingRowList(ListParent listparent, BXApplet bxapplet, String s, int i, String s1, String s2)
    {
        this(listparent, bxapplet, true, s, i, "cb_list", "cf_list", "fs_list", s1);
        controlName = s2;
    }

    protected void setFontSize(int i)
    {
        // Sizes below 1 fall back to 10 points. The three fonts use styles 0, 1 and 2, that is
        // plain, bold and italic.
        if (i < 1)
        {
            i = 10;
        }
        String s = getFont().getName();
        plainFont = new Font(s, 0, i);
        boldFont = new Font(s, 1, i);
        italicFont = new Font(s, 2, i);
        setFont(plainFont);
        FontMetrics fontmetrics = getFontMetrics(plainFont);
        maxCharWidth = fontmetrics.getMaxAdvance();
        lineHeight = fontmetrics.getMaxAscent() + fontmetrics.getMaxDescent() + fontmetrics.getLeading();
        pageRows = getSize().height / lineHeight;
    }

    protected void setControl()
    {
        updateControl(String.valueOf(rowCount), controlName);
    }

    protected void updateControl(String s, String s1)
    {
        if (parentControl != null)
        {
            parentControl.updateControl(s, s1);
        }
        if (!isVisible())
        {
            setBarsVisible(true);
        }
    }

    protected void setBarsVisible(boolean flag)
    {
        setVisible(flag);
        verticalBar.setVisible(flag & verticalBarShown);
        horizontalBar.setVisible(flag & horizontalBarShown);
    }

    protected int measureText(String s)
    {
        return textWidth(s, plainFont);
    }

    /**
     * Bars sit along the right and bottom edges of the given box. The content area loses 15 pixels
     * per visible bar before the base layout is applied.
     */
    protected void layoutAt(int i, int j, int k, int l)
    {
        verticalBar.setLocation((i + k) - 15, j);
        horizontalBar.setLocation(i, (j + l) - 15);
        if (verticalBarShown)
        {
            k -= 15;
        }
        if (horizontalBarShown)
        {
            l -= 15;
        }
        verticalBar.setSize(15, l);
        horizontalBar.setSize(k, 15);
        needsRepaint = true;
        super.layoutAt(i, j, k, l);
        clipWidth = k - 8;
        overflowPixels = 0;
        pageRows = l / lineHeight;
        textOffsetX = 4;
        updateVerticalBar();
        repaint();
    }

    public Rectangle getBounds()
    {
        Rectangle rectangle = super.getBounds();
        int i = verticalBarShown ? rectangle.width + 15 : rectangle.width;
        int j = horizontalBarShown ? rectangle.height + 15 : rectangle.height;
        return new Rectangle(rectangle.x, rectangle.y, i, j);
    }

    public void adjustmentValueChanged(AdjustmentEvent adjustmentevent)
    {
        Adjustable adjustable = adjustmentevent.getAdjustable();
        int i = adjustmentevent.getValue();
        if (adjustable instanceof Scrollbar)
        {
            if (((Scrollbar) adjustable).getOrientation() == 1)
            {
                scrollVertical(i);
                return;
            } else
            {
                scrollHorizontal(i);
                return;
            }
        } else
        {
            return;
        }
    }

    /**
     * Width and height taken by visible bars are restored before the bars are hidden, then every
     * slot is emptied and ids restart.
     */
    protected void clear()
    {
        if (verticalBarShown)
        {
            controlWidth += 15;
            clipWidth += 15;
        }
        if (horizontalBarShown)
        {
            controlHeight += 15;
        }
        setSize(controlWidth, controlHeight);
        horizontalBar.setVisible(false);
        verticalBar.setVisible(false);
        verticalBarShown = false;
        horizontalBarShown = false;
        needsRepaint = false;
        scrollingByPixel = false;
        textOffsetX = 4;
        usedHeight = 4;
        overflowPixels = 0;
        scrollSteps = 0;
        scrollPixels = 0;
        wrapCount = 0;
        rowCount = 0;
        lastRowIndex = -1;
        nextRowId = 0;
        for (int i = 0; i < maxRows; i++)
        {
            rowHeights[i] = 0;
            rowBaselines[i] = 0;
            rowIds[i] = 0;
            rowSelected[i] = false;
            if (rowItems[i] != null)
            {
                rowItems[i].removeAllElements();
                rowItems[i] = null;
            }
        }

        repaint();
    }

    protected synchronized void scrollHorizontal(int i)
    {
        if (i > 0)
        {
            if (i * maxCharWidth > overflowPixels)
            {
                // Clamps to the step that first reveals the whole overflow, rounding up. With 25
                // pixels of overflow and maxCharWidth 10, at most 3 steps, giving textOffsetX 4 -
                // 30 = -26.
                i = (overflowPixels + maxCharWidth - 1) / maxCharWidth;
            }
        } else
        {
            // Negative values clamp to 0, the unscrolled left margin of 4 pixels.
            i = 0;
        }
        textOffsetX = 4 - i * maxCharWidth;
        repaint();
    }

    protected synchronized void scrollVertical(int i)
    {
        if (i > 0)
        {
            if (i > scrollSteps)
            {
                i = scrollSteps;
            }
        } else
        {
            i = 0;
        }
        // Any position other than the bottom step marks the view as held by the user.
        // updateVerticalBar then stops moving it to follow new rows.
        scrollingByPixel = i != scrollSteps;
        // scrollPixels is zero or negative: the number of pixels the rows are shifted up.
        scrollPixels = -(i * lineHeight);
        repaint();
    }

    /**
     * Scans slots 0 to rowCount - 1. Only the first slot with this id changes, and an unknown id
     * changes nothing.
     */
    protected void setRowSelected(int i, boolean flag)
    {
        for (int j = 0; j < rowCount; j++)
        {
            if (rowIds[j] == i)
            {
                rowSelected[j] = flag;
                return;
            }
        }

    }

    protected int rowIdAt(int i, int j)
    {
        int k = rowIndexAt(i, j);
        if (k >= 0)
        {
            return rowIds[k];
        } else
        {
            return -1;
        }
    }

    /**
     * Only the y coordinate is used. Rows are walked from firstRow, starting below the 4 pixel top
     * margin and shifted by scrollPixels. Returns a buffer slot, or -1 below the last row.
     */
    protected int rowIndexAt(int i, int j)
    {
        int k = firstRow;
        int l = 4;
        for (int i1 = 0; i1 < rowCount; i1++)
        {
            if (k == maxRows)
            {
                k = 0;
            }
            l += rowHeights[k];
            if (j < scrollPixels + l)
            {
                return k;
            }
            k++;
        }

        return -1;
    }

    protected void clearSelection()
    {
        for (int i = 0; i < maxRows; i++)
        {
            rowSelected[i] = false;
        }

    }

    public void paint(Graphics g)
    {
        if (!isVisible())
        {
            return;
        }
        super.paint(g);
        if (backgroundImage == null)
        {
            g.setColor(backgroundColor);
            if (lastRowIndex == -1)
            {
                g.fillRect(0, 0, controlWidth, controlHeight);
            } else
            {
                g.fillRect(0, 0, controlWidth, 4);
            }
        }
        int ai[] = findFirstVisibleRow();
        if (ai == null)
        {
            return;
        }
        int i = ai[0];
        textOffsetY = ai[1] + 4;
        boolean flag = false;
        // Paints from the first row that reaches the visible area up to lastRowIndex, wrapping at
        // maxRows.
        if (lastRowIndex + 1 >= 0)
        {
            do
            {
                if (i == maxRows)
                {
                    i = 0;
                }
                if (backgroundImage == null || rowSelected[i])
                {
                    // Selected rows are drawn inverted: the row is filled in the foreground colour
                    // and the text is drawn in the background colour.
                    g.setColor(!rowSelected[i] ? backgroundColor : foregroundColor);
                    g.fillRect(0, textOffsetY, controlWidth, rowHeights[i]);
                }
                textOffsetY += rowBaselines[i];
                drawRowParts(textOffsetX, i, g);
                // Width is only measured after a layout or content change, and only for painted
                // rows. The horizontal bar then shows only if one of them is wider than the clip.
                if (needsRepaint && updateOverflow(i))
                {
                    flag = true;
                }
                textOffsetY += rowHeights[i] - rowBaselines[i];
            } while (++i != lastRowIndex + 1);
        }
        if (needsRepaint)
        {
            setHorizontalBarShown(flag);
        }
        needsRepaint = false;
        if (rowCount > 0 && backgroundImage == null)
        {
            g.setColor(backgroundColor);
            g.fillRect(0, textOffsetY, controlWidth, controlHeight);
        }
    }

    private final void drawRowParts(int i, int j, Graphics g)
    {
        if (g == null || rowItems[j] == null)
        {
            return;
        }
        for (Enumeration enumeration = rowItems[j].elements(); enumeration.hasMoreElements();)
        {
            ViewItem viewitem = (ViewItem) enumeration.nextElement();
            if (viewitem.getContent() instanceof String)
            {
                String s = (String) viewitem.getContent();
                g.setColor(!rowSelected[j] ? viewitem.getColor() : backgroundColor);
                g.setFont(viewitem.getFont());
                g.drawString(s, i, textOffsetY);
                int k = i;
                i += textWidth(s, viewitem.getFont());
                if (viewitem.isUnderlined())
                {
                    // The underline sits one pixel above the font's maximum descent below the
                    // baseline.
                    int l = textOffsetY + getFontMetrics(viewitem.getFont()).getMaxDescent() - 1;
                    g.drawLine(k, l, i, l);
                }
            } else
            if (viewitem.getContent() instanceof Image)
            {
                Image image = (Image) viewitem.getContent();
                g.drawImage(image, i, textOffsetY - viewitem.getOffsetX(), backgroundColor, this);
                // Images leave a 2 pixel gap after them. updateOverflow uses the same spacing for
                // its width.
                i += image.getWidth(this) + 2;
            }
        }

    }

    /**
     * Ids of 0 or below are ignored. From the matching row on, each slot takes the next slot's
     * contents, closing the gap. The slot after the last row is then cleared; in a full ring, where
     * that slot is the first row's, the last row's slot is cleared instead, and only after a
     * removal.
     */
    protected void removeRow(int i)
    {
        if (i <= 0)
        {
            return;
        }
        int j = firstRow;
        int k = firstRow + 1;
        boolean flag = false;
        for (int l = 0; l < rowCount; l++)
        {
            if (j == maxRows)
            {
                j = 0;
            }
            if (k == maxRows)
            {
                k = 0;
            }
            if (rowIds[j] == i)
            {
                flag = true;
                usedHeight -= rowHeights[j];
            }
            if (flag)
            {
                rowIds[j] = rowIds[k];
                rowHeights[j] = rowHeights[k];
                rowBaselines[j] = rowBaselines[k];
                rowSelected[j] = rowSelected[k];
                rowItems[j] = rowItems[k];
            }
            j++;
            k++;
        }

        if (j == maxRows)
        {
            j = 0;
        }
        if (rowCount == maxRows)
        {
            // That slot is the first row's. The last row's slot, which took the first row's parts,
            // is cleared instead, and only after a removal.
            if (!flag)
            {
                return;
            }
            j = lastRowIndex;
            rowItems[j] = null;
        }
        rowIds[j] = 0;
        rowHeights[j] = 0;
        rowBaselines[j] = 0;
        rowSelected[j] = false;
        if (rowItems[j] != null)
        {
            rowItems[j].removeAllElements();
            rowItems[j] = null;
        }
        if (flag)
        {
            if (rowCount > 0)
            {
                rowCount--;
            }
            // lastRowIndex steps back, wrapping from 0 to the end of the buffer while rows remain.
            if (lastRowIndex <= 0 && rowCount != 0)
            {
                lastRowIndex = maxRows - 1;
            } else
            {
                lastRowIndex--;
            }
            updateVerticalBar();
            needsRepaint = true;
            repaint();
        }
    }

    /**
     * Replaces the parts of the row with this id. If its height changed, the old height is removed
     * and onRowAdded adds the new one and refreshes the vertical bar.
     */
    protected synchronized void updateRow(int i, String s, Font font, Image image)
    {
        for (int j = 0; j < rowCount; j++)
        {
            if (rowIds[j] != i)
            {
                continue;
            }
            if (rowItems[j] != null)
            {
                rowItems[j].removeAllElements();
            }
            if (font == null)
            {
                font = plainFont;
            }
            int k = rowHeights[j];
            rowItems[j] = buildRowParts(image, s, null, font);
            measureRow(j);
            if (k != rowHeights[j])
            {
                usedHeight -= k;
                onRowAdded(j);
            }
            needsRepaint = true;
            return;
        }

    }

    protected int addTextRow(String s, Image image, Color color, Font font)
    {
        return addRow(buildRowParts(image, s, color, font));
    }

    /**
     * Ring buffer insert. lastRowIndex wraps to 0 at maxRows and overwrites the oldest slot.
     * firstRow then advances with it and may equal maxRows, which every reader wraps to 0. Returns
     * the new row id. Ids start at 1 and only grow until clear(), so 0 marks an empty slot.
     */
    protected int addRow(Vector vector)
    {
        if (lastRowIndex == -1)
        {
            firstRow = 0;
        }
        lastRowIndex++;
        // Once the buffer is full, new rows overwrite the oldest ones
        if (lastRowIndex == maxRows)
        {
            lastRowIndex = 0;
            firstRow = 1;
        } else
        if (firstRow != 0)
        {
            if (firstRow < maxRows)
            {
                firstRow++;
            } else
            {
                firstRow = 0;
            }
        }
        rowIds[lastRowIndex] = ++nextRowId;
        if (rowCount < maxRows)
        {
            rowCount++;
        } else
        {
            usedHeight -= rowHeights[lastRowIndex];
        }
        rowItems[lastRowIndex] = vector;
        measureRow(lastRowIndex);
        onRowAdded(lastRowIndex);
        needsRepaint = true;
        return nextRowId;
    }

    /**
     * Returns the slot of the first row whose bottom is at or below the top edge, and its top
     * offset relative to the view. The shared scratch array is overwritten on each call.
     */
    private int[] findFirstVisibleRow()
    {
        if (lastRowIndex == -1)
        {
            return null;
        }
        int i = scrollPixels;
        int j = firstRow;
        do
        {
            if (j == maxRows)
            {
                j = 0;
            }
            if (rowHeights[j] >= 0)
            {
                if ((i += rowHeights[j]) >= 0)
                {
                    scratchPosition[0] = j;
                    scratchPosition[1] = i - rowHeights[j];
                    return scratchPosition;
                }
            }
            j++;
        } while (j != lastRowIndex);
        return null;
    }

    private Scrollbar createScrollbar(int i)
    {
        Scrollbar scrollbar = new Scrollbar(i, 0, 0, 0, 0);
        scrollbar.setBackground(Color.lightGray);
        scrollbar.setBlockIncrement(10);
        scrollbar.setVisible(false);
        scrollbar.addAdjustmentListener(this);
        container.add(scrollbar);
        return scrollbar;
    }

    private void setHorizontalBarShown(boolean flag)
    {
        // Acts only when the wanted state differs. Showing takes 15 pixels of height, and hiding
        // returns them and resets horizontal scrolling.
        if (!flag && horizontalBarShown || flag && !horizontalBarShown)
        {
            if (!flag && horizontalBarShown)
            {
                horizontalBar.setVisible(false);
                horizontalBarShown = false;
                controlHeight += 15;
                textOffsetX = 4;
            } else
            {
                horizontalBarShown = true;
                if (isVisible())
                {
                    horizontalBar.setVisible(true);
                }
                controlHeight -= 15;
            }
            verticalBar.setSize(15, controlHeight);
            setSize(controlWidth, controlHeight);
            updateVerticalBar();
        }
    }

    private boolean updateOverflow(int i)
    {
        int j = 0;
        if (rowItems[i] == null)
        {
            return false;
        }
        for (Enumeration enumeration = rowItems[i].elements(); enumeration.hasMoreElements();)
        {
            ViewItem viewitem = (ViewItem) enumeration.nextElement();
            if (viewitem.getContent() instanceof String)
            {
                j += textWidth((String) viewitem.getContent(), viewitem.getFont());
            } else
            if (viewitem.getContent() instanceof Image)
            {
                j += ((Image) viewitem.getContent()).getWidth(this) + 2;
            }
        }

        if (j > clipWidth)
        {
            // Horizontal steps are in maxCharWidth units. A row 250 wide with clipWidth 200 and
            // maxCharWidth 8 gives overflow 50, 7 steps and 25 visible. overflowPixels only grows
            // here and is reset by layoutAt and clear().
            int k = j - clipWidth;
            if (k > overflowPixels)
            {
                overflowPixels = k;
                int l = (overflowPixels + maxCharWidth - 1) / maxCharWidth;
                int i1 = clipWidth / maxCharWidth;
                // On these VMs the visible amount is added to the scrollbar maximum
                int j1 = l + ((isNetscape || isJava11Plus) ? i1 : 0);
                // Keeps the user's current position if the bar is already up.
                int k1 = horizontalBarShown ? horizontalBar.getValue() : 0;
                horizontalBar.setValues(k1, i1, 0, j1);
            }
            return true;
        } else
        {
            return false;
        }
    }

    private synchronized void updateVerticalBar()
    {
        // Rounds up the pixel excess to whole lines. With usedHeight 130, controlHeight 100 and
        // lineHeight 12, i is 41 and j is 3, because 30 excess pixels need 3 line steps.
        int i = (usedHeight - controlHeight + lineHeight) - 1;
        int j;
        if (i < 1)
        {
            j = 0;
        } else
        {
            j = i / lineHeight;
        }
        if (j != scrollSteps)
        {
            // While the view sits at the bottom, shift it by the change in step count so the
            // newest row stays in view.
            if (!scrollingByPixel)
            {
                scrollPixels -= (j - scrollSteps) * lineHeight;
            }
            // On these VMs the scrollbar maximum includes the visible amount, so the thumb can
            // still reach step j.
            int k = j + ((isNetscape || isJava11Plus) ? pageRows : 0);
            // The first time content overflows, the bar takes 15 pixels from the width of both the
            // text clip and the control, and starts at the bottom.
            if (!verticalBarShown && j > 0)
            {
                clipWidth -= 15;
                controlWidth -= 15;
                setSize(controlWidth, controlHeight);
                horizontalBar.setSize(controlWidth, 15);
                if (isVisible())
                {
                    verticalBar.setVisible(true);
                }
                verticalBarShown = true;
                verticalBar.setValues(k, pageRows, 0, k);
            } else
            if (verticalBarShown && j > 0)
            {
                if (!scrollingByPixel)
                {
                    verticalBar.setValues(k, pageRows, 0, k);
                } else
                {
                    verticalBar.setValues(verticalBar.getValue(), pageRows, 0, k);
                }
            } else
            if (verticalBarShown && j <= 0)
            {
                verticalBar.setVisible(false);
                verticalBarShown = false;
                scrollingByPixel = false;
                scrollPixels = 0;
                clipWidth += 15;
                controlWidth += 15;
                setSize(controlWidth, controlHeight);
                horizontalBar.setSize(controlWidth, 15);
            }
            scrollSteps = j;
        }
    }

    private void onRowAdded(int i)
    {
        usedHeight += rowHeights[i];
        updateVerticalBar();
        // Once full, every add drops a row off the top. If the user holds a scrolled position, the
        // offset and the bar move up one line to compensate, but not on the first wrap.
        if (rowCount == maxRows)
        {
            wrapCount++;
            if (scrollingByPixel && wrapCount > 1 && verticalBar.getValue() > 0)
            {
                scrollPixels += lineHeight;
                verticalBar.setValue(verticalBar.getValue() - 1);
            }
        }
    }

    private void measureRow(int i)
    {
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        for (Enumeration enumeration = rowItems[i].elements(); enumeration.hasMoreElements();)
        {
            ViewItem viewitem = (ViewItem) enumeration.nextElement();
            if (viewitem.getContent() instanceof String)
            {
                FontMetrics fontmetrics = getFontMetrics(viewitem.getFont());
                if (j < fontmetrics.getMaxAscent())
                {
                    j = fontmetrics.getMaxAscent();
                }
                if (k < fontmetrics.getMaxDescent())
                {
                    k = fontmetrics.getMaxDescent();
                }
                if (l < fontmetrics.getLeading())
                {
                    l = fontmetrics.getLeading();
                }
            } else
            if (viewitem.getContent() instanceof Image)
            {
                viewitem.updateImageHeight();
                if (i1 < viewitem.getImageHeight())
                {
                    i1 = viewitem.getImageHeight();
                }
            }
        }

        int j1;
        int k1;
        // A row is as tall as its tallest image or its tallest font, plus leading. When an image
        // is taller, the baseline centres the text against it. An image of 20 with ascent 10 and
        // descent 3 gives baseline (20 + 10 - 3) / 2 = 13.
        if (i1 > j + k)
        {
            j1 = i1 + l;
            k1 = ((i1 + j) - k) / 2;
        } else
        {
            j1 = (j + k) + l;
            k1 = j;
        }
        for (Enumeration enumeration1 = rowItems[i].elements(); enumeration1.hasMoreElements();)
        {
            ViewItem viewitem1 = (ViewItem) enumeration1.nextElement();
            viewitem1.setOffsetY(l);
            if (viewitem1.getContent() instanceof Image)
            {
                // drawRowParts subtracts this value from the baseline to get the image's top edge.
                viewitem1.setOffsetX(((viewitem1.getImageHeight() + j) - k) / 2);
            }
        }

        rowHeights[i] = j1;
        rowBaselines[i] = k1;
    }

    /**
     * Builds an image part, then a text part placed after the image width plus 1 pixel. A null
     * string adds no text part, and null font or colour fall back to the plain font and foreground
     * colour.
     */
    private Vector buildRowParts(Image image, String s, Color color, Font font)
    {
        int i = textOffsetX;
        Vector vector = new Vector(2);
        if (image != null)
        {
            i += image.getWidth(this) + 1;
            vector.addElement(new ViewItem(textOffsetX, i, image, null, null));
        }
        if (s != null)
        {
            if (font == null)
            {
                font = plainFont;
            }
            if (color == null)
            {
                color = foregroundColor;
            }
            vector.addElement(new ViewItem(i, textWidth(s, font), s, font, color));
        }
        return vector;
    }

    /**
     * Style 1 gives bold, 2 gives italic, and any other value gives plain.
     */
    protected Font fontForStyle(int i)
    {
        Font font;
        switch (i)
        {
            case 1:
                font = boldFont;
                break;

            case 2:
                font = italicFont;
                break;

            default:
                font = plainFont;
                break;
        }
        return font;
    }

}
