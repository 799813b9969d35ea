/*
 * Checks that a new nickname and avatar set in UserSettingsActivity are saved and reach the
 * server. The avatar button starts a chooser for result around a GET_CONTENT pick. The test
 * registers a content stream for a URI and returns that URI as the pick. Saving finishes the
 * screen with RESULT_OK, and the local user then holds a file: avatar URL. A refresh brings the
 * server's user back, whose nickname matches and whose avatar URL serves the same bytes.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    @Test
    public void aNewNicknameAndAvatarReachTheServerAndComeBackOnTheNextRefresh() throws Exception {
        TestUser.login("13950000011");
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        EditText nickname = screen.findViewById(R.id.nickname_input);
        // The nickname field opens on the logged-in user's name, which ends in the phone's last
        // four digits.
        assertEquals("用户0011", nickname.getText().toString());

        // The user picks an image from the gallery.
        screen.findViewById(R.id.edit_avatar_button).performClick();
        // The gallery pick is wrapped in a chooser started for a result.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A small byte array serves as the picked image; the same bytes must come back from the
        // server at the end.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        Uri picked = Uri.parse("content://media/external/images/media/77");
        // Reading the picked URI through the content resolver now yields these bytes.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        // The result is handed back as the chooser would, with the picked URI as its data.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        nickname.setText("竹林听众");
        screen.findViewById(R.id.save_button).performClick();
        // Saving talks to the server, so the test waits for the screen to finish.
        MainLooper.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Right after saving, the local user's avatar points at a local file rather than the
        // server's copy.
        assertTrue(UserManager.getInstance().getCurrentUser().getAvatarUrl().startsWith("file:"));

        // MainActivity's next user-info refresh brings the server's copy.
        User user = TestUser.refresh();
        assertEquals("竹林听众", user.getNickName());
        // Try-with-resources closes the stream; readAllBytes takes the whole body for comparison.
        try (InputStream in = new URL(user.getAvatarUrl()).openStream()) {
            assertArrayEquals(image, in.readAllBytes());
        }
    }
}
