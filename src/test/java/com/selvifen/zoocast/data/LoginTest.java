/*
 * Checks phone login through UserManager. The TestUser helper logs a phone in, and the test reads
 * back the user's profile and assets. A login whose code is one off from the code the stub server
 * sent must be refused with the server's message, without changing the current phone.
 */
package com.selvifen.zoocast.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void aPhoneLogsInWithTheTextedCodeAndGetsItsDetails() throws Exception {
        User user = TestUser.login("13710000001");
        assertTrue(user.getUserId() > 0);
        assertEquals("13710000001", user.getPhone());
        assertEquals("用户0001", user.getNickName());
        assertEquals(30, user.getAssets().getStamps());
        assertTrue(UserManager.getInstance().isUserLoggedIn());
        // The user, assets included, can be serialized.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(user);
    }

    @Test
    public void aWrongCodeIsRefusedWithTheServersMessage() {
        StubServer.ensureStarted();
        UserManager users = UserManager.getInstance();
        users.initContext(RuntimeEnvironment.getApplication());
        String phone = "13710000002";
        Object[] result = new Object[1];
        users.sendVerifyCode(phone, new UserManager.SendVerifyCodeCallback() {
            @Override public void onSuccess() { result[0] = "sent"; }
            @Override public void onError(String error) { result[0] = error; }
        });
        MainLooper.until(() -> result[0] != null);
        assertEquals("sent", result[0]);
        // Adds one to the last code the stub server issued and wraps within six digits, keeping
        // leading zeros: 004217 gives 004218 and 999999 gives 000000. The result is always wrong
        // yet well formed.
        String wrong = String.format("%06d", (Integer.parseInt(StubServer.lastVerifyCode(phone)) + 1) % 1_000_000);
        // Cleared so that the wait below is for the login answer and not for the earlier "sent".
        result[0] = null;
        users.login(phone, wrong, new UserManager.LoginCallback() {
            @Override public void onSuccess(User user) { result[0] = user; }
            @Override public void onError(String error) { result[0] = error; }
        });
        MainLooper.until(() -> result[0] != null);
        assertEquals("验证码错误", result[0]);
        // A refused login must not install this phone as the current user.
        assertNotEquals(phone, users.getCurrentUserPhone());
    }
}
