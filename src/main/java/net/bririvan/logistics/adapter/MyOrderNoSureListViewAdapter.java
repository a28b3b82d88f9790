/*
 * Binds a list of OrderModel rows to rows of list_item_myorder_nosure, each showing an order-kind
 * icon, the route as from and to, a quote line, the order number and the time. getView reuses row
 * views through a ViewHolder stored as the view tag and fills them from the row at the given
 * position. showCode decides both the quote line's text and color and which activity a tap opens,
 * and the order id is passed along in the intent. update swaps in a new list and redraws.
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

import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.mine.NoSureNoQuoteActivity;
import net.bririvan.logistics.activity.mine.NoSureOkQuoteActivity;
import net.bririvan.logistics.model.OrderModel;

public class MyOrderNoSureListViewAdapter extends BaseAdapter {
	private Context context = null;

	/**
	 * Read directly by getCount, getItem and getView, so it must not be null and positions must be
	 * within its size.
	 */
	private List<OrderModel> datas = null;

	public MyOrderNoSureListViewAdapter(Context activity, List<OrderModel> dataList) {
		this.context = activity;
		this.datas = dataList;
	}

	/**
	 * Keeps the new list by reference and tells the list view to rebuild its rows.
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
		// The position serves as the id, so ids follow row order rather than orders.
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
		// Inflates and caches child views only when no view is given to reuse; otherwise the
		// holder in the tag is reused.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.list_item_myorder_nosure, null);
			// 关联每行的图标和文字控件
			viewHolder.iv1 = (ImageView) view.findViewById(R.id.list_item_noSure_iv);
			viewHolder.tv1 = (TextView) view.findViewById(R.id.list_item_noSure_tv1);
			viewHolder.tv2 = (TextView)view.findViewById(R.id.list_item_noSure_tv2);
			viewHolder.tv3 = (TextView)view.findViewById(R.id.list_item_noSure_tv3);
			viewHolder.tv4 = (TextView)view.findViewById(R.id.list_item_noSure_tv4);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// 填充内容
		final OrderModel row = datas.get(recordNo);
		// Only type 1 gets the first icon; every other type, including 0, gets the second.
		if(1==row.getType()){
			viewHolder.iv1.setImageResource(R.drawable.yu_icon1);
		}else{
			viewHolder.iv1.setImageResource(R.drawable.ding_icon1);
		}
		// Joins the two ends with a hyphen, so from A and to B reads A-B.
		viewHolder.tv1.setText(row.getFrom()+"-"+row.getTo());

		// Text and color are both set in each branch because a reused view keeps its last color;
		// only showCode 1 shows the offer, with a space after the label, in orange.
		if(1 == row.getShowCode()){//订单状态：0：询价中没有报价 1:询价中并由报价
			viewHolder.tv2.setText(context.getString(R.string.baojia)+" "+row.getOffer());
			viewHolder.tv2.setTextColor(context.getResources().getColor(R.color.orange_text_color));
		}else{
			viewHolder.tv2.setText(context.getResources().getText(R.string.weibaojia));
			viewHolder.tv2.setTextColor(context.getResources().getColor(R.color.gray_text_color));
		}
		viewHolder.tv3.setText(row.getOrderNo());
		viewHolder.tv4.setText(row.getTime());
		// Set again on each bind since the listener captures this row.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// Only showCode 0 opens the no-quote screen; any other code opens the quote
				// screen, and either one gets the order id under orderId.
				if(row.getShowCode() == 0){ //0:没有报价的询价页面
					intent = new Intent(context,NoSureNoQuoteActivity.class);
				}else{ //1:有报价的询价页面
					intent = new Intent(context,NoSureOkQuoteActivity.class);
				}
				intent.putExtra("orderId", row.getOrderId());
				context.startActivity(intent);
			}
		});
		return view;
	}
	/**
	 * Holds the row's child views so a reused row skips findViewById.
	 */
	class ViewHolder {
		ImageView iv1 = null;
		TextView tv1 = null;
		TextView tv2 = null;
		TextView tv3 = null;
		TextView tv4 = null;
	}

}
