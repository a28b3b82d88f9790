/*
 * Shows and edits a logistics company's profile (name, phone, address, remark and up to five
 * start/end route pairs) and submits it back to the server. On view creation it opens the local
 * database, requests the stored profile using the saved token, fills the fields, builds a two-list
 * popup, then requests the province and city tree that feeds that popup. Click handlers, the
 * submit button among them, are attached only once the region request ends, whether it succeeds,
 * returns a non-1 status or fails. All ten route fields share one popup picker, and selectArea
 * records which field opened it so the list handlers know where to write the chosen name. Each
 * request is tied to a loading dialog whose dismissal cancels it, and both request handles are
 * cancelled when the view is destroyed.
 */
package net.bririvan.logistics.fragment.mine;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bririvan.logistics.R;
import net.bririvan.logistics.adapter.ConditionAdapter;
import net.bririvan.logistics.base.BaseFragment;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.ProvinceModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_logisticscompany)
public class LogisticsCompanyFragment extends BaseFragment {

  /**
   * The four annotated EditText fields hold the editable profile. cattleSelect fills them from the
   * server, and writeInfo reads them back as request body parameters.
   */
  @ViewInject(R.id.logistics_gongsi_et)
  private EditText gongsi_et;

  @ViewInject(R.id.logistics_dianhua_et)
  private EditText dianhua_et;

  @ViewInject(R.id.logistics_dizhi_et)
  private EditText dizhi_et;

  @ViewInject(R.id.logistics_beizhu_et)
  private EditText beizhu_et;

  @ViewInject(R.id.logistics_tijiaoziliao_button)
  private Button commit_btn;

  private String area;
  private CompanyInfoModel companyInfo;

  private Intent intent = null;

  private View cityView = null;

  private PopupWindow areaWindow = null;
  private ListView areaLv = null;
  private ListView cityLv = null;
  private ConditionAdapter areaAdatper = null;
  private ConditionAdapter cityAdatper = null;
  private List<Map<String,Object>> areaList = new ArrayList<>();

  /**
   * currentArea is the province row last tapped. currentCity is the city row last picked, with -1
   * meaning none. lastArea is the province row that was in effect when a city was last picked.
   * Together they decide whether reopening a province re-highlights the earlier city.
   */
  private int currentArea = 0;
  private int currentCity = -1;
  private int lastArea = 0;
  private View darkView;
  /**
   * Tracks whether the toggle has shown homepage_vis_l. It starts false, so the first tap shows
   * the layout and the next tap hides it.
   */
  private boolean isclose = false;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The order matters. init creates db before cattleSelect reads the token from it, and
    // initAreaWindow builds both adapters before getProvinceAndCity starts, because that request's
    // success handler calls areaAdatper.loadData.
    init();
    initAreaWindow();
    getProvinceAndCity();
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancels pending requests so their callbacks do not touch views that are gone. cancelable
    // holds whichever of the region request or a submit was assigned last.
    if (cancelable != null){
      cancelable.cancel();
    }
    if (cancelable2 != null){
      cancelable2.cancel();
    }
  }
/**
 * 获取地区省市联动的各项列表的处理方法
 * */
  private DbUtils db = null;
  /**
   * Handle of the region request. writeInfo reuses this field for the submit request, so only the
   * most recently started of the two is tracked here.
   */
  private Callback.Cancelable cancelable = null;
  private Dialog loadDialog = null;

  private List<ProvinceModel> provinceList = new ArrayList<>();
  protected String[] mProvinceDatas;
  protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
  protected String mCurrentProviceName;
  protected String mCurrentCityName;
  private void getProvinceAndCity() {
    loadDialog = CommonUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.zhengzaijiazai_tips));
    // The dialog is dismissed by onFinished or by the user backing out. Either way the request is
    // cancelled and the handle is nulled, so onDestroyView does not cancel it again.
    loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (cancelable != null) {
          cancelable.cancel();
          cancelable = null;
        }
      }
    });
    String url = "http://203.0.113.10/index.php?s=/api/Else/region";
    RequestParams params = HttpUtils.newParams(url);

    cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
      @Override
      public void onSuccess(String json) {
        JSONObject jo = JSONObject.parseObject(json);
        // Only status 1 counts as success. Any other status shows the server's message and keeps
        // whatever province list already exists.
        if (1 == jo.getIntValue("status")){
          JSONArray dja = jo.getJSONArray("data");
          if (dja !=null && dja.size() > 0){
            areaList.clear(); // 视图重建再次请求时不重复添加
            // Each top-level entry becomes a map with "name" and a "child" list of city maps, each
            // of which holds only "name". An entry whose data array is missing or empty gets an
            // empty child list, so picking it shows no cities.
            for (int i = 0; i < dja.size(); i++) {
              JSONObject djo = dja.getJSONObject(i);
              Map<String,Object> temp = new HashMap<>();
              temp.put("name" ,djo.getString("region_name"));
              List<Map<String,Object>> children = new ArrayList<>();
              Map<String,Object> childMap = new HashMap<>();
              JSONArray cja = djo.getJSONArray("data");
              List<String> str_list = new ArrayList<>();
              if (cja != null && cja.size() > 0) {
                for (int j = 0; j < cja.size(); j++){
                  JSONObject cjo = cja.getJSONObject(j);
                  childMap = new HashMap<>();
                  childMap.put("name" ,cjo.getString("region_name"));
                  children.add(childMap);
                }
              }
              temp.put("child", children);
              areaList.add(temp);
            }
            // Row 0 is highlighted to match currentArea, which also starts at 0, until the user
            // taps another province.
            areaAdatper.loadData(areaList);
            areaAdatper.setCurrentPosition(0);
          }
          // On success the listeners are attached after the province list has loaded, so the
          // picker opens with data. This line also runs when status 1 comes with an empty data
          // array.
          initListener();
        }

        else {
          CommonUtil.showAlert(getActivity(), jo.getString("message"));
          initListener(); // 没有地区数据也能填写提交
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
        CommonUtil.showToast(getActivity(), getResources().getString(R.string.wangluolianjieyichang_tips));
        initListener(); // 没有地区数据也能填写提交
      }
    });
  }
  //初始化（进行数据库初始化）
  private void init() {
    initView();
    db = new DbUtils(getContext());
    cattleSelect();
  }

  private void initView() {


  }

  private Dialog loadDialog2 = null;
  private Callback.Cancelable cancelable2 = null;
  private String result = "0";
  /**
   * Server id of the stored profile. It stays empty until cattleSelect succeeds, and writeInfo
   * chooses between sending result 0, or result 1 with the id, depending on whether it is empty.
   */
  private String ID = "";
  /**
   * Five pairs of TextViews form the route slots: the first view of each pair is the start and the
   * second is the end. Slot order matches wire array indices 0 to 4 and request parameters
   * start1/end1 through start5/end5.
   */
  @ViewInject(R.id.logistics_one_tv)
  private TextView logistics_one_tv;
  @ViewInject(R.id.logistics_one_yi_tv)
  private TextView logistics_one_yi_tv;
  @ViewInject(R.id.logistics_two_tv)
  private TextView logistics_two_tv;
  @ViewInject(R.id.logistics_two_one_tv)
  private TextView logistics_two_one_tv;
  @ViewInject(R.id.logistics_thr_tv)
  private TextView logistics_thr_tv;
  @ViewInject(R.id.logistics_thr_one_tv)
  private TextView logistics_thr_one_tv;
  @ViewInject(R.id.logistics_four_tv)
  private TextView logistics_four_tv;
  @ViewInject(R.id.logistics_four_one_tv)
  private TextView logistics_four_one_tv;
  @ViewInject(R.id.logistics_five_tv)
  private TextView logistics_five_tv;
  @ViewInject(R.id.logistics_five_one_tv)
  private TextView logistics_five_one_tv;

  /**
   * 物流公司详情数据请求
   */
  private void cattleSelect() {

    loadDialog2 = CommonUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.zhengzaijiazai_tips));
    loadDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (cancelable2 != null) {
          cancelable2.cancel();
          cancelable2 = null;
        }
      }
    });
    // The token comes from the first stored CompanyInfoModel row. With no row, the request is sent
    // with an empty token value.
    CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);//先登陆之后给token赋值
    String token ="";
    if(companyInfo != null){
      token = companyInfo.getToken();
    }

    String url = "http://203.0.113.10/index.php?s=/api/Adminextend/cattleSelect";
    RequestParams params = HttpUtils.newParams(url);

    params.addBodyParameter("token", token);

    cancelable2 = HttpUtils.post(params, new RequestCallBack<String>() {
      @Override
      public void onSuccess(String json) {
        JSONObject jo = JSONObject.parseObject(json);
        if (1 == jo.getIntValue("status")){

          // With status 1, data is read as an object. Its name, phone, address and remark go
          // straight into the editable fields, so the user edits the saved values.
          JSONObject djo = jo.getJSONObject("data");

          gongsi_et.setText(djo.getString("name"));
          dianhua_et.setText(djo.getString("phone"));
          dizhi_et.setText(djo.getString("address"));
          beizhu_et.setText(djo.getString("remark"));
          // Keeping the id makes the next submit send result 1 together with this id.
          ID = djo.getString("id");

          List<String> destination_list = new ArrayList<>();
          JSONArray wja = djo.getJSONArray("wire");
          // Only wire indices 0 to 4 have slots. With seven routes, entries 5 and 6 are ignored.
          // For example, index 2 writes its start into logistics_thr_tv and its end into
          // logistics_thr_one_tv.
          if (wja !=null && wja.size() > 0){
            for (int j = 0; j < wja.size(); j++) {

              JSONObject object = wja.getJSONObject(j);
              if (j == 0){
                logistics_one_tv.setText(object.getString("start"));
                logistics_one_yi_tv.setText(object.getString("end"));
              }
              if (j == 1){
                logistics_two_tv.setText(object.getString("start"));
                logistics_two_one_tv.setText(object.getString("end"));
              }
              if (j == 2){
                logistics_thr_tv.setText(object.getString("start"));
                logistics_thr_one_tv.setText(object.getString("end"));
              }
              if (j == 3){
                logistics_four_tv.setText(object.getString("start"));
                logistics_four_one_tv.setText(object.getString("end"));
              }
              if (j == 4){
                logistics_five_tv.setText(object.getString("start"));
                logistics_five_one_tv.setText(object.getString("end"));
              }
            }

          }



        }else {
          CommonUtil.showAlert(getActivity(),jo.getString("message"));
        }

      }

      @Override
      public void onStarted() {
        loadDialog2.show();
      }

      @Override
      public void onFinished() {
        loadDialog2.dismiss();
      }

      @Override
      public void onError(Throwable ex, boolean isHttpError) {
        CommonUtil.showToast(getActivity(), getResources().getString(R.string.wangluolianjieyichang_tips));
      }
    });

  }

  private  String fahuodi_ProviceName = "";
  private  String fahuodi_CityName = "";
  private String mudidi_ProviceName = "";
  private String mudidi_CityName = "";
  private void writeInfo() {
    // Reuses loadDialog and cancelable from the region request and replaces them. Dismissing this
    // dialog therefore cancels the submit, and onDestroyView cancels the submit if it is still
    // running.
    loadDialog = CommonUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.zhengzaitijiao_tips));
    loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (cancelable != null) {
          cancelable.cancel();
          cancelable = null;
        }
      }
    });

    CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);//先登陆之后给token赋值
    String token ="";
    if(companyInfo != null){
      token = companyInfo.getToken();
    }

    String url = "http://203.0.113.10/index.php?s=/api/Adminextend/cattlePerfect";
    RequestParams params = HttpUtils.newParams(url);

    params.addBodyParameter("token", token);
    params.addBodyParameter("name", gongsi_et.getText().toString());
    params.addBodyParameter("phone", dianhua_et.getText().toString());
    params.addBodyParameter("address", dizhi_et.getText().toString());
    params.addBodyParameter("remark", beizhu_et.getText().toString());
    // A non-empty ID sends both id and result 1. An empty ID, for example after the detail request
    // failed, sends result 0 and no id.
    if (!ID.equals("")){
      params.addBodyParameter("id", ID);
      params.addBodyParameter("result", "1");
    }else {
      params.addBodyParameter("result", "0");
    }

    // A route slot is sent only when both its start and its end have text. If slot 2 has a start
    // but no end, neither start2 nor end2 is sent, so the numbers sent can have gaps such as
    // start1 and start3.
    if (!TextUtils.isEmpty(logistics_one_tv.getText().toString()) && !TextUtils.isEmpty(logistics_one_yi_tv.getText().toString())){
      params.addBodyParameter("start1", logistics_one_tv.getText().toString());
      params.addBodyParameter("end1", logistics_one_yi_tv.getText().toString());
    }

    if (!TextUtils.isEmpty(logistics_two_tv.getText().toString()) && !TextUtils.isEmpty(logistics_two_one_tv.getText().toString())){
      params.addBodyParameter("start2", logistics_two_tv.getText().toString());
      params.addBodyParameter("end2", logistics_two_one_tv.getText().toString());
    }
    if (!TextUtils.isEmpty(logistics_thr_tv.getText().toString()) && !TextUtils.isEmpty(logistics_thr_one_tv.getText().toString())){
      params.addBodyParameter("start3", logistics_thr_tv.getText().toString());
      params.addBodyParameter("end3", logistics_thr_one_tv.getText().toString());
    }
    if (!TextUtils.isEmpty(logistics_four_tv.getText().toString()) && !TextUtils.isEmpty(logistics_four_one_tv.getText().toString())){
      params.addBodyParameter("start4", logistics_four_tv.getText().toString());
      params.addBodyParameter("end4", logistics_four_one_tv.getText().toString());
    }
    if (!TextUtils.isEmpty(logistics_five_tv.getText().toString()) && !TextUtils.isEmpty(logistics_five_one_tv.getText().toString())){
      params.addBodyParameter("start5", logistics_five_tv.getText().toString());
      params.addBodyParameter("end5", logistics_five_one_tv.getText().toString());
    }

    cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
      @Override
      public void onSuccess(String json) {
        JSONObject jo = JSONObject.parseObject(json);
        // Both branches show the server's message. Fields are neither cleared nor reloaded after a
        // submit.
        if (1 == jo.getIntValue("status")){

          CommonUtil.showAlert(getActivity(), jo.getString("message"));
        }else {
          CommonUtil.showAlert(getActivity(), jo.getString("message"));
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
        CommonUtil.showToast(getActivity(), getResources().getString(R.string.wangluolianjieyichang_tips));
      }
    });

  }


  @ViewInject(R.id.homepage_vis_l)
  private LinearLayout homepage_vis_l;
  @ViewInject(R.id.logistics_tianjialuxiang_rl)
  private RelativeLayout tianjialuxiang_rl;

  private void initListener() {
    // Each tap flips homepage_vis_l between visible and gone, and isclose keeps the state for the
    // next tap.
    tianjialuxiang_rl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isclose){
          homepage_vis_l.setVisibility(View.VISIBLE);
          isclose = true;
        }else {
          homepage_vis_l.setVisibility(View.GONE);
          isclose = false;
        }

      }
    });
    // Each route field opens the same popup at the bottom of the window after setting selectArea
    // and hiding the keyboard. Odd codes 1, 3, 5, 7 and 9 are start fields and show the city list
    // after a province is picked. Even codes 2 to 10 are end fields and hide the city list, so
    // only a province can be chosen.
    logistics_one_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectArea = 1;
        hideInputMethod();
        areaWindow.showAtLocation(logistics_one_tv,Gravity.BOTTOM,0,0);
        // The window is dimmed to half alpha while the popup shows. The dismiss listener below
        // restores it.
        backgroundAlpha(0.5f);
      }
    });

    // Restores full window alpha however the popup closes, whether by a pick in the lists or
    // another dismissal.
    areaWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        backgroundAlpha(1f);
      }
    });

    logistics_one_yi_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectArea = 2;
        hideInputMethod();
        areaWindow.showAtLocation(logistics_one_tv,Gravity.BOTTOM,0,0);
        cityLv.setVisibility(View.GONE);
        backgroundAlpha(0.5f);
      }
    });
    logistics_two_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectArea = 3;
        hideInputMethod();
        areaWindow.showAtLocation(logistics_one_tv,Gravity.BOTTOM,0,0);
        backgroundAlpha(0.5f);
      }
    });
    logistics_two_one_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectArea = 4;
        hideInputMethod();
        areaWindow.showAtLocation(logistics_one_tv,Gravity.BOTTOM,0,0);
        cityLv.setVisibility(View.GONE);
        backgroundAlpha(0.5f);
      }
    });
    logistics_thr_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectArea = 5;
        hideInputMethod();
        areaWindow.showAtLocation(logistics_one_tv,Gravity.BOTTOM,0,0);
        backgroundAlpha(0.5f);
      }
    });
    logistics_thr_one_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectArea = 6;
        hideInputMethod();
        areaWindow.showAtLocation(logistics_one_tv,Gravity.BOTTOM,0,0);
        cityLv.setVisibility(View.GONE);
        backgroundAlpha(0.5f);
      }
    });
    logistics_four_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectArea = 7;
        hideInputMethod();
        areaWindow.showAtLocation(logistics_one_tv,Gravity.BOTTOM,0,0);
        backgroundAlpha(0.5f);
      }
    });
    logistics_four_one_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectArea = 8;
        hideInputMethod();
        areaWindow.showAtLocation(logistics_one_tv,Gravity.BOTTOM,0,0);
        cityLv.setVisibility(View.GONE);
        backgroundAlpha(0.5f);
      }
    });
    logistics_five_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectArea = 9;
        hideInputMethod();
        areaWindow.showAtLocation(logistics_one_tv,Gravity.BOTTOM,0,0);
        backgroundAlpha(0.5f);
      }
    });
    logistics_five_one_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectArea = 10;
        hideInputMethod();
        areaWindow.showAtLocation(logistics_one_tv,Gravity.BOTTOM,0,0);
        cityLv.setVisibility(View.GONE);
        backgroundAlpha(0.5f);
      }
    });

    // Example: pick province 3 then city 2, which sets lastArea to 3 and currentCity to 2.
    // Reopening and tapping province 3 re-highlights city 2, while tapping province 5 clears the
    // city highlight. lastArea changes only when a city is picked.
    areaLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        currentArea = position;
        areaAdatper.setCurrentPosition(currentArea);
        if (lastArea == position) {
          cityAdatper.setCurrentPosition(currentCity);
        } else {
          cityAdatper.setCurrentPosition(-1);
        }

        // For start fields the province name is written first and the popup stays open on that
        // province's cities, and a later city pick overwrites the text. For end fields the
        // province name is final and the popup closes.
        if (selectArea == 1){
          logistics_one_tv.setText(areaAdatper.getItem(position).get("name").toString());
          fahuodi_ProviceName = areaAdatper.getItem(position).get("name").toString();
          // The "child" value was built as a list of maps in getProvinceAndCity, so this unchecked
          // cast matches what the adapter receives.
          cityAdatper.loadData((List<Map<String, Object>>) areaAdatper.getItem(position).get("child"));
          cityLv.setVisibility(View.VISIBLE);
        }else if (selectArea == 2){
          logistics_one_yi_tv.setText(areaAdatper.getItem(position).get("name").toString());
          mudidi_ProviceName = areaAdatper.getItem(position).get("name").toString();
          areaWindow.dismiss();
        }else if (selectArea == 3){
          logistics_two_tv.setText(areaAdatper.getItem(position).get("name").toString());
          fahuodi_ProviceName = areaAdatper.getItem(position).get("name").toString();
          cityAdatper.loadData((List<Map<String, Object>>) areaAdatper.getItem(position).get("child"));
          cityLv.setVisibility(View.VISIBLE);
        }else if (selectArea == 4){
          logistics_two_one_tv.setText(areaAdatper.getItem(position).get("name").toString());
          mudidi_ProviceName = areaAdatper.getItem(position).get("name").toString();
          areaWindow.dismiss();
        }else if (selectArea == 5){
          logistics_thr_tv.setText(areaAdatper.getItem(position).get("name").toString());
          fahuodi_ProviceName = areaAdatper.getItem(position).get("name").toString();
          cityAdatper.loadData((List<Map<String, Object>>) areaAdatper.getItem(position).get("child"));
          cityLv.setVisibility(View.VISIBLE);
        }else if (selectArea == 6){
          logistics_thr_one_tv.setText(areaAdatper.getItem(position).get("name").toString());
          mudidi_ProviceName = areaAdatper.getItem(position).get("name").toString();
          areaWindow.dismiss();
        }else if (selectArea == 7){
          logistics_four_tv.setText(areaAdatper.getItem(position).get("name").toString());
          fahuodi_ProviceName = areaAdatper.getItem(position).get("name").toString();
          cityAdatper.loadData((List<Map<String, Object>>) areaAdatper.getItem(position).get("child"));
          cityLv.setVisibility(View.VISIBLE);
        }else if (selectArea == 8){
          logistics_four_one_tv.setText(areaAdatper.getItem(position).get("name").toString());
          mudidi_ProviceName = areaAdatper.getItem(position).get("name").toString();
          areaWindow.dismiss();
        }else if (selectArea == 9){
          logistics_five_tv.setText(areaAdatper.getItem(position).get("name").toString());
          fahuodi_ProviceName = areaAdatper.getItem(position).get("name").toString();
          cityAdatper.loadData((List<Map<String, Object>>) areaAdatper.getItem(position).get("child"));
          cityLv.setVisibility(View.VISIBLE);
        }else if (selectArea == 10){
          logistics_five_one_tv.setText(areaAdatper.getItem(position).get("name").toString());
          mudidi_ProviceName = areaAdatper.getItem(position).get("name").toString();
          areaWindow.dismiss();
        }



      }
    });

    cityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only odd selectArea values are handled, because even values hide this list. The field
        // ends up showing the city name alone, not province plus city.
        currentCity = position;
        if (selectArea == 1){
          logistics_one_tv.setText(cityAdatper.getItem(position).get("name").toString());
          fahuodi_CityName = cityAdatper.getItem(position).get("name").toString();
        }else if (selectArea == 3){
          logistics_two_tv.setText(cityAdatper.getItem(position).get("name").toString());
          fahuodi_CityName = cityAdatper.getItem(position).get("name").toString();
        }else if (selectArea == 5){
          logistics_thr_tv.setText(cityAdatper.getItem(position).get("name").toString());
          fahuodi_CityName = cityAdatper.getItem(position).get("name").toString();
        }else if (selectArea == 7){
          logistics_four_tv.setText(cityAdatper.getItem(position).get("name").toString());
          fahuodi_CityName = cityAdatper.getItem(position).get("name").toString();
        }else if (selectArea == 9){
          logistics_five_tv.setText(cityAdatper.getItem(position).get("name").toString());
          fahuodi_CityName = cityAdatper.getItem(position).get("name").toString();
        }
        // Recording the province here lets the next tap on the same province re-highlight this
        // city.
        lastArea = currentArea;
        cityAdatper.setCurrentPosition(currentCity);
        areaWindow.dismiss();
      }
    });

    commit_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Name, phone and address must be non-empty, while remark and routes are optional. The
        // phone must also pass CommonUtil.isMobileNO before writeInfo runs.
        if (TextUtils.isEmpty(gongsi_et.getText())
                ||TextUtils.isEmpty(dianhua_et.getText())
                ||TextUtils.isEmpty(dizhi_et.getText())
                ) {
          CommonUtil.showAlert(getActivity(), getString(R.string.ziliaoweitianxie_tips));
        } else {

          if (!CommonUtil.isMobileNO(dianhua_et.getText().toString())) {
            CommonUtil.showAlert(getActivity(), getResources().getString(R.string.shoujihao_tips));
          } else {
            writeInfo();

          }
        }


      }
    });

  }
  /**
   * Stays 0 until a route field is tapped, then holds 1 to 10: odd values are start fields and
   * even values are end fields, counted in slot order.
   */
  private int selectArea = 0;
  private void initAreaWindow() {
    // The popup holds two lists: provinces in the first and cities in the second. areaAdatper is
    // built on the areaList instance that getProvinceAndCity clears and refills. The city adapter
    // starts with null data until a province is picked.
    View areaView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_screening_condition, null);
    areaLv = (ListView) areaView.findViewById(R.id.screening_condition_first_lv);
    cityLv = (ListView) areaView.findViewById(R.id.screening_condition_second_lv);
    areaAdatper = new ConditionAdapter(getActivity(), areaList);
    areaLv.setAdapter(areaAdatper);
    cityAdatper = new ConditionAdapter(getActivity(), null);
    cityLv.setAdapter(cityAdatper);
    areaWindow = CommonUtil.createPopupWindow(areaWindow, areaView, true);
    WindowManager wm = getActivity().getWindowManager();
    // The popup height is 0.8 times the display width. For example, a display 1080 pixels wide
    // gives a popup 864 pixels tall.
    int width = (int) (wm.getDefaultDisplay().getWidth() * 0.8);
    areaWindow.setHeight(width);
  }

  /**
   * Sets alpha on the whole activity window. It is called with 0.5 when the popup opens and 1 when
   * it closes.
   */
  public void backgroundAlpha(float bgAlpha) {
    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
    lp.alpha = bgAlpha; //0.0f,1.0f
    getActivity().getWindow().setAttributes(lp);
  }

  private void hideInputMethod() {
    InputMethodManager imm =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Every view in the fragment shares one window, so this field's token serves for all of them.
    // Flag 0 asks for no special hide behaviour.
    imm.hideSoftInputFromWindow(logistics_one_tv.getWindowToken(), 0);
  }
}
