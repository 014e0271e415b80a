// Stand-in for the zj Bluetooth printer SDK, which no registry serves here: only the members this app calls.
package zj.com.command.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Turns a bitmap into an ESC/POS raster image. */
public class PrintPicture {

    /**
     * GS v 0 mode xL xH yL yH, then the rows: the bitmap scaled to width (down to a multiple of 8)
     * and thresholded, one bit per dot, 1 = black. Transparent pixels stay white.
     */
    public static byte[] POS_PrintBMP(Bitmap bitmap, int width, int mode) {
        int w = width / 8 * 8;
        int h = bitmap.getHeight() * w / bitmap.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);

        int bytesPerRow = w / 8;
        byte[] data = new byte[8 + bytesPerRow * h];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) mode;
        data[4] = (byte) (bytesPerRow & 0xFF);
        data[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        data[6] = (byte) (h & 0xFF);
        data[7] = (byte) ((h >> 8) & 0xFF);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int color = pixels[y * w + x];
                int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                if (Color.alpha(color) >= 128 && luminance < 128) {
                    data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
