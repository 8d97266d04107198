/*
 * Mutable holder that pairs a value with either a String key or an extra of a second type. Each
 * constructor fills only one of key or extra and leaves the other null until its setter is called.
 */
package com.velbetro.langren.engine.networkutil.basehttp;

/**
 * K-V
 */
public class KeyValuePair<T, R> {
  String key;
  T value;
  R extra;

  public KeyValuePair(String key, T value) {
    this.key = key;
    this.value = value;
  }

  public KeyValuePair(T value, R extra) {
    this.value = value;
    this.extra = extra;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }

  public R getExtra() {
    return extra;
  }

  public void setExtra(R extra) {
    this.extra = extra;
  }
}
