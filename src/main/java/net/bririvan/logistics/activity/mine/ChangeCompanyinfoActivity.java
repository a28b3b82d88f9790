/*
 * Edits the company's brief text. initData fills the input from the first stored CompanyInfoModel
 * row, and tapping the title's right text posts the edited value under key "brief" along with the
 * stored token. On success the stored row's brief is updated, a "changeCompanyInfo" broadcast is
 * sent, and the activity finishes. On failure it shows the server's message or a network toast,
 * and the screen stays open for another try.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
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
 * 公司信息 - 公司简介
 */

@ContentView(R.layout.activity_change_companyinfo)
public class ChangeCompanyinfoActivity extends BaseFragmentActivity {

	@ViewInject(R.id.common_title_name_tv)
	private TextView title_name_tv;

	@ViewInject(R.id.common_title_right_tv)
	private TextView title_right_tv;

	/**
	 * Typed as TextView but holds the editable brief; its text is both shown and posted.
	 */
	@ViewInject(R.id.companyinfo_jianjie_et)
	private TextView input_et;

	/**
	 * Cached copy of the stored row, refreshed on each initData call.
	 */
	private CompanyInfoModel companyInfo = null;

	// 网络请求接口
	private Callback.Cancelable cancelable = null;

	private Dialog loadDialog = null;

	// 操作数据库
	private DbUtils db = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a submit still in flight when the screen closes.
		if (cancelable != null) {
			cancelable.cancel();
		}
	}

	private void init() {
		initView();
		initData();
		initListener();
	}

	private void initView() {
		title_name_tv.setText(R.string.gongsijianjiet);
		// 右侧“确定”保存简介
		title_right_tv.setText(R.string.queding);
		title_right_tv.setVisibility(View.VISIBLE);
		
		// db must exist before initData, which init calls next.
		db = new DbUtils(this);
	}

	// 获取显示数据
	private void initData() {
		companyInfo = db.findFirst(CompanyInfoModel.class);

		if (companyInfo != null) {
			input_et.setText(companyInfo.getBrief());
			// Clearing focus after filling keeps the field from opening in an editing state.
			input_et.clearFocus();
		}
	}

	private void initListener() {
		title_right_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeInfo();
			}
		});
	}

	// 修改公司简介
	private void changeInfo() {
		loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaitijiao_tips));
		// Dismissing the dialog, including the dismiss in onFinished, cancels the request and
		// nulls cancelable so it is not cancelled twice.
		loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});

		// The row is re-read for the token; with no row an empty token is sent.
		CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
		String token = "";
		if (companyInfo != null) {
			token = companyInfo.getToken();
		}

		RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminlogistics/changeInfo");
		params.addBodyParameter("token", token);
		// One field per request: "key" names the field and "value" carries the new text.
		params.addBodyParameter("key", "brief");
		params.addBodyParameter("value", input_et.getText().toString());

		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(String json) {
				// 解析json数据
				JSONObject jo = JSONObject.parseObject(json);
				if (1 == jo.getIntValue("status")) {
					jo.getJSONObject("data");

					// 更新数据库
					CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
					// Stores the text that was sent rather than a value from the response; a
					// stored row is required here because findFirst's result is used directly.
					companyInfo.setBrief(input_et.getText().toString());

					db.update(companyInfo);

					CommonUtil.showToast(ChangeCompanyinfoActivity.this, jo.getString("message"));
					// 发送广播
					Intent mIntent = new Intent("changeCompanyInfo");
					// The action string must match the one the receivers filter on.
					sendBroadcast(mIntent);

					// 重新获取内容
					initData();

					// initData refreshes the field just before the activity closes.
					finish();
				} else {
					CommonUtil.showAlert(ChangeCompanyinfoActivity.this, jo.getString("message"));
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
				CommonUtil.showToast(ChangeCompanyinfoActivity.this, 
						getResources().getString(R.string.wangluolianjieyichang_tips));
			}
		});
	}

	/**
	 * Reloads the field when a "changeCompanyInfo" broadcast arrives, once
	 * registerBoradcastReceiver has registered it.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("changeCompanyInfo")) {
				initData();
			}
		}
	};

	/**
	 * Registers mBroadcastReceiver for the same action that changeInfo broadcasts.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("changeCompanyInfo");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

}
