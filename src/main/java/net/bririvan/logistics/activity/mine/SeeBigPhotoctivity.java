/*
 * Shows one image full-size in a zoomable PhotoView, taking its URI from the "img" intent extra
 * and keeping a progress bar visible while it loads; a tap on the image closes the screen.
 * onCreate runs initView before initListener. initView first fills the imageLoader and options
 * fields, because the displayImage call right after it needs both.
 */
package net.bririvan.logistics.activity.mine;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 描述：查看大图<br>
 */
@ContentView(R.layout.activity_see_big_photo)
public class SeeBigPhotoctivity extends BaseFragmentActivity {

	// 查看图片
	@ViewInject(R.id.seeBigPhoto_img_pv)
	private PhotoView img_pv;

	// 加载框
	@ViewInject(R.id.loading_progressBar)
	private ProgressBar loading_progressBar;

	// 异步图片加载
	public ImageLoader imageLoader = null;
	// 默认图片设置
	public DisplayImageOptions options = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		initView();
		initListener();
	}

	private void initView() {
		initImageLoader();
		// The progress bar is shown only in onLoadingStarted, and each of the three end callbacks
		// (failed, complete, cancelled) hides it, so it cannot stay on screen once a load ends by
		// any path.
		imageLoader.displayImage(getIntent().getStringExtra("img"), img_pv, options, new ImageLoadingListener() {

			public void onLoadingStarted(String imageUri, View view) {
				loading_progressBar.setVisibility(View.VISIBLE);
			}

			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loading_progressBar.setVisibility(View.GONE);
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loading_progressBar.setVisibility(View.GONE);
			}

			public void onLoadingCancelled(String imageUri, View view) {
				loading_progressBar.setVisibility(View.GONE);
			}
		});
	}

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// The same square placeholder covers both the loading and empty-URI cases, with a separate
		// image on failure. The bitmap is cached in memory only, never on disk, so it is reused
		// only while the process lives.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.loading_empty_square_img)// 正在加载
				.showImageForEmptyUri(R.drawable.loading_empty_square_img)// 空URL
				.showImageOnFail(R.drawable.loading_error_square_img)// 加载失败
				.cacheInMemory(true).cacheOnDisc(false)
				.build();
	}

	private void initListener() {
		// 单击退出
		img_pv.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			public void onViewTap(View view, float x, float y) {
				finish();
			}
		});
	}

}
