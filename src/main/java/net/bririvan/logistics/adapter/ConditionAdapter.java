/*
 * Shows filter conditions as rows with a text label and a marker image. Each condition is a map
 * holding a name string and an optional choose entry. One row, picked by setCurrentPosition, gets
 * the selected background while the rest stay white. The marker shows only when the map has a
 * non-null choose value. Row views are injected once per inflated row through xUtils and kept on
 * the tag.
 */
package net.bririvan.logistics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.bririvan.logistics.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 筛选条件适配器
 */
public class ConditionAdapter extends BaseAdapter {

    private Context context = null;
    private List<Map<String, Object>> datas = null;
    private ImageLoader imageLoader = null;
    /**
     * -1 matches no row because positions start at 0, so nothing is highlighted until
     * setCurrentPosition is called.
     */
    private int currentPosition = -1;

    public ConditionAdapter(Context context, List<Map<String, Object>> datas) {
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.datas = datas == null ? new ArrayList<Map<String, Object>>() : datas;
        this.context = context;
    }

    /**
     * 加载数据
     * @param datas
     */
    public void loadData(List<Map<String, Object>> datas) {
        this.datas = datas == null ? new ArrayList<Map<String, Object>>() : datas;
        notifyDataSetChanged();
    }

    /**
     * An out-of-range value such as -1 clears the highlight. The redraw repaints every visible
     * row, so the previously selected row loses its background.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_condition, viewGroup, false);
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches set the background, so a recycled row that was once selected does not keep
        // the highlight.
        if (position == currentPosition) {
            holder.itemLl.setBackgroundResource(R.drawable.item_selected_bg);
        } else {
            holder.itemLl.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        Map<String, Object> map = datas.get(position);
        // Only the presence of a non-null choose value matters; its actual value is never read.
        if (map.get("choose") != null) {
            holder.iv.setVisibility(View.VISIBLE);
        } else {
            holder.iv.setVisibility(View.GONE);
        }
        // The name value must be a String or null, because any other type makes this cast throw.
        holder.tv.setText((String) map.get("name"));
        return convertView;
    }

    private class ViewHolder {
        @ViewInject(R.id.screening_condition_item_ll)
        private LinearLayout itemLl;
        @ViewInject(R.id.screening_condition_item_iv)
        private ImageView iv;
        @ViewInject(R.id.screening_condition_item_tv)
        private TextView tv;
    }

}
