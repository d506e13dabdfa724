/*
 * Keeps one transparent full-window FrameLayout overlay per activity, keyed by hashCode, plus one
 * banner view shared by every activity. addContainer must run for an activity before show. show
 * detaches the banner from any earlier parent, resets its transforms and attaches it to that
 * activity's overlay. It then places the banner centered at the top or bottom, or rotates it onto
 * the left or right edge, depending on AppSettings.bannerGravity. hide detaches the banner without
 * destroying it, and removeContainer empties and detaches the overlay.
 */
package com.elvalia.crossstitch.ad.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvalia.crossstitch.ad.view.AdSize;
import com.elvalia.crossstitch.ad.view.AdView;
import com.elvalia.crossstitch.ad.view.ViewTransforms;
import com.elvalia.crossstitch.util.AppSettings;

public class BannerManager {

    private static SparseArray<FrameLayout> containers = new SparseArray<>();
    private static BannerManager instance = new BannerManager();
    /**
     * The banner is created lazily on the first show, using that activity as its context, and is
     * reused afterwards.
     */
    private AdView bannerView;

    public static BannerManager getInstance() {
        return instance;
    }

    public static void addContainer(Activity activity) {
        int hash = activity.hashCode();
        FrameLayout container = containers.get(hash, null);
        // Reusing an existing container keeps repeated initAds calls from stacking overlays.
        if (container == null) {
            container = new FrameLayout(activity);
            container.setBackgroundColor(Color.TRANSPARENT);
            container.setVisibility(View.VISIBLE);
            // MATCH_PARENT lets gravity and translation place the banner anywhere in the window.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // When useContentView is set, the overlay goes inside the content frame; otherwise it
            // covers the whole decor view.
            ViewGroup decorView = AppSettings.useContentView ? (ViewGroup) activity.findViewById(android.R.id.content) : (ViewGroup) activity.getWindow().getDecorView();
            decorView.addView(container, params);
            containers.put(hash, container);
        }
    }

    public static void removeContainer(Activity activity) {
        int hash = activity.hashCode();
        FrameLayout container = containers.get(hash, null);
        if (container != null) {
            // If the shared banner sits in this container, removeAllViews detaches it too, and the
            // next show re-parents it.
            container.removeAllViews();
            if (container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            containers.remove(activity.hashCode());
        }
    }

    public void show(Activity activity, int y) {
        if (activity != null) {
            try {
                if (bannerView == null) {
                    bannerView = createBannerView(activity);
                }
                // A view can have only one parent, so it is detached from any earlier activity's
                // container before addView.
                if (bannerView.getParent() != null) {
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                }
                // These calls clear the rotation and offsets left by an earlier edge placement
                // before any new placement is applied.
                ViewTransforms.applyScaleY(bannerView, 1);
                ViewTransforms.applyScaleX(bannerView, 1);
                ViewTransforms.applyTranslationY(bannerView, 0);
                ViewTransforms.applyTranslationX(bannerView, 0);
                ViewTransforms.applyRotation(bannerView, 0);
                // If addContainer was never called for this activity, get returns null. The
                // exception is swallowed below and the banner stays detached, so the visibility
                // step does nothing.
                containers.get(activity.hashCode()).addView(bannerView);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
                // The banner's layout height is its thickness. After a 90-degree rotation, that is
                // its extent across the screen edge.
                int bannerWidth = params.height;
                if (AppSettings.bannerGravity == Gravity.NO_GRAVITY) {
                    // For example, y = BOTTOM gives BOTTOM|CENTER_HORIZONTAL.
                    params.gravity = y | Gravity.CENTER_HORIZONTAL;
                } else {
                    // Rotate the banner so it runs along the left or right edge
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    if (AppSettings.bannerGravity == Gravity.LEFT) {
                        if (y == Gravity.BOTTOM) {
                            // Rotation is about the view's center, which starts at top center. On
                            // a 1080x1920 content area with a height of 150, Y shifts by
                            // 960-75=885 to the vertical middle. X shifts by -(540-75)=-465, which
                            // puts the center at x=75 so the strip touches the left edge.
                            ViewTransforms.applyTranslationY(bannerView, AdSize.getContentHeight() / 2 - bannerWidth / 2);
                            ViewTransforms.applyRotation(bannerView, 90);
                            ViewTransforms.applyTranslationX(bannerView, -(AdSize.getContentWidth() / 2 - bannerWidth / 2));
                        } else if (y == Gravity.TOP) {
                            ViewTransforms.applyTranslationY(bannerView, AdSize.getContentHeight() / 2 - bannerWidth / 2);
                            ViewTransforms.applyRotation(bannerView, 90);
                            // The same steps as the bottom case, but the X shift is positive,
                            // mirroring the strip to the other side.
                            ViewTransforms.applyTranslationX(bannerView, (AdSize.getContentWidth() / 2 - bannerWidth / 2));
                        }
                    } else if (AppSettings.bannerGravity == Gravity.RIGHT) {
                        if (y == Gravity.BOTTOM) {
                            ViewTransforms.applyTranslationY(bannerView, AdSize.getContentHeight() / 2 - bannerWidth / 2);
                            // Rotating by -90 and shifting X by the positive amount places the
                            // strip against the right edge.
                            ViewTransforms.applyRotation(bannerView, -90);
                            ViewTransforms.applyTranslationX(bannerView, AdSize.getContentWidth() / 2 - bannerWidth / 2);
                        } else if (y == Gravity.TOP) {
                            ViewTransforms.applyTranslationY(bannerView, AdSize.getContentHeight() / 2 - bannerWidth / 2);
                            ViewTransforms.applyRotation(bannerView, -90);
                            // The same as the right-bottom case with the X shift mirrored.
                            ViewTransforms.applyTranslationX(bannerView, -(AdSize.getContentWidth() / 2 - bannerWidth / 2));
                        }
                    }
                }
            } catch (Throwable throwable) {
            }
        }
        // This runs even if the block above failed, and only a banner that ended up attached is
        // made visible.
        if (bannerView != null && bannerView.getParent() != null) {
            bannerView.setVisibility(View.VISIBLE);
        }
    }

    private static AdView createBannerView(Context context) {
        AdView adView = new AdView(context);
        adView.setTag(Integer.valueOf(100));
        adView.setBackgroundColor(Color.TRANSPARENT);
        // Descendants of the banner cannot take focus, so the ad does not capture D-pad or
        // keyboard focus.
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // This creates the inner SDK banner. AdView's loads dereference it, so it must be set
        // before any load runs.
        adView.initAdmobView();
        return adView;
    }


    public void hide(Context context) {
        try {
            // The banner is only detached, so a later show reattaches the same view.
            if (context != null && bannerView != null) {
                if (bannerView.getParent() != null) {
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                }
            }
        } catch (Throwable throwable) {
        }
    }
}
