/*
 * Shows a logistics company's profile, its arrival addresses and its route list, all read from the
 * local database, and lets the user change the avatar or delete a route. At start, init() prepares
 * the image loader, broadcast receiver, database helper and list adapter, then posts a token
 * request whose reply replaces the stored route rows and calls initData() to fill the views. The
 * avatar flow runs selectMode(), then camera (1001) or gallery (1002), then a square crop (1004),
 * then changeInfo(), with the file path carried in tempFile and imgPath between these results.
 * changeInfo() and delPath() update the database and send a "changeCompanyInfo" broadcast, which
 * mBroadcastReceiver turns into another initData() call. cancelable and loadDialog are shared, so
 * each new request replaces the previous handle and dialog.
 */
package net.bririvan.logistics.activity.mine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.login.RegisterActivity;
import net.bririvan.logistics.adapter.CompanyInfoRouteListListViewAdapter;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.fragment.login.RegisterSecondFragment;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.PathModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.FileUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback.Cancelable;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 功能: 物流公司信息
 */
@ContentView(R.layout.activity_companyinfo)
public class CompanyInfoActivity extends BaseFragmentActivity {
	
	@ViewInject(R.id.common_title_name_tv)
	private TextView title_tv;
	@ViewInject(R.id.common_title_right_tv)
	private TextView title_right_tv;
	/**
	 * Shown by intArrive() only when all six arrival values are empty strings.
	 */
	@ViewInject(R.id.zanwushuju_tl)
	private TextView zanwushuju_tl;	
	@ViewInject(R.id.companyInfo_lianxifangshi_tv)
	private TextView tel_tv;
	@ViewInject(R.id.companyInfo_xingming_tv)
	private TextView corpName_tv;
	/**
	 * tv1 to tv6 each show one of the six arrival addresses, and intArrive() hides any whose value
	 * is empty.
	 */
	@ViewInject(R.id.list_item_pathShow_tv1)
	private TextView tv1;
	@ViewInject(R.id.list_item_pathShow_tv2)
	private TextView tv2;
	@ViewInject(R.id.list_item_pathShow_tv3)
	private TextView tv3;
	@ViewInject(R.id.list_item_pathShow_tv4)
	private TextView tv4;
	@ViewInject(R.id.list_item_pathShow_tv5)
	private TextView tv5;
	@ViewInject(R.id.list_item_pathShow_tv6)
	private TextView tv6;
	@ViewInject(R.id.companyInfo_content_sv)
	private ScrollView content_sv;
	@ViewInject(R.id.companyInfo_touxiang_civ)
	private ImageView img_iv;
	@ViewInject(R.id.companyInfo_gongsimingcheng_tv)
	private TextView name_tv;
	@ViewInject(R.id.companyInfo_gongsidizhi_tv)
	private TextView address_tv;
	@ViewInject(R.id.companyInfo_changpaoluxian_ll)
	private LinearLayout changpaoluxian_ll;
	@ViewInject(R.id.companyInfo_icon_iv)
	private ImageView icon_iv;
	@ViewInject(R.id.companyInfo_changpaoluxian_rl)
	private RelativeLayout changpaoluxian_rl;
	@ViewInject(R.id.companyInfo_tianjialuxian_rl)
	private RelativeLayout tianjialuxian_rl;
	/**
	 * Shown by getCompanyInfo() on a request error and hidden on success, so refresh_btn can run
	 * the request again.
	 */
	@ViewInject(R.id.netError_ll)
	public LinearLayout netError_ll;
	@ViewInject(R.id.netError_refresh_btn)
	public Button refresh_btn;
	@ViewInject(R.id.companyInfo_gongsijianjie_rl)
	private RelativeLayout gongsijianjie_rl;
	@ViewInject(R.id.companyInfo_touxiang_rl)
	private RelativeLayout img_rl;
	@ViewInject(R.id.companyInfo_farenzhaopian_rl)
	private RelativeLayout farenzhaopian_rl;
	@ViewInject(R.id.companyInfo_yingyezhizhao_rl)
	private RelativeLayout yingyezhizhao_rl;
	@ViewInject(R.id.companyInfo_shuiwudengjizheng_rl)
	private RelativeLayout shuiwudengjizheng_rl;
	@ViewInject(R.id.companyInfo_daoluxukezheng_rl)
	private RelativeLayout daoluxukezheng_rl;
	@ViewInject(R.id.companyInfo_gongsizhaopian_rl)
	private RelativeLayout gongsizhaopian_rl;
	@ViewInject(R.id.daodadiz_rl)
	private RelativeLayout daodadiz_rl;
	@ViewInject(R.id.companyInfo_changpaoluxian_lv)
	private ListView luxian_lv;
	
	
	/**
	 * The adapter is built over the same datas instance, which initData() clears and refills in
	 * place before calling update.
	 */
	private CompanyInfoRouteListListViewAdapter mAdapter = null;
	private List<PathModel> datas = new ArrayList<PathModel>();
	
	/**
	 * Starts true, so the first tap on changpaoluxian_rl expands the route panel and shows the
	 * down icon.
	 */
	private boolean isClose = true;
	private RegisterSecondFragment secondFragment = null;
	
	/**
	 * Holds the handle of the most recent request from getCompanyInfo, delPath or changeInfo; a
	 * new request overwrites it.
	 */
	private Cancelable cancelable = null;
	private Dialog loadDialog = null;
	public ImageLoader imageLoader = null;
	public DisplayImageOptions options = null;
	
	/**
	 * Cached by initData() and read by the click listeners; the request methods use local
	 * variables of the same name instead.
	 */
	private CompanyInfoModel companyInfo = null;
	/**
	 * Output file for the camera and then for the crop app; startPhotoZoom replaces it, so after a
	 * crop it points at the cropped image.
	 */
	private File tempFile = null;
	/**
	 * Path handed first to the crop app and then to changeInfo() for compression and upload.
	 */
	private String imgPath = null;
	private DbUtils db = null;
	
	/**
	 * Shared by all click handlers, each of which reassigns it before starting its activity.
	 */
	private Intent intent = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// This restore runs after init(), and the 1001 result needs tempFile, so without it a
		// recreated screen would show the failure alert instead of cropping.
		if (savedInstanceState != null) { // 相机或裁剪应用在前台时本界面被回收后重建
			String path = savedInstanceState.getString("tempFile");
			tempFile = path == null ? null : new File(path);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only when a file exists, so on restore a missing key gives null and
		// tempFile stays null.
		if (tempFile != null) {
			outState.putString("tempFile", tempFile.getPath());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any pending request so its callbacks do not run against a destroyed screen.
		if(null != cancelable){
			cancelable.cancel();
		}
		// Pairs with the registerReceiver call made from initView().
		unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * 获取物流公司资料
	 */
	private void getCompanyInfo(){
		// Requests the company's data with the stored token, replaces the stored route rows with
		// the reply, and then redraws through initData().
		loadDialog = CommonUtil.getLoadingDialog(CompanyInfoActivity.this, getResources().getString(R.string.zhengzaijiazai_tips));
		// Any dismissal, whether by the user or by onFinished, cancels the stored request and
		// clears the field.
		loadDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (null != cancelable) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});
		RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Adminlogistics/logiInfo");
		// The token comes from the first stored company record, and an empty string is sent when
		// there is none.
		CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
		String token = "";
		if (null != companyInfo){
			token = companyInfo.getToken();
		}
		params.addBodyParameter("token", token);
		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(String json) {
				netError_ll.setVisibility(View.GONE);
				JSONObject jo = JSONObject.parseObject(json);
				// A status of 1 means success; any other value shows the server's message and
				// leaves the stored data and views unchanged.
				if (1 == jo.getIntValue("status")) {
					JSONArray wja = jo.getJSONArray("wire");
					// A missing "wire" key leaves the stored routes as they are, while an array,
					// even an empty one, fully replaces them.
					if (null != wja) {  //插入数据 (空数组表示线路已全部删除)
						// Deleting first keeps the local table a mirror of the server list: three
						// stored routes and a reply of two leave exactly those two rows.
						db.deleteAll(PathModel.class); //删除原有的线路表数据
						for (int i = 0; i < wja.size(); i++) {
							JSONObject wjo = wja.getJSONObject(i);
							PathModel path = new PathModel();
							path.setPathId(wjo.getIntValue("rela_id"));
							path.setFrom(wjo.getString("start"));
							path.setTo(wjo.getString("end"));
							// Each route is tagged with the company id from the record read before
							// the request, and initData() later loads routes through that record.
							path.setCompanyId(companyInfo.getCompanyId());
							path.setTime(wjo.getString("predict_time"));
							path.setPrice(wjo.getString("price"));
							path.setGently(wjo.getString("gently"));
							db.save(path);
						}
					}
					// Runs after any successful reply, with or without route data, so the profile
					// fields are redrawn from the database.
					initData();
				}else {
					CommonUtil.showAlert(CompanyInfoActivity.this, jo.getString("message"));
				}
			}
			
			@Override
			public void onStarted() {
				loadDialog.show();
			}
			
			@Override
			public void onFinished() {
				loadDialog.dismiss();
			}
			@Override
			public void onError(Throwable ex, boolean isHttpError) {
				CommonUtil.showToast(CompanyInfoActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
				// Shows the retry panel in addition to the toast; a later success hides it again.
				netError_ll.setVisibility(View.VISIBLE);
			}
		});	
	}	
	
	/**
	 * initView() must run first because it creates db, the receiver and mAdapter, which
	 * getCompanyInfo() and its callback use.
	 */
	private void init(){
		initView();
		getCompanyInfo();
		initListener();
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		initImageLoader();
		registerBoradcastReceiver();
		db = new DbUtils(this);
		title_tv.setText(R.string.gongsixinxi);
		title_right_tv.setText(getString(R.string.wanshanziliao));
		title_right_tv.setVisibility(View.VISIBLE);
		title_right_tv.setEnabled(true);
		initAdapter();
	}
	
	/**
	 * 展示
	 */
	private void initData(){
		// The content stays hidden until the first successful reply or broadcast calls this
		// method.
		content_sv.setVisibility(View.VISIBLE);
		companyInfo = db.findFirst(CompanyInfoModel.class);
		if (null != companyInfo) {
			// Draws the avatar URL with the stub, empty and failure images set in
			// initImageLoader().
			imageLoader.displayImage(companyInfo.getImg(), img_iv, options);
			corpName_tv.setText(companyInfo.getCorpName());
			name_tv.setText(companyInfo.getName());
			address_tv.setText(companyInfo.getAddress());
			tel_tv.setText(companyInfo.getPhone());
			// Each label joins the address string resource, the slot number and the value, for
			// example the resource text plus "1 : " plus arrive_one.
			tv1.setText(getResources().getString(R.string.fahuodizhi) + "1 : " + companyInfo.getArrive_one());
			tv2.setText(getResources().getString(R.string.fahuodizhi) + "2 : " + companyInfo.getArrive_two());
			tv3.setText(getResources().getString(R.string.fahuodizhi) + "3 : " + companyInfo.getArrive_three());
			tv4.setText(getResources().getString(R.string.fahuodizhi) + "4 : " + companyInfo.getArrive_four());
			tv5.setText(getResources().getString(R.string.fahuodizhi) + "5 : " + companyInfo.getArrive_five());
			tv6.setText(getResources().getString(R.string.fahuodizhi) + "6 : " + companyInfo.getArrive_six());
			List<PathModel> findAll = null;
			// A DbException leaves findAll null, which takes the else branch and empties the list.
			try {
				findAll = companyInfo.getPath(db);
			} catch (DbException e) {
			}
			// Both branches replace the contents of datas and refresh the adapter, so the list
			// never keeps routes that are no longer stored.
			if (null != findAll && findAll.size() > 0) {
				datas.clear();
				datas.addAll(findAll);
				mAdapter.update(datas);
			} else { // 最后一条线路删除后清空列表
				datas.clear();
				mAdapter.update(datas);
			}
			intArrive();
		}
	}
	
	/**
	 * Shows all six address rows first and then hides each empty one, so a value that was cleared
	 * by an edit disappears on the next redraw.
	 */
	private void intArrive() {
		// 修改后重新显示已填写的地点
		tv1.setVisibility(View.VISIBLE);
		tv2.setVisibility(View.VISIBLE);
		tv3.setVisibility(View.VISIBLE);
		tv4.setVisibility(View.VISIBLE);
		tv5.setVisibility(View.VISIBLE);
		tv6.setVisibility(View.VISIBLE);
		zanwushuju_tl.setVisibility(View.GONE);
		// An empty string marks an unused slot; with only arrive_one and arrive_three filled, tv1
		// and tv3 stay visible and the other four are hidden.
		if (companyInfo.getArrive_six().equals("")) {
			tv6.setVisibility(View.GONE);
		}
		if (companyInfo.getArrive_five().equals("")) {
			tv5.setVisibility(View.GONE);
		}
		if (companyInfo.getArrive_four().equals("")) {
			tv4.setVisibility(View.GONE);
		}
		if (companyInfo.getArrive_three().equals("")) {
			tv3.setVisibility(View.GONE);
		}
		if (companyInfo.getArrive_two().equals("")) {
			tv2.setVisibility(View.GONE);
		}
		if (companyInfo.getArrive_one().equals("")) {
			tv1.setVisibility(View.GONE);
		}
		// The placeholder is shown only when all six values are empty, so a single filled slot
		// keeps it hidden.
		if (companyInfo.getArrive_one().equals("") && companyInfo.getArrive_two().equals("") && 
				companyInfo.getArrive_six().equals("") && companyInfo.getArrive_three().equals("") && 
				companyInfo.getArrive_four().equals("") && companyInfo.getArrive_five().equals("")) {
			zanwushuju_tl.setVisibility(View.VISIBLE);
		}
		
	}	
	
	private void initAdapter() {
		mAdapter = new CompanyInfoRouteListListViewAdapter(this, datas);
		luxian_lv.setAdapter(mAdapter);
	}
	
	private void initListener(){
		refresh_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCompanyInfo();
			}
		});
		// Toggles the route panel and its icon, and flips isClose so the next tap reverses the
		// change.
		changpaoluxian_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isClose){
					changpaoluxian_ll.setVisibility(View.VISIBLE);
					icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.down_icon1));
					isClose = false;
				} else {
					changpaoluxian_ll.setVisibility(View.GONE);
					icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.right_icon3));
					isClose = true;
				}
			}
		});
		tianjialuxian_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(CompanyInfoActivity.this, CompanyAddRouteActivity.class);
				startActivity(intent);
			}
		});
		gongsijianjie_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(CompanyInfoActivity.this, ChangeCompanyinfoActivity.class);
				startActivity(intent);
			}
		});
		title_right_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the registration screen with type 1 so the user can fill in more profile
				// data.
				intent = new Intent(CompanyInfoActivity.this, RegisterActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});
		img_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMode();
			}
		});
		farenzhaopian_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each image row opens the photo viewer with one image URL from the cached
				// companyInfo, so initData() must have loaded a record first.
				intent = new Intent(CompanyInfoActivity.this, SeeBigPhotoctivity.class);
				intent.putExtra("img", companyInfo.getCorpImg());
				startActivity(intent);
			}
		});
		yingyezhizhao_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(CompanyInfoActivity.this, SeeBigPhotoctivity.class);
				intent.putExtra("img", companyInfo.getBusinessLicenseImg());
				startActivity(intent);
			}
		});
		shuiwudengjizheng_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(CompanyInfoActivity.this, SeeBigPhotoctivity.class);
				intent.putExtra("img", companyInfo.getTaxRegistrationImg());
				startActivity(intent);
			}
		});
		daoluxukezheng_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(CompanyInfoActivity.this, SeeBigPhotoctivity.class);
				intent.putExtra("img", companyInfo.getOPOHTImg());
				startActivity(intent);
			}
		});
		gongsizhaopian_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(CompanyInfoActivity.this, SeeBigPhotoctivity.class);
				intent.putExtra("img", companyInfo.getCompanyImg());
				startActivity(intent);
			}
		});
		daodadiz_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes all six current arrival values so the editing screen starts with the
				// stored addresses.
				intent = new Intent(CompanyInfoActivity.this, ChangeRehplaceActivity.class);
				intent.putExtra("arrive_one", companyInfo.getArrive_one());
				intent.putExtra("arrive_two", companyInfo.getArrive_two());
				intent.putExtra("arrive_three", companyInfo.getArrive_three());
				intent.putExtra("arrive_four", companyInfo.getArrive_four());
				intent.putExtra("arrive_five", companyInfo.getArrive_five());
				intent.putExtra("arrive_six", companyInfo.getArrive_six());
				startActivity(intent);
			}
		});
	}
	private void selectMode() {
		// The custom layout is set on the dialog's window after show(), and both option rows are
		// then found through that window.
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.getWindow().setContentView(R.layout.dialog_portrait);
		dialog.getWindow().findViewById(R.id.photograph_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 通过系统相机
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Checks that some app can handle the capture intent before starting it.
				if (intent.resolveActivity(getPackageManager()) != null ) {
					try {
						// The camera writes the full image into this file through EXTRA_OUTPUT,
						// and onActivityResult reads it back under request 1001.
						tempFile = FileUtils.createPictureFile(CompanyInfoActivity.this, 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
						startActivityForResult(intent, 1001);
					} catch (Exception e) {
						e.printStackTrace();
						CommonUtil.showAlert(CompanyInfoActivity.this,getResources().getString(R.string.bunengqidongzhaoxiangji));
					}
				}else {
					CommonUtil.showAlert(CompanyInfoActivity.this,getResources().getString(R.string.bunengqidongzhaoxiangji));
				}
				// The chooser is dismissed on every branch, including after a failure alert.
				dialog.dismiss();
			}
		});
		dialog.getWindow().findViewById(R.id.from_album_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the gallery, and the chosen item's content URI returns under request 1002.
				intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 1002);
				dialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results chain as follows: 1002 or 1001 leads to startPhotoZoom(), and 1004 leads to
		// changeInfo(); a failure at any step shows the alert and stops the chain.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1002:
					Uri selectedImage = data.getData();
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					// 查询图片路径
					Cursor cursor = CompanyInfoActivity.this.getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
					String picturePath = null; // 没有游标、路径列或记录时取不到路径
					if (cursor != null) {
						try {
							// 捕获物理路径
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							// getColumnIndex returns -1 when the DATA column is absent, so the
							// path stays null and the alert is shown.
							if (cursor.moveToFirst() && columnIndex >= 0) {
								picturePath = cursor.getString(columnIndex);
							}
						} finally {
							cursor.close();
						}
					}
					if (picturePath == null) {
						CommonUtil.showAlert(CompanyInfoActivity.this, getResources().getString(R.string.tupianhuoqushibai));
						break;
					}
					imgPath = picturePath;
					// Converts the file path into a file URI for the crop intent.
					Uri imageUri = Uri.parse("file://" + imgPath);
					try {
						startPhotoZoom(imageUri);
					} catch (Exception e) {
						e.printStackTrace();
						CommonUtil.showAlert(CompanyInfoActivity.this, getResources().getString(R.string.tupianhuoqushibai));
					}
					break;
				case 1001:// 拍照
					if (null != tempFile && tempFile.exists()) {
						imgPath = tempFile.getPath();
						if (null != imgPath) {
							Uri uri = Uri.parse("file://" + imgPath);
							try {
								startPhotoZoom(uri);
							} catch (Exception e) {
								e.printStackTrace();
								CommonUtil.showAlert(CompanyInfoActivity.this, getResources().getString(R.string.tupianhuoqushibai));
							}						
						} else {
							CommonUtil.showAlert(CompanyInfoActivity.this, getResources().getString(R.string.tupianhuoqushibai));
						}
					} else {
						CommonUtil.showAlert(CompanyInfoActivity.this, getResources().getString(R.string.tupianhuoqushibai));
					}
					break;
				case 1004:
					// By now tempFile points at the crop output file created in startPhotoZoom().
					imgPath = tempFile.getPath();
					changeInfo();
					break;
			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
				case 1001:// 拍照
					if (null != tempFile && tempFile.exists()) {
						FileUtils.delete(tempFile);
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Creates a fresh output file and asks the crop app for a 1:1 crop of the given image, with
	 * the result returning under request 1004.
	 */
	private void startPhotoZoom(Uri uri) throws Exception{
		tempFile = FileUtils.createPictureFile(this, 0);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		intent.putExtra("outputFormat", "JPG");
		startActivityForResult(intent, 1004);
	}	
	
	/**
	 * 删除线路
	 */
	public void delPath(final int id){
		loadDialog = CommonUtil.getLoadingDialog(CompanyInfoActivity.this, getResources().getString(R.string.zhengzaitijiao_tips));
		loadDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (null != cancelable) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});
		RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Deletelogistics/delWirerelation");
		CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
		String token = "";
		if (null != companyInfo){
			token = companyInfo.getToken();
		}
		params.addBodyParameter("token", token);
		// The id is sent as its decimal string.
		params.addBodyParameter("id", id+"");
		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(String json) {
				JSONObject jo = JSONObject.parseObject(json);
				if (1 == jo.getIntValue("status")) {
					CommonUtil.showToast(CompanyInfoActivity.this, jo.getString("message"));
					db.delete(PathModel.class, WhereBuilder.b("pathId", "=", id));
					Intent mIntent = new Intent("changeCompanyInfo"); 
					sendBroadcast(mIntent);
				}else {
					CommonUtil.showAlert(CompanyInfoActivity.this, jo.getString("message"));
				}
			}
			
			@Override
			public void onStarted() {
				loadDialog.show();
			}
			
			@Override
			public void onFinished() {
				loadDialog.dismiss();
			}
			// Unlike getCompanyInfo, a failure here shows only a toast and leaves the retry panel
			// hidden.
			@Override
			public void onError(Throwable ex, boolean isHttpError) {
				CommonUtil.showToast(CompanyInfoActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
			}
		});
	}
	
	/**
	 * 上传并修改公司头像
	 */
	private void changeInfo(){
		loadDialog = CommonUtil.getLoadingDialog(this,getResources().getString(R.string.zhengzaitijiao_tips));
		loadDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (null != cancelable) {
					cancelable.cancel();
					cancelable = null;
				}
			}
		});
		CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
		String token = "";
		if (null != companyInfo){
			token = companyInfo.getToken();
		}
		RequestParams params = HttpUtils.newParams("http://203.0.113.10/index.php?s=/api/Adminlogistics/changeInfo");
		params.addBodyParameter("token", token);
		params.addBodyParameter("key", "img");
		params.setMultipart(true);
		// The upload uses the path of the compressed copy, not imgPath itself.
		String filePath1 = FileUtils.compressImage(this, imgPath);
		File file1 = new File(filePath1);
		params.addBodyParameter("value",file1);
		cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(String json) {
				JSONObject jo = JSONObject.parseObject(json);
				if (1 == jo.getIntValue("status")) {
					// The server's data.img holds the new avatar URL, which is saved to the stored
					// record so that the broadcast's initData() displays it.
					JSONObject djo = jo.getJSONObject("data");
					CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
					companyInfo.setImg(djo.getString("img"));
					db.update(companyInfo);
					CommonUtil.showToast(CompanyInfoActivity.this, jo.getString("message"));
					Intent mIntent = new Intent("changeCompanyInfo"); 
					sendBroadcast(mIntent);
				}else {
					CommonUtil.showAlert(CompanyInfoActivity.this, jo.getString("message"));
				}
			}
			@Override
			public void onStarted() {
				loadDialog.show();
			}
			
			@Override
			public void onFinished() {
				loadDialog.dismiss();
			}
			@Override
			public void onError(Throwable ex, boolean isHttpError) {
				CommonUtil.showToast(CompanyInfoActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
			}
		});
	}
	/**
	 * Reruns initData() for every "changeCompanyInfo" broadcast, including the ones that delPath()
	 * and changeInfo() send after changing the database.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("changeCompanyInfo")) {
				initData();
			}
		}
	};
	
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("changeCompanyInfo");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	/**
	 * Uses the shared loader instance; these options cache images in memory only and show
	 * placeholder drawables while loading, for an empty URI, and on failure.
	 */
	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.loading_empty_square_img)
		.showImageForEmptyUri(R.drawable.loading_empty_square_img)
		.showImageOnFail(R.drawable.loading_error_square_img)
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.build();
	}	
}
