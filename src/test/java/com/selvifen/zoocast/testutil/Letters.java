package com.selvifen.zoocast.testutil;

import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.message.LetterManager;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/** Sends a letter from the logged-in user as the letter popup does, and lets the host answer it. */
public final class Letters {
    private Letters() {
    }

    /** The server's raw answer, or "error: " and the error. */
    public static String answer(String hostId, String content) {
        UserManager users = UserManager.getInstance();
        LetterManager letters = LetterManager.getInstance();
        letters.initDatabaseHelper(users.getDatabaseHelper());
        String[] result = new String[1];
        letters.sendLetterAsync(hostId, users.getCurrentUserId(), content, new LetterManager.LetterSendCallback() {
            @Override public void onSuccess(String body) { result[0] = body; }
            @Override public void onError(String error) { result[0] = "error: " + error; }
        });
        MainLooper.until(() -> result[0] != null);
        return result[0];
    }

    /** The new letter's id. */
    public static long send(String hostId, String content) {
        String answer = answer(hostId, content);
        try {
            Thread.sleep(5); // letters sent in the same millisecond would share a sent time
            return new JSONObject(answer).getJSONObject("data").getLong("letterId");
        } catch (Exception e) {
            throw new AssertionError(answer, e);
        }
    }

    /**
     * Spends stamps on the server as another phone of the user does: the given number of letters sent at once, kept
     * on this phone neither as letters nor in its stamp count.
     */
    public static void sendElsewhere(String hostId, int count) {
        AtomicInteger answered = new AtomicInteger();
        for (int i = 1; i <= count; i++) {
            LetterManager.getInstance().sendLetterAsync(hostId, UserManager.getInstance().getCurrentUserId(),
                    "另一台手机上写的第" + i + "封信", new LetterManager.LetterSendCallback() {
                        @Override public void onSuccess(String body) { answered.incrementAndGet(); }
                        @Override public void onError(String error) { answered.incrementAndGet(); }
                    });
        }
        MainLooper.until(() -> answered.get() == count);
    }

    /** A letter the host has answered with the given video. */
    public static void replied(String hostId, String content, String videoId) {
        StubServer.reply(send(hostId, content), "回信", videoId);
    }
}
