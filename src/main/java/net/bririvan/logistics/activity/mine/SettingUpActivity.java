package net.bririvan.logistics.activity.mine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.APP;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.model.ShareModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DataCleanManager;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback.Cancelable;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述：设置<br>
 */
@ContentView(R.layout.activity_setting_up)
public class SettingUpActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	// 标题
	@ViewInject(R.id.common_title_name_tv)
	private TextView title_tv;

	// 修改密码
	@ViewInject(R.id.settingUp_mima_rl)
	private RelativeLayout psw_rl;

	// 推送开关
	@ViewInject(R.id.settingUp_push_tbtn)
	private ToggleButton push_tbtn;

	// 清空缓存
	@ViewInject(R.id.settingUp_qingkonghuancun_rl)
	private RelativeLayout cleanCache_rl;

	// 显示缓存
	@ViewInject(R.id.settingUp_qingkonghuancun_tv)
	private TextView cache_tv;

	// 分享
	@ViewInject(R.id.settingUp_fenxianggeihaoyou_rl)
	private RelativeLayout share_rl;

	// 给我们好评
	@ViewInject(R.id.settingUp_geiwomenhaoping_rl)
	private RelativeLayout praise_rl;

	// 提意见
	@ViewInject(R.id.settingUp_geiwomenjianyi_rl)
	private RelativeLayout suggest_rl;

	// 相关法律条约
	@ViewInject(R.id.settingUp_falvtiaokuan_rl)
	private RelativeLayout clause_rl;

	// 关于我们
	@ViewInject(R.id.settingUp_guanyudonghuahang_rl)
	private RelativeLayout about_rl;

	// 网络连接工具类
	private Cancelable cancelable = null;

	// 加载dialog
	private Dialog loadDialog = null;

	// 分享PopupWindow
	private PopupWindow shareWindow = null;
	// 分享的View
	private View shareView = null;
	// 分享微信好友
	private LinearLayout share_weChatFriend_ll = null;
	// 分享微信朋友圈
	private LinearLayout share_weChatConment_ll = null;
	// 分享QQ好友
	private LinearLayout share_qqFriend_ll = null;
	// 分享QQ空间
	private LinearLayout share_qqZone_ll = null;
	// 分享取消
	private TextView shareCancelBtn = null;

	// 页面跳转
	private Intent intent = null;

	// 第三方分享
	private UserInfo mInfo;
	// QQ分享监听
	IUiListener qqListener = new BaseUiListener() {
	};
	private Tencent mTencent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending share-path request so its callbacks don't run after the activity is
		// gone, and closes the share popup and loading dialog that belong to its window.
		if (null != cancelable) {
			cancelable.cancel();
		}
		if (null != shareWindow) {
			shareWindow.dismiss();
		}
		if (null != loadDialog) {
			loadDialog.dismiss();
		}
	}

	/**
	 * This order is required. initListener dereferences shareWindow and the popup's item views
	 * created in initView, and shareurl's onStarted shows loadDialog, which initView creates.
	 */
	private void init() {
		initView();
		initListener();
		shareurl();
	}

	ShareModel share;
	String Url ;
	/**
	 * shareurl deletes every ShareModel row before saving one, so findFirst here returns the URL
	 * that was just saved.
	 */
	private void initData() {
		DbUtils db = new DbUtils(this);
		share = db.findFirst(ShareModel.class);
		Url = share.getUrl();

	}

	private void initView() {
		title_tv.setText(R.string.shezhi);

		// 推送开关状态
		SharedPreferences sp = getSharedPreferences("pushState",
				Context.MODE_PRIVATE);
		// The preference defaults to true when nothing has been saved. The toggle shows on only
		// when the preference says on and JPush is not stopped; either condition being off shows
		// it off.
		boolean isPush = sp.getBoolean("isPush", true);
		if (isPush && !JPushInterface.isPushStopped(getApplicationContext())) {
			push_tbtn.setChecked(true);
		} else {
			push_tbtn.setChecked(false);
		}

		loadDialog = CommonUtil.getLoadingDialog(this, getResources()
				.getString(R.string.zhengzaijiazai_tips));

		// 显示缓存大小
		try {
			// If the size lookup throws, the text keeps whatever the layout set and the user gets
			// a toast instead.
			cache_tv.setText(DataCleanManager.getTotalCacheSize(this));
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtil.showToast(this, getString(R.string.getCache_error_tips));
		}

		// 分享
		initShareView();
	}

	/**
	 * 描述：初始化分享控件
	 */
	private void initShareView() {
		shareView = LayoutInflater.from(this).inflate(
				R.layout.popupwindow_share, null);
		share_weChatFriend_ll = (LinearLayout) shareView
				.findViewById(R.id.share_weChatFriend_ll);
		share_weChatConment_ll = (LinearLayout) shareView
				.findViewById(R.id.share_weChatConment_ll);
		share_qqFriend_ll = (LinearLayout) shareView
				.findViewById(R.id.share_qqFriend_ll);
		share_qqZone_ll = (LinearLayout) shareView
				.findViewById(R.id.share_qqZone_ll);
		shareCancelBtn = (TextView) shareView
				.findViewById(R.id.share_cancel_tv);

		// 分享窗口
		shareWindow = CommonUtil.createPopupWindow(shareWindow, shareView);

		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		shareWindow.setAnimationStyle(R.style.popupAnimation);
	}

	/**
	 * 描述：初始化监听
	 */
	private void initListener() {
		// 推送开关
		push_tbtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					// setChecked in initView runs before this listener is attached in
					// initListener. Restoring the saved state on open therefore never calls
					// resumePush or stopPush and never shows a toast; only a user toggle does.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences sp = getSharedPreferences(
								"pushState", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						if (isChecked) {
							JPushInterface
									.resumePush(getApplicationContext());
							edit.putBoolean("isPush", true);
							CommonUtil
									.showToast(
											SettingUpActivity.this,
											getString(R.string.push_open_tips));
						} else {
							JPushInterface
									.stopPush(getApplicationContext());
							edit.putBoolean("isPush", false);
							CommonUtil
									.showToast(
											SettingUpActivity.this,
											getString(R.string.push_close_tips));
						}
						// commit writes synchronously, so the new state is saved before any later
						// initView reads it back.
						edit.commit();
					}
				});

		psw_rl.setOnClickListener(this);
		cleanCache_rl.setOnClickListener(this);
		share_rl.setOnClickListener(this);
		praise_rl.setOnClickListener(this);
		suggest_rl.setOnClickListener(this);
		clause_rl.setOnClickListener(this);
		about_rl.setOnClickListener(this);

		// 分享监听
		shareWindowListener();
	}

	private void shareWindowListener() {
		// Every way the popup closes passes through here: an item click, the cancel button or a
		// tap outside. Each one restores the window alpha to 1, undoing the 0.5 dimming applied
		// when the popup was opened in onClick.
		shareWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});

		// 分享微信好友
		share_weChatFriend_ll
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Type 1 selects the WeChat chat-session scene; the moments row below
						// passes 0, which shareContentToWeChat sends to the timeline.
						shareContentToWeChat(1,
								"http://"+Url);
						shareWindow.dismiss();
					}
				});

		// 分享微信朋友圈
		share_weChatConment_ll
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareContentToWeChat(0,
								"http://"+Url);
						shareWindow.dismiss();
					}
				});

		// 分享QQ好友

		share_qqFriend_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareContentToQQFriend(
						"http://"+Url);
				shareWindow.dismiss();
				// Only the QQ targets show the loading dialog, because only their result comes
				// back here, through qqListener or onActivityResult, which dismiss it. WeChat
				// results are not handled in this class.
				loadDialog.show();
			}
		});

		// 分享QQ空间
		share_qqZone_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareContentToQQZone(
						"http://"+Url);
				shareWindow.dismiss();
				loadDialog.show();
			}
		});

		// 取消分享
		shareCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
			}
		});
	}
	/**
	 * 获取分享路径名称
	 */
	private void shareurl() {
		// Posts key=share. Status 1 replaces the stored ShareModel with data.url and refreshes Url
		// through initData; any other status shows the server's message in an alert. onStarted and
		// onFinished bracket the request with the loading dialog, and onDestroy cancels it through
		// cancelable.
		RequestParams params = HttpUtils
				.newParams("http://203.0.113.10/index.php?s=/api/Else/getArticlePath");
		params.addBodyParameter("key", "share");
		cancelable = HttpUtils.post(params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(String result) {
						JSONObject jo = JSONObject
								.parseObject(result);
						if (1 == jo
								.getIntValue("status")) {

							JSONObject djo = jo
									.getJSONObject("data");
							DbUtils db = new DbUtils(SettingUpActivity.this);
							// Clearing first keeps exactly one row, which initData relies on when
							// it calls findFirst.
							db.deleteAll(ShareModel.class);
							ShareModel share = new ShareModel();
							share.setUrl(djo.getString("url"));
							db.save(share);
							initData();
						} else {
							CommonUtil
							.showAlert(SettingUpActivity.this,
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
						CommonUtil
								.showToast(
										SettingUpActivity.this,
										getResources().getString(
												R.string.wangluolianjieyichang_tips));
					}
				});
	}
	/**
	 * 描述：分享到微信
	 * 
	 * @param type
	 *            1：好友 其他：朋友圈
	 * @param contentURL
	 *            分享内容的URL
	 */
	private void shareContentToWeChat(int type, String contentURL) {
		// 分享到微信
		if (null == APP.weChatAPI) {
			// The API object is created lazily and kept in the static APP.weChatAPI, so later
			// shares from any screen reuse it instead of creating another one.
			APP.weChatAPI = WXAPIFactory.createWXAPI(this,
					"YOUR_WECHAT_APP_ID", false);
		}

		// If WeChat is missing, only an alert is shown and no request is built.
		if (!APP.weChatAPI.isWXAppInstalled()) {
			CommonUtil.showAlert(SettingUpActivity.this,
					getResources().getString(R.string.weianzhuangweixin_tips));
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = contentURL;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = getString(R.string.share_title);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds gives each request its own transaction string.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// Both branches overwrite this assignment, so type matters only as 1 or not 1. With 1,
			// weChatRequestCode becomes 1001 and the scene is WXSceneSession. Any other value,
			// such as the 0 from the moments row, gives 1002 and WXSceneTimeline. The request code
			// is written to the static APP field before sendReq.
			req.scene = type;
			if (1 == type) {
				APP.weChatRequestCode = 1001;
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				APP.weChatRequestCode = 1002;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			// 分享到微信
			APP.weChatAPI.sendReq(req);
		}
	}

	/**
	 * 描述：分享到QQ好友
	 */
	private void shareContentToQQFriend(String contentURL) {
		Bundle params = new Bundle();
		// Sends a type-1 share with a title, a target URL and the app name, and no image.
		params.putInt("req_type", 1);
		params.putString("title", getString(
				R.string.share_title));
		params.putString("targetUrl", contentURL);
		params.putString("appName", getResources()
				.getString(R.string.app_name));
		mTencent.shareToQQ(SettingUpActivity.this, params, qqListener);
	}

	/**
	 * 描述：分享到QQ空间
	 * 
	 * @param contentURL
	 *            分享内容跳转路径
	 */
	private void shareContentToQQZone(String contentURL) {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", getString(
				R.string.share_title));
		params.putString("targetUrl", contentURL);
		// The image list is passed empty, so the QZone share carries only the title and link.
		ArrayList<String> imageUrls = new ArrayList<String>();
		params.putStringArrayList("imageUrl",
				imageUrls);
		mTencent.shareToQzone(SettingUpActivity.this, params, qqListener);
	}

	/**
	 * 描述：设置窗口背景透明度
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {

		// Four rows open other activities. Clear cache, share and praise stay on this screen.
		switch (v.getId()) {
		// 修改密码
		case R.id.settingUp_mima_rl:
			intent = new Intent(this, ModifyPassWordActivity.class);
			startActivity(intent);
			break;
		// 清理缓存
		case R.id.settingUp_qingkonghuancun_rl:
			// The cache is cleared only when the user confirms. The size text is then recomputed,
			// with the same toast fallback used in initView. Either button closes the dialog.
			final AlertDialog dialog = CommonUtil.createDialog(this, false);
			CommonUtil.initDailogAndShow(dialog, getString(R.string.tishi),
					getString(R.string.clean_tips),
					getString(R.string.queding),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 清理缓存
							DataCleanManager.clearAllCache(SettingUpActivity.this);

							// 显示缓存大小
							try {
								cache_tv.setText(DataCleanManager
										.getTotalCacheSize(SettingUpActivity.this));
							} catch (Exception e) {
								e.printStackTrace();
								CommonUtil.showToast(SettingUpActivity.this,
										getString(R.string.getCache_error_tips));
							}
							dialog.dismiss();
						}
					}, getString(R.string.quxiao),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			break;
		// 分享
		case R.id.settingUp_fenxianggeihaoyou_rl:
			// The popup is anchored to the bottom of the window and the background is dimmed to
			// 0.5; the dismiss listener set in shareWindowListener restores it.
			shareWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			backgroundAlpha(0.5f);
			break;
		// 给我们好评
		case R.id.settingUp_geiwomenhaoping_rl:
			CommonUtil.showAlert(this, getString(R.string.zanweishixian_tips));
			break;
		// 给我们建议
		case R.id.settingUp_geiwomenjianyi_rl:
			intent = new Intent(this, GiveUsSuggestionsActivity.class);
			startActivity(intent);
			break;
		// 法律条约
		case R.id.settingUp_falvtiaokuan_rl:
			intent = new Intent(this, RelevantLawsActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		// 关于我们
		case R.id.settingUp_guanyudonghuahang_rl:
			intent = new Intent(this, ContactUsActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only these two request codes are forwarded to the Tencent SDK so it can deliver the QQ
		// result to qqListener. The loading dialog is dismissed for every result, whatever its
		// code.
		if (requestCode == 11101
				|| requestCode == 10102) {
			Tencent.onActivityResultData(requestCode, resultCode, data,
					qqListener);
		}

		if (null != loadDialog) {
			loadDialog.dismiss();
		}
	}

	// 第三方分享回调
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			loadDialog.dismiss();
		}

		@Override
		public void onError(UiError e) {
			CommonUtil.showAlert(SettingUpActivity.this, "" + e.errorDetail);
			loadDialog.dismiss();
		}

		@Override
		public void onCancel() {
			loadDialog.dismiss();
		}
	}
}
