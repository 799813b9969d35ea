/*
 * A bottom-anchored dialog that lists sleep-timer choices and shows which one is currently
 * running. A tap only reports the choice through OnTimerOptionSelectedListener and closes the
 * dialog, so acting on the timer is left to the caller. While the dialog is open it listens to the
 * shared SleepTimerManager and redraws the highlights and subtitles on every tick, then
 * unregisters in dismiss.
 */
package com.selvifen.zoocast.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvifen.zoocast.R;

/**
 * 睡眠定时器菜单（BottomSheet Dialog）
 */
public class SleepTimerMenu extends Dialog implements SleepTimerManager.OnTimerUpdateListener {

    private static final String TAG = "SleepTimerMenu";

    // 常量定义（秒）
    private static final long SECONDS_10_MIN = 10 * 60;
    private static final long SECONDS_15_MIN = 15 * 60;
    private static final long SECONDS_20_MIN = 20 * 60;
    private static final long SECONDS_30_MIN = 30 * 60;

    public interface OnTimerOptionSelectedListener {
        /**
         * @param seconds 定时秒数（-1表示取消，0表示视频结束时停止）
         * @param stopAtVideoEnd 是否在视频结束时停止
         */
        void onTimerOptionSelected(long seconds, boolean stopAtVideoEnd);
    }

    private final OnTimerOptionSelectedListener listener;
    private final SleepTimerManager timerManager;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private LinearLayout optionVideoEnd;
    private LinearLayout option10Min;
    private LinearLayout option15Min;
    private LinearLayout option20Min;
    private LinearLayout option30Min;
    private LinearLayout optionCancel;
    private TextView subtitleVideoEnd;
    private TextView subtitle10Min;
    private TextView subtitle15Min;
    private TextView subtitle20Min;
    private TextView subtitle30Min;

    /**
     * Registers with the singleton during init. The registration is undone only in dismiss, so the
     * two calls must stay paired.
     */
    public SleepTimerMenu(Context context, OnTimerOptionSelectedListener listener) {
        super(context, R.style.BottomSheetDialog);
        this.listener = listener;
        this.timerManager = SleepTimerManager.getInstance();
        init();
    }

    private void init() {
        // 不使用默认标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sleep_timer_menu);

        // 设置Dialog窗口属性
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(null);
        }

        // 初始化视图
        optionVideoEnd = findViewById(R.id.option_video_end);
        option10Min = findViewById(R.id.option_10_min);
        option15Min = findViewById(R.id.option_15_min);
        option20Min = findViewById(R.id.option_20_min);
        option30Min = findViewById(R.id.option_30_min);
        optionCancel = findViewById(R.id.option_cancel);

        subtitleVideoEnd = findViewById(R.id.option_video_end_subtitle);
        subtitle10Min = findViewById(R.id.option_10_min_subtitle);
        subtitle15Min = findViewById(R.id.option_15_min_subtitle);
        subtitle20Min = findViewById(R.id.option_20_min_subtitle);
        subtitle30Min = findViewById(R.id.option_30_min_subtitle);

        // 设置点击监听
        optionVideoEnd.setOnClickListener(v -> selectOption(0, true));
        option10Min.setOnClickListener(v -> selectOption(SECONDS_10_MIN, false));
        option15Min.setOnClickListener(v -> selectOption(SECONDS_15_MIN, false));
        option20Min.setOnClickListener(v -> selectOption(SECONDS_20_MIN, false));
        option30Min.setOnClickListener(v -> selectOption(SECONDS_30_MIN, false));
        optionCancel.setOnClickListener(v -> selectOption(-1, false));

        // 注册定时器监听
        timerManager.addListener(this);

        // 更新初始状态
        updateOptionStates();
    }

    private void selectOption(long seconds, boolean stopAtVideoEnd) {
        if (listener != null) {
            listener.onTimerOptionSelected(seconds, stopAtVideoEnd);
        }
        dismiss();
    }

    @Override
    public void onTimerUpdate(long remainingSeconds, long totalSeconds, boolean isRunning, boolean shouldStopAtVideoEnd) {
        // The arguments are ignored. updateOptionStates reads the state back from the manager, and
        // posting it defers the redraw until after the current tick returns.
        uiHandler.post(this::updateOptionStates);
    }

    private void updateOptionStates() {
        long remaining = timerManager.getRemainingSeconds();
        long total = timerManager.getTotalSeconds();
        boolean running = timerManager.isRunning();
        boolean stopAtVideoEnd = timerManager.shouldStopAtVideoEnd();

        // Update video end option
        boolean isVideoEndMode = stopAtVideoEnd && running;
        optionVideoEnd.setActivated(isVideoEndMode);
        subtitleVideoEnd.setText(isVideoEndMode ? "即将结束" : "直到视频结束");

        // Update timed options
        updateTimedOption(option10Min, subtitle10Min, SECONDS_10_MIN, remaining, total, running, stopAtVideoEnd);
        updateTimedOption(option15Min, subtitle15Min, SECONDS_15_MIN, remaining, total, running, stopAtVideoEnd);
        updateTimedOption(option20Min, subtitle20Min, SECONDS_20_MIN, remaining, total, running, stopAtVideoEnd);
        updateTimedOption(option30Min, subtitle30Min, SECONDS_30_MIN, remaining, total, running, stopAtVideoEnd);

        // Cancel option never activated
        optionCancel.setActivated(false);
    }

    private void updateTimedOption(LinearLayout option, TextView subtitle, long optionSeconds,
                                   long remaining, long total, boolean running, boolean stopAtVideoEnd) {
        // Both values are whole longs, so this is a test for equality. After a 15-minute start,
        // total stays at 900 while remaining counts down, so only the 15-minute row lights up,
        // showing for example "剩余 14:58". The -1 sentinel total never matches any row.
        boolean isActive = running && !stopAtVideoEnd && Math.abs(total - optionSeconds) < 1;
        option.setActivated(isActive);
        if (isActive) {
            subtitle.setText("剩余 " + SleepTimerManager.formatTime(remaining));
        } else {
            // Inactive rows show their full length, for example 600 seconds as "剩余 10:00".
            subtitle.setText("剩余 " + SleepTimerManager.formatTime(optionSeconds));
        }
    }

    /**
     * Removing the listener here keeps the singleton from holding on to a closed dialog and its
     * views. Dialog.cancel also ends in dismiss, so closing through back press goes through this
     * override too.
     */
    @Override
    public void dismiss() {
        timerManager.removeListener(this);
        super.dismiss();
    }
}
