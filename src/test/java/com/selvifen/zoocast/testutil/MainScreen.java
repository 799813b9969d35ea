package com.selvifen.zoocast.testutil;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Starts MainActivity as the system would and waits until every host's first videos have arrived and host 1's first plays. */
public final class MainScreen {
    private MainScreen() {
    }

    public static ActivityController<MainActivity> start() {
        StubServer.ensureStarted();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible();
        MainLooper.until(MainScreen::arrived);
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
        Video playing = PlayerFactory.getInstance(RuntimeEnvironment.getApplication()).getCurrentVideo();
        return playing != null && playing.getId().equals(hosts.get(0).getVideos().get(0).getId());
    }
}
