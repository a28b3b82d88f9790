/*
 * Shows the contact-us page by asking the article API for the page address stored under the key
 * about and loading that address in a WebView. getUsData posts the request under a loading dialog;
 * a successful status stores the address in url and initData loads it, while a network error shows
 * a panel whose button repeats the request.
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
 * description: 联系我们
 */
@ContentView(R.layout.activity_contact_us)
public class ContactUsActivity extends BaseFragmentActivity {
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;
    @ViewInject(R.id.contactUs_content_wv)
    private WebView content_wv;
    @ViewInject(R.id.netError_ll)
    public LinearLayout netError_ll;
    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;

    private String url = "";

    /**
     * Request in flight; cancelled when the loading dialog is dismissed or the screen is
     * destroyed.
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
        if (cancelable != null) cancelable.cancel();
    }

    private void getUsData() {
        loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaijiazai_tips));
        // Closing the dialog cancels the request if the handle is still set, then clears it so it
        // is cancelled only once.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Else/getArticlePath");
        params.addBodyParameter("key", "about");
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // Any response hides an error panel left by an earlier failed attempt.
                netError_ll.setVisibility(View.GONE);
                JSONObject jo = JSONObject.parseObject(result);
                int status = jo.getIntValue("status");
                if (1 == status) {
                    JSONObject djo = jo.getJSONObject("data");
                    // A response without a url key leaves url null, and initData then loads
                    // nothing.
                    url = djo.getString("url");
                    initData();
                } else {
                    // A failed status only shows the server message; the WebView keeps whatever it
                    // already showed.
                    CommonUtil.showAlert(ContactUsActivity.this, jo.getString("message"));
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
                CommonUtil.showToast(ContactUsActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
                // Only network errors show the retry panel.
                netError_ll.setVisibility(View.VISIBLE);
            }
        });
    }

    private void init() {
        initView();
        getUsData();
        initListener();
    }

    private void initView() {
        title_name_tv.setText(getString(R.string.lianxiwomen));
    }

    private void initData() {
        if (url != null) {
            content_wv.loadUrl("http://" + url);
        }
    }

    private void initListener() {
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry sends the same request again under a new loading dialog.
                getUsData();
            }
        });
    }
}
