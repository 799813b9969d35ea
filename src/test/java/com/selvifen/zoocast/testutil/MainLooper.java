package com.selvifen.zoocast.testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowChoreographer;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper while the app's background work (network, players) goes on. */
public final class MainLooper {
    private MainLooper() {
    }

    /**
     * Idles the main looper until the condition holds; fails after 60 s. Where a test has paused the choreographer
     * (frames only as the clock moves), the clock runs on a frame at a time instead: a bare idle would leave a pending
     * layout's barrier, and every message behind it, in the queue.
     */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting on the main looper");
            }
            if (ShadowChoreographer.isPaused()) {
                shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Like until, but the clock runs on as well, no faster than the wall clock (10 ms a step), as delayed work on
     * other loopers (the player's) waits on it.
     */
    public static void runUntil(BooleanSupplier condition) {
        runUntil(condition, 10);
    }

    /** runUntil with the clock's step in ms: small steps catch a player as it starts, before it has played on. */
    public static void runUntil(BooleanSupplier condition, int step) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting on the main looper");
            }
            wait(step);
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper's clock run on by the given time, as the user waits. */
    public static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
