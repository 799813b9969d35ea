/*
 * Draws five rounded, bottom-aligned bars whose heights are fractions of the view height, as an
 * indicator with three states. startAnimation randomises each bar's start and peak and runs an
 * endlessly repeating 500 ms ValueAnimator whose update listener recomputes every height and
 * invalidates. pauseAnimation cancels it and restores the base heights, while stopAnimation
 * cancels it and hides the view. The state field makes a repeated call to the same transition a
 * no-op, and onDraw skips drawing while stopped. The view measures itself as a square.
 */
package com.selvifen.zoocast.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class AudioAnimationView extends View {
    
    // 音频动画状态枚举
    public enum AnimationState {
        STOPPED,    // 停止状态 - 隐藏
        PAUSED,     // 暂停状态 - 固定高度
        PLAYING     // 播放状态 - 动画效果
    }
    
    // 音频条数量
    private static final int AUDIO_BAR_COUNT = 5;
    
    // 音频条宽度（占容器宽度的比例）
    private static final float AUDIO_BAR_WIDTH_FACTOR = 0.10f;
    
    // 音频条之间间距（与宽度的比例）
    private static final float AUDIO_BAR_SPACING_FACTOR = 0.5f;
    
    // 音频条圆角（占容器宽度的比例）
    private static final float AUDIO_BAR_CORNER_RADIUS_FACTOR = 0.02f;
    
    // 音频条高度（占容器高度的比例）
    private static final float[] AUDIO_BAR_HEIGHT_FACTORS = {0.20f, 0.30f, 0.50f, 0.30f, 0.20f};
    
    // 默认透明度
    private static final float DEFAULT_ALPHA = 0.5f;
    
    // 画笔
    private Paint audioBarPaint;
    
    // 音频条颜色
    private int audioBarColor = Color.WHITE;
    
    // 当前透明度
    private float alpha = DEFAULT_ALPHA;
    
    // 动画状态
    private AnimationState currentState = AnimationState.STOPPED;
    
    // 动画计算
    private ValueAnimator audioAnimator;
    /**
     * All four arrays are indexed by bar and hold fractions of the view height, not pixels; the
     * animator writes audioBarHeights every frame from the start and max arrays, and onDraw
     * multiplies it by getHeight.
     */
    private float[] audioBarHeights = new float[AUDIO_BAR_COUNT];
    private float[] audioBarStartHeights = new float[AUDIO_BAR_COUNT];
    /**
     * Chooses which of the two three-phase cycles in the update listener a bar follows.
     */
    private boolean[] audioBarGrowing = new boolean[AUDIO_BAR_COUNT];
    private float[] audioBarMaxHeights = new float[AUDIO_BAR_COUNT];
    
    // 随机数生成器
    private Random random = new Random();
    
    public AudioAnimationView(Context context) {
        super(context);
        init();
    }
    
    public AudioAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public AudioAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        // 初始化画笔
        audioBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        audioBarPaint.setStyle(Paint.Style.FILL);
        // alpha already holds DEFAULT_ALPHA here because field initializers run before the
        // constructor body calls init.
        updatePaintColor();
        
        // 初始化音频条高度（根据比例）
        for (int i = 0; i < AUDIO_BAR_COUNT; i++) {
            // These values matter only until startAnimation, which replaces the start, direction
            // and peak of every bar.
            audioBarHeights[i] = AUDIO_BAR_HEIGHT_FACTORS[i];
            audioBarStartHeights[i] = AUDIO_BAR_HEIGHT_FACTORS[i];
            audioBarGrowing[i] = random.nextBoolean();
            audioBarMaxHeights[i] = AUDIO_BAR_HEIGHT_FACTORS[i] * (0.5f + random.nextFloat() * 0.5f);
        }
        
        // 默认隐藏动画视图
        setVisibility(GONE);
    }
    
    /**
     * 设置音频条颜色
     */
    public void setAudioBarColor(int color) {
        this.audioBarColor = color;
        updatePaintColor();
        invalidate();
    }
    
    /**
     * 设置透明度（0-1之间）
     */
    @Override
    public void setAlpha(float alpha) {
        // Overrides View.setAlpha without calling super, so the view's own alpha stays unchanged;
        // the value, clamped to 0..1, goes into the paint colour instead, e.g. 1.4 becomes 1 and
        // an alpha byte of 255.
        this.alpha = Math.max(0, Math.min(1, alpha));
        updatePaintColor();
        invalidate();
    }
    
    /**
     * 更新画笔颜色
     */
    private void updatePaintColor() {
        // Keeps the RGB of audioBarColor but replaces its alpha byte with alpha*255 truncated, so
        // the default 0.5 gives 127; any alpha in the colour passed to setAudioBarColor is
        // ignored.
        int color = Color.argb(
            (int)(alpha * 255),
            Color.red(audioBarColor),
            Color.green(audioBarColor),
            Color.blue(audioBarColor)
        );
        audioBarPaint.setColor(color);
    }
    
    /**
     * 开始播放动画（PLAYING状态）
     */
    public void startAnimation() {
        if (currentState == AnimationState.PLAYING) {
            return;
        }
        
        currentState = AnimationState.PLAYING;
        setVisibility(VISIBLE);
        
        // 重新初始化一些随机状态
        for (int i = 0; i < AUDIO_BAR_COUNT; i++) {
            // Start heights are 20–80% and peaks 50–100% of the bar's base factor, e.g. bar 2
            // (factor 0.5) may get start 0.2 and peak 0.4. Even-indexed bars grow first and odd
            // ones shrink first, so neighbours move in opposite directions.
            audioBarStartHeights[i] = AUDIO_BAR_HEIGHT_FACTORS[i] * (0.2f + random.nextFloat() * 0.6f);
            audioBarGrowing[i] = (i % 2 == 0);
            audioBarMaxHeights[i] = AUDIO_BAR_HEIGHT_FACTORS[i] * (0.5f + random.nextFloat() * 0.5f);
            audioBarHeights[i] = audioBarStartHeights[i];
        }
        
        // 取消之前的动画
        if (audioAnimator != null) {
            audioAnimator.cancel();
        }
        
        // 创建新的动画
        audioAnimator = ValueAnimator.ofFloat(0, 1);
        // Each cycle maps fraction 0..1 linearly over 500 ms and repeats until pauseAnimation or
        // stopAnimation cancels it.
        audioAnimator.setDuration(500); // 动画周期
        audioAnimator.setRepeatCount(ValueAnimator.INFINITE);
        audioAnimator.setInterpolator(new LinearInterpolator());
        
        audioAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                
                // 为每个音频条计算高度
                for (int i = 0; i < AUDIO_BAR_COUNT; i++) {
                    float startHeight = audioBarStartHeights[i];
                    float maxHeight = audioBarMaxHeights[i];
                    
                    if (audioBarGrowing[i]) {
                        // 从初始高度到最大高度，然后到0，再到初始高度的循环
                        float firstPhase = (maxHeight - startHeight) / (maxHeight * 2);
                        float secondPhase = maxHeight / (maxHeight * 2);
                        float thirdPhase = startHeight / (maxHeight * 2);
                        
                        if (fraction <= firstPhase) {
                            // 第一阶段：从初始高度到最大高度
                            float progress = fraction / firstPhase;
                            audioBarHeights[i] = startHeight + (maxHeight - startHeight) * progress;
                        } else if (fraction <= firstPhase + secondPhase) {
                            // 第二阶段：从最大高度到0
                            float progress = (fraction - firstPhase) / secondPhase;
                            audioBarHeights[i] = maxHeight * (1 - progress);
                        } else {
                            // 第三阶段：从0到初始高度
                            float progress = (fraction - firstPhase - secondPhase) / thirdPhase;
                            audioBarHeights[i] = startHeight * progress;
                        }
                    } else {
                        // 从初始高度到0，然后到最大高度，再到初始高度的循环
                        float firstPhase = startHeight / (maxHeight * 2);
                        float secondPhase = maxHeight / (maxHeight * 2);
                        float thirdPhase = (maxHeight - startHeight) / (maxHeight * 2);
                        
                        if (fraction <= firstPhase) {
                            // 第一阶段：从初始高度到0
                            float progress = fraction / firstPhase;
                            audioBarHeights[i] = startHeight * (1 - progress);
                        } else if (fraction <= firstPhase + secondPhase) {
                            // 第二阶段：从0到最大高度
                            float progress = (fraction - firstPhase) / secondPhase;
                            audioBarHeights[i] = maxHeight * progress;
                        } else {
                            // 第三阶段：从最大高度到初始高度
                            float progress = (fraction - firstPhase - secondPhase) / thirdPhase;
                            audioBarHeights[i] = maxHeight - (maxHeight - startHeight) * progress;
                        }
                    }
                }
                
                // Redraws once per frame, after all five heights are updated.
                invalidate();
            }
        });
        
        audioAnimator.start();
    }
    
    /**
     * 暂停播放动画（PAUSED状态）
     */
    public void pauseAnimation() {
        if (currentState == AnimationState.PAUSED) {
            return;
        }
        
        currentState = AnimationState.PAUSED;
        setVisibility(VISIBLE);
        
        // 取消动画
        if (audioAnimator != null) {
            audioAnimator.cancel();
            audioAnimator = null;
        }
        
        // 设置为暂停高度（保持原有高度）
        for (int i = 0; i < AUDIO_BAR_COUNT; i++) {
            // Pause shows the fixed base shape (0.2, 0.3, 0.5, 0.3, 0.2 of the height) rather than
            // freezing the last animated frame.
            audioBarHeights[i] = AUDIO_BAR_HEIGHT_FACTORS[i];
        }
        invalidate();
    }
    
    /**
     * 停止动画（STOPPED状态）
     */
    public void stopAnimation() {
        if (currentState == AnimationState.STOPPED) {
            return;
        }
        
        currentState = AnimationState.STOPPED;
        // No invalidate follows because the view becomes GONE and onDraw returns early while
        // stopped.
        setVisibility(GONE);
        
        // 取消动画
        if (audioAnimator != null) {
            audioAnimator.cancel();
            audioAnimator = null;
        }
        
        // 重置高度
        for (int i = 0; i < AUDIO_BAR_COUNT; i++) {
            audioBarHeights[i] = AUDIO_BAR_HEIGHT_FACTORS[i];
            audioBarStartHeights[i] = AUDIO_BAR_HEIGHT_FACTORS[i];
        }
    }
    
    /**
     * 获取当前状态
     */
    public AnimationState getCurrentState() {
        return currentState;
    }
    
    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        return currentState == AnimationState.PLAYING;
    }
    
    /**
     * 是否处于暂停状态
     */
    public boolean isPaused() {
        return currentState == AnimationState.PAUSED;
    }
    
    /**
     * 是否处于停止状态
     */
    public boolean isStopped() {
        return currentState == AnimationState.STOPPED;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the two offered sizes for both sides, e.g. 120x80 px gives 80x80.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // 确保宽高相等，实现正方形
        int size = Math.min(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        );
        
        setMeasuredDimension(size, size);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (currentState == AnimationState.STOPPED) {
            return;
        }
        
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Bars are centred horizontally: at 100 px width each bar is 10 wide with 5 px gaps, total
        // 5*10+4*5 = 70, so the first starts at x = 15 and the corner radius is 2.
        float centerX = viewWidth / 2;
        
        // 计算音频条总宽度（根据比例）
        float audioBarWidth = viewWidth * AUDIO_BAR_WIDTH_FACTOR;
        float spacing = audioBarWidth * AUDIO_BAR_SPACING_FACTOR;
        float totalWidth = audioBarWidth * AUDIO_BAR_COUNT + spacing * (AUDIO_BAR_COUNT - 1);
        
        // 计算起始X坐标
        float startX = centerX - totalWidth / 2;
        float barSpacing = audioBarWidth + spacing;
        float cornerRadius = viewWidth * AUDIO_BAR_CORNER_RADIUS_FACTOR;
        
        // 绘制每个音频条（底部对齐）
        for (int i = 0; i < AUDIO_BAR_COUNT; i++) {
            float barHeight = audioBarHeights[i] * viewHeight;
            float barX = startX + i * barSpacing;
            // Bars grow upward from the bottom edge, so barBottom always equals viewHeight.
            float barTop = viewHeight - barHeight;
            float barBottom = barTop + barHeight;
            
            RectF barRect = new RectF(
                barX,
                barTop,
                barX + audioBarWidth,
                barBottom
            );
            
            canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, audioBarPaint);
        }
    }
    
    /**
     * 设置动画持续时间
     */
    public void setAnimationDuration(long duration) {
        // Changes only the running animator; startAnimation builds a new one at 500 ms, so this
        // value does not survive a pause or stop followed by a restart.
        if (audioAnimator != null && currentState == AnimationState.PLAYING) {
            audioAnimator.setDuration(duration);
        }
    }
    
    /**
     * 获取动画持续时间
     */
    public long getAnimationDuration() {
        if (audioAnimator != null) {
            return audioAnimator.getDuration();
        }
        // With no animator, before the first start or after pause or stop, it reports the 500 ms
        // that startAnimation uses.
        return 500;
    }
}
