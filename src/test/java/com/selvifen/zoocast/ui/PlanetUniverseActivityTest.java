/*
 * Covers the planet screen, which places hosts in cards and floats avatars. The first test seeds
 * two replied letters and watch records, opens the screen from MainActivity's menu and checks
 * which host lands in the centre card. It then taps that card and waits for both the main screen's
 * current host and the playing video to switch to that host. The second test pauses Choreographer
 * so the floating animation moves only with the clock, and checks that it freezes once the screen
 * is destroyed.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.testutil.FullScreen;
import com.selvifen.zoocast.testutil.Letters;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlanetUniverseActivityTest {

    /**
     * Reads the partner name shown inside the given card view.
     */
    private static String partner(PlanetUniverseActivity planet, int card) {
        return ((TextView) planet.findViewById(card).findViewById(R.id.partner_name)).getText().toString();
    }

    @Test
    public void theHostListenedToMostComesFirstAndTappingItSwitchesTheMainScreenToIt() {
        TestUser.login("13960000051");
        Letters.replied("2", "小狐狸的故事真好听", "13");
        Letters.replied("1", "熊猫晚安", "5");
        // Both watch records pass 2 as the first argument; with them host "2" is expected in the
        // centre card and the other host on the left.
        FullScreen.watchReply(2, 1, 3000);
        FullScreen.watchReply(2, 0, 1200);

        MainActivity main = MainScreen.open().get();
        main.findViewById(R.id.menu_my_planet).performClick();
        // Built from the intent MainActivity started when its planet menu item was tapped.
        PlanetUniverseActivity planet = Robolectric.buildActivity(PlanetUniverseActivity.class,
                shadowOf(main).getNextStartedActivity()).create().start().resume().visible().get();
        // The centre card is filled after the screen is shown, so its name is polled for.
        MainLooper.until(() -> "狐狸小橙".equals(partner(planet, R.id.partner_card_center)));
        assertEquals("熊猫阿宝", partner(planet, R.id.partner_card_left));

        planet.findViewById(R.id.partner_card_center).performClick();
        // Tapping a card finishes the planet screen at once.
        assertTrue(planet.isFinishing());
        MainLooper.wait(500); // the main screen switches 500 ms after the link
        PlayerFactory players = PlayerFactory.getInstance(RuntimeEnvironment.getApplication());
        // Both must name host "2": the main screen's current host and the host of the playing
        // video.
        MainLooper.until(() -> "2".equals(DataManager.getInstance().getCurrentHost().getId())
                && "2".equals(players.getCurrentVideo().getHostId()));
    }

    @Test
    public void theAvatarsStopFloatingOnceTheScreenIsClosed() {
        TestUser.login("13960000052");
        // The avatars float forever: frames come only as the clock moves, as MainScreen.open has it.
        ShadowChoreographer.setPaused(true);
        // With frames paused and spaced at FRAME_MS, each wait of that length lets about one frame
        // through.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(MainScreen.FRAME_MS));
        ActivityController<PlanetUniverseActivity> planet = Robolectric.buildActivity(PlanetUniverseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlanetUniverseActivity.class)).create().start().resume().visible();
        View avatar = planet.get().findViewById(R.id.avatar_1);
        // A non-zero offset shows the float animation has run at least one frame.
        MainLooper.until(() -> avatar.getTranslationY() != 0);

        // The full teardown runs pause, stop and destroy, not just finish.
        planet.pause().stop().destroy();
        // One frame is let pass after destroy so any frame already scheduled lands before the
        // position is sampled.
        MainLooper.wait(MainScreen.FRAME_MS);
        float closedAt = avatar.getTranslationY();
        MainLooper.wait(1000);
        // A whole second of frames must leave the offset exactly where it was, with zero
        // tolerance.
        assertEquals(closedAt, avatar.getTranslationY(), 0f);
    }
}
