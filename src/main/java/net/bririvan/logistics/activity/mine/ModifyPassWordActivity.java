/*
 * Lets the user change the login password. Each edit of any of the three fields re-checks whether
 * the submit button should be enabled, and a click validates the input before calling modifyPsd.
 * modifyPsd sends digests of the old and new passwords, plus a token read from the local database,
 * in one POST request. The in-flight request is held in cancelable and is cancelled when the
 * loading dialog closes or the activity is destroyed. On a success status the new password's
 * digest is saved to the "loginUser" preferences and the screen closes.
 */
package net.bririvan.logistics.activity.mine;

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
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback.Cancelable;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.activity_modify_password)
public class ModifyPassWordActivity extends BaseFragmentActivity {

    @ViewInject(value = R.id.common_title_name_tv)
    private TextView title_name_tv;
    @ViewInject(value = R.id.modifyPassword_oldPsd_et)
    private EditText oldPsd_et;
    @ViewInject(value = R.id.modifyPassword_newPsd_et)
    private EditText newPsd_et;
    @ViewInject(value = R.id.modifyPassword_confirmPsd_et)
    private EditText confirmPsd_et;
    @ViewInject(value = R.id.modifyPassword_button)
    private Button modify_btn;

    /**
     * Handle to the running password request from HttpUtils.post. It is null when no request was
     * started, and it is reset to null by the loading dialog's dismiss listener.
     */
    private Cancelable cancelable = null;
    /**
     * A new dialog is built on every submit in modifyPsd.
     */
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
        // Any request still running is cancelled when the activity is destroyed.
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    private void init() {
        initView();
        initListener();
    }

    private void initView() {
        title_name_tv.setText(getString(R.string.xiugaidenlgumima));
    }

    private void initData() {

    }

    private void initListener() {
        // All three watchers apply one rule: the button is enabled only when all three fields are
        // non-empty. Each watcher reads its own field from s, which already holds the new text,
        // and reads the other two from their views. Example: old "a", new "b", confirm empty
        // leaves the button disabled; typing "b" into confirm enables it.
        oldPsd_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s) || TextUtils.isEmpty(newPsd_et.getText()) || TextUtils.isEmpty(confirmPsd_et.getText())) {
                    modify_btn.setEnabled(false);
                } else {
                    modify_btn.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same rule as the first watcher, with the new-password field taken from s.
        newPsd_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s) || TextUtils.isEmpty(oldPsd_et.getText()) || TextUtils.isEmpty(confirmPsd_et.getText())) {
                    modify_btn.setEnabled(false);
                } else {
                    modify_btn.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same rule again, with the confirm field taken from s.
        confirmPsd_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s) || TextUtils.isEmpty(newPsd_et.getText()) || TextUtils.isEmpty(oldPsd_et.getText())) {
                    modify_btn.setEnabled(false);
                } else {
                    modify_btn.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        modify_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These checks repeat the watchers' emptiness rule. When several fields are empty,
                // the alert shown is for the first empty one in the order new, old, confirm.
                if (TextUtils.isEmpty(newPsd_et.getText())) {
                    CommonUtil.showAlert(ModifyPassWordActivity.this, ModifyPassWordActivity.this.getResources().getString(R.string.xinmima_tips));
                    return;
                }
                if (TextUtils.isEmpty(oldPsd_et.getText())) {
                    CommonUtil.showAlert(ModifyPassWordActivity.this, ModifyPassWordActivity.this.getResources().getString(R.string.yuanmima_tips));
                    return;
                }
                if (TextUtils.isEmpty(confirmPsd_et.getText())) {
                    CommonUtil.showAlert(ModifyPassWordActivity.this, ModifyPassWordActivity.this.getResources().getString(R.string.querenmima_tips));
                    return;
                }

                // This is an exact, case-sensitive string comparison, so "abc" and "abc " are
                // treated as different and the request is not sent.
                if (!confirmPsd_et.getText().toString().equals(newPsd_et.getText().toString())) {
                    CommonUtil.showAlert(ModifyPassWordActivity.this, ModifyPassWordActivity.this.getResources().getString(R.string.mimabuyizhi_tips));
                    return;
                }
                modifyPsd();
            }
        });
    }

    private void modifyPsd() {
        // The dialog is only created here. It is shown later, in the callback's onStarted.
        loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaixiugai_tips));
        // The listener runs on every dismiss, including the one from onFinished after a normal
        // reply. It cancels the request if one is still held and always clears the handle.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        // The token comes from the first stored CompanyInfoModel. If there is none, an empty token
        // is still sent.
        DbUtils db = new DbUtils(this);
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        String token = "";
        if (companyInfo != null) {
            token = companyInfo.getToken();
        }

        // 设置请求路径并创建RequestParams
        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Adminlogistics/oldPass");
        // Neither password is sent as typed; both go through CommonUtil.getMD5 first.
        params.addBodyParameter("oldpass", CommonUtil.getMD5(oldPsd_et.getText().toString()));
        params.addBodyParameter("newpass", CommonUtil.getMD5(newPsd_et.getText().toString()));
        params.addBodyParameter("token", token);

        // 发起请求
        cancelable = HttpUtils.post(params, new RequestCallBack<String>(){
            @Override
            public void onSuccess(String json) {
                // A status of 1 counts as success. Any other value, including 0 when the key is
                // missing, shows the server's "message" instead.
                JSONObject jo = JSONObject.parseObject(json);
                if (1 == jo.getIntValue("status")) {
                    CommonUtil.showToast(ModifyPassWordActivity.this, ModifyPassWordActivity.this.getResources().getString(R.string.xiugaimima_succeed_tips));
                    // Only the digest is stored, under "loginPSD". commit writes synchronously, so
                    // the value is saved before finish closes the screen.
                    SharedPreferences sp2 = getSharedPreferences("loginUser", MODE_PRIVATE);
                    SharedPreferences.Editor edit2 = sp2.edit();
                    edit2.putString("loginPSD", CommonUtil.getMD5(newPsd_et.getText().toString())); // 只保存摘要
                    edit2.commit();
                    finish();
                } else {
                    CommonUtil.showAlert(ModifyPassWordActivity.this, jo.getString("message"));
                }
            }

            @Override
            public void onStarted() {
                // The dialog appears only once the request has actually started.
                loadDialog.show();
            }

            @Override
            public void onFinished() {
                // Dismissing here also triggers the dismiss listener set in modifyPsd, which
                // clears cancelable.
                loadDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                // On network failure only a toast is shown. The dialog is still closed by
                // onFinished, and the activity stays open so the user can retry.
                CommonUtil.showToast(ModifyPassWordActivity.this, ModifyPassWordActivity.this.getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }

}
