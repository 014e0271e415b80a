/*
 * Starts the main screen through AppHarness, then measures, lays out and draws its window's decor
 * view into a fixed 480 by 800 bitmap and writes it as PNG. It then prints the activity's name,
 * each button's label from the preferences and the text of the latest toast.
 */
package pl.galrirex.tuit;

import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs the app from SplashActivity against the stand-in servers, saves the
 * main screen as target/main-screen.png and prints what it shows. Not part of the test run.
 */
@RunWith(TuitTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        View screen = main.getWindow().getDecorView();
        // The view must be measured and laid out before draw; without this it keeps a zero size
        // and the picture stays blank.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", picture in target/main-screen.png");
        for (int i = 1; i <= MainActivity.BUTTON_COUNT; i++) {
            // A button with no stored label prints an empty string.
            System.out.println("Button " + i + ": " + AppHarness.prefs().getString("ust_btn" + i + "label", ""));
        }
        System.out.println("Last message: " + ShadowToast.getTextOfLatestToast());
    }
}
