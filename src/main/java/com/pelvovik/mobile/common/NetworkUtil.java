/*
 * Classifies the active connection. getNetworkClass maps ConnectivityManager and TelephonyManager
 * state to a number from -1 to 4, and checkNetworkType turns that number into a label through
 * NAMES.
 */
package com.pelvovik.mobile.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
	/**
	 * Indexed by the getNetworkClass result 0 to 4, so entry order must match those numbers; -1 is
	 * handled before indexing.
	 */
	private static final String[] NAMES = { "unknown", "wifi", "2g", "3g", "4g" };

	/** "none", "wifi", "2g", "3g", "4g" or "unknown". */
	public static String checkNetworkType(Context context) {
		int c = getNetworkClass(context);
		return c == -1 ? "none" : NAMES[c];
	}

	/** -1 without a connection, else the PushMessage.NetworkType number (0 unknown, 1 wifi, 2-4 for 2G-4G). */
	public static int getNetworkClass(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected yet, counts as none.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// Any other transport, such as ethernet or bluetooth, is reported as unknown.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return 0;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 2;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return 3;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return 4;
		// Subtypes not listed above, including NETWORK_TYPE_UNKNOWN, fall back to unknown (0).
		default:
			return 0;
		}
	}
}
