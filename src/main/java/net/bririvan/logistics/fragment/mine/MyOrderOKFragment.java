/*
 * Lists completed orders (status 3) page by page from the same logistics API endpoint and lets the
 * user search them. Startup reads the stored token, binds the adapter, fires the first request and
 * only then registers listeners. Each request is driven by shared fields: pageIndex picks the
 * page, isRefresh decides replace versus append, isOne marks the first load, and cancelable lets
 * the loading dialog or view teardown abort it. Each row carries the customer name and image, a
 * goods flag and a comment flag for the list adapter, in place of route and offer data.
 */
package net.bririvan.logistics.fragment.mine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import net.bririvan.logistics.adapter.MyOrderOkListViewAdapter;
import net.bririvan.logistics.base.BaseFragment;
import net.bririvan.logistics.custom.pulltorefresh.PullToRefreshLayout;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.OrderModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Tab fragment for finished orders; the layout and the annotated fields are injected before
 * onViewCreated.
 */
@ContentView(R.layout.fragment_myorder_ok)
public class MyOrderOKFragment extends BaseFragment {

    /**
     * Passed as "status" to the endpoint the unconfirmed tab also uses; only this value and the
     * parsed fields differ.
     */
    private static final int ORDER_TYPE = 3;

    @ViewInject(R.id.myOrder_oK_lv)
    private ListView contentLv;

    /**
     * Pull-up stays enabled until a response reports "also" as 0; resets to page 1 enable it
     * again.
     */
    @ViewInject(R.id.refresh_view)
    public PullToRefreshLayout ptrl;

    @ViewInject(R.id.myOrder_blankPage_ll)
    private LinearLayout blank_ll;
    @ViewInject(R.id.myOrderBlankPage_btn)
    public Button myOrderBlankPage_btn;

    /**
     * Only the first request's failure reveals this; refresh_btn below reloads page 1.
     */
    @ViewInject(R.id.netError_ll)
    public LinearLayout netError_ll;
    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;

    @ViewInject(R.id.myOrder_ok_search_et)
    private EditText search_et;

    private MyOrderOkListViewAdapter mAdapter = null;
    /**
     * List shared with the adapter by reference and edited in place, then pushed with update.
     */
    private List<OrderModel> datas = new ArrayList<>();

    /**
     * Current filter text; it persists across pulls until a new non-empty search replaces it.
     */
    private String search = "";
    /**
     * pageIndex starts at 1 and is sent as "p"; more records the server's "also" count of
     * remaining data.
     */
    private int pageIndex = 1, more = 3;
    /**
     * isOne distinguishes the initial load from gesture-driven ones; isRefresh selects clearing
     * versus appending.
     */
    private boolean isOne = true, isRefresh = true;
    private DbUtils db = null;

    /**
     * Replaced by each getOrder call; cancelled by the dialog's dismiss listener and by
     * onDestroyView.
     */
    private Callback.Cancelable cancelable = null;
    private Dialog loadDialog = null;

    private String token = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a pending response from updating the list or dialogs after the view is gone.
        if (null != cancelable) {
            cancelable.cancel();
        }
    }

    /**
     * 功能：获取状态是已完结的订单
     */
    private void getOrder() {
        // Each call builds its own dialog; closing it while loading cancels the request through
        // the listener below.
        loadDialog = CommonUtil.getLoadingDialog(getActivity(), getResources()
                .getString(R.string.zhengzaijiazai_tips));
        loadDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (null != cancelable) {
                            cancelable.cancel();
                            cancelable = null;
                        }
                    }
                });
        RequestParams params = HttpUtils
                .newParams("http://203.0.113.10/index.php?s=/api/Orderlogistics/uncerOrder");
        params.addBodyParameter("token", token);
        params.addBodyParameter("status", "" + ORDER_TYPE);
        params.addBodyParameter("p", "" + pageIndex);
        params.addBodyParameter("search", "" + search);
        // The returned handle is what the dismiss listener and onDestroyView cancel.
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                netError_ll.setVisibility(View.GONE);
                JSONObject jo = JSONObject.parseObject(result);
                // Non-1 status keeps the shown rows, alerts the server message and steps pageIndex
                // back.
                if (1 == jo.getIntValue("status")) {
                    JSONArray dja = jo.getJSONArray("data");
                    JSONObject djo = null;
                    if (null != dja && dja.size() > 0) {
                        blank_ll.setVisibility(View.GONE);
                        // Replace on refresh, append on load-more: 15 rows plus an 8-row next page
                        // leaves 23.
                        if (isRefresh) {
                            datas.clear();
                        }
                        for (int i = 0; i < dja.size(); i++) {
                            djo = dja.getJSONObject(i);
                            OrderModel order = new OrderModel();
                            order.setOrderId(djo.getIntValue("order_id"));
                            order.setOrderNo(djo.getString("order_sn"));

                            // The completed list shows the customer's name and image rather than
                            // departure and destination cities.
                            order.setUserName(djo.getString("user_name"));
                            order.setUserImg(djo.getString("user_img"));

                            order.setTime(djo.getString("order_time"));
                            // The show code here comes from "order_is_goods", while is_comment is
                            // stored separately for the adapter.
                            order.setShowCode(djo.getIntValue("order_is_goods"));
                            order.setIs_comment(djo.getIntValue("is_comment"));
                            datas.add(order);
                        }
                        mAdapter.update(datas);
                    } else {
                        // 如果在刷新的时候，获取数据为空，则清空原数据并显示空白数据页
                        if (isRefresh || (pageIndex == 1)) {
                            // A refresh or first page with no rows empties the list and shows the
                            // blank page; an empty later page changes nothing visible.
                            datas.clear();
                            mAdapter.update(datas);
                            blank_ll.setVisibility(View.VISIBLE);
                        }
                    }
                    // "also" of 0 blocks further pull-up loads until something resets to page 1.
                    more = jo.getIntValue("also");
                    if (more == 0) {
                        ptrl.setEnabledPullUp(false);
                    }
                } else {
                    CommonUtil.showAlert(getActivity(),
                            jo.getString("message"));
                    // Rolls back the page onLoadMore advanced, so the same page is requested on
                    // the next pull.
                    if (pageIndex > 1) {
                        --pageIndex;
                    }
                }
                // The initial request had no gesture to end; only later responses call
                // refreshFinish or loadmoreFinish with 0.
                if (isOne) {
                    isOne = false;
                } else {
                    if (isRefresh) {
                        ptrl.refreshFinish(0);
                    } else {
                        ptrl.loadmoreFinish(0);
                    }
                }
            }

            @Override
            public void onStarted() {
                loadDialog.show();
            }

            @Override
            public void onFinished() {
                // The dismiss triggers the listener, which cancels the stored handle.
                loadDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                CommonUtil.showToast(getActivity(), getResources()
                        .getString(R.string.wangluolianjieyichang_tips));
                // A network failure on page 2 returns pageIndex to 1; on page 1 it stays 1.
                if (pageIndex > 1) {
                    --pageIndex;
                }
                // First-load failures switch to the network-error view; later ones end the active
                // gesture with 1.
                if (isOne) {
                    netError_ll.setVisibility(View.VISIBLE);
                } else {
                    if (isRefresh) {
                        ptrl.refreshFinish(1);
                    } else {
                        ptrl.loadmoreFinish(1);
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // 用户关闭加载框取消了请求：同出错一样退回页码，结束下拉或上拉
                if (pageIndex > 1) {
                    pageIndex--;
                }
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
        // Order matters: the token and adapter from initView are used by getOrder's request and
        // its success handler.
        initView();
        getOrder();
        initListener();
    }

    private void initView() {
        db = new DbUtils(getActivity());
        // Token comes from the first stored CompanyInfoModel, or is empty when none is stored.
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        if (null != companyInfo) {
            token = companyInfo.getToken();
        } else {
            token = "";
        }
        ptrl.setEnabledPullDown(true);
        ptrl.setEnabledPullUp(true);
        ptrl.setOnRefreshListener(new MyRefreshListener());
        // Focus starts on the refresh layout so the search field does not raise the keyboard on
        // entry.
        ptrl.setFocusable(true);
        ptrl.setFocusableInTouchMode(true);
        ptrl.requestFocus();
        initAdapter();
    }

    private void initListener() {
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload after a network error: page 1, replace mode, pull-up re-enabled.
                isRefresh = true;
                pageIndex = 1;
                ptrl.setEnabledPullUp(true);
                getOrder();
            }
        });
        myOrderBlankPage_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen by finishing the hosting activity.
                getActivity().finish();
            }
        });
        // 监听输入法完成动作或回车键
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts IME Done or an Enter key event; returning false does not consume the
                // action.
                if (EditorInfo.IME_ACTION_DONE == actionId
                        || (null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A blank field only toasts and sends no request, so the old filter remains.
                    if (TextUtils.isEmpty(search_et.getText())) {
                        CommonUtil
                                .showToast(
                                        getActivity(),
                                        getResources()
                                                .getString(
                                                        R.string.sousuotiaojianweikong_tips));
                    } else {
                        search = search_et.getText().toString();
                        isRefresh = true;
                        pageIndex = 1;
                        ptrl.setEnabledPullUp(true);
                        getOrder();
                    }
                }
                return false;
            }
        });
        // 搜索栏点击监听
        search_et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Restores focusability that scrolling or focus loss removed, so a tap can start
                // typing.
                setEditTextStyle(true);
                return false;
            }
        });
        // 搜索栏焦点变化监听，设置搜索输入框的状态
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
        // 这个加的目的，主要对付ListView，在滚动时隐藏输入法键盘
        contentLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scrolling the list hides the soft keyboard and returns focus to the refresh
                // layout.
                hideInputMethod();
                setEditTextStyle(false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * @Description: 设置搜索输入框的状态
     */
    private void setEditTextStyle(boolean isFocusable) {
        // Focus toggle: true lets the field take input focus; false makes it unfocusable and moves
        // focus to the refresh layout.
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

    /**
     * @Description: 隐藏输入法键盘
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the refresh layout's window token.
        imm.hideSoftInputFromWindow(ptrl.getWindowToken(), 0);
    }

    private void initAdapter() {
        // Binds the adapter to datas, so later in-place edits plus update refresh the rows.
        mAdapter = new MyOrderOkListViewAdapter(getActivity(), datas);
        contentLv.setAdapter(mAdapter);

    }

    /**
     * Maps the two pull gestures to getOrder after setting the mode and page the callbacks depend
     * on.
     */
    class MyRefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            isRefresh = true;
            pageIndex = 1;
            ptrl.setEnabledPullUp(true);
            getOrder();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            isRefresh = false;
            // Advanced before the request; failure, cancel and non-1 status paths step it back.
            ++pageIndex;
            getOrder();
        }
    }
}
