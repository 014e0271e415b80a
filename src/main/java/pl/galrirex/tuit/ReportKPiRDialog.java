/*
 * Lets the user pick a year and month, keeps the non-"D"/"U" rows of that period and builds an
 * HTML report from a template: one table row per entry, a totals row, and month and year-to-date
 * sums. Year and month choices come from the month summaries, and the month spinner is refilled
 * whenever the year changes. The send button shows dialogPrepareDate and starts FilterDataAndSend,
 * which filters in the background and, when rows match, starts KPiRGeneratorAndSender. That task
 * writes the HTML file, can also fetch a PDF of it from a remote service, and opens an email
 * chooser with whichever file it produced.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import pl.galrirex.tools.ToastMaker;

public class ReportKPiRDialog extends Dialog {
	Spinner spinnerYear;
	Spinner spinnerMonth;
	/**
	 * Replaced in the constructor by the caller's list, so the initial empty list is only a
	 * default.
	 */
	ArrayList<FileRow> listFileRow = new ArrayList<FileRow>();
	SynchronizeMechanizm synchronizedata;
	
	/**
	 * Shared by both tasks and by the empty-result path; each one dismisses it when it is done.
	 */
	ProgressDialog dialogPrepareDate;
	ProgressDialog dialogLoadingData;
	
	/**
	 * Distinct years and months that back the two spinners, kept sorted ascending.
	 */
	ArrayList<Integer> listYear = new ArrayList<Integer>();
	ArrayList<Integer> listMonth = new ArrayList<Integer>();
	
	boolean sumowanieWierszy = true;
	boolean sumowanieKolumny = true;
	
	Activity activity;
	SharedPreferencesWithSubString preferences;
	ArrayList<MonthSummaryKPiR> listMounthSummaryKPiR ; 
	
	/**
	 * setContentView must run before setSpinners, which looks up the spinners by id. setSpinners
	 * reads the selected year right away, so the summaries list should hold at least one entry.
	 */
	public ReportKPiRDialog(Context context, ArrayList<FileRow> listFileRow2, ArrayList<MonthSummaryKPiR> listMounthSummaryKPiR, Activity activity) {
		super(context);
		
		this.activity = activity;
		this.listFileRow = listFileRow2;
		this.listMounthSummaryKPiR = listMounthSummaryKPiR; 
		
		setContentView(R.layout.report_kpir_dialog);
		setTitle("KPiR");
		
		preferences = new SharedPreferencesWithSubString(context);
		
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ReportKPiRDialog.this.dismiss();
			}
		});
		
		Button buttonSendReport = (Button) findViewById(R.id.buttonSendReport);
		buttonSendReport.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				// The progress dialog is indeterminate and can't be cancelled by the user, so only
				// the task code closes it.
				dialogPrepareDate = ProgressDialog.show(ReportKPiRDialog.this.getContext(), "Przygotowanie danych","Proszę czekać...", true, false);
				
				new FilterDataAndSend(ReportKPiRDialog.this.getContext()).execute();
			}
		});
		
		setSpinners();	
	}
	
	/**
	 * Runs on the FilterDataAndSend worker thread. It keeps rows whose status is neither "D" nor
	 * "U" and whose year and month strings equal the spinner selections. UI work is therefore
	 * posted through activity.runOnUiThread.
	 */
	private void prepareDataAndSendViaEmail(Context context) {  //TODO: Przeniesc do jednej funkcji!
		final ArrayList<FileRow> listWithFilter = new ArrayList<FileRow>();

		String year_s = spinnerYear.getSelectedItem().toString();
		String month_s = spinnerMonth.getSelectedItem().toString();
		
		// The month spinner holds Integers, so 3 becomes "3" and then "03". The comparison below
		// relies on row months being two-digit strings.
		if (month_s.length() == 1) //FOR 1-9 month
			month_s = "0" + month_s;
		
		for (int i = 0; i < listFileRow.size(); i++){
			if (!listFileRow.get(i).getStatus().equals("D") && !listFileRow.get(i).getStatus().equals("U")){
				if (listFileRow.get(i).getYear().equals(year_s)){

					Log.v("KPiR", "Miesiac: " + listFileRow.get(i).getMonth() + ":::::::::" + month_s);
					
					if (listFileRow.get(i).getMonth().equals(month_s)){
						Log.v("KPiR", "Dodano dana do listWithFilter");
						
						listWithFilter.add(listFileRow.get(i));
					}
				}
			}
		}
		
		// Nothing matched, so the progress dialog is closed and a toast is shown on the UI thread;
		// no file is generated.
		if (listWithFilter.size() == 0){
			activity.runOnUiThread(new Runnable(){
				public void run(){
					dialogPrepareDate.dismiss();	
					ToastMaker.makeText(getContext(),"Brak danych odpowiadającym takim warunkom.", Toast.LENGTH_SHORT, true);
				}
			});
		} else {
			// After this sort, element 0 supplies the year and month used for file names and
			// summary lookup. Every element shares them anyway.
			Collections.sort(listWithFilter);
			
			new KPiRGeneratorAndSender(context, listWithFilter).execute();
		}
	}

	private class FilterDataAndSend extends AsyncTask<String, Integer, Long> {
		
	     Context context;

	    public FilterDataAndSend (Context context) {
	         this.context = context;
	    }

	     protected Long doInBackground(String... urls) {
	    	 
	    	 // Either reports "no data" or starts the generator task, then returns without waiting
	    	 // for it.
	    	 prepareDataAndSendViaEmail(context); //TODO: Przeniesc do jednej funkcji!

	    	 	// Always 100, so onPostExecute dismisses the progress dialog once filtering
	    	 	// returns, if it is still showing.
	    	 	return 100L;
	     }

	     protected void onProgressUpdate(Integer... progress) {

	     }

	     protected void onPostExecute(Long result) {
		      if (result == 100){
		    	  if (dialogPrepareDate.isShowing())
		    		  dialogPrepareDate.dismiss();
	      }
	     }

	     }
	
	/**
	 * doInBackground returns 100 on success and null when any step before the optional PDF
	 * conversion throws. onPostExecute uses that value and isPDFGenerateGit to choose which file
	 * to attach.
	 */
	private class KPiRGeneratorAndSender extends AsyncTask<String, Integer, Long> {
		
        Context context;
        ArrayList<FileRow> listWithFilter;
        /**
         * Set to true only after a PDF response has been fully written to filePDF.
         */
        boolean isPDFGenerateGit = false;
        File filePDF;
        
        public KPiRGeneratorAndSender (Context context,  ArrayList<FileRow> listWithFilter) {
        	
            this.context = context;
            this.listWithFilter = listWithFilter;
        }

        @Override
        protected Long doInBackground(String... params) {
			try {
				// Sums of the P7..P14 values of earlier months in the same year. Values are in
				// hundredths, as formatNumber divides by 100.
				int sumP7 = 0;  //TODO: Dodac tworzenie puste pliku gdy null
		        int sumP8 = 0;
		        int sumP9 = 0;
		        int sumP10 = 0;
		        int sumP11 = 0;
		        int sumP12 = 0;
		        int sumP13 = 0;
		        int sumP14 = 0;

		        MonthSummaryKPiR monthSummaryKPiRForCalculate = null;
		        
		        // parseInt turns a zero-padded month such as "03" into 3, which matches the int
		        // months in the summaries.
		        int year = Integer.parseInt(listWithFilter.get(0).getYear());
		        int month = Integer.parseInt(listWithFilter.get(0).getMonth());
		        
				// The template is read from the app's main directory on external storage. Its file
				// name comes from preferences, with "kpir_wzor.html" as the default.
				FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/" + preferences.getString("ust_kpir_pattern_filename", "kpir_wzor.html"));
				
			    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				
				String strLine;
				String strWholeString = "";
				
				while ((strLine = reader.readLine()) != null) {
					// Lines are joined without separators, so the template is handled as one
					// string with no line breaks.
					strWholeString += (strLine);
				}
				
				reader.close();
				
				// Splits the template at the first `<tr class="tr_content">` row. The +5 is the
				// length of "</tr>". For "A<tr class=\"tr_content\">X</tr><tr>Y</tr>B" this gives
				// "A", the entry row, "<tr>Y</tr>" as the totals row, and "B". If the marker is
				// missing, substring throws and the task returns null.
				String firstString = strWholeString.substring(0, strWholeString.indexOf("<tr class=\"tr_content\">"));
		        String secondString = strWholeString.substring(strWholeString.indexOf("<tr class=\"tr_content\">"));
		        String secondStringSecondPart = secondString.substring(0, secondString.indexOf("</tr>") + 5);
		        String secondStringThirtPart = secondString.substring(secondString.indexOf("</tr>") + 5);
		        String secondStringSecDdPart = secondStringThirtPart.substring(0, secondStringThirtPart.indexOf("</tr>") + 5);
		        String secondStringFourthPart = secondStringThirtPart.substring(secondStringThirtPart.indexOf("</tr>") + 5);
		        
		        String htmlString = firstString;
		        // The entry row is repeated once per filtered row, followed by the filled totals
		        // row.
		        htmlString += getHTMLContent(listWithFilter, secondStringSecondPart, secondStringSecDdPart,preferences.getString("ust_additional_parameters_for_use", null));
		        htmlString += secondStringFourthPart;
		        
		        ArrayList<MonthSummaryKPiR> listSummary = new ArrayList<MonthSummaryKPiR>();
		        
		        
		        // Each non-empty line of the summaries file is parsed into a MonthSummaryKPiR.
		        // Lines the factory rejects with null are skipped.
		        FileInputStream fis1 = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/" + preferences.getString("ust_kpir_summary_filename", "sumy.txt"));

		        BufferedReader reader1 = new BufferedReader(new InputStreamReader(fis1));		                
	        	
				while ((strLine = reader1.readLine()) != null) {
					if (!strLine.equals("")){
		        		MonthSummaryKPiR monthSummary = MonthSummaryKPiR.createNewMonthSummaryKPiR(strLine);

		        		if (monthSummary!=null){
			        		listSummary.add(monthSummary);
		        		}
		        	}
		        }
	        	
				Collections.sort(listSummary);
	        	
				reader1.close();
	        	
	        	// If several summaries match the selected month, the last one wins. Only months
	        	// before the selected one in the same year are added. For month 3, January and
	        	// February go into the carried-over sums.
	        	for (int i = 0; i < listSummary.size(); i++){
                    if (listSummary.get(i).getYear() == year && listSummary.get(i).getMonth() == month){
                    	monthSummaryKPiRForCalculate = listSummary.get(i);
                    }
                    
                    if (listSummary.get(i).getYear() == year && listSummary.get(i).getMonth() < month){
                    	
                    	sumP7 += listSummary.get(i).getP7();
                        sumP8 += listSummary.get(i).getP8();
                        sumP9 += listSummary.get(i).getP9();
                        sumP10 += listSummary.get(i).getP10();
                        sumP11 += listSummary.get(i).getP11();
                        sumP12 += listSummary.get(i).getP12();
                        sumP13 += listSummary.get(i).getP13();
                        sumP14+= listSummary.get(i).getP14();
                    }
                }
	        	
	        	// Year-to-date equals the selected month plus the carried-over sums. If no summary
	        	// matches the month, monthSummaryKPiRForCalculate stays null, this throws, and the
	        	// task returns null.
	        	int all_begin_year_kpir_p7 = monthSummaryKPiRForCalculate.getP7() + sumP7;
	            int all_begin_year_kpir_p8 = monthSummaryKPiRForCalculate.getP8() + sumP8;
	            int all_begin_year_kpir_p9 = monthSummaryKPiRForCalculate.getP9() + sumP9;
	            int all_begin_year_kpir_p10 = monthSummaryKPiRForCalculate.getP10() + sumP10;
	            int all_begin_year_kpir_p11 = monthSummaryKPiRForCalculate.getP11() + sumP11;
	            int all_begin_year_kpir_p12 = monthSummaryKPiRForCalculate.getP12() + sumP12;
	            int all_begin_year_kpir_p13 = monthSummaryKPiRForCalculate.getP13() + sumP13;
	            int all_begin_year_kpir_p14 = monthSummaryKPiRForCalculate.getP14() + sumP14;
	            
	            // Each placeholder is replaced everywhere in the document. For example, sumP7 =
	            // 12345 becomes "123,45".
	            htmlString = htmlString.replace("[transfer_from_previous_months_kpir_p7]", formatNumber(sumP7));
	            htmlString = htmlString.replace("[transfer_from_previous_months_kpir_p8]", formatNumber(sumP8));
	            htmlString = htmlString.replace("[transfer_from_previous_months_kpir_p9]", formatNumber(sumP9));
	            htmlString = htmlString.replace("[transfer_from_previous_months_kpir_p10]", formatNumber(sumP10));
	            htmlString = htmlString.replace("[transfer_from_previous_months_kpir_p11]", formatNumber(sumP11));
	            htmlString = htmlString.replace("[transfer_from_previous_months_kpir_p12]", formatNumber(sumP12));
	            htmlString = htmlString.replace("[transfer_from_previous_months_kpir_p13]", formatNumber(sumP13));
	            htmlString = htmlString.replace("[transfer_from_previous_months_kpir_p14]", formatNumber(sumP14));
	            
	            htmlString = htmlString.replace("[all_begin_year_kpir_p7]", formatNumber(all_begin_year_kpir_p7));
	            htmlString = htmlString.replace("[all_begin_year_kpir_p8]", formatNumber(all_begin_year_kpir_p8));
	            htmlString = htmlString.replace("[all_begin_year_kpir_p9]", formatNumber(all_begin_year_kpir_p9));
	            htmlString = htmlString.replace("[all_begin_year_kpir_p10]", formatNumber(all_begin_year_kpir_p10));
	            htmlString = htmlString.replace("[all_begin_year_kpir_p11]", formatNumber(all_begin_year_kpir_p11));
	            htmlString = htmlString.replace("[all_begin_year_kpir_p12]", formatNumber(all_begin_year_kpir_p12));
	            htmlString = htmlString.replace("[all_begin_year_kpir_p13]", formatNumber(all_begin_year_kpir_p13));
	            htmlString = htmlString.replace("[all_begin_year_kpir_p14]", formatNumber(all_begin_year_kpir_p14));
	            
	            htmlString = htmlString.replace("[kpir_p7]", formatNumber(monthSummaryKPiRForCalculate.getP7()));
	            htmlString = htmlString.replace("[kpir_p8]", formatNumber(monthSummaryKPiRForCalculate.getP8()));
	            htmlString = htmlString.replace("[kpir_p9]", formatNumber(monthSummaryKPiRForCalculate.getP9()));
	            htmlString = htmlString.replace("[kpir_p10]", formatNumber(monthSummaryKPiRForCalculate.getP10()));
	            htmlString = htmlString.replace("[kpir_p11]", formatNumber(monthSummaryKPiRForCalculate.getP11()));
	            htmlString = htmlString.replace("[kpir_p12]", formatNumber(monthSummaryKPiRForCalculate.getP12()));
	            htmlString = htmlString.replace("[kpir_p13]", formatNumber(monthSummaryKPiRForCalculate.getP13()));
	            htmlString=  htmlString.replace("[kpir_p14]", formatNumber(monthSummaryKPiRForCalculate.getP14()));
	            
				// month is 1..12 here, as getMonthName indexes its array with month-1.
				htmlString = htmlString.replace("[month_and_year_desc]", getMonthName(month)+" "+year);
				
				Log.v("BBBB","Wyszukujemy");
				// Global parameters from preferences fill any remaining placeholders across the
				// whole document.
				OneRowReport.SzukajResult parameters = OneRowReport.szukajWithFormat(preferences.getString("ust_kpir_specials_parameters_global_for_kpir", ""), false, preferences.getString("ust_additional_parameters_for_use", null), false);
				
				// The loop counts keyListWithoutFormat but indexes keyList, so the two lists are
				// taken to be the same length.
				for (int i = 0; i < parameters.keyListWithoutFormat.size(); i++){
					Log.v("BBBB", parameters.keyList.get(i) + "::::" + parameters.map.get(parameters.keyList.get(i)));
					htmlString = htmlString.replace(parameters.keyList.get(i),parameters.map.get(parameters.keyList.get(i)));
				}
				
				// A non-greedy match removes every bracketed token still left, so "a[x]b[y]"
				// becomes "ab". Unfilled placeholders and any other bracketed text disappear.
				String htmlStingWithoutEntityTags = htmlString.replaceAll("\\[(.*?)\\]", "");
				
				// The name is kpir_<year>_<month>.html using the row's strings. onPostExecute
				// rebuilds the same path, so the two must stay in sync.
				FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/kpir_" + listWithFilter.get(0).getYear() + "_" + listWithFilter.get(0).getMonth() + ".html"));
				OutputStreamWriter  osw = new OutputStreamWriter(fos, "UTF-8");
				osw.write(htmlStingWithoutEntityTags);

				osw.flush();
				osw.close();

				// The path is set even when conversion is off. It is only used if isPDFGenerateGit
				// becomes true.
				filePDF = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/kpir_" + listWithFilter.get(0).getYear() + "_" + listWithFilter.get(0).getMonth() + ".pdf");
				if (preferences.getBoolean("b_ust_convert_html_to_pdf", false)){
					List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);

				    // The whole cleaned HTML is sent as the form field "kodhtml" in a UTF-8
				    // form-encoded POST.
				    nameValuePairs.add(new BasicNameValuePair("kodhtml", htmlStingWithoutEntityTags));

				    HttpClient mHttpClient = new DefaultHttpClient();

				    HttpPost mPost = new HttpPost("https://pdf-service.example/service/pdf_service.php");
				    
				    try{
						mPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						
						HttpResponse result = mHttpClient.execute(mPost);
						// Only a content type exactly equal to "application/pdf" is accepted.
						// Anything else throws into the inner catch, and the HTML file is sent
						// instead.
						if (result.getEntity().getContentType().getValue().equals("application/pdf")){
							// false means an existing PDF at this path is overwritten.
							OutputStream output = new FileOutputStream(filePDF, false); //ALE OSTRZEGAMY BO JAK NIE MA PLIKU TO MU TWORZY NOWY
							InputStream is;
					    	is = result.getEntity().getContent();
							byte[] empBuffer = new byte[1024];
							int byteReadCount = 0;

							// Copies the response body in 1 KB chunks until read returns no more
							// bytes.
							while( (byteReadCount = is.read(empBuffer)) > 0){
								output.write(empBuffer, 0, byteReadCount);
							}

							output.close();
							is.close(); //TODO: should be in try-catch-finally
						} else {
							throw new Exception("Pobieranie pliku PDF (z html) nie powiodło się - nieprawidłowy nagłównek HTTP. Aktualny nagłówek: " + result.getEntity().getContentType().getValue() );
						}
						isPDFGenerateGit = true;
						
				    } catch (Exception ex) {
				    	// Conversion failures are only printed and leave isPDFGenerateGit false,
				    	// so the report still goes out as HTML.
				    	ex.printStackTrace();
				    }
				}
			} catch (Exception e) {
				try {
					throw e;
				} catch (Exception e2){
					e2.printStackTrace();
				}
				// A null result makes onPostExecute show the error toast instead of opening the
				// chooser.
				return null;
			}
			
            return 100L;
        }

        @Override
        protected void onPostExecute(Long s) {
            File file;

    		try {
    			// Null from doInBackground is routed into the catch below, which closes the
    			// progress dialog and shows an error toast.
    			if (s == null)
    				throw new Exception("Nie utworzono pliku KPiR");
            	if (isPDFGenerateGit){
                	file = filePDF;

                } else {
        	    	file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.main_directory_name) + "/kpir_" + listWithFilter.get(0).getYear() + "_" + listWithFilter.get(0).getMonth() + ".html");
                }

    	            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	        	String email = preferences.getString("ust_email", "");
    	        	emailIntent.setType("text/plain");
    	        	// The recipient comes from the "ust_email" preference and defaults to an empty
    	        	// string.
    	        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email});
    	        	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "KPiR");
    	        	emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,  Uri.parse("file://" + file.getAbsolutePath()));

    	        	// Closed before the chooser starts, because dialogPrepareDate stays open until
    	        	// this point.
    	        	if (dialogPrepareDate.isShowing())
    	    		  dialogPrepareDate.dismiss();
    				
    	        	context.startActivity(Intent.createChooser(emailIntent, "Wybierz klienta."));

    	        	// The report dialog closes only after the chooser has been launched. On error
    	        	// it stays open.
    	        	ReportKPiRDialog.this.dismiss();
    		} catch (Exception e) {
    			if (dialogPrepareDate.isShowing())
    	    		  dialogPrepareDate.dismiss();
    			ToastMaker.makeText(context, "Wystąpił błąd podczas wysyłania e-maila.", Toast.LENGTH_LONG, true);
    		}
        }
	}

	/**
	 * Treats the value as hundredths: 150 gives "1.50", then "1,50". String.format uses the
	 * default locale, so if that locale already writes a comma, replace finds nothing to change.
	 */
	private static String formatNumber(int number){
		String result = String.format("%.2f", ((double)number)/100);
		return result.replace(".", ",");
	}

	/**
	 * Values that aren't integers come back unchanged, for example "abc" stays "abc". A null input
	 * makes parseInt throw, so null is returned.
	 */
	private static String formatNumber(String str_number){
		try{
			String result = String.format("%.2f", ((double)Integer.parseInt(str_number))/100);
			return result.replace(".", ",");
		} catch (Exception e){
			return str_number;
		}

		
	}
	
	/**
	 * Sorts listKPiR in place, so the caller's list is reordered. For each row it fills a copy of
	 * the entry-row template and adds integer values into sum, keyed by placeholder. At the end it
	 * fills the totals row from those sums.
	 */
	public static String getHTMLContent(ArrayList<FileRow> listKPiR, String secondStringSecondPart, String secondStringSecDdPart, String additionalParameters) {
		String htmlString = "";

		Collections.sort(listKPiR);
		
		Map<String,Integer> sum = new HashMap<String, Integer>();

		for (int i = 0; i < listKPiR.size(); i++){
			Log.v("KPiR", "Przygotowanie danych dla I: " + i + ":" + listKPiR.get(i).month);
			OneRowReport.SzukajResult parameters0;
			OneRowReport.SzukajResult parameters1;
			OneRowReport.SzukajResult parameters2;
			OneRowReport.SzukajResult parameters3;

			Log.v("Podmiana", "text " + listKPiR.get(i).getTextIFromButtonSettings());
			
			Log.v("Podmiana", "text " + listKPiR.get(i).getTextIFromButtonSettings().replaceAll("\\[#(.*?)\\]", ""));

			// Only this first lookup receives additionalParameters. The other three texts are
			// parsed without them. Tokens of the form [#...] are removed from each text first.
			parameters0 = OneRowReport.szukajWithFormat(listKPiR.get(i).getTextIFromButtonSettings().replaceAll("\\[#(.*?)\\]", ""), false, additionalParameters, false);
			
			Log.v("Podmiana", "text " + listKPiR.get(i).getTextIFromButtonSettings());
			
			parameters1 = OneRowReport.szukajWithFormat(listKPiR.get(i).getTextIFromGlobalSettings().replaceAll("\\[#(.*?)\\]", ""), false, null, false);
			
			parameters2 = OneRowReport.szukajWithFormat(listKPiR.get(i).getTextIIFromButtonSettings().replaceAll("\\[#(.*?)\\]", ""), false, null, false);
			
			Log.v("Podmiana", "text 2 " + listKPiR.get(i).getTextIIFromButtonSettings());
			
			parameters3 = OneRowReport.szukajWithFormat(listKPiR.get(i).getTextIIFromGlobalSettings().replaceAll("\\[#(.*?)\\]", ""), false, null, false);
			
			// Everything is merged into parameters0. putAll lets later sources overwrite earlier
			// ones when a key repeats in the map.
			parameters0.keyList.addAll(parameters1.keyList);
			parameters0.keyList.addAll(parameters2.keyList);
			parameters0.keyList.addAll(parameters3.keyList);

			parameters0.keyListWithoutFormat.addAll(parameters1.keyListWithoutFormat);
			parameters0.keyListWithoutFormat.addAll(parameters2.keyListWithoutFormat);
			parameters0.keyListWithoutFormat.addAll(parameters3.keyListWithoutFormat);

			parameters0.map.putAll(parameters1.map);
			parameters0.map.putAll(parameters2.map);
			parameters0.map.putAll(parameters3.map);
			
			String after_replace = secondStringSecondPart;
			
			for (int j = 0; j < parameters0.keyListWithoutFormat.size(); j++){
				String key = parameters0.keyListWithoutFormat.get(j);
				
				//obsłużenie dziwnej formatowania dat i zamiany [#data=YYY-MM-DD] na [#data]
				if (key.contains("="))
					key = key.split("=")[0] + "]";
				
				// Only placeholders present in the entry row are filled and counted toward the
				// totals.
				if (after_replace.contains(key)){
					// The display value is looked up through keyList at the same index j as the
					// unformatted key.
					after_replace = after_replace.replace(key, formatNumber(parameters0.map.get(parameters0.keyList.get(j))));
					
					// Values that aren't integers, such as text, make parseInt throw. They are
					// still shown in the row but left out of the totals.
					try{
						if (sum.containsKey(key)){
							
							Log.v("Put", "Putujemy contains: " + key + " : " + Integer.parseInt(parameters0.map.get(parameters0.keyList.get(j))));
							
							sum.put(key, sum.get(key) + Integer.parseInt(parameters0.map.get(parameters0.keyList.get(j))));
						} else {
							Log.v("Put", "Putujemy: " + key + " : " + Integer.parseInt(parameters0.map.get(parameters0.keyList.get(j))));
							sum.put(key, Integer.parseInt(parameters0.map.get(parameters0.keyList.get(j))));							
						}
					} catch (Exception e){
						
					}

					

				}
			}

			// Removes any placeholder this row didn't fill, so it doesn't show up as literal text.
			after_replace = after_replace.replaceAll("\\[(.*?)\\]", "");
			htmlString += after_replace;
		}
		
		
		Set<String> set = sum.keySet();
		
		for(String key : set){
			// A key "[kwota]" maps to "[Razemkwota]". For example, sums of 1500 and 250 give 1750,
			// shown as "17,50".
			secondStringSecDdPart = secondStringSecDdPart.replace("[Razem" + key.substring(1),formatNumber(sum.get(key)));
			Log.v("Put", "Podmieniamy " + key + " : " + "[Razem" + key.substring(1) + " ; " + formatNumber(sum.get(key)));
		}
		
		// The totals row is appended once, after all entry rows.
		htmlString += secondStringSecDdPart;
		
		return htmlString;
	}

	
	/**
	 * Years are taken from the month summaries, deduplicated and sorted ascending, and the
	 * earliest one is selected. The month spinner is then filled for that year.
	 */
	private void setSpinners(){
		
		spinnerYear = (Spinner) findViewById(R.id.spinnerYear);
		spinnerMonth = (Spinner) findViewById(R.id.spinnerMonth);
		
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_dropdown_item);

		for (int i = 0; i < listMounthSummaryKPiR.size(); i++){
			if (!listYear.contains(listMounthSummaryKPiR.get(i).getYear())){
				listYear.add(listMounthSummaryKPiR.get(i).getYear());
			}
		}
		Collections.sort(listYear);
		
		for (int i = 0; i < listYear.size(); i++){
			adapter.add(listYear.get(i));
		}
		
		spinnerYear.setAdapter(adapter);
		spinnerYear.setSelection(0);
		
		foundMonth(Integer.parseInt(spinnerYear.getSelectedItem().toString()));
		
		// Every year selection rebuilds the month spinner for the chosen year.
		spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			  public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {					  
				  foundMonth(Integer.parseInt(spinnerYear.getItemAtPosition(position).toString()));
			  }

			public void onNothingSelected(AdapterView<?> parentView) {
		  }

		});
	}
	
	/**
	 * Collects the distinct months of the given year in ascending order. A new adapter is set on
	 * each call, so the month selection goes back to the first entry.
	 */
	private void foundMonth(int year){

		listMonth.clear();

		for (int i = 0; i < listMounthSummaryKPiR.size(); i++){
			if (!listMonth.contains(listMounthSummaryKPiR.get(i).getMonth()) && (listMounthSummaryKPiR.get(i).getYear() == year)){
				listMonth.add(listMounthSummaryKPiR.get(i).getMonth());
			}
		}
		
		ArrayAdapter<Integer> month_adapter= new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_dropdown_item);

		Collections.sort(listMonth);
		
		for (int i = 0; i < listMonth.size(); i++){
			month_adapter.add(listMonth.get(i));
		}
		
		spinnerMonth.setAdapter(month_adapter);
		month_adapter.notifyDataSetChanged();
	}

	private String getMonthName(int month){
		String[] months = new String[] {"styczeń","luty","marzec","kwiecień", "maj", "czerwiec", "lipiec", "sierpień", "wrzesień", "październik", "listopad", "grudzień"};
		// month must be 1..12; for example 1 maps to the first name. Any other value throws
		// ArrayIndexOutOfBoundsException.
		return months[month-1];
	}
	
}
