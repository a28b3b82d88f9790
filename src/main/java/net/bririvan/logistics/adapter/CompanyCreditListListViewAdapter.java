/*
 * Shows one row per CommentModel with the user's name, image, time and content. Tapping a row
 * opens CompanyCreditDetailsActivity with the whole comment. Views are looked up with findViewById
 * once per inflated row and kept in a ViewHolder stored as the row's tag. The shared image loader
 * and its options are prepared in the constructor, before any row is bound.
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
import net.bririvan.logistics.activity.mine.CompanyCreditDetailsActivity;
import net.bririvan.logistics.model.CommentModel;

/**
 * 公司页面公司信用列表适配器
 */
public class CompanyCreditListListViewAdapter extends BaseAdapter {

    private Context context = null;
    private List<CommentModel> datas = null;

    /**
     * The list is stored as given, with no null substitution, so the caller must pass a non-null
     * list; getCount calls size on it directly.
     */
    public CompanyCreditListListViewAdapter(Context context,
                                            List<CommentModel> datas) {
        this.context = context;
        this.datas = datas;
        initImageLoader();
    }

    /**
     * 更新适配器
     *
     * @param datas
     */
    public void update(List<CommentModel> datas) {
        // Swaps in the new list reference and triggers a redraw; the same non-null rule applies
        // here.
        this.datas = datas;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public CommentModel getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Recycled rows skip inflation and the four lookups and reuse the holder taken from the
        // tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.list_item_companycreditlist, null);
            viewHolder.iv1 = (ImageView) convertView
                    .findViewById(R.id.list_item_companyCreditList_iv1);
            viewHolder.tv1 = (TextView) convertView
                    .findViewById(R.id.list_item_companyCreditList_tv1);
            viewHolder.tv2 = (TextView) convertView
                    .findViewById(R.id.list_item_companyCreditList_tv2);
            viewHolder.tv3 = (TextView) convertView
                    .findViewById(R.id.list_item_companyCreditList_tv3);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final CommentModel row = datas.get(position);
        viewHolder.tv1.setText(row.getUserName());
        imageLoader.displayImage(row.getUserImg(), viewHolder.iv1, options);
        viewHolder.tv2.setText(row.getTime());
        viewHolder.tv3.setText(row.getContent());
        // Rebound on every call, so a reused row opens the comment it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(context,
                        CompanyCreditDetailsActivity.class);
                // putExtra accepts the model only because CommentModel is Serializable or
                // Parcelable; the details screen receives it under the key comment.
                intent.putExtra("comment", row);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView iv1 = null;
        TextView tv1 = null;
        TextView tv2 = null;
        TextView tv3 = null;
    }

    private ImageLoader imageLoader = null;
    private DisplayImageOptions options = null;

    /**
     * Uses the same options as the car list: a stub image while loading or for an empty URI, an
     * error image on failure, memory cache only, and corners rounded by 10 pixels.
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading_empty_square_img)
                .showImageForEmptyUri(R.drawable.loading_empty_square_img)
                .showImageOnFail(R.drawable.loading_error_square_img)
                .cacheInMemory(true).cacheOnDisc(false)
                .displayer(new RoundedBitmapDisplayer(10)).build();
    }
}
