package com.adcolony.sdk;

/** Stand-in for the AdColony SDK's AdColonyZone: the zone an unfilled request named. */
public class AdColonyZone {
	AdColonyZone(String zoneId) {}
}
