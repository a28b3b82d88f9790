/*
 * Binds a list of CarModel entries to list rows. Each row shows the car image, series and name,
 * the licence in brackets, and two weights followed by a unit string. Rows are inflated once and
 * reused through a ViewHolder that xUtils view injection fills. A tap opens CarDetailsActivity
 * with the car's series and id. A long press shows a confirm dialog whose OK button hands the car
 * id and row position to the hosting CarManageActivity. The image loader and its display options
 * are set up once in the constructor and shared by every row.
 */
package net.bririvan.logistics.adapter;

import android.app.AlertDialog;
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

import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.activity.mine.CarDetailsActivity;
import net.bririvan.logistics.activity.mine.CarManageActivity;
import net.bririvan.logistics.model.CarModel;
import net.bririvan.logistics.utils.CommonUtil;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 车辆管理列表适配器
 */
public class CarManageListViewAdapter extends BaseAdapter {

    private Context context = null;
    private List<CarModel> cars = null;

    /**
     * A null list becomes an empty list, so getCount and getView can call size and get without
     * null checks. initImageLoader must run here, before the first getView, because getView uses
     * imageLoader and options.
     */
    public CarManageListViewAdapter(Context context, List<CarModel> cars) {
        this.cars = cars == null ? new ArrayList<CarModel>() : cars;
        this.context = context;
        initImageLoader();
    }

    /**
     * 加载数据
     * @param cars
     */
    public void loadData(List<CarModel> cars) {
        // Replaces the list reference with the same null-to-empty rule as the constructor, then
        // asks the list view to rebind its visible rows.
        this.cars = cars == null ? new ArrayList<CarModel>() : cars;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public CarModel getItem(int position) {
        return cars.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Only a new row pays for inflation and injection; a recycled row gets its holder back
        // from the tag set here.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_car_manage, viewGroup, false);
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final CarModel car = cars.get(position);
        // The image URI comes from the car. The stub drawable from options shows while loading or
        // when the URI is empty, and the error drawable shows on failure.
        imageLoader.displayImage(car.getCarImg(), holder.iv, options);
        holder.nameTv.setText(car.getSeries() + " " + car.getName());
        holder.licenceTv.setText("(" + car.getLicence() + ")");
        holder.weightTv.setText(car.getCarWeight() + context.getString(R.string.t));
        holder.capacityTv.setText(car.getLoadWeight() + context.getString(R.string.t));
        // Listeners are set again on every bind, so a recycled row acts on the car now at its
        // position, not the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CarDetailsActivity.class);
                intent.putExtra("series", car.getSeries());
                intent.putExtra("carId", car.getCarId());
                context.startActivity(intent);
            }
        });
        // Copied into a final local so the anonymous long-click listener can capture the position.
        final int po = position;
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true below consumes the long press, so the ordinary click listener
                // does not also fire and open the details screen.
                final AlertDialog dialog = CommonUtil.createDialog(context, false);
                CommonUtil.initDailogAndShow(dialog, context.getString(R.string.tishi), context.getString(R.string.shanchu_tips),
                        context.getString(R.string.queding), new View.OnClickListener() {

                            // The context is cast to CarManageActivity, so this adapter only works
                            // when created with that activity. The id is turned into text by
                            // appending an empty string, and the dialog closes after the call
                            // returns.
                            @Override
                            public void onClick(View arg0) {
                                ((CarManageActivity) context).delMessage(car.getCarId() + "", po);
                                dialog.dismiss();
                            }
                        }, context.getString(R.string.quxiao), new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                dialog.dismiss();
                            }
                        });
                return true;
            }
        });
        return convertView;
    }

    private class ViewHolder {
        @ViewInject(R.id.car_manage_item_iv1)
        private ImageView iv;
        @ViewInject(R.id.car_manage_item_tv1)
        private TextView nameTv;
        @ViewInject(R.id.car_manage_item_tv2)
        private TextView licenceTv;
        @ViewInject(R.id.car_manage_item_tv3)
        private TextView weightTv;
        @ViewInject(R.id.car_manage_item_tv4)
        private TextView capacityTv;
    }

    private ImageLoader imageLoader = null;
    private DisplayImageOptions options = null;

    /**
     * Images are cached in memory but not on disk, and corners are rounded with a radius of 10
     * pixels.
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading_empty_square_img)
                .showImageForEmptyUri(R.drawable.loading_empty_square_img)
                .showImageOnFail(R.drawable.loading_error_square_img).cacheInMemory(true)
                .cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(10))
                .build();
    }

}
