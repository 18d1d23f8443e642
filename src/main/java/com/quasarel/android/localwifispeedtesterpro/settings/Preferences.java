/*
 * Shows the settings hierarchy inflated from R.xml.preferences. When the launching intent carries
 * openTransferSettings set to true, it also forwards a click to the nested performance screen
 * right after inflating.
 */
package com.quasarel.android.localwifispeedtesterpro.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.quasarel.android.localwifispeedtesterpro.MainFragmentActivity;
import com.quasarel.android.localwifispeedtesterpro.R;

public class Preferences extends PreferenceActivity {
    /**
     * Method to jump right to Performance Settings
     */
    private void openPerformanceSettings() {
        // The key must exist in the inflated hierarchy, because findPreference returns null for an
        // unknown key; the click is then forwarded with null views at position 0.
        PreferenceScreen performanceDetails = (PreferenceScreen) findPreference("PerformancePrefNetworkSettings");
        performanceDetails.onItemClick(null, null, 0, 0L);
    }

    /**
     * Settings screen with the required preferences
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before openPerformanceSettings, which looks its screen up in this inflated
        // hierarchy.
        addPreferencesFromResource(R.xml.preferences);

        MainFragmentActivity.configureActivity(this);

        // If requested open Performance Settings at start
        Intent intent = getIntent();
        if (intent != null) {
            // The extra defaults to false, so an ordinary launch shows just the top-level list.
            if (intent.getBooleanExtra("openTransferSettings", false)) {
                openPerformanceSettings();
            }
        }
    }
}
