/*
 * Shows an empty orders page with a single button. Each tap on the button shows an alert built
 * from the zanweishixian_tips string resource. initView is empty, so all behaviour is in
 * initListener.
 */
package net.bririvan.logistics.fragment.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragment;
import net.bririvan.logistics.utils.CommonUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/** 订单空白页 */
@ContentView(R.layout.fragment_myorder_blankpage)
public class MyOrderBlankPageFragment extends BaseFragment{
    @ViewInject(R.id.myOrderBlankPage_btn)
    public Button myOrderBlankPage_btn; // 空白页按钮

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init(){
        initView();
        initListener();
    }

    private void initView(){}

    private void initListener(){
        myOrderBlankPage_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No navigation or request follows; the alert is the whole response.
                CommonUtil.showAlert(getActivity(), getResources().getString(R.string.zanweishixian_tips));
            }
        });
    }
}
