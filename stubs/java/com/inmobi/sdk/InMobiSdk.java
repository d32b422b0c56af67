package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;

import org.json.JSONObject;

/**
 * Stand-in for the InMobi SDK's InMobiSdk: accepts init, consent and targeting settings. Ads carry
 * no content here, so nothing reads them, and loads do not wait for init.
 */
public final class InMobiSdk {
	public enum LogLevel { DEBUG }

	public enum Gender { MALE, FEMALE }

	private InMobiSdk() {}

	public static void init(Context context, String accountId) {}

	public static void init(Context context, String accountId, JSONObject consent) {}

	public static void setLogLevel(LogLevel level) {}

	public static void setLocation(Location location) {}

	public static void setGender(Gender gender) {}

	public static void setAge(int age) {}

	public static void updateGDPRConsent(JSONObject consent) {}
}
