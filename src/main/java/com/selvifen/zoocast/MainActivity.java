package com.selvifen.zoocast;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.adapter.HostControlViewPagerAdapter;
import com.selvifen.zoocast.adapter.VideoVerticalPagerAdapter;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.deeplink.DeepLinkManager;
import com.selvifen.zoocast.message.CheckReplyProgressManager;
import com.selvifen.zoocast.message.LetterManager;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.Letter;
import com.selvifen.zoocast.model.LetterTopic;
import com.selvifen.zoocast.model.NetworkVideoResponse;
import com.selvifen.zoocast.model.SubtitleSegment;
import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.service.AudioPlaybackService;
import com.selvifen.zoocast.ui.CheckReplyProgressView;
import com.selvifen.zoocast.ui.GestureInterceptorFrameLayout;
import com.selvifen.zoocast.ui.HostControlView;
import com.selvifen.zoocast.ui.LoginActivity;
import com.selvifen.zoocast.ui.MyLettersActivity;
import com.selvifen.zoocast.ui.PlanetUniverseActivity;
import com.selvifen.zoocast.ui.SettingsActivity;
import com.selvifen.zoocast.ui.TopicTagSelector;
import com.selvifen.zoocast.ui.UserSettingsActivity;
import com.selvifen.zoocast.ui.VideoPlayerActivity;
import com.selvifen.zoocast.ui.VideoPlayerFragment;
import com.selvifen.zoocast.ui.VipBenefitsActivity;
import com.selvifen.zoocast.ui.WatchHistoryActivity;
import com.selvifen.zoocast.ui.dialog.VideoSharePosterDialog;
import com.selvifen.zoocast.util.DialogUtil;
import com.selvifen.zoocast.util.EventTracker;
import com.selvifen.zoocast.util.LetterTopicManager;
import com.selvifen.zoocast.util.LetterUtils;
import com.selvifen.zoocast.utils.CircleWithBorderTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for both the host control panels and the video fragments: control views
 * call back here for play, seek, host changes and panel expansion, and read playback state back
 * through getCurrentPosition, getDuration and isPlaying, which forward to currentVideoFragment.
 */
public class MainActivity extends AppCompatActivity implements HostControlView.OnControlActionListener, VideoPlayerFragment.OnVideoClickListener {
    private static final String TAG = "MainActivity";
    /**
     * Bundle key for the playback position in milliseconds; onSaveInstanceState writes it and
     * restoreStateAfterDataUpdate reads it, defaulting to 0 when it is absent.
     */
    private static final String STATE_PLAYBACK_POSITION = "state_playback_position";
    /**
     * Number of videos asked for per page by loadMoreVideosForCurrentHost; a page that comes back
     * shorter than this marks the current host's list as complete.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Adapter behind controlPanelViewPager with one HostControlView page per host, so a page index
     * is also a host index in DataManager.
     */
    private HostControlViewPagerAdapter controlPanelAdapter;
    private FrameLayout controlPanelContainer;
    private ImageView stampView;
    /**
     * Vertical pager whose pages hold only the current host's videos; its page index is the index
     * into getCurrentHostVideos and is mirrored into DataManager by updateDataManagerState.
     */
    private ViewPager2 videoViewPager;
    private VideoVerticalPagerAdapter videoAdapter;
    /**
     * Horizontal pager of host control panels; selecting a page calls DataManager.switchToHost
     * with that page's index.
     */
    private ViewPager2 controlPanelViewPager;
    private View mainTitleBg; // 顶部标题背景视图
    private ImageView transitionCoverImage; // 过渡期间显示封面图片
    /**
     * Both badges always get the same visibility and the same count text from
     * showReplyButtonRedDot.
     */
    private TextView mRedDotOut, mRedDotInside; // 回信箱按钮的小红点
    /**
     * Receives touch gestures over the screen and forwards horizontal drags to
     * controlPanelViewPager; setupGestureContainer wires it.
     */
    private GestureInterceptorFrameLayout gestureContainer;
    /**
     * Process-wide singleton shared with the adapters; it holds the host list and the current host
     * and video selection that most methods here read.
     */
    private DataManager dataManager;
    // 信件功能组件
    private FrameLayout letterPopupContainer;
    private View letterPopupView;
    /**
     * Envelope artwork inside the popup, made visible and faded in during the fold phase of the
     * send animation.
     */
    private View letterEnvelopView;
    private ImageButton fabLetter;
    private ImageButton fabShare;
    private EditText letterInput;
    private View btnSendLetter;
    private TextView letterCountText;
    private TopicTagSelector topicTagSelector;
    private TextView letterHintView;
    /**
     * Guards showLetterPopup and hideLetterPopup; it is set at the end of showLetterPopup and
     * cleared at the start of the hide animation or at the end of the send animation.
     */
    private boolean isLetterPopupVisible = false;

    // 抽屉菜单相关组件
    private DrawerLayout drawerLayout;
    private ImageButton drawerButton;
    private ImageView navUserAvatar;
    private TextView navUsernameText;
    private TextView listeningTimeText;
    private ImageView vipCrownBadge;

    // 菜单项
    private LinearLayout menuMyPlanet;
    private LinearLayout menuMyLetters;
    private LinearLayout menuWatchHistory;
    private LinearLayout menuVipBenefits;
    private LinearLayout menuSettings;


    // 过渡控制状态
    private boolean isUserSwitchingHost = false; // 用户是否在切换主播

    // 增量数据加载
    private int currentCursorId = 0; // 当前游标ID
    /**
     * True while a page request is in flight; set before fetchVideosForHost and cleared on every
     * exit path, including errors and dropped pages.
     */
    private boolean isLoadingMore = false; // 是否正在加载更多数据
    /**
     * Becomes false once the server returns an empty or short page; switchToHostFirstVideo sets it
     * back to true for the next host.
     */
    private boolean hasMoreData = true; // 是否还有更多数据

    // 是否有用户内容修改
    private boolean hasUserModifiedContent = false;
    /**
     * Title of the last topic applied to the letter; cleared when the popup opens or the text is
     * emptied.
     */
    private String selectedTopicTitle = null;
    // 信件草稿存储key
    private static final String LETTER_DRAFT_KEY = "com.zoocast.letter.draft";

    //发送信件是否成功标识
    private boolean letterSendSuccess = false;
    /**
     * Request code for the login started from the letter flow; onActivityResult sends the pending
     * letter when this login succeeds.
     */
    private static final int REQUEST_CODE_LOGIN_FOR_LETTER = 1002;
    /**
     * Holds the last dark colour picked from the host avatar by extractAndApplyDominantColor;
     * every palette result overwrites it.
     */
    private int currentDominantColor = 0x4A235A; // 默认主导色

    // 防重复动画标识
    private boolean isAnimating = false;
    /**
     * While true, the next back press exits at once instead of opening the exit dialog again; it
     * is cleared by hideExitConfirmDialog, including from the 2 second timer.
     */
    private boolean isExitDialogShowing = false;

    // 通知权限相关
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1001;
    /**
     * Runtime permission list passed to requestPermissions; only used on API 33 and above.
     */
    private static final String[] NOTIFICATION_PERMISSIONS = {
        Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Filled in onCreate before any view is built; dpToPx multiplies by its density, so dpToPx
     * must not run before onCreate.
     */
    protected DisplayMetrics displayMetrics;
    /**
     * Captured when the popup opens, so a letter goes to the host shown at that moment even if the
     * user changes host while writing.
     */
    private String sendLetterTargetHostId;
    /**
     * Set with pendingMessage just before the letter login starts; both are cleared after the
     * login result is handled, whatever it was.
     */
    private String pendingHostId; // 登录后待发送信件的主播ID
    private String pendingMessage; // 登录后待发送的信件内容
    private View replyNotificationBubble; // 回信通知气泡视图引用
    private View sentNotificationBubble; // 寄信通知气泡视图引用
    private View checkReplyProgressBubble; // 查看回信进度气泡视图引用
    /**
     * The "reply_prefs" store, which also holds the first-run guide flag and the first-stay prompt
     * flag; letter drafts live in a separate "zoocast_prefs" store.
     */
    private SharedPreferences sharedPreferences; // 用于存储上次检查时间


    /**
     * Written with the request start time whenever a reply check returns at least one letter.
     */
    private static final String KEY_LAST_REPLY_CHECK_TIME = "last_reply_check_time"; // 上次检查回信时间的key
    /**
     * 5 * 60 * 1000 = 300000 ms between reply checks in the default mode.
     */
    private static final long DEFAULT_CHECK_INTERVAL = 5 * 60 * 1000; // 默认检查间隔：5分钟
    /**
     * 30 * 1000 = 30000 ms between reply checks in fast mode.
     */
    private static final long FAST_CHECK_INTERVAL = 30 * 1000; // 快速检查间隔：30秒
    /**
     * Read each time checkForNewReplies reschedules itself, so a mode change takes effect from the
     * next reschedule.
     */
    private boolean isFastCheckMode = false; // 是否处于快速检查模式
    /**
     * Separate handler for the exit dialog's timer, so removing that timer cannot touch callbacks
     * queued on mainHandler.
     */
    private Handler exitDialogHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending 2 second timer of the exit dialog; kept so hideExitConfirmDialog can cancel it.
     */
    private Runnable exitDialogAutoHideRunnable;

    //桌面GUI相关
    private static final String KEY_FIRST_TIME_GUIDE_SHOWN = "first_time_guide_shown"; // 首次引导已显示的key

    // 切换主播时更新用户信息的时间间隔（毫秒）
    private static final int USER_INFO_REFRESH_INTERVAL_MS = 30000; // 30秒

    // 记录上次刷新用户信息的时间
    private long lastUserInfoRefreshTime = 0;


    // 主线程Handler
    private Handler mainHandler;
    
    // 定时检查回信的任务
    private Runnable checkReplyRunable = new Runnable() {
        // Each run calls checkForNewReplies, which first removes any queued copy of this runnable
        // and posts it again, so a single delayed copy stays queued however many times it was
        // posted.
        @Override
        public void run() {
            // 检查新回信
            checkForNewReplies();
        }
    };


    /**
     * Page index of the video pager after the last onPageSelected; onPlay and onPlayPause use it
     * to find a fragment when none is held.
     */
    private int currentVideoPosition = 0;
    /**
     * Copied from currentVideoPosition by updateGlobalVideoIndex and handed to the control adapter
     * to mark which item is playing.
     */
    private int currentGlobalVideoIndex = 0;
    /**
     * Position saved when a drag starts; -1 means no drag is in progress, which makes the next
     * idle state start playback.
     */
    private int playingVideoPositionBeforeScroll = -1;
    /**
     * Fragment whose player this screen treats as active; playVideoAtPosition sets it, and host
     * switches and adapter rebuilds clear it after stopping its playback.
     */
    private VideoPlayerFragment currentVideoFragment; // 当前活跃的视频Fragment

    // App首次启动游客引导
    private boolean isFirstTimeGuideShown = false; // 是否已显示首次引导
    /**
     * Inflated guide view while the guide is on screen, null otherwise; hideGuideOverlay does
     * nothing while it is null.
     */
    private View guideOverlay; // 首次引导遮罩层
    /**
     * Prevents a second guide overlay and keeps the arrow animations looping until the overlay is
     * removed.
     */
    private boolean isGuideShowing = false; // 引导是否正在显示

    // GUI引导步骤相关字段
    private int currentGuideStep = 0; // 当前引导步骤：0=上滑列表，1=左滑换人

    // 上次完成的视频ID，避免重复处理
    private String lastCompletedVideoId = null;

    /**
     * The order of steps matters: mainHandler is created first because initViews reaches
     * updateUserInfo, which posts a reply check on it, and DataManager and UserManager are
     * initialised before initViews and the pagers because those read the login state and the
     * current host's videos.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate started");

        // 初始化主线程Handler
        mainHandler = new Handler(Looper.getMainLooper());


        // 设置全屏模式
        setupFullScreen();

        // The window flags from setupFullScreen are already in place when the content view is
        // attached, so the layout is first drawn under the transparent status bar.
        setContentView(R.layout.activity_main);
        // Screen metrics are read before any view setup because dpToPx, used when building bubbles
        // and the popup, reads displayMetrics.density.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // 在onCreate最开始，初始化并恢复状态
        dataManager = DataManager.getInstance();
        // The DataManager singleton gets this activity's context before setupVideoViewPager asks
        // it for the current host's videos.
        dataManager.initContext(this);
        
        // 恢复当前播放主播和视频的状态
        restorePlaybackState(savedInstanceState);

        // 初始化用户管理器并加载保存的用户状态
        UserManager.getInstance().initContext(this);

        // 初始化SharedPreferences用于存储检查时间
        sharedPreferences = getSharedPreferences("reply_prefs", Context.MODE_PRIVATE);

        // initViews also wires the drawer and calls updateUserInfo, so it needs mainHandler,
        // UserManager and sharedPreferences to be ready.
        initViews();
        // Building the video pager does not wait for the network: it starts from whatever hosts
        // DataManager already holds, possibly none.
        setupVideoViewPager(); // ViewPager2的设置可以和数据拉取并行
        setupControlPanelViewPager();
        // The gesture container needs the control panel pager from the previous step as its
        // horizontal target.
        setupGestureContainer();
        
        // 将初始播放安排在ViewPager布局完成后，避免与恢复的播放冲突
        startInitialPlayback(savedInstanceState);

        // 检查并显示首次引导
        checkAndShowFirstTimeGuide();

        // 检查并请求通知权限
        checkAndRequestNotificationPermission();

        // 首次游客启动后30秒 无事件触发提示寄信
        scheduleFirstTimeStayPrompt();

        // The back callback is registered with this activity as lifecycle owner, so it is removed
        // automatically when the activity is destroyed.
        setupOnBackPressedDispatcher();
        setupDeepLinkListener();

        Log.d(TAG, "onCreate completed");


    }

    /**
     * 安排初始视频播放
     */
    private void startInitialPlayback(Bundle savedInstanceState) {
        // When DataManager already has hosts, the first playback is posted to the video pager so
        // that it runs after the first layout, when the fragment for page 0 is more likely to
        // exist; playVideoAtPosition retries once after 200 ms if it is not.
        Log.d(TAG, "Scheduling initial playback...");
        
        //handle,即使没有数据也不阻塞UI
        if (dataManager == null || dataManager.getAllHosts().isEmpty()) {
            // With no hosts, nothing plays here; the fetch callbacks rebuild the pagers and start
            // video 0 when data arrives.
            Log.w(TAG, "No hosts available, skipping initial playback");
            // 仍然启动数据获取
            getDataWithChangeNotification(savedInstanceState);
            return;
        }
        
        // 创建的第一帧之后执行
        videoViewPager.post(() -> {
            // 初始化控制器状态
            initializeControllerState();

            // 立即更新DataManager状态到位置0
            updateDataManagerState(0);

            // 播放视频
            playVideoAtPosition(0);

            // Colour extraction waits 1000 ms, and a later pass 500 ms after posting refreshes the
            // controllers' play state, so both run after the first playback has started.
            mainHandler.postDelayed(() -> {
                extractAndApplyDominantColor(); //应用封面取色样式
            }, 1000L); //延迟等待布局状态稳定

            // 获取数据（有保存状态时从缓存恢复）
            getDataWithChangeNotification(savedInstanceState);

            // 短暂延迟后再次确保播放状态
            mainHandler.postDelayed(() -> updateAllControllerPlayState(), 500);
        });
    }

    /**
     * Only delegates; kept as the single place where onCreate changes window appearance.
     */
    private void setupFullScreen() {
        setupImmersiveStatusBar();
    }

    /**
     * Clearing FLAG_TRANSLUCENT_STATUS and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets
     * setStatusBarColor take effect, and a transparent colour then shows the content drawn behind
     * the bar.
     */
    private void setupImmersiveStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lets content start at the top of the screen under the status bar, and
        // LAYOUT_STABLE keeps the reported insets fixed when system bars show or hide.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Looks up the main views and wires the drawer toggle, the letter button and the share button;
     * the letter and share buttons each log a BUTTON_CLICK event before acting.
     */
    private void initViews() {
        videoViewPager = findViewById(R.id.video_viewpager);
        controlPanelContainer = findViewById(R.id.control_panel_container);
        controlPanelViewPager = findViewById(R.id.control_panel_viewpager);
        mainTitleBg = findViewById(R.id.main_title_bg);
        transitionCoverImage = findViewById(R.id.transition_cover_image); // 初始化过渡封面图片
        mRedDotOut = findViewById(R.id.red_dot_out);
        mRedDotInside = findViewById(R.id.red_dot_inside);
        gestureContainer = findViewById(R.id.gesture_container);

        // 初始化抽屉菜单相关组件
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerButton = findViewById(R.id.drawer_button);

        // 设置抽屉按钮点击事件
        drawerButton.setOnClickListener(v ->{
            if(drawerLayout.isDrawerOpen(GravityCompat.START)){
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // 初始化抽屉内部组件
        initDrawerViews();

        fabLetter = findViewById(R.id.fab_letter);
        // Logs the click with control number 5 before opening or closing the letter popup.
        fabLetter.setOnClickListener(v -> {
            EventTracker.getInstance(this).trackEvent(
                    com.selvifen.zoocast.util.EventType.BUTTON_CLICK,
                    "ContentView",
                    null,
                    "Controls",
                    5,
                    null
            );
            toggleLetterPopup();
        });

        fabShare = findViewById(R.id.fab_share);
        // Logs the click with control number 6, then opens the share poster for the current video
        // at the current playback position.
        fabShare.setOnClickListener(v -> {
            EventTracker.getInstance(this).trackEvent(
                    com.selvifen.zoocast.util.EventType.BUTTON_CLICK,
                    "ContentView",
                    null,
                    "Controls",
                    6,
                    null
            );
            showSharePosterDialog(); //分享下到视频场景话题海报界面
        });
    }
    
    /**
     * 首次游客启动30秒后 无操作弹出寄信提示
     */
    private void scheduleFirstTimeStayPrompt() {
        // The flag is written only when the bubble is actually shown, so if the activity finishes
        // before the 30 seconds pass, the prompt is scheduled again on the next launch.
        boolean firstStayPromptShown = sharedPreferences.getBoolean("first_stay_prompt_shown", false);
        if (!firstStayPromptShown) {
            // 双重检查，确保只提示一次
            mainHandler.postDelayed(() -> {
                // The delayed task is not cancelled by user input; it only checks that the
                // activity is still alive before showing the bubble.
                if (!isFinishing() && !isDestroyed()) {
                    // Host id and name are read when the timer fires, so the prompt names
                    // whichever host is current 30 seconds after launch.
                    showLetterSentNotificationBubble(getCurrentPlayingHostId(), "给" + getCurrentHostName() + "留个话题", "TA会录个视频回应你");
                    sharedPreferences.edit().putBoolean("first_stay_prompt_shown", true).apply();
                }
            }, 30000);
        }
    }

    /**
     * 初始化抽屉菜单组件
     */
    private void initDrawerViews() {
        // 初始化用户信息区域组件
        navUserAvatar = findViewById(R.id.user_avatar);
        // Views of the drawer header and menu; all must exist in activity_main since they are used
        // without null checks.
        navUsernameText = findViewById(R.id.username_text);
        listeningTimeText = findViewById(R.id.listening_time_text);
        vipCrownBadge = findViewById(R.id.vip_crown_badge);

        // 初始化菜单项
        menuMyPlanet = findViewById(R.id.menu_my_planet);
        menuMyLetters = findViewById(R.id.menu_my_letters);
        menuWatchHistory = findViewById(R.id.menu_watch_history);
        menuVipBenefits = findViewById(R.id.menu_vip_benefits);
        menuSettings = findViewById(R.id.menu_settings);

        // 设置用户信息区域点击事件
        View userInfoSection = (View) findViewById(R.id.user_avatar).getParent().getParent();
        // The click target is the avatar's grandparent view, so the whole header row responds;
        // changing the nesting of the avatar in the layout changes which view gets this listener.
        userInfoSection.setOnClickListener(v -> {
            if (!UserManager.getInstance().isUserLoggedIn()) {
                openLoginActivity();
            } else {
                openUserSettingsActivity();
            }
        });

        // 设置菜单项点击事件
        menuMyPlanet.setOnClickListener(v -> {
            // Each menu entry starts its screen with the same slide-in and fade-out transition.
            Intent intent = new Intent(this, PlanetUniverseActivity.class);
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
            startActivity(intent);
        });

        menuMyLetters.setOnClickListener(v -> {
            // 我的信件
            openMyLettersActivity();
        });

        menuWatchHistory.setOnClickListener(v -> {
            // 进入观看历史界面
            openWatchHistoryActivity();
        });

        menuVipBenefits.setOnClickListener(v ->{
            //进入VIP权益界面
            Intent intent = new Intent(this, VipBenefitsActivity.class);
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
            startActivity(intent);
        });

        menuSettings.setOnClickListener(v ->{
            //进入设置界面
            Intent intent = new Intent(this, SettingsActivity.class);
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
            startActivity(intent);
        });

        // 初始化用户信息显示
        updateUserInfo();
    }

    /**
     * 打开我的信件界面
     */
    private void openMyLettersActivity() {
        // Opening the letters screen also clears both reply badges.
        Intent intent = new Intent(this, MyLettersActivity.class);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
        startActivity(intent);
        // 进入我的信件后隐藏小红点
        showReplyButtonRedDot(0);
    }

    private void openWatchHistoryActivity() {
        Intent intent = new Intent(this, WatchHistoryActivity.class);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
        startActivity(intent);
    }

    /**
     * 打开VIP权益界面
     */
    private void openVipBenefits() {
        Intent intent = new Intent(this, VipBenefitsActivity.class);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
        startActivity(intent);
    }


    /**
     * 打开设置界面
     */
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
        startActivity(intent);
    }

    /**
     * 更新用户信息显示
     */
    private void updateUserInfo() {
        // Fills the drawer header from UserManager; it runs from initDrawerViews and from onResume
        // and from login results, so it must tolerate being called repeatedly.
        UserManager userManager = UserManager.getInstance();

        // For a logged-in user a reply check is also posted 5 seconds later; repeated calls do not
        // pile up, because the first run removes any other queued copies before posting its next
        // one.
        if (userManager.isUserLoggedIn()) {
            com.selvifen.zoocast.model.User currentUser = userManager.getCurrentUser();

            // 更新用户名显示（优先显示昵称，没有则显示手机号）
            String displayName = currentUser.getNickName();
            // Display name falls back from nickname to phone number to a fixed label, treating
            // blank strings like null; for example a nickname of "  " and phone "138..." shows the
            // phone.
            if (displayName == null || displayName.trim().isEmpty()) {
                displayName = currentUser.getPhone();
            }
            if (displayName == null || displayName.trim().isEmpty()) {
                displayName = "已登录用户";
            }
            navUsernameText.setText(displayName);

            // 更新收听时长显示
            String durationText = formatListenDuration(currentUser.getTotalListenDuration());
            // The duration from UserManager is treated as seconds by formatListenDuration.
            listeningTimeText.setText("收听总时长 " + durationText);

            // 更新VIP显示（根据badge数量判断是否显示vip标识）
            // badge数量大于0时显示vip标识，等于0时不显示
            if (currentUser.getBadgeCount() > 0) {
                // Crown badge shown for any positive badge count, hidden for zero or less.
                vipCrownBadge.setVisibility(View.VISIBLE);
            } else {
                vipCrownBadge.setVisibility(View.GONE);
            }

            // 加载用户头像
            loadUserAvatar();

            // 用户信息更新到UI后，延迟一段时间再开始检查回信
            mainHandler.postDelayed(checkReplyRunable, 5000);
        } else {
            // 未登录状态
            navUsernameText.setText("请点击登录");
            listeningTimeText.setText("收听总时长 登录后统计");
            vipCrownBadge.setVisibility(View.GONE);

            // 显示默认头像
            loadDefaultAvatar();
        }
    }

    /**
     * 格式化收听时长显示
     * @param durationSeconds 总时长（秒）
     * @return 格式化后的时长字符串
     */
    private String formatListenDuration(long durationSeconds) {
        // Seconds are truncated to whole minutes: 3725 s gives 1 h and (3725 % 3600) / 60 = 2 min,
        // shown as "1 小时 2 分钟"; 59 s gives the "under one minute" text; 0 or a negative value
        // gives "0 小时".
        if (durationSeconds <= 0) {
            return "0 小时";
        }

        // Integer division drops the remainder, so 7199 s is 1 hour and 59 minutes, not 2 hours.
        long hours = durationSeconds / 3600;
        long minutes = (durationSeconds % 3600) / 60;

        // Hours are shown with minutes even when minutes are 0, so 7200 s reads "2 小时 0 分钟".
        if (hours > 0) {
            return hours + " 小时 " + minutes + " 分钟";
        } else if (minutes > 0) {
            return minutes + " 分钟";
        } else {
            return "1 分钟以内";
        }
    }

    /**
     * 检查新的回信
     */
    private void checkForNewReplies() {
        // The time is taken before the request, so the stored last-check time marks when the
        // request was sent, not when it returned.
        long currentTime = System.currentTimeMillis();

        //入队回信检查，根据当前模式设置动态间隔
        mainHandler.removeCallbacks(checkReplyRunable);
        // The next check is queued before the request is made, so a failed request or an exception
        // in the callback still leaves polling running. The interval is chosen now: after a reply
        // switches to default mode, the check already queued still fires on the 30 second interval
        // and only the one after it waits 5 minutes.
        long interval = isFastCheckMode ? FAST_CHECK_INTERVAL : DEFAULT_CHECK_INTERVAL;
        mainHandler.postDelayed(checkReplyRunable, interval);

        // Only the current user's id is sent; callbacks may run after this activity has been
        // paused, and the UI work they trigger goes through runOnUiThread.
        UserManager.getInstance().getLetterNewReply(UserManager.getInstance().getCurrentUserId(), new UserManager.GetLetterCallback() {
            @Override
            public void onSuccess(List<Letter> letters) {
                //更新存储的上次检查时间
                if (!letters.isEmpty()){
                    // The check time is stored only for a non-empty answer, even if none of the
                    // letters has a reply video.
                    sharedPreferences.edit().putLong(KEY_LAST_REPLY_CHECK_TIME, currentTime).apply();
                    // 过滤出有回复视频数据的信件
                    List<Letter> repliedLetters = new ArrayList<>();
                    // A letter counts as replied only when it has a non-empty reply video id;
                    // letters without one are ignored for the bubble and the badge count.
                    for (Letter letter : letters) {
                        if (letter.getReplyVideoId() != null && !letter.getReplyVideoId().isEmpty()) {
                            repliedLetters.add(letter);
                        }
                    }

                    // On a reply the progress manager is told, polling returns to the slow
                    // interval, the reply bubble is shown and the badge shows the number of
                    // replied letters, for example "2" for two.
                    if (!repliedLetters.isEmpty()) {

                        //启动后台回复检测
                        CheckReplyProgressManager.getInstance().receiveNewReply();
                        
                        // 有新回信，切换到默认检查模式（5分钟）
                        switchToDefaultCheckMode();
                        
                        // 显示回信通知气泡
                        showNewReplyNotification(repliedLetters);
                        
                        // 立即更新小红点显示
                        showReplyButtonRedDot(repliedLetters.size());
                    }
                }

            }
            @Override
            public void onError(String message) {
                // 网络请求失败不影响功能正常使用
                Log.e(TAG, "Error checking new replies: " + message);
            }
        });
    }

    /**
     * 切换到快速检查模式（30秒间隔）
     * 当收到查看回信进度时调用
     */
    private void switchToFastCheckMode() {
        // Queued checks are removed and one is posted to run at once; that run then reposts itself
        // with the 30 second interval because the flag is already set.
        isFastCheckMode = true;
        //立即移除当前的检查任务，重新安排快速检查
        mainHandler.removeCallbacks(checkReplyRunable);
        //立即执行一次检查，然后按快速间隔重复
        mainHandler.post(checkReplyRunable);
        Log.d(TAG, "Switched to fast check mode (30 seconds interval)");
    }
    
    /**
     * 切换到默认检查模式（5分钟间隔）
     * 当回复找到时调用
     */
    private void switchToDefaultCheckMode() {
        // Only clears the flag; the delay already queued by the current check is not changed, so
        // the new interval applies from the next reschedule.
        isFastCheckMode = false;
        Log.d(TAG, "Switched to default check mode (5 minutes interval)");
    }

    /**
     * 显示新回信通知气泡
     */
    private void showNewReplyNotification(List<Letter> repliedLetters) {
        // 使用气泡形式显示通知，无论用户在哪个界面
        runOnUiThread(() -> {
            // Bubble building touches views, so it is moved to the main thread in case the reply
            // callback arrives on another one.
            showReplyNotificationBubble(repliedLetters);
        });
    }

    /**
     * Shows the sent bubble with its default title "<host>收到了" and default subtitle.
     */
    private void showLetterSentNotificationBubble(String sentLetterTargetHostId) {
        showLetterSentNotificationBubble(sentLetterTargetHostId, null, null);
    }

    /**
     * 显示信件发送成功的通知气泡
     */
    private void showLetterSentNotificationBubble(String sentLetterTargetHostId, String title, String desc) {
        // 如果已有通知气泡，先移除
        if (sentNotificationBubble != null) {
            // An earlier sent bubble is removed at once, without its fade, so only one sent bubble
            // is ever attached and the field always points to the one on screen.
            ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
            rootView.removeView(sentNotificationBubble);
            sentNotificationBubble = null;
        }

        // 获取寄信按钮的位置
        int[] fabLocation = new int[2];
        // The bubble is placed below the letter button in screen coordinates; the root it joins is
        // the decor view, whose origin is the screen's top left in full-screen layout.
        fabLetter.getLocationOnScreen(fabLocation);
        // Bottom edge of the button: its top y plus its height, used as the bubble's top margin
        // base.
        int fabBottom = fabLocation[1] + fabLetter.getHeight();

        int fabLeft = fabLocation[0]; // 寄信按钮的左侧x坐标
        int fabWidth = fabLetter.getWidth();
        int fabCenterX = fabLeft + fabWidth / 2; // 寄信按钮的中心x坐标

        // 创建气泡容器（使用FrameLayout以便精确控制位置）
        FrameLayout bubbleRootContainer = new FrameLayout(this);
        // A full-screen transparent root catches taps anywhere on screen and closes the bubble, so
        // while it is shown taps do not reach the video views below.
        bubbleRootContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 点击根容器关闭气泡
        bubbleRootContainer.setOnClickListener(v -> hideSentNotificationBubble());

        // 创建气泡内容容器
        FrameLayout layout = new FrameLayout(this);

        // 内容容器 头尾水平空间
        LinearLayout contentLayout  = new LinearLayout(this);
        // The bubble drawable draws an arrow at its top, which is why the top padding is 24dp
        // while the bottom is 16dp.
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setBackground(getResources().getDrawable(R.drawable.bubble_with_arrow));

        // 内容向下偏移让出气泡左上角箭头指示
        contentLayout.setPadding(dpToPx(20), dpToPx(24), dpToPx(20), dpToPx(16));

        // 左侧主播头像
        ImageView avatarView = new ImageView(this);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                dpToPx(40), dpToPx(40));
        avatarParams.setMargins(0, 0, dpToPx(12), 0);
        avatarView.setLayoutParams(avatarParams);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 根据sentLetterTargetHostId获取主播头像
        String hostAvatarUrl = "";
        String hostName = "主播";
        // Host ids are parsed as integers for DataManager lookup; a non-numeric id is swallowed by
        // the catch, leaving the name "主播" and an empty avatar view.
        if (!TextUtils.isEmpty(sentLetterTargetHostId)) {
            try {
                // getHostById takes an int, so only ids that parse as integers can be found.
                int targetHostId = Integer.parseInt(sentLetterTargetHostId);
                Host targetHost = dataManager.getHostById(targetHostId);
                if (targetHost != null) {
                    hostName = targetHost.getName();
                    hostAvatarUrl = targetHost.getAvatarUrl() != null ? targetHost.getAvatarUrl() : "";
                    if (!hostAvatarUrl.isEmpty()) {
                        Glide.with(this)
                                .load(hostAvatarUrl)
                                .transform(new CircleWithBorderTransformation())
                                .error(R.drawable.avatar)
                                .into(avatarView);
                    } else {
                        // 使用默认头像
                        Glide.with(this)
                                .load(R.drawable.avatar)
                                .transform(new CircleWithBorderTransformation())
                                .into(avatarView);
                    }
                }
            } catch (Exception e) {
            }
        }
        // 文字内容区域
        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        // 主标题
        TextView titleText = new TextView(this);
        // A null title or description falls back to the letter-received texts;
        // scheduleFirstTimeStayPrompt passes its own texts instead.
        titleText.setText(title != null ? title : hostName + "收到了");
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(14);
        titleText.setTypeface(null, Typeface.BOLD);

        // 副标题
        TextView subtitleText = new TextView(this);
        subtitleText.setText(desc != null ? desc : "TA去录一段视频回信给你");
        subtitleText.setTextColor(0xFFCCCCCC);
        subtitleText.setTextSize(12);
        subtitleText.setPadding(0, dpToPx(4), 0, 0);

        textLayout.addView(titleText);
        textLayout.addView(subtitleText);

        contentLayout.addView(avatarView);
        contentLayout.addView(textLayout);

        layout.addView(contentLayout);

        // 计算气泡的宽度（屏幕宽度减去80dp）
        int bubbleMargin = dpToPx(80);
        // Width is the screen width less 80dp: on a 1080 px screen at density 3 that is 1080 - 240
        // = 840 px.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // With the 40dp right margin below, the 80dp leaves 40dp on each side, so the bubble sits
        // centred horizontally.
        int bubbleWidth = screenWidth - bubbleMargin;

        // 设置FrameLayout的布局参数（右上角对齐）
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                bubbleWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Top of the bubble is 4dp under the letter button's bottom edge in screen pixels.
        containerParams.topMargin = fabBottom + dpToPx(4); // 寄信按钮下方4dp
        containerParams.rightMargin = dpToPx(40); // 右对齐，距离右边间隔
        containerParams.gravity = Gravity.TOP | Gravity.END; // 右上角对齐
        layout.setLayoutParams(containerParams);

        // 添加气泡到根容器
        bubbleRootContainer.addView(layout);

        // 将气泡添加到根布局
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        // Attached to the decor view rather than the content view, so the bubble lies above the
        // drawer and everything else in the activity.
        rootView.addView(bubbleRootContainer);

        // 保存气泡视图引用
        sentNotificationBubble = bubbleRootContainer;

        // 设置入场动画
        contentLayout.setAlpha(0f);
        // The content starts at 80 percent size and transparent, then grows to full size over 300
        // ms with an overshoot.
        contentLayout.setScaleX(0.8f);
        contentLayout.setScaleY(0.8f);
        contentLayout.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator())
                .start();

        // 5秒后自动隐藏气泡
        mainHandler.postDelayed(() -> {
            // After 5 seconds the bubble fades out unless it was already removed; the field is
            // read when the timer fires, not when it was posted.
            if (sentNotificationBubble != null) {
                hideSentNotificationBubble();
            }
        }, 5000);
    }

    /**
     * 显示回信通知气泡
     */
    private void showReplyNotificationBubble(List<Letter> repliedLetters) {
        // 先隐藏回信进度气泡
        hideCheckReplyProgressBubble();
        // The progress bubble and its manager are both hidden first so the reply bubble takes that
        // space.
        CheckReplyProgressManager.getInstance().hideProgress();
        // 获取寄信按钮的位置
        int[] fabLocation = new int[2];
        // Placed the same way as the sent bubble: 4dp under the letter button, screen width less
        // 80dp wide, 40dp from the right edge.
        fabLetter.getLocationOnScreen(fabLocation);
        int fabBottom = fabLocation[1] + fabLetter.getHeight();

        // 创建气泡容器（使用FrameLayout以便精确控制位置）
        FrameLayout bubbleContainer = new FrameLayout(this);
        bubbleContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 创建气泡内容容器
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setBackground(getResources().getDrawable(R.drawable.bubble_with_arrow));
        contentLayout.setPadding(dpToPx(20), dpToPx(24), dpToPx(20), dpToPx(16)); // 增加顶部padding以容纳箭头

        // 左侧主播头像
        ImageView avatarView = new ImageView(this);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                dpToPx(40), dpToPx(40));
        avatarParams.setMargins(0, 0, dpToPx(12), 0);
        avatarView.setLayoutParams(avatarParams);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 获取最新回信的主播信息
        Letter latestLetter = repliedLetters.get(0);
        // The first letter names the host; the caller only passes a non-empty list, so index 0
        // exists.
        Host host = dataManager.getHostById(latestLetter.getAnchorId());
        String hostName = host != null ? host.getName() : "主播";

        // With several replies the title adds the count of others: three letters give "<first
        // host>以及其他2位主播回信了！".
        if (repliedLetters.size() > 1) {
            // size() - 1 excludes the host already named from the count.
            hostName += "以及其他" + String.valueOf(repliedLetters.size() - 1) + "位主播";
        }

        // 加载主播头像
        String avatarUrl = host != null && host.getAvatarUrl() != null ? host.getAvatarUrl() : "";
        // A missing host or avatar URL loads the bundled avatar instead; a failing URL falls back
        // to it through error().
        if (!avatarUrl.isEmpty()) {
            Glide.with(this)
                    .load(avatarUrl)
                    .transform(new CircleWithBorderTransformation())
                    .error(R.drawable.avatar)
                    .into(avatarView);
        } else {
            // 使用默认头像
            Glide.with(this)
                    .load(R.drawable.avatar)
                    .transform(new CircleWithBorderTransformation())
                    .into(avatarView);
        }

        // 文字内容区域
        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        // 主标题
        TextView titleText = new TextView(this);
        // Unlike the sent bubble, the root added here has no click listener, so taps outside the
        // bubble fall through to the views beneath it.
        titleText.setText(hostName + "回信了！");
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(14);
        titleText.setTypeface(null, Typeface.BOLD);

        // 副标题
        TextView subtitleText = new TextView(this);
        subtitleText.setText("点击查看");
        subtitleText.setTextColor(0xFFCCCCCC);
        subtitleText.setTextSize(12);
        subtitleText.setPadding(0, dpToPx(4), 0, 0);

        textLayout.addView(titleText);
        textLayout.addView(subtitleText);

        contentLayout.addView(avatarView);
        contentLayout.addView(textLayout);

        // 设置点击事件
        contentLayout.setOnClickListener(v -> {
            // Tapping the bubble hides it, clears both badges and opens a player with every
            // replied letter's video.
            hideReplyNotificationBubble();
            showReplyButtonRedDot(0);
            openVideoPlayerActivity(repliedLetters);
        });

        // The bubble container gets its layout params after being added; they take effect when it
        // is laid out in the root.
        bubbleContainer.addView(contentLayout);

        // 计算气泡的宽度（屏幕宽度减去80dp）
        int bubbleMargin = dpToPx(80);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int bubbleWidth = screenWidth - bubbleMargin;

        // 设置FrameLayout的布局参数（右上角对齐）
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                bubbleWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerParams.topMargin = fabBottom + dpToPx(4); // 寄信按钮下方4dp
        containerParams.rightMargin = dpToPx(40); // 右对齐，距离右边间隔
        containerParams.gravity = Gravity.TOP | Gravity.END; // 右上角对齐
        bubbleContainer.setLayoutParams(containerParams);

        // 创建根容器（全屏）
        FrameLayout rootContainer = new FrameLayout(this);
        // The full-screen root exists only to hold the positioned bubble inside the decor view.
        rootContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootContainer.addView(bubbleContainer);

        // 将气泡添加到根布局
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        // The root view is stored in replyNotificationBubble, so hiding fades and removes the
        // whole root.
        rootView.addView(rootContainer);

        // 保存气泡视图引用
        replyNotificationBubble = rootContainer;

        // 设置入场动画
        contentLayout.setAlpha(0f);
        contentLayout.setScaleX(0.8f);
        contentLayout.setScaleY(0.8f);
        contentLayout.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator())
                .start();

        // 10秒后自动隐藏气泡
        mainHandler.postDelayed(() -> {
            // Reply bubbles stay 10 seconds, twice as long as sent bubbles.
            if (replyNotificationBubble != null) {
                hideReplyNotificationBubble();
            }
        }, 10000);
    }

    /**
     * 隐藏回信通知气泡
     */
    private void hideReplyNotificationBubble() {
        // The field is cleared only when the 200 ms fade ends, so a second call during the fade
        // animates the same view again before it is removed.
        if (replyNotificationBubble != null) {
            replyNotificationBubble.animate()
                    .alpha(0f)
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(200)
                    .withEndAction(() -> {
                        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
                        rootView.removeView(replyNotificationBubble);
                        replyNotificationBubble = null;
                    })
                    .start();
        }
    }

    /**
     * 隐藏寄信通知气泡
     */
    private void hideSentNotificationBubble() {
        // Same fade-and-remove as the reply bubble; the field stays set until the fade finishes.
        if (sentNotificationBubble != null) {
            sentNotificationBubble.animate()
                    .alpha(0f)
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(200)
                    .withEndAction(() -> {
                        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
                        rootView.removeView(sentNotificationBubble);
                        sentNotificationBubble = null;
                    })
                    .start();
        }
    }

    /**
     * 显示查看回信进度气泡
     */
    private void showCheckReplyProgressBubble(Host host) {
        // 如果已有进度气泡，先移除
        hideCheckReplyProgressBubble();

        // 获取寄信按钮的位置
        int[] fabLocation = new int[2];
        // The host must be non-null: its name is used for the first status text; sendLetter only
        // calls this after a null check.
        fabLetter.getLocationOnScreen(fabLocation);
        int fabBottom = fabLocation[1] + fabLetter.getHeight();

        // 创建气泡容器（使用FrameLayout以便精确控制位置）
        FrameLayout bubbleContainer = new FrameLayout(this);
        bubbleContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 创建进度气泡视图
        CheckReplyProgressView progressView = new CheckReplyProgressView(this);
        // The progress view shows the host and starts at progress 0 with a received message.
        progressView.setHost(host);
        // Initial state shown until the manager reports its first progress update.
        progressView.updateProgress(0, host.getName() + "收到了你的来信");

        // 设置关闭按钮点击事件
        progressView.setOnCloseClickListener(() -> {
            // The close button only removes the bubble; it does not stop the progress manager.
            hideCheckReplyProgressBubble();
        });

        bubbleContainer.addView(progressView);

        // 计算气泡的宽度（屏幕宽度减去80dp）
        int bubbleMargin = dpToPx(80); // 使用与showReplyNotificationBubble相同的边距
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int bubbleWidth = screenWidth - bubbleMargin; // 与showReplyNotificationBubble相同的宽度计算

        // 设置FrameLayout的布局参数（右上角对齐）
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                bubbleWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerParams.topMargin = fabBottom + dpToPx(4); // 寄信按钮下方4dp
        containerParams.rightMargin = dpToPx(40); // 右对齐，距离右边间隔
        containerParams.gravity = Gravity.TOP | Gravity.END; // 右上角对齐
        bubbleContainer.setLayoutParams(containerParams);

        // 创建根容器（全屏）
        FrameLayout rootContainer = new FrameLayout(this);
        rootContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootContainer.addView(bubbleContainer);

        // 将气泡添加到根布局
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        rootView.addView(rootContainer);

        // 保存气泡视图引用
        checkReplyProgressBubble = rootContainer;

        // 设置入场动画
        progressView.setAlpha(0f);
        progressView.setScaleX(0.8f);
        progressView.setScaleY(0.8f);
        progressView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator())
                .start();

        // 启动进度更新
        CheckReplyProgressManager.getInstance().setProgressUpdateListener(new CheckReplyProgressManager.ProgressUpdateListener() {
            // The listener replaces any earlier one on the manager, so only the newest bubble gets
            // updates; each callback is moved to the main thread before touching views.
            @Override
            public void onProgressUpdated(double progress, String statusText) {
                // Progress and status text come from CheckReplyProgressManager and are shown as
                // received.
                runOnUiThread(() -> {
                    if (progressView != null) {
                        progressView.updateProgress(progress, statusText);
                    }
                });
            }

            @Override
            public void onProgressHidden() {
                // When the manager ends its progress display, the bubble fades out and is removed.
                runOnUiThread(() -> hideCheckReplyProgressBubble());
            }
        });
    }

    /**
     * 隐藏查看回信进度气泡
     */
    private void hideCheckReplyProgressBubble() {
        // Called both directly and from the progress manager, so it must work when no bubble is
        // shown; the null check makes that a no-op.
        if (checkReplyProgressBubble != null) {
            // 根容器中的第一个子View是气泡容器
            View bubbleView = ((ViewGroup) checkReplyProgressBubble).getChildAt(0);
            // The fade runs on the inner bubble while removal takes the whole root; without a
            // child the root is removed at once.
            if (bubbleView != null) {
                // The fade ends after a new bubble may have taken the field: remove the faded one.
                View fadedBubble = checkReplyProgressBubble;
                bubbleView.animate()
                        .alpha(0f)
                        .scaleX(0.8f)
                        .scaleY(0.8f)
                        .setDuration(200)
                        .withEndAction(() -> {
                            ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
                            rootView.removeView(fadedBubble);
                            if (checkReplyProgressBubble == fadedBubble) checkReplyProgressBubble = null;
                        })
                        .start();
            } else {
                // 如果没有子View，直接移除
                ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
                rootView.removeView(checkReplyProgressBubble);
                checkReplyProgressBubble = null;
            }
        }
    }

    /**
     * Turns replied letters into Video objects in the same order and opens the player on the
     * first; letters are assumed to carry reply video fields, and any exception during building
     * abandons the whole list with a log.
     */
    private void openVideoPlayerActivity(List<Letter> letters) {
        // 将 Letter 列表转换为 Video 列表
        List<Video> videos = new ArrayList<>();
        // The outer catch means one bad letter prevents all of them from opening.
        try {
            for (Letter letter : letters) {
                // 解析字幕JSON数据
                List<SubtitleSegment> subtitleList = new ArrayList<>();
                // Subtitles are a JSON array of SubtitleSegment objects; null, empty or unparsable
                // text gives an empty list, so every Video gets a non-null list.
                if (letter.getReplyVideoSubtitles() != null && !letter.getReplyVideoSubtitles().isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<SubtitleSegment>>(){}.getType();
                        // Gson needs the TypeToken to keep the List element type; a literal "null"
                        // JSON yields null, which is replaced below.
                        subtitleList = gson.fromJson(letter.getReplyVideoSubtitles(), listType);
                        if (subtitleList == null) {
                            subtitleList = new ArrayList<>();
                        }
                    } catch (Exception e) {
                        Log.e("LetterAdapter", "Error parsing subtitles for video " + letter.getReplyVideoId() + ": " + e.getMessage());
                        subtitleList = new ArrayList<>();
                    }
                }
                // The host id is the letter's anchor id as a string and a null duration becomes 0.
                Video video = new Video(
                        letter.getReplyVideoId(),
                        letter.getReplyVideoTitle(),
                        letter.getReplyVideoPlayUrl(),
                        letter.getReplyVideoDuration() != null ? letter.getReplyVideoDuration().intValue() : 0,
                        String.valueOf(letter.getAnchorId()),
                        letter.getReplyVideoCoverUrl(),
                        subtitleList
                );
                videos.add(video);
            }
            // The player starts only when at least one letter was converted, at index 0.
            if (!videos.isEmpty()) {
                VideoPlayerActivity.start(this, videos, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening reply videos: " + e.getMessage(), e);
        }
    }

    /**
     * A count of 0 or less hides both badges; any positive count is shown as plain text in both.
     */
    private void showReplyButtonRedDot(int count) {
        runOnUiThread(() -> {
            if (count > 0) {
                mRedDotOut.setVisibility(View.VISIBLE);
                mRedDotInside.setVisibility(View.VISIBLE);
                mRedDotOut.setText(String.valueOf(count));
                mRedDotInside.setText(String.valueOf(count));
            } else {
                mRedDotOut.setVisibility(View.GONE);
                mRedDotInside.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 加载用户头像
     */
    private void loadUserAvatar() {
        // A user with a blank avatar URL or no current user gets the bundled avatar; a load
        // exception from Glide also falls back to it.
        User currentUser = UserManager.getInstance().getCurrentUser();
        if (currentUser != null && navUserAvatar != null) {

                    String avatarUrl = currentUser.getAvatarUrl();
                    if (avatarUrl != null && !avatarUrl.trim().isEmpty()) {
                        try {
                            Glide.with(this)
                                    .load(avatarUrl)
                                    .transform(new CircleWithBorderTransformation())
                                    .into(navUserAvatar);
                            Log.d(TAG, "Loading user avatar from URL: " + avatarUrl);
                        } catch (Exception e) {
                            Log.e(TAG, "Error loading user avatar: " + e.getMessage());
                            loadDefaultAvatar();
                        }
                    } else {
                        Log.d(TAG, "No avatar URL found, using default avatar");
                        loadDefaultAvatar();
                    }

        } else {
            loadDefaultAvatar();
        }
    }

    /**
     * 加载默认头像
     */
    private void loadDefaultAvatar() {
        // The default avatar is cut to a circle by circleCrop, unlike user avatars, which use
        // CircleWithBorderTransformation and so get its border.
        if (navUserAvatar != null) {
            try {
                // 当前使用XML drawable格式的头像文件
                Glide.with(this)
                        .load(R.drawable.avatar)
                        .circleCrop()
                        .into(navUserAvatar);
                Log.d(TAG, "Loading default avatar (XML drawable)");

            } catch (Exception e) {
                Log.e(TAG, "Error loading avatar: " + e.getMessage());
            }
        }
    }

    /**
     * 打开登录Activity
     */
    public void openLoginActivity() {
        // 关闭抽屉
        drawerLayout.closeDrawer(GravityCompat.START);

        // The drawer is closed first, then the login screen opens for a result under request code
        // 1001, which onActivityResult handles by refreshing the header.
        Intent intent = new Intent(this, LoginActivity.class);
        // 从左侧滑动进入动画
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
        // 1001 is also NOTIFICATION_PERMISSION_REQUEST_CODE, but activity results and permission
        // results arrive through different callbacks.
        startActivityForResult(intent, 1001); // 使用固定的请求码
    }

    /**
     * 打开用户设置Activity
     */
    private void openUserSettingsActivity() {
        // 关闭抽屉
        drawerLayout.closeDrawer(GravityCompat.START);

        // Opened with request code 1002, the same value as REQUEST_CODE_LOGIN_FOR_LETTER, so
        // onActivityResult tells the two apart only by whether a letter is pending.
        Intent intent = new Intent(this, UserSettingsActivity.class);
        // 从左侧滑动进入动画
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
        // A RESULT_OK from settings with no pending letter reaches the last branch and refreshes
        // the header.
        startActivityForResult(intent, 1002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches are tested in order: the plain login code, then the letter login with a pending
        // letter, then code 1002 for the settings screen.
        super.onActivityResult(requestCode, resultCode, data);
        // Successful login refreshes the drawer header, which also schedules a reply check.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // 登录成功，更新用户信息
            updateUserInfo();
            showToast("登录成功");
        } else if (requestCode == REQUEST_CODE_LOGIN_FOR_LETTER && resultCode == RESULT_OK
                && pendingHostId != null && pendingMessage != null) {
            // 登录成功，更新用户信息并立即发送信件
            updateUserInfo();
            // 延迟一点发送，确保用户状态已更新
            mainHandler.postDelayed(() -> {
                // After 500 ms sendLetter runs again; it reads the message from letterInput and
                // the host from sendLetterTargetHostId, while the pending fields only select this
                // branch and are cleared afterwards.
                showToast("登录成功，正在发送信件...");
                // sendLetter returns at once if the popup's input view was never created.
                sendLetter();
                // 清除暂存信息
                pendingHostId = null;
                pendingMessage = null;
            }, 500);
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            // 从设置页面返回，更新用户信息（退出登录已经在设置页面处理）
            updateUserInfo();
        }

        // 如果其他登录请求的失败结果，清除暂存信息
        if (requestCode == REQUEST_CODE_LOGIN_FOR_LETTER && resultCode != RESULT_OK) {
            // Any result other than RESULT_OK for code 1002 shows the login-failed toast and drops
            // the pending letter, including a return from the settings screen without RESULT_OK.
            showToast("登录失败，无法发送信件");
            pendingHostId = null;
            pendingMessage = null;
        }
    }

    /**
     * Creates the video adapter from the current host's list and registers the page callbacks;
     * playback is not started here, except through later idle states or explicit
     * playVideoAtPosition calls.
     */
    private void setupVideoViewPager() {
        Log.d(TAG, "Setting up video ViewPager");

        // The adapter is created once and kept; later data changes call setVideos and re-attach it
        // instead of making a new one.
        videoAdapter = new VideoVerticalPagerAdapter(this);

        // 初始化时只添加当前主播的视频
        List<Video> currentVideos = getCurrentHostVideos();
        // An empty list still gets an adapter, so later updates can fill it without rebuilding the
        // pager.
        if (currentVideos.isEmpty()) {
            Log.w(TAG, "No videos available for current host, setting empty adapter");
        }
        // setVideos receives a copy from getCurrentHostVideos, so later appends to the adapter do
        // not reach DataManager's list.
        videoAdapter.setVideos(currentVideos);

        videoAdapter.setOnVideoClickListener(this);
        // The click listener is set before the adapter is attached so fragments created on attach
        // can receive it.
        videoViewPager.setAdapter(videoAdapter);
        videoAdapter.setOnVideoCompletionListener(this::onVideoPlaybackCompleted);

        videoViewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Pages up to two away from the current one are kept laid out, so getFragmentAt usually
        // finds the neighbours.
        videoViewPager.setOffscreenPageLimit(2);

        // onPageSelected only updates state; actual playback starts on the idle state that ends a
        // scroll, or from callers that play explicitly.
        videoViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Reaching the last page starts a page request for the current host, unless one is
            // running or the list is known to be complete.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.d(TAG, "Video page selected: " + position);

                // With no items both callbacks return early, so an empty pager changes no state.
                if (videoAdapter == null || videoAdapter.getItemCount() == 0) {
                    Log.w(TAG, "No videos available, ignoring page selection");
                    return;
                }

                //检查是否需要加载更多数据
                if (position == videoAdapter.getItemCount() - 1 && hasMoreData && !isLoadingMore) {
                    // Triggered on selection of the last index, for example position 9 of a
                    // 10-item list.
                    Log.d(TAG, "Reached last video, loading more data...");
                    loadMoreVideosForCurrentHost();
                }

                // The previous value is only logged; the new position is recorded before
                // DataManager and the control panel are updated.
                int previousPosition = currentVideoPosition;
                currentVideoPosition = position;

                Log.d(TAG, "Position changed from " + previousPosition + " to " + currentVideoPosition);

                // 更新DataManager状态
                updateDataManagerState(position);
                updateGlobalVideoIndex();
                updateControlPanel();
            }

            // While isAnimating is true, scroll state changes are ignored and nothing plays or
            // pauses from the pager.
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                Log.d(TAG, "Video page scroll state: " + state + ", currentPosition: " + currentVideoPosition + ", controlPanelVisible: true (always visible)");

                if (videoAdapter == null || videoAdapter.getItemCount() == 0) {
                    Log.w(TAG, "No videos available, ignoring scroll state change");
                    return;
                }

                // 检查是否处于动画状态
                if (isAnimating) {
                    Log.d(TAG, "Animating, ignoring scroll state change");
                    return;
                }

                // A drag saves the position playing at its start so that an idle state landing on
                // the same video does not restart it.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    // 开始拖拽时，记录当前正在播放的视频位置
                    playingVideoPositionBeforeScroll = currentVideoPosition;
                    Log.d(TAG, "Scroll started (DRAGGING), saved playing position: " + playingVideoPositionBeforeScroll);

                    // 控制面板始终显示，无需隐藏
                    updateAllControllerPlayState();

                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // 滚动结束时 - 检查缓存状态
                    Log.d(TAG, "SCROLL_STATE_IDLE - Cached fragments: " + videoAdapter.getCachedFragmentCount() + ", positions: " + videoAdapter.getCachedPositions());

                    // 重点：如果 currentVideoPosition 和 playingVideoPositionBeforeScroll 都指向同一个视频（通过ID比较）
                    // 即使位置索引不同（说明视频列表在滑动过程中更新了），也应该跳过重播
                    boolean isVideoSame = isSameVideoAsPositions(
                            playingVideoPositionBeforeScroll,
                            currentVideoPosition
                    );

                    // Comparison is by video id: after a drag from 3 back to 3 nothing happens; an
                    // idle state after a programmatic scroll has no saved position, so the -1
                    // makes the comparison false and the new page plays.
                    if (isVideoSame) {
                        Log.d(TAG, "Same video as before scroll (" + playingVideoPositionBeforeScroll + " -> " + currentVideoPosition + "), skipping unnecessary stop and replay");
                        // 视频没有改变，不需要重复停止和播放
                    } else {
                        // 视频确实改变了，或者是新的滚动
                        Log.d(TAG, "Different video (" + playingVideoPositionBeforeScroll + " -> " + currentVideoPosition + "), triggering playback");
                        // Starts playback on the page the pager settled on, stopping the previous
                        // fragment if it differs.
                        playVideoAtPosition(currentVideoPosition);
                    }

                    // 重置保存的位置
                    playingVideoPositionBeforeScroll = -1;

                    // 更新全局播放索引
                    updateGlobalVideoIndex();
                }
            }
        });

        // 只有在有数据时才设置初始位置
        if (!currentVideos.isEmpty()) {
            // Setting page 0 without animation makes the initial selection without a scroll.
            videoViewPager.setCurrentItem(0, false);
        }
    }

    /**
     * 获取所有主播的视频数据
     */
    private List<Video> getAllVideos() {
        // Collects videos of every host in host order into a new list; null hosts or null video
        // lists are skipped, and any exception yields what was collected so far.
        List<Video> allVideos = new ArrayList<>();
        if (dataManager != null) {
            try {
                for (Host host : dataManager.getAllHosts()) {
                    if (host != null && host.getVideos() != null) {
                        allVideos.addAll(host.getVideos());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting all videos: " + e.getMessage(), e);
            }
        }
        return allVideos;
    }


    /**
     * 获取当前主播的视频数据
     */
    private List<Video> getCurrentHostVideos() {
        // Returns a fresh list holding the current host's videos, or an empty list when there is
        // no host or an exception occurs, so callers can change it without touching the host.
        List<Video> videos = new ArrayList<>();
        if (dataManager != null) {
            try {
                Host currentHost = dataManager.getCurrentHost();
                if (currentHost != null && currentHost.getVideos() != null) {
                    videos.addAll(currentHost.getVideos());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting current host videos: " + e.getMessage(), e);
            }
        }
        return videos;
    }

    /**
     * 更新DataManager状态
     */
    private void updateDataManagerState(int videoIndex) {
        // Writes the pager's index into DataManager as the current video index; indexes at or
        // beyond the host's list size are ignored.
        if (dataManager == null) {
            Log.e(TAG, "DataManager is null in updateDataManagerState");
            return;
        }

        try {
                List<Video> currentVideos = getCurrentHostVideos();
                // Only the upper bound is checked here; positions come from pager callbacks and
                // start at 0.
                if (videoIndex < currentVideos.size()) {
                    dataManager.setCurrentVideoIndex(videoIndex);
                }
        } catch (Exception e) {
            Log.e(TAG, "Error updating data manager state: " + e.getMessage(), e);
        }
    }

    /**
     * 加载更多视频 - 只针对当前主播
     */
    private void loadMoreVideosForCurrentHost() {
        // The checks run in order: missing DataManager, request already running, list known
        // complete (which shows the end-of-list toast), then missing host; only the last resets
        // isLoadingMore because it is the only one after the flag is set.
        if (dataManager == null) {
            Log.e(TAG, "DataManager is null, cannot load more videos");
            return;
        }

        if (isLoadingMore) {
            Log.d(TAG, "Already loading more videos, skipping duplicate request");
            return;
        }

        if (!hasMoreData) {
            Log.d(TAG, "No more data available");
            showToast("当前主播的节目已经播完 左右滑动切换主播");
            return;
        }

        // Set before any network work so the last-page callback and onPlaylistEndReached do not
        // start a second request.
        isLoadingMore = true;

        // 获取当前主播信息
        Host currentHost = dataManager.getCurrentHost();
        if (currentHost == null) {
            Log.e(TAG, "Current host is null, cannot load more videos");
            isLoadingMore = false;
            return;
        }

        // 获取当前主播的视频列表
        List<Video> currentHostVideos = getCurrentHostVideos();
        
        // 使用上一页最后一个视频的ID作为cursorId
        int cursorId = 0;
        // The cursor is the id of the last video held for the host: a last id of "482" asks for
        // videos after 482; an empty list or a non-numeric id uses 0.
        if (!currentHostVideos.isEmpty()) {
            Video lastVideo = currentHostVideos.get(currentHostVideos.size() - 1);
            try {
                // Video ids are strings; only integer ids can serve as a cursor.
                cursorId = Integer.parseInt(lastVideo.getId());
                Log.d(TAG, "Using last video ID as cursor: " + cursorId);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid video ID format: " + lastVideo.getId(), e);
                cursorId = 0;
            }
        } else {
            Log.d(TAG, "No current videos, using default cursor: " + cursorId);
        }

        Log.d(TAG, "Loading more videos for current host, cursorId: " + cursorId);

        try {
            // A non-integer host id throws here and is handled by the catch at the end, which
            // clears isLoadingMore.
            int hostId = Integer.parseInt(currentHost.getId());
            // The callback carries the host id the request was made for, which the success path
            // compares with the host now shown.
            dataManager.fetchVideosForHost(hostId, cursorId, PAGE_SIZE, new DataManager.VideoCallback() {
                @Override
                public void onSuccess(int hostId, List<NetworkVideoResponse.NetworkVideoData> newVideos) {
                    // Results are applied on the main thread because they change the adapter and
                    // the paging flags.
                    runOnUiThread(() -> {
                        // A page that comes after the user has switched to another host is dropped;
                        // the switch has reset paging for the host now shown.
                        Host shownHost = dataManager != null ? dataManager.getCurrentHost() : null;
                        if (shownHost == null || !String.valueOf(hostId).equals(shownHost.getId())) {
                            return;
                        }
                        // A non-empty page is converted and appended both to the pager's adapter
                        // and to the list Host.getVideos returns, keeping later cursors and
                        // comparisons in step with the pages.
                        if (newVideos != null && !newVideos.isEmpty()) {
                            // Converted once so the adapter and the host list receive the same
                            // Video objects.
                            List<Video> videosToAdd = convertNetworkVideosToVideos(newVideos);
                            if (videoAdapter != null) {
                                videoAdapter.addVideos(videosToAdd);
                                Log.d(TAG, "Added " + videosToAdd.size() + " more videos, total now: " + videoAdapter.getItemCount());
                            }
                            
                            // 更新DataManager中当前主播的视频列表
                            if (dataManager != null) {
                                Host currentHost = dataManager.getCurrentHost();
                                if (currentHost != null && currentHost.getVideos() != null) {
                                    // The host list grows in place so the next cursor is taken
                                    // from the newest video.
                                    currentHost.getVideos().addAll(videosToAdd);
                                    Log.d(TAG, "Updated current host videos with " + videosToAdd.size() + " new videos");
                                }
                            }

                            // 检查是否还有更多数据
                            if (newVideos.size() < PAGE_SIZE) {
                                // A short page ends paging: 7 videos against a page size of 10
                                // means no further requests for this host.
                                hasMoreData = false;
                                Log.d(TAG, "No more videos available from server");
                                showToast("当前主播的节目已经播完 左右滑动切换主播");
                            }
                        } else {
                            // An empty or null page also ends paging for this host.
                            hasMoreData = false;
                            Log.d(TAG, "No more videos returned from server");
                            showToast("当前主播的节目已经播完 左右滑动切换主播");
                        }

                        // Cleared last, after the data is in place, so a selection callback from
                        // the appended pages cannot start a request early.
                        isLoadingMore = false;
                    });
                }

                @Override
                public void onError(int hostId, String error) {
                    runOnUiThread(() -> {
                        Log.e(TAG, "Error loading more videos: " + error);
                        // An error only clears the in-flight flag; hasMoreData stays true, so
                        // reaching the last page again retries.
                        isLoadingMore = false;
                    });
                }
            });
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid host ID format: " + currentHost.getId(), e);
            // Reached only when the host id is not an integer; the request was never sent.
            isLoadingMore = false;
        }
    }

    /**
     * 转换NetworkVideoData为Video对象
     */
    private List<Video> convertNetworkVideosToVideos(List<NetworkVideoResponse.NetworkVideoData> networkVideos) {
        // Maps network records to Video one for one; null title and play URL become empty strings,
        // a null duration 0, a null anchor id the host id "0".
        List<Video> videos = new ArrayList<>();
        for (NetworkVideoResponse.NetworkVideoData networkVideo : networkVideos) {
            Video video = new Video();
            video.setId(String.valueOf(networkVideo.getId()));
            video.setTitle(networkVideo.getTitle() != null ? networkVideo.getTitle() : "");
            video.setVideoUrl(networkVideo.getPlayUrl() != null ? networkVideo.getPlayUrl() : "");
            video.setDuration(networkVideo.getDuration() != null ? networkVideo.getDuration().intValue() : 0L);
            video.setHostId(String.valueOf(networkVideo.getAnchorId() != null ? networkVideo.getAnchorId().intValue() : 0));
            // The cover URL is copied as is and may stay null; switchToHostFirstVideo skips the
            // transition cover in that case.
            video.setCoverImageUrl(networkVideo.getCoverUrl());
            // 设置字幕数据
            if (networkVideo.getSubtitleSegmentVos() != null) {
                video.setSubtitleSegments(networkVideo.getSubtitleSegmentVos());
            }
            videos.add(video);
        }
        return videos;
    }


    /**
     * 更新视频adapter的数据
     */
    private void updateVideoAdapterData() {
        // Rebuilds the pager from the current host's list while keeping the page index when it
        // still fits; it does not start playback, which its callers do afterwards.
        if (videoAdapter != null) {
            try {
                // 只使用当前主播的视频数据
                List<Video> currentVideos = getCurrentHostVideos();
                
                // 调试日志：记录每个主播的视频数量
                if (dataManager != null) {
                    for (int i = 0; i < dataManager.getAllHosts().size(); i++) {
                        Host host = dataManager.getAllHosts().get(i);
                        int videoCount = host.getVideos() != null ? host.getVideos().size() : 0;
                        Log.d(TAG, String.format("Host[%d] %s has %d videos", i, host.getName(), videoCount));
                    }
                }

                // 记录当前ViewPager位置
                int currentPosition = videoViewPager.getCurrentItem();
                Log.d(TAG, "Current ViewPager position before update: " + currentPosition);

                // 清理当前播放器和Fragment（停止当前播放的视频）
                if (currentVideoFragment != null) {
                    Log.d(TAG, "Stopping current video playback before data update");
                    // The active player is stopped and the reference dropped, because the
                    // fragments it belongs to are about to be discarded.
                    currentVideoFragment.forceStopPlayback();
                    currentVideoFragment = null;
                }

                // 暂时解除适配器
                videoViewPager.setAdapter(null);

                // 更新适配器数据
                videoAdapter.setVideos(currentVideos);

                // 重新设置适配器（这会销毁旧的Fragment）
                videoViewPager.setAdapter(videoAdapter);

                // 在适配器设置完成后立即尝试恢复位置
                if (currentPosition >= 0 && currentPosition < currentVideos.size()) {
                    // The old index is kept when still in range: at page 5 with a new list of 8
                    // the pager stays on 5, with a list of 3 it goes to 0.
                    videoViewPager.setCurrentItem(currentPosition, false);
                    Log.d(TAG, "Restored ViewPager position to: " + currentPosition);
                } else if (!currentVideos.isEmpty()) {
                    // An empty new list leaves the pager without a selected item.
                    videoViewPager.setCurrentItem(0, false);
                    Log.d(TAG, "Set ViewPager position to 0 (data changed)");
                }

                Log.d(TAG, "Updated videoAdapter data with " + currentVideos.size() + " videos from current host " + 
                        (dataManager != null ? dataManager.getCurrentHost().getName() : "unknown") + " (ViewPager adapter reset and recreated)");
            } catch (Exception e) {
                Log.e(TAG, "Error updating videoAdapter data: " + e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "videoAdapter is null, creating new one");
            setupVideoViewPager();
        }
    }

    /**
     * 检查当前播放的视频是否与目标视频相同
     */
    private boolean isSameVideoAsTarget(int targetHostIndex, int targetLocalIndex) {
        // Compares by id the video DataManager calls current with the video at the given host and
        // index; it returns false when no fragment is active, when the index is out of range, or
        // on any exception.
        try {
            if (currentVideoFragment != null && dataManager != null) {
                // 获取目标视频
                Host targetHost = dataManager.getAllHosts().get(targetHostIndex);
                if (targetHost != null && targetHost.getVideos() != null &&
                        targetLocalIndex < targetHost.getVideos().size()) {
                    Video targetVideo = targetHost.getVideos().get(targetLocalIndex);

                    // 获取当前播放的视频信息
                    Video currentVideo = dataManager.getCurrentVideo();
                    if (currentVideo != null) {
                        // 比较视频ID
                        boolean isSame = currentVideo.getId().equals(targetVideo.getId());
                        Log.d(TAG, String.format("Video comparison: current(%s) vs target(%s) = %s",
                                currentVideo.getId(), targetVideo.getId(), isSame));
                        return isSame;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error comparing current video with target: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * 检查当前播放的视频是否与指定位置的视频相同
     */
    private boolean isSameVideoAsCurrentPosition(int videoPosition) {
        // Compares by id DataManager's current video with the current host's video at the given
        // page; false when no fragment is active or the page is out of range.
        try {
            if (currentVideoFragment != null && dataManager != null) {
                // 获取当前播放的视频信息
                Video currentVideo = dataManager.getCurrentVideo();
                if (currentVideo == null) {
                    Log.d(TAG, "No current video, cannot compare");
                    return false;
                }
                
                // 获取指定位置的视频列表和视频
                List<Video> videos = getCurrentHostVideos();
                if (videoPosition >= 0 && videoPosition < videos.size()) {
                    Video targetVideo = videos.get(videoPosition);
                    
                    // 比较视频ID
                    boolean isSame = currentVideo.getId().equals(targetVideo.getId());
                    Log.d(TAG, String.format("Position video comparison: current(%s) vs position(%d):%s = %s",
                            currentVideo.getId(), videoPosition, targetVideo.getId(), isSame));
                    return isSame;
                } else {
                    Log.w(TAG, "Invalid position: " + videoPosition);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error comparing current video with position: " + e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * 检查两个位置的视频是否相同
     */
    private boolean isSameVideoAsPositions(int position1, int position2) {
        // Returns true for equal positions or for two positions holding the same video id, and
        // false for negative or out-of-range positions: (4, 4) is true, (-1, 4) is false.
        try {
            if (position1 >= 0 && position2 >= 0) {
                // 如果位置索引相同，直接返回true
                if (position1 == position2) {
                    // Equal non-negative indexes count as the same video without reading the list,
                    // even if the list changed.
                    Log.d(TAG, "Positions are identical: " + position1 + " == " + position2);
                    return true;
                }
                
                // 位置索引不同，需要检查两个位置对应的视频是否是同一个ID
                // （这是刷新数据后的情况：同一个视频在列表中的位置变了）
                List<Video> videos = getCurrentHostVideos();
                if (position1 < videos.size() && position2 < videos.size()) {
                    Video video1 = videos.get(position1);
                    Video video2 = videos.get(position2);
                    
                    // Different indexes holding one id count as the same video, which covers a
                    // list that was refilled during a drag.
                    boolean isSame = video1.getId().equals(video2.getId());
                    Log.d(TAG, String.format("Position comparison: pos1(%d):%s vs pos2(%d):%s = %s",
                            position1, video1.getId(), position2, video2.getId(), isSame));
                    return isSame;
                } else {
                    Log.w(TAG, "Position out of bounds: pos1=" + position1 + ", pos2=" + position2 + ", size=" + videos.size());
                    return false;
                }
            } else {
                Log.d(TAG, "Invalid positions: " + position1 + ", " + position2);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error comparing positions: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 更新控制面板
     */
    private void updateControlPanel() {
        // Moves the control pager to DataManager's current host with a smooth scroll and refreshes
        // the controllers' video info and play button.
        if (controlPanelViewPager == null || controlPanelAdapter == null || dataManager == null) {
            return;
        }

        try {
                // The host index comes from DataManager, which was updated before this call by the
                // page or host-switch path.
                int currentHostIndex = dataManager.getCurrentHostIndex();
                // 数据刷新后，直接设置当前项即可
                controlPanelViewPager.setCurrentItem(currentHostIndex, true);

                // 更新播放控制器
                updateAllFragmentsVideoInfo();
                updatePlaybackControls();
        } catch (Exception e) {
            Log.e(TAG, "Error updating control panel: " + e.getMessage(), e);
        }
    }


    /**
     * 更新所有控制器的封面和标题
     */
    private void updateAllFragmentsVideoInfo() {
        // Forwards to the adapter, which redraws every control page's cover and title.
        if (controlPanelAdapter != null && dataManager != null) {
            controlPanelAdapter.updateAllViewsVideoInfo();
        }
    }


    /**
     * 更新播放状态
     */
    private void updateAllControllerPlayState() {

        // Every control view is told which index is playing, taken from currentGlobalVideoIndex.
        if (controlPanelAdapter != null && dataManager != null) {
            controlPanelAdapter.updateAllViewsPlaySate(currentGlobalVideoIndex);
        }
    }

    /**
     * 更新全局播放索引并同步UI状态
     */
    private void updateGlobalVideoIndex() {
        // Controllers are refreshed only when the index actually changes; the log runs every time.
        if (currentGlobalVideoIndex !=  currentVideoPosition) {
            currentGlobalVideoIndex = currentVideoPosition;
            updateAllControllerPlayState();
        }
        Log.d(TAG, "Updated global video index to: " + currentGlobalVideoIndex);
    }


    /**
     * 设置控制面板ViewPager，用于左右滑动切换主播控制面板
     */
    private void setupControlPanelViewPager() {
        // The adapter is created without arguments, so its page count is whatever DataManager
        // holds when it is asked.
        Log.d(TAG, "Setting up control panel ViewPager with " + dataManager.getAllHosts().size() + " hosts");

        // 确保控制面板容器可见
        if (controlPanelContainer != null) {
            controlPanelContainer.setVisibility(View.VISIBLE);
            Log.d(TAG, "Control panel container set to VISIBLE");
        }

        try {
            // 初始化控制面板适配器
            controlPanelAdapter = new HostControlViewPagerAdapter();

            controlPanelViewPager.setAdapter(controlPanelAdapter);
            controlPanelViewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

            // 设置ViewPager的页面边距，创造拉开的效果
            try {
                // 获取ViewPager内部的RecyclerView
                Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
                // ViewPager2 keeps its RecyclerView in a private field named mRecyclerView;
                // reflection reaches it to add page spacing, and any failure leaves the pager
                // without the spacing.
                recyclerViewField.setAccessible(true);
                RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(controlPanelViewPager);
                
                if (recyclerView != null) {
                    // 设置页面间距
                    int pageMarginPx = (int) (8 * getResources().getDisplayMetrics().density); // 增加页面间距，拉开当前页和预览页
                    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, 
                                                 @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                            // The same offset on both sides of each page makes the gap
                            // symmetrical.
                            outRect.left = pageMarginPx;
                            outRect.right = pageMarginPx;
                        }
                    });
                }
            } catch (Exception e) {
                // Failure to add margins is only logged; the pager still works without the gap.
                Log.w(TAG, "Could not set ViewPager page margins: " + e.getMessage());
            }

            // 预加载相邻页面，为右侧预览留出空间
            controlPanelViewPager.setOffscreenPageLimit(1);


            Log.d(TAG, "Setting control action listener for control panel ViewPager");
            // Control views report play, seek and host actions to this activity through the
            // adapter.
            controlPanelAdapter.setControlActionListener(this);

            // 添加页面变化监听器
            controlPanelViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    Log.d(TAG, "Control panel page selected: " + position + ", isUserSwitching: " + isUserSwitchingHost);

                    // When the user is switching, the selected host also gets its first video
                    // played; a programmatic page change only updates DataManager.
                    // switchToHostFirstVideo calls switchToHost again with the same index.
                    if (isUserSwitchingHost) {
                        // 用户主动切换主播
                        dataManager.switchToHost(position);
                        switchToHostFirstVideo(position);
                    } else {
                        // 程序自动切换，只更新DataManager状态
                        dataManager.switchToHost(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);
                    // Dragging marks the next selection as user made; reaching idle applies the
                    // new host's colours and clears the mark 100 ms later.
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        // 开始拖拽，设置用户切换标志
                        isUserSwitchingHost = true;
                        Log.d(TAG, "User started dragging control panel");
                    } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        // 空闲时重置拖拽状态并应用封面色
                        extractAndApplyDominantColor();
                        // The flag stays true for 100 ms after the scroll settles, then is reset.
                        mainHandler.postDelayed(() -> {
                            isUserSwitchingHost = false;
                            Log.d(TAG, "Reset user switching flag");
                        }, 100);
                    }
                }
            });

            // 重置拖拽状态
            isUserSwitchingHost = false;

            // 设置初始位置
            controlPanelViewPager.setCurrentItem(dataManager.getCurrentHostIndex(), false);
            Log.d(TAG, "Control panel ViewPager setup completed");

        } catch (Exception e) {
            Log.e(TAG, "Error setting up control panel ViewPager: " + e.getMessage());
            showToast("控制面板设置失败: " + e.getMessage());
        }
        // Runs even when the setup above threw, so the pager always gets its collapsed height.
        setControlPanelExpanded(false);
    }

    /**
     * 设置手势容器，支持水平拖拽预览效果
     */
    private void setupGestureContainer() {
        // Does nothing unless both the container and the control pager were found in the layout.
        if (gestureContainer != null && controlPanelViewPager != null) {
            // 设置水平滑动目标为控制面板ViewPager
            gestureContainer.setTargetHorizontalPager(controlPanelViewPager);

            // 设置控制面板top值
            controlPanelContainer.post(() -> {
                int[] location = new int[2];
                controlPanelContainer.getLocationOnScreen(location);
                float controlPanelTop = location[1];
                // The panel's top in screen pixels is measured after layout by the posted task;
                // the container uses it as the edge of the panel area.
                gestureContainer.setControlPanelTop(controlPanelTop);
                Log.d(TAG, "Control panel top set to: " + controlPanelTop);
            });

            // 设置水平滑动监听器（用于触发切换主播）
            gestureContainer.setOnHorizontalSwipeListener(new GestureInterceptorFrameLayout.OnHorizontalSwipeListener() {
                @Override
                public void onHorizontalDrag(float dragOffset) {
                    // 拖拽预览效果由GestureInterceptorFrameLayout自动处理
                }

                @Override
                public void onDragReset() {
                    // 重置通知已在GestureInterceptorFrameLayout内部处理
                }

                @Override
                public void onSwipeLeft() {
                    Log.d(TAG, "Horizontal swipe left detected");
                    EventTracker.getInstance(MainActivity.this).trackEvent(
                            com.selvifen.zoocast.util.EventType.BUTTON_CLICK,
                            "ContentView",
                            null,
                            "Controls",
                            4,
                            null
                    );
                }

                @Override
                public void onSwipeRight() {
                    Log.d(TAG, "Horizontal swipe right detected");
                    EventTracker.getInstance(MainActivity.this).trackEvent(
                            com.selvifen.zoocast.util.EventType.BUTTON_CLICK,
                            "ContentView",
                            null,
                            "Controls",
                            3,
                            null
                    );
                }

                @Override
                public void onHostWillChange(int hostIndex) {
                    // The container decided the host change, so the same steps as a user drag on
                    // the control pager follow: mark as user made, update DataManager and play the
                    // first video.
                    Log.d(TAG, "Host will change to: " + hostIndex);
                    // 数据预加载，UI切换由拖动预览完成，不需要额外通知
                    isUserSwitchingHost = true;
                    dataManager.switchToHost(hostIndex);
                    switchToHostFirstVideo(hostIndex);
                }
            });

            Log.d(TAG, "Gesture container setup completed");
        } else {
            Log.w(TAG, "Gesture container or control panel ViewPager is null");
        }
    }


    /**
     * 初始化控制器状态，确保状态一致性
     */
    private void initializeControllerState() {
        Log.d(TAG, "Initializing controller state");
        // Syncs the play index, repaints the controllers' play state and moves the control pager
        // to DataManager's current host without animation; the user-switching flag is cleared
        // first so that selection only updates DataManager.
        try {
            if (controlPanelAdapter != null && dataManager != null) {
                // 同步更新索引
                updateGlobalVideoIndex();

                // 更新播放状态
                updateAllControllerPlayState();

                // 重置状态标志
                isUserSwitchingHost = false;

                // 设置控制面板到正确的主播
                int currentHostIndex = dataManager.getCurrentHostIndex();
                controlPanelViewPager.setCurrentItem(currentHostIndex, false);

                Log.d(TAG, "Controller state initialized for host: " + currentHostIndex + ", video: " + currentGlobalVideoIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error initializing controller state: " + e.getMessage(), e);
        }
    }

    /**
     * Switches to a host and plays its first video; out-of-range indexes are ignored. The old
     * video's cover is shown on top during the swap and faded out about 300 ms after playback
     * starts, to hide the empty pages while the adapter is rebuilt.
     */
    private void switchToHostFirstVideo(int targetHostIndex) {
        if (dataManager == null) {
            Log.e(TAG, "DataManager is null in switchToHostFirstVideo");
            return;
        }

        try {
            // 确保targetHostIndex有效
            if (targetHostIndex < 0 || targetHostIndex >= dataManager.getAllHosts().size()) {
                Log.e(TAG, "Invalid host index: " + targetHostIndex);
                return;
            }

            // 获取目标主播
            Host targetHost = dataManager.getAllHosts().get(targetHostIndex);

            // 从当前视频获取封面（用户切换主播时，前一个视频就是用户操作前的那个）
            String previousCoverUrl = null;
            // The cover of the video that was playing before the switch, read before the fragment
            // is stopped.
            if (currentVideoFragment != null && currentVideoFragment.getVideo() != null) {
                previousCoverUrl = currentVideoFragment.getVideo().getCoverImageUrl();
            }

            // 显示过渡期间使用的封面图片（设置渐变淡出）
            if (transitionCoverImage != null && previousCoverUrl != null) {
                // 加载封面图片并显示
                Glide.with(this)
                        .load(previousCoverUrl)
                        .centerCrop()
                        .into(transitionCoverImage);
                // The cover goes to full opacity at once so the old page stays hidden while the
                // adapter changes.
                transitionCoverImage.setVisibility(View.VISIBLE);
                transitionCoverImage.setAlpha(1.0f); // 确保完全可见
            }

            // 切换当前主播
            dataManager.switchToHost(targetHostIndex);

            // 重置加载状态
            currentCursorId = 0; // 重置游标
            // Paging restarts for the new host: more data is assumed and no request is marked as
            // running.
            hasMoreData = true; // 重置是否有更多数据标志
            isLoadingMore = false; // 重置加载状态

            // 获取新主播的视频列表
            List<Video> hostVideos = getCurrentHostVideos();
            // An empty host leaves the pager's pages as they are and just hides the cover.
            if (videoAdapter != null && !hostVideos.isEmpty()) {
                // 获取第一个视频的封面URL，用于过渡（淡出时让新封面出现）
                String newCoverUrl = null;
                if (!hostVideos.isEmpty() && hostVideos.get(0) != null) {
                    newCoverUrl = hostVideos.get(0).getCoverImageUrl();
                }

                // 清理当前引用（先停止当前播放，上报观看记录）
                if (currentVideoFragment != null) {
                    // The old player is stopped before its fragment is discarded by the adapter
                    // reset.
                    currentVideoFragment.forceStopPlayback();
                }
                // Cleared even when no fragment was active, so later play calls look the fragment
                // up again.
                currentVideoFragment = null;

                // 重新设置适配器，这会销毁所有旧的Fragment
                videoViewPager.setAdapter(null);
                videoAdapter.setVideos(hostVideos);
                videoViewPager.setAdapter(videoAdapter);

                // 立即设置位置并更新封面图片为新主播封面
                videoViewPager.setCurrentItem(0, false);

                // 过渡封面 更新为新主播的封面
                if (transitionCoverImage != null && newCoverUrl != null) {
                    // The overlay now shows the new host's first cover, which the first page also
                    // shows, so the fade reveals a matching image.
                    Glide.with(this)
                            .load(newCoverUrl)
                            .centerCrop()
                            .into(transitionCoverImage);
                }

                // 再次post，确保布局完成后再启动播放
                mainHandler.post(() -> {
                    // Posted so it runs after the pager has handled the new adapter; the cover
                    // fades over 200 ms starting 300 ms later.
                    playVideoAtPosition(0);

                    // 延迟后淡出封面图片，使用渐变动画
                    mainHandler.postDelayed(() -> {
                        // The end action hides the cover view so it no longer covers the pager.
                        if (transitionCoverImage != null) {
                            transitionCoverImage.animate()
                                    .alpha(0f)
                                    .setDuration(200)
                                    .withEndAction(() -> {
                                        transitionCoverImage.setVisibility(View.GONE);
                                    })
                                    .start();
                        }
                    }, 300);
                });
            } else {
                // 如果没有视频，直接隐藏封面
                if (transitionCoverImage != null) {
                    // Without videos nothing plays and the overlay is hidden at once.
                    transitionCoverImage.setVisibility(View.GONE);
                }
            }

            // Controls are refreshed even for an empty host so they show the new host.
            updateGlobalVideoIndex();
            updateAllControllerPlayState();
            updateControlPanel();

        } catch (Exception e) {
            Log.e(TAG, "Error switching to host first video: " + e.getMessage(), e);
            // 发生错误时，隐藏过渡封面图片
            if (transitionCoverImage != null) {
                // Any exception hides the overlay so the screen is not left covered.
                transitionCoverImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the player of every created fragment other than the given page; pages without a
     * created fragment are skipped, and exceptions are logged.
     */
    private void pauseAllOtherVideos(int currentPosition) {
        try {
            // 遍历videoAdapter中的所有Fragment
            if (videoAdapter != null) {
                for (int i = 0; i < videoAdapter.getItemCount(); i++) {
                    if (i != currentPosition) {
                        VideoPlayerFragment fragment = videoAdapter.getFragmentAt(i);
                        if (fragment != null) {
                            Log.d(TAG, "Force stopping video at position: " + i);
                            fragment.forceStopPlayback();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error pausing other videos: " + e.getMessage(), e);
        }
    }


    /**
     * onControlActionListener 接口实现
     */
    @Override
    public void onVideoClick() {
        // Video taps need no handling because the control panel stays visible.
        Log.d(TAG, "Video clicked, control panel is always visible now");
        // 控制面板始终显示，点击视频时无需处理
    }

    /**
     * Plays the active fragment; when none is held, the fragment at the current page is looked up
     * first, for example after an adapter rebuild cleared the reference.
     */
    @Override
    public void onPlay() {
        // The lookup may still return null if the page's fragment does not exist yet.
        if (currentVideoFragment == null && videoAdapter != null) {
            Log.w(TAG, "currentVideoFragment was null. Attempting to re-fetch from adapter at position: " + currentVideoPosition);
            currentVideoFragment = videoAdapter.getFragmentAt(currentVideoPosition);
        }
        Log.d(TAG, "onPlay called");
        if (currentVideoFragment != null) {
            currentVideoFragment.playVideo();
        } else {
            Log.w(TAG, "currentVideoFragment is null, cannot play");
        }
    }

    /**
     * Toggles the active fragment between playing and paused, looking it up by page when no
     * fragment is held.
     */
    @Override
    public void onPlayPause() {
        Log.d(TAG, "onPlayPause called");
        // Same recovery as onPlay, so play and pause keep working after the reference was cleared.
        if (currentVideoFragment == null && videoAdapter != null) {
            Log.w(TAG, "currentVideoFragment was null. Attempting to re-fetch from adapter at position: " + currentVideoPosition);
            currentVideoFragment = videoAdapter.getFragmentAt(currentVideoPosition);
        }
        Log.d(TAG, "onPlayPause called");
        if (currentVideoFragment != null) {
            if (currentVideoFragment.isPlaying()) {
                Log.d(TAG, "Pausing video");
                currentVideoFragment.pauseVideo();
            } else {
                Log.d(TAG, "Resuming video");
                currentVideoFragment.playVideo();
            }
        } else {
            Log.w(TAG, "currentVideoFragment is null, cannot play/pause");
        }
    }

    /**
     * Seeks 5000 ms back from the current position; no clamping happens here, so at 3000 ms the
     * fragment is asked for -2000.
     */
    @Override
    public void onPrevious() {
        Log.d(TAG, "onPrevious called");
        if (currentVideoFragment != null) {
            // The new position is relative to the fragment's position at the moment of the call.
            currentVideoFragment.seekTo(currentVideoFragment.getCurrentPosition() - 5000);
        } else {
            Log.w(TAG, "currentVideoFragment is null, cannot seek");
        }
    }

    @Override
    public void onNext() {
        Log.d(TAG, "onNext called");
        if (currentVideoFragment != null) {
            // Seeks 10000 ms forward from the current position; the upper bound is left to the
            // fragment.
            currentVideoFragment.seekTo(currentVideoFragment.getCurrentPosition() + 10000);
        } else {
            Log.w(TAG, "currentVideoFragment is null, cannot seek");
        }
    }

    /**
     * Moves the pager one page down with animation and plays that page; on the last page nothing
     * happens, so with 10 videos at position 9 playback just ends.
     */
    public void playNext(){
        Log.d(TAG, "onNext called");
        // The bound uses the adapter's count, which includes pages appended by paging.
        if (videoAdapter != null && currentVideoPosition < videoAdapter.getItemCount() - 1) {
            int nextPosition = currentVideoPosition + 1;

            // 切换到下一个视频
            videoViewPager.setCurrentItem(nextPosition, true);

            // 开始播放
            mainHandler.post(() -> playVideoAtPosition(nextPosition));
        } else {
            Log.d(TAG, "Already at last video");
        }
    }

    /**
     * The position is an absolute time in milliseconds passed straight to the fragment.
     */
    @Override
    public void onSeekTo(long position) {
        Log.d(TAG, "onSeekTo called: " + position + "ms");
        if (currentVideoFragment != null) {
            currentVideoFragment.seekTo(position);
        } else {
            Log.w(TAG, "currentVideoFragment is null, cannot seek");
        }
    }

    /**
     * Called by a control view choosing a host by index: logs a host switch when the index is
     * within the list, applies colours and switches to that host's first video.
     */
    @Override
    public void onHostChanged(int position) {
        Log.d(TAG, "onHostChanged called: " + position);
        // Indexes past the end skip only the tracking; switchToHostFirstVideo checks the range
        // itself.
        if (dataManager != null && dataManager.getAllHosts().size() > position) {
            //切换主播埋点
            Host switchedHost = dataManager.getAllHosts().get(position);
            EventTracker.getInstance(MainActivity.this).trackEvent(
                    com.selvifen.zoocast.util.EventType.HOST_SWITCH,
                    "MainActivity",
                    "HostList",
                    null,
                    null,
                    null
            );
        }
        // 颜色变换和页面切换
        extractAndApplyDominantColor();
        // Plays the host's first video whether or not the control pager is already on that page.
        switchToHostFirstVideo(position);
    }

    /**
     * Moves the control pager to the previous host with wrap-around: index 0 of 5 hosts goes to 4.
     * The flag makes the resulting page selection play that host's first video.
     */
    @Override
    public void onHostPrevious() {
        Log.d(TAG, "onHostPrevious called");
        if (dataManager == null || dataManager.getAllHosts().isEmpty()) {
            return;
        }

        // The current index is DataManager's, not the pager's, so the two must be in step.
        int currentHostIndex = dataManager.getCurrentHostIndex();
        int previousHostIndex = currentHostIndex - 1;

        // 如果是第一个主播，切换到最后一个
        if (previousHostIndex < 0) {
            // Wrap-around from the first host to the last.
            previousHostIndex = dataManager.getAllHosts().size() - 1;
        }

        // 切换到上一个主播
        Log.d(TAG, "Switching from host " + currentHostIndex + " to host " + previousHostIndex);

        // Without a pager or adapter the computed index is only logged.
        if (controlPanelViewPager != null && controlPanelAdapter != null) {
            isUserSwitchingHost = true;
            controlPanelViewPager.setCurrentItem(previousHostIndex, true);
        }
    }

    @Override
    public void onHostNext() {
        Log.d(TAG, "onHostNext called");
        if (dataManager == null || dataManager.getAllHosts().isEmpty()) {
            return;
        }

        int currentHostIndex = dataManager.getCurrentHostIndex();
        int nextHostIndex = currentHostIndex + 1;

        // 如果是最后一个主播，切换到第一个
        if (nextHostIndex >= dataManager.getAllHosts().size()) {
            // Wrap-around from the last host to the first: index 4 of 5 hosts goes to 0.
            nextHostIndex = 0;
        }

        // 切换到下一个主播
        Log.d(TAG, "Switching from host " + currentHostIndex + " to host " + nextHostIndex);

        // Setting the flag before setCurrentItem makes onPageSelected play the host's first video.
        if (controlPanelViewPager != null && controlPanelAdapter != null) {
            isUserSwitchingHost = true;
            controlPanelViewPager.setCurrentItem(nextHostIndex, true);
        }
    }

    /**
     * A control view reached the end of its playlist; more videos are requested only for the
     * current host and only when paging is idle and not complete.
     */
    @Override
    public void onPlaylistEndReached(int hostIndex) {
        Log.d(TAG, "Playlist end reached for host index: " + hostIndex);
        // Requests for other hosts' panels are ignored because paging state belongs to the current
        // host.
        if (hostIndex == dataManager.getCurrentHostIndex() && !isLoadingMore && hasMoreData) {
            Log.d(TAG, "Loading more videos for current host from playlist end");
            loadMoreVideosForCurrentHost();
        }
    }

    /**
     * While a subtitle area is dragged, the gesture container stops taking horizontal moves, so
     * the drag does not switch host.
     */
    @Override
    public void onSubtitleDragStateChanged(boolean isDragging) {
        //当操作字幕拖拽区域时，禁止水平手势容器拦截
        if (gestureContainer != null) {
            gestureContainer.setDisableHorizontalIntercept(isDragging);
        }
    }

    /**
     * Position in milliseconds of the active fragment, or 0 when none is active.
     */
    @Override
    public long getCurrentPosition() {
        if (currentVideoFragment != null) {
            return currentVideoFragment.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        if (currentVideoFragment != null) {
            return currentVideoFragment.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (currentVideoFragment != null) {
            return currentVideoFragment.isPlaying();
        }
        return false;
    }

    /**
     * Jumps to the chosen video by id in the current host's list; the host argument does not
     * change which list is searched.
     */
    @Override
    public void onPlaylistVideoSelected(Host host, Video video) {
        EventTracker.getInstance(MainActivity.this).trackEvent(
                com.selvifen.zoocast.util.EventType.VIDEO_SWITCH,
                "MainActivity",
                "VideoList",
                null,
                null,
                null
        );
        // Unknown ids leave the pager where it is.
        switchToVideo(video);
    }

    /**
     * Growing is applied when the expand animation starts and shrinking only when collapse ends,
     * so the panel has full height for the whole animation in both directions.
     */
    @Override
    public void onPanelExpandedStart(boolean expanded) {
        if (expanded) {
            setControlPanelExpanded(expanded);
        }
    }

    /**
     * The adapter records the expanded state at the end of either animation; the back handler
     * reads it to decide whether back collapses the panel.
     */
    @Override
    public void onPanelExpandedEnd(boolean expanded) {
        if (!expanded) {
            setControlPanelExpanded(expanded);
        }
        if (controlPanelAdapter != null) {
            controlPanelAdapter.setViewExpanded(expanded);
        }
    }

    /**
     * Saves the playback choice before cleanup releases DataManager's data, then releases every
     * player and stops the audio service.
     */
    @Override
    protected void onDestroy() {
        // The order after super matters: saveCurrentPlaybackHostAndVideo must read the current
        // host and video before dataManager.cleanup runs.
        super.onDestroy();
        Log.d(TAG, "onDestroy - Cached fragments: " + (videoAdapter != null ? videoAdapter.getCachedFragmentCount() : 0));
        
        // 保存当前播放的主播和视频信息到缓存
        saveCurrentPlaybackHostAndVideo();

        // 释放媒体资源
        logMemoryUsage("onDestroy");
        // Clears DataManager's state; the deep-link listener and the reply check are removed after
        // the cleanup.
        dataManager.cleanup();
        
        // 清理PlayerFactory中的播放器资源，确保所有播放器被释放
        if (getApplicationContext() != null) {
            // Releases every player held by the factory, including any not tied to a fragment of
            // this activity.
            PlayerFactory.getInstance(getApplicationContext()).releaseAll();
            Log.d(TAG, "PlayerFactory resources released");
        }

        // 停止AudioPlaybackService（如果正在运行）
        stopAudioPlaybackService();

        // The reply check reschedules itself, and the deep-link manager outlives this screen.
        mainHandler.removeCallbacks(checkReplyRunable);
        // Without clearing the listener, the longer-lived deep-link manager would keep calling
        // into this destroyed activity.
        DeepLinkManager.getInstance().setListener(null);
    }

    /**
     * 保存当前播放的主播和视频信息到缓存
     */
    private void saveCurrentPlaybackHostAndVideo() {
        // Caches a host copy holding only the video now current, so a later start can find what
        // was playing; with no current host or video nothing is cached.
        try {
            Host currentHost = dataManager.getCurrentHost();
            Video currentVideo = dataManager.getCurrentVideo();
            
            // The copy keeps the host's id, name, avatar and description but a one-item video
            // list.
            if (currentHost != null && currentVideo != null) {
                // 创建一个只包含当前主播和视频的列表
                List<Host> currentPlaybackHosts = new ArrayList<>();
                List<Video> videoList = new ArrayList<>();
                videoList.add(currentVideo);
                
                // 创建当前主播的副本，仅包含当前播放的视频
                Host playbackHost = new Host(
                    currentHost.getId(),
                    currentHost.getName(),
                    currentHost.getAvatarUrl(),
                    currentHost.getDescription(),
                    videoList
                );
                currentPlaybackHosts.add(playbackHost);
                
                // 缓存当前播放的主播和视频信息
                Log.d(TAG, "Saving current playback to cache: host=" + currentHost.getName() + ", video=" + currentVideo.getTitle());
                // The cache receives a list with exactly one host.
                dataManager.cachePlaybackHosts(currentPlaybackHosts);
            } else {
                Log.d(TAG, "No current host or video to cache");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving playback hosts to cache: " + e.getMessage(), e);
        }
    }

    /**
     * Only logs; players are not paused here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause - Cached fragments: " + (videoAdapter != null ? videoAdapter.getCachedFragmentCount() : 0));
        logMemoryUsage("onPause");
    }

    /**
     * Resumes the active video, refreshes the drawer header and, for a logged-in user, refreshes
     * user details at most every 30 seconds.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume - Cached fragments: " + (videoAdapter != null ? videoAdapter.getCachedFragmentCount() : 0));

        // 恢复当前视频播放（如果之前被暂停了）
        if (currentVideoFragment != null) {
            // The fragment decides whether resuming is needed.
            currentVideoFragment.autoResumePlayback();
        }
                // 更新用户信息（如果登录状态发生变化）
        updateUserInfo();

        // 检查是否需要刷新用户信息
        if (UserManager.getInstance().isUserLoggedIn()) {
            // The throttle starts from the last successful refresh: a resume 20 s after one skips
            // the request, one 31 s after sends it.
            long currentTime = System.currentTimeMillis();
            // A failed refresh leaves the time unchanged, so the next resume tries again.
            if (currentTime - lastUserInfoRefreshTime > USER_INFO_REFRESH_INTERVAL_MS) {
                UserManager.getInstance().fetchCurrentUserDetails(new UserManager.GetUserDetailCallback() {
                    @Override
                    public void onSuccess(User user) {
                        // Success records the time; the drawer header is not redrawn from the new
                        // details until the next updateUserInfo call.
                        lastUserInfoRefreshTime = System.currentTimeMillis();
                        Log.d(TAG, "User info refreshed successfully");
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.w(TAG, "User info refresh failed: " + errorMessage);
                    }
                });
            }
        }
    }

    /**
     * A deep link arriving at the running activity is handed to DeepLinkManager, which calls back
     * through the listener set in setupDeepLinkListener.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent called with intent: " + intent);
        // 处理 DeepLink URI
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            Log.d(TAG, "Processing DeepLink URI: " + uri.toString());
            // The URI is passed as a string; intents without data are only stored.
            DeepLinkManager.getInstance().open(uri.toString());
        }
        // Stored so getIntent returns this intent from now on.
        setIntent(intent);
    }

    /**
     * Finds the first video with the same id in the current host's list, moves there without
     * animation and plays it 100 ms later; ids not in the list are ignored.
     */
    private void switchToVideo(Video targetVideo) {
        // 播放指定的视频
        List<Video> videos = getCurrentHostVideos();
        for (int i = 0; i < videos.size(); i++) {
            // Ids are compared with equals, so every video in the list must have a non-null id.
            if (videos.get(i).getId().equals(targetVideo.getId())) {
                videoViewPager.setCurrentItem(i, false);
                final int finalI = i;
                // The delay lets the pager create the page's fragment before playVideoAtPosition
                // looks it up.
                mainHandler.postDelayed(() -> playVideoAtPosition(finalI), 100);
                return;
            }
        }
    }


    /**
     * Sets the play/pause icon from the active fragment's state; findViewById returns the first
     * view with that id in the activity hierarchy.
     */
    private void updatePlaybackControls() {
        // 更新播放/暂停按钮状态
        ImageButton playPauseButton = findViewById(R.id.btn_play_pause);
        // Nothing changes when the button is not found or no fragment is active.
        if (playPauseButton != null && currentVideoFragment != null) {
            boolean isPlaying = currentVideoFragment.isPlaying();
            playPauseButton.setImageResource(isPlaying ? R.drawable.ic_pause_white : R.drawable.ic_play_white);
        }
    }

    /**
     * 记录内存使用情况
     */
    private void logMemoryUsage(String context) {
        // Sizes are in whole megabytes, truncated: 268435456 total and 58720256 free bytes give
        // Used=200MB, Total=256MB.
        Runtime runtime = Runtime.getRuntime();
        // Used memory is heap in use: allocated heap minus its free part.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();

        Log.d(TAG, String.format("Memory [%s]: Used=%dMB, Total=%dMB, Max=%dMB",
                context,
                usedMemory / 1024 / 1024,
                totalMemory / 1024 / 1024,
                maxMemory / 1024 / 1024));
    }

    /**
     * Makes the page's fragment the active one and starts it; any different active fragment is
     * stopped first. If the fragment does not exist yet, one retry runs 200 ms later, and if that
     * also fails nothing more happens.
     */
    private void playVideoAtPosition(int position) {
        Log.d(TAG, "Attempting to play video at position: " + position);

        // 记录播放前内存
        logMemoryUsage("Before playVideoAtPosition");

        // The adapter must be set; callers only call this after setupVideoViewPager.
        VideoPlayerFragment fragment = videoAdapter.getFragmentAt(position);
        if (fragment != null) {
            // 在播放新视频前，先停止当前播放的视频
            if (fragment != currentVideoFragment && currentVideoFragment != null) {
                Log.d(TAG, "Stopping current video playback before playing new video");
                currentVideoFragment.forceStopPlayback();
            }
            
            // When the page's fragment is already active it is not stopped; onBecomeVisible is
            // called on it again.
            currentVideoFragment = fragment;
            fragment.setOnVideoClickListener(this);

            Log.d(TAG, "Starting new video playback for fragment at position: " + position);
            // onBecomeVisible is the call that starts playback in the fragment.
            currentVideoFragment.onBecomeVisible();
        } else {
            Log.e(TAG, "Fragment not found for position: " + position + ". " +
                    "Adapter items: " + videoAdapter.getItemCount() + ". " +
                    "Cannot start playback.");

            // 尝试重新获取（可能是因为Fragment还在创建中）
            Runnable retryTask = () -> {
                // The retry does not stop the previously active fragment, because the fragment
                // found earlier was null and the old one was not touched.
                VideoPlayerFragment retryFragment = videoAdapter.getFragmentAt(position);
                if (retryFragment != null) {
                    Log.d(TAG, "Retry: Found fragment on second attempt at position: " + position);
                    currentVideoFragment = retryFragment;
                    retryFragment.setOnVideoClickListener(this);
                    retryFragment.onBecomeVisible();
                } else {
                    Log.e(TAG, "Retry failed: Still no fragment at position: " + position);
                }
            };

            // 延迟一段时间后重试
            mainHandler.postDelayed(retryTask, 200);
        }
    }

    /**
     * Anchors the panel container to the bottom, then gives the control pager the full screen
     * height when expanded or the fixed collapsed height otherwise.
     */
    private void setControlPanelExpanded(boolean expanded) {
        if (controlPanelViewPager != null) {
            // 1. 获取控制面板容器
            FrameLayout container = controlPanelContainer;

            // 2. 获取屏幕总高度
            int screenHeight = getScreenHeight();

            // Gravity is set on every call so the panel grows upwards from the bottom edge.
            FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
            containerParams.gravity = Gravity.BOTTOM;
            container.setLayoutParams(containerParams);

            // Missing layout params are replaced by new ones with the chosen height and full
            // width.
            if (expanded) {
                // 展开模式：撑满整个屏幕
                ViewGroup.LayoutParams params = controlPanelViewPager.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, screenHeight);
                } else {
                    params.height = screenHeight;
                }
                controlPanelViewPager.setLayoutParams(params);
                Log.d(TAG, "Control panel set to expanded mode, height: " + screenHeight);
            } else {
                // 收起模式：计算收起时的高度
                int collapsedHeight = calculateCollapsedHeight();

                ViewGroup.LayoutParams params = controlPanelViewPager.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, collapsedHeight);
                } else {
                    params.height = collapsedHeight;
                }
                controlPanelViewPager.setLayoutParams(params);
                Log.d(TAG, "Control panel set to collapsed mode, height: " + collapsedHeight);
            }

            // 更新gestureContainer的control panel top值
            if (gestureContainer != null && controlPanelContainer != null) {
                // The panel's new top is measured after layout and passed to the gesture
                // container.
                controlPanelContainer.post(() -> {
                    int[] location = new int[2];
                    controlPanelContainer.getLocationOnScreen(location);
                    float controlPanelTop = location[1];
                    gestureContainer.setControlPanelTop(controlPanelTop);
                    Log.d(TAG, "Updated control panel top to: " + controlPanelTop + ", expanded: " + expanded);
                });
            }
        }
    }

    /**
     * 计算收起模式下的控制面板高度（明确指定高度）
     */
    private int calculateCollapsedHeight() {
        // Collapsed height is 60 + 140 + 91 + 24 = 315dp, each part truncated to pixels
        // separately: at density 3 that is 180 + 420 + 273 + 72 = 945 px.
        float density = getResources().getDisplayMetrics().density;

        int playerInfoAreaHeight = (int) (60 * density);

        // ViewPager2的其他padding等
        int viewPagerExtraPadding = (int) (91 * density);

        // 总高度
        int totalHeight = playerInfoAreaHeight + (int) (140 * density) + viewPagerExtraPadding + (int) (24 *density);

        // Fixed height; it does not depend on the panel's content.
        return totalHeight;
    }

    /**
     * 获取屏幕高度
     */
    private int getScreenHeight() {
        // Height of the default display's metrics in pixels, read again on each call.
        android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * 提取并应用当前主播头像的主导色
     */
    private void extractAndApplyDominantColor() {
        // Tints the top title background with the dark vibrant colour of the current host's avatar
        // and the control panel with the light one; it returns quietly when there is no host,
        // avatar URL or title view.
        if (videoAdapter == null || currentVideoPosition < 0) {
            return;
        }

        try {
            if (dataManager == null) {
                return;
            }

            Host currentHost = dataManager.getCurrentHost();
            if (currentHost == null) {
                return;
            }

            // The colour comes from the host avatar, not from the video cover.
            String coverImageUrl = currentHost.getAvatarUrl();
            if (coverImageUrl == null || coverImageUrl.isEmpty() || mainTitleBg == null) {
                return;
            }

            // Glide loads the image and Palette analyses it asynchronously, so the colours appear
            // some time after the call.
            Log.d(TAG, "Extracting dominant color from: " + coverImageUrl);

            // 使用Glide加载图片并提取主导色
            Glide.with(this)
                    .asBitmap()
                    .load(coverImageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // 使用Palette生成色板
                            Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    // The default is the theme primary colour; the palette getters
                                    // return it when the image has no such swatch.
                                    if (palette != null && mainTitleBg != null) {
                                        // 获取主导色（优先使用dark vibrant，然后是light vibrant）
                                        int defaultColor = getResources().getColor(R.color.theme_primary);
                                        int darkVibrant = palette.getDarkVibrantColor(defaultColor);
                                        int lightVibrant = palette.getLightVibrantColor(defaultColor);
                                        // With no light vibrant swatch the plain vibrant swatch is
                                        // tried: an avatar with only a vibrant swatch gives
                                        // vibrant for the panel.
                                        if ( lightVibrant == defaultColor ) {
                                            lightVibrant = palette.getVibrantColor(defaultColor);
                                        }
                                        // With no dark vibrant swatch but a light one, the light
                                        // colour tints the title too.
                                        if ( darkVibrant == defaultColor && lightVibrant != defaultColor ) {
                                            darkVibrant = lightVibrant;
                                        }
                                        
                                        // 保存当前主导色，供底部播放信息区域使用
                                        currentDominantColor = darkVibrant;

                                        // 应用颜色滤镜到顶部标题区域
                                        PorterDuffColorFilter filter = new PorterDuffColorFilter(darkVibrant, PorterDuff.Mode.SRC_ATOP);
                                        // SRC_ATOP draws the colour only over the background's
                                        // existing pixels, keeping its shape.
                                        mainTitleBg.getBackground().setColorFilter(filter);

                                        // 应用主导色到控制面板
                                        applyColorToControlPanel(lightVibrant);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // 清除颜色滤镜
                            if (mainTitleBg != null) {
                                // A filter of colour 0 under SRC_ATOP leaves the background's own
                                // pixels, which removes the tint.
                                PorterDuffColorFilter filter = new PorterDuffColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                                mainTitleBg.getBackground().setColorFilter(filter);
                            }
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "Error extracting dominant color: " + e.getMessage(), e);
            // 发生错误时清除颜色滤镜
            if (mainTitleBg != null) {
                PorterDuffColorFilter filter = new PorterDuffColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                mainTitleBg.getBackground().setColorFilter(filter);
            }
        }
    }

    /**
     * Shows the share poster for DataManager's current video at the current playback time; with no
     * current video nothing opens.
     */
    private void showSharePosterDialog() {
        Video video = dataManager.getCurrentVideo();
        if (video != null) {
            // 获取当前视频播放位置
            long playbackPosition = getCurrentPosition();
            // 显示视频分享海报弹窗
            VideoSharePosterDialog dialog = new VideoSharePosterDialog(this, video, playbackPosition);
            dialog.show();
        }
    }

    /**
     * 切换信件弹窗显示状态
     */
    private void toggleLetterPopup() {
        // The popup flag decides between opening and closing.
        if (isLetterPopupVisible) {
            hideLetterPopup();
        } else {
            showLetterPopup();
        }
    }

    /**
     * 显示信件弹窗
     */
    private void showLetterPopup() {
        // A second call while the popup is visible is ignored, so a deep link or a tap cannot
        // stack popups.
        if (isLetterPopupVisible) return;
        
        // 如果寄信后主播消息气泡还显示着 先隐藏
        hideSentNotificationBubble();

        // 获取FAB按钮位置
        int[] fabLocation = new int[2];
        // The button's centre is read now and used as the zoom pivot below.
        fabLetter.getLocationOnScreen(fabLocation);
        // Centre of the letter button in screen pixels.
        int fabCenterX = fabLocation[0] + fabLetter.getWidth() / 2;
        int fabCenterY = fabLocation[1] + fabLetter.getHeight() / 2;

        // 使用FrameLayout创建容器 简化getLocationOnScreen逻辑
        letterPopupContainer = new FrameLayout(this);
        // A full-screen dimmed container holds the popup; tapping the dimmed area closes it.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        letterPopupContainer.setLayoutParams(containerParams);
        // 0x80 alpha gives a half-transparent black dimming layer.
        letterPopupContainer.setBackgroundColor(0x80000000); // 半透明黑色

        // Taps inside the popup view are consumed by its own empty listener, so only taps on the
        // dimmed area close it.
        letterPopupContainer.setOnClickListener(v -> hideLetterPopup());

        // 创建信件弹窗视图
        letterPopupView = getLayoutInflater().inflate(R.layout.letter_popup_layout, null);

        // 获取当前播放的主播名字
        String hostName = getCurrentHostName();
        // An unknown host is addressed as "主播" in the title.
        if (hostName == null || hostName.isEmpty()) {
            hostName = "主播";
        }

        // 存储发送信件的目标主播ID
        sendLetterTargetHostId = getCurrentPlayingHostId();

        // 设置动态信件标题
        TextView letterTitle = letterPopupView.findViewById(R.id.letter_title);
        if (letterTitle != null) {
            // The greeting uses the host current when the popup opens.
            letterTitle.setText("亲爱的" + hostName + "：");
        }

        // 初始化信件组件
        letterInput = letterPopupView.findViewById(R.id.letter_input);
        btnSendLetter = letterPopupView.findViewById(R.id.send_button_container);
        stampView = letterPopupView.findViewById(R.id.stamp);
        letterCountText = letterPopupView.findViewById(R.id.letter_count);
        letterEnvelopView = letterPopupView.findViewById(R.id.envelop);

        // 初始化话题标签选择器和相关提示
        topicTagSelector = letterPopupView.findViewById(R.id.topic_tag_selector);
        letterHintView = letterPopupView.findViewById(R.id.letter_hint);

        // 设置发送按钮点击事件
        btnSendLetter.setOnClickListener(v -> sendLetter());

        // 设置发送按钮的轻微缩放动效 弹窗出来点击表明发送按钮有弹性
        btnSendLetter.setOnTouchListener((v, event) -> {
            // The scale feedback returns false so the button's own click handling still runs and
            // sendLetter is called.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 按下时轻微缩小
                    animateViewScale(v, 1.0f, 0.98f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 释放时轻微复位
                    animateViewScale(v, 0.98f, 1.0f);
                    break;
            }
            // Returning true would consume the touch and the click listener would never fire.
            return false; // 返回false让点击事件继续传递，确保onClick能触发
        });

        // 重置话题相关状态并绑定文本变化监听
        hasUserModifiedContent = false;
        selectedTopicTitle = null;

        // 确保话题选择器可见
        topicTagSelector.setVisibility(View.VISIBLE);

        // 重置发送成功标记
        letterSendSuccess = false;

        // 获取上次保存的草稿
        SharedPreferences prefs = getSharedPreferences("zoocast_prefs", MODE_PRIVATE);
        // A saved draft is restored before the text watcher is added, so restoring does not mark
        // content as user-modified; the flag is then set explicitly.
        String draftContent = prefs.getString(LETTER_DRAFT_KEY, "");
        // The draft is placed with the cursor at its end.
        if (draftContent != null && !draftContent.isEmpty()) {
            letterInput.setText(draftContent);
            letterInput.setSelection(draftContent.length());
            //草稿存在也判定为用户已编写内容
            hasUserModifiedContent = true;
        }

        // The topic listener reads hasUserModifiedContent, which is already set for a restored
        // draft.
        setupTopicTagSelectorListener();

        // The filter is installed after the draft is restored, so the restored text itself is not
        // cut to 100 characters.
        letterInput.setFilters(new InputFilter[]{
                new ConditionalLengthFilter(100)
        });

        // Adds the watcher and sets the counter and send button from the current text.
        setupLetterInputListener();

        // An empty listener makes the popup consume its own taps so they do not reach the
        // container and close it.
        letterPopupView.setOnClickListener(v -> {
        });

        // 设置弹窗大小和位置
        FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup spans the width and sits 42dp from the top.
        popupParams.topMargin = dpToPx(42);
        popupParams.gravity = Gravity.TOP;
        letterPopupView.setLayoutParams(popupParams);

        // 初始状态设置为最小（从按钮位置开始）
        View paperContainer = letterPopupView.findViewById(R.id.paper_container);
        // The pivot is given the button's centre in screen coordinates, and the paper grows from
        // about there from 10 percent size to full size.
        paperContainer.setPivotX(fabCenterX);
        paperContainer.setPivotY(fabCenterY);
        paperContainer.setScaleX(0.1f);
        paperContainer.setScaleY(0.1f);
        paperContainer.setAlpha(0.0f);

        // 将弹窗添加到容器
        letterPopupContainer.addView(letterPopupView);

        // 将容器添加到根视图
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        // Added to the decor view, above the drawer and the pagers.
        rootView.addView(letterPopupContainer);

        // 执行从按钮到中心的缩放动画
        paperContainer.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .setDuration(400)
                .setInterpolator(new OvershootInterpolator())
                .withEndAction(() -> {
                    // The keyboard is requested only once the zoom has finished and the input is
                    // on screen.
                    showKeyboard();
                })
                .start();

        // 背景也要渐显
        letterPopupContainer.animate()
                .alpha(1.0f)
                .setDuration(400)
                .start();

        // Set at the end, after the popup is attached and the animation started.
        isLetterPopupVisible = true;
    }

    /**
     * 执行寄信动画
     */
    private void playSendLetterAnimation(Runnable onAnimationEnd) {

        // Closing the keyboard first keeps the layout from moving while screen positions are
        // measured.
        hideKeyboard();

        // With missing views the callback runs at once, so the caller's follow-up still happens.
        if (stampView == null || letterPopupView == null) {
            if (onAnimationEnd != null) {
                onAnimationEnd.run();
            }
            return;
        }

        // 隐藏回形针
        View paperClip = letterPopupView.findViewById(R.id.paper_clip);
        // The clip is hidden for the whole send animation.
        paperClip.setVisibility(View.INVISIBLE);

        // 获取发送按钮位置（文字按钮位置）使用相对位置
        int[] buttonLocation = new int[2];
        btnSendLetter.getLocationOnScreen(buttonLocation);

        // 获取邮票初始位置
        int[] stampLocation = new int[2];
        stampView.getLocationOnScreen(stampLocation);

        // 获取letterPopupContainer的位置（用于计算相对位置）
        int[] containerLocation = new int[2];
        letterPopupContainer.getLocationOnScreen(containerLocation);

        // 计算邮票目标位置（信纸右上角）
        View paperContainer = letterPopupView.findViewById(R.id.paper_container);
        int[] paperLocation = new int[2];
        paperContainer.getLocationOnScreen(paperLocation);

        // 目标位置：信纸右上角
        int targetStampX = paperLocation[0] + paperContainer.getWidth() - dpToPx(16) - dpToPx(20); // 右上角稍微偏左一点
        int targetStampY = paperLocation[1] + dpToPx(16); // 顶部稍微下移一点

        // 将邮票从按钮中移出
        ViewGroup originalParent = (ViewGroup) stampView.getParent();
        // The stamp is taken out of the button and re-added to the container, so it can fly across
        // the popup without being clipped by the button.
        originalParent.removeView(stampView);

        // 确保按钮布局立即更新
        btnSendLetter.requestLayout();

        // The stamp keeps its measured size; its margins are its old screen position relative to
        // the container, so it starts exactly where it was.
        FrameLayout.LayoutParams stampParams = new FrameLayout.LayoutParams(
                stampView.getWidth(),
                stampView.getHeight()
        );
        // 使用相对坐标（相对于letterPopupContainer）
        stampParams.leftMargin = stampLocation[0] - containerLocation[0];
        stampParams.topMargin = stampLocation[1] - containerLocation[1];

        // 确保在所有视图之上（Z轴和elevation都要设置）
        stampView.setZ(1000f); // 设置很大的Z值，确保在所有子视图之上
        stampView.setElevation(10f); // 设置elevation，系统会自动管理Z顺序

        stampView.setLayoutParams(stampParams);
        // Appended last in the container so it draws above the paper.
        letterPopupContainer.addView(stampView, -1); // -1表示添加到最后，确保在信纸之上
        stampView.bringToFront(); // 确保图层在最上层
        stampView.requestLayout(); // 请求重新布局

        // 在按钮位置创建一个占位图，保持按钮原有布局
        ImageView placeholderStamp = new ImageView(this);
        // A 20dp placeholder takes the stamp's place in the button, so the button's layout does
        // not jump; it is removed when the animation ends.
        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)); // 占位图与邮票大小一样
        placeholderStamp.setLayoutParams(placeholderParams);
        
        ((ViewGroup) btnSendLetter).addView(placeholderStamp, 0); // 添加到最前面

        // 创建动画集合
        AnimatorSet mainAnimatorSet = new AnimatorSet();
        
        // 1. 信纸折叠成信封的动画
        AnimatorSet foldAnimatorSet = new AnimatorSet();
        
        // 信纸折叠动画（翻转和缩放）
        paperContainer.setPivotX(paperContainer.getWidth() / 2f);
        // Fold pivots are reset to the paper's centre, replacing the button-centre pivot set when
        // opening.
        paperContainer.setPivotY(paperContainer.getHeight() / 2f);
        
        // 计算发送按钮位置（文字按钮位置）
        int[] sendBtnLocation = new int[2];
        btnSendLetter.getLocationOnScreen(sendBtnLocation);
        
        // 获取letterPopupContainer位置用于坐标转换
        int[] containerLocation2 = new int[2];
        letterPopupContainer.getLocationOnScreen(containerLocation2);
        
        // 显示信封和折痕
        letterEnvelopView.setVisibility(View.VISIBLE);
        // The envelope starts invisible and fades in during the fold.
        letterEnvelopView.setAlpha(0f);
        letterEnvelopView.bringToFront();

        // 信纸折叠成信封
        // 信封目标位置：发送按钮上方，增加偏移量
        // 发送按钮在FrameLayout中的位置，需要相对于letterPopupContainer
        float targetX = letterPopupContainer.getWidth() - getResources().getDisplayMetrics().density * 110 / 2 - dpToPx(16); // 稍微偏左一点
        // The fold target is 50dp below the send button's top, relative to the container.
        float targetY = (sendBtnLocation[1] - containerLocation2[1]) + dpToPx(50); // 发送按钮上方，增加50dp

        // The paper's current centre relative to its parent; deltaX and deltaY move that centre to
        // the target.
        float currentPaperX = paperContainer.getX() + paperContainer.getWidth() / 2f;
        float currentPaperY = paperContainer.getY() + paperContainer.getHeight() / 2f;
        float deltaX = targetX - currentPaperX;

        // A 180 degree turn about the vertical axis shows the paper flipping during the fold.
        ObjectAnimator flipX = ObjectAnimator.ofFloat(paperContainer, "rotationY", 0f, 180f);

        // 计算信纸折叠后的目标尺寸
        // 原始尺寸
        int originalWidth = paperContainer.getWidth();
        int originalHeight = paperContainer.getHeight();
        
        // 折叠后的尺寸：以px为单位的信封尺寸
        float density = getResources().getDisplayMetrics().density;
        // The envelope is 110 x 77 dp; targetX above uses half its width: on a 1080 px wide
        // container at density 3, 1080 - 165 - 48 = 867 px.
        float envelopeWidth = 110 * density; // 信封px宽度
        float envelopeHeight = 77 * density; // 信封px高度

        // 计算缩放比例（确保折叠后的尺寸是信封尺寸）
        float scaleX = envelopeWidth / originalWidth;
        // Scales shrink the paper to envelope size: a 990 x 1200 px paper at density 3 gets 330 /
        // 990 = 0.333 wide and 231 / 1200 = 0.1925 high.
        float scaleY = envelopeHeight / originalHeight;

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(paperContainer, "scaleX", 1.0f, scaleX);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(paperContainer, "scaleY", 1.0f, scaleY);
        ObjectAnimator translateX = ObjectAnimator.ofFloat(paperContainer, "translationX", 0f, deltaX);
        
        // 调整Y轴移动到目标位置（信封上方）
        float paperCurrentY = paperContainer.getY() + paperContainer.getHeight() / 2f;
        float deltaY = targetY - paperCurrentY;
        ObjectAnimator translateY = ObjectAnimator.ofFloat(paperContainer, "translationY", 0f, deltaY);
        
        // 信封和折痕渐现
        ObjectAnimator fadeInEnvelope = ObjectAnimator.ofFloat(letterEnvelopView, "alpha", 0f, 1f);
        
        foldAnimatorSet.playTogether(
                flipX, scaleXAnimator, scaleYAnimator, translateX, translateY, fadeInEnvelope
        );
        // The fold moves, turns, shrinks the paper and fades in the envelope, all together over
        // 600 ms.
        foldAnimatorSet.setDuration(600);
        
        // 2. 邮票按顺序执行：下落回弹 -> 消失
        AnimatorSet stampAnimatorSet = new AnimatorSet();
        
        // 邮票放大动画 下落过程中变大
        ObjectAnimator stampScaleXEnlarge = ObjectAnimator.ofFloat(stampView, "scaleX", 1.0f, 3.0f);
        ObjectAnimator stampScaleYEnlarge = ObjectAnimator.ofFloat(stampView, "scaleY", 1.0f, 3.0f);
        ObjectAnimator stampAlphaEnlarge = ObjectAnimator.ofFloat(stampView, "alpha", 1.0f, 0.5f);
        
        // 计算邮票降落到信纸上的位移
        float deltaStampX = targetStampX - containerLocation[0] - (stampLocation[0] - containerLocation[0]);
        // The container offsets cancel out, so the stamp moves by its target minus its start in
        // screen pixels: a target x of 900 and start x of 700 give 200 px.
        float deltaStampY = targetStampY - containerLocation[1] - (stampLocation[1] - containerLocation[1]);

        ObjectAnimator stampTranslateX = ObjectAnimator.ofFloat(stampView, "translationX", 0f, deltaStampX);
        ObjectAnimator stampTranslateY = ObjectAnimator.ofFloat(stampView, "translationY", 0f, deltaStampY);
        
        // Math.random() * 30 - 15 gives a tilt from -15 up to but not including 15 degrees.
        float randomAngle = (float) (Math.random() * 30 - 15); // 随机旋转角度 -15到15度
        ObjectAnimator stampRotation = ObjectAnimator.ofFloat(stampView, "rotation", 0f, randomAngle);

        // 邮票缩小动画（回弹）
        ObjectAnimator stampScaleXShrink = ObjectAnimator.ofFloat(stampView, "scaleX", 3.0f, 2.0f);
        ObjectAnimator stampScaleYShrink = ObjectAnimator.ofFloat(stampView, "scaleY", 3.0f, 2.0f);
        ObjectAnimator stampAlphaShrink = ObjectAnimator.ofFloat(stampView, "alpha", 0.5f, 1.0f);

        AnimatorSet stampEnlargeSet = new AnimatorSet();
        stampEnlargeSet.playTogether(stampScaleXEnlarge, stampScaleYEnlarge, stampAlphaEnlarge,
                stampTranslateX, stampTranslateY, stampRotation);
        // The set's duration applies to all six of its animators, so the stamp grows, moves and
        // turns together over 800 ms before shrinking back to double size over 400 ms.
        stampEnlargeSet.setDuration(800); // 邮票移动时长 给足够时间到达目标位置

        AnimatorSet stampShrinkSet = new AnimatorSet();
        // The shrink only runs after the enlarge set ends, as playSequentially below orders them.
        stampShrinkSet.playTogether(stampScaleXShrink, stampScaleYShrink, stampAlphaShrink);
        stampShrinkSet.setDuration(400);
        
        // 邮票放大完成后再缩小
        stampAnimatorSet.playSequentially(stampEnlargeSet, stampShrinkSet);
        
        // 3. 邮票缩放并沉降，然后信封移出
        AnimatorSet settleAnimatorSet = new AnimatorSet();
        
        // 信纸缩小
        ObjectAnimator paperScaleXSettle = ObjectAnimator.ofFloat(paperContainer, "scaleX", scaleX, 0.1f);
        // The final phase starts from the folded scale and goes to 10 percent while the paper
        // rises off screen and fades.
        ObjectAnimator paperScaleYSettle = ObjectAnimator.ofFloat(paperContainer, "scaleY", scaleY, 0.1f);
        
        // 信纸移出
        float finalPaperTargetX = deltaX + dpToPx(16); // 信封右上角
        float finalPaperTargetY = dpToPx(-100); // 信封顶部
        // Translations start at the fold's end values so the paper does not jump when this phase
        // begins.
        ObjectAnimator paperTranslateFinalX = ObjectAnimator.ofFloat(paperContainer, "translationX", deltaX, finalPaperTargetX );
        ObjectAnimator paperTranslateFinalY = ObjectAnimator.ofFloat(paperContainer, "translationY", deltaY, finalPaperTargetY ); // 移动到信封顶部
        
        // 邮票加速下沉动画，同时淡出
        ObjectAnimator stampSettleY = ObjectAnimator.ofFloat(stampView, "translationY", deltaStampY, 0f).setDuration(200);
        // These 200 ms durations are replaced by the set's 600 ms below, because an AnimatorSet's
        // duration applies to every child.
        ObjectAnimator stampScaleXSmall = ObjectAnimator.ofFloat(stampView, "scaleX", 2.0f, 0.4f).setDuration(200);
        ObjectAnimator stampScaleYSmall = ObjectAnimator.ofFloat(stampView, "scaleY", 2.0f, 0.4f).setDuration(200);
        ObjectAnimator stampAlphaFade = ObjectAnimator.ofFloat(stampView, "alpha", 1.0f, 0.0f).setDuration(200);
        
        // 信纸淡出
        ObjectAnimator paperAlphaFade = ObjectAnimator.ofFloat(paperContainer, "alpha", 1.0f, 0.0f);
        
        // The stamp drops back to its starting row and fades while the paper leaves; the stamp's
        // translation returns to 0 while the view stays where it was re-added.
        settleAnimatorSet.playTogether(
                stampScaleXSmall, stampScaleYSmall, stampAlphaFade, stampSettleY,
                paperScaleXSettle, paperScaleYSettle, paperTranslateFinalX, paperTranslateFinalY, paperAlphaFade
        );
        // The set duration overrides each child's own, so every animator in this phase runs 600
        // ms.
        settleAnimatorSet.setDuration(600);
        
        // 组合所有动画
        mainAnimatorSet.playSequentially(foldAnimatorSet, stampAnimatorSet, settleAnimatorSet);
        
        // The three phases run one after another: 600 + 1200 + 600 = 2400 ms from start to the end
        // callback.
        mainAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (placeholderStamp != null && btnSendLetter != null) {
                    ((ViewGroup) btnSendLetter).removeView(placeholderStamp);
                }

                // 移除容器
                if (letterPopupContainer != null) {
                    ((ViewGroup) getWindow().getDecorView().getRootView()).removeView(letterPopupContainer);
                    letterPopupContainer = null;
                    letterPopupView = null;
                }
                // The flag is cleared and the views dropped before the caller's callback runs, so
                // the callback sees the popup as closed.
                isLetterPopupVisible = false;

                if (onAnimationEnd != null) {
                    onAnimationEnd.run();
                }
            }
        });
        
        // Starting the set runs the phases in order; the listener fires once after the last.
        mainAnimatorSet.start();
    }

    /**
     * 隐藏信件弹窗
     */
    private void hideLetterPopup() {
        // Returns at once when the popup is not open or its view is already gone.
        if (!isLetterPopupVisible || letterPopupView == null) return;

        hideKeyboard();

        // 如果没有发送成功，保存草稿
        if (!letterSendSuccess && letterInput != null) {
            // A trimmed non-empty text is saved as the draft; an empty one deletes any draft, so
            // the next popup starts blank. After a successful send the draft is left to the send
            // callback, which removed it.
            String content = letterInput.getText().toString().trim();
            if (!content.isEmpty()) {
                getSharedPreferences("zoocast_prefs", MODE_PRIVATE)
                    .edit()
                    .putString(LETTER_DRAFT_KEY, content)
                    .apply();
            } else {
                getSharedPreferences("zoocast_prefs", MODE_PRIVATE)
                    .edit()
                    .remove(LETTER_DRAFT_KEY)
                    .apply();
            }
        }

        // 获取发信按钮位置
        int[] fabLocation = new int[2];
        fabLetter.getLocationOnScreen(fabLocation);
        int fabCenterX = fabLocation[0] + fabLetter.getWidth() / 2;
        // The pivot y is the button's top minus three button heights, not its centre: a button at
        // y 200 px, 48 px high gives 200 - 144 = 56.
        int fabCenterY = fabLocation[1] - fabLetter.getHeight() * 3;

        // 隐藏回形针，让信纸收缩回去
        View paperClip = letterPopupView.findViewById(R.id.paper_clip);
        // Alpha 0 keeps the clip's space in the layout while it is hidden.
        paperClip.setAlpha(0f); // 放大动画要回形针保留占位

        // 执行缩回到发信按钮位置的动画
        View paperContainer = letterPopupView.findViewById(R.id.paper_container);
        paperContainer.setPivotX(fabCenterX);
        paperContainer.setPivotY(fabCenterY);

        // The container being closed is kept, so the end action removes this one even if a new
        // popup has replaced the field by then.
        View closingContainer = letterPopupContainer;
        // The paper shrinks to 10 percent over 300 ms while the dimmed layer fades out, then the
        // container is removed.
        paperContainer.animate()
                .scaleX(0.1f)
                .scaleY(0.1f)
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    // 移除整个容器
                    ((ViewGroup) getWindow().getDecorView().getRootView()).removeView(closingContainer);
                    if (letterPopupContainer == closingContainer) {
                        letterPopupContainer = null;
                        letterPopupView = null;
                    }
                })
                .start();

        // 背景的fade out动画
        letterPopupContainer.animate()
                .alpha(0f)
                .setDuration(300)
                .start();

        // The flag is cleared at once while the views are removed 300 ms later. A reopen within
        // that window builds a new container, which the pending end action leaves in place.
        isLetterPopupVisible = false;
    }

    /**
     * 信件输入监听器
     */
    private void setupLetterInputListener() {
        // Returns without a watcher if the popup views are missing.
        if (letterInput == null || letterCountText == null || btnSendLetter == null) {
            return;
        }

        // 监听文本变化
        letterInput.addTextChangedListener(new TextWatcher() {
            // The text before each change, captured in beforeTextChanged, to compare with the text
            // after it.
            private String lastText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Stored before every change, including those from setText.
                lastText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 更新字数统计
                updateLetterCount(s);

                // 更新发送按钮状态
                updateSendButtonState(s);

                // A change counts as the user's only when the old text was not empty, the text
                // really changed and neither old nor new text is a preset template: typing "h"
                // into an empty box is not counted, typing "i" after it is.
                String currentText = s.toString();
                // 检查是否为预设内容被修改
                boolean containsPresetContent = LetterTopicManager.getInstance().isPresetContent(lastText) ||
                        LetterTopicManager.getInstance().isPresetContent(currentText);
                // 内容不同且不是预设内容操作，标记为用户修改
                if (!lastText.isEmpty() && !currentText.equals(lastText) && !containsPresetContent) {
                    // Once flagged, picking a topic asks whether to replace or append; the hint is
                    // hidden.
                    hasUserModifiedContent = true;
                    // 用户修改内容后隐藏提示
                    if (letterHintView != null) {
                        letterHintView.setVisibility(View.GONE);
                    }
                }

                // 内容被清空

                if (currentText.isEmpty() && !lastText.isEmpty()) {
                    // Clearing all text resets the flag, the chosen topic, the hint and the
                    // selector's highlight.
                    hasUserModifiedContent = false;
                    selectedTopicTitle = null;
                    if (letterHintView != null) {
                        letterHintView.setVisibility(View.GONE);
                    }
                    // 重置选中状态
                    if (topicTagSelector != null) {
                        topicTagSelector.setSelectedTopic(null);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Starts the counter and the send button from the box's text: the popup sets up this
        // listener right after restoring any draft, which goes through setText.
        updateLetterCount(letterInput.getText());
        updateSendButtonState(letterInput.getText());
    }

    /**
     * 更新字数统计
     */
    private void updateLetterCount(CharSequence text) {
        // Shows the length against a limit of 100, coloured by how close it is; text containing a
        // fixed marker string gets only the count and a "+" in grey.
        if (letterCountText == null) return;

        // Length counts UTF-16 units, so an emoji made of two units counts as 2.
        int currentCount = text.length();
        // Text with this fixed marker string is exempt from the 100 limit, matching the length
        // filter and the send button rule.
        if (text.toString().contains("UklGRp59JgBXQVZFZm10IBA")) {
            letterCountText.setText(currentCount + "+");
            letterCountText.setTextColor(0xFF999999); // 灰色
            return;
        }

        // Colour steps: 85 characters shows "85/100" in orange, 100 in red, 79 in grey.
        letterCountText.setText(currentCount + "/100");

        // 根据字数变化颜色
        if (currentCount >= 100) {
            letterCountText.setTextColor(0xFFFF6B6B); // 红色
        } else if (currentCount >= 80) {
            letterCountText.setTextColor(0xFFFF9500); // 橙色
        } else {
            letterCountText.setTextColor(0xFF999999); // 灰色
        }
    }

    /**
     * 更新发送按钮状态
     */
    private void updateSendButtonState(CharSequence text) {
        // Returns without effect if the popup button is missing.
        if (btnSendLetter == null) return;

        int currentCount = text.length();
        boolean canSend = false;

        // Text containing the fixed marker needs only 2 or more characters; other text needs 2 to
        // 100.
        if (text.toString().contains("UklGRp59JgBXQVZFZm10IBA")) {
            canSend = currentCount >= 2;
        } else {
            // A single character can never be sent: "a" leaves the button disabled.
            canSend = currentCount >= 2 && currentCount <= 100;
        }

        btnSendLetter.setEnabled(canSend);
    }

    /**
     * 设置话题标签选择器的监听器
     */
    private void setupTopicTagSelectorListener() {
        // Picking a topic replaces the text directly unless the user wrote something, in which
        // case a dialog asks whether to replace or append.
        if (topicTagSelector == null) {
            return;
        }

        // The current text is read at the moment of the tap.
        topicTagSelector.setOnTopicSelectedListener(topic -> {
            String currentText = letterInput != null ? letterInput.getText().toString() : "";

            // An unflagged but non-empty text, such as a template alone, is replaced without
            // asking.
            if (hasUserModifiedContent && !currentText.isEmpty()) {
                showTopicActionDialog(topic);
            } else {
                applyTopicContent(topic, true);
            }
        });
    }

    /**
     * 显示话题操作选择对话框（全部使用/追加继续）
     */
    private void showTopicActionDialog(LetterTopic topic) {
        // The dialog needs btn_replace, btn_append and btn_cancel in its layout, since all are
        // used without null checks.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_topic_action);

        Window window = dialog.getWindow();
        if (window != null) {
            // 设置宽度为屏幕宽度的85%
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // 85 percent of the screen width: 1080 px gives 918 px.
            window.setLayout((int) (screenWidth * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // 替换按钮
        View btnReplace = dialog.findViewById(R.id.btn_replace);
        btnReplace.setOnClickListener(v -> {
            applyTopicContent(topic, true);
            dialog.dismiss();
        });

        // 追加按钮
        View btnAppend = dialog.findViewById(R.id.btn_append);
        btnAppend.setOnClickListener(v -> {
            applyTopicContent(topic, false);
            dialog.dismiss();
        });

        // 取消按钮
        View btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Applies a short press-scale effect: the view scales about its centre over 120 ms and keeps
     * the end scale afterwards.
     */
    private void animateViewScale(View v,float fromScale, float toScale) {
        // Pivots of 0.5/0.5 relative to the view itself scale it about its centre.
        // fillAfter keeps the pressed size until the release animation restores it.
        ScaleAnimation scaleAnimation = new ScaleAnimation(fromScale, toScale, fromScale, toScale,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(120);
        scaleAnimation.setFillAfter(true);
        v.startAnimation(scaleAnimation);
    }

    /**
     * 应用话题内容到编辑框
     *
     * @param topic   选中的话题
     * @param replace true 替换现有内容，false 追加
     */
    private void applyTopicContent(LetterTopic topic, boolean replace) {
        // Picks one of the topic's templates at random; a null template leaves the text alone but
        // still records the topic and shows the hint.
        String content = topic.getRandomTemplate();

        if (letterInput != null && content != null) {
            // Replacing resets the flag so a later topic can replace again without asking.
            if (replace) {
                // 替换全部内容
                letterInput.setText(content);
                letterInput.setSelection(content.length());
                // 替换操作后重置用户修改标志，允许后续替换
                hasUserModifiedContent = false;
            } else {
                // 追加到现有内容
                String existingText = letterInput.getText().toString();
                // Appending puts the template on a new line after the existing text; the length
                // filter still applies to the result.
                String newText = existingText + "\n" + content;
                letterInput.setText(newText);
                letterInput.setSelection(newText.length());
            }
        }

        // The hint is shown even when nothing was inserted.
        selectedTopicTitle = topic.getTitle();
        if (letterHintView != null) {
            letterHintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 发送信件
     */
    private void sendLetter() {
        // Returns when the popup input does not exist, for example when called from a login result
        // after the popup was closed.
        if (letterInput == null) return;

        String message = letterInput.getText().toString();

        // validateAndShowToast returning true means the message was rejected; the popup stays
        // open.
        if (LetterUtils.validateAndShowToast(this, message)) {
            return;
        }

        // 检查用户是否已登录 未登录提示登录后寄信
        UserManager userManager = UserManager.getInstance();
        // A guest, or a user record without a positive id, gets the login prompt, and the letter
        // waits for the login result.
        if (!userManager.isUserLoggedIn()) {
            String hostId = getCurrentPlayingHostId();
            showLoginPromptDialog(hostId, message);
            return;
        }

        // 获取当前用户
        User currentUser = userManager.getCurrentUser();
        // A user id of 0 or less counts as not logged in.
        if (currentUser == null || currentUser.getUserId() <= 0) {
            String hostId = getCurrentPlayingHostId();
            showLoginPromptDialog(hostId, message);
            return;
        }

        // The target is the host captured when the popup opened, not the host current now.
        String hostId = sendLetterTargetHostId;

        // 消耗1张邮票
        if (userManager.consumeStamps(1)) {
            // 邮票扣除成功，发送信件
            sendLetterToHost(hostId, message);
            // One stamp is used before the request; the button stays disabled until the animation
            // ends.
            btnSendLetter.setEnabled(false);
            // The request and the 2.4 second animation run in parallel.
            playSendLetterAnimation(() -> {
                // The success flag is read when the animation ends; a reply to the request
                // arriving later does not bring up the progress bubble.
                if(letterSendSuccess) {
                    // 展示查看回信进度气泡
                    Host host = dataManager.getHostById(Integer.parseInt(hostId));
                    if (host != null) {
                        showCheckReplyProgressBubble(host);
                        //开始进度条
                        CheckReplyProgressManager.getInstance().startWaitingReply(host);
                        // 切换到快速检查模式（30秒间隔）
                        switchToFastCheckMode();

                    }
                }
                // The letter button shakes and the send button is re-enabled whether or not
                // sending succeeded.
                animateLetterButtonShake();
                btnSendLetter.setEnabled(true);
            });
        } else {
            // 邮票不足
            showInsufficientStampsDialog();
        }
    }

    /**
     * 获取当前播放的主播ID
     */
    private String getCurrentPlayingHostId() {
        // Returns the current host's id, or an empty string when there is no host or an exception
        // occurs.
        try {
            if (dataManager != null) {
                Host currentHost = dataManager.getCurrentHost();
                if (currentHost != null) {
                    return currentHost.getId();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting current host ID: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * Returns the current host's name, or an empty string when there is no host or an exception
     * occurs.
     */
    private String getCurrentHostName() {
        try {
            if (dataManager != null) {
                Host currentHost = dataManager.getCurrentHost();
                if (currentHost != null) {
                    return currentHost.getName();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting current host name: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * Returns the last stored dark palette colour.
     */
    private int getCurrentDominantColor() {
        return currentDominantColor;
    }

    /**
     * 发送信件功能
     */
    private void sendLetterToHost(String hostId, String message) {
        // The letter text is written to the debug log together with the host id.
        Log.d(TAG, "发送信件 - 主播ID: " + hostId + ", 内容: " + message);
        
        // 获取用户管理器和当前用户ID
        UserManager userManager = UserManager.getInstance();

        // The current user must be non-null; sendLetter checked that before calling.
        long userId = userManager.getCurrentUser().getUserId();
        
        // 初始化LetterManager
        LetterManager letterManager = LetterManager.getInstance();
        // LetterManager is given UserManager's database helper before each send.
        letterManager.initDatabaseHelper(userManager.getDatabaseHelper());
        
        // 异步发送信件
        letterManager.sendLetterAsync(hostId, userId, message, new LetterManager.LetterSendCallback() {
            @Override
            public void onSuccess(String letterId) {
                // 发送成功，增加游客的发信总次数
                userManager.incrementLetterSendCount();

                // The success flag, read when the send animation ends, and the draft removal
                // happen on the callback's thread; only the toast is moved to the main thread.
                letterSendSuccess = true;
                // 清除草稿
                getSharedPreferences("zoocast_prefs", MODE_PRIVATE)
                        .edit()
                        .remove(LETTER_DRAFT_KEY)
                        .apply();

                runOnUiThread(() -> {
                    showToast("信件已发送给主播");
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // Errors are shown in a dialog with the message from LetterManager; the used
                    // stamp is not touched here.
                    DialogUtil.showInfoDialog(MainActivity.this,  "信件无法送达", error);
                });
            }
        });
        
    }
    
    /**
     * 显示登录提示对话框
     */
    private void showLoginPromptDialog(String hostId, String message) {
        // Confirming starts login with the letter kept for sending afterwards; the other choice
        // keeps the popup open.
        DialogUtil.showConfirmDialog(this,
                "要不要留个方式继续聊？",
                "登录后我才能继续读你的信 💗\n首次登录即得 30 张邮票",
                "登录并发送",
                (dialog, which) -> {
                    openLoginActivityForLetter(hostId, message);
                },
                () -> {
                    // 用户选择继续写信，不做任何操作
                });
    }

    /**
     * 显示邮票不足对话框
     */
    private void showInsufficientStampsDialog() {
        // A one-element array lets the button listener, created before the dialog exists, dismiss
        // the dialog returned by show().
        final AlertDialog[] dialog = new AlertDialog[1];

        DialogUtil.CustomViewDialogBuilder builder = DialogUtil.createCustomViewDialog(this)
                .setLayout(R.layout.dialog_insufficient_stamps)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);

        builder.setOnViewCreatedListener(view -> {
            View confirmButton = view.findViewById(R.id.confirmButton);
            if (confirmButton != null) {
                confirmButton.setOnClickListener(v -> {
                    Intent intent = new Intent(this, VipBenefitsActivity.class);
                    startActivity(intent);
                    if (dialog[0] != null) {
                        dialog[0].dismiss();
                    }
                });
            }
        });

        // Stored after show() returns; the button listener only reads it on click.
        dialog[0] = builder.show();
        Log.d(TAG, "Insufficient stamps dialog shown");
    }

    /**
     * 打开登录页（发送信件功能）
     */
    private void openLoginActivityForLetter(String hostId, String message) {
        // 暂存信息，用于登录后发送信件
        pendingHostId = hostId;
        // Kept so onActivityResult can tell a letter login from the settings screen, which uses
        // the same request code.
        pendingMessage = message;
        
        Intent intent = new Intent(this, LoginActivity.class);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
        // The result comes back to onActivityResult under REQUEST_CODE_LOGIN_FOR_LETTER.
        startActivityForResult(intent, REQUEST_CODE_LOGIN_FOR_LETTER);
    }

    /**
     * 显示键盘
     */
    private void showKeyboard() {
        // Focus is requested before asking for the keyboard, since the keyboard attaches to the
        // focused view.
        if (letterInput != null) {
            letterInput.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(letterInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Closing uses the focused view's window token; with no focused view nothing happens.
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    /**
     * 发送信件后晃动按钮
     */
    private void animateLetterButtonShake() {
        // Rotates 15, -15, 7.5, -7.5 and back to 0 degrees in chained steps of 100, 200, 100, 100
        // and 200 ms, 700 ms in all.
        if (fabLetter == null) return;

        // 创建左右晃动的动画
        fabLetter.animate()
                .rotation(15f)
                .setDuration(100)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    fabLetter.animate()
                            .rotation(-15f)
                            .setDuration(200)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .withEndAction(() -> {
                                fabLetter.animate()
                                        .rotation(15f * 0.5f)
                                        .setDuration(100)
                                        .setInterpolator(new AccelerateDecelerateInterpolator())
                                        .withEndAction(() -> {
                                            fabLetter.animate()
                                                    .rotation(-15f * 0.5f)
                                                    .setDuration(100)
                                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                                    .withEndAction(() -> {
                                                        fabLetter.animate()
                                                                .rotation(0f)
                                                                .setDuration(100 * 2)
                                                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                                                .start();
                                                    })
                                                    .start();
                                        })
                                        .start();
                            })
                            .start();
                })
                .start();
    }

    /**
     * 视频播放完成回调
     */
    private void onVideoPlaybackCompleted(String videoId) {
        // Advances to the next video when the current one finishes, ignoring repeats and videos
        // that are not current.
        Log.d(TAG, "Video playback completed: " + videoId + ", current position: " + currentVideoPosition + ", last completed: " + lastCompletedVideoId);

        // 检查是否已经处理过这个视频的完成事件（避免重复处理）
        if (videoId != null && videoId.equals(lastCompletedVideoId)) {
            // The id is kept until another video completes, so a second completion of the same
            // video in a row is ignored.
            Log.d(TAG, "Ignoring duplicate completion event for video: " + videoId);
            return;
        }

        // 检查是否是当前播放的视频（避免非当前视频的完成事件触发切换）
        Video currentVideo = dataManager != null ? dataManager.getCurrentVideo() : null;
        // When DataManager has no current video or the id is null, the completion is accepted.
        if (currentVideo != null && videoId != null && !videoId.equals(currentVideo.getId())) {
            Log.d(TAG, "Ignoring completion event for non-current video: " + videoId + ", current video: " + currentVideo.getId());
            return;
        }

        // Recorded before advancing so a duplicate event during the page change is dropped.
        lastCompletedVideoId = videoId;

        // On the last page playNext does nothing and playback just ends.
        playNext();
    }



    /**
     * 转换 dp 到 px（成员方法）
     */
    protected int dpToPx(int dp) {
        // Truncates toward zero: 5dp at density 2.625 is 13.125, so 13 px.
        return (int) (dp * displayMetrics.density);
    }

    /**
     * 带视频封面色的控制界面显示
     */
    private void applyColorToControlPanel(int color) {
        // Only the view of the current host is coloured; other pages keep their colour until they
        // become current and are coloured again.
        if (controlPanelAdapter != null) {
            // 获取当前View
            int currentHostIndex = dataManager.getCurrentHostIndex();
            HostControlView currentView = controlPanelAdapter.getView(currentHostIndex);
            if (currentView != null) {
                currentView.setDominantColor(color);
            }
        }
    }

    /**
     * 获取数据，使用差异通知机制避免重复更新
     */
    private void getDataWithChangeNotification(Bundle savedInstanceState) {
        // A saved state means restoring from DataManager's data; otherwise the data is fetched
        // from the network.
        if (savedInstanceState != null) {
            Log.d(TAG, "Restoring from saved state, skipping network fetch...");
            restoreFromSavedState(savedInstanceState);
        } else {
            Log.d(TAG, "No saved state, fetching from network...");
            fetchDataWithChangeNotification();
        }
    }

    /**
     * 从保存的状态恢复数据
     */
    private void restoreFromSavedState(Bundle savedInstanceState) {
        // Uses the hosts DataManager restored; with none, or on an error, it falls back to a
        // network fetch.
        Log.d(TAG, "Restoring from saved state - using DataManager persistent data");

        // 直接从DataManager获取已恢复的主播数据
        try {
            List<Host> hosts = dataManager.getAllHosts();
            // The UI work is posted to the main thread: the page view is logged, the pager rebuilt
            // and the playback position restored.
            if (hosts != null && !hosts.isEmpty()) {
                Log.d(TAG, "Found " + hosts.size() + " hosts in DataManager, updating adapters");

                // 更新UI，使用已恢复的数据
                runOnUiThread(() -> {
                    EventTracker.getInstance(this).trackPageView(
                            "ContentView",
                            null
                    );
                    updateVideoAdapterData();
                    restoreStateAfterDataUpdate(savedInstanceState);
                    Log.d(TAG, "Successfully restored UI from DataManager data");
                });
            } else {
                // Empty data after a restore is treated like a first start.
                Log.w(TAG, "No hosts found in DataManager, falling back to network fetch");
                fetchDataWithChangeNotification();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error restoring from DataManager: " + e.getMessage(), e);
            Log.w(TAG, "Falling back to network fetch");
            fetchDataWithChangeNotification();
        }
    }

    /**
     * 从网络获取数据并设置差异监听
     */
    private void fetchDataWithChangeNotification() {
        // A device id is required before fetching; without one the device is registered first, and
        // the fetch proceeds whether registration succeeds or fails.
        Log.d(TAG, "Fetching data from network with change notification...");
        
        // 检查deviceID是否存在,不存在则需要调用注册设备接口
        String deviceId = UserManager.getInstance().getDeviceId();
        // A null or empty id counts as missing.
        if (deviceId == null || deviceId.isEmpty()) {
            Log.d(TAG, "Device ID not found, registering device...");
            // The success path goes through fetchDataWithChangeNotificationInternal; the failure
            // path repeats the same fetch and handlers inline.
            UserManager.getInstance().registerDevice(new UserManager.DeviceRegistrationCallback() {
                @Override
                public void onSuccess(String newDeviceId) {
                    Log.d(TAG, "Device registered successfully with ID: " + newDeviceId);
                    // 设备注册成功后继续获取数据
                    fetchDataWithChangeNotificationInternal();
                }
                
                @Override
                public void onError(String errorMessage) {
                    Log.e(TAG, "Failed to register device: " + errorMessage);
                    // 设备注册失败不影响流程
                    runOnUiThread(() -> {
                        EventTracker.getInstance(MainActivity.this).trackPageView(
                                "ContentView",
                                null
                        );
                        // 直接调用 DataManager 使用差异通知机制
                        dataManager.getDataWithChangeNotification(MainActivity.this, new DataManager.DataChangeCallback() {
                            // Same handling as the internal fetch: refresh the control pages,
                            // rebuild the video pager, go to page 0 and play it 100 ms later.
                            @Override
                            public void onDataChanged(List<Host> newHosts) {
                                Log.d(TAG, "Data changed! Updating UI with " + newHosts.size() + " hosts");
                                runOnUiThread(() -> {
                                    Log.d(TAG, "Host list updated, forcing videoAdapter data refresh");
                                    // The control adapter must exist; setupControlPanelViewPager
                                    // created it in onCreate.
                                    controlPanelAdapter.notifyDataSetChanged();
                                    updateVideoAdapterData();
                                    videoViewPager.setCurrentItem(0, false);
                                    updateDataManagerState(0);
                                    updateAllControllerPlayState();
                                    // The 100 ms delay lets the rebuilt pager create page 0's
                                    // fragment.
                                    mainHandler.postDelayed(() -> playVideoAtPosition(0), 100);
                                    extractAndApplyDominantColor();
                                    Log.d(TAG, "Video adapter, control panel and playback updated with new host list");
                                });
                                Log.d(TAG, "UI updated with new data");
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "Data change notification error: " + error);
                                runOnUiThread(() -> {
                                    controlPanelAdapter.notifyDataSetChanged();
                                    updateVideoAdapterData();
                                    videoViewPager.setCurrentItem(0, false);
                                    updateDataManagerState(0);
                                    updateAllControllerPlayState();
                                    // On errors playback of page 0 starts at once from whatever
                                    // data DataManager holds.
                                    playVideoAtPosition(0);
                                });
                            }
                        });
                    });
                }
            });
        } else {
            // deviceID已存在,直接获取数据
            fetchDataWithChangeNotificationInternal();
        }
    }
    
    /**
     * 内部方法:执行实际的数据获取
     */
    private void fetchDataWithChangeNotificationInternal() {
        // Everything, including the call to DataManager, runs on the main thread because
        // registration callbacks may arrive on another thread.
        runOnUiThread(() -> {
            EventTracker.getInstance(this).trackPageView(
                    "ContentView",
                    null
            );

            // DataManager reports new host data through onDataChanged and failures through
            // onError.
            dataManager.getDataWithChangeNotification(this, new DataManager.DataChangeCallback() {
                @Override
                public void onDataChanged(List<Host> newHosts) {
                    Log.d(TAG, "Data changed! Updating UI with " + newHosts.size() + " hosts");
                    runOnUiThread(() -> {
                        // 强制更新适配器数据，确保 HostControlViewPagerAdapter 也获取最新的 hosts 列表
                        Log.d(TAG, "Host list updated, forcing videoAdapter data refresh");

                        // Control pages are refreshed first so their count matches the new host
                        // list before the video pager is rebuilt.
                        controlPanelAdapter.notifyDataSetChanged();
                        updateVideoAdapterData();

                        // 强制恢复到第一个视频并确保播放正常
                        videoViewPager.setCurrentItem(0, false);
                        updateDataManagerState(0);
                        updateAllControllerPlayState();
                        // Page 0 plays after 100 ms so its fragment exists; DataManager's index is
                        // already set to 0.
                        mainHandler.postDelayed(() -> playVideoAtPosition(0), 100);

                        // 提取并应用主导色
                        extractAndApplyDominantColor();

                        Log.d(TAG, "Video adapter, control panel and playback updated with new host list");
                    });
                    Log.d(TAG, "UI updated with new data");
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "Data change notification error: " + error);
                    runOnUiThread(() -> {
                        // On fetch errors both pagers are refreshed from whatever DataManager
                        // currently holds, and the first video starts.
                        controlPanelAdapter.notifyDataSetChanged();
                        updateVideoAdapterData();
                        videoViewPager.setCurrentItem(0, false);
                        updateDataManagerState(0);
                        updateAllControllerPlayState();
                        playVideoAtPosition(0);
                    });
                }
            });
        });
    }

    /**
     * 检查并显示首次引导
     */
    private void checkAndShowFirstTimeGuide() {
        // The guide's flag is written only when the overlay is dismissed, so a guide that was
        // never closed shows again on the next start.
        boolean guideShown = sharedPreferences.getBoolean(KEY_FIRST_TIME_GUIDE_SHOWN, false);
        if (!guideShown) {
            // 延迟5秒后显示引导，确保播放信息已显示
            mainHandler.postDelayed(() -> {
                showFirstTimeGuide();
            }, 5000);
        }
    }

    /**
     * 显示首次引导遮罩层
     */
    private void showFirstTimeGuide() {
        // The overlay goes into the content view, below the bubbles that are added to the decor
        // view.
        if (isGuideShowing) return;
        isGuideShowing = true;
        guideOverlay = getLayoutInflater().inflate(R.layout.first_time_guide_overlay, null);

        // 获取四个方向的箭头ImageView
        ImageView swipeLeftArrow = guideOverlay.findViewById(R.id.swipe_left_arrow);
        ImageView swipeRightArrow = guideOverlay.findViewById(R.id.swipe_right_arrow);
        ImageView swipeUpArrow = guideOverlay.findViewById(R.id.swipe_up_arrow);
        ImageView swipeDownArrow = guideOverlay.findViewById(R.id.swipe_down_arrow);

        // 设置遮罩层点击事件
        guideOverlay.setOnClickListener(v -> hideGuideOverlay());

        // 添加到根视图
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        // The overlay fills the content view and any tap on it closes it.
        rootView.addView(guideOverlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        //启动四个方向的引导动画
        startArrowShakeAnimation(swipeLeftArrow, swipeRightArrow, swipeUpArrow, swipeDownArrow);

        // 启动渐显动画
        guideOverlay.setAlpha(0f);
        // The overlay grows from 95 percent size while fading in over 400 ms.
        guideOverlay.setScaleX(0.95f);
        guideOverlay.setScaleY(0.95f);
        guideOverlay.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(400)
                .start();
    }

    /**
     * 隐藏引导遮罩层
     */
    private void hideGuideOverlay() {
        // Fades the overlay out over 300 ms and, 400 ms after the call, smooth-scrolls the control
        // pager to the next host, wrapping: host 2 of 3 moves to 0.
        if (guideOverlay == null) return;

        Log.d(TAG, "Hiding guide overlay");
        // 延迟触发控制面板切换
        mainHandler.postDelayed(() -> {
            // The demonstration switch needs at least two hosts.
            if (dataManager != null && dataManager.getAllHosts().size() > 1 && controlPanelViewPager != null) {
                int currentHostIndex = dataManager.getCurrentHostIndex();
                // The modulo wraps the last host back to the first.
                int nextHostIndex = (currentHostIndex + 1) % dataManager.getAllHosts().size();

                isUserSwitchingHost = true;
                Log.d(TAG, "Guide: Smooth switching control panel from host " + currentHostIndex + " to " + nextHostIndex);

                // 触发ViewPager的平滑切换
                controlPanelViewPager.setCurrentItem(nextHostIndex, true);
            }
        }, 400);

        // 执行fade out动画
        guideOverlay.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(() -> {
                    // 从DecorView中移除引导层
                    ViewGroup rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
                    // The flag and the guide state are written only after the fade, together with
                    // the removal.
                    rootView.removeView(guideOverlay);
                    guideOverlay = null;
                    isGuideShowing = false;

                    // 标记首次引导已显示
                    sharedPreferences.edit().putBoolean(KEY_FIRST_TIME_GUIDE_SHOWN, true).apply();
                })
                .start();
    }

    /**
     * 启动"上划列表"引导动画
     */
    private void startSwipeUpAnimation(View icon) {
        // Moves the icon 20 px up with an overshoot and back, 800 ms each way, and repeats while
        // the guide shows at step 0.
        if (icon == null) return;

        // 定义动画：向上移动再回到原位
        icon.animate()
                .translationY(-20f)
                .setDuration(800)
                .setInterpolator(new OvershootInterpolator())
                .withEndAction(() -> {
                    // 回到原位
                    icon.animate()
                            .translationY(0f)
                            .setDuration(800)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .withEndAction(() -> {
                                // 循环动画：继续再次动画
                                if (isGuideShowing && currentGuideStep == 0) {
                                    startSwipeUpAnimation(icon);
                                }
                            })
                            .start();
                })
                .start();
    }

    /**
     * 启动"左滑换人"引导动画
     */
    private void startSwipeLeftAnimation(View icon) {
        // Moves the icon 20 px left and back, 800 ms each way, and repeats while the guide shows
        // at step 1.
        if (icon == null) return;

        // 定义动画：向左移动再回到原位
        icon.animate()
                .translationX(-20f)
                .setDuration(800)
                .setInterpolator(new OvershootInterpolator())
                .withEndAction(() -> {
                    // 回到原位
                    icon.animate()
                            .translationX(0f)
                            .setDuration(800)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .withEndAction(() -> {
                                // 循环动画：继续再次动画
                                if (isGuideShowing && currentGuideStep == 1) {
                                    startSwipeLeftAnimation(icon);
                                }
                            })
                            .start();
                })
                .start();
    }

    /**
     * 启动四个箭头的晃动动画（轻微左右/上下移动）
     */
    private void startArrowShakeAnimation(ImageView leftArrow, ImageView rightArrow, 
                                          ImageView upArrow, ImageView downArrow) {
        // 晃动幅度与时长
        float shakeDistance = 6f; // 晃动幅度：6像素
        // Each movement lasts 1.2 s, so one loop of the left arrow takes 2.4 s.
        long shakeDuration = 1200; // 每个动作1.2秒

        // 左箭头和右箭头：左右轻微移动（相位相反）
        if (leftArrow != null && rightArrow != null) {
            // The loop is driven by the left arrow alone: out by -6 px, back to +6 px, then the
            // whole method runs again while the guide is showing.
            leftArrow.animate()
                    .translationX(-shakeDistance)
                    .setDuration(shakeDuration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(() -> {
                        leftArrow.animate()
                                .translationX(shakeDistance)
                                .setDuration(shakeDuration)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .withEndAction(() -> {
                                    // 循环动画
                                    if (isGuideShowing) {
                                        startArrowShakeAnimation(leftArrow, rightArrow, upArrow, downArrow);
                                    }
                                })
                                .start();
                    })
                    .start();

            // The right arrow moves to +6 px each cycle without its own end action.
            rightArrow.animate()
                    .translationX(shakeDistance)
                    .setDuration(shakeDuration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }

        // 上箭头和下箭头：上下轻微移动（相位相反）
        if (upArrow != null && downArrow != null) {
            // The up arrow moves to -6 px and the down arrow to +6 px on each call.
            upArrow.animate()
                    .translationY(-shakeDistance)
                    .setDuration(shakeDuration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();

            downArrow.animate()
                    .translationY(shakeDistance)
                    .setDuration(shakeDuration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }
    }

    /**
     * 设置OnBackPressedDispatcher以处理返回按键
     */
    private void setupOnBackPressedDispatcher() {
        // Back handling follows a priority order: guide, then drawer, then expanded panel, then
        // letter popup, then exit. With the drawer open and the popup visible, back closes only
        // the drawer.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is always enabled, so the system back action never finishes the
                // activity directly.
                if (isGuideShowing) {
                    hideGuideOverlay();
                } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else if (controlPanelAdapter != null && controlPanelAdapter.isViewExpanded()) {
                    // 播放控制部分展开，收起展开部分
                    int currentHostIndex = dataManager.getCurrentHostIndex();
                    HostControlView currentView = controlPanelAdapter.getView(currentHostIndex);
                    if (currentView != null) {
                        currentView.collapsePanel();
                    } else {
                        // 如果获取不到view，直接设置状态
                        controlPanelAdapter.setViewExpanded(false);
                    }
                } else if (isLetterPopupVisible) {
                    hideLetterPopup();
                } else if (isExitDialogShowing) {
                    confirmExit();
                } else {
                    showExitConfirmDialog();
                }
            }
        };
        // Bound to this activity's lifecycle, so the callback is active only while it is started.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void setupDeepLinkListener() {
        // Each action closes the drawer first and waits 300 ms before opening its target.
        DeepLinkManager.getInstance().setListener(new DeepLinkManager.DeepLinkListener() {
            @Override
            public void onOpenLetter(String source) {
                // 预填内容：经草稿路径放入信件输入框
                if (source != null && !source.isEmpty()) {
                    // A prefilled text becomes the draft, which showLetterPopup then restores; if
                    // the popup is already open, the draft is written but not put into the open
                    // box.
                    getSharedPreferences("zoocast_prefs", MODE_PRIVATE).edit().putString(LETTER_DRAFT_KEY, source).apply();
                }
                // The drawer is closed before the popup opens.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                // The 300 ms delay lets the drawer start closing before the popup is added.
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    showLetterPopup();
                }, 300);
            }

            @Override
            public void onOpenAsset() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    openVipBenefits();
                }, 300);
            }

            @Override
            public void onOpenSettings() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    openSettings();
                }, 300);
            }

            @Override
            public void onCloseDrawer() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }

            @Override
            public void onOpenHostDetail(String hostId) {
                Log.d("DeepLink", "onOpenHostDetail called with hostId: " + hostId);
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    Log.d("DeepLink", "Closing drawer...");
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                if (hostId != null) {
                    Log.d("DeepLink", "Searching for host: " + hostId);
                    // The host is found by id in list order and the first match is switched to 500
                    // ms later; an unknown id does nothing.
                    for (int i = 0; i < dataManager.getAllHosts().size(); i++) {
                        Host host = dataManager.getAllHosts().get(i);
                        Log.d("DeepLink", "Checking host " + i + ": id=" + host.getId() + ", name=" + host.getName());
                        if (hostId.equals(host.getId())) {
                            Log.d("DeepLink", "Found match at index: " + i + ", switching to this host...");
                            final int targetIndex = i;
                            // switchToHostFirstVideo does not move the control pager itself; it
                            // calls updateControlPanel, which scrolls the pager to DataManager's
                            // current host.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    switchToHostFirstVideo(targetIndex);
                                }
                            }, 500);
                            Log.d("DeepLink", "Host switch completed!");
                            break;
                        }
                    }
                } else {
                    Log.e("DeepLink", "hostId is null!");
                }
            }
        });
    }

    /**
     * 显示退出确认对话框
     */
    private void showExitConfirmDialog() {
        // Nothing here keeps a reference to the dialog; after 2 s only the flag and timer are
        // cleared, so a back press after that opens the dialog again instead of exiting.
        if (isExitDialogShowing) {
            return; // 防止重复显示
        }

        // While set, the back handler calls confirmExit instead.
        isExitDialogShowing = true;
        DialogUtil.showPermissionDialog(
            this,
            "退出应用",
            "退出将停止播放，是否确认退出？",
            "确定停止播放",
            "取消",
            (dialog, which) -> {
                confirmExit();
            },
            (dialog, which) -> {
                hideExitConfirmDialog();
            }
        );

        // 设置2秒后自动消失
        exitDialogAutoHideRunnable = () -> {
            hideExitConfirmDialog();
        };
        // The timer runs on exitDialogHandler and is removed by hideExitConfirmDialog.
        exitDialogHandler.postDelayed(exitDialogAutoHideRunnable, 2000);
        Log.d(TAG, "Exit confirm dialog shown, will auto-hide in 2 seconds");
    }

    /**
     * 隐藏退出确认对话框
     */
    private void hideExitConfirmDialog() {
        // Returns at once when no exit dialog is marked as showing.
        if (!isExitDialogShowing) {
            return;
        }

        // Clears the flag and cancels the pending timer; the dialog shown by DialogUtil is not
        // touched.
        isExitDialogShowing = false;
        if (exitDialogAutoHideRunnable != null) {
            exitDialogHandler.removeCallbacks(exitDialogAutoHideRunnable);
            exitDialogAutoHideRunnable = null;
        }
        Log.d(TAG, "Exit confirm dialog hidden");
    }

    /**
     * 确认退出应用
     */
    private void confirmExit() {
        // Stops the active player before finishing; onDestroy then releases every player and stops
        // the audio service.
        Log.d(TAG, "User confirmed exit, stopping playback and service");

        // The exit flag and timer are cleared before the activity finishes.
        hideExitConfirmDialog();

        // 停止播放
        try {
            if (currentVideoFragment != null) {
                currentVideoFragment.forceStopPlayback();
            }
            Log.d(TAG, "Playback stopped and resources cleaned up");
        } catch (Exception e) {
            Log.e(TAG, "Error stopping playback: " + e.getMessage(), e);
        }

        // 关闭应用
        finish();
    }

    /**
     * Returns the default description.
     */
    @Override
    public CharSequence onCreateDescription() {
        return super.onCreateDescription();
    }

    /**
     * 停止AudioPlaybackService服务
     */
    private void stopAudioPlaybackService() {
        // Stopping a service that is not running does nothing; any exception is logged.
        try {
            Intent serviceIntent = new Intent(this, AudioPlaybackService.class);
            stopService(serviceIntent);
            Log.d(TAG, "AudioPlaybackService stopped");
        } catch (Exception e) {
            Log.e(TAG, "Error stopping AudioPlaybackService: " + e.getMessage(), e);
        }
    }

    /**
     * 检查并请求通知权限（Android 13+）
     */
    private void checkAndRequestNotificationPermission() {
        // Android 13 (API 33) 及以上版本需要通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 notifications need no runtime permission and nothing is requested.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // 权限未授予，检查是否需要显示说明
                Log.d(TAG, "Notification permission not granted, requesting permission");
                
                // A true rationale result means the user refused before without choosing not to be
                // asked again, so an explanation comes first.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    // 用户之前拒绝过权限，显示说明对话框
                    showNotificationPermissionRationale();
                } else {
                    // 直接请求权限
                    requestNotificationPermission();
                }
            } else {
                Log.d(TAG, "Notification permission already granted");
            }
        } else {
            Log.d(TAG, "Notification permission not required for Android version: " + Build.VERSION.SDK_INT);
        }
    }

    /**
     * 请求通知权限
     */
    private void requestNotificationPermission() {
        // The result arrives in onRequestPermissionsResult under
        // NOTIFICATION_PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(
                this,
                NOTIFICATION_PERMISSIONS,
                NOTIFICATION_PERMISSION_REQUEST_CODE
        );
    }

    /**
     * 显示通知权限说明对话框
     */
    private void showNotificationPermissionRationale() {
        // Granting from the explanation dialog opens the system request; declining shows a toast.
        DialogUtil.showPermissionDialog(
            this,
            "需要通知权限",
            "ZooCast需要通知权限来显示播放状态和控制通知。\n\n" +
            "这些通知可以:\n" +
            "• 显示当前播放的视频信息\n" +
            "• 提供播放控制按钮\n" +
            "• 快速返回应用",
            "授予权限",
            "取消",
            (dialog, which) -> {
                requestNotificationPermission();
            },
            (dialog, which) -> {
                Log.d(TAG, "User declined notification permission");
                DialogUtil.showToast(this, "可以在设置中手动开启通知权限");
            }
        );
    }

    /**
     * Only the notification request is handled; other request codes just reach the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only this code is handled here.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, counts as denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Notification permission granted by user");
                DialogUtil.showToast(this, "通知权限已授予");
            } else {
                Log.d(TAG, "Notification permission denied by user");
                
                // 检查是否需要显示设置引导
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    // 用户选择了"不再询问"，引导到设置页面
                    showNotificationPermissionDeniedDialog();
                } else {
                    DialogUtil.showToast(this, "需要通知权限才能显示播放通知");
                }
            }
        }
    }

    /**
     * 显示权限被拒绝的对话框，引导用户到设置页面
     */
    private void showNotificationPermissionDeniedDialog() {
        // Offers to open the app's system settings page.
        DialogUtil.showPermissionDialog(
            this,
            "通知权限被拒绝",
            "您已拒绝通知权限。如需接收播放通知，请前往:\n\n" +
            "设置 → 应用 → ZooCast → 通知权限\n\n" +
            "并开启通知权限",
            "去设置",
            "稍后再说",
            (dialog, which) -> {
                openAppSettings();
            },
            (dialog, which) -> {
                Log.d(TAG, "User chose to set permission later");
            }
        );
    }

    /**
     * 打开应用系统设置页面
     */
    private void openAppSettings() {
        // Opens the system page for this package, where permissions can be changed.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI tells the settings screen which app to show.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * 保存应用状态，以便后台或旋转屏幕时恢复当前播放的视频和主播。
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the active fragment's position and duration in milliseconds; without an active
        // fragment the position is stored as 0.
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState called");
        
        try {
            // Exceptions are logged and the state keeps whatever was written before them.
            if (dataManager != null && currentVideoFragment != null) {
                long currentPosition = currentVideoFragment.getCurrentPosition();
                long duration = currentVideoFragment.getDuration();
                
                // 保存播放位置信息用于恢复
                outState.putLong(STATE_PLAYBACK_POSITION, currentPosition);
                // The duration is stored alongside the position.
                outState.putLong("state_duration", duration);
                
                Log.d(TAG, String.format("Saved playback position: %d/%d", currentPosition, duration));
            } else {
                // A restore with position 0 starts the video from its beginning.
                outState.putLong(STATE_PLAYBACK_POSITION, 0);
                Log.d(TAG, "No current video fragment, saved position as 0");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving instance state: " + e.getMessage(), e);
        }
    }

    /**
     * 恢复播放状态 - 此函数主要用于日志记录。
     * 实际的恢复逻辑由 getDataWithChangeNotification 处理，以确保时序正确。
     * @param savedInstanceState 包含先前状态的Bundle
     */
    private void restorePlaybackState(@Nullable Bundle savedInstanceState) {
        // Only logs; the restore work runs in restoreFromSavedState after DataManager's data is in
        // place.
        Log.d(TAG, "restorePlaybackState called - actual restoration handled by getDataWithChangeNotification");
    }

    /**
     * 在数据更新后恢复状态
     * 此方法只在从缓存恢复（savedInstanceState 不为 null）时被调用
     */
    private void restoreStateAfterDataUpdate(@Nullable Bundle savedInstanceState) {
        // Finds the video PlayerFactory last played in the current host's list, selects that page
        // and, if its player was still playing, seeks to the saved position and plays after 1
        // second; otherwise page 0 is selected.
        try {
            // 获取当前播放的视频
            PlayerFactory playerFactory = PlayerFactory.getInstance(this);
            // PlayerFactory outlives this activity, so its current video and player describe what
            // played before recreation.
            Video currentVideo = playerFactory.getCurrentVideo();
            PlayerFactory.PlayerHolder currentPlayerHolder = playerFactory.getCurrentPlayerHolder();
            
            // 检查播放器的实际播放状态
            boolean isCurrentlyPlaying = (currentPlayerHolder != null && 
                                        currentPlayerHolder.getPlayer() != null && 
                                        currentPlayerHolder.getPlayer().isPlaying());
            
            // The video is matched by URL, not id.
            if (currentVideo != null) {
                String currentVideoUrl = currentVideo.getVideoUrl();
                Log.d(TAG, "Current video from PlayerFactory: " + currentVideoUrl + ", playing: " + isCurrentlyPlaying);
                
                // 找到这个视频在主播列表中的全局索引
                int globalVideoIndex = findVideoIndexByUrl(currentVideoUrl);
                
                // -1 means the URL is not in the current host's list.
                if (globalVideoIndex >= 0) {
                    // 找到了匹配的视频，直接设置位置，无需动画
                    videoViewPager.setCurrentItem(globalVideoIndex, false);
                    updateDataManagerState(globalVideoIndex);
                    Log.d(TAG, "Found video at global index: " + globalVideoIndex);
                    
                    // 处理播放状态:
                    // 1. 如果之前是播放状态，退出重入则自动播放
                    if (isCurrentlyPlaying) {
                        // The saved Bundle is non-null here because this method is only reached
                        // from restoreFromSavedState.
                        mainHandler.postDelayed(() -> {
                            restoreAndContinuePlayback(savedInstanceState.getLong(STATE_PLAYBACK_POSITION, 0L));
                        }, 1000); // 延迟1秒确保UI稳定
                    }
                    // 2. 如果之前是暂停状态，退出重入则保持暂停状态
                    
                } else {
                    // 当前播放的视频不在主播列表中，从第一个开始（无动画）
                    Log.w(TAG, "Current video not found in host list, starting from first video");
                    // An unknown video falls back to page 0 without starting playback.
                    videoViewPager.setCurrentItem(0, false);
                    updateDataManagerState(0);
                }
            } else {
                // 没有当前视频信息，从第一个开始（无动画）
                Log.d(TAG, "No current video in PlayerFactory, starting from first video");
                videoViewPager.setCurrentItem(0, false);
                updateDataManagerState(0);
            }
            
            // 提取并应用主导色
            extractAndApplyDominantColor();
            
            Log.d(TAG, "Restored playback state - playing: " + isCurrentlyPlaying);
        } catch (Exception e) {
            Log.e(TAG, "Error restoring state after data update: " + e.getMessage(), e);
            // 出错时默认到第一个视频（无动画）
            videoViewPager.setCurrentItem(0, false);
            updateDataManagerState(0);
        }
    }

    /**
     * 根据视频URL查找视频在主播播放列表中的索引
     * 
     * @param videoUrl 要查找的视频URL
     * @return 视频在当前主播列表中的索引，如果未找到则返回-1
     */
    private int findVideoIndexByUrl(String videoUrl) {
        // A null or empty URL cannot match anything.
        if (videoUrl == null || videoUrl.isEmpty()) {
            return -1;
        }
        
        // The index counts within the current host's list, whose videos are the pager's pages: its
        // second video is 1. Returns -1 for a null or empty URL, or no match there.
        int globalIndex = 0;
        // Hosts other than the current one are skipped, compared by reference with DataManager's
        // current host.
        for (Host host : dataManager.getAllHosts()) {
            // Reference comparison: an equal host object that is not the same instance is skipped.
            if (host != dataManager.getCurrentHost()) {
                continue;
            }
            for (Video video : host.getVideos()) {
                if (videoUrl.equals(video.getVideoUrl())) {
                    Log.d(TAG, "Found matching video at global index " + globalIndex + 
                                " in host: " + host.getName());
                    return globalIndex;
                }
                globalIndex++;
            }
        }
        
        return -1; // 没有找到匹配的视频
    }

    /**
     * 恢复并继续播放视频
     * 跳转到保存的位置后继续播放
     */
    private void restoreAndContinuePlayback(long savedPosition) {
        // Needs an active fragment and a current video in DataManager; otherwise nothing happens.
        try {
            if (currentVideoFragment != null && dataManager != null) {
                Video currentVideo = dataManager.getCurrentVideo();
                if (currentVideo != null) {
                    String currentVideoUrl = currentVideoFragment.getVideo() != null ? currentVideoFragment.getVideo().getVideoUrl() : null;
                    
                    // 验证当前播放的视频与恢复的视频是否一致
                    if (currentVideoUrl != null && currentVideoUrl.equals(currentVideo.getVideoUrl())) {
                        // When the fragment already holds the restored video, it seeks first and
                        // plays 500 ms later.
                        Log.d(TAG, "Same video detected, seeking to position: " + savedPosition);
                        
                        // 跳转到保存位置
                        currentVideoFragment.seekTo(savedPosition);

                        // 跳转后短时间延迟再继续播放，确保seek操作完成
                        mainHandler.postDelayed(() -> {
                            // The fragment reference is read again when the delay ends, since a
                            // host switch may have cleared it.
                            if (currentVideoFragment != null) {
                                currentVideoFragment.playVideo();
                                Log.d(TAG, "Resumed playback from saved position");
                            }
                        }, 500);
                    } else {
                        Log.d(TAG, "Different video detected, starting new playback");
                        // 不同视频，从头开始播放
                        if (currentVideoFragment != null) {
                            // A different video is loaded into the fragment and played from its
                            // start; the saved position is not used.
                            currentVideoFragment.updateVideo(currentVideo);
                            currentVideoFragment.playVideo();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error restoring playback: " + e.getMessage(), e);
        }
    }

    /**
     * Shows a toast through DialogUtil with this activity as context.
     */
    private void showToast(String s) {
        DialogUtil.showToast(this, s);
    }

    /**
     * Length filter that caps the box at maxLength characters, except that any edit leaving the
     * text with the fixed marker string anywhere in it is accepted whole.
     */
    public static class ConditionalLengthFilter implements InputFilter {
        /**
         * Maximum number of characters the box may hold when the marker is absent.
         */
        private final int maxLength;

        public ConditionalLengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        /**
         * Returns null to accept the input unchanged, "" to reject it, or a shorter prefix of the
         * input.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The marker check uses the existing text with the whole source appended, wherever the
            // insertion really happens.
            String currentText = (dest.subSequence(0, dest.length()) + source.toString());
            if (currentText.contains("UklGRp59JgBXQVZFZm10IBA")) {
                return null;
            }
            // Space left after removing the replaced range: inserting "abcdefgh" into 95
            // characters with no selection leaves 100 - 95 = 5, so "abcde" is kept; replacing 3
            // selected characters of a full 100 leaves 3.
            int remainingLength = maxLength - (dest.length() - (dend - dstart));

            // A full box with nothing selected rejects any input.
            if (remainingLength <= 0) {
                return "";
            }

            // Input that fits is accepted as is; longer input is cut to the first remaining
            // characters.
            if (remainingLength >= end - start) {
                return null;
            } else {
                // 截取允许的最大字符数
                return source.subSequence(start, start + remainingLength);
            }
        }
    }

}
