package com.pelvonor.chat.modules.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.db.models.SearchHistory;
import com.pelvonor.chat.model.ViewList;
import com.pelvonor.chat.modules.search.adapter.SearchHistoryAdapter;
import com.pelvonor.chat.modules.search.adapter.SearchViewedAdapter;
import com.pelvonor.chat.utils.OtherUtils;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.Sort;

/**
 * Searches users by keyword. Before a search it shows the users who viewed the current user
 * (view_list, type "viewed") and the search history (newest first); a search saves the keyword to
 * the history and shows SearchResultFragment for it.
 */
public class SearchActivity extends BaseActivity {

    private EditText et_content;
    private RecyclerView historyView;
    private RecyclerView viewedView;
    private View resultContainer;
    private final List<SearchHistory> histories = new ArrayList<>();
    private SearchHistoryAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        et_content = findViewById(R.id.et_content);
        historyView = findViewById(R.id.rv_search_history);
        viewedView = findViewById(R.id.rv_search_viewed);
        resultContainer = findViewById(R.id.fl_search_result);
        TextView cancelButton = findViewById(R.id.tv_search_cancel);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(v -> {
            OtherUtils.hideSoftInputFromWindow(et_content);
            finish();
        });
        et_content.setHint("搜索昵称或ID");
        et_content.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                startSearch();
                return true;
            }
            return false;
        });

        historyView.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new SearchHistoryAdapter(this, histories);
        historyView.setAdapter(historyAdapter);
        loadHistory();

        viewedView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        SearchViewedAdapter viewedAdapter = new SearchViewedAdapter(this);
        viewedView.setAdapter(viewedAdapter);
        RequestUtil.Companion.getInstance().get("/user/info").addParam("infos", "view_list")
                .addParam("type", "viewed").addParam("page", 1)
                .start((response, code) -> {
                    if (code == Request.ErrorCode.NO_ERROR) {
                        ViewList viewList = JSON.parseObject(response, ViewList.class);
                        if (viewList.getView_list() != null) {
                            viewedAdapter.addAll(viewList.getView_list());
                        }
                    }
                    return null;
                });
    }

    public EditText getEt_content() {
        return et_content;
    }

    /**
     * Searches for the text in the field; a blank field does nothing.
     */
    public void startSearch() {
        String key = et_content.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            return;
        }
        OtherUtils.hideSoftInputFromWindow(et_content);
        saveHistory(key);
        historyView.setVisibility(View.GONE);
        viewedView.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_search_result, SearchResultFragment.newInstance(key))
                .commitAllowingStateLoss();
    }

    /**
     * SearchHistoryAdapter draws position 0 as the "clear" header and the rows from position 1 on,
     * so a placeholder stands at index 0 whenever there is any history.
     */
    private void loadHistory() {
        histories.clear();
        Realm realm = Realm.getDefaultInstance();
        try {
            List<SearchHistory> saved = realm.copyFromRealm(realm.where(SearchHistory.class)
                    .sort("timestamp", Sort.DESCENDING)
                    .findAll());
            if (!saved.isEmpty()) {
                histories.add(new SearchHistory());
                histories.addAll(saved);
            }
        } finally {
            realm.close();
        }
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * The keyword is the primary key, so searching it again only moves it to the top.
     */
    private void saveHistory(String key) {
        SearchHistory history = new SearchHistory();
        history.setName(key);
        history.setTimestamp(System.currentTimeMillis());
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(r -> r.insertOrUpdate(history));
        } finally {
            realm.close();
        }
        loadHistory();
    }
}
