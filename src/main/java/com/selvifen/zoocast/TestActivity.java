/*
 * Builds a screen in code with a fixed-height player view and one button, wires an ExoPlayer into
 * it, then checks the shared DataManager at start-up. onCreate must set the layout before
 * initPlayer, because initPlayer attaches the player to the PlayerView that createTestLayout
 * creates. Start-up only logs and toasts the host count and the current video. Pressing the button
 * loads that video's URL into the player and starts it. Player state changes and errors are
 * reported as toasts, and the player is released when the activity is destroyed.
 */
package com.selvifen.zoocast;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.ui.BaseActivity;

/**
 * 测试Activity
 */
public class TestActivity extends BaseActivity {
    
    /**
     * Built in initPlayer and released in onDestroy; the null check there guards a player that was
     * never built.
     */
    private ExoPlayer exoPlayer;
    private PlayerView playerView;
    private Button btnTest;
    private DataManager dataManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 创建简单的布局
        setContentView(createTestLayout());
        
        // Fetched before the data check, since testBasicFunctionality and the button handler both
        // read from it.
        dataManager = DataManager.getInstance();
        
        initPlayer();
        
        // 测试基本功能
        testBasicFunctionality();
    }
    
    private View createTestLayout() {
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        
        // PlayerView
        playerView = new PlayerView(this);
        // Full width with a fixed height of 600, which LayoutParams takes as pixels; the button
        // sits below it in the vertical layout.
        playerView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 600));
        layout.addView(playerView);
        
        // 测试按钮
        btnTest = new Button(this);
        btnTest.setText("测试播放");
        // The click runs testVideoPlayback, which reads the current video when the button is
        // pressed, not when the layout is built.
        btnTest.setOnClickListener(v -> testVideoPlayback());
        layout.addView(btnTest);
        
        return layout;
    }
    
    private void initPlayer() {
        exoPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(exoPlayer);
        
        // 添加监听器
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.d("TestActivity", "Playback state: " + playbackState);
                // Only the ready, buffering and ended states raise a toast; the idle state is only
                // logged.
                switch (playbackState) {
                    case Player.STATE_READY:
                        Toast.makeText(TestActivity.this, "准备就绪", Toast.LENGTH_SHORT).show();
                        break;
                    case Player.STATE_BUFFERING:
                        Toast.makeText(TestActivity.this, "缓冲中...", Toast.LENGTH_SHORT).show();
                        break;
                    case Player.STATE_ENDED:
                        Toast.makeText(TestActivity.this, "播放结束", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e("TestActivity", "Player error: " + error.getMessage());
                Toast.makeText(TestActivity.this, "播放错误: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    
    private void testBasicFunctionality() {
        Log.d("TestActivity", "Testing basic functionality");
        
        // 测试数据加载
        if (dataManager.getAllHosts().isEmpty()) {
            Log.e("TestActivity", "No hosts found!");
            Toast.makeText(this, "没有找到主播数据", Toast.LENGTH_LONG).show();
            return;
        }
        
        Log.d("TestActivity", "Found " + dataManager.getAllHosts().size() + " hosts");
        
        // 测试视频数据
        Video currentVideo = dataManager.getCurrentVideo();
        if (currentVideo != null) {
            Log.d("TestActivity", "Current video: " + currentVideo.getTitle());
            Toast.makeText(this, "当前视频: " + currentVideo.getTitle(), Toast.LENGTH_SHORT).show();
        } else {
            Log.e("TestActivity", "Current video is null!");
            Toast.makeText(this, "当前视频为空", Toast.LENGTH_LONG).show();
        }
    }
    
    private void testVideoPlayback() {
        Video currentVideo = dataManager.getCurrentVideo();
        // With no current video the click does nothing; otherwise each click replaces the player's
        // media item, and prepare and play start playback from the new item.
        if (currentVideo != null) {
            Log.d("TestActivity", "Testing video: " + currentVideo.getVideoUrl());
            
            MediaItem mediaItem = MediaItem.fromUri(currentVideo.getVideoUrl());
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            exoPlayer.play();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the player must not be used again.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }
}
