/*
 * Lists PathModel routes with origin, destination, a delivery time wrapped in two string
 * resources, the getGently value and a price. Each row's image view works as a delete button.
 * Tapping it opens a confirm dialog, and OK passes the route's path id to delPath on the hosting
 * CompanyInfoActivity. Views are found once per inflated row and cached in a ViewHolder on the
 * tag. No image loading happens in this adapter.
 */
package net.bririvan.logistics.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.mine.CompanyInfoActivity;
import net.bririvan.logistics.model.PathModel;
import net.bririvan.logistics.utils.CommonUtil;

/**
 * 公司页面路线列表适配器
 */
public class CompanyInfoRouteListListViewAdapter extends BaseAdapter {

    private Context context = null;
    private List<PathModel> datas = null;

    /**
     * The list is kept as given, so it must not be null; getCount and getView read it directly.
     */
    public CompanyInfoRouteListListViewAdapter(Context context,
                                               List<PathModel> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * 更新适配器
     *
     * @param datas
     */
    public void update(List<PathModel> datas) {
        // Replaces the list reference and asks the list view to rebind all visible rows.
        this.datas = datas;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public PathModel getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Only new rows are inflated and looked up; recycled rows reuse the holder from their
            // tag.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.list_item_companyinforoute, null);
            viewHolder.iv1 = (ImageView) convertView
                    .findViewById(R.id.list_item_companyInfo_route_iv1);
            viewHolder.tv1 = (TextView) convertView
                    .findViewById(R.id.list_item_companyInfo_route_tv1);
            viewHolder.tv2 = (TextView) convertView
                    .findViewById(R.id.list_item_companyInfo_route_tv2);
            viewHolder.tv3 = (TextView) convertView
                    .findViewById(R.id.list_item_companyInfo_route_tv3);
            viewHolder.tv4 = (TextView) convertView
                    .findViewById(R.id.list_item_companyInfo_route_tv4);
            viewHolder.tv5 = (TextView) convertView
                    .findViewById(R.id.list_item_pathShow_zhonghuo_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final PathModel row = datas.get(position);
        viewHolder.tv1.setText(row.getFrom());
        viewHolder.tv2.setText(row.getTo());
        // The time sits between two string resources. With a time of 3, the text is the yuji
        // resource, then 3, then the songda resource.
        viewHolder.tv3.setText(context.getString(R.string.yuji) + row.getTime() + context.getString(R.string.songda));
        viewHolder.tv4.setText(row.getGently());
        viewHolder.tv5.setText(row.getPrice());
        // Only the image view opens the dialog, not the whole row. The listener is reset on each
        // bind, so it always deletes the route the row currently shows.
        viewHolder.iv1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final AlertDialog dialog = CommonUtil.createDialog(context, false);
                CommonUtil.initDailogAndShow(dialog, context.getString(R.string.tishi), context.getString(R.string.shanchu_tips),
                        context.getString(R.string.queding), new View.OnClickListener() {

                            // The context must be a CompanyInfoActivity or this cast throws. Only
                            // the path id is passed, with no row position, and the dialog is
                            // dismissed after delPath returns.
                            @Override
                            public void onClick(View arg0) {
                                ((CompanyInfoActivity) context).delPath(row.getPathId());
                                dialog.dismiss();
                            }
                        }, context.getString(R.string.quxiao), new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                dialog.dismiss();
                            }
                        });
            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView iv1 = null;
        TextView tv1 = null;
        TextView tv2 = null;
        TextView tv3 = null;
        TextView tv4 = null;
        TextView tv5 = null;
    }
}
