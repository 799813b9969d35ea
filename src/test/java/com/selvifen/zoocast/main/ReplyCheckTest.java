package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.net.util.HttpClient;
import com.selvifen.zoocast.testutil.Letters;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.testutil.TestUser;
import com.selvifen.zoocast.ui.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J7: after a letter is sent the app checks for replies every 30 s, and shows the host's reply when it comes. */
@RunWith(RobolectricTestRunner.class)
public class ReplyCheckTest {

    /** The server's id of the user's latest letter, as the host's reply tool knows it. */
    private static long latestLetterId(User user) throws Exception {
        String body = HttpClient.getInstance().sendGetRequest("https://media-api.example/api/zoocast/letter/historyLetter?userId="
                + user.getUserId() + "&startTime=0&page=1&pageSize=1");
        Matcher m = Pattern.compile("\"letterId\":(\\d+)").matcher(body);
        assertTrue(body, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void theHostsReplyShowsInTheReplyBubbleAndRedDot() throws Exception {
        User user = TestUser.login("13740000011");
        MainActivity activity = MainScreen.open().get();
        MainScreenUser.sendLetter(activity, "想听熊猫阿宝讲竹林里的下雨天");
        MainLooper.until(() -> "信件已发送给主播".equals(ShadowToast.getTextOfLatestToast()));
        MainLooper.wait(3000);
        assertTrue(MainScreenUser.texts(activity).contains("收至我的回信"));

        StubServer.reply(latestLetterId(user), "竹林里的回信", "5");
        MainLooper.wait(30_000); // the next check in fast mode
        MainLooper.until(() -> MainScreenUser.texts(activity).contains("熊猫阿宝回信了！"));
        TextView redDot = activity.findViewById(R.id.red_dot_out);
        assertEquals(View.VISIBLE, redDot.getVisibility());
        assertEquals("1", redDot.getText().toString());
        // The progress bubble makes way.
        MainLooper.until(() -> !MainScreenUser.texts(activity).contains("收至我的回信"));

        // Tapping the bubble plays the reply video.
        View title = MainScreenUser.viewWithText(activity, "熊猫阿宝回信了！");
        ((View) title.getParent().getParent()).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        List<Video> videos = started.getParcelableArrayListExtra("videos");
        assertEquals("5", videos.get(0).getId());
        assertEquals(View.GONE, redDot.getVisibility());
    }

    /** A closed screen checks for replies no more: a reply that comes after is announced on the next start. */
    @Test
    public void aReplyThatComesAfterTheScreenClosedIsAnnouncedOnTheNextStart() {
        TestUser.login("13740000012");
        MainScreenUser.guideSeen();
        long letter = Letters.send("1", "阿宝，竹林里下雪了吗？");
        ActivityController<MainActivity> closed = MainScreen.open();
        MainLooper.wait(6000); // the first check, 5 s after the user shows
        closed.pause().stop().destroy();

        StubServer.reply(letter, "竹林里的雪", "5");
        MainLooper.wait(6 * 60_000); // longer than the 5 min between checks
        MainActivity activity = MainScreen.open().get();
        MainLooper.wait(5000);
        MainLooper.until(() -> MainScreenUser.texts(activity).contains("熊猫阿宝回信了！"));
    }
}
