/*
 * Drives the letter popup on a Robolectric main screen the way a user would. One test types into
 * the box and checks the counter text, its colour and whether the send button is enabled. The
 * other closes the popup with back to keep a draft, then picks a topic to append to it or replace
 * it. Both open the popup through the letter button, and MainScreenUser.type appends one character
 * at a time so each keystroke reaches the popup's text listeners.
 */
package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.LetterTopic;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.util.LetterTopicManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The letter popup's counter and send button, its draft, and its topic templates. */
@RunWith(RobolectricTestRunner.class)
public class LetterPopupRulesTest {

    @Test
    public void theCounterAndTheSendButtonFollowTheText() {
        MainActivity activity = MainScreen.open().get();
        activity.findViewById(R.id.fab_letter).performClick();
        EditText input = activity.findViewById(R.id.letter_input);
        TextView count = activity.findViewById(R.id.letter_count);
        View send = activity.findViewById(R.id.send_button_container);
        // Before any typing the counter reads 0 out of the 100-character limit.
        assertEquals("0/100", count.getText().toString());

        MainScreenUser.type(input, "好");
        assertEquals("1/100", count.getText().toString());
        // One character is not enough to send; the second one below enables the button, so two
        // characters is the least that can be sent.
        assertFalse(send.isEnabled());
        MainScreenUser.type(input, "的");
        assertTrue(send.isEnabled());
        // Below 80 characters the counter is grey (ARGB 0xFF999999); at exactly 80 it turns
        // orange, and at the limit red.
        assertEquals(0xFF999999, count.getCurrentTextColor());

        input.setText("好".repeat(80));
        assertEquals("80/100", count.getText().toString());
        assertEquals(0xFFFF9500, count.getCurrentTextColor());
        // 120 characters still read 100/100, so for ordinary text the counter shows no more than
        // the limit.
        input.setText("好".repeat(120));
        assertEquals("100/100", count.getText().toString());
        assertEquals(0xFFFF6B6B, count.getCurrentTextColor());

        // With the marker literal in front, the counter drops the cap and shows the full length
        // with a plus: 23 marker characters + 120 = 143.
        input.setText("UklGRp59JgBXQVZFZm10IBA" + "好".repeat(120)); // the marker literal as MainActivity has it
        assertEquals("143+", count.getText().toString());
        assertTrue(send.isEnabled());
    }

    @Test
    public void backKeepsTheLetterAsADraftThatATopicThenAsksAbout() {
        MainScreenUser.guideSeen();
        MainActivity activity = MainScreen.open().get();
        activity.findViewById(R.id.fab_letter).performClick();
        MainScreenUser.type((EditText) activity.findViewById(R.id.letter_input), "今天有点累");
        activity.onBackPressed();
        // Back closes the popup asynchronously, so the test waits until the input has left the
        // window before reopening.
        MainLooper.until(() -> activity.findViewById(R.id.letter_input) == null);

        activity.findViewById(R.id.fab_letter).performClick();
        EditText input = activity.findViewById(R.id.letter_input);
        assertEquals("今天有点累", input.getText().toString());
        assertEquals("5/100", ((TextView) activity.findViewById(R.id.letter_count)).getText().toString());
        assertTrue(activity.findViewById(R.id.send_button_container).isEnabled());

        // The draft counts as the user's own words: a topic asks before touching them.
        LetterTopic stress = LetterTopicManager.getInstance().getTopics().get(0);
        // The selector's first child holds the topic tags, and its first tag stands for the first
        // topic from LetterTopicManager.
        ViewGroup topics = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.topic_tag_selector)).getChildAt(0);
        topics.getChildAt(0).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btn_append).performClick();
        // Append keeps the draft as the first line and puts one of the topic's templates on a new
        // line after it.
        String[] lines = input.getText().toString().split("\n");
        assertEquals("今天有点累", lines[0]);
        assertTrue(stress.getTemplates().contains(lines[1]));

        topics.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_replace).performClick();
        // Replace drops the draft: the whole text is now exactly one template.
        assertTrue(stress.getTemplates().contains(input.getText().toString()));

        // Emptied and closed, the draft is gone.
        input.setText("");
        activity.onBackPressed();
        MainLooper.until(() -> activity.findViewById(R.id.letter_input) == null);
        activity.findViewById(R.id.fab_letter).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.letter_input)).getText().toString());
    }
}
