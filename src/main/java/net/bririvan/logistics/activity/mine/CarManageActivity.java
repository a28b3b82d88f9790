/*
 * Shows the company's vehicles in a pull-to-refresh list and lets them be deleted, using a paged
 * POST endpoint. getCarList sends the stored token and pageIndex, and its callback either replaces
 * or appends to datas, pushes the list into the adapter, and reads "also" to decide whether
 * pull-up loading stays enabled. The first load from init, the error-panel retry button and the
 * pull listeners set pageIndex and isRefresh before calling getCarList, and the callbacks read
 * those same fields. delMessage posts a delete by id and, on success, removes the row at the given
 * position. Both requests share one cancelable, which is cancelled when the loading dialog closes
 * or the activity is destroyed.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.adapter.CarManageListViewAdapter;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.custom.pulltorefresh.PullToRefreshLayout;
import net.bririvan.logistics.fragment.CommonTitleFragment;
import net.bririvan.logistics.model.CarModel;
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
 * 车辆管理
 */

@ContentView(R.layout.activity_car_manage)
public class CarManageActivity extends BaseFragmentActivity {

	/**
	 * Hosts the list; after each pull-triggered request it must be told to finish, with 0 for
	 * success and 1 for failure.
	 */
	@ViewInject(R.id.car_manage_refresh_layout)
	private PullToRefreshLayout ptrl;

	@ViewInject(R.id.car_manage_lv)
	private ListView carLv;
	
	/**
	 * Error panel shown only when the very first load fails; any successful response hides it
	 * again.
	 */
	@ViewInject(R.id.netError_ll)
	public LinearLayout netError_ll;

	@ViewInject(R.id.netError_refresh_btn)
	public Button refresh_btn;

	private CommonTitleFragment titleBar = null;

	private CarManageListViewAdapter mAdapter = null;

	/**
	 * Backing list shared with the adapter: a refresh clears it, a load-more appends to it, and
	 * delMessage removes from it by position.
	 */
	private List<CarModel> datas = new ArrayList<CarModel>();

	/**
	 * One-based page sent as "p"; load-more increments it before requesting, and each failure path
	 * steps it back, never below 1, so a retry asks for the same page.
	 */
	private int pageIndex = 1;

	/**
	 * Last "also" value from the server; 0 turns off pull-up loading until a refresh or retry
	 * re-enables it.
	 */
	private int more = 3;

	/**
	 * True until the first successful response; while true no pull animation is running, so
	 * callbacks skip the finish calls, and an error shows netError_ll instead.
	 */
	private boolean isOne = true;

	/**
	 * Chooses between replacing and appending rows, and between refreshFinish and loadmoreFinish.
	 */
	private boolean isRefresh = true;

	// 网络请求接口
	private Callback.Cancelable cancelable = null;

	/**
	 * Recreated for each request; dismissing it, whether from onFinished or by the user, cancels
	 * the pending request through cancelable.
	 */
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
		// Cancels any request still in flight when the screen closes.
		if (cancelable != null) {
			cancelable.cancel();
		}
	}

	// 获取车辆信息列表
	private void getCarList() {
		loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaijiazai_tips));
		// The listener nulls cancelable after cancelling, so a later dismiss does not cancel the
		// same request twice.
		loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});

		// The token comes from the first stored CompanyInfoModel row; if there is no row, an empty
		// token is sent.
		DbUtils db = new DbUtils(this);
		CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
		String token = "";
		if (companyInfo != null) {
			token = companyInfo.getToken();
		}

		RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminlogistics/vehicleList");
		params.addBodyParameter("token", token);
		// The page is sent as text, e.g. "2" after one load-more.
		params.addBodyParameter("p", pageIndex + "");

		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(String json) {
				
				netError_ll.setVisibility(View.GONE);
				// 解析json数据
				JSONObject jo = JSONObject.parseObject(json);

				if (1 == jo.getIntValue("status")) {
					JSONArray dja = jo.getJSONArray("data");
					// An empty or missing "data" array leaves the existing rows alone unless this
					// is page 1.
					if (dja != null && dja.size() > 0) {
						// 刷新数据时
						if (isRefresh) {
							// Clearing only on refresh means page 2 rows follow page 1 rows, while
							// a refresh that returns data replaces the whole list.
							datas.clear();
						}

						for (int i = 0; i < dja.size(); i++) {
							JSONObject djo = dja.getJSONObject(i);

							CarModel car = new CarModel();
							car.setCarId(djo.getIntValue("vehicle_id"));
							car.setCompanyId(djo.getIntValue("logistics_id"));
							car.setName(djo.getString("vehicle_name"));
							car.setSeries(djo.getString("vehicle_series"));
							car.setLicence(djo.getString("vehicle_licence"));
							car.setCarWeight(djo.getString("vehicle_car_weight"));
							car.setLoadWeight(djo.getString("vehicle_weight"));
							car.setCarImg(djo.getString("vehicle_car_img"));

							datas.add(car);
						}
						mAdapter.loadData(datas);
					} else {
						// With no vehicles on page 1, the old list is emptied and the server's
						// message is shown; an empty later page changes nothing.
						if (pageIndex == 1) {
							datas.clear(); // 刷新后没有车辆时清空旧列表
							mAdapter.loadData(datas);
							CommonUtil.showToast(CarManageActivity.this, jo.getString("message"));
						}
					}

					// getIntValue yields 0 when "also" is missing, which also disables pull-up.
					more = jo.getIntValue("also");
					if (more == 0) {
						ptrl.setEnabledPullUp(false);
					}
				} else {
					CommonUtil.showAlert(CarManageActivity.this, jo.getString("message"));

					// A rejected load-more steps back so the next pull-up asks for the same page
					// again.
					if (pageIndex > 1) {
						pageIndex--;
					}
				}

				// 关闭刷新或者加载更多动画（0 表示成功）
				if (isOne)
					isOne = false;
				else {
					// On the first load isOne is only cleared; after that, the finish call
					// matching isRefresh stops the running animation.
					if (isRefresh) {
						ptrl.refreshFinish(0);
					} else {
						ptrl.loadmoreFinish(0);
					}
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
				CommonUtil.showToast(CarManageActivity.this, 
						getResources().getString(R.string.wangluolianjieyichang_tips));
				
				// Example: a failed load-more for page 3 sets pageIndex back to 2, so the next
				// pull-up again requests page 3.
				if(pageIndex > 1){
					pageIndex--;
				}
				
				if(isOne){
					netError_ll.setVisibility(View.VISIBLE);
				}else{
					// 关闭刷新或者加载更多动画（1 表示失败）
					if (isRefresh) {
						ptrl.refreshFinish(1);
					} else {
						ptrl.loadmoreFinish(1);
					}
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				// 用户关闭加载框取消了请求：同出错一样退回页码，结束下拉或上拉
				if (pageIndex > 1) {
					pageIndex--;
				}
				// Cancellation leaves isOne unchanged, so a cancelled first load shows neither the
				// error panel nor a finish call.
				if (!isOne) {
					if (isRefresh) {
						ptrl.refreshFinish(1);
					} else {
						ptrl.loadmoreFinish(1);
					}
				}
			}
		});
	}

	/**
	 * The views and adapter must exist before getCarList, because its callbacks use mAdapter, ptrl
	 * and netError_ll.
	 */
	private void init() {
		initView();
		getCarList();
		initData();
		initListener();
	}

	private void initView() {
		titleBar = (CommonTitleFragment) getSupportFragmentManager().findFragmentById(R.id.car_manage_titlebar);
		titleBar.setTitleText(this, R.string.car_manage_title);
		titleBar.setRightText(this, R.string.tianjia);

		mAdapter = new CarManageListViewAdapter(this, datas);
		carLv.setAdapter(mAdapter);
	}

	private void initData() {

	}

	private void initListener() {
		// 网络错误时重新连接
		refresh_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The retry button and pull-down share the same reset: page 1, replace mode, and
				// pull-up re-enabled in case "also" had turned it off.
				isRefresh = true;
				pageIndex = 1;
				ptrl.setEnabledPullUp(true);
				getCarList();
			}
		});
		
		titleBar.setRightTvOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarManageActivity.this, AddCarActivity.class);
				startActivity(intent);
			}
		});

		ptrl.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				isRefresh = true;
				pageIndex = 1;
				ptrl.setEnabledPullUp(true);
				getCarList();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				// Append mode, so rows from the next page are added after the current ones.
				isRefresh = false;
				// 更新数据，页码加一
				pageIndex++;
				getCarList();
			}
		});
	}

	// 删除车辆信息
	public void delMessage(String id, final int position) {
		// Takes the vehicle id and its row's position in datas; that position must still point at
		// the same row when the response arrives, since success removes by index. It overwrites
		// the shared loadDialog and cancelable.
		loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaitijiao_tips));
		loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});

		if (db == null) {
			db = new DbUtils(this);
		}
		CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
		String token = "";
		if (companyInfo != null) {
			token = companyInfo.getToken();
		}

		RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Deletelogistics/deleteVehicle");
		params.addBodyParameter("token", token);
		params.addBodyParameter("id", id);

		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(String json) {
				// 解析json数据
				JSONObject jo = JSONObject.parseObject(json);
				if (1 == jo.getIntValue("status")) {
					CommonUtil.showToast(CarManageActivity.this, jo.getString("message"));
					
					// The row is removed locally rather than by reloading, so pageIndex is
					// unchanged.
					datas.remove(position);
					mAdapter.loadData(datas);
				} else {
					CommonUtil.showAlert(CarManageActivity.this, jo.getString("message"));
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
				CommonUtil.showToast(CarManageActivity.this, 
						getResources().getString(R.string.wangluolianjieyichang_tips));
			}
		});
	}
}
