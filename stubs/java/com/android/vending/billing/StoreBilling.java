/*
 * Stand-in for the app store's in-app billing, which is not served here. Nothing is ever owned:
 * the owned set starts empty and nothing in the app or in stubs/ fills it, and a purchase
 * completes nothing. Only test code may fill the set, to reach the paid path.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class StoreBilling {

	static final Set<String> OWNED = new HashSet<String>();

	/** Whether the store says that this item is owned. */
	public boolean isOwned(String item) {
		return OWNED.contains(item);
	}

	/** Asks the store to buy the item; the purchase does not complete. */
	public boolean purchase(String item) {
		return false;
	}
}
