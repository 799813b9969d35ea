/*
 * Drives UserManager's asset calls (overview, daily sign-in and redeem codes) for a logged-in test
 * user and checks the stamp counts they report. Each helper starts one asynchronous call and
 * stores either the success value or the error string in a one-slot array. It then runs the main
 * looper until the slot is filled and returns an Object. The tests compare that Object with a
 * number, a boolean, an int array or a message.
 */
package com.selvifen.zoocast.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    private static Object overview(UserManager users) {
        // A one-element array lets the anonymous callback hand back a value, since a callback can
        // only read effectively final locals.
        Object[] result = new Object[1];
        users.fetchCurrentAssetsOverview(new UserManager.AssetsOverviewCallback() {
            @Override public void onSuccess(User.UserAssets assets) { result[0] = assets.getStamps(); }
            @Override public void onError(String error) { result[0] = error; }
        });
        MainLooper.until(() -> result[0] != null);
        return result[0];
    }

    private static Object signIn(UserManager users) {
        Object[] result = new Object[1];
        users.signIn(users.getCurrentUserId(), new UserManager.SignInCallback() {
            @Override public void onSuccess(boolean rewarded, long operationId, String bizId) { result[0] = rewarded; }
            @Override public void onError(String error) { result[0] = error; }
        });
        MainLooper.until(() -> result[0] != null);
        return result[0];
    }

    private static Object redeem(UserManager users, String code) {
        Object[] result = new Object[1];
        users.consumeRedeemCode(code, new UserManager.RedeemCallback() {
            @Override public void onSuccess(int diamonds, int stamps, int points) { result[0] = new int[]{diamonds, stamps, points}; }
            @Override public void onError(String error) { result[0] = error; }
        });
        MainLooper.until(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void theDailySignInAddsAStampOnceADay() {
        // The test expects this user to start at 30 stamps. The first sign-in reports a reward and
        // raises the count to 31 both locally and on the server. A second sign-in the same day
        // comes back as an error string and leaves 31.
        TestUser.login("13710000011");
        UserManager users = UserManager.getInstance();
        assertEquals(30, overview(users));
        assertEquals(true, signIn(users));
        assertEquals(31, users.getUserStamps());
        assertEquals(31, overview(users));
        assertEquals("今日已签到", signIn(users));
        assertEquals(31, overview(users));
    }

    @Test
    public void aRedeemCodeGrantsOncePerUserAndUnknownOrEmptyCodesAreRefused() {
        TestUser.login("13710000012");
        UserManager users = UserManager.getInstance();
        // The code's grant arrives as diamonds, stamps and points: 10, 5 and 100. Stamps therefore
        // go from 30 to 35. Redeeming the same code again, or an unknown code, yields an error
        // string instead of an array.
        assertArrayEquals(new int[]{10, 5, 100}, (int[]) redeem(users, "ZOO2025"));
        assertEquals(35, users.getUserStamps());
        assertEquals(35, overview(users));
        assertEquals("该兑换码已使用过", redeem(users, "ZOO2025"));
        assertEquals("兑换码不存在", redeem(users, "NOSUCHCODE"));
        // An empty code is refused before any request: the answer comes at once, on the caller's thread.
        Object[] result = new Object[1];
        users.consumeRedeemCode("", new UserManager.RedeemCallback() {
            @Override public void onSuccess(int diamonds, int stamps, int points) { result[0] = "sent"; }
            @Override public void onError(String error) { result[0] = error; }
        });
        assertEquals("兑换码不能为空", result[0]);
    }
}
