/*
 * RelativeLayout that lets its first child be dragged down to start a refresh or up to start a
 * load, with a text tip above and below that tracks the drag. dispatchTouchEvent sees every
 * gesture before the child does and moves the child and the tips by half the finger travel. On
 * release the layout either holds at the tip height and calls the listener, or springs back. The
 * host must then call refreshFinish or loadmoreFinish, which show the result and collapse the
 * layout after a short delay; until then drags are ignored.
 */
package net.bririvan.logistics.custom.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bririvan.logistics.custom.pulltorefresh.pullableview.Pullable;

/**
 * 下拉刷新、上拉加载的布局。唯一的子控件 (XML 中) 是实现了 Pullable 的内容控件，
 * 头部和底部的提示由代码添加
 */
public class PullToRefreshLayout extends RelativeLayout {
    // 结果：0 成功，1 失败
    private static final int SUCCEED = 0;

    // 状态：初始、正在刷新、正在加载
    private static final int INIT = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;

    // 手指移动距离与布局移动距离之比
    private static final float RATIO = 2f;
    // 结果提示停留的时间
    private static final int RESULT_DELAY = 500;

    /**
     * May be null. release then still switches state without notifying anyone, and the layout
     * stays open until a finish call.
     */
    private OnRefreshListener listener;
    private View content;
    private TextView head_tv;
    private TextView foot_tv;
    /**
     * Dragging is allowed only in INIT. REFRESHING and LOADING last until the matching finish
     * call.
     */
    private int state = INIT;
    // 布局移动的距离：正数下拉，负数上拉
    private float pullY;
    /**
     * Y of the previous touch event, used to compute the delta of each move.
     */
    private float lastY;
    // 本次手势是否在拖动布局
    private boolean pulling;
    /**
     * Both flags must be true, and the content must agree, before a drag can start in that
     * direction.
     */
    private boolean canPullDown = true;
    private boolean canPullUp = true;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The XML child is read before the tips are added. addView appends, so index 0 stays the
        // content. move(0) then places both tips just out of view with their idle text.
        content = getChildAt(0);
        head_tv = addTip(ALIGN_PARENT_TOP);
        foot_tv = addTip(ALIGN_PARENT_BOTTOM);
        move(0);
    }

    private TextView addTip(int rule) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        // The tip height equals the threshold, so a drag that just reveals a whole tip is enough
        // to trigger.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, threshold());
        lp.addRule(rule);
        addView(tv, lp);
        return tv;
    }

    /** 触发刷新或加载的距离，也是头部、底部的高度 */
    private int threshold() {
        // 50 dp in pixels. At density 2 this is 100 px, which with RATIO 2 takes 200 px of finger
        // travel.
        return (int) (50 * getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setEnabledPullDown(boolean enabled) {
        canPullDown = enabled;
    }

    public void setEnabledPullUp(boolean enabled) {
        canPullUp = enabled;
    }

    /**
     * 刷新结束
     *
     * @param refreshResult 0 成功，1 失败
     */
    public void refreshFinish(int refreshResult) {
        // Calls made while not refreshing are ignored, so a late or repeated finish cannot
        // collapse a load in progress.
        if (state == REFRESHING) {
            head_tv.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
            finish();
        }
    }

    /**
     * 加载结束
     *
     * @param refreshResult 0 成功，1 失败
     */
    public void loadmoreFinish(int refreshResult) {
        if (state == LOADING) {
            foot_tv.setText(refreshResult == SUCCEED ? "加载成功" : "加载失败");
            finish();
        }
    }

    // 显示结果片刻后收起
    private void finish() {
        // State returns to INIT at once, so a new drag may begin during the delay. The delayed
        // collapse is skipped if the user is dragging or a new refresh or load has started.
        state = INIT;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == INIT && !pulling) {
                    move(0);
                }
            }
        }, RESULT_DELAY);
    }

    private boolean contentCanPullDown() {
        // A content view that does not implement Pullable can never be pulled.
        return canPullDown && content instanceof Pullable && ((Pullable) content).canPullDown();
    }

    private boolean contentCanPullUp() {
        return canPullUp && content instanceof Pullable && ((Pullable) content).canPullUp();
    }

    // 移动内容、头部和底部，并更新提示
    private void move(float y) {
        pullY = y;
        // Tips follow the distance only while idle, so a "refreshing" or result text stays put
        // while the layout is held open.
        if (state == INIT) {
            head_tv.setText(pullY >= threshold() ? "释放立即刷新" : "下拉刷新");
            foot_tv.setText(-pullY >= threshold() ? "释放立即加载" : "上拉加载更多");
        }
        content.setTranslationY(pullY);
        // Each tip sits one threshold outside the content edge. At pullY 0 both are out of view,
        // and at pullY equal to the threshold the head tip fills the gap exactly.
        head_tv.setTranslationY(pullY - threshold());
        foot_tv.setTranslationY(pullY + threshold());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getY();
            pulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Finger motion is halved, so a 60 px move gives dy 30.
            float dy = (ev.getY() - lastY) / RATIO;
            // lastY is updated before the state check so deltas stay continuous when a finish call
            // arrives in the middle of a gesture.
            lastY = ev.getY();
            if (state != INIT) {
                break;
            }
            // Once pulled down, the layout follows the finger both ways but is clamped at 0, so
            // one move event never jumps from down to up. A new pull starts only from rest, with
            // motion toward that side and a content view that allows it.
            if (pullY > 0 || (dy > 0 && pullY == 0 && contentCanPullDown())) {
                startPull(ev);
                move(Math.max(0, pullY + dy));
            } else if (pullY < 0 || (dy < 0 && pullY == 0 && contentCanPullUp())) {
                startPull(ev);
                move(Math.min(0, pullY + dy));
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Only a gesture that really dragged the layout is swallowed here. Any other UP or
            // CANCEL reaches the content as usual.
            if (pulling) {
                pulling = false;
                release();
                return true;
            }
            break;
        }
        // While pulling, events stop here. The content has already had a cancel from startPull.
        return pulling || super.dispatchTouchEvent(ev);
    }

    // 开始拖动时取消内容控件的这次触摸 (避免点中列表项)
    private void startPull(MotionEvent ev) {
        // The cancel is a copy of the current event, sent through normal dispatch so the content
        // drops any press or pending long press, then recycled.
        if (!pulling) {
            pulling = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
    }

    // 松手：超过距离则刷新或加载，否则收起
    private void release() {
        // With a 100 px threshold, a release at pullY 130 refreshes and holds at 100, while a
        // release at 70 springs back to 0.
        if (pullY >= threshold()) {
            state = REFRESHING;
            head_tv.setText("正在刷新");
            move(threshold());
            // State is set before the listener runs, so a listener that finishes at once still
            // passes refreshFinish's state check.
            if (listener != null) {
                listener.onRefresh(this);
            }
        } else if (-pullY >= threshold()) {
            state = LOADING;
            foot_tv.setText("正在加载");
            move(-threshold());
            if (listener != null) {
                listener.onLoadMore(this);
            }
        } else {
            move(0);
        }
    }

    /**
     * 刷新和加载的监听
     */
    public interface OnRefreshListener {
        /** 下拉刷新 */
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        /** 上拉加载 */
        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
}
