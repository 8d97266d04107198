/*
 * Holds a pair of horizontal and vertical scale factors that both start at 1 and are replaced
 * together by set. isDefault tests for that unscaled state. toString joins the two factors with an
 * x, so 2 and 3 print as 2.0x3.0.
 */
package com.airbnb.lottie.model;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ScaleXY {
  private float scaleX = 1f;
  private float scaleY = 1f;


  /**
   * Returns this so calls can be chained.
   */
  public ScaleXY set(float scaleX, float scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    return this;
  }

  public float getScaleX() {
    return scaleX;
  }

  public float getScaleY() {
    return scaleY;
  }

  /**
   * Exact float comparison: true only when both factors are exactly 1.
   */
  public boolean isDefault() {
    return scaleX == 1f && scaleY == 1f;
  }

  @Override
  public String toString() {
    return getScaleX() + "x" + getScaleY();
  }
}
