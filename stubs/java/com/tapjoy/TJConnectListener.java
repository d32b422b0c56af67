package com.tapjoy;

/** Stand-in for the Tapjoy SDK's TJConnectListener. */
public interface TJConnectListener {
	void onConnectSuccess();
	void onConnectFailure();
}
