/*
 * Checks DeepLinkManager's URL routing. open parses a zoocast link and posts the matching listener
 * call to the main looper, so nothing is delivered until the looper is idled. Each test records
 * the calls as strings in a list. The listener is cleared after every test because the manager is
 * a shared instance.
 */
package com.selvifen.zoocast.deeplink;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkManagerTest {
    private final List<String> calls = new ArrayList<>();

    private void listen() {
        DeepLinkManager.getInstance().setListener(new DeepLinkManager.DeepLinkListener() {
            @Override public void onOpenLetter(String content) { calls.add("letter:" + content); }
            @Override public void onOpenSettings() { calls.add("settings"); }
            @Override public void onOpenAsset() { calls.add("asset"); }
            @Override public void onOpenHostDetail(String hostId) { calls.add("host:" + hostId); }
            @Override public void onCloseDrawer() { calls.add("closeDrawer"); }
        });
    }

    @After
    public void tearDown() {
        DeepLinkManager.getInstance().setListener(null);
    }

    @Test
    public void urlsAreParsedAndDispatchedOnTheMainThread() {
        listen();
        DeepLinkManager dl = DeepLinkManager.getInstance();
        // Query values are URL-decoded with + read as a space, and extra parameters such as x are
        // ignored.
        dl.open("zoocast://letter?content=%E4%BD%A0%E5%A5%BD+there");
        dl.open("zoocast://host?id=3&x=1");
        dl.open("zoocast://settings");
        dl.open("zoocast://asset");
        dl.open("zoocast://closeDrawer");
        assertEquals(0, calls.size());
        // Idling runs the posted calls in the order the links were opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("letter:你好 there", "host:3", "settings", "asset", "closeDrawer"), calls);
    }

    @Test
    public void badLinksAreDropped() {
        listen();
        DeepLinkManager dl = DeepLinkManager.getInstance();
        // The first three links are dropped: a wrong scheme, a host link without an id, and a
        // lower-case action name. The link with a malformed escape and the openLetter call each
        // deliver a letter with null content.
        dl.open("http://letter?content=x");
        dl.open("zoocast://host");
        dl.open("zoocast://closedrawer");
        dl.open("zoocast://letter?content=%E4%Bz&=y");
        DeepLinkManager.openLetter();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("letter:null", "letter:null"), calls);
    }

    @Test
    public void anActionStillPostedWhenTheListenerIsRemovedIsDropped() {
        listen();
        DeepLinkManager.getInstance().open("zoocast://settings");
        DeepLinkManager.getInstance().setListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls.size());
    }
}
