/*
 * Shows a titled screen with a RegisterFirstFragment placed in the register_content_fl container
 * as soon as the activity is created. onCreate calls init, which calls initView; initView sets the
 * title and then adds the fragment. On destroy, any pending task held in cancelable is cancelled.
 */
package net.bririvan.logistics.activity.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;
import android.widget.TextView;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.fragment.login.RegisterFirstFragment;

import org.xutils.common.Callback.Cancelable;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_register)
public class PerfectInformationActivity extends BaseFragmentActivity {
	
	@ViewInject(R.id.common_title_name_tv)
	private TextView title_tv;
	
	@ViewInject(R.id.common_title_left_iv)
	private ImageView return_iv;
	
	private FragmentManager fm = null;
	private FragmentTransaction transaction = null;
	private RegisterFirstFragment firstFragment = null;
	private Fragment currentFragment = null;
	private Cancelable cancelable = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不恢复系统保存的Fragment: 重新添加并记录默认页，恢复的旧页会与之重叠
		super.onCreate(null);
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancelable stays null unless a task was started, so the check skips cancelling when
		// there is nothing to cancel.
		if(cancelable != null) {
			cancelable.cancel();
		}
	}
	
	private void init() {
		initView();
	}

	private void initView() {
		title_tv.setText(R.string.zhuce);
		setDefaultFragment();
	}
	
	/**
	 * 设置第一个Fragment
	 */
	private void setDefaultFragment() {
		// fm is kept in a field for later transactions, and currentFragment records which page is
		// on display.
		fm = getSupportFragmentManager();
		transaction = fm.beginTransaction();
		firstFragment = new RegisterFirstFragment();
		transaction.add(R.id.register_content_fl, firstFragment);
		transaction.commit();
		currentFragment = firstFragment;
	}
}
