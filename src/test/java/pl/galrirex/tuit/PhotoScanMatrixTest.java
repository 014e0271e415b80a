/*
 * Starts the app under Robolectric, stores settings for button 1 and taps it, then checks what the
 * app writes: the photo on external storage, the last row of dane.txt, the files under FTP_SITE
 * and the matrix file. The helpers stand in for the outside apps. camera and scanner take the next
 * activity the app started for a result, check its request and answer it. So each must run only
 * after the app has sent that request, or the shadow hands back the wrong request or none. open
 * prepares the preferences and ends in click, and each test calls open first. Most steps are
 * followed by AppHarness.waitFor before the assertions run.
 */
package pl.galrirex.tuit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import pl.galrirex.pictureftpuploader.PictureUploaderNew;

@RunWith(TuitTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScanMatrixTest {

    /**
     * Uploads are expected in this folder. A matrix file setting whose first path part is
     * vendor.example resolves to files in this folder, as the remote matrix test shows.
     */
    private static final File FTP_SITE = new File(TuitTestRunner.DATA, "ftp/vendor.example");

    /**
     * Singletons that outlive a test in this JVM: the local broadcast manager (still holding the
     * forms of earlier tests) and FileProvider's roots (an earlier test's storage folder).
     */
    /** Starts the app, fills the main settings a button asks for and button 1's settings (key, value pairs), then clicks button 1. */
    private static MainActivity open(String txtI, Object... settings) {
        // The harness starts MainActivity and hands back the activity. The preferences are written
        // only after that, so they are in place when button 1 is clicked.
        MainActivity main = AppHarness.startMain().get();
        SharedPreferences.Editor editor = AppHarness.prefs().edit();
        // Every main setting is given a non-empty value so that the button does not stop to ask
        // for one.
        for (String key : MainActivity.prefList) {
            editor.putString(key, "x");
        }
        editor.putString("ust_data", "2024-05-06");
        // The varargs are read in pairs, with the key at an even index and its value after it. A
        // Boolean value goes through putBoolean and any other value is cast to String. An odd
        // count makes settings[i + 1] throw, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        // commit writes the settings synchronously, so the click below already sees them.
        editor.commit();
        click(txtI);
        return main;
    }

    /** Clicks button 1 with this text in its field 1. */
    private static void click(String txtI) {
        // Field 1's text is written just before the click, so one started app can be clicked again
        // with a new text, as the offline queue test does.
        AppHarness.prefs().edit().putString("ust_btn1txtI", txtI).commit();
        MainActivity.buttons[0].performClick();
        AppHarness.waitFor(() -> true);
    }

    private static Dialog dialog() {
        // Whichever dialog was shown last. After the camera answers, this is the crop dialog
        // rather than the form.
        return ShadowDialog.getLatestDialog();
    }

    private static String field1(Dialog form) {
        return ((EditText) form.findViewById(R.id.editTextITextFromButtonSettings)).getText().toString();
    }

    /** The fields of the last row saved in dane.txt (field 1 at index 4). */
    private static String[] savedRow() throws Exception {
        // Only the last line counts, split on ';'. Field 1 is at index 4 and field 2 at index 5.
        // An empty file makes rows.get(-1) throw.
        List<String> rows = Files.readAllLines(new File(AppHarness.dir(), "dane.txt").toPath());
        return rows.get(rows.size() - 1).split(";");
    }

    /** A black w x h JPEG, marked in EXIF as turned by 90 degrees. */
    private static void jpeg(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        // A new TYPE_INT_RGB image has all pixels zero, which makes it black.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        // With the 90-degree orientation tag, an app that turns the photo upright swaps its sides,
        // so a 40 x 20 file becomes 20 x 40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    /**
     * Returns "width x height" with no spaces, for example "20x40".
     */
    private static String size(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        return image.getWidth() + "x" + image.getHeight();
    }

    /** The camera's part: checks the capture request, writes a 40 x 20 photo to its output and returns the result. */
    private static void camera(Activity main, int result) throws Exception {
        // Removes the pending request from the shadow. If no request is pending, the result is
        // null and the next line throws.
        IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(FotoDialog.TAKE_PHOTO_CODE, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pl.galrirex.tuit.provider", output.getAuthority());
        // The provider's "external" root is the external storage.
        jpeg(new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external", "")), 40, 20);
        // The result carries no data intent. The app has to read the photo from the output URI it
        // gave the camera.
        shadowOf(main).receiveResult(capture.intent, result, null);
        AppHarness.waitFor(() -> true);
    }

    /** The scanner's part: checks the scan request's formats and returns the code read. */
    private static void scanner(Activity main, String formats, String code, String format) {
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The request goes to the capture activity bundled with the ZXing integration library, not
        // to a separate scanner app.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The formats come as one comma-joined string in the order the app lists them.
        assertEquals(formats, scan.intent.getStringExtra("SCAN_FORMATS"));
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
        AppHarness.waitFor(() -> true);
    }

    // ---- photo ----

    @Test
    public void photoIsTakenTurnedCroppedSavedAndUploaded() throws Exception {
        // The target folder on the FTP site is created first; the upload is then expected in it.
        new File(FTP_SITE, "zdjecia").mkdirs();
        // The @foto tag names the photo. The space becomes an underscore and the backslash in the
        // folder setting becomes a path separator, which gives Foto/Dok/zdj_1.jpg below.
        MainActivity main = open("[opis]rysa @foto(zdj 1)", "ust_foto_path", "Foto\\Dok",
                "b_ust_button1_crop_image_enable", true, "b_ust_button1_send_photo_to_server", true,
                "ust_path_pictures_on_server", "zdjecia");
        Dialog form = dialog();
        View shoot = form.findViewById(R.id.ImageButtonOneRowShootPicture);
        // The shoot button shows because field 1 holds a @foto tag.
        assertEquals(View.VISIBLE, shoot.getVisibility());
        shoot.performClick();
        camera(main, Activity.RESULT_OK);

        File photo = new File(Environment.getExternalStorageDirectory(), "Foto/Dok/zdj_1.jpg");
        // The camera wrote a 40 x 20 image with a 90-degree tag, so a 20 x 40 file shows that the
        // app turned it.
        assertEquals("20x40", size(photo));
        Dialog crop = dialog();
        assertTrue(crop instanceof CropImageDialog);
        // Drags the frame's bottom edge from the image's foot to half its height.
        View cropView = crop.findViewById(R.id.cropImageView);
        // One frame edge is dragged: the touch goes down on the view's last pixel row and moves to
        // half its height. Cropping then halves the 40-pixel height to 20.
        long t = SystemClock.uptimeMillis();
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cropView.getWidth() / 2f, cropView.getHeight() - 1, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, cropView.getWidth() / 2f, cropView.getHeight() / 2f, 0));
        crop.findViewById(R.id.buttonCropImage).performClick();
        assertEquals("20x20", size(photo));

        form.findViewById(R.id.buttonOKButtonDialog).performClick();
        // Saving keeps the tag text unchanged in field 1.
        assertEquals("[opis]rysa @foto(zdj 1)", savedRow()[4]);
        File uploaded = new File(FTP_SITE, "zdjecia/zdj_1.jpg");
        // The upload may still be running, so the test waits until the sizes match and then
        // compares the bytes.
        AppHarness.waitFor(() -> uploaded.length() == photo.length());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void existingPhotoIsPreviewedOpenedElsewhereAndRetaken() throws Exception {
        // A file already exists under the name the tag @foto(stare) leads to, so the shoot button
        // opens a preview instead of the camera.
        File photo = new File(Environment.getExternalStorageDirectory(), "stare.jpg");
        jpeg(photo, 30, 10);
        MainActivity main = open("@foto(stare)");
        dialog().findViewById(R.id.ImageButtonOneRowShootPicture).performClick();
        Dialog preview = dialog();
        assertTrue(preview instanceof FotoDialog);
        // The "no image" text is hidden because the file was found.
        assertEquals(View.GONE, preview.findViewById(R.id.textViewNoImage).getVisibility());

        preview.findViewById(R.id.imageButtonShowImageInExternalApp).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("pl.galrirex.tuit.provider", view.getData().getAuthority());
        // The viewer gets read permission on the content URI. Without it, an outside app could not
        // open the provider's file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Change image closes the preview and starts the camera for the same file.
        preview.findViewById(R.id.buttonChangeImage).performClick();
        assertFalse(preview.isShowing());
        camera(main, Activity.RESULT_OK);
        // The retaken 40 x 20 photo, turned upright, replaces the 30 x 10 file, so the size
        // becomes 20 x 40.
        assertEquals("20x40", size(photo));
    }

    @Test
    public void photoSavedOfflineWaitsInTheQueueAndGoesUpAfterTheNextUpload() throws Exception {
        // Both photos exist before the taps, so no camera step is needed.
        File first = new File(Environment.getExternalStorageDirectory(), "kolejka_1.jpg");
        File second = new File(Environment.getExternalStorageDirectory(), "kolejka_2.jpg");
        jpeg(first, 30, 10);
        jpeg(second, 30, 10);
        MainActivity main = open("@foto(kolejka 1)", "b_ust_button1_send_photo_to_server", true);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is kept so it can be restored later; setting null makes the app see no
        // connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        dialog().findViewById(R.id.buttonOKButtonDialog).performClick();
        File queue = new File(AppHarness.dir(), PictureUploaderNew.FILE_WITH_QUEUE_IMAGES_TO_SEND);
        AppHarness.waitFor(queue::exists);
        // While offline, the photo's path is written to the queue file, followed by ";" and a
        // newline.
        assertEquals(first.getPath() + ";\n", FileUtils.readFileToString(queue, StandardCharsets.UTF_8));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, a second row is saved. Its upload also sends the photo still
        // waiting in the queue.
        click("@foto(kolejka 2)");
        dialog().findViewById(R.id.buttonOKButtonDialog).performClick();
        AppHarness.waitFor(() -> new File(FTP_SITE, "kolejka_1.jpg").length() == first.length());
        assertEquals(second.length(), new File(FTP_SITE, "kolejka_2.jpg").length());
        // Once both files are on the FTP site, the queue file is left empty but still exists.
        assertEquals("", FileUtils.readFileToString(queue, StandardCharsets.UTF_8));
    }

    // ---- QR and barcode scans ----

    @Test
    public void scannedQrCodeReplacesTheTagAndIsAutoSaved() throws Exception {
        // @QR starts a scan for QR_CODE only. @autozapis saves the row without the OK button.
        MainActivity main = open("[kod]@QR @autozapis");
        scanner(main, "QR_CODE", "PL-2024/$17", "QR_CODE");
        // The code replaces the tag word for word; the "$" in it stays as it is.
        assertEquals("[kod]PL-2024/$17 @autozapis", savedRow()[4]);
    }

    /**
     * The row needs a photo, a scan and a save, and they come in that order: the camera request is
     * pending first, the scan request next.
     */
    @Test
    public void autoPhotoComesFirstThenTheBarcodeScanThenTheAutoSave() throws Exception {
        MainActivity main = open("[ean]@barcode @autofoto(auto) @autozapis");
        camera(main, Activity.RESULT_OK);
        assertEquals("20x40", size(new File(Environment.getExternalStorageDirectory(), "auto.jpg")));
        // @barcode asks for these ten linear formats in this order.
        scanner(main, "UPC_A,UPC_E,EAN_8,EAN_13,CODE_39,CODE_93,CODE_128,ITF,RSS_14,RSS_EXPANDED", "5901234123457", "EAN_13");
        // Only the @barcode tag is replaced; the @autofoto and @autozapis tags stay in the saved
        // text.
        assertEquals("[ean]5901234123457 @autofoto(auto) @autozapis", savedRow()[4]);
    }

    // ---- matrix file ----

    @Test
    public void matrixCellIsReadOnOpenAndWrittenOnSave() throws Exception {
        // Positions in the matrix are 1-based: row, first column, number of characters.
        File matrix = new File(AppHarness.dir(), "matryca.txt");
        FileUtils.writeStringToFile(matrix, "ABCDEFGH\n12$45678\n", StandardCharsets.UTF_8);
        open("[cena]@ReadMatrix(2,3,4)", "ust_btn1_matrix_file", "matryca.txt", "ust_btn1txtII", "[ilosc]789@WriteMatrix(1,2,3,ilosc)");
        Dialog form = dialog();
        // The cell is read after the form opens, so the test polls field 1 instead of checking
        // once.
        AppHarness.waitFor(() -> field1(form).equals("[cena]$456"));
        form.findViewById(R.id.buttonOKButtonDialog).performClick();
        // The tag is removed from field 2 and only the label and value are saved.
        assertEquals("[ilosc]789", savedRow()[5]);
        AppHarness.waitFor(() -> readQuietly(matrix).equals("A789EFGH\n12$45678\n"));
    }

    /**
     * The remote file is read over HTTP and written back over FTP, so its changes show in the FTP
     * site folder.
     */
    @Test
    public void remoteMatrixIsReadOverHttpAndWrittenBackOverFtpToTheSameFile() throws Exception {
        File matrix = new File(FTP_SITE, "matryca_www.txt");
        FileUtils.writeStringToFile(matrix, "ABCDEFGH\n12345678\n", StandardCharsets.UTF_8);
        // an earlier upload that failed left its copy in the cache
        FileUtils.writeStringToFile(new File(AppHarness.app().getCacheDir(), "matryca_www.txt"), "stare\n", StandardCharsets.UTF_8);
        open("[cena]@ReadMatrix(1,5,2)", "ust_btn1_matrix_file", "vendor.example/matryca_www.txt", "ust_btn1txtII", "[ilosc]42@WriteMatrix(2,1,2,ilosc)");
        Dialog form = dialog();
        AppHarness.waitFor(() -> field1(form).equals("[cena]EF"));
        form.findViewById(R.id.buttonOKButtonDialog).performClick();
        AppHarness.waitFor(() -> readQuietly(matrix).equals("ABCDEFGH\n42345678\n"));
    }

    @Test
    public void unreadableMatrixCellGivesTheAlternativeText() {
        // The file does not exist, so the tag is replaced by the alternative text setting, here
        // "brak".
        open("[cena]@ReadMatrix(5,1,3)", "ust_btn1_matrix_file", "brak_pliku.txt", "ust_no_matrix_data_alternative_text", "brak");
        Dialog form = dialog();
        AppHarness.waitFor(() -> field1(form).equals("[cena]brak"));
    }

    /**
     * Failures come back as "" so a waitFor condition can poll a file that is not written yet
     * without throwing.
     */
    private static String readQuietly(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
