package com.welrelin.android.groupscan.billing;

import android.content.Context;

import com.android.vending.billing.StoreBilling;

/**
 * Tells whether the free version has been unlocked: only the app store's word that the unlock
 * item is owned counts.
 */
public class Proverka {

	public static final String UNLOCK_ITEM = "groupscan_unlock";

	public Proverka(Context context) {
	}

	public boolean isUnlocked() {
		return new StoreBilling().isOwned(UNLOCK_ITEM);
	}
}
