package com.ironsource.mediationsdk.model;

/** Stand-in for the IronSource SDK's Placement: only the type the rewarded-video callbacks carry. */
public class Placement {
}
