package pl.galrirex.tuit;

import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import pl.galrirex.tools.ToastMaker;

/**
 * Background thread that reads the data file and the KPiR summary file, then opens
 * ReportKPiRDialog on the UI thread or shows a toast. Both UI steps are posted through
 * runOnUiThread in order, so the progress dialog is shown before the step that closes it runs.
 */
public class ReportKPiRPrepareDataThread extends Thread {

    MainActivity mainActivity;
    SharedPreferencesWithSubString preferences;
    ArrayList<FileRow> listFileRow = new ArrayList<>();
    ArrayList<MonthSummaryKPiR> listMonth = new ArrayList<>();
    ProgressDialog dialogPrepareDate;

    public ReportKPiRPrepareDataThread(MainActivity mainActivity) {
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

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //zamknij okno progressDialog
                if (dialogPrepareDate.isShowing()) dialogPrepareDate.dismiss();

                //utwórz okno dialogowe
                if (listMonth.size() > 0 && listFileRow.size() > 0) {
                    ReportKPiRDialog reportDialog = new ReportKPiRDialog(mainActivity, listFileRow, listMonth, mainActivity);
                    reportDialog.show();
                } else {
                    if (listMonth.size() == 0)
                        ToastMaker.makeText(mainActivity, "Brak danych w pliku " + preferences.getString("ust_kpir_summary_filename", "sumy.txt"), Toast.LENGTH_SHORT, true);
                    else
                        ToastMaker.makeText(mainActivity, "Brak danych do raportowania.", Toast.LENGTH_SHORT, true);
                }
            }
        });
    }

    /**
     * Fills listFileRow from the data file, then fills and sorts listMonth from the summary file.
     * A data line with fewer than ten ';' fields or a non-numeric field 3 or 9 is skipped with a
     * toast. Any other exception, for example a missing file, ends reading and keeps the rows
     * already read. If the data file is missing, the summary file is never opened.
     */
    private void readFileForEditorRowDialog() {
        BufferedReader br = null;
        BufferedReader brS = null;
        String line = "";

        try {
            InputStream inputStream = new FileInputStream(Environment.getExternalStorageDirectory().getPath()
                    + "/" + mainActivity.getString(R.string.main_directory_name)
                    + "/" + preferences.getString("ust_data_filename", "dane.txt"));
            br = new BufferedReader(new InputStreamReader(inputStream));

            /*
             *  wczytaj dane z pliku dane.txt, utwórz obiekty FileRow i dodaj je do tablicy listFileRow
             */
            while ((line = br.readLine()) != null) {
                String[] rowData;
                if (!line.equals("")) {
                    try {
                        rowData = line.split(";");
                        // Field 2 must split on '-' into at least year, month and day. Fewer parts
                        // throws here and the line is skipped.
                        String[] split = rowData[2].split("-");
                        FileRow fileRow = new FileRow();
                        fileRow.setYear(split[0]);
                        fileRow.setMonth(split[1]);
                        fileRow.setDay(split[2]);
                        fileRow.set_ID(rowData[0]);
                        fileRow.setStatus(rowData[1]);
                        fileRow.setDate(rowData[2]);
                        fileRow.setButtonNumber(Integer.parseInt(rowData[3]));
                        Log.v("wczyt", rowData[4] + ":::::" + rowData[5] + ":::::" + rowData[6] + ":::::" + rowData[7]);
                        // Texts are stored as read. Unlike the other report loader, "\n" sequences and
                        // bracketed spans are left in place.
                        fileRow.setTextIFromButtonSettings(rowData[4]);
                        fileRow.setTextIIFromButtonSettings(rowData[5]);
                        fileRow.setTextIFromGlobalSettings(rowData[6]);
                        fileRow.setTextIIFromGlobalSettings(rowData[7]);
                        fileRow.setCreatedDateTimeDevice(rowData[8]);
                        fileRow.setButtonNumberInGrid(Integer.parseInt(rowData[9]));
                        // Inserting at index 0 reverses file order, so the last line of the file comes
                        // first. Rows of every status are kept.
                        listFileRow.add(0, fileRow);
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

            /*
            *   Wczytanie pliku sumy.txt do pamięci, utworzenie obiektów MonthSummaryKPiR i umieszczenie tych obiektów w tablicy listMonth
            * */
            inputStream = new FileInputStream(Environment.getExternalStorageDirectory().getPath()
                    + "/" + mainActivity.getString(R.string.main_directory_name)
                    + "/" + preferences.getString("ust_kpir_summary_filename", "sumy.txt"));
            brS = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = brS.readLine()) != null) {
                if (!line.equals("")) {
                    MonthSummaryKPiR monthSummaryKPiR = MonthSummaryKPiR.createNewMonthSummaryKPiR(line);
                    // A line the factory rejects with null is skipped and raises one toast. The
                    // following lines still load.
                    if (monthSummaryKPiR != null) listMonth.add(monthSummaryKPiR);
                    else {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastMaker.makeText(mainActivity, "Jeden z wpisów w pliku z sumami ma nieprawidłową wartość/wartości.", Toast.LENGTH_SHORT, true);
                            }
                        });
                    }
                }
            }
            // Uses MonthSummaryKPiR's natural ordering.
            Collections.sort(listMonth);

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
            // The two readers are closed separately, so a failed close of one still lets the other
            // close.
            if (brS != null) {
                try {
                    brS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

}
