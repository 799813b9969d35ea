/*
 * Draws a horizontal rounded track split into totalLines equal slots, with a gradient-filled
 * selection covering slots selectedStart through selectedEnd inclusive and a white handle on each
 * edge. A touch-down picks, by position, the start handle, the end handle or the span between
 * them. Each move then turns finger distance into whole slots and moves the indices while keeping
 * at least MIN_SELECTION_COUNT slots inside the track, notifying the listener on each change.
 * setSelectedRange does nothing while a drag is active, and isDragging reports this. unitWidth
 * depends on both the view width and totalLines and is recomputed when either changes.
 */
package com.selvifen.zoocast.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selvifen.zoocast.R;

public class SubtitleRangeSelector extends View {
    private static final int DEFAULT_THEME_COLOR = 0xFFE666AA;
    private static final int GRADIENT_END_COLOR = 0xFF9933CC;
    private static final int GRADIENT_START_COLOR = 0xFFE666AA;
    /**
     * The size defaults are raw pixels and are used as-is when no XML attribute supplies a value.
     */
    private static final int DEFAULT_TRACK_HEIGHT = 56;
    private static final int DEFAULT_HANDLE_WIDTH = 66;
    private static final int DEFAULT_HANDLE_HEIGHT = 84;
    /**
     * Empty vertical space above and below the track, so the track starts at y = handleExtend and
     * the taller handles fit inside the view.
     */
    private static final int DEFAULT_HANDLE_EXTEND = 42; // 手柄延伸距离
    
    // 最小选择项数量常量（起始索引与结束索引之间的差值 + 1）
    private static final int MIN_SELECTION_COUNT = 3;
    
    private Paint trackPaint;
    private Paint selectionPaint;
    private Paint handlePaint;
    private Paint handleIndicatorPaint;
    
    private int themeColor;
    private int trackHeight;
    private int handleWidth;
    private int handleHeight;
    private int handleExtend;
    
    /**
     * Touches are ignored while this is 0; setTotalLines never stores less than 1.
     */
    private int totalLines = 0;
    private int selectedStart = 0;
    private int selectedEnd = 0;
    /**
     * Stays 0 until both a width and a line count are known, and until then the selection and
     * handles all draw at x = 0.
     */
    private float unitWidth = 0f;
    
    // 拖动状态
    private static final int DRAG_NONE = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;
    private static final int DRAG_SELECTION = 3; // 拖动选择区域
    private int dragState = DRAG_NONE;
    /**
     * The finger x that matches the current index position; it moves only by whole slots, so any
     * part of a slot left over carries into the next move.
     */
    private float lastDragX = 0f; // 上次拖动的位置
    /**
     * Baseline index for start-handle and whole-span drags.
     */
    private int lastStart = 0; // 上次拖动时的起始索引（用于计算偏移）
    
    // 回调接口
    private OnRangeChangeListener rangeChangeListener;
    
    public interface OnRangeChangeListener {
        void onRangeChanged(int startIndex, int endIndex);
    }
    
    public SubtitleRangeSelector(Context context) {
        this(context, null);
    }
    
    public SubtitleRangeSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SubtitleRangeSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        // 从 XML 读取属性
        if (attrs != null) {
            // Only color, track height and handle width come from XML; handleHeight and
            // handleExtend always use their defaults.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SubtitleRangeSelector);
            themeColor = a.getColor(R.styleable.SubtitleRangeSelector_themeColor, DEFAULT_THEME_COLOR);
            trackHeight = a.getDimensionPixelSize(R.styleable.SubtitleRangeSelector_trackHeight, DEFAULT_TRACK_HEIGHT);
            handleWidth = a.getDimensionPixelSize(R.styleable.SubtitleRangeSelector_handleWidth, DEFAULT_HANDLE_WIDTH);
            a.recycle();
        } else {
            themeColor = DEFAULT_THEME_COLOR;
            trackHeight = DEFAULT_TRACK_HEIGHT;
            handleWidth = DEFAULT_HANDLE_WIDTH;
        }
        
        handleHeight = DEFAULT_HANDLE_HEIGHT;
        handleExtend = DEFAULT_HANDLE_EXTEND;
        
        // 初始化画笔 - 未选中部分
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xE6FFFFFF); // rgba(255, 255, 255, 0.9)
        trackPaint.setStyle(Paint.Style.FILL);
        
        // 初始化画笔 - 选中部分
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient shader set in onDraw overrides this color.
        selectionPaint.setColor(themeColor); // 会被渐变覆盖
        selectionPaint.setStyle(Paint.Style.FILL);
        
        // 初始化画笔 - 手柄背景
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(0xFFFFFFFF);
        handlePaint.setStyle(Paint.Style.FILL);
        
        // 初始化画笔 - 手柄竖线
        handleIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleIndicatorPaint.setColor(themeColor);
        handleIndicatorPaint.setStyle(Paint.Style.FILL);
    }
    
    /**
     * 设置字幕总行数
     */
    public void setTotalLines(int totalLines) {
        // For example, 0 is stored as 1; the current selection indices are not clamped again here.
        this.totalLines = Math.max(1, totalLines);
        calculateUnitWidth();
        invalidate();
    }
    
    /**
     * 设置当前选中范围（索引）
     */
    public void setSelectedRange(int startIndex, int endIndex) {
        // 如果正在拖动，忽略外部更新（部分更新）
        if (dragState != DRAG_NONE) {
            // Skipping outside updates mid-gesture keeps them from snapping the handles back under
            // the finger.
            return;
        }
        
        // 确保索引在有效范围内
        startIndex = Math.max(0, startIndex);
        // Only the outer ends are clamped; the rest of the method widens the range toward
        // MIN_SELECTION_COUNT.
        endIndex = Math.min(totalLines - 1, endIndex);
        
        // 计算选中项数量（从起始索引到结束索引，包括两端）
        int selectionLength = endIndex - startIndex + 1;
        
        // 如果选择范围小于最小数量，需要扩展
        if (selectionLength < MIN_SELECTION_COUNT) {
            // 优先尝试只扩展结束索引不越界位置
            endIndex = Math.min(startIndex + MIN_SELECTION_COUNT - 1, totalLines - 1);
            
            // 重新计算选择范围
            selectionLength = endIndex - startIndex + 1;
            
            // 如果扩展后范围仍不满足最小数量，尝试向前扩展（不越过左端点）
            if (selectionLength < MIN_SELECTION_COUNT) {
                // With 10 lines and a request for (8, 9): the length is 2, so end becomes min(10,
                // 9) = 9, the length is still 2, and start becomes max(0, 7) = 7, which gives
                // 7..9.
                startIndex = Math.max(0, endIndex - MIN_SELECTION_COUNT + 1);
            }
        }
        
        // 验证起始索引不能大于结束索引
        if (startIndex > endIndex) {
            // This happens, for example, before setTotalLines is called: totalLines 0 makes
            // endIndex -1, and start is pulled down to -1 as well.
            startIndex = endIndex;
        }
        
        this.selectedStart = startIndex;
        this.selectedEnd = endIndex;
        invalidate();
    }
    
    /**
     * 检查是否正在拖动
     */
    public boolean isDragging() {
        return dragState != DRAG_NONE;
    }
    
    /**
     * 设置范围变化监听器
     */
    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.rangeChangeListener = listener;
    }
    
    /**
     * 获取选中的起始索引
     */
    public int getSelectedStart() {
        return selectedStart;
    }
    
    /**
     * 获取选中的结束索引
     */
    public int getSelectedEnd() {
        return selectedEnd;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // 如果高度模式不是精确的，使用计算的高度
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // For wrap_content or at-most heights, the defaults give 84 + 2 × 42 = 168 px; the width
        // is always taken as offered.
        if (mode != MeasureSpec.EXACTLY) {
            height = handleHeight + (handleExtend * 2);
        }
        
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The width feeds unitWidth, so a resize changes where every slot is drawn.
        calculateUnitWidth();
    }
    
    /**
     * 计算单位宽度
     */
    private void calculateUnitWidth() {
        int viewWidth = getWidth();
        if (totalLines > 0 && viewWidth > 0) {
            // For example, a 600 px view with 20 lines gives 30 px per slot.
            unitWidth = (float) viewWidth / totalLines;
            invalidate();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // With the defaults the track spans y 42..98, and the 84 px handle centred at y 70 spans
        // 28..112.
        float trackY = handleExtend; // 轨道Y起始位置
        float trackBottom = trackY + trackHeight; // 轨道底部
        float trackRadius = trackHeight / 2f; // 轨道圆角
        
        // 1. 绘制轨道背景（未选中部分）
        RectF trackRect = new RectF(0, trackY, getWidth(), trackBottom);
        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, trackPaint);
        
        // 2. 绘制选中部分
        float startX = selectedStart * unitWidth;
        float endX = (selectedEnd + 1) * unitWidth;
        
        // 创建线性渐变
        LinearGradient gradient = new LinearGradient(
            startX, 0, endX, 0,
            GRADIENT_START_COLOR, GRADIENT_END_COLOR,
            Shader.TileMode.CLAMP
        );
        selectionPaint.setShader(gradient);
        
        RectF selectionRect = new RectF(startX, trackY, endX, trackBottom);
        canvas.drawRoundRect(selectionRect, trackRadius, trackRadius, selectionPaint);
        
        // 3. 绘制开始手柄
        drawHandle(canvas, startX, trackY, trackBottom, true);
        
        // 4. 绘制结束手柄
        drawHandle(canvas, endX, trackY, trackBottom, false);
    }
    
    /**
     * 绘制手柄（白色背景框 + 主题色小竖线）
     */
    private void drawHandle(Canvas canvas, float centerX, float trackY, float trackBottom, boolean isStart) {
        float centerY = (trackY + trackBottom) / 2f;
        
        // 绘制白色背景框
        float handleLeft = centerX - handleWidth / 2f;
        float handleTop = centerY - handleHeight / 2f;
        RectF handleRect = new RectF(
            handleLeft,
            handleTop,
            handleLeft + handleWidth,
            handleTop + handleHeight
        );
        canvas.drawRoundRect(handleRect, 8f, 8f, handlePaint);
        
        float indicatorHeight = handleHeight * 0.4f; // 小竖线高度（手柄高度的40%）
        float indicatorWidth = 3f; // 小竖线宽度
        float indicatorRadius = indicatorWidth / 2f; // 圆角半径
        
        // 绘制主题色的小竖线指示器
        float indicatorX = centerX - indicatorWidth / 2f;
        float indicatorY = centerY - indicatorHeight / 2f;
        RectF indicatorRect = new RectF(
            indicatorX,
            indicatorY,
            indicatorX + indicatorWidth,
            indicatorY + indicatorHeight
        );
        canvas.drawRoundRect(indicatorRect, indicatorRadius, indicatorRadius, handleIndicatorPaint);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is consumed but changes nothing until a line count is set.
        if (totalLines == 0) {
            return true;
        }
        
        float x = event.getX();
        float y = event.getY();
        
        float trackY = handleExtend;
        float trackBottom = trackY + trackHeight;
        float handleCenterY = (trackY + trackBottom) / 2f;
        float handleTop = handleCenterY - handleHeight / 2f;
        float handleBottom = handleCenterY + handleHeight / 2f;
        
        // Uses the same geometry as onDraw, so the hit tests line up with what is drawn.
        float startX = selectedStart * unitWidth;
        float endX = (selectedEnd + 1) * unitWidth;
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDragX = x;
                lastStart = selectedStart;
                
                // 检查是否点击在手柄区域的纵向范围内
                boolean inHandleYRange = y >= handleTop && y <= handleBottom;
                // 检查是否点击在轨道的纵向范围内
                boolean inSelectionYRange = y >= trackY && y <= trackBottom;
                
                // Any touch left of the start handle's right edge grabs the start, and any touch
                // right of the end handle's left edge grabs the end. With 30 px slots and a 3-slot
                // span, the middle band is 90 - 66 = 24 px wide. When the handles overlap, this
                // band is empty and the start handle wins because it is tested first.
                float startHandleRight = startX + handleWidth / 2f;
                float endHandleLeft = endX - handleWidth / 2f;
                // 开始手柄左侧区域
                if (x < startHandleRight && inHandleYRange) {
                    dragState = DRAG_START;
                }
                // 两个手柄之间，拖动整个选择区域
                else if (x >= startHandleRight && x <= endHandleLeft && inSelectionYRange) {
                    dragState = DRAG_SELECTION;
                }
                // 结束手柄右侧区域
                else if (x > endHandleLeft && inHandleYRange) {
                    dragState = DRAG_END;
                }
                else {
                    dragState = DRAG_NONE;
                }
                
                if (dragState != DRAG_NONE) {
                    // Stops a scrolling parent from taking over the gesture once a drag has begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning true even when nothing was hit keeps the gesture's later events coming
                // here; MOVE then returns false for them.
                return true;
                
            case MotionEvent.ACTION_MOVE:
                if (dragState == DRAG_NONE) {
                    return false;
                }
                
                // 计算拖动距离（相对于上次位置）
                float deltaX = x - lastDragX;
                // 根据距离计算需要移动的索引数（四舍五入到最近的整数）
                int deltaIndex = Math.round(deltaX / unitWidth);
                
                // 添加调试日志
                android.util.Log.d("SubtitleRangeSelector", 
                    "ACTION_MOVE: deltaX=" + deltaX + ", unitWidth=" + unitWidth + ", indexDelta=" + deltaIndex);
                
                if (deltaIndex != 0) {
                    // 当前选择范围的大小（索引差值）
                    int selectionSize = selectedEnd - selectedStart;
                    int maxIndex = totalLines - 1;
                    
                    switch (dragState) {
                        case DRAG_START:
                            // 向左或向右移动开始手柄
                            int newStart = lastStart + deltaIndex;
                            // 确保不超过右边界
                            newStart = Math.min(newStart, selectedEnd - MIN_SELECTION_COUNT + 1);
                            // 确保不小于左边界
                            newStart = Math.max(0, newStart);
                            if (newStart != selectedStart) {
                                selectedStart = newStart;
                                lastStart = selectedStart;
                                // Only a real index change moves lastDragX; when a clamp blocks
                                // the move, finger distance keeps building up from the old
                                // position.
                                lastDragX += deltaIndex * unitWidth;
                                notifyRangeChanged();
                                invalidate();
                            }
                            break;
                        case DRAG_END:
                            // 向左或向右移动结束手柄
                            int newEnd = selectedEnd + deltaIndex;
                            // 确保不小于最小选择项数量
                            newEnd = Math.max(selectedStart + MIN_SELECTION_COUNT - 1, newEnd);
                            // 确保不超过最大索引
                            newEnd = Math.min(maxIndex, newEnd);
                            if (newEnd != selectedEnd) {
                                selectedEnd = newEnd;
                                lastDragX += deltaIndex * unitWidth;
                                notifyRangeChanged();
                                invalidate();
                            }
                            break;
                        case DRAG_SELECTION:
                            // 拖动整个选择区域
                            int newStart2 = lastStart + deltaIndex;
                            int newEnd2 = newStart2 + selectionSize;
                            
                            // 检查是否超出两端
                            if (newStart2 < 0) {
                                // 超出左端，调整到最左端
                                newStart2 = 0;
                                newEnd2 = Math.min(selectionSize, maxIndex);
                            }
                            // With 10 lines and a selection of 6..9 (size 3), a drag of +2 gives
                            // 8..11, which is clamped back to 6..9, so nothing updates. Starting
                            // from 1..4, a drag of -3 gives -2, which becomes 0..3.
                            if (newEnd2 >= totalLines) {
                                // 超出右端，调整到最右端
                                newEnd2 = totalLines - 1;
                                newStart2 = Math.max(0, newEnd2 - selectionSize);
                            }
                            
                            // 只有在位置真的改变时才更新
                            if (newStart2 != selectedStart || newEnd2 != selectedEnd) {
                                selectedStart = newStart2;
                                selectedEnd = newEnd2;
                                lastStart = newStart2; // 更新上次起始位置
                                lastDragX += deltaIndex * unitWidth; // 更新上次拖动位置（保留不足一项的余量）
                                notifyRangeChanged();
                                invalidate();
                            }
                            break;
                    }
                }
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending or cancelling the gesture re-enables setSelectedRange.
                dragState = DRAG_NONE;
                return true;
        }
        
        // Reached only for actions not handled above, such as extra pointers.
        return super.onTouchEvent(event);
    }
    
    /**
     * 通知范围变化
     */
    private void notifyRangeChanged() {
        // Called only from drags, so setSelectedRange never notifies the listener; both indices
        // are inclusive.
        android.util.Log.d("SubtitleRangeSelector", "notifyRangeChanged: " + selectedStart + " - " + selectedEnd);
        if (rangeChangeListener != null) {
            rangeChangeListener.onRangeChanged(selectedStart, selectedEnd);
        }
    }
}
