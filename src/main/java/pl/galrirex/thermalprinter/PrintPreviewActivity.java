package pl.galrirex.thermalprinter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

import pl.galrirex.thermalprinter.htmlconverter.HtmlConverter;
import pl.galrirex.thermalprinter.htmlconverter.IBlock;
import pl.galrirex.thermalprinter.htmlconverter.PrinterConfig;
import pl.galrirex.thermalprinter.htmlconverter.ReceiptImage;

/**
 * Shows the document from the "html" extra as it will be printed and prints it, on "Drukuj", on the
 * first paired Bluetooth device. Images are fetched on a worker thread first; printing is enabled
 * once they are ready.
 */
public class PrintPreviewActivity extends Activity {

    // Read by ThermalPrinterApi when the printer connects.
    ArrayList<IBlock> listElems = new ArrayList<IBlock>();

    ThermalPrinterApi thermalPrinterApi;
    ProgressDialog progressDialog;
    TextView textViewPreview;
    Button buttonPrint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String html = getIntent().getStringExtra("html");
        ArrayList<IBlock> blocks = HtmlConverter.convertHtmlToPrintBlocks(html == null ? "" : html, new PrinterConfig());
        if (blocks != null) listElems = blocks;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        buttonPrint = new Button(this);
        buttonPrint.setText("Drukuj");
        buttonPrint.setEnabled(false);
        buttonPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });
        layout.addView(buttonPrint);
        textViewPreview = new TextView(this);
        textViewPreview.setTypeface(Typeface.MONOSPACE);
        layout.addView(textViewPreview);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);

        thermalPrinterApi = new ThermalPrinterApi(this);

        // getHtmlPrint loads each image into a file, over the network for a URL, so it runs here.
        new Thread() {
            @Override
            public void run() {
                for (IBlock block : listElems) {
                    if (block instanceof ReceiptImage) {
                        ((ReceiptImage) block).getHtmlPrint();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SpannableStringBuilder preview = new SpannableStringBuilder();
                        for (IBlock block : listElems) {
                            // An image block shows its picture; without one, its text as the other blocks.
                            Bitmap bitmap = block instanceof ReceiptImage ? ((ReceiptImage) block).getBitmap() : null;
                            String text = bitmap != null ? " " : block.getPrint();
                            int start = preview.length();
                            preview.append(text.endsWith("\n") ? text : text + "\n");
                            if (bitmap != null)
                                preview.setSpan(new ImageSpan(PrintPreviewActivity.this, bitmap), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        textViewPreview.setText(preview);
                        buttonPrint.setEnabled(true);
                    }
                });
            }
        }.start();
    }

    /**
     * Connects to the first paired device; ThermalPrinterApi prints once connected.
     */
    void print() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !thermalPrinterApi.isBluetoothEnabled()) {
            Toast.makeText(this, "Włącz Bluetooth.", Toast.LENGTH_SHORT).show();
            return;
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null || devices.isEmpty()) {
            Toast.makeText(this, "Brak sparowanej drukarki.", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = ProgressDialog.show(this, "Łączenie z drukarką", "Proszę czekać...", true);
        thermalPrinterApi.connectToDevice(devices.iterator().next().getAddress());
    }

    public void setProgressDialogTitle(String title) {
        if (progressDialog != null) progressDialog.setTitle(title);
    }

    /**
     * May be called more than once for one print (a lost connection after the end of printing).
     */
    public void closeProgressDialog(boolean isOk) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeProgressDialog(false);
        thermalPrinterApi.closeConnection();
    }
}
