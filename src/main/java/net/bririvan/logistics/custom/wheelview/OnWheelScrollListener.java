package net.bririvan.logistics.custom.wheelview;

/**
 * Interface that adapt the state switch of <code>WheelView</code>
 * 
 */
public interface OnWheelScrollListener {
    /**
     * Triggers when scrolling in <code>WheelView</code> has started
     * 
     * @param wheel the wheel view {@link WheelView}.
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Triggers when scrolling in <code>WheelView</code> has finished
     * 
     * @param wheel the wheel view {@link WheelView}.
     */
    void onScrollingFinished(WheelView wheel);
}
