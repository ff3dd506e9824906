/*
 * Opens the About and Unlock screens with setup() and checks their text, and for Unlock also the
 * purchase button and the unlocked state reported by Proverka.
 */
package com.welrelin.android.groupscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.welrelin.android.groupscan.billing.Proverka;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTestCase {

	@Test
	public void aboutShowsNameVersionAndPurpose() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String screen = textOf(about.findViewById(android.R.id.content));
		assertTrue(screen, screen.startsWith("GroupScan\nVersion 1.0\nGroupScan scans for Bluetooth devices"));
	}

	@Test
	public void unlockPurchaseDoesNotCompleteAndTheAppStaysLocked() {
		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
		assertTrue(textOf(unlock.findViewById(android.R.id.content)).contains("no more than three groups"));
		// In the test run the purchase flow does not finish, so the screen says so and Proverka
		// still reports the app as locked.
		unlock.findViewById(R.id.btnUnlock).performClick();
		assertTrue(textOf(unlock.findViewById(android.R.id.content)).contains("The purchase was not completed"));
		assertFalse(new Proverka(app).isUnlocked());
	}

	@Test
	public void unlockScreenSaysSoWhenUnlocked() {
		// Once the app counts as paid, the Unlock screen says it is unlocked and hides the
		// purchase button.
		setPaid(true);
		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
		assertTrue(textOf(unlock.findViewById(android.R.id.content)).contains("The app is unlocked."));
		assertEquals(View.GONE, unlock.findViewById(R.id.btnUnlock).getVisibility());
	}
}
