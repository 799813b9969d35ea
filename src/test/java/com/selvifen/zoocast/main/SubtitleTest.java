package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.SubtitleSegment;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.ui.HostControlView;
import com.selvifen.zoocast.ui.SubTitleView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    private ActivityController<MainActivity> screen;

    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /** Records the line the view draws in the middle: the largest of the lines it draws. */
    private static final class MiddleLine extends Canvas {
        String text;
        float size;

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            if (paint.getTextSize() > size) {
                this.text = text;
                size = paint.getTextSize();
            }
        }
    }

    /**
     * Presses a seek button on the paused panel. Once the player is ready at the new place the app plays on from
     * there; the clock moves 1 ms a step until then and the panel is paused again at once, so the position barely
     * moves on before the subtitle line is read.
     */
    private static void seek(HostControlView panel, int button, ExoPlayer player) {
        panel.findViewById(button).performClick();
        MainLooper.runUntil(() -> player.getPlaybackState() == Player.STATE_READY, 1);
        if (player.isPlaying()) {
            panel.findViewById(R.id.btn_play_pause).performClick();
        }
    }

    /** Reads the subtitle line after the panel's next 1 s tick. */
    private static String lineShown(HostControlView panel) {
        Feed.wait(1_500);
        MiddleLine canvas = new MiddleLine();
        panel.findViewById(R.id.subtitle_view).draw(canvas);
        return canvas.text;
    }

    @Test
    public void theSubtitlesShowTheLineForThePosition() {
        screen = Feed.open();
        HostControlView panel = Feed.panel(screen.get());
        ExoPlayer player = Feed.player();
        panel.findViewById(R.id.btn_play_pause).performClick();
        do {
            panel.findViewById(R.id.btn_previous).performClick();
        } while (player.getCurrentPosition() > 0);
        seek(panel, R.id.btn_previous, player);
        // Video 1's subtitles: 0-10 s "晚上好，欢迎来到竹林夜读", shown as two lines split at the comma; 10-20 s one line.
        // The seeks land on 0, 10, 5 and 15 s; the line at 10 s, where two lines meet, is not asserted.
        assertEquals("晚上好", lineShown(panel));
        seek(panel, R.id.btn_next, player);
        seek(panel, R.id.btn_previous, player);
        assertEquals("欢迎来到竹林夜读", lineShown(panel));
        seek(panel, R.id.btn_next, player);
        assertEquals("今晚我们一起听听竹叶的声音", lineShown(panel));
    }

    /** A subtitle view of its own, wrap-content in a screen, laid out with no subtitles yet. */
    private static SubTitleView subtitleView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        SubTitleView view = new SubTitleView(activity);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        MainLooper.wait(100);
        return view;
    }

    private static String middleLine(SubTitleView view) {
        MiddleLine canvas = new MiddleLine();
        view.draw(canvas);
        return canvas.text;
    }

    @Test
    public void aLineIsSplitOnlyAtItsMarksTheViewWidensForItAndClearingHidesIt() {
        SubTitleView view = subtitleView();
        int emptyWidth = view.getWidth();
        List<SubtitleSegment> lines = new ArrayList<>(List.of(new SubtitleSegment(0, "熊猫说“早上好”然后吃竹笋", 0, 10_000)));
        view.setSubtitleSegments(lines, 10_000);
        MainLooper.wait(100);
        // Quotation marks are no split marks: the line stays whole, marks and all.
        assertEquals("熊猫说“早上好”然后吃竹笋", middleLine(view));
        assertTrue(view.getWidth() > emptyWidth);

        view.clearSubtitle();
        assertNull(middleLine(view));
        // The caller's list (the video's own) keeps its lines.
        view.reset();
        assertEquals(1, lines.size());
    }

    @Test
    public void newSubtitlesDuringTheSnapAfterADragSeekNowhereAndFollowThePlayer() {
        SubTitleView view = subtitleView();
        List<Long> seeks = new ArrayList<>();
        view.setOnSeekToTimeListener(seeks::add);
        view.setSubtitleSegments(List.of(new SubtitleSegment(0, "第一句", 0, 3_000),
                new SubtitleSegment(1, "第二句", 3_000, 6_000), new SubtitleSegment(2, "第三句", 6_000, 9_000)), 9_000);
        MainLooper.wait(100);
        // The user drags the lines up by two rows and lets go; the list snaps to the third line for 300 ms.
        float row = view.getResources().getDisplayMetrics().scaledDensity * 12 + view.getResources().getDisplayMetrics().density * 8 + 6;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 3 * row, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, row, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, row, 0));

        // The next programme's subtitles arrive before the snap ends.
        view.setSubtitleSegments(List.of(new SubtitleSegment(0, "新的第一句", 0, 5_000),
                new SubtitleSegment(1, "新的第二句", 5_000, 10_000)), 10_000);
        MainLooper.wait(500);
        assertEquals(List.of(), seeks);
        view.showSubtitleAtTime(7_000);
        MainLooper.wait(500);
        assertEquals("新的第二句", middleLine(view));
    }
}
