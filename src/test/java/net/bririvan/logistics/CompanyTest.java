/*
 * Robolectric tests of the company profile and its child screens, each logging in as COMPANY_1 or
 * COMPANY_2 through TestServer and calling TestServer.settle afterwards. Most tests open
 * CompanyInfoActivity through openProfile, which waits for its content view, then tap a row and
 * build the next screen from the intent that started checks and returns. Results are checked on
 * screen, through the text helper and list adapters, and on the server through serverInfo, which
 * posts the locally stored token to Adminlogistics/logiInfo. Routes are found by rela_id in
 * serverRoute or by start and end city in indexOfRoute. addRoute chains openAddRoute, both city
 * pickers and three fields, and answers the new route's id from the profile's list.
 */
package net.bririvan.logistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import net.bririvan.logistics.activity.mine.ChangeCompanyinfoActivity;
import net.bririvan.logistics.activity.mine.ChangeRehplaceActivity;
import net.bririvan.logistics.activity.mine.CompanyAddRouteActivity;
import net.bririvan.logistics.activity.mine.CompanyCreditDetailsActivity;
import net.bririvan.logistics.activity.mine.CompanyCreditListActivity;
import net.bririvan.logistics.activity.mine.CompanyInfoActivity;
import net.bririvan.logistics.activity.mine.SeeBigPhotoctivity;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.PathModel;
import net.bririvan.logistics.utils.DbUtils;

import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static net.bririvan.logistics.TestServer.COMPANY_1;
import static net.bririvan.logistics.TestServer.COMPANY_2;
import static net.bririvan.logistics.TestServer.PASSWORD;
import static net.bririvan.logistics.TestServer.waitFor;
import static net.bririvan.logistics.TestServer.alertMessage;
import static net.bririvan.logistics.TestServer.pickCity;
import static net.bririvan.logistics.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Company profile, routes, avatar, document photos, introduction, arrival places, comments. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    @After
    public void settle() {
        // Runs after every test, failed ones included.
        TestServer.settle();
    }

    @Test
    public void profileShowsDataAndRoutesAfterRetry() {
        TestServer.login(COMPANY_1, PASSWORD);
        // The profile comes from openWhileServerDown; after netError_refresh_btn is tapped, the
        // content view must become visible and netError_ll gone.
        CompanyInfoActivity info = TestServer.openWhileServerDown(CompanyInfoActivity.class, null);
        info.findViewById(R.id.netError_refresh_btn).performClick();
        waitFor(() -> info.findViewById(R.id.companyInfo_content_sv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, info.findViewById(R.id.netError_ll).getVisibility());
        assertEquals("顺达物流", text(info.getWindow().getDecorView(), R.id.companyInfo_gongsimingcheng_tv));
        assertEquals("王建国", text(info.getWindow().getDecorView(), R.id.companyInfo_xingming_tv));
        assertEquals("广州市白云区机场路18号", text(info.getWindow().getDecorView(), R.id.companyInfo_gongsidizhi_tv));
        assertEquals(COMPANY_1, text(info.getWindow().getDecorView(), R.id.companyInfo_lianxifangshi_tv));
        // With COMPANY_1's data, the first arrival row shows its place and the fourth row is GONE;
        // editSixArrivalPlaces checks that all six rows become VISIBLE once filled.
        assertEquals("发货地址1 : 上海市浦东新区", text(info.getWindow().getDecorView(), R.id.list_item_pathShow_tv1));
        assertEquals(View.GONE, info.findViewById(R.id.list_item_pathShow_tv4).getVisibility());

        View routes = info.findViewById(R.id.companyInfo_changpaoluxian_ll);
        // The routes panel starts GONE, and each click on companyInfo_changpaoluxian_rl toggles
        // it: the first shows it, the second hides it again.
        assertEquals(View.GONE, routes.getVisibility());
        info.findViewById(R.id.companyInfo_changpaoluxian_rl).performClick();
        assertEquals(View.VISIBLE, routes.getVisibility());
        // routeRow builds the row through the adapter with a null convertView, so its text can be
        // read no matter which rows are on screen.
        View row = routeRow(info, "广州市", "上海市");
        // In addRouteWithCitiesDaysAndPrices the same tv4 and zhonghuo_tv hold the values sent to
        // the server as gently and price.
        assertEquals("预计2送达", text(row, R.id.list_item_companyInfo_route_tv3));
        assertEquals("1.2", text(row, R.id.list_item_companyInfo_route_tv4));
        assertEquals("0.8", text(row, R.id.list_item_pathShow_zhonghuo_tv));
        info.findViewById(R.id.companyInfo_changpaoluxian_rl).performClick();
        assertEquals(View.GONE, routes.getVisibility());
    }

    @Test
    public void addRouteWithCitiesDaysAndPrices() {
        TestServer.login(COMPANY_2, PASSWORD);
        CompanyInfoActivity info = openProfile();
        // The id addRoute answers is read from the profile's list and is then looked up as rela_id
        // on the server.
        int id = addRoute(info, "广东省", "深圳市", "湖北省", "武汉市");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tianjia_succeed_tips), ShadowToast.getTextOfLatestToast());
        View row = routeRow(info, "深圳市", "武汉市");
        assertEquals("1.1", text(row, R.id.list_item_companyInfo_route_tv4));
        assertEquals("0.7", text(row, R.id.list_item_pathShow_zhonghuo_tv));
        // The days field is stored as predict_time, the first price field as gently and the weight
        // field as price.
        JSONObject wire = serverRoute(id);
        assertEquals("深圳市", wire.getString("start"));
        assertEquals("武汉市", wire.getString("end"));
        assertEquals("3", wire.getString("predict_time"));
        assertEquals("1.1", wire.getString("gently"));
        assertEquals("0.7", wire.getString("price"));
    }

    @Test
    public void addingRouteWithoutCitiesIsRefused() {
        TestServer.login(COMPANY_2, PASSWORD);
        CompanyAddRouteActivity add = openAddRoute(openProfile());
        ((EditText) add.findViewById(R.id.addRoute_time_et)).setText("3");
        ((EditText) add.findViewById(R.id.addRoute_money_et)).setText("1.1");
        // Days and the first price are set but no cities, so the screen must refuse with
        // luxianweixuanze_tips and stay open.
        add.findViewById(R.id.addRoute_btn).performClick();
        assertEquals(add.getString(R.string.luxianweixuanze_tips), alertMessage());
        assertFalse(add.isFinishing());
    }

    @Test
    public void deleteRouteJustAdded() {
        TestServer.login(COMPANY_2, PASSWORD);
        CompanyInfoActivity info = openProfile();
        int id = addRoute(info, "浙江省", "杭州市", "四川省", "成都市");
        // iv1 on the route's row asks for deletion; the confirm dialog's positive button sends it.
        routeRow(info, "杭州市", "成都市").findViewById(R.id.list_item_companyInfo_route_iv1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast marks the end of the request; idling the main looper then lets pending updates
        // run before the adapter is checked.
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter routes = ((ListView) info.findViewById(R.id.companyInfo_changpaoluxian_lv)).getAdapter();
        // The deleted id must be absent from both the profile's adapter and the server's wire
        // list.
        for (int i = 0; i < routes.getCount(); i++) assertNotEquals(id, ((PathModel) routes.getItem(i)).getPathId());
        assertEquals(null, serverRoute(id));

        // every route removed elsewhere: the profile opened next lists none
        addRoute(info, "浙江省", "杭州市", "四川省", "成都市");
        // Every wire entry is deleted straight on the server by its rela_id, bypassing the screen,
        // so only a freshly opened profile can show the empty list.
        JSONArray wires = serverInfo().getJSONArray("wire");
        for (int i = 0; i < wires.size(); i++) {
            TestServer.post("Deletelogistics/delWirerelation", "token", company().getToken(), "id", wires.getJSONObject(i).getString("rela_id"));
        }
        // A new CompanyInfoActivity loads the routes again, and its route adapter must have zero
        // items.
        assertEquals(0, ((ListView) openProfile().findViewById(R.id.companyInfo_changpaoluxian_lv)).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changeAvatarWithCameraAndCrop() throws Exception {
        TestServer.login(COMPANY_2, PASSWORD);
        // The controller is kept, not only the activity, because the crop answer comes in after
        // the profile has been recreated.
        ActivityController<CompanyInfoActivity> screen = Robolectric.buildActivity(CompanyInfoActivity.class).setup();
        CompanyInfoActivity info = screen.get();
        waitFor(() -> info.findViewById(R.id.companyInfo_content_sv).getVisibility() == View.VISIBLE);
        // The avatar URL before the change; the wait below ends once the locally stored company's
        // img differs from it.
        String before = company().getImg();
        info.findViewById(R.id.companyInfo_touxiang_rl).performClick();
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.from_album_ll).performClick();
        // An album answer with an unknown picture must first raise the tupianhuoqushibai alert
        // before the camera path is tried.
        TestServer.answerGalleryWithUnknownPicture(info);
        assertEquals(info.getString(R.string.tupianhuoqushibai), alertMessage());
        TestServer.installCameraApp(info);
        info.findViewById(R.id.companyInfo_touxiang_rl).performClick();
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.photograph_ll).performClick();
        TestServer.answerImageApp(info, 0x3366cc); // the camera
        TestServer.answerImageAppAfterRecreate(screen, 0xcc3333); // the crop app, while the profile was recreated
        waitFor(() -> !before.equals(company().getImg()));
        String url = company().getImg();
        assertEquals(url, serverInfo().getJSONObject("data").getString("logistics_head_img"));
        int stored = ImageIO.read(new URL(url.startsWith("http") ? url : "http://" + url)).getRGB(32, 32);
        // Each channel is shifted out and compared with the crop answer's colour within a
        // tolerance of 8: e.g. a stored 0xc8 in the high byte passes, being 4 from 0xcc.
        assertEquals(0xcc, stored >> 16 & 0xff, 8);
        assertEquals(0x33, stored >> 8 & 0xff, 8);
        assertEquals(0x33, stored & 0xff, 8);
        // The new URL must also reach the image loader's memory cache, showing the profile loaded
        // the new avatar.
        waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
    }

    @Test
    public void documentPhotosOpenFullScreenAndCloseOnTap() {
        TestServer.login(COMPANY_2, PASSWORD);
        CompanyInfoActivity info = openProfile();
        JSONObject data = serverInfo().getJSONObject("data");
        // rows and keys are paired by index; each document row must start SeeBigPhotoctivity with
        // the server's value for its key as the img extra.
        int[] rows = {R.id.companyInfo_farenzhaopian_rl, R.id.companyInfo_yingyezhizhao_rl, R.id.companyInfo_shuiwudengjizheng_rl,
                R.id.companyInfo_daoluxukezheng_rl, R.id.companyInfo_gongsizhaopian_rl};
        String[] keys = {"logistics_person_img", "logistics_open_img", "logistics_check_img", "logistics_way_img", "logistics_img"};
        Intent open = null;
        for (int i = 0; i < rows.length; i++) {
            info.findViewById(rows[i]).performClick();
            open = started(info, SeeBigPhotoctivity.class);
            assertEquals(data.getString(keys[i]), open.getStringExtra("img"));
        }
        // Only the last intent, the company photo's, is opened, and the wait needs both its cached
        // bitmap and the hidden progress bar.
        SeeBigPhotoctivity photo = Robolectric.buildActivity(SeeBigPhotoctivity.class, open).setup().get();
        String url = open.getStringExtra("img");
        waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty()
                && photo.findViewById(R.id.loading_progressBar).getVisibility() == View.GONE);
        View view = photo.findViewById(R.id.seeBigPhoto_img_pv);
        // A down and an up at the same point form a tap on the photo view; the looper then runs
        // 500 ms before isFinishing is checked, so delayed tap handling still happens in time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(photo.isFinishing());
    }

    @Test
    public void editCompanyIntroduction() {
        TestServer.login(COMPANY_2, PASSWORD);
        CompanyInfoActivity info = openProfile();
        info.findViewById(R.id.companyInfo_gongsijianjie_rl).performClick();
        ChangeCompanyinfoActivity edit = Robolectric.buildActivity(ChangeCompanyinfoActivity.class,
                started(info, ChangeCompanyinfoActivity.class)).setup().get();
        EditText brief = edit.findViewById(R.id.companyinfo_jianjie_et);
        // The editor must open with the server's current logistics_brief.
        assertEquals(serverInfo().getJSONObject("data").getString("logistics_brief"), brief.getText().toString());
        brief.setText("深圳至全国整车零担，新开冷链专线。");
        TextView save = edit.findViewById(R.id.common_title_right_tv);
        // The save action in the title must be visible before it is clicked.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // After the screen finishes, the new brief must be both on the server and in the locally
        // stored CompanyInfoModel.
        waitFor(edit::isFinishing);
        assertEquals("深圳至全国整车零担，新开冷链专线。", serverInfo().getJSONObject("data").getString("logistics_brief"));
        assertEquals("深圳至全国整车零担，新开冷链专线。", company().getBrief());
    }

    @Test
    public void editSixArrivalPlaces() {
        TestServer.login(COMPANY_2, PASSWORD);
        CompanyInfoActivity info = openProfile();
        info.findViewById(R.id.daodadiz_rl).performClick();
        ChangeRehplaceActivity edit = Robolectric.buildActivity(ChangeRehplaceActivity.class,
                started(info, ChangeRehplaceActivity.class)).setup().get();
        // fields, shown, keys and places are paired by index over the six arrival places, so all
        // four must keep the same order.
        int[] fields = {R.id.companyinfo_daodaone_et, R.id.companyinfo_daodatwo_et, R.id.companyinfo_daodathree_et,
                R.id.companyinfo_daodafour_et, R.id.companyinfo_daodafive_et, R.id.companyinfo_daodasix_et};
        int[] shown = {R.id.list_item_pathShow_tv1, R.id.list_item_pathShow_tv2, R.id.list_item_pathShow_tv3,
                R.id.list_item_pathShow_tv4, R.id.list_item_pathShow_tv5, R.id.list_item_pathShow_tv6};
        String[] keys = {"arrive_one", "arrive_two", "arrive_three", "arrive_four", "arrive_five", "arrive_six"};
        String[] places = {"成都市武侯区", "重庆市渝北区", "西安市雁塔区", "昆明市官渡区", "贵阳市观山湖区", "南宁市青秀区"};
        // Only the first field is checked for being prefilled from arrive_one.
        assertEquals(serverInfo().getJSONObject("data").getString("arrive_one"), text(edit.getWindow().getDecorView(), fields[0]));
        for (int i = 0; i < 6; i++) ((EditText) edit.findViewById(fields[i])).setText(places[i]);
        edit.findViewById(R.id.register_second_tijiaoziliao_button).performClick();
        waitFor(edit::isFinishing);
        // Idling the looper lets the profile's pending updates run before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject data = serverInfo().getJSONObject("data");
        for (int i = 0; i < 6; i++) {
            assertEquals(places[i], data.getString(keys[i]));
            assertEquals(View.VISIBLE, info.findViewById(shown[i]).getVisibility());
            // Row i shows 发货地址 followed by i + 1, e.g. index 2 gives 发货地址3 : 西安市雁塔区.
            assertEquals("发货地址" + (i + 1) + " : " + places[i], text(info.getWindow().getDecorView(), shown[i]));
        }
    }

    @Test
    public void commentsPageByPageAndOneInFull() {
        TestServer.login(COMPANY_1, PASSWORD);
        CompanyCreditListActivity list = Robolectric.buildActivity(CompanyCreditListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.companyCreditList_lv);
        // The first page holds five comments; from the fifth row, a pull up loads one more, giving
        // six.
        waitFor(() -> lv.getAdapter().getCount() == 5);
        lv.setSelection(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestServer.pull(list.findViewById(R.id.refresh_view), true);
        waitFor(() -> lv.getAdapter().getCount() == 6);
        // getView with a null convertView builds the sixth row even when it is off screen.
        View last = lv.getAdapter().getView(5, null, lv);
        assertEquals("张先生", text(last, R.id.list_item_companyCreditList_tv1));
        last.performClick();
        // The details title must be the commenter's name followed by 的评论.
        CompanyCreditDetailsActivity details = Robolectric.buildActivity(CompanyCreditDetailsActivity.class,
                started(list, CompanyCreditDetailsActivity.class)).setup().get();
        assertEquals("张先生的评论", text(details.getWindow().getDecorView(), R.id.common_title_name_tv));
        assertEquals("2016-04-02 08:50", text(details.getWindow().getDecorView(), R.id.companyCreditDetails_time_tv));
        assertEquals("第二次合作了，一如既往的好。", text(details.getWindow().getDecorView(), R.id.companyCreditDetails_content_tv));
    }

    // ---- helpers of these tests ----

    private static CompanyInfoActivity openProfile() {
        // Waits until the content scroll view is VISIBLE, so callers only get a loaded profile.
        CompanyInfoActivity info = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        waitFor(() -> info.findViewById(R.id.companyInfo_content_sv).getVisibility() == View.VISIBLE);
        return info;
    }

    private static CompanyAddRouteActivity openAddRoute(CompanyInfoActivity info) {
        // The routes toggle is clicked before the add row, the same order a user follows on a
        // fresh profile.
        info.findViewById(R.id.companyInfo_changpaoluxian_rl).performClick();
        info.findViewById(R.id.companyInfo_tianjialuxian_rl).performClick();
        CompanyAddRouteActivity add = Robolectric.buildActivity(CompanyAddRouteActivity.class,
                started(info, CompanyAddRouteActivity.class)).setup().get();
        // The add screen is returned only once addRoute_content_ll is VISIBLE.
        waitFor(() -> add.findViewById(R.id.addRoute_content_ll).getVisibility() == View.VISIBLE);
        return add;
    }

    /** Adds a route through the add screen (3 days, 1.1 first weight, 0.7 extra weight); answers its id. */
    private static int addRoute(CompanyInfoActivity info, String fromProvince, String from, String toProvince, String to) {
        CompanyAddRouteActivity add = openAddRoute(info);
        pickCity(add.getWindow().getDecorView(), R.id.addRoute_qidian_tv, fromProvince, from);
        pickCity(add.getWindow().getDecorView(), R.id.addRoute_zhongdian_tv, toProvince, to);
        // The start field must show the chosen city, confirming pickCity reached it before the
        // fields are filled.
        assertEquals(from, text(add.getWindow().getDecorView(), R.id.addRoute_qidian_tv));
        ((EditText) add.findViewById(R.id.addRoute_time_et)).setText("3");
        ((EditText) add.findViewById(R.id.addRoute_money_et)).setText("1.1");
        ((EditText) add.findViewById(R.id.addRoute_weighty_et)).setText("0.7");
        add.findViewById(R.id.addRoute_btn).performClick();
        // The add screen finishes after the request; idling the looper then runs pending work so
        // the profile's list holds the new route when its id is read.
        waitFor(add::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        // The id comes from the row matched by cities; if the same pair was already listed,
        // indexOfRoute returns the first match.
        return ((PathModel) ((ListView) info.findViewById(R.id.companyInfo_changpaoluxian_lv)).getAdapter()
                .getItem(indexOfRoute(info, from, to))).getPathId();
    }

    /**
     * Linear search on exact start and end city; instead of returning -1 it throws AssertionError
     * naming the route, so a missing route fails the test clearly.
     */
    private static int indexOfRoute(CompanyInfoActivity info, String from, String to) {
        ListAdapter routes = ((ListView) info.findViewById(R.id.companyInfo_changpaoluxian_lv)).getAdapter();
        for (int i = 0; i < routes.getCount(); i++) {
            PathModel p = (PathModel) routes.getItem(i);
            if (from.equals(p.getFrom()) && to.equals(p.getTo())) return i;
        }
        throw new AssertionError("no route " + from + "-" + to);
    }

    /** The route's row as the profile's list shows it. */
    private static View routeRow(CompanyInfoActivity info, String from, String to) {
        ListView lv = info.findViewById(R.id.companyInfo_changpaoluxian_lv);
        return lv.getAdapter().getView(indexOfRoute(info, from, to), null, lv);
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call sees the next
     * one; the class name check fails the test when another screen was started.
     */
    private static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The first CompanyInfoModel in the local database; token, img and brief are read from it
     * after login and updates.
     */
    private static CompanyInfoModel company() {
        return new DbUtils(RuntimeEnvironment.getApplication()).findFirst(CompanyInfoModel.class);
    }

    /**
     * Asks the server afresh on every call; tests read its data object and wire array.
     */
    private static JSONObject serverInfo() {
        return JSONObject.parseObject(TestServer.post("Adminlogistics/logiInfo", "token", company().getToken()));
    }

    /**
     * Matches rela_id as an int and answers null when no wire has it, which the delete test relies
     * on.
     */
    private static JSONObject serverRoute(int id) {
        JSONArray wires = serverInfo().getJSONArray("wire");
        for (int i = 0; i < wires.size(); i++) {
            if (wires.getJSONObject(i).getIntValue("rela_id") == id) return wires.getJSONObject(i);
        }
        return null;
    }
}
