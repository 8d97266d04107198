package com.airbnb.lottie.d;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class c {
  private float a = 1f;
  private float b = 1f;


  /**
   * Returns this so calls can be chained.
   */
  public c a(float scaleX, float scaleY) {
    this.a = scaleX;
    this.b = scaleY;
    return this;
  }

  public float a() {
    return a;
  }

  public float b() {
    return b;
  }

  /**
   * Exact float comparison: true only when both factors are exactly 1.
   */
  public boolean c() {
    return a == 1f && b == 1f;
  }

  @Override
  public String toString() {
    return a() + "x" + b();
  }
}
