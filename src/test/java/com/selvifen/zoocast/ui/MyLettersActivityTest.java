/*
 * Seeds a logged-in user with one letter that already has a video reply and one still waiting,
 * opens the letters list and checks both rows. It then follows the replied row's video into the
 * player. The waiting row shows a progress percentage and hides the reply area. The replied row
 * shows the reply title and an unread label, which the tap clears before VideoPlayerActivity is
 * started with the reply video.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.Letters;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyLettersActivityTest {

    @Test
    public void aRepliedLetterPlaysItsReplyAndAWaitingOneShowsProgress() {
        TestUser.login("13960000011");
        // Letter "1" carries a reply to video "5", the id the player checks expect below.
        Letters.replied("1", "竹林的夜晚好安静", "5");
        Letters.send("2", "小狐狸，冬天冷吗");

        // Taken through every stage up to visible so the RecyclerView lays out its rows and view
        // holders exist.
        MyLettersActivity activity = Robolectric.buildActivity(MyLettersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyLettersActivity.class)).create().start().resume().visible().get();
        RecyclerView list = activity.findViewById(R.id.recycler_letters);
        MainLooper.until(() -> list.getAdapter().getItemCount() == 2);
        // Once both items are in the adapter, a further 100 ms lets the rows bind before their
        // holders are looked up.
        MainLooper.wait(100);

        // The letter sent second, still without a reply, is at position 0.
        View waiting = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("小狐狸，冬天冷吗", ((TextView) waiting.findViewById(R.id.txt_send_content)).getText().toString());
        assertEquals(View.GONE, waiting.findViewById(R.id.layout_reply_video).getVisibility());
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.progress_bar_reply).getVisibility());
        // One or two digits only, so a waiting letter shows 0% to 99%, never 100%.
        assertTrue(((TextView) waiting.findViewById(R.id.txt_progress_percent)).getText().toString().matches("\\d{1,2}%"));

        View replied = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("竹林的夜晚好安静", ((TextView) replied.findViewById(R.id.txt_send_content)).getText().toString());
        assertEquals("竹林夜读：山谷里的回声", ((TextView) replied.findViewById(R.id.txt_reply_video_title)).getText().toString());
        assertEquals(View.VISIBLE, replied.findViewById(R.id.txt_unread_label).getVisibility());

        replied.findViewById(R.id.layout_reply_video).performClick();
        // The unread label goes as soon as the reply is tapped, before any player runs.
        assertEquals(View.GONE, replied.findViewById(R.id.txt_unread_label).getVisibility());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        List<Video> videos = started.getParcelableArrayListExtra("videos");
        // The player gets the videos as a parcelable list whose first entry is the reply video.
        assertEquals("5", videos.get(0).getId());

        // Robolectric does not launch the started activity, so the player is built from the
        // captured intent.
        Robolectric.buildActivity(VideoPlayerActivity.class, started).create().start().resume().visible();
        PlayerFactory players = PlayerFactory.getInstance(RuntimeEnvironment.getApplication());
        // Waits until the factory has a current player and it is playing.
        MainLooper.runUntil(() -> players.getCurrentPlayer() != null && players.getCurrentPlayer().isPlaying());
        assertEquals("5", players.getCurrentVideo().getId());
        assertTrue(players.getCurrentVideo().hasSubtitles());
    }
}
