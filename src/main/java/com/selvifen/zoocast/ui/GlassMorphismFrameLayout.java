/*
 * Paints a translucent rounded panel behind its child views: a vertical gradient fill, a top glow
 * band, a thinner top-edge highlight, a faint white border and a radial inner glow, with each
 * highlight clipped to the same rounded path. init reads values from XML attributes or defaults
 * and sets up the paints. onSizeChanged turns the current values and size into the path and
 * shaders, which onDraw then reuses. Each public setter changes one value, reruns onSizeChanged
 * with the current size and calls invalidate so the change shows on the next frame.
 */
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
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.selvifen.zoocast.R;

/**
 * Glassmorphism FrameLayout - glass texture with gradient background,
 * top highlights, a subtle border and an inner glow.
 */
public class GlassMorphismFrameLayout extends FrameLayout {
    
    // Default values for convenience
    private static final float DEFAULT_CORNER_RADIUS = 24f;
    private static final float DEFAULT_GLASS_ALPHA = 0.5f;
    private static final float DEFAULT_GLOW_INTENSITY = 0.25f;
    private static final boolean DEFAULT_IS_DARK = true;
    
    /**
     * Kept across frames; onSizeChanged replaces the shaders on the first three, while the border
     * paint only carries a color and a width.
     */
    private Paint backgroundPaint;
    private Paint glowPaint;
    private Paint highlightPaint;
    private Paint borderPaint;
    private RectF rectF;
    private Path clipPath;
    
    // Customizable parameters
    private float cornerRadius;
    private float glassAlpha; // Background opacity (0.0-1.0)
    private float glowIntensity; // Highlight brightness (0.0-1.0)
    private boolean isDark;
    private int borderColor;
    
    public GlassMorphismFrameLayout(Context context) {
        this(context, null);
    }
    
    public GlassMorphismFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public GlassMorphismFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        // Get screen density for dynamic sizing
        float density = getResources().getDisplayMetrics().density;
        
        // Get attributes from XML or use defaults
        if (attrs != null) {
            // Reads the GlassMorphismView styleable; the recycle in finally returns the array even
            // if a read throws.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlassMorphismView, 0, 0);
            try {
                // getDimension already returns pixels and the fallback is scaled to match, so with
                // density 2 the default radius is 48px.
                cornerRadius = a.getDimension(R.styleable.GlassMorphismView_cornerRadius, DEFAULT_CORNER_RADIUS * density);
                glassAlpha = a.getFloat(R.styleable.GlassMorphismView_glassAlpha, DEFAULT_GLASS_ALPHA);
                glowIntensity = a.getFloat(R.styleable.GlassMorphismView_glowIntensity, DEFAULT_GLOW_INTENSITY);
                isDark = a.getBoolean(R.styleable.GlassMorphismView_isDark, DEFAULT_IS_DARK);
            } finally {
                a.recycle();
            }
        } else {
            cornerRadius = DEFAULT_CORNER_RADIUS * density;
            glassAlpha = DEFAULT_GLASS_ALPHA;
            glowIntensity = DEFAULT_GLOW_INTENSITY;
            isDark = DEFAULT_IS_DARK;
        }
        
        // Initialize paints
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        
        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.FILL);
        
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.FILL);
        
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        // onDraw overwrites this width with max(1, density) before each border draw, so with
        // density 3 the border is 3px rather than 1.5px.
        borderPaint.setStrokeWidth(density * 0.5f);
        
        rectF = new RectF();
        clipPath = new Path();
        
        // Enable drawing
        setWillNotDraw(false);
        
        // Calculate border color based on glowIntensity
        borderColor = Color.argb((int)(glowIntensity * 80f), 255, 255, 255); // Subtle highlight border
        // Set here and again by setGlowIntensity. The default glowIntensity of 0.25 gives alpha 20
        // of 255.
        borderPaint.setColor(borderColor);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Insets the box 1px at the left and top and takes 2px off the width and height, so on a
        // 300x200 view it spans x 1 to 298 and y 1 to 198.
        rectF.set(1, 1, w - 2, h - 2);
        clipPath.reset();
        // The same rounded path fills the background and clips each highlight to the corners. The
        // path and shaders are built here, on a size change or by a setter, and onDraw reuses them.
        clipPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
        
        // Create background gradient, translucent by glassAlpha (different for dark/light theme)
        LinearGradient backgroundGradient = new LinearGradient(
            0, 0, 0, h,
            new int[]{
                Color.argb(Math.min(255, (int)(glassAlpha * 255f * 1.1f)), isDark ? 30 : 255, isDark ? 30 : 255, isDark ? 40 : 255),
                Color.argb((int)(glassAlpha * 255f * 0.9f), isDark ? 10 : 245, isDark ? 10 : 245, isDark ? 20 : 245)
            },
            new float[]{0f, 1f},
            Shader.TileMode.CLAMP
        );
        // With glassAlpha 0.5 the top stop alpha is (int)140.25 = 140 and the bottom one 114; at
        // 1.0 the top would be 280, so min caps it at 255 while the bottom is 229. The dark theme
        // runs from (30,30,40) to (10,10,20), the light theme from white to (245,245,245).
        backgroundPaint.setShader(backgroundGradient);
        
        // Create top highlight gradient
        float highlightHeight = Math.min(h * 0.5f, cornerRadius * 2);
        // The glow fades out over twice the corner radius or half the height, whichever is
        // smaller: with a 72px radius on a 600px view that is min(300, 144) = 144px. Its top alpha
        // is glowIntensity times 120, which is 30 at the default.
        LinearGradient glowGradient = new LinearGradient(
            0, 0, 0, highlightHeight,
            new int[]{
                Color.argb((int)(glowIntensity * 120f), 255, 255, 255),
                Color.argb(0, 255, 255, 255)
            },
            new float[]{0f, 1f},
            Shader.TileMode.CLAMP
        );
        glowPaint.setShader(glowGradient);
        
        // Create top edge highlight gradient
        LinearGradient cornerHighlightGradient = new LinearGradient(
            0, 0, 0, cornerRadius * 0.8f,
            new int[]{
                Color.argb((int)(glowIntensity * 150f), 255, 255, 255),
                Color.argb(0, 255, 255, 255)
            },
            new float[]{0f, 1f},
            Shader.TileMode.CLAMP
        );
        // The edge highlight starts at glowIntensity times 150 (37 at the default) and reaches
        // zero alpha at 0.8 of the corner radius.
        highlightPaint.setShader(cornerHighlightGradient);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int w = getWidth();
        int h = getHeight();
        
        if (w <= 0 || h <= 0) {
            return;
        }
        
        // Draw main background with rounded corners
        canvas.drawPath(clipPath, backgroundPaint);
        
        // Draw top highlight effect
        canvas.save();
        canvas.clipPath(clipPath);
        // The band is drawn down to half the height, but CLAMP repeats the transparent end stop
        // past highlightHeight, so nothing shows below that point.
        canvas.drawRect(0, 0, w, h * 0.5f, glowPaint);
        canvas.restore();
        
        // Draw top edge highlight effect
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawRect(0, 0, w, cornerRadius, highlightPaint);
        canvas.restore();
        
        // Draw subtle border
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        float borderWidth = Math.max(1f, density); // At least 1px, responsive to density
        borderPaint.setStrokeWidth(borderWidth);
        // Drawn after the fills so the outline sits on top of them, on rectF, the same bounds the
        // path was built from.
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, borderPaint);
        
        // Draw inner glow for depth
        drawInnerGlow(canvas, w, h);
    }
    
    /**
     * Builds a new paint and radial shader on each frame, since the center and radius follow the
     * current size. On a 1000x600 view the center is (500, 180) and the radius is 600; the center
     * alpha is glowIntensity times 40, which is 10 at the default.
     */
    private void drawInnerGlow(Canvas canvas, int w, int h) {
        // Create radial gradient for inner glow
        float centerX = w / 2f;
        float centerY = h * 0.3f;
        float radius = Math.max(w, h) * 0.6f;
        
        Paint innerGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerGlowPaint.setStyle(Paint.Style.FILL);
        
        RadialGradient radialGradient = new RadialGradient(
            centerX, centerY, radius,
            new int[]{
                Color.argb((int)(glowIntensity * 40f), 255, 255, 255),
                Color.argb(0, 255, 255, 255)
            },
            new float[]{0f, 1f},
            Shader.TileMode.CLAMP
        );
        innerGlowPaint.setShader(radialGradient);
        
        canvas.save();
        canvas.clipPath(clipPath);
        // The circle reaches past the panel, so the clip keeps the glow inside the rounded
        // corners.
        canvas.drawCircle(centerX, centerY, radius, innerGlowPaint);
        canvas.restore();
    }
    
    // Public methods for customization
    public void setCornerRadius(float radiusDp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Takes dp, unlike the XML attribute, which is read in pixels; 12dp at density 2 gives
        // 24px.
        this.cornerRadius = radiusDp * metrics.density;
        // Passing the current size as both the new and the old size rebuilds the path and shaders
        // with the new radius without a real resize.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }
    
    public void setGlassAlpha(float alpha) {
        // Clamped to the range 0 to 1, so setGlassAlpha(1.4f) stores 1.0.
        this.glassAlpha = Math.max(0f, Math.min(1f, alpha));
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }
    
    public void setGlowIntensity(float intensity) {
        this.glowIntensity = Math.max(0f, Math.min(1f, intensity));
        // onSizeChanged does not build the border color, so it is recomputed here; an intensity of
        // 0.5 gives alpha 40.
        borderColor = Color.argb((int)(glowIntensity * 80f), 255, 255, 255);
        borderPaint.setColor(borderColor);
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }
    
    public void setDark(boolean dark) {
        this.isDark = dark;
        // Only the background gradient depends on isDark, and onSizeChanged rebuilds it.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }
}
