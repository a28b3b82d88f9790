package net.bririvan.logistics.custom.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter interface for a wheel view. The methods in this class correspond to
 * the methods in {@link android.widget.Adapter}.
 */
public interface WheelViewAdapter {

    /**
     * Get the number of items in the data set represented by this Adapter.
     * 
     * @return Count of items.
     */
    public int getItemsCount();

    /**
     * Get a View that displays the data at the specified position in the
     * dataset.
     * 
     * @param index The index of the item whose view we want.
     * @param cachedView the old view to reuse if possible.
     * @param parent The parent that this view will eventually be attached to.
     * @return A View corresponding to the data at the specified position.
     */
    public View getItem(int index, View cachedView, ViewGroup parent);

    /**
     * Get a View that displays an empty wheel view.
     * 
     * @param cachedView the old view to reuse if possible.
     * @param parent The parent that this view will eventually be attached to
     * @return A View that displays an empty wheel view.
     */
    public View getEmptyItem(View cachedView, ViewGroup parent);

    /**
     * Register an observer that is called when changes happen to the data used
     * by this adapter.
     * 
     * @param observer The observer to register.
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this
     * adapter via {@link #registerDataSetObserver}.
     * 
     * @param observer The observer to unregister.
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
