/*
 * Lets the user pick a province and city from a two-level list fetched from the server, type a
 * note, and post it as a tracking entry for the order whose id arrived in the launching intent.
 * onCreate starts the region request and builds the picker popup. A status-1 reply fills the
 * province adapter and calls init, which reveals the form and attaches every listener. Tapping the
 * location text opens the popup, where a province tap loads its cities and a city tap writes the
 * location and closes it. Publish runs addTrack, which on success returns RESULT_OK and finishes.
 * Each request's handle sits in cancelable, so dismissing its loading dialog or destroying the
 * activity cancels it.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bririvan.logistics.R;
import net.bririvan.logistics.adapter.ConditionAdapter;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.custom.wheelview.OnWheelChangedListener;
import net.bririvan.logistics.custom.wheelview.WheelView;
import net.bririvan.logistics.custom.wheelview.adapter.ArrayWheelAdapter;
import net.bririvan.logistics.model.CityModel;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.ProvinceModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback.Cancelable;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_fill_in_logistics_information)
public class FillInLogisticsInformationActivity extends
		BaseFragmentActivity {
	@ViewInject(R.id.common_title_name_tv)
	private TextView title_name_tv;
	@ViewInject(R.id.common_title_right_tv)
	private TextView title_right_tv;
	@ViewInject(R.id.fillInLogisticsInformation_currentCity_tv)
	private TextView currentCity_tv;
	@ViewInject(R.id.fillInLogisticsInformation_content_ll)
	private LinearLayout content_ll;
	@ViewInject(R.id.fillInLogisticsInformation_information_et)
	private EditText information_et;
	/**
	 * Handle of the request in flight, replaced by each post; a loading dialog's dismiss listener
	 * cancels it and sets it to null.
	 */
	private Cancelable cancelable = null;
	private Dialog loadDialog = null;
	private Intent intent = null;
	private LayoutInflater inflater = null;
	private DbUtils db = null;
	private PopupWindow currentWindow = null;
	private View cityView = null;
	private View darkView;
	private ListView areaLv;// 省
	private ListView cityLv;// 市
	// 当前选中的省会市
	protected String mCurrentProviceName;
	protected String mCurrentCityName;
	/**
	 * 所有省
	 */
	protected String[] mProvinceDatas;
	/**
	 * 按省份检索的城市Map
	 */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
	private WheelView mViewProvince,mViewCity;
	private ConditionAdapter areaAdatper = null;
	private ConditionAdapter cityAdatper = null;
	private PopupWindow areaWindow = null;
	/**
	 * Province rows built from the region reply: each map holds "name" (a String) and "child" (a
	 * List of maps that each hold "name"), the shape the list click listeners read back.
	 */
	private List<Map<String, Object>> areaList = new ArrayList<Map<String, Object>>();
	/**
	 * Index of the province row tapped most recently, whether or not a city was then chosen.
	 */
	private int currentArea = 0;
	/**
	 * Index of the confirmed city within lastArea's list, -1 until a city is chosen; e.g. choosing
	 * province 2 and then city 3 stores currentCity 3 and lastArea 2.
	 */
	private int currentCity = -1;
	/**
	 * Province whose city was last confirmed, so reopening that province highlights the chosen
	 * city again while any other province shows no highlight.
	 */
	private int lastArea = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.title_name_tv.setText(getString(R.string.tianxiewuliuxinxi));
		this.title_right_tv.setText(getString(R.string.fabu));
		this.title_right_tv.setVisibility(View.VISIBLE);
		// The region request runs asynchronously; its success callback fills areaAdatper, which
		// initAreaWindow creates on the next line.
		getProvinceAndCity();
		initAreaWindow();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.cancelable != null) {
			this.cancelable.cancel();
		}
	}

	private void getProvinceAndCity() { // 获取省市
		this.loadDialog = CommonUtil.getLoadingDialog(this, getResources()
				.getString(R.string.zhengzaijiazai_tips));
		// Dismissing the loading dialog cancels the pending load, so backing out of the dialog
		// aborts it; onFinished also dismisses the dialog, and then this listener only clears the
		// handle.
		this.loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});
		RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Else/region");
		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(String json) {
				JSONObject jo = JSONObject.parseObject(json);
				// Status 1 means success; any other status shows the server's message, init is not
				// called, and the form stays hidden with no listeners attached.
				if (1 == jo.getIntValue("status")) {
					JSONArray dja = jo.getJSONArray("data");
					// With a missing or empty "data" array no rows are loaded, but init still runs
					// below, so the form appears with an empty picker.
					if (dja != null && dja.size() > 0) {

						for (int i = 0; i < dja.size(); i++) {
							JSONObject djo = dja.getJSONObject(i);
							Map<String, Object> temp = new HashMap<>();
							temp.put("name", djo.getString("region_name"));
							List<Map<String, Object>> children = new ArrayList<>();
							// A region without a "data" array still gets an empty child list, so
							// its city list shows no rows instead of holding null.
							JSONArray cja = djo.getJSONArray("data");
							if (cja != null && cja.size() > 0) {
								for (int j = 0; j < cja.size(); j++) {
									JSONObject cjo = cja.getJSONObject(j);
									Map<String, Object> childMap = new HashMap<>();
									childMap
											.put("name", cjo.getString("region_name"));
									children.add(childMap);
								}
							}
							temp.put("child", children);
							areaList.add(temp);
						}
						areaAdatper.loadData(areaList);
						// Highlights the first province; the city list stays empty until a
						// province is tapped.
						areaAdatper.setCurrentPosition(0);
					}
					init();
				} else {
					CommonUtil.showAlert(FillInLogisticsInformationActivity.this,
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
				CommonUtil.showToast(FillInLogisticsInformationActivity.this,
						getResources().getString(R.string.wangluolianjieyichang_tips));
			}
		});
	}

	private void init() {
		initView();
		initListener();
	}

	private void initView() {
		// The form is revealed only here, after a status-1 region reply.
		content_ll.setVisibility(View.VISIBLE);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	}

	private void initData() {
	}

	private void initAreaWindow() {
		View areaView = LayoutInflater.from(FillInLogisticsInformationActivity.this)
				.inflate(R.layout.popup_screening_condition,null);

		areaLv = (ListView) areaView.findViewById(R.id.screening_condition_first_lv);//省
		cityLv = (ListView) areaView.findViewById(R.id.screening_condition_second_lv);//市
		areaAdatper = new ConditionAdapter(FillInLogisticsInformationActivity.this, areaList);
		areaLv.setAdapter(areaAdatper);
		cityAdatper = new ConditionAdapter(FillInLogisticsInformationActivity.this, null);
		cityLv.setAdapter(cityAdatper);
		areaWindow = CommonUtil.createPopupWindow(areaWindow, areaView, true);
		WindowManager wm = FillInLogisticsInformationActivity.this.getWindowManager();
		// Popup height is 80% of the display width, truncated to int; e.g. a 1080-pixel-wide
		// display gives 864.
		areaWindow.setHeight((int) ((wm.getDefaultDisplay().getWidth())*0.8));

	}

	private void initListener() {
		this.title_right_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both the location text and the note must be non-empty; the location text is set
				// only by a city tap or by the wheel listener.
				if (!TextUtils.isEmpty(currentCity_tv.getText())
						&& !TextUtils.isEmpty(information_et.getText())) {
					addTrack();
				} else {
					CommonUtil.showAlert(
							FillInLogisticsInformationActivity.this,
							getString(R.string.ziliaoweitianxie_tips));
				}
			}
		});
		this.currentCity_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideInputMethod();

				// The popup is anchored at the bottom of the form; the window is dimmed to half
				// alpha until the popup's dismiss listener restores it.
				areaWindow.showAtLocation(content_ll, Gravity.BOTTOM, 0, 0);
				backgroundAlpha(0.5f);
			}
		});
		areaLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currentArea = position;
				areaAdatper.setCurrentPosition(currentArea);
				// Restores the highlight of the confirmed city only when the tapped province is
				// the one that city came from; any other province shows -1, meaning no highlight.
				if (lastArea == position) {
					cityAdatper.setCurrentPosition(currentCity);
				} else {
					cityAdatper.setCurrentPosition(-1);
				}
				// The province name is stored now, but only a city tap writes the location text,
				// so tapping a province and closing the popup leaves the shown location as it was.
				mCurrentProviceName = areaAdatper.getItem(position).get("name")
						.toString();
				Log.d("mm*",mCurrentProviceName);
				// The unchecked cast holds because onSuccess always puts a List of maps under
				// "child".
				cityAdatper.loadData((List<Map<String, Object>>) areaAdatper.getItem(position)
								.get("child"));
				cityLv.setVisibility(View.VISIBLE);
			}
		});
		cityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currentCity = position;
				mCurrentCityName = cityAdatper.getItem(position).get("name")
						.toString();
				// Province and city names are joined without a separator; e.g. "A" and "B" display
				// as "AB".
				currentCity_tv.setText(mCurrentProviceName + mCurrentCityName);
				Log.d("mn&&",mCurrentProviceName);
				// lastArea changes only when a city is confirmed, not on a province tap.
				lastArea = currentArea;
				cityAdatper.setCurrentPosition(currentCity);
				areaWindow.dismiss();
			}
		});
		areaWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
			}
		});
	}

	/**
	 * Sets the alpha of the whole activity window: 1.0 is opaque and 0.5 half transparent.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	private void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard opened from the note field before the picker popup appears.
		imm.hideSoftInputFromWindow(content_ll.getWindowToken(), 0);
	}

	private void setUpListener() {
		// The same listener serves both wheels and tells them apart by reference.
		mViewProvince.addChangingListener(areaChangedListener);
		mViewCity.addChangingListener(areaChangedListener);
	}

	OnWheelChangedListener areaChangedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue,
							  int newValue) {
			// A province change rebuilds the city wheel, which also recomputes the city name; a
			// city change only recomputes the name; either way the location text is rewritten.
			if (wheel == mViewProvince) {
				updateCities();
			} else if (wheel == mViewCity) {
				updateAreas();

			}
			currentCity_tv.setText(mCurrentProviceName + mCurrentCityName);
		}
	};

	private void setUpData() {
		// initProvinceDatas must run first: it builds mProvinceDatas for the adapter and sets the
		// default province name that updateAreas looks up.
		initProvinceDatas();
		this.mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
				mProvinceDatas));
		// 设置可见条目数量
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		updateAreas();
		updateCities();
	}

	/**
	 * 根据当前选中的市，更新当前城市名
	 */
	private void updateAreas() {
		int pCurrent = mViewCity.getCurrentItem();
		// Relies on a map entry existing for the current province; initProvinceDatas stores one
		// for every province, using {""} when a province has no cities, so index 0 gives "".
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			// The single empty entry keeps the city wheel non-empty, so index 0 stays valid.
			cities = new String[]{""};
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		// Resets to the first city, so an index from a longer list cannot overrun a shorter one;
		// e.g. item 8 of 10 cities, then a switch to a province with 3.
		mViewCity.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * 由省份列表生成省、市数据
	 */
	protected void initProvinceDatas() {
			// 初始化默认选中的省、市
			if (provinceList != null && !provinceList.isEmpty()) {
				// Defaults to the first province and its first city; with an empty provinceList no
				// default is set and mProvinceDatas has length 0.
				mCurrentProviceName = provinceList.get(0).getName();
				List<CityModel> cityList = provinceList.get(0).getCityList();
				if (cityList != null && !cityList.isEmpty()) {
					mCurrentCityName = cityList.get(0).getName();
				}
			}
			mProvinceDatas = new String[provinceList.size()];
			for (int i = 0; i < provinceList.size(); i++) {
				// 遍历所有省的数据
				mProvinceDatas[i] = provinceList.get(i).getName();
				List<CityModel> cityList = provinceList.get(i).getCityList();
				if (cityList != null && cityList.size() > 0) {
					String[] cityNames = new String[cityList.size()];
					for (int j = 0; j < cityList.size(); j++) {
						// 遍历省下面的所有市的数据
						cityNames[j] = cityList.get(j).getName();
					}
					// Keyed by province name, so a later province with the same name replaces the
					// earlier entry.
					mCitisDatasMap.put(provinceList.get(i).getName(), cityNames);
				} else {
					// 如果没有
					String[] cityNames = {""};
				mCitisDatasMap.put(provinceList.get(i).getName(), cityNames);
				}
			}
	}

	private void addTrack() {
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
			// Created on the first submission and reused for later ones.
			this.db = new DbUtils(this);
		}
		CompanyInfoModel companyInfo = this.db.findFirst(CompanyInfoModel.class);
		// Without a stored company record an alert is shown and no request is sent; the loading
		// dialog built above is never shown.
		if (companyInfo == null) {
			CommonUtil.showAlert(this, getString(R.string.weidenglu));
		} else {
			RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Orderlogistics/addTrack");
			params.addBodyParameter("token", companyInfo.getToken());
			// Order id comes from the "orderId" intent extra, defaulting to 0 when absent, and is
			// sent as a decimal string.
			params.addBodyParameter("id", getIntent().getIntExtra("orderId", 0)+"");
			// Only the city name is sent as the site; the province appears only in the displayed
			// text.
			params.addBodyParameter("site", mCurrentCityName);
			params.addBodyParameter("content", information_et.getText().toString());
			cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(String json) {
					JSONObject jo = JSONObject.parseObject(json);
					if (1 == jo.getIntValue("status")) {
						CommonUtil.showToast(
								FillInLogisticsInformationActivity.this,
								getResources().getString(R.string.tianjia_succeed_tips));
						Intent in = new Intent();
						in.putExtra("addSuccess",true);
						// The "addSuccess" extra with RESULT_OK tells the launching screen that an
						// entry was added.
						FillInLogisticsInformationActivity.this.setResult(RESULT_OK,in);
						FillInLogisticsInformationActivity.this.finish();

					} else {
						CommonUtil.showAlert(
								FillInLogisticsInformationActivity.this,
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
					CommonUtil.showToast(
							FillInLogisticsInformationActivity.this,
							getResources().getString(R.string.wangluolianjieyichang_tips));
				}
			});
		}	}
}
