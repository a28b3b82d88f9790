/*
 * Asks the server for a tracking page for one order and shows it in a WebView. init sets the title
 * and sends the request, carrying the order id from the intent and the stored login token. It then
 * installs the listeners. A successful reply stores the page address and a phone number in fields,
 * and initData loads the page. Dismissing the loading dialog cancels the pending request, and
 * onDestroy cancels it too. Link taps inside the page are caught by the WebViewClient instead of
 * being followed.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
 * @类功能说明 确认送达
 */
@ContentView(R.layout.activity_nookorient)
public class OkOrientActivity extends BaseFragmentActivity {
    /**
     * header title
     */
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;

    /**
     * 没有网络的页面
     */
    @ViewInject(R.id.netError_ll)
    public LinearLayout netError_ll;
    /**
     * 刷新按钮
     */
    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;

    /**
     * Loaded only after a successful reply; until then it stays empty.
     */
    @ViewInject(R.id.noOkOrient_conten_wv)
    private WebView conten_wv;

    /**
     * 接口请求控制
     */
    private Callback.Cancelable cancelable = null;
    /**
     * 加载提示框
     */
    private Dialog loadDialog = null;

    /**
     * 连接地址
     */
    private String url = "";

    /**
     * 电话号码
     */
    private String phone = "";

    /**
     * 跳转意图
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

        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    /**
     * 从网络中获取订单信息
     */
    private void getOrderDetails() {

        loadDialog = CommonUtil.getLoadingDialog(OkOrientActivity.this, getResources().getString(R.string.zhengzaijiazai_tips));
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        // 判断当前有没有登录
        DbUtils db = new DbUtils(this);
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        // With no stored login record the request still goes out, carrying an empty token.
        String token = "";
        if (companyInfo != null) {
            token = companyInfo.getToken();
        }

        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Weblogistics/trackDone");
        // A missing "orderId" extra defaults to 0 and is sent as "0".
        params.addBodyParameter("id", "" + getIntent().getIntExtra("orderId", 0));
        params.addBodyParameter("token", token);

        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                // Hidden on any reply, including one with a failed status.
                netError_ll.setVisibility(View.GONE);

                JSONObject jo = JSONObject.parseObject(json);
                if (1 == jo.getIntValue("status")) {
                    JSONObject djo = jo.getJSONObject("data");

                    // Both values are read straight from the "data" object and are null if the
                    // server omits them.
                    url = djo.getString("url");
                    phone = djo.getString("phone");

                    initData();
                } else {
                    CommonUtil.showAlert(OkOrientActivity.this, jo.getString("message"));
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
                CommonUtil.showToast(OkOrientActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
                // Shows the error panel, whose refresh button sends this request again with a new
                // loading dialog.
                netError_ll.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 初始化
     */
    private void init() {
        initView();
        getOrderDetails();
        initListener();
    }

    /**
     * 初始化SCREEN、TITLE等UI
     */
    private void initView() {
        title_name_tv.setText(R.string.dingdanxiangqing);
    }

    /**
     * 设置从网络中获取的数据
     */
    private void initData() {
        if(url != null){
            conten_wv.loadUrl("http://" + url);
        }
    }

    /**
     * 初始化事件处理函数
     */
    private void initListener() {
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOrderDetails();
            }
        });

        conten_wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true for every URL keeps the WebView from navigating. Two fixed
                // addresses are matched exactly, each showing an alert with its own label followed
                // by the URL, and any other URL shows a third label.
                if("http://192.168.1.0/".equals(url)){
                    CommonUtil.showAlert(OkOrientActivity.this, "拨打电话" + url);
                }else if("http://192.168.1.1/".equals(url)) {
                    CommonUtil.showAlert(OkOrientActivity.this, "确认送达" + url);
                } else{
                    CommonUtil.showAlert(OkOrientActivity.this, "不知道什么" + url);
                }
                return true;
            }
        });
    }
}
