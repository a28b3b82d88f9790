/*
 * Drives the first registration step, in which the user enters a phone number, requests an SMS
 * code, types the code and a password twice, then submits everything to the server. Four text
 * watchers keep the next button enabled only while all four fields hold text. The next button then
 * checks the phone format, emptiness and password match before submitting. Requesting a code and
 * submitting share the cancelable and loadDialog fields, and each call builds a new loading dialog
 * whose dismissal cancels the request in flight. A successful code request starts a countdown on
 * handler that keeps the code button disabled. A successful registration stores the returned
 * company record and login details, broadcasts a refresh and finishes the activity.
 */
package net.bririvan.logistics.fragment.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.mine.RelevantLawsActivity;
import net.bririvan.logistics.base.BaseFragment;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 注册页面(第一步)
 */
@ContentView(R.layout.fragment_register_first)
public class RegisterFirstFragment extends BaseFragment {
    @ViewInject(R.id.register_first_shoujihao_et)
    private EditText shoujihao_et; // 手机号
    @ViewInject(R.id.register_first_yangzhengma_et)
    private EditText code_et; // 验证码
    @ViewInject(R.id.register_first_denglumima_et)
    private EditText psd_et; // 登录密码
    @ViewInject(R.id.register_first_querenmima_et)
    private EditText psd_Confirm_et; // 确认密码
    @ViewInject(R.id.getCode_button)
    private Button getCode_btn; // 获取验证码按钮
    @ViewInject(R.id.register_first_next_button)
    private Button next_btn; // 下一步按钮
    @ViewInject(R.id.register_first_xieyi_tv)
    private TextView xieyi_tv;

    /**
     * Handle of the request currently in flight, from either getCode or verifyCode; the loading
     * dialog's dismiss listener cancels and clears it, and onDestroyView cancels it if it is still
     * set.
     */
    private org.xutils.common.Callback.Cancelable cancelable = null;
    /**
     * Loading dialog of the latest request; each getCode or verifyCode call replaces it with a new
     * one whose dismiss listener cancels cancelable.
     */
    private Dialog loadDialog = null;

    private Intent intent = null;

    /**
     * Seconds left before the code button is enabled again; each successful code request resets it
     * to 60, and handler counts it down.
     */
    private int time = 60; // 设置获取验证码时间

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();

        // 默认隐藏软键盘
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a request still in flight when the view goes away.
        if (cancelable != null) {
            cancelable.cancel();
        }
        // Removing the pending message ends the countdown chain, since each handled message
        // otherwise schedules the next one a second later and touches getCode_btn.
        handler.removeMessages(1);
    }

    /**
     * 初始化
     **/
    private void init() {
        initView();
        initListener();
    }

    // 初始化view
    private void initView() {

    }

    // 初始化监听器
    private void initListener() {
        // 使用许可协议
        xieyi_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RelevantLawsActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });

        /** “手机号”输入监听 **/
        shoujihao_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is this field's new text, and the other three fields are read directly; the
                // four watchers share this rule, so the button is enabled only when every field is
                // non-empty. Example: with phone, code and first password filled, typing one
                // character into the confirm field enables the button, and deleting it disables it
                // again.
                if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(code_et.getText())
                        && !TextUtils.isEmpty(psd_et.getText()) && !TextUtils.isEmpty(psd_Confirm_et.getText())) {
                    next_btn.setEnabled(true);
                } else {
                    next_btn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /** “验证码”输入监听 **/
        code_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same four-field rule as the phone watcher, with s standing for the code field.
                if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(shoujihao_et.getText())
                        && !TextUtils.isEmpty(psd_et.getText()) && !TextUtils.isEmpty(psd_Confirm_et.getText())) {
                    next_btn.setEnabled(true);
                } else {
                    next_btn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /** “登录密码”输入监听 **/
        psd_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same four-field rule, with s standing for the login password field.
                if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(shoujihao_et.getText())
                        && !TextUtils.isEmpty(code_et.getText()) && !TextUtils.isEmpty(psd_Confirm_et.getText())) {
                    next_btn.setEnabled(true);
                } else {
                    next_btn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /** “确认密码”输入监听 **/
        psd_Confirm_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same four-field rule, with s standing for the confirm password field.
                if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(shoujihao_et.getText())
                        && !TextUtils.isEmpty(code_et.getText()) && !TextUtils.isEmpty(psd_et.getText())) {
                    next_btn.setEnabled(true);
                } else {
                    next_btn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /** 获取验证码监听 **/
        getCode_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone format is checked before asking the server for a code; an invalid
                // number shows an alert and no request is sent.
                if (!CommonUtil.isMobileNO(shoujihao_et.getText().toString())) {
                    CommonUtil.showAlert(getActivity(), getResources().getString(R.string.shoujihao_tips));
                } else
                    getCode();// 获取验证码
            }
        });

        /** “下一步”按钮监听 **/
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and only the first failure is shown as an alert;
                // verifyCode runs only when all of them pass.
                if (!CommonUtil.isMobileNO(shoujihao_et.getText().toString())) {
                    CommonUtil.showAlert(getActivity(), getResources().getString(R.string.shoujihao_tips));
                } else if (TextUtils.isEmpty(code_et.getText())) {
                    CommonUtil.showAlert(getActivity(), getResources().getString(R.string.yanzhengma_tips));
                } else if (TextUtils.isEmpty(psd_et.getText())) {
                    CommonUtil.showAlert(getActivity(), getResources().getString(R.string.denglumima_tips));
                } else if (TextUtils.isEmpty(psd_Confirm_et.getText())) {
                    CommonUtil.showAlert(getActivity(), getResources().getString(R.string.querenmima_tips));
                } else if (!psd_Confirm_et.getText().toString().equals(psd_et.getText().toString())) {
                    CommonUtil.showAlert(getActivity(), getResources().getString(R.string.mimabuyizhi_tips));
                } else {
                    verifyCode();// 提交
                }
            }
        });
    }

    /**
     * 获取验证码
     **/
    private void getCode() {
        loadDialog = CommonUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.zhengzaifasong_tips));
        // Dismissing the dialog, from onFinished or by the user, cancels the request and sets
        // cancelable to null, so onDestroyView skips it afterwards.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Adminlogistics/noteVerify");
        // The code request carries only the phone number.
        params.addBodyParameter("phone", shoujihao_et.getText().toString());
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                /** 判断验证码是否发送成功 **/
                if (1 == jo.getIntValue("status")) {

                    // On status 1, the code button is locked and the countdown restarts from 60.
                    // The first message is sent at once, so the first decrement happens
                    // immediately.
                    CommonUtil.showToast(getActivity(), getResources().getString(R.string.yanzhengma_succeed_tips));
                    getCode_btn.setEnabled(false);
                    time = 60;
                    handler.sendEmptyMessage(1);
                } else {
                    // Any status other than 1 shows the server's own message in an alert.
                    CommonUtil.showAlert(getActivity(), jo.getString("message"));
                }
            }

            @Override
            public void onStarted() {
                // The dialog appears when the request starts and closes in onFinished, and closing
                // it runs the dismiss listener above.
                loadDialog.show();
            }

            @Override
            public void onFinished() {
                loadDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                // Failures show a generic network-error toast instead of the server message.
                CommonUtil.showToast(getActivity(), getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }

    /**
     * 注册提交
     **/
    private void verifyCode() {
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
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Adminlogistics/register");
        params.addBodyParameter("phone", shoujihao_et.getText().toString());
        params.addBodyParameter("input_verify", code_et.getText().toString());
        // Both passwords are sent as digests from CommonUtil.getMD5, not as typed text.
        params.addBodyParameter("password", CommonUtil.getMD5(psd_et.getText().toString()));
        params.addBodyParameter("againpass", CommonUtil.getMD5(psd_Confirm_et.getText().toString()));
        // Sends this device's JPush registration ID along with the registration.
        params.addBodyParameter("jpush_id", JPushInterface.getRegistrationID(getActivity().getApplicationContext()));
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                /** 判断是否注册成功 **/
                if (1 == jo.getIntValue("status")) {
                    // 获取公司信息,写入本地
                    JSONObject djo = jo.getJSONObject("data");

                    DbUtils db = new DbUtils(getActivity());
                    // Deleting every stored CompanyInfoModel before saving leaves only the newly
                    // registered company's record in the local database.
                    db.deleteAll(CompanyInfoModel.class);
                    CompanyInfoModel company = new CompanyInfoModel();
                    // Fields are copied one by one from the response's data object; the numeric id
                    // uses getIntValue and the rest are strings.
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
                    // The token returned with the company data is stored in the same record.
                    company.setToken(djo.getString("token"));
                    db.save(company);

                    // The server's success message is shown before the login details are saved and
                    // the activity is finished.
                    CommonUtil.showAlert(getActivity(), jo.getString("message"));
                    // 保存用户信息
                    SharedPreferences sp = getActivity().getSharedPreferences("loginUser", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    // The phone number and the password digest are written under the "loginUser"
                    // preferences.
                    edit.putString("loginPhone", shoujihao_et.getText().toString());
                    edit.putString("loginPSD", CommonUtil.getMD5(psd_et.getText().toString())); // 只保存摘要，不保存明文密码
                    // commit writes synchronously, so the values are stored before the activity
                    // finishes below.
                    edit.commit();
                    // 注册成功后刷新公司信息
                    Intent mIntent = new Intent("changeCompanyInfo");
                    // Broadcasts the "changeCompanyInfo" action so any registered receiver can
                    // reload the company info, then closes the registration activity.
                    getActivity().sendBroadcast(mIntent);
                    getActivity().finish();
                } else {
                    // 获取公司phone
                    JSONObject djo = jo.getJSONObject("data");
                    DbUtils db = new DbUtils(getActivity());
                    CompanyInfoModel company = new CompanyInfoModel();
                    // On failure the response's data object supplies a phone number, which the
                    // dialog shows alongside the server message.
                    final String phone = djo.getString("phone");
                    String tip = jo.getString("message");

                    // The dialog is created by CommonUtil.createDialog with false as its second
                    // argument, and the two buttons below close it themselves.
                    final AlertDialog dialog = CommonUtil.createDialog(getActivity(), false);
                    CommonUtil.initDailogAndShow(dialog, tip, phone, getActivity().getResources().getString(R.string.queding1), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_CALL dials the number from the response directly. If starting
                            // the call throws, a toast is shown and the dialog stays open, so the
                            // user can still cancel.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                            try {
                                getActivity().startActivity(intent);
                                dialog.dismiss();
                            } catch (final Exception e) {
                                CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.qidong_fail_tips));
                            }
                        }
                    }, getActivity().getResources().getString(R.string.quxiao), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cancel button only closes the dialog.
                            dialog.dismiss();
                        }
                    });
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

    /**
     * 改变获取验证码时间
     **/
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each message either ends the countdown or decrements time and schedules the next
            // message one second later. Example: starting at 60, the messages at 0 s through 59 s
            // bring time down to 0, and the message at 60 s finds 0 and enables the code button
            // again.
            if (time == 0) {
                getCode_btn.setEnabled(true);
            } else {
                time--;
                sendEmptyMessageDelayed(1, 1000);
            }
        }

    };
}
