/*
 * Exercises the back key on the main screen. With the drawer open, back only closes it. Otherwise
 * the first back asks for confirmation, and a second back leaves only when it comes within two
 * seconds of the first. Each test marks the guide as seen first, so the first-run overlays don't
 * appear during the waits.
 */
package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J24: what the back key does on the main screen, and leaving. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

    /** Waits for the drawer to settle. Robolectric draws nothing, so the draw pass's step of the slide is done here. */
    private static void settle(DrawerLayout drawer, boolean open) {
        MainLooper.until(() -> {
            // computeScroll advances the drawer's slide one step, as a real draw pass would;
            // without it the drawer would not settle under Robolectric.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeLeaving() {
        MainScreenUser.guideSeen();
        MainActivity activity = MainScreen.open().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.drawer_button).performClick();
        settle(drawer, true);

        activity.onBackPressed();
        settle(drawer, false);
        // Closing the drawer uses up the back press, so no exit dialog appears yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出应用", shadowOf(dialog).getTitle().toString());
        // The dialog alone does not leave; only its positive button does.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 确定停止播放
        MainLooper.until(activity::isFinishing);
    }

    @Test
    public void aSecondBackLeavesOnlyWithinTwoSeconds() {
        MainScreenUser.guideSeen();
        MainActivity activity = MainScreen.open().get();
        activity.onBackPressed();
        // 2.5 s is past the two-second window, so the next press counts as a first press again.
        MainLooper.wait(2500);
        activity.onBackPressed(); // too late: it only asks again
        assertFalse(activity.isFinishing());
        // One second after that re-armed press is inside the window, so the next press finishes
        // the activity.
        MainLooper.wait(1000);
        activity.onBackPressed();
        assertEquals(true, activity.isFinishing());
    }
}
