/*
 * Builds xUtils request parameters and runs GET or POST requests, forwarding every xUtils callback
 * to a RequestCallBack. newParams first passes the URL through serverUrl, so a logistics.server
 * system property can point the fixed host at another server. It then sets the timeout, fast
 * cancel and the UTF-8 charset. post and get differ only in the HTTP method and in post printing
 * the error message; both fold failures into an isHttpError flag.
 */
package net.bririvan.logistics.utils;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpUtils {
    public static RequestParams newParams(String url) {
        RequestParams params = new RequestParams(serverUrl(url));
        // Connect timeout in milliseconds, so 10000 is ten seconds; the other overload takes this
        // value from the caller.
        params.setConnectTimeout(10000);
        params.setCancelFast(true);
        params.setCharset("utf-8");
        return params;
    }

    public static RequestParams newParams(String url, int timeOut) {
        RequestParams params = new RequestParams(serverUrl(url));
        params.setConnectTimeout(timeOut);
        params.setCancelFast(true);
        params.setCharset("utf-8");
        return params;
    }

    /**
     * 系统属性logistics.server（如127.0.0.1:8080）设置时，用它替换url中的固定主机
     */
    private static String serverUrl(String url) {
        String server = System.getProperty("logistics.server");
        // With the property unset or empty, the URL is returned unchanged.
        if (server == null || server.equals("")) {
            return url;
        }
        return url.replace("http://203.0.113.10/", "http://" + server + "/")
                .replace("http://203.0.113.1/", "http://" + server + "/");
    }

    public static Callback.Cancelable post(RequestParams params, final RequestCallBack<String> callBack) {
        Callback.Cancelable cancelable = x.http().post(params, new Callback.ProgressCallback<String>() {

            @Override
            public void onStarted() {
                callBack.onStarted();
            }

            @Override
            public void onSuccess(String result) {
                callBack.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                System.out.println("dev:" + ex.getMessage());
                // The isOnCallback flag from xUtils is not passed on; the caller only learns
                // whether the error was an HttpException.
                if (ex instanceof HttpException) { // 网络错误
                    callBack.onError(ex, true);
                } else { // 其它错误
                    callBack.onError(ex, false);
                }
            }

            @Override
            public void onFinished() {
                callBack.onFinished();
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                callBack.onLoading(total, current, isDownloading);
            }

            @Override
            public void onWaiting() {
                callBack.onWaiting();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                callBack.onCancelled(cex);
            }
        });
        // The caller can cancel the request with the returned handle, which ends in onCancelled.
        return cancelable;
    }

    public static Callback.Cancelable get(RequestParams params, final RequestCallBack<String> callBack) {
        Callback.Cancelable cancelable = x.http().get(params, new Callback.ProgressCallback<String>() {

            @Override
            public void onStarted() {
                callBack.onStarted();
            }

            @Override
            public void onSuccess(String result) {
                callBack.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) { // 网络错误
                    callBack.onError(ex, true);
                } else { // 其它错误
                    callBack.onError(ex, false);
                }
            }

            @Override
            public void onFinished() {
                callBack.onFinished();
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                callBack.onLoading(total, current, isDownloading);
            }

            @Override
            public void onWaiting() {
                callBack.onWaiting();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                callBack.onCancelled(cex);
            }
        });
        return cancelable;
    }
}
