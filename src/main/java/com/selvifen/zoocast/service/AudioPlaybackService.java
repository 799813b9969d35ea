/*
 * Runs background playback for whichever ExoPlayer PlayerFactory reports as current, and keeps one
 * foreground media notification, a MediaSessionCompat and system audio focus in step with it.
 * onCreate registers a factory listener that stores the player in currentPlayer and posts or
 * removes the notification. Notification buttons come back as service intents to onStartCommand,
 * and session callbacks call the same play, pause, seek and stop methods. Each notification post
 * is checked against a text key in notificationTag, so an identical state is not posted twice.
 * Covers load on a worker thread into a one-entry cache, and a finished load reposts the
 * notification from the main thread.
 */
package com.selvifen.zoocast.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;
import com.bumptech.glide.Glide;

/**
 * Runs as a started foreground service. currentPlayer stays null until the factory listener or
 * observePlayerState supplies a player, and every control method checks it before acting.
 */
public class AudioPlaybackService extends Service {
    private static final String TAG = "AudioPlaybackService";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback_channel";
    /**
     * startForeground and notify both use this id, so each post replaces the single notification
     * instead of adding another, and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1001;

    private PlayerFactory playerFactory;
    private ExoPlayer currentPlayer;

    private NotificationManager notificationManager;
    /**
     * Key built from the title, subtitle, play state, video id and whether the cover is cached. A
     * post is skipped when the new key matches this one ignoring case, and resetting it to empty
     * forces the next post through.
     */
    private String notificationTag = "";

    // 封面缓存
    private String currentCoverUrl;
    /**
     * One-entry cache: the bitmap is only valid for currentCoverUrl. Both fields are cleared
     * before a new load starts and set together on the main thread when it finishes.
     */
    private Bitmap currentCoverBitmap;

    // MediaSession管理
    private MediaSessionCompat mediaSession;

    // 音频焦点管理
    private AudioManager audioManager;
    private boolean hasAudioFocus = false;
    /**
     * Set only when a loss actually paused a playing player; the next AUDIOFOCUS_GAIN reads it to
     * decide whether to resume.
     */
    private boolean wasPlayingWhenLostFocus = false; // 记录失去焦点前的播放状态
    /**
     * Built on the first request on API 26+ and kept, so abandonAudioFocusRequest can pass the
     * same object; abandonAudioFocus nulls it so the next request builds a new one.
     */
    private AudioFocusRequest audioFocusRequest;

    // 音频焦点变化监听器
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // The loss cases pause and remember that playback was running, the duck case
                    // only lowers the volume, and the gain cases undo both.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.d(TAG, "Audio focus gained");
                            hasAudioFocus = true;
                            // The end of a duck also arrives as AUDIOFOCUS_GAIN, so full volume comes back here.
                            if (currentPlayer != null) {
                                currentPlayer.setVolume(1.0f);
                            }
                            // 如果之前有播放，现在恢复播放
                            if (wasPlayingWhenLostFocus && currentPlayer != null) {
                                currentPlayer.play();
                                // 更新媒体会话状态
                                updateMediaSession();
                                // 更新通知
                                Video currentVideo = playerFactory.getCurrentVideo();
                                if (currentVideo != null) {
                                    String title = currentVideo.getTitle();
                                    String subtitle = "ZooCast";
                                    updateNotification(title, subtitle, true, currentVideo);
                                }
                                Log.d(TAG, "Resumed playback after gaining audio focus");
                            }
                            // Cleared on every gain, so one loss leads to at most one automatic
                            // resume.
                            wasPlayingWhenLostFocus = false;
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            Log.d(TAG, "Audio focus lost permanently");
                            // The flag is cleared here, so the next play() asks AudioManager for
                            // focus again instead of short-circuiting.
                            hasAudioFocus = false;
                            // 记录当前播放状态
                            if (currentPlayer != null && currentPlayer.isPlaying()) {
                                wasPlayingWhenLostFocus = true;
                                // 暂停播放
                                currentPlayer.pause();
                                // 更新媒体会话状态
                                updateMediaSession();
                                // 更新通知
                                Video currentVideo = playerFactory.getCurrentVideo();
                                if (currentVideo != null) {
                                    String title = currentVideo.getTitle();
                                    String subtitle = "ZooCast";
                                    updateNotification(title, subtitle, false, currentVideo);
                                }
                                Log.d(TAG, "Paused playback due to permanent audio focus loss");
                            }
                            break;

                        // hasAudioFocus stays true in this case, so requestAudioFocus returns at
                        // once during a transient loss without asking the system.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Log.d(TAG, "Audio focus lost temporarily");
                            // 暂时失去焦点（如来电话）
                            if (currentPlayer != null && currentPlayer.isPlaying()) {
                                wasPlayingWhenLostFocus = true;
                                currentPlayer.pause();
                                // 更新媒体会话状态
                                updateMediaSession();
                                // 更新通知
                                Video currentVideo = playerFactory.getCurrentVideo();
                                if (currentVideo != null) {
                                    String title = currentVideo.getTitle();
                                    String subtitle = "ZooCast";
                                    updateNotification(title, subtitle, false, currentVideo);
                                }
                                Log.d(TAG, "Paused playback due to temporary audio focus loss");
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            Log.d(TAG, "Audio focus lost transiently (can duck)");
                            // 可以降低音量继续播放
                            if (currentPlayer != null && currentPlayer.isPlaying()) {
                                // 降低音量到20%
                                currentPlayer.setVolume(0.2f);
                                Log.d(TAG, "Reduced volume to 20% for ducking");
                            }
                            break;

                        // Both transient gain codes are treated like the end of a duck: volume
                        // goes back to full, with no resume and no change to hasAudioFocus.
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            Log.d(TAG, "Audio focus regained from ducking");
                            // 恢复正常音量
                            if (currentPlayer != null) {
                                currentPlayer.setVolume(1.0f);
                                Log.d(TAG, "Restored volume to 100%");
                            }
                            break;

                        default:
                            Log.w(TAG, "Unknown audio focus change: " + focusChange);
                            break;
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "AudioPlaybackService onCreate");

        // Order matters here. The managers must exist before requestAudioFocus and
        // createNotificationChannel use them, and the channel must exist before any notification
        // is posted on API 26+. The session must exist before observePlayerState builds a
        // notification, so that it gets MediaStyle.
        playerFactory = PlayerFactory.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // 请求初始音频焦点
        requestAudioFocus();
        createNotificationChannel();
        createMediaSessionIfNull();
        observePlayerState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "AudioPlaybackService onStartCommand");
        // Re-activates the session on every start command and builds one if none exists.
        createMediaSessionIfNull();

        // A START_STICKY restart can deliver a null intent; then no action runs and only the
        // session state is refreshed.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // Toggles on the live player state, not on the icon shown, so an outdated
                // notification button still does the right thing.
                case "ACTION_PLAY_PAUSE":
                    if (currentPlayer != null && currentPlayer.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                    break;
                // Next and previous seek within the current item rather than change items; see
                // skipToNext and skipToPrevious.
                case "ACTION_NEXT":
                    skipToNext();
                    break;
                case "ACTION_PREVIOUS":
                    skipToPrevious();
                    break;
                // Reposts with the current state; updateNotification skips the post if the key is
                // unchanged.
                case "ACTION_UPDATE_PLAY_STATUS":
                    Video currentVideo = playerFactory.getCurrentVideo();
                    if (currentVideo != null) {
                        String title = currentVideo.getTitle();
                        String subtitle = "ZooCast";
                        updateNotification(title, subtitle, currentPlayer != null && currentPlayer.isPlaying(), currentVideo);
                    }
                    break;
            }
            // Asks for focus again when playback is running after the action; this returns at once
            // while hasAudioFocus is set.
            if(currentPlayer != null && currentPlayer.isPlaying()) {
                requestAudioFocus();
            }
        }

        // Runs even with no action, so a bare start still refreshes the session's playback state.
        updateMediaSession();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven only through start intents
        // and session callbacks.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "AudioPlaybackService onDestroy");

        // 释放音频焦点
        abandonAudioFocus();
        // The factory outlives the service; onCreate sets the listener again.
        playerFactory.setPlayerListener(null);

        // 释放MediaSession
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        // Clearing the key after removal lets a later post go through even when the state is
        // identical.
        stopForeground(true);
        notificationTag = "";
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void createNotificationChannel() {
        // Channels exist only on API 26+. Low importance with no sound, vibration or badge keeps
        // the frequent play and pause reposts quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "音频播放",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("音频播放控制");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createMediaSessionIfNull() {
        if (mediaSession == null) {
            // 创建MediaSession
            mediaSession = new MediaSessionCompat(this, "AudioPlaybackService");
            // With these flags the session receives hardware media buttons and controller
            // commands, and the callback below maps them onto this service's methods.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // 设置MediaSession回调
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    // Delegating to the default handler lets the compat session turn key events
                    // into onPlay, onPause and the skip callbacks.
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }

                @Override
                public void onPlay() {
                    play();
                }

                @Override
                public void onPause() {
                    pause();
                }

                @Override
                public void onSkipToNext() {
                    skipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    skipToPrevious();
                }

                @Override
                public void onSeekTo(long pos) {
                    seekTo(pos);
                }

                @Override
                public void onStop() {
                    stop();
                }
            });
        }
        // Called on every invocation, not only after creation.
        mediaSession.setActive(true);
    }

    private void observePlayerState() {
        if (playerFactory != null) {
            // Replaces any earlier listener on the shared factory; onDestroy clears it.
            playerFactory.setPlayerListener(new PlayerFactory.PlayerListener() {
                @Override
                public void onCurrentPlayerChanged(Player player, String videoTitle, String videoCategory, Video video) {
                    // Stored before the null-video check, so later controls act on the new player
                    // even when no notification can be built.
                    currentPlayer = (ExoPlayer) player;
                    boolean isPlaying = currentPlayer != null && currentPlayer.isPlaying();
                    if(video == null) {
                        Log.w(TAG, "Video is null in onCurrentPlayerChanged, skipping notification update");
                        return;
                    }

                    // A null cover URL becomes empty, so the comparison below cannot throw and
                    // counts the cover as not cached.
                    String imageUrl = video.getCoverImageUrl() != null ? video.getCoverImageUrl() : "";
                    // Worked example: videoTitle "a", videoCategory "b", playing, id "7", cover not cached
                    // gives "abtrue7false". Once the cover is cached the key ends in "true", so
                    // the same video is posted again.
                    String tag = videoTitle + videoCategory + isPlaying + video.getId()
                            + (imageUrl.equals(currentCoverUrl) && currentCoverBitmap != null);
                    // An unchanged key means the notification already shows this state.
                    if(!tag.equalsIgnoreCase(notificationTag)) {
                        notificationTag = tag;
                        // 当前播放器变化时更新通知
                        if (currentPlayer != null) {
                            // startForeground is used here, not notify, so a player change
                            // promotes the service to the foreground while replacing the same
                            // notification.
                            Log.d(TAG, "Current player changed, updating notification");
                            // 开启前台服务
                            startForeground(NOTIFICATION_ID, createNotification(videoTitle, videoCategory, isPlaying, video));
                        } else {
                            Log.d(TAG, "No current player, stopping foreground");
                            // 停止前台服务
                            stopForeground(true);
                            // Reset so the next player that appears is posted even with the same
                            // title and video.
                            notificationTag = "";
                            notificationManager.cancel(NOTIFICATION_ID);
                        }
                    }
                }
            });

            // A player may already be active when the service is created. It is posted at once
            // without building a key, so notificationTag stays empty and the next listener call
            // posts again.
            PlayerFactory.PlayerHolder currentHolder = playerFactory.getCurrentPlayerHolder();
            if (currentHolder != null) {
                currentPlayer = currentHolder.getPlayer();
                Video currentVideo = playerFactory.getCurrentVideo();
                // With no video, a fixed title is used and createNotification shows the launcher
                // icon as cover.
                String title = currentVideo != null ? currentVideo.getTitle() : "正在播放";
                String subtitle = "ZooCast";
                startForeground(NOTIFICATION_ID, createNotification(title, subtitle,currentPlayer != null && currentPlayer.isPlaying(), currentVideo));
            }
        }
    }

    // 播放控制
    public void play() {
        // Acts only while paused. If focus is refused, the player stays paused and neither the
        // session nor the notification changes.
        if (currentPlayer != null && !currentPlayer.isPlaying()) {
            // 请求音频焦点
            if (requestAudioFocus()) {
                currentPlayer.play();
                updateMediaSession();
                Video currentVideo = playerFactory.getCurrentVideo();
                String title = currentVideo != null ? currentVideo.getTitle() : "正在播放";
                String subtitle = "ZooCast";
                updateNotification(title, subtitle, true, currentVideo);
            }
        }
    }

    public void pause() {
        // Does nothing when already paused, so repeated pause intents cause no reposts.
        if (currentPlayer != null && currentPlayer.isPlaying()) {
            currentPlayer.pause();
            updateMediaSession();
            Video currentVideo = playerFactory.getCurrentVideo();
            String title = currentVideo != null ? currentVideo.getTitle() : "已暂停";
            String subtitle = "ZooCast";
            updateNotification(title, subtitle, false, currentVideo);
        }
    }

    public void stop() {
        // Stops the player without releasing it, then drops focus and removes the notification.
        // The key is reset so a later update can post again.
        if (currentPlayer != null) {
            currentPlayer.stop();
        }
        // 释放音频焦点
        abandonAudioFocus();
        // 关闭前台服务
        stopForeground(true);
        notificationTag = "";
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Seeks 10 s forward within the current item. Example: at 55000 ms with a duration of 60000,
     * the target 65000 is clamped to 60000; with C.TIME_UNSET the raw sum is used.
     */
    public void skipToNext() {
        if (currentPlayer != null) {
            // 手动控制：快进10秒
            long currentPosition = currentPlayer.getCurrentPosition();
            long newPosition = currentPosition + 10000; // 快进10秒
            long duration = currentPlayer.getDuration();
            if (duration != C.TIME_UNSET) {
                newPosition = Math.min(newPosition, duration);
            }
            currentPlayer.seekTo(newPosition);
        }
    }

    /**
     * Seeks 5 s back, floored at zero: at 3000 ms the target -2000 becomes 0.
     */
    public void skipToPrevious() {
        if (currentPlayer != null) {
            // 手动控制：后退5秒
            long currentPosition = currentPlayer.getCurrentPosition();
            long newPosition = currentPosition - 5000; // 后退5秒
            long duration = currentPlayer.getDuration();
            newPosition = Math.max(newPosition, 0);
            currentPlayer.seekTo(newPosition);
        }
    }

    /**
     * Clamps to the range 0 to duration - 1 when the duration is known. Example: a duration of
     * 60000 and a request of 60000 gives 59999, and a request of -300 gives 0.
     */
    public void seekTo(long position) {
        if (currentPlayer != null) {
            long duration = currentPlayer.getDuration();
            if (duration != C.TIME_UNSET && position >= duration) {
                position = duration - 1;
            } else if (position <= 0) {
                position = 0;
            }

            currentPlayer.seekTo(position);
        }
    }

    /**
     * Needs a non-null currentPlayer, since the metadata reads its duration. It also pushes the
     * title, artist, cover and duration into the session metadata, so controller views change with
     * each post.
     */
    private Notification createNotification(String title, String artist, boolean isPlaying, Video video) {
        // 获取视频封面图片
        Bitmap coverBitmap = getVideoCoverBitmap(video);

        // 创建点击通知时的意图
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already on top instead of creating another
        // instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 创建控制按钮的意图
        PendingIntent previousIntent = getPendingIntent(1, "ACTION_PREVIOUS");
        PendingIntent playPauseIntent = getPendingIntent(2, "ACTION_PLAY_PAUSE");
        PendingIntent nextIntent = getPendingIntent(3, "ACTION_NEXT");


        // 播放/暂停图标
        int playPauseIcon = isPlaying ? R.drawable.ic_pause_white : R.drawable.ic_play_white;
        // The compact view indices 0, 1 and 2 below refer to the three addAction calls in order,
        // so play/pause shows as the middle button.
        String playPauseText = isPlaying ? "暂停" : "播放";

        // 设置MediaSession元数据
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverBitmap)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentPlayer.getDuration())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .build();

        // 构建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(coverBitmap)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true);

        // 设置MediaStyle以支持MediaSession
        if (mediaSession != null) {
            // 更新MediaSession元数据
            mediaSession.setMetadata(metadata);

            // 设置MediaStyle
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mediaSession.getSessionToken())
                            .setShowActionsInCompactView(0, 1, 2))
                    .addAction(R.drawable.ic_seek_prev, "后退5秒", previousIntent)
                    .addAction(playPauseIcon, playPauseText, playPauseIntent)
                    .addAction(R.drawable.ic_seek_next, "前进10秒", nextIntent);
        } else {
            // 如果MediaSession不可用，使用普通通知
            Log.w(TAG, "MediaSession is null, cannot set metadata");
            // Without a session the same three actions are added, but with no MediaStyle, compact
            // view or session token.
            builder.addAction(R.drawable.ic_seek_prev, "后退5秒", previousIntent)
                    .addAction(playPauseIcon, playPauseText, playPauseIntent)
                    .addAction(R.drawable.ic_seek_next, "前进10秒", nextIntent);
        }

        return builder.build();
    }

    /**
     * Any cache miss clears the cache before starting the load, so the previous video's bitmap is
     * never returned for a new URL.
     */
    private Bitmap getVideoCoverBitmap(Video video) {
        if (video == null) {
            // 返回默认图标
            return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        String coverUrl = video.getCoverImageUrl();
        if (coverUrl == null || coverUrl.isEmpty()) {
            // 返回默认图标
            return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        // 检查缓存
        if (coverUrl.equals(currentCoverUrl) && currentCoverBitmap != null) {
            return currentCoverBitmap;
        }

        // Cleared before the load, so the key for this post counts the cover as not cached. When
        // the load sets both fields the key changes, and the post with the real cover goes
        // through.
        currentCoverUrl = null; // 清除旧的URL缓存
        currentCoverBitmap = null; // 清除旧的图片缓存

        // 在后台线程加载图片
        loadCoverAsync(coverUrl);

        // 返回默认图标直到异步加载完成
        return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

    }

    // 异步加载图片
    private void loadCoverAsync(String coverUrl) {
        // Glide's submit().get() blocks, so it runs on a new thread; the cache fields are written
        // only after posting back to the main looper.
        new Thread(() -> {
            try {
                // Fetched at 150x150 and center-cropped for the notification's large icon.
                Bitmap bitmap = Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(coverUrl)
                        .centerCrop()
                        .override(150, 150)
                        .submit()
                        .get();

                // 在主线程更新缓存和通知
                runOnUiThread(() -> {
                    // 更新缓存
                    currentCoverUrl = coverUrl;
                    currentCoverBitmap = bitmap;

                    // 检查当前视频是否还是这个
                    Video currentVideo = playerFactory.getCurrentVideo();
                    if (currentVideo != null && coverUrl.equals(currentVideo.getCoverImageUrl())) {
                        String title = currentVideo.getTitle();
                        String subtitle = "ZooCast";
                        updateNotification(title, subtitle, currentPlayer != null && currentPlayer.isPlaying(), currentVideo);
                    }
                });

            } catch (Exception e) {
                // On failure the cache stays empty, so the launcher icon remains and the next post
                // for this video starts another load.
                Log.e(TAG, "Error loading video cover async", e);
            }
        }).start();
    }

    // 辅助方法：在主线程执行
    private void runOnUiThread(Runnable runnable) {
        // Runs the runnable on the main looper after any work already queued there.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private PendingIntent getPendingIntent(int requestCode, String action) {
        Intent controlIntent = new Intent(this, AudioPlaybackService.class);
        controlIntent.setAction(action);
        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of making a new
        // one, and FLAG_IMMUTABLE stops the receiver from changing the intent.
        return PendingIntent.getService(
                this, requestCode, controlIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void updateNotification(String title, String artist, boolean isPlaying, Video video) {

        // Does nothing while no player is set. The key uses the player's live state, while the
        // notification is drawn from the isPlaying argument.
        if (currentPlayer != null) {
            boolean playState = currentPlayer != null && currentPlayer.isPlaying();
            String imageUrl = video != null && video.getCoverImageUrl() != null ? video.getCoverImageUrl() : "";
            // A null video adds the text "null" to the key.
            String tag = title + artist + playState + (video != null ? video.getId() : null)
                    + (imageUrl.equals(currentCoverUrl) && currentCoverBitmap != null);
            if(!tag.equalsIgnoreCase(notificationTag)) {
                notificationTag = tag;
                Notification notification = createNotification(title, artist, isPlaying, video);
                // notify, not startForeground, so this only replaces the notification; promotion
                // to the foreground happens in the player listener.
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    // MediaSession更新方法
    private void updateMediaSession() {
        // Skipped until both a session and a player exist.
        if (mediaSession != null && currentPlayer != null) {
            // PlaybackState 状态
            int state = currentPlayer.isPlaying() ?
                    PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

            // The position is a snapshot at this call with speed 1.0, so controllers extrapolate
            // progress until the next update. Only play/pause and the two skip actions are
            // advertised.
            PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                    .setState(state,
                            currentPlayer.getCurrentPosition(),
                            1.0f)
                    .setBufferedPosition(currentPlayer.getBufferedPosition())
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                    .build();

            mediaSession.setPlaybackState(playbackState);
        }
    }

    // 音频焦点管理方法
    private boolean requestAudioFocus() {
        // The cached flag avoids asking the system again. It stays true after a grant until a
        // permanent loss or abandonAudioFocus clears it.
        if (hasAudioFocus) {
            return true;
        }

        if (audioManager == null) {
            Log.w(TAG, "AudioManager is null");
            return false;
        }

        try {
            int result;
            // Both branches request long-term AUDIOFOCUS_GAIN with the same listener; only the API
            // differs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0+ 使用AudioFocusRequest
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                // Reused across calls, so the same object can later be abandoned.
                if (audioFocusRequest == null) {
                    audioFocusRequest = new AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(false)
                            .setOnAudioFocusChangeListener(audioFocusChangeListener)
                            .build();
                }

                // Delayed gain is off, so the result is either granted or failed; on failure
                // hasAudioFocus stays false and play() does nothing.
                result = audioManager.requestAudioFocus(audioFocusRequest);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    hasAudioFocus = true;
                    Log.d(TAG, "Audio focus granted (API 26+)");
                    return true;
                } else {
                    Log.w(TAG, "Audio focus request failed (API 26+)");
                    return false;
                }
            } else {
                // Android 8.0以下使用传统方法
                result = audioManager.requestAudioFocus(
                        audioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN
                );

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    hasAudioFocus = true;
                    Log.d(TAG, "Audio focus granted (API < 26)");
                    return true;
                } else {
                    Log.w(TAG, "Audio focus request failed (API < 26)");
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception counts as a refusal.
            Log.e(TAG, "Error requesting audio focus", e);
            return false;
        }
    }

    private void abandonAudioFocus() {
        // There is nothing to release unless focus was granted.
        if (!hasAudioFocus || audioManager == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    // Nulled so the next request builds a new AudioFocusRequest.
                    audioFocusRequest = null;
                    Log.d(TAG, "Audio focus abandoned (API 26+)");
                }
            } else {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
                Log.d(TAG, "Audio focus abandoned (API < 26)");
            }
            // Reached on both API paths, including API 26+ with no stored request.
            hasAudioFocus = false;
        } catch (Exception e) {
            Log.e(TAG, "Error abandoning audio focus", e);
        }
    }

}
