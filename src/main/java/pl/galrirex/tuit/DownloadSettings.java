/*
 * Loads a settings file named after kod into the default SharedPreferences on a background thread,
 * either over HTTPS from a configured server or from a backup copy under the app's folder on
 * external storage. run picks the source: with firstSavedSettings it reads the backup first and
 * otherwise starts a new instance aimed at the spare server. Without it, run downloads from the
 * main or spare address and, on an I/O failure, retries once on the spare server or falls back to
 * the backup. readSettingsAndSetIt turns each line into a typed preference, rewrites the backup
 * when the data came from the network, then posts toasts and navigation to the UI thread.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import pl.galrirex.settings.SettingsActivity;
import pl.galrirex.settings.SettingsTabsActivity;
import pl.galrirex.tools.ToastMaker;

/**
 * Must be started with start(); dialog and activity changes are posted through runOnUiThread,
 * while the download itself runs on this thread.
 */
public class DownloadSettings extends Thread {

  /**
   * Names both the remote file kod.cfg and the backup folder backup_settings/kod holding kod.cfg.
   */
  String kod;
  ButtonDialog buttonDialog;
  Activity activity;
  SharedPreferences preferencesMain;
  /**
   * When true the address comes from ust_spare_server_address instead of ust_www, and an I/O
   * failure no longer triggers another spare retry.
   */
  boolean isSpareDownload = false;
  boolean isWidget = false;
  boolean firstSavedSettings = false;
  boolean restartActivity = true;

  /**
   * Defaults: main server, not started from a widget, network before backup, and relaunch of
   * MainActivity afterwards.
   */
  public DownloadSettings(String kod, ButtonDialog buttonDialog, Activity activity) {
    this.kod = kod;
    this.buttonDialog = buttonDialog;
    this.activity = activity;
    preferencesMain = PreferenceManager.getDefaultSharedPreferences(activity);
  }

  // Always switches to the spare server; the flag's value is not used.
  public DownloadSettings(String kod, ButtonDialog buttonDialog, Activity activity, boolean isSpareDownload) {
    this.kod = kod;
    this.buttonDialog = buttonDialog;
    this.activity = activity;
    preferencesMain = PreferenceManager.getDefaultSharedPreferences(activity);
    this.isSpareDownload = true;
  }

  /**
   * Used by every retry so the widget flag and relaunch choice carry over to the new thread.
   */
  public DownloadSettings(String kod, ButtonDialog buttonDialog, Activity activity, boolean isSpareDownload, boolean isWidget, boolean firstSavedSettings, boolean restartActivity) {
    this.kod = kod;
    this.buttonDialog = buttonDialog;
    this.activity = activity;
    preferencesMain = PreferenceManager.getDefaultSharedPreferences(activity);
    this.isSpareDownload = isSpareDownload;
    this.isWidget = isWidget;
    this.firstSavedSettings = firstSavedSettings;
    this.restartActivity = restartActivity;
  }

  @Override
  public void run() {
    // The thread was built without a Runnable, so this call does nothing.
    super.run();
    if (firstSavedSettings) {
      File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/backup_settings/" + kod + "/" + kod + ".cfg");
      if (file.exists()) {
        try {
          BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
          readSettingsAndSetIt(bufferedReader, true);
          activity.runOnUiThread(new Runnable() {
            public void run() {
              buttonDialog.getContext();
              buttonDialog.dismiss();

              // The extra downloadOnlySettingsWithoutRestart is set only on this local-first path;
              // widget launches also get shutdownActivity.
              Intent intent = new Intent(activity, MainActivity.class);
              Log.v("MyActivity", "is Widget? " + isWidget);

              if (isWidget)
                intent.putExtra("shutdownActivity", true);

              intent.putExtra("downloadOnlySettingsWithoutRestart", true);
              activity.startActivity(intent);
              activity.finish();
            }
          });
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          // The replacement thread has firstSavedSettings false and isSpareDownload true, so it
          // goes straight to the spare server and cannot come back to this branch.
          new DownloadSettings(kod, buttonDialog, activity, true, isWidget, false, true).start();
        }
      } else {
        new DownloadSettings(kod, buttonDialog, activity, true, isWidget, false, true).start();
      }
    } else {
      try {
        String serwerBase = preferencesMain.getString("ust_www", "");

        if (isSpareDownload)
          serwerBase = preferencesMain.getString("ust_spare_server_address", "");

        if (serwerBase.startsWith("!"))
          serwerBase = serwerBase.substring(1);

        if (serwerBase.lastIndexOf("/") != serwerBase.length() - 1)
          serwerBase = serwerBase + "/";

        URL url = new URL("https://" + serwerBase + kod + ".cfg");
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        readSettingsAndSetIt(in, false);
      } catch (final IOException e) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            e.printStackTrace();

            // The spare retry happens only once, since the new thread has isSpareDownload set;
            // otherwise the backup is read here on the UI thread, unless this is the local-first
            // mode.
            if (!preferencesMain.getString("ust_spare_server_address", "").equals("") && !isSpareDownload)
              new DownloadSettings(kod, buttonDialog, activity, true, isWidget, firstSavedSettings, restartActivity).start();
            else if (!firstSavedSettings) {
              File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/backup_settings/" + kod + "/" + kod + ".cfg");
              if (file.exists()) {
                try {
                  BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                  readSettingsAndSetIt(bufferedReader, true);
                } catch (FileNotFoundException e) {
                  e.printStackTrace();
                  ToastMaker.makeText(activity.getApplicationContext(), "Błąd połączenia z serwerem - nie można pobrać pliku konfiguracji oraz nie istnieje zapisany plik ustawień na urządzeniu.", Toast.LENGTH_LONG, false);
                }

              } else {
                ToastMaker.makeText(activity.getApplicationContext(), "Błąd połączenia z serwerem - nie można pobrać pliku konfiguracji oraz nie istnieje zapisany plik ustawień na urządzeniu.", Toast.LENGTH_LONG, false);
              }
            }
          }
        });

      } catch (final Exception e) {
        // Errors other than I/O only show a toast with the exception message; no retry or backup
        // read follows.
        activity.runOnUiThread(new Runnable() {
          public void run() {
            e.printStackTrace();
            ToastMaker.makeText(activity.getApplicationContext(), "Wystąpił błąd podczas przetwarzania pliku. Treść błędu: " + e.getMessage(), Toast.LENGTH_SHORT, true);
          }
        });
      }

      // Also runs after either catch, so the dialog is dismissed and MainActivity relaunched even
      // when a retry thread was just started.
      if (buttonDialog != null && restartActivity) {
        activity.runOnUiThread(new Runnable() {
          public void run() {

            buttonDialog.getContext();
            buttonDialog.dismiss();

            Intent intent = new Intent(activity, MainActivity.class);
            Log.v("MyActivity", "is Widget? " + isWidget);

            if (isWidget)
              intent.putExtra("shutdownActivity", true);

            activity.startActivity(intent);
            activity.finish();
          }
        });
      }
    }
  }

  /**
   * Reads lines until end of stream, writing each key into preferencesMain with a type chosen from
   * its name; isFromFile tells whether the reader is the backup, in which case no backup is
   * written.
   */
  private void readSettingsAndSetIt(final BufferedReader in, final boolean isFromFile) {
    try {
      String inputLine;

      // mkdir creates only the last folder, so this relies on backup_settings already existing.
      File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/backup_settings/" + kod);
      if (!file.exists())
        file.mkdir();

      file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/backup_settings/" + kod + "/" + kod + ".cfg");
      if (!file.exists() && !isFromFile)
        file.createNewFile();

      FileOutputStream outputStream = null;
      // The output stream exists only for network data; each line, blank and comment lines
      // included, is copied below so the backup mirrors the download.
      if (!isFromFile)
        outputStream = new FileOutputStream(file);

      while ((inputLine = in.readLine()) != null) {
        if (!inputLine.equals("") && !inputLine.startsWith("#")) {
          String[] parametry = inputLine.split(";");
          // This check comes first, so a key such as "b_number" or "i_number" is stored as an int,
          // and a key with no value gets MainActivity.hideValue.
          if (parametry[0].contains("number")) {
            if (parametry.length > 1)
              preferencesMain.edit().putInt(parametry[0], Integer.parseInt(parametry[1])).commit();
            else
              preferencesMain.edit().putInt(parametry[0], MainActivity.hideValue).commit();
          } else if (parametry[0].startsWith("b")) {
            if (parametry.length > 1) {
              // Only the exact value "1" gives true; "b_x;yes" stores false, and a "b" line
              // without a value leaves the preference untouched.
              preferencesMain.edit().putBoolean(parametry[0], parametry[1].equals("1")).commit();
            }
          } else if (parametry[0].startsWith("i")) {
            if (parametry.length > 1) {
              try {
                // A leading "!" marks the setting as disabled
                if (parametry[1].startsWith("!")) {
                  parametry[1] = parametry[1].substring(1);
                  preferencesMain.edit().putBoolean(parametry[0] + "disabled", true).commit();
                  preferencesMain.edit().putInt(parametry[0], Integer.parseInt(parametry[1])).commit();
                } else {
                  preferencesMain.edit().putBoolean(parametry[0] + "disabled", false).commit();
                  preferencesMain.edit().putInt(parametry[0], Integer.parseInt(parametry[1])).commit();
                }

                // The global height is also saved as a string and copied to i_ust_button1list_size
                // through i_ust_button12list_size, the loop covering 1 to 12.
                if (parametry[0].contains("i_ust_global_buttons_list_height")) {
                  preferencesMain.edit().putString("ust_global_buttons_list_height", "" + Integer.parseInt(parametry[1])).commit();
                  for (int i = 1; i < 13; i++)
                    preferencesMain.edit().putInt("i_ust_button" + (i) + "list_size", Integer.parseInt(parametry[1])).commit();
                }
              } catch (Exception e) {
                // A bad number on an "i" line skips only that line; in the "number" branch the
                // same error reaches the outer catch and ends reading.
                e.printStackTrace();
              }
            }
          } else if (parametry.length > 1) {
            // The sequence "'.,'" stands for a semicolon inside a value: "ust_x;a'.,'b" stores
            // "a;b". Since split drops trailing empty fields, "ust_x;" has length 1 and reaches
            // the empty-string branch.
            preferencesMain.edit().putString(parametry[0], parametry[1].replace("'.,'", ";")).commit();
          } else {
            preferencesMain.edit().putString(parametry[0], "").commit();
          }
        }

        if (!isFromFile)
          outputStream.write((inputLine + "\n").getBytes());

      }
      in.close();
      if (!isFromFile)
        outputStream.close();
    } catch (Exception e) {
      // The exception is only printed; the toasts and navigation below still run.
      try {
        throw e;
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }

    // After a backup read only the restart hint is shown; after a download the spare notice comes
    // first when isSpareDownload is set. A SettingsActivity caller is replaced by
    // SettingsTabsActivity.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (isFromFile)
          ToastMaker.makeText(activity, "Ustawienia wczytane z pamięci urządzenia. Niektóre ustawienia mogą zostać wprowadzone dopiero po ponownym uruchomieniu aplikacji.", Toast.LENGTH_SHORT, false);
        else {
          if (isSpareDownload)
            ToastMaker.makeText(activity.getApplicationContext(), "AWARYJNE POBIERANIE\nWystąpił błąd połączenia z serwerem, uruchomiono procedurę awaryjnego pobierania plików", Toast.LENGTH_LONG, false);
          ToastMaker.makeText(activity, "Niektóre ustawienia mogą zostać wprowadzone dopiero po ponownym uruchomieniu aplikacji.", Toast.LENGTH_SHORT, false);
        }

        if (activity instanceof SettingsActivity) {
          Intent intent = new Intent(activity, SettingsTabsActivity.class);
          activity.startActivity(intent);
          activity.finish();
        }
      }
    });
  }
}
