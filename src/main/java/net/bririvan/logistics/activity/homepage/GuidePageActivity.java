/*
 * Shows three guide images in a full-screen, swipeable pager and offers a button that opens the
 * home page. The button's visibility changes only as pages are selected: it shows on the last page
 * and hides on the others. onCreate switches the window to full screen and then runs init, which
 * calls initView, initData and initListener in that order. initView also records in private
 * preferences that the guide has been seen. initData builds one ImageView per drawable before it
 * attaches the pager adapter, and the adapter hands out and removes those same prebuilt views by
 * position rather than creating new ones.
 */
package net.bririvan.logistics.activity.homepage;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.utils.CommonUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 引导页
 */
@ContentView(R.layout.activity_guide_page)
public class GuidePageActivity extends BaseFragmentActivity {

    /**
     * Only assigned in the button's click handler.
     */
    private Intent intent = null;

    @ViewInject(R.id.guidePage_vp)
    private ViewPager guidePage_vp;

    @ViewInject(R.id.guidePage_btn)
    private Button guidePage_btn;

    //保存图片集合
    private List<ImageView> pictures = null;
    //图片数组
    private int[] imgs = new int[]{
            R.drawable.guide_page_img1,R.drawable.guide_page_img2,R.drawable.guide_page_img3,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** 全屏显示 */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Runs after the window is set to full screen; init reads the injected pager and button
        // fields.
        init();
    }

    /**
     * 初始化
     */
    private void init(){
        // instantiateItem reads pictures by position, so initData fills that list before it sets
        // the adapter.
        initView();
        initData();
        initListener();
    }

    /**
     * 初始化视图控件
     */
    private void initView(){
        //利用SharedPreferences记录已进入过引导页
        SharedPreferences sp = getSharedPreferences("guideState",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The flag is written as soon as the guide opens, not when the button is pressed, so
        // leaving the guide early still marks it as seen; commit writes synchronously.
        editor.putBoolean("isFirst",false);
        editor.commit();

        // The button is 75 by 30 dp, converted to pixels for the current screen density.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                CommonUtil.dip2px(this,75),
                CommonUtil.dip2px(this,30)
        );
        WindowManager wm = this.getWindowManager();
        // Left and right margins are each 40% of the screen width and the top margin is 82.6% of
        // its height; on a 1080 by 1920 display that gives 432, 1585 (from 1585.92), 432 and 0
        // pixels.
        lp.setMargins(
                (int)(wm.getDefaultDisplay().getWidth()*0.400),
                (int)(wm.getDefaultDisplay().getHeight()*0.826),
                (int)(wm.getDefaultDisplay().getWidth()*0.400),
                0
        );
        guidePage_btn.setLayoutParams(lp);
    }

    /**
     * 加载数据
     */
    private void initData(){
        initPictures();
        //设置适配器
        guidePage_vp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count follows imgs, so adding a drawable there adds a page.
                return imgs.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The pages are the ImageViews themselves, so the key returned by instantiateItem
                // is compared by identity.
                return view==object;
            }

            @Override
            public Object instantiateItem(View container, int position) {
                // Reuses the prebuilt view for this position; destroyItem must remove it before it
                // can be added again.
                ImageView iv = pictures.get(position);
                ((ViewPager)container).addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager)container).removeView(pictures.get(position));
            }
        });

        guidePage_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With three images the button shows only at index 2 and is hidden at 0 and 1.
                if ((imgs.length-1)==position){
                    guidePage_btn.setVisibility(View.VISIBLE);
                }else{
                    guidePage_btn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 初始化图片数组
     */
    private void initPictures(){
        pictures = new ArrayList<>();
        // Builds one view per drawable, so pictures and imgs share indices.
        for (int i=0;i<imgs.length;i++){
            ImageView iv = new ImageView(this);
            // FIT_XY with a match-parent size stretches each image to fill the page whatever its
            // aspect ratio.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setLayoutParams(new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            iv.setImageResource(imgs[i]);
            pictures.add(iv);
        }
    }

    /**
     * 初始化监听器
     */
    private void initListener(){
        guidePage_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish drops the guide from the back stack, so pressing back on the home page
                // does not return here.
                intent = new Intent(GuidePageActivity.this,HomePageActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
