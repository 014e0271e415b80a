/*
 * Tests how parameter batches reach the app. The server file holds batches separated by "<br>"
 * lines. At start, the first batch is saved into list_parameters.lpm, the remaining batches are
 * written back to the server file, and the batch is announced in both a notification and an in-app
 * banner. Other tests cover the deferred file list_parameters_after.lmp, the SMS file, auto import
 * into a button's form, and filling fields from the parameter editor. @Before clears the static
 * banner and @After waits for the app's worker threads, so no state or thread carries over into
 * the next test.
 */
package pl.galrirex.tuit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.List;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.galrirex.notification.DownloadDataNotificationManager;
import pl.galrirex.smsreader.SMSReaderService;

@RunWith(TuitTestRunner.class)
public class ParameterDataTest {

    /** The firm's web folder www.dataserver.example/params is the FTP folder vendor.example/params. */
    static final File SERVER_FILE = new File(TuitTestRunner.DATA, "ftp/vendor.example/params/data.txt");

    static void serverData(String text) throws Exception {
        FileUtils.writeStringToFile(SERVER_FILE, text, UTF_8);
        File web = AppHarness.www("www.dataserver.example/params");
        // NOFOLLOW_LINKS makes a link left by an earlier test count as present even if it dangles.
        // Without it, createSymbolicLink would fail on the second test.
        if (!Files.exists(web.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(web.toPath(), SERVER_FILE.getParentFile().getAbsoluteFile().toPath());
        }
        // The stored address has no scheme and points through the linked web folder to data.txt.
        AppHarness.prefs().edit().putString("ust_www_file_with_data_parametr", "www.dataserver.example/params/data.txt").commit();
    }

    static String read(File file) throws Exception {
        // A missing file gives null, while an emptied one gives "". One test expects "" once the
        // last batch has been taken.
        return file.exists() ? FileUtils.readFileToString(file, UTF_8) : null;
    }

    static File local(String name) {
        return new File(AppHarness.dir(), name);
    }

    /** The text of the (single) download notification, or null when none is shown. */
    static String notification() {
        NotificationManager manager = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        if (all.isEmpty()) {
            return null;
        }
        // Any count other than one fails the test, so a second download notification is caught
        // here.
        assertEquals(1, all.size());
        // contentView is a RemoteViews; applying it inflates a real View under a FrameLayout
        // parent, so the title can be found by id.
        return title(all.get(0).contentView.apply(AppHarness.app(), new FrameLayout(AppHarness.app())));
    }

    /** The text of the in-app banner, or null when none is shown. */
    static String banner() {
        InfoAboutDownloadedParametersView banner = InfoAboutDownloadedParametersView.msg;
        // The banner counts as shown only while its view is attached to a parent. The static msg
        // can still hold a view that has been removed.
        return banner == null || banner.view.getParent() == null ? null : title(banner.view);
    }

    static String title(View view) {
        return ((TextView) view.findViewById(R.id.textViewTitle)).getText().toString();
    }

    /** Waits until no download or send thread of the app is running. */
    static void waitForThreads() {
        // Threads are found by their class among all threads of the JVM. The main looper is then
        // idled, so any banner or notification those threads posted is run before the test
        // asserts.
        AppHarness.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive()
                && (t instanceof DownloadFieldDataFromServerMechanism || t instanceof SendDataToServerFileMechanismThread)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void clearBanner() {
        // msg is static and outlives a test, so without this banner() could report the previous
        // test's banner.
        InfoAboutDownloadedParametersView.msg = null;
    }

    @After
    public void settle() {
        waitForThreads();
    }

    /** Every setting the buttons ask for, the form date, and button 1 holding [nr] and [kwota]. */
    static void formSettings() {
        SharedPreferences.Editor editor = AppHarness.prefs().edit();
        // Every key in MainActivity.prefList gets "1", so opening a button form finds each setting
        // it asks for. Button 1's pattern then holds the [nr] and [kwota] fields.
        for (String key : MainActivity.prefList) {
            editor.putString(key, "1");
        }
        editor.putString("ust_data", "2024-05-06").putString("ust_btn1txtI", "[nr]?[kwota]0").commit();
    }

    static Dialog openForm(int button) {
        // The buttons array is indexed from 0 while button numbers start at 1.
        MainActivity.buttons[button - 1].performClick();
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ButtonDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startDownloadsTheFirstBatchWritesTheRestBackAndAnnouncesIt() throws Exception {
        // Three batches: the first one's lines, [nr]FV/1 and [kwota]100, are joined without
        // newlines in the local file, and the other two go back to the server unchanged.
        serverData("[nr]FV/1\n[kwota]100\n<br>\n[nr]FV/2\n<br>\n[nr]FV/3");
        AppHarness.startMain();
        AppHarness.waitFor(() -> banner() != null);

        assertEquals("[nr]FV/1[kwota]100", read(local("list_parameters.lpm")));
        assertEquals("[nr]FV/2\n<br>\n[nr]FV/3", read(SERVER_FILE));
        assertEquals("Dane:  [nr]FV/1[kwota]100", notification());
        assertEquals("Dane:  [nr]FV/1[kwota]100", banner());
        assertTrue(DownloadDataNotificationManager.isBlink);
    }

    @Test
    public void aKeptBatchIsAnnouncedAgainAtStartWithoutADownload() throws Exception {
        serverData("[nr]FV/2");
        AppHarness.host();
        // The local batch is written before start, so the app announces it and leaves the server
        // file untouched.
        FileUtils.writeStringToFile(local("list_parameters.lpm"), "[nr]FV/1", UTF_8);
        AppHarness.startMain();
        AppHarness.waitFor(() -> banner() != null);

        assertEquals("[nr]FV/1", banner());
        assertEquals("[nr]FV/2", read(SERVER_FILE));
    }

    @Test
    public void useLaterDefersTheBatchAndDownloadNowTakesTheDeferredOnesOnceTheServerIsEmpty() throws Exception {
        serverData("[nr]FV/1\n<br>\n[nr]FV/2");
        AppHarness.host();
        // Two deferred records, one per line, each ending in a newline.
        FileUtils.writeStringToFile(local("list_parameters_after.lmp"), "[nr]D1\n[nr]D2\n", UTF_8);
        AppHarness.startMain();
        AppHarness.waitFor(() -> banner() != null);

        // Use-later appends the current batch as a new line of the deferred file and takes the
        // next server batch, FV/2, which leaves the server file empty.
        InfoAboutDownloadedParametersView.msg.view.findViewById(R.id.imageButtonUseThisDataLater).performClick();
        AppHarness.waitFor(() -> "Dane:  [nr]FV/2".equals(banner()));
        assertEquals("[nr]D1\n[nr]D2\n[nr]FV/1\n", read(local("list_parameters_after.lmp")));
        assertEquals("[nr]FV/2", read(local("list_parameters.lpm")));
        assertEquals("", read(SERVER_FILE));
        assertEquals("Dane:  [nr]FV/2", notification());

        NotificationManager manager = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        View shown = shadowOf(manager).getAllNotifications().get(0).contentView.apply(AppHarness.app(), new FrameLayout(AppHarness.app()));
        // With the server empty, download-now in the notification takes the first deferred line,
        // D1, and rewrites the file with the lines that remain. The banner then uses a different
        // prefix.
        shown.findViewById(R.id.buttonDownloadNewData).performClick();
        AppHarness.waitFor(() -> "Odłożone dane: [nr]D1".equals(banner()));
        assertEquals("[nr]D1", read(local("list_parameters.lpm")));
        assertEquals("[nr]D2\n[nr]FV/1\n", read(local("list_parameters_after.lmp")));
        assertEquals("Odłożone dane: [nr]D1", notification());
    }

    @Test
    public void theSmsFileGoesFirstOneRecordAtATime() throws Exception {
        AppHarness.host();
        // The SMS file is read one line per record: S1 is taken, and S2 and S3 are written back in
        // order.
        FileUtils.writeStringToFile(local(SMSReaderService.FILENAME_WITH_PARAMETRS_FROM_SMS), "[nr]S1\n[nr]S2\n[nr]S3\n", UTF_8);
        AppHarness.startMain();
        AppHarness.waitFor(() -> banner() != null);

        assertEquals("Dane z SMS'a: [nr]S1", banner());
        assertEquals("Dane z SMS'a: [nr]S1", notification());
        assertEquals("[nr]S1", read(local("list_parameters.lpm")));
        assertEquals("[nr]S2\n[nr]S3\n", read(local(SMSReaderService.FILENAME_WITH_PARAMETRS_FROM_SMS)));
        // The banner's download button takes the next SMS record, S2.
        InfoAboutDownloadedParametersView.msg.view.findViewById(R.id.buttonDownloadNewData).performClick();
        AppHarness.waitFor(() -> "Dane z SMS'a: [nr]S2".equals(banner()));
    }

    @Test
    public void aBatchWithoutParametersIsSkippedAndAnXmlBatchIsRead() throws Exception {
        // The first batch holds no [tag] and is skipped. The second is XML, and its elements
        // become [nr]FV/7[kwota]70. The third stays on the server.
        serverData("komentarz\n<br>\n<f><nr>FV/7</nr><kwota>70</kwota></f>\n<br>\n[nr]FV/8");
        AppHarness.startMain();
        AppHarness.waitFor(() -> banner() != null);

        assertEquals("[nr]FV/7[kwota]70", read(local("list_parameters.lpm")));
        assertEquals("[nr]FV/8", read(SERVER_FILE));
    }

    @Test
    public void noServerFileSetMeansNoDownloadAndNoError() {
        AppHarness.startMain();
        waitForThreads();
        // With no server address set, start shows neither the download-error toast nor a
        // notification.
        assertFalse(ShadowToast.showedToast("Wystąpił błąd podczas pobierania lub przetwarzania pliku z danymi do parametrów. Upewnij się, że podany adres do pliku jest prawidłowy."));
        assertNull(notification());
    }

    @Test
    public void autoImportFillsTheFormAndTheSaveFetchesTheNextBatch() throws Exception {
        formSettings();
        // With auto import on for button 1, the form field opens already holding the downloaded
        // batch. Saving with OK writes it into the row in dane.txt between semicolons and fetches
        // the next batch, which empties the server file.
        AppHarness.prefs().edit().putBoolean("b_ust_button1_auto_import", true).commit();
        serverData("[nr]FV/1[kwota]100\n<br>\n[nr]FV/2[kwota]200");
        AppHarness.startMain();
        AppHarness.waitFor(() -> banner() != null);

        Dialog form = openForm(1);
        assertEquals("[nr]FV/1[kwota]100", ((TextView) form.findViewById(R.id.editTextITextFromButtonSettings)).getText().toString());
        form.findViewById(R.id.buttonOKButtonDialog).performClick();
        assertTrue(read(local("dane.txt")).contains(";[nr]FV/1[kwota]100;"));
        AppHarness.waitFor(() -> "Dane:  [nr]FV/2[kwota]200".equals(banner()));
        assertEquals("", read(SERVER_FILE));
    }

    @Test
    public void fillFromServerInTheParameterEditor() throws Exception {
        formSettings();
        serverData("[kwota]100[nr]FV/1");
        AppHarness.startMain();
        AppHarness.waitFor(() -> banner() != null);

        Dialog form = openForm(1);
        EditText field = (EditText) form.findViewById(R.id.editTextITextFromButtonSettings);
        // The focus listener is called directly to open the parameter editor. The server batch
        // lists [kwota] before [nr], yet the filled field follows the pattern's order, and the
        // fill also turns on b_ust_use_parameters_from_server.
        field.getOnFocusChangeListener().onFocusChange(field, true);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof EditParametersDialog);
        editor.findViewById(R.id.imageButtonFillDataServerData).performClick();
        editor.findViewById(R.id.buttonSaveChangeParametrs).performClick();
        assertEquals("[nr]FV/1[kwota]100", field.getText().toString());
        assertTrue(AppHarness.prefs().getBoolean("b_ust_use_parameters_from_server", false));
    }

    @Test
    public void aBannerWithTheButtonsSkodOpensAndSavesThatButton() throws Exception {
        formSettings();
        // Button 2 carries skod 7 and auto import. A batch starting with [SKOD]7 is therefore
        // saved as a row without the form being opened, and that row ends in ";2". The next batch
        // is announced afterwards.
        AppHarness.prefs().edit().putString("ust_btn2txtI", "[SKOD]0[nr]?").putString("ust_button2_skod", "7")
                .putBoolean("b_ust_button2_auto_import", true).commit();
        serverData("[SKOD]7[nr]FV/9\n<br>\n[nr]FV/10");
        AppHarness.startMain();
        AppHarness.waitFor(() -> "Dane:  [nr]FV/10".equals(banner()));

        String row = read(local("dane.txt"));
        assertTrue(row, row.contains(";[SKOD]7[nr]FV/9;") && row.trim().endsWith(";2"));
    }
}
