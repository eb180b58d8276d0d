// Stand-in for the swipereveallayout library's SwipeRevealLayout: a main view dragged sideways to reveal the view under it.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds two children: the first is the secondary view, the second the main view drawn over it.
 * Dragging the main view away from the secondary view's side reveals it.
 */
public class SwipeRevealLayout extends FrameLayout {

    interface StateListener {
        void onStateChanged(boolean opened);
    }

    private final int touchSlop;
    private int minFlingVelocity = 300;
    private boolean lockDrag;
    private boolean opened;
    private boolean dragging;
    private float downX, downY, startTranslation;
    private VelocityTracker velocityTracker;
    private StateListener stateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Pixels per second above which a released drag opens or closes in its direction. */
    public void setMinFlingVelocity(int velocity) {
        minFlingVelocity = velocity;
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    public void open(boolean animation) {
        moveTo(openOffset(), animation);
        setOpened(true);
    }

    public void close(boolean animation) {
        moveTo(0, animation);
        setOpened(false);
    }

    void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    private void setOpened(boolean opened) {
        if (this.opened != opened) {
            this.opened = opened;
            if (stateListener != null) {
                stateListener.onStateChanged(opened);
            }
        }
    }

    private View mainView() {
        return getChildAt(1);
    }

    /** The main view's shift that fully shows the secondary view: leftwards if that view sits on the right. */
    private float openOffset() {
        View secondary = getChildAt(0);
        // The side is inferred from where the secondary view is laid out, and only sideways drags
        // exist, whereas the library takes the edge from its dragEdge setting, which may also be
        // top or bottom.
        boolean onRight = secondary.getLeft() + secondary.getRight() > getWidth();
        return onRight ? -secondary.getWidth() : secondary.getWidth();
    }

    private void moveTo(float translation, boolean animation) {
        if (animation) {
            mainView().animate().translationX(translation);
        } else {
            mainView().animate().cancel();
            mainView().setTranslationX(translation);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mainView().setTranslationX(opened ? openOffset() : 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (lockDrag) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = mainView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lockDrag) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing under the finger took the touch: keep the rest of the gesture here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    onInterceptTouchEvent(ev);
                }
                if (dragging) {
                    float open = openOffset();
                    float translation = startTranslation + ev.getX() - downX;
                    mainView().setTranslationX(Math.max(Math.min(translation, Math.max(open, 0)), Math.min(open, 0)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float open = openOffset();
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    boolean toOpen = Math.abs(velocity) > minFlingVelocity
                            ? Math.signum(velocity) == Math.signum(open)
                            : Math.abs(mainView().getTranslationX()) > Math.abs(open) / 2;
                    if (toOpen) {
                        open(true);
                    } else {
                        close(true);
                    }
                }
                return true;
        }
        return true;
    }
}
