package com.selvifen.zoocast.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.ui.MyLettersActivity;
import com.selvifen.zoocast.ui.VideoPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Watches what a screen just opened in VideoPlayerActivity, as the system starts it, then closes the player. */
public final class FullScreen {
    private FullScreen() {
    }

    /** Opens my letters (with the given number of letters) and watches the reply in the given row. */
    public static void watchReply(int letters, int row, int millis) {
        MyLettersActivity screen = Robolectric.buildActivity(MyLettersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyLettersActivity.class)).create().start().resume().visible().get();
        RecyclerView list = screen.findViewById(R.id.recycler_letters);
        MainLooper.until(() -> list.getAdapter().getItemCount() == letters);
        row(list, row).findViewById(R.id.layout_reply_video).performClick();
        watch(screen, millis);
        screen.finish();
    }

    /** A list row, scrolled into view as the user does. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        MainLooper.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Plays for the given time on the wall clock (the watch report's) once playing starts; the intent the player was
     * started with. The looper clock runs on, 2 ms a step, only until the player plays, and is held from there:
     * Robolectric's audio track takes whatever it is given at once, so with the clock running a player (after a seek
     * above all) would rush to the end before the user had listened a second.
     */
    public static Intent watch(Activity from, int millis) {
        long userId = UserManager.getInstance().getCurrentUserId();
        long listened = StubServer.listened(userId);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent)
                .create().start().resume().visible();
        PlayerFactory players = PlayerFactory.getInstance(RuntimeEnvironment.getApplication());
        MainLooper.runUntil(() -> players.getCurrentPlayer() != null && players.getCurrentPlayer().isPlaying(), 2);
        long end = System.currentTimeMillis() + millis;
        MainLooper.until(() -> System.currentTimeMillis() > end);
        player.get().findViewById(R.id.btn_close).performClick();
        MainLooper.until(player.get()::isFinishing);
        player.pause().stop().destroy();
        // The player reports the watch on its own thread as it closes.
        StubServer.awaitWatchReport(userId, listened);
        return intent;
    }
}
