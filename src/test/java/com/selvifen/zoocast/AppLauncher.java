package com.selvifen.zoocast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.testutil.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric, its host here (README, "Start"): the replacement server if none answers, then the
 * launcher activity until the hosts and first videos have arrived; writes the screen to target/main-screen.png and
 * prints the host shown and the video playing. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws IOException {
        MainActivity main = MainScreen.start().get();
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Video playing = PlayerFactory.getInstance(main).getCurrentVideo();
        System.out.println("Host: " + DataManager.getInstance().getCurrentHost().getName());
        System.out.println("Playing: " + playing.getTitle() + " (" + playing.getVideoUrl() + ")");
        System.out.println("Screen: target/main-screen.png");
    }
}
