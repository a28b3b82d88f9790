/*
 * Robolectric tests that drive the whole-vehicle dispatch screens against TestServer: each logs in
 * a seeded account, opens the directory through the home drawer's entry, and polls with
 * TestServer.waitFor, because the list, the forms and the answers to requests all arrive
 * asynchronously. The helpers build on each other. directory() returns an activity whose adapter
 * already holds rows, and joinForm() goes from there through the title's left button into
 * SettledActivity and the chosen tab. submit() and listing() then check a join twice, once in the
 * answer dialog and once by querying the server's search endpoint directly.
 */
package net.bririvan.logistics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.bririvan.logistics.activity.mine.SettledActivity;
import net.bririvan.logistics.activity.mine.ZhengCheDiaoDuActivity;
import net.bririvan.logistics.activity.mine.ZhengCheDiaoDu_AddRouteActivity;
import net.bririvan.logistics.adapter.VehicleSchedulingListViewAdapter;
import net.bririvan.logistics.custom.pulltorefresh.PullToRefreshLayout;
import net.bririvan.logistics.fragment.mine.LogisticsDriverFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static net.bririvan.logistics.TestServer.alertMessage;
import static net.bririvan.logistics.TestServer.choose;
import static net.bririvan.logistics.TestServer.pickCity;
import static net.bririvan.logistics.TestServer.popupList;
import static net.bririvan.logistics.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The whole-vehicle dispatch directory, its route filter, calling a listing, joining as a company and as a driver. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    /**
     * Runs after every test; settle is also called mid-test where one phase's pending reloads must
     * end before the next phase begins.
     */
    @After
    public void settle() {
        TestServer.settle();
    }

    /**
     * The login has to come first: logged out, the drawer's entries open LoginActivity instead of
     * their screen, as HomeTest shows.
     */
    private static Intent fromDrawer(String phone) {
        TestServer.login(phone, TestServer.PASSWORD);
        return TestServer.fromDrawer(R.id.homepage_drawer_zhengchediao_rl, ZhengCheDiaoDuActivity.class);
    }

    private static ZhengCheDiaoDuActivity directory(String phone) {
        // setup() takes the activity through create, start and resume; the rows load later, so the
        // wait lets callers read item 0 at once.
        ZhengCheDiaoDuActivity directory = Robolectric.buildActivity(ZhengCheDiaoDuActivity.class, fromDrawer(phone)).setup().get();
        TestServer.waitFor(() -> rows(directory).getCount() > 0);
        return directory;
    }

    private static VehicleSchedulingListViewAdapter rows(Activity directory) {
        // Cast to the app's adapter so tests can read the bound models (names, phones, route
        // lists), not only the views.
        return (VehicleSchedulingListViewAdapter) directory.<ListView>findViewById(R.id.intermediaryLogistics_lv).getAdapter();
    }

    private static View row(Activity directory, int position) {
        // Binds a fresh view with no convertView, so it reflects the item even before the ListView
        // lays anything out; it is not the view shown on screen.
        return rows(directory).getView(position, null, directory.<ListView>findViewById(R.id.intermediaryLogistics_lv));
    }

    /** The routes the list's first laid-out row shows once a frame has passed. */
    private static List<String> shownRoutes(Activity directory) {
        // Running 20 ms of posted main-looper work lets the ListView finish a layout pass, so
        // child 0 is the laid-out, possibly reused, row view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View row = directory.<ListView>findViewById(R.id.intermediaryLogistics_lv).getChildAt(0);
        List<String> routes = new ArrayList<String>();
        for (int id : new int[] {R.id.vehiclescheduling_luxian_tv1, R.id.vehiclescheduling_luxian_tv2, R.id.vehiclescheduling_luxian_tv3,
                R.id.vehiclescheduling_luxian_tv4, R.id.vehiclescheduling_luxian_tv5}) {
            // Only visible route slots are collected, so a reused row still showing slots from a
            // longer earlier listing would yield extra entries here.
            if (row.findViewById(id).getVisibility() == View.VISIBLE) routes.add(text(row, id));
        }
        return routes;
    }

    private static void search(Activity directory, String words) {
        EditText search = directory.findViewById(R.id.intermediaryLogistics_search_et);
        search.setText(words);
        // The search runs from the field's editor-action listener, the keyboard's done key;
        // setting the text alone sends nothing.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The join screen, from the directory's title, with the listing and the regions loaded into the given tab. */
    private static View joinForm(String phone, boolean driver) {
        ZhengCheDiaoDuActivity directory = directory(phone);
        directory.findViewById(R.id.common_title_left_tv).performClick();
        // Robolectric records the started intent rather than launching it, so the test builds
        // SettledActivity from that intent itself.
        Intent intent = shadowOf(directory).getNextStartedActivity();
        assertEquals(SettledActivity.class.getName(), intent.getComponent().getClassName());
        SettledActivity settled = Robolectric.buildActivity(SettledActivity.class, intent).setup().get();
        // The company tab's form is the container view itself; only the driver tab swaps it for
        // the fragment's root view below.
        View form = settled.findViewById(R.id.myOrder_content_fl);
        if (driver) {
            settled.findViewById(R.id.contacts_gerensiji_tv).performClick();
            // The tab switch commits a fragment transaction on the main looper; idling runs it
            // before the fragment list is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : settled.getSupportFragmentManager().getFragments()) {
                if (f instanceof LogisticsDriverFragment) form = f.getView();
            }
        }
        // Copied to an effectively final local for the lambda; the wait ends once the phone field
        // is prefilled and the add-route row has a click listener, which the javadoc ties to the
        // listing and the regions having loaded.
        View loaded = form;
        TestServer.waitFor(() -> text(loaded, R.id.logistics_dianhua_et).length() > 0
                && loaded.findViewById(R.id.logistics_tianjialuxiang_rl).hasOnClickListeners());
        return form;
    }

    /** Sends the join form and waits for the answer (not the loading dialog): the company has joined. */
    private static void submit(View form) {
        form.findViewById(R.id.logistics_tijiaoziliao_button).performClick();
        // The loading dialog is an AlertDialog too, so the wait passes over it and ends only on
        // the answer dialog.
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertTrue(alertMessage(), alertMessage().startsWith("入驻"));
    }

    /** The one listing the directory finds for these words. */
    private static JSONObject listing(String search) {
        // The search words must match exactly one listing, so names and plate numbers used by join
        // tests must not occur in other listings.
        JSONArray found = JSONObject.parseObject(TestServer.post("Userextends/cattle", "search", search)).getJSONArray("data");
        assertEquals(1, found.size());
        return found.getJSONObject(0);
    }

    private static void fill(View form, int id, String value) {
        form.<EditText>findViewById(id).setText(value);
    }

    @Test
    public void directoryRetriesPagesSearchesWithCountAndRefreshes() throws Exception {
        Intent intent = fromDrawer(TestServer.COMPANY_1);
        // Opening with the server down leaves the network-error view, whose refresh button
        // retries; a full first page holds five rows.
        ZhengCheDiaoDuActivity directory = TestServer.openWhileServerDown(ZhengCheDiaoDuActivity.class, intent);
        directory.findViewById(R.id.netError_refresh_btn).performClick();
        TestServer.waitFor(() -> rows(directory).getCount() == 5);
        String first = rows(directory).getItem(0).getName();
        PullToRefreshLayout layout = directory.findViewById(R.id.refresh_view);
        // Holding the server keeps the request pending, so the loading dialog is still open when
        // it is cancelled; the layout's child at index 2 carries the load-more status text.
        TestServer.whileServerHeld(() -> { // the loading dialog closed during a load: it ends as failed, the next asks for that page again
            TestServer.pull(layout, true);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("加载失败", ((TextView) layout.getChildAt(2)).getText().toString());
        });
        // A second pull-up asks for the same page again: the list grows past five while row 0
        // keeps its name, so the page was appended rather than replacing the list.
        TestServer.pull(layout, true);
        TestServer.waitFor(() -> rows(directory).getCount() > 5);
        assertEquals(first, rows(directory).getItem(0).getName());

        // An empty search is refused with a toast before any request, so there is nothing to wait
        // for.
        search(directory, "");
        assertEquals(directory.getString(R.string.sousuotiaojianweikong_tips), ShadowToast.getTextOfLatestToast());
        search(directory, "冷藏");
        TestServer.waitFor(() -> rows(directory).getCount() == 1);
        // The row shows its listing's name with the plate number in parentheses, and its first
        // route as origin-destination.
        assertEquals("郑师傅(川A12121)", text(row(directory, 0), R.id.vehicleschedulingCompanyname_tv1));
        assertEquals("成都市-广东省", text(row(directory, 0), R.id.vehiclescheduling_luxian_tv1));
        assertEquals(View.VISIBLE, directory.findViewById(R.id.intermediaryLogistics_resultNum_ll).getVisibility());
        assertEquals("共搜索到1个物流行", text(directory.getWindow().getDecorView(), R.id.intermediaryLogistics_resultNum_tv));

        // Pulling down hides the result-count bar at once; the layout's child at index 1 holds the
        // refresh status text.
        TestServer.pull(directory.findViewById(R.id.refresh_view), false);
        assertEquals(View.GONE, directory.findViewById(R.id.intermediaryLogistics_resultNum_ll).getVisibility());
        TextView pullTip = (TextView) directory.<PullToRefreshLayout>findViewById(R.id.refresh_view).getChildAt(1);
        TestServer.waitFor(() -> "刷新成功".equals(pullTip.getText().toString()));
        assertEquals(1, rows(directory).getCount()); // the search still applies
    }

    @Test
    public void routeFilterShowsListingsOnThatRoute() {
        ZhengCheDiaoDuActivity directory = directory(TestServer.COMPANY_1);
        // The title's right button opens the route filter, whose content view becomes visible only
        // once its regions have loaded.
        directory.findViewById(R.id.common_title_right_tv).performClick();
        Intent started = shadowOf(directory).getNextStartedActivity();
        assertEquals(ZhengCheDiaoDu_AddRouteActivity.class.getName(), started.getComponent().getClassName());
        ZhengCheDiaoDu_AddRouteActivity filter = Robolectric.buildActivity(ZhengCheDiaoDu_AddRouteActivity.class, started).setup().get();
        TestServer.waitFor(() -> filter.findViewById(R.id.addRoute_content_ll).getVisibility() == View.VISIBLE);

        filter.findViewById(R.id.addRoute_qidian_tv).performClick();
        choose(R.id.screening_condition_first_lv, "广东省");
        ListView provinces = popupList(R.id.screening_condition_first_lv);
        // the chosen province is the highlighted one
        assertFalse(provinces.getAdapter().getView(2, null, provinces).findViewById(R.id.screening_condition_item_ll).getBackground() instanceof ColorDrawable);
        // The chosen province is drawn with a background that is not a ColorDrawable; unchosen
        // items such as index 0 keep a ColorDrawable, and index 2 is where the chosen province
        // sits.
        assertTrue(provinces.getAdapter().getView(0, null, provinces).findViewById(R.id.screening_condition_item_ll).getBackground() instanceof ColorDrawable);
        choose(R.id.screening_condition_second_lv, "深圳市");
        // With only a province given, pickCity sets the destination to that province alone.
        pickCity(filter.getWindow().getDecorView(), R.id.addRoute_zhongdian_tv, "湖北省");
        // another origin province left without its city: the earlier city no longer counts
        filter.findViewById(R.id.addRoute_qidian_tv).performClick();
        choose(R.id.screening_condition_first_lv, "浙江省");
        // Dismissing the popup after a new origin province leaves the origin without a city, so
        // confirming must show the not-chosen alert and keep the screen open.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        filter.findViewById(R.id.addRoute_btn).performClick();
        assertEquals(filter.getString(R.string.luxianweixuanze_tips), alertMessage());
        assertFalse(filter.isFinishing());
        // A complete origin is picked again; the origin label shows the city, while the
        // destination keeps the province picked earlier.
        pickCity(filter.getWindow().getDecorView(), R.id.addRoute_qidian_tv, "广东省", "深圳市");
        assertEquals("深圳市", text(filter.getWindow().getDecorView(), R.id.addRoute_qidian_tv));
        assertEquals("湖北省", text(filter.getWindow().getDecorView(), R.id.addRoute_zhongdian_tv));
        filter.findViewById(R.id.addRoute_btn).performClick();
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());

        // receiveResult hands the filter's result to the directory the way onActivityResult would,
        // and the directory reloads with the route.
        shadowOf(directory).receiveResult(started, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        TestServer.waitFor(() -> rows(directory).getCount() == 1);
        assertEquals("周师傅(粤B88888)", text(row(directory, 0), R.id.vehicleschedulingCompanyname_tv1));
        assertEquals("深圳市-湖北省", text(row(directory, 0), R.id.vehiclescheduling_luxian_tv1));
        // the row the list reuses from an earlier listing shows this listing's routes alone
        assertEquals(rows(directory).getItem(0).getPahtList(), shownRoutes(directory));
    }

    @Test
    public void listedCompanyIsCalled() {
        ZhengCheDiaoDuActivity directory = directory(TestServer.COMPANY_1);
        String phone = rows(directory).getItem(0).getPhone();
        // The contact button shows a confirmation whose message is the listing's phone; only its
        // positive button starts the call.
        row(directory, 0).findViewById(R.id.list_item_VehicleScheduling_lxwl1).performClick();
        assertEquals(phone, alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = shadowOf(directory).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:" + phone), call.getData());
        // Starting the call also dismisses the confirmation.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void companyJoinsWithTwoRoutes() {
        // COMPANY_1 joins as a company (false picks the company tab); the form's phone field
        // arrives prefilled.
        View form = joinForm(TestServer.COMPANY_1, false);
        fill(form, R.id.logistics_gongsi_et, "顺达整车专线");
        fill(form, R.id.logistics_dizhi_et, "广州市白云区机场路18号");
        fill(form, R.id.logistics_beizhu_et, "广州发山东、江苏整车");
        // The add-route row reveals the second route's pickers; without it only the first route
        // could be filled.
        form.findViewById(R.id.logistics_tianjialuxiang_rl).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.homepage_vis_l).getVisibility());
        // Each route takes an origin chosen as province and city and a destination chosen as
        // province only.
        pickCity(form, R.id.logistics_one_tv, "广东省", "广州市");
        pickCity(form, R.id.logistics_one_yi_tv, "山东省");
        pickCity(form, R.id.logistics_two_tv, "广东省", "深圳市");
        pickCity(form, R.id.logistics_two_one_tv, "江苏省");
        assertEquals("广州市", text(form, R.id.logistics_one_tv));
        assertEquals("山东省", text(form, R.id.logistics_one_yi_tv));
        submit(form);
        JSONObject listed = listing("顺达整车专线");
        // The server stores a company join as type "1" with the account's phone, and the routes in
        // "wire" as origin-destination strings in form order.
        assertEquals("1", listed.getString("type"));
        assertEquals(TestServer.COMPANY_1, listed.getString("phone"));
        assertEquals(Arrays.asList("广州市-山东省", "深圳市-江苏省"), listed.getJSONArray("wire"));
    }

    @Test
    public void driverJoinsWithPlateNumber() {
        // The driver tab files the name field under "name", the plate under "platenum", and the
        // listing as type "2".
        View form = joinForm(TestServer.COMPANY_2, true);
        fill(form, R.id.logistics_gongsi_et, "李明");
        fill(form, R.id.logistics_chepaihao_et, "粤B12345");
        fill(form, R.id.logistics_dizhi_et, "深圳市宝安区");
        fill(form, R.id.logistics_beizhu_et, "4.2米厢式，可拼车");
        form.findViewById(R.id.logistics_tianjialuxiang_rl).performClick();
        pickCity(form, R.id.logistics_one_tv, "广东省", "东莞市");
        pickCity(form, R.id.logistics_one_yi_tv, "浙江省");
        submit(form);
        JSONObject listed = listing("粤B12345");
        assertEquals("2", listed.getString("type"));
        assertEquals("李明", listed.getString("name"));
        assertEquals("粤B12345", listed.getString("platenum"));
        assertEquals(Arrays.asList("东莞市-浙江省"), listed.getJSONArray("wire"));
    }

    @Test
    public void joinScreenRecreatedAndWithoutRegions() {
        TestServer.login(TestServer.COMPANY_1, TestServer.PASSWORD);
        ActivityController<SettledActivity> screen = Robolectric.buildActivity(SettledActivity.class).setup();
        // recreate() destroys and rebuilds the activity with its saved state; the restored
        // fragment must be the only one shown in the container.
        screen.recreate(); // e.g. turned: one form shown, not a new one over the restored one
        assertEquals(1, TestServer.shownFragments(screen.get(), R.id.myOrder_content_fl));
        screen.get().findViewById(R.id.contacts_gerensiji_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TestServer.shownFragments(screen.get(), R.id.myOrder_content_fl));
        // The second phase below builds a new screen, so the first one's pending loads end here.
        TestServer.settle();

        // the regions can't be had: both forms can still be sent
        TestServer.whileServerDown(() -> {
            SettledActivity settled = Robolectric.buildActivity(SettledActivity.class).setup().get();
            // Each tab is checked in turn, and only the fragment visible in the container supplies
            // the send button.
            for (int tab : new int[] {R.id.contacts_wuliugongsi_tv, R.id.contacts_gerensiji_tv}) {
                settled.findViewById(tab).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                View send = null;
                for (Fragment f : settled.getSupportFragmentManager().getFragments()) {
                    if (f.getId() == R.id.myOrder_content_fl && !f.isHidden()) send = f.getView().findViewById(R.id.logistics_tijiaoziliao_button);
                }
                View button = send;
                // The send button gets its listener even when the regions fail to load, and an
                // empty form answers with the missing-data alert.
                TestServer.waitFor(button::hasOnClickListeners);
                button.performClick();
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ziliaoweitianxie_tips), alertMessage());
            }
        });
    }

    @Test
    public void listingWithoutPhoneIsNotSent() {
        View form = joinForm(TestServer.COMPANY_1, false);
        // Clearing the prefilled phone is enough for the form to be refused.
        fill(form, R.id.logistics_dianhua_et, "");
        form.findViewById(R.id.logistics_tijiaoziliao_button).performClick();
        // The alert is read right after the click with no wait, so the check runs on the main
        // thread at click time.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ziliaoweitianxie_tips), alertMessage());
    }
}
