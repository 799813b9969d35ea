/*
 * A circular push button drawn entirely on a Canvas, with a press-down animation. The float
 * pressDepth is shared state: touch events start ValueAnimators that move it toward 5 or back to 0
 * over 300 ms, and each frame calls invalidate. onDraw then offsets the shadow, body, highlights,
 * outline and text by pressDepth. The listener's onSpin fires only on an ACTION_UP whose press was
 * not cancelled by dragging outside the circle.
 */
package com.selvifen.zoocast.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BigRoundButton extends View {
    private Paint paint;
    /**
     * Measured in raw pixels: 0 at rest, up to 5 when pressed, since animatePress is passed 5f
     * without dpToPx.
     */
    private float pressDepth = 0f;
    /**
     * Cleared by a drag outside the circle and never set back by ACTION_MOVE, so returning inside
     * does not re-arm the gesture.
     */
    private boolean isPressed = false;
    private OnSpinListener listener;
    
    public interface OnSpinListener {
        void onSpin();
    }
    
    public BigRoundButton(Context context) {
        this(context, null);
    }
    
    public BigRoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public BigRoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setClickable(true);
        setFocusable(true);
        
        // 设置最小尺寸
        setMinimumWidth(dpToPx(84));
        setMinimumHeight(dpToPx(84));
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Example: an 84dp view at density 2 is 168px, so centerX is 84 and radius is 84 minus 4,
        // giving 80px.
        float radius = Math.min(centerX, centerY) - dpToPx(2); // 为轮廓线留空间
        
        float offsetY = pressDepth;
        
        // 绘制3D阴影（柔和灰阴影）
        paint.setShader(null);
        paint.setColor(Color.parseColor("#4D000000"));
        // The shadow is drawn first so the body covers it. It sits 6dp lower and moves further
        // down by pressDepth, while the later layers move up.
        paint.setMaskFilter(new android.graphics.BlurMaskFilter(dpToPx(6), android.graphics.BlurMaskFilter.Blur.NORMAL));
        canvas.drawCircle(centerX, centerY + dpToPx(6) + offsetY, radius, paint);
        
        // 移除MaskFilter
        paint.setMaskFilter(null);
        
        // 绘制按钮主体（渐变效果，底色渐变）
        int topColor = Color.parseColor("#FFD6E0");     // 稍深的粉红
        int bottomColor = Color.parseColor("#FFC0D0");  // 更深的粉色
        // The gradient radius is half the circle and uses CLAMP, so the outer half of the body is
        // solid bottomColor.
        RadialGradient bodyGradient = new RadialGradient(centerX, centerY + dpToPx(4) - offsetY, radius * 0.5f,
            new int[]{topColor, bottomColor}, null,
            Shader.TileMode.CLAMP);
        paint.setShader(bodyGradient);
        canvas.drawCircle(centerX, centerY + dpToPx(4) - offsetY, radius, paint);
        
        // 绘制高光区域（左上角，轮廓内圈，渐隐效果）
        int highlightTopColor = Color.parseColor("#FFF0F5");     // 更浅的粉色
        int highlightMiddleColor = Color.parseColor("#FFE0EB");  // 中间粉色
        int highlightBottomColor = Color.parseColor("#FFC0D9");  // 稍深的粉色
        RadialGradient highlightGradient = new RadialGradient(centerX - radius * 0.3f, centerY - radius * 0.3f, radius * 0.6f,
            new int[]{highlightTopColor, highlightMiddleColor, highlightBottomColor}, new float[]{0f, 0.5f, 1f},
            Shader.TileMode.CLAMP);
        paint.setShader(highlightGradient);
        // The highlight disc is inset 3dp and centred without the body's 4dp downward shift, so a
        // rim of the body shows below it.
        canvas.drawCircle(centerX, centerY - offsetY, radius - dpToPx(3), paint); // 轮廓内圈
        
        // 绘制白色高光点（左上角，柔和的白色高光，逐步消失）
        int whiteHighlight = Color.parseColor("#99FFFFFF");
        RadialGradient whiteHighlightGradient = new RadialGradient(centerX - radius * 0.3f, centerY - radius * 0.3f, radius * 0.3f,
            new int[]{whiteHighlight, Color.parseColor("#00FFFFFF")}, null,
            Shader.TileMode.CLAMP);
        paint.setShader(whiteHighlightGradient);
        canvas.drawCircle(centerX, centerY - offsetY, radius - dpToPx(3), paint); // 轮廓内圈
        
        // 移除shader
        paint.setShader(null);
        
        // 绘制轮廓线（白色轮廓线，透底效果，左上亮右下暗）
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 2dp wide and centred on outlineRadius, so it spans 1dp either side of that
        // circle.
        paint.setStrokeWidth(dpToPx(2));
        // 设置渐变，左上（亮）到右下（暗）
        int outlineColors[] = new int[]{
            Color.parseColor("#B3FFFFFF"), // 左上亮
            Color.parseColor("#33FFFFFF"), // 中间
            Color.parseColor("#00FFFFFF")  // 右下透明
        };
        float outlinePositions[] = new float[]{0f, 0.5f, 1f};
        // The gradient runs corner to corner of the square around the outline circle, fading from
        // bright at top-left to transparent at bottom-right.
        LinearGradient outlineGradient = new LinearGradient(
            centerX - (radius - dpToPx(3) - dpToPx(1)), centerY - (radius - dpToPx(3) - dpToPx(1)), // 左上角
            centerX + (radius - dpToPx(3) - dpToPx(1)), centerY + (radius - dpToPx(3) - dpToPx(1)), // 右下角
            outlineColors, outlinePositions, Shader.TileMode.CLAMP
        );
        paint.setShader(outlineGradient);
        // With the 80px example at density 2, this gives 80 minus 6 minus 2, or 72px.
        float outlineRadius = radius - dpToPx(3) - dpToPx(1); // 轮廓线在内圈内，留出1dp间隙
        canvas.drawCircle(centerX, centerY - offsetY, outlineRadius, paint);
        
        // 恢复填充样式
        paint.setStyle(Paint.Style.FILL);
        // Clears the outline gradient so the text is painted with plain colours.
        paint.setShader(null);
        
        // 绘制文字「按」字（3D立体感效果 - 紫粉色阴影和白色高光）
        paint.setColor(Color.parseColor("#B36699"));
        paint.setTextSize(dpToPx(30));
        paint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)); // 使用粗体
        paint.setTextAlign(Paint.Align.CENTER);
        
        // Ascent is negative, so subtracting half of ascent plus descent from centerY puts the
        // glyph's visual middle on the centre.
        Paint.FontMetrics fm = paint.getFontMetrics();
        
        // 文字垂直居中，随按下深度上移
        float textY = centerY - (fm.ascent + fm.descent) / 2f - offsetY;
        
        // 绘制紫粉色阴影（底层）
        canvas.drawText("按", centerX, textY + dpToPx(1), paint);
        
        // 绘制白色高光效果（上层）
        paint.setColor(Color.parseColor("#FFFFFF"));
        // The white copy is drawn last and 1dp higher, leaving the purple-pink copy visible as a
        // thin shadow below it.
        canvas.drawText("按", centerX, textY, paint);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isPressed = true;
                animatePress(5f);
                // Returning true on DOWN is what makes the view receive the later MOVE and UP
                // events of the gesture.
                return true;
                
            case MotionEvent.ACTION_MOVE:
                // 检查是否还在按钮范围内
                float x = event.getX();
                float y = event.getY();
                float centerX = getWidth() / 2f;
                float centerY = getHeight() / 2f;
                float distance = (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
                // Hit-testing uses half the smaller side, slightly larger than the drawn radius,
                // which is 2dp smaller.
                float radius = Math.min(getWidth(), getHeight()) / 2f;
                
                if (distance > radius) {
                    // 移出按钮范围，取消按下效果
                    isPressed = false;
                    animateRelease();
                }
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL shares this branch for the release animation, but the action check lets
                // only a real UP call onSpin.
                if (isPressed && listener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onSpin();
                }
                isPressed = false;
                animateRelease();
                return true;
        }
        return super.onTouchEvent(event);
    }
    
    public void animatePress(float target) {
        // Starting from the current pressDepth rather than 0 lets a press that interrupts a
        // release continue from where it is.
        ValueAnimator animator = ValueAnimator.ofFloat(pressDepth, target);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            pressDepth = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }
    
    private void animateRelease() {
        // Mirrors animatePress, with 0 as the target.
        ValueAnimator animator = ValueAnimator.ofFloat(pressDepth, 0f);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            pressDepth = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }
    
    public void setOnSpinListener(OnSpinListener listener) {
        this.listener = listener;
    }
    
    private int dpToPx(int dp) {
        // The cast truncates, so 3dp at density 1.75 gives 5.25 and becomes 5px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
