/*
 * Builds a modal success card entirely in code: an icon picked from keywords in the message, the
 * message itself, a primary "去写信" button and a plain "关闭" button. The constructor only stores the
 * message, and onCreate builds the views through createContentView before sizing the window. Both
 * buttons dismiss the dialog first and then notify the optional listener. The primary button also
 * opens the letter page through DeepLinkManager, whether or not a listener is set. The click
 * handlers read the listener field at click time, so setOnActionListener works any time before a
 * tap.
 */
package com.selvifen.zoocast.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.deeplink.DeepLinkManager;

/**
 * 兑换成功弹窗
 *
 * 功能：
 * 1. 显示兑换成功信息
 * 2. 包含去写信、关闭按钮
 * 3. 去写信跳转写信页
 */
public class RedeemSuccessDialog extends Dialog {

    /**
     * Shown as the body text and scanned by getIconInfo. It must be non-null by the time onCreate
     * runs, because contains() is called on it there.
     */
    private String message;

    /**
     * 操作回调接口
     */
    public interface OnActionListener {
        /**
         * 去写信
         */
        void onGoToLetter();

        /**
         * 关闭
         */
        void onClose();
    }

    /**
     * Optional. While it is null, taps only dismiss the dialog, and the primary button still opens
     * the letter page.
     */
    private OnActionListener listener;

    public RedeemSuccessDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features once content has been set. Keep that order if these steps are rearranged.
        super.onCreate(savedInstanceState);

        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置内容视图
        setContentView(createContentView());

        // 设置窗口属性
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the container's rounded background
            // visible, so no default frame shows around the corners.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams params = window.getAttributes();
            // Full width here, combined with the 40dp decor padding set below, gives a card as
            // wide as the screen minus 40dp on each side. For example, at density 2.0 that is 80px
            // per side.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            // Dims the activity behind the dialog to 60%.
            params.dimAmount = 0.6f;
            params.horizontalMargin = 0f;
            window.setAttributes(params);

            // 设置内边距
            int padding = dpToPx(40);
            window.getDecorView().setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * 创建内容视图
     */
    private View createContentView() {
        Context context = getContext();

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        // Each dpToPx call truncates separately, so the padding can be up to a pixel short of the
        // exact scaled value.
        container.setPadding(dpToPx(32), dpToPx(32), dpToPx(32), dpToPx(32));

        // 背景
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#1A1A2E"));
        background.setCornerRadius(dpToPx(20));
        container.setBackground(background);

        // These parameters only describe the root view. Its final size is decided by the window
        // attributes set in onCreate.
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 图标
        IconInfo iconInfo = getIconInfo();
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(iconInfo.imageResId);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(66),
                dpToPx(66)
        );
        iconParams.bottomMargin = dpToPx(24);
        iconView.setLayoutParams(iconParams);
        container.addView(iconView);

        // 消息文字
        TextView messageText = new TextView(context);
        messageText.setText(message);
        messageText.setTextColor(Color.WHITE);
        messageText.setTextSize(20f);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        messageParams.bottomMargin = dpToPx(24);
        messageText.setLayoutParams(messageParams);
        container.addView(messageText);

        // 去写信按钮
        Button sendButton = createButton("去写信", true);
        // The dialog dismisses first, then calls the listener, then opens the letter page. The
        // deep link runs even when no listener is set.
        sendButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onGoToLetter();
            }
            // 同时打开写信页
            DeepLinkManager.openLetter();
        });
        container.addView(sendButton);

        // 关闭按钮
        Button closeButton = createButton("关闭", false);
        // Closing only dismisses the dialog and notifies the listener. No page is opened.
        closeButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onClose();
            }
        });
        container.addView(closeButton);

        return container;
    }

    /**
     * 创建按钮
     */
    private Button createButton(String text, boolean isPrimary) {
        Context context = getContext();

        Button button = new Button(context);
        button.setText(text);
        // Turns off the platform's default upper-casing so labels keep their given case.
        button.setAllCaps(false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(48)
        );
        // Every button gets a 12dp bottom margin, including the last one. The close button
        // therefore sits 12dp above the container's 32dp padding.
        params.bottomMargin = dpToPx(12);
        button.setLayoutParams(params);

        // The corner radius of 24dp is half the 48dp button height, so the primary button's ends
        // are fully rounded.
        if (isPrimary) {
            // 主按钮 - 渐变背景
            GradientDrawable background = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.parseColor("#E666A0"), Color.parseColor("#9933CC")}
            );
            background.setCornerRadius(dpToPx(24));
            button.setBackground(background);
            button.setTextColor(Color.WHITE);
            button.setTextSize(16f);
            button.setTypeface(null, Typeface.BOLD);
        } else {
            // 次按钮 - 透明背景
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(Color.parseColor("#B3FFFFFF"));
            button.setTextSize(16f);
        }

        return button;
    }

    /**
     * 获取图标信息
     */
    private IconInfo getIconInfo() {
        IconInfo info = new IconInfo();
        // The first matching keyword wins, checked in order 邮票, 钻石, 积分. A message with both 邮票 and
        // 钻石 gets the stamp icon. A message with none of them falls back to the gift card icon.
        if (message.contains("邮票")) {
            info.imageResId = R.drawable.stamp;
        } else if (message.contains("钻石")) {
            info.imageResId = R.drawable.ic_diamond;
        } else if (message.contains("积分")) {
            info.imageResId = R.drawable.ic_points;
        } else {
            info.imageResId = R.drawable.ic_giftcard;
        }
        return info;
    }

    /**
     * dp to px
     */
    private int dpToPx(int dp) {
        // Multiplies by the display density and truncates toward zero. For example, 66dp at
        // density 2.625 gives 173.25, which becomes 173px.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * 图标信息
     */
    private static class IconInfo {
        /**
         * Holds only the drawable id that getIconInfo chooses.
         */
        int imageResId;
    }
}
