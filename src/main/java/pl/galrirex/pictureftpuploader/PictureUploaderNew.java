/*
 * Uploads one picture file to the FTP server on a background thread, falling back to a second
 * server when the first connection, login or directory change fails. Before uploading it waits for
 * the file to reach at least two bytes, and after uploading it sends the file again until the size
 * reported by the server matches the local length. Any failure, or having no network, appends the
 * file and its server directory as an entry in a queue file. After each verified upload the first
 * queued entry is removed and handed to a new uploader thread, so queued pictures are sent one
 * after another along a chain of threads.
 */
package pl.galrirex.pictureftpuploader;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.File;
import java.util.ArrayList;

import pl.galrirex.tools.FileAccessSynchronized;
import pl.galrirex.tools.FtpConfiguration;
import pl.galrirex.tools.ToastMaker;
import pl.galrirex.tuit.MainActivity;
import pl.galrirex.tuit.R;
import pl.galrirex.tuit.SharedPreferencesWithSubString;

public class PictureUploaderNew extends Thread {

	/**
	 * Queue file name inside the app's main directory on external storage; each entry is written
	 * as filePath;pathOnServer.
	 */
	public static final String FILE_WITH_QUEUE_IMAGES_TO_SEND = "images_queue.bak";

	Context context;
	String filePath;
	String pathOnServer;
	
	SharedPreferencesWithSubString pref;
	
	/**
	 * Leaves pathOnServer null, so run reads the directory from the ust_path_pictures_on_server
	 * preference.
	 */
	public PictureUploaderNew(String filePath, Context context) {
		this.filePath=filePath;
		this.context = context;
		this.pref = new SharedPreferencesWithSubString(context);
	}

	/**
	 * A non-null pathOnServer, even "", is used as given and the preference is not read; queued
	 * entries are restarted through this constructor.
	 */
	public PictureUploaderNew(String filePath,String pathOnServer, Context context) {
		this.filePath=filePath;
		this.context = context;
		this.pathOnServer = pathOnServer;
		this.pref = new SharedPreferencesWithSubString(context);
	}
	
	@Override
	public void run() {

		if(pathOnServer==null){
			this.pathOnServer = pref.getString("ust_path_pictures_on_server",null);
		}
		
		if (MainActivity.isOnline(context)) {
			FTPClient ftpclient = null;
			try {

				// Backslashes become slashes before the path is joined to the server root, so
				// "a\b" is used as "a/b".
				if(pathOnServer==null) pathOnServer="";
			    pathOnServer = pathOnServer.replace("\\","/");

				ftpclient = new FTPClient();
				ftpclient.setType(FTPClient.TYPE_BINARY); 
				try {

					ftpclient.connect(FtpConfiguration.FTP_HOST);

					ftpclient.login(FtpConfiguration.FTP_LOGIN, FtpConfiguration.FTP_PASS);

					ftpclient.changeDirectory(FtpConfiguration.FTP_PATH_TO_ROOT+pathOnServer);
				} catch (Exception e) {

					e.printStackTrace();
					// Toasts are posted through a Handler on the main Looper because run executes
					// on this background thread.
					new Handler(Looper.getMainLooper())
							.post(new Runnable() {
								@Override
								public void run() {
									ToastMaker
											.makeText(
													context,
													"AWARYJNY SERWER\nBłąd połączenia z serwerem. Próba połączenia z serwerem zapasowym",
													Toast.LENGTH_SHORT, false);
								}
							});
					
					// probuj polaczyc sie z NAS
					if(ftpclient.isConnected()){
						ftpclient.disconnect(true);
					}

					// Errors from the fallback server are not caught here, so they reach the outer
					// catch and the picture is queued.
					ftpclient.connect(FtpConfiguration.FTP_HOST_NAS);

					ftpclient.login(FtpConfiguration.FTP_LOGIN_NAS,
							FtpConfiguration.FTP_PASS_NAS);

					ftpclient
							.changeDirectory(FtpConfiguration.FTP_PATH_TO_ROOT_NAS+pathOnServer);
				}

				File f = new File(filePath);

				if(f.exists()){
					// czekaj az plik zostanie zapisany na dysku
					int retryCountWhenFileEmpty = 0;
					// Polls every 2 s while the file is under two bytes; after the seventh sleep
					// retryCountWhenFileEmpty reaches 7, so after about 14 s the connection is
					// closed and the outer catch queues the picture.
					while(f.length()<2){
						Thread.sleep(2000);

						retryCountWhenFileEmpty++;
						if(retryCountWhenFileEmpty>6){
							ftpclient.disconnect(true);
							throw new Exception(
									"Plik do wysłania posiada wielkosc = 0!");
						}
					}
					
					ftpclient.upload(f);

					Thread.sleep(1000);
					
					// fileSize looks up the name in the current server directory; each mismatch
					// sleeps 2 s and uploads again, and once counter passes 6, after seven
					// repeated uploads, it disconnects and throws into the outer catch.
					int counter = 0;

					// ponawiaj wysylanie, dopoki rozmiar na serwerze sie nie zgadza
					while(ftpclient.fileSize(f.getName()) != f.length()){
						Thread.sleep(2000);
						ftpclient.upload(f);
						counter++;
						if(counter>6){
							ftpclient.disconnect(true);
							throw new Exception(
									"Plik na serwerze nie został przesłany poprawnie, pomimo 5 prób wysłania!");
						}
					}

					ftpclient.disconnect(true);

					// Queue draining starts only after a verified upload, so pictures stay queued
					// while the server cannot be reached.
					checkAndRunSendImagesInQueue();
					
				}else{
					// A missing local file is reported with a toast but is not added to the queue.
					new Handler(Looper.getMainLooper())
						.post(new Runnable() {
						@Override
						public void run() {
							ToastMaker
									.makeText(
											context,
											"Zdjęcie do przesłania na serwer nie istnieje.",
											Toast.LENGTH_LONG, false);
						}
					});
				}
				
				
			} catch (Exception e) {

				e.printStackTrace();

				if(pathOnServer==null) pathOnServer="";
				// dodaj zdjecie do kolejki
				addImageToQueue(filePath,pathOnServer);

				e.printStackTrace();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						ToastMaker
								.makeText(
										context,
										"Nie można przesłać zdjęcia na serwer. Zdjęcie zostało dodane do kolejki."
										, Toast.LENGTH_LONG, true);
					}
				});

			}

		} else {


            if(pathOnServer==null) pathOnServer="";
			
			// dodaj zdjecie do kolejki
			addImageToQueue(filePath,pathOnServer);
			
			
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ToastMaker
							.makeText(
									context,
									"Nie można przesłać zdjęcia na serwer. Zdjęcie zostało dodane do kolejki."
									, Toast.LENGTH_LONG, true);
				}
			});

		}
	}
	
	/**
	 * synchronized locks only this instance, while each upload runs in its own instance; the queue
	 * file itself is reached through the FileAccessSynchronized singleton.
	 */
	private synchronized void addImageToQueue(String filePath,String pathOnServerToImage){
		File fileWithNamesOfImage = new File(
				Environment.getExternalStorageDirectory().getPath() + "/"
						+ context.getString(R.string.main_directory_name) + "/"+FILE_WITH_QUEUE_IMAGES_TO_SEND);
		FileAccessSynchronized.getInstance()
			.appendToFile(fileWithNamesOfImage.getAbsolutePath(), filePath+";"+pathOnServerToImage);
	}
	
	
	private synchronized void checkAndRunSendImagesInQueue(){
		Log.v("UPLOAD_IMAGE","ZDJECIE Z QUEUE1");
		File fileWithNamesOfImage = new File(
				Environment.getExternalStorageDirectory().getPath() + "/"
						+ context.getString(R.string.main_directory_name) + "/"+FILE_WITH_QUEUE_IMAGES_TO_SEND);
		ArrayList<String> images = FileAccessSynchronized.getInstance()
					.readFileLineByLine(fileWithNamesOfImage.getAbsolutePath());
		
		// An empty queue or a blank first line ends the chain of uploads.
		if(images.size()>0){
			if(images.get(0).trim().equals("")){
				return;
			}else{
				Log.v("UPLOAD_IMAGE","ZDJECIE Z QUEUE2");
				// zapisz do pliku liste zdjec bez pierwszego zdjecia
				String listOfImages = "";
				for(int i=1;i<images.size();i++){
					listOfImages += images.get(i)+"\n";
				}
				// The rest of the queue is written back before the first entry is started, so that
				// entry is no longer in the file; if its upload fails it is appended again at the
				// end.
				FileAccessSynchronized.getInstance()
						.writeToFile(fileWithNamesOfImage.getAbsolutePath(), listOfImages);
				
				Log.v("UPLOAD_IMAGE","ZDJECIE Z QUEUE3");
				// wyslij 1. zdjecie z listy
				String data = images.get(0);
				// Limit -1 keeps a trailing empty field, so "/x.jpg;" splits into "/x.jpg" and ""
				// and is uploaded to the server root path; entries that split into any other
				// number of fields are dropped, since they were already removed from the file.
				String tab[] = data.split(";", -1);

				if(tab.length==2){
					Log.v("UPLOAD_IMAGE","ZDJECIE Z QUEUE4");
					new PictureUploaderNew(tab[0],tab[1],context).start();
				}
			}
		}
	}

}
