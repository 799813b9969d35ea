package com.selvifen.zoocast.main;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.ui.HostControlView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The main screen while it plays. Under Robolectric the app's ExoPlayer plays for real (the stub's WAV over https,
 * decoded by the shadow MediaCodec), but its playback thread only moves as the looper clock moves, and the shadow
 * AudioTrack counts audio as played once written, so a programme reaches its end within a few hundred ms of clock
 * after it starts and where it stands while playing varies. Tests therefore act while the clock stands still, seek
 * only from a paused position, and let the clock run only to wait for something.
 */
final class Feed {
    private static View window;
    private static Canvas display;

    private Feed() {
    }

    /** MainScreen.open(), then waits until host 1's first programme plays. */
    static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> screen = MainScreen.open();
        window = screen.get().getWindow().getDecorView();
        display = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        until(() -> "1".equals(playing()));
        return screen;
    }

    /**
     * One frame: the clock moves on and the window is drawn, as the display would draw it; Robolectric's frames lay
     * views out but draw nothing, and the panel's MotionLayout moves through a transition only while it is drawn.
     */
    private static void frame() {
        MainLooper.wait(MainScreen.FRAME_MS);
        window.draw(display);
    }

    /** Lets the clock run on a frame at a time until the condition holds; fails after 60 s. */
    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out on the main screen");
            }
            frame();
        }
    }

    /** Lets the clock run on by the given time, frame by frame. */
    static void wait(int millis) {
        for (int t = 0; t < millis; t += MainScreen.FRAME_MS) {
            frame();
        }
    }

    static ExoPlayer player() {
        return PlayerFactory.getInstance(RuntimeEnvironment.getApplication()).getCurrentPlayer();
    }

    /** Id of the programme the player is playing, or null while nothing plays. */
    static String playing() {
        Video video = PlayerFactory.getInstance(RuntimeEnvironment.getApplication()).getCurrentVideo();
        ExoPlayer player = player();
        return video != null && player != null && player.isPlaying() ? video.getId() : null;
    }

    /** The host panel on screen: the current page of the panel pager. */
    static HostControlView panel(MainActivity activity) {
        ViewPager2 pager = activity.findViewById(R.id.control_panel_viewpager);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        return (HostControlView) pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }
}
