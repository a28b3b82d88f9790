/*
 * Splash screen that shows full screen for about three seconds, then opens the guide page on first
 * run or the home page otherwise, and closes itself.
 */
package net.bririvan.logistics.activity.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_start_page)
public class StartPageActivity extends BaseFragmentActivity {
    private Intent intent = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        init();
    }

    private void init(){
        initView();
    }

    private void initView() {
        // The wait runs on a separate thread so the UI thread is not blocked; an interrupt just
        // ends the sleep early.
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isFinishing()) { // 等待时用户已按返回键关闭启动页
                    return;
                }
                // The "isFirst" flag in the "guideState" preferences defaults to true, so a device
                // with no saved value sees the guide.
                if(getSharedPreferences("guideState",MODE_PRIVATE).getBoolean("isFirst",true)){
                    intent = new Intent(StartPageActivity.this,GuidePageActivity.class);
                }else{
                    intent = new Intent(StartPageActivity.this,HomePageActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }.start();
    }

    private void initData() {
    }
}
