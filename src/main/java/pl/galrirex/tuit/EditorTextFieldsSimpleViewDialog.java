/*
 * Shows the source EditText's text in a plain, title-less editor dialog and copies the edited text
 * back only when the save button is pressed, then closes.
 */
package pl.galrirex.tuit;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

public class EditorTextFieldsSimpleViewDialog extends Dialog {
    EditText editTextFromDialog;
    EditText editText;

    public EditorTextFieldsSimpleViewDialog(Context context, EditText editTextFromDialog) {
        super(context);

        this.editTextFromDialog = editTextFromDialog;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.editor_text_simple_view);

        editText = (EditText)findViewById(R.id.editTextEditorTextFields);
        // The source is read once here, so later changes to it are not shown.
        editText.setText(editTextFromDialog.getText());

        findViewById(R.id.buttonSaveEditorText).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the dialog any other way leaves the source text as it was.
                EditorTextFieldsSimpleViewDialog.this.editTextFromDialog.setText(editText.getText().toString());
                EditorTextFieldsSimpleViewDialog.this.dismiss();
            }
        });

    }
}
