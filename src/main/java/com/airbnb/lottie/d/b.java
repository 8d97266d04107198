package com.airbnb.lottie.d;

import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.FloatRange;
import android.support.annotation.RestrictTo;

import com.airbnb.lottie.model.e;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class b {

  /**
   * The path is reset first, so any earlier contents are lost. Each curve entry adds one cubic
   * from the previous end point, and an empty curve list leaves only the moveTo.
   */
  public static void a(e data, Path path) {
    path.reset();
    PointF initialPoint = data.a();
    path.moveTo(initialPoint.x, initialPoint.y);
    for (int i = 0; i < data.b().size(); i++) {
      com.airbnb.lottie.model.b curveData = data.b().get(i);
      path.cubicTo(curveData.a().x, curveData.a().y,
          curveData.b().x, curveData.b().y,
          curveData.c().x, curveData.c().y);
    }
  }

  public static PointF a(PointF p1, PointF p2) {
    return new PointF(p1.x + p2.x, p1.y + p2.y);
  }

  /**
   * Linear interpolation: start 10, end 20 and percentage 0.25 give 12.5.
   */
  public static float a(float start, float end, @FloatRange(from = 0f, to = 1f) float percentage) {
    return start + (percentage * (end - start));
  }
  public static int a(int start, int end, @FloatRange(from = 0f, to = 1f) float percentage) {
    // The cast truncates toward zero, so 0 to 3 at 0.5 gives 1.
    return (int) (start + (percentage * (end - start)));
  }
}
