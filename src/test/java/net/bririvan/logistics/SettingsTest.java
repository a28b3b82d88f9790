/*
 * Checks the settings screen, opened from the drawer by COMPANY_1: the push toggle, the cache size
 * and clearing, sharing the app link four ways, and the suggestion, legal, about and rate entries.
 * next consumes the intent the last click started, checks its class and builds that activity, and
 * page fetches the HTML a screen loaded into its WebView so its content can be asserted. Sharing
 * is checked through the request objects that StandInWXAPI and Tencent hold after each share.
 */
package net.bririvan.logistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.StandInWXAPI;
import com.tencent.tauth.Tencent;

import net.bririvan.logistics.activity.mine.ContactUsActivity;
import net.bririvan.logistics.activity.mine.GiveUsSuggestionsActivity;
import net.bririvan.logistics.activity.mine.RelevantLawsActivity;
import net.bririvan.logistics.activity.mine.SettingUpActivity;
import net.bririvan.logistics.model.ShareModel;
import net.bririvan.logistics.utils.DbUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, sharing, suggestions and the article pages, reached from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs TestServer.settle after each test, pass or fail.
     */
    @After
    public void settle() {
        TestServer.settle();
    }

    /**
     * Logs COMPANY_1 in before each test, so the screens and the share link read that account.
     */
    @Before
    public void setUp() {
        TestServer.login(TestServer.COMPANY_1, TestServer.PASSWORD);
    }

    /**
     * getNextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * answers the next activity started; the class check fails clearly if the click opened a
     * different screen.
     */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static <T extends Activity> T fromDrawer(int entry, Class<T> expected) {
        // Builds the activity from the intent its drawer entry produces and takes it through
        // setup.
        return Robolectric.buildActivity(expected, TestServer.fromDrawer(entry, expected)).setup().get();
    }

    private static SettingUpActivity settings() {
        return fromDrawer(R.id.homepage_drawer_shezhi_rl, SettingUpActivity.class);
    }

    /** Waits for the page the screen loads into its WebView and answers that page's HTML. */
    private static String page(Activity activity, int webViewId) {
        // The wait requires the screen to have loaded a URL; that URL is then fetched from
        // TestServer to get the HTML.
        WebView web = activity.findViewById(webViewId);
        TestServer.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return TestServer.get(shadowOf(web).getLastLoadedUrl());
    }

    private static void confirm(AlertDialog dialog) {
        // Presses OK on the given dialog, which must already be showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pushTurnsOffAndOnAndIsRemembered() {
        Context app = RuntimeEnvironment.getApplication();
        // the push stand-in keeps its state across tests: start from what it says
        ToggleButton push = settings().findViewById(R.id.settingUp_push_tbtn);
        // Each pass flips the toggle: the click must stop or resume push in JPushInterface and
        // show the matching toast. A newly built settings screen must show the new state, so the
        // state is read back when the screen is created. After two passes the toggle is back to
        // where it started.
        assertEquals(!JPushInterface.isPushStopped(app), push.isChecked());
        for (int i = 0; i < 2; i++) {
            boolean on = !push.isChecked();
            push.performClick();
            assertEquals(!on, JPushInterface.isPushStopped(app));
            assertEquals(app.getString(on ? R.string.push_open_tips : R.string.push_close_tips), ShadowToast.getTextOfLatestToast());
            SettingUpActivity again = Robolectric.buildActivity(SettingUpActivity.class).setup().get();
            assertEquals(on, again.<ToggleButton>findViewById(R.id.settingUp_push_tbtn).isChecked());
        }
    }

    @Test
    public void cacheSizeIsShownAndCleared() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A 2048-byte file inside a nested cache folder must read as 2048 / 1024 = "2.00KB", so
        // the size counts files in subfolders. After a confirmed clear the text must read "0B" and
        // the file must be gone, while the cache directory itself still exists.
        File cached = new File(app.getCacheDir(), "images/a.jpg");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        SettingUpActivity settings = settings();
        TextView size = settings.findViewById(R.id.settingUp_qingkonghuancun_tv);
        assertEquals("2.00KB", size.getText().toString());
        settings.findViewById(R.id.settingUp_qingkonghuancun_rl).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("0B", size.getText().toString());
        assertFalse(cached.exists());
        assertTrue(app.getCacheDir().exists());
    }

    @Test
    public void appLinkIsSharedFourWays() {
        SettingUpActivity settings = settings();
        TestServer.waitFor(() -> new DbUtils(settings).findFirst(ShareModel.class) != null);
        String link = "http://" + new DbUtils(settings).findFirst(ShareModel.class).getUrl();
        assertTrue(TestServer.get(link).contains("物流公司客户端"));
        int[] ways = {R.id.share_weChatFriend_ll, R.id.share_weChatConment_ll, R.id.share_qqFriend_ll, R.id.share_qqZone_ll};
        for (int way : ways) {
            // Each of the four targets reopens the share popup, and choosing a target must close
            // it; idling the main looper lets the share itself run before the results are read.
            settings.findViewById(R.id.settingUp_fenxianggeihaoyou_rl).performClick();
            PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(window.isShowing());
            window.getContentView().findViewById(way).performClick();
            assertFalse(window.isShowing());
            shadowOf(Looper.getMainLooper()).idle();
            // The two WX targets map to the session and timeline scenes and must carry the link
            // and the share_title string. The Tencent targets carry the link as targetUrl, and
            // only the zone share adds imageUrl.
            if (way == R.id.share_weChatFriend_ll || way == R.id.share_weChatConment_ll) {
                SendMessageToWX.Req req = StandInWXAPI.lastRequest;
                assertEquals(way == R.id.share_weChatFriend_ll ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline, req.scene);
                assertEquals(link, req.message.mediaObject.webpageUrl);
                assertEquals(settings.getString(R.string.share_title), req.message.title);
            } else {
                assertEquals(link, Tencent.lastShareParams.getString("targetUrl"));
                assertEquals(way == R.id.share_qqZone_ll, Tencent.lastShareParams.containsKey("imageUrl"));
                // the QQ app's answer closes the loading dialog shown for the share
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        }
    }

    @Test
    public void suggestionIsSentAfterReadingItsPage() {
        SettingUpActivity settings = settings();
        settings.findViewById(R.id.settingUp_geiwomenjianyi_rl).performClick();
        GiveUsSuggestionsActivity suggest = next(settings, GiveUsSuggestionsActivity.class);
        assertTrue(page(suggest, R.id.giveUsSuggestions_content_wv).contains("意见反馈"));
        Button send = suggest.findViewById(R.id.giveUsSuggestions_btn);
        EditText text = suggest.findViewById(R.id.giveUsSuggestions_et);
        assertFalse(send.isEnabled()); // an empty suggestion can't be sent
        text.setText("希望增加回程车源的推荐");
        assertTrue(send.isEnabled());
        send.performClick();
        TestServer.waitFor(() -> "感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text.getText().toString());
        assertFalse(send.isEnabled());
    }

    @Test
    public void legalTermsPage() {
        SettingUpActivity settings = settings();
        settings.findViewById(R.id.settingUp_falvtiaokuan_rl).performClick();
        RelevantLawsActivity law = next(settings, RelevantLawsActivity.class);
        assertEquals(law.getString(R.string.xiangguanfalv), law.<TextView>findViewById(R.id.common_title_name_tv).getText().toString());
        assertTrue(page(law, R.id.relevantLaws_content_wv).contains("道路货物运输"));
        // 注册协议页由 AccountTest 的注册测试从注册界面打开
    }

    @Test
    public void aboutUsFromSettings() {
        // 侧滑菜单的“关于我们”入口由 HomeTest 的菜单测试检查
        SettingUpActivity settings = settings();
        // The about entry in settings opens ContactUsActivity, whose page must list the service
        // phone.
        settings.findViewById(R.id.settingUp_guanyudonghuahang_rl).performClick();
        ContactUsActivity fromSettings = next(settings, ContactUsActivity.class);
        assertTrue(page(fromSettings, R.id.contactUs_content_wv).contains("客服电话"));
    }

    @Test
    public void rateUsSaysNotImplemented() {
        SettingUpActivity settings = settings();
        settings.findViewById(R.id.settingUp_geiwomenhaoping_rl).performClick();
        assertEquals(settings.getString(R.string.zanweishixian_tips),
                TestServer.alertMessage());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
