/*
 * Simulates a waiting-for-reply progress bar for one letter at a time. startWaitingReply records
 * the host and send time and starts a one-second main-thread tick that raises progress toward a
 * 0.99 cap; receiveNewReply sets it to 1.0 and stops the tick, and hideProgress stops and hides
 * it. Progress and the isShowing and hasNewReply flags are shared by these calls and the tick, and
 * every listener notification is posted to the main looper.
 */
package com.selvifen.zoocast.message;

import android.os.Handler;
import android.os.Looper;

import com.selvifen.zoocast.model.Host;

/**
 * 回信进度管理器
 * 
 * 根据进度显示不同阶段的进度条
 * 
 * 进度阶段说明：
 * - [0, 0.25): 阶段1 - 正在仔细的读你的来信...
 * - [0.25, 0.5): 阶段2 - 正在用心的写回信...
 * - [0.5, 0.75): 阶段3 - 正在录制回信视频...
 * - [0.75, 0.99): 阶段4 - 正在剪辑回信录像...
 * - [0.99, 1.0]: 阶段5 - XXX的回信正在赶来...
 */
public class CheckReplyProgressManager {
    private static final String TAG = "CheckReplyProgress";
    
    // 单例
    private static CheckReplyProgressManager instance;
    
    // 总时长（480秒）
    private static final double TOTAL_SECONDS = 480.0;
    
    // 进度更新间隔（毫秒）
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    
    // 当前进度 0-1
    private double progress = 0.0;
    
    // 当前主播
    private Host currentHost;
    
    // 当前主播ID
    private String currentAnchorId;
    
    // 信发送时间
    private long sentTime;
    
    // 是否正在显示
    private boolean isShowing = false;
    
    // 是否收到新回信
    private boolean hasNewReply = false;
    
    // 进度更新定时器
    private Runnable progressRunnable;
    
    // 主线程Handler
    private Handler mainHandler;
    
    // 进度更新回调接口
    public interface ProgressUpdateListener {
        void onProgressUpdated(double progress, String phaseText);
        void onProgressHidden();
    }
    
    private ProgressUpdateListener progressUpdateListener;
    
    private CheckReplyProgressManager() {
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    public static synchronized CheckReplyProgressManager getInstance() {
        if (instance == null) {
            instance = new CheckReplyProgressManager();
        }
        return instance;
    }
    
    public void setProgressUpdateListener(ProgressUpdateListener listener) {
        this.progressUpdateListener = listener;
    }
    
    /**
     * 开始等待回信
     * @param host 主播信息
     */
    public void startWaitingReply(Host host) {
        this.currentHost = host;
        // Kept as a string so isMatchingLetter can compare it with incoming anchor ids; a null
        // host leaves it null, and then no letter matches.
        this.currentAnchorId = host != null ? String.valueOf(host.getId()) : null;
        this.sentTime = System.currentTimeMillis();
        this.progress = 0.0;
        this.isShowing = true;
        this.hasNewReply = false;
        
        // 通知进度更新
        if (progressUpdateListener != null) {
            // The lambda reads progress when it runs, not when posted; it is queued ahead of the
            // first tick, so the listener sees 0.0 first.
            mainHandler.post(() -> {
                progressUpdateListener.onProgressUpdated(progress, getPhaseText());
            });
        }
        
        // 启动进度模拟
        startProgressSimulation();
    }
    
    /**
     * 收到新回信
     * 直接更新进度为1.0并停止进度模拟
     */
    public void receiveNewReply() {
        // hasNewReply is set before the tick is stopped, so any tick that still runs returns
        // without changing progress.
        hasNewReply = true;
        progress = 1.0;
        
        // Nothing is posted if the bar is hidden, though progress and hasNewReply are still
        // updated.
        if (progressUpdateListener != null && isShowing) {
            mainHandler.post(() -> {
                progressUpdateListener.onProgressUpdated(1.0, "回信已送达");
            });
        }
        
        // 停止定时器
        stopProgressSimulation();
    }
    
    /**
     * 检查收到的信是否匹配当前等待的信
     * 
     * @param anchorId 收到的回复所属的主播ID
     * @param letterSendTime 信发送时间（毫秒时间戳）
     * @return 是否匹配
     */
    public boolean isMatchingLetter(String anchorId, long letterSendTime) {
        if (!isShowing) {
            return false;
        }
        
        // 检查主播ID是否匹配
        if (currentAnchorId == null || anchorId == null || !currentAnchorId.equals(anchorId)) {
            return false;
        }
        
        // 检查发送时间是否匹配（允许5秒误差）
        long timeDiff = Math.abs(sentTime - letterSendTime);
        return timeDiff < 5000;
    }
    
    /**
     * 手动更新进度（供外部调用）
     * @param newProgress 新进度 0-1
     */
    public void updateProgress(double newProgress) {
        // Clamped to [0, 0.99] until a reply arrives and to [0, 1] after, so 1.2 becomes 0.99
        // before a reply and -0.1 becomes 0.0.
        this.progress = Math.max(0.0, Math.min(hasNewReply ? 1.0 : 0.99, newProgress));
        
        // 通知进度更新
        if (progressUpdateListener != null && isShowing) {
            mainHandler.post(() -> {
                progressUpdateListener.onProgressUpdated(progress, getPhaseText());
            });
        }
    }
    
    /**
     * 隐藏进度条
     */
    public void hideProgress() {
        // Progress, host and send time are kept; only the two flags reset, and onProgressHidden is
        // posted even if the bar was not showing.
        stopProgressSimulation();
        isShowing = false;
        hasNewReply = false;
        
        // 通知进度隐藏
        if (progressUpdateListener != null) {
            mainHandler.post(() -> {
                progressUpdateListener.onProgressHidden();
            });
        }
    }
    
    /**
     * 获取当前进度
     */
    public double getProgress() {
        return progress;
    }
    
    /**
     * 获取当前主播
     */
    public Host getCurrentHost() {
        return currentHost;
    }
    
    /**
     * 获取当前主播ID
     */
    public String getCurrentAnchorId() {
        return currentAnchorId;
    }
    
    /**
     * 获取信发送时间
     */
    public long getSentTime() {
        return sentTime;
    }
    
    /**
     * 是否正在显示
     */
    public boolean isShowing() {
        return isShowing;
    }
    
    /**
     * 是否收到新回信
     */
    public boolean hasNewReply() {
        return hasNewReply;
    }
    
    /**
     * 获取当前阶段的描述文字
     * 
     * - [0, 0.25): "XXX正在仔细的读你的来信..." (阶段1)
     * - [0.25, 0.5): "XXX正在用心的写回信..." (阶段2)
     * - [0.5, 0.75): "XXX正在录制回信视频..." (阶段3)
     * - [0.75, 0.99): "XXX正在剪辑回信录像..." (阶段4)
     * - [0.99, 1.0]: "XXX的回信正在赶来..." (阶段5)
     */
    public String getPhaseText() {
        String name = currentHost != null ? currentHost.getName() : "主播";
        
        // Thresholds are lower-inclusive: 0.25 already reads as stage 2, and the 0.99 cap itself
        // shows stage 5.
        if (progress < 0.25) {
            return name + "正在仔细的读你的来信...";
        } else if (progress < 0.5) {
            return name + "正在用心的写回信...";
        } else if (progress < 0.75) {
            return name + "正在录制回信视频...";
        } else if (progress < 0.99) {
            return name + "正在剪辑回信录像...";
        } else {
            return name + "的回信正在赶来...";
        }
    }
    
    /**
     * 根据指定的主播名称和进度获取阶段描述
     */
    public static String getProgressPhaseText(String name, double progress) {
        // Uses the same thresholds and texts as getPhaseText with a caller-given name, so the two
        // must change together.
        if (progress < 0.25) {
            return name + "正在仔细的读你的来信...";
        } else if (progress < 0.5) {
            return name + "正在用心的写回信...";
        } else if (progress < 0.75) {
            return name + "正在录制回信视频...";
        } else if (progress < 0.99) {
            return name + "正在剪辑回信录像...";
        } else {
            return name + "的回信正在赶来...";
        }
    }
    
    /**
     * 启动进度模拟
     * 每秒更新进度，直到达到0.99或收到新回信
     */
    private void startProgressSimulation() {
        // Any earlier tick is removed first so a restart never leaves two timers raising progress.
        stopProgressSimulation();
        
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isShowing || hasNewReply) {
                    return;
                }
                
                // 每秒增加 1/TOTAL_SECONDS 的进度
                double increment = 1.0 / TOTAL_SECONDS;
                double newProgress = progress + increment;
                
                // 最大到0.99，除非收到回信
                if (newProgress >= 1.0 && !hasNewReply) {
                    newProgress = 0.99;
                }
                
                updateProgress(newProgress);
                
                // 如果还没到100%，继续定时器
                if (progress < 1.0 && !hasNewReply) {
                    mainHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                }
            }
        };
        
        // The first tick runs on the next main-loop pass, not after a full interval.
        mainHandler.post(progressRunnable);
    }
    
    /**
     * 停止进度模拟
     */
    private void stopProgressSimulation() {
        if (progressRunnable != null) {
            mainHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }
}
