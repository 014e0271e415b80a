/*
 * Tests the last-entries view in both table and list modes. open seeds five rows, stores the
 * count, the display mode and three column tags, and then picks the menu item. Each test then
 * waits for the resulting dialog and reads its text through texts. It taps a row, uses editor to
 * confirm which row opened, and deletes it through delete. After each deletion the view must
 * refill, so the next older live row takes the freed place.
 */
package pl.galrirex.tuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.galrirex.tuit.RowEditorTest.read;
import static pl.galrirex.tuit.RowEditorTest.row;
import static pl.galrirex.tuit.RowEditorTest.text;
import static pl.galrirex.tuit.RowEditorTest.waitForDialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TuitTestRunner.class)
public class LastItemsTest {

    /** The texts shown in a view and its children, each followed by "|". */
    static String texts(View view) {
        // The TextView check comes first, so a Button or EditText (both TextView subclasses) gives
        // its own text and is not searched further.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        String all = "";
        // The ViewGroup check sits in the loop condition, so a plain View that is neither kind
        // adds nothing and returns "". Table cells carry a trailing space, so a cell reads as "a5
        // |".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }

    /** Rows 2..5 (4 is new), with row 1 deleted, each with a [Kwota] parameter; opens the last entries. */
    static MainActivity open(String count, boolean list) throws Exception {
        MainActivity main = AppHarness.startMain().get();
        RowEditorTest.write(row(1, "D", "a1;b1;[Kwota]11;h1"), row(2, "S", "a2;b2;[Kwota]22;h2"), row(3, "S", "a3;b3;[Kwota]33;h3"),
                row(4, "N", "a4;b4;[Kwota]44;h4"), row(5, "S", "a5;b5;[Kwota]55;h5"));
        // The preferences are committed before the menu item is picked, because the dialog reads
        // the count (stored as a string), the mode flag and the column tags when it opens.
        AppHarness.prefs().edit().putString("ust_last_items_count", count).putBoolean("b_ust_last_items_mode_list", list)
                .putString("ust_last_items_columns", "[PoleData],[Pole1],[Kwota]").commit();
        main.onOptionsItemSelected(main.lastItemsMenuItem);
        return main;
    }

    /**
     * Waits for the row editor and checks its date field, which proves which row the tap opened.
     */
    static RowEditorDialog editor(String date) {
        RowEditorDialog editor = (RowEditorDialog) waitForDialog(RowEditorDialog.class);
        assertEquals(date, text(editor, R.id.editTextIButtonDialogDate));
        return editor;
    }

    /** Deletes the row open in the editor and closes it. */
    static void delete(RowEditorDialog editor) {
        // Closing the editor after the delete button is what refreshes the open last-entries view;
        // the first test's existing comment relies on this.
        RowEditorTest.change(editor, R.id.buttonDeleteRow);
        editor.findViewById(R.id.buttonCancelButtonDialog).performClick();
    }

    @Test
    public void lastItemsTableOpensTheTappedRowAndItsSettingsReopenTheView() throws Exception {
        // A count of "3" in table mode shows the three newest live rows (5, 4, 3), newest first,
        // under a header row of column names. Row 1 is left out.
        open("3", false);
        LastItemsDialog dialog = (LastItemsDialog) waitForDialog(LastItemsDialog.class);
        TableLayout table = (TableLayout) dialog.findViewById(R.id.tableLayoutLastItems);
        assertEquals("PoleData |Pole1 |Kwota |2024-01-05 |a5 |55 |2024-01-04 |a4 |44 |2024-01-03 |a3 |33 |", texts(table));

        // Child 0 is the header row, so child 3 is the third data row, row 3.
        table.getChildAt(3).performClick();
        delete(editor("2024-01-03"));
        // The deleted row stays in storage; only its flag changes from S to D.
        assertTrue(read().contains(row(3, "D", "a3;b3;[Kwota]33;h3")));
        // The closed editor refreshed the table: row 3 left it and row 2 came in.
        assertEquals("PoleData |Pole1 |Kwota |2024-01-05 |a5 |55 |2024-01-04 |a4 |44 |2024-01-02 |a2 |22 |", texts(table));
        // After the refresh, child 2 is the second data row, which is still row 4.
        table.getChildAt(2).performClick();
        editor("2024-01-04").findViewById(R.id.buttonCancelButtonDialog).performClick();

        dialog.findViewById(R.id.buttonSettingsLastItemDialog).performClick();
        LastItemsConfigurationDialog settings = (LastItemsConfigurationDialog) waitForDialog(LastItemsConfigurationDialog.class);
        ListView names = (ListView) settings.findViewById(R.id.listViewLastItemsConfiguration);
        // The settings list offers seven column names. Position 6 is the [Kwota] parameter found
        // in the rows and position 1 is PoleNumer.
        assertEquals(7, names.getAdapter().getCount());
        assertEquals("Kwota|", texts(names.getAdapter().getView(6, null, names)));
        ViewGroup number = (ViewGroup) names.getAdapter().getView(1, null, names);
        assertEquals("PoleNumer|", texts(number));
        // Clicking the entry's first child selects that column. On save, the column is appended
        // after the three already stored.
        number.getChildAt(0).performClick();
        settings.findViewById(R.id.buttonSaveLastItemsConfigurationDialog).performClick();
        assertEquals("[PoleData],[Pole1],[Kwota],[PoleNumer]", AppHarness.prefs().getString("ust_last_items_columns", ""));
        // Saving closes the old dialog and shows a new one, whose header and rows gain the new
        // column in last place.
        LastItemsDialog reopened = (LastItemsDialog) waitForDialog(LastItemsDialog.class);
        assertFalse(dialog.isShowing());
        assertTrue(texts(reopened.findViewById(R.id.tableLayoutLastItems)).startsWith("PoleData |Pole1 |Kwota |PoleNumer |2024-01-05 |a5 |55 |500 |"));
    }

    @Test
    public void lastItemsListShowsTheCountNewestFirstAndOpensTheTappedRow() throws Exception {
        // List mode with a count of "2" gives exactly two entries. Each entry shows, for every
        // column, a "name: " label followed by its value.
        open("2", true);
        LastItemsListDialog dialog = (LastItemsListDialog) waitForDialog(LastItemsListDialog.class);
        ListView list = (ListView) dialog.findViewById(R.id.listViewLastItems);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("PoleData: |2024-01-05|Pole1: |a5|Kwota: |55|", texts(list.getAdapter().getView(0, null, list)));

        // Position 1 is the second newest live row, row 4.
        list.performItemClick(null, 1, 0);
        delete(editor("2024-01-04"));
        assertTrue(read().contains(row(4, "D", "a4;b4;[Kwota]44;h4")));
        // The list is looked up again from the dialog after the editor closes. Position 1 then
        // holds row 3, because row 4 is now deleted.
        list = (ListView) dialog.findViewById(R.id.listViewLastItems);
        assertEquals("PoleData: |2024-01-03|Pole1: |a3|Kwota: |33|", texts(list.getAdapter().getView(1, null, list)));
        list.performItemClick(null, 1, 0);
        editor("2024-01-03");
    }
}
