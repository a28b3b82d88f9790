/*
 * Hosts the home screen: a drawer layout with a content fragment and a drawer fragment, back-key
 * exit handling and a background re-login. initView looks up both fragments and the drawer and
 * opens the local database. If a phone and a password are saved in preferences, it posts them with
 * the push registration ID to the login endpoint. When the response status is 1, the company
 * fields in the response replace any stored CompanyInfoModel row and a changeCompanyInfo broadcast
 * is sent. The title bar's right button starts AddRouteActivity for a result; a successful result
 * stores start and end and triggers the content fragment's refresh.
 */
package net.bririvan.logistics.activity.homepage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.mine.AddRouteActivity;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.fragment.homepage.HomePageContentFragment;
import net.bririvan.logistics.fragment.homepage.HomePageDrawerFragment;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;

/**
 * 主页
 */
@ContentView(R.layout.activity_homepage)
public class HomePageActivity extends BaseFragmentActivity {

    /** 主页内容与侧滑菜单 */
    private HomePageContentFragment contentFragment = null;
    private HomePageDrawerFragment drawerFragment = null;
    /** 侧滑菜单 */
    public DrawerLayout drawerLayout;

    /** Intent */
    private Intent intent;
    /** 上次按返回键的时间 */
    private long mExitTime;
    /** requestCode */
    private int requestCode;
    /** 网络请求句柄 */
    private org.xutils.common.Callback.Cancelable cancelable = null;
    /** 自动登陆保存的服务公司信息的数据库 */
    private DbUtils db = null;
    private String fahuodi_CityName = null;
    private String mudidi_CityName  = null;
    /**
     * Route endpoints from the last RESULT_OK returned to this activity; both default to empty
     * strings.
     */
    public String start = "";
    public String end = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cancelable != null) // 自动登陆未返回时取消，免得回调重新写入下面删除的公司信息
            cancelable.cancel();
        // db is assigned in initView during onCreate, so the stored company row is removed when
        // this activity is destroyed; company info from auto-login lasts only while the activity
        // lives.
        CompanyInfoModel ci = db.findFirst(CompanyInfoModel.class);
        if (ci!=null)
            db.deleteAll(CompanyInfoModel.class);
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean stopHandle = false;
        if (keyCode==KeyEvent.KEYCODE_BACK){
            // Double-press exit: a first press, or one more than 2000 ms after the last, shows the
            // tip and stamps the time, and a second press within 2000 ms finishes. Presses at t=0
            // and t=1500 ms exit; presses at t=0 and t=2500 ms only show the tip again.
            if ((System.currentTimeMillis()-mExitTime)>2000){
                CommonUtil.showToast(HomePageActivity.this,getString(R.string.exit_tips));
                mExitTime = System.currentTimeMillis();
            }else{
                this.finish();
            }
            // If this activity was started with non-empty start and end extras, any back press
            // finishes it at once, bypassing the double-press check.
            if (getIntent().getStringExtra("start")!=null && getIntent().getStringExtra("end")!=null
                    && !getIntent().getStringExtra("start").equals("") && !getIntent().getStringExtra("end").equals("")){
               finish();
            }
            // Also finishes AddRouteActivity if the activity registry still holds it under that
            // key; the stored object is cast to Activity.
            if (CommonUtil.activitiesManager().get("AddRouteActivity")!=null){
                ((Activity) CommonUtil.activitiesManager().get("AddRouteActivity")).finish();
            }
            // Back is always consumed here, so the superclass never handles it.
            stopHandle = true;
        }else{
            stopHandle = super.onKeyDown(keyCode, event);
        }
        return stopHandle;
    }

    /**
     * 自动登陆
     */
    private void autoLogin(String phone, String psd){
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Adminlogistics/logiLogin");
        params.addBodyParameter("phone",phone);
        params.addBodyParameter("password", psd); // 保存的已是密码的MD5
        // The registration ID comes from the push SDK, using the application context.
        params.addBodyParameter("jpush_id", JPushInterface.getRegistrationID(getApplicationContext()));
        // The handle is kept so onDestroy can cancel a request that is still running before its
        // callback writes to the database.
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                // Only status 1 counts as success; any other value shows the server's message in
                // an alert.
                if (1==jo.getIntValue("status")){
                    JSONObject djo = jo.getJSONObject("data");
                    // 保存登陆的服务公司信息到数据库
                    if (db==null)
                        db = new DbUtils(HomePageActivity.this);
                    // Old rows are cleared first, so after save the table holds just this record.
                    db.deleteAll(CompanyInfoModel.class);
                    CompanyInfoModel company = new CompanyInfoModel();
                    // getIntValue yields 0 if logistics_id is absent, while the getString fields
                    // come back null.
                    company.setCompanyId(djo.getIntValue("logistics_id"));
                    company.setName(djo.getString("logistics_name"));
                    company.setCorpName(djo.getString("logistics_per_name"));
                    company.setImg(djo.getString("logistics_head_img"));//头像
                    company.setAddress(djo.getString("logistics_address"));
                    company.setPhone(djo.getString("logistics_phone"));
                    company.setTel(djo.getString("logistics_tel"));
                    company.setBrief(djo.getString("logistics_brief"));
                    company.setCorpImg(djo.getString("logistics_person_img"));
                    company.setBusinessLicenseImg(djo.getString("logistics_open_img"));
                    company.setTaxRegistrationImg(djo.getString("logistics_check_img"));
                    company.setOPOHTImg(djo.getString("logistics_way_img"));
                    company.setCompanyImg(djo.getString("logistics_img"));
                    company.setArrive_one(djo.getString("arrive_one"));
                    company.setArrive_two(djo.getString("arrive_two"));
                    company.setArrive_three(djo.getString("arrive_three"));
                    company.setArrive_four(djo.getString("arrive_four"));
                    company.setArrive_five(djo.getString("arrive_five"));
                    company.setArrive_six(djo.getString("arrive_six"));
                    company.setLogistics_status(djo.getString("logistics_status"));
                    company.setToken(djo.getString("token"));
                    db.save(company);
                    // The broadcast carries no extras; the data travels only through the database
                    // row just saved.
                    Intent mIntent = new Intent("changeCompanyInfo");
                    sendBroadcast(mIntent);
                }else
                    CommonUtil.showAlert(HomePageActivity.this,jo.getString("message"));
            }

            @Override
            public void onStarted() {}

            @Override
            public void onFinished() {}

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                // A network or HTTP failure only shows a toast; the stored credentials and company
                // data are not touched.
                CommonUtil.showToast(HomePageActivity.this,getResources().getString(R.string.autoLogin_error_tips));
            }
        });
    }

    /**
     * 初始化
     */
    private void init() {
        // initView must run first, because initListener reads contentFragment, which initView
        // assigns.
        initView();
        initListener();
    }

    /**
     * 获取Fragment中组件对象
     */
    private void initView(){
        contentFragment = (HomePageContentFragment)getSupportFragmentManager().findFragmentById(R.id.homepage_content_fragment);
        drawerFragment = (HomePageDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.homepage_drawer_fragment);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        db = new DbUtils(this);
        SharedPreferences sp = getSharedPreferences("loginUser",MODE_PRIVATE);
        String phone = sp.getString("loginPhone",null);
        String psd = sp.getString("loginPSD",null);
        // Auto-login runs only when both saved values are present; the check repeats the same
        // preference lookups already held in phone and psd.
        if (sp.getString("loginPhone",null)!=null && sp.getString("loginPSD",null)!=null)
            autoLogin(phone,psd);
    }

    /**
     * 初始化监听器
     */
    private void initListener(){
        // The left title icon opens the drawer from the left edge.
        contentFragment.homepage_title_left_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        contentFragment.homepage_title_right_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(HomePageActivity.this,AddRouteActivity.class);
                // onActivityResult matches request code 0 to trigger a refresh.
                requestCode = 0;
                startActivityForResult(intent,requestCode);
            }
        });
    }

    /**
     * 关闭侧滑
     */
    public void colseDrawer(){
        // Closes every open drawer, not only the left one.
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancel or any other code leaves start and end unchanged.
        switch (resultCode){
            case RESULT_OK:
                start = data.getStringExtra("start");
                end = data.getStringExtra("end");
                switch (requestCode){
                    case 0:
                        contentFragment.refresh_btn.performClick(); // 按新路线从第一页重新加载
                        break;
                }
                break;
            default:
                break;
        }
    }
}
