package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy SDK's Tapjoy: connect succeeds with a non-empty SDK key and fails
 * without one; placements come from getPlacement. No currency service, so balance lookups fail and
 * no currency is earned. Callbacks are posted to the main looper.
 */
public class Tapjoy {
	private static volatile boolean connected;

	public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
		post(() -> {
			if (sdkKey == null || sdkKey.isEmpty()) {
				listener.onConnectFailure();
			} else {
				connected = true;
				listener.onConnectSuccess();
			}
		});
		return true;
	}

	public static boolean isConnected() {
		return connected;
	}

	public static void setActivity(Activity activity) {
	}

	public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
		return new TJPlacement(name, listener);
	}

	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
		post(() -> listener.onGetCurrencyBalanceResponseFailure("no currency service"));
	}

	public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
