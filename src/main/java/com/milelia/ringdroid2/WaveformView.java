/*
 * Turns a SoundFile's frame gains into levels from 0 to 1, then into per-pixel column heights for
 * the current zoom, and draws the columns that fall between offset and offset plus the view width.
 * Selection, offset and playback position are all pixel indices at the current zoom; only rescale
 * converts them when the zoom changes. recomputeHeights must follow setSoundFile before anything
 * is drawn. Touches go to a GestureDetector first, so a fling is reported in place of the drag
 * end.
 */
package com.milelia.ringdroid2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the frame levels of a SoundFile, one column a pixel, at a zoom level of 0.5 to 8 pixels a
 * frame, with the selection, the scroll offset and the play cursor given in pixels.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void onDragStart(float x);

        void onDragMove(float x);

        void onDragEnd();

        void onFling(float x);

        void onLayoutChanged();
    }

    /**
     * Indexed by zoomLevel; the default level 1 draws one pixel per frame.
     */
    private static final double[] PIXELS_PER_FRAME = {0.5, 1, 2, 4, 8};

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;

    private WaveformListener listener;
    private double framesPerSecond = 1;
    private double[] levels;   // per frame, 0..1
    private double[] heights;  // per pixel at the current zoom level, 0..1
    private int zoomLevel = 1;
    private float density = 1f;
    private int selectionStart;
    private int selectionEnd;
    /**
     * The pixel index shown at the view's left edge.
     */
    private int offset;
    /**
     * -1 matches no pixel index, so no cursor is drawn.
     */
    private int playbackPos = -1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        selectedPaint.setColor(Color.rgb(64, 160, 255));
        unselectedPaint.setColor(Color.rgb(128, 128, 128));
        borderPaint.setColor(Color.WHITE);
        playbackPaint.setColor(Color.rgb(255, 200, 0));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (listener != null) {
                    listener.onFling(vx);
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    /** Takes the frame levels: each gain scaled between the file's lowest and highest sounding gain. */
    public void setSoundFile(SoundFile soundFile) {
        // For example, 44100 Hz with 1152 samples per frame gives about 38.28 frames per second.
        framesPerSecond = (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
        int n = soundFile.getNumFrames();
        int[] gains = soundFile.getFrameGains();
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int i = 0; i < n; i++) {
            // Gains of 0 mark frames without bits and are left out of the range.
            if (gains[i] > 0) {
                min = Math.min(min, gains[i]);
                max = Math.max(max, gains[i]);
            }
        }
        levels = new double[n];
        for (int i = 0; i < n; i++) {
            // For example, with min 60 and max 100, gain 60 becomes 1/41 and gain 100 becomes 1.
            // Silent frames stay 0, and if every gain is 0 the unused min never enters the
            // formula.
            levels[i] = gains[i] == 0 ? 0 : (gains[i] - min + 1.0) / (max - min + 1.0);
        }
        // Heights must be rebuilt for the new levels, so isInitialized stays false until
        // recomputeHeights runs.
        heights = null;
    }

    public boolean isInitialized() {
        return heights != null;
    }

    /** Builds the column heights of the current zoom level; density sets the line widths. */
    public void recomputeHeights(float density) {
        this.density = density;
        borderPaint.setStrokeWidth(density);
        playbackPaint.setStrokeWidth(2 * density);
        if (levels == null) {
            return;
        }
        // Each pixel takes the loudest frame it covers. At 0.5 pixels per frame, x 3 covers frames
        // 6 and 7; at 2 pixels per frame, x 3 shows frame 1 alone.
        double ppf = PIXELS_PER_FRAME[zoomLevel];
        int width = (int) (levels.length * ppf);
        heights = new double[width];
        for (int x = 0; x < width; x++) {
            int first = (int) (x / ppf);
            // When a frame spans several pixels, (x + 1) / ppf - 1 falls below first, so max keeps
            // the single frame.
            int last = Math.max(first, (int) ((x + 1) / ppf) - 1);
            for (int f = first; f <= last && f < levels.length; f++) {
                heights[x] = Math.max(heights[x], levels[f]);
            }
        }
    }

    public int maxPos() {
        return heights == null ? 0 : heights.length;
    }

    public int secondsToFrames(double seconds) {
        // Adding 0.5 before the cast rounds to the nearest whole number instead of truncating.
        return (int) (seconds * framesPerSecond + 0.5);
    }

    public int secondsToPixels(double seconds) {
        return (int) (seconds * framesPerSecond * PIXELS_PER_FRAME[zoomLevel] + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        return pixels / (framesPerSecond * PIXELS_PER_FRAME[zoomLevel]);
    }

    public int millisecsToPixels(int msecs) {
        return secondsToPixels(msecs / 1000.0);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000 + 0.5);
    }

    public void setParameters(int start, int end, int offset) {
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
    }

    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        // Clamps to 0 through 4, so an out-of-range level picks the nearest end.
        this.zoomLevel = Math.max(0, Math.min(zoomLevel, PIXELS_PER_FRAME.length - 1));
    }

    public boolean canZoomIn() {
        return zoomLevel < PIXELS_PER_FRAME.length - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            rescale(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            rescale(zoomLevel - 1);
        }
    }

    /** Changes the zoom level keeping the selection and the view's centre on the same sound. */
    private void rescale(int newLevel) {
        // For example, going from level 1 to level 2 with width 400 and offset 100 gives centre
        // 300, which becomes 600, so the new offset is 400 and the same sound stays in the middle.
        double ratio = PIXELS_PER_FRAME[newLevel] / PIXELS_PER_FRAME[zoomLevel];
        int centre = offset + getMeasuredWidth() / 2;
        selectionStart = (int) (selectionStart * ratio);
        selectionEnd = (int) (selectionEnd * ratio);
        // The offset is clamped at 0, so near the start the centre cannot be kept.
        offset = Math.max(0, (int) (centre * ratio) - getMeasuredWidth() / 2);
        zoomLevel = newLevel;
        // Heights are stored per pixel, so they must be rebuilt for the new zoom before the
        // redraw.
        recomputeHeights(density);
        invalidate();
    }

    /** Drops the levels; the time conversions stay. */
    public void release() {
        levels = null;
        heights = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        // The detector consumes the up event only when a fling is detected, so onDragEnd then does
        // not run.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onDragStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onDragMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onDragEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights != null) {
            int width = getMeasuredWidth();
            float centre = getMeasuredHeight() / 2f;
            // Stops at the view's width or at the last column, whichever comes first.
            for (int x = 0; x < width && offset + x < heights.length; x++) {
                int i = offset + x;
                // The half-height is shrunk by 2 * density so the tallest columns leave a small
                // margin at the top and bottom.
                float half = (float) (heights[i] * (centre - 2 * density));
                // The selection is coloured over the half-open range from start up to end, but
                // border lines are drawn at both start and end.
                Paint paint = i >= selectionStart && i < selectionEnd ? selectedPaint : unselectedPaint;
                canvas.drawLine(x, centre - half, x, centre + half + 1, paint);
                if (i == selectionStart || i == selectionEnd) {
                    canvas.drawLine(x, 0, x, getMeasuredHeight(), borderPaint);
                }
                if (i == playbackPos) {
                    canvas.drawLine(x, 0, x, getMeasuredHeight(), playbackPaint);
                }
            }
        }
        if (listener != null) {
            // Called on every draw, even before heights exist.
            listener.onLayoutChanged();
        }
    }
}
