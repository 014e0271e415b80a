/*
 * Extends EditTextPreference so that its summary always shows its current text.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditTextPreferenceSummaryValue extends EditTextPreference {
    public EditTextPreferenceSummaryValue(Context context, AttributeSet attrs,
                                          int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextPreferenceSummaryValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each value change passes through here, so the summary is updated together with the stored
     * text.
     */
    public void setText(String text) {
        super.setText(text);
        setSummary(text);
    }
}
