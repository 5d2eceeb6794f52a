package com.google.unity.ads;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

/**
 * Side-by-side banner ad view.
 * <p>
 * Displays a banner ad on one of the four window edges (top, bottom, left, right),
 * optionally shrinking the Unity rendering area to make room for the ad.
 * <p>
 * Features:
 * - Position: TOP, BOTTOM, LEFT, RIGHT
 * - Size: percentage of the screen dimension
 * - ResizeMainWindow: when true, resizes the Unity view using animations
 * - ShowCloseButton: X button after 3s, 36dp, top-left
 * - Click blocker: 1s transparent view after show to prevent accidental ad interactions
 * - Ad loading via native AdView in a FrameLayout container on the Android content view
 */
public class UnitySideBySideAd {
    private static final String TAG = "UnitySideBySideAd";

    private static final long ANIMATION_DURATION_MS = 500;
    private static final long CLOSE_BUTTON_DELAY_MS = 3000;
    private static final long CLICK_BLOCKER_DELAY_MS = 1000;

    /**
     * The order of these constants is the integer mapping used by create(), so reordering them
     * changes which edge a caller gets.
     */
    public enum SideBySideAdPosition {
        BOTTOM,
        RIGHT,
        TOP,
        LEFT
    }

    @NonNull
    protected Activity unityPlayerActivity;

    @Nullable
    private Activity activity;
    @Nullable
    UnitySideBySideAdListener listener;

    private float percentScreenArea;
    private SideBySideAdPosition position;
    private boolean resizeMainWindowEnabled;

    @Nullable
    private FrameLayout adContainer;
    @Nullable
    private AdView adView;
    @Nullable
    private ImageButton closeButton;
    @Nullable
    private FrameLayout closeButtonContainer;
    @Nullable
    private View clickBlocker;
    @Nullable
    private View unityPlayerView;
    @Nullable
    private ViewGroup.LayoutParams originalUnityLayoutParams;

    private boolean isAdVisible = false;
    private int adContainerWidthPx;
    private int adContainerHeightPx;
    private int unityPlayerViewWidthPx;
    private int unityPlayerViewHeightPx;

    /**
     * Bound to the main looper, so delayed tasks run on the same UI thread as the runOnUiThread
     * blocks. All view fields are touched only on that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Constructor without listener.
     */
    public UnitySideBySideAd(Activity activity) {
        // With a null activity the instance stays inert, because every public method returns
        // early.
        if (activity == null) return;
        this.activity = activity;
    }

    /**
     * Constructor with listener.
     */
    public UnitySideBySideAd(Activity activity, UnitySideBySideAdListener listener) {
        if (activity == null) return;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Set configuration before loading an ad.
     */
    public void create(float percentScreenArea, int positionValue, boolean resizeMainWindowEnabled) {
        this.percentScreenArea = percentScreenArea;
        // The integer is an index into SideBySideAdPosition.values(), so 0 is BOTTOM, 1 RIGHT, 2
        // TOP and 3 LEFT. Any other value throws ArrayIndexOutOfBoundsException.
        this.position = SideBySideAdPosition.values()[positionValue];
        this.resizeMainWindowEnabled = resizeMainWindowEnabled;
    }

    @NonNull
    private Point getAdScreenSize() {
        Point screenSize = new Point();
        if (activity != null) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            screenSize.x = displayMetrics.widthPixels;
            screenSize.y = displayMetrics.heightPixels;
        }
        return screenSize;
    }

    /**
     * Load the ad using the native Google Mobile Ads SDK.
     * Creates the ad container on the UI thread and loads the ad.
     */
    public void loadAd(@NonNull String adUnitId, @NonNull AdRequest adRequest) {
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            // Get the Android content view (Unity's root container)
            ViewGroup contentView = activity.findViewById(android.R.id.content);
            if (!(contentView instanceof FrameLayout)) {
                return;
            }
            FrameLayout contentFrameLayout = (FrameLayout) contentView;

            // Capture the Unity player view (first child of content)
            if (contentFrameLayout.getChildCount() == 0) {
                return;
            }
            unityPlayerView = contentFrameLayout.getChildAt(0);

            // Save original layout params
            if (originalUnityLayoutParams == null) {
                // Saved only on the first load, so a later load after a resize cannot capture
                // already-shrunk params. The cast throws ClassCastException if the Unity view's
                // params are not margin params.
                originalUnityLayoutParams = new FrameLayout.LayoutParams(
                        (ViewGroup.MarginLayoutParams) unityPlayerView.getLayoutParams());
            }

            // These are the sizes hide() restores to and show() shrinks from. If the Unity view
            // has not been laid out yet, both are 0. While an ad shows it is shrunk, so the sizes
            // from before stay.
            if (!isAdVisible) {
                unityPlayerViewWidthPx = unityPlayerView.getWidth();
                unityPlayerViewHeightPx = unityPlayerView.getHeight();
            }

            // Calculate ad container size
            Point screenSize = getAdScreenSize();
            // Uses the display size, not the Unity view size, so the ad spans the full display
            // along the edge it sits on.
            int widthPx = screenSize.x;
            int heightPx = screenSize.y;

            int gravity;
            if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                // percentScreenArea is used as a fraction, not a percentage. For example, 0.25 on
                // a 1080 px wide screen gives 270 px, and the cast truncates.
                widthPx = (int) (widthPx * percentScreenArea);
                // Side ads take the full display height, pinned to the top.
                gravity = Gravity.TOP
                        | (position == SideBySideAdPosition.LEFT ? Gravity.LEFT : Gravity.RIGHT);
            } else {
                heightPx = (int) (heightPx * percentScreenArea);
                gravity = position == SideBySideAdPosition.TOP ? Gravity.TOP : Gravity.BOTTOM;
            }

            // A later load replaces the earlier ad, which leaves the content view and stops
            if (adContainer != null) {
                contentFrameLayout.removeView(adContainer);
            }
            if (adView != null) {
                adView.destroy();
            }

            // Create the ad container
            adContainer = new FrameLayout(activity);
            adContainer.setClickable(false);
            // The container stays GONE after loading and becomes visible only in show(), unless
            // it replaces an ad that is showing.
            adContainer.setVisibility(isAdVisible ? View.VISIBLE : View.GONE);

            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(widthPx, heightPx);
            adContainerWidthPx = widthPx;
            adContainerHeightPx = heightPx;
            containerParams.gravity = gravity;
            contentFrameLayout.addView(adContainer, containerParams);

            // Calculate AdSize in DP from pixel dimensions
            float density = activity.getResources().getDisplayMetrics().density;
            // AdSize takes dp, and the division truncates. For example, 270 px at density 2.625
            // gives 102 dp.
            int widthDp = (int) (widthPx / density);
            int heightDp = (int) (heightPx / density);
            AdSize adSize = new AdSize(widthDp, heightDp);

            // Create the AdView
            adView = new AdView(activity);
            adView.setAdUnitId(adUnitId);
            adView.setAdSize(adSize);
            adView.setVisibility(isAdVisible ? View.VISIBLE : View.INVISIBLE);
            adView.setBackgroundColor(Color.BLACK);
            FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            adContainer.addView(adView, adViewParams);

            // Set up AdListener to forward events to Unity
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (listener != null) {
                        // Each callback runs on a fresh background thread, not the UI thread. The
                        // listener must not touch views, and the order between events is not
                        // guaranteed.
                        new Thread(() -> listener.onAdLoaded()).start();
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    if (listener != null) {
                        new Thread(() -> listener.onAdFailedToLoad(loadAdError)).start();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (listener != null) {
                        new Thread(() -> listener.onAdClosed()).start();
                    }
                }

                @Override
                public void onAdImpression() {
                    if (listener != null) {
                        new Thread(() -> listener.onAdImpression()).start();
                    }
                }

                @Override
                public void onAdClicked() {
                    if (listener != null) {
                        new Thread(() -> listener.onAdClicked()).start();
                    }
                }
            });

            // Set up paid event listener
            adView.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(final AdValue paidEvent) {
                    if (listener != null) {
                        new Thread(() -> listener.onPaidEvent(paidEvent)).start();
                    }
                }
            });

            adView.loadAd(adRequest);
        });
    }

    /**
     * Show the ad on screen.
     * Makes the ad container and AdView visible and (if resizeMainWindow is true)
     * animates the Unity view to make room. Adds a close button after 3s and a click
     * blocker for the first 1s to prevent accidental taps.
     */
    public void show(boolean showCloseButton) {
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            if (isAdVisible) return;
            // Does nothing if called before loadAd()'s UI-thread work has created the views.
            if (adContainer == null || adView == null || unityPlayerView == null) return;

            int targetUnityWidth = unityPlayerViewWidthPx;
            int targetUnityHeight = unityPlayerViewHeightPx;
            int anchorGravity;

            // Anchor the Unity view to the edge opposite the ad
            if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                // The Unity view shrinks by the ad's width. For example, 1080 - 270 = 810 px.
                targetUnityWidth -= adContainerWidthPx;
                // Anchoring to the opposite edge makes the shrinking view pull away from the ad
                // instead of staying under it.
                anchorGravity = Gravity.TOP | (position == SideBySideAdPosition.LEFT
                        ? Gravity.RIGHT : Gravity.LEFT);
            } else {
                targetUnityHeight -= adContainerHeightPx;
                anchorGravity = Gravity.LEFT | (position == SideBySideAdPosition.TOP
                        ? Gravity.BOTTOM : Gravity.TOP);
            }

            adContainer.setVisibility(View.VISIBLE);

            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                adView.resume();
            }

            // Without resizing, the ad overlays the Unity view and appears at once, with no slide.
            if (resizeMainWindowEnabled) {
                FrameLayout.LayoutParams anchorParams = new FrameLayout.LayoutParams(
                        (ViewGroup.MarginLayoutParams) unityPlayerView.getLayoutParams());
                anchorParams.gravity = anchorGravity;
                unityPlayerView.setLayoutParams(anchorParams);

                // Start animation
                if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                    // The animation starts from the current width, not the saved one, so it
                    // continues smoothly from wherever the view is now.
                    ValueAnimator animator = ValueAnimator.ofInt(unityPlayerView.getWidth(), targetUnityWidth);
                    animator.setDuration(ANIMATION_DURATION_MS);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addUpdateListener(valueAnimator -> {
                        if (unityPlayerView == null) return;
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams lp = unityPlayerView.getLayoutParams();
                        lp.width = val;
                        unityPlayerView.setLayoutParams(lp);
                    });
                    animator.start();

                    // Slide ad in from the side
                    adContainer.setTranslationX(position == SideBySideAdPosition.LEFT
                            ? -adContainerWidthPx : adContainerWidthPx);
                    adContainer.animate()
                            .translationX(0)
                            .setDuration(ANIMATION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                } else {
                    ValueAnimator animator = ValueAnimator.ofInt(unityPlayerView.getHeight(), targetUnityHeight);
                    animator.setDuration(ANIMATION_DURATION_MS);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addUpdateListener(valueAnimator -> {
                        if (unityPlayerView == null) return;
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams lp = unityPlayerView.getLayoutParams();
                        lp.height = val;
                        unityPlayerView.setLayoutParams(lp);
                    });
                    animator.start();

                    // Slide ad in from the edge
                    adContainer.setTranslationY(position == SideBySideAdPosition.TOP
                            ? -adContainerHeightPx : adContainerHeightPx);
                    adContainer.animate()
                            .translationY(0)
                            .setDuration(ANIMATION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                }
            }

            // Transparent view that blocks accidental interactions for the first second
            // after the ad appears on screen. It sits on top of the ad inside the container
            // and is removed 1s later.
            if (clickBlocker != null && adContainer != null) {
                adContainer.removeView(clickBlocker);
            }
            clickBlocker = new View(activity);
            clickBlocker.setClickable(true);
            clickBlocker.setBackgroundColor(Color.TRANSPARENT);
            // It is added after the AdView, so FrameLayout draws it on top. Being clickable, it
            // consumes every touch meant for the ad.
            adContainer.addView(clickBlocker, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            handler.postDelayed(() -> {
                // After 1 s, whatever blocker is current at that moment is removed, if one is
                // still present.
                if (adContainer != null && clickBlocker != null) {
                    adContainer.removeView(clickBlocker);
                    clickBlocker = null;
                }
            }, CLICK_BLOCKER_DELAY_MS);

            // Set last, so a second show() queued before this point still runs in full. Calls made
            // once this is set are ignored.
            isAdVisible = true;

            // Show close button after delay
            if (showCloseButton) {
                handler.postDelayed(() -> createCloseButton(), CLOSE_BUTTON_DELAY_MS);
            }
        });
    }

    /**
     * Hide the ad from screen.
     * Dismisses the close button, pauses and hides the AdView,
     * and (if resizeMainWindow is true) animates the Unity view back to full size.
     */
    public void hide() {
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            // hide() on an ad that is not showing does nothing. In the animated case the flag
            // stays true for 500 ms, so a show() in that window is ignored.
            if (!isAdVisible) return;
            if (adContainer == null || unityPlayerView == null) return;

            // Remove close button and click blocker if present, and any still to come
            handler.removeCallbacksAndMessages(null);
            if (closeButtonContainer != null) {
                adContainer.removeView(closeButtonContainer);
                closeButtonContainer = null;
                closeButton = null;
            }
            if (clickBlocker != null) {
                adContainer.removeView(clickBlocker);
                clickBlocker = null;
            }

            if (resizeMainWindowEnabled && originalUnityLayoutParams != null) {
                if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                    ValueAnimator animator = ValueAnimator.ofInt(unityPlayerView.getWidth(), unityPlayerViewWidthPx);
                    animator.setDuration(ANIMATION_DURATION_MS);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addUpdateListener(valueAnimator -> {
                        // The last frame can come after the restore below, and must not change
                        // the saved params.
                        if (unityPlayerView == null || !isAdVisible) return;
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams lp = unityPlayerView.getLayoutParams();
                        lp.width = val;
                        unityPlayerView.setLayoutParams(lp);
                    });
                    animator.start();

                    // Slide ad out
                    adContainer.animate()
                            .translationX(position == SideBySideAdPosition.LEFT
                                    ? -adContainerWidthPx : adContainerWidthPx)
                            .setDuration(ANIMATION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                } else {
                    ValueAnimator animator = ValueAnimator.ofInt(unityPlayerView.getHeight(), unityPlayerViewHeightPx);
                    animator.setDuration(ANIMATION_DURATION_MS);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addUpdateListener(valueAnimator -> {
                        if (unityPlayerView == null || !isAdVisible) return;
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams lp = unityPlayerView.getLayoutParams();
                        lp.height = val;
                        unityPlayerView.setLayoutParams(lp);
                    });
                    animator.start();

                    // Slide ad out
                    adContainer.animate()
                            .translationY(position == SideBySideAdPosition.TOP
                                    ? -adContainerHeightPx : adContainerHeightPx)
                            .setDuration(ANIMATION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                }

                // After animation completes, restore original View params and hide ad
                handler.postDelayed(() -> {
                    if (unityPlayerView != null && originalUnityLayoutParams != null) {
                        unityPlayerView.setLayoutParams(originalUnityLayoutParams);
                    }
                    if (adContainer != null) {
                        adContainer.setVisibility(View.GONE);
                    }
                    if (adView != null) {
                        adView.setVisibility(View.INVISIBLE);
                        adView.pause();
                    }
                    isAdVisible = false;
                }, ANIMATION_DURATION_MS);
            } else {
                // Immediately hide ad, no animations needed
                if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                }
                if (adView != null) {
                    adView.setVisibility(View.INVISIBLE);
                    adView.pause();
                }
                isAdVisible = false;
            }
        });
    }

    /**
     * Remove the ad from screen and clean up all resources.
     */
    public void destroy() {
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            // Restore Unity View params immediately if resizing
            if (isAdVisible && resizeMainWindowEnabled
                    && unityPlayerView != null && originalUnityLayoutParams != null) {
                unityPlayerView.setLayoutParams(originalUnityLayoutParams);
            }

            // Remove ad container from view hierarchy
            if (adContainer != null) {
                ViewGroup parent = (ViewGroup) adContainer.getParent();
                if (parent != null) {
                    parent.removeView(adContainer);
                }
                adContainer = null;
            }

            if (adView != null) {
                adView.destroy();
                adView = null;
            }

            isAdVisible = false;
            closeButton = null;
            closeButtonContainer = null;
            clickBlocker = null;
            unityPlayerView = null;
            originalUnityLayoutParams = null;
            // Cleared last. After destroy(), every public method returns early, so the instance
            // cannot be reused.
            activity = null;
        });
    }

    /**
     * Creates the close button programmatically.
     * A transparent FrameLayout is placed in the top-left corner of the
     * ad container. A circular ImageButton with the platform close icon sits centered inside.
     */
    private void createCloseButton() {
        // Returns if a button already exists, so repeated delayed calls do not stack buttons. It
        // also returns once destroy() has cleared the container.
        if (activity == null || adContainer == null || closeButtonContainer != null) return;

        // Disable the click blocker
        if (clickBlocker != null) {
            adContainer.removeView(clickBlocker);
            clickBlocker = null;
        }

        closeButton = new ImageButton(activity);

        // Circular background using a GradientDrawable
        GradientDrawable circleBackground = new GradientDrawable();
        circleBackground.setShape(GradientDrawable.OVAL);
        // An alpha of 204 out of 255 is about 80 % opacity.
        circleBackground.setColor(Color.argb(204, 48, 48, 48));
        closeButton.setBackground(circleBackground);

        int paddingPx = dpToPx(6);
        closeButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Built-in platform close icon
        try {
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            closeButton.setColorFilter(Color.argb(204, 242, 242, 242));
        } catch (RuntimeException e) {
            // The button stays usable without the icon
        }

        // Called on the UI thread, so hide() queues its work onto the UI thread. The listener then
        // hears onAdClosed on a background thread.
        closeButton.setOnClickListener(v -> {
            hide();
            if (listener != null) {
                new Thread(() -> {
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }).start();
            }
        });

        // Button centered inside its anchor
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                dpToPx(36),
                dpToPx(36),
                Gravity.CENTER);

        closeButtonContainer = new FrameLayout(activity);
        closeButtonContainer.addView(closeButton, buttonParams);

        // Anchor in the top-left corner of the ad container
        int anchorSizePx = dpToPx(48);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                anchorSizePx, anchorSizePx, Gravity.TOP | Gravity.LEFT);

        // Added after the AdView and any blocker, so it draws on top and receives touches first.
        adContainer.addView(closeButtonContainer, containerParams);
    }

    /**
     * Convert density-independent pixels to screen pixels.
     */
    private int dpToPx(int dp) {
        // Without an activity there is no density to use, so the value is returned unscaled.
        if (activity == null) return dp;
        // Math.round rounds to the nearest pixel. For example, 36 dp at density 2.625 is 94.5,
        // which becomes 95 px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

}
