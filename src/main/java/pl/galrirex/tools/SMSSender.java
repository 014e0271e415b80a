/*
 * Sends one text message through the default SmsManager, but only when the manifest requests
 * SEND_SMS; otherwise it does nothing and shows nothing. Before the send, a broadcast receiver is
 * registered for the SMS_SENT action. The PendingIntent passed to sendTextMessage fires that
 * broadcast, and the receiver turns the result code into a toast and unregisters itself.
 */
package pl.galrirex.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SMSSender {

	public void sendSMS(final Context context, String phoneNumber, String message) {
		// sprwadź czy można wysłać SMSa
		if (PermissionChecker
				.CheckPermissionIsAvailable(context, "android.permission.SEND_SMS")) {

			String SENT = "SMS_SENT";
			// This intent carries the same action as the receiver's filter below, so the send
			// result arrives in onReceive.
			PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
					new Intent(SENT), 0);

			// ---when the SMS has been sent---
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context receiverContext, Intent intent) {
					// A result code not listed shows no toast, but the receiver is still
					// unregistered.
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						// showAlways is false, so these toasts appear only while the technical
						// messages preference is on.
						ToastMaker.makeText(context, "SMS został poprawnie wysłany!",
								Toast.LENGTH_SHORT, false);
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						ToastMaker.makeText(
								context,
								"Wystapił błąd sieci. Spróbuj ponownie za chwilę. (GENERIC_FAILURE)",
								Toast.LENGTH_SHORT, false);
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						ToastMaker
								.makeText(
										context,
										"Nie można wysłać SMSa - wyłączony moduł sieci komórkowej (możliwe, że urządzenie jest w trybie samolotowym).",
										Toast.LENGTH_SHORT, false);
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						ToastMaker
								.makeText(
										context,
										"Nie można wysłać SMSa - błędny format protokołu PDU.",
										Toast.LENGTH_SHORT, false);
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						ToastMaker
								.makeText(
										context,
										"Nie można wysłać SMSa - brak lub problem z zasięgiem sieci komórkowej.",
										Toast.LENGTH_SHORT, false);
						break;
					}
					// One result per send, so the receiver goes with it.
					context.unregisterReceiver(this);
				}
			}, new IntentFilter(SENT));

			// ---send a text message---
			SmsManager sms = SmsManager.getDefault();
			// The delivery intent is null, so only the sending result is reported, not delivery.
			sms.sendTextMessage(phoneNumber, null, message, sentPI, null);
		}
	}

}
