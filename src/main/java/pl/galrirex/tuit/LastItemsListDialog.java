/*
 * Shows the recent file rows in a ListView through LastItemsListAdapter, using the same bracketed
 * column preference as the table dialog. The constructor parses the columns into listHeaders and
 * then calls refreshData. refreshData drops rows with status "U" or "D" and installs a new adapter
 * over the rows that remain. It also sets an item listener that opens RowEditorDialog. The
 * settings button opens LastItemsConfigurationDialog with the full list and this dialog.
 */
package pl.galrirex.tuit;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.galrirex.tools.ToastMaker;

public class LastItemsListDialog extends Dialog implements LastItemsInterface {

    ListView listView;
    ArrayList<String> listHeaders;
    ArrayList<FileRow> listFileRowAll;
    ArrayList<FileRow> listFileRow = new ArrayList<>();
    ArrayList<String> listAllParameters = new ArrayList<>();
    SharedPreferencesWithSubString pref;
    MainActivity activity;

    public LastItemsListDialog(Context context, ArrayList<FileRow> listFileRowArg, MainActivity activity, ArrayList<String> listAllParameters) {
        super(context, R.style.LastItemsDialogTheme);

        pref = new SharedPreferencesWithSubString(context);
        this.activity = activity;
        this.listAllParameters = listAllParameters;

        setContentView(R.layout.last_items_list_layout);
        setTitle("Ostatnie zapisy");

        Button btnExit = (Button)findViewById(R.id.buttonExitLastItemsDialog);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // LISTA
        String headersProposal = pref.getString("ust_last_items_columns", "");
        // A missing or blank preference falls back silently; a value lacking '[' or ']' is also
        // replaced, and the user is warned.
        if(headersProposal == null || headersProposal.trim().equals("")) headersProposal = "[PoleData],[PoleNumer],[Pole1],[Pole2],[Pole3],[Pole4]";
        if (headersProposal.contains("[") == false || headersProposal.contains("]") == false) {
            headersProposal = "[PoleData],[PoleNumer],[Pole1],[Pole2],[Pole3],[Pole4]"; // podmieniamy nagłówek na domyślny
            ToastMaker.makeText(context, "Niepoprawnie zdefiniowano kolumny do wyświetlenia. Zastosowano standardowe kolumny.", Toast.LENGTH_SHORT, true);
        }
        // lista wszystkich nagłówków
        listHeaders = new ArrayList<>();
        // Takes each bracket group that contains no further '[' and skips empty ones, so
        // "[PoleNumer],[]" gives only PoleNumer.
        Pattern patternH = Pattern.compile("\\[([^\\[]*)\\]");
        Matcher matcherH = patternH.matcher(headersProposal);
        while(matcherH.find()) {
            if(matcherH.group(1).equals("") == false)
                listHeaders.add(matcherH.group(1));
        }

        refreshData(listFileRowArg);

        Button btnSettingsItemsDialog = (Button)findViewById(R.id.buttonSettingsLastItemDialog);
        btnSettingsItemsDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LastItemsConfigurationDialog settingsItemDialog = new LastItemsConfigurationDialog(getContext(), listFileRowAll, activity, listAllParameters, LastItemsListDialog.this);
                settingsItemDialog.show();
            }
        });
    }

    boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void refreshData(ArrayList<FileRow> listFileRowArg) {
        listFileRowAll = listFileRowArg;

        // A new list is created rather than the old one cleared, so the adapter built on a
        // previous call keeps its own rows.
        listFileRow = new ArrayList<>();

        for(int i=0; i < listFileRowAll.size(); ++i) {

            // jeśli nie edytowano lub usunięto
            if(listFileRowAll.get(i).getStatus().equals("U") == false && listFileRowAll.get(i).getStatus().equals("D") == false)
                listFileRow.add(listFileRowAll.get(i));
        }

        listView = (ListView)findViewById(R.id.listViewLastItems);
        // listHeaders must be filled before this point, because the adapter reads it for every
        // view.
        listView.setAdapter(new LastItemsListAdapter(getContext(), listFileRow, listHeaders));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                LastItemsListAdapter adapterPom = (LastItemsListAdapter)listView.getAdapter();
                FileRow fileRow = adapterPom.getItem(position);

                Log.v("EDYCJA", fileRow.date + " || " + listFileRow.indexOf(fileRow));
                // The adapter draws position p from index size-1-p, while getItem(p) returns index
                // p, and this line converts that back. With 30 rows, a tap on position 0 gives 29,
                // the row shown there. indexOf returns the first equal row.
                int indexInListFileRow = listFileRow.size() - listFileRow.indexOf(fileRow) - 1;

                // The editor receives the unfiltered list, the index in the filtered list and this
                // dialog.
                RowEditorDialog rowEditorDialog = new RowEditorDialog(getContext(), listFileRowAll, activity, indexInListFileRow, LastItemsListDialog.this);
                rowEditorDialog.show();
            }
        });

        // odswiezenie
        ((LastItemsListAdapter)listView.getAdapter()).notifyDataSetChanged();
        listView.refreshDrawableState();
    }

}
