/*
 * Runs once on a worker thread and takes the next parameter entry from one of three sources. It
 * first pops the first line of a local file filled from SMS messages. If that yields nothing, it
 * downloads a text file from an HTTP address in preferences. Lines before a separator line become
 * the current data, optionally converted from tag form to "[key]value". Lines after the separator
 * are written to a cache file and uploaded over FTP, primary server first and backup second. If
 * neither gives data, it pops a line from an "after use" file. Every result goes to the file named
 * by filename, with a notification or toast posted on the main looper.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.galrirex.notification.DownloadDataNotificationManager;
import pl.galrirex.smsreader.SMSReaderService;
import pl.galrirex.tools.FtpConfiguration;
import pl.galrirex.tools.ToastMaker;

/**
 * Callers start() an instance, and each instance does its work once in run(). The only way this
 * work repeats within one run is when run() starts a fresh instance.
 */
public class DownloadFieldDataFromServerMechanism extends Thread {

    /**
     * Used to build file paths from the directory name resource, to reach the cache dir and
     * preferences, and as the context for notifications and toasts posted from run().
     */
    Context activity;
    String filenameServer = "server.tmp";

    /**
     * Default separator: the first downloaded line containing it ends the data block. It is also
     * used when the custom separator preference is empty.
     */
    public static String specialcharacter = "<br>";

    /**
     * Every preference read in run() goes through this wrapper, including the flag that blocks
     * repeat downloads.
     */
    SharedPreferencesWithSubString preferences;


    /**
     * Only stores the context and builds the preference wrapper; no file or network work happens
     * until run().
     */
    public DownloadFieldDataFromServerMechanism(Context activity){
        this.activity = activity;

        preferences = new SharedPreferencesWithSubString(activity);
    }

    @Override
    public void run() {
        // The instance is built with Thread's no-argument constructor, so there is no Runnable
        // target and this call does nothing.
        super.run();

        //najpierw szuka pliku lpm z danymi z SMSów, jeżeli brak takiego pliku, lub jest on pusty to próbuje pobrania z internetu FTP

        Log.v("BLINK", "run mechanizm - mechanizm");

        // Waits 1.5 seconds before touching any files. If interrupted, the trace is printed and
        // the work goes on anyway.
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        //SZUKANIE SMSA
        boolean succjes = false;

        // Path is external storage root, then the app directory name resource, then the file name
        // defined in SMSReaderService.
        File fileTemp = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + SMSReaderService.FILENAME_WITH_PARAMETRS_FROM_SMS);

        if (fileTemp.exists()) {
            Log.v("BLINK", "run mechanizm - smsy");

            // Becomes the last argument of the notification: true while entries remain in the SMS
            // file after this one is taken.
            boolean blink = true;


            try {
                FileInputStream is = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + SMSReaderService.FILENAME_WITH_PARAMETRS_FROM_SMS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                // The first line is the entry used now; all later lines stay queued for later
                // runs.
                String nazwaParametru = reader.readLine();

                // A missing, blank or whitespace-only first line counts as no SMS data, so succjes
                // stays false and the download branch runs.
                if (nazwaParametru != null && !nazwaParametru.equals("\n") && !nazwaParametru.trim().equals("")) {
                    // poprawna pierwsza linia wystarcza, nawet jeśli dalszy zapis się nie powiedzie
                    succjes = true;

                    String content = "";
                    String line;
                    // Rebuilds the remaining lines, each ending in "\n". For a file holding
                    // "A\nB\nC", content becomes "B\nC\n" and "A" is the entry.
                    while ((line = reader.readLine()) != null) {
                        content += line + "\n";
                    }

                    // Overwrites the SMS file with only the remaining lines, so each run removes
                    // exactly one line from the front.
                    FileOutputStream outputStream = new FileOutputStream(fileTemp, false);
                    outputStream.write(content.getBytes());
                    outputStream.close();


                    // When the taken line was the last one, the notification is shown without
                    // blinking.
                    if (content.equals("")) blink = false;

                    // Same destination file as the download and "after use" branches; filename is
                    // the static field declared below run().
                    File list_parameters = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + filename);

                    FileOutputStream outputStream2 = new FileOutputStream(list_parameters, false);
                    // The entry is written alone and without a line ending, replacing whatever the
                    // file held.
                    outputStream2.write(nazwaParametru.replace("\n", "").getBytes());
                    outputStream2.close();


                    // Copied into final locals so the anonymous Runnable can capture them.
                    final boolean isBlink2 = blink;


                    final String komunikat2 = "Dane z SMS'a: " + nazwaParametru;
                    Log.v("BLINK", "Mechanizm wyswietla kom");


                    // The notification is posted to the main looper, because run() executes on
                    // this worker thread.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            DownloadDataNotificationManager.showNotifAboutDownloadedData(activity, "Dostępne są dane do parametrów z SMSa.", komunikat2.replace("\n", " "), isBlink2);
                        }
                    });
                }
            } catch (Exception e) {

            }
        }

        //WYSZUKIWANIE W INTERNECIE PLIKU ZAWIERAJĄCEGO PARAMETRY
        if(!succjes){
            // Reached only when the SMS branch set no entry, whether the file was absent, its
            // first line was blank, or reading failed before succjes was set.
            Log.v("BLINK", "ftp");

                    Log.v("FTP", "Uruchomiono procedurę pobierania danych z pliku na serwerze");

                    // Once a download has delivered data, this flag is set to true below, and the
                    // download branch is skipped on every later run that reads it.
                    if(preferences.getBoolean("b_ust_reset_file_with_parameters_download", false) == false)
                    {


                        String www = preferences.getString("ust_www_file_with_data_parametr", "");
                        if(!www.equals("") && !www.startsWith("http://")) www = "http://" + www;

                        // Lines after the separator; they are uploaded back to the server as its
                        // new content.
                        ArrayList<String> linie_pliku_serwer2 = new ArrayList<String>();
                        // Lines before the separator; they form the data delivered now.
                        ArrayList<String> linie_z_danymi_do_parametrow = new ArrayList<String>();

                        // True when any uploaded line contains both "[" and "]"; it sets whether
                        // the notification blinks.
                        boolean byly_parametry = false;

                        if(!www.equals("")){
                            // True when any data line looks like a parameter, either "[...]" or a
                            // tag pair; it decides whether the data is delivered.
                            boolean byly_parametry2 = false;

                            // Declared outside the try so the finally block can still disconnect
                            // it after an exception.
                            FTPClient ftp = null;

                            try
                            {
                            try
                            {
                                Log.v("FTP", "WWW sie zgadza");

                                //zapis do pliku lokalnego danych do parametrów
                                URL url = new URL(www);
                                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));


                                String linia_pliku;


                                // After the first separator line, every later line goes to the
                                // upload list unchecked. The separator line itself is kept in
                                // neither list.
                                boolean byla_linia_specjalna = false;

                                Log.v("FTP", "otworzenie pliku na serwerze");

                                while ((linia_pliku = in.readLine()) != null) {
                                    if (byla_linia_specjalna) {
                                        linie_pliku_serwer2.add(linia_pliku);
                                    } else {
                                        // Read fresh for each line before the separator. An empty
                                        // value falls back to the default, and a line containing
                                        // either the default or the custom separator ends the
                                        // block.
                                        String caracter = preferences.getString("ust_custom_special_word_split_data", specialcharacter);
                                        if(caracter != null){
                                            if(caracter.equals("")) caracter = specialcharacter;
                                        }

                                        if (!linia_pliku.contains(specialcharacter) && !linia_pliku.contains(caracter)) {
                                            linie_z_danymi_do_parametrow.add(linia_pliku);

                                            // Example: downloaded lines "[a]1", "<br>", "[b]2"
                                            // give data ["[a]1"], upload list ["[b]2"], and both
                                            // flags true.
                                            if ((linia_pliku.contains("[") && linia_pliku.contains("]"))) {
                                                byly_parametry2 = true;
                                            }
                                            if((linia_pliku.contains("<") && linia_pliku.contains("</"))) byly_parametry2 = true;

                                        } else {
                                            byla_linia_specjalna = true;
                                        }
                                    }
                                }

                                Log.v("FTP", "odczytano caly plik na serwerze");


                                //rozszyfrowanie jesli jest format xml
                                if(linie_z_danymi_do_parametrow.size() > 0){
                                    String pierwsza_linia = linie_z_danymi_do_parametrow.get(0);
                                    // Tag format is recognised only from the first data line:
                                    // after spaces are removed it must begin with "<".
                                    if(pierwsza_linia.trim().replace(" ", "").startsWith("<")){
                                        ArrayList<String> linie_z_parametrami = new ArrayList<String>();
                                        for(int i=0; i<linie_z_danymi_do_parametrow.size(); i++){
                                            // Lines that start with a closing tag are skipped;
                                            // every other line is scanned for complete tag pairs.
                                            if(!linie_z_danymi_do_parametrow.get(i).trim().startsWith("</"))
                                            {
                                                String inputString = linie_z_danymi_do_parametrow.get(i);
                                                // Captures text without "<" between an opening tag
                                                // and a closing tag, with the key taken from the
                                                // closing tag. "<temp>21</temp>" gives "[temp]21",
                                                // and a line with two pairs gives two entries. Lines
                                                // with no match add nothing.
                                                Pattern pattern = Pattern.compile("<\\w+>([^<]*)</(\\w+)>");
                                                Matcher matcher = pattern.matcher(inputString);
                                                while (matcher.find()) {
                                                    String key = matcher.group(2);
                                                    String value = matcher.group(1);
                                                    linie_z_parametrami.add("[" + key + "]" + value);
                                                }

                                            }

                                        }

                                        // The converted list replaces the raw one, so the written
                                        // file and the message both use the "[key]value" form.
                                        linie_z_danymi_do_parametrow = linie_z_parametrami;

                                    }
                                }
                                Log.v("FTP", "przetworzono plik ");

                                // The parameters file is overwritten even when it is deleted again
                                // just below.
                                File list_parameters = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + filename);

                                FileOutputStream outputStream = new FileOutputStream(list_parameters, false);

                                for(int i=0; i< linie_z_danymi_do_parametrow.size() ; i++)
                                {
                                    // Lines are written back to back with no separator, so "[a]1"
                                    // and "[b]2" are stored as "[a]1[b]2".
                                    outputStream.write(linie_z_danymi_do_parametrow.get(i).getBytes());
                                }


                                outputStream.close();

                                Log.v("FTP", "zapisano dane na urzedzeniu");

                                // When no data line looked like a parameter, the file just written
                                // is removed.
                                if(!byly_parametry2)
                                {
                                    list_parameters.delete();
                                }

                                filenameServer = www.substring(www.lastIndexOf("/"));

                                // Temporary copy of the remaining lines in the app cache dir,
                                // named after the downloaded file; it is the file sent by FTP.
                                File pliktemp = new File(this.activity.getCacheDir().getPath() + "/" + filenameServer);
                                FileOutputStream stream1 = new FileOutputStream(pliktemp, false);

                                for(int i=0; i< linie_pliku_serwer2.size() ; i++)
                                {
                                    // Lines are joined with "\n", with no line ending after the
                                    // last line.
                                    if( i != linie_pliku_serwer2.size()-1)
                                    {
                                        stream1.write((linie_pliku_serwer2.get(i) + "\n").getBytes());
                                    }
                                    else {
                                        stream1.write(linie_pliku_serwer2.get(i).getBytes());
                                    }

                                    if ((linie_pliku_serwer2.get(i).contains("[") && linie_pliku_serwer2.get(i).contains("]"))) {
                                        byly_parametry = true;
                                    }
                                }

                                stream1.close();

                                Log.v("FTP", "zapisano nowy plik na serwerze (pozostale parametry)");

                                //Teraz wysyłanie nowego pliku na serwerze

                                String aa = www.replace("http://", "").replace(filenameServer, "");
                                Log.v("FTP", "AA  " + aa);
                                String bb = "";
                                if (aa.contains("/")) {
                                    bb = aa.substring(aa.indexOf("/") + 1);
                                }
                                Log.v("FTP", "public_html" + bb);

                                // A path with a ".." segment throws before any connection is made.
                                // The outer catch shows the error toast, but the parameters file
                                // has already been written.
                                if (!staysInsideRoot(bb)) {
                                    throw new IOException("Nieprawidłowa ścieżka pliku na serwerze: " + bb);
                                }



                                    String FTP_HOST = FtpConfiguration.FTP_HOST;

                                    String FTP_USER = FtpConfiguration.FTP_LOGIN;

                                    String FTP_PASS = FtpConfiguration.FTP_PASS;

                                    // Remote directory is the configured root joined with the
                                    // directory part of the URL.
                                    String FTP_PATH_TO_FILE = FtpConfiguration.FTP_PATH_TO_ROOT + bb;

                                // Get an instance of FTPClient.
                                FTPClient ftpClient = new FTPClient();
                                // Also kept in ftp, so the finally block can disconnect it even
                                // when the upload or a later step throws.
                                ftp = ftpClient;



                                // Any failure in connecting, logging in or changing directory on
                                // the primary server switches to the backup server.
                                try {
                                    // Connect to the FTP server.
                                    ftpClient.connect(FTP_HOST);
                                    ftpClient.login(FTP_USER, FTP_PASS);
                                    ftpClient.changeDirectory(FTP_PATH_TO_FILE);
                                } catch (Exception e2) {
                                    // Toast tells the user that the primary server failed and that
                                    // the backup server is being tried.
                                    Handler mHandler = new Handler(Looper.getMainLooper());
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastMaker.makeText(activity, "AWARYJNY SERWER\nBłąd połączenia z serwerem. Próba połączenia z serwerem zapasowym", Toast.LENGTH_SHORT, true);
                                        }
                                    });

                                            String FTP_HOST_NAS = FtpConfiguration.FTP_HOST_NAS;

                                            String FTP_USER_NAS = FtpConfiguration.FTP_LOGIN_NAS;

                                            String FTP_PASS_NAS = FtpConfiguration.FTP_PASS_NAS;

                                            String FTP_PATH_TO_FILE_NAS = FtpConfiguration.FTP_PATH_TO_ROOT_NAS + bb;

                                        // Connect to the backup FTP server.
                                        if (ftpClient.isConnected()) ftpClient.disconnect(true);
                                        // Any failure on the backup server is not caught here; it
                                        // reaches the outer catch, and nothing is uploaded.
                                        ftpClient.connect(FTP_HOST_NAS);
                                        ftpClient.login(FTP_USER_NAS, FTP_PASS_NAS);
                                        ftpClient.changeDirectory(FTP_PATH_TO_FILE_NAS);
                                }


                                    // Upload file to the FTP server.
                                    ftpClient.upload(pliktemp);

                                    // Detach from FTP server.
                                    ftpClient.disconnect(true);

                                    // The cache copy is deleted only after a successful upload and
                                    // disconnect.
                                    pliktemp.delete();

                                    // wyswietlenie informacji ze byly parametry

                                    if (byly_parametry2) {
                                        // The data block held parameters, so it is reported and
                                        // the download flag is set.
                                        Log.v("BLINK", "run mechanizm - ftp - sa dane");
                                        final String komunikat2 = "Dane: \n";
                                        String komunikat3 = komunikat2;
                                        // Entries are joined with no separator after the "Dane: "
                                        // header, the same way they were written to the file.
                                        for (int i = 0; i < linie_z_danymi_do_parametrow.size(); i++) {
                                            komunikat3 += linie_z_danymi_do_parametrow.get(i);
                                        }


                                        // Tag-converted entries always contain brackets. Raw data
                                        // passes this check only if the joined text has both "["
                                        // and "]"; otherwise the "no more parameters" toast is
                                        // shown.
                                        if (komunikat3.contains("[") && komunikat3.contains("]")) {

                                            // Blinks only when the uploaded remainder still holds
                                            // bracketed lines, meaning more entries are waiting on
                                            // the server.
                                            final boolean isBlink2 = byly_parametry;

                                            final String komunikat = komunikat3;

                                            Log.v("BLINK", "Mechanizm wyswietla kom2");


                                            Handler mHandler = new Handler(Looper.getMainLooper());
                                            mHandler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    DownloadDataNotificationManager.showNotifAboutDownloadedData(activity, "Dostępne są dane do parametrów.", komunikat.replace("\n", " "), isBlink2);
                                                }
                                            });
                                        } else {

                                            Handler mHandler = new Handler(Looper.getMainLooper());
                                            mHandler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    ToastMaker.makeText(activity, "Nie ma już żadnych parametrów do wykorzystania.", Toast.LENGTH_SHORT, true);
                                                }
                                            });

                                        }

                                        // Set after both outcomes of the check above, so the check
                                        // at the start of the download branch skips downloads on
                                        // later runs.
                                        preferences.edit()
                                                .putBoolean("b_ust_reset_file_with_parameters_download", true).commit();

                                    } else {
                                        // A separator was found but the block before it held no
                                        // parameters. A fresh instance repeats the whole
                                        // procedure: pause, SMS check, and download.
                                        if (byla_linia_specjalna) {
                                            //rekursyjnie ponownie wywoła sie procedura aby sprawdzała kolejne dane
                                            DownloadFieldDataFromServerMechanism downloadFieldDataFromServerMechanism = new DownloadFieldDataFromServerMechanism(activity);
                                            downloadFieldDataFromServerMechanism.start();

                                        } else {
                                            //sprawdzenie czy sa parametry w pliku DANE DO PARAMETROW PO WYKORZYSTANIU
                                            succjes = false;

                                            // Fallback queue file; its name comes from a
                                            // preference, with a default.
                                            File filePPPU = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + preferences.getString("ust_filename_data_for_after_use", "list_parameters_after.lmp"));

                                            if (filePPPU.exists()) {
                                                try {
                                                    FileInputStream is = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + preferences.getString("ust_filename_data_for_after_use", "list_parameters_after.lmp"));
                                                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                                                    // Same pop-one-line handling as the SMS file: the
                                                    // first line is used, and the rest is written back.
                                                    String nazwaParametru = reader.readLine();

                                                    String content = "";
                                                    String line;

                                                    if (nazwaParametru != null && !nazwaParametru.equals("\n") && !nazwaParametru.trim().equals("")) {
                                                        // poprawna pierwsza linia wystarcza, nawet jeśli dalszy zapis się nie powiedzie
                                                        succjes = true;


                                                        while ((line = reader.readLine()) != null) {
                                                            content += line + "\n";
                                                        }

                                                        FileOutputStream outputStreamPPPU = new FileOutputStream(filePPPU, false);
                                                        outputStreamPPPU.write(content.getBytes());
                                                        outputStreamPPPU.close();


                                                        File list_parameters2 = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + filename);

                                                        FileOutputStream outputStream2 = new FileOutputStream(list_parameters2, false);
                                                        outputStream2.write(nazwaParametru.replace("\n", "").getBytes());
                                                        outputStream2.close();

                                                        final String komunikat2 = "Odłożone dane: " + nazwaParametru;


                                                        // The notification blinks only if lines remain in
                                                        // the fallback file after this one.
                                                        final boolean isBlink2 = !content.equals("");

                                                        Log.v("BLINK", "Mechanizm wyswietla kom3");


                                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                                        mHandler.post(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                DownloadDataNotificationManager.showNotifAboutDownloadedData(activity, "Dostępne są odłożone dane.", komunikat2.replace("\n", " "), isBlink2);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {

                                                }
                                            }

                                            // Neither the download nor the fallback file produced
                                            // an entry, so the user is told none are left.
                                            if (!succjes) {
                                                Handler mHandler = new Handler(Looper.getMainLooper());
                                                mHandler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        ToastMaker.makeText(activity, "Nie ma już żadnych parametrów do wykorzystania.", Toast.LENGTH_SHORT, true);
                                                    }
                                                });
                                            }


                                        }
                                    }

                            } catch (Exception ex) {
                                // Catches every failure from download to upload, prints it, and
                                // shows a general error toast asking the user to check the
                                // address.
                                ex.printStackTrace();

                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        ToastMaker.makeText(activity, "Wystąpił błąd podczas pobierania lub przetwarzania pliku z danymi do parametrów. Upewnij się, że podany adres do pliku jest prawidłowy.", Toast.LENGTH_SHORT, true);
                                    }
                                });
                            }
                            }
                            finally
                            {
                                // Disconnects only a client that is still connected. Each
                                // exception ftp4j can throw here is printed and not rethrown.
                                if (ftp != null && ftp.isConnected()) {
                                    try {
                                        ftp.disconnect(true);
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (FTPIllegalReplyException e) {
                                        e.printStackTrace();
                                    } catch (FTPException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }


        }
    }

    /**
     * Public static and shared by every branch above as the single destination for the current
     * entry.
     */
    public static String filename = "list_parameters.lpm";

    /**
     * Splits on both "/" and "\" and rejects any segment that is ".." once trimmed. "a/../b" gives
     * false, "a/b" gives true, and "" gives true because it splits into one empty segment.
     */
    private static boolean staysInsideRoot(String relativePath) {
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }
}
