// Stand-in for QMUI arch's SwipeBackLayout (not served): a layout whose content a swipe from the
// left edge closes (finishes the activity) while swipe back is enabled.
package com.qmuiteam.qmui.arch;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    private boolean enableSwipeBack = true;
    private float downX = -1;

    public SwipeBackLayout(Context context) { super(context); }

    public SwipeBackLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setEnableSwipeBack(boolean enable) { enableSwipeBack = enable; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float edge = 20 * getResources().getDisplayMetrics().density;
            downX = enableSwipeBack && ev.getX() < edge ? ev.getX() : -1;
        }
        return downX >= 0 && ev.getX() - downX > getWidth() / 10f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (downX < 0) return super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getX() - downX > getWidth() / 3f && getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
        return true;
    }
}
