/*
 * Callback contract for HttpUtils requests: subclasses must handle start, success, error and
 * finish, while cancel, waiting and progress default to doing nothing.
 */
package net.bririvan.logistics.utils;

import org.xutils.common.Callback;

public abstract class RequestCallBack<T> {
    public abstract void onStarted();

    public abstract void onSuccess(String result);

    /**
     * isHttpError is true only when the failure was an HttpException.
     */
    public abstract void onError(Throwable ex, boolean isHttpError);

    public abstract void onFinished();

    public void onCancelled(Callback.CancelledException cex) {
    }

    public void onWaiting() {
    }

    public void onLoading(long total, long current, boolean isDownloading) {
    }
}
