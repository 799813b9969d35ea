/*
 * Common base for the app's activities: onCreate applies an edge-to-edge transparent status bar,
 * caches the display metrics and logs a page view named after the subclass. Subclasses use dpToPx,
 * which needs those metrics, and showLoginPromptOverlay, which covers the content view with a
 * dimmed login prompt. Its button opens LoginActivity with request code 1001; onActivityResult
 * matches that code with RESULT_OK, runs the stored callback and removes the overlay.
 */
package com.selvifen.zoocast.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.util.EventTracker;

public abstract class BaseActivity extends AppCompatActivity {
    
    // 登录提示覆盖层
    protected View loginPromptOverlay;
    /**
     * Set by showLoginPromptOverlay and cleared together with the overlay; only a successful
     * result for request 1001 runs it.
     */
    protected Runnable loginSuccessCallback;
    
    // 屏幕尺寸
    protected DisplayMetrics displayMetrics;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置沉浸式状态栏
        setupImmersiveStatusBar();
        
        // 获取屏幕尺寸
        displayMetrics = new DisplayMetrics();
        // dpToPx reads these metrics, so it only works after this onCreate has run.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        // 自动追踪页面浏览
        String pageName = getPageNameForTracking();
        // Runs on every creation, so a recreated activity, e.g. after rotation, logs another page
        // view.
        EventTracker.getInstance(this).trackPageView(pageName, null);
    }
    
    /**
     * 获取页面名称用于埋点追踪
     */
    private String getPageNameForTracking() {
        // getSimpleName gives the runtime subclass name; listed names map to fixed labels, and any
        // other has each "Activity" replaced by "View", e.g. ProfileActivity becomes ProfileView.
        String className = getClass().getSimpleName();
        
        // 特定页面使用固定名称
        switch (className) {
            case "MainActivity":
                return "ContentView";
            case "LoginActivity":
                return "LoginView";
            case "AccountSecurityActivity":
                return "AccountSecurityView";
            case "WatchHistoryActivity":
                return "WatchHistoryView";
            case "MyLettersActivity":
                return "LettersView";
            case "PlanetUniverseActivity":
                return "MyPlanetView";
            case "UserSettingsActivity":
                return "UserSettingsView";
            case "SettingsActivity":
                return "SettingsView";
            case "VideoPlayerActivity":
                return "IndependentVideoPlayerView";
            default:
                // 如果没有匹配，将类名中的Activity替换为View
                return className.replace("Activity", "View");
        }
    }
    
    /**
     * 设置沉浸式状态栏
     */
    protected void setupImmersiveStatusBar() {
        Window window = getWindow();
        
        // 清除之前的标志，确保能设置系统栏样式
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        
        // 设置沉浸式状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        // 设置状态栏颜色为透明
        window.setStatusBarColor(Color.TRANSPARENT);
        
        // 保持布局扩展到边缘
        View decorView = window.getDecorView();
        // This replaces all system UI flags with just these two, dropping any light-status-bar
        // flag set earlier; a subclass wanting light icons calls clearLightStatusBar after this.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                       View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    
    /**
     * 取消浅色状态栏模式（使用浅色文字/图标）
     */
    protected void clearLightStatusBar() {
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // 清除浅色状态栏标志，状态栏文字/图标变为浅色
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(flags);
    }
    
    /**
     * dp转换为px
     */
    protected int dpToPx(int dp) {
        // Truncates toward zero: 24 dp at density 2.75 is 66 px, and 3 dp at density 1.5 is 4 px
        // (4.5 truncated).
        return (int) (dp * displayMetrics.density);
    }
    
    /**
     * 显示登录提示覆盖层
     * @param callback 登录成功后的回调
     */
    protected void showLoginPromptOverlay(Runnable callback) {
        this.loginSuccessCallback = callback;
        
        // 获取根视图
        FrameLayout rootView = findViewById(android.R.id.content);
        
        // 创建半透明背景
        FrameLayout overlayRoot = new FrameLayout(this);
        // Alpha 200 of 255 is about 78% opaque black; added last with MATCH_PARENT, it covers the
        // whole content view.
        overlayRoot.setBackgroundColor(Color.argb(200, 0, 0, 0));
        overlayRoot.setId(View.generateViewId());
        this.loginPromptOverlay = overlayRoot;
        
        rootView.addView(overlayRoot, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        
        // 创建中央内容容器
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24));
        
        // 创建提示文字
        TextView promptTitle = new TextView(this);
        promptTitle.setText("登录解锁完整体验");
        promptTitle.setTextColor(Color.WHITE);
        promptTitle.setTextSize(20);
        promptTitle.setTypeface(promptTitle.getTypeface(), Typeface.BOLD);
        promptTitle.setGravity(Gravity.CENTER);
        
        TextView promptSubtitle = new TextView(this);
        promptSubtitle.setText("登录后即可查看完整内容");
        promptSubtitle.setTextColor(Color.argb(204, 255, 255, 255));
        promptSubtitle.setTextSize(14);
        promptSubtitle.setGravity(Gravity.CENTER);
        promptSubtitle.setPadding(0, dpToPx(8), 0, dpToPx(24));
        
        // 创建登录按钮 - 使用TextView并设置样式
        TextView loginButton = new TextView(this);
        loginButton.setText("立即登录");
        loginButton.setTextColor(Color.WHITE);
        loginButton.setTextSize(16);
        loginButton.setTypeface(loginButton.getTypeface(), Typeface.BOLD);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
        loginButton.setBackgroundResource(R.drawable.dialog_button_background);
        
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到登录页面
                Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                // Request code 1001 is what onActivityResult checks to recognise the login result.
                startActivityForResult(intent, 1001);
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
            }
        });
        
        contentLayout.addView(promptTitle);
        contentLayout.addView(promptSubtitle);
        contentLayout.addView(loginButton);
        
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
            dpToPx(240),
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentParams.gravity = Gravity.CENTER;
        overlayRoot.addView(contentLayout, contentParams);
    }
    
    /**
     * 移除登录提示覆盖层
     */
    protected void removeLoginPromptOverlay() {
        // Does nothing when no overlay is shown or it is already detached, so repeated calls have
        // no effect.
        if (loginPromptOverlay != null && loginPromptOverlay.getParent() != null) {
            ((ViewGroup) loginPromptOverlay.getParent()).removeView(loginPromptOverlay);
            loginPromptOverlay = null;
            loginSuccessCallback = null;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled login or any other request leaves the overlay and callback in place.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // 登录成功
            if (loginSuccessCallback != null) {
                // The callback runs before removeLoginPromptOverlay, which nulls
                // loginSuccessCallback; on the main thread runOnUiThread runs it immediately.
                runOnUiThread(loginSuccessCallback);
            }
            removeLoginPromptOverlay();
        }
    }
}
