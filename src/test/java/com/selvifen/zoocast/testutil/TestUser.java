/*
 * Logs a phone number in against the stub server and fetches the current user's details, both
 * through UserManager's asynchronous callbacks. Each call hands UserManager a callback that fills
 * a one-slot array, then idles the main looper until the slot is set. A User and an error string
 * share that slot, so the type of what lands there tells success from failure. login needs two
 * rounds: it first asks for a code, then reads that code back from the stub server's own endpoint
 * and logs in with it.
 */
package com.selvifen.zoocast.testutil;

import static org.junit.Assert.assertNotNull;

import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.User;

import org.robolectric.RuntimeEnvironment;

/** Logs a phone in through UserManager as LoginActivity does, with the code the replacement server texted. */
public final class TestUser {
    private TestUser() {
    }

    public static User login(String phone) {
        StubServer.ensureStarted();
        UserManager users = UserManager.getInstance();
        users.initContext(RuntimeEnvironment.getApplication());
        // Filled by whichever callback runs: "sent" or an error string after the code request,
        // then a User or an error string after login.
        Object[] result = new Object[1];
        users.sendVerifyCode(phone, new UserManager.SendVerifyCodeCallback() {
            @Override public void onSuccess() { result[0] = "sent"; }
            @Override public void onError(String error) { result[0] = error; }
        });
        MainLooper.until(() -> result[0] != null);
        // The code comes from the server, not from the callback. It is null when none was sent,
        // and the assertion then reports the send callback's result.
        String code = StubServer.lastVerifyCode(phone);
        assertNotNull("no code for " + phone + ": " + result[0], code);
        // Cleared so the next wait ends on the login callback, not on the "sent" left from the
        // first round.
        result[0] = null;
        users.login(phone, code, new UserManager.LoginCallback() {
            @Override public void onSuccess(User user) { result[0] = user; }
            @Override public void onError(String error) { result[0] = error; }
        });
        MainLooper.until(() -> result[0] != null);
        // An error string lands in the same slot, so anything but a User counts as a failed login.
        if (!(result[0] instanceof User)) {
            throw new AssertionError("login failed: " + result[0]);
        }
        return (User) result[0];
    }

    /** Fetches the current user's details, as MainActivity's user refresh does; the user it installs. */
    public static User refresh() {
        Object[] result = new Object[1];
        UserManager.getInstance().fetchCurrentUserDetails(new UserManager.GetUserDetailCallback() {
            @Override public void onSuccess(User user) { result[0] = user; }
            @Override public void onError(String error) { result[0] = error; }
        });
        MainLooper.until(() -> result[0] != null);
        // As in login, an error string in the slot means the fetch failed.
        if (!(result[0] instanceof User)) {
            throw new AssertionError("refresh failed: " + result[0]);
        }
        return (User) result[0];
    }
}
