// Small replacement of the xUtils 3 API (own code, written from the app's callers): what one HTTP request sends.
package org.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final String uri;
    private int connectTimeout = 15000;
    private boolean cancelFast;
    private String charset = "UTF-8";
    private boolean multipart;
    /** name/value pairs in the order added; a value is a String or a File. */
    final List<Object[]> bodyParams = new ArrayList<Object[]>();

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    int getConnectTimeout() {
        return connectTimeout;
    }

    /** When true, cancel() also closes a running connection. */
    public void setCancelFast(boolean cancelFast) {
        this.cancelFast = cancelFast;
    }

    boolean isCancelFast() {
        return cancelFast;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    String getCharset() {
        return charset;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    /** Multipart when asked for or when any value is a file. */
    boolean isMultipart() {
        if (multipart) {
            return true;
        }
        for (Object[] p : bodyParams) {
            if (p[1] instanceof File) {
                return true;
            }
        }
        return false;
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value == null ? "" : value});
    }

    public void addBodyParameter(String name, File value) {
        bodyParams.add(new Object[]{name, value});
    }
}
