/*
 * Expands the @-tags in one piece of text into values taken from the device, the clock, stored
 * preferences, monthly summaries and fields found in the text itself. The main path is
 * parametrizateStringButtonDialog, which calls parametrizateString for the device, time, location,
 * document-number and monthly-summary tags, then searchAndReplaceLAndP for character picks, and
 * handles @setup last. The other public methods are separate entry points for spelled-out numbers,
 * dictionary lookups, date shifting and inline conditions. Shared state lives in the
 * SharedPreferencesWithSubString preferences and in the static MyLocationListener.lokalizacja and
 * WifiReceiver.list. Tags that are a prefix of a longer tag are replaced after the longer one.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and no instance or static fields of its own, so every call works only
 * from its arguments, preferences and the static location and Wi-Fi values it reads.
 */
public class ParametrizeString {

    public static String parametrizateStringButtonDialog(String textToParametrize, ButtonDialog myButtonDialog, Activity parentActivity, SharedPreferencesWithSubString mySharedPreferencesWithSubString, int numerDowodu, int kolejnyNumerDowodu, String tableTitle, boolean isBackgroundThread, String additionalParameters) {
        /* Poniższa funkcja sprawdza czy w tekście (itemie z tabeli) nie ma określonej komendy */
        if(textToParametrize.contains("@InnyKod")){
            // Takes everything from "@InnyKod(" up to the first ")" after it. For example,
            // "x@InnyKod(AB12)y" gives "@InnyKod(AB12", and the next line strips the prefix to
            // leave "AB12". The tag must have its opening parenthesis and a closing one after it.
            String pharse = textToParametrize.substring(textToParametrize.indexOf("@InnyKod("),textToParametrize.indexOf(")",textToParametrize.indexOf("@InnyKod(") +"@InnyKod(".length()));
            pharse = pharse.substring("@InnyKod(".length());

            Log.v("Kod","Kod to: "+pharse);
            Log.v("Kod","Widget to: "+isBackgroundThread);
            // commit() writes synchronously, so "ust_kod" already holds the code when the download
            // object is created on the next line.
            mySharedPreferencesWithSubString.edit().putString("ust_kod", pharse).commit();
            DownloadSettings myDownloadSettings = new DownloadSettings(pharse,myButtonDialog,parentActivity,false,isBackgroundThread,true,true);
            myDownloadSettings.start();
        }



        /* Inne funkcje zastępujące odpowiedni string w tekście */
        String mycurrentStringToDO = parametrizateString(textToParametrize, mySharedPreferencesWithSubString, numerDowodu, kolejnyNumerDowodu, tableTitle, isBackgroundThread);

        // Runs after parametrizateString because searchAndReplaceLAndP looks its fields up in the
        // current text, which by now holds substituted values.
        mycurrentStringToDO = searchAndReplaceLAndP(mycurrentStringToDO,additionalParameters);
        if(mycurrentStringToDO.contains("@setup")){
            Log.v("SETUP","wykryto znacznik @setup");
            // The group captures everything up to the first ")", so "@setup(ust_a:xyz)" yields
            // "ust_a:xyz".
            Pattern pattern = Pattern.compile("@setup\\(([^\\)]*)\\)");
            Matcher matcher = pattern.matcher(mycurrentStringToDO);
            // Removals go into a separate copy while the matcher keeps scanning the unchanged
            // string, so removing one tag never shifts the positions of later matches.
            String duringphrase = mycurrentStringToDO;
            while (matcher.find())
            {
                String pharse = matcher.group(1);
                // Only an exact key:value pair is stored. "ust_a:b:c" splits into three parts and
                // is skipped, though its tag is still removed below.
                String []pharseRozdzielone = pharse.split(":");
                if(pharseRozdzielone.length == 2){
                    Log.v("SETUP","znaleziono: "+pharseRozdzielone[0]+"::"+pharseRozdzielone[1]);
                    // A key starting with "b_" is stored as a boolean that is true only for the
                    // value "1". So "@setup(b_x:1)" stores true, and "@setup(b_x:yes)" stores
                    // false.
                    if(pharseRozdzielone[0].startsWith("b_"))//Jest to wartość typu boolean
                    {
                        mySharedPreferencesWithSubString.edit().putBoolean(pharseRozdzielone[0],pharseRozdzielone[1].equals("1")).commit();
                    }
                    else{//W innym wypadku
                        mySharedPreferencesWithSubString.edit().putString(pharseRozdzielone[0],pharseRozdzielone[1]).commit();
                    }
                }
                // Removes the whole tag, including its parentheses, whether or not it was stored.
                // String.replace also removes every identical copy of it.
                duringphrase = duringphrase.replace(matcher.group(0),"");
            }
            mycurrentStringToDO = duringphrase;
        }

        return mycurrentStringToDO;
    }
    public static String parametrizateString(String textToParametrize, SharedPreferencesWithSubString mySharedPreferencesWithSubString, int numerDowodu, int kolejnyNumerDowodu, String tableTitle, boolean isBackgroundThread){
        // The table title must hold at least a year and a month separated by "-". For example,
        // "2023-05" gives rok 2023 and miesiac 5. A non-numeric part makes parseInt throw a
        // NumberFormatException, which this method does not catch.
        String [] splittedTableTitle = tableTitle.split("-");
        int rok = Integer.parseInt(splittedTableTitle[0]);
        int miesiac = Integer.parseInt(splittedTableTitle[1]);

        Context mycontext = mySharedPreferencesWithSubString.context;
        // Defaults to the location kept in the static listener field. The background branch below
        // may overwrite it.
        Location myLocation=MyLocationListener.lokalizacja;

        // In the background, the last known GPS fix is preferred and the network fix is the
        // fallback. If neither provider is enabled, the static value is kept. getLastKnownLocation
        // may return null, which sends the tags below to their fallback texts.
        if(isBackgroundThread) {
            LocationManager locationManager = (LocationManager) mycontext.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsIsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
            boolean networkIsEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
            if(gpsIsEnabled)
                myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            else if(networkIsEnabled)
                myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        String currentStringToDO = textToParametrize;
        // Gives "latitude,longitude" in Double's default text form, such as "52.2297,21.0122".
        // Without a location, it uses the preference "ust_alternative_no_location_description" or
        // its built-in default.
        String currentLokalizacja = myLocation==null?mySharedPreferencesWithSubString.getString("ust_alternative_no_location_description", "BRAK DOST\u0118PNEJ LOKALIZACJI"):myLocation.getLatitude()+","+myLocation.getLongitude();
        // replaceAll treats "@lokalizacja" as a regular expression; it holds no special
        // characters, so every literal occurrence is replaced.
        currentStringToDO=currentStringToDO.replaceAll("@lokalizacja",currentLokalizacja);

        // "@datetimes" must go before "@datetime", and both before "@date". Otherwise the shorter
        // tag would match the start of the longer one and leave stray letters such as "s" or
        // "time" behind.
        currentStringToDO = currentStringToDO.replace("@datetimes",new SimpleDateFormat("yyyyMMddHHmm").format(Calendar.getInstance().getTime()));
        currentStringToDO = currentStringToDO.replace("@datetime",new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Calendar.getInstance().getTime()));
        currentStringToDO = currentStringToDO.replace("@time",new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()));
        currentStringToDO = currentStringToDO.replace("@datenow",new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));
        // Unlike the other date tags, "@date" comes from the stored preference "ust_data" and not
        // from the clock.
        currentStringToDO = currentStringToDO.replace("@date", mySharedPreferencesWithSubString.getString("ust_data", "BRAK DATY"));

        TelephonyManager manager = (TelephonyManager) mycontext.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null, in which case the preference text, or "BRAK IMEI" by
        // default, is used.
        String imei = manager.getDeviceId();
        if(imei==null)
            currentStringToDO = currentStringToDO.replace("@IMEI",mySharedPreferencesWithSubString.getString("ust_alternative_no_imei_description", "BRAK IMEI"));
        else
            currentStringToDO = currentStringToDO.replace("@IMEI",imei);

        WifiManager wifiMan = (WifiManager) mycontext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        // A null MAC address falls back to the "ust_alternative_no_mac_description" preference.
        String mac = wifiInf.getMacAddress();
        if(mac!=null)
            currentStringToDO = currentStringToDO.replace(   "@MAC",mac);
        else
            currentStringToDO = currentStringToDO.replace(   "@MAC",mySharedPreferencesWithSubString.getString("ust_alternative_no_mac_description", "MAC NIEDOST\u0118PNY"));

        // startScan only requests a scan, so the results read right after it are whatever the
        // system currently holds.
        if(isBackgroundThread) {
            WifiManager mainWifi = (WifiManager) mycontext.getSystemService(Context.WIFI_SERVICE);
            mainWifi.startScan();
            mainWifi.getScanResults();
            List<ScanResult> scanResults = mainWifi.getScanResults();
            String listWiFi = "";
            String myDivider = mySharedPreferencesWithSubString.getString("ust_wifi_divider","  ");
            for (int i = 0; i < scanResults.size(); i++)
            {
                // SSIDs are joined with the divider from "ust_wifi_divider", which is two spaces
                // by default, and the last one is followed by a single space. For example,
                // networks A and B give "A  B ".
                listWiFi += scanResults.get(i).SSID + ((i==scanResults.size()-1)?" ":myDivider);
            }
            // An empty scan result falls back to the list kept in WifiReceiver.list, which is also
            // the only source in the foreground branch.
            if(listWiFi.equals(""))
                currentStringToDO = currentStringToDO.replace("@wifi",WifiReceiver.list);
            else
                currentStringToDO = currentStringToDO.replace("@wifi",listWiFi);
        }
        else {
            currentStringToDO = currentStringToDO.replace("@wifi",WifiReceiver.list);
        }


        String wzorcowyNumerDowodu =mySharedPreferencesWithSubString.getString("ust_documentpattern", "");
        currentStringToDO = currentStringToDO.replace("@NumerDowodu", wzorcowyNumerDowodu.replace("*",(numerDowodu+"")));
        if(currentStringToDO.contains("@KolejnyNumerDowodu")) {
            currentStringToDO = currentStringToDO.replace("@KolejnyNumerDowodu", wzorcowyNumerDowodu.replace("*", (kolejnyNumerDowodu + "")));
        }

        // "@lat(" is expanded before the bare "@lat". Otherwise the bare replacement would eat the
        // prefix of each "@lat(...)" tag and leave its argument list as plain text.
        if(currentStringToDO.contains("@lat("))
        {
            currentStringToDO = searchAndReplaceLat("@lat(",currentStringToDO,myLocation,false,mySharedPreferencesWithSubString.getString("ust_alternative_no_location_description","lokalizacja niedost\u0119pna"));
        }
        if(currentStringToDO.contains("@lat"))
        {
            if (myLocation!= null) {
                currentStringToDO = currentStringToDO.replace("@lat", myLocation.getLatitude() + "");
            } else {
                currentStringToDO = currentStringToDO.replace("@lat", mySharedPreferencesWithSubString.getString("ust_alternative_no_location_description", "lokalizacja niedost\u0119pna"));
            }
        }


        // "@lng(" uses the same routine with the longitude flag set, and is likewise handled
        // before the bare "@lng".
        if(currentStringToDO.contains("@lng("))
        {
            currentStringToDO = searchAndReplaceLat("@lng(",currentStringToDO,myLocation,true,mySharedPreferencesWithSubString.getString("ust_alternative_no_location_description","lokalizacja niedost\u0119pna"));
        }
        if(currentStringToDO.contains("@lng"))
        {
            if (myLocation!= null) {
                currentStringToDO = currentStringToDO.replace("@lng", myLocation.getLongitude() + "");
            } else {
                currentStringToDO = currentStringToDO.replace("@lng", mySharedPreferencesWithSubString.getString("ust_alternative_no_location_description","lokalizacja niedost\u0119pna"));
            }
        }
        // pseudobaza supplies the stored monthly summaries, looked up by year and month, for all
        // the summary tags below.
        MonthSummaryKPiRManager pseudobaza = new MonthSummaryKPiRManager(mySharedPreferencesWithSubString);

        // Dodanie od razu dla wyników miesięcznych jakie były miesiąc wcześniej
        //@VAT_p10(rrrr,M) <- znacznik. Przykładowo w tym wypadku z miesiąca M z roku rrrr szukane i zwracane ma być wyliczona wartość z VAT poziomu p10
        Pattern myPattern = Pattern.compile("@VAT_p(\\d{1,2})\\((\\d{4},\\d{1,2})\\)");
        // Tags with an explicit month, such as "@VAT_p12(2023,5)", are handled before the bare
        // "@VAT_p12" replacement further down. That later replacement would otherwise match their
        // prefix and leave "(2023,5)" behind.
        Matcher matcher = myPattern.matcher(currentStringToDO);
        while (matcher.find())
        {
            String [] splittedZnacznikAruementy = matcher.group(2).split(",");
            if(splittedZnacznikAruementy.length==2){
                try {
                    int rokStaryMiesiac = Integer.parseInt(splittedZnacznikAruementy[0]);
                    int miesiacStaryMiesiac = Integer.parseInt(splittedZnacznikAruementy[1]);
                    // The number after "p" is offset by 10, so "@VAT_p12(2023,5)" reads index 2 of
                    // the VAT list for May 2023.
                    int numerVATap = Integer.parseInt(matcher.group(1)) - 10;
                    MonthSummaryKPiR old = pseudobaza.getSummaryForMonth(rokStaryMiesiac,miesiacStaryMiesiac);
                    // When no summary is stored for that month, the text is left unchanged and the
                    // tag stays. Otherwise, every identical copy of the tag is replaced.
                    currentStringToDO=old!=null?currentStringToDO.replace(matcher.group(), old.getListVAT()[numerVATap]+""):currentStringToDO;
                }
                catch (Exception e)
                {
                    // A failure here, such as an index outside the list, is printed and skipped,
                    // so that tag stays in the text.
                    e.printStackTrace();
                }
            }
        }


        //@PITwart_rr(rrrr,M) <- znacznik. Przykładowo w tym wypadku z miesiąca M z roku rrrr szukane i zwracane ma być wyliczona wartość z PIT poziomu rr
        Pattern myPatternpitwartPlusArguments = Pattern.compile("@PITwart_(\\d{1,2})\\((\\d{4},\\d{1,2})\\)");
        // The same scheme is used for PIT values, but indexed from 1. For example,
        // "@PITwart_3(2022,12)" reads index 2 of the December 2022 PIT list.
        Matcher matcherPATwart = myPatternpitwartPlusArguments.matcher(currentStringToDO);
        while (matcherPATwart.find())
        {
            String [] splittedZnacznikAruementy = matcherPATwart.group(2).split(",");
            if(splittedZnacznikAruementy.length==2){
                try {
                    int rokStaryMiesiac = Integer.parseInt(splittedZnacznikAruementy[0]);
                    int miesiacStaryMiesiac = Integer.parseInt(splittedZnacznikAruementy[1]);
                    int numerPITwart = Integer.parseInt(matcherPATwart.group(1))-1;
                    MonthSummaryKPiR old = pseudobaza.getSummaryForMonth(rokStaryMiesiac,miesiacStaryMiesiac);
                    currentStringToDO=old!=null?currentStringToDO.replace(matcherPATwart.group(), old.getListPITwart()[numerPITwart]+""):currentStringToDO;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        //@dodatk_(1-9)(rrrr,M) <- znacznik. Przykładowo w tym wypadku z miesiąca M z roku rrrr szukane i zwracane ma być wyliczona wartość z dodatku
        Pattern myPatterndodatkPlusArguments = Pattern.compile("@dodatk_(\\d{1,2})\\((\\d{4},\\d{1,2})\\)");
        // Addition values, also indexed from 1: "@dodatk_1(2023,1)" reads index 0 of the January
        // 2023 list.
        Matcher matcherdodatk = myPatterndodatkPlusArguments.matcher(currentStringToDO);
        while (matcherdodatk.find())
        {
            String [] splittedZnacznikAruementy = matcherdodatk.group(2).split(",");
            if(splittedZnacznikAruementy.length==2){
                try {
                    int rokStaryMiesiac = Integer.parseInt(splittedZnacznikAruementy[0]);
                    int miesiacStaryMiesiac = Integer.parseInt(splittedZnacznikAruementy[1]);
                    int numerdodatk = Integer.parseInt(matcherdodatk.group(1))-1;
                    MonthSummaryKPiR old = pseudobaza.getSummaryForMonth(rokStaryMiesiac,miesiacStaryMiesiac);
                    currentStringToDO=old!=null?currentStringToDO.replace(matcherdodatk.group(), old.getDodatkList()[numerdodatk]+""):currentStringToDO;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }


        //Dokonaj tego samego ale dla całego podsumowania (nie ma parametryzowanych argumentów)
        MonthSummaryKPiR noweDaneDoPodstawienia = pseudobaza.getSummaryForMonth(rok,miesiac);
        // The previous month is looked up only within the same year. For January (miesiac 1),
        // stareDaneDoPodstawienia is null and all "@pm" tags become "0".
        MonthSummaryKPiR stareDaneDoPodstawienia = miesiac>1?pseudobaza.getSummaryForMonth(rok,miesiac-1):null;
        // Without a summary for the table's month, the bare current-month tags are left in the
        // text.
        if(noweDaneDoPodstawienia!=null) {
            // Indices 0 to 46 map to tags "@VAT_p10" through "@VAT_p56".
            for (int i = 0; i < 47; i++) {
                currentStringToDO = currentStringToDO.replace("@VAT_p" + (i+10), noweDaneDoPodstawienia.getListVAT()[i] + "");
            }
            // Counts down so that "@PITwart_11" and "@PITwart_10" are replaced before
            // "@PITwart_1", which would otherwise match their prefix.
            for (int i = 10; i >= 0; i--) {
                currentStringToDO = currentStringToDO.replace("@PITwart_" + (i+1), noweDaneDoPodstawienia.getListPITwart()[i] + "");
            }
            // Maps indices 0 to 8 to "@dodatk_1" through "@dodatk_9".
            for (int i = 0; i < 9; i++) {
                currentStringToDO = currentStringToDO.replace("@dodatk_" + (i+1), noweDaneDoPodstawienia.getDodatkList()[i] + "");
            }
        }
        // "@pmVAT_p10" does not contain "@VAT_p10" because of the "pm" after "@", so the earlier
        // loop leaves these tags intact for this one.
        for (int i = 0; i < 47; i++) {
            currentStringToDO = currentStringToDO.replace("@pmVAT_p" + (i+10), stareDaneDoPodstawienia!=null?stareDaneDoPodstawienia.getListVAT()[i] + "":"0");
        }
        // Counts down for the same prefix reason as the current-month PIT loop.
        for (int i = 10; i >= 0; i--) {
            currentStringToDO = currentStringToDO.replace("@pmPITwart_" + (i+1), stareDaneDoPodstawienia!=null?stareDaneDoPodstawienia.getListPITwart()[i] + "":"0");

        }
        return currentStringToDO;
    }

    //textToParametrize - tekst do sparametyzowania
    //pharse - wybrany fragment tekstu. PRZYKŁAD: @lat(2,3,7,5)
    private static String searchAndReplaceLat(String untilPharse, String textToParametrize, Location mlocation, boolean longitude, String noLocationPermitedMessage) {
        // Expands the first "@lat(...)" or "@lng(...)" tag into digits picked from the coordinate,
        // then recurses until no tag with that prefix remains. A tag must have a ")" after it for
        // the substrings below to work.
        int pos1 = textToParametrize.indexOf(untilPharse);
        // Both positions are relative to the substring starting at pos1, so pos1 is added back
        // wherever an absolute index is needed.
        int posstart = textToParametrize.substring(pos1).indexOf("(");
        int posstop = textToParametrize.substring(pos1).indexOf(")");

        // For "ab@lat(2,3,7,5)c", this yields "2,3,7,5".
        String pharseFragment  = textToParametrize.substring(pos1).substring(posstart + 1, posstop);
        String replace = "";
        Log.v("Wynik","Wynik ciecia: "+pharseFragment);
        String [] splittedNumberPosition = pharseFragment.split(",");
        // Without a location, the whole tag, including the ")" appended in the next line, is
        // replaced by the fallback message.
        if(mlocation == null) {
            replace = textToParametrize.substring(pos1, posstop + pos1);
            textToParametrize = textToParametrize.replace(replace + ")", noLocationPermitedMessage);
        }
        else
        {
            // The coordinate's text form is stripped of dots and commas. For example, latitude
            // 52.2297 becomes "522297".
            String latitude = longitude?(mlocation.getLongitude()+"").replace(",","").replace(".",""):(mlocation.getLatitude()+"").replace(",","").replace(".","");
            for(int i =0; i<splittedNumberPosition.length; i++)
            {
                try
                {
                    // Positions are 1-based. With "522297", "@lat(1,2,4)" gives "5", "2" and "2",
                    // so "522". A position past the end or one that is not a number adds "0".
                    replace = replace+latitude.toCharArray()[Integer.parseInt(splittedNumberPosition[i])-1];
                }
                catch (Exception e){replace = replace+"0";}
            }
            String simpleString = textToParametrize.substring(pos1, posstop+pos1);
            // Replaces every identical copy of this exact tag at once. Tags with different
            // argument lists are left for the recursive call.
            textToParametrize = textToParametrize.replace(simpleString+")", replace);

        }
        // Each recursive call handles one distinct tag text, so the recursion depth equals the
        // number of different tags with this prefix.
        if(textToParametrize.contains(untilPharse)){
            textToParametrize = searchAndReplaceLat(untilPharse,textToParametrize,mlocation, longitude,noLocationPermitedMessage);
        }
        return textToParametrize;

    }

    private static String searchAndReplaceLAndP(String textToParametrize, String additionalParameters) {
        if(textToParametrize.contains("@L(")){
            String szukanyZnacznik = "@L(";
            String pharseFragment  = textToParametrize.substring(textToParametrize.indexOf(szukanyZnacznik));
            // Cuts the text up to the first ")" and drops the three characters "@L(". For example,
            // "@L(kwota:{1,2})" gives "kwota:{1,2}".
            pharseFragment  = pharseFragment.substring(0,pharseFragment.indexOf(")")).substring(3);

            String pharseWithout  = textToParametrize.substring(textToParametrize.indexOf(szukanyZnacznik));
            // Keeps the closing parenthesis, so the replacement below removes the entire tag.
            pharseWithout  = pharseWithout.substring(0,pharseWithout.indexOf(")")+1);

            // Requires exactly one ":" between the field name and the position list.
            String [] fragment = pharseFragment.split(":");
            if (fragment.length==2) {
                //Szukany znacznik wykryto
                String pharseFromTextOrSpecialString = fragment[0];
                String replaceNumber = "";

                // Parses the fields out of the whole current text, so the looked-up field must be
                // present in the same text.
                OneRowReport.SzukajResult myKPIRReport = OneRowReport.szukajWithFormat(textToParametrize,false,additionalParameters,false);
                String odpowiedni = null;
                // The keys are compared in their unformatted "[name]" form, and the value is read
                // through the formatted key at the same index. If several keys match, the last one
                // wins.
                for(int i =0; i<myKPIRReport.map.size(); i++)
                {
                    if(myKPIRReport.keyListWithoutFormat.get(i).equals("["+pharseFromTextOrSpecialString+"]"))
                        odpowiedni = myKPIRReport.map.get(myKPIRReport.keyList.get(i));
                }
                if(odpowiedni!=null) {
                    // Braces are optional: "{1,3}" and "1,3" both give positions 1 and 3.
                    String[] indexy = fragment[1].replace("{","").replace("}","").split(",");
                    char[] charsArray = odpowiedni.toCharArray();
                    for (int i = 0; i < indexy.length; i++) {
                        try {
                            int position =  Integer.parseInt(indexy[i]);
                            // Positions are 1-based from the left. For value "12345", "{1,3}"
                            // gives "13". Positions out of range or not numeric are skipped.
                            if(position-1<charsArray.length && position-1>=0)
                                replaceNumber += charsArray[position - 1];
                        } catch (Exception e) {
                        }
                    }
                }
                // If the field was not found, the tag is replaced by an empty string.
                textToParametrize = textToParametrize.replace(pharseWithout, replaceNumber);
                if(textToParametrize.contains("@L(") || textToParametrize.contains("@R(")){
                    textToParametrize = searchAndReplaceLAndP(textToParametrize,additionalParameters);
                }
            }
            else
            {
                // A tag without exactly one ":" is only logged. The text is returned as it is, so
                // this tag and any later @L or @R tags stay in the text.
                Log.e("ZNACZNIK","Text o treści: "+textToParametrize+" || zawiera nieprawidłowo opisany znacznik @L. Dane tego znacznika: "+pharseFragment);
            }
        }
        else if(textToParametrize.contains("@R(")){
            // Reached only when no "@L(" is left in the text; it uses the same parsing but counts
            // positions from the right.
            String szukanyZnacznik = "@R(";
            String pharseFragment  = textToParametrize.substring(textToParametrize.indexOf(szukanyZnacznik));
            pharseFragment  = pharseFragment.substring(0,pharseFragment.indexOf(")")).substring(3);

            String pharseWithout  = textToParametrize.substring(textToParametrize.indexOf(szukanyZnacznik));
            pharseWithout  = pharseWithout.substring(0,pharseWithout.indexOf(")")+1);

            String [] fragment = pharseFragment.split(":");
            if (fragment.length==2) {
                //Szukany znacznik wykryto
                String pharseFromTextOrSpecialString = fragment[0];
                String replaceNumber = "";

                OneRowReport.SzukajResult myKPIRReport = OneRowReport.szukajWithFormat(textToParametrize,false,additionalParameters,false);
                String odpowiedni = null;
                for(int i =0; i<myKPIRReport.map.size(); i++)
                {
                    if(myKPIRReport.keyListWithoutFormat.get(i).equals("["+pharseFromTextOrSpecialString+"]"))
                        odpowiedni = myKPIRReport.map.get(myKPIRReport.keyList.get(i));
                }
                if(odpowiedni!=null) {
                    String[] indexy = fragment[1].replace("{","").replace("}","").split(",");
                    char[] charsArray = odpowiedni.toCharArray();
                    for (int i = 0; i < indexy.length; i++) {
                        try {
                            // Position n maps to index length-n. For value "12345", "{1,2}" gives
                            // index 4 then 3, so "54". Position 0 maps to index length, which the
                            // check skips.
                            int charIndex =  charsArray.length-Integer.parseInt(indexy[i]);
                            if(charIndex<charsArray.length && charIndex>=0)
                                replaceNumber += charsArray[charIndex];
                        } catch (Exception e) {
                        }
                    }
                }
                // As with @L, a missing field leaves an empty string in place of the tag.
                textToParametrize = textToParametrize.replace(pharseWithout, replaceNumber);
                if(textToParametrize.contains("@L(") || textToParametrize.contains("@R(")){
                    textToParametrize = searchAndReplaceLAndP(textToParametrize,additionalParameters);
                }
            }
            else
            {
                Log.e("ZNACZNIK","Text o treści: "+textToParametrize+" || zawiera nieprawidłowo opisany znacznik @L. Dane tego znacznika: "+pharseFragment);
            }
        }

        return textToParametrize;
    }

    //textToParametrize to tekst wejściowy
    //pharse to fragment Tekstu. Przykładowo: szukaj@slownie(1) && szukaj@slowniepoznaku(1)


    //UWAGA! Do grupowania cyfr można używać tylko spacji - są one usuwane przed parsowaniem liczby
    public static String searchAndReplaceSlownieAndSlowniePoZnaku(String textToParametrize, Context mycontext) {
        // "@slownie(name)" speaks the integer part of the field [name]. "@slowniepoznaku(name)"
        // speaks the part after the separator as a whole number. "123,45" gives 123 and 45, and a
        // value without a separator gives 0 for the latter. Spaces are removed first, so only
        // spaces may group digits. A part that is not a number, or a field the text does not
        // hold, removes the tag. Once no such tags remain, the text goes on to the @convert
        // handling.
        SharedPreferencesWithSubString mySettings = new SharedPreferencesWithSubString(mycontext);
        // The decimal separator is read from the "ust_whichseparator" preference and defaults to
        // ",".
        String mySeparator = mySettings.getString("ust_whichseparator",",");
        if(textToParametrize.contains("@slownie(")) {
            // Uses only the first "@slownie(" tag. The field name runs up to the first ")" after
            // it.
            String fraza = textToParametrize.substring(textToParametrize.indexOf("@slownie("));
            fraza = fraza.substring(0,fraza.indexOf(")")).substring("@slownie(".length());

            String pharseWithout  = textToParametrize.substring(textToParametrize.indexOf("@slownie("));
            pharseWithout  = pharseWithout.substring(0,pharseWithout.indexOf(")")+1);
            //Szukany znacznik wykryto
            String pharseFromTextOrSpecialString = fraza;

            // The field lookup receives the extra parameters stored under
            // "ust_additional_parameters_for_use", or null if none are stored.
            OneRowReport.SzukajResult myKPIRReport = OneRowReport.szukajWithFormat(textToParametrize,false,mySettings.getString("ust_additional_parameters_for_use",null),false);
            String odpowiedni = null;
            for(int i =0; i<myKPIRReport.map.size(); i++)
            {
                if(myKPIRReport.keyListWithoutFormat.get(i).equals("["+pharseFromTextOrSpecialString+"]"))
                    odpowiedni = myKPIRReport.map.get(myKPIRReport.keyList.get(i));
            }
            odpowiedni = odpowiedni==null?null:odpowiedni.trim().replace(" ","");
            if (odpowiedni != null) {
                try {
                    // Pattern.quote makes the separator literal, so a "." setting splits on a dot
                    // and not on any character.
                    String [] slownie = odpowiedni.split(Pattern.quote(mySeparator));
                    int intValue = 0;
                    if(slownie.length>1) {
                        intValue = Integer.parseInt(slownie[0]);
                        int fractionValue = Integer.parseInt(slownie[1]);
                    }
                    else // Jest to wartość bez separatora więc wystarczy sprawdzić Integer
                    {
                        intValue = Integer.parseInt(odpowiedni);
                    }
                    // Replaces every identical copy of the tag with the spoken form of the integer
                    // part.
                    textToParametrize = textToParametrize.replace(pharseWithout,NumberSpeaker.speakNumber(intValue));
                }
                catch (Exception e)
                {
                    textToParametrize = textToParametrize.replace(pharseWithout,"");
                }
            } else {
                textToParametrize = textToParametrize.replace(pharseWithout,"");
            }



        }
        else if(textToParametrize.contains("@slowniepoznaku(")) {
            // "@slownie(" is not a prefix of "@slowniepoznaku(" because "p" follows "slownie", so
            // the first branch never catches this tag.
            String fraza = textToParametrize.substring(textToParametrize.indexOf("@slowniepoznaku("));
            fraza = fraza.substring(0,fraza.indexOf(")")).substring("@slowniepoznaku(".length());

            String pharseWithout  = textToParametrize.substring(textToParametrize.indexOf("@slowniepoznaku("));
            pharseWithout  = pharseWithout.substring(0,pharseWithout.indexOf(")")+1);

            String pharseFromTextOrSpecialString = fraza;

            OneRowReport.SzukajResult myKPIRReport = OneRowReport.szukajWithFormat(textToParametrize,false,mySettings.getString("ust_additional_parameters_for_use",null),false);
            String odpowiedni = null;
            for(int i =0; i<myKPIRReport.map.size(); i++)
            {
                if(myKPIRReport.keyListWithoutFormat.get(i).equals("["+pharseFromTextOrSpecialString+"]"))
                    odpowiedni = myKPIRReport.map.get(myKPIRReport.keyList.get(i));
            }
            odpowiedni = odpowiedni==null?null:odpowiedni.trim().replace(" ","");
            if (odpowiedni != null) {
                try {
                    String [] slownie = odpowiedni.split(Pattern.quote(mySeparator));
                    int intValue = 0;
                    if(slownie.length>1) {
                        // A fraction such as "05" parses to 5, so "12,05" gives 5 and not 50.
                        intValue = Integer.parseInt(slownie[1]);
                    }
                    textToParametrize = textToParametrize.replace(pharseWithout,NumberSpeaker.speakNumber(intValue));
                }
                catch (Exception e)
                {
                    textToParametrize = textToParametrize.replace(pharseWithout,"");
                }
            } else {
                textToParametrize = textToParametrize.replace(pharseWithout,"");
            }



        }
        // The recursion continues until neither tag is left, and only then hands the text to the
        // @convert stage.
        if(textToParametrize.contains("@slownie(") || textToParametrize.contains("@slowniepoznaku(")){
            textToParametrize=searchAndReplaceSlownieAndSlowniePoZnaku(textToParametrize,mycontext);
        }
        else
        {
            textToParametrize=searchAndReplaceConvertAndConvertAfterChar(textToParametrize,mycontext);
        }
        return textToParametrize;
    }
    //textToParametrize to tekst wejściowy
    //pharse to fragment Tekstu. Przykładowo: szukaj@convert(1) && szukaj@convertafterchar(1)
    public static String searchAndReplaceConvertAndConvertAfterChar(String textToParametrize, Context mycontext) {
        // Mirrors the @slownie stage for the tags "@convert(name)" and "@convertafterchar(name)".
        // Both parts go through NumberSpeaker.speakNumber, and the method recurses until no tag of
        // either kind remains.
        SharedPreferencesWithSubString mySettings = new SharedPreferencesWithSubString(mycontext);
        String mySeparator = mySettings.getString("ust_whichseparator",",");
        // "@convert(" is not a prefix of "@convertafterchar(", since "a" follows "convert", so the
        // two branches never overlap.
        if(textToParametrize.contains("@convert(")) {
            String fraza = textToParametrize.substring(textToParametrize.indexOf("@convert("));
            fraza = fraza.substring(0,fraza.indexOf(")")).substring("@convert(".length());

            String pharseWithout  = textToParametrize.substring(textToParametrize.indexOf("@convert("));
            pharseWithout  = pharseWithout.substring(0,pharseWithout.indexOf(")")+1);
            //Szukany znacznik wykryto
            String pharseFromTextOrSpecialString = fraza;

            OneRowReport.SzukajResult myKPIRReport = OneRowReport.szukajWithFormat(textToParametrize,false,mySettings.getString("ust_additional_parameters_for_use",null),false);
            String odpowiedni = null;
            for(int i =0; i<myKPIRReport.map.size(); i++)
            {
                if(myKPIRReport.keyListWithoutFormat.get(i).equals("["+pharseFromTextOrSpecialString+"]"))
                    odpowiedni = myKPIRReport.map.get(myKPIRReport.keyList.get(i));
            }
            // Spaces inside the value are removed before parsing. For example, "1 234,56" becomes
            // "1234,56".
            odpowiedni = odpowiedni==null?null:odpowiedni.trim().replace(" ","");
            if (odpowiedni != null) {
                try {
                    // With separator ",", "1234,56" splits into "1234" and "56". This branch uses
                    // 1234.
                    String [] slownie = odpowiedni.split(Pattern.quote(mySeparator));
                    int intValue = 0;
                    if(slownie.length>1) {
                        intValue = Integer.parseInt(slownie[0]);
                        int fractionValue = Integer.parseInt(slownie[1]);
                    }
                    else // Jest to wartość bez separatora więc wystarczy sprawdzić Integer
                    {
                        intValue = Integer.parseInt(odpowiedni);
                    }
                    // A value that fails to parse ends up in the catch below and removes the tag.
                    textToParametrize = textToParametrize.replace(pharseWithout,NumberSpeaker.speakNumber(intValue));
                }
                catch (Exception e)
                {
                    textToParametrize = textToParametrize.replace(pharseWithout,"");
                }
            } else {
                textToParametrize = textToParametrize.replace(pharseWithout,"");
            }



        }
        else if(textToParametrize.contains("@convertafterchar(")) {
            // Handled only when no "@convert(" tag is left in the text.
            String fraza = textToParametrize.substring(textToParametrize.indexOf("@convertafterchar("));
            fraza = fraza.substring(0,fraza.indexOf(")")).substring("@convertafterchar(".length());

            String pharseWithout  = textToParametrize.substring(textToParametrize.indexOf("@convertafterchar("));
            pharseWithout  = pharseWithout.substring(0,pharseWithout.indexOf(")")+1);

            String pharseFromTextOrSpecialString = fraza;

            OneRowReport.SzukajResult myKPIRReport = OneRowReport.szukajWithFormat(textToParametrize,false,mySettings.getString("ust_additional_parameters_for_use",null),false);
            String odpowiedni = null;
            for(int i =0; i<myKPIRReport.map.size(); i++)
            {
                if(myKPIRReport.keyListWithoutFormat.get(i).equals("["+pharseFromTextOrSpecialString+"]"))
                    odpowiedni = myKPIRReport.map.get(myKPIRReport.keyList.get(i));
            }
            odpowiedni = odpowiedni==null?null:odpowiedni.trim().replace(" ","");
            if (odpowiedni != null) {
                try {
                    String [] slownie = odpowiedni.split(Pattern.quote(mySeparator));
                    int intValue = 0;
                    if(slownie.length>1) {
                        // Uses the part after the separator. A value without a separator leaves
                        // intValue at 0.
                        intValue = Integer.parseInt(slownie[1]);
                    }
                    textToParametrize = textToParametrize.replace(pharseWithout,NumberSpeaker.speakNumber(intValue));
                }
                catch (Exception e)
                {
                    textToParametrize = textToParametrize.replace(pharseWithout,"");
                }
            } else {
                textToParametrize = textToParametrize.replace(pharseWithout,"");
            }

        }
        // Each call resolves one distinct tag text, so the recursion depth follows the number of
        // distinct tags.
        if(textToParametrize.contains("@convert(") || textToParametrize.contains("@convertafterchar(")){
            textToParametrize = searchAndReplaceConvertAndConvertAfterChar(textToParametrize,mycontext);
        }
        return textToParametrize;
    }
    public static String searchSlownikAndReplace(String textToParametrize, Context mContext) {
        if(textToParametrize.contains("@slownik")) {
            Log.v("SLOWNIK","Szukamy: ");
            SharedPreferencesWithSubString mySharedPreferencesWithSubString = new SharedPreferencesWithSubString(mContext);
            // The dictionary text is parsed by the same routine used to read fields from report
            // text.
            OneRowReport.SzukajResult myslownik = OneRowReport.szukaj(mySharedPreferencesWithSubString.getString("ust_dictionary",""),false,null);
            String pharse = "";
            String currentStringToDO = textToParametrize;
            // The name is everything up to the first ")", so a name cannot contain ")".
            Pattern pattern = Pattern.compile("@slownik\\(([^\\)]*)\\)");
            Matcher matcher = pattern.matcher(textToParametrize);
            while (matcher.find())
            {
                Log.v("SLOWNIK","Znaleziono: "+matcher.group(1));
                pharse = matcher.group(1);
                for(int i=0; i<myslownik.keyList.size(); i++)
                {
                    Log.v("SLOWNIK","Porownanie: "+myslownik.keyList.get(i)+" z pharse: "+pharse);
                    // Only an exact "[name]" key matches.
                    if(myslownik.keyList.get(i).equals("["+pharse+"]")) {
                        // Replaces every identical copy of the tag in the output copy, while the
                        // matcher keeps scanning the original text.
                        currentStringToDO = currentStringToDO.replace("@slownik("+pharse+")",myslownik.map.get(myslownik.keyList.get(i)));
                    }
                }
            }
            Log.v("SLOWNIK","KONIEC: ");
            return currentStringToDO;
        }
        return textToParametrize;

    }
    public static String searchAndReplaceAddDays(String currentStringToDO, Context context) {
        // The field name runs up to the first ",", and the day count up to the first ")".
        Pattern pattern = Pattern.compile("@dodajDni\\(([^,]*),([^\\)]*)\\)");
        Matcher matcher = pattern.matcher(currentStringToDO);
        while (matcher.find())
        {

            try {
                String parametr = matcher.group(1);
                int ileDodac = Integer.parseInt(matcher.group(2));
                // The report is rebuilt from the current text on each match, so fields are read
                // from the text as already modified by earlier replacements.
                OneRowReport.SzukajResult myReport = OneRowReport.szukaj(currentStringToDO,false,null);
                if(myReport.keyList.contains("["+parametr+"]")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String dateToReformat = myReport.map.get("[" + parametr + "]");
                    Date date = dateFormat.parse(dateToReformat);
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    // Calendar.add rolls across month and year ends. For example, "2023-01-30"
                    // with n 3 gives "2023-02-02", and a negative n moves back.
                    c.add(Calendar.DATE, ileDodac);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String newDate = sdf.format(c.getTime());
                    currentStringToDO = currentStringToDO.replace(matcher.group(), newDate);
                }
            }
            catch (Exception e)
            {
                // Any failure is printed and only skips this tag.
                e.printStackTrace();
            }
        }
        return currentStringToDO;
    }
    /**
     * Evaluates the first "if(left op right?then:else)" in the phrase and returns the chosen
     * branch value. No match, an unhandled operator or a failed number parse returns an empty
     * string.
     */
    public static String resolveIfAndReturnReplaceValue(String phrase, OneRowReport.SzukajResult oneRowReport) {
            // The left part stops at the first "=", "<", ">" or "|". The right part stops at "?",
            // the then-part at ":", and the else-part at the first ")".
            Pattern pattern = Pattern.compile("if\\(([^=|<|>]*)([=|<|>])([^?]*)\\?([^:]*):([^\\)]*)\\)");
            Matcher matcher = pattern.matcher(phrase);
            if(matcher.find())
            {
                if(matcher.groupCount()==5) {
                    // Field names are written in braces inside the tag and turned into the
                    // "[name]" form that the lookup expects, so "{kwota}" becomes "[kwota]".
                    String ifPart1 = matcher.group(1).replace("{","[").replace("}","]");
                    String operator = matcher.group(2);
                    String ifPart2 = matcher.group(3).replace("{","[").replace("}","]");
                    String thenPart = matcher.group(4).replace("{","[").replace("}","]");
                    String elsePart = matcher.group(5).replace("{","[").replace("}","]");

                    // Each side is replaced by a field value when it names a known field.
                    // Otherwise it is compared as literal text.
                    ifPart1 = returnValueFromParameterNameOrReturnThis(ifPart1,oneRowReport);
                    ifPart2 = returnValueFromParameterNameOrReturnThis(ifPart2,oneRowReport);


                    // "=" compares the resulting strings exactly. For example, "5" and "5.0" are
                    // not equal.
                    if(operator.equals("=")) {
                        Log.v("IFZNACZNIK","Porównanie =: "+ifPart1+" || "+ifPart2);
                        if(ifPart1.equals(ifPart2))
                        {
                            return returnValueFromParameterNameOrReturnThis(thenPart,oneRowReport);
                        }
                        else
                        {
                            return returnValueFromParameterNameOrReturnThis(elsePart,oneRowReport);
                        }
                    }
                    else if(operator.equals(">")) {

                        try {
                            // Both sides must parse as floats. For example,
                            // "if({kwota}>100?duzo:malo)" with kwota "150.5" returns "duzo", while
                            // a comma decimal like "150,5" fails to parse.
                            float conv1 = Float.parseFloat(ifPart1);
                            float conv2 = Float.parseFloat(ifPart2);
                            Log.v("IFZNACZNIK","Porównanie >: "+conv1+" || "+conv2);
                            if(conv1>conv2)
                            {

                                return returnValueFromParameterNameOrReturnThis(thenPart,oneRowReport);
                            }
                            else
                            {
                                return returnValueFromParameterNameOrReturnThis(elsePart,oneRowReport);
                            }

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // A side that is not a number makes the whole expression yield an
                            // empty string.
                            return "";
                        }
                    }
                    else if(operator.equals("<")) {

                        try {
                            float conv1 = Float.parseFloat(ifPart1);
                            float conv2 = Float.parseFloat(ifPart2);
                            Log.v("IFZNACZNIK","Porównanie <: "+conv1+" || "+conv2);
                            if(conv1<conv2)
                            {

                                return returnValueFromParameterNameOrReturnThis(thenPart,oneRowReport);
                            }
                            else
                            {
                                return returnValueFromParameterNameOrReturnThis(elsePart,oneRowReport);
                            }

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            return "";
                        }
                    }

                }

            }

        // Reached when the phrase holds no if-expression or its operator is none of "=", ">" or
        // "<".
        return "";
    }

    /**
     * Returns the field value when the text is a bracketed name found in the report. Otherwise,
     * the text itself is returned unchanged, brackets included.
     */
    private static String returnValueFromParameterNameOrReturnThis(String ifPart, OneRowReport.SzukajResult oneRowReport) {
        if(ifPart.startsWith("[") && ifPart.endsWith("]")) {
            // The position is found among the unformatted keys, and the value is read through the
            // formatted key at the same index, matching the lookup used in the other methods.
            int myPosition = (oneRowReport.keyListWithoutFormat.indexOf(ifPart));
            if(myPosition>-1)
                ifPart = oneRowReport.map.get(oneRowReport.keyList.get(myPosition));
            else
                Log.v("ResolveIf","Nie odnaleziono wartości dla parametru ifPart2: "+ifPart);

        }
        // An unknown bracketed name is only logged, so the caller receives the literal "[name]".
        return ifPart;
    }
}
