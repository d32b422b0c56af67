package com.fyber.inneractive.sdk.external;

/** Stand-in for the Fyber SDK's InneractiveNativeAdUnitController: a native unit with no assets. */
public class InneractiveNativeAdUnitController extends InneractiveUnitController {
}
