/*
 * Keeps one sticky info message, held in static fields with the activity it was built for, saying
 * that parameter data is available. Tapping it reads the downloaded file named by
 * DownloadFieldDataFromServerMechanism.filename from the app directory. Empty lines and lines
 * containing that class's special character are dropped, and the rest are joined and shown in a
 * second, non-sticky message; a read failure shows an alert message instead. show builds the
 * message only when needed, and hide cancels it if it is showing.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.devspark.appmsg.AppMsg;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class MsgWithParametersInfo {
    static AppMsg appMsg;
    static Activity acivity;
    /**
     * The constructor writes the static fields, so every new instance replaces the shared message
     * and activity.
     */
    public MsgWithParametersInfo(final Activity acivity){
        this.acivity = acivity;
        appMsg = AppMsg.makeText(acivity,"Dostępne są dane do parametrów.", AppMsg.STYLE_INFO_STICKY, new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try{
                    FileInputStream fis = new FileInputStream( Environment.getExternalStorageDirectory().getPath()+"/"+ MsgWithParametersInfo.this.acivity.getString(R.string.main_directory_name)+"/"+
                            DownloadFieldDataFromServerMechanism.filename);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                    String textFromFile = "";
                    String line;
                    while((line = br.readLine()) != null){
                        if(!line.equals("")) {
                            if(!line.contains(DownloadFieldDataFromServerMechanism.specialcharacter)) {
                                // Lines are joined with no separator, so "a" and "b" show as "ab".
                                textFromFile+=line;
                            }
                        }
                    }
                    br.close();
                    AppMsg.makeText(acivity, "Dane: "+textFromFile.replace("\n"," "), AppMsg.STYLE_INFO).show();
                }catch (Exception ign){
                    AppMsg.makeText(acivity, "Błąd odczytu pliku." ,AppMsg.STYLE_ALERT).show();
                }
            }
            });
    }

    public static void show(Activity activity){
        // The message is built again, in place of the old one, whenever another activity is passed
        // in, so it never stays bound to an activity that is gone.
        if(appMsg == null || acivity != activity) {
            // The old message is cancelled first so it does not stay on screen beside the new one.
            hide();
            new MsgWithParametersInfo(activity);
        }
        appMsg.show();
    }

    public static void hide(){
        if(appMsg != null){
            if(appMsg.isShowing()){
                appMsg.cancel();
            }
        }
    }
}
