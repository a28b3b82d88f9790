/*
 * Drives the message centre screens under Robolectric against TestServer. Each test logs in as a
 * company, opens the centre with the intent its home drawer entry produces, and checks the listed
 * rows, the details page, deletion and clearing. The results are compared with what the
 * messageCentre endpoint reports afterwards. The helpers build the centre, reach its adapter and
 * row views, press OK on the latest alert dialog, and page through the server's list to find one
 * message by id. COMPANY_1's messages are read and deleted while COMPANY_2's are cleared, so the
 * clearing cannot remove rows the other checks depend on.
 */
package net.bririvan.logistics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import net.bririvan.logistics.activity.mine.MessageCenterActivity;
import net.bririvan.logistics.activity.mine.MessageDetailsActivity;
import net.bririvan.logistics.adapter.MessageCenterListViewAdapter;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.DbUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message centre, a message's page, deleting and clearing (COMPANY_1's messages; COMPANY_2's are cleared). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * Runs after every test, pass or fail, so TestServer.settle always happens before the next
     * test starts.
     */
    @After
    public void settle() {
        TestServer.settle();
    }

    /**
     * Logs in first, so the intent the drawer entry builds belongs to a signed-in company; whether
     * the login succeeded is not checked here.
     */
    private static Intent fromDrawer(String phone) {
        TestServer.login(phone, TestServer.PASSWORD);
        return TestServer.fromDrawer(R.id.homepage_drawer_xiaoxizhongxin_rl, MessageCenterActivity.class);
    }

    /**
     * setup takes the activity through create, start and resume, and the wait requires at least
     * one row before returning, so callers may read row 0 at once; a company with no messages
     * would never satisfy it.
     */
    private static MessageCenterActivity centre(String phone) {
        MessageCenterActivity centre = Robolectric.buildActivity(MessageCenterActivity.class, fromDrawer(phone)).setup().get();
        TestServer.waitFor(() -> rows(centre).getCount() > 0);
        return centre;
    }

    private static MessageCenterListViewAdapter rows(Activity centre) {
        return (MessageCenterListViewAdapter) centre.<ListView>findViewById(R.id.messageCenter_lv).getAdapter();
    }

    /**
     * Asks the adapter for a row with no view to reuse, so the view reflects the item's state at
     * the moment of the call; that is why the read-marker check fetches row 0 again inside its
     * wait.
     */
    private static View row(Activity centre, int position) {
        ListView list = centre.findViewById(R.id.messageCenter_lv);
        return rows(centre).getView(position, null, list);
    }

    /**
     * Acts on whichever alert dialog was shown last, so it must directly follow the click that
     * opened the confirmation.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The token comes from the first CompanyInfoModel stored locally by the login and is posted
     * with a page number that starts at 1; if no such row exists, getToken fails here.
     */
    private static JSONObject serverPage(Activity activity, int page) {
        String token = new DbUtils(activity).findFirst(CompanyInfoModel.class).getToken();
        return JSONObject.parseObject(TestServer.post("Adminlogistics/messageCentre", "token", token, "p", String.valueOf(page)));
    }

    /** The company's message as the server lists it, or null when it is gone. */
    private static JSONObject serverMessage(Activity activity, int id) {
        // Walks pages upward from 1 and returns the first entry whose message_id matches; it
        // returns null only after a page whose "also" value is 0. For an id on page 3 it fetches
        // pages 1, 2 and 3, and for a deleted id it reads up to the last page.
        for (int p = 1; ; p++) {
            JSONObject page = serverPage(activity, p);
            for (Object message : page.getJSONArray("data")) {
                if (((JSONObject) message).getIntValue("message_id") == id) return (JSONObject) message;
            }
            if (page.getIntValue("also") == 0) return null;
        }
    }

    /**
     * Opens the centre while the server is down, then requires the error view's refresh button to
     * load the first page: five rows, the error layout gone, and the newest title and its time on
     * row 0. Pulling with true must add rows after those five while keeping the newest first and
     * the welcome message last; pulling with false must bring the list back to exactly five.
     */
    @Test
    public void messageCentreRetriesPagesAndRefreshes() throws Exception {
        Intent intent = fromDrawer(TestServer.COMPANY_1);
        MessageCenterActivity centre = TestServer.openWhileServerDown(MessageCenterActivity.class, intent);
        centre.findViewById(R.id.netError_refresh_btn).performClick();
        TestServer.waitFor(() -> rows(centre).getCount() == 5);
        assertEquals(View.GONE, centre.findViewById(R.id.netError_ll).getVisibility());
        assertEquals("您的报价已被货主查看", row(centre, 0).<TextView>findViewById(R.id.message_center_item_title_tv).getText().toString());
        assertEquals("2016-05-12 08:00", row(centre, 0).<TextView>findViewById(R.id.message_center_item_time_tv).getText().toString());

        TestServer.pull(centre.findViewById(R.id.refresh_view), true);
        TestServer.waitFor(() -> rows(centre).getCount() > 5);
        assertEquals("您的报价已被货主查看", rows(centre).getItem(0).getTitle());
        assertEquals("欢迎入驻", rows(centre).getItem(rows(centre).getCount() - 1).getTitle());

        TestServer.pull(centre.findViewById(R.id.refresh_view), false);
        TestServer.waitFor(() -> rows(centre).getCount() == 5);
    }

    /**
     * Row 0 starts with its unread marker visible, and tapping it must start
     * MessageDetailsActivity with that row's id in the messageId extra. Once the details WebView
     * has a URL, its HTML is fetched to check the title and body. Opening the details must then
     * make the centre's marker INVISIBLE and make the server report read as 1, so the message is
     * marked locally and remotely.
     */
    @Test
    public void messagePageOpensAndMarksItsRowRead() {
        MessageCenterActivity centre = centre(TestServer.COMPANY_1);
        int id = rows(centre).getItem(0).getMessageId();
        assertEquals(View.VISIBLE, row(centre, 0).findViewById(R.id.message_center_item_unread_v).getVisibility());
        row(centre, 0).performClick();
        Intent intent = shadowOf(centre).getNextStartedActivity();
        assertEquals(MessageDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("messageId", 0));

        MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class, intent).setup().get();
        WebView web = details.findViewById(R.id.messageDetails_content_wv);
        TestServer.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = TestServer.get(shadowOf(web).getLastLoadedUrl());
        assertTrue(page.contains("您的报价已被货主查看") && page.contains("货主张先生查看了您对订单WL201605120004的报价"));
        TestServer.waitFor(() -> row(centre, 0).findViewById(R.id.message_center_item_unread_v).getVisibility() == View.INVISIBLE);
        assertEquals(1, serverMessage(centre, id).getIntValue("read"));
    }

    @Test
    public void messageIsDeletedAndAllAreCleared() {
        MessageCenterActivity centre = centre(TestServer.COMPANY_1);
        // count and last are captured before deleting so the wait can compare against count - 1
        // and the id of the removed row can be looked up on the server afterwards.
        int count = rows(centre).getCount(), last = count - 1;
        int id = rows(centre).getItem(last).getMessageId();
        // performLongClick must report that the long press was handled; that handler opens the
        // delete confirmation that confirm then accepts.
        assertTrue(row(centre, last).performLongClick());
        confirm();
        TestServer.waitFor(() -> rows(centre).getCount() == count - 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(serverMessage(centre, id));

        // Clearing uses COMPANY_2, whose centre must first have rows; after the confirmed clear
        // both the local list and server page 1 must be empty.
        MessageCenterActivity other = centre(TestServer.COMPANY_2);
        TextView clear = other.findViewById(R.id.common_title_right_tv);
        clear.performClick();
        confirm();
        TestServer.waitFor(() -> rows(other).getCount() == 0);
        assertEquals("已清空全部消息", ShadowToast.getTextOfLatestToast());
        assertTrue(serverPage(other, 1).getJSONArray("data").isEmpty());
        // Pressing clear again on the empty list must only show the msg_clear_tips toast.
        clear.performClick();
        assertEquals(other.getString(R.string.msg_clear_tips), ShadowToast.getTextOfLatestToast());
    }
}
