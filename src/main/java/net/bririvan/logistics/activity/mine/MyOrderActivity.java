/*
 * Shows three order-list fragments in one container and switches between them with three tab text
 * views, starting on the "no sure" list. Each fragment is created the first time it is opened and
 * then kept. A switch shows the target and hides the others rather than replacing it, so each list
 * keeps its state. currentFragment records which fragment is visible so that tapping the active
 * tab does nothing. setTextStyle recolours the tabs to match the visible fragment.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.fragment.mine.MyOrderNoOKFragment;
import net.bririvan.logistics.fragment.mine.MyOrderNoSureFragment;
import net.bririvan.logistics.fragment.mine.MyOrderOKFragment;

import org.xutils.common.Callback.Cancelable;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.activity_myorder)
public class MyOrderActivity extends BaseFragmentActivity{

        @ViewInject(value = R.id.common_title_name_tv)
        private TextView title_tv;
        @ViewInject(value = R.id.myOrder_weiqueding_tv)
        private TextView noSure_tv;
        @ViewInject(value = R.id.myOrder_weiwancheng_tv)
        private TextView noOk_tv;
        @ViewInject(value = R.id.myOrder_yiwancheng_tv)
        private TextView ok_tv;

        /**
         * Set in setDefaultFragment during onCreate; toNoOk and toOk depend on it already being
         * set.
         */
        private FragmentManager fm = null;
        /**
         * A fresh transaction is begun for every switch, and this field keeps the latest one.
         */
        private FragmentTransaction transaction = null;
        private MyOrderNoSureFragment noSureFragment = null;
        private MyOrderNoOKFragment noOkFragment = null;
        private MyOrderOKFragment okFragment = null;
        /**
         * Compared with instanceof in the tab listeners to skip a switch to the fragment that is
         * already visible.
         */
        private Fragment currentFragment = null;
        private Cancelable cancelable = null;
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
            if(cancelable != null) {
                cancelable.cancel();
            }
        }

        private void init() {
            initView();
            initListener();
        }

        private void initView() {
            title_tv.setText(R.string.wodedingdan);
            setDefaultFragment();
        }

        /**
         * This must run before any switch, because it assigns fm. Only the first fragment is
         * added, so nothing needs hiding yet.
         */
        private void setDefaultFragment() {
            fm = getSupportFragmentManager();
            transaction = fm.beginTransaction();
            noSureFragment = new MyOrderNoSureFragment();
            transaction.add(R.id.myOrder_content_fl, noSureFragment);
            transaction.commit();
            currentFragment = noSureFragment;
            // Tab 1 is highlighted to match the fragment just added.
            setTextStyle(1);
        }

        /**
         * The fragment is added on first use only. In later calls it is just shown, and whichever
         * of the other two exist are hidden in the same transaction, so all changes apply together
         * on commit.
         */
        public void toNoOk() {
                transaction = fm.beginTransaction();
                if(noOkFragment == null) {
                    noOkFragment = new MyOrderNoOKFragment();
                    transaction.add(R.id.myOrder_content_fl, noOkFragment);
                }
                transaction.show(noOkFragment);
                if (noSureFragment != null) {
                    transaction.hide(noSureFragment);
                }
                if (okFragment != null) {
                    transaction.hide(okFragment);
                }
                transaction.commit();
                // Recording the visible fragment stops repeated taps on this tab from starting new
                // transactions.
                currentFragment = noOkFragment;
                setTextStyle(2);
        }

        /**
         * Mirrors toNoOk for the completed-orders fragment and highlights tab 3.
         */
        public void toOk(){
                transaction = fm.beginTransaction();
                if(okFragment == null) {
                    okFragment = new MyOrderOKFragment();
                    transaction.add(R.id.myOrder_content_fl, okFragment);
                }
                transaction.show(okFragment);
                if(noSureFragment != null) {
                    transaction.hide(noSureFragment);
                }
                if(noOkFragment != null) {
                    transaction.hide(noOkFragment);
                }
                transaction.commit();
                currentFragment = okFragment;
                setTextStyle(3);
        }

        private void initListener() {
            noSure_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setDefaultFragment has already created noSureFragment, so the add inside
                    // normally does not run. This path only shows it again and hides the others.
                    if(!(currentFragment instanceof MyOrderNoSureFragment)) {
                        transaction = fm.beginTransaction();
                        if(noSureFragment == null) {
                            noSureFragment = new MyOrderNoSureFragment();
                            transaction.add(R.id.myOrder_content_fl, noSureFragment);
                        }
                        transaction.show(noSureFragment);
                        if(noOkFragment != null) {
                            transaction.hide(noOkFragment);
                        }
                        if(okFragment != null) {
                            transaction.hide(okFragment);
                        }
                        transaction.commit();
                        currentFragment = noSureFragment;
                        setTextStyle(1);
                    }
                }
            });

            noOk_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!(currentFragment instanceof MyOrderNoOKFragment)) {
                        toNoOk();
                    }
                }
            });

            ok_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!(currentFragment instanceof MyOrderOKFragment)) {
                        toOk();
                    }
                }
            });
        }

        /**
         * select 1, 2 and 3 match the noSure, noOk and ok tabs. The chosen tab gets white text on
         * its highlighted background, and the other two get the orange text colour on their plain
         * backgrounds. Any other value changes nothing.
         */
        public void setTextStyle(int select) {
            switch(select) {
                case 1:
                    noSure_tv.setTextColor(Color.WHITE);
                    noSure_tv.setBackgroundResource(R.drawable.round_red_weiqueding_bg);
                    noOk_tv.setTextColor(getResources().getColor(R.color.orange_text_color));
                    noOk_tv.setBackgroundResource(R.color.white);
                    ok_tv.setTextColor(getResources().getColor(R.color.orange_text_color));
                    ok_tv.setBackgroundResource(R.drawable.round_white_yiwancheng__bg);
                    break;
                case 2:
                    noSure_tv.setTextColor(getResources().getColor(R.color.orange_text_color));
                    noSure_tv.setBackgroundResource(R.drawable.round_white_weiqueding_bg);
                    noOk_tv.setTextColor(Color.WHITE);
                    // Unlike the outer tabs, which switch rounded drawables, the middle tab's
                    // highlight is a literal colour value and its plain state is the white colour
                    // resource.
                    noOk_tv.setBackgroundColor(0xFFFD573B);
                    ok_tv.setTextColor(getResources().getColor(R.color.orange_text_color));
                    ok_tv.setBackgroundResource(R.drawable.round_white_yiwancheng__bg);
                    break;
                case 3:
                    noSure_tv.setTextColor(getResources().getColor(R.color.orange_text_color));
                    noSure_tv.setBackgroundResource(R.drawable.round_white_weiqueding_bg);
                    noOk_tv.setTextColor(getResources().getColor(R.color.orange_text_color));
                    noOk_tv.setBackgroundResource(R.color.white);
                    ok_tv.setTextColor(Color.WHITE);
                    ok_tv.setBackgroundResource(R.drawable.round_red_yiwancheng__bg);
                    break;
            }
        }
}
