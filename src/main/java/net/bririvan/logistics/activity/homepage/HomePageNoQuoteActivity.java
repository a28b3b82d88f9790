/*
 * Shows the details of one order that has no quote yet, and lets the user submit a price for it or
 * phone the order's owner. onCreate runs init, which prepares the image options and the deposit
 * grid, fires the order-details request, then wires the buttons. The request's success callback
 * fills the shared OrderModel and deposit list, then calls initData to draw them. The details
 * request and the quote request both store their handle in the one cancelable field, which the
 * loading dialog's dismissal or onDestroy cancels. The order id comes from the launching Intent's
 * "orderId" extra, read again for each request.
 */
package net.bririvan.logistics.activity.homepage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.login.LoginActivity;
import net.bririvan.logistics.adapter.DepositGridViewAdapter;
import net.bririvan.logistics.base.BaseFragmentActivity;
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

@ContentView(R.layout.activity_nosurenoquote)
public class HomePageNoQuoteActivity extends BaseFragmentActivity {
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;
    /**
     * Shown when the details request fails and hidden again by any response that arrives; its
     * refresh button repeats the request.
     */
    @ViewInject(R.id.netError_ll)
    public LinearLayout netError_ll;
    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;
    @ViewInject(R.id.noSureReservation_shijian_tv)
    private TextView shijian_tv;
    @ViewInject(R.id.noQuote_luxian_tv)
    private TextView path_tv;
    @ViewInject(R.id.noQuote_qidian_tv)
    private TextView from_tv;
    @ViewInject(R.id.noQuote_zhongdian_tv)
    private TextView to_tv;
    @ViewInject(R.id.companyDetails_logo_iv)
    private ImageView img_iv;
    @ViewInject(R.id.noQuote_name_tv)
    private TextView name_tv;
    @ViewInject(R.id.noQuote_tadedingzhu_tv)
    private TextView tadedingzhu_tv;
    @ViewInject(R.id.noQuote_dingdanhao_tv)
    private TextView no_tv;
    @ViewInject(R.id.noQuote_zaizhong_tv)
    private TextView weight_tv;
    @ViewInject(R.id.noQuote_zhonglei_tv)
    private TextView type_tv;
    @ViewInject(R.id.noQuote_tiji_tv)
    private TextView bulk_tv;
    @ViewInject(R.id.noQuote_baozhengjin_gv)
    private GridView deposit_gv;
    @ViewInject(R.id.noQuote_baojia_et)
    private EditText quote_et;
    /**
     * Made visible only by initData, so the order content appears once a status-1 response has
     * been parsed.
     */
    @ViewInject(R.id.noQuote_content_sv)
    private ScrollView content_sv;

    @ViewInject(R.id.noQuote_baojia_btn)
    private Button baojia_btn;
    @ViewInject(R.id.noQuote_lianxihuozhu_btn)
    private Button lianxihuozhu_btn;


    //存储dingdanxiangqing的信息
    private OrderModel data = new OrderModel();
    /**
     * Built in initView around depositList itself, so initData only needs to call update after the
     * list has been filled.
     */
    private DepositGridViewAdapter mAdapter = null;
    //存储保证金列表
    private List<String> depositList = new ArrayList<String>();

    private ImageLoader imageLoader = null;
    private DisplayImageOptions options = null;

    /**
     * Handle of the request now running; getOrderDetails and quote each overwrite it, and it is
     * cancelled on destroy or when the loading dialog is dismissed.
     */
    private Callback.Cancelable cancelable = null;
    private Dialog loadDialog = null;
    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a request still in flight so its callbacks do not reach the views of a destroyed
        // activity.
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    /**
     * 请求网络，获取订单信息
     */
    private void getOrderDetails() {
        loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaijiazai_tips));
        // Dismissing the dialog, whether by the user or by onFinished, cancels the current request
        // and clears the handle.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Indexlogistics/orderInside");
        // A missing extra gives id 0, which is still sent.
        params.addBodyParameter("id", getIntent().getIntExtra("orderId", 0) + "");
        Log.d("qqq", getIntent().getIntExtra("orderId", 0) + "");
        // The returned handle is kept so the dialog or onDestroy can cancel this request.
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                // Any response that arrives, even one with a non-1 status, hides the network-error
                // panel.
                netError_ll.setVisibility(View.GONE);
                JSONObject jo = JSONObject.parseObject(json);
                //请求成功
                if (1 == jo.getIntValue("status")) {
                    JSONObject djo = jo.getJSONObject("data");
                    // A fresh model replaces the old one so no field from an earlier load
                    // survives; the order id is taken from the Intent, not from the response.
                    data = new OrderModel();
                    data.setOrderId(getIntent().getIntExtra("orderId", 0));
                    data.setOrderNo(djo.getString("order_sn"));
                    data.setUserName(djo.getString("user_name"));
                    data.setCompanyImg(djo.getString("user_img"));
                    data.setUserPhone(djo.getString("order_user_phone"));
                    data.setUserRemarks(djo.getString("order_remake"));
                    data.setFrom(djo.getString("order_depart_city"));
                    data.setFromDetails(djo.getString("order_depart_details"));
                    data.setTo(djo.getString("order_des_city"));
                    data.setToDetails(djo.getString("order_des_details"));
                    data.setCargoBulk(djo.getString("order_bulk"));
                    data.setCargoWeight(djo.getString("order_weight"));
                    data.setCargoType(djo.getString("order_cargo_type"));
                    data.setTime(djo.getString("order_time"));
                    // The cash array may be absent; a missing or empty array leaves depositList as
                    // it was, otherwise each element is appended in its string form.
                    JSONArray mja = djo.getJSONArray("cash");
                    if (mja != null && mja.size() > 0) {
                        for (int i = 0; i < mja.size(); i++) {
                            depositList.add(mja.getString(i));
                        }
                    }
                    initData();
                } else {
                    CommonUtil.showAlert(HomePageNoQuoteActivity.this, jo.getString("message"));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isHttpError) {
                CommonUtil.showToast(HomePageNoQuoteActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
                // Only the error panel is shown; content_sv keeps whatever visibility it already
                // had.
                netError_ll.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished() {
                // Runs after both success and error; dismissing fires the listener that cancels
                // and clears the handle.
                loadDialog.dismiss();
            }

            @Override
            public void onStarted() {
                loadDialog.show();
            }
        });
    }

    /**
     * Order matters: the image loader and the adapter must exist before the asynchronous success
     * path calls initData, which uses imageLoader, options and mAdapter.
     */
    private void init() {
        initImageLoader();
        initView();
        getOrderDetails();
        initListener();
    }

    /**
     * 初始化view
     */
    private void initView() {
        title_name_tv.setText(R.string.dingdanxiangqing);
        mAdapter = new DepositGridViewAdapter(this, depositList);
        deposit_gv.setAdapter(mAdapter);
    }

    /**
     * 根据网络返回的数据，配置页面
     */
    private void initData() {
        content_sv.setVisibility(View.VISIBLE);
        imageLoader.displayImage(data.getCompanyImg(), img_iv, options);
        name_tv.setText(getString(R.string.huozhu) + data.getUserName());
        // A null or empty remark leaves just the label, so the text "null" is never appended.
        if (data.getUserRemarks() == null || data.getUserRemarks().equals("")) {
            tadedingzhu_tv.setText(getString(R.string.tadedingzhu));
        } else {
            tadedingzhu_tv.setText(getString(R.string.tadedingzhu) + data.getUserRemarks());
        }
        Log.i("aea", "*" + data.getUserRemarks());

        no_tv.setText(data.getOrderNo());
        // For a from city "A" and a to city "B" the route reads "A-B".
        path_tv.setText(data.getFrom() + "-" + data.getTo());
        // Weight and volume get the unit strings R.string.t and R.string.m3 appended; for example,
        // a weight of "5" becomes "5" followed by the t string.
        weight_tv.setText(data.getCargoWeight() + getString(R.string.t));
        type_tv.setText(data.getCargoType());
        bulk_tv.setText(data.getCargoBulk() + getString(R.string.m3));
        from_tv.setText(data.getFromDetails());
        to_tv.setText(data.getToDetails());
        shijian_tv.setText(data.getTime());
        // Tells the grid that depositList, which the adapter already holds, now has the loaded
        // entries.
        mAdapter.update(depositList);
    }

    /**
     * 监听器设置
     */
    private void initListener() {
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOrderDetails();
            }
        });
        lianxihuozhu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation and shows the stored phone number before dialling.
                final AlertDialog dialog = CommonUtil.createDialog(HomePageNoQuoteActivity.this, false);
                CommonUtil.initDailogAndShow(dialog, getResources().getString(R.string.shifoubodadianhua_tips),
                        data.getUserPhone(), getResources().getString(R.string.queding), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ACTION_CALL dials directly instead of opening the dialer; if
                                // starting it throws, for example without the call permission, the
                                // exception text is toasted and the dialog still closes.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + data.getUserPhone()));
                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    CommonUtil.showToast(HomePageNoQuoteActivity.this, e.toString());
                                }
                                dialog.dismiss();
                            }
                        }, getResources().getString(R.string.quxiao), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
            }
        });
        baojia_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first CompanyInfoModel row in the local database supplies the token; with no
                // row, the user is offered LoginActivity instead of a submission.
                final DbUtils db = new DbUtils(HomePageNoQuoteActivity.this);
                CompanyInfoModel userInfo = db.findFirst(CompanyInfoModel.class);
                if (userInfo == null) {
                    final AlertDialog dialog = CommonUtil.createDialog(HomePageNoQuoteActivity.this, false);
                    CommonUtil.initDailogAndShow(dialog, getString(R.string.tishi), getResources().getString(R.string.weidenglu_tips),
                            getResources().getString(R.string.yes), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivity(new Intent(HomePageNoQuoteActivity.this, LoginActivity.class));
                                    dialog.dismiss();
                                }
                            }, getResources().getString(R.string.no), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    // Only emptiness is checked here; the text goes to the server exactly as
                    // typed.
                    if (TextUtils.isEmpty(quote_et.getText())) {
                        CommonUtil.showAlert(HomePageNoQuoteActivity.this, getResources().getString(R.string.baojia_hint));
                    } else {
                        quote(userInfo.getToken());
                    }
                }
            }
        });
    }

    /**
     * 提交报价
     */
    private void quote(String token) {
        // Reuses loadDialog and cancelable, so starting a quote replaces the references held for
        // the details request.
        loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaitijiao_tips));
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Indexlogistics/logiOffer");
        params.addBodyParameter("id", getIntent().getIntExtra("orderId", 0) + "");
        params.addBodyParameter("token", token);
        params.addBodyParameter("money", quote_et.getText().toString());
        Log.i("aqe", "价格" + quote_et.getText().toString());
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                // On status 1 a "changeCompanyInfo" broadcast is sent so other screens can
                // refresh, and then this screen closes; other statuses show the server message and
                // keep the entered price.
                if (1 == jo.getIntValue("status")) {
                    CommonUtil.showToast(HomePageNoQuoteActivity.this, getString(R.string.baojia_succeed_tips));
                    final Intent mIntent = new Intent("changeCompanyInfo");
                    sendBroadcast(mIntent);
                    finish();
                } else {
                    CommonUtil.showAlert(HomePageNoQuoteActivity.this, jo.getString("message"));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isHttpError) {
                // On a network failure the activity stays open with the price still entered, so
                // the user can retry.
                CommonUtil.showToast(HomePageNoQuoteActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
            }

            @Override
            public void onFinished() {
                loadDialog.dismiss();
            }

            @Override
            public void onStarted() {
                loadDialog.show();
            }

        });
    }

    /**
     * 图片加载器设置
     */
    private void initImageLoader() {
        // Uses the shared ImageLoader instance; the options show a placeholder while loading and
        // for empty URLs, show an error image on failure, cache in memory only and round the
        // corners with radius 10.
        imageLoader = ImageLoader.getInstance();
        // ImageLoader options to display
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading_empty_square_img)
                .showImageForEmptyUri(R.drawable.loading_empty_square_img)
                .showImageOnFail(R.drawable.loading_error_square_img)
                .cacheInMemory(true).cacheOnDisc(false)
                .displayer(new RoundedBitmapDisplayer(10)).build();
    }
}
