/*
 * Shows the account's message list in pages, loads each page from the server and lets the user
 * delete all messages at once. getMessagesList posts the stored company token and the page number,
 * then merges each response into the shared datas list that the adapter displays. A pull-down
 * resets to page 1, a pull-up moves to the next page, and a failed or cancelled request steps
 * pageIndex back. delMessage posts a deletion and applies it to datas only after the server
 * confirms it. A receiver registered in initView marks a row read when the details screen reports
 * it opened; onDestroy unregisters it and cancels any pending request.
 */
package net.bririvan.logistics.activity.mine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.R;
import net.bririvan.logistics.adapter.MessageCenterListViewAdapter;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.custom.pulltorefresh.PullToRefreshLayout;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.MessageModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/*
 * 消息中心
 */
@ContentView(R.layout.activity_message_center)
public class MessageCenterActivity extends BaseFragmentActivity {
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;
    @ViewInject(R.id.common_title_right_tv)
    private TextView title_right_tv;
    @ViewInject(R.id.messageCenter_lv)
    private ListView contentLv;
    /**
     * Shown only when the very first load fails, and hidden again by any successful response.
     */
    @ViewInject(R.id.netError_ll)
    public LinearLayout netError_ll;
    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;

    @ViewInject(R.id.refresh_view)
    public PullToRefreshLayout ptrl;

    /**
     * Built in initAdapter, which initView runs before getMessagesList, so it exists before any
     * response arrives.
     */
    private MessageCenterListViewAdapter mAdapter = null;
    /**
     * The single list behind the adapter: refresh, load-more, delete and the receiver all change
     * it in place and then hand it to mAdapter.update.
     */
    private List<MessageModel> datas = new ArrayList<>();
    /**
     * 1-based page number sent as "p". It is raised before a load-more request and lowered if that
     * request fails, so a failed pull-up for page 3 leaves it at 2 and the next pull-up asks for
     * page 3 again.
     */
    private int pageIndex = 1;
    /**
     * Last "also" value from the server; 0 disables pull-up and, with an empty list, blocks the
     * clear-all dialog. It starts nonzero, so that guard stays open until a response sets it.
     */
    private int more = 3;
    /**
     * True until a load succeeds. While true no pull gesture is pending, so results skip
     * refreshFinish/loadmoreFinish and errors show netError_ll instead.
     */
    private boolean isOne = true;
    /**
     * Chooses whether a response replaces the list and ends a pull-down (true) or appends and ends
     * a pull-up (false).
     */
    private boolean isRefresh = true;
    /**
     * Handle of the latest request, shared by list loads and deletions; dismissing the loading
     * dialog or destroying the activity cancels it.
     */
    private Callback.Cancelable cancelable = null;
    private Dialog loadDialog = null;
    private Intent intent = null;

    private DbUtils db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered in initView on every creation, so it must be unregistered
        // here.
        unregisterReceiver(mBroadcastReceiver);
        if (null != cancelable) {
            cancelable.cancel();
        }
    }

    /**
     * 获取 消息列表
     */
    private void getMessagesList() {
        loadDialog = CommonUtil.getLoadingDialog(this,
                getResources().getString(R.string.zhengzaijiazai_tips));
        // Dismissing the dialog, for example with the back key, cancels the request, which then
        // ends in onCancelled.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (null != cancelable) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });

        DbUtils db = new DbUtils(this);

        // The token comes from the first stored CompanyInfoModel row; when none is stored an empty
        // token is sent.
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        String token = "";

        if (null != companyInfo) {
            token = companyInfo.getToken();
        }

        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminlogistics/messageCentre");

        params.addBodyParameter("token", token);
        params.addBodyParameter("p", "" + pageIndex);

        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                netError_ll.setVisibility(View.GONE);
                JSONObject jo = JSONObject.parseObject(json);

                if (1 == jo.getIntValue("status")) {

                    JSONArray dja = jo.getJSONArray("data");
                    // A non-empty page replaces or extends the list. An empty page 1 clears the
                    // list and shows the server's message, while an empty later page leaves the
                    // list as it was.
                    if (null != dja && dja.size() > 0) {

                        if (isRefresh) {
                            datas.clear();
                        }

                        for (int i = 0; i < dja.size(); i++) {
                            JSONObject djo = dja.getJSONObject(i);
                            MessageModel message = new MessageModel();
                            message.setMessageId(djo.getIntValue("message_id"));
                            message.setTime(djo.getString("time"));
                            message.setTitle(djo.getString("title"));
                            message.setReadStatus(djo.getInteger("read"));

                            datas.add(message);
                        }

                        mAdapter.update(datas);
                    } else if (pageIndex == 1) {
                        datas.clear(); // 刷新后没有消息时清空旧列表
                        mAdapter.update(datas);
                        CommonUtil.showToast(MessageCenterActivity.this,
                                jo.getString("message"));
                    }

                    // Once this is 0, pull-up stays disabled until a pull-down or the retry button
                    // turns it back on.
                    more = jo.getIntValue("also");
                    if (more == 0) {
                        ptrl.setEnabledPullUp(false);
                    }

                } else {
                    CommonUtil.showAlert(MessageCenterActivity.this,
                            jo.getString("message"));
                    // A response with a status other than 1 also undoes the page advance, as a
                    // network error does.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                }

                // The first load was not started by a gesture, so there is no pull animation to
                // finish.
                if (isOne) {
                    isOne = false;
                } else {
                    if (isRefresh) {
                        // 0 is passed for any parsed response; 1 is passed on network error or
                        // cancellation.
                        ptrl.refreshFinish(0);
                    } else {
                        ptrl.loadmoreFinish(0);
                    }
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
                CommonUtil.showToast(
                        MessageCenterActivity.this,
                        getResources().getString(
                                R.string.wangluolianjieyichang_tips));
                if (pageIndex > 1) {
                    pageIndex--;
                }
                // A failed first load shows the full retry panel instead of finishing a pull
                // animation.
                if (isOne) {
                    netError_ll.setVisibility(View.VISIBLE);
                } else {
                    if (isRefresh) {
                        ptrl.refreshFinish(1);
                    } else {
                        ptrl.loadmoreFinish(1);
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // 用户关闭加载框取消了请求：同出错一样退回页码，结束下拉或上拉
                if (pageIndex > 1) {
                    pageIndex--;
                }
                // A cancelled first load shows no panel and leaves isOne true.
                if (!isOne) {
                    if (isRefresh) {
                        ptrl.refreshFinish(1);
                    } else {
                        ptrl.loadmoreFinish(1);
                    }
                }
            }
        });
    }

    /**
     * 初始化方法
     */
    private void init() {
        initView();
        getMessagesList();
        initListener();
    }

    /**
     * 初始化布局方法
     */
    private void initView() {
        // Registered before any row can be opened, so read marks from the details screen reach
        // this list.
        registerBoradcastReceiver();
        title_name_tv.setText(R.string.xiaoxizhongxin);
        title_right_tv.setText(getString(R.string.qingkong));
        title_right_tv.setVisibility(View.VISIBLE);
        ptrl.setEnabledPullDown(true);
        ptrl.setEnabledPullUp(true);
        ptrl.setOnRefreshListener(new MyRefreshListener());
        initAdapter();

        // Sent once each time this screen is created.
        Intent in = new Intent("messageOpen");
        sendBroadcast(in);
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        mAdapter = new MessageCenterListViewAdapter(this, datas);
        contentLv.setAdapter(mAdapter);
    }

    /**
     * 初始化监听方法
     */
    private void initListener() {
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as a pull-down; after a failed first load isOne is still true, so a
                // successful retry skips refreshFinish.
                isRefresh = true;
                pageIndex = 1;
                ptrl.setEnabledPullUp(true);
                getMessagesList();
            }
        });

        title_right_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to clear: no further pages and no rows, so a toast replaces the
                // confirmation dialog.
                if (more == 0 && datas.size() == 0) {
                    CommonUtil.showToast(MessageCenterActivity.this, getString(R.string.msg_clear_tips));
                    return;
                }
                final AlertDialog dialog = CommonUtil.createDialog(MessageCenterActivity.this, false);
                CommonUtil.initDailogAndShow(dialog, getString(R.string.tishi),
                        getString(R.string.shanchu_tips), getString(R.string.queding),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The id "all" makes delMessage clear the whole list on success;
                                // the position is ignored in that case.
                                delMessage("all", 0);
                                dialog.dismiss();
                            }
                        }, getString(R.string.quxiao),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
            }
        });

    }

    /*
     * 删除消息
     */
    public void delMessage(final String id, final int position) {
        // Uses the same cancelable and dismiss-to-cancel handling as getMessagesList, so a
        // deletion replaces any handle still stored there.
        loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaitijiao_tips));
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (null != cancelable) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        // The field instance is created on first deletion and reused afterwards.
        if (null == db) {
            db = new DbUtils(this);
        }
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        String token = "";

        if (null != companyInfo) {
            token = companyInfo.getToken();
        }

        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Adminextend/deleteMess");
        params.addBodyParameter("token", token);
        params.addBodyParameter("id", id);

        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String json) {
                JSONObject jo = JSONObject.parseObject(json);
                if (1 == jo.getIntValue("status")) {
                    CommonUtil.showToast(MessageCenterActivity.this, jo.getString("message"));
                    if ("all".equals(id)) {
                        // With everything deleted there is nothing further to page through, so
                        // pull-up is turned off and the clear-all guard becomes active.
                        more = 0;
                        ptrl.setEnabledPullUp(false);//上拉加载隐藏
                        datas.clear();
                        mAdapter.update(datas);
                    } else {
                        // position must be the index in datas of the message with this id; the row
                        // is removed only after status 1.
                        datas.remove(position);
                        mAdapter.update(datas);
                    }
                } else {
                    CommonUtil.showAlert(MessageCenterActivity.this,
                            jo.getString("message"));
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
                CommonUtil.showToast(
                        MessageCenterActivity.this,
                        getResources().getString(
                                R.string.wangluolianjieyichang_tips));
            }
        });
    }


    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("messageDetailsOpen")) {
                int pos = intent.getIntExtra("position", -1);
                // The details screen sends -1 when it received no position, and that value, like
                // any other out-of-range index, is ignored.
                if (pos >= 0 && pos < datas.size()) {
                    datas.get(pos).setReadStatus(1);
                    mAdapter.update(datas);
                }
            }
        }
    };

    /**
     * 注册广播
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("messageDetailsOpen");
        // 注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    class MyRefreshListener implements PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            isRefresh = true;
            pageIndex = 1;
            // An earlier "also" of 0 may have disabled pull-up, so a fresh first page turns it
            // back on.
            ptrl.setEnabledPullUp(true);
            getMessagesList();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            isRefresh = false;
            // Raised before the request; the callbacks lower it again if the request fails or is
            // cancelled.
            pageIndex++;
            getMessagesList();
        }
    }
}
