/*
 * Lists OrderModel orders with the user name, from and to details, cargo type, volume and weight
 * with unit strings, and a badge. The badge shows when the order's own id appears among the
 * entries of its path list. Tapping the details text view opens HomePageNoQuoteActivity with the
 * order id; tapping elsewhere on the row does not. Views are found once per inflated row and
 * cached in a ViewHolder on the tag.
 */
package net.bririvan.logistics.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.homepage.HomePageNoQuoteActivity;
import net.bririvan.logistics.model.OrderModel;

/**
 * 首页列表适配器
 */
public class HomePageListViewAdapter extends BaseAdapter {

    private Context context = null;
    private List<OrderModel> datas = null;

    /**
     * The list is used as given, so it must be non-null before the adapter is shown; getCount
     * calls size on it.
     */
    public HomePageListViewAdapter(Context context, List<OrderModel> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * 更新适配器
     *
     * @param datas
     */
    public void update(List<OrderModel> datas) {
        // Replaces the list reference and redraws; the non-null rule from the constructor still
        // applies.
        this.datas = datas;
        this.notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Only new rows are inflated and looked up; recycled rows take their holder from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.list_item_homepage, null);
            viewHolder.tv1 = (TextView) convertView
                    .findViewById(R.id.list_item_homepage_huozhu_tv);
            viewHolder.tv2 = (TextView) convertView
                    .findViewById(R.id.list_item_homepage_chakanxiangqing_tv);
            viewHolder.tv3 = (TextView) convertView
                    .findViewById(R.id.list_item_homepage_qidian_tv);
            viewHolder.tv4 = (TextView) convertView
                    .findViewById(R.id.list_item_homepage_zhongdian_tv);
            viewHolder.tv5 = (TextView) convertView
                    .findViewById(R.id.list_item_homepage_leixing_tv);
            viewHolder.tv6 = (TextView) convertView
                    .findViewById(R.id.list_item_homepage_tiji_tv);
            viewHolder.tv7 = (TextView) convertView
                    .findViewById(R.id.list_item_homepage_huozhong_tv);
            viewHolder.tv8 = (TextView) convertView
                    .findViewById(R.id.list_item_homepage_dingdan_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final OrderModel row = datas.get(position);
        Log.i("yeyy", "*" + row);
        // The badge is hidden first on every row, then shown only if some path entry equals the
        // order id as text. For example, order 42 matches the entry "42", and more than one match
        // still just shows it.
        viewHolder.tv8.setVisibility(View.GONE);
        // A null path list leaves the badge hidden, and an empty list skips the loop with the same
        // result.
        if (null != row.getPahtList() && !row.getPahtList().equals("")) {
            for (int j = 0; j < row.getPahtList().size(); j++) {
                // The id is turned into text by appending an empty string, so the entries are
                // compared as strings. The loop keeps running after the first match.
                if (row.getPahtList().get(j).equals(row.getOrderId() + "")) {
                    viewHolder.tv8.setVisibility(View.VISIBLE);
                    Log.i("yey", row.getOrderId() + "*" + row.getPahtList().get(j));
                    Log.i("ye", "*" + row.getPahtList().get(j).equals(row.getOrderId() + ""));
                }
            }
        }
        viewHolder.tv1.setText(row.getUserName());
        viewHolder.tv3.setText(row.getFromDetails());
        viewHolder.tv4.setText(row.getToDetails());
        viewHolder.tv5.setText(row.getCargoType());
        // The raw number comes first and the unit string follows, so a volume of 12.5 shows as
        // 12.5 followed by the m3 resource.
        viewHolder.tv6.setText(row.getCargoBulk() + context.getString(R.string.m3));
        viewHolder.tv7.setText(row.getCargoWeight() + context.getString(R.string.t));
        // The listener sits on tv2 alone and is reset on each bind, so a reused row opens the
        // order it currently shows.
        viewHolder.tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,
                        HomePageNoQuoteActivity.class);
                intent.putExtra("orderId", row.getOrderId());
                context.startActivity(intent);
            }
        });
        return convertView;

    }

    class ViewHolder {
        TextView tv1 = null;
        TextView tv2 = null;
        TextView tv3 = null;
        TextView tv4 = null;
        TextView tv5 = null;
        TextView tv6 = null;
        TextView tv7 = null;
        TextView tv8 = null;
    }
}
