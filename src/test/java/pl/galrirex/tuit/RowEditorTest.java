/*
 * Opens the row editor from the edit menu on rows written to dane.txt and checks the fields it
 * shows and the file after each change. The editor starts on the last row of the file; Next steps
 * toward the start of the file and Prev back toward its end. change clicks a button that saves in
 * the background and waits until the editor's progress dialog field stops showing. Rows with
 * status D or U are not browsed, an edited row with status S becomes E, and a deleted row is
 * marked D in place rather than removed.
 */
package pl.galrirex.tuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.galrirex.thermalprinter.PrintPreviewActivity;

@RunWith(TuitTestRunner.class)
public class RowEditorTest {

    /** A data file line: id;status;date;number;textI;textII;textIglobal;textIIglobal;created;grid. */
    static String row(int id, String status, String texts) {
        // The id doubles as the day and as the number's hundreds, so id 3 gives day 03 and number
        // 300. The last field repeats the id and picks the button whose settings apply. An id
        // above 9 would produce an invalid date. texts must hold four ';'-joined fields.
        return id + ";" + status + ";2024-01-0" + id + ";" + id + "00;" + texts + ";2024-01-0" + id + " 10:00:00;" + id;
    }

    static File data() {
        return new File(AppHarness.dir(), "dane.txt");
    }

    static void write(String... rows) throws Exception {
        // Lines are joined with newlines plus a final newline, which matches what the app writes
        // back.
        FileUtils.writeStringToFile(data(), String.join("\n", rows) + "\n", StandardCharsets.UTF_8);
    }

    static String read() throws Exception {
        return FileUtils.readFileToString(data(), StandardCharsets.UTF_8);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Clicks a button of the editor that runs MakeChangeTask and waits for it to end. */
    static void change(RowEditorDialog editor, int id) {
        editor.findViewById(id).performClick();
        // The editor's dialog field is the one watched, not the editor itself, so the wait ends
        // when the background save has finished.
        AppHarness.waitFor(() -> !editor.dialog.isShowing());
    }

    static Dialog waitForDialog(Class<?> type) {
        AppHarness.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static Intent waitForActivity() {
        // A one-element array lets the lambda store the intent it pops, since each call to
        // getNextStartedActivity removes it.
        Intent[] next = new Intent[1];
        AppHarness.waitFor(() -> (next[0] = shadowOf(AppHarness.app()).getNextStartedActivity()) != null);
        return next[0];
    }

    static RowEditorDialog openEditor(MainActivity main) {
        main.onOptionsItemSelected(main.editMenuItem);
        return (RowEditorDialog) waitForDialog(RowEditorDialog.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editMenuBrowsesEditsDeletesFiltersAndReportsRows() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        // Row 3 is last, so the editor opens on it. Its third text field holds the @foto tag.
        write(row(1, "S", "a1;b1;g1;h1"), row(2, "N", "a2;b2;g2;h2"), row(3, "S", "a3;b3;@foto(X 1);h3"));
        BufferedImage picture = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        // Pixels get varying values so the photo is not a blank image.
        for (int i = 0; i < 1600; i++) {
            picture.setRGB(i % 40, i / 40, i * 7919);
        }
        // PNG data is saved under a .jpg name in the folder above the data folder, where @foto(X
        // 1) leads.
        ImageIO.write(picture, "png", new File(AppHarness.dir().getParentFile(), "X_1.jpg"));
        FileUtils.writeStringToFile(new File(AppHarness.dir(), "wz.html"), "<p>[Pole1]</p>", StandardCharsets.UTF_8);
        // Row 3's last field is 3, so button 3's templates apply. [Pole1] is replaced by the row's
        // field 1, "a3".
        AppHarness.prefs().edit().putString("ust_btn3patternfilereport", "wz.html")
                .putString("ust_btn3patternthermalprintfilereport", "wz.html").commit();

        RowEditorDialog editor = openEditor(main);
        assertEquals("2024-01-03", text(editor, R.id.editTextIButtonDialogDate));
        assertEquals("300", text(editor, R.id.editTextButtonNumber));

        // The row's document in the browser, by e-mail and on the thermal printer.
        editor.findViewById(R.id.imageButtonOneRowReport).performClick();
        // The view intent comes wrapped in a chooser, so it is taken from EXTRA_INTENT.
        assertEquals(Intent.ACTION_VIEW, waitForActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        editor.findViewById(R.id.imageButtonOneRowEditEmail).performClick();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, waitForActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        editor.findViewById(R.id.imageButtonPrintThis).performClick();
        Intent print = waitForActivity();
        assertEquals(PrintPreviewActivity.class.getName(), print.getComponent().getClassName());
        assertTrue(print.getStringExtra("html").contains("<p>a3</p>"));

        // The @foto row offers its photo.
        View photo = editor.findViewById(R.id.ImageButtonOneRowShootPicture);
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        waitForDialog(FotoDialog.class).dismiss();

        // Prev stays on the newest row; Next goes back in the file.
        editor.findViewById(R.id.buttonPrev).performClick();
        // Prev has no newer row to move to, so the editor stays where it is.
        assertEquals("2024-01-03", text(editor, R.id.editTextIButtonDialogDate));
        editor.findViewById(R.id.buttonNext).performClick();
        assertEquals("2024-01-02", text(editor, R.id.editTextIButtonDialogDate));
        // Row 2 has no @foto tag, so the photo button is hidden.
        assertEquals(View.GONE, photo.getVisibility());
        type(editor, R.id.editTextITextFromButtonSettings, "a2x");
        change(editor, R.id.buttonChangeButtonDialog);
        editor.findViewById(R.id.buttonNext).performClick();
        type(editor, R.id.editTextITextFromButtonSettings, "a1x");
        type(editor, R.id.editTextButtonNumber, "150");
        change(editor, R.id.buttonChangeButtonDialog);
        // Row 1 was S and becomes E, with its number and field 1 changed. Row 2 was N and keeps N
        // after its edit. The creation timestamps stay as they were.
        assertEquals(String.join("\n", "1;E;2024-01-01;150;a1x;b1;g1;h1;2024-01-01 10:00:00;1", row(2, "N", "a2x;b2;g2;h2"),
                row(3, "S", "a3;b3;@foto(X 1);h3"), ""), read());

        change(editor, R.id.buttonDeleteRow);
        // Deleting row 1 keeps its line and only sets its status to D; the editor then shows the
        // next remaining row, row 2.
        assertTrue(read().startsWith("1;D;2024-01-01;150;a1x;"));
        assertEquals("2024-01-02", text(editor, R.id.editTextIButtonDialogDate));
        editor.findViewById(R.id.buttonPrev).performClick();
        assertEquals("2024-01-03", text(editor, R.id.editTextIButtonDialogDate));

        // The filter panel slides open, narrows the rows by text and closes.
        editor.findViewById(R.id.layout_main).performClick();
        // Tapping the main layout toggles the filter panel, and the arrow turns up while the panel
        // is open.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layout_content).getVisibility());
        assertEquals(R.drawable.arrow_up, shadowOf(((ImageView) editor.findViewById(R.id.imageViewArrow)).getDrawable()).getCreatedFromResId());
        type(editor, R.id.editTextFilterField1, "a2");
        editor.findViewById(R.id.buttonFilterData).performClick();
        AppHarness.waitFor(() -> text(editor, R.id.textViewFilterTitle).equals("Filtr aktywny"));
        // Only row 2 matches "a2"; filtering shows it and closes the panel.
        assertEquals("2024-01-02", text(editor, R.id.editTextIButtonDialogDate));
        assertEquals(View.GONE, editor.findViewById(R.id.layout_content).getVisibility());
        editor.findViewById(R.id.buttonPrev).performClick();
        // With one match, Prev has nowhere to go.
        assertEquals("2024-01-02", text(editor, R.id.editTextIButtonDialogDate));
    }

    @Test
    public void numberFollowsTheDecimalSettingsAndABadNumberOrDateIsNotSaved() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        // Two decimals with a comma, so 1234 shows as 12,34.
        AppHarness.prefs().edit().putString("ust_whereseparator", "2").putString("ust_whichseparator", ",").commit();
        String line = "7;S;2024-01-07;1234;a;b;g;h;2024-01-07 10:00:00;1";
        write(line);
        RowEditorDialog editor = openEditor(main);
        assertEquals("12,34", text(editor, R.id.editTextButtonNumber));
        editor.findViewById(R.id.buttonPlusPlus).performClick();
        editor.findViewById(R.id.buttonMinus).performClick();
        // Here PlusPlus adds a whole unit and Minus takes away one hundredth: 12,34 + 1,00 - 0,01
        // = 13,33.
        assertEquals("13,33", text(editor, R.id.editTextButtonNumber));

        type(editor, R.id.editTextButtonNumber, "13,3x");
        editor.findViewById(R.id.buttonChangeButtonDialog).performClick();
        assertTrue(ShadowToast.showedToast("Niepoprawny format numeru!"));
        type(editor, R.id.editTextButtonNumber, "13,33");
        // The date must be written as year-month-day with dashes; this form is refused.
        type(editor, R.id.editTextIButtonDialogDate, "7.01.2024");
        editor.findViewById(R.id.buttonChangeButtonDialog).performClick();
        assertTrue(ShadowToast.showedToast("Pole z datą ma niepoprawny format. Nie można zapisać tych danych. Popraw pole z datą."));
        // Neither refused save touched the file.
        assertEquals(line + "\n", read());

        type(editor, R.id.editTextIButtonDialogDate, "2024-01-08");
        change(editor, R.id.buttonChangeButtonDialog);
        // 13,33 is stored back as 1333 hundredths, the date field changes and the status becomes
        // E.
        assertEquals("7;E;2024-01-08;1333;a;b;g;h;2024-01-07 10:00:00;1\n", read());
    }

    @Test
    public void aPhotoTagWithoutItsBracketOrNonNumericDecimalPlacesStillShowTheRow() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        // A non-numeric decimal setting still shows the row, with the number as stored: 100.
        AppHarness.prefs().edit().putString("ust_whereseparator", "dwa").commit();
        write(row(1, "S", "a;b;@foto(X 1;h"));
        RowEditorDialog editor = openEditor(main);
        assertEquals("100", text(editor, R.id.editTextButtonNumber));
        assertEquals("@foto(X 1", text(editor, R.id.editTextTXT1FromGeneralSettings));
        // A @foto( with no closing bracket is shown as text but offers no photo button.
        assertEquals(View.GONE, editor.findViewById(R.id.ImageButtonOneRowShootPicture).getVisibility());
    }

    @Test
    public void noDataNoMatchAndDeletingTheLastRow() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        main.onOptionsItemSelected(main.editMenuItem);
        // With no data file yet, the menu shows this toast and opens no editor.
        assertTrue(ShadowToast.showedToast("Nie zapisano jeszcze żadnych danych w pliku tekstowym."));
        write(row(1, "D", "a;b;g;h"), row(2, "U", "a;b;g;h"));
        main.onOptionsItemSelected(main.editMenuItem);
        // A file holding only D and U rows gives the "no data to browse" toast instead.
        AppHarness.waitFor(() -> ShadowToast.showedToast("Brak danych do przejrzenia."));

        write(row(3, "S", "a;b;g;h"));
        RowEditorDialog editor = openEditor(main);
        type(editor, R.id.editTextFilterField1, "zzz");
        editor.findViewById(R.id.buttonFilterData).performClick();
        AppHarness.waitFor(() -> ShadowToast.showedToast("Brak danych odpowiadającym takim warunkom."));
        // A filter with no match shows a toast and leaves the current row displayed.
        assertEquals("2024-01-03", text(editor, R.id.editTextIButtonDialogDate));

        change(editor, R.id.buttonDeleteRow);
        assertFalse(editor.isShowing());
        assertTrue(ShadowToast.showedToast("Nie ma żadnych danych do edycji"));
        // Deleting the only row closes the editor, shows the "nothing to edit" toast and marks the
        // row D.
        assertEquals(row(3, "D", "a;b;g;h") + "\n", read());
    }
}
