// Plain stand-in for the WeChat share SDK (own code): answers as an installed WeChat app does and keeps the last
// request sent. No network.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class StandInWXAPI implements IWXAPI {
    /** The last request given to sendReq. */
    public static SendMessageToWX.Req lastRequest;

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public boolean sendReq(SendMessageToWX.Req req) {
        lastRequest = req;
        return true;
    }
}
