/*
 * Settings screen that binds the rows of activity_settings to actions. The policy and agreement
 * rows open WebViewActivity with a URL and a title, while feedback and account security start
 * their own activities. The recommend row shares a fixed text through a chooser, and the update
 * row asks VersionCheckUtil and shows the result in a dialog on the UI thread. onCreate must run
 * initViews before setupClickListeners and setVersionInfo, because both dereference the fields
 * that initViews fills. Transitions are overridden on entry and again in finish and onBackPressed,
 * so the screen slides in from the left and slides back out to the left.
 */
package com.selvifen.zoocast.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.util.DialogUtil;
import com.selvifen.zoocast.util.VersionCheckUtil;

public class SettingsActivity extends BaseActivity {

    // UI组件
    private ImageButton backButton;
    private LinearLayout privacyPolicyItem;
    private LinearLayout userAgreementItem;
    private LinearLayout feedbackItem;
    private LinearLayout checkUpdateItem;
    private LinearLayout recommendToFriendItem;
    private LinearLayout accountSecurityItem;
    /**
     * Holds the "v"-prefixed version text. The up-to-date and about dialogs reuse this displayed
     * text rather than querying the package again.
     */
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overridePendingTransition call that follows replaces the animation of the transition
        // that opened this screen, so it belongs here at creation time.
        super.onCreate(savedInstanceState);

        // 设置从左往右切入动画
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);

        setContentView(R.layout.activity_settings);

        // Order matters here. Both of the next calls use fields that initViews assigns. If a row
        // id is missing from the layout, findViewById returns null and setupClickListeners throws.
        initViews();
        setupClickListeners();
        setVersionInfo();
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        // The back field is bound to the close button id, and its click goes through onBackPressed
        // so the exit animation runs.
        backButton = findViewById(R.id.btn_close);
        privacyPolicyItem = findViewById(R.id.privacy_policy_item);
        userAgreementItem = findViewById(R.id.user_agreement_item);
        feedbackItem = findViewById(R.id.feedback_item);
        checkUpdateItem = findViewById(R.id.check_update_item);
        recommendToFriendItem = findViewById(R.id.recommend_to_friend_item);
        accountSecurityItem = findViewById(R.id.account_security_item);
        versionText = findViewById(R.id.version_text);
    }

    /**
     * 设置点击事件监听器
     */
    private void setupClickListeners() {
        // 返回按钮
        backButton.setOnClickListener(v -> onBackPressed());

        // 隐私政策
        privacyPolicyItem.setOnClickListener(v -> openPrivacyPolicy());

        // 用户协议
        userAgreementItem.setOnClickListener(v -> openUserAgreement());

        // 意见反馈
        feedbackItem.setOnClickListener(v -> openFeedback());

        // 检查更新
        checkUpdateItem.setOnClickListener(v -> checkForUpdates());

        // 推荐给好友
        recommendToFriendItem.setOnClickListener(v -> recommendToFriend());

        // 账户安全
        accountSecurityItem.setOnClickListener(v -> openAccountSecurity());
    }

    /**
     * 设置版本信息
     */
    private void setVersionInfo() {
        // Reads versionName for this app's own package. Any exception, such as the package lookup
        // failing, falls back to the fixed text below.
        try {
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("v" + versionName);
        } catch (Exception e) {
            versionText.setText("v1.0.0");
        }
    }

    // ========== 点击事件处理方法 ==========

    /**
     * 打开隐私政策（使用WebView）
     */
    private void openPrivacyPolicy() {
        // The title is not passed here. openUrlInWebView derives it from the "privacy" substring
        // in this URL.
        String url = "https://www.app.example/privacy_android.html";
        openUrlInWebView(url);
    }

    /**
     * 打开用户协议（使用WebView）
     */
    private void openUserAgreement() {
        // Matched by the "agreement" substring in openUrlInWebView to get the agreement title.
        String url = "https://www.app.example/user_agreement.html";
        openUrlInWebView(url);
    }

    /**
     * 打开反馈页面
     */
    private void openFeedback() {
        // 打开反馈页面
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * 使用WebView打开URL
     */
    private void openUrlInWebView(String url) {
        // The URL always travels under the "url" extra. The "title" extra is only added when one
        // of the substrings below matches.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);

        // 根据URL添加相应标题
        if (url.contains("privacy")) {
            intent.putExtra("title", "隐私政策");
        } else if (url.contains("agreement")) {
            intent.putExtra("title", "用户协议");
        }

        startActivity(intent);
    }

    /**
     * 在浏览器中打开URL
     */
    private void openUrlInBrowser(String url) {
        try {
            // If no installed app handles the URI, startActivity throws. The catch turns that into
            // a short toast that includes the exception message.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开链接: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 提示将打开反馈表单
     */
    private void showFeedbackDialog() {
        Toast.makeText(this, "将打开反馈表单页面", Toast.LENGTH_SHORT).show();
    }

    /**
     * 打开邮件反馈
     */
    private void openEmailFeedback() {
        try {
            // ACTION_SENDTO with a bare "mailto:" URI restricts the handlers to email apps. The
            // recipient, subject and body come from the extras. If no email app exists, the catch
            // shows a long toast with the address instead.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"feedback@app.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ZooCast用户反馈");
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    "请在此输入您的反馈建议：\n\n");

            startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(this, "未找到邮件应用，请手动发送至 feedback@app.example",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示联系信息
     */
    private void showContactInfo() {
        // The positive button uses ACTION_DIAL, which only opens the dialer with the number filled
        // in, so no call permission is needed. Failure to find a dialer shows a toast.
        DialogUtil.createStandardDialog(this)
                .setTitle("客服热线")
                .setMessage("客服电话：400-000-0000\n工作时间：周一至周日 9:00-21:00\n\n" +
                        "您也可以添加客服微信：Service_Account")
                .setPositiveButton("拨打电话", (dialog, which) -> {
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:400-000-0000"));
                        startActivity(callIntent);
                    } catch (Exception e) {
                        Toast.makeText(this, "无法拨打电话", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 检查更新
     */
    private void checkForUpdates() {
        // The toast appears immediately. The result arrives later through the callback.
        Toast.makeText(this, "正在检查更新...", Toast.LENGTH_SHORT).show();
        
        VersionCheckUtil.checkForUpdates(
            (hasUpdate, versionName, downloadUrl) -> {
                // runOnUiThread keeps all dialog creation on the main thread, whichever thread
                // VersionCheckUtil calls back on.
                runOnUiThread(() -> {
                    // The update dialog appears only when the flag is true and both the version
                    // name and the URL are non-null. A true flag with either value missing falls
                    // through to the up-to-date message.
                    if (hasUpdate && versionName != null && downloadUrl != null) {
                        // 有新版本，显示更新对话框
                        showUpdateAvailableDialog(versionName, downloadUrl);
                    } else {
                        // 已是最新版本
                        DialogUtil.createStandardDialog(this)
                                .setTitle("检查更新")
                                .setMessage("当前已是最新版本\n" + versionText.getText())
                                .setPositiveButton("确定", null)
                                .show();
                    }
                });
            }
        );
    }
    
    /**
     * 显示有新版本时的对话框
     */
    private void showUpdateAvailableDialog(String versionName, String downloadUrl) {
        // Only the version number comes from the check. The list of changes is fixed text.
        DialogUtil.createStandardDialog(this)
                .setTitle("发现新版本")
                .setMessage("新版本 v" + versionName + " 可用\n\n" +
                        "更新内容：\n• 优化播放体验\n• 修复已知问题")
                .setPositiveButton("立即更新", (dialog, which) -> {
                    try {
                        // The download URL is handed to whatever app handles ACTION_VIEW for it.
                        // Failure shows a toast.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "无法打开下载链接", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("稍后更新", null)
                .show();
    }

    /**
     * 显示关于对话框
     */
    private void showAboutDialog() {
        // Embeds the version text already displayed on the screen, so it matches whatever
        // setVersionInfo wrote.
        String aboutText = "ZooCast\n\n" +
                "版本：" + versionText.getText() + "\n\n" +
                "ZooCast是一款高品质的视频内容应用，为您提供精彩的视频内容体验。\n\n" +
                "主要功能：\n" +
                "• 高清视频播放\n" +
                "• 个性化推荐\n" +
                "• 社交互动\n" +
                "• 实时直播\n\n" +
                "技术团队：ZooCast Team\n" +
                "联系我们：support@app.example\n\n" +
                "© 2025 ZooCast. All rights reserved.";

        DialogUtil.createStandardDialog(this)
                .setTitle("关于ZooCast")
                .setMessage(aboutText)
                .setPositiveButton("确定", null)
                .setNegativeButton("查看更多", (dialog, which) -> {
                    // This button only shows a toast and opens nothing.
                    Toast.makeText(SettingsActivity.this, "将打开官方网站", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * 推荐给好友
     */
    private void recommendToFriend() {
        // 默认分享文字
        shareText();
    }

    /**
     * 账户安全
     */
    private void openAccountSecurity() {
        Intent intent = new Intent(this, AccountSecurityActivity.class);
        startActivity(intent);
    }

    /**
     * 分享文字
     */
    private void shareText() {
        try {
            // createChooser makes the system show the app picker on every share instead of reusing
            // a default app. Any failure is caught and reported as a toast.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "推荐ZooCast");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    "我发现了一个毛茸茸的小动物的播客 app\n" +
                            "https://download.app.example/beta/app-v1.1.5.apk");
            startActivity(Intent.createChooser(shareIntent, "分享ZooCast"));
        } catch (Exception e) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 分享链接
     */
    private void shareLink() {
        try {
            // Unlike shareText, this sends only the download link, with its own subject and
            // chooser title.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ZooCast下载链接");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    "https://download.app.example/beta/app-v1.0.1.apk");
            startActivity(Intent.createChooser(shareIntent, "分享下载链接"));
        } catch (Exception e) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 返回按钮事件
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Returns true to mark the up navigation as handled. It goes through onBackPressed so the
        // same exit animation applies.
        onBackPressed();
        return true;
    }

    /**
     * 重写finish方法，添加退出动画
     */
    @Override
    public void finish() {
        // The animation must be set after super.finish() so it replaces the default exit
        // transition for this close.
        super.finish();
        // 添加退出动画：淡入 + 向左滑出
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_left);
    }

    /**
     * 重写onBackPressed方法，添加退出动画
     */
    @Override
    public void onBackPressed() {
        // If super.onBackPressed ends in finish(), the override above has already set this pair.
        // Setting it again here means either path ends with the same slide-out.
        super.onBackPressed();
        // 添加退出动画：淡入 + 向左滑出
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_left);
    }
}
