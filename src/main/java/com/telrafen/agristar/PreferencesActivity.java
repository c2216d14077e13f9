package com.telrafen.agristar;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows res/xml/prefs: the Wi-Fi and mobile refresh rates that
 * AgristarActivity.refreshConnectionInformation reads.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
