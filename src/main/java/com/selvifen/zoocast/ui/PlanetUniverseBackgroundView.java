/*
 * Draws the page backdrop: a solid fill, a radial halo in the upper quarter, and 30 to 49 randomly
 * placed stars whose alpha rises and falls. onSizeChanged rebuilds the halo shader and the star
 * set for the new size and starts the twinkle loop. Each loop tick changes every star's alpha,
 * invalidates, and reposts the same Runnable after 50 ms. Attaching to and detaching from the
 * window start and stop the loop, and the isAnimating flag keeps only one loop running.
 */
package com.selvifen.zoocast.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.selvifen.zoocast.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlanetUniverseBackgroundView extends View {
    
    private Paint backgroundPaint;
    private Paint haloPaint;
    private Paint starPaint;
    
    private Random random = new Random();
    
    // 光晕渐变颜色
    private static final int HALO_CENTER_COLOR = Color.parseColor("#66409F");
    /**
     * A fully transparent edge makes the halo fade into the background with no visible rim.
     */
    private static final int HALO_EDGE_COLOR = Color.parseColor("#00000000");
    
    // 星点数量和位置
    private List<Star> stars = new ArrayList<>();
    
    /**
     * Makes onDraw return at once if it is entered again while a draw is in progress.
     */
    private boolean isDrawing = false;
    /**
     * Guards startTwinkleAnimation so that calls from both onSizeChanged and onAttachedToWindow
     * run only one loop.
     */
    private boolean isAnimating = false;
    /**
     * Kept as one instance so removeCallbacks in stopTwinkleAnimation can find the pending post.
     */
    private final Runnable twinkleStep = this::updateStarTwinkle;
    /**
     * Milliseconds between ticks; an alpha step of 0.02 crosses the 0 to 0.5 range in 25 ticks,
     * about 1.25 s each way.
     */
    private static final int TWINKLE_DELAY = 50;
    
    public PlanetUniverseBackgroundView(Context context) {
        super(context);
        init();
    }
    
    public PlanetUniverseBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public PlanetUniverseBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(getResources().getColor(R.color.app_background_dark));
        backgroundPaint.setStyle(Paint.Style.FILL);
        
        haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        haloPaint.setStyle(Paint.Style.FILL);
        
        starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        starPaint.setStyle(Paint.Style.FILL);
        starPaint.setColor(Color.WHITE);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // 初始化光晕渐变
        RadialGradient halo = new RadialGradient(
            w / 2f,
            h / 4f,
            Math.max(w, h) / 3f,
            new int[]{HALO_CENTER_COLOR, HALO_EDGE_COLOR},
            new float[]{0f, 1f},
            Shader.TileMode.CLAMP
        );
        // Example: at 1080x1920 the halo centers at (540, 480) with radius 640; onDraw draws a
        // circle of the same geometry, so the gradient reaches transparency at the circle's edge.
        haloPaint.setShader(halo);
        
        // 初始化星点
        initStars(w, h);
        
        // 启动星点闪烁动画
        startTwinkleAnimation();
    }
    
    /**
     * 初始化星点
     */
    private void initStars(int width, int height) {
        // Stars are regenerated on every size change, so their positions are random again after a
        // resize.
        stars.clear();
        int numStars = 30 + random.nextInt(20); // 30-49个星点
        
        for (int i = 0; i < numStars; i++) {
            Star star = new Star();
            star.x = random.nextFloat() * width;
            star.y = random.nextFloat() * height;
            // Radius ranges from 2 px up to just under 6.5 px.
            star.radius = 2 + random.nextFloat() * 4.5f; // 2-6.5px
            star.alpha = 0.0f + random.nextFloat() * 0.5f; // 0-50%
            star.delta = random.nextBoolean() ? 0.02f : -0.02f; // 变化步长
            stars.add(star);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (isDrawing) {
            return;
        }
        isDrawing = true;
        
        try {
            // 绘制背景纯色
            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
            
            // 绘制光晕
            canvas.drawCircle(getWidth() / 2f, getHeight() / 4f, Math.max(getWidth(), getHeight()) / 3f, haloPaint);
            
            // 绘制星点
            for (Star star : stars) {
                // Alpha is capped at 0.5, so stars reach at most 127 of 255.
                starPaint.setAlpha((int) (255 * star.alpha));
                canvas.drawCircle(star.x, star.y, star.radius, starPaint);
            }
            
            // 重置星点Alpha
            starPaint.setAlpha(255);
        } finally {
            isDrawing = false;
        }
    }
    
    /**
     * 启动星点闪烁动画
     */
    private void startTwinkleAnimation() {
        // Already running: returning avoids a second self-reposting chain that would double the
        // twinkle speed.
        if (isAnimating) {
            return;
        }
        isAnimating = true;
        updateStarTwinkle();
    }
    
    /**
     * 更新星点闪烁效果
     */
    private void updateStarTwinkle() {
        if (!isAnimating) {
            return;
        }
        
        for (Star star : stars) {
            // Alpha is clamped at 0 and 0.5 and the step direction flips at each bound, so every
            // star bounces between the two limits.
            star.alpha += star.delta;
            if (star.alpha > 0.5f) {
                star.alpha = 0.5f;
                star.delta = -0.02f;
            } else if (star.alpha < 0.0f) {
                star.alpha = 0.0f;
                star.delta = 0.02f;
            }
        }
        // Each tick schedules a redraw and then reposts itself; the isAnimating check at the top
        // ends the chain once the view is stopped.
        invalidate();
        
        // 使用 View 的 postDelayed 方法
        postDelayed(twinkleStep, TWINKLE_DELAY);
    }
    
    /**
     * 停止星点闪烁动画
     */
    private void stopTwinkleAnimation() {
        // Clears the flag and drops the pending step, so a reattach starts a single loop.
        isAnimating = false;
        removeCallbacks(twinkleStep);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the loop on reattach; the stars and halo built earlier in onSizeChanged are
        // reused.
        startTwinkleAnimation();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops reposting while the view is off-window.
        stopTwinkleAnimation();
    }
    
    /**
     * 星点数据类
     */
    private static class Star {
        /**
         * Position and radius are in view pixels; alpha is a 0 to 0.5 fraction, and delta is its
         * per-tick step of plus or minus 0.02.
         */
        float x;
        float y;
        float radius;
        float alpha;
        float delta;
    }
}
