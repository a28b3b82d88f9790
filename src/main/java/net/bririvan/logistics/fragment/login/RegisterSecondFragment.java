/*
 * Collects a company's legal representative, name, phone and address, plus five document images,
 * and sends them all in one multipart request. On view creation the fragment opens the local
 * database, wires its listeners and pre-fills the four fields from the first stored
 * CompanyInfoModel. The five image paths are held in public fields. They are sent to
 * RegisterRelevantDocumentsActivity when the document row is tapped, and read again at submit.
 * Submit calls writeInfo only when all four fields and all five paths are non-empty and the
 * company name is at most 13 characters. When the server returns status 1, its data replaces the
 * stored company record and the host RegisterActivity moves to its third fragment.
 */
package net.bririvan.logistics.fragment.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.login.RegisterActivity;
import net.bririvan.logistics.activity.login.RegisterRelevantDocumentsActivity;
import net.bririvan.logistics.base.BaseFragment;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.FileUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 认证资料（公司信息）
 */
@ContentView(R.layout.fragment_register_second)
public class RegisterSecondFragment extends BaseFragment {
    //法人
    @ViewInject(R.id.register_second_faren_et)
    private EditText faren_et;
    //公司
    @ViewInject(R.id.register_second_gongsi_et)
    private EditText gongsi_et;
    //电话
    @ViewInject(R.id.register_second_dianhua_et)
    private EditText dianhua_et;
    //地址
    @ViewInject(R.id.register_second_dizhi_et)
    private EditText dizhi_et;
    //提交资料
    @ViewInject(R.id.register_second_tijiaoziliao_button)
    private Button commit_btn;
    //相关证件相关逻辑处理
    @ViewInject(R.id.register_second_xiangguanzhegnjian_rl)
    private RelativeLayout imgUpload_rl;

    /**
     * Local image paths, empty until assigned. Submit needs every one non-empty. writeInfo uploads
     * img1 to img5 under the form fields person_img, open_img, check_img, way_img and img, in that
     * order.
     */
    public String img1 = "";
    public String img2 = "";
    public String img3 = "";
    public String img4 = "";
    public String img5 = "";

    /**
     * Handle of the request in flight. The loading dialog's dismiss listener cancels it and sets
     * it to null, so closing the dialog aborts the upload.
     */
    private Callback.Cancelable cancelable = null; // 网络取消对象
    private Dialog loadDialog = null; // 网络加载弹出框
    private DbUtils db = null;
    /**
     * Record read by initData to pre-fill the form. writeInfo looks up its own copy to get the
     * token.
     */
    private CompanyInfoModel companyInfo = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();

        // Keeps the soft keyboard hidden when the page opens, even though the form is made of
        // EditText fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * db must be created before initData queries it, so this order matters.
     */
    private void init(){
        db = new DbUtils(getContext());

        initListener();

        initData();
    }

    private void initData(){
        // findFirst yields the first stored company row. When there is none, the result is null
        // and the four fields stay blank.
        companyInfo = db.findFirst(CompanyInfoModel.class);
        if(companyInfo != null){
            gongsi_et.setText(companyInfo.getName());
            dianhua_et.setText(companyInfo.getTel());
            faren_et.setText(companyInfo.getCorpName());
            dizhi_et.setText(companyInfo.getAddress());
        }
    }

    //进行事件监听回调处理
    private void initListener () {
        // Warns while the company name is too long but never trims it, so the submit button checks
        // the length again.
        gongsi_et.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            private int editStart ;
            private int editEnd ;
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // afterTextChanged tests the length of this captured text, not the selection
                // positions it reads.
                temp = s;
            }
            @Override
            public void afterTextChanged(Editable s) {
                /** 得到光标开始和结束位置 */
                editStart = gongsi_et.getSelectionStart();
                editEnd = gongsi_et.getSelectionEnd();

                if (temp.length() > 13) {
                    CommonUtil.showAlert(getActivity(), getString(R.string.mingzichangdu));
                }
            }
        });
        //提交资料
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: empty fields, then missing images, then name
                // length. Each failure shows an alert and returns before any request is built.
                if(TextUtils.isEmpty(faren_et.getText())
                        ||TextUtils.isEmpty(gongsi_et.getText())
                        ||TextUtils.isEmpty(dianhua_et.getText())
                        ||TextUtils.isEmpty(dizhi_et.getText())){
                    CommonUtil.showAlert(getActivity(), getString(R.string.ziliaoweitianxie_tips));
                    return;
                }
                // If even one of the five paths is empty, the photos-not-uploaded alert is shown
                // instead.
                if(!TextUtils.isEmpty(img1)&&!TextUtils.isEmpty(img2)&&!TextUtils.isEmpty(img3)&&!TextUtils.isEmpty(img4)&&!TextUtils.isEmpty(img5)){
                    // Only lengths over 13 are rejected: a 13-character name passes and a
                    // 14-character name is blocked.
                    if (gongsi_et.getText().toString().length()>13) {
                        CommonUtil.showAlert(getActivity(), getString(R.string.mingzichangdu));;
                        return;
                    }
                    writeInfo();
                }else{
                    CommonUtil.showAlert(getActivity(), getString(R.string.zhengjianzhaopianweishangchuan_tips));
                    return;
                }
            }
        });
        //相关证件处理
        imgUpload_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),RegisterRelevantDocumentsActivity.class);
                intent.putExtra("img1", img1);
                intent.putExtra("img2", img2);
                intent.putExtra("img3", img3);
                intent.putExtra("img4", img4);
                intent.putExtra("img5", img5);
                // The activity is started through the host activity with request code 1005, so the
                // result goes to the activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, 1005);
            }
        });
    }

    //认证公司信息
    private void writeInfo(){
        //弹出提示框
        loadDialog = CommonUtil.getLoadingDialog(getActivity(),
                getResources().getString(R.string.zhengzaitijiao_tips));
        // Dismissing the dialog, whether by the user or by onFinished, cancels the stored handle
        // and clears it.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 取消网络请求
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        // Token comes from the stored company record. It is an empty string when no record exists.
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        String token = "";
        if(companyInfo != null){
            token = companyInfo.getToken();
        }

        RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Adminlogistics/writeInfo");
        params.addBodyParameter("token", token);
        params.addBodyParameter("per_name", faren_et.getText().toString());
        params.addBodyParameter("name", gongsi_et.getText().toString());
        params.addBodyParameter("tel", dianhua_et.getText().toString());
        params.addBodyParameter("address", dizhi_et.getText().toString());
        // Multipart mode sends the five File parameters as file parts next to the text fields.
        params.setMultipart(true);

        // Each image goes through FileUtils.compressImage, and the path it returns is wrapped in a
        // File for upload.
        String filePath1 = FileUtils.compressImage(getActivity(), img1);
        File file1 = new File(filePath1);
        params.addBodyParameter("person_img", file1);

        String filePath2 = FileUtils.compressImage(getActivity(), img2);
        File file2 = new File(filePath2);
        params.addBodyParameter("open_img", file2);

        String filePath3 = FileUtils.compressImage(getActivity(), img3);
        File file3 = new File(filePath3);
        params.addBodyParameter("check_img", file3);

        String filePath4 = FileUtils.compressImage(getActivity(), img4);
        File file4 = new File(filePath4);
        params.addBodyParameter("way_img", file4);

        String filePath5 = FileUtils.compressImage(getActivity(), img5);
        File file5 = new File(filePath5);
        params.addBodyParameter("img", file5);

        // The handle is kept so the dialog's dismiss listener can cancel the request. onStarted
        // shows that dialog and onFinished dismisses it.
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                // Status 1 means success. All stored CompanyInfoModel rows are deleted before the
                // new one is saved, so later findFirst calls return this record and its new token.
                if (1 == jo.getIntValue("status")) {
                    JSONObject djo = jo.getJSONObject("data");
                    DbUtils db = new DbUtils(getActivity());
                    db.deleteAll(CompanyInfoModel.class);
                    CompanyInfoModel company = new CompanyInfoModel();
                    company.setCompanyId(djo.getIntValue("logistics_id"));
                    company.setName(djo.getString("name"));
                    company.setCorpName(djo.getString("per_name"));
                    company.setImg(djo.getString("logistics_head_img"));
                    company.setAddress(djo.getString("address"));
                    company.setPhone(djo.getString("logistics_phone"));
                    company.setTel(djo.getString("tel"));
                    company.setBrief(djo.getString("logistics_brief"));
                    company.setCorpImg(djo.getString("logistics_person_img"));
                    company.setBusinessLicenseImg(djo.getString("logistics_open_img"));
                    company.setTaxRegistrationImg(djo.getString("logistics_check_img"));
                    company.setOPOHTImg(djo.getString("logistics_way_img"));
                    company.setCompanyImg(djo.getString("logistics_img"));
                    company.setToken(djo.getString("token"));
                    db.save(company);
                    // The server message is shown, then the host is cast to RegisterActivity to
                    // advance, so this fragment must live in that activity.
                    CommonUtil.showAlert(getActivity(), jo.getString("message"));
                    ((RegisterActivity) getActivity()).showThirdFragment();
                } else {
                    // On any other status only the server message is shown, and the form stays
                    // filled for another try.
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
                // Network failure shows a toast only. The fields and image paths are kept.
                CommonUtil.showToast(getActivity(),
                        getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }

}
