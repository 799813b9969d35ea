/*
 * Shows the logged-in user's diamond, stamp and points balances in three cards, with a daily
 * sign-in button and a card that opens a redeem-code dialog. onCreate reads the last sign-in time
 * from SharedPreferences, binds the views, draws the balances the current user already holds, asks
 * UserManager for a fresh overview, and sets the sign-in button from whether the saved time falls
 * on today. Sign-in, redeem and the asset fetch all run through UserManager callbacks that switch
 * back to the UI thread with runOnUiThread before touching views or the saved time. Without a
 * logged-in user the cards are hidden and a login overlay is shown, whose callback redraws them.
 * Opening and closing use custom slide and fade transitions.
 */
package com.selvifen.zoocast.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.User;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public class VipBenefitsActivity extends BaseActivity {

    /**
     * The three balance cards and zooCardRedeem are built from one item layout, so each card's
     * icon, name, amount and label are found by the same child ids inside it.
     */
    private View diamondCard, stampCard, pointsCard, zooCardRedeem;
    private ImageButton btnClose, btnAddDiamond, btnAddStamp, btnAddPoints;
    private UserManager userManager;
    private View btnDailySignin;
    private TextView titleDailySignin, subTitleDailySignin;

    /**
     * Created on the first tap of the redeem card and reused afterwards, so its redeem listener is
     * attached only once.
     */
    private ZooCardRedeemDialog zooCardRedeemDialog;

    private static final String PREFS_NAME = "daily_signin_prefs";
    private static final String KEY_LAST_SIGNIN_DATE = "last_signin_date";
    /**
     * Zero, the default when nothing has been saved, is the epoch instant, whose day is never
     * today, so the sign-in button starts enabled on a first launch.
     */
    private long lastDailySigninTime = 0; // 存储时间戳（毫秒）
    private SharedPreferences signinPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
        setContentView(R.layout.activity_vip_benefits);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        signinPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The saved time must be loaded before updateSiginButtonStatus runs at the end of
        // onCreate, because that method decides the button state from this field alone.
        lastDailySigninTime = signinPrefs.getLong(KEY_LAST_SIGNIN_DATE, 0);

        // 初始化UserManager
        userManager = UserManager.getInstance();

        // Views are bound first because every later step writes to them; updateAssetsDisplay then
        // draws the assets the current user already holds while the cloud request is still
        // pending, and draws again when it succeeds.
        initViews();
        fetchAssetsFromCloud();
        updateAssetsDisplay();
        updateSiginButtonStatus();
    }

    private void fetchAssetsFromCloud() {
        if (userManager != null && userManager.isUserLoggedIn()) {
            // The assets argument of onSuccess is not used; the cards are redrawn by re-reading
            // the current user, and a failure is only logged, leaving the earlier values on
            // screen.
            userManager.fetchCurrentAssetsOverview(new UserManager.AssetsOverviewCallback() {
                @Override
                public void onSuccess(User.UserAssets assets) {
                    runOnUiThread(() -> updateAssetsDisplay());
                }

                @Override
                public void onError(String error) {
                    Log.w("VipBenefitsActivity", "Failed to fetch assets: " + error);
                }
            });
        }
    }

    /**
     * 判定毫秒时间戳是否与今天属于**同一自然日**（基于系统默认时区）
     * @param timestamp 需判定的毫秒级时间戳
     * @return boolean 同自然日返回true，不同自然日返回false
     */
    public static boolean isSameNaturalDay(long timestamp) {
        // 使用系统默认时区
        return isSameNaturalDay(timestamp, ZoneId.systemDefault());
    }

    /**
     * 重载方法：指定时区判定时间戳是否与今天属于同一自然日
     * @param timestamp 需判定的毫秒级时间戳
     * @param zoneId 时区ID（如ZoneId.of("Asia/Shanghai")）
     * @return boolean 同自然日返回true，不同自然日返回false
     */
    public static boolean isSameNaturalDay(long timestamp, ZoneId zoneId) {
        // Both dates are taken in the same zone, so the answer depends on it: a time saved at
        // 23:30 and checked at 00:10 the next day gives two different LocalDates and returns
        // false, and one instant can be today in one zone and yesterday in another.
        if (zoneId == null) {
            throw new IllegalArgumentException("时区参数不能为null");
        }

        // 将时间戳转换为目标时区的LocalDate（仅保留Y-M-D，忽略时分秒毫秒）
        LocalDate timestampDate = Instant.ofEpochMilli(timestamp)
                .atZone(zoneId)
                .toLocalDate();

        // 获取当前时区的"今天"
        LocalDate todayDate = LocalDate.now(zoneId);

        // 比较两个日期是否相等
        return timestampDate.equals(todayDate);
    }




    private void updateSiginButtonStatus() {
        // Called at start, after a successful sign-in and after a failed one; a time from today
        // shows the done caption on the card background and disables the button, any other time
        // shows the sign-in caption on the login background and enables it.
        if (isSameNaturalDay(lastDailySigninTime)) {
            titleDailySignin.setText("今日");
            subTitleDailySignin.setText("已签到");
            // 已经签到过，禁用按钮
            btnDailySignin.setEnabled(false);
            btnDailySignin.setBackground(getDrawable(R.drawable.asset_card_background));
        } else {
            titleDailySignin.setText("签到");
            subTitleDailySignin.setText("送邮票");
            // 可以签到，启用按钮
            btnDailySignin.setEnabled(true);
            btnDailySignin.setBackground(getDrawable(R.drawable.login_button_background));
        }
    }

    /**
     * 执行每日签到
     */
    private void performDailySignIn() {
        // 检查用户是否登录
        if (userManager == null || !userManager.isUserLoggedIn()) {
            // Not being logged in stops here, before the button is disabled or any request is
            // sent.
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        long userId = userManager.getCurrentUserId();
        // A logged-in user whose id is zero or negative is also rejected without a request.
        if (userId <= 0) {
            Toast.makeText(this, "用户信息异常", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button is disabled and shows a pending caption before the request, so further taps
        // cannot start a second sign-in while one is in flight; both callbacks replace this state
        // through updateSiginButtonStatus.
        btnDailySignin.setEnabled(false);
        titleDailySignin.setText("签到中");
        subTitleDailySignin.setText("...");
        // 调用UserManager的签到方法
        userManager.signIn(userId, new UserManager.SignInCallback() {
            @Override
            public void onSuccess(boolean success, long timestamp, String message) {
                // The saved sign-in time is the device clock when the answer arrives, not the
                // timestamp passed to the callback; it is written with apply so the disabled state
                // survives a restart on the same day.
                runOnUiThread(() -> {
                    // 签到成功，更新lastDailySigninTime为当前时间戳
                    lastDailySigninTime = System.currentTimeMillis();

                    // 将签到时间戳保存到SharedPreferences
                    signinPrefs.edit()
                            .putLong(KEY_LAST_SIGNIN_DATE, lastDailySigninTime)
                            .apply();

                    updateAssetsDisplay();

                    // 刷新签到按钮状态（此时签到时间是今天，会自动禁用）
                    updateSiginButtonStatus();

                    Toast.makeText(VipBenefitsActivity.this,
                            "签到成功！获得1张邮票",
                            Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // The saved time was not changed, so this restores the enabled button unless a
                    // sign-in had already been recorded today.
                    updateSiginButtonStatus();
                    Toast.makeText(VipBenefitsActivity.this,
                            error,
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void initViews() {
        diamondCard = findViewById(R.id.asset_card_diamond);
        stampCard = findViewById(R.id.asset_card_stamp);
        pointsCard = findViewById(R.id.asset_card_points);
        zooCardRedeem = findViewById(R.id.zoo_card_redeem);
        btnClose = findViewById(R.id.btn_close);

        // Closing goes through the overridden finish, so the exit animation is applied.
        btnClose.setOnClickListener(v -> finish());

        // 获取添加按钮并隐藏
        btnAddDiamond = findViewById(R.id.btn_add_diamond);
        btnAddStamp = findViewById(R.id.btn_add_stamp);
        btnAddPoints = findViewById(R.id.btn_add_points);
        btnDailySignin = findViewById(R.id.btn_daily_signin);
        titleDailySignin = findViewById(R.id.daily_signin_title);
        subTitleDailySignin = findViewById(R.id.daily_signin_subtitle);


        // 隐藏添加按钮
        btnAddDiamond.setOnClickListener(v -> {
        });
        // The add buttons get empty click listeners and are made INVISIBLE rather than GONE, so
        // they still take up their space in each card.
        btnAddDiamond.setVisibility(View.INVISIBLE);

        btnAddStamp.setOnClickListener(v -> {
        });
        btnAddStamp.setVisibility(View.INVISIBLE);

        btnAddPoints.setOnClickListener(v -> {
        });
        btnAddPoints.setVisibility(View.INVISIBLE);

        btnDailySignin.setOnClickListener(v -> performDailySignIn());

        zooCardRedeem.setOnClickListener(v -> showZooCardRedeemDialog());


        // 设置图标和文字
        ((ImageView) diamondCard.findViewById(R.id.asset_icon)).setImageResource(R.drawable.ic_diamond);
        ((ImageView) stampCard.findViewById(R.id.asset_icon)).setImageResource(R.drawable.stamp);
        ((ImageView) pointsCard.findViewById(R.id.asset_icon)).setImageResource(R.drawable.ic_points);
        ((ImageView) zooCardRedeem.findViewById(R.id.asset_icon)).setImageResource(R.drawable.ic_giftcard);

        // 设置文字内容
        ((TextView) diamondCard.findViewById(R.id.asset_name)).setText("钻石");
        ((TextView) diamondCard.findViewById(R.id.asset_usage)).setText("万能货币");

        ((TextView) stampCard.findViewById(R.id.asset_name)).setText("邮票");
        ((TextView) stampCard.findViewById(R.id.asset_usage)).setText("给主播写信");

        ((TextView) pointsCard.findViewById(R.id.asset_name)).setText("积分");
        ((TextView) pointsCard.findViewById(R.id.asset_usage)).setText("解锁主播");

        // Zoo卡兑换 - 设置为弹窗模式，隐藏金额和标签
        ((TextView) zooCardRedeem.findViewById(R.id.asset_name)).setText("Zoo卡兑换");
        ((TextView) zooCardRedeem.findViewById(R.id.asset_usage)).setText("输入兑换码立即获取福利");
        // The redeem entry has no balance, so its amount and label views are set to GONE and take
        // no space in the shared card layout.
        zooCardRedeem.findViewById(R.id.asset_amount).setVisibility(View.GONE);
        zooCardRedeem.findViewById(R.id.asset_balance_label).setVisibility(View.GONE);
    }

    /**
     * 更新资产显示
     */
    private void updateAssetsDisplay() {
        User currentUser = userManager != null ? userManager.getCurrentUser() : null;

        // Without a logged-in user the three balance cards are hidden and the login overlay is
        // posted to run after the current UI work; its callback calls this method again, which
        // shows and fills the cards if a user is then logged in.
        if (currentUser == null || !currentUser.isLoggedIn()) {
            // 未登录时隐藏卡片
            runOnUiThread(() -> {
                diamondCard.setVisibility(View.GONE);
                stampCard.setVisibility(View.GONE);
                pointsCard.setVisibility(View.GONE);

                // Show login prompt for not logged in state
                new android.os.Handler().post(() -> {
                    showLoginPromptOverlay(() -> updateAssetsDisplay());
                });
            });
            return;
        }

        // 已登录时显示卡片
        diamondCard.setVisibility(View.VISIBLE);
        stampCard.setVisibility(View.VISIBLE);
        pointsCard.setVisibility(View.VISIBLE);

        User.UserAssets assets = currentUser.getAssetsOrDefault();
        // 更新数值
        ((TextView) diamondCard.findViewById(R.id.asset_amount))
                .setText(String.valueOf(assets.getDiamonds()));
        ((TextView) stampCard.findViewById(R.id.asset_amount))
                .setText(String.valueOf(assets.getStamps()));
        ((TextView) pointsCard.findViewById(R.id.asset_amount))
                .setText(String.valueOf(assets.getPoints()));
    }

    /**
     * The toolbar's up action is handled like the back key, so it gets the same exit animation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition is called right after finish or onBackPressed so the fade-in
        // and slide-left pair replaces the default exit animation; it mirrors the slide-in from
        // the left set in onCreate.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_left);
    }

    /**
     * 显示Zoo卡兑换弹窗
     */
    private void showZooCardRedeemDialog() {
        // performRedeem dismisses this dialog, which it can do because the listener that calls it
        // is only set here, after the dialog exists.
        if (zooCardRedeemDialog == null) {
            zooCardRedeemDialog = new ZooCardRedeemDialog(this);
            zooCardRedeemDialog.setOnRedeemListener(this::performRedeem);
        }
        zooCardRedeemDialog.show();
    }

    /**
     * 执行兑换
     * 1. 调用 consume API 消费兑换码
     * 2. 显示兑换结果信息
     */
    private void performRedeem(String code) {
        // 关闭兑换码输入弹窗
        zooCardRedeemDialog.dismiss();

        // 调用 consume API 消费兑换码
        userManager.consumeRedeemCode(code, new UserManager.RedeemCallback() {
            // The input dialog is already dismissed, so both outcomes are reported in a new
            // RedeemSuccessDialog, failures with the error text under a failure heading.
            @Override
            public void onSuccess(int diamonds, int stamps, int points) {
                runOnUiThread(() -> {
                    // Build success message
                    StringBuilder msg = new StringBuilder("兑换成功！\n");
                    // Only positive grants get a line; for example 5 diamonds, 0 stamps and 3
                    // points give the success heading, then 钻石 +5, then 积分 +3, each on its own
                    // line.
                    if (diamonds > 0) msg.append("钻石 +").append(diamonds).append("\n");
                    if (stamps > 0) msg.append("邮票 +").append(stamps).append("\n");
                    if (points > 0) msg.append("积分 +").append(points);

                    // trim removes the trailing newline left when the last line added is diamonds
                    // or stamps, e.g. 5 diamonds alone; with all three at zero only the heading
                    // remains.
                    String resultMsg = msg.toString().trim();

                    // Update assets display
                    updateAssetsDisplay();

                    // Show result in RedeemSuccessDialog
                    showRedeemSuccessDialog(resultMsg);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // Show failure message using dialog
                    showRedeemSuccessDialog("兑换失败\n" + error);
                });
            }
        });
    }

    /**
     * Show the redeem success/failure dialog
     * @param message The message to display in the dialog
     */
    private void showRedeemSuccessDialog(String message) {
        // One dialog type serves success and failure; its go-to-letter action closes this screen
        // with the exit animation, while closing it refreshes only the stamp amount through
        // updateAssetDisplay.
        RedeemSuccessDialog dialog = new RedeemSuccessDialog(this, message);
        dialog.setOnActionListener(new RedeemSuccessDialog.OnActionListener() {
            @Override
            public void onGoToLetter() {
                finish();
            }

            @Override
            public void onClose() {
                // Update assets display after closing dialog
                updateAssetDisplay();
            }
        });
        dialog.show();
    }

    /**
     * Update the stamp amount display
     */
    private void updateAssetDisplay() {
        // Only the stamp amount is rewritten, diamonds and points keep their last drawn values;
        // nothing changes when there is no current user or the stamp card has no amount view.
        User currentUser = userManager.getCurrentUser();
        if (currentUser != null) {
            // Update stamp card
            TextView stampAmountView = stampCard.findViewById(R.id.asset_amount);
            if (stampAmountView != null) {
                stampAmountView.setText(String.valueOf(currentUser.getAssetsOrDefault().getStamps()));
            }
        }
    }
}
