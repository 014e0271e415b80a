/*
 * Edits and stores the settings of one button in the default SharedPreferences, with the button
 * picked by an index. The constructor inflates the layout and fills each view from a key made of a
 * prefix, the index and a suffix. It also wires listeners that show or hide sections of the form.
 * The save button then checks the numeric fields and writes the views back under the same keys. A
 * leading "!" on a stored text marks the field as disabled, and the mark survives a load and save
 * cycle. A dialog opened for a list view uses its own keys for the label and font size, and also
 * edits a row height.
 */
package pl.galrirex.tuit;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import pl.galrirex.interfaces.DataEditor;
import pl.galrirex.tools.PermissionChecker;
import pl.galrirex.tools.ToastMaker;

/**
 * Both focus listeners pass this dialog to EditParametersDialog as its DataEditor argument.
 * setNewNumber is the DataEditor method that writes back into the form.
 */
public class ButtonSettingsDialog extends Dialog implements DataEditor {
	/**
	 * Index joined into every preference key that is read or written here, so two dialogs built
	 * with the same index edit the same stored settings.
	 */
	int which_button = 0;
	EditText editTextNumberButtonSettingsButton, editTextITextButtonSettings,
			editTextFontSize, interwalText;
	EditText editTextIITextButtonSettings, editTextButtonText;
	EditText editTextSecret1, editTextSecret2, editTextSecret3, editTextSecret4;

	CheckBox chechBoxSecret1, chechBoxSecret2, chechBoxSecret3,
			chechBoxSecret4;
	CheckBox checkBox;
	EditText editTextAlternativeSecret1, editTextAlternativeSecret2,
			editTextAlternativeSecret3, editTextAlternativeSecret4;
	CheckBox chechBoxAlternativeSecret1, chechBoxAlternativeSecret2,
			chechBoxAlternativeSecret3, chechBoxAlternativeSecret4;
	EditText editTextAlternativeField3, editTextAlternativeField4;

	LinearLayout layoutAccountingSettings;
	CheckBox accountingEnable, checkBoxHideFromWidget,
			checkBoxSendDataToServer, checkBoxSimplifiedViewEnable,
			checkBoxEnableSendSMS, checkBoxSMSPreview,
			checkBoxSMSSendAutomatically, checkBoxAutoImport,
			checkBoxSendPhotoToServer, checkBoxCropImages;
	EditText accountingDateField, accountingFileName, accountingNumberField,
			accountingField1, accountingField2, accountingField3,
			accountingField4, accountingField5;
	EditText editTextSKOD, editDataToSendFileFilename,
			editParameterToSendToServerFile;
	/**
	 * Default SharedPreferences of the constructor's context, so the values are shared with any
	 * other code that reads the same key strings.
	 */
	SharedPreferences preferences;
	/**
	 * Used only to open EditParametersDialog and to call waitAndDownloadNewParameters after a
	 * save.
	 */
	MainActivity activity;
	/**
	 * When true, the label and font size go to their "_big" keys and the row height field is shown
	 * and checked. When false, the plain keys are used.
	 */
	boolean isListViewButton = false;
	EditText editButtonHeight, editTextSMSNumber, editTextSMSText,editTextFileMatrix,
			editTextFileWithPatternReport,editTextFileWithPatternPrintThermalReport;

	EditText simplifiedViewParameter1,
			simplifiedViewParameter2, simplifiedViewParameter3,
			simplifiedViewParameter4;

	LinearLayout layoutSimplifiedViewSettings;

	LinearLayout layoutSMS;
	LinearLayout layoutSKOD;

	@Override
	public void setNewNumber(int new_value) {
		editTextNumberButtonSettingsButton.setText("" + (new_value));

	}

	/**
	 * Each view is looked up after setContentView. Views with change listeners are filled before
	 * their listener is attached, so the initial setChecked calls never run the clearing or
	 * preference writes inside those listeners.
	 */
	public ButtonSettingsDialog(Context context, int which_button,
			MainActivity activity, boolean isForListView) {
		super(context);
		setContentView(R.layout.button_settings);
		setTitle("Ustawienia przycisku");
		this.activity = activity;
		isListViewButton = isForListView;

		// Every key read below is built from this instance and which_button. The save handler must
		// build exactly the same strings, or a saved value will never be loaded again.
		preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		this.which_button = which_button;
		editTextNumberButtonSettingsButton = (EditText) findViewById(R.id.editTextNumberButtonSettingsButton);
		editTextITextButtonSettings = (EditText) findViewById(R.id.editTextITextButtonSettings);
		editTextIITextButtonSettings = (EditText) findViewById(R.id.editTextIITextButtonSettings);
		editTextFileWithPatternReport =  (EditText)findViewById(R.id.editTextFileWithPatternReport);
		// Report pattern file name for this button. It defaults to empty and is saved unchanged on
		// a valid save.
		editTextFileWithPatternReport.setText(
				preferences.getString("ust_btn" + which_button + "patternfilereport", ""));

		editTextFileWithPatternPrintThermalReport =  (EditText)findViewById(R.id.editTextFileWithPatternPrintThermalReport);
		editTextFileWithPatternPrintThermalReport.setText(
				preferences.getString("ust_btn" + which_button + "patternthermalprintfilereport", ""));
		// On focus gain, if the first text contains both "[" and "]", an EditParametersDialog is
		// opened on that field. The check does not look at order, so "a]b[" also opens it. Text
		// without either bracket is edited in place.
		editTextITextButtonSettings
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View arg0, boolean hasFocus) {
						if (hasFocus) {
							Log.v("Work",
									editTextITextButtonSettings.getText()
											.toString());
							if (editTextITextButtonSettings
									.getText()
									.toString()
									.contains("[")
									&& editTextITextButtonSettings
											.getText()
											.toString()
											.contains("]"))
								new EditParametersDialog(getContext(),
										editTextITextButtonSettings,
										ButtonSettingsDialog.this, null, activity, null)
										.show();
						}
					}
				});
		// Same focus rule as the first text field, applied to the second text field.
		editTextIITextButtonSettings
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View arg0, boolean hasFocus) {
						if (hasFocus) {
							Log.v("Work",
									editTextIITextButtonSettings.getText()
											.toString());
							if (editTextIITextButtonSettings
									.getText()
									.toString()
									.contains("[")
									&& editTextIITextButtonSettings
											.getText()
											.toString()
											.contains("]"))
								new EditParametersDialog(getContext(),
										editTextIITextButtonSettings,
										ButtonSettingsDialog.this, null, activity, null)
										.show();
						}
					}
				});
		editTextSecret1 = (EditText) findViewById(R.id.editTextSecret1);
		editTextSecret2 = (EditText) findViewById(R.id.editTextSecret2);
		editTextSecret3 = (EditText) findViewById(R.id.editTextSecret3);
		editTextSecret4 = (EditText) findViewById(R.id.editTextSecret4);
		chechBoxSecret1 = (CheckBox) findViewById(R.id.checkBoxSecret1);
		chechBoxSecret2 = (CheckBox) findViewById(R.id.CheckBoxSecret2);
		chechBoxSecret3 = (CheckBox) findViewById(R.id.CheckBoxSecret3);
		chechBoxSecret4 = (CheckBox) findViewById(R.id.CheckBoxSecret4);

		// The stored number defaults to the button's own index. For example, button 3 with nothing
		// stored shows "3".
		int i_number = preferences.getInt("ust_btn" + which_button
				+ "number", which_button);
		// A stored value equal to MainActivity.hideValue is shown as an empty field. Save maps an
		// empty field back to hideValue, so that value survives a load and save cycle unchanged.
		editTextNumberButtonSettingsButton.setText((i_number==MainActivity.hideValue?"":i_number+""));
		String text_it = preferences.getString("ust_btn" + which_button
				+ "txtI", "");
		// A leading "!" is stripped for display and the field is disabled. Example: stored "!ABC"
		// shows "ABC" greyed out, and save writes "!ABC" again because it adds "!" to any disabled
		// field.
		if (text_it.startsWith("!")) {
			text_it = text_it.substring(1);
			editTextITextButtonSettings.setText(text_it);
			editTextITextButtonSettings.setEnabled(false);
		} else {
			editTextITextButtonSettings.setText(text_it);
		}

		String text_iit = preferences.getString("ust_btn" + which_button
				+ "txtII", "");

		// Same "!" rule as the first text. Here the text is set once, after the branch, so both
		// cases share the setText call.
		if (text_iit.startsWith("!")) {
			text_iit = text_iit.substring(1);
			editTextIITextButtonSettings.setEnabled(false);
		}
		editTextIITextButtonSettings.setText(text_iit);

		editTextButtonText = (EditText) findViewById(R.id.editTextButtonText);
		String label = preferences.getString("ust_btn" + which_button
				+ "label", "");
		// On a list view, a non-empty "label_big" replaces the plain label. An empty one falls
		// back to the plain label, so a list button first shows the normal label until a big one
		// is saved.
		if (isListViewButton) {
			if (!preferences.getString(
							"ust_btn" + which_button + "label_big", "")
					.equals(""))
				label = preferences.getString(
						"ust_btn" + which_button + "label_big", "");
		}
		// The label follows the same "!" disabled-field convention as the two texts above.
		if (label.startsWith("!")) {
			label = label.substring(1);
			editTextButtonText.setText(label);
			editTextButtonText.setEnabled(false);
		} else
			editTextButtonText.setText(label);

		editTextFontSize = (EditText) findViewById(R.id.editTextFontSize);

		// Font size defaults to 30. On a list view, a non-zero "labelfontsize_big" wins. For
		// example, a stored 0 or a missing big size keeps the plain value, say 30, while a stored
		// 42 shows 42.
		int i_font_size = preferences.getInt("i_ust_btn" + which_button
				+ "labelfontsize", 30);
		if (isListViewButton) {
			int i_sizeWhenSpecial = preferences.getInt("i_ust_btn"
					+ which_button + "labelfontsize_big", 0);
			if (i_sizeWhenSpecial != 0)
				i_font_size = i_sizeWhenSpecial;
		}
		editTextFontSize.setText(i_font_size + "");

		// A stored flag can lock the font size. Save still parses and stores the field's text even
		// when it is disabled.
		if (preferences.getBoolean("i_ust_btn" + which_button
				+ "labelfontsizedisabled", false)) {
			editTextFontSize.setEnabled(false);
		} else
			editTextFontSize.setEnabled(true);

		checkBox = (CheckBox) findViewById(R.id.checkBoxRecorderButton);
		interwalText = (EditText) findViewById(R.id.editTextInterwalRecorder);

		// Recorder flag and interval for this button. The interval defaults to 5 and must be at
		// least 1 for a save to pass.
		checkBox.setChecked(preferences.getBoolean(
				"b_ust_btn" + which_button + "isregister", false));
		int interwal = preferences.getInt("i_ust_btn"
				+ which_button + "interwal", 5);
		interwalText.setText(interwal + "");
		Button buttonPlusButtonSettings = (Button) findViewById(R.id.buttonPlusButtonSettings);
		// Adds one to the number. An empty field becomes "0" rather than "1". Example: "7" becomes
		// "8". Text that does not parse, or a number beyond int range, throws and only shows a
		// toast, leaving the field as it was.
		buttonPlusButtonSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					if(editTextNumberButtonSettingsButton.getText().toString().equals(""))
						editTextNumberButtonSettingsButton.setText("0");
					else
						editTextNumberButtonSettingsButton.setText(Integer
								.parseInt(editTextNumberButtonSettingsButton
										.getText().toString())
								+ 1 + "");
				} catch (Exception e) {
					ToastMaker.makeText(
							getContext(),
							"Nieprawidłowe znaki w miejscu numeru przycisku ",
							Toast.LENGTH_SHORT, true);
				}
			}
		});
		Button buttonMinusButtonSettings = (Button) findViewById(R.id.buttonMinusButtonSettings);
		// Mirror of the plus button: an empty field becomes "0" and "7" becomes "6". Int.MIN_VALUE
		// minus one wraps to Int.MAX_VALUE, because the arithmetic is plain int.
		buttonMinusButtonSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					if(editTextNumberButtonSettingsButton.getText().toString().equals(""))
						editTextNumberButtonSettingsButton.setText("0");
					else
					editTextNumberButtonSettingsButton.setText(Integer
							.parseInt(editTextNumberButtonSettingsButton.getText()
									.toString())
							- 1 + "");
				} catch (Exception e) {
					ToastMaker
							.makeText(getContext(),
									"Nieprawidłowe znaki w miejscu numeru przycisku",
									Toast.LENGTH_SHORT, true);
				}
			}
		});
		Button buttonSaveButtonConfiguration = (Button) findViewById(R.id.buttonSaveButtonConfiguration);
		// The save handler runs four checks before the main block: Field5 when accounting is on,
		// the recorder interval, the font size (plus the row height on list views) and the button
		// number. Only when all pass are the main settings written and the dialog dismissed.
		// Otherwise a toast is shown and the dialog stays open. It uses fields assigned further
		// down the constructor, which works because a click can only arrive after construction
		// has finished.
		buttonSaveButtonConfiguration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Starts true, and the accounting check below contains the only statement that
				// sets it back to true. Once any later check sets it to false it stays false. For
				// example, a bad font size after a valid interval still blocks the main block.
				boolean bConfirmation = true;
				// With accounting on, Field5 must parse as an int, or the save fails. Unlike the
				// other numbers, it is not checked for being greater than zero. With accounting
				// off, Field5 is not checked at all.
				if (accountingEnable.isChecked()) {
					bConfirmation = false;
					try {
						Integer.parseInt(accountingField5.getText()
								.toString());
						bConfirmation = true;
					} catch (Exception e) {
						// brak uzupełnienia pozycji w którym zakończyć
						// numerowanie dokumentu

					}
				}
				// The interval and the recorder flag are written here, as soon as they pass,
				// before the remaining checks run. A later failure leaves them stored while the
				// dialog stays open.
				if (checkBox.isChecked()) {

					try {
						int interwal = Integer
								.parseInt(interwalText.getText().toString());
						// An interval of 0 or less, or text that does not parse, makes the save
						// fail. Neither case changes the stored interval or the recorder flag.
						if (interwal < 1) {
							bConfirmation = false;
						} else {
							preferences.edit().putInt(
									"i_ust_btn" + which_button +"interwal",
									interwal).commit();
							preferences.edit()
									.putBoolean(
											"b_ust_btn" + which_button + "isregister",
											true).commit();
						}

					} catch (Exception e) {
						bConfirmation = false;
					}

				} else {
					// With the recorder unchecked, the flag is cleared at once and the stored
					// interval is left as it was, whatever the interval field contains.
					preferences
							.edit()
							.putBoolean(
									"b_ust_btn" + which_button + "isregister",
									false).commit();
				}

				// Font size is parsed first. If it throws, the row height is never checked, and
				// the single catch marks the save as failed. A size below 1 is not stored.
				try {
					int size = Integer
							.parseInt(editTextFontSize.getText().toString());
					if (size < 1) {
						bConfirmation = false;
					} else {
						// The key depends on the dialog mode, matching the key the constructor
						// read it from, so a list view and a normal view keep separate sizes.
						if (isListViewButton) {
							preferences.edit().putInt(
									"i_ust_btn" + which_button
											+ "labelfontsize_big", size)
									.commit();
						} else {
							preferences.edit()
									.putInt(
											"i_ust_btn" + which_button + "labelfontsize",
											size).commit();
						}
					}
					// Only a list-view dialog checks and stores the row height. The key uses
					// "i_ust_button", matching the load further down, not "i_ust_btn".
					if (isListViewButton) {
						size = Integer.parseInt(editButtonHeight.getText().toString());

						if (size < 1) {
							bConfirmation = false;
						} else {
							preferences.edit().putInt("i_ust_button" + which_button+"list_size",
									size).commit();
						}
					}
					
				} catch (Exception e) {
					bConfirmation = false;
				}
				// The button number, when given, must parse as an int like the fields above.
				try {
					if (!editTextNumberButtonSettingsButton.getText().toString().equals(""))
						Integer.parseInt(editTextNumberButtonSettingsButton.getText().toString());
				} catch (Exception e) {
					bConfirmation = false;
				}

				if (bConfirmation) {
					String str_numer=editTextNumberButtonSettingsButton.getText().toString();
					// Only the empty case is mapped to hideValue. Any other text was checked above
					// to parse as an int.
					if(str_numer.equals(""))
						str_numer=MainActivity.hideValue +"";
					// The number text is known to be empty or a valid int at this point, so this
					// parse cannot throw.
					preferences
							.edit()
							.putInt("ust_btn" + which_button + "number",
									Integer.parseInt(str_numer)).commit();
					// A disabled field is written back with a leading "!", so it loads disabled
					// again next time.
					preferences
							.edit()
							.putString(
									"ust_btn" + which_button + "txtI",
									(!editTextITextButtonSettings.isEnabled() ? "!"
											: "")
											+ editTextITextButtonSettings
													.getText().toString())
							.commit();
					preferences
							.edit()
							.putString(
									"ust_btn" + which_button + "txtII",
									(!editTextIITextButtonSettings.isEnabled() ? "!"
											: "")
											+ editTextIITextButtonSettings
													.getText().toString())
							.commit();

					// The label goes to "label_big" on a list view and to "label" otherwise,
					// mirroring the load, so the other key is never touched here.
					if (isListViewButton) {
						preferences
								.edit()
								.putString(
										"ust_btn" + which_button + "label_big",
										(!editTextButtonText.isEnabled() ? "!"
												: "")
												+ editTextButtonText.getText()
														.toString()).commit();
					} else {

						preferences
								.edit()
								.putString(
										"ust_btn" + which_button + "label",
										(!editTextButtonText.isEnabled() ? "!"
												: "")
												+ editTextButtonText.getText()
														.toString()).commit();

					}
					// Both pattern file names are stored as typed, even when empty.
					preferences.edit().putString(
							"ust_btn" + which_button +"patternfilereport",
								editTextFileWithPatternReport.getText().toString()).commit();

					preferences.edit().putString(
							"ust_btn" + which_button +"patternthermalprintfilereport",
							editTextFileWithPatternPrintThermalReport.getText().toString()).commit();

					// The four secret names and their four checkboxes are stored even when their
					// layout was hidden for a non-master login. In that case they keep the values
					// loaded by the constructor.
					preferences
							.edit()
							.putString("ust_secret_name" + which_button
									+ "field1",
									editTextSecret1.getText().toString())
							.commit();
					preferences
							.edit()
							.putString("ust_secret_name" + which_button
									+ "field2",
									editTextSecret2.getText().toString())
							.commit();
					preferences
							.edit()
							.putString("ust_secret_name" + which_button
									+ "field3",
									editTextSecret3.getText().toString())
							.commit();
					preferences
							.edit()
							.putString("ust_secret_name" + which_button
									+ "field4",
									editTextSecret4.getText().toString())
							.commit();

					preferences
							.edit()
							.putBoolean(
									"b_ust_secret_addtext" + which_button
											+ "field1",
									chechBoxSecret1.isChecked()).commit();
					preferences
							.edit()
							.putBoolean(
									"b_ust_secret_addtext" + which_button
											+ "field2",
									chechBoxSecret2.isChecked()).commit();
					preferences
							.edit()
							.putBoolean(
									"b_ust_secret_addtext" + which_button
											+ "field3",
									chechBoxSecret3.isChecked()).commit();
					preferences
							.edit()
							.putBoolean(
									"b_ust_secret_addtext" + which_button
											+ "field4",
									chechBoxSecret4.isChecked()).commit();
					// Shown only while RecorderService is found running, after the new settings
					// are already committed.
					if (isServiceRunning()) {
						ToastMaker
								.makeText(
										getContext(),
										"Zmiany dotyczące rejestrowania przycisków będą uwzględnione po zrestartowaniu automatu.",
										Toast.LENGTH_SHORT, false);
					}
					ToastMaker
							.makeText(
									getContext(),
									"Zmiany dotyczące napisu przycisku zostaną wprowadzone po zrestartowaniu aplikacji.",
									Toast.LENGTH_SHORT, false);

					// This flag is consumed once: the download is requested and the flag is reset.
					// A second valid save does not request it again unless something else sets the
					// flag back to true.
					if (preferences.getBoolean(
							"b_ust_use_parameters_from_server", false)) {
						activity.waitAndDownloadNewParameters();
						preferences.edit()
								.putBoolean("b_ust_use_parameters_from_server",
										false).commit();
					}

					// An unchecked alternative box stores an empty string. The loader treats an
					// empty value as unchecked, so an unchecked state and empty text are stored
					// the same way.
					if (chechBoxAlternativeSecret1.isChecked()) {
						preferences
								.edit()
								.putString(
										"ust_"
												+ which_button
												+ "_alternative_data_features1",
										editTextAlternativeSecret1.getText()
												.toString()).commit();
					} else {
						preferences.edit()
								.putString(
										"ust_" + which_button
												+ "_alternative_data_features1",
										"").commit();
					}
					if (chechBoxAlternativeSecret2.isChecked()) {
						preferences
								.edit()
								.putString(
										"ust_"
												+ which_button
												+ "_alternative_data_features2",
										editTextAlternativeSecret2.getText()
												.toString()).commit();
					} else {
						preferences.edit()
								.putString(
										"ust_" + which_button
												+ "_alternative_data_features2",
										"").commit();
					}
					if (chechBoxAlternativeSecret3.isChecked()) {
						preferences
								.edit()
								.putString(
										"ust_"
												+ which_button
												+ "_alternative_data_features3",
										editTextAlternativeSecret3.getText()
												.toString()).commit();
					} else {
						preferences.edit()
								.putString(
										"ust_" + which_button
												+ "_alternative_data_features3",
										"").commit();
					}
					if (chechBoxAlternativeSecret4.isChecked()) {
						preferences
								.edit()
								.putString(
										"ust_"
												+ which_button
												+ "_alternative_data_features4",
										editTextAlternativeSecret4.getText()
												.toString()).commit();
					} else {
						preferences.edit()
								.putString(
										"ust_" + which_button
												+ "_alternative_data_features4",
										"").commit();
					}

					// Accounting fields are written only while accounting is enabled. With it
					// disabled, the earlier values stay in preferences, except Field5, which the
					// checkbox listener removes.
					if (accountingEnable.isChecked()) {
						preferences
								.edit()
								.putString("sAccounting" + which_button + "DateField",
										accountingDateField.getText()
												.toString()).commit();
						preferences
								.edit()
								.putString("sAccounting" + which_button + "FileName",
										accountingFileName.getText()
												.toString()).commit();
						preferences
								.edit()
								.putString(
										"sAccounting" + which_button + "NumberField",
										accountingNumberField.getText()
												.toString()).commit();
						preferences
								.edit()
								.putString("sAccounting" + which_button + "Field1",
										accountingField1.getText().toString())
								.commit();
						preferences
								.edit()
								.putString("sAccounting" + which_button + "Field2",
										accountingField2.getText().toString())
								.commit();
						preferences
								.edit()
								.putString("sAccounting" + which_button + "Field3",
										accountingField3.getText().toString())
								.commit();
						preferences
								.edit()
								.putString("sAccounting" + which_button + "Field4",
										accountingField4.getText().toString())
								.commit();
						preferences
								.edit()
								.putString("sAccounting" + which_button + "Field5",
										accountingField5.getText().toString())
								.commit();

					}
					// The enable flag is written in both states, unlike the fields above, so the
					// form loads with the checkbox matching its last valid save.
					preferences
							.edit()
							.putBoolean("bAccounting" + which_button + "Enable",
									accountingEnable.isChecked()).commit();

					// The dialog closes only on a valid save. On failure the toast is shown and
					// the user can correct the fields.
					dismiss();
				} else
					ToastMaker
							.makeText(
									getContext(),
									"Podaj poprawny interwał/rozmiar czcionki/pole 5 KPiR! Wartości te muszą być liczbą całkowitą większą od zera.",
									Toast.LENGTH_SHORT, true);
				// Everything from here to the end of the handler runs whether the checks passed or
				// not. These settings are written on every press of save, even when the dialog
				// stays open.
				preferences
						.edit()
						.putBoolean(
								"b_ust_hideButtonFromWidget" + which_button,
								checkBoxHideFromWidget.isChecked()).commit();

				preferences
						.edit()
						.putBoolean(
								"b_ust_sendDataToServerFile" + which_button,
								checkBoxSendDataToServer.isChecked())
						.commit();
				preferences.edit()
						.putString(
								"ust_filenameServerFile" + which_button,
								editDataToSendFileFilename.getText().toString())
						.commit();
				preferences
						.edit()
						.putString(
								"ust_parametersSendToServerFile"+ which_button,
								editParameterToSendToServerFile.getText().toString())
						.commit();
				// The simplified-view flag is always written, but its four parameters only while
				// it is checked. Unchecking keeps the old parameters stored.
				preferences.edit().putBoolean("b_ust_btn" + which_button
						+"is_simplified_view", checkBoxSimplifiedViewEnable.isChecked()).commit();
				if (checkBoxSimplifiedViewEnable.isChecked()) {
					preferences
							.edit()
							.putString(
									"ust_btn"+ which_button
											+ "field1_simplified_view_parameter",
									simplifiedViewParameter1.getText()
											.toString()).commit();
					
					preferences
							.edit()
							.putString(
									"ust_btn"+ which_button
											+ "field2_simplified_view_parameter",
									simplifiedViewParameter2.getText()
											.toString()).commit();
					
					preferences
							.edit()
							.putString(
									"ust_btn"+ which_button
											+ "field3_simplified_view_parameter",
									simplifiedViewParameter3.getText()
											.toString()).commit();
					
					preferences
							.edit()
							.putString(
									"ust_btn"+ which_button
											+ "field4_simplified_view_parameter",
									simplifiedViewParameter4.getText()
											.toString()).commit();
				}

				// The SMS flag is always written. The preview, number, text and automatic-send
				// settings are read and written only while it is checked, and in that case their
				// views were bound in the permission branch of the constructor.
				preferences
						.edit()
						.putBoolean("b_ust_button" + which_button + "_enable_send_sms",
								checkBoxEnableSendSMS.isChecked()).commit();
				if (checkBoxEnableSendSMS.isChecked()) {
					preferences
							.edit()
							.putBoolean("b_ust_button" + which_button + "_show_sms_preview",
									checkBoxSMSPreview.isChecked()).commit();
					preferences
							.edit()
							.putString("ust_button" + which_button + "_sms_number",
									editTextSMSNumber.getText().toString())
							.commit();
					preferences
							.edit()
							.putString("ust_button" + which_button + "_sms_text",
									editTextSMSText.getText().toString())
							.commit();

					preferences
							.edit()
							.putBoolean("b_ust_button" + which_button
									+ "_send_sms_automatically_after_save_data",
									checkBoxSMSSendAutomatically.isChecked()).commit();
				}
				// Auto import, both alternative fields, photo upload, SKOD, crop and matrix file
				// are written without any condition. That includes SKOD, whose layout may be
				// hidden, in which case the loaded value is written back.
				preferences
						.edit()
						.putBoolean("b_ust_button" + which_button + "_auto_import",
								checkBoxAutoImport.isChecked()).commit();
				preferences
						.edit()
						.putString("ust_button" + which_button + "_alternative_field_3",
								editTextAlternativeField3.getText().toString())
						.commit();
				preferences
						.edit()
						.putString("ust_button" + which_button + "_alternative_field_4",
								editTextAlternativeField4.getText().toString())
						.commit();
				preferences
						.edit()
						.putBoolean("b_ust_button" + which_button + "_send_photo_to_server",
								checkBoxSendPhotoToServer.isChecked()).commit();
				preferences
						.edit()
						.putString("ust_button" + which_button + "_skod",
								editTextSKOD.getText().toString()).commit();
				preferences
					.edit()
					.putBoolean("b_ust_button" + which_button + "_crop_image_enable",
							checkBoxCropImages.isChecked()).commit();
				// Matrix file uses the "ust_btn" prefix with a "_matrix_file" suffix, matching the
				// load at the end of the constructor.
				preferences
						.edit()
						.putString("ust_btn" + which_button + "_matrix_file",
								editTextFileMatrix.getText().toString()).commit();
			}
		});

		// The secret fields are filled after the save listener is set. That order is harmless,
		// because the listener reads their text only when clicked.
		editTextSecret1.setText(preferences.getString(
				"ust_secret_name" + which_button + "field1", ""));
		editTextSecret2.setText(preferences.getString(
				"ust_secret_name" + which_button + "field2", ""));
		editTextSecret3.setText(preferences.getString(
				"ust_secret_name" + which_button + "field3", ""));
		editTextSecret4.setText(preferences.getString(
				"ust_secret_name" + which_button + "field4", ""));
		chechBoxSecret1.setChecked(preferences.getBoolean(
				"b_ust_secret_addtext" + which_button + "field1", false));
		chechBoxSecret2.setChecked(preferences.getBoolean(
				"b_ust_secret_addtext" + which_button + "field2", false));
		chechBoxSecret3.setChecked(preferences.getBoolean(
				"b_ust_secret_addtext" + which_button + "field3", false));
		chechBoxSecret4.setChecked(preferences.getBoolean(
				"b_ust_secret_addtext" + which_button + "field4", false));
		// The secret section is hidden unless the stored login equals "master_user". Its views are
		// still filled and saved, so hiding it does not erase values.
		if (!preferences.getString("ust_login", "")
				.equals("master_user")) {
			LinearLayout layoutSecretField = (LinearLayout) findViewById(R.id.layoutSecretField);
			layoutSecretField.setVisibility(View.GONE);
		}
		editTextAlternativeSecret1 = (EditText) findViewById(R.id.editTextAlternative1);
		editTextAlternativeSecret2 = (EditText) findViewById(R.id.editTextAlternative2);
		editTextAlternativeSecret3 = (EditText) findViewById(R.id.editTextAlternative3);
		editTextAlternativeSecret4 = (EditText) findViewById(R.id.editTextAlternative4);
		chechBoxAlternativeSecret1 = (CheckBox) findViewById(R.id.checkBoxAlternative1);
		chechBoxAlternativeSecret2 = (CheckBox) findViewById(R.id.checkBoxAlternative2);
		chechBoxAlternativeSecret3 = (CheckBox) findViewById(R.id.checkBoxAlternative3);
		chechBoxAlternativeSecret4 = (CheckBox) findViewById(R.id.checkBoxAlternative4);
		// A non-empty stored value means the box is checked and the text is shown. An empty or
		// missing value unchecks the box and hides the field. The checked-change listeners are
		// attached only after this, so their clearing does not wipe the loaded text.
		if (preferences
				.getString(
						"ust_" + this.which_button
								+ "_alternative_data_features1", "")
				.equals("")) {
			chechBoxAlternativeSecret1.setChecked(false);
			editTextAlternativeSecret1.setText("");
			editTextAlternativeSecret1.setVisibility(View.GONE);
		} else {
			chechBoxAlternativeSecret1.setChecked(true);
			editTextAlternativeSecret1.setText(preferences.getString(
					"ust_" + this.which_button
							+ "_alternative_data_features1", ""));
			editTextAlternativeSecret1.setVisibility(View.VISIBLE);
		}
		if (preferences
				.getString(
						"ust_" + this.which_button
								+ "_alternative_data_features2", "")
				.equals("")) {
			chechBoxAlternativeSecret2.setChecked(false);
			editTextAlternativeSecret2.setText("");
			editTextAlternativeSecret2.setVisibility(View.GONE);
		} else {
			chechBoxAlternativeSecret2.setChecked(true);
			editTextAlternativeSecret2.setText(preferences.getString(
					"ust_" + this.which_button
							+ "_alternative_data_features2", ""));
			editTextAlternativeSecret2.setVisibility(View.VISIBLE);
		}
		if (preferences
				.getString(
						"ust_" + this.which_button
								+ "_alternative_data_features3", "")
				.equals("")) {
			chechBoxAlternativeSecret3.setChecked(false);
			editTextAlternativeSecret3.setText("");
			editTextAlternativeSecret3.setVisibility(View.GONE);
		} else {
			chechBoxAlternativeSecret3.setChecked(true);
			editTextAlternativeSecret3.setText(preferences.getString(
					"ust_" + this.which_button
							+ "_alternative_data_features3", ""));
			editTextAlternativeSecret3.setVisibility(View.VISIBLE);
		}
		if (preferences
				.getString(
						"ust_" + this.which_button
								+ "_alternative_data_features4", "")
				.equals("")) {
			chechBoxAlternativeSecret4.setChecked(false);
			editTextAlternativeSecret4.setText("");
			editTextAlternativeSecret4.setVisibility(View.GONE);
		} else {
			chechBoxAlternativeSecret4.setChecked(true);
			editTextAlternativeSecret4.setText(preferences.getString(
					"ust_" + this.which_button
							+ "_alternative_data_features4", ""));
			editTextAlternativeSecret4.setVisibility(View.VISIBLE);
		}
		// Checking a box clears its field, shows it and focuses it. Unchecking only hides it, and
		// save then stores an empty string for that slot. Re-checking starts from empty rather
		// than from the earlier text.
		chechBoxAlternativeSecret1
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							editTextAlternativeSecret1.setText("");
							editTextAlternativeSecret1
									.setVisibility(View.VISIBLE);
							editTextAlternativeSecret1.requestFocus();
						} else
							editTextAlternativeSecret1
									.setVisibility(View.GONE);
					}
				});
		chechBoxAlternativeSecret2
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							editTextAlternativeSecret2.setText("");
							editTextAlternativeSecret2
									.setVisibility(View.VISIBLE);
							editTextAlternativeSecret2.requestFocus();
						} else
							editTextAlternativeSecret2
									.setVisibility(View.GONE);
					}
				});
		chechBoxAlternativeSecret3
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							editTextAlternativeSecret3.setText("");
							editTextAlternativeSecret3
									.setVisibility(View.VISIBLE);
							editTextAlternativeSecret3.requestFocus();
						} else
							editTextAlternativeSecret3
									.setVisibility(View.GONE);
					}
				});
		chechBoxAlternativeSecret4
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							editTextAlternativeSecret4.setText("");
							editTextAlternativeSecret4
									.setVisibility(View.VISIBLE);
							editTextAlternativeSecret4.requestFocus();
						} else
							editTextAlternativeSecret4
									.setVisibility(View.GONE);
					}
				});

		// The accounting section follows the enable flag and defaults to off. Each field is filled
		// from its own "sAccounting" key with an empty default.
		layoutAccountingSettings = (LinearLayout) findViewById(R.id.layoutAccountingSettings);
		accountingEnable = (CheckBox) findViewById(R.id.checkBoxEnableAccounting);
		accountingEnable.setChecked(preferences.getBoolean("bAccounting"
				+ which_button+ "Enable", false));
		accountingDateField = (EditText) findViewById(R.id.editTextAccountingDataField);
		accountingDateField
		.setText(preferences.getString("sAccounting" + which_button+ "DateField",
				""));
		accountingFileName = (EditText) findViewById(R.id.editTextAccountingFileName);

		accountingFileName.setText(preferences.getString("sAccounting"
				+ which_button+ "FileName", ""));
		accountingNumberField = (EditText) findViewById(R.id.editTextAccountingNumberField);

		accountingNumberField.setText(preferences.getString("sAccounting"
				+ which_button+ "NumberField", ""));
		accountingField1 = (EditText) findViewById(R.id.editTextAccountingField1);
		accountingField1.setText(preferences.getString("sAccounting"
				+ which_button+ "Field1", ""));
		accountingField2 = (EditText) findViewById(R.id.editTextAccountingField2);
		accountingField2.setText(preferences.getString("sAccounting"
				+ which_button+ "Field2", ""));
		accountingField3 = (EditText) findViewById(R.id.editTextAccountingField3);
		accountingField3.setText(preferences.getString("sAccounting"
				+ which_button+ "Field3", ""));
		accountingField4 = (EditText) findViewById(R.id.editTextAccountingField4);
		accountingField4.setText(preferences.getString("sAccounting"
				+ which_button+ "Field4", ""));
		accountingField5 = (EditText) findViewById(R.id.EditTextAccountingField5);
		accountingField5.setText(preferences.getString("sAccounting"
				+ which_button+ "Field5", ""));
		// Initial visibility is set from the loaded flag, because the listener below is attached
		// afterwards and does not fire for the stored state.
		if (accountingEnable.isChecked()) {
			layoutAccountingSettings.setVisibility(View.VISIBLE);
		} else {
			layoutAccountingSettings.setVisibility(View.GONE);
		}
		accountingEnable
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							layoutAccountingSettings.setVisibility(View.VISIBLE);
							accountingFileName.requestFocus();
						} else {
							layoutAccountingSettings.setVisibility(View.GONE);
							// Unchecking removes Field5 at once, since putString with null removes
							// the key. This happens before and independently of any save, so
							// cancelling the dialog afterwards does not bring it back.
							preferences
								.edit()
								.putString(
										"sAccounting"
												+ which_button+ "Field5",
										null).commit();
						}
					}
				});
		// The widget-hide flag and the server-file settings are loaded here and written on every
		// save press.
		checkBoxHideFromWidget = (CheckBox) findViewById(R.id.checkBoxHideFromWidget);
		checkBoxHideFromWidget.setChecked(preferences.getBoolean(
						"b_ust_hideButtonFromWidget"
								+ which_button, false));
		checkBoxSendDataToServer = (CheckBox) findViewById(R.id.checkBoxSendDataToServerFile);
		checkBoxSendDataToServer.setChecked(preferences
				.getBoolean(
						"b_ust_sendDataToServerFile" + which_button,
						false));
		editParameterToSendToServerFile = (EditText) findViewById(R.id.editTextDataToSendToServerFile);
		editParameterToSendToServerFile.setText(preferences.getString(
				"ust_parametersSendToServerFile" + which_button, ""));
		editDataToSendFileFilename = (EditText) findViewById(R.id.editTextSendToFileFilename);
		editDataToSendFileFilename.setText(preferences.getString(
				"ust_filenameServerFile" + which_button, ""));
		LinearLayout layoutAddDataToServerFile = (LinearLayout) findViewById(R.id.layoutAddDataToServerFile);
		// The server-file section is hidden for any login other than "master_user". Its fields are
		// still filled so that saving keeps them.
		if (!preferences.getString("ust_login", "")
				.equals("master_user")) {
			layoutAddDataToServerFile.setVisibility(View.GONE);
		}

		// Row height defaults to 50 and is read from the same "i_ust_button" key that save writes.
		editButtonHeight = (EditText) findViewById(R.id.editTextButtonHeight);
		editButtonHeight.setText(preferences.getInt(
				"i_ust_button" + which_button+ "list_size", 50) + "");
		LinearLayout layoutButtonHeight = (LinearLayout) findViewById(R.id.layoutButtonHeight);
		// The height field is visible only in list-view mode, which is also the only mode whose
		// save checks it.
		if (isListViewButton) {
			layoutButtonHeight.setVisibility(View.VISIBLE);
		} else {
			layoutButtonHeight.setVisibility(View.GONE);
		}
		
		checkBoxSimplifiedViewEnable = (CheckBox) findViewById(R.id.checkBoxIsSimplifedView);
		checkBoxSimplifiedViewEnable.setChecked(preferences.getBoolean("b_ust_btn" + which_button
				+ "is_simplified_view", false));
		
		layoutSimplifiedViewSettings = (LinearLayout) findViewById(R.id.layoutSimplifedViewSettings);

		simplifiedViewParameter1 = (EditText) findViewById(R.id.editTextField1SimplifedViewParameter);
		simplifiedViewParameter2 = (EditText) findViewById(R.id.editTextField2SimplifedViewParameter);
		simplifiedViewParameter3 = (EditText) findViewById(R.id.editTextField3SimplifedViewParameter);
		simplifiedViewParameter4 = (EditText) findViewById(R.id.editTextField4SimplifedViewParameter);
		
		
		// Visibility follows the stored flag before the listener is attached. Checking later shows
		// the parameters and focuses the first one.
		if (checkBoxSimplifiedViewEnable.isChecked()) {
			layoutSimplifiedViewSettings.setVisibility(View.VISIBLE);
		} else {
			layoutSimplifiedViewSettings.setVisibility(View.GONE);
		}
		checkBoxSimplifiedViewEnable
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							layoutSimplifiedViewSettings.setVisibility(View.VISIBLE);
							simplifiedViewParameter1.requestFocus();
						} else {
							layoutSimplifiedViewSettings.setVisibility(View.GONE);
						}
					}
				});

		
		// The parameters are loaded even when simplified view is off, so turning it on shows the
		// last saved values.
		simplifiedViewParameter1.setText(preferences.getString(
				"ust_btn" + which_button
						+ "field1_simplified_view_parameter", ""));
		simplifiedViewParameter2.setText(preferences.getString(
				"ust_btn" + which_button
						+ "field2_simplified_view_parameter", ""));
		simplifiedViewParameter3.setText(preferences.getString(
				"ust_btn" + which_button
						+ "field3_simplified_view_parameter", ""));
		simplifiedViewParameter4.setText(preferences.getString(
				"ust_btn" + which_button
						+ "field4_simplified_view_parameter", ""));

		// The SMS views are bound and filled only when the SEND_SMS permission is available. The
		// layout's visibility then follows the stored flag, and the listener keeps it in step.
		if (PermissionChecker.CheckPermissionIsAvailable(getContext(),
				Manifest.permission.SEND_SMS)) {
			checkBoxEnableSendSMS = (CheckBox) findViewById(R.id.checkBoxSendSMS);
			checkBoxEnableSendSMS.setChecked(preferences.getBoolean("b_ust_button"
					+ which_button + "_enable_send_sms", false));			
			checkBoxSMSPreview = (CheckBox) findViewById(R.id.checkBoxShowSMSPreview);
			checkBoxSMSPreview.setChecked(preferences.getBoolean("b_ust_button"
					+ which_button + "_show_sms_preview", false));	

			checkBoxSMSSendAutomatically = (CheckBox) findViewById(R.id.checkBoxSendSMSAutomaticallyAfterSaveData);
			checkBoxSMSSendAutomatically.setChecked(preferences.getBoolean("b_ust_button"
							+ which_button + "_send_sms_automatically_after_save_data",
					false));

			editTextSMSNumber = (EditText) findViewById(R.id.editTextSMSNumber);
			editTextSMSNumber.setText(preferences.getString("ust_button"
					+ which_button + "_sms_number", ""));
			editTextSMSText = (EditText) findViewById(R.id.editTextSMSText);
			editTextSMSText.setText(preferences.getString("ust_button"
					+ which_button + "_sms_text", ""));
			layoutSMS = (LinearLayout) findViewById(R.id.layoutSendSMS);
			if (checkBoxEnableSendSMS.isChecked()) {
				layoutSMS.setVisibility(View.VISIBLE);
			} else {
				layoutSMS.setVisibility(View.GONE);
			}
			checkBoxEnableSendSMS
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								layoutSMS.setVisibility(View.VISIBLE);
								editTextSMSNumber.requestFocus();
							} else {
								layoutSMS.setVisibility(View.GONE);
							}
						}
					});

		} else {
			// Without the permission, only the checkbox and its layout are looked up, and both are
			// hidden. The checkbox is not loaded from preferences, so it keeps its state from the
			// layout resource.
			checkBoxEnableSendSMS = (CheckBox) findViewById(R.id.checkBoxSendSMS);
			checkBoxEnableSendSMS.setVisibility(View.GONE);

			layoutSMS = (LinearLayout) findViewById(R.id.layoutSendSMS);
			layoutSMS.setVisibility(View.GONE);
		}
		// Auto import, the alternative fields 3 and 4, photo upload and cropping are loaded with
		// empty or false defaults.
		checkBoxAutoImport = (CheckBox) findViewById(R.id.checkBoxAutoImportFillFieldsDataFromServer);
		checkBoxAutoImport.setChecked(preferences.getBoolean("b_ust_button"
				+ which_button + "_auto_import", false));
		editTextAlternativeField3 = (EditText) findViewById(R.id.editTextAlternativeField3);
		editTextAlternativeField4 = (EditText) findViewById(R.id.editTextAlternativeField4);
		editTextAlternativeField3.setText(preferences.getString("ust_button"
				+ which_button + "_alternative_field_3", ""));
		editTextAlternativeField4.setText(preferences.getString("ust_button"
				+ which_button + "_alternative_field_4", ""));
		checkBoxSendPhotoToServer = (CheckBox) findViewById(R.id.checkBoxSendPhotoToServer);
		checkBoxSendPhotoToServer.setChecked(preferences.getBoolean("b_ust_button"
				+ which_button + "_send_photo_to_server", false));
		layoutSKOD = (LinearLayout) findViewById(R.id.linearLayoutSKOD);

		// The SKOD layout is shown only for the "master_user" login. The field is filled in both
		// cases and written back on save.
		if (preferences.getString("ust_login", "").equals("master_user")) {
			layoutSKOD.setVisibility(View.VISIBLE);
		}else{
			layoutSKOD.setVisibility(View.GONE);
		}
		editTextSKOD= (EditText) findViewById(R.id.editTextSKOD);
		editTextSKOD.setText(preferences.getString("ust_button"
				+ which_button + "_skod",""));
		checkBoxCropImages = (CheckBox) findViewById(R.id.checkBoxCropImages);
		checkBoxCropImages.setChecked(preferences.getBoolean("b_ust_button"
				+ which_button + "_crop_image_enable", false));
		editTextFileMatrix= (EditText) findViewById(R.id.editTextFileMatrix);
		// The matrix file name is loaded before the visibility check, because that check inspects
		// its text.
		editTextFileMatrix.setText(preferences.getString("ust_btn" + which_button
				+ "_matrix_file",""));
		// The matrix section is hidden only when the loaded name contains the literal text and the
		// login is not "master_user". In every other case it stays visible.
		if (editTextFileMatrix
				.getText().toString().contains("vendor.example")&&!preferences.getString("ust_login", "").equals("master_user")) {
			LinearLayout layoutMatrixFile = (LinearLayout) findViewById(R.id.layoutMatrixFile);

			layoutMatrixFile.setVisibility(View.GONE);
		}
	}


	/**
	 * Asks ActivityManager for running services, with no cap on the count, and returns true on the
	 * first one whose class name equals the recorder service's full name. With no such service it
	 * returns false.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("pl.galrirex.service.RecorderService".equals(service.service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
