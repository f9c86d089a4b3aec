/*
 * Draws a row of ten rectangular segments, lighting each one whose index falls below the current
 * level scaled to the segment count. setLevel stores a new level and invalidates the view, so
 * onDraw repaints with it.
 */
package com.google.speech.levelmeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

/**
 * Simulated LED bar chart that represents 0.0 to 1.0 scale.
 */
public final class BarLevelDrawable extends View {
  private double level = 0.1;

  private ShapeDrawable bar;

  final int[] barColors = {
    0xff5555ff, 0xff5555ff,
    0xff00ff00, 0xff00ff00, 0xff00ff00, 0xff00ff00,
    0xffffff00, 0xffffff00,
    0xffff0000, 0xffff0000,
  };

  public BarLevelDrawable(Context context, AttributeSet attrs) {
    super(context, attrs);
    resetLevel();
  }

  private void drawBars(Canvas canvas) {
    // Each slot is a tenth of the view width, less 10 px for the 5 px gap on each side; for
    // example, a 300 px view gives 300 / 10 - 10 = 20 px bars.
    int width = (int) Math.floor(getWidth() / barColors.length) - 10;
    bar = new ShapeDrawable(new RectShape());

    int x = 0;
    for (int i = 0; i < barColors.length; i++) {
      int align = 5;
      x += align;
      // Segment i lights when level * 10 exceeds i + 0.5, so a level of 0.25 gives 2.5, which
      // lights segments 0 and 1 but not segment 2.
      if (level * barColors.length > i + 0.5) {
        // lit segment
        bar.getPaint().setColor(barColors[i]);
      } else {
        // unlit segment
        bar.getPaint().setColor(0xff555555);
      }
      bar.setBounds(x, 10, x + width, 60);
      bar.draw(canvas);
      x += width + align;
    }
  }

  private void resetLevel() {
    level = 0.1;
  }

  public double getLevel() {
    return level;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    this.drawBars(canvas);
  }

  public void setLevel(double level) {
    this.level = level;

    this.invalidate();
  }
}
