/*
 * Holds one block of receipt text with its font size, width in characters and alignment, and
 * renders it as fixed-width lines for a thermal printer. The constructor derives the default width
 * from the default font size and the printer configuration, so size and width follow the printer
 * model. getPrintForWidth wraps the text and pads each line through writeStringToArray. getPrint
 * joins those padded lines with newlines. getMinWidth reports the length of the longest word, and
 * prepareHrLine turns the block into a horizontal rule.
 */
package pl.galrirex.thermalprinter.htmlconverter;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

public class ReceiptText implements  IBlock {
    private String text;
    private int size;
    private int width;
    private int alignment;
    private boolean bold;
    private boolean italic;



    /**
     * Needed by every width calculation, because the character count per line depends on whether
     * the printer is the 80 mm model.
     */
    PrinterConfig printerConfig ;

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public int getSize() { return size; }

    public void setSize(int size) { this.size = size; }

    public int getWidth() { return width; }

    public void setWidth(int width) { this.width = width; }

    public int getAlignment() { return alignment; }

    public void setAlignment(int alignment) { this.alignment = alignment; }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    /**
     * Newlines become spaces before splitting on single spaces, so "ab cd\nefgh" gives the words
     * "ab", "cd" and "efgh" and the result is 4; null text gives 0.
     */
    public int getMinWidth()
    {
        int minLength = 0;
        if (text != null)
        {
            String[] splitText = text.replaceAll("\n"," ").split(" ");
            int maxLengthOfWord = 0;
            for (String word: splitText){
                if (word.length() > maxLengthOfWord)
                    maxLengthOfWord = word.length();
            }
            minLength = maxLengthOfWord;
        }
        return minLength;
    }

    public ReceiptText(PrinterConfig printerConfig)
    {
        this.printerConfig = printerConfig;
        this.setSize(FontSizes.FONT_SIZE_DEFAULT);
        this.setWidth(FontSizes.GetMaxLenghtForFontSizeAndPrinterWidth(size, printerConfig.is80MmPrinter()));
        // 1 = left
        this.setAlignment(1);
    }

    @Override
    public String getPrint() {

        // Every line, the last included, is followed by "\n".
        String printOut = "";

        ArrayList<char[]> lines = getPrintForWidth( this.width, this.size);

        for (char[] line : lines) {
            printOut = printOut + new String(line) + "\n";
        }
        return printOut;
    }

    public ArrayList<char[]> getPrintForWidth(int widthofTab, int size) {

        // Scales the requested width by the character count for this size divided by the count for
        // size 32 on the same printer, so the wrap width follows the font size.
        double ratio = ( FontSizes.GetMaxLenghtForFontSizeAndPrinterWidth(size, printerConfig.is80MmPrinter()) * 1.0)/( FontSizes.GetMaxLenghtForFontSizeAndPrinterWidth(32, printerConfig.is80MmPrinter()) );
        int mywidthOfTab = (int)(widthofTab * ratio);
        ArrayList<char[]> printedLines = new ArrayList<>();
        // wrapLongWords is true, so a word longer than the width is broken and every piece fits
        // its array; for example, "hello world" at width 5 gives "hello" and "world".
        String [] wrappedLine = WordUtils.wrap(text,mywidthOfTab,"\n", true).split("\n");
        for ( String line : wrappedLine)
        {
            // Each line gets an array exactly mywidthOfTab long, so all printed lines are the same
            // length.
            char[] writePlace = new char[mywidthOfTab];
            writeStringToArray(line, writePlace, this.alignment);
            printedLines.add(writePlace);
        }
        return  printedLines;
    }

    // alignment: 2 = center, 3 = right, anything else = left
    private void writeStringToArray(String text, char[] writePlace, int alignment)
    {
        // Left alignment keeps pos 0. With width 10 and text "abc", center gives (10-3)/2 = 3,
        // which leaves three spaces on the left and four on the right, and right alignment gives
        // 7.
        int pos = 0;
        if ( alignment == 2)
            pos = (writePlace.length - text.length()) / 2;
        if ( alignment == 3)
            pos = (writePlace.length - text.length());
        // Every cell is written: spaces before pos, the text in [pos, pos+length), and spaces
        // after it.
        for ( int i = 0; i < writePlace.length; i++)
        {
            if ( i < pos ) writePlace[i] = ' ';
            if  ( i >= pos && i < text.length() + pos )  writePlace[i] = text.toCharArray()[i-pos];
            if ( i >= pos && i >= text.length() + pos) writePlace[i] = ' ';
        }
    }

    /**
     * Resets to the default size at full width and fills the text with that many dashes, left
     * aligned, so getPrint outputs one rule across the paper.
     */
    public void prepareHrLine() {
        this.setSize(FontSizes.FONT_SIZE_DEFAULT);
        this.setWidth(FontSizes.GetMaxLenghtForFontSizeAndPrinterWidth(this.size, printerConfig.is80MmPrinter()));
        this.setText(StringUtils.repeat('-',this.width));
        this.setAlignment(1);
    }
}
