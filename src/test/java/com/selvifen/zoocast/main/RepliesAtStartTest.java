/*
 * Sends three letters through the stub server before the screen exists. The fox and panda answer
 * with videos and the owl with a title only. The test then opens the main screen and checks the
 * start-up announcement after its 5 s delay.
 */
package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.Letters;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Replies that came while the app was closed are announced 5 s after a logged-in start. */
@RunWith(RobolectricTestRunner.class)
public class RepliesAtStartTest {

    @Test
    public void severalVideoRepliesAreSummedUpAndATitleOnlyReplyIsNotCounted() {
        TestUser.login("13740000041");
        long toFox = Letters.send("2", "小狐狸，今天的故事我很喜欢");
        long toOwl = Letters.send("3", "博士，北斗七星怎么找？");
        long toPanda = Letters.send("1", "阿宝晚安，明天还来听");
        StubServer.reply(toFox, "森林边的回信", "8");
        // A null video id makes this a title-only reply, which both the announcement and the red
        // dot skip.
        StubServer.reply(toOwl, "看北边的天空", null);
        StubServer.reply(toPanda, "竹林里的回信", "5");

        MainActivity activity = MainScreen.open().get();
        MainLooper.wait(5000);
        // Two video replies: one host is named and the other counted, and the red dot shows 2, not
        // 3.
        MainLooper.until(() -> MainScreenUser.texts(activity).contains("狐狸小橙以及其他1位主播回信了！"));
        assertEquals("2", ((TextView) activity.findViewById(R.id.red_dot_out)).getText().toString());
    }
}
