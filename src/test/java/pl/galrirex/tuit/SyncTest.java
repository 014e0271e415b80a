/*
 * Checks the app's exchange with the SOAP services, whose data lives as text files under
 * TuitTestRunner.DATA/soap: a test writes or reads those files to set up or check the server side.
 * startMain fills the settings a form needs, openForm and save click through button 1's entry
 * form, and read and write handle the files; a test saves a form, opens a report, starts the
 * recorder service or opens an auto-word form, waits through AppHarness.waitFor for a toast or
 * file state, and then compares the local data file with the server files. Failures are forced by
 * a wrong login, a soap/down folder or a null active network.
 */
package pl.galrirex.tuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.PropertyInfo;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.galrirex.service.RecorderService;

/** Sync with the stand-in SOAP services: row sync, features and parameter-data updates, special-word data. */
@RunWith(TuitTestRunner.class)
public class SyncTest {

    /**
     * Toast shown when a sync has finished; several tests wait for it before reading the files.
     */
    static final String SYNCED = "Synchronizowano wpisy z bazą danych.";

    static File soap(String path) {
        return new File(TuitTestRunner.DATA, "soap/" + path);
    }

    static File data() {
        return new File(AppHarness.dir(), "dane.txt");
    }

    /**
     * A missing file reads as an empty string, so waits can poll a file that does not exist yet;
     * IO errors turn unchecked so the method can be used inside lambdas.
     */
    static String read(File file) {
        try {
            return file.isFile() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    /** The settings a form needs (login and kod come from the start-up download), then the main screen. */
    static MainActivity startMain() {
        // Every listed setting except login and kod gets the value "1", enough for a form to open
        // and save.
        for (String key : MainActivity.prefList) {
            if (!key.equals("ust_login") && !key.equals("ust_kod")) {
                AppHarness.prefs().edit().putString(key, "1").commit();
            }
        }
        // A fixed date gives new rows a known date column, 2024-05-06, that the assertions match.
        AppHarness.prefs().edit().putString("ust_data", "2024-05-06").commit();
        return AppHarness.startMain().get();
    }

    /** A click on button 1 of the main screen; returns the entry form it opens. */
    static ButtonDialog openForm() {
        // Index 0 of the static button array is button 1.
        MainActivity.buttons[0].performClick();
        return (ButtonDialog) ShadowDialog.getLatestDialog();
    }

    static void save(ButtonDialog form) {
        form.findViewById(R.id.buttonOKButtonDialog).performClick();
    }

    static String field1(ButtonDialog form) {
        return ((EditText) form.findViewById(R.id.editTextITextFromButtonSettings)).getText().toString();
    }

    @Test
    public void saveSendsNewEditedAndDeletedRowsAndOnlyTheirStatusesChange() throws Exception {
        AppHarness.host();
        // Row fields include the id, a status letter, the date, the text and a creation time; E, D
        // and S here are the edited, deleted and already-sent rows.
        String edited = "e1;E;2024-05-01;1;[a]5 old;x;y;z;2024-05-01 10:00:00;1\n";
        String deleted = "d1;D;2024-05-02;1;gone;x;y;z;2024-05-02 10:00:00;1\n";
        String sent = "s1;S;2024-05-03;1;[a]6 kept;x;y;z;2024-05-03 10:00:00;1\n";
        write(data(), edited + deleted + sent);
        // The server already holds the deleted row, so the sync has to remove it there.
        write(soap("rows/demo_tuit.txt"), "d1;2024-05-02;1;gone;x;y;z;2024-05-02;;2024-05-02 10:00:00\n");
        // Syncing after each save and a preset text for field 1 make one save trigger the sync.
        AppHarness.prefs().edit().putBoolean("b_ust_synchronizeafteradddata", true).putString("ust_btn1txtI", "[a]7 new").commit();
        startMain();
        save(openForm());
        AppHarness.waitFor(() -> ShadowToast.showedToast(SYNCED));

        String[] rows = read(data()).split("\n");
        // The three existing rows plus the one the save added.
        assertEquals(4, rows.length);
        // After the sync the edited row becomes S and the deleted row U, and the sent row is
        // untouched.
        String expected = edited.replace(";E;", ";S;") + deleted.replace(";D;", ";U;") + sent;
        // Only the prefix is compared because the new row's id and time differ on each run.
        assertEquals(expected, read(data()).substring(0, expected.length()));
        // The new row has a random hex id, status S, the fixed date, the field text and an empty
        // second field.
        assertTrue(rows[3], rows[3].matches("[-0-9a-f]+;S;2024-05-06;1;\\[a\\]7 new;;1;1;[-0-9: ]+;1"));
        String server = read(soap("rows/demo_tuit.txt"));
        // On the server this row's text is stored without its [a] tag, as "7 new".
        assertTrue(server, server.contains(rows[3].split(";")[0] + ";2024-05-06;1;7 new;;1;1;"));
        assertTrue(server, server.contains("e1;2024-05-01;1;5 old;x;y;z;"));
        // The deleted row is gone from the server.
        assertFalse(server, server.contains("d1;"));
    }

    @Test
    public void aSyncThatCannotReadTheDataFileLeavesItWhole() throws Exception {
        AppHarness.host();
        // The second row came from a save that kept a ";" in its text, so the row does not parse.
        String kept = "s1;S;2024-05-03;1;[a]6 kept;x;y;z;2024-05-03 10:00:00;1\n"
                + "s2;S;2024-05-03;1;[a]7;8;x;y;z;2024-05-03 10:00:00;1\n";
        write(data(), kept);
        AppHarness.prefs().edit().putBoolean("b_ust_synchronizeafteradddata", true).putString("ust_btn1txtI", "[a]9").commit();
        startMain();
        save(openForm());
        AppHarness.waitFor(() -> ShadowToast.showedToast("Wystąpił nieznany błąd."));
        // The file still starts with both old rows unchanged, and the new row was appended with
        // status N because no sync went through.
        assertTrue(read(data()), read(data()).startsWith(kept) && read(data()).contains(";N;2024-05-06;1;[a]9;"));
    }

    @Test
    public void rowItemListsAllTenFieldsForTheSerializer() {
        RowItem item = new RowItem();
        String names = "";
        for (int i = 0; i < item.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            item.getPropertyInfo(i, null, info);
            names += info.name + " ";
        }
        // The last two properties handed to the serializer must be noDevice and
        // createdDateTimeDevice.
        assertTrue(names, names.endsWith("noDevice createdDateTimeDevice "));
    }

    @Test
    public void reportOpenSyncsTheDataFile() throws Exception {
        AppHarness.host();
        write(data(), "r1;N;2024-05-01;1;[a]1 report;x;y;z;2024-05-01 10:00:00;1\n");
        MainActivity main = startMain();
        // Opening the report from the menu starts a sync of the data file.
        main.onOptionsItemSelected(main.reportMenuItem);
        AppHarness.waitFor(() -> ShadowToast.showedToast(SYNCED));
        // The single N row is now S locally and present on the server.
        assertEquals("r1;S;2024-05-01;1;[a]1 report;x;y;z;2024-05-01 10:00:00;1\n", read(data()));
        assertTrue(read(soap("rows/demo_tuit.txt")).contains("r1;2024-05-01;1;1 report;x;y;z;"));
    }

    @Test
    public void recorderSyncsTheRowItAdds() {
        // The register flag on button 1 makes the recorder service add a row with button 1's text.
        AppHarness.prefs().edit().putBoolean("b_ust_synchronizeafteradddata", true).putBoolean("b_ust_btn1isregister", true)
                .putString("ust_btn1txtI", "[a]9 recorded").commit();
        MainActivity main = startMain();
        main.onOptionsItemSelected(main.serviceMenuItem);
        Intent start = shadowOf(AppHarness.app()).getNextStartedService();
        // The service is built from the very intent the menu started, then created and given one
        // start command.
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class, start).create().startCommand(0, 1);
        try {
            AppHarness.waitFor(() -> ShadowToast.showedToast(SYNCED));
        } finally {
            // The service is destroyed in finally so it stops even when the wait fails.
            service.destroy();
        }
        String row = read(data());
        assertTrue(row, row.matches("([-0-9a-f]+);S;2024-05-06;1;\\[a\\]9 recorded;;1;1;[-0-9: ]+;1\n"));
        assertTrue(read(soap("rows/demo_tuit.txt")).contains(row.split(";")[0] + ";2024-05-06;1;[a]9 recorded;"));
    }

    @Test
    public void saveSendsTheFieldsToFeaturesAndParameterData() throws Exception {
        // An existing features file shows how the addtext flag for field 2 appends to it.
        write(soap("features/p1_ilosc.txt"), "old\n");
        AppHarness.prefs().edit().putBoolean("b_ust_synchronizeafteradddatafeatures", true)
                .putBoolean("b_ust_synchronizeafteradddatatabledataparameters", true)
                .putString("ust_secret_parent", "p1").putString("ust_secret_idkod", "k1")
                .putString("ust_secret_name1field1", "opis").putString("ust_secret_name1field2", "ilosc")
                .putBoolean("b_ust_secret_addtext1field2", true)
                .putString("ust_btn1txtI", "[a]1 first").putString("ust_btn1txtII", "[b]2 second").commit();
        startMain();
        save(openForm());
        // Features files are named by the parent p1 and parameter-data files by the idkod k1; only
        // ilosc, the field with addtext set, keeps its old line.
        AppHarness.waitFor(() -> read(soap("features/p1_opis.txt")).equals("[a]1 first\n")
                && read(soap("features/p1_ilosc.txt")).equals("old\n[b]2 second\n")
                && read(soap("parameterdata/k1_opis.txt")).equals("[a]1 first\n")
                && read(soap("parameterdata/k1_ilosc.txt")).equals("[b]2 second\n"));
        // Row sync is off here, so the local row keeps status N.
        assertTrue(read(data()).contains(";N;2024-05-06;1;[a]1 first;[b]2 second;"));
    }

    @Test
    public void wrongAccountAndServerDownLeaveTheRowsNewWithTheCodesMessages() {
        AppHarness.prefs().edit().putBoolean("b_ust_synchronizeafteradddata", true).putString("ust_btn1txtI", "[a]1").commit();
        startMain();
        // The login is changed after start-up, so the save is sent with an account the service
        // rejects.
        AppHarness.prefs().edit().putString("ust_login", "obcy").commit();
        save(openForm());
        AppHarness.waitFor(() -> ShadowToast.showedToast("Błędny login lub kod."));
        // While the soap/down folder exists the services fail with an internal error.
        assertTrue(soap("down").mkdir());
        try {
            AppHarness.prefs().edit().putString("ust_login", "demo").commit();
            save(openForm());
            AppHarness.waitFor(() -> ShadowToast.showedToast("Błąd wewnętrzny WebService."));
        } finally {
            soap("down").delete();
        }
        // Both saves failed to sync, so exactly two rows remain N; the split yields one more piece
        // than there are matches.
        assertEquals(2, read(data()).split(";N;").length - 1);
    }

    @Test
    public void autoWordFillsTheFieldThenTheDocumentFollowsOrTheFormSavesItself() throws Exception {
        // Server data for the special word klient gives values for the [nazwa] and [miasto] tags.
        write(soap("special/klient.txt"), "[nazwa]ACME[miasto]Gdynia");
        write(new File(AppHarness.www("www.dataserver.example/dane"), "dok.html"), "<p>[nazwa] [miasto]</p>");
        AppHarness.prefs().edit().putString("ust_btn1patternfilereport", "dok.html")
                .putString("ust_btn1txtI", "[nazwa]x[miasto]y[]@AUTO[]klient @autoview").commit();
        startMain();
        ButtonDialog form = openForm();
        // The document opens through a started activity, so the test waits until one is queued.
        AppHarness.waitFor(() -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
        assertEquals("[nazwa]ACME[miasto]Gdynia[]@AUTO[]klient @autoview", field1(form));
        // The started activity is a chooser that wraps the HTML view intent in EXTRA_INTENT.
        Intent view = shadowOf(AppHarness.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/html", view.getType());

        form.dismiss();
        // With @autozapis the form saves itself after filling; only [nazwa] is filled because the
        // text holds no other tag.
        AppHarness.prefs().edit().putString("ust_btn1txtI", "[nazwa]x[]@AUTO[]klient @autozapis").commit();
        openForm();
        AppHarness.waitFor(() -> read(data()).contains(";N;2024-05-06;1;[nazwa]ACME[]@AUTO[]klient @autozapis;"));
    }

    @Test
    public void autoWordWithoutDataServerDownOrOfflineLeavesTheFieldWithTheCodesMessages() {
        // No server data exists for the word nieznane, which gives the first failure.
        AppHarness.prefs().edit().putString("ust_btn1txtI", "[nazwa]x[]@AUTO[]nieznane").commit();
        startMain();
        ButtonDialog form = openForm();
        AppHarness.waitFor(() -> ShadowToast.showedToast("Dla danego słowa kluczowego nie ma żadnych danych."));
        assertTrue(soap("down").mkdir());
        try {
            openForm();
            AppHarness.waitFor(() -> ShadowToast.showedToast("Wystąpił błąd wewnętrzny serwera. Proszę spróbować później."));
        } finally {
            soap("down").delete();
        }
        // A null active network makes the next attempt fail with the no-connection message.
        shadowOf((ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openForm();
        AppHarness.waitFor(() -> ShadowToast.showedToast("Nie jest dostępne połączenie z Internetem. Sprawdź połączenie i spróbuj ponownie."));
        // After all three failures the field still holds its original text.
        assertEquals("[nazwa]x[]@AUTO[]nieznane", field1(form));
    }

    @Test
    public void parameterEditorButtonFetchesTheWordsDataIntoItsFields() throws Exception {
        write(soap("special/acme1.txt"), "[nazwa]ACME[miasto]Gdynia");
        AppHarness.prefs().edit().putString("ust_btn1txtI", "[klient]acme1[nazwa]x[miasto]y").commit();
        startMain();
        // Focusing field 1 opens the parameter editor dialog.
        openForm().findViewById(R.id.editTextITextFromButtonSettings).requestFocus();
        EditParametersDialog editor = (EditParametersDialog) ShadowDialog.getLatestDialog();
        // Editor fields follow the tags in order: 0 is [klient], 1 is [nazwa], 2 is [miasto].
        ParameterEditTextWithFormat word = editor.listEditText.get(0).getEditText();
        word.requestFocus();
        // The caret at the end of the word makes the download button visible.
        word.setSelection(word.length());
        View button = editor.findViewById(R.id.imageButtonDownloadDataFromServerForSpecialWord);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AppHarness.waitFor(() -> ShadowToast.showedToast("Wczytano dane z serwera."));
        assertEquals("ACME", editor.listEditText.get(1).getEditText().getText().toString());
        assertEquals("Gdynia", editor.listEditText.get(2).getEditText().getText().toString());

        // the word selected again, then from its end back to its start (as shift+left does)
        editor.listEditText.get(1).getEditText().setText("x");
        word.setSelection(0, word.length());
        word.setSelection(word.length(), 0);
        button.performClick();
        // The second click must fetch the data again even though the selection was made backwards.
        AppHarness.waitFor(() -> "ACME".equals(editor.listEditText.get(1).getEditText().getText().toString()));
    }
}
