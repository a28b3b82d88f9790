/*
 * Fetches one message's page address from the server using the messageId extra and shows that page
 * in a WebView. On success it broadcasts "messageDetailsOpen" with the position extra, so the
 * message list can mark that row read, and then loads the page. On a network error it shows a
 * retry panel whose button repeats the request. Dismissing the loading dialog or destroying the
 * activity cancels the pending request.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 消息详情
 */
@ContentView(R.layout.activity_message_details)
public class MessageDetailsActivity extends BaseFragmentActivity {
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;
    @ViewInject(R.id.messageDetails_content_wv)
    private WebView content_wv;
    @ViewInject(R.id.netError_ll)
    public LinearLayout netError_ll;
    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;
    /**
     * Filled from data.url on success; the value is stored without a scheme.
     */
    private String url = "";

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
        if (null != cancelable) {
            cancelable.cancel();
        }
    }

    private void getMessageDetails() {
        loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaijiazai_tips));
        // Dismissing the dialog cancels the request and clears the handle.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (null != cancelable) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Weblogistics/messageDetails");
        // A missing messageId extra sends 0.
        params.addBodyParameter("id", "" + getIntent().getIntExtra("messageId", 0));
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                netError_ll.setVisibility(View.GONE);
                JSONObject jo = JSONObject.parseObject(json);
                if (1 == jo.getIntValue("status")) {
                    JSONObject djo = jo.getJSONObject("data");
                    url = djo.getString("url");
                    Intent in = new Intent("messageDetailsOpen");
                    // The position is forwarded unchanged, or as -1 when absent, and the list
                    // ignores indexes outside its range.
                    in.putExtra("position", getIntent().getIntExtra("position", -1));
                    // The read mark is sent only after a successful fetch, so a failed load leaves
                    // the row unread.
                    sendBroadcast(in);
                    initData();
                } else {
                    CommonUtil.showAlert(MessageDetailsActivity.this, jo.getString("message"));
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
                CommonUtil.showToast(MessageDetailsActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
                // The panel stays visible until a retry succeeds and onSuccess hides it.
                netError_ll.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 初始化方法
     */
    private void init() {
        initView();
        getMessageDetails();
        initListener();
    }

    /**
     * 初始化布局方法
     */
    private void initView() {
        title_name_tv.setText(getString(R.string.xiaoxixiangqing));

    }

    private void initData() {
        if (null != url) {
            content_wv.loadUrl("http://" + url);
        }
    }

    /**
     * 初始化监听方法
     */
    private void initListener() {
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the whole fetch, including the read broadcast when it succeeds.
                getMessageDetails();
            }
        });
    }
}
