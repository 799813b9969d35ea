/*
 * Shows the signed-in user's letters in a paged list that grows as the user scrolls. onCreate
 * binds the views and then calls loadLetters, which either resets paging and fetches page one or,
 * for a signed-out user, hides the list and shows a login prompt that retries loading. A scroll
 * listener calls loadMoreLetters near the list's end, and each page from UserManager.getLetters is
 * appended to allLetters before the adapter is refreshed. The isLoading and hasMoreData flags are
 * shared by these paths and keep one request in flight at a time.
 */
package com.selvifen.zoocast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.Letter;
import com.selvifen.zoocast.model.User;

import java.util.ArrayList;
import java.util.List;

public class MyLettersActivity extends BaseActivity {

    private LinearLayout layoutNotLoggedIn;
    private Button btnGoLogin;
    private RecyclerView recyclerLetters;
    private ImageButton btnClose;
    private ProgressBar loadingProgress;

    private UserManager userManager;
    private LetterAdapter letterAdapter;
    /**
     * One-based index of the last page requested; loadLetters resets it to 1.
     */
    private int currentPage = 1;
    private int pageSize = 10;
    /**
     * True from the moment a request is sent until its callback runs on the UI thread, so
     * scrolling cannot start a second request for the same page.
     */
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    /**
     * Every letter received so far, in page order; each page is appended here rather than
     * replacing the list.
     */
    private List<Letter> allLetters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_my_letters);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        clearLightStatusBar();

        userManager = UserManager.getInstance();
        // Views must be bound before loadLetters runs, because it changes their visibility.
        initViews();
        loadLetters();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        layoutNotLoggedIn = findViewById(R.id.layout_not_logged_in);
        btnGoLogin = findViewById(R.id.btn_go_login);
        recyclerLetters = findViewById(R.id.recycler_letters);
        btnClose = findViewById(R.id.btn_close);
        loadingProgress = findViewById(R.id.loading_progress);

        btnClose.setOnClickListener(v -> {
            Log.d("MyLettersActivity", "Close button clicked");
            finish();
        });

        btnGoLogin.setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerLetters.setLayoutManager(layoutManager);
        letterAdapter = new LetterAdapter(this, null);
        recyclerLetters.setAdapter(letterAdapter);

        // Load the next page when the list is scrolled near its end
        recyclerLetters.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Example: 5 visible rows starting at position 3 out of 10 gives 5 + 3 = 8,
                    // which is at least 10 - 3 = 7, so the next page is requested.
                    if (!isLoading && hasMoreData) {
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 3) {
                            // findFirstVisibleItemPosition returns -1 (RecyclerView.NO_POSITION)
                            // when no row is laid out, so an empty list never triggers paging.
                            if (firstVisibleItemPosition >= 0) {
                                loadMoreLetters();
                            }
                        }
                    }
                }
            }
        });
    }

    private void loadLetters() {
        User currentUser = userManager != null ? userManager.getCurrentUser() : null;
        if (currentUser != null && currentUser.isLoggedIn()) {
            layoutNotLoggedIn.setVisibility(View.GONE);
            recyclerLetters.setVisibility(View.VISIBLE);
            currentPage = 1;
            hasMoreData = true;
            allLetters.clear();
            showLoading(true);
            loadLettersFromNetwork(currentUser.getUserId(), currentPage);
        } else {
            runOnUiThread(() -> {
                layoutNotLoggedIn.setVisibility(View.GONE);
                recyclerLetters.setVisibility(View.GONE);
                showLoading(false);

                // Posting defers the overlay until the current UI message has finished. Its
                // callback calls loadLetters again, so a successful login reloads page one.
                new Handler().post(() -> {
                    showLoginPromptOverlay(() -> {
                        loadLetters();
                    });
                });
            });
        }
    }

    private void loadLettersFromNetwork(long userId, int page) {
        // Also blocks loadMoreLetters until this request's callback clears the flag.
        isLoading = true;

        userManager.getLetters(userId, page, pageSize, new UserManager.GetLetterCallback() {
            @Override
            public void onSuccess(java.util.List<Letter> letters) {
                runOnUiThread(() -> {
                    hideLoading();
                    isLoading = false;

                    // A short page marks the end. With pageSize 10, a page of 7 stops paging; a
                    // full page of 10 keeps it on, and an empty next page stops it then.
                    if (letters == null || letters.size() < pageSize) {
                        hasMoreData = false;
                    }

                    if (letters != null && !letters.isEmpty()) {
                        allLetters.addAll(letters);
                        displayLetters();
                    } else {
                        // An empty later page only ends paging and leaves the shown list as it is;
                        // an empty first page is reported through showError, which only logs.
                        if (currentPage == 1) {
                            showError("暂无回信记录");
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    hideLoading();
                    isLoading = false;
                    Log.e("MyLettersActivity", "Failed to load letters: " + error);
                    if (currentPage == 1) {
                        showError(error);
                    } else {
                        // A failed later page rolls the counter back, so the next scroll asks for
                        // the same page again. hasMoreData is left unchanged.
                        currentPage--;
                    }
                });
            }
        });
    }

    private void loadMoreLetters() {
        if (!hasMoreData || isLoading) {
            return;
        }

        User currentUser = userManager != null ? userManager.getCurrentUser() : null;
        if (currentUser != null && currentUser.isLoggedIn()) {
            // The page is advanced before the request is sent, and set back if it fails.
            currentPage++;
            loadLettersFromNetwork(currentUser.getUserId(), currentPage);
        }
    }

    private void displayLetters() {
        if (letterAdapter != null) {
            // The adapter receives a copy, so later appends to allLetters do not reach it until
            // displayLetters runs again.
            letterAdapter.updateLetters(new ArrayList<>(allLetters));
        }
        Log.d("MyLettersActivity", "Displaying " + allLetters.size() + " letters");
    }

    private void showLoading(boolean show) {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void hideLoading() {
        showLoading(false);
    }

    /**
     * Only logs the message; nothing is shown to the user.
     */
    private void showError(String message) {
        Log.e("MyLettersActivity", "Error: " + message);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void finish() {
        Log.d("MyLettersActivity", "finish called - using overridePendingTransition");
        super.finish();
        // The exit animation is set after super.finish so that it replaces the default transition
        // for this close.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_left);
    }

    @Override
    public void onBackPressed() {
        Log.d("MyLettersActivity", "onBackPressed called - using overridePendingTransition");
        // Same exit animation as finish, applied after the back press has been handled.
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_left);
    }
}
