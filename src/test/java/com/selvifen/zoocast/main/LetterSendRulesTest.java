/*
 * Sends a letter through MainActivity's popup and checks the two things that can stop it reaching
 * the host. A logged-out user is prompted, sent to LoginActivity for a result, and the letter goes
 * out on RESULT_OK. A server whose stamp count is used up refuses the letter even though the local
 * count allowed it. Both tests read the stamp balance from UserManager's current user, which has
 * 30 stamps before the first send.
 */
package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.testutil.Letters;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.testutil.TestUser;
import com.selvifen.zoocast.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What stands between a written letter and the host: the login, and the server's own stamp count. */
@RunWith(RobolectricTestRunner.class)
public class LetterSendRulesTest {

    @Test
    public void aLoggedOutWriterLogsInFromThePromptAndTheLetterGoesOut() {
        // Logging in then out leaves a known phone number registered but no current user, so
        // sending has to ask.
        TestUser.login("13740000031");
        UserManager.getInstance().logout();
        MainActivity activity = MainScreen.open().get();
        MainScreenUser.sendLetter(activity, "第一次写信给熊猫阿宝");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("要不要留个方式继续聊？", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 登录并发送
        ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
        // The started-for-result queue may hold entries without a component, such as the system's
        // permission prompt; polling goes on until one names a screen.
        MainLooper.until(() -> {
            login[0] = shadowOf(activity).getNextStartedActivityForResult();
            return login[0] != null && login[0].intent.getComponent() != null;
        });
        assertEquals(LoginActivity.class.getName(), login[0].intent.getComponent().getClassName());

        // The same user is logged back in by hand because the test delivers LoginActivity's result
        // without running that screen.
        TestUser.login("13740000031"); // what LoginActivity does before it returns RESULT_OK
        shadowOf(activity).receiveResult(login[0].intent, Activity.RESULT_OK, null);
        MainLooper.until(() -> "信件已发送给主播".equals(ShadowToast.getTextOfLatestToast()));
        // 30 stamps less the one this letter cost.
        assertEquals(29, UserManager.getInstance().getCurrentUser().getAssets().getStamps());
    }

    @Test
    public void whenTheServerRefusesTheUserIsToldAndTheStampStaysSpent() {
        TestUser.login("13740000032");
        MainActivity activity = MainScreen.open().get();
        // Stamps spent elsewhere: the server's count is 0 while this phone still shows 30.
        UserManager users = UserManager.getInstance();
        Letters.sendElsewhere("3", 30);

        MainScreenUser.sendLetter(activity, "这封信寄得出去吗");
        MainLooper.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("信件无法送达", shadowOf(dialog).getTitle().toString());
        assertEquals("邮票不足，无法寄出信件", shadowOf(dialog).getMessage().toString());
        // The stamp taken locally before the send is not given back after the refusal: 30 became
        // 29.
        assertEquals(29, users.getCurrentUser().getAssets().getStamps());
        // In ReplyCheckTest a successful send shows the reply progress bubble within 3 s; here it
        // must still be absent after that time.
        MainLooper.wait(3000);
        assertFalse(MainScreenUser.texts(activity).contains("收至我的回信"));
    }
}
