/*
 * Opens the feedback screen the way a user does, through Settings' feedback item, and checks both
 * paths of the send button. A message of ten or more characters goes to the stub server, a toast
 * thanks the user and both fields are emptied. A shorter message is refused on the spot with a
 * toast, and the button and the text stay as they were.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /** Opens feedback from Settings, as the user does. */
    private static FeedbackActivity open() {
        // Sending feedback goes over the network, so the stub server must be up before the screen
        // is used.
        StubServer.ensureStarted();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.feedback_item).performClick();
        return Robolectric.buildActivity(FeedbackActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    @Test
    public void feedbackIsSentAndTheFormCleared() {
        FeedbackActivity screen = open();
        EditText content = screen.findViewById(R.id.et_feedback_content);
        EditText contact = screen.findViewById(R.id.et_contact_info);
        content.setText("希望能加一个定时关闭的提醒，谢谢");
        contact.setText("13950000031");
        screen.findViewById(R.id.btn_send_feedback).performClick();
        // The server's answer arrives asynchronously, so the test waits on the thank-you toast.
        // The fields are checked only after that.
        MainLooper.until(() -> "喵~ 反馈已收到，感谢您的建议！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", content.getText().toString());
        assertEquals("", contact.getText().toString());
    }

    @Test
    public void feedbackUnderTenCharactersIsNotSent() {
        FeedbackActivity screen = open();
        EditText content = screen.findViewById(R.id.et_feedback_content);
        // Twelve characters with the spaces, but eight without: the check counts the trimmed text,
        // so this is refused.
        content.setText("  太短了，不够十个  ");
        screen.findViewById(R.id.btn_send_feedback).performClick();
        // The toast is there without idling the looper: the length check happens before any
        // request is made.
        assertEquals("反馈内容至少需要10个字", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btn_send_feedback).isEnabled());
        // The refusal leaves the text as typed, spaces included.
        assertEquals("  太短了，不够十个  ", content.getText().toString());
    }
}
