/*
 * Two Robolectric tests of the full-screen player, driven through the PlayerFactory singleton,
 * which holds the current player, video and pooled player holder, and through the stub server. The
 * first opens a reply video from the letters list, then pauses, seeks, plays to the end and
 * closes. The second starts the player with two programmes, pauses the first after a short listen
 * and swipes to the second. It then checks that the server took a watch report, that the second
 * programme's subtitles are drawn, and that the pooled player view carries no extra page
 * listeners.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.SubtitleSegment;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.testutil.Letters;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void theFullScreenPlayerPlaysPausesAndSeeks() {
        TestUser.login("13960000041");
        // Sends a letter to host "1" and has the stub server answer it with video "4", the video
        // the player is later expected to play.
        Letters.replied("1", "想听熊猫吃早餐", "4");
        MyLettersActivity letters = Robolectric.buildActivity(MyLettersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyLettersActivity.class)).create().start().resume().visible().get();
        RecyclerView list = letters.findViewById(R.id.recycler_letters);
        // Uses runUntil rather than until, so the clock moves while the letters load.
        MainLooper.runUntil(() -> list.getAdapter().getItemCount() == 1);
        // Moves the clock 100 ms so the row at position 0 is laid out;
        // findViewHolderForAdapterPosition returns null for a row that has no view.
        MainLooper.wait(100);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_reply_video).performClick();
        // Robolectric only records the intent the click started, so the player activity is built
        // by hand from that intent.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(letters).getNextStartedActivity()).create().start().resume().visible().get();

        PlayerFactory players = PlayerFactory.getInstance(RuntimeEnvironment.getApplication());
        MainLooper.runUntil(() -> players.getCurrentPlayer() != null && players.getCurrentPlayer().isPlaying());
        ExoPlayer player = players.getCurrentPlayer();
        assertEquals("4", players.getCurrentVideo().getId());
        TextView total = activity.findViewById(R.id.total_time);
        // The total time shows only once the duration is known; the seek numbers below rest on
        // this 25 s length.
        MainLooper.runUntil(() -> "00:25".equals(total.getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subtitle_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_position_indicator).getVisibility());

        // Paused, the user drags to 20 %, skips on 10 s and back 5 s, then plays on from there.
        activity.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(player.isPlaying());
        SeekBar bar = activity.findViewById(R.id.progress_bar);
        // Progress 20 with fromUser true is 20 % of 25 000 ms, so 5 000 ms; skipping forward 10 s
        // gives 15 000 and skipping back 5 s gives 10 000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20, true);
        assertEquals(5_000, player.getCurrentPosition());
        activity.findViewById(R.id.btn_seek_forward).performClick();
        assertEquals(15_000, player.getCurrentPosition());
        activity.findViewById(R.id.btn_seek_backward).performClick();
        assertEquals(10_000, player.getCurrentPosition());
        activity.findViewById(R.id.btn_play_pause).performClick();
        TextView current = activity.findViewById(R.id.current_time);
        // At 10 000 of 25 000 ms the bar stands at 40. The mm:ss text is zero-padded, so comparing
        // strings orders the times.
        MainLooper.runUntil(() -> current.getText().toString().compareTo("00:10") >= 0 && bar.getProgress() >= 40);

        // It plays on to the end of its only video, then closes.
        MainLooper.runUntil(() -> "你已经听完".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btn_close).performClick();
        MainLooper.wait(100);
        assertTrue(activity.isFinishing());
    }

    /** Every subtitle line the view draws. */
    private static final class Lines extends Canvas {
        final List<String> texts = new ArrayList<>();

        /**
         * Records each string instead of drawing it, so the test reads the lines the subtitle view
         * would render.
         */
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /** The player pages' attach listeners on a pooled player view (the view's own list). */
    private static long pageListeners(View view) {
        // Reads View's private ListenerInfo and its list of attach-state listeners by reflection.
        List<?> listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnAttachStateChangeListeners");
        // Nested and anonymous classes of VideoPlayerFragment have names starting with its name,
        // so they are counted as well.
        return listeners.stream().filter(l -> l.getClass().getName().startsWith(VideoPlayerFragment.class.getName())).count();
    }

    private static Video programme(String id, String title, long duration, SubtitleSegment... lines) {
        // The subtitle lines are wrapped in an ArrayList because List.of gives an immutable list.
        return new Video(id, title, "https://media.example/media/audio/" + id + ".wav", duration, "1",
                "https://media.example/media/png/cover-" + id + ".png", new ArrayList<>(List.of(lines)));
    }

    @Test
    public void aPausedProgrammeSwipedAwayIsReportedAndTheNextShowsItsOwnSubtitles() {
        TestUser.login("13960000042");
        long userId = UserManager.getInstance().getCurrentUserId();
        // Two answered letters, as the main screen's reply bubble opens them.
        Activity from = Robolectric.setupActivity(Activity.class);
        // The intent is started from a bare activity with both programmes and index 0, so
        // programme "3" plays first.
        VideoPlayerActivity.start(from, List.of(
                programme("3", "竹林夜读：下雨的声音", 18_000, new SubtitleSegment(0, "雨点落在竹叶上，滴答滴答", 0, 9_000),
                        new SubtitleSegment(1, "闭上眼睛，听雨慢慢变小", 9_000, 18_000)),
                programme("4", "竹林夜读：熊猫的早餐", 25_000, new SubtitleSegment(0, "熊猫的早餐是一大把嫩竹笋", 0, 12_000),
                        new SubtitleSegment(1, "它吃得很慢，因为早晨很长", 12_000, 25_000))), 0);
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(from).getNextStartedActivity()).create().start().resume().visible();
        VideoPlayerActivity activity = screen.get();
        PlayerFactory players = PlayerFactory.getInstance(RuntimeEnvironment.getApplication());
        // Steps the clock 2 ms at a time, as in FullScreen.watch, to catch the player as it
        // starts.
        MainLooper.runUntil(() -> players.getCurrentPlayer() != null && players.getCurrentPlayer().isPlaying(), 2);

        // The user listens a while (the clock held, as in FullScreen.watch), pauses, and swipes to the next.
        long end = System.currentTimeMillis() + 1_500;
        // until does not move the looper clock here, so the held position advances little while
        // 1.5 s pass on the wall clock.
        MainLooper.until(() -> System.currentTimeMillis() > end);
        activity.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(players.getCurrentPlayer().isPlaying());
        // The listened total is read before the swipe, so awaitWatchReport can wait for it to
        // change.
        long listened = StubServer.listened(userId);
        View pooled = players.getCurrentPlayerHolder().getPlayerView();
        // The count is taken while the first page owns the view and compared after the hand-over.
        long pageListeners = pageListeners(pooled);
        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        MainLooper.runUntil(() -> "4".equals(players.getCurrentVideo().getId()) && players.getCurrentPlayer().isPlaying(), 2);
        StubServer.awaitWatchReport(userId, listened);

        Lines lines = new Lines();
        activity.findViewById(R.id.subtitle_view).draw(lines);
        // The second segment's text is expected as two drawn lines, split at its comma.
        assertEquals(List.of("熊猫的早餐是一大把嫩竹笋", "它吃得很慢", "因为早晨很长"), lines.texts);
        // The pooled player view, handed from the first page to the second, carries the attach listener of the page
        // it is on, not one more for each page it has been on.
        assertSame(pooled, players.getCurrentPlayerHolder().getPlayerView());
        assertEquals(pageListeners, pageListeners(pooled));
        // Tears the activity down, since PlayerFactory is a singleton shared with later tests.
        screen.pause().stop().destroy();
    }
}
