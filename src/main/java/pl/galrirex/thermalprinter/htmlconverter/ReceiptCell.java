package pl.galrirex.thermalprinter.htmlconverter;

import java.util.ArrayList;

/**
 * One table cell: the text blocks HtmlConverter collected for it and an alignment, measured and
 * laid out by ReceiptTable at a given column width.
 */
public class ReceiptCell {
    ArrayList<ReceiptText> listTexts;
    private int alignment;

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public ReceiptCell() {
        listTexts = new ArrayList<>();
    }

    /**
     * Gives the largest minimum width among the cell's texts, or 0 for a cell without texts.
     */
    public int getMinWidthCell() {
        int result = 0;
        for (ReceiptText text : listTexts) {
            if (text != null) {
                if (result < text.getMinWidth()) {
                    result = text.getMinWidth();
                }
            }
        }
        return result;
    }

    public ArrayList<char[]> getPrintForWidth(int cellWidth, int fontSize) {
        ArrayList<char[]> result = new ArrayList<>();
        for (ReceiptText text : listTexts) {
            // A non-left cell alignment is written permanently into each text. An alignment of 1
            // leaves each text's own alignment unchanged.
            if(getAlignment() != 1) {
                text.setAlignment(getAlignment());
            }
            result.addAll(text.getPrintForWidth(cellWidth, fontSize));
        }
        return result;
    }
}
