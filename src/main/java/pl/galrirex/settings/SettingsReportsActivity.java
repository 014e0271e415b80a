/*
 * Shows the reports settings screen from pref_reports with the screen kept on. It applies the same
 * "!" locking rule as the main settings screen through the shared listMaybeDisabled keys.
 */
package pl.galrirex.settings;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import pl.galrirex.tuit.EditTextPreferenceSummaryValue;
import pl.galrirex.tuit.R;

public class SettingsReportsActivity extends PreferenceActivity {

    ProgressDialog dialog;

    public static String ADMIN_NAME = "admin_example";
    private static final int NOTIFICATION_SOUND_CHOOSER = 1234;
    private static final boolean ALWAYS_SIMPLE_PREFS = false;
    SharedPreferences preferencesMain;

    EditTextPreferenceSummaryValue pref_ust_parent;
    EditTextPreferenceSummaryValue pref_ust_idkod;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// ekran pozostaje włączony
        preferencesMain = PreferenceManager.getDefaultSharedPreferences(this);
        addPreferencesFromResource(R.xml.pref_reports);

        // A key whose stored value starts with "!" is disabled and shows the rest as its summary,
        // so "!abc" shows "abc". Keys not on this screen give null from findPreference and are
        // skipped, which is why the resource is loaded first.
        for (int i = 0; i < SettingsActivity.listMaybeDisabled.length; i++) {
            if (preferencesMain.getString(SettingsActivity.listMaybeDisabled[i], "").startsWith("!"))
                if (findPreference(SettingsActivity.listMaybeDisabled[i]) != null) {
                    findPreference(SettingsActivity.listMaybeDisabled[i]).setEnabled(false);
                    String pref = preferencesMain.getString(SettingsActivity.listMaybeDisabled[i], "");
                    findPreference(SettingsActivity.listMaybeDisabled[i]).setSummary(pref.subSequence(1, pref.length()));
                }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
