package pl.galrirex.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * One shared instance, so the send queues are never read and written by two threads at once.
 * Files are UTF-8. Errors are printed, never thrown.
 */
public class FileAccessSynchronized {

	private static FileAccessSynchronized instance;

	private FileAccessSynchronized() {
	}

	public static synchronized FileAccessSynchronized getInstance() {
		if (instance == null) {
			instance = new FileAccessSynchronized();
		}
		return instance;
	}

	/**
	 * The whole content, line breaks kept; "" when the file is missing or unreadable.
	 */
	public synchronized String readFile(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) return "";
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Replaces the content with data as it is.
	 */
	public synchronized void writeToFile(String path, String data) {
		write(path, data, false);
	}

	/**
	 * Adds data and a line break at the end, creating the file if needed.
	 */
	public synchronized void appendToFile(String path, String data) {
		write(path, data + "\n", true);
	}

	/**
	 * Every line without its line break; empty when the file is missing or unreadable.
	 */
	public synchronized ArrayList<String> readFileLineByLine(String path) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			File file = new File(path);
			if (!file.exists()) return lines;
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lines;
	}

	private void write(String path, String data, boolean append) {
		try {
			OutputStream out = new FileOutputStream(new File(path), append);
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
