/*
 * Checks that TestActivity, opened after the main screen has loaded its data, toasts the title of
 * DataManager's current video, and that clicking its layout's second child loads that video's URL
 * into the player in its first child.
 */
package com.selvifen.zoocast;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.testutil.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void showsTheCurrentVideoAndPlaysItOnTheButton() {
        // Started first so that DataManager holds a current video before TestActivity reads it.
        MainScreen.start();
        Video current = DataManager.getInstance().getCurrentVideo();
        TestActivity test = Robolectric.setupActivity(TestActivity.class);
        assertEquals("当前视频: " + current.getTitle(), ShadowToast.getTextOfLatestToast());
        ViewGroup layout = (ViewGroup) ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        PlayerView player = (PlayerView) layout.getChildAt(0);
        assertEquals(current.getVideoUrl(), player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }
}
