/*
 * Checks the feed data path against the stub server. DataManager's change notification delivers
 * the recommended hosts, each with its first page of videos. fetchVideosForHost pages on from a
 * video ID cursor, and VideoDataService fetches details for a comma-separated ID list.
 * Asynchronous answers are caught in one-slot arrays and awaited by running the main looper. The
 * blocking detail call runs on a separate thread so the looper keeps turning while it waits.
 */
package com.selvifen.zoocast.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.NetworkVideoResponse;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Test
    public void recommendedHostsComeWithTheirFirstPageAndTheNextPageFollowsTheCursor() {
        StubServer.ensureStarted();
        UserManager.getInstance().initContext(RuntimeEnvironment.getApplication());
        DataManager data = DataManager.getInstance();
        data.initContext(RuntimeEnvironment.getApplication());
        Object[] result = new Object[1];
        data.getDataWithChangeNotification(RuntimeEnvironment.getApplication(), new DataManager.DataChangeCallback() {
            @Override public void onDataChanged(List<Host> hosts) { result[0] = hosts; }
            @Override public void onError(String error) { result[0] = error; }
        });
        MainLooper.until(() -> result[0] != null);
        // The value is used as the failure message, so an error string shows up directly instead
        // of a later ClassCastException.
        assertTrue(String.valueOf(result[0]), result[0] instanceof List);
        @SuppressWarnings("unchecked") List<Host> hosts = (List<Host>) result[0];
        assertEquals(3, hosts.size());
        Host first = hosts.get(0);
        assertEquals("1", first.getId());
        assertEquals("熊猫阿宝", first.getName());
        assertTrue(first.getAvatarUrl().startsWith("https://media.example/"));
        assertEquals(10, first.getVideos().size());
        Video video = first.getVideos().get(0);
        assertEquals("竹林夜读：第一夜", video.getTitle());
        assertEquals(20000, video.getDuration());
        assertEquals("晚上好，欢迎来到竹林夜读", video.getSubtitleSegments().get(0).getText());

        // MainActivity loads more with the last video's id as the cursor; a short page is the last one.
        int cursor = Integer.parseInt(first.getVideos().get(9).getId());
        Object[] page = new Object[1];
        // Host 1, cursor at the tenth video, page size 10: the answer holds 2 videos, IDs 11 and
        // 12, fewer than asked for, so paging stops there.
        data.fetchVideosForHost(1, cursor, 10, new DataManager.VideoCallback() {
            @Override public void onSuccess(int hostId, List<NetworkVideoResponse.NetworkVideoData> videos) { page[0] = videos; }
            @Override public void onError(int hostId, String error) { page[0] = error; }
        });
        MainLooper.until(() -> page[0] != null);
        assertTrue(String.valueOf(page[0]), page[0] instanceof List);
        @SuppressWarnings("unchecked") List<NetworkVideoResponse.NetworkVideoData> next =
                (List<NetworkVideoResponse.NetworkVideoData>) page[0];
        assertEquals(2, next.size());
        // The network model gives integer IDs, where the Video model gave the string ID parsed
        // above.
        assertEquals(11, next.get(0).getId());
        assertEquals(12, next.get(1).getId());
    }

    @Test
    public void videoDetailsAreFetchedByIdsAndUnknownIdsAreLeftOut() {
        StubServer.ensureStarted();
        UserManager.getInstance().initContext(RuntimeEnvironment.getApplication());
        // The app asks from a worker thread; the call blocks until the answer is parsed.
        CompletableFuture<List<NetworkVideoResponse.NetworkVideoData>> details =
                CompletableFuture.supplyAsync(() -> VideoDataService.getInstance().getVideosById("12,13,999"));
        // Polling isDone while the main looper runs means join below returns without blocking.
        MainLooper.until(details::isDone);
        List<NetworkVideoResponse.NetworkVideoData> videos = details.join();
        assertEquals(2, videos.size());
        NetworkVideoResponse.NetworkVideoData video = videos.get(1);
        assertEquals(13, video.getId());
        // The network model boxes anchor ID and duration as Integer, hence the Integer.valueOf
        // expectations.
        assertEquals(Integer.valueOf(2), video.getAnchorId());
        assertEquals(Integer.valueOf(24000), video.getDuration());
        assertEquals("2025-01-03 19:00:00", video.getCreateTime());
        assertEquals("https://media.example/media/audio/13.wav", video.getPlayUrl());
        assertEquals(12000, video.getSubtitleSegmentVos().get(1).getBeginTime());
        assertEquals("星星告诉它，往有光的地方走", video.getSubtitleSegmentVos().get(1).getText());
    }
}
