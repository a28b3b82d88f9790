/*
 * Gathers static helpers shared across screens: dialogs, toasts and popup windows built on the
 * platform widgets, a mobile-number check against one pattern, MD5 hashing to hex text, and
 * dp-to-pixel conversion. The activities map is process-wide mutable state returned as-is by
 * activitiesManager, so entries stay until some caller removes them. A dialog from createDialog
 * has only its cancel behaviour fixed; initDailogAndShow then fills it, shows it and takes over
 * both button clicks.
 */
package net.bririvan.logistics.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.bririvan.logistics.R;

/**
 * 描述：通用工具：提示框、对话框、弹窗、校验、MD5、界面管理、单位换算
 */
public class CommonUtil {
    // 存活的界面，键为界面类名 (由 BaseFragmentActivity 登记)
    private static final Map<String, Activity> activities = new HashMap<String, Activity>();

    // 大陆手机号：1 开头，第二位 3-9，共 11 位
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 提示框：标题“提示”，内容 message，一个“确定”按钮
     */
    public static void showAlert(Context context, String message) {
        // Passing null as the button listener leaves the platform default, where tapping the
        // button simply dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.tishi)
                .setMessage(message)
                .setPositiveButton(R.string.queding, null)
                .show();
    }

    public static void showToast(Context context, String message) {
        // Short duration; makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 加载对话框 (未显示)；返回键可取消，点外部不取消
     */
    public static Dialog getLoadingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * 创建对话框 (由 initDailogAndShow 设置内容并显示)
     *
     * @param cancelable 能否用返回键或点外部关闭
     */
    public static AlertDialog createDialog(Context context, boolean cancelable) {
        // create() builds the dialog without showing it, so content can still be set before show
        // is called.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    /**
     * 设置对话框的标题、内容和两个按钮并显示。按钮点击只调用对应的监听，由监听自己关闭对话框
     */
    public static void initDailogAndShow(AlertDialog dialog, String title, String message,
                                         String positiveText, View.OnClickListener positive,
                                         String negativeText, View.OnClickListener negative) {
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        // Null listeners suffice because the real ones are attached to the button views after
        // show; the cast picks the DialogInterface.OnClickListener overload, since a bare null
        // would be ambiguous with the Message overload.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, (DialogInterface.OnClickListener) null);
        dialog.show();
        // 按钮在 show 之后才存在；替换掉默认的“点击即关闭”
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positive);
        // If positive or negative is null, that button then does nothing at all, not even dismiss
        // the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negative);
    }

    /**
     * 创建底部或下拉弹窗：宽度占满，高度自适应，点外部或返回键关闭
     */
    public static PopupWindow createPopupWindow(PopupWindow window, View view) {
        return createPopupWindow(window, view, true);
    }

    /**
     * @param focusable 弹窗能否获得焦点 (列表、输入框需要)
     */
    public static PopupWindow createPopupWindow(PopupWindow window, View view, boolean focusable) {
        // A null window is created fresh; an existing one is reused, so repeated calls with the
        // same window keep one instance and only swap its content and focus setting.
        if (window == null) {
            window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        } else {
            window.setContentView(view);
            window.setFocusable(focusable);
        }
        // 有背景才能点外部关闭
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Together with the background set above, this lets a touch outside the window dismiss it.
        window.setOutsideTouchable(true);
        return window;
    }

    public static boolean isMobileNO(String mobile) {
        // Null returns false instead of throwing; matches() requires the whole string, so spaces,
        // a country prefix or separators fail. An 11-digit number starting 13 passes, one starting
        // 12 fails on its second digit, and 10 digits fail.
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /**
     * 字符串 (UTF-8) 的 MD5，32 位小写十六进制
     */
    public static String getMD5(String str) {
        try {
            // A null str throws NullPointerException here, outside the catch; MD5 and UTF-8 are
            // required on every Java platform, so the catch is not expected to run.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a signed byte into 0–255 and %02x pads to two digits, so
                // 16 digest bytes always give 32 characters; byte -1 becomes ff and 10 becomes 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Wrapped as unchecked so callers need not declare exceptions the platform is not
            // expected to raise.
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, Activity> activitiesManager() {
        // Returns the live map, not a copy; HashMap is not synchronized, so it should be used from
        // one thread, and stored activities stay referenced until removed.
        return activities;
    }

    /**
     * dp 转 px
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to nearest: 10dp at density 2.75
        // gives 27.5 + 0.5 = 28 px. Negative values round differently, since -10dp gives -27.
        return (int) (dpValue * scale + 0.5f);
    }
}
