package pl.galrirex.tuit;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Diagnostic trace of the photo and auto-save flow: each message goes to Log.v and, with a time stamp,
 * to log.txt in the app's folder. Never throws.
 */
public class SimpleLogger {

    public static void log(Context context, String message) {
        try {
            Log.v("SimpleLogger", message);
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                    + context.getString(R.string.main_directory_name) + "/log.txt");
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message + "\n");
            writer.close();
        } catch (Exception e) {
        }
    }
}
