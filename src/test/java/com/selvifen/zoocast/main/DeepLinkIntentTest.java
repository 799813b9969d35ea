package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.ui.SettingsActivity;
import com.selvifen.zoocast.ui.VipBenefitsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J21: zoocast:// links reach the running main screen (singleTask) through onNewIntent. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkIntentTest {

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void linksOpenTheHostTheLetterTheAssetsAndTheSettings() {
        ActivityController<MainActivity> controller = MainScreen.open();
        MainActivity activity = controller.get();
        // The host list is zero-based, so index 2 is the host the link names as id=3, and its
        // first video is what that link should start.
        Video owlsFirst = DataManager.getInstance().getAllHosts().get(2).getVideos().get(0);

        controller.newIntent(link("zoocast://host?id=3"));
        // The player reaches the new programme asynchronously, so the looper runs until the
        // current video matches by id.
        MainLooper.until(() -> {
            Video playing = PlayerFactory.getInstance(activity).getCurrentVideo();
            return playing != null && playing.getId().equals(owlsFirst.getId());
        });
        // Page 2 of the panel pager is the same host as list index 2.
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.control_panel_viewpager)).getCurrentItem());
        controller.newIntent(link("zoocast://host?id=99")); // no such host: nothing changes
        // This uses a fixed wait rather than until because the check is that nothing happens, so
        // there is no condition to wait for.
        MainLooper.wait(1000);
        assertEquals(owlsFirst.getId(), PlayerFactory.getInstance(activity).getCurrentVideo().getId());

        // Uri.encode keeps the text intact inside the query, and the popup must show it decoded.
        controller.newIntent(link("zoocast://letter?content=" + Uri.encode("想听猫头鹰博士讲星星")));
        MainLooper.until(() -> activity.findViewById(R.id.letter_input) != null);
        assertEquals("想听猫头鹰博士讲星星", ((EditText) activity.findViewById(R.id.letter_input)).getText().toString());
        assertTrue(MainScreenUser.texts(activity).contains("亲爱的猫头鹰博士："));

        controller.newIntent(link("zoocast://asset"));
        // These links carry no query and go straight to their screens, checked by the class of the
        // activity started next.
        assertEquals(VipBenefitsActivity.class.getName(), MainScreenUser.nextScreen(activity));

        controller.newIntent(link("zoocast://settings"));
        assertEquals(SettingsActivity.class.getName(), MainScreenUser.nextScreen(activity));
    }
}
