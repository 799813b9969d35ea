/*
 * Checks background playback through AudioPlaybackService. Opening the feed makes the app start
 * the service, and the test then builds and runs the service by hand with the captured intent. The
 * service's foreground notification is read from its shadow. Button taps are simulated by feeding
 * each button's saved intent back to startCommand with a rising start ID. Audio focus changes go
 * straight to the listener the app registered, and drags on the feed's ViewPager2 move to the next
 * programme.
 */
package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.viewpager2.widget.ViewPager2;

import com.selvifen.zoocast.MainActivity;
import com.selvifen.zoocast.R;
import com.selvifen.zoocast.service.AudioPlaybackService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioTest {
    private ActivityController<MainActivity> screen;
    private ServiceController<AudioPlaybackService> service;
    /**
     * Increases with every startCommand, so each delivery carries a new start ID as a system start
     * would.
     */
    private int startId;

    @After
    public void close() {
        screen.pause().stop().destroy();
        service.destroy();
    }

    /** Opens the main screen and starts the service the way the app asked for when playback began. */
    private Intent openAndStartService() {
        screen = Feed.open();
        // Captures the intent the app passed to startService; the service does not run until it is
        // built from that intent here.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(AudioPlaybackService.class, start).create().startCommand(0, ++startId);
        return start;
    }

    /** What the system does when a notification button is tapped: the button's PendingIntent starts the service. */
    private void tap(Notification.Action button) {
        service.withIntent(shadowOf(button.actionIntent).getSavedIntent()).startCommand(0, ++startId);
    }

    @Test
    public void playbackStartsTheServiceWhoseNotificationButtonsReachThePlayer() {
        Intent start = openAndStartService();
        assertEquals(AudioPlaybackService.class.getName(), start.getComponent().getClassName());
        assertEquals("ACTION_UPDATE_PLAY_STATUS", start.getAction());
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("竹林夜读：第一夜", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        List<String> buttons = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            buttons.add(action.title.toString());
        }
        // The titles read back 5 seconds, pause and forward 10 seconds, so actions[0], [1] and [2]
        // are rewind, play/pause and fast-forward.
        assertEquals(List.of("后退5秒", "暂停", "前进10秒"), buttons);

        ExoPlayer player = Feed.player();
        tap(notification.actions[1]);
        assertFalse(player.isPlaying());
        // Rewinds in 5-second steps until the position reaches 0, so forward then gives 10000 ms
        // and one rewind gives 5000 ms.
        do {
            tap(notification.actions[0]);
        } while (player.getCurrentPosition() > 0);
        tap(notification.actions[2]);
        assertEquals(10_000, player.getCurrentPosition());
        tap(notification.actions[0]);
        assertEquals(5_000, player.getCurrentPosition());
        tap(notification.actions[1]);
        // A second tap on the middle button resumes, so the button toggles between pause and play.
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void focusLostPausesAndRegainedResumesAtFullVolumeAndARestartWithoutIntentIsHarmless() {
        openAndStartService();
        ExoPlayer player = Feed.player();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        // Another app's short sound: the player goes quiet, and back to full volume when the focus returns.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.2 instead of pausing.
        assertEquals(0.2f, player.getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0f);

        // START_STICKY: after the system kills it, the service comes back with no intent.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, ++startId));
        assertTrue(player.isPlaying());
    }

    private static void swipeUp(ViewPager2 feed) {
        feed.beginFakeDrag();
        // Dragging by the full negative height moves the pager one page forward, like a swipe up.
        feed.fakeDragBy(-feed.getHeight());
        feed.endFakeDrag();
    }

    @Test
    public void theNextProgrammeShowsItsTitleAndPlayButtonUntilItPlaysAndAStoppedServiceShowsNoMore() {
        openAndStartService();
        ViewPager2 feed = screen.get().findViewById(R.id.video_viewpager);
        swipeUp(feed);
        Feed.until(() -> "2".equals(Feed.playing()));
        // Posted as the next programme was taken up, before it played; the app's play-status start comes after.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("竹林夜读：月亮与竹叶", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The middle button reads play, because the notification was posted before this programme
        // started playing.
        assertEquals("播放", notification.actions[1].title.toString());

        // With the service destroyed, moving on to programme 3 must leave no foreground
        // notification.
        service.destroy();
        swipeUp(feed);
        Feed.until(() -> "3".equals(Feed.playing()));
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }
}
