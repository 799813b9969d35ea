/*
 * Shows a vertical pager of videos in full screen, with one shared control panel that always acts
 * on the page in view. onCreate reads a list of videos and a start index from the intent. It falls
 * back to a single legacy video extra and finishes if neither is present. A pager adapter supplies
 * one VideoPlayerFragment per page, and the activity tracks the "current" one. A player state
 * listener moves from holder to holder on each page change. That listener and a main-looper
 * Handler that polls once a second while playing keep the play icon, time labels, seek bar and
 * subtitles in step. Completion events move to the next page or pause on the last one, an optional
 * shared-element enter transition is postponed until a target view is found, and onDestroy tears
 * down the fragment, adapter cache, handler and player factory in that order.
 */
package com.selvifen.zoocast.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.adapter.VideoVerticalPagerAdapter;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.ui.dialog.VideoSharePosterDialog;
import com.selvifen.zoocast.util.EventTracker;
import com.selvifen.zoocast.util.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the pager's click listener, but onVideoClick does nothing, so taps on a page have
 * no effect here.
 */
public class VideoPlayerActivity extends BaseActivity implements VideoPlayerFragment.OnVideoClickListener {
    private static final String TAG = "VideoPlayerActivity";
    /**
     * The `what` value of the self-reposting progress poll; onPlayerStateChanged removes it before
     * re-arming, so only one poll chain runs at a time.
     */
    private static final int MSG_ID_UPDATE_PROGRESS = 10001;
    private static final String EXTRA_VIDEOS = "videos";
    private static final String EXTRA_CURRENT_INDEX = "current_index";
    /**
     * Read only when the EXTRA_VIDEOS list is missing or empty; its single video becomes a
     * one-item list at index 0.
     */
    private static final String EXTRA_VIDEO = "video"; // 保持向下兼容
    /**
     * Only the shared-element start overload sets this flag. onCreate, setupViewPager,
     * onPageSelected, the close button and onBackPressed each re-read it from the intent instead
     * of caching it.
     */
    private static final String EXTRA_HAS_SHARED_ELEMENT = "has_shared_element";
    
    private FrameLayout viewPagerContainer;
    private ViewPager2 viewPager;
    private TextView videoPositionIndicator;
    private ProgressBar loadingIndicator;
    private ImageButton btnClose;
    private ImageButton btnShare;
    private View controlPanel;
    private SeekBar progressBar;
    private TextView currentTime, totalTime;
    private ImageButton btnPlayPause;
    private FrameLayout btnSeekForward;
    private FrameLayout btnSeekBackward;
    /**
     * The subtitle lines for the current page; initSubtitleData reloads it on every page change
     * and hides it when the video has no segments.
     */
    private SubTitleView subtitleView;
    
    //视频列表
    private List<Video> videos;
    //当前正在播放的视频索引
    private int currentVideoIndex = 0;
    //视频列表Adapter
    private VideoVerticalPagerAdapter pagerAdapter;
    //当前正在播放的视频Fragment
    private VideoPlayerFragment currentFragment;
    
    //播放器状态监听
    private PlayerFactory.PlayerHolder.PlayerStateListener playerStateListener;
    
    //UI更新Handler
    private Handler mainHandler;

    /**
     * Obtained as a shared instance in onCreate and released with releaseAll in onDestroy, which
     * also releases any players it caches for other screens.
     */
    private PlayerFactory playerFactory;
    
    // 共享元素过渡相关
    private View sharedElementTargetView;
    
    // 跟踪最后一次完成的视频，防止重复触发
    private String lastCompletedVideoId = null;

    /**
     * The order matters: window feature, layout, transition setup, intent parsing, then the
     * handler, and only after that the views and pager that depend on all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 检查是否需要启用共享元素过渡
        boolean hasSharedElement = getIntent().getBooleanExtra(EXTRA_HAS_SHARED_ELEMENT, false);
        // Android only accepts requestFeature before setContentView, so the content-transitions
        // feature must be requested here. Once postponeEnterTransition runs below, setupViewPager
        // must call startPostponedEnterTransition on every path, or the screen would stay waiting.
        if (hasSharedElement) {
            // 启用内容过渡特性
            getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
        }
        
        // Must follow the requestFeature call above; initViews later looks up every view from this
        // layout.
        setContentView(R.layout.activity_video_player);
        
        // 隐藏标题栏
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        
        // 设置共享元素过渡
        if (hasSharedElement) {
            // 延迟过渡，等待目标视图就绪
            postponeEnterTransition();
            // Without a shared element, the fade_in / slide_out_to_bottom pair is applied to the
            // opening transition instead.
            android.util.Log.d("ZooCastActivityAnimation", "Setup shared element transitions");
        } else {
            // 如果不是共享元素过渡，使用淡入和下滑动画
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_bottom);
        }

        // The start index is taken as given and not range-checked here. initSubtitleData checks
        // it, and onPageSelected later overwrites it with the pager's real position.
        Intent intent = getIntent();
        
        // 尝试获取视频列表和当前索引
        videos = intent.getParcelableArrayListExtra(EXTRA_VIDEOS);
        // Defaults to 0 when the extra is absent, which also matches the legacy single-video path.
        currentVideoIndex = intent.getIntExtra(EXTRA_CURRENT_INDEX, 0);
        
        // 向下兼容：如果没有视频列表，尝试获取单个视频
        if (videos == null || videos.isEmpty()) {
            // Legacy path: a lone Video parcel is wrapped in a fresh list so the rest of the
            // activity can treat it like any other list.
            Video video = intent.getParcelableExtra(EXTRA_VIDEO);
            if (video != null) {
                videos = new ArrayList<>();
                videos.add(video);
                currentVideoIndex = 0;
            }
        }
        
        // With no usable data the activity finishes before the handler, factory and views are
        // created, so onDestroy must tolerate all of them being null, which its null checks do.
        if (videos == null || videos.isEmpty()) {
            Toast.makeText(this, "视频数据获取失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 初始化 Handler
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each tick reads the current fragment's player and pushes its state to
                // updatePlayState. For example, a player at 45000 ms of 180000 ms gives labels
                // "00:45" and "03:00" and progress 25.
                if (msg.what == MSG_ID_UPDATE_PROGRESS && currentFragment != null) {
                    try {
                        PlayerFactory.PlayerHolder playerHolder = currentFragment.getPlayerHolder();
                        // A page whose player is not ready yet is skipped without reposting. The
                        // poll chain then stops until the state listener sees playback start
                        // again.
                        if (playerHolder == null || playerHolder.getPlayer() == null) {
                            android.util.Log.w(TAG, "PlayerHolder or Player is null, skipping progress update");
                            return;
                        }
                        
                        boolean isPlaying = playerHolder.getPlayer().isPlaying();
                        long currentPosition = playerHolder.getPlayer().getCurrentPosition();
                        long duration = playerHolder.getPlayer().getDuration();
                        updatePlayState(isPlaying, currentPosition, duration);
                        // The message is re-posted only while playing, so a pause ends the loop
                        // after one last UI update. An exception also ends it, because the repost
                        // is never reached.
                        if (isPlaying) {
                            mainHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_PROGRESS, 1000);
                        }
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Error updating progress: " + e.getMessage(), e);
                    }
                }
            }
        };
        
        // 初始化播放器工厂
        playerFactory = PlayerFactory.getInstance(this);
        
        // initViews must run before setupViewPager, because setupViewPager's subtitle and
        // indicator calls use the views it finds.
        initViews();
        setupViewPager();
        setupControls();
    }

    /**
     * Binds views and wires every control. The listeners all act on whatever currentFragment is
     * when they fire, not on the fragment at setup time.
     */
    private void initViews() {
        viewPagerContainer = findViewById(R.id.player_container);
        viewPager = findViewById(R.id.view_pager);
        videoPositionIndicator = findViewById(R.id.video_position_indicator);
        loadingIndicator = findViewById(R.id.loading_indicator);
        btnClose = findViewById(R.id.btn_close);
        btnShare = findViewById(R.id.btn_share);
        controlPanel = findViewById(R.id.control_panel);
        progressBar = findViewById(R.id.progress_bar);
        
        // 初始化字幕视图
        subtitleView = findViewById(R.id.subtitle_view);
        // Sets the subtitle view to show 11 lines.
        subtitleView.setLinesCount(11);
        // Tapping a subtitle line seeks the current page's player straight to that segment's start
        // time in milliseconds.
        subtitleView.setOnSeekToTimeListener(startMs -> {
            if (currentFragment != null && 
                    currentFragment.getPlayerHolder() != null) {
                currentFragment.getPlayerHolder().getPlayer().seekTo(startMs);
            }
        });
        currentTime = findViewById(R.id.current_time);
        totalTime = findViewById(R.id.total_time);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnSeekForward = findViewById(R.id.btn_seek_forward);
        btnSeekBackward = findViewById(R.id.btn_seek_backward);

        // The close button has three paths: a shared-element return when a target view is known, a
        // plain finish when the flag is set but no target was found, and a plain finish without
        // the flag.
        btnClose.setOnClickListener(v -> {
            boolean hasSharedElement = getIntent().getBooleanExtra(EXTRA_HAS_SHARED_ELEMENT, false);
            
            android.util.Log.d("ZooCastActivityAnimation", "Close button clicked: hasSharedElement=" + hasSharedElement + ", sharedElementTargetView=" + (sharedElementTargetView != null ? "not null" : "null"));
            
            if (hasSharedElement) {
                if (sharedElementTargetView != null) {
                    // 检查共享元素视图状态
                    String transitionName = sharedElementTargetView.getTransitionName();
                    android.util.Log.d("ZooCastActivityAnimation", "Close: Shared element target view exists with transitionName: " + transitionName);
                    
                    // 确保过渡名称存在
                    if (transitionName == null) {
                        // The return transition matches views by name, so the target must carry
                        // the same "video_cover_transition" name that setupViewPager and
                        // setupSharedElementForCurrentPage assign.
                        sharedElementTargetView.setTransitionName("video_cover_transition");
                        android.util.Log.d("ZooCastActivityAnimation", "Close: Reset transition name on shared element target view");
                    }
                    
                    // 确保共享元素视图可见
                    if (sharedElementTargetView.getVisibility() != android.view.View.VISIBLE) {
                        android.util.Log.d("ZooCastActivityAnimation", "Close: Making shared element target view visible for transition");
                        // A hidden target view could not take part in the return animation, so it
                        // is made visible first.
                        sharedElementTargetView.setVisibility(android.view.View.VISIBLE);
                    }
                    
                    // 确保视图在屏幕上可见
                    sharedElementTargetView.post(() -> {
                        android.util.Log.d("ZooCastActivityAnimation", "Close: Target view visibility: " + sharedElementTargetView.getVisibility());
                        android.util.Log.d("ZooCastActivityAnimation", "Close: Target view width: " + sharedElementTargetView.getWidth() + ", height: " + sharedElementTargetView.getHeight());
                        
                                                                              // 使用finishAfterTransition，它会根据系统版本自动选择是否支持共享元素转场
                         android.util.Log.d("ZooCastActivityAnimation", "Close: Attempting finishAfterTransition");
                         // Runs inside the post so the visibility and name changes above have gone
                         // through a layout pass before the exit transition captures the view.
                         finishAfterTransition();
                    });
                } else {
                    // 如果找不到共享元素视图，回退到普通关闭，并使用下滑动画
                    android.util.Log.w("ZooCastActivityAnimation", "Close: Shared element target view is null, falling back to normal finish with slide down");
                    // The overridden finish() applies the same fade_in / slide_out_to_bottom pair
                    // itself, and the next line applies it again.
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_bottom);
                }
            } else {
                // 普通关闭，并使用下滑动画
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_bottom);
            }
        });

        // The share poster gets the current video and the playback position in milliseconds. The
        // position falls back to 0 when no fragment or player is available.
        btnShare.setOnClickListener(v -> {
            if (videos != null && currentVideoIndex >= 0 && currentVideoIndex < videos.size()) {
                Video currentVideo = videos.get(currentVideoIndex);
                
                // 从播放器获取当前播放时间
                long currentTime = 0;
                if (currentFragment != null) {
                    PlayerFactory.PlayerHolder playerHolder = currentFragment.getPlayerHolder();
                    Log.d(TAG, "Share clicked: currentFragment=" + currentFragment + ", playerHolder=" + playerHolder);
                    if (playerHolder != null && playerHolder.getPlayer() != null) {
                        currentTime = playerHolder.getPlayer().getCurrentPosition();
                        Log.d(TAG, "Got currentTime from player: " + currentTime);
                    } else {
                        Log.w(TAG, "PlayerHolder or Player is null");
                    }
                } else {
                    Log.w(TAG, "currentFragment is null");
                }
                
                VideoSharePosterDialog dialog = new VideoSharePosterDialog(this, currentVideo, currentTime);
                dialog.show();
            }
        });

        // 视频容器点击事件，目前不做处理
        viewPagerContainer.setOnClickListener(v -> {
        });

        // 控制面板点击事件，防止事件穿透
        controlPanel.setOnClickListener(v -> {
            // 消费点击事件，防止穿透到下层
        });

        // The play/pause icon is not changed here; it follows the state reported through
        // updatePlayState.
        btnPlayPause.setOnClickListener(v -> {
            togglePlayPause();
        });

        // Must run after btnSeekForward and btnSeekBackward are looked up above.
        setupSeekControls();

        // 进度条拖拽
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updatePlayState sets the bar's progress from code, which also fires this
                // callback with fromUser false. Only drags by the user are turned into seeks, so
                // those updates cause no feedback loop.
                if (fromUser && currentFragment != null) {
                    currentFragment.seekToProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Builds the adapter from the video list, jumps to the start page without animation, sets up
     * the optional shared-element target, registers the page-change handling, and then makes the
     * first page visible on the next frame.
     */
    private void setupViewPager() {
        // 创建并设置ViewPager适配器
        pagerAdapter = new VideoVerticalPagerAdapter(this);
        pagerAdapter.setVideos(videos);
        pagerAdapter.setOnVideoClickListener(this);
        // Completion events from any page go to onVideoPlaybackCompleted, which filters out those
        // not from the current video.
        pagerAdapter.setOnVideoCompletionListener(this::onVideoPlaybackCompleted);
        
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL); // 垂直滚动
        // Keeps one page on each side alive next to the visible one, so a swipe usually finds its
        // fragment already created.
        viewPager.setOffscreenPageLimit(1); // 预创建相邻页面
        
        // 设置当前页面
        viewPager.setCurrentItem(currentVideoIndex, false);
        
        // 设置共享元素过渡
        boolean hasSharedElement = getIntent().getBooleanExtra(EXTRA_HAS_SHARED_ELEMENT, false);
        // The lookup is posted so the first page's fragment has had a chance to create its view.
        // The cover image is preferred over the player view. The transition starts 50 ms after a
        // target is named; if the fragment is not ready, there is one retry after 200 ms. Each
        // branch, including the exception handlers, calls startPostponedEnterTransition.
        if (hasSharedElement) {

            
            // 记录期望的过渡名称
            android.util.Log.d("ZooCastActivityAnimation", "Expected transition name: " + "video_cover_transition");
            
            // 尝试获取目标视图
            viewPager.post(() -> {
                try {
                    // 尝试获取当前页面的fragment
                    VideoPlayerFragment fragment = pagerAdapter.getFragmentAt(currentVideoIndex);
                    if (fragment != null && fragment.getView() != null) {
                        // 获取封面视图或播放器视图作为共享元素目标
                        View coverView = fragment.getView().findViewById(R.id.cover_image_view);
                        View playerView = fragment.getPlayerHolder() != null ? 
                            fragment.getPlayerHolder().getPlayerView() : null;
                        
                        // 优先使用封面视图，其次使用播放器
                        View targetView = null;
                        if (coverView != null) {
                            targetView = coverView;
                            android.util.Log.d("VideoPlayerActivity", "Using cover view for transition");
                        } else if (playerView != null) {
                            targetView = playerView;
                            android.util.Log.d("VideoPlayerActivity", "Using player view for transition");
                        }
                        
                        if (targetView != null) {
                            // The enter transition pairs this view with the caller's shared
                            // element by name. The match works only when the caller passed
                            // "video_cover_transition" as sharedElementName.
                            targetView.setTransitionName("video_cover_transition");
                            this.sharedElementTargetView = targetView;
                            android.util.Log.d("ZooCastActivityAnimation", "Set transition name '" + "video_cover_transition" + "' on target view, view type: " + targetView.getClass().getSimpleName());
                            
                            // 短暂延迟后启动共享元素动画
                            View finalTargetView = targetView;
                            // The short delay gives the newly named view one more frame before the
                            // postponed transition is released.
                            viewPager.postDelayed(() -> {
                                startPostponedEnterTransition();
                                android.util.Log.d("ZooCastActivityAnimation", "Started postponed enter transition, target view transition name: " + finalTargetView.getTransitionName());

                            }, 50);
                        } else {
                            android.util.Log.w("ZooCastActivityAnimation", "No suitable view found for transition, starting transition anyway");
                            // Even without a target, the postponed transition is released so the
                            // activity still appears.
                            startPostponedEnterTransition();
                        }
                    } else {
                        // 如果fragment还没准备好，使用延迟重试
                        viewPager.postDelayed(() -> {
                            try {
                                VideoPlayerFragment retryFragment = pagerAdapter.getFragmentAt(currentVideoIndex);
                                if (retryFragment != null && retryFragment.getView() != null) {
                                    View coverView = retryFragment.getView().findViewById(R.id.cover_image_view);
                                    View playerView = retryFragment.getPlayerHolder() != null ? 
                                        retryFragment.getPlayerHolder().getPlayerView() : null;
                                    
                                    // Same cover-first, player-second choice as the first attempt.
                                    // This is the last attempt, so every outcome below starts the
                                    // transition.
                                    View targetView = coverView != null ? coverView : playerView;
                                    
                                    if (targetView != null) {
                                        targetView.setTransitionName("video_cover_transition");
                                        this.sharedElementTargetView = targetView;
                                        android.util.Log.d("ZooCastActivityAnimation", "Set transition name '" + "video_cover_transition" + "' after retry, view type: " + targetView.getClass().getSimpleName());
                                        startPostponedEnterTransition();
                                    } else {
                                        android.util.Log.w("ZooCastActivityAnimation", "No suitable view still not found after retry");
                                        startPostponedEnterTransition();
                                    }
                                } else {
                                    android.util.Log.w("ZooCastActivityAnimation", "Fragment still not ready after retry");
                                    startPostponedEnterTransition();
                                }
                            } catch (Exception e) {
                                android.util.Log.e("ZooCastActivityAnimation", "Error in retry: " + e.getMessage());
                                startPostponedEnterTransition();
                            }
                        }, 200);
                    }
                } catch (Exception e) {
                    android.util.Log.e("VideoPlayerActivity", "Error setting up shared element transition: " + e.getMessage());
                    // An error while looking up views must not leave the enter transition
                    // postponed, so it is released here too.
                    startPostponedEnterTransition();
                }
            });
        }
        
        // 监听页面切换
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // The order matters. The listener is detached from the old holder before the old
            // fragment is told it is hidden, the index is updated before subtitles are reloaded
            // from it, and the new fragment is fetched before the adapter and indicator are
            // updated.
            @Override
            public void onPageSelected(int position) {
                // 移除旧 Fragment 的监听并通知其不可见
                if (currentFragment != null) {
                    PlayerFactory.PlayerHolder oldHolder = currentFragment.getPlayerHolder();
                    if (oldHolder != null && playerStateListener != null) {
                        oldHolder.removePlayerStateListener(playerStateListener);
                    }
                    
                    currentFragment.onBecomeInvisible();
                }
                
                // initSubtitleData reads this field, so it must be set before the subtitles load.
                currentVideoIndex = position;
                // The subtitle view follows the page, so the new video's lines are loaded here.
                initSubtitleData();
                // This can return null when the adapter has not created the page yet; the
                // visibility, listener and tracking steps below are then skipped for this page.
                currentFragment = pagerAdapter.getFragmentAt(position);
                
                // 通知adapter关于页面选择变化
                pagerAdapter.onPageSelected(position);
                
                // 更新视频位置指示器
                updateVideoPositionIndicator(position);
                
                if (currentFragment != null) {
                    // 在下一帧触发 Fragment 可见状态
                    viewPager.post(() -> {
                        // Runs on the next frame and reads the currentFragment field at that
                        // moment, not at the time of posting. The state listener is attached only
                        // after the fragment has been told it is visible.
                        currentFragment.onBecomeVisible();
                        PlayerFactory.PlayerHolder newHolder = currentFragment.getPlayerHolder();
                        if (newHolder != null && playerStateListener != null) {
                            newHolder.addPlayerStateListener(playerStateListener);
                        }
                        Log.d(TAG, "Manually triggered onBecomeVisible for fragment at position: " + position);
                        
                        // 埋点上报：视频播放开始
                        if (videos != null && position >= 0 && position < videos.size()) {
                            Video currentVideo = videos.get(position);
                            // One VIDEO_PLAY event is recorded for each page that becomes visible.
                            // Only the event type and TAG are sent; the other fields are null.
                            EventTracker.getInstance(VideoPlayerActivity.this)
                                .trackEvent(
                                    EventType.VIDEO_PLAY,
                                    TAG,
                                    null,
                                    null,
                                    null,
                                    null
                                );
                        }
                    });
                }
                
                Log.d(TAG, "Page selected: " + position + ", currentFragment: " + (currentFragment != null ? "available" : "null"));
                
                // 为新页面设置共享元素目标
                boolean hasSharedElement = getIntent().getBooleanExtra(EXTRA_HAS_SHARED_ELEMENT, false);
                if (hasSharedElement) {
                    // Moves the shared-element target to the page now in view, so a later close
                    // animates back from the video being shown.
                    setupSharedElementForCurrentPage();
                }
            }
        });
        
        // 设置初始指示器
        updateVideoPositionIndicator(currentVideoIndex);
        
        // 初始化当前 Fragment
        currentFragment = pagerAdapter.getFragmentAt(currentVideoIndex);
        // The listener must exist before the posted block below attaches it. Until this line it is
        // null, so any earlier page selection skips attaching it.
        setupPlayerStateListener();
        
        // 手动触发第一次 onBecomeVisible
        viewPager.post(() -> {
            // The first page gets onBecomeVisible and the listener here by hand, in the same way
            // onPageSelected handles later pages.
            if (currentFragment != null) {
                currentFragment.onBecomeVisible();
                PlayerFactory.PlayerHolder holder = currentFragment.getPlayerHolder();
                if (holder != null && playerStateListener != null) {
                    holder.addPlayerStateListener(playerStateListener);
                }
                Log.d(TAG, "Manually triggered onBecomeVisible for initial fragment");
            }
            
            // 延迟调用adapter的页面选择方法，确保视图已经完全初始化
            pagerAdapter.onPageSelected(currentVideoIndex);
        });
        
        // 初始化字幕数据
        initSubtitleData();
    }
    
    /**
     * 初始化字幕数据
     * 从当前视频加载字幕数据
     */
    private void initSubtitleData() {
        // Subtitles need both the view and a non-empty list; otherwise the current visibility is
        // left unchanged.
        if (subtitleView == null || videos == null || videos.isEmpty()) {
            Log.w(TAG, "SubtitleView or videos is null/empty");
            return;
        }
        
        // This guards against an out-of-range start index from the intent, because onCreate does
        // not validate it.
        if (currentVideoIndex < 0 || currentVideoIndex >= videos.size()) {
            Log.w(TAG, "Invalid currentVideoIndex: " + currentVideoIndex);
            subtitleView.setVisibility(View.GONE);
            return;
        }
        
        Video currentVideo = videos.get(currentVideoIndex);
        long videoDuration = currentVideo.getDuration();
        
        // The segments are handed over with the video's own duration. Videos without segments hide
        // the view, which also stops updateSubtitleDisplay from driving it.
        if (currentVideo.hasSubtitles()) {
            Log.d(TAG, "Setting " + currentVideo.getSubtitleSegments().size() 
                  + " subtitle segments for video " + currentVideo.getId());
            subtitleView.setSubtitleSegments(currentVideo.getSubtitleSegments(), videoDuration);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "No subtitles available for video " + currentVideo.getId());
            subtitleView.setVisibility(View.GONE);
        }
    }
    
    /**
     * 为当前页面设置共享元素
     */
    private void setupSharedElementForCurrentPage() {
        // Runs immediately, not posted, so a page whose fragment view is not built yet keeps the
        // previous page's view as the target. Otherwise it picks the cover image first and the
        // player view second, as setupViewPager does.
        if (currentFragment != null && currentFragment.getView() != null) {
            View coverView = currentFragment.getView().findViewById(R.id.cover_image_view);
            View playerView = currentFragment.getPlayerHolder() != null ? 
                currentFragment.getPlayerHolder().getPlayerView() : null;
            
            // 优先使用封面视图，其次使用播放器
            View targetView = null;
            if (coverView != null) {
                targetView = coverView;
                android.util.Log.d("ZooCastActivityAnimation", "setupSharedElementForCurrentPage: Using cover view for shared element");
            } else if (playerView != null) {
                targetView = playerView;
                android.util.Log.d("ZooCastActivityAnimation", "setupSharedElementForCurrentPage: Using player view for shared element");
            } else {
                android.util.Log.w("ZooCastActivityAnimation", "setupSharedElementForCurrentPage: Neither cover view nor player view found");
            }
            
            if (targetView != null) {
                // 设置过渡名称
                targetView.setTransitionName("video_cover_transition");
                
                // 更新共享元素目标
                this.sharedElementTargetView = targetView;
                android.util.Log.d("ZooCastActivityAnimation", "setupSharedElementForCurrentPage: Updated shared element target for current page, view type: " + targetView.getClass().getSimpleName());
            }
        } else {
            android.util.Log.w("ZooCastActivityAnimation", "setupSharedElementForCurrentPage: fragment or fragment view is null");
        }
    }
    
    /**
     * 更新视频位置指示器
     */
    private void updateVideoPositionIndicator(int position) {
        // Positions are 0-based, so position 2 of 5 videos shows "3/5". A list of one video hides
        // the indicator.
        if (videoPositionIndicator != null && videos != null && !videos.isEmpty()) {
            String indicatorText = (position + 1) + "/" + videos.size();
            videoPositionIndicator.setText(indicatorText);
            
            // 如果只有一个视频，隐藏指示器
            if (videos.size() <= 1) {
                videoPositionIndicator.setVisibility(View.GONE);
            } else {
                videoPositionIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupSeekControls() {
        // The forward button spins clockwise and seeks 10 s ahead; the backward button spins
        // counter-clockwise and seeks 5 s back. Both do nothing when there is no current fragment.
        btnSeekForward.setOnClickListener(v -> {
            if (currentFragment != null) {
                // 启动按钮旋转动画
                playButtonRotationAnimation(btnSeekForward, 0f, 360f, 300L);
                // 前进 10 秒
                currentFragment.seekForward(10000L);
            }
        });

        btnSeekBackward.setOnClickListener(v -> {
            if (currentFragment != null) {
                // 启动按钮旋转动画
                playButtonRotationAnimation(btnSeekBackward, 0f, -360f, 300L);
                // 后退 5 秒
                currentFragment.seekBackward(5000L);
            }
        });
    }


    /**
     * 播放按钮旋转动画
     * @param button 要旋转的按钮
     * @param fromDegrees 起始角度
     * @param toDegrees 结束角度
     * @param duration 动画时长（毫秒）
     */
    private void playButtonRotationAnimation(View button, float fromDegrees, float toDegrees, long duration) {
        // Rotates about the view's centre, since both pivots are at 0.5 of the view's own size.
        RotateAnimation rotateAnimation = new RotateAnimation(
            fromDegrees, toDegrees,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setDuration(duration);
        rotateAnimation.setFillAfter(true); // 保持动画结束后的状态
        
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        
        // 清除之前的动画
        button.clearAnimation();
        // Clearing first lets a quick repeat tap restart the spin from the start instead of being
        // ignored.
        button.startAnimation(rotateAnimation);
    }

    /**
     * Only makes the control panel and close button visible; there is no auto-hide logic.
     */
    private void setupControls() {
        // 显示控制面板
        showControls();
    }

    private void showControls() {
        controlPanel.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the fragment's own playing state to pick pause or play, so the button always flips the
     * current page's state.
     */
    private void togglePlayPause() {
        if (currentFragment != null) {
            if (currentFragment.isPlaying()) {
                currentFragment.pauseVideo();
            } else {
                currentFragment.playVideo();
            }
        }
    }

    /**
     * When the player reports a change, pending polls are removed, the UI is updated at once, and
     * a new one-second poll is started only when playing. Playback starting also clears
     * lastCompletedVideoId, so the video can complete again and advance.
     */
    private void setupPlayerStateListener() {
        playerStateListener = new PlayerFactory.PlayerHolder.PlayerStateListener() {
            @Override
            public void onPlayerStateChanged(boolean isPlaying, long currentPosition, long duration) {
                // 收到播放状态变化时，先清除已有消息，避免重复
                mainHandler.removeMessages(MSG_ID_UPDATE_PROGRESS);
                
                // 立即更新一次状态
                updatePlayState(isPlaying, currentPosition, duration);
                
                // 只有在播放时才开启定时更新
                if (isPlaying) {
                    // Playing again ends the last completion, so the next end of the same video
                    // counts.
                    lastCompletedVideoId = null;
                    mainHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_PROGRESS, 1000);
                }
            }
        };
    }

    /**
     * Shared by the state listener and the polling handler. The icon and labels are always
     * updated, but progress and subtitles only when the duration is known.
     */
    public void updatePlayState(boolean isPlaying, long currentPosition, long duration) {
        if (isPlaying) {
            btnPlayPause.setImageResource(R.drawable.ic_pause_white);
        } else {
            btnPlayPause.setImageResource(R.drawable.ic_play_white);
        }
        // 更新UI显示
        currentTime.setText(formatTime(currentPosition));
        totalTime.setText(formatTime(duration));
        // A zero or negative duration, as before a player is prepared, would make the percentage
        // meaningless, so progress and subtitles are skipped.
        if (duration > 0) {
            // The percentage is computed in double and truncated: 45000 ms of 180000 ms gives 25,
            // and 59999 of 60000 gives 99.
            int progress = (int) (currentPosition * 100.0 / duration);
            progressBar.setProgress(progress);
            
            updateSubtitleDisplay(currentPosition, duration);
        }
    }
    
    /**
     * 更新字幕显示
     */
    private void updateSubtitleDisplay(long currentPosition, long duration) {
        // Only drives the subtitle view while it is visible, which initSubtitleData allows only
        // for videos that have segments.
        if (subtitleView != null && subtitleView.getVisibility() == View.VISIBLE) {
            subtitleView.showSubtitleAtTime(currentPosition);
        }
    }

    @Override
    public void onVideoClick() {
    }

    private void showLoading(boolean show) {
        loadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives minutes and seconds with no hours part. For example, 125500 ms becomes 125 s and
     * "02:05", 3725000 ms becomes "62:05", and any value of 0 or below shows "00:00".
     */
    private String formatTime(long millis) {
        if (millis <= 0) return "00:00";
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds %= 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * 视频播放完成回调
     */
    private void onVideoPlaybackCompleted(String videoId) {
        // A completion is acted on only once per play. It is skipped when it repeats the last
        // completed id or comes from a video other than the current one; otherwise it either
        // pauses at the end of the list or moves to the next page.
        android.util.Log.d(TAG, "Video playback completed: " + videoId + ", current index: " + currentVideoIndex + ", last completed: " + lastCompletedVideoId);
        
        // 防止重复触发：检查是否与上次完成的视频相同
        if (videoId != null && videoId.equals(lastCompletedVideoId)) {
            android.util.Log.d(TAG, "Ignoring duplicate completion event for video: " + videoId);
            return;
        }
        
        // 验证这个完成事件是否来自当前播放的视频
        if (currentVideoIndex >= 0 && currentVideoIndex < videos.size()) {
            Video currentVideo = videos.get(currentVideoIndex);
            if (currentVideo != null && videoId != null && !videoId.equals(currentVideo.getId())) {
                android.util.Log.d(TAG, "Ignoring completion event for non-current video: " + videoId + ", current video: " + currentVideo.getId());
                return;
            }
        }
        
        // 更新最后完成的视频ID
        lastCompletedVideoId = videoId;
        
        // Any index at or past the last position counts as the end of the list.
        if (currentVideoIndex >= videos.size() - 1) {
            // 这是最后一个视频
            android.util.Log.d(TAG, "This is the last video in the list, stopping playback");
            
            // 延迟一下再停止播放，避免操作过于频繁
            mainHandler.postDelayed(() -> {
                // Runs 500 ms later and checks the fragment again at that point, since the page
                // may have changed or been torn down meanwhile.
                if (currentFragment != null) {
                    // 停止当前视频播放
                    currentFragment.pauseVideo();
                    
                    // 显示"你已经听完"的 toast
                    Toast.makeText(this, "你已经听完", Toast.LENGTH_LONG).show();
                }
            }, 500); // 500ms 延迟
        } else {
            // 视频列表中有更多视频
            android.util.Log.d(TAG, "There are more videos, auto-playing next video");
            
            // 延迟一下再切换到下一个视频
            mainHandler.postDelayed(() -> {
                // The index is read when the runnable runs, 1000 ms after completion. The smooth
                // scroll then fires onPageSelected, which moves the state listener to the next
                // page's holder.
                int nextIndex = currentVideoIndex + 1;
                if (nextIndex < videos.size()) {
                    viewPager.setCurrentItem(nextIndex, true);
                }
            }, 1000); // 1000ms 延迟
        }
    }

    /**
     * Both branches run the same steps: the default back handling, then the fade_in /
     * slide_out_to_bottom pair.
     */
    @Override
    public void onBackPressed() {
        boolean hasSharedElement = getIntent().getBooleanExtra(EXTRA_HAS_SHARED_ELEMENT, false);
        
        android.util.Log.d("ZooCastActivityAnimation", "onBackPressed: hasSharedElement=" + hasSharedElement + ", sharedElementTargetView=" + (sharedElementTargetView != null ? "not null" : "null"));
        
        if (hasSharedElement) {
            // 回退到普通关闭，并使用下滑动画
            android.util.Log.w("ZooCastActivityAnimation", "Shared element target view is null, falling back to normal finish with slide down");
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_bottom);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_bottom);
        }
    }

    /**
     * The current fragment is stopped and unhooked first, then the adapter pauses and drops its
     * cached pages, then pending handler work is cleared, and finally the factory releases its
     * players.
     */
    @Override
    protected void onDestroy() {
        // 先清理当前Fragment
        if (currentFragment != null) {
            currentFragment.onBecomeInvisible();
            // Playback is forced to stop before the holder is unhooked, so the listener does not
            // react to a stop that happens during teardown.
            currentFragment.forceStopPlayback(); // 强制停止播放
            PlayerFactory.PlayerHolder holder = currentFragment.getPlayerHolder();
            if (holder != null && playerStateListener != null) {
                holder.removePlayerStateListener(playerStateListener);
            }
        }
        
        // 让adapter释放所有缓存的Fragment
        if (pagerAdapter != null) {
            // Every cached page is paused before the cache is cleared, including pages that are
            // not current.
            pagerAdapter.pauseAllPlayback(); // 先暂停所有播放
            pagerAdapter.cleanupCache(); // 清理所有缓存
        }
        
        // 清理Handler回调
        if (mainHandler != null) {
            // Passing null removes every pending message and runnable. This includes the progress
            // poll and the delayed pause or next-page runnables from onVideoPlaybackCompleted, so
            // none of them run against a destroyed activity.
            mainHandler.removeCallbacksAndMessages(null);
        }
        
        // 释放全局播放器缓存
        if (playerFactory != null) {
            // Runs after the fragments and adapter have stopped using their players.
            playerFactory.releaseAll();
        }
        
        // 清理共享元素相关资源
        sharedElementTargetView = null;
        
        // 重置最后完成的视频ID
        lastCompletedVideoId = null;
        
        super.onDestroy();
        android.util.Log.d(TAG, "VideoPlayerActivity destroyed and all resources released");
    }

    /**
     * 启动单个视频播放
     */
    public static void start(Context context, Video video) {
        // Sends the single video as a one-item list at index 0 without the shared-element flag, so
        // onCreate uses the fade / slide animation.
        ArrayList<Video> videos = new ArrayList<>();
        videos.add(video);
        
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEOS, videos);
        intent.putExtra(EXTRA_CURRENT_INDEX, 0);
        context.startActivity(intent);
    }
    
    /**
     * 启动单个视频播放（带共享元素过渡）
     */
    public static void start(Context context, Video video, View sharedElement, String sharedElementName) {
        // The flag is set even when the scene animation cannot be built below. onCreate still
        // postpones the enter transition in that case, and setupViewPager then releases it.
        ArrayList<Video> videos = new ArrayList<>();
        videos.add(video);
        
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEOS, videos);
        intent.putExtra(EXTRA_CURRENT_INDEX, 0);
        intent.putExtra(EXTRA_HAS_SHARED_ELEMENT, true);
        
        // A scene transition needs an Activity context, a view and a name. The name should be
        // "video_cover_transition" to match the target view this activity names.
        if (context instanceof Activity && sharedElement != null && sharedElementName != null) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                (Activity) context, sharedElement, sharedElementName);
            context.startActivity(intent, options.toBundle());
        } else {
            context.startActivity(intent);
        }
    }
    
    /**
     * 启动视频列表播放（从指定位置开始）
     */
    public static void start(Context context, List<Video> videos, int startIndex) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        // The list is copied into an ArrayList, the type the Parcelable list extra uses.
        // startIndex is passed on without checks.
        intent.putExtra(EXTRA_VIDEOS, new ArrayList<>(videos));
        intent.putExtra(EXTRA_CURRENT_INDEX, startIndex);
        context.startActivity(intent);
    }
    
    @Override
    public void finish() {
        android.util.Log.d("MyLettersActivity", "finish called - using overridePendingTransition");
        super.finish();
        // Every finish, including the one in onCreate's early exit, uses the fade_in /
        // slide_out_to_bottom pair, so callers that apply the same pair again only repeat it.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_bottom);
    }
}
