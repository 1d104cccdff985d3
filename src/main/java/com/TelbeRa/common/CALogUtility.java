package com.TelbeRa.common;

/**
 * Logging facade. All the methods are currently no-ops.
 */
public class CALogUtility {

	/**
	 * Every method here discards its arguments, so these calls produce no output.
	 */
	public static void d(String tag, String message) {
	}

	public static void e(String tag, String message) {
	}

	public static void i(String tag, String message) {
	}

	public static void v(String tag, String message) {
	}

	public static void w(String tag, String message) {
	}
}
