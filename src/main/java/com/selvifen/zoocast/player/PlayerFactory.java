/*
 * Keeps a process-wide pool of ExoPlayer instances, each bound to its own PlayerView and created
 * eagerly when the singleton is first built; the pool size is fixed at one. Callers acquire a
 * player under an owner string and get a PlayerHolder with the player, view and pool index, then
 * pass that index and the same owner to releasePlayer or releasePlayerBinding, which refuse a
 * mismatched owner. currentPlayerIndex marks the most recently acquired slot for getCurrentPlayer,
 * while currentVideo and an optional PlayerListener tell outside UI which player and video are
 * active.
 */
package com.selvifen.zoocast.player;

import android.content.Context;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.selvifen.zoocast.model.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放器工厂：创建1个播放器
 * 单例模式，管理ExoPlayer实例池
 */
public class PlayerFactory {
    private static final String TAG = "PlayerFactory";
    /**
     * Sizes every pool array and bounds every index check; with one slot, acquiring while it is
     * held always recycles slot 0.
     */
    private static final int MAX_PLAYERS = 1; //定义1个播放器
    /**
     * Built once by getInstance and never reset, so releaseAll leaves this same object in place
     * with emptied slots.
     */
    private static PlayerFactory instance;
    
    private final ExoPlayer[] playerPool;
    private final PlayerView[] playerViewPool;
    /**
     * Holds an entry only while a slot is bound; both release methods remove it, and recycling
     * overwrites it with the new owner.
     */
    private final Map<Integer, String> playerOwners; // 播放器索引 -> 所有者标识
    private final boolean[] playerInUse;
    private final Context applicationContext;
    /**
     * -1 means no current slot; releasePlayer resets it only when releasing this slot, while
     * releasePlayerBinding leaves it set.
     */
    private int currentPlayerIndex = -1; // 当前正在播放的播放器索引
    private Video currentVideo; // 当前正在播放的视频
    private PlayerListener playerListener; // 播放器切换监听器
    
    private PlayerFactory(Context context) {
        // Only the application context is kept, so the process-long singleton holds no reference
        // to the caller's Activity.
        this.applicationContext = context.getApplicationContext();
        this.playerPool = new ExoPlayer[MAX_PLAYERS];
        this.playerViewPool = new PlayerView[MAX_PLAYERS];
        this.playerOwners = new HashMap<>();
        this.playerInUse = new boolean[MAX_PLAYERS];
        
        // 初始化播放器和对应的视图
        initializePlayers();
    }
    
    /**
     * The context is used only on the first call; later calls ignore it and return the existing
     * pool.
     */
    public static synchronized PlayerFactory getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerFactory(context);
        }
        return instance;
    }
    
    /**
     * 初始化播放器池
     */
    private void initializePlayers() {
        Log.d(TAG, "Initializing player pool with " + MAX_PLAYERS + " players");
        
        for (int i = 0; i < MAX_PLAYERS; i++) {
            // 创建播放器
            playerPool[i] = new ExoPlayer.Builder(applicationContext).build();
            // Repeat is off so a clip stops at its end instead of looping.
            playerPool[i].setRepeatMode(Player.REPEAT_MODE_OFF);
            
            // 创建对应的PlayerView
            playerViewPool[i] = new PlayerView(applicationContext);
            // Each view is wired to its player once here; acquirePlayer hands out this same pair
            // rather than re-binding them.
            playerViewPool[i].setPlayer(playerPool[i]);
            // 隐藏播放器控制UI
            playerViewPool[i].setUseController(false);
            // 设置为centerCrop模式，等比例铺满屏幕
            playerViewPool[i].setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            
            playerInUse[i] = false;
            
            Log.d(TAG, "Player " + i + " initialized with centerCrop mode");
        }
    }
    
    /**
     * 获取一个空闲的播放器
     * @param owner 播放器所有者标识（例如 fragment tag）
     * @return PlayerHolder 包含播放器和对应的视图
     */
    public synchronized PlayerHolder acquirePlayer(String owner) {
        // Scans for the first free slot and marks it used under owner; if none is free it takes
        // slot (currentPlayerIndex + 1) % MAX_PLAYERS without waiting. For example, with three
        // slots and current index 2 it recycles slot 0; with one slot it is always slot 0, even
        // when the index is -1.
        Log.d(TAG, "acquirePlayer called by: " + owner);
        
        // 查找空闲的播放器
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (!playerInUse[i]) {
                // 检查播放器是否为null，如果是则重新创建
                if (playerPool[i] == null || playerViewPool[i] == null) {
                    Log.w(TAG, "Player " + i + " is null, recreating");
                    // Rebuilds a slot nulled by releaseAll so the returned holder never carries a
                    // null player.
                    recreatePlayer(i);
                }
                
                playerInUse[i] = true;
                playerOwners.put(i, owner);
                currentPlayerIndex = i; // 更新当前播放器索引
                Log.d(TAG, "Assigned player " + i + " to " + owner);
                return new PlayerHolder(playerPool[i], playerViewPool[i], i);
            }
        }
        
        // 如果所有播放器都在使用中，回收最旧的一个（使用（当前索引+1）轮询）
        int recycleIndex = (currentPlayerIndex + 1) % MAX_PLAYERS;
        Log.w(TAG, "No free player, recycling player " + recycleIndex + " from " + playerOwners.get(recycleIndex));
        
        // 确保要回收的播放器不为null
        if (playerPool[recycleIndex] == null || playerViewPool[recycleIndex] == null) {
            Log.w(TAG, "Player to recycle is null, recreating player " + recycleIndex);
            recreatePlayer(recycleIndex);
        }
        
        // The recycled slot stays marked in use but changes owner, so the previous owner's later
        // releasePlayer call is refused by the owner check. stop and clearMediaItems drop that
        // owner's media before the new owner prepares its own.
        ExoPlayer player = playerPool[recycleIndex];
        player.stop();
        player.clearMediaItems();
        
        playerOwners.put(recycleIndex, owner);
        currentPlayerIndex = recycleIndex;
        
        return new PlayerHolder(player, playerViewPool[recycleIndex], recycleIndex);
    }
    
    /**
     * 重新创建播放器
     */
    private void recreatePlayer(int index) {
        // 释放旧的播放器
        if (playerPool[index] != null) {
            // Releasing frees the old player's resources; any PlayerHolder handed out earlier
            // still references the old player and the old view.
            playerPool[index].release();
        }
        
        // 创建新的播放器
        playerPool[index] = new ExoPlayer.Builder(applicationContext).build();
        playerPool[index].setRepeatMode(Player.REPEAT_MODE_OFF);
        
        // 重新创建PlayerView
        playerViewPool[index] = new PlayerView(applicationContext);
        playerViewPool[index].setPlayer(playerPool[index]);
        playerViewPool[index].setUseController(false);
        // 设置为centerCrop模式
        playerViewPool[index].setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        
        Log.d(TAG, "Player " + index + " recreated with centerCrop mode");
    }
    
    /**
     * 释放播放器
     * @param playerIndex 播放器索引
     * @param owner 播放器所有者标识
     */
    public synchronized void releasePlayer(int playerIndex, String owner) {
        // Out-of-range indexes, including -1, are logged and ignored.
        if (playerIndex < 0 || playerIndex >= MAX_PLAYERS) {
            Log.e(TAG, "Invalid player index: " + playerIndex);
            return;
        }
        
        String currentOwner = playerOwners.get(playerIndex);
        // owner must be non-null because equals is called on it; a slot with no owner entry gives
        // a null currentOwner and is refused.
        if (!owner.equals(currentOwner)) {
            Log.w(TAG, "Player " + playerIndex + " is owned by " + currentOwner + ", not " + owner);
            return;
        }
        
        Log.d(TAG, "Releasing player " + playerIndex + " from " + owner);
        
        ExoPlayer player = playerPool[playerIndex];
        // Pausing keeps the media item and position, so whoever acquires the slot next can resume
        // it; media is cleared only when the slot is recycled.
        if (player != null) {
            // 只暂停播放，不清除 MediaItem
            player.pause();
        }
        
        playerInUse[playerIndex] = false;
        playerOwners.remove(playerIndex);
        
        // 如果这是当前播放的播放器，清除索引
        if (currentPlayerIndex == playerIndex) {
            // From here getCurrentPlayer and getCurrentPlayerHolder return null until the next
            // acquirePlayer.
            currentPlayerIndex = -1;
        }
    }
    
    /**
     * 释放播放器绑定，但不停止播放
     * @param playerIndex 播放器索引
     * @param owner 播放器所有者标识
     */
    public synchronized void releasePlayerBinding(int playerIndex, String owner) {
        if (playerIndex < 0 || playerIndex >= MAX_PLAYERS) {
            Log.e(TAG, "Invalid player index: " + playerIndex);
            return;
        }
        
        String currentOwner = playerOwners.get(playerIndex);
        if (!owner.equals(currentOwner)) {
            Log.w(TAG, "Player " + playerIndex + " is owned by " + currentOwner + ", not " + owner);
            return;
        }
        
        // Unlike releasePlayer, playback keeps running and currentPlayerIndex keeps pointing here,
        // so getCurrentPlayer still returns this player while the slot is free to be acquired
        // again; the listener is then told about it with the current video's details.
        Log.d(TAG, "Releasing player binding " + playerIndex + " from " + owner + " (player continues playing)");
        
        // 不停止播放，不清空 MediaItem
        // 只更新绑定状态
        playerInUse[playerIndex] = false;
        playerOwners.remove(playerIndex);
        
        // 不清除 currentPlayerIndex，因为播放器还在播放
        
        // 通知监听器更新当前播放器信息
        notifyCurrentPlayerChanged(playerPool[playerIndex]);
    }
    
    /**
     * 准备视频到指定播放器
     * @param playerIndex 播放器索引
     * @param videoUrl 视频URL
     */
    public void prepareVideo(int playerIndex, String videoUrl) {
        // Not synchronized and checks no owner: any caller with a valid index replaces that slot's
        // media. prepare() starts loading, but playback starts only if the player's
        // play-when-ready flag is already set.
        if (playerIndex < 0 || playerIndex >= MAX_PLAYERS) {
            Log.e(TAG, "Invalid player index: " + playerIndex);
            return;
        }
        
        ExoPlayer player = playerPool[playerIndex];
        if (player == null) {
            Log.e(TAG, "Player " + playerIndex + " is null");
            return;
        }
        
        Log.d(TAG, "Preparing video for player " + playerIndex + ": " + videoUrl);
        // MediaItem.fromUri parses the string as a URI; the previous item is replaced, not queued.
        player.setMediaItem(MediaItem.fromUri(videoUrl));
        player.prepare();
    }
    
    /**
     * 暂停所有播放器
     */
    public synchronized void pauseAll() {
        Log.d(TAG, "Pausing all players");
        // Only pauses; ownership and the current index are unchanged.
        for (ExoPlayer player : playerPool) {
            if (player != null) {
                player.pause();
            }
        }
    }
    
    /**
     * 释放所有播放器资源
     */
    public synchronized void releaseAll() {
        Log.d(TAG, "Releasing all players");
        // Empties every slot; the singleton, listener and currentVideo remain, and acquirePlayer
        // rebuilds a nulled slot on demand.
        for (int i = 0; i < MAX_PLAYERS; i++) {
            ExoPlayer player = playerPool[i];
            if (player != null) {
                player.release();
                playerPool[i] = null;
            }
            
            PlayerView playerView = playerViewPool[i];
            if (playerView != null) {
                // Unbinding the view drops its reference to the released player.
                playerView.setPlayer(null);
                playerViewPool[i] = null;
            }
            
            playerInUse[i] = false;
        }
        playerOwners.clear();
        currentPlayerIndex = -1;
    }
    
    /**
     * 设置播放器切换监听器
     */
    public void setPlayerListener(PlayerListener listener) {
        // Only one listener is kept; a new call replaces the previous one, and null turns
        // notifications off.
        this.playerListener = listener;
    }
    
    /**
     * 获取当前正在播放的播放器
     */
    public synchronized ExoPlayer getCurrentPlayer() {
        if (currentPlayerIndex >= 0 && currentPlayerIndex < MAX_PLAYERS) {
            return playerPool[currentPlayerIndex];
        }
        return null;
    }
    
    /**
     * 获取当前播放器的详细信息（包括索引）
     */
    public synchronized PlayerHolder getCurrentPlayerHolder() {
        if (currentPlayerIndex >= 0 && currentPlayerIndex < MAX_PLAYERS) {
            // Builds a new holder on each call, so state listeners added to the holder from
            // acquirePlayer are not present on this one.
            return new PlayerHolder(
                playerPool[currentPlayerIndex], 
                playerViewPool[currentPlayerIndex], 
                currentPlayerIndex
            );
        }
        return null;
    }
    
    /**
     * 通知播放器切换
     */
    private void notifyCurrentPlayerChanged(ExoPlayer player) {
        if (playerListener != null) {
            // 使用实际的视频标题，如果没有则显示默认文本
            String videoTitle = currentVideo != null ? currentVideo.getTitle() : "正在播放";
            playerListener.onCurrentPlayerChanged(player, videoTitle, "ZooCast", currentVideo);
        }
    }
    
    /**
     * 设置当前正在播放的视频
     */
    public void setCurrentVideo(Video video) {
        this.currentVideo = video;
        // 当视频信息更新时，也通知监听器
        if (video != null) {
            ExoPlayer player = getCurrentPlayer();
            if (player != null) {
                notifyCurrentPlayerChanged(player);
            }
        }
    }
    
    /**
     * 获取当前正在播放的视频
     */
    public Video getCurrentVideo() {
        return currentVideo;
    }
    
    /**
     * PlayerHolder：持有播放器和对应的PlayerView
     */
    public static class PlayerHolder {
        private final ExoPlayer player;
        private final PlayerView playerView;
        private final int playerIndex;
        /**
         * Listeners run in insertion order; adding the same one twice makes it be called twice,
         * and one remove drops only one copy.
         */
        private final List<PlayerStateListener> listeners = new ArrayList<>();
        private boolean isListening = false;
        private Player.Listener internalListener;
        
        PlayerHolder(ExoPlayer player, PlayerView playerView, int playerIndex) {
            this.player = player;
            this.playerView = playerView;
            this.playerIndex = playerIndex;
        }
        
        public ExoPlayer getPlayer() {
            return player;
        }
        
        public PlayerView getPlayerView() {
            return playerView;
        }
        
        /**
         * 获取播放器索引
         */
        public int getPlayerIndex() {
            return playerIndex;
        }
        
        /**
         * 添加播放器状态变化监听器
         */
        public void addPlayerStateListener(PlayerStateListener listener) {
            // Only the listener added when nothing is listening gets an immediate callback, from
            // startListening; later ones wait for the next player event.
            listeners.add(listener);
            if (!isListening) {
                startListening();
            }
        }
        
        /**
         * 移除播放器状态变化监听器
         */
        public void removePlayerStateListener(PlayerStateListener listener) {
            listeners.remove(listener);
            if (listeners.isEmpty() && isListening) {
                stopListening();
            }
        }
        
        private void startListening() {
            if (isListening) return;
            
            internalListener = new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    notifyListeners(isPlaying);
                }
                
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Every playback state change is reported as the current isPlaying value, so
                    // buffering or ending shows up as not playing.
                    notifyListeners(player.isPlaying());
                }
            };
            
            player.addListener(internalListener);
            isListening = true;
            // 立即通知一次当前状态
            notifyListeners(player.isPlaying());
        }
        
        private void stopListening() {
            if (!isListening || internalListener == null) return;
            
            player.removeListener(internalListener);
            internalListener = null;
            isListening = false;
        }
        
        private void notifyListeners(boolean isPlaying) {
            // Position and duration are read once per notification and shared by all listeners;
            // duration is C.TIME_UNSET while the length is unknown.
            long currentPosition = player.getCurrentPosition();
            long duration = player.getDuration();
            
            for (PlayerStateListener listener : listeners) {
                listener.onPlayerStateChanged(isPlaying, currentPosition, duration);
            }
        }
        
        /**
         * 播放器状态变化监听器
         */
        public interface PlayerStateListener {
            void onPlayerStateChanged(boolean isPlaying, long currentPosition, long duration);
        }
    }
    
    /**
     * 获取所有播放器的状态信息（用于调试）
     */
    public synchronized String getPoolStatus() {
        // Gives one line per slot, e.g. "  Player 0: IN USE by home [CURRENT]" when slot 0 is held
        // by owner home and is the current slot.
        StringBuilder sb = new StringBuilder();
        sb.append("PlayerPool Status:\n");
        for (int i = 0; i < MAX_PLAYERS; i++) {
            sb.append("  Player ").append(i).append(": ");
            if (playerInUse[i]) {
                sb.append("IN USE by ").append(playerOwners.get(i));
            } else {
                sb.append("FREE");
            }
            if (currentPlayerIndex == i) {
                sb.append(" [CURRENT]");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
    
    /**
     * 播放器状态变化监听接口
     */
    public interface PlayerListener {
        /**
         * 当前播放器发生变化时回调
         * @param player 新的播放器实例
         * @param videoTitle 视频标题
         * @param videoCategory 视频分类
         * @param currentVideo 当前播放的视频信息
         */
        void onCurrentPlayerChanged(Player player, String videoTitle, String videoCategory, Video currentVideo);
    }
}
