/*
 * Loads the data file on a worker thread and opens the yearly report dialog from the rows it
 * finds. run shows a progress dialog through the UI thread, parses the file into listFileRow and
 * listYear, then posts a second UI task that dismisses the progress dialog and shows either
 * ReportDialog or a toast when no year was collected. Both lists are filled on the worker thread
 * before the second UI task is posted, and are handed to the dialog inside that task.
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
import java.util.Collections;

import pl.galrirex.tools.ToastMaker;

public class ReportPrepareDataThread extends Thread {

    MainActivity mainActivity;
    SharedPreferencesWithSubString preferences;
    ArrayList<FileRow> listFileRow = new ArrayList<>();
    ArrayList<String> listYear = new ArrayList<>();
    /**
     * Created inside the first UI task; the dismiss task is posted after it to the same UI queue,
     * so it finds the dialog already assigned.
     */
    ProgressDialog dialogPrepareDate;

    public ReportPrepareDataThread(MainActivity mainActivity) {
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
        readFileForEditorRowDialog();

        // Posted only after reading has finished, whether the file was read to the end or reading
        // stopped on an exception.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //zamknij okno progressDialog
                if (dialogPrepareDate.isShowing()) dialogPrepareDate.dismiss();

                //utwórz okno dialogowe
                if (listYear.size() > 0) {
                    // The report opens only if at least one year came from a row not marked D or
                    // U; rows with those statuses are still passed to it in listFileRow.
                    ReportDialog reportDialog = new ReportDialog(mainActivity, listFileRow, listYear, mainActivity);
                    reportDialog.show();
                } else {
                    ToastMaker.makeText(mainActivity, "Brak danych do raportowania.", Toast.LENGTH_SHORT, true);
                }
            }
        });
    }

    /**
     * A line with too few fields or a malformed date or number is skipped with a toast. Any other
     * exception ends reading. Rows and years read before it are kept and still reported.
     */
    private void readFileForEditorRowDialog() {
        BufferedReader br = null;
        String line = "";

        // A missing data file throws here and lands in the outer catch, leaving both lists empty
        // so run shows the no-data toast.
        try {
            InputStream inputStream = new FileInputStream(Environment.getExternalStorageDirectory().getPath()
                    + "/" + mainActivity.getString(R.string.main_directory_name)
                    + "/" + preferences.getString("ust_data_filename", "dane.txt"));
            br = new BufferedReader(new InputStreamReader(inputStream));

            while ((line = br.readLine()) != null) {
                String[] rowData;
                if (!line.equals("")) {
                    try {
                        rowData = line.split(";");
                        String[] split = rowData[2].split("-");
                        FileRow fileRow = new FileRow();
                        fileRow.setYear(split[0]);
                        fileRow.setMonth(split[1]);
                        fileRow.setDay(split[2]);
                        fileRow.set_ID(rowData[0]);
                        fileRow.setStatus(rowData[1]);
                        fileRow.setDate(rowData[2]);
                        fileRow.setButtonNumber(Integer.parseInt(rowData[3]));
                        // Each text field first turns the two-character sequence backslash-n into
                        // a real line break, then deletes every bracketed part, shortest match
                        // first; for example the stored text "Tak [12] nie" becomes "Tak  nie".
                        // Because '.' does not match a line break, a bracket pair that spans one
                        // is left in place.
                        fileRow.setTextIFromButtonSettings(rowData[4].replace("\\n", "\n").replaceAll("\\[(.*?)\\]", ""));
                        fileRow.setTextIIFromButtonSettings(rowData[5].replace("\\n", "\n").replaceAll("\\[(.*?)\\]", ""));
                        fileRow.setTextIFromGlobalSettings(rowData[6].replace("\\n", "\n").replaceAll("\\[(.*?)\\]", ""));
                        fileRow.setTextIIFromGlobalSettings(rowData[7].replace("\\n", "\n").replaceAll("\\[(.*?)\\]", ""));
                        fileRow.setCreatedDateTimeDevice(rowData[8]);
                        fileRow.setButtonNumberInGrid(Integer.parseInt(rowData[9]));
                        // Inserting at index 0 reverses file order, so the last line of the file
                        // comes first; lines A, B, C give the list C, B, A.
                        listFileRow.add(0, fileRow);
                        //jeśli rekord nie ma statusu D ani U to...
                        if (!fileRow.getStatus().equals("D") && !fileRow.getStatus().equals("U")) {
                            //...to sprawdzaj czy tablica z latami zawiera dany rok,
                            //jeśli nie zawiera roku, dodaj do tablicy
                            if (!listYear.contains(split[0])) listYear.add(split[0]);
                        }
                    } catch (Exception e) {
                        // A bad line is skipped with one toast; the following lines still load.
                        e.printStackTrace();
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastMaker.makeText(mainActivity, "Jeden z wpisów w pliku z danymi ma nieprawidłową wartość/wartości.", Toast.LENGTH_SHORT, true);
                            }
                        });
                    }
                }
            }
            // Years are strings, so this sort is lexicographic, which matches numeric order for
            // four-digit years. It is skipped when a read error jumps to the catch below, leaving
            // the years in first-seen order.
            Collections.sort(listYear);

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
