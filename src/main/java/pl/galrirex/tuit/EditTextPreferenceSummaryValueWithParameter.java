/*
 * Extends EditTextPreference so its summary mirrors its text and its edit field opens
 * EditParametersDialog on gaining focus, but only when the text holds both "[" and "]". The dialog
 * gets no DataEditor, date field or focus name, so on save only the parameter text is rewritten
 * and the [@updateDate] and [@updateNumber] rows change nothing.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class EditTextPreferenceSummaryValueWithParameter extends EditTextPreference {
    EditText textEdit;
    Activity activity;

    public EditTextPreferenceSummaryValueWithParameter(Context context, AttributeSet attrs,
                                          int defStyle) {
        super(context, attrs, defStyle);
        obslugaParametrow();
    }

    public EditTextPreferenceSummaryValueWithParameter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast needs the preference to be inflated from an Activity context, otherwise it
        // throws ClassCastException.
        activity = (Activity)context;
        obslugaParametrow();
    }

    private void obslugaParametrow()
    {
        textEdit = getEditText();
        textEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && EditTextPreferenceSummaryValueWithParameter.this.textEdit.getText().toString().contains("[")
                        && EditTextPreferenceSummaryValueWithParameter.this.textEdit.getText().toString().contains("]")) {
                    // The dialog edits textEdit directly, so the saved parameter text lands in
                    // this preference's edit field.
                    EditParametersDialog dymekParameterScreen = new EditParametersDialog(getContext(),
                            EditTextPreferenceSummaryValueWithParameter.this.textEdit, null, null, activity, null);
                    dymekParameterScreen.show();
                }
            }
        });
    }

    /**
     * Keeps the summary in step with every text change.
     */
    public void setText(String text) {
        super.setText(text);
        setSummary(text);
    }
}
