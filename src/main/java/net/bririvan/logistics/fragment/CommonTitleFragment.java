/*
 * A reusable title bar whose layout and three views are injected through annotations. The back
 * icon closes the host activity, and the public setters let the host change the title and the
 * right-hand text and its click handler. Every setter writes to an injected view, so it must be
 * called once the fragment's view exists, not before onViewCreated.
 */
package net.bririvan.logistics.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_common_title)
public class CommonTitleFragment extends BaseFragment {

	@ViewInject(R.id.common_title_left_iv)
	private ImageView return_iv; // 返回按钮
	@ViewInject(R.id.common_title_name_tv)
	private TextView titleTv; // 标题
	@ViewInject(R.id.common_title_right_tv)
	private TextView rightTv; // 右侧部分

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}
	
	private void init(){
		initListener();
	}
	
	private void initListener(){
		// 返回 监听
		return_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back icon finishes the whole host activity rather than popping a fragment,
				// so on any screen using this bar it closes that screen.
				getActivity().finish();
			}
		});
	}
	
	// 设置标题
	public void setTitleText(String title){
		titleTv.setText(title);
	}
	
	// 设置标题
	public void setTitleText(Context context,int title){
		// The text is resolved through the passed context, so the context must be non-null and the
		// id must name a string resource, or the lookup throws.
		titleTv.setText(context.getResources().getString(title));
	}

	// 设置右侧文字
	public void setRightText(String right){
		rightTv.setText(right);
		// The right-hand text is made visible only here, so a screen that never calls a right-text
		// setter keeps the visibility the layout gives it.
		rightTv.setVisibility(View.VISIBLE);
	}
	
	// 设置右侧文字
	public void setRightText(Context context, int right){
		rightTv.setText(context.getResources().getString(right));
		rightTv.setVisibility(View.VISIBLE);
	}
	
	// 设置右侧部分触发事件
	public void setRightTvOnClickListener(View.OnClickListener clickListener){
		// Replaces any listener set earlier; the bar sets no listener of its own on this view.
		rightTv.setOnClickListener(clickListener);
	}
	
}
