/*
 * Shows either the law text or the registration agreement in a WebView, chosen by the "type"
 * intent extra. initView reads the type and sets the title. getRelevantLawsData then asks the
 * server for the article's address under the matching key, and initData loads it. No login token
 * is sent. Dismissing the loading dialog or destroying the activity cancels the pending request.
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
 * @类功能说明 相关法律和注册协议
 */
@ContentView(R.layout.activity_relevant_laws)
public class RelevantLawsActivity extends BaseFragmentActivity {
    /**
     * header title
     */
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;

    /**
     * 网址
     */
    private String url = "";

    @ViewInject(R.id.relevantLaws_content_wv)
    private WebView content_wv;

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
     * 接口请求控制
     */
    private Callback.Cancelable cancelable = null;
    /**
     * 加载提示框
     */
    private Dialog loadDialog = null;

    /**
     * 跳转意图
     */
    private Intent intent = null;

    /**
     * 1 selects the law article and 2 the registration agreement. initView sets it from the intent
     * before any request is sent.
     */
    private int type = 1;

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
     * 从网络中获取关于东华航相关法律和注册协议
     */
    private void getRelevantLawsData() {
        loadDialog = CommonUtil.getLoadingDialog(RelevantLawsActivity.this, getResources().getString(R.string.zhengzaijiazai_tips));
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
        // A type other than 1 or 2 sends the request without a key parameter, leaving the result
        // to the server.
        if (1 == type) {
            params.addBodyParameter("key", "law");
        } else if (2 == type) {
            params.addBodyParameter("key", "register");
        }

        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                netError_ll.setVisibility(View.GONE);

                JSONObject jo = JSONObject.parseObject(json);
                if (1 == jo.getIntValue("status")) {
                    JSONObject djo = jo.getJSONObject("data");
                    // url is null when the server omits it, and initData then skips loading.
                    url = djo.getString("url");
                    initData();
                } else {
                    CommonUtil.showAlert(RelevantLawsActivity.this, jo.getString("message"));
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
                CommonUtil.showToast(RelevantLawsActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
                netError_ll.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 初始化
     */
    private void init() {
        // initView must run first because it sets type, which picks both the title and the request
        // key.
        initView();
        getRelevantLawsData();
        initListener();
    }

    /**
     * 初始化SCREEN、TITLE等UI
     */
    private void initView() {
        type = getIntent().getIntExtra("type", 1);
        // Any other type leaves the title as the layout defines it.
        if (1 == type) {
            title_name_tv.setText(getString(R.string.xiangguanfalv));
        } else if (2 == type) {
            title_name_tv.setText(getString(R.string.donghuahangxieyi2));
        }
    }

    /**
     * 设置从网络中获取的数据
     */
    private void initData() {
        if(url != null){
            content_wv.loadUrl("http://" + url);
        }
    }

    /**
     * 初始化事件处理函数
     */
    private void initListener() {
        // Refresh reuses the current type, so it fetches the same article again.
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRelevantLawsData();
            }
        });
    }
}
