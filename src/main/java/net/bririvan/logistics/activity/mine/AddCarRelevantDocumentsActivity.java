/*
 * Lets the user attach four document images, then returns their local file paths to the caller.
 * Tapping an image records its slot (1–4) in selectImg and opens a camera-or-gallery dialog. A
 * camera shot (request 1001) is written to tempFile, and a gallery pick (request 1002) is resolved
 * to a file path. Either one is then sent to a square crop (request 1004), whose output file is
 * shown in the chosen slot by setImg. tempFile and selectImg survive recreation through the saved
 * instance state, and the confirm button returns RESULT_OK only once all four paths are set.
 */
package net.bririvan.logistics.activity.mine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.FileUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 上传相关证件
 * 
 */

@ContentView(R.layout.activity_add_car_relevantdocuments)
public class AddCarRelevantDocumentsActivity extends BaseFragmentActivity {

	/**
	 * Each of these four image views is a tap target, and the text view paired with it turns white
	 * once that slot has a picture.
	 */
	@ViewInject(R.id.add_car_relevantDocuments_carImg_iv)
	private ImageView farenzhaopian_iv;
	@ViewInject(R.id.add_car_relevantDocuments_carLicence_iv)
	private ImageView yingyezhizhao_iv;
	@ViewInject(R.id.add_car_relevantDocuments_carExamined_iv)
	private ImageView shuiwudengjizheng_iv;
	@ViewInject(R.id.add_car_relevantDocuments_movePermit_iv)
	private ImageView daoluxukezheng_iv;

	@ViewInject(R.id.add_car_relevantDocuments_carImg_tv)
	private TextView farenzhaopian_tv;
	@ViewInject(R.id.add_car_relevantDocuments_carLicence_tv)
	private TextView yingyezhizhao_tv;
	@ViewInject(R.id.add_car_relevantDocuments_carExamined_tv)
	private TextView shuiwudengjizheng_tv;
	@ViewInject(R.id.add_car_relevantDocuments_movePermit_tv)
	private TextView daoluxukezheng_tv;

	@ViewInject(R.id.common_title_right_tv)
	private TextView title_right_tv;
	@ViewInject(R.id.common_title_name_tv)
	private TextView title_tv;

	/**
	 * Built in initImageLoader: it shows a stub while loading and an error drawable for empty or
	 * failed sources, and it caches in memory only.
	 */
	private DisplayImageOptions options = null;
	private ImageLoader imageLoader = null;
	private Intent intent = null;
	/**
	 * This is the file the camera or crop writes into; startPhotoZoom replaces it, so after
	 * cropping it points at the crop output, not the original photo.
	 */
	private File tempFile = null;
	/**
	 * Holds the last path taken from the camera, the gallery or the crop; setImg stores it in the
	 * slot chosen by selectImg.
	 */
	private String imgPath = null;

	/**
	 * Stays 0 until an image is tapped, and setImg does nothing while it is 0; 1 to 4 map to the
	 * four slots in order.
	 */
	private int selectImg = 0;

	/**
	 * Paths for the four slots, one per slot; initView overwrites them from intent extras, so a
	 * missing extra leaves null, which TextUtils.isEmpty treats as empty.
	 */
	public String img1 = "";
	public String img2 = "";
	public String img3 = "";
	public String img4 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only tempFile and selectImg are restored here; init rereads the four paths from the
		// launching intent each time the activity is created.
		init();
		if (savedInstanceState != null) { // 相机或裁剪应用在前台时本界面被回收后重建
			String path = savedInstanceState.getString("tempFile");
			tempFile = path == null ? null : new File(path);
			selectImg = savedInstanceState.getInt("selectImg");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is left out when tempFile is null, so on restore getString returns null and
		// tempFile stays null.
		if (tempFile != null) {
			outState.putString("tempFile", tempFile.getPath());
		}
		outState.putInt("selectImg", selectImg);
	}

	private void init() {
		initView();
		initListener();
	}

	private void initView() {
		initImageLoader();
		title_tv.setText(R.string.xiangguanzhegnjian);
		title_right_tv.setText(R.string.queding);
		title_right_tv.setVisibility(View.VISIBLE);

		img1 = getIntent().getStringExtra("img1");
		if (!TextUtils.isEmpty(img1)) {
			farenzhaopian_tv.setTextColor(getResources().getColor(R.color.white));
			imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(img1), farenzhaopian_iv, options);
		}
		img2 = getIntent().getStringExtra("img2");
		if (!TextUtils.isEmpty(img2)) {
			yingyezhizhao_tv.setTextColor(getResources().getColor(R.color.white));
			imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(img2), yingyezhizhao_iv, options);
		}
		img3 = getIntent().getStringExtra("img3");
		if (!TextUtils.isEmpty(img3)) {
			shuiwudengjizheng_tv.setTextColor(getResources().getColor(R.color.white));
			imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(img3), shuiwudengjizheng_iv, options);
		}
		img4 = getIntent().getStringExtra("img4");
		if (!TextUtils.isEmpty(img4)) {
			daoluxukezheng_tv.setTextColor(getResources().getColor(R.color.white));
			imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(img4), daoluxukezheng_iv, options);
		}
	}

	private void initListener() {
		title_right_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// All four slots must be non-empty before the paths go back to the caller;
				// otherwise an alert is shown and the screen stays open.
				if (!TextUtils.isEmpty(img1) && !TextUtils.isEmpty(img2) && !TextUtils.isEmpty(img3) && !TextUtils.isEmpty(img4)) {
					Intent i = new Intent();
					i.putExtra("img1", img1);
					i.putExtra("img2", img2);
					i.putExtra("img3", img3);
					i.putExtra("img4", img4);
					setResult(RESULT_OK, i);
					finish();
				} else {
					CommonUtil.showAlert(AddCarRelevantDocumentsActivity.this, getString(R.string.tupianweixuanze_tips));
				}
			}
		});

		farenzhaopian_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The slot is recorded before the dialog opens because onActivityResult and setImg
				// rely on it after the camera, gallery and crop screens return.
				selectImg = 1;
				selectMode();
			}
		});

		yingyezhizhao_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectImg = 2;
				selectMode();
			}
		});

		shuiwudengjizheng_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectImg = 3;
				selectMode();
			}
		});

		daoluxukezheng_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectImg = 4;
				selectMode();
			}
		});
	}

	/**
	 * 弹出选择模式对话框
	 */
	private void selectMode() {
		// The dialog is shown before its window content is replaced, so the custom layout is
		// already in place when findViewById looks up the two option rows.
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.getWindow().setContentView(R.layout.dialog_portrait);
		// 拍照
		dialog.getWindow().findViewById(R.id.photograph_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// When no app can handle image capture, an alert is shown instead and no file is
				// created.
				if (intent.resolveActivity(getPackageManager()) != null) {
					try {
						// EXTRA_OUTPUT tells the camera to write the full image into tempFile, so
						// the camera result is read from that file rather than from the returned
						// intent.
						tempFile = FileUtils.createPictureFile(AddCarRelevantDocumentsActivity.this, 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
						startActivityForResult(intent, 1001);
					} catch (Exception e) {
						e.printStackTrace();
						CommonUtil.showAlert(AddCarRelevantDocumentsActivity.this, 
								getResources().getString(R.string.bunengqidongzhaoxiangji));
					}
				} else {
					CommonUtil.showAlert(AddCarRelevantDocumentsActivity.this, 
							getResources().getString(R.string.bunengqidongzhaoxiangji));
				}
				// The dialog closes on every branch, whether the camera started or not.
				dialog.dismiss();

			}
		});
		// 从相册选择
		dialog.getWindow().findViewById(R.id.from_album_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 1002);
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only success and cancel are handled; any other result code is ignored.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case 1001:
				// The photo is taken only from tempFile; if that is null or the file was not
				// written, an alert is shown and cropping is skipped.
				if (tempFile != null && tempFile.exists()) {
					imgPath = tempFile.getPath();
					if (imgPath != null) {
						Uri imageUri = Uri.parse("file://" + imgPath);
						try {
							startPhotoZoom(imageUri);
						} catch (Exception e) {
							e.printStackTrace();
							CommonUtil.showAlert(AddCarRelevantDocumentsActivity.this, 
									getResources().getString(R.string.tupianhuoqushibai));
						}
					} else {
						CommonUtil.showAlert(AddCarRelevantDocumentsActivity.this, 
								getResources().getString(R.string.tupianhuoqushibai));
					}
				} else {
					CommonUtil.showAlert(AddCarRelevantDocumentsActivity.this, 
							getResources().getString(R.string.tupianhuoqushibai));
				}
				break;

			case 1002:
				// The gallery returns a content URI, and its DATA column is queried to turn it
				// into a file path the crop and the loader can use.
				Uri selectedImage = data.getData();
				String[] filePathColumn = {
					MediaStore.Images.Media.DATA
				};
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				String picturePath = null; // 没有游标、路径列或记录时取不到路径
				if (cursor != null) {
					try {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						// getColumnIndex gives -1 when the column is absent, and moveToFirst fails
						// on an empty result; in either case the path stays null and the alert
						// below is shown.
						if (cursor.moveToFirst() && columnIndex >= 0) {
							picturePath = cursor.getString(columnIndex);
						}
					} finally {
						cursor.close();
					}
				}
				if (picturePath == null) {
					CommonUtil.showAlert(AddCarRelevantDocumentsActivity.this, 
							getResources().getString(R.string.tupianhuoqushibai));
					break;
				}
				imgPath = picturePath;
				Uri imageUri = Uri.parse("file://" + imgPath);
				try {
					startPhotoZoom(imageUri);
				} catch (Exception e) {
					e.printStackTrace();
					CommonUtil.showAlert(AddCarRelevantDocumentsActivity.this, 
							getResources().getString(R.string.tupianhuoqushibai));
				}
				break;

			case 1004:
				// At this point tempFile is the crop output file created in startPhotoZoom, not
				// the camera photo.
				imgPath = tempFile.getPath();
				setImg();
				break;
			}
		} else if (RESULT_CANCELED == resultCode) {
			// Only a cancelled camera shot deletes its file, which was created before launch;
			// cancels from the gallery or crop remove nothing.
			switch (requestCode) {
			case 1001:
				if (tempFile != null && tempFile.exists()) {
					FileUtils.delete(tempFile);
				}
				break;
			}
		}
	}

	/**
	 * 裁剪图片方法
	 */
	private void startPhotoZoom(Uri uri) throws Exception {

		// A fresh output file is created for the crop, and the reference to the camera file is
		// replaced by it.
		tempFile = FileUtils.createPictureFile(AddCarRelevantDocumentsActivity.this, 0);
		// Asks the crop app for a 1:1 selection written to tempFile; its result arrives under
		// request 1004, which feeds setImg.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("output", Uri.fromFile(tempFile));
		intent.putExtra("outputFormat", "JPG");

		startActivityForResult(intent, 1004);

	}

	/**
	 * 设置所选证件图片
	 */
	private void setImg() {
		// Updates one slot's colour, image and stored path, chosen by selectImg.
		if (imgPath != null) {
			String imageUrl = ImageDownloader.Scheme.FILE.wrap(imgPath);
			if (1 == selectImg) {
				farenzhaopian_tv.setTextColor(getResources().getColor(R.color.white));
				imageLoader.displayImage(imageUrl, farenzhaopian_iv, options);
				img1 = imgPath;
			} else if (2 == selectImg) {
				yingyezhizhao_tv.setTextColor(getResources().getColor(R.color.white));
				imageLoader.displayImage(imageUrl, yingyezhizhao_iv, options);
				img2 = imgPath;
			} else if (3 == selectImg) {
				shuiwudengjizheng_tv.setTextColor(getResources().getColor(R.color.white));
				imageLoader.displayImage(imageUrl, shuiwudengjizheng_iv, options);
				img3 = imgPath;
			} else if (4 == selectImg) {
				daoluxukezheng_tv.setTextColor(getResources().getColor(R.color.white));
				imageLoader.displayImage(imageUrl, daoluxukezheng_iv, options);
				img4 = imgPath;
			}
		}
	}

	/**
	 * 初始化图片缓存
	 */
	private void initImageLoader() {
		// The shared ImageLoader instance is used, and only the display options are built here.
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_empty)
				.showImageForEmptyUri(R.drawable.icon_error)
				.showImageOnFail(R.drawable.icon_error).cacheInMemory(true)
				.cacheOnDisc(false).build();
	}
}
