/*
 * Application subclass that, once per process, initialises xUtils, the universal image loader with
 * its default configuration, and JPush. It also holds static WeChat state shared across screens.
 */
package net.bririvan.logistics.base;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.xutils.x;

/**
 * 描述：应用入口，初始化 xUtils、图片加载和推送
 */
public class APP extends Application {
    // 微信接口
    public static IWXAPI weChatAPI;
    // 微信分享请求码：1001 好友，1002 朋友圈
    public static int weChatRequestCode;

    @Override
    public void onCreate() {
        super.onCreate();
        // xUtils has to be initialised before any x.view() injection, such as the ones in the base
        // activity and fragment.
        x.Ext.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        JPushInterface.init(this);
    }
}
