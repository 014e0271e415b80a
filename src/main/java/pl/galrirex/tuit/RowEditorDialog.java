/*
 * Shows the data rows one at a time in a dialog for editing, deleting, filtering, reporting and
 * printing, and writes the whole row list back to a semicolon-separated file on external storage.
 * The constructor builds listFileRow from listFileRowAll by dropping rows with status "U" or "D",
 * wires every control, and calls setField to fill the fields from the row at which_row. Both lists
 * hold the same FileRow objects, so an edit made through listFileRow is what saveChange later
 * writes from listFileRowAll. Saving runs in MakeChangeTask and filtering runs in FilterData, both
 * as AsyncTasks that update the fields again when they finish. The button number is kept as an
 * unscaled integer in first_part and displayed divided by 10 to the power miejsce, using the
 * configured separator.
 */
package pl.galrirex.tuit;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import pl.galrirex.interfaces.DataEditor;
import pl.galrirex.tools.ToastMaker;

/**
 * Also serves as the DataEditor passed to EditParametersDialog, which can push a number back
 * through setNewNumber(int).
 */
public class RowEditorDialog extends Dialog implements DataEditor{
	LinearLayout layout_main,layout_content;
	ImageView imageViewArrow;
	EditText editTextDate,
			  editTextTXT1FromGeneralSettings,
			  editTextTXT2FromGeneralSettings,
			  editTextButtonNumber,
			  editTextITextFromButtonSettings,
			  editTextIITextFromButtonSettings,
			  editTextFilterField1,
			  editTextFilterField2,
			  editTextFilterField3,
			  editTextFilterField4;
	TextView textViewFilterTitle;
	ProgressDialog dialog,dialogLoadingData,dialogPrepareDate;

	/**
	 * Index into listFileRow, the visible and possibly filtered list, and never into
	 * listFileRowAll.
	 */
	int which_row=0;
	/**
	 * first_part is the button number with no decimal point, so with miejsce 2 the value 1250 is
	 * shown as 12,50. miejsce stays 0 when the preference cannot be parsed.
	 */
	int first_part=0,miejsce;
	String separator,ilosc_miejsc_po_przecinku;

	/**
	 * listFileRow is what the user navigates. listFileRowAll is everything loaded, and each save
	 * writes all of it, including the excluded "U" and "D" rows.
	 */
	ArrayList<FileRow> listFileRow = new ArrayList<FileRow>();
	ArrayList<FileRow> listFileRowAll = new ArrayList<FileRow>();
	MainActivity activity;
	/**
	 * Set by checkTextContainFotoParameter while setField runs, and reset at the start of each
	 * setField call.
	 */
	boolean isContainsPhoto=false;
	String fotoFilename=null;
	SharedPreferencesWithSubString preferences;
	/**
	 * May be null. When set, dismiss hands it the full list so it can refresh.
	 */
	LastItemsInterface lastItemDialog=null;
	/**
	 * A negative which_row selects the last visible row. Otherwise it is used as an index into the
	 * filtered list as given.
	 */
	public RowEditorDialog(final Context context,ArrayList<FileRow> listFileRowAll,final MainActivity activity,final int which_row,LastItemsInterface lastItemDialog) {
		super(context);
		this.activity = activity;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.listFileRowAll = listFileRowAll;
		for(int i=0;i<this.listFileRowAll.size();i++)
		{
			// Every row must have a non-null status, because equals is called on it directly.
			if(!this.listFileRowAll.get(i).getStatus().equals("U") && !this.listFileRowAll.get(i).getStatus().equals("D"))
				this.listFileRow.add(this.listFileRowAll.get(i));
		}
		this.lastItemDialog=lastItemDialog;
		
		setContentView(R.layout.roweditor_dialog);
		setTitle("Edycja danych");
		
		layout_main = (LinearLayout) findViewById(R.id.layout_main);
		layout_content = (LinearLayout) findViewById(R.id.layout_content);    	
		layout_main.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				toggle_contents(v);
			}
		});		
		imageViewArrow=(ImageView) findViewById(R.id.imageViewArrow);
		
		preferences= new SharedPreferencesWithSubString(context);
		// The decimal-places setting. When it is missing, isGivenSeparator returns false and the
		// number is shown as a plain integer.
		ilosc_miejsc_po_przecinku = preferences.getString("ust_whereseparator", null);
		separator = preferences.getString("ust_whichseparator", ",");
		// A null or non-numeric value throws here and is swallowed, so miejsce keeps its default
		// of 0, which also makes isGivenSeparator false.
		try{miejsce = Integer.parseInt(ilosc_miejsc_po_przecinku);}
		catch(Exception e) {	}

        editTextDate=(EditText)findViewById(R.id.editTextIButtonDialogDate);
        editTextTXT1FromGeneralSettings=(EditText)findViewById(R.id.editTextTXT1FromGeneralSettings);
        editTextTXT2FromGeneralSettings=(EditText)findViewById(R.id.editTextTXTIIFromGeneralSettings);
        editTextButtonNumber=(EditText)findViewById(R.id.editTextButtonNumber);
        editTextITextFromButtonSettings=(EditText)findViewById(R.id.editTextITextFromButtonSettings);
        editTextIITextFromButtonSettings=(EditText)findViewById(R.id.editTextIITextFromButtonSettings);


        editTextButtonNumber.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
            	try {
            		// Strips the separator and reparses the text into first_part, so that plus and
            		// minus continue from what was typed. With separator "," the text "12,50"
            		// gives 1250. Text that cannot be parsed leaves first_part unchanged.
            		first_part=Integer.parseInt(editTextButtonNumber.getText().toString().replace(separator, ""));
				} catch (Exception e) {
				}
                // Returning false lets the EditText handle the key normally.
                return false;
            }
        });
        
        editTextTXT1FromGeneralSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==true){
					Log.v("Work", editTextTXT1FromGeneralSettings.getText().toString());
					// Text containing both "[" and "]" opens EditParametersDialog as soon as the
					// field gains focus. The date field is passed along as well.
					if(editTextTXT1FromGeneralSettings.getText().toString().contains("[") && editTextTXT1FromGeneralSettings.getText().toString().contains("]")){
					    Dialog dial=new EditParametersDialog(getContext(), editTextTXT1FromGeneralSettings, RowEditorDialog.this, editTextDate, activity,null);
					    dial.show();
					}
				}
			}
        });
        editTextTXT2FromGeneralSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==true){
					Log.v("Work", editTextTXT2FromGeneralSettings.getText().toString());
					if(editTextTXT2FromGeneralSettings.getText().toString().contains("[") && editTextTXT2FromGeneralSettings.getText().toString().contains("]")){
					    Dialog dial=new EditParametersDialog(getContext(), editTextTXT2FromGeneralSettings, RowEditorDialog.this, editTextDate, activity,null);
					    dial.show();
					}
				}
			}
        });
        editTextITextFromButtonSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==true){
					Log.v("Work", editTextITextFromButtonSettings.getText().toString());
					if(editTextITextFromButtonSettings.getText().toString().contains("[") && editTextITextFromButtonSettings.getText().toString().contains("]")){
					    Dialog dial=new EditParametersDialog(getContext(), editTextITextFromButtonSettings, RowEditorDialog.this, editTextDate, activity,null);
					    dial.show();
					}
				}
			}
        });
        editTextIITextFromButtonSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==true){
					Log.v("Work", editTextIITextFromButtonSettings.getText().toString());
					if(editTextIITextFromButtonSettings.getText().toString().contains("[") && editTextIITextFromButtonSettings.getText().toString().contains("]")){
					    Dialog dial=new EditParametersDialog(getContext(), editTextIITextFromButtonSettings, RowEditorDialog.this, editTextDate, activity,null);
					    dial.show();
					}
				}
			}
        });
        
        ((Button)findViewById(R.id.buttonCancelButtonDialog)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Any pending request to download parameters from the server is dropped when the
				// dialog is cancelled.
				preferences.edit().putBoolean("b_ust_use_parameters_from_server", false).commit();
			}
		});
        
        ((Button)findViewById(R.id.buttonPrev)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves to the next higher index in listFileRow, and stops at the last row so
				// setField always gets a valid index.
				if(RowEditorDialog.this.which_row<listFileRow.size()-1)
				{
					RowEditorDialog.this.which_row++;
					setField();
				}

			}
		});
        
        ((Button)findViewById(R.id.buttonNext)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves to the next lower index, and stops at index 0.
				if(RowEditorDialog.this.which_row>0)
				{
					RowEditorDialog.this.which_row--;
					setField();
				}
			}
		});

        ((Button)findViewById(R.id.buttonPlus)).setOnClickListener(new View.OnClickListener() {
        	
        	   public void onClick(View view) {
        		   
        		   try{
        			   
            		    // Adds one unit of the last decimal place. With miejsce 2 and separator
            		    // ",", "12,50" becomes "12,51". Without a separator setting, 7 becomes 8.
            		    RowEditorDialog.this.first_part+=1;
            		    setNewNumber();

        		   }catch(Exception e){
        			   ToastMaker.makeText(getContext(), "Nieprawidłowe znaki w miejscu numeru przycisku ",Toast.LENGTH_SHORT, true);        			    
        		   }
        	   
        	   }        	   
        	});
        ((Button)findViewById(R.id.buttonMinus)).setOnClickListener(new View.OnClickListener() {
        	
        	   public void onClick(View view) {
        		   
        		   try{
        			   
            		    RowEditorDialog.this.first_part-=1;
            		    setNewNumber();

        		   }catch(Exception e){
        			   ToastMaker.makeText(getContext(), "Nieprawidłowe znaki w miejscu numeru przycisku",Toast.LENGTH_SHORT, true);        			    
        		   }
        	   
        	   }        	   
        	});

		Button button = (Button)findViewById(R.id.buttonPlusPlus);
		// The whole-unit step buttons only make sense when a decimal configuration exists, so they
		// are hidden otherwise.
		if(!isGivenSeparator())
			button.setVisibility(View.GONE);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				try {

					// Adds one whole unit: with miejsce 2 that is 100, so "12,50" becomes "13,50".
					// The compound assignment narrows the double from Math.pow back to int.
					RowEditorDialog.this.first_part += Math.pow(10,miejsce);
					setNewNumber();

				} catch (Exception e) {
					ToastMaker.makeText(
							getContext(),
							"Nieprawidłowe znaki w miejscu numeru przycisku",
							Toast.LENGTH_SHORT, true);
				}

			}
		});

		button = (Button)findViewById(R.id.buttonMinusMinus);
		if(!isGivenSeparator())
			button.setVisibility(View.GONE);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				try {

					RowEditorDialog.this.first_part -= Math.pow(10,miejsce);
					setNewNumber();

				} catch (Exception e) {
					ToastMaker.makeText(
							getContext(),
							"Nieprawidłowe znaki w miejscu numeru przycisku",
							Toast.LENGTH_SHORT, true);
				}

			}
		});

        ((Button)findViewById(R.id.buttonDeleteRow)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RowEditorDialog.this.dialog = ProgressDialog.show(getContext(), "Wprowadzanie zmian", 
                        "Proszę czekać...", true,false);
                // The FileRow is shared with listFileRowAll, so the "D" status reaches the file.
                // saveChange then removes the row from listFileRow after writing.
                listFileRow.get(RowEditorDialog.this.which_row).setStatus("D");
				new MakeChangeTask().execute();
			}
		});
        ((Button)findViewById(R.id.buttonChangeButtonDialog)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// Only the digit layout dddd-dd-dd is checked, not whether it is a real calendar
				// date.
				if (editTextDate.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}")) {
					RowEditorDialog.this.dialog = ProgressDialog.show(getContext(),
							"Wprowadzanie zmian", "Proszę czekać...", true,
							false);
					
					// A row with status "N" keeps it. Every other edited row is marked "E".
					if (!listFileRow.get(RowEditorDialog.this.which_row).getStatus().equals("N"))// Jesli to nie nowy element, ustawiamy status E
						listFileRow.get(RowEditorDialog.this.which_row).setStatus("E");
					
					try {
						// The date and status are changed before the number is parsed, so a bad
						// number leaves them changed in memory but not written to the file.
						listFileRow.get(RowEditorDialog.this.which_row).setDate(editTextDate.getText().toString());
						// An empty field is stored as MainActivity.hideValue. Otherwise the
						// separator is stripped and the rest parsed, so "12,50" is stored as 1250.
						// Text that cannot be parsed throws into the catch below.
						listFileRow.get(RowEditorDialog.this.which_row).setButtonNumber(
								editTextButtonNumber
								.getText()
								.toString()
								.equals("") ? MainActivity.hideValue : Integer
										.parseInt(editTextButtonNumber.getText().toString()
												.replace(separator, "")));
						listFileRow.get(RowEditorDialog.this.which_row).setTextIFromButtonSettings(editTextITextFromButtonSettings.getText().toString());
						listFileRow.get(RowEditorDialog.this.which_row).setTextIIFromButtonSettings(editTextIITextFromButtonSettings.getText().toString());
						// A disabled field is stored with a leading "!".
						listFileRow.get(RowEditorDialog.this.which_row).setTextIFromGlobalSettings((editTextTXT1FromGeneralSettings.isEnabled() ? "" : "!") + editTextTXT1FromGeneralSettings.getText().toString());
						listFileRow.get(RowEditorDialog.this.which_row).setTextIIFromGlobalSettings((editTextTXT2FromGeneralSettings.isEnabled() ? "" : "!") + editTextTXT2FromGeneralSettings.getText().toString());

						// The save runs asynchronously, so the parameter download below starts
						// without waiting for the file write to finish.
						new MakeChangeTask().execute();
						if(preferences.getBoolean("b_ust_use_parameters_from_server", false)){
							activity.waitAndDownloadNewParameters();
							preferences.edit().putBoolean("b_ust_use_parameters_from_server", false).commit();
						}
					} catch (Exception e) {// obsluga niepoprawnego numeru guzika
						ToastMaker.makeText(getContext(), "Niepoprawny format numeru!", Toast.LENGTH_SHORT,true);
						if(dialog.isShowing())
							dialog.dismiss();
						preferences.edit().putBoolean("b_ust_use_parameters_from_server", false).commit();
					}
				}
				else
					ToastMaker.makeText(getContext(), "Pole z datą ma niepoprawny format. Nie można zapisać tych danych. Popraw pole z datą.", Toast.LENGTH_SHORT,true);
			}
		});
        
        // This must come after the buttons are wired and before setField. setField needs
        // listFileRow to be non-empty, because it indexes it at which_row.
        if(which_row>-1)
        	RowEditorDialog.this.which_row=which_row;
        else
        	RowEditorDialog.this.which_row=listFileRow.size()-1;
        setField();
              
        ((ImageButton)findViewById(R.id.imageButtonOneRowReport)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				OneRowReport rr= new OneRowReport();
		    	// The report template is looked up under a key built from the row's grid button
		    	// number, "ust_btn" + number + "patternfilereport". The texts are passed exactly
		    	// as typed.
		    	rr.createOneRowReport(getContext(),
		    						editTextITextFromButtonSettings.getText().toString(), 
		    						editTextIITextFromButtonSettings.getText().toString(), 
		    						editTextTXT1FromGeneralSettings.getText().toString(), 
		    						editTextTXT2FromGeneralSettings.getText().toString(),
		    						editTextButtonNumber.getText().toString(),
		    						editTextDate.getText().toString(),
		    						OneRowReport.RaportDestination.TYPE_SHOW_IN_WEBBROWSER,
		    						separator,
		    						preferences.getString("ust_btn"+listFileRow.get(RowEditorDialog.this.which_row).getButtonNumberInGrid()+"patternfilereport",""),
		    						null, preferences.getString("ust_additional_parameters_for_use", null));
			}
		});
        
        ((ImageButton)findViewById(R.id.imageButtonOneRowEditEmail)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String imagePath=null;
				// The photo is attached only when setField found a photo marker in one of the
				// texts.
				if(isContainsPhoto && fotoFilename!=null && !fotoFilename.equals("")){
					// The path is the external storage root, then ust_foto_path with its
					// backslashes turned into slashes, then fotoFilename.
					File file = new File(Environment.getExternalStorageDirectory().getPath()+"/"+preferences.getString("ust_foto_path","").replace("\\", "/"));
					file = new File(file+"/"+fotoFilename);
					imagePath=file.getPath();
					Log.v("FOTO", "foto url: "+imagePath);
				}
				
			
				
				OneRowReport rr= new OneRowReport();
		    	rr.createOneRowReport(getContext(),
		    						editTextITextFromButtonSettings.getText().toString(), 
		    						editTextIITextFromButtonSettings.getText().toString(), 
		    						editTextTXT1FromGeneralSettings.getText().toString(), 
		    						editTextTXT2FromGeneralSettings.getText().toString(), 
		    						editTextButtonNumber.getText().toString(),
		    						editTextDate.getText().toString(),
		    						OneRowReport.RaportDestination.TYPE_SEND_VIA_EMAIL,
		    						separator,
		    						preferences.getString("ust_btn"+listFileRow.get(RowEditorDialog.this.which_row).buttonNumberInGrid+"patternfilereport","") ,
		    						imagePath, preferences.getString("ust_additional_parameters_for_use", null));
			}
		});
        
        //FILTR
        
        editTextFilterField1=(EditText)findViewById(R.id.editTextFilterField1);
        editTextFilterField2=(EditText)findViewById(R.id.editTextFilterField2);
        editTextFilterField3=(EditText)findViewById(R.id.editTextFilterField3);
        editTextFilterField4=(EditText)findViewById(R.id.editTextFilterField4);
        
        // The filter fields start from the saved ust_txt settings, passed through
        // ReportDialog.parametrizeString.
        editTextFilterField1.setText(ReportDialog.parametrizeString(preferences.getString("ust_txt3",""),preferences));
		editTextFilterField2.setText(ReportDialog.parametrizeString(preferences.getString("ust_txt4",""),preferences));
		editTextFilterField3.setText(ReportDialog.parametrizeString(preferences.getString("ust_txt7",""),preferences));
		editTextFilterField4.setText(ReportDialog.parametrizeString(preferences.getString("ust_txt8",""),preferences));
		
        ((Button)findViewById(R.id.buttonFilterData)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogPrepareDate = ProgressDialog.show(getContext(), "Filtrowanie danych",
                        "Proszę czekać...", true,false);
				// prepareData runs on a worker thread. FilterData closes this progress dialog when
				// it finishes.
				new FilterData(getContext()).execute();
			}
		});
        
        textViewFilterTitle=(TextView)findViewById(R.id.textViewFilterTitle);
        
        editTextDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the date field opens a date picker bound to that field.
				if(hasFocus==true)
					new DatePickerForEditText(getContext(),editTextDate);
			}
		});
        
        ((ImageButton)findViewById(R.id.imageButtonPrintThis)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				printThis();
			}
		});
	}
	/**
	 * Metoda drukuje na drukarce termicznej raport, który obecnie jest wyświetlony na ekranie
	 */
	private void printThis(){
		// Unlike the browser and email reports, the four texts first pass through
		// ParametrizeString.searchSlownikAndReplace. The template comes from the
		// "patternthermalprintfilereport" key of the row's grid button.
		new OneRowReport()
		.createOneRowReport(getContext(), 
							ParametrizeString.searchSlownikAndReplace(editTextITextFromButtonSettings.getText().toString(), this.getContext()),
                            ParametrizeString.searchSlownikAndReplace(editTextIITextFromButtonSettings.getText().toString(), this.getContext()),
                            ParametrizeString.searchSlownikAndReplace(editTextTXT1FromGeneralSettings.getText().toString(), this.getContext()),
                            ParametrizeString.searchSlownikAndReplace(editTextTXT2FromGeneralSettings.getText().toString(), this.getContext()),
                            editTextButtonNumber.getText().toString(),
                            editTextDate.getText().toString(),
                            OneRowReport.RaportDestination.TYPE_PRINT_ON_THERMAL_PRINTER, 
                            separator, 
                            preferences.getString("ust_btn" + listFileRow.get(which_row).buttonNumberInGrid + "patternthermalprintfilereport",""),
                            null, preferences.getString("ust_additional_parameters_for_use",null));
	}
	
	@Override
	public void show() {
		super.show();		
		// The photo dialog opens right away only if "@autofoto" appears in a field and setField
		// recorded a photo marker.
		if(checkTextsCointainZnacznik("@autofoto")==true && isContainsPhoto==true){
			FotoDialog.showFotoDialogOrFotoCapture(activity,activity,fotoFilename,preferences,false);
		}
	}
	/**
	 * Metoda sprawdza, czy teksty w którymkolwiek z polami zawierają dany znacznik
	 * @param znacznik Życzony znacznik
	 * @return True, jeśli posiada. Wpp. false
	 */
	private boolean checkTextsCointainZnacznik(String znacznik){
		Log.v("AUTOEMAIL", editTextIITextFromButtonSettings.getText().toString());
		Log.v("AUTOEMAIL", editTextITextFromButtonSettings.getText().toString());
		Log.v("AUTOEMAIL", editTextTXT1FromGeneralSettings.getText().toString());
		Log.v("AUTOEMAIL", editTextTXT2FromGeneralSettings.getText().toString());
		// Returns true as soon as any one of the four current field texts contains the marker.
		return editTextIITextFromButtonSettings.getText().toString().contains(znacznik) ||
				editTextITextFromButtonSettings.getText().toString().contains(znacznik) ||				
				editTextTXT1FromGeneralSettings.getText().toString().contains(znacznik) ||
				editTextTXT2FromGeneralSettings.getText().toString().contains(znacznik);
	}
	
	/**
	 * Metoda sprawdza, czy w przekazanym tekście jest znacznik @foto lub @autofoto.
	 */
	private void checkTextContainFotoParameter(String textIFromGlobalSettings) {
		String fragment;
		// Needs "@foto(" followed somewhere by ")". For "x @foto(ab-12) y" the fragment is
		// "@foto(ab-12) y", and the name becomes "ab_12.jpg" because every character outside A–Z,
		// a–z and 0–9 turns into "_". The check guarantees that the ")" found in the fragment
		// exists.
		if(textIFromGlobalSettings.contains("@foto(")&&textIFromGlobalSettings.indexOf(")", textIFromGlobalSettings.indexOf("@foto("))>-1)//Sprawdzamy czy tekst z parametrami ogólnymi na wybranym wierszu zawiera znacznik @foto
		{
			isContainsPhoto=true;
			fragment=textIFromGlobalSettings.substring(textIFromGlobalSettings.indexOf("@foto("));
			fotoFilename=fragment.substring(fragment.indexOf("(")+1, fragment.indexOf(")")).replaceAll("[^A-Za-z0-9]", "_")+".jpg";				
			Log.v("FOTO", "nazwa: "+fotoFilename+" ::: text: "+textIFromGlobalSettings);
		}
		
		// "@foto(" does not match inside "@autofoto(", because the "@" must come directly before
		// "foto". When a text holds both markers, this later block overwrites fotoFilename.
		if(textIFromGlobalSettings.contains("@autofoto(")&&textIFromGlobalSettings.indexOf(")", textIFromGlobalSettings.indexOf("@autofoto("))>-1)//Sprawdzamy czy tekst z parametrami ogólnymi na wybranym wierszu zawiera znacznik @autofoto
		{
			isContainsPhoto=true;
			fragment=textIFromGlobalSettings.substring(textIFromGlobalSettings.indexOf("@autofoto("));
			fotoFilename=fragment.substring(fragment.indexOf("(")+1, fragment.indexOf(")")).replaceAll("[^A-Za-z0-9]", "_")+".jpg";	
			isContainsPhoto=true;
		}
	}

	/**
	 * Loads the row at which_row into the fields and works out the photo state. The text checks
	 * run in the order global I, global II, button I, button II, so the last text with a marker
	 * decides fotoFilename.
	 */
	private void setField(){		
		isContainsPhoto=false;
		fotoFilename=null;
		editTextDate.setText(listFileRow.get(which_row).getDate());
		String text;
		text=listFileRow.get(which_row).getTextIFromGlobalSettings();
		checkTextContainFotoParameter(text);
		
        editTextTXT1FromGeneralSettings.setText(text);
        text=listFileRow.get(which_row).getTextIIFromGlobalSettings();
        checkTextContainFotoParameter(text);
        editTextTXT2FromGeneralSettings.setText(text);
        // This also sets first_part, so plus and minus start from the number of the row being
        // shown.
        readNumberAndSet(listFileRow.get(which_row).getButtonNumber());
        editTextITextFromButtonSettings.setText(listFileRow.get(which_row).getTextIFromButtonSettings());
        checkTextContainFotoParameter(listFileRow.get(which_row).getTextIFromButtonSettings());
        editTextIITextFromButtonSettings.setText(listFileRow.get(which_row).getTextIIFromButtonSettings());
        checkTextContainFotoParameter(listFileRow.get(which_row).getTextIIFromButtonSettings());
        if(isContainsPhoto)
        {
        	// A fresh listener is attached each time a row with a photo marker is shown. It reads
        	// fotoFilename when tapped, so it always uses the current row's name.
        	ImageButton btnTag = (ImageButton) findViewById(R.id.ImageButtonOneRowShootPicture);
        	btnTag.setVisibility(View.VISIBLE);
        	btnTag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				FotoDialog.showFotoDialogOrFotoCapture(activity,activity,fotoFilename,preferences,false);
				}
			});
        }
        else
        	findViewById(R.id.ImageButtonOneRowShootPicture).setVisibility(View.GONE);
	}
	 /**
	  * Rewrites the whole file from listFileRowAll, because append is false. It runs on
	  * MakeChangeTask's worker thread and returns 100 on success or 50 on any exception.
	  */
	 private int saveChange()
	    {
		 	ArrayList<FileRow> listFileRowToRemove = new ArrayList<FileRow>();
		 	// The path is the external storage root, then the app's main directory name, then the
		 	// ust_data_filename setting, which defaults to "dane.txt".
		 	File file = new File(Environment.getExternalStorageDirectory().getPath() +"/"+ activity.getString(R.string.main_directory_name)+"/"+preferences.getString("ust_data_filename", "dane.txt"));
			try{
				FileOutputStream fileOutputStream = new FileOutputStream(file, false);									
				
				for(int i=0;i<listFileRowAll.size();i++)
				{
					// One line per row, fields separated by ";": id, status, date, button number,
					// button text I, button text II, global text I, global text II, device
					// creation time, grid button number. Newlines inside texts are written as the
					// two characters "\n" so that each row stays on one line, and a ";" as "," so
					// that the fields keep their places.
					fileOutputStream.write((listFileRowAll.get(i).get_ID()+";"+
									 listFileRowAll.get(i).getStatus()+";"+
									 listFileRowAll.get(i).getDate()+";"+										
									 ((listFileRowAll.get(i).getButtonNumber()==MainActivity.hideValue) ? MainActivity.hideValue : listFileRowAll.get(i).getButtonNumber())+";"+
									 listFileRowAll.get(i).getTextIFromButtonSettings().replace("\n", "\\n").replace(";", ",")+";"+
									 listFileRowAll.get(i).getTextIIFromButtonSettings().replace("\n", "\\n").replace(";", ",")+";"+
									 listFileRowAll.get(i).getTextIFromGlobalSettings().replace("\n", "\\n").replace(";", ",")+";"+
									 listFileRowAll.get(i).getTextIIFromGlobalSettings().replace("\n", "\\n").replace(";", ",")+";"+
									 listFileRowAll.get(i).getCreatedDateTimeDevice().replace("\n", "\\n")+";"+
									 listFileRowAll.get(i).getButtonNumberInGrid()+"\n").getBytes());		
					
					if(listFileRowAll.get(i).getStatus().equals("D"))// usuwamy z listy wyswietleniowej wszystko, czyli z listFileRow
						listFileRowToRemove.add(listFileRowAll.get(i));
				}
				// "D" rows are removed from listFileRow only after they have been written, so the
				// status reaches the file before the rows disappear from view.
				fileOutputStream.close();
				
				// usuwamy z listy wyswietleniowej wszystko, czyli z listFileRow
				for(int i=0;i<listFileRowToRemove.size();i++)		// odrazu usuwamy z listy wyswietleniowej wszystko, co ma status D, po dodaniu to do pliku
					listFileRow.remove(listFileRowToRemove.get(i));        		

		    	// MakeChangeTask compares the result with 100 to decide between the success and
		    	// error paths.
		    	return 100;
			}
			catch(Exception e)
			{
				Log.v("BŁĄD",e.getMessage());
				return 50;
			}
			
	    }

	/**
	 * Fills the number field and first_part from a stored number. For example, 1250 with miejsce 2
	 * gives 12.5, which Locale.US formats as "12.50" and the separator replace turns into "12,50".
	 * If formatting throws, the plain integer is shown.
	 */
	private void readNumberAndSet(int number){

	    // hideValue marks "no number", so the field is shown empty and counting starts from 0.
	    if(number==MainActivity.hideValue){
	        editTextButtonNumber.setText("");
	        first_part= 0;
	    }else{
	        first_part=number;
	        if(!isGivenSeparator())  editTextButtonNumber.setText(number+"");
	        else{
	        try{
	        	if(miejsce==0)
	        		editTextButtonNumber.setText(number+"");
	        	else
	        	{
					double scaledValue = first_part*1.0F / Math.pow(10,miejsce);
					Log.v("TROLO", "Wynik: "+scaledValue+"||"+first_part+"||"+ Math.pow(10,miejsce));
					// Locale.US forces "." as the decimal mark. Both "." and "," are then replaced
					// so the configured separator is the only one left.
					editTextButtonNumber.setText(String.format(Locale.US, "%." + miejsce+"f", scaledValue).replace(".", separator).replace(",", separator));
	        	}
	            }catch (Exception e){ editTextButtonNumber.setText(number+""); }
	        }
	    }
	}
	
	public boolean isGivenSeparator()
	{
		// True only when both settings are present and non-empty, and at least one decimal place
		// was parsed.
		return ilosc_miejsc_po_przecinku!=null && separator!=null && !ilosc_miejsc_po_przecinku.equals("") && !separator.equals("") && miejsce >=1;
	}
	/**
	 * Shows first_part again after the plus or minus buttons change it, using the same scaling as
	 * readNumberAndSet.
	 */
	public void setNewNumber()
	{
			if(isGivenSeparator())
			{
				double scaledValue = first_part*1.0F / Math.pow(10,miejsce);
				editTextButtonNumber.setText(String.format(Locale.US, "%." + miejsce+"f", scaledValue).replace(".",separator).replace(",", separator));
			}
			else
				editTextButtonNumber.setText(""+first_part);
	}
    @Override
    public void setNewNumber(int number) {
        first_part=number;
        if (isGivenSeparator()) {
            double scaledValue = first_part * 1.0F / Math.pow(10, miejsce);
            editTextButtonNumber.setText(String.format(Locale.US, "%." + miejsce + "f", scaledValue).replace(".", separator).replace(",", separator));
        }else
            editTextButtonNumber.setText("" + first_part);
    }

    /**
     * Expands or collapses the content panel and flips the arrow icon to match.
     */
    public void toggle_contents(View v)
	{
		// isShown is false when the panel or any of its parents is hidden, so the panel is opened
		// in that case.
		if(layout_content.isShown())
		{
			Fx.slide_up(getContext(), layout_content);
			imageViewArrow.setImageResource(R.drawable.arrow_down);
		}
		else
		{
			// The panel is made visible before the slide animation so that it has something to
			// animate.
			layout_content.setVisibility(View.VISIBLE);
			Fx.slide_down(getContext(), layout_content);
			imageViewArrow.setImageResource(R.drawable.arrow_up);
		}

	}
	
	/**
	 * Runs on FilterData's worker thread, so it posts every UI change with runOnUiThread. Each
	 * filter is a substring test, so an empty filter matches every row: filters "", "ab", "", ""
	 * keep rows whose button text II contains "ab".
	 */
	private void prepareData(Context context)
	{
		 ArrayList<FileRow> listFileRowFiltr = new ArrayList<FileRow>();
		 String filtr_textIFromGlobalSettings;
		 String filtr_textIIFromGlobalSettings;
		 String filtr_textIFromButtonSettings;
		 String filtr_textIIFromButtonSettings;
		 filtr_textIFromButtonSettings=((EditText) findViewById(R.id.editTextFilterField1)).getText().toString();
		 filtr_textIIFromButtonSettings=((EditText) findViewById(R.id.editTextFilterField2)).getText().toString();
		 filtr_textIFromGlobalSettings=((EditText) findViewById(R.id.editTextFilterField3)).getText().toString();
		 filtr_textIIFromGlobalSettings=((EditText) findViewById(R.id.editTextFilterField4)).getText().toString();

		 for(int i=0;i<listFileRowAll.size();i++)
		 {
			 // dodajemy tylko to, co nie jest typu D/U
			 if(!listFileRowAll.get(i).getStatus().equals("D") && !listFileRowAll.get(i).getStatus().equals("U")

					 && (listFileRowAll.get(i).getTextIFromButtonSettings().contains(filtr_textIFromButtonSettings)
						 && listFileRowAll.get(i).getTextIIFromButtonSettings().contains(filtr_textIIFromButtonSettings)
						 && listFileRowAll.get(i).getTextIFromGlobalSettings().contains(filtr_textIFromGlobalSettings)
						 && listFileRowAll.get(i).getTextIIFromGlobalSettings().contains(filtr_textIIFromGlobalSettings)
					 )
					)
				 	listFileRowFiltr.add(listFileRowAll.get(i));

		 }
		 // When no row matches, the current list and position stay as they were.
		 if(listFileRowFiltr.size()==0)
			 activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ToastMaker.makeText(getContext(), "Brak danych odpowiadającym takim warunkom.",Toast.LENGTH_SHORT, true);					
				}
			});
		 else
		 {
			 // listFileRow is replaced by a new list rather than cleared. Later saves still write
			 // every row from listFileRowAll.
			 listFileRow=listFileRowFiltr;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        // The filtered list may be shorter, so the position restarts at 0 before
                        // setField indexes it.
                        RowEditorDialog.this.which_row = 0;
						setField();
						ToastMaker.makeText(getContext(), "Przefiltrowano dane.",Toast.LENGTH_SHORT, true);
						textViewFilterTitle.setText("Filtr aktywny");
                        // Passes the arrow as the clicked view and collapses the panel the same
                        // way a tap on the header does.
                        toggle_contents(imageViewArrow);
					}
				});
		 }
		 
	    }
	
	 /**
	  * Runs prepareData in the background and always returns 100, so the filter progress dialog is
	  * closed when it finishes.
	  */
	 private class FilterData extends AsyncTask<String, Integer, Long> {
			Context context;

			public FilterData(Context context) {
				this.context = context;
			}

			@Override
			protected Long doInBackground(String... params) {
				prepareData(context);
				return (long) 100;
			}

			@Override
			protected void onPostExecute(Long result) {
				if(result==100)
				activity.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if(dialogPrepareDate.isShowing())
							dialogPrepareDate.dismiss();
					}
				});
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
			}

		}
	
	/**
	 * Runs saveChange off the UI thread, then updates the fields and shows the result, depending
	 * on what the save returned.
	 */
	private class MakeChangeTask extends AsyncTask<String, Integer, Long> {		

		@Override
		protected Long doInBackground(String... params) {
			return (long)RowEditorDialog.this.saveChange();
		}

		@Override
		protected void onPostExecute(Long result) {
			// On success, an empty visible list closes the dialog. Otherwise which_row is clamped:
			// deleting the last of five rows at index 4 leaves four rows, and which_row becomes 3.
			if(result==100)
			{
				
				if(listFileRow.size()==0)
				{
					dismiss();
					ToastMaker.makeText(getContext(), "Nie ma żadnych danych do edycji", Toast.LENGTH_LONG,true);
				}
				else
				{
					if(which_row>listFileRow.size()-1)
						RowEditorDialog.this.which_row=listFileRow.size()-1;
					setField();
				}
				
				ToastMaker.makeText(getContext(), "Zapisano zmiany.", Toast.LENGTH_SHORT,false);
			}
			else
			{
				ToastMaker.makeText(getContext(), "Wystąpił błąd podczas zapisywania do pliku.", Toast.LENGTH_SHORT,true);
			}
			
			// Closes the progress dialog opened by the delete or save button, whatever the result.
			if(dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	@Override
	public void dismiss() {
		if(lastItemDialog!=null)
			lastItemDialog.refreshData(listFileRowAll);
		super.dismiss();
	}

}
