// Small replacement of the xUtils 3 API (own code, written from the app's callers): an HTTP answer outside 2xx.
package org.xutils.ex;

public class HttpException extends Exception {
    public HttpException(int code, String detailMessage) {
        super("HTTP " + code + " " + detailMessage);
    }
}
