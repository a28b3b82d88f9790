/*
 * Robolectric tests of the home screen against TestServer: the open-orders list with paging, the
 * filter headers and the route filter, the drawer's entries, the announcement ticker, order
 * details with calling and quoting, and the push-message red dot. TestServer.host() runs before
 * every test and settle() after it. home() builds HomePageActivity and waits until the list has
 * rows. Most checks go through rows(), which binds a fresh view for each adapter position, while
 * shownRows() reads the views the ListView actually lays out, so it shows reused rows. filter()
 * opens a header, clicks an option and waits until every row meets a predicate.
 */
package net.bririvan.logistics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.bririvan.logistics.activity.homepage.HomePageActivity;
import net.bririvan.logistics.activity.homepage.HomePageNoQuoteActivity;
import net.bririvan.logistics.activity.login.LoginActivity;
import net.bririvan.logistics.activity.mine.AddRouteActivity;
import net.bririvan.logistics.activity.mine.CarManageActivity;
import net.bririvan.logistics.activity.mine.CompanyCreditListActivity;
import net.bririvan.logistics.activity.mine.CompanyInfoActivity;
import net.bririvan.logistics.activity.mine.ContactUsActivity;
import net.bririvan.logistics.activity.mine.MessageCenterActivity;
import net.bririvan.logistics.activity.mine.MyOrderActivity;
import net.bririvan.logistics.activity.mine.SettingUpActivity;
import net.bririvan.logistics.activity.mine.ZhengCheDiaoDuActivity;
import net.bririvan.logistics.model.IndexSearchModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static net.bririvan.logistics.TestServer.alertMessage;
import static net.bririvan.logistics.TestServer.pickCity;
import static net.bririvan.logistics.TestServer.popupList;
import static net.bririvan.logistics.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, open orders, filters, route, quoted marks, ticker, order details and quoting, red dot. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void settle() {
        TestServer.settle();
    }

    /** Where seeded open orders start (order_depart): 7 Qingdao (no quotes), 8 Dongguan and 9 Chengdu. */
    private static final String FROM_7 = "青岛市黄岛区长江路", FROM_8 = "东莞市长安镇", FROM_9 = "成都市青羊区";

    @Before
    public void setUp() {
        TestServer.host();
    }

    private static HomePageActivity home() {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The orders arrive asynchronously, so callers can use rows at once only after this wait.
        TestServer.waitFor(() -> rows(home).size() > 0);
        return home;
    }

    /** The home list's rows, as the list binds them. */
    private static List<View> rows(HomePageActivity home) {
        ListView list = home.findViewById(R.id.homePageContent_lv);
        List<View> rows = new ArrayList<View>();
        // The adapter check lets rows() return an empty list before the first load sets an
        // adapter, so waitFor lambdas can poll it from the start.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static double number(View row, int id) {
        // Drops everything from the first character that is neither a digit nor a dot, so a value
        // such as 3.5 followed by a unit parses as 3.5; a text that begins with such a character
        // leaves an empty string and throws NumberFormatException.
        return Double.parseDouble(text(row, id).replaceAll("[^0-9.].*", ""));
    }

    private static View row(HomePageActivity home, String from) {
        // Rows are matched by exact origin text and null comes back when none matches, which
        // quoted() treats as not marked.
        for (View r : rows(home)) if (text(r, R.id.list_item_homepage_qidian_tv).equals(from)) return r;
        return null;
    }

    private static boolean marked(View row) {
        return row.findViewById(R.id.list_item_homepage_dingdan_tv).getVisibility() == View.VISIBLE;
    }

    private static boolean quoted(HomePageActivity home, String from) {
        View r = row(home, from);
        return r != null && marked(r);
    }

    /**
     * The rows the list lays out from its top once a frame has passed: the views it reuses on a
     * reload (none while a data change in the same frame keeps it where it was).
     */
    private static List<View> shownRows(HomePageActivity home) {
        ListView list = home.findViewById(R.id.homePageContent_lv);
        // Scrolling to the top and running 20 ms of main-looper work gives the list a layout pass;
        // if it is not yet at position 0 the loop adds nothing and an empty list is returned.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        List<View> rows = new ArrayList<View>();
        for (int i = 0; list.getFirstVisiblePosition() == 0 && i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static boolean allRows(HomePageActivity home, Predicate<View> p) {
        List<View> rows = rows(home);
        // An empty list counts as false, so a wait never passes on a list that has not loaded.
        return !rows.isEmpty() && rows.stream().allMatch(p);
    }

    private static ListView filterOptions(HomePageActivity home) {
        return popupList(R.id.homepage_screen_lv);
    }

    /** Opens a filter header and picks an option, then waits until the list shows what it must. */
    private static void filter(HomePageActivity home, int headerId, int position, Predicate<View> rowsShow) {
        home.findViewById(headerId).performClick();
        ListView options = filterOptions(home);
        // Clicks the option at that position with no view, using the position as the id.
        options.performItemClick(null, position, position);
        TestServer.waitFor(() -> allRows(home, rowsShow));
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Null when the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerShowsCompanyAndOpensEachEntryOrLogin() {
        HomePageActivity home = home();
        TextView name = home.findViewById(R.id.homepage_drawer_person_name_tv);
        // Logged out, the drawer shows the not-logged-in label and every entry leads to
        // LoginActivity.
        assertEquals(home.getString(R.string.weidenglu2), name.getText().toString());
        int[] entries = {R.id.homePage_drawer_person_rl, R.id.homepage_drawer_wodedingdan_rl, R.id.homepage_drawer_gongsixinyu_rl,
                R.id.homepage_drawer_cheliangguanli_rl, R.id.homepage_drawer_wodeqianbao_rl, R.id.homepage_drawer_xiaoxizhongxin_rl,
                R.id.homepage_drawer_zhengchediao_rl, R.id.homepage_drawer_shezhi_rl, R.id.homepage_drawer_guangyuwomen_rl};
        for (int id : entries) {
            assertEquals(LoginActivity.class.getName(), click(home, id).getComponent().getClassName());
        }

        TestServer.login(TestServer.COMPANY_2, TestServer.PASSWORD);
        // The drawer's name and address update from the logged-in company's data, which also
        // arrives asynchronously.
        TestServer.waitFor(() -> name.getText().toString().equals("通达货运"));
        assertEquals("深圳市宝安区福永街道", ((TextView) home.findViewById(R.id.homepage_drawer_person_dizhi_tv)).getText().toString());
        // Aligned by index with entries; null marks the entry that starts nothing and only shows
        // the not-yet-available alert.
        Class<?>[] screens = {CompanyInfoActivity.class, MyOrderActivity.class, CompanyCreditListActivity.class,
                CarManageActivity.class, null, MessageCenterActivity.class, ZhengCheDiaoDuActivity.class,
                SettingUpActivity.class, ContactUsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            Intent started = click(home, entries[i]);
            if (screens[i] == null) {
                assertNull(started);
                assertEquals(home.getString(R.string.zanweishixian_tips), alertMessage());
            } else {
                assertEquals(screens[i].getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void openOrdersPageThroughAndRefresh() {
        HomePageActivity home = home();
        // A first page holds five rows; pulling up appends the next page.
        assertEquals(5, rows(home).size());
        TestServer.pull(home.findViewById(R.id.refresh_view), true);
        TestServer.waitFor(() -> rows(home).size() > 5);
        HashSet<String> from = new HashSet<String>();
        for (View r : rows(home)) from.add(text(r, R.id.list_item_homepage_qidian_tv));
        // All origins in the seeded orders differ, so equal counts show that no row appears twice
        // after paging.
        assertEquals(rows(home).size(), from.size());
        TestServer.pull(home.findViewById(R.id.refresh_view), false);
        // Pulling down reloads from page 1 only, back to five rows.
        TestServer.waitFor(() -> rows(home).size() == 5);
    }

    @Test
    public void openOrdersRetryAfterNetworkError() throws Exception {
        HomePageActivity home = TestServer.openWhileServerDown(HomePageActivity.class, null);
        // A failed first load shows the network-error toast; the refresh button then retries and
        // swaps the error layout for the content.
        assertEquals(home.getString(R.string.wangluolianjieyichang_tips), ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.netError_refresh_btn).performClick();
        TestServer.waitFor(() -> rows(home).size() == 5);
        assertEquals(View.GONE, home.findViewById(R.id.netError_ll).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.homePageContent_content_ll).getVisibility());
    }

    @Test
    public void filterByCargoTypeWeightAndVolume() {
        HomePageActivity home = home();
        // Paging first shows that choosing a filter starts again from page 1 rather than filtering
        // the loaded pages.
        TestServer.pull(home.findViewById(R.id.refresh_view), true); // a filter after paging starts again from page 1
        TestServer.waitFor(() -> rows(home).size() > 5);
        home.findViewById(R.id.homePageContent_huowuzhonglei_ll).performClick();
        ListView types = filterOptions(home);
        // Option 0 of each header is the all option.
        assertEquals(home.getString(R.string.quanbu), ((IndexSearchModel) types.getAdapter().getItem(0)).getSearchName());
        assertEquals("普通货物", ((IndexSearchModel) types.getAdapter().getItem(1)).getSearchName());
        Predicate<View> general = r -> text(r, R.id.list_item_homepage_leixing_tv).equals("普通货物");
        Predicate<View> bulk10to30 = r -> number(r, R.id.list_item_homepage_tiji_tv) >= 10 && number(r, R.id.list_item_homepage_tiji_tv) < 30;
        filter(home, R.id.homePageContent_huowuzhonglei_ll, 1, general);
        assertEquals("普通货物", text(home.getWindow().getDecorView(), R.id.homePageContent_huowuzhonglei_tv));
        // Filters combine: the volume filter keeps the cargo-type filter, so rows must meet both
        // predicates.
        filter(home, R.id.homePageContent_huowutiji_ll, 2, general.and(bulk10to30));
        // the list before this reload meets bulk10to30 too: wait for the other cargo types it brings
        home.findViewById(R.id.homePageContent_huowuzhonglei_ll).performClick();
        // Resetting cargo type to option 0 keeps the volume filter; the wait needs a non-general
        // row because the list from before the reload already meets bulk10to30.
        filterOptions(home).performItemClick(null, 0, 0);
        TestServer.waitFor(() -> allRows(home, bulk10to30) && rows(home).stream().anyMatch(general.negate()));
        filter(home, R.id.homePageContent_huowuzhongliang_ll, 1, bulk10to30.and(r -> number(r, R.id.list_item_homepage_huozhong_tv) < 5));
        // Picking all puts the cargo-type header back to its default label, while the other
        // headers keep their chosen texts.
        assertEquals(home.getString(R.string.huowuzhonglei), text(home.getWindow().getDecorView(), R.id.homePageContent_huowuzhonglei_tv));
        assertEquals("5吨以下", text(home.getWindow().getDecorView(), R.id.homePageContent_huowuzhongliang_tv));
        assertEquals("10-30方", text(home.getWindow().getDecorView(), R.id.homePageContent_huowutiji_tv));
    }

    @Test
    public void routeFilterShowsOnlyMatchingOrders() {
        HomePageActivity home = home();
        // Paging first shows that a route result reloads from page 1.
        TestServer.pull(home.findViewById(R.id.refresh_view), true); // a route after paging starts again from page 1
        TestServer.waitFor(() -> rows(home).size() > 5);
        home.findViewById(R.id.homepage_title_right_tv).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        AddRouteActivity route = Robolectric.buildActivity(AddRouteActivity.class, started.intent).setup().get();
        TestServer.waitFor(() -> route.findViewById(R.id.addRoute_content_ll).getVisibility() == View.VISIBLE);
        // Confirming with no cities picked shows the not-chosen alert instead of finishing.
        route.findViewById(R.id.addRoute_btn).performClick();
        assertEquals(route.getString(R.string.luxianweixuanze_tips), alertMessage());
        pickCity(route.getWindow().getDecorView(), R.id.addRoute_qidian_tv, "广东省", "广州市");
        pickCity(route.getWindow().getDecorView(), R.id.addRoute_zhongdian_tv, "上海市", "上海市");
        assertEquals("广州市", ((TextView) route.findViewById(R.id.addRoute_qidian_tv)).getText().toString());
        assertEquals("上海市", ((TextView) route.findViewById(R.id.addRoute_zhongdian_tv)).getText().toString());
        route.findViewById(R.id.addRoute_btn).performClick();
        assertTrue(route.isFinishing());
        // The route screen's result reaches home as onActivityResult would, and every row must
        // then start at the chosen origin and destination cities.
        shadowOf(home).receiveResult(started.intent, shadowOf(route).getResultCode(), shadowOf(route).getResultIntent());
        TestServer.waitFor(() -> allRows(home, r -> text(r, R.id.list_item_homepage_qidian_tv).startsWith("广州市")
                && text(r, R.id.list_item_homepage_zhongdian_tv).startsWith("上海市")));
    }

    @Test
    public void ordersThisCompanyQuotedAreMarked() {
        TestServer.login(TestServer.COMPANY_2, TestServer.PASSWORD);
        HomePageActivity home = home();
        // Orders this company has quoted on show the mark; the order from FROM_9 has no quote from
        // it and stays unmarked.
        TestServer.waitFor(() -> quoted(home, FROM_8));
        assertEquals(View.GONE, row(home, FROM_9).findViewById(R.id.list_item_homepage_dingdan_tv).getVisibility());
        // the reload after the login must not list the cargo types twice
        home.findViewById(R.id.homePageContent_huowuzhonglei_ll).performClick();
        // Six cargo-type options in total; a second copy of the list after the login's reload
        // would raise the count.
        assertEquals(6, filterOptions(home).getAdapter().getCount());
        // a login after paging reloads the first page
        TestServer.pull(home.findViewById(R.id.refresh_view), true);
        TestServer.waitFor(() -> rows(home).size() > 5);
        TestServer.login(TestServer.COMPANY_2, TestServer.PASSWORD);
        TestServer.waitFor(() -> rows(home).size() == 5);
        // logging out reloads the list, and the rows it reuses lose the mark
        TestServer.waitFor(() -> shownRows(home).stream().anyMatch(HomeTest::marked));
        // Lets the login's reloads end first, so none of them can mark rows again after the
        // logout.
        TestServer.settle(); // the login's reloads end first
        home.findViewById(R.id.homepage_drawer_tuichudenglu_rl).performClick();
        TestServer.waitFor(() -> {
            List<View> shown = shownRows(home);
            return !shown.isEmpty() && shown.stream().noneMatch(HomeTest::marked);
        });
    }

    @Test
    public void tickerShowsAnnouncements() {
        HomePageActivity home = home();
        ViewFlipper ticker = home.findViewById(R.id.viewflipper);
        // The ticker gets one child per announcement; the first and third are checked.
        TestServer.waitFor(() -> ticker.getChildCount() == 3);
        assertEquals("平台新上线整车调度功能，欢迎物流公司入驻。", ((TextView) ticker.getChildAt(0)).getText().toString());
        assertEquals("春节期间货源较多，请注意按时确认上货与送达。", ((TextView) ticker.getChildAt(2)).getText().toString());
    }

    @Test
    public void orderDetailsCallShipperAndQuoteAfterLogin() {
        HomePageActivity home = home();
        // The seeded order from FROM_7 has no quotes, so its details open HomePageNoQuoteActivity.
        row(home, FROM_7).findViewById(R.id.list_item_homepage_chakanxiangqing_tv).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(HomePageNoQuoteActivity.class.getName(), started.getComponent().getClassName());
        HomePageNoQuoteActivity order = Robolectric.buildActivity(HomePageNoQuoteActivity.class, started).setup().get();
        TestServer.waitFor(() -> order.findViewById(R.id.noQuote_content_sv).getVisibility() == View.VISIBLE);
        assertEquals("WL201605120007", text(order.getWindow().getDecorView(), R.id.noQuote_dingdanhao_tv));
        assertEquals("青岛市-北京市", text(order.getWindow().getDecorView(), R.id.noQuote_luxian_tv));
        assertEquals(order.getString(R.string.huozhu) + "陈女士", text(order.getWindow().getDecorView(), R.id.noQuote_name_tv));
        // The first item of the deposit grid's adapter is the order's deposit as a string.
        assertEquals("1200", ((GridView) order.findViewById(R.id.noQuote_baozhengjin_gv)).getAdapter().getItem(0));

        order.findViewById(R.id.noQuote_lianxihuozhu_btn).performClick();
        assertEquals("13900000002", alertMessage());
        // Only the confirmation's positive button starts the call, with a tel: URI of the
        // shipper's phone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000002", call.getDataString());

        // Logged out, quoting shows the not-logged-in alert, whose positive button opens
        // LoginActivity.
        order.findViewById(R.id.noQuote_baojia_btn).performClick();
        assertEquals(order.getString(R.string.weidenglu_tips), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
        TestServer.login(TestServer.COMPANY_2, TestServer.PASSWORD);

        // Once logged in, an empty price gets the price hint and is not sent.
        order.findViewById(R.id.noQuote_baojia_btn).performClick();
        assertEquals(order.getString(R.string.baojia_hint), alertMessage());
        ((EditText) order.findViewById(R.id.noQuote_baojia_et)).setText("3500");
        order.findViewById(R.id.noQuote_baojia_btn).performClick();
        // A successful quote finishes the screen with a toast, and home then marks the quoted
        // order.
        TestServer.waitFor(order::isFinishing);
        assertEquals(order.getString(R.string.baojia_succeed_tips), ShadowToast.getTextOfLatestToast());
        TestServer.waitFor(() -> quoted(home, FROM_7));
    }

    @Test
    public void pushedMessageShowsRedDotUntilMessageCentreOpens() {
        TestServer.login(TestServer.COMPANY_2, TestServer.PASSWORD);
        HomePageActivity home = home();
        View dot = home.findViewById(R.id.homepage_drawer_redDot_iv);
        assertEquals(View.GONE, dot.getVisibility());
        // Sends the push library's message-received action, restricted to the app's push-message
        // permission; idling delivers the broadcast on the main looper.
        Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        home.getApplicationContext().sendBroadcast(push, Manifest.permission.JPUSH_MESSAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
        Intent started = click(home, R.id.homepage_drawer_xiaoxizhongxin_rl);
        assertNotNull(started);
        // Setting up the message centre clears the dot on home's drawer, which the test reads
        // after idling once more.
        Robolectric.buildActivity(MessageCenterActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dot.getVisibility());
    }
}
