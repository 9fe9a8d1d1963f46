/*
 * Lays out and paints a text table as one Drawable. Cells are fed one at a time to addCell, which
 * tracks the largest row and column index and gathers any MockImageSpan spans in their text.
 * getRows then places the cells in a grid and writes each cell's columnWidth and rowHeight. That
 * grid goes to TableDraw, whose draw method walks it row by row using the stored sizes, so getRows
 * must run before drawing. Column widths come from each column's widest single-line text, shared
 * out over the width from Utilities.getTableWidth().
 */
package com.raltelor.medpulse.Utils.Spans;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.logging.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableDrawer {

    static final String TAG = TableDrawer.class.getSimpleName();
    static float textSize = 24f;
    private static final int PADDING = 5;
    List<cell> mCells = new ArrayList<>();
    float mMaxWidth = 400;
    /**
     * mRows and mColumns hold the largest index seen, not a count, so the grid is sized one larger
     * in each direction.
     */
    int mRows;
    int mColumns;
    // Styles -start
    private Typeface typeFace = Typeface.DEFAULT;
    private int textColor = Color.BLACK;
    TextPaint mTextPaint;
    boolean useBorder;

    public boolean isUseBorder() {
        return useBorder;
    }


    /**
     * Collects image spans from every added cell, in the order the cells were added.
     */
    public List<MockImageSpan> imageSpans = new ArrayList<>();

    public TableDrawer(boolean isUseBorder) {
        useBorder = isUseBorder;
        mTextPaint = getTextPaint();
    }

    /**
     * A cell added twice at the same position is kept twice in mCells, but only the later one ends
     * up in the grid.
     */
    public void addCell(cell cell) {
        mCells.add(cell);
        if (cell.rowIndex > mRows) {
            mRows = cell.rowIndex;
        }
        if (cell.columnIndex > mColumns) {
            mColumns = cell.columnIndex;
        }
        if (cell.Text != null) {
            MockImageSpan[] mockImageSpans = cell.Text.getSpans(0, cell.Text.length(), MockImageSpan.class);
            if (mockImageSpans != null && mockImageSpans.length > 0) {
                imageSpans.addAll(Arrays.asList(mockImageSpans));
            }
        }
    }


    public TextPaint getTextPaint() {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeFace);
        return textPaint;
    }

    private int calculateRowHeight(Spanned row, int width) {

        TextPaint textPaint = getTextPaint();
        // The text wraps to the cell width minus padding on both sides; the layout's full height
        // is the wrapped text's height.
        StaticLayout rowLayout = new StaticLayout(row, textPaint, (width - PADDING * 2),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return rowLayout.getHeight();

    }

    public cell[][] getRows(int width) {
        // The usable width removes 4 × PADDING for each column, and no column may exceed 95% of an
        // equal share. Example: a table width of 1000 with two columns gives 1000 − 40 = 960, with
        // a cap of 0.95 × 960 / 2 = 456.
        float rowColumnTotal = Utilities.getTableWidth() - 4 * (mColumns + 1) * PADDING;
        float thresholdRatio = 1f / (mColumns + 1);
        float tableMaxWidth = 0.95f * rowColumnTotal / (mColumns + 1);

        // Positions with no cell stay null, and safeGet returns those nulls because every index in
        // these loops is in range.
        cell[][] rows = new cell[mRows + 1][mColumns + 1];
        for (cell cell : mCells) {
            rows[cell.rowIndex][cell.columnIndex] = cell;
        }

        float[] columnSums = new float[mColumns + 1];
        float totalSum = 0f;
        for (int columnIndex = 0; columnIndex <= mColumns; columnIndex++) {
            float columnWidth = 0f;
            for (int rowIndex = 0; rowIndex <= mRows; rowIndex++) {
                cell cellAtLocation = safeGet(rows, rowIndex, columnIndex);
                if (cellAtLocation != null) {
                    // Width is measured on one unwrapped line, so the longest text in a column
                    // sets its natural width.
                    float length = mTextPaint.measureText(cellAtLocation.Text.toString());
                    if (length > columnWidth) {
                        columnWidth = length;
                    }
                }
            }
            if (columnSums.length > columnIndex) {
                columnSums[columnIndex] = columnWidth;
                totalSum += columnWidth;
            }
        }
        for (int i = 0; i < columnSums.length; i++) {
            float ratio = ((columnSums[i]) / (totalSum));
            if (ratio > thresholdRatio) {
            } else if (ratio == thresholdRatio) {
            } else
                columnSums[i] = columnSums[i];
        }
        for (int i = 0; i < columnSums.length; i++) {
            // Each column gets its share of the measured total, scaled to the usable width,
            // capped, then widened by padding on both sides. Example: natural widths of 300 and
            // 100 give 720 and 240; the first is capped to 456, so the cells are 466 and 250 wide.
            columnSums[i] = ((columnSums[i]) / (totalSum)) * rowColumnTotal;
            columnSums[i] = columnSums[i]> tableMaxWidth?tableMaxWidth:columnSums[i];
            for (int rowIndex = 0; rowIndex <= mRows; rowIndex++) {
                cell cellAtLocation = safeGet(rows, rowIndex, i);
                if (cellAtLocation != null) {
                    cellAtLocation.columnWidth = columnSums[i] + PADDING*2;
                }
            }
        }

        for (int rowIndex = 0; rowIndex <= mRows; rowIndex++) {
            float rowHeight = 0f;
            for (int currentColumnIndex = 0; currentColumnIndex <= mColumns; currentColumnIndex++) {
                cell cellAtLocation = safeGet(rows, rowIndex, currentColumnIndex);
                if (cellAtLocation != null) {
                    // Heights depend on the widths just assigned, so this pass must follow the
                    // width pass.
                    float currentCellHeight = calculateRowHeight(cellAtLocation.Text, (int) cellAtLocation.columnWidth);
                    if (currentCellHeight > rowHeight) {
                        rowHeight = currentCellHeight;
                    }
                }
            }
            for(int i =0;i<mColumns+1;i++){
                cell cellAtLocation = safeGet(rows, rowIndex, i);
                if (cellAtLocation != null) {
                    // Every cell in a row gets that row's tallest wrapped text plus top and bottom
                    // padding, so cells in a row share one height.
                    cellAtLocation.rowHeight = rowHeight + PADDING + PADDING;
                    Trace.v(TAG,"["+rowIndex+","+i+"]"+"["+cellAtLocation.columnWidth+","+cellAtLocation.rowHeight+"]");
                }
            }
        }
        return rows;
    }


    public cell safeGet(cell[][] rows, int r, int c) {
        if (rows.length > r && rows[r].length > c) {
            return rows[r][c];
        }
        // An out-of-range position yields a fresh cell with null Text rather than null.
        return new cell();
    }

    /**
     * A single table cell: the caller sets the position, text and header flag, and getRows fills
     * in both sizes.
     */
    public static class cell {
        public Spanned Text;
        public int rowIndex;
        public int columnIndex;
        public float columnWidth;
        public float rowHeight;
        public boolean isHeader;
    }


    public static class TableDraw extends Drawable {

        // Styles -start
        private Typeface typeFace = Typeface.DEFAULT;
        boolean useBorder = false;
        TextPaint mTextPaint;
        private int textColor = Color.BLACK;
        Paint borderPaint;
        Paint backgroundPaint;
        cell[][] mRows;

        /**
         * The night-mode colour is read by getBorderPaint; the text paint uses its own colour.
         */
        public TableDraw(cell[][] rows, boolean isUseBorder, boolean nightModeEnabled) {
            mRows = rows;
            useBorder = isUseBorder;
            mTextPaint = getTextPaint();
            if(!nightModeEnabled){
                textColor = Color.BLACK;
            }else{
                textColor = Color.WHITE;
            }
        }

        public TextPaint getTextPaint() {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.BLACK);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(typeFace);
            return textPaint;
        }

        Html.ImageGetter imageGetter;

        public Paint getBorderPaint() {
            borderPaint = new Paint();
            if (useBorder) {
                borderPaint.setColor(textColor);
            } else
                borderPaint.setColor(Color.TRANSPARENT);
            borderPaint.setStyle(Paint.Style.STROKE);

            return borderPaint;
        }

        public Paint getbackgroundPaint() {
            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(Color.WHITE);
            return backgroundPaint;
        }

        public Paint getHeaderPaint() {
            Paint p = new Paint();
            p.setColor(Color.LTGRAY);
            p.setStyle(Paint.Style.FILL);
            return p;
        }

        @Override
        public void draw(Canvas canvas) {
            // x restarts at 0 for each row; y advances by the height of the last cell drawn in the
            // row, which equals the row's shared height.
            int currentWidth = 0;
            int currentHeight = 0;
            int cellHeight = 0;
            for (int rowIndex = 0; rowIndex < mRows.length; rowIndex++) {
                currentWidth = 0;
                cellHeight = 0;
                cell[] rows = mRows[rowIndex];
                for (int columnIndex = 0; columnIndex < rows.length; columnIndex++) {
                    cell row = rows[columnIndex];
                    // A missing cell is left blank; x still advances by its column's width, taken
                    // from another row's cell in that column.
                    if (row == null) {
                        for (cell[] otherRow : mRows) {
                            if (otherRow[columnIndex] != null) {
                                currentWidth += (int) otherRow[columnIndex].columnWidth;
                                break;
                            }
                        }
                        continue;
                    }
                    int cellWidth = (int) row.columnWidth;
                    cellHeight = (int) row.rowHeight;
                    if (row.isHeader) {
                        // Header cells get a light-grey fill before the white background and
                        // border are drawn over the same area.
                        canvas.drawRect(currentWidth, currentHeight + 1, currentWidth + cellWidth + 1, currentHeight + cellHeight + 1, getHeaderPaint());
                    }
                    canvas.drawRect(currentWidth, currentHeight - 1, currentWidth + cellWidth - 1, currentHeight + cellHeight - 1, getbackgroundPaint());
                    canvas.drawRect(currentWidth, currentHeight, currentWidth + cellWidth, currentHeight + cellHeight, getBorderPaint());
                    StaticLayout rowLayout = null;
                    if (row.isHeader) {
                        // Text is laid out inside the cell's horizontal padding; header text is
                        // centred and other text is left-aligned.
                        rowLayout = new StaticLayout(row.Text, getTextPaint(), cellWidth - TableDrawer.PADDING * 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    } else {
                        rowLayout = new StaticLayout(row.Text, getTextPaint(), cellWidth - TableDrawer.PADDING * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                    }
                    // The canvas is moved to the cell's text origin and moved back by the same
                    // amount, so later cells are drawn from the table origin.
                    canvas.translate(currentWidth + TableDrawer.PADDING, currentHeight + 0);
                    rowLayout.draw(canvas);
                    canvas.translate((currentWidth + TableDrawer.PADDING) * -1, (currentHeight + 0) * -1);
                    // The next cell starts where this column ends.
                    currentWidth += (int) row.columnWidth;
                }
                currentHeight += cellHeight;
            }

        }

        @Override
        public int getIntrinsicHeight() {
            // Sum of the row heights, read from the first cell of each row
            int height = 0;
            // Rows with no cell add nothing to the height.
            if (mRows.length > 0) {
                int currentHeight = 0;

                for (int rowIndex = 0; rowIndex < mRows.length; rowIndex++) {
                    for (cell cell : mRows[rowIndex]) {
                        if (cell != null) {
                            currentHeight += cell.rowHeight;
                            break;
                        }
                    }
                }
                height = currentHeight;

            }
            return height;
        }

        @Override
        public int getIntrinsicWidth() {
            // Width comes from the same source that getRows divides among the columns.
            return (int) com.raltelor.medpulse.Utils.Utilities.getTableWidth();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        /**
         * setAlpha and setColorFilter have no effect, and the drawable always reports itself as
         * opaque.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

    }


}
