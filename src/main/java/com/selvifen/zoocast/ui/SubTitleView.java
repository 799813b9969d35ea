/*
 * Shows subtitles as a vertical list that scrolls so the line now playing sits at the centre, with
 * the other lines drawn smaller and fainter the farther they are from the centre.
 * setSubtitleSegments copies the input and cuts each segment at punctuation and then into pieces
 * of at most 18 characters, sharing out time by character position, and then closes the time gaps
 * between neighbours. Playback calls showSubtitleAtTime or showSubtitleAtProgress, which animate
 * scrollOffset to centre the matching line. A drag adds dragOffset, and on release a snap
 * animation centres the nearest line and reports its start time through OnSeekToTimeListener.
 * Player times are then ignored until one falls inside that line or clearSeekingState is called.
 */
package com.selvifen.zoocast.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Nullable;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.SubtitleSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubTitleView extends View {
    
    private static final String TAG = "SubTitleView";
    
    // 原始字幕数据
    private List<SubtitleSegment> originalSegments = new ArrayList<>();
    // 处理后的精细化字幕数据
    private List<SubtitleSegment> processedSegments = new ArrayList<>();
    /**
     * Used by showSubtitleAtProgress and by the unchanged-data check in setSubtitleSegments.
     */
    private long videoDuration = 0;
    /**
     * -1 means no line is selected, and onDraw then draws nothing.
     */
    private int currentSegmentIndex = -1;
    
    // 绘制相关
    private Paint textPaint;
    /**
     * Pixel size of the centred line; sizes shrink linearly toward nextTextSize with distance from
     * the centre.
     */
    private float currentTextSize;
    /**
     * Pixel size at half the view height or farther; getLineHeight spaces every row by this
     * smaller size.
     */
    private float nextTextSize;
    private int textColor = Color.WHITE;
    private float textPadding = 8f;
    /**
     * getEffectiveLinesCount raises an even count to the next odd number, so the centre line has
     * the same number of neighbours above and below.
     */
    private int linesCount = 5; // 默认显示5行（2+1+2）
    
    // 滚动相关
    private float scrollOffset = 0f;
    /**
     * While true, onDraw shows scrollOffset plus dragOffset.
     */
    private boolean isDragging = false;
    private float lastTouchY = 0f;
    /**
     * Finger travel in pixels since ACTION_DOWN; moving the finger up makes it positive and moves
     * the rows up with it.
     */
    private float dragOffset = 0f;
    /**
     * While true, onDraw shows animatedScrollOffset, and only then does the snap end listener
     * commit the snap.
     */
    private boolean isSnapping = false;
    private ValueAnimator snapAnimator;
    
    // 滚动动画
    private ValueAnimator scrollAnimator;
    /**
     * Written only by snapAnimator, so a playback scroll animation during a snap changes
     * scrollOffset out of sight until completeSnapping overwrites it.
     */
    private float animatedScrollOffset = 0f;
    
    // Seek状态锁定
    private Integer pendingSeekIndex = null;
    /**
     * While true, showSubtitleAtTime drops player times that do not land in pendingSeekIndex; both
     * fields are set and cleared together.
     */
    private boolean isSeeking = false;
    
    public interface OnDragStateListener {
        /**
         * Called with true on ACTION_DOWN and with false on ACTION_UP or ACTION_CANCEL.
         */
        void onDragStateChanged(boolean inTouchMode);
    }
    private OnDragStateListener onDragStateListener;
    
    // 定义一个接口用于通知时间变化
    public interface OnSeekToTimeListener {
        /**
         * targetTime is in the same units as the segment begin and end times.
         */
        void onSeekToTime(long targetTime);
    }

    private OnSeekToTimeListener onSeekToTimeListener;

    public SubTitleView(Context context) {
        super(context);
        init(null);
    }

    public SubTitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SubTitleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }
    
    /**
     * Sizes start from 18sp and 12sp and 8dp in pixels; attributes can override them. With
     * attributes, the small size is the large size minus a difference (default 6sp); for example
     * textSize 20sp at scaledDensity 2 gives 40px, minus 12px, so 28px. Without attributes
     * nextTextSize stays 12sp.
     */
    private void init(@Nullable AttributeSet attrs) {
        // 初始化字体大小（默认当前18sp，下一字幕12sp）
        float density = getResources().getDisplayMetrics().scaledDensity;
        float paddingDensity = getResources().getDisplayMetrics().density;
        currentTextSize = 18 * density;
        nextTextSize = 12 * density;
        this.textPadding = 8 * paddingDensity;
        
        if (attrs != null) {
            final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.SubTitleView, 0, 0);
            try {
                // 读取属性参数
                currentTextSize = array.getDimension(R.styleable.SubTitleView_android_textSize, currentTextSize);
                textColor = array.getColor(R.styleable.SubTitleView_android_textColor, Color.WHITE);
                this.textPadding = array.getDimension(R.styleable.SubTitleView_textPadding, this.textPadding);
                // 通过当前字体大小和差值计算下一字幕大小
                float sizeDiff = array.getDimension(R.styleable.SubTitleView_nextSubtitleSizeDiff, 6 * density);
                nextTextSize = currentTextSize - sizeDiff;
            } finally {
                array.recycle();
            }
        }
        
        // 初始化画笔
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        // Centre alignment makes the x passed to drawText in onDraw the horizontal middle of each
        // line.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }
    
    /**
     * The list is copied, so reset never empties the caller's list. If the duration, size and every
     * element match, the call returns early. The scroll position and any seek lock are then kept.
     */
    public void setSubtitleSegments(List<SubtitleSegment> segments, long totalDuration) {
        // 如果字幕数据和时长没有变化，就不处理
        if (videoDuration == totalDuration && 
            originalSegments.size() == (segments != null ? segments.size() : 0)) {
            // Sizes already match here, so each position is compared by reference first and then
            // with equals.
            if (segments != null && !originalSegments.isEmpty()) {
                // 检查是否真的不同
                boolean same = true;
                for (int i = 0; i < segments.size() && i < originalSegments.size(); i++) {
                    SubtitleSegment newSeg = segments.get(i);
                    SubtitleSegment oldSeg = originalSegments.get(i);
                    // Two null entries count as equal; a null new entry against a non-null old one
                    // counts as a change.
                    if (newSeg != oldSeg && (newSeg == null || !newSeg.equals(oldSeg))) {
                        same = false;
                        break;
                    }
                }
                if (same) return;
            } else if (originalSegments.isEmpty() == (segments == null || segments.isEmpty())) {
                return; // 都是空，不需要更新
            }
        }
        
        this.originalSegments = segments != null ? new ArrayList<>(segments) : new ArrayList<>();
        this.videoDuration = totalDuration;
        
        // 重置状态
        resetSubtitleState();
        
        // 处理精细化切分
        processSubtitleSegments();
        
        // 设置初始滚动位置
        if (!processedSegments.isEmpty()) {
            // Picks the first line and places it at the centre with no animation. Row i has its
            // middle at i * lineHeight + lineHeight / 2 - offset, so this offset puts row 0 at
            // centreY; for example lineHeight 46 and view height 236 give 23 - 118 = -95.
            currentSegmentIndex = 0;
            float viewHeight = getViewHeight();
            float centerY = viewHeight / 2f;
            float lineHeight = getLineHeight();
            // 不使用动画，直接设置位置
            scrollOffset = 0 * lineHeight + lineHeight / 2f - centerY;
        }
        // The wrap-content width follows the lines, so a new list needs a new measure.
        requestLayout();
        // Redraw after the new layout request.
        invalidate();
    }
    
    public void setOnSeekToTimeListener(OnSeekToTimeListener listener) {
        this.onSeekToTimeListener = listener;
    }

    public void setOnDragStateListener(OnDragStateListener listener) {
        this.onDragStateListener = listener;
    }
    
    /**
     * Even counts go up by one and odd counts below 1 become 1, so 4 becomes 5 and 0 becomes 1.
     */
    public void setLinesCount(int count) {
        this.linesCount = count % 2 == 0 ? count + 1 : Math.max(1, count);
        requestLayout();
        invalidate();
    }

    /**
     * Applies the same rounding when read, so the default field value is handled the same way.
     */
    private int getEffectiveLinesCount() {
        return linesCount % 2 == 0 ? linesCount + 1 : Math.max(1, linesCount);
    }

    /**
     * Row pitch is the small size plus padding plus 6px, for every row including the centre one.
     * For example 12sp at scaledDensity 2 with 16px padding gives 24 + 16 + 6 = 46.
     */
    private float getLineHeight() {
        return nextTextSize + textPadding + 6f;
    }

    /**
     * One row at the large size plus (lines - 1) rows of pitch. For example with 5 lines, 36 + 16
     * + 4 * 46 = 236. onDraw centres on half of this value, not on getHeight.
     */
    private float getViewHeight() {
        float nearbyHeight = (getEffectiveLinesCount() - 1) * getLineHeight();
        return currentTextSize + textPadding + nearbyHeight;
    }
    
    /**
     * While a snap seek is locked, a player time counts only once it maps to the locked index. The
     * lock is then released and the time is handled normally below.
     */
    public void showSubtitleAtTime(long currentTime) {
        // 如果有待处理的seek，检查时间是否匹配
        if (isSeeking) {
            int targetIndex = findSegmentIndexAtTime(currentTime);
            // pendingSeekIndex is never null while isSeeking is true, so the unboxing compares
            // index values.
            if (targetIndex == pendingSeekIndex) {
                isSeeking = false;
                pendingSeekIndex = null;
            } else {
                return; // 还在seek过渡期，忽略播放器反馈
            }
        }
        
        // -1 means no list, or no segment holds the time before the end; -2 means the time is past
        // the last end.
        int newIndex = findSegmentIndexAtTime(currentTime);
        
        if (newIndex >= 0 && newIndex < processedSegments.size()) {
            // Scrolls only on an index change, so repeated ticks within one line do not restart
            // the animation.
            if (currentSegmentIndex != newIndex) {
                currentSegmentIndex = newIndex;
                float viewHeight = getViewHeight();
                float centerY = viewHeight / 2f;
                float lineHeight = getLineHeight();
                // 使用动画平滑滚动
                float targetOffset = newIndex * lineHeight + lineHeight / 2f - centerY;
                startScrollAnimation(targetOffset);
            }
        } else if (newIndex == -2) {
            // 如果时间超过最后一个字幕，显示最后一个字幕
            if (!processedSegments.isEmpty() && currentSegmentIndex != processedSegments.size() - 1) {
                // Past the end, the last line stays centred.
                currentSegmentIndex = processedSegments.size() - 1;
                float viewHeight = getViewHeight();
                float centerY = viewHeight / 2f;
                float lineHeight = getLineHeight();
                // 使用动画平滑滚动到最后一个字幕
                float targetOffset = currentSegmentIndex * lineHeight + lineHeight / 2f - centerY;
                startScrollAnimation(targetOffset);
            }
        }
    }
    
    /**
     * Each new animation starts from the present scrollOffset, even when the previous animation
     * was cut off mid-way, so quick successive changes move on from where the view is. It writes
     * scrollOffset directly, which is the base a drag adds to.
     */
    private void startScrollAnimation(float targetOffset) {
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        scrollAnimator = ValueAnimator.ofFloat(scrollOffset, targetOffset);
        scrollAnimator.setDuration(300); // 300ms动画，平滑滚动
        scrollAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        scrollAnimator.addUpdateListener(animation -> {
            scrollOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        scrollAnimator.start();
    }
    
    /**
     * progress is a percentage; multiplying before dividing keeps long precision, e.g. duration
     * 200000 at 25 gives 50000.
     */
    public void showSubtitleAtProgress(int progress) {
        long currentTime = videoDuration * progress / 100;
        showSubtitleAtTime(currentTime);
    }
    
    /**
     * Every row is drawn at its scrolled y. The offset comes from the drag first, else the snap
     * animation, else scrollOffset. Each row gets a size, alpha and bold flag from its distance to
     * the centre.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // clearSubtitle leaves no line selected, and then nothing is shown.
        if (processedSegments.isEmpty() || currentSegmentIndex < 0) return;
        
        int width = getWidth();
        float viewHeight = getViewHeight();
        float centerY = viewHeight / 2;
        float currentOffset = isDragging ? (scrollOffset + dragOffset) : (isSnapping ? animatedScrollOffset : scrollOffset);

        float lineHeight = getLineHeight();

        for (int i = 0; i < processedSegments.size(); i++) {
            // Same row-position formula as every offset calculation, so an offset for index i puts
            // row i at centreY.
            float y = i * lineHeight + lineHeight / 2f - currentOffset;
            float displayedDistance = y - centerY;
            float[] styleValues = getStyleForDistance(displayedDistance, viewHeight);
            float textSize = styleValues[0];
            float alpha = styleValues[1];
            float centerThreshold = lineHeight / 2f;
            // Only the row within half a pitch of the centre is bold.
            boolean isCenterItem = Math.abs(displayedDistance) < centerThreshold;
            
            SubtitleSegment segment = processedSegments.get(i);
            if (segment == null || segment.getText() == null || segment.getText().isEmpty()) continue;
            
            textPaint.setTextSize(textSize);
            textPaint.setAlpha((int)(alpha * 255));
            textPaint.setFakeBoldText(isCenterItem);
            
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // ascent is negative and descent positive, so subtracting their average moves the
            // baseline so that the glyphs centre on y.
            float textY = y - (metrics.ascent + metrics.descent) / 2.0f;
            
            canvas.drawText(segment.getText(), (float)width / 2, textY, textPaint);
        }

        // Restores the shared paint so onMeasure and the next draw start from full opacity and no
        // bold.
        textPaint.setAlpha(255);
        textPaint.setFakeBoldText(false);
    }

    /**
     * Distance is scaled by half the view height and capped at 1. For example 59px in a 236px view
     * gives 0.5, so size 30 between 36 and 24, and alpha 0.65. Rows at half the height or beyond
     * get the small size and alpha 0.3.
     */
    private float[] getStyleForDistance(float distance, float viewHeight) {
        float normalizedDistance = Math.min(Math.abs(distance) / (viewHeight / 2f), 1.0f);
        float textSize = currentTextSize - (currentTextSize - nextTextSize) * normalizedDistance;
        float alpha = 1.0f - normalizedDistance * 0.7f;
        return new float[]{textSize, alpha};
    }
    
    /**
     * Takes every down, move, up and cancel event, so a drag works wherever it starts in the view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                lastTouchY = event.getY();
                dragOffset = 0f;
                // Cancelling runs the snap end listener, which commits the previous target, so the
                // new drag starts from that snapped offset.
                if (snapAnimator != null && snapAnimator.isRunning()) snapAnimator.cancel();
                if (onDragStateListener != null) onDragStateListener.onDragStateChanged(true);
                // Keeps a scrolling parent from taking over the vertical moves of this drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    // Last y minus new y: a finger moving up gives a positive delta.
                    float deltaY = lastTouchY - event.getY();
                    dragOffset += deltaY;
                    lastTouchY = event.getY();
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (onDragStateListener != null) onDragStateListener.onDragStateChanged(false);
                    startSnapAnimation();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * Finds the row whose middle is nearest the centre at the released offset and animates from
     * that offset to the one that centres it. For example lineHeight 46, centre 118 and offset 40
     * put row 2 at 115 - 40 = 75 and row 3 at 121, so row 3 is chosen.
     */
    private void startSnapAnimation() {
        float currentDisplayOffset = scrollOffset + dragOffset;
        float viewHeight = getViewHeight();
        float centerY = viewHeight / 2f;
        float lineHeight = getLineHeight();
        int targetIndex = 0;
        float minDistance = Float.MAX_VALUE;

        for (int i = 0; i < processedSegments.size(); i++) {
            float lyricY = i * lineHeight + lineHeight / 2f - currentDisplayOffset;
            float distance = Math.abs(lyricY - centerY);
            if (distance < minDistance) {
                minDistance = distance;
                targetIndex = i;
            }
        }
        // With an empty list this leaves 0, and the range check in completeSnapping then skips the
        // seek.
        targetIndex = Math.max(0, Math.min(processedSegments.size() - 1, targetIndex));

        float targetScrollOffset = targetIndex * lineHeight + lineHeight / 2f - centerY;

        // Starting from the displayed drag offset means the switch from the drag branch to the
        // snap branch in onDraw does not jump.
        animatedScrollOffset = currentDisplayOffset;
        isSnapping = true;

        if (snapAnimator != null && snapAnimator.isRunning()) snapAnimator.cancel();

        snapAnimator = ValueAnimator.ofFloat(currentDisplayOffset, targetScrollOffset);
        snapAnimator.setDuration(300);
        snapAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        snapAnimator.addUpdateListener(animation -> {
            animatedScrollOffset = (float) animation.getAnimatedValue();
            invalidate();
        });

        // The anonymous listener needs a final copy of the index.
        final int finalTargetIndex = targetIndex;
        // onAnimationEnd also runs when the animator is cancelled (new touch, detach), so those
        // paths still complete the snap. A reset clears isSnapping first, so new subtitles are
        // not locked to or seeked to a line of the old ones.
        snapAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isSnapping) return;
                isSnapping = false;
                dragOffset = 0f;
                completeSnapping(finalTargetIndex, targetScrollOffset);
            }
        });
        snapAnimator.start();
    }

    /**
     * Makes the snapped row the current one and sets the lock before calling the listener, so a
     * showSubtitleAtTime call made during that callback already sees it. It seeks 100 past the
     * begin time unless that passes the end. For example 5000..5050 seeks to 5000.
     */
    private void completeSnapping(int finalTargetIndex, float targetScrollOffset) {
        scrollOffset = targetScrollOffset;
        currentSegmentIndex = finalTargetIndex;
        
        // 锁定seek状态
        pendingSeekIndex = finalTargetIndex;
        isSeeking = true;
        
        // 跳转到字幕开始位置
        if (finalTargetIndex >= 0 && finalTargetIndex < processedSegments.size()) {
            SubtitleSegment targetSegment = processedSegments.get(finalTargetIndex);
            long seekTime = targetSegment.getBeginTime() + 100;
            if (seekTime > targetSegment.getEndTime()) seekTime = targetSegment.getBeginTime();

            if (onSeekToTimeListener != null) onSeekToTimeListener.onSeekToTime(seekTime);
        }
    }

    /**
     * Drops the lock without waiting for a matching time; showSubtitleAtTime then follows playback
     * again.
     */
    public void clearSeekingState() {
        isSeeking = false;
        pendingSeekIndex = null;
    }
    
    /**
     * Flags are cleared before the animators are cancelled because cancel runs the snap end
     * listener at once, and that listener does nothing when isSnapping is already false.
     */
    private void resetSubtitleState() {
        currentSegmentIndex = -1;
        scrollOffset = 0f;
        dragOffset = 0f;
        isDragging = false;
        isSnapping = false;
        isSeeking = false;
        pendingSeekIndex = null;
        if (snapAnimator != null && snapAnimator.isRunning()) snapAnimator.cancel();
        if (scrollAnimator != null && scrollAnimator.isRunning()) scrollAnimator.cancel();
    }
    
    /**
     * Cuts every original segment, aligns neighbour times, then stretches the first line back to
     * time 0 while keeping its end. For example 1200..3000 becomes 0..3000, so times before the
     * first subtitle select it.
     */
    private void processSubtitleSegments() {
        processedSegments.clear();
        
        for (SubtitleSegment originalSegment : originalSegments) {
            List<SubtitleSegment> splitSegments = splitSubtitleByPunctuation(originalSegment);
            processedSegments.addAll(splitSegments);
        }
        
        alignSegmentTimes();
        
        if (!processedSegments.isEmpty()) {
            SubtitleSegment firstSegment = processedSegments.get(0);
            long duration = firstSegment.getDuration();
            
            SubtitleSegment adjustedFirst = new SubtitleSegment(
                firstSegment.getIndex(),
                firstSegment.getText(),
                0, 
                duration + firstSegment.getBeginTime()
            );
            processedSegments.set(0, adjustedFirst);
        }
        
        Log.d(TAG, "Processed " + originalSegments.size() + " original segments into " + 
              processedSegments.size() + " processed segments");
    }
    
    /**
     * Runs in order, so a segment whose begin time was just moved keeps that begin when its own
     * end is aligned next. Gaps and overlaps both meet at the midpoint; end 4000 and begin 4400
     * become 4200, and end 5000 and begin 4800 become 4900.
     */
    private void alignSegmentTimes() {
        for (int i = 0; i < processedSegments.size() - 1; i++) {
            SubtitleSegment current = processedSegments.get(i);
            SubtitleSegment next = processedSegments.get(i + 1);
            
            long currentEnd = current.getEndTime();
            long nextBegin = next.getBeginTime();
            
            if (currentEnd == nextBegin) continue;
            
            // Integer division rounds down.
            long midTime = (currentEnd + nextBegin) / 2;
            
            processedSegments.set(i, new SubtitleSegment(
                current.getIndex(),
                current.getText(),
                current.getBeginTime(),
                midTime
            ));
            
            processedSegments.set(i + 1, new SubtitleSegment(
                next.getIndex(),
                next.getText(),
                midTime,
                next.getEndTime()
            ));
        }
    }
    
    /**
     * Each match is one character of the class, and the marks themselves are dropped. For example
     * "Hi, there." gives "Hi" and "there", with times shared out by character positions in the
     * untrimmed text. Pieces over 18 characters are then cut again by length.
     */
    private List<SubtitleSegment> splitSubtitleByPunctuation(SubtitleSegment segment) {
        List<SubtitleSegment> splitSegments = new ArrayList<>();
        String text = segment.getText();
        
        if (text == null || text.isEmpty()) {
            splitSegments.add(segment);
            return splitSegments;
        }
        
        Pattern pattern = Pattern.compile("([。！？；：，、,.!?;:%\n……_——\\-【】{}「」])");
        Matcher matcher = pattern.matcher(text);
        
        int lastIndex = 0;
        
        while (matcher.find()) {
            int punctuationIndex = matcher.start();
            int punctuationLength = matcher.group(1).length();
            
            // Adjacent marks give empty pieces, which are skipped.
            if (punctuationIndex > lastIndex) {
                String sentenceText = text.substring(lastIndex, punctuationIndex).trim();
                if (!sentenceText.isEmpty()) {
                    SubtitleSegment sentenceSegment = calculateTimeRange(segment, lastIndex, 
                        punctuationIndex, sentenceText);
                    splitSegments.add(sentenceSegment);
                }
            }
            
            lastIndex = punctuationIndex + punctuationLength;
        }
        
        if (lastIndex < text.length()) {
            String remainingText = text.substring(lastIndex).trim();
            if (!remainingText.isEmpty()) {
                SubtitleSegment remainingSegment = calculateTimeRange(segment, lastIndex, 
                    text.length(), remainingText);
                splitSegments.add(remainingSegment);
            }
        } else if (splitSegments.isEmpty()) {
            // The text ends with a mark and no piece had words, so the segment is kept unchanged,
            // marks included.
            splitSegments.add(segment);
        }
        
        List<SubtitleSegment> furtherSplitSegments = new ArrayList<>();
        for (SubtitleSegment splitSegment : splitSegments) {
            String splitText = splitSegment.getText();
            // For example 40 characters give ceil(40 / 18) = 3 pieces.
            if (splitText.length() > 18) {
                List<SubtitleSegment> furtherSplit = splitLongSubtitle(splitSegment, 
                    (int) Math.ceil((double) splitText.length() / 18));
                furtherSplitSegments.addAll(furtherSplit);
            } else {
                furtherSplitSegments.add(splitSegment);
            }
        }
        
        return furtherSplitSegments;
    }
    
    /**
     * Shares out the characters as evenly as possible, giving the first remainder pieces one
     * extra. Time follows each piece's start and end share of the text, rounded. For example 40
     * characters over 0..4000 give 14, 13 and 13 characters at 0..1400, 1400..2700 and 2700..4000.
     * Neighbour pieces share end points, and cuts fall at any character.
     */
    private List<SubtitleSegment> splitLongSubtitle(SubtitleSegment segment, int splitCount) {
        List<SubtitleSegment> result = new ArrayList<>();
        String text = segment.getText();
        int textLength = text.length();
        
        int baseLength = textLength / splitCount;
        int remainder = textLength % splitCount;
        
        long totalDuration = segment.getEndTime() - segment.getBeginTime();
        
        int currentIndex = 0;
        for (int i = 0; i < splitCount; i++) {
            int splitLength = baseLength;
            if (i < remainder) splitLength++;
            
            int endIndex = currentIndex + splitLength;
            String splitText = text.substring(currentIndex, endIndex).trim();
            
            long startTime = Math.round(segment.getBeginTime() + 
                (currentIndex / (double) textLength) * totalDuration);
            long endTime = Math.round(segment.getBeginTime() + 
                (endIndex / (double) textLength) * totalDuration);
            
            if (!splitText.isEmpty()) {
                SubtitleSegment splitSegment = new SubtitleSegment(
                    segment.getIndex(),
                    splitText,
                    startTime,
                    endTime
                );
                result.add(splitSegment);
            }
            
            currentIndex = endIndex;
        }
        
        return result;
    }
    
    /**
     * Maps character positions to time by ratio; the long cast truncates toward zero. For example
     * 0..3000 with 10 characters and positions 3..10 give 900..3000.
     */
    private SubtitleSegment calculateTimeRange(SubtitleSegment originalSegment, 
                                              int startIndex, int endIndex, String text) {
        long originalDuration = originalSegment.getEndTime() - originalSegment.getBeginTime();
        int originalTextLength = originalSegment.getText().length();
        
        if (originalTextLength == 0) {
            return new SubtitleSegment(
                originalSegment.getIndex(),
                text,
                originalSegment.getBeginTime(),
                originalSegment.getEndTime()
            );
        }
        
        float startRatio = startIndex / (float) originalTextLength;
        float endRatio = endIndex / (float) originalTextLength;
        
        long newBeginTime = originalSegment.getBeginTime() + (long) (originalDuration * startRatio);
        long newEndTime = originalSegment.getBeginTime() + (long) (originalDuration * endRatio);
        
        return new SubtitleSegment(
            originalSegment.getIndex(),
            text,
            newBeginTime,
            newEndTime
        );
    }
    
    /**
     * Returns the first segment whose containsTime accepts the time, scanning in list order.
     */
    private int findSegmentIndexAtTime(long currentTime) {
        for (int i = 0; i < processedSegments.size(); i++) {
            SubtitleSegment segment = processedSegments.get(i);
            if (segment.containsTime(currentTime)) return i;
        }
        if (processedSegments.isEmpty()) return -1;
        if (currentTime > processedSegments.get(processedSegments.size() - 1).getEndTime()) return -2;
        return -1;
    }
    
    /**
     * Also empties both lists, even though setSubtitleSegments can return early when given an
     * empty list.
     */
    public void reset() {
        isSnapping = false;
        if (snapAnimator != null && snapAnimator.isRunning()) snapAnimator.cancel();
        if (scrollAnimator != null && scrollAnimator.isRunning()) scrollAnimator.cancel();
        resetSubtitleState();
        processedSegments.clear();
        originalSegments.clear();
        invalidate();
    }
    
    /**
     * Only hides the lines; the list and scroll stay, and the next showSubtitleAtTime that finds a
     * line selects it again and animates from the kept offset.
     */
    public void clearSubtitle() {
        currentSegmentIndex = -1;
        invalidate();
    }
    
     /**
      * Without an exact width, the width is the widest line at the centre size plus padding on
      * both sides, capped by AT_MOST. The height is always derived from the line count unless it
      * is EXACTLY, and with no lines the width is just the padding.
      */
     @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int finalWidth = widthSize;
        int finalHeight = heightSize;

        // --- 计算宽度 ---
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            textPaint.setTextSize(currentTextSize);
            float maxLineWidth = 0f;
            for (SubtitleSegment segment : processedSegments) {
                 if (segment != null && segment.getText() != null) {
                     maxLineWidth = Math.max(maxLineWidth, textPaint.measureText(segment.getText()));
                 }
            }
            int desiredWidth = (int) Math.ceil(maxLineWidth + textPadding * 2);

            if (widthMode == MeasureSpec.AT_MOST) {
                finalWidth = Math.min(desiredWidth, widthSize);
            } else {
                finalWidth = desiredWidth;
            }
        }

        // --- 计算高度 ---
        int desiredHeight = (int) Math.ceil(getViewHeight());

        if (heightMode == MeasureSpec.AT_MOST) {
            finalHeight = Math.min(desiredHeight, heightSize);
        } else if (heightMode != MeasureSpec.EXACTLY) {
            finalHeight = desiredHeight;
        }

        setMeasuredDimension(finalWidth, finalHeight);
    }
    
    /**
     * Cancelling the snap runs its end listener first, and clearing the fields drops the
     * animators, whose listeners hold this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (snapAnimator != null) {
            snapAnimator.cancel();
            snapAnimator = null;
        }
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
    }
}
