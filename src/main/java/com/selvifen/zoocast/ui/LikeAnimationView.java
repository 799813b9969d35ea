/*
 * A 30 dp tinted icon that startAnimation flies from one point to another while it fades in, then
 * grows and fades out before a callback runs. The tint is picked once, when the view is built, and
 * the view stays INVISIBLE until the first animation. It moves by changing its own translation,
 * alpha and scale, so the start and end points are offsets from where its parent lays it out.
 */
package com.selvifen.zoocast.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvifen.zoocast.R;

import java.util.Random;

public class LikeAnimationView extends FrameLayout {

    private static final String TAG = "LikeAnimationView";
    private static final long ANIMATION_DURATION = 1000; // 1秒

    private ImageView likeIcon;

    /**
     * One entry is picked at random in init, so a given view keeps the same tint for all of its
     * animations.
     */
    private static final int[] WARM_COLORS = {
        Color.parseColor("#D980BF"), // 温暖粉色
        Color.parseColor("#FF99B3"), // 温暖珊瑚色
        Color.parseColor("#FFC080"), // 温暖橙色
        Color.parseColor("#FFD98C"), // 温暖金色
        Color.parseColor("#B3D9E6"), // 温暖天蓝色
        Color.parseColor("#BFB3F2"), // 温暖紫色
        Color.parseColor("#E6A6D9"), // 温暖薰衣草紫
        Color.parseColor("#A6E0BF")  // 温暖薄荷绿
    };

    private Random random = new Random();

    public LikeAnimationView(Context context) {
        super(context);
        init(context);
    }

    public LikeAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LikeAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 创建点赞图标
        likeIcon = new ImageView(context);
        likeIcon.setImageResource(R.drawable.likeit);
        likeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 设置布局参数
        int iconSize = dpToPx(30); // 30dp大小
        // These are FrameLayout params, so the icon is a square of 30 dp inside this layout, for
        // example 90 px at density 3.0.
        LayoutParams layoutParams = new LayoutParams(iconSize, iconSize);
        likeIcon.setLayoutParams(layoutParams);

        // 设置随机颜色
        int randomColor = WARM_COLORS[random.nextInt(WARM_COLORS.length)];
        likeIcon.setColorFilter(randomColor);

        addView(likeIcon);

        // 初始状态隐藏
        setVisibility(INVISIBLE);
    }

    /**
     * Runs two animators on this view. The first moves it and raises alpha from 0.5 to 1 over 600
     * ms, and the second scales it to 1.8x and fades it to 0 over the next 400 ms. The whole
     * sequence takes 1000 ms.
     */
    public void startAnimation(float startX, float startY, float endX, float endY, Runnable onAnimationEnd) {
        setVisibility(VISIBLE);

        // 重置状态
        setTranslationX(startX);
        setTranslationY(startY);
        // Alpha is reset to 0.5, the value the first animator starts from, so a view that is
        // reused does not start from 0, where the last run ended.
        setAlpha(0.5f);
        setScaleX(1.0f);
        setScaleY(1.0f);

        // 创建平移动画 - 使用AccelerateDecelerate插值器 (先加速后减速)
        ObjectAnimator translationAnim = ObjectAnimator.ofPropertyValuesHolder(
            this,
            PropertyValuesHolder.ofFloat("translationX", startX, endX),
            PropertyValuesHolder.ofFloat("translationY", startY, endY),
            PropertyValuesHolder.ofFloat("alpha", 0.5f, 1.0f)  // 从更透明到清晰
        );
        translationAnim.setDuration(600); // 600ms的平移时间
        translationAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        // 创建缩放和渐隐动画
        ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(
            this,
            PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.8f),  // 放大到1.8倍
            PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.8f),
            PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f)    // 渐隐
        );
        scaleAnim.setDuration(400); // 400ms的缩放消失时间
        // Both animators are started together, and this delay, equal to the first animator's
        // duration, makes the scale-out begin when the move ends.
        scaleAnim.setStartDelay(600); // 平移动画结束后再播放
        scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The callback is optional. After the run the view stays VISIBLE with alpha 0 and
                // scale 1.8, and nothing here hides or resets it.
                if (onAnimationEnd != null) {
                    onAnimationEnd.run();
                }
            }
        });

        // 启动动画
        translationAnim.start();
        scaleAnim.start();
    }

    /**
     * Rounds to the nearest pixel: 30 dp at density 2.75 is 82.5, which becomes 83 px.
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
