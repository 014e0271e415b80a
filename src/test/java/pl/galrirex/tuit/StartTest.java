/*
 * Checks app start-up under Robolectric: the splash screen's permission request and its hand-over
 * to the main screen, the settings, images and report templates fetched at start, the twelve
 * buttons in both grid and list layouts, and the cleanup of the timer and location listener when
 * the main screen closes. The last test hides the server's config file to check the message shown
 * when settings cannot be downloaded. Shared setup and server files come from AppHarness.
 */
package pl.galrirex.tuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import pl.galrirex.tools.PermissionChecker;

@RunWith(TuitTestRunner.class)
public class StartTest {

    @Test
    public void splashAsksForEveryPermissionAndOpensTheMainScreenOnceGranted() {
        String[] permissions = PermissionChecker.ListPermissionInManifest(AppHarness.app());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // All the manifest's permissions are asked for in a single request.
        assertEquals(permissions.length, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
        // The system permission dialog appears as a started activity carrying this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(AppHarness.app()).getNextStartedActivity().getAction());

        AppHarness.host();
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission counts as granted.
        int[] granted = new int[permissions.length];
        // 1111 has to match the request code the splash screen used for its request.
        splash.onRequestPermissionsResult(1111, permissions, granted);
        Intent next = shadowOf(AppHarness.app()).getNextStartedActivity();
        // Only after the grant does the splash start MainActivity and finish itself.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startDownloadsSettingsImagesPatternsAndTheKPiRTemplate() throws Exception {
        File www = AppHarness.www("www.dataserver.example/dane");
        FileUtils.writeStringToFile(new File(www, "wzor1.html"), "<p>[nr]</p>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(www, "kpir_wzor.html"), "<table></table>", StandardCharsets.UTF_8);
        // Naming a pattern file for button 1 makes start-up download wzor1.html into the app
        // folder.
        AppHarness.prefs().edit().putString("ust_btn1patternfilereport", "wzor1.html").commit();

        ActivityController<MainActivity> main = AppHarness.startMain();

        // The label, kod and image version come from the config file read at start-up.
        assertEquals("Wyjazd", AppHarness.prefs().getString("ust_btn1label", ""));
        assertEquals("tuit", AppHarness.prefs().getString("ust_kod", ""));
        assertEquals(1, AppHarness.prefs().getInt("i_ust_version_images", 0));
        assertTrue(new File(AppHarness.dir(), "big_car12.jpg").exists());
        assertEquals("<p>[nr]</p>", FileUtils.readFileToString(new File(AppHarness.dir(), "wzor1.html"), StandardCharsets.UTF_8));
        assertTrue(new File(AppHarness.dir(), "kpir_wzor.html").exists());
        // The static array holds one button per slot, numbered 1 to 12 in order.
        assertEquals(12, MainActivity.buttons.length);
        for (int i = 0; i < 12; i++) {
            assertNotNull(MainActivity.buttons[i]);
            assertEquals(i + 1, MainActivity.buttons[i].getNumer());
        }
        // The downloaded image, with its label drawn on, stays after a pause (as on the way to Settings),
        // also when storage takes no temp file (a folder holds its name).
        assertTrue(new File(AppHarness.dir().getParentFile(), "temp.tmp").mkdir());
        main.pause().resume();
        // The drawable is still a 240-pixel-wide bitmap after the pause and resume, so the image
        // survived even with temp.tmp blocked.
        assertEquals(240, ((BitmapDrawable) MainActivity.buttons[0].getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void listViewShowsTwelveButtonLayouts() {
        // With the list view setting on, the main screen fills buttonsListView instead of the grid
        // buttons.
        AppHarness.prefs().edit().putBoolean("b_ust_is_list_view", true).commit();
        MainActivity main = AppHarness.startMain().get();
        for (int i = 0; i < 12; i++) {
            assertNotNull(MainActivity.buttonsListView[i]);
        }
        // A layout made in code, without attributes, has no button number yet.
        assertEquals(0, new NumericButtonLayout(main).getNumer());
    }

    @Test
    public void closedMainScreenKeepsNoTimerNorLocationListener() {
        ActivityController<MainActivity> main = AppHarness.startMain();
        ShadowLocationManager location = shadowOf((LocationManager) AppHarness.app().getSystemService(Context.LOCATION_SERVICE));
        // A running main screen has at least one location listener registered.
        assertFalse(location.getRequestLocationUpdateListeners().isEmpty());
        // The timer is taken before teardown because the test needs it after the activity is
        // destroyed.
        Timer timer = main.get().timer;
        // A full pause, stop and destroy must remove every location listener.
        main.pause().stop().destroy();
        assertTrue(location.getRequestLocationUpdateListeners().isEmpty());
        // A cancelled timer takes no further task.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 0));
    }

    @Test
    public void serverDownEndsInTheCodesMessage() {
        // An empty spare address leaves no second server to fall back on.
        AppHarness.prefs().edit().putString("ust_spare_server_address", "").commit();
        File cfg = new File(AppHarness.www("www.dataserver.example/dane"), "tuit.cfg");
        // Renaming hides the config file from the server; the finally block renames it back so
        // later tests find it.
        assertTrue(cfg.renameTo(new File(cfg.getPath() + ".off")));
        try {
            AppHarness.startMain();
            assertTrue(ShadowToast.showedToast("Błąd połączenia z serwerem. Nie pobrano ustawień z pliku"));
            // No settings were downloaded, so kod stays empty.
            assertEquals("", AppHarness.prefs().getString("ust_kod", ""));
        } finally {
            new File(cfg.getPath() + ".off").renameTo(cfg);
        }
    }
}
