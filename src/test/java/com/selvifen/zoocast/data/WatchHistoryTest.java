/*
 * Sends watch reports straight through HttpClient, then checks the three views built from them.
 * These are DataManager's watch history (newest first), UserManager's per-host rank by watched
 * seconds, and the user's total listen time after a refresh. The reports cover one video of host 1
 * for 40 seconds and two videos of host 2 for 25 and 30 seconds.
 */
package com.selvifen.zoocast.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvifen.zoocast.model.NetworkAnchorWatchRankResponse;
import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.model.WatchHistory;
import com.selvifen.zoocast.net.util.HttpClient;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WatchHistoryTest {

    /** The report VideoPlayerFragment sends when a play stops (its only sender). */
    private static void report(String anchorId, String videoId, int seconds) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("anchorId", anchorId);
        params.put("videoId", videoId);
        params.put("watchDuration", String.valueOf(seconds));
        // Every report is sent as not fully watched. The device and user IDs are read from
        // UserManager, so a login must come first.
        params.put("watched", "false");
        params.put("deviceId", UserManager.getInstance().getDeviceId());
        params.put("userId", String.valueOf(UserManager.getInstance().getCurrentUserId()));
        // Success is judged by the status code appearing anywhere in the raw response body.
        assertTrue(HttpClient.getInstance().sendGetRequest(
                "https://media-api.example/api/zoocast/video/watch/report", params).contains("10000000"));
        // Spaces the reports a few milliseconds apart, so each gets a later watch time than the
        // one before and the newest-first order checked below is fixed.
        Thread.sleep(5);
    }

    @Test
    public void watchReportsMakeTheHistoryTheHostRankAndTheListenTotal() throws Exception {
        User user = TestUser.login("13710000031");
        report("1", "3", 40);
        report("2", "13", 25);
        report("2", "14", 30);

        DataManager data = DataManager.getInstance();
        data.initContext(RuntimeEnvironment.getApplication());
        Object[] history = new Object[1];
        // Page 1 with size 10 holds all three records.
        data.getWatchHistory(user.getUserId(), 1, 10, new DataManager.WatchHistoryCallback() {
            @Override public void onSuccess(List<WatchHistory> list) { history[0] = list; }
            @Override public void onError(String error) { history[0] = error; }
        });
        MainLooper.until(() -> history[0] != null);
        assertTrue(String.valueOf(history[0]), history[0] instanceof List);
        @SuppressWarnings("unchecked") List<WatchHistory> rows = (List<WatchHistory>) history[0];
        assertEquals(3, rows.size());
        assertEquals("14", rows.get(0).getVideoId());
        assertEquals("2", rows.get(0).getHostId());
        assertEquals("https://media.example/media/audio/14.wav", rows.get(0).getVideoPlayUrl());
        // A record with its subtitles can be serialized.
        assertEquals("松鼠的储藏室里有很多松果", rows.get(0).getSubtitleSegments().get(0).getText());
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(rows.get(0));
        assertEquals("3", rows.get(2).getVideoId());
        // The watch time is in epoch milliseconds and must fall within the last minute.
        assertTrue(rows.get(2).getWatchTime() > System.currentTimeMillis() - 60_000);

        Object[] rank = new Object[1];
        UserManager.getInstance().getAnchorWatchRank(String.valueOf(user.getUserId()), new UserManager.GetAnchorWatchRankCallback() {
            @Override public void onSuccess(List<NetworkAnchorWatchRankResponse.AnchorWatchData> list) { rank[0] = list; }
            @Override public void onError(String error) { rank[0] = error; }
        });
        MainLooper.until(() -> rank[0] != null);
        assertTrue(String.valueOf(rank[0]), rank[0] instanceof List);
        @SuppressWarnings("unchecked") List<NetworkAnchorWatchRankResponse.AnchorWatchData> hosts =
                (List<NetworkAnchorWatchRankResponse.AnchorWatchData>) rank[0];
        // Host 2 leads with 25 + 30 = 55 seconds over host 1's 40, so hosts are ranked by summed
        // duration, largest first.
        assertEquals(2, hosts.size());
        assertEquals("狐狸小橙", hosts.get(0).getAnchorName());
        assertEquals(55, hosts.get(0).getWatchDuration());
        assertEquals("熊猫阿宝", hosts.get(1).getAnchorName());

        // 40 + 25 + 30 = 95 seconds, read from the refreshed user.
        assertEquals(95L, TestUser.refresh().getTotalListenDuration());
    }
}
