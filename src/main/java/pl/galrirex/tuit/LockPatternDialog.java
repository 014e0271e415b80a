/*
 * Shows a dialog that stays open until the user draws the stored lock pattern. The drawn cells are
 * joined in drawing order into a comma-separated list of cell ids and compared with the text saved
 * under ust_lockpattern. A match dismisses the dialog; otherwise the pattern is cleared and an
 * error toast is shown.
 */
package pl.galrirex.tuit;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.haibison.android.lockpattern.widget.LockPatternView;

import java.util.List;

import pl.galrirex.tools.ToastMaker;

public class LockPatternDialog extends Dialog{
    SharedPreferencesWithSubString preferences;
    public LockPatternDialog(final Context context) {
        super(context);
        preferences = new SharedPreferencesWithSubString(context);
        LinearLayout content = new LinearLayout(getContext());

        final LockPatternView lockPatternView = new LockPatternView(context);

        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(lockPatternView);
        setTitle("Odblokuj dostęp");
        setContentView(content);
        // With cancelling off, the back key cannot close it, so only a correct pattern does.
        setCancelable(false);
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {

            }

            @Override
            public void onPatternCleared() {

            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                // For example cells with ids 0, 4 and 8 drawn in that order give "0,4,8".
                String lockPattern = pattern.get(0).getId()+"";
                for(int i=1; i<pattern.size();i++)
                    lockPattern += (","+pattern.get(i).getId());
                // The built text always holds at least one id, so an unset preference, which reads
                // as "", never matches.
                if(preferences.getString("ust_lockpattern","").equals(lockPattern)){
                    dismiss();
                }else{
                    lockPatternView.clearPattern();
                    ToastMaker.makeText(context,"Nieprawidłowy wzorzec",Toast.LENGTH_LONG, true);
                }
            }
        });
    }
}
