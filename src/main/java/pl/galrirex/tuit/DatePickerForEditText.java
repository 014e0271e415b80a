/*
 * Opens a date picker preset from an EditText's yyyy-MM-dd text and writes the chosen date back in
 * the same format. The picker opens only when the text matches four, two and two digits joined by
 * hyphens; otherwise construction does nothing.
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

public class DatePickerForEditText {
    EditText editText;
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    public DatePickerForEditText(Context context, EditText editText) {
        this.editText = editText;
        if(this.editText.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}")){
            Calendar oldCalendar = Calendar.getInstance();
            try {
                oldCalendar.setTime(df.parse(editText.getText().toString()));
            } catch (ParseException e) {
                // Text that matches the pattern but cannot be parsed falls back to today's date.
                ToastMaker.makeText(context,"Nie można poprawnie odczytać daty - okno do wyboru daty zostało automatycznie ustawione na datę dzisiejszą.", Toast.LENGTH_LONG,false);
                oldCalendar = Calendar.getInstance();
            }

            new DateTimePickerDialog(context, false, oldCalendar, new ChangeDateListener() {
                @Override
                public void changeDate(Calendar calendar) {
                    DatePickerForEditText.this.editText.setText(df.format(calendar.getTime()));
                }
            });
        }
    }
}
