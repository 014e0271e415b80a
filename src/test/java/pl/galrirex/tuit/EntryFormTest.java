package pl.galrirex.tuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

/** Jobs 4, 5, 6 and 28: the entry form from a button of the running main screen. */
@RunWith(TuitTestRunner.class)
public class EntryFormTest {

    @Test
    public void aClickOpensTheFilledFormAndOkAppendsTheRow() throws Exception {
        start("ust_whereseparator", "2", "ust_documentpattern", "FV/*/2024", "ust_counterdocument", "7",
                "ust_btn1txtI", "Nr @KolejnyNumerDowodu [kwota]123[slownie]@slownie(kwota)",
                "ust_btn1txtII", "[a]7[b]2[suma=a+b]0[kwota{,2}]1250",
                "ust_txt1", "[d]@date[termin]@dodajDni(d,20)", "ust_txt2", "[stan]@if({a}>9?duzo:malo)");
        AppHarness.prefs().edit().putInt("ust_btn1number", 1234).commit();
        ButtonDialog form = open(1);
        assertEquals("Nr FV/8/2024 [kwota]123[slownie]@slownie(kwota)", text(form.editTextITextFromButtonSettings));
        assertEquals("[a]7[b]2[suma=a+b]9[kwota{,2}]1250", text(form.editTextIITextFromButtonSettings));
        assertEquals("12,34", text(form.editTextButtonNumber));

        // +/- move the last decimal place, ++/-- a whole unit
        click(form, R.id.buttonPlus);
        click(form, R.id.buttonPlusPlus);
        assertEquals("13,35", text(form.editTextButtonNumber));

        // the parameter editor: a formula follows its operands, ++ of a {,2} field adds one unit
        focus(form.editTextIITextFromButtonSettings);
        EditParametersDialog editor = (EditParametersDialog) ShadowDialog.getLatestDialog();
        editor.listEditText.get(0).getEditText().setText("10");
        assertEquals("12", text(editor.listEditText.get(2).getEditText()));
        button(editor.listEditText.get(3), "++").performClick();
        click(editor, R.id.buttonSaveChangeParametrs);
        assertEquals("[a]10[b]2[suma=a+b]12[kwota{,2}]1350", text(form.editTextIITextFromButtonSettings));

        focus(form.editTextDate);
        pick(2024, 3, 20, -1, 0);
        assertEquals("2024-03-20", text(form.editTextDate));

        click(form, R.id.buttonOKButtonDialog);
        String[] row = lines("dane.txt").get(0).split(";");
        assertEquals("N|2024-03-20|1335|Nr FV/8/2024 [kwota]123[slownie]sto dwadzieścia trzy"
                        + "|[a]10[b]2[suma=a+b]12[kwota{,2}]1350|[d]2024-03-15[termin]2024-04-04|[stan]duzo",
                String.join("|", java.util.Arrays.copyOfRange(row, 1, 8)));
        assertEquals("1", row[9]);
        assertEquals("8", AppHarness.prefs().getString("ust_counterdocument", ""));
        assertFalse(form.isShowing());
    }

    @Test
    public void aWrongDateIsRefusedAndCancelClosesWithoutARow() throws Exception {
        start("ust_btn1txtI", "x");
        ButtonDialog form = open(1);
        click(form, R.id.buttonCancelButtonDialog);
        assertFalse(form.isShowing());

        form = open(1);
        form.editTextDate.setText("2024-3-20");
        click(form, R.id.buttonOKButtonDialog);
        assertTrue(ShadowToast.showedToast("Pole z datą ma niepoprawny format. Nie można zapisać tych danych. Popraw pole z datą."));
        assertFalse(new File(AppHarness.dir(), "dane.txt").exists());
    }

    // ---- helpers ----

    /** Main screen up, every setting the buttons ask for filled, then the given settings. */
    static void start(String... settings) {
        AppHarness.startMain();
        SharedPreferences.Editor editor = AppHarness.prefs().edit();
        for (String key : MainActivity.prefList) {
            if (AppHarness.prefs().getString(key, "").isEmpty()) {
                editor.putString(key, "-");
            }
        }
        editor.putString("ust_data", "2024-03-15");
        for (int i = 0; i < settings.length; i += 2) {
            editor.putString(settings[i], settings[i + 1]);
        }
        editor.commit();
    }

    static ButtonDialog open(int button) {
        MainActivity.buttons[button - 1].performClick();
        idle();
        return (ButtonDialog) ShadowDialog.getLatestDialog();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    static void focus(View view) {
        view.requestFocus();
        idle();
    }

    static Button button(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.equals(text((Button) child))) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The user's pick in the open date(-time) picker: a tap on the day, the time when hour >= 0, then OK. */
    static void pick(int year, int month, int day, int hour, int minute) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        CalendarView calendar = (CalendarView) ((MaterialCalendarView) picker.findViewById(R.id.date_picker)).getChildAt(0);
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        tap.onSelectedDayChange(calendar, year, month - 1, day);
        if (hour >= 0) {
            TimePicker time = picker.findViewById(R.id.time_picker);
            time.setHour(hour);
            time.setMinute(minute);
        }
        picker.findViewById(R.id.date_time_set).performClick();
        idle();
        assertFalse(picker.isShowing());
    }

    static List<String> lines(String name) throws Exception {
        return FileUtils.readLines(new File(AppHarness.dir(), name), StandardCharsets.UTF_8);
    }
}
