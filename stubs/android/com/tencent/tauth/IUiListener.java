// Plain stand-in for the QQ share SDK (own code, written from the app's callers): the answer to a share.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
