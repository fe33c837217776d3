package com.hcl.balajishankar.bshcalllogspro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences that the screens read, kept in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeStyle = MainActivity.GetThemeStyle(getSharedPreferences("com.hcl.bshcalllogspro.theme", MODE_PRIVATE)
                .getString("AppTheme", "Light"));
        if (themeStyle != 0)
            setTheme(themeStyle);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
