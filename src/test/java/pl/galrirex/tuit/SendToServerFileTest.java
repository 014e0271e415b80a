/*
 * Drives the send-to-server-file feature end to end under Robolectric, with the FTP server's files
 * kept as plain files under FTP. start turns the feature on for buttons 1 and 2 and empties their
 * target files, save fills a button's form, confirms it and waits for the app's threads, and queue
 * reads the local queue file. Each test then compares the server files, the queue and dane.txt,
 * and the @After wait stops a send from one test running on into the next.
 */
package pl.galrirex.tuit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.galrirex.tuit.ParameterDataTest.local;
import static pl.galrirex.tuit.ParameterDataTest.read;
import static pl.galrirex.tuit.ParameterDataTest.waitForThreads;

import java.io.File;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(TuitTestRunner.class)
public class SendToServerFileTest {

    /**
     * Server files live here, so a test sets a server file by writing it and checks a send by
     * reading it back.
     */
    static final File FTP = new File(TuitTestRunner.DATA, "ftp/vendor.example");
    /**
     * Header line that opens each queued entry; the target path follows it on the same line, then
     * the entry's data lines.
     */
    static final String QUEUED = SendDataToServerFileMechanismThread.QUEUE_DATA_PARAMETER_NAME;

    /** Buttons 1 and 2 send their [nr] to wyslane/a.txt and wyslane/b.txt, both empty on the server. */
    static MainActivity start() throws Exception {
        ParameterDataTest.formSettings();
        for (int button = 1; button <= 2; button++) {
            // Button 1 maps to wyslane/a.txt and button 2 to wyslane/b.txt, matching the paths the
            // assertions read.
            String file = "wyslane/" + (button == 1 ? "a" : "b") + ".txt";
            AppHarness.prefs().edit().putBoolean("b_ust_sendDataToServerFile" + button, true)
                    .putString("ust_parametersSendToServerFile" + button, "[nr],[brak]")
                    .putString("ust_filenameServerFile" + button, file).commit();
            // Every test starts with both server files empty, so the expected contents hold only
            // what that test sends.
            FileUtils.writeStringToFile(new File(FTP, file), "", UTF_8);
        }
        return AppHarness.startMain().get();
    }

    static void save(int button, String text) {
        Dialog form = ParameterDataTest.openForm(button);
        ((EditText) form.findViewById(R.id.editTextITextFromButtonSettings)).setText(text);
        form.findViewById(R.id.buttonOKButtonDialog).performClick();
        waitForThreads();
    }

    static String queue() throws Exception {
        return read(local(SendDataToServerFileMechanismThread.FILE_QUEUE_DATA_TO_SEND));
    }

    @After
    public void settle() {
        waitForThreads();
    }

    @Test
    public void saveAppendsTheChosenParametersToTheServerFile() throws Exception {
        start();
        // An existing entry on the server shows that a send appends after it rather than replacing
        // the file.
        FileUtils.writeStringToFile(new File(FTP, "wyslane/a.txt"), "[nr]FV/0\n<br>\n", UTF_8);
        save(1, "[kwota]50[nr]FV/1");

        // From "[kwota]50[nr]FV/1" only the chosen parameters go out, one per line: "[nr]FV/1",
        // then "[brak]" with no value because the text lacks it, then the "<br>" separator.
        assertEquals("[nr]FV/0\n<br>\n[nr]FV/1\n[brak]\n<br>\n", read(new File(FTP, "wyslane/a.txt")));
        assertEquals("", queue());
        // The local data file still keeps the full text, [kwota] included, whatever the send
        // filters out.
        assertTrue(read(local("dane.txt")).contains(";[kwota]50[nr]FV/1;"));
    }

    @Test
    public void offlineSavesWaitInTheQueueAndGoOutWithTheNextSend() throws Exception {
        ConnectivityManager network = (ConnectivityManager) start().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline, so each save goes to
        // the queue.
        shadowOf(network).setActiveNetworkInfo(null);
        save(1, "[nr]A1");
        save(2, "[nr]B1");
        save(2, "[nr]B2");

        // Each save becomes its own entry in save order, so button 2 saved twice gives two entries
        // for b.txt.
        assertEquals(QUEUED + "wyslane/a.txt\n[nr]A1\n[brak]\n<br>\n" + QUEUED + "wyslane/b.txt\n[nr]B1\n[brak]\n<br>\n"
                + QUEUED + "wyslane/b.txt\n[nr]B2\n[brak]\n<br>\n", queue());
        assertEquals("", read(new File(FTP, "wyslane/b.txt")));
        assertTrue(ShadowToast.showedToast("Nie można przesłać danych do pliku na serwerze - dane zostały dodane to kolejki."));

        // The saved network info is restored, so the next save finds the device online again.
        shadowOf(network).setActiveNetworkInfo(online);
        save(1, "[nr]A2");
        // The new save is written first and the queue is drained after it, which is why A2 comes
        // before A1 in a.txt.
        assertEquals("[nr]A2\n[brak]\n<br>\n[nr]A1\n[brak]\n<br>\n", read(new File(FTP, "wyslane/a.txt")));
        // b.txt was never sent directly and gets the queued entries in queue order, B1 then B2.
        assertEquals("[nr]B1\n[brak]\n<br>\n[nr]B2\n[brak]\n<br>\n", read(new File(FTP, "wyslane/b.txt")));
        assertEquals("", queue());
    }

    @Test
    public void aFailedSendIsQueued() throws Exception {
        start();
        // The brak folder does not exist on the server, so the send fails even though the device
        // is online.
        AppHarness.prefs().edit().putString("ust_filenameServerFile1", "brak/a.txt").commit();
        save(1, "[nr]A1");

        assertEquals(QUEUED + "brak/a.txt\n[nr]A1\n[brak]\n<br>\n", queue());
        // The failed send created no folder on the server.
        assertFalse(new File(FTP, "brak").exists());

        // The next good send drains the queue; the waiting entry fails again and stays queued.
        save(2, "[nr]B1");
        assertEquals("[nr]B1\n[brak]\n<br>\n", read(new File(FTP, "wyslane/b.txt")));
        assertEquals(QUEUED + "brak/a.txt\n[nr]A1\n[brak]\n<br>\n", queue());
        // The failed queued entry leaves no dialog open once the save has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
