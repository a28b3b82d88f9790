/*
 * Runs the first step of password recovery. The user enters a phone number and asks for an SMS
 * code, then sends the phone and the code for the server to check; if the check passes, the phone
 * is handed to ModifyPasswordActivity. Both requests share one cancelable and one loading dialog,
 * and the dialog's dismiss listener cancels whatever request is stored. The next button is enabled
 * only while both fields are non-empty. After a successful send, the code button stays disabled
 * until a Handler countdown, driven by the time field, reaches zero; onDestroy cancels any pending
 * request and removes queued countdown messages.
 */
package net.bririvan.logistics.activity.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * 忘记密码页面
 */
@ContentView(R.layout.activity_forgetpassword)
public class ForgetPasswordActivity extends BaseFragmentActivity {

    @ViewInject(R.id.common_title_name_tv)//头部标题
    private TextView title_tv;
    @ViewInject(R.id.forgetPassword_shoujihao_et)//手机号码
    private EditText phone_et;
    @ViewInject(R.id.forgetPassword_yanzhengma_et)//验证码
    private EditText code_et;
    @ViewInject(R.id.getCode_button)//获取验证码
    private Button getCode_btn;
    @ViewInject(R.id.forgetPassword_next_button)//下一步
    private Button next_btn;

    /**
     * Holds the request most recently started by getCode or verifyCode. The dialog's dismiss
     * listener sets it to null, so a non-null value in onDestroy means a request's dialog was
     * never dismissed.
     */
    private Callback.Cancelable cancelable = null;
    /**
     * Replaced on every request; that request's callbacks show it in onStarted and dismiss it in
     * onFinished.
     */
    private Dialog loadDialog = null;
    private Intent intent = null;
    /**
     * Seconds left before getCode_btn is re-enabled; reset to 60 on each successful send and
     * decremented once per handler message.
     */
    private int time = 60;//按钮倒计时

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
        // Stops the one-second countdown loop so no message reaches the handler after the activity
        // is destroyed; the handler only ever posts message 1, so removing that is enough.
        handler.removeMessages(1);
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
        title_tv.setText(R.string.wangjimima2);
    }

    /**
     * 初始化监听
     */
    private void initListener(){

        phone_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the phone text after the edit, while the code is read from its field, so
                // the button tracks both; e.g. clearing the phone disables it even while a code is
                // typed.
                if(!TextUtils.isEmpty(s) && !TextUtils.isEmpty(code_et.getText())){
                    next_btn.setEnabled(true);
                }else{
                    next_btn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        code_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirror of the phone watcher: s is the code text and the phone is read from its
                // field.
                if(!TextUtils.isEmpty(s) && !TextUtils.isEmpty(phone_et.getText())){
                    next_btn.setEnabled(true);
                }else{
                    next_btn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        getCode_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only text accepted by isMobileNO reaches getCode; otherwise no request is made
                // and an alert is shown.
                if(!CommonUtil.isMobileNO(phone_et.getText().toString())){
                    CommonUtil.showAlert(ForgetPasswordActivity.this, getResources().getString(R.string.shoujihao_tips));
                }else{
                    getCode();
                }
            }
        });

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run phone first, then code, and only the first failure is shown; here the
                // code is only tested for emptiness, since the server judges it in verifyCode.
                if(!CommonUtil.isMobileNO(phone_et.getText().toString())){
                    CommonUtil.showAlert(ForgetPasswordActivity.this, getResources().getString(R.string.shoujihao_tips));
                }else if(TextUtils.isEmpty(code_et.getText())){
                    CommonUtil.showAlert(ForgetPasswordActivity.this, getResources().getString(R.string.yanzhengma_tips));
                }else{
                    verifyCode();
                }
            }
        });

    }


    /**
     * 获取验证码
     */
    private void getCode(){
        loadDialog = CommonUtil.getLoadingDialog(ForgetPasswordActivity.this, getResources().getString(R.string.zhengzaifasong_tips));
        // Dismissal, whether from onFinished or by the user, cancels the stored request and clears
        // the field, so onDestroy later finds null for this request.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(cancelable != null){
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        // The recovery-code request carries only the phone; the response is read as JSON with
        // status and message fields.
        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminlogistics/forgetVerify");
        params.addBodyParameter("phone", phone_et.getText().toString());
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                // getIntValue gives 0 when status is missing, so only an explicit 1 counts as
                // sent; anything else shows the server's message.
                if(1 == jo.getIntValue("status")){//发送短信成功
                    CommonUtil.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.yanzhengma_succeed_tips));
                    // Disabled before the countdown starts, so no second code can be requested
                    // while the timer runs.
                    getCode_btn.setEnabled(false);
                    time = 60;
                    // The first message is handled at once, so time drops to 59 straight away and
                    // then once per second; the handler below traces this.
                    handler.sendEmptyMessage(1);
                }else{//发送短信失败
                    CommonUtil.showAlert(ForgetPasswordActivity.this, jo.getString("message"));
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
                // A network or HTTP failure gets a generic toast; the dialog is still closed by
                // onFinished.
                CommonUtil.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }


    /**
     * 验证码验证
     */
    private void verifyCode(){
        loadDialog = CommonUtil.getLoadingDialog(ForgetPasswordActivity.this, getResources().getString(R.string.zhengzaitijiao_tips));
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(cancelable != null){
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminlogistics/judgeVerify");
        // Phone and entered code are sent together for the server to compare.
        params.addBodyParameter("phone", phone_et.getText().toString());
        params.addBodyParameter("verify", code_et.getText().toString());
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                if(1 == jo.getIntValue("status")){//验证成功
                    // The phone goes to ModifyPasswordActivity under the "phone" extra, which its
                    // initView reads; this screen stays open, and ModifyPasswordActivity looks it
                    // up to finish it after a successful change.
                    intent = new Intent(ForgetPasswordActivity.this, ModifyPasswordActivity.class);
                    intent.putExtra("phone", phone_et.getText().toString());
                    startActivity(intent);
                }else{//验证失败
                    CommonUtil.showAlert(ForgetPasswordActivity.this, jo.getString("message"));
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
                CommonUtil.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }

    /**
     * Countdown loop: each message either re-enables the button at zero or decrements time and
     * posts itself again one second later. Tracing from time = 60: the message at t=0 leaves 59,
     * the one at t=59 s leaves 0, and the one at t=60 s re-enables the button and posts nothing
     * more. msg.what is not checked because only message 1 is ever sent.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(time == 0){
                getCode_btn.setEnabled(true);
            }else{
                time--;
                sendEmptyMessageDelayed(1, 1000);
            }
        }
    };
}
