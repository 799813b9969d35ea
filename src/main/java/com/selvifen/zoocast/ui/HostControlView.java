package com.selvifen.zoocast.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.motion.widget.TransitionAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.adapter.HostVideoListAdapter;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.util.EventTracker;
import com.selvifen.zoocast.util.EventType;

/**
 * One host's player panel, a MotionLayout switching between the collapsed and expanded states.
 * Only the active panel, the one whose hostIndex is DataManager's current host, reads position
 * from the listener. Other panels show zeroed progress and their first video's duration. Every
 * listener call is null-checked, and a panel without a listener shows the inactive state.
 */
public class HostControlView extends MotionLayout {
    private static final String TAG = "HostControlView";

    /**
     * Index into DataManager.getAllHosts(); loadHostData checks it against that list's size.
     */
    private int hostIndex; // Index of the host in global list
    private Host host;
    private DataManager dataManager;

    // UI Components
    private MotionLayout motionLayout;
    private HostAvatarView hostAvatar;
    private TextView hostName;
    private TextView playingTitle; // Video title shown in collapsed state
    private TextView currentTime;
    private TextView totalTime;
    private SeekBar progressBar;
    private ImageButton btnPlayPause;
    private View btnPrevious;
    private View btnNext;
    private ImageView ivNext;
    private ImageView ivPrevious;

    private ProgressBar playLoadingProgress; // Play button loading progress

    private TextView hostDescription;
    private RecyclerView hostPlaylistRecyclerView;
    private HostVideoListAdapter hostVideoListAdapter;
    private ImageView btnCollapse;
    private SubTitleView subTitleView;

    // Host navigation components
    private View hostInfoLayout;
    private View btnHostPrev;
    private View btnHostNext;
    private View descriptionDivider;
    private View hostControlBg;

    // Progress update
    private Handler progressHandler;
    private Runnable progressRunnable;

    // Track current global video index and active state
    private int currentGlobalVideoIndex = -1;
    private boolean isCurrentlyActive = false; // Track if this panel is in active state

    // Callback interface
    public interface OnControlActionListener {
        void onPlayPause();
        void onPrevious();
        void onNext();
        boolean isPlaying();
        void onPlay();
        void onHostChanged(int newHostIndex);
        void onHostPrevious();
        void onHostNext();
        long getCurrentPosition();
        long getDuration();
        void onPanelExpandedStart(boolean expand);
        void onPanelExpandedEnd(boolean expand);
        void onPlaylistEndReached(int hostIndex);
        void onPlaylistVideoSelected(Host host, Video video);
        void onSeekTo(long position);
        void onSubtitleDragStateChanged(boolean isDragging);
    }

    private OnControlActionListener controlActionListener;

    // Current dominant color for highlighting
    private int currentDominantColor = Color.parseColor("#000000");

    /**
     * Used when the panel is created in code. It inflates its own layout and runs the whole setup
     * here, because onFinishInflate is only called for views inflated from XML. initializeView
     * must run first, since startProgressUpdate posts on the handler it creates. The listeners
     * need the views found by initViews.
     */
    public HostControlView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.fragment_host_control, this, true);
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Initialize DataManager first
        initializeView();
        // Then initialize views and listeners
        initViews();
        setupListeners();
        updateUI();
        // Start progress updates
        startProgressUpdate();
    }

    /**
     * XML constructor: child views do not exist yet, so only DataManager and the handler are set
     * up here. Views, listeners and the progress loop start in onFinishInflate.
     */
    public HostControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initializeView();
    }

    private void initializeView() {
        // Initialize DataManager
        dataManager = DataManager.getInstance();
        // On a null DataManager this returns before the handler is created. onFinishInflate calls
        // this method again while dataManager is still null.
        if (dataManager == null) {
            Log.e(TAG, "Failed to initialize DataManager");
            return;
        }

        // Initialize progress handler
        if (progressHandler == null) {
            progressHandler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Ensure initialization happens if not done in constructor
        if (dataManager == null) {
            initializeView();
        }
        
        initViews();
        setupListeners();
        updateUI();
        // Start progress updates
        startProgressUpdate();
    }

    /**
     * Listener and active state are set before loadHostData, because its updateUI path renders
     * progress from both. Setting them afterwards would show the inactive defaults until the next
     * tick. The panel is active only when hostIndex equals DataManager's current host index.
     */
    public void initialize(int hostIndex, OnControlActionListener listener) {
        this.hostIndex = hostIndex;
        this.controlActionListener = listener;

        // Ensure DataManager is initialized
        if (dataManager == null) {
            dataManager = DataManager.getInstance();
        }

        // Initialize isCurrentlyActive based on current host index - this panel is active if it matches global host
        this.isCurrentlyActive = (hostIndex == dataManager.getCurrentHostIndex());
        loadHostData();

        // Ensure progress handler is initialized
        if (progressHandler == null) {
            progressHandler = new Handler(Looper.getMainLooper());
        }
    }

    private void loadHostData() {
        // An out-of-range index only logs; the previously loaded host stays in place.
        if (dataManager != null && hostIndex >= 0 && hostIndex < dataManager.getAllHosts().size()) {
            host = dataManager.getAllHosts().get(hostIndex);
            updateUI();
        } else {
            Log.e(TAG, "Invalid host index or null DataManager: " + hostIndex);
        }
    }

    private void initViews() {
        // Get MotionLayout container
        motionLayout = findViewById(R.id.host_control_motion_layout);

        // Main content views
        hostAvatar = findViewById(R.id.host_avatar);
        hostName = findViewById(R.id.host_name);
        playingTitle = findViewById(R.id.playing_title);
        currentTime = findViewById(R.id.current_time);
        totalTime = findViewById(R.id.total_time);
        progressBar = findViewById(R.id.progress_bar);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnPrevious = findViewById(R.id.btn_previous);
        btnNext = findViewById(R.id.btn_next);
        ivNext = findViewById(R.id.iv_next);
        ivPrevious = findViewById(R.id.iv_prev);
        playLoadingProgress = findViewById(R.id.play_loading_progress);
        hostDescription = findViewById(R.id.host_description);
        descriptionDivider = findViewById(R.id.description_divider);
        hostPlaylistRecyclerView = findViewById(R.id.host_playlist_recycler_view);

        btnCollapse = findViewById(R.id.btn_collapse);
        btnHostPrev = findViewById(R.id.btn_host_prev);
        btnHostNext = findViewById(R.id.btn_host_next);
        hostControlBg = findViewById(R.id.host_control_bg);
        subTitleView = findViewById(R.id.subtitle_view);

        // Set up subtitle seek listener and drag state listener
        subTitleView.setOnSeekToTimeListener(positionMs -> {
            if (controlActionListener != null) {
                controlActionListener.onSeekTo(positionMs);
            }
        });

        subTitleView.setOnDragStateListener(isDragging -> {
            if (controlActionListener != null) {
                controlActionListener.onSubtitleDragStateChanged(isDragging);
            }
        });

        // Initialize playlist RecyclerView
        hostPlaylistRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        hostPlaylistRecyclerView.setNestedScrollingEnabled(false);

        // Add scroll listener to detect when user reaches end of playlist
        hostPlaylistRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Check if user has scrolled to the end
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 1) {
                        Log.d(TAG, "Reached end of playlist list, visible: " + visibleItemCount + ", total: " + totalItemCount + ", firstVisible: " + firstVisibleItemPosition);
                        if (controlActionListener != null && isExpanded()) {
                            // Only trigger load more when panel is expanded
                            controlActionListener.onPlaylistEndReached(hostIndex);
                        }
                    }
                }
            }
        });
    }

    private void setupListeners() {
        // Main control buttons
        btnPlayPause.setOnClickListener(v -> {
            Log.d(TAG, "Play/Pause button clicked, listener: " + (controlActionListener != null ? "available" : "null"));
            // Track button click
            EventTracker.getInstance(getContext()).trackEvent(EventType.BUTTON_CLICK, "ContentView", null, "Controls", 0, null);
            if (controlActionListener != null) {
                onDisplayLoading();
                controlActionListener.onPlayPause();
            } else {
                Log.e(TAG, "controlActionListener is null!");
            }
        });

        btnPrevious.setOnClickListener(v -> {
            playRotationAnimation(ivPrevious, 0, -360, 500);
            // Track button click
            EventTracker.getInstance(getContext()).trackEvent(EventType.BUTTON_CLICK, "ContentView", null, "Controls", 1, null);
            if (controlActionListener != null) controlActionListener.onPrevious();
        });

        btnNext.setOnClickListener(v -> {
            playRotationAnimation(ivNext, 0, 360, 500);
            // Track button click
            EventTracker.getInstance(getContext()).trackEvent(EventType.BUTTON_CLICK, "ContentView", null, "Controls", 2, null);
            if (controlActionListener != null) controlActionListener.onNext();
        });

        // Collapse/expand on background click
        hostControlBg.setOnClickListener(v -> {
            // Toggle expanded state
            toggleExpandedState(!isExpanded());
        });

        // Host switching buttons
        btnHostPrev.setOnClickListener(v -> {
            // Track button click
            EventTracker.getInstance(getContext()).trackEvent(EventType.BUTTON_CLICK, "ContentView", null, "Controls", 3, null);
            if (controlActionListener != null) controlActionListener.onHostPrevious();
        });

        btnHostNext.setOnClickListener(v -> {
            // Track button click
            EventTracker.getInstance(getContext()).trackEvent(EventType.BUTTON_CLICK, "ContentView", null, "Controls", 4, null);
            if (controlActionListener != null) controlActionListener.onHostNext();
        });

        // Progress bar seeking
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Playing state captured when the drag starts. The drag itself only seeks and never
            // pauses here, and on release onPlay is sent only if playback was running at the
            // start.
            private boolean wasPlaying = false;
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The progress loop calls setProgress every second, and
                // without the fromUser check each of those calls would seek the player back to its
                // own rounded position.
                if (fromUser && controlActionListener != null) {
                    // Calculate seek position based on duration
                    long duration = controlActionListener.getDuration();
                    if (duration > 0) {
                        // The seek bar runs on a 0–100 scale, so progress is a percentage. It is
                        // widened to long before the multiply, so long durations do not overflow
                        // int: 25 of a 180000 ms video seeks to 45000 ms. A drag seeks on every
                        // step, not only on release.
                        long seekPosition = (progress * duration) / 100;
                        Log.d(TAG, "Seeking to: " + seekPosition + "ms (progress: " + progress + "%, duration: " + duration + "ms)");
                        controlActionListener.onSeekTo(seekPosition);
                        
                        // Update time display immediately
                        if (currentTime != null) {
                            currentTime.setText(formatTime(seekPosition));
                        }
                    } else {
                        Log.w(TAG, "Duration is 0, cannot seek");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Store the playing state before seeking
                if (controlActionListener != null) {
                    wasPlaying = controlActionListener.isPlaying();
                    Log.d(TAG, "Started tracking, wasPlaying: " + wasPlaying);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Resume playback if it was playing before seeking
                if (wasPlaying && controlActionListener != null) {
                    Log.d(TAG, "Stopped tracking, resuming playback");
                    controlActionListener.onPlay();
                }
            }
        });

    }


    /**
     * This does not recompute isCurrentlyActive. That comes from initialize, updatePlaybackState,
     * or the inactive branch of the progress loop.
     */
    public void setHostIndex(int index) {
        this.hostIndex = index;
        loadHostData();
    }

    private void updateUI() {
        if (host != null) {
            hostName.setText(host.getName());
            updateHostAvatar(host);

            // Set host description
            if (host.getDescription() != null && !host.getDescription().isEmpty()) {
                hostDescription.setText(host.getDescription());
            } else {
                hostDescription.setText(R.string.host_description_placeholder);
            }
        }
        // updateVideoInfo rereads the host from DataManager by index and rewrites name, avatar and
        // description. The text set above is overwritten whenever the index is in range.
        updateVideoInfo();
    }

    /**
     * Updates the playback state for this HostControlView
     * @param globalVideoIndex Current global video index
     * @param isActive Whether this panel should be in active state
     */
    public void updatePlaybackState(int globalVideoIndex, boolean isActive) {
        Log.d(TAG, "updatePlaybackState - hostIndex: " + hostIndex + 
              ", globalVideoIndex: " + globalVideoIndex + 
              ", isActive: " + isActive);
        
        // Update global video index
        if (currentGlobalVideoIndex != globalVideoIndex) {
            currentGlobalVideoIndex = globalVideoIndex;
            Log.d(TAG, "Global video index changed to: " + globalVideoIndex);
        }
        
        // Update active state
        boolean wasActive = isCurrentlyActive;
        isCurrentlyActive = isActive;
        
        if (wasActive != isActive) {
            Log.d(TAG, "Active state changed from " + wasActive + " to " + isActive + " for host: " + hostIndex);
        }
        
        // Update UI to reflect the changes
        updateVideoInfo();
        
        // If state changed, refresh progress display
        if (wasActive != isActive) {
            updateProgressDisplay();
        }

        initSubtitleData();
    }



    /**
     * Disabling the button stops repeated taps from sending more play/pause calls.
     * updatePlayPauseButton re-enables it, and the progress loop calls that on every tick in both
     * branches, so the spinner lasts at most about a second even if the player never reports a
     * change.
     */
    private void onDisplayLoading() {
        // Replace the play/pause icon with a loading indicator
        btnPlayPause.setEnabled(false);
        btnPlayPause.setImageResource(android.R.color.transparent);
        playLoadingProgress.setVisibility(VISIBLE);
    }

    public void updatePlayPauseButton(boolean isPlaying) {
        // Update play/pause button icon based on current playback state
        playLoadingProgress.setVisibility(GONE);
        btnPlayPause.setEnabled(true);
        if (isPlaying) {
            btnPlayPause.setImageResource(R.drawable.ic_pause);  // Show pause icon when playing
            // Start playing animation
            if (hostAvatar != null) {
                hostAvatar.startPlayingAnimation();
            }
        } else {
            btnPlayPause.setImageResource(R.drawable.ic_play);   // Show play icon when paused
            // Stop playing animation
            if (hostAvatar != null) {
                hostAvatar.stopPlayingAnimation();
            }
        }
    }



    private void startProgressUpdate() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Only update progress if this panel is the active panel AND has valid controlActionListener
                if (controlActionListener != null && isCurrentlyActive) {
                    // Update progress bar and time
                    long currentPos = controlActionListener.getCurrentPosition();
                    long total = controlActionListener.getDuration();

                    if (total > 0) {
                        // Maps the position onto the 0–100 seek bar scale with truncating integer
                        // division: 45000 ms of 180000 ms gives 25. The total > 0 check guards the
                        // division.
                        int progress = (int) ((currentPos * 100) / total);
                        progressBar.setProgress(progress);
                        currentTime.setText(formatTime(currentPos));
                        totalTime.setText(formatTime(total));
                    } else {
                        progressBar.setProgress(0);
                        currentTime.setText("00:00");
                        // With no duration from the player, the first video's stored duration
                        // stands in as the total, or 00:00 for an empty playlist.
                        if (host != null && !host.getVideos().isEmpty()) {
                            Video firstVideo = host.getVideos().get(0);
                            totalTime.setText(formatTime(firstVideo.getDuration()));
                        } else {
                            totalTime.setText("00:00");
                        }
                    }

                    // Update play/pause button state
                    updatePlayPauseButton(controlActionListener.isPlaying());

                    // Update playlist selection based on the current video
                    updatePlaylistSelection();

                    // Update current video remaining time if there's a video playing
                    if (hostVideoListAdapter != null && dataManager != null) {
                        Video currentVideo = dataManager.getCurrentVideo();
                        // Pushed only when the adapter highlights DataManager's current video,
                        // whose id updatePlaylistSelection has just set. Example: total 180000 ms
                        // at position 45000 ms leaves 135000 ms.
                        if (currentVideo != null && currentVideo.getId().equals(hostVideoListAdapter.getCurrentVideoId())) {
                            long remainingTime = total - currentPos;
                            hostVideoListAdapter.updateCurrentVideoRemainingTime(remainingTime);
                        }
                    }

                    // show current position for subtitle view
                    updateSubtitleDisplay(null, currentPos, total);
                } else {
                    // Panel is not active or has no controlActionListener, show default/empty state
                    updatePlayPauseButton(false);
                    progressBar.setProgress(0);
                    currentTime.setText("00:00");
                    if (host != null && !host.getVideos().isEmpty()) {
                        Video firstVideo = host.getVideos().get(0);
                        totalTime.setText(formatTime(firstVideo.getDuration()));
                    } else {
                        totalTime.setText("00:00");
                    }
                    
                    // Also update isCurrentlyActive when controlActionListener becomes available
                    if (controlActionListener != null) {
                        // Check if this panel should be active based on current host index
                        boolean shouldBeActive = (dataManager != null && dataManager.getCurrentHostIndex() == hostIndex);
                        if (shouldBeActive != isCurrentlyActive) {
                            isCurrentlyActive = shouldBeActive;
                            updateVideoInfo();
                            updateProgressDisplay();
                            initSubtitleData();
                        }
                    }
                }
                // Each run schedules the next one a second later, in both branches, so the display
                // lags the player by up to one second.
                progressHandler.postDelayed(this, 1000);
            }
        };
        progressHandler.post(progressRunnable);

        // Run the progress update once more on the next loop pass
        progressHandler.post(() -> {
            if (progressRunnable != null) {
                progressRunnable.run();
            }
        });


    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The progress loop runs only while the panel is in a window, and starts again when the
        // panel comes back.
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.post(progressRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    private String formatTime(long millis) {
        // Minutes are not wrapped into hours: 3725000 ms gives 62 minutes 5 seconds, shown as
        // "62:05".
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / 1000) / 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    public void setControlActionListener(OnControlActionListener listener) {
        Log.d(TAG, "setControlActionListener called for host index: " + hostIndex + ", listener: " + (listener != null ? "not null" : "null"));
        this.controlActionListener = listener;
    }

    /**
     * Updates video specific information and UI for the current host
     */
    public void updateVideoInfo() {
        // Ensure dataManager is valid
        if (dataManager == null) {
            Log.w(TAG, "DataManager is null, reinitializing...");
            dataManager = DataManager.getInstance();
            if (dataManager == null) {
                Log.e(TAG, "Failed to initialize DataManager");
                return;
            }
        }

        try {
            // Get host information first
            if (hostIndex >= 0 && hostIndex < dataManager.getAllHosts().size()) {
                Host currentHost = dataManager.getAllHosts().get(hostIndex);
                if (currentHost != null) {
                    // Update host info
                    hostName.setText(currentHost.getName());
                    updateHostAvatar(currentHost);

                    // Update description
                    StringBuilder descriptionBuilder = new StringBuilder();
                    if (currentHost.getDescription() != null && !currentHost.getDescription().isEmpty()) {
                        descriptionBuilder.append(currentHost.getDescription());
                    } else {
                        descriptionBuilder.append(getContext().getString(R.string.host_description_placeholder));
                    }
                    hostDescription.setText(descriptionBuilder.toString() );
                }
            }

            // Update playlist (this will handle current video display)
            updatePlaylist();

            // Update playing title for current state
            updatePlayingTitle();

            // Init Subtitle
            initSubtitleData();

            // Update progress display
            updateProgressDisplay();
        } catch (Exception e) {
            Log.e(TAG, "Error updating video info: " + e.getMessage(), e);
            if (hostDescription != null) {
                hostDescription.setText(R.string.update_failed);
            }
        }
    }

    private void updatePlaylist() {
        if (hostPlaylistRecyclerView != null && host != null) {
            // Get current video ID for highlighting
            Video currentVideo = dataManager != null ? dataManager.getCurrentVideo() : null;
            String currentVideoId = currentVideo != null ? currentVideo.getId() : null;

            // Initialize adapter for first time or update videos for later
            if (hostVideoListAdapter == null) {
                // The adapter is created once and reused; later calls only replace its list. The
                // click lambda reads the host field at click time, so after setHostIndex it
                // reports the new host.
                hostVideoListAdapter = new HostVideoListAdapter(host.getVideos(), currentVideoId, (video) -> {
                    // Handle video selection from playlist
                    if (controlActionListener != null) {
                        controlActionListener.onPlaylistVideoSelected(host, video);
                    }
                });
                hostVideoListAdapter.setRecyclerView(hostPlaylistRecyclerView);
                hostPlaylistRecyclerView.setAdapter(hostVideoListAdapter);
            } else {
                // Update videos and current video selection
                hostVideoListAdapter.setVideos(host.getVideos(), currentVideoId);
            }
        }
    }

    /**
     * Updates the playlist selection based on the current video
     */
    private void updatePlaylistSelection() {
        if (hostVideoListAdapter != null && host != null && dataManager != null) {
            Video currentVideo = dataManager.getCurrentVideo();
            if (currentVideo != null) {
                String currentVideoId = currentVideo.getId();

                // Initialize adapter for first time or update videos for later
                if (hostVideoListAdapter == null) {
                    hostVideoListAdapter = new HostVideoListAdapter(host.getVideos(), currentVideoId, (video) -> {
                        // Handle video selection from playlist
                        if (controlActionListener != null) {
                            controlActionListener.onPlaylistVideoSelected(host, video);
                        }
                    });
                    hostVideoListAdapter.setRecyclerView(hostPlaylistRecyclerView);
                    hostPlaylistRecyclerView.setAdapter(hostVideoListAdapter);
                } else {
                    // Update current video selection
                    hostVideoListAdapter.setCurrentVideoId(currentVideoId);
                }
            }

            initSubtitleData();
        }
    }

    public void collapsePanel() {
        // Collapse the panel
        toggleExpandedState(false);
    }

    /**
     * Any state other than collapsed counts as expanded, and so does a missing motionLayout.
     */
    public boolean isExpanded() {
        return motionLayout == null || motionLayout.getCurrentState() != R.id.collapsed;
    }

    /**
     * Updates the playing title visibility and content
     */
    private void updatePlayingTitle() {
        // The active panel titles the playing video. Other panels title their first video, or a
        // placeholder when the playlist is empty.
        if (playingTitle != null) {
            if (isExpanded()) {
                // Hide playing title and subtitles, set collapse icon
                playingTitle.setVisibility(GONE);
                btnCollapse.setImageResource(R.drawable.ic_collapse);
                if (subTitleView != null) {
                    subTitleView.setVisibility(GONE);
                }
            } else {
                // Show playing title and set expand icon
                playingTitle.setVisibility(VISIBLE);
                btnCollapse.setImageResource(R.drawable.ic_expend);
                initSubtitleData();
            }

            // Set playing title content
            if (dataManager != null && host != null) {
                // Check if this panel is currently playing
                if (dataManager.getCurrentHostIndex() == hostIndex) {
                    // This host is currently playing, show current video
                    Video currentVideo = dataManager.getCurrentVideo();
                    if (currentVideo != null) {
                        playingTitle.setText(currentVideo.getTitle());
                        Log.d(TAG, "Playing title set to current video: " + currentVideo.getTitle());
                    } else {
                        playingTitle.setText("无播放内容");
                    }
                } else {
                    // This host is not currently playing, show first video
                    if (!host.getVideos().isEmpty()) {
                        Video firstVideo = host.getVideos().get(0);
                        playingTitle.setText(firstVideo.getTitle());
                        Log.d(TAG, "Playing title set to first video: " + firstVideo.getTitle());
                    } else {
                        playingTitle.setText("无视频");
                    }
                }
            }
        }
    }

    /**
     * Sets the expanded state of this panel
     */
    public void setExpanded(boolean expanded) {
        if (motionLayout != null) {
            // Syncs state from outside without echoing it back. The jump takes 10 ms and its
            // listener only refreshes the title, so onPanelExpandedStart and onPanelExpandedEnd
            // do not fire.
            if ((expanded && motionLayout.getCurrentState() != R.id.expanded) || (!expanded && motionLayout.getCurrentState() != R.id.collapsed)) {
                toggleExpandedStateWithoutCallback(expanded);
            }
        }
    }


    private void toggleExpandedState(boolean expanded) {
        if (motionLayout == null) {
            Log.e(TAG, "motionLayout is null!");
            return;
        }

        // Toggling to the current state does nothing and fires no callbacks.
        if (expanded == this.isExpanded()) {
            Log.d(TAG, "Already in expanded state: " + expanded);
            return;
        }

        Log.d(TAG, "Toggling expanded state to: " + expanded + ", listener: " + (controlActionListener != null ? "available" : "null"));

        // Update playing title visibility
        updatePlayingTitle();

        // A new listener is installed on every toggle, so the callbacks report this call's
        // expanded value. setExpanded replaces it, so a stale listener never fires for a sync jump.
        motionLayout.setTransitionListener(new MotionLayout.TransitionListener() {
            @Override
            public void onTransitionStarted(MotionLayout motionLayout, int i, int i1) {

                if (controlActionListener != null) {
                    Log.d(TAG, "Animation completed, calling onPanelExpanded with hostIndex: " + hostIndex + ", expanded: " + expanded);
                    controlActionListener.onPanelExpandedStart(expanded);
                }
            }

            @Override
            public void onTransitionChange(MotionLayout motionLayout, int i, int i1, float v) {

            }

            @Override
            public void onTransitionCompleted(MotionLayout motionLayout, int i) {

                if (controlActionListener != null) {
                    Log.d(TAG, "Animation completed, calling onPanelExpanded with hostIndex: " + hostIndex + ", expanded: " + expanded);
                    controlActionListener.onPanelExpandedEnd(expanded);
                }

                updatePlayingTitle();

            }

            @Override
            public void onTransitionTrigger(MotionLayout motionLayout, int i, boolean b, float v) {

            }
        });

        if (expanded) {
            motionLayout.transitionToState(R.id.expanded);  // Show controls
        } else {
            motionLayout.transitionToState(R.id.collapsed);   // Hide controls
        }
    }

    private void toggleExpandedStateWithoutCallback(boolean expanded) {
        if (motionLayout == null) {
            Log.e(TAG, "motionLayout is null!");
            return;
        }

        if (expanded == this.isExpanded()) {
            Log.d(TAG, "Already in expanded state: " + expanded);
            return;
        }

        // Update playing title visibility
        updatePlayingTitle();

        // The title shown above follows the state before the jump; it is set again once the jump
        // has ended.
        motionLayout.setTransitionListener(new TransitionAdapter() {
            @Override
            public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
                updatePlayingTitle();
            }
        });

        if (expanded) {
            motionLayout.transitionToState(R.id.expanded, 10);  // Show controls
        } else {
            motionLayout.transitionToState(R.id.collapsed, 10);   // Hide controls
        }
    }

    /**
     * Updates the progress display with current position, duration, and playback state
     */
    private void updateProgressDisplay() {
        // Only update progress display if this panel is the active panel AND has valid controlActionListener
        if (controlActionListener != null && isCurrentlyActive) {
            // Update progress bar and time
            long currentPos = controlActionListener.getCurrentPosition();
            long total = controlActionListener.getDuration();

            if (total > 0) {
                // Same 0–100 mapping as the progress loop. When the player reports no duration,
                // the previous values stay on screen.
                int progress = (int) ((currentPos * 100) / total);
                progressBar.setProgress(progress);
                currentTime.setText(formatTime(currentPos));
                totalTime.setText(formatTime(total));
            }

            // Update play/pause button state
            updatePlayPauseButton(controlActionListener.isPlaying());

            // Update playlist selection
            updatePlaylistSelection();
        } else {
            // Panel is not active or has no controlActionListener, show default/empty state
            updatePlayPauseButton(false);
            progressBar.setProgress(0);
            currentTime.setText("00:00");
            if (host != null && !host.getVideos().isEmpty()) {
                Video firstVideo = host.getVideos().get(0);
                totalTime.setText(formatTime(firstVideo.getDuration()));
            } else {
                totalTime.setText("00:00");
            }
        }
    }

    /**
     * Updates the host avatar with the specified host
     */
    private void updateHostAvatar(Host host) {
        if (hostAvatar != null && host != null) {
            Log.d(TAG, "Updating avatar for host: " + host.getName() + 
                  ", avatar URL: " + (host.getAvatarUrl() != null ? host.getAvatarUrl() : "null"));
            
            try {
                // Get host avatar URL
                String avatarUrl = host.getAvatarUrl();
                // An empty URL is treated like a missing one and shows the default avatar. Any
                // exception while loading also falls back to it.
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    // Use network avatar
                    hostAvatar.setAvatarUrl(avatarUrl);
                    Log.d(TAG, "Loading network avatar: " + avatarUrl);
                } else {
                    // Use default avatar
                    hostAvatar.reset();
                    Log.d(TAG, "Using default avatar");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error updating host avatar: " + e.getMessage(), e);
                // Fallback to default avatar on error
                if (hostAvatar != null) {
                    hostAvatar.reset();
                }
            }
        } else {
            Log.e(TAG, "Host avatar view or host is null");
        }
    }

    /**
     * Sets the dominant color for the control button and playlist highlighting
     */
    public void setDominantColor(int color) {
        // The color goes to the playlist highlight, the avatar border and the playing title text.
        this.currentDominantColor = color;
        updateControlButtonsColor();
        updatePlaylistColor();
        
        // Update host avatar border color
        if (hostAvatar != null) {
            hostAvatar.setBorderColor(color);
        }
        
        // Update playing title color
        if (playingTitle != null) {
            playingTitle.setTextColor(color);
        }
    }


    private void updateControlButtonsColor() {
    }



    /**
     * Updates playlist highlighting color
     */
    private void updatePlaylistColor() {
        if (hostVideoListAdapter != null) {
            hostVideoListAdapter.updateHighlightColor(currentDominantColor);
        }
    }


    private void playRotationAnimation(ImageView imageView, float fromDegrees, float toDegrees, long duration) {
        if (imageView == null) {
            Log.w(TAG, "ImageView is null, cannot play rotation animation");
            return;
        }
        
        // Rotates about the view's centre. Fill-after keeps the end angle, and a full 360 degree
        // turn ends where it began. clearAnimation below cancels a running turn, so a fast second
        // tap restarts from 0.
        RotateAnimation rotateAnimation = new RotateAnimation(
            fromDegrees, toDegrees,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setDuration(duration);
        rotateAnimation.setFillAfter(true); // Keep the final state
        
        // Add animation listener for logging
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "Rotation animation started for ImageView: " + fromDegrees + "° -> " + toDegrees + "°");
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "Rotation animation completed: " + toDegrees + "°");
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                // Not needed for single rotation
            }
        });
        
        // Clear any existing animation
        imageView.clearAnimation();
        
        // Apply the animation
        imageView.startAnimation(rotateAnimation);
    }

    private void updateSubtitleDisplay(Video currentVideo, long currentPos, long total) {
        if (subTitleView != null) {
            // Subtitles show only in the collapsed panel; expanding hides them on the next tick.
            if (isExpanded()) {
                subTitleView.setVisibility(GONE);
                return;
            }

            // Ensure subtitle display is initialized
            if (dataManager != null && dataManager.getCurrentVideo() != null && dataManager.getCurrentVideo().hasSubtitles() && subTitleView.getVisibility() != VISIBLE) {
                initSubtitleData();
            }
            
            // Update subtitle display if visible
            if (subTitleView.getVisibility() == VISIBLE) {
                subTitleView.showSubtitleAtTime(currentPos);
            }
        }
    }
    
    /**
     * Initialize subtitle display for current video
     */
    private void initSubtitleData() {
        // This always follows DataManager's current video, not this host's playlist, so every
        // panel gets the playing video's subtitles. Segments are set again on each call, and many
        // paths call it.
        if (subTitleView != null && dataManager != null) {
            // Set number of lines
            subTitleView.setLinesCount(5);
            
            Video currentVideo = dataManager.getCurrentVideo();
            if (currentVideo != null) {
                long videoDuration = currentVideo.getDuration();
                
                if (currentVideo.hasSubtitles()) {
                    // Set subtitle segments
                    android.util.Log.d(TAG, "Setting " + currentVideo.getSubtitleSegments().size() + " subtitle segments for video " + currentVideo.getId());
                    subTitleView.setSubtitleSegments(currentVideo.getSubtitleSegments(), videoDuration);
                    
                    // Show subtitle view
                    subTitleView.setVisibility(VISIBLE);
                } else {
                    // Video has no subtitles, hide subtitle view
                    android.util.Log.d(TAG, "No subtitles available for video " + currentVideo.getId());
                    subTitleView.setVisibility(GONE);
                }
            } else {
                // No current video, hide subtitle view
                android.util.Log.w(TAG, "Current video is null");
                subTitleView.setVisibility(GONE);
            }
        } else {
            android.util.Log.w(TAG, "SubtitleView or dataManager is null");
        }
    }

}
