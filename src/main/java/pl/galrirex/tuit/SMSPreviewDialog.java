/*
 * Shows an editable preview of one SMS and sends it only when the user confirms. The constructor
 * fills the number and text boxes from its arguments; the cancel button just closes the dialog,
 * while the send button reads the boxes as edited, sends through SMSSender and closes, or shows a
 * toast and stays open when either box is empty.
 */
package pl.galrirex.tuit;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import pl.galrirex.tools.SMSSender;
import pl.galrirex.tools.ToastMaker;

public class SMSPreviewDialog extends Dialog {

    String number, text;
    EditText editTextNumber, editTextSMSText;


    public SMSPreviewDialog(Context context, String number, String text) {
        super(context);
        setContentView(R.layout.button_sms_preview);
        setTitle("Podgląd SMS");

        editTextNumber = (EditText) findViewById(R.id.editTextSMSPreviewNumber);
        editTextSMSText = (EditText) findViewById(R.id.editTextSMSPreviewText);

        editTextNumber.setText(number);
        editTextSMSText.setText(text);

        //anuluj wysłanie tej wiadomości
        ((Button) findViewById(R.id.buttonCancelSendThisSMS)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SMSPreviewDialog.this.dismiss();
            }
        });

        //wyślij tę wiadomość
        ((Button) findViewById(R.id.buttonSendThisSMS)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String numberTemp, smsTextTemp;

                // Values are read at click time, so edits made in the preview replace the
                // constructor's arguments.
                numberTemp = editTextNumber.getText().toString();
                smsTextTemp = editTextSMSText.getText().toString();

                // Only exactly empty text is rejected; a number made only of spaces passes this
                // check.
                if (!numberTemp.equals("") && !smsTextTemp.equals("")) {//jeśli treść i numer nie są puste
                    SMSSender sms = new SMSSender();
                    sms.sendSMS(getContext(), numberTemp, smsTextTemp);
                    SMSPreviewDialog.this.dismiss();
                }else {
                    ToastMaker.makeText(getContext(), "Numer i treść SMS musi być podana.", Toast.LENGTH_LONG, true);
                }
            }
        });

    }

}
