/*
 * Shows a full-screen page of host avatars that float over a background, with two record cards and
 * three partner cards. onCreate loads the host list, checks login, and starts an asynchronous
 * watch-rank request; after layout it also fills the record cards. When the request returns, on
 * success or error, the UI thread fills the partner cards, binds up to nine avatars, and starts
 * their floating animations. Every click target opens a host deep link and finishes the page. The
 * volatile isDestroyed flag, set in onDestroy, stops late callbacks from touching views; onDestroy
 * also drops queued animation starts and cancels running animators.
 */
package com.selvifen.zoocast.ui;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.deeplink.DeepLinkManager;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.NetworkAnchorWatchRankResponse;
import com.selvifen.zoocast.model.User;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 行星宇宙页面
 * 展示9个动画头像漂浮在宇宙背景中
 */
public class PlanetUniverseActivity extends BaseActivity {
    
    /**
     * Loaded once in onCreate; avatar binding, partner-card clicks and avatar lookups all match
     * rank entries to hosts by exact name in this list.
     */
    private List<Host> hosts;
    /**
     * Built on the main thread with the activity, so the delayed animation starts it queues run on
     * the UI thread; onDestroy clears it.
     */
    private Handler animationHandler = new Handler();
    private Random random = new Random();
    /**
     * Keeps every started floating animator so onDestroy can cancel the infinite repeats.
     */
    private final List<ObjectAnimator> floatingAnimators = new ArrayList<>();
    /**
     * Volatile so the write in onDestroy is seen by the rank callbacks, which check it both before
     * and after hopping to the UI thread.
     */
    private volatile boolean isDestroyed = false;
    /**
     * Stays null until a rank fetch succeeds; a null or empty value makes avatars and partner
     * cards fall back to the plain host list.
     */
    private List<NetworkAnchorWatchRankResponse.AnchorWatchData> anchorWatchRankData;
    private MotionLayout avatarContainer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 启用进入和退出淡入淡出动画
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);

        setContentView(R.layout.activity_planet_universe);
        
        // 设置返回按钮点击事件
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // 获取头像容器
        avatarContainer = findViewById(R.id.avatar_container);
        
        // 获取主播数据
        hosts = getHosts();
        
        // 检查用户登录状态
        checkUserLoginStatus();
        
        // 获取主播观看排行数据
        fetchAnchorWatchRank();
        
        // 关闭父视图的裁剪，让动画元素能够超出边界
        avatarContainer.post(new Runnable() {
            @Override
            public void run() {
                avatarContainer.setClipChildren(false);
                // 创建记录卡片
                createRecordCards();
            }
        });
    }
    
    private List<Host> getHosts() {
        return DataManager.getInstance().getAllHosts();
    }
    
    /**
     * 创建记录卡片
     */
    private void createRecordCards() {
        // 检查Activity是否已销毁
        if (isDestroyed) {
            android.util.Log.w("PlanetUniverseActivity", "Activity is destroyed, skipping record cards creation");
            return;
        }
        
        // 获取记录卡片
        View cardWatchDuration = findViewById(R.id.record_card_watch_duration);
        View cardLetterCount = findViewById(R.id.record_card_letter_count);
        
        // Both record cards must be found, otherwise neither is filled.
        if (cardWatchDuration != null && cardLetterCount != null) {
            // 设置累计观看卡片
            setupWatchDurationCard(cardWatchDuration);
            
            // 设置发信卡片
            setupLetterCountCard(cardLetterCount);
        }
    }
    
    /**
     * 设置累计观看卡片
     */
    private void setupWatchDurationCard(View cardView) {
        ImageView avatarView = cardView.findViewById(R.id.partner_avatar);
        TextView nameView = cardView.findViewById(R.id.partner_name);
        TextView durationView = cardView.findViewById(R.id.partner_duration);

        // The card reuses the partner-card layout, so the avatar slot gets a menu icon with no
        // background instead of a photo.
        avatarView.setImageResource(R.drawable.ic_menu_history);
        avatarView.setBackground(null);
        nameView.setText("总观看时长");

        User currentUser = com.selvifen.zoocast.data.UserManager.getInstance().getCurrentUser();
        // With no current user the duration is 0, which formats as "0 分钟".
        long duration = currentUser != null ? currentUser.getTotalListenDuration() : 0;
        durationView.setText(formatWatchDuration(duration));
    }
    
    /**
     * 设置发信卡片
     */
    private void setupLetterCountCard(View cardView) {
        ImageView avatarView = cardView.findViewById(R.id.partner_avatar);
        TextView nameView = cardView.findViewById(R.id.partner_name);
        TextView durationView = cardView.findViewById(R.id.partner_duration);
        
        avatarView.setImageResource(R.drawable.ic_menu_mailbox);
        avatarView.setBackground(null);
        nameView.setText("发信次数");

        // Stays 0 if the lookup throws, so the card then shows "0封".
        int letterCount = 0;
        com.selvifen.zoocast.data.UserManager userManager = com.selvifen.zoocast.data.UserManager.getInstance();
        if (userManager != null) {
            try {
                letterCount = com.selvifen.zoocast.data.UserManager.getInstance().getLetterSendCount();
            } catch (Exception e) {
                android.util.Log.e("PlanetUniverseActivity", "Error getting letter count: " + e.getMessage());
            }
        }
        durationView.setText(letterCount + "封");
    }
    
    /**
     * 格式化观看时长
     */
    private String formatWatchDuration(long totalSeconds) {
        // Zero and negative totals return early with a spaced label, before any unit handling.
        if (totalSeconds <= 0) {
            return "0 分钟";
        }
        
        // 如果时间戳大于一年的秒数(31536000)，则认为是毫秒单位
        if (totalSeconds > 31536000) {
            // Example: 36,000,000 exceeds the one-year threshold, becomes 36,000 seconds, and
            // formats as "10小时".
            totalSeconds = totalSeconds / 1000; // 转换为秒
            android.util.Log.d("PlanetUniverseActivity", "检测到毫秒单位，已转换为秒：" + totalSeconds);
        }
        
        // Example: 7380 s gives 2 hours and 180 s left, so 3 minutes, giving "2小时3分钟"; 7200 s
        // gives "2小时"; 59 s gives "0分钟".
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        
        if (hours > 0) {
            return hours + "小时" + (minutes > 0 ? minutes + "分钟" : "");
        } else {
            return minutes + "分钟";
        }
    }
    
    /**
     * 获取主播观看排行数据
     */
    private void fetchAnchorWatchRank() {
        // A non-positive ID gets only the default partner cards; in that branch no avatars are
        // bound and no floating animations start.
        long currentUserIdLong = com.selvifen.zoocast.data.UserManager.getInstance().getCurrentUserId();
        String currentUserId = String.valueOf(currentUserIdLong);
        android.util.Log.d("PlanetUniverseActivity", "Current user ID: " + currentUserId + " (long: " + currentUserIdLong + ")");
        
        // 验证用户ID是否有效
        if (currentUserIdLong <= 0) {
            android.util.Log.w("PlanetUniverseActivity", "Invalid current user ID found: " + currentUserIdLong);
            // 使用默认卡片作为回退方案
            createDefaultPartnerCards();
            return;
        }
        
        // Both callback paths end on the UI thread by building the partner cards, binding avatars
        // and starting animations, so the avatars appear only after this request answers.
        com.selvifen.zoocast.data.UserManager.getInstance().getAnchorWatchRank(currentUserId, new com.selvifen.zoocast.data.UserManager.GetAnchorWatchRankCallback() {
            @Override
            public void onSuccess(List<NetworkAnchorWatchRankResponse.AnchorWatchData> data) {
                // 检查Activity是否已销毁
                if (isDestroyed) {
                    android.util.Log.d("PlanetUniverseActivity", "Activity destroyed, ignoring anchor watch rank success callback");
                    return;
                }
                
                android.util.Log.d("PlanetUniverseActivity", "Anchor watch rank fetched successfully: " + data.size() + " items");
                for (int i = 0; i < data.size(); i++) {
                    NetworkAnchorWatchRankResponse.AnchorWatchData item = data.get(i);
                    android.util.Log.d("PlanetUniverseActivity", "  [" + i + "] " + item.getAnchorName() + " - duration: " + item.getWatchDuration() + "s (" + item.getFormattedDuration() + ")");
                }
                // Stored before the UI hop because createPartnerCards and createAvatarViews read
                // the field, not the callback argument.
                anchorWatchRankData = data;

                // 在主线程中进行UI操作
                runOnUiThread(() -> {
                    // 再次检查Activity状态（防止在回调和UI执行之间被销毁）
                    if (!isDestroyed) {
                        // 在数据返回后创建伙伴卡片
                        createPartnerCards();
                        
                        // 在数据返回后创建头像视图
                        createAvatarViews();
                        
                        // 开始动画
                        startAnimations();
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                // 检查Activity是否已销毁
                if (isDestroyed) {
                    android.util.Log.d("PlanetUniverseActivity", "Activity destroyed, ignoring anchor watch rank error callback");
                    return;
                }
                
                android.util.Log.e("PlanetUniverseActivity", "Failed to fetch anchor watch rank: " + error);
                // 使用默认卡片作为回退方案，在主线程中执行UI操作
                runOnUiThread(() -> {
                    // 再次检查Activity状态（防止在回调和UI执行之间被销毁）
                    if (!isDestroyed) {
                        // 回退到默认卡片
                        createDefaultPartnerCards();
                        
                        // 回退到默认头像
                        createAvatarViews();
                        
                        // 开始动画
                        startAnimations();
                    }
                });
            }
        });
    }
    
    /**
     * 创建头像视图
     */
    private void createAvatarViews() {
        // 如果有观看排行数据，根据排行数据选择主播
        List<Host> sortedHosts = new ArrayList<>();

        // Each of the first nine rank entries is matched to the first host with the same name, and
        // unmatched entries are skipped, so later hosts move up. Example: if entry 3 has no
        // matching host, entry 4's host goes to avatar_3. Without rank data, the first nine hosts
        // are used in list order.
        if (anchorWatchRankData != null && !anchorWatchRankData.isEmpty()) {
            // 根据排行数据排序主播列表
            for (int i = 0; i < Math.min(anchorWatchRankData.size(), 9); i++) {
                NetworkAnchorWatchRankResponse.AnchorWatchData rankData = anchorWatchRankData.get(i);

                // 在原始主播列表中查找对应的主播
                for (Host host : hosts) {
                    if (host.getName().equals(rankData.getAnchorName())) {
                        sortedHosts.add(host);
                        break;
                    }
                }
            }
        } else {
            // 如果没有排行数据，使用默认的主播列表
            sortedHosts = hosts.subList(0, Math.min(hosts.size(), 9));
        }

        // 为排序后的主播创建头像视图
        for (int i = 0; i < Math.min(sortedHosts.size(), 9); i++) {
            // 根据索引获取对应的头像视图
            int viewId = getResources().getIdentifier("avatar_" + (i + 1), "id", getPackageName());
            // Slots are looked up by resource name avatar_1 to avatar_9; a slot not found in the
            // layout is skipped and its host is not shown.
            GlowAvatarImageView avatarView = findViewById(viewId);
            if (avatarView == null) continue;

            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final Host host = sortedHosts.get(i);

            // 检查Activity状态再进行图片加载
            if (isDestroyed) {
                // Returning here also skips the MotionLayout transition at the end of the method.
                android.util.Log.d("PlanetUniverseActivity", "Activity destroyed, skipping avatar loading for host: " + host.getName());
                return;
            }

            // 设置头像 - 使用Glide加载用户头像
            try {
                // This request draws the circle-cropped avatar with a placeholder. A second,
                // uncropped request below is used only to pick the glow colour.
                Glide.with(this)
                        .load(host.getAvatarUrl())
                        .placeholder(R.drawable.avatar) // 加载过程中显示默认头像
                        .circleCrop() // 圆形裁剪
                        .into(avatarView);
                
                // 设置点击事件，跳转到主播介绍页面
                avatarView.setOnClickListener(v -> {
                    // The captured host supplies the deep-link ID; the page finishes right after
                    // opening it.
                    android.util.Log.d("PlanetUniverseActivity", "Host avatar clicked: " + host.getId() + ", " + host.getName());
                    String deepLink = "zoocast://host?id=" + host.getId();
                    DeepLinkManager.getInstance().open(deepLink);
                    finish();
                });

                // 使用 CustomTarget 异步获取 Bitmap 并提取颜色
                Glide.with(this)
                        .load(host.getAvatarUrl())
                        .into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                // Only bitmap results are sampled; any other drawable leaves the
                                // glow unchanged. When Glide later clears this target, the glow
                                // goes back to the fixed purple.
                                if (resource instanceof BitmapDrawable) {
                                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                    androidx.palette.graphics.Palette.from(bitmap).generate(new androidx.palette.graphics.Palette.PaletteAsyncListener() {
                                        @Override
                                        public void onGenerated(androidx.palette.graphics.Palette palette) {
                                            if (palette != null) {
                                                // Fallback chain: the vibrant swatch, then the
                                                // dominant swatch, then the fixed purple.
                                                int vibrantColor = palette.getVibrantColor(palette.getDominantColor(Color.parseColor("#4A235A")));
                                                avatarView.setGlowColor(vibrantColor);
                                            } else {
                                                avatarView.setGlowColor(Color.parseColor("#4A235A"));
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                // 加载清除时重置颜色
                                avatarView.setGlowColor(Color.parseColor("#4A235A"));
                            }
                        });
            } catch (Exception e) {
                // 如果Glide加载失败，使用默认图片
                android.util.Log.e("PlanetUniverseActivity", "Error loading avatar with Glide: " + e.getMessage());
                // If a Glide call throws, this slot gets the launcher icon and the default glow,
                // and the loop moves on to the next host.
                avatarView.setImageResource(R.mipmap.ic_launcher);
                avatarView.setGlowColor(Color.parseColor("#4A235A"));
            }
        }

        // 头像创建完成后，过渡到结束状态
        if (avatarContainer != null) {
            // Runs the container's MotionLayout transition to its end state only after all slots
            // are bound.
            avatarContainer.transitionToEnd();
        }
    }

    /**
     * 创建伙伴卡片
     */
    private void createPartnerCards() {
        // 检查Activity是否已销毁
        if (isDestroyed) {
            android.util.Log.w("PlanetUniverseActivity", "Activity is destroyed, skipping partner cards creation");
            return;
        }
        
        // 如果有观看排行数据，使用实际数据创建卡片
        if (anchorWatchRankData != null && !anchorWatchRankData.isEmpty()) {
            // 获取卡片视图
            int[] cardViewIds = {R.id.partner_card_center, R.id.partner_card_left, R.id.partner_card_right};

            // 填充卡片内容
            for (int i = 0; i < Math.min(3, anchorWatchRankData.size()); i++) {
                // Card IDs are ordered center, left, right, so rank 1 goes in the center card;
                // fewer than three entries leave the remaining cards untouched.
                View cardView = findViewById(cardViewIds[i]);
                if (cardView == null) continue;

                ImageView avatarView = cardView.findViewById(R.id.partner_avatar);
                TextView nameView = cardView.findViewById(R.id.partner_name);
                TextView durationView = cardView.findViewById(R.id.partner_duration);

                // Captured for the click handler, which looks up the host by name when clicked; if
                // no host matches, the click does nothing.
                final NetworkAnchorWatchRankResponse.AnchorWatchData anchorData = anchorWatchRankData.get(i);
                nameView.setText(anchorData.getAnchorName());
                durationView.setText(anchorData.getFormattedDuration());

                // 设置头像
                loadAnchorAvatar(avatarView, anchorData.getAnchorName());
                
                // 设置点击事件，跳转到对应主播页面
                cardView.setOnClickListener(v -> {
                    // 从主播列表中找到对应的主播
                    Host targetHost = null;
                    for (Host host : hosts) {
                        if (host.getName().equals(anchorData.getAnchorName())) {
                            targetHost = host;
                            break;
                        }
                    }
                    
                    if (targetHost != null) {
                        android.util.Log.d("PlanetUniverseActivity", "Partner card clicked: " + targetHost.getId() + ", " + targetHost.getName());
                        String deepLink = "zoocast://host?id=" + targetHost.getId();
                        DeepLinkManager.getInstance().open(deepLink);
                        finish();
                    }
                });
            }
        } else {
            // 如果没有数据，使用默认数据创建卡片
            createDefaultPartnerCards();
        }
    }
    
    /**
     * 创建默认伙伴卡片
     */
    private void createDefaultPartnerCards() {
        // 检查Activity是否已销毁
        if (isDestroyed) {
            android.util.Log.w("PlanetUniverseActivity", "Activity is destroyed, skipping default partner cards creation");
            return;
        }
        
        // 从主播列表中获取前三个主播作为默认数据
        if (hosts != null && hosts.size() >= 3) {
            // Needs at least three hosts; with fewer, all three cards keep their layout defaults.
            // The first three hosts get fixed display durations, not measured ones.
            Host[] partners = {
                hosts.get(0),  // 第一个主播作为与你收听最久的伙伴
                hosts.get(1),  // 第二个主播作为次长伙伴
                hosts.get(2)  // 第三个主播作为第三长伙伴
            };

            // 示例收听时长
            String[] durations = {"256小时", "128小时", "64小时"};

            // 获取卡片视图
            int[] cardViewIds = {R.id.partner_card_center, R.id.partner_card_left, R.id.partner_card_right};

            // 填充卡片内容
            for (int i = 0; i < 3; i++) {
                // Uses the same center, left, right order as the ranked cards.
                View cardView = findViewById(cardViewIds[i]);
                if (cardView == null) continue;

                ImageView avatarView = cardView.findViewById(R.id.partner_avatar);
                TextView nameView = cardView.findViewById(R.id.partner_name);
                TextView durationView = cardView.findViewById(R.id.partner_duration);

                final Host host = partners[i];
                nameView.setText(host.getName());
                durationView.setText(durations[i]);

                // 设置头像
                try {
                    // Shows the launcher icon while loading; if the call throws, the catch sets
                    // that same icon directly.
                    Glide.with(this)
                            .load(host.getAvatarUrl())
                            .placeholder(R.mipmap.ic_launcher)
                            .circleCrop()
                            .into(avatarView);
                } catch (Exception e) {
                    android.util.Log.e("PlanetUniverseActivity", "Error loading default partner avatar: " + e.getMessage());
                    avatarView.setImageResource(R.mipmap.ic_launcher);
                }
                
                // 设置点击事件，跳转到对应主播页面
                cardView.setOnClickListener(v -> {
                    android.util.Log.d("PlanetUniverseActivity", "Default partner card clicked: " + host.getId() + ", " + host.getName());
                    String deepLink = "zoocast://host?id=" + host.getId();
                    DeepLinkManager.getInstance().open(deepLink);
                    finish();
                });
            }
        }
    }
    
    /**
     * 加载主播头像
     */
    private void loadAnchorAvatar(ImageView avatarView, String anchorName) {
        // 检查Activity是否已销毁
        if (isDestroyed) {
            android.util.Log.w("PlanetUniverseActivity", "Activity is destroyed, skipping avatar loading");
            return;
        }

        // 首先检查头像视图是否为null
        if (avatarView == null) {
            android.util.Log.w("PlanetUniverseActivity", "Avatar view is null");
            return;
        }

        // 从主播列表中查找对应主播的头像URL
        if (hosts != null) {
            // The first host whose name equals anchorName supplies the URL; both the success and
            // the catch paths return, so the fallback below never runs for a matched name.
            for (Host host : hosts) {
                if (host.getName().equals(anchorName)) {
                    try {
                        Glide.with(this)
                                .load(host.getAvatarUrl())
                                .placeholder(R.mipmap.ic_launcher)
                                .circleCrop()
                                .into(avatarView);
                        return;
                    } catch (Exception e) {
                        // 如果Glide加载失败，使用默认图片
                        android.util.Log.e("PlanetUniverseActivity", "Error loading anchor avatar: " + e.getMessage());
                        avatarView.setImageResource(R.mipmap.ic_launcher);
                        return;
                    }
                }
            }
        }

        // 如果找不到对应主播，使用默认头像
        try {
            // Reached when hosts is null or no name matches; the launcher icon is still
            // circle-cropped to match the other avatars.
            Glide.with(this)
                    .load(R.mipmap.ic_launcher)
                    .circleCrop()
                    .into(avatarView);
        } catch (Exception e) {
            // 如果Glide加载失败，使用默认图片
            android.util.Log.e("PlanetUniverseActivity", "Error loading default avatar: " + e.getMessage());
            avatarView.setImageResource(R.mipmap.ic_launcher);
        }
    }
    
    /**
     * 开始动画
     */
    private void startAnimations() {
        // 为9个头像添加漂浮动画
        for (int i = 1; i <= 9; i++) {
            // Starts are staggered by 100 to 900 ms across the nine slots, so the floats run out
            // of phase.
            int delay = i * 100; // 每个头像的延迟不同，避免同步移动
            View avatarView = findViewById(getResources().getIdentifier("avatar_" + i, "id", getPackageName()));
            if (avatarView != null) {
                // Queued on animationHandler rather than the view, so onDestroy can drop every
                // start still pending.
                animationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFloatingAnimation(avatarView);
                    }
                }, delay);
            }
        }
    }
    
    /**
     * 开始漂浮动画
     */
    private void startFloatingAnimation(View view) {
        // One cycle moves 0, up 8 dp, 0, down 8 dp, back to 0.
        float translationY = dpToPx(8); // 上下移动8dp
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0f, -translationY, 0f, translationY, 0f);
        // nextInt(3000) gives 0 to 2999, so each cycle lasts 5000 to 7999 ms.
        animator.setDuration(5000 + random.nextInt(3000)); // 5-8秒随机时长
        animator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.start();
        // Registered only after start; onDestroy cancels every animator in this list.
        floatingAnimators.add(animator);
    }
    

    
    /**
     * 检查用户登录状态
     */
    private void checkUserLoginStatus() {
        // When logged out, the overlay's success callback fetches the rank again, which rebuilds
        // the cards and avatars.
        if (!com.selvifen.zoocast.data.UserManager.getInstance().isUserLoggedIn()) {
            // 显示登录提示浮层
            showLoginPromptOverlay(() -> {
                // 用户登录成功回调
                // 重新获取主播观看排行数据
                fetchAnchorWatchRank();
            });
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 标记Activity已销毁
        isDestroyed = true;
        // 清理Handler，防止内存泄漏
        animationHandler.removeCallbacksAndMessages(null);
        // Running animators repeat forever, so they are cancelled here; pending starts were
        // already dropped by the null-token removal above.
        for (ObjectAnimator animator : floatingAnimators) {
            animator.cancel();
        }
    }

    @Override
    public void finish() {
        // Set after super.finish so the exit animation covers every path that calls finish,
        // including card and avatar clicks.
        super.finish();
        // 定义关闭页面的淡入淡出动画
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_left);
    }

    @Override
    public void onBackPressed() {
        // Applies the same exit animation when the page is closed with the back button.
        super.onBackPressed();
        // 定义返回按钮关闭页面的淡入淡出动画
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_left);
    }
}
