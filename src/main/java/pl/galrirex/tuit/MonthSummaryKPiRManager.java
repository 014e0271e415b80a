/*
 * Loads monthly KPiR summaries from a summary file in the app directory on external storage and
 * answers lookups by year and month. The constructor creates the file empty when it does not
 * exist, then turns each non-empty line into a MonthSummaryKPiR through createNewMonthSummaryKPiR
 * and keeps them in listMonth in file order. getSummaryForMonth searches that list.
 */
package pl.galrirex.tuit;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MonthSummaryKPiRManager {

    ArrayList<MonthSummaryKPiR> listMonth = new ArrayList<MonthSummaryKPiR>();
    public static MonthSummaryKPiRManager manager;
    public MonthSummaryKPiRManager(SharedPreferencesWithSubString preferences){

        // The file name comes from ust_kpir_summary_filename, default "sumy.txt"; creating it when
        // absent lets the read below find an empty file and leave the list empty.
        if(!new File(
                Environment.getExternalStorageDirectory().getPath()+"/"+preferences.context.getString(R.string.main_directory_name)+"/"+
                        preferences.getString("ust_kpir_summary_filename","sumy.txt")).exists()){
            try {
                (new File(
                        Environment.getExternalStorageDirectory().getPath()+"/"+preferences.context.getString(R.string.main_directory_name)+"/"+
                                preferences.getString("ust_kpir_summary_filename","sumy.txt"))).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedReader buffreader = null;
        // If creation failed, opening the file throws and the catch below leaves the list empty.
        try{
            FileInputStream fs = new FileInputStream(
                                    Environment.getExternalStorageDirectory().getPath()+"/"+preferences.context.getString(R.string.main_directory_name)+"/"+
                                            preferences.getString("ust_kpir_summary_filename","sumy.txt"));
            buffreader = new BufferedReader(new InputStreamReader(fs));
            String line;
            Log.v("TAG", "Plik: "+preferences.getString("ust_kpir_summary_filename","sumy.txt"));
            while((line = buffreader.readLine()) != null){
                if(!line.equals("")) {
                    Log.v("TAG", "Linia: "+line);
                    MonthSummaryKPiR monthSummary = MonthSummaryKPiR.createNewMonthSummaryKPiR(line);
                    listMonth.add(monthSummary);
                }
            }
            // Closing the reader also closes the stream under it; the second close has no further
            // effect.
            buffreader.close();
            fs.close();
        }
        catch (Exception e)
        {
            // A failure while parsing any line stops loading; summaries read before it stay in the
            // list.
            e.printStackTrace();
            try { if (buffreader != null) buffreader.close(); } catch (IOException ignored) { }
        }
    }

    public MonthSummaryKPiR getSummaryForMonth(int year, int month){
        Log.v("TAG", "List month: "+listMonth.size());
        MonthSummaryKPiR monthSummaryKPiR = null;
        // The scan has no early exit, so when several entries share a year and month the last one
        // in file order is returned; null when none matches.
        for(int i=0; i<listMonth.size();i++){
            if(listMonth.get(i).getYear()==year&&listMonth.get(i).getMonth()==month) monthSummaryKPiR = listMonth.get(i);
        }
        return monthSummaryKPiR;
    }
}
