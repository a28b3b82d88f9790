/*
 * Binds a list of ZhengCheDiaoDuModel rows to rows of list_item_vehiclescheduling, each showing a
 * logo, a name line, up to five route stops, an address and a remark. getView reuses row views
 * through a ViewHolder kept as the view tag, loads the logo through the shared ImageLoader, and
 * lays out the route by hiding all five stop fields before showing as many as the row has. Tapping
 * the contact area opens a confirm dialog with the row's phone number; confirming starts a call,
 * and cancelling only closes the dialog. update swaps in a new list and redraws.
 */
package net.bririvan.logistics.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.model.ZhengCheDiaoDuModel;
import net.bririvan.logistics.utils.CommonUtil;

public class VehicleSchedulingListViewAdapter extends BaseAdapter {
	private Context context = null;

	/**
	 * Read directly by getCount, getItem and getView, so it must not be null and positions must
	 * stay within its size.
	 */
	private List<ZhengCheDiaoDuModel> datas = null;

	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;

	public VehicleSchedulingListViewAdapter(Context activity, List<ZhengCheDiaoDuModel> dataList) {
		this.context = activity;
		this.datas = dataList;
		initImageLoader();
	}

	/**
	 * Keeps the new list by reference and tells the list view to rebuild its rows.
	 */
	public void update(List<ZhengCheDiaoDuModel> dataList) {
		this.datas = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public ZhengCheDiaoDuModel getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow row order rather than the rows themselves.
		return position;
	}

	/**
	 * 列表显示
	 *
	 * @param recordNo
	 *            列表号
	 * @param view
	 *            用于保存列表显示对象
	 * @param parent
	 *            父组件
	 * @return
	 */
	@Override
	public View getView(int recordNo, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		// Without a view to reuse, the row is inflated and all ten child views are looked up once
		// and kept in a holder set as the tag; a reused view takes that holder back.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.list_item_vehiclescheduling, null);
			// 关联每行的图标和文字控件
			viewHolder.logo_iv = (ImageView) view.findViewById(R.id.vehiclescheduling_logo_iv);
			viewHolder.companyname_tv1 = (TextView) view.findViewById(R.id.vehicleschedulingCompanyname_tv1);
			viewHolder.luxian_tv1 = (TextView) view.findViewById(R.id.vehiclescheduling_luxian_tv1);
			viewHolder.luxian_tv2 = (TextView)view.findViewById(R.id.vehiclescheduling_luxian_tv2);
			viewHolder.luxian_tv3 = (TextView)view.findViewById(R.id.vehiclescheduling_luxian_tv3);
			viewHolder.luxian_tv4 = (TextView)view.findViewById(R.id.vehiclescheduling_luxian_tv4);
			viewHolder.luxian_tv5 = (TextView)view.findViewById(R.id.vehiclescheduling_luxian_tv5);
			viewHolder.address_tv = (TextView)view.findViewById(R.id.vehiclescheduling_address_tv);
			viewHolder.beizhu_tv = (TextView)view.findViewById(R.id.vehiclescheduling_beizhu_tv);
			viewHolder.list_item_VehicleScheduling_lxwl1 = (LinearLayout)view.findViewById(R.id.list_item_VehicleScheduling_lxwl1);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// 填充内容
		final ZhengCheDiaoDuModel row = datas.get(recordNo);
		// Runs on every bind so a reused row shows this row's logo, or the placeholder when the
		// URL is empty.
		imageLoader.displayImage(row.getImg(), viewHolder.logo_iv, options);
		// The five route fields are hidden first, then stops fill them in list order, one stop per
		// field. Three stops fill fields one to three and make only those three visible.
		viewHolder.luxian_tv1.setVisibility(View.GONE);
		viewHolder.luxian_tv2.setVisibility(View.GONE);
		viewHolder.luxian_tv3.setVisibility(View.GONE);
		viewHolder.luxian_tv4.setVisibility(View.GONE);
		viewHolder.luxian_tv5.setVisibility(View.GONE);
		// A null list, an empty one, or one with more than five stops matches none of the branches
		// below, so all five fields stay hidden.
		if(row.getPahtList() !=null && !row.getPahtList().equals("")){
			// Each branch fills one field per stop in list order, so four stops fill fields one to
			// four and leave the fifth hidden.
			if (row.getPahtList().size() == 1){
				viewHolder.luxian_tv1.setText(row.getPahtList().get(0));
				viewHolder.luxian_tv1.setVisibility(View.VISIBLE);
			}else if (row.getPahtList().size() == 2){
				viewHolder.luxian_tv1.setText(row.getPahtList().get(0));
				viewHolder.luxian_tv2.setText(row.getPahtList().get(1));
				viewHolder.luxian_tv1.setVisibility(View.VISIBLE);
				viewHolder.luxian_tv2.setVisibility(View.VISIBLE);
			}else if (row.getPahtList().size() == 3){
				viewHolder.luxian_tv1.setText(row.getPahtList().get(0));
				viewHolder.luxian_tv2.setText(row.getPahtList().get(1));
				viewHolder.luxian_tv3.setText(row.getPahtList().get(2));
				viewHolder.luxian_tv1.setVisibility(View.VISIBLE);
				viewHolder.luxian_tv2.setVisibility(View.VISIBLE);
				viewHolder.luxian_tv3.setVisibility(View.VISIBLE);
			}else if (row.getPahtList().size() == 4){
				viewHolder.luxian_tv1.setText(row.getPahtList().get(0));
				viewHolder.luxian_tv2.setText(row.getPahtList().get(1));
				viewHolder.luxian_tv3.setText(row.getPahtList().get(2));
				viewHolder.luxian_tv4.setText(row.getPahtList().get(3));
				viewHolder.luxian_tv1.setVisibility(View.VISIBLE);
				viewHolder.luxian_tv2.setVisibility(View.VISIBLE);
				viewHolder.luxian_tv3.setVisibility(View.VISIBLE);
				viewHolder.luxian_tv4.setVisibility(View.VISIBLE);
			}else if (row.getPahtList().size() == 5){
				viewHolder.luxian_tv1.setText(row.getPahtList().get(0));
				viewHolder.luxian_tv2.setText(row.getPahtList().get(1));
				viewHolder.luxian_tv3.setText(row.getPahtList().get(2));
				viewHolder.luxian_tv4.setText(row.getPahtList().get(3));
				viewHolder.luxian_tv5.setText(row.getPahtList().get(4));
				viewHolder.luxian_tv1.setVisibility(View.VISIBLE);
				viewHolder.luxian_tv2.setVisibility(View.VISIBLE);
				viewHolder.luxian_tv3.setVisibility(View.VISIBLE);
				viewHolder.luxian_tv4.setVisibility(View.VISIBLE);
				viewHolder.luxian_tv5.setVisibility(View.VISIBLE);
			}
		}
		// Only type "1" shows the bare name; any other type, null included, appends the plate in
		// brackets, so name Fleet A with plate B123 reads Fleet A(B123).
		if(row.getType()!=null && row.getType().equals("1")){
			viewHolder.companyname_tv1.setText(row.getName());
		}else{
			viewHolder.companyname_tv1.setText(row.getName()+"("+row.getPlatenum()+")");
		}
		viewHolder.address_tv.setText(row.getAddress());
		viewHolder.beizhu_tv.setText(row.getRemark());
		// The listener goes on the contact area only, not the whole row, and is set again on each
		// bind because it captures this row's phone.
		viewHolder.list_item_VehicleScheduling_lxwl1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept final so the button handlers below can close this same dialog.
				final AlertDialog dialog = CommonUtil.createDialog(context,
						false);
				// Passes the prompt text, the phone number, the confirm label with its handler and
				// the cancel label with its handler to CommonUtil.initDailogAndShow.
				CommonUtil.initDailogAndShow(dialog, context.getResources()
								.getString(R.string.shifoubodadianhua_tips),
						row.getPhone(), context.getResources()
								.getString(R.string.queding),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// ACTION_CALL dials at once rather than opening the dialer, with
								// the number appended after tel:.
								Intent intentCall = new Intent(
										Intent.ACTION_CALL, Uri.parse("tel:" + row.getPhone()));
								// Any exception from starting the call, such as a missing call
								// permission or no app to handle it, is caught and shown as a
								// failure toast instead of ending the app.
								try {
									context.startActivity(intentCall);
								} catch (Exception e) {
									CommonUtil.showToast(context,
											context.getResources().getString(
													R.string.qidong_fail_tips));
								}
								// Runs after the try block, so the dialog closes whether or not
								// the call started.
								dialog.dismiss();
							}
						},
						context.getResources().getString(R.string.quxiao),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cancel only closes the dialog and starts nothing.
								dialog.dismiss();
							}
						});
			}
		});
		return view;
	}
	/**
	 * 创建一个ImageLoader对像，已加载服务端返回的图片
	 */
	private void initImageLoader(){
		// The shared loader must already be configured before displayImage runs. The options show
		// the loading placeholder while fetching and for an empty URI, show the error placeholder
		// on failure, and cache in memory but not on disc. No displayer is set, so logos use the
		// library's default display without rounded corners.
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading_empty_square_img)
				.showImageForEmptyUri(R.drawable.loading_empty_square_img)
				.showImageOnFail(R.drawable.loading_error_square_img)
				.cacheInMemory(true)
				.cacheOnDisc(false)
				.build();
	}

	/**
	 * Caches the row's child views, including the five route fields and the clickable contact
	 * area, so a reused row skips findViewById.
	 */
	class ViewHolder {
		ImageView logo_iv = null;
		TextView companyname_tv1 = null;
		TextView luxian_tv1 = null;
		TextView luxian_tv2 = null;
		TextView luxian_tv3 = null;
		TextView luxian_tv4 = null;
		TextView luxian_tv5 = null;
		TextView address_tv = null;
		TextView beizhu_tv = null;
		LinearLayout list_item_VehicleScheduling_lxwl1 = null;


	}

}
