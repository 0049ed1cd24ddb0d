package com.aitsuki.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for aitsuki's SwipeLayout: the child without a horizontal layout_gravity is the content; children
 * with layout_gravity start or end are menus kept outside the row until a horizontal drag pulls the content
 * aside. A drag past half a menu opens it, a shorter one closes it.
 */
public class SwipeLayout extends FrameLayout {

    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    private final int mTouchSlop;
    private int mSwipeFlags = LEFT | RIGHT;
    private float mDownX;
    private float mDownY;
    private float mDownOffset;
    private boolean mDragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** LEFT lets the start menu open, RIGHT the end menu; 0 turns swiping off. */
    public void setSwipeFlags(int swipeFlags) {
        mSwipeFlags = swipeFlags;
        closeActiveMenu(false);
    }

    public void closeActiveMenu(boolean animate) {
        setOffset(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setOffset(getOffset());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownOffset = getOffset();
            mDragging = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev)) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!mDragging) {
            return super.onTouchEvent(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        float offset = mDownOffset + ev.getX() - mDownX;
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setOffset(offset);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            View menu = menu(offset > 0 ? Gravity.LEFT : Gravity.RIGHT);
            setOffset(menu != null && Math.abs(offset) > menu.getWidth() / 2f ? Math.signum(offset) * menu.getWidth() : 0);
        }
        return true;
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        if (mSwipeFlags != 0 && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    /** Moves the content by offset (kept within the allowed menu's width) and the menus along with it. */
    private void setOffset(float offset) {
        View start = (mSwipeFlags & LEFT) != 0 ? menu(Gravity.LEFT) : null;
        View end = (mSwipeFlags & RIGHT) != 0 ? menu(Gravity.RIGHT) : null;
        offset = Math.max(end != null ? -end.getWidth() : 0, Math.min(start != null ? start.getWidth() : 0, offset));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = gravity(child);
            child.setTranslationX(offset + (gravity == Gravity.LEFT ? -child.getWidth()
                    : gravity == Gravity.RIGHT ? child.getWidth() : 0));
        }
    }

    private float getOffset() {
        View content = menu(0);
        return content != null ? content.getTranslationX() : 0;
    }

    /** The child whose horizontal gravity is the one given (0: the content). */
    private View menu(int horizontalGravity) {
        for (int i = 0; i < getChildCount(); i++) {
            if (gravity(getChildAt(i)) == horizontalGravity) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int gravity(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == -1) {
            return 0;
        }
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }
}
