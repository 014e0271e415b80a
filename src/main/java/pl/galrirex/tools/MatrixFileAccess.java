/*
 * Reads and writes fixed-position fields in text files treated as a character matrix, where a row
 * is a line and a column is a 1-based character offset. A file name containing the server marker
 * substring is fetched over HTTP and written back by FTP upload. Any other name is a file under
 * the app's main directory on external storage, guarded by a canonical path check. Both
 * readMatrixValue and writeToMatrixFileValue load the whole file as newline-terminated lines,
 * validate row and column, and the writer rebuilds the full text and stores it the same way it was
 * read.
 */
package pl.galrirex.tools;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.galrirex.tuit.R;
import pl.galrirex.tuit.SharedPreferencesWithSubString;

public class MatrixFileAccess {
	/**
	 * Supplies the resource string for the main directory and the cache directory used for FTP
	 * uploads.
	 */
	Context context;
	SharedPreferencesWithSubString pref;

	public MatrixFileAccess(Context cc) {
		context = cc;
		pref = new SharedPreferencesWithSubString(context);
	}

	public String readMatrixValue(String file_name, int row, int colmn,
			int length) throws Exception {

		String dataString = null;
		// writeToMatrixFileValue uses the same substring test, so reads and writes of one name
		// always go to the same place.
		if (file_name.contains("vendor.example")) {
			// jeśli istnieje to jest na serwerze - na razie zostawiamy takie
			// proste kryterium

			dataString = readMatrixWebFileToString(file_name);

		} else {
			// jeśli nie istnieje tutaj, to jest lokalny

			dataString = readMatrixLocalFileToString(file_name);
			
		}

		// Only the web read returns null, when the HTTP status is 300 or above; local read
		// failures throw instead.
		if (dataString == null) {
			throw new Exception("Plik z danymi nie został odnaleziony.");
		}

		// spreparujmy dane do przetworzenia. dzielimy na wiersze i wkańcu zrobimy
		// z tego macierz
		String[] splitedLines = dataString.split("\n");

		// wiemy co to kolumna i wiersz - zworzymy sprawdzanie matrycy oraz
		// wyciaganie z niej wartosci
		if (row < 1 || splitedLines.length < row) {
			// Rows come from String.split, which drops trailing empty strings, so blank lines at
			// the end of the file are not addressable rows.
			throw new Exception("W wskazanym pliku nie istnieje wiersz " + row
					+ ".");
		} else {
			// wyciagnij wiersz o indeksie
			String selectedLine = splitedLines[row - 1];
			// A column may equal the line length but not exceed it, so an empty line has no valid
			// column.
			if (colmn < 1 || selectedLine.length() < colmn)
				throw new Exception("W wskazanym pliku nie istnieje kolumna "
						+ colmn + ".");
			else {
				//cut string out
				int resultLength = 0;
				// Clips the field at the line end: for "ABCDEFG" (7 characters), colmn 5 and
				// length 10, 5+10-1 = 14 > 7, so resultLength = 7-4 = 3 and the result is "EFG";
				// with length 2 it is "EF".
				if (selectedLine.length() < colmn + length - 1) {
					resultLength = selectedLine.length() - (colmn - 1);
				} else {
					resultLength = length;
				}

				return selectedLine.substring(colmn - 1, (colmn - 1)
						+ resultLength);
			}

		}
	}

	/**
	 * Builds the path under the main directory and checks it stays inside. It then reads line by
	 * line and appends "\n" after each line, so non-empty content always ends with a newline;
	 * exceptions reach the caller.
	 */
	public String readMatrixLocalFileToString(String filename)
			throws Exception {
		String lines = null;
		try {
			
			if (filename.startsWith("/")) {
				filename.substring(1, filename.length());
			}
			
			File downloadedFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + this.context.getString(R.string.main_directory_name) + "/" + filename);
			if (!isInsideDirectory(new File(Environment.getExternalStorageDirectory().getPath() + "/" + this.context.getString(R.string.main_directory_name)), downloadedFile)) {
				throw new IOException("Nieprawidłowa ścieżka pliku: " + filename);
			}
			FileInputStream fin = new FileInputStream(downloadedFile);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fin));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
			reader.close();
			lines = sb.toString();

		} catch (Exception e) {
			throw e;
		}

		return lines;

	}
	
	public String readMatrixWebFileToString(String filename) throws Exception {
		
		String content_web = "";
		String path_to_file = "";
		
		if (!filename.startsWith("http://")) {
			path_to_file = "http://" + filename;
		} else {
			path_to_file = filename;
		}

		try {

			HttpClient httpClient = new DefaultHttpClient();

			HttpGet request = new HttpGet(path_to_file);
			HttpResponse response = httpClient.execute(request);

			Log.v("READMATRIX", "Content web status: "
					+ response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity entity = response.getEntity();

				// Buffers the entity in memory before it is read.
				BufferedHttpEntity buf = new BufferedHttpEntity(entity);

				InputStream is = buf.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				content_web = sb.toString();

				Log.v("READMATRIX", "Content web: " + content_web);
			} else {
				// Callers turn this null into a "file not found" exception.
				return null;
			}

		} catch (Exception e) {
			throw e;
		}
		return content_web;
	}

	public void writeToMatrixFileValue(String file_name, int row, int colmn,
			int length, String value) throws Exception {
		
		String dataString = "";
		if (file_name.contains("vendor.example")) {
			// jeśli istnieje to jest na serwerze - na razie zostawiamy takie
			// proste kryterium
			
			dataString = readMatrixWebFileToString(file_name);
			
		} else {
			dataString = readMatrixLocalFileToString(file_name);
		}

		if (dataString == null) {
			throw new Exception("Plik z danymi nie istnieje");
		}

		// spreparujmy dane do przetworzenia. dzielimy na wiersze i wkańcu zrobimy
		// z tego macierz
		String[] splitedLines = dataString.split("\n");

		// wiemy co to kolumna i wiersz - zworzymy sprawdzanie matrycy oraz
		// wyciaganie z niej wartosci
		if (row < 1 || splitedLines.length < row) {
			throw new Exception("W wskazanym pliku nie istnieje wiersz " + row
					+ ".");
		} else {
			// wyciagnij wiersz o indeksie
			String selectedLine = splitedLines[row - 1];
			if (colmn < 1 || selectedLine.length() < colmn)
				throw new Exception("W wskazanym pliku nie istnieje kolumna "
						+ colmn + ".");
			else {
				//cut string out
				int resultLength = 0;
				// The value is cut to length but not padded: with length 5 and value "AB", the
				// postfix still starts five characters after the column, so the line loses three
				// characters and later columns shift left.
				if (value.length() < length) {
					resultLength = value.length();
				} else {
					resultLength = length;
				}
				
				String substring = value.substring(0, resultLength);
				// For the line "ABCDEFG", colmn 3, length 2 and value "xy", this gives "AB" + "xy"
				// + "EFG" = "ABxyEFG"; if the field reaches past the line end, the postfix stays
				// empty.
				String prefix = selectedLine.substring(0, colmn-1);
				String postfix = "";
				if (selectedLine.length() > colmn-1+length) {
					postfix = selectedLine.substring(colmn-1+length, selectedLine.length());
				} 
				
				selectedLine = prefix + substring + postfix;
				splitedLines[row-1] = selectedLine; 
				
				
				StringBuilder text = new StringBuilder();
				// Every line is written back with a trailing newline, matching how the readers
				// return content.
				for (int i = 0; i < splitedLines.length; i++) {
					text.append(splitedLines[i] + "\n");
					
					
				}
				
				if (file_name.contains("vendor.example")) {
					writeValueToFileOnServer(file_name, text.toString());
				} else {
					writeValueToLocalFile(file_name, text.toString());
				}
					
			}

		}
		
	}

	/**
	 * Overwrites the whole file with the string's bytes in the platform default charset, after the
	 * same containment check as the read.
	 */
	public void writeValueToLocalFile(String filename, String value) throws IOException {
		
		
		if (filename.startsWith("/")) {
			filename.substring(1, filename.length());
		}
		
		File matrixFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + this.context.getString(R.string.main_directory_name) + "/" + filename);
		if (!isInsideDirectory(new File(Environment.getExternalStorageDirectory().getPath() + "/" + this.context.getString(R.string.main_directory_name)), matrixFile)) {
			throw new IOException("Nieprawidłowa ścieżka pliku: " + filename);
		}
		
		FileOutputStream fos = new FileOutputStream(matrixFile);
		fos.write(value.getBytes());
		fos.close();
	}
	
	/**
	 * Drops the text up to the first slash, normally the host, and takes the rest up to the last
	 * slash as the remote directory: "host/a/b/f.txt" gives the directory "a/b/" and the name
	 * "f.txt", and a name with no slash gives an empty directory.
	 */
	public void writeValueToFileOnServer(String file_name, String value) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		String filePath = file_name.replace("http://", ""); //usuwamy http://
		String pathWithoutFileName="";
		
		if (filePath.contains("/")) {
			int firstDashIndex = filePath.indexOf("/");
			int lastDashIndex = filePath.lastIndexOf("/");
			pathWithoutFileName = filePath.substring(firstDashIndex+1, lastDashIndex+1);
		}
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		
		FTPClient ftpClient = new FTPClient();
		ftpClient.connect(FtpConfiguration.FTP_HOST);
		ftpClient.login(FtpConfiguration.FTP_LOGIN, FtpConfiguration.FTP_PASS);

		ftpClient.changeDirectory(FtpConfiguration.FTP_PATH_TO_ROOT
				+ pathWithoutFileName);
		
		// The value goes to a cache file named like the target, because upload stores a file under
		// its local name in the current remote directory.
		File cache = this.context.getCacheDir();
		File cacheFile = new File(cache, fileName);

		FileWriter fw = new FileWriter(cacheFile, false);
		fw.write(value);
		fw.flush();
		fw.close();

		ftpClient.upload(cacheFile);
		ftpClient.disconnect(true);
		
		// usunac plik tymczasowy
		cacheFile.delete();
	}

	/**
	 * Same rule as in FileDownloader: the canonical path must start with the base path plus a
	 * separator.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

}
