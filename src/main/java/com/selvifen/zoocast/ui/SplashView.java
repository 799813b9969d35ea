/*
 * Full-screen splash overlay that plays a timed intro: an envelope fades in, its flap flips open
 * to show a pulsing star, a bar waveform animates, and then text and a skip button fade in. The
 * constructors inflate the layout, build the bars and start loading the sound. startAnimation must
 * then be called to post each stage on one main-thread Handler, with offsets measured from that
 * call. A single isDismissed flag is checked by every posted task and update listener. dismiss
 * sets that flag, clears the Handler, cancels the looping animators, fades out, detaches the view,
 * releases audio and reports skip or completion. Two static helpers read and write a first-launch
 * flag in shared preferences.
 */
package com.selvifen.zoocast.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvifen.zoocast.R;

import java.util.ArrayList;
import java.util.List;

public class SplashView extends FrameLayout {
    private static final String TAG = "SplashView";
    /**
     * Used both for how many bar views are created and, as BAR_COUNT - 1, to spread bar indices
     * evenly over 0..1, so the first bar maps to 0 and the last to 1.
     */
    private static final int BAR_COUNT = 80;
    private static final int MAX_BAR_HEIGHT_DP = 64;
    private static final int MIN_BAR_HEIGHT_DP = 2;
    /**
     * Measured from startAnimation; the 300 ms fade-out in dismiss runs after this, so the
     * listener fires at about 7.3 s.
     */
    private static final long COMPLETE_DELAY = 7000; // 开屏动画总时长
    private static final long ICON_FLOAT_DURATION = 500;
    private static final long WAVE_FADE_DURATION = 800;
    /**
     * Stage order on the shared timeline: flap and waveform at 500 ms, text at 4500 ms, skip
     * button at 5000 ms, auto-dismiss at 7000 ms.
     */
    private static final long SKIP_BUTTON_DELAY = 5000;
    private static final long FLAP_ANIMATION_DELAY = 500;
    private static final long FLAP_ANIMATION_DURATION = 1800; // 信封翻转动画时长
    private static final long WAVE_FADE_DELAY = 500;
    private static final long TEXT_FADE_DELAY = 4500;
    private static final long TEXT_FADE_DURATION = 1200; // 文字淡入动画时长

    private View splashRoot;
    private FrameLayout iconContainer;
    private ImageView glowView; // 外层光晕
    private ImageView envelopeInnerGlowView; // 信封内部光晕
    private ImageView envelopeView; // 信封底层
    private ImageView envelopeHighlightView; // 信封高光
    private ImageView flapShadowView; // 翻盖阴影
    private Flap3DView flapView; // 翻盖主层（3D 翻转效果）
    private ImageView starView; // 翻开后的星星
    private TextView textView;
    private LinearLayout waveformContainer;
    private TextView skipButton;
    private final List<View> waveBars = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by dismiss and never reset, so a dismissed instance cannot be restarted; every
     * delayed task and update listener returns early once it is true.
     */
    private boolean isDismissed = false;
    private OnSplashCompleteListener listener;
    /**
     * Written by waveBreathAnimator and read by updateWaveBars; it swings between 0 and 1.
     */
    private float wavePhase = 0f;
    private Runnable waveUpdateRunnable;
    /**
     * Kept in fields so stopAllAnimations can cancel them; they stay null until their stage
     * starts.
     */
    private ValueAnimator breatheAnimator; // 图标呼吸动画
    private ValueAnimator glowAnimator; // 星星亮度动画
    private ValueAnimator waveBreathAnimator; // 波形呼吸动画

    // 音效相关
    private SoundPool soundPool;
    /**
     * Stays -1 if SoundPool setup throws before load returns an id.
     */
    private int splashSoundId = -1;
    private boolean soundLoaded = false;
    /**
     * Covers the race where startAnimation runs before the asynchronous load finishes; the load
     * listener plays the sound and clears this flag.
     */
    private boolean shouldPlaySound = false; // 标记是否应该播放声音

    /**
     * onSkip follows a tap on the root or the skip button; onComplete follows the 7 s timeout.
     */
    public interface OnSplashCompleteListener {
        void onComplete();
        void onSkip();
    }

    /**
     * 检查是否是首次启动
     */
    public static boolean isFirstLaunch(Context context) {
        // An absent key defaults to true, so a fresh install reports first launch until
        // markPrivacyAccepted stores false.
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getBoolean("is_first_launch", true);
    }

    /**
     * 标记隐私政策和用户协议已同意
     */
    public static void markPrivacyAccepted(Context context) {
        // apply writes asynchronously; it uses the same file and key that isFirstLaunch reads.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_first_launch", false)
                .apply();
    }

    public SplashView(Context context) {
        super(context);
        init();
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The views must be looked up before createWaveBars, which adds children to waveformContainer.
     * Clipping is turned off so the scaled, overshooting and flipping children can draw past their
     * parents' bounds.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.splash_view, this, true);
        setClipChildren(false);
        setClipToPadding(false);

        splashRoot = findViewById(R.id.splash_root);
        iconContainer = findViewById(R.id.splash_icon_container);
        glowView = findViewById(R.id.splash_glow);
        envelopeInnerGlowView = findViewById(R.id.splash_envelope_inner_glow);
        envelopeView = findViewById(R.id.splash_envelope);
        envelopeHighlightView = findViewById(R.id.splash_envelope_highlight);
        flapShadowView = findViewById(R.id.splash_flap_shadow);
        flapView = findViewById(R.id.splash_flap);
        starView = findViewById(R.id.splash_star);
        textView = findViewById(R.id.splash_text);
        waveformContainer = findViewById(R.id.splash_waveform);
        skipButton = findViewById(R.id.splash_skip_button);

        createWaveBars();
        initSound();

        // A view with alpha 0 still receives clicks, so the skip button works before its fade-in
        // at 5 s.
        skipButton.setOnClickListener(v -> {
            if (!isDismissed) dismiss(true);
        });

        splashRoot.setOnClickListener(v -> {
            if (!isDismissed) dismiss(true);
        });
    }

    /**
     * Each bar starts at the minimum height, and its side margins are half that height. At density
     * 2: min height 4 px, margins 2 px each side, width 2 px, giving 6 px per bar and 480 px for
     * 80 bars.
     */
    private void createWaveBars() {
        float density = getContext().getResources().getDisplayMetrics().density;
        int minBarHeightPx = (int)(MIN_BAR_HEIGHT_DP * density);
        int barWidthPx = (int)(1 * density);

        for (int i = 0; i < BAR_COUNT; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    barWidthPx,
                    minBarHeightPx
            );
            int marginPx = minBarHeightPx / 2;
            params.setMargins(marginPx, 0, marginPx, 0);

            View bar = new View(getContext());
            bar.setLayoutParams(params);
            bar.setBackgroundColor(0xCC99CCF0); // 柱子颜色
            bar.setAlpha(0.8f);
            waveformContainer.addView(bar);
            waveBars.add(bar);
        }
    }

    private void initSound() {
        try {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // One stream is enough because only the single splash clip is ever played.
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(1)
                    .build();

            soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                // Status 0 means the sample loaded; any other status leaves soundLoaded false, so
                // playSplashSound stays a no-op.
                if (status == 0) {
                    soundLoaded = true;
                    Log.d(TAG, "✅ [Splash] Sound loaded successfully");
                    // 如果设置了播放标志，立即播放
                    if (shouldPlaySound) {
                        playSplashSound();
                        shouldPlaySound = false;
                    }
                } else {
                    Log.e(TAG, "❌ [Splash] Sound load failed with status: " + status);
                }
            });

            // load returns an id right away, but the sample is only playable after the listener
            // above reports success.
            splashSoundId = soundPool.load(getContext(), R.raw.splash, 1);
            Log.d(TAG, "🔊 [Splash] Loading splash.mp3, soundId: " + splashSoundId);

        } catch (Exception e) {
            Log.e(TAG, "❌ [Splash] Sound init failed: " + e.getMessage(), e);
        }
    }

    /**
     * 开始闪屏动画
     */
    public void startAnimation() {
        if (isDismissed) return;

        // 尝试播放声音
        if (soundLoaded && splashSoundId != -1) {
            playSplashSound();
        } else {
            // 如果声音还没加载完成，设置标志，加载完成后自动播放
            shouldPlaySound = true;
            Log.d(TAG, "⏳ [Splash] Sound not loaded yet, will play when ready");
        }

        // 1. 信封底层小幅微动、缓慢出现
        envelopeView.setAlpha(0f);
        envelopeView.setTranslationY(dpToPx(10));
        envelopeView.setScaleX(0.96f);
        envelopeView.setScaleY(0.96f);
        envelopeView.animate()
                .alpha(1f)
                .translationY(0)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(ICON_FLOAT_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // 信封内部光晕淡入
        envelopeInnerGlowView.setAlpha(0f);
        envelopeInnerGlowView.animate()
                .alpha(1f)
                .setDuration(ICON_FLOAT_DURATION)
                .start();

        // 信封高光淡入
        envelopeHighlightView.setAlpha(0f);
        envelopeHighlightView.animate()
                .alpha(1f)
                .setDuration(ICON_FLOAT_DURATION)
                .start();

        // 外层光晕淡入
        glowView.setAlpha(0f);
        glowView.animate()
                .alpha(1f)
                .setDuration(ICON_FLOAT_DURATION)
                .start();

        // 2. 信封翻开动画
        handler.postDelayed(() -> {
            if (isDismissed) return;
            startFlapAnimation();
        }, FLAP_ANIMATION_DELAY);

        // 3. 波形淡入（从头到尾都有呼吸效果，在翻开过程中就亮起来）
        handler.postDelayed(() -> {
            if (isDismissed) return;
            startWaveAnimation();
        }, WAVE_FADE_DELAY);

        // 4. 跳过按钮淡入
        handler.postDelayed(() -> {
            if (isDismissed) return;
            skipButton.animate()
                    .alpha(1f)
                    .setDuration(600)
                    .start();
        }, SKIP_BUTTON_DELAY);

        // 5. 文字淡入
        handler.postDelayed(() -> {
            if (isDismissed) return;
            textView.setTranslationY(dpToPx(10));
            textView.animate()
                    .alpha(1f)
                    .translationY(0)
                    .setDuration(TEXT_FADE_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }, TEXT_FADE_DELAY);

        // 6. 自动关闭
        handler.postDelayed(() -> {
            // Passing false makes dismiss report onComplete rather than onSkip.
            if (!isDismissed) dismiss(false);
        }, COMPLETE_DELAY);
    }

    /**
     * 信封翻开动画 - 3D 旋转翻开效果
     */
    private void startFlapAnimation() {
        // 显示翻盖相关元素
        flapShadowView.setAlpha(1f); // 立即显示阴影
        flapView.setAlpha(1f); // 显示翻盖主层

        // 使用 ObjectAnimator 动画化翻盖的旋转角度
        ObjectAnimator flapAnimator = ObjectAnimator.ofFloat(flapView, "flapRotationX", 0f, -160f);
        flapAnimator.setDuration(FLAP_ANIMATION_DURATION);
        flapAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        flapAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This animator is local and is not cancelled by stopAllAnimations, so a flip that
                // is under way when dismiss runs still finishes; this guard then keeps the star
                // and the loops from starting.
                if (isDismissed) return;

                // 显示星星，淡入和缩放动画
                starView.setAlpha(0f);
                // The star grows from scale 0 over 800 ms, and the mild overshoot lets it pass
                // full size briefly before settling.
                starView.setScaleX(0.0f);
                starView.setScaleY(0.0f);
                starView.setVisibility(View.VISIBLE);
                starView.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(800)
                        .setInterpolator(new OvershootInterpolator(0.6f))
                        .start();

                // 开始呼吸动画
                startBreatheAnimation();
                
                // 开始星星亮度动画
                startGlowAnimation();
            }
        });
        flapAnimator.start();
    }


    /**
     * 图标呼吸动画
     */
    private void startBreatheAnimation() {
        // 缩放呼吸动画（轻微缩放）
        breatheAnimator = ValueAnimator.ofFloat(0f, 1f);
        breatheAnimator.setDuration(2000); // 2秒一个周期
        breatheAnimator.setRepeatCount(ValueAnimator.INFINITE);
        breatheAnimator.setRepeatMode(ValueAnimator.REVERSE);
        breatheAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        breatheAnimator.addUpdateListener(animation -> {
            if (isDismissed || iconContainer == null) return;
            
            float progress = (float) animation.getAnimatedValue();
            // 轻微缩放：1.0 到 1.03
            float scale = 1f + (float) (Math.sin(progress * Math.PI) * 0.03f);
            
            iconContainer.setScaleX(scale);
            iconContainer.setScaleY(scale);
        });
        breatheAnimator.start();
    }

    /**
     * 星星亮度动画
     */
    private void startGlowAnimation() {
        // 透明度呼吸动画（亮度变化）
        glowAnimator = ValueAnimator.ofFloat(0f, 1f);
        glowAnimator.setDuration(1500); // 1.5秒一个周期
        glowAnimator.setRepeatCount(ValueAnimator.INFINITE);
        glowAnimator.setRepeatMode(ValueAnimator.REVERSE);
        glowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        glowAnimator.addUpdateListener(animation -> {
            if (isDismissed || starView == null) return;
            
            float progress = (float) animation.getAnimatedValue();
            // 透明度从 0.6 到 1.0
            float alpha = 0.6f + (float) (Math.sin(progress * Math.PI) * 0.4f);
            
            starView.setAlpha(alpha);
        });
        glowAnimator.start();
    }

    /**
     * 波形动画 - 从头到尾都有呼吸效果
     */
    private void startWaveAnimation() {
        waveformContainer.animate()
                .alpha(1f)
                .setDuration(WAVE_FADE_DURATION)
                .start();

        // 创建波形呼吸动画（从头到尾循环）
        waveBreathAnimator = ValueAnimator.ofFloat(0f, 1f);
        waveBreathAnimator.setDuration(1200); // 1.2秒一个周期
        waveBreathAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveBreathAnimator.setRepeatMode(ValueAnimator.REVERSE);
        waveBreathAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The animator only records the phase; the bars are resized by the separate repost loop
        // below.
        waveBreathAnimator.addUpdateListener(animation -> {
            wavePhase = (float) animation.getAnimatedValue();
        });
        waveBreathAnimator.start();

        // 定时更新波形
        waveUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (isDismissed) return;
                updateWaveBars();
                handler.postDelayed(this, 16); // 约 60fps
            }
        };
        handler.post(waveUpdateRunnable);
    }

    /**
     * Height combines a static hump, two moving Gaussian highlights, a small ripple and a global
     * breathing scale, clamped to [minH, maxH]. At density 2 the range is 4 to 128 px.
     */
    private void updateWaveBars() {
        float density = getContext().getResources().getDisplayMetrics().density;
        int maxH = (int)(MAX_BAR_HEIGHT_DP * density);
        int minH = (int)(MIN_BAR_HEIGHT_DP * density);
        // Wall-clock seconds. The modulo terms below turn these into repeating positions, so the
        // pattern does not depend on when the loop started.
        double now = System.currentTimeMillis() / 1000.0;

        for (int i = 0; i < waveBars.size(); i++) {
            double x = i / (double)(BAR_COUNT - 1);

            // base envelope：中间高、两端低
            double baseEnvelope = Math.sin(Math.PI * x);

            // 头部高亮
            double headPos = (now % 1.0) / 1.0;
            double headDist = Math.abs(x - headPos);
            // Peak 0.5 at the head. A bar 0.2 away gets exp(-0.04·40) ≈ 0.20, times 0.5 gives
            // about 0.10.
            double headGlow = Math.exp(-headDist * headDist * 40) * 0.5;

            // 尾部高亮
            double tailPos = 1.0 - (now % 1.6) / 1.6;
            double tailDist = Math.abs(x - tailPos);
            double tailGlow = Math.exp(-tailDist * tailDist * 40) * 0.5;

            // 波纹效果
            double ripple = Math.sin(now * 5 + i * 1.2) * 0.08;

            // 从头到尾都有呼吸效果（wavePhase 从 0 到 1 循环，让所有柱子都呼吸）
            double breatheFactor = 0.5 + 0.5 * Math.sin(wavePhase * Math.PI); // 0.5 到 1.0 之间循环

            // 柱高
            double barScale = (baseEnvelope * 0.2 + (headGlow + tailGlow) * 0.8 + ripple) * breatheFactor;
            double h = Math.max(minH, Math.min(barScale * maxH, maxH));

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    waveBars.get(i).getLayoutParams();
            // The existing params are changed in place, and setLayoutParams then asks for a new
            // layout so the height takes effect.
            params.height = (int) h;
            waveBars.get(i).setLayoutParams(params);
        }
    }

    private void playSplashSound() {
        try {
            // The guards turn calls made before loading finishes, after a failed load or after
            // release into no-ops.
            if (soundPool != null && soundLoaded && splashSoundId != -1) {
                // Left and right volume 0.8, priority 1, loop 0 (play once) and normal rate.
                soundPool.play(splashSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                Log.d(TAG, "✅ [Splash] Playing splash sound");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ [Splash] Sound play failed: " + e.getMessage());
        }
    }

    /**
     * The early return makes repeat calls harmless; the listener is notified only after the 300 ms
     * fade, the detach and the audio release.
     */
    public void dismiss(boolean skipped) {
        if (isDismissed) return;
        isDismissed = true;

        // Stops pending stages and loops first, so nothing updates child views while the overlay
        // fades out.
        stopAllAnimations();

        animate()
                .alpha(0f)
                .setDuration(300)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    if (getParent() instanceof ViewGroup) {
                        ((ViewGroup) getParent()).removeView(this);
                    }
                    releaseResources();
                    if (listener != null) {
                        if (skipped) listener.onSkip();
                        else listener.onComplete();
                    }
                })
                .start();
    }

    private void stopAllAnimations() {
        // The handler belongs to this instance, so a null token removes only this view's pending
        // stages and the wave repost loop.
        handler.removeCallbacksAndMessages(null);
        
        // Child view property animations and the flap animator are not cancelled here; their
        // callbacks rely on the isDismissed checks instead.
        if (breatheAnimator != null) {
            breatheAnimator.cancel();
        }
        
        if (glowAnimator != null) {
            glowAnimator.cancel();
        }
        
        if (waveBreathAnimator != null) {
            waveBreathAnimator.cancel();
        }
        
        if (waveUpdateRunnable != null) {
            handler.removeCallbacks(waveUpdateRunnable);
        }
    }

    private void releaseResources() {
        if (soundPool != null) {
            try {
                soundPool.release();
            } catch (Exception e) {
                // ignore
            }
            // Nulling the pool makes later playSplashSound calls skip playback.
            soundPool = null;
        }
    }

    /**
     * Adds 0.5 before truncating, so the result rounds to the nearest pixel: 10 dp at density 2.75
     * gives 28 px, where the bar code's plain truncation would give 27.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * May be null; dismiss then finishes without notifying anyone. Set it before the dismiss fade
     * ends, or the callback is missed.
     */
    public void setOnSplashCompleteListener(OnSplashCompleteListener listener) {
        this.listener = listener;
    }
}
