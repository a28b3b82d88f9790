/*
 * Shows a paged, searchable list of vehicle-scheduling entries fetched by POST, filtered by search
 * text and a start/end route returned from the route-filter screen. Each trigger (pull-down,
 * search submit, route result, retry button) resets pageIndex to 1 and sets isRefresh before
 * calling getVehicleSchedulingList, while pull-up sets isRefresh false and increments the page.
 * The response callbacks parse "data" into models held in the shared datas list, either replacing
 * or appending, and hand that list to the adapter. The isOne and isRefresh flags decide whether a
 * reply finishes the pull-down or the pull-up gesture, or, on the first load, shows the error
 * panel.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.adapter.VehicleSchedulingListViewAdapter;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.custom.pulltorefresh.PullToRefreshLayout;
import net.bririvan.logistics.model.ZhengCheDiaoDuModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * @描述: 整车调度
 */
@ContentView(R.layout.activity_mine_zhengchediao)
public class ZhengCheDiaoDuActivity extends BaseFragmentActivity {
    /**
     * 返回
     */
    @ViewInject(R.id.common_title_left_tv)
    private TextView common_title_left_tv;
    /**
     * 标题名称
     */
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;
    /**
     * 线路筛选
     */
    @ViewInject(R.id.common_title_right_tv)
    private TextView title_right_tv;
    /**
     * 搜索框
     */
    @ViewInject(R.id.intermediaryLogistics_search_et)
    private EditText search_et;
    /**
     * 结果笔数
     */
    @ViewInject(R.id.intermediaryLogistics_resultNum_ll)
    private LinearLayout resultNum_ll;
    /**
     * 结果笔数
     */
    @ViewInject(R.id.intermediaryLogistics_resultNum_tv)
    private TextView resultNum_tv;
    /**
     * 刷新控件
     */
    @ViewInject(R.id.refresh_view)
    public PullToRefreshLayout ptrl;
    /**
     * 列表
     */
    @ViewInject(R.id.intermediaryLogistics_lv)
    private ListView contentLv;

    /* 刷新-无网络 */
    @ViewInject(R.id.netError_ll)
    public LinearLayout netError_ll;
    /**
     * Button inside the no-network panel; its click restarts loading from page 1.
     */
    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;

    /**
     * Sent as the "search" parameter; only replaced by a non-empty submitted text, so an empty
     * submit keeps the previous filter.
     */
    private String search = "";

    /**
     * Built over datas in initAdapter and refreshed with the whole list after each page.
     */
    private VehicleSchedulingListViewAdapter mAdapter = null;
    /**
     * Rows of all pages loaded so far; cleared only when a refresh or page-1 reply arrives, so old
     * rows stay visible while the request runs.
     */
    private List<ZhengCheDiaoDuModel> datas = new ArrayList<>();

    /**
     * 1-based page sent as "p"; raised before a load-more and stepped back on failure or cancel,
     * so a failed page 3 leaves it at 2.
     */
    private int pageIndex = 1;
    /**
     * Overwritten from the reply's "also" field; the value 1 turns pull-up off.
     */
    private int more = 3;
    /**
     * Cleared only on a successful reply, so failed retries keep showing the error panel.
     */
    private boolean isOne = true; // 是否第一次加载网络请求,包括无网络界面点击刷新
    private boolean isRefresh = true; // 是否下拉刷新
    /**
     * Handle of the request in flight, cancelled on destroy or when the loading dialog is
     * dismissed.
     */
    private org.xutils.common.Callback.Cancelable cancelable = null;
    /**
     * A new dialog is created for every request.
     */
    private Dialog loadDialog = null;

    private Intent intent = null;
    /**
     * Code 0 marks the route-filter screen in onActivityResult.
     */
    private int requestCode;
    /**
     * Route bounds sent with every request; set from the route-filter result.
     */
    public String start = "";
    public String end = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending request when the screen is destroyed.
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    /* 获取整车调度列表 */
    private void getVehicleSchedulingList() {
        loadDialog = CommonUtil.getLoadingDialog(ZhengCheDiaoDuActivity.this, getResources().getString(R.string.zhengzaijiazai_tips));
        // Dismissing the dialog cancels the stored request and clears the handle, so closing it
        // aborts the load.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        // Body carries the current search, route bounds and page, so callers set those fields
        // before calling.
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Userextends/cattle.html");
        params.addBodyParameter("search", search);
        params.addBodyParameter("start", start);
        params.addBodyParameter("end", end);
        params.addBodyParameter("p", pageIndex + "");
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(String result) {
                netError_ll.setVisibility(View.GONE);
                JSONObject jo = JSONObject.parseObject(result);
                // Status 1 means a page of data; any other status is handled as a failure below.
                if (1 == jo.getIntValue("status")) {
                    // 正常拿到数据
                    JSONArray dja = jo.getJSONArray("data");
                    // The count is the number of rows listed once this page is in: a load-more adds
                    // its rows to those already shown, a refresh or page 1 starts from none.
                    resultNum_tv.setText(getString(R.string.gongsousuodao) + ((isRefresh || pageIndex == 1 ? 0 : datas.size()) + (dja == null ? 0 : dja.size())) + getString(R.string.gewuliuhang));
                    // A non-empty page either replaces the list (refresh or page 1) or extends it
                    // (load-more).
                    if (dja != null && dja.size() > 0) {
                        if (isRefresh || pageIndex == 1) {
                            datas.clear();
                        }

                        for (int i = 0; i < dja.size(); i++) {
                            JSONObject djo = dja.getJSONObject(i);

                            ZhengCheDiaoDuModel zhengchediaodu = new ZhengCheDiaoDuModel();
                            zhengchediaodu.setCompanyId(djo.getString("id"));
                            zhengchediaodu.setImg(djo.getString("img"));
                            zhengchediaodu.setName(djo.getString("name"));
                            zhengchediaodu.setPlatenum(djo.getString("platenum"));
                            zhengchediaodu.setRemark(djo.getString("remark"));
                            zhengchediaodu.setAddress(djo.getString("address"));
                            zhengchediaodu.setPhone(djo.getString("phone"));
                            zhengchediaodu.setType(djo.getString("type"));

                            // setPahtList is only called when "wire" has entries, and each
                            // iteration passes the same list object.
                            List<String> pahtList = new ArrayList<String>();
                            JSONArray wja = djo.getJSONArray("wire");
                            if (wja != null && wja.size() > 0) {
                                for (int j = 0; j<wja.size(); j++) {
                                    pahtList.add(wja.getString(j));
                                    zhengchediaodu.setPahtList(pahtList);
                                }

                            }
                            datas.add(zhengchediaodu);
                        }
                        mAdapter.update(datas);
                    } else {
                        // An empty page empties the list on refresh or page 1; on load-more the
                        // shown rows stay.
                        if (isRefresh || pageIndex == 1) {
                            datas.clear();
                            mAdapter.update(datas);
                        }
                    }
                    // Any value other than 1 leaves pull-up as it is; every reset path re-enables
                    // it.
                    more = jo.getIntValue("also");
                    if (more == 1) {
                        ptrl.setEnabledPullUp(false);
                    }
                } else {
                    // Page is stepped back so the next pull-up asks for the same page again: 3
                    // becomes 2, then onLoadMore sends 3.
                    CommonUtil.showAlert(ZhengCheDiaoDuActivity.this, jo.getString("message"));
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                }

                // The first load is not started by a gesture, so there is nothing to finish; isOne
                // is cleared only here.
                if (isOne) {
                    isOne = false;
                } else {
                    // 0: 成功
                    if (isRefresh) {
                        ptrl.refreshFinish(0);
                    } else {
                        ptrl.loadmoreFinish(0);
                    }
                }
            }

            @Override
            public void onStarted() {
                // The dialog is shown on start and dismissed in onFinished.
                loadDialog.show();
            }

            @Override
            public void onFinished() {
                loadDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                CommonUtil.showToast(ZhengCheDiaoDuActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
                // Same step-back as the non-1 status, so a failed page is requested again next
                // time.
                if (pageIndex > 1) {
                    pageIndex--;
                }

                // Until a reply succeeds, a network error shows the retry panel instead of
                // finishing a gesture.
                if (isOne) {
                    netError_ll.setVisibility(View.VISIBLE);
                } else {
                    // 1: 失败
                    if (isRefresh) {
                        ptrl.refreshFinish(1);
                    } else {
                        ptrl.loadmoreFinish(1);
                    }
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                // 用户关闭加载框取消了请求：同出错一样退回页码，结束下拉或上拉
                if (pageIndex > 1) {
                    pageIndex--;
                }
                // On the first load no gesture is running, and unlike onError no error panel is
                // shown.
                if (!isOne) {
                    if (isRefresh) {
                        ptrl.refreshFinish(1);
                    } else {
                        ptrl.loadmoreFinish(1);
                    }
                }
            }
        });
    }

    private void init() {
        initView();
        // Page 1 is requested before the listeners are attached.
        getVehicleSchedulingList();
        initListener();
    }

    private void initView() {
        title_name_tv.setText("整车调度");
        title_right_tv.setVisibility(View.VISIBLE);
        title_right_tv.setText("线路筛选");

        ptrl.setEnabledPullDown(true);
        ptrl.setEnabledPullUp(true);
        ptrl.setOnRefreshListener(new MyRefreshListener());

        // The list container takes initial focus rather than the search field.
        ptrl.setFocusable(true);
        ptrl.setFocusableInTouchMode(true);
        ptrl.requestFocus();

        initAdapter();
    }

    private void initListener() {

        // 左侧标题:打开SettledActivity
        common_title_left_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SettledActivity without finishing this screen.
                intent = new Intent(ZhengCheDiaoDuActivity.this, SettledActivity.class);
                startActivity(intent);

            }
        });

        // 线路筛选
        title_right_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(ZhengCheDiaoDuActivity.this, ZhengCheDiaoDu_AddRouteActivity.class);
                requestCode = 0;
                // The result comes back in onActivityResult under code 0.
                startActivityForResult(intent, requestCode);
            }
        });

        // 无网络刷新
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the count row and reloads from page 1 with pull-up re-enabled.
                resultNum_ll.setVisibility(View.GONE);
                isRefresh = true;
                pageIndex = 1;
                ptrl.setEnabledPullUp(true);
                getVehicleSchedulingList();
            }
        });

        // 监听键盘搜索按钮
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the Done action or an Enter key; event is null for plain IME actions,
                // hence the check.
                if (EditorInfo.IME_ACTION_DONE == actionId
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (TextUtils.isEmpty(search_et.getText())) {
                        CommonUtil.showToast(ZhengCheDiaoDuActivity.this, getResources().getString(R.string.sousuotiaojianweikong_tips));
                    } else {
                        search = search_et.getText().toString();
                        isRefresh = true;
                        pageIndex = 1;
                        ptrl.setEnabledPullUp(true);
                        getVehicleSchedulingList();
                        resultNum_ll.setVisibility(View.VISIBLE);
                    }
                }
                // Returning false leaves the default editor-action handling in place.
                return false;
            }
        });

        // EditText用作搜索设定
        search_et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The field is made focusable again because scrolling turns that off; false lets
                // the touch continue normally.
                setEditTextStyle(true);
                return false;
            }
        });

        search_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setEditTextStyle(true);
                } else {
                    setEditTextStyle(false);
                }
            }
        });

        // 列表滚动状态改变时隐藏键盘
        contentLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change closes the keyboard and moves focus off the search
                // field.
                hideInputMethod();
                setEditTextStyle(false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * With isFocusable false the search field stops being focusable and focus moves to ptrl, so
     * scrolling does not bring focus back to it.
     */
    private void setEditTextStyle(boolean isFocusable) {
        // true makes the field focusable and gives it focus; false hands focus to ptrl.
        if (isFocusable) {
            search_et.setFocusable(true);
            search_et.setFocusableInTouchMode(true);
            search_et.requestFocus();
        } else {
            search_et.setFocusable(false);
            search_et.setFocusableInTouchMode(false);
            ptrl.setFocusable(true);
            ptrl.setFocusableInTouchMode(true);
            ptrl.requestFocus();
        }
    }

    private void initAdapter() {
        mAdapter = new VehicleSchedulingListViewAdapter(ZhengCheDiaoDuActivity.this, datas);
        contentLv.setAdapter(mAdapter);
    }

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 强制隐藏键盘
        imm.hideSoftInputFromWindow(ptrl.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // start and end are updated for any OK result, but only code 0 reloads the list.
        if (resultCode == Activity.RESULT_OK) {
            // getStringExtra returns null when the extra is missing, so start or end can become
            // null.
            start = data.getStringExtra("start");
            end = data.getStringExtra("end");
            // 线路筛选
            switch (requestCode) {
                case 0:
                    isRefresh = true;
                    pageIndex = 1;
                    ptrl.setEnabledPullUp(true);
                    getVehicleSchedulingList();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns pull-down into a page-1 refresh and pull-up into the next page.
     */
    class MyRefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // 下拉刷新
            resultNum_ll.setVisibility(View.GONE);
            isRefresh = true;
            pageIndex = 1;
            ptrl.setEnabledPullUp(true);
            getVehicleSchedulingList();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // 上拉加载
            isRefresh = false;
            // Raised before the request; onError, onCancelled and a non-1 status undo it.
            pageIndex++;
            getVehicleSchedulingList();
        }
    }
}
