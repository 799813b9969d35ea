package com.selvifen.zoocast.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.selvifen.zoocast.R;

/**
 * A custom view that renders a glass morphism effect with a glow
 */
public class GlassMorphismView extends View {
    
    // Default values
    private static final float DEFAULT_CORNER_RADIUS = 24f;
    /**
     * Range 0–1 and scaled to 0–255 alpha, e.g. 0.5 gives (int) 127.5 = 127.
     */
    private static final float DEFAULT_GLASS_ALPHA = 0.5f;
    private static final float DEFAULT_GLOW_INTENSITY = 0.25f;
    private static final boolean DEFAULT_IS_DARK = true;
    
    // Properties
    private float cornerRadius;
    private float glassAlpha;
    private float glowIntensity;
    private boolean isDark;
    
    // Color values 
    private int backgroundColor;
    private int glowColor;
    private int highlightColor;
    private int borderColor;
    
    // Paint objects
    private Paint backgroundPaint;
    private Paint glowPaint;
    private Paint highlightPaint;
    private Paint borderPaint;
    
    // Path and RectF for clip path
    private Path clipPath;
    private RectF rectF;
    
    /**
     * Constructor for GlassMorphismView
     */
    public GlassMorphismView(Context context) {
        this(context, null);
    }
    
    /**
     * Constructor with attributes
     */
    public GlassMorphismView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Constructor with style
     */
    public GlassMorphismView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    
    /**
     * Initialize the view with attributes and defaults
     */
    private void init(Context context, AttributeSet attrs) {
        float density = getResources().getDisplayMetrics().density;
        
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlassMorphismView, 0, 0);
            try {
                // The XML dimension arrives already in pixels. The default is 24dp times density,
                // e.g. 48px at density 2.0.
                cornerRadius = a.getDimension(R.styleable.GlassMorphismView_cornerRadius, DEFAULT_CORNER_RADIUS * density);
                glassAlpha = a.getFloat(R.styleable.GlassMorphismView_glassAlpha, DEFAULT_GLASS_ALPHA);
                glowIntensity = a.getFloat(R.styleable.GlassMorphismView_glowIntensity, DEFAULT_GLOW_INTENSITY);
                isDark = a.getBoolean(R.styleable.GlassMorphismView_isDark, DEFAULT_IS_DARK);
            } finally {
                a.recycle();
            }
        } else {
            // Set defaults if no attributes provided
            cornerRadius = DEFAULT_CORNER_RADIUS * density;
            glassAlpha = DEFAULT_GLASS_ALPHA;
            glowIntensity = DEFAULT_GLOW_INTENSITY;
            isDark = DEFAULT_IS_DARK;
        }
        
        // Initialize colors
        updateColors();
        
        // Initialize paints
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        
        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.FILL);
        
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.FILL);
        
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0.5f * density);
        
        // Initialize helper objects
        rectF = new RectF();
        clipPath = new Path();
    }
    
    /**
     * Update colors based on dark/light mode and alpha values
     */
    private void updateColors() {
        if (isDark) {
            // Dark mode colors
            backgroundColor = Color.argb((int)(glassAlpha * 255), 0, 0, 0);
            // Glow alphas are scaled from intensity by a fixed maximum, e.g. 0.25 × 80 = 20.
            glowColor = Color.argb((int)(glowIntensity * 80), 255, 255, 255);
            highlightColor = Color.argb((int)(glowIntensity * 100), 255, 255, 255);
            borderColor = Color.argb((int)(glowIntensity * 80), 255, 255, 255);
        } else {
            // Light mode colors
            backgroundColor = Color.argb((int)(glassAlpha * 255), 255, 255, 255);
            glowColor = Color.argb((int)(glowIntensity * 60), 255, 255, 255);
            highlightColor = Color.argb((int)(glowIntensity * 80), 255, 255, 255);
            borderColor = Color.argb((int)(glowIntensity * 60), 255, 255, 255);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Update RectF for drawing
        rectF.set(0, 0, w, h);
        
        // Update clip path for rounded corners
        clipPath.reset();
        // This rounded-rect path is both the background fill shape and the clip for every later
        // layer, so it must be rebuilt whenever the size or a setter's value changes.
        clipPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
        
        // Apply linear gradient to background; alpha is capped at 255
        int startColor = Color.argb(Math.min(255, (int)(glassAlpha * 255 * 1.1f)), isDark ? 30 : 255, isDark ? 30 : 255, isDark ? 40 : 255);
        int endColor = Color.argb((int)(glassAlpha * 255 * 0.9f), isDark ? 10 : 245, isDark ? 10 : 245, isDark ? 20 : 245);
        
        Shader backgroundShader = new LinearGradient(
                0, 0, 0, h, 
                new int[] {startColor, endColor}, 
                new float[] {0, 1}, 
                Shader.TileMode.CLAMP);
        backgroundPaint.setShader(backgroundShader);
        
        // Apply top glow gradient
        float glowHeight = Math.min(h * 0.5f, cornerRadius * 2);
        
        // At intensity 0.25 this starts at alpha 30. CLAMP keeps the transparent end color below
        // glowHeight.
        int glowStartColor = Color.argb((int)(glowIntensity * 120), 255, 255, 255);
        int glowEndColor = Color.argb(0, 255, 255, 255);
        
        Shader glowShader = new LinearGradient(
                0, 0, 0, glowHeight,
                new int[] {glowStartColor, glowEndColor},
                new float[] {0, 1},
                Shader.TileMode.CLAMP);
        glowPaint.setShader(glowShader);
        
        // Apply highlight at top
        float highlightHeight = cornerRadius * 0.8f;
        
        int highlightStartColor = Color.argb((int)(glowIntensity * 150), 255, 255, 255);
        int highlightEndColor = Color.argb(0, 255, 255, 255);
        
        Shader highlightShader = new LinearGradient(
                0, 0, 0, highlightHeight,
                new int[] {highlightStartColor, highlightEndColor},
                new float[] {0, 1},
                Shader.TileMode.CLAMP);
        highlightPaint.setShader(highlightShader);
        
        // Apply border
        borderPaint.setColor(borderColor);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        
        // Nothing is drawn until layout has given the view a real size.
        if (width <= 0 || height <= 0) {
            return;
        }
        
        // Draw the background
        canvas.drawPath(clipPath, backgroundPaint);
        
        // Draw the glow at top
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawRect(0, 0, width, height * 0.5f, glowPaint);
        canvas.restore();
        
        // Draw the highlight
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawRect(0, 0, width, cornerRadius, highlightPaint);
        canvas.restore();
        
        // Draw border
        canvas.drawPath(clipPath, borderPaint);
        
        // Draw center light glow effect
        drawInnerGlow(canvas, width, height);
    }
    
    /**
     * Draw inner glow effect
     */
    private void drawInnerGlow(Canvas canvas, int width, int height) {
        float centerX = width / 2f;
        // The light source sits 30% down and reaches 0.6 of the larger side, e.g. 300×200 gives
        // center (150, 60) and radius 180.
        float centerY = height * 0.3f;
        float radius = Math.max(width, height) * 0.6f;
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        
        int[] colors = {
            Color.argb((int)(glowIntensity * 40), 255, 255, 255),
            Color.argb(0, 255, 255, 255)
        };
        
        float[] positions = {0f, 1f};
        
        Shader radialShader = new RadialGradient(
            centerX, centerY, radius,
            colors, positions,
            Shader.TileMode.CLAMP);
        
        paint.setShader(radialShader);
        
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawCircle(centerX, centerY, radius, paint);
        canvas.restore();
    }
    
    /**
     * Set the corner radius for the view
     * @param radiusInDp Radius in density-independent pixels
     */
    public void setCornerRadius(float radiusInDp) {
        float density = getResources().getDisplayMetrics().density;
        // Converted to pixels so it matches the unit read from XML.
        this.cornerRadius = radiusInDp * density;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }
    
    /**
     * Set the glass transparency
     * @param alpha Alpha value between 0 and 1
     */
    public void setGlassAlpha(float alpha) {
        // Clamped so alpha = glassAlpha × 255 stays within 0–255.
        this.glassAlpha = Math.max(0, Math.min(1, alpha));
        updateColors();
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }
    
    /**
     * Set the glow intensity
     * @param intensity Intensity value between 0 and 1
     */
    public void setGlowIntensity(float intensity) {
        // Clamped so the intensity multipliers (up to 150) stay within 0–255.
        this.glowIntensity = Math.max(0, Math.min(1, intensity));
        updateColors();
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }
    
    /**
     * Set if the view should use dark mode
     */
    public void setDark(boolean dark) {
        this.isDark = dark;
        updateColors();
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }
}
