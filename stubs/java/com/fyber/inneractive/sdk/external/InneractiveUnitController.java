package com.fyber.inneractive.sdk.external;

/** Stand-in for the Fyber SDK's unit controller type: knows the spot it was added to. */
public abstract class InneractiveUnitController {
	volatile InneractiveAdSpot spot;
}
