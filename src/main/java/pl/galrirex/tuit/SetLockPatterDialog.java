/*
 * A dialog that lets the user draw an unlock pattern and stores it in the "ust_lockpattern"
 * preference as comma-separated cell ids, or clears it to switch protection off. Both buttons
 * write the preference, update the summary of the Preference passed in and dismiss the dialog,
 * while a pattern that is too short keeps the dialog open.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.haibison.android.lockpattern.widget.LockPatternView;

import java.util.List;

import pl.galrirex.tools.ToastMaker;

public class SetLockPatterDialog extends Dialog
{
    LockPatternView lockPatterView;

    Activity activity;
    SharedPreferencesWithSubString preferences;

    public SetLockPatterDialog(Context context, final Activity activity, final Preference preference)
    {
        super(context);

        preferences = new SharedPreferencesWithSubString(context);

        this.setContentView(R.layout.set_lockpattern_dialog);
        this.setTitle("Ustaw wężyk");

        this.activity = activity;

        lockPatterView = new LockPatternView(activity);
        ((LinearLayout)findViewById(R.id.layout_lockpattern)).addView(lockPatterView);


        ((Button)findViewById(R.id.buttonDisableLockPattern)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // An empty string is what this dialog stores when protection is turned off.
                preferences.edit().putString("ust_lockpattern", "").commit();
                preference.setSummary("wyłączona");

                ToastMaker.makeText(activity, "Wyłączono ochronę aplikacji", Toast.LENGTH_SHORT, false);

                SetLockPatterDialog.this.dismiss();
            }
        });

        ((Button)findViewById(R.id.buttonSetLockPattern)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                List<LockPatternView.Cell> lock = lockPatterView.getPattern();

                // Patterns with fewer than four cells are refused with a toast, and the dialog
                // stays open for another try.
                if(lock.size() < 4)
                {
                    ToastMaker.makeText(activity, "Wprowadzony wężyk jest zbyt krótki.", Toast.LENGTH_LONG, true);
                }
                else
                {
                    // Builds the id list in drawing order: cells with ids 0, 4, 8 and 5 give
                    // "0,4,8,5", with no trailing comma.
                    String lockAsString = lock.get(0).getId() + "";

                    for(int i=1; i<lock.size(); i++)
                    {
                        lockAsString+=","+lock.get(i).getId();
                    }

                    preferences.edit().putString("ust_lockpattern", lockAsString).commit();
                    preference.setSummary("włączona");
                    ToastMaker.makeText(activity, "Włączono ochronę aplikacji", Toast.LENGTH_SHORT, false);

                    SetLockPatterDialog.this.dismiss();
                }
            }
        });
    }
}
