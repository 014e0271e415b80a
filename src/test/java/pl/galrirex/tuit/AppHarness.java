package pl.galrirex.tuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import pl.galrirex.tools.FtpConfiguration;
import pl.galrirex.tools.PermissionChecker;

/** The host's part of a start: permissions granted, storage mounted, splash followed to MainActivity. */
public class AppHarness {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The app's folder on external storage. */
    public static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "TUIT");
    }

    /** The stand-in HTTP file host's folder for a host name. */
    public static File www(String host) {
        return new File(TuitTestRunner.DATA, "www/" + host);
    }

    public static void host() {
        // The support library's singletons outlive a test: forms of earlier tests would still get
        // broadcasts, and FileProvider would keep the first test's storage folder.
        try {
            Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            manager.setAccessible(true);
            manager.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir().mkdirs();
        // The code's fixed NAS address is never reached: the fallback points at this machine.
        FtpConfiguration.FTP_HOST_NAS = "127.0.0.1";
        shadowOf(app()).grantPermissions(PermissionChecker.ListPermissionInManifest(app()));
    }

    /** Starts the app from SplashActivity and returns MainActivity once its start-up download ended. */
    public static ActivityController<MainActivity> startMain() {
        host();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitForDownload(main.get());
        return main;
    }

    public static void waitForDownload(MainActivity main) {
        waitFor(() -> ((AsyncTask<?, ?, ?>) main.downloadTask).getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
