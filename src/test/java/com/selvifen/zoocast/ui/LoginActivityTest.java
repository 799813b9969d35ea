/*
 * Drives the login screen under Robolectric against the stub server. Before each test the stub
 * server is started, UserManager gets the application context and logs out, so no user is carried
 * over from an earlier test. A successful login goes through requestCode, then a read of the code
 * the stub server issued for that phone, then typeCode and a tap on login. The code must be read
 * only after requestCode returns. A wrong code and a too-short phone are checked to leave the user
 * logged out.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.testutil.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The six one-digit boxes in screen order; typeCode writes the i-th character of the code into
     * the i-th entry.
     */
    private static final int[] CODE_BOXES = {R.id.verify_code_1, R.id.verify_code_2, R.id.verify_code_3,
            R.id.verify_code_4, R.id.verify_code_5, R.id.verify_code_6};

    /** Types the phone, asks for a code and waits until the countdown starts. */
    private static void requestCode(Activity login, String phone) {
        ((EditText) login.findViewById(R.id.phone_input)).setText(phone);
        TextView button = login.findViewById(R.id.verify_code_button);
        button.performClick();
        // Returns only once the button reads 60s, so the caller's next step, reading the issued
        // code, comes after the countdown has started.
        MainLooper.until(() -> button.getText().toString().equals("60s"));
    }

    private static void typeCode(Activity login, String code) {
        // The code must have at least six characters or substring throws; "123456" puts "1" in
        // verify_code_1 through "6" in verify_code_6.
        for (int i = 0; i < 6; i++) {
            ((EditText) login.findViewById(CODE_BOXES[i])).setText(code.substring(i, i + 1));
        }
    }

    @Before
    public void loggedOut() {
        // As MainActivity does at launch, before any screen opens the login.
        StubServer.ensureStarted();
        UserManager.getInstance().initContext(RuntimeEnvironment.getApplication());
        // The context is set first, as at launch, so logout runs on an initialised manager.
        UserManager.getInstance().logout();
    }

    @Test
    public void theTextedCodeLogsInFromTheDrawerAndTheDrawerShowsTheUser() {
        MainActivity main = MainScreen.start().get();
        TextView name = main.findViewById(R.id.username_text);
        // Before login the drawer shows the logged-out prompt.
        assertEquals("请点击登录", name.getText().toString());
        ((View) main.findViewById(R.id.user_avatar).getParent().getParent()).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The drawer starts login for a result with request code 1001, and the result is handed
        // back under the same intent below.
        assertEquals(1001, started.requestCode);

        // Built from the intent the drawer started, so whatever that intent carries reaches the
        // login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        String phone = "13950000001";
        requestCode(login, phone);
        // The code comes from the stub server, so the test follows whatever it issued for this
        // phone.
        typeCode(login, StubServer.lastVerifyCode(phone));
        login.findViewById(R.id.login_button).performClick();
        // Success finishes the screen; polling isFinishing covers the server round trip.
        MainLooper.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Robolectric does not pass results between activities on its own, so the login's result
        // intent is handed to MainActivity here.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // The expected name ends in the same four digits as the phone, 0001.
        assertEquals("用户0001", name.getText().toString());
        assertEquals(phone, UserManager.getInstance().getCurrentUserPhone());
    }

    @Test
    public void aWrongCodeShowsTheServersErrorAndStaysOnTheScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String phone = "13950000002";
        requestCode(login, phone);
        int issued = Integer.parseInt(StubServer.lastVerifyCode(phone));
        // Adding one modulo a million and padding to six digits always gives a different six-digit
        // code: 000041 becomes 000042, and 999999 wraps to 000000.
        typeCode(login, String.format("%06d", (issued + 1) % 1_000_000));
        login.findViewById(R.id.login_button).performClick();
        TextView error = login.findViewById(R.id.error_message);
        // The error view turns visible only once the server has answered, so it is polled for.
        MainLooper.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("验证码错误", error.getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(UserManager.getInstance().isUserLoggedIn());
    }

    @Test
    public void aShortPhoneGetsNoCodeAndCannotLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_input)).setText("1395000003");
        typeCode(login, "123456");
        View codeButton = login.findViewById(R.id.verify_code_button);
        assertFalse(codeButton.isEnabled());
        assertFalse(login.findViewById(R.id.login_button).isEnabled());

        // The button's own check refuses it too, before anything is sent.
        codeButton.performClick();
        // performClick runs the listener even on a disabled view, so the button's own phone check
        // is reached and answers with this toast.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
    }
}
