package pl.galrirex.tuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.galrirex.service.RecorderService;
import pl.galrirex.tuit.widget.TUITWidget;
import pl.galrirex.tuit.widget.WidgetService;

@RunWith(TuitTestRunner.class)
public class WidgetRecorderTest {

    /**
     * The rows file the form and the recorder write to; read() returns "" while it is missing, so
     * the checks on it fail rather than throw.
     */
    private final File data = new File(AppHarness.dir(), "dane.txt");

    @Test
    public void widgetListsTheShownButtonsAndATapSavesTheFormFromThePopUp() throws Exception {
        widgetHost();
        // Hiding button 2 and giving button 3 the text "[km]12" decide both the widget's second
        // row and the text of the saved row.
        AppHarness.prefs().edit().putBoolean("b_ust_hideButtonFromWidget2", true).putString("ust_btn3txtI", "[km]12").commit();

        ListView list = widgetList(5);
        Intent service = ReflectionHelpers.callInstanceMethod(list.getAdapter(), "getRemoteViewsServiceIntent");
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class, service).create().get().onGetViewFactory(service);
        // Hiding button 5 below brings this count from 11 to 10, so each hide flag takes one row
        // out of the list.
        assertEquals(11, rows.getCount());
        View item = asListItem(rows.getViewAt(1), list); // button 3: button 2 is left out
        // widgetHost copied car1_big.png under every name in MainActivity.listFiles, so this
        // compares the row's bitmap with that picture as decoded from car3.jpg.
        assertEquals(BitmapFactory.decodeFile(new File(AppHarness.dir(), "car3.jpg").getPath()).getWidth(),
                ((BitmapDrawable) ((ImageView) item).getDrawable()).getBitmap().getWidth());

        // The tap starts PopUpActivity with the tapped row's button number, here 3, as the next
        // checks show.
        tap(list, item);
        Intent popup = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(3, popup.getIntExtra("button_number", 0));
        ActivityController<PopUpActivity> activity = Robolectric.buildActivity(PopUpActivity.class, popup).setup();
        // Pressing OK in the pop-up's dialog is what saves the form and finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOKButtonDialog).performClick();
        // The row is: a 36-character id of hex digits and dashes, N, the date set in ust_data, the
        // button number, the button text with its brackets, three empty fields, a 19-character
        // date and time, and 3.
        assertTrue(read(data).matches("[-0-9a-f]{36};N;2026-03-02;3;\\[km\\]12;;;;[-0-9: ]{19};3\n"));
        assertTrue(activity.get().isFinishing());

        AppHarness.prefs().edit().putBoolean("b_ust_hideButtonFromWidget5", true).commit();
        rows.onDataSetChanged();
        assertEquals(10, rows.getCount());
    }

    @Test
    public void popUpRelaysTheScanToTheFormWhichSavesAndFinishes() throws Exception {
        widgetHost();
        // Button 6's text holds @QR, which the scan result replaces, while @autozapis is kept in
        // the saved text.
        AppHarness.prefs().edit().putString("ust_btn6txtI", "[kod]@QR @autozapis").commit();
        Intent popup = new Intent(AppHarness.app(), PopUpActivity.class).putExtra("button_number", 6);
        PopUpActivity activity = Robolectric.buildActivity(PopUpActivity.class, popup).setup().get();

        // On setup the pop-up started an activity for result; the test answers it with SCAN_RESULT
        // and SCAN_RESULT_FORMAT, as a scanner would.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB-12").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // Runs the work the result posted to the main looper, so the row is written before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // No OK was clicked here, so this row comes from the scan alone: "[kod]@QR @autozapis"
        // became "[kod]AB-12 @autozapis".
        assertTrue(read(data), read(data).contains(";6;[kod]AB-12 @autozapis;"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recorderMenuWritesTheTaskFileAndTheServiceAddsTheButtonsRowsAndSyncsThem() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        AppHarness.prefs().edit().putString("ust_data", "2026-03-02").putString("ust_btn4txtI", "[nr]@KolejnyNumerDowodu").putString("ust_documentpattern", "D/*")
                .putString("ust_counterdocument", "7").putInt("i_ust_btn4interwal", 1).putBoolean("b_ust_synchronizeafteradddata", true).commit();
        data.delete();

        // No button is marked for registration yet, so the menu only shows a toast and starts no
        // service.
        main.onOptionsItemSelected(main.serviceMenuItem);
        assertEquals("Nie zdeklarowano żadnych przycisków do rejestracji", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(AppHarness.app()).getNextStartedService());

        AppHarness.prefs().edit().putBoolean("b_ust_btn4isregister", true).commit();
        main.onOptionsItemSelected(main.serviceMenuItem);
        // The task line keeps @KolejnyNumerDowodu as it is; the number is filled in only when the
        // service writes the row.
        assertEquals("4;2026-03-02;4;[nr]@KolejnyNumerDowodu;;;;1\n", read(new File(AppHarness.dir(), "task.txt")));
        assertEquals(R.drawable.pause, shadowOf(main.serviceMenuItem.getIcon()).getCreatedFromResId());
        Intent started = shadowOf(AppHarness.app()).getNextStartedService();
        // Creating the service from the intent the menu started and calling startCommand runs it
        // as the system would.
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class, started).create().startCommand(0, 1);
        assertEquals("Uruchomiono automat dot. 1 przycisków (co 1 minut/y).", ShadowToast.getTextOfLatestToast());

        // The timer's first run is immediate; the sync marks the row S once the server took it.
        AppHarness.waitFor(() -> ShadowToast.showedToast("Synchronizowano wpisy z bazą danych."));
        String row = read(data);
        assertTrue(row, row.matches("[-0-9a-f]{36};S;2026-03-02;4;\\[nr\\]D/8;;;;[-0-9: ]{19};4\n"));
        assertEquals("8", AppHarness.prefs().getString("ust_counterdocument", ""));
        assertTrue(read(new File(TuitTestRunner.DATA, "soap/rows/demo_tuit.txt")).contains(row.substring(0, 36) + ";2026-03-02;4;[nr]D/8;"));

        // The host reports the service running, so the menu stops it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(AppHarness.app(), RecorderService.class);
        // The menu picks start or stop by the services the ActivityManager lists, so listing
        // RecorderService sends it to the stop branch.
        shadowOf((ActivityManager) AppHarness.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        main.onOptionsItemSelected(main.serviceMenuItem);
        assertEquals(started.getComponent(), shadowOf(AppHarness.app()).getNextStoppedService().getComponent());
        assertEquals(R.drawable.play, shadowOf(main.serviceMenuItem.getIcon()).getCreatedFromResId());
        service.destroy();
        assertEquals("Zatrzymano automat rejestrujący przyciski.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondStartOfTheRunningRecorderKeepsOneRowPerPeriod() throws Exception {
        AppHarness.host();
        Task task = new Task();
        task.noButton = 2;
        task.date = "2026-03-02";
        task.txt1Button = task.txt2Button = task.txt1Settings = task.txt2Settings = "";
        task.frequency = 1;
        TaskFileManager.writeListTaskToTaskFile(new ArrayList<Task>(Collections.singletonList(task)), "TUIT");
        data.delete();
        // The second startCommand reaches the same service instance while its first start is still
        // running.
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create().startCommand(0, 1).startCommand(0, 2);
        AppHarness.waitFor(() -> data.exists());
        // Leaves time for a second timer, if one was started, to add its row before the lines are
        // counted.
        Thread.sleep(1000);
        service.destroy();
        assertEquals(1, read(data).split("\n").length);
    }

    @Test
    public void taskFileReadsBackEveryTaskAlsoWithAMultiLineText() {
        AppHarness.host();
        ArrayList<Task> tasks = new ArrayList<Task>();
        for (int i = 1; i <= 2; i++) {
            Task task = new Task();
            task.noButton = i;
            task.date = "2026-03-02";
            task.number = 10 + i;
            // A line break inside the button text checks that a task is not split into two when
            // the file is read back.
            task.txt1Button = "[a]" + i + "\n[b]2";
            task.txt2Button = "";
            task.txt1Settings = "[c]3";
            task.txt2Settings = "x";
            task.frequency = 5;
            tasks.add(task);
        }
        TaskFileManager.writeListTaskToTaskFile(tasks, "TUIT");
        ArrayList<Task> back = TaskFileManager.readFileWithTasks("TUIT");
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            Task task = back.get(i);
            // For the first task this expects "1;2026-03-02;11;[a]1\n[b]2;;[c]3;x;5", with the
            // line break kept inside the text.
            assertEquals(i + 1 + ";2026-03-02;" + (11 + i) + ";[a]" + (i + 1) + "\n[b]2;;[c]3;x;5",
                    task.noButton + ";" + task.date + ";" + task.number + ";" + task.txt1Button + ";" + task.txt2Button + ";" + task.txt1Settings + ";" + task.txt2Settings + ";" + task.frequency);
        }
    }

    @Test
    public void tasksAndRowsThatCannotBeWrittenAreNotTakenAsSaved() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        AppHarness.prefs().edit().putBoolean("b_ust_btn4isregister", true).commit();
        // With the app's folder gone, the task file cannot be written, so the menu must show the
        // error toast and start no service.
        FileUtils.deleteDirectory(AppHarness.dir()); // storage without the app's folder
        main.onOptionsItemSelected(main.serviceMenuItem);
        assertEquals("Błąd podczas zapisu pliku z zadaniami.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(AppHarness.app()).getNextStartedService());

        Task task = new Task();
        task.date = "2026-03-02";
        task.txt1Button = task.txt2Button = task.txt1Settings = task.txt2Settings = "[km]12";
        // With the folder still gone, writeToFile gives null instead of a row.
        assertNull(TaskFileManager.writeToFile(task, new SharedPreferencesWithSubString(main), 1, 2));
    }

    /** Button images as the start-up download leaves them, storage and Wi-Fi as the device has them, no rows yet. */
    private void widgetHost() throws IOException {
        AppHarness.host();
        for (String name : MainActivity.listFiles) {
            FileUtils.copyFile(new File("src/main/res/drawable/car1_big.png"), new File(AppHarness.dir(), name));
        }
        shadowOf((WifiManager) AppHarness.app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.emptyList());
        AppHarness.prefs().edit().putString("ust_data", "2026-03-02").commit();
        // Removes rows left by earlier tests, so the regex checks on the rows file see only this
        // test's line.
        data.delete();
    }

    /** The system's update broadcast reaches TUITWidget; the launcher applies the views it set in a host view. */
    private static ListView widgetList(int id) {
        AppWidgetManager manager = AppWidgetManager.getInstance(AppHarness.app());
        // Binding the id to TUITWidget lets the manager keep the views the provider sets for it.
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(AppHarness.app(), TUITWidget.class));
        AppHarness.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(AppHarness.app(), TUITWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Delivers the broadcast, so TUITWidget's update has run before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads from the shadow manager's widgetInfos map the last RemoteViews the provider set
        // for this id.
        Object widget = ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(manager), "widgetInfos")).get(id);
        RemoteViews views = ReflectionHelpers.getField(widget, "lastRemoteViews");
        AppWidgetHostView host = new AppWidgetHostView(AppHarness.app());
        host.addView(views.apply(AppHarness.app(), host));
        return host.findViewById(R.id.listView1);
    }

    /** A row of the widget's list as the launcher shows it. */
    private static View asListItem(RemoteViews row, ListView list) {
        // With this flag set, apply keeps the row's fill-in intent as a view tag under
        // com.android.internal.R.id.fillInIntent, where tap looks it up.
        row.addFlags(ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD"));
        return row.apply(AppHarness.app(), list);
    }

    /** The launcher's part of a tap: the list's template sent with the row's fill-in. */
    private static void tap(ListView list, View item) throws Exception {
        int fillInTag = ReflectionHelpers.getStaticField(Class.forName("com.android.internal.R$id"), "fillInIntent");
        // The tag holds an object whose mFillIntent field is the intent the row set as its
        // fill-in.
        Intent fillIn = ReflectionHelpers.getField(item.getTag(fillInTag), "mFillIntent");
        ((PendingIntent) list.getTag()).send(AppHarness.app(), 0, fillIn);
        // Runs the work on the main looper, so the activity start is recorded before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Returns "" for a missing or unreadable file, so a missing file fails the content
            // checks instead of throwing.
            return "";
        }
    }
}
