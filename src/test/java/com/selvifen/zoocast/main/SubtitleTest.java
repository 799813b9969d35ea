package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.ui.HostControlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    private ActivityController<MainActivity> screen;

    @After
    public void close() {
        screen.pause().stop().destroy();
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
}
