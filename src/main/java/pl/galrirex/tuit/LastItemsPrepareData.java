/*
 * Runs on a background thread to read the records data file from the app directory on external
 * storage. Each non-empty line not marked D or U becomes a FileRow, and parameter names found in
 * bracketed tokens of its four text fields are collected. run first posts a progress dialog to the
 * UI thread and reads the file on the worker thread. It then posts a second task that closes the
 * dialog and opens a list-style or default last-items dialog with the rows and names, or shows a
 * toast when no row was read. listFileRow and listAllParameters are filled on the worker thread
 * and read only afterwards on the UI thread.
 */
package pl.galrirex.tuit;

import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.galrirex.tools.ToastMaker;

public class LastItemsPrepareData extends Thread{
    MainActivity mainActivity;
    /**
     * Rows in file order, appended by readFileForEditorRowDialog.
     */
    ArrayList<FileRow> listFileRow = new ArrayList<>();
    /**
     * Starts with the six fixed column names added in the constructor; names found in the record
     * texts are appended after them in order of first appearance, without duplicates.
     */
    ArrayList<String> listAllParameters;
    SharedPreferencesWithSubString preferences;
    ProgressDialog dialogPrepareDate;
    public LastItemsPrepareData(MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
        preferences = new SharedPreferencesWithSubString(mainActivity);
        listAllParameters = new ArrayList<>();
        listAllParameters.add("PoleData");
        listAllParameters.add("PoleNumer");
        listAllParameters.add("Pole1");
        listAllParameters.add("Pole2");
        listAllParameters.add("Pole3");
        listAllParameters.add("Pole4");
    }

    @Override
    public void run() {
        super.run();
        // Views may only be touched on the UI thread, so the dialog is posted there; runOnUiThread
        // does not wait for it before the read below starts.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogPrepareDate = ProgressDialog.show(mainActivity, "Przetwarzanie danych","Proszę czekać...", true,false);
            }
        });
        // The blocking file read stays on this worker thread.
        readFileForEditorRowDialog();

        /**
         * Otwieranie dialogu
         */
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dialogPrepareDate.isShowing())
                    dialogPrepareDate.dismiss();
                Log.v("SZUKAJKA", "Znaleziono: |"+listAllParameters.size()+"|elementów");
                if(listFileRow.size()>0) {
                    // The preference b_ust_last_items_mode_list picks LastItemsListDialog; with
                    // its default of false, LastItemsDialog is used.
                    if(preferences.getBoolean("b_ust_last_items_mode_list",false))
                        (new LastItemsListDialog(mainActivity, listFileRow, mainActivity, listAllParameters)).show();
                    else
                        (new LastItemsDialog(mainActivity, listFileRow, mainActivity, listAllParameters)).show();
                }else{
                    // Reached when the file is missing or empty, or when no line produced a row.
                    ToastMaker.makeText(mainActivity, "Brak danych do wyświetlenia.", Toast.LENGTH_SHORT, true);
                }
            }
        });

    }


    /**
     * Czyta plik data
     */
    private void readFileForEditorRowDialog(){
        BufferedReader buffreader = null;
        // Nazwa pliku z ustawień
        String value = preferences.getString("ust_last_items_source_filename", "");
        // An empty or whitespace-only name falls back to the general data file setting, and then
        // to "dane.txt".
        if(value==null||value.trim().equals(""))
            value = preferences.getString("ust_data_filename","dane.txt");
        try{
            // The path is the external storage root, then the main directory name from resources,
            // then the chosen file name.
            FileInputStream fs = new FileInputStream(Environment.getExternalStorageDirectory().getPath()+"/"+mainActivity.getString(R.string.main_directory_name)+"/"+value);
            buffreader = new BufferedReader(new InputStreamReader(fs));
            String line;
            while((line = buffreader.readLine()) != null){
                // Semicolon fields in order: 0 id, 1 status, 2 date, 3 button number, 4 to 7 texts
                // with newlines stored as backslash-n, 8 device creation time, 9 position in the
                // grid.
                if(!line.equals("")) {
                    // Rozkłada linię
                    String info[] = line.split(";");
                    // Nie dodaje usuniętych
                    if(!info[1].equals("D") && !info[1].equals("U")) {
                        // Rok, miesiąc, dzień
                        String[] daty = info[2].split("-");

                        // Tworzy wiersz
                        FileRow fr = new FileRow();
                        // The date field is split on "-" into three parts taken as year, month and
                        // day; fewer parts throw, which ends the whole read.
                        fr.setYear(daty[0]);
                        fr.setMonth(daty[1]);
                        fr.setDay(daty[2]);
                        fr.set_ID(info[0]);
                        fr.setStatus(info[1]);
                        fr.setDate(info[2]);
                        fr.setButtonNumber(Integer.parseInt(info[3]));
                        // The stored texts hold a literal backslash-n, turned into real line
                        // breaks here; the parameter scan below still uses the raw fields.
                        fr.setTextIFromButtonSettings(info[4].replace("\\n","\n"));
                        fr.setTextIIFromButtonSettings(info[5].replace("\\n","\n"));
                        fr.setTextIFromGlobalSettings(info[6].replace("\\n","\n"));
                        fr.setTextIIFromGlobalSettings(info[7].replace("\\n", "\n"));
                        fr.setCreatedDateTimeDevice(info[8]);
                        fr.setButtonNumberInGrid(Integer.parseInt(info[9]));
                        listFileRow.add(fr);


                        /**
                         * Sprawdza teksty, wyszukuje wszystkie elementy nadające się na kolumny tabeli
                         */
                        Pattern pattern = Pattern.compile("\\[([^\\[]*)\\]");
                        // Each [..] token with no "[" inside is captured from the four texts
                        // joined together. For example "[Kwota=12{x}]" captures "Kwota=12{x}", the
                        // part before "{" is "Kwota=12", and the part before "=" gives the name
                        // "Kwota".
                        Matcher matcher = pattern.matcher(info[4]+info[5]+info[6]+info[7]);
                        while(matcher.find())
                        {
                            String item = matcher.group(1);
                            String[] subItems = item.split(Pattern.quote("{"));
                            String[] parts2 = subItems[0].split(Pattern.quote("="));

                            // The contains check keeps names unique, so a name used in many rows
                            // is added once.
                            if(!listAllParameters.contains(parts2[0]))
                                listAllParameters.add(parts2[0]);
                        }
                    }
                }
            }
        }
        catch (Exception ign)
        {
            // Any failure, such as a missing file, a line with too few fields or a non-numeric
            // button number, stops reading; rows added before it stay in the list and are still
            // shown.
            ign.printStackTrace();
        }finally{
            // Closing happens in finally so the file is released on both normal end and failure.
            if(buffreader != null){
                try {
                    buffreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
