package pl.galrirex.tuit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Host of the entry form opened from the widget. The form finishes this activity when it closes.
 */
public class PopUpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int number = getIntent().getIntExtra("button_number", 1);
		new ButtonDialog(this, number, this, true, false).show();
	}

	// Scanner and camera results are relayed to the form as in MainActivity.onActivityResult.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode,
				resultCode, intent);
		if (scanningResult != null) {
			String scanContent = scanningResult.getContents();
			if (scanContent != null) {
				Intent data=new Intent(ButtonDialog.INTENT_ACTION_SCAN_CODE);
				data.putExtra("format", scanningResult.getFormatName());
				data.putExtra("readCode", scanContent);
				LocalBroadcastManager.getInstance(this).sendBroadcast(data);
			}
		} else if (requestCode==33) {
			// 33 - powrot z aparatu (TAKE_PHOTO_CODE)
			Log.v("AUTOFOTO","OTRZYMANO TAKE_PHOTO_CODE");
			SimpleLogger.log(this, "OTRZYMANO TAKE_PHOTO_CODE");
			Intent data=new Intent(ButtonDialog.INTENT_ACTION_SHOOT_FOTO);
			data.putExtra("isOk", resultCode==RESULT_OK);
			LocalBroadcastManager.getInstance(this).sendBroadcast(data);
			SimpleLogger.log(this, "TAKE_PHOTO_CODE: WYSLANO BROADCAST INTENT_ACTION_SHOOT_FOTO");
		}
	}
}
