/*
 * Opens a DateTimePickerDialog for an EditText whose text is a date-time in the yyyy-MM-dd HH:mm
 * form, and writes the picked value back in that same form.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.galrirex.tools.ToastMaker;

public class DateTimePickerForEditText {

	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	EditText editText;

	public DateTimePickerForEditText(Context context, EditText editText_){
		editText = editText_;

		// Text not in this exact digit pattern, empty text included, opens no dialog at all.
		if(editText.getText().toString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")){

			Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(df.parse(editText.getText().toString()));
			} catch (ParseException e) {
				ToastMaker.makeText(context, "Nie można poprawnie odczytać daty - okno do " +
						"wyboru daty zostało automatycznie ustawione na datę dzisiejszą.", Toast.LENGTH_LONG, false);
				calendar = Calendar.getInstance();
			}

			new DateTimePickerDialog(context, true, calendar,
					new ChangeDateListener() {

				@Override
				public void changeDate(Calendar newCalendar) {
					editText.setText(df.format(newCalendar.getTime()));
				}
			});
		}
	}

}
