// Stand-in for the haibison android-lockpattern library, which no registry serves here: only the members this app calls.
package com.haibison.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square 3x3 grid of circles. A finger put down starts a pattern, every circle it passes over is
 * added once, and lifting it ends the pattern.
 */
public class LockPatternView extends View {

    public static class Cell {
        private final int row;
        private final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getId() {
            return row * 3 + column;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final Cell[] cells = new Cell[9];
    private final List<Cell> pattern = new ArrayList<Cell>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean drawing;
    private float touchX;
    private float touchY;

    public LockPatternView(Context context) {
        super(context);
        for (int i = 0; i < 9; i++) {
            cells[i] = new Cell(i / 3, i % 3);
        }
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public List<Cell> getPattern() {
        return new ArrayList<Cell>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        return getWidth() / 3f;
    }

    private float centerX(Cell cell) {
        return (cell.column + 0.5f) * cellSize();
    }

    private float centerY(Cell cell) {
        return (cell.row + 0.5f) * cellSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        paint.setStrokeWidth(size / 20);
        for (Cell cell : cells) {
            boolean selected = pattern.contains(cell);
            paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(selected ? Color.rgb(0x33, 0xB5, 0xE5) : Color.GRAY);
            canvas.drawCircle(centerX(cell), centerY(cell), size / 4, paint);
        }
        paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        if (drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                drawing = true;
                if (listener != null) {
                    // Called on every touch-down, even one that lands outside all circles. The
                    // library starts a pattern only when the down hits a cell, and otherwise
                    // reports a cleared pattern.
                    listener.onPatternStart();
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<Cell>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    /** Adds the cell whose circle holds the point, unless it is already in the pattern. */
    private void addCellAt(float x, float y) {
        float size = cellSize();
        int column = (int) (x / size);
        int row = (int) (y / size);
        if (size <= 0 || x < 0 || y < 0 || column > 2 || row > 2) {
            return;
        }
        Cell cell = cells[row * 3 + column];
        float dx = x - centerX(cell);
        float dy = y - centerY(cell);
        if (pattern.contains(cell) || dx * dx + dy * dy > (size / 4) * (size / 4)) {
            return;
        }
        // Only a cell whose circle holds a sampled touch point is added. The library also adds the
        // cell midway on a straight line between the last cell and the new one, so a quick swipe
        // from cell 0 to cell 2 can leave out cell 1 here but not there.
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }
}
