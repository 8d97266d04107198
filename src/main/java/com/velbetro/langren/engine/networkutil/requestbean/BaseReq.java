/*
 * Empty request base type with no fields or methods.
 */
package com.velbetro.langren.engine.networkutil.requestbean;

public class BaseReq {
}
