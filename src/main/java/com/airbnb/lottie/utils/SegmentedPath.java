/*
 * Builds a drawing as a list of separate Path objects, one per line or cubic, instead of one
 * combined Path. moveTo only moves the shared current point and adds no segment, so a sequence
 * should begin with moveTo, or the first segment starts at (0, 0). Each lineTo or cubicTo adds one
 * segment that starts at the current point, then moves the current point to that segment's end.
 */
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
public class SegmentedPath {
  /**
   * Segments in the order they were added. Nothing here removes one.
   */
  private final List<Path> segments = new ArrayList<>();

  /** Records the current point as we build out the path. */
  private final PointF currentPoint = new PointF();

  public void moveTo(float x, float y) {
    currentPoint.set(x, y);
  }

  public void lineTo(float x, float y) {
    Path p = new Path();

    // avoid a zero-length line segment
    if (currentPoint.x == x && currentPoint.y == y) {
      // A line to the current point is nudged by 0.01 on both axes so no segment has zero length.
      // The nudged point becomes the new current point.
      x += .01f;
      y += .01f;
    }
    p.moveTo(currentPoint.x, currentPoint.y);
    p.lineTo(x, y);

    segments.add(p);
    currentPoint.set(x, y);
  }

  public void cubicTo(
      float x1, float y1,
      float x2, float y2,
      float x3, float y3) {

    Path p = new Path();
    // The curve starts at the current point, and its end point becomes the start of the next
    // segment.
    p.moveTo(currentPoint.x, currentPoint.y);
    p.cubicTo(x1, y1, x2, y2, x3, y3);
    segments.add(p);
    currentPoint.set(x3, y3);
  }

  public Path getSegment(int index) {
    // Valid indexes run from 0 to getSegmentCount() - 1. Any other index throws
    // IndexOutOfBoundsException from the list.
    return segments.get(index);
  }

  public int getSegmentCount() {
    return segments.size();
  }

  public boolean hasSegments() {
    return !segments.isEmpty();
  }
}
