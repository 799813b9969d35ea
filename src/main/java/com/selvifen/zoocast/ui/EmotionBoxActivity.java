/*
 * Runs a full-screen draw box in which a press on the big button picks a random phrase and host id
 * from EmotionTagManager. A card then flies out of the box's outlet, settles in the centre and is
 * followed by three choices: send to the host, keep, or draw again. currentContent and
 * currentHostId are set by each draw and read by every later handler, including sharing. Keeping a
 * card saves a kept tag and opens a non-cancelable dialog that can open the tag list, share a
 * rendered PNG through a FileProvider chooser, or close. Each exit path ends in
 * finishWithAnimation.
 */
package com.selvifen.zoocast.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.deeplink.DeepLinkManager;
import com.selvifen.zoocast.manager.EmotionTagManager;
import com.selvifen.zoocast.model.EmotionTag;
import com.selvifen.zoocast.utils.EmotionTagShareGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 情绪便签盒子界面 Activity
 * 大圆按钮 + 抽卡动画
 */
public class EmotionBoxActivity extends AppCompatActivity {

    private static final String TAG = "EmotionBox";

    private LinearLayout emotionBoxContainer;
    /**
     * Only its spin listener and animatePress are used here; the listener is the entry point of
     * every draw.
     */
    private BigRoundButton btnSpin;
    private FrameLayout cardOutletWindow;
    private FrameLayout tagCardContainer;
    private EmotionTagCardView tagCardView;
    private LinearLayout actionButtonsContainer;
    private View dimOverlay;
    private TextView tvTitle;
    private TextView tvHint;
    private View rootView;

    private EmotionTagManager emotionTagManager;
    /**
     * Null until the first draw; the send and keep handlers check it so they do nothing when no
     * card was drawn.
     */
    private String currentContent;  // 当前抽到的文案
    /**
     * May be null or empty, in which case the avatar and the host-aware deep link are skipped.
     */
    private String currentHostId;   // 当前主播ID
    /**
     * Created on each keep, set back to null after the fade-out in dismissKeepConfirmationDialog,
     * and dismissed again in onDestroy if still showing.
     */
    private Dialog keepConfirmationDialog;  // 收下确认对话框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置全屏透明背景
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must run before setContentView, together with the no-title feature above, for the window
        // to take them.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // A transparent window background leaves the dim overlay as the only backdrop, so the
        // previous screen shows through it.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // 入场动画（无动画，由内部视图控制）
        overridePendingTransition(0, 0);

        // Every findViewById call after this depends on this layout being set first.
        setContentView(R.layout.dialog_emotion_box);

        // 保存根视图引用
        rootView = findViewById(android.R.id.content);

        // 初始化管理器
        emotionTagManager = EmotionTagManager.getInstance(this);

        // 初始化视图
        setupViews();

        // 显示入场动画
        showWithAnimation();
    }

    private void setupViews() {
        // Replaces the content-frame reference taken in onCreate; showTagCard measures the card's
        // start offset against this view.
        rootView = findViewById(R.id.root_view);
        dimOverlay = findViewById(R.id.dim_overlay);
        emotionBoxContainer = findViewById(R.id.emotion_box_container);
        btnSpin = findViewById(R.id.btn_spin);
        cardOutletWindow = findViewById(R.id.card_outlet_window);
        tagCardContainer = findViewById(R.id.tag_card_container);
        tagCardView = findViewById(R.id.tag_card_view);
        actionButtonsContainer = findViewById(R.id.action_buttons_container);
        tvTitle = findViewById(R.id.tv_title);
        tvHint = findViewById(R.id.tv_hint);

        // 遮罩层点击关闭
        dimOverlay.setOnClickListener(v -> finishWithAnimation());

        // 抽卡按钮
        btnSpin.setOnSpinListener(this::spinAction);

        // 操作按钮
        setupActionButtons();
    }

    /**
     * Buttons are looked up once; their handlers read the current* fields at click time, so they
     * always act on the latest draw.
     */
    private void setupActionButtons() {
        Button btnSendToHost = findViewById(R.id.btn_send_to_host);
        Button btnKeep = findViewById(R.id.btn_keep);
        Button btnRedraw = findViewById(R.id.btn_redraw);

        // 送给主播
        btnSendToHost.setOnClickListener(v -> {
            // Even with nothing drawn, the click still closes the screen below.
            if (currentContent != null) {
                android.util.Log.d(TAG, "📤 [EmotionBox] 发送给主播: " + currentContent + ", hostId: " + currentHostId);
                // 有主播ID时一并传递
                if (currentHostId != null && !currentHostId.isEmpty()) {
                    // The two-argument form carries the host id along; the one-argument form is
                    // used when the draw gave none.
                    DeepLinkManager.openLetter(currentContent, currentHostId);
                } else {
                    DeepLinkManager.openLetter(currentContent);
                }
            }
            // Sending always ends the activity, whether or not a letter was opened.
            finishWithAnimation();
        });

        // 收下便签 - 保存并显示确认对话框
        btnKeep.setOnClickListener(v -> {
            if (currentContent != null) {
                // Each keep builds a new tag, marks it kept and saves it; pressing keep on one
                // card twice is impossible because the card is hidden right after.
                EmotionTag tag = new EmotionTag(currentContent, currentHostId);
                tag.markAsKept();
                emotionTagManager.saveTag(tag);

                android.util.Log.d(TAG, "💾 [EmotionBox] 收下便签: " + currentContent + ", hostId: " + currentHostId);

                // 隐藏便签卡片和按钮，但保持盒子视图
                hideTagCardAndButtons();

                // 显示确认保存对话框
                showKeepConfirmationDialog(currentContent);
            }
        });

        // 重新抽卡
        btnRedraw.setOnClickListener(v -> {
            // 隐藏便签卡片和按钮
            hideTagCardAndButtons();
            // 延迟一点再开始抽卡
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // The 300 ms wait lets the reset box show before the next press animation and card
                // pop start.
                spinAction();
            }, 300);
        });
    }

    /**
     * Draws first and animates after, so the card always shows the content chosen in this call.
     */
    private void spinAction() {
        android.util.Log.d(TAG, "🎰 开始抽卡...");

        // 按钮按压动画
        btnSpin.animatePress(5f);

        // 抽取随机文案和主播ID
        String[] emotionResult = emotionTagManager.getRandomEmotionPhrase();
        // Index 0 is read as the phrase and index 1 as the host id; the returned array must hold
        // at least two elements.
        currentContent = emotionResult[0];  // 文案
        currentHostId = emotionResult[1];   // 保存主播ID

        android.util.Log.d(TAG, "📝 抽到文案: " + currentContent + ", 主播ID: " + currentHostId);

        // 延迟一下，让按压动画先展示
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            // This delay separates the button press from the card pop; with the later phases,
            // buttons appear about 300+500+400+1400+1000 = 3600 ms after a press.
            showTagCard();
        }, 300);
    }

    private void showTagCard() {
        android.util.Log.d(TAG, "✨ 显示便签卡片");

        // 设置便签卡片内容
        if (tagCardView != null && currentContent != null) {
            // When no content exists the card keeps its previous text and picture, but the pop
            // animation still runs below.
            tagCardView.setContent(currentContent);
            android.util.Log.d(TAG, "📝 [EmotionBox] 设置卡片内容: " + currentContent);

            // 加载并设置主播头像
            if (currentHostId != null && !currentHostId.isEmpty()) {
                android.util.Log.d(TAG, "🔍 [EmotionBox] 开始加载主播头像, hostId: " + currentHostId);
                // Decoded synchronously on the main thread, inside this posted callback.
                Bitmap hostBitmap = loadHostImage(currentHostId);
                if (hostBitmap != null) {
                    tagCardView.setHostImage(hostBitmap);
                    android.util.Log.d(TAG, "✅ [EmotionBox] 设置主播头像成功: " + getHostName(currentHostId) + ", size: " + hostBitmap.getWidth() + "x" + hostBitmap.getHeight());
                } else {
                    android.util.Log.w(TAG, "⚠️ [EmotionBox] 主播头像加载失败, hostId: " + currentHostId);
                }
            } else {
                android.util.Log.d(TAG, "ℹ️ [EmotionBox] 没有主播ID，跳过头像加载");
            }
        }

        // 显示便签容器
        tagCardContainer.setVisibility(View.VISIBLE);
        // Alpha is reset because finishWithAnimation fades this container to zero.
        tagCardContainer.setAlpha(1f);

        // 准备便签动画起始位置（卡片出口位置）
        tagCardContainer.setScaleX(0.5f);
        // Scale, translation and rotation start at the outlet, then the three-phase animation
        // below moves the card to the centre.
        tagCardContainer.setScaleY(0.5f);

        // 计算卡片出口相对于 root_view 的偏移量
        int[] exitLocation = new int[2];
        // Screen coordinates are used for both views so their difference is independent of
        // nesting.
        cardOutletWindow.getLocationOnScreen(exitLocation);
        int exitCenterY = exitLocation[1] + cardOutletWindow.getHeight() / 2;

        int[] rootLocation = new int[2];
        rootView.getLocationOnScreen(rootLocation);
        int rootCenterY = rootLocation[1] + rootView.getHeight() / 2;

        // Translation is measured from the card's laid-out position, which this treats as
        // root_view's vertical centre. For example, an outlet at y=1200 with height 200 has its
        // centre at 1300; a root at y=0 with height 2000 has its centre at 1000. The card
        // therefore starts 300 px lower.
        float startOffset = exitCenterY - rootCenterY;
        tagCardContainer.setTranslationY(startOffset);  // 从卡片出口位置弹出
        // Phase 1 then scales to full size and moves another 120 dp down; at density 3 that is 360
        // px, ending at startOffset+360 with an overshoot.
        tagCardContainer.setRotation(-8f);

        // 便签弹出动画
        // 1. 快速弹出 + 旋转
        tagCardContainer.animate()
            .scaleX(1f)
            .scaleY(1f)
            .translationY(startOffset + dpToPx(120))  // 飞出一段距离
            .rotation(-8f)
            .setDuration(500)
            .setInterpolator(new OvershootInterpolator(1.3f))  // 更有弹性
            .withEndAction(() -> {
                // 2. 盒子淡出
                emotionBoxContainer.animate()
                    .alpha(0f)
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(400)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> {
                        // 3. 便签回到中心 + 旋转复位
                        int tagCenterOffset = 0;

                        // Phase 3 starts only after the box has faded, then returns the card to
                        // translation 0 and rotation 0 over 1400 ms.
                        tagCardContainer.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .translationY(tagCenterOffset)
                            .rotation(0f)
                            .setDuration(1400)
                            .setInterpolator(new DecelerateInterpolator(1.5f))
                            .withEndAction(() -> {
                            // 4. 短暂停留后显示按钮
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                // Posted a second after the card settles, so the buttons never
                                // overlap the moving card.
                                showActionButtons();
                            }, 1000);  // 只停留1秒
                        })
                        .start();
                    })
                    .start();
            })
            .start();
    }

    /**
     * Called only from the end of showTagCard's animation chain.
     */
    private void showActionButtons() {
        // 便签保持在中央，淡入操作按钮
        actionButtonsContainer.setAlpha(0f);
        // Alpha is zeroed before the view becomes visible so it fades in rather than flashing at
        // full opacity.
        actionButtonsContainer.setVisibility(View.VISIBLE);
        actionButtonsContainer.animate()
            .alpha(1f)
            .setDuration(400)
            .setInterpolator(new AccelerateInterpolator())
            .start();

        // 隐藏盒子界面元素
        btnSpin.setVisibility(View.GONE);
        // With the spin button gone, no new draw can start while the card is shown; only redraw
        // brings it back.
        tvHint.setVisibility(View.GONE);
    }

    /**
     * Undoes every property showTagCard changed, so the next pop starts from the same known state.
     */
    private void hideTagCardAndButtons() {
        // 完全重置所有动画状态，只留下盒子视图
        tagCardContainer.setVisibility(View.GONE);
        tagCardContainer.setAlpha(1f);
        tagCardContainer.setScaleX(1f);
        tagCardContainer.setScaleY(1f);
        tagCardContainer.setTranslationY(0f);
        tagCardContainer.setRotation(0f);

        // INVISIBLE keeps the buttons' layout space; finishWithAnimation skips their exit
        // animation because it checks for VISIBLE.
        actionButtonsContainer.setVisibility(View.INVISIBLE);
        actionButtonsContainer.setAlpha(1f);

        // 确保盒子完全显示
        emotionBoxContainer.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(0)      // 立即恢复，不用动画
            .start();

        // 恢复按钮和提示的显示
        btnSpin.setVisibility(View.VISIBLE);       // 恢复显示，供下次使用
        // Restoring these lets redraw and a later manual press work from the same box view.
        tvHint.setVisibility(View.VISIBLE);        // 恢复显示，供下次使用
    }

    private int dpToPx(int dp) {
        // The cast truncates; 120 dp at density 2.75 gives 330.0, which becomes 330 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * 获取主播名称
     */
    private String getHostName(String hostId) {
        // Ids "1" to "8" map to fixed names; any other non-empty id gets the same name as "5".
        if (hostId == null || hostId.isEmpty()) return "主播";
        switch (hostId) {
            case "1": return "lumi";
            case "2": return "luna";
            case "3": return "kiki";
            case "4": return "nox";
            case "5": return "rex";
            case "6": return "momo";
            case "7": return "pio";
            case "8": return "miri";
            default: return "rex";
        }
    }

    /**
     * 加载主播头像
     */
    private Bitmap loadHostImage(String hostId) {
        // Same guard as showTagCard, so the null and empty cases never reach getHostName's
        // fallback text.
        if (hostId == null || hostId.isEmpty()) return null;

        try {
            // With hostId "2", the candidates below become host_luna.png, luna.png,
            // luna_avatar.png and avatar_luna.png.
            String hostName = getHostName(hostId).toLowerCase();

            // 尝试多个可能的文件名
            String[] possibleNames = {
                "host_" + hostName + ".png",          // host_lumi.png
                hostName + ".png",                    // lumi.png
                hostName + "_avatar.png",             // lumi_avatar.png
                "avatar_" + hostName + ".png"         // avatar_lumi.png
            };

            android.content.res.AssetManager assetManager = getAssets();
            // Tried in order; the first asset that opens ends the search.
            for (String filename : possibleNames) {
                try {
                    InputStream is = assetManager.open(filename);
                    // Whatever decodeStream returns, including null for undecodable data, is
                    // returned as is without trying the remaining names.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    android.util.Log.d(TAG, "✅ 加载主播头像成功: " + filename);
                    return bitmap;
                } catch (IOException e) {
                    // 尝试下一个文件名
                    continue;
                }
            }

            // 所有文件名都尝试失败
            android.util.Log.d(TAG, "⚠️ 未找到主播头像: " + hostId);
            // Reached only when every candidate failed to open.
            return null;
        } catch (Exception e) {
            android.util.Log.e(TAG, "❌ 加载主播头像失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs once from onCreate and starts the overlay and the box from invisible.
     */
    private void showWithAnimation() {
        // 初始状态
        dimOverlay.setAlpha(0f);
        emotionBoxContainer.setAlpha(0f);
        emotionBoxContainer.setScaleX(0.8f);
        emotionBoxContainer.setScaleY(0.8f);

        // 遮罩层淡入
        dimOverlay.animate()
            .alpha(1f)
            .setDuration(300)
            .setInterpolator(new AccelerateInterpolator())
            .start();

        // 盒子弹入
        emotionBoxContainer.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(400)
            .setInterpolator(new OvershootInterpolator(1.2f))
            .start();
    }

    /**
     * All exit paths come here; it fades the views in parallel and only the card animation's end
     * action closes the activity.
     */
    private void finishWithAnimation() {
        overridePendingTransition(0, 0);

        // 遮罩层淡出
        dimOverlay.animate()
            .alpha(0f)
            .setDuration(200)
            .setInterpolator(new AccelerateInterpolator())
            .start();

        // 盒子淡出缩小
        emotionBoxContainer.animate()
            .alpha(0f)
            .scaleX(0.9f)
            .scaleY(0.9f)
            .setDuration(250)
            .setInterpolator(new AccelerateInterpolator())
            .start();

        // Runs even when the card is hidden, because its 300 ms end action is what calls finish;
        // it is the longest of these animations.
        tagCardContainer.animate()
            .translationY(dpToPx(200))
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(new AccelerateInterpolator())
            .withEndAction(() -> {
                finish();
                // Repeated after finish so the closing transition is also suppressed.
                overridePendingTransition(0, 0);
            })
            .start();

        // Skipped while the buttons are INVISIBLE, after keep or before any card appeared.
        if (actionButtonsContainer.getVisibility() == View.VISIBLE) {
            actionButtonsContainer.animate()
                .translationY(dpToPx(200))
                .alpha(0f)
                .setDuration(300)
                .setStartDelay(50)
                .setInterpolator(new AccelerateInterpolator())
                .start();
        }
    }

    /**
     * 显示收下确认保存对话框
     */
    private void showKeepConfirmationDialog(String content) {
        keepConfirmationDialog = new Dialog(this, R.style.WarmDialogStyle);
        keepConfirmationDialog.setContentView(R.layout.dialog_keep_tag_confirmation);
        // Not cancelable, so back and outside taps are ignored; only the three buttons below close
        // it.
        keepConfirmationDialog.setCancelable(false);

        // 设置窗口属性
        Window window = keepConfirmationDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = android.view.Gravity.CENTER;
            // On a 1080 px wide screen the dialog gets 918 px.
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setAttributes(params);
        }

        // 设置便签预览
        TextView tvTagPreview = keepConfirmationDialog.findViewById(R.id.tv_tag_preview);
        // Each view is null-checked, so a layout without one of them simply drops that control.
        if (tvTagPreview != null) {
            tvTagPreview.setText(content);
        }

        // 设置查看我的便签按钮
        Button btnViewTags = keepConfirmationDialog.findViewById(R.id.btn_view_tags);
        if (btnViewTags != null) {
            // Returning false leaves the event unconsumed, so the click listener below still fires
            // after the press effect.
            btnViewTags.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                        v.setAlpha(0.9f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        v.setAlpha(1f);
                        break;
                }
                return false;
            });

            btnViewTags.setOnClickListener(v -> {
                android.util.Log.d(TAG, "✨ [EmotionBox] 查看情绪便签列表");
                // Dismissal fades over 200 ms while the list activity starts and this one begins
                // closing straight away.
                dismissKeepConfirmationDialog();
                // 启动情绪便签列表Activity
                Intent intent = new Intent(EmotionBoxActivity.this, EmotionTagListActivity.class);
                startActivity(intent);
                finishWithAnimation();
            });
        }

        // 设置直接分享按钮
        Button btnShare = keepConfirmationDialog.findViewById(R.id.btn_share);
        if (btnShare != null) {
            btnShare.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                        v.setAlpha(0.9f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        v.setAlpha(1f);
                        break;
                }
                return false;
            });

            btnShare.setOnClickListener(v -> {
                android.util.Log.d(TAG, "📤 [EmotionBox] 直接分享情绪便签");
                dismissKeepConfirmationDialog();
                // Reads the fields rather than the dialog's argument; both hold the same phrase
                // because the dialog was opened with currentContent.
                shareTagDirectly(currentContent, currentHostId);
                finishWithAnimation();
            });
        }

        // 设置关闭按钮
        Button btnClose = keepConfirmationDialog.findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                        v.setAlpha(0.9f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        v.setAlpha(1f);
                        break;
                }
                return false;
            });

            btnClose.setOnClickListener(v -> {
                android.util.Log.d(TAG, "❌ [EmotionBox] 关闭确认对话框");
                dismissKeepConfirmationDialog();
                finishWithAnimation();
            });
        }

        // The decor view exists once the dialog is shown, so its entrance animation is set up
        // after this call.
        keepConfirmationDialog.show();

        // 对话框显示动画
        if (keepConfirmationDialog.getWindow() != null) {
            View decorView = keepConfirmationDialog.getWindow().getDecorView();
            decorView.setScaleX(0.8f);
            decorView.setScaleY(0.8f);
            decorView.setAlpha(0f);
            decorView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator(1.2f))
                .start();
        }
    }

    /**
     * 关闭确认对话框
     */
    private void dismissKeepConfirmationDialog() {
        // Guarded so a second call after dismissal does nothing; the reference is cleared only
        // when the fade ends.
        if (keepConfirmationDialog != null && keepConfirmationDialog.isShowing()) {
            keepConfirmationDialog.getWindow().getDecorView().animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction(() -> {
                    keepConfirmationDialog.dismiss();
                    keepConfirmationDialog = null;
                })
                .start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理对话框
        if (keepConfirmationDialog != null && keepConfirmationDialog.isShowing()) {
            // Dismisses a still-open dialog so its window does not outlive the activity.
            keepConfirmationDialog.dismiss();
        }
    }

    /**
     * 直接分享情绪便签
     */
    private void shareTagDirectly(String content, String hostId) {
        // Renders the card image with the avatar, writes it as a PNG to the cache folder and hands
        // it to the system chooser; any failure shows a toast.
        try {
            // 生成分享图片
            Bitmap shareImage = EmotionTagShareGenerator.generateShareImage(
                this,
                content,
                loadHostImage(hostId)
            );

            // 保存到临时文件并分享
            File imageFile = saveBitmapToTempFile(shareImage);

            if (imageFile != null) {
                // A null file means the write failed, reported with its own toast.
                shareImage(imageFile);
            } else {
                Toast.makeText(this, "生成分享图片失败", Toast.LENGTH_SHORT).show();
            }

            // 释放 Bitmap
            if (shareImage != null && !shareImage.isRecycled()) {
                // The PNG is already on disk when the chooser starts, so the bitmap is released.
                shareImage.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存图片到临时文件
     */
    private File saveBitmapToTempFile(Bitmap bitmap) {
        try {
            File cacheDir = getCacheDir();
            // A new uniquely named file is made in the cache folder on every share.
            File tempFile = File.createTempFile("emotion_tag_", ".png", cacheDir);

            FileOutputStream fos = new FileOutputStream(tempFile);
            // PNG is lossless, so the quality argument of 100 has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            return tempFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 使用系统分享
     */
    private void shareImage(File imageFile) {
        try {
            // The authority must match a FileProvider declared for this package, and the cache
            // file must lie in a path it exposes; otherwise this throws and the catch below shows
            // a toast.
            Uri imageUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                imageFile
            );

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // Grants the receiving app read access to the content URI, which it cannot open
            // otherwise.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // A chooser is always shown, even when only one app handles image/png.
            startActivity(Intent.createChooser(shareIntent, "分享情绪便签"));

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
