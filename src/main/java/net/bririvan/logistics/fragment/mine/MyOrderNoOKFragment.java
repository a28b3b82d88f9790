/*
 * Lists orders of type 2, fetched page by page, with pull-down refresh, pull-up load-more and a
 * keyword search. getOrder is the one fetch path. It reads the shared state pageIndex, isRefresh,
 * search and token; its callback replaces or appends to datas, rolls pageIndex back on failure and
 * ends the pull animation. init runs initView before the first getOrder because the request needs
 * the token and the callback needs mAdapter. isOne marks that first automatic load, which has no
 * pull gesture to finish and shows the network-error panel if it fails.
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
import net.bririvan.logistics.adapter.MyOrderNoOkListViewAdapter;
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

/** 待确认订单页 */
@ContentView(R.layout.fragment_myorder_onok)
public class MyOrderNoOKFragment extends BaseFragment{
    /**
     * Sent as the status body parameter of every request.
     */
    private static final int ORDER_TYPE = 2; //待确认订单

    @ViewInject(R.id.myOrder_noOK_lv)
    private ListView contentLv; // 内容显示
    @ViewInject(R.id.refresh_view)
    public PullToRefreshLayout ptrl; // 刷新
    @ViewInject(R.id.myOrderBlankPage_btn)
    public Button myOrderBlankPage_btn; // 空白页按钮
    @ViewInject(R.id.myOrder_blankPage_ll)
    private LinearLayout blank_ll; // 空白页
    @ViewInject(R.id.netError_ll) // 网络异常时界面显示
    public LinearLayout netError_ll;
    @ViewInject(R.id.netError_refresh_btn) // 网络异常时界面显示---点击刷新按钮刷新
    public Button refresh_btn;
    @ViewInject(R.id.myOrder_noOk_search_et)
    private EditText search_et; // 搜索输入框

    private MyOrderNoOkListViewAdapter mAdapter = null; // 内容显示所用适配器
    private List<OrderModel> datas = new ArrayList<>(); // 内容列表
    private String search = ""; // 搜索条件
    /**
     * Page numbers start at 1. The page is incremented before a load-more, reset to 1 by refresh,
     * search and retry, and decremented back when a request fails.
     */
    private int pageIndex = 1; // 页标识
    /**
     * Overwritten from the response's also field on every successful status. Only a value of 0 has
     * an effect: it disables pull-up.
     */
    private int more = 3; // 是否有更多
    /**
     * Stays true until a successful status-1 response arrives, so a failed first load followed by
     * a retry still counts as the first load.
     */
    private boolean isOne = true; // 是否第一笔从网络获取
    /**
     * true means new results replace datas; false means they are appended.
     */
    private boolean isRefresh = true; // 是否刷新
    private DbUtils db = null; // 本地数据库
    private Callback.Cancelable cancelable = null; // 网络取消对象
    private Dialog loadDialog = null; // 网络加载弹出框
    /**
     * Empty string when no company record is stored.
     */
    private String token = null; // 本地存储的token

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    /**
     * 网络获取订单-通用方法
     */
    private void getOrder() {
        // 弹出提示框
        loadDialog = CommonUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.zhengzaijiazai_tips));
        // Closing the dialog cancels the request, and onCancelled then rolls back the page and
        // ends any pull.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 取消网络请求
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        // 获取数据接口，添加路径和参数
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Orderlogistics/uncerOrder");
        params.addBodyParameter("token", token);
        params.addBodyParameter("status", ORDER_TYPE+"");
        params.addBodyParameter("p", pageIndex + "");
        // search is empty until the user submits a keyword, and it keeps its last value
        // afterwards.
        params.addBodyParameter("search", search);

        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                // Any response hides the network-error panel that a failed first load may have
                // shown.
                netError_ll.setVisibility(View.GONE);
                // 解析json
                JSONObject jo = JSONObject.parseObject(json);
                if (1 == jo.getIntValue("status")) {
                    // 获取成功
                    JSONArray dja = jo.getJSONArray("data");
                    if(dja != null && dja.size() > 0){
                        blank_ll.setVisibility(View.GONE);
                        // On refresh the list is cleared only once new rows arrive, so the old
                        // rows stay visible until then.
                        if(isRefresh){
                            datas.clear();
                        }
                        // On load-more the rows are appended. For example, 10 rows on page 2 land
                        // after the rows of page 1.
                        for(int i = 0; i < dja.size(); i++){
                            JSONObject djo = dja.getJSONObject(i);
                            OrderModel order = new OrderModel();
                            order.setOrderId(djo.getIntValue("order_id"));
                            order.setOrderNo(djo.getString("order_sn"));
                            order.setUserName(djo.getString("user_name"));
                            order.setUserImg(djo.getString("user_img"));
                            order.setTime(djo.getString("order_time"));
                            order.setShowCode(djo.getIntValue("order_is_goods"));
                            datas.add(order);
                        }
                        // The adapter was built on this same list, so update just hands back the
                        // mutated list.
                        mAdapter.update(datas);
                    }else{
                        // An empty result on refresh or page 1 clears the list and shows the blank
                        // panel. An empty load-more page, such as page 3, keeps the existing rows
                        // and does not roll pageIndex back.
                        if(isRefresh || pageIndex == 1){
                            datas.clear();
                            mAdapter.update(datas);
                            blank_ll.setVisibility(View.VISIBLE);
                        }
                    }
                    // When also is 0, pull-up stays disabled until refresh, search or retry
                    // re-enables it.
                    more = jo.getIntValue("also");
                    if(more == 0){
                        ptrl.setEnabledPullUp(false);
                    }
                } else {
                    // 获取失败
                    CommonUtil.showAlert(getActivity(), jo.getString("message"));
                    // Rollback example: a load-more to page 3 that fails goes back to 2, so the
                    // next pull requests page 3 again.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                }
                // The first load comes from init, not from a gesture, so there is no pull
                // animation to finish. Later calls end the pull with 0.
                if(isOne){
                    isOne = false;
                }else{
                    if(isRefresh){
                        ptrl.refreshFinish(0);
                    }else{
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
                loadDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                CommonUtil.showToast(getActivity(), getResources().getString(R.string.wangluolianjieyichang_tips));

                if(pageIndex > 1){
                    // Same rollback as for a failed status, so the failed page is requested again
                    // next time.
                    pageIndex--; // 页标识回退
                }
                // 若是第一次获取网络出错，显示网络出错界面，否则结束刷新或加载
                if(isOne){
                    // Only on the first load does the error panel replace the list. Its refresh
                    // button retries from page 1.
                    netError_ll.setVisibility(View.VISIBLE);
                }else{
                    if(isRefresh){
                        // Later failures end the pull with 1 instead of the 0 used on success.
                        ptrl.refreshFinish(1);
                    }else{
                        ptrl.loadmoreFinish(1);
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // 用户关闭加载框取消了请求：同出错一样退回页码，结束下拉或上拉
                if(pageIndex > 1){
                    pageIndex--;
                }
                // Cancellation rolls back like an error but never shows the error panel or a
                // toast.
                if(!isOne){
                    if(isRefresh){
                        ptrl.refreshFinish(1);
                    }else{
                        ptrl.loadmoreFinish(1);
                    }
                }
            }
        });
    }

    private void init(){
        initView();
        // initView must run first: it loads the token and creates mAdapter, which getOrder and its
        // callback use.
        getOrder();
        initListener();
    }

    private void initView(){
        // 从数据库中获取token
        db = new DbUtils(getActivity());
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        if(companyInfo != null){
            token = companyInfo.getToken();
        }else{
            token = "";
        }

        // Focus goes to the refresh layout, so the search field is not focused when the page
        // opens.
        ptrl.setEnabledPullDown(true);//允许下拉
        ptrl.setEnabledPullUp(true);//允许上拉
        ptrl.setOnRefreshListener(new MyRefreshListener());
        //设置焦点获取
        ptrl.setFocusable(true);
        ptrl.setFocusableInTouchMode(true);
        ptrl.requestFocus();

        initAdapter();
    }

    private void initListener(){
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh = true;
                // Retry starts again from page 1 and re-enables pull-up, which an earlier also of
                // 0 may have disabled.
                pageIndex = 1;
                ptrl.setEnabledPullUp(true);
                getOrder();
            }
        });

        myOrderBlankPage_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank-page button closes the host activity.
                getActivity().finish();
            }
        });

        //输入法动作键或回车键监听
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the IME Done action or the Enter key. The event is null for IME
                // actions, hence the null check.
                if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                    if(TextUtils.isEmpty(search_et.getText())){
                        CommonUtil.showToast(getActivity(), getResources().getString(R.string.sousuotiaojianweikong_tips));
                        // An empty field only shows a toast. It does not clear an earlier search,
                        // which stays in effect for refresh and load-more.
                        return false;
                    }else {
                        search = search_et.getText().toString();
                        isRefresh = true;
                        pageIndex = 1;
                        ptrl.setEnabledPullUp(true);
                        getOrder();
                    }
                }
                // Always returns false, so the default editor action handling still runs.
                return false;
            }
        });

        //点击输入框，输入框获取焦点
        search_et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Makes the field focusable again after scrolling disabled it. Returning false
                // lets the touch still reach the EditText.
                setEditTextStyle(true);
                return false;
            }
        });
        //输入框焦点变化时同步样式
        search_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    setEditTextStyle(true);
                }else{
                    setEditTextStyle(false);
                }
            }
        });
        //内容滑动,编辑框失去焦点
        contentLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change hides the keyboard and hands focus to the refresh
                // layout.
                hideInputMethod();
                setEditTextStyle(false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * 设置EditText样式
     * @param isFocusable true:输入框获取焦点; false:输入框失去焦点,焦点交给刷新控件.
     */
    private void setEditTextStyle(boolean isFocusable){
        if(isFocusable){
            search_et.setFocusable(true);
            search_et.setFocusableInTouchMode(true);
            search_et.requestFocus();
        }else{
            // Making the field unfocusable drops its focus. The touch listener is what restores
            // it.
            search_et.setFocusable(false);
            search_et.setFocusableInTouchMode(false);
            ptrl.setFocusable(true);
            ptrl.setFocusableInTouchMode(true);
            ptrl.requestFocus();
        }
    }

    //隐藏输入法面板
    private void hideInputMethod(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is taken from the refresh layout, which shares the window with the
        // search field.
        imm.hideSoftInputFromWindow(ptrl.getWindowToken(), 0);
    }

    //适配器初始化
    private void initAdapter(){
        // The adapter holds the datas list itself, which getOrder clears and fills in place.
        mAdapter = new MyOrderNoOkListViewAdapter(getActivity(), datas);
        contentLv.setAdapter(mAdapter);
    }

    /**
     * 刷新与加载更多逻辑
     */
    class MyRefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            // Pull-down behaves like a search or retry: page 1, results replace the list, pull-up
            // re-enabled.
            isRefresh = true;
            pageIndex = 1;
            ptrl.setEnabledPullUp(true);
            getOrder();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            isRefresh = false;
            // The page is raised before the request and rolled back if the request fails or is
            // cancelled.
            pageIndex++;
            getOrder();
        }
    }
}
