/*
 * Hosts registration steps as fragments that swap inside one container, register_content_fl,
 * starting with RegisterSecondFragment. showSecondFragment and showThirdFragment are public so
 * other code can move between steps; each one updates currentFragment. The title back icon and the
 * hardware back key both go through setReturnEvent, whose branch depends on currentFragment.
 * onActivityResult copies five image paths, returned under request code 1005, into the live second
 * fragment. phone and psd are public fields that other code can read and write.
 */
package net.bririvan.logistics.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.homepage.HomePageActivity;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.fragment.login.RegisterFirstFragment;
import net.bririvan.logistics.fragment.login.RegisterSecondFragment;
import net.bririvan.logistics.fragment.login.RegisterThirdFragment;
import net.bririvan.logistics.utils.CommonUtil;

import org.xutils.common.Callback.Cancelable;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 注册Activity
 */
@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseFragmentActivity {
	
	@ViewInject(R.id.common_title_name_tv)
	private TextView title_tv;
	
	@ViewInject(R.id.common_title_left_iv)
	public ImageView return_iv;
	
	private FragmentManager fm = null;
	private FragmentTransaction transaction = null;
	private RegisterFirstFragment firstFragment = null;
	private RegisterSecondFragment secondFragment = null;
	private RegisterThirdFragment thirdFragment = null;
	private Fragment currentFragment = null;
	/**
	 * phone and psd start as empty strings, not null, so readers see "" until a step fills them.
	 */
	public String phone = "";
	public String psd = "";
	private Cancelable cancelable = null;
	private Intent intent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不恢复系统保存的Fragment: 重新添加并记录默认页，恢复的旧页会与之重叠
		super.onCreate(null);
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(cancelable != null) {
			cancelable.cancel();
		}
	}
	
	private void init() {
		initView();
		initListener();
	}

	private void initView() {
		title_tv.setText(R.string.wanshanziliao);
		setDefaultFragment();
	}
	
	/**
	 * 设置默认Fragment
	 */
	private void setDefaultFragment() {
		// currentFragment is set together with the add, so back handling knows from the start that
		// the second step is showing.
		fm = getSupportFragmentManager();
		transaction = fm.beginTransaction();
		secondFragment = new RegisterSecondFragment();
		transaction.add(R.id.register_content_fl, secondFragment);
		transaction.commit();
		currentFragment = secondFragment;
	}
	
	/**
	 * 设置注册第二个Fragment
	 */
	public void showSecondFragment() {
		// Any existing second fragment is removed and replaced by a new instance, so this step
		// restarts with fresh state rather than reshowing the old one. firstFragment is hidden
		// only if it exists.
		transaction = fm.beginTransaction();
		if(secondFragment != null) {
			transaction.remove(secondFragment);
			secondFragment = null;
		}
		secondFragment = new RegisterSecondFragment();
		transaction.add(R.id.register_content_fl, secondFragment);
		transaction.show(secondFragment);
		if(firstFragment!=null) {
			transaction.hide(firstFragment);
		}
		transaction.show(secondFragment);
		currentFragment = secondFragment;
		transaction.commit();
	}
	
	/**
	 * 设置注册第三个Fragment
	 */
	public void showThirdFragment() {
		// Moving to the third step removes the second fragment and sets it to null. After this, a
		// 1005 result has no target, and back leads to HomePageActivity.
		transaction = fm.beginTransaction();
		thirdFragment = new RegisterThirdFragment();
		transaction.add(R.id.register_content_fl, thirdFragment);
		transaction.show(thirdFragment);
		if(firstFragment!=null) {
			transaction.hide(firstFragment);
		}
		if(secondFragment != null) {
			transaction.remove(secondFragment);
			secondFragment = null;
		}
		currentFragment = thirdFragment;
		transaction.commit();
	}
	
	private void initListener() {
		return_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setReturnEvent();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first BACK event (repeat count 0) is handled here. Returning true stops the
		// default finish, so setReturnEvent alone decides what back does. Repeats and other keys
		// fall through to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK 
				&& event.getRepeatCount() == 0) {
			setReturnEvent();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void setReturnEvent() {
		// What going back does depends on currentFragment. From the second step it finishes. From
		// the third it opens HomePageActivity first. Otherwise it also finishes the activity
		// registered as "CompanyInfoActivity".
		if(currentFragment instanceof RegisterSecondFragment) {
			transaction = fm.beginTransaction();
			if(secondFragment != null) {
				transaction.remove(secondFragment);
				secondFragment = null;
			}	
			finish();
		} else if (currentFragment instanceof RegisterThirdFragment) {//第三个Fragment
			if(secondFragment != null) {
				transaction.remove(secondFragment);
				secondFragment = null;
			}
			intent = new Intent(this, HomePageActivity.class);
			startActivity(intent);
			finish();
		} else {
			// The activity is looked up by its key in CommonUtil's manager. The null check skips
			// the cast and finish when no entry is registered under that key.
			if(CommonUtil.activitiesManager().get("CompanyInfoActivity") != null) {
				((Activity) CommonUtil.activitiesManager().get("CompanyInfoActivity")).finish();
			}
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so a second fragment keeps any image paths it
		// already had.
		if(resultCode != Activity.RESULT_OK) {
			return;
		}
		switch(requestCode) {
			case 1005:
				// The keys img1 to img5 match those RegisterRelevantDocumentsActivity puts in its
				// OK result. If the third step has replaced the second, secondFragment is null and
				// the paths are dropped.
				if(secondFragment != null) {
					secondFragment.img1 = data.getStringExtra("img1");
					secondFragment.img2 = data.getStringExtra("img2");
					secondFragment.img3 = data.getStringExtra("img3");
					secondFragment.img4 = data.getStringExtra("img4");
					secondFragment.img5 = data.getStringExtra("img5");
				}
				break;
			default:
				break;
		}
	}
}
