// Stand-in for DragLinearLayout (com.jmedeisis:draglinearlayout), which no registry serves: a
// vertical LinearLayout whose children, once registered with setViewDraggable, can be dragged by
// their handle. While dragged a child follows the finger; when its leading edge passes the middle
// of the neighbour it moves towards, the two swap places in the child order.
package com.jmedeisis.draglinearlayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class DragLinearLayout extends LinearLayout {

    private View dragged;
    private float downRawY;
    private float dragDy;
    private int startTop;   // the dragged child's layout top when the drag began
    private int dragTop;    // its layout top once the swaps so far are laid out

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** child: a direct child of this layout; handle: the view inside it that starts a drag. */
    @SuppressLint("ClickableViewAccessibility")
    public void setViewDraggable(View child, View handle) {
        handle.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (dragged != null) {
                        return false;
                    }
                    startDrag(child, event.getRawY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragged == child) {
                        drag(event.getRawY() - downRawY);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragged == child) {
                        endDrag();
                    }
                    return true;
                default:
                    return false;
            }
        });
    }

    private void startDrag(View child, float rawY) {
        dragged = child;
        downRawY = rawY;
        startTop = child.getTop();
        dragTop = startTop;
        dragDy = 0;
        child.setTranslationZ(8 * getResources().getDisplayMetrics().density);
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void drag(float dy) {
        dragDy = dy;
        float top = startTop + dy;
        int index = indexOfChild(dragged);
        while (index < getChildCount() - 1 && top > dragTop + extent(getChildAt(index + 1)) / 2f) {
            // the neighbour below moves up into the dragged child's place
            View below = getChildAt(index + 1);
            removeViewAt(index + 1);
            addView(below, index);
            dragTop += extent(below);
            index++;
        }
        while (index > 0 && top < dragTop - extent(getChildAt(index - 1)) / 2f) {
            // the neighbour above moves down below the dragged child
            View above = getChildAt(index - 1);
            removeViewAt(index - 1);
            addView(above, index);
            dragTop -= extent(above);
            index--;
        }
        dragged.setTranslationY(top - dragged.getTop());
    }

    private void endDrag() {
        dragged.setTranslationY(0);
        dragged.setTranslationZ(0);
        dragged = null;
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (dragged != null) {
            // keep the dragged child under the finger after a swap moved its layout position
            dragged.setTranslationY(startTop + dragDy - dragged.getTop());
        }
    }

    /** The vertical space a child takes: its height and margins. */
    private static int extent(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return child.getHeight() + lp.topMargin + lp.bottomMargin;
    }
}
