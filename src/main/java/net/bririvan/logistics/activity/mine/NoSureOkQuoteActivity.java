/*
 * Shows one quoted order fetched from the server and lets the signed-in carrier cancel it or phone
 * the cargo owner. onCreate runs init. init sets the titles and the image loader, sends the detail
 * request, then wires the buttons. A successful reply fills the shared OrderModel field, and
 * initData copies it into the views and reveals the scroll view. Each request keeps its handle in
 * cancelable and gets a fresh loading dialog whose dismissal cancels that handle. Cancelling the
 * order posts the same order id and closes the screen on success.
 */
package net.bririvan.logistics.activity.mine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.OrderModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * @类功能说明 已报价的订单
 */
@ContentView(R.layout.activity_nosureokquote)
public class NoSureOkQuoteActivity extends BaseFragmentActivity {
    /**
     * header title
     */
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;
    /**
     * Right-hand title text. initView makes it visible, and initListener uses it as the trigger
     * for cancelling the order.
     */
    @ViewInject(R.id.common_title_right_tv)
    private TextView title_right_tv;

    /**
     * 没有网络的页面
     */
    @ViewInject(R.id.netError_ll)
    public LinearLayout netError_ll;
    /**
     * 刷新按钮
     */
    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;

    /**
     * 头象
     */
    @ViewInject(R.id.okQuote_touxiang_civ)
    private ImageView img_iv;

    /**
     * 姓名
     */
    @ViewInject(R.id.okQuote_name_tv)
    private TextView name_tv;
    /**
     * 备注
     */
    @ViewInject(R.id.okQuote_tadedingzhu_tv)
    private TextView tadedingzhu_tv;

    /**
     * 货单编号
     */
    @ViewInject(R.id.okQuote_dingdanhao_tv)
    private TextView no_tv;
    /**
     * 路线
     */
    @ViewInject(R.id.okQuote_luxian_tv)
    private TextView path_tv;
    /**
     * 发货时间
     */
    @ViewInject(R.id.noSureReservation_shijian_tv)
    private TextView shijian_tv;
    /**
     * 货物重量
     */
    @ViewInject(R.id.okQuote_zaizhong_tv)
    private TextView weight_tv;
    /**
     * 货物种类
     */
    @ViewInject(R.id.okQuote_zhonglei_tv)
    private TextView type_tv;
    /**
     * 货物体积
     */
    @ViewInject(R.id.okQuote_tiji_tv)
    private TextView bulk_tv;
    /**
     * 起点
     */
    @ViewInject(R.id.okQuote_qidian_tv)
    private TextView from_tv;
    /**
     * 终点
     */
    @ViewInject(R.id.okQuote_zhongdian_tv)
    private TextView to_tv;
    /**
     * 报价
     */
    @ViewInject(R.id.okQuote_dingdanbaojia_tv)
    private TextView quote_tv;
    /**
     * 保证金
     */
    @ViewInject(R.id.okQuote_baozhegnjin_tv)
    private TextView deposit_tv;

    /**
     * footer
     */
    /**
     * 联系货主
     */
    @ViewInject(R.id.okQuote_btn)
    private Button okQuote_btn;

    /**
     * 内容视图
     */
    @ViewInject(R.id.okQuote_content_sv)
    private ScrollView content_sv;

    /**
     * Filled field by field from the detail reply. The views and the call dialog read it, so until
     * a successful reply the call button reads the phone from a freshly constructed OrderModel.
     */
    private OrderModel data = new OrderModel();

    /**
     * 图片加载类
     */
    private ImageLoader imageLoader = null;
    /**
     * 图片的显示形式
     */
    private DisplayImageOptions options = null;

    /**
     * 接口请求控制
     */
    private Callback.Cancelable cancelable = null;
    /**
     * 加载提示框
     */
    private Dialog loadDialog = null;

    /**
     * 跳转意图
     */
    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    /**
     * Stops a request that is still in flight once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    /**
     * 从网络中获取订单信息
     */
    private void getOrderDetails() {

        // A new dialog is built on every call, including refreshes, and replaces the field. The
        // callbacks below read the field, so they act on whichever dialog was made last.
        loadDialog = CommonUtil.getLoadingDialog(NoSureOkQuoteActivity.this, getResources().getString(R.string.zhengzaijiazai_tips));
        // Dismissing the dialog cancels and clears the current request, whether the user closes it
        // or onFinished does. After a normal finish, this cancel lands on a request that has
        // already completed.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        // 判断当前有没有登录
        DbUtils db = new DbUtils(this);
        // The first stored CompanyInfoModel row is taken as the login record. With none, only a
        // toast is shown and no request is sent, so the loading dialog never appears and the
        // content stays as laid out.
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        if (companyInfo == null) {
            CommonUtil.showToast(this, getResources().getString(R.string.weidenglu));
        } else {
            RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Orderlogistics/OrderDetails");
            // The order id comes from the launching intent. Without an "orderId" extra it defaults
            // to 0 and is sent as "0"; an extra of 42 is sent as "42".
            params.addBodyParameter("id", "" + getIntent().getIntExtra("orderId", 0));
            params.addBodyParameter("token", companyInfo.getToken());

            cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(String json) {
                    // Any reply hides the network error panel, even one whose status marks a
                    // failure.
                    netError_ll.setVisibility(View.GONE);

                    JSONObject jo = JSONObject.parseObject(json);
                    // fastjson's getIntValue yields 0 for a missing status, so only an explicit 1
                    // counts as success. Every other value shows the server's message instead of
                    // filling the model.
                    if (1 == jo.getIntValue("status")) {
                        JSONObject djo = jo.getJSONObject("data");

                        // The id is re-read from the intent rather than taken from the reply, so
                        // the model carries the id that was requested.
                        data.setOrderId(getIntent().getIntExtra("orderId", 0));
                        data.setOrderNo(djo.getString("order_sn"));//货单编号

                        data.setUserName(djo.getString("user_name"));//姓名
                        data.setCompanyImg(djo.getString("user_img"));//头象地址
                        data.setUserPhone(djo.getString("order_user_phone"));//货主电话
                        data.setUserRemarks(djo.getString("order_remark"));//货主备注

                        data.setFrom(djo.getString("order_depart_city"));//起点地址
                        data.setFromDetails(djo.getString("order_depart_details"));//起点详细地址

                        data.setTo(djo.getString("order_des_city"));//终点地址
                        data.setToDetails(djo.getString("order_des_details"));//终点详细地址

                        data.setCargoBulk(djo.getString("order_bulk"));//货物体积
                        data.setCargoWeight(djo.getString("order_weight"));//货物重量
                        data.setCargoType(djo.getString("order_cargo_name"));//货物种类

                        data.setOffer(djo.getString("money"));//报价
                        data.setDeposit(djo.getString("order_cash"));//保证金
                        data.setTime(djo.getString("order_time"));//发货时间

                        // Views are filled only after every model field has been set.
                        initData();
                    } else {
                        CommonUtil.showAlert(NoSureOkQuoteActivity.this, jo.getString("message"));
                    }
                }

                @Override
                public void onStarted() {
                    loadDialog.show();
                }

                @Override
                public void onFinished() {
                    // Dismissing here also fires the dismiss listener above, which clears
                    // cancelable once the request is done.
                    loadDialog.dismiss();
                }

                @Override
                public void onError(Throwable ex, boolean isHttpError) {
                    // A network failure leaves earlier content in place and shows the error panel,
                    // whose refresh button repeats this request.
                    CommonUtil.showToast(NoSureOkQuoteActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
                    netError_ll.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // initView must run first because initData, called from the reply handler, needs
        // imageLoader and options to be built.
        initView();
        getOrderDetails();
        initListener();
    }

    /**
     * 初始化SCREEN、TITLE等UI
     */
    private void initView() {
        initImageLoader();

        title_name_tv.setText(R.string.dingdanxiangqing);
        title_right_tv.setVisibility(View.VISIBLE);
        title_right_tv.setText(R.string.quxiaodingdan);
    }

    /**
     * 设置从网络中获取的数据
     */
    private void initData() {
        // The scroll view is revealed only here, so content appears only after a successful reply.
        content_sv.setVisibility(View.VISIBLE);

        imageLoader.displayImage(data.getCompanyImg(), img_iv, options);

        // Each label is a resource prefix joined to the value. A field missing from the reply
        // arrives as null, and Java string concatenation prints it as "null".
        name_tv.setText(getString(R.string.huozhu)+data.getUserName());
        tadedingzhu_tv.setText(getString(R.string.tadedingzhu)+data.getUserRemarks());

        no_tv.setText(data.getOrderNo());
        // The route joins the two cities with a hyphen, so a from value of "A" and a to value of
        // "B" gives "A-B".
        path_tv.setText(data.getFrom() + "-" + data.getTo());
        weight_tv.setText(data.getCargoWeight());
        type_tv.setText(data.getCargoType());
        bulk_tv.setText(data.getCargoBulk());

        from_tv.setText(data.getFromDetails());
        to_tv.setText(data.getToDetails());

        // Amounts get a yuan sign in front, so a money value of "1500" shows as "￥1500".
        quote_tv.setText("￥" + data.getOffer());
        deposit_tv.setText("￥" + data.getDeposit());
        shijian_tv.setText(data.getTime());
    }

    /**
     * 初始化事件处理函数
     */
    private void initListener() {
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh repeats the detail request, which builds a new loading dialog.
                getOrderDetails();
            }
        });

        title_right_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only asks for confirmation. cancelOrder runs when the user picks
                // yes, and the confirm dialog closes right after the request is started.
                final AlertDialog dialog = CommonUtil.createDialog(NoSureOkQuoteActivity.this, false);

                CommonUtil.initDailogAndShow(dialog, getString(R.string.tishi), getResources().getString(R.string.quxiaodingdan_tips), getResources().getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelOrder();
                        dialog.dismiss();
                    }
                }, getResources().getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // 联系货主事件处理
        okQuote_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog dialog = CommonUtil.createDialog(NoSureOkQuoteActivity.this, false);
                // The owner's phone number is the dialog message, so the user sees what will be
                // dialled.
                CommonUtil.initDailogAndShow(dialog, getResources().getString(R.string.shifoubodadianhua_tips), data.getUserPhone(), getResources().getString(R.string.queding), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL dials at once rather than opening the dialer. startActivity
                        // can throw, for example a SecurityException when the call permission is
                        // missing, and any exception becomes a toast instead of a crash.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + data.getUserPhone()));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            CommonUtil.showToast(NoSureOkQuoteActivity.this, getResources().getString(R.string.qidong_fail_tips));
                        }

                        // The dialog closes whether or not the call started.
                        dialog.dismiss();
                    }
                }, getResources().getString(R.string.quxiao), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * 取消订单
     */
    private void cancelOrder() {
        // Same dialog-and-cancel pattern as the detail request. The new dialog replaces the
        // previous one in loadDialog.
        loadDialog = CommonUtil.getLoadingDialog(NoSureOkQuoteActivity.this, getResources().getString(R.string.zhengzaitijiao_tips));
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        // 判断当前有没有登录
        DbUtils db = new DbUtils(this);
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        // Unlike the detail request, a missing login does not stop this call. It is sent with an
        // empty token, and the server's reply decides the outcome.
        String token = "";
        if (companyInfo != null) {
            token = companyInfo.getToken();
        }

        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Orderlogistics/orderCancel");
        params.addBodyParameter("id", "" + getIntent().getIntExtra("orderId", 0));
        params.addBodyParameter("token", token);

        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                if (1 == jo.getIntValue("status")) {
                    CommonUtil.showToast(NoSureOkQuoteActivity.this, getResources().getString(R.string.quxiaodingdan_succeed_tips));

                    // On success the activity closes, so the cancelled order is no longer on
                    // screen.
                    finish();
                } else {
                    CommonUtil.showAlert(NoSureOkQuoteActivity.this, jo.getString("message"));
                }
            }

            @Override
            public void onStarted() {
                loadDialog.show();
            }

            @Override
            public void onFinished() {
                loadDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isHttpError) {
                // Failure keeps the screen open and only shows a toast; the network error panel is
                // not shown here.
                CommonUtil.showToast(NoSureOkQuoteActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
            }
        });
    }

    /**
     * 初始化图片加载类
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // A stub image is shown while loading and for an empty URI, and an error image when
        // loading fails. Bitmaps are cached in memory only and drawn with corners rounded to a
        // radius of 10.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading_empty_square_img)
                .showImageForEmptyUri(R.drawable.loading_empty_square_img)
                .showImageOnFail(R.drawable.loading_error_square_img)
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }
}
