/*
 * WheelViewAdapter over a fixed array. It builds a new centred, single-line, black 16 sp TextView
 * for every row and every blank slot, and never reuses the cached view. Observers are kept in a
 * DataSetObservable that only registers and unregisters them here.
 */
package net.bririvan.logistics.custom.wheelview.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 数组的 Wheel 适配器，每项显示 toString() 的文字
 *
 * @param <T> 元素类型
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
    private final Context context;
    /**
     * The array is held by reference, so changes the caller makes to its elements show on the
     * wheel's next rebuild.
     */
    private final T[] items;
    private final DataSetObservable observable = new DataSetObservable();

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        TextView tv = (TextView) getEmptyItem(cachedView, parent);
        // A null element shows as empty text. An index outside the array throws, so the caller has
        // to bound it, as WheelView does.
        tv.setText(items[index] == null ? "" : items[index].toString());
        return tv;
    }

    @Override
    public View getEmptyItem(View cachedView, ViewGroup parent) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // 8 dp of padding on every side, 16 px at density 2, sets the row height together with the
        // text size.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(padding, padding, padding, padding);
        tv.setSingleLine();
        return tv;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
