/*
 * Profile-completion screen that places one of two fragments in R.id.myOrder_content_fl, logistics
 * company or individual driver, chosen by two tab views. The company fragment is added on
 * creation. The driver fragment is added on its first selection, and after that switching only
 * shows one fragment and hides the other. currentFragment records which one is visible, and
 * setTextStyle(1 or 2) recolors the tabs to match. toNoOk is the public entry point for switching
 * to the driver page, and the driver tab uses it too.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.fragment.mine.LogisticsCompanyFragment;
import net.bririvan.logistics.fragment.mine.LogisticsDriverFragment;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述：完善资料 <br>
 */
@ContentView(R.layout.activity_settled)
public class SettledActivity extends BaseFragmentActivity {

	// 标题
	@ViewInject(R.id.common_title_name_tv)
	private TextView title_tv;

	// 物流公司
	@ViewInject(R.id.contacts_wuliugongsi_tv)
	private TextView contacts_wuliugongsi_tv;
	@ViewInject(R.id.contacts_gongsi_imageView1)
	private ImageView contacts_gongsi_imageView1;

	// 个人司机
	@ViewInject(R.id.contacts_geren_imageView1)
	private ImageView contacts_geren_imageView1;
	@ViewInject(R.id.contacts_gerensiji_tv)
	private TextView contacts_gerensiji_tv;

	// Fragment
	private FragmentManager fm = null;
	/**
	 * A committed transaction cannot be reused, so every switch calls beginTransaction again and
	 * overwrites this field.
	 */
	private FragmentTransaction transaction = null;

	// 物流公司
	private LogisticsCompanyFragment logisticscompanyfragment = null;

	// 物流司机
	private LogisticsDriverFragment logisticsdriverfragment = null;

	// 当前Fragment
	private Fragment currentFragment = null;

	// 网络
	private Callback.Cancelable cancelable = null;

	// 加载dialog
	private Dialog loadDialog = null;
	private Intent intent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不恢复系统保存的Fragment: init() 重新添加并记录默认页，恢复的旧页会与之重叠
		super.onCreate(null);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cancelable != null) {
			cancelable.cancel();
		}
	}

	private void init() {
		initView();
		initListener();
	}

	private void initView() {
		title_tv.setText(R.string.wanshanziliao);
		// 设置初试Fragment
		setDefaultFragment();
	}

	/**
	 * 设置默认Fragment
	 */
	private void setDefaultFragment() {

		fm = getSupportFragmentManager();
		transaction = fm.beginTransaction();
		logisticscompanyfragment = new LogisticsCompanyFragment();
		transaction.add(R.id.myOrder_content_fl, logisticscompanyfragment);
		transaction.commit();
		// Setting currentFragment here makes the company tab's click guard treat the first page as
		// already selected.
		currentFragment = logisticscompanyfragment;

		setTextStyle(1);
	}

	/**
	 * 描述：物流公司切换到个人司机
	 */
	public void toNoOk() {

		// The driver fragment is created and added only the first time; later calls just show it.
		// The company fragment is hidden only when it exists.
		transaction = fm.beginTransaction();
		if (logisticsdriverfragment == null) {
			logisticsdriverfragment = new LogisticsDriverFragment();
			transaction.add(R.id.myOrder_content_fl, logisticsdriverfragment);
		}
		transaction.show(logisticsdriverfragment);
		if (logisticscompanyfragment != null) {
			transaction.hide(logisticscompanyfragment);
		}
		transaction.commit();

		currentFragment = logisticsdriverfragment;
		setTextStyle(2);
	}

	private void initListener() {
		// 物流公司
		contacts_wuliugongsi_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the tab that is already shown does nothing, so no transaction is
				// committed and the tab styling stays unchanged.
				if (!(currentFragment instanceof LogisticsCompanyFragment)) {
					transaction = fm.beginTransaction();
					if (logisticsdriverfragment == null) {
						logisticscompanyfragment = new LogisticsCompanyFragment();
						transaction.add(R.id.myOrder_content_fl,
								logisticscompanyfragment);
					}
					transaction.show(logisticscompanyfragment);
					if (logisticsdriverfragment != null) {
						transaction.hide(logisticsdriverfragment);
					}
					transaction.commit();

					currentFragment = logisticscompanyfragment;
					setTextStyle(1);
				}

			}
		});
		// 个人司机
		contacts_gerensiji_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard as the company tab: toNoOk runs only when the driver page is not
				// already current.
				if (!(currentFragment instanceof LogisticsDriverFragment)) {
					toNoOk();
				}
			}
		});

	}

	/**
	 * 设置着色
	 */
	public void setTextStyle(int select) {
		// Case 1 colors the company text orange, swaps both icons and sets the driver text to gray
		// on white. Case 2 colors the driver text orange and the company text gray and swaps both
		// icons. Any other value changes nothing.
		switch (select) {
		case 1:
			contacts_wuliugongsi_tv.setTextColor(getResources().getColor(
					R.color.orange_text_color));
			contacts_gongsi_imageView1.setBackgroundResource(R.drawable.icon_wuliao);
			contacts_geren_imageView1.setBackgroundResource(R.drawable.icon_siji);
			contacts_gerensiji_tv.setTextColor(getResources().getColor(
					R.color.gray_text_color));
			contacts_gerensiji_tv.setBackgroundResource(R.color.white);
			break;
		case 2:
			contacts_gerensiji_tv.setTextColor(getResources().getColor(
					R.color.orange_text_color));
			contacts_geren_imageView1.setBackgroundResource(R.drawable.gerenc);
			contacts_wuliugongsi_tv.setTextColor(getResources().getColor(
					R.color.gray_text_color));
			contacts_gongsi_imageView1
					.setBackgroundResource(R.drawable.gongsihui);
			break;
		}

	}

}
