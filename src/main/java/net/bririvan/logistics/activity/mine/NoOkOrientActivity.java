/*
 * Shows one order's tracking page in a WebView and turns taps on that page into native actions.
 * onCreate calls init, which sets the title texts, posts the order id and stored token to fetch
 * the page url, phone and goods flag, then wires the listeners. The page requests actions by
 * navigating to fixed marker URLs. shouldOverrideUrlLoading maps them to a call prompt, a
 * logistics form, or confirmation dialogs that post delivery or exhibit confirmations, and the
 * title's right text cancels the order after a prompt. All requests share the cancelable handle
 * and loadDialog, and a successful cancel or confirmation closes the activity.
 */
package net.bririvan.logistics.activity.mine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 说明:订单详情()
 */

@ContentView(R.layout.activity_nookorient)
public class NoOkOrientActivity extends BaseFragmentActivity{
    @ViewInject(R.id.common_title_right_tv)
    private TextView title_right_tv;
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;
    @ViewInject(R.id.noOkOrient_conten_wv)
    private WebView conten_wv;

    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;
    @ViewInject(R.id.netError_ll)
    public LinearLayout netError_ll;

    /**
     * Handle of the request in flight; each of the four request methods overwrites it, and both
     * the dialog dismiss listeners and onDestroy cancel through it.
     */
    private Callback.Cancelable cancelable = null;
    /**
     * Recreated for every request: shown in onStarted, dismissed in onFinished, and its dismiss
     * listener cancels the request through cancelable.
     */
    private Dialog loadDialog = null;
    private String url = "";
    /**
     * Phone number from the server, shown as the call prompt's message and used to build the tel:
     * URI.
     */
    private String phone = "";
    /**
     * Copied from the server's is_goods; initData shows the cancel entry only when it is 0 and
     * hides it for any other value.
     */
    private int isGood = 1;
    /**
     * Holds the intent that opens the logistics form for request code 1007.
     */
    private Intent intent = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a request that is still running when the screen closes.
        if(cancelable!=null){
            cancelable.cancel();
        }
    }

    /**
     * Fetches the data that drives the page; init calls it first and the network error panel's
     * refresh button calls it again.
     */
    private void getOrderDetails(){
        loadDialog = CommonUtil.getLoadingDialog(this,this.getResources().getString(R.string.zhengzaijiazai_tips));
        // Whenever the dialog closes, including the dismiss in onFinished, the request is
        // cancelled and the handle cleared, so closing the dialog early abandons the fetch.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(cancelable!=null){
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        // The token comes from the first stored CompanyInfoModel; with none stored, an empty token
        // is sent.
        DbUtils db = new DbUtils(this);
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        String token = "";
        if(companyInfo!=null){
            token = companyInfo.getToken();
        }

        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Weblogistics/trackGoods");
        // The order id comes from the launching intent; if the extra is missing, "0" is sent.
        params.addBodyParameter("id",""+getIntent().getIntExtra("orderId",0));
        params.addBodyParameter("token",token);
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // Any response that arrives hides the error panel, even one whose status reports
                // failure.
                netError_ll.setVisibility(View.GONE);
                JSONObject jo = JSONObject.parseObject(result);
                // Status 1 is success: url, phone and is_goods are copied into fields before
                // initData reads them; any other status shows the server's message and leaves the
                // fields unchanged.
                if(1==jo.getIntValue("status")){
                    JSONObject djo = jo.getJSONObject("data");
                    url = djo.getString("url");
                    phone = djo.getString("phone");
                    isGood = djo.getIntValue("is_goods");
                    initData();
                } else {
                    CommonUtil.showAlert(NoOkOrientActivity.this,jo.getString("message"));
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
                CommonUtil.showToast(NoOkOrientActivity.this,NoOkOrientActivity.this.getResources().getString(R.string.wangluolianjieyichang_tips));
                // The error panel's refresh button repeats this fetch.
                netError_ll.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * getOrderDetails only starts the request, so the page itself is loaded later, from initData
     * in the success callback.
     */
    private void init(){
        initView();
        getOrderDetails();
        initListener();
    }

    private void initView(){
        title_name_tv.setText(R.string.dingdanxiangqing);
        title_right_tv.setText(R.string.quxiaodingdan);
    }

    private void initData(){
        if(url!=null)
            conten_wv.loadUrl("http://"+url);
        if(isGood==0){
            title_right_tv.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the entry's space in the title bar.
            title_right_tv.setVisibility(View.INVISIBLE);
        }
    }

    private void initListener(){
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reruns the full fetch, including a new loading dialog.
                getOrderDetails();
            }
        });
        title_right_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling needs confirmation: "yes" calls cancelOrder and closes the dialog,
                // while "no" only closes it.
                final AlertDialog dialog = CommonUtil.createDialog(NoOkOrientActivity.this, false);
                CommonUtil.initDailogAndShow(dialog,NoOkOrientActivity.this.getString(R.string.tishi),NoOkOrientActivity.this.getResources().getString(R.string.quxiaodingdan_tips),NoOkOrientActivity.this.getResources().getString(R.string.yes),new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelOrder();
                        dialog.dismiss();
                    }
                },NoOkOrientActivity.this.getResources().getString(R.string.no),new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        // The page asks for actions by navigating to fixed marker URLs; each match is compared
        // exactly, trailing slash included, and opens the matching native flow.
        conten_wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if("http://192.168.1.30/".equals(url)){//拨打电话
                    final AlertDialog dialog = CommonUtil.createDialog(NoOkOrientActivity.this, false);
                    CommonUtil.initDailogAndShow(dialog,NoOkOrientActivity.this.getResources().getString(R.string.shifoubodadianhua_tips),NoOkOrientActivity.this.phone,NoOkOrientActivity.this.getResources().getString(R.string.queding),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_CALL places the call directly instead of opening the dialer;
                            // if starting it throws, for example without call permission, a toast
                            // reports the failure and the dialog still closes.
                            Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + NoOkOrientActivity.this.phone));//直接拨打该电话号码
                            try{
                                startActivity(intent);
                            } catch (Exception e){
                                CommonUtil.showToast(NoOkOrientActivity.this,NoOkOrientActivity.this.getResources().getString(R.string.qidong_fail_tips));
                            }
                            dialog.dismiss();
                        }
                    },NoOkOrientActivity.this.getResources().getString(R.string.quxiao),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else if("http://192.168.1.33/".equals(url)){//待物流公司发货，填回物流单号
                    // Passes on the same order id; the form's result comes back under 1007, which
                    // onActivityResult uses to reload the page.
                    intent = new Intent(NoOkOrientActivity.this,FillInLogisticsInformationActivity.class);
                    intent.putExtra("orderId",NoOkOrientActivity.this.getIntent().getIntExtra("orderId",0));
                    startActivityForResult(intent,1007);
                } else if("http://192.168.1.31/".equals(url)){//配送确认
                    // Confirmation for delivery: "yes" posts it through deliveryConfirmine, "no"
                    // only closes the dialog.
                    final AlertDialog dialog = CommonUtil.createDialog(NoOkOrientActivity.this, false);
                    CommonUtil.initDailogAndShow(dialog,NoOkOrientActivity.this.getString(R.string.tishi),NoOkOrientActivity.this.getResources().getString(R.string.querensongda_tips),NoOkOrientActivity.this.getResources().getString(R.string.yes),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deliveryConfirmine();
                            dialog.dismiss();
                        }
                    },NoOkOrientActivity.this.getResources().getString(R.string.no),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else if("http://192.168.1.32/".equals(url)){//展品上货确认
                    // Confirmation for loading exhibit goods: "yes" posts it through
                    // exhibitGoodsConfirmine, "no" only closes the dialog.
                    final AlertDialog dialog = CommonUtil.createDialog(NoOkOrientActivity.this, false);
                    CommonUtil.initDailogAndShow(dialog,NoOkOrientActivity.this.getString(R.string.tishi),NoOkOrientActivity.this.getResources().getString(R.string.querenshanghuo_tips),NoOkOrientActivity.this.getResources().getString(R.string.yes),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exhibitGoodsConfirmine();
                            dialog.dismiss();
                        }
                    },NoOkOrientActivity.this.getResources().getString(R.string.no),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
                // Returning true for every URL means the WebView never navigates by itself, so any
                // link that matches no marker is ignored.
                return true;
            }
        });
    }

    /*
     * 取消订单
     */
    private void cancelOrder(){
        // Follows the same loading dialog and token steps as getOrderDetails but posts to
        // orderCancel; success shows a fixed toast and closes the screen, a failing status shows
        // the server's message and stays, and a network error shows only a toast, not the error
        // panel.
        loadDialog = CommonUtil.getLoadingDialog(this,this.getResources().getString(R.string.zhengzaitijiao_tips));
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(cancelable!=null){
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        DbUtils db = new DbUtils(this);
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        String token = "";
        if(companyInfo!=null){
            token = companyInfo.getToken();
        }

        // The order id and token are sent the same way as in the fetch.
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Orderlogistics/orderCancel");
        params.addBodyParameter("id",""+getIntent().getIntExtra("orderId",0));
        params.addBodyParameter("token",token);
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jo = JSONObject.parseObject(result);
                if(1==jo.getIntValue("status")){
                    CommonUtil.showToast(NoOkOrientActivity.this,NoOkOrientActivity.this.getResources().getString(R.string.quxiaodingdan_succeed_tips));
                    // Closing the screen ends its use, so the page is not reloaded after
                    // cancelling.
                    finish();
                } else {
                    CommonUtil.showAlert(NoOkOrientActivity.this,jo.getString("message"));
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
                CommonUtil.showToast(NoOkOrientActivity.this,NoOkOrientActivity.this.getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }

    /*
     * 配送确认收货
     */
    private void deliveryConfirmine(){
        // Posts the delivery confirmation to orderAttain with the same id, token and dialog
        // handling as cancelOrder; on success the toast shows the server's own message before the
        // screen closes.
        loadDialog = CommonUtil.getLoadingDialog(this,this.getResources().getString(R.string.zhengzaitijiao_tips));
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(cancelable!=null){
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        DbUtils db = new DbUtils(this);
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        String token = "";
        if(companyInfo!=null){
            token = companyInfo.getToken();
        }

        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/orderlogistics/orderAttain");
        params.addBodyParameter("id",""+getIntent().getIntExtra("orderId",0));
        params.addBodyParameter("token",token);
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jo = JSONObject.parseObject(result);
                if(1==jo.getIntValue("status")){
                    // Unlike cancelOrder, the success toast text comes from the response.
                    CommonUtil.showToast(NoOkOrientActivity.this,jo.getString("message"));
                    finish();
                } else {
                    CommonUtil.showAlert(NoOkOrientActivity.this,jo.getString("message"));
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
                CommonUtil.showToast(NoOkOrientActivity.this,NoOkOrientActivity.this.getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }

    /*
     * 展品上货确认
     */
    private void exhibitGoodsConfirmine(){
        // Posts the exhibit goods confirmation to affirmGoods; it is built the same way as
        // deliveryConfirmine, and success shows the server's message and closes the screen.
        loadDialog = CommonUtil.getLoadingDialog(this,this.getResources().getString(R.string.zhengzaitijiao_tips));
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(cancelable!=null){
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        DbUtils db = new DbUtils(this);
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        String token = "";
        if(companyInfo!=null){
            token = companyInfo.getToken();
        }

        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Orderlogistics/affirmGoods");
        params.addBodyParameter("id",""+getIntent().getIntExtra("orderId",0));
        params.addBodyParameter("token",token);
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jo = JSONObject.parseObject(result);
                if(1==jo.getIntValue("status")){
                    // A failing status below keeps the screen open so the user can try again from
                    // the page.
                    CommonUtil.showToast(NoOkOrientActivity.this,jo.getString("message"));
                    finish();
                } else {
                    CommonUtil.showAlert(NoOkOrientActivity.this,jo.getString("message"));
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
                CommonUtil.showToast(NoOkOrientActivity.this,NoOkOrientActivity.this.getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; any other result code leaves the page as it is.
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case 1007:
                    // addSuccess defaults to false, so the page reloads only when the form reports
                    // true; reloading the stored url lets the page show the newly entered
                    // logistics details.
                    boolean addSuccess = data.getBooleanExtra("addSuccess",false);
                    if(addSuccess){
                        conten_wv.loadUrl("http://" + url);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
