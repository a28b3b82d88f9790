// Plain stand-in for the push service's client API (own code, written from the app's callers): no pushes arrive; it
// keeps a registration id for this process and the stopped/resumed state.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

import java.util.UUID;

public class JPushInterface {
    private static final String REGISTRATION_ID = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private static boolean stopped;

    public static void init(Context context) {
    }

    public static String getRegistrationID(Context context) {
        return REGISTRATION_ID;
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }

    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
