/*
 * Reads the data file on a worker thread and opens the row editor with the entries that are not
 * marked D or U. run shows a progress dialog through the UI thread, fills listFileRow, then posts
 * a second UI task that dismisses the progress dialog and shows RowEditorDialog, or a toast when
 * nothing was loaded.
 */
package pl.galrirex.tuit;

import android.app.ProgressDialog;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import pl.galrirex.tools.ToastMaker;

public class RowEditorPrepareDataThread extends Thread {

    MainActivity mainActivity;
    SharedPreferencesWithSubString preferences;
    ArrayList<FileRow> listFileRow = new ArrayList<>();
    ProgressDialog dialogPrepareDate;

    public RowEditorPrepareDataThread(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        preferences = new SharedPreferencesWithSubString(mainActivity);
    }

    @Override
    public void run() {
        super.run();

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogPrepareDate = ProgressDialog.show(mainActivity, "Przetwarzanie danych", "Proszę czekać...", true, false);
            }
        });

        //czytaj plik i wypełnij tablicę FileRow
        //zapytania do pliku i utworzenie okna dialogowego z edytowaniem
        readFileForEditorRowDialog();

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //zamknij okno progressDialog
                if (dialogPrepareDate.isShowing()) dialogPrepareDate.dismiss();

                //utwórz okno dialogowe
                if (listFileRow.size() > 0) {
                    RowEditorDialog editorDialog = new RowEditorDialog(mainActivity, listFileRow, mainActivity, -1, null);
                    editorDialog.show();
                } else {
                    ToastMaker.makeText(mainActivity, "Brak danych do przejrzenia.", Toast.LENGTH_SHORT, true);
                }
            }
        });
    }

    /**
     * A line here has no try block of its own: too few fields, a date without three '-' parts or a
     * non-numeric field 3 or 9 throws to the outer catch, which stops reading and keeps only the
     * rows before that line. A missing file leaves the list empty.
     */
    private void readFileForEditorRowDialog() {
        BufferedReader br = null;
        String line = "";

        try {
            InputStream inputStream = new FileInputStream(Environment.getExternalStorageDirectory().getPath()
                    + "/" + mainActivity.getString(R.string.main_directory_name)
                    + "/" + preferences.getString("ust_data_filename", "dane.txt"));
            br = new BufferedReader(new InputStreamReader(inputStream));

            while ((line = br.readLine()) != null) {
                String[] rowData;
                // Only an exactly empty line is skipped; a line of spaces has no ';', so
                // rowData[1] below throws and ends reading.
                if (!line.equals("")) {
                    rowData = line.split(";");
                    // Rows with status D or U are dropped here before parsing, so their date and
                    // number fields are never checked.
                    if (!rowData[1].equals("D") && !rowData[1].equals("U")) {
                        String[] split = rowData[2].split("-");
                        FileRow fileRow = new FileRow();
                        fileRow.setYear(split[0]);
                        fileRow.setMonth(split[1]);
                        fileRow.setDay(split[2]);
                        fileRow.set_ID(rowData[0]);
                        fileRow.setStatus(rowData[1]);
                        fileRow.setDate(rowData[2]);
                        fileRow.setButtonNumber(Integer.parseInt(rowData[3]));
                        // Only the escaped line break is turned into a real one; bracketed parts
                        // stay in the text, so the editor sees them as stored.
                        fileRow.setTextIFromButtonSettings(rowData[4].replace("\\n", "\n"));
                        fileRow.setTextIIFromButtonSettings(rowData[5].replace("\\n", "\n"));
                        fileRow.setTextIFromGlobalSettings(rowData[6].replace("\\n", "\n"));
                        fileRow.setTextIIFromGlobalSettings(rowData[7].replace("\\n", "\n"));
                        fileRow.setCreatedDateTimeDevice(rowData[8]);
                        fileRow.setButtonNumberInGrid(Integer.parseInt(rowData[9]));
                        // Appended at the end, so the list keeps file order, first line first.
                        listFileRow.add(fileRow);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

}
