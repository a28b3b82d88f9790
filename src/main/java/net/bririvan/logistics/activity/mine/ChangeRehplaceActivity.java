/*
 * Edits the company's six arrival places. initData fills six fields from the first stored
 * CompanyInfoModel row, and the submit button posts all six texts along with the stored token. On
 * success the six values returned in "data" are written back to the stored row, a
 * "changeCompanyInfo" broadcast is sent, and the screen finishes. The activity registers its own
 * receiver for that action in initView and unregisters it in onDestroy, so the two calls pair up
 * over its lifetime. Failures show the server's message or a network toast and leave the fields as
 * typed.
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
import android.view.WindowManager;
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
 * 公司信息 - 到达地点
 */

@ContentView(R.layout.activity_change_rehplace)
public class ChangeRehplaceActivity extends BaseFragmentActivity {

	@ViewInject(R.id.common_title_name_tv)
	private TextView title_name_tv;

	/**
	 * The six fields map in order to arrive_one through arrive_six, both when shown and when
	 * posted.
	 */
	@ViewInject(R.id.companyinfo_daodaone_et)
	private TextView daodaone_et;

	@ViewInject(R.id.companyinfo_daodatwo_et)
	private TextView daodatwo_et;

	@ViewInject(R.id.companyinfo_daodathree_et)
	private TextView daodathree_et;

	@ViewInject(R.id.companyinfo_daodafour_et)
	private TextView daodafour_et;

	@ViewInject(R.id.companyinfo_daodafive_et)
	private TextView daodafive_et;

	@ViewInject(R.id.companyinfo_daodasix_et)
	private TextView daodasix_et;

	/**
	 * The submit control, even though it is typed as TextView.
	 */
	@ViewInject(R.id.register_second_tijiaoziliao_button)
	private TextView tijiaoziliao_button;

	/**
	 * Cached copy of the stored row, refreshed by each initData call.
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
		// 进入页面时隐藏软键盘
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a submit still in flight when the screen closes.
		if (cancelable != null) {
			cancelable.cancel();
		}
		// Pairs with the registration in initView; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so init must have run.
		unregisterReceiver(mBroadcastReceiver);
	}

	private void init() {
		initView();
		initData();
		initListener();
	}

	private void initView() {
		// Registering here, at the start of init, matches the unregister in onDestroy.
		registerBoradcastReceiver();
		title_name_tv.setText(R.string.daodadidian);

		// db must exist before initData, which runs right after initView.
		db = new DbUtils(this);
	}

	// 获取显示数据
	private void initData() {
		companyInfo = db.findFirst(CompanyInfoModel.class);

		if (companyInfo != null) {
			// A null stored value shows as an empty field.
			daodaone_et.setText(companyInfo.getArrive_one());
			daodatwo_et.setText(companyInfo.getArrive_two());
			daodathree_et.setText(companyInfo.getArrive_three());
			daodafour_et.setText(companyInfo.getArrive_four());
			daodafive_et.setText(companyInfo.getArrive_five());
			daodasix_et.setText(companyInfo.getArrive_six());
		}
	}

	private void initListener() {
		tijiaoziliao_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				changeInfo();
			}
		});
	}

	// 修改到达地点
	private void changeInfo() {
		loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaitijiao_tips));
		// Dismissing the dialog cancels the pending request and nulls cancelable, so it is not
		// cancelled twice.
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

		RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminextend/changeArrive");
		params.addBodyParameter("token", token);
		params.addBodyParameter("arrive_one", daodaone_et.getText().toString());
		params.addBodyParameter("arrive_two", daodatwo_et.getText().toString());
		params.addBodyParameter("arrive_three", daodathree_et.getText().toString());
		params.addBodyParameter("arrive_four", daodafour_et.getText().toString());
		params.addBodyParameter("arrive_five", daodafive_et.getText().toString());
		// All six fields are sent on every submit, including empty ones.
		params.addBodyParameter("arrive_six", daodasix_et.getText().toString());

		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(String json) {
				// 解析json数据
				JSONObject jo = JSONObject.parseObject(json);
				if (1 == jo.getIntValue("status")) {
					// The server echoes the saved places in "data", which must be present for the
					// lines below.
					JSONObject djo = jo.getJSONObject("data");

					// 更新数据库
					CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
					// The stored row takes the values from the response rather than the typed
					// text, so it holds what the server returned; a stored row must exist.
					companyInfo.setArrive_one(djo.getString("arrive_one"));
					companyInfo.setArrive_two(djo.getString("arrive_two"));
					companyInfo.setArrive_three(djo.getString("arrive_three"));
					companyInfo.setArrive_four(djo.getString("arrive_four"));
					companyInfo.setArrive_five(djo.getString("arrive_five"));
					companyInfo.setArrive_six(djo.getString("arrive_six"));
					db.update(companyInfo);

					CommonUtil.showToast(ChangeRehplaceActivity.this, jo.getString("message"));
					// 发送广播
					Intent mIntent = new Intent("changeCompanyInfo");
					// This activity's own receiver also gets this broadcast and calls initData
					// again.
					sendBroadcast(mIntent);

					// 重新获取内容
					initData();

					// The screen closes after a successful save; on failure it stays open with the
					// typed values.
					finish();
				} else {
					CommonUtil.showAlert(ChangeRehplaceActivity.this, jo.getString("message"));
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
				CommonUtil.showToast(ChangeRehplaceActivity.this, 
						getResources().getString(R.string.wangluolianjieyichang_tips));
			}
		});
	}

	/**
	 * Refills the six fields from the database whenever "changeCompanyInfo" is broadcast,
	 * including by this screen's own save.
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
	 * Registers for the same action string that changeInfo broadcasts and that onDestroy
	 * unregisters.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("changeCompanyInfo");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
}
