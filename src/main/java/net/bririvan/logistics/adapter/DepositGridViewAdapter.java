/*
 * Shows a list of strings in a grid or list, one row per string in the single text view of the
 * list_item_deposit layout. The list is held by reference. update swaps it and asks the view to
 * redraw.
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

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 保证金列表适配器
 */
public class DepositGridViewAdapter extends BaseAdapter {

    private Context context = null;
    private List<String> datas = null;

    public DepositGridViewAdapter(Context context, List<String> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * 更新适配器
     *
     * @param datas
     */
    public void update(List<String> datas) {
        // The new list replaces the old one by reference. Passing null makes getCount throw on the
        // next layout pass.
        this.datas = datas;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public String getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows its row slot, not the string, when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only when the view offers no recycled row is a new row inflated and its text view
        // injected. The holder is kept in the row's tag so later binds skip the lookup.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_deposit, parent, false);
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.moneyTv.setText(datas.get(position));
        return convertView;
    }

    private class ViewHolder {
        @ViewInject(R.id.deposit_item_money_tv)
        private TextView moneyTv;
    }
}
