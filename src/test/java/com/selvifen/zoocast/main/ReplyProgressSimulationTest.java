/*
 * Drives CheckReplyProgressManager directly on the Robolectric looper. A listener keeps the latest
 * phase text while the clock is advanced through the simulated phases. Only receiveNewReply lifts
 * the progress past its 99 % cap.
 */
package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;

import com.selvifen.zoocast.message.CheckReplyProgressManager;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.testutil.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The reply progress bubble's numbers: simulated, 8 minutes to 99 %, and only a reply makes it 100 %. */
@RunWith(RobolectricTestRunner.class)
public class ReplyProgressSimulationTest {

    @Test
    public void progressCreepsUpToNinetyNinePercentAndAReplyFinishesIt() {
        CheckReplyProgressManager manager = CheckReplyProgressManager.getInstance();
        String[] shown = new String[1];
        manager.setProgressUpdateListener(new CheckReplyProgressManager.ProgressUpdateListener() {
            // Keeps only the newest phase text, so each assertion sees what the bubble would show
            // at that moment.
            @Override public void onProgressUpdated(double progress, String phaseText) { shown[0] = phaseText; }
            @Override public void onProgressHidden() { }
        });
        manager.startWaitingReply(new Host("2", "狐狸小橙", null, null, new ArrayList<>()));

        MainLooper.wait(60_000);
        // Phase texts change at 1, 3, 5, 7 and 8 minutes after waiting starts.
        assertEquals("狐狸小橙正在仔细的读你的来信...", shown[0]);
        MainLooper.wait(120_000);
        assertEquals("狐狸小橙正在用心的写回信...", shown[0]);
        MainLooper.wait(120_000);
        assertEquals("狐狸小橙正在录制回信视频...", shown[0]);
        MainLooper.wait(120_000);
        assertEquals("狐狸小橙正在剪辑回信录像...", shown[0]);
        MainLooper.wait(60_000); // 8 minutes in
        assertEquals("狐狸小橙的回信正在赶来...", shown[0]);
        MainLooper.wait(600_000);
        // After 18 minutes progress is still exactly 0.99; the zero delta checks the cap itself,
        // not an approximation.
        assertEquals(0.99, manager.getProgress(), 0);

        manager.receiveNewReply();
        // One second lets the finishing update run before progress and text are read.
        MainLooper.wait(1000);
        assertEquals(1.0, manager.getProgress(), 0);
        assertEquals("回信已送达", shown[0]);
    }
}
