/*
 * Shows a toast unless the user turned off technical messages: the preference
 * "b_ust_show_technical_messages" counts as true when unset, and showAlways forces the toast
 * either way. Each call logs the request and builds a new preferences wrapper before deciding.
 */
package pl.galrirex.tools;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import pl.galrirex.tuit.SharedPreferencesWithSubString;

public class ToastMaker {

	public static void makeText(Context context, String msg, int displaytime,
			boolean showAlways) {

		Log.v("UPLOAD_PIC_TOAST", "OTRZYMANO ZADANIE WYSWIETLENIA KOMUNIKATU");
		Log.v("UPLOAD_PIC_TOAST", "TRESC KOMUNIKATU: " + msg);
		Log.v("UPLOAD_PIC_TOAST", "FLAGA CZY WYSWIETLIC ZAWSZE: " + showAlways);

		Log.v("UPLOAD_PIC_TOAST",
				"Badanie kontekstu: " + context.getPackageName());
		SharedPreferencesWithSubString pref = new SharedPreferencesWithSubString(
				context);
		Log.v("UPLOAD_PIC_TOAST",
				"POBRANO USTAWIENIA (PREFERNCES): " + showAlways);

		if (pref.getBoolean("b_ust_show_technical_messages", true) || showAlways) {
			Log.v("UPLOAD_PIC_TOAST",
					"WYSWIETLAMY KOMUNIKAT! Czy wyswietlac techniczne wiadomosci: "
							+ pref.getBoolean(
									"b_ust_show_technical_messages", true));
			// displaytime goes straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
			// Toast.LENGTH_LONG.
			Toast.makeText(context, msg, displaytime).show();
		}
	}

}
