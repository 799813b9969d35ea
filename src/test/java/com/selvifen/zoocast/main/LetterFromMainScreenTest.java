/*
 * Sends letters from the main screen's letter button as logged-in test users and checks both the
 * local stamp count and the letters the server holds. A sent letter costs one of a fresh user's 30
 * stamps and reaches the server addressed to the playing host. It also shows a reply progress
 * bubble, which a second letter's bubble replaces. Blank text is refused with a toast and nothing
 * is spent. A user with no stamps gets a dialog leading to the VIP benefits screen, and no letter
 * is sent.
 */
package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.Letter;
import com.selvifen.zoocast.testutil.Letters;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.testutil.TestUser;
import com.selvifen.zoocast.ui.VipBenefitsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** J6: writing a letter from the letter button, as a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class LetterFromMainScreenTest {

    /**
     * The count is read from the current user's assets, so it reflects whatever the last login or
     * send left locally.
     */
    private static int stamps() {
        return UserManager.getInstance().getCurrentUser().getAssets().getStamps();
    }

    /**
     * Fetches the first 50 of the current user's letters through UserManager and runs the looper
     * until the callback answers. The answer is either the list or the error string, so a failed
     * call shows its error as the assertion message.
     */
    @SuppressWarnings("unchecked")
    private static List<Letter> lettersOnServer() {
        UserManager users = UserManager.getInstance();
        // A one-element array lets the anonymous callback write the answer; null means no answer
        // yet.
        Object[] result = new Object[1];
        users.getLetters(users.getCurrentUserId(), 1, 50, new UserManager.GetLetterCallback() {
            @Override public void onSuccess(List<Letter> letters) { result[0] = letters; }
            @Override public void onError(String error) { result[0] = error; }
        });
        MainLooper.until(() -> result[0] != null);
        assertTrue(String.valueOf(result[0]), result[0] instanceof List);
        return (List<Letter>) result[0];
    }

    @Test
    public void aLetterFromTheLetterButtonReachesTheHostForAStamp() {
        TestUser.login("13740000001");
        MainActivity activity = MainScreen.open().get();
        MainScreenUser.sendLetter(activity, "今晚的竹林夜读真好听，谢谢你");
        MainLooper.until(() -> "信件已发送给主播".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh user starts with 30 stamps, so one letter takes the count to 29.
        assertEquals(29, stamps());
        List<Letter> sent = lettersOnServer();
        assertEquals(1, sent.size());
        // Anchor id 1 is host 1, the host playing when the screen opens.
        assertEquals(1, sent.get(0).getAnchorId());
        assertEquals("今晚的竹林夜读真好听，谢谢你", sent.get(0).getSendContent());
        // The envelope flies off, then the reply progress bubble shows under the letter button.
        MainLooper.wait(3000);
        assertTrue(MainScreenUser.texts(activity).contains("收至我的回信"));

        // A second letter's bubble takes the place of the first, which fades out.
        MainScreenUser.sendLetter(activity, "再讲一个竹林的故事吧");
        // Waits 4 s of looper clock rather than for a condition, to give the first bubble's fade
        // time to finish.
        long settled = SystemClock.uptimeMillis() + 4000;
        MainLooper.until(() -> SystemClock.uptimeMillis() >= settled); // a frame at a time
        assertEquals(28, stamps());
        // Exactly one bubble remains, and no view on its path to the root is fully transparent, so
        // the bubble left is a visible one.
        assertEquals(1, Collections.frequency(MainScreenUser.texts(activity), "收至我的回信"));
        for (View view = MainScreenUser.viewWithText(activity, "收至我的回信"); view.getParent() instanceof View;
                view = (View) view.getParent()) {
            assertNotEquals(0f, view.getAlpha(), 0);
        }

        // The letters sent (my planet's count) outlast the refresh of the user's details.
        TestUser.refresh();
        // Two letters were sent, and the count must survive TestUser.refresh reloading the user's
        // details.
        assertEquals(2, UserManager.getInstance().getLetterSendCount());
    }

    @Test
    public void anEmptyLetterIsNotSent() {
        TestUser.login("13740000002");
        MainActivity activity = MainScreen.open().get();
        activity.findViewById(R.id.fab_letter).performClick();
        View send = activity.findViewById(R.id.send_button_container);
        // With the box empty, the send button starts disabled.
        assertFalse(send.isEnabled());
        EditText input = activity.findViewById(R.id.letter_input);
        // Whitespace enables the button, which checkedPerformClick requires, yet the letter must
        // still be refused.
        input.setText("   ");
        shadowOf(send).checkedPerformClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("还没听清"));
        // No stamp is spent and nothing reaches the server.
        assertEquals(30, stamps());
        assertTrue(lettersOnServer().isEmpty());
        assertEquals("   ", input.getText().toString()); // the popup stays open with the text
    }

    @Test
    public void withNoStampLeftTheInsufficientStampsDialogLeadsToTheAssetsPage() {
        String phone = "13740000003";
        TestUser.login(phone);
        // Puts 30 letters on the server for this user, using up its stamps there; the local count
        // follows only after the next login.
        Letters.sendElsewhere("2", 30);
        TestUser.login(phone); // the server's balance comes back with the user's details
        assertEquals(0, stamps());

        MainActivity activity = MainScreen.open().get();
        MainScreenUser.sendLetter(activity, "再写一封信给熊猫阿宝听");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        MainLooper.wait(300); // the dialog's buttons are wired once it has shown
        dialog.findViewById(R.id.confirmButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(VipBenefitsActivity.class.getName(), MainScreenUser.nextScreen(activity));
        // The refused letter was not sent, so the server still holds just those 30.
        assertEquals(30, lettersOnServer().size());
    }
}
