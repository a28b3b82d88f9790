/*
 * Sets a new password for the phone number that ForgetPasswordActivity verified and passed in the
 * "phone" extra. The button is enabled only while both password fields are filled. On click, both
 * fields must be non-empty and equal before modifyPsd posts the phone and the getMD5 result of the
 * new password. A status of 1 updates the stored digest in the loginUser preferences, finishes the
 * recovery screen if the activities manager holds it, and finishes this screen. The loading
 * dialog's dismiss listener cancels the request in flight, and onDestroy cancels any that remain.
 */
package net.bririvan.logistics.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 修改密码页面
 */
@ContentView(R.layout.activity_modifypassword)
public class ModifyPasswordActivity extends BaseFragmentActivity {

    @ViewInject(R.id.common_title_name_tv)//标题
    private TextView title_tv;
    @ViewInject(R.id.modifyPassword_shoujihao_et)//密码
    private EditText psd_et;
    @ViewInject(R.id.modifyPassword_yanzhengma_et)//确认密码
    private EditText psd_Confirm_et;
    @ViewInject(R.id.modify_button)//修改密码
    private Button modify_btn;

    /**
     * Read once in initView from the launching intent and sent unchanged as the phone parameter;
     * null if the extra is absent.
     */
    private String phone;//手机号码

    /**
     * Current modify request; the dismiss listener sets it to null, and onDestroy cancels it if it
     * is still set.
     */
    private Callback.Cancelable cancelable = null;
    private Dialog loadDialog = null;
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
        title_tv.setText(R.string.xiugaidenlgumima);
        // Must be read before any click can reach modifyPsd, because that request takes the phone
        // only from this field.
        phone = getIntent().getStringExtra("phone");
    }

    /**
     * 初始化监听
     */
    private void initListener(){
        psd_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the new password text, while the confirmation is read from its field, so
                // the button reflects both.
                if(!TextUtils.isEmpty(s) && !TextUtils.isEmpty(psd_Confirm_et.getText())){
                    modify_btn.setEnabled(true);
                }else{
                    modify_btn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        psd_Confirm_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirror of the password watcher: s is the confirmation and the password is read
                // from its field.
                if(!TextUtils.isEmpty(s) && !TextUtils.isEmpty(psd_et.getText())){
                    modify_btn.setEnabled(true);
                }else{
                    modify_btn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        modify_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty password, empty confirmation, then exact string
                // equality. For example, "abc" and "abc " fail the third check because the
                // trailing space counts.
                if(TextUtils.isEmpty(psd_et.getText())){
                    CommonUtil.showAlert(ModifyPasswordActivity.this, getResources().getString(R.string.denglumima_tips));
                }else if(TextUtils.isEmpty(psd_Confirm_et.getText())){
                    CommonUtil.showAlert(ModifyPasswordActivity.this, getResources().getString(R.string.querenmima_tips));
                }else if(!psd_Confirm_et.getText().toString().equals(psd_et.getText().toString())){
                    CommonUtil.showAlert(ModifyPasswordActivity.this, getResources().getString(R.string.mimabuyizhi_tips));
                }else {
                    modifyPsd();
                }
            }
        });
    }



    /**
     * 修改密码
     */
    private void modifyPsd(){
        loadDialog = CommonUtil.getLoadingDialog(ModifyPasswordActivity.this, getResources().getString(R.string.zhengzaixiugai_tips));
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
        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminlogistics/modifyPass");
        params.addBodyParameter("phone", phone);
        // Only the digest of the new password is sent, computed by getMD5 exactly as LoginActivity
        // does at login, so the next login sends a matching value.
        params.addBodyParameter("password", CommonUtil.getMD5(psd_et.getText().toString()));
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                if(1 == jo.getIntValue("status")){
                    CommonUtil.showToast(ModifyPasswordActivity.this, getResources().getString(R.string.xiugaimima_succeed_tips));
                    SharedPreferences sp = getSharedPreferences("loginUser", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    // Only loginPSD is replaced; loginPhone keeps whatever LoginActivity stored,
                    // if anything.
                    edit.putString("loginPSD", CommonUtil.getMD5(psd_et.getText().toString())); // 只保存摘要
                    edit.commit();
                    // The activities manager is looked up under the "ForgetPasswordActivity" key.
                    // If an entry exists, it is cast to Activity and finished, so closing this
                    // screen does not return to the code-entry step.
                    if(CommonUtil.activitiesManager().get("ForgetPasswordActivity") != null){
                        ((Activity) CommonUtil.activitiesManager().get("ForgetPasswordActivity")).finish();
                    }
                    // This screen closes only on success; any other status leaves it open behind
                    // the server's message.
                    finish();
                }else{
                    CommonUtil.showAlert(ModifyPasswordActivity.this, jo.getString("message"));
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
                // Network failures show a toast and leave both fields as typed, so the user can
                // retry.
                CommonUtil.showToast(ModifyPasswordActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }
}
