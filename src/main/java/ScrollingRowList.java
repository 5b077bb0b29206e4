/*
 * Shows a scrollable list of rows, where each row is a Vector of ViewItem parts holding either
 * text or an image, and per-row data sits in parallel arrays indexed by ring slot. addRow and
 * addTextRow build parts and measure each row's height and baseline. They then add that height to
 * usedHeight and call updateVerticalBar, which turns the excess height into whole-line scroll
 * steps and shows, resizes or hides the vertical bar, taking 15 px of control width while it is
 * shown. paint walks the ring from the first visible row. On a pass after a layout or content
 * change, it also measures row widths to decide whether the horizontal bar is shown. Scrollbar
 * events set scrollPixels or textOffsetX, which paint and rowIndexAt then apply. Callers refer to
 * rows by the ids that addRow returns.
 */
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
    /**
     * The id of the row in each slot, or 0 for an empty slot. Ids start at 1 because nextRowId is
     * incremented before use.
     */
    private int[] rowIds;
    /**
     * A shared buffer returned by findFirstVisibleRow as {slot, top pixel}. The next call
     * overwrites it.
     */
    private int[] scratchPosition = new int[2];
    private boolean[] rowSelected;
    private int nextRowId;
    protected Font plainFont;
    protected Font boldFont;
    protected Font italicFont;
    /**
     * The x position where row parts start: a 4 px margin minus the horizontal scroll.
     */
    protected int textOffsetX = 4;
    /**
     * The running y position during paint. drawRowParts reads it as the current baseline.
     */
    private int textOffsetY;
    protected int rowCount;
    private ControlBase parentControl;
    protected String controlName;
    private Scrollbar verticalBar;
    private Scrollbar horizontalBar;
    private boolean verticalBarShown = false;
    private boolean horizontalBarShown = false;
    private int maxRows;
    /**
     * The largest amount by which any row was seen to exceed clipWidth during paint. Layout and
     * clear reset it to 0.
     */
    private int overflowPixels;
    /**
     * The sum of all row heights plus the 4 px top margin.
     */
    private int usedHeight = 4;
    /**
     * The horizontal scroll unit: one step moves the text by this many pixels.
     */
    private int maxCharWidth;
    private int lineHeight;
    /**
     * The number of whole lines by which the content is taller than the control.
     */
    private int scrollSteps;
    private int pageRows;
    /**
     * The vertical shift applied to all rows. It is 0 or negative, and a step of n lines gives -n
     * * lineHeight.
     */
    private int scrollPixels;
    /**
     * The slot of the newest row, or -1 when the list is empty. paint and findFirstVisibleRow stop
     * on this value.
     */
    private int lastRowIndex = -1;
    /**
     * The slot of the oldest row. It can equal maxRows, and every walk maps that value to slot 0.
     */
    private int firstRow;
    private int wrapCount;
    /**
     * True while the vertical position is at any step other than the last one. While false, new
     * rows keep the view pinned to the end.
     */
    private boolean scrollingByPixel = false;
    /**
     * Asks the next paint to re-measure row widths and to re-decide the horizontal bar.
     */
    private boolean needsRepaint = false;
    /**
     * The usable text width: the control width minus 8 px.
     */
    private int clipWidth;
    /**
     * Both flags are static and are only ever set to true. Any instance that detects the condition
     * sets them, and they change how scrollbar maxima are computed.
     */
    private static boolean isNetscape;
    private static boolean isJava11Plus;

    protected ScrollingRowList(ListParent parent, BXApplet applet, boolean visible, String rowsParam, int defaultRows, String backgroundColourParam, String foregroundColourParam, String fontSizeParam, String backgroundImageParam)
    {
        super(parent, applet, visible, backgroundColourParam, foregroundColourParam, backgroundImageParam);
        parentControl = parent.getLinkedControl();
        horizontalBar = createScrollbar(Scrollbar.HORIZONTAL);
        verticalBar = createScrollbar(Scrollbar.VERTICAL);
        setFontSize(applet.readInt(fontSizeParam, 10));
        // Every per-row array is sized once here to maxRows, which is the capacity of the ring.
        maxRows = applet.readIntInRange(rowsParam, defaultRows, 0, Integer.MAX_VALUE);
        rowIds = new int[maxRows];
        rowHeights = new int[maxRows];
        rowBaselines = new int[maxRows];
        rowSelected = new boolean[maxRows];
        rowItems = new Vector[maxRows];
        String property = System.getProperty("browser");
        if (property != null && property.indexOf("Netscape") >= 0)
        {
            isNetscape = true;
        }
        property = System.getProperty("java.version");
        // This is a string comparison. "1.1.8" and "1.2" both compare above "1.1", but "1.1"
        // itself does not.
        if (property != null && !isNetscape && property.compareTo("1.1") > 0)
        {
            isJava11Plus = true;
        }
    }

    protected ScrollingRowList(ListParent parent, BXApplet applet, String rowsParam, int defaultRows, String backgroundImageParam, String name)
    {
        // Uses fixed parameter names for the colours and the font size, and the list is always
        // visible.
        this(parent, applet, true, rowsParam, defaultRows, "cb_list", "cf_list", "fs_list", backgroundImageParam);
        controlName = name;
    }

    protected void setFontSize(int size)
    {
        // A size below 1 falls back to 10.
        if (size < 1)
        {
            size = 10;
        }
        String fontName = getFont().getName();
        plainFont = new Font(fontName, Font.PLAIN, size);
        boldFont = new Font(fontName, Font.BOLD, size);
        italicFont = new Font(fontName, Font.ITALIC, size);
        setFont(plainFont);
        FontMetrics fontmetrics = getFontMetrics(plainFont);
        maxCharWidth = fontmetrics.getMaxAdvance();
        // lineHeight is the vertical scroll unit, and pageRows uses integer division. A height of
        // 100 with lineHeight 12 gives 8 rows.
        lineHeight = fontmetrics.getMaxAscent() + fontmetrics.getMaxDescent() + fontmetrics.getLeading();
        pageRows = getSize().height / lineHeight;
    }

    protected void setControl()
    {
        // Reports the current row count as a string under this list's name.
        updateControl(String.valueOf(rowCount), controlName);
    }

    protected void updateControl(String value, String name)
    {
        if (parentControl != null)
        {
            parentControl.updateControl(value, name);
        }
        // A hidden list and its needed bars are made visible whenever a value is reported.
        if (!isVisible())
        {
            setBarsVisible(true);
        }
    }

    protected void setBarsVisible(boolean visible)
    {
        setVisible(visible);
        // Each bar appears only when the list is visible and that bar is needed.
        verticalBar.setVisible(visible & verticalBarShown);
        horizontalBar.setVisible(visible & horizontalBarShown);
    }

    protected int measureText(String text)
    {
        return textWidth(text, plainFont);
    }

    protected void layoutAt(int x, int y, int width, int height)
    {
        // Bars are placed from the full outer size before the content area shrinks by 15 px for
        // each shown bar. A width of 200 with the vertical bar gives content width 185 and
        // clipWidth 177.
        verticalBar.setLocation((x + width) - 15, y);
        horizontalBar.setLocation(x, (y + height) - 15);
        if (verticalBarShown)
        {
            width -= 15;
        }
        if (horizontalBarShown)
        {
            height -= 15;
        }
        verticalBar.setSize(15, height);
        horizontalBar.setSize(width, 15);
        // Horizontal scroll state is reset, and the next paint must re-measure rows to decide the
        // horizontal bar again.
        needsRepaint = true;
        super.layoutAt(x, y, width, height);
        clipWidth = width - 8;
        overflowPixels = 0;
        pageRows = height / lineHeight;
        textOffsetX = 4;
        updateVerticalBar();
        repaint();
    }

    public Rectangle getBounds()
    {
        Rectangle rectangle = super.getBounds();
        // Adds the bar strips back, so callers get the outer area including the bars.
        int width = verticalBarShown ? rectangle.width + 15 : rectangle.width;
        int height = horizontalBarShown ? rectangle.height + 15 : rectangle.height;
        return new Rectangle(rectangle.x, rectangle.y, width, height);
    }

    public void adjustmentValueChanged(AdjustmentEvent adjustmentevent)
    {
        Adjustable adjustable = adjustmentevent.getAdjustable();
        int value = adjustmentevent.getValue();
        // Events from any other kind of Adjustable are ignored.
        if (adjustable instanceof Scrollbar)
        {
            if (((Scrollbar) adjustable).getOrientation() == Scrollbar.VERTICAL)
            {
                scrollVertical(value);
                return;
            } else
            {
                scrollHorizontal(value);
                return;
            }
        } else
        {
            return;
        }
    }

    protected void clear()
    {
        // The 15 px that each shown bar took is given back before the bars are hidden. Otherwise
        // the control would stay shrunk.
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
        // firstRow is left as it is, because addRow resets it to 0 when lastRowIndex is -1.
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

    protected synchronized void scrollHorizontal(int step)
    {
        if (step > 0)
        {
            // Clamps the step to ceil(overflowPixels / maxCharWidth). With overflow 25 and width
            // 8, a step of 10 becomes 4, and textOffsetX = 4 - 32 = -28.
            if (step * maxCharWidth > overflowPixels)
            {
                step = (overflowPixels + maxCharWidth - 1) / maxCharWidth;
            }
        } else
        {
            step = 0;
        }
        textOffsetX = 4 - step * maxCharWidth;
        repaint();
    }

    protected synchronized void scrollVertical(int step)
    {
        // Clamps the step to 0..scrollSteps. Step 2 with lineHeight 12 gives scrollPixels -24, and
        // step scrollSteps shows the last rows.
        if (step > 0)
        {
            if (step > scrollSteps)
            {
                step = scrollSteps;
            }
        } else
        {
            step = 0;
        }
        scrollingByPixel = step != scrollSteps;
        scrollPixels = -(step * lineHeight);
        repaint();
    }

    protected void setRowSelected(int id, boolean selected)
    {
        // Scans slots 0..rowCount-1 by index rather than in ring order, and stops at the first
        // matching id.
        for (int slot = 0; slot < rowCount; slot++)
        {
            if (rowIds[slot] == id)
            {
                rowSelected[slot] = selected;
                return;
            }
        }

    }

    protected int rowIdAt(int x, int y)
    {
        // Returns -1 when the point lies below the last row.
        int slot = rowIndexAt(x, y);
        if (slot >= 0)
        {
            return rowIds[slot];
        } else
        {
            return -1;
        }
    }

    protected int rowIndexAt(int x, int y)
    {
        // Walks in ring order from the 4 px top margin, adding each row's height. The x coordinate
        // is not used. With rows 12 px tall and scrollPixels -12, a y of 10 falls in the second
        // row, because its shifted bottom is 16.
        int slot = firstRow;
        int bottom = 4;
        for (int n = 0; n < rowCount; n++)
        {
            if (slot == maxRows)
            {
                slot = 0;
            }
            bottom += rowHeights[slot];
            if (y < scrollPixels + bottom)
            {
                return slot;
            }
            slot++;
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
        // With no background image, an empty list is filled entirely. Otherwise only the top
        // margin is filled here, and each row fills its own band.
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
        int firstVisible[] = findFirstVisibleRow();
        if (firstVisible == null)
        {
            return;
        }
        int slot = firstVisible[0];
        // The first visible row's top, which may be negative, plus the top margin.
        textOffsetY = firstVisible[1] + 4;
        boolean overflow = false;
        if (lastRowIndex + 1 >= 0)
        {
            do
            {
                if (slot == maxRows)
                {
                    slot = 0;
                }
                // Selected rows are filled with the foreground colour even over a background
                // image. drawRowParts then draws their text in the background colour.
                if (backgroundImage == null || rowSelected[slot])
                {
                    g.setColor(!rowSelected[slot] ? backgroundColor : foregroundColor);
                    g.fillRect(0, textOffsetY, controlWidth, rowHeights[slot]);
                }
                // Moves to the baseline to draw, then to the row's bottom. The loop wraps at
                // maxRows and ends after slot lastRowIndex.
                textOffsetY += rowBaselines[slot];
                drawRowParts(textOffsetX, slot, g);
                if (needsRepaint && updateOverflow(slot))
                {
                    overflow = true;
                }
                textOffsetY += rowHeights[slot] - rowBaselines[slot];
            } while (++slot != lastRowIndex + 1);
        }
        if (needsRepaint)
        {
            // The horizontal bar is shown exactly when at least one row overflowed during this
            // measuring pass.
            setHorizontalBarShown(overflow);
        }
        needsRepaint = false;
        if (rowCount > 0 && backgroundImage == null)
        {
            g.setColor(backgroundColor);
            // Clears the area below the last drawn row.
            g.fillRect(0, textOffsetY, controlWidth, controlHeight);
        }
    }

    private final void drawRowParts(int x, int slot, Graphics g)
    {
        if (g == null || rowItems[slot] == null)
        {
            return;
        }
        // Parts are laid out left to right from x, and each part's width advances x. The positions
        // stored in each ViewItem are not read here.
        for (Enumeration enumeration = rowItems[slot].elements(); enumeration.hasMoreElements();)
        {
            ViewItem viewitem = (ViewItem) enumeration.nextElement();
            if (viewitem.getContent() instanceof String)
            {
                String text = (String) viewitem.getContent();
                g.setColor(!rowSelected[slot] ? viewitem.getColor() : backgroundColor);
                g.setFont(viewitem.getFont());
                g.drawString(text, x, textOffsetY);
                int startX = x;
                x += textWidth(text, viewitem.getFont());
                if (viewitem.isUnderlined())
                {
                    // The underline lies at the baseline plus the font's maximum descent, minus 1.
                    int underlineY = textOffsetY + getFontMetrics(viewitem.getFont()).getMaxDescent() - 1;
                    g.drawLine(startX, underlineY, x, underlineY);
                }
            } else
            if (viewitem.getContent() instanceof Image)
            {
                Image image = (Image) viewitem.getContent();
                // The image top is the baseline minus the image ascent set by measureRow. It
                // advances x by the image width plus 2, the same amount that updateOverflow
                // counts.
                g.drawImage(image, x, textOffsetY - viewitem.getImageAscent(), backgroundColor, this);
                x += image.getWidth(this) + 2;
            }
        }

    }

    /**
     * Ids of 0 or below are ignored. From the matching row on, each slot takes the next slot's
     * contents, closing the gap. The slot after the last row is then cleared; in a full ring, where
     * that slot is the first row's, the last row's slot is cleared instead, and only after a
     * removal.
     */
    protected void removeRow(int id)
    {
        if (id <= 0)
        {
            return;
        }
        // next runs one slot ahead of slot, and both wrap at maxRows. Example with maxRows 5 and
        // ids 1, 2, 3 in slots 0 to 2: removing 2 copies slot 2 into 1 and slot 3 into 2, and slot
        // 3 is then cleared.
        int slot = firstRow;
        int next = firstRow + 1;
        boolean found = false;
        for (int n = 0; n < rowCount; n++)
        {
            if (slot == maxRows)
            {
                slot = 0;
            }
            if (next == maxRows)
            {
                next = 0;
            }
            if (rowIds[slot] == id)
            {
                found = true;
                usedHeight -= rowHeights[slot];
            }
            if (found)
            {
                rowIds[slot] = rowIds[next];
                rowHeights[slot] = rowHeights[next];
                rowBaselines[slot] = rowBaselines[next];
                rowSelected[slot] = rowSelected[next];
                rowItems[slot] = rowItems[next];
            }
            slot++;
            next++;
        }

        if (slot == maxRows)
        {
            slot = 0;
        }
        if (rowCount == maxRows)
        {
            // That slot is the first row's. The last row's slot, which took the first row's parts,
            // is cleared instead, and only after a removal.
            if (!found)
            {
                return;
            }
            slot = lastRowIndex;
            // That slot now shares the first row's Vector, so dropping the reference first keeps
            // removeAllElements below from emptying the first row.
            rowItems[slot] = null;
        }
        rowIds[slot] = 0;
        rowHeights[slot] = 0;
        rowBaselines[slot] = 0;
        rowSelected[slot] = false;
        if (rowItems[slot] != null)
        {
            rowItems[slot].removeAllElements();
            rowItems[slot] = null;
        }
        if (found)
        {
            if (rowCount > 0)
            {
                rowCount--;
            }
            // Steps back one slot and wraps from 0 to maxRows - 1 while rows remain. When the last
            // row goes, 0 becomes -1, which marks the list as empty.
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

    protected synchronized void updateRow(int id, String text, Font font, Image image)
    {
        // Like setRowSelected, this searches slots 0..rowCount-1 by index.
        for (int slot = 0; slot < rowCount; slot++)
        {
            if (rowIds[slot] != id)
            {
                continue;
            }
            if (rowItems[slot] != null)
            {
                rowItems[slot].removeAllElements();
            }
            if (font == null)
            {
                font = plainFont;
            }
            int oldHeight = rowHeights[slot];
            // The new parts use the foreground colour, because buildRowParts replaces a null
            // colour.
            rowItems[slot] = buildRowParts(image, text, null, font);
            measureRow(slot);
            // usedHeight and the bar change only when the height changes. The old height is
            // removed, and onRowAdded adds the new one and refreshes the bar.
            if (oldHeight != rowHeights[slot])
            {
                usedHeight -= oldHeight;
                onRowAdded(slot);
            }
            needsRepaint = true;
            return;
        }

    }

    protected int addTextRow(String text, Image image, Color color, Font font)
    {
        return addRow(buildRowParts(image, text, color, font));
    }

    protected int addRow(Vector parts)
    {
        if (lastRowIndex == -1)
        {
            firstRow = 0;
        }
        // Trace with maxRows 3, as (lastRowIndex, firstRow): (0,0), (1,0), (2,0), (0,1), (1,2),
        // (2,3), then (0,1) again. A firstRow of 3 is read as slot 0.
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
            // The overwritten row's height leaves usedHeight here, and onRowAdded adds the new
            // height.
            usedHeight -= rowHeights[lastRowIndex];
        }
        rowItems[lastRowIndex] = parts;
        measureRow(lastRowIndex);
        onRowAdded(lastRowIndex);
        needsRepaint = true;
        return nextRowId;
    }

    private int[] findFirstVisibleRow()
    {
        if (lastRowIndex == -1)
        {
            return null;
        }
        // Adds row heights to scrollPixels until a row's bottom reaches 0. With scrollPixels -30
        // and rows 12 px tall, this returns the third row with top -6.
        int top = scrollPixels;
        int slot = firstRow;
        do
        {
            if (slot == maxRows)
            {
                slot = 0;
            }
            if (rowHeights[slot] >= 0)
            {
                if ((top += rowHeights[slot]) >= 0)
                {
                    scratchPosition[0] = slot;
                    scratchPosition[1] = top - rowHeights[slot];
                    return scratchPosition;
                }
            }
            slot++;
        } while (slot != lastRowIndex);
        return null;
    }

    private Scrollbar createScrollbar(int orientation)
    {
        // Starts hidden with an empty range. Each bar reports its changes to this list and sits in
        // the inherited container.
        Scrollbar scrollbar = new Scrollbar(orientation, 0, 0, 0, 0);
        scrollbar.setBackground(Color.lightGray);
        scrollbar.setBlockIncrement(10);
        scrollbar.setVisible(false);
        scrollbar.addAdjustmentListener(this);
        container.add(scrollbar);
        return scrollbar;
    }

    private void setHorizontalBarShown(boolean shown)
    {
        // Acts only when the state changes. Hiding gives the 15 px back to the height and resets
        // horizontal scroll, and showing takes the 15 px.
        if (!shown && horizontalBarShown || shown && !horizontalBarShown)
        {
            if (!shown && horizontalBarShown)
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
            // The visible height changed, so the vertical scroll steps must be recomputed.
            updateVerticalBar();
        }
    }

    private boolean updateOverflow(int slot)
    {
        int rowWidth = 0;
        if (rowItems[slot] == null)
        {
            return false;
        }
        // The width is summed the same way drawRowParts advances x.
        for (Enumeration enumeration = rowItems[slot].elements(); enumeration.hasMoreElements();)
        {
            ViewItem viewitem = (ViewItem) enumeration.nextElement();
            if (viewitem.getContent() instanceof String)
            {
                rowWidth += textWidth((String) viewitem.getContent(), viewitem.getFont());
            } else
            if (viewitem.getContent() instanceof Image)
            {
                rowWidth += ((Image) viewitem.getContent()).getWidth(this) + 2;
            }
        }

        if (rowWidth > clipWidth)
        {
            int overflow = rowWidth - clipWidth;
            // The bar is updated only when the overflow grows. Example: clipWidth 177, row width
            // 220 and maxCharWidth 8 give overflow 43, 6 steps and 22 visible, so the maximum is
            // 28 on those VMs and 6 otherwise.
            if (overflow > overflowPixels)
            {
                overflowPixels = overflow;
                int steps = (overflowPixels + maxCharWidth - 1) / maxCharWidth;
                int visibleSteps = clipWidth / maxCharWidth;
                // On these VMs the visible amount is added to the scrollbar maximum
                int maximum = steps + ((isNetscape || isJava11Plus) ? visibleSteps : 0);
                // The current position is kept if the bar is already shown, and starts at 0
                // otherwise.
                int value = horizontalBarShown ? horizontalBar.getValue() : 0;
                horizontalBar.setValues(value, visibleSteps, 0, maximum);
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
        // lineHeight 12, excess is 41 and steps is 3, because 30 excess pixels need 3 line steps.
        int excess = (usedHeight - controlHeight + lineHeight) - 1;
        int steps;
        if (excess < 1)
        {
            steps = 0;
        } else
        {
            steps = excess / lineHeight;
        }
        // Nothing changes when the step count is the same.
        if (steps != scrollSteps)
        {
            if (!scrollingByPixel)
            {
                // While pinned to the end, the view moves by the change so the last row stays in
                // view. Going from 3 to 4 steps with lineHeight 12 moves scrollPixels from -36 to
                // -48.
                scrollPixels -= (steps - scrollSteps) * lineHeight;
            }
            // On these VMs the scrollbar maximum includes the visible amount, so the thumb can
            // still reach the last step.
            int maximum = steps + ((isNetscape || isJava11Plus) ? pageRows : 0);
            // The first time scrolling is needed, 15 px is taken from the width and from
            // clipWidth, and the thumb starts at the end.
            if (!verticalBarShown && steps > 0)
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
                verticalBar.setValues(maximum, pageRows, 0, maximum);
            } else
            if (verticalBarShown && steps > 0)
            {
                if (!scrollingByPixel)
                {
                    verticalBar.setValues(maximum, pageRows, 0, maximum);
                } else
                {
                    verticalBar.setValues(verticalBar.getValue(), pageRows, 0, maximum);
                }
            } else
            if (verticalBarShown && steps <= 0)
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
            scrollSteps = steps;
        }
    }

    private void onRowAdded(int slot)
    {
        usedHeight += rowHeights[slot];
        updateVerticalBar();
        // While the buffer is full, each new row drops the oldest one. After the first wrap, a
        // view scrolled away from the end moves back one line and the bar value drops by one.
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

    private void measureRow(int slot)
    {
        int ascent = 0;
        int descent = 0;
        int leading = 0;
        int imageHeight = 0;
        for (Enumeration enumeration = rowItems[slot].elements(); enumeration.hasMoreElements();)
        {
            ViewItem viewitem = (ViewItem) enumeration.nextElement();
            if (viewitem.getContent() instanceof String)
            {
                FontMetrics fontmetrics = getFontMetrics(viewitem.getFont());
                if (ascent < fontmetrics.getMaxAscent())
                {
                    ascent = fontmetrics.getMaxAscent();
                }
                if (descent < fontmetrics.getMaxDescent())
                {
                    descent = fontmetrics.getMaxDescent();
                }
                if (leading < fontmetrics.getLeading())
                {
                    leading = fontmetrics.getLeading();
                }
            } else
            if (viewitem.getContent() instanceof Image)
            {
                viewitem.updateImageHeight();
                if (imageHeight < viewitem.getImageHeight())
                {
                    imageHeight = viewitem.getImageHeight();
                }
            }
        }

        int rowHeight;
        int baseline;
        // An image taller than the text sets the row height, and the baseline is centred. With
        // ascent 10, descent 3, leading 1 and an image 20 px tall, the height is 21 and the
        // baseline is 13. Text alone gives height 14 and baseline 10.
        if (imageHeight > ascent + descent)
        {
            rowHeight = imageHeight + leading;
            baseline = ((imageHeight + ascent) - descent) / 2;
        } else
        {
            rowHeight = (ascent + descent) + leading;
            baseline = ascent;
        }
        for (Enumeration enumeration = rowItems[slot].elements(); enumeration.hasMoreElements();)
        {
            ViewItem viewitem = (ViewItem) enumeration.nextElement();
            viewitem.setLeading(leading);
            if (viewitem.getContent() instanceof Image)
            {
                // Each image's ascent is computed from its own height, so an image as tall as the
                // row gets ascent 13 in that example and its top sits on the row's top.
                viewitem.setImageAscent(((viewitem.getImageHeight() + ascent) - descent) / 2);
            }
        }

        rowHeights[slot] = rowHeight;
        rowBaselines[slot] = baseline;
    }

    private Vector buildRowParts(Image image, String text, Color color, Font font)
    {
        int x = textOffsetX;
        Vector parts = new Vector(2);
        if (image != null)
        {
            // The image part comes first, and the text starts 1 px after the image's width. Either
            // part may be absent, and if both are null the Vector is empty.
            x += image.getWidth(this) + 1;
            parts.addElement(new ViewItem(textOffsetX, x, image, null, null));
        }
        if (text != null)
        {
            if (font == null)
            {
                font = plainFont;
            }
            if (color == null)
            {
                color = foregroundColor;
            }
            parts.addElement(new ViewItem(x, textWidth(text, font), text, font, color));
        }
        return parts;
    }

    protected Font fontForStyle(int style)
    {
        Font font;
        // Font.BOLD and Font.ITALIC select their fonts. Any other value, including BOLD | ITALIC,
        // gives the plain font.
        switch (style)
        {
            case Font.BOLD:
                font = boldFont;
                break;

            case Font.ITALIC:
                font = italicFont;
                break;

            default:
                font = plainFont;
                break;
        }
        return font;
    }

}
