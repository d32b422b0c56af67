package com.tapjoy;

/** Stand-in for the Tapjoy SDK's TJActionRequest: only the type the placement callbacks carry. */
public interface TJActionRequest {
}
