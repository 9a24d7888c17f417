/*
 * Shows a paged list of guard users with pull-to-refresh and load-more. The inflated view is kept
 * in contentView, so initView and the first request run only once per fragment instance, even when
 * the view is requested again. Pull-to-refresh, the adapter's callback and load-more all share one
 * page counter: the first two reset it to 1 and load-more advances it. Each then calls getData,
 * which replaces the list for page 1 and appends for later pages. The reply also sets the list
 * footer status.
 */
package com.pelvonor.chat.modules.me.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.model.GuardUserList;
import com.pelvonor.chat.modules.me.adapter.MyWardAdapter;
import com.pelvonor.chat.utils.JSONUtil;

import java.util.List;

public class MyWardChildFragment extends Fragment {

    private View contentView;
    private int type;
    private String requestType;
    private MyWardAdapter myWardAdapter;
    private SwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    private Context context;
    private int page = 1;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = getContext();
        // Reusing the cached view keeps listeners and loaded rows, and stops a second initial
        // request.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_ward_child, container, false);
            initView();
        }
        return contentView;

    }

    private void initView() {

        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(0xFFFF4D81, 0xFFFFA940, 0xFF00FFFF, 0xFF0000FF);
        recyclerView = contentView.findViewById(R.id.recyclerView);

        // With no arguments type stays 0, which getData maps to request type "1".
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type");

        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager
                .VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter's callback reloads from page 1, the same as a pull-to-refresh.
        myWardAdapter = new MyWardAdapter(context, () -> {

            page = 1;
            // Clearing the status undoes an earlier no-more-data state, so load-more can fire
            // again after the reload.
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getData();
        });
        myWardAdapter.setType(type);
        recyclerView.setAdapter(myWardAdapter);
        refreshLayout.setOnRefreshListener(() -> {

            page = 1;
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getData();
        });

        // The page is advanced before the request. The error branch of getData steps it back.
        recyclerView.setOnLoaMoreListener(() -> {
            page = page + 1;
            getData();
        });
        getData();
    }

    private void getData() {

        // Type 0 sends "1" and type 1 sends "2". Any other type leaves requestType as it was.
        if (type == 0) {
            requestType = "1";
        } else if (type == 1) {
            requestType = "2";
        }

        RequestUtil.Companion.getInstance().get("guard-log/" + "index").addParam("type",
                requestType).addParam("page", page).start((response, errorCode) -> {

            if (errorCode == Request.ErrorCode.NO_ERROR) {
                GuardUserList list =
                        (GuardUserList) JSONUtil.fromJSON(response, GuardUserList.class);

                /**
                 * 得到守护用户列表
                 */
                List<GuardUserList.GuardList.Guard> guardList =
                        list.getData().getGuardList();
                LoadMoreRecyclerView.Status status = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                // The gift id from every successful reply is passed to the adapter, whichever page
                // it came from.
                myWardAdapter.setGift(list.getData().getGift_id());
                if (guardList != null) {

                    if (page == 1) {
                        myWardAdapter.setData(guardList);
                    } else {
                        myWardAdapter.addData(guardList);
                    }

                    // A page with fewer than 20 rows is taken as the last one. For example, 20
                    // rows keep the status normal, and the next load-more that returns null or
                    // fewer rows ends paging.
                    if (guardList.size() < 20) {

                        status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                    }

                } else {
                    status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                }

                recyclerView.setStatus(status);
                refreshLayout.setRefreshing(false);

                recyclerView.loadingComplete();

            } else { //出现错误将页数自减回来，让下次能加载原页面数据

                // Page 1 is never decremented. For example, if page 3 fails, page goes back to 2,
                // and the next load-more asks for 3 again.
                if (page > 1) {
                    page = page -1;
                }

                refreshLayout.setRefreshing(false);
                // A failure also marks no more data, so load-more stays off until a refresh resets
                // the status.
                recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA);
                recyclerView.loadingComplete();
            }
            // The callback is a Kotlin function type, so the Java lambda must return a value; null
            // stands for Unit.
            return null;
        });
    }

    public interface OnRefreshListener {

        void refresh();
    }
}
