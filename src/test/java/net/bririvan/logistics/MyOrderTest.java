/*
 * Exercises COMPANY_1's order screens: MyOrderActivity with its unconfirmed, unfinished and
 * finished tabs, and the screens a row opens to quote, cancel, load, track and deliver an order.
 * Each test builds MyOrderActivity afresh, waits for a tab's list with rows, picks a row by order
 * number with openRow, and builds the activity that row started from its intent. Screens that show
 * the order in a WebView are driven through it. page fetches the loaded URL's HTML, and tap finds
 * a link by its label and hands the href to the screen's WebViewClient as a real tap would. The
 * tests share one seeded data set, so each works on order numbers that no other test changes.
 */
package net.bririvan.logistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import net.bririvan.logistics.activity.mine.FillInLogisticsInformationActivity;
import net.bririvan.logistics.activity.mine.MyOrderActivity;
import net.bririvan.logistics.activity.mine.NoOkOrientActivity;
import net.bririvan.logistics.activity.mine.NoSureNoQuoteActivity;
import net.bririvan.logistics.activity.mine.NoSureOkQuoteActivity;
import net.bririvan.logistics.activity.mine.OkOrientActivity;
import net.bririvan.logistics.model.OrderModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static net.bririvan.logistics.TestServer.waitFor;
import static net.bririvan.logistics.TestServer.alertMessage;
import static net.bririvan.logistics.TestServer.pickCity;
import static net.bririvan.logistics.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My orders in three tabs, an unconfirmed order quoted or cancelled, a confirmed order taken
 * through loading, a tracking entry and delivery, a finished order's page. COMPANY_1's seeded orders
 * (stubs/server/seed.txt); each test takes orders of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class MyOrderTest {

    /**
     * Runs TestServer.settle after each test, pass or fail.
     */
    @After
    public void settle() {
        TestServer.settle();
    }

    /**
     * Runs before each test, so every screen built here reads COMPANY_1's login.
     */
    @Before
    public void logIn() {
        TestServer.login(TestServer.COMPANY_1, TestServer.PASSWORD);
    }

    /**
     * Runs on a screen configuration 1200dp tall.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void ordersInThreeTabsSearchedAndPaged() {
        ActivityController<MyOrderActivity> screen = Robolectric.buildActivity(MyOrderActivity.class,
                TestServer.fromDrawer(R.id.homepage_drawer_wodedingdan_rl, MyOrderActivity.class)).setup();
        // recreate destroys the activity and restores it from saved state. The shownFragments
        // check below then requires exactly one fragment in the content frame, so restoring must
        // not add a second tab fragment over the restored one.
        screen.recreate(); // e.g. turned: one tab shown, not a new one over the restored one
        MyOrderActivity orders = screen.get();
        assertEquals(1, TestServer.shownFragments(orders, R.id.myOrder_content_fl));

        // The unconfirmed tab is shown first with a first page of five; after pulling with true,
        // the list must hold more than five and include WL201605120004.
        ListView noSure = rows(orders, R.id.myOrder_noSure_lv);
        assertEquals(5, noSure.getCount());
        TestServer.pull(orders.findViewById(R.id.refresh_view), true);
        waitFor(() -> noSure.getCount() > 5);
        assertTrue(orderNos(noSure).contains("WL201605120004"));

        // A search word sent with IME_ACTION_DONE narrows the list to the one matching order; its
        // second line must read the baojia label, a space, then its quote of 5200.
        EditText search = orders.findViewById(R.id.myOrder_noSure_search_et);
        search.setText("瓷砖");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> noSure.getCount() == 1);
        assertEquals("WL201605120004", orderNos(noSure).get(0));
        assertEquals(orders.getString(R.string.baojia) + " 5200", rowText(noSure, 0, R.id.list_item_noSure_tv2));

        // Switching tabs commits a fragment change; idling the main looper lets it run, so the
        // frame can be checked to hold one fragment again.
        orders.findViewById(R.id.myOrder_weiwancheng_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TestServer.shownFragments(orders, R.id.myOrder_content_fl));
        // The unfinished tab must hold the two orders dated the 8th, and not 0014, which belongs
        // to the finished tab.
        List<String> unfinished = orderNos(rows(orders, R.id.myOrder_noOK_lv));
        assertTrue(unfinished.contains("WL201605080012") && unfinished.contains("WL201605080013"));
        assertFalse(unfinished.contains("WL201605010014"));

        // No looper idle is needed here because rows repeats its lookup until the finished list
        // exists and has items.
        orders.findViewById(R.id.myOrder_yiwancheng_tv).performClick();
        List<String> finished = orderNos(rows(orders, R.id.myOrder_oK_lv));
        assertTrue(finished.contains("WL201605010014") && finished.contains("WL201604280016"));
        assertFalse(finished.contains("WL201605080012"));
    }

    @Test
    public void unquotedOrderShownQuotedAndAnotherCancelled() {
        MyOrderActivity orders = myOrders();
        Intent open = openRow(orders, rows(orders, R.id.myOrder_noSure_lv), "WL201605120009");
        assertEquals(NoSureNoQuoteActivity.class.getName(), open.getComponent().getClassName());
        NoSureNoQuoteActivity order = Robolectric.buildActivity(NoSureNoQuoteActivity.class, open).setup().get();
        waitFor(() -> order.findViewById(R.id.noQuote_content_sv).getVisibility() == View.VISIBLE);
        assertEquals("成都市-深圳市", text(order.getWindow().getDecorView(), R.id.noQuote_luxian_tv));
        assertEquals(order.getString(R.string.tadedingzhu) + "需要高栏车", text(order.getWindow().getDecorView(), R.id.noQuote_tadedingzhu_tv));
        GridView deposits = order.findViewById(R.id.noQuote_baozhengjin_gv);
        assertEquals(1, deposits.getAdapter().getCount());
        assertEquals("2000", deposits.getAdapter().getItem(0));

        order.findViewById(R.id.noQuote_lianxihuozhu_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:13900000004", shadowOf(order).getNextStartedActivity().getDataString());

        ((EditText) order.findViewById(R.id.noQuote_baojia_et)).setText("3000");
        order.findViewById(R.id.noQuote_baojia_btn).performClick();
        waitFor(order::isFinishing);
        assertEquals(order.getString(R.string.baojia_succeed_tips), ShadowToast.getTextOfLatestToast());

        NoSureNoQuoteActivity other = Robolectric.buildActivity(NoSureNoQuoteActivity.class,
                openRow(orders, rows(orders, R.id.myOrder_noSure_lv), "WL201605120007")).setup().get();
        waitFor(() -> other.findViewById(R.id.noQuote_content_sv).getVisibility() == View.VISIBLE);
        other.findViewById(R.id.common_title_right_tv).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(other::isFinishing);
        assertEquals(other.getString(R.string.quxiaodingdan_succeed_tips), ShadowToast.getTextOfLatestToast());

        ListView after = rows(myOrders(), R.id.myOrder_noSure_lv);
        assertEquals(orders.getString(R.string.baojia) + " 3000", rowText(after, orderNos(after).indexOf("WL201605120009"), R.id.list_item_noSure_tv2));
        assertFalse(orderNos(after).contains("WL201605120007"));
    }

    @Test
    public void quotedOrderShownWithShipperAndCancelled() {
        MyOrderActivity orders = myOrders();
        Intent open = openRow(orders, rows(orders, R.id.myOrder_noSure_lv), "WL201605120006");
        assertEquals(NoSureOkQuoteActivity.class.getName(), open.getComponent().getClassName());
        NoSureOkQuoteActivity order = Robolectric.buildActivity(NoSureOkQuoteActivity.class, open).setup().get();
        waitFor(() -> order.findViewById(R.id.okQuote_content_sv).getVisibility() == View.VISIBLE);
        assertEquals("￥2400", text(order.getWindow().getDecorView(), R.id.okQuote_dingdanbaojia_tv));
        assertEquals("￥300", text(order.getWindow().getDecorView(), R.id.okQuote_baozhegnjin_tv));
        assertEquals(order.getString(R.string.huozhu) + "张先生", text(order.getWindow().getDecorView(), R.id.okQuote_name_tv));
        assertEquals(order.getString(R.string.tadedingzhu) + "无", text(order.getWindow().getDecorView(), R.id.okQuote_tadedingzhu_tv));
        ImageView avatar = order.findViewById(R.id.okQuote_touxiang_civ);
        waitFor(() -> avatar.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        order.findViewById(R.id.okQuote_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:13900000001", shadowOf(order).getNextStartedActivity().getDataString());

        order.findViewById(R.id.common_title_right_tv).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(order::isFinishing);
        assertEquals(order.getString(R.string.quxiaodingdan_succeed_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(orderNos(rows(myOrders(), R.id.myOrder_noSure_lv)).contains("WL201605120006"));
    }

    @Test
    public void confirmedOrderLoadedTrackedAndDelivered() {
        MyOrderActivity orders = myOrders();
        orders.findViewById(R.id.myOrder_weiwancheng_tv).performClick();
        Intent open = openRow(orders, rows(orders, R.id.myOrder_noOK_lv), "WL201605100010");

        NoOkOrientActivity orient = Robolectric.buildActivity(NoOkOrientActivity.class, open).setup().get();
        String page = page(orient);
        assertTrue(page.contains("WL201605100010") && page.contains("待上货"));
        assertEquals(View.VISIBLE, orient.findViewById(R.id.common_title_right_tv).getVisibility());
        tap(orient, page, "联系货主");
        assertEquals("13900000005", alertMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        tap(orient, page, "确认上货");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(orient::isFinishing);
        assertEquals("已确认上货", ShadowToast.getTextOfLatestToast());

        // Rebuilding from the same intent must show the order in transit, with the title's right
        // text now INVISIBLE.
        NoOkOrientActivity loaded = Robolectric.buildActivity(NoOkOrientActivity.class, open).setup().get();
        page = page(loaded);
        assertTrue(page.contains("运输中"));
        assertEquals(View.INVISIBLE, loaded.findViewById(R.id.common_title_right_tv).getVisibility());
        tap(loaded, page, "填写物流信息");
        // The tracking link starts the form for a result; the result is later handed back by hand
        // through receiveResult.
        ShadowActivity.IntentForResult fill = shadowOf(loaded).getNextStartedActivityForResult();
        FillInLogisticsInformationActivity form = fillIn(fill.intent);
        // Choosing a province and then a city must fill the current-city field with both names
        // joined; the title's right text submits the form, which then finishes.
        pickCity(form.getWindow().getDecorView(), R.id.fillInLogisticsInformation_currentCity_tv, "浙江省", "杭州市");
        assertEquals("浙江省杭州市", text(form.getWindow().getDecorView(), R.id.fillInLogisticsInformation_currentCity_tv));
        ((EditText) form.findViewById(R.id.fillInLogisticsInformation_information_et)).setText("途经杭州，一切正常");
        form.findViewById(R.id.common_title_right_tv).performClick();
        waitFor(form::isFinishing);
        WebView web = loaded.findViewById(R.id.noOkOrient_conten_wv);
        String url = shadowOf(web).getLastLoadedUrl();
        // Blanking the WebView first means the equality check after receiveResult can only pass if
        // the screen loads its order URL again in answer to the form's result.
        web.loadUrl("about:blank"); // stands for the stale page until the screen reloads it
        shadowOf(loaded).receiveResult(fill.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The reloaded page must hold the new entry as city, a full-width colon, then the text.
        page = TestServer.get(url);
        assertTrue(page.contains("杭州市：途经杭州，一切正常"));

        tap(loaded, page, "确认送达");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(loaded::isFinishing);
        assertEquals("已确认送达", ShadowToast.getTextOfLatestToast());

        // After delivery the order must appear in the finished tab of a newly built list.
        MyOrderActivity after = myOrders();
        after.findViewById(R.id.myOrder_yiwancheng_tv).performClick();
        assertTrue(orderNos(rows(after, R.id.myOrder_oK_lv)).contains("WL201605100010"));
    }

    @Test
    public void trackingEntryWithoutCityIsRefused() {
        MyOrderActivity orders = myOrders();
        orders.findViewById(R.id.myOrder_weiwancheng_tv).performClick();
        NoOkOrientActivity orient = Robolectric.buildActivity(NoOkOrientActivity.class,
                openRow(orders, rows(orders, R.id.myOrder_noOK_lv), "WL201605080012")).setup().get();
        String page = page(orient);
        tap(orient, page, "填写物流信息");
        FillInLogisticsInformationActivity form = fillIn(shadowOf(orient).getNextStartedActivity());
        ((EditText) form.findViewById(R.id.fillInLogisticsInformation_information_et)).setText("没有城市");
        form.findViewById(R.id.common_title_right_tv).performClick();
        assertEquals(form.getString(R.string.ziliaoweitianxie_tips),
                alertMessage());
        assertFalse(form.isFinishing());
        assertEquals(page, TestServer.get(shadowOf((WebView) orient.findViewById(R.id.noOkOrient_conten_wv)).getLastLoadedUrl()));
    }

    @Test
    public void finishedOrderPage() {
        MyOrderActivity orders = myOrders();
        orders.findViewById(R.id.myOrder_yiwancheng_tv).performClick();
        Intent open = openRow(orders, rows(orders, R.id.myOrder_oK_lv), "WL201605010015");
        assertEquals(OkOrientActivity.class.getName(), open.getComponent().getClassName());
        OkOrientActivity done = Robolectric.buildActivity(OkOrientActivity.class, open).setup().get();
        String page = page(done);
        assertTrue(page.contains("WL201605010015") && page.contains("已送达") && page.contains("北京市：货物已送达"));
        assertFalse(page.contains("192.168.1."));
    }

    // ---- helpers ----

    private static MyOrderActivity myOrders() {
        // Built without an intent, unlike the drawer path, so it reads its state from the login
        // made in logIn.
        return Robolectric.buildActivity(MyOrderActivity.class).setup().get();
    }

    /** The tab's list once its first page arrived. */
    private static ListView rows(Activity a, int id) {
        // The list view may not exist until its tab fragment is attached, so the lookup is
        // repeated inside the wait; a tab with no orders would never satisfy it.
        waitFor(() -> {
            ListView lv = a.findViewById(id);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
        });
        return a.findViewById(id);
    }

    private static List<String> orderNos(ListView lv) {
        List<String> out = new ArrayList<>();
        // Casting each item to OrderModel requires the list's adapter to hold OrderModel items.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((OrderModel) lv.getAdapter().getItem(i)).getOrderNo());
        return out;
    }

    private static String rowText(ListView lv, int position, int id) {
        // Renders a fresh row with no view to reuse and reads one TextView's text from it through
        // TestServer.text.
        return text(lv.getAdapter().getView(position, null, lv), id);
    }

    /** Taps the order's row; answers the screen it starts. */
    private static Intent openRow(Activity a, ListView lv, String orderNo) {
        // The assertion message is the order number, so a failure names the order that was not
        // listed. The click goes to a freshly rendered row for that position, and the intent it
        // starts is read from the activity that owns the list.
        int i = orderNos(lv).indexOf(orderNo);
        assertTrue(orderNo, i >= 0);
        lv.getAdapter().getView(i, null, lv).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void answer(int button) {
        // Acts on the last alert dialog shown, so it must follow the click that opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
    }

    /** The WebView page that the screen loaded, fetched from the stand-in. */
    private static String page(Activity a) {
        // Every screen passed here must have a WebView with this id, which includes
        // OkOrientActivity's layout.
        WebView web = a.findViewById(R.id.noOkOrient_conten_wv);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return TestServer.get(shadowOf(web).getLastLoadedUrl());
    }

    /** Taps the page's link with this label: the WebView hands it to the screen's client. */
    private static void tap(Activity a, String page, String label) {
        // Finds an anchor whose text is exactly the label and captures its href up to the next
        // quote. The client's shouldOverrideUrlLoading must return true, meaning the screen
        // handles the link itself instead of letting the WebView navigate.
        Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + label + "</a>").matcher(page);
        assertTrue(label, m.find());
        WebView web = a.findViewById(R.id.noOkOrient_conten_wv);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
    }

    private static FillInLogisticsInformationActivity fillIn(Intent intent) {
        // Checks that the intent targets the form, builds the form, and returns it only once its
        // content layout is VISIBLE.
        assertEquals(FillInLogisticsInformationActivity.class.getName(), intent.getComponent().getClassName());
        FillInLogisticsInformationActivity form = Robolectric.buildActivity(FillInLogisticsInformationActivity.class, intent).setup().get();
        waitFor(() -> form.findViewById(R.id.fillInLogisticsInformation_content_ll).getVisibility() == View.VISIBLE);
        return form;
    }
}
