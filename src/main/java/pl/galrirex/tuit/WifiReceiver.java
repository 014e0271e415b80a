/*
 * Each time a broadcast arrives, rebuilds the static string list from the latest Wi-Fi scan
 * results as SSIDs joined by a divider taken from preferences. list holds "BRAK SIECI WIFI" until
 * the first onReceive replaces it.
 */
package pl.galrirex.tuit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiReceiver extends BroadcastReceiver {
	    
	    WifiManager mainWifi;
	    List<ScanResult> wifiList;
	    public static String list="BRAK SIECI WIFI";
	    SharedPreferencesWithSubString preferences;
	
	    public WifiReceiver(WifiManager wifi,Context context){
	         mainWifi = wifi;
	        preferences = new SharedPreferencesWithSubString(context);
	     }
	     
	    @Override
	    public void onReceive(Context c, Intent intent) {
	         
	        // Reset before rebuilding; if there are no results, list stays empty.
	        list="";
	        wifiList = mainWifi.getScanResults();
	        String divider = preferences.getString("ust_wifi_divider", "  ");
	        

	        
	        for(int i = 0; i < wifiList.size(); i++){
	            // The last SSID gets a space instead of the divider. For SSIDs A and B with the
	            // default two-space divider: "A  B ".
	            list=list+wifiList.get(i).SSID+(i==wifiList.size()-1?" ":divider);           
	            
	        }
	    	   
	    } 

}
