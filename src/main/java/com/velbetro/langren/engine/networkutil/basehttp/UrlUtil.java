package com.velbetro.langren.engine.networkutil.basehttp;

import java.util.Map;

/**
 * Builds request URLs from a base address, a fixed prefix and a per-call path part.
 */
public class UrlUtil {

  public static final String API_PREFIX = "mobilegw/mgw";

  public static final int UNSET = -1;

  /**
   * Not final, so it can be reassigned at runtime, and every later buildUrl call without the
   * gateway.url setting uses the new value.
   */
  public static String BASE_URL = "http://api.example/";

  public enum BizUrlPart {
    GET_USER_INFO("");

    public String part;

    private BizUrlPart(String part) {
      this.part = part;
    }
  }

  /**
   * The server is the one the system property gateway.url names, BASE_URL when it is not set.
   */
  public static String buildUrl(final BizUrlPart part) {
    StringBuilder builder = new StringBuilder(System.getProperty("gateway.url", BASE_URL));
    builder.append(API_PREFIX);
    builder.append(part.part);
    return builder.toString();
  }

  /**
   * A null or empty map returns the bare URL. Otherwise pairs are appended in map iteration order,
   * and keys and values go in as given, e.g. {a=1, b=2} adds "?a=1&b=2".
   */
  public static String buildUrl(final BizUrlPart part, final Map<String, String> params) {
    StringBuilder builder = new StringBuilder(buildUrl(part));
    if (params != null && params.size() != 0) {
      boolean first = true;
      for (String key : params.keySet()) {
        builder.append((first ? "?" : "&") + key + "=" + params.get(key));
        first = false;
      }
    }
    return builder.toString();
  }
}
