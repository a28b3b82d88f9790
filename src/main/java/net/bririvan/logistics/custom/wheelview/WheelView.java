/*
 * Picker that shows a fixed window of adapter rows centred on the current index, rebuilding every
 * row whenever the index, adapter or window size changes. Dragging turns finger travel into
 * whole-row steps, and a short tap selects the tapped row. Both go through setCurrentItem, which
 * clamps the index and notifies listeners with the old and new values. onDraw frames the middle
 * row with two lines.
 */
package net.bririvan.logistics.custom.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.custom.wheelview.adapter.WheelViewAdapter;

/**
 * 滚轮选择控件：竖直显示 visibleItems 项，当前项在中间并突出显示。
 * 上下拖动按移过的行数切换当前项，点一行则选中它
 */
public class WheelView extends LinearLayout {
    private WheelViewAdapter viewAdapter;
    /**
     * Rows are built as visibleItems/2 on each side of the current one, so 4 shows the same 5 rows
     * as 5.
     */
    private int visibleItems = 5;
    private int currentItem = 0;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Paint linePaint = new Paint();
    private float downY;
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // A new adapter resets the index to 0 without notifying listeners.
        currentItem = 0;
        rebuild();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 设置当前项 (超出范围取边界)，变化时通知监听
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        // With 10 items, 12 clamps to 9 and -3 to 0. Listeners fire only when the clamped value
        // differs from the current one.
        index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            rebuild();
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    // 按当前项重建可见的各行，当前项在中间
    private void rebuild() {
        removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        int half = visibleItems / 2;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            // Positions before the first item or after the last get blank rows, so the current
            // item keeps the middle slot. The cached view passed is always null, so the adapter
            // builds fresh views on every rebuild.
            View item = i >= 0 && i < viewAdapter.getItemsCount()
                    ? viewAdapter.getItem(i, null, this) : viewAdapter.getEmptyItem(null, this);
            // 离当前项越远越淡
            item.setAlpha(i == currentItem ? 1f : 0.4f);
            // Equal weight 1 splits the height evenly, which itemHeight and the tap math rely on.
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private float itemHeight() {
        // Returning 1 for an empty wheel avoids dividing by zero in the touch math.
        return getChildCount() == 0 ? 1 : (float) getHeight() / getChildCount();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = lastY = event.getY();
            // Stops parents such as a scroll view from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_MOVE:
            // 向上拖动一行高度，当前项加一
            int steps = (int) ((lastY - event.getY()) / itemHeight());
            // The cast truncates toward zero. With 40 px rows, a 95 px upward move gives 2 steps,
            // and lastY moves by 80, carrying the remaining 15 px into the next event.
            if (steps != 0) {
                lastY -= steps * itemHeight();
                setCurrentItem(currentItem + steps);
            }
            break;
        case MotionEvent.ACTION_UP:
            // A release within half a row of the press counts as a tap, and the slot offset from
            // the middle is added. With 5 rows of 40 px, a tap at y 130 hits slot 3 and moves one
            // item down.
            if (Math.abs(event.getY() - downY) < itemHeight() / 2) {
                setCurrentItem(currentItem + (int) (event.getY() / itemHeight()) - getChildCount() / 2);
            }
            break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 当前项上下的分隔线
        float h = itemHeight();
        // The lines mark the top and bottom of the middle slot: with 5 rows of 40 px, y 80 and y
        // 120.
        float top = h * (getChildCount() / 2);
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + h, getWidth(), top + h, linePaint);
    }
}
