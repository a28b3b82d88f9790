/*
 * Drives the account screens end to end under Robolectric: each test builds activities, types into
 * their fields and clicks, then waits for server replies. It then checks dialogs, toasts, started
 * intents, the loginUser shared preferences and the local CompanyInfoModel record. TestServer.host
 * runs before each test and TestServer.settle after it, and each test that registers or resets an
 * account uses its own phone number. The system launches no screens: a test takes the intent one
 * activity started and builds the next activity from it. That is how it follows the flow between
 * home, login, registration, settings and password screens.
 */
package net.bririvan.logistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import net.bririvan.logistics.activity.homepage.HomePageActivity;
import net.bririvan.logistics.activity.login.ForgetPasswordActivity;
import net.bririvan.logistics.activity.login.LoginActivity;
import net.bririvan.logistics.activity.login.ModifyPasswordActivity;
import net.bririvan.logistics.activity.login.PerfectInformationActivity;
import net.bririvan.logistics.activity.login.RegisterActivity;
import net.bririvan.logistics.activity.login.RegisterRelevantDocumentsActivity;
import net.bririvan.logistics.activity.mine.CompanyInfoActivity;
import net.bririvan.logistics.activity.mine.ModifyPassWordActivity;
import net.bririvan.logistics.activity.mine.RelevantLawsActivity;
import net.bririvan.logistics.activity.mine.SettingUpActivity;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static net.bririvan.logistics.TestServer.alertMessage;
import static net.bririvan.logistics.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, automatic login, register (steps 1–3), forgotten password, log out, change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void settle() {
        // Runs after every test, including failed ones, so settle is always reached.
        TestServer.settle();
    }
    /**
     * Values the tests expect back from the server: the first company's display name and the
     * service number offered when an SMS code is wrong.
     */
    private static final String COMPANY_1_NAME = "顺达物流", SERVICE_PHONE = "400-800-6688";
    /**
     * Robolectric's application, fetched again in setUp; used for strings, colours, preferences
     * and the local database.
     */
    private Application app;

    @Before
    public void setUp() {
        TestServer.host();
        app = RuntimeEnvironment.getApplication();
    }

    // ---- log in, automatic login, log out ----

    @Test
    public void loginFromDrawerShowsCompanyInHeader() {
        HomePageActivity home = loginFromDrawer(TestServer.COMPANY_1, TestServer.PASSWORD);
        // The drawer name is filled only after a server reply, so it is polled with waitFor; the
        // address is asserted once the name has appeared.
        TestServer.waitFor(() -> COMPANY_1_NAME.equals(text(home.getWindow().getDecorView(), R.id.homepage_drawer_person_name_tv)));
        assertEquals("广州市白云区机场路18号", text(home.getWindow().getDecorView(), R.id.homepage_drawer_person_dizhi_tv));
        assertEquals(TestServer.COMPANY_1, prefs().getString("loginPhone", null));
        assertEquals(CommonUtil.getMD5(TestServer.PASSWORD), prefs().getString("loginPSD", null)); // not the password itself
    }

    @Test
    public void loginReportsMalformedPhoneAndWrongPassword() {
        // setup() runs create, start, resume and makes the activity visible, so views exist and
        // clicks take effect.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Seven digits fail the mobile-number check before any request is made, so the alert below
        // is read at once without waiting.
        type(login, R.id.login_shoujihao_et, "1380000");
        type(login, R.id.login_denglumima_et, TestServer.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.shoujihao_tips), alertMessage());
        type(login, R.id.login_shoujihao_et, TestServer.COMPANY_1);
        // A well-formed phone with a wrong password does reach the server, so its error text is
        // awaited instead.
        type(login, R.id.login_denglumima_et, "654321");
        login.findViewById(R.id.login_button).performClick();
        TestServer.waitFor(() -> "密码错误".equals(alertMessage()));
        // After a failed login the screen stays open and no company record is cached locally.
        assertFalse(login.isFinishing());
        assertNull(new DbUtils(login).findFirst(CompanyInfoModel.class));
    }

    @Test
    public void homeLogsInAutomaticallyWithRememberedAccount() {
        // Establishes a logged-in state before the home screen is built.
        TestServer.login(TestServer.COMPANY_1, TestServer.PASSWORD);
        // leaving the home screen drops the cached record; the remembered phone and password stay
        new DbUtils(app).deleteAll(CompanyInfoModel.class);
        // With the cached record gone, home must log in again on its own and rebuild the record
        // polled below.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        TestServer.waitFor(() -> COMPANY_1_NAME.equals(text(home.getWindow().getDecorView(), R.id.homepage_drawer_person_name_tv)));
        CompanyInfoModel company = new DbUtils(app).findFirst(CompanyInfoModel.class);
        assertEquals("上海市浦东新区", company.getArrive_one());
        // status 1 from logiInfo shows the token home saved is one the server accepts.
        assertEquals(1, JSONObject.parseObject(TestServer.post("Adminlogistics/logiInfo", "token", company.getToken())).getIntValue("status"));

        // a home closed before its requests answer: none of them acts on it, nor brings back the record it dropped
        TestServer.whileServerHeld(() -> Robolectric.buildActivity(HomePageActivity.class).setup().pause().stop().destroy());
        // The record home dropped when destroyed must still be absent after the held replies were
        // released.
        assertNull(new DbUtils(app).findFirst(CompanyInfoModel.class));
    }

    @Test
    public void logoutFromDrawerShowsNotLoggedIn() {
        HomePageActivity home = loginFromDrawer(TestServer.COMPANY_1, TestServer.PASSWORD);
        TestServer.waitFor(() -> COMPANY_1_NAME.equals(text(home.getWindow().getDecorView(), R.id.homepage_drawer_person_name_tv)));
        home.findViewById(R.id.homepage_drawer_tuichudenglu_rl).performClick();
        // Logging out goes through the server, so the not-logged-in label is awaited before the
        // toast is checked.
        TestServer.waitFor(() -> app.getString(R.string.weidenglu2).equals(text(home.getWindow().getDecorView(), R.id.homepage_drawer_person_name_tv)));
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        // Logout clears every key in loginUser, not just the phone and password.
        assertTrue(prefs().getAll().isEmpty());
        // A second tap while logged out only gives the not-logged-in toast.
        home.findViewById(R.id.homepage_drawer_tuichudenglu_rl).performClick();
        assertEquals(app.getString(R.string.weidenglu), ShadowToast.getTextOfLatestToast());
    }

    // ---- register ----

    @Test
    public void registerWithSmsCodeAndReadAgreement() {
        String phone = "13930000301";
        PerfectInformationActivity register = registerStepOne(phone, "abc123");
        register.findViewById(R.id.register_first_xieyi_tv).performClick();
        // getNextStartedActivity also removes the intent from Robolectric's queue, so it is read
        // once and kept.
        Intent agreement = shadowOf(register).getNextStartedActivity();
        // Type 2 is the value this link sends; the page that screen then loads must contain the
        // registration agreement text.
        assertEquals(2, agreement.getIntExtra("type", 0));
        RelevantLawsActivity laws = Robolectric.buildActivity(RelevantLawsActivity.class, agreement).setup().get();
        WebView page = laws.findViewById(R.id.relevantLaws_content_wv);
        // The WebView URL is set only after a reply, so it is polled; the page text is then
        // fetched from the server by that URL and checked.
        TestServer.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(TestServer.get(shadowOf(page).getLastLoadedUrl()).contains("注册协议"));

        register.findViewById(R.id.register_first_next_button).performClick();
        // Step one finishes the screen once the server accepts; the remembered phone and MD5
        // password show the new account is now logged in.
        TestServer.waitFor(register::isFinishing);
        assertEquals(phone, prefs().getString("loginPhone", null));
        assertEquals(CommonUtil.getMD5("abc123"), prefs().getString("loginPSD", null));
        // A direct login succeeding shows the server stored the password the app sent.
        assertEquals(1, loginOnServer(phone, "abc123").getIntValue("status"));
    }

    @Test
    public void registerRejectsDifferentPasswordsAndOffersServiceCallOnWrongCode() {
        ActivityController<PerfectInformationActivity> screen = Robolectric.buildActivity(PerfectInformationActivity.class).setup();
        screen.recreate(); // e.g. turned: one first step, not a new one over the restored one
        PerfectInformationActivity register = screen.get();
        // After recreate exactly one first-step fragment is shown, not the restored one plus a new
        // one.
        assertEquals(1, TestServer.shownFragments(register, R.id.register_content_fl));
        type(register, R.id.register_first_shoujihao_et, "13930000302");
        // No code was requested for this phone, so the server rejects this one once the local
        // checks pass.
        type(register, R.id.register_first_yangzhengma_et, "000000");
        type(register, R.id.register_first_denglumima_et, "abc123");
        type(register, R.id.register_first_querenmima_et, "abc124");
        register.findViewById(R.id.register_first_next_button).performClick();
        // Mismatched passwords are caught locally, before any request, so the alert is read
        // straight away.
        assertEquals(app.getString(R.string.mimabuyizhi_tips), alertMessage());
        type(register, R.id.register_first_querenmima_et, "abc123");
        register.findViewById(R.id.register_first_next_button).performClick();
        // The wrong-code reply opens a dialog whose message is the service number and whose title
        // names the error.
        TestServer.waitFor(() -> SERVICE_PHONE.equals(alertMessage()));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("验证码错误", shadowOf(offer).getTitle().toString());
        // The positive button starts ACTION_CALL with a tel: URI of that number; Robolectric
        // records the intent instead of dialing.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + SERVICE_PHONE, call.getDataString());
        // Offering the call leaves the register screen open.
        assertFalse(register.isFinishing());
    }

    @Test
    public void completeCompanyDataWithFivePhotosThenStepThree() {
        String phone = "13930000303";
        PerfectInformationActivity step1 = registerStepOne(phone, "abc123");
        step1.findViewById(R.id.register_first_next_button).performClick();
        // Step one done and the company logged in, so the profile screen can load it.
        TestServer.waitFor(step1::isFinishing);
        // the new company's profile opens, and its title button leads to completing the data
        CompanyInfoActivity info = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        // The content view becomes visible only after the profile reply, so its visibility is
        // polled.
        TestServer.waitFor(() -> info.findViewById(R.id.companyInfo_content_sv).getVisibility() == View.VISIBLE);
        info.findViewById(R.id.common_title_right_tv).performClick();
        ActivityController<RegisterActivity> step2 = Robolectric.buildActivity(RegisterActivity.class, shadowOf(info).getNextStartedActivity()).setup();
        step2.recreate(); // e.g. turned
        RegisterActivity register = step2.get();
        // Step two must also keep a single fragment after being recreated.
        assertEquals(1, TestServer.shownFragments(register, R.id.register_content_fl));
        type(register, R.id.register_second_faren_et, "赵六");
        type(register, R.id.register_second_gongsi_et, "快运物流");
        type(register, R.id.register_second_dianhua_et, "020-12345678");
        type(register, R.id.register_second_dizhi_et, "广州市天河区");

        register.findViewById(R.id.register_second_xiangguanzhegnjian_rl).performClick();
        // The documents screen is started for a result; the request is kept so the result can be
        // handed back later.
        ShadowActivity.IntentForResult documents = shadowOf(register).getNextStartedActivityForResult();
        ActivityController<RegisterRelevantDocumentsActivity> screen = Robolectric.buildActivity(RegisterRelevantDocumentsActivity.class, documents.intent).setup();
        RegisterRelevantDocumentsActivity docs = screen.get();
        docs.findViewById(R.id.relevantDocuments_farenzhaopian_iv).performClick();
        // Choosing the album and answering with a picture that can't be read shows the failure
        // alert.
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.from_album_ll).performClick();
        TestServer.answerGalleryWithUnknownPicture(docs);
        assertEquals(app.getString(R.string.tupianhuoqushibai), alertMessage());
        // From here each slot uses the camera path; installing a camera app lets the photo intent
        // resolve.
        TestServer.installCameraApp(app);
        int[] slots = {R.id.relevantDocuments_farenzhaopian_iv, R.id.relevantDocuments_yingyezhizhao_iv,
                R.id.relevantDocuments_shuiwudengjizheng_iv, R.id.relevantDocuments_daoluxukezheng_iv,
                R.id.relevantDocuments_gongsizhaopian_iv};
        // Each of the five slots goes camera then crop, each answered with a solid-colour picture;
        // for the first slot the crop answer arrives after a recreate, so docs is replaced by the
        // new instance and later slots use it.
        for (int slot : slots) {
            docs.findViewById(slot).performClick();
            ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.photograph_ll).performClick();
            TestServer.answerImageApp(docs, 0x3366cc); // the camera
            if (slot == slots[0]) docs = TestServer.answerImageAppAfterRecreate(screen, 0xcc3333); // the crop app, while recreated
            else TestServer.answerImageApp(docs, 0xcc3333); // the crop app
        }
        // A slot's label turns white once its photo is set; the first and last slots are checked.
        assertEquals(app.getColor(R.color.white), ((TextView) docs.findViewById(R.id.relevantDocuments_farenzhaopian_tv)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.white), ((TextView) docs.findViewById(R.id.relevantDocuments_gongsizhaopian_tv)).getCurrentTextColor());
        docs.findViewById(R.id.common_title_right_tv).performClick();
        // The title button finishes the documents screen with the photos as its result.
        assertTrue(docs.isFinishing());
        // Robolectric does not pass results between separately built activities, so the test
        // delivers the result intent to step two itself.
        shadowOf(register).receiveResult(documents.intent, Activity.RESULT_OK, shadowOf(docs).getResultIntent());

        register.findViewById(R.id.register_second_tijiaoziliao_button).performClick();
        // Submitting switches the content to step three, whose tips view exists only then.
        TestServer.waitFor(() -> register.findViewById(R.id.register_third_tips_tv) != null);
        // A fresh login on the server returns the saved company data.
        JSONObject data = loginOnServer(phone, "abc123").getJSONObject("data");
        assertEquals("快运物流", data.getString("logistics_name"));
        assertEquals("赵六", data.getString("logistics_per_name"));
        // Each of the five image fields must point to a URL that serves a non-empty body.
        for (String image : new String[]{"logistics_person_img", "logistics_open_img", "logistics_check_img", "logistics_way_img", "logistics_img"})
            assertTrue(TestServer.get(data.getString(image)).length() > 0);
        // The local record is updated with the new company name as well.
        assertEquals("快运物流", new DbUtils(app).findFirst(CompanyInfoModel.class).getName());
        register.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on step three starts the home screen and finishes registration.
        assertEquals(HomePageActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
    }

    // ---- forgotten and changed password ----

    @Test
    public void resetForgottenPasswordWithSmsCode() {
        String phone = "13930000304";
        // The account is made straight on the server, so the test can start from the login screen.
        newAccount(phone);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_wangjimima_tv).performClick();
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(forget, R.id.forgetPassword_shoujihao_et, phone);
        forget.findViewById(R.id.getCode_button).performClick();
        // The code button disabling marks that the request went out, so the code is read only
        // after it.
        TestServer.waitFor(() -> !forget.findViewById(R.id.getCode_button).isEnabled());
        // smsCode gives the code the server issued for this phone.
        type(forget, R.id.forgetPassword_yanzhengma_et, TestServer.smsCode(phone));
        forget.findViewById(R.id.forgetPassword_next_button).performClick();
        // Next checks the code on the server first, so the started intent is polled through
        // waitForStarted.
        Intent next = waitForStarted(forget);
        assertEquals(phone, next.getStringExtra("phone"));
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, next).setup().get();
        // This screen takes the new password twice, so both fields get the same value.
        type(modify, R.id.modifyPassword_shoujihao_et, "new456");
        type(modify, R.id.modifyPassword_yanzhengma_et, "new456");
        modify.findViewById(R.id.modify_button).performClick();
        TestServer.waitFor(modify::isFinishing);
        assertEquals(app.getString(R.string.xiugaimima_succeed_tips), ShadowToast.getTextOfLatestToast());
        // A successful change also finishes the forgot-password screen.
        assertTrue(forget.isFinishing());
        assertEquals(CommonUtil.getMD5("new456"), prefs().getString("loginPSD", null));
        assertEquals(1, loginOnServer(phone, "new456").getIntValue("status"));
        // The old password now fails with status 0.
        assertEquals(0, loginOnServer(phone, TestServer.PASSWORD).getIntValue("status"));
    }

    @Test
    public void changePasswordFromSettings() {
        String phone = "13930000305";
        newAccount(phone);
        // Logged in first, so settings can open the change-password screen.
        TestServer.login(phone, TestServer.PASSWORD);
        SettingUpActivity settings = Robolectric.buildActivity(SettingUpActivity.class).setup().get();
        settings.findViewById(R.id.settingUp_mima_rl).performClick();
        ModifyPassWordActivity modify = Robolectric.buildActivity(ModifyPassWordActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The old password must match the current one for the change to go through.
        type(modify, R.id.modifyPassword_oldPsd_et, TestServer.PASSWORD);
        type(modify, R.id.modifyPassword_newPsd_et, "new789");
        type(modify, R.id.modifyPassword_confirmPsd_et, "new789");
        modify.findViewById(R.id.modifyPassword_button).performClick();
        TestServer.waitFor(modify::isFinishing);
        assertEquals(app.getString(R.string.xiugaimima_succeed_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(CommonUtil.getMD5("new789"), prefs().getString("loginPSD", null));
        assertEquals(1, loginOnServer(phone, "new789").getIntValue("status"));
    }

    // ---- helpers ----

    /** Home while logged out; a drawer entry sends the company to login, which then finishes. */
    private HomePageActivity loginFromDrawer(String phone, String password) {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        assertEquals(app.getString(R.string.weidenglu2), text(home.getWindow().getDecorView(), R.id.homepage_drawer_person_name_tv));
        // A drawer entry that needs login starts LoginActivity while logged out, which the next
        // lines check.
        home.findViewById(R.id.homepage_drawer_wodedingdan_rl).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(login, R.id.login_shoujihao_et, phone);
        type(login, R.id.login_denglumima_et, password);
        login.findViewById(R.id.login_button).performClick();
        // Login finishes itself on success; the home built earlier is returned so callers can
        // watch its drawer update.
        TestServer.waitFor(login::isFinishing);
        return home;
    }

    /** Registration step 1, reached from login: the code asked for and typed, the password twice. */
    private PerfectInformationActivity registerStepOne(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_dianjizhuce_tv).performClick();
        PerfectInformationActivity register = Robolectric.buildActivity(PerfectInformationActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(register, R.id.register_first_shoujihao_et, phone);
        register.findViewById(R.id.getCode_button).performClick();
        // Waits until the code has been requested, so smsCode has one to return.
        TestServer.waitFor(() -> !register.findViewById(R.id.getCode_button).isEnabled());
        type(register, R.id.register_first_yangzhengma_et, TestServer.smsCode(phone));
        type(register, R.id.register_first_denglumima_et, password);
        type(register, R.id.register_first_querenmima_et, password);
        return register;
    }

    /** A fresh account with the password 123456, registered on the server directly. */
    private static void newAccount(String phone) {
        // A code is requested first so smsCode has one to send back at registration.
        TestServer.post("Adminlogistics/noteVerify", "phone", phone);
        String md5 = CommonUtil.getMD5(TestServer.PASSWORD);
        // The password and its repeat go as MD5, the same form the app sends.
        TestServer.post("Adminlogistics/register", "phone", phone, "input_verify", TestServer.smsCode(phone),
                "password", md5, "againpass", md5);
    }

    private static JSONObject loginOnServer(String phone, String password) {
        // Hashes the plain password as the app does, so status shows whether the server accepts
        // it: the tests read 1 as success and 0 as failure.
        return JSONObject.parseObject(TestServer.post("Adminlogistics/logiLogin", "phone", phone, "password", CommonUtil.getMD5(password)));
    }

    private static Intent waitForStarted(Activity activity) {
        // A one-element array lets the lambda keep the intent it found, since
        // getNextStartedActivity removes it from the queue once returned.
        Intent[] started = new Intent[1];
        TestServer.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private SharedPreferences prefs() {
        // The preferences file the app uses for the remembered phone and password hash.
        return app.getSharedPreferences("loginUser", Context.MODE_PRIVATE);
    }

    /**
     * Sets the text directly, without key events; text watchers on the field still fire.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
