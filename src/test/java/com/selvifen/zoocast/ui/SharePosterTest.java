package com.selvifen.zoocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.MainLooper;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.ui.dialog.VideoSharePosterDialog;
import com.selvifen.zoocast.ui.dialog.VideoSharePosterPage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePosterTest {

    @Test
    public void thePosterOfThePlayingProgrammeIsSharedAsAnImageFileWithItsQrCode() throws Exception {
        MainActivity main = MainScreen.open().get();

        main.findViewById(R.id.fab_share).performClick();
        Dialog lines = ShadowDialog.getLatestDialog();
        assertTrue(lines instanceof VideoSharePosterDialog);
        lines.findViewById(R.id.btn_confirm).performClick();
        MainLooper.until(() -> ShadowDialog.getLatestDialog() instanceof VideoSharePosterPage);
        Dialog page = ShadowDialog.getLatestDialog();
        Bitmap poster = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.poster_image)).getDrawable()).getBitmap();
        assertEquals(1080, poster.getWidth());
        assertEquals(1920, poster.getHeight());
        // The page writes its own copy for sharing; a tap before it is there only says so.
        Intent[] chooser = new Intent[1];
        MainLooper.until(() -> {
            page.findViewById(R.id.btn_share).performClick();
            chooser[0] = shadowOf(main).getNextStartedActivity();
            return chooser[0] != null;
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selvifen.zoocast.fileprovider", image.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("——来自熊猫阿宝的精彩内容\nhttps://share.example/share-1.html?vid=1&startTime=0&endTime=20000",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The file it names (file_paths: cache-path "cache") is the poster as a JPEG, once its writer is through.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), image.getPath().substring("/cache/".length()));
        BufferedImage[] jpeg = new BufferedImage[1];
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
        assertEquals("https://share.example/share-1.html?vid=1", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(1080, 1920, pixels).crop(860, 1650, 210, 210)))).getText());
    }
}
