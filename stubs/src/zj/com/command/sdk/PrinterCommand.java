// Stand-in for the zj Bluetooth printer SDK, which no registry serves here: only the members this app calls.
package zj.com.command.sdk;

import java.io.UnsupportedEncodingException;

/** ESC/POS byte sequences for text and paper feed. */
public class PrinterCommand {

    /**
     * ESC t codepage, GS ! size (width times in the high nibble, height times in the low one),
     * ESC M font, then the text in the encoding. Null for empty text or an unknown encoding.
     */
    public static byte[] POS_Print_Text(String text, String encoding, int codepage, int widthTimes, int heightTimes, int fontType) {
        if (text.length() == 0) {
            return null;
        }
        byte[] textBytes;
        try {
            textBytes = text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        byte[] header = new byte[]{0x1B, 0x74, (byte) codepage,
                0x1D, 0x21, (byte) ((widthTimes << 4) | heightTimes),
                0x1B, 0x4D, (byte) fontType};
        byte[] data = new byte[header.length + textBytes.length];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(textBytes, 0, data, header.length, textBytes.length);
        return data;
    }

    /** ESC J n: print the buffer and feed n dots. */
    public static byte[] POS_Set_PrtAndFeedPaper(int n) {
        return new byte[]{0x1B, 0x4A, (byte) n};
    }
}
