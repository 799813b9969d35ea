/*
 * Drives a logout end to end. It logs a phone in, opens the main screen, and goes through the
 * drawer's settings item to account and security, checking the phone number and stamp count shown
 * there. It then confirms the logout dialog and brings the main screen back to check that it shows
 * the logged-out label. Robolectric only records started activities, so each next screen is built
 * from the intent the one before it started.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityActivityTest {

    @Test
    public void loggingOutClearsTheUserAndTheMainScreenShowsLoggedOut() {
        TestUser.login("13950000021");
        ActivityController<MainActivity> mainController = MainScreen.start();
        MainActivity main = mainController.get();
        TextView name = main.findViewById(R.id.username_text);
        // The shown name carries the phone's last four digits: 13950000021 gives 用户0021.
        assertEquals("用户0021", name.getText().toString());

        // Drawer settings, then account and security.
        main.findViewById(R.id.menu_settings).performClick();
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        // Main is paused and stopped as when settings covers it, so the restart later goes through
        // its return-to-screen path.
        mainController.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.account_security_item).performClick();
        AccountSecurityActivity account = Robolectric.buildActivity(AccountSecurityActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("13950000021", ((TextView) account.findViewById(R.id.tv_phone_number)).getText().toString());
        assertEquals("30", ((TextView) account.findViewById(R.id.tv_stamps)).getText().toString());

        account.findViewById(R.id.btn_logout).performClick();
        // Logout asks first. Only the positive button of the latest dialog goes on to clear the
        // user.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The account screen finishes once the logout has gone through, so waiting on that means
        // the current user should already be gone.
        MainLooper.until(account::isFinishing);
        assertNull(UserManager.getInstance().getCurrentUser());

        // Back on the main screen (settings closed by the user).
        settings.finish();
        // Restart, start and resume bring the stopped main screen back. The same TextView captured
        // before is then read, now filled from the empty user.
        mainController.restart().start().resume();
        assertEquals("请点击登录", name.getText().toString());
        assertFalse(UserManager.getInstance().isUserLoggedIn());
    }
}
