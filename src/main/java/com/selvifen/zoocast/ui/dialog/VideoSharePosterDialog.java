/*
 * Shows a full-screen dialog where the user picks a run of a video's subtitle lines to put on a
 * share poster, then hands the generated poster to a second page for sharing. Construction runs
 * everything up front: views are bound and listeners wired, then each subtitle segment is cut at
 * punctuation and into pieces of at most 18 characters. Piece times are interpolated from
 * character positions, and the gaps between neighbouring pieces are closed. Once the cover request
 * answers, the preview is sized to the poster's 9:16 shape, one row is built per piece, and a
 * default range around the playback position is selected. The selector widget, user scrolling and
 * the row highlight all read and write the shared selectedStart/selectedEnd pair. Confirm asks
 * ShareUtils for the poster bitmap and opens VideoSharePosterPage with it; dismiss closes that
 * page and recycles the bitmap.
 */
package com.selvifen.zoocast.ui.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.SubtitleSegment;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.ui.widget.SubtitleRangeSelector;
import com.selvifen.zoocast.utils.ShareUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 视频分享海报对话框（支持字幕行选择）
 */
public class VideoSharePosterDialog extends Dialog {

    private static final String TAG = "VideoSharePosterDialog";
    /**
     * Kept so dismiss can also close the share page if it is still showing.
     */
    private VideoSharePosterPage sharePosterPage; // 保存 VideoSharePosterPage 实例
    private Context context;
    private Video video;
    /**
     * Read only once, when the default range is first chosen, to find the row playing at that
     * moment.
     */
    private long currentTime; // 播放器当前进度（毫秒）
    
    // UI 组件
    private View posterBg;
    private View previewContainer;
    private ImageView coverImage;
    private View gradientOverlay;
    private TextView titleText;
    private TextView fromText;
    private NestedScrollView subtitleScroll;
    private LinearLayout subtitleContainer;
    private FrameLayout rangeSelectorContainer;
    private TextView selectionInfo;
    private TextView btnCancel;
    private TextView btnConfirm;
    private ProgressBar loadingProgress;

    // 滚动提示图标（双箭头）
    private View scrollHintLeft;
    private View scrollHintRight;
    /**
     * Set on the first user scroll, so the hint icons fade out once and are not animated again by
     * later scrolls.
     */
    private boolean hasUserScrolled = false;
    
    // 范围选择器
    private SubtitleRangeSelector rangeSelector;
    
    // 处理后的字幕列表（按标点符号分割）
    private List<ProcessedSubtitle> allProcessedSubtitles = new ArrayList<>();
    
    // 当前选择的范围（索引，从0开始）
    private int selectedStart = 0;
    /**
     * Inclusive row indices into allProcessedSubtitles; the selector, the info text and the row
     * alphas are all updated together whenever these change.
     */
    private int selectedEnd = 0;
    
    // 是否已初始化选择范围（只初始化一次，后续使用用户选择）
    private boolean isInitialized = false;
    
    // 预览尺寸
    private int previewWidth;
    /**
     * Preview size in screen pixels, fixed by setupPreviewSize; previewHeight also sets the span
     * of the gradient overlay.
     */
    private int previewHeight;
    /**
     * Preview pixels per poster pixel; it stays zero until setupPreviewSize runs, and
     * buildSubtitleViews waits until it is positive.
     */
    private float scale;
    /**
     * True from touch-down until 150 ms after release; the scroll listener only moves the
     * selection while it is set.
     */
    private boolean isUserScrolling = false;
    /**
     * Set by the confirm callback, read by showSharePosterPage and recycled in dismiss.
     */
    private Bitmap generatedPosterBitmap;

    
    // 海报尺寸
    private static final int POSTER_WIDTH = 1080;
    /**
     * With POSTER_WIDTH this gives the 0.5625 width-to-height ratio of the preview and the divisor
     * for scale.
     */
    private static final int POSTER_HEIGHT = 1920;
    
    /**
     * 海报生成回调
     */
    private interface OnPosterGeneratedListener {
        /**
         * Called with the finished poster; generatePoster routes the call through runOnUiThread.
         */
        void onGenerated(Bitmap posterBitmap);
    }
    
    /**
     * 处理后的字幕（按标点符号分割）
     */
    private static class ProcessedSubtitle {
        /**
         * One display row; times are in milliseconds on the same timeline as SubtitleSegment begin
         * and end times, and text can be null when the source segment's text was null.
         */
        String text;
        long startTime;
        long endTime;
        
        ProcessedSubtitle(String text, long startTime, long endTime) {
            this.text = text;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Because init runs here, the views, the subtitle rows and the cover request all exist before
     * show is called.
     */
    public VideoSharePosterDialog(@NonNull Context context, Video video, long currentTime) {
        super(context, R.style.CustomAlertDialog);
        this.context = context;
        this.video = video;
        this.currentTime = currentTime;
        Log.d(TAG, "VideoSharePosterDialog created with currentTime=" + currentTime + "ms");
        init();
    }
    
    /**
     * requestWindowFeature must come before setContentView or Android throws; initViews must run
     * before loadSubtitleData, which uses the range selector created there.
     */
    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_video_share_poster);
        // A transparent window stretched to full size lets the layout's own backdrop view fill the
        // screen and take the outside taps.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        // 初始化 UI 组件
        initViews();
        setupClickListeners();
        loadSubtitleData();
    }
    
    private void initViews() {
        posterBg = findViewById(R.id.poster_bg);
        previewContainer = findViewById(R.id.preview_container);
        coverImage = findViewById(R.id.cover_image);
        gradientOverlay = findViewById(R.id.gradient_overlay);
        titleText = findViewById(R.id.title_text);
        fromText = findViewById(R.id.from_text);
        subtitleScroll = findViewById(R.id.subtitle_scroll);
        subtitleContainer = findViewById(R.id.subtitle_container);
        rangeSelectorContainer = findViewById(R.id.range_selector_container);
        selectionInfo = findViewById(R.id.selection_info);
        btnCancel = findViewById(R.id.btn_cancel);
        btnConfirm = findViewById(R.id.btn_confirm);
        loadingProgress = findViewById(R.id.loading_progress);
        
        // 初始化滚动提示图标
        scrollHintLeft = findViewById(R.id.scroll_hint_left);
        scrollHintRight = findViewById(R.id.scroll_hint_right);
        
        // 创建范围选择器
        rangeSelector = new SubtitleRangeSelector(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        rangeSelector.setLayoutParams(params);
        rangeSelectorContainer.addView(rangeSelector);
        
        // 设置范围变化监听
        rangeSelector.setOnRangeChangeListener((start, end) -> {
            Log.d(TAG, "Range changed: " + start + " - " + end);
            selectedStart = start;
            selectedEnd = end;
            updateSelectionInfo();
            updateSubtitleHighlight();
            scrollToSelectionCenter();
        });
    }
    
    private void setupClickListeners() {
        btnCancel.setOnClickListener(v -> dismiss());
        
        // The progress bar stays visible until one of the two generatePoster callbacks hides it.
        btnConfirm.setOnClickListener(v -> {
            // 显示加载状态
            showLoading(true);
            // 生成海报
            generatePoster(posterBitmap -> {
                // 保存生成的海报位图
                generatedPosterBitmap = posterBitmap;
                // 隐藏加载状态
                showLoading(false);
                
                // 显示 VideoSharePosterPage
                showSharePosterPage();
            });
        });
        
        // 点击背景关闭
        posterBg.setOnClickListener(v -> dismiss());
        
        // 监听滚动，更新选择范围
        subtitleScroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // 如果是拖动选择器导致的滚动，不更新选择范围
            if (rangeSelector != null && rangeSelector.isDragging()) {
                // Scrolls made while the selector is being dragged come from re-centring the list,
                // so following them would pull the range away from the drag.
                return;
            }
            // 只有用户主动滚动时才更新
            if (isUserScrolling) {
                // 用户首次滚动时隐藏滚动提示图标
                if (!hasUserScrolled) {
                    hasUserScrolled = true;
                    hideScrollHint();
                }
                // Moves the selected window so it stays centred under the middle of the visible
                // area.
                updateSelectedRangeFromScroll();
            }
        });
        
        // 监听字幕容器触摸事件，标记用户正在滚动
        subtitleContainer.setOnTouchListener((v, event) -> {
            // Returns false in every case, so the touch is only observed and is never consumed
            // here.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isUserScrolling = true;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    isUserScrolling = true;
                    return false;
                // On release the flag stays true for another 150 ms, so scroll callbacks arriving
                // right after the finger lifts still count as the user's.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 延迟标记为非滚动状态，避免程序滚动被误判
                    v.postDelayed(() -> isUserScrolling = false, 150);
                    return false;
            }
            return false;
        });
    }
    
    /**
     * Rebuilds the row list from the video's segments; the preview and rows are built later, once
     * the cover request answers.
     */
    private void loadSubtitleData() {
        allProcessedSubtitles.clear();
        
        List<SubtitleSegment> subtitleList = video.getSubtitleSegments();
        // With no subtitles the selector is given one line while the row list stays empty; the
        // cover and header text still load.
        if (subtitleList == null || subtitleList.isEmpty()) {
            // 没有字幕数据，使用默认值
            rangeSelector.setTotalLines(1);
            updateSelectionInfo();
            loadCoverAndShowPreview();
            return;
        }
        
        // 加载所有字幕并按标点符号分割
        for (SubtitleSegment segment : subtitleList) {
            // Pieces are appended in segment order, so row indices follow playback order across
            // segments.
            List<ProcessedSubtitle> processed = splitSubtitleByPunctuation(segment);
            allProcessedSubtitles.addAll(processed);
        }
        
        // 对齐相邻分段的时间（解决断句处时间差问题）
        alignSegmentTimes();
        
        // 设置范围选择器的总行数
        rangeSelector.setTotalLines(allProcessedSubtitles.size());
        
        // 预加载封面获取尺寸后再显示字幕
        loadCoverAndShowPreview();
    }
    
    /**
     * 按标点符号分割字幕
     * 按标点符号分割，然后限制每行最大字符数18个
     * 策略：
     * 1. 先按标点符号分割成片段
     * 2. 对于超过18字符的段落，再进行分割
     * 3. 找不到标点时，按字符数估算时间
     */
    private List<ProcessedSubtitle> splitSubtitleByPunctuation(SubtitleSegment segment) {
        // Example: for text "ab,cd" over 0 to 1000 ms, the comma at index 2 yields "ab" covering 0
        // to 400 ms and "cd" covering 600 to 1000 ms. The comma's own 200 ms is left as a gap,
        // which alignSegmentTimes closes later.
        List<ProcessedSubtitle> result = new ArrayList<>();
        String text = segment.getText();
        
        // Null or empty text becomes a single row spanning the whole segment.
        if (text == null || text.isEmpty()) {
            result.add(new ProcessedSubtitle(text, segment.getBeginTime(), segment.getEndTime()));
            return result;
        }
        
        // 标点符号：包括中文和英文标点
        String pattern = "[-。！？；：，、,.!?;:%\n……_——【】{}「」]";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        
        int lastIndex = 0;
        
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            
            // 提取标点符号前的字幕部分
            if (start > lastIndex) {
                // The trim affects only the displayed text; the time range still comes from the
                // untrimmed indices.
                String subtitlePart = text.substring(lastIndex, start).trim();
                if (!subtitlePart.isEmpty()) {
                    result.add(calculateTimeRange(segment, lastIndex, start, subtitlePart));
                }
            }
            
            // Skipping past the mark keeps punctuation out of every row.
            lastIndex = end;
        }
        
        // 添加剩余的字幕部分
        if (lastIndex < text.length()) {
            String subtitlePart = text.substring(lastIndex).trim();
            if (!subtitlePart.isEmpty()) {
                result.add(calculateTimeRange(segment, lastIndex, text.length(), subtitlePart));
            }
        }
        
        // 如果没有找到标点符号，直接返回原文
        if (result.isEmpty()) {
            // Text with no marks, or only marks and spaces, is kept whole with the segment's own
            // times.
            result.add(new ProcessedSubtitle(text, segment.getBeginTime(), segment.getEndTime()));
        }
        
        // 处理超过18字符的段落
        List<ProcessedSubtitle> finalResult = new ArrayList<>();
        for (ProcessedSubtitle ps : result) {
            if (ps.text != null && ps.text.length() > 18) {
                // Parts = ceil(length / 18); a 40-character piece gives ceil(2.22) = 3 parts.
                List<ProcessedSubtitle> splitResult = splitLongSubtitle(ps, (int) Math.ceil(ps.text.length() / 18.0));
                finalResult.addAll(splitResult);
            } else {
                finalResult.add(ps);
            }
        }
        
        return finalResult;
    }
    
    /**
     * 分割过长的字幕（按字符数）
     * 确保分割后的时间与原始段落一致
     */
    private List<ProcessedSubtitle> splitLongSubtitle(ProcessedSubtitle subtitle, int parts) {
        // Cuts the text into the given number of nearly equal parts, the first "remainder" parts
        // one character longer, and shares the parent's time out in proportion to character
        // position. Example: 40 characters over 0 to 4000 ms in 3 parts gives lengths 14, 13 and
        // 13, timed 0 to 1400, 1400 to 2700 and 2700 to 4000. Adjacent parts share their boundary,
        // apart from truncation to whole milliseconds.
        List<ProcessedSubtitle> result = new ArrayList<>();
        String text = subtitle.text;
        
        // The caller only passes non-null text, so this empty result is a fallback.
        if (text == null) {
            return result;
        }
        
        int length = text.length();
        int partLength = length / parts;
        int remainder = length % parts;
        
        long duration = subtitle.endTime - subtitle.startTime;
        
        int start = 0;
        for (int i = 0; i < parts; i++) {
            int end = start + partLength + (i < remainder ? 1 : 0);
            // Caps end at the text length; the lengths already sum to length, so this is a guard.
            end = Math.min(end, length);
            
            String part = text.substring(start, end).trim();
            // A part of only spaces is dropped, and the following part still starts at this part's
            // end.
            if (!part.isEmpty()) {
                long partStartTime = subtitle.startTime + (long) (start / (double) length * duration);
                long partEndTime = subtitle.startTime + (long) (duration * (end / (double) length));
                result.add(new ProcessedSubtitle(part, partStartTime, partEndTime));
            }
            
            start = end;
        }
        
        return result;
    }
    
    /**
     * 计算分段字幕的时间范围
     * @param startIndex 在原文中的起始索引
     * @param endIndex 在原文中的结束索引
     * @param text 分段文本
     * @return 包含时间信息的ProcessedSubtitle
     */
    private ProcessedSubtitle calculateTimeRange(SubtitleSegment segment, int startIndex, int endIndex, String text) {
        // Times are proportional to character positions in the full original text, punctuation
        // included: time = begin + index / textLength × duration.
        long segmentDuration = segment.getEndTime() - segment.getBeginTime();
        int textLength = segment.getText() != null ? segment.getText().length() : 0;
        
        // An empty text length would divide by zero, so the whole segment's times are returned
        // instead.
        if (textLength == 0) {
            return new ProcessedSubtitle(text, segment.getBeginTime(), segment.getEndTime());
        }
        
        // 按起始索引和结束索引计算时间
        long startTime = segment.getBeginTime() + (long) (startIndex / (double) textLength * segmentDuration);
        long endTime = segment.getBeginTime() + (long) (segmentDuration * (endIndex / (double) textLength));
        
        return new ProcessedSubtitle(text, startTime, endTime);
    }
    /**
     * 对齐相邻分段的时间，解决断句处时间差问题
     * 如果相邻分段的 endTime 和 beginTime 不同，取中间值作为统一时间
     */
    private void alignSegmentTimes() {
        // Example: one row ends at 400 and the next starts at 600, so both become 500. An overlap
        // such as 1000 and 900 likewise meets at 950. Rows are replaced with new objects rather
        // than changed in place. The loop reads row i + 1 after it may have been replaced on the
        // previous step, so each row is matched with its already-adjusted neighbour. Pieces that
        // came from different segments are joined the same way.
        if (allProcessedSubtitles.size() < 2) {
            return;
        }
        
        for (int i = 0; i < allProcessedSubtitles.size() - 1; i++) {
            ProcessedSubtitle current = allProcessedSubtitles.get(i);
            ProcessedSubtitle next = allProcessedSubtitles.get(i + 1);
            
            // 如果当前分段的结束时间和下一个分段的开始时间不一致
            if (current.endTime != next.startTime) {
                // 取中间值作为统一时间
                long middleTime = (current.endTime + next.startTime) / 2;
                
                // 更新当前分段的结束时间
                allProcessedSubtitles.set(i, new ProcessedSubtitle(
                    current.text,
                    current.startTime,
                    middleTime
                ));
                
                // 更新下一个分段的开始时间
                allProcessedSubtitles.set(i + 1, new ProcessedSubtitle(
                    next.text,
                    middleTime,
                    next.endTime
                ));
            }
        }
    }
    
    /**
     * 默认初始化前后5行范围（首次初始化使用）
     */
    private void initializeSelectedRange() {
        // The guard matters because the rows can be rebuilt, for example when the cover request is
        // cleared after loading; a rebuild keeps the user's range.
        if (isInitialized) {
            // 已经初始化过，使用用户选择的范围
            return;
        }
        isInitialized = true;
        
        int totalLines = allProcessedSubtitles.size();
        // No rows: the selection collapses to 0..0.
        if (totalLines == 0) {
            selectedStart = 0;
            selectedEnd = 0;
            rangeSelector.setSelectedRange(0, 0);
            updateSelectionInfo();
            return;
        }
        
        // Example with 30 rows: index 2 gives -3..7, which is moved to 0..10. Index 27 gives
        // 22..32, which is moved to 19..29. With 6 rows and index 2 the range becomes 0..5, the
        // whole list.
        int currentIndex = findSubtitleIndex(currentTime);
        
        // 默认选择前后5行（共11行），超出边界时整体平移
        selectedStart = currentIndex - 5;
        selectedEnd = currentIndex + 5;
        
        // 边界处理：如果startIndex < 0，从第一行开始
        if (selectedStart < 0) {
            selectedStart = 0;
            selectedEnd = Math.min(10, totalLines - 1); // 取前11行或全部
        }
        
        // 边界处理：如果endIndex >= totalLines，以最后一行结束
        if (selectedEnd >= totalLines) {
            selectedEnd = totalLines - 1;
            selectedStart = Math.max(0, selectedEnd - 10); // 取最后11行或全部
        }
        
        rangeSelector.setSelectedRange(selectedStart, selectedEnd);
        updateSelectionInfo();
    }
    
    /**
     * 根据播放进度查找字幕索引
     */
    private int findSubtitleIndex(long timeMs) {
        // Returns the first row whose closed interval holds the time; since aligned rows share
        // boundaries, a time exactly on a boundary picks the earlier row. Otherwise it returns the
        // row with the nearest start or end, and ties keep the earlier row because the test is
        // strict. Example: rows 0–1000 and 2000–3000 with time 1600 give distances 600 and 400, so
        // index 1.
        if (allProcessedSubtitles.isEmpty()) {
            Log.d(TAG, "findSubtitleIndex: no subtitles, returning 0");
            return 0;
        }
        
        Log.d(TAG, "findSubtitleIndex: timeMs=" + timeMs + ", subtitleCount=" + allProcessedSubtitles.size());
        
        // 优先查找精确匹配
        for (int i = 0; i < allProcessedSubtitles.size(); i++) {
            ProcessedSubtitle subtitle = allProcessedSubtitles.get(i);
            if (timeMs >= subtitle.startTime && timeMs <= subtitle.endTime) {
                Log.d(TAG, "findSubtitleIndex: found matching subtitle at index " + i);
                return i;
            }
        }
        
        // 找不到精确匹配，找最接近的
        long minDiff = Long.MAX_VALUE;
        int closestIndex = 0;
        for (int i = 0; i < allProcessedSubtitles.size(); i++) {
            ProcessedSubtitle subtitle = allProcessedSubtitles.get(i);
            long diffStart = Math.abs(timeMs - subtitle.startTime);
            long diffEnd = Math.abs(timeMs - subtitle.endTime);
            long minCurrent = Math.min(diffStart, diffEnd);
            
            if (minCurrent < minDiff) {
                minDiff = minCurrent;
                closestIndex = i;
            }
        }
        
        Log.d(TAG, "findSubtitleIndex: closest subtitle at index " + closestIndex + ", minDiff=" + minDiff);
        return closestIndex;
    }
    
    private void loadCoverAndShowPreview() {
        // Falls back to a default title when there is none, strips one leading and one trailing
        // title mark, and wraps the rest in corner brackets.
        String videoTitle = video.getTitle();
        if (videoTitle == null || videoTitle.isEmpty()) {
            videoTitle = "精彩视频";
        }
        // 去掉书名号
        if (videoTitle.startsWith("《")) {
            videoTitle = videoTitle.substring(1);
        }
        if (videoTitle.endsWith("》")) {
            videoTitle = videoTitle.substring(0, videoTitle.length() - 1);
        }
        titleText.setText("『" + videoTitle + "』");
        String hostName = "主播";
        // The host id is parsed as an int; a parse failure or a lookup error is logged and the
        // default host name stays.
        if (video.getHostId() != null) {
            try {
                Host host = DataManager.getInstance().getHostById(Integer.parseInt(video.getHostId()));
                if (host != null) {
                    hostName = host.getName();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting host", e);
            }
        }
        fromText.setText("——来自" + hostName + "的精彩内容");
        
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_default_video_cover)
                .error(R.drawable.ic_default_video_cover);
        
        // Glide delivers these callbacks on the main thread. Every path, success, failure or
        // clear, ends by sizing the preview and building the rows, so the list appears even
        // without a cover.
        Glide.with(context)
                .asBitmap()
                .load(video.getCoverImageUrl())
                .apply(options)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // 根据预览容器尺寸调整预览大小
                        setupPreviewSize(resource);
                        coverImage.setImageBitmap(resource);
                        // 预览尺寸设置完成后再构建字幕视图
                        buildSubtitleViews();
                    }
                    
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        setupPreviewSize(null);
                        buildSubtitleViews();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        setupPreviewSize(null);
                        buildSubtitleViews();
                    }
                });
    }
    
    /**
     * Fits the largest 9:16 box into the container. Example: for 1000×1200, 1000/1200 = 0.83 >
     * 0.5625, so the height is 1200 and the width is 675, giving scale 0.625. For 500×1200, 0.42 <
     * 0.5625, so the width is 500 and the height is 888.
     */
    private void setupPreviewSize(Bitmap coverBitmap) {
        // 计算预览尺寸：按海报 9:16 的比例
        int maxWidth = previewContainer.getWidth();
        int maxHeight = previewContainer.getHeight();
        
        // Before layout the container reports zero size, so the call reposts itself until it has a
        // real size.
        if (maxWidth <= 0 || maxHeight <= 0) {
            // 容器尺寸未初始化，延迟执行
            previewContainer.post(() -> setupPreviewSize(coverBitmap));
            return;
        }
        
        float ratio = POSTER_WIDTH / (float) POSTER_HEIGHT; // 原始海报比例 9:16 (0.5625)
        // 使用可用的最大高度，按比例计算宽度
        // 确保不超过容器边界
        if (maxWidth / (float) maxHeight > ratio) {
            previewHeight = maxHeight;
            previewWidth = (int) (maxHeight * ratio);
        } else {
            previewWidth = maxWidth;
            previewHeight = (int) (maxWidth / ratio);
        }
        
        // 计算缩放比例
        scale = previewWidth / (float) POSTER_WIDTH;
        
        // 设置预览卡片尺寸
        View previewCard = findViewById(R.id.preview_card);
        ViewGroup.LayoutParams cardParams = previewCard.getLayoutParams();
        cardParams.width = previewWidth;
        cardParams.height = previewHeight;
        previewCard.setLayoutParams(cardParams);
        
        // 按缩放比例更新文字大小
        float titleSize = 22 * 3 * scale; // 66px
        // 66 poster pixels scaled down; at scale 0.625 the title is 41.25 px.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        
        float fromSize = 14 * 2 * scale; // 28px
        fromText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fromSize);
        
        
        // 更新边框大小（与预览区域匹配）
        View previewFrame = findViewById(R.id.preview_frame);
        ViewGroup.LayoutParams frameParams = previewFrame.getLayoutParams();
        frameParams.width = previewWidth;
        frameParams.height = previewHeight;
        previewFrame.setLayoutParams(frameParams);
    }
    
    private void buildSubtitleViews() {
        // A cover that is cached or missing answers at once, before setupPreviewSize has a size:
        // the rows wait for it, as setupPreviewSize waits for the container.
        if (scale <= 0) {
            previewContainer.post(this::buildSubtitleViews);
            return;
        }
        // Clearing first keeps a rebuild from doubling the rows.
        subtitleContainer.removeAllViews();
        
        // At scale 0.625, a 36 px poster size shows as 22.5 px.
        float subtitleSize = 36 * scale; // 海报尺寸下为 36px
        
        for (int i = 0; i < allProcessedSubtitles.size(); i++) {
            ProcessedSubtitle subtitle = allProcessedSubtitles.get(i);
            
            TextView subtitleView = new TextView(context);
            subtitleView.setText(subtitle.text);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize);
            subtitleView.setTextColor(Color.WHITE);
            subtitleView.setGravity(Gravity.CENTER);
            subtitleView.setMaxLines(2); // 支持2行高度
            // The integer tag is what updateSubtitleHighlight reads back as the row index.
            subtitleView.setTag(i); // 保存索引
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // 增加行间距
            params.setMargins(0, 0, 0, (int) (15 * scale));
            subtitleView.setLayoutParams(params);
            
            subtitleContainer.addView(subtitleView);
        }
        
        // 初始化后应用选中范围并滚动到中心位置
        initializeSelectedRange();
        // The range must be chosen before highlighting, or every row would be judged against the
        // initial 0..0.
        updateSubtitleHighlight();
        // Posted, so the rows just added are laid out and the scroll finds their places.
        subtitleContainer.post(this::scrollToSelectionCenter);
        
        // 显示滚动提示图标
        showScrollHint();

        // 设置渐变遮罩（按预览高度铺满）
        setupGradientOverlay();
    }
    
    /**
     * Selected rows are fully opaque and the rest are drawn at 0.3 alpha; the casts rely on each
     * child carrying the integer tag set in buildSubtitleViews.
     */
    private void updateSubtitleHighlight() {
        Log.d(TAG, "updateSubtitleHighlight: selectedStart=" + selectedStart + ", selectedEnd=" + selectedEnd + ", childCount=" + subtitleContainer.getChildCount());
        for (int i = 0; i < subtitleContainer.getChildCount(); i++) {
            View child = subtitleContainer.getChildAt(i);
            if (child instanceof TextView) {
                int index = (int) child.getTag();
                boolean isSelected = index >= selectedStart && index <= selectedEnd;
                child.setAlpha(isSelected ? 1.0f : 0.3f);
            }
        }
    }

    
    // 渐变遮罩使用固定颜色模式，不需要跟踪动态颜色

    /**
     * 设置渐变遮罩
     * 渐变高度与整个预览区域高度一致，保证渐变比例正确。
     */
    private void setupGradientOverlay() {
        // 创建渐变 Shader：顶部约 80% 不透明 → 中间约 60% 不透明 → 底部约 80% 不透明
        LinearGradient gradient = new LinearGradient(
                0, 0,
                0, previewHeight,
                new int[]{
                        Color.argb(200, 0, 0, 0),    // 顶部 80%
                        Color.argb(150, 0, 0, 0),  // 中间 60%
                        Color.argb(200, 0, 0, 0),    // 底部 80%
                },
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP
        );

        // 创建带渐变 Shader 的 Paint
        final Paint gradientPaint = new Paint();
        // The gradient runs from y = 0 to previewHeight with stops at 0, 0.5 and 1; alpha 200/255
        // is about 78% and 150/255 about 59%, and CLAMP holds the end colour past the range.
        gradientPaint.setShader(gradient);

        // 以软件图层绘制遮罩，应用渐变 Paint
        gradientOverlay.post(() -> {
            // Posted to the overlay's queue, so it runs on the UI thread after the pending layout
            // pass.
            gradientOverlay.setLayerType(View.LAYER_TYPE_SOFTWARE, gradientPaint);
        });
    }
    
    /**
     * 滚动到选择区域中心
     */
    private void scrollToSelectionCenter() {
        // Example: for range 3..13 the centre row is 8; if its top is 800 and its height is 40,
        // its centre is 820, and in a 600 px viewport the target scroll is 820 − 300 = 520.
        if (allProcessedSubtitles.isEmpty()) {
            return;
        }
        
        // 计算选中区域的中心索引
        int centerIndex = (selectedStart + selectedEnd) / 2;
        
        // Covers calls made before the rows are built, such as a selector change while the list is
        // empty.
        if (centerIndex < 0 || centerIndex >= subtitleContainer.getChildCount()) {
            return;
        }
        
        // 获取目标 TextView
        View targetView = subtitleContainer.getChildAt(centerIndex);
        int targetTop = targetView.getTop();
        int targetCenter = targetTop + targetView.getHeight() / 2;
        
        // 计算需要滚动到的位置，让目标元素居中到可视区域
        int viewHeight = subtitleScroll.getHeight();
        int targetScrollY = targetCenter - viewHeight / 2;
        targetScrollY = Math.max(0, targetScrollY);
        
        // 使用 smoothScrollTo 滚动到指定位置，滚动前重置用户滚动标志
        final int finalTargetScrollY = targetScrollY;
        // The flag is cleared just before the smooth scroll, so its scroll callbacks are not taken
        // as user input and do not move the range again.
        subtitleScroll.post(() -> {
            // 先重置 isUserScrolling 标志
            isUserScrolling = false;
            subtitleScroll.smoothScrollTo(0, finalTargetScrollY);
        });
    }
    
    /**
     * 根据滚动位置更新选择范围
     * 用户滑动字幕列表时，选中行跟随滑动以浏览用户选择的那几行
     * 保持选择范围大小不变，只移动选中区域
     */
    private void updateSelectedRangeFromScroll() {
        // 计算可视区域中心点对应的行索引
        int viewHeight = subtitleScroll.getHeight();
        // Picks the row whose centre is nearest the middle of the viewport, then moves the window
        // there without resizing it. Example: for range 3..13, rangeSize is 10 and halfRange is 5,
        // so centre row 20 gives 15..25. With 15 rows and centre 12, 7..17 is moved back to 4..14.
        int scrollY = subtitleScroll.getScrollY();
        int centerY = scrollY + viewHeight / 2;
        
        // 找到中心点附近的行索引
        int centerIndex = 0;
        int minDistance = Integer.MAX_VALUE;
        
        for (int i = 0; i < subtitleContainer.getChildCount(); i++) {
            View child = subtitleContainer.getChildAt(i);
            int childTop = child.getTop();
            int childCenter = childTop + child.getHeight() / 2;
            int distance = Math.abs(childCenter - centerY);
            
            if (distance < minDistance) {
                minDistance = distance;
                centerIndex = i;
            }
        }
        
        // 保持当前选择范围大小不变，以新的中心为基准
        int rangeSize = selectedEnd - selectedStart;
        int halfRange = (rangeSize + 1) / 2;
        
        int newStart = centerIndex - halfRange;
        int newEnd = centerIndex + (rangeSize - halfRange);
        
        // 边界处理 - 只移动选择区域，不改变大小
        if (newStart < 0) {
            newStart = 0;
            newEnd = Math.min(rangeSize, allProcessedSubtitles.size() - 1);
        }
        if (newEnd >= allProcessedSubtitles.size()) {
            newEnd = allProcessedSubtitles.size() - 1;
            newStart = Math.max(0, newEnd - rangeSize);
        }
        
        // 只有当范围真正发生变化时才更新
        if (newStart != selectedStart || newEnd != selectedEnd) {
            // Updates happen only on change, and this path does not re-centre the list, which
            // already sits where the user left it.
            selectedStart = newStart;
            selectedEnd = newEnd;
            rangeSelector.setSelectedRange(selectedStart, selectedEnd);
            updateSelectionInfo();
            updateSubtitleHighlight();
        }
    }
    
    /**
     * Shown one-based: indices 0..10 of 30 rows read 1 - 11 of 30.
     */
    private void updateSelectionInfo() {
        String info = String.format("已选: %d - %d / 共 %d 行", 
                selectedStart + 1, selectedEnd + 1, allProcessedSubtitles.size());
        selectionInfo.setText(info);
    }
    
    /**
     * Collects rows selectedStart through selectedEnd inclusive, bounded by the list size, and
     * asks ShareUtils to render them. Both results are passed through runOnUiThread before
     * touching views. On error the progress bar is hidden and a toast shown, and the listener is
     * never called.
     */
    private void generatePoster(OnPosterGeneratedListener listener) {
        // 收集选中的字幕
        List<ProcessedSubtitle> selectedSubtitles = new ArrayList<>();
        for (int i = selectedStart; i <= selectedEnd && i < allProcessedSubtitles.size(); i++) {
            selectedSubtitles.add(allProcessedSubtitles.get(i));
        }
        
        // 构建分享 URL（包含时间戳信息）
        String qrCodeUrl = ShareUtils.buildVideoShareUrl(video);
        // 添加时间戳参数
        if (selectedSubtitles.size() > 0) {
            long startTime = selectedSubtitles.get(0).startTime;
            long endTime = selectedSubtitles.get(selectedSubtitles.size() - 1).endTime;
            
            qrCodeUrl = String.format("https://share.example/share-1.html?vid=%s&startTime=%d&endTime=%d",
                    video.getId(), startTime, endTime);
        }
        
        // 生成包含选中字幕的海报
        ShareUtils.generateVideoPosterWithSubtitles(
                context,
                video,
                selectedSubtitles,
                new ShareUtils.VideoPosterCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap, File file) {
                        runOnUiThread(() -> listener.onGenerated(bitmap));
                    }
                    
                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> {
                            showLoading(false);
                            Toast.makeText(context, "生成海报失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
        );
    }
    
    /**
     * 显示海报预览页面（VideoSharePosterPage）
     */
    private void showSharePosterPage() {
        // Uses the same inclusive selection as generatePoster. The link carries the video id and
        // the millisecond span from the first selected row's start to the last one's end; with no
        // rows it falls back to ShareUtils' plain video link. The host name is resolved in the
        // same way as for the preview header.
        if (generatedPosterBitmap == null) {
            return;
        }

        // 收集选定的字幕
        List<ProcessedSubtitle> selectedSubtitles = new ArrayList<>();
        for (int i = selectedStart; i <= selectedEnd && i < allProcessedSubtitles.size(); i++) {
            selectedSubtitles.add(allProcessedSubtitles.get(i));
        }
        
        // 生成二维码 URL
        String qrCodeUrl = ShareUtils.buildVideoShareUrl(video);
        if (selectedSubtitles.size() > 0) {
            long startTime = selectedSubtitles.get(0).startTime;
            long endTime = selectedSubtitles.get(selectedSubtitles.size() - 1).endTime;
            qrCodeUrl = String.format("https://share.example/share-1.html?vid=%s&startTime=%d&endTime=%d",
                    video.getId(), startTime, endTime);
        }
        
        // 获取主播名
        String hostName = "主播";
        if (video.getHostId() != null) {
            try {
                Host host = DataManager.getInstance().getHostById(Integer.parseInt(video.getHostId()));
                if (host != null) {
                    hostName = host.getName();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting host", e);
            }
        }
        String fromText = "——来自" + hostName + "的精彩内容";
        
        // 创建并显示 VideoSharePosterPage
        sharePosterPage = new VideoSharePosterPage(context, generatedPosterBitmap, fromText, qrCodeUrl);
        // Closing the page alone leaves this dialog open, so the user can pick another range.
        sharePosterPage.setOnDismissListener(() -> {
        });
        // Dismissing here also closes the page and recycles the poster bitmap.
        sharePosterPage.setOnShareCompleteListener(() -> {
            // 分享完成后关闭对话框
            dismiss();
        });
        sharePosterPage.show();
    }

    
    private void showLoading(boolean show) {
        loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    /**
     * 显示滚动提示图标（双向箭头）
     */
    private void showScrollHint() {
        // Both icons must exist; they are shown and start pulsing until the first user scroll.
        if (scrollHintLeft != null && scrollHintRight != null) {
            scrollHintLeft.setVisibility(View.VISIBLE);
            scrollHintRight.setVisibility(View.VISIBLE);
            startBlinkAnimation();
        }
    }
    
    /**
     * 隐藏滚动提示图标（淡出后隐藏）
     */
    private void hideScrollHint() {
        // Both fades last 300 ms, so the left one's end listener hides both icons.
        if (scrollHintLeft != null && scrollHintRight != null) {
            // 停止闪烁动画
            stopBlinkAnimation();
            
            // 创建隐藏动画（透明度）
            ObjectAnimator hideAnimLeft = ObjectAnimator.ofFloat(scrollHintLeft, "alpha", 1f, 0f);
            ObjectAnimator hideAnimRight = ObjectAnimator.ofFloat(scrollHintRight, "alpha", 1f, 0f);
            
            hideAnimLeft.setDuration(300);
            hideAnimRight.setDuration(300);
            
            // 动画结束时隐藏 View
            hideAnimLeft.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    scrollHintLeft.setVisibility(View.GONE);
                    scrollHintRight.setVisibility(View.GONE);
                }
            });
            
            hideAnimLeft.start();
            hideAnimRight.start();
        }
    }
    /**
     * Kept so stopBlinkAnimation can cancel the endlessly repeating animators; they are nulled
     * after cancelling.
     */
    private ObjectAnimator blinkAnimatorLeft;
    private ObjectAnimator blinkAnimatorRight;

    /**
     * Each run goes from 1 to 0.3 in 400 ms and REVERSE plays it back, giving a full pulse every
     * 800 ms until cancelled.
     */
    private void startBlinkAnimation() {
        if (scrollHintLeft == null || scrollHintRight == null) {
            return;
        }
        // 创建闪烁动画（透明度从 1 到 0.3 循环）
        blinkAnimatorLeft = ObjectAnimator.ofFloat(scrollHintLeft, "alpha", 1f, 0.3f);
        blinkAnimatorRight = ObjectAnimator.ofFloat(scrollHintRight, "alpha", 1f, 0.3f);
        
        blinkAnimatorLeft.setDuration(400);
        blinkAnimatorRight.setDuration(400);
        
        blinkAnimatorLeft.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnimatorRight.setRepeatMode(ValueAnimator.REVERSE);
        
        blinkAnimatorLeft.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimatorRight.setRepeatCount(ValueAnimator.INFINITE);
        
        blinkAnimatorLeft.start();
        blinkAnimatorRight.start();
    }

    private void stopBlinkAnimation() {
        if (blinkAnimatorLeft != null) {
            blinkAnimatorLeft.cancel();
            blinkAnimatorLeft = null;
        }
        if (blinkAnimatorRight != null) {
            blinkAnimatorRight.cancel();
            blinkAnimatorRight = null;
        }
    }

    /**
     * When the context is not an Activity, the runnable runs at once on the calling thread.
     */
    private void runOnUiThread(Runnable runnable) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }
    
    /**
     * Stops the endless animators, closes the share page before this dialog, then recycles the
     * poster bitmap, which must not be drawn after that.
     */
    @Override
    public void dismiss() {
        // 停止闪烁动画
        stopBlinkAnimation();
        // 先关闭分享预览页面（如果显示中）
        if (sharePosterPage != null && sharePosterPage.isShowing()) {
            sharePosterPage.dismiss();
        }
        // 再关闭当前对话框
        super.dismiss();
        // 清理生成的海报 Bitmap 引用
        if (generatedPosterBitmap != null && !generatedPosterBitmap.isRecycled()) {
            generatedPosterBitmap.recycle();
            generatedPosterBitmap = null;
        }
    }
}
