/*
 * Drives the main screen: it shows twelve numbered buttons either as image buttons or as a list,
 * loads their pictures and a background from a folder on external storage, and dims the window
 * after a period without touches. Each onResume starts a background DownloadTask that calls
 * downloadNewImages. That method pulls server configuration into the default SharedPreferences and
 * refreshes images, report templates and the KPiR template when a newer version is published. It
 * then either announces an existing parameters file or starts fetching one. A local broadcast
 * receiver, registered in onResume and removed in onPause, shows downloaded parameter info and may
 * auto-click the button whose stored code matches. relayActivityResult forwards scanner and camera
 * results to open forms as local broadcasts.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

import pl.galrirex.notification.DownloadDataNotificationManager;
import pl.galrirex.service.RecorderService;
import pl.galrirex.settings.SettingsTabsActivity;
import pl.galrirex.tools.FileDownloader;
import pl.galrirex.tools.ToastMaker;
import pl.galrirex.tuit.widget.TUITWidget;

public class MainActivity extends Activity {
	/**
	 * Number of buttons on the screen; it sizes both button arrays and bounds the per-button
	 * preference loops, whose keys are 1-based, from ust_btn1 to ust_btn12.
	 */
	public static int BUTTON_COUNT=12;

	/**
	 * Stored by downloadNewImages for a configuration key containing "number" that arrives without
	 * a value.
	 */
	public static int hideValue=-2055;
	//Zmienne do disco
	int dimInterwal=2;
	/**
	 * Brightness restored on each touch; onCreate replaces the initial 1.0 with the window's
	 * brightness as it was at startup.
	 */
	float mainscreenBrightness=1.0f;
	//Zmienne
	public static NumericImageButton[] buttons=new NumericImageButton[BUTTON_COUNT];
	/**
	 * List-view counterpart of buttons, read by the receiver and by the image refresh when
	 * isListView is true; the refresh checks each entry for null before use.
	 */
	public static NumericButtonLayout[] buttonsListView=new NumericButtonLayout[BUTTON_COUNT];

	/**
	 * Time of the last touch; dispatchTouchEvent resets it and mainTask compares it with the
	 * current time to decide on dimming.
	 */
	public static Date lastAction=new Date();
	MenuItem editMenuItem;
	MenuItem reportMenuItem;
	MenuItem lastItemsMenuItem;
	MenuItem settingsMenuItem;
	MenuItem serviceMenuItem;
	WifiReceiver receiverWifi;
	WifiManager mainWifi;
	/*Tablica z listą nazw plików grafik*/
	public static final String[] listFilesBig = {"big_car1.jpg","big_car2.jpg","big_car3.jpg",
		"big_car4.jpg","big_car5.jpg","big_car6.jpg","big_car7.jpg","big_car8.jpg","big_car9.jpg","big_car10.jpg","big_car11.jpg",
		"big_car12.jpg"};
	/**
	 * The first twelve names map by index to buttons 0 to 11, and the thirteenth is the
	 * background, which is why the loops treat any index at or beyond buttons.length as the
	 * background.
	 */
	public static final String[] listFiles = {"car1.jpg","car2.jpg","car3.jpg",
		"car4.jpg","car5.jpg","car6.jpg","car7.jpg","car8.jpg","car9.jpg","car10.jpg","car11.jpg",
		"car12.jpg","tlo.jpg"};
	/**
	 * Background drawable of the main layout; onPause and onResume recycle its bitmap before
	 * dropping the reference so the decoded image memory is released.
	 */
	BitmapDrawable bitmapDrawable;
	Timer timer;
	MyLocationListener myLocationListener;
	/**
	 * Wrapper used for most reads and writes in this class, including the per-button settings.
	 */
	SharedPreferencesWithSubString preferences;
	/**
	 * Default shared preferences, written directly by the configuration parsing in
	 * downloadNewImages.
	 */
	SharedPreferences preferencesMain;
	DownloadTask downloadTask;

	/**
	 * Read once in onCreate from b_ust_is_list_view; it picks the layout and decides which button
	 * array is used everywhere else.
	 */
	boolean isListView=false;
	/**
	 * Taken from the launch extra; when true, DownloadTask finishes the activity once
	 * downloadNewImages returns.
	 */
	boolean shutDownThisActivity=false;
	/**
	 * When true, downloadNewImages skips all network steps and their error toasts, and onCreate
	 * starts a DownloadSettings run instead.
	 */
	boolean downloadOnlySettingsWithoutRestart=false;
	

	/**
	 * Handles the two local broadcasts from DownloadDataNotificationManager: the show action
	 * displays the parameter text and may click a button automatically, the hide action closes the
	 * view.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(DownloadDataNotificationManager.INTENT_ACTION_SHOW_INFO_ABOUT_DOWNLOADED_PARAMETERS)) {
				String text=intent.getStringExtra("description");
				//Pokazujemy
				InfoAboutDownloadedParametersView.show(MainActivity.this, "Tytul", text, intent.getBooleanExtra("isBlink", false));
				//Automatyczne naklikanie numeru faktury
				if (text.contains("[SKOD]")) {
					
					// szukaj parses the tagged text, and its map holds the value found for [SKOD];
					// if ust_button3_skod equals that value, index 2 is the button that gets
					// clicked.
					String skod = OneRowReport.szukaj(text, false,
							null).map.get("[SKOD]");
					if (isListView) {
						// isSetted limits the automatic click to the first matching button even
						// when several buttons store the same code; blank stored codes never
						// match.
						boolean isSetted=false;
						for (int i = 0; i < buttonsListView.length; i++) {
							String btn = "ust_button" + (i + 1) + "_skod";
							String skodFromPref = preferences.getString(btn, "");
							if (skodFromPref != null
									&& !skodFromPref.trim().equals("")) {
								if (skodFromPref.equals(skod) && !isSetted) {
									// Set before performClick, so the flag is already in place
									// when the click is handled.
									buttonsListView[i].isAutoSaveSKOD=true;
									isSetted=true;
									buttonsListView[i].performClick();
								}
							}
						}
					} else {
						boolean isSetted=false;
						for (int i = 0; i < buttons.length; i++) {
							String btn = "ust_button" + (i + 1) + "_skod";
							String skodFromPref = preferences.getString(btn, "");
							if (skodFromPref != null
									&& !skodFromPref.trim().equals("")) {
								if (skodFromPref.equals(skod) && !isSetted) {
									buttons[i].isAutoSaveSKOD=true;
									isSetted=true;
									buttons[i].performClick();
								}
							}
						}
					}
				}
			}
			// Checked separately from the show action, so an intent is matched against both
			// actions.
			if (intent.getAction().equals(DownloadDataNotificationManager.INTENT_ACTION_HIDE_INFO_ABOUT_DOWNLOADED_PARAMETERS)) {
				InfoAboutDownloadedParametersView.hide(false);
			}
			
		}
	};

	/**
	 * Runs before any view sees the touch, so a touch anywhere in the window resets the idle clock
	 * and restores the brightness that mainTask may have lowered to 0.3; the event is then passed
	 * on unchanged.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		lastAction = new Date();
		WindowManager.LayoutParams lp= getWindow().getAttributes();
		lp.screenBrightness=mainscreenBrightness;
		getWindow().setAttributes(lp);
		return super.dispatchTouchEvent(ev);
	}
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Both preference objects must exist before the launch extras and the layout flag are read
		// below.
		preferences=new SharedPreferencesWithSubString(this);
		preferencesMain= PreferenceManager.getDefaultSharedPreferences(this);
		//Sprawdzenie co wlaczylo
		if (getIntent()!=null) {
			Log.v("MyActivity", "Shutdown activity turn on: "+getIntent().getBooleanExtra("shutdownActivity", false));
			// Each flag keeps its false default unless the launching intent carries the extra.
			if (getIntent().hasExtra("shutdownActivity")) {
				shutDownThisActivity=getIntent().getBooleanExtra("shutdownActivity", false);
			}
			if (getIntent().hasExtra("downloadOnlySettingsWithoutRestart")) {
				downloadOnlySettingsWithoutRestart=getIntent().getBooleanExtra("downloadOnlySettingsWithoutRestart", false);
			}
		}
		
		// The layout and the way buttons are bound both follow this flag, so a change to the
		// setting only takes effect when the activity is created again.
		isListView=preferences.getBoolean("b_ust_is_list_view", false);
		if (isListView) {
			setContentView(R.layout.activity_mainv2);
		} else {
			setContentView(R.layout.activity_main);
		}
		/* Sprawdz czy utworzony obiekt File to katalog */
		File backupSettingsDirectory = new File(Environment.getExternalStorageDirectory().getPath()+"/"+
				getString(R.string.main_directory_name)+"/"+
				"backup_settings");
		// mkdir creates only the last folder, so the backup folder appears only if the main
		// directory already exists.
		if (!backupSettingsDirectory.exists())
			backupSettingsDirectory.mkdir(); //utworzenie folderu
		lastAction = new Date();
		timer=new Timer();
		TimerTask tt = new mainTask();
		// The timer thread fires mainTask every dimInterwal seconds after an initial delay of the
		// same length; onDestroy cancels it.
		timer.scheduleAtFixedRate(tt, dimInterwal*1000, dimInterwal*1000);
		// The brightness is read after the content view is set, so taps later restore the
		// brightness the window had at start.
		mainscreenBrightness = getWindow().getAttributes().screenBrightness;
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// When the activity is launched with this extra, parameter data is fetched either at once
		// or after a delay, as waitAndDownloadNewParameters decides.
		if (getIntent()!=null && getIntent().getBooleanExtra("download_new_data_parameters_info_from_settings_activity", false)) {
			waitAndDownloadNewParameters();	
			Log.v("Nowe", "Nowe. Czy otrzymano: "+
			(getIntent()!=null?"tak":"nie")
			+" i jeśli tak to co "
			);
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Data file in the main folder whose name comes from ust_data_filename, with dane.txt as
		// the default.
		final File droidFile = new File(
				Environment.getExternalStorageDirectory().getPath() + "/"
						+ getString(R.string.main_directory_name) + "/"
						+ preferences.getString("ust_data_filename", "dane.txt"));
		if (droidFile.exists()) {
			try {

				// The limit is a string setting in megabytes: 5 means 5 * 1024 * 1024 = 5,242,880
				// bytes. A non-numeric value ends in the catch below, which only shows a toast.
				long maxSizeFileInMb = Integer.parseInt(preferences.getString(
						"ust_max_file_size", "5"));
				if (droidFile.length() > maxSizeFileInMb * 1024 * 1024) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle("UWAGA!");
					String message = "Został przekroczony maksymalny rozmiar pliku danych ("
							+ maxSizeFileInMb
							+ " MB). Proszę zarchiwizować dane.";
					dialog.setMessage(message);
					// The OK button is the only way out of this dialog that opens
					// ArchivizationDialog.
					dialog.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									//Uruchom archiwizowanie
									new ArchivizationDialog(MainActivity.this).show();
								}
							});

					final AlertDialog alertDialog = dialog.create();
					alertDialog.show();
				}
			} catch (Exception e) {
				ToastMaker.makeText(this,"Niepoprawne dane w ustawieniu \"Maksymalny rozmiar pliku\"", Toast.LENGTH_LONG, false);
			}

		}

		myLocationListener = new MyLocationListener();
		// Each provider receives updates at most every 5000 ms or 5 metres; the same listener is
		// removed in onDestroy.
		List<String> allproviders = locationManager.getAllProviders();
		for (int i = 0; i < allproviders.size(); i++) {
			locationManager.requestLocationUpdates(allproviders.get(i), 5000,
					5, myLocationListener);
		}
		mainWifi = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		// Scan results from startScan below are delivered to this receiver; onPause unregisters it
		// and onResume registers it again.
		receiverWifi = new WifiReceiver(mainWifi, this);
		registerReceiver(receiverWifi, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mainWifi.startScan();
		// Only the image layout binds the static array here, and index i holds the view whose id
		// is imageButton(i+1).
		if (!isListView) {
			buttons[0] = ((NumericImageButton) findViewById(R.id.imageButton1)); 
			buttons[1] = (NumericImageButton) findViewById(R.id.imageButton2);
			buttons[2] = (NumericImageButton) findViewById(R.id.imageButton3);
			buttons[3] = (NumericImageButton) findViewById(R.id.imageButton4);
			buttons[4] = (NumericImageButton) findViewById(R.id.imageButton5);
			buttons[5] = (NumericImageButton) findViewById(R.id.imageButton6);
			buttons[6] = (NumericImageButton) findViewById(R.id.imageButton7);
			buttons[7] = (NumericImageButton) findViewById(R.id.imageButton8);
			buttons[8] = (NumericImageButton) findViewById(R.id.imageButton9);
			buttons[9] = (NumericImageButton) findViewById(R.id.imageButton10);
			buttons[10] = (NumericImageButton) findViewById(R.id.imageButton11);
			buttons[11] = (NumericImageButton) findViewById(R.id.imageButton12);
		}
		//Zaktualizuj date jesli ustawienie "autoupdate" jest wlaczone
		if (preferences.preferences.getBoolean("b_ust_autoupdatedate", false)) {
			// Today's date in yyyy-MM-dd form goes into ust_data, which createFileWithTasks later
			// copies into each Task.
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
			String date=df.format(Calendar.getInstance().getTime());
			preferences.preferences.edit().putString("ust_data", date).commit();
		}
		//Jesli intent nie null i jest "which_button" to znaczy, ze zostalo nacisniete powiadomienie o rejestracji
		//i trzeba otworzyc dialog
		if (getIntent().hasExtra("which_button")) {
			// A registration notification opens the dialog for the button number carried in the
			// extra; getIntent is used here without the null check done above.
			int which=getIntent().getExtras().getInt("which_button");
			new ButtonDialog(this, which, this, false, false).show();
		}
		// Both DownloadSettings runs can start when both conditions hold; they differ only in the
		// last constructor flag.
		if (preferences.getBoolean("b_ust_refresh_kod", false)) {
			new DownloadSettings(preferences.getString("ust_kod", ""), null, this, false, false, false, true).start();
		}
		//Pobieranie ustawien z serwera jesli zezwolenie
		if (downloadOnlySettingsWithoutRestart) {
			new DownloadSettings(preferences.getString("ust_kod", ""), null, this, false, false, false, false).start();
		}
		
	}

	/* W onPause() wyrejestrowujemy odbiorniki (m.in. skanowania sieci Wifi)
	 * i zwalniamy grafiki
	 */
	protected void onPause() {
		// Widgets are told their list data changed each time the activity pauses.
		refreshWidgets();
		unregisterReceiver(receiverWifi);
		final LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(this);
		// Matches the two registrations made in onResume, so no local broadcasts reach the
		// receiver while paused.
		bcManager.unregisterReceiver(mMessageReceiver);
		super.onPause();
		//Zniszczenie kontrolek
		if (!isListView) {
			// Image buttons drop their bitmaps here, and onResume decodes them again from storage.
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].recycleImages();
			}
		}
		if (bitmapDrawable != null) {
			if (!bitmapDrawable.getBitmap().isRecycled()) {
				// The background is detached from the layout before its bitmap is recycled, so the
				// layout never draws a recycled bitmap.
				RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
				mainLayout.setBackgroundDrawable(null);
				bitmapDrawable.getBitmap().recycle();
				bitmapDrawable = null;
			}
		}

	}

	/* W onDestroy() zatrzymujemy timer przyciemniania i nasluch lokalizacji,
	 * uruchomione w onCreate()
	 */
	protected void onDestroy() {
		// Stops the dimming timer and the location updates started in onCreate.
		timer.cancel();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(myLocationListener);
		super.onDestroy();
	}

	/*
	 * Ponowne zarejestrowanie broadcastera
	 */
	protected void onResume() {
		registerReceiver(receiverWifi, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Pictures are reloaded from storage on each resume because onPause recycled them.
		if (isExternalStorageWritable()) {
			for (int i = 0; i < listFiles.length; i++) {
				try {
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" +
							getString(R.string.main_directory_name) + "/" + listFiles[i]);
					// Missing files are skipped, leaving whatever the view already shows.
					if (file.exists()) {

						if (i < buttons.length) {
							if (!isListView) {
								Bitmap b = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath() + "/" +
										getString(R.string.main_directory_name) + "/" + listFiles[i]);

								buttons[i].setImageBitmap(b);
							}
						} else {
							// Wykorzystywane tylko przy tlach

							RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
							// The previous background bitmap is recycled before a new drawable is
							// decoded, so two full-screen bitmaps are not kept at once.
							if (bitmapDrawable != null) {
								if (!bitmapDrawable.getBitmap().isRecycled()) {
									bitmapDrawable.getBitmap().recycle();
								}
								bitmapDrawable = null;
							}
							bitmapDrawable = new BitmapDrawable(getResources(),
									Environment.getExternalStorageDirectory().getPath()+"/"+
											getString(R.string.main_directory_name)+"/"+listFiles[i]);
							if (bitmapDrawable != null) {
								if (!bitmapDrawable.getBitmap().isRecycled())
									mainLayout.setBackgroundDrawable(bitmapDrawable);
							}
							//Ustawienie marginesu jesli widok listy przyciskow
							if (isListView) {
								// -1 is the default and means unset; a stored 8 becomes 8 dp
								// converted to pixels and applied to the left and right, and a
								// non-numeric value is ignored by the empty catch.
								if (!preferences.getString("i_ust_margin_left_right_list_buttons","-1").equals("-1")) {
									try {
										int padding=(int) convertDpToPixel((float) Integer.parseInt
												(preferences.getString("i_ust_margin_left_right_list_buttons","-1")),this);
										Log.v("PADDING", "Ustawiono nowy padding");
										mainLayout.setPadding(padding, mainLayout.getPaddingTop(), padding,
												mainLayout.getPaddingBottom());
									} catch (Exception e) {
									}
								}
								// Same rule for the top and bottom padding, keeping the left and
								// right values set just above.
								if (!preferences.getString("i_ust_margin_top_bottom_list_buttons","-1").equals("-1")) {
									try {
										int padding=(int) convertDpToPixel((float) Integer.parseInt
												(preferences.getString("i_ust_margin_top_bottom_list_buttons","-1")),this);

										mainLayout.setPadding(mainLayout.getPaddingLeft(), padding, mainLayout.getPaddingRight(),
												padding);
									} catch (Exception e) {
									}
								}
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}


		// A new AsyncTask is created on every resume because one AsyncTask instance can be
		// executed only once.
		downloadTask=new DownloadTask();
		downloadTask.execute();
		
		// Any non-empty stored pattern opens the lock dialog over the screen on every resume.
		boolean isPatternOn=(!preferences.getString("ust_lockpattern", "").equals(""));
		if (isPatternOn) {
			new LockPatternDialog(this).show();
		}
		
		boolean isFirstStart=isListView;
		super.onResume();
		final LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(this);
		// The same receiver is registered under two filters, one per action, and onPause removes
		// it once.
		bcManager.registerReceiver(mMessageReceiver, new IntentFilter(DownloadDataNotificationManager.INTENT_ACTION_HIDE_INFO_ABOUT_DOWNLOADED_PARAMETERS));
		bcManager.registerReceiver(mMessageReceiver, new IntentFilter(DownloadDataNotificationManager.INTENT_ACTION_SHOW_INFO_ABOUT_DOWNLOADED_PARAMETERS));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item references are kept in fields because onOptionsItemSelected tells items apart by
		// identity; the icon shows pause while RecorderService runs and play otherwise.
		serviceMenuItem = menu.add("Rejestracja przycisków");
		if (isServiceRunning())
			serviceMenuItem.setIcon(R.drawable.pause);
		else
			serviceMenuItem.setIcon(R.drawable.play);
		serviceMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		lastItemsMenuItem = menu.add("Ostatnie zapisy");
		lastItemsMenuItem.setIcon(R.drawable.history);
		lastItemsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		editMenuItem = menu.add("Edycja");
		editMenuItem.setIcon(R.drawable.pencil);
		editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		reportMenuItem = menu.add("Raport");
		reportMenuItem.setIcon(R.drawable.report);
		reportMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		settingsMenuItem = menu.add("Ustawienia");
		settingsMenuItem.setIcon(R.drawable.settings);
		settingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The checks are independent ifs, and the method returns true for every item, including
		// unknown ones.
		if (item == settingsMenuItem) {
			Intent i = new Intent(this, SettingsTabsActivity.class);
			startActivity(i);
		}
		if (item == reportMenuItem) {
			// A report needs every key in prefList filled, mounted storage and an existing data
			// file, checked in that order, each failure giving its own toast.
			if (checkAllSettingsAreNotEmpty()) {
				if (isExternalStorageWritable()) {
					File file = new File(
							Environment.getExternalStorageDirectory().getPath()+"/"+
									getString(R.string.main_directory_name)+"/"+preferences.getString(
											"ust_data_filename", "dane.txt"));
					if (file.exists()) {
						//Generowanie raportu KPiR
						if (preferences.getString("ust_data_filename", "dane.txt").toLowerCase().contains("kpir")) {
							new ReportKPiRPrepareDataThread(this).start();
						} else {
							new ReportPrepareDataThread(this).start();
						}
					} else {
						ToastMaker.makeText(getApplicationContext(),
								"Nie zapisano jeszcze żadnych danych w pliku " +
										"tekstowym.", Toast.LENGTH_SHORT, true);
					}
				} else {
					ToastMaker.makeText(
							this,
							"Błąd podczas odczytu pliku tekstowego.",
							Toast.LENGTH_SHORT, true);
				}
			} else {
				ToastMaker.makeText(getApplicationContext(), 
						"Zdefiniuj wszystkie pola w głównych ustawieniach.", Toast.LENGTH_SHORT, true);
			}
		}
		if (item == editMenuItem) {
			if (isExternalStorageWritable()) {
				File file = new File(Environment.getExternalStorageDirectory().getPath()+"/"+
						getString(R.string.main_directory_name)+"/"+preferences.getString("ust_data_filename",
								"dane.txt"));
				if (file.exists()) {
					new RowEditorPrepareDataThread(this).start();
				} else {
					ToastMaker.makeText(getApplicationContext(),
							"Nie zapisano jeszcze żadnych danych w pliku tekstowym.",Toast.LENGTH_SHORT, true);
				}
			} else {
				ToastMaker.makeText(this,
						"Błąd podczas odczytu pliku tekstowego.", Toast.LENGTH_SHORT, true);
			}
		}
		if (item == serviceMenuItem) {
			// The icon is switched only after stopService or startService returns without
			// throwing.
			if (isServiceRunning()) {
				try {
					Intent i = new Intent(this, RecorderService.class);
					this.stopService(i);
					serviceMenuItem.setIcon(R.drawable.play);
				} catch (Exception e) {
					e.printStackTrace();
					ToastMaker.makeText(this,
							"Wystapił problem podczas zatrzymywania usługi. Treśc błędu: "
									+ e.getMessage(), Toast.LENGTH_LONG, true);
				}
			} else {
				// The task file is written first and then read back, so the service starts only
				// when at least one button is marked for registration.
				if (!createFileWithTasks()) {
					ToastMaker.makeText(this, "Błąd podczas zapisu pliku z zadaniami.", Toast.LENGTH_LONG, true);
					return true;
				}
				List<Task> list = TaskFileManager
						.readFileWithTasks(getString(R.string.main_directory_name));
				if (list.size() > 0) {
					try {
						Intent i = new Intent(this, RecorderService.class);
						startService(i);
						serviceMenuItem.setIcon(R.drawable.pause);
					} catch (Exception e) {
						e.printStackTrace();
						ToastMaker.makeText(this,
								"Wystapił problem podczas uruchamiania usługi. Treśc błędu: "
										+ e.getMessage(), Toast.LENGTH_LONG, true);
					}
				} else {
					ToastMaker.makeText(this,
							"Nie zdeklarowano żadnych przycisków do rejestracji",
							Toast.LENGTH_SHORT, true);
				}
			}
		}

		if (item == lastItemsMenuItem) {
			new LastItemsPrepareData(this).start();
		}

		if (item.getItemId() == android.R.id.home) {
			String www = preferences.getString("ust_icon_www", "");
			if (!www.equals("")) {
				if (!www.startsWith("http://") && !www.startsWith("https://")) {
					www = "http://" + www;
				}
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(www));
				startActivity(browserIntent);
			} else {
				ToastMaker.makeText(this, "Nie zdefiniowanio adresu www tego skrótu",
						Toast.LENGTH_SHORT, true);
			}
		}

		return true;
	}

	/**
	 * Metoda sluzy do generowania pliku, ktory potem wykorzystany zostanie do
	 * rejestracji z usługi; zwraca false, gdy pliku nie udało się zapisać
	 */
	private boolean createFileWithTasks() {
		// Buttons are numbered 1 to BUTTON_COUNT in the keys; only those with isregister set
		// become Tasks, with number defaulting to the button index and frequency to 5.
		ArrayList<Task> list = new ArrayList<Task>();
		for (int i = 1 ; i <= BUTTON_COUNT ; i++) {
			if (preferences.getBoolean("b_ust_btn" + i + "isregister",
					false) == true) {
				Task task = new Task();
				task.noButton = i;
				task.date = preferences.getString("ust_data", "");
				task.number = preferences.getInt("ust_btn" + i + "number", i);
				task.txt1Button = preferences.getString("ust_btn" + i + "txtI", "");
				task.txt2Button = preferences.getString("ust_btn" + i
						+ "txtII", "");
				task.txt1Settings = ButtonDialog.getField3Text
						(preferences, i);
				task.txt2Settings = ButtonDialog.getField4Text
						(preferences, i);
				task.frequency = preferences.getInt("i_ust_btn" + i
						+ "interwal", 5);
				list.add(task);
			}
		}
		// The result of the write is returned as is, and onOptionsItemSelected stops with a toast
		// when it is false.
		return TaskFileManager
				.writeListTaskToTaskFile(list, getString(R.string.main_directory_name));
	}

	/**
	 * This function will download new images
	 */
	public void downloadNewImages() {
		/* Check if external storage writable */
		if (isExternalStorageWritable() && isOnline() && !downloadOnlySettingsWithoutRestart) {
			// Runs on the DownloadTask background thread, so every UI change below is posted
			// through runOnUiThread.
			File catFile = new File(Environment.getExternalStorageDirectory() + "/" +
					getString(R.string.main_directory_name));
			if (!catFile.exists()) {
				/* Create main directory */
				catFile.mkdir();
			}

			InputStream is = null;
			// Server configuration is fetched only while no ust_kod is stored; the file requested
			// is the code from resources plus .cfg.
			if (preferences.getString("ust_kod", null) == null
					|| preferences.getString("ust_kod", null).equals("")) {
				try {
					String code = getString(R.string.main_code);
					String www = "www.dataserver.example/dane";
					if (www.lastIndexOf("/") != www.length() - 1) {
						www += "/";
					}
					URL urlConfig = new URL("https://" + www + code + ".cfg");
					BufferedReader in = null;
					try {
						in = new BufferedReader(new InputStreamReader(urlConfig.openStream()));
					} catch (IOException e) {
						// On a connection error the toast depends on whether a spare server
						// address is set, and only then is a second attempt made against that
						// address.
						runOnUiThread(new Runnable() {
							public void run() {
								if (preferences.getString("ust_spare_server_address", "").equals("")) {
									ToastMaker.makeText(MainActivity.this, "Błąd połączenia z serwerem. Nie pobrano ustawień z pliku",
											Toast.LENGTH_LONG, false);
								} else {
									ToastMaker.makeText(MainActivity.this, "AWARYJNE POBIERANIE\nBłąd połączenia z serwerem. Uruchomiono awaryjne pobieranie ustawień",
											Toast.LENGTH_LONG, true);
								}
							}
						});
						//Pobieranie ustawien awaryjnych jesli zdefiniowane
						if (!preferences.getString("ust_spare_server_address", "").equals("")) {
							www = preferences.getString("ust_spare_server_address", "");
							if (www.lastIndexOf("/") != www.length() - 1) {
								www += "/";
							}
							urlConfig = new URL("https://"+ www + code + ".cfg");
							try {
								in = new BufferedReader(new InputStreamReader(urlConfig.openStream()));
							} catch (IOException e1) {
								runOnUiThread(new Runnable() {
									public void run() {
										ToastMaker.makeText(MainActivity.this, "Błąd awaryjnego połączenia z serwerem. Nie pobrano ustawień z pliku",
												Toast.LENGTH_LONG, true);
									}
								});
							}
						}
					}

					// in stays null when both servers fail, and the parsing is skipped.
					if (in != null) {
						String line;
						while ((line = in.readLine()) != null) {
							// Each line is key;value. Lines that are empty or contain # anywhere
							// are skipped. The checks run in order, so a key containing number is
							// stored as an int even when it starts with b or i.
							if (!line.equals("") && !line.contains("#")) {
								final String [] splitData = line.split(";");
								if (splitData[0].contains("number")) {
									if (splitData.length>1) {
										// A non-integer value throws out to the outer catch, which
										// stops the parsing of the remaining lines and shows the
										// fallback toast.
										preferencesMain.edit().putInt(splitData[0], Integer.parseInt(splitData[1]))
												.commit();
									} else {
										preferencesMain.edit().putInt(splitData[0], hideValue)
												.commit();
									}
								} else if (splitData[0].startsWith("b")) {
									if (splitData.length>1) {
										// Only the exact value 1 gives true; 0, yes or true all
										// give false.
										preferencesMain.edit().putBoolean(splitData[0], splitData[1].equals("1"))
												.commit();
									}
								} else if (splitData[0].startsWith("i")) {
									if (splitData.length>1) {
										try {
											// A leading ! marks the field disabled: i_x;!10 stores
											// i_xdisabled=true and i_x=10, while i_x;10 stores
											// false and 10. A parse error here only skips that
											// line.
											if (splitData[1].startsWith("!")) {
												splitData[1] = splitData[1]
														.substring(1);
												preferencesMain.edit().putBoolean(
														splitData[0] + "disabled", true).commit();
												preferencesMain.edit().putInt(splitData[0],
														Integer.parseInt(splitData[1]))
														.commit();
											} else {
												preferencesMain.edit().putBoolean(
														splitData[0] + "disabled", false).commit();
												preferencesMain.edit().putInt(splitData[0],
														Integer.parseInt(splitData[1]))
														.commit();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} else {
									if (splitData.length>1) {
										// The quoted sequence '.,' stands for a semicolon inside a
										// value, since ; separates key from value; a'.,'b is
										// stored as a;b.
										preferencesMain.edit().putString(splitData[0],
												splitData[1].replace("'.,'", ";")).commit();
									} else {
										preferencesMain.edit().putString(splitData[0],
												"")
												.commit();
									}
								}
							}
						}
						in.close();
					}
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							ToastMaker.makeText(
									MainActivity.this,
									"AWARYJNE POBIERANIE\nWystąpił błąd pobierania z dataserver.example - nastąpi awaryjne pobieranie plików z innego źródła",
									Toast.LENGTH_LONG, true);
						}
					});
				}
			}
			/* Download image to main directory */
			int version = 0;
			// Each non-empty line overwrites version, so the last one wins; a single empty line, a
			// parse error or a network error marks the version unusable and skips the image
			// downloads.
			boolean correctParseVersion = true;
			try {
				String www = preferences.getString("ust_www", "www.dataserver.example/dane");
				if (www.lastIndexOf("/") != www.length() - 1) {
					www += "/";
				}
				URL url = new URL("http://" + www + "version.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String line;
				while ((line = in.readLine()) != null) {
					if (!line.equals("")) {
						version = Integer.parseInt(line);
					} else {
						correctParseVersion = false;
					}
				}
				in.close();
			} catch (Exception e) {
				correctParseVersion = false;
			}

			boolean isChanged = false;
			// Images are fetched only for a strictly newer version, for example a server value of
			// 4 against a stored 3.
			if (version > preferences.getInt("i_ust_version_images", 0)
					&& correctParseVersion) {
				// Becomes false only when a download throws; a non-200 response throws nothing and
				// still counts as saved.
				boolean isAllSave = true;

				for (int j = 0; j < listFiles.length; j++) {
					HttpURLConnection c = null;
					OutputStream output = null;
					URL url;
					try {
						Log.e("Download", "Rozpoczynanie pobierania pliku "+ listFiles[j]);
						String www = preferences.getString("ust_www", "");
						// ust_www without a trailing slash gets one, so host/dir becomes host/dir/
						// and the request goes to host/dir/car1.jpg over http.
						if (www.lastIndexOf("/") != www.length() - 1) {
							www += "/";
						}
						url = new URL("http://" + www + listFiles[j]);
						c = (HttpURLConnection) url.openConnection();
						c.connect();
						Log.e("Download", "Połaczono " + listFiles[j]);
						// Only a 200 response writes the file, which is streamed in 4 KB chunks
						// and overwrites the old copy.
						if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
							Log.e("Download", "Kod ok " + listFiles[j]);
							is = c.getInputStream();
							output = new FileOutputStream(Environment.getExternalStorageDirectory ()
									.getPath() + "/" + getString(R.string.main_directory_name) + "/" +
									listFiles[j]);

							byte[] buffer = new byte[1024 * 4 /*4 kB*/];
							int bufferLength = 0;
							while ((bufferLength = is.read(buffer)) != -1) {
								output.write(buffer, 0, bufferLength);
							}
							Log.e("Download", "Pobrano" + listFiles[j]);
						}
						Log.e("Download", "KONIEC " + listFiles[j]
								+ c.getResponseCode() + "url: " + url.toString());

					} catch (Exception e) {
						isAllSave = false;
						e.printStackTrace();
						Log.e("Download", "Nie udało się pobrać pliku "
								+ listFiles[j]);
					} finally {
						// Streams are closed and the connection dropped whether or not the
						// download succeeded; close errors are ignored.
						try {
							if (is != null)
								is.close();
							if (output != null)
								output.close();
						} catch (Exception ex) {
						}
						if (c != null)
							c.disconnect();
					}
				}

				// Pobieramy wersje big

				for (int j = 0; j < listFilesBig.length; j++) {
					// Same download steps for the large variants; a failure here also keeps the
					// stored version from advancing.
					HttpURLConnection c = null;
					OutputStream output = null;
					URL url;
					try {
						Log.e("Download", "Rozpoczynanie pobierania pliku "+ listFilesBig[j]);
						String www = preferences.getString("ust_www", "");
						if (www.lastIndexOf("/") != www.length() - 1) {
							www += "/";
						}
						url = new URL("http://" + www + listFilesBig[j]);
						c = (HttpURLConnection) url.openConnection();
						c.connect();
						Log.e("Download", "Połaczono " + listFilesBig[j]);
						if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
							Log.e("Download", "Kod ok " + listFilesBig[j]);
							is = c.getInputStream();
							output = new FileOutputStream(Environment.getExternalStorageDirectory
									().getPath() + "/" + getString(R.string.main_directory_name) +
									"/" + listFilesBig[j]);

							byte[] buffer = new byte[1024 * 4 /*4 kB*/];
							int bufferLength = 0;
							while ((bufferLength = is.read(buffer)) != -1) {
								output.write(buffer, 0, bufferLength);
							}
							Log.e("Download", "Pobrano" + listFilesBig[j]);
						}
						Log.e("Download", "KONIEC " + listFilesBig[j]
								+ c.getResponseCode() + "url: " + url.toString());

					} catch (Exception e) {
						isAllSave = false;
						e.printStackTrace();
						Log.e("Download", "Nie udało się pobrać pliku "
								+ listFilesBig[j]);
					} finally {
						try {
							if (is != null)
								is.close();
							if (output != null)
								output.close();
						} catch (Exception ex) {
						}
						if (c != null)
							c.disconnect();
					}
				}
				// The new version is stored only after every file has succeeded, so a partial run
				// is tried again on the next resume.
				if (isAllSave) {
					isChanged = true;
					preferences.edit().putInt("i_ust_version_images", version)
							.commit();
				}
			}

			String reportsWww = preferences.getString("ust_www", "www.dataserver.example/dane");
			if (reportsWww.lastIndexOf("/") != reportsWww.length() - 1) {
				reportsWww += "/";
			}
			// Each button can name a report pattern file and a thermal-print pattern file; both
			// are requested from the same base path, and the names are passed to FileDownloader as
			// stored, even when empty.
			for (int i = 1; i <= BUTTON_COUNT; i++) {
				FileDownloader.DownloadReportFile(preferences.getString("ust_btn"+ i
						+ "patternfilereport", ""), reportsWww, this);
				FileDownloader.DownloadReportFile(preferences.getString("ust_btn"+ i
						+ "patternthermalprintfilereport", ""), reportsWww, this);
			}

			try {
				String www = preferences.getString("ust_www", "www.dataserver.example/dane");
				// Template file name comes from a setting, with kpir_wzor.html as the default, and
				// is saved under the same name in the main folder.
				String kpirFilename=preferences.getString("ust_kpir_pattern_filename","kpir_wzor.html");
				if (www.lastIndexOf("/") != www.length() - 1) {
					www += "/";
				}
				URL url = new URL("http://" + www + kpirFilename);
				File kpirDirectory = new File(Environment.getExternalStorageDirectory().getPath()+"/"+
						getString(R.string.main_directory_name));
				File file = new File(Environment.getExternalStorageDirectory().getPath()+"/"+
						getString(R.string.main_directory_name)+"/"+kpirFilename);
				if (!isInsideDirectory(kpirDirectory, file)) {
					throw new IOException("Niepoprawna nazwa pliku wzoru KPiR: " + kpirFilename);
				}
				/* Open a connection to that URL. */
				URLConnection ucon = url.openConnection();


				/*
				 * Define InputStreams to read from the URLConnection.
				 */
				InputStream isKPiR = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(isKPiR);

				/*
				 * Read bytes to the Buffer until there is nothing more to read(-1).
				 */
				ByteArrayBuffer baf = new ByteArrayBuffer(5000);
				// The whole body is buffered in memory before the file is opened, so a failed read
				// leaves the existing template untouched.
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				bis.close();

				/* Zapisz pobrane bajty do pliku. */
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(baf.toByteArray());
					fos.flush();
				} finally {
					fos.close();
				}
			} catch (Exception ex) {
			}

			// Views are refreshed only when a full image set was saved, and on the UI thread
			// because views may only be changed there.
			if (isChanged) {
				/** Odśwież grafiki **/
				runOnUiThread(new Runnable() {
					public void run() {
						// refresh buttons
						for (int i = 0; i < listFiles.length; i++) {
							try {
								// In list view the first twelve files go to buttonsListView
								// entries that exist; in image view each existing file is decoded
								// again after the old bitmaps are recycled, and the thirteenth
								// becomes the background.
								if (isListView && i<buttons.length) {

									if (buttonsListView[i]!=null) {
										Bitmap bitmap=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
												.getPath()+"/"+getString(R.string.main_directory_name)
												+"/"+listFiles[i]);
										buttonsListView[i].setImageBitmap(bitmap);
									}
								} else {
									//Test czy istnieje
									File fileModify = new File(Environment
											.getExternalStorageDirectory()
											.getPath()
											+ "/"
											+ getString(R.string.main_directory_name)
											+ "/" + listFiles[i]);
									if (fileModify.exists()) {
										if (i < buttons.length) {
											buttons[i].recycleImages();
											System.gc();
											Bitmap bitmap = BitmapFactory
													.decodeFile(Environment
															.getExternalStorageDirectory()
															.getPath()
															+ "/"
															+ getString(R.string.main_directory_name)
															+ "/"
															+ listFiles[i]);
											buttons[i].setImageBitmap(bitmap);
										} else {
											final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
											bitmapDrawable=new BitmapDrawable(getResources(), Environment
													.getExternalStorageDirectory()
													.getPath()+"/"+getString(R.string.main_directory_name)+"/"+listFiles[i]);
											mainLayout.setBackgroundDrawable(bitmapDrawable);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});
			}
		} else {
			// Chooses between the offline and the storage message by checking the connection again
			// on the UI thread.
			if(!downloadOnlySettingsWithoutRestart) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (!isOnline()) {
							ToastMaker.makeText(getApplicationContext(), "Brak połączenia z Internetem.",
									Toast.LENGTH_SHORT,
									false);
						} else {
							ToastMaker.makeText(getApplicationContext(), "Nie można zapisywać do pamięci " +
											"zewnętrznej - upewnij się, że pamięc zewnętrzna jest zainstalowana w urządzeniu.",
									Toast.LENGTH_SHORT,
									false);
						}

					}
				});
			}
		}
		// The parameters file is checked whether or not the network steps above ran.
		File parametersFile=new File(Environment.getExternalStorageDirectory().getPath() + "/" +
				getString(R.string.main_directory_name) + "/" +DownloadFieldDataFromServerMechanism.filename);
		if (parametersFile.exists()) {
			//Rozpocznij ogloszenie powiadomienia
			String strText = "";
			try {
				InputStream filepar = new FileInputStream(
						Environment.getExternalStorageDirectory()
								.getPath()
								+ "/"
								+ getString(R.string.main_directory_name)
								+ "/"
								+ DownloadFieldDataFromServerMechanism.filename);

				BufferedReader in = new BufferedReader(new InputStreamReader(
						filepar));
				String line;
				while ((line = in.readLine()) != null) {
					// Lines containing the mechanism's special character are left out, and the
					// rest are joined without any separator.
					if (!line.equals("")
							&& !line.contains(DownloadFieldDataFromServerMechanism.specialcharacter)) {
						strText += line;
					}
				}
				in.close();
				filepar.close();
				DownloadDataNotificationManager.showNotifAboutDownloadedData(this, "Dostępne są dane do parametrów.", strText.replace("\n", " "), false);
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppMsg.makeText(MainActivity.this, "Problem z odczytem pliku z danymi parametrów." , AppMsg.STYLE_ALERT).show();
					}
				});
			}
		} else {
			// With no parameters file, the reset flag is cleared and a new fetch is started.
			preferences.edit().putBoolean("b_ust_reset_file_with_parameters_download", false).commit();
			DownloadFieldDataFromServerMechanism mechanism=new DownloadFieldDataFromServerMechanism(this);
			mechanism.start();
		}

		refreshWidgets();
	}

	/**
	 * Asks every placed TUITWidget to reload its listView1 collection; with no widgets placed the
	 * loop does nothing.
	 */
	public void refreshWidgets() {
		AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(getApplication());

		int widgetIds[] = appWidgetManager
				.getAppWidgetIds(new ComponentName(getApplication(),
						TUITWidget.class));

		for (int widgetId : widgetIds) {
			Log.v("ID_Widget",""+widgetId);
			appWidgetManager.notifyAppWidgetViewDataChanged(widgetId,R.id
					.listView1);
		}
	}
	/*
	 * Zadanie uruchamiane co dimInterwal sekund. Jesli od ostatniego dotkniecia
	 * ekranu minelo dimInterwal minut, przyciemnia ekran.
	 */
	private class mainTask extends TimerTask {
		Task task;
		public mainTask() {}
		public void run() {
			// The timer runs on its own thread, so the window change is posted to the UI thread.
			MainActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Calendar last=Calendar.getInstance();
					last.setTime(lastAction);
					Calendar now=Calendar.getInstance();
					now.setTime(new Date());
					// A last touch at 10:00:00 plus 2 minutes gives 10:02:00; the first tick after
					// that sets brightness 0.3, and each later tick sets it again until a touch
					// resets lastAction.
					last.add(Calendar.MINUTE,dimInterwal);
					if (last.before(now)) {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.screenBrightness = 0.3F;
						getWindow().setAttributes(lp);
					}
				}
			});
		}
	}
	/**
	 * isBlink selects an immediate fetch; otherwise the fetch is scheduled after
	 * ust_period_download_new_parameters minutes, so 5 gives 5 * 1000 * 60 = 300000 ms. The
	 * notification is hidden in both cases, and a non-numeric period throws NumberFormatException.
	 */
	public void waitAndDownloadNewParameters() {
		Log.v("TEST", "waitAnd...");
		if (DownloadDataNotificationManager.isBlink) {
			//Pobierz od razu i wyłacz powiadomienie
			Log.v("TEST", "waitAnd blink");
			DownloadDataNotificationManager.hideNotif(this);
			DownloadFieldDataFromServerMechanism mechanism=new DownloadFieldDataFromServerMechanism(this);
			mechanism.start();
		} else {
			DownloadDataNotificationManager.hideNotif(this);
			Log.v("TEST", "waitAnd not blink");
			//Pobierz za czas zwiazany z ustawieniem
			TimerTask tt = new TimerTask() {
				public void run() {
					DownloadFieldDataFromServerMechanism mechanism=new DownloadFieldDataFromServerMechanism(MainActivity.this);
					mechanism.start();
				}
			};
			// Each call creates its own Timer and thread for this one-shot task.
			Timer t=new Timer();
			int minutes=Integer.parseInt(preferences.getString("ust_period_download_new_parameters", "5"));
			Log.v("Download", "Time: "+minutes);
			t.schedule(tt, minutes*1000*60);
		}
		
	}
	/**
	 * Compares canonical paths with a separator added to the base: for base /s/app the prefix is
	 * /s/app/, so /s/app/kpir.html passes while /s/app2/x and /s/app itself fail.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Only MEDIA_MOUNTED counts as writable; storage mounted read-only returns false.
	 */
	public boolean isExternalStorageWritable() {
		boolean isWritable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			isWritable = true;
		} else {
			isWritable = false;
		}
		return isWritable;
	}

	/**
	 * Every entry is checked even after one fails; a null value is logged, a value of only spaces
	 * counts as empty, and any exception while reading also fails the check.
	 */
	private boolean checkAllSettingsAreNotEmpty() {
		boolean canProceed = true;
		for (int i = 0; i < prefList.length; i++) {
			try {
				if (preferences.getString(prefList[i], null) == null) {
					Log.v("TAG", "Coś nie tak z " + prefList[i]);
					canProceed = false;
				} else if (preferences.getString(prefList[i], null).trim().equals("")) {
					canProceed = false;
				}
			} catch (Exception e) {
				Log.v("TAG","Coś nie tak z " + prefList[i] + " " + e.getMessage());
				canProceed = false;
			}
		}
		return canProceed;
	}

	/**
	 * Preferences that must be filled in before generating a report.
	 */
	public static final String[] prefList = new String[] { "ust_login",
			"ust_kod",
			"ust_data",
			"ust_email",
			"ust_www",
			"ust_txt1",
			"ust_txt2",
			"ust_txt5",
			"ust_txt6",
			"ust_header1",
			"ust_header2",
			"ust_header3",
			"ust_header4",
			"ust_header5",
			"ust_header6",
			"ust_liczbawierszynastrone",
			"ust_nrkolumnyzsumowaniem",
			"ust_liczbaporzadkowa" };

	/**
	 * Scans the running services and returns true when any has the RecorderService class name,
	 * compared as a string.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("pl.galrirex.service.RecorderService".equals(service.service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This function returns true if user is connected to the Internet
	 */
	public boolean isOnline() {
		// A network that is still connecting already counts as online; no active network gives
		// false.
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * This function returns true if user is connected to the Internet
	 */
	public static boolean isOnline(Context context) {
		// Same check as the instance method, for callers that only hold a Context.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	//W tej funkcji obsługiwany jest powrót ze skanera kodów
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Delegates to the shared static handler so this activity and PopUpActivity treat results
		// the same way.
		relayActivityResult(this, requestCode, resultCode, intent);
	}

	// Also PopUpActivity's: the scanner's and the camera's results go to the open form as local broadcasts.
	static void relayActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		// A non-null result means the request belonged to the scanner; a cancelled scan has null
		// contents and sends nothing. The photo request code is checked only when the result is
		// not the scanner's.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode,
				resultCode, intent);
		if (scanningResult != null) {
			//Informacja ze znaleziono kod
			String scanContent = scanningResult.getContents();
			if (scanContent != null) {
				Intent data=new Intent(ButtonDialog.INTENT_ACTION_SCAN_CODE);
				String scanFormat = scanningResult.getFormatName();

				data.putExtra("format", scanFormat);
				data.putExtra("readCode", scanContent);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(data);
				
			}
		} else if (requestCode==FotoDialog.TAKE_PHOTO_CODE) {
			// 33 - powrot z aparatu (TAKE_PHOTO_CODE)
			Log.v("AUTOFOTO","OTRZYMANO TAKE_PHOTO_CODE");
			SimpleLogger.log(activity, "OTRZYMANO TAKE_PHOTO_CODE");
			Intent data=new Intent(ButtonDialog.INTENT_ACTION_SHOOT_FOTO);
			// isOk tells the receiver whether the camera returned RESULT_OK or was cancelled.
			data.putExtra("isOk", resultCode==MainActivity.RESULT_OK);
			LocalBroadcastManager.getInstance(activity)
					.sendBroadcast(data);
			Log.v("AUTOFOTO","TAKE_PHOTO_CODE: WYSLANO BROADCAST INTENT_ACTION_SHOOT_FOTO");
			SimpleLogger.log(activity, "TAKE_PHOTO_CODE: WYSLANO BROADCAST INTENT_ACTION_SHOOT_FOTO");
			//AUTOEMAIL
			Log.v("AUTOEMAIL","Nadano broadcast");
		}
	}
	
	/**
	 * Scales by density against the 160 dpi baseline: 8 dp on a 320 dpi screen gives 8 * 2 = 16
	 * pixels.
	 */
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	private class DownloadTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Runs downloadNewImages off the UI thread and then closes the activity when it was
		 * launched only for this download.
		 */
		protected Object doInBackground(Object... message) {
			Log.v("DOWNLOAD", "Pobieranie ustawien, grafik itp rozpoczete");
			downloadNewImages();
			Log.v("DOWNLOAD", "Pobrano ustawien, grafik itp rozpoczete, sprawdzanie czy do zaqmkniecia: "+shutDownThisActivity);
			if (shutDownThisActivity) {
				Log.v("DOWNLOAD", "Zamknięcie MainActivity");
				MainActivity.this.finish();
			}
			return true;
		}

	}
	/**
	 * Strips a single leading !, so !10 becomes 10 and !!x becomes !x; other strings are returned
	 * unchanged.
	 */
	public static String getStringWithoutWykrzyknik(String string) {
		if (string.startsWith("!")) {
			string=string.substring(1);
		}
		return string;
	}

}
