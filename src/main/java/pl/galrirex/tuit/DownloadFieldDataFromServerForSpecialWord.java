/*
 * Fetches parameter data for a keyword from a SOAP service on a background thread and applies it
 * either to an EditText or to an EditParametersDialog. run shows a spinner, checks connectivity,
 * calls the service with up to three attempts, and picks a branch from the reply. One-character
 * replies become messages, and longer ones are applied to the target. The constructor used decides
 * the target through isAutoDownload. All UI work is posted with runOnUiThread, and a final
 * runnable saves the ButtonDialog when present and sends a local broadcast, whatever the outcome.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pl.galrirex.tools.StringTools;
import pl.galrirex.tools.ToastMaker;

public class DownloadFieldDataFromServerForSpecialWord extends Thread {
	
	private final String NAMESPACE = "http://api.example";
	private final String URL = "https://api.example/service/server_parameterdata.php";
	
	private final String SOAP_ACTION_GET = "http://api.example/service/server_parameterdata.php/getDataForSpecialKey";
	private final String METHOD_NAME_GET = "getDataForSpecialKey";

    /**
     * Action of the local broadcast sent at the end of every run, after success and failure alike.
     */
    public static String INTENT_ACTION_DOWNLOAD_DATA_FOR_WORD = "ACTION_DOWNLOAD_DATA_FOR_WORD";

	
	Activity activity;
	EditParametersDialog dialog;
	String name;
	ProgressDialog progressDiaglog;
	public static String specialcharacter = "<br>";
	public static String filename = "list_parameters.lpm";
	String filenameServer = "server.tmp";
    ButtonDialog buttonDialog = null;

    //Jesli automatyczne pobranie danych, to nie ma obiektu klasy EditParametersDialog
    //Ale ustawia się EditText by w niej ustawić nowy text
    EditText editText;
    /**
     * Set only by the EditText constructor; it selects between rewriting the EditText text and
     * filling the dialog.
     */
    boolean isAutoDownload = false;
    SharedPreferencesWithSubString preferences;
    /**
     * Snapshot of the EditText taken at construction; edits made while the thread runs are not
     * seen, and setText later replaces them.
     */
    String textFromEditText;

	/**
	 * Used for automatic download: the dialog field stays null, so run must take the
	 * isAutoDownload branch.
	 */
	public DownloadFieldDataFromServerForSpecialWord(final Activity activity_, EditText editText, final String name, ButtonDialog buttonDialog_){
		activity = activity_;
		this.editText = editText;
        buttonDialog = buttonDialog_;

		this.name = name;
        preferences = new SharedPreferencesWithSubString(activity);
        isAutoDownload = true;
        textFromEditText = editText.getText().toString();
	}
	
	/**
	 * Used from EditParametersDialog: editText and buttonDialog stay null, and the final runnable
	 * checks buttonDialog for null.
	 */
	public DownloadFieldDataFromServerForSpecialWord(final Activity activity_, EditParametersDialog dialog_, final String name){
		activity = activity_;
		dialog = dialog_;
		this.name = name;
        preferences = new SharedPreferencesWithSubString(activity);
	}

	
	@Override
	public void run() {
		super.run();
		
		
		// Runnables posted from this thread run on the UI thread in posting order, so
		// progressDiaglog is assigned before any later runnable dismisses or cancels it.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progressDiaglog = new ProgressDialog(activity);
				progressDiaglog.setTitle("Proszę czekać");
				progressDiaglog.setMessage("Trwa sprawdzanie i pobieranie danych...");
				progressDiaglog.setCancelable(false);
				progressDiaglog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDiaglog.show();
			}
		});

		try{

			if(!isOnline()){
				Log.v("Download","Pokazanie komunikatu o braku Internetu");
				showInfoAndHideProgress("Nie jest dostępne połączenie z Internetem. " +
						"Sprawdź połączenie i spróbuj ponownie.");
			}
			else{
					final String response = callToServer(name, 1);
					Log.v("Download","Otrzymaliśmy: "+response);
					// A failed third attempt in callToServer returns an empty string, which lands
					// here and produces the internal server error message.
					if(response.length()<2){
						//byty to odpowiedzi, dla których payload jest pusty
						if(response.equals("1")){
							showInfoAndHideProgress("Dla danego słowa kluczowego nie ma żadnych danych.");
						}
						else{
							Log.v("RESPONSE", "Błąd response nie znane: "+response);
							showInfoAndHideProgress("Wystąpił błąd wewnętrzny serwera. Proszę spróbować później.");
						}
					}
					else{
                        if(isAutoDownload){
                            OneRowReport.SzukajResult odczytaneDaneZSerwera = OneRowReport.szukaj(response, false,
                                    preferences.getString("ust_additional_parameters_for_use", null));

                            OneRowReport.szukaj(textFromEditText, false,
                                    preferences.getString("ust_additional_parameters_for_use", null));

                            //aktualizowanie wartości parameterów w przetwarzanym tekście
                            for(int i = 0; i<odczytaneDaneZSerwera.keyList.size(); i++)
                            {
                                String key = odczytaneDaneZSerwera.keyList.get(i);
                                String value = odczytaneDaneZSerwera.map.get(key);
                                textFromEditText = StringTools.replaceParameterValueInString(textFromEditText, key, value);
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Calculations are recomputed from the updated text on the UI
                                    // thread before it replaces the EditText content.
                                    String newText = ButtonDialog.aktualizacjaObliczen(textFromEditText,
                                            preferences.getString("ust_additional_parameters_for_use", null));
                                    editText.setText(newText);
                                    ToastMaker.makeText(activity, "Automatycznie wczytano dane z serwera.", Toast.LENGTH_LONG, false);
                                    progressDiaglog.cancel();
                                }
                            });
                        }
                        else{
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    dialog.setNewValuesInField(response);
                                    progressDiaglog.dismiss();
                                    ToastMaker.makeText(activity, "Wczytano dane z serwera.", Toast.LENGTH_LONG, false);
                                }
                            });
                        }
				}
			}
			
		}
		catch(Exception e){
			// An exception thrown in the try block ends here; the spinner is dismissed and a
			// generic error is shown.
			e.printStackTrace();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progressDiaglog.dismiss();
					ToastMaker.makeText(activity, "Wystąpił nieoczekiwany błąd podczas pobierania danych.", Toast.LENGTH_LONG, true);
				}
			});
		}

        // Posted unconditionally, so it runs after whichever message runnable was posted above.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //odswiezenie text z parametrami w Dialog
                if(buttonDialog != null) {
                    buttonDialog.autoSaveThis();
                }
                Intent intent = new Intent(INTENT_ACTION_DOWNLOAD_DATA_FOR_WORD);
                // Receivers of this action learn that a download attempt finished; the intent
                // carries no data.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                Log.v("AUTOEMAIL", "Nadano broadcast");
            }
        });
	}
	
	/**
	 * Sends a SOAP 1.1 request with one string property, name, and returns the reply as text. next
	 * counts attempts from 1. Failures on attempts 1 and 2 recurse with next set to 2 and 3, and a
	 * failure on attempt 3 prints the stack trace and returns the empty string.
	 */
	private String callToServer(String name_, int next){
		String result = "";
		
		Log.v("Download","Tworzymy odpowiedni obiekt do wyslania do serwera");
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GET);
		
		PropertyInfo pi2=new PropertyInfo();
        pi2.setName("name");
        pi2.setValue(name_);
        pi2.setType(String.class);  
        request.addProperty(pi2);
		
		Log.v("Download","Ustawienie serializowania obiektu");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.dotNet = false;
        Log.v("Download","Ustawienie obiektu do requesta");
        envelope.setOutputSoapObject(request);
         
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        
        try {
        	Log.v("Download","Dzwonimy! :)");
            androidHttpTransport.call(SOAP_ACTION_GET, envelope);
            Log.v("Download","I się udało:)");
            result = envelope.getResponse().toString();
        }
        catch(Exception esoap) {
            // retry up to three attempts in total
            if(next < 3){
                return callToServer(name_, next + 1);
            }
            else{
                try {
                    throw esoap;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        return result;
	}
	
	
	/**
	 * Callable from any thread, since both the toast and the dismissal are posted to the UI
	 * thread.
	 */
	public void showInfoAndHideProgress(final String text){
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ToastMaker.makeText(activity, text, Toast.LENGTH_LONG, true);
				progressDiaglog.dismiss();
			}
		});
		
	}
	
	
	/**
	 * Returns false when there is no active network; a network that is still connecting counts as
	 * online.
	 */
	public boolean isOnline() {
		Log.v("Download","Sprawdzanie, czy jest internet");
	    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	    	Log.v("Download","Jest internet!");
	        return true;
	    }
	    Log.v("Download","Nie ma internetu.");
	    return false;
	}
	


}
