package com.selvifen.zoocast.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.testutil.TestUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    /** The event of this user that reached the server, or null. */
    private static JSONObject eventOf(long userId) {
        try {
            JSONArray events = new JSONObject(StubServer.trackedEvents()).getJSONArray("data");
            for (int i = 0; i < events.length(); i++) {
                if (String.valueOf(userId).equals(events.getJSONObject(i).optString("userId"))) {
                    return events.getJSONObject(i);
                }
            }
            return null;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aTrackedClickArrivesWithItsFields() throws Exception {
        User user = TestUser.login("13710000041");
        long before = System.currentTimeMillis();
        // As the letter button reports its click.
        EventTracker.getInstance(RuntimeEnvironment.getApplication())
                .trackEvent(EventType.BUTTON_CLICK, "ContentView", null, "Controls", 5, null);
        JSONObject[] event = new JSONObject[1];
        MainLooper.until(() -> (event[0] = eventOf(user.getUserId())) != null);
        assertEquals("button_click", event[0].getString("event"));
        assertEquals("ContentView", event[0].getString("page"));
        assertEquals("Controls", event[0].getString("module"));
        assertEquals(5, event[0].getInt("position"));
        assertEquals("", event[0].getString("referrer"));
        assertTrue(event[0].getBoolean("isLogin"));
        assertEquals("Android", event[0].getString("os"));
        assertTrue(event[0].getLong("time") >= before);
        assertEquals(0, event[0].getJSONObject("properties").length());
    }
}
