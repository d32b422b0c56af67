package com.welrenex.engine;

/**
 * The SDK's version, as sent to networks.
 */
public class CoreValues {

	public static String getCV() {
		return "1.2.7-Northwind";
	}

}
