/*
 * Downloads one file over plain HTTP into the app's main directory on external storage, under the
 * same relative path as on the server. The target is resolved canonically and must lie inside that
 * directory before any request is made. The whole response is collected in memory before the file
 * is written. Any failure, a rejected path included, is only logged, so the caller gets no signal.
 */
package pl.galrirex.tools;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

import pl.galrirex.tuit.R;

public class FileDownloader {

	public static void DownloadReportFile(String path_to_file,
			String server_url, Context cc) {
		try {
			// An empty path makes no request and writes nothing.
			if (!path_to_file.equals("")) {
				URL downloadURL = new URL("http://" + server_url
						+ path_to_file);

				File baseDirectory = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ "/"
						+ cc.getString(R.string.main_directory_name));
				File downloadedFile = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ "/"
						+ cc.getString(R.string.main_directory_name)
						+ "/"
						+ path_to_file);
				// A path such as "../x" that resolves outside the directory throws here and ends
				// in the catch below.
				if (!isInsideDirectory(baseDirectory, downloadedFile)) {
					throw new IOException("Nieprawidłowa ścieżka pliku: "
							+ path_to_file);
				}

				URLConnection ucon = downloadURL.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				// 5000 is only the starting capacity; the buffer grows as bytes are appended.
				ByteArrayBuffer baf = new ByteArrayBuffer(5000);
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}

				FileOutputStream fos = new FileOutputStream(downloadedFile);
				fos.write(baf.toByteArray());
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			Log.v("Pobieranie",
					"Bład podczas pobierania wzorca dokumentu dla przycisku, błąd: "
							+ e.getMessage());
			e.printStackTrace();
		}

	}

	private static boolean isInsideDirectory(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator stops a sibling such as "dir2" from matching the base "dir", and
		// it also rejects the base directory itself.
		return filePath.startsWith(basePath + File.separator);
	}
	
}
