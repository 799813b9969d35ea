/*
 * Draws a 4:3 sticky note entirely in onDraw. The note has a shadowed rounded background with
 * faint lines every 4 px, an optional host picture at 50% opacity in the bottom-right corner, and
 * centred text that wraps by character and scales with the card width. setContent and setHostImage
 * store their value and invalidate, so the next onDraw uses it.
 */
package com.selvifen.zoocast.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class EmotionTagCardView extends View {
    
    private Paint paint;
    
    private String content;
    /**
     * Optional picture; when it is null, onDraw skips drawHostImage.
     */
    private Bitmap hostImageBitmap;
    
    // 固定卡片比例 (4:3 横向)
    private static final float ASPECT_RATIO = 4f / 3f;
    
    public EmotionTagCardView(Context context) {
        this(context, null);
    }
    
    public EmotionTagCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public EmotionTagCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setWillNotDraw(false);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored, and height always follows from width at 4:3 (960 px wide
        // gives 720 px tall). A width of 0, as with an unspecified spec, falls back to 320 dp.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width == 0) {
            width = dpToPxStatic(320);
        }
        
        // 使用固定比例 4:3
        int height = Math.round(width / ASPECT_RATIO);
        
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("EmotionTagCard", "🎨 onDraw called, viewSize=" + getWidth() + "x" + getHeight() + ", hasBitmap=" + (hostImageBitmap != null));

        // 1. 绘制背景
        drawCardBackground(canvas);
        
        // 2. 绘制主播图片 (右下角)
        if (hostImageBitmap != null) {
            drawHostImage(canvas);
        }
        
        // 3. 绘制文字
        if (content != null && !content.isEmpty()) {
            drawContent(canvas);
        }
    }
    
    private void drawCardBackground(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        
        // 添加投影效果
        paint.setColor(Color.parseColor("#1A000000"));
        // The shadow fills the whole view, and the body below is inset by 4 px, so a 4 px
        // translucent rim shows around it. Corner radii are 12 raw pixels, not dp.
        canvas.drawRoundRect(0, 0, width, height, 12, 12, paint);
        
        // 主体背景 - 淡黄色
        paint.setColor(Color.parseColor("#FFF8E7")); // 淡黄色
        canvas.drawRoundRect(4, 4, width - 4, height - 4, 12, 12, paint);
        
        // 绘制横向横格线
        paint.setColor(Color.parseColor("#0D000000")); // 很淡的线
        paint.setStrokeWidth(1);
        int lineSpacing = 4; // 每4像素一条线
        // Lines run every 4 px over the full height (180 lines on a 720 px card), drawn over the
        // body and the 4 px rim at top and bottom.
        for (int y = 0; y < height; y += lineSpacing) {
            canvas.drawLine(4, y, width - 4, y, paint);
        }
    }
    
    private void drawHostImage(Canvas canvas) {
        if (hostImageBitmap == null) {
            Log.d("EmotionTagCard", "⚠️ hostImageBitmap is null");
            return;
        }
        
        // 计算正方形头像尺寸
        int imageHeight = (int) (getHeight() * 0.6f); // 占卡片高度 60%
        int imageSize = imageHeight; // 正方形
        int margin = dpToPxStatic(8);
        int x = getWidth() - imageSize - margin;
        int y = getHeight() - imageSize - margin;
        
        Log.d("EmotionTagCard", "🖼️ 绘制头像: size=" + imageSize + ", x=" + x + ", y=" + y + ", viewSize=" + getWidth() + "x" + getHeight());
        
        // 正方形圆角裁剪
        canvas.save();
        
        // 创建正方形路径
        Path rectPath = new Path();
        rectPath.addRoundRect(
            new RectF(x, y, x + imageSize, y + imageSize),
            16, 16, // 圆角半径
            Path.Direction.CW
        );
        canvas.clipPath(rectPath);
        
        // 绘制图片（透明化 50%）
        Paint alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alphaPaint.setAlpha(128); // 50% 透明度 (255 * 0.5)
        // The whole bitmap is scaled into the square target, so a non-square image is stretched to
        // fit.
        Rect src = new Rect(0, 0, hostImageBitmap.getWidth(), hostImageBitmap.getHeight());
        Rect dst = new Rect(x, y, x + imageSize, y + imageSize);
        canvas.drawBitmap(hostImageBitmap, src, dst, alphaPaint);
        
        canvas.restore();
        Log.d("EmotionTagCard", "✅ 头像绘制完成");
    }
    
    private void drawContent(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        
        // 文字左右边距
        int textMargin = dpToPxStatic(16);
        
        // 计算字体大小（根据卡片宽度动态调整）
        float baseWidth = dpToPxStatic(320);
        // The text is 38 px at a width of 320 dp and scales linearly with width. At density 2.0
        // that base is 640 px, so a 960 px card gets 57 px text.
        float scaleFactor = width / baseWidth;
        float fontSize = 38f * scaleFactor;
        
        paint.setColor(Color.parseColor("#2D2D2D")); // 深灰色文字
        paint.setTextSize(fontSize);  // 动态字体大小
        // With CENTER alignment, the x passed to drawText (width/2) is the middle of each line.
        paint.setTextAlign(Paint.Align.CENTER);
        
        // 文本换行处理
        String[] lines = wrapText(content, width - textMargin * 2, fontSize);
        float lineHeight = getLineHeight(fontSize);
        // Centres the block vertically using baselines. For a 720 px card with 3 lines of 60 px:
        // (720−180)/2+30 = 300, so the baselines fall at 300, 360 and 420.
        float startY = (height - lines.length * lineHeight) / 2 + lineHeight / 2;
        
        for (int i = 0; i < lines.length; i++) {
            float y = startY + i * lineHeight;
            canvas.drawText(lines[i], width / 2f, y, paint);
        }
    }
    
    private String[] wrapText(String text, int maxWidth, float fontSize) {
        List<String> lines = new ArrayList<>();
        // split("") yields one string per char, so wrapping happens at any character rather than
        // at word boundaries.
        String[] chars = text.split("");
        StringBuilder currentLine = new StringBuilder();
        
        paint.setTextSize(fontSize);
        
        for (String ch : chars) {
            String testLine = currentLine.toString() + ch;
            // A line is closed only once it already holds something, so a single char wider than
            // maxWidth still gets its own line instead of producing an empty one.
            if (paint.measureText(testLine) > maxWidth && currentLine.length() > 0) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(ch);
            } else {
                currentLine.append(ch);
            }
        }
        
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        return lines.toArray(new String[0]);
    }
    
    private float getLineHeight(float fontSize) {
        paint.setTextSize(fontSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Line height is the font's ascent-to-descent span plus 4 dp of spacing.
        return fm.descent - fm.ascent + dpToPxStatic(4); // 行间距
    }
    
    public void setContent(String content) {
        this.content = content;
        invalidate();
    }
    
    public void setHostImage(Bitmap bitmap) {
        this.hostImageBitmap = bitmap;
        Log.d("EmotionTagCard", "📸 setHostImage called, bitmap=" + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null"));
        invalidate();
    }
    
    // dp 转 px（使用系统显示密度）
    private static int dpToPxStatic(int dp) {
        // Uses the system display density rather than the view's context, so it can be static.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
