/*
 * Runs the recorder as an Android started service. On creation it reads the task list from the
 * main directory and announces how many tasks there are and the shortest interval. On the first
 * start command it puts one repeating timer job per task on a shared Timer. On every tick, each
 * job writes a new row for its task using the document counter from preferences. Then, depending
 * on preference flags, it sends that row and its four texts to the synchronisation mechanisms.
 * Destroying the service cancels the Timer, which stops every job.
 */
package pl.galrirex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import pl.galrirex.tools.ToastMaker;
import pl.galrirex.tuit.ButtonDialog;
import pl.galrirex.tuit.FeaturesTableSynchronizeMechanism;
import pl.galrirex.tuit.FileRow;
import pl.galrirex.tuit.ParameterDataTableSynchronizeMechanism;
import pl.galrirex.tuit.ParametrizeString;
import pl.galrirex.tuit.R;
import pl.galrirex.tuit.SharedPreferencesWithSubString;
import pl.galrirex.tuit.SynchronizeMechanizm;
import pl.galrirex.tuit.Task;
import pl.galrirex.tuit.TaskFileManager;

/**
 * Usługa cyklicznie rejestrująca przyciski na podstawie pliku z zadaniami
 */
public class RecorderService extends Service {

    /**
     * Created in onCreate and read by every timer job on the Timer's background thread. It
     * supplies the document counter, the flags and the per-button field names.
     */
    SharedPreferencesWithSubString preferences;
    /**
     * Built anew in each onCreate, because a Timer takes no new jobs once onDestroy has cancelled
     * it.
     */
    private static Timer timer;
    /**
     * Set by the first start; a further start while the service runs keeps that schedule instead
     * of adding every task to the timer again.
     */
    private boolean scheduled;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new SharedPreferencesWithSubString(this);
        timer = new Timer();
        ArrayList<Task> list = TaskFileManager.readFileWithTasks(getString(R.string.main_directory_name));
        // Shortest frequency in minutes, used only for the message. For example, tasks of 15 and 5
        // minutes give 5, while an empty list leaves 1000000 and reports 0 buttons.
        int min = 1000000; //wartość startowa do wyszukania najmniejszej częstotliwości
        for(int i=0;i<list.size();i++){
            if(min>list.get(i).frequency) min = list.get(i).frequency;
        }
        ToastMaker.makeText(getApplicationContext(), "Uruchomiono automat dot. " + list.size() + " przycisków (co "+min+" minut/y).", Toast.LENGTH_LONG, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (scheduled) return super.onStartCommand(intent, flags, startId);
        scheduled = true;
        // The file is read again here rather than reusing the list from onCreate, so the tasks
        // scheduled are those in the file at the first start.
        ArrayList<Task> list = TaskFileManager.readFileWithTasks(getString(R.string.main_directory_name));
        for(int i=0;i<list.size();i++){
            // A delay of 0 runs each task at once and then every frequency minutes, so 15 minutes
            // gives a period of 900000 ms. Timer rejects a period of zero or less, so each
            // frequency must be at least 1.
            timer.scheduleAtFixedRate(new mainTask(list.get(i)), 0, list.get(i).frequency * 60 * 1000);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling discards every scheduled job; a job that is already running finishes its
        // current run.
        timer.cancel();
        ToastMaker.makeText(getApplicationContext(), "Zatrzymano automat rejestrujący przyciski.", Toast.LENGTH_LONG, false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }


    /**
     * One job per task. All jobs run one after another on the Timer's single thread, so a slow
     * write or synchronisation delays the others.
     */
    private class mainTask extends TimerTask {

        Task task;

        public mainTask(Task task){
            this.task = task;
        }

        @Override
        public void run() {
            if (task != null) {
                // Both numbers come from the same stored counter, which is kept as text. A stored
                // "7" gives nrDok 7 and numer 8, and with nothing stored they are 1 and 2.
                int nrDok = Integer.parseInt(preferences.getString("ust_counterdocument", "1"));
                int numer = Integer.parseInt(preferences.getString("ust_counterdocument", "1")) + 1;
                FileRow row = TaskFileManager.writeToFile(task, preferences, nrDok, numer);
                if (row == null) return; // not saved, so nothing to synchronise

                if (preferences.getBoolean("b_ust_synchronizeafteradddata", false)) {
                    ArrayList<FileRow> rows = new ArrayList<FileRow>();
                    rows.add(row);
                    // Sends only the row just written.
                    new SynchronizeMechanizm(RecorderService.this, rows, false);

                    // Reached only when synchronising after adding data is on. SettingsActivity
                    // keeps this flag and the table-data-parameters flag from both being on.
                    if (preferences.getBoolean("b_ust_synchronizeafteradddatafeatures", false)) {//SYNCHRONIZACJA FEATURES
                        // The parent value is looked up among the task's four texts and the extra
                        // parameters. It falls back to the stored ust_secret_parent when none of
                        // them gives it.
                        String parent = ButtonDialog.searchAndReturnParameterValue("ust_secret_parent", task.txt1Button, task.txt2Button, task.txt1Settings, task.txt2Settings, preferences.getString("ust_additional_parameters_for_use", null));
                        if (parent == null) {//brak parent z parametrów
                            parent = preferences.getString("ust_secret_parent", "");
                        }
                        // One call per field, 1 to 4, pairing txt1Button, txt2Button, txt1Settings
                        // and txt2Settings in that order. Keys are built from the button number,
                        // so button 3, field 2 reads ust_secret_name3field2 and
                        // b_ust_secret_addtext3field2. Each text is parametrised with the same
                        // counters and row date as the saved row.
                        new FeaturesTableSynchronizeMechanism(RecorderService.this, parent, preferences.getString("ust_secret_name" + task.noButton + "field1", ""), ParametrizeString.parametrizateString(task.txt1Button, preferences, nrDok, numer, row.getDate(), false), preferences.getBoolean("b_ust_secret_addtext" + task.noButton + "field1", false), task.noButton, 1);
                        new FeaturesTableSynchronizeMechanism(RecorderService.this, parent, preferences.getString("ust_secret_name" + task.noButton + "field2", ""), ParametrizeString.parametrizateString(task.txt2Button, preferences, nrDok, numer, row.getDate(), false), preferences.getBoolean("b_ust_secret_addtext" + task.noButton + "field2", false), task.noButton, 2);
                        new FeaturesTableSynchronizeMechanism(RecorderService.this, parent, preferences.getString("ust_secret_name" + task.noButton + "field3", ""), ParametrizeString.parametrizateString(task.txt1Settings, preferences, nrDok, numer, row.getDate(), false), preferences.getBoolean("b_ust_secret_addtext" + task.noButton + "field3", false), task.noButton, 3);
                        new FeaturesTableSynchronizeMechanism(RecorderService.this, parent, preferences.getString("ust_secret_name" + task.noButton + "field4", ""), ParametrizeString.parametrizateString(task.txt2Settings, preferences, nrDok, numer, row.getDate(), false), preferences.getBoolean("b_ust_secret_addtext" + task.noButton + "field4", false), task.noButton, 4);
                    }
                }
                // Checked independently of the synchronise-after-add flag, so this table is
                // updated even when the row itself is not sent.
                if (preferences.getBoolean("b_ust_synchronizeafteradddatatabledataparameters", false)) {
                    // Same lookup as for the parent above, but for the ust_secret_idkod parameter
                    // and its stored fallback.
                    String parent = ButtonDialog.searchAndReturnParameterValue("ust_secret_idkod", task.txt1Button, task.txt2Button, task.txt1Settings, task.txt2Settings, preferences.getString("ust_additional_parameters_for_use", null));

                    if (parent == null) {//brak parametru IDKod z parametrów, ustawione w preferencjach
                        parent = preferences.getString("ust_secret_idkod", "");
                    }
                    Log.v("PARENT", "IDKOD wynosi: " + parent);
                    // Same four field pairings and keys as the features calls, sent to the
                    // parameter data table instead.
                    new ParameterDataTableSynchronizeMechanism(RecorderService.this, parent, preferences.getString("ust_secret_name" + task.noButton + "field1", ""), ParametrizeString.parametrizateString(task.txt1Button, preferences, nrDok, numer, row.getDate(), false), preferences.getBoolean("b_ust_secret_addtext" + task.noButton + "field1", false), task.noButton, 1);
                    new ParameterDataTableSynchronizeMechanism(RecorderService.this, parent, preferences.getString("ust_secret_name" + task.noButton + "field2", ""), ParametrizeString.parametrizateString(task.txt2Button, preferences, nrDok, numer, row.getDate(), false), preferences.getBoolean("b_ust_secret_addtext" + task.noButton + "field2", false), task.noButton, 2);
                    new ParameterDataTableSynchronizeMechanism(RecorderService.this, parent, preferences.getString("ust_secret_name" + task.noButton + "field3", ""), ParametrizeString.parametrizateString(task.txt1Settings, preferences, nrDok, numer, row.getDate(), false), preferences.getBoolean("b_ust_secret_addtext" + task.noButton + "field3", false), task.noButton, 3);
                    new ParameterDataTableSynchronizeMechanism(RecorderService.this, parent, preferences.getString("ust_secret_name" + task.noButton + "field4", ""), ParametrizeString.parametrizateString(task.txt2Settings, preferences, nrDok, numer, row.getDate(), false), preferences.getBoolean("b_ust_secret_addtext" + task.noButton + "field4", false), task.noButton, 4);
                }
            }
        }
    }
}
