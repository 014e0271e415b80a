/*
 * Shows a date picker, with an optional time picker, in an AlertDialog and reports the chosen
 * moment through ChangeDateListener. The constructor inflates the layout and preselects the given
 * Calendar in both pickers. It adds change listeners that keep the dialog title in step with the
 * selection, then shows the dialog at once. Clicking the set button builds a GregorianCalendar
 * from both pickers, hands it to the listener and dismisses the dialog.
 */
package pl.galrirex.tuit;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TimePicker;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePickerDialog {

    /**
     * Read by setTitle to choose between a date-only and a date-and-time title format.
     */
    boolean showTime;
	final View dialogView;
	final AlertDialog alertDialog;

	public DateTimePickerDialog(Context context, boolean _showTime, final Calendar aktusalnaData, final ChangeDateListener listener){
        showTime = _showTime;
		dialogView = View.inflate(context, R.layout.datetimepickerdialog, null);

		if(!showTime){
			// The hidden time picker still holds the hour and minute set from aktusalnaData below,
			// so the click handler keeps the original time when only a date is chosen.
			dialogView.findViewById(R.id.time_picker).setVisibility(View.GONE);
		}

		// This fixed title stays until the first date or time change, after which setTitle
		// replaces it with the formatted selection.
		alertDialog = new AlertDialog.Builder(context).setTitle("Ustawianie daty").create();

		dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MaterialCalendarView datePicker = (MaterialCalendarView)dialogView.findViewById(R.id.date_picker);
				TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);


				Calendar calendar = new GregorianCalendar(datePicker.getSelectedDate().getYear(),
						datePicker.getSelectedDate().getMonth(),
						datePicker.getSelectedDate().getDay(),
						timePicker.getCurrentHour(),
						timePicker.getCurrentMinute());
				listener.changeDate(calendar);
				alertDialog.dismiss();
			}
		});

        MaterialCalendarView datePicker = ((MaterialCalendarView)dialogView.findViewById(R.id.date_picker));
        // Preselecting the passed date gives getSelectedDate a value even if the user presses the
        // set button without touching the calendar.
        datePicker.setDateSelected(aktusalnaData, true);
        datePicker.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                setTitle();
            }
        });

		((TimePicker) dialogView.findViewById(R.id.time_picker)).setCurrentHour(aktusalnaData.get(Calendar.HOUR_OF_DAY));
		((TimePicker) dialogView.findViewById(R.id.time_picker)).setCurrentMinute(aktusalnaData.get(Calendar.MINUTE));
        ((TimePicker) dialogView.findViewById(R.id.time_picker))
                .setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                        setTitle();
                    }
                });


		alertDialog.setView(dialogView);
		// Showing happens inside the constructor, so callers only need to create the object.
		alertDialog.show();
	}


    private void setTitle(){
        Calendar calendar = Calendar.getInstance();
        MaterialCalendarView datePicker = ((MaterialCalendarView)dialogView.findViewById(R.id.date_picker));
        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
        // Seconds and milliseconds keep the current time, since only the fields up to minute are
        // overwritten; the formats below never print them.
        calendar.set(datePicker.getSelectedDate().getYear(),
                datePicker.getSelectedDate().getMonth(),
                datePicker.getSelectedDate().getDay(),
                timePicker.getCurrentHour(),
                timePicker.getCurrentMinute());
        DateFormat df;
        if(showTime){
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            alertDialog.setTitle(df.format(calendar.getTime()));
        }
        else{
            df = new SimpleDateFormat("yyyy-MM-dd");
            alertDialog.setTitle(df.format(calendar.getTime()));
        }
    }

}
