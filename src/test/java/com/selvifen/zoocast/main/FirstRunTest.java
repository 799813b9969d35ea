package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J22: the gesture guide comes up 5 s after the first start and the "leave a topic" prompt 30 s in, naming the host
 * then playing; neither comes again.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void theGuideAndTheTopicPromptShowOnTheFirstStartOnly() {
        ActivityController<MainActivity> first = MainScreen.open();
        MainActivity activity = first.get();
        MainLooper.wait(5000);
        View arrow = activity.findViewById(R.id.swipe_up_arrow);
        assertNotNull(arrow);
        assertTrue(MainScreenUser.texts(activity).contains("左右滑动 切换主播"));

        // A tap anywhere closes it, and the panel moves on to the next host to show the swipe.
        ((View) arrow.getParent()).performClick();
        MainLooper.wait(500);
        MainLooper.until(() -> activity.findViewById(R.id.swipe_up_arrow) == null);
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.control_panel_viewpager)).getCurrentItem());

        MainLooper.wait(23_000);
        MainLooper.until(() -> MainScreenUser.texts(activity).contains("给狐狸小橙留个话题"));
        assertTrue(MainScreenUser.texts(activity).contains("TA会录个视频回应你"));
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        MainLooper.wait(32_000);
        assertNull(again.findViewById(R.id.swipe_up_arrow));
        assertFalse(MainScreenUser.texts(again).stream().anyMatch(text -> text.endsWith("留个话题")));
    }
}
