package com.selvifen.zoocast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.player.PlayerFactory;
import com.selvifen.zoocast.testutil.MainScreen;
import com.selvifen.zoocast.testutil.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as its launcher would, under Robolectric: {@code mvn -B test -Dtest=AppLauncher
 * -Dsurefire.failIfNoSpecifiedTests=false}. The name matches none of surefire's test patterns, so the suite leaves
 * it out and it runs only when named. It writes the main screen to target/main-screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws IOException {
        StubServer.ensureStarted();
        MainActivity activity = MainScreen.start().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ViewPager2 hosts = activity.findViewById(R.id.control_panel_viewpager);
        View panel = ((RecyclerView) hosts.getChildAt(0)).findViewHolderForAdapterPosition(hosts.getCurrentItem()).itemView;
        System.out.println("Host shown: " + ((TextView) panel.findViewById(R.id.host_name)).getText());
        System.out.println("Playing: " + PlayerFactory.getInstance(activity).getCurrentVideo().getTitle());
        System.out.println("Screen: target/main-screen.png");
    }
}
