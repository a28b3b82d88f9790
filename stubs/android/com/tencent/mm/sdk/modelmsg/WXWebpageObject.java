// Plain stand-in for the WeChat share SDK (own code, written from the app's callers): a shared web page.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
