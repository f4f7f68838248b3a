/*
 * Stand-in for the SlidingMenu library's SlidingMenu (not served): a FrameLayout with the content
 * on top and, behind it, a left menu (set through SlidingFragmentActivity.setBehindContentView)
 * and a right one (setSecondaryMenu), each behind-width wide. showMenu/showSecondaryMenu make that
 * menu visible and move the content aside by the behind width, with the shadow drawn at the
 * content's edge; showContent hides both. isMenuShowing() is true while either menu shows,
 * isSecondaryMenuShowing() only for the right one. With TOUCHMODE_MARGIN a swipe from the left
 * edge (or, in LEFT_RIGHT mode, from the right edge) opens that menu; while a menu shows, a tap on
 * the content closes it. There is no slide animation, so the fade degree is only accepted.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;

    private static final int NONE = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    private final FrameLayout menu;
    private final FrameLayout secondaryMenu;
    private final FrameLayout content;
    private final int touchSlop;
    private final int margin;
    private int mode;
    private int touchModeAbove;
    private int shadowWidth;
    private Drawable shadow;
    private Drawable secondaryShadow;
    private int behindWidth;
    private int showing = NONE;
    private int swipeFrom = NONE;
    private boolean closing;
    private float downX;

    public SlidingMenu(Context context) {
        super(context);
        menu = frame(Gravity.LEFT);
        secondaryMenu = frame(Gravity.RIGHT);
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        margin = Math.round(32 * getResources().getDisplayMetrics().density);
        behindWidth = getResources().getDisplayMetrics().widthPixels * 3 / 4;
    }

    private FrameLayout frame(int gravity) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setId(View.generateViewId());
        frame.setVisibility(GONE);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
        return frame;
    }

    /** The content, put in by SlidingFragmentActivity.setContentView. */
    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view);
    }

    /** The left menu, put in by SlidingFragmentActivity.setBehindContentView. */
    public void setMenu(View view) {
        menu.removeAllViews();
        menu.addView(view);
    }

    public void setSecondaryMenu(int layoutRes) {
        secondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, secondaryMenu, true);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int dimenRes) {
        shadowWidth = getResources().getDimensionPixelSize(dimenRes);
        invalidate();
    }

    public void setShadowDrawable(int drawableRes) {
        shadow = getResources().getDrawable(drawableRes);
        invalidate();
    }

    public void setSecondaryShadowDrawable(int drawableRes) {
        secondaryShadow = getResources().getDrawable(drawableRes);
        invalidate();
    }

    public void setBehindWidthRes(int dimenRes) {
        behindWidth = getResources().getDimensionPixelSize(dimenRes);
        show(showing);
    }

    public void setFadeDegree(float degree) {
    }

    public boolean isMenuShowing() {
        return showing != NONE;
    }

    public boolean isSecondaryMenuShowing() {
        return showing == RIGHT;
    }

    public void showMenu() {
        show(LEFT);
    }

    public void showSecondaryMenu() {
        show(RIGHT);
    }

    public void showContent() {
        show(NONE);
    }

    private void show(int which) {
        showing = which;
        menu.getLayoutParams().width = behindWidth;
        secondaryMenu.getLayoutParams().width = behindWidth;
        menu.setVisibility(which == LEFT ? VISIBLE : GONE);
        secondaryMenu.setVisibility(which == RIGHT ? VISIBLE : GONE);
        content.setTranslationX(which == LEFT ? behindWidth : which == RIGHT ? -behindWidth : 0);
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                swipeFrom = NONE;
                // while a menu shows, a touch on the content (beside the menu) closes it
                closing = showing == LEFT ? downX >= behindWidth : showing == RIGHT && downX <= getWidth() - behindWidth;
                if (showing == NONE && touchModeAbove == TOUCHMODE_MARGIN) {
                    swipeFrom = downX <= margin ? LEFT : mode == LEFT_RIGHT && downX >= getWidth() - margin ? RIGHT : NONE;
                }
                return closing;
            case MotionEvent.ACTION_MOVE:
                return swipeFrom != NONE && swiped(event);
            default:
                return false;
        }
    }

    private boolean swiped(MotionEvent event) {
        return (swipeFrom == LEFT ? event.getX() - downX : downX - event.getX()) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return closing || swipeFrom != NONE;
            case MotionEvent.ACTION_MOVE:
                if (swipeFrom != NONE && swiped(event)) {
                    show(swipeFrom);
                    swipeFrom = NONE;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (closing) {
                    showContent();
                }
                closing = false;
                swipeFrom = NONE;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Drawable edge = showing == LEFT ? shadow : showing == RIGHT ? secondaryShadow : null;
        if (edge != null) {
            int left = showing == LEFT ? behindWidth - shadowWidth : getWidth() - behindWidth;
            edge.setBounds(left, 0, left + shadowWidth, getHeight());
            edge.draw(canvas);
        }
    }
}
