/*
 * Collects a new vehicle's details and submits them to the server. It first posts a request for
 * the form options: brands, each with its series, plus cargo box types. Only after that succeeds
 * does it build the form. Brand and series are picked on two linked wheels in a bottom popup, and
 * box type from a list dialog. Four document photo paths come back from
 * AddCarRelevantDocumentsActivity under request code 1006. On submit it checks for a stored
 * CompanyInfoModel, requires every field and all four photos, then posts a multipart request with
 * compressed images and finishes on success. Both requests share one cancelable handle, which
 * dismissing the loading dialog or destroying the activity cancels.
 */
package net.bririvan.logistics.activity.mine;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.login.LoginActivity;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.custom.wheelview.OnWheelChangedListener;
import net.bririvan.logistics.custom.wheelview.WheelView;
import net.bririvan.logistics.custom.wheelview.adapter.ArrayWheelAdapter;
import net.bririvan.logistics.model.CarSeriesModel;
import net.bririvan.logistics.model.CarTypeModel;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.FileUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 添加车辆
 */
@ContentView(R.layout.activity_add_car)
public class AddCarActivity extends BaseFragmentActivity {
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;

    /**
     * Made visible in initView, so the form shows only once the option request has succeeded.
     */
    @ViewInject(R.id.add_car_content_sv)
    private ScrollView content_sv;
    @ViewInject(R.id.add_car_brand_tv)
    private TextView carBrand__tv;
    @ViewInject(R.id.add_car_type_tv)
    private TextView carType_tv;
    @ViewInject(R.id.add_car_licence_edt)
    private EditText carLicence_et;
    @ViewInject(R.id.add_car_weight_edt)
    private EditText carWeight_et;
    @ViewInject(R.id.add_car_load_edt)
    private EditText carLoad_et;
    @ViewInject(R.id.add_car_length_edt)
    private EditText carLength_et;
    @ViewInject(R.id.add_car_height_edt)
    private EditText carHeight_et;
    @ViewInject(R.id.add_car_carAge_edt)
    private EditText carAge_et;
    @ViewInject(R.id.add_car_box_length_edt)
    private EditText boxLength_et;
    @ViewInject(R.id.add_car_box_width_edt)
    private EditText boxWidth_et;
    @ViewInject(R.id.add_car_box_height_edt)
    private EditText boxHeight_et;
    @ViewInject(R.id.add_car_box_type_tv)
    private TextView boxType_tv;
    @ViewInject(R.id.add_car_description_edt)
    private EditText carDescription_et;
    @ViewInject(R.id.add_car_xiangguanzhegnjian_rl)
    private RelativeLayout carPapers_rl;
    @ViewInject(R.id.add_car_add_btn)
    private Button add_btn;

    /**
     * Filled from the server's "cargo" array, or set to a single empty entry when none arrive, so
     * the box type dialog always has at least one item.
     */
    private String[] boxTypeDatas;
    /**
     * One handle for whichever request is in flight, either the option load or the submit; the
     * loading dialog's dismiss listener and onDestroy both cancel it.
     */
    private org.xutils.common.Callback.Cancelable cancelable = null;
    /**
     * Replaced for each request, each copy with its own dismiss listener that cancels that
     * request.
     */
    private Dialog loadDialog = null;
    private LayoutInflater inflater = null;
    /**
     * Popup holding carView, the inflated two-wheel picker; created in initView and reused on
     * every brand tap.
     */
    private PopupWindow carWindow = null;
    private View carView = null;

    /**
     * Filled once by the option response before init runs; wheel index i of the brand wheel
     * matches entry i here.
     */
    private List<CarTypeModel> carTypeList = new ArrayList<CarTypeModel>();

    /**
     * 所有车品牌列表
     */
    protected String[] carTypeDatas;
    /**
     * 品牌-车系键值对
     */
    protected Map<String, String[]> carSeriesDatasMap = new HashMap<String, String[]>();

    /**
     * 当前车品牌的名称
     */
    protected String mCurrentCarTypeName = "";// 默认第一个品牌
    /**
     * 当前车系的名称
     */
    protected String mCurrentCarSeriesName = "";// 默认第一个车系
    /**
     * 车品牌wheelview控件
     */
    private WheelView mViewCarType;
    /**
     * 车系wheelview控件
     */
    private WheelView mViewCarSeries;

    /**
     * Photo paths returned by the documents screen; empty means not chosen yet, and submit
     * requires all four to be non-empty.
     */
    private String img1 = "";
    private String img2 = "";
    private String img3 = "";
    private String img4 = "";

    private Intent intent = null;
    /**
     * Created lazily by either the add button or addCar, then reused.
     */
    private DbUtils db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_name_tv.setText(getString(R.string.tianjiacheliang));
        // The form is wired up only from this request's success callback, so before a successful
        // load no picker or listener exists.
        getAddCarData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending request so its callbacks do not touch a destroyed activity.
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    /**
     * 获取添加车辆需要的参数
     */
    private void getAddCarData() {
        loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaijiazai_tips));
        // Dismissing the loading dialog, whether by the request finishing or by the user, cancels
        // and clears the handle.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminlogistics/addVehicleInfo");
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                // Status 1 means success; any other value shows the server's message and leaves
                // the form uninitialised.
                if (1 == jo.getIntValue("status")) {
                    JSONObject djo = jo.getJSONObject("data");

                    JSONArray pja = djo.getJSONArray("parameter"); // 车品牌列表
                    // Each brand object carries a "name" and a "data" array of series objects,
                    // each of which also has a "name".
                    if (pja != null && pja.size() > 0) {
                        for (int i = 0; i < pja.size(); i++) {// 遍历品牌列表，获取车品牌与车系列表
                            JSONObject pjo = pja.getJSONObject(i);

                            CarTypeModel carType = new CarTypeModel();
                            carType.setName(pjo.getString("name"));// 车品牌名称

                            // 车系
                            JSONArray sja = pjo.getJSONArray("data");
                            List<CarSeriesModel> carSeriess = new ArrayList<CarSeriesModel>();
                            if (sja != null && sja.size() > 0) {
                                for (int j = 0; j < sja.size(); j++) {
                                    JSONObject sjo = sja.getJSONObject(j);

                                    CarSeriesModel carSeries = new CarSeriesModel();
                                    carSeries.setName(sjo.getString("name"));// 车系名称
                                    carSeriess.add(carSeries);
                                }
                            }
                            carType.setSeriesList(carSeriess);
                            carTypeList.add(carType);
                        }
                    } else { // 没有品牌时放一个空品牌，同下面的货箱类型
                        CarTypeModel carType = new CarTypeModel();
                        carType.setName("");
                        carTypeList.add(carType);
                    }

                    JSONArray cja = djo.getJSONArray("cargo"); // 货箱类型列表
                    if (cja != null && cja.size() > 0) {
                        boxTypeDatas = new String[cja.size()];
                        for (int i = 0; i < cja.size(); i++) {
                            boxTypeDatas[i] = cja.getString(i);
                        }
                    } else {
                        boxTypeDatas = new String[1];
                        boxTypeDatas[0] = "";
                    }

                    // Runs only after both lists are filled, because initCarPick reads carTypeList
                    // to build the wheels.
                    init();
                } else {
                    CommonUtil.showAlert(AddCarActivity.this, jo.getString("message"));
                }
            }

            @Override
            public void onStarted() {
                loadDialog.show();
            }

            @Override
            public void onFinished() {
                // Dismissing here also fires the dismiss listener, which nulls cancelable once the
                // request is done.
                loadDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                // On a network failure only a toast appears; init is not called, so the form stays
                // hidden.
                CommonUtil.showToast(AddCarActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }

    /**
     * 功能：初始化
     */
    private void init() {
        // initView must come first: initListener sets a dismiss listener on carWindow, which
        // initView creates.
        initView();
        initListener();

    }

    /**
     * 功能: 初始化 View
     */
    private void initView() {
        content_sv.setVisibility(View.VISIBLE);

        // Needed by initCarPick to inflate the picker layout.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initCarPick();

        // The current carWindow, null on first use, is handed to createPopupWindow together with
        // the picker view.
        carWindow = CommonUtil.createPopupWindow(carWindow, carView);
        carWindow.setAnimationStyle(R.style.popupAnimation);
    }

    /**
     * 功能: 初始化监听事件
     */
    private void initListener() {
        carPapers_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current paths are passed along so the documents screen can show earlier
                // picks; results come back in onActivityResult under 1006.
                Intent intent = new Intent(AddCarActivity.this, AddCarRelevantDocumentsActivity.class);
                intent.putExtra("img1", img1);
                intent.putExtra("img2", img2);
                intent.putExtra("img3", img3);
                intent.putExtra("img4", img4);
                startActivityForResult(intent, 1006);
            }
        });

        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored CompanyInfoModel counts as being logged in; without one, a dialog
                // offers to open LoginActivity, and "no" just closes it.
                if (db == null) {
                    db = new DbUtils(AddCarActivity.this);
                }
                CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
                if (companyInfo == null) {
                    final AlertDialog dialog = CommonUtil.createDialog(AddCarActivity.this, false);
                    CommonUtil.initDailogAndShow(dialog, "",
                            getResources().getString(R.string.weidenglu_tips), getResources().getString(R.string.yes), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(AddCarActivity.this, LoginActivity.class));
                                    dialog.dismiss();
                                }
                            }, getResources().getString(R.string.no), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    // All thirteen text fields must be non-empty; TextUtils.isEmpty treats null
                    // and "" as empty, so a field holding only spaces still passes.
                    if (!TextUtils.isEmpty(carBrand__tv.getText()) && !TextUtils.isEmpty(carType_tv.getText())
                            && !TextUtils.isEmpty(carLicence_et.getText()) && !TextUtils.isEmpty(carWeight_et.getText())
                            && !TextUtils.isEmpty(carLoad_et.getText()) && !TextUtils.isEmpty(carLength_et.getText())
                            && !TextUtils.isEmpty(carHeight_et.getText()) && !TextUtils.isEmpty(carAge_et.getText())
                            && !TextUtils.isEmpty(boxLength_et.getText()) && !TextUtils.isEmpty(boxWidth_et.getText())
                            && !TextUtils.isEmpty(boxHeight_et.getText()) && !TextUtils.isEmpty(boxType_tv.getText())
                            && !TextUtils.isEmpty(carDescription_et.getText())) {
                        // The photos are checked only after the text fields, so a missing field is
                        // reported before any missing photo.
                        if (!TextUtils.isEmpty(img1) && !TextUtils.isEmpty(img2) && !TextUtils.isEmpty(img3)
                                && !TextUtils.isEmpty(img4)) {
                            addCar();
                        } else {
                            CommonUtil.showAlert(AddCarActivity.this, getString(R.string.zhengjianzhaopianweishangchuan_tips));
                        }
                    } else {
                        CommonUtil.showAlert(AddCarActivity.this, getString(R.string.ziliaoweitianxie_tips));
                    }
                }
            }
        });

        // 弹窗返回监听
        carWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full opacity after the 0.5 dimming applied when the popup opened.
                backgroundAlpha(1f);
            }
        });

        carBrand__tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                carWindow.showAtLocation(carBrand__tv, Gravity.BOTTOM, 0, 0);
                backgroundAlpha(0.5f);// 背景透明度

                // Writes the current wheel selection at once, so opening and closing the popup
                // without scrolling still fills in the first brand and series.
                carBrand__tv.setText(mCurrentCarTypeName);
                carType_tv.setText(mCurrentCarSeriesName);
            }
        });

        boxType_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddCarActivity.this);
                builder.setItems(boxTypeDatas, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index into boxTypeDatas, the same array given
                        // to setItems.
                        boxType_tv.setText(boxTypeDatas[which]);
                    }
                });
                builder.show().setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window; 0.5f dims the screen behind the popup
        // and 1f restores it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Closes the keyboard using the brand text view's window token so it does not cover the
        // bottom popup.
        imm.hideSoftInputFromWindow(carBrand__tv.getWindowToken(), 0);
    }

    /**
     * 初始化车品牌和车系
     */
    private void initCarPick() {
        // Layout ids id_province and id_city are reused: the first wheel holds brands and the
        // second holds series.
        carView = inflater.inflate(R.layout.wheel_city_picker, null);

        mViewCarType = (WheelView) carView.findViewById(R.id.id_province);
        mViewCarSeries = (WheelView) carView.findViewById(R.id.id_city);

        setUpListener();
        setUpData();
    }

    /**
     * 设置监听事件
     */
    private void setUpListener() {
        mViewCarType.addChangingListener(areaChangedListener);
        mViewCarSeries.addChangingListener(areaChangedListener);
    }

    /**
     * 设置数据
     */
    private void setUpData() {
        // 初始品牌名称列表
        initProvinceDatas();
        // Only the brand wheel gets its adapter here; the series wheel's adapter is set in
        // updateSeries.
        mViewCarType.setViewAdapter(new ArrayWheelAdapter<String>(this, carTypeDatas));
        // 设置可见条目数量
        mViewCarType.setVisibleItems(7);
        mViewCarSeries.setVisibleItems(7);
        // updateAreas reads the series wheel's position against the first brand chosen in
        // initProvinceDatas; updateSeries then reads the brand wheel and rebuilds the series
        // adapter.
        updateAreas();
        updateSeries();
    }

    /**
     * 根据车系WheelView的当前位置，更新当前车系名称
     */
    private void updateAreas() {
        int pCurrent = mViewCarSeries.getCurrentItem();
        // Example: brand "A" maps to ["X","Y"] and the series wheel sits at 1, so the series name
        // becomes "Y".
        mCurrentCarSeriesName = carSeriesDatasMap.get(mCurrentCarTypeName)[pCurrent];
    }

    /**
     * 根据当前的品牌，更新车系WheelView的信息
     */
    private void updateSeries() {
        int pCurrent = mViewCarType.getCurrentItem();
        // Brand names are read by wheel position, which matches carTypeList order.
        mCurrentCarTypeName = carTypeDatas[pCurrent];
        String[] cities = carSeriesDatasMap.get(mCurrentCarTypeName);
        // Falls back to one empty series when the brand name has no entry in the map.
        if (cities == null) {
            cities = new String[] { "" };
        }
        mViewCarSeries.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
        // Moving to a new brand resets the series wheel to its first item before the name is
        // re-read.
        mViewCarSeries.setCurrentItem(0);
        updateAreas();
    }

    /**
     * 初始化品牌列表和品牌-车系数据
     */
    protected void initProvinceDatas() {
        if (carTypeList != null && !carTypeList.isEmpty()) {
            // Defaults to the first brand and, if it has any, its first series; otherwise the
            // series name stays "".
            mCurrentCarTypeName = carTypeList.get(0).getName();
            List<CarSeriesModel> seriesList = carTypeList.get(0).getSeriesList();
            if (seriesList != null && seriesList.size() > 0) {
                mCurrentCarSeriesName = seriesList.get(0).getName();
            }
        }
        // One slot per brand, in list order, so carTypeDatas[i] is carTypeList.get(i)'s name.
        carTypeDatas = new String[carTypeList.size()];
        for (int i = 0; i < carTypeList.size(); i++) {// 遍历所有品牌
            carTypeDatas[i] = carTypeList.get(i).getName();// 品牌列表
            List<CarSeriesModel> seriesList = carTypeList.get(i).getSeriesList();
            if (seriesList != null && seriesList.size() > 0) {
                // 当前品牌下的所有车系
                String[] seriesNames = new String[seriesList.size()];
                for (int j = 0; j < seriesList.size(); j++) {
                    seriesNames[j] = seriesList.get(j).getName();

                }
                // Keyed by brand name, so with duplicate names the later brand's series replace
                // the earlier one's for both wheel entries.
                carSeriesDatasMap.put(carTypeList.get(i).getName(), seriesNames);
            } else {
                // A brand with no series gets a single empty entry, so the series wheel is never
                // empty.
                String[] seriesNames = { "" };
                carSeriesDatasMap.put(carTypeList.get(i).getName(), seriesNames);
            }

        }
    }

    /**
     * 车品牌和车系滑动监听事件
     */
    OnWheelChangedListener areaChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // A brand change rebuilds the series wheel and resets it to the first item; a series
            // change only re-reads the name.
            if (wheel == mViewCarType) {
                updateSeries();
            } else if (wheel == mViewCarSeries) {
                updateAreas();
            }
            // Both text views track the wheels live while they scroll.
            carBrand__tv.setText(mCurrentCarTypeName);
            carType_tv.setText(mCurrentCarSeriesName);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replaces the paths; a cancelled return keeps the earlier values.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1006:
                // A missing extra yields null, which the submit check treats as empty, so
                // submitting stays blocked.
                img1 = data.getStringExtra("img1");
                img2 = data.getStringExtra("img2");
                img3 = data.getStringExtra("img3");
                img4 = data.getStringExtra("img4");
                break;
            default:
                break;
            }
        }
    }

    /**
     * 功能:添加车辆
     */
    private void addCar() {
        // A fresh dialog for the submit; dismissing it cancels the upload through the shared
        // handle.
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
        // The record is read again here because its token goes into the request.
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        if (companyInfo == null) {
            CommonUtil.showAlert(AddCarActivity.this, getString(R.string.weidenglu));
        } else {
            RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminlogistics/addVehicle");
            // The stored token identifies the company to the server.
            params.addBodyParameter("token", companyInfo.getToken());
            params.addBodyParameter("series", carBrand__tv.getText().toString());
            params.addBodyParameter("type", carType_tv.getText().toString());
            params.addBodyParameter("car_weight", carWeight_et.getText().toString());
            params.addBodyParameter("weight", carLoad_et.getText().toString());
            params.addBodyParameter("long", carLength_et.getText().toString());
            params.addBodyParameter("height", carHeight_et.getText().toString());
            params.addBodyParameter("age", carAge_et.getText().toString());
            params.addBodyParameter("cargo_long", boxLength_et.getText().toString());
            params.addBodyParameter("cargo_weight", boxWidth_et.getText().toString());
            params.addBodyParameter("cargo_height", boxHeight_et.getText().toString());
            params.addBodyParameter("licence", carLicence_et.getText().toString());
            params.addBodyParameter("cargo_type", boxType_tv.getText().toString());
            params.addBodyParameter("intro", carDescription_et.getText().toString());
            // Multipart encoding lets the four image files travel in the same request as the text
            // fields.
            params.setMultipart(true);
            // Each photo goes through FileUtils.compressImage, and the file at the returned path
            // is what gets uploaded.
            String filePath1 = FileUtils.compressImage(this, img1);
            File file1 = new File(filePath1);
            params.addBodyParameter("car_img", file1);// 车身照片

            String filePath2 = FileUtils.compressImage(this, img2);
            File file2 = new File(filePath2);
            params.addBodyParameter("licence_img", file2);// 行驶证照片

            String filePath3 = FileUtils.compressImage(this, img3);
            File file3 = new File(filePath3);
            params.addBodyParameter("year_img", file3);// 年检合格证照片

            String filePath4 = FileUtils.compressImage(this, img4);
            File file4 = new File(filePath4);
            params.addBodyParameter("way_img", file4);// 营运证照片

            cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(String json) {
                    JSONObject jo = JSONObject.parseObject(json);
                    // On status 1 the server message is toasted and the activity finishes; any
                    // other status shows an alert and keeps the form for correction.
                    if (1 == jo.getIntValue("status")) {
                        CommonUtil.showToast(AddCarActivity.this, jo.getString("message"));
                        finish();
                    } else {
                        CommonUtil.showAlert(AddCarActivity.this, jo.getString("message"));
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
                    // On a network failure only a toast appears; the form and the chosen photos
                    // stay as they were for another try.
                    CommonUtil.showToast(AddCarActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
                }
            });
        }

    }
}
