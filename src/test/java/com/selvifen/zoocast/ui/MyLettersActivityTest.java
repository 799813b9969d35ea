package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.message.LetterManager;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.testutil.TestUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyLettersActivityTest {

    /** As the letter popup sends one; the new letter's id. */
    private static long send(String hostId, String content) throws Exception {
        UserManager users = UserManager.getInstance();
        LetterManager letters = LetterManager.getInstance();
        letters.initDatabaseHelper(users.getDatabaseHelper());
        String[] result = new String[1];
        letters.sendLetterAsync(hostId, users.getCurrentUserId(), content, new LetterManager.LetterSendCallback() {
            @Override public void onSuccess(String body) { result[0] = body; }
            @Override public void onError(String error) { result[0] = "error: " + error; }
        });
        MainLooper.until(() -> result[0] != null);
        Thread.sleep(5);
        return new JSONObject(result[0]).getJSONObject("data").getLong("letterId");
    }

    @Test
    public void aRepliedLetterPlaysItsReplyAndAWaitingOneShowsProgress() throws Exception {
        TestUser.login("13960000011");
        StubServer.reply(send("1", "竹林的夜晚好安静"), "竹林里的回信", "5");
        send("2", "小狐狸，冬天冷吗");

        MyLettersActivity activity = Robolectric.buildActivity(MyLettersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyLettersActivity.class)).create().start().resume().visible().get();
        RecyclerView list = activity.findViewById(R.id.recycler_letters);
        MainLooper.until(() -> list.getAdapter().getItemCount() == 2);
        MainLooper.wait(100);

        View waiting = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("小狐狸，冬天冷吗", ((TextView) waiting.findViewById(R.id.txt_send_content)).getText().toString());
        assertEquals(View.GONE, waiting.findViewById(R.id.layout_reply_video).getVisibility());
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.progress_bar_reply).getVisibility());
        assertTrue(((TextView) waiting.findViewById(R.id.txt_progress_percent)).getText().toString().matches("\\d{1,2}%"));

        View replied = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("竹林的夜晚好安静", ((TextView) replied.findViewById(R.id.txt_send_content)).getText().toString());
        assertEquals("竹林夜读：山谷里的回声", ((TextView) replied.findViewById(R.id.txt_reply_video_title)).getText().toString());
        assertEquals(View.VISIBLE, replied.findViewById(R.id.txt_unread_label).getVisibility());

        replied.findViewById(R.id.layout_reply_video).performClick();
        assertEquals(View.GONE, replied.findViewById(R.id.txt_unread_label).getVisibility());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        List<Video> videos = started.getParcelableArrayListExtra("videos");
        assertEquals("5", videos.get(0).getId());

        Robolectric.buildActivity(VideoPlayerActivity.class, started).create().start().resume().visible();
        PlayerFactory players = PlayerFactory.getInstance(RuntimeEnvironment.getApplication());
        MainLooper.until(() -> players.getCurrentPlayer() != null && players.getCurrentPlayer().isPlaying());
        assertEquals("5", players.getCurrentVideo().getId());
        assertTrue(players.getCurrentVideo().hasSubtitles());
    }
}
