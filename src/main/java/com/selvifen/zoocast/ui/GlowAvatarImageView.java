/*
 * Paints a soft halo in the chosen color behind the image, then lets the image draw on top so it
 * covers the inner part of the halo. The halo is drawn only when it is enabled, the color is not
 * Color.TRANSPARENT, and the drawable is a BitmapDrawable with a bitmap. Each of three passes
 * strokes the same circle with a radial gradient whose reach grows while its alpha and stroke
 * width shrink. The setters only store a value and request a redraw.
 */
package com.selvifen.zoocast.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A custom ImageView that adds a glow effect around avatar images
 */
public class GlowAvatarImageView extends AppCompatImageView {
    
    private Paint glowPaint;
    private boolean isGlowEnabled = true;
    /**
     * Starts transparent, so no halo is drawn until setGlowColor supplies a color other than
     * Color.TRANSPARENT.
     */
    private int glowColor = Color.TRANSPARENT;
    private PorterDuffXfermode clearMode;
    
    public GlowAvatarImageView(Context context) {
        super(context);
        init();
    }
    
    public GlowAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public GlowAvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.STROKE);
        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw glow effect first (behind the image)
        if (isGlowEnabled && glowColor != Color.TRANSPARENT) {
            // Drawing before super.onDraw places the halo underneath the image.
            drawGlowEffect(canvas);
        }
        
        // Draw the image on top
        super.onDraw(canvas);
    }
    
    private void drawGlowEffect(Canvas canvas) {
        // Get the drawable (image)
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        
        // Get the bitmap from the drawable
        Bitmap bitmap = null;
        // Only a BitmapDrawable yields a bitmap here; any other drawable type skips the halo.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        }
        
        if (bitmap == null) {
            return;
        }
        
        // Calculate glow parameters
        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2f;
        float centerY = height / 2f;
        // Half the shorter side, divided as integers before widening to float; e.g. a shorter side
        // of 101 gives 50, not 50.5.
        float radius = Math.min(width, height) / 2;
        
        // Create radial gradient for glow
        int glowSteps = 3;
        float glowSize = radius * 0.8f;
        
        // For radius 50 and glowSize 40 the passes are: gradient radius 50, stroke 40, alpha
        // factor 1; then 63.3, 32, 0.7; then 76.7, 24, 0.4. The stroke is centered on the circle's
        // edge, so half of it reaches outward past the radius.
        for (int i = 0; i < glowSteps; i++) {
            float glowRadius = radius + glowSize * i / 3.0f;
            
            // Set up gradient paint
            glowPaint.setStrokeWidth((1 - 0.2f * i) * glowSize);
            
            // Create gradient shader for glow
            float alphaFactor = 1 - i * 0.3f;
            // The middle stop scales the already scaled alpha a second time; for a color with
            // alpha 200, the second pass has stops 140, round(140 * 0.35) = 49, then 0.
            int innerColor = adjustColorAlpha(glowColor, alphaFactor);
            int[] colors = {
                    innerColor,
                    adjustColorAlpha(innerColor, alphaFactor * 0.5f),
                    Color.TRANSPARENT
            };
            
            float[] positions = {0f, 0.3f, 1f};
            
            RadialGradient gradient = new RadialGradient(
                    width / 2f, height / 2f, glowRadius,
                    colors, positions,
                    Shader.TileMode.CLAMP);
            
            glowPaint.setShader(gradient);
            
            // Draw circular glow
            canvas.drawCircle(centerX, centerY, radius, glowPaint);
        }
    }
    
    /**
     * Keeps the RGB channels and multiplies only the alpha, rounding to the nearest integer;
     * factors between 0 and 1 keep the result within 0 to 255.
     */
    private int adjustColorAlpha(int color, float alphaFactor) {
        int alpha = Math.round(Color.alpha(color) * alphaFactor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
    
    /**
     * Set the glow color
     */
    public void setGlowColor(int color) {
        this.glowColor = color;
        invalidate();
    }
    
    /**
     * Enable or disable the glow effect
     */
    public void setGlowEnabled(boolean enabled) {
        this.isGlowEnabled = enabled;
        invalidate();
    }
}
