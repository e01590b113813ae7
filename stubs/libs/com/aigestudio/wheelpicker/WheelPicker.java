// Stand-in for AigeStudio's WheelPicker (com.aigestudio.wheelpicker): a plain picker view that keeps its
// data and selected position, shows the selected item between its neighbours, moves one item on a tap
// above or below the middle, and calls the item-selected listener.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private List data = new ArrayList();
    private int selectedItemPosition = 0;
    private OnItemSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelPicker(Context context) {
        this(context, null);
    }

    /**
     * The attributes are not read here, while the library takes text size, colours and visible
     * item count from them.
     */
    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        setMinimumHeight((int) (150 * getResources().getDisplayMetrics().density));
    }

    public List getData() {
        return data;
    }

    public void setData(List data) {
        this.data = data == null ? new ArrayList() : data;
        if (selectedItemPosition >= this.data.size()) {
            selectedItemPosition = 0;
        }
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    public void setSelectedItemPosition(int position) {
        if (data.isEmpty()) {
            selectedItemPosition = 0;
        } else {
            selectedItemPosition = Math.max(0, Math.min(position, data.size() - 1));
        }
        invalidate();
    }

    /**
     * Always equals the selected position here, since nothing scrolls; in the library the current
     * position follows the wheel while it moves.
     */
    public int getCurrentItemPosition() {
        return selectedItemPosition;
    }

    private void select(int position) {
        if (position < 0 || position >= data.size() || position == selectedItemPosition) return;
        selectedItemPosition = position;
        invalidate();
        if (listener != null) {
            listener.onItemSelected(this, data.get(position), position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            select(event.getY() < getHeight() / 2f ? selectedItemPosition - 1 : selectedItemPosition + 1);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowHeight = getHeight() / 3f;
        float cx = getWidth() / 2f;
        // Only the selected item and one neighbour on each side are drawn.
        for (int row = -1; row <= 1; row++) {
            int index = selectedItemPosition + row;
            if (index < 0 || index >= data.size()) continue;
            paint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            float cy = rowHeight * (row + 1) + rowHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(String.valueOf(data.get(index)), cx, cy, paint);
        }
    }
}
