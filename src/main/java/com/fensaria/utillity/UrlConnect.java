/*
 * Static bridge between the native game and Java. It keeps the running GameActivity for lookups
 * that need a Context, builds device strings, and forwards purchase outcomes to NativeGame.
 */
package com.fensaria.utillity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.fensaria.greatsolitaire.GameActivity;

import standin.NativeGame;

/**
 * The Java side's bridge to the native game: the running activity, the device details that the
 * pay server gets, and the outcome of a purchase for the game (on the game view's GL thread).
 */
public class UrlConnect {
	/**
	 * Stays null until GameActivity.onCreate sets it, so getMacAddr needs that call first.
	 */
	private static GameActivity curActivity;

	public static void setCurActivity(GameActivity activity) {
		curActivity = activity;
	}

	public static GameActivity getCurActivity() {
		return curActivity;
	}

	public static String getMacAddr() {
		// Uses the application context, so the WifiManager does not hold on to the activity.
		WifiManager wifi = (WifiManager) curActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public static String getDeviceDetail() {
		// Maker, model and OS release joined by spaces, with the word "Android" before the
		// release.
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	public static void setBuyProduct(String sku, String type) {
		// Passes the outcome straight to NativeGame on the calling thread.
		NativeGame.buyProduct(sku, type);
	}

	public static void setBuyCancelOrFail(String sku) {
		NativeGame.buyCancelOrFail(sku);
	}
}
