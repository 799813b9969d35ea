package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.testutil.Letters;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void theFullScreenPlayerPlaysPausesAndSeeks() {
        TestUser.login("13960000041");
        Letters.replied("1", "想听熊猫吃早餐", "4");
        MyLettersActivity letters = Robolectric.buildActivity(MyLettersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyLettersActivity.class)).create().start().resume().visible().get();
        RecyclerView list = letters.findViewById(R.id.recycler_letters);
        MainLooper.runUntil(() -> list.getAdapter().getItemCount() == 1);
        MainLooper.wait(100);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_reply_video).performClick();
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(letters).getNextStartedActivity()).create().start().resume().visible().get();

        PlayerFactory players = PlayerFactory.getInstance(RuntimeEnvironment.getApplication());
        MainLooper.runUntil(() -> players.getCurrentPlayer() != null && players.getCurrentPlayer().isPlaying());
        ExoPlayer player = players.getCurrentPlayer();
        assertEquals("4", players.getCurrentVideo().getId());
        TextView total = activity.findViewById(R.id.total_time);
        MainLooper.runUntil(() -> "00:25".equals(total.getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subtitle_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_position_indicator).getVisibility());

        // Paused, the user drags to 20 %, skips on 10 s and back 5 s, then plays on from there.
        activity.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(player.isPlaying());
        SeekBar bar = activity.findViewById(R.id.progress_bar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20, true);
        assertEquals(5_000, player.getCurrentPosition());
        activity.findViewById(R.id.btn_seek_forward).performClick();
        assertEquals(15_000, player.getCurrentPosition());
        activity.findViewById(R.id.btn_seek_backward).performClick();
        assertEquals(10_000, player.getCurrentPosition());
        activity.findViewById(R.id.btn_play_pause).performClick();
        TextView current = activity.findViewById(R.id.current_time);
        MainLooper.runUntil(() -> current.getText().toString().compareTo("00:10") >= 0 && bar.getProgress() >= 40);

        // It plays on to the end of its only video, then closes.
        MainLooper.runUntil(() -> "你已经听完".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btn_close).performClick();
        MainLooper.wait(100);
        assertTrue(activity.isFinishing());
    }
}
