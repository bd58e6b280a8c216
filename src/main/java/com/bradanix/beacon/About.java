/*
 * Shows a screen whose only view is a centered TextView reading the app name, a space and the
 * installed versionName; if the package lookup fails, the stack trace is printed and the version
 * part stays empty.
 */
package com.bradanix.beacon;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setText(getString(R.string.app_name) + " " + version);
		setContentView(textView);
	}
}
