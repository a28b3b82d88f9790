/*
 * Lets a logged-in company add a shipping route between two cities. On creation it posts to a
 * region endpoint and turns the returned provinces and their nested cities into name maps for a
 * two-column popup. Only after a successful status does it show the content layout and attach
 * click handlers. The start and end fields open the same popup, and selectArea decides which field
 * and which city name a tapped city fills. The add button checks the form, then addRoute posts it
 * with the stored company token, saves the returned route locally, broadcasts changeCompanyInfo
 * and finishes, while a shared cancelable lets a dismissed dialog or onDestroy stop the request in
 * flight.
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
import net.bririvan.logistics.custom.wheelview.adapter.ArrayWheelAdapter;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.PathModel;
import net.bririvan.logistics.model.ProvinceModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 功能描述:公司添加路线
 *
 */
@ContentView(R.layout.activity_companyaddroute)
public class CompanyAddRouteActivity extends BaseFragmentActivity {

    @ViewInject(R.id.common_title_name_tv)
    private TextView title_tv = null;
    @ViewInject(R.id.addRoute_content_ll)
    private LinearLayout content_ll = null;
    @ViewInject(R.id.addRoute_qidian_tv)
    private TextView from_tv = null;
    @ViewInject(R.id.addRoute_zhongdian_tv)
    private TextView to_tv = null;
    @ViewInject(R.id.addRoute_time_et)
    private EditText time_et = null;
    @ViewInject(R.id.addRoute_money_et)
    private EditText money_et = null;
    @ViewInject(R.id.addRoute_weighty_et)
    private EditText weighty_et = null;
    @ViewInject(R.id.addRoute_btn)
    private Button add_btn = null;

    private LayoutInflater inflater = null;
    private DbUtils db = null;

    private Intent intent;
    private int resultCode = 0;
    private int requestCode;

    private View cityView = null;
    private PopupWindow areaWindow = null;
    private ConditionAdapter areaAdatper = null;
    private ConditionAdapter cityAdatper = null;
    /**
     * Province rows as maps holding a name and a child list of city maps; the same list instance
     * is given to areaAdatper in initAreaWindow and filled when the region response arrives.
     */
    private List<Map<String, Object>> areaList = new ArrayList<>();
    /**
     * Index of the province tapped most recently in the popup; it becomes lastArea only once a
     * city under it is picked.
     */
    private int currentArea = 0;
    /**
     * Index of the last city picked, starting at -1 so no city row is highlighted before any pick;
     * the start and end selections share it.
     */
    private int currentCity = -1;
    /**
     * Province index under which currentCity was picked, used to decide whether tapping a province
     * again restores the city highlight.
     */
    private int lastArea = 0;

    /**
     * 所有省
     */
    protected String[] mProvinceDatas;
    /**
     * key - 省 value - 市
     */
    protected Map<String, String[]> mCitisDatasMap = new HashMap<>();
    /**
     * 当前省的名称
     */
    protected String mCurrentProviceName;
    /**
     * 当前市的名称
     */
    protected String mCurrentCityName;
    /**
     * 标记当前选择的是始发地(1)还是目的地(2)
     */
    private int selectArea = 0;
    /**
     * 始发地的省份名称
     */
    private String fahuodi_ProviceName = "";
    /**
     * 始发地的城市名称
     */
    private String fahuodi_CityName = "";
    /**
     * 目的地一级省份名称
     */
    private String mudidi_ProviceName = "";
    /**
     * 目的地城市名称
     */
    private String mudidi_CityName = "";

    /**
     * cancelable 用于取消http请求
     *
     * @see #onDestroy()
     */
    private Callback.Cancelable cancelable = null;
    /**
     * 自定义的加载对话框
     */
    private Dialog loadDialog = null;

    /**
     * 省份容器
     */
    private List<ProvinceModel> provinceList = new ArrayList<>();

    private WheelView mViewProvince;
    private WheelView mViewCity;
    /**
     * Left (province) and right (city) columns of the popup, found in initAreaWindow; a province
     * tap decides what the city column shows.
     */
    private ListView areaLv;
    private ListView cityLv;
    private View darkView;

    /**
     * 方法作用:创建时调用
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText(R.string.tianjialuxian);
        // initAreaWindow must have run before the response is handled, because the success path
        // fills areaAdatper and init attaches listeners to areaWindow, areaLv and cityLv.
        getProvinceAndCity();
        // 初始化城市选择对话框
        initAreaWindow();
    }

    /**
     * 方法作用: 销毁时调用
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a region or add-route request still in flight so its callbacks do not act on a
        // destroyed activity.
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    /**
     * 方法作用: 获取所有省份和城市
     */
    private void getProvinceAndCity() {
        // 创建对话框
        loadDialog = CommonUtil.getLoadingDialog(this,
                getResources().getString(R.string.zhengzaijiazai_tips));
        // 添加对话框取消事件
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing the loading dialog, by the user or from onFinished, cancels the
                // current request and clears the handle.
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        // 获取http请求参数
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Else/region");
        // 发送http请求
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(String responseInfo) {
                JSONObject jo = JSONObject.parseObject(responseInfo);
                // Only status 1 counts as success; any other status shows the server message and
                // leaves the screen without listeners, since init is called only on this branch.
                if (1 == jo.getIntValue("status")) {
                    JSONArray dja = jo.getJSONArray("data");
                    // Each element is a province with region_name and a nested data array of
                    // cities, so a province A with cities B and C becomes {name: A, child: [{name:
                    // B}, {name: C}]}; a province without the nested array still gets an empty
                    // child list and shows an empty city column.
                    if (dja != null && dja.size() > 0) {
                        for (int i = 0; i < dja.size(); i++) {
                            JSONObject djo = dja.getJSONObject(i);
                            Map<String, Object> temp = new HashMap<String, Object>();
                            temp.put("name", djo.getString("region_name"));

                            List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
                            Map<String, Object> childMap = new HashMap<String, Object>();
                            JSONArray cja = djo.getJSONArray("data");
                            List<Map<String, Object>> list_a = new ArrayList<>();
                            if (cja != null && cja.size() > 0) {
                                for (int j = 0; j < cja.size(); j++) {
                                    JSONObject cjo = cja.getJSONObject(j);
                                    Map<String, Object> cityMap = new HashMap<String, Object>();
                                    cityMap.put("name", cjo.getString("region_name"));
                                    children.add(cityMap);
                                }
                            }
                            temp.put("child", children);
                            areaList.add(temp);
                        }
                        // Reloading the adapter with the filled list and selecting row 0
                        // highlights the first province when the popup first opens; cityAdatper
                        // has no data until a province row is tapped.
                        areaAdatper.loadData(areaList);
                        areaAdatper.setCurrentPosition(0);
                    }
                    // Also runs when data is empty, so the form becomes usable but the popup lists
                    // no provinces.
                    init();
                } else {
                    // 返回错误信息处理
                    CommonUtil.showAlert(CompanyAddRouteActivity.this, jo.getString("message"));
                }
            }

            @Override
            public void onStarted() {
                // 开启对话框
                loadDialog.show();
            }

            @Override
            public void onFinished() {
                // 关闭对话框
                loadDialog.dismiss();
            }

            // A network failure only shows a toast; init is not called, so the start, end and add
            // controls get no handlers.
            @Override
            public void onError(Throwable throwable, boolean isHttpError) {
                // 连接异常提示
                CommonUtil.showToast(CompanyAddRouteActivity.this, getResources().getString(
                        R.string.wangluolianjieyichang_tips));
            }
        });
    }

    /**
     * 方法作用:初始化
     */
    private void init() {
        initView();
        initListener();
    }

    /**
     * 方法作用: 初始化控件等
     */
    private void initView() {
        // 设置可见
        content_ll.setVisibility(View.VISIBLE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    /**
     * 方法作用: 添加监听器
     */
    private void initListener() {
        // 始发地点击事件
        from_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectArea = 1;// 点击的是始发地
                hideInputMethod();// 隐藏输入法
                // The keyboard is hidden first so an open time or price input does not sit over
                // the popup, which is shown at the bottom of the window while the rest is dimmed
                // to half opacity.
                areaWindow.showAtLocation(from_tv, Gravity.BOTTOM, 0, 0);
                backgroundAlpha(0.5f);
            }
        });
        // 当PopupWindow消失时，恢复屏幕透明度
        areaWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full opacity however the popup closes, including after a city pick.
                backgroundAlpha(1f);
            }
        });
        // 目的地点击事件
        to_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectArea = 2;// 点击的是目的地
                hideInputMethod();// 隐藏输入法
                // from_tv is only the anchor used to reach the window, so both fields open the
                // popup at the same bottom position.
                areaWindow.showAtLocation(from_tv, Gravity.BOTTOM, 0, 0);
                backgroundAlpha(0.5f);
            }
        });
        // 一级listView点击事件
        areaLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: after picking city 3 under province 2, lastArea is 2 and currentCity is
                // 3; tapping province 5 loads its cities with no highlight, and tapping province 2
                // again highlights city 3. Because these indexes are shared, opening the popup for
                // the end point still highlights the start point's pick.
                currentArea = position;
                areaAdatper.setCurrentPosition(currentArea);
                if (lastArea == position) {
                    cityAdatper.setCurrentPosition(currentCity);
                } else {
                    cityAdatper.setCurrentPosition(-1);
                }
                // The child list stored for this province by the region response becomes the city
                // column's data.
                cityAdatper.loadData((List<Map<String, Object>>) areaAdatper.getItem(position).get("child"));
                cityLv.setVisibility(View.VISIBLE);
            }
        });

        // 二级listView点击事件
        cityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Writes the tapped city name to the text field and name variable chosen by
                // selectArea; only the city name is kept and sent, not the province.
                currentCity = position;
                if (selectArea == 1) {// 判断是始发地or目的地
                    from_tv.setText(cityAdatper.getItem(position).get("name").toString());
                    fahuodi_CityName = cityAdatper.getItem(position).get("name").toString();
                } else if (selectArea == 2) {
                    to_tv.setText(cityAdatper.getItem(position).get("name").toString());
                    mudidi_CityName = cityAdatper.getItem(position).get("name").toString();
                }
                // The province becomes lastArea only here, so browsing provinces without picking a
                // city keeps the saved highlight where it was.
                lastArea = currentArea;
                cityAdatper.setCurrentPosition(currentCity);
                areaWindow.dismiss();
            }
        });

        // 添加按钮的点击事件
        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both city names must be set and time and price filled; the weight price field
                // may be empty and is then sent as an empty string.
                if (TextUtils.isEmpty(fahuodi_CityName) || TextUtils.isEmpty(mudidi_CityName)) {//始发地或目的地未选择
                    CommonUtil.showAlert(CompanyAddRouteActivity.this, getString(R.string.luxianweixuanze_tips));
                } else if (TextUtils.isEmpty(time_et.getText()) || TextUtils.isEmpty(money_et.getText())) {//其他信息不完整
                    CommonUtil.showAlert(CompanyAddRouteActivity.this, getString(R.string.ziliaoweitianxie_tips));
                } else {
                    // 发送添加操作
                    addRoute();
                }
            }
        });
    }

    /**
     * 根据当前的市，更新当前市的名称
     */
    private void updateAreas() {
        int pCurrent = mViewCity.getCurrentItem();
        mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
    }


    /**
     * 根据当前的省，更新市WheelView的信息
     */
    private void updateCities() {
        int pCurrent = mViewProvince.getCurrentItem();
        mCurrentProviceName = mProvinceDatas[pCurrent];
        String[] cities = mCitisDatasMap.get(mCurrentProviceName);
        if (cities == null) {
            cities = new String[]{""};
        }
        mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
        mViewCity.setCurrentItem(0);
        updateAreas();
    }

    /**
     * 添加线路
     */
    private void addRoute() {
        // 创建对话框
        loadDialog = CommonUtil.getLoadingDialog(this,
                getResources().getString(R.string.zhengzaitijiao_tips));
        // 添加对话框取消事件
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        // The database helper is created on the first submit and reused for later attempts and for
        // saving the route.
        if (db == null) {
            db = new DbUtils(this);
        }
        // 获取数据库数据
        final CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        // Without a stored company record the weidenglu alert is shown and no request is sent.
        if (companyInfo == null) {
            CommonUtil.showAlert(CompanyAddRouteActivity.this, getString(R.string.weidenglu));
        } else {
            // 获取http请求参数
            RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Adminlogistics/addWire");
            // The company token from local storage identifies the company to the server.
            params.addBodyParameter("token", companyInfo.getToken());
            // 始发地
            params.addBodyParameter("depart_city", fahuodi_CityName);
            // 目的地
            params.addBodyParameter("des_city", mudidi_CityName);
            // 预计时长
            params.addBodyParameter("time", time_et.getText().toString());
            // 平均价格(首重)
            params.addBodyParameter("gently", money_et.getText().toString());
            // 续重价格
            params.addBodyParameter("price", weighty_et.getText().toString());
            // 发送http请求
            cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(String responseInfo) {
                    JSONObject jo = JSONObject.parseObject(responseInfo);
                    if (1 == jo.getIntValue("status")) {
                        // 成功处理
                        CommonUtil.showToast(CompanyAddRouteActivity.this,
                                getResources().getString(R.string.tianjia_succeed_tips));
                        // 数据保存
                        PathModel path = new PathModel();
                        // The server's rela_id from data becomes the local route id, and the route
                        // is saved with the same form values just sent, so the local copy matches
                        // what was added.
                        path.setPathId(jo.getJSONObject("data").getIntValue("rela_id"));
                        path.setFrom(fahuodi_CityName);
                        path.setTo(mudidi_CityName);
                        path.setCompanyId(companyInfo.getCompanyId());
                        path.setTime(time_et.getText().toString());
                        path.setGently(money_et.getText().toString());
                        path.setPrice(weighty_et.getText().toString());
                        db.save(path);

                        /**
                         * 通知公司信息刷新
                         */
                        Intent mIntent = new Intent("changeCompanyInfo");
                        // Receivers of the changeCompanyInfo action can refresh their company
                        // data; the activity then closes without setting a result.
                        sendBroadcast(mIntent);
                        finish();
                    } else {
                        // 返回错误信息处理
                        CommonUtil.showAlert(CompanyAddRouteActivity.this, jo.getString("message"));
                    }
                }

                @Override
                public void onStarted() {
                    // 开启对话框
                    loadDialog.show();
                }

                @Override
                public void onFinished() {
                    // 关闭对话框
                    loadDialog.dismiss();
                }

                @Override
                public void onError(Throwable throwable, boolean isHttpError) {
                    // 连接异常提示
                    CommonUtil.showToast(CompanyAddRouteActivity.this, getResources().getString(
                            R.string.wangluolianjieyichang_tips));
                }
            });
        }

    }

    /**
     * 初始化城市选择对话框
     */
    private void initAreaWindow() {

        // 初始化城市列表view
        View areaView = LayoutInflater.from(this).inflate(R.layout.popup_screening_condition, null);
        // Both columns come from the same inflated popup layout.
        areaLv = (ListView) areaView.findViewById(R.id.screening_condition_first_lv);
        cityLv = (ListView) areaView.findViewById(R.id.screening_condition_second_lv);

        // listview
        areaAdatper = new ConditionAdapter(CompanyAddRouteActivity.this, areaList);
        // areaAdatper is bound to areaList while it is still empty, and cityAdatper starts with
        // null data until a province is tapped.
        areaLv.setAdapter(areaAdatper);
        cityAdatper = new ConditionAdapter(CompanyAddRouteActivity.this, null);
        cityLv.setAdapter(cityAdatper);

        // 加载弹出层
        areaWindow = CommonUtil.createPopupWindow(areaWindow, areaView, true);
        WindowManager wm = this.getWindowManager();
        // Popup height is 80% of the screen width, for example 864 px on a 1080 px wide display;
        // the int cast drops any fraction.
        areaWindow.setHeight((int) (wm.getDefaultDisplay().getWidth() * 0.8));
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Window alpha dims the whole activity: 0.5 while the city popup is open and 1 to restore
        // it.
        lp.alpha = bgAlpha; // 0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 隐藏输入法
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token of from_tv's window closes the keyboard for the whole window, whichever input
        // opened it.
        imm.hideSoftInputFromWindow(from_tv.getWindowToken(), 0); // 隐藏键盘
    }

}
