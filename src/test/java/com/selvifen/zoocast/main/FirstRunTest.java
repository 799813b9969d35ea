package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J22: the gesture guide comes up 5 s after the first start, and never again once closed. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void theGestureGuideShowsOnTheFirstStartOnly() {
        ActivityController<MainActivity> first = MainScreenUser.open();
        MainActivity activity = first.get();
        MainLooper.wait(5000);
        View arrow = activity.findViewById(R.id.swipe_up_arrow);
        assertNotNull(arrow);
        assertEquals(true, MainScreenUser.texts(activity).contains("左右滑动 切换主播"));

        // A tap anywhere closes it, and the panel moves on to the next host to show the swipe.
        ((View) arrow.getParent()).performClick();
        MainLooper.wait(500);
        MainLooper.until(() -> activity.findViewById(R.id.swipe_up_arrow) == null);
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.control_panel_viewpager)).getCurrentItem());
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        MainLooper.wait(6000);
        assertNull(again.findViewById(R.id.swipe_up_arrow));
    }
}
