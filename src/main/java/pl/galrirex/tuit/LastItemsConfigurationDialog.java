/*
 * Lets the user choose which fields appear as columns in the last-items views. It reads
 * "ust_last_items_columns" as bracketed, comma-separated names and falls back to a default list
 * when the value is blank or has no brackets. The adapter lists every available parameter with the
 * current ones pre-selected. Saving writes the selection back in the same bracketed form, reopens
 * a fresh copy of whichever last-items dialog came before so it picks up the new columns, and then
 * closes both dialogs.
 */
package pl.galrirex.tuit;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.galrirex.tools.ToastMaker;

public class LastItemsConfigurationDialog extends Dialog {
    Dialog prevDialog;

    ListView listView;
    ArrayList<FileRow> listFileRow = new ArrayList<FileRow>();
    ArrayList<String> listAllParameters = new ArrayList<String>();
    SharedPreferencesWithSubString pref;
    MainActivity activity;
    ArrayList<String> listActualParameters;
    ArrayList<FileRow> listFileRowAll;

    public LastItemsConfigurationDialog(Context context, ArrayList<FileRow> listFileRowAll, MainActivity activity, ArrayList<String> listAllParameters, Dialog prevDialog) {
        super(context);

        pref=new SharedPreferencesWithSubString(context);
        this.activity=activity;
        this.listAllParameters=listAllParameters;
        this.prevDialog=prevDialog;
        this.listFileRowAll=listFileRowAll;

        setContentView(R.layout.last_items_configuration_dialog);
        setTitle("Konfiguracja widoku");

        Button button=(Button)findViewById(R.id.buttonExitLastItemsConfigurationDialog);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        String assumed_parameters = pref.getString("ust_last_items_columns", "");
        // A null or blank setting falls back to the default six columns.
        if(assumed_parameters==null || assumed_parameters.trim().equals("")) assumed_parameters="[PoleData],[PoleNumer],[Pole1],[Pole2],[Pole3],[Pole4]";
        // A value that lacks either bracket cannot be parsed, so it also falls back to the
        // default.
        if(!assumed_parameters.contains("[") || !assumed_parameters.contains("]")) assumed_parameters="[PoleData],[PoleNumer],[Pole1],[Pole2],[Pole3],[Pole4]";

        listActualParameters = new ArrayList<String>();

        // Captures the text between "[" and the next "]", which cannot contain "[".
        // "[PoleData],[Pole1]" yields PoleData and Pole1, and "[a[b]" yields only b.
        Pattern pattern=Pattern.compile("\\[([^\\[]*)\\]");
        Matcher matcher=pattern.matcher(assumed_parameters);
        while(matcher.find()) {
            String n1=matcher.group(1);
            // Empty brackets "[]" are skipped, so they never become a column.
            if(!n1.equals("")) listActualParameters.add(n1);
        }

        button=(Button)findViewById(R.id.buttonSaveLastItemsConfigurationDialog);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LastItemsConfigurationListAdapter adapter=(LastItemsConfigurationListAdapter)listView.getAdapter();
                ArrayList<String> resultAL=adapter.getSelectedParameters();
                String result="";

                // An empty selection is refused, so the stored setting never ends up without at
                // least one column.
                if(resultAL.size()==0) {
                    ToastMaker.makeText(activity, "Nie zaznaczono żadnego pola - nie można zapisać ustawień. Zaznacz co najmniej jedno pole.", Toast.LENGTH_LONG, true);
                }
                else {
                    for (int i = 0; i < resultAL.size(); i++) {
                        // For example, a selection of PoleData and Pole2 is stored as
                        // "[PoleData],[Pole2]".
                        result += (i == 0 ? "" : ",") + "[" + resultAL.get(i) + "]";
                    }

                    // commit() writes synchronously, so the dialog rebuilt just below already
                    // reads the new columns.
                    pref.edit().putString("ust_last_items_columns", result).commit();

                    // Only LastItemsDialog and LastItemsListDialog are reopened; any other
                    // previous dialog is just dismissed.
                    if (prevDialog instanceof LastItemsDialog) {
                        LastItemsDialog lastItemsDialog = new LastItemsDialog(activity, listFileRowAll, activity, listAllParameters);
                        lastItemsDialog.show();
                    }

                    if (prevDialog instanceof LastItemsListDialog) {
                        LastItemsListDialog lastItemsListDialog = new LastItemsListDialog(activity, listFileRowAll, activity, listAllParameters);
                        lastItemsListDialog.show();
                    }

                    prevDialog.dismiss();
                    dismiss();
                }
            }
        });

        listView=(ListView)findViewById(R.id.listViewLastItemsConfiguration);

        Log.v("SZUKAJKA","Ustawiono: |"+ listAllParameters.size() + "|elementów");

        // The adapter gets both lists: every parameter to display, and the currently chosen ones
        // to mark as selected.
        listView.setAdapter(new LastItemsConfigurationListAdapter(getContext(), listAllParameters, listActualParameters));
    }
}
