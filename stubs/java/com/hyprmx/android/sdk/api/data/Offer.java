package com.hyprmx.android.sdk.api.data;

/** Stand-in for the HyprMX SDK's Offer: only the type its listener callbacks carry. */
public class Offer {
}
