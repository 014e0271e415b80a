/*
 * Fills an HTML document template from external storage with the values of one record and delivers
 * the result. The four field strings carry bracketed "[key]value" pairs, which szukaj and
 * szukajWithFormat parse into a placeholder table. createOneRowReport checks that the template
 * exists and starts OneRaportCreator. Its doInBackground substitutes the placeholders, expands the
 * extra tags (summary table, date offsets, amount in words, conditionals, Code 128 and QR images),
 * writes the HTML file and can also fetch a PDF copy from a remote service. onPostExecute then
 * hands the file to an email chooser, a viewer or the thermal print preview. The task writes the
 * outer instance's barcode size fields, and every file path resolves under the app's main
 * directory on external storage.
 */
package pl.galrirex.tuit;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import pl.galrirex.thermalprinter.PrintPreviewActivity;
import pl.galrirex.tools.ToastMaker;

public class OneRowReport {

    /**
     * Holds the result of parsing a "[key]value[key]value" string.
     */
    public static class SzukajResult {
        /**
         * Maps each bracketed header, brackets included, to the text that follows it up to the
         * next "[". A header that repeats keeps its last value.
         */
        public Map<String, String> map = new HashMap();
        /**
         * Headers in the order they appear, duplicates included; the order matches the recursion,
         * outer header first.
         */
        public ArrayList<String> keyList = new ArrayList();
        /**
         * Filled only by szukajWithFormat: each header with its two-character "{..}" format
         * removed and a leading "[#" turned into "[".
         */
        public ArrayList<String> keyListWithoutFormat = new ArrayList();
    }

    /**
     * Splits a string into header/value pairs by recursion. Each call takes the first "[...]" as
     * the header and the text up to the next "[" as its value, then recurses on the rest. Text
     * before the first "[" is dropped. Example: "abc[nazwa]Jan[cena]5" gives "[nazwa]"→"Jan" and
     * "[cena]"→"5". Recursion depth equals the number of headers.
     */
    public static SzukajResult szukaj(String str, boolean isParseFormat, String args) {
        String sprawdzany = str;
        // args is appended after str and always ends in "[]". For example "…[a]1" plus "[b]2"
        // becomes "…[a]1[b]2[]", so "2" is closed off by the empty header. The empty header itself
        // is never stored.
        if (args != null) {
            if (!args.endsWith("[]")) {
                args = args + "[]";
            }
            sprawdzany = sprawdzany + args;
        }
        SzukajResult result = new SzukajResult();
        ArrayList<String> znalezioneNaglowki = new ArrayList();
        Map<String, String> znalezioneHasze = new HashMap();
        // A string with no "[" or no "]" gives an empty result, and that also ends the recursion.
        if (!sprawdzany.contains("[") || !sprawdzany.contains("]")) {
            return result;
        }
        // Takes the text from the first "[" to the first "]", inclusive. If "]" comes before "[",
        // substring throws StringIndexOutOfBoundsException.
        String naglowek = sprawdzany.substring(sprawdzany.indexOf("["), sprawdzany.indexOf("]") + 1);
        // With parsing on, a header such as "[cena=x{22}]" is rewritten as the part before "="
        // plus the last "{...}" block plus "]", giving "[cena{22}]". Without braces, "[cena=x]"
        // becomes "[cena]".
        if (naglowek.contains("=") && isParseFormat) {
            String[] dane = naglowek.split("=");
            String format = "";
            if (naglowek.contains("{") && naglowek.contains("}")) {
                Log.v("Naglowek", naglowek + ":" + format.lastIndexOf("{") + ":" + format.lastIndexOf("}"));
                format = naglowek.substring(naglowek.lastIndexOf("{"), naglowek.lastIndexOf("}") + 1);
            }
            String nowyNaglowek = dane[0] + format + "]";
            Log.v("Format", format);
            naglowek = nowyNaglowek;
        }
        // Everything after the header's closing bracket. The header's value is read from the start
        // of this text.
        String uchwyt = sprawdzany.substring(sprawdzany.indexOf("]") + 1);
        // If another header follows, the value ends at its "[". Otherwise the whole remainder is
        // the value.
        if (uchwyt.contains("[") && uchwyt.contains("]")) {
            String tresc = uchwyt.substring(0, uchwyt.indexOf("["));
            // An empty "[]" header, such as the terminator added from args, is skipped but still
            // lets the recursion continue.
            if (!naglowek.equals("[]")) {
                znalezioneHasze.put(naglowek, tresc);
                znalezioneNaglowki.add(naglowek);
            }
            // Recurses on the rest starting at the next "[", with args null so the terminator is
            // not appended again. Later headers overwrite earlier map entries with the same key.
            SzukajResult tmp = szukaj(uchwyt.substring(uchwyt.indexOf("[")), isParseFormat, null);
            znalezioneHasze.putAll(tmp.map);
            znalezioneNaglowki.addAll(tmp.keyList);
        } else if (!naglowek.equals("[]")) {
            znalezioneHasze.put(naglowek, uchwyt);
            znalezioneNaglowki.add(naglowek);
        }
        result.map = znalezioneHasze;
        result.keyList = znalezioneNaglowki;
        return result;
    }


    /**
     * Same parsing as szukaj, but it also builds keyListWithoutFormat. The "=" rewrite is
     * controlled by isDiscardFormating, not by isParseFormat, which is only passed on to the
     * recursive call.
     */
    public static SzukajResult szukajWithFormat(String str, boolean isParseFormat, String args, boolean isDiscardFormating) {
        String sprawdzany = str;
        if (args != null) {
            if (!args.endsWith("[]")) {
                args = args + "[]";
            }
            sprawdzany = sprawdzany + args;
        }
        SzukajResult result = new SzukajResult();
        ArrayList<String> znalezioneNaglowki = new ArrayList();
        ArrayList<String> znalezioneNaglowkiBezFormatowania = new ArrayList();
        Map<String, String> znalezioneHasze = new HashMap();
        if (!sprawdzany.contains("[") || !sprawdzany.contains("]")) {
            return result;
        }
        String naglowek = sprawdzany.substring(sprawdzany.indexOf("["), sprawdzany.indexOf("]") + 1);
        // When isDiscardFormating is true, a header containing "=" keeps its full text, "="
        // included.
        if (naglowek.contains("=") && !isDiscardFormating) {
            String[] dane = naglowek.split("=");
            String format = "";
            if (naglowek.contains("{") && naglowek.contains("}")) {
                Log.v("Naglowek", naglowek + ":" + format.lastIndexOf("{") + ":" + format.lastIndexOf("}"));
                format = naglowek.substring(naglowek.lastIndexOf("{"), naglowek.lastIndexOf("}") + 1);
            }
            String nowyNaglowek = dane[0] + format + "]";
            Log.v("Format", format);
            naglowek = nowyNaglowek;
        }
        String uchwyt = sprawdzany.substring(sprawdzany.indexOf("]") + 1);
        if (uchwyt.contains("[") && uchwyt.contains("]")) {
            String tresc = uchwyt.substring(0, uchwyt.indexOf("["));
            if (!naglowek.equals("[]")) {
                znalezioneHasze.put(naglowek, tresc);
                znalezioneNaglowki.add(naglowek);
                // Only a brace pair with exactly two characters inside is removed. "[#cena{,2}]"
                // becomes "[cena]", while "{2}" would stay.
                String naglowekBezFormatowania = naglowek.replaceAll("(\\{..\\})", "");
                //znajdz [# aby wiedziec ze to element listy i zamien na normalny [
                naglowekBezFormatowania = naglowekBezFormatowania.replace("[#", "[");
                znalezioneNaglowkiBezFormatowania.add(naglowekBezFormatowania);
            }
            // The recursion keeps the same flags, so every level strips formatting the same way.
            SzukajResult tmp = szukajWithFormat(uchwyt.substring(uchwyt.indexOf("[")), isParseFormat, null, isDiscardFormating);
            znalezioneHasze.putAll(tmp.map);
            znalezioneNaglowki.addAll(tmp.keyList);
            znalezioneNaglowkiBezFormatowania.addAll(tmp.keyListWithoutFormat);
        } else if (!naglowek.equals("[]")) {
            znalezioneHasze.put(naglowek, uchwyt);
            znalezioneNaglowki.add(naglowek);
            String naglowekBezFormatowania = naglowek.replaceAll("(\\{..\\})", "");
            //znajdz [# aby wiedziec ze to element listy i zamien na normalny [
            naglowekBezFormatowania = naglowekBezFormatowania.replace("[#", "[");
            znalezioneNaglowkiBezFormatowania.add(naglowekBezFormatowania);
        }
        result.map = znalezioneHasze;
        result.keyList = znalezioneNaglowki;
        result.keyListWithoutFormat = znalezioneNaglowkiBezFormatowania;
        return result;
    }

    /**
     * Chooses what onPostExecute does with the generated document.
     */
    public static enum RaportDestination {
        TYPE_SHOW_IN_WEBBROWSER,
        TYPE_SEND_VIA_EMAIL,
        TYPE_PRINT_ON_THERMAL_PRINTER
    }

    /**
     * Checks the template name and file, then starts the background task. Messages are shown as
     * toasts. The return value is always null; the document is delivered later by the task's
     * onPostExecute.
     */
    public String createOneRowReport(Context context, String POLE1, String POLE2, String POLE3, String POLE4, String NUMER, String DATA, RaportDestination raportDestination, String separator, String filenameWithPattern, String bigImageFilename2, String universalValues) {

        if (filenameWithPattern == null || filenameWithPattern.equals("")) {
            ToastMaker.makeText(context, "Nie zdefiniowano pliku wzorcowego dokumentu.", Toast.LENGTH_LONG, true);
            return null;
        }
        // The template must be at <external storage>/<main_directory_name>/<filenameWithPattern>.
        // doInBackground opens the same path again.
        File fileTmp = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/" + filenameWithPattern);
        if (!fileTmp.exists()) {
            ToastMaker.makeText(context, "Nie odnaleziono wzorcowego pliku dokumentu. Zrestartuj aplikację w celu pobrania tego pliku (wymagane połączenie z Internetem.", Toast.LENGTH_LONG, true);
        } else {
            OneRaportCreator orc = new OneRaportCreator(context, POLE1, POLE2, POLE3, POLE4, NUMER, DATA, raportDestination, separator, filenameWithPattern, bigImageFilename2, universalValues);
            orc.execute();
        }
        // A missing template only shows a toast, and no task starts.
        return null;
    }

    /**
     * Default Code 128 image size in pixels. doInBackground replaces both from preferences on each
     * run, and a failed parse keeps the previous values.
     */
    public int width_code_128 = 800;
    public int height_code_128 = 50;

    /**
     * Builds one document off the UI thread and delivers it. doInBackground fills report, file,
     * filePDF and the email fields, and onPostExecute reads them, so one instance is meant for a
     * single execute call.
     */
    public class OneRaportCreator extends AsyncTask<String, Integer, String> {
        /**
         * file is the generated HTML. filePDF is the converted copy, which is only read when
         * isGitDownloadPDF is true.
         */
        File file, filePDF;
        /**
         * The recipient, subject, body, CC and BCC are taken from the "[email]", "[tytul_email]",
         * "[tresc_email]", "[dw_email]" and "[udw_email]" placeholders. They default to empty
         * strings.
         */
        String filename = "", email = "", tytul = "", tresc = "", dw_email = "", udw_email = "";
        ProgressDialog dialog;
        /**
         * The template text as substitutions are applied. After a successful run it holds the
         * final HTML.
         */
        String report = "";
        Context context;
        String filenamePDF;

        String POLE1;
        String POLE2;
        String POLE3;
        String POLE4;
        String NUMER;
        String DATA;
        RaportDestination raportDestination;
        String separator;
        String filenameWithPattern;
        String bigImageFilename2;
        String universalValues;
        /**
         * Set to true only after a PDF with the expected content type has been fully written.
         * Otherwise delivery falls back to the HTML file.
         */
        boolean isGitDownloadPDF = false;
        SharedPreferencesWithSubString pref;

        /**
         * Only stores the arguments and opens the preferences wrapper; all work happens in
         * doInBackground.
         */
        public OneRaportCreator(Context context, String POLE1, String POLE2, String POLE3, String POLE4, String NUMER, String DATA, RaportDestination raportDestination, String separator, String filenameWithPattern, String bigImageFilename2, String universalValues) {
            this.context = context;
            this.POLE1 = POLE1;
            this.POLE2 = POLE2;
            this.POLE3 = POLE3;
            this.POLE4 = POLE4;
            this.NUMER = NUMER;
            this.DATA = DATA;
            this.raportDestination = raportDestination;
            this.separator = separator;
            this.filenameWithPattern = filenameWithPattern;
            this.bigImageFilename2 = bigImageFilename2;
            this.universalValues = universalValues;
            pref = new SharedPreferencesWithSubString(context);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work. The dialog is dismissed first
            // thing in onPostExecute, whatever the status.
            dialog = new ProgressDialog(context);
            dialog.setTitle("Generowanie dokumentu");
            dialog.setMessage("Trwa generowanie dokumentu. Proszę czekać...");
            dialog.show();


        }

        /**
         * Returns "ok" or an error message for onPostExecute. Substitution order matters: plain
         * and formatted placeholders first, then the summary table, date offsets, amounts in
         * words, conditionals and barcodes, and only then the file is written. A tag produced by
         * an earlier step can therefore still be expanded by a later one.
         */
        @Override
        protected String doInBackground(String... param) {

            String status = "ok";

            Log.v("TEST", this.POLE1);
            // Each field passes through ParametrizeString.searchAndReplaceAddDays before it is
            // parsed, so later steps see the result. A null field throws here, before the try
            // block.
            this.POLE1 = ParametrizeString.searchAndReplaceAddDays(this.POLE1, context);
            Log.v("TEST", "PO: " + this.POLE1);
            this.POLE2 = ParametrizeString.searchAndReplaceAddDays(this.POLE2, context);
            this.POLE3 = ParametrizeString.searchAndReplaceAddDays(this.POLE3, context);
            this.POLE4 = ParametrizeString.searchAndReplaceAddDays(this.POLE4, context);

            // Hashtable rejects null values, so DATA and NUMER must not be null.
            Hashtable h = new Hashtable();

            // Every "[...]" token is removed non-greedily and the values stay. For example,
            // "Jan[email]a@b" becomes "Jana@b".
            h.put("[Pole1]", this.POLE1.replaceAll("\\[(.*?)\\]", ""));
            h.put("[Pole2]", this.POLE2.replaceAll("\\[(.*?)\\]", ""));
            h.put("[Pole3]", this.POLE3.replaceAll("\\[(.*?)\\]", ""));
            h.put("[Pole4]", this.POLE4.replaceAll("\\[(.*?)\\]", ""));
            h.put("[Data]", this.DATA);
            h.put("[Numer]", this.NUMER.equals("") ? "" : this.NUMER);

            // "[[" is collapsed to "[" before parsing. universalValues is appended only to POLE1's
            // scan, so its pairs join the table together with POLE1's.
            SzukajResult grupaWarunkow = szukaj(this.POLE1.replace("[[", "["), true, this.universalValues == null ? null : this.universalValues.replace("[[", "["));
            // Tables are merged in order POLE1 to POLE4, so a later field overwrites an earlier
            // field's key, and any parsed "[Pole1]"-style key replaces the stripped text set
            // above.
            h.putAll(grupaWarunkow.map);
            grupaWarunkow = szukaj(this.POLE2.replace("[[", "["), true, null);
            h.putAll(grupaWarunkow.map);
            grupaWarunkow = szukaj(this.POLE3.replace("[[", "["), true, null);
            h.putAll(grupaWarunkow.map);
            grupaWarunkow = szukaj(this.POLE4.replace("[[", "["), true, null);
            h.putAll(grupaWarunkow.map);

            try {
                // A missing or unreadable template throws FileNotFoundException, which the outer
                // catch turns into the error status.
                InputStream inputStream = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/" + this.filenameWithPattern);

                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";

                    // Lines are joined with no line breaks, so the output HTML is one long line.
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        this.report += receiveString;
                    }
                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();

                    // The extra loop pass does nothing because hasMoreElements guards it, so each
                    // key is handled once. Hashtable gives no particular key order.
                    Enumeration en = h.keys();
                    for (int i = 0; i < h.size() + 1; i++) {
                        if (en.hasMoreElements()) {
                            String key = (String) en.nextElement();
                            // The email keys only fill fields; their placeholders are not replaced
                            // in the report.
                            if (key.equals("[email]")) {
                                this.email = (String) h.get(key);
                            } else if (key.equals("[tytul_email]")) {
                                this.tytul = (String) h.get(key);
                            } else if (key.equals("[tresc_email]")) {
                                this.tresc = (String) h.get(key);
                            } else if (key.equals("[dw_email]")) {
                                this.dw_email = (String) h.get(key);
                            } else if (key.equals("[udw_email]")) {
                                this.udw_email = (String) h.get(key);
                            } else if (key.contains("{") && key.contains("}")) {
                                try {
                                    // The text between the last "{" and the last "}" is the
                                    // pattern. For "[cena{,2}]" it is ",2": the first character is
                                    // the separator and the second is the number of decimal
                                    // places.
                                    String formatingPattern = key.substring(key.lastIndexOf("{"), key.lastIndexOf("}")).replace("{", "").replace("}", "");
                                    // Overwrites the task's separator, so the NUMER split below
                                    // uses the separator of whichever formatted key was enumerated
                                    // last.
                                    this.separator = "" + formatingPattern.toCharArray()[0];
                                    // The value must be an integer in minor units. Text such as
                                    // "12,34" throws and ends up as the error text below.
                                    int liczba = Integer.parseInt((String) h.get(key));
                                    int iloscMiejcDziesietnychDlaLiczby = 0;
                                    if (formatingPattern.toCharArray().length > 1) {
                                        iloscMiejcDziesietnychDlaLiczby = Integer.parseInt("" + formatingPattern.toCharArray()[1]);
                                    }
                                    if (iloscMiejcDziesietnychDlaLiczby > 0) {
                                        // With value 1234 and pattern ",2": 1234 / 10^2 = 12.34,
                                        // formatted as "12.34" with Locale.US so the point is
                                        // fixed, then turned into "12,34" in the report as
                                        // "[cena]".
                                        double result = liczba * 1d / Math.pow(10, iloscMiejcDziesietnychDlaLiczby);
                                        String doubleAsStringWithZerros = String.format(Locale.US, "%." + iloscMiejcDziesietnychDlaLiczby + "f", result);
                                        this.report = this.report.replace(key.replaceAll("(\\{..\\})", ""), doubleAsStringWithZerros.replace(".", separator).replace(",", separator));    //normalny tekst np.: [cena{22}] => 12,34
                                    } else {
                                        //0 miejsc po przecinku
                                        this.report = this.report.replace(key.replaceAll("(\\{..\\})", ""), (String) h.get(key));
                                    }
                                } catch (Exception e) {
                                    // Any failure, such as a non-numeric value or a non-digit
                                    // decimal count, puts a fixed error text into the report
                                    // instead of the value.
                                    this.report = this.report.replace(key.replaceAll("(\\{..\\})", ""), "BŁĘDNE FORMATOWANIE DANYCH");
                                }
                            } else {
                                // Plain keys replace every literal occurrence of "[key]" in the
                                // template.
                                this.report = this.report.replace(key, (String) h.get(key));    //normalny tekst np.: [cena]
                            }
                        }
                    }
                    //wstaw tabele podusmowania
                    if (this.report.contains("<dodajRaport>")) {
                        // The <dodajRaport> tag is replaced by the summary table built from the
                        // data file.
                        this.report = this.report.replace("<dodajRaport>", getGlobalReport(context));
                    }

                    //parametr dodaj dni
                    Matcher matcher = Pattern.compile("<dodajDni\\(([^,]*),([^\\)]*)\\)>").matcher(report);
                    // Matches <dodajDni(name,n)>, where name runs to the first comma and n to the
                    // first ")". The matcher scans the text as it was before this loop, and each
                    // replace updates all identical tags at once.
                    while (matcher.find()) {
                        try {
                            // The tag names a table key without brackets, so "Data" looks up
                            // "[Data]".
                            String wartoscPolaSlownikowegoZBazy = ("[" + matcher.group(1) + "]");
                            int liczbaDniDoDodania = Integer.parseInt(matcher.group(2));

                            // An unknown key leaves the tag in place. The stored value must be
                            // yyyy-MM-dd, and n must be a bare integer, because a space makes
                            // parseInt throw, which also leaves the tag.
                            if (h.containsKey(wartoscPolaSlownikowegoZBazy)) {
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                Date date = formatter.parse((String) h.get(wartoscPolaSlownikowegoZBazy));
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date);
                                cal.add(Calendar.DATE, liczbaDniDoDodania);
                                String newDate = formatter.format(cal.getTime());
                                // Calendar carries the offset across month and year ends, and a
                                // negative n moves the date back.
                                report = report.replace(matcher.group(), newDate);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The name has minute precision, so two runs within the same minute write to
                    // the same file and the later one replaces the earlier.
                    this.filename = "dok" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date()) + ".html";
                    try {
                        // NUMER is split on the separator, taken literally via Pattern.quote. A
                        // null separator throws here and is handled by the catch below.
                        String[] arr = NUMER.split(Pattern.quote(separator));
                        int zlotyWartLicz = 0;
                        int groszWartLicz = 0;
                        // "12,34" with separator "," gives whole part 12 and fraction 34. "12,3"
                        // gives fraction 3. A parse failure here leaves both values at 0.
                        if (arr.length > 1) {
                            try {
                                zlotyWartLicz = Integer.parseInt(arr[0]);
                                groszWartLicz = Integer.parseInt(arr[1]);
                            } catch (Exception e) {
                            }
                        } else {
                            // Without the separator, the whole NUMER must be an integer. Otherwise
                            // the catch below runs.
                            zlotyWartLicz = Integer.parseInt(NUMER);
                        }
                        // The whole part and the fraction each go to NumberSpeaker.speakNumber and
                        // NumberSpeakerEnglish.convert for the four word tags.
                        report = report.replace("<slownie>", NumberSpeaker.speakNumber(zlotyWartLicz));
                        report = report.replace("<slowniepoznaku>", NumberSpeaker.speakNumber(groszWartLicz));
                        report = report.replace("<convert>", NumberSpeakerEnglish.convert(zlotyWartLicz));
                        report = report.replace("<convertafterchar>", NumberSpeakerEnglish.convert(groszWartLicz));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Only <slownie> is cleared on failure; the other three tags are left in
                        // the report.
                        report = report.replace("<slownie>", "");
                    }

                    // Matches "<if...)>" up to the first ")" followed by ">". The inner "if...)"
                    // text is what gets resolved.
                    Matcher matcherIFS = Pattern.compile("<(if[^\\)]*\\))>").matcher(report);
                    while (matcherIFS.find()) {
                        Log.v("IFZNACZNIK", "Znaleziono znacznik: " + matcherIFS.group(0));
                        // Re-parses the four fields joined end to end, with formats kept. The last
                        // value of one field runs into the next field's leading text, so "…[a]1" +
                        // "x[b]2" gives "[a]"→"1x".
                        SzukajResult h2 = szukajWithFormat(this.POLE1 + this.POLE2 + this.POLE3 + this.POLE4, false, null, false);
                        String strToReplace = ParametrizeString.resolveIfAndReturnReplaceValue(matcherIFS.group(1), h2);
                        Log.v("IFZNACZNIK", "Znaleziono wartość: " + strToReplace);
                        // Pattern.quote and Matcher.quoteReplacement make both the tag and the
                        // resolved value literal, so "$" or "\" in a value cannot act as a group
                        // reference.
                        report = report.replaceAll(Pattern.quote(matcherIFS.group(0)), Matcher.quoteReplacement(strToReplace));
                    }

                    //code128
                    try {
                        // The size strings must be integers. Otherwise the outer fields keep their
                        // earlier values.
                        width_code_128 = Integer.parseInt(pref.getString("ust_width_code128", "800"));
                        height_code_128 = Integer.parseInt(pref.getString("ust_height_code128", "50"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The text inside <code128(...)> cannot contain ")".
                    Matcher matcher_code_128 = Pattern.compile("<code128\\(([^\\)]*)\\)>").matcher(report);
                    Log.v("CodeMatcher", "Szukamy code128");
                    while (matcher_code_128.find()) {
                        Log.v("CodeMatcher", "Znaleziono code128: " + matcher_code_128.group(0));
                        String strCode128ToInsert = matcher_code_128.group(1);
                        try {
                            //dla generowania QR i CODE128 w wersji graficznej
                            Bitmap bitmap_graphic_code = encodeCode128ToBitmap(strCode128ToInsert, width_code_128, height_code_128, context);
                            // A null bitmap means ZXing rejected the input, and the tag is then
                            // removed from the report.
                            if (bitmap_graphic_code != null) {
                                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                                // The barcode is embedded as a PNG data URI, so the HTML needs no
                                // separate image file.
                                bitmap_graphic_code.compress(Bitmap.CompressFormat.PNG, 100, byteOutputStream);
                                String bytesToAddInForm = Base64.encodeToString(byteOutputStream.toByteArray(), Base64.DEFAULT);
                                report = report.replace(matcher_code_128.group(0), "<img src=\"data:image/png;base64," + bytesToAddInForm + "\">");
                            } else {
                                report = report.replace(matcher_code_128.group(0), "");
                                Log.v("CodeMatcher", "PUSTY CODE128 " + matcher_code_128.group(0));
                            }
                        } catch (Exception e) {
                            // A WriterException leaves the tag in the report.
                            e.printStackTrace();
                        }
                    }

                    //qr
                    int width_qr = 256;
                    try {
                        // The QR side length in pixels, 256 unless the preference holds another
                        // integer.
                        width_qr = Integer.parseInt(pref.getString("ust_width_qr_code", "256"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int qr_code_margin = 50;
                    try {
                        // Horizontal padding in pixels added on each side of the QR image;
                        // encodeStringToQrCodeBitmap clamps it.
                        qr_code_margin = Integer.parseInt(pref.getString("ust_qr_code_margin", "50"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // QR tags follow the same rules as Code 128: no ")" inside, the tag is removed
                    // on null and kept on WriterException.
                    Matcher matcher_qr = Pattern.compile("<QR\\(([^\\)]*)\\)>").matcher(report);
                    Log.v("CodeMatcher", "Szukamy QR");
                    while (matcher_qr.find()) {
                        Log.v("CodeMatcher", "Znaleziono QR: " + matcher_qr.group(0));
                        String strCode128ToInsert = matcher_qr.group(1);
                        try {
                            //dla generowania QR i CODE128 w wersji graficznej
                            Bitmap bitmap_graphic_code = encodeStringToQrCodeBitmap(strCode128ToInsert, width_qr, qr_code_margin, context);
                            if (bitmap_graphic_code != null) {
                                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                                bitmap_graphic_code.compress(Bitmap.CompressFormat.PNG, 100, byteOutputStream);
                                String bytesToAddInForm = Base64.encodeToString(byteOutputStream.toByteArray(), Base64.DEFAULT);
                                report = report.replace(matcher_qr.group(0), "<img src=\"data:image/png;base64," + bytesToAddInForm + "\">");
                            } else {
                                report = report.replace(matcher_qr.group(0), "");
                                Log.v("CodeMatcher", "PUSTY QR " + matcher_qr.group(0));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The HTML file is saved beside the template.
                    this.file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/" + this.filename);

                    // The file is truncated and written using the platform default charset of
                    // String.getBytes().
                    FileOutputStream outputStream = new FileOutputStream(this.file, false);
                    outputStream.write(this.report.getBytes());
                    outputStream.close();

                    //pobierz PDF wygenerowany z HTML
                    filenamePDF = filename.replace(".html", ".pdf");
                    // The PDF gets the HTML name with ".html" replaced by ".pdf".
                    this.filePDF = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/" + filenamePDF);

                    // Conversion is tried only when the preference is on and a network is
                    // connected or connecting. Otherwise the HTML is delivered.
                    if (pref.getBoolean("b_ust_convert_html_to_pdf", false) && isOnline(context)    )
                    {
                        //pokaz w przeglądarce LUB wyślij PDF przez mail, a nie HTML
                        String strIP = "https://pdf-converter.example/service/pdf_service.php";
                        // The whole report is sent as the single form field "kodhtml".
                        List<NameValuePair> params = new ArrayList(2);
                        params.add(new BasicNameValuePair("kodhtml", this.report));

                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(strIP);

                        try {
                            // The form body is URL-encoded as UTF-8, so the non-ASCII template
                            // text is sent unchanged.
                            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                            HttpResponse response = httpclient.execute(httppost);

                            // The content type must equal "application/pdf" exactly; a value with
                            // parameters also fails. The thrown exception is caught below, so
                            // delivery falls back to HTML.
                            String contVal = response.getEntity().getContentType().getValue();
                            if (!contVal.equals("application/pdf")) {
                                throw new Exception("Pobieranie pliku PDF (z html) nie powiodło się - nieprawidłowy nagłówek HTTP. Aktualny nagłówek: " + response.getEntity().getContentType().getValue());
                            }

                            // The PDF file is truncated before the body is copied in 1024-byte
                            // chunks.
                            OutputStream output = new FileOutputStream(this.filePDF, false);

                            InputStream inputStreamPdf = response.getEntity().getContent();

                            byte data[] = new byte[1024];
                            int count = 0;
                            while ((count = inputStreamPdf.read(data)) > 0) {
                                output.write(data, 0, count);
                            }
                            output.close();
                            inputStreamPdf.close();
                            // Set only after the whole body has been copied, so a failed download
                            // never makes a partial file the one delivered.
                            isGitDownloadPDF = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Any earlier failure, including a missing template, becomes this message, which
                // onPostExecute shows instead of delivering.
                status = "Wystąpił błąd podczas generowania pliku. Upewnij się czy wzorzec pliku html znajduje się na serwerze i na urządzeniu";
                e.printStackTrace();
            }
            return status;
        }


        /**
         * Runs on the UI thread with the status from doInBackground. For "ok" it delivers
         * according to raportDestination; otherwise it shows the status text.
         */
        @Override
        protected void onPostExecute(String status) {
            dialog.dismiss();
            if (status.equals("ok")) {
                //zachowanie po wygenerowaniu pliku
                if (raportDestination == RaportDestination.TYPE_SEND_VIA_EMAIL) {
                    //wyślij e-mailem
                    try {
                        Intent emailIntent;
                        // ACTION_SEND_MULTIPLE is used so the document and an optional extra file
                        // can both be attached.
                        emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        emailIntent.setType("text/plain");
                        // The [email] value becomes a single recipient, even if it holds several
                        // addresses.
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.email});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.tytul);
                        if (this.dw_email != null && !this.dw_email.equals("")) {
                            // CC and BCC are split on commas with no trimming, so spaces after the
                            // commas stay in the addresses.
                            emailIntent.putExtra(Intent.EXTRA_CC, this.dw_email.split(","));
                        }
                        if (this.udw_email != null && !this.udw_email.equals("")) {
                            emailIntent.putExtra(Intent.EXTRA_BCC, this.udw_email.split(","));
                        }
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        // The PDF is attached when it was downloaded; otherwise the HTML is.
                        if (isGitDownloadPDF) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri path = FileProvider.getUriForFile(context, "pl.galrirex.tuit.provider", this.filePDF);
                                uris.add(path);
                                context.grantUriPermission(context.getPackageName(), path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                uris.add(Uri.parse("file://" + this.filePDF.getAbsolutePath()));
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri path = FileProvider.getUriForFile(context, "pl.galrirex.tuit.provider", this.file);
                                uris.add(path);
                                context.grantUriPermission(context.getPackageName(), path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                uris.add(Uri.parse("file://" + this.file.getAbsolutePath()));
                            }
                        }

                        // An optional extra attachment given by absolute path. If the file is
                        // missing, a toast is shown but the email still goes out.
                        if (this.bigImageFilename2 != null) {
                            File fileBigImageFilename2Check = new File(this.bigImageFilename2);
                            if (fileBigImageFilename2Check.exists()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri path = FileProvider.getUriForFile(context, "pl.galrirex.tuit.provider", fileBigImageFilename2Check);
                                    uris.add(path);
                                    context.grantUriPermission(context.getPackageName(), path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uris.add(Uri.fromFile((fileBigImageFilename2Check)));
                                }
                            } else
                                ToastMaker.makeText(context, "Nie znaleziono dodatkowego załącznika do wygenerowanego e-maila", Toast.LENGTH_LONG, true);
                        }

                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                        // "@insertHTML" in the body is replaced with the whole report and sent as
                        // text/html through Html.fromHtml. Otherwise the body goes out as typed.
                        if (this.tresc.contains("@insertHTML")) {
                            this.tresc = this.tresc.replace("@insertHTML", this.report);
                            emailIntent.setType("text/html");
                            Spanned spanned = Html.fromHtml(this.tresc);
                            Log.v("EMAIL", spanned.toString());
                            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(this.tresc));
                        } else {
                            emailIntent.putExtra(Intent.EXTRA_TEXT, this.tresc);
                        }
                        // The chooser also carries the read-grant flag so the chosen client can
                        // open the content URIs.
                        Intent intent_choser = Intent.createChooser(emailIntent, "Wybierz klienta.");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent_choser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        context.startActivity(intent_choser);
                    } catch (Exception e) {
                        ToastMaker.makeText(context, "Wystąpił błąd podczas wysyłania e-maila.", Toast.LENGTH_LONG, true);
                    }
                } else if (raportDestination == RaportDestination.TYPE_SHOW_IN_WEBBROWSER) {
                    // A downloaded PDF opens in a PDF viewer with no history entry. Without one,
                    // the catch shows a toast.
                    if (isGitDownloadPDF) {
                        //pdf
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri uri = FileProvider.getUriForFile(context, "pl.galrirex.tuit.provider", this.filePDF);
                                intent.setDataAndType(uri, "application/pdf");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                intent.setDataAndType(Uri.fromFile(this.filePDF), "application/pdf");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            }

                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastMaker.makeText(context, "Brak aplikacji obsługujących pliki PDF.", Toast.LENGTH_LONG, true);
                        }
                    } else {
                        //html
                        try {
                            // The main chooser intent views the HTML file as text/html.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                browserIntent.setDataAndType(FileProvider.getUriForFile(context, "pl.galrirex.tuit.provider", this.file), "text/html");
                                browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                browserIntent.setDataAndType(Uri.fromFile(this.file), "text/html");

                            }

                            // Used only to find activities that accept "multipart/related", so
                            // they can be offered in the chooser too.
                            Intent browserIntent2 = new Intent(Intent.ACTION_VIEW);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                browserIntent2.setDataAndType(FileProvider.getUriForFile(context, "pl.galrirex.tuit.provider", this.file), "multipart/related");
                            } else {
                                browserIntent2.setDataAndType(Uri.fromFile(this.file), "multipart/related");
                            }

                            Intent browserIntent3 = null;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // Names the platform browser activity explicitly so it can be
                                // added if installed.
                                browserIntent3 = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "pl.galrirex.tuit.provider", this.file));
                                browserIntent3.setDataAndType(FileProvider.getUriForFile(context, "pl.galrirex.tuit.provider", this.file), "text/html");
                            } else {
                                browserIntent3 = new Intent(Intent.ACTION_VIEW, Uri.fromFile(this.file));
                                browserIntent3.setDataAndType(Uri.fromFile(this.file), "text/html");
                            }

                            // On a device without that browser, the query below simply returns an
                            // empty list.
                            browserIntent3.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

                            Intent chooser = Intent.createChooser(browserIntent, "Otwórz za pomocą...");


                            PackageManager pm = context.getPackageManager();
                            // Both result lists come from PackageManager, and the first one is
                            // extended in place.
                            List<ResolveInfo> resInfo_fullHtml2 = pm.queryIntentActivities(browserIntent2, 0);
                            List<ResolveInfo> resInfo_android = pm.queryIntentActivities(browserIntent3, 0);

                            // Adds the browser entries that are not already in the multipart list.
                            for(ResolveInfo resolveInfo : resInfo_android){
                                if (!resInfo_fullHtml2.contains(resolveInfo))
                                {
                                    resInfo_fullHtml2.add(resolveInfo);
                                }
                            }

                            List<ResolveInfo> finalList = resInfo_fullHtml2;


                            // Each extra handler gets an explicit intent for its component, with
                            // the HTML as text/html and a label and icon from its ResolveInfo.
                            Intent[] extraIntents = new Intent[finalList.size()];
                            for (int i = 0; i < finalList.size(); i++) {
                                ResolveInfo resolveInfo = finalList.get(i);
                                String packageName = resolveInfo.activityInfo.packageName;

                                Log.v("UUUU", packageName);

                                Intent targetedIntent = new Intent();
                                targetedIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                                targetedIntent.setAction(Intent.ACTION_VIEW);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri u = FileProvider.getUriForFile(context, "pl.galrirex.tuit.provider", this.file);
                                    targetedIntent.setDataAndType(u, "text/html");
                                    context.grantUriPermission(context.getPackageName(), u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    targetedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    targetedIntent.setDataAndType(Uri.fromFile(this.file), "text/html");
                                }

                                extraIntents[i] = new LabeledIntent(targetedIntent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon);
                            }

                            // These targets are shown in the chooser alongside the normal
                            // text/html handlers.
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            context.startActivity(chooser);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastMaker.makeText(context, "Brak aplikacji obsługujących pliki HTML.", Toast.LENGTH_LONG, true);
                        }
                    }
                } else if (raportDestination == RaportDestination.TYPE_PRINT_ON_THERMAL_PRINTER) {
                    //drukuj za pomocą drukarki termicznej
                    Intent printIntent = new Intent(context, PrintPreviewActivity.class);
                    // The printer preview gets the HTML as an intent extra, not the saved file.
                    printIntent.putExtra("html", this.report);
                    context.startActivity(printIntent);
                }

            } else {
                // Errors are shown as they are, such as the template or generation failure
                // message.
                ToastMaker.makeText(context, status, Toast.LENGTH_LONG, false);
            }
        }

    }


    /**
     * Builds the summary table for <dodajRaport>. It reads every record from the data file, keeps
     * those that pass the status and text filters, and renders them with
     * ReportDialog.getHTMLContent. With no matching record it returns a fixed no-data text.
     */
    public static String getGlobalReport(Context context) {
        String status = "";
        ArrayList<FileRow> rows = new ArrayList<>();
        SharedPreferencesWithSubString pref = new SharedPreferencesWithSubString(context);

        BufferedReader in = null;
        try {
            FileInputStream fis = null;
            // The data file name comes from the "ust_data_filename" preference and defaults to
            // "dane.txt" in the main directory.
            fis = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/" + pref.getString("ust_data_filename", "dane.txt"));
            in = new BufferedReader(new InputStreamReader(fis));

            String linia = null;

            while ((linia = in.readLine()) != null) {
                // Each non-empty line has at least ten ";" fields: id, status, a yyyy-MM-dd date,
                // button number, four texts, creation time and grid number.
                if (!linia.equals("")) {
                    String[] rekord = linia.split(";");
                    String[] tmpDate = rekord[2].split("-");
                    FileRow row = new FileRow();
                    row.setYear(tmpDate[0]);
                    row.setMonth(tmpDate[1]);
                    row.setDay(tmpDate[2]);
                    row.set_ID(rekord[0]);
                    row.setStatus(rekord[1]);
                    row.setDate(rekord[2]);
                    row.setButtonNumber(Integer.parseInt(rekord[3]));
                    // A literal backslash-n in the stored text becomes a real newline, and "[...]"
                    // tags are removed before filtering.
                    row.setTextIFromButtonSettings(rekord[4].replace("\\n", "\n").replaceAll("\\[(.*?)\\]",""));
                    row.setTextIIFromButtonSettings(rekord[5].replace("\\n", "\n").replaceAll("\\[(.*?)\\]",""));
                    row.setTextIFromGlobalSettings(rekord[6].replace("\\n", "\n").replaceAll("\\[(.*?)\\]",""));
                    row.setTextIIFromGlobalSettings(rekord[7].replace("\\n", "\n").replaceAll("\\[(.*?)\\]",""));
                    row.setCreatedDateTimeDevice(rekord[8]);
                    row.setButtonNumberInGrid(Integer.parseInt(rekord[9]));
                    // Inserting at index 0 reverses the file order, so the last line in the file
                    // comes first.
                    rows.add(0, row);
                }
            }
        } catch (Exception e) {
            // The catch is outside the loop, so a short line or bad number stops reading, and rows
            // read before it are kept.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Four filter strings, each matched against one of the four texts after @NumerDowodu
        // substitution.
        String ust_txt4 = pref.getString("ust_txt4", "");
        String ust_txt3 = pref.getString("ust_txt3", "");
        String ust_txt7 = pref.getString("ust_txt7", "");
        String ust_txt8 = pref.getString("ust_txt8", "");
        ust_txt3 = parametrizeString(ust_txt3, pref);
        ust_txt4 = parametrizeString(ust_txt4, pref);
        ust_txt7 = parametrizeString(ust_txt7, pref);
        ust_txt8 = parametrizeString(ust_txt8, pref);

        ArrayList<FileRow> resultRows = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Rows with status "D" or "U" are always left out.
            if (!rows.get(i).getStatus().equals("D") && !rows.get(i).getStatus().equals("U")) {
                // Each text must contain its filter. An empty filter matches every row, because
                // every string contains "".
                if (!rows.get(i).getTextIFromButtonSettings().contains(ust_txt3)) {
                    continue;
                } else if (!rows.get(i).getTextIIFromButtonSettings().contains(ust_txt4)) {
                    continue;
                } else if (!rows.get(i).getTextIFromGlobalSettings().contains(ust_txt7)) {
                    continue;
                } else if (!rows.get(i).getTextIIFromGlobalSettings().contains(ust_txt8)) {
                    continue;
                }
                resultRows.add(rows.get(i));
            }
        }

        // Sum, header and footer are each switched on by their own preference; all three default
        // to off.
        if (resultRows.size() > 0) {
            String tmpStatus = "";
            boolean isSetSum = pref.getBoolean("ust_addsuminreport", false);
            boolean isSetTop = pref.getBoolean("ust_addheaderinreport", false);
            boolean isSetBottom = pref.getBoolean("ust_addfooterinreport", false);

            tmpStatus += ReportDialog.getHTMLContent(resultRows, "", pref, false, isSetSum, isSetTop, isSetBottom, context);
            status += tmpStatus;
        } else {
            status += "Brak danych.";
        }
        return status;
    }



    private static String parametrizeString(String ust_txt_filter_text, SharedPreferencesWithSubString pref) {
        //simple wstaw numer dokumentu
        int counterDocument = 1;
        try {
            // A counter that is not a number leaves it at 1.
            counterDocument = Integer.parseInt(pref.getString("ust_counterdocument", "1"));
        } catch (Exception e) {

        }
        String strStartDocumentPattern = pref.getString("ust_documentpattern", "");
        // An empty pattern makes "@NumerDowodu" disappear from the filter.
        String strReplace = strStartDocumentPattern.replace("*", counterDocument + "");
        ust_txt_filter_text = ust_txt_filter_text.replace("@NumerDowodu", strReplace);
        return ust_txt_filter_text;
    }

    /**
     * Formats a stored integer for display using the decimal settings. The position is the number
     * of decimal places, and the separator is the text put in place of the decimal point.
     */
    public static String readNumberAndSet(int liczba, Context context) {
        String NUMER = liczba + "";
        SharedPreferencesWithSubString pref = new SharedPreferencesWithSubString(context);
        String ust_whereseparator = pref.getString("ust_whereseparator", null);
        String ust_whichseparator = pref.getString("ust_whichseparator", null);

        //Sprawdzmy czy dane pole nie jest ukrytym polem globalnym
        if (liczba == MainActivity.hideValue) {
            // The hidden-field marker from MainActivity yields an empty string.
            return "";
        }

        // Missing settings or a position below 1 give the plain integer.
        if (!isGivenSeparator(ust_whereseparator, ust_whichseparator)) {
            //domyślnie bez przecinków
            NUMER = liczba + "";
        } else {
            try {
                //wstaw przecinki
                int pozycjaPrzecinka = Integer.parseInt(ust_whereseparator);
                if (pozycjaPrzecinka == 0) {
                    //wstaw BEZ przecinka (liczba calkowita)
                    NUMER = liczba + "";
                } else {
                    // 1234 with position 2 and separator "," gives 12.34, then "12,34"; -5 gives
                    // "-0,05". Locale.US keeps the point so the replacement always finds it.
                    double result = liczba * 1d / Math.pow(10, pozycjaPrzecinka);
                    String tmpOut = String.format(Locale.US, "%." + pozycjaPrzecinka + "f", result);
                    NUMER = tmpOut.replace(".", ust_whichseparator).replace(",", ust_whichseparator);
                }
            } catch (Exception e) {
                // Any formatting failure falls back to the plain integer.
                NUMER = liczba + "";
            }
        }
        return NUMER;
    }

    /**
     * True only when both settings are non-empty and the position parses to at least 1. A
     * non-numeric position throws NumberFormatException to the caller, because the && chain
     * reaches parseInt.
     */
    public static boolean isGivenSeparator(String ust_whereseparator, String ust_whichseparator) {
        return ust_whereseparator != null && ust_whichseparator != null && !ust_whereseparator.equals("") && !ust_whichseparator.equals("") && (Integer.parseInt(ust_whereseparator) >= 1);
    }

    /**
     * Reports whether the active network is connected or connecting. With no active network it
     * returns false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Renders text as a Code 128 barcode at the requested size. ZXing's IllegalArgumentException
     * for input it rejects turns into null, while a WriterException reaches the caller.
     */
    public static Bitmap encodeCode128ToBitmap(String valueCode128, int width, int height, Context context) throws WriterException {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bitMatrix;
        try {
            bitMatrix = multiFormatWriter.encode(valueCode128, BarcodeFormat.CODE_128, width, height);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        // The pixels are stored row by row: pixel (x, y) is at y * width + x, which is the layout
        // setPixels expects with stride = width.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {
                // Set modules become black and all other pixels white, both taken from the
                // platform color resources.
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        context.getResources().getColor(android.R.color.black) :
                        context.getResources().getColor(android.R.color.white);
            }
        }
        Log.v("CodeMatcher", "Wygenerowano kod. Width: " + bitMatrixWidth + " height: " + bitMatrixHeight + " pixels.size: " + pixels.length);
        // The bitmap uses the matrix's actual size, which can differ from the requested width and
        // height.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);

        return bitmap;
    }

    /**
     * Renders text as a QR code with extra white columns on the left and right. Input that ZXing
     * rejects gives null.
     */
    public static Bitmap encodeStringToQrCodeBitmap(String valueQrCode128, int width, int margin, Context context) throws WriterException {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bitMatrix;
        try {
            // The matrix is requested square, width by width, so margin only widens the image.
            bitMatrix = multiFormatWriter.encode(valueQrCode128, BarcodeFormat.QR_CODE, width, width);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        // Negative margins become 0. A margin above round(matrixWidth / 1.8) is cut to matrixWidth
        // / 6, so for 256 the limit is 142 and a margin of 200 becomes 42.
        if (margin < 0) margin = 0;
        if ( margin >  Math.round(bitMatrixWidth * 1d / 1.8)) margin = bitMatrixWidth/6;

        // Each row is the matrix width plus the margin on both sides; with 256 and 50 that is 356
        // pixels.
        int pixels[] = new int[(bitMatrixWidth + 2*margin) * bitMatrixHeight];

        Log.v("QR CODE", "Wymiary: " + width + "||"+ bitMatrixWidth+"||" + bitMatrixHeight+"||" + margin);

        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * (bitMatrixWidth + 2*margin);
            for (int x = 0; x < bitMatrixWidth +  2*margin; x++) {
                // Only columns strictly between margin and matrixWidth + margin take matrix
                // values, shifted left by margin. Every other column is white.
                if (x > margin && x < bitMatrixWidth + margin) {
                    pixels[offset + x] = bitMatrix.get(x-margin, y) ?context.getResources().getColor(android.R.color.black) : context.getResources().getColor(android.R.color.white);
                }
                else
                {
                    pixels[offset + x] = context.getResources().getColor(android.R.color.white);
                }
            }
        }
        // The bitmap's size and stride use the same padded width as the pixel array so rows line
        // up.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth + 2*margin, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitMatrixWidth + 2*margin, 0, 0, bitMatrixWidth + 2*margin, bitMatrixHeight);
        return bitmap;
    }

}
