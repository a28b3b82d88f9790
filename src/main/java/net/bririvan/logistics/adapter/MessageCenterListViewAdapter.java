/*
 * Binds message records to rows that show a title, a time and an unread dot. A tap opens
 * MessageDetailsActivity with the message id and row position. A long press offers deletion, and
 * confirming calls back into the hosting MessageCenterActivity with the id as text and the
 * position. The adapter therefore has to be built with that activity as its context. update swaps
 * the list and redraws.
 */
package net.bririvan.logistics.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.mine.MessageCenterActivity;
import net.bririvan.logistics.activity.mine.MessageDetailsActivity;
import net.bririvan.logistics.model.MessageModel;
import net.bririvan.logistics.utils.CommonUtil;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 消息中心列表适配器
 */
public class MessageCenterListViewAdapter extends BaseAdapter {

    private Context context = null;
    private List<MessageModel> datas = null;

    public MessageCenterListViewAdapter(Context context, List<MessageModel> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * 更新适配器
     *
     * @param datas
     */
    public void update(List<MessageModel> datas) {
        this.datas = datas;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, from the constructor or from update, throws here.
        return datas.size();
    }

    @Override
    public MessageModel getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, the same value the tap and delete handlers pass on.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_message_center, parent, false);
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Position and message are captured as finals so the listeners below act on the row this
        // view shows now. Each bind replaces both listeners, so a recycled view never keeps the
        // handlers of the row it showed before.
        final MessageModel message = datas.get(position);
        holder.titleTv.setText(message.getTitle());
        holder.timeTv.setText(message.getTime());
        // 未读消息显示红点
        boolean isRead = message.getReadStatus() != null && message.getReadStatus() == 1;
        // A null status counts as unread, so only a status of exactly 1 hides the dot. INVISIBLE
        // rather than GONE keeps the dot's space in the row layout.
        holder.unreadV.setVisibility(isRead ? View.INVISIBLE : View.VISIBLE);
        // 点击查看详情，详情页以广播回传position标记已读
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MessageDetailsActivity.class);
                intent.putExtra("messageId", message.getMessageId());
                intent.putExtra("position", position);
                context.startActivity(intent);
            }
        });
        // 长按确认后删除该条消息
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A new dialog is built on every long press. Both buttons dismiss it, and the
                // confirm button first hands the deletion to the activity.
                final AlertDialog dialog = CommonUtil.createDialog(context, false);
                CommonUtil.initDailogAndShow(dialog, context.getString(R.string.tishi), context.getString(R.string.shanchu_tips),
                        context.getString(R.string.queding), new View.OnClickListener() {

                            // The cast throws ClassCastException if the adapter was created with
                            // any context other than a MessageCenterActivity.
                            @Override
                            public void onClick(View arg0) {
                                ((MessageCenterActivity) context).delMessage(message.getMessageId() + "", position);
                                dialog.dismiss();
                            }
                        }, context.getString(R.string.quxiao), new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                dialog.dismiss();
                            }
                        });
                // Returning true consumes the long press, so the tap listener does not also open
                // the detail screen.
                return true;
            }
        });
        return convertView;
    }

    /**
     * Each field is filled by xUtils injection from the id in its annotation when a new row is
     * inflated.
     */
    private class ViewHolder {
        @ViewInject(R.id.message_center_item_unread_v)
        private View unreadV;
        @ViewInject(R.id.message_center_item_title_tv)
        private TextView titleTv;
        @ViewInject(R.id.message_center_item_time_tv)
        private TextView timeTv;
    }
}
