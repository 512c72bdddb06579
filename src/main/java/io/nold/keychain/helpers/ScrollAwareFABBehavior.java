/*
 * Hides the floating action button when content under a CoordinatorLayout scrolls down and shows
 * it again on scroll up. onStartNestedScroll accepts every nested scroll, so each one reaches
 * onNestedScroll. That method logs the scroll delta and the current visibility, then hides or
 * shows the button by the sign of dyConsumed.
 */
package io.nold.keychain.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.nold.log.LogHelper;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    /**
     * This (Context, AttributeSet) signature lets CoordinatorLayout create the behavior when a
     * layout names it in layout_behavior.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
    }

    /**
     * Any RecyclerView sibling counts as a layout dependency.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, final FloatingActionButton child,
                     View dependency) {
        return dependency instanceof RecyclerView;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                  View target, int dxConsumed, int dyConsumed,
                  int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout,
                child, target,
                dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed);
        LogHelper.logInfo(this.getClass(), "dyConsumed: %d, visibility: %s", dyConsumed,
                child.getVisibility() == View.VISIBLE ? "visible" : "not visible");
        if (dyConsumed > 0
                && child.getVisibility() == View.VISIBLE) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                // Leaves the button INVISIBLE once the hide animation ends; the scroll-up branch
                // tests only for not VISIBLE, so it can still show it again.
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0
                && child.getVisibility() != View.VISIBLE) {
            // User scrolled up and the FAB is currently not visible -> show the FAB
            child.show();
        }
    }

    /**
     * Accepting every axis also delivers horizontal scrolls, but with dyConsumed 0 they match
     * neither branch.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        return true;
    }
}
