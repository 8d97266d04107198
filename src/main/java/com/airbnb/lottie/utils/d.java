package com.airbnb.lottie.utils;

import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each segment as its own Path, each starting where the previous one ended.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class d {
  private final List<Path> a = new ArrayList<>();

  /** Records the current point as we build out the path. */
  private final PointF b = new PointF();

  public void a(float x, float y) {
    b.set(x, y);
  }

  public void b(float x, float y) {
    Path p = new Path();

    // avoid a zero-length line segment
    if (b.x == x && b.y == y) {
      // A line to the current point is nudged by 0.01 on both axes so no segment has zero length.
      // The nudged point becomes the new current point.
      x += .01f;
      y += .01f;
    }
    p.moveTo(b.x, b.y);
    p.lineTo(x, y);

    a.add(p);
    b.set(x, y);
  }

  public void a(
      float x1, float y1,
      float x2, float y2,
      float x3, float y3) {

    Path p = new Path();
    // The curve starts at the current point, and its end point becomes the start of the next
    // segment.
    p.moveTo(b.x, b.y);
    p.cubicTo(x1, y1, x2, y2, x3, y3);
    a.add(p);
    b.set(x3, y3);
  }

  public Path a(int index) {
    return a.get(index);
  }

  public int a() {
    return a.size();
  }

  public boolean b() {
    return !a.isEmpty();
  }
}
