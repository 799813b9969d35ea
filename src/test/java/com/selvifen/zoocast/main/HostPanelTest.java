package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.ui.HostControlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostPanelTest {
    private ActivityController<MainActivity> screen;

    @After
    public void close() {
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void playPauseSeekingAndThePastProgrammesListControlThePlayer() {
        screen = Feed.open();
        HostControlView panel = Feed.panel(screen.get());
        ExoPlayer player = Feed.player();
        panel.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(player.isPlaying());
        // Back to the start a few -5 s at a time (where it stands after playing a while varies), then +10 s and -5 s.
        do {
            panel.findViewById(R.id.btn_previous).performClick();
        } while (player.getCurrentPosition() > 0);
        panel.findViewById(R.id.btn_next).performClick();
        assertEquals(10_000, player.getCurrentPosition());
        panel.findViewById(R.id.btn_previous).performClick();
        assertEquals(5_000, player.getCurrentPosition());
        panel.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(player.getPlayWhenReady());
        Feed.until(player::isPlaying);

        // Paused while the panel moves: a programme that ends during the 300 ms animation puts the panel back as it
        // was (each programme change reapplies the adapter's expanded flag, which is set once the animation ends).
        panel.findViewById(R.id.btn_play_pause).performClick();
        MotionLayout motion = panel.findViewById(R.id.host_control_motion_layout);
        View subtitles = panel.findViewById(R.id.subtitle_view);
        panel.findViewById(R.id.host_control_bg).performClick();
        Feed.until(() -> motion.getCurrentState() == R.id.expanded && motion.getProgress() == 1f);
        Feed.wait(1_000); // the panel's next progress tick
        assertEquals(screen.get().getWindow().getDecorView().getHeight(), panel.getHeight());
        assertEquals(View.GONE, subtitles.getVisibility());
        assertEquals("竹林里的夜读电台，陪你慢慢入睡", ((TextView) panel.findViewById(R.id.host_description)).getText().toString());
        RecyclerView programmes = panel.findViewById(R.id.host_playlist_recycler_view);
        assertEquals("往期节目", ((TextView) programmes.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        programmes.scrollToPosition(4);
        Feed.until(() -> programmes.findViewHolderForAdapterPosition(4) != null);
        View fourth = programmes.findViewHolderForAdapterPosition(4).itemView;
        assertEquals("竹林夜读：熊猫的早餐", ((TextView) fourth.findViewById(R.id.video_title_text_view)).getText().toString());
        fourth.performClick();
        Feed.until(() -> "4".equals(Feed.playing()));
        assertEquals(3, ((ViewPager2) screen.get().findViewById(R.id.video_viewpager)).getCurrentItem());

        panel.findViewById(R.id.btn_play_pause).performClick();
        panel.findViewById(R.id.host_control_bg).performClick();
        Feed.until(() -> motion.getCurrentState() == R.id.collapsed && motion.getProgress() == 0f);
        Feed.wait(1_000);
        assertEquals(View.VISIBLE, subtitles.getVisibility());
    }

    /** A panel given another host lists that host's past programmes. */
    @Test
    public void thePastProgrammesListFollowsTheHostThePanelIsGiven() {
        screen = Feed.open();
        HostControlView panel = Feed.panel(screen.get());
        // Paused at the start, so no programme ends while the panel opens (see the test above).
        panel.findViewById(R.id.btn_play_pause).performClick();
        do {
            panel.findViewById(R.id.btn_previous).performClick();
        } while (Feed.player().getCurrentPosition() > 0);
        MotionLayout motion = panel.findViewById(R.id.host_control_motion_layout);
        panel.findViewById(R.id.host_control_bg).performClick();
        Feed.until(() -> motion.getCurrentState() == R.id.expanded && motion.getProgress() == 1f);
        Feed.wait(1_000);

        panel.setHostIndex(2);
        RecyclerView programmes = panel.findViewById(R.id.host_playlist_recycler_view);
        Feed.until(() -> !programmes.hasPendingAdapterUpdates() && programmes.findViewHolderForAdapterPosition(1) != null);
        List<Video> owl = DataManager.getInstance().getAllHosts().get(2).getVideos();
        View first = programmes.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(owl.get(0).getTitle(), ((TextView) first.findViewById(R.id.video_title_text_view)).getText().toString());
        programmes.scrollToPosition(owl.size());
        Feed.until(() -> programmes.findViewHolderForAdapterPosition(owl.size()) != null);
        View last = programmes.findViewHolderForAdapterPosition(owl.size()).itemView;
        assertEquals(owl.get(owl.size() - 1).getTitle(), ((TextView) last.findViewById(R.id.video_title_text_view)).getText().toString());
    }

    /** A programme that changes while the panel opens puts it back collapsed, showing the title of what plays. */
    @Test
    public void thePanelPutBackCollapsedShowsThePlayingTitle() {
        screen = Feed.open();
        HostControlView panel = Feed.panel(screen.get());
        MotionLayout motion = panel.findViewById(R.id.host_control_motion_layout);
        ViewPager2 feed = screen.get().findViewById(R.id.video_viewpager);
        View window = screen.get().getWindow().getDecorView();
        panel.findViewById(R.id.btn_play_pause).performClick(); // paused, so only the swipe changes the programme
        panel.findViewById(R.id.host_control_bg).performClick();
        // Opening as the app sees it: the transition's start was reported and the panel given the whole screen.
        Feed.until(() -> motion.getProgress() > 0f && panel.getHeight() == window.getHeight());
        feed.beginFakeDrag();
        feed.fakeDragBy(-feed.getHeight());
        feed.endFakeDrag();
        Feed.until(() -> feed.getCurrentItem() == 1);
        Feed.until(() -> motion.getCurrentState() == R.id.collapsed && motion.getProgress() == 0f);
        Feed.wait(MainScreen.FRAME_MS);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.playing_title).getVisibility());
    }

    /** Once the screen is closed its panels no longer tick. */
    @Test
    public void thePanelsStopTickingOnceTheScreenIsClosed() {
        screen = Feed.open();
        TextView time = Feed.panel(screen.get()).findViewById(R.id.current_time);
        screen.pause().stop().destroy();
        time.setText("--:--");
        MainLooper.wait(3_000);
        assertEquals("--:--", time.getText().toString());
    }
}
