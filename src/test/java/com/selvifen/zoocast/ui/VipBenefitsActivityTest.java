/*
 * Tests for VipBenefitsActivity that open it by intent as the drawer does. They read the diamond,
 * stamp and points cards as one "d/s/p" string and the sign-in button as "title/subtitle". One
 * test covers the daily sign-in, including a second device's view of it after local preferences
 * are cleared. The other covers Zoo card redemption through the input dialog and the result
 * dialog.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipBenefitsActivityTest {

    /** As the drawer's menu_vip_benefits opens it. */
    private static VipBenefitsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipBenefitsActivity.class);
        VipBenefitsActivity activity = Robolectric.buildActivity(VipBenefitsActivity.class, intent)
                .create().start().resume().visible().get();
        // Moves the clock 100 ms after resume so work posted during start has run before the
        // caller reads the screen.
        MainLooper.wait(100);
        return activity;
    }

    private static String amounts(VipBenefitsActivity activity) {
        StringBuilder text = new StringBuilder();
        // Fixed order diamond, stamp, points; for example "0/30/0" means 30 stamps and nothing
        // else.
        for (int card : new int[]{R.id.asset_card_diamond, R.id.asset_card_stamp, R.id.asset_card_points}) {
            View view = activity.findViewById(card);
            assertEquals(View.VISIBLE, view.getVisibility());
            text.append(text.length() > 0 ? "/" : "").append(((TextView) view.findViewById(R.id.asset_amount)).getText());
        }
        return text.toString();
    }

    private static String signInButton(VipBenefitsActivity activity) {
        return ((TextView) activity.findViewById(R.id.daily_signin_title)).getText() + "/"
                + ((TextView) activity.findViewById(R.id.daily_signin_subtitle)).getText();
    }

    @Test
    public void theAssetsShowAfterLoginAndTheDailySignInGivesOneStampADay() {
        TestUser.login("13960000001");
        VipBenefitsActivity activity = open();
        // A freshly logged-in user shows 30 stamps before any sign-in.
        assertEquals("0/30/0", amounts(activity));
        View signIn = activity.findViewById(R.id.btn_daily_signin);
        assertEquals("签到/送邮票", signInButton(activity));

        signIn.performClick();
        MainLooper.until(() -> "签到成功！获得1张邮票".equals(ShadowToast.getTextOfLatestToast()));
        // One sign-in adds one stamp: 30 becomes 31.
        assertEquals("0/31/0", amounts(activity));
        assertEquals("今日/已签到", signInButton(activity));
        assertFalse(signIn.isEnabled());
        activity.finish();

        // Reopened the same day the button stays off; on a device with no record of it the server says no.
        assertFalse(open().findViewById(R.id.btn_daily_signin).isEnabled());
        // Clearing "daily_signin_prefs" erases this device's record of the sign-in. The server
        // still refuses, so the button text stays "签到/送邮票" and the count stays at 31.
        RuntimeEnvironment.getApplication().getSharedPreferences("daily_signin_prefs", Context.MODE_PRIVATE)
                .edit().clear().commit();
        VipBenefitsActivity other = open();
        other.findViewById(R.id.btn_daily_signin).performClick();
        MainLooper.until(() -> "今日已签到".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("签到/送邮票", signInButton(other));
        assertEquals("0/31/0", amounts(other));
    }

    /** Opens the Zoo card input, types the code and taps redeem; the input dialog. */
    private static Dialog type(VipBenefitsActivity activity, String code) {
        activity.findViewById(R.id.zoo_card_redeem).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // The redeem tap must have opened a ZooCardRedeemDialog as the latest dialog.
        assertTrue(input instanceof ZooCardRedeemDialog);
        ((EditText) input.findViewById(R.id.et_redeem_code)).setText(code);
        assertTrue(input.findViewById(R.id.btn_redeem).isEnabled());
        input.findViewById(R.id.btn_redeem).performClick();
        return input;
    }

    /** The result dialog's message, then closes it (its card, built in code: icon, message, 去写信, 关闭). */
    private static String redeem(VipBenefitsActivity activity, String code) {
        Dialog input = type(activity, code);
        // Waits for a new dialog to replace the input as the latest one, which happens only after
        // the server answers.
        MainLooper.until(() -> ShadowDialog.getLatestDialog() != input);
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result instanceof RedeemSuccessDialog);
        assertFalse(input.isShowing());
        // The content view's first child is the card built in code. Child 1 is the message and
        // child 3 is the close button.
        ViewGroup card = (ViewGroup) ((ViewGroup) result.findViewById(android.R.id.content)).getChildAt(0);
        String message = ((TextView) card.getChildAt(1)).getText().toString();
        Button close = (Button) card.getChildAt(3);
        assertEquals("关闭", close.getText().toString());
        close.performClick();
        return message;
    }

    @Test
    public void aSeededZooCardGrantsOnceAndUnknownOrBlankCodesDoNot() {
        TestUser.login("13960000002");
        VipBenefitsActivity activity = open();
        // The seeded code adds 10 diamonds, 5 stamps and 100 points, taking "0/30/0" to
        // "10/35/100"; the two failed redeems after it leave the amounts unchanged.
        assertEquals("兑换成功！\n钻石 +10\n邮票 +5\n积分 +100", redeem(activity, "ZOO2025"));
        assertEquals("10/35/100", amounts(activity));
        assertEquals("兑换失败\n该兑换码已使用过", redeem(activity, "ZOO2025"));
        assertEquals("兑换失败\n兑换码不存在", redeem(activity, "NOSUCHCODE"));
        // A blank code enables the button, but nothing is sent and the input stays open.
        Dialog input = type(activity, "   ");
        // A full second on the clock shows that no result dialog replaces the input.
        MainLooper.wait(1000);
        assertSame(input, ShadowDialog.getLatestDialog());
        assertTrue(input.isShowing());
        assertEquals("10/35/100", amounts(activity));
    }
}
