package com.selvifen.zoocast.testutil;

import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.message.LetterManager;

import org.json.JSONObject;

/** Sends a letter from the logged-in user as the letter popup does, and lets the host answer it. */
public final class Letters {
    private Letters() {
    }

    /** The new letter's id. */
    public static long send(String hostId, String content) {
        UserManager users = UserManager.getInstance();
        LetterManager letters = LetterManager.getInstance();
        letters.initDatabaseHelper(users.getDatabaseHelper());
        String[] result = new String[1];
        letters.sendLetterAsync(hostId, users.getCurrentUserId(), content, new LetterManager.LetterSendCallback() {
            @Override public void onSuccess(String body) { result[0] = body; }
            @Override public void onError(String error) { result[0] = "error: " + error; }
        });
        MainLooper.until(() -> result[0] != null);
        try {
            Thread.sleep(5); // letters sent in the same millisecond would share a sent time
            return new JSONObject(result[0]).getJSONObject("data").getLong("letterId");
        } catch (Exception e) {
            throw new AssertionError(result[0], e);
        }
    }

    /** A letter the host has answered with the given video. */
    public static void replied(String hostId, String content, String videoId) {
        StubServer.reply(send(hostId, content), "回信", videoId);
    }
}
