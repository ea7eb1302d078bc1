package de.dalrenex.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.dalrenex.R;

/**
 * Diese Klasse beschreibt das Einstellungsfragment für die Preferences
 */
public class SettingsFragment extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom preferences in this XML are built through their (Context, AttributeSet)
		// constructors.
		this.addPreferencesFromResource(R.xml.dalrenex_settings);
	}
}
