/*
 * Tests the emotion box and the screens it leads to, each built from the intent the screen before
 * it started. spin presses the big button with raw touch events and moves the clock five seconds
 * so the card's animations finish. drawAndKeep chains a spin, the keep button and the
 * confirmation's "view my tags" link, and hands back the list intent. openNewestTag turns that
 * intent into a list screen and returns the detail intent from its first row. The send-to-host
 * test also starts the main screen, so the letter popup and the player can be checked against the
 * feed's hosts.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.manager.EmotionTagHostMapping;
import com.selvifen.zoocast.manager.EmotionTagManager;
import com.selvifen.zoocast.model.EmotionTag;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The emotion box, started as the system would: draw, keep, list, detail and share, send to host, redraw. */
@RunWith(RobolectricTestRunner.class)
public class EmotionBoxActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own box activity, set up as
     * far as visible.
     */
    private EmotionBoxActivity box = Robolectric.setupActivity(EmotionBoxActivity.class);

    /** Presses and lifts the big round button of the box or its dialog, then lets the card's animations run out. */
    private static void spin(View button) {
        // Down and up land at the button's centre, inside its bounds, so its touch handling takes
        // them as a tap.
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The clock moves on, not just an idle: the card's animations wait on the looper's clock.
        MainLooper.wait(5000);
    }

    private void assertCardShown() {
        assertEquals(View.VISIBLE, box.findViewById(R.id.tag_card_container).getVisibility());
        assertEquals(View.VISIBLE, box.findViewById(R.id.action_buttons_container).getVisibility());
        // Once a card is revealed, the spin button is gone and the card's actions take its place.
        assertEquals(View.GONE, box.findViewById(R.id.btn_spin).getVisibility());
    }

    /** Draws a card and keeps it; returns the list screen the confirmation's "view my tags" starts. */
    private Intent drawAndKeep() {
        spin(box.findViewById(R.id.btn_spin));
        assertCardShown();
        box.findViewById(R.id.btn_keep).performClick();
        // Keeping opens a confirmation dialog. Its preview text is the phrase that should now be
        // stored.
        Dialog confirmation = ShadowDialog.getLatestDialog();
        String phrase = ((TextView) confirmation.findViewById(R.id.tv_tag_preview)).getText().toString();
        // Index 0 is taken as the tag just kept. Its target host must be the one the mapping gives
        // for that phrase.
        EmotionTag kept = EmotionTagManager.getInstance(box).getAllTags().get(0);
        assertEquals(phrase, kept.getContent());
        assertEquals(EmotionTagHostMapping.getHostIdForTag(phrase), kept.getTargetHostId());
        confirmation.findViewById(R.id.btn_view_tags).performClick();
        Intent list = shadowOf(box).getNextStartedActivity();
        assertEquals(EmotionTagListActivity.class.getName(), list.getComponent().getClassName());
        return list;
    }

    /** Taps the newest card of a freshly started list screen; returns the detail screen it starts. */
    private Intent openNewestTag(Intent listIntent) {
        EmotionTagListActivity list = Robolectric.buildActivity(EmotionTagListActivity.class, listIntent).setup().get();
        RecyclerView cards = list.findViewById(R.id.rv_emotion_tags);
        // The clock moves on a little so the RecyclerView lays out its rows. Without that, the
        // holder for position 0 could still be null.
        MainLooper.wait(100);
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void aKeptCardIsListedWhenTheListScreenStartsAgain() {
        Intent listIntent = drawAndKeep();
        String phrase = EmotionTagManager.getInstance(box).getAllTags().get(0).getContent();
        // Two list screens come from the same intent. The second finds the tag as well, so the
        // list is read back each time a list screen starts.
        assertEquals(phrase, openNewestTag(listIntent).getStringExtra("tag_content"));
        assertEquals(phrase, openNewestTag(listIntent).getStringExtra("tag_content"));
    }

    @Test
    public void aTagsDetailSharesItsCardImageThroughTheFileProvider() {
        Intent detailIntent = openNewestTag(drawAndKeep());
        EmotionTagDetailActivity detail = Robolectric.buildActivity(EmotionTagDetailActivity.class, detailIntent)
                .setup().get();
        detail.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, and the image's URI is that intent's stream extra.
        Uri image = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.selvifen.zoocast.fileprovider", image.getAuthority());
        // The URI's path is /cache/ plus the file name, so the file is looked up by that name in
        // the detail screen's cache directory. A non-null decode shows a real image was written
        // there.
        File file = new File(detail.getCacheDir(), image.getLastPathSegment());
        assertEquals("/cache/" + file.getName(), image.getPath());
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
    }

    @Test
    public void sendToHostOpensTheLetterPopupWithThePhraseForThatHost() {
        spin(box.findViewById(R.id.btn_spin));
        // The main screen starts after the spin, and MainScreen.start waits until the feed has
        // arrived and host 1's first video plays, so a host can be matched or fallen back to.
        MainActivity main = MainScreen.start().get();
        box.findViewById(R.id.btn_send_to_host).performClick();
        // A second of clock for the popup to open on the main screen.
        MainLooper.wait(1000);
        String phrase = ((TextView) main.findViewById(R.id.letter_input)).getText().toString();
        String hostId = EmotionTagHostMapping.getHostIdForTag(phrase);
        // A host the feed does not have is not switched to: the letter goes to the host playing (host 1).
        Host expected = DataManager.getInstance().getAllHosts().get(0);
        for (Host host : DataManager.getInstance().getAllHosts()) {
            if (host.getId().equals(hostId)) {
                expected = host;
            }
        }
        // The title greets the host chosen above, and the player is expected on a video of that
        // same host.
        assertEquals("亲爱的" + expected.getName() + "：",
                ((TextView) main.findViewById(R.id.letter_title)).getText().toString());
        assertEquals(expected.getId(), PlayerFactory.getInstance(main).getCurrentVideo().getHostId());
    }

    @Test
    public void theBoxDialogsCardAndButtonsStayInSightAfterTheReveal() {
        EmotionBoxDialog dialog = new EmotionBoxDialog(box, null);
        dialog.show();
        spin(dialog.findViewById(R.id.btn_spin));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.action_buttons_container).getVisibility());
        // Neither they nor the card, nor anything around them, is faded out.
        for (int id : new int[] {R.id.btn_keep, R.id.tag_card_view}) {
            // Walks from each view up through its parents until it reaches one whose parent is not
            // a View. Each of them must have an alpha of exactly 1.
            for (View v = dialog.findViewById(id); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                assertEquals(1f, v.getAlpha(), 0f);
            }
        }
    }

    @Test
    public void redrawShowsANewCard() {
        spin(box.findViewById(R.id.btn_spin));
        box.findViewById(R.id.btn_redraw).performClick();
        // Redraw hides the card at once. It shows again once the five seconds of animation have
        // run.
        assertEquals(View.GONE, box.findViewById(R.id.tag_card_container).getVisibility());
        MainLooper.wait(5000);
        assertCardShown();
    }
}
