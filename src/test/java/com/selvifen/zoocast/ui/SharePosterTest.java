/*
 * Exercises the share-poster dialogs and ShareUtils' programme poster. SharePosterDialog makes a
 * poster for a letter's reply. VideoSharePosterDialog lets the user pick a range of subtitle lines
 * before VideoSharePosterPage shows the finished poster. Each dialog test first calls screen(),
 * which starts the stub server and pauses Choreographer so frames come only as the clock moves.
 * programme() builds a programme of one-second lines. The tests cover missing covers, a programme
 * with no lines, centring on the playing line and dragging the range handle. The last test runs
 * from MainActivity's share button to a shared JPEG whose QR code is decoded.
 */
package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.Letter;
import com.selvifen.zoocast.model.SubtitleSegment;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.testutil.StubServer;
import com.selvifen.zoocast.ui.dialog.SharePosterDialog;
import com.selvifen.zoocast.ui.dialog.VideoSharePosterDialog;
import com.selvifen.zoocast.ui.dialog.VideoSharePosterPage;
import com.selvifen.zoocast.ui.widget.SubtitleRangeSelector;
import com.selvifen.zoocast.utils.ShareUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePosterTest {
    // Not programme 1's own cover, which the first test loads cold, as the app does at first.
    private static final String COVER = "https://media.example/media/png/cover-2.png";
    /**
     * A cover the stub server is not expected to serve, so loading it fails.
     */
    private static final String MISSING_COVER = "https://media.example/media/png/missing.png";

    /** A plain screen for the dialogs, with frames only as the clock moves (the line hints blink on). */
    private static Activity screen() {
        // Started before any dialog so cover loads have a server to reach.
        StubServer.ensureStarted();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(MainScreen.FRAME_MS));
        return Robolectric.setupActivity(Activity.class);
    }

    /** Programme 1 with the given cover and number of one-second lines. */
    private static Video programme(String cover, int lines) {
        List<SubtitleSegment> segments = new ArrayList<>();
        for (int i = 0; i < lines; i++) {
            // Line i spans i*1000 to (i+1)*1000 ms and is numbered from 1: i = 40 gives "第41行字幕"
            // from 40000 to 41000 ms.
            segments.add(new SubtitleSegment(i, "第" + (i + 1) + "行字幕", i * 1000L, (i + 1) * 1000L));
        }
        // The duration passed is lines × 1000 ms, so 60 lines give 60000 and 0 lines give 0.
        return new Video("1", "竹林夜读：第一夜", null, lines * 1000L, "1", cover, segments);
    }

    @Test
    public void aLetterPosterThatIsReadyBeforeTheDialogShowsIsShownWithIt() throws Exception {
        Activity screen = screen();
        Letter letter = new Letter();
        letter.setReplyVideoCoverUrl(COVER);
        letter.setReplyVideoSubtitles("[{\"text\":\"晚上好，欢迎来到竹林夜读\"}]");
        // The poster starts being made when the dialog is constructed, before show, which is what
        // the wait on share_images relies on.
        SharePosterDialog dialog = new SharePosterDialog(screen, letter);
        File posters = new File(screen.getCacheDir(), "share_images");
        // list() is null while the folder does not exist yet, hence both checks.
        MainLooper.until(() -> posters.list() != null && posters.list().length > 0);
        // The poster's writer runs on AsyncTask's serial executor: once this runs after it, its result is on its way.
        CountDownLatch written = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(written::countDown);
        // Blocks the test thread until the serial executor reaches the marker task.
        written.await();
        // A further 100 ms lets the result posted to the main thread run before the dialog shows.
        MainLooper.wait(100);
        dialog.show();
        MainLooper.wait(500);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.poster_image).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.loading_progress).getVisibility());
        // Sharing is enabled because the poster was ready when the dialog opened.
        assertTrue(dialog.findViewById(R.id.btn_system_share).isEnabled());
    }

    @Test
    public void aCoverThatFailsToLoadIsReportedAsAnError() {
        Activity screen = screen();
        Letter letter = new Letter();
        letter.setReplyVideoCoverUrl(MISSING_COVER);
        letter.setReplyVideoSubtitles("[{\"text\":\"晚上好，欢迎来到竹林夜读\"}]");
        // Built with the missing cover, so the cover load fails.
        SharePosterDialog dialog = new SharePosterDialog(screen, letter);
        dialog.show();
        TextView error = dialog.findViewById(R.id.error_text);
        MainLooper.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("加载封面失败", error.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.loading_progress).getVisibility());
        // The programme poster as well.
        String[] result = new String[1];
        ShareUtils.generateVideoSharePoster(screen, programme(MISSING_COVER, 2), new ShareUtils.VideoPosterCallback() {
            @Override
            public void onSuccess(Bitmap posterBitmap, File posterFile) {
                result[0] = "poster";
            }

            @Override
            public void onError(String message) {
                result[0] = message;
            }
        });
        // The callback runs later, so the result is polled until one of its two methods has set
        // it.
        MainLooper.until(() -> result[0] != null);
        assertEquals("加载封面失败", result[0]);
    }

    @Test
    public void aProgrammeWhoseCoverFailsStillOffersItsLinesAndAFailedPosterEndsTheWait() {
        Activity screen = screen();
        // No cover, two lines, playing position 0.
        VideoSharePosterDialog dialog = new VideoSharePosterDialog(screen, programme(null, 2), 0);
        dialog.show();
        LinearLayout lines = dialog.findViewById(R.id.subtitle_container);
        // The lines are built even though there is no cover.
        MainLooper.until(() -> lines.getChildCount() == 2);
        assertEquals("第1行字幕", ((TextView) lines.getChildAt(0)).getText().toString());
        // The row has a positive text size set.
        assertTrue(((TextView) lines.getChildAt(0)).getTextSize() > 0);
        // The poster needs the cover too: the user is told, and the spinner goes.
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Confirm tries to make the poster, which cannot work without a cover, so a toast reports
        // it.
        MainLooper.until(() -> "生成海报失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, dialog.findViewById(R.id.loading_progress).getVisibility());
    }

    @Test
    public void aProgrammeWithoutLinesStillShowsItsCoverAndTitle() {
        Activity screen = screen();
        Video video = programme(COVER, 0);
        VideoSharePosterDialog dialog = new VideoSharePosterDialog(screen, video, 0);
        dialog.show();
        ImageView cover = dialog.findViewById(R.id.cover_image);
        // A drawable on the cover view shows the cover loaded even with zero lines.
        MainLooper.until(() -> cover.getDrawable() != null);
        assertEquals("『竹林夜读：第一夜』", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void theLinesOpenCentredOnThePlayingOne() {
        Activity screen = screen();
        // 60 lines, playing in line 41 (40.5 s): lines 36 to 46 are chosen, and line 41 is in the middle of the list.
        VideoSharePosterDialog dialog = new VideoSharePosterDialog(screen, programme(COVER, 60), 40500);
        dialog.show();
        LinearLayout lines = dialog.findViewById(R.id.subtitle_container);
        NestedScrollView scroll = dialog.findViewById(R.id.subtitle_scroll);
        MainLooper.until(() -> lines.getChildCount() == 60);
        // The list scrolls as its frames are drawn.
        View window = dialog.getWindow().getDecorView();
        // A bitmap canvas the size of the dialog's window; drawing into it runs the draw passes
        // that move the scroll.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty frames, each one FRAME_MS of clock followed by a draw.
        for (int i = 0; i < 20; i++) {
            MainLooper.wait(MainScreen.FRAME_MS);
            window.draw(frame);
        }
        View playing = lines.getChildAt(40);
        // Row centre in the scroll view's visible coordinates: top plus half its height minus the
        // scroll offset.
        int centre = playing.getTop() + playing.getHeight() / 2 - scroll.getScrollY();
        assertTrue(playing.getHeight() > 0);
        // The row centre may be off the middle of the scroll view by up to one row height.
        assertEquals(scroll.getHeight() / 2f, centre, playing.getHeight());
    }

    @Test
    public void aSlowDragOfTheEndHandleMovesItAsFarAsTheFinger() {
        Activity screen = screen();
        VideoSharePosterDialog dialog = new VideoSharePosterDialog(screen, programme(COVER, 40), 0);
        dialog.show();
        LinearLayout lines = dialog.findViewById(R.id.subtitle_container);
        MainLooper.until(() -> lines.getChildCount() == 40);
        SubtitleRangeSelector selector = (SubtitleRangeSelector) ((ViewGroup) dialog.findViewById(R.id.range_selector_container)).getChildAt(0);
        assertEquals(10, selector.getSelectedEnd());
        // The end handle sits on the right edge of line 11; the finger takes it four lines on, a tenth of a line at a time.
        float line = selector.getWidth() / 40f;
        float x = 11 * line;
        long now = SystemClock.uptimeMillis();
        selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 70, 0));
        // Forty moves of a tenth of a line reach 4 lines past the start: x + 40 × line / 10 = x +
        // 4 × line.
        for (int step = 1; step <= 40; step++) {
            selector.dispatchTouchEvent(MotionEvent.obtain(now, now + step, MotionEvent.ACTION_MOVE, x + step * line / 10, 70, 0));
        }
        // Lifted at the last move's x, 50 ms after the press.
        selector.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + 4 * line, 70, 0));
        assertEquals(0, selector.getSelectedStart());
        // The end moves from 10 to 14, four lines like the finger, and the start stays at 0.
        assertEquals(14, selector.getSelectedEnd());
    }

    @Test
    public void thePosterOfThePlayingProgrammeIsSharedAsAnImageFileWithItsQrCode() throws Exception {
        MainActivity main = MainScreen.open().get();

        // The share button opens the line-choosing dialog for the programme on the main screen.
        main.findViewById(R.id.fab_share).performClick();
        Dialog lines = ShadowDialog.getLatestDialog();
        assertTrue(lines instanceof VideoSharePosterDialog);
        // The lines are built once the preview has its size, as the user sees them.
        LinearLayout rows = lines.findViewById(R.id.subtitle_container);
        MainLooper.until(() -> rows.getChildCount() > 0);
        // Confirm makes the poster and replaces the dialog with the poster page.
        lines.findViewById(R.id.btn_confirm).performClick();
        MainLooper.until(() -> ShadowDialog.getLatestDialog() instanceof VideoSharePosterPage);
        Dialog page = ShadowDialog.getLatestDialog();
        Bitmap poster = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.poster_image)).getDrawable()).getBitmap();
        // The poster is 1080 by 1920 pixels.
        assertEquals(1080, poster.getWidth());
        assertEquals(1920, poster.getHeight());
        // The page writes its own copy for sharing; a tap before it is there only says so. (The screen's own
        // notification permission request, started at its start, is passed over.)
        Intent[] chooser = new Intent[1];
        // Each poll taps share and takes one started intent, so the permission request is used up
        // and skipped until the chooser appears.
        MainLooper.until(() -> {
            page.findViewById(R.id.btn_share).performClick();
            chooser[0] = shadowOf(main).getNextStartedActivity();
            return chooser[0] != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(chooser[0].getAction());
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes through the app's FileProvider authority with read access granted to the
        // receiver.
        assertEquals("com.selvifen.zoocast.fileprovider", image.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The link in the text carries the chosen range as startTime and endTime in milliseconds.
        assertEquals("——来自熊猫阿宝的精彩内容\nhttps://share.example/share-1.html?vid=1&startTime=0&endTime=20000",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The file it names (file_paths: cache-path "cache") is the poster as a JPEG, once its writer is through.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), image.getPath().substring("/cache/".length()));
        BufferedImage[] jpeg = new BufferedImage[1];
        // While the file is absent or half written, ImageIO.read returns null or throws, so it is
        // polled until it decodes.
        MainLooper.until(() -> {
            try {
                jpeg[0] = ImageIO.read(file);
            } catch (IOException e) {
                jpeg[0] = null;
            }
            return jpeg[0] != null;
        });
        assertEquals(1080, jpeg[0].getWidth());
        assertEquals(1920, jpeg[0].getHeight());
        // Its QR code, drawn at the bottom right: the programme's link without the chosen lines' times.
        int[] pixels = jpeg[0].getRGB(0, 0, 1080, 1920, null, 0, 1080);
        // The 210-pixel square from (860, 1650) ends at (1070, 1860), 10 px in from the right edge
        // and 60 px up from the bottom.
        assertEquals("https://share.example/share-1.html?vid=1", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(1080, 1920, pixels).crop(860, 1650, 210, 210)))).getText());
    }
}
