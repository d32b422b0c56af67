package com.fyber.inneractive.sdk.external;

/** Stand-in for the Fyber SDK's InneractiveUserConfig: user targeting for a request. */
public class InneractiveUserConfig {
	public enum Gender { MALE, FEMALE }

	public void setGender(Gender gender) {}

	public void setAge(int age) {}
}
