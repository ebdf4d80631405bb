/*
 * STAND-IN for the Samsung device API (com.samsung.util), which only the handsets have. It does not
 * vibrate: it prints what it is asked, so a run or a test can see the request.
 */
package com.samsung.util;

public class Vibration {
	public static boolean isSupported() {
		return true;
	}

	public static void start(int duration, int strength) {
		System.out.println("[device] vibrate " + duration + " ms strength " + strength);
	}
}
