/*
 * Static, stateless helpers for the drawing code. They build an android Path from ShapeData's
 * start point and cubic curves, add two points into a new PointF without changing either input,
 * and interpolate linearly between float or int values.
 */
package com.airbnb.lottie.utils;

import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.FloatRange;
import android.support.annotation.RestrictTo;

import com.airbnb.lottie.model.CubicCurveData;
import com.airbnb.lottie.model.content.ShapeData;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MiscUtils {

  /**
   * The path is reset first, so any earlier contents are lost. Each curve entry adds one cubic
   * from the previous end point, and an empty curve list leaves only the moveTo.
   */
  public static void getPathFromData(ShapeData data, Path path) {
    path.reset();
    PointF initialPoint = data.getInitialPoint();
    path.moveTo(initialPoint.x, initialPoint.y);
    // Each curve's two control points shape the cubic, and its vertex is where it ends. That
    // vertex is the start of the next curve.
    for (int i = 0; i < data.getCurves().size(); i++) {
      CubicCurveData curveData = data.getCurves().get(i);
      path.cubicTo(curveData.getControlPoint1().x, curveData.getControlPoint1().y,
          curveData.getControlPoint2().x, curveData.getControlPoint2().y,
          curveData.getVertex().x, curveData.getVertex().y);
    }
  }

  public static PointF addPoints(PointF p1, PointF p2) {
    return new PointF(p1.x + p2.x, p1.y + p2.y);
  }

  /**
   * Linear interpolation: start 10, end 20 and percentage 0.25 give 12.5.
   */
  public static float lerp(float start, float end, @FloatRange(from = 0f, to = 1f) float percentage) {
    // The percentage is not clamped here, so 1.5 between 10 and 20 gives 25.
    return start + (percentage * (end - start));
  }
  public static int lerp(int start, int end, @FloatRange(from = 0f, to = 1f) float percentage) {
    // The cast truncates toward zero, so 0 to 3 at 0.5 gives 1.
    return (int) (start + (percentage * (end - start)));
  }
}
