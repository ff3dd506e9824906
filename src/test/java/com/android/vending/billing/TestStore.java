package com.android.vending.billing;

/** Test code alone marks items as owned in the billing stand-in. */
public final class TestStore {

	private TestStore() {
	}

	public static void setOwned(String item, boolean owned) {
		if (owned) {
			StoreBilling.OWNED.add(item);
		} else {
			StoreBilling.OWNED.remove(item);
		}
	}
}
