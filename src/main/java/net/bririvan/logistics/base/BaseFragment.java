/*
 * Base fragment whose view is built by xUtils from the subclass's @ContentView layout, with its
 * @ViewInject fields filled in the same call.
 */
package net.bririvan.logistics.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

/**
 * 描述：所有 Fragment 的基类，加载 @ContentView 布局并注入 @ViewInject 控件
 */
public class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return x.view().inject(this, inflater, container);
    }
}
