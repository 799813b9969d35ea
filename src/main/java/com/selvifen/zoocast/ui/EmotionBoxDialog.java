/*
 * Runs a full-screen, transparent "draw a note" dialog. The spin button calls spinAction, which
 * takes a random phrase and host id from EmotionTagManager and stores them in currentContent and
 * currentHostId. About 300 ms later showTagCard pops the card out, fades the box away and lets the
 * card settle, then showActionButtons reveals send, keep and redraw. Redraw resets everything
 * through hideTagCardAndButtons and spins again after 300 ms. Keep dismisses the dialog, while
 * send passes the stored pair to the listener and leaves the dialog open.
 */
package com.selvifen.zoocast.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.manager.EmotionTagManager;

public class EmotionBoxDialog extends Dialog {
    
    /**
     * Callbacks to the host screen; onSendToHost receives the phrase and host id of the current
     * draw.
     */
    public interface OnActionListener {
        void onSendToHost(String content, String hostId);
        void onOpenMyPlanet();
    }

    private OnActionListener listener;
    /**
     * Filled by spinAction from the manager's array and read by the send button and showTagCard;
     * both stay null until the first spin, so send does nothing before then.
     */
    private String currentContent;
    private String currentHostId;
    
    private FrameLayout cardOutletWindow;
    private FrameLayout tagCardContainer;
    private EmotionTagCardView tagCardView;
    private LinearLayout actionButtonsContainer;
    private View emotionBoxContainer;
    private TextView tvTitle;
    private TextView tvHint;

    // 抽卡大圆按钮
    private BigRoundButton btnSpin;

    private EmotionTagManager emotionTagManager;

    /**
     * The listener may be null, and the send click checks for that before calling it.
     */
    public EmotionBoxDialog(@NonNull Context context, OnActionListener listener) {
        super(context, R.style.TransparentDialog);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, otherwise the call
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // MATCH_PARENT on both axes makes the transparent dialog cover the whole screen as an
            // overlay.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        setContentView(R.layout.dialog_emotion_box);
        // The box (title, outlet, spin button) is faded in showTagCard and reset in
        // hideTagCardAndButtons; the card and the action buttons lie outside it.
        emotionBoxContainer = findViewById(R.id.emotion_box_container);
        emotionTagManager = EmotionTagManager.getInstance(getContext());

        setupViews();
    }

    private void setupViews() {
        btnSpin = findViewById(R.id.btn_spin);
        cardOutletWindow = findViewById(R.id.card_outlet_window);
        tagCardContainer = findViewById(R.id.tag_card_container);
        tagCardView = findViewById(R.id.tag_card_view);
        actionButtonsContainer = findViewById(R.id.action_buttons_container);
        tvTitle = findViewById(R.id.tv_title);
        tvHint = findViewById(R.id.tv_hint);

        // The round button reports a spin through this listener, so every draw starts in
        // spinAction.
        btnSpin.setOnSpinListener(this::spinAction);

        setupActionButtons();
    }

    private void setupActionButtons() {
        Button btnSendToHost = findViewById(R.id.btn_send_to_host);
        Button btnKeep = findViewById(R.id.btn_keep);
        Button btnRedraw = findViewById(R.id.btn_redraw);

        // Needs a drawn phrase (currentContent non-null); currentHostId is passed as is and may be
        // null.
        btnSendToHost.setOnClickListener(v -> {
            if (listener != null && currentContent != null) {
                listener.onSendToHost(currentContent, currentHostId);
            }
        });

        btnKeep.setOnClickListener(v -> {
            Log.d("EmotionBox", "✅ 收下便签: " + currentContent);
            dismiss();
        });

        // Resets the card and buttons at once, then starts a new draw 300 ms later on the main
        // thread.
        btnRedraw.setOnClickListener(v -> {
            hideTagCardAndButtons();
            new Handler(Looper.getMainLooper()).postDelayed(this::spinAction, 300);
        });
    }

    private void spinAction() {
        Log.d("EmotionBox", "🎰 开始抽卡...");

        btnSpin.animatePress(5);

        // Expects at least two entries: [0] is the phrase, [1] is the host id.
        String[] emotionData = emotionTagManager.getRandomEmotionPhrase();
        currentContent = emotionData[0];
        currentHostId = emotionData[1];

        Log.d("EmotionBox", "📝 抽到文案: " + currentContent + ", 主播ID: " + currentHostId);

        // The card appears 300 ms after the draw, giving the press animation time to play first.
        new Handler(Looper.getMainLooper()).postDelayed(this::showTagCard, 300);
    }

    private void showTagCard() {
        Log.d("EmotionBox", "✨ 显示便签卡片");

        if (tagCardView != null && currentContent != null) {
            tagCardView.setContent(currentContent);
        }

        // The card starts half size, tilted −8° and 120 dp below its final spot (240 px at density
        // 2.0). Step one only scales it to full size with an overshoot, keeping lift and tilt.
        // Step two fades the box out over 400 ms. Step three slides the card to 0 and straightens
        // it over 1400 ms. About 1000 ms later the buttons appear, roughly 3.6 s after the spin.
        int restingLiftDp = 120;

        tagCardContainer.setVisibility(View.VISIBLE);
        tagCardContainer.setAlpha(1f);
        tagCardContainer.setScaleX(0.5f);
        tagCardContainer.setScaleY(0.5f);
        tagCardContainer.setTranslationY(dpToPx(restingLiftDp));
        tagCardContainer.setRotation(-8f);

        tagCardContainer.animate()
                .scaleX(1.0f).scaleY(1.0f)
                .translationY(dpToPx(restingLiftDp))
                .rotation(-8f)
                .setDuration(500)
                .setInterpolator(new OvershootInterpolator(1.3f))
                .withEndAction(() -> {
                    emotionBoxContainer.animate()
                            .alpha(0f)
                            .setDuration(400)
                            .setInterpolator(new AccelerateInterpolator())
                            .withEndAction(() -> {
                                tagCardContainer.animate()
                                        .scaleX(1.0f).scaleY(1.0f)
                                        .translationY(0f)
                                        .rotation(0f)
                                        .setDuration(1400)
                                        .setInterpolator(new DecelerateInterpolator(1.5f))
                                        .withEndAction(() -> {
                                            new Handler(Looper.getMainLooper()).postDelayed(
                                                    this::showActionButtons, 1000);
                                        })
                                        .start();
                            })
                            .start();
                })
                .start();

    }

    /**
     * Fades the buttons in over 400 ms and hides the spin button and hint; hideTagCardAndButtons
     * brings both back.
     */
    private void showActionButtons() {
        actionButtonsContainer.setVisibility(View.VISIBLE);
        actionButtonsContainer.setAlpha(0f);
        actionButtonsContainer.animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        btnSpin.setVisibility(View.GONE);
        tvHint.setVisibility(View.GONE);
    }

    /**
     * Returns every card transform to identity, so the next showTagCard starts cleanly from its
     * own starting values.
     */
    private void hideTagCardAndButtons() {
        tagCardContainer.setVisibility(View.GONE);
        tagCardContainer.setAlpha(1f);
        tagCardContainer.setScaleX(1.0f);
        tagCardContainer.setScaleY(1.0f);
        tagCardContainer.setTranslationY(0f);
        tagCardContainer.setRotation(0f);

        actionButtonsContainer.setVisibility(View.GONE);
        actionButtonsContainer.setAlpha(1f);

        // A zero-length alpha animation replaces any running fade on the box and shows it fully at
        // once.
        emotionBoxContainer.animate().alpha(1f).setDuration(0).start();

        btnSpin.setVisibility(View.VISIBLE);
        tvHint.setVisibility(View.VISIBLE);
    }

    /**
     * The result is truncated: 120 dp at density 2.625 gives 315 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }
}
