/*
 * Dialog that collects a date range and an archive file name, prefilled with the first of the
 * current month, today, and "archiwum" plus today's date. On confirmation it validates them and
 * starts ArchivizationMechanismThread, which dismisses this dialog on success.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.galrirex.tools.ToastMaker;

public class ArchivizationDialog extends Dialog {

    EditText editTextDate;
    EditText editTextDateOd;
    EditText editTextArchiveFilename;

    public ArchivizationDialog(final Context context) {
        super(context);
        setContentView(R.layout.archivization_dialog);
        setTitle("Archiwizacja danych");

        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Button buttonArchiveIt = (Button) findViewById(R.id.buttonArchiveIt);
        buttonArchiveIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the shape of each date is checked here (four, two and two digits joined by
                // hyphens), and the values are parsed later by the thread; an empty or
                // whitespace-only name is also rejected.
                if(editTextArchiveFilename.getText().toString().trim().equals("") ||
                        !editTextDate.getText().toString().matches("\\d\\d\\d\\d-\\d\\d-\\d\\d") ||
                        !editTextDateOd.getText().toString().matches("\\d\\d\\d\\d-\\d\\d-\\d\\d")){
                    ToastMaker.makeText(getContext(),"Podana data lub/i nazwa pliku jest niepoprawna. Sprawdź, czy te dane są poprawnie podane",Toast.LENGTH_LONG,true);
                }
                else{
                    // The constructor's context is cast to Activity, so this dialog must be
                    // created from an Activity; passing this dialog lets the thread close it after
                    // a successful archive.
                    new ArchivizationMechanismThread((Activity)context, editTextArchiveFilename.getText().toString(), editTextDate.getText().toString(), editTextDateOd.getText().toString(), ArchivizationDialog.this).start();
                }
            }
        });

        editTextDate = (EditText)findViewById(R.id.editTextDate);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        editTextDate.setText(simpleDateFormat.format(new Date()));

        editTextDateOd = (EditText)findViewById(R.id.editTextDateFrom);
        Date date = new Date();
        // Setting day 1 on today's date gives the first day of the current month, e.g. the 17th
        // becomes the 1st of the same month and year.
        date.setDate(1);
        editTextDateOd.setText(simpleDateFormat.format(date));

        editTextArchiveFilename = (EditText) findViewById(R.id.editTextArchiveFileName);
        SimpleDateFormat simpleDateFormatForFilename = new SimpleDateFormat("yyyyMMdd");
        editTextArchiveFilename.setText("archiwum"+simpleDateFormatForFilename.format(new Date()));
    }
}
