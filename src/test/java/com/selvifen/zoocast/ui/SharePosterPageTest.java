package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.ui.dialog.VideoSharePosterPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The poster page after a share. A class of its own: FileProvider keeps the roots it has read for the JVM, and each
 * test has a cache folder of its own, so a second test sharing through it in one class is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePosterPageTest {

    @Test
    public void theSuccessDialogsOkEndsTheShareOnce() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        Bitmap poster = Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888);
        VideoSharePosterPage page = new VideoSharePosterPage(screen, poster, "——来自熊猫阿宝的精彩内容",
                "https://share.example/share-1.html?vid=1");
        int[] completed = new int[1];
        page.setOnShareCompleteListener(() -> completed[0]++);
        page.show();
        MainLooper.wait(100);
        MainLooper.until(() -> {
            page.findViewById(R.id.btn_share).performClick();
            return shadowOf(screen).getNextStartedActivity() != null;
        });
        // The page says so 500 ms after the chooser opens.
        MainLooper.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog shared = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享成功", shadowOf(shared).getTitle().toString());
        shared.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.wait(100);
        assertEquals(1, completed[0]);
    }
}
