/*
 * Robolectric tests that drive the car screens as a company logged in through TestServer, checking
 * both what the screens show and what the server then holds. Every test starts logged in as
 * COMPANY_1 and ends with TestServer.settle. openCarList builds CarManageActivity from the
 * drawer's intent, and rows, plates and rowOf read cars through its ListView adapter. serverCar
 * pages through Adminlogistics/vehicleList with the stored token to confirm a car is there or
 * gone. For adding, fillAddForm fills the form through the picker wheels, a dialog and ten text
 * fields, then takeFourPhotos answers camera and crop for each document slot before the result is
 * handed back to AddCarActivity.
 */
package net.bririvan.logistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import net.bririvan.logistics.activity.mine.AddCarActivity;
import net.bririvan.logistics.activity.mine.AddCarRelevantDocumentsActivity;
import net.bririvan.logistics.activity.mine.CarDetailsActivity;
import net.bririvan.logistics.activity.mine.CarManageActivity;
import net.bririvan.logistics.custom.wheelview.WheelView;
import net.bririvan.logistics.model.CarModel;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.DbUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** COMPANY_1's cars: list, details page, add with the wheel and four photos, delete. */
@RunWith(RobolectricTestRunner.class)
public class CarTest {

    @After
    public void settle() {
        // Runs after every test, failed ones included, so TestServer.settle follows each test's
        // last step.
        TestServer.settle();
    }

    @Before
    public void setUp() {
        // Every test starts from this login; serverCar later takes the token from the
        // CompanyInfoModel stored locally.
        TestServer.login(TestServer.COMPANY_1, TestServer.PASSWORD);
    }

    /** The drawer's car entry, as the logged-in company taps it; waits for the first page. */
    private CarManageActivity openCarList() {
        // TestServer.fromDrawer gets the drawer row id and the expected target class, and its
        // intent is what the activity is built from; setup then drives it through create, start
        // and resume.
        Intent started = TestServer.fromDrawer(R.id.homepage_drawer_cheliangguanli_rl, CarManageActivity.class);
        CarManageActivity list = Robolectric.buildActivity(CarManageActivity.class, started).setup().get();
        // Callers only get the activity once the adapter has at least one row, so a company with
        // no cars would keep this wait from ending.
        TestServer.waitFor(() -> rows(list).size() > 0);
        return list;
    }

    private static List<CarModel> rows(CarManageActivity list) {
        ListView lv = list.findViewById(R.id.car_manage_lv);
        List<CarModel> out = new ArrayList<CarModel>();
        // Reads items through the adapter rather than child views, so rows scrolled off screen are
        // included; the cast expects every item to be a CarModel.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add((CarModel) lv.getAdapter().getItem(i));
        return out;
    }

    private static List<String> plates(CarManageActivity list) {
        List<String> out = new ArrayList<String>();
        // Plates come out in adapter order, so indexOf on this list gives the adapter position
        // that rowOf scrolls to.
        for (CarModel car : rows(list)) out.add(car.getLicence());
        return out;
    }

    /** The row view of the car with this plate (scrolled into view). */
    private static View rowOf(CarManageActivity list, String plate) {
        ListView lv = list.findViewById(R.id.car_manage_lv);
        int position = plates(list).indexOf(plate);
        // Fails with the plate as the message when the car is not listed, instead of passing
        // indexOf's -1 on to setSelection.
        assertTrue(plate, position >= 0);
        // ListView only has child views for visible positions, so the list is scrolled to the row
        // and laid out before the child index is taken as position minus first visible position;
        // e.g. position 7 with first visible 5 gives child 2.
        lv.setSelection(position);
        layout();
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static void layout() {
        // Advances the main looper's clock by 100 ms and runs whatever became due, so pending
        // layout passes and posted runnables happen before the caller looks at views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The company's car on the server with this plate, or null. */
    private static JSONObject serverCar(String plate) {
        // The token of the first stored CompanyInfoModel is the one sent with every page request
        // below.
        String token = new DbUtils(RuntimeEnvironment.getApplication()).findFirst(CompanyInfoModel.class).getToken();
        // Pages are asked for from p=1 upward with no upper bound; the loop ends only when a page
        // holds the plate or reports also as 0.
        for (int p = 1; ; p++) {
            JSONObject page = JSONObject.parseObject(TestServer.post("Adminlogistics/vehicleList", "token", token, "p", "" + p));
            for (Object car : page.getJSONArray("data")) {
                if (plate.equals(((JSONObject) car).getString("vehicle_licence"))) return (JSONObject) car;
            }
            // fastjson's getIntValue yields 0 for a missing key too, so a response without also
            // ends the search with null, as does the last page.
            if (page.getIntValue("also") == 0) return null;
        }
    }

    @Test
    public void carListPagesFiveAtATimeAndRefreshes() {
        CarManageActivity list = openCarList();
        // The first page holds exactly five cars; 粤A77889 must be among them, with brand and
        // series in tv1 and the plate in parentheses in tv2.
        assertEquals(5, rows(list).size());
        assertEquals("福田 欧曼", ((TextView) rowOf(list, "粤A77889").findViewById(R.id.car_manage_item_tv1)).getText().toString());
        assertEquals("(粤A77889)", ((TextView) rowOf(list, "粤A77889").findViewById(R.id.car_manage_item_tv2)).getText().toString());
        View ptrl = list.findViewById(R.id.car_manage_refresh_layout);
        ListView lv = list.findViewById(R.id.car_manage_lv);
        // The list is scrolled to its last row before the pull with true, the load-more direction,
        // after which more than five rows and the three extra plates must be present.
        lv.setSelection(lv.getCount() - 1);
        layout();
        TestServer.pull(ptrl, true);
        TestServer.waitFor(() -> rows(list).size() > 5);
        assertTrue(plates(list).containsAll(Arrays.asList("粤A12345", "粤A67890", "粤A24680")));
        // Back at the top, the pull with false refreshes, and the list must fall back to exactly
        // one page of five rows.
        lv.setSelection(0);
        layout();
        TestServer.pull(ptrl, false);
        TestServer.waitFor(() -> rows(list).size() == 5);
    }

    @Test
    public void carRowOpensItsPage() {
        CarManageActivity list = openCarList();
        rowOf(list, "粤A77889").performClick();
        // The row's click records the started intent on the shadow; building CarDetailsActivity
        // from that same intent gives it the extras the list sent.
        Intent started = shadowOf(list).getNextStartedActivity();
        CarDetailsActivity details = Robolectric.buildActivity(CarDetailsActivity.class, started).setup().get();
        assertEquals("福田", ((TextView) details.findViewById(R.id.common_title_name_tv)).getText().toString());
        WebView web = details.findViewById(R.id.carDetails_content_wv);
        // The WebView is filled asynchronously; once a URL has been loaded, the test fetches that
        // URL itself with TestServer.get and checks the page's text for plate, series and a
        // further detail.
        TestServer.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = TestServer.get(shadowOf(web).getLastLoadedUrl());
        assertTrue(page, page.contains("粤A77889") && page.contains("欧曼") && page.contains("大件运输"));
    }

    /** A tap on the wheel's row just below the current one turns the wheel by one. */
    private static void tapRowBelowCentre(WheelView wheel) {
        long t = SystemClock.uptimeMillis();
        // The wheel's height is split evenly among its child rows; with 5 children, integer
        // division gives 2, so y = height × 3.5 / 5 = 0.7 × height, the middle of the row right
        // below the centre row.
        float y = wheel.getHeight() * (wheel.getChildCount() / 2 + 1.5f) / wheel.getChildCount();
        // A down and an up at the same point 50 ms apart form a tap rather than a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // The looper runs for 100 ms afterwards so the wheel's change is applied before the caller
        // reads the text fields.
        layout();
    }

    /** Opens the add form from the car list's title and fills it: the wheel picks 解放 / J6L, the box 平板. */
    private AddCarActivity fillAddForm(String plate) {
        CarManageActivity list = openCarList();
        // The title's right-hand text starts AddCarActivity, recorded on the list's shadow.
        list.findViewById(R.id.common_title_right_tv).performClick();
        AddCarActivity add = Robolectric.buildActivity(AddCarActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Nothing is filled until the form's scroll view is VISIBLE.
        TestServer.waitFor(() -> add.findViewById(R.id.add_car_content_sv).getVisibility() == View.VISIBLE);
        TextView brand = add.findViewById(R.id.add_car_brand_tv), series = add.findViewById(R.id.add_car_type_tv);
        // The first click opens the picker and already shows 东风 / 天龙; pinning this start is what
        // lets one tap below centre stand for the next entry.
        brand.performClick();
        assertEquals("东风", brand.getText().toString());
        assertEquals("天龙", series.getText().toString());
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        layout();
        // Turning the first wheel by one row sets the brand to 解放 and resets the series to J6P;
        // the second wheel then moves the series one row to J6L.
        tapRowBelowCentre(picker.getContentView().findViewById(R.id.id_province));
        assertEquals("解放", brand.getText().toString());
        assertEquals("J6P", series.getText().toString());
        tapRowBelowCentre(picker.getContentView().findViewById(R.id.id_city));
        assertEquals("J6L", series.getText().toString());
        picker.dismiss();
        add.findViewById(R.id.add_car_box_type_tv).performClick();
        // The box-type dialog's item at index 1 is the box type the added-car test later expects
        // as 平板 on the details page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // ids and values are paired by index, so both arrays must keep the same length and order.
        int[] ids = {R.id.add_car_licence_edt, R.id.add_car_weight_edt, R.id.add_car_load_edt, R.id.add_car_length_edt,
                R.id.add_car_height_edt, R.id.add_car_carAge_edt, R.id.add_car_box_length_edt, R.id.add_car_box_width_edt,
                R.id.add_car_box_height_edt, R.id.add_car_description_edt};
        String[] values = {plate, "7", "15", "9.6", "3.9", "2", "9.5", "2.35", "2.5", "测试车辆"};
        for (int i = 0; i < ids.length; i++) ((EditText) add.findViewById(ids[i])).setText(values[i]);
        return add;
    }

    /**
     * Each slot of the documents screen: take a photo with the camera app, then crop it (the
     * screen is recreated while the crop app has the first); answers the screen then shown.
     */
    private static AddCarRelevantDocumentsActivity takeFourPhotos(ActivityController<AddCarRelevantDocumentsActivity> screen) {
        // docs is replaced inside the loop because the first crop answer returns a recreated
        // activity; the later slots must use that new instance.
        AddCarRelevantDocumentsActivity docs = screen.get();
        TestServer.installCameraApp(docs);
        int[] slots = {R.id.add_car_relevantDocuments_carImg_iv, R.id.add_car_relevantDocuments_carLicence_iv,
                R.id.add_car_relevantDocuments_carExamined_iv, R.id.add_car_relevantDocuments_movePermit_iv};
        for (int slot : slots) {
            docs.findViewById(slot).performClick();
            Dialog choose = ShadowDialog.getLatestDialog();
            // Each slot opens a chooser dialog, and photograph_ll takes the camera path.
            choose.getWindow().findViewById(R.id.photograph_ll).performClick();
            // The camera and crop answers use different colours, so the stored picture shows which
            // answer it came from; only the first slot's crop goes through
            // answerImageAppAfterRecreate on the controller.
            TestServer.answerImageApp(docs, 0x3366cc); // the camera
            if (slot == slots[0]) docs = TestServer.answerImageAppAfterRecreate(screen, 0xcc3333);
            else TestServer.answerImageApp(docs, 0xcc3333); // the crop
        }
        return docs;
    }

    @Test
    public void addCarWithWheelAndFourPhotos() {
        // A new plate per run keeps serverCar from matching a car left by an earlier run.
        String plate = "粤B" + (System.nanoTime() % 100000);
        AddCarActivity add = fillAddForm(plate);
        add.findViewById(R.id.add_car_xiangguanzhegnjian_rl).performClick();
        // The documents screen is started for a result with request code 1006; the same intent is
        // later passed to receiveResult so the result is matched to it.
        ShadowActivity.IntentForResult forDocs = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(1006, forDocs.requestCode);
        ActivityController<AddCarRelevantDocumentsActivity> screen = Robolectric.buildActivity(AddCarRelevantDocumentsActivity.class, forDocs.intent).setup();
        // Before any photo, an album answer with an unknown picture must raise the alert with
        // R.string.tupianhuoqushibai, and the screen stays usable for the camera path.
        screen.get().findViewById(R.id.add_car_relevantDocuments_carImg_iv).performClick();
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.from_album_ll).performClick();
        TestServer.answerGalleryWithUnknownPicture(screen.get());
        assertEquals(add.getString(R.string.tupianhuoqushibai), TestServer.alertMessage());
        AddCarRelevantDocumentsActivity docs = takeFourPhotos(screen);
        // The title's right text finishes the documents screen; its result intent is then
        // delivered to AddCarActivity by hand with RESULT_OK.
        docs.findViewById(R.id.common_title_right_tv).performClick();
        assertTrue(docs.isFinishing());
        shadowOf(add).receiveResult(forDocs.intent, Activity.RESULT_OK, shadowOf(docs).getResultIntent());

        add.findViewById(R.id.add_car_add_btn).performClick();
        // The add request is asynchronous; the form finishing marks its end, after which the toast
        // and the server record are checked.
        TestServer.waitFor(add::isFinishing);
        assertEquals("车辆添加成功", ShadowToast.getTextOfLatestToast());
        JSONObject car = serverCar(plate);
        assertEquals("解放", car.getString("vehicle_series"));
        assertTrue(car.getString("vehicle_car_img").contains("car_img"));
        // Webclient/carDetails answers a data.url; the page behind it must show series J6L, box
        // type 平板, box width 2.35 and the description typed in fillAddForm.
        String page = TestServer.get(JSONObject.parseObject(TestServer.post("Webclient/carDetails", "id", car.getString("vehicle_id")))
                .getJSONObject("data").getString("url"));
        assertTrue(page, page.contains("J6L") && page.contains("平板") && page.contains("2.35") && page.contains("测试车辆"));
    }

    @Test
    public void addCarWithoutPhotosIsRefused() {
        String plate = "粤C" + (System.nanoTime() % 100000);
        AddCarActivity add = fillAddForm(plate);
        // Without the documents step, the add button shows zhengjianzhaopianweishangchuan_tips,
        // the form stays open and the server has no car with this plate.
        add.findViewById(R.id.add_car_add_btn).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.zhengjianzhaopianweishangchuan_tips), shadowOf(alert).getMessage().toString());
        assertFalse(add.isFinishing());
        assertEquals(null, serverCar(plate));
    }

    @Test
    public void longPressDeletesCarAfterConfirm() {
        CarManageActivity list = openCarList();
        String plate = "粤A44556";
        // performLongClick returns true only when a long-click listener consumed it, so this also
        // checks that rows have one.
        assertTrue(rowOf(list, plate).performLongClick());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.shanchu_tips), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row leaves the list only after the delete completes; the toast and a server lookup
        // returning null then confirm it.
        TestServer.waitFor(() -> !plates(list).contains(plate));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(null, serverCar(plate));
    }
}
