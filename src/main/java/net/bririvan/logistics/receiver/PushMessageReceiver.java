/*
 * Turns every incoming broadcast into an app-wide broadcast with the action msgPush, ignoring the
 * incoming intent's action and extras.
 */
package net.bririvan.logistics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收推送的自定义消息 (清单中注册)，通知主页侧滑菜单显示新消息红点
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("msgPush"));
    }
}
