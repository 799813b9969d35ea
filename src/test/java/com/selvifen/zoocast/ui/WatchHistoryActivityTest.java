package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.testutil.FullScreen;
import com.selvifen.zoocast.testutil.Letters;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchHistoryActivityTest {

    /** As the drawer's menu_watch_history opens it, once its two rows are in. */
    private static WatchHistoryActivity open() {
        DataManager.getInstance().initContext(RuntimeEnvironment.getApplication()); // as MainActivity does at start
        WatchHistoryActivity activity = Robolectric.buildActivity(WatchHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WatchHistoryActivity.class)).create().start().resume().visible().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        MainLooper.until(() -> list.getAdapter().getItemCount() == 2);
        return activity;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) FullScreen.row(list, position).findViewById(R.id.video_title)).getText().toString();
    }

    @Test
    public void watchedVideosAreListedNewestFirstAndAReplayReportsItsHost() {
        TestUser.login("13960000031");
        Letters.replied("2", "小狐狸，讲个故事吧", "13");
        Letters.replied("1", "熊猫晚上好", "5");
        FullScreen.watchReply(2, 1, 2000);
        FullScreen.watchReply(2, 0, 2000);

        WatchHistoryActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals("竹林夜读：山谷里的回声", title(list, 0));
        assertEquals("森林故事会：迷路的小鹿", title(list, 1));
        assertTrue(((TextView) FullScreen.row(list, 1).findViewById(R.id.watch_time)).getText().toString()
                .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));

        // Replaying the older one plays it as host 2's; the server takes the report and lists it first.
        FullScreen.row(list, 1).performClick();
        List<Video> replayed = FullScreen.watch(activity, 2000).getParcelableArrayListExtra("videos");
        assertEquals("13", replayed.get(0).getId());
        assertEquals("2", replayed.get(0).getHostId());
        assertEquals("https://media.example/media/audio/13.wav", replayed.get(0).getVideoUrl());
        activity.finish();
        assertEquals("森林故事会：迷路的小鹿", title(open().findViewById(R.id.recycler_view), 0));
    }

    @Test
    public void aPullToRefreshWhileTheNextPageLoadsLetsTheListPageOnAfterwards() throws Exception {
        long userId = TestUser.login("13960000032").getUserId();
        for (int video = 1; video <= 19; video++) {
            StubServer.watched(userId, video);
        }
        DataManager.getInstance().initContext(RuntimeEnvironment.getApplication());
        WatchHistoryActivity activity = Robolectric.buildActivity(WatchHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WatchHistoryActivity.class)).create().start().resume().visible().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        MainLooper.until(() -> list.getAdapter().getItemCount() == 10);

        // The user scrolls to the end, and pulls to refresh once the second page has come back, before the screen took it.
        list.scrollBy(0, 100_000);
        Thread.sleep(2000);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        MainLooper.until(() -> list.getAdapter().getItemCount() == 10);

        list.scrollBy(0, 100_000);
        MainLooper.until(() -> list.getAdapter().getItemCount() == 19);
    }
}
