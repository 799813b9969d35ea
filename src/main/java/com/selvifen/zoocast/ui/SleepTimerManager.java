/*
 * Holds one sleep-timer state for the whole app and counts it down once a second on the main
 * looper. The state is either a countdown in seconds or a "stop at video end" mode, marked by -1
 * in both counters. Each change pushes the full state to the registered listeners, and the
 * optional expiry Runnable runs when a countdown reaches zero.
 */
package com.selvifen.zoocast.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时器状态管理器（单例）
 */
public class SleepTimerManager {

    private static final String TAG = "SleepTimerManager";

    public interface OnTimerUpdateListener {
        void onTimerUpdate(long remainingSeconds, long totalSeconds, boolean isRunning, boolean shouldStopAtVideoEnd);
    }

    /**
     * Volatile so that the double-checked locking in getInstance never hands out an object that is
     * only partly built.
     */
    private static volatile SleepTimerManager instance;

    /**
     * Bound to the main looper, so every tick and every listener call from the countdown runs on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable countdownRunnable;

    private long remainingSeconds = 0;
    private long totalSeconds = 0;
    private boolean isRunning = false;
    private boolean shouldStopAtVideoEnd = false;

    private final List<OnTimerUpdateListener> listeners = new ArrayList<>();

    private SleepTimerManager() {}

    public static SleepTimerManager getInstance() {
        if (instance == null) {
            synchronized (SleepTimerManager.class) {
                if (instance == null) {
                    instance = new SleepTimerManager();
                }
            }
        }
        return instance;
    }

    public void addListener(OnTimerUpdateListener listener) {
        // A listener that is already registered is ignored, so each one gets at most one call per
        // update.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnTimerUpdateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (OnTimerUpdateListener listener : listeners) {
            listener.onTimerUpdate(remainingSeconds, totalSeconds, isRunning, shouldStopAtVideoEnd);
        }
    }

    /**
     * Calls stopTimer first, which cancels any pending tick and also notifies listeners with a
     * zeroed state. With seconds = 3, listeners then see 3, 2 and 1 at one-second steps, and the
     * third tick reports 0 and runs onTimerExpired. With 0 or a negative value, the first tick
     * goes to 0 or below and expires after one second.
     */
    public void startTimer(long seconds, Runnable onTimerExpired) {
        // 停止旧定时器
        stopTimer();

        remainingSeconds = seconds;
        totalSeconds = seconds;
        isRunning = true;
        shouldStopAtVideoEnd = false;

        Log.d(TAG, "Starting timer: " + seconds + "s");

        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                remainingSeconds--;
                if (remainingSeconds <= 0) {
                    isRunning = false;
                    remainingSeconds = 0;
                    handler.removeCallbacks(this);
                    // Clearing the reference stops a later stopTimer or setStopAtVideoEnd from
                    // removing a runnable that has already finished.
                    countdownRunnable = null;
                    notifyListeners();
                    if (onTimerExpired != null) {
                        onTimerExpired.run();
                    }
                    Log.d(TAG, "Timer expired");
                } else {
                    notifyListeners();
                    handler.postDelayed(this, 1000);
                }
            }
        };

        notifyListeners();
        handler.postDelayed(countdownRunnable, 1000);
    }

    public void setStopAtVideoEnd(boolean stop) {
        if (stop) {
            // 取消倒计时定时器
            if (countdownRunnable != null) {
                handler.removeCallbacks(countdownRunnable);
                countdownRunnable = null;
            }
            shouldStopAtVideoEnd = true;
            isRunning = true;
            // Setting this mode cancels any countdown first, so only one of the two modes is
            // active at a time.
            remainingSeconds = -1; // -1 表示"视频结束时停止"
            totalSeconds = -1;
            notifyListeners();
            Log.d(TAG, "Set stop at video end mode");
        } else {
            shouldStopAtVideoEnd = false;
            // Turning the mode off resets the state only when the -1 sentinel is present, so a
            // countdown that is running is left alone.
            if (remainingSeconds == -1) {
                remainingSeconds = 0;
                totalSeconds = 0;
                isRunning = false;
            }
            notifyListeners();
        }
    }

    public void stopTimer() {
        if (countdownRunnable != null) {
            handler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
        }
        isRunning = false;
        remainingSeconds = 0;
        totalSeconds = 0;
        shouldStopAtVideoEnd = false;
        notifyListeners();
        Log.d(TAG, "Timer stopped");
    }

    public long getRemainingSeconds() {
        return remainingSeconds;
    }

    public long getTotalSeconds() {
        return totalSeconds;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean shouldStopAtVideoEnd() {
        return shouldStopAtVideoEnd;
    }

    /**
     * Negative values are clamped to zero, so the -1 sentinel prints as "00:00". Minutes do not
     * roll over into hours: 125 gives "02:05" and 3600 gives "60:00".
     */
    public static String formatTime(long totalSeconds) {
        long minutes = Math.max(0, totalSeconds) / 60;
        long seconds = Math.max(0, totalSeconds) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
}
