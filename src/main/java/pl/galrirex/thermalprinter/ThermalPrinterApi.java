/*
 * Sends parsed receipt blocks to a Bluetooth thermal printer as ESC/POS command bytes. The owning
 * PrintPreviewActivity supplies the block list and the progress dialog. connectToDevice only
 * starts a connection. Printing begins when the service's handler reports state 3: each block of
 * context.listElems is then written in list order, the paper is fed, the GS_V_m_n sequence is
 * sent, the connection is stopped and the dialog is closed, so each connection carries one print
 * job. All writes go through SendDataByte, which drops data while the link is down.
 */
package pl.galrirex.thermalprinter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import pl.galrirex.thermalprinter.htmlconverter.FontSizes;
import pl.galrirex.thermalprinter.htmlconverter.IBlock;
import pl.galrirex.thermalprinter.htmlconverter.ReceiptImage;
import pl.galrirex.thermalprinter.htmlconverter.ReceiptTable;
import pl.galrirex.thermalprinter.htmlconverter.ReceiptText;

import zj.com.cn.bluetooth.sdk.BluetoothService;
import zj.com.cn.bluetooth.sdk.R;
import zj.com.command.sdk.Command;
import zj.com.command.sdk.PrintPicture;
import zj.com.command.sdk.PrinterCommand;

public class ThermalPrinterApi {
    // Debugging
    private static final String TAG = "ThermalPrinterApi";
    private static final boolean DEBUG = true;

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";


    private static final String POLISH = "CP852";

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the Bluetooth service
    private BluetoothService mService = null;


    /**
     * Needs a device with a Bluetooth adapter, because getDefaultAdapter returns null on devices
     * without one and every later call goes through mBluetoothAdapter.
     */
    public ThermalPrinterApi(PrintPreviewActivity context) {
        this.context = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // mHandler is already built when it is passed here, because field initializers run before
        // the constructor body wherever they appear in the class.
        mService = new BluetoothService(context, mHandler);
    }

    /**
     * The owner activity. It holds listElems and the progress dialog, and it is the Context given
     * to BluetoothService and to every toast.
     */
    PrintPreviewActivity context;


    /**
     * Connects to the thermal printer Bluetooth device with the given address.
     *
     * @param DeviceDddress Bluetooth address of the printer
     */
    public void connectToDevice(String DeviceDddress) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address. The result of
        // the connection arrives later through mHandler, not as a return value.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(DeviceDddress);
        mService.connect(device);
    }


    // The Handler that gets information back from the BluetoothService
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was created without an explicit Looper, so messages arrive on the looper
            // of the thread that constructed this object. The whole print job runs inside this
            // callback on that thread, including the one-second pause after each image.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // State 3 is connected, the same value SendDataByte checks. Other states
                        // are ignored, so printing starts only once the link is up.
                        case 3: // connected
                            context.setProgressDialogTitle("Wydruk dokumentu");
                            // Blocks are printed in list order. A block of any other IBlock type
                            // is skipped silently.
                            for (IBlock printBlock : context.listElems) {
                                if (printBlock instanceof ReceiptText) {
                                    printTextBlock((ReceiptText) printBlock);
                                }
                                if (printBlock instanceof ReceiptTable) {
                                    printTableBlock((ReceiptTable) printBlock);
                                }

                                if (printBlock instanceof ReceiptImage) {
                                    printImgBlock((ReceiptImage) printBlock);
                                }
                            }
                            feedPaper();
                            // The session ends right after the last write, so another print needs
                            // a new connectToDevice call.
                            closeConnection();
                            // true reports success to the activity. The lost-connection and
                            // failed-connect branches below pass false.
                            context.closeProgressDialog(true);
                            break;
                    }
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(context, msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_CONNECTION_LOST:    //蓝牙已断开连接
                    context.closeProgressDialog(false);
                    break;
                case MESSAGE_UNABLE_CONNECT:     //无法连接设备
                    context.closeProgressDialog(false);
                    // Unlike a lost connection, a failed connect also tells the user through a
                    // toast.
                    Toast.makeText(context, "Nie można połączyć się z urządzeniem.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    public void printTextBlock(ReceiptText text) {
        try {
            // Start each block from the default print mode
            Command.ESC_ExclamationMark[2] = 0;
            // ESC_ExclamationMark is a shared static array, so the mode byte built here also stays
            // in it for later callers. Each property ORs its bits in; for example, bold big text
            // gives 0x08 | 0x30 = 0x38.
            if (text.isBold()) {
                byte bo = Command.ESC_ExclamationMark[2];
                bo = (byte) (bo | (byte) 0x08);
                Command.ESC_ExclamationMark[2] = bo;
            }
            if (text.getSize() == FontSizes.FONT_SIZE_SMALL) {
                byte bo = Command.ESC_ExclamationMark[2];
                bo = (byte) (bo | (byte) 0x01);
                Command.ESC_ExclamationMark[2] = bo;
            }

            if (text.getSize() == FontSizes.FONT_SIZE_BIG) {
                byte bo = Command.ESC_ExclamationMark[2];
                bo = (byte) (bo | (byte) 0x30);
                Command.ESC_ExclamationMark[2] = bo;
            }

            SendDataByte(Command.ESC_ExclamationMark);

            // The text is encoded with CP852 (POLISH). The three trailing flags are 1,1,0 for big
            // text, 0,0,1 for small text and 0,0,0 otherwise.
            byte[] cmdWrapData = PrinterCommand.POS_Print_Text(text.getPrint(), POLISH, 18, text.getSize() == FontSizes.FONT_SIZE_BIG ? 1 : 0, text.getSize() == FontSizes.FONT_SIZE_BIG ? 1 : 0, text.getSize() == FontSizes.FONT_SIZE_SMALL ? 1 : 0);

            SendDataByte(cmdWrapData);

        } catch (Exception ex) {
            // The exception is only logged: this block is lost and the rest of the job continues.
            ex.printStackTrace();
        }
    }

    /**
     * No mode byte is sent here, so the printer keeps whatever mode the previous text block set.
     */
    public void printTableBlock(ReceiptTable tableToPrint) {
        byte[] cmdWrapData = PrinterCommand.POS_Print_Text(tableToPrint.getPrint(), POLISH, 18, 0, 0, 0);
        SendDataByte(cmdWrapData);

    }

    private void printImgBlock(ReceiptImage image) {
        // getBitmap returns null until ReceiptImage.getHtmlPrint has created the local file. An
        // image therefore prints only if its HTML preview was generated first; otherwise the alt
        // fallback below runs.
        Bitmap bitmap = image.getBitmap();
        if (bitmap != null) {
            // The raster is built for a width of 384 or 576, chosen by PrinterConfig. The sleep
            // afterwards blocks the handler thread for one second.
            SendDataByte(PrintPicture.POS_PrintBMP(bitmap, image.getPrinterGraphicResolution(), 0));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // With no alt, nothing is printed for the image, but the toast still shows.
            if (image.getAlt() != null) {
                byte[] cmdWrapData = PrinterCommand.POS_Print_Text("[" + image.getAlt() + "]" + "\n", POLISH, 18, 0, 0, 0);
                SendDataByte(cmdWrapData);
            }
            Toast.makeText(context, "Nie odnaleziono źródła grafiki do druku. Zostanie ona zastąpiona tekstem ALT", Toast.LENGTH_LONG).show();
        }
    }

    private void feedPaper() {
        // Runs once after all blocks: a feed of 72, passed to POS_Set_PrtAndFeedPaper, then
        // GS_V_m_n, which in ESC/POS is the paper-cut command.
        SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(72));
        SendDataByte(Command.GS_V_m_n);
    }

    private void SendDataByte(byte[] data) {
        // 3 = connected
        if (mService.getState() != 3) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        mService.write(data);
    }

    public void closeConnection() {
        // Stop the Bluetooth service
        if (mService != null) mService.stop();
        if (DEBUG) Log.e(TAG, "--- ON DESTROY ---");
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter.isEnabled();
    }


}
