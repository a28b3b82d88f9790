package net.bririvan.logistics.fragment.login;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragment;

import org.xutils.view.annotation.ContentView;

/**
 * 资料已提交，等待审核 (返回时 RegisterActivity 回到首页)
 */
@ContentView(R.layout.fragment_register_third)
public class RegisterThirdFragment extends BaseFragment {
}
