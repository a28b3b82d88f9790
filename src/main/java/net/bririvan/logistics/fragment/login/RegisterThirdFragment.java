package net.bririvan.logistics.fragment.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.homepage.HomePageActivity;
import net.bririvan.logistics.base.BaseFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 资料已提交，等待审核
 */
@ContentView(R.layout.fragment_register_third)
public class RegisterThirdFragment extends BaseFragment {
    //返回首页
    @ViewInject(R.id.register_third_home_btn)
    private Button home_btn;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        home_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), HomePageActivity.class));
                getActivity().finish();
            }
        });
    }
}
