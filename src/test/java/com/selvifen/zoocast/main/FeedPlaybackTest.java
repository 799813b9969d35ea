package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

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
}
