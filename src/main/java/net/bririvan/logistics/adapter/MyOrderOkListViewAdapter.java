/*
 * Binds a list of OrderModel rows to rows of list_item_myorder_nook, the same layout as the
 * open-order list, each showing the cargo owner's avatar, a delivered or reviewed icon, the owner
 * name after a label, the order number and the time. getView reuses row views through a ViewHolder
 * kept as the view tag and fills each from the row at the given position. Tapping a row opens
 * OkOrientActivity with that row's order id. Avatars load through the shared ImageLoader with
 * options built once in the constructor, and update swaps in a new list and redraws.
 */
package net.bririvan.logistics.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.mine.OkOrientActivity;
import net.bririvan.logistics.model.OrderModel;

public class MyOrderOkListViewAdapter extends BaseAdapter {
	private Context context = null;

	/**
	 * Read directly by getCount, getItem and getView, so it must not be null and positions must
	 * stay within its size.
	 */
	private List<OrderModel> datas = null;

	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;

	public MyOrderOkListViewAdapter(Context activity, List<OrderModel> dataList) {
		this.context = activity;
		this.datas = dataList;
		initImageLoader();
	}

	/**
	 * Keeps the list by reference, not as a copy, and notifyDataSetChanged makes the list view ask
	 * for its count and rows again.
	 */
	public void update(List<OrderModel> dataList) {
		this.datas = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public OrderModel getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an id names a slot in the list, not a given order.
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
		// Without a view to reuse, the row is inflated and its children are looked up once and
		// cached in a holder kept as the tag.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.list_item_myorder_nook, null);
			// 关联每行的图标和文字控件
			viewHolder.iv1 = (ImageView) view.findViewById(R.id.list_item_noOk_iv1);
			viewHolder.iv2 = (ImageView) view.findViewById(R.id.list_item_noOk_iv2);
			viewHolder.tv1 = (TextView) view.findViewById(R.id.list_item_noOk_tv1);
			viewHolder.tv2 = (TextView)view.findViewById(R.id.list_item_noOk_tv2);
			viewHolder.tv3 = (TextView)view.findViewById(R.id.list_item_noOk_tv3);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// 填充内容
		final OrderModel row = datas.get(recordNo);
		// Runs on every bind so a reused row shows this row's avatar, or the placeholder while
		// loading or when the URL is empty.
		imageLoader.displayImage(row.getUserImg(), viewHolder.iv1, options); //头像图片

		// Only 0 and 1 choose an icon: 0 shows the delivered icon and 1 the reviewed icon.
		if(row.getIs_comment()==0){ //0:已送到，1：已评价
			viewHolder.iv2.setImageResource(R.drawable.myorders_yisongda);
		}else if(1 == row.getIs_comment()){
			viewHolder.iv2.setImageResource(R.drawable.yipingjia_icon1);
		}
		viewHolder.tv1.setText(context.getString(R.string.huozhu)+row.getUserName());
		viewHolder.tv2.setText(row.getOrderNo());
		viewHolder.tv3.setText(row.getTime());

		// 关联列表点击事件
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context, OkOrientActivity.class);
				intent.putExtra("orderId", row.getOrderId());
				context.startActivity(intent);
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
		// on failure, cache in memory but not on disc, and round corners with a radius of 10.
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading_empty_square_img)
				.showImageForEmptyUri(R.drawable.loading_empty_square_img)
				.showImageOnFail(R.drawable.loading_error_square_img)
				.cacheInMemory(true)
				.cacheOnDisc(false)
				.displayer(new RoundedBitmapDisplayer(10))//加载图片后，图片显示带圆角
				.build();
	}

	/**
	 * Holds the row's child views so a reused row can skip findViewById.
	 */
	class ViewHolder {
		ImageView iv1 = null;
		ImageView iv2 = null;
		TextView tv1 = null;
		TextView tv2 = null;
		TextView tv3 = null;
	}

}
