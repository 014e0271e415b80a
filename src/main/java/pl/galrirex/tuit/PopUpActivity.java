package pl.galrirex.tuit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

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

	// Scanner and camera results are relayed to the form as in MainActivity.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		MainActivity.relayActivityResult(this, requestCode, resultCode, intent);
	}
}
