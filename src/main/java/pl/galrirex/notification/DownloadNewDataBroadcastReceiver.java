/*
 * Handles the notification's download button: it hides the notification, which also deletes the
 * previously downloaded file, and then starts a new server download thread.
 */
package pl.galrirex.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.galrirex.tuit.DownloadFieldDataFromServerMechanism;

public class DownloadNewDataBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context c, Intent intent) {

        DownloadDataNotificationManager.hideNotif(c);

        // pobierz dane
        DownloadFieldDataFromServerMechanism dr =
                new DownloadFieldDataFromServerMechanism(c);
        dr.start();
    }

}
