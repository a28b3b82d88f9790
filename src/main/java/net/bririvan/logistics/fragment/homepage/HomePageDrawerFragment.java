/*
 * A side drawer for the home screen that shows the stored company profile (avatar, name and
 * address) from the local database and routes taps on its menu rows. A broadcast receiver,
 * registered while the view is built and unregistered in onDestroyView, keeps the profile and the
 * new-message red dot in step with events from elsewhere. A tap with no stored profile leads to
 * login. The logout row instead shows a not-logged-in toast. Logout posts to the server, and on
 * success it clears the cached profile and the "loginUser" preferences. It then broadcasts
 * "changeCompanyInfo", which this same receiver catches to redraw the drawer as logged out.
 */
package net.bririvan.logistics.fragment.homepage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.homepage.HomePageActivity;
import net.bririvan.logistics.activity.login.LoginActivity;
import net.bririvan.logistics.activity.mine.ContactUsActivity;
import net.bririvan.logistics.activity.mine.CarManageActivity;
import net.bririvan.logistics.activity.mine.CompanyCreditListActivity;
import net.bririvan.logistics.activity.mine.CompanyInfoActivity;
import net.bririvan.logistics.activity.mine.MessageCenterActivity;
import net.bririvan.logistics.activity.mine.MyOrderActivity;
import net.bririvan.logistics.activity.mine.SettingUpActivity;
import net.bririvan.logistics.activity.mine.ZhengCheDiaoDuActivity;
import net.bririvan.logistics.base.BaseFragment;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_homepage_drawer)
public class HomePageDrawerFragment extends BaseFragment implements
		View.OnClickListener {

	@ViewInject(R.id.homepage_drawer_person_touxiang_civ)
	private ImageView img_iv; // 头像
	@ViewInject(R.id.homepage_drawer_person_name_tv)
	private TextView name_tv; // 名称
	@ViewInject(R.id.homepage_drawer_person_dizhi_tv)
	private TextView address_tv; // 地址

	@ViewInject(R.id.homePage_drawer_person_rl)
	private RelativeLayout person_rl; // 个人信息
	@ViewInject(R.id.homepage_drawer_tuichudenglu_rl)
	private RelativeLayout exit_rl; // 退出
	@ViewInject(R.id.homepage_drawer_shezhi_rl)
	private RelativeLayout settingUp_rl; // 设置
	@ViewInject(R.id.homepage_drawer_wodedingdan_rl)
	private RelativeLayout myOrder_rl; // 我的订单
	@ViewInject(R.id.homepage_drawer_gongsixinyu_rl)
	private RelativeLayout credit_rl; // 公司信誉
	@ViewInject(R.id.homepage_drawer_cheliangguanli_rl)
	private RelativeLayout carManage_rl; // 车辆管理
	@ViewInject(R.id.homepage_drawer_wodeqianbao_rl)
	private RelativeLayout myWallet_rl; // 我的钱包
	@ViewInject(R.id.homepage_drawer_xiaoxizhongxin_rl)
	private RelativeLayout message_rl; // 消息中心
	@ViewInject(R.id.homepage_drawer_zhengchediao_rl)
	private RelativeLayout zhengche_rl; // 整车调度
	@ViewInject(R.id.homepage_drawer_guangyuwomen_rl)
	private RelativeLayout aboutus_rl; // 关于我们

	@ViewInject(R.id.homepage_drawer_redDot_iv)
	private ImageView redDot_iv; // 新消息红点

	/**
	 * Set in initImageLoader, together with options, before initData first draws the avatar.
	 */
	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;

	/**
	 * Handle of the logout request that is in flight, or null; it is cancelled when the dialog is
	 * dismissed or the view is destroyed.
	 */
	private Callback.Cancelable cancelable = null;
	private Dialog loadDialog = null;

	private Intent intent = null;

	/**
	 * Created in initView; onClick creates it again if it is still null.
	 */
	private DbUtils db = null;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling first stops a pending logout callback from running against a view that is
		// being torn down.
		if (cancelable != null) {
			cancelable.cancel();
		}
		// Pairs with the registration in initView, so each created view registers the receiver
		// once and unregisters it once.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	private void init() {
		// The order matters: initData uses db, imageLoader and options, and initView sets all of
		// them.
		initView();
		initData();
		initListener();
	}

	private void initView() {
		initImageLoader();

		db = new DbUtils(getActivity());

		registerBoradcastReceiver();
	}

	private void initData() {
		// The first stored row is taken as the logged-in company; null means nobody is logged in.
		CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
		if (companyInfo != null) {
			// A missing or empty image URL shows the default avatar instead of starting a load.
			if (companyInfo.getImg() != null
					&& !TextUtils.isEmpty(companyInfo.getImg())) {
				imageLoader.displayImage(companyInfo.getImg(), img_iv, options);
			} else {
				img_iv.setImageDrawable(getResources().getDrawable(
						R.drawable.touxiang_img2));
			}
			name_tv.setText(companyInfo.getName());
			address_tv.setText(companyInfo.getAddress());
		} else {
			// Placeholders for the logged-out state; the same path runs after logout clears the
			// table.
			name_tv.setText(getString(R.string.weidenglu2));
			address_tv.setText(getString(R.string.weidenglu2));
			img_iv.setImageDrawable(getResources().getDrawable(
					R.drawable.touxiang_img2));
		}
	}

	private void initListener() {
		// Every row shares the single onClick below, which tells the rows apart by view id.
		person_rl.setOnClickListener(this);
		exit_rl.setOnClickListener(this);
		settingUp_rl.setOnClickListener(this);
		myOrder_rl.setOnClickListener(this);
		credit_rl.setOnClickListener(this);
		carManage_rl.setOnClickListener(this);
		myWallet_rl.setOnClickListener(this);
		message_rl.setOnClickListener(this);
		aboutus_rl.setOnClickListener(this);
		zhengche_rl.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (db == null) {
			db = new DbUtils(getActivity());
		}

		// The login state is read again on every tap rather than cached, so a login or logout made
		// elsewhere takes effect at once.
		CompanyInfoModel userInfo = db.findFirst(CompanyInfoModel.class);

		// For example, tapping "my orders" while logged out opens LoginActivity, while tapping the
		// exit row only shows a not-logged-in toast.
		if (userInfo == null) {
			if (v.getId() == R.id.homepage_drawer_tuichudenglu_rl) {
				CommonUtil.showToast(getActivity(),
						getString(R.string.weidenglu));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		} else {
			((HomePageActivity) getActivity()).colseDrawer();

			// Each case maps a row id to the screen it opens. The wallet row shows a
			// not-yet-available alert instead, and the exit row starts logout.
			switch (v.getId()) {

			case R.id.homePage_drawer_person_rl:
				// 个人信息中心
				((HomePageActivity) getActivity()).colseDrawer();
				intent = new Intent(getActivity(), CompanyInfoActivity.class);
				startActivity(intent);
				break;
			case R.id.homepage_drawer_tuichudenglu_rl:
				// 退出登陆
				logout();
				break;
			case R.id.homepage_drawer_wodedingdan_rl:
				// 我的订单
				((HomePageActivity) getActivity()).colseDrawer();
				intent = new Intent(getActivity(), MyOrderActivity.class);
				startActivity(intent);
				break;
			case R.id.homepage_drawer_gongsixinyu_rl:
				// 公司信誉
				((HomePageActivity) getActivity()).colseDrawer();
				intent = new Intent(getActivity(), CompanyCreditListActivity.class);
				startActivity(intent);
				break;
			case R.id.homepage_drawer_wodeqianbao_rl:
				// 我的钱包
				CommonUtil.showAlert(getActivity(),getResources().getString(R.string.zanweishixian_tips));
				break;
			case R.id.homepage_drawer_cheliangguanli_rl:
				// 车辆管理
				((HomePageActivity) getActivity()).colseDrawer();
				intent = new Intent(getActivity(), CarManageActivity.class);
				startActivity(intent);
				break;
			case R.id.homepage_drawer_xiaoxizhongxin_rl:
				// 消息中心
				((HomePageActivity) getActivity()).colseDrawer();
				intent = new Intent(getActivity(), MessageCenterActivity.class);
				startActivity(intent);
				break;
			case R.id.homepage_drawer_shezhi_rl:
				// 设置
				((HomePageActivity) getActivity()).colseDrawer();
				intent = new Intent(getActivity(), SettingUpActivity.class);
				startActivity(intent);
				break;
			case R.id.homepage_drawer_zhengchediao_rl:
				// 整车调度
				intent = new Intent(getActivity(), ZhengCheDiaoDuActivity.class);
				startActivity(intent);
				break;
			case R.id.homepage_drawer_guangyuwomen_rl:
				// 关于我们
				((HomePageActivity) getActivity()).colseDrawer();
				intent = new Intent(getActivity(), ContactUsActivity.class);
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * 退出
	 */
	private void logout() {
		// The dialog is built before the request so that onStarted can show it and onFinished can
		// dismiss it.
		loadDialog = CommonUtil.getLoadingDialog(getActivity(), getResources()
				.getString(R.string.zhengzaituichu_tips));
		// Any dismissal, whether by the user or by onFinished, cancels the stored request and
		// clears the handle, so cancelable is null again once logout ends.
		loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				if (cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}

			}
		});

		RequestParams params = HttpUtils
				.newParams("http://203.0.113.10/index.php?s=/api/Adminextend/exitregi");

		// The handle is kept so that a dialog dismissal or onDestroyView can cancel the request.
		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(String json) {

				JSONObject jo = JSONObject.parseObject(json);
				// A status of 1 means success. Any other value shows the server's message in an
				// alert and leaves the local login data untouched.
				if (1 == jo.getIntValue("status")) {
					// 清除数据库缓存信息
					db.deleteAll(CompanyInfoModel.class);

					// 清除首选项 登陆用户信息
					SharedPreferences preferences = getActivity()
							.getSharedPreferences("loginUser",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.clear();
					// commit writes synchronously, so the preferences are already empty when the
					// broadcast below is handled.
					editor.commit();

					// 发送广播,更新用户信息
					Intent mIntent = new Intent("changeCompanyInfo");
					// The receiver in this fragment catches this action and reruns initData, so
					// the drawer switches to the logged-out placeholders.
					getActivity().sendBroadcast(mIntent);

					CommonUtil.showToast(getActivity(),
							jo.getString("message"));
				} else {
					CommonUtil.showAlert(getActivity(),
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
				// On a network failure only a toast is shown; the cached profile and preferences
				// stay as they were.
				CommonUtil.showToast(getActivity(), getResources().getString(
						R.string.wangluolianjieyichang_tips));
			}
		});
	}

	// 换 用户信息
	public void registerBoradcastReceiver() {
		// 注册广播
		IntentFilter myIntentFilter = new IntentFilter();
		// The changeCompanyInfo action redraws the profile; messageOpen and msgPush hide or show
		// the red dot.
		myIntentFilter.addAction("changeCompanyInfo");

		myIntentFilter.addAction("messageOpen");
		myIntentFilter.addAction("msgPush");

		// The receiver is registered on the activity, not the fragment, which is why onDestroyView
		// must unregister it.
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * Assigned when the fragment is constructed, so the receiver already exists when
	 * registerBoradcastReceiver runs.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 修改 用户信息
			if (action.equals("changeCompanyInfo")) {
				initData();
			} else if (action.equals("messageOpen")) {
				redDot_iv.setVisibility(View.GONE);
				// Opening messages hides the dot and clears all of the app's push notifications.
				JPushInterface.clearAllNotifications(getActivity());
			}
			// 消息推送
			else if (action.equals("msgPush")) {
				redDot_iv.setVisibility(View.VISIBLE);
			}
		}
	};

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// A stub or empty URI shows the empty-square image, and a failed load shows the error
		// image. Images are cached in memory but not on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading_empty_square_img)
				.showImageForEmptyUri(R.drawable.loading_empty_square_img)
				.showImageOnFail(R.drawable.loading_error_square_img)
				.cacheInMemory(true).cacheOnDisc(false).build();
	}
}
