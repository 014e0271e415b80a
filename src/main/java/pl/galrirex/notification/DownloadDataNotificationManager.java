/*
 * Builds and removes the app's ongoing notification about parameters downloaded from the server,
 * using a custom RemoteViews layout with two buttons. showNotifAboutDownloadedData posts the
 * notification under NOTIFICATION_DOWNLOAD_DATA_ID, wires one button to
 * UseDataLaterBroadcastReceiver and the other to DownloadNewDataBroadcastReceiver, and stores the
 * blink state in the static isBlink. hideNotif cancels that same id, switches off the reset
 * preference and deletes the downloaded parameter file. Both methods end with a local broadcast so
 * that screens inside the app can mirror the notification being shown or hidden.
 */
package pl.galrirex.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;

import pl.galrirex.tuit.DownloadFieldDataFromServerMechanism;
import pl.galrirex.tuit.MainActivity;
import pl.galrirex.tuit.R;
import pl.galrirex.tuit.SharedPreferencesWithSubString;

public class DownloadDataNotificationManager {

    /**
     * Used by both notify and cancel; the two calls need the same value so that hideNotif removes
     * the notification shown earlier.
     */
    public static int NOTIFICATION_DOWNLOAD_DATA_ID;

    /**
     * Action of the local broadcast sent after showing; the intent carries the extras description
     * (the message) and isBlink.
     */
    public static String INTENT_ACTION_SHOW_INFO_ABOUT_DOWNLOADED_PARAMETERS =
            "showInfoAboutDownloadedParameters";
    /**
     * Action of the local broadcast sent after hiding; it carries no extras.
     */
    public static String INTENT_ACTION_HIDE_INFO_ABOUT_DOWNLOADED_PARAMETERS =
            "hideInfoAboutDownloadedParameters";

    /**
     * Holds the last blink flag passed to showNotifAboutDownloadedData; hideNotif does not reset
     * it.
     */
    public static boolean isBlink = false;

    // isBlink - czy ma migac
    public static void showNotifAboutDownloadedData(Context c, String title, String msg, boolean isBlink)	{

        DownloadDataNotificationManager.isBlink = isBlink;

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager =
                (NotificationManager) c.getSystemService(ns);

        Log.v("BLINK", "Wyświetlenie: "+msg);

        SharedPreferencesWithSubString pref =
                new SharedPreferencesWithSubString(c);

        Notification notification = new Notification(R.drawable.ic_launcher, "TUiT", System.currentTimeMillis());

        notification.contentView = new RemoteViews(c.getPackageName(),
                R.layout.info_about_downloaded_parameters_view);

        notification.contentView.setTextViewText(R.id.textViewTitle, msg);

        // Font size comes from a string preference, so "14" gives setTextSize(14); a missing key
        // yields "0", non-numeric text throws and also falls back to 0, and any value of 0 or
        // below keeps the layout's own size.
        int fontSizeNotif = 0;
        try {
            fontSizeNotif = Integer
                    .parseInt(pref.getString("ust_font_size_download_parameters_alert_text", "0"));
        } catch (Exception e){
            fontSizeNotif = 0;
        }

        if(fontSizeNotif>0){
            notification.contentView.setFloat(R.id.textViewTitle, "setTextSize", fontSizeNotif);
        }

        // Blinking is shown only by swapping the download button image to loop2; with isBlink
        // false the layout's default image stays.
        if(isBlink) {
            Log.v("BLINK", "ZMIENIONO TLO");
            // blink
            notification.contentView.setImageViewResource(R.id.buttonDownloadNewData, R.drawable.loop2);
        }

        Intent notificationIntent = new Intent(c, MainActivity.class);
        // The request code is the current time cast to int, so successive calls use different
        // codes for the tap intent that opens MainActivity.
        notification.contentIntent = PendingIntent.getActivity(c, (int)System.currentTimeMillis(), notificationIntent, 0);

        // NO_CLEAR keeps the notification from being removed by clear-all, so it goes away through
        // a cancel such as the one in hideNotif.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // ONLY_ALERT_ONCE stops the sound from replaying when the notification is posted again
        // under the same id while still shown.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        // Sound choice: a non-empty path to an existing file plays that file, a non-empty path to
        // a missing file plays the system default, and a null or empty preference plays the
        // bundled raw notification_sound.
        if(pref.getString("ust_notification_sound", null)!=null &&
                        !pref.getString("ust_notification_sound", null).equals("")) {
            // ustawienie ściezki dzwieku wygenerowane
            // z ustawien
            // ----------------------------------

            // spr. czy istnieje plik o podanej sciezce
            // dzwieku, jesli tak ustaw jako dzwiek
            // powiadomienia
            File soundFile = new File(pref.getString("ust_notification_sound", null));
            if(soundFile.exists()){
                notification.sound = Uri.fromFile(soundFile);
            }else {
                // ustaw defaultowy dzwiek systemowy
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }else{
            // ustaw dzwiek z zasobow aplikacji
            // ---------------------------------
            notification.sound = Uri.parse("android.resource://"+
                    c.getPackageName()+"/"+R.raw.notification_sound);
        }

        // intent powiazany z przyciskiem ignoruj i usun te parametry
        Intent nIntent = new Intent(c,
                UseDataLaterBroadcastReceiver.class);

        // Both broadcast PendingIntents use request code 0 but target different receiver classes,
        // so they remain distinct.
        notification.contentView.setOnClickPendingIntent(R.id.imageButtonUseThisDataLater,
                PendingIntent.getBroadcast(c, 0, nIntent, 0));

        // intent powiazany z przyciskiem pobierz
        Intent nIntent2 = new Intent(c,
                DownloadNewDataBroadcastReceiver.class);

        notification.contentView.setOnClickPendingIntent(
                R.id.buttonDownloadNewData,
                PendingIntent.getBroadcast(c, 0, nIntent2, 0));

        mNotificationManager.notify(NOTIFICATION_DOWNLOAD_DATA_ID,
                notification);

        // broadcast o wyswietleniu powiadomienia
        Intent intent = new Intent(INTENT_ACTION_SHOW_INFO_ABOUT_DOWNLOADED_PARAMETERS);
        intent.putExtra("description", msg);
        intent.putExtra("isBlink", isBlink);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    /**
     * The reset flag is switched off and the downloaded file deleted before the notification is
     * cancelled and listeners are told; both notification receivers call this before doing
     * anything else with the data.
     */
    public static void hideNotif(Context c){

        SharedPreferencesWithSubString pref =
            new SharedPreferencesWithSubString(c);

        // wylacz reset pliku z pobranymi parametrami
        pref.edit().putBoolean(
                "b_ust_reset_file_with_parameters_download", false).
                commit();

        // usuniecie pliku z danymi pobranymi z serwera
        File fileWithNewParametresFromServer =
                new File(Environment.getExternalStorageDirectory().getPath() + "/"
                        + c.getString(R.string.main_directory_name) +
                        "/" +
                        DownloadFieldDataFromServerMechanism.filename);

        // The existence check lets this run when nothing was downloaded; the result of delete is
        // not checked.
        if (fileWithNewParametresFromServer.exists()) {
            fileWithNewParametresFromServer.delete();
        }

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager =
                (NotificationManager) c.getSystemService(ns);

        mNotificationManager.cancel(NOTIFICATION_DOWNLOAD_DATA_ID);

        // broadcast o ukryciu powiadomienia
        Intent intent = new Intent(INTENT_ACTION_HIDE_INFO_ABOUT_DOWNLOADED_PARAMETERS);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);

    }

}
