/*
 * Shows the current company's comments as a paged list with pull-down refresh and pull-up
 * load-more. Each load posts the stored company token and a page number to the comment API, then
 * merges the parsed comments into one list that the adapter displays. The fields pageIndex,
 * isRefresh and isOne carry state from the gesture handlers to the response callbacks, so they
 * must be set before getCommentList is called. A loading dialog wraps each request, and closing it
 * cancels the request.
 */
package net.bririvan.logistics.activity.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import net.bririvan.logistics.adapter.CompanyCreditListListViewAdapter;
import net.bririvan.logistics.base.BaseFragmentActivity;
import net.bririvan.logistics.custom.pulltorefresh.PullToRefreshLayout;
import net.bririvan.logistics.model.CommentModel;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.DbUtils;
import net.bririvan.logistics.utils.HttpUtils;
import net.bririvan.logistics.utils.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * description: 公司信誉列表
 */
@ContentView(R.layout.activity_companycreditlist)
public class CompanyCreditListActivity extends BaseFragmentActivity {
    @ViewInject(R.id.common_title_name_tv)
    private TextView title_name_tv;
    /**
     * Pull-to-refresh container; refreshFinish and loadmoreFinish end the gesture that started a
     * request, with 0 on success and 1 on failure.
     */
    @ViewInject(R.id.refresh_view)
    public PullToRefreshLayout ptrl;
    @ViewInject(R.id.companyCreditList_lv)
    private ListView contentLv;
    /**
     * Error panel shown only when the very first load fails with a network error; any later
     * successful response hides it again.
     */
    @ViewInject(R.id.netError_ll)
    public LinearLayout netError_ll;
    @ViewInject(R.id.netError_refresh_btn)
    public Button refresh_btn;

    private CompanyCreditListListViewAdapter mAdapter = null;
    /**
     * Single list shared with the adapter; each response clears or appends to it, then hands it
     * back through update.
     */
    private List<CommentModel> datas = new ArrayList<>();

    /**
     * Page sent as parameter p; starts at 1, goes up by one on each load-more and steps back when
     * that load fails, so a failed page 2 returns it to 1 and the next pull-up asks for page 2
     * again.
     */
    private int pageIndex = 1;
    /**
     * Holds the server's also value after each successful status; when it is 0, pull-up is
     * switched off until a refresh turns it back on.
     */
    private int more = 3;
    /**
     * True until the first successful response; while set there is no pull gesture to finish, so
     * the callbacks skip refreshFinish and loadmoreFinish.
     */
    private boolean isOne = true;
    /**
     * True for a refresh that replaces the list, false for a load-more that appends to it.
     */
    private boolean isRefresh = true;

    /**
     * Handle of the request in flight, cancelled when the loading dialog is dismissed or the
     * screen is destroyed.
     */
    private Callback.Cancelable cancelable = null;
    private Dialog loadDialog = null;
    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cancelable != null) cancelable.cancel();
    }

    /**
     * Starts one request for pageIndex; callers set isRefresh and pageIndex first, and the
     * callbacks use both to choose between replacing and appending and to pick which gesture to
     * finish.
     */
    private void getCommentList() {
        loadDialog = CommonUtil.getLoadingDialog(this, getResources().getString(R.string.zhengzaijiazai_tips));
        // Closing the loading dialog cancels the request while the handle is still set, then
        // clears the handle so it is cancelled only once.
        loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelable != null) {
                    cancelable.cancel();
                    cancelable = null;
                }
            }
        });
        // The token comes from the first stored company record; with none stored an empty token is
        // sent.
        DbUtils db = new DbUtils(this);
        CompanyInfoModel companyInfo = db.findFirst(CompanyInfoModel.class);
        String token = "";
        if (companyInfo != null) {
            token = companyInfo.getToken();
        }
        RequestParams params = HttpUtils.newParams("http://203.0.113.1/index.php?s=/api/Indexlogistics/comment");
        params.addBodyParameter("token", token);
        params.addBodyParameter("p", "" + pageIndex);
        cancelable = HttpUtils.post(params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                netError_ll.setVisibility(View.GONE);
                JSONObject jo = JSONObject.parseObject(result);
                int status = jo.getIntValue("status");
                if (1 == status) {
                    JSONArray dja = jo.getJSONArray("data");
                    // Only a non-empty page changes the list: on refresh the old items are dropped
                    // first, on load-more the new ones are added after them.
                    if (dja != null && dja.size() > 0) {
                        if (isRefresh) datas.clear();
                        for (int i = 0; i < dja.size(); i++) {
                            JSONObject djo = dja.getJSONObject(i);
                            CommentModel comment = new CommentModel();
                            comment.setUserImg(djo.getString("user_img"));
                            comment.setUserName(djo.getString("user_name"));
                            comment.setTime(djo.getString("comment_time"));
                            comment.setContent(djo.getString("comment_content"));
                            datas.add(comment);
                        }
                        mAdapter.update(datas);
                    } else {
                        // An empty page during load-more leaves the list as it is; an empty first
                        // page clears it and shows the server message.
                        if (pageIndex == 1) {
                            datas.clear(); // 刷新后没有评论时清空旧列表
                            mAdapter.update(datas);
                            CommonUtil.showToast(CompanyCreditListActivity.this, jo.getString("message"));
                        }
                    }
                    // also is read on every successful status, even when the page was empty.
                    more = jo.getIntValue("also");
                    if (more == 0) ptrl.setEnabledPullUp(false);
                } else {
                    CommonUtil.showAlert(CompanyCreditListActivity.this, jo.getString("message"));
                    // A failed status undoes the page step so the same page is asked for next
                    // time; page 1 never drops below 1.
                    if (pageIndex > 1) pageIndex--;
                }
                // The first load is started by init rather than by a gesture, so it only clears
                // isOne.
                if (isOne) {
                    isOne = false;
                } else {
                    if (isRefresh) {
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
                CommonUtil.showToast(CompanyCreditListActivity.this, getResources().getString(R.string.wangluolianjieyichang_tips));
                // A network error steps the page back like a failed status; on the first load, the
                // error panel with its retry button appears instead of a gesture being finished.
                if (pageIndex > 1) pageIndex--;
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
                // isOne is still true after a cancelled first load, so no gesture is finished and
                // no error panel is shown.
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
     * Views and the adapter must exist before the first request, since its callbacks write to
     * them.
     */
    private void init() {
        initView();
        getCommentList();
        initListener();
    }

    private void initView() {
        title_name_tv.setText(R.string.gongsixinyu);
        ptrl.setEnabledPullDown(true);
        ptrl.setEnabledPullUp(true);
        ptrl.setOnRefreshListener(new MyRefreshListener());
        initAdapter();
    }

    private void initAdapter() {
        mAdapter = new CompanyCreditListListViewAdapter(this, datas);
        contentLv.setAdapter(mAdapter);
    }

    private void initListener() {
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads from page 1 as a refresh, the same as a pull-down.
                isRefresh = true;
                pageIndex = 1;
                ptrl.setEnabledPullUp(true);
                getCommentList();
            }
        });
    }

    class MyRefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            isRefresh = true;
            pageIndex = 1;
            // Pull-up may have been switched off by an also of 0; loading a new first page turns
            // it back on.
            ptrl.setEnabledPullUp(true);
            getCommentList();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // Load-more leaves pull-up as it is; only the server's also value turns it off.
            isRefresh = false;
            pageIndex++;
            getCommentList();
        }
    }
}
