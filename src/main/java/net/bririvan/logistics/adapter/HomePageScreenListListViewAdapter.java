/*
 * Lists IndexSearchModel search entries as single text rows and colors one of them as selected.
 * The list and the selected position are replaced together through update, which then redraws.
 * Each inflated row caches its one TextView in a ViewHolder on the tag.
 */
package net.bririvan.logistics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.model.IndexSearchModel;

/**
 * 首页搜索列表适配器
 */
public class HomePageScreenListListViewAdapter extends BaseAdapter {

    private Context context = null;
    private List<IndexSearchModel> datas = null;
    /**
     * -1 selects no row, because positions start at 0.
     */
    private int select = -1;// 选中

    public HomePageScreenListListViewAdapter(Context context,
                                             List<IndexSearchModel> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * 更新适配器
     *
     * @param datas
     */
    public void update(List<IndexSearchModel> datas, int select) {
        // As in the constructor, the list must not be null because getCount calls size on it.
        // Passing -1 or any out-of-range position clears the highlight.
        this.datas = datas;
        this.select = select;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public IndexSearchModel getItem(int position) {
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
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.list_item_homepage_screen, null);
            viewHolder.tv1 = (TextView) convertView
                    .findViewById(R.id.homepage_screen_item_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The search name is bound per row; the selected row's name is orange.
        IndexSearchModel row = datas.get(position);
        viewHolder.tv1.setText(row.getSearchName());
        // The color is set on every bind, so a reused row that was once selected goes back to
        // black.
        viewHolder.tv1.setTextColor(context.getResources().getColor(position == select ? R.color.orange_text_color : R.color.black));
        return convertView;
    }

    class ViewHolder {
        TextView tv1 = null;
    }
}
