/*
 * Checks the thermal-printer path from HTML to paper. Two tests pass markup straight to
 * HtmlConverter with a default PrinterConfig and inspect the returned blocks and their printed
 * text. One test drives the app from a main-screen button through PrintPreviewActivity to a bonded
 * Bluetooth device, then captures what is written to its socket. The last starts the preview
 * directly and checks that image blocks are shown as pictures. The app-level tests rely on
 * AppHarness for storage, preferences and running the main looper.
 */
package pl.galrirex.thermalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.galrirex.thermalprinter.htmlconverter.HtmlConverter;
import pl.galrirex.thermalprinter.htmlconverter.IBlock;
import pl.galrirex.thermalprinter.htmlconverter.PrinterConfig;
import pl.galrirex.thermalprinter.htmlconverter.ReceiptImage;
import pl.galrirex.thermalprinter.htmlconverter.ReceiptTable;
import pl.galrirex.thermalprinter.htmlconverter.ReceiptText;
import pl.galrirex.tuit.AppHarness;
import pl.galrirex.tuit.MainActivity;
import pl.galrirex.tuit.R;
import pl.galrirex.tuit.ReportTest;
import pl.galrirex.tuit.TuitTestRunner;

@RunWith(TuitTestRunner.class)
public class ThermalPrintTest {

    @Test
    public void receiptBecomesTextTableAndImageBlocksOfThePaperWidth() {
        String html = "<h1 align=\"center\">PARAGON</h1><table><tr><td>Chleb</td>"
                + "<td align=\"right\">3,50</td></tr></table><hr/><img src=\"logo.png\"/>";
        // The markup yields one block per element, in order: heading, table, horizontal rule,
        // image.
        ArrayList<IBlock> blocks = HtmlConverter.convertHtmlToPrintBlocks(html, new PrinterConfig());

        assertEquals(4, blocks.size());
        assertTrue(blocks.get(0) instanceof ReceiptText);
        // The heading fills 16 characters, half the 32 of the table row and the rule. PARAGON
        // takes 7, which leaves 9 spaces, split 4 before and 5 after.
        assertEquals("    PARAGON     \n", blocks.get(0).getPrint());
        assertTrue(blocks.get(1) instanceof ReceiptTable);
        String row = blocks.get(1).getPrint().split("\n")[0];
        // The row is padded to the full 32 characters, with the plain cell at the left and the
        // right-aligned price ending the line.
        assertEquals(32, row.length());
        assertTrue(row.startsWith("Chleb") && row.endsWith("3,50"));
        // The rule is 32 dashes, one full line.
        assertEquals("--------------------------------\n", blocks.get(2).getPrint());
        assertTrue(blocks.get(3) instanceof ReceiptImage);
    }

    @Test
    public void tableKeepsItsColumnsWhenACellIsEmptyOrMissingOrALaterOneWraps() {
        String html = "<table><tr><td>Chleb</td><td>aaa bbb ccc ddd eee fff</td></tr>"
                + "<tr><td></td><td>x</td></tr><tr><td>Mleko</td></tr></table>";
        IBlock table = HtmlConverter.convertHtmlToPrintBlocks(html, new PrinterConfig()).get(0);
        // Each line is a 17-character column, a space and a 14-character column: 32 in all. The
        // 23-character second cell wraps at a word break into "aaa bbb ccc" and "ddd eee fff", and
        // the first column is blank on the continuation line. The empty cell and the missing cell
        // of the last row print as padding, so the columns stay aligned.
        assertEquals(String.format("%-17s %-14s\n%-17s %-14s\n%-17s %-14s\n%-17s %-14s\n",
                "Chleb", "aaa bbb ccc", "", "ddd eee fff", "", "x", "Mleko", ""), table.getPrint());
    }

    @Test
    public void formPrintButtonPrintsTheFilledTemplateOnThePairedPrinter() throws Exception {
        FileUtils.writeStringToFile(new File(AppHarness.www("www.dataserver.example/dane"), "paragon.html"),
                "<h1>PARAGON [Numer]</h1><table><tr><td>[nazwa]</td><td align=\"right\">[cena] zł</td></tr></table>", StandardCharsets.UTF_8);
        // The template's placeholders are filled from button 1. Number 12345 goes into [Numer],
        // and [nazwa] and [cena] take their values from the first text, where {,2} turns 350 into
        // 3,50.
        AppHarness.prefs().edit().putString("ust_btn1patternthermalprintfilereport", "paragon.html").putInt("ust_btn1number", 12345)
                .putString("ust_btn1txtI", "[nazwa]Chleb[cena{,2}]350").commit();
        AppHarness.startMain();
        ReportTest.reportSettings();
        // A click on button 1, then on the print icon in its dialog, must start the preview as an
        // activity.
        MainActivity.buttons[0].performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonPrintThis).performClick();
        AppHarness.waitFor(() -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(PrintPreviewActivity.class.getName(), intent.getComponent().getClassName());

        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, intent).setup().get();
        // The print button stays disabled until the preview has been built.
        AppHarness.waitFor(() -> preview.buttonPrint.isEnabled());
        // As in the converter test, the heading is padded to 16 characters and the table row to
        // 32.
        assertEquals("PARAGON 123,45  \nChleb                    3,50 zł\n", preview.textViewPreview.getText().toString());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The device is registered as the only bonded one. The sink then exposes what is written
        // to its socket for this UUID.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .getOutputStreamSink();
        preview.buttonPrint.performClick();
        // The test waits for the progress dialog to be cleared, so the print job has finished
        // before the sink is read.
        AppHarness.waitFor(() -> preview.progressDialog == null);

        byte[] printed = new byte[sink.available()];
        sink.read(printed);
        // The bytes are decoded as CP852 so that the Polish letters in "zł" can be compared.
        String text = new String(printed, "CP852");
        assertTrue(text.contains("PARAGON 123,45") && text.contains("Chleb") && text.contains("3,50 zł"));
        byte[] feedAndCut = {0x1B, 0x4A, 72, 0x1D, 0x56, 0x42, 0x00};
        // The stream must end with exactly these seven bytes, after the receipt text.
        assertTrue(Arrays.equals(feedAndCut, Arrays.copyOfRange(printed, printed.length - 7, printed.length)));
    }

    @Test
    public void previewShowsAnImageBlockAsItsPicture() throws Exception {
        AppHarness.host();
        File dane = AppHarness.www("www.dataserver.example/dane");
        // The copy has a name without an extension, yet its URL must give a picture like the
        // original.
        FileUtils.copyFile(new File(dane, "car1.jpg"), new File(dane, "logo"));
        Intent intent = new Intent(AppHarness.app(), PrintPreviewActivity.class)
                .putExtra("html", "<p>LOGO</p><img src=\"http://www.dataserver.example/dane/car1.jpg\"/>"
                        + "<img src=\"http://www.dataserver.example/dane/logo\"/>");
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, intent).setup().get();
        AppHarness.waitFor(() -> preview.buttonPrint.isEnabled());

        Spanned shown = (Spanned) preview.textViewPreview.getText();
        ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
        // Both img tags become ImageSpans. Each is scaled to 240 pixels wide, and no IMG URL text
        // is left in place of either.
        assertEquals(2, images.length);
        assertEquals(240, ((BitmapDrawable) images[0].getDrawable()).getBitmap().getWidth());
        assertEquals(240, ((BitmapDrawable) images[1].getDrawable()).getBitmap().getWidth());
        assertFalse(shown.toString().contains("IMG URL"));
    }
}
