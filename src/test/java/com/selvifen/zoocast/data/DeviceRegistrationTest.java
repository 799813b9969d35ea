/*
 * Checks device registration through UserManager against the stub server. It also checks that the
 * registry response model gives null when its data block has no device ID or holds a null one.
 */
package com.selvifen.zoocast.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.selvifen.zoocast.model.NetworkDeviceRegistryResponse;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {

    @Test
    public void theServerHandsOutADeviceIdThatIsKept() {
        StubServer.ensureStarted();
        UserManager users = UserManager.getInstance();
        users.initContext(RuntimeEnvironment.getApplication());
        String[] id = new String[1];
        users.registerDevice(new UserManager.DeviceRegistrationCallback() {
            @Override public void onSuccess(String deviceId) { id[0] = deviceId; }
            @Override public void onError(String error) { id[0] = "error: " + error; }
        });
        MainLooper.until(() -> id[0] != null);
        // The error callback prefixes its message with "error", so a failed registration shows the
        // server's message in this assertion.
        assertTrue(id[0], !id[0].startsWith("error"));
        // The ID handed to the callback must also be the one UserManager keeps.
        assertEquals(id[0], users.getDeviceId());

        // The user that a login or a refresh installs keeps the device's ID.
        assertEquals(id[0], TestUser.login("13710000051").getDeviceId());
        assertEquals(id[0], TestUser.refresh().getDeviceId());
    }

    @Test
    public void aRegistryAnswerWithoutADeviceIdGivesNoId() {
        Gson gson = new Gson();
        // Both answers carry the same status and differ only in whether deviceId is absent or
        // explicitly null; each must give null.
        assertNull(gson.fromJson("{\"statusCode\":10000000,\"data\":{}}",
                NetworkDeviceRegistryResponse.class).getDeviceIdFromData());
        assertNull(gson.fromJson("{\"statusCode\":10000000,\"data\":{\"deviceId\":null}}",
                NetworkDeviceRegistryResponse.class).getDeviceIdFromData());
    }
}
