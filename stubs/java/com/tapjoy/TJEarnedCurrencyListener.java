package com.tapjoy;

/** Stand-in for the Tapjoy SDK's TJEarnedCurrencyListener. */
public interface TJEarnedCurrencyListener {
	void onEarnedCurrency(String currencyName, int amount);
}
