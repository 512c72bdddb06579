/*
 * Hides the floating action button with a shrink-and-fade animation when content scrolls down and
 * grows it back when content scrolls up, driven by CoordinatorLayout nested scroll callbacks.
 * onNestedScroll decides by the sign of dyConsumed and the current visibility, and hide and show
 * run the animations. The animating flag is set and cleared from the hide animation's listener and
 * keeps a second hide from starting while one runs. API 14 and later animate view properties
 * through ViewCompat, while older versions play the fab_fade_out and fab_fade_in animation
 * resources.
 */
package io.nold.keychain.helpers;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.nold.keychain.R;

public class ScrollAwareFABBehaviorV2 extends FloatingActionButton.Behavior {
    /**
     * True while a hide animation runs; only the hide listeners write it, and only the hide branch
     * of onNestedScroll reads it.
     */
    private boolean animating = false;
    /**
     * One interpolator instance is shared by every behavior instance and by both animation paths.
     */
    private static final Interpolator interpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();

    /**
     * This (Context, AttributeSet) signature lets CoordinatorLayout create the behavior when a
     * layout names it in layout_behavior.
     */
    public ScrollAwareFABBehaviorV2(Context context, AttributeSet attrs) {
    }

    /**
     * Only a purely vertical scroll is accepted here; a combined value such as 3 (horizontal and
     * vertical) is not equal to 2 and is left to the superclass.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // 2 is the vertical scroll axis
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                  View target, int dxConsumed, int dyConsumed,
                  int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout,
                child, target,
                dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed);

        final boolean visible = child.getVisibility() == View.VISIBLE;

        // Hide is skipped while animating, so scroll events arriving during the animation don't
        // restart it; show has no such check.
        if (dyConsumed > 0 && !animating && visible) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            hide(child);
        } else if (dyConsumed < 0 && !visible) {
            // User scrolled up and the FAB is currently not visible -> show the FAB
            show(child);
        }
    }

    /**
     * Animates scale and alpha to 0 and sets GONE only on completion; a cancelled animation clears
     * the flag but leaves the view VISIBLE, so a later scroll down can hide it again.
     */
    private void hide(final FloatingActionButton view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewCompat.animate(view)
                    .scaleX(0f)
                    .scaleY(0f)
                    .alpha(0f)
                    .setInterpolator(interpolator)
                    .withLayer()
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            animating = false;
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                            animating = false;
                        }
                    })
                    .start();
        } else {
            // The pre-API-14 path plays fab_fade_out for 200 ms with the same interpolator, and
            // its listener mirrors the property-animation path.
            final Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fab_fade_out);
            animation.setInterpolator(interpolator);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }
    }

    private void show(final FloatingActionButton view) {
        // Visibility is set first because a GONE view would not draw the animation.
        view.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Animates scale and alpha back to 1 from wherever hide left them. setListener(null)
            // drops the hide listener, which ViewCompat keeps on the view, so the end of this
            // animation neither sets GONE nor touches animating.
            ViewCompat.animate(view)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setInterpolator(interpolator)
                    .withLayer()
                    .setListener(null)
                    .start();
        } else {
            // The old-API fade-in only plays an animation; the view was already made VISIBLE
            // above.
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fab_fade_in);
            animation.setDuration(200);
            animation.setInterpolator(interpolator);
            view.startAnimation(animation);
        }

    }
}
