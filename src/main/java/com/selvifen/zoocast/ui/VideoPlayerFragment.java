/*
 * Shows one video page: a cover image above a container that borrows a pooled ExoPlayer view from
 * PlayerFactory while the page is visible. A host drives the page through onBecomeVisible and
 * onBecomeInvisible. The first takes a wake lock, borrows a player keyed by getFragmentId,
 * attaches its PlayerView, registers a listener and prepares the URL, restoring saved progress.
 * The second settles timing, detaches and returns the player, and shows the cover again.
 * Player.Listener callbacks toggle the spinner and cover, run a wall-clock play timer, and at the
 * end state record completion and notify a listener. Play time and position are saved through
 * DatabaseHelper and reported by GET through HttpClient off the calling thread when timing stops
 * or the player is released.
 */
package com.selvifen.zoocast.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.database.DatabaseHelper;
import com.selvifen.zoocast.model.CompletedVideo;
import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.net.util.HttpClient;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.service.AudioPlaybackService;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * 视频播放器Fragment
 */
public class VideoPlayerFragment extends Fragment {
    private static final String TAG = "VideoPlayerFragment";
    /**
     * Bundle key under which newInstance stores the Video, onCreate reads it back and updateVideo
     * rewrites it.
     */
    private static final String ARG_VIDEO = "video";

    private FrameLayout playerContainer;
    private ImageView coverImageView;
    private ProgressBar loadingIndicator;

    private Video video;
    private PlayerFactory.PlayerHolder playerHolder;
    /**
     * Pool slot of the borrowed player, passed back to PlayerFactory on prepare and release; -1
     * means no player is held.
     */
    private int playerIndex = -1;


    /**
     * Set only by onBecomeVisible and onBecomeInvisible; listener callbacks and delayed tasks
     * check it, so a page that has left the screen ignores events from a pooled player.
     */
    private boolean isVisible = false;
    /**
     * Changes together with isVisible; the STATE_READY branch starts playback only while both are
     * true.
     */
    private boolean shouldAutoPlay = false;
    private Handler mainHandler;
    /**
     * Video the current holder was prepared with; acquirePlayerAndPlay compares it with video to
     * choose between reattaching and preparing again, and releasePlayerToFactory clears it so the
     * next acquire always prepares.
     */
    private Video lastPreparedVideo = null;
    /**
     * Set only by autoPausePlayback; autoResumePlayback resumes only while it is true, and manual
     * pause, release and forced stop clear it.
     */
    private boolean isAutoPaused = false; // 标记是否被自动暂停
    /**
     * Held from onBecomeVisible until onBecomeInvisible.
     */
    private PowerManager.WakeLock wakeLock; // 防止CPU休眠的WakeLock

    // 播放时机统计
    private long playbackStartTime = 0; // 当前播放开始时间
    /**
     * Sums wall-clock milliseconds of finished play stretches; reportWatchDuration zeroes it after
     * a report, but a total under one second is kept and carries into the next attempt.
     */
    private long accumulatedPlaybackTime = 0; // 累积播放时间（毫秒）
    /**
     * True between startPlaybackTimer and pausePlaybackTimer or stopPlaybackTimer;
     * releasePlayerToFactory and forceStopPlayback use it to decide whether an open stretch must
     * be closed first.
     */
    private boolean isCurrentlyPlaying = false; // 当前是否在播放
    /**
     * Cleared by startPlaybackTimer and set by reportWatchDuration, so each play stretch is
     * reported at most once.
     */
    private boolean hasReportedCurrentSession = false; // 当前播放会话是否已上报

    // 当前Player的listener引用，用于移除
    private Player.Listener currentPlayerListener;
    /**
     * Kept so that detachPlayerView and the next attach can remove exactly this listener from the
     * shared PlayerView.
     */
    private View.OnAttachStateChangeListener playerViewAttachListener;

    /**
     * 更新播放服务通知
     */
    private void updatePlayServiceNotification() {
        // Sends the service an update action on every play or pause change seen by the listener;
        // nothing is sent once the fragment has no context.
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), AudioPlaybackService.class);
            intent.setAction("ACTION_UPDATE_PLAY_STATUS");

            // Android O and later restrict starting services from the background, so
            // startForegroundService is used there and startService on earlier versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
        }
    }

    // 接口定义
    public interface OnVideoClickListener {
        void onVideoClick();
    }

    public interface OnVideoCompletionListener {
        /**
         * Receives the id of the finished video, posted to the main thread by
         * handleVideoCompletion.
         */
        void onVideoCompleted(String videoId);
    }

    private OnVideoClickListener onVideoClickListener;
    private OnVideoCompletionListener onVideoCompletionListener;

    /**
     * The video travels in the arguments Bundle, so it comes back with the fragment when the
     * system re-creates it.
     */
    public static VideoPlayerFragment newInstance(Video video) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VIDEO, video);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main-thread handler for the delayed progress seek, the delayed cover hide and the
        // completion callback.
        mainHandler = new Handler(Looper.getMainLooper());
        if (getArguments() != null) {
            video = getArguments().getParcelable(ARG_VIDEO);
        }
        
        // 初始化WakeLock以防止CPU休眠
        PowerManager powerManager = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoPlayerFragment");
        // With reference counting off, repeated acquire calls do not stack and one release frees
        // the lock, so the isHeld checks in onBecomeVisible and onBecomeInvisible fully decide its
        // state.
        wakeLock.setReferenceCounted(false);
        
        Log.d(TAG, "onCreate: " + getFragmentId() + ", video: " + (video != null ? video.getTitle() : "null"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: " + getFragmentId());
        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "onViewCreated: " + getFragmentId());

        // 初始化视图
        playerContainer = view.findViewById(R.id.player_container);
        coverImageView = view.findViewById(R.id.cover_image_view);
        loadingIndicator = view.findViewById(R.id.loading_indicator);

        // 设置封面图片
        setupCoverImage();

        // 设置点击事件
        setupClickListener();
    }

    private void setupCoverImage() {
        // Glide loads the cover into the image view, tied to this fragment's lifecycle;
        // updateVideo calls this again after swapping the video.
        if (video != null && coverImageView != null && getContext() != null) {
            Glide.with(this)
                    .load(video.getCoverImageUrl())
                    .centerCrop()
                    .into(coverImageView);
        }
    }

    /**
     * 检查当前播放器是否活跃
     */
    private boolean isCurrentPlayHolderActive() {
        // True only when the held holder's PlayerView is currently a child of this fragment's
        // container, because another page may have moved the same pooled view into its own
        // container.
        if (playerHolder == null || playerContainer == null) {
            return false;
        }

        PlayerView currentPlayerView = playerHolder.getPlayerView();
        if (currentPlayerView == null) {
            return false;
        }

        ViewParent parent = currentPlayerView.getParent();
        return parent == playerContainer;
    }

    private void setupClickListener() {
        if (playerContainer != null) {
            // Taps anywhere on the container go to the click listener found in onAttach or set
            // later; nothing happens while none is set.
            playerContainer.setOnClickListener(v -> {
                if (onVideoClickListener != null) {
                    onVideoClickListener.onVideoClick();
                }
            });
        }
    }

    /**
     * 当Fragment变为可见时调用
     */
    public void onBecomeVisible() {
        // Called by the host when the page comes on screen; both flags are set before acquiring,
        // so the listener's STATE_READY branch can start playback.
        Log.d(TAG, "onBecomeVisible: " + getFragmentId() + ", video: " + (video != null ? video.getTitle() : "null"));
        isVisible = true;
        shouldAutoPlay = true;
        
        // 获取WakeLock防止CPU休眠
        if (wakeLock != null && !wakeLock.isHeld()) {
            // Acquired without a timeout, so it stays held until onBecomeInvisible runs, directly
            // or through forceStopPlayback, releasePlayer or updateVideo.
            wakeLock.acquire();
            Log.d(TAG, "WakeLock acquired for: " + getFragmentId());
        }
        
        // 从工厂获取播放器并播放
        acquirePlayerAndPlay();
    }

    /**
     * 当Fragment变为不可见时调用
     */
    public void onBecomeInvisible() {
        // Clearing the flags first means any callback or delayed task that runs afterwards takes
        // its ignore branch.
        Log.d(TAG, "onBecomeInvisible: " + getFragmentId() + ", video: " + (video != null ? video.getTitle() : "null"));
        isVisible = false;
        shouldAutoPlay = false;
        
        // 释放WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "WakeLock released for: " + getFragmentId());
        }
        
        // 释放播放器回到工厂并显示封面图
        releasePlayerToFactory();
        // The pooled view has left the container, so the cover takes its place again.
        showCoverImage();
    }

    /**
     * 从工厂获取播放器并开始播放
     */
    private void acquirePlayerAndPlay() {
        // Returns quietly without a context or video, and leaves any held player untouched.
        if (getContext() == null || video == null) {
            Log.w(TAG, "Context or video is null, cannot acquire player");
            return;
        }
        // When a player is already held, the URL it has loaded is read from the current media
        // item; any failure leaves it null, which forces a fresh prepare.
        if (playerHolder != null) {
            String currentUrl = null;
            try {
                if (playerHolder.getPlayer() != null && playerHolder.getPlayer().getCurrentMediaItem() != null &&
                    playerHolder.getPlayer().getCurrentMediaItem().localConfiguration != null &&
                    playerHolder.getPlayer().getCurrentMediaItem().localConfiguration.uri != null) {
                    currentUrl = playerHolder.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error getting current player URL: " + e.getMessage());
            }
            
            String videoUrl = video.getVideoUrl();
            // Both URLs must be non-null and equal; a null on either side counts as different.
            boolean isSameUrl = videoUrl != null && currentUrl != null && videoUrl.equals(currentUrl);
            
            // Fast path: same host id, URL and id as the last prepare, and the player still holds
            // that URL, as when playVideo or autoResumePlayback run on the page that is already
            // playing. The view is reattached and play resumed without preparing again, so the
            // position is kept.
            if (lastPreparedVideo != null &&
                lastPreparedVideo.getHostId().equals(video.getHostId()) &&
                lastPreparedVideo.getVideoUrl().equals(video.getVideoUrl()) &&
                lastPreparedVideo.getId().equals(video.getId()) &&
                isSameUrl){
                Log.d(TAG, "Player is already prepared with the same video. Re-attaching view and ensuring it plays.");
                attachPlayerView(); // 重新连接播放器视图
                if (playerHolder.getPlayer() != null && !playerHolder.getPlayer().isPlaying()) {
                    playerHolder.getPlayer().play();
                }
                return; // 播放器准备好了，直接退出
            }
            
            // 如果是新视频或URL已变化，则执行以下清理和重置工作
            Log.w(TAG, "New video requested. Releasing current player.");
            
            // 如果用户之前手动暂停了播放器，仅记录日志
            if (!isAutoPaused) {
                Log.d(TAG, "Manual pause detected, will auto-play when new URL is loaded");
            }
            
            // Otherwise the old binding is released completely, including the timing report and
            // listener removal, before a new one is borrowed.
            releasePlayerToFactory(); // 释放旧引用
        }


        Log.d(TAG, "Acquiring player from factory for: " + getFragmentId());
        PlayerFactory factory = PlayerFactory.getInstance(getContext());
        // The fragment id is the binding key; releasePlayerToFactory passes the same id back.
        playerHolder = factory.acquirePlayer(getFragmentId());

        // With no player available the page stays on its cover and nothing else is set up.
        if (playerHolder == null) {
            Log.e(TAG, "Failed to acquire player from factory");
            return;
        }

        playerIndex = playerHolder.getPlayerIndex();
        Log.d(TAG, "Acquired player " + playerIndex + " for: " + getFragmentId());

        // 连接播放器视图
        attachPlayerView();

        // 设置播放器监听器
        setupPlayerListener();

        // 记录视频信息
        lastPreparedVideo = video;

        // 从数据库加载播放进度
        long savedProgress = loadVideoProgressFromDatabase();

        // Progress is read before prepareVideo and applied 100 ms later on the main thread, after
        // checking that a player is still held; a saved value of 0 means start from the beginning
        // and posts nothing.
        factory.prepareVideo(playerIndex, video.getVideoUrl());
        
        // 如果有保存的播放进度，则设置播放位置
        if (savedProgress > 0) {
            mainHandler.postDelayed(() -> {
                if (playerHolder != null && playerHolder.getPlayer() != null) {
                    Log.d(TAG, "Restoring video progress to " + savedProgress + "ms for: " + getFragmentId());
                    playerHolder.getPlayer().seekTo(savedProgress);
                }
            }, 100);
        }
        factory.setCurrentVideo(video);
        Log.d(TAG, factory.getPoolStatus());
    }

    /**
     * Runs from the STATE_ENDED branch after timing has been stopped; the completion row is
     * written even when the listener notice is skipped.
     */
    private void handleVideoCompletion() {
        // 记录完整播放的视频到数据库
        recordCompletedVideo();

        // 如果设置了完成监听器，通知外部组件
        if (onVideoCompletionListener != null && video != null && isCurrentPlayHolderActive()) {
            mainHandler.post(() -> {
                onVideoCompletionListener.onVideoCompleted(video.getId());
            });
        }
    }

    /**
     * 记录完整播放的视频到数据库
     */
    private void recordCompletedVideo() {
        // Writes one completion row per user and video, for logged-in users only. The
        // already-completed check runs on the calling thread and only the insert goes off-thread.
        if (video == null) {
            Log.w(TAG, "Cannot record completed video: video is null");
            return;
        }

        UserManager userManager = UserManager.getInstance();
        User currentUser = userManager.getCurrentUser();

        if (currentUser == null || !currentUser.isLoggedIn()) {
            Log.d(TAG, "User not logged in, skipping completed video recording");
            return;
        }

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(requireContext());

        // 检查是否已经记录过这个视频的完成状态
        if (databaseHelper.isVideoCompleted(String.valueOf(currentUser.getUserId()), video.getId())) {
            Log.d(TAG, "Video " + video.getId() + " already marked as completed");
            return;
        }

        // 创建完成记录
        CompletedVideo completedVideo = new CompletedVideo(
                String.valueOf(currentUser.getUserId()),
                video.getId(),
                video.getHostId(),
                System.currentTimeMillis(),
                video.getTitle(),
                video.getCoverImageUrl(),
                video.getVideoUrl(),
                video.getDuration(),
                ""
        );

        // 异步保存到数据库
        CompletableFuture.runAsync(() -> {
            // Runs through CompletableFuture.runAsync; the completion timestamp was already taken
            // on the calling thread.
            databaseHelper.addCompletedVideo(completedVideo);
            Log.d(TAG, "Recorded completed video: " + video.getId() + " for user: " + currentUser.getUserId());
        });
    }

    private void removePlayerListener() {
        // Needs the holder still set, which is why releasePlayerToFactory calls this before
        // clearing playerHolder.
        if (playerHolder != null && currentPlayerListener != null && playerHolder.getPlayer() != null) {
            playerHolder.getPlayer().removeListener(currentPlayerListener);
            Log.d(TAG, "Player listener removed for: " + getFragmentId());
            currentPlayerListener = null;
        }
    }

    /**
     * 连接播放器视图到容器
     */
    private void attachPlayerView() {
        // Moves the shared PlayerView into this container if it is elsewhere; when it already sits
        // here nothing changes, including the attach-state listener.
        if (playerHolder == null || playerContainer == null) {
            return;
        }

        PlayerView playerView = playerHolder.getPlayerView();
        if (playerView == null) {
            Log.e(TAG, "PlayerView is null, cannot attach to container");
            return;
        }
        
        // 检查PlayerView是否已经被其他容器使用
        if (playerView.getParent() != playerContainer) {
            // 先从原来的父容器移除
            if (playerView.getParent() != null) {
                ((ViewGroup) playerView.getParent()).removeView(playerView);
            }
            
            // 添加到当前容器
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // Index 0 puts the player view before the container's other children, so any of them
            // draw above it.
            playerContainer.addView(playerView, 0, params);
            
            // 添加视图状态监听器，PlayerView不在当前容器时显示封面图
            // Only this fragment's latest listener stays on the pooled view; detachPlayerView
            // removes it.
            playerView.removeOnAttachStateChangeListener(playerViewAttachListener);
            // This listener only ever shows the cover: it acts when the pooled view is attached to
            // or detached from a window while it sits in some other container.
            playerViewAttachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // 当PlayerView重新连接到窗口但不在当前容器时，显示封面图
                    if (playerView.getParent() != playerContainer) {
                        showCoverImage();
                    }
                }
                
                @Override
                public void onViewDetachedFromWindow(View v) {
                    // 当PlayerView从窗口分离且不在当前容器时，显示封面图
                    if (playerView.getParent() != playerContainer) {
                        showCoverImage();
                    }
                }
            };
            playerView.addOnAttachStateChangeListener(playerViewAttachListener);
        }
    }

    /**
     * 断开播放器视图从容器
     */
    private void detachPlayerView() {
        if (playerHolder == null || playerContainer == null) {
            return;
        }

        PlayerView playerView = playerHolder.getPlayerView();
        if (playerView == null) {
            Log.e(TAG, "PlayerView is null, cannot detach from container");
            return;
        }
        // The attach listener is removed even when the view has already moved to another
        // container, so it cannot show this page's cover later.
        playerView.removeOnAttachStateChangeListener(playerViewAttachListener);
        
        // The view is removed only if it is still here; a container that has since taken it is
        // left alone.
        if (playerView.getParent() == playerContainer) {
            playerContainer.removeView(playerView);
            Log.d(TAG, "PlayerView detached from container for: " + getFragmentId());
        }
    }

    /**
     * 设置播放器监听器
     */
    private void setupPlayerListener() {
        if (playerHolder == null) return;

        // 先移除之前的监听器
        removePlayerListener();

        ExoPlayer player = playerHolder.getPlayer();

        // The listener captures this holder's player, and both callbacks read the fragment's
        // current fields when they run.
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.d(TAG, "Playback state changed: " + playbackState + " for video: " + 
                      (video != null ? video.getTitle() : "null"));

                // 检查Fragment是否仍然可见且播放器仍在当前容器
                if (!isVisible || !isCurrentPlayHolderActive()) {
                    Log.d(TAG, "Fragment is not visible, ignoring playback state change");
                    return;
                }

                // Reached only while the page is visible and owns the view. READY hides the
                // spinner and starts playback if auto-play is on, BUFFERING shows the spinner, and
                // ENDED closes timing, then records and announces completion.
                if (playbackState == Player.STATE_READY) {
                    hideLoadingIndicator();

                    // 视频准备好后，如果可见且应自动播放，则开始播放
                    if (isVisible && shouldAutoPlay && !player.isPlaying()) {
                        Log.d(TAG, "Video is ready, starting playback immediately for: " + getFragmentId());
                        player.play();
                    }
                } else if (playbackState == Player.STATE_BUFFERING) {
                    showLoadingIndicator();
                } else if (playbackState == Player.STATE_ENDED) {
                    // 视频播放完成
                    Log.d(TAG, "Video playback completed for: " + (video != null ? video.getTitle() : "null"));

                    // 停止计时并上报播放时机
                    stopPlaybackTimer();
                    
                    // 处理视频完成事件
                    handleVideoCompletion();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Log.d(TAG, "Is playing changed: " + isPlaying + " for video: " + 
                      (video != null ? video.getTitle() : "null"));

                // 检查Fragment是否仍然可见
                if (!isVisible) {
                    Log.d(TAG, "Fragment is not visible, ignoring isPlaying change");
                    return;
                }

                // This check uses only isVisible, not view ownership. Starting play opens a timer
                // stretch unless one is open, stopping play closes the stretch without reporting,
                // and both refresh the service notification.
                if (isPlaying) {
                    // 开始播放，启动计时
                    if (!isCurrentlyPlaying) {
                        startPlaybackTimer();
                    }
                    
                    updatePlayServiceNotification();
                    
                    // 延迟隐藏封面图，确保播放器真正开始显示
                    mainHandler.postDelayed(() -> {
                        // The cover is hidden only after 100 ms and a recheck that playback still
                        // runs and the page is visible, so a brief play that stops again leaves
                        // the cover up.
                        if (playerHolder != null && 
                            playerHolder.getPlayer().isPlaying() && 
                            isVisible) {
                            Log.d(TAG, "Video is actually playing, hiding cover for: " + getFragmentId());
                            hideCoverImage();
                        }
                    }, 100);
                } else {
                    updatePlayServiceNotification();
                    // 暂停播放，暂停计时
                    if (isCurrentlyPlaying) {
                        pausePlaybackTimer();
                    }
                }
            }
        };

        // 添加监听器并保存引用
        player.addListener(listener);
        // Stored so removePlayerListener can take it off the pooled player before the player goes
        // back to the factory.
        currentPlayerListener = listener;
        Log.d(TAG, "Player listener registered for: " + getFragmentId());
    }

    /**
     * 释放播放器回到工厂
     */
    private void releasePlayerToFactory() {
        // Without a holder or context nothing happens, including timing and reporting.
        if (playerHolder == null || getContext() == null) {
            return;
        }

        Log.d(TAG, "Releasing player " + playerIndex + " to factory from: " + getFragmentId());

        // 如果正在播放，记录播放时机
        if (isCurrentlyPlaying) {
            // Timing is settled first because saving progress and the watched check read the held
            // player's position; once playerHolder is cleared, getCurrentPosition returns 0 and no
            // progress would be saved.
            stopPlaybackTimer();
        } else if (accumulatedPlaybackTime > 0) {
            // Paused: the time played before the pause is still saved and reported for this
            // video.
            saveVideoProgressToDatabase();
            // A paused page with nothing accumulated skips both calls.
            reportWatchDuration();
        }

        // 移除监听器
        removePlayerListener();

        // 断开连接
        detachPlayerView();
        
        // 重置自动暂停标记，为新视频做准备
        isAutoPaused = false;
        Log.d(TAG, "Cleared auto-pause flag for new video");

        // 释放回工厂
        PlayerFactory factory = PlayerFactory.getInstance(getContext());
        // Slot and id must match what acquirePlayer returned, so the fields are cleared only after
        // this call.
        factory.releasePlayerBinding(playerIndex, getFragmentId());

        // 清除引用
        playerHolder = null;
        playerIndex = -1;
        // Clearing this makes the next acquirePlayerAndPlay prepare again instead of reattaching.
        lastPreparedVideo = null;

        Log.d(TAG, factory.getPoolStatus());
    }

    private void showCoverImage() {
        if (coverImageView != null) {
            coverImageView.setVisibility(View.VISIBLE);
        }
    }

    private void hideCoverImage() {
        if (coverImageView != null) {
            coverImageView.setVisibility(View.GONE);
        }
    }

    private void showLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * 显式播放调用
     */
    public void playVideo() {
        // Does nothing when no player is held; otherwise it reuses acquirePlayerAndPlay, which
        // takes the fast path for the same video or prepares again after a change.
        if (playerHolder != null) {
            acquirePlayerAndPlay();
            Log.d(TAG, "Video play explicitly called: " + getFragmentId());
        }
    }

    /**
     * 显式暂停调用
     */
    public void pauseVideo() {
        // Clears the auto-pause flag so autoResumePlayback will not restart playback; unlike
        // manualPausePlayback, it calls pause even when the player is not playing.
        if (playerHolder != null && playerHolder.getPlayer() != null) {
            playerHolder.getPlayer().pause();
            isAutoPaused = false; // 清除自动暂停标记
            Log.d(TAG, "Video paused: " + getFragmentId());
        }
    }

    /**
     * 获取Fragment标识
     */
    public String getFragmentId() {
        // Identity hash in hex, fixed for this instance; used as the factory binding key and in
        // every log line.
        return "Fragment@" + Integer.toHexString(System.identityHashCode(this));
    }

    /**
     * 获取当前视频
     */
    public Video getVideo() {
        return video;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host Activity wins; otherwise the nearest ancestor fragment that implements the
        // interface is used, and if none does, the listener stays as it was.
        if (context instanceof OnVideoClickListener) {
            onVideoClickListener = (OnVideoClickListener) context;
        } else {
            // 如果Context不是接口实现，尝试从父Fragment获取
            Fragment parent = getParentFragment();
            while (parent != null) {
                if (parent instanceof OnVideoClickListener) {
                    onVideoClickListener = (OnVideoClickListener) parent;
                    break;
                }
                parent = parent.getParentFragment();
            }
        }
    }

    @Override
    public void onDetach() {
        // Only the click listener is dropped; the completion listener set through
        // setOnVideoCompletionListener remains.
        super.onDetach();
        // 清理接口引用
        onVideoClickListener = null;
    }

    /**
     * 跳转到指定时间位置
     * @param position 目标时间位置（毫秒）
     */
    public void seekTo(long position) {
        if (playerHolder != null && playerHolder.getPlayer() != null) {
            // Clamps the target into range: with a duration of 60000, a target of 70000 becomes
            // 59999 and -3000 becomes 0. While the duration is C.TIME_UNSET, only the lower bound
            // applies.
            long duration = playerHolder.getPlayer().getDuration();
            // 确保跳转位置在有效范围内
            if (duration != C.TIME_UNSET && position >= duration) {
                position = duration - 1;
            } else if (position <= 0) {
                position = 0;
            }
            playerHolder.getPlayer().seekTo(position);
        }
    }

    /**
     * 快进指定时间
     * @param millis 快进时间（毫秒）
     */
    public void seekForward(long millis) {
        if (playerHolder != null && playerHolder.getPlayer() != null) {
            long currentPosition = playerHolder.getPlayer().getCurrentPosition();
            // Relies on seekTo's clamping, so jumping past the end stops at duration - 1.
            seekTo(currentPosition + millis);
        }
    }

    /**
     * 快退指定时间
     * @param millis 快退时间（毫秒）
     */
    public void seekBackward(long millis) {
        if (playerHolder != null && playerHolder.getPlayer() != null) {
            long currentPosition = playerHolder.getPlayer().getCurrentPosition();
            // A result below zero is clamped to 0 by seekTo.
            seekTo(currentPosition - millis);
        }
    }

    /**
     * 根据百分比跳转
     * @param percent 百分比位置（0-100）
     */
    public void seekToProgress(int percent) {
        if (playerHolder != null && playerHolder.getPlayer() != null) {
            long duration = playerHolder.getPlayer().getDuration();
            // Skipped when the duration is unknown or 0. A duration of 120000 at 25 percent gives
            // 30000; integer division truncates, and percentages outside 0 to 100 are clamped by
            // seekTo.
            if (duration > 0) {
                long position = (duration * percent) / 100;
                seekTo(position);
            }
        }
    }

    /**
     * 请求更新播放状态
     */
    public void requestPlaybackUpdate() {
        // Position, duration and state reach the host only when the click listener is a
        // VideoPlayerActivity; any other host gets nothing.
        if (playerHolder != null && playerHolder.getPlayer() != null) {
            long currentPosition = playerHolder.getPlayer().getCurrentPosition();
            long duration = playerHolder.getPlayer().getDuration();
            boolean isPlaying = playerHolder.getPlayer().isPlaying();

            // 向上层组件报告当前播放状态
            if (onVideoClickListener != null && onVideoClickListener instanceof VideoPlayerActivity) {
                ((VideoPlayerActivity) onVideoClickListener).updatePlayState(isPlaying, currentPosition, duration);
            }
        }
    }

    /**
     * 获取当前播放位置
     * @return 当前播放位置（毫秒）
     */
    public long getCurrentPosition() {
        if (playerHolder != null && playerHolder.getPlayer() != null) {
            return playerHolder.getPlayer().getCurrentPosition();
        }
        // Returns 0 when no player is held, which saveVideoProgressToDatabase treats as nothing to
        // save.
        return 0;
    }

    /**
     * 获取视频总时长
     * @return 视频总时长（毫秒）
     */
    public long getDuration() {
        if (playerHolder != null && playerHolder.getPlayer() != null) {
            // Media3 returns C.TIME_UNSET here while the duration is not yet known.
            return playerHolder.getPlayer().getDuration();
        }
        return 0;
    }

    /**
     * 获取当前播放状态
     * @return 是否正在播放
     */
    public boolean isPlaying() {
        if (playerHolder != null && playerHolder.getPlayer() != null) {
            return playerHolder.getPlayer().isPlaying();
        }
        return false;
    }

    /**
     * 自动暂停播放
     */
    public void autoPausePlayback() {
        // Pauses only a player that is playing, so the flag marks that playback was running when
        // it stopped.
        if (playerHolder != null && playerHolder.getPlayer() != null && playerHolder.getPlayer().isPlaying()) {
            playerHolder.getPlayer().pause();
            isAutoPaused = true;
            Log.d(TAG, "Auto paused playback for: " + getFragmentId());
        }
    }

    /**
     * 自动恢复播放
     */
    public void autoResumePlayback() {
        if (playerHolder != null) {
            // Resumes only what autoPausePlayback stopped, through acquirePlayerAndPlay's fast
            // path or a fresh prepare; the flag is cleared even when the player was already
            // playing.
            if (isAutoPaused) {
                if (playerHolder.getPlayer() != null && !playerHolder.getPlayer().isPlaying()) {
                    acquirePlayerAndPlay();
                }
                isAutoPaused = false;
                Log.d(TAG, "Auto resumed playback for: " + getFragmentId());
            } else {
                // 如果播放器在其他容器中，显示封面图
                if (playerHolder.getPlayerView() != null && 
                    playerHolder.getPlayerView().getParent() != playerContainer) {
                    // A manually paused page whose pooled view now sits elsewhere keeps its cover
                    // over the empty container.
                    showCoverImage();
                }
            }
        }
    }

    /**
     * 手动暂停播放（用户主动暂停时调用）
     */
    public void manualPausePlayback() {
        // Same pause as autoPausePlayback, but the flag is left false, so an automatic resume will
        // not restart it.
        if (playerHolder != null && playerHolder.getPlayer() != null && playerHolder.getPlayer().isPlaying()) {
            playerHolder.getPlayer().pause();
            isAutoPaused = false; // 手动暂停时清除自动暂停标记
            Log.d(TAG, "Manual paused playback for: " + getFragmentId());
        }
    }

    /**
     * 检查是否可以自动恢复播放
     * @return 是否可以自动恢复播放
     */
    public boolean isAutoPaused() {
        return isAutoPaused;
    }

    /**
     * 强制停止播放并确保播放器不再自动播放
     */
    public void forceStopPlayback() {
        // Timing is closed here, before onBecomeInvisible releases the wake lock and the player
        // and shows the cover.
        Log.d(TAG, "Force stopping playback for: " + getFragmentId());
        
        // 清除自动暂停标记，确保不会自动恢复播放
        isAutoPaused = false;
        
        // 停止播放计时并上报
        if (isCurrentlyPlaying) {
            stopPlaybackTimer();
        }
        
        // 调用onBecomeInvisible来完全停止播放
        onBecomeInvisible();
    }

    // 兼容旧代码的方法（建议使用onBecomeInvisible）
    @Deprecated
    public void releasePlayer() {
        Log.d(TAG, "releasePlayer called (deprecated), use onBecomeInvisible instead");
        onBecomeInvisible();
    }

    /**
     * 设置视频点击监听器
     */
    public void setOnVideoClickListener(OnVideoClickListener listener) {
        this.onVideoClickListener = listener;
    }

    /**
     * 设置视频完成监听器
     */
    public void setOnVideoCompletionListener(OnVideoCompletionListener listener) {
        this.onVideoCompletionListener = listener;
    }

    /**
     * 获取播放器持有者（供外部组件使用）
     */
    public PlayerFactory.PlayerHolder getPlayerHolder() {
        // Null whenever no player is held, for example before onBecomeVisible or after
        // onBecomeInvisible.
        return playerHolder;
    }

    /**
     * 更新视频数据
     * @param newVideo 新的视频数据
     */
    public void updateVideo(Video newVideo) {
        // A new video with the same id and URL is ignored; when either video is null, the swap
        // always goes ahead.
        Log.d(TAG, "updateVideo called: " + getFragmentId() + " from " + 
              (video != null ? video.getTitle() : "null") + " to " + 
              (newVideo != null ? newVideo.getTitle() : "null"));

        // 检查是否真的需要更新
        if (video != null && newVideo != null && 
            video.getId().equals(newVideo.getId()) &&
            video.getVideoUrl().equals(newVideo.getVideoUrl())) {
            Log.d(TAG, "Video is the same, no update needed");
            return;
        }

        // 先释放当前播放器
        boolean wasVisible = isVisible;
        // Releasing before the field changes lets the old video's timing and progress be saved
        // under its own id.
        if (wasVisible) {
            onBecomeInvisible();
        }

        // 更新视频数据
        this.video = newVideo;
        
        // 更新Fragment参数
        if (getArguments() != null) {
            // Rewriting the argument keeps the new video when the fragment is re-created.
            getArguments().putParcelable(ARG_VIDEO, video);
        }

        // 更新封面图
        setupCoverImage();
        
        // 如果之前是可见状态，重新开始播放
        if (wasVisible) {
            // Becoming visible again borrows a player and prepares the new URL.
            onBecomeVisible();
        }

        Log.d(TAG, "Video updated successfully");
    }

    /**
     * 保存视频播放进度到数据库
     */
    private void saveVideoProgressToDatabase() {
        if (video == null || getContext() == null) {
            Log.d(TAG, "Video or context is null, cannot save progress");
            return;
        }

        long currentPosition = getCurrentPosition();
        // A zero or negative position, as after the holder has been cleared, saves nothing.
        if (currentPosition <= 0) {
            Log.d(TAG, "Current position is 0 or negative, not saving progress");
            return;
        }

        UserManager userManager = UserManager.getInstance();
        if (!userManager.isUserLoggedIn()) {
            Log.d(TAG, "User not logged in, not saving progress to database");
            return;
        }

        // User id and position are captured here; only the database write runs off the calling
        // thread.
        long userId = userManager.getCurrentUserId();
        
        // 异步保存进度
        CompletableFuture.runAsync(() -> {
            try {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
                databaseHelper.saveVideoProgress(userId, video.getId(), currentPosition);
                Log.d(TAG, "Video progress saved: " + currentPosition + "ms for video " + video.getId());
            } catch (Exception e) {
                Log.e(TAG, "Error saving video progress: " + e.getMessage(), e);
            }
        });
    }

    /**
     * 从数据库加载视频播放进度
     * @return 保存的播放位置（毫秒），如果没有保存或出错则返回0
     */
    private long loadVideoProgressFromDatabase() {
        if (video == null || getContext() == null) {
            Log.d(TAG, "Video or context is null, cannot load progress");
            return 0;
        }

        UserManager userManager = UserManager.getInstance();
        if (!userManager.isUserLoggedIn()) {
            Log.d(TAG, "User not logged in, cannot load progress from database");
            return 0;
        }

        long userId = userManager.getCurrentUserId();
        
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
            // Positions within 10 of video.getDuration() count as finished and restart from 0:
            // with a duration of 600, a saved 595 is at least 590 and gives 0. When getDuration()
            // is 0, every non-negative saved value gives 0.
            long savedPosition = databaseHelper.getVideoProgress(userId, video.getId());
            Log.d(TAG, "Video progress loaded: " + savedPosition + "ms for video " + video.getId());
            // 如果保存的进度接近视频结尾，则从头开始播放
            if (savedPosition >= video.getDuration() - 10) {
                Log.d(TAG, "Video progress almost finished, restart progress:" + savedPosition + " of " + video.getDuration());
                return 0;
            }
            return savedPosition;
        } catch (Exception e) {
            Log.e(TAG, "Error loading video progress: " + e.getMessage(), e);
            return 0;
        }
    }

    // ==================== 播放时机统计相关方法 ====================

    /**
     * 开始播放计时
     */
    private void startPlaybackTimer() {
        Log.d(TAG, "Starting playback timer for: " + getFragmentId());
        // Opens a new stretch and allows reporting again; time accumulated from earlier paused
        // stretches is kept.
        playbackStartTime = System.currentTimeMillis();
        isCurrentlyPlaying = true;
        hasReportedCurrentSession = false;
    }

    /**
     * 暂停播放计时（但不上报）
     */
    private void pausePlaybackTimer() {
        // Adds the open stretch to the total without reporting: a stretch started at 10000 and
        // paused at 25000 adds 15000.
        if (isCurrentlyPlaying && playbackStartTime > 0) {
            long sessionTime = System.currentTimeMillis() - playbackStartTime;
            accumulatedPlaybackTime += sessionTime;
            Log.d(TAG, "Paused playback timer: " + getFragmentId() + 
                  ", session time: " + (sessionTime / 1000) + "s" +
                  ", accumulated time: " + (accumulatedPlaybackTime / 1000) + "s");
        }
        isCurrentlyPlaying = false;
    }

    /**
     * 停止播放计时并上报播放时机
     */
    private void stopPlaybackTimer() {
        // Does nothing unless a stretch is open, so a second call reports nothing; the flag is
        // cleared before progress is saved and the report is sent.
        if (isCurrentlyPlaying && playbackStartTime > 0) {
            long sessionTime = System.currentTimeMillis() - playbackStartTime;
            accumulatedPlaybackTime += sessionTime;
            
            Log.d(TAG, "Stopped playback timer: " + getFragmentId() + 
                  ", session time: " + (sessionTime / 1000) + "s" +
                  ", total accumulated time: " + (accumulatedPlaybackTime / 1000) + "s");
            
            // 重置状态
            isCurrentlyPlaying = false;
            
            // 保存播放进度到数据库
            saveVideoProgressToDatabase();
            
            // 上报播放时机
            reportWatchDuration();
        }
    }

    /**
     * 上报播放时机到服务器
     */
    private void reportWatchDuration() {
        if (hasReportedCurrentSession || video == null) {
            Log.d(TAG, "Already reported or no video data, skipping report for: " + getFragmentId());
            return;
        }

        // 播放时间至少1秒才上报
        long durationSeconds = accumulatedPlaybackTime / 1000;
        // Whole seconds, truncated: 2500 ms reports 2, and the 500 ms remainder is dropped by the
        // reset below. Under 1000 ms the method returns before the reset, so that time carries
        // over.
        if (durationSeconds < 1) {
            Log.d(TAG, "Watch duration too short to report: " + durationSeconds + "s");
            return;
        }

        // 判断是否完整看完（播放位置距视频结尾在5秒内）
        boolean isWatched = false;
        if (playerHolder != null && playerHolder.getPlayer() != null) {
            long currentPosition = playerHolder.getPlayer().getCurrentPosition();
            long totalDuration = playerHolder.getPlayer().getDuration();
            // Watched means within 5000 ms of the end: a duration of 180000 at position 176000
            // leaves 4000, so the result is true. With no held player it stays false.
            if (totalDuration > 0 && (totalDuration - currentPosition) <= 5000) { // 误差5秒内
                isWatched = true;
            }
        }

        // Copied to an effectively final local so the lambda can capture it.
        boolean finalIsWatched = isWatched;
        CompletableFuture.runAsync(() -> {
            try {
                Log.d(TAG, "Reporting watch duration, videoId: " + video.getId() +
                        ", duration: " + durationSeconds + "s, watched: " + finalIsWatched);

                // 构建GET请求参数
                Map<String, String> params = new HashMap<>();
                params.put("anchorId", video.getHostId());
                params.put("videoId", video.getId());
                params.put("watchDuration", String.valueOf(durationSeconds));
                params.put("watched", String.valueOf(finalIsWatched));

                // 从UserManager中获取deviceId和userId
                String deviceId = UserManager.getInstance().getDeviceId();
                // deviceId is sent only when it is non-empty, and userId only for a logged-in user
                // with a non-zero id.
                if (deviceId != null && !deviceId.isEmpty()) {
                    params.put("deviceId", deviceId);
                }

                UserManager userManager = UserManager.getInstance();
                long userId = userManager.getCurrentUserId();
                if (userId != 0 && userManager.isUserLoggedIn()) {
                    params.put("userId", String.valueOf(userId));
                }

                // 发送GET请求
                HttpClient httpClient = HttpClient.getInstance();
                // A null response is only logged; nothing retries the report.
                String response = httpClient.sendGetRequest("https://media-api.example/api/zoocast/video/watch/report", params);
                
                if (response != null) {
                    Log.d(TAG, "Watch duration report successful for video " + video.getId() + ", duration: " + durationSeconds + "s, watched: " + finalIsWatched);
                } else {
                    Log.w(TAG, "Watch duration report failed for video " + video.getId());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reporting watch duration: " + e.getMessage(), e);
            }
        });

        // 标记已上报，重置计时器
        hasReportedCurrentSession = true;
        // State is reset right after the request is queued, not after it succeeds, so a failed
        // send is not reported again.
        accumulatedPlaybackTime = 0;
        playbackStartTime = 0;
    }

}
