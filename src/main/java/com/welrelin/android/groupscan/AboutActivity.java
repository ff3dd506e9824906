package com.welrelin.android.groupscan;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name, version and what it does.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.txtAboutVersion)).setText(getString(R.string.about_version, version));
		} catch (NameNotFoundException e) {
			// the app's own package is always installed
		}
	}
}
