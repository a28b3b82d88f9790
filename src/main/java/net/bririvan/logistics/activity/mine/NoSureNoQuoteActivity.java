/*
 * Shows the details of one logistics order, whose id arrives as the "orderId" Intent extra, and
 * lets the signed-in company submit a price quote for it, cancel it, or phone the cargo owner.
 * onCreate calls init, which sets up image loading and views, starts the detail request and
 * attaches the click listeners. A successful detail response fills the shared OrderModel and
 * deposit list, and initData then copies them into the views. The detail, quote and cancel
 * requests share one loadDialog field and one cancelable handle, so dismissing the dialog or
 * destroying the activity cancels whichever request is pending. The login token comes from the
 * first stored CompanyInfoModel.
 */
package net.bririvan.logistics.activity.mine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.login.LoginActivity;
import net.bririvan.logistics.adapter.DepositGridViewAdapter;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.OrderModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback.Cancelable;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_nosurenoquote)
public class NoSureNoQuoteActivity extends BaseFragmentActivity{
	
	@ViewInject(R.id.common_title_name_tv)
	private TextView title_name_tv;//标题

	@ViewInject(R.id.common_title_right_tv)
	private TextView title_right_tv;//菜单
	
	@ViewInject(R.id.noQuote_content_sv)
	private ScrollView content_sv;
	
	@ViewInject(R.id.companyDetails_logo_iv)
	private ImageView img_iv;//图片
	
	@ViewInject(R.id.noQuote_name_tv)
	private TextView name_tv;//昵称
	
	@ViewInject(R.id.noQuote_tadedingzhu_tv)
	private TextView tadedingzhu_tv;//他的订制
	
	@ViewInject(R.id.noQuote_dingdanhao_tv)
	private TextView no_tv;//编号

	@ViewInject(R.id.noQuote_luxian_tv)
	private TextView path_tv;//路线
	
	@ViewInject(R.id.noQuote_zaizhong_tv)
	private TextView weight_tv;//载重
	
	@ViewInject(R.id.noQuote_zhonglei_tv)
	private TextView type_tv;//种类
	
	@ViewInject(R.id.noQuote_tiji_tv)
	private TextView bulk_tv;//体积
	
	@ViewInject(R.id.noQuote_qidian_tv)
	private TextView from_tv;//起点
	
	@ViewInject(R.id.noQuote_zhongdian_tv)
	private TextView to_tv;//终点
	
	@ViewInject(R.id.noSureReservation_shijian_tv)
	private TextView shijian_tv;//时间
	
	@ViewInject(R.id.noQuote_baozhengjin_gv)
	private GridView deposit_gv;//保证金
	
	@ViewInject(R.id.noQuote_lianxihuozhu_btn)
	private Button lianxihuozhu_btn;//联系货主
	
	@ViewInject(R.id.noQuote_baojia_et)
	private EditText quote_et;//报价
	
	@ViewInject(R.id.noQuote_baojia_btn)
	private Button baojia_btn;//报价btn
	
	/**
	 * Made visible only when the detail request fails, and hidden by any response that reaches
	 * onSuccess; refresh_btn inside it reruns getOrderDetails.
	 */
	@ViewInject(R.id.netError_ll)//没有网络时使用页面
	public LinearLayout netError_ll;
	
	@ViewInject(R.id.netError_refresh_btn)
	public Button refresh_btn;
	
	/**
	 * Filled in place by the detail response and read by initData and the call dialog; the call
	 * button can be pressed before the response arrives.
	 */
	private OrderModel data = new OrderModel();
	
	private DepositGridViewAdapter mAdapter = null;
	/**
	 * Backing list handed to DepositGridViewAdapter; getOrderDetails appends each money_data entry
	 * to it, and initData passes it to the adapter's update.
	 */
	private List<String> depositList = new ArrayList<String>();
	
	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	/**
	 * Handle for the most recently started of the three requests; both the loading dialogs'
	 * dismiss listeners and onDestroy cancel through it.
	 */
	private Cancelable cancelable = null;
	/**
	 * Replaced by each request method, so onStarted and onFinished always show and dismiss the
	 * dialog created for the current request.
	 */
	private Dialog loadDialog = null;
	private Intent intent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	/**
	 *销毁后台运行  
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending request so its callbacks do not run against views of an activity that
		// has already been destroyed.
		if(cancelable != null) {
			cancelable.cancel();
		}
	}
	
	/**
	 * @describe 获取订单详情
	 */
	private void getOrderDetails() {
		
		// The dismiss listener cancels the request if the user closes the dialog early; when
		// onFinished dismisses it after completion, the same listener only clears the finished
		// handle.
		loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaijiazai_tips));
		loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});
		DbUtils db = new DbUtils(this);
		CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
		// With no stored company record no request is sent, so the loading dialog never appears
		// and the order content is never filled.
		if(companyInfo == null) {
			CommonUtil.showToast(this, getResources().getString(R.string.weidenglu));
		} else {	
			RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Orderlogistics/OrderDetails");
			// A missing extra falls back to 0, so the server then receives the id "0".
			params.addBodyParameter("id", "" + getIntent().getIntExtra("orderId", 0));
			params.addBodyParameter("token", companyInfo.getToken());
			cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(String json) {
					// Any response that reaches onSuccess hides the error panel, including one
					// whose status is not 1.
					netError_ll.setVisibility(View.GONE);
					JSONObject jo = JSONObject.parseObject(json);
					// fastjson's getIntValue yields 0 for a missing key, so a response without a
					// status field goes to the alert branch along with explicit failures.
					if(1 == jo.getIntValue("status")) {
						JSONObject djo = jo.getJSONObject("data");
						data.setOrderId(getIntent().getIntExtra("orderId", 0));
						data.setOrderNo(djo.getString("order_sn"));
						data.setUserName(djo.getString("user_name"));
						data.setCompanyImg(djo.getString("user_img"));
						data.setUserPhone(djo.getString("order_user_phone"));
						data.setUserRemarks(djo.getString("order_remake"));
						data.setFrom(djo.getString("order_depart_city"));
						data.setFromDetails(djo.getString("order_depart_details"));
						data.setTo(djo.getString("order_des_city"));
						data.setToDetails(djo.getString("order_des_details"));
						data.setCargoBulk(djo.getString("order_bulk"));
						data.setCargoWeight(djo.getString("order_weight"));
						data.setCargoType(djo.getString("order_cargo_name"));
						data.setTime(djo.getString("order_time"));
						data.setCargoType(djo.getString("order_cargo_type"));
						JSONArray mja = djo.getJSONArray("money_data");
						// A missing or empty money_data array adds nothing, and the grid keeps
						// whatever the list already holds.
						if(mja != null && mja.size() > 0) {
							for(int i=0;i<mja.size();i++) {
								depositList.add(mja.getString(i));
							}
						}
						// content_sv is made visible only inside initData, so the details stay
						// unshown until a status-1 response arrives.
						initData();
					} else {
						CommonUtil.showAlert(NoSureNoQuoteActivity.this, jo.getString("message"));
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
					// Both network and HTTP errors end here; the visible error panel offers the
					// refresh button as the way to retry.
					CommonUtil.showToast(NoSureNoQuoteActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
					netError_ll.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Order matters: initData uses imageLoader, options and mAdapter, so initImageLoader and
	 * initView must run before the detail request can complete.
	 */
	private void init() {
	    initImageLoader();
		initView();
		getOrderDetails();
		initListener();
	}

	private void initView() {
		title_name_tv.setText(R.string.dingdanxiangqing);
		title_right_tv.setVisibility(View.VISIBLE);
		title_right_tv.setText(R.string.quxiaodingdan);
		// The adapter is built over the same list object that getOrderDetails later fills.
		mAdapter = new DepositGridViewAdapter(this, depositList);
		deposit_gv.setAdapter(mAdapter);
	}
	
	private void initData() {
		content_sv.setVisibility(View.VISIBLE);
		// With the options from initImageLoader, an empty image URI shows the stub drawable, and
		// the loaded image is drawn with rounded corners.
		imageLoader.displayImage(data.getCompanyImg(), img_iv, options);
		name_tv.setText(getString(R.string.huozhu) + data.getUserName());
		// Without remarks only the label is shown; otherwise the remarks are appended directly
		// after it.
		if(data.getUserRemarks() == null) {
			tadedingzhu_tv.setText(getString(R.string.tadedingzhu));
		} else {
			tadedingzhu_tv.setText(getString(R.string.tadedingzhu) + data.getUserRemarks());
		}
		no_tv.setText(data.getOrderNo());
		// A departure city "A" and destination "B" display as "A-B"; the weight and volume lines
		// below append their unit strings the same way, e.g. "5" followed by the text of
		// R.string.t.
		path_tv.setText(data.getFrom() + "-" + data.getTo());
		weight_tv.setText(data.getCargoWeight() + getString(R.string.t));
		type_tv.setText(data.getCargoType());
		bulk_tv.setText(data.getCargoBulk() + getString(R.string.m3));
		from_tv.setText(data.getFromDetails());
		to_tv.setText(data.getToDetails());
		shijian_tv.setText(data.getTime());
		Log.i("ye", "*" + data.getTime());
		mAdapter.update(depositList);
	}
	
	private void initListener() {
		refresh_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getOrderDetails();
			}
		});
		
		// Asks for confirmation first; choosing yes starts cancelOrder and then closes the
		// confirmation dialog, while no just closes it.
		title_right_tv.setOnClickListener(new OnClickListener() {//菜单
			@Override
			public void onClick(View v) {
				final AlertDialog dialog = CommonUtil.createDialog(NoSureNoQuoteActivity.this, false);
				CommonUtil.initDailogAndShow(dialog, getString(R.string.tishi), getResources().getString(R.string.quxiaodingdan_tips), 
						getResources().getString(R.string.yes), new OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelOrder();
						dialog.dismiss();
					}
				}, getResources().getString(R.string.no), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
		
		lianxihuozhu_btn.setOnClickListener(new OnClickListener() {//联系货主
			@Override
			public void onClick(View v) {
				final AlertDialog dialog = CommonUtil.createDialog(NoSureNoQuoteActivity.this, false);
				CommonUtil.initDailogAndShow(dialog, getResources().getString(R.string.shifoubodadianhua_tips), data.getUserPhone(), 
						getResources().getString(R.string.queding), new OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_CALL places the call directly, which needs the CALL_PHONE
						// permission; any failure to start the activity is caught and reported
						// with a toast instead of crashing.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + data.getUserPhone()));
						try {
							startActivity(intent);
						} catch(Exception e) {
							CommonUtil.showToast(NoSureNoQuoteActivity.this, getResources().getString(R.string.qidong_fail_tips));
						}
						dialog.dismiss();
					}
				}, getResources().getString(R.string.quxiao), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
		
		baojia_btn.setOnClickListener(new OnClickListener() {//报价
			@Override
			public void onClick(View v) {
				DbUtils db = new DbUtils(NoSureNoQuoteActivity.this);
				CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
				// Without a stored company record no quote is sent; the user is offered
				// LoginActivity instead.
				if(companyInfo == null) {
					final AlertDialog dialog = CommonUtil.createDialog(NoSureNoQuoteActivity.this, false);
					CommonUtil.initDailogAndShow(dialog, "", getResources().getString(R.string.weidenglu_tips), 
							getResources().getString(R.string.yes), new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(NoSureNoQuoteActivity.this, LoginActivity.class));
							dialog.dismiss();
						}
					}, getResources().getString(R.string.no), new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				} else {
					// Only emptiness is checked here; the entered text is then passed on unchanged
					// as the quoted amount.
					if(TextUtils.isEmpty(quote_et.getText())) {
						CommonUtil.showAlert(NoSureNoQuoteActivity.this, getResources().getString(R.string.baojia_hint));
					} else {
						quote(companyInfo.getToken());
					}
				}
			}
		});
	}
	
	/**
	 * @describe 报价
	 * @param token
	 */
	private void quote(String token) {
		
		loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaitijiao_tips));
		loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});
		RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Indexlogistics/logiOffer");
		params.addBodyParameter("id", "" + getIntent().getIntExtra("orderId", 0));
		params.addBodyParameter("token", token);
		// The amount goes out as the raw text typed into quote_et, e.g. "1500".
		params.addBodyParameter("money", quote_et.getText().toString());
		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(String json) {
				JSONObject jo = JSONObject.parseObject(json);
				if(1 == jo.getIntValue("status")) {
					CommonUtil.showToast(NoSureNoQuoteActivity.this, getString(R.string.baojia_succeed_tips));
					// A successful quote closes this screen; a status other than 1 keeps it open
					// and shows the server's message.
					finish();
				} else {
					CommonUtil.showAlert(NoSureNoQuoteActivity.this, jo.getString("message"));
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
				CommonUtil.showToast(NoSureNoQuoteActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
			}
		});
	}
	
	/**
	 * @describe 取消订单
	 */
	private void cancelOrder() {
		
		loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaitijiao_tips));
		loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});
		DbUtils db = new DbUtils(this);
		CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
		// Unlike the other two requests, cancelling still goes ahead without a stored company
		// record, sending an empty token.
		String token = "";
		if(companyInfo != null) {
			token = companyInfo.getToken();
		}
		RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Orderlogistics/orderCancel");
		params.addBodyParameter("id", "" + getIntent().getIntExtra("orderId", 0));
		params.addBodyParameter("token", token);
		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(String json) {
				JSONObject jo = JSONObject.parseObject(json);
				if(1 == jo.getIntValue("status")) {
					CommonUtil.showToast(NoSureNoQuoteActivity.this, getResources().getString(R.string.quxiaodingdan_succeed_tips));
					// A successful cancellation closes this screen, just as a successful quote
					// does.
					finish();
				} else {
					CommonUtil.showAlert(NoSureNoQuoteActivity.this, jo.getString("message"));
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
				CommonUtil.showToast(NoSureNoQuoteActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
			}
		});
	}
	//初始化图片
	private void initImageLoader() {
	    // getInstance returns the library's shared loader, which has to be initialized with a
	    // configuration before displayImage is called.
	    imageLoader = ImageLoader.getInstance();
	    // Downloaded images are cached only in memory; the stub and empty-URI cases share one
	    // drawable, while load or decode failures show a separate error drawable, and corners are
	    // rounded with a radius of 10.
	    options = new DisplayImageOptions.Builder().
	            showStubImage(R.drawable.loading_empty_square_img)             //设置图片下载期间显示的图片   
	            .showImageForEmptyUri(R.drawable.loading_empty_square_img)     //设置图片Uri为空或是错误的时候显示的图片  
	            .showImageOnFail(R.drawable.loading_error_square_img)          //设置图片加载或解码过程中发生错误显示的图片    
	            .cacheInMemory(true)           //设置下载的图片是否缓存在内存中  
	            .cacheOnDisc(false)               //设置下载的图片是否缓存在SD卡中    
	            .displayer(new RoundedBitmapDisplayer(10))           //设置成圆角图片    
	            .build();                                            //创建配置过得DisplayImageOption对象   
	}
	
}
