/*
 * Signs a company user in with phone number and password, then caches the returned company profile
 * locally. On click the input is checked, and login posts the phone, the getMD5 result of the
 * password and the JPush registration ID. A status of 1 triggers a save to the local database and
 * to the loginUser preferences, then a changeCompanyInfo broadcast, then finish. Two text links
 * open the forgot-password and registration screens. As in the other recovery screens, the loading
 * dialog and the request are linked so that dismissing the dialog cancels the request.
 */
package net.bririvan.logistics.activity.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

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
 * 登录页面
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseFragmentActivity {

    @ViewInject(R.id.login_return_iv)//返回按钮
    private ImageView return_iv;
    @ViewInject(R.id.login_shoujihao_et)//手机号码
    private EditText shoujihao_et;
    @ViewInject(R.id.login_denglumima_et)//登录密码
    private EditText psd_et;
    @ViewInject(R.id.login_dianjizhuce_tv)//点击注册
    private TextView zhuce_btn;
    @ViewInject(R.id.login_wangjimima_tv)//忘记密码
    private TextView wangjimima_btn;
    @ViewInject(R.id.login_button)//登录按钮
    private Button login_btn;

    /**
     * Current login request; the dialog's dismiss listener sets it to null, and onDestroy cancels
     * it if it is still set.
     */
    private Callback.Cancelable cancelable = null;
    private Dialog loadDialog = null;
    /**
     * Reused for each navigation click; no state carries over between clicks.
     */
    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(cancelable != null){
            cancelable.cancel();
        }
    }

    /**
     * 初始化
     */
    private void init(){
        initView();
        initListener();
    }

    /**
     * 初始化组件
     */
    private void initView(){

    }

    /**
     * 初始化监听
     */
    private void initListener(){
        return_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to whichever screen started login, without signing in.
                finish();
            }
        });

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is checked before the password, so if both are invalid only the phone
                // alert shows; login runs only when both checks pass.
                if(!CommonUtil.isMobileNO(shoujihao_et.getText().toString())){
                    CommonUtil.showAlert(LoginActivity.this, getResources().getString(R.string.shoujihao_tips));
                }else if(TextUtils.isEmpty(psd_et.getText().toString())){
                    CommonUtil.showAlert(LoginActivity.this, getResources().getString(R.string.denglumima_tips));
                }else{
                    login();
                }
            }
        });

        wangjimima_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });

        zhuce_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration opens PerfectInformationActivity, and this screen stays open
                // underneath it.
                intent = new Intent(LoginActivity.this, PerfectInformationActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 登录
     */
    private void login(){
        loadDialog = CommonUtil.getLoadingDialog(LoginActivity.this, getResources().getString(R.string.zhengzaidenglu_tips));
        // Dismissal, whether from onFinished or by the user, cancels the stored request and clears
        // the field.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(cancelable != null){
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminlogistics/logiLogin");
        params.addBodyParameter("phone", shoujihao_et.getText().toString());
        // The password is sent as the getMD5 result, never as typed text. ModifyPasswordActivity
        // sends a new password the same way, so the two must stay in step for the server to match
        // them.
        params.addBodyParameter("password", CommonUtil.getMD5(psd_et.getText().toString()));
        // The JPush registration ID is sent with the login so the server can link this device to
        // the account.
        params.addBodyParameter("jpush_id", JPushInterface.getRegistrationID(getApplicationContext()));
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                // Only status 1 counts as success; getIntValue gives 0 when status is missing,
                // which falls through to the alert branch.
                if(1 == jo.getIntValue("status")){//登录成功
                    JSONObject djo = jo.getJSONObject("data");
                    DbUtils db = new DbUtils(LoginActivity.this);
                    // deleteAll runs before save, so the new company record replaces any earlier
                    // one instead of being stored beside it.
                    db.deleteAll(CompanyInfoModel.class);
                    //将企业信息保存到本地
                    CompanyInfoModel company = new CompanyInfoModel();
                    // Each setter copies one key from the data object. A missing key yields 0 from
                    // getIntValue or null from getString, so absent fields are stored as 0 or null
                    // rather than raising an error.
                    company.setCompanyId(djo.getIntValue("logistics_id"));
                    company.setName(djo.getString("logistics_name"));
                    company.setCorpName(djo.getString("logistics_per_name"));
                    company.setImg(djo.getString("logistics_head_img"));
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
                    company.setBrief(djo.getString("logistics_brief"));
                    company.setLogistics_status(djo.getString("logistics_status"));
                    // The token returned at login is stored with the company record.
                    company.setToken(djo.getString("token"));
                    db.save(company);
                    // The phone and the password digest go into the loginUser preferences; commit
                    // writes synchronously, before the broadcast and finish run.
                    SharedPreferences sp = getSharedPreferences("loginUser", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString("loginPhone", shoujihao_et.getText().toString());
                    edit.putString("loginPSD", CommonUtil.getMD5(psd_et.getText().toString())); // 只保存摘要，不保存明文密码
                    edit.commit();
                    // Sent after the database save, so receivers of changeCompanyInfo that read
                    // the stored company see the new record.
                    Intent mIntent = new Intent("changeCompanyInfo");
                    sendBroadcast(mIntent);
                    // The screen closes only on success; a failed login leaves it open behind the
                    // alert.
                    finish();
                }else{//登录失败
                    CommonUtil.showAlert(LoginActivity.this, jo.getString("message"));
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
                // Network or HTTP failures show a generic toast and leave the typed input in place
                // for a retry.
                CommonUtil.showToast(LoginActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }
}
