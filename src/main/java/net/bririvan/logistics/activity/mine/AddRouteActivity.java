/*
 * Lets the user pick a start and an end city for a route and hands both back to the calling
 * screen. On creation it builds a two-level popup, with provinces on the left and their cities on
 * the right, and posts a request for the region list. A successful response fills the province
 * adapter, and only then is the content shown and are the click handlers attached. Tapping the
 * start or end field records in selectArea which one is being chosen; a city tap writes the name
 * into that field and closes the popup. The add button returns both names as result extras, and
 * package-private getters expose form state to AddRouteCallBack.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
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
import net.bririvan.logistics.activity.homepage.HomePageActivity;
import net.bririvan.logistics.adapter.ConditionAdapter;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.custom.wheelview.WheelView;
import net.bririvan.logistics.model.ProvinceModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**添加路线界面
 */
@ContentView(R.layout.activity_addroute)
public class AddRouteActivity extends BaseFragmentActivity{
	private Intent intent ; //页面跳转的意图对象
	private LayoutInflater inflater = null; //布局填充器
	private int requestCode ;
	@ViewInject(R.id.common_title_name_tv)
	private TextView title_tv ;
	@ViewInject(R.id.addRoute_content_ll) //内容容器
	private LinearLayout content_ll ;
	@ViewInject(R.id.addRoute_qidian_tv) //起点
	private TextView from_tv ;
	@ViewInject(R.id.addRoute_zhongdian_tv) //终点
	private TextView to_tv ;
	@ViewInject(R.id.addRoute_money_et) //价格
	private EditText money_et ;
	@ViewInject(R.id.addRoute_time_et) //时间
	private EditText time_et ;
	@ViewInject(R.id.addRoute_btn)
	private Button add_btn ;
	
	private int resultCode = 0 ;
	
	private View cityView = null; //地市视图
	private PopupWindow areaWindow = null; //选择地市窗口
	private ListView areaLv ; //省份列表
	private ListView cityLv ; //城市列表
	
	private ConditionAdapter areaAdatper = null; //省份
	private ConditionAdapter cityAdatper = null; //城市
	
	/**
	 * Each entry is a province map holding "name" (a String) and "child" (a List of maps, each
	 * holding a city "name"); it is filled by the region response.
	 */
	private List<Map<String,Object>> areaList = new ArrayList<Map<String,Object>>();
	
	private int currentArea = 0; //当前选中的地市
	private int currentCity = -1; //当前选中的城镇
	/**
	 * Province whose city was last picked, so the city list can restore its highlight when the
	 * user returns to that province.
	 */
	private int lastArea = 0;
	
	@ViewInject(R.id.merchant_list_screening_area_ll) //地区
	private LinearLayout areaLl ;
	
	private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>(); //解析出来的城镇数据
	/**
	 * 所有省
	 */
	protected String[] mProvinceDatas;
	/**
	 * key - 省 value - 市
	 */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	private WheelView mViewProvince;
	private WheelView mViewCity;
	
	protected String mCurrentProviceName;
	protected String mCurrentCityName;
	
	private int selectArea = 0; //当前选择城市的是起点还是终点，1.起点，2终点
	private String fahuodi_ProviceName = "";//发货地省份名字
	private String fahuodi_CityName = ""; //发货地城市名字
	private String mudidi_ProviceName = "" ;//目的地省份名字
	private String mudidi_CityName = ""; //目的地城市名字 
	
	private DbUtils db = null; //数据库引用
	private View darkView ; //背景阴影
	
	/**
	 * Handle of the region request; it is cancelled when the loading dialog is dismissed or the
	 * activity is destroyed, and set to null in the dialog case.
	 */
	private org.xutils.common.Callback.Cancelable cancelable = null;
	private Dialog loadDialog = null ; //网络加载对话框
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DbUtils(this); // AddRouteCallBack 通过 getDb() 保存新线路
		title_tv.setText(R.string.tianjialuxian) ;
		// initAreaWindow must have created areaAdatper before the region response is handled,
		// since onSuccess loads the parsed list into it.
		getProvinceAndCity();
		initAreaWindow();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cancelable != null) {
			cancelable.cancel();
		}
	}
	
	/**
	 * 请求更新省市数据, 解析出来的省市数据放到List里面
	 */
	private void getProvinceAndCity() {
		loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaijiazai_tips));
		// Dismissing the dialog, whether from onFinished or by the user backing out, cancels the
		// request, so closing the spinner early abandons the region load.
		loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cancelable != null) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});
		
		RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Else/region");
		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(String result) {
				JSONObject jo = JSONObject.parseObject(result) ;
				// Only status 1 counts as success; any other status shows the server's message,
				// and init is never called, so the content stays hidden and the pickers get no
				// listeners.
				if (1 == jo.getIntValue("status")) {
					JSONArray dja = jo.getJSONArray("data");
					// An empty or missing data array skips the adapter load but still calls init,
					// so the form appears with an empty province list.
					if (dja != null && dja.size() > 0) {
						for (int i = 0 ; i < dja.size() ;i ++) {
							JSONObject djo = dja.getJSONObject(i);
							Map<String, Object> temp = new HashMap<String, Object>();
							temp.put("name", djo.getString("region_name"));
							
							List<Map<String, Object>> children = new ArrayList<Map<String, Object>>(); //地市
							Map<String,Object> child = new HashMap<String, Object>();
							// A province without a "data" array still gets an empty child list, so
							// its city list simply shows nothing.
							JSONArray cja = djo.getJSONArray("data");
							List<ProvinceModel> cityModelList = new ArrayList<ProvinceModel>();
							if (cja != null && cja.size() > 0) {
								for (int j = 0 ; j < cja.size() ; j++) {
									JSONObject cjo = cja.getJSONObject(j);
									Map<String, Object> childMap = new HashMap<String, Object>();
									childMap.put("name", cjo.getString("region_name"));
									children.add(childMap);
								}
								
							}
							temp.put("child", children);
							areaList.add(temp);
						}
						
						areaAdatper.loadData(areaList);
						// Highlights the first province; the city list stays unfilled until a
						// province is tapped.
						areaAdatper.setCurrentPosition(0);
					}
					init();
				}else {
					CommonUtil.showAlert(AddRouteActivity.this, jo.getString("message"));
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
				// A network failure only shows a toast and nothing retries, so init is not
				// reached.
				CommonUtil.showToast(AddRouteActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
			}
			
		});
		
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		initView() ;
		initListener();
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		content_ll.setVisibility(View.VISIBLE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); //获取布局填充器
	}
	
	/**
	 * 界面监听
	 */
	private void initListener() {
		from_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marks the popup as choosing the start city; the city-click handler reads this to
				// decide which field and name to fill.
				selectArea = 1;
				hideInputMethod();
				// Both fields open the same popup at the bottom of the window; from_tv only
				// supplies the window to show it in.
				areaWindow.showAtLocation(from_tv, Gravity.BOTTOM, 0, 0);
				backgroundAlpha(0.5f);
			}
		});
		areaWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Restores full opacity however the popup closes.
				backgroundAlpha(1f);
			}
		});
		to_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectArea = 2;
				hideInputMethod();
				areaWindow.showAtLocation(from_tv, Gravity.BOTTOM, 0, 0);
				backgroundAlpha(0.5f);
			}
		});
		
		areaLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currentArea = position; 
				areaAdatper.setCurrentPosition(currentArea);
				// Re-highlight the last city only if it came from this province, otherwise clear
				// with -1. E.g. picking province 2, city 5 sets lastArea 2 and currentCity 5;
				// tapping province 3 then shows no highlight, and tapping 2 again highlights 5.
				if(lastArea == position){
					cityAdatper.setCurrentPosition(currentCity);
				}else{
					cityAdatper.setCurrentPosition(-1);
				}
				// Swaps the city list to the tapped province's "child" list built from the region
				// response.
				cityAdatper.loadData((List<Map<String, Object>>) areaAdatper.getItem(position).get("child"));
				cityLv.setVisibility(View.VISIBLE);
				
			}
		});
		cityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				currentCity = position ;
				// selectArea 1 fills the start city and 2 the end city; only the city name is
				// kept, not its province.
				if (selectArea == 1) {
					from_tv.setText(cityAdatper.getItem(position).get("name").toString());
					fahuodi_CityName = cityAdatper.getItem(position).get("name").toString();
				}else if (selectArea == 2) {
					to_tv.setText(cityAdatper.getItem(position).get("name").toString());
					mudidi_CityName = cityAdatper.getItem(position).get("name").toString();
				}
				// Remembers the province so the highlight can be restored the next time the popup
				// opens.
				lastArea = currentArea ;
				cityAdatper.setCurrentPosition(currentCity);
				areaWindow.dismiss();
			}
		});
		add_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both cities must be chosen; their names go back to the caller as the "start" and
				// "end" extras with RESULT_OK.
				if (!TextUtils.isEmpty(fahuodi_CityName) && !TextUtils.isEmpty(mudidi_CityName)) {
					Intent intent = new Intent();
					intent.setClass(AddRouteActivity.this, HomePageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("start", fahuodi_CityName);
					bundle.putSerializable("end", mudidi_CityName);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}else {
					CommonUtil.showAlert(AddRouteActivity.this, getString(R.string.luxianweixuanze_tips));
				}
			}
		});
	}
	
	
	/**
	 * 初始化 地市窗口
	 */
	private void initAreaWindow() {
		View areaView = LayoutInflater.from(this).inflate(R.layout.popup_screening_condition, null);
		areaLv = (ListView) areaView.findViewById(R.id.screening_condition_first_lv);
		cityLv = (ListView) areaView.findViewById(R.id.screening_condition_second_lv);
		areaAdatper = new ConditionAdapter(this, areaList);
		areaLv.setAdapter(areaAdatper);
		cityAdatper = new ConditionAdapter(this, null);
		cityLv.setAdapter(cityAdatper);	
		areaWindow = CommonUtil.createPopupWindow(areaWindow, areaView,true);
		WindowManager wm = this.getWindowManager();
		// The popup height is 80% of the screen width, not its height; e.g. a 1080-pixel-wide
		// screen gives 864 pixels.
		areaWindow.setHeight((int) (wm.getDefaultDisplay().getWidth()*0.8));
	}
	
	
	/**
	 * 设置添加屏幕的背景透明度
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Dims the whole activity window behind the popup: 0.5 while it is shown, and 1 restores
		// it.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}
	
	/**
	 * 关闭输入键盘
	 */
	private void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in this window gives the same token, so this also hides a keyboard opened from
		// the price or time fields.
		imm.hideSoftInputFromWindow(from_tv.getWindowToken(), 0);
	}
	
	/**
	 * 供添加路线回调读取界面数据
	 */
	String getFromCityName() {
		return fahuodi_CityName;
	}
	
	String getToCityName() {
		return mudidi_CityName;
	}
	
	EditText getTimeEt() {
		return time_et;
	}
	
	EditText getMoneyEt() {
		return money_et;
	}
	
	/**
	 * Returns the DbUtils created in onCreate, so it is null before onCreate runs.
	 */
	DbUtils getDb() {
		return db;
	}
	
	/**
	 * Returns the dialog made in getProvinceAndCity; dismissing it also runs the cancel listener
	 * set there.
	 */
	Dialog getLoadDialog() {
		return loadDialog;
	}
	
}
