/*
 * Extends the app bar's coordinator behavior so that a fling, which is a non-touch nested scroll,
 * stops once the bar is fully expanded or fully collapsed. Both nested-scroll hooks let the base
 * behavior move the bar first, then check the resulting offset.
 */
package io.nold.keychain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {


    /**
     * The no-argument constructor attaches the behavior in code; the two-argument one is used when
     * a layout declares it.
     */
    public FixAppBarLayoutBehavior() {
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Stops a non-touch nested scroll once the offset has reached either end of the scroll range
    private void fixScrollState(int dyUnconsumed, AppBarLayout abl, View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int offset = getTopAndBottomOffset();
            // Offset 0 means fully expanded and -totalScrollRange fully collapsed. Example: a
            // range of 300, offset -300 and dy 12 stop the fling, because upward scroll has
            // nowhere to go.
            if ((dyUnconsumed < 0 && offset == 0) || (dyUnconsumed > 0 && offset == -abl.getTotalScrollRange())) {
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        fixScrollState(dyUnconsumed, child, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        fixScrollState(dy, child, target, type);
    }

}
