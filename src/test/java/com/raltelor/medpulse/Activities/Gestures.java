package com.raltelor.medpulse.Activities;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.view.ViewGroup;

import java.lang.reflect.Method;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Finger gestures dispatched to a view as the touch screen would. */
final class Gestures {

    private Gestures() {
    }

    private static void send(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags a finger from the top of the view down by half its height. */
    static void pullDown(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        send(view, down, MotionEvent.ACTION_DOWN, x, 10);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            send(view, down, MotionEvent.ACTION_MOVE, x, 10 + i * view.getHeight() / 20f);
        }
        send(view, down, MotionEvent.ACTION_UP, x, 10 + view.getHeight() / 2f);
    }

    /**
     * Ends the view animations running on the children of the group, as a frame past their end
     * would: Robolectric runs their transformation but never calls View.onAnimationEnd, which
     * e.g. SwipeRefreshLayout's spinner waits for before it reports a refresh.
     */
    static void endAnimations(ViewGroup group) throws Exception {
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getAnimation() != null) {
                onAnimationEnd.invoke(group.getChildAt(i));
            }
        }
    }

    /**
     * Long-presses the view's centre, then drags it a quarter past the target's centre (so that
     * it passes the target's edge) and lifts.
     */
    static void longPressDrag(View parent, View view, View target) {
        long down = SystemClock.uptimeMillis();
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        float toX = x + 1.25f * (target.getLeft() + target.getWidth() / 2f - x);
        float toY = y + 1.25f * (target.getTop() + target.getHeight() / 2f - y);
        send(parent, down, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        for (int i = 1; i <= 10; i++) {
            send(parent, down, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        send(parent, down, MotionEvent.ACTION_UP, toX, toY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Clicks the row of the list that shows the text (a direct child of a RecyclerView). */
    static void clickRow(View root, String text) {
        View view = find(root, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
