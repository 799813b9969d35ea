package com.selvifen.zoocast.testutil;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;

/** Starts MainActivity as the system would and waits until every host's first videos have arrived and host 1's first plays. */
public final class MainScreen {
    /** The clock's time between frames once open() has paused the choreographer. */
    public static final int FRAME_MS = 50;

    private MainScreen() {
    }

    public static ActivityController<MainActivity> start() {
        StubServer.ensureStarted();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible();
        MainLooper.until(MainScreen::arrived);
        // The app starts host 1's first programme 100 ms after the videos arrive: the clock runs on for that, as a bare
        // idle moves it only while frames are asked for, and the screen may have settled before then.
        MainLooper.runUntil(MainScreen::firstPlays);
        return controller;
    }

    /**
     * start(), then frames only as the clock moves. Once the past-programmes row of the playing video is bound its
     * bars animate forever, and with Robolectric's default vsync (each frame moves the clock on) a bare idle of the
     * main looper would never end; so from here a frame comes every 50 ms of the clock (and MainLooper.until moves the
     * clock on a frame at a time).
     */
    public static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = start();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS));
        return controller;
    }

    private static boolean arrived() {
        List<Host> hosts = DataManager.getInstance().getAllHosts();
        if (hosts.isEmpty()) {
            return false;
        }
        for (Host host : hosts) {
            if (host.getVideos() == null || host.getVideos().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean firstPlays() {
        List<Host> hosts = DataManager.getInstance().getAllHosts();
        Video playing = PlayerFactory.getInstance(RuntimeEnvironment.getApplication()).getCurrentVideo();
        return playing != null && playing.getId().equals(hosts.get(0).getVideos().get(0).getId());
    }
}
