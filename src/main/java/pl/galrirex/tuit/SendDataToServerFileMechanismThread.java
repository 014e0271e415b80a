/*
 * Sends a block of text to a file on an FTP server by appending it to that file, and keeps a queue
 * file on external storage for text that could not be sent. run() first checks connectivity, and
 * when offline it only appends the new data to the queue. When online it shows a progress dialog
 * and parses the queue into QueuedData entries, picking those for the same server file. It then
 * downloads the server copy to the cache directory, appends the new and queued text, uploads it
 * and rewrites the queue without the sent entries. After a successful send it starts a new
 * instance for the next remaining server file, so the queue drains one file per thread, and all UI
 * work is posted to the main looper.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import pl.galrirex.tools.FileAccessSynchronized;
import pl.galrirex.tools.FtpConfiguration;
import pl.galrirex.tools.ToastMaker;

public class SendDataToServerFileMechanismThread extends Thread
{
    /**
     * Name of the queue file, kept in the app's main directory on external storage; entries inside
     * it are separated by "<br>\n".
     */
    public static final String FILE_QUEUE_DATA_TO_SEND = "data_to_send_server_queue.bak";
    /**
     * Header prefix of each queue entry; it has a single ";" at its end, so a header made of this
     * text and a server file name splits on ";" into exactly two parts.
     */
    public static final String QUEUE_DATA_PARAMETER_NAME = "NazwaPlikuNaKtoryMajaZostacWyslaneDaneWKolejce!;";

    String filenameServer;
    String allData;
    boolean isWidget;
    Activity context;
    ProgressDialog dialog;

    ArrayList<FileRow> listFileRow = new ArrayList<FileRow>();
    ArrayList<FileRow> listFileRowNiepasujace = new ArrayList<FileRow>();

    /**
     * filenameServer is the target path on the server, possibly with folders; allData is the new
     * text to append, and an empty string means the run only drains the queue.
     */
    public SendDataToServerFileMechanismThread(Activity context, String filenameServer, String allData, boolean isWidget)
    {
        this.context = context;
        this.filenameServer = filenameServer;
        this.allData = allData;
        this.isWidget = isWidget;
    }

    @Override
    public void run()
    {
        super.run();

        // The same path is used by the online and offline branches, so both read or append the one
        // queue file.
        File fileToSendData = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/" + FILE_QUEUE_DATA_TO_SEND);

        if (MainActivity.isOnline(context))
        {
            // The dialog is created on the main thread; the dismiss runnable at the end is posted
            // to the same looper later, so it runs after this one and finds the dialog already
            // set.
            new Handler(Looper.getMainLooper()).post(
                    new Runnable()
                    {
                        public void run()
                        {
                            dialog = new ProgressDialog(context);
                            dialog.setTitle("Synchronizacja");
                            dialog.setMessage("Trwa synchronizacja danych z serwerem. Proszę czekać...");
                            dialog.show();
                        }
                    }
            );

            ArrayList<QueuedData> listaDanych = new ArrayList<QueuedData>();

            ArrayList<QueuedData> listaDanychDoWyslania = new ArrayList<QueuedData>();

            boolean sendOk = true;

            try
            {
                String dataFromFile = FileAccessSynchronized.getInstance().readFile(fileToSendData.getAbsolutePath());

                // Collects the data of every queued entry for this same server file, in queue
                // order, so it goes up in the same upload as allData.
                String dataForCurrentFile = "";

                if (dataFromFile != null && !dataFromFile.trim().equals(""))
                {
                    // Entries with a malformed header get isOk false and are left out of
                    // listaDanych, so a successful run drops them when the queue is rewritten.
                    String[] linie = dataFromFile.split("<br>\n");
                    for (int i = 0; i < linie.length; i++)
                    {
                        QueuedData data = new QueuedData(linie[i]);

                        if (data.isOk)
                        {
                            listaDanych.add(data);
                            if (data.serverFilename.equals(filenameServer))
                            {
                                listaDanychDoWyslania.add(data);
                                dataForCurrentFile += data.data;
                            }
                        }
                    }
                }

                SharedPreferencesWithSubString sp = new SharedPreferencesWithSubString(context);

                String nazwaFolderu = "";
                String nazwaPliku = filenameServer;

                // Splits at the last "/": for "a/b/c.txt" the folder is "a/b/" (slash kept, so it
                // can follow the root path) and the file name is "c.txt"; without a slash the
                // folder stays empty and no directory change is made.
                if (filenameServer.contains("/"))
                {
                    nazwaFolderu = filenameServer.substring(0, filenameServer.lastIndexOf("/") + 1);
                    nazwaPliku = filenameServer.substring(filenameServer.lastIndexOf("/") + 1);

                    Log.v("UPLOAD", "file: " + nazwaPliku + " katalog: " + nazwaFolderu);
                }
                else
                {
                    Log.v("UPLOAD", "file: " + nazwaPliku);
                }


                FTPClient ftpClient = new FTPClient();


                try
                {
                    // łączymy się do servera, najpierw do tego domyslnego
                    ftpClient.connect(FtpConfiguration.FTP_HOST);
                    // logujemy się
                    ftpClient.login(FtpConfiguration.FTP_LOGIN, FtpConfiguration.FTP_PASS);

                    if(nazwaFolderu!="")
                    {
                        ftpClient.changeDirectory(FtpConfiguration.FTP_PATH_TO_ROOT + nazwaFolderu);
                    }
                }
                // w razie błędu połączenia z serverem
                catch (Exception e)
                {
                    // If the main server fails at any step, the same connect, login and directory
                    // change are tried on the backup server; an exception here leaves this catch
                    // and reaches the outer one, which queues the data.
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable()
                            {
                                public void run()
                                {
                                    ToastMaker.makeText(SendDataToServerFileMechanismThread.this.context, "AWARYJNY SERWER\nBłąd połączenia z serwerem. Próba połączenia z serwerem zapasowym.", Toast.LENGTH_SHORT, false);
                                }
                            }
                    );

                    // łączymy się do servera zapasowego
                    if (ftpClient.isConnected()) ftpClient.disconnect(true);
                    ftpClient.connect(FtpConfiguration.FTP_HOST_NAS);
                    // logujemy się
                    ftpClient.login(FtpConfiguration.FTP_LOGIN_NAS, FtpConfiguration.FTP_PASS_NAS);

                    if(nazwaFolderu!="")
                    {
                        ftpClient.changeDirectory(FtpConfiguration.FTP_PATH_TO_ROOT_NAS + nazwaFolderu);
                    }
                }


                // TU POBIERZ STARY PLIK Z SERWERA I DOKLEJ DO JEGO ZAWARTOSCI NOWE PRZESYŁANE ..
                File cacheDir = context.getCacheDir();

                // The cache file takes the bare file name, so the download fills it with the
                // server copy and the upload later sends it back under the same name into the
                // current directory.
                File cacheFile = new File(cacheDir, nazwaPliku);

                // A failed download throws, skipping the upload and the queue rewrite, and the
                // outer catch queues the new data instead.
                ftpClient.download(nazwaPliku, cacheFile);

                // Opened in append mode so the downloaded content stays and the new text follows
                // it, allData first, then the queued data.
                FileWriter zapisywacz = new FileWriter(cacheFile, true);
                zapisywacz.write(allData + dataForCurrentFile);
                zapisywacz.flush();
                zapisywacz.close();

                ftpClient.upload(cacheFile);

                ftpClient.disconnect(true);
                cacheFile.delete();

                // QueuedData does not override equals, so removeAll drops exactly the entry
                // objects picked for this server file; the queue is then rewritten from the rest,
                // each raw entry followed by "<br>\n".
                listaDanych.removeAll(listaDanychDoWyslania);
                String dataToWrite = "";
                QueuedData q;
                for (int i = 0; i < listaDanych.size(); i++)
                {
                    q = listaDanych.get(i);
                    dataToWrite += q.rawEntry + "<br>\n";
                }


                FileAccessSynchronized.getInstance().writeToFile(fileToSendData.getAbsolutePath(), dataToWrite);
            }
            catch (Exception e)
            {
                e.printStackTrace();

                // Queues the new data as a fresh entry: a header line with this server file name,
                // then allData without its last character.
                String dataString = QUEUE_DATA_PARAMETER_NAME + filenameServer + "\n";
                // A run that only drains the queue has no new data; its entries are still queued.
                if (allData.length() > 0)
                    FileAccessSynchronized.getInstance().appendToFile(fileToSendData.getAbsolutePath(), dataString + allData.substring(0, allData.length() - 1));

                new Handler(Looper.getMainLooper()).post(
                        new Runnable()
                        {
                            public void run()
                            {
                                ToastMaker.makeText(SendDataToServerFileMechanismThread.this.context, "Nie można przesłać danych do pliku na serwerze - dane zostały dodane to kolejki.", Toast.LENGTH_LONG, true);
                            }
                        }
                );


                // Marks the failure so no follow-up thread is started for the remaining entries.
                sendOk = false;
            }



            // nie oznaczamy, by wysłać następny element z kolejki, bo jak nie można wysyłać to nie ma sensu nastepnego wysylac
            if (listaDanych.size() == 0)
            {
                // Runs when no parsed entries remain: after a successful send that emptied the
                // queue, or after a failure when the queue held no valid entries.
                new Handler(Looper.getMainLooper()).post(
                        new Runnable()
                        {
                            public void run()
                            {
                                SharedPreferencesWithSubString sp = new SharedPreferencesWithSubString(SendDataToServerFileMechanismThread.this.context);
                                Log.v("TEST", "SEND DATA: " + sp.getBoolean("b_ust_use_parameters_from_server", false) + " || " + (SendDataToServerFileMechanismThread.this.context instanceof MainActivity));
                                // jesli jestesmy w MainActivity i mamy ustawione pobranie nowych parametrow
                                if (SendDataToServerFileMechanismThread.this.context instanceof MainActivity && sp.getBoolean("b_ust_use_parameters_from_server", false))
                                {
                                    // pobierz od nowa plik z parametrami
                                    ((MainActivity) SendDataToServerFileMechanismThread.this.context).waitAndDownloadNewParameters();
                                    // The flag is cleared so the parameter download is triggered
                                    // only once per setting.
                                    sp.edit().putBoolean("b_ust_use_parameters_from_server", false).commit();
                                }

                                // jeśli okienko popUp to je wyłączamy..
                                if (SendDataToServerFileMechanismThread.this.context instanceof PopUpActivity)
                                    SendDataToServerFileMechanismThread.this.context.finish();
                            }
                        }
                );
            }
            else if (sendOk)
            {
                // Chains a new thread for the server file of the first remaining entry with empty
                // allData, so that thread sends only queued data; each run removes that file's
                // entries, so the chain ends when the queue is empty or a send fails.
                new SendDataToServerFileMechanismThread(context, listaDanych.get(0).serverFilename, "", isWidget).start();
            }

            // Posted on both the success and the failure path, so the dialog is closed either way.
            new Handler(Looper.getMainLooper()).post(
                    new Runnable()
                    {
                        public void run()
                        {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        }
                    }
            );
        }
        else
        {
            // Offline: nothing is sent and no dialog is shown; non-empty new data is queued the
            // same way as after a failed send.
            String dataString = QUEUE_DATA_PARAMETER_NAME + filenameServer + "\n";
            if (allData.length() > 0)
                FileAccessSynchronized.getInstance().appendToFile(fileToSendData.getAbsolutePath(), dataString + allData.substring(0, allData.length() - 1));

            new Handler(Looper.getMainLooper()).post(
                    new Runnable()
                    {
                        public void run()
                        {
                            ToastMaker.makeText(SendDataToServerFileMechanismThread.this.context, "Nie można przesłać danych do pliku na serwerze - dane zostały dodane to kolejki.", Toast.LENGTH_LONG, true);
                        }
                    }
            );

        }
    }

    /**
     * One queue entry. The first line is the header with the server file name, and the remaining
     * lines are the data. rawEntry keeps the raw text so it can be written back.
     */
    class QueuedData
    {
        String serverFilename;
        String data;
        String rawEntry;
        boolean isOk = false;

        public QueuedData(String data)
        {
            // rawEntry is kept unchanged so entries that were not sent can be written back exactly
            // as read.
            this.rawEntry = data;

            String linie[] = data.split("\n");

            if (linie.length > 0)
            {
                if (linie[0].startsWith(QUEUE_DATA_PARAMETER_NAME))
                {
                    // Example: a header made of the constant and "dir/f.txt" splits into the
                    // constant without its ";" and "dir/f.txt", two parts; a file name containing
                    // ";" gives more parts and the entry is rejected.
                    String[] propertyList = linie[0].split(";");

                    if (propertyList.length == 2)
                    {
                        serverFilename = propertyList[1];
                        // Everything after the first newline is the data, with "<br>\n" added: a
                        // body "r1\nr2" becomes "r1\nr2<br>\n"; if the entry has no newline,
                        // indexOf gives -1 and the whole raw text, header included, becomes data.
                        this.data = data.substring(data.indexOf('\n') + 1) + "<br>\n";
                        isOk = true;
                    }
                }
            }
        }
    }
}
