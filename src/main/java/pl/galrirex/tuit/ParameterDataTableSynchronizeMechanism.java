/*
 * Sends one parameter value to a SOAP web service in the background, and the constructor starts
 * this itself. It may first replace the value with a per-button, per-field "alternative data"
 * template from preferences. Bracketed keys that OneRowReport.szukaj finds in the original value
 * are substituted into that template. When kod and name are both non-empty, a SynchronizeData task
 * runs synchronizeAllDataFromFile, which calls update_row_webService and maps the numeric reply to
 * a result code. onPostExecute turns any non-success code into a toast.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.EOFException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pl.galrirex.tools.ToastMaker;

public class ParameterDataTableSynchronizeMechanism {
	
	private final String NAMESPACE = "http://service.example";
    private final String URL = "https://service.example/app_service/server_parameterdata.php";
    private final String SOAP_ACTION_UPDATE = "http://service.example/app_service/server_parameterdata.php/update_parameter_data";
    private final String METHOD_NAME_UPDATE = "update_parameter_data";
    
    //zmienne globalne
    Context context;
    /**
     * Counts EOFException retries of one request; it is reset to 0 at the start of each
     * synchronizeAllDataFromFile.
     */
    int try_counter=0;
    
    String kod;
    String name;
    String value;
    Boolean isAdd;
    int which_button;
    int which_field;
    SharedPreferencesWithSubString preferences;
	/**
	 * Being static, it refers only to the most recently started task across all instances.
	 */
	public static SynchronizeData watek;

	private Context getContext()
	{
		return context;
	}

	public ParameterDataTableSynchronizeMechanism(Context context, String kod, String name, String value, Boolean isAdd, int which_button, int which_field)
	{
		this.context=context;
		this.kod=kod;
		this.name=name;
		this.value=value;
		this.isAdd=isAdd;
		this.which_button=which_button;
		this.which_field=which_field;
		preferences=new SharedPreferencesWithSubString(context);
		Log.v("Mechanizm", "1Dziala: " + which_button + " " + which_field+" "+value);
		// The key combines button and field numbers: button 3, field 2 reads
		// "ust_3_alternative_data_features2".
		String alternativeData=preferences.getString("ust_" + which_button + "_alternative_data_features" + which_field, "");
		//jeżeli nie jest pusty
		if(!alternativeData.equals(""))
		{
			// With brackets the template has placeholders to fill; without them the template text
			// replaces the value verbatim.
			if(alternativeData.contains("[")&&alternativeData.contains("]"))
			{
				OneRowReport.SzukajResult szukajResult=OneRowReport.szukaj(value,false,preferences.getString("ust_additional_parameters_for_use",null));
				for(int j=0;j<szukajResult.keyList.size();j++)
				{
					String key=szukajResult.keyList.get(j);
					String replace=szukajResult.map.get(key);
					//zawiera więcej parm.
					if(key.contains("=") )
					{
						// A key carrying extra parameters after "=" is cut back to its name, so
						// "[waga=kg]" becomes "[waga]" and can match the template's placeholder.
						key=key.substring(0,key.indexOf("="))+"]";
					}
					if(alternativeData.contains(key))
					{
						alternativeData=alternativeData.replace(key,replace);
					}
				}
				this.value=alternativeData;
			}
			else
			{
				this.value=alternativeData;
			}
		}
		// Here value is the constructor parameter, so the log shows the value before substitution,
		// while this.value holds the result.
		Log.v("Mechanizm", "2Dziala: " + which_button + " " + which_field+" "+value);
		// Without both kod and name, no task is created and nothing is sent.
		if(kod!=null&&!kod.equals("")&&name!=null&&!name.equals(""))
		{
			watek = new SynchronizeData();
			watek.execute();
		}
	}
	
	//Asynchroniczny task do synchronizacji danych
		class SynchronizeData extends AsyncTask<String, Integer, Long> {
			
			@Override
			protected Long doInBackground(String... params) {
				// Reads the instance fields, so the substituted this.value is what gets sent.
				return (long)synchronizeAllDataFromFile(kod, name, value, isAdd);
			}
			
			@Override
			protected void onPostExecute(Long result) {
				// 100 means success and shows nothing; 10 and 20 have their own toasts, and any
				// other code gets the generic one.
				if(result!=100)
				{
					if(result==10){ToastMaker.makeText(getContext(), "Błędny login lub kod.", Toast.LENGTH_SHORT, true);}
					else if(result==20){ToastMaker.makeText(getContext(), "Błąd wewnętrzny WebService.", Toast.LENGTH_SHORT, true);}
					else {ToastMaker.makeText(getContext(), "Wystąpił nieznany błąd.", Toast.LENGTH_SHORT, true);}
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {}
		}
		
		/**
		 * A server reply of 0 maps to 100, 1 maps to 10 and 2 maps to 20. Local failures also
		 * produce 2, so they map to 20 too. Any other reply maps to 50.
		 */
		private synchronized int synchronizeAllDataFromFile(String kod, String name, String value, Boolean isAdd)
		{   
			try_counter=0;
			int return_number;

				return_number=update_row_webService(kod, name, value, isAdd);
				if(return_number==0)return 100;
				else if (return_number==1){return 10;}
				else if (return_number==2){return 20;}
					
			return 50;
		}
		
		private int update_row_webService(String kodGiven, String nameGiven, String valueGiven, Boolean isAddGiven)
		{
			// Stays -1 unless a reply was parsed, so the EOF log shows -1 when no answer arrived.
			int temp=-1;
			int return_number=2;
			try {
				  SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME_UPDATE);
				  @SuppressWarnings("unused")
				SoapObject list=new SoapObject(NAMESPACE, "RowList");
				  
				  PropertyInfo pi=new PropertyInfo();
				  pi.setName("kod");
				  pi.setValue(kodGiven);
				  pi.setType(String.class);
				  soapObject.addProperty(pi);
				  
				  pi=new PropertyInfo();
				  pi.setName("name");
				  pi.setValue(nameGiven);
				  pi.setType(String.class);
				  soapObject.addProperty(pi);
				  
				  pi=new PropertyInfo();
				  pi.setName("value");
				  pi.setValue(valueGiven);
				  pi.setType(String.class);
				  soapObject.addProperty(pi);
				  
				  pi=new PropertyInfo();
				  pi.setName("isAdd");
				  pi.setValue(isAddGiven);
				  pi.setType(Boolean.class);
				  soapObject.addProperty(pi);

				  // Builds a SOAP 1.1 envelope with dotNet off, carrying the four properties added
				  // above.
				  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				  envelope.dotNet = false;
				  envelope.setOutputSoapObject(soapObject);

				  HttpTransportSE httpTransport = new HttpTransportSE(URL);
				  httpTransport.call(SOAP_ACTION_UPDATE, envelope);
				  // The reply must be an integer string; anything else throws
				  // NumberFormatException, which is caught below and yields 2.
				  temp=Integer.parseInt(envelope.getResponse().toString());
				  return_number=temp;
				  Log.v("WebService", "Wynik: "+return_number+" "+kodGiven+" "+nameGiven+" "+valueGiven);
				} catch (EOFException e) {
					// Retries recursively. With the counter starting at 0, the request runs at
					// most three times: counts 1 and 2 retry, and count 3 returns 2.
					try_counter++;
					Log.v("WebService", "Wynik exceof: "+temp+" "+e.getMessage());
					if(try_counter<3)
					{return_number=update_row_webService(kodGiven,nameGiven,valueGiven, isAddGiven);}
					else return_number=2;
				} 
				catch (Exception e) {
					Log.v("WebService", "Wynik exc: 2 "+e.getMessage());
					return_number=2;e.printStackTrace();
				}
			return return_number;
		}

}
