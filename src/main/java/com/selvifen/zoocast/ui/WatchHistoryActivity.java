/*
 * Shows the logged-in user's watch history in a RecyclerView, fetched from DataManager in pages of
 * ten, with pull-to-refresh and loading of the next page when the list is scrolled to its end.
 * Paging state (currentPage, isLoading, hasMoreData and the shared watchHistories list) is read by
 * the scroll listener and written by the loaders and by callbacks that are posted to the main
 * looper, so it is only changed on the UI thread. loadWatchHistory and refreshWatchHistory reset
 * paging to page 1 and empty the list, then loadWatchHistoryFromNetwork requests currentPage; a
 * full page advances it, while an empty or short page ends paging. Without a logged-in user a
 * login overlay is shown whose callback retries the load.
 */
package com.selvifen.zoocast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.model.WatchHistory;

import java.util.ArrayList;
import java.util.List;

public class WatchHistoryActivity extends BaseActivity {
    private static final String TAG = "WatchHistoryActivity";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView emptyText;
    private LinearLayout emptyLayout;
    private LinearLayout layoutNotLoggedIn;
    private Button btnGoLogin;
    private ImageButton btnClose;

    private WatchHistoryAdapter adapter;
    private DataManager dataManager;
    private UserManager userManager;

    /**
     * currentPage is the next page to request, starting at 1; it advances only after a full page
     * arrives, so a failed or short load leaves it on the same page.
     */
    private int currentPage = 1;
    private final int pageSize = 10;
    /**
     * isLoading keeps the scroll listener from starting a second request while one is in flight;
     * hasMoreData turns false after an empty or short page and is set true again only by a reload
     * or refresh.
     */
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    /**
     * This same list instance is handed to the adapter; the loaders only clear it and add to it,
     * then call notifyDataSetChanged, and never assign a new list.
     */
    private List<WatchHistory> watchHistories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 启用窗口内容过渡
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // 设置自定义过渡动画
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_left);

        // The content-transition feature above must be requested before this call, because window
        // features cannot be requested once content has been added.
        setContentView(R.layout.activity_watch_history);

        // Hide ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Ensure status bar is clear (light icons for dark backgrounds)
        clearLightStatusBar();

        dataManager = DataManager.getInstance();
        userManager = UserManager.getInstance();

        initViews();
        setupRecyclerView();
        // Views and the adapter must exist before loadWatchHistory, which changes both.
        loadWatchHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        progressBar = findViewById(R.id.progress_bar);
        emptyText = findViewById(R.id.empty_text);
        emptyLayout = findViewById(R.id.empty_layout);
        layoutNotLoggedIn = findViewById(R.id.layout_not_logged_in);
        btnGoLogin = findViewById(R.id.btn_go_login);
        btnClose = findViewById(R.id.btn_close);

        btnClose.setOnClickListener(v -> {
            Log.d(TAG, "Close button clicked");
            finish();
        });

        // Opening login also finishes this screen, so this list is not left underneath it.
        btnGoLogin.setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        });

        // 设置下拉刷新
        swipeRefreshLayout.setOnRefreshListener(this::refreshWatchHistory);
        // Pulling down calls refreshWatchHistory, which restarts paging at page 1.
        swipeRefreshLayout.setColorSchemeColors(
            getResources().getColor(R.color.theme_primary, null),
            getResources().getColor(R.color.white, null)
        );
    }

    private void setupRecyclerView() {
        adapter = new WatchHistoryAdapter(watchHistories);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // 设置滚动监听器，实现分页加载
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // The end is reached when the first visible position plus the number of
                    // visible children covers the item count; e.g. 10 items with positions 4 to 9
                    // on screen give 4 + 6 = 10, which requests the next page.
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    if (!isLoading && hasMoreData) {
                        // 如果滚动到底部，加载更多数据
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                            loadMoreWatchHistory();
                        }
                    }
                }
            }
        });
    }



    private void loadWatchHistory() {
        User currentUser = userManager != null ? userManager.getCurrentUser() : null;
        // Logged out, the list, refresh container and not-logged-in layout are hidden, and
        // showLoading(false) shows the empty layout when no rows are held; the login overlay is
        // posted after this UI work and its callback calls this method again.
        if (currentUser == null || !currentUser.isLoggedIn()) {
            runOnUiThread(() -> {
                layoutNotLoggedIn.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                showLoading(false);

                // Show login prompt for not logged in state
                new Handler().post(() -> {
                    showLoginPromptOverlay(() -> {
                        // Re-load watch history when returning from login
                        loadWatchHistory();
                    });
                });
            });
            return;
        }

        // 已登录，显示列表
        layoutNotLoggedIn.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);

        // A full reload resets paging and empties the list before the request, so the adapter
        // shows no old rows while the progress bar is up.
        currentPage = 1;
        hasMoreData = true;
        watchHistories.clear();

        // 立即清空适配器，显示loading状态
        adapter.notifyDataSetChanged();

        showLoading(true);
        loadWatchHistoryFromNetwork();
    }

    private void refreshWatchHistory() {
        User currentUser = userManager != null ? userManager.getCurrentUser() : null;
        // Only a missing user object ends a refresh here, and the spinner is turned off so it does
        // not keep running.
        if (currentUser == null) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // No progress bar is shown and isLoading is not consulted; an answer for a later page
        // still in flight is dropped by the page check in its callback because currentPage was
        // reset.
        currentPage = 1;
        hasMoreData = true;

        // 刷新时也立即清空列表
        watchHistories.clear();
        adapter.notifyDataSetChanged();

        loadWatchHistoryFromNetwork();
    }

    private void loadMoreWatchHistory() {
        // Checked again here so a call made while a request runs or after the last page does
        // nothing.
        if (!isLoading && hasMoreData) {
            Log.d(TAG, "Loading more watch history, page: " + currentPage);
            loadWatchHistoryFromNetwork();
        }
    }

    private void loadWatchHistoryFromNetwork() {
        User currentUser = userManager.getCurrentUser();
        if (currentUser == null) return;

        // isLoading is cleared only by a callback whose page still matches currentPage.
        isLoading = true;

        // 开始请求前停止刷新动画
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // page records which page this request is for, so each callback can compare it with
        // currentPage.
        final int page = currentPage;
        dataManager.getWatchHistory(currentUser.getUserId(), currentPage, pageSize, new DataManager.WatchHistoryCallback() {
            @Override
            public void onSuccess(List<WatchHistory> histories) {
                // Results are posted to the main looper, so the list and views are changed only on
                // the UI thread. An answer for a page other than the current one (a refresh reset
                // paging while it was in flight) is dropped.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (page != currentPage) return;
                    isLoading = false;

                    // 停止刷新动画
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // An empty page ends paging without advancing currentPage; only an empty first
                    // page with no rows held shows the empty-state message.
                    if (histories == null || histories.isEmpty()) {
                        hasMoreData = false;

                        if (currentPage == 1 && watchHistories.isEmpty()) {
                            // 第一页就没有数据，显示空状态
                            showEmptyState("暂无观看历史");
                        }
                        return;
                    }

                    // 添加数据
                    if (currentPage == 1) {
                        // 第一页，替换所有数据
                        watchHistories.clear();
                        // Page 1 replaces the list's contents; every later page is appended.
                        watchHistories.addAll(histories);
                    } else {
                        // 后续页，追加数据
                        watchHistories.addAll(histories);
                    }
                    adapter.notifyDataSetChanged();

                    // 检查是否还有更多数据
                    if (histories.size() < pageSize) {
                        // A page shorter than pageSize is taken as the last one; e.g. 10 rows on
                        // page 1 advance currentPage to 2, while 7 rows stop further loads and
                        // leave currentPage at 1.
                        hasMoreData = false;

                    } else {
                        currentPage++;

                    }

                    // Reached only when rows arrived; it swaps the progress bar for the list that
                    // showLoading(true) hid.
                    hideLoadingAndShowList();

                    Log.d(TAG, "Loaded " + histories.size() + " watch histories, total: " + watchHistories.size());
                });
            }

            @Override
            public void onError(String error) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // A failed page leaves currentPage and hasMoreData unchanged, so the next
                    // scroll to the end requests the same page again.
                    if (page != currentPage) return;
                    isLoading = false;

                    // 停止刷新动画
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // A first-page failure is shown as a long toast and logged, and the empty
                    // layout replaces the list only if no rows are held; later pages get a short
                    // toast.
                    if (currentPage == 1) {
                        // 第一页加载失败
                        showError("加载观看历史失败: " + error);

                        if (watchHistories.isEmpty()) {
                            showEmptyState("加载失败，请重试");
                        }
                    } else {
                        // 后续页加载失败，显示Toast提示
                        Toast.makeText(WatchHistoryActivity.this,
                                "加载更多失败: " + error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showLoading(boolean show) {
        // With show true the progress bar appears inside a visible refresh container while the
        // list and empty layout are hidden; with false the list or the empty layout is picked by
        // whether watchHistories holds rows.
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            // 确保显示真实数据布局
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            // 初始显示loading时，隐藏列表和空状态
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);

            if (watchHistories.isEmpty()) {
                // 没有数据，显示空状态
                emptyLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.GONE);
            } else {
                // 有数据，显示列表
                emptyLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideLoadingAndShowList() {
        progressBar.setVisibility(View.GONE);
        // 明确显示SwipeRefreshLayout和RecyclerView
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        // 隐藏空状态
        emptyLayout.setVisibility(View.GONE);
    }


    /**
     * The refresh container's visibility is left as it is; only the progress bar, list and empty
     * layout change.
     */
    private void showEmptyState(String message) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        emptyText.setText(message);
    }

    /**
     * Shows the message as a long toast and also logs it as an error.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        Log.e(TAG, message);
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed called - using overridePendingTransition");
        // overridePendingTransition is called right after super.onBackPressed or super.finish so
        // the fade-in and slide-left pair replaces the default exit animation.
        super.onBackPressed();
        // 设置自定义返回动画：向左侧滑出
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_left);
    }

    @Override
    public void finish() {
        // 手动调用finish时也触发动画
        Log.d(TAG, "finish called - using overridePendingTransition");
        super.finish();
        // 设置自定义结束动画：向左侧滑出
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_left);
    }
}
