/*
 * Checks the plug-in's layout, animation, timing and threading against exact pixel counts on a
 * 480x705 px screen at density 1.5. Each test builds the example's player activity and loads an ad
 * through load. It then moves the main looper's clock with pass to play out posts, the 500 ms
 * slide, the 1 s click block and the 3 s close-button delay. Events land in heard, keyed by name
 * with whether they came on the main thread, and await polls that map from the test thread.
 */
package com.google.unity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Drives the plug-in as Unity does, on a 480x705 px display at density 1.5. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-hdpi")
public class UnitySideBySideAdTest {
    /**
     * The position codes create takes; they index the arrays in positionsMapToEdgesAndOthersThrow,
     * and 4 is out of range.
     */
    private static final int BOTTOM = 0, RIGHT = 1, TOP = 2, LEFT = 3;

    /** Each event heard, with whether it came on the main thread. */
    private final Map<String, Boolean> heard = new ConcurrentHashMap<>();
    /**
     * A failure folds its error message into the key, so await can match the exact text.
     */
    private final UnitySideBySideAdListener listener = new UnitySideBySideAdListener() {
        @Override public void onAdLoaded() { hear("loaded"); }
        @Override public void onAdFailedToLoad(LoadAdError error) { hear("failed " + error.getMessage()); }
        @Override public void onAdClosed() { hear("closed"); }
        @Override public void onAdImpression() { hear("impression"); }
        @Override public void onAdClicked() { hear("clicked"); }
        @Override public void onPaidEvent(AdValue adValue) { hear("paid"); }
    };

    private Activity activity;
    private FrameLayout content;
    private View unityView;
    private UnitySideBySideAd ad;

    private void hear(String event) {
        // Stores true only on the main looper, and await expects false; a repeated event
        // overwrites its entry.
        heard.put(event, Looper.myLooper() == Looper.getMainLooper());
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SideBySideAdExample.UnityPlayerActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        unityView = content.getChildAt(0);
        ad = new UnitySideBySideAd(activity, listener);
    }

    /**
     * Returns content child 1 once pass(0) has let the posted load finish; getChildAt gives null
     * if no container was added.
     */
    private FrameLayout load(float fraction, int position, boolean resize) {
        ad.create(fraction, position, resize);
        ad.loadAd("unit", new AdRequest());
        pass(0);
        return (FrameLayout) content.getChildAt(1);
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for an event from a background thread and checks that it did not come on the main one. */
    private void await(String event) throws InterruptedException {
        // Polls up to 500 times 10 ms, 5 s in all; if the event never comes, get returns null and
        // the assertion fails naming it.
        for (int i = 0; i < 500 && !heard.containsKey(event); i++) Thread.sleep(10);
        assertEquals(event, Boolean.FALSE, heard.get(event));
    }

    private static void tap(View view) {
        // Down and up at the view's centre; the click itself is posted to the main looper, so
        // pass(0) lets it fire.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        pass(0);
    }

    private static FrameLayout.LayoutParams params(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void loadAddsGoneContainerWithAdSizeInTruncatedDp() {
        // Fraction 0.1 of 705 px is 70.5, kept as 70 px; 480x70 px at density 1.5 is 320x46.67 dp,
        // truncated to 320x46.
        FrameLayout container = load(0.1f, BOTTOM, true);

        assertEquals(View.GONE, container.getVisibility());
        assertEquals(480, params(container).width);
        assertEquals(70, params(container).height);
        assertEquals(Gravity.BOTTOM, params(container).gravity);
        AdView adView = (AdView) container.getChildAt(0);
        assertEquals(View.INVISIBLE, adView.getVisibility());
        assertEquals(Gravity.CENTER, params(adView).gravity);
        assertEquals("unit", adView.getAdUnitId());
        assertEquals(320, adView.getAdSize().getWidth());
        assertEquals(46, adView.getAdSize().getHeight());
    }

    @Test
    public void eventsReachListenerOnBackgroundThreads() throws InterruptedException {
        // Loading, then showing, should deliver loaded, impression and paid, each off the main
        // thread.
        load(0.25f, RIGHT, true);
        await("loaded");
        ad.show(false);
        await("impression");
        await("paid");

        UnitySideBySideAd failing = new UnitySideBySideAd(activity, listener);
        failing.create(0.25f, RIGHT, true);
        // An empty unit id makes the ad view report a failure, whose message becomes part of the
        // key.
        failing.loadAd("", new AdRequest());
        pass(0);
        await("failed The ad unit id is empty.");
    }

    @Test
    public void showWithResizeShrinksUnityViewAwayFromAd() {
        // A quarter of 480 px is 120 px, so the container starts at translationX -120, fully past
        // the left edge. The Unity view is pinned top-right, leaving the gap on the left.
        FrameLayout container = load(0.25f, LEFT, true);
        ad.show(false);

        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        assertEquals(-120f, container.getTranslationX(), 0f);
        assertEquals(Gravity.TOP | Gravity.RIGHT, params(unityView).gravity);
        // After the 500 ms slide the Unity view is 480 - 120 = 360 px wide and the container rests
        // at 0.
        pass(500);
        assertEquals(360, params(unityView).width);
        assertEquals(360, unityView.getWidth());
        assertEquals(0f, container.getTranslationX(), 0f);
    }

    @Test
    public void closeButtonAfterThreeSecondsHidesAdAndTellsListener() throws InterruptedException {
        FrameLayout container = load(0.25f, RIGHT, false);
        ad.show(true);
        // At 2.9 s the container holds only the ad view; at 3 s the close anchor is added as its
        // second child.
        pass(2900);
        assertEquals(1, container.getChildCount());
        pass(100);
        FrameLayout anchor = (FrameLayout) container.getChildAt(1);
        // 72 px and 54 px are 48 and 36 dp at density 1.5; the anchor sits top-left, the side of a
        // right-hand ad facing the Unity view.
        assertEquals(72, params(anchor).width);
        assertEquals(Gravity.TOP | Gravity.LEFT, params(anchor).gravity);
        ImageButton button = (ImageButton) anchor.getChildAt(0);
        assertEquals(54, params(button).width);

        // Tapping close makes the container gone at once, removes the anchor and reports closed
        // off the main thread.
        button.performClick();
        pass(0);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        await("closed");
    }

    @Test
    public void hideRestoresUnityViewAfterAnimation() {
        FrameLayout container = load(0.1f, TOP, true);
        ad.show(true);
        pass(500);
        // A 70 px top ad leaves the Unity view 635 px high, pinned to the bottom.
        assertEquals(705 - 70, params(unityView).height);
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, params(unityView).gravity);

        // hide plays a 500 ms slide back, so the container stays visible until it ends. Then the
        // Unity view's height and gravity reset, the container goes gone and the ad view
        // invisible.
        ad.hide();
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, container.getVisibility());
        pass(500);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params(unityView).height);
        assertEquals(FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY, params(unityView).gravity);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.INVISIBLE, container.getChildAt(0).getVisibility());
        // Hidden before 3 s, the ad never gains a close button.
        pass(3000);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void reloadReplacesEarlierAdAndKeepsItsPlace() throws InterruptedException {
        AdView first = (AdView) load(0.25f, RIGHT, true).getChildAt(0);
        ad.show(false);
        pass(1000);
        // Reloading while shown keeps one container with its visibility, and the earlier ad view
        // no longer reaches the listener.
        ad.loadAd("unit", new AdRequest());
        pass(0);

        assertEquals(2, content.getChildCount());
        FrameLayout container = (FrameLayout) content.getChildAt(1);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        first.performClick();
        // Clicks would arrive from another thread, so the test waits briefly before checking that
        // none came.
        Thread.sleep(100);
        assertNull(heard.get("clicked"));
        ad.hide();
        pass(500);
        // Hiding and showing after the reload still shrink the Unity view to 360 px, so create's
        // settings outlast the reload.
        ad.show(false);
        pass(500);
        assertEquals(360, params(unityView).width);
    }

    @Test
    public void destroyRestoresUnityViewAndMakesLaterCallsDoNothing() throws InterruptedException {
        AdView adView = (AdView) load(0.25f, RIGHT, true).getChildAt(0);
        ad.show(false);
        pass(1000);
        // Checked without pass: the container leaves and the Unity view regains full width at
        // once, and later loadAd, show and 3 s add nothing.
        ad.destroy();

        assertEquals(1, content.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params(unityView).width);
        adView.performClick();
        ad.loadAd("unit", new AdRequest());
        ad.show(true);
        pass(3000);
        assertEquals(1, content.getChildCount());
        Thread.sleep(100);
        assertNull(heard.get("clicked"));
    }

    @Test
    public void positionsMapToEdgesAndOthersThrow() {
        int[] gravities = {Gravity.BOTTOM, Gravity.TOP | Gravity.RIGHT, Gravity.TOP, Gravity.TOP | Gravity.LEFT};
        // At fraction 0.2, 705 px gives 141 px for top and bottom, and 480 px gives 96 px for the
        // sides.
        int[][] sizes = {{480, 141}, {96, 705}, {480, 141}, {96, 705}};
        for (int position = BOTTOM; position <= LEFT; position++) {
            UnitySideBySideAd positioned = new UnitySideBySideAd(activity, listener);
            positioned.create(0.2f, position, false);
            positioned.loadAd("unit", new AdRequest());
            // No pass runs, since only layout params are read, and each new instance's container
            // is content's last child.
            FrameLayout container = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
            assertEquals(gravities[position], params(container).gravity);
            assertEquals(sizes[position][0], params(container).width);
            assertEquals(sizes[position][1], params(container).height);
        }
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ad.create(0.2f, 4, false));
    }

    @Test
    public void showWithoutResizeOverlaysUnityView() {
        // Without resize the Unity view keeps its full 480 px under the ad, and hide makes the
        // container gone straight away, not after 500 ms.
        FrameLayout container = load(0.25f, RIGHT, false);
        ad.show(false);
        pass(500);

        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(0f, container.getTranslationX(), 0f);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params(unityView).width);
        assertEquals(480, unityView.getWidth());
        ad.hide();
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void clickBlockerSwallowsTapsForOneSecond() throws InterruptedException {
        FrameLayout container = load(0.25f, RIGHT, false);
        ad.show(false);
        // Taps in the first second after show are swallowed: at 900 ms the tap yields no click, at
        // 1000 ms it does.
        pass(900);
        tap(container);
        Thread.sleep(100);
        assertNull(heard.get("clicked"));

        pass(100);
        tap(container);
        await("clicked");
    }

    @Test
    public void callsOutOfTurnDoNothing() {
        // show before create and loadAd adds nothing.
        ad.show(true);
        assertEquals(1, content.getChildCount());

        FrameLayout container = load(0.25f, RIGHT, true);
        // hide before show, and a second show once shown, leave the translation at 0 rather than
        // starting a slide.
        ad.hide();
        pass(500);
        assertEquals(0f, container.getTranslationX(), 0f);
        ad.show(false);
        pass(500);
        ad.show(false);
        assertEquals(0f, container.getTranslationX(), 0f);
    }

    @Test
    public void emptyContentOrNullActivityDoNothing() {
        // With no Unity view in content, loading adds no container and load returns null.
        content.removeAllViews();
        load(0.25f, RIGHT, true);
        assertEquals(0, content.getChildCount());

        content.addView(unityView);
        // With a null activity every call does nothing, even after 3 s.
        UnitySideBySideAd inert = new UnitySideBySideAd(null, listener);
        inert.create(0.25f, RIGHT, true);
        inert.loadAd("unit", new AdRequest());
        inert.show(true);
        inert.hide();
        inert.destroy();
        pass(3000);
        assertEquals(1, content.getChildCount());
    }
}
