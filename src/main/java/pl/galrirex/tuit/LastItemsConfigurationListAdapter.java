/*
 * Shows each parameter name as a checkbox row and keeps, in a private copy, the names that are
 * currently ticked. The constructor copies the list of set names. getView builds a fresh checkbox
 * per row, takes its state from that copy, and gives it a listener that adds or removes the
 * checkbox text. getSelectedParameters returns the copy once the user is done.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class LastItemsConfigurationListAdapter extends ArrayAdapter<String>{
    private final Context context;
    ArrayList<String> listParameters;
    ArrayList<String> listActualSetParameters;
    SharedPreferencesWithSubString pref;

    public LastItemsConfigurationListAdapter(Context context, ArrayList<String> listParameters, ArrayList<String> listActualSetParameters) {
        // The resource id -1 is never inflated, because getView builds every view itself.
        super(context, -1, listParameters);

        this.context = context;
        pref = new SharedPreferencesWithSubString(context);

        this.listParameters = listParameters;
        // ArrayList.clone is a shallow copy, so ticking boxes changes only this list and not the
        // list the caller passed in.
        this.listActualSetParameters = (ArrayList<String>)listActualSetParameters.clone();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.VERTICAL);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT , AbsListView.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);

        CheckBox cb = new CheckBox(context);
        cb.setText(listParameters.get(position));

        // The check state is set before the listener is attached, so restoring a ticked box does
        // not add its name a second time.
        if(listActualSetParameters.contains(listParameters.get(position))) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    listActualSetParameters.add(compoundButton.getText().toString());
                } else {
                    listActualSetParameters.remove(compoundButton.getText().toString());
                }
            }
        });

        v.addView(cb);

        return v;
    }

    @Override
    public int getCount() {
        return listParameters.size();
    }

    /**
     * Returns the internal list itself, not a further copy.
     */
    public ArrayList<String> getSelectedParameters() {
        return listActualSetParameters;
    }
}
