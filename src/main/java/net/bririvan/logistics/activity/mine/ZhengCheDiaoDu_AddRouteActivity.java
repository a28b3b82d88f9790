/*
 * Lets the user pick a route start and end from a region list fetched over HTTP, then returns them
 * to the calling activity as a result. onCreate posts the region request and builds a popup that
 * holds a province list and a city list. On a status-1 response the JSON becomes name/child maps,
 * which go to the province adapter; only then is the content shown and are the click listeners
 * attached. Both route text views open the same popup, and selectArea records which one opened it.
 * The add button returns the chosen start city and end province under "start" and "end".
 */
package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bririvan.logistics.R;
import net.bririvan.logistics.adapter.ConditionAdapter;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.custom.wheelview.WheelView;
import net.bririvan.logistics.model.ProvinceModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback.Cancelable;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_addroute)
public class ZhengCheDiaoDu_AddRouteActivity extends BaseFragmentActivity {
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_tv;

    @ViewInject(R.id.addRoute_content_ll)
    private LinearLayout content_ll;

    @ViewInject(R.id.merchant_list_screening_area_ll)
    private LinearLayout areaLl;

    @ViewInject(R.id.addRoute_qidian_tv)
    private TextView from_tv;
    @ViewInject(R.id.addRoute_zhongdian_tv)
    private TextView to_tv;

    @ViewInject(R.id.addRoute_time_et)
    private EditText time_et;
    @ViewInject(R.id.addRoute_money_et)
    private EditText money_et;

    @ViewInject(R.id.addRoute_btn)
    private Button add_btn;

    private View darkView;

    private Intent intent;
    private LayoutInflater inflater = null;
    private DbUtils db = null;

    private int requestCode;
    private int resultCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText(R.string.tianjialuxian);

        // The request is posted before initAreaWindow runs, but the listeners attached later in
        // init() need areaWindow, areaLv and cityLv, which initAreaWindow creates here in
        // onCreate.
        getProvinceAndCity();

        initAreaWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the region request if it is still pending when the activity is destroyed.
        if (null != cancelable)
            cancelable.cancel();
    }

    private Cancelable cancelable = null;
    private Dialog loadDialog = null;

    private void getProvinceAndCity() {
        loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaijiazai_tips));
        // Dismissing the loading dialog, whether onFinished does it or the user does, cancels a
        // pending request and clears cancelable, so onDestroy does not cancel it again.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != cancelable) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Else/region");

        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jo = JSONObject.parseObject(result);
                // Only status 1 fills the lists and calls init(), so on any other status, or on a
                // network error, the content layout is not made visible and no listeners are
                // attached.
                if (1 == jo.getIntValue("status")) {
                    // 1.保存地区数据
                    JSONArray dja = jo.getJSONArray("data");

                    if (null != dja && 0 < dja.size()) {
                        for (int i = 0; i < dja.size(); i++) {
                            JSONObject djo = dja.getJSONObject(i);
                            Map<String, Object> temp = new HashMap<>();
                            // Each top-level region becomes a map with "name" and "child", where
                            // "child" lists maps holding only "name". For example, data
                            // [{region_name:"A", data:[{region_name:"B"}]}] yields [{name:A,
                            // child:[{name:B}]}].
                            temp.put("name", djo.getString("region_name"));

                            //填充child
                            List<Map<String, Object>> children = new ArrayList<>();
                            Map<String, Object> childMap = new HashMap<>();
                            JSONArray cja = djo.getJSONArray("data");
                            List<Map<String, Object>> child = new ArrayList<>();
                            if (null != cja && 0 < cja.size()) {
                                for (int j = 0; j < cja.size(); j++) {
                                    JSONObject cjo = cja.getJSONObject(j);
                                    Map<String, Object> chilid = new HashMap<>();
                                    chilid.put("name", cjo.getString("region_name"));

                                    children.add(chilid);
                                }
                            }
                            // A region with no nested data array still gets an empty "child" list,
                            // so tapping it loads an empty city list rather than null.
                            temp.put("child", children);
                            areaList.add(temp);
                        }
                        // The first province is marked as current. If data is empty or missing,
                        // the adapter is not loaded, but init() still runs and the popup opens
                        // with no entries.
                        areaAdatper.loadData(areaList);
                        areaAdatper.setCurrentPosition(0);
                    }
                    // 3.载入界面
                    init();
                } else {
                    CommonUtil.showAlert(ZhengCheDiaoDu_AddRouteActivity.this, jo.getString("message"));
                }
            }

            @Override
            public void onStarted() {
                loadDialog.show();
            }

            @Override
            public void onFinished() {
                loadDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                // Only a toast is shown here. init() is not called, so the screen stays without
                // listeners.
                CommonUtil.showToast(ZhengCheDiaoDu_AddRouteActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }

    /**
     * Must run after initAreaWindow, because initListener dereferences the popup and both list
     * views.
     */
    private void init() {
        initView();

        initListener();
    }

    private void initView() {
        // The inflater is fetched here, after a successful load.
        content_ll.setVisibility(View.VISIBLE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void initListener() {
        from_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of 1 marks the start field as the one being edited. The province and
                // city click handlers branch on this value.
                selectArea = 1;
                hideInputMethod();
                // The popup is anchored to the bottom of the window, and the rest of the screen is
                // dimmed to half alpha until it closes.
                areaWindow.showAtLocation(from_tv, Gravity.BOTTOM, 0, 0);
                backgroundAlpha(0.5f);
            }
        });

        // Restoring full alpha here covers every way the popup closes, including item taps that
        // call dismiss.
        areaWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        to_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectArea = 2;
                hideInputMethod();
                areaWindow.showAtLocation(from_tv, Gravity.BOTTOM, 0, 0);
                // For the end field only a province is chosen, so the city list is hidden. The
                // start field's click does not change cityLv visibility, so it stays as last left
                // until a province is tapped.
                cityLv.setVisibility(View.GONE);
                backgroundAlpha(0.5f);
            }
        });

        areaLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped province stays highlighted across both modes, because both write to
                // the same adapter position.
                currentArea = position;
                areaAdatper.setCurrentPosition(currentArea);
                if (1 == selectArea) {
                    from_tv.setText(areaAdatper.getItem(position).get("name").toString());
                    fahuodi_ProviceName = areaAdatper.getItem(position).get("name").toString();
                    fahuodi_CityName = ""; // 换了省份，之前选的城市作废
                    // The "child" value is the List of maps built in the success handler, so this
                    // unchecked cast matches what was stored.
                    cityAdatper.loadData((List<Map<String, Object>>) areaAdatper.getItem(position).get("child"));
                    cityLv.setVisibility(View.VISIBLE);
                } else if (2 == selectArea) {
                    to_tv.setText(areaAdatper.getItem(position).get("name").toString());
                    mudidi_ProviceName = areaAdatper.getItem(position).get("name").toString();
                    // In end mode a province tap finishes the choice. In start mode the popup
                    // stays open so that a city can be picked.
                    areaWindow.dismiss();
                }
            }
        });

        cityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentCity = position;
                // Only in start mode does a city tap overwrite from_tv and the start city name. A
                // start route therefore needs a city and not just a province.
                if (1 == selectArea) {
                    from_tv.setText(cityAdatper.getItem(position).get("name").toString());
                    fahuodi_CityName = cityAdatper.getItem(position).get("name").toString();
                }
                if (2 == selectArea) {
                    cityLv.setVisibility(View.GONE);
                }
                // The province index in use when a city was confirmed is kept in lastArea, and the
                // tapped city is highlighted.
                lastArea = currentArea;
                cityAdatper.setCurrentPosition(currentCity);
                areaWindow.dismiss();
            }
        });

        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both a start city and an end province must be non-empty. Choosing a new start
                // province clears the city, so the user must pick a city again before adding.
                if (!TextUtils.isEmpty(fahuodi_CityName) && !TextUtils.isEmpty(mudidi_ProviceName)) {
                    Intent intent = new Intent();
                    intent.setClass(ZhengCheDiaoDu_AddRouteActivity.this, ZhengCheDiaoDuActivity.class);
                    Bundle bundle = new Bundle();
                    // "start" carries a city name while "end" carries a province name. The
                    // receiving activity reads these keys.
                    bundle.putSerializable("start", fahuodi_CityName);
                    bundle.putSerializable("end", mudidi_ProviceName);
                    intent.putExtras(bundle);

                    // The result is set before finish() so the caller receives RESULT_OK with the
                    // extras.
                    setResult(RESULT_OK, intent);
                    //结束界面
                    finish();
                } else {
                    CommonUtil.showAlert(ZhengCheDiaoDu_AddRouteActivity.this, getString(R.string.luxianweixuanze_tips));
                }
            }
        });


    }

    private void initAreaWindow() {
        // The popup layout holds two lists side by side: the first for provinces and the second
        // for cities.
        View areaView = LayoutInflater.from(this).inflate(R.layout.popup_screening_condition, null);
        areaLv = (ListView) areaView.findViewById(R.id.screening_condition_first_lv);
        cityLv = (ListView) areaView.findViewById(R.id.screening_condition_second_lv);
        // The province adapter is built around areaList, which is still empty here and is filled
        // by the success handler.
        areaAdatper = new ConditionAdapter(this, areaList);
        areaLv.setAdapter(areaAdatper);

        cityAdatper = new ConditionAdapter(this, null);
        cityLv.setAdapter(cityAdatper);

        // The existing areaWindow, which is null on this first call, is passed to CommonUtil
        // together with the content view.
        areaWindow = CommonUtil.createPopupWindow(areaWindow, areaView, true);
        WindowManager wm = this.getWindowManager();
        // The height is 80% of the display width. For example, a 1080-pixel-wide display gives a
        // popup 864 pixels tall.
        areaWindow.setHeight((int) (wm.getDefaultDisplay().getWidth() * 0.8));
    }

    private View cityView = null;
    private PopupWindow areaWindow = null;
    private ListView areaLv = null, cityLv = null;
    private ConditionAdapter areaAdatper = null, cityAdatper = null;
    private List<Map<String, Object>> areaList = new ArrayList<Map<String, Object>>();
    /**
     * Indexes into the current province and city lists. currentCity starts at -1 because no city
     * is chosen until a city row is tapped.
     */
    private int currentArea = 0;
    private int currentCity = -1;
    private int lastArea = 0;

    /**
     * 所有省
     */
    protected String[] mProvinceDatas;

    protected String mCurrentProviceName;
    protected String mCurrentCityName;

    private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();

    /**
     * key - 省 value - 市
     */
    protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();

    private WheelView mViewProvince;
    private WheelView mViewCity;

    /**背景由亮变暗
     * @param bgAlpha 窗口透明度
     */
    public void backgroundAlpha(float bgAlpha){
        // Alpha ranges from 0.0 to 1.0 on the whole activity window. Callers pass 0.5 while the
        // popup is open and 1 when it closes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 0 before any field is tapped, 1 for the start field and 2 for the end field.
     */
    private int selectArea = 0;
    private String fahuodi_ProviceName = "";
    private String fahuodi_CityName = "";
    private String mudidi_ProviceName = "";
    private String mudidi_CityName = "";
    private String area;

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // from_tv's window token is used for the whole activity window, so any soft keyboard open
        // for the time or money fields is hidden before the popup appears.
        imm.hideSoftInputFromWindow(from_tv.getWindowToken(), 0);
    }

}
