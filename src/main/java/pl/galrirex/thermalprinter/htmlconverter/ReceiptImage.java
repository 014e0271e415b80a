package pl.galrirex.thermalprinter.htmlconverter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

/**
 * An image block that turns its src into a local file on demand. getHtmlPrint creates the file
 * once, from a base64 data URI or by downloading a URL, and returns an img tag pointing to it, or
 * the alt text if that fails. getBitmap later decodes the same file for printing, so it returns
 * null until getHtmlPrint has succeeded. getPrint only labels the source.
 */
public class ReceiptImage implements IBlock {
    public static final int GRAPHIC_WIDTH_PRINTER_80MM = 576;
    public static final int GRAPHIC_WIDTH_PRINTER = 384;
    PrinterConfig printerConfig;

    private String src;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    private String alt;

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public ReceiptImage(PrinterConfig printerConfig) {
        this.printerConfig = printerConfig;
    }

    private File fileWithImage;

    public Bitmap getBitmap() {
        if (fileWithImage == null) return null;
        return BitmapFactory.decodeFile(fileWithImage.getAbsolutePath());
    }

    private void createFileWithBitmap() {
        if (src.startsWith("data:")) {
            try {
                // Everything after the first comma is treated as the base64 payload.
                String sBase = src.substring(src.indexOf(",") + 1);
                byte[] decodedString = Base64.decode(sBase, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                File tempFile = File.createTempFile(UUID.randomUUID().toString(), ".png");
                FileOutputStream out = new FileOutputStream(tempFile);
                // The image is stored as PNG, and Android ignores the quality value for PNG. If
                // the decode gave null, this call throws, the exception is caught below, and
                // fileWithImage stays null.
                decodedByte.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                fileWithImage = tempFile;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                URL url = new URL(src);
                InputStream in = url.openStream();

                // The extension comes from the last path segment and defaults to jpg:
                // "/img/logo.png" gives png, while "/img/logo" gives jpg.
                String extension = "jpg";
                String path = url.getPath();
                if(path.substring(path.lastIndexOf("/") + 1).contains(".")) {
                   extension = path.substring(path.lastIndexOf(".") + 1);
                }
                File tempFile = File.createTempFile(UUID.randomUUID().toString(), "." + extension);

                DataInputStream dataInputStream = new DataInputStream(in);

                int length = -1;
                byte[] buffer = new byte[1024];// buffer for portion of data from
                // connection

                FileOutputStream fos = new FileOutputStream(tempFile);
                // read returns -1 at the end of the stream, which ends the copy.
                while ((length = dataInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.close();
                dataInputStream.close();
                fileWithImage = tempFile;
            } catch (Exception e) {
                // Failures are only logged. fileWithImage stays null, so getHtmlPrint falls back
                // to the alt text.
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the width passed to PrintPicture.POS_PrintBMP: 576 for an 80mm printer, otherwise 384.
     */
    public int getPrinterGraphicResolution() {
        if (printerConfig.is80MmPrinter()) {
            return GRAPHIC_WIDTH_PRINTER_80MM;
        } else {
            return GRAPHIC_WIDTH_PRINTER;
        }
    }


    @Override
    public String getPrint() {
        return "IMG URL: " + getSrc();
    }

    public String getHtmlPrint() {
        // A failed attempt leaves the field null, so every later call retries the decode or
        // download.
        if (fileWithImage == null) {
            createFileWithBitmap();
        }

        String result;
        if (fileWithImage != null) {
            result = "<img src=\"file://" + TextUtils.htmlEncode(fileWithImage.getAbsolutePath()) + "\"/>";
        } else {
            // With no alt, string concatenation writes the word null, giving "<pre>[null]</pre>".
            String altText = alt == null ? null : TextUtils.htmlEncode(alt);
            result = "<pre>[" + altText + "]</pre>";
        }
        return result;
    }
}
