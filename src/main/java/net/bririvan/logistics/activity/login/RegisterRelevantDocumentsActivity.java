/*
 * Lets the user fill five image slots and returns all five file paths to the caller. Tapping a
 * slot stores its number, 1 to 5, in selectImg and opens a dialog. Taking a photo uses request
 * 1001 and writes into tempFile. Picking from the gallery uses request 1002, which returns a
 * content URI that is resolved to a file path. Both routes then go to startPhotoZoom, which makes
 * a new tempFile and launches cropping with request 1004. The crop result is compressed, and
 * setImg puts it into the slot named by selectImg. tempFile and selectImg are saved across
 * recreation because results can arrive after the activity has been rebuilt.
 */
package net.bririvan.logistics.activity.login;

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
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.File;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.FileUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 相关证件上传Activity
 */
@ContentView(R.layout.activity_register_relevantdocuments)
public class RegisterRelevantDocumentsActivity extends BaseFragmentActivity {

	@ViewInject(R.id.common_title_name_tv)
	private TextView title_tv;
	
	@ViewInject(R.id.common_title_right_tv)
	private TextView title_right_tv;
	
	@ViewInject(R.id.relevantDocuments_farenzhaopian_iv)
	private ImageView farenzhaopian_iv;
	
	@ViewInject(R.id.relevantDocuments_yingyezhizhao_iv)
	private ImageView yingyezhizhao_iv;
	
	@ViewInject(R.id.relevantDocuments_shuiwudengjizheng_iv)
	private ImageView shuiwudengjizheng_iv;
	
	@ViewInject(R.id.relevantDocuments_daoluxukezheng_iv)
	private ImageView daoluxukezheng_iv;
	
	@ViewInject(R.id.relevantDocuments_gongsizhaopian_iv)
	private ImageView gongsizhaopian_iv;
	
	@ViewInject(R.id.relevantDocuments_farenzhaopian_tv)
	private TextView farenzhaopian_tv;
	
	@ViewInject(R.id.relevantDocuments_yingyezhizhao_tv)
	private TextView yingyezhizhao_tv;
	
	@ViewInject(R.id.relevantDocuments_shuiwudengjizheng_tv)
	private TextView shuiwudengjizheng_tv;
	
	@ViewInject(R.id.relevantDocuments_daoluxukezheng_tv)
	private TextView daoluxukezheng_tv;
	
	@ViewInject(R.id.relevantDocuments_gongsizhaopian_tv)
	private TextView gongsizhaopian_tv;
	
	//图片加载器的配置项
	private DisplayImageOptions options = null;
    private ImageLoader imageLoader = null;
    
    private Intent intent = null;
    private File tempFile = null;
    private String imgPath = null;
    private int selectImg = 0;//1、2、3、4、5分别表示哪个图片进行选择或照相
    
    /**
     * Each field holds a file path for one slot, and empty or null means not chosen yet. initView
     * prefills them from intent extras with the same names.
     */
    public String img1 = "";
	public String img2 = "";
	public String img3 = "";
	public String img4 = "";
	public String img5 = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		if (savedInstanceState != null) { // 相机或裁剪应用在前台时本界面被回收后重建
			// The 1001 and 1004 results both read tempFile, so its path must survive the activity
			// being recreated while the camera or crop screen is in front.
			String path = savedInstanceState.getString("tempFile");
			tempFile = path == null ? null : new File(path);
			selectImg = savedInstanceState.getInt("selectImg");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The path is stored only when the file exists as an object. On restore, getString then
		// returns null, which maps back to a null tempFile.
		if (tempFile != null) {
			outState.putString("tempFile", tempFile.getPath());
		}
		// selectImg is 0 until a slot is tapped. In that case setImg matches no slot and changes
		// nothing.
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
		
		// getStringExtra gives null when the extra is absent, and TextUtils.isEmpty treats null
		// and "" alike. Such a slot keeps its placeholder and its label colour. The label turns
		// white only when an image is shown.
		img1 = getIntent().getStringExtra("img1");
		if(!TextUtils.isEmpty(img1)) {
			farenzhaopian_tv.setTextColor(getResources().getColor(R.color.white));
			imageLoader.displayImage(Scheme.FILE.wrap(img1), farenzhaopian_iv, options);
		}
		img2 = getIntent().getStringExtra("img2");
		if(!TextUtils.isEmpty(img2)) {
			yingyezhizhao_tv.setTextColor(getResources().getColor(R.color.white));
			imageLoader.displayImage(Scheme.FILE.wrap(img2), yingyezhizhao_iv, options);
		}
		img3 = getIntent().getStringExtra("img3");
		if(!TextUtils.isEmpty(img3)) {
			shuiwudengjizheng_tv.setTextColor(getResources().getColor(R.color.white));
			imageLoader.displayImage(Scheme.FILE.wrap(img3), shuiwudengjizheng_iv, options);
		}
		img4 = getIntent().getStringExtra("img4");
		if(!TextUtils.isEmpty(img4)) {
			daoluxukezheng_tv.setTextColor(getResources().getColor(R.color.white));
			imageLoader.displayImage(Scheme.FILE.wrap(img4), daoluxukezheng_iv, options);
		}
		img5 = getIntent().getStringExtra("img5");
		if(!TextUtils.isEmpty(img5)) {
			gongsizhaopian_tv.setTextColor(getResources().getColor(R.color.white));
			imageLoader.displayImage(Scheme.FILE.wrap(img5), gongsizhaopian_iv, options);
		}
	}
	
	private void initListener() {
		title_right_tv.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				// The result is sent only when all five paths are non-empty. If any one is
				// missing, an alert is shown and the screen stays open. Otherwise RESULT_OK
				// carries keys img1 to img5.
				if(TextUtils.isEmpty(img1)||TextUtils.isEmpty(img2)||TextUtils.isEmpty(img3)
						||TextUtils.isEmpty(img4)||TextUtils.isEmpty(img5)) {
					CommonUtil.showAlert(RegisterRelevantDocumentsActivity.this, getString(R.string.tupianweixuanze_tips));
				} else {
					Intent i = new Intent();
					i.putExtra("img1",img1);
					i.putExtra("img2", img2);
					i.putExtra("img3", img3);
					i.putExtra("img4", img4);
					i.putExtra("img5", img5);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		farenzhaopian_iv.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				// The slot number must be stored before the dialog opens, because the image
				// arrives later in onActivityResult, and setImg reads selectImg to choose the
				// target.
				selectImg = 1;
				selectMode();
			}
		});
		yingyezhizhao_iv.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				selectImg = 2;
				selectMode();
			}
		});
		shuiwudengjizheng_iv.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				selectImg = 3;
				selectMode();
			}
		});
		daoluxukezheng_iv.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				selectImg = 4;
				selectMode();
			}
		});
		gongsizhaopian_iv.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				selectImg = 5;
				selectMode();
			}
		});
	}
	
	/**
	 * 选择方式：相册或相机
	 */
	private void selectMode() {
		// The custom layout is set on the window after show(), because showing an AlertDialog
		// installs its own content first. The two options are then found in dialog_portrait.
		final Dialog dialog = new android.app.AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.getWindow().setContentView(R.layout.dialog_portrait);
		dialog.getWindow().findViewById(R.id.photograph_ll).setOnClickListener(new OnClickListener() {//相机
			@Override
			public void onClick(View arg0) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// If no app can handle the capture intent, an alert is shown instead of launching.
				// If creating the file throws, that is caught and the same alert appears. The
				// dialog is dismissed on every path.
				if (intent.resolveActivity(getPackageManager()) != null) {
					try {
						tempFile = FileUtils.createPictureFile(RegisterRelevantDocumentsActivity.this, 0);
						// With EXTRA_OUTPUT set, the camera writes into tempFile. For that reason
						// the 1001 branch reads tempFile and not the returned data.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));//将拍摄的照片保存到指定文件
						startActivityForResult(intent, 1001);
					} catch (Exception e) {
						e.printStackTrace();
						CommonUtil.showAlert(RegisterRelevantDocumentsActivity.this, getResources().getString(R.string.bunengqidongzhaoxiangji));
					}
				} else {
					CommonUtil.showAlert(RegisterRelevantDocumentsActivity.this, getResources().getString(R.string.bunengqidongzhaoxiangji));
				}
				dialog.dismiss();
			}
		});
		dialog.getWindow().findViewById(R.id.from_album_ll).setOnClickListener(new OnClickListener() {//从相册选择
			@Override
			public void onClick(View arg0) {
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 1002);
				dialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//判断操作是否成功
		if(resultCode == RESULT_OK) {
			Uri imageUri = null;
			switch (requestCode) {//判断是否是指定操作返回的数据
				case 1001:
					if (tempFile != null && tempFile.exists()) {
						imgPath = tempFile.getPath();
						if(imgPath != null) {
							imageUri = Uri.parse("file://" + imgPath);
							try {
								startPhotoZoom(imageUri);
							} catch (Exception e) {
								e.printStackTrace();
								CommonUtil.showAlert(RegisterRelevantDocumentsActivity.this, getResources().getString(R.string.tupianhuoqushibai));
							}
						} else {
							CommonUtil.showAlert(RegisterRelevantDocumentsActivity.this, getResources().getString(R.string.tupianhuoqushibai));
						}
					} else {
						CommonUtil.showAlert(RegisterRelevantDocumentsActivity.this, getResources().getString(R.string.tupianhuoqushibai));
					}
					break;
				case 1002:
					Uri selectedImage = data.getData();//从相册包含图片的路径
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					String picturePath = null; // 没有游标、路径列或记录时取不到路径
					if (cursor != null) {
						try {
							// getColumnIndex returns -1 when the provider has no DATA column,
							// hence the range check. The finally block closes the cursor even if
							// reading throws.
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							if (cursor.moveToFirst() && columnIndex >= 0) {
								picturePath = cursor.getString(columnIndex);
							}
						} finally {
							cursor.close();
						}
					}
					if (picturePath == null) {
						CommonUtil.showAlert(RegisterRelevantDocumentsActivity.this, getResources().getString(R.string.tupianhuoqushibai));
						break;
					}
					// This path only feeds the crop step. imgPath is replaced again when the 1004
					// result arrives.
					imgPath = picturePath;
					imageUri = Uri.parse("file://" + imgPath);
					try {
						startPhotoZoom(imageUri);
					} catch (Exception e) {
						e.printStackTrace();
						CommonUtil.showAlert(RegisterRelevantDocumentsActivity.this, getResources().getString(R.string.tupianhuoqushibai));
					}
					break;
				case 1004:
					// The cropped file is compressed, and the returned path becomes imgPath.
					// setImg ignores a null path, so the slot then stays as it was.
					imgPath = FileUtils.compressImage(this, tempFile.getPath());
					setImg();
					break;
			}
		} else if(resultCode==RESULT_CANCELED) {  
			switch (requestCode) {
				case 1001:
					// Only a cancelled capture deletes its file, which was made before the camera
					// opened. Other cancellations leave files untouched.
					if (tempFile != null && tempFile.exists()) {
						FileUtils.delete(tempFile);
					}
					break;
			}
		}
	}
	
	/**
     * 裁剪图片
     * @param uri 原图片的Uri
     * @throws Exception
     */
	private void startPhotoZoom(Uri uri) throws Exception {
		// A new file is created for the crop output, so the crop never overwrites its source. For
		// example, the camera writes file A, the crop reads A and writes new file B, and the 1004
		// branch compresses B. tempFile now points to B, and A is not deleted here.
		tempFile = FileUtils.createPictureFile(this, 0);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Equal aspectX and aspectY values ask the crop screen for a square selection.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));//将剪裁后的图片储存在新创建的文件中
        intent.putExtra("outputFormat", "JPG");
        startActivityForResult(intent, 1004);
    }
	
	/**
	 * The path is wrapped as a file URI for ImageLoader, and selectImg picks the slot. For
	 * example, with selectImg 3, the third label turns white, its view loads the image and img3
	 * takes the path. Values outside 1 to 5 change nothing.
	 */
	private void setImg() {
		if(imgPath != null) {
			String imageUrl = Scheme.FILE.wrap(imgPath);
			if(1 == selectImg) {
				farenzhaopian_tv.setTextColor(getResources().getColor(R.color.white));
				imageLoader.displayImage(imageUrl, farenzhaopian_iv, options);
				img1 = imgPath;
			} else if(2 == selectImg) {
				yingyezhizhao_tv.setTextColor(getResources().getColor(R.color.white));
				imageLoader.displayImage(imageUrl, yingyezhizhao_iv, options);
				img2 = imgPath;
			} else if(3 == selectImg) {
				shuiwudengjizheng_tv.setTextColor(getResources().getColor(R.color.white));
				imageLoader.displayImage(imageUrl, shuiwudengjizheng_iv, options);
				img3 = imgPath;
			} else if(4 == selectImg) {
				daoluxukezheng_tv.setTextColor(getResources().getColor(R.color.white));
				imageLoader.displayImage(imageUrl, daoluxukezheng_iv, options);
				img4 = imgPath;
			} else if(5 == selectImg) {
				gongsizhaopian_tv.setTextColor(getResources().getColor(R.color.white));
				imageLoader.displayImage(imageUrl, gongsizhaopian_iv, options);
				img5 = imgPath;
			}
		}
	}
	
	/**
	 * 初始化图片加载器
	 */
	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// While an image loads, icon_empty is shown. If the URI is empty or loading fails,
		// icon_error is shown. Decoded images are cached in memory only, not on disk.
		options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.icon_empty)//图片加载完成前的状态
        .showImageForEmptyUri(R.drawable.icon_error)//图片的URL地址有误时显示的图片
        .showImageOnFail(R.drawable.icon_error)//图片加载失败时显示的图片
        .cacheInMemory(true)//内存缓存
        .cacheOnDisc(false)//磁盘缓存
        .build();
	}
}
