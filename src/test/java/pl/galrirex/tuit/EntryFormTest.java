/*
 * Drives the entry form that a main-screen button opens, in a running app under Robolectric. Each
 * test calls start to bring up MainActivity and write the button settings, then open to click a
 * button and take its ButtonDialog. The other helpers click, focus, run the main looper and answer
 * the date picker; each is needed because clicks post work that only runs when the looper idles.
 * Results are checked in the form's fields, in saved preferences and in the semicolon-separated
 * files that lines reads back from the app folder.
 */
package pl.galrirex.tuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

/** The entry form from a button of the running main screen. */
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
        // The formula field is computed as the form opens: suma = 7 + 2 = 9.
        assertEquals("[a]7[b]2[suma=a+b]9[kwota{,2}]1250", text(form.editTextIITextFromButtonSettings));
        assertEquals("12,34", text(form.editTextButtonNumber));

        // +/- move the last decimal place, ++/-- a whole unit
        click(form, R.id.buttonPlus);
        // Plus adds 0,01 to 12,34 and plus-plus adds 1, which gives 13,35.
        click(form, R.id.buttonPlusPlus);
        assertEquals("13,35", text(form.editTextButtonNumber));

        // the parameter editor: a formula follows its operands, ++ of a {,2} field adds one unit
        focus(form.editTextIITextFromButtonSettings);
        EditParametersDialog editor = (EditParametersDialog) ShadowDialog.getLatestDialog();
        // Setting a to 10 recomputes suma at index 2 as 10 + 2 = 12. Plus-plus on the {,2} field
        // at index 3 adds one whole unit: 1250 becomes 1350.
        editor.listEditText.get(0).getEditText().setText("10");
        assertEquals("12", text(editor.listEditText.get(2).getEditText()));
        button(editor.listEditText.get(3), "++").performClick();
        click(editor, R.id.buttonSaveChangeParametrs);
        assertEquals("[a]10[b]2[suma=a+b]12[kwota{,2}]1350", text(form.editTextIITextFromButtonSettings));

        focus(form.editTextDate);
        // The month is passed 1-based; pick converts it for CalendarView.
        pick(2024, 3, 20, -1, 0);
        assertEquals("2024-03-20", text(form.editTextDate));

        click(form, R.id.buttonOKButtonDialog);
        String[] row = lines("dane.txt").get(0).split(";");
        // The row holds the picked date and the number 1335 without its comma. @slownie spells out
        // 123, @date takes ust_data 2024-03-15, and adding 20 days gives 2024-04-04. The condition
        // sees a = 10 > 9, so it gives duzo.
        assertEquals("N|2024-03-20|1335|Nr FV/8/2024 [kwota]123[slownie]sto dwadzieścia trzy"
                        + "|[a]10[b]2[suma=a+b]12[kwota{,2}]1350|[d]2024-03-15[termin]2024-04-04|[stan]duzo",
                String.join("|", Arrays.copyOfRange(row, 1, 8)));
        assertEquals("1", row[9]);
        // The document counter advanced from 7 to 8 when the row was saved.
        assertEquals("8", AppHarness.prefs().getString("ust_counterdocument", ""));
        assertFalse(form.isShowing());
    }

    @Test
    public void aWrongDateIsRefusedAndCancelClosesWithoutARow() throws Exception {
        start("ust_btn1txtI", "x");
        ButtonDialog form = open(1);
        // no decimal places set: no whole-unit steps
        assertEquals(View.GONE, form.findViewById(R.id.buttonPlusPlus).getVisibility());
        click(form, R.id.buttonCancelButtonDialog);
        assertFalse(form.isShowing());

        form = open(1);
        // The month and day need two digits each. The save is refused with a toast, and dane.txt
        // is never created.
        form.editTextDate.setText("2024-3-20");
        click(form, R.id.buttonOKButtonDialog);
        assertTrue(ShadowToast.showedToast("Pole z datą ma niepoprawny format. Nie można zapisać tych danych. Popraw pole z datą."));
        assertFalse(new File(AppHarness.dir(), "dane.txt").exists());
    }

    @Test
    public void deviceTagsComeFromTheWifiScanTheLocationFixAndThePhone() {
        start("ust_btn1txtI", "@wifi|@lokalizacja|@lat(1,2,4)|@IMEI");
        WifiManager wifi = (WifiManager) AppHarness.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Biuro", "", "", 0, 0),
                ShadowScanResult.newInstance("Dom", "", "", 0, 0)));
        // The scan results are delivered by broadcast, the location fix by simulated update and
        // the device id by the phone service. The idle that follows lets the receivers and
        // listeners store them before the form expands the tags.
        AppHarness.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        shadowOf((LocationManager) AppHarness.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf((TelephonyManager) AppHarness.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        idle();
        try {
            assertEquals("Biuro  Dom |52.2297,21.0122|522|356938035643809", text(open(1).editTextITextFromButtonSettings));
        } finally {
            // These static fields keep the scan and the fix between tests, so they are set back
            // even if the assertion fails.
            WifiReceiver.list = "BRAK SIECI WIFI";
            MyLocationListener.lokalizacja = null;
        }
    }

    @Test
    public void theSimplifiedViewEditsThroughItsShortButtons() throws Exception {
        // The simplified view shows only the [b] field of the first text, with its value 2 on the
        // short button. The second text has no such setting, so its label is [].
        start("ust_btn1txtI", "[a]1[b]2", "ust_btn1txtII", "Uwagi", "ust_btn1field1_simplified_view_parameter", "[b]");
        AppHarness.prefs().edit().putBoolean("b_ust_btn1is_simplified_view", true).commit();
        ButtonDialog form = open(1);
        assertEquals("[b]", text(form.textViewITextFromButtonSettingsShort));
        assertEquals("2", text(form.buttonITextFromButtonSettingsShort));
        assertEquals("[]", text(form.textViewIITextFromButtonSettingsShort));

        click(form, R.id.buttonIITextFromButtonSettingsShort);
        // The second short button opens a plain text editor, whose save replaces the whole second
        // text.
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof EditorTextFieldsSimpleViewDialog);
        ((EditText) editor.findViewById(R.id.editTextEditorTextFields)).setText("Nowe uwagi");
        click(editor, R.id.buttonSaveEditorText);
        assertEquals("Nowe uwagi", text(form.buttonIITextFromButtonSettingsShort));

        click(form, R.id.buttonITextFromButtonSettingsShort);
        EditParametersDialog parameters = (EditParametersDialog) ShadowDialog.getLatestDialog();
        // The first short button opens the parameter editor with [b], entry 1, already focused.
        assertTrue(parameters.listEditText.get(1).hasFocus());
        parameters.listEditText.get(1).getEditText().setText("5");
        click(parameters, R.id.buttonSaveChangeParametrs);
        assertEquals("5", text(form.buttonITextFromButtonSettingsShort));

        click(form, R.id.imageButtonCheckOKButton);
        String[] row = lines("dane.txt").get(0).split(";");
        // The short edits reach the saved row: column 4 holds the first text, column 5 the second.
        assertEquals("[a]1[b]5", row[4]);
        assertEquals("Nowe uwagi", row[5]);
    }

    @Test
    public void theAccountingRowGoesToKPiRAndTheMonthSumsAreReadBackByTheNextForm() throws Exception {
        start("ust_btn2txtI", "[data]@date[nr]12[opis]Towar[kpir_p07]100[VAT_p10]23[PITwart_2]19", "ust_btn2txtII", "[dodatk_1]4",
                "sAccounting2FileName", "KPiR.txt", "sAccounting2DateField", "[data]", "sAccounting2NumberField", "[nr]",
                "sAccounting2Field1", "[opis]", "sAccounting2Field2", "[kontrahent]", "sAccounting2Field3", "[kpir_p07]",
                "sAccounting2Field4", "[kpir_p08]", "sAccounting2Field5", "5",
                "ust_btn3txtI", "[v]@VAT_p10[p]@PITwart_2[d]@dodatk_1[k]@VAT_p10(2024,3)[pm]@pmVAT_p10");
        AppHarness.prefs().edit().putBoolean("bAccounting2Enable", true).commit();
        click(open(2), R.id.buttonOKButtonDialog);
        String id = lines("dane.txt").get(0).split(";")[0];
        String[] kpir = lines("KPiR.txt").get(0).split(";");
        // The KPiR row starts with the dane.txt row id, followed by N, the date and number fields,
        // then fields 1 to 4 as name plus value. The [kontrahent] parameter is absent from the
        // texts, so it gets no value.
        assertEquals(id + "|N|2024-03-15|12|[opis]Towar|[kontrahent]|[kpir_p07]100|[kpir_p08]", String.join("|", Arrays.copyOfRange(kpir, 0, 8)));
        assertEquals("5", kpir[9]);

        // a second save adds to the kpir_p totals and overwrites the VAT values; a field of dodatk_ alone counts too
        ButtonDialog form = open(2);
        // The second text replaces the first, which drops [nr], [opis] and [PITwart_2]. The second
        // form text still holds [dodatk_1]4.
        form.editTextITextFromButtonSettings.setText("[data]2024-03-15[kpir_p07]50[VAT_p10]30");
        click(form, R.id.buttonOKButtonDialog);
        List<String> sums = lines("sumy.txt");
        // Both saves fall in 2024-03, so they share one line in sumy.txt.
        assertEquals(1, sums.size());
        MonthSummaryKPiR month = MonthSummaryKPiR.createNewMonthSummaryKPiR(sums.get(0));
        assertEquals(2024, month.getYear());
        assertEquals(3, month.getMonth());
        // kpir_p07 adds up: 100 + 50 = 150. VAT_p10 is overwritten with 30, and PITwart_2 keeps 19
        // from the first save.
        assertEquals(150, month.getP7());
        assertEquals(30, month.getListVAT()[0]);
        assertEquals(19, month.getListPITwart()[1]);
        assertEquals(4, month.getDodatkList()[0]);

        // Button 3 reads the month's sums back into its tags, and the [pm] tag gives 0.
        assertEquals("[v]30[p]19[d]4[k]30[pm]0", text(open(3).editTextITextFromButtonSettings));
    }

    @Test
    public void aLongClickOpensTheButtonSettingsAndSaveStoresWhatTheNextFormUses() {
        // A second text starting with ! leaves its field disabled in the settings dialog, and the
        // save keeps it unchanged.
        start("ust_btn1txtII", "!Zablokowany");
        MainActivity.buttons[0].performLongClick();
        idle();
        ButtonSettingsDialog settings = (ButtonSettingsDialog) ShadowDialog.getLatestDialog();
        assertFalse(settings.editTextIITextButtonSettings.isEnabled());
        settings.editTextITextButtonSettings.setText("Serwis [km]12");
        // a lone sign is no button number: the save is refused
        settings.editTextNumberButtonSettingsButton.setText("-");
        click(settings, R.id.buttonSaveButtonConfiguration);
        assertTrue(settings.isShowing());
        settings.editTextNumberButtonSettingsButton.setText("40");
        // Plus raises the number from 40 to 41.
        click(settings, R.id.buttonPlusButtonSettings);
        settings.accountingEnable.setChecked(true);
        settings.accountingFileName.setText("KPiR.txt");

        // accounting on needs an integer in field 5
        click(settings, R.id.buttonSaveButtonConfiguration);
        assertTrue(settings.isShowing());
        // After a refused save the stored number is still 1, not 41.
        assertEquals(1, AppHarness.prefs().getInt("ust_btn1number", 1));
        settings.accountingField5.setText("5");
        click(settings, R.id.buttonSaveButtonConfiguration);
        assertFalse(settings.isShowing());

        SharedPreferences prefs = AppHarness.prefs();
        assertEquals(41, prefs.getInt("ust_btn1number", 0));
        assertEquals("Serwis [km]12", prefs.getString("ust_btn1txtI", ""));
        assertEquals("!Zablokowany", prefs.getString("ust_btn1txtII", ""));
        assertTrue(prefs.getBoolean("bAccounting1Enable", false));
        assertEquals("5", prefs.getString("sAccounting1Field5", ""));
        ButtonDialog form = open(1);
        assertEquals("Serwis [km]12", text(form.editTextITextFromButtonSettings));
        // No decimal places are set here, so the number 41 is shown as it is.
        assertEquals("41", text(form.editTextButtonNumber));
    }

    @Test
    public void aHyphenInANameNeitherBreaksTheFormNorChangesTheFormulasOperator() {
        // The names e-mail and r-z contain hyphens. The formula still reads a+b, which gives 9,
        // and [e-mail] takes editor entry 0, so a is entry 1.
        start("ust_btn1txtI", "[e-mail]biuro[a]7[b]2[r-z=a+b]0");
        ButtonDialog form = open(1);
        assertEquals("[e-mail]biuro[a]7[b]2[r-z=a+b]9", text(form.editTextITextFromButtonSettings));
        focus(form.editTextITextFromButtonSettings);
        EditParametersDialog editor = (EditParametersDialog) ShadowDialog.getLatestDialog();
        editor.listEditText.get(1).getEditText().setText("10");
        click(editor, R.id.buttonSaveChangeParametrs);
        assertEquals("[e-mail]biuro[a]10[b]2[r-z=a+b]12", text(form.editTextITextFromButtonSettings));
    }

    @Test
    public void nonNumericDecimalPlacesShowThePlainNumberAndASemicolonKeepsTheColumns() throws Exception {
        // The separator dwa is not a number, so 1234 is shown without a comma.
        start("ust_whereseparator", "dwa", "ust_btn1txtI", "Uwagi");
        AppHarness.prefs().edit().putInt("ust_btn1number", 1234).commit();
        ButtonDialog form = open(1);
        assertEquals("1234", text(form.editTextButtonNumber));
        form.editTextITextFromButtonSettings.setText("Uwagi: a; b");
        click(form, R.id.buttonOKButtonDialog);
        String[] row = lines("dane.txt").get(0).split(";");
        assertEquals(10, row.length);
        // The semicolon in the text is saved as a comma, so splitting the row on semicolons still
        // gives 10 columns.
        assertEquals("Uwagi: a, b", row[4]);
    }

    @Test
    public void aLargeNumberKeepsItsLastDecimalPlace() throws Exception {
        start("ust_whereseparator", "2", "ust_btn1txtI", "x");
        AppHarness.prefs().edit().putInt("ust_btn1number", 20000001).commit();
        ButtonDialog form = open(1);
        // With two decimal places, 20000001 is shown as 200000,01, and plus raises only its last
        // place.
        assertEquals("200000,01", text(form.editTextButtonNumber));
        click(form, R.id.buttonPlus);
        assertEquals("200000,02", text(form.editTextButtonNumber));
    }

    @Test
    public void dateAndDateTimeFieldsOfTheParameterEditorOpenTheirPickers() {
        start("ust_btn1txtI", "[termin]2024-03-15[start]2024-03-15 08:30");
        ButtonDialog form = open(1);
        focus(form.editTextITextFromButtonSettings);
        EditParametersDialog editor = (EditParametersDialog) ShadowDialog.getLatestDialog();
        focus(editor.listEditText.get(0).getEditText());
        // The date field opens the date picker, and no hour is passed. The date-time field also
        // takes the time 17:45, and each pick is written back in its own format.
        pick(2024, 4, 2, -1, 0);
        focus(editor.listEditText.get(1).getEditText());
        pick(2024, 4, 3, 17, 45);
        click(editor, R.id.buttonSaveChangeParametrs);
        assertEquals("[termin]2024-04-02[start]2024-04-03 17:45", text(form.editTextITextFromButtonSettings));
    }

    // ---- helpers ----

    /** Main screen up, every setting the buttons ask for filled, then the given settings. */
    static void start(String... settings) {
        // Every MainActivity.prefList key that is still empty is first filled with "-". The given
        // pairs are put afterwards in the same editor, so they override that fill. ust_data fixes
        // the date that @date gives. settings must hold key and value pairs; an odd count fails at
        // its last key.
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
        // button is 1-based. The looper is run so the dialog is shown before it is taken as the
        // latest one.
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
        // Only direct children of group are searched. A missing label fails the test.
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
        // The tap reaches the calendar's private listener through its delegate and calls it
        // directly. CalendarView months run from 0, hence month - 1.
        CalendarView calendar = (CalendarView) ((MaterialCalendarView) picker.findViewById(R.id.date_picker)).getChildAt(0);
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        tap.onSelectedDayChange(calendar, year, month - 1, day);
        // A negative hour skips the time picker, as date-only fields need.
        if (hour >= 0) {
            TimePicker time = picker.findViewById(R.id.time_picker);
            time.setHour(hour);
            time.setMinute(minute);
        }
        picker.findViewById(R.id.date_time_set).performClick();
        idle();
        // The picker must close on its OK button.
        assertFalse(picker.isShowing());
    }

    static List<String> lines(String name) throws Exception {
        // The file is read from the app folder as UTF-8 and must exist.
        return FileUtils.readLines(new File(AppHarness.dir(), name), StandardCharsets.UTF_8);
    }
}
