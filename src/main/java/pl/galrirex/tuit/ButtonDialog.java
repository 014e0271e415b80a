/*
 * Shows and saves one data entry for a grid button, working from text templates that contain
 * bracketed parameters and "@" tags. The constructor reads the button's templates from preferences
 * and expands them into four editable fields, plus a date field and a number field, then wires the
 * buttons. When the dialog is shown, tags in those fields pick one automatic action. Steps that
 * finish later (photo, crop, code scan, matrix read, server lookup) report back through local
 * broadcasts, and mMessageReceiver continues the same tag chain. saveDataThisButton resolves the
 * remaining tags, appends a ";"-separated row to the data file and optionally runs accounting,
 * monthly sums, server upload, sync, SMS and photo upload before closing. Every step reads and
 * rewrites the four EditTexts, which act as the shared working copy, and the photo flags set
 * during construction steer show() and the onShow chain.
 */
package pl.galrirex.tuit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.galrirex.interfaces.DataEditor;
import pl.galrirex.pictureftpuploader.PictureUploaderNew;
import pl.galrirex.tools.MatrixFileAccess;
import pl.galrirex.tools.PermissionChecker;
import pl.galrirex.tools.SMSSender;
import pl.galrirex.tools.StringTools;
import pl.galrirex.tools.ToastMaker;

/**
 * Implements DataEditor through setNewNumber(int). The instance is handed as ButtonDialog.this to
 * EditParametersDialog, ParametrizeString and DownloadFieldDataFromServerForSpecialWord, so those
 * helpers can write back into this dialog while it is open.
 */
public class ButtonDialog extends Dialog implements DataEditor {

    /**
     * Broadcast action names that mMessageReceiver is registered for in the constructor.
     * INTENT_ACTION_DOWNLOAD_MATRIX_FILE_DATA is also the action that ReadMatrixToFileThread
     * sends, so the filter and the sender must keep using the same field.
     */
    public static String INTENT_ACTION_SHOOT_FOTO = "TUIT_SHOOT_FOTO";
    public static String INTENT_ACTION_CROP_FOTO = "TUIT_CROP_FOTO";
    public static String INTENT_ACTION_DOWNLOAD_MATRIX_FILE_DATA = "TUIT_MATRIX_DATA_FILE";
    public static String INTENT_ACTION_SCAN_CODE = "TUIT_SCAN_CODE";


    /**
     * Host activity. It starts the scanner and the browser and serves as the LocalBroadcastManager
     * context. It is finished when the dialog runs for a widget, and it is cast to MainActivity
     * when server parameters must be refreshed after a save.
     */
    Activity activity;
	/**
	 * Source of every per-button setting. Most keys are built from which_button, so the dialog for
	 * button 3 reads keys such as "ust_btn3txtI".
	 */
	SharedPreferencesWithSubString preferences;
	/**
	 * Raw value of "ust_whereseparator". It is null when the key is missing, and isGivenSeparator
	 * treats both null and empty as "no decimal display".
	 */
	String ilosc_miejsc_po_przecinku;
	/**
	 * Separator used in two directions: it is stripped from the typed number before parsing or
	 * saving, and it replaces the decimal point when first_part is formatted for display.
	 */
	String separator;
	/**
	 * Number of decimal places, parsed from ilosc_miejsc_po_przecinku. It stays 0 when parsing
	 * fails, and 10 to the power miejsce is the scale between first_part and the displayed number.
	 */
	int miejsce;
	/**
	 * Index of the grid button this dialog edits. It selects the per-button preference keys and is
	 * written as the last column of the saved row.
	 */
	int which_button=0;
	int licznikNumerDowodu = 1;
	int zwiekszonyLicznikNumerDowodu = 1;
	LocationManager locationManager;

	boolean isContainsVATOrPIT = false;
	/**
	 * Integer form of the button number in units of the last shown decimal place. With miejsce 2
	 * and separator ",", first_part 1234 is displayed as "12,34", and the plus and minus buttons
	 * change it by 1.
	 */
	int first_part=0;
	
	EditText editTextButtonNumber;
	EditText editTextITextFromButtonSettings;
	EditText editTextIITextFromButtonSettings;	
	EditText editTextTXT1FromGeneralSettings;
	EditText editTextTXT2FromGeneralSettings;
	EditText editTextDate;
	
	/**
	 * Set by checkTextContainFotoParameterOrAutoFoto while the constructor runs. It makes the
	 * photo button visible and lets sendEmail and the upload after save use fotoFilename.
	 */
	boolean isContainsPhoto = false;
	String fotoFilename=null;
	boolean isContainsAutoPhoto = false;
	String autofotoFilename=null;
	/**
	 * When true, the host activity is finished on cancel, after a save and in onStop, unless a
	 * server-file send has started.
	 */
	boolean isWidget = false;
	/**
	 * Chooses the v2 layout and enables the short label and button pairs that mirror one parameter
	 * of each field.
	 */
	boolean isSimplifiedView = false;
	boolean isAutoSaveSKOD=false;

    /**
     * Progress dialog shown while SynchronizeData runs; onPostExecute dismisses it whatever the
     * result.
     */
    ProgressDialog dialog;
    /**
     * Shown before ReadMatrixToFileThread starts and dismissed by the receiver when the matrix
     * broadcast arrives. The thread sends that broadcast from a finally block, so it arrives even
     * when the read fails.
     */
    ProgressDialog dialogReadMatrixFile;
    ProgressDialog dialogWriteMatrixFile;

	Button buttonITextFromButtonSettingsShort, buttonIITextFromButtonSettingsShort, buttonTXT1FromGeneralSettingsShort, buttonTXT2FromGeneralSettingsShort;
	TextView textViewITextFromButtonSettingsShort, textViewIITextFromButtonSettingsShort, textViewTXT1FromGeneralSettingsShort, textViewTXT2FromGeneralSettingsShort;
	
	Handler handler = new Handler();
	/**
	 * Becomes true once SendDataToServerFileMechanismThread is started in saveDataThisButton, and
	 * stays true for the rest of this dialog's life.
	 */
	boolean isSendDataToServer = false;

	Runnable runSaveThis = new Runnable() {
		@Override
		public void run() {
			saveDataThisButton();
		}
	};

	Runnable runEmailThis = new Runnable() {
		@Override
		public void run() {
			sendEmail();
		}
	};


	/**
	 * The setup order matters. The layout must be chosen before any findViewById, and the date
	 * field is filled before the four templates because its text is passed to every
	 * parametrization call. Each template then takes the same path: raw text, ParametrizeString
	 * expansion, removal of a leading "!", photo-tag scan, aktualizacjaObliczen, setText.
	 */
	public ButtonDialog(Context context, int which_button, Activity activity, boolean isWidget, boolean autosaveSKOD) {
		super(context);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay ahead of the layout choice below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.isWidget = isWidget;
		this.isAutoSaveSKOD = autosaveSKOD;
		preferences = new SharedPreferencesWithSubString(context);

		// Uses the constructor argument, because the which_button field is not assigned until
		// later. For button 3 the key is "b_ust_btn3is_simplified_view".
		isSimplifiedView = preferences.getBoolean("b_ust_btn"+which_button+"is_simplified_view", false);


		if(isSimplifiedView==false){
			setContentView(R.layout.button_dialog_new);
		}else{
			setContentView(R.layout.button_dialog_new_v2);
		}
		setTitle("Zapis danych");
		this.activity = activity;

        // One receiver handles all five actions. onStop unregisters it, so broadcasts after that
        // are not seen.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver,
                new IntentFilter(INTENT_ACTION_SHOOT_FOTO));

        LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver,
                new IntentFilter(INTENT_ACTION_CROP_FOTO));

        LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver,
                new IntentFilter(INTENT_ACTION_DOWNLOAD_MATRIX_FILE_DATA));

        LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver,
                new IntentFilter(INTENT_ACTION_SCAN_CODE));

        LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver,
                new IntentFilter(DownloadFieldDataFromServerForSpecialWord.INTENT_ACTION_DOWNLOAD_DATA_FOR_WORD));



		// The value is null when unset, and parseInt(null) throws. The empty catch below then
		// leaves miejsce at 0.
		ilosc_miejsc_po_przecinku=preferences.getString("ust_whereseparator", null);
		separator=preferences.getString("ust_whichseparator", ",");
		try{
			miejsce=Integer.parseInt(ilosc_miejsc_po_przecinku);
		}catch(Exception e){
			
		}
		// A stored "41" gives 41 and 42. A missing or non-numeric value falls back to 1 and 2, so
		// the counter never fails the dialog.
		try {
			licznikNumerDowodu = Integer.parseInt(preferences.getString("ust_counterdocument", "1"));
			zwiekszonyLicznikNumerDowodu = licznikNumerDowodu + 1;
		} catch (Exception e) {
			licznikNumerDowodu = 1;
			zwiekszonyLicznikNumerDowodu = 2;
		}
		
		locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		// From here on, instance methods and the inner classes read the per-button keys through
		// this field.
		this.which_button = which_button;
		
		editTextDate = (EditText)findViewById(R.id.editTextIButtonDialogDate);
		// The default text does not match the yyyy-MM-dd check in saveDataThisButton, so a save is
		// refused until a real date is entered or picked.
		editTextDate.setText(preferences.getString("ust_data", "brak daty"));
		
		editTextTXT1FromGeneralSettings = (EditText)findViewById(R.id.editTextTXT1FromGeneralSettings);
		// Takes the per-button alternative text when it is non-empty, and otherwise the global
		// "ust_txt1".
		String txt1 = ButtonDialog.getField3Text(preferences, which_button);
		// Tested on the raw template, before parametrization, so tags are found even if expansion
		// later rewrites them.
		if(txt1.contains("@VAT_p")||txt1.contains("@PITwart_")){
			isContainsVATOrPIT = true;
		}
		String txt1_parameterized = ParametrizeString.parametrizateStringButtonDialog(txt1, this, activity, preferences,licznikNumerDowodu, zwiekszonyLicznikNumerDowodu, editTextDate.getText().toString(), isWidget, preferences.getString("ust_additional_parameters_for_use", null));
		// A leading "!" is removed so it neither shows in the field nor reaches the formula pass.
		// On save, "!" is put back in front of a column only when its EditText is disabled.
		if (txt1_parameterized.startsWith("!")) {
			txt1_parameterized = txt1_parameterized.substring(1);
		}
		// Must run for every field before the photo button below reads isContainsPhoto and before
		// show() reads isContainsAutoPhoto.
		checkTextContainFotoParameterOrAutoFoto(txt1_parameterized);
		// Recomputes the arithmetic parameters once, so the field opens with formula results
		// already filled in.
		editTextTXT1FromGeneralSettings.setText(aktualizacjaObliczen(txt1_parameterized, preferences.getString("ust_additional_parameters_for_use", null)));		

		// Each time the field gains focus and its text holds both "[" and "]", a parameter editor
		// opens on this field, with this dialog and the date field passed along.
		editTextTXT1FromGeneralSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Log.v("Work", editTextTXT1FromGeneralSettings.getText().toString());
					if ((editTextTXT1FromGeneralSettings.getText().toString().contains("["))
							&& (editTextTXT1FromGeneralSettings.getText().toString().contains("]"))) {
						(new EditParametersDialog(getContext(), editTextTXT1FromGeneralSettings, ButtonDialog.this, editTextDate, activity, null)).show();
					}
				}
				
			}
		});
		
		
		
		editTextTXT2FromGeneralSettings = (EditText)findViewById(R.id.editTextTXTIIFromGeneralSettings);
		String txt2 = ButtonDialog.getField4Text(preferences, which_button);
		if(txt2.contains("@VAT_p")||txt2.contains("@PITwart_")){
			isContainsVATOrPIT = true;
		}
		String txt2_parameterized = ParametrizeString.parametrizateStringButtonDialog(txt2, this, activity, preferences,licznikNumerDowodu, zwiekszonyLicznikNumerDowodu, editTextDate.getText().toString(), isWidget, preferences.getString("ust_additional_parameters_for_use", null));
		if (txt2_parameterized.startsWith("!")) {
			txt2_parameterized = txt2_parameterized.substring(1);
		}
		checkTextContainFotoParameterOrAutoFoto(txt2_parameterized);
		editTextTXT2FromGeneralSettings.setText(aktualizacjaObliczen(txt2_parameterized, preferences.getString("ust_additional_parameters_for_use", null)));			
		
		editTextTXT2FromGeneralSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Log.v("Work", editTextTXT2FromGeneralSettings.getText().toString());
					if ((editTextTXT2FromGeneralSettings.getText().toString().contains("["))
							&& (editTextTXT2FromGeneralSettings.getText().toString().contains("]"))) {
						(new EditParametersDialog(getContext(), editTextTXT2FromGeneralSettings, ButtonDialog.this, editTextDate, activity, null)).show();
					}
				}
				
			}
		});		
		
		// The number field shows the stored per-button value, or the button index itself when
		// nothing is stored. Button 5 with no stored value shows 5.
		editTextButtonNumber  = (EditText)findViewById(R.id.editTextButtonNumber);
		
		
		readNumberAndSet(preferences.getInt("ust_btn"+which_button+"number", which_button));

		// Runs before the view handles the key, so on key-down the parsed text does not yet
		// include that key and the key-up that follows picks it up. With separator ",", "12,34"
		// becomes 1234. Text that fails to parse leaves first_part as it was, and returning false
		// lets the EditText still process the key.
		editTextButtonNumber.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int number = 0;
				try{
					number=Integer.parseInt(editTextButtonNumber.getText().toString().replace(separator, ""));
					
					first_part=number;
				}catch(Exception e){
				}

				return false;
			}
		});		


		
		editTextITextFromButtonSettings = (EditText)findViewById(R.id.editTextITextFromButtonSettings);

		if(preferences.getString("ust_btn"+which_button+"txtI", "").contains("@VAT_p")||preferences.getString("ust_btn"+which_button+"txtI", "").contains("@PITwart_")){
			isContainsVATOrPIT = true;
		}
		
		String txtI_parameterized = ParametrizeString.parametrizateStringButtonDialog(preferences.getString("ust_btn"+which_button+"txtI", ""), this, activity, preferences,licznikNumerDowodu, zwiekszonyLicznikNumerDowodu, editTextDate.getText().toString(), isWidget, preferences.getString("ust_additional_parameters_for_use", null));

		if (txtI_parameterized.startsWith("!")) {
			txtI_parameterized = txtI_parameterized.substring(1);
		}	
		checkTextContainFotoParameterOrAutoFoto(txtI_parameterized);
		editTextITextFromButtonSettings.setText(aktualizacjaObliczen(txtI_parameterized, preferences.getString("ust_additional_parameters_for_use", null)));
		
	
		editTextITextFromButtonSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Log.v("Work", editTextITextFromButtonSettings.getText().toString());
					if ((editTextITextFromButtonSettings.getText().toString().contains("["))
							&& (editTextITextFromButtonSettings.getText().toString().contains("]"))) {
						(new EditParametersDialog(getContext(), editTextITextFromButtonSettings, ButtonDialog.this, editTextDate, activity, null)).show();
					}
				}
				
			}
		});
		
		editTextIITextFromButtonSettings = (EditText)findViewById(R.id.editTextIITextFromButtonSettings);
		if(preferences.getString("ust_btn"+which_button+"txtII", "").contains("@VAT_p")||preferences.getString("ust_btn"+which_button+"txtII", "").contains("@PITwart_")){
			isContainsVATOrPIT = true;
		}
		String txtII_parameterized = ParametrizeString.parametrizateStringButtonDialog(preferences.getString("ust_btn"+which_button+"txtII", ""), this, activity, preferences,licznikNumerDowodu, zwiekszonyLicznikNumerDowodu, editTextDate.getText().toString(), isWidget, preferences.getString("ust_additional_parameters_for_use", null));

		if (txtII_parameterized.startsWith("!")) {
			txtII_parameterized = txtII_parameterized.substring(1);
		}
		checkTextContainFotoParameterOrAutoFoto(txtII_parameterized);
		editTextIITextFromButtonSettings.setText(aktualizacjaObliczen(txtII_parameterized, preferences.getString("ust_additional_parameters_for_use", null)));		
		
		editTextIITextFromButtonSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Log.v("Work", editTextIITextFromButtonSettings.getText().toString());
					if ((editTextIITextFromButtonSettings.getText().toString().contains("["))
							&& (editTextIITextFromButtonSettings.getText().toString().contains("]"))) {
						(new EditParametersDialog(getContext(), editTextIITextFromButtonSettings, ButtonDialog.this, editTextDate, activity, null)).show();
					}
				}
				
			}
		});		
		
		// OK and the check-mark image button below both run the full save, which ends by
		// dismissing the dialog.
		Button buttonOK = (Button)findViewById(R.id.buttonOKButtonDialog);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    saveDataThisButton();			
				}
		});
		
		// Unlike the cross image button, this Cancel also clears the server-parameters flag that
		// fillAllFieldDataFromServerOrSMS set, so no parameter refresh is triggered later.
		Button buttonCancel = (Button)findViewById(R.id.buttonCancelButtonDialog);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();

                preferences.edit().putBoolean("b_ust_use_parameters_from_server", false).commit();

				if(isWidget){
					ButtonDialog.this.activity.finish();
				}
				
			}
		});
		
		// Plus and minus step first_part by one unit of the last decimal place. With miejsce 2,
		// "12,34" becomes "12,35" or "12,33". With no separator set, they step the plain integer.
		Button buttonPlus = (Button)findViewById(R.id.buttonPlus);
		buttonPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					first_part=first_part+1;
					setNewNumber();
				}catch(Exception e){
					ToastMaker.makeText(getContext(), "Nieprawidłowe znaki w miejscu numeru przycisku ", Toast.LENGTH_SHORT, true);
				}
			
			}
		});
		
		Button buttonMinus = (Button)findViewById(R.id.buttonMinus);
		buttonMinus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					
					first_part=first_part-1;
					setNewNumber();
				}catch(Exception e){
					ToastMaker.makeText(getContext(), "Nieprawidłowe znaki w miejscu numeru przycisku", Toast.LENGTH_SHORT, true);
				}
			
			}
		});

        // The double-step buttons exist only when a decimal display is configured, since they step
        // by a whole unit.
        Button buttonPlusPlus = (Button)findViewById(R.id.buttonPlusPlus);
        if(isGivenSeparator()==false){
            buttonPlusPlus.setVisibility(View.GONE);
        }
        buttonPlusPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{

                    // Adds 10 to the power miejsce, which is one whole unit. With miejsce 2, 1234
                    // becomes 1334 and is shown as "13,34". The cast back to int truncates the
                    // double sum.
                    first_part=(int)(first_part+Math.pow(10, miejsce));
                    setNewNumber();
                }catch(Exception e){
                    ToastMaker.makeText(getContext(), "Nieprawidłowe znaki w miejscu numeru przycisku ", Toast.LENGTH_SHORT, true);
                }

            }
        });

        Button buttonMinusMinus = (Button)findViewById(R.id.buttonMinusMinus);
        if(isGivenSeparator()==false){
            buttonMinusMinus.setVisibility(View.GONE);
        }
        buttonMinusMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{

                    first_part=(int)(first_part-Math.pow(10, miejsce));
                    setNewNumber();
                }catch(Exception e){
                    ToastMaker.makeText(getContext(), "Nieprawidłowe znaki w miejscu numeru przycisku", Toast.LENGTH_SHORT, true);
                }

            }
        });
		
		ImageButton buttonOneRowReport = (ImageButton)findViewById(R.id.imageButtonOneNewRowReport);
		buttonOneRowReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showReport();				
				
			}
		});		
		
		ImageButton imageButtonOneRowReportEmail = (ImageButton)findViewById(R.id.imageButtonOneRowEmail);
		imageButtonOneRowReportEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                sendEmail();
			}
		});
		
		// The photo button exists only when a template had @foto( or @autofoto( with a closing
		// parenthesis. It shoots to fotoFilename, which @autofoto overrides.
		if(isContainsPhoto){
			ImageButton imageButtonOneRowShootPicture = (ImageButton)findViewById(R.id.ImageButtonOneRowShootPicture);
			imageButtonOneRowShootPicture.setVisibility(View.VISIBLE);
			imageButtonOneRowShootPicture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FotoDialog.showFotoDialogOrFotoCapture(activity, ButtonDialog.this.activity, fotoFilename, preferences, false);
					
				}
			});
		}
		
		
		if(isContainsVATOrPIT){
			ToastMaker.makeText(context, "Znaczniki @PIT i @VAT zostały pobrane i wstawione dla daty: "+editTextDate.getText().toString(), Toast.LENGTH_LONG, false);
		}
		
		// The picker opens each time the date field gains focus and writes its result back into
		// editTextDate.
		editTextDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					new DatePickerForEditText(getContext(), editTextDate);
				}
				
			}
		});		
	
		// Priority chain run when the dialog appears. @WWW wins and closes the dialog. Otherwise
		// @AUTO starts server lookups, and the download broadcast continues the chain later.
		// Otherwise, unless @autofoto is pending, the first present tag among @QR, @barcode,
		// @autoemail and @autoview runs. If none is present, autoSaveThis is tried.
		setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// Both checks have side effects (opening a browser, starting download threads), so
				// their order decides which tag wins when several are present.
				if(checkThisDataContainWWWZnacznik()){
					
				}else{
                    if(checkThisDataCoinainAUTOZnacznik()){

                    }else {

                        if (isContainsAutoPhoto == false && checkTextsCointainZnacznik("@QR")) {

                            showScanQRCode();

                        } else {


                            if (isContainsAutoPhoto == false && checkTextsCointainZnacznik("@barcode")) {

                                showScanBarcode();
                            } else {

                                if (isContainsAutoPhoto == false && checkTextsCointainZnacznik("@autoemail")) {

                                    sendEmail();

                                } else {

                                    if (isContainsAutoPhoto == false && checkTextsCointainZnacznik("@autoview")) {

                                        showReport();

                                    } else {
                                        // With @autofoto the chain stops here, because show()
                                        // already started the camera and the SHOOT_FOTO broadcast
                                        // continues from there.
                                        if (isContainsAutoPhoto == false) {
                                            autoSaveThis();
                                        }
                                    }

                                }

                            }

                        }

                    }

                }
			}
		});
		
		
		// The cross button only calls cancel(). That still dismisses the dialog, so onStop runs,
		// unregisters the receiver and finishes a widget host, but the server-parameters flag is
		// not cleared.
		ImageButton imageButtonCheckCancelButton = (ImageButton)findViewById(R.id.imageButtonCrossCancelButton);
		
		ImageButton imageButtonCheckOKButton = (ImageButton)findViewById(R.id.imageButtonCheckOKButton);
		imageButtonCheckCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
				
				
			}
		});
		
		imageButtonCheckOKButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveDataThisButton();
				
			}
		});	
		
		// In the simplified layout each field is driven through a short button. The button opens
		// the parameter editor preselected with the configured parameter name, or a plain text
		// editor when the field has no brackets.
		if(isSimplifiedView==true){
			buttonITextFromButtonSettingsShort = (Button)findViewById(R.id.buttonITextFromButtonSettingsShort);
			buttonIITextFromButtonSettingsShort = (Button)findViewById(R.id.buttonIITextFromButtonSettingsShort);
			buttonTXT1FromGeneralSettingsShort = (Button)findViewById(R.id.buttonTXT1FromGeneralSettingsShort);
			buttonTXT2FromGeneralSettingsShort = (Button)findViewById(R.id.buttonTXTIIFromGeneralSettingsShort);
			
			textViewITextFromButtonSettingsShort = (TextView)findViewById(R.id.textViewITextFromButtonSettingsShort);
			textViewIITextFromButtonSettingsShort = (TextView)findViewById(R.id.textViewIITextFromButtonSettingsShort);
			textViewTXT1FromGeneralSettingsShort = (TextView)findViewById(R.id.textViewTXT1FromGeneralSettingsShort);
			textViewTXT2FromGeneralSettingsShort = (TextView)findViewById(R.id.textViewTXTIIFromGeneralSettingsShort);	
			
			buttonITextFromButtonSettingsShort.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if ((editTextITextFromButtonSettings.getText().toString().contains("["))
							&& (editTextITextFromButtonSettings.getText().toString().contains("]"))) {
						(new EditParametersDialog(getContext(), editTextITextFromButtonSettings, ButtonDialog.this, editTextDate, activity, preferences.getString("ust_btn"+which_button+"field1_simplified_view_parameter", null))).show();
					}else{
						(new EditorTextFieldsSimpleViewDialog(getContext(), editTextITextFromButtonSettings)).show();
					}
				}
			});
			
			buttonIITextFromButtonSettingsShort.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if ((editTextIITextFromButtonSettings.getText().toString().contains("["))
							&& (editTextIITextFromButtonSettings.getText().toString().contains("]"))) {
						(new EditParametersDialog(getContext(), editTextIITextFromButtonSettings, ButtonDialog.this, editTextDate, activity, preferences.getString("ust_btn"+which_button+"field2_simplified_view_parameter", null))).show();
					}else{
						(new EditorTextFieldsSimpleViewDialog(getContext(), editTextIITextFromButtonSettings)).show();
					}
					
				}
			});
			
			buttonTXT1FromGeneralSettingsShort.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if ((editTextTXT1FromGeneralSettings.getText().toString().contains("["))
							&& (editTextTXT1FromGeneralSettings.getText().toString().contains("]"))) {
						(new EditParametersDialog(getContext(), editTextTXT1FromGeneralSettings, ButtonDialog.this, editTextDate, activity, preferences.getString("ust_btn"+which_button+"field3_simplified_view_parameter", null))).show();
					}else{
						(new EditorTextFieldsSimpleViewDialog(getContext(), editTextTXT1FromGeneralSettings)).show();
					}
					
					
				}
			});
			
			buttonTXT2FromGeneralSettingsShort.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if ((editTextTXT2FromGeneralSettings.getText().toString().contains("["))
							&& (editTextTXT2FromGeneralSettings.getText().toString().contains("]"))) {
						(new EditParametersDialog(getContext(), editTextTXT2FromGeneralSettings, ButtonDialog.this, editTextDate, activity, preferences.getString("ust_btn"+which_button+"field4_simplified_view_parameter", null))).show();
					}else{
						(new EditorTextFieldsSimpleViewDialog(getContext(), editTextTXT2FromGeneralSettings)).show();
					}
				
					
				}
			});
			
			// The short views are filled once now. The TextWatcher then refreshes all four after
			// every change to any field, including setText calls made by the save steps and by the
			// receiver.
			setSimplifiedEditTextButton();
			TextWatcher		textWatcheUpdate = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					return;
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					return;
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					setSimplifiedEditTextButton();
					
				}
			};	
			
			editTextITextFromButtonSettings.addTextChangedListener(textWatcheUpdate);
			editTextIITextFromButtonSettings.addTextChangedListener(textWatcheUpdate);
			editTextTXT1FromGeneralSettings.addTextChangedListener(textWatcheUpdate);
			editTextTXT2FromGeneralSettings.addTextChangedListener(textWatcheUpdate);
		
		}


		// The SMS button is hidden when the button's SMS option is off or the SEND_SMS permission
		// is missing. The click listener is attached either way.
		ImageButton imageButtonSendSMS = (ImageButton)findViewById(R.id.ImageButtonSendSMS);
		if(preferences.getBoolean("b_ust_button"+which_button+"_enable_send_sms", false)==false){
			imageButtonSendSMS.setVisibility(View.GONE);
		}

		if(PermissionChecker.CheckPermissionIsAvailable(getContext(), Manifest.permission.SEND_SMS)==false){
			imageButtonSendSMS.setVisibility(View.GONE);
		}

		imageButtonSendSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSMSWithData();

			}
		});



		// With auto import on, values from the downloaded server file are written into the fields
		// before any tag is acted on.
		if (preferences.getBoolean("b_ust_button" + which_button + "_auto_import", false)) {
			this.fillAllFieldDataFromServerOrSMS();
		}

		// Only the first @ReadMatrix tag in the joined text of all four fields is read.
		// "@ReadMatrix(3,5,10)" gives row 3, column 5 and length 10, and the whole tag is passed
		// on so the receiver can replace it with the value read.
		if (checkTextsCointainZnacznik("@ReadMatrix") && preferences.getString("ust_btn"+which_button+"_matrix_file","") != "") {
		    Log.v("MATRIX", "Zawiera READMATRIX");
            String file = preferences.getString("ust_btn" + which_button + "_matrix_file", "");
            Log.v("MATRIX", "Plik do czytania: "+file);
		    if (file.equals("")) {
                Log.v("MATRIX", "Nie można odczytać pliku: "+file);
                ToastMaker.makeText(context, "Nie można odczytać danych z pliku (matrix) - nie wskazano pliku", Toast.LENGTH_LONG, false);

            } else {
                Log.v("MATRIX", "<ożna odczytać plik: "+file);
                Pattern p = Pattern.compile("@ReadMatrix\\((\\d*),(\\d*),(\\d*)\\)");


                Matcher m = p.matcher(editTextITextFromButtonSettings.getText().toString() + editTextIITextFromButtonSettings.getText() + editTextTXT1FromGeneralSettings.getText() + editTextTXT2FromGeneralSettings.getText());
                    Log.v("MATRIX", "Matcher dla pliku: "+file);
                        if (m.find()) {
                        Log.v("MATRIX", "Matcher - znaleziono: "+m.group(0));
                        int row = Integer.parseInt(m.group(1));
                        int column = Integer.parseInt(m.group(2));
                        int lenght = Integer.parseInt(m.group(3));
                        Log.v("MATRIX", "Matcher - uzyskane dnane: "+row+"::"+column+"::"+lenght);
                        // The progress dialog must be showing before the thread starts, because
                        // the receiver dismisses it as soon as the matrix broadcast arrives.
                        dialogReadMatrixFile = new ProgressDialog(getContext());
                        dialogReadMatrixFile.setTitle("Pobieranie danych z pliku");
                        dialogReadMatrixFile.setMessage("Trwa pobieranie danych z pliku. Proszę czekać...");
                        dialogReadMatrixFile.show();


                            (new ReadMatrixToFileThread(getContext(), preferences.getString("ust_btn" + which_button + "_matrix_file", "").toString(), row, column, lenght, m.group(0))).start();
                            Log.v("MATRIX", "Matcher - wywołano thread dla danych: " + row + "::" + column + "::" + lenght);
                        }

                }
            }

		// Same report as showReport, sent to the thermal printer with its own per-button pattern
		// key "patternthermalprintfilereport".
		ImageButton imageButtonPrintThis = (ImageButton) findViewById(R.id.imageButtonPrintThis);
		imageButtonPrintThis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				printThis();
			}
		});


	}

	private boolean isLicznikNumeruDowoduZostalZwiekszony() {
		return (preferences.getString("ust_btn"+which_button+"txtII", "").contains("@KolejnyNumerDowodu")||
				preferences.getString("ust_btn"+which_button+"txtI", "").contains("@KolejnyNumerDowodu")||
					ButtonDialog.getField3Text(preferences, which_button).contains("@KolejnyNumerDowodu")||
						ButtonDialog.getField4Text(preferences, which_button).contains("@KolejnyNumerDowodu"));
	}

	/**
	 * Each field goes through dictionary replacement before the report is built, and the number
	 * and date are passed exactly as typed.
	 */
	private void printThis() {
	    (new OneRowReport()).createOneRowReport(getContext(),ParametrizeString.searchSlownikAndReplace(editTextITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()),ParametrizeString.searchSlownikAndReplace(editTextIITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()),ParametrizeString.searchSlownikAndReplace(editTextTXT1FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()),ParametrizeString.searchSlownikAndReplace(editTextTXT2FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()),editTextButtonNumber.getText().toString(),editTextDate.getText().toString(), OneRowReport.RaportDestination.TYPE_PRINT_ON_THERMAL_PRINTER,separator,preferences.getString("ust_btn"+which_button+"patternthermalprintfilereport","" ),null,preferences.getString("ust_additional_parameters_for_use", null));
    }

	/**
	 * ZXing's IntentIntegrator starts the scanner from the host activity. The result comes back to
	 * this dialog as an INTENT_ACTION_SCAN_CODE broadcast carrying "format" and "readCode" extras.
	 */
	public void showScanQRCode() {
		IntentIntegrator integrator = new IntentIntegrator(activity);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
		integrator.setPrompt("Zeskanuj kod QR");
		integrator.initiateScan();
	}

	public void showScanBarcode() {
		IntentIntegrator integrator = new IntentIntegrator(activity);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		integrator.setPrompt("Zeskanuj kod produktu");
		integrator.initiateScan();

	}

	/**
	 * Opens the report for the current, dictionary-replaced field texts in a browser, using the
	 * same "patternfilereport" pattern that sendEmail uses.
	 */
	public void showReport() {
		(new OneRowReport()).createOneRowReport(getContext(),ParametrizeString.searchSlownikAndReplace(editTextITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()),ParametrizeString.searchSlownikAndReplace(editTextIITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()),ParametrizeString.searchSlownikAndReplace(editTextTXT1FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()),ParametrizeString.searchSlownikAndReplace(editTextTXT2FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()),editTextButtonNumber.getText().toString(),editTextDate.getText().toString(), OneRowReport.RaportDestination.TYPE_SHOW_IN_WEBBROWSER,separator,preferences.getString("ust_btn"+which_button+"patternfilereport","" ),null,preferences.getString("ust_additional_parameters_for_use", null));
	}

	public void autoSaveThis() {
		if(checkTextsCointainZnacznik("@autozapis") || isAutoSaveSKOD) {
            ToastMaker.makeText(activity, "Zapis automatyczny", Toast.LENGTH_SHORT, true);
            saveDataThisButton();

        }
	}


	private boolean checkTextsCointainZnacznik(String znacznik) {
        Log.v("AUTOEMAIL", this.editTextIITextFromButtonSettings.getText().toString());
        Log.v("AUTOEMAIL", this.editTextITextFromButtonSettings.getText().toString());
        Log.v("AUTOEMAIL", this.editTextTXT1FromGeneralSettings.getText().toString());
        Log.v("AUTOEMAIL", this.editTextTXT2FromGeneralSettings.getText().toString());
        return (this.editTextIITextFromButtonSettings.getText().toString().contains(znacznik) ||
                this.editTextITextFromButtonSettings.getText().toString().contains(znacznik) ||
                this.editTextTXT1FromGeneralSettings.getText().toString().contains(znacznik) ||
                this.editTextTXT2FromGeneralSettings.getText().toString().contains(znacznik));
    }

    /**
     * The file is read in full. Blank lines and lines holding the special marker are skipped, and
     * the rest are joined without newlines into one text that OneRowReport.szukaj parses. Each
     * parameter found is then written into all four fields. A missing file or any parse error only
     * shows a toast and leaves the flag unset.
     */
    private void fillAllFieldDataFromServerOrSMS() {

        try {
            FileInputStream fIn = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + DownloadFieldDataFromServerMechanism.filename));
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow = "";
            String aBuffer = "";
            while ((aDataRow = myReader.readLine()) != null) {
                if(aDataRow.equals("")||aDataRow.contains(DownloadFieldDataFromServerMechanism.specialcharacter)){

                }else {
                    aBuffer += aDataRow;
                }
            }
            myReader.close();
            OneRowReport.SzukajResult searchData = OneRowReport.szukaj(aBuffer,false, preferences.getString("ust_additional_parameters_for_use", null));
            Log.v("FILL", aBuffer);
            // Walks the map by size but reads keys from keyList, so it relies on keyList holding
            // exactly the map's keys.
            for (int i=0;i<searchData.map.size();i++) {

                String key=searchData.keyList.get(i);
                String value=searchData.map.get(key);
                Log.v("FILL","Key: "+key+" || "+value);
                String temp = StringTools.replaceParameterValueInString(this.editTextITextFromButtonSettings.getText().toString(), key,value );
                editTextITextFromButtonSettings.setText(temp);


                temp = StringTools.replaceParameterValueInString(this.editTextIITextFromButtonSettings.getText().toString(), key,value );
                editTextIITextFromButtonSettings.setText(temp);


                temp = StringTools.replaceParameterValueInString(this.editTextTXT1FromGeneralSettings.getText().toString(), key,value );
                editTextTXT1FromGeneralSettings.setText(temp);


                temp = StringTools.replaceParameterValueInString(this.editTextTXT2FromGeneralSettings.getText().toString(), key,value );
                editTextTXT2FromGeneralSettings.setText(temp);
            }
            // The flag set here makes saveDataThisButton ask MainActivity for fresh parameters.
            // Cancel and a failed save clear it again.
            ToastMaker.makeText(this.getContext(), "Wczytano dane z serwera", Toast.LENGTH_SHORT, false);
            (new SharedPreferencesWithSubString(this.getContext())).edit().putBoolean("b_ust_use_parameters_from_server", true).commit();
        }catch (Exception e){
            e.printStackTrace();
            ToastMaker.makeText(this.getContext(), "Błąd przy przetwarzaniu danych.", Toast.LENGTH_SHORT, false);
        }
    }

	/**
	 * The phone number comes from the [NumerSMS] parameter in the fields, and the per-button
	 * number is used only when that parameter is missing or empty. The message text is a
	 * per-button template whose parameters are filled from the four fields.
	 */
	private void sendSMSWithData() {
		String phoneNumber= searchAndReturnParameterValue("NumerSMS", editTextITextFromButtonSettings.getText().toString(), editTextIITextFromButtonSettings.getText().toString(), editTextTXT1FromGeneralSettings.getText().toString(), editTextTXT2FromGeneralSettings.getText().toString(), preferences.getString("ust_additional_parameters_for_use", null));
		if (phoneNumber == null || phoneNumber.equals("")) {
			phoneNumber = preferences.getString("ust_button" + which_button + "_sms_number", "");
		}

		if (phoneNumber != null && phoneNumber.equals("") == false) {
			String dataReplace = preferences.getString("ust_button" + which_button + "_sms_text", "");
			if (dataReplace != null && dataReplace.equals("") == false) {


				// Only the first field's scan receives the additional-parameters setting, so those
				// extra parameters are available to the message through field I's result only.
				OneRowReport.SzukajResult searchData = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(editTextITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()), false, preferences.getString("ust_additional_parameters_for_use", null), false);

				OneRowReport.SzukajResult searchData2 = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(editTextIITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()), false, null, false);
				OneRowReport.SzukajResult searchData3 = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(editTextTXT1FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()), false, null, false);
				OneRowReport.SzukajResult searchData4 = OneRowReport.szukajWithFormat(ParametrizeString.searchSlownikAndReplace(editTextTXT2FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()), false, null, false);

				// Merges the four results into the first one. The key lists stay parallel and in
				// field order, while putAll lets a key repeated in a later field overwrite the
				// value from an earlier field.
				searchData.keyList.addAll(searchData2.keyList);
				searchData.keyList.addAll(searchData3.keyList);
				searchData.keyList.addAll(searchData4.keyList);

				searchData.keyListWithoutFormat.addAll(searchData2.keyListWithoutFormat);
				searchData.keyListWithoutFormat.addAll(searchData3.keyListWithoutFormat);
				searchData.keyListWithoutFormat.addAll(searchData4.keyListWithoutFormat);

				searchData.map.putAll(searchData2.map);
				searchData.map.putAll(searchData3.map);
				searchData.map.putAll(searchData4.map);

				// A template key containing "#" is replaced by the bare value, and any other key
				// keeps its bracket text followed by the value.
				dataReplace = fillFirstLineParamtersFromSecondLineWithHideHashTagParametersAndReplaceParameters(dataReplace, searchData);

				// With preview on, sending is left to SMSPreviewDialog. Otherwise SMSSender sends
				// at once.
				if (preferences.getBoolean("b_ust_button"+which_button+"_show_sms_preview", false)) {
					SMSPreviewDialog smsPreviewDialog = new SMSPreviewDialog(getContext(), phoneNumber, dataReplace);
					smsPreviewDialog.show();
				} else {
					SMSSender smsSender = new SMSSender();
					smsSender.sendSMS(getContext(), phoneNumber, dataReplace);
				}
			} else {
				ToastMaker.makeText(getContext(), "Nie podano treści wysyłanego SMSa. Nie można wysłać SMSa. ", Toast.LENGTH_LONG, true);
			}

		} else {
			ToastMaker.makeText(getContext(), "Nie podano na jaki numer ma zostać wysłany SMS. Nie można wysłać SMSa. ", Toast.LENGTH_LONG, true);
		}
	}

    /**
     * For each field, the label shows the configured parameter name if the field contains it, else
     * the field's first parameter, else "[]". The button shows that parameter's value, or the
     * whole text when there are no parameters. It relies on keyList and keyListWithoutFormat being
     * index-parallel.
     */
    public void setSimplifiedEditTextButton() {

        if(isSimplifiedView==true){


            OneRowReport.SzukajResult searchData = OneRowReport.szukajWithFormat(this.editTextITextFromButtonSettings.getText().toString(),false, null, false);

            if(searchData.keyListWithoutFormat.contains(preferences.getString("ust_btn"+which_button+"field1_simplified_view_parameter",""))){
                textViewITextFromButtonSettingsShort.setText(searchData.keyListWithoutFormat.get(searchData.keyListWithoutFormat.indexOf(preferences.getString("ust_btn"+which_button+"field1_simplified_view_parameter",""))).toString());

                buttonITextFromButtonSettingsShort.setText(searchData.map.get(searchData.keyList.get(searchData.keyListWithoutFormat.indexOf(preferences.getString("ust_btn"+which_button+"field1_simplified_view_parameter",""))))  );

            }else{
                if(searchData.keyListWithoutFormat.size()>0) {
                    textViewITextFromButtonSettingsShort.setText(searchData.keyListWithoutFormat.get(0).toString());

                    buttonITextFromButtonSettingsShort.setText(searchData.map.get(searchData.keyList.get(0))  );
                }else{
                    textViewITextFromButtonSettingsShort.setText("[]");

                    buttonITextFromButtonSettingsShort.setText(this.editTextITextFromButtonSettings.getText().toString()  );
                }
            }



            searchData = OneRowReport.szukajWithFormat(this.editTextIITextFromButtonSettings.getText().toString(),false, null, false);

            if(searchData.keyListWithoutFormat.contains(preferences.getString("ust_btn"+which_button+"field2_simplified_view_parameter",""))){
                textViewIITextFromButtonSettingsShort.setText(searchData.keyListWithoutFormat.get(searchData.keyListWithoutFormat.indexOf(preferences.getString("ust_btn"+which_button+"field2_simplified_view_parameter",""))).toString());

                buttonIITextFromButtonSettingsShort.setText(searchData.map.get(searchData.keyList.get(searchData.keyListWithoutFormat.indexOf(preferences.getString("ust_btn"+which_button+"field2_simplified_view_parameter","")))  ));

            }else{
                if(searchData.keyListWithoutFormat.size()>0) {
                    textViewIITextFromButtonSettingsShort.setText(searchData.keyListWithoutFormat.get(0).toString());

                    buttonIITextFromButtonSettingsShort.setText(searchData.map.get(searchData.keyList.get(0)));
                }else{
                    textViewIITextFromButtonSettingsShort.setText("[]");
                    buttonIITextFromButtonSettingsShort.setText(this.editTextIITextFromButtonSettings.getText().toString() );

                }

            }


            searchData = OneRowReport.szukajWithFormat(this.editTextTXT1FromGeneralSettings.getText().toString(),false, null, false);

            if(searchData.keyListWithoutFormat.contains(preferences.getString("ust_btn"+which_button+"field3_simplified_view_parameter",""))){
                textViewTXT1FromGeneralSettingsShort.setText(searchData.keyListWithoutFormat.get(searchData.keyListWithoutFormat.indexOf(preferences.getString("ust_btn"+which_button+"field3_simplified_view_parameter",""))).toString());

                buttonTXT1FromGeneralSettingsShort.setText(searchData.map.get(searchData.keyList.get(searchData.keyListWithoutFormat.indexOf(preferences.getString("ust_btn"+which_button+"field3_simplified_view_parameter","")))  ));

            }else{
                if(searchData.keyListWithoutFormat.size()>0) {
                    textViewTXT1FromGeneralSettingsShort.setText(searchData.keyListWithoutFormat.get(0).toString());

                    buttonTXT1FromGeneralSettingsShort.setText(searchData.map.get(searchData.keyList.get(0)));
                }else{
                    textViewTXT1FromGeneralSettingsShort.setText("[]");
                    buttonTXT1FromGeneralSettingsShort.setText(this.editTextTXT1FromGeneralSettings.getText().toString() );

                }

            }

            searchData = OneRowReport.szukajWithFormat(this.editTextTXT2FromGeneralSettings.getText().toString(),false, null, false);

            if(searchData.keyListWithoutFormat.contains(preferences.getString("ust_btn"+which_button+"field4_simplified_view_parameter",""))){
                textViewTXT2FromGeneralSettingsShort.setText(searchData.keyListWithoutFormat.get(searchData.keyListWithoutFormat.indexOf(preferences.getString("ust_btn"+which_button+"field4_simplified_view_parameter",""))).toString());

                buttonTXT2FromGeneralSettingsShort.setText(searchData.map.get(searchData.keyList.get(searchData.keyListWithoutFormat.indexOf(preferences.getString("ust_btn"+which_button+"field4_simplified_view_parameter","")))  ));

            }else{
                if(searchData.keyListWithoutFormat.size()>0) {
                    textViewTXT2FromGeneralSettingsShort.setText(searchData.keyListWithoutFormat.get(0).toString());

                    buttonTXT2FromGeneralSettingsShort.setText(searchData.map.get(searchData.keyList.get(0)));
                }else{
                    textViewTXT2FromGeneralSettingsShort.setText("[]");
                    buttonTXT2FromGeneralSettingsShort.setText(this.editTextTXT2FromGeneralSettings.getText().toString() );

                }

            }

        }
    }

    /**
     * A photo path is attached only when a photo tag set a non-empty file name. Backslashes in
     * "ust_foto_path" become slashes, so "dir\sub" and "a_b.jpg" give
     * external-storage/dir/sub/a_b.jpg.
     */
    private void sendEmail(){
        String fotoUrl=null;
        if(isContainsPhoto==true&&fotoFilename!=null&&fotoFilename.equals("")==false){
            File fDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + preferences.getString("ust_foto_path", "").replace("\\", "/"));

             fDir = new File(fDir + "/" + fotoFilename);
            fotoUrl =(fDir.getPath());
            Log.v("FOTO","foto url: "+fotoUrl);
        }
        (new OneRowReport()).createOneRowReport(getContext(),ParametrizeString.searchSlownikAndReplace(editTextITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()),ParametrizeString.searchSlownikAndReplace(editTextIITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()),ParametrizeString.searchSlownikAndReplace(editTextTXT1FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()),ParametrizeString.searchSlownikAndReplace(editTextTXT2FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()),editTextButtonNumber.getText().toString(),editTextDate.getText().toString(), OneRowReport.RaportDestination.TYPE_SEND_VIA_EMAIL,separator,preferences.getString("ust_btn"+which_button+"patternfilereport","" ),fotoUrl,preferences.getString("ust_additional_parameters_for_use", null));

    }

    /**
     * The dialog closes at the end even when the date check fails or the write throws. Photo
     * upload, parameter refresh, dismiss and the widget finish run whatever happened to the row.
     * Nothing is written unless the date field is exactly four, two and two digits joined by "-",
     * so a one-digit month is rejected.
     */
    private void saveDataThisButton(){
        Log.v("ZAMYKAMY", "Zapisywanie okna: "+isAutoSaveSKOD);
        Log.v("UPLOAD_PIC", "ROZPOCZĘTO ZAPISYWANIE DANYCH PRZYCISKU");
        Log.v("AUTOFOTO","ROZPOCZĘTO ZAPISYWANIE PRZYCISKU");
        SimpleLogger.log(getContext(), "ROZPOCZĘTO ZAPISYWANIE PRZYCISKU");
        if(editTextDate.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}")==true){


            // Three rewriting passes run over every field in a fixed order, and each result is
            // written back so the next pass works on it. Changing the order changes what later
            // passes and the @WriteMatrix and @if steps see.
            editTextIITextFromButtonSettings.setText(ParametrizeString.searchAndReplaceSlownieAndSlowniePoZnaku(editTextIITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()));
            editTextITextFromButtonSettings.setText(ParametrizeString.searchAndReplaceSlownieAndSlowniePoZnaku(editTextITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()));
            editTextTXT1FromGeneralSettings.setText(ParametrizeString.searchAndReplaceSlownieAndSlowniePoZnaku(editTextTXT1FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()));
            editTextTXT2FromGeneralSettings.setText(ParametrizeString.searchAndReplaceSlownieAndSlowniePoZnaku(editTextTXT2FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()));

            editTextIITextFromButtonSettings.setText(ParametrizeString.searchSlownikAndReplace(editTextIITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()));
            editTextITextFromButtonSettings.setText(ParametrizeString.searchSlownikAndReplace(editTextITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()));
            editTextTXT1FromGeneralSettings.setText(ParametrizeString.searchSlownikAndReplace(editTextTXT1FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()));
            editTextTXT2FromGeneralSettings.setText(ParametrizeString.searchSlownikAndReplace(editTextTXT2FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()));

            editTextIITextFromButtonSettings.setText(ParametrizeString.searchAndReplaceAddDays(editTextIITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()));
            editTextITextFromButtonSettings.setText(ParametrizeString.searchAndReplaceAddDays(editTextITextFromButtonSettings.getText().toString(), ButtonDialog.this.getContext()));
            editTextTXT1FromGeneralSettings.setText(ParametrizeString.searchAndReplaceAddDays(editTextTXT1FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()));
            editTextTXT2FromGeneralSettings.setText(ParametrizeString.searchAndReplaceAddDays(editTextTXT2FromGeneralSettings.getText().toString(), ButtonDialog.this.getContext()));

            // Each @WriteMatrix(row,column,length,name) starts its own write thread with the value
            // of parameter [name] and is then removed from all four fields, so the tag text is
            // never saved. "@WriteMatrix(2,4,8,kod)" writes the value of [kod].
            if (checkTextsCointainZnacznik("@WriteMatrix") && preferences.getString("ust_btn" + which_button + "_matrix_file", "") != "") {

                Pattern p = Pattern.compile("@WriteMatrix\\((\\d*),(\\d*),(\\d*),([^\\)]*)\\)");
                Matcher m = p.matcher(editTextITextFromButtonSettings.getText().toString()+ editTextIITextFromButtonSettings.getText() + editTextTXT1FromGeneralSettings.getText() + editTextTXT2FromGeneralSettings.getText());

                // The matcher walks the text joined before the loop, so removing tags from the
                // fields inside the loop does not disturb the iteration. Write threads report no
                // result, and their failures are only logged.
                while (m.find()) {
                    int row = Integer.parseInt(m.group(1));
                    int column = Integer.parseInt(m.group(2));
                    int lenght = Integer.parseInt(m.group(3));
                    String value = searchAndReturnParameterValue(m.group(4), editTextITextFromButtonSettings.getText().toString(), editTextIITextFromButtonSettings.getText().toString(), editTextTXT1FromGeneralSettings.getText().toString(), editTextTXT2FromGeneralSettings.getText().toString(), null);
                    (new WriteMatrixToFileThread(getContext(), preferences.getString("ust_btn" + which_button + "_matrix_file", "").toString(), row, column, lenght, value)).start();
                    editTextITextFromButtonSettings.setText(editTextITextFromButtonSettings.getText().toString().replaceAll(Pattern.quote(m.group(0)), ""));
                    editTextIITextFromButtonSettings.setText(editTextIITextFromButtonSettings.getText().toString().replaceAll(Pattern.quote(m.group(0)), ""));
                    editTextTXT1FromGeneralSettings.setText(editTextTXT1FromGeneralSettings.getText().toString().replaceAll(Pattern.quote(m.group(0)), ""));
                    editTextTXT2FromGeneralSettings.setText(editTextTXT2FromGeneralSettings.getText().toString().replaceAll(Pattern.quote(m.group(0)), ""));
                }
            }


            // An @if tag runs from "if" to the first ")", so a ")" inside its condition ends it
            // early. Each tag is resolved against parameters parsed fresh from the current fields,
            // so a tag sees the replacements made for earlier tags.
            if (checkTextsCointainZnacznik("@if")) {
            	Pattern p = Pattern.compile("@(if[^\\)]*\\))");
            	Matcher m = p.matcher(editTextITextFromButtonSettings.getText().toString()+ editTextIITextFromButtonSettings.getText() + editTextTXT1FromGeneralSettings.getText() + editTextTXT2FromGeneralSettings.getText());
            
            	while (m.find()) {
            		Log.v("IFZNACZNIK", "Znaleziono znacznik: "+m.group(0));
            		OneRowReport.SzukajResult searchData = OneRowReport.szukajWithFormat(editTextITextFromButtonSettings.getText().toString()+ editTextIITextFromButtonSettings.getText() + editTextTXT1FromGeneralSettings.getText() + editTextTXT2FromGeneralSettings.getText(),false, null, false);
            		String value = ParametrizeString.resolveIfAndReturnReplaceValue(m.group(1), searchData);
            		Log.v("IFZNACZNIK", "Znaleziono wartość: "+value);
            		// quoteReplacement keeps "$" and "\" in the resolved value literal, and
            		// Pattern.quote makes the tag text itself match literally.
            		editTextITextFromButtonSettings.setText(editTextITextFromButtonSettings.getText().toString().replaceAll(Pattern.quote(m.group(0)), Matcher.quoteReplacement(value)));
                    editTextIITextFromButtonSettings.setText(editTextIITextFromButtonSettings.getText().toString().replaceAll(Pattern.quote(m.group(0)), Matcher.quoteReplacement(value)));
                    editTextTXT1FromGeneralSettings.setText(editTextTXT1FromGeneralSettings.getText().toString().replaceAll(Pattern.quote(m.group(0)), Matcher.quoteReplacement(value)));
                    editTextTXT2FromGeneralSettings.setText(editTextTXT2FromGeneralSettings.getText().toString().replaceAll(Pattern.quote(m.group(0)), Matcher.quoteReplacement(value)));
            	}
            }
            
            // Device local time of the save. It is written as the "created" column of both the
            // data row and the accounting row.
            String YYYYmmddHHmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

            // One random id is shared by the data row and its accounting row, which ties the two
            // together.
            UUID identifier = UUID.randomUUID();
            // row layout: id;status;date;number;field1;field2;field3;field4;created;button (a ";"
            // in a field is saved as ",")
            String newRow = identifier.toString().replace("\n", "\\n") + ";N;" + editTextDate.getText().toString().replace("\n", "\\n")+ ";" + (editTextButtonNumber.getText().toString().equals("")?MainActivity.hideValue:editTextButtonNumber.getText().toString().replace(separator, "")) +";"+(editTextITextFromButtonSettings.isEnabled()?"":"!")+ editTextITextFromButtonSettings.getText().toString().replace("\n", "\\n").replace("[#","[").replace(";", ",")+";"+(editTextIITextFromButtonSettings.isEnabled()?"":"!")+editTextIITextFromButtonSettings.getText().toString().replace("\n", "\\n").replace("[#","[").replace(";", ",")+";"+(editTextTXT1FromGeneralSettings.isEnabled()?"":"!")+editTextTXT1FromGeneralSettings.getText().toString().replace("\n", "\\n").replace("[#","[").replace(";", ",")+";"+(editTextTXT2FromGeneralSettings.isEnabled()?"":"!")+editTextTXT2FromGeneralSettings.getText().toString().replace("\n", "\\n").replace("[#","[").replace(";", ",")+";"+YYYYmmddHHmmss+";"+which_button+"\n";
            // Same path as readFileForEditorRowDialog reads, so both must keep using
            // "ust_data_filename".
            File file=new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + preferences.getString("ust_data_filename", "dane.txt"));

            try {
                // The file is opened in append mode, so each save adds exactly one row. An I/O
                // error drops into the catch at the end of this block.
                FileOutputStream fop = new FileOutputStream(file, true);
                fop.write(newRow.getBytes());
                fop.close();

                // Written only after the row is on disk. A failed write does not use up a counter
                // value.
                if (isLicznikNumeruDowoduZostalZwiekszony()) {
                    preferences.edit().putString("ust_counterdocument", "" + zwiekszonyLicznikNumerDowodu).commit();
                }

                Log.v("PARENT","Czy synchronizac? "+preferences.getBoolean("b_ust_synchronizeafteradddata", false)+":: "+preferences.getBoolean("b_ust_synchronizeafteradddatatabledataparameters", false));
                // Any one of the three sync options starts SynchronizeData, and the task then
                // checks each option separately.
                if(preferences.getBoolean("b_ust_synchronizeafteradddata", false)||preferences.getBoolean("b_ust_synchronizeafteradddatatabledataparameters", false)||preferences.getBoolean("b_ust_synchronizeafteradddatafeatures", false)) {

                    dialog = new ProgressDialog(getContext());

                    dialog.setTitle("Synchronizacja");
                    dialog.setMessage("Trwa synchronizacja danych z serwerem. Proszę czekać...");

                    dialog.show();

                    (new SynchronizeData()).execute();

                }

				// The first four accounting templates are filled from the field parameters. Field5
				// is copied into the last column as it stands, without filling and without ";"
				// replacement.
				String itemToLastColumn = preferences.getString("sAccounting"+which_button+"Field1", "");
				String itemToBillColumn = preferences.getString("sAccounting"+which_button+"Field2", "");
				String amountPositiveColumn = preferences.getString("sAccounting"+which_button+"Field3", "");
				String amountNegativeColumn = preferences.getString("sAccounting"+which_button+"Field4", "");
				String headerVATColumn = preferences.getString("sAccounting"+which_button+"Field5", "");

				// The same four-field merge as in sendSMSWithData. It is built even when
				// accounting is off, because the server-file step below uses it too.
				OneRowReport.SzukajResult searchData = OneRowReport.szukajWithFormat(this.editTextITextFromButtonSettings.getText().toString(),false, preferences.getString("ust_additional_parameters_for_use", null), false);
				OneRowReport.SzukajResult searchData2 = OneRowReport.szukajWithFormat(this.editTextIITextFromButtonSettings.getText().toString(),false, null, false);
				OneRowReport.SzukajResult searchData3 = OneRowReport.szukajWithFormat(this.editTextTXT1FromGeneralSettings.getText().toString(),false, null, false);
				OneRowReport.SzukajResult searchData4 = OneRowReport.szukajWithFormat(this.editTextTXT2FromGeneralSettings.getText().toString(),false, null, false);

				searchData.keyList.addAll(searchData2.keyList);
				searchData.keyList.addAll(searchData3.keyList);
				searchData.keyList.addAll(searchData4.keyList);

				searchData.keyListWithoutFormat.addAll(searchData2.keyListWithoutFormat);
				searchData.keyListWithoutFormat.addAll(searchData3.keyListWithoutFormat);
				searchData.keyListWithoutFormat.addAll(searchData4.keyListWithoutFormat);

				searchData.map.putAll(searchData2.map);
				searchData.map.putAll(searchData3.map);
				searchData.map.putAll(searchData4.map);

				if(preferences.getBoolean("bAccounting"+which_button+"Enable", false)==true){

					String dateforAccounting = preferences.getString("sAccounting"+which_button+"DateField", "");
					String buttonNumberForAccounting = preferences.getString("sAccounting"+which_button+"NumberField", "");

					itemToLastColumn = fillFirstLineParamtersFromSecondLine(itemToLastColumn, searchData);
					itemToBillColumn = fillFirstLineParamtersFromSecondLine(itemToBillColumn, searchData);
                    amountPositiveColumn = fillFirstLineParamtersFromSecondLine(amountPositiveColumn, searchData);
                    amountNegativeColumn = fillFirstLineParamtersFromSecondLine(amountNegativeColumn, searchData);

                    dateforAccounting=fillFirstLineParamtersFromSecondLine(dateforAccounting, searchData);
					// After filling, the date and number templates keep only the text after the
					// first "]". For example "[nr]17" gives "17", and "[nr]" with nothing after it
					// gives an empty string, which becomes hideValue in the number column.
					if(dateforAccounting.contains("[")&&(dateforAccounting.contains("]"))){
						if((dateforAccounting.length()>dateforAccounting.indexOf("]")+1)){
							dateforAccounting=dateforAccounting.substring(dateforAccounting.indexOf("]")+1);
						}else{
							dateforAccounting="";
						}
					}
					buttonNumberForAccounting=fillFirstLineParamtersFromSecondLine(buttonNumberForAccounting, searchData);
					if(buttonNumberForAccounting.contains("[")&&(buttonNumberForAccounting.contains("]"))){
						if((buttonNumberForAccounting.length()>buttonNumberForAccounting.indexOf("]")+1)){
							buttonNumberForAccounting=buttonNumberForAccounting.substring(buttonNumberForAccounting.indexOf("]")+1);
						}else{
							buttonNumberForAccounting="";
						}
					}

					// Same column order as the main row, with the four accounting templates in the
					// field positions and the header column last. A failure here happens after the
					// main row is written, so that row stays while the later steps of this block
					// are skipped.
					String newRowForAccounting = identifier.toString().replace("\n", "\\n") + ";N;" + dateforAccounting.replace("\n", "\\n")+ ";" + (buttonNumberForAccounting.equals("")?MainActivity.hideValue:buttonNumberForAccounting.replace(separator, "")) +";"+itemToLastColumn.replace(";", ",")+";"+itemToBillColumn.replace(";", ",")+";"+amountPositiveColumn.replace(";", ",")+";"+amountNegativeColumn.replace(";", ",")+";"+YYYYmmddHHmmss+";"+headerVATColumn+"\n";
					File fileForAccounting=new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + preferences.getString("sAccounting"+which_button+"FileName", "KPiR.txt"));
					FileOutputStream fopForAccounting = new FileOutputStream(fileForAccounting, true);
					fopForAccounting.write(newRowForAccounting.getBytes());
					fopForAccounting.close();
				}

				// Starts only when sending is enabled for this button and either the parameter
				// list or the target file name is set.
				if(preferences.getBoolean("b_ust_sendDataToServerFile"+which_button, false)== true && (preferences.getString("ust_parametersSendToServerFile"+which_button, "")!= ""||preferences.getString("ust_filenameServerFile"+which_button, "") != "")){

					// Names are separated by commas and compared with keyListWithoutFormat, whose
					// entries carry brackets, so a list like "[a],[b]" is expected. A name is
					// trimmed for the comparison but written untrimmed.
					String[] fieldsToSend = preferences.getString("ust_parametersSendToServerFile"+which_button, "").split(",");

					String serverSyn = "";
					boolean isFindTrue = false;
					// Each name is followed by the value of every matching parameter, or stands
					// alone when nothing matches. With [a]=5 and no [b], "[a],[b]" yields "[a]5",
					// "[b]" and then "<br>", each on its own line.
					for(int i = 0; i<fieldsToSend.length;i++){
						isFindTrue=false;
						for(int j=0;j<searchData.keyListWithoutFormat.size();j++){
							Log.v("UPLOAD", fieldsToSend[i]+"||"+searchData.keyListWithoutFormat.get(j));
							if(fieldsToSend[i].trim().equals(searchData.keyListWithoutFormat.get(j))){
								serverSyn+=fieldsToSend[i]+searchData.map.get(searchData.keyList.get(j))+"\n";
								isFindTrue=true;
							}
						}
						if(isFindTrue==false){
							serverSyn+=fieldsToSend[i]+"\n";
						}
					}

		    		serverSyn+="<br>\n";

                    // Once data goes to the server, the widget host is not finished here or in
                    // onStop, and the server-parameters refresh after the photo upload is skipped.
                    isSendDataToServer = true;

                    Log.v("TEST","Co my tu mamy? "+preferences.getBoolean("b_ust_use_parameters_from_server", false));

		    		(new SendDataToServerFileMechanismThread(activity, preferences.getString("ust_filenameServerFile"+which_button, ""), serverSyn, isWidget)).start();
		    	}

				// Each field that mentions a monthly-sum parameter updates the sum file
				// separately, keyed by the entry's date, so a field is counted once per save.
				if(editTextIITextFromButtonSettings.getText().toString().contains("kpir_p")||editTextIITextFromButtonSettings.getText().toString().contains("VAT_p")||editTextIITextFromButtonSettings.getText().toString().contains("PITwart_")||editTextIITextFromButtonSettings.getText().toString().contains("dodatk_")){
					updateSumFile(editTextDate.getText().toString(), editTextIITextFromButtonSettings.getText().toString());
				}
				if(editTextITextFromButtonSettings.getText().toString().contains("kpir_p")||editTextITextFromButtonSettings.getText().toString().contains("VAT_p")||editTextITextFromButtonSettings.getText().toString().contains("PITwart_")||editTextITextFromButtonSettings.getText().toString().contains("dodatk_")){
					updateSumFile(editTextDate.getText().toString(), editTextITextFromButtonSettings.getText().toString());
				}
                if(editTextTXT1FromGeneralSettings.getText().toString().contains("kpir_p")||editTextTXT1FromGeneralSettings.getText().toString().contains("VAT_p")||editTextTXT1FromGeneralSettings.getText().toString().contains("PITwart_")||editTextTXT1FromGeneralSettings.getText().toString().contains("dodatk_")){
                    updateSumFile(editTextDate.getText().toString(), editTextTXT1FromGeneralSettings.getText().toString());
                }
                if(editTextTXT2FromGeneralSettings.getText().toString().contains("kpir_p")||editTextTXT2FromGeneralSettings.getText().toString().contains("VAT_p")||editTextTXT2FromGeneralSettings.getText().toString().contains("PITwart_")||editTextTXT2FromGeneralSettings.getText().toString().contains("dodatk_")){
                    updateSumFile(editTextDate.getText().toString(), editTextTXT2FromGeneralSettings.getText().toString());
                }


				// Sent only after the row was written, and only when both the SMS option and its
				// after-save option are on.
				if (preferences.getBoolean("b_ust_button"+which_button+"_enable_send_sms", false) && preferences.getBoolean("b_ust_button"+which_button+"_send_sms_automatically_after_save_data", false)) {
					sendSMSWithData();
				}

            } catch (Exception e) {

                ToastMaker.makeText(getContext(), "Wystąpił błąd podczas zapisywania do pliku.", Toast.LENGTH_SHORT, true);
                e.printStackTrace();

                // Clearing the flag after a failed write stops the parameter refresh further down.
                preferences.edit().putBoolean("b_ust_use_parameters_from_server", false).commit();
            }


        }else{
            // The rejected entry is not written, yet execution continues to the photo upload and
            // the dismiss below, so the dialog still closes.
            ToastMaker.makeText(getContext(), "Pole z datą ma niepoprawny format. Nie można zapisać tych danych. Popraw pole z datą.", Toast.LENGTH_SHORT, true);
        }
        Log.v("UPLOAD_PIC","SPRAWDZANIE, CZY TRZEBA WYSlAc ZDJECIE NA SERWER");
        // The upload runs independently of whether the row was saved, using the same path rule as
        // sendEmail.
        if(preferences.getBoolean("b_ust_button"+which_button+"_send_photo_to_server", false)) {

            if(isContainsPhoto==true&&fotoFilename!=null&&fotoFilename.equals("")==false) {
                Log.v("UPLOAD_PIC", "TRZEBA, WIEC WYSYLAMY");
                String fotoUrl = getFotoUrl();
                (new PictureUploaderNew(fotoUrl,getContext())).start();
                Log.v("UPLOAD_PIC", "WYSLANO BROADCAST");
            }
        }
		// Requires the host to be MainActivity. It runs only outside widgets and only when no
		// server-file send started, and the flag is cleared first so the refresh is asked for
		// once.
		if(preferences.getBoolean("b_ust_use_parameters_from_server", false)&&(isWidget==false)&&isSendDataToServer==false){
            preferences.edit().putBoolean("b_ust_use_parameters_from_server", false).commit();
            ((MainActivity)activity).waitAndDownloadNewParameters();
        }

		Log.v("ZAMYKAMY", "Zamykanie okna: "+isAutoSaveSKOD);
		Log.v("AUTOFOTO","ZAMYKANIE OKNA");
        SimpleLogger.log(getContext(), "ZAKONCZONO ZAPISYWANIE - ZAMYKAMY OKNO");
        SimpleLogger.log(getContext(),"------------------------------------------------------");

        // Skipped when the dialog is already gone or the host is finishing. Any exception from
        // dismiss is only logged.
        if(isShowing()&&(activity.isFinishing()==false)) {
            try {
                dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(isWidget&&isSendDataToServer==false){
            ButtonDialog.this.activity.finish();
        }
        Log.v("UPLOAD_PIC","ZAMKNIECIE OKNA");

    }

    /**
     * Builds the same external-storage path as sendEmail from "ust_foto_path" and fotoFilename.
     */
    private String getFotoUrl() {
        File fDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + preferences.getString("ust_foto_path", "").replace("\\", "/"));

        fDir = new File(fDir + "/" + fotoFilename);
        return (fDir.getPath());
    }

    @Override
    public void show(){
	    super.show();

	    if(isContainsAutoPhoto){
	    	
	    	if(autofotoFilename.equals("")){
	    		ToastMaker.makeText(activity, "Nie podano nazwy pliku dla znacznika @autofoto", Toast.LENGTH_SHORT, true);
                if(checkTextsCointainZnacznik("@autoemail")) {
                    sendEmail();
                }
	    	}else{
                Log.v("UPLOAD_PIC", "MAMY ZNACZNIK @AUTOFOTO, wiec robimy zdjecie");
                Log.v("AUTOFOTO","WYKRYTO ZNACZNIK AUTOFOTO, URUCHAMIAMY FOTODIALOG");
                SimpleLogger.log(getContext(), "WYKRYTO ZNACZNIK AUTOFOTO, URUCHAMIAMY FOTODIALOG");
				// The last argument tells the photo flow whether @autoemail is present in any
				// field.
				FotoDialog.showFotoDialogOrFotoCapture(activity, ButtonDialog.this.activity, autofotoFilename, preferences, checkTextsCointainZnacznik("@autoemail"));
                Log.v("AUTOFOTO","URUCHOMIONO FOTODIALOG");
                SimpleLogger.log(getContext(), "URUCHOMIONO FOTODIALOG");
	    		
	    	}
	    }
	}
	
	

	private boolean checkThisDataCoinainAUTOZnacznik() {
		String searchWord="", searchWord2="", searchWord3="", searchWord4="";
		
        // The bracket part may hold any characters except "]", and the captured word must be at
        // least one letter, digit or underscore.
        Pattern p = Pattern.compile("@AUTO\\[[^\\]]*]([a-zA-Z0-9_]+)");

        Matcher m = p.matcher(editTextITextFromButtonSettings.getText().toString());

        boolean isContainAUTOZnacznik = false;		
		while(m.find()) {

            searchWord = m.group(1);
            if(searchWord.length()>0) {
            	DownloadFieldDataFromServerForSpecialWord download= new DownloadFieldDataFromServerForSpecialWord(activity, editTextITextFromButtonSettings, searchWord, this);
            	download.start();
            	isContainAUTOZnacznik = true;
            }          
        }		
		
		
        p = Pattern.compile("@AUTO\\[[^\\]]*]([a-zA-Z0-9_]+)");

        m = p.matcher(editTextIITextFromButtonSettings.getText().toString());

		while(m.find()) {

            searchWord2 = m.group(1);
            if(searchWord2.length()>0) {
            	DownloadFieldDataFromServerForSpecialWord download= new DownloadFieldDataFromServerForSpecialWord(activity, editTextIITextFromButtonSettings, searchWord2, this);
            	download.start();
                isContainAUTOZnacznik = true;
            }          
        }		
		
		
        p = Pattern.compile("@AUTO\\[[^\\]]*]([a-zA-Z0-9_]+)");

        m = p.matcher(editTextTXT1FromGeneralSettings.getText().toString());

		while(m.find()) {

            searchWord3 = m.group(1);
            if(searchWord3.length()>0) {
            	DownloadFieldDataFromServerForSpecialWord download= new DownloadFieldDataFromServerForSpecialWord(activity, editTextTXT1FromGeneralSettings, searchWord3, this);
            	download.start();
                isContainAUTOZnacznik = true;
            }          
        }		
		
		
        p = Pattern.compile("@AUTO\\[[^\\]]*]([a-zA-Z0-9_]+)");

        m = p.matcher(editTextTXT2FromGeneralSettings.getText().toString());

		while(m.find()) {

            searchWord4 = m.group(1);
		
            if(searchWord4.length()>0) {
            	DownloadFieldDataFromServerForSpecialWord download= new DownloadFieldDataFromServerForSpecialWord(activity, editTextTXT2FromGeneralSettings, searchWord4, this);
            	download.start();
                isContainAUTOZnacznik = true;
            }          
        }		
		
		return isContainAUTOZnacznik;
	}

	private boolean checkThisDataContainWWWZnacznik() {
		boolean checked = false;
		String address = null;
		
		if(editTextITextFromButtonSettings.getText().toString().contains("@WWW")){
			address=(editTextITextFromButtonSettings.getText().toString().substring(editTextITextFromButtonSettings.getText().toString().indexOf("@WWW(")+"@WWW(".length(), editTextITextFromButtonSettings.getText().toString().indexOf(")", editTextITextFromButtonSettings.getText().toString().indexOf("@WWW(")+"@WWW(".length())));
		}else{
			if(editTextIITextFromButtonSettings.getText().toString().contains("@WWW")){
				address=(editTextIITextFromButtonSettings.getText().toString().substring(editTextIITextFromButtonSettings.getText().toString().indexOf("@WWW(")+"@WWW(".length(), editTextIITextFromButtonSettings.getText().toString().indexOf(")", editTextIITextFromButtonSettings.getText().toString().indexOf("@WWW(")+"@WWW(".length())));
        	}else{
				if(editTextTXT1FromGeneralSettings.getText().toString().contains("@WWW")){
					address=(editTextTXT1FromGeneralSettings.getText().toString().substring(editTextTXT1FromGeneralSettings.getText().toString().indexOf("@WWW(")+"@WWW(".length(), editTextTXT1FromGeneralSettings.getText().toString().indexOf(")", editTextTXT1FromGeneralSettings.getText().toString().indexOf("@WWW(")+"@WWW(".length())));
            	}else{
					if(editTextTXT2FromGeneralSettings.getText().toString().contains("@WWW")){
						address=(editTextTXT2FromGeneralSettings.getText().toString().substring(editTextTXT2FromGeneralSettings.getText().toString().indexOf("@WWW(")+"@WWW(".length(), editTextTXT2FromGeneralSettings.getText().toString().indexOf(")", editTextTXT2FromGeneralSettings.getText().toString().indexOf("@WWW(")+"@WWW(".length())));
                	}
            	}
            }	
		}
		// Returning true makes onShow skip every other automatic action.
		if(address!=null){
			checked = true;
			this.cancel();
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (!(address.contains("http://") || address.contains("https://"))) {				
				address = "http://" + address;
			}
			intent.setData(Uri.parse(address));
			activity.startActivity(intent);
			if(isWidget){
				ButtonDialog.this.activity.finish();
			}
		}
		
		return checked;
		
	}

	private void checkTextContainFotoParameterOrAutoFoto(String text){
		// The ")" check makes sure the tag is closed before its name is cut out.
		if (text.contains("@foto(")&&text.indexOf(")", text.indexOf("@foto("))>-1&&isContainsAutoPhoto==false){
			isContainsPhoto = true;
			String fotoPart = text.substring(text.indexOf("@foto("));
			fotoFilename=(fotoPart.substring(fotoPart.indexOf("(")+1,fotoPart.indexOf(")"))).replaceAll("[^A-Za-z0-9]", "_")+".jpg";
			
		}
		// The name between the parentheses gets every character outside A-Z, a-z and 0-9 replaced
		// by "_" and ".jpg" appended, so "Faktura 1/2" becomes "Faktura_1_2.jpg". The result
		// therefore always ends in ".jpg".
		if(text.contains("@autofoto(")&&text.indexOf(")", text.indexOf("@autofoto("))>-1){
			isContainsAutoPhoto=true;
			String autofotoPart = text.substring(text.indexOf("@autofoto("));
			autofotoFilename=(autofotoPart.substring(autofotoPart.indexOf("(")+1,autofotoPart.indexOf(")"))).replaceAll("[^A-Za-z0-9]", "_")+".jpg";
			fotoFilename = autofotoFilename;
			isContainsPhoto=true;
		}
	}
	
	/**
	 * Reads the whole sum file into month records, updates the record for the entry's year and
	 * month from the parameters in text, and rewrites the file. Any exception, such as a
	 * non-numeric value or a malformed date, is swallowed. When it happens before the writer
	 * opens, the file keeps its old content.
	 */
	private void updateSumFile(String date, String text) {
		try{
			// The date is already known to be four, two and two digits joined by "-", so parts 0
			// and 1 are the year and the month.
			String[] year_month = date.split("-");
			int year=Integer.parseInt(year_month[0]);
			int month=Integer.parseInt(year_month[1]);
			
			
			OneRowReport.SzukajResult searchData = OneRowReport.szukajWithFormat(text,false, preferences.getString("ust_additional_parameters_for_use", null), false);
			
			if(!(new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + preferences.getString("ust_kpir_summary_filename", "sumy.txt")).exists())){
				(new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + preferences.getString("ust_kpir_summary_filename", "sumy.txt"))).createNewFile();
			}
			FileInputStream fIn = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + preferences.getString("ust_kpir_summary_filename", "sumy.txt")));
			BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
			String aDataRow = "";
			
			List<MonthSummaryKPiR> list = new ArrayList<MonthSummaryKPiR>();
			
			// Blank lines are skipped, and every other line becomes one month record. The records
			// are written back in this same order with new months appended.
			while ((aDataRow = myReader.readLine()) != null) {
				if(!aDataRow.equals("")){
					list.add(MonthSummaryKPiR.createNewMonthSummaryKPiR(aDataRow ));
				}
			}
			myReader.close();	
			fIn.close();
			
			for(int i=0; i<searchData.keyList.size();i++){
				if(searchData.keyList.get(i).contains("kpir_p")){
					boolean isFind = false;
					for(int j=0;j<list.size();j++){
						if(list.get(j).getYear()==year&&list.get(j).getMonth()==month){
							MonthSummaryKPiR current = list.get(j);
							// The kpir_p07 to kpir_p14 values are added to the month's running
							// totals, while the VAT, PIT and dodatk values below overwrite their
							// slot. Saving the same entry twice doubles the kpir totals but leaves
							// the others unchanged.
							if(searchData.keyList.get(i).contains("kpir_p07")){
								current.setP7(current.getP7()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))) );
							}
							if(searchData.keyList.get(i).contains("kpir_p08")){
								current.setP8(current.getP8()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))) );
							}
							if(searchData.keyList.get(i).contains("kpir_p09")){
								current.setP9(current.getP9()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))) );
							}
							if(searchData.keyList.get(i).contains("kpir_p10")){
								current.setP10(current.getP10()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))) );
							}
							if(searchData.keyList.get(i).contains("kpir_p11")){
								current.setP11(current.getP11()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))));
							}
							if(searchData.keyList.get(i).contains("kpir_p12")){
								current.setP12(current.getP12()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))));
							}
							if(searchData.keyList.get(i).contains("kpir_p13")){
								current.setP13(current.getP13()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))));
							}
							if(searchData.keyList.get(i).contains("kpir_p14")){
								current.setP14(current.getP14()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))));
							}
							isFind = true;
							
						}
					}
					// When no record exists for the month, the first key creates it and the keys
					// after it find and update that record.
					if(isFind==false){
						MonthSummaryKPiR newOne = new MonthSummaryKPiR(month, year, 0,0,0,0,0,0,0,0);
						if(searchData.keyList.get(i).contains("kpir_p07")){
							newOne.setP7(newOne.getP7()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))) );
						}
						if(searchData.keyList.get(i).contains("kpir_p08")){
							newOne.setP8(newOne.getP8()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))) );
						}
						if(searchData.keyList.get(i).contains("kpir_p09")){
							newOne.setP9(newOne.getP9()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))) );
						}
						if(searchData.keyList.get(i).contains("kpir_p10")){
							newOne.setP10(newOne.getP10()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))) );
						}
						if(searchData.keyList.get(i).contains("kpir_p11")){
							newOne.setP11(newOne.getP11()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))));
						}
						if(searchData.keyList.get(i).contains("kpir_p12")){
							newOne.setP12(newOne.getP12()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))));
						}
						if(searchData.keyList.get(i).contains("kpir_p13")){
							newOne.setP13(newOne.getP13()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))));
						}
						if(searchData.keyList.get(i).contains("kpir_p14")){
							newOne.setP14(newOne.getP14()+Integer.parseInt(searchData.map.get(searchData.keyList.get(i))));
						}
						list.add(newOne);
					}
				}
				if(searchData.keyList.get(i).contains("VAT_p")){
					boolean isFind = false;
					for(int j=0;j<list.size();j++){
						if(list.get(j).getYear()==year&&list.get(j).getMonth()==month){
							MonthSummaryKPiR current = list.get(j);
							for(int k=0; k<current.getListVAT().length; k++){
								// VAT slot k matches the name "VAT_p" followed by k plus 10, so
								// slot 0 takes VAT_p10 and slot 1 takes VAT_p11.
								if(searchData.keyList.get(i).contains("VAT_p"+(k+10))){
									current.getListVAT()[k] = Integer.parseInt(searchData.map.get(searchData.keyList.get(i)));
								}
							}
							isFind = true;
						}
					}
					if(isFind==false){
						MonthSummaryKPiR newOne = new MonthSummaryKPiR(month, year, 0,0,0,0,0,0,0,0);
						for(int k=0; k<newOne.getListVAT().length; k++){
							if(searchData.keyList.get(i).contains("VAT_p"+(k+10))){
								newOne.getListVAT()[k] = Integer.parseInt(searchData.map.get(searchData.keyList.get(i)));
							}
						}
						list.add(newOne);
					}
				}

				if(searchData.keyList.get(i).contains("PITwart_")){
					boolean isFind = false;
					for(int j=0;j<list.size();j++){
						if(list.get(j).getYear()==year&&list.get(j).getMonth()==month){
							MonthSummaryKPiR current = list.get(j);
							// Going from the highest index down, together with the
							// following-character check, stops "PITwart_1" from matching inside
							// "PITwart_12". For the key "PITwart_12…" only slot 11 is set, because
							// after "PITwart_1" comes the digit "2".
							for(int k=current.getListPITwart().length-1; k>=0; k--){
								if(searchData.keyList.get(i).contains("PITwart_"+(k+1))){
									String aSearch = "PITwart_"+(k+1);
									int charPosition = searchData.keyList.get(i).indexOf(aSearch)+aSearch.length();
									String aChar = searchData.keyList.get(i).substring(charPosition,charPosition+1);
									Log.v("TAG", "litera: "+charPosition+"||"+aChar);
									if(Character.isDigit(aChar.charAt(0))==false){

										current.getListPITwart()[k] = Integer.parseInt(searchData.map.get(searchData.keyList.get(i)));
										isFind = true;
									}
								}
							}
						}
					}
					if(isFind==false){
						MonthSummaryKPiR newOne = new MonthSummaryKPiR(month, year, 0,0,0,0,0,0,0,0);

						for(int k=newOne.getListPITwart().length-1; k>=0; k--){
							if(searchData.keyList.get(i).contains("PITwart_"+(k+1))){
								String aSearch = "PITwart_"+(k+1);
								int charPosition = searchData.keyList.get(i).indexOf(aSearch)+aSearch.length();
								String aChar = searchData.keyList.get(i).substring(charPosition,charPosition+1);
								Log.v("TAG", "litera: "+charPosition+"||"+aChar);

								if(Character.isDigit(aChar.charAt(0))==false) {
									newOne.getListPITwart()[k] = Integer.parseInt(searchData.map.get(searchData.keyList.get(i)));

								}
							}
						}

						list.add(newOne);
					}
				}
				
				// Slot k takes "dodatk_" followed by k plus 1, and the value replaces the slot.
				if(searchData.keyList.get(i).contains("dodatk_")){
					boolean isFind = false;
					for(int j=0;j<list.size();j++){
						if(list.get(j).getYear()==year&&list.get(j).getMonth()==month){
							MonthSummaryKPiR current = list.get(j);
							for(int k=0; k<current.getDodatkList().length; k++){
								if(searchData.keyList.get(i).contains("dodatk_"+(k+1))){
									current.getDodatkList()[k] = Integer.parseInt(searchData.map.get(searchData.keyList.get(i)));
								}
							}
							isFind = true;
						}
					}
					if(isFind==false){
						MonthSummaryKPiR newOne = new MonthSummaryKPiR(month, year, 0,0,0,0,0,0,0,0);
						for(int k=0; k<newOne.getDodatkList().length; k++){
							if(searchData.keyList.get(i).contains("dodatk_"+(k+1))){
								newOne.getDodatkList()[k] = Integer.parseInt(searchData.map.get(searchData.keyList.get(i)));
							}
						}
						list.add(newOne);
					}
				}
	
			}
			
			// The file is rewritten completely in UTF-8 from the list. Other code that reads it
			// must parse the MonthSummaryKPiR.toString format.
			Writer writer = new OutputStreamWriter(new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + preferences.getString("ust_kpir_summary_filename", "sumy.txt"))),"UTF-8");
			for(int i=0;i<list.size();i++){
				writer.write(list.get(i).toString()+"\n");
				Log.v("Mapa", "Wpis : "+list.get(i).toString());
				writer.flush();
			}
			writer.close();
		}catch(Exception e){

		}
	}	
	
	
		
		
	
	/**
	 * hideValue means no number and shows an empty field. Otherwise part is shown as a plain
	 * integer, or scaled by 10 to the power miejsce when a separator is set. Part 1234 with
	 * miejsce 2 and "," gives "12,34", and a formatting error falls back to the plain integer.
	 */
	private void readNumberAndSet(int part){
	
		if(part==MainActivity.hideValue){
			editTextButtonNumber.setText("");
			first_part=0;
		}else{
			first_part=part;
			if(isGivenSeparator()==false){
				editTextButtonNumber.setText(""+part);
				first_part=part;
			}else{
				try{
					if(miejsce==0){
						editTextButtonNumber.setText(""+part);
					}else{
						// Decimal places 0 with a separator is handled just above by showing the
						// integer as is, avoiding a format of "%.0f".
						double miejsca_po_przecinku=(first_part*1.0 / Math.pow(10, miejsce));	
						Log.v("TROLO","Wynik: "+miejsca_po_przecinku+"||"+first_part+"||"+ Math.pow(10, miejsce));
						// Locale.US guarantees "." as the decimal point, and that point is then
						// swapped for the configured separator.
						String number=(String.format(Locale.US, "%."+miejsce+"f", miejsca_po_przecinku).replace(".", separator)).replace(",", separator);	
						editTextButtonNumber.setText(number);	
					}
				}catch(Exception e){
					editTextButtonNumber.setText(""+part);
				}				
			}

		}	
		}
	
	/**
	 * True only when "ust_whereseparator" and the separator are both non-empty and the parsed
	 * place count is at least 1. A stored "0" or a non-number gives false.
	 */
	public boolean isGivenSeparator(){
		boolean given = false;
		if(ilosc_miejsc_po_przecinku==null||separator==null||ilosc_miejsc_po_przecinku.equals("")||separator.equals("")){
			given = false;
		}else{
			if(miejsce<1){
				given = false;
			}else{
				given = true;
			}
		}
		
		return given;
	}
	
	/**
	 * Reformats the field from first_part after a plus or minus step. Negative values keep their
	 * sign: first_part -5 with miejsce 2 shows "-0,05".
	 */
	public void setNewNumber(){
		
		
		if(isGivenSeparator()==false){
			editTextButtonNumber.setText(""+first_part);
		}else{
			double miejsca_po_przecinku=(first_part*1.0 / Math.pow(10, miejsce));	
			
			String number=(String.format(Locale.US, "%."+miejsce+"f", miejsca_po_przecinku).replace(".", separator)).replace(",", separator);	
			editTextButtonNumber.setText(number);	
		}						
	}

	/**
	 * DataEditor entry point. It stores the value and reformats exactly like setNewNumber().
	 */
	@Override
	public void setNewNumber(int first_part){
		this.first_part=first_part;
		
		
		if(isGivenSeparator()==false){
			editTextButtonNumber.setText(""+this.first_part);
		}else{
			double miejsca_po_przecinku=(this.first_part*1.0 / Math.pow(10, miejsce));	
			
			String number=(String.format(Locale.US, "%."+miejsce+"f", miejsca_po_przecinku).replace(".", separator)).replace(",", separator);	
			editTextButtonNumber.setText(number);	
		}						
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as writable, so read-only mounted storage gives false.
	 */
	public boolean isExternalStorageWritable() {

	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {

	        return true;
	        
	    }
	    
	    return false;
	    
	}

	
	
	/**
	 * Parses the data file into rows, newest first, because each row is inserted at the front. A
	 * malformed line stops the reading, and the rows parsed before it are still returned.
	 */
	private ArrayList<FileRow> readFileForEditorRowDialog(){
		ArrayList<FileRow> records = new ArrayList<FileRow>();
        BufferedReader myReader = null;
		try{
            FileInputStream fIn = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name) + "/" + preferences.getString("ust_data_filename", "dane.txt")));
            myReader = new BufferedReader(new InputStreamReader(fIn));
            
            String aDataRow = "";
            
            while ((aDataRow = myReader.readLine()) != null) {
             
            	if(aDataRow.equals("")==false){
	      	        
            		// Each line needs at least ten ";" columns, with the date in column 2 as
            		// year-month-day and integer button numbers in columns 3 and 9.
            		String[] splited_row = aDataRow.split(";");
            		String[] data_now = splited_row[2].split("-");
	      	        FileRow newRow= new FileRow();

					newRow.setYear(data_now[0]);
					newRow.setMonth(data_now[1]);
					newRow.setDay(data_now[2]);

	      	        newRow.set_ID(splited_row[0]);
	      	        newRow.setStatus(splited_row[1]);
					newRow.setDate(splited_row[2]);
					newRow.setButtonNumber(Integer.parseInt(splited_row[3]));
	      	        // Restores newlines and removes each "[...]" parameter name non-greedily,
	      	        // keeping only the values, so "[a]5[b]7" becomes "57".
	      	        newRow.setTextIFromButtonSettings(splited_row[4].replace("\\n", "\n").replaceAll("\\[(.*?)\\]", ""));
	      	        newRow.setTextIIFromButtonSettings(splited_row[5].replace("\\n", "\n").replaceAll("\\[(.*?)\\]", ""));
	      	        newRow.setTextIFromGlobalSettings(splited_row[6].replace("\\n", "\n").replaceAll("\\[(.*?)\\]", ""));
	      	        newRow.setTextIIFromGlobalSettings(splited_row[7].replace("\\n", "\n").replaceAll("\\[(.*?)\\]", ""));
					newRow.setCreatedDateTimeDevice(splited_row[8]);
	      	        newRow.setButtonNumberInGrid(Integer.parseInt(splited_row[9]));
                    records.add(0, newRow);
            	
            	}
            
            }
        }catch(Exception e){
            e.printStackTrace();
            }finally{
                if(myReader!=null){
                  try{
                      myReader.close();
                      }catch(IOException e)
                      {e.printStackTrace();}
                  }
                }

        return records;
    	
    }
	
	
	/**
	 * Text without both "[" and "]" is returned unchanged. Otherwise the result is the text before
	 * the first "[", then every parameter found by the plain scan as key plus its possibly
	 * recomputed value, then the tail from the first "[]" when there is one. Any other text
	 * between parameters is dropped.
	 */
	public static String aktualizacjaObliczen(String textI, String additionalParameters) {
		{
			String parsedTextI = textI;
			if(parsedTextI.contains("[")&&parsedTextI.contains("]")){

				String firstPart = "";
				String lastPart = "";
				
				if (parsedTextI.indexOf("[")>-1){
					firstPart=parsedTextI.substring(0,parsedTextI.indexOf("["));
				}
				
				if (parsedTextI.indexOf("[]")>-1&&parsedTextI.indexOf("[]")!=parsedTextI.length()-1){
					lastPart = parsedTextI.substring(parsedTextI.indexOf("[]"));
				}


				// This scan may pull in extra keys from the additional-parameters setting. The
				// rebuild at the end keeps only keys that the plain scan searchData2 also finds, so
				// those extra keys feed formulas but never reach the output.
				OneRowReport.SzukajResult searchData = OneRowReport.szukaj(parsedTextI,false, additionalParameters);			
				ArrayList<PoleWithParametersToUpdateCalculate> pola = new ArrayList<PoleWithParametersToUpdateCalculate>();
				// Wraps each parameter as a field object. Formula keys get the formula form so
				// that operator and operands can be read from them.
				for(int i=0;i<searchData.map.size();i++){
					String key = searchData.keyList.get(i);
					String value = searchData.map.get(key);					
					Log.v("DDD", key + ":" + value);						
					PoleWithParametersToUpdateCalculate nowy = new PoleWithParametersToUpdateCalculate(key);
					nowy.setText(value);
					// A key counts as a formula when one of + * : - follows an "=". For example
					// "[s=a-b]" is a formula, while "[e-mail]" or a key without any of these
					// characters is a plain field.
					if(key.matches("(.*)=(.*)[+*:-](.*)")){
						nowy = new PoleWithParametersToUpdateCalculate(key, true);
						nowy.setText(value);
					}
					pola.add(nowy);
					}
				
				// recompute formula fields (+ - * :) from the fields they reference
				for(int i=0;i<pola.size();i++){
					PoleWithParametersToUpdateCalculate pole = pola.get(i);
					// For each field and each formula that names that field as an operand, the
					// other operand is looked up by display key. A missing or non-integer operand
					// counts as 0, so "7,5" is treated as 0.
					for(int b=0; b<pola.size(); b++){
						if((pola.get(b).getIsFormula())==true){
							String actionType = pola.get(b).getOperator();
							String pole1 = pola.get(b).getPole1();
							String pole2 = pola.get(b).getPole2();
							
							boolean isUpdateFormula = false;
							int pole1Value=0;
							int pole2Value=0;
							if (pole1.equals(pole.getDisplayKey())){
								try{
									pole1Value=Integer.parseInt(pole.getText().toString());
								}catch(Exception e){
									
								}
								for(int c=0;c<pola.size();c++){
									if(pola.get(c).getDisplayKey().equals(pole2)){
										try{
											pole2Value=Integer.parseInt(pola.get(c).getText().toString());
										}catch(Exception e){
											
										}										
									}
								}
								isUpdateFormula = true;
							}
							if (pole2.equals(pole.getDisplayKey())){
								try{
									pole2Value=Integer.parseInt(pole.getText().toString());
								}catch(Exception e){
									
								}
								for(int c=0;c<pola.size();c++){
									if(pola.get(c).getDisplayKey().equals(pole1)){
										try{
											pole1Value=Integer.parseInt(pola.get(c).getText().toString());
										}catch(Exception e){
											
										}									
									}
								}
								
								isUpdateFormula = true;
							}
							
							// Formulas are recomputed in field order, so a formula that uses
							// another formula's result sees whatever value that field holds at
							// that moment.
							if(isUpdateFormula ==true){
								
								String value = "0";
								try{
									// The operator is the one of the formula after "=", so a
									// name holding + - * : does not change it. Operands are int.
									// For example 7 and 2 give 9, 5, 14 and 3; ":" is integer
									// division.
									if (actionType.contains("+")){
										value = (pole1Value+pole2Value)+"";									
									}
									if (actionType.contains("-")){
										value = (pole1Value-pole2Value)+"";										
									}
									if (actionType.contains("*")){
										value = (pole1Value*pole2Value)+"";										
									}
									// Division by zero throws ArithmeticException, which the catch
									// turns into "0".
									if (actionType.contains(":")){
										value = (pole1Value/pole2Value)+"";										
									}
								}catch(Exception e){
									value = "0";										
								}
								pola.get(b).setText(value);
								
							}
							
						}

					}
				}
				
				// Only keys that this plain scan finds are written back, and they follow the order
				// of pola.
				OneRowReport.SzukajResult searchData2 = OneRowReport.szukaj(parsedTextI, false, null);	

				parsedTextI = "";	

				for(int a=0; a<pola.size(); a++){
					if(searchData2.keyList.contains(pola.get(a).getKey())){
						parsedTextI+=pola.get(a).getKey()+pola.get(a).getText();
					}
				}
				Log.v("universal", "Zwracamy: "+firstPart + parsedTextI + lastPart);
				return firstPart + parsedTextI + lastPart;	
				
			}else{
				return textI;
				}
		}
		
	}
	
	/**
	 * Fills a template from the field parameters: each template key whose unformatted name equals
	 * a field parameter takes that parameter's value, and the rest keep the template's own values.
	 * The result is the text before the first "[", the keys with values, and the tail from the
	 * last "[]".
	 */
	private String fillFirstLineParamtersFromSecondLine(String item, OneRowReport.SzukajResult searchData){
        int indexBegin = 0;
        if (item.contains("[") && item.contains("]")) {
            String firstPart = "";
            // Text before the first "[" is kept only when "[" is not at position 0.
            if (item.indexOf("[") > indexBegin) {
                firstPart = item.substring(0, item.indexOf("["));
            }
            String lastPart = "";
            if (item.contains("[]")) {
                lastPart = item.substring(item.lastIndexOf("[]"));
            }
            OneRowReport.SzukajResult searchData2 = OneRowReport.szukajWithFormat(item, false, preferences.getString("ust_additional_parameters_for_use", null), true);
            for (int a = 0; a < searchData.map.size(); a++) {
                for (int i = 0; i < searchData2.map.size(); i++) {
                    if (searchData2.keyListWithoutFormat.get(i).equals(searchData.keyListWithoutFormat.get(a))) {
                        searchData2.map.put(searchData2.keyList.get(i), searchData.map.get(searchData.keyList.get(a)));
                    }
                }
            }
            String parsedItem = "";
            for (int i = 0; i < searchData2.keyList.size(); i++) {
                parsedItem += searchData2.keyList.get(i) + searchData2.map.get(searchData2.keyList.get(i));
            }
            item = firstPart + parsedItem + lastPart;
        }

        return item;
    }

    /**
     * Fills a message template in place, and String.replace changes every occurrence. A template
     * key that contains "#" is replaced by the bare value, so the key text disappears. Any other
     * key keeps its bracket text with the value placed after it.
     */
    private String fillFirstLineParamtersFromSecondLineWithHideHashTagParametersAndReplaceParameters(String item, OneRowReport.SzukajResult searchData){
        OneRowReport.SzukajResult searchData2 = OneRowReport.szukajWithFormat(item, false, null, true);
        for (int a = 0; a < searchData.map.size(); a++) {
            for (int i = 0; i < searchData2.map.size(); i++) {
                if (searchData2.keyListWithoutFormat.get(i).equals(searchData.keyListWithoutFormat.get(a))) {

                    if(searchData2.keyList.get(i).contains("#")) {
                        item = item.replace(searchData2.keyList.get(i), searchData.map.get(searchData.keyList.get(a)));
                    }else{
                        item = item.replace(searchData2.keyList.get(i), searchData2.keyList.get(i) + searchData.map.get(searchData.keyList.get(a)));
                    }
                }
            }
        }




        return item;
    }
	
    /**
     * After onStop no broadcast reaches this dialog. Widget hosts are finished here unless a
     * server-file send is in progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);

        if(isWidget&&isSendDataToServer==false){
            ButtonDialog.this.activity.finish();
        }

    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(INTENT_ACTION_SHOOT_FOTO)){
                Log.v("AUTOFOTO","OTRZYMANO INTENT_ACTION_SHOOT_FOTO");
                SimpleLogger.log(getContext(),"OTRZYMANO INTENT_ACTION_SHOOT_FOTO");
                // On "isOk" the photo file is rotated upright and re-encoded before anything else.
                // When the capture failed, the chain still continues, only without processing.
                if(intent.getExtras().getBoolean("isOk")) {
                    Log.v("AUTOFOTO", "INTENT_ACTION_SHOOT_FOTO: ZROBIONO ZDJECIE, PRZETWARZAMY JE");
                    SimpleLogger.log(getContext(),"INTENT_ACTION_SHOOT_FOTO: ZROBIONO ZDJECIE, PRZETWARZAMY JE");
                    String fotoUrl = getFotoUrl();
                    File fCheckPicture = new File(fotoUrl);
                    if (fCheckPicture.exists()) {
                        try {


                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 uses two bytes per pixel instead of four, which lowers the
                            // memory needed to decode large camera images.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            SimpleLogger.log(getContext(),"INTENT_ACTION_SHOOT_FOTO: ODCZYTUJEMY ZDJECIE");
                            Bitmap bitmap = BitmapFactory.decodeFile(fotoUrl,
                                    options);
                            SimpleLogger.log(getContext(),"INTENT_ACTION_SHOOT_FOTO: ZDJECIE ODCZYTANO, ZACZYNAMY PRZETWARZAC");


                            // Rotation comes from the EXIF orientation. Values other than 90, 180
                            // and 270 leave the image as it is.
                            ExifInterface ei = new ExifInterface(fotoUrl);
                            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);



                            float rot = 0;
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    rot = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    rot = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    rot = 270;
                                    break;
                                case ExifInterface.ORIENTATION_NORMAL:
                                    break;
                                default:
                                    break;
                            }

                            Matrix matrix = new Matrix();

                            matrix.postRotate(rot);
                            SimpleLogger.log(getContext(),"INTENT_ACTION_SHOOT_FOTO: PRZEKSZTALCENIE BITMAPY");
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                            SimpleLogger.log(getContext(),"INTENT_ACTION_SHOOT_FOTO: PRZEKSZTALCENO BITMAPE, ZAPISUJEMY NA URZADZENIU");

                            // Quality comes from "ust_image_quality" and is kept between 10 and
                            // 100: "150" gives 100, "5" gives 10, and a non-number keeps 80.
                            int minimizeImageQuality = 80;
                            if (ButtonDialog.this.preferences != null) {
                                try {
                                    minimizeImageQuality = Integer.parseInt(ButtonDialog.this.preferences.getString("ust_image_quality", "80"));
                                    if (minimizeImageQuality > 100) {
                                        minimizeImageQuality = 100;
                                    }
                                    if (minimizeImageQuality < 10) {
                                        minimizeImageQuality = 10;
                                    }
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                            }



                            // The original file is deleted and overwritten at the same path, so
                            // later steps such as crop, email and upload find the processed image
                            // under the unchanged name.
                            fCheckPicture.delete();
                            FileOutputStream fopCheck = new FileOutputStream(fotoUrl);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, minimizeImageQuality, fopCheck);
                            fopCheck.flush();
                            fopCheck.close();

                            SimpleLogger.log(getContext(),"INTENT_ACTION_SHOOT_FOTO: ZAPISANO PRZEKSZTALCONE ZDJECIE");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.v("AUTOFOTO","INTENT_ACTION_SHOOT_FOTO: ZDJĘCIE ZOSTALO PRZETWORZONE");
                    SimpleLogger.log(getContext(),"INTENT_ACTION_SHOOT_FOTO: ZDJĘCIE ZOSTALO PRZETWORZONE");




                    // When cropping is enabled, the rest of the chain is left to the CROP_FOTO
                    // broadcast handled below.
                    if (ButtonDialog.this.preferences.getBoolean("b_ust_button"+ButtonDialog.this.which_button+"_crop_image_enable", false)) {

                        Log.v("AUTOFOTO","INTENT_ACTION_SHOOT_FOTO: ZDJĘCIE WYMAGA PRZYCIECIA");
                        (new CropImageDialog(getContext(), getFotoUrl())).show();
                    } else if (checkTextsCointainZnacznik("@QR")) {
                        showScanQRCode();
                    } else if (checkTextsCointainZnacznik("@barcode")) {
                        showScanBarcode();
                    } else if (checkTextsCointainZnacznik("@autoemail")) {
                        sendEmail();
                    } else if (checkTextsCointainZnacznik("@autozapis")) {
                        Log.v("AUTOFOTO","INTENT_ACTION_SHOOT_FOTO: WYKRYTO AUTOZAPIS - REALIZUJEMY TO");
                        SimpleLogger.log(getContext(),"INTENT_ACTION_SHOOT_FOTO: WYKRYTO AUTOZAPIS - REALIZUJEMY TO");
                        autoSaveThis();
                    }
                }else{
					if (checkTextsCointainZnacznik("@QR")) {
						showScanQRCode();
					} else if (checkTextsCointainZnacznik("@barcode")) {
						showScanBarcode();
					} else if (checkTextsCointainZnacznik("@autoemail")) {
						sendEmail();
					} else if (checkTextsCointainZnacznik("@autozapis")) {
						autoSaveThis();
					}
				}

            }

            // Continues the chain after cropping, with the same order as after a photo.
            if(intent.getAction().equals(INTENT_ACTION_CROP_FOTO)){
				if (checkTextsCointainZnacznik("@QR")) {
					showScanQRCode();
				} else if (checkTextsCointainZnacznik("@barcode")) {
					showScanBarcode();
				} else if (checkTextsCointainZnacznik("@autoemail")) {
					sendEmail();
				} else if (checkTextsCointainZnacznik("@autozapis")) {
					autoSaveThis();
				}
            }

            // Continues the onShow chain after @AUTO downloads. When @autofoto is pending it does
            // nothing, and it offers no scan step.
            if(intent.getAction().equals(DownloadFieldDataFromServerForSpecialWord.INTENT_ACTION_DOWNLOAD_DATA_FOR_WORD)){
                if(isContainsAutoPhoto==false&&checkTextsCointainZnacznik("@autoemail")){
                    sendEmail();
                }else{
                    if(isContainsAutoPhoto==false&&checkTextsCointainZnacznik("@autoview")){
                        showReport();
                    }else{
                        if(isContainsAutoPhoto==false) {
                            autoSaveThis();
                        }
                    }
                }
            }

            // The original tag text, for example "@ReadMatrix(3,5,10)", is replaced in all four
            // fields by the value read. When the read returned null, the
            // "ust_no_matrix_data_alternative_text" setting is used instead.
            if(intent.getAction().equals(INTENT_ACTION_DOWNLOAD_MATRIX_FILE_DATA)){
                Log.v("MATRIX", "Broadcast receiver - otrzymano akcje matrix");
                String phraseForReplace = intent.getExtras().getString("replace");
                String value = intent.getExtras().getString("value");
				if (value == null) {
					value = ButtonDialog.this.preferences.getString("ust_no_matrix_data_alternative_text", "");
				}
                Log.v("MATRIX", "Broadcast receiver - otrzymano dane: "+phraseForReplace+"::"+value);
                editTextITextFromButtonSettings.setText(editTextITextFromButtonSettings.getText().toString().replaceAll(Pattern.quote(phraseForReplace), Matcher.quoteReplacement(value)));
                editTextIITextFromButtonSettings.setText(editTextIITextFromButtonSettings.getText().toString().replaceAll(Pattern.quote(phraseForReplace), Matcher.quoteReplacement(value)));
                editTextTXT1FromGeneralSettings.setText(editTextTXT1FromGeneralSettings.getText().toString().replaceAll(Pattern.quote(phraseForReplace), Matcher.quoteReplacement(value)));
                editTextTXT2FromGeneralSettings.setText(editTextTXT2FromGeneralSettings.getText().toString().replaceAll(Pattern.quote(phraseForReplace), Matcher.quoteReplacement(value)));
                Log.v("MATRIX", "Broadcast receiver - podmieniono dane w editTextach: "+phraseForReplace+"::"+value);
                // Closes the progress dialog opened by the constructor before the read thread
                // started.
                dialogReadMatrixFile.dismiss();
            }

            // A "QR_CODE" result replaces every @QR, and any other format replaces every @barcode,
            // in all four fields. Once replaced, the tag is no longer found, so the scan is not
            // requested again.
            if (intent.getAction().equals(INTENT_ACTION_SCAN_CODE)) {
				String format = intent.getExtras().getString("format");
				String readCode = intent.getExtras().getString("readCode");
				String replaceTag =null;
				if (format.equals("QR_CODE")) {
					replaceTag="@QR";
				} else {
					replaceTag="@barcode";
				}
				editTextITextFromButtonSettings.setText(editTextITextFromButtonSettings.getText().toString().replaceAll(Pattern.quote(replaceTag), Matcher.quoteReplacement(readCode)));
				editTextIITextFromButtonSettings.setText(editTextIITextFromButtonSettings.getText().toString().replaceAll(Pattern.quote(replaceTag), Matcher.quoteReplacement(readCode)));
				editTextTXT1FromGeneralSettings.setText(editTextTXT1FromGeneralSettings.getText().toString().replaceAll(Pattern.quote(replaceTag), Matcher.quoteReplacement(readCode)));
				editTextTXT2FromGeneralSettings.setText(editTextTXT2FromGeneralSettings.getText().toString().replaceAll(Pattern.quote(replaceTag), Matcher.quoteReplacement(readCode)));
				if (checkTextsCointainZnacznik("@autoemail")) {
					sendEmail();
				} else if (checkTextsCointainZnacznik("@autozapis")) {
					autoSaveThis();
				}
			}



        }
    };

    /**
     * Merges the parameters of the four texts and returns the value of the parameter whose
     * unformatted key is "[" plus the name plus "]". Later matches override earlier ones, and null
     * means the parameter was not found. Only item1's scan uses additionalParameters.
     */
    public static String searchAndReturnParameterValue(String parameterSearch, String item1, String item2, String item3, String item4, String additionalParameters){
        String returnedValue = null;

        OneRowReport.SzukajResult searchData = OneRowReport.szukajWithFormat(item1, false, additionalParameters, false);
        OneRowReport.SzukajResult searchData2 = OneRowReport.szukajWithFormat(item2,false, null, false);
        OneRowReport.SzukajResult searchData3 = OneRowReport.szukajWithFormat(item3,false, null, false);
        OneRowReport.SzukajResult searchData4 = OneRowReport.szukajWithFormat(item4,false, null, false);

        searchData.keyList.addAll(searchData2.keyList);
        searchData.keyList.addAll(searchData3.keyList);
        searchData.keyList.addAll(searchData4.keyList);

        searchData.keyListWithoutFormat.addAll(searchData2.keyListWithoutFormat);
        searchData.keyListWithoutFormat.addAll(searchData3.keyListWithoutFormat);
        searchData.keyListWithoutFormat.addAll(searchData4.keyListWithoutFormat);

        searchData.map.putAll(searchData2.map);
        searchData.map.putAll(searchData3.map);
        searchData.map.putAll(searchData4.map);

        for(int a=0; a<searchData.keyList.size(); a++){
            if(searchData.keyListWithoutFormat.get(a).equals("["+parameterSearch+"]")){
                returnedValue = searchData.map.get(searchData.keyList.get(a));
            }
        }

        return returnedValue;

    }

    /**
     * Field 3 uses the button's alternative text when it is non-empty, and otherwise the global
     * "ust_txt1". getField4Text follows the same rule with "ust_txt2".
     */
    public static String getField3Text(SharedPreferencesWithSubString preferences, int which_button){

        if(preferences.getString("ust_button"+which_button+"_alternative_field_3", "").equals("")){
            return preferences.getString("ust_txt1", "");

        }
        return preferences.getString("ust_button"+which_button+"_alternative_field_3", "");

    }

    public static String getField4Text(SharedPreferencesWithSubString preferences, int which_button){

        if(preferences.getString("ust_button"+which_button+"_alternative_field_4", "").equals("")){
            return preferences.getString("ust_txt2", "");

        }
        return preferences.getString("ust_button"+which_button+"_alternative_field_4", "");

    }

    /**
     * Returns the EXIF rotation in degrees (0, 90, 180 or 270). A file that cannot be read gives
     * 0.
     */
    public static int getImageOrientation(String imagePath){
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Runs the enabled synchronizations in the background and reports 100 when all succeed or 200
     * after any exception. The progress dialog is closed either way, and 200 also shows a toast.
     */
    private class SynchronizeData extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onProgressUpdate(Integer... progress) {


        }

        @Override
        protected void onPostExecute(Long result) {

            if (result == 100) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                ToastMaker.makeText(getContext(), "Wystąpił błąd odczytu pliku. Sprawdź, czy inny program z niego nie korzysta.", Toast.LENGTH_SHORT, true);
            }
        }

        @Override
        protected Long doInBackground(String... voids) {

            try {

                // The full data file is passed newest first, in the form
                // readFileForEditorRowDialog returns.
                if(preferences.getBoolean("b_ust_synchronizeafteradddata", false)){
                    new SynchronizeMechanizm(getContext(), readFileForEditorRowDialog(), true);
                }
                Log.v("PARENT","Synchro z serwerem");

                if(preferences.getBoolean("b_ust_synchronizeafteradddatafeatures", false)) {
                    // The parent value comes from a parameter in the fields when present, and
                    // otherwise from the "ust_secret_parent" setting.
                    String parent = searchAndReturnParameterValue("ust_secret_parent",editTextITextFromButtonSettings.getText().toString(),editTextIITextFromButtonSettings.getText().toString(),editTextTXT1FromGeneralSettings.getText().toString(),editTextTXT2FromGeneralSettings.getText().toString(),preferences.getString("ust_additional_parameters_for_use", null));
                    if(parent==null){
                        parent = preferences.getString("ust_secret_parent","");
                    }
                    Log.v("PARENT","Parent wynosi: "+parent);


                    // One call per field, with index 1 to 4 following the column order I, II,
                    // TXT1, TXT2 and the per-field "ust_secret_name" and "b_ust_secret_addtext"
                    // keys.
                    new FeaturesTableSynchronizeMechanism(getContext(),parent ,preferences.getString("ust_secret_name" + which_button + "field1", ""), editTextITextFromButtonSettings.getText().toString(), preferences.getBoolean("b_ust_secret_addtext" + which_button + "field1", false), ButtonDialog.this.which_button, 1);
                    new FeaturesTableSynchronizeMechanism(getContext(),parent, preferences.getString("ust_secret_name" + which_button + "field2", ""), editTextIITextFromButtonSettings.getText().toString(), preferences.getBoolean("b_ust_secret_addtext" + which_button + "field2", false), ButtonDialog.this.which_button, 2);
                    new FeaturesTableSynchronizeMechanism(getContext(), parent,preferences.getString("ust_secret_name" + which_button + "field3", ""), editTextTXT1FromGeneralSettings.getText().toString(), preferences.getBoolean("b_ust_secret_addtext" + which_button + "field3", false), ButtonDialog.this.which_button, 3);
                    new FeaturesTableSynchronizeMechanism(getContext(),parent, preferences.getString("ust_secret_name" + which_button + "field4", ""), editTextTXT2FromGeneralSettings.getText().toString(), preferences.getBoolean("b_ust_secret_addtext" + which_button + "field4", false), ButtonDialog.this.which_button, 4);

                }
                // Same per-field pattern as above, keyed by idkod, which falls back to
                // "ust_secret_idkod" when no field holds that parameter.
                if(preferences.getBoolean("b_ust_synchronizeafteradddatatabledataparameters", false)) {
                    String idkod = searchAndReturnParameterValue("ust_secret_idkod",editTextITextFromButtonSettings.getText().toString(),editTextIITextFromButtonSettings.getText().toString(),editTextTXT1FromGeneralSettings.getText().toString(),editTextTXT2FromGeneralSettings.getText().toString(), preferences.getString("ust_additional_parameters_for_use", null));
                    if(idkod==null){
                        idkod = preferences.getString("ust_secret_idkod","");
                    }
                    Log.v("PARENT","IDKOD wynosi: "+idkod);

                    new ParameterDataTableSynchronizeMechanism(getContext(),idkod,preferences.getString("ust_secret_name" + which_button + "field1", ""), editTextITextFromButtonSettings.getText().toString(), preferences.getBoolean("b_ust_secret_addtext" + which_button + "field1", false), ButtonDialog.this.which_button, 1);
                    new ParameterDataTableSynchronizeMechanism(getContext(), idkod, preferences.getString("ust_secret_name" + which_button + "field2", ""), editTextIITextFromButtonSettings.getText().toString(), preferences.getBoolean("b_ust_secret_addtext" + which_button + "field2", false), ButtonDialog.this.which_button, 2);
                    new ParameterDataTableSynchronizeMechanism(getContext(), idkod, preferences.getString("ust_secret_name" + which_button + "field3", ""), editTextTXT1FromGeneralSettings.getText().toString(), preferences.getBoolean("b_ust_secret_addtext" + which_button + "field3", false), ButtonDialog.this.which_button, 3);
                    new ParameterDataTableSynchronizeMechanism(getContext(), idkod, preferences.getString("ust_secret_name" + which_button + "field4", ""), editTextTXT2FromGeneralSettings.getText().toString(), preferences.getBoolean("b_ust_secret_addtext" + which_button + "field4", false), ButtonDialog.this.which_button, 4);

                }

                return 100L;
            } catch (Exception e) {
                return 200L;
            }

        }
    }

	/**
	 * Reads one matrix cell off the main thread and hands the result back by broadcast, so the UI
	 * is touched only in the receiver.
	 */
	public class ReadMatrixToFileThread extends Thread{
		Context context;
		String file;
		int column;
		int row;
		int lenght;
		String value;
		String replacePhrase;

		public ReadMatrixToFileThread(Context context, String file, int row, int column, int lenght, String replacePhrase){
			this.context = context;
			this.column=column;
			this.row=row;
			this.lenght=lenght;
			this.file = file;
			this.replacePhrase=replacePhrase;

		}

		@Override
		public void run() {
			try {
                Log.v("MATRIX", "ReadThread start");
				MatrixFileAccess matrixFileAccess = new MatrixFileAccess(context);
				value = matrixFileAccess.readMatrixValue(file, row, column, lenght);
                Log.v("MATRIX", "ReadThread odczytana wartość: "+value);

			}catch(Exception e){
				e.printStackTrace();
			}finally{
                // In finally, so the broadcast is sent even when the read fails. value is then
                // null, and the receiver substitutes the alternative text and closes the progress
                // dialog.
                Intent i = new Intent(INTENT_ACTION_DOWNLOAD_MATRIX_FILE_DATA);
                i.putExtra("value", value);
                i.putExtra("replace", replacePhrase);
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                Log.v("MATRIX", "ReadThread wywołanie broadcasta");
            }
		}

	}

	/**
	 * Fire-and-forget write of one matrix cell. It sends no broadcast, and failures are only
	 * printed.
	 */
	public class WriteMatrixToFileThread extends Thread{
		Context context;
		String file;
		int column;
		int row;
		int lenght;
		String value;

		public WriteMatrixToFileThread(Context context, String file,int row, int column, int lenght, String value ){
			this.context = context;
			this.column=column;
			this.row=row;
			this.lenght=lenght;
			this.value = value;
			this.file = file;
            Log.v("MATRIXWRITE", "Write wywołanie konstruktora");
		}

		@Override
		public void run() {
			try {

				MatrixFileAccess matrixFileAccess = new MatrixFileAccess(context);
				matrixFileAccess.writeToMatrixFileValue(file, row, column, lenght, value);
                Log.v("MATRIXWRITE", "Write zapisanie na serwerze");

			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}
}
