/*
 * Builds the main settings screen from pref_general and attaches the rules that edited values must
 * pass before they are saved. A value stored with a leading "!" locks its preference and shows the
 * rest as its summary, a rule SettingsReportsActivity shares through listMaybeDisabled. Listeners
 * validate or rewrite some values (list height, e-mail, data file name) and start actions
 * (settings download, archivisation, lock pattern, sound chooser). They also keep the two
 * table-synchronisation flags from both being on. The chosen sound file comes back through
 * onActivityResult, and closing the screen may restart the main screen with a request to fetch
 * parameter data.
 */
package pl.galrirex.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.regex.Pattern;

import pl.galrirex.tools.PermissionChecker;
import pl.galrirex.tools.ToastMaker;
import pl.galrirex.tuit.ArchivizationDialog;
import pl.galrirex.tuit.DownloadSettings;
import pl.galrirex.tuit.MainActivity;
import pl.galrirex.tuit.R;
import pl.galrirex.tuit.SetLockPatterDialog;

/**
 * Klasa odpowiedzialna za obsługę aktywności ustawień
 */
public class SettingsActivity extends PreferenceActivity {

    ProgressDialog dialog;

    public static String ADMIN_NAME = "admin_example";
    /**
     * Request code that onActivityResult matches to recognise the result of the sound file
     * chooser.
     */
    private static final int NOTIFICATION_SOUND_CHOOSER = 1234;
    private static final boolean ALWAYS_SIMPLE_PREFS = false;

    /**
     * Default shared preferences, the store the preference widgets write to. The listeners below
     * read and write it directly.
     */
    SharedPreferences preferencesMain;

    //lista ustawień, które mogą być wyłączone (wartość zaczynająca się od "!")
    public static final String[] listMaybeDisabled = new String[]{"ust_login", "ust_kod", "ust_data", "ust_email", "ust_www", "ust_txt1", "ust_txt2", "ust_txt5", "ust_txt6", "ust_header1", "ust_header2", "ust_header3", "ust_header4", "ust_header5", "ust_header6", "ust_liczbawierszynastrone", "ust_nrkolumnyzsumowaniem", "ust_liczbaporzadkowa", "ust_counterdocument", "ust_documentpattern", "ust_wifi_divider"
            , "ust_icon_www", "ust_headersumowanie"
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// ekran pozostaje włączony
        // Must come before any findPreference call, which returns null for keys not yet loaded.
        addPreferencesFromResource(R.xml.pref_general);

        preferencesMain = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 means the height was never set. The int read elsewhere and the text shown by the edit
        // field both start at 50, so they agree on first run.
        if (preferencesMain.getInt("i_ust_global_buttons_list_height", -1) == -1) {
            preferencesMain.edit().putInt("i_ust_global_buttons_list_height", 50).commit();
            preferencesMain.edit().putString("ust_global_buttons_list_height", "50").commit();
        }
        // A stored value such as "!abc" disables its preference and shows "abc" as its summary.
        // Keys not on this screen give null and are skipped, and values without "!" stay editable.
        for (int i = 0; i < listMaybeDisabled.length; i++) {
            if (preferencesMain.getString(listMaybeDisabled[i], "").startsWith("!"))
                if (findPreference(listMaybeDisabled[i]) != null) {
                    findPreference(listMaybeDisabled[i]).setEnabled(false);
                    String pref = preferencesMain.getString(listMaybeDisabled[i], "");
                    findPreference(listMaybeDisabled[i]).setSummary(pref.subSequence(1, pref.length()));//wyświetlenie sparametrizowanej wartości
                }
        }

        findPreference("ust_global_buttons_list_height").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // A non-number throws, shows the toast and returns false, which keeps the old
                    // text value. A valid value such as "60" becomes the global int and the list
                    // size of buttons 1 to 12.
                    int i = Integer.parseInt(newValue.toString());
                    preferencesMain.edit().putInt("i_ust_global_buttons_list_height", i).commit();
                    for (int s = 1; s < 13; s++) {
                        preferencesMain.edit().putInt("i_ust_button" + s + "list_size", i).commit();
                    }
                    return true;
                } catch (Exception e) {
                    ToastMaker.makeText(getApplicationContext(), "Nieprawidłowa wartość ustawienia", Toast.LENGTH_SHORT, true);
                    return false;
                }
            }
        });

        findPreference("ust_refresh").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isOnline() == true) {
                    // The code may be stored locked with a leading "!", but the download uses the
                    // plain code, so "!123" sends "123". Without a connection nothing is started.
                    String id = preferencesMain.getString("ust_kod", "");
                    if (id.startsWith("!")) {
                        id = id.substring(1);
                    }
                    DownloadSettings downloader = new DownloadSettings(id, null, SettingsActivity.this);
                    downloader.start();
                } else {
                    ToastMaker.makeText(SettingsActivity.this, "Brak po\ufffd\ufffdczenia z Internetem, nie jest mo\ufffdliwe pobranie ustawie\ufffd.", Toast.LENGTH_SHORT, true);
                }
                return true;
            }
        });

        findPreference("b_ust_reset_file_with_parameters_download").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clearing the flag lets the parameter data be downloaded again at the next
                // chance, as the message tells the user.
                preferencesMain.edit().putBoolean("b_ust_reset_file_with_parameters_download", false).commit();
                ToastMaker.makeText(SettingsActivity.this, "Zresetowano ustawienie. Przy najbliższej możliwości zostaną ponownie pobrane dane do parametrów", Toast.LENGTH_LONG, true);
                return true;
            }
        });

        findPreference("b_ust_is_list_view").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ToastMaker.makeText(SettingsActivity.this, "Zmiana widoku nastąpi po ponownym uruchomieniu aplikacji.", Toast.LENGTH_LONG, true);
                // Returning false leaves the click unhandled, so the checkbox still toggles and
                // saves as usual. The message only warns that the new view appears after a
                // restart.
                return false;
            }
        });
        findPreference("ust_reset_button_image_version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Writes 0 as the image version through the preference's own editor, which writes
                // to the same shared store.
                preference.getEditor().putInt("i_ust_version_images", 0).commit();
                ToastMaker.makeText(SettingsActivity.this, "Zresetowano wersję plików graficznych przycisków.", Toast.LENGTH_SHORT, true);
                return true;
            }
        });
        findPreference("ust_email").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String s = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
                if (Pattern.matches(s, (String) newValue)) {
                    return true;
                } else {
                    ToastMaker.makeText(SettingsActivity.this, "Podany adres jest nieprawidłowy, przywrócono poprzedni adres.", Toast.LENGTH_SHORT, true);
                    return false;
                }
            }
        });
        findPreference("ust_www").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new address is always accepted; the message only warns that some effects
                // need a restart.
                ToastMaker.makeText(SettingsActivity.this, "Niektóre ustawienia mogą zostać wprowadzone dopiero po ponownym uruchomieniu aplikacji.", Toast.LENGTH_SHORT, true);
                return true;
            }
        });
        findPreference("ust_archivization_data").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                new ArchivizationDialog(SettingsActivity.this).show();
                return true;
            }
        });

        findPreference("ust_data_filename").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newName = newValue.toString();

                // ".txt" is appended when missing, so "raport" becomes "raport.txt". "task" is
                // then refused as "task.txt", the name the message reserves for the recorder.
                if (!newName.endsWith(".txt")) {
                    newName += ".txt";
                }
                if (newName.equals("task.txt")) {
                    ToastMaker.makeText(SettingsActivity.this, "Ten plik nie może nazywać się task.txt, ponieważ plik o takiej nazwie jest zastrzeżony do automatu rejestrującego. Proszę wybrać inną nazwę.", Toast.LENGTH_LONG, true);
                    return false;
                }
                // The rewritten name is saved here and false is returned, so the framework does
                // not overwrite it with the unsuffixed input.
                preference.getEditor().putString("ust_data_filename", newName).commit();
                return false;
            }
        });

        // An empty stored pattern means the lock is off; the summary shows only the on or off
        // state, not the pattern.
        if (preferencesMain.getString("ust_lockpattern", "").equals("")) {
            findPreference("ust_lockpattern").setSummary("wyłączona");
        } else findPreference("ust_lockpattern").setSummary("włączona");
        findPreference("ust_lockpattern").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                new SetLockPatterDialog(SettingsActivity.this, SettingsActivity.this, preference).show();
                return true;
            }
        });

        // Shows the stored sound path, or the default label before any file has been chosen.
        findPreference("ust_notification_sound").setSummary(preferencesMain.getString("ust_notification_sound", "Domyślny dźwięk aplikacji"));
        findPreference("ust_notification_sound").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Asks any content app for an audio file. The pick comes back through
                // onActivityResult under NOTIFICATION_SOUND_CHOOSER.
                Intent target = FileUtils.createGetContentIntent();
                target.setType("audio/" + "*");
                Intent intent = Intent.createChooser(
                        target, "Wybierz plik .mp3");
                startActivityForResult(intent, NOTIFICATION_SOUND_CHOOSER);

                return true;
            }
        });
        // Repairs stored state where both flags are true. The first check clears the features
        // flag, so the table-data-parameters flag wins and the second check finds nothing to
        // clear.
        if (preferencesMain.getBoolean("b_ust_synchronizeafteradddatatabledataparameters", false)) {
            ((CheckBoxPreference) findPreference("b_ust_synchronizeafteradddatafeatures")).setChecked(false);
            preferencesMain.edit().putBoolean("b_ust_synchronizeafteradddatafeatures", false).commit();
        }
        if (preferencesMain.getBoolean("b_ust_synchronizeafteradddatafeatures", false)) {
            ((CheckBoxPreference) findPreference("b_ust_synchronizeafteradddatatabledataparameters")).setChecked(false);
            preferencesMain.edit().putBoolean("b_ust_synchronizeafteradddatatabledataparameters", false).commit();
        }

        // Any change, checking or unchecking, clears the features flag. Returning true saves the
        // new value, so at most one of the two flags stays on.
        findPreference("b_ust_synchronizeafteradddatatabledataparameters").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((CheckBoxPreference) findPreference("b_ust_synchronizeafteradddatafeatures")).setChecked(false);
                preferencesMain.edit().putBoolean("b_ust_synchronizeafteradddatafeatures", false).commit();
                return true;
            }
        });
        // Mirror of the listener above, clearing the table-data-parameters flag instead.
        findPreference("b_ust_synchronizeafteradddatafeatures").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((CheckBoxPreference) findPreference("b_ust_synchronizeafteradddatatabledataparameters")).setChecked(false);
                preferencesMain.edit().putBoolean("b_ust_synchronizeafteradddatatabledataparameters", false).commit();
                getPreferenceScreen();
                return true;
            }
        });
        // Checking the box opens a dialog saying SMS functions are unavailable here. Returning
        // true saves the check, and the OK button then unchecks it and opens the download page in
        // a browser.
        findPreference("b_ust_sms_function_in_pro_version").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle("Funkcja SMS niedostępna");
                builder.setMessage("Funkcje związane z SMS są dostępne tylko w wersji PRO aplikacji, która jest dostępna na stronie http://pro-version.example/download. Po zamknięciu tego komunikatu zostanie wyświetlona strona z wersją PRO.");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((CheckBoxPreference) findPreference("b_ust_sms_function_in_pro_version")).setChecked(false);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://pro-version.example/download"));
                        startActivity(intent);
                    }});

                builder.create().show();
                return true;
            }
        });
        // When the SEND_SMS permission is available, the box is checked and locked with a summary
        // saying it is on. Otherwise it stays unchecked and editable, so the dialog above can
        // appear.
        if (PermissionChecker.CheckPermissionIsAvailable(this, Manifest.permission.SEND_SMS)) {
            ((CheckBoxPreference) findPreference("b_ust_sms_function_in_pro_version")).setChecked(true);
            ((CheckBoxPreference) findPreference("b_ust_sms_function_in_pro_version")).setEnabled(false);
            ((CheckBoxPreference) findPreference("b_ust_sms_function_in_pro_version")).setSummary("Wersja PRO - włączone");
        } else {
            ((CheckBoxPreference) findPreference("b_ust_sms_function_in_pro_version")).setChecked(false);
            ((CheckBoxPreference) findPreference("b_ust_sms_function_in_pro_version")).setEnabled(true);
        }


        //ustal vers.
        PackageInfo pinfo;
        // Shows the installed versionName as the summary; a failed lookup of the app's own package
        // is only printed.
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            findPreference("app_version").setSummary(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
    }

    /**
     * True when an active network exists and is connected or connecting. getActiveNetworkInfo
     * gives null when there is none, which counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // One-shot flag: the main screen below is started afresh with it as an intent extra, and it
        // is reset, so it is acted on only once per setting.
        if (preferencesMain.getBoolean("b_ust_use_parameters_from_server", false)) {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("download_new_data_parameters_info_from_settings_activity", true));
            preferencesMain.edit().putBoolean("b_ust_use_parameters_from_server", false).commit();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result from the chooser is handled; cancelling leaves the stored sound
        // unchanged.
        if (requestCode == NOTIFICATION_SOUND_CHOOSER && resultCode == Activity.RESULT_OK) {

            final Uri uri = data.getData();
            final String path = FileUtils.getPath(this, uri);
            // Only a local path that resolves to an existing file is stored, as an absolute path,
            // and shown as the summary. Content with no local path is ignored.
            if (path != null && FileUtils.isLocal(path)) {
                File file = new File(path);
                if (file.exists()) {
                    findPreference("ust_notification_sound").getEditor().putString("ust_notification_sound", file.getAbsolutePath()).commit();
                    findPreference("ust_notification_sound").setSummary(file.getAbsolutePath());
                }
            }
        }
    }
}
