/*
 * Moves rows of the working data file whose date falls in a chosen range into an archive file and
 * rewrites the working file with the remaining rows, off the UI thread. run posts a progress
 * dialog to the UI thread, then calls readFileForEditorRowDialog, which parses and splits the rows
 * into the two lists and then calls saveChange. Finally run posts a second task that reports the
 * integer result code. The codes are -1 when the archive name equals the working file name, 50 for
 * a read or parse failure, 25 for a write failure and 100 for success.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.galrirex.tools.ToastMaker;

public class ArchivizationMechanismThread extends Thread {
    Activity mainActivity;
    /**
     * End of the range, inclusive, in yyyy-MM-dd form.
     */
    String dataDo;
    /**
     * Start of the range, inclusive, in the same form.
     */
    String dataOd;
    /**
     * Archive name without extension; saveChange appends .txt.
     */
    String filename;
    /**
     * Rows inside the range, written to the archive; its size decides which message run shows.
     */
    ArrayList<FileRow> listFileRow = new ArrayList<>();
    /**
     * Rows outside the range, written back to the working file.
     */
    ArrayList<FileRow> listFileRowNiepasujace = new ArrayList<>();
    /**
     * The dialog that started this thread; it is dismissed only on success.
     */
    Dialog dialog;

    SharedPreferencesWithSubString preferences;

    ProgressDialog dialogPrepareDate;

    public ArchivizationMechanismThread(Activity context, String filename, String dataDo, String dataOd, Dialog dialog){
        this.mainActivity = context;
        this.filename = filename;
        this.dataDo = dataDo;
        this.dataOd = dataOd;
        this.dialog = dialog;
        preferences = new SharedPreferencesWithSubString(mainActivity);
    }
    @Override
    public void run() {
        super.run();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogPrepareDate = ProgressDialog.show(mainActivity,"Proszę czekać", "Trwa przetwarzanie danych...",true,false);
            }
        });
        final int wynik = readFileForEditorRowDialog();
        // Posted from the same thread after the progress dialog task, so the main thread runs it
        // later and dialogPrepareDate is already assigned.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dialogPrepareDate.isShowing())dialogPrepareDate.dismiss();
                // When nothing fell in the range, -1 gets the same-name message and every other
                // code, 50 included, gets the no-results message.
                if(listFileRow.size()>0){
                    if(wynik == 100){
                        ToastMaker.makeText(mainActivity,"Zarchiwizowano "+ listFileRow.size() + " wierszy.",Toast.LENGTH_SHORT,true);
                        // On every non-success code the archivization dialog stays open, so the
                        // user can correct the input and try again.
                        dialog.dismiss();
                    }

                    if(wynik == 50){
                        ToastMaker.makeText(mainActivity,"Błąd odczytu danych z pliku. Skontaktuj się z administratorem.",Toast.LENGTH_SHORT,true);
                    }
                    if(wynik == 25){
                        ToastMaker.makeText(mainActivity,"Błąd zapisu danych do archiwum. Skontaktuj się z administratorem.",Toast.LENGTH_SHORT,true);
                    }
                    if(wynik == -1){
                        ToastMaker.makeText(mainActivity,"Błąd zapisu danych do archiwum. Skontaktuj się z administratorem.",Toast.LENGTH_SHORT,true);
                    }
                }
                else {
                    if(wynik == -1) {
                        ToastMaker.makeText(mainActivity, "Nazwa pliku roboczego i pliku archiwizacji jest taka sama! Plik archiwizacji musi posiadać inną nazwę.", Toast.LENGTH_SHORT, true);
                    } else {
                        ToastMaker.makeText(mainActivity,"Brak wyników odpowiadającym założeniom.", Toast.LENGTH_SHORT,true);
                    }
                }
            }
        });
    }


    private int readFileForEditorRowDialog() {
        String dataFilename = preferences.getString("ust_data_filename", "dane.txt");
        // Archiwum zapisywane jest z rozszerzeniem .txt, więc porównujemy obie postaci nazwy
        if (filename.equals(dataFilename) || (filename + ".txt").equals(dataFilename)) {
            return -1;
        }
        BufferedReader bufferedReader = null;
        try {
            FileInputStream fstream = new FileInputStream(android.os.Environment.getExternalStorageDirectory().getPath()+"/"+mainActivity.getString(R.string.main_directory_name)+"/"+preferences.getString("ust_data_filename", "dane.txt"));
            bufferedReader = new BufferedReader(new InputStreamReader(fstream));
            String strLine;
            // Every non-empty line must have at least ten ';'-separated fields, with a yyyy-MM-dd
            // date in field 2 and integers in fields 3 and 9. Any exception aborts the whole read
            // with code 50 and leaves the rows already collected in the lists.
            while ((strLine = bufferedReader.readLine()) !=null){
                if(!strLine.equals("")){
                    String [] fileRow = strLine.split(";");
                    String[] date = fileRow[2].split("-");


                    FileRow fileRowObject = new FileRow();
                    fileRowObject.setYear(date[0]);
                    fileRowObject.setMonth(date[1]);
                    fileRowObject.setDay(date[2]);
                    fileRowObject.set_ID(fileRow[0]);
                    fileRowObject.setStatus(fileRow[1]);
                    fileRowObject.setDate(fileRow[2]);

                    //Daty przyjmowane dodatkowo do analizy
                    Log.v("Data","Od "+ dataOd+ " do "+ dataDo+ " w pliku "+ fileRowObject.getDate());
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Date dataZRekordu = format.parse(fileRow[2]);
                    Date dataPoczatkowa = format.parse(dataOd);
                    Date dataKoncowa = format.parse(dataDo);

                    Calendar calendarZRekordu = Calendar.getInstance();
                    Calendar calendarPoczatkowy = Calendar.getInstance();
                    Calendar calendarKoncowy = Calendar.getInstance();
                    calendarZRekordu.setTime(dataZRekordu);
                    calendarPoczatkowy.setTime(dataPoczatkowa);
                    calendarKoncowy.setTime(dataKoncowa);
                    // A compareTo result below 1 means not after the end, and above -1 means not
                    // before the start, so both ends are inclusive. With a range from the 1st to
                    // the 31st, a record dated the 31st compares 0 with the end and is archived.
                    if(calendarZRekordu.compareTo(calendarKoncowy)<1 && calendarZRekordu.compareTo(calendarPoczatkowy)>-1){

                        fileRowObject.setButtonNumber(Integer.parseInt(fileRow[3]));
                        fileRowObject.setTextIFromButtonSettings(fileRow[4]);
                        fileRowObject.setTextIIFromButtonSettings(fileRow[5]);
                        fileRowObject.setTextIFromGlobalSettings(fileRow[6]);
                        fileRowObject.setTextIIFromGlobalSettings(fileRow[7]);
                        fileRowObject.setCreatedDateTimeDevice(fileRow[8]);
                        fileRowObject.setButtonNumberInGrid(Integer.parseInt(fileRow[9]));
                        // Inserting at index 0 reverses the file order in both lists, so rows are
                        // written out last line first.
                        listFileRow.add(0,fileRowObject);
                    }
                    else{
                        fileRowObject.setButtonNumber(Integer.parseInt(fileRow[3]));
                        fileRowObject.setTextIFromButtonSettings(fileRow[4]);
                        fileRowObject.setTextIIFromButtonSettings(fileRow[5]);
                        fileRowObject.setTextIFromGlobalSettings(fileRow[6]);
                        fileRowObject.setTextIIFromGlobalSettings(fileRow[7]);
                        fileRowObject.setCreatedDateTimeDevice(fileRow[8]);
                        fileRowObject.setButtonNumberInGrid(Integer.parseInt(fileRow[9]));
                        listFileRowNiepasujace.add(0,fileRowObject);
                    }
                }
            }
            // Reached only after the whole file has been read; its code, 100 or 25, becomes the
            // result.
            return saveChange();
        } catch (Exception e) {
            e.printStackTrace();
            return 50;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private int saveChange(){
        // The archive always gets .txt appended, while the working file name from preferences is
        // used as stored.
        File fileArchive = new File(android.os.Environment.getExternalStorageDirectory().getPath()+"/"+mainActivity.getString(R.string.main_directory_name)+"/"+ filename +".txt");
        File fileMain = new File(android.os.Environment.getExternalStorageDirectory().getPath()+"/"+mainActivity.getString(R.string.main_directory_name)+"/"+ preferences.getString("ust_data_filename", "dane.txt"));

        FileOutputStream fosArchive = null;
        FileOutputStream fosMain = null;
        try {
            // Wyciągnięcie danych do archiwum
            fosArchive = new FileOutputStream(fileArchive,true);
            for(int i = 0; i<listFileRow.size(); i++){
                // Literal newlines in the four text fields become backslash-n, so each row stays
                // on a single line for the line-based reader above.
                String fileLine = listFileRow.get(i).get_ID()+";"+listFileRow.get(i).getStatus()+";"+listFileRow.get(i).getDate()+
                        ";"+listFileRow.get(i).getButtonNumber()+
                        ";"+listFileRow.get(i).getTextIFromButtonSettings().replace("\n","\\n")+
                        ";"+listFileRow.get(i).getTextIIFromButtonSettings().replace("\n","\\n")+
                        ";"+listFileRow.get(i).getTextIFromGlobalSettings().replace("\n","\\n")+
                        ";"+listFileRow.get(i).getTextIIFromGlobalSettings().replace("\n","\\n")+
                        ";"+listFileRow.get(i).getCreatedDateTimeDevice()+
                        ";"+listFileRow.get(i).getButtonNumberInGrid()+
                        "\n";
                fosArchive.write(fileLine.getBytes());
            }
            // The archive is closed before the working file is opened, so a failure while writing
            // the archive returns 25 with the working file still unchanged.
            fosArchive.close();

            // Zapisanie niepasujących danych do danych roboczych
            fosMain = new FileOutputStream(fileMain,false);
            for(int i = 0; i< listFileRowNiepasujace.size(); i++){
                String fileLine = listFileRowNiepasujace.get(i).get_ID()+";"+listFileRowNiepasujace.get(i).getStatus()+";"+listFileRowNiepasujace.get(i).getDate()+
                        ";"+listFileRowNiepasujace.get(i).getButtonNumber()+
                        ";"+listFileRowNiepasujace.get(i).getTextIFromButtonSettings().replace("\n","\\n")+
                        ";"+listFileRowNiepasujace.get(i).getTextIIFromButtonSettings().replace("\n","\\n")+
                        ";"+listFileRowNiepasujace.get(i).getTextIFromGlobalSettings().replace("\n","\\n")+
                        ";"+listFileRowNiepasujace.get(i).getTextIIFromGlobalSettings().replace("\n","\\n")+
                        ";"+listFileRowNiepasujace.get(i).getCreatedDateTimeDevice()+
                        ";"+listFileRowNiepasujace.get(i).getButtonNumberInGrid()+
                        "\n";
                fosMain.write(fileLine.getBytes());
            }
            fosMain.close();
            return 100;
        } catch (Exception e) {
            Log.v("BŁĄD",e.getMessage());
            // Both streams are closed here because the close calls inside the try may not have
            // been reached.
            try { if (fosArchive != null) fosArchive.close(); if (fosMain != null) fosMain.close(); } catch (IOException ignored) {}
            return 25;
        }

    }

}
