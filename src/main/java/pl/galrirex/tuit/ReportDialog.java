/*
 * Builds a report from the app's stored rows, filtered by year, month and four text filters, and
 * hands it to an email app chosen by the user. Clicking the send button reads the option
 * checkboxes and starts FilterDataAndSend, which runs prepareDataAndSendViaEmail off the UI
 * thread. That method keeps the matching rows and passes them to sendEmail, which writes either a
 * CSV file or an HTML file (optionally converted to PDF by a web service) and attaches it to an
 * ACTION_SEND intent. getHTMLContent is static, so it can lay out paged tables without a dialog
 * instance. The year and month spinners are rebuilt from the rows whenever the year changes.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import pl.galrirex.tools.ToastMaker;

public class ReportDialog extends Dialog {


	/**
	 * All rows handed in by the caller; the constructor replaces this empty list, and both the
	 * month spinner and the report filter read from it.
	 */
	ArrayList<FileRow> listFileRow = new ArrayList<FileRow>();
	ArrayList<String> listYear = new ArrayList<String>();
	/**
	 * Distinct months of the selected year, rebuilt by foundMonth on each year change.
	 */
	ArrayList<String> listMonth = new ArrayList<String>();

	/**
	 * When true, a running-sum column is added to each data row; set from its checkbox on each
	 * send click, before the background task starts.
	 */
	boolean sumowanieWierszy = true;
	/**
	 * When true, a total line (CSV) or total rows (HTML) follow the data; set from its checkbox on
	 * each send click.
	 */
	boolean sumowanieKolumny = true;
	/**
	 * Set to true only after a PDF body was written to filePDF; sendEmail then attaches the PDF
	 * instead of the HTML file. Nothing in this class sets it back to false.
	 */
	boolean isPDFGenerateGit = false;
	Spinner spinnerYear, spinnerMonth;
	/**
	 * dialogPrepareDate is shown on the send click and dismissed by whichever path ends the send:
	 * empty result, chooser start, error or onPostExecute.
	 */
	ProgressDialog dialogPrepareDate, dialogLoadingData;
	SharedPreferencesWithSubString preferences;
	/**
	 * Path of raport.pdf in the app's main directory on external storage; assigned by
	 * createHTMLFileWithReport even when no PDF is produced.
	 */
	File filePDF;

	SynchronizeMechanizm synchronizedata;

	/**
	 * Used to post toasts back to the UI thread and to read the directory name resource.
	 */
	Activity activity;

	/**
	 * Wires the cancel and send buttons, fills the spinners, then pre-fills the four text filters
	 * from settings ust_txt3, ust_txt4, ust_txt7 and ust_txt8 after replacing the document-number
	 * placeholder.
	 */
	public ReportDialog(final Context context, ArrayList<FileRow> listFileRow, ArrayList<String> listYear, Activity activity) {
		super(context);
		this.activity = activity;
		this.listFileRow = listFileRow;
		this.listYear = listYear;
		setContentView(R.layout.report_dialog);
		setTitle("Raport");

		preferences = new SharedPreferencesWithSubString(context);

		Button buttonAnuluj = (Button) findViewById(R.id.buttonCancel);
		buttonAnuluj.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ReportDialog.this.dismiss();
			}
		});

		Button buttonSendReport = (Button) findViewById(R.id.buttonSendReport);
		buttonSendReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The report is built only when this task's status is anything other than RUNNING.
				// Otherwise the user gets a message and nothing else happens.
				if (SynchronizeMechanizm.watek.getStatus() != AsyncTask.Status.RUNNING) {
					// Indeterminate and not cancelable, so the user cannot leave it while the
					// background task runs.
					dialogPrepareDate = ProgressDialog.show(getContext(), "Filtrowanie danych", "Prosz\u0119 czeka\u0107...", true, false);

					CheckBox sumowanieWierszyCB = (CheckBox) findViewById(R.id.checkBoxSumRows);
					CheckBox sumowanieKolumnyCB = (CheckBox) findViewById(R.id.checkBoxSumColumn);
					// The checkboxes are read here on the UI thread so the background task sees
					// fixed values for the whole report.
					sumowanieWierszy = sumowanieWierszyCB.isChecked();
					sumowanieKolumny = sumowanieKolumnyCB.isChecked();
					new FilterDataAndSend(getContext()).execute();
				} else {
					// !synchronize data!
					ToastMaker.makeText(getContext(), "W tle trwa synchronizowanie danych. Prosz\u0119 poczeka\u0107 na zako\u0144czenie i wtedy wybra\u0107 ten przycisk",
							Toast.LENGTH_SHORT, true);
				}

			}
		});

		setSpinners();

		EditText editTextI = (EditText) findViewById(R.id.editTextITextFilter);
		EditText editTextII = (EditText) findViewById(R.id.editTextIITextFilter);
		EditText editTextIII = (EditText) findViewById(R.id.editTextIIITextFilter);
		EditText editTextIV = (EditText) findViewById(R.id.editTextIVTextFilter);

		// The filters start from saved settings text, so by default the report only keeps rows
		// whose texts contain these strings.
		editTextI.setText(parametrizeString(preferences.getString("ust_txt3", ""), preferences));
		editTextII.setText(parametrizeString(preferences.getString("ust_txt4", ""), preferences));
		editTextIII.setText(parametrizeString(preferences.getString("ust_txt7", ""), preferences));
		editTextIV.setText(parametrizeString(preferences.getString("ust_txt8", ""), preferences));

		synchronizedata = new SynchronizeMechanizm(getContext(), listFileRow, true);
	}

	public static String parametrizeString(String text, SharedPreferencesWithSubString preferences) {
		String documentNumber = null;
		int counter = 1;
		try {
			// A missing or non-numeric counter setting leaves the counter at 1.
			counter = Integer.parseInt(preferences.getString("ust_counterdocument", "1"));
		} catch (Exception ex) {

		}

		documentNumber = preferences.getString("ust_documentpattern", "").replace("*", String.valueOf(counter));

		text = text.replace("@NumerDowodu", documentNumber);
		return text;
	}

	/**
	 * Runs the filtering, file writing and email hand-off on a worker thread; the result value 100
	 * only signals that the work returned.
	 */
	private class FilterDataAndSend extends AsyncTask<String, Integer, Long> {

		Context context;

		public FilterDataAndSend(Context context) {
			this.context = context;
		}

		@Override
		protected Long doInBackground(String... arg0) {
			// Any exception from the report writers is caught inside sendEmail, so this call
			// returns normally and 100 is always the result.
			prepareDataAndSendViaEmail(context);

			return (long) 100;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Long result) { // dzialanie po zakończeniu
													// watku
			// parametrem result bedzie wartosc zwrocona przez doInBackground
			if (result == 100) {
				// The dialog may already be gone, because sendEmail and the empty-result path
				// dismiss it first.
				if (dialogPrepareDate.isShowing()) {
					dialogPrepareDate.dismiss();
				}
			}

		}
	}

	/**
	 * Keeps rows that match every filter, then either tells the user nothing matched or hands the
	 * list to sendEmail.
	 */
	private void prepareDataAndSendViaEmail(Context context) {
		boolean condition;
		ArrayList<FileRow> listFileRowToSendEmail = new ArrayList<FileRow>();

		String filterYear = spinnerYear.getSelectedItem().toString();
		String filterMonth = spinnerMonth.getSelectedItem().toString();
		String filterTextI = ((EditText) findViewById(R.id.editTextITextFilter)).getText().toString();
		String filterTextII = ((EditText) findViewById(R.id.editTextIITextFilter)).getText().toString();
		String filterTextIII = ((EditText) findViewById(R.id.editTextIIITextFilter)).getText().toString();
		String filterTextIV = ((EditText) findViewById(R.id.editTextIVTextFilter)).getText().toString();

		for (int i = 0; i < listFileRow.size(); i++) {
			// Rows with status "D" or "U" are never reported; "Wszystkie" in either spinner
			// disables that date filter.
			condition = !listFileRow.get(i).getStatus().equals("D") && !listFileRow.get(i).getStatus().equals("U")
					&& (listFileRow.get(i).getYear().equals(filterYear) || filterYear.equals("Wszystkie"))
					&& (listFileRow.get(i).getMonth().equals(filterMonth) || filterMonth.equals("Wszystkie"));

			// String.contains with an empty filter is true, so an empty text field matches every
			// row.
			condition = condition && listFileRow.get(i).getTextIFromButtonSettings().contains(filterTextI);
			condition = condition && listFileRow.get(i).getTextIIFromButtonSettings().contains(filterTextII);
			condition = condition && listFileRow.get(i).getTextIFromGlobalSettings().contains(filterTextIII);
			condition = condition && listFileRow.get(i).getTextIIFromGlobalSettings().contains(filterTextIV);

			if (condition) {
				listFileRowToSendEmail.add(listFileRow.get(i));
			}
		}

		// This runs on the worker thread, so the dialog and toast calls are posted to the UI
		// thread.
		if (listFileRowToSendEmail.size() == 0) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialogPrepareDate.dismiss();
					ToastMaker.makeText(getContext(), "Brak danych odpowiadaj\u0105cym takim warunkom.", Toast.LENGTH_SHORT, true);
				}
			});
		} else {
			sendEmail(listFileRowToSendEmail, context);
		}
	}

	/**
	 * Writes raport.csv with one line per row. ust_nrkolumnyzsumowaniem is the header index before
	 * which the running-sum column is inserted. A value of 7 or more, including the default 100,
	 * puts it last. Any exception, such as a non-numeric setting, goes on to sendEmail, which shows
	 * the error and sends nothing.
	 */
	private void createSCVFileWithReport(ArrayList<FileRow> listFileRowToSendEmail) {
		try {
			String report = "";
			int sumUp = 0;
			String divider = preferences.getString("ust_csv_divider", ";");
			String date;
			// Sorts the caller's list in place, by the ordering FileRow's compareTo defines.
			Collections.sort(listFileRowToSendEmail);

			String[] headersAttributes = new String[] { "ust_liczbaporzadkowa", "ust_header1", "ust_header2", "ust_header3", "ust_header4",
					"ust_header5", "ust_header6" };

			for (int j = 0; j < headersAttributes.length; j++) {
				// ust_nrkolumnyzsumowaniem is parsed on each check; when it equals j, the sum
				// header goes in before header j. Example: value 3 gives ordinal, header1,
				// header2, Suma, header3 and the rest.
				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == j && sumowanieWierszy) {
					report += preferences.getString("ust_headersumowanie", "Suma") + divider;
				}
				// The last header has no trailing divider, so a sum column placed last must bring
				// its own leading divider.
				if (j == headersAttributes.length - 1) {
					report += preferences.getString(headersAttributes[j], "");
				} else {
					report += preferences.getString(headersAttributes[j], "") + divider;
				}
			}

			// Matches the row code below, where any value of 7 or more puts the sum last.
			if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) >= headersAttributes.length && sumowanieWierszy) {
				report += divider + preferences.getString("ust_headersumowanie", "Suma");
			}
			report += "\n";

			String resultText;

			for (int i = 0; i < listFileRowToSendEmail.size(); i++) {
				date = listFileRowToSendEmail.get(i).getYear() + "-" + listFileRowToSendEmail.get(i).getMonth() + "-" + listFileRowToSendEmail.get(i).getDay();
				// Running total over the rows written so far; rows holding MainActivity.hideValue
				// add nothing.
				sumUp += listFileRowToSendEmail.get(i).getButtonNumber() == MainActivity.hideValue ? 0 : listFileRowToSendEmail.get(i).getButtonNumber();

				// Each of these index checks puts the running sum at the same position its header
				// took above, so the columns line up.
				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 0 && sumowanieWierszy)
					report += OneRowReport.readNumberAndSet(sumUp, getContext()) + divider;

				report += (i + 1) + divider;

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 1 && sumowanieWierszy)
					report += OneRowReport.readNumberAndSet(sumUp, getContext()) + divider;

				report += date + divider;

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 2 && sumowanieWierszy)
					report += OneRowReport.readNumberAndSet(sumUp, getContext()) + divider;

				// A row holding MainActivity.hideValue gets an empty value cell instead of a
				// number.
				resultText = listFileRowToSendEmail.get(i).getButtonNumber() == MainActivity.hideValue ? "" : OneRowReport.readNumberAndSet(
						listFileRowToSendEmail.get(i).getButtonNumber(), getContext());

				report += resultText + divider;

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 3 && sumowanieWierszy)
					report += OneRowReport.readNumberAndSet(sumUp, getContext()) + divider;

				report += listFileRowToSendEmail.get(i).getTextIFromButtonSettings() + divider;

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 4 && sumowanieWierszy)
					report += OneRowReport.readNumberAndSet(sumUp, getContext()) + divider;

				report += listFileRowToSendEmail.get(i).getTextIIFromButtonSettings() + divider;

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 5 && sumowanieWierszy)
					report += OneRowReport.readNumberAndSet(sumUp, getContext()) + divider;

				report += listFileRowToSendEmail.get(i).getTextIFromGlobalSettings() + divider;

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 6 && sumowanieWierszy)
					report += OneRowReport.readNumberAndSet(sumUp, getContext()) + divider;

				report += listFileRowToSendEmail.get(i).getTextIIFromGlobalSettings();

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) >= 7 && sumowanieWierszy)
					report += divider + OneRowReport.readNumberAndSet(sumUp, getContext());

				report += "\n";
			}

			if (sumowanieKolumny) {
				// The two leading dividers put the total under the value column, which is third; a
				// sum column at index 2 or lower adds one column before it, so one more divider is
				// needed. Example: sum column last and rows 5 and 3 give a final line of two
				// dividers followed by the formatted 8.
				report += divider + divider + (sumowanieWierszy && Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) <= 2 ? divider : "")
						+ OneRowReport.readNumberAndSet(sumUp, getContext());
			}

			// Writes raport.csv into the main directory on external storage; sendEmail builds the
			// same path to attach it.
			FileOutputStream fOut = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/"
					+ activity.getString(R.string.main_directory_name) + "/raport.csv"));
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut, "UTF-8");

			myOutWriter.write(report);

			myOutWriter.flush();
			myOutWriter.close();

		} catch (Exception e) {
			// Wrapping keeps the method free of checked exceptions; sendEmail's catch turns it
			// into an error toast.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes raport.html and, if the setting asks for it, tries to turn the same HTML into
	 * raport.pdf through a web service.
	 */
	private void createHTMLFileWithReport(ArrayList<FileRow> listFileRowToSendEmail, Context context) {
		
		try {
			String htmlCode = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
					+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"pl\" lang=\"pl\">" + "<head> <meta charset=\"utf-8\"></meta>"
					+ "<title>Raport</title>" + "<style>td,th {text-align: center;} P.breakhere {page-break-before: always} </style>" + "</head>" + "<body>";

			// The page header and footer texts are included, so their placeholders are also filled
			// by getHTMLContent.
			htmlCode = getHTMLContent(listFileRowToSendEmail, htmlCode, preferences, sumowanieWierszy, sumowanieKolumny, true, true, context)
					+ "</body></html>";

			
			
			FileOutputStream fOut = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/"
					+ activity.getString(R.string.main_directory_name) + "/raport.html"));
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut, "UTF-8");
			myOutWriter.write(htmlCode);
			myOutWriter.flush();
			myOutWriter.close();
			filePDF = new File(Environment.getExternalStorageDirectory().getPath() + "/"
					+ activity.getString(R.string.main_directory_name) + "/raport.pdf");
			
			
			// The conversion sends the full HTML as the form field "kodhtml", encoded as UTF-8.
			if(preferences.getBoolean("b_ust_convert_html_to_pdf", false)){
			
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("kodhtml", htmlCode));
			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost2 = new HttpPost("https://pdf-converter.example/service/pdf_service.php");

			try {
				httppost2.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse responsel = httpclient.execute(httppost2);

				// Only a response typed exactly "application/pdf" is saved; anything else throws
				// and the HTML file stays the attachment.
				if (responsel.getEntity().getContentType().getValue().equals("application/pdf")) {
					OutputStream fos = new FileOutputStream(filePDF, false);
					// write response to file
					InputStream is = responsel.getEntity().getContent();

					int read = 0;
					byte[] bytes = new byte[1024];

					// Copies the response body in chunks of up to 1024 bytes, overwriting any
					// earlier raport.pdf.
					while ((read = is.read(bytes)) > 0) {
						fos.write(bytes, 0, read);

					}

					fos.close();
					is.close();
					} else {
						// This exception is caught by the inner catch below, which only logs it,
						// so a failed conversion does not stop the email.
						throw new Exception(
								"Pobieranie pliku PDF (z html) nie powiod\u0142o si\u0119 - nieprawid\u0142owy nag\u0142\u00f3wnek HTTP. Aktualny nag\u0142\u00f3wnek: "
										+ responsel.getEntity().getContentType().getValue());
					}

					// Reached only after the PDF was fully written.
					isPDFGenerateGit = true;
				Log.v("GENERATOR_PDF", "WYGENEROWANO PDFA");
			} catch (Exception e) {
			e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Errors from writing the HTML file reach here; after logging they are wrapped so
			// sendEmail shows its error toast.
			try {
				throw e;
			} catch (Exception f) {
				f.printStackTrace();
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Renders the sorted rows as one table per page on top of htmlCode and returns the result with
	 * the spelled-out total filled into the word placeholders. The running total sumAll goes
	 * across pages, sumPage restarts on each page, and sumUp holds the total carried in from
	 * earlier pages.
	 */
	public static String getHTMLContent(ArrayList<FileRow> listFileRowToSendEmail, String htmlCode, SharedPreferencesWithSubString preferences,
			boolean sumowanieWierszy, boolean sumowanieKolumny, boolean addPageHeader, boolean addPageFooter, Context context) {
		int pageCounter;
		String date;
		String resultText;
		int sumAll;
		int sumUp;
		int sumPage;
		sumAll = 0;
		sumUp = 0;

		// Sorts the caller's list in place, like the CSV writer.
		Collections.sort(listFileRowToSendEmail);
			
		// Page count is rows divided by rows per page, plus one page for any remainder. Example:
		// 65 rows at 30 per page gives 2 full pages plus 1, so 3 pages, the last holding rows 60
		// to 64.
		int iloscWierszyNaStrone = Integer.parseInt(preferences.getString("ust_liczbawierszynastrone", "30"));
		int pagesNumber = 0;
		
		if(iloscWierszyNaStrone<1)
			pagesNumber = 1;
		else
		pagesNumber = listFileRowToSendEmail.size() / iloscWierszyNaStrone;

		// one more page for the remaining rows
		if (listFileRowToSendEmail.size() - pagesNumber * iloscWierszyNaStrone != 0) {
			pagesNumber += 1;
		}

		// Each page repeats the header text, the column headers and its own footer.
		for (pageCounter = 0; pageCounter < pagesNumber; pageCounter++) {

			sumPage = 0;

			if (addPageHeader) {
				htmlCode += preferences.getString("ust_txt5", "").replace("\n", "<br/>") + "<br/>";
			}

			// Newlines in the header text become line breaks so the HTML keeps them.
			htmlCode += " <center> " + "<table rules=\"all\" frame=\"box\">" + "<tr>";

			String[] headersAttributes = new String[] { "ust_liczbaporzadkowa", "ust_header1", "ust_header2", "ust_header3", "ust_header4",
					"ust_header5", "ust_header6" };

			for (int j = 0; j < headersAttributes.length; j++) {
				// The sum column header is placed by the same index rules as in the CSV writer.
				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == j && sumowanieWierszy) {

					htmlCode += "<td>" + preferences.getString("ust_headersumowanie", "Suma") + "</td>";
				}
				htmlCode += "<td>" + preferences.getString(headersAttributes[j], "") + "</td>";

			}

			if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) >= headersAttributes.length && sumowanieWierszy) {
				htmlCode += "<td>" + preferences.getString("ust_headersumowanie", "Suma") + "</td>";
			}

			htmlCode += "</tr>";

			// The upper bound is the page's end or the list size, whichever is smaller, so the
			// last page may be short.
			for (int i = pageCounter * iloscWierszyNaStrone; i < (listFileRowToSendEmail.size() > iloscWierszyNaStrone * (pageCounter + 1) ? iloscWierszyNaStrone
					* (pageCounter + 1) : listFileRowToSendEmail.size()); i++) {

				date = listFileRowToSendEmail.get(i).getYear() + "-" + listFileRowToSendEmail.get(i).getMonth() + "-" + listFileRowToSendEmail.get(i).getDay();
				Log.v("HTML", "sumAll przed: " + sumAll);
				// Both totals skip rows holding MainActivity.hideValue; the ordinal cell uses i +
				// 1, so numbering carries on across pages.
				sumAll += listFileRowToSendEmail.get(i).getButtonNumber() == MainActivity.hideValue ? 0 : listFileRowToSendEmail.get(i).getButtonNumber();
				Log.v("HTML", "sumAll po: " + sumAll + "buttonb " + listFileRowToSendEmail.get(i).getButtonNumber());
				sumPage += listFileRowToSendEmail.get(i).getButtonNumber() == MainActivity.hideValue ? 0 : listFileRowToSendEmail.get(i)
						.getButtonNumber();

				htmlCode += "<tr>";
				// The running-sum cell shows sumAll, so on later pages it includes earlier pages.
				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 0 && sumowanieWierszy) {

					htmlCode += "<td> " + OneRowReport.readNumberAndSet(sumAll, context) + " </td>";
				}
				htmlCode += "<td>" + (i + 1) + "</td>";

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 1 && sumowanieWierszy) {

					htmlCode += "<td> " + OneRowReport.readNumberAndSet(sumAll, context) + " </td>";
				}
				htmlCode += "<td>" + date + "</td>";

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 2 && sumowanieWierszy) {

					htmlCode += "<td> " + OneRowReport.readNumberAndSet(sumAll, context) + " </td>";
				}
				// A row holding MainActivity.hideValue gets an empty value cell.
				resultText = listFileRowToSendEmail.get(i).getButtonNumber() == MainActivity.hideValue ? "" : ""
						+ OneRowReport.readNumberAndSet(listFileRowToSendEmail.get(i).getButtonNumber(), context);
				htmlCode += "<td> " + resultText + " </td>";

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 3 && sumowanieWierszy) {

					htmlCode += "<td> " + OneRowReport.readNumberAndSet(sumAll, context) + " </td>";
				}
				// Row texts have newlines replaced by line breaks so multi-line entries show as
				// such.
				htmlCode += "<td> " + listFileRowToSendEmail.get(i).getTextIFromButtonSettings().replace("\n", "<br/>") + " </td>";

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 4 && sumowanieWierszy) {

					htmlCode += "<td> " + OneRowReport.readNumberAndSet(sumAll, context) + " </td>";
				}

				htmlCode += "  <td>" + listFileRowToSendEmail.get(i).getTextIIFromButtonSettings().replace("\n", "<br/>") + "</td>";

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 5 && sumowanieWierszy) {

					htmlCode += "<td> " + OneRowReport.readNumberAndSet(sumAll, context) + " </td>";
				}

				htmlCode += " <td> " + listFileRowToSendEmail.get(i).getTextIFromGlobalSettings().replace("\n", "<br/>") + "</td>";

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) == 6 && sumowanieWierszy) {

					htmlCode += "<td> " + OneRowReport.readNumberAndSet(sumAll, context) + " </td>";
				}

				htmlCode += "<td> " + listFileRowToSendEmail.get(i).getTextIIFromGlobalSettings().replace("\n", "<br/>") + "</td>";

				if (Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) >= 7 && sumowanieWierszy) {

					htmlCode += "<td> " + OneRowReport.readNumberAndSet(sumAll, context) + " </td>";

				}
				htmlCode += "</tr>";

			}

			// With a single page only one total row is written; two leading cells put the label
			// under the date column and the amount under the value column, and a sum column at
			// index 2 or lower needs one more empty cell.
			if (sumowanieKolumny && pagesNumber == 1) {
				htmlCode += "<tr>" + (sumowanieWierszy && Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) <= 2 ? "<td></td>" : "")
						+ "<td></td><td>Suma:</td><td>" + OneRowReport.readNumberAndSet(sumAll, context) + "</td></tr>";
			}

			else if (sumowanieKolumny) {
				// With several pages each page ends with its own sum, the total carried in from
				// earlier pages and the running total; on the first page the carried total is 0.
				htmlCode += "<tr>"
						+ (sumowanieWierszy && Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) <= 2 ? "<td></td>" : "")
						+ "<td></td><td>Suma strony:</td><td>"
						+ OneRowReport.readNumberAndSet(sumPage, context)
						+ "</td></tr>"
						+ "<tr>"
						+ (sumowanieWierszy && Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) <= 2 ? "<td></td>" : "")
						+ "<td></td><td>Z przeniesienia:</td><td>"
						+ OneRowReport.readNumberAndSet(sumUp, context)
						+ "</td></tr>"
						+ "<tr>"
						+ (sumowanieWierszy && Integer.parseInt(preferences.getString("ust_nrkolumnyzsumowaniem", "100")) <= 2 ? "<td></td>" : "")
						+ "<td></td><td>Narastaj\u0105co:</td><td>" + OneRowReport.readNumberAndSet(sumAll, context) + "</td></tr>";

			}

			htmlCode += " </table></center><br>";

			if (addPageFooter) {
				// The page number line is added only when there is more than one page.
				htmlCode += preferences.getString("ust_txt6", "").replace("\n", "<br/>")
						+ (pagesNumber != 1 ? "<br><br><br><br><div style=\"float:right\"> Strona " + (pageCounter + 1) + " z " + pagesNumber
								+ " </div>" : "");
			}

			// Saves the running total as the carried total shown on the next page.
			sumUp = sumAll;
			// A page-break paragraph separates pages, and none follows the last one.
			if (pageCounter != pagesNumber - 1) {
				htmlCode += "<P CLASS=\"breakhere\">";
			}
		}

		// split the total into the part before and after the separator to spell both in words
		String[] liczba = OneRowReport.readNumberAndSet(sumAll, context).split(
				Pattern.quote(preferences.getString("ust_whichseparator", ",")));

		// The formatted total is split at the separator set in ust_whichseparator, matched
		// literally. Example: if the formatted total is "12,50" with ",", zloty is 12 and grosze
		// is 50.
		int zloty = 0, grosze = 0;
		// Without a separator in the formatted text, the raw sumAll is used and grosze stays 0.
		if(liczba.length>1){
			try {
				zloty = Integer.parseInt(liczba[0]);
				
				
				try {
					grosze = Integer.parseInt(liczba[1]);
				} catch (Exception e) {

				}

			} catch (Exception e) {

				// Reached when the first part is not a number; both numbers are still 0 here, so
				// the placeholders get the words for zero.
				return htmlCode.replace("<slownie>", NumberSpeaker.speakNumber(zloty)).replace("<slowniepoznaku>", NumberSpeaker.speakNumber(grosze))
						.replace("<convert>", NumberSpeakerEnglish.convert(zloty)).replace("<convertafterchar>", NumberSpeakerEnglish.convert(grosze));

			}
		}else{
			// Takes the unformatted integer total.
			zloty = sumAll;
		}
		
		// The placeholders may appear anywhere in htmlCode, including the page header and footer
		// texts.
		return htmlCode.replace("<slownie>", NumberSpeaker.speakNumber(zloty)).replace("<slowniepoznaku>", NumberSpeaker.speakNumber(grosze))
				.replace("<convert>", NumberSpeakerEnglish.convert(zloty)).replace("<convertafterchar>", NumberSpeakerEnglish.convert(grosze));
	}

	/**
	 * Writes the report file in the chosen format and opens the email chooser with it attached;
	 * any failure on the way ends in an error toast.
	 */
	private void sendEmail(ArrayList<FileRow> listFileRowToSendEmail, Context context) {
		File file;

		try {
			// ust_raportcsv picks CSV; otherwise the HTML writer runs and its PDF result, if any,
			// is preferred.
			if (preferences.getBoolean("ust_raportcsv", false)) {
				createSCVFileWithReport(listFileRowToSendEmail);
				file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.main_directory_name)
						+ "/raport.csv");
			} else {
				createHTMLFileWithReport(listFileRowToSendEmail, context);
				// isPDFGenerateGit is read after createHTMLFileWithReport returns, so it reflects
				// this conversion attempt when it succeeded.
				file = isPDFGenerateGit ? filePDF : new File(Environment.getExternalStorageDirectory().getPath() + "/"
						+ activity.getString(R.string.main_directory_name) + "/raport.html");
			}

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			String emailUser = preferences.getString("ust_email", "");
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailUser });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Raport TUIT");
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));

			// The progress dialog is closed before the chooser opens so it does not stay on
			// screen.
			if (dialogPrepareDate.isShowing()) {
				dialogPrepareDate.dismiss();
			}
			getContext().startActivity(Intent.createChooser(emailIntent, "Wybierz klienta."));

			// The report dialog closes only after a successful hand-off; on error it stays open.
			ReportDialog.this.dismiss();
		} catch (Exception e) {
			// This runs on the task's thread; the toast needs the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialogPrepareDate.isShowing()) {
						dialogPrepareDate.dismiss();
					}
					ToastMaker.makeText(getContext(), "Wyst\u0105pi\u0142 b\u0142\u0105d podczas wysy\u0142ania e-maila.", Toast.LENGTH_LONG, true);
				}
			});
		}

	}

	/**
	 * Fills the year spinner with "Wszystkie" followed by the given years, then loads the months
	 * for the current year and reloads them on each change.
	 */
	private void setSpinners() {
		spinnerYear = (Spinner) findViewById(R.id.spinnerYear);
		spinnerMonth = (Spinner) findViewById(R.id.spinnerMonth);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item);

		adapter.add("Wszystkie");
		for (int i = 0; i < listYear.size(); i++)
			adapter.add(listYear.get(i));

		spinnerYear.setAdapter(adapter);

		// foundMonth matches the year literally, so while "Wszystkie" is selected the month
		// spinner holds only "Wszystkie" unless a row's year is that very string.
		foundMonth(spinnerYear.getSelectedItem().toString());

		spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onNothingSelected(AdapterView<?> parent) {

			}

			// Each year change replaces the month adapter, which resets the month choice.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				foundMonth(spinnerYear.getItemAtPosition(position).toString());

			}
		});

	}

	/**
	 * Collects the months in which the given year has rows whose status is neither "D" nor "U",
	 * without duplicates, and shows them after "Wszystkie".
	 */
	private void foundMonth(String year) {
		listMonth.clear();
		boolean condition;
		for (int i = 0; i < listFileRow.size(); i++) {
			// Uses the same status rule as the report filter, so the month spinner lists only
			// months that can yield rows.
			condition = listFileRow.get(i).getYear().equals(year) && !listFileRow.get(i).getStatus().equals("D")
					&& !listFileRow.get(i).getStatus().equals("U");

			if (!condition)
				continue;

			if (!listMonth.contains(listFileRow.get(i).getMonth()))
				listMonth.add(listFileRow.get(i).getMonth());
		}

		ArrayAdapter<String> adapterMonth = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item);

		adapterMonth.add("Wszystkie");

		// Months are sorted as strings, so the order is lexicographic rather than numeric.
		Collections.sort(listMonth);

		for (int i = 0; i < listMonth.size(); i++)
			adapterMonth.add(listMonth.get(i));

		// A new adapter replaces the previous one, so the month spinner shows only the current
		// year's months.
		spinnerMonth.setAdapter(adapterMonth);

		adapterMonth.notifyDataSetChanged();

	}
}
