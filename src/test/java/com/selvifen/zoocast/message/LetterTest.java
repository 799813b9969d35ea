/*
 * Exercises the letter flow against the stub server without the main screen. send mirrors
 * MainActivity by taking a stamp from UserManager before handing the letter to Letters.answer.
 * fetch waits on UserManager's callback for either the new-reply poll or a page of the user's
 * letters. Together they check that a host's reply reaches the right letter exactly once, and that
 * the stamp limit is kept both locally and by the server.
 */
package com.selvifen.zoocast.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.Letter;
import com.selvifen.zoocast.testutil.Letters;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.testutil.TestUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LetterTest {

    /** As MainActivity sends a letter: one stamp taken locally, then LetterManager; the raw answer or the error. */
    private static String send(String hostId, String content) {
        UserManager users = UserManager.getInstance();
        // Failing here means the local balance is spent, and the message says so instead of
        // surfacing a server error.
        assertTrue("no stamp left", users.consumeStamps(1));
        // Returns the server's raw JSON answer, or a string beginning with "error" when the server
        // refuses.
        return Letters.answer(hostId, content);
    }

    private static Object fetch(boolean newRepliesOnly) {
        UserManager users = UserManager.getInstance();
        // Holds either the letter list or the error text; it is a one-element array so the
        // anonymous callback can write into it.
        Object[] result = new Object[1];
        UserManager.GetLetterCallback callback = new UserManager.GetLetterCallback() {
            @Override public void onSuccess(List<Letter> letters) { result[0] = letters; }
            @Override public void onError(String error) { result[0] = error; }
        };
        if (newRepliesOnly) {
            users.getLetterNewReply(users.getCurrentUserId(), callback);
        } else {
            users.getLetters(users.getCurrentUserId(), 1, 10, callback);
        }
        // Waits until either callback has fired; if the result is not a list, the next assertion
        // reports the error text.
        MainLooper.until(() -> result[0] != null);
        assertTrue(String.valueOf(result[0]), result[0] instanceof List);
        return result[0];
    }

    @Test
    public void aLetterSentToAHostGetsTheHostsReply() throws Exception {
        TestUser.login("13710000021");
        String answer = send("1", "今晚的竹林夜读真好听，谢谢你");
        // The reply has to name this letter's server id, read from data.letterId in the raw
        // answer.
        long letterId = new JSONObject(answer).getJSONObject("data").getLong("letterId");
        send("2", "想听小狐狸讲冬天的故事");
        StubServer.reply(letterId, "竹林里的回信", "5");

        @SuppressWarnings("unchecked") List<Letter> replies = (List<Letter>) fetch(true);
        assertEquals(1, replies.size());
        Letter reply = replies.get(0);
        assertEquals(1, reply.getAnchorId());
        assertEquals("竹林里的回信", reply.getReplyTitle());
        assertEquals("竹林夜读：山谷里的回声", reply.getReplyVideoTitle());
        // The video title and duration come from video "5", not from the reply itself.
        assertEquals(Integer.valueOf(20000), reply.getReplyVideoDuration());
        assertFalse(reply.isRead());
        // Polling again brings no reply twice.
        assertTrue(((List<?>) fetch(true)).isEmpty());

        // My letters: newest first, the reply beside the letter it answers.
        @SuppressWarnings("unchecked") List<Letter> mine = (List<Letter>) fetch(false);
        // Only this user's two letters, newest first, so index 0 is the unanswered one to host 2.
        assertEquals(2, mine.size());
        assertEquals("想听小狐狸讲冬天的故事", mine.get(0).getSendContent());
        assertNull(mine.get(0).getReplyTitle());
        assertEquals("今晚的竹林夜读真好听，谢谢你", mine.get(1).getSendContent());
        // The older letter carries the reply's play URL, built from video id 5.
        assertEquals("https://media.example/media/audio/5.wav", mine.get(1).getReplyVideoPlayUrl());
    }

    @Test
    public void withNoStampLeftTheAppAndTheServerRefuseTheLetter() {
        TestUser.login("13710000022");
        // This user starts with 30 stamps, so all 30 sends are accepted.
        for (int i = 1; i <= 30; i++) {
            assertFalse(send("3", "第" + i + "封信：猫头鹰博士晚上好").startsWith("error"));
        }
        // A 31st stamp is refused locally before any request is made.
        assertFalse(UserManager.getInstance().consumeStamps(1));
        // A stale local balance would still let it through: the server refuses with its own message.
        assertEquals("error: 邮票不足，无法寄出信件", Letters.answer("3", "再寄一封给猫头鹰博士"));
    }
}
