/*
 * Maps the font-size codes (1 small, 2 default, 3 big) to how many characters fit on one printed
 * line, with one count for the 80mm printer and another for the other width.
 */
package pl.galrirex.thermalprinter.htmlconverter;

public class FontSizes {
    public static final int FONT_SIZE_DEFAULT = 2;
    public static final int FONT_SIZE_SMALL = 1;
    public static final int FONT_SIZE_BIG = 3;
    public static final int DEFAULT_FONT_MAX_LENGTH_80MM = 48;
    public static final int DEFAULT_FONT_MAX_LENGTH = 32;
    public static final int SMALL_FONT_LENGTH = 42;
    public static final int SMALL_FONT_LENGTH_80MM = 64;
    public static final int BIG_FONT_LENGTH = 16;
    public static final int BIG_FONT_LENGTH_80MM = 24;

    /**
     * Any code other than small or big, including unknown ones, falls to the default counts. For
     * example, (1, true) returns 64 and (3, false) returns 16.
     */
    public static int GetMaxLenghtForFontSizeAndPrinterWidth(int fontSize, boolean is80MmPrinter) {
        switch (fontSize) {
            case FONT_SIZE_SMALL:
                return is80MmPrinter ? SMALL_FONT_LENGTH_80MM : SMALL_FONT_LENGTH;
            case FONT_SIZE_BIG:
                return is80MmPrinter ? BIG_FONT_LENGTH_80MM : BIG_FONT_LENGTH;
            default:
                return is80MmPrinter ? DEFAULT_FONT_MAX_LENGTH_80MM : DEFAULT_FONT_MAX_LENGTH;
        }
    }
}
