// Stand-in for SwipeLayout (ru.rambler.android:swipe-layout), which no registry serves: a
// FrameLayout whose surface child is dragged sideways to bring in a panel. The child with
// layout_gravity "left" is the left panel, laid out just left of the surface and brought in by a
// swipe to the right; the one with layout_gravity "right" is the right panel, laid out just right
// of the surface; the child without horizontal gravity is the surface. The children move at most
// the panel's width (the clamp). On release they stay open at the panel's edge (sticky edge) when
// moved past half the panel's width, else they slide back.
package ru.rambler.libs.swipe_layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    /** isLeft: true when the left panel is being uncovered (the surface moves right). */
    public interface OnSwipeListener {

        void onBeginSwipe(SwipeLayout swipeLayout, boolean isLeft);

        void onSwipeClampReached(SwipeLayout swipeLayout, boolean isLeft);

        void onLeftStickyEdge(SwipeLayout swipeLayout, boolean isLeft);

        void onRightStickyEdge(SwipeLayout swipeLayout, boolean isLeft);
    }

    private final int touchSlop;
    private OnSwipeListener listener;
    private boolean leftSwipeEnabled = true;

    private float downX;
    private float downY;
    private float startOffset;
    private boolean swiping;
    private boolean clampReached;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    /** false keeps the left panel covered. */
    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
        if (!enabled && getOffset() > 0) {
            setOffset(0);
        }
    }

    private void touchDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        startOffset = getOffset();
        swiping = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    beginSwipe(dx);
                }
                return swiping;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!swiping && Math.abs(dx) > touchSlop) {
                    beginSwipe(dx);
                }
                if (swiping) {
                    move(startOffset + dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    release();
                }
                swiping = false;
                return true;
            default:
                return false;
        }
    }

    private void beginSwipe(float dx) {
        swiping = true;
        clampReached = false;
        // follow the finger from where the swipe began
        downX += dx > 0 ? touchSlop : -touchSlop;
        getParent().requestDisallowInterceptTouchEvent(true);
        if (listener != null) {
            listener.onBeginSwipe(this, dx > 0);
        }
    }

    /**
     * The clamp in this stub is always the panel's width, and release() always uses half of that
     * width as the sticky threshold. The library lets each panel set these values through its
     * app:clamp and app:sticky attributes.
     */
    private void move(float offset) {
        View left = panel(Gravity.LEFT);
        View right = panel(Gravity.RIGHT);
        float max = left != null && leftSwipeEnabled ? left.getWidth() : 0;
        float min = right != null ? -right.getWidth() : 0;
        float clamped = Math.max(min, Math.min(max, offset));
        setOffset(clamped);
        boolean atClamp = clamped != 0 && (clamped == max || clamped == min);
        if (atClamp && !clampReached && listener != null) {
            listener.onSwipeClampReached(this, clamped > 0);
        }
        clampReached = atClamp;
    }

    private void release() {
        float offset = getOffset();
        View left = panel(Gravity.LEFT);
        View right = panel(Gravity.RIGHT);
        if (offset > 0 && left != null && offset >= left.getWidth() / 2f) {
            animateOffset(left.getWidth());
            if (listener != null) {
                listener.onLeftStickyEdge(this, offset > startOffset);
            }
        } else if (offset < 0 && right != null && -offset >= right.getWidth() / 2f) {
            animateOffset(-right.getWidth());
            if (listener != null) {
                listener.onRightStickyEdge(this, offset > startOffset);
            }
        } else {
            animateOffset(0);
        }
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    private void animateOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).animate().translationX(offset).setDuration(150).start();
        }
    }

    private float getOffset() {
        View surface = surface();
        return surface != null ? surface.getTranslationX() : 0;
    }

    private void setOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.animate().cancel();
            child.setTranslationX(offset);
        }
    }

    /** Moves the panels out beside the surface. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = surface();
        View leftPanel = panel(Gravity.LEFT);
        View rightPanel = panel(Gravity.RIGHT);
        if (leftPanel != null) {
            int edge = surface != null ? surface.getLeft() : getPaddingLeft();
            leftPanel.offsetLeftAndRight(edge - leftPanel.getRight());
        }
        if (rightPanel != null) {
            int edge = surface != null ? surface.getRight() : getWidth() - getPaddingRight();
            rightPanel.offsetLeftAndRight(edge - rightPanel.getLeft());
        }
    }

    private View panel(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (horizontalGravity(child) == gravity) {
                return child;
            }
        }
        return null;
    }

    private View surface() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int g = horizontalGravity(child);
            if (g != Gravity.LEFT && g != Gravity.RIGHT) {
                return child;
            }
        }
        return null;
    }

    /**
     * Panels are told apart here by FrameLayout's android:layout_gravity. The library reads its
     * own app:gravity attribute instead, which takes left, right or center, and it needs center on
     * the surface.
     */
    private int horizontalGravity(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }
}
