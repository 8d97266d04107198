/*
 * Shares one request timeout value, 15, named as seconds.
 */
package com.velbetro.langren.engine.networkutil.basehttp;

public interface TimeoutConstants {
	public static final long TIMEOUT_SECONDS = 15;
}
