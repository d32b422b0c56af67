package com.inmobi.commons.core.utilities;

/** Stand-in for the InMobi SDK's internal Logger: the log-level switch, which does nothing here. */
public class Logger {
	public enum InternalLogLevel { INTERNAL }

	public static void a(InternalLogLevel level) {}
}
