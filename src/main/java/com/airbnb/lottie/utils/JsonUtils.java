/*
 * Turns org.json values into android PointF points, multiplied by a scale factor.
 * pointFromJsonObject reads an object with "x" and "y" keys, whose values may be boxed numbers of
 * several types or arrays. pointFromJsonArray reads a plain array of at least two numbers. Both
 * rethrow JSONException as IllegalArgumentException, so callers only deal with one unchecked error
 * type. The class has no state, and only its static methods are ever used.
 */
package com.airbnb.lottie.utils;

import android.graphics.PointF;
import android.support.annotation.RestrictTo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values deserialized from json might not be floats.
 * They might be "int" or "double".  That is a problem when we try to cast them as Float objects.
 * This handles it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class JsonUtils {

  /**
   * Private, so no instance can be made.
   */
  private JsonUtils() {}

  /**
   * Reads "x" and "y" as Float, Integer, Double or an array whose first element is used. Any other
   * type leaves that coordinate 0. Both are then multiplied by scale, so x 10 with scale 2 gives
   * 20.
   */
  public static PointF pointFromJsonObject(JSONObject object, float scale) {
    PointF pt = new PointF();
    try {
      Object xObj = object.get("x");
      if (xObj instanceof Float) {
        pt.x = (Float) xObj;
      } else if (xObj instanceof Integer) {
        pt.x = (Integer) xObj;
      } else if (xObj instanceof Double) {
        pt.x = ((Double) xObj).floatValue();
      } else if (xObj instanceof JSONArray) {
        // Only the first element of an array value counts. getDouble throws JSONException when
        // that element is missing or not a number, and the catch below turns it into an unchecked
        // error.
        pt.x = (float) ((JSONArray) xObj).getDouble(0);
      }

      Object yObj = object.get("y");
      if (yObj instanceof Float) {
        pt.y = (Float) yObj;
      } else if (yObj instanceof Integer) {
        pt.y = (Integer) yObj;
      } else if (yObj instanceof Double) {
        pt.y = ((Double) yObj).floatValue();
      } else if (yObj instanceof JSONArray) {
        pt.y = (float) ((JSONArray) yObj).getDouble(0);
      }
    } catch (JSONException e) {
      // A missing "x" or "y" key ends up here, rethrown unchecked with the object text attached.
      throw new IllegalArgumentException("Unable to parse point " + object, e);
    }
    // Scaling happens after both reads, so a coordinate left at 0 by an unhandled type stays 0
    // whatever the scale.
    pt.x *= scale;
    pt.y *= scale;
    return pt;
  }

  /**
   * Fewer than two elements is rejected before reading, and elements past the second are ignored.
   * For example, [3, 4] with scale 2 gives (6, 8).
   */
  public static PointF pointFromJsonArray(JSONArray array, float scale) {
    if (array.length() < 2) {
      throw new IllegalArgumentException("Unable to parse point for " + array);
    }
    try {
      return new PointF(
          (float) array.getDouble(0) * scale,
          (float) array.getDouble(1) * scale);
    } catch (JSONException e) {
      throw new IllegalArgumentException("Unable to parse point for " + array, e);
    }
  }
}
