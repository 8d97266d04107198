/*
 * Names the two HTTP verbs a request can use, GET and POST.
 */
package com.velbetro.langren.engine.networkutil.basehttp;

public enum CallMethod {
	GET, POST;
}
