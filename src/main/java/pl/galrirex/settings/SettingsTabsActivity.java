package pl.galrirex.settings;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The settings screen: a tab with the general settings (SettingsActivity) and one with the report
 * settings (SettingsReportsActivity). getTabHost() supplies the platform's tab layout.
 */
@SuppressWarnings("deprecation")
public class SettingsTabsActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("general").setIndicator("Ogólne")
                .setContent(new Intent(this, SettingsActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("reports").setIndicator("Raporty")
                .setContent(new Intent(this, SettingsReportsActivity.class)));
    }
}
