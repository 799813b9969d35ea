/*
 * Draws a square, circular avatar in layers: a filled backing in the border color, two round ears
 * at the top, the image inset by the border width with an optional grayscale filter, and a stroked
 * outline. Images arrive asynchronously through Glide with circle cropping. Every load, whether
 * started during construction, from setAvatarUrl or from reset, increments a shared counter, and a
 * result is applied only if no newer load has started since. A null or empty URL falls back to the
 * bundled default drawable. Setters store state and invalidate; the playing flag is only recorded
 * and queried, and onDraw never reads it.
 */
package com.selvifen.zoocast.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvifen.zoocast.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Custom view for displaying a round host avatar with a border and ears
 */
public class HostAvatarView extends View {
    private static final String TAG = "HostAvatarView";
    
    private Paint imagePaint;
    private Paint borderPaint;
    /**
     * Carries the grayscale color filter, which is rebuilt on each grayscale draw and copied onto
     * the avatar drawable.
     */
    private Paint grayscalePaint;
    
    /**
     * The image drawn inside the border; while it is null, only the backing, the ears and the
     * outline are drawn.
     */
    private Drawable avatarDrawable;
    /**
     * Mirrors the color set on borderPaint; each setter that changes one also updates the other.
     */
    private int borderColor;
    private boolean isGrayscale;
    private boolean isPlaying;
    private String avatarUrl;
    /**
     * Counts the loads started; a load sets the avatar only while it is the latest.
     */
    private int avatarLoad;
    /**
     * Border width in pixels from setBorderWidth; 0 means the default share of the radius.
     */
    private float borderWidth;
    
    private static final int DEFAULT_BORDER_COLOR = Color.WHITE;
    /**
     * Applies when no positive border width has been set; a 100 px radius gives a 5 px border.
     */
    private static final float DEFAULT_BORDER_WIDTH_PERCENT = 0.05f; // 5% of the radius
    /**
     * Ear size and position are fractions of the view's width and height, not of the radius.
     */
    private static final float EAR_SIZE_FACTOR = 0.15f;
    private static final float EAR_OFFSET_FACTOR = 0.3f;
    
    public HostAvatarView(Context context) {
        super(context);
        this.borderColor = DEFAULT_BORDER_COLOR;
        this.isGrayscale = false;
        this.isPlaying = false;
        init();
    }
    
    public HostAvatarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.borderColor = DEFAULT_BORDER_COLOR;
        this.isGrayscale = false;
        this.isPlaying = false;
        init();
    }
    
    public HostAvatarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.borderColor = DEFAULT_BORDER_COLOR;
        this.isGrayscale = false;
        this.isPlaying = false;
        init();
    }
    
    /**
     * Builds the paints and starts loading the default avatar during construction, so an image
     * appears before any URL is set. The constructors assign borderColor first because the border
     * paint takes its color here.
     */
    private void init() {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(borderColor);
        
        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setAntiAlias(true);
        
        grayscalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayscalePaint.setAntiAlias(true);
        
        // Load default avatar
        loadDefaultAvatar();
    }
    
    /**
     * Sets the avatar image URL and loads it
     */
    public void setAvatarUrl(String url) {
        // Each call starts a new load, which supersedes any load still in flight.
        this.avatarUrl = url;
        loadAvatar();
    }
    
    /**
     * Sets the border color
     */
    public void setBorderColor(int color) {
        this.borderColor = color;
        borderPaint.setColor(color);
        invalidate();
    }
    
    /**
     * Sets the grayscale state
     */
    public void setGrayscale(boolean grayscale) {
        this.isGrayscale = grayscale;
        invalidate();
    }
    
    /**
     * Marks the avatar as playing; only the state is tracked
     */
    public void startPlayingAnimation() {
        isPlaying = true;
        invalidate();
    }
    
    /**
     * Stops the playing animation
     */
    public void stopPlayingAnimation() {
        isPlaying = false;
        invalidate();
    }
    
    /**
     * Returns whether the avatar is in playing state
     */
    public boolean isPlayingAnimation() {
        return isPlaying;
    }
    
    /**
     * Loads the avatar image from URL or local resource
     */
    private void loadAvatar() {
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            loadDefaultAvatar();
            return;
        }
        
        // Taking the incremented value as this load's number lets each callback compare it with
        // the counter. If setAvatarUrl or reset runs in the meantime, the counter moves on and the
        // stale image or failure is dropped.
        final int load = ++avatarLoad;
        Glide.with(getContext())
                .load(avatarUrl)
                .circleCrop()
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        if (load != avatarLoad) return;
                        avatarDrawable = resource;
                        invalidate();
                    }
                    
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Glide calls this when it releases the image; the placeholder, which may
                        // be null, replaces the avatar without any load-number comparison.
                        avatarDrawable = placeholder;
                        invalidate();
                    }
                    
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // A stale failure is ignored. A current one logs the URL and falls back to
                        // the default drawable, which starts a further load with its own number.
                        if (load != avatarLoad) return;
                        Log.w(TAG, "Failed to load avatar: " + avatarUrl);
                        loadDefaultAvatar();
                    }
                });
    }
    
    /**
     * Loads the default avatar image
     */
    private void loadDefaultAvatar() {
        // Exceptions thrown while starting the default load are caught and logged rather than
        // propagated to the caller or constructor.
        try {
            final int load = ++avatarLoad;
            Glide.with(getContext())
                    .load(R.drawable.avatar)  // Use default drawable
                    .circleCrop()
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            if (load != avatarLoad) return;
                            avatarDrawable = resource;
                            invalidate();
                        }
                        
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            avatarDrawable = placeholder;
                            invalidate();
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Error loading default avatar: " + e.getMessage(), e);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Ensure the view is a square
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The smaller spec size becomes both sides, so the circle and the ears stay in a square;
        // e.g. specs of 300 by 200 measure as 200 by 200.
        int size = Math.min(width, height);
        
        setMeasuredDimension(size, size);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        float radius = Math.min(width, height) / 2f;
        // Example: a 200 px square with no border width set gives radius 100, stroke 5 and inner
        // radius 95.
        float strokeWidth = borderWidth > 0 ? borderWidth : radius * DEFAULT_BORDER_WIDTH_PERCENT;
        float innerRadius = radius - strokeWidth;
        
        if (radius <= 0) return;
        
        // Draw filled border background
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStrokeWidth(strokeWidth);
        // The backing circle is filled in the border color and shows through wherever the avatar
        // is transparent or missing.
        canvas.drawCircle(centerX, centerY, innerRadius, borderPaint);
        
        // Draw ears
        float earRadius = width * EAR_SIZE_FACTOR;
        float earOffsetX = width * EAR_OFFSET_FACTOR;
        // For a 200 px square: ear radius 30, horizontal offset 60 and vertical center 100 - 60 =
        // 40, so the ears sit at (40, 40) and (160, 40) and overlap the top of the backing circle.
        float earOffsetY = centerY - (height * EAR_OFFSET_FACTOR);
        
        canvas.drawCircle(centerX - earOffsetX, earOffsetY, earRadius, borderPaint);
        canvas.drawCircle(centerX + earOffsetX, earOffsetY, earRadius, borderPaint);
        
        // Draw avatar
        if (avatarDrawable != null) {
            // The bounds span the inner circle, so the circle-cropped image sits inside the
            // outline; in the 200 px example they run from 5 to 195 on each axis.
            avatarDrawable.setBounds(
                    (int) (centerX - innerRadius),
                    (int) (centerY - innerRadius),
                    (int) (centerX + innerRadius),
                    (int) (centerY + innerRadius)
            );
            
            // Apply grayscale if needed
            if (isGrayscale) {
                // The wrapper applies a zero-saturation filter around a single draw, then sets the
                // filter to null so later non-grayscale frames draw in color; any filter set on
                // the avatar drawable beforehand is removed as well.
                Drawable grayscaleDrawable = new Drawable() {
                    @Override
                    public void draw(@NonNull Canvas canvas) {
                        grayscalePaint.setColorFilter(new ColorMatrixColorFilter(createGrayscaleMatrix()));
                        avatarDrawable.setColorFilter(grayscalePaint.getColorFilter());
                        avatarDrawable.draw(canvas);
                        avatarDrawable.setColorFilter(null);
                    }
                    
                    @Override
                    public void setAlpha(int alpha) {
                        avatarDrawable.setAlpha(alpha);
                    }
                    
                    @Override
                    public void setColorFilter(@Nullable ColorFilter colorFilter) {
                        avatarDrawable.setColorFilter(colorFilter);
                    }
                    
                    @Override
                    public int getOpacity() {
                        return android.graphics.PixelFormat.TRANSLUCENT;
                    }
                };
                grayscaleDrawable.draw(canvas);
            } else {
                avatarDrawable.draw(canvas);
            }
        }
        
        // Draw border outline
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centered on the inner radius, so half of it overlaps the image edge and
        // half reaches outward; with stroke 5 and inner radius 95, the outline spans 92.5 to 97.5.
        borderPaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, innerRadius, borderPaint);
    }
    
    /**
     * Creates a color matrix for grayscale effect
     */
    private ColorMatrix createGrayscaleMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps each pixel to a weighted gray of its red, green and blue values and
        // keeps its alpha.
        matrix.setSaturation(0);
        return matrix;
    }
    
    /**
     * Helper to convert DP to pixels
     */
    private float dpToPx(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }
    
    /**
     * Sets the border width
     * @param widthDp Border width in DP
     */
    public void setBorderWidth(float widthDp) {
        // Stored in pixels; zero or a negative value makes onDraw use the default 5 percent of the
        // radius.
        borderWidth = dpToPx(widthDp);
        invalidate();
    }
    
    /**
     * Resets the view to default state
     */
    public void reset() {
        // Restores the color, turns grayscale off and returns to the default image; the border
        // width and the playing flag keep their values.
        borderColor = DEFAULT_BORDER_COLOR;
        isGrayscale = false;
        borderPaint.setColor(borderColor);
        avatarUrl = null;
        loadDefaultAvatar();
    }
}
