/*
 * Checks how MainActivity handles the notification permission on Android 13 and up. At start it
 * either requests it at once or, when a rationale is due, explains first and requests after the
 * user agrees. Answers go straight into onRequestPermissionsResult with the request code the
 * activity used. Robolectric's shadow package manager decides whether a rationale is due, which
 * also tells a plain denial from a "don't ask again" one.
 */
package com.selvifen.zoocast.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J23: on Android 13+ the main screen asks for notifications at start, and handles a no. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionPromptTest {
    /**
     * The single permission the app is expected to request here; answer compares each request
     * against it.
     */
    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

    /** The system's prompt as the app asked for it, answered by the user. */
    private static void answer(MainActivity activity, int result) {
        // Reads the request the activity made, so the reply carries its own request code back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(NOTIFICATIONS, request.requestedPermissions);
        // The answer bypasses the system, so calling it twice simply reuses the same request.
        activity.onRequestPermissionsResult(request.requestCode, NOTIFICATIONS, new int[]{result});
    }

    private static void rationale(boolean show) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, show);
    }

    @Test
    public void aDenialForGoodLeadsToTheAppsSystemSettings() {
        MainActivity activity = MainScreen.open().get();
        // Set after the screen opened, so the start-up request was made without an explanation; a
        // denial with no rationale due counts as final.
        rationale(false); // "don't ask again"
        answer(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通知权限被拒绝", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] settings = new Intent[1];
        MainLooper.until(() -> {
            settings[0] = shadowOf(activity).getNextStartedActivity();
            return settings[0] != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings[0].getAction());
        });
        // The settings screen opened is this app's own details page, addressed by a package URI.
        assertEquals("package:com.selvifen.zoocast", settings[0].getDataString());
    }

    @Test
    public void askedBeforeTheAppExplainsFirstThenAsksAgain() {
        rationale(true);
        MainActivity activity = MainScreen.open().get();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要通知权限", shadowOf(explanation).getTitle().toString());
        // With a rationale due, nothing has been requested while the explanation is showing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A denial after the explanation only shows a toast, and a later grant is acknowledged
        // with another toast.
        assertEquals("需要通知权限才能显示播放通知", ShadowToast.getTextOfLatestToast());
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("通知权限已授予", ShadowToast.getTextOfLatestToast());
    }
}
