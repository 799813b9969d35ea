/*
 * Exercises three settings entries. The privacy item opens WebViewActivity with a fixed title and
 * URL. The update check asks the stub server before and after a new version is released. The
 * recommend item shares plain text ending in a download link. checkForUpdate remembers the latest
 * dialog before tapping and waits for a different one, so repeated checks on one screen each
 * return their own answer.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the update check and waits for its answer dialog. */
    private static AlertDialog checkForUpdate(SettingsActivity settings) {
        // Compared by reference: an earlier dialog stays the latest until a new one shows, so
        // waiting for a different instance catches this check's answer even on a second call.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.check_update_item).performClick();
        MainLooper.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void thePrivacyPolicyOpensInTheWebView() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.privacy_policy_item).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the started intent, which supplies the title and URL the page shows.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://www.app.example/privacy_android.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theUpdateCheckFindsTheNextVersionOnlyOnceItIsReleased() {
        // The update check asks the stub server, so it is started before the first tap.
        StubServer.ensureStarted();
        SettingsActivity settings = open();
        AlertDialog latest = checkForUpdate(settings);
        assertEquals("检查更新", shadowOf(latest).getTitle().toString());
        // Before any release the answer is that the current version is the latest.
        assertTrue(shadowOf(latest).getMessage().toString().startsWith("当前已是最新版本"));

        // After this release the same screen's next check finds version 1.1.6.
        StubServer.releaseVersion("1.1.6");
        AlertDialog update = checkForUpdate(settings);
        assertEquals("发现新版本", shadowOf(update).getTitle().toString());
        assertTrue(shadowOf(update).getMessage().toString().startsWith("新版本 v1.1.6 可用"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download is started after the tap has been handled, so the test waits until an
        // intent is queued before taking it.
        MainLooper.until(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent download = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download link names the released version's file.
        assertEquals("https://downloads.example/beta/zoocast-v1.1.6.apk", download.getDataString());
    }

    @Test
    public void recommendingOpensAShareChooserWithTheDownloadLink() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.recommend_to_friend_item).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share; the send intent sits in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the end of the text is checked, so any wording before the link passes.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://download.app.example/beta/app-v1.1.5.apk"));
    }
}
