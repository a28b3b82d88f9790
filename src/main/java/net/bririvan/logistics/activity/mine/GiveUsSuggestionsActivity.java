package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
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

import org.xutils.common.Callback.Cancelable;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Description:意见反馈
 */
@ContentView(R.layout.activity_give_us_suggestions)
public class GiveUsSuggestionsActivity extends BaseFragmentActivity {
	@ViewInject(R.id.common_title_name_tv)
	private TextView title_name_tv;
	@ViewInject(R.id.giveUsSuggestions_content_wv)
	private WebView content_wv;
	@ViewInject(R.id.giveUsSuggestions_et)
	private EditText suggestions_et;
	@ViewInject(R.id.giveUsSuggestions_btn)
	private Button send_btn;
	@ViewInject(R.id.netError_ll)
	public LinearLayout netError_ll;
	@ViewInject(R.id.netError_refresh_btn)
	public Button refresh_btn;
	/**
	 * Holds host and path without a scheme, as taken from the reply's "url" field.
	 */
	private String url = "";
	private DbUtils db = null;
	/**
	 * Handle of the request in flight; a loading dialog's dismiss listener cancels it and sets it
	 * to null, and onDestroy cancels it too.
	 */
	private Cancelable cancelable = null;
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
		if (this.cancelable != null) {
			this.cancelable.cancel();
		}
	}

	private void getGiveUsSuggestionsData() {
		this.loadDialog = CommonUtil.getLoadingDialog(this, getResources()
				.getString(R.string.zhengzaijiazai_tips));
		this.loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});
		RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Else/getArticlePath");
		// The "suggest" key selects which page path the server returns.
		params.addBodyParameter("key", "suggest");
		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(String json) {
				// Any reply, even one with a status other than 1, hides the error panel, because
				// the network request itself got through.
				netError_ll.setVisibility(View.GONE);
				JSONObject jo = JSONObject.parseObject(json);
				if (1 == jo.getIntValue("status")) {
					JSONObject djo = jo.getJSONObject("data");
					// getString returns null when "data" has no "url" field, which the null check
					// in initData handles.
					url = djo.getString("url");
					initData();
				} else {
					CommonUtil.showAlert(GiveUsSuggestionsActivity.this,
							jo.getString("message"));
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
				CommonUtil.showToast(GiveUsSuggestionsActivity.this,
						getResources().getString(R.string.wangluolianjieyichang_tips));
				// The panel stays visible until a later request gets any reply, and its refresh
				// button is the way to retry.
				netError_ll.setVisibility(View.VISIBLE);
			}
		});
	}

	private void init() {
		initView();
		getGiveUsSuggestionsData();
		initListener();
	}

	private void initView() {
		this.title_name_tv.setText(getString(R.string.geiwomenjianyi));
	}

	private void initData() {
		if (this.url != null)
		this.content_wv.loadUrl("http://" + url);
	}

	private void initListener() {
		this.refresh_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getGiveUsSuggestionsData();
			}
		});
		this.send_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendSuggestions();
			}
		});
		this.suggestions_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
										int count) {
				// The button is toggled on every text change: any character enables it and
				// clearing the field disables it.
				if (!TextUtils.isEmpty(s)) {
					send_btn.setEnabled(true);
				} else {
					send_btn.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void sendSuggestions() {
		this.loadDialog = CommonUtil.getLoadingDialog(this, getResources()
				.getString(R.string.zhengzaitijiao_tips));
		this.loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});
		if (this.db == null) {
			this.db = new DbUtils(this);
		}
		CompanyInfoModel companyInfo = this.db.findFirst(CompanyInfoModel.class);
		// With no stored company record the request is still sent, carrying an empty token.
		String token = "";
		if (companyInfo != null) {
			token = companyInfo.getToken();
		}
		RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminlogistics/giveSugg");
		params.addBodyParameter("token", token);
		params.addBodyParameter("content", suggestions_et.getText().toString());
		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(String json) {
				JSONObject jo = JSONObject.parseObject(json);
				if (1 == jo.getIntValue("status")) {
					CommonUtil.showToast(GiveUsSuggestionsActivity.this,
							jo.getString("message"));
					// Clearing the field fires the text watcher, which disables the send button
					// until new text is typed.
					suggestions_et.setText("");
				} else {
					// On a non-1 status the typed text is kept so the user can send it again.
					CommonUtil.showAlert(GiveUsSuggestionsActivity.this,
							jo.getString("message"));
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
				CommonUtil.showToast(GiveUsSuggestionsActivity.this,
						getResources().getString(R.string.wangluolianjieyichang_tips));
			}
		});
	}
}
