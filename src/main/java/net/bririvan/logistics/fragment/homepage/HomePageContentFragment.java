/*
 * Shows the home screen's paged list of orders, three filter drop-downs and a scrolling ticker of
 * broadcast messages. After the view is built, init wires views and receivers, then fetches the
 * filter options. A successful options fetch chains into getIndexData, which loads one page of
 * orders using the current filters, the page number, and start/end values read from
 * HomePageActivity. Pull-to-refresh, the retry button, a filter pick and a changeCompanyInfo
 * broadcast each reset pageIndex to 1 and reload, while pull-up appends the next page. The shared
 * flags isRefresh and isOne decide whether the list is cleared and which pull gesture gets
 * finished.
 */
package net.bririvan.logistics.fragment.homepage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.homepage.HomePageActivity;
import net.bririvan.logistics.adapter.HomePageListViewAdapter;
import net.bririvan.logistics.adapter.HomePageScreenListListViewAdapter;
import net.bririvan.logistics.base.BaseFragment;
import net.bririvan.logistics.custom.pulltorefresh.PullToRefreshLayout;
import net.bririvan.logistics.model.BroadcastMessageModel;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.IndexSearchModel;
import net.bririvan.logistics.model.OrderModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_homepage_content)
public class HomePageContentFragment extends BaseFragment {

    @ViewInject(R.id.homePageContent_screen_ll)
    private LinearLayout screen_ll;
    @ViewInject(R.id.homePageContent_huowuzhonglei_ll)
    private LinearLayout type_ll;
    @ViewInject(R.id.homePageContent_huowuzhonglei_tv)
    private TextView type_tv;
    @ViewInject(R.id.homePageContent_huowuzhongliang_ll)
    private LinearLayout weight_ll;
    @ViewInject(R.id.homePageContent_huowuzhongliang_tv)
    private TextView weight_tv;
    @ViewInject(R.id.homePageContent_huowutiji_ll)
    private LinearLayout bulk_ll;
    @ViewInject(R.id.homePageContent_huowutiji_tv)
    private TextView bulk_tv;
    @ViewInject(R.id.homePageContent_lv)
    private ListView contentLv;
    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;
    @ViewInject(R.id.screen_dark_view)
    private View darkView;
    @ViewInject(R.id.viewflipper)
    private ViewFlipper viewflipper;

    public
    @ViewInject(R.id.homePageContent_content_ll)
    LinearLayout content_ll;
    public
    @ViewInject(R.id.netError_ll)
    LinearLayout netError_ll;
    public
    @ViewInject(R.id.homepage_title_right_tv)
    TextView homepage_title_right_tv;
    public
    @ViewInject(R.id.refresh_view)

    PullToRefreshLayout ptrl;
    @ViewInject(R.id.homepage_title_left_iv)
    public ImageView homepage_title_left_iv;

    private HomePageListViewAdapter mAdapter = null;
    /**
     * Orders shown in contentLv; the adapter is built on this same list and is redrawn through
     * update after each change.
     */
    private List<OrderModel> datas = new ArrayList<OrderModel>();

    /**
     * One popup and one ListView serve all three filters; showScreen records which filter's list
     * is loaded into it.
     */
    private PopupWindow screenWindow = null;
    private View screenView = null;
    private ListView screenLv = null;
    private HomePageScreenListListViewAdapter screenAdapter = null;
    /**
     * Filter options for each drop-down. When the server returns any options, index 0 is an added
     * entry with id 0, which the item click handler maps back to the "all" filter value.
     */
    private List<IndexSearchModel> typeData = new ArrayList<IndexSearchModel>();
    private List<IndexSearchModel> weightData = new ArrayList<IndexSearchModel>();
    private List<IndexSearchModel> bulkData = new ArrayList<IndexSearchModel>();

    /**
     * Filter values posted with the order request: "all" means no filter, otherwise the chosen
     * option's id as a decimal string.
     */
    private String type = "all";
    private String weight = "all";
    private String bulk = "all";
    private String fahuodi_CityName = null;
    private String mudidi_CityName = null;

    /**
     * 0 means type, 1 weight and 2 bulk; the item click handler and setScreenBackground both read
     * it.
     */
    private int showScreen = 0;

    /**
     * Last picked row for each drop-down, passed to the screen adapter along with its list; -1
     * until the user picks a row.
     */
    private int typeSelect = -1;
    private int weightSelect = -1;
    private int bulkSelect = -1;
    /**
     * One-based page sent as p. It is stepped back when a later page fails or is cancelled, so the
     * next pull-up asks for the same page again.
     */
    private int pageIndex = 1;
    /**
     * Holds the server's also value from the last page; 0 turns pull-up off until a refresh turns
     * it back on.
     */
    private int more = 3;
    /**
     * True until the first order page succeeds. That first load is started by init, not by a pull
     * gesture, so there is no refresh or load-more to finish.
     */
    private boolean isOne = true;
    /**
     * True when the next page replaces the list, false when pull-up appends it.
     */
    private boolean isRefresh = true;

    /**
     * Each request has a cancelable and loading-dialog pair; dismissing the dialog cancels its
     * request through the dismiss listener.
     */
    private Callback.Cancelable cancelable2 = null;
    private Dialog loadDialog2 = null;
    private Dialog loadDialog3 = null;
    private Callback.Cancelable cancelable3 = null;

    /**
     * Shared by getIndexSearchData and getOrderlist; each call replaces both fields with its own
     * dialog and request.
     */
    private Callback.Cancelable cancelable = null;
    private Dialog loadDialog = null;
    private DbUtils db = null;
    private ImageLoader imageLoader = null;
    private DisplayImageOptions options = null;
    private Intent intent;
    /**
     * ret holds the text of the ticker entry being added; list collects broadcast texts and is not
     * cleared before new ones are appended.
     */
    String ret;
    List<String> list = new ArrayList<String>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // init sets up the views, adapters and the first data request; the ticker messages come
        // from a separate request started afterwards.
        super.onViewCreated(view, savedInstanceState);
        init();
        getBroadcastMessage();

    }

    @Override
    public void onDestroy() {
        // Cancels whichever tracked requests are still referenced and unregisters the two
        // receivers that initView registered through registerBoradcastReceiver.
        super.onDestroy();
        if (cancelable != null) {
            cancelable.cancel();
        }
        if (cancelable2 != null) {
            cancelable2.cancel();
        }
        if (cancelable3 != null) {
            cancelable3.cancel();
        }
        getActivity().unregisterReceiver(mBroadcastReceiver);
        getActivity().unregisterReceiver(nBroadcastReceiver);
    }

    //获取筛选条件列表
    private void getIndexSearchData() {
        loadDialog = CommonUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.zhengzaijiazai_tips));
        // Closing the dialog, either by the user or from onFinished, cancels the request and
        // clears cancelable.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }


            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Indexlogistics/searchInfo");
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jo = JSONObject.parseObject(result);
                // Status 1 means success. Any other value shows the server's message, and no order
                // load follows.
                if (1 == jo.getIntValue("status")) {
                    //获取数据成功
                    //获取筛选数据
                    JSONArray sja = jo.getJSONArray("data");
                    // The data array is read by position: element 0 holds types, 1 weights and 2
                    // bulks. With fewer than three elements the old lists stay as they were, but
                    // getIndexData still runs.
                    if (sja != null && sja.size() >= 3) {
                        typeData.clear();
                        weightData.clear();
                        bulkData.clear();
                        //类型
                        JSONObject typeJo = sja.getJSONObject(0);
                        JSONArray typeJa = typeJo.getJSONArray("select");
                        // The "all" entry with id 0 is added first only when the server sent
                        // options; a missing or empty select array leaves that list empty.
                        if (typeJa != null && typeJa.size() > 0) {
                            IndexSearchModel typeAll = new IndexSearchModel();
                            typeAll.setSearchId(0);
                            typeAll.setSearchName(getString(R.string.quanbu));
                            typeData.add(typeAll);
                            for (int i = 0; i < typeJa.size(); i++) {
                                IndexSearchModel type = new IndexSearchModel();
                                type.setSearchId(typeJa.getJSONObject(i).getIntValue("ID"));
                                type.setSearchName(typeJa.getJSONObject(i).getString("value"));
                                typeData.add(type);
                            }
                        }
                        //重量
                        JSONArray weightJa = sja.getJSONObject(1).getJSONArray("select");
                        if (weightJa != null && weightJa.size() > 0) {
                            IndexSearchModel weightAll = new IndexSearchModel();
                            weightAll.setSearchId(0);
                            weightAll.setSearchName(getString(R.string.quanbu));
                            weightData.add(weightAll);
                            for (int i = 0; i < weightJa.size(); i++) {
                                IndexSearchModel weight = new IndexSearchModel();
                                weight.setSearchId(weightJa.getJSONObject(i).getIntValue("ID"));
                                weight.setSearchName(weightJa.getJSONObject(i).getString("value"));
                                weightData.add(weight);
                            }
                        }
                        //体积
                        JSONObject bulkJo = sja.getJSONObject(2);
                        JSONArray bulkJa = bulkJo.getJSONArray("select");
                        if (bulkJa != null && bulkJa.size() > 0) {
                            IndexSearchModel bulkAll = new IndexSearchModel();
                            bulkAll.setSearchId(0);
                            bulkAll.setSearchName(getString(R.string.quanbu));
                            bulkData.add(bulkAll);
                            for (int i = 0; i < bulkJa.size(); i++) {
                                IndexSearchModel bulk = new IndexSearchModel();
                                bulk.setSearchId(bulkJa.getJSONObject(i).getIntValue("ID"));
                                bulk.setSearchName(bulkJa.getJSONObject(i).getString("value"));
                                bulkData.add(bulk);
                            }
                        }
                    }
                    // Dismissing here fires the dismiss listener above, so cancelable is cleared
                    // before getIndexData starts the order request.
                    loadDialog.dismiss();
                    getIndexData();
                } else {//获取数据失败
                    CommonUtil.showAlert(getActivity(), jo.getString("message"));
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
                // No order load follows a network error; the net error panel is shown in place of
                // the list.
                CommonUtil.showToast(getActivity(), getResources().getString(R.string.wangluolianjieyichang_tips));
                netError_ll.setVisibility(View.VISIBLE);
            }
        });

    }

    //获取首页信息列表
    public void getIndexData() {
        // Requests page pageIndex of orders using the current type, weight and bulk filters.
        // Callers set isRefresh and pageIndex first, and these decide whether the result replaces
        // datas or extends it.
        loadDialog2 = CommonUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.zhengzaijiazai_tips));
        loadDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable2 != null) {
                    cancelable2.cancel();
                    cancelable2 = null;
                }


            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Indexlogistics/index");
        params.addBodyParameter("type", type);
        params.addBodyParameter("weight", weight);
        params.addBodyParameter("bulk", bulk);
        // start and end are fields of the hosting HomePageActivity, so the fragment must be
        // attached to that activity or the cast throws ClassCastException.
        params.addBodyParameter("start", ((HomePageActivity) getActivity()).start);
        params.addBodyParameter("end", ((HomePageActivity) getActivity()).end);
        params.addBodyParameter("p", pageIndex + "");
        cancelable2 = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jo = JSONObject.parseObject(result);
                if (1 == jo.getIntValue("status")) {
                    //获取数据成功
                    JSONArray lja = jo.getJSONArray("data");
                    // On a refresh, datas is emptied only when the response arrives, so the old
                    // rows stay visible while the page loads.
                    if (isRefresh) {
                        datas.clear();
                    }
                    if (lja != null && lja.size() > 0) {
                        for (int i = 0; i < lja.size(); i++) {
                            JSONObject ljo = lja.getJSONObject(i);
                            OrderModel order = new OrderModel();
                            order.setOrderId(ljo.getIntValue("order_id"));
                            order.setUserName(ljo.getString("user_name"));
                            order.setFromDetails(ljo.getString("order_depart"));
                            order.setToDetails(ljo.getString("order_des"));
                            order.setCargoType(ljo.getString("order_cargo_type"));
                            order.setCargoBulk(ljo.getString("order_bulk"));
                            order.setCargoWeight(ljo.getString("order_weight"));
                            order.setTime(ljo.getString("order_time"));
                            datas.add(order);
                            // getOrderlist is started once for each received order, and each call
                            // replaces loadDialog and cancelable.
                            getOrderlist();

                        }
                    } else {
                        // An empty page after the first is silent; only an empty first page shows
                        // the server's message.
                        if (pageIndex == 1)
                            CommonUtil.showToast(getActivity(), jo.getString("message"));
                    }
                    mAdapter.update(datas);
                    // An also value of 0 means no further pages, so pull-up stays off until a
                    // refresh, the retry button or a filter pick turns it back on.
                    more = jo.getIntValue("also");
                    if (more == 0) {
                        ptrl.setEnabledPullUp(false);
                    }
                    initData();
                } else {//获取数据失败
                    CommonUtil.showAlert(getActivity(), jo.getString("message"));
                    // Example: pull-up raised pageIndex from 2 to 3. A failed status sets it back
                    // to 2, so the next pull-up requests page 3 again.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                }
                // The first load only clears isOne. Later loads report 0 to the pull layout to end
                // the gesture that started them.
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
                netError_ll.setVisibility(View.GONE);
            }

            @Override
            public void onStarted() {
                loadDialog2.show();
            }

            @Override
            public void onFinished() {
                loadDialog2.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                CommonUtil.showToast(getActivity(), getResources().getString(R.string.wangluolianjieyichang_tips));
                if (pageIndex > 1) {
                    pageIndex--;
                }
                // A network error on the very first load shows the error panel; later errors only
                // end the gesture with code 1.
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
            public void onCancelled(Callback.CancelledException cex) {
                // 用户关闭加载框取消了请求：同出错一样退回页码，结束下拉或上拉
                if (pageIndex > 1) {
                    pageIndex--;
                }
                // isOne stays true here, so after a cancelled first load the next successful page
                // is still treated as the first one.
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

    /**
     * Fetches the ids returned for the stored company token, attaches that id list to every order
     * now in datas, and then redraws the adapter.
     */
    private void getOrderlist() {
        loadDialog = CommonUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.zhengzaijiazai_tips));
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }


            }
        });
        // The token comes from the first stored CompanyInfoModel. With no record, or with a null
        // or empty token, the request is sent without a token parameter.
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        String token = "";
        if (companyInfo != null) {
            token = companyInfo.getToken();
        }
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Indexlogistics/getOfferList.html");
        if (token != null && !token.equals(""))
            params.addBodyParameter("token", token);
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                netError_ll.setVisibility(View.GONE);
                JSONObject jo = JSONObject.parseObject(result);
                if (1 == jo.getIntValue("status")) {
                    JSONObject djo = jo.getJSONObject("data");
                    // One list is built per response, and that same instance is set on every order
                    // rather than a separate subset for each one.
                    List paht_List = new ArrayList();
                    JSONArray wja = djo.getJSONArray("order_id");
                    // With a missing or empty order_id array, the orders keep whatever list they
                    // had before.
                    if (wja != null && wja.size() > 0) {
                        for (int i = 0; i < wja.size(); i++) {
                            paht_List.add(wja.getString(i));

                        }
                        for (int i = 0; i < datas.size(); i++) {

                            datas.get(i).setPahtList(paht_List);
                            Log.i("orderlog", "*" + datas.get(i));

                        }
                    }

                }
                // The adapter is redrawn whatever the status, so a failed status still redraws the
                // current datas.
                mAdapter.update(datas);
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
                // Errors only show a toast; the order rows stay as getIndexData left them.
                CommonUtil.showToast(getActivity(), getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }


    //获取轮播信息列表
    private void getBroadcastMessage() {
        // Fetches broadcast texts for the ticker; loadDialog3 and cancelable3 are used by this
        // request alone.
        loadDialog3 = CommonUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.zhengzaijiazai_tips));
        loadDialog3.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable3 != null) {
                    cancelable3.cancel();
                    cancelable3 = null;
                }


            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Else/broadcast");
        cancelable3 = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                netError_ll.setVisibility(View.GONE);
                JSONObject jo = JSONObject.parseObject(result);
                if (1 == jo.getIntValue("status")) {
                    JSONArray dja = jo.getJSONArray("data");
                    if (dja != null && dja.size() > 0) {
                        for (int i = 0; i < dja.size(); i++) {
                            JSONObject djo = dja.getJSONObject(i);
                            BroadcastMessageModel broadcastmessage = new BroadcastMessageModel();

                            broadcastmessage.setContent(djo.getString("content"));

                            // Only the content string is kept from each message; the model object
                            // is used just to carry it into list.
                            list.add(broadcastmessage.getContent());
                        }
                        // The flipper is filled only when at least one message arrived.
                        setViewFlipperAdapter();
                    }

                } else
                    //获取数据失败
                    CommonUtil.showAlert(getActivity(), jo.getString("message"));
            }

            @Override
            public void onStarted() {
                loadDialog3.show();
            }

            @Override
            public void onFinished() {
                loadDialog3.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                CommonUtil.showToast(getActivity(), getResources().getString(R.string.wangluolianjieyichang_tips));
                netError_ll.setVisibility(View.VISIBLE);
            }
        });
    }

    private void init() {
        // Order matters here. imageLoader and db must exist before initLogisticsData uses them,
        // and initView creates screenLv and screenWindow, which initListener binds.
        initImageLoader();
        initView();
        initLogisticsData();
        getIndexSearchData();
        initListener();
    }

    private void initView() {
        // The popup is built before initAdapter because initAdapter sets an adapter on screenLv,
        // which initPopupWindow creates.
        db = new DbUtils(getActivity());
        registerBoradcastReceiver();
        ptrl.setEnabledPullDown(true);
        ptrl.setEnabledPullUp(true);
        ptrl.setOnRefreshListener(new MyRefreshListener());
        initPopupWindow();
        initAdapter();


    }

    private void setViewFlipperAdapter() {

        // Adds one TextView for each entry in list. showNext runs once, right after the first view
        // is added.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < list.size(); i++) {
            ret = list.get(i);
            if (list != null) {
                viewflipper.addView(buildTextView(ret), mParams);
            }
            if (i == 0) {
                viewflipper.showNext();
            }

        }


    }

    public View buildTextView(String text) {
        // Kept to one line, with text past 18 ems cut at the end with an ellipsis, so each ticker
        // entry fits a single row.
        TextView textview = new TextView(getActivity());
        textview.setText(text);
        textview.setTextColor(getResources().getColor(R.color.black));
        textview.setEllipsize(TextUtils.TruncateAt.END);
        textview.setMaxEms(18);
        textview.setSingleLine();
        textview.setLines(1);
        return textview;
    }

    /**
     * Pull-down restarts at page 1 and re-enables pull-up in case an earlier also of 0 turned it
     * off. Pull-up advances pageIndex before loading, and getIndexData steps it back if the load
     * fails.
     */
    class MyRefreshListener implements PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            isRefresh = true;
            pageIndex = 1;
            ptrl.setEnabledPullUp(true);
            getIndexData();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            isRefresh = false;
            pageIndex++;
            getIndexData();
        }
    }

    private void initImageLoader() {
        // The options show a placeholder while loading or for an empty URI and an error image on
        // failure, and they cache in memory but not on disk.
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.loading_empty_square_img)
                .showImageForEmptyUri(R.drawable.loading_empty_square_img)
                .showImageOnFail(R.drawable.loading_error_square_img).cacheInMemory(true).cacheOnDisc(false).build();
    }

    private void initLogisticsData() {
        // Shows the stored company image in the title avatar, or the default drawable when there
        // is no record or its image string is empty. mBroadcastReceiver runs this again when
        // company info changes.
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        if (companyInfo != null) {
            if (companyInfo.getImg() != null && !TextUtils.isEmpty(companyInfo.getImg())) {
                imageLoader.displayImage(companyInfo.getImg(), homepage_title_left_iv, options);
            } else {
                homepage_title_left_iv.setImageDrawable(getResources().getDrawable(R.drawable.touxiang_img2));
            }
        } else {
            homepage_title_left_iv.setImageDrawable(getResources().getDrawable(R.drawable.touxiang_img2));
        }
    }

    private void initData() {
        // Called after each successful order page so the content area becomes visible.
        content_ll.setVisibility(View.VISIBLE);
    }

    private void initAdapter() {
        // The list adapter wraps datas, and the screen adapter starts on typeData; each filter tab
        // later swaps in its own list through update.
        mAdapter = new HomePageListViewAdapter(getActivity(), datas);
        contentLv.setAdapter(mAdapter);
        screenAdapter = new HomePageScreenListListViewAdapter(getActivity(), typeData);
        screenLv.setAdapter(screenAdapter);
    }

    private void initPopupWindow() {
        screenView = LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow_homepage_screen, null);
        screenLv = (ListView) screenView.findViewById(R.id.homepage_screen_lv);

        screenWindow = CommonUtil.createPopupWindow(screenWindow, screenView);
        WindowManager wm = getActivity().getWindowManager();
        // The popup height is 0.6 of the display width, not its height. Example: a display 1080
        // pixels wide gives a popup 648 pixels high.
        screenWindow.setHeight((int) (wm.getDefaultDisplay().getWidth() * 0.6));
    }

    private void initListener() {

        refresh_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restarts at page 1 as a refresh. isOne is not changed, so if the first load
                // never succeeded, the retry result still counts as the first load.
                isRefresh = true;
                pageIndex = 1;
                ptrl.setEnabledPullUp(true);
                getIndexData();
            }
        });
        type_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tab dims the screen, records which list is open and highlights itself. It
                // then loads its list and last pick into the shared adapter and drops the popup
                // half a dip below the filter bar.
                darkView.setVisibility(View.VISIBLE);
                showScreen = 0;
                setScreenBackground();
                screenAdapter.update(typeData, typeSelect);
                screenWindow.showAsDropDown(screen_ll, 0,
                        CommonUtil.dip2px(getActivity(), 0.5F));
            }
        });

        weight_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                darkView.setVisibility(View.VISIBLE);
                showScreen = 1;
                setScreenBackground();
                screenAdapter.update(weightData, weightSelect);
                screenWindow.showAsDropDown(screen_ll, 0,
                        CommonUtil.dip2px(getActivity(), 0.5F));
            }
        });


        bulk_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                darkView.setVisibility(View.VISIBLE);
                showScreen = 2;
                setScreenBackground();
                screenAdapter.update(bulkData, bulkSelect);
                screenWindow.showAsDropDown(screen_ll, 0,
                        CommonUtil.dip2px(getActivity(), 0.5F));
            }
        });

        screenLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Dismissing first fires the popup's dismiss listener, which hides darkView and
                // resets the tab backgrounds.
                screenWindow.dismiss();
                switch (showScreen) {
                    case 0:
                        typeSelect = position;
                        // Row 0 is the added "all" entry, so it restores the default label and the
                        // "all" value. Example: with typeData [all, option id 7], tapping row 1
                        // posts type "7" and shows that option's name.
                        if (position == 0) {
                            type = "all";
                            type_tv.setText(getString(R.string.huowuzhonglei));
                        } else {
                            type = typeData.get(typeSelect).getSearchId() + "";
                            type_tv.setText(typeData.get(typeSelect).getSearchName());
                        }
                        break;
                    case 1:
                        weightSelect = position;
                        if (position == 0) {
                            weight = "all";
                            weight_tv.setText(getString(R.string.huowuzhongliang));
                        } else {
                            weight = weightData.get(weightSelect).getSearchId() + "";
                            weight_tv.setText(weightData.get(weightSelect).getSearchName());
                        }
                        break;
                    case 2:
                        bulkSelect = position;
                        if (position == 0) {
                            bulk = "all";
                            bulk_tv.setText(getString(R.string.huowutiji));
                        } else {
                            bulk = bulkData.get(bulkSelect).getSearchId() + "";
                            bulk_tv.setText(bulkData.get(bulkSelect).getSearchName());
                        }
                        break;

                    default:
                        break;
                }
                // Any pick, even the row already chosen, reloads from page 1 as a refresh.
                isRefresh = true;
                pageIndex = 1;
                ptrl.setEnabledPullUp(true);
                getIndexData();
            }
        });

        screenWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Runs whenever the popup closes and undoes the dimming and the tab highlight.
                darkView.setVisibility(View.GONE);
                type_ll.setBackgroundColor(getResources().getColor(R.color.white));
                weight_ll.setBackgroundColor(getResources().getColor(R.color.white));
                bulk_ll.setBackgroundColor(getResources().getColor(R.color.white));
            }
        });
    }

    private void setScreenBackground() {
        // Highlights the tab matching showScreen in a fixed grey and sets the other two to the
        // white resource; any other value changes nothing.
        switch (showScreen) {
            case 0:
                type_ll.setBackgroundColor(0xffeeeeee);
                weight_ll.setBackgroundColor(getResources().getColor(R.color.white));
                bulk_ll.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 1:
                type_ll.setBackgroundColor(getResources().getColor(R.color.white));
                weight_ll.setBackgroundColor(0xffeeeeee);
                bulk_ll.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 2:
                type_ll.setBackgroundColor(getResources().getColor(R.color.white));
                weight_ll.setBackgroundColor(getResources().getColor(R.color.white));
                bulk_ll.setBackgroundColor(0xffeeeeee);
                break;

            default:
                break;
        }
    }

    private BroadcastReceiver nBroadcastReceiver = new BroadcastReceiver() {
        // On changeCompanyInfo, resets paging and reloads the filter options; their success chains
        // into getIndexData, so the orders reload from page 1 as a refresh. The chosen filter
        // values and labels are kept.
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("changeCompanyInfo")) {
                isRefresh = true;
                pageIndex = 1;
                ptrl.setEnabledPullUp(true);
                getIndexSearchData();

            }
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Listens for the same action but only refreshes the title avatar.
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("changeCompanyInfo")) {
                initLogisticsData();
            }
        }
    };


    public void registerBoradcastReceiver() {
        // Both receivers share one filter for changeCompanyInfo. initView calls this once per view
        // creation, and onDestroy unregisters both receivers.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("changeCompanyInfo");
        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
        getActivity().registerReceiver(nBroadcastReceiver, myIntentFilter);
    }

}
