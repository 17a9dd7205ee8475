/*
 * Shows the preference screen inflated from R.xml.preferences; edits are stored in the default
 * shared preferences.
 */
package com.lantalin.speaking;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import lantalin.xyz.R;

public class Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
