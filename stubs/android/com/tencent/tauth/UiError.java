// Plain stand-in for the QQ share SDK (own code, written from the app's callers): a failed share.
package com.tencent.tauth;

public class UiError {
    public String errorDetail;
}
