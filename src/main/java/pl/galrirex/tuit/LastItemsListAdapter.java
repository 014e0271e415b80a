/*
 * Adapts the recent file rows to a ListView, newest row first, with one block per row and a
 * "Header: value" line for each configured column. getView counts the position back from the end
 * of the full backing list. getCount caps the visible count at the "ust_last_items_count"
 * preference, so only the newest rows can be reached. Column values come either from fixed FileRow
 * fields or from the parameters parsed out of the row's four text fields. setNewList swaps the
 * backing contents and triggers a redraw.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LastItemsListAdapter extends ArrayAdapter<FileRow>{
    private final Context context;
    ArrayList<String> listHeaders;
    SharedPreferencesWithSubString pref;

    public LastItemsListAdapter(Context context, ArrayList<FileRow> listFileRow, ArrayList<String> listHeaders) {
        // The resource id -1 is never inflated, because getView builds every view itself; the row
        // list becomes the adapter's backing list.
        super(context, -1, listFileRow);

        this.context = context;
        this.listHeaders = listHeaders;
        pref = new SharedPreferencesWithSubString(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // A new view tree is built on each call and convertView is not reused, so no state carries
        // over between rows.
        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.VERTICAL);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT , AbsListView.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);

        // elementy wyświetlane od najnowszego
        FileRow fileRow = getItem(super.getCount() - (position + 1));

        // fileRow above is counted from the end using super.getCount(), which is the full list
        // size, not the capped getCount(). With 30 rows, position 0 shows index 29 and position 19
        // shows index 10.
        for(int i=0; i < listHeaders.size(); ++i) {

            LinearLayout lRow = new LinearLayout(context);
            lRow.setOrientation(LinearLayout.HORIZONTAL);
            lRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT));

            TextView tv = new TextView(context);
            tv.setText(listHeaders.get(i) + ": ");
            tv.setTextAppearance(context, android.R.style.TextAppearance_Small);

            // ustawienie czcionki
            int fontSize = 0;
            // fontSize starts at 0, so a size that cannot be parsed leaves the text appearance
            // size in place; zero or negative values do the same.
            try {
                fontSize = Integer.parseInt(pref.getString("ust_last_items_font_size", "12"));
            } catch (Exception e) { }
            if(fontSize > 0)
                tv.setTextSize(fontSize);

            lRow.addView(tv);

            tv = new AlwaysMarqueeTextView(context);
            tv.setTextAppearance(context, android.R.style.TextAppearance_Small);
            tv.setSingleLine();
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv.setMarqueeRepeatLimit(-1);
            // The value starts empty, so a custom header with no matching parameter shows only its
            // label.
            tv.setText("");

            // ustawienie czcionki
            try {
                // This parse repeats the first one; if it fails, fontSize keeps the value from the
                // label.
                fontSize = Integer.parseInt(pref.getString("ust_last_items_font_size", "12"));
            } catch (Exception e) { }
            if(fontSize > 0)
                tv.setTextSize(fontSize);

            lRow.addView(tv);

            // search string has been parametrized and searched for map containing all parameters to be replaced
            OneRowReport.SzukajResult result = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(fileRow.textIFromButtonSettings, getContext()), false, pref.getString("ust_additional_parameters_for_use", null), false);
            // Only the first parse call, the one on textIFromButtonSettings, gets the
            // additional-parameters preference. All four calls are repeated for every header line.
            OneRowReport.SzukajResult resultIIFromButtonSettings = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(fileRow.textIIFromButtonSettings, getContext()), false, null, false);
            OneRowReport.SzukajResult resultIFromGlobalSettings = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(fileRow.textIFromGlobalSettings, getContext()), false, null, false);
            OneRowReport.SzukajResult resultIIFromGlobalSettings = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(fileRow.textIIFromGlobalSettings, getContext()), false, null, false);

            // Results are appended to keyList and keyListWithoutFormat in the same order, which
            // the index lookup below depends on. Later map entries replace earlier ones with equal
            // keys.
            result.keyList.addAll(resultIIFromButtonSettings.keyList);
            result.keyList.addAll(resultIFromGlobalSettings.keyList);
            result.keyList.addAll(resultIIFromGlobalSettings.keyList);
            result.keyListWithoutFormat.addAll(resultIIFromButtonSettings.keyListWithoutFormat);
            result.keyListWithoutFormat.addAll(resultIFromGlobalSettings.keyListWithoutFormat);
            result.keyListWithoutFormat.addAll(resultIIFromGlobalSettings.keyListWithoutFormat);
            result.map.putAll(resultIIFromButtonSettings.map);
            result.map.putAll(resultIFromGlobalSettings.map);
            result.map.putAll(resultIIFromGlobalSettings.map);

            if(listHeaders.get(i).equals("PoleData"))
                tv.setText(fileRow.date);
            else if(listHeaders.get(i).equals("PoleNumer"))
                tv.setText(fileRow.buttonNumber + " ");
            else if(listHeaders.get(i).equals("Pole1"))
                tv.setText(fileRow.textIFromButtonSettings);
            else if(listHeaders.get(i).equals("Pole2"))
                tv.setText(fileRow.textIIFromButtonSettings);
            else if(listHeaders.get(i).equals("Pole3"))
                tv.setText(fileRow.textIFromGlobalSettings);
            else if(listHeaders.get(i).equals("Pole4"))
                tv.setText(fileRow.textIIFromGlobalSettings);
            else {
                // dla wierszy edytowalnych - sprawdzamy czy jest dodatkowa parametryzacja
                int index = result.keyListWithoutFormat.indexOf("[" + listHeaders.get(i) + "]");
                // Header X matches "[X]" in keyListWithoutFormat, and the same index in keyList
                // gives the key of its value.
                if (index > -1) {
                    String value = result.map.get(result.keyList.get(index));

                    tv.setText(value);
                }

            }
            v.addView(lRow);
            v.setBackgroundColor(Color.parseColor("#222222"));
        }
        return v;
    }

    @Override
    public int getCount() {
        // An unset preference means 20 and a non-integer one means 50. The result is capped at the
        // list size, so a count of 20 over 5 rows gives 5.
        int count = tryParseInt(pref.getString("ust_last_items_count", "20"))
                    ? Integer.parseInt(pref.getString("ust_last_items_count", "20")) : 50; // zdefiniowano w konfiguracji lub domyslnie
        if(count > super.getCount()) count = super.getCount();
        Log.v("COUNT", "LISTVIEW COUNT: " + count);
        return count;
    }

    boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * ArrayAdapter's clear and addAll work on its backing list, which is the list passed to the
     * constructor, so that list is emptied and refilled too.
     */
    public void setNewList(ArrayList<FileRow> listFileRowArg) {
        this.clear();
        this.addAll(listFileRowArg);
        this.notifyDataSetChanged();
    }
}
