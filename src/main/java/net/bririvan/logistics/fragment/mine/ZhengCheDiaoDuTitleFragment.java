/*
 * Title-bar fragment whose layout is bound through xUtils annotations. Once the view is created,
 * the left icon is wired to finish the hosting activity. The host screen fills in the centre
 * title, the right-hand text and its click handler through the public setters. Those setters write
 * straight to the injected views, so they only work once those fields have been filled in.
 */
package net.bririvan.logistics.fragment.mine;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_zhengchediaodu_title)
public class ZhengCheDiaoDuTitleFragment extends BaseFragment {
    @ViewInject(R.id.common_title_left_iv)
    private ImageView return_iv;
    @ViewInject(R.id.common_title_name_tv)
    private TextView titleTv;
    @ViewInject(R.id.common_title_right_tv)
    private TextView rightTv;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init(){
        initListener();
    }

    private void initListener(){
        // Closes the whole activity, not just this fragment, so the icon acts as the screen's back
        // button.
        return_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * 设置标题
     * @param title
     */
    public void setTitleText(String title){
        titleTv.setText(title);
    }

    /**
     * 设置标题
     * @param title
     */
    public void setTitleText(Context context, int title){
        // Resolves the string resource id through the given context before setting it.
        titleTv.setText(context.getResources().getString(title));
    }

    /**
     * 设置右方文字
     * @param right
     */
    public void setRightText(String right){
        rightTv.setText(right);
        // Each setRightText overload also makes the view visible, so setting the text is enough to
        // show it.
        rightTv.setVisibility(View.VISIBLE);
    }

    /**
     * 设置右方文字
     * @param right
     */
    public void setRightText(Context context, int right){
        rightTv.setText(context.getResources().getString(right));
        rightTv.setVisibility(View.VISIBLE);
    }

    /**
     * 右方点击事件
     * @param clickListener
     */
    public void setRightTvOnClickListener(View.OnClickListener clickListener){
        rightTv.setOnClickListener(clickListener);
    }
}
