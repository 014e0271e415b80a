/*
 * Handles the notification button that keeps the downloaded parameters for later use. It reads the
 * downloaded file, joins its useful lines and appends them as one line to the after-use parameter
 * file named in preferences. It then deletes the downloaded file and sets
 * b_ust_use_parameters_from_server. It finishes by calling hideNotif and starting a fresh download
 * thread.
 */
package pl.galrirex.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import pl.galrirex.tuit.DownloadFieldDataFromServerMechanism;
import pl.galrirex.tuit.R;
import pl.galrirex.tuit.SharedPreferencesWithSubString;

public class UseDataLaterBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context c, Intent intent) {

        SharedPreferencesWithSubString pref =
                new SharedPreferencesWithSubString(c);

		// jeśli pobrano dane do pliku to przenies
		// je do listy z danymi
		// --------------------------------------
		// otwieramy plik z lista parametrow nowych
		// i przenosimy je jesli sa to do pliku z cala
		// lista parametrow
		FileInputStream fis = null;
		// Any failure here, such as the downloaded file not existing, is only printed; the
		// deletion, preference update, hiding and new download below still run.
		try {
			fis = new FileInputStream(
					Environment.getExternalStorageDirectory().getPath() + "/"
							+ c.getString(R.string.main_directory_name) +
							"/"
							+ DownloadFieldDataFromServerMechanism.filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));

			String newParameters = "";
			String line = "";
			// readLine strips line endings, and lines that are empty or contain specialcharacter
			// are skipped, so the lines "a", "", "b" become "ab" before the trailing newline is
			// added.
			while ((line = br.readLine()) != null) {
				if (!line.equals("")
						&& !line.contains(DownloadFieldDataFromServerMechanism.specialcharacter)) {
					newParameters = newParameters + line;
				}
			}
			br.close();

			// polaczenie parametrow w jedna linie
			newParameters = newParameters.replace("\n", " ") + "\n";

			// zapis do pliku
			File appendListFileParameters = new File(
					Environment.getExternalStorageDirectory().getPath() + "/"
							+ c.getString(R.string.main_directory_name)
							+ "/"
							+pref.getString("ust_filename_data_for_after_use",
                                        "list_parameters_after.lmp"));

			// The true argument opens the file in append mode, so earlier entries in the after-use
			// file are kept and each tap adds one more line; the default name is used when the
			// preference is missing.
			FileOutputStream fosapp = new FileOutputStream(
                    appendListFileParameters, true);
            // nowo pobrana lista parametrow
            fosapp.write(newParameters.getBytes());
            fosapp.close();

		} catch (Exception e2) {
			e2.printStackTrace();
		}

        // usuniecie pliku z danymi pobranymi z serwera
        File fileWithNewParametresFromServer =
                new File(Environment.getExternalStorageDirectory().getPath() + "/"
                        + c.getString(R.string.main_directory_name) +
                        "/" +
                        DownloadFieldDataFromServerMechanism.filename);

        if (fileWithNewParametresFromServer.exists()) {
            fileWithNewParametresFromServer.delete();
        }

        // commit writes synchronously, so the flag is stored before hideNotif and the new download
        // run.
        pref.edit().putBoolean("b_ust_use_parameters_from_server",
                true).commit();

        DownloadDataNotificationManager.hideNotif(c);

        // pobierz dane
        DownloadFieldDataFromServerMechanism dr =
                new DownloadFieldDataFromServerMechanism(c);
        dr.start();
	}

}
