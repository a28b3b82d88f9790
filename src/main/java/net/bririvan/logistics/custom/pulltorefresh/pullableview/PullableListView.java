/*
 * ListView that tells the pull layout when it sits at an end: at the very top for pull-down, at
 * the very bottom for pull-up.
 */
package net.bririvan.logistics.custom.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉、上拉的 ListView
 */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 列表为空，或第一项在顶部时可以下拉
     */
    @Override
    public boolean canPullDown() {
        if (getCount() == 0) {
            return true;
        }
        View first = getChildAt(0);
        // The first child's top is compared with the top padding, so a list scrolled down by even
        // one pixel refuses the pull.
        return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= getPaddingTop();
    }

    /**
     * 最后一项完全显示时可以上拉
     */
    @Override
    public boolean canPullUp() {
        // An empty list cannot load more, although canPullDown still lets it refresh.
        if (getCount() == 0) {
            return false;
        }
        View last = getChildAt(getChildCount() - 1);
        return getLastVisiblePosition() == getCount() - 1 && last != null
                && last.getBottom() <= getHeight() - getPaddingBottom();
    }
}
