/*
 * Shows the details of one comment passed in the launching intent under comment. The isMe extra
 * chooses between a header for the current user with the company image and the order number, or
 * one built from the commenter's name and image. Image options are built before the views are
 * filled because initView uses them.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.model.CommentModel;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 功能描述：公司信用详情
 *
 */
@ContentView(R.layout.activity_companycreditdetails)
public class CompanyCreditDetailsActivity extends BaseFragmentActivity {

    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv = null;// 标题
    @ViewInject(R.id.companyCreditDetails_name_tv1)
    private TextView user_tv = null;// 用户名
    @ViewInject(R.id.companyCreditDetails_iv1)
    private ImageView img_iv = null;// 用户头像
    @ViewInject(R.id.companyCreditDetails_time_tv)
    private TextView time_tv = null;// 时间
    @ViewInject(R.id.companyCreditDetails_content_tv)
    private TextView content_tv = null;// 内容

    /**
     * Set from the intent's comment extra; stays null when the extra is absent.
     */
    private CommentModel data = null;
    private Callback.Cancelable cancelable = null;
    private Dialog loadDialog = null;

    private ImageLoader imageLoader = null;
    private DisplayImageOptions options = null;
    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    /**
     * 方法作用: 初始化
     */
    private void init() {
        // Must run before initView, which passes imageLoader and options to displayImage.
        initImageLoader();
        initView();
        initListener();
    }

    /**
     * 方法作用: 初始化view等
     */
    private void initView() {

        // 获取意图传递的数据
        data = (CommentModel) getIntent().getSerializableExtra("comment");

        // Without a comment extra nothing is set, so every view keeps its layout value.
        if (data != null) {
            // 判断来自于"我的评价"还是来自于"其它的评价"
            if (getIntent().getBooleanExtra("isMe", false)) {// 来自于我的
                // With isMe true the header uses the company image and shows the order number
                // where a user name would go.
                title_name_tv.setText(getString(R.string.wodepingjia));
                imageLoader.displayImage(data.getCompanyImg(), img_iv, options);
                user_tv.setText(data.getOrderNo());
            } else {// 来自于其它的
                title_name_tv.setText(data.getUserName() + getString(R.string.depinglun));
                imageLoader.displayImage(data.getUserImg(), img_iv, options);
                user_tv.setText(data.getUserName());
            }
            // 时间
            time_tv.setText(data.getTime());
            // 内容
            content_tv.setText(data.getContent());
        }
    }

    /**
     * 方法作用: 添加监听器
     */
    private void initListener() {

    }

    /**
     * 功能作用:初始化图片加载器
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // Stub image while loading and for an empty URL, error image on failure; images are cached
        // in memory only and drawn with a rounded-corner radius of 10.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading_empty_square_img)
                .showImageForEmptyUri(R.drawable.loading_empty_square_img)
                .showImageOnFail(R.drawable.loading_error_square_img)
                .cacheInMemory(true)// 设置在内存中是否缓存
                .cacheOnDisc(false)// 设置在磁盘中是否缓存
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }
}
