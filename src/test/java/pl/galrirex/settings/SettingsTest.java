/*
 * Robolectric tests that drive the settings tabs, and the main-screen features tied to them,
 * through the UI, then check the stored preferences, files, started intents, dialogs and toasts.
 * Helpers open the tabs from the main menu, build each tab's activity from its content intent,
 * click or type into preferences and idle the main looper so posted work runs before the asserts.
 * Work that finishes on other threads is awaited with AppHarness.waitFor. All tests share the app
 * preferences from AppHarness.prefs() and files under AppHarness.dir(); server files are written
 * under the folder AppHarness.www gives.
 */
package pl.galrirex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.haibison.android.lockpattern.widget.LockPatternView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.galrirex.tuit.AppHarness;
import pl.galrirex.tuit.ArchivizationDialog;
import pl.galrirex.tuit.LockPatternDialog;
import pl.galrirex.tuit.MainActivity;
import pl.galrirex.tuit.R;
import pl.galrirex.tuit.SetLockPatterDialog;
import pl.galrirex.tuit.TuitTestRunner;

/** Settings screens, settings by code, archive, lock, home icon, SMS gate. */
@RunWith(TuitTestRunner.class)
public class SettingsTest {
    /**
     * Four data rows whose third field is the date. Rows 1 and 3 fall in one month, the range the
     * archive tests pick; rows 2 and 4 fall outside it.
     */
    static final String ROWS = "1;N;2024-01-01;1;a;b;c;d;2024-01-01 10:00;1\n2;N;2024-02-01;2;a;b;c;d;2024-02-01 10:00;2\n"
            + "3;N;2024-01-31;3;a;b;c;d;2024-01-31 10:00;3\n4;N;2023-12-31;1;a;b;c;d;2023-12-31 10:00;1\n";
    final SharedPreferences p = AppHarness.prefs();

    /** Menu "Ustawienia" on the main screen; returns the tab activity it opens. */
    static SettingsTabsActivity openTabs(MainActivity main) {
        // Builds the real options menu and clicks every item titled "Ustawienia"; the settings
        // activity is then read from the application's started-activity queue.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals("Ustawienia")) {
                main.onOptionsItemSelected(menu.getItem(i));
            }
        }
        Intent next = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(SettingsTabsActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so the tabs are added before the caller reads
        // them.
        return Robolectric.buildActivity(SettingsTabsActivity.class, next).setup().get();
    }

    /** The activity a tab shows, built from the tab's content intent (Robolectric does not launch it). */
    static <T extends Activity> T tab(SettingsTabsActivity tabs, String tag, Class<T> type) {
        // Robolectric does not start a tab's activity, so the TabHost shadow's spec gives the
        // content intent. The check makes sure the tag leads to the expected class before building
        // it.
        Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static SettingsActivity settings(MainActivity main) {
        return tab(openTabs(main), "general", SettingsActivity.class);
    }

    static void idle() {
        // Runs everything posted to the main looper, so dialogs, listeners and toasts exist before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(PreferenceActivity a, String key) {
        // Clicks as a tap on the preference screen would, so the preference's own click and change
        // listeners run.
        a.findPreference(key).performClick(a.getPreferenceScreen());
        idle();
    }

    /** Types a value in an edit preference's dialog and presses OK. */
    static void type(PreferenceActivity a, String key, String value) {
        // Opens the edit dialog, sets the text and presses OK. The activity's change listener then
        // decides whether the value is kept.
        EditTextPreference pref = (EditTextPreference) a.findPreference(key);
        pref.performClick(a.getPreferenceScreen());
        pref.getEditText().setText(value);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void write(File file, String text) throws Exception {
        // Both helpers use UTF-8, the charset the app's file access uses.
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    static File www(String name) {
        return new File(AppHarness.www("www.dataserver.example"), name);
    }

    static void waitForToast(String text) {
        // Polls because the toast comes from work that ends on another thread.
        AppHarness.waitFor(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void menuOpensTheGeneralAndReportTabsWithLockedValuesDisabled() {
        MainActivity main = AppHarness.startMain().get();
        // A leading '!' locks a value. Its preference is disabled and its summary shows the value
        // without the '!'.
        p.edit().putString("ust_login", "!jan").putString("ust_header1", "!Kwota")
                .putBoolean("b_ust_synchronizeafteradddatatabledataparameters", true)
                .putBoolean("b_ust_synchronizeafteradddatafeatures", true).commit();
        SettingsTabsActivity tabs = openTabs(main);
        SettingsActivity s = tab(tabs, "general", SettingsActivity.class);
        SettingsReportsActivity r = tab(tabs, "reports", SettingsReportsActivity.class);

        assertFalse(s.findPreference("ust_login").isEnabled());
        assertEquals("jan", s.findPreference("ust_login").getSummary().toString());
        // ust_kod has no '!', so it stays editable.
        assertTrue(s.findPreference("ust_kod").isEnabled());
        assertFalse(r.findPreference("ust_header1").isEnabled());
        assertEquals("Kwota", r.findPreference("ust_header1").getSummary().toString());
        assertEquals("2.3.7-gp", s.findPreference("app_version").getSummary());
        // With no pattern saved, the lock summary reads "wyłączona".
        assertEquals("wyłączona", s.findPreference("ust_lockpattern").getSummary());
        // Opening the settings stores the default list height 50, both as an int and as the
        // matching string.
        assertEquals(50, p.getInt("i_ust_global_buttons_list_height", 0));
        assertEquals("50", p.getString("ust_global_buttons_list_height", ""));
        // Both sync modes stored on: the table-parameters one is kept.
        assertTrue(p.getBoolean("b_ust_synchronizeafteradddatatabledataparameters", false));
        // The features mode is the one turned off, in the checkbox and in the preferences.
        assertFalse(((CheckBoxPreference) s.findPreference("b_ust_synchronizeafteradddatafeatures")).isChecked());
        assertFalse(p.getBoolean("b_ust_synchronizeafteradddatafeatures", true));
    }

    @Test
    public void eachPreferenceStoresItsValueOrRefusesIt() {
        SettingsActivity s = settings(AppHarness.startMain().get());
        // "7x" is not a number, so it is refused with a toast and the stored value stays 50.
        type(s, "ust_global_buttons_list_height", "7x");
        assertTrue(ShadowToast.showedToast("Nieprawidłowa wartość ustawienia"));
        assertEquals("50", p.getString("ust_global_buttons_list_height", ""));
        type(s, "ust_global_buttons_list_height", "70");
        assertEquals("70", p.getString("ust_global_buttons_list_height", ""));
        // An accepted height is stored as string and int and copied to the list size of each of
        // the 12 buttons.
        assertEquals(70, p.getInt("i_ust_global_buttons_list_height", 0));
        for (int i = 1; i <= 12; i++) {
            assertEquals(70, p.getInt("i_ust_button" + i + "list_size", 0));
        }

        // An address the check refuses brings back the previous value, which was empty.
        type(s, "ust_email", "jan@firma");
        assertTrue(ShadowToast.showedToast("Podany adres jest nieprawidłowy, przywrócono poprzedni adres."));
        assertEquals("", p.getString("ust_email", ""));
        type(s, "ust_email", "jan.nowak@firma.com.pl");
        assertEquals("jan.nowak@firma.com.pl", p.getString("ust_email", ""));
        // Changing the server address warns that a restart may be needed.
        type(s, "ust_www", "www.dataserver.example/nowe");
        assertEquals("www.dataserver.example/nowe", p.getString("ust_www", ""));
        assertTrue(ShadowToast.showedToast("Niektóre ustawienia mogą zostać wprowadzone dopiero po ponownym uruchomieniu aplikacji."));

        // "task" is refused, since it would name the file task.txt. An accepted name gets ".txt"
        // added, so "wyjazdy" is stored as "wyjazdy.txt".
        type(s, "ust_data_filename", "task");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ten plik nie może nazywać się task.txt"));
        assertEquals("dane.txt", p.getString("ust_data_filename", ""));
        type(s, "ust_data_filename", "wyjazdy");
        assertEquals("wyjazdy.txt", p.getString("ust_data_filename", ""));

        // Both are set first, so the clicks below show a change: the reset checkbox goes from on
        // to off and the image version is set to 0.
        p.edit().putBoolean("b_ust_reset_file_with_parameters_download", true).putInt("i_ust_version_images", 3).commit();
        click(s, "b_ust_reset_file_with_parameters_download");
        assertFalse(p.getBoolean("b_ust_reset_file_with_parameters_download", true));
        click(s, "ust_reset_button_image_version");
        assertEquals(0, p.getInt("i_ust_version_images", -1));
        click(s, "b_ust_is_list_view");
        assertTrue(p.getBoolean("b_ust_is_list_view", false));
        assertTrue(ShadowToast.showedToast("Zmiana widoku nastąpi po ponownym uruchomieniu aplikacji."));

        // After both clicks the features mode is on and the table-parameters mode is off, so
        // turning one mode on turns the other off.
        click(s, "b_ust_synchronizeafteradddatatabledataparameters");
        click(s, "b_ust_synchronizeafteradddatafeatures");
        assertTrue(p.getBoolean("b_ust_synchronizeafteradddatafeatures", false));
        assertFalse(p.getBoolean("b_ust_synchronizeafteradddatatabledataparameters", true));
        assertFalse(((CheckBoxPreference) s.findPreference("b_ust_synchronizeafteradddatatabledataparameters")).isChecked());
    }

    @Test
    public void notificationSoundIsChosenThroughTheFileChooser() throws Exception {
        SettingsActivity s = settings(AppHarness.startMain().get());
        // The sound is picked through a chooser that wraps a GET_CONTENT request for audio.
        click(s, "ust_notification_sound");
        ShadowActivity.IntentForResult chooser = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("audio/*", target.getType());

        // A result pointing to a file that does not exist leaves the preference unset. The
        // existing file is then stored by its absolute path and shown as the summary.
        File missing = new File(AppHarness.dir(), "brak.mp3");
        shadowOf(s).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        assertNull(p.getString("ust_notification_sound", null));
        File sound = new File(AppHarness.dir(), "dzwonek.mp3");
        write(sound, "ID3");
        shadowOf(s).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
        assertEquals(sound.getAbsolutePath(), p.getString("ust_notification_sound", null));
        assertEquals(sound.getAbsolutePath(), s.findPreference("ust_notification_sound").getSummary());
    }

    @Test
    public void closingTheSettingsHandsAPendingParameterDownloadToTheMainScreen() {
        SettingsTabsActivity tabs = openTabs(AppHarness.startMain().get());
        Intent general = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("general")).getContentAsIntent();
        ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class, general).setup();
        // The flag is set after setup, so only the pause-stop-destroy path can act on it. It
        // starts MainActivity with the download extra and clears the flag.
        p.edit().putBoolean("b_ust_use_parameters_from_server", true).commit();
        s.pause().stop().destroy();
        Intent next = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("download_new_data_parameters_info_from_settings_activity", false));
        assertFalse(p.getBoolean("b_ust_use_parameters_from_server", true));
    }

    @Test
    public void refreshDownloadsTheCodesSettingsAndReopensTheTabs() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        // Settings file of the code: one "key;value" per line. '!' locks a value, and the quoted
        // '.,' in ust_txt5 is stored as ';', so a'.,'b becomes a;b.
        String cfg = "# biuro\nust_kod;!biuro\nust_btn1label;Biuro\nust_txt5;a'.,'b\ni_ust_global_buttons_list_height;!60\nb_ust_is_list_view;1\n";
        write(www("dane/biuro.cfg"), cfg);
        p.edit().putString("ust_kod", "!biuro").commit();
        SettingsActivity s = settings(main);
        assertFalse(s.findPreference("ust_kod").isEnabled());

        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the refresh is refused with a toast. The saved network is
        // restored before the real refresh.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(s, "ust_refresh");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Brak po"));
        shadowOf(cm).setActiveNetworkInfo(network);

        click(s, "ust_refresh");
        // The refresh ends by finishing this settings screen and starting the tabs again.
        AppHarness.waitFor(s::isFinishing);
        assertEquals("Biuro", p.getString("ust_btn1label", ""));
        assertEquals("a;b", p.getString("ust_txt5", ""));
        assertEquals(60, p.getInt("i_ust_global_buttons_list_height", 0));
        // The locked int value also gets a "disabled" flag key, a string copy and the per-button
        // list sizes, as when it is typed.
        assertTrue(p.getBoolean("i_ust_global_buttons_list_heightdisabled", false));
        assertEquals("60", p.getString("ust_global_buttons_list_height", ""));
        assertEquals(60, p.getInt("i_ust_button12list_size", 0));
        assertTrue(p.getBoolean("b_ust_is_list_view", false));
        // The downloaded file is kept unchanged as backup_settings/<code>/<code>.cfg, which the
        // fallback tests read.
        assertEquals(cfg, read(new File(AppHarness.dir(), "backup_settings/biuro/biuro.cfg")));
        Intent next = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(SettingsTabsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithRefreshByCodeDownloadsTheCodesSettings() throws Exception {
        // At start, b_ust_refresh_kod makes the main screen download the file named after ust_kod
        // from the folder ust_www names.
        write(www("dane/start.cfg"), "ust_btn2label;Start\n");
        p.edit().putBoolean("b_ust_refresh_kod", true).putString("ust_kod", "start")
                .putString("ust_www", "www.dataserver.example/dane").commit();
        AppHarness.startMain();
        AppHarness.waitFor(() -> p.getString("ust_btn2label", "").equals("Start"));
        assertTrue(new File(AppHarness.dir(), "backup_settings/start/start.cfg").exists());
    }

    @Test
    public void serverDownFallsBackToTheSpareServerThenToTheSavedCopy() throws Exception {
        SettingsActivity s = settings(AppHarness.startMain().get());
        // The main folder has no file for this code, so the spare server is used.
        p.edit().putString("ust_kod", "zapas").putString("ust_www", "www.dataserver.example/brak")
                .putString("ust_spare_server_address", "www.dataserver.example/zapas").commit();
        write(www("zapas/zapas.cfg"), "ust_btn3label;Zapas\n");
        click(s, "ust_refresh");
        waitForToast("AWARYJNE POBIERANIE\nWystąpił błąd połączenia z serwerem, uruchomiono procedurę awaryjnego pobierania plików");
        assertEquals("Zapas", p.getString("ust_btn3label", ""));

        www("zapas/zapas.cfg").delete();
        // The label is cleared, so the toast's reload can only come from the copy saved by the
        // first download.
        p.edit().putString("ust_btn3label", "").commit();
        click(s, "ust_refresh");
        waitForToast("Ustawienia wczytane z pamięci urządzenia. Niektóre ustawienia mogą zostać wprowadzone dopiero po ponownym uruchomieniu aplikacji.");
        assertEquals("Zapas", p.getString("ust_btn3label", ""));

        // With both servers and the saved copy gone, the refresh can only fail with the error
        // toast.
        FileUtils.deleteDirectory(new File(AppHarness.dir(), "backup_settings/zapas"));
        click(s, "ust_refresh");
        waitForToast("Błąd połączenia z serwerem - nie można pobrać pliku konfiguracji oraz nie istnieje zapisany plik ustawień na urządzeniu.");
    }

    @Test
    public void otherCodeInAFormLoadsItsSavedSettingsAndRestartsTheMainScreen() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        write(new File(AppHarness.dir(), "backup_settings/inny/inny.cfg"), "ust_btn4label;Inny\n");
        fillMainSettings();
        // The form text of button 1 names another code. Opening the form switches ust_kod to it,
        // loads its saved settings, closes the form and restarts MainActivity.
        p.edit().putString("ust_btn1txtI", "@InnyKod(inny)").commit();
        MainActivity.buttons[0].performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        AppHarness.waitFor(main::isFinishing);
        assertEquals("Inny", p.getString("ust_btn4label", ""));
        assertEquals("inny", p.getString("ust_kod", ""));
        assertFalse(form.isShowing());
        Intent next = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("downloadOnlySettingsWithoutRestart", false));
    }

    /** The main settings a button needs before it opens its form. */
    void fillMainSettings() {
        // Fills each empty key of MainActivity.prefList with "1" and sets ust_data to a date, so a
        // button opens its form instead of asking for the main settings.
        SharedPreferences.Editor editor = p.edit();
        for (String key : MainActivity.prefList) {
            if (p.getString(key, "").isEmpty()) {
                editor.putString(key, "1");
            }
        }
        editor.putString("ust_data", "2024-01-05").commit();
    }

    /**
     * Fills the archive name and the from and to dates, then presses the archive button.
     */
    static void archive(ArchivizationDialog dialog, String name, String from, String to) {
        ((EditText) dialog.findViewById(R.id.editTextArchiveFileName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextDateFrom)).setText(from);
        ((EditText) dialog.findViewById(R.id.editTextDate)).setText(to);
        dialog.findViewById(R.id.buttonArchiveIt).performClick();
    }

    @Test
    public void archiveFromSettingsMovesTheDateRangeToItsFile() throws Exception {
        SettingsActivity s = settings(AppHarness.startMain().get());
        File data = new File(AppHarness.dir(), "dane.txt");
        write(data, ROWS);
        click(s, "ust_archivization_data");
        ArchivizationDialog dialog = (ArchivizationDialog) ShadowDialog.getLatestDialog();
        // Rows 1 and 3 match the range. Both files come out in reverse of the input order: the
        // archive holds rows 3 and 1, and the data file keeps rows 4 and 2.
        archive(dialog, "styczen", "2024-01-01", "2024-01-31");
        waitForToast("Zarchiwizowano 2 wierszy.");
        assertEquals("3;N;2024-01-31;3;a;b;c;d;2024-01-31 10:00;3\n1;N;2024-01-01;1;a;b;c;d;2024-01-01 10:00;1\n",
                read(new File(AppHarness.dir(), "styczen.txt")));
        assertEquals("4;N;2023-12-31;1;a;b;c;d;2023-12-31 10:00;1\n2;N;2024-02-01;2;a;b;c;d;2024-02-01 10:00;2\n", read(data));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void archiveChecksAnswerWithTheCodesMessagesAndLeaveTheFiles() throws Exception {
        SettingsActivity s = settings(AppHarness.startMain().get());
        File data = new File(AppHarness.dir(), "dane.txt");
        // The fifth row is in the range but has too few fields.
        write(data, ROWS + "5;N;2024-01-10;x\n");
        click(s, "ust_archivization_data");
        ArchivizationDialog dialog = (ArchivizationDialog) ShadowDialog.getLatestDialog();
        // A blank name is refused. The toasts are reset so the next check sees only the toast of
        // the unpadded date.
        archive(dialog, " ", "2024-01-01", "2024-01-31");
        assertTrue(ShadowToast.showedToast("Podana data lub/i nazwa pliku jest niepoprawna. Sprawdź, czy te dane są poprawnie podane"));
        ShadowToast.reset();
        archive(dialog, "styczen", "2024-1-1", "2024-01-31");
        assertTrue(ShadowToast.showedToast("Podana data lub/i nazwa pliku jest niepoprawna. Sprawdź, czy te dane są poprawnie podane"));
        // An archive named as the working file "dane" is refused.
        archive(dialog, "dane", "2024-01-01", "2024-01-31");
        waitForToast("Nazwa pliku roboczego i pliku archiwizacji jest taka sama! Plik archiwizacji musi posiadać inną nazwę.");
        archive(dialog, "styczen", "2020-01-01", "2020-01-31");
        waitForToast("Brak wyników odpowiadającym założeniom.");
        // The range now covers the short row, so the read fails. The data file stays unchanged, no
        // archive is written and the dialog stays open.
        archive(dialog, "styczen", "2024-01-01", "2024-01-31");
        waitForToast("Błąd odczytu danych z pliku. Skontaktuj się z administratorem.");
        assertEquals(ROWS + "5;N;2024-01-10;x\n", read(data));
        assertFalse(new File(AppHarness.dir(), "styczen.txt").exists());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void oversizeDataFileAlertLeadsToTheArchive() throws Exception {
        // 600 * 1024 'x' characters per row, so two rows exceed the 1 MB limit set below.
        String text = new String(new char[600 * 1024]).replace('\0', 'x');
        File data = new File(AppHarness.dir(), "dane.txt");
        write(data, "1;N;2024-01-05;1;" + text + ";b;c;d;t;1\n2;N;2024-01-06;1;" + text + ";b;c;d;t;1\n");
        p.edit().putString("ust_max_file_size", "1").commit();
        AppHarness.startMain();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Został przekroczony maksymalny rozmiar pliku danych (1 MB). Proszę zarchiwizować dane.",
                shadowOf(alert).getMessage());
        // The neutral button of the size alert opens the archive dialog, and archiving both rows
        // empties the data file.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        archive((ArchivizationDialog) ShadowDialog.getLatestDialog(), "duze", "2024-01-01", "2024-01-31");
        waitForToast("Zarchiwizowano 2 wierszy.");
        assertEquals("", read(data));
        assertTrue(new File(AppHarness.dir(), "duze.txt").length() > 1024 * 1024);
    }

    /** Draws a pattern through the given cells (0..8, row by row) on the lock view. */
    static void draw(LockPatternView view, int... cells) {
        // An unmeasured view is laid out at 300 x 300 so the cells have a size.
        if (view.getWidth() == 0) {
            view.layout(0, 0, 300, 300);
        }
        float size = view.getWidth() / 3f;
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Cell c is at column c % 3 and row c / 3 and is touched at its center. With a width
            // of 300, cell 5 is at x 250, y 150.
            float x = (cells[i] % 3 + 0.5f) * size;
            float y = (cells[i] / 3 + 0.5f) * size;
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
            // The pattern ends with ACTION_UP at the last cell; the earlier cells get DOWN then
            // MOVE events.
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    static LockPatternView lockView(View view) {
        // Depth-first search of the dialog's view tree for the first LockPatternView.
        if (view instanceof LockPatternView) {
            return (LockPatternView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LockPatternView found = lockView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void lockPatternOfFourCellsIsStoredAndCleared() {
        MainActivity main = AppHarness.startMain().get();
        SettingsTabsActivity tabs = openTabs(main);
        SettingsActivity s = tab(tabs, "general", SettingsActivity.class);
        click(s, "ust_lockpattern");
        SetLockPatterDialog dialog = (SetLockPatterDialog) ShadowDialog.getLatestDialog();
        LockPatternView view = lockView(dialog.getWindow().getDecorView());
        // Three cells are refused as too short: nothing is stored and the dialog stays open.
        draw(view, 0, 1, 2);
        dialog.findViewById(R.id.buttonSetLockPattern).performClick();
        assertTrue(ShadowToast.showedToast("Wprowadzony wężyk jest zbyt krótki."));
        assertEquals("", p.getString("ust_lockpattern", ""));
        assertTrue(dialog.isShowing());
        draw(view, 0, 1, 2, 5);
        dialog.findViewById(R.id.buttonSetLockPattern).performClick();
        // Four cells are stored as their indexes joined by commas, and the dialog closes.
        assertEquals("0,1,2,5", p.getString("ust_lockpattern", ""));
        assertEquals("włączona", s.findPreference("ust_lockpattern").getSummary());
        assertFalse(dialog.isShowing());
        // A freshly built tab reads the stored pattern and shows it as on.
        s = tab(tabs, "general", SettingsActivity.class);
        assertEquals("włączona", s.findPreference("ust_lockpattern").getSummary());

        click(s, "ust_lockpattern");
        // Disabling stores an empty pattern and the summary goes back to "wyłączona".
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDisableLockPattern).performClick();
        assertEquals("", p.getString("ust_lockpattern", null));
        assertEquals("wyłączona", s.findPreference("ust_lockpattern").getSummary());
    }

    @Test
    public void lockDialogOnResumeStaysUntilTheRightPatternIsDrawn() {
        p.edit().putString("ust_lockpattern", "0,1,2,5").commit();
        AppHarness.startMain();
        // A saved pattern makes the start show a lock dialog that cannot be cancelled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LockPatternDialog);
        assertFalse(shadowOf(dialog).isCancelable());
        LockPatternView view = lockView(dialog.getWindow().getDecorView());
        // A wrong pattern gives a toast and clears the drawn cells, and the dialog stays. The
        // right one closes it.
        draw(view, 0, 1, 2, 4);
        assertTrue(ShadowToast.showedToast("Nieprawidłowy wzorzec"));
        assertTrue(dialog.isShowing());
        assertTrue(view.getPattern().isEmpty());
        draw(view, 0, 1, 2, 5);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void homeIconOpensTheShortcutsPageOrSaysNoneIsSet() {
        MainActivity main = AppHarness.startMain().get();
        MenuItem home = new RoboMenuItem(android.R.id.home);
        p.edit().putString("ust_icon_www", "!firma.example/sklep").commit();
        main.onOptionsItemSelected(home);
        Intent browser = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://firma.example/sklep", browser.getDataString());
        p.edit().putString("ust_icon_www", "https://firma.example").commit();
        main.onOptionsItemSelected(home);
        assertEquals("https://firma.example", shadowOf(AppHarness.app()).getNextStartedActivity().getDataString());
        // An empty address starts nothing and shows a toast.
        p.edit().putString("ust_icon_www", "").commit();
        main.onOptionsItemSelected(home);
        assertNull(shadowOf(AppHarness.app()).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast("Nie zdefiniowanio adresu www tego skrótu"));
    }

    @Test
    public void smsStaysBehindTheProGate() {
        MainActivity main = AppHarness.startMain().get();
        SettingsActivity s = settings(main);
        CheckBoxPreference sms = (CheckBoxPreference) s.findPreference("b_ust_sms_function_in_pro_version");
        assertTrue(sms.isEnabled());
        // The checkbox stays enabled, but a click opens the "Funkcja SMS niedostępna" dialog. Its
        // positive button leaves the option off and opens the download page.
        click(s, "b_ust_sms_function_in_pro_version");
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Funkcja SMS niedostępna", shadowOf(pro).getTitle());
        pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(sms.isChecked());
        assertFalse(p.getBoolean("b_ust_sms_function_in_pro_version", true));
        Intent page = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://pro-version.example/download", page.getDataString());

        fillMainSettings();
        // Even with button 1 set to send SMS, its form hides the send-SMS button.
        p.edit().putBoolean("b_ust_button1_enable_send_sms", true).commit();
        // A runtime grant does not matter: the gate is the manifest.
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.SEND_SMS);
        MainActivity.buttons[0].performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.ImageButtonSendSMS).getVisibility());
    }
}
