/*
 * Builds in code a speech-bubble panel with two rows: a round avatar beside a bold phase label,
 * then a horizontal 0–100 progress bar, a percentage text and a text button. setHost loads the
 * avatar through Glide, updateProgress sets the bar, percentage and label together from a 0–1
 * fraction, and the button only forwards taps to the registered OnCloseClickListener.
 */
package com.selvifen.zoocast.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.Host;
import com.bumptech.glide.Glide;

public class CheckReplyProgressView extends FrameLayout {
    private ImageView avatarView;
    private TextView phaseTextView;
    private ProgressBar progressBar;
    private TextView percentTextView;
    private TextView closeButton;
    private OnCloseClickListener onCloseClickListener;
    private Host host;
    
    /**
     * Implemented by the owner to react to the button; the view does not hide or remove itself.
     */
    public interface OnCloseClickListener {
        void onCloseClick();
    }
    
    public CheckReplyProgressView(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * Truncates toward zero, e.g. 6 dp at density 2.75 gives 16 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
    
    private void init(Context context) {
        // 创建主容器
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // 使用专门的气泡带小三角形背景
        container.setBackgroundResource(R.drawable.bubble_with_arrow);
        // 设置padding：顶部留出更多空间给小三角形
        container.setPadding(dpToPx(20), dpToPx(24), dpToPx(20), dpToPx(16));
        // MATCH_PARENT width makes the bubble as wide as this FrameLayout; the height follows the
        // two rows.
        container.setLayoutParams(new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ));
        
        // 第一排：头像 + 阶段文本
        LinearLayout avatarPhaseRow = new LinearLayout(context);
        avatarPhaseRow.setOrientation(LinearLayout.HORIZONTAL);
        avatarPhaseRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams avatarRowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        avatarRowParams.bottomMargin = dpToPx(10);
        avatarPhaseRow.setLayoutParams(avatarRowParams);
        
        // 头像 (40x40dp)
        avatarView = new ImageView(context);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
            dpToPx(40), dpToPx(40)
        );
        avatarParams.rightMargin = dpToPx(12);
        avatarView.setLayoutParams(avatarParams);
        // CENTER_CROP fills the 40 dp square, and the circleCrop in setHost then gives the round
        // shape.
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        // 阶段文本
        phaseTextView = new TextView(context);
        phaseTextView.setTextColor(0xFFFFFFFF);
        phaseTextView.setTextSize(14);
        phaseTextView.setTypeface(null, android.graphics.Typeface.BOLD);
        // Width 0 with weight 1 lets the label take all the space left after the 40 dp avatar and
        // its 12 dp margin.
        LinearLayout.LayoutParams phaseParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        phaseTextView.setLayoutParams(phaseParams);
        
        avatarPhaseRow.addView(avatarView);
        avatarPhaseRow.addView(phaseTextView);
        
        // 第二排：进度条 + 百分比 + 关闭按钮
        LinearLayout progressRow = new LinearLayout(context);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams progressRowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        progressRow.setLayoutParams(progressRowParams);
        
        // 进度条
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Same weight approach: the bar stretches over whatever the percentage text and button
        // leave at their natural widths.
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            0, dpToPx(6), 1.0f
        );
        progressParams.rightMargin = dpToPx(10);
        progressBar.setLayoutParams(progressParams);
        // Max 100 matches the integer percent computed in updateProgress.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // 设置白色进度条drawable
        progressBar.setProgressDrawable(
            context.getResources().getDrawable(R.drawable.progress_white)
        );
        
        // 百分比文本
        percentTextView = new TextView(context);
        percentTextView.setTextColor(0xCCFFFFFF);
        percentTextView.setTextSize(11);
        percentTextView.setText("0%");
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        percentParams.rightMargin = dpToPx(10);
        percentTextView.setLayoutParams(percentParams);
        
        // 关闭按钮 - 使用文字按钮
        closeButton = new TextView(context);
        closeButton.setText("收至我的回信");
        closeButton.setTextColor(0xE6FFFFFF);
        closeButton.setTextSize(12);
        closeButton.setTypeface(null, android.graphics.Typeface.BOLD);
        closeButton.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
        // 设置半透明白色背景
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(dpToPx(20));
        bg.setColor(0x33FFFFFF);
        closeButton.setBackground(bg);
        // The listener is read on each tap, so one set after construction still takes effect; with
        // none set, a tap does nothing.
        closeButton.setOnClickListener(v -> {
            if (onCloseClickListener != null) {
                onCloseClickListener.onCloseClick();
            }
        });
        
        progressRow.addView(progressBar);
        progressRow.addView(percentTextView);
        progressRow.addView(closeButton);
        
        // 添加到容器
        container.addView(avatarPhaseRow);
        container.addView(progressRow);
        
        // 添加到主视图
        addView(container);
    }
    
    public void setHost(Host host) {
        this.host = host;
        // A null host only clears the field and leaves whatever avatar was shown before.
        if (host != null) {
            // 加载头像
            String avatarUrl = host.getAvatarUrl();
            // A null or empty URL loads the bundled avatar directly; a URL that fails to load
            // falls back to the same image through error.
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                Glide.with(getContext())
                    .load(avatarUrl)
                    .circleCrop()
                    .error(R.drawable.avatar)
                    .into(avatarView);
            } else {
                // 加载默认头像
                Glide.with(getContext())
                    .load(R.drawable.avatar)
                    .circleCrop()
                    .into(avatarView);
            }
        }
    }
    
    public void updateProgress(double progress, String phase) {
        // Expects a 0–1 fraction and truncates, so 0.756 gives 75. ProgressBar clamps values
        // outside 0..100, but the text still shows the raw number, e.g. 1.2 gives 120%.
        int progressPercent = (int) (progress * 100);
        progressBar.setProgress(progressPercent);
        percentTextView.setText(progressPercent + "%");
        phaseTextView.setText(phase);
    }
    
    public void setOnCloseClickListener(OnCloseClickListener listener) {
        this.onCloseClickListener = listener;
    }
}
