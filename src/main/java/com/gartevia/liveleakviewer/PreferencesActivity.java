package com.gartevia.liveleakviewer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Every screen reads these settings through Common.myPrefs.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// R.java is kept as the first commit has it, so res/xml/preferences.xml is found by name
		addPreferencesFromResource(getResources().getIdentifier("preferences", "xml", getPackageName()));
	}
}
