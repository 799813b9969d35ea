/*
 * Checks the panel's next and previous host buttons. Each tap must switch the feed to that host
 * and play its first programme, and the panel on screen must then show the host's name and current
 * title. tapAndWait is the shared step: it clicks, waits for playback by video id, then reads the
 * panel again. The first test also logs in a user so that time listened before the switch is
 * reported to the stub server. The second test checks that the buttons wrap from the first host to
 * the last and back.
 */
package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.testutil.TestUser;
import com.selvifen.zoocast.ui.HostControlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HostSwitchTest {
    private ActivityController<MainActivity> screen;

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    /** Taps a host button on the panel on screen and waits for that host's first programme; the panel shown after. */
    private HostControlView tapAndWait(int button, String firstVideoId) {
        Feed.panel(screen.get()).findViewById(button).performClick();
        Feed.until(() -> firstVideoId.equals(Feed.playing()));
        // After a switch the pager's current page holds a different HostControlView, so the panel
        // is looked up again rather than reused.
        return Feed.panel(screen.get());
    }

    private static String text(HostControlView panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    @Test
    public void theNextAndPreviousHostButtonsShowThatHostAndPlayItsFirstProgramme() throws InterruptedException {
        long userId = TestUser.login("13720000001").getUserId();
        screen = Feed.open();
        Thread.sleep(1200); // listened to on the wall clock (the watch report's), while the looper clock stands still
        HostControlView panel = tapAndWait(R.id.btn_host_next, "13");
        StubServer.awaitWatchReport(userId, 0); // what was listened to before the switch
        assertEquals("狐狸小橙", text(panel, R.id.host_name));
        assertEquals("森林故事会：迷路的小鹿", text(panel, R.id.playing_title));
        ViewPager2 feed = screen.get().findViewById(R.id.video_viewpager);
        // The feed now holds only the new host's programmes, four of them, in place of host 1's
        // list.
        assertEquals(4, feed.getAdapter().getItemCount());

        panel = tapAndWait(R.id.btn_host_prev, "1");
        assertEquals("熊猫阿宝", text(panel, R.id.host_name));
        assertEquals("竹林夜读：第一夜", text(panel, R.id.playing_title));
    }

    @Test
    public void theHostButtonsWrapAroundTheEnds() {
        screen = Feed.open();
        // From host 1, previous wraps to the last host, whose first programme has id 17; next from
        // there wraps back to host 1's programme 1.
        assertEquals("猫头鹰博士", text(tapAndWait(R.id.btn_host_prev, "17"), R.id.host_name));
        assertEquals("熊猫阿宝", text(tapAndWait(R.id.btn_host_next, "1"), R.id.host_name));
    }
}
