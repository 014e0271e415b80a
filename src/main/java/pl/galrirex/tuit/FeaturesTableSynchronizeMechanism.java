/*
 * Sends one feature value (parent, name, data and an add flag) to a SOAP web service on a
 * background AsyncTask and reports failures with toasts. The constructor may first swap the data
 * for an alternative template from preferences, filling its bracketed keys with values that
 * OneRowReport.szukaj finds in the original data. It then starts a SynchronizeData task, but only
 * when parent and name are non-empty. The task calls synchronizeAllDataFromFile, which calls
 * update_row_webService and turns the service's code into a status that onPostExecute shows. The
 * task reads the instance fields, so they are all set before execute() is called.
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

public class FeaturesTableSynchronizeMechanism {
    /**
     * Static, so it holds only the most recently started task; every new instance that passes the
     * parent/name check replaces it.
     */
    public static SynchronizeData watek;

    // PARAMETERS FOR WEB SERVICE
    private final String NAMESPACE = "http://soap-vendor.example";
    private final String URL = "https://soap-vendor.example/sync_service/server_features.php";
    private final String SOAP_ACTION_UPDATE = "http://soap-vendor.example/sync_service/server_features.php/update_features";
    private final String METHOD_NAME_UPDATE = "update_features";

    /**
     * Counts EOFException retries within one synchronization; it is reset on each
     * synchronizeAllDataFromFile call, so the retry limit applies per call.
     */
    int try_counter=0;

    Context context;
    String parent;
    String name;
    String data;
    Boolean isAdd;
    int which_button;
    int which_field;

    SharedPreferencesWithSubString preferences;

    private Context getContext() {
        return context;
    }

    /**
     * Being synchronized, two calls on the same instance cannot interleave their use of
     * try_counter.
     */
    private synchronized int synchronizeAllDataFromFile(String parent, String name, String data, Boolean isAdd) {

        try_counter=0;

        int webserviceResult = update_row_webService(parent, name, data, isAdd);

        Log.v("WebService","Wynik ostateczny: " + webserviceResult + " " + parent + " " + name + " " + data);

        // Maps service codes to statuses that onPostExecute understands: for example, the service
        // returning 1 gives 10 and the login/code toast, and any code other than 0, 1 or 2 gives
        // 50.
        if(webserviceResult == 0) return 100;
        else if(webserviceResult == 1) return 10;
        else if(webserviceResult == 2) return 20;
        else return 50;

    }


    /**
     * Returns the integer the service replies with, or 2 when the call fails. A null response or a
     * reply that is not an integer throws inside the try, is caught by the generic handler and
     * also yields 2.
     */
    private int update_row_webService(String parent, String name, String data, Boolean isAdd) {

        // Default result that is returned when any exception other than EOFException stops the
        // call before the response is parsed.
        int webserviceResult=2;
        int result=-1;

        try {
            final SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_UPDATE);

            SoapObject rowList=new SoapObject(NAMESPACE,"RowList");

            // DODAWANIE PARAMETROW
            PropertyInfo propertyParent = new PropertyInfo();
            propertyParent.setName("parent");
            propertyParent.setValue(parent);
            propertyParent.setType(String.class);
            request.addProperty(propertyParent);

            PropertyInfo propertyName = new PropertyInfo();
            propertyName.setName("name");
            propertyName.setValue(name);
            propertyName.setType(String.class);
            request.addProperty(propertyName);

            PropertyInfo propertyData = new PropertyInfo();
            propertyData.setName("data");
            propertyData.setValue(data);
            propertyData.setType(String.class);
            request.addProperty(propertyData);

            PropertyInfo propertyIsAdd = new PropertyInfo();
            propertyIsAdd.setName("isAdd");
            propertyIsAdd.setValue(isAdd);
            propertyIsAdd.setType(Boolean.class);
            request.addProperty(propertyIsAdd);

            // ENVELOPE SETTINGS
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // With dotNet false, ksoap2 encodes the parameters in its non-.NET style; the server
            // must accept that encoding.
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            final HttpTransportSE transport = new HttpTransportSE(URL);

            transport.call(SOAP_ACTION_UPDATE, envelope);
            final Object response = envelope.getResponse();

            result = Integer.parseInt(response.toString());
            webserviceResult = result;
            Log.v("WebService","Wynik: " + webserviceResult + " " + parent + " " + name + " " + data);

        }
        catch (EOFException ex)
        {
            try_counter++;
            Log.v("WebService","Wynik exceof: " + result + " " + ex.getMessage());
            // Retries recursively: the first EOF sets the counter to 1 and retries, the second
            // sets it to 2 and retries, and the third sets it to 3 and gives 2, so there are at
            // most three calls in total.
            if(try_counter<3) webserviceResult = update_row_webService(parent, name, data, isAdd);
            else webserviceResult=2;
        }
        catch (Exception e) {
            Log.v("WebService","Wynik exc: 2 " + e.getMessage());
            e.printStackTrace();
        }

        return webserviceResult;

    }

    /**
     * Inner, non-static class, so it reads parent, name, data and isAdd from the enclosing
     * instance; the execute() arguments are ignored.
     */
    class SynchronizeData extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... params) {
                return (long) synchronizeAllDataFromFile(parent, name, data, isAdd);
        }

        @Override
        protected void onPostExecute(Long result) {
            boolean showAlways = true;

            // 100 means success and shows no toast; 10, 20 and 50 each show a different error
            // toast.
            if(result==100) {   //sukces!
            }
            else if(result==10){    //bledne login i kod, popraw
                ToastMaker.makeText(getContext(), "Błędny login lub kod.", Toast.LENGTH_SHORT, showAlways);
            }
            else if(result==20){  //wystapil blad wewnetrzny web service
                ToastMaker.makeText(getContext(), "Błąd wewnętrzny WebService.", Toast.LENGTH_SHORT, showAlways);
            }
            else {
                ToastMaker.makeText(getContext(), "Wystąpił nieznany błąd.", Toast.LENGTH_SHORT, showAlways);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }


    public FeaturesTableSynchronizeMechanism(Context context, String parent, String name, String data, Boolean isAdd, int which_button, int which_field) {
        this.context=context;
        this.parent=parent;
        this.name=name;
        this.data=data;
        this.isAdd=isAdd;
        this.which_button=which_button;
        this.which_field=which_field;

        preferences = new SharedPreferencesWithSubString(context);

        Log.v("Mechanizm", "1Dziala: " + which_button + " " + which_field + " " + data);

        // The key is built from the button and field numbers: button 3 and field 2 give
        // "ust_3_alternative_data_features2". An empty value leaves the data unchanged.
        String alternative_data = preferences.getString("ust_" + which_button + "_alternative_data_features" + which_field, "");
        if (!alternative_data.equals("")) {
            if (alternative_data.contains("[") && alternative_data.contains("]")) {
                // The alternative text is treated as a template only when it contains both
                // brackets; szukaj parses the original data into keys and values used for the
                // substitution.
                OneRowReport.SzukajResult sr = OneRowReport.szukaj(data, false, preferences.getString("ust_additional_parameters_for_use", null));

                for (int i = 0; i < sr.keyList.size(); i++) {
                    String key = sr.keyList.get(i);
                    String value = sr.map.get(key);
                    // Keys that carry a value after "=" are cut back to the bare name, so
                    // "[Pole1=5]" becomes "[Pole1]" before the template is searched for it.
                    if (key.contains("=")) {
                        key = key.substring(0, key.indexOf("=")) + "]";
                    }
                    if (alternative_data.contains(key))
                        alternative_data = alternative_data.replace(key, value);
                }
                this.data=alternative_data;
            }
            else {
                // Without brackets, the alternative text replaces the data verbatim, with no
                // substitution.
                this.data=alternative_data;
            }
        }

        Log.v("Mechanizm", "2Dziala: " + which_button + " " + which_field + " " + data);

        // The check uses the constructor arguments; the possibly substituted this.data is what the
        // task sends.
        if(parent!=null && !parent.equals("")&& name!=null && !name.equals("")) {
            watek = new SynchronizeData();
            watek.execute();
        }
    }
}
