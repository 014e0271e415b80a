/*
 * Sends locally stored rows to a SOAP web service in a background task and writes their new
 * statuses back to the data file on external storage. The constructor keeps the caller's row list
 * and starts the task at once, and the task runs synchronizeAllDataFromFile. That method splits
 * the rows by status N, E and D and makes one service call per non-empty group. Each call that
 * gets a response of 0 changes the status of the shared FileRow objects, and saveChange then
 * writes the file. Its integer result becomes the toast shown in onPostExecute.
 */
package pl.galrirex.tuit;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pl.galrirex.tools.ToastMaker;

/**
 * <p>Klasa odpowiedzialna za synchronizowanie zapisanych wpisów z bazą przez Web Service
 * oraz zapisanie zmienionych statusów wierszy w pliku.</p>
 */
public class SynchronizeMechanizm {

	/**
	 * Holds the task started by the most recently constructed instance; each construction replaces
	 * it.
	 */
	public static SynchronizeData watek;	// wątek statyczny
	Context context;						// pobrany kontekst
	
	ArrayList<FileRow> listFileRow = new ArrayList<FileRow>();	// wiersze do synchronizacji

	SharedPreferencesWithSubString preferences;					// obiekt preferencji z funkcjami pomocniczymi
	ProgressDialog dialog;
	
	/**
	 * Shared by the three service calls and reset to 0 before each one, so the recursive retry on
	 * EOFException gives every group at most three attempts.
	 */
	int try_counter = 0;										// licznik prób dostępu do Web Service'ów

	/**
	 * When true, saveChange writes listFileRow as the whole file; otherwise it reads the file and
	 * copies statuses onto matching rows by ID.
	 */
	boolean isAllSynchronize;									// zmienna określająca tryb zapisu danych (wszystkie dane lub wybrane rekordy)
	
	// określenie NAMESPACE i adresu URL WebService'ów
	private final String  NAMESPACE = "http://service.example";
	private final String  URL = "https://service.example/app_service/server.php";

	// Określenie akcji i nazw metod Web Service'ów
	private final String  SOAP_ACTION_SAVE = NAMESPACE+"/app_service/server.php/save_rows";
	private final String  SOAP_ACTION_UPDATE = NAMESPACE+"/app_service/server.php/update_row";
	private final String  SOAP_ACTION_REMOVE = NAMESPACE+"/app_service/server.php/delete_rows";
	private final String  METHOD_NAME_SAVE = "save_rows";
	private final String  METHOD_NAME_UPDATE = "update_rows";
	private final String  METHOD_NAME_DELETE = "delete_rows";

	/**
	 * Construction triggers synchronization: context and preferences are assigned before
	 * execute(), because doInBackground reads them through the outer instance.
	 */
	public SynchronizeMechanizm(Context contextN, ArrayList<FileRow> list, boolean isAll)
	{
		this.context = contextN;
		// The caller's list object is kept, not copied, so status changes made by the service
		// calls are visible to the caller too.
		this.listFileRow = list;
		preferences = new SharedPreferencesWithSubString(contextN);
		this.dialog = dialog;
		
		watek = new SynchronizeData();								// utworzenie obiektu wątku
		watek.execute();											// uruchomienie wątku wysyłającego dane

	}


	private Context getContext() {// kontekst używany również przez klasę wątku
		return context;
	}
	
	/**
	 * Inner task that uses the outer instance's fields; only the row work runs off the UI thread,
	 * and the toast is shown in onPostExecute.
	 */
	class SynchronizeData  extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... params) {
			
			// The int code is widened to long to fit the task's result type; onPostExecute
			// compares it with 100, 10 and 20.
			return (long) synchronizeAllDataFromFile();
		}

		/**
		 * Metoda sygnalizująca zakończenie synchronizacji.
		 */
		@Override
		protected void onPostExecute(Long result) {
			// Codes 100, 10 and 20 each get their own message; 50 or any other value falls through
			// to the generic error toast.
			if (result == 100)
				ToastMaker.makeText(getContext(),"Synchronizowano wpisy z baz\u0105 danych." , Toast.LENGTH_SHORT, false);
			else if (result == 10)
				ToastMaker.makeText(getContext(), "B\u0142\u0119dny login lub kod.", Toast.LENGTH_SHORT, true);
			else if (result == 20)
				ToastMaker.makeText(getContext(), "B\u0142\u0105d wewn\u0119trzny WebService.", Toast.LENGTH_SHORT, true);
			else 
				ToastMaker.makeText(getContext(), "Wyst\u0105pi\u0142 nieznany b\u0142\u0105d.", Toast.LENGTH_SHORT, true);
			
		}

		/**
		 * No progress is published, so this stays empty.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
	};

	 /**
	  * Metoda dzieli wiersze na grupy według statusu: N, E, D, wywołuje dla nich funkcje Web Service i zapisuje zmiany w pliku.
	  * 
	  * @return
	  * <br>
	  * 100 - brak błędów<br>
	  * 10 - Web Service zwrócił 1 (błędny login lub kod)<br>
	  * 20 - Web Service zwrócił 2 lub nie odpowiedział (błąd Web Service)<br>
	  * 50 - inny błąd<br>
	  */
	private synchronized int synchronizeAllDataFromFile()
	{
		// Utworzenie zmiennych danych
		ArrayList<FileRow> add = new ArrayList<FileRow>(); 
		ArrayList<FileRow> update = new ArrayList<FileRow>(); 
		ArrayList<FileRow> remove = new ArrayList<FileRow>(); 
		
		// The counters start at 0, which is also the service's success code, so a group with no
		// rows counts as successful.
		int number_add = 0; int number_update = 0, number_delete = 0, saveResult = 0;
		// podział wierszy według statusu
		for (int i = 0; i < listFileRow.size(); i++)
		{
			// A status matches at most one of these three checks; rows with any other status, such
			// as S or U, go to no group and are not sent.
			if (listFileRow.get(i).getStatus().equals("N"))
				add.add(listFileRow.get(i));
			if (listFileRow.get(i).getStatus().equals("E"))
				update.add(listFileRow.get(i));
			if (listFileRow.get(i).getStatus().equals("D"))
				remove.add(listFileRow.get(i));
		}
		
		// Reset so an earlier group's retries do not use up this group's attempts.
		try_counter = 0;
		if (add.size()  > 0)
			number_add = save_new_row_webService(add);
		
		try_counter = 0;
		if (update.size()  > 0)
			number_update = update_row_webService(update);
		
		try_counter = 0;
		if (remove .size()  > 0)
			number_delete = delete_row_webService(remove);
		
		// Runs whatever the service results were, so rows already marked S or U by successful
		// groups are saved even when another group failed.
		saveResult = saveChange();
		
		// Umieszczenie komunikatu zwrotnego
		Log.v("RET", "add: " + number_add + "/" + add.size() + " update " +  number_update + "/" + update.size() + " remove " +  number_delete + "/" + remove.size() +  " saveChanges " + saveResult);
		// The checks are ordered. For example, add returning 0, update returning 1 and nothing to
		// remove gives 10. If add returned 2 and update 1, the result is still 10, because 1 is
		// tested first. A response such as 3, or a failed file write, gives 50.
		if (number_add == 0 && number_update == 0 && number_delete == 0 && saveResult == 100)
			return 100;
		if (number_add == 1 || number_update == 1 || number_delete == 1)
			return 10;
		if (number_add == 2 || number_update == 2 || number_delete == 2)
			return 20;
				
		return 50;
	}

	/**
	 * Sends all rows with status N in one request and returns the service's integer code. 0 marks
	 * every row S; the default 2 is returned when the call fails before the response is parsed.
	 */
	private int save_new_row_webService(ArrayList<FileRow> list)
	{
		// Stays 2 if a non-EOF exception is thrown before parsing, which the caller reports as
		// code 20.
		int result = 2;
		try{
			
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME_SAVE);
			
			// Container for the rows; each child is named by its list index, "0", "1" and so on.
			SoapObject row = new SoapObject(NAMESPACE,"RowList");
				
			// Read once per call and sent with every row as noDevice.
			String identif = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			// The day of sending, as year-month-day, added to every row as createdDate.
			SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
			String sendDate = myFormat.format(new Date());
			
			for (int i = 0; i < list.size(); i++)
			{
				SoapObject optionSoap = new SoapObject(NAMESPACE,i + "");
				optionSoap.addProperty("id", list.get(i).get_ID());
				optionSoap.addProperty("date", list.get(i).getDate());
				// A button number equal to MainActivity.hideValue is sent as 0.
				optionSoap.addProperty("number", list.get(i).getButtonNumber() == MainActivity.hideValue ? 0 : list.get(i).getButtonNumber());
				optionSoap.addProperty("textIButton", list.get(i).getTextIFromButtonSettings());
				optionSoap.addProperty("textIIButton", list.get(i).getTextIIFromButtonSettings());
				optionSoap.addProperty("textISettings", list.get(i).getTextIFromGlobalSettings());
				optionSoap.addProperty("textIISettings", list.get(i).getTextIIFromGlobalSettings());
				optionSoap.addProperty("createdDate", sendDate);
				optionSoap.addProperty("noDevice", identif);
				optionSoap.addProperty("createdDateDevice", list.get(i).getCreatedDateTimeDevice());
				
				row.addSoapObject(optionSoap);
			}

			// Umieszczenie wartości w parametrze 'list'
			PropertyInfo listValue = new PropertyInfo();
			listValue.setName("list");
			listValue.setValue(row);
			Request.addProperty(listValue);

			// Umieszczenie w parametrze 'login' loginu użytkownika
			PropertyInfo usernameValue = new PropertyInfo();
			usernameValue.setName("login");
			// Falls back to "Nieznany" when no login is stored.
			usernameValue.setValue( preferences.getString("ust_login", "Nieznany"));
			usernameValue.setType(String.class);
			Request.addProperty(usernameValue);

			// Umieszczenie w parametrze 'kod' hasła użytkownika
			PropertyInfo passwordValue = new PropertyInfo();
			passwordValue.setName("kod");
			// Falls back to "Brak" when no code is stored.
			passwordValue.setValue(preferences.getString("ust_kod", "Brak"));
			passwordValue.setType(String.class);
			Request.addProperty(passwordValue);
			
			Log.v("Dane", "Login: " + usernameValue.getValue().toString());
				
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Plain SOAP 1.1 serialization, without the .NET-specific handling ksoap2 applies when
			// this flag is set.
			soapEnvelope.dotNet = false;
			soapEnvelope.setOutputSoapObject(Request);

			HttpTransportSE transport = new HttpTransportSE(URL);
			transport.call(SOAP_ACTION_SAVE, soapEnvelope);
		
			// The response must be a bare integer; a non-numeric reply throws
			// NumberFormatException, which the generic catch swallows, leaving result at 2.
			result = Integer.parseInt(soapEnvelope.getResponse().toString());

			// Only a 0 response changes statuses, and those statuses are what saveChange persists.
			if (result == 0)
			{
				for (int k = 0; k < list.size(); k++)
					list.get(k).setStatus("S");
			}
		} catch (EOFException e){
			e.printStackTrace();
			// Attempt count: the first and second EOF failures retry (counter 1 and 2), and the
			// third returns 2 without retrying.
			try_counter += 1;
			if (try_counter <3)
				return save_new_row_webService(list);
			else return 2;// error SOAP
		} catch (Exception e)
		{e.printStackTrace();}
		
		return result;
	}
	
	/**
	 * Same payload as the save call, for rows with status E; a 0 response marks them S.
	 */
	private int update_row_webService(ArrayList<FileRow> list)
	{		
		int result = 2;
		try{
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME_UPDATE);
			
			SoapObject row = new SoapObject(NAMESPACE,"RowList");
				
			String identif = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
			String sendDate = myFormat.format(new Date());
			
			for (int i = 0; i < list.size(); i++)
			{
				SoapObject optionSoap = new SoapObject(NAMESPACE, i + "");
				optionSoap.addProperty("id", list.get(i).get_ID());
				optionSoap.addProperty("date", list.get(i).getDate());
				optionSoap.addProperty("number", list.get(i).getButtonNumber() == MainActivity.hideValue?0:list.get(i).getButtonNumber());
				optionSoap.addProperty("textIButton", list.get(i).getTextIFromButtonSettings());
				optionSoap.addProperty("textIIButton", list.get(i).getTextIIFromButtonSettings());
				optionSoap.addProperty("textISettings", list.get(i).getTextIFromGlobalSettings());
				optionSoap.addProperty("textIISettings", list.get(i).getTextIIFromGlobalSettings());
				optionSoap.addProperty("createdDate", sendDate);
				optionSoap.addProperty("noDevice", identif);
				optionSoap.addProperty("createdDateDevice", list.get(i).getCreatedDateTimeDevice());
				
				row.addSoapObject(optionSoap);
			}

			// Umieszczenie wartości w parametrze 'list'
			PropertyInfo listValue = new PropertyInfo();
			listValue.setName("list");
			listValue.setValue(row);
			Request.addProperty(listValue);

			// Umieszczenie w parametrze 'login' loginu użytkownika
			PropertyInfo usernameValue = new PropertyInfo();
			usernameValue.setName("login");
			usernameValue.setValue(preferences.getString("ust_login", "Nieznany"));
			usernameValue.setType(String.class);
			Request.addProperty(usernameValue);

			// Umieszczenie w parametrze 'kod' hasła użytkownika
			PropertyInfo passwordValue = new PropertyInfo();
			passwordValue.setName("kod");
			passwordValue.setValue(preferences.getString("ust_kod", "Brak"));
			passwordValue.setType(String.class);
			Request.addProperty(passwordValue);
				
				
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			soapEnvelope.dotNet = false;
			soapEnvelope.setOutputSoapObject(Request);

			HttpTransportSE transport = new HttpTransportSE(URL);
			transport.call(SOAP_ACTION_UPDATE, soapEnvelope);
			// Parsed the same way as in the save call; a non-numeric reply leaves result at 2.
			result = Integer.parseInt(soapEnvelope.getResponse().toString());
			if (result == 0)
			{
				for (int k = 0; k < list.size(); k++)
					list.get(k).setStatus("S");
			}
		} catch (EOFException e){
			// Same three-attempt limit as the save call, through the shared counter.
			try_counter = try_counter + 1;
			if (try_counter  < 3)
				return update_row_webService(list);
			else return 2;// error SOAP
		} catch (Exception e)
		{}
		
		return result;
	}
	
	/**
	 * Same payload for rows with status D; a 0 response marks them U rather than S.
	 */
	private int delete_row_webService(ArrayList<FileRow> list)
	{		
		int result = 2;
		try{
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME_DELETE);
			
			SoapObject row = new SoapObject(NAMESPACE,"RowList");
				
			String identif = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
			String sendDate = myFormat.format(new Date());
			
			for (int i = 0; i < list.size(); i++)
			{
				SoapObject optionSoap = new SoapObject(NAMESPACE, i + "");
				optionSoap.addProperty("id", list.get(i).get_ID());
				optionSoap.addProperty("date", list.get(i).getDate());
				optionSoap.addProperty("number", list.get(i).getButtonNumber() == MainActivity.hideValue ? 0 : list.get(i).getButtonNumber());
				optionSoap.addProperty("textIButton", list.get(i).getTextIFromButtonSettings());
				optionSoap.addProperty("textIIButton", list.get(i).getTextIIFromButtonSettings());
				optionSoap.addProperty("textISettings", list.get(i).getTextIFromGlobalSettings());
				optionSoap.addProperty("textIISettings", list.get(i).getTextIIFromGlobalSettings());
				optionSoap.addProperty("createdDate", sendDate);
				optionSoap.addProperty("noDevice", identif);
				optionSoap.addProperty("createdDateDevice", list.get(i).getCreatedDateTimeDevice());
				
				row.addSoapObject(optionSoap);
			}

			// Umieszczenie wartości w parametrze 'list'
			PropertyInfo listValue = new PropertyInfo();
			listValue.setName("list");
			listValue.setValue(row);
			Request.addProperty(listValue);

			// Umieszczenie w parametrze 'login' loginu użytkownika
			PropertyInfo usernameValue = new PropertyInfo();
			usernameValue.setName("login");
			usernameValue.setValue(preferences.getString("ust_login", "Nieznany"));
			usernameValue.setType(String.class);
			Request.addProperty(usernameValue);

			// Umieszczenie w parametrze 'kod' hasła użytkownika
			PropertyInfo passwordValue = new PropertyInfo();
			passwordValue.setName("kod");
			passwordValue.setValue(preferences.getString("ust_kod", "Brak"));
			passwordValue.setType(String.class);
			Request.addProperty(passwordValue);
				
				
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			soapEnvelope.dotNet = false;
			soapEnvelope.setOutputSoapObject(Request);

			HttpTransportSE transport = new HttpTransportSE(URL);
			transport.call(METHOD_NAME_DELETE, soapEnvelope);
			result = Integer.parseInt(soapEnvelope.getResponse().toString());
			if (result == 0)
			{
				// U is written to the file by saveChange like any other status.
				for (int k = 0; k < list.size(); k++)
					list.get(k).setStatus("U");
			}
		} catch (EOFException e){
			try_counter = try_counter + 1;
			if (try_counter  < 3)
				return delete_row_webService(list);
			else return 2;// error SOAP
		} catch (Exception e)
		{}
		
		return result;
	}


	/**
	 * Metoda zapisująca wiersze wraz z ich statusami do pliku. Jej wynik służy jako kod synchronizacji.
	 * @return
	 * <br><b>100</b> - zapisano plik
	 * <br><b>50</b> - niezapisany Array w pliku
	 */
	private int saveChange()
	{
		if (isAllSynchronize)
		{
			ArrayList<FileRow> list  = new ArrayList<FileRow>();
			// The path is external storage, then the main_directory_name resource, then the
			// filename preference (default dane.txt); readFile builds the same path.
			File file = new File(Environment.getExternalStorageDirectory().getPath()+"/"+context.getString(R.string.main_directory_name)+"/"+preferences.getString("ust_data_filename", "dane.txt"));
			
			FileOutputStream fos;
			try {
				// Passing false truncates the file, so the rows written below become its whole
				// content.
				fos = new FileOutputStream(file, false);

				// Each row is ten fields joined by ';' in the order readFile parses them. Newlines
				// inside the four text fields are written as backslash-n so every row stays on one
				// line.
				for (int k = 0; k < listFileRow.size(); k++)
					fos.write((listFileRow.get(k).get_ID() + ";" + listFileRow.get(k).getStatus() + ";" + listFileRow.get(k).getDate() 
						+ ";" +  listFileRow.get(k).getButtonNumber() + ";" 
						+ listFileRow.get(k).getTextIFromButtonSettings().replace("\n", "\\n") + ";" + listFileRow.get(k).getTextIIFromButtonSettings().replace("\n", "\\n")
						+ ";" + listFileRow.get(k).getTextIFromGlobalSettings().replace("\n", "\\n") + ";" + listFileRow.get(k).getTextIIFromGlobalSettings().replace("\n", "\\n")
						+ ";" + listFileRow.get(k).getCreatedDateTimeDevice() + ";" +  listFileRow.get(k).getButtonNumberInGrid() + "\n").getBytes()); 
			
				// 100 is returned only after the stream is closed without an exception.
				fos.close();
				return 100;
			} catch (Exception e) { Log.v("B\u0141\u0104D", e.getMessage());
				return 50;
			}
			
		}
		else// dla zapisu częściowego wybierając elementy z GRID
		{
			// odczytaj plik
			try {
			ArrayList<FileRow> list  = new ArrayList<FileRow>();
			// Takes the current file contents as the base, so rows not in listFileRow are written
			// back unchanged.
			list = readFile();
			if (list == null) return 50; // plik nieodczytany - nie nadpisujemy go
			
			File file = new File(Environment.getExternalStorageDirectory().getPath()+"/"+context.getString(R.string.main_directory_name)+"/"+preferences.getString("ust_data_filename", "dane.txt"));
			FileOutputStream fos;

			fos = new FileOutputStream(file, false);
			
			// For every file row, listFileRow is scanned in full. If the same ID appears more than
			// once there, the status of the last match is kept.
			for (int i = 0; i < list.size(); i++)
			{
				for (int k = 0; k < listFileRow.size(); k++)
				{
					if (list.get(i).get_ID().equals(listFileRow.get(k).get_ID()))// jeśli wiersz z pliku znajduje się w synchronizowanej liście
					{
						list.get(i).setStatus(listFileRow.get(k).getStatus()); // przepisujemy status z synchronizowanej listy
					}	
				}
				// Written in the same ten-field format as the full-save branch.
				fos.write((list.get(i).get_ID() + ";" + list.get(i).getStatus() + ";" + list.get(i).getDate() 
					+ ";" +  list.get(i).getButtonNumber() + ";" + list.get(i).getTextIFromButtonSettings().replace("\n", "\\n") + ";" + 
					list.get(i).getTextIIFromButtonSettings().replace("\n", "\\n") + ";" + list.get(i).getTextIFromGlobalSettings().replace("\n", "\\n") 
					+ ";" + list.get(i).getTextIIFromGlobalSettings().replace("\n", "\\n")
					+ ";" + list.get(i).getCreatedDateTimeDevice() + ";" +  list.get(i).getButtonNumberInGrid() + "\n").getBytes());// przepisujemy wiersz odczytany z pliku
				
			}
			fos.close();
				return 100;
			
		} catch (Exception e)
		{
			// Any read, write or close failure gives 50; with no service error, the caller then
			// reports the generic error.
			return 50;
		}
		}
	}
	
	/**
	 * Odczyt danych z pliku i umieszczenie ich w ArrayLiście.
	 * 
	 * @return Lista wierszy odczytanych z pliku lub null w razie błędu.
	 */
	private ArrayList<FileRow> readFile()
	{
		// Parses the ten-field rows written by saveChange, undoing the backslash-n escaping.
		ArrayList<FileRow> array = new ArrayList<FileRow>();

		BufferedReader br = null;
		String line = "";
		
		try {
			FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory().getPath()+"/"+context.getString(R.string.main_directory_name)+"/"+preferences.getString("ust_data_filename", "dane.txt"));
			br = new BufferedReader(new InputStreamReader(fis));

			// Empty lines are skipped, so a trailing newline adds no row.
			while ((line = br.readLine()) != null) {
				if (!line.equals(""))
				{
					// A line with fewer than ten fields, or with a date that does not have three
					// '-' parts, throws an index exception; this ends the read with null.
					String[] content = line.split(";");
					// The date field is split into year, month and day, and is also kept whole
					// through setDate.
					String[] date = content[2].split("-");
					FileRow row = new FileRow();
					row.setYear(date[0]);
					row.setMonth(date[1]);
					row.setDay(date[2]);
					row.set_ID(content[0]);
					row.setStatus(content[1]);
					row.setDate(content[2]);
					row.setButtonNumber(Integer.parseInt(content[3]));
					row.setTextIFromButtonSettings(content[4].replace("\\n", "\n"));
					row.setTextIIFromButtonSettings(content[5].replace("\\n", "\n"));
					row.setTextIFromGlobalSettings(content[6].replace("\\n", "\n"));
					row.setTextIIFromGlobalSettings(content[7].replace("\\n", "\n"));
					row.setCreatedDateTimeDevice(content[8]);
					row.setButtonNumberInGrid(Integer.parseInt(content[9]));
					array.add(row);
				}
			}
			// The file was read to the end; the finally block still closes the reader before this
			// value is returned.
			return array;
		} catch (Exception e)
		{
			e.printStackTrace();
		}finally{
		    if(br != null){
		        try {
		            br.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		}
		// Reached only after an exception, so callers can tell a failed read from an empty file,
		// which gives an empty list.
		return null;
	}
	
	/**
	 * True only for the MEDIA_MOUNTED state; any other state, including read-only mounting, gives
	 * false.
	 */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
}
