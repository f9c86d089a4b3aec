/*
 * Turns touches, key presses, focus changes and layout changes on a selection marker into calls on
 * one MarkerListener. A touch-down takes focus before the drag starts, so the left and right keys
 * then step that marker. Each key-down reports a step, and each key-up reports the end of
 * scrolling. Without a listener, the view behaves as a plain ImageView.
 */
package com.milelia.ringdroid2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A selection marker: dragged by touch, or stepped by the left and right keys while it has focus,
 * with a step that grows while the key is held.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void onMarkerDragStart(MarkerView marker, float x);

        void onMarkerDragMove(MarkerView marker, float x);

        void onMarkerFocus(MarkerView marker);

        void onMarkerLostFocus(MarkerView marker);

        void onMarkerLeft(MarkerView marker, int pixels);

        void onMarkerRight(MarkerView marker, int pixels);

        void onStopScroll();

        void onMarkerMoved();

        void onMarkerIdle(MarkerView marker);
    }

    /**
     * Caps the key step. The first press moves 1 pixel and each repeat adds one, so the step
     * reaches 20 at the 19th repeat and stays there.
     */
    private static final int MAX_STEP = 20;

    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable so that a touched marker can take focus and receive the arrow keys.
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, touches get the ImageView default handling.
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Focus is taken first, so onMarkerFocus arrives before onMarkerDragStart, and
                // later arrow keys go to this marker.
                requestFocus();
                // Raw screen x is passed because the marker itself moves during the drag, so an x
                // relative to the view would shift under the finger.
                listener.onMarkerDragStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerDragMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the drag the same way a lift does.
                listener.onMarkerIdle(this);
                break;
        }
        // Every event is consumed while a listener is set, so the move and up events of the
        // gesture keep coming here.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (listener == null) {
            return;
        }
        if (gainFocus) {
            listener.onMarkerFocus(this);
        } else {
            listener.onMarkerLostFocus(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener != null
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // For example, the first press gives 1, the fifth repeat gives 6, and a long hold
            // stays at MAX_STEP.
            int step = Math.min(1 + event.getRepeatCount(), MAX_STEP);
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.onMarkerLeft(this, step);
            } else {
                listener.onMarkerRight(this, step);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (listener != null
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Releasing either arrow tells the listener the stepping has ended.
            listener.onStopScroll();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fires only when the layout changed the marker's position or size, not on every layout
        // pass.
        if (changed && listener != null) {
            listener.onMarkerMoved();
        }
    }
}
