package com.selvifen.zoocast.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.selvifen.zoocast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's dialogs as the builders make them. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {

    @Test
    public void aDialogThatIsNotCancelableStaysOnBack() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        AlertDialog dialog = DialogUtil.createCustomViewDialog(screen)
                .setLayout(R.layout.dialog_insufficient_stamps)
                .setCancelable(false)
                .show();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }
}
