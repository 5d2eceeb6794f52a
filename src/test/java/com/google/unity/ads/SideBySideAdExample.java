/*
 * Runs the plug-in once through its whole life inside a Robolectric activity and prints, after
 * each step, the Unity view's size and the ad container's size and visibility. Each step calls the
 * ad, then moves the main looper's clock with pass so posted work and animations finish. It then
 * blocks in the listener until the expected number of events arrive from background threads. print
 * expects Unity's view at content index 0 and the ad container, once there, at index 1.
 */
package com.google.unity.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: a player activity whose content holds the Unity player view, and a listener
 * that prints each event, driving the plug-in through show, the close button, hide and destroy.
 * Run it with: mvn -q test -Dtest=SideBySideAdExample
 */
@RunWith(RobolectricTestRunner.class)
public class SideBySideAdExample {

    /** Stands in for Unity's player activity. */
    public static class UnityPlayerActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the window is built without a title bar,
            // leaving the content frame the whole display.
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
            super.onCreate(savedInstanceState);
            // One plain view fills the content frame as child 0, and the ad container later sits
            // beside it as child 1.
            setContentView(new View(this), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Prints what it hears, as Unity's proxy would pass it on to the game. */
    static class PrintingListener implements UnitySideBySideAdListener {
        /**
         * A blocking queue, since events arrive on background threads while the test thread waits
         * in await.
         */
        final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();

        private void hear(String event) {
            System.out.println("  event: " + event);
            heard.add(event);
        }

        @Override public void onAdLoaded() { hear("onAdLoaded"); }
        @Override public void onAdFailedToLoad(LoadAdError error) {
            hear("onAdFailedToLoad: " + error.getMessage());
        }
        @Override public void onAdClosed() { hear("onAdClosed"); }
        @Override public void onAdImpression() { hear("onAdImpression"); }
        @Override public void onAdClicked() { hear("onAdClicked"); }
        @Override public void onPaidEvent(AdValue adValue) { hear("onPaidEvent"); }

        /**
         * Counts arrivals, not names: each poll waits up to 5 s for any one event and fails the
         * run if none comes.
         */
        void await(int events) throws InterruptedException {
            for (int i = 0; i < events; i++) {
                if (heard.poll(5, TimeUnit.SECONDS) == null) throw new AssertionError("no event");
            }
        }
    }

    private FrameLayout content;

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        PrintingListener listener = new PrintingListener();
        UnitySideBySideAd ad = new UnitySideBySideAd(activity, listener);
        print("start");

        ad.create(0.25f, 1, true); // a quarter of the width on the RIGHT, resizing Unity's view
        ad.loadAd("example-ad-unit", new AdRequest());
        pass(0);
        listener.await(1);
        print("loadAd");

        ad.show(true);
        pass(500);
        // Two events here, the impression and the paid event that showing reports.
        listener.await(2);
        print("show(true), after the 500 ms animation");
        pass(3000);
        // The close anchor is the container's last child, and holds the button only once 3 s have
        // passed.
        FrameLayout adContainer = (FrameLayout) content.getChildAt(1);
        ViewGroup closeAnchor = (ViewGroup) adContainer.getChildAt(adContainer.getChildCount() - 1);
        print("after 3 s, " + (closeAnchor.getChildAt(0) != null ? "with" : "without") + " close button");

        closeAnchor.getChildAt(0).performClick();
        pass(500);
        listener.await(1);
        print("close button tapped");

        ad.show(false);
        pass(500);
        print("show(false)");
        ad.hide();
        pass(500);
        print("hide");

        // destroy takes the container out, so the last print reports no ad container.
        ad.destroy();
        pass(0);
        print("destroy");
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due; 0 only drains what is
     * already queued.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void print(String step) {
        View unityView = content.getChildAt(0);
        String line = step + ": Unity view " + unityView.getWidth() + "x" + unityView.getHeight();
        if (content.getChildCount() > 1) {
            View adContainer = content.getChildAt(1);
            line += ", ad container " + adContainer.getWidth() + "x" + adContainer.getHeight()
                    + (adContainer.getVisibility() == View.VISIBLE ? " visible" : " gone");
        } else {
            line += ", no ad container";
        }
        System.out.println(line);
    }
}
