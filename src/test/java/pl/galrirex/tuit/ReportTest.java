/*
 * Fills data files in the app folder, opens the report from the options menu and checks the HTML,
 * CSV or PDF the app builds. It also checks the mail or view intent the app wraps in a chooser.
 * Tests set up data first, then call reportSettings and any overrides, then openReport, which
 * returns the dialog once the sync it started has ended. openReportWhileItSyncs skips that wait,
 * so a tap can land while the sync still runs. send clicks the send button and chosen unwraps the
 * intent inside the next started chooser. Amounts in the data are whole hundredths, so 1000 shows
 * as "10,00" with the two-decimal comma settings.
 */
package pl.galrirex.tuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(TuitTestRunner.class)
public class ReportTest {

    /**
     * Builds a ten-field data line: id, status, date, amount, the text, three filler fields, a
     * creation timestamp on the same day, and a final 1. The amount goes in as written, for
     * example 250, which shows as 2,50.
     */
    static String row(String id, String status, String date, int number, String text) {
        return id + ";" + status + ";" + date + ";" + number + ";" + text + ";b;c;d;" + date + " 10:00:00;1\n";
    }

    static File file(String name) {
        return new File(AppHarness.dir(), name);
    }

    static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    /** Every MainActivity.prefList setting filled: 2 rows a page, the running sum after the amount, amounts in hundredths. */
    public static void reportSettings() {
        // ust_liczbawierszynastrone 2 starts a new page after every second row.
        // ust_nrkolumnyzsumowaniem 3 puts the running sum right after Kwota. ust_whereseparator 2
        // with "," turns 1250 into "12,50". In ust_txt6, <slownie> and <slowniepoznaku> become the
        // total's złoty and grosze in words.
        AppHarness.prefs().edit().putString("ust_data", "2024-05-01").putString("ust_email", "szef@firma.example")
                .putString("ust_txt1", "t1").putString("ust_txt2", "t2").putString("ust_txt5", "NAGLOWEK")
                .putString("ust_txt6", "Razem: <slownie> zł <slowniepoznaku> gr")
                .putString("ust_liczbaporzadkowa", "Lp").putString("ust_header1", "Data").putString("ust_header2", "Kwota")
                .putString("ust_header3", "Opis").putString("ust_header4", "H4").putString("ust_header5", "H5")
                .putString("ust_header6", "H6").putString("ust_liczbawierszynastrone", "2")
                .putString("ust_nrkolumnyzsumowaniem", "3").putString("ust_whereseparator", "2")
                .putString("ust_whichseparator", ",").commit();
    }

    /**
     * The error toast the app shows when a mail cannot be sent; tests wait for it.
     */
    static final String MAIL_ERROR = "Wystąpił błąd podczas wysyłania e-maila.";

    /** The report dialog as it opens, while the sync it starts still runs. */
    static Dialog openReportWhileItSyncs(MainActivity main) {
        // The previous dialog is kept so the wait ends only when a new report dialog appears.
        // Otherwise a leftover dialog from an earlier step could match.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onOptionsItemSelected(main.reportMenuItem);
        // Both report types are accepted, because the KPiR tests open a ReportKPiRDialog from the
        // same menu item.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && (ShadowDialog.getLatestDialog() instanceof ReportDialog || ShadowDialog.getLatestDialog() instanceof ReportKPiRDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Turns InterruptedException into an unchecked exception so the wait can run inside a Runnable
     * lambda.
     */
    static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The report dialog once the sync it starts has ended, as a user waits for it. */
    static Dialog openReport(MainActivity main) {
        Dialog dialog = openReportWhileItSyncs(main);
        // Only ReportDialog waits for the sync task to finish; any other dialog is returned at
        // once.
        AppHarness.waitFor(() -> !(dialog instanceof ReportDialog) || SynchronizeMechanizm.watek.getStatus() == AsyncTask.Status.FINISHED);
        return dialog;
    }

    /** The intent inside the chooser the app starts next. */
    static Intent chosen() {
        // The started activity is first peeked, not taken, so polling does not remove it; the next
        // line then takes it.
        AppHarness.waitFor(() -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real intent is the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static Intent send(Dialog dialog) {
        dialog.findViewById(R.id.buttonSendReport).performClick();
        return chosen();
    }

    static void select(Dialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        AppHarness.waitFor(() -> true);
    }

    static void assertAttached(Intent mail, String name) {
        assertEquals(Uri.parse("file://" + file(name).getAbsolutePath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    static void assertPdf(String name) throws Exception {
        // A PDF file begins with the bytes "%PDF", so this checks that a real converted file was
        // written and not HTML.
        assertTrue(read(file(name)).startsWith("%PDF"));
    }

    @Test
    public void reportMenuWritesThePagedHtmlOfTheChosenYearAndMailsItsPdf() throws Exception {
        // Only rows 1 and 4 are from the chosen year with a status other than D; the old-year row
        // and the deleted row must not appear. Row 5 lands on page 2 because two rows fill page 1.
        write(file("dane.txt"), row("1", "N", "2024-05-02", 1000, "a") + row("2", "N", "2023-12-30", 7, "old")
                + row("3", "D", "2024-05-03", 5000, "deleted") + row("4", "N", "2024-05-04", 250, "b[x]1")
                + row("5", "S", "2024-06-01", 12345, "c"));
        MainActivity main = AppHarness.startMain().get();
        reportSettings();
        AppHarness.prefs().edit().putBoolean("b_ust_convert_html_to_pdf", true).commit();

        Dialog dialog = openReport(main);
        // Position 2 of the year list is the year of the kept rows, as the next assertion shows.
        select(dialog, R.id.spinnerYear, 2);
        assertEquals("2024", ((Spinner) dialog.findViewById(R.id.spinnerYear)).getSelectedItem());
        Intent mail = send(dialog);

        String html = read(file("raport.html"));
        // Both pages sit inside one body, so "<body>" occurs exactly once.
        assertEquals(1, html.split("<body>").length - 1);
        // Running sum on page 1: 1000 shows as 10,00, and with 250 it reaches 12,50. The bracketed
        // label in "b[x]1" is dropped, leaving "b1".
        assertTrue(html.contains("<body>NAGLOWEK<br/> <center> <table rules=\"all\" frame=\"box\"><tr><td>Lp</td><td>Data</td>"
                + "<td>Kwota</td><td>Suma</td><td>Opis</td><td>H4</td><td>H5</td><td>H6</td></tr>"
                + "<tr><td>1</td><td>2024-05-02</td><td> 10,00 </td><td> 10,00 </td><td> a </td>"));
        assertTrue(html.contains("<td>2</td><td>2024-05-04</td><td> 2,50 </td><td> 12,50 </td><td> b1 </td>"));
        assertTrue(html.contains("<td>Suma strony:</td><td>12,50</td></tr><tr><td></td><td>Z przeniesienia:</td><td>0,00</td></tr>"
                + "<tr><td></td><td>Narastająco:</td><td>12,50</td>"));
        // Page 2: 12345 shows as 123,45, carried over 12,50, giving 135,95 so far. That sum is
        // spelled out in words below.
        assertTrue(html.contains("<td>Suma strony:</td><td>123,45</td></tr><tr><td></td><td>Z przeniesienia:</td><td>12,50</td></tr>"
                + "<tr><td></td><td>Narastająco:</td><td>135,95</td>"));
        assertTrue(html.contains("Razem: sto trzydzieści pięć zł dziewięćdziesiąt pięć gr<br><br><br><br><div style=\"float:right\"> Strona 2 z 2 </div></body>"));
        assertFalse(html.contains("old") || html.contains("deleted"));

        assertEquals("szef@firma.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Raport TUIT", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertAttached(mail, "raport.pdf");
        assertPdf("raport.pdf");
    }

    @Test
    public void csvKeepsTheRunningSumInItsColumnAndTheTotalUnderTheAmounts() throws Exception {
        // hideValue shows as an empty amount and adds nothing, so the running sum stays at 10,00
        // on row 2.
        write(file("dane.txt"), row("1", "N", "2024-05-02", 1000, "a") + row("2", "N", "2024-05-03", MainActivity.hideValue, "h")
                + row("3", "N", "2024-05-04", 250, "b"));
        MainActivity main = AppHarness.startMain().get();
        reportSettings();
        AppHarness.prefs().edit().putBoolean("ust_raportcsv", true).putString("ust_nrkolumnyzsumowaniem", "1").commit();

        assertAttached(send(openReport(main)), "raport.csv");
        // With column 1 as the sum column, Suma comes right after Lp. The last line puts the 12,50
        // total under Kwota, leaving the other cells empty.
        assertEquals("Lp;Suma;Data;Kwota;Opis;H4;H5;H6\n1;10,00;2024-05-02;10,00;a;b;c;d\n2;10,00;2024-05-03;;h;b;c;d\n"
                + "3;12,50;2024-05-04;2,50;b;b;c;d\n;;;12,50", read(file("raport.csv")));

        // The dialog is opened again; once the sum checkbox is cleared, the report drops the Suma
        // column and the total moves one cell left.
        Dialog dialog = openReport(main);
        ((CheckBox) dialog.findViewById(R.id.checkBoxSumRows)).setChecked(false);
        send(dialog);
        assertEquals("Lp;Data;Kwota;Opis;H4;H5;H6\n1;2024-05-02;10,00;a;b;c;d\n2;2024-05-03;;h;b;c;d\n"
                + "3;2024-05-04;2,50;b;b;c;d\n;;12,50", read(file("raport.csv")));
    }

    @Test
    public void kpirMenuFillsTheMonthFromTheTemplateCarriesEarlierMonthsOverAndMailsItsPdf() throws Exception {
        // The template is served from the local www tree. The tr_content row is repeated once per
        // entry of the month. [kpir_pNN] takes the entry's own values, [Razem…] the entries' sums,
        // and the other tags the monthly, carried and year totals.
        write(new File(AppHarness.www("www.dataserver.example/dane"), "kpir_wzor.html"),
                "<html><body><h2>KPiR [month_and_year_desc]</h2><table>\n"
                        + "<tr class=\"tr_content\"><td>[kpir_p02]</td><td>[kpir_p07]</td><td>[kpir_p13]</td></tr>\n"
                        + "<tr><td>Razem</td><td>[Razemkpir_p07]</td><td>[Razemkpir_p13]</td></tr>\n"
                        + "<tr><td>Miesiąc</td><td>[kpir_p7]</td><td>[kpir_p13]</td></tr>\n"
                        + "<tr><td>Z przeniesienia</td><td>[transfer_from_previous_months_kpir_p7]</td><td>[transfer_from_previous_months_kpir_p13]</td></tr>\n"
                        + "<tr><td>Od początku roku</td><td>[all_begin_year_kpir_p7]</td><td>[all_begin_year_kpir_p13]</td></tr>\n"
                        + "</table></body></html>");
        AppHarness.prefs().edit().putString("ust_data_filename", "KPiR.txt").commit();
        // Only rows 4 and 1 fall in the chosen month and are not deleted. The February row is
        // excluded, and the five-field line with a month but no day triggers the invalid-entry
        // toast. Entries come out ordered by day, so FV 2 comes before FV 1.
        write(file("KPiR.txt"), row("1", "N", "2024-03-05", 1, "[kpir_p02]FV 1[kpir_p07]3000[kpir_p13]100")
                + row("2", "N", "2024-02-20", 1, "[kpir_p02]FV luty[kpir_p07]999") + "5;N;2024-03;1;bez dnia\n"
                + row("3", "D", "2024-03-06", 1, "[kpir_p02]FV usunieta[kpir_p07]555")
                + row("4", "N", "2024-03-01", 1, "[kpir_p02]FV 2[kpir_p07]4000[kpir_p13]150"));
        // sumy.txt holds month;year followed by sums. Here the third field feeds p7 and the ninth
        // feeds p13. The December line is from the year before and is left out of the carry.
        write(file("sumy.txt"), "12;2023;99900;0;0;0;0;0;0;0\n1;2024;20000001;0;0;0;0;0;500;0\n"
                + "2;2024;20000;0;0;0;0;0;0;0\n3;2024;7000;0;0;0;0;0;250;0\n");
        MainActivity main = AppHarness.startMain().get();
        reportSettings();
        AppHarness.prefs().edit().putBoolean("b_ust_convert_html_to_pdf", true).commit();

        Dialog dialog = openReport(main);
        // Year position 1 and month position 2 pick the month whose file name and heading the
        // assertion checks.
        select(dialog, R.id.spinnerYear, 1);
        select(dialog, R.id.spinnerMonth, 2);
        Intent mail = send(dialog);

        // p7 for the month is 3000 + 4000 = 7000, shown as 70,00. Carried over from months 1 and
        // 2: 20000001 + 20000 = 20020001, shown as 200200,01. Year to date adds the month:
        // 20027001, shown as 200270,01. p13 works the same way: 100 + 150 = 250, then 500 carried,
        // giving 750.
        assertEquals("<html><body><h2>KPiR marzec 2024</h2><table>"
                + "<tr class=\"tr_content\"><td>FV 2</td><td>40,00</td><td>1,50</td></tr>"
                + "<tr class=\"tr_content\"><td>FV 1</td><td>30,00</td><td>1,00</td></tr>"
                + "<tr><td>Razem</td><td>70,00</td><td>2,50</td></tr>"
                + "<tr><td>Miesiąc</td><td>70,00</td><td>2,50</td></tr>"
                + "<tr><td>Z przeniesienia</td><td>200200,01</td><td>5,00</td></tr>"
                + "<tr><td>Od początku roku</td><td>200270,01</td><td>7,50</td></tr>"
                + "</table></body></html>", read(file("kpir_2024_03.html")));
        assertEquals("KPiR", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertAttached(mail, "kpir_2024_03.pdf");
        assertPdf("kpir_2024_03.pdf");
        assertTrue(ShadowToast.showedToast("Jeden z wpisów w pliku z danymi ma nieprawidłową wartość/wartości."));
    }

    @Test
    public void kpirIsNotMailedWhenItsTemplateLacksTheRowMarker() throws Exception {
        // The template has no row marked tr_content. The send fails with the mail error toast, no
        // activity starts and no HTML file is written.
        write(new File(AppHarness.www("www.dataserver.example/dane"), "kpir_wzor.html"), "<html><body>[kpir_p7]</body></html>");
        AppHarness.prefs().edit().putString("ust_data_filename", "KPiR.txt").commit();
        write(file("KPiR.txt"), row("1", "N", "2024-03-05", 1, "[kpir_p07]3000"));
        write(file("sumy.txt"), "3;2024;3000;0;0;0;0;0;0;0\n");
        MainActivity main = AppHarness.startMain().get();
        reportSettings();

        openReport(main).findViewById(R.id.buttonSendReport).performClick();
        AppHarness.waitFor(() -> ShadowToast.showedToast(MAIL_ERROR));
        assertNull(shadowOf(AppHarness.app()).getNextStartedActivity());
        assertFalse(file("kpir_2024_03.html").exists());
    }

    @Test
    public void sendWaitsForTheSyncToEndAndKeepsTheGroszeOfLargeSums() throws Exception {
        write(file("dane.txt"), row("1", "N", "2024-05-02", 20000001, "a"));
        MainActivity main = AppHarness.startMain().get();
        reportSettings();
        AppHarness.prefs().edit().putBoolean("ust_raportcsv", true).putString("ust_nrkolumnyzsumowaniem", "1").commit();

        // A slow sync: the tasks' queue is held until the first tap.
        CountDownLatch slow = new CountDownLatch(1);
        // The serial executor runs queued AsyncTasks one at a time. Blocking it on the latch keeps
        // the sync from ending until after the tap below.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> awaitQuietly(slow));
        Dialog dialog = openReportWhileItSyncs(main);
        dialog.findViewById(R.id.buttonSendReport).performClick();
        slow.countDown();
        // A tap during the sync shows this toast and starts nothing.
        assertTrue(ShadowToast.showedToast("W tle trwa synchronizowanie danych. Proszę poczekać na zakończenie i wtedy wybrać ten przycisk"));
        assertNull(shadowOf(AppHarness.app()).getNextStartedActivity());
        AppHarness.waitFor(() -> SynchronizeMechanizm.watek.getStatus() == AsyncTask.Status.FINISHED);

        assertAttached(send(dialog), "raport.csv");
        // 20000001 hundredths comes out exactly as 200000,01 in both the amount and the sum.
        assertEquals("Lp;Suma;Data;Kwota;Opis;H4;H5;H6\n1;200000,01;2024-05-02;200000,01;a;b;c;d\n;;;200000,01", read(file("raport.csv")));
    }

    @Test
    public void formDocumentButtonsFillTheTemplateShowItAndMailItsHtmlWhenTheConverterIsDown() throws Exception {
        // Template tags: [Numer] takes the button's number, [Data] the date setting, and
        // <slownie>/<slowniepoznaku> spell the number. <dodajDni(Data,7)> adds seven days, and
        // <if(...)> picks a branch. code128 and QR each become an inline PNG, and <dodajRaport>
        // appends the report table.
        write(new File(AppHarness.www("www.dataserver.example/dane"), "dok_wzor.html"),
                "<html><body><h1>Dokument [Numer] z [Data]</h1><p>[nazwa]: [cena] zł, słownie <slownie> zł <slowniepoznaku> gr</p>"
                        + "<p>Termin <dodajDni(Data,7)>, <if({kwota}>100?duza:mala)></p><code128([nazwa])><QR(abc)><dodajRaport></body></html>");
        // The number 12345 shows as 123,45 with two decimals. The {,2} suffix formats [cena]'s
        // 1234 as 12,34. Field 2 supplies the mail recipient and subject.
        AppHarness.prefs().edit().putString("ust_btn1patternfilereport", "dok_wzor.html").putInt("ust_btn1number", 12345)
                .putString("ust_btn1txtI", "[nazwa]Chleb[cena{,2}]1234[kwota]150")
                .putString("ust_btn1txtII", "[email]klient@firma.example[tytul_email]Dokument").commit();
        write(file("dane.txt"), row("1", "N", "2024-05-02", 1000, "a"));
        // While this marker file exists, the HTML-to-PDF converter counts as down. The finally
        // block deletes it so later tests find the service up.
        File down = new File(TuitTestRunner.DATA, "pdf_service.down");
        down.createNewFile();
        try {
            MainActivity main = AppHarness.startMain().get();
            reportSettings();
            AppHarness.prefs().edit().putBoolean("b_ust_convert_html_to_pdf", true).putBoolean("ust_addsuminreport", true)
                    .putString("ust_nrkolumnyzsumowaniem", "1").commit();
            MainActivity.buttons[0].performClick();
            Dialog form = ShadowDialog.getLatestDialog();

            form.findViewById(R.id.imageButtonOneNewRowReport).performClick();
            Intent view = chosen();
            // The document name is "dok", eight digits, a dash and four digits, in the app folder.
            File[] docs = AppHarness.dir().listFiles((dir, name) -> name.matches("dok\\d{8}-\\d{4}\\.html"));
            assertEquals(1, docs.length);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("text/html", view.getType());
            assertEquals("content://pl.galrirex.tuit.provider/external/TUIT/" + docs[0].getName(), view.getData().toString());
            String html = read(docs[0]);
            // kwota 150 is above 100, so the if gives "duza".
            assertTrue(html.startsWith("<html><body><h1>Dokument 123,45 z 2024-05-01</h1><p>Chleb: 12,34 zł, słownie sto dwadzieścia trzy zł czterdzieści pięć gr</p>"
                    + "<p>Termin 2024-05-08, duza</p><img src=\"data:image/png;base64,"));
            // Splitting on the image prefix gives three parts, so there are exactly two images:
            // the barcode and the QR code.
            assertEquals(3, html.split("<img src=\"data:image/png;base64,").length);
            assertTrue(html.contains("<tr><td>1</td><td>2024-05-02</td><td> 10,00 </td>"));
            // ust_addsuminreport adds the Suma row under the appended table.
            assertTrue(html.contains("<td></td><td>Suma:</td><td>10,00</td>"));

            form.findViewById(R.id.imageButtonOneRowEmail).performClick();
            Intent mail = chosen();
            assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
            assertEquals("klient@firma.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals("Dokument", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            // With the converter down, the single attachment is the HTML document, not a PDF.
            ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(1, attached.size());
            assertTrue(attached.get(0).toString().matches("content://pl.galrirex.tuit.provider/external/TUIT/dok\\d{8}-\\d{4}\\.html"));
        } finally {
            down.delete();
        }
    }

    @Test
    public void documentSpellsADotDecimalAmountKeepsADollarSignOfAnIfAndLetsTheViewerReadIt() throws Exception {
        write(new File(AppHarness.www("www.dataserver.example/dane"), "dok_kropka.html"),
                "<p><slownie> zł <slowniepoznaku> gr, [cena], <if({kwota}>100?US$:PLN)></p>");
        // {.2} with a dot gives "200000.01" from 20000001. <slownie> spells the button number
        // 12345 as 123,45 in words even though the separator setting is "." here.
        AppHarness.prefs().edit().putString("ust_btn1patternfilereport", "dok_kropka.html").putInt("ust_btn1number", 12345)
                .putString("ust_btn1txtI", "[kwota]150[cena{.2}]20000001").commit();
        AppHarness.startMain();
        reportSettings();
        AppHarness.prefs().edit().putString("ust_whichseparator", ".").commit();
        MainActivity.buttons[0].performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonOneNewRowReport).performClick();

        Intent view = chosen();
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File[] docs = AppHarness.dir().listFiles((dir, name) -> name.matches("dok\\d{8}-\\d{4}\\.html"));
        // The "$" in the if branch is copied as written.
        assertEquals("<p>sto dwadzieścia trzy zł czterdzieści pięć gr, 200000.01, US$</p>", read(docs[0]));
    }
}
