/*
 * Base activity that keeps every live screen in a shared map keyed by its simple class name, and
 * injects its layout and views on creation.
 */
package net.bririvan.logistics.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.bririvan.logistics.utils.CommonUtil;

import org.xutils.x;

/**
 * 描述：所有界面的基类。注入 @ContentView 布局与 @ViewInject 控件，
 * 并在存活期间以类名登记在 CommonUtil.activitiesManager() 中
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is the simple class name, so a second instance of the same screen overwrites the
        // first one's entry.
        CommonUtil.activitiesManager().put(getClass().getSimpleName(), this);
        x.view().inject(this);
    }

    @Override
    protected void onDestroy() {
        // 只移除自己，同名的新界面可能已经登记
        if (CommonUtil.activitiesManager().get(getClass().getSimpleName()) == this) {
            CommonUtil.activitiesManager().remove(getClass().getSimpleName());
        }
        super.onDestroy();
    }
}
