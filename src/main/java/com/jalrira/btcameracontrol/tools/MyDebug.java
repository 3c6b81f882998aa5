/*
 * Compile-time switch that enables the extra diagnostic logging.
 */
package com.jalrira.btcameracontrol.tools;

public final class MyDebug {
	public static final boolean DEBUG = true;
}
