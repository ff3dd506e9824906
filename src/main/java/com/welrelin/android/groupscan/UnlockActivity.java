/*
 * Shows whether the unlock item is owned and, if it is not, lets the user buy it. The ownership
 * check runs once, in onCreate. When the item is owned, the button is hidden and onCreate returns
 * before any click handler is set. A click asks the store to purchase the item and updates the
 * status text and the button from the boolean result.
 */
package com.welrelin.android.groupscan;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;
import com.welrelin.android.groupscan.billing.Proverka;

/**
 * Says what the free version limits and offers the unlock purchase through the app store.
 */
public class UnlockActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock);
		// Declared final so the click listener can update both views.
		final TextView txtUnlockStatus = (TextView) findViewById(R.id.txtUnlockStatus);
		final Button btnUnlock = (Button) findViewById(R.id.btnUnlock);
		if (new Proverka(getApplicationContext()).isUnlocked()) {
			txtUnlockStatus.setText(R.string.unlock_unlocked);
			btnUnlock.setVisibility(View.GONE);
			return;
		}
		btnUnlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On a false result the button stays visible, so the purchase can be tried again.
				if (new StoreBilling().purchase(Proverka.UNLOCK_ITEM)) {
					txtUnlockStatus.setText(R.string.unlock_unlocked);
					btnUnlock.setVisibility(View.GONE);
				} else {
					txtUnlockStatus.setText(R.string.unlock_purchase_not_completed);
				}
			}
		});
	}
}
