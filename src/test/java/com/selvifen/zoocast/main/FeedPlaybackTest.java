package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.adapter.VideoVerticalPagerAdapter;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Video;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedPlaybackTest {
    private ActivityController<MainActivity> screen;

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    private static void swipeUp(ViewPager2 feed) {
        feed.beginFakeDrag();
        feed.fakeDragBy(-feed.getHeight());
        feed.endFakeDrag();
    }

    @Test
    public void theFeedPlaysHostOnesFirstProgrammeAndSwipingUpPlaysTheNext() {
        screen = Feed.open();
        MainActivity activity = screen.get();
        ViewPager2 hosts = activity.findViewById(R.id.control_panel_viewpager);
        ViewPager2 feed = activity.findViewById(R.id.video_viewpager);
        assertEquals(3, hosts.getAdapter().getItemCount());
        assertEquals(10, feed.getAdapter().getItemCount());
        assertEquals("熊猫阿宝", ((TextView) Feed.panel(activity).findViewById(R.id.host_name)).getText().toString());
        assertEquals("竹林夜读：第一夜", ((TextView) Feed.panel(activity).findViewById(R.id.playing_title)).getText().toString());

        swipeUp(feed);
        Feed.until(() -> "2".equals(Feed.playing()));
        assertEquals(1, feed.getCurrentItem());
        assertEquals("竹林夜读：月亮与竹叶", ((TextView) Feed.panel(activity).findViewById(R.id.playing_title)).getText().toString());
    }

    @Test
    public void theLastPageLoadsTheHostsNextPageAndAShortPageEndsItWithAMessage() {
        screen = Feed.open();
        ViewPager2 feed = screen.get().findViewById(R.id.video_viewpager);
        for (int page = 1; page < 10; page++) {
            String next = String.valueOf(page + 1);
            swipeUp(feed);
            Feed.until(() -> next.equals(Feed.playing()));
        }
        // Page 10 of 10 asks for more after video 10; the 2 that come are fewer than a page, so there is no more.
        Feed.until(() -> feed.getAdapter().getItemCount() == 12);
        assertEquals("当前主播的节目已经播完 左右滑动切换主播", ShadowToast.getTextOfLatestToast());

        // At its end a programme hands over to the next, here the first of the page loaded.
        Feed.until(() -> "11".equals(Feed.playing()));
        assertEquals(10, feed.getCurrentItem());
    }

    /** A page of host 1 asked for on its last programme, that comes after the switch to host 2, stays out of host 2's feed. */
    @Test
    public void aPageThatComesAfterSwitchingToAnotherHostStaysOutOfItsFeed() throws InterruptedException {
        screen = Feed.open();
        MainActivity activity = screen.get();
        ViewPager2 feed = activity.findViewById(R.id.video_viewpager);
        for (int page = 1; page < 9; page++) {
            String next = String.valueOf(page + 1);
            swipeUp(feed);
            Feed.until(() -> next.equals(Feed.playing()));
        }
        swipeUp(feed);
        Feed.until(() -> feed.getCurrentItem() == 9); // the last page asks for the next
        Feed.panel(activity).findViewById(R.id.btn_host_next).performClick();
        Feed.until(() -> "13".equals(Feed.playing()));
        Thread.sleep(1_000); // the answer comes on a thread of its own
        Feed.wait(500);
        assertEquals(4, feed.getAdapter().getItemCount());
        assertEquals(4, DataManager.getInstance().getAllHosts().get(1).getVideos().size());
    }

    /** A list given to the feed while its pages are shown replaces what they show, and the page on screen plays its new programme. */
    @Test
    public void aListGivenWhileThePagesAreShownReplacesThem() {
        screen = Feed.open();
        ViewPager2 feed = screen.get().findViewById(R.id.video_viewpager);
        VideoVerticalPagerAdapter pages = (VideoVerticalPagerAdapter) feed.getAdapter();
        List<Video> fox = new ArrayList<>(DataManager.getInstance().getAllHosts().get(1).getVideos());
        pages.setVideos(fox);
        Feed.wait(200);
        assertEquals(4, pages.getItemCount());
        assertEquals("13", pages.getFragmentAt(0).getVideo().getId());
        assertEquals("14", pages.getFragmentAt(1).getVideo().getId());
        Feed.until(() -> "13".equals(Feed.playing()));
    }
}
