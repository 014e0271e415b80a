/*
 * Shows the recent file rows as a table, newest first, with columns chosen by a bracketed
 * preference string. The constructor parses that string into listHeaders and then calls
 * refreshData. refreshData drops rows with status "U" or "D", rebuilds the whole table and gives
 * each row a listener that opens RowEditorDialog. The settings button opens
 * LastItemsConfigurationDialog with the full list and this dialog. refreshData is public through
 * LastItemsInterface and can be called again with a new list, but it reads listHeaders, so the
 * constructor must build the headers first.
 */
package pl.galrirex.tuit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.galrirex.tools.ToastMaker;

public class LastItemsDialog extends Dialog implements LastItemsInterface {

    ArrayList<String> listHeaders;
    /**
     * The unfiltered list as last passed to refreshData; the editor and settings dialogs receive
     * this list.
     */
    ArrayList<FileRow> listFileRowAll;
    /**
     * Rows of listFileRowAll without status "U" or "D", kept in the same order; table rows and
     * click lookups refer to this list.
     */
    ArrayList<FileRow> listFileRow = new ArrayList<>();
    ArrayList<String> listAllParameters = new ArrayList<>();
    SharedPreferencesWithSubString pref;
    MainActivity activity;

    public LastItemsDialog(Context context, ArrayList<FileRow> listFileRowArg, MainActivity activity, ArrayList<String> listAllParameters) {
        super(context, R.style.LastItemsDialogTheme);

        pref = new SharedPreferencesWithSubString(context);
        this.activity = activity;
        this.listAllParameters = listAllParameters;

        setContentView(R.layout.last_items_dialog);
        setTitle("Ostatnie zapisy");

        Button btnExit = (Button)findViewById(R.id.buttonExitLastItemsDialog);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // TABELA
        String headersProposal = pref.getString("ust_last_items_columns", "");
        // A missing or blank preference falls back to the six built-in columns without any
        // warning.
        if(headersProposal == null || headersProposal.trim().equals("")) headersProposal = "[PoleData],[PoleNumer],[Pole1],[Pole2],[Pole3],[Pole4]";
        // A value with no '[' or no ']' would match no bracket group and give no columns, so it is
        // replaced as well and the user is told.
        if (headersProposal.contains("[") == false || headersProposal.contains("]") == false) {
            headersProposal = "[PoleData],[PoleNumer],[Pole1],[Pole2],[Pole3],[Pole4]"; // podmieniamy nagłówek na domyślny
            ToastMaker.makeText(context, "Niepoprawnie zdefiniowano kolumny do wyświetlenia. Zastosowano standardowe kolumny.", Toast.LENGTH_SHORT, true);
        }
        // lista wszystkich nagłówków
        listHeaders = new ArrayList<>();
        // Captures the text between a '[' and the next ']' when that text contains no further '['.
        // Separators between groups are ignored and empty groups are skipped, so "[PoleData],
        // [],[X]" gives PoleData and X.
        Pattern patternH = Pattern.compile("\\[([^\\[]*)\\]");
        Matcher matcherH = patternH.matcher(headersProposal);
        while(matcherH.find()) {
            if(matcherH.group(1).equals("") == false)
                listHeaders.add(matcherH.group(1));
        }

        // Must run after listHeaders is built, because refreshData reads it for the header row and
        // for every cell.
        refreshData(listFileRowArg);

        Button btnSettingsItemsDialog = (Button)findViewById(R.id.buttonSettingsLastItemDialog);
        btnSettingsItemsDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the unfiltered row list and this dialog itself as the last argument.
                LastItemsConfigurationDialog settingsItemDialog = new LastItemsConfigurationDialog(getContext(), listFileRowAll, activity, listAllParameters, LastItemsDialog.this);
                settingsItemDialog.show();
            }
        });
    }

    /**
     * Reads the font size preference on each call. A value that cannot be parsed keeps 12, and
     * zero or negative values leave the size set by the text appearance.
     */
    void setFontSize(TextView tv) {
        int fontSize = 12;
        try {
            fontSize = Integer.parseInt(pref.getString("ust_last_items_font_size", "12"));
        } catch (Exception e) { }
        if(fontSize > 0)
            tv.setTextSize(fontSize);
    }

    /**
     * Lets a non-numeric row count fall back to 50 instead of throwing.
     */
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

        // Refilled from scratch on each call, keeping the order of listFileRowAll.
        listFileRow.clear();

        for(int i=0; i < listFileRowAll.size(); ++i) {

            // jeśli nie edytowano lub usunięto
            if(listFileRowAll.get(i).getStatus().equals("U") == false && listFileRowAll.get(i).getStatus().equals("D") == false)
                listFileRow.add(listFileRowAll.get(i));
        }

        TableLayout layoutTabela = (TableLayout) (findViewById(R.id.tableLayoutLastItems));
        // Every view is removed, the header included, so repeated refreshes rebuild the table
        // instead of stacking rows.
        layoutTabela.removeAllViews();

        // HEADER TABELI
        TableRow tableRowHeader = new TableRow(getContext());
        tableRowHeader.setBackgroundColor(Color.parseColor("#007EA8"));
        for(int i=0; i < listHeaders.size(); ++i) {
            TextView tv = new TextView(getContext());
            tv.setText(listHeaders.get(i) + " ");
            tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
            setFontSize(tv);
            tableRowHeader.addView(tv);
        }
        layoutTabela.addView(tableRowHeader);


        // The preference defaults to 20 when it is unset, but a stored value that is not an
        // integer gives 50.
        int count = tryParseInt(pref.getString("ust_last_items_count", "20"))
                    ? Integer.parseInt(pref.getString("ust_last_items_count", "20")) : 50; // domyślnie jeśli niepoprawne to 50 elementów

        // Walks backwards from the last, newest row. With 30 rows and a count of 20, indexStart is
        // 29 and indexStop is 9, so rows 29 down to 10 are shown. With only 5 rows, indexStop -15
        // is clamped to -1 and all five rows appear. A count of 0 or less shows no rows.
        int indexStart = listFileRow.size() - 1;
        int indexStop = indexStart - count; // terminator
        if(indexStop < 0) indexStop = -1;

        for(int i=indexStart; i > indexStop; --i) {

            TableRow tr = new TableRow(getContext());
            // search string has been parametrized and searched for map containing all parameters to be replaced
            OneRowReport.SzukajResult result = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(listFileRow.get(i).textIFromButtonSettings, getContext()), false, pref.getString("ust_additional_parameters_for_use", null), false);
            // Only the first of the four parse calls, the one on textIFromButtonSettings, receives
            // the "ust_additional_parameters_for_use" preference; the other three pass null.
            OneRowReport.SzukajResult resultIIFromButtonSettings = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(listFileRow.get(i).textIIFromButtonSettings, getContext()), false, null, false);
            OneRowReport.SzukajResult resultIFromGlobalSettings = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(listFileRow.get(i).textIFromGlobalSettings, getContext()), false, null, false);
            OneRowReport.SzukajResult resultIIFromGlobalSettings = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(listFileRow.get(i).textIIFromGlobalSettings, getContext()), false, null, false);

            // The other three results are appended to keyList and to keyListWithoutFormat in the
            // same order. The lookup below relies on this, because it uses an index from one list
            // in the other. Later map entries overwrite earlier ones that have the same key.
            result.keyList.addAll(resultIIFromButtonSettings.keyList);
            result.keyList.addAll(resultIFromGlobalSettings.keyList);
            result.keyList.addAll(resultIIFromGlobalSettings.keyList);
            result.keyListWithoutFormat.addAll(resultIIFromButtonSettings.keyListWithoutFormat);
            result.keyListWithoutFormat.addAll(resultIFromGlobalSettings.keyListWithoutFormat);
            result.keyListWithoutFormat.addAll(resultIIFromGlobalSettings.keyListWithoutFormat);
            result.map.putAll(resultIIFromButtonSettings.map);
            result.map.putAll(resultIFromGlobalSettings.map);
            result.map.putAll(resultIIFromGlobalSettings.map);

            for(int j=0; j < listHeaders.size(); ++j) {
                TextView tv = null;
                // The six fixed names map straight to FileRow fields; any other header is looked
                // up among the parsed parameters.
                if(listHeaders.get(j).equals("PoleData")) {
                    tv = new TextView(getContext());
                    tv.setText(listFileRow.get(i).date + " ");

                    tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                    setFontSize(tv);
                    tr.addView(tv);
                }
                else if(listHeaders.get(j).equals("PoleNumer")) {
                    tv = new TextView(getContext());
                    tv.setText(listFileRow.get(i).buttonNumber + " ");
                    tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                    setFontSize(tv);
                    tr.addView(tv);
                }
                else if(listHeaders.get(j).equals("Pole1")) {
                    // Free-text cells are single-line marquees capped at 10 ems that repeat
                    // forever (limit -1), so long text scrolls instead of widening the column.
                    tv = new AlwaysMarqueeTextView(getContext());
                    tv.setText(listFileRow.get(i).textIFromButtonSettings + " ");
                    tv.setMaxEms(10);
                    tv.setMinEms(2);
                    tv.setSingleLine();
                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tv.setMarqueeRepeatLimit(-1);

                    tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                    setFontSize(tv);
                    tr.addView(tv);
                }
                else if(listHeaders.get(j).equals("Pole2")) {
                    tv = new AlwaysMarqueeTextView(getContext());
                    tv.setText(listFileRow.get(i).textIIFromButtonSettings + " ");

                    tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                    setFontSize(tv);

                    tv.setMinEms(2);
                    tv.setMaxEms(10);
                    tv.setSingleLine();
                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tv.setMarqueeRepeatLimit(-1);
                    tr.addView(tv);
                }
                else if(listHeaders.get(j).equals("Pole3")) {
                    tv = new AlwaysMarqueeTextView(getContext());
                    tv.setText(listFileRow.get(i).textIFromGlobalSettings + " ");

                    tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                    setFontSize(tv);

                    tv.setMaxEms(10);
                    tv.setMinEms(2);
                    tv.setSingleLine();
                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tv.setMarqueeRepeatLimit(-1);
                    tr.addView(tv);
                }
                else if(listHeaders.get(j).equals("Pole4")) {
                    tv = new AlwaysMarqueeTextView(getContext());
                    tv.setText(listFileRow.get(i).textIIFromGlobalSettings + " ");

                    tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                    setFontSize(tv);

                    tv.setMaxEms(10);
                    tv.setMinEms(2);
                    tv.setSingleLine();
                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tv.setMarqueeRepeatLimit(-1);
                    tr.addView(tv);
                } else {
                    // dla wierszy edytowalnych - sprawdzamy czy jest dodatkowa parametryzacja
                    int index = result.keyListWithoutFormat.indexOf("[" + listHeaders.get(j) + "]");
                    // A header X matches the entry "[X]" in keyListWithoutFormat, and the same
                    // index in keyList gives the full key for the map. If nothing matches, no cell
                    // is added, so the later cells in that row sit one column further left.
                    if (index > -1) {
                        String value = result.map.get(result.keyList.get(index));

                        tv = new AlwaysMarqueeTextView(getContext());
                        tv.setText(value + " ");
                        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                        setFontSize(tv);

                        tv.setMaxEms(10);
                        tv.setMinEms(2);
                        tv.setSingleLine();
                        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        tv.setMarqueeRepeatLimit(-1);
                        tr.addView(tv);
                    }
                }

                // Shading follows the header position j, so the first, third and fifth columns and
                // so on are grey; a header that added no cell leaves nothing to shade.
                if(j % 2 == 0 && tv != null) {
                    tv.setBackgroundColor(Color.parseColor("#4A4A4A"));
                }

                // The listener carries its own FileRow, so a click does not depend on where the
                // row sits in the table.
                tr.setOnClickListener(new TableRowClickListener(listFileRow.get(i)));
            }
            layoutTabela.addView(tr);
        }
    }

    /**
     * Opens the row editor for one table row, finding that row again in listFileRow by FileRow
     * equality at click time.
     */
    class TableRowClickListener implements View.OnClickListener {
        FileRow fileRow;
        public TableRowClickListener(FileRow fileRow) { this.fileRow = fileRow; }

        public void onClick(View v) {
            // The editor indexes its own list without "U" and "D" rows, the same as listFileRow.
            int indexInListFileRow = listFileRow.indexOf(fileRow);
            RowEditorDialog rowEditorDialog = new RowEditorDialog(getContext(), listFileRowAll, activity, indexInListFileRow, LastItemsDialog.this);
            rowEditorDialog.show();
        }
    }
}
